package s3.commons.lang;

import amazon.platform.config.AppConfig;

import org.apache.log4j.LogManager;

/**
 * For use as a drop-in replacement for System.abort(-1) during prod to ensure abort actually happens while not terminating JUnit tests
 */
public class AbortHelper {
  private static boolean doNotAbortForJunits = false;
  private static int abortCountForJunits = 0;
  
  /**
   * To be called to disable abort calls for JUnit tests. Not allowed on production hosts.
   */
  public static void doNotAbortForJunits() {
    if (AppConfig.isInitialized() && AppConfig.isProduction()) {
      throw new RuntimeException("You may not disable aborts in prod.");
    }
    doNotAbortForJunits = true;
  }

  /**
   * The number of times abort() was called when doNotAbortForJunits() has been called
   */
  public static int getAbortCountForJunits() {
    return abortCountForJunits;
  }

  /**
   * Call this in the {@link org.junit.Before @Before} method if you call {@link #doNotAbortForJunits()} in your tests. This is done
   * just to be safe since global and static states tend to get weird with JUnit.
   */
  public static void resetForJunits() {
    doNotAbortForJunits = false;
    abortCountForJunits = 0;
  }
  
  /**
   * For use to drop-in replace System.abort(-1)
   */
  public static void abort() {
    if (doNotAbortForJunits) {
      abortCountForJunits++;
      throw new RuntimeException("We would have aborted");
    }
    
    try {
      LogManager.shutdown();
    } finally {
      Runtime.getRuntime().halt(-1);
    }
  }

  /**
   * uses system exit with given status
   */
  public static void exit(int status) {
    try {
      LogManager.shutdown();
    } finally {
      System.exit(status);
    }
  }
}
