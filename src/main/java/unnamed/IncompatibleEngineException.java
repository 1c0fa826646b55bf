/*
 * Exception that copies every field of a CompatResult and builds its message from the status.
 */
package unnamed;

import java.util.Locale;

public final class IncompatibleEngineException extends Exception {
    public final int status;
    public final long actualVersion;
    public final long requiredVersion;
    public final String detail;

    public IncompatibleEngineException(CompatResult result) {
        // VERSION_OUTDATED reports both numbers, e.g. "engine version outdated: actual=118
        // required=120"; other statuses use the lowercased name, such as "engine incompatible:
        // bridge_mismatch".
        super(result.status == IncompatibilityReasons.VERSION_OUTDATED ? "engine version outdated: actual=" + result.actualVersion + " required=" + result.requiredVersion : "engine incompatible: " + IncompatibilityReasons.reasonName(result.status).toLowerCase(Locale.ROOT));
        this.status = result.status;
        this.actualVersion = result.actualVersion;
        this.requiredVersion = result.requiredVersion;
        this.detail = result.detail;
    }
}
