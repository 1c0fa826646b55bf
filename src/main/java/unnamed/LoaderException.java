/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package unnamed;

public final class LoaderException extends Exception {
    public LoaderException(String message) {
        super(message);
    }
}
