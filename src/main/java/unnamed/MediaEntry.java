/*
 * Bundles a payload manifest JSON with a minimum version code, a trimmed minimum version name and
 * a media source, all set once at construction.
 */
package unnamed;

import org.json.JSONObject;

public final class MediaEntry {
    public final long minVersionCode;
    public final MediaSource media;
    public final JSONObject payloadManifest;
    public final String minVersionName;

    public MediaEntry(JSONObject payloadManifest, long minVersionCode, String minVersionName, MediaSource media) {
        this.payloadManifest = payloadManifest;
        this.minVersionCode = minVersionCode;
        // minVersionName is never null: null becomes "" and other values are trimmed.
        this.minVersionName = minVersionName == null ? "" : minVersionName.trim();
        this.media = media;
    }
}
