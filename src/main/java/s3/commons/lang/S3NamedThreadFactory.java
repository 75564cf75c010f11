package s3.commons.lang;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ThreadFactory that returns daemon threads with a given name prefix which is appended with a unique increasing integer
 */
public class S3NamedThreadFactory implements ThreadFactory {
  private final AtomicInteger count = new AtomicInteger(-1);
  private final String prefix;
  private final Thread.UncaughtExceptionHandler uncaughtExHandler;

  public S3NamedThreadFactory(String prefix) {
    this(prefix, null);
  }

  public S3NamedThreadFactory(String prefix, Thread.UncaughtExceptionHandler uncaughtExHandler) {
    this.prefix = prefix;
    this.uncaughtExHandler = uncaughtExHandler;
  }
  
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable);
    thread.setName(prefix + "-" + count.incrementAndGet());
    thread.setDaemon(true);
    if (uncaughtExHandler != null) {
      thread.setUncaughtExceptionHandler(uncaughtExHandler);
    }
    return thread;
  }
}
