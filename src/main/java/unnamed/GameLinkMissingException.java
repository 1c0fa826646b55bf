package unnamed;

/** Thrown when the build carries no game download link. */
public final class GameLinkMissingException extends Exception {}
