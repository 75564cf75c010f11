package s3.commons.log;

/**
 * Helps log user operations 
 */
public class S3UserOpLogger {
  private static final S3Logger log = new S3Logger();
  
  private final int frameOffset;

  /**
   * <p>
   * This will create a logger which logs user operations. The frame offset is the number of frames above the caller of
   * {@link #logUserOperation(String, String, String, Object...)} to extract the class location (for logging the location
   * where the call is from).
   * 
   * Location of 0 means that location will be the direct caller of {@link #logUserOperation(String, String, String, Object...)}.
   */
  public S3UserOpLogger(int locationFrameOffset) {
    this.frameOffset = locationFrameOffset;
  }
  
  /**
   * frame offset defaults to 0
   */
  public S3UserOpLogger() {
    this(0);
  }

  public void logUserOperation(String operation, String user, String reason, Object... extraInfo) {
    if(reason.equals("")) {
      reason = "NONE";
    }
    StackTraceElement st = Thread.currentThread().getStackTrace()[2 + frameOffset];
    String loc = st.getClassName() + "." + st.getMethodName();
    log.info(operation, "reason: " + reason + ", user: " + user + ", location: " + loc, extraInfo);
  }
}
