/*
 * Tests SystemTime's replaceable time source. now() and sleep() follow whichever TimeSource is
 * installed. TestTime moves only when ticked, and ScaledTime runs at an adjustable rate. The
 * source is global, so each test restores the previous one in finally.
 */
package s3.commons.dateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SystemTimeTest {
	private static void waitUntilWaiting(Thread thread) throws InterruptedException {
		waitUntil(thread, Thread.State.WAITING);
	}

	/**
	 * Polls until the thread reaches the state. Checking isAlive stops the loop if the thread ends
	 * first.
	 */
	private static void waitUntil(Thread thread, Thread.State state) throws InterruptedException {
		while (thread.getState() != state && thread.isAlive()) {
			Thread.sleep(1);
		}
	}

	/**
	 * Uses the thread MXBean to see whether the thread is blocked on a lock owned by the other
	 * thread.
	 */
	private static boolean blockedBy(Thread thread, Thread owner) {
		final ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
		return info != null && info.getLockOwnerId() == owner.getId();
	}

	@Test
	public void nowFollowsTheTimeSource() {
		SystemTime.TestTime time = new SystemTime.TestTime(5000);
		SystemTime.TimeSource old = SystemTime.setTimeSource(time);
		try {
			assertEquals(5000, SystemTime.now());
			// tick() adds 1 ms and tick(999) adds 999 ms, so 5000 + 1 + 999 = 6000 ms, which reads
			// as 6 seconds.
			time.tick();
			time.tick(999);
			assertEquals(6, SystemTime.now(TimeUnit.SECONDS));
		} finally {
			// setTimeSource returns the source it replaces, so restoring the old one hands back
			// the test source.
			assertSame(time, SystemTime.setTimeSource(old));
		}
		assertSame(SystemTime.REAL_TIME, old);
		long now = SystemTime.now();
		assertTrue(Math.abs(System.currentTimeMillis() - now) < 60000);
	}

	@Test(timeout = 30000)
	public void testTimeSleepReturnsOnlyOnceTheTimeHasAdvanced() throws InterruptedException {
		final SystemTime.TestTime time = new SystemTime.TestTime(0);
		SystemTime.TimeSource old = SystemTime.setTimeSource(time);
		Thread sleeper = new Thread() {
			@Override
			public void run() {
				try {
					// Under TestTime the sleeper parks in an untimed WAITING state, because only
					// ticks move time forward.
					SystemTime.sleep(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
		try {
			sleeper.start();
			waitUntilWaiting(sleeper);
			// At 99 of 100 ms the sleeper must still wait. The last tick reaches 100 and lets the
			// join finish.
			time.tick(99);
			waitUntilWaiting(sleeper);
			assertEquals(Thread.State.WAITING, sleeper.getState());
			time.tick();
			sleeper.join();
		} finally {
			SystemTime.setTimeSource(old);
		}
	}

	@Test
	public void scaledTimeStandsStillAtScaleZero() throws InterruptedException {
		SystemTime.ScaledTime time = new SystemTime.ScaledTime();
		// setScale returns the previous scale, 1.0. A scale of 0 freezes now().
		assertEquals(1.0, time.setScale(0.0), 0.0);
		long frozen = time.now();
		Thread.sleep(5);
		assertEquals(frozen, time.now());

		final SystemTime.ScaledTime shared = new SystemTime.ScaledTime();
		// The sleeper sits in a long ScaledTime sleep, then another thread calls setScale. The
		// loop ends when the reader finishes or is seen blocked on a lock the sleeper owns. The
		// sleeper is interrupted before the assert so it does not linger.
		Thread sleeper = new Thread() {
			@Override
			public void run() {
				try {
					shared.sleep(60000);
				} catch (InterruptedException e) {
					// woken at the end of the test
				}
			}
		};
		sleeper.start();
		waitUntil(sleeper, Thread.State.TIMED_WAITING);
		Thread reader = new Thread() {
			@Override
			public void run() {
				shared.setScale(2.0);
			}
		};
		reader.start();
		while (reader.isAlive() && !blockedBy(reader, sleeper)) {
			Thread.sleep(1);
		}
		final boolean readerWaitedForTheSleeper = reader.isAlive();
		sleeper.interrupt();
		assertFalse("setScale waited for a sleeping thread", readerWaitedForTheSleeper);
	}
}
