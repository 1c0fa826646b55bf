package unnamed;

import java.io.File;

import org.json.JSONObject;

/**
 * A prepared game payload: its staging folder, the game and engine files in it, and the signed
 * manifest they were checked against. reusedExisting is true where an earlier payload was reused
 * and false where it was just installed.
 */
public final class MediaSource {
    public final File stagingDir;
    public final File gameFile;
    public final File engineFile;
    public final JSONObject manifest;
    public final boolean reusedExisting;

    public MediaSource(File stagingDir, File gameFile, File engineFile, JSONObject manifest, boolean reusedExisting) {
        this.stagingDir = stagingDir;
        this.gameFile = gameFile;
        this.engineFile = engineFile;
        this.manifest = manifest;
        this.reusedExisting = reusedExisting;
    }
}
