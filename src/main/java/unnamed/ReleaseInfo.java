package unnamed;

public final class ReleaseInfo {
    public final long size;
    public final String name;
    public final String url;
    /**
     * A null name or url becomes an empty string, and both are trimmed; size is kept as given.
     */
    public ReleaseInfo(long size, String name, String url) {
        this.size = size;
        this.name = name == null ? "" : name.trim();
        this.url = url == null ? "" : url.trim();
    }
}
