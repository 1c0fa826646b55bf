package unnamed;

public final class ReleaseInfo {
    public final long size;
    public final String etag;
    public final String lastModified;
    /**
     * A null etag or lastModified becomes an empty string, and both are trimmed; size is kept as
     * given.
     */
    public ReleaseInfo(long size, String etag, String lastModified) {
        this.size = size;
        this.etag = etag == null ? "" : etag.trim();
        this.lastModified = lastModified == null ? "" : lastModified.trim();
    }
}
