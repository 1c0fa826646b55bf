/*
 * Checked exception for a payload archive whose size did not match, carrying the measured size and
 * an expected size.
 */
package unnamed;

public final class PayloadSizeException extends Exception {
    public final long expectedSize;

    public final long actualSize;

    // The expected size isn't known here and stays -1.
    public PayloadSizeException(long actualSize) {
        super("payload archive size mismatch");
        this.expectedSize = -1L;
        this.actualSize = actualSize;
    }
}
