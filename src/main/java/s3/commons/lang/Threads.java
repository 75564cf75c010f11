package s3.commons.lang;

import org.apache.log4j.Logger;

public final class Threads {
  private static final Logger log = Logger.getLogger(Threads.class);

  /**
   * A wrapper around {@link Thread#sleep(long)} just eats the ugly InterruptedException.  If the sleep is interrupted, the
   * thread interrupted flag is restored.
   *
   * @param aMillis see Thread.sleep()
   */
  public static void sleep(long aMillis) {
    try {
      Thread.sleep(aMillis);
    } catch (InterruptedException ie) {
      log.debug("thread was interrupted", ie);
      // restore the interrupt flag
      Thread.currentThread().interrupt();
    }
  }

  private Threads() {
  }
}
