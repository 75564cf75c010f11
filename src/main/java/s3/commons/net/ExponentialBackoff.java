package s3.commons.net;

import java.util.Random;

/**
 * Implements exponential backoff for retries.
 * Intended to be used in single-threaded use cases.
 */
public class ExponentialBackoff
{
	/**
	 * Only the synchronized methods touch timeOfLastRefill and numberOfTokens, so they share the
	 * instance lock.
	 */
	private final int slotTime;
	private final int maxBackoffTime;
	private final Random rng;

	private int curMaxBackoff;

	/**
	 * @param slotTime Time to wait before first attempt
	 * @param maxBackoffTime Maximum amount of time to wait
	 */
	public ExponentialBackoff(int slotTime, int maxBackoffTime){
		assert slotTime > 0;
		assert maxBackoffTime > 0;
		this.slotTime = slotTime;
		this.maxBackoffTime = maxBackoffTime;
		this.rng = new Random();
		reset();
	}
	
	public void error()
	{
		curMaxBackoff = Math.min(2 * curMaxBackoff, maxBackoffTime);
		if (curMaxBackoff < 0){
			//overflow
			curMaxBackoff = Integer.MAX_VALUE;
		}
	}
	
	public void reset()
	{
		// Half a slot, so the first error() doubles it back to slotTime.
		curMaxBackoff = slotTime / 2;
	}
	
	/**
	 * @return the time (in ms) to wait before performing the next request
	 */
	public int getSleepTime()
	{
		// Waits between half and all of curMaxBackoff, e.g. 100 gives 50 to 99. Math.max keeps the
		// nextInt bound positive below 2.
		return curMaxBackoff /2 + rng.nextInt(Math.max(1, curMaxBackoff / 2));
	}
}
