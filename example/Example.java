/*
 * Sets up log4j and a structured logger, then runs three demonstrations in turn: ten summing tasks
 * on an executor, a byte range turned into a content range, and a CRC32 digest printed and parsed
 * back.
 */
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import s3.commons.concurrent.S3Executor;
import s3.commons.digest.Digest;
import s3.commons.digest.DigestProvider;
import s3.commons.httpheaderparser.ByteRange;
import s3.commons.httpheaderparser.ContentRange;
import s3.commons.log.S3Logger;

/** Calls a few of the library's jobs on input it makes and prints what they answer. */
public class Example {
  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);
    S3Logger log = new S3Logger(Example.class);
    log.info("main", "starting", "user", "alice", "bytes", 1024);

    S3Executor executor = new S3Executor("example");
    // Tasks may run on other threads, so the running total is atomic.
    final AtomicInteger sum = new AtomicInteger();
    for (int i = 1; i <= 10; i++) {
      // Copies the loop counter, because the anonymous Runnable cannot capture a variable that
      // keeps changing.
      final int n = i;
      executor.execute(new Runnable() {
        public void run() {
          sum.addAndGet(n);
        }
      });
    }
    executor.drain(10, TimeUnit.SECONDS);
    // If all ten tasks ran, the sum is 1 + 2 + ... + 10 = 55.
    System.out.println("executor: " + executor.getTotalTasks() + " tasks ran, sum " + sum.get());
    executor.close();

    // In HTTP, bytes=-500 asks for the last 500 bytes, which for a 1200-byte body is bytes 700
    // through 1199.
    ByteRange range = ByteRange.parseRange("bytes=-500");
    System.out.println("range: " + range + " of 1200 bytes -> " + ContentRange.fromByteRange(range, 1200));

    // CRC32 is not a standard JDK MessageDigest name, so the lookup below depends on this
    // registration coming first.
    DigestProvider.registerProviders();
    MessageDigest crc32 = MessageDigest.getInstance("CRC32");
    crc32.update("hello world".getBytes(StandardCharsets.UTF_8));
    Digest digest = new Digest(crc32);
    System.out.println("digest: " + digest + ", parsed back equal: " + digest.equals(Digest.fromString(digest.toString())));
  }
}
