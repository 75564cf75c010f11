/*
 * Captures one log call as public final fields: the logger, the caller's fully qualified class
 * name, the level and the formatted message.
 */
package s3.commons.log;

import org.apache.log4j.Level;

import s3.commons.lang.S3FormattedMessage;

public class CapturedLogEvent {
  public final S3Logger s3Logger;
  public final String fqcn;
  public final Level level;
  public final long timestamp;
  public final S3FormattedMessage message;

  public CapturedLogEvent(S3Logger s3Logger, String fqcn, Level level, S3FormattedMessage s3FormattedMessage) {
    this.s3Logger = s3Logger;
    this.level = level;
    this.fqcn = fqcn;
    // Stamped with epoch milliseconds at construction.
    this.timestamp = System.currentTimeMillis();
    this.message = s3FormattedMessage;
  }
}
