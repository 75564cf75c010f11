/*
 * Tests S3Logger on top of log4j: the "origin - message; key: value" text, capture hooks that can
 * see or hold messages, a per-level memory buffer appender, flushing of file appenders, and
 * user-operation lines that name their caller. Each S3Logger test routes its named logger only to
 * a private ListAppender. The global capturer is static, so setUp saves it and tearDown puts it
 * back after every test.
 */
package s3.commons.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppenderFlusher;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import s3.commons.lang.S3FormattedMessage;

public class LogTest {
  /** Collects the events that reach it. */
  static class ListAppender extends AppenderSkeleton {
    /**
     * Events are stored in arrival order, and messages() maps each one to its rendered text in
     * that same order. Because requiresLayout returns false, log4j accepts the appender without a
     * layout.
     */
    final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

    @Override
    protected void append(LoggingEvent event) {
      events.add(event);
    }

    List<String> messages() {
      List<String> result = new ArrayList<String>();
      for (LoggingEvent e : events) {
        result.add(e.getRenderedMessage());
      }
      return result;
    }

    public void close() {
    }

    public boolean requiresLayout() {
      return false;
    }
  }

  private final ListAppender appender = new ListAppender();
  private LogCapturer previousCapturer;

  @Before
  public void setUp() {
    previousCapturer = S3Logger.getLogCapturer();
  }

  @After
  public void tearDown() {
    S3Logger.setLogCapture(previousCapturer);
  }

  /**
   * Turning additivity off keeps events away from the root appenders. log4j hands back the same
   * Logger for a name, so removeAllAppenders drops any appender left on it before this test's
   * appender is attached.
   */
  private S3Logger logger(String name, Level level) {
    S3Logger log = new S3Logger(name);
    log.setLevel(level);
    log.getLogger().setAdditivity(false);
    log.getLogger().removeAllAppenders();
    log.getLogger().addAppender(appender);
    return log;
  }

  @Test
  public void formattedLoggingWritesOriginMessageAndPairs() {
    S3Logger log = logger("test.formatted", Level.TRACE);
    IllegalStateException failure = new IllegalStateException("boom");
    // The pairs follow the message as "key: value" joined by ", ". A trailing throwable on error
    // is left out of the text and attached as throwable information instead. With no pairs the
    // text ends at the semicolon.
    log.info("origin", "message", "k", "v", "k2", 2);
    log.error("origin", "failed", "k", "v", failure);
    log.trace("origin", "fine");

    assertEquals(Arrays.asList("origin - message; k: v, k2: 2", "origin - failed; k: v", "origin - fine;"), appender.messages());
    assertSame(failure, appender.events.get(1).getThrowableInformation().getThrowable());
    assertEquals(Level.TRACE, appender.events.get(2).getLevel());

    // Both the no-argument form and the Class form name the logger after LogTest, and
    // getRootLogger wraps log4j's own root logger.
    assertEquals(LogTest.class.getName(), new S3Logger().getLogger().getName());
    assertEquals(LogTest.class.getName(), new S3Logger(LogTest.class).getLogger().getName());
    assertSame(Logger.getRootLogger(), S3Logger.getRootLogger().getLogger());
  }

  @Test
  public void formattedMessageKeepsThrowableOutAndPrintsLoneKey() {
    Exception cause = new Exception("x");
    // Taking the final throwable out leaves "b" without a value, so it is printed as a bare key
    // with no colon.
    S3FormattedMessage message = new S3FormattedMessage("o", "m", "a", 1, "b", cause);
    assertEquals("o - m; a: 1, b", message.toString());
    assertSame(cause, message.getThrowable());
  }

  @Test
  public void disabledLevelIsNotCaptured() {
    S3Logger log = logger("test.disabled", Level.WARN);
    final List<S3FormattedMessage> seen = new ArrayList<S3FormattedMessage>();
    // The capturer is only reached for the one enabled level, WARN. Because it returns false, that
    // warning still goes on to the appender.
    S3Logger.setLogCapture(new LogCapturer() {
      public boolean capture(S3Logger s3Logger, String fqcn, Level level, S3FormattedMessage message) {
        seen.add(message);
        return false;
      }
    });
    log.debug("origin", "hidden");
    log.info("origin", "hidden");
    log.warn("origin", "shown");
    assertEquals(1, seen.size());
    assertEquals(Collections.singletonList("origin - shown;"), appender.messages());
  }

  @Test
  public void captureHoldsMessagesUntilSpewed() {
    S3Logger log = logger("test.capture", Level.DEBUG);
    // While capture is on, messages are held in memory and the appender sees nothing, even
    // messages the logger's level allows.
    MemoryLogCapturer capturer = new MemoryLogCapturer();
    S3Logger.setLogCapture(capturer);

    log.info("origin", "held", "k", 1);
    log.debug("origin", "debug");
    assertTrue(appender.events.isEmpty());
    assertEquals(2, capturer.getCapturedLog().size());
    assertEquals("origin - held; k: 1", capturer.getCapturedLog().get(0).message.toString());

    // Raising the level before the spew drops the held debug message, so spewing checks each
    // message against the logger's current level.
    log.setLevel(Level.INFO);
    capturer.spewCapturedLog();
    assertEquals(Collections.singletonList("origin - held; k: 1"), appender.messages());

    // Clearing empties the buffer, and with capture off the warning goes straight through. It
    // lands at index 1 because index 0 is the spewed line.
    capturer.clearCapturedLog();
    assertTrue(capturer.getCapturedLog().isEmpty());
    capturer.setCapture(false);
    log.warn("origin", "through");
    assertTrue(capturer.getCapturedLog().isEmpty());
    assertEquals("origin - through;", appender.messages().get(1));
  }

  @Test
  public void memoryBufferKeepsLastEventsOfEachLevel() {
    MemoryBufferAppender buffer = new MemoryBufferAppender();
    buffer.setLayout(new PatternLayout("%m"));
    buffer.setDefaultCapacity(3);
    // The unknown level and the non-numeric count must be tolerated without an exception. With
    // five of each logged, WARN keeps its last 2 (w4, w5) and ERROR falls back to the default 3
    // (e3 to e5).
    buffer.setLevelCap("WARN:2,BOGUS:5,ERROR:x,INFO");
    Logger log = Logger.getLogger("test.buffer");
    log.setAdditivity(false);
    log.setLevel(Level.DEBUG);
    log.addAppender(buffer);

    for (int i = 1; i <= 5; i++) {
      log.warn("w" + i);
      log.error("e" + i);
    }
    log.info("i1");
    assertEquals(Arrays.asList("w4", "w5"), buffer.getMessages(Level.WARN));
    assertEquals(Arrays.asList("e3", "e4", "e5"), buffer.getMessages(Level.ERROR));
    assertEquals(Arrays.asList("i1"), buffer.getMessages(Level.INFO));
    assertTrue(buffer.getMessages(Level.FATAL).isEmpty());
    // Only levels that actually received events are listed (WARN, ERROR, INFO); a level with no
    // events, such as FATAL, gives an empty list.
    assertEquals(3, buffer.getAllLevels().size());
    assertFalse(buffer.getAllLevels().contains(Level.DEBUG));
  }

  @Test
  public void flushingPushesBufferedTextToTheFile() throws Exception {
    File file = File.createTempFile("s3logger", ".log");
    file.deleteOnExit();
    // append=false starts the temp file empty, and with immediate flush off the line stays in the
    // writer's buffer until flush pushes it out.
    FileAppender fileAppender = new FileAppender(new PatternLayout("%m%n"), file.getPath(), false);
    fileAppender.setImmediateFlush(false);
    Logger log = Logger.getLogger("test.flush");
    log.setAdditivity(false);
    log.setLevel(Level.INFO);
    log.addAppender(fileAppender);
    try {
      log.info("buffered line");
      assertFalse(read(file).contains("buffered line"));
      WriterAppenderFlusher.flush(fileAppender);
      assertEquals("buffered line\n", read(file));

      // This finds the appender through the test.flush logger, switches it to immediate flush and
      // writes a notice line naming that logger.
      S3Logger.setAllFileAppendersToImmediateFlush();
      assertTrue(fileAppender.getImmediateFlush());
      assertTrue(read(file).contains("Forcing flush due to appender change; logger: test.flush"));
    } finally {
      // Detaching and closing in finally keeps the appender off the shared logger name and
      // releases the file even when an assertion fails.
      log.removeAppender(fileAppender);
      fileAppender.close();
    }
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * The extra frame shows the caller rule: the default S3UserOpLogger reports logFromHelper, while
   * S3UserOpLogger(1) reports one frame further up. An empty reason prints as NONE.
   */
  private void logFromHelper(S3UserOpLogger userOpLogger) {
    userOpLogger.logUserOperation("deleteBucket", "bob", "");
  }

  @Test
  public void userOperationsNameReasonUserAndCaller() {
    // The user-operation lines arrive on the logger named after S3UserOpLogger, so routing that
    // name to the appender captures them.
    logger(S3UserOpLogger.class.getName(), Level.INFO);
    new S3UserOpLogger().logUserOperation("putObject", "alice", "cleanup", "bucket", "b1");
    logFromHelper(new S3UserOpLogger());
    logFromHelper(new S3UserOpLogger(1));

    String here = LogTest.class.getName() + ".";
    assertEquals(Arrays.asList(
        "putObject - reason: cleanup, user: alice, location: " + here + "userOperationsNameReasonUserAndCaller; bucket: b1",
        "deleteBucket - reason: NONE, user: bob, location: " + here + "logFromHelper;",
        "deleteBucket - reason: NONE, user: bob, location: " + here + "userOperationsNameReasonUserAndCaller;"),
        appender.messages());
  }
}
