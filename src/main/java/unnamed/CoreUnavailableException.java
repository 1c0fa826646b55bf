/*
 * Checked exception that takes no arguments and always carries the same fixed message.
 */
package unnamed;

public final class CoreUnavailableException extends Exception {
    public CoreUnavailableException() {
        super("current Core release is unavailable");
    }
}
