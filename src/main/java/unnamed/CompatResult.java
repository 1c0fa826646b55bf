/*
 * Immutable result of an engine check: a status from IncompatibilityReasons, the installed and
 * required version codes, and a detail string.
 */
package unnamed;

public final class CompatResult {
	public final int status;
	public final long actualVersion;
	public final long requiredVersion;
	public final String detail;
	
	public CompatResult(int status, long actualVersion, long requiredVersion, String detail) {
		this.status = status;
		this.actualVersion = actualVersion;
		this.requiredVersion = requiredVersion;
		// A null detail is stored as the empty string.
		this.detail = detail == null ? "" : detail;
	}
}
