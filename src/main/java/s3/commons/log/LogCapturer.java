package s3.commons.log;

import org.apache.log4j.Level;

import s3.commons.lang.S3FormattedMessage;

/**
 * <p>
 *   This interface is used for captured messages in S3Logger.log(). This would be useful for testing and
 *   other use cases where the message logged needs to be inspected.
 * </p>
 */
public interface LogCapturer {
  /**
   * The implementer would be given access to the logger, the fully qualified name of the thing logging messages, the
   * {@link Level level} and {@link S3FormattedMessage message}. The returned boolean indicates whether or not the log message
   * should be written out.
   * @return false if log4j should handle the log message normally, otherwise true, in which case log4j is not allowed to
   * write out the log message.
   */
  boolean capture(S3Logger s3Logger, String fqcn, Level level, S3FormattedMessage message);
}
