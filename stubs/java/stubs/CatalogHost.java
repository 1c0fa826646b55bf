package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONObject;

/**
 * Stand-in for the Core version catalog at catalog.example: Jetty over HTTPS on 127.0.0.1 with the
 * certificate in stubs/signing/catalog.p12, reached through the hosts file stubs/hosts. Its data
 * comes from stubs/catalog.json: "versions" is the table behind POST /api/app_version.php
 * (news_id -> versionName and versionCode), "pages" the softwareVersion of each news page that
 * GET /index.php?newsid=N shows. An id that the table or the pages lack is answered with 404.
 * start() loads the file afresh and makes the JVM trust the certificate.
 */
public final class CatalogHost {
    public static final int PORT = 18766;
    public static final String DATA = "stubs/catalog.json";
    public static final String KEYSTORE = "stubs/signing/catalog.p12";

    /** The API's table and the pages' versions, as loaded from DATA; a test may change them. */
    public static JSONObject versions = new JSONObject();
    public static JSONObject pages = new JSONObject();
    /** Each request and its status, as "POST /api/app_version.php news_id=1001: 200". */
    public static final List<String> answered = new ArrayList<>();

    private static Server server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Path.of(DATA)), StandardCharsets.UTF_8));
        versions = data.getJSONObject("versions");
        pages = data.getJSONObject("pages");
        answered.clear();

        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(Path.of(KEYSTORE).toAbsolutePath().toString());
        tls.setKeyStorePassword("android");
        tls.setKeyStoreType("PKCS12");
        Server host = new Server();
        ServerConnector connector = new ServerConnector(host, tls);
        connector.setHost("127.0.0.1");
        connector.setPort(PORT);
        host.addConnector(connector);
        host.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                String path = Request.getPathInContext(request);
                String type = "text/plain";
                String body = "not found";
                String id = "";
                response.setStatus(404);
                if ("POST".equals(request.getMethod()) && "/api/app_version.php".equals(path)) {
                    String newsID = String.valueOf(new JSONObject(Content.Source.asString(request)).optLong("news_id"));
                    id = "news_id=" + newsID;
                    JSONObject release = versions.optJSONObject(newsID);
                    if (release != null) {
                        response.setStatus(200);
                        type = "application/json";
                        body = new JSONObject()
                                .put("appversion", release.getString("versionName"))
                                .put("appversioncode", release.getLong("versionCode"))
                                .toString();
                    }
                } else if ("GET".equals(request.getMethod()) && "/index.php".equals(path)) {
                    String newsID = Request.extractQueryParameters(request).getValue("newsid");
                    id = "newsid=" + newsID;
                    String version = pages.optString(newsID, null);
                    if (version != null) {
                        response.setStatus(200);
                        type = "text/html";
                        body = "<html><body><h1>Mobsik Core</h1><p>Version: <span itemprop=\"softwareVersion\">"
                                + version + "</span></p></body></html>";
                    }
                }
                synchronized (answered) {
                    answered.add(request.getMethod() + " " + path + " " + id + ": " + response.getStatus());
                }
                response.getHeaders().put(HttpHeader.CONTENT_TYPE, type + "; charset=UTF-8");
                Content.Sink.write(response, true, body, callback);
                return true;
            }
        });
        host.start();
        // The client trusts the certificate that Jetty has loaded for the server.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(tls.getKeyStore());
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        server = host;
    }

    public static synchronized void stop() throws Exception {
        if (server == null) return;
        server.stop();
        server = null;
    }
}
