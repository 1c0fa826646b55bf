/*
 * Holds a minimum Core version name and version code and tests a candidate against both.
 */
package unnamed;

public final class CoreVersionPolicy {
	public final String minimumVersionName;
	public final long minimumVersion;
	public final boolean enabled;
	public final boolean strict;
	
	public CoreVersionPolicy(String minimumVersionName, long minimumVersion, boolean strict, int signingCertHash) {
		this.minimumVersionName = minimumVersionName;
		this.minimumVersion = minimumVersion;
		this.enabled = true;
		this.strict = strict;
	}
	
	/**
	 * A null or empty name fails. Otherwise the name must compare at or above minimumVersionName
	 * through PayloadLoader.compareVersions, and a minimumVersion of 0 or less skips the code
	 * test.
	 */
	public final boolean accepts(String versionName, long versionCode) {
		if (!this.enabled) {
			return true;
		}
		if (versionName != null && versionName.length() != 0 && PayloadLoader.compareVersions(versionName, this.minimumVersionName) >= 0) {
			return this.minimumVersion <= 0L || versionCode >= this.minimumVersion;
		} else {
			return false;
		}
	}
}
