package unnamed;

import org.json.JSONObject;

public final class MediaEntry {
    public final long durationMs;
    public final MediaSource media;
    public final JSONObject json;
    public final String kind;

    public MediaEntry(JSONObject jSONObject, long j, String str, MediaSource mediaSource) {
        super();
        this.json = jSONObject;
        this.durationMs = j;
        // kind is never null: null becomes "" and other values are trimmed.
        str = str == null ? "" : str.trim();
        this.kind = str;
        this.media = mediaSource;
    }
}
