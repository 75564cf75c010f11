/*
 * Unchecked exception for an interruption, carrying a message and optionally the exception that
 * caused it.
 */
package s3.commons.concurrent;

public class InterruptedRuntimeException extends RuntimeException {
    public InterruptedRuntimeException(String msg) {
        super(msg);
    }

    public InterruptedRuntimeException(String msg, Exception e) {
        super(msg, e);
    }
}
