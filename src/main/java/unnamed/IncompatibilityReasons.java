/*
 * Package-private status constants that only this package can name, plus reasonName, which turns a
 * status into its label.
 */
package unnamed;

/**
 * Status codes stored in CompatResult.status.
 */
public abstract class IncompatibilityReasons {
	/**
	 * The codes run from 1 to 9; 0 is not a defined status.
	 */
	static final int OK = 1;
	static final int ARCHIVE_INVALID = 2;
	static final int SIGNATURE_MISMATCH = 3;
	static final int PACKAGE_MISMATCH = 4;
	static final int VERSION_OUTDATED = 5;
	static final int PLATFORM_MISMATCH = 6;
	static final int CONTRACT_OUTDATED = 7;
	static final int CAPABILITY_MISSING = 8;
	static final int BRIDGE_MISMATCH = 9;
	
	/**
	 * OK maps to "NONE"; any value outside 1 to 9 reaches throw null, which raises
	 * NullPointerException.
	 */
	public static String reasonName(int status) {
		switch (status) {
			case OK:
				return "NONE";
			case ARCHIVE_INVALID:
				return "ARCHIVE_INVALID";
			case SIGNATURE_MISMATCH:
				return "SIGNATURE_MISMATCH";
			case PACKAGE_MISMATCH:
				return "PACKAGE_MISMATCH";
			case VERSION_OUTDATED:
				return "VERSION_OUTDATED";
			case PLATFORM_MISMATCH:
				return "PLATFORM_MISMATCH";
			case CONTRACT_OUTDATED:
				return "CONTRACT_OUTDATED";
			case CAPABILITY_MISSING:
				return "CAPABILITY_MISSING";
			case BRIDGE_MISMATCH:
				return "BRIDGE_MISMATCH";
			default:
				throw null;
		}
	}
}
