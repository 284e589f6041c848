/*
 * Unchecked exception signalling a failed insert or update, carrying a message and optionally the
 * underlying cause.
 */
package cz.nn.nnmapper.exception;

/**
 * An insert or update failed.
 */
public class SaveException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SaveException(String message) {
        super(message);
    }

    public SaveException(String message, Throwable cause) {
        super(message, cause);
    }
}
