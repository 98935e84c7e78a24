/*
 * Archive error type: a subclass of ApiException with the same three ways to build it.
 */
package EldaVan;

/**
 * Unchecked error of the archive parts. Code 0 where the thrower gives none.
 */
public class ArchiveException extends ApiException {
    public ArchiveException(int code, String message) {
        super(code, message);
    }

    public ArchiveException(String message) {
        super(0, message);
    }

    public ArchiveException(Exception cause) {
        // Wrapping keeps the cause and uses its message, or its class name when it has none.
        super(cause, 0, messageOf(cause));
    }
}
