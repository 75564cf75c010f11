package s3.commons.concurrent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadFactory;

/**
 * The Java Executors factory methods provide useful thread pools.
 * If you use them, then you have to hang on to the executors,
 * and you can't wait for threads from one set of tasks
 * to complete without also waiting for threads reused from
 * previous tasks sets to complete.
 * If you wrap a {@link ThreadFactory} in this one, you can wait for
 * all threads generated from the wrapped thread factory to have
 * finished executing.
 */
public class JoinableThreadFactory implements ThreadFactory {
    private final ThreadFactory delegate;
    /**
     * Weak keys let finished threads that nothing else references be collected, so the map does
     * not grow with every thread created. The synchronized wrapper covers concurrent newThread
     * calls.
     */
    private final Map<Thread, Void> allThreads = Collections.synchronizedMap(new WeakHashMap<Thread, Void>());

    public JoinableThreadFactory(ThreadFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Thread newThread(Runnable r) {
        final Thread t = delegate.newThread(r);
        // The thread is registered before it is returned, so a join that starts afterwards can see
        // it.
        allThreads.put(t, null);
        return t;
    }

    /**
     * Join with all of the threads from the entire {@link s3.commons.concurrent.JoinableThreadFactory} and
     * wait at most the given timeout for each.
     *
     * @param perThreadTimeoutMillis per-thread time to wait
     * @throws InterruptedException if we are interrupted
     */
    public void joinWithAllThreads(long perThreadTimeoutMillis) throws InterruptedException {
        final List<Thread> threads;
        // Iterating a synchronizedMap view requires holding its lock. Copying first keeps the
        // blocking joins outside the lock, so newThread is not stalled.
        synchronized (allThreads) {
            threads = new ArrayList<Thread>(allThreads.keySet());
        }
        for (Thread t : threads) {
            // The timeout applies to each thread separately, so the total wait can reach the
            // thread count times the timeout. Threads created after the copy are not waited for.
            t.join(perThreadTimeoutMillis);
        }
    }
}
