package stubs;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Stand-in for the download hosting of the ROM zip, the Core zip and the QA bundle: Jetty on
 * 127.0.0.1 serving the files that the build puts in target/stub-www, with Range (resume), ETag
 * and Last-Modified. The sealed links in mobsik_delivery.json point here; the loader allows
 * loopback http only with localQA.
 */
public final class DownloadHost {
    public static final int PORT = 18765;
    public static final Path FILES = Path.of(System.getProperty("stub.www", "target/stub-www")).toAbsolutePath();

    private static Server server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        Server host = new Server(new InetSocketAddress("127.0.0.1", PORT));
        ResourceHandler files = new ResourceHandler();
        files.setBaseResourceAsString(FILES.toString());
        files.setEtags(true);
        files.setDirAllowed(false);
        host.setHandler(files);
        host.start();
        server = host;
    }

    public static synchronized void stop() throws Exception {
        if (server == null) return;
        server.stop();
        server = null;
    }
}
