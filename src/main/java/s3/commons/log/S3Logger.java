package s3.commons.log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.WriterAppenderFlusher;

import s3.commons.lang.S3FormattedMessage;

/**
 * <p>
 *   This is a wrapper around a log4j logger that allows for easier formatting of log messages. Specifically, it has nice methods
 *   for automatically formatting the output using the S3FormattedMessage. Prefer to use these wrapped methods if possible, rather
 *   than directly logging on the log4j Logger.
 * </p>
 * <p>
 *   Also, this allows for direct logging into the log4j logger using the {@link #getLogger()} function. This should be avoided
 *   but may be necessary when interfacing 3rd code.
 * </p>
 */
public class S3Logger {
  private final Logger logger;
  private final static String FQCN = S3Logger.class.getName();

  private static final AtomicReference<LogCapturer> logCapturer;

  static {
    // Add a shutdown hook that does its best to flush all the log files
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        for (Logger logger : getAllLoggers()) {
          for (WriterAppender appender : getAllWriterAppenders(logger)) {
            try {
              appender.setImmediateFlush(true);
              WriterAppenderFlusher.flush(appender);
            } catch (Throwable ignored) { }
          }
        }
      }
    });

    logCapturer = new AtomicReference<LogCapturer>(new LogCapturer(){
      public boolean capture(S3Logger s3Logger, String fqcn, Level level, S3FormattedMessage message) {
        return false;
      }
    });
  }
  
  /**
   * The constructor determines the name of the logger need based on the class that the constructor is called from.
   */
  public S3Logger() {
    logger = Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
  }

  public S3Logger(Class<?> c) {
    logger = Logger.getLogger(c);
  }

  public S3Logger(String s) {
    logger = Logger.getLogger(s);
  }

  /**
   * Retrieves the root log4j logger
   */
  public static S3Logger getRootLogger() {
    return new S3Logger(Logger.getRootLogger());
  }

  private S3Logger(Logger logger) {
    this.logger = logger;
  }

  public static LogCapturer getLogCapturer() {
    return logCapturer.get();
  }

  public static void setLogCapture(LogCapturer newLogCapturer) {
    assert newLogCapturer != null : "You cannot set the LogCapturer to null";
    logCapturer.set(newLogCapturer);
  }

  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  public boolean isTraceEnabled() {
    return logger.isTraceEnabled();
  }

  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }
  
  public void setLevel(Level level) {
    logger.setLevel(level);
  }
  
  public Level getLevel() {
    return logger.getLevel();
  }

  /**
   * Don't use this unless necessary. Logs the message at the given level unless the current LogCapturer captures it.
   * @param msg
   * @param level
   */
  public void log(S3FormattedMessage msg, Level level) {
    if (!logger.isEnabledFor(level))
      return;

    if (getLogCapturer().capture(this, FQCN, level, msg)) {
      return;
    }
    
    logger.log(FQCN, level, msg.toString(), msg.getThrowable());
  }
  
  public void fatal(String name, String txt, Object... keyValuePairs) {
    // only construct a message if the actual logging env would actually log this message
    if (!logger.isEnabledFor(Level.FATAL)) return;

    log(new S3FormattedMessage(name, txt, keyValuePairs), Level.FATAL);
  }

  public void fatal(S3FormattedMessage msg) {
    log(msg, Level.FATAL);
  }
  
  public void error(String logName, String txt, Object... keyValuePairs) {
    // only construct a message if the actual logging env would actually log this message
    if (!logger.isEnabledFor(Level.ERROR)) return;

    log(new S3FormattedMessage(logName, txt, keyValuePairs), Level.ERROR);
  }

  public void error(S3FormattedMessage msg) {
    log(msg, Level.ERROR);
  }
  
  public void warn(String logName, String txt, Object... keyValuePairs) {
    // only construct a message if the actual logging env would actually log this message
    if (!logger.isEnabledFor(Level.WARN)) return;

    log(new S3FormattedMessage(logName, txt, keyValuePairs), Level.WARN);
  }

  public void warn(S3FormattedMessage msg) {
    log(msg, Level.WARN);
  }

  public void info(String logName, String txt, Object... keyValuePairs) {
    // only construct a message if the actual logging env would actually log this message
    if (!logger.isEnabledFor(Level.INFO)) return;
    
    log(new S3FormattedMessage(logName, txt, keyValuePairs), Level.INFO);
  }

  public void info(S3FormattedMessage msg) {
    log(msg, Level.INFO);
  }
  
  public void debug(String logName, String txt, Object... keyValuePairs) {
    // only construct a message if the actual logging env would actually log this message
    if (!logger.isEnabledFor(Level.DEBUG)) return;

    log(new S3FormattedMessage(logName, txt, keyValuePairs), Level.DEBUG);
  }

  public void debug(S3FormattedMessage msg) {
    log(msg, Level.DEBUG);
  }
  
  public Logger getLogger() {
    return logger;
  }
  
  public void trace(String logName, String txt, Object... keyValuePairs) {
    if (logger.isEnabledFor(Level.TRACE)) {
      log(new S3FormattedMessage(logName, txt, keyValuePairs), Level.TRACE);
    }
  }

  public void trace(S3FormattedMessage msg) {
    log(msg, Level.TRACE);
  }
  
  public static void setAllFileAppendersToImmediateFlush() {
    for (Logger targetLogger : getAllLoggers()) {
      boolean didChangeAnAppender = false;
      for (WriterAppender writer : getAllWriterAppenders(targetLogger)) {
        if (!writer.getImmediateFlush()) {
          writer.setImmediateFlush(true);
          didChangeAnAppender = true;
        }
      }

      if (didChangeAnAppender) {
        targetLogger.warn(S3FormattedMessage.toS3Format("changeFileAppendersToImmediateFlush", "Forcing flush due to appender change", "logger", targetLogger.getName()));
      }
    }
  }

  private static List<Logger> getAllLoggers() {
    List<Logger> result = new ArrayList<Logger>();
    result.add(Logger.getRootLogger());
    for (Enumeration currentLoggers = LogManager.getCurrentLoggers(); currentLoggers.hasMoreElements();) {
      Object logger = currentLoggers.nextElement();
      if (logger instanceof Logger) result.add((Logger) logger);
    }
    return result;
  }

  private static List<WriterAppender> getAllWriterAppenders(Logger logger) {
    List<WriterAppender> result = new ArrayList<WriterAppender>();
    for (Enumeration appenders = logger.getAllAppenders(); appenders.hasMoreElements();) {
      Object appender = appenders.nextElement();
      if (appender instanceof WriterAppender) {
        result.add((WriterAppender) appender);
      }
    }
    return result;
  }

}
