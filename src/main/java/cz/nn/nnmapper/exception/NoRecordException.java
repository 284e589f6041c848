package cz.nn.nnmapper.exception;

/**
 * No row was found where one was expected.
 */
public class NoRecordException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoRecordException(String message) {
        super(message);
    }

    public NoRecordException(String message, Throwable cause) {
        super(message, cause);
    }
}
