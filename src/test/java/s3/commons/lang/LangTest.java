/*
 * Tests the lang helpers: abort control in tests and in production, hex and emptiness string
 * checks, cause-chain search, binomial CDF tables, mutable counters, named daemon threads and an
 * interrupt-preserving sleep. AbortHelper keeps static state, and doNotAbortForJunits consults the
 * file named by the appconfig.file system property. tearDown therefore undoes both after every
 * test, so that one test's settings do not reach the next.
 */
package s3.commons.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class LangTest {
  @After
  public void tearDown() {
    System.clearProperty("appconfig.file");
    AbortHelper.resetForJunits();
  }

  @Test
  public void abortThrowsAndCountsWhenDisabledForJunits() {
    // Once aborts are disabled, abort throws a RuntimeException instead of aborting and counts the
    // call; resetForJunits puts the count back to zero.
    AbortHelper.doNotAbortForJunits();
    try {
      AbortHelper.abort();
      fail("abort returned");
    } catch (RuntimeException e) {
      assertEquals("We would have aborted", e.getMessage());
    }
    assertEquals(1, AbortHelper.getAbortCountForJunits());
    AbortHelper.resetForJunits();
    assertEquals(0, AbortHelper.getAbortCountForJunits());
  }

  @Test
  public void abortsCannotBeDisabledInProduction() throws IOException {
    File config = File.createTempFile("appconfig", ".properties");
    config.deleteOnExit();
    FileWriter writer = new FileWriter(config);
    writer.write("domain=prod\n");
    // The writer is closed before the property is set, so the line is on disk when AbortHelper
    // reads it.
    writer.close();
    System.setProperty("appconfig.file", config.getPath());
    try {
      AbortHelper.doNotAbortForJunits();
      fail("disabled aborts in prod");
    } catch (RuntimeException e) {
      assertEquals("You may not disable aborts in prod.", e.getMessage());
    }
  }

  @Test
  public void stringsHexAndEmptyChecks() {
    // The bytes 0x0f, 0xa0, 0x7e render in upper case as 0FA07E. The default form adds an 0x
    // prefix and a null prefix adds none; isHexString accepts either case but rejects the 0x form.
    byte[] bytes = { 0x0f, (byte) 0xa0, 0x7e };
    assertEquals("0x0FA07E", Strings.toHexString(bytes));
    assertEquals("0FA07E", Strings.toHexString(bytes, null));
    assertTrue(Strings.isHexString("0fA07E"));
    assertFalse(Strings.isHexString("0x0F"));
    assertTrue(Strings.isEmpty(null) && Strings.isEmpty(""));
    assertTrue(Strings.notEmpty("a"));
    // The varargs isEmpty is expected to be true for ("a", "") even though one argument has text.
    assertTrue(Strings.isEmpty("a", ""));
    assertTrue(Strings.notEmpty("a", "b"));
    assertArrayEquals(new String[] { "a", "bc" }, Strings.fastSplit("a,bc", ','));
  }

  @Test
  public void fastSplitKeepsEmptyParts() {
    // null yields an empty array, but "" yields one empty element. Separators at either end or
    // side by side each give an empty part, so ",a,,b," has four commas and so five parts.
    assertEquals(0, Strings.fastSplit(null, ',').length);
    assertArrayEquals(new String[] { "", "a", "", "b", "" }, Strings.fastSplit(",a,,b,", ','));
    assertArrayEquals(new String[] { "" }, Strings.fastSplit("", ','));
  }

  /**
   * The timeout turns an endless walk over the cyclic chain built below into a failure rather than
   * a hang.
   */
  @Test(timeout = 10000)
  public void throwablesWalkTheCauseChain() {
    IOException root = new IOException("root");
    RuntimeException top = new RuntimeException(new IllegalStateException(root));
    assertSame(root, Throwables.getCause(top, IOException.class));
    assertTrue(Throwables.hasCause(top, IllegalStateException.class));
    assertFalse(Throwables.hasCause(top, InterruptedException.class));

    Exception a = new Exception("a");
    Exception b = new Exception("b", a);
    // a had no cause yet, so initCause is allowed and makes a and b each other's cause; the search
    // must stop and return null.
    a.initCause(b);
    assertNull(Throwables.getCause(a, IOException.class));
  }

  @Test
  public void binomialCdf() {
    // Entry k is P(X <= k), giving n + 1 entries. For n = 3 and p = 0.5 that is 1/8, 4/8, 7/8, 1;
    // for n = 2 and p = 0.1 it is 0.81, then 0.81 + 0.18 = 0.99, then 1.
    assertArrayEquals(new double[] { 0.125, 0.5, 0.875, 1.0 }, Math.binomialCdf(3, 0.5), 1e-12);
    assertArrayEquals(new double[] { 0.81, 0.99, 1.0 }, Math.binomialCdf(2, 0.1), 1e-12);
  }

  @Test
  public void mutableCounters() {
    // The steps give 5 + 1 + 4 - 1 - 2 = 7; compareTo gives -1 against a larger value and 1
    // against null.
    MutableInteger i = new MutableInteger(5);
    i.incrementValue();
    i.incrementValue(4);
    i.decrementValue();
    i.decrementValue(2);
    assertEquals(7, i.getValue());
    assertEquals(new MutableInteger(7), i);
    assertEquals(-1, new MutableInteger(6).compareTo(i));
    assertEquals(1, i.compareTo(null));

    // 2^40 lies beyond the int range, so this checks long arithmetic: +3 then -1 leaves 2^40 + 2,
    // and the hash must match Long's for that value.
    MutableLong l = new MutableLong(1L << 40);
    l.incrementValue(3);
    l.decrementValue();
    assertEquals((1L << 40) + 2, l.getValue());
    assertEquals(new MutableLong((1L << 40) + 2), l);
    assertEquals(Long.valueOf(l.getValue()).hashCode(), l.hashCode());
    assertEquals(1, l.compareTo(new MutableLong(5)));
    assertFalse(l.equals(i));
  }

  @Test
  public void namedThreadFactoryMakesNumberedDaemons() {
    Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) {
      }
    };
    S3NamedThreadFactory factory = new S3NamedThreadFactory("worker", handler);
    // A null Runnable is enough because the threads are only built, never started; names count up
    // from 0 after the given prefix.
    Thread first = factory.newThread(null);
    Thread second = factory.newThread(null);
    assertEquals("worker-0", first.getName());
    assertEquals("worker-1", second.getName());
    assertTrue(first.isDaemon());
    assertSame(handler, first.getUncaughtExceptionHandler());
  }

  @Test(timeout = 10000)
  public void sleepKeepsTheInterruptFlag() {
    // The flag is set before a 60-second sleep, so the 10-second timeout shows that Threads.sleep
    // returns early. The flag must still be set afterwards, and Thread.interrupted both checks and
    // clears it, leaving the JUnit thread clean.
    Thread.currentThread().interrupt();
    Threads.sleep(60000);
    assertTrue(Thread.interrupted());
  }
}
