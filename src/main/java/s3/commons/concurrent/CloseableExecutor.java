/*
 * Declares three ways to shut down an executor, one taking a timeout; each may throw
 * InterruptedException.
 */
package s3.commons.concurrent;

public interface CloseableExecutor {
    void close() throws InterruptedException;
    void closeNicely() throws InterruptedException;
    void closeNicely(long timeout) throws InterruptedException;
}
