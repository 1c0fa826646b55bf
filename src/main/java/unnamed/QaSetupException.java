package unnamed;

/**
 * Checked exception for a remote QA setup that is missing, invalid or not yet imported.
 */
public final class QaSetupException extends Exception {
    public QaSetupException(String message) {
        super(message);
    }

    public QaSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
