package s3.commons.log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import s3.commons.lang.S3FormattedMessage;

/**
 * Simple implementation of LogCapturer which stores the captured events in an in-memory linked list. This implementation
 * also has a method for spewing the events in the list to the loggers given for them.
 */
public class MemoryLogCapturer implements LogCapturer {
  private final LinkedList<CapturedLogEvent> capturedLog = new LinkedList<CapturedLogEvent>();
  private boolean isCapturing = true;

  public synchronized boolean capture(S3Logger logger, String fqcn, Level level, S3FormattedMessage message) {
    if (!isCapturing) {
      return false;
    }
    capturedLog.addLast(new CapturedLogEvent(logger, fqcn, level, message));
    return true;
  }

  public synchronized void spewCapturedLog() {
    for (CapturedLogEvent cle : capturedLog) {
      Logger logger = cle.s3Logger.getLogger();
      if (!logger.isEnabledFor(cle.level)) {
        continue;
      }

      String message = cle.message.toString();
      Throwable t = cle.message.getThrowable();
      LoggingEvent event = new LoggingEvent(cle.fqcn, logger, cle.timestamp, cle.level, message, t);
      logger.callAppenders(event);
    }
  }
  
  /**
   * Turn capturing on or off. When off, capture() always returns false and no messages are captured. When on,
   * capture captures messages and returns true.
   */
  public synchronized void setCapture(boolean value) {
    isCapturing = value;
  }
  
  public synchronized void clearCapturedLog() {
    capturedLog.clear();
  }

  public synchronized List<CapturedLogEvent> getCapturedLog() {
    return new ArrayList<CapturedLogEvent>(capturedLog);
  }
}
