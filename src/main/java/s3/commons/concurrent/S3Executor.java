package s3.commons.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import s3.commons.log.S3Logger;

/**
 * S3Executor manages a set of thread pools ({@link java.util.concurrent.Executor}) and scheduled tasks ({@link ScheduledExecutor}).
 */
public class S3Executor implements ScheduledExecutor, CloseableExecutor {
	private static final int DEFAULT_CLOSE_MILLIS = 1 * 1000;
	private static final int DEFAULT_NICE_CLOSE_MILLIS = 30 * 1000;
	
	private static final S3Logger log = new S3Logger();
	
	private static final int UNLIMITED_TASK_COUNT = Integer.MAX_VALUE;
	
	private int outstandingTasks;
	private long totalTasks;

	public static enum Prestart { YES, NO }
	
	/**
	 * An exception for when an S3Executor has been closed and is then interacted with.
	 *
	 * @see S3Executor#close
	 */
	public static class S3ExecutorClosed extends RuntimeException {
		public S3ExecutorClosed() {
			super("executor has already been closed");
		}
	}

	/**
	 * An exception for when there is an attempt to execute too many tasks.
	 *
	 * @see S3Executor#S3Executor(String, int, int)
	 */
	public class TooManyOutstandingTasksException extends RuntimeException {
		public TooManyOutstandingTasksException(String message) {
			super(message);
		}
	}
	
	/**
	 * The {@code ExecutorServiceFactory} is used for constructing {@link ExecutorService}
	 * backing this {@link S3Executor}.
	 *
     * @see ExecutorService
	 */
	public static abstract class ExecutorServiceFactory {
		/**
		 * Create an ExecutorService.
		 *
		 * @param tf the thread factory to use to create the ExecutorService
		 */
		public abstract ExecutorService create(ThreadFactory tf);
	};
	
	/**
	 * The {@code Task} class wraps user-provided tasks (runnables) before submitting them to
	 * the underlying ExecutorService.  The wrapper task deals with to the mundane task of
	 * tracking the task's lifecycle for accounting purposes.  In exceptional circumstances,
	 * when the task's code throws, the exception is handed to the uncaught exception handler.
	 */
	private class Task implements Runnable {
		final Runnable runnable;
		
		public Task(Runnable runnable) {
			this.runnable = runnable;
		}
		
		public void run() {
			try {
				thisThreadIsExecutingAppCode();
			} catch(Throwable x) {
				uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), x);
			} finally {
				// Every Task accepted by preExecuteTaskOnExecutor decrements the count exactly
				// once here, whether the runnable returns or throws, so outstandingTasks returns
				// to zero and drain can wake.
				decrementTaskCount();
			}
		}
		
		/**
		 * Keep this method's name as it is: isThreadExecutingAppCode finds stuck threads by
		 * searching stack traces for it, so renaming it silently turns off that diagnosis.
		 */
		private void thisThreadIsExecutingAppCode() {
			runnable.run();
		}
		
		public String toString() {
			return "S3Executor.Task: " + runnable;
		}
	}
	
	/**
	 * The default {@link Thread.UncaughtExceptionHandler} handler logs the uncaught exception
	 * to the {@link S3Logger}, at the {@code error} or {@code fatal} level depending on whether
	 * the exception is an {@link AssertionError}.
	 */
	public static class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		public void uncaughtException(Thread thread, Throwable x) {
			// Only the log level differs; the pool thread carries on after an AssertionError as
			// after any other Throwable.
			if (x instanceof AssertionError) {
				log.fatal("S3Executor.Task", "caught assertion - continuing, but logging a FATAL to get your attention", "task", thread, x);
			}
			else {
				log.error("S3Executor.Task", "task threw", "task", thread, x);
			}
		}
	}
	
	/**
	 * The {@code FutureTask} class manages delayed execution of tasks.
	 */
	private class FutureTask implements Runnable {
		final Runnable task;
		final ExecutorService executor;
		
		FutureTask(Runnable task, ExecutorService executor) {
			this.task = task;
			this.executor = executor;
		}
		
		/**
		 * Runs on the scheduler thread when the delay expires, so a scheduled task only counts
		 * toward outstandingTasks and totalTasks once it fires; closed, over-limit or rejected
		 * failures go to the handler instead of being lost inside the scheduler.
		 */
		public void run() {
			try {
				executeTaskOnExecutor(task, executor);
			} catch(Throwable x) {
				uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), x);
			}
		}
	}

	/**
	 * The {@code ThreadTask} class wraps a thread's runnable so that the thread is marked
	 * as dying once the runnable finishes.
	 */
	private class ThreadTask implements Runnable {
		final Runnable runnable;
		
		public ThreadTask(Runnable runnable) {
			this.runnable = runnable;
		}
		
		public void run() {
			runnable.run();
			// Runs after the worker's loop returns; the thread must already be in liveThreads,
			// which the assertion in moveDyingThread checks.
			threadTracker.moveDyingThread(Thread.currentThread());
		}
	}
	
	/**
	 * The {@code S3ThreadFactory} manufactures threads in a uniform manner for this S3Executor.
	 *
	 * All threads are daemon threads and have a similar naming scheme.
	 */
	private class S3ThreadFactory implements ThreadFactory {
		private final String name;
		
		public S3ThreadFactory(String name) {
			this.name = name;
		}
		
		public Thread newThread(Runnable r) {
			// N.B. a thread that is created but never started stays tracked as live.
			Thread t = new Thread(new ThreadTask(r), name + "-" + numberOfThreadsCreated.incrementAndGet());
			t.setDaemon(true);
			// The thread is tracked before it starts, which is why one that is never started stays
			// in liveThreads; creation is also where terminated dying threads are reaped.
			threadTracker.addThread(t);
			threadTracker.cleanUp();
			log.debug("S3ThreadFactory", "created", "thread", t);
			return t;
		}
	}

	/**
	 * {@code ThreadTracker} allows the executor to track the threads it starts in order
	 * to clean them up properly on shutdown.
	 *
	 * Normally a live thread is removed from the set of live threads and added to the list
	 * of dying threads using {@link #moveDyingThread(Thread)}.  At shutdown, we explicitly
	 * call {@link Thread#join} on all tracked threads.  Terminated dying threads will
	 * be reaped as necessary by {@link #cleanUp()}.
	 *
	 * @invariant All accesses to the liveThreads and dyingThreads are properly synchronized.
	 */
	private static class ThreadTracker {
		/**
		 * Guarded by this tracker's own monitor, separate from the S3Executor lock; newThread can
		 * be called while the S3Executor lock is held, and tracker methods never call back out, so
		 * the nesting stays one-way.
		 */
		Set<Thread> liveThreads = new HashSet<Thread>();
		List<Thread> dyingThreads = new LinkedList<Thread>();
		
		private synchronized void addThread(Thread t) {
			liveThreads.add(t);
		}
		
		/**
		 * Move a thread whose work has finished from the set of live threads to the list
		 * of dying threads.
		 */
		private synchronized void moveDyingThread(Thread t) {
			boolean ret = liveThreads.remove(t);
			// Fails only if the thread was never added by addThread, meaning it was not made by an
			// S3ThreadFactory.
			assert ret;
			dyingThreads.add(t);
		}
		
		private synchronized List<Thread> allThreads() {
			List<Thread> threads = new ArrayList<Thread>(liveThreads);
			threads.addAll(dyingThreads);
			return threads;
		}
		
		private synchronized List<Thread> liveThreads() {
			return new ArrayList<Thread>(liveThreads);
		}
		
		private synchronized void cleanUp() {
			Iterator<Thread> iterator = dyingThreads.iterator();
			while (iterator.hasNext()) {
				Thread t = iterator.next();
				// A thread that has left ThreadTask.run but has not fully terminated stays in the
				// list until a later cleanUp.
				if (t.getState() == Thread.State.TERMINATED) {
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * The simplest closer - shuts down now.
	 *
	 * The shutdown may close before the current task finishes.  Queued tasks that have not
	 * started running are discarded.  Uses the default close timeout of
	 * {@link S3Executor#DEFAULT_CLOSE_MILLIS}.
	 */
	private class DefaultExecutorCloser implements ExecutorCloser {
		public void closeExecutor(ExecutorService executor) throws InterruptedException {
			// shutdownNow returns the queued Tasks that will never run, so their finally block
			// never decrements; decrement once for each here to keep outstandingTasks balanced.
			int notStarted = executor.shutdownNow().size();
			
			for (int i = 0; i < notStarted; i++) {
				decrementTaskCount();
			}

			// Waits at most DEFAULT_CLOSE_MILLIS; a task that ignores interruption can outlive
			// this call.
			executor.awaitTermination(DEFAULT_CLOSE_MILLIS, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * A gentler closer - stops accepting new tasks and lets running and queued tasks finish.
	 *
	 * Waits at most the given time for the executor to terminate.
	 */
	private static class NiceExecutorCloser implements ExecutorCloser {
		private final long shutdownWaitMillis;
		
		private NiceExecutorCloser(long shutdownWaitMillis) {
			this.shutdownWaitMillis = shutdownWaitMillis;
		}
		
		public void closeExecutor(ExecutorService executor) throws InterruptedException {
			// Queued tasks still run and decrement the count themselves, so nothing is adjusted
			// here.
			executor.shutdown();
			executor.awaitTermination(shutdownWaitMillis, TimeUnit.MILLISECONDS);
		}
	}
	
	private final ThreadTracker threadTracker = new ThreadTracker();

	//Once set, no further tasks are scheduled.
	private boolean startedClosing = false;
	
	//Once set, no new tasks or executors are accepted.
	private volatile boolean isClosed = false;

	private final String name;
	private final AtomicInteger numberOfThreadsCreated = new AtomicInteger();
	final private ExecutorService concurrentExecutor;
	private final ScheduledExecutorService scheduler;
	
	//A CopyOnWriteArrayList lets us add and remove SerialExecutors while we close.
	private final List<ExecutorService> executors = new CopyOnWriteArrayList<ExecutorService>();
	private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new DefaultUncaughtExceptionHandler();
	
	private final int maxTaskCount;

	/**
	 * Construct an unbounded S3Executor backed by a {@link Executors#newCachedThreadPool(ThreadFactory)}.
	 *
	 * Threads have names based on "s3-executor" and a count, will be started as needed,
	 * and are killed off after a minute without work.
	 */
	public S3Executor() {
		this("s3-executor");
	}
	
	/**
	 * Construct an unbounded S3Executor backed by a {@link Executors#newCachedThreadPool(ThreadFactory)}.
	 *
	 * Threads have names based on the provided name and a count, will be started as needed, and are
	 * killed off after a minute without work.
	 *
	 * @param name the base name for threads in this pool.
	 *
	 * @see Executors#newCachedThreadPool()
	 */
	public S3Executor(String name) {
		this(name, UNLIMITED_TASK_COUNT, new ExecutorServiceFactory() {
			public ExecutorService create(ThreadFactory tf) {
				return Executors.newCachedThreadPool(tf);
			}
		});
	}

	/**
	 * Constructs an S3Executor backed by a {@link Executors#newFixedThreadPool(int, ThreadFactory)}.
	 *
	 * Threads are started as needed and will run until the executor is closed.  The threads will have
	 * names based on the provided name and a count.
	 *
	 * @param name the name to use for threads involved in this pool.
	 * @param nThreads the number of threads
     *
	 * @see Executors#newFixedThreadPool(int)
	 */
	public S3Executor(String name, final int nThreads) {
		this(name, UNLIMITED_TASK_COUNT, new ExecutorServiceFactory() {
			public ExecutorService create(ThreadFactory tf) {
				return Executors.newFixedThreadPool(nThreads, tf);
			}
		});
	}

	/**
	 * Constructs a bounded S3Executor backed by a {@link Executors#newFixedThreadPool(int, ThreadFactory)}.
	 *
	 * Threads are started as needed and will run until the executor is closed.  The threads will have
	 * names based on the provided name and a count.
	 *
	 * @param name the name to use for threads involved in this pool.
     * @param nThreads the number of threads
	 * @param maxTaskCount the maximum number of in-flight tasks.
	 *
	 * @see Executors#newFixedThreadPool(int)
     * @see #S3Executor(String)
	 */
	public S3Executor(String name, final int nThreads, int maxTaskCount) {
		this(name, maxTaskCount, new ExecutorServiceFactory() {
			public ExecutorService create(ThreadFactory tf) {
				return Executors.newFixedThreadPool(nThreads, tf);
			}
		});
	}

	/**
	 * Constructs an S3Executor backed by a user-provided {@link ExecutorService}.
	 *
	 * @param name the name of the executor.
	 * @param esf the factory for the backing {@link ExecutorService}.
     *
     * @see ExecutorServiceFactory
	 */
	public S3Executor(String name, ExecutorServiceFactory esf) {
		this(name, UNLIMITED_TASK_COUNT, esf);
	}

	/**
	 * Constructs a bounded S3Executor backed by a user-provided {@link ExecutorService}.
	 *
	 * @param name the name of the executor.
	 * @param maxTaskCount the maximum number of in-flight tasks.
     * @param esf the factory for the backing {@link ExecutorService}.
     *
     * @see ExecutorServiceFactory
	 */
	public S3Executor(String name, int maxTaskCount, ExecutorServiceFactory esf) {
		log.debug("S3Executor", "constructing", "name", name);
		this.name = name;
		this.maxTaskCount = maxTaskCount;
		this.concurrentExecutor = esf.create(new S3ThreadFactory(name));
		// The scheduler's thread comes from an S3ThreadFactory, so it is tracked and joined on
		// close, but the scheduler is not in executors and is shut down separately by close.
		this.scheduler = Executors.newSingleThreadScheduledExecutor(new S3ThreadFactory(name + "-scheduler"));
		executors.add(concurrentExecutor);
	}
	
	/**
	 * The number of tasks currently either in the queue or executing.
	 *
	 * This is the counter used to track the {@code maxTaskCount} threshold and caused
	 * {@link TooManyOutstandingTasksException} to be thrown.
     *
     * @see #getTotalTasks
	 */
	public synchronized int getOutstandingTasks() {
		return outstandingTasks;
	}

	/**
	 * The total number of {@link #execute} tasks executed or waiting to run by this executor.
	 *
	 * This does not include items waiting on the scheduler.
     *
     * @see #getOutstandingTasks
	 */
	public synchronized long getTotalTasks() {
		return totalTasks;
	}
	
	/**
	 * Construct a new SerialExecutor that runs tasks serially on its own single thread.
	 *
	 * @param threadName the name to use for this executors threads.
     * @return a new SerialExecutor
	 */
	public synchronized SerialExecutor createSerialExecutor(String threadName) {
		if(isClosed) throw new S3ExecutorClosed();
		String executorName = name + "-" + threadName;
		log.info("createSerialExecutor", "creating executor ", "name", executorName);
		ThreadFactory tf = new S3ThreadFactory(executorName);
		final ExecutorService executor = Executors.newSingleThreadExecutor(tf);
		executors.add(executor);
		return new SerialExecutor() {
			public void execute(Runnable task) {
				executeTaskOnExecutor(task, executor);
			}
			
			public void schedule(Runnable task, long delay, TimeUnit unit) {
				scheduleTaskOnExecutor(task, executor, delay, unit);
			}
			
			// Drains every outstanding task of the whole S3Executor, not just this serial
			// executor's tasks.
			public void drain(long t, TimeUnit unit) throws InterruptedException {
				S3Executor.this.drain(t, unit);
			}
			
			public void close() throws InterruptedException {
				close(new DefaultExecutorCloser());
			}

			@Override
			public void closeNicely() throws InterruptedException {
				closeNicely(DEFAULT_NICE_CLOSE_MILLIS);
			}

			@Override
			public void closeNicely(long shutdownWaitMillis) throws InterruptedException {
				close(new NiceExecutorCloser(shutdownWaitMillis));
			}

			private void close(ExecutorCloser closer) throws InterruptedException {
				// remove succeeds only once, so the closer runs a single time, and the parent's
				// close no longer sees this executor; the copy-on-write list allows removing it
				// while the parent iterates.
				if (executors.remove(executor)) {
					closer.closeExecutor(executor);
				}
			}
		};
	}

	/**
	 * Constructs a new ScheduledExecutor backed by a fixed-size group of threads.
	 *
	 * @param threadName the name to use for this executors threads.
	 * @param nThreads the number of threads in the thread pool.
     * @return a new ScheduledExecutor
	 */
	public synchronized ScheduledExecutor createFixedSizedExecutor(String threadName, int nThreads) {
		return createFixedSizedExecutor(threadName, nThreads, Prestart.NO);
	}

	/**
	 * Constructs a new ScheduledExecutor backed by a group of pre-allocated threads, which will be started when this
	 * method returns.
	 *
	 * @param threadName the name to use for this executors threads.
	 * @param nThreads the number of threads in the thread pool.
     * @return a new ScheduledExecutor
	 */
	public synchronized ScheduledExecutor createFixedSizedExecutorAndPrestartThreads(String threadName, int nThreads) {
		return createFixedSizedExecutor(threadName, nThreads, Prestart.YES);
	}

	private synchronized ScheduledExecutor createFixedSizedExecutor(String threadName, int nThreads, Prestart prestart) {
		if(isClosed) throw new S3ExecutorClosed();
		String executorName = name + "-" + threadName;
		log.info("createFixedSizedExecutor", "creating executor ", "name", executorName, "nThreads", nThreads, "prestart threads", prestart);
		ThreadFactory tf = new S3ThreadFactory(executorName);
		// Core equals max and core threads do not time out by default, so the keep-alive value has
		// no effect; with an unbounded queue the pool never rejects for capacity, and only
		// maxTaskCount limits it.
		final ThreadPoolExecutor executor = new ThreadPoolExecutor(
				nThreads, nThreads, //N.B. TPE requires core <= max
				0, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				tf);
		if(prestart == Prestart.YES) {
			executor.prestartAllCoreThreads();
		}
		// Tasks on this executor share the parent's outstandingTasks counter, so maxTaskCount
		// limits all executors together.
		executors.add(executor);
		return new ScheduledExecutor() {
			public void execute(Runnable task) {
				executeTaskOnExecutor(task, executor);
			}

			public void schedule(Runnable task, long delay, TimeUnit unit) {
				scheduleTaskOnExecutor(task, executor, delay, unit);
			}

			public void drain(long t, TimeUnit unit) throws InterruptedException {
				S3Executor.this.drain(t, unit);
			}
		};
	}

	/**
     * Constructs a new {@link ScheduledExecutor} backed by a fixed size thread pool with a fixed-size blocking
     * task queue of the specified size.
	 *
	 * @param threadName the name to use for this executors threads.
	 * @param nThreads the number of threads in the thread pool.
	 * @param maxSurgeQueue the maximum number of tasks that can be queued before further tasks are rejected
     * @return a new ScheduledExecutor
	 */
	public synchronized ScheduledExecutor createFixedSizedBoundedExecutor(String threadName, int nThreads, int maxSurgeQueue) {
		// ArrayBlockingQueue rejects a capacity below one, so maxSurgeQueue must be at least 1.
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(maxSurgeQueue);
		return createFixedSizedBoundedExecutor(threadName, nThreads, queue, Prestart.NO);
	}

	/**
	 * Constructs a new ScheduledExecutor backed by a group of pre-allocated threads and a fixed-size blocking task
	 * queue of the specified size, which will be started when this method returns.
	 *
	 * @param threadName the name to use for this executors threads.
	 * @param nThreads the number of threads in the thread pool.
	 * @param maxSurgeQueue the maximum number of tasks that can be queued before further tasks are rejected
	 * @return a new ScheduledExecutor
	 */
	public synchronized ScheduledExecutor createFixedSizedBoundedExecutorAndPrestartThreads(String threadName, int nThreads, int maxSurgeQueue) {
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(maxSurgeQueue);
		return createFixedSizedBoundedExecutor(threadName, nThreads, queue, Prestart.YES);
	}

	/**
	 * Constructs a new ScheduledExecutor backed by a fixed-size group of threads and a user-supplied blocking
	 * queue (such as a fixed-size {@link ArrayBlockingQueue} or an unbounded {@link LinkedBlockingQueue}).
     *
	 * @param threadName the name to use for this executors threads.
	 * @param nThreads the number of threads in the thread pool.
	 * @param queue the user-supplied queue implementation with which to construct this thread pool.
	 * @param prestart whether to start all threads before returning.
	 * @return a new ScheduledExecutor
	 */
	public synchronized ScheduledExecutor createFixedSizedBoundedExecutor(String threadName, int nThreads, BlockingQueue<Runnable> queue, Prestart prestart) {
        if(isClosed) throw new S3ExecutorClosed();
        String executorName = name + "-" + threadName;
        log.info("createFixedSizedBoundedExecutor", "creating executor ", "name", executorName, "nThreads", nThreads, "queue.remainingCapacity()", queue.remainingCapacity(), "prestart threads", prestart);
        ThreadFactory tf = new S3ThreadFactory(executorName);
        // Once all threads are busy and the bounded queue is full, execute throws
        // RejectedExecutionException, which executeTaskOnExecutor passes on after restoring the
        // count.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                nThreads, nThreads, //N.B. TPE requires core <= max
                1, TimeUnit.SECONDS,
                queue,
                tf);
        if(prestart == Prestart.YES) {
            executor.prestartAllCoreThreads();
        }
        executors.add(executor);
        return new ScheduledExecutor() {
            public void execute(Runnable task) {
                executeTaskOnExecutor(task, executor);
            }

            public void schedule(Runnable task, long delay, TimeUnit unit) {
                scheduleTaskOnExecutor(task, executor, delay, unit);
            }

            public void drain(long t, TimeUnit unit) throws InterruptedException {
                S3Executor.this.drain(t, unit);
            }
        };
	}
	
	public void execute(Runnable task) {
        executeTaskOnExecutor(task, concurrentExecutor);
	}
	
	public void schedule(Runnable task, long delay, TimeUnit unit) {
        scheduleTaskOnExecutor(task, concurrentExecutor, delay, unit);
	}

	private synchronized void preExecuteTaskOnExecutor() {
		if(isClosed) throw new S3ExecutorClosed();
		// The check runs before the increment, so with maxTaskCount 10 the tenth task is accepted
		// and the eleventh throws while 10 are outstanding; a maxTaskCount of zero or less rejects
		// every task.
		if(maxTaskCount <= outstandingTasks) {
			throw new TooManyOutstandingTasksException("outstandingTasks:" + outstandingTasks + "exceeded maxTaskCount:" + maxTaskCount);
		}
		outstandingTasks ++;
		totalTasks++;
	}

	private void executeTaskOnExecutor(Runnable task, ExecutorService executor) {
        preExecuteTaskOnExecutor();
        try {
            executor.execute(new Task(task));
        }
        catch(RejectedExecutionException e) {
            decrementTaskCount();
            throw e;
        }
	}
	
	private synchronized void scheduleTaskOnExecutor(Runnable task, ExecutorService executor, long delay, TimeUnit unit) {
		// Scheduling after close has begun is a silent no-op, not an exception; callers cannot
		// tell that the task was dropped.
		if(startedClosing) {
			//once closing has started, newly scheduled tasks are dropped
			return;
		}
		scheduler.schedule(new FutureTask(task, executor), delay, unit);
	}
	
	private synchronized void decrementTaskCount() {
		assert(this.outstandingTasks > 0);
		this.outstandingTasks--;
		// Only the transition to zero wakes waiters, since drainImpl waits for nothing but an
		// empty count.
		if(this.outstandingTasks == 0) {
			notifyAll();
		}
	}
	
	/**
	 * Queries how many tasks are currently outstanding (running or queued).
	 */
	public synchronized int outstandingTaskCount() {
		return outstandingTasks;
	}

	/**
	 * Queries how many tasks have ever put work into the executor.  This number is never decremented.
	 */
	public synchronized long totalTaskCount() {
		return totalTasks;
	}

	/**
	 * Wait until all outstanding tasks are done, or until we've waited for too long.
	 *
	 * @param timeout the maximum amount of time to wait for drained status.
	 * @param units the unit of the timeout parameter.
	 *
	 * Note: too much activity can mean never draining.
	 */
	public void drain(long timeout, TimeUnit units) throws InterruptedException {
		drainImpl(timeout, units, false);
	}
	
	/**
	 * Wait until all outstanding tasks are done, or until we've waited for too long.
	 *
	 * @param timeout the maximum amount of time to wait for drained status.
	 * @param units the unit of the timeout parameter.
	 *
	 * The behaviour is the same as {@link #drain} except for logging.  No warning is logged if the
	 * timeout is hit and tasks remain (outstandingTasks>0); a deadlock detected with
	 * {@link ThreadStackTraceUtilities#isDeadlocked} is still reported.
	 *
     * @see #drain
	 */
	public void drainOrTimeout(long timeout, TimeUnit units) throws InterruptedException {
		drainImpl(timeout, units, true);
	}
	
	private synchronized void drainImpl(long timeout, TimeUnit unit, boolean suppressLogging) throws InterruptedException {
		// Worked example: timeout 1 second and 300 ms already gone gives wait(700); the remaining
		// time is recomputed after every wakeup because notifyAll or a spurious wakeup can end a
		// wait early.
		long resignTime = System.currentTimeMillis() + unit.toMillis(timeout);
		long timeToWait;
		// The strict greater-than guard matters because wait(0) would wait without limit; a zero
		// timeout only checks and logs.
		while((timeToWait = resignTime - System.currentTimeMillis()) > 0
				&& outstandingTasks != 0) {
			// wait releases this monitor, which lets decrementTaskCount run and call notifyAll
			// when the count reaches zero.
			this.wait(timeToWait);
		}
		
		if(outstandingTasks > 0
				&& ThreadStackTraceUtilities.isDeadlocked()) {
			log.warn("drain", "deadlock detected",
					"details", ThreadStackTraceUtilities.dumpDeadlockedThreadTracesToString());
		}
		
		if (outstandingTasks > 0
				&& !suppressLogging) {
			log.warn("drain", "we timed out - not all tasks drained", "task count", outstandingTasks, "timeout", timeout + " " + unit,
                    new Exception());
			if(log.isDebugEnabled()) {
				for (Thread t : threadTracker.liveThreads()) {
					if (isThreadExecutingAppCode(t)) {
						log.debug("drain", "possibly stuck thread", "stack", Arrays.asList(t.getStackTrace()));
					}
				}
			}
		}
	}
	
	private boolean isThreadExecutingAppCode(Thread t) {
		StackTraceElement[] stackTrace = t.getStackTrace();
		for (StackTraceElement frame : stackTrace) {
			if(frame.getMethodName().equals("thisThreadIsExecutingAppCode")) {
				return true;
			}
		}
		return false;
	}
	
	private void close(ExecutorCloser closer) throws InterruptedException {
		log.debug("close", "closing executor", "name", name);
		// startClosing is synchronized and flips startedClosing once, so only the first caller
		// runs the shutdown sequence, and scheduleTaskOnExecutor sees the flag under the same lock
		// before the scheduler is shut down.
		if (startClosing()) {
			try {
				scheduler.shutdownNow();
				drain(1, TimeUnit.SECONDS);
			} finally {
				// Set in finally so that new tasks are refused from here on even if drain is
				// interrupted; until this point running tasks may still submit follow-up work
				// during the one-second drain.
				isClosed = true;
			}
			for (ExecutorService executor : executors) {
				closer.closeExecutor(executor);
			}

			// allThreads returns a copy, so the joins happen without holding the tracker lock; a
			// dying thread still needs that lock in moveDyingThread before it can terminate.
			for (Thread t : threadTracker.allThreads()) {
				log.debug("close", "joining", "t", t);
				// Each thread gets up to DEFAULT_CLOSE_MILLIS, so closing can take about one
				// second per tracked thread that will not exit.
				t.join(DEFAULT_CLOSE_MILLIS);
				if(t.isAlive()) {
					log.error("close", "failed to join",
							"thread", t.getName(),
							"stack", Arrays.asList(t.getStackTrace()));
				}
			}
		} else {
			log.warn("close", "already closed");
		}
	}

	public void close() throws InterruptedException {
		close(new DefaultExecutorCloser());
	}

	@Override
	public void closeNicely() throws InterruptedException {
		closeNicely(DEFAULT_NICE_CLOSE_MILLIS);
	}

	/**
	 * A gentler close - no new tasks are accepted, and each executor is allowed to finish
	 * its running and queued tasks.
	 *
	 * @param shutdownWaitMillis the amount of time to wait for each executor to finish its tasks.
	 * @throws InterruptedException if we are interrupted while waiting for the tasks.
	 */
	@Override
	public void closeNicely(long shutdownWaitMillis) throws InterruptedException {
		close(new NiceExecutorCloser(shutdownWaitMillis));
	}

	private synchronized boolean startClosing() {
		if (startedClosing) {
			return false;
		}
		startedClosing = true;
		assert(!isClosed);
		return true;
	}
	
	public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
		// Task and FutureTask call the handler without a null check, so null is refused here.
		if (handler == null) {
			throw new IllegalArgumentException("Must not have a null handler");
		}
		this.uncaughtExceptionHandler = handler;
	}
	
	/**
	 * The core interface used by close implementations to terminate the uses of a given executor.
	 */
	private interface ExecutorCloser {
		void closeExecutor(ExecutorService executor) throws InterruptedException;
	}

	/**
	 * A SerialExecutor is a {@link ScheduledExecutor} that runs tasks serially on its own dedicated thread.
     *
	 */
	public interface SerialExecutor extends ScheduledExecutor, CloseableExecutor {
	}

}
