package unnamed;

import org.json.JSONObject;

public final class MediaEntry {
    public final long minVersionCode;
    public final MediaSource media;
    public final JSONObject payloadManifest;
    public final String kind;

    public MediaEntry(JSONObject jSONObject, long j, String str, MediaSource mediaSource) {
        super();
        this.payloadManifest = jSONObject;
        this.minVersionCode = j;
        // kind is never null: null becomes "" and other values are trimmed.
        str = str == null ? "" : str.trim();
        this.kind = str;
        this.media = mediaSource;
    }
}
