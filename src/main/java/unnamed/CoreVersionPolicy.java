package unnamed;

public final class CoreVersionPolicy {
	public final String packageName;
	public final long minimumVersion;
	public final boolean enabled;
	public final boolean strict;
	
	public CoreVersionPolicy(String packageName, long minimumVersion, boolean strict, int signingCertHash) {
		this.packageName = packageName;
		this.minimumVersion = minimumVersion;
		this.enabled = true;
		this.strict = strict;
	}
	
	/**
	 * A null or empty version is always rejected. A minimumVersion of zero or below skips the
	 * version-code check.
	 */
	public final boolean accepts(String version, long minimumCode) {
		if (!this.enabled) {
			return true;
		}
		if (version != null && version.length() != 0 && PayloadLoader.compareVersions(version, this.packageName) >= 0) {
			return this.minimumVersion <= 0L || minimumCode >= this.minimumVersion;
		} else {
			return false;
		}
	}
}
