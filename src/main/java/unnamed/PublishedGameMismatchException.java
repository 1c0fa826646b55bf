package unnamed;

/**
 * Fixed-message checked exception: the saved game differs from the published one and may not be
 * replaced.
 */
public final class PublishedGameMismatchException extends Exception {
    public PublishedGameMismatchException() {
        super("published game differs from saved game");
    }
}
