/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package unnamed;

public final class DeliveryException extends Exception {
    public DeliveryException(String message) {
        super(message);
    }
}
