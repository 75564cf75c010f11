package s3.commons.dateTime;

import java.util.concurrent.TimeUnit;

/**
 * Wraps {@link System#currentTimeMillis()} to return a current timestamp from
 * a pluggable clock. This allows tests or simulations to plug in fake clocks.
 */
public class SystemTime {
	/**
	 * Return the current time in milliseconds from the current time source.
	 * 
	 * @return the current time in milliseconds
	 */
	public static long now() {
		// The source is volatile, so a new source set from any thread is seen by later calls.
		return source.now();
	}

	public static long now(final TimeUnit unit) {
		// The conversion truncates: 1999 ms read in SECONDS gives 1.
		return unit.convert(source.now(), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Sleep on the current time source for the given amount of time.
	 * 
	 * @param time
	 * @param unit
	 * @throws InterruptedException
	 */
	public static void sleep(long time, TimeUnit unit) throws InterruptedException {
		// Durations under a millisecond round down to a zero-length sleep, e.g. 500 microseconds.
		source.sleep(unit.toMillis(time));
	}

	/*
	 * Pluggable time sources. Primarily for use by unit tests, but might
	 * occasionally be for other special needs.
	 */

	/**
	 * For use by unit tests
	 */
	public interface TimeSource {
		/**
		 * Get the time in milliseconds beyond some uniform base time.
		 * 
		 * @return the time in milliseconds beyond some uniform base time.
		 */
		public long now();

		/**
		 * Wait synchronously for the specified number of milliseconds.
		 * 
		 * @param time
		 *            The number of milliseconds to wait
		 * @throws InterruptedException
		 */
		public void sleep(long time) throws InterruptedException;
	}

	public static final TimeSource REAL_TIME = new TimeSource() {
		@Override
		public long now() {
			return System.currentTimeMillis();
		}

		@Override
		public void sleep(final long time) throws InterruptedException {
			Thread.sleep(time);
		}

		@Override
		public String toString() {
			return "REAL_TIME";
		}
	};

	private static volatile TimeSource source = REAL_TIME;

	/**
	 * Set up a new time source for the system, returning the previously set up
	 * TimeSource.
	 * 
	 * @param newSource
	 * @return previous time source.
	 */
	public static synchronized TimeSource setTimeSource(final TimeSource newSource) {
		// Synchronized so that concurrent setters each get back the source they replaced.
		// newSource must not be null, or later now() calls throw NullPointerException.
		final TimeSource oldSource = source;
		source = newSource;
		return oldSource;
	}

	public static class TestTime implements TimeSource {

		private long now;

		public TestTime() {
			this(System.currentTimeMillis());
		}

		public TestTime(final long now) {
			this.now = now;
		}

		@Override
		public synchronized long now() {
			return now;
		}

		/**
		 * Waits until the time has been advanced by at least <code>millis</code>.
		 */
		@Override
		public synchronized void sleep(final long millis) throws InterruptedException {
			// This returns only after another thread ticks the clock to at least stopTime. wait()
			// releases the monitor so tick() can run, and the loop rechecks after spurious
			// wakeups. A millis of zero or less returns at once.
			final long stopTime = now + millis;
			while (stopTime > now) {
				wait();
			}
		}

		/**
		 * Advance the time for only one tick (1 ms).
		 */
		public void tick() {
			tick(1);
		}

		/**
		 * Advance the time by the given number of ticks (ticks ms).
		 * 
		 * @param ticks
		 */
		public synchronized void tick(final long ticks) {
			now += ticks;
			// All sleepers are woken because each waits for its own stop time.
			notifyAll();
		}

		@Override
		public String toString() {
			return "test-time-" + now;
		}
	}

	/**
	 * A {@link SystemTime.TimeSource} whose scale can be controlled.
	 */
	public static class ScaledTime implements TimeSource {

		long systemTimeBase = System.currentTimeMillis();
		long scaledTimeBase = systemTimeBase;
		volatile double scale = 1.0D;

		@Override
		public synchronized long now() {
			// With scale 2.0 and 1000 ms of real time since the base, this returns the scaled base
			// plus 2000.
			final double systemDelta = System.currentTimeMillis() - systemTimeBase;
			final double scaledDelta = scale * systemDelta;
			return scaledTimeBase + (long) scaledDelta;
		}

		@Override
		public void sleep(final long millis) throws InterruptedException {
			// Real sleep shrinks with scale: at 2.0, sleep(1000) blocks for 500 ms.
			Thread.sleep((long) (millis / scale));
		}

		/**
		 * Set a new scale for the converted "system" time.
		 * 
		 * @param scale
		 * @return the previous scale
		 */
		public synchronized double setScale(final double scale) {
			// The base must be taken with the old scale before systemTimeBase moves. That way the
			// clock continues from its current reading instead of jumping.
			scaledTimeBase = now();
			systemTimeBase = System.currentTimeMillis();
			final double oldScale = this.scale;
			this.scale = scale;
			return oldScale;
		}

	}

}
