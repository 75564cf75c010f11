package s3.commons.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public interface ScheduledExecutor extends Executor {
	/**
	 * Submits a delayed task for execution.
	 *
	 * @param task the task to be executed.
	 * @param delay the delay before task execution.  The delay is relative to when the schedule method is called,
     *         not to the previous task execution.
	 * @param units the units of delay.
	 */
	void schedule(Runnable task, long delay, TimeUnit units);

	/**
	 * Wait until all outstanding tasks are done, or until we've waited for too long.
	 *
	 * @param timeout the maximum amount of time to wait for drained status.
	 * @param units the unit of the timeout parameter.
	 *
	 * Note: too much activity can mean never draining.
	 */
	void drain(long timeout, TimeUnit units) throws InterruptedException;
}
