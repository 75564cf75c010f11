package s3.commons.digest;

/**
 * <p>Thrown when a string is not in a known digest format.</p>
 */
public class FormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormatException(final String message) {
        super(message);
    }

    public FormatException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
