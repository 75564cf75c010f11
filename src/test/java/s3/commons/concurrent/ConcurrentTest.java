/*
 * Tests the S3Executor lifecycle: execute, schedule, drain, close and closeNicely. It also covers
 * limits on outstanding tasks, the uncaught-exception handler, and serial, fixed-size and bounded
 * sub-executors whose tasks count against their parent. Further tests cover BinarySemaphore,
 * JoinableThreadFactory, NamedSemaphoreFactory, QueueWaitTimeEstimator and thread dumps. Threads
 * are coordinated with latches and state polling rather than fixed sleeps. Each wait is capped by
 * WAIT_SECONDS, so a hang makes a test fail instead of blocking the run.
 */
package s3.commons.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import s3.commons.lang.S3NamedThreadFactory;

public class ConcurrentTest {
	/**
	 * Cap for each latch wait and drain: 30 seconds, half the 60-second JUnit timeout on the
	 * threaded tests.
	 */
	private static final long WAIT_SECONDS = 30;

	/**
	 * Builds a task that blocks until the latch opens or WAIT_SECONDS pass, which keeps executor
	 * threads busy so that later tasks stay outstanding. On interruption it sets the thread's
	 * interrupt flag again instead of dropping it.
	 */
	private static Runnable await(final CountDownLatch latch) {
		return new Runnable() {
			public void run() {
				try {
					latch.await(WAIT_SECONDS, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
	}

	/**
	 * Builds a task that only records that it ran, used to see whether a queued task was ever
	 * executed.
	 */
	private static Runnable set(final AtomicBoolean flag) {
		return new Runnable() {
			public void run() {
				flag.set(true);
			}
		};
	}

	@Test(timeout = 60000)
	public void defaultExecutorRunsSchedulesDrainsAndCloses() throws InterruptedException {
		S3Executor executor = new S3Executor();
		// The count of 3 covers two executed tasks and one scheduled task, so the await below
		// succeeds only once all three have run.
		CountDownLatch ran = new CountDownLatch(3);
		try {
			executor.execute(new CountDown(ran));
			executor.execute(new CountDown(ran));
			executor.drain(WAIT_SECONDS, TimeUnit.SECONDS);
			// After the drain, outstanding is 0 while total is still 2, so the total is
			// cumulative.
			assertEquals(0, executor.getOutstandingTasks());
			assertEquals(2, executor.getTotalTasks());
			executor.schedule(new CountDown(ran), 10, TimeUnit.MILLISECONDS);
			assertTrue(ran.await(WAIT_SECONDS, TimeUnit.SECONDS));
		} finally {
			executor.close();
		}
		// Once closed, both execute and createSerialExecutor throw S3ExecutorClosed. The second
		// close at the end must return quietly.
		try {
			executor.execute(new CountDown(ran));
			fail("closed executor accepted a task");
		} catch (S3Executor.S3ExecutorClosed expected) {
		}
		try {
			executor.createSerialExecutor("late");
			fail("closed executor made a serial executor");
		} catch (S3Executor.S3ExecutorClosed expected) {
		}
		executor.close();
	}

	/**
	 * Task that counts a latch down once, so a test can wait for a known number of runs.
	 */
	static class CountDown implements Runnable {
		final CountDownLatch latch;

		CountDown(CountDownLatch latch) {
			this.latch = latch;
		}

		public void run() {
			latch.countDown();
		}
	}

	@Test(timeout = 60000)
	public void boundedExecutorRefusesPastMaxTaskCount() throws InterruptedException {
		S3Executor executor = new S3Executor("bounded", 1, 2);
		CountDownLatch gate = new CountDownLatch(1);
		try {
			// Two tasks held on the gate fill this executor's limit, so the third execute throws
			// at once instead of queueing.
			executor.execute(await(gate));
			executor.execute(await(gate));
			try {
				executor.execute(await(gate));
				fail("third task accepted");
			} catch (S3Executor.TooManyOutstandingTasksException expected) {
			}
			assertEquals(2, executor.getOutstandingTasks());
			// The refused task is not added to the total, which stays at 2.
			assertEquals(2, executor.totalTaskCount());
			final AtomicReference<Throwable> refused = new AtomicReference<Throwable>();
			final CountDownLatch handled = new CountDownLatch(1);
			executor.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					refused.set(e);
					handled.countDown();
				}
			});
			// Here schedule itself does not throw. The refusal arrives later, on another thread,
			// through the uncaught-exception handler, so the test waits on the handled latch.
			executor.schedule(await(gate), 0, TimeUnit.MILLISECONDS);
			assertTrue(handled.await(WAIT_SECONDS, TimeUnit.SECONDS));
			assertTrue(refused.get() instanceof S3Executor.TooManyOutstandingTasksException);
			// Opening the gate lets both held tasks finish, so the drain can bring the outstanding
			// count to zero.
			gate.countDown();
			executor.drainOrTimeout(WAIT_SECONDS, TimeUnit.SECONDS);
			assertEquals(0, executor.outstandingTaskCount());
		} finally {
			executor.close();
		}
	}

	@Test(timeout = 60000)
	public void failingTaskReachesTheHandler() throws InterruptedException {
		S3Executor executor = new S3Executor("failing", 2);
		final AtomicReference<Throwable> caught = new AtomicReference<Throwable>();
		final CountDownLatch handled = new CountDownLatch(1);
		try {
			try {
				// A null handler is refused with IllegalArgumentException.
				executor.setUncaughtExceptionHandler(null);
				fail("null handler accepted");
			} catch (IllegalArgumentException expected) {
			}
			executor.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					caught.set(e);
					handled.countDown();
				}
			});
			// The task's exception goes to the handler, and the task still counts as finished,
			// since the later drain reaches zero.
			executor.execute(new Runnable() {
				public void run() {
					throw new IllegalStateException("task failed");
				}
			});
			assertTrue(handled.await(WAIT_SECONDS, TimeUnit.SECONDS));
			assertEquals("task failed", caught.get().getMessage());
			executor.drain(WAIT_SECONDS, TimeUnit.SECONDS);
			assertEquals(0, executor.getOutstandingTasks());
		} finally {
			executor.close();
		}
	}

	@Test(timeout = 60000)
	public void closeDiscardsQueuedTasksAndCloseNicelyRunsThem() throws InterruptedException {
		// The first task blocks on a latch that is never counted down, so the second task waits
		// behind it. close discards that queued task: it never runs, and it no longer counts as
		// outstanding.
		S3Executor rude = new S3Executor("rude", 1);
		AtomicBoolean rudeQueuedRan = new AtomicBoolean();
		rude.execute(await(new CountDownLatch(1)));
		rude.execute(set(rudeQueuedRan));
		rude.close();
		assertFalse(rudeQueuedRan.get());
		assertEquals(0, rude.getOutstandingTasks());

		// A one-element array lets the anonymous factory hand back the ExecutorService it builds,
		// so the test can watch when that service is shut down.
		final ExecutorService[] backing = new ExecutorService[1];
		final S3Executor nice = new S3Executor("nice", new S3Executor.ExecutorServiceFactory() {
			public ExecutorService create(ThreadFactory tf) {
				return backing[0] = Executors.newSingleThreadExecutor(tf);
			}
		});
		CountDownLatch gate = new CountDownLatch(1);
		AtomicBoolean niceQueuedRan = new AtomicBoolean();
		nice.execute(await(gate));
		nice.execute(set(niceQueuedRan));
		// closeNicely runs on its own thread because it blocks until queued work finishes, and the
		// gate is opened only after shutdown has begun.
		Thread closer = new Thread() {
			@Override
			public void run() {
				try {
					nice.closeNicely();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
		closer.start();
		// Spinning until the backing service is shut down proves closeNicely has started before
		// the gate opens. The queued task must still run after that point.
		while (!backing[0].isShutdown()) {
			Thread.sleep(1);
		}
		gate.countDown();
		closer.join();
		assertTrue(niceQueuedRan.get());
		assertEquals(0, nice.getOutstandingTasks());
	}

	@Test(timeout = 60000)
	public void subExecutorsRunInOrderAndRejectWhenFull() throws InterruptedException {
		S3Executor executor = new S3Executor("parent");
		try {
			S3Executor.SerialExecutor serial = executor.createSerialExecutor("serial");
			// A synchronized list, because the serial tasks may run on different pool threads even
			// though they run one at a time in order.
			final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
			List<Integer> expected = new ArrayList<Integer>();
			for (int i = 0; i < 200; i++) {
				final int n = i;
				expected.add(i);
				serial.execute(new Runnable() {
					public void run() {
						order.add(n);
					}
				});
			}
			serial.drain(WAIT_SECONDS, TimeUnit.SECONDS);
			// All 200 tasks must appear in the order they were submitted.
			assertEquals(expected, order);
			serial.close();
			try {
				// A closed serial executor refuses with the standard RejectedExecutionException,
				// not S3ExecutorClosed.
				serial.execute(set(new AtomicBoolean()));
				fail("closed serial executor accepted a task");
			} catch (RejectedExecutionException expected2) {
			}
			// The parent shows no outstanding work, so the serial executor's tasks counted against
			// the parent and have finished.
			assertEquals(0, executor.getOutstandingTasks());

			// Each of the three factory methods gets one task, and the latch counts all three runs
			// before the parent is drained.
			CountDownLatch ran = new CountDownLatch(3);
			executor.createFixedSizedExecutor("fixed", 2).execute(new CountDown(ran));
			executor.createFixedSizedExecutorAndPrestartThreads("pre", 2).execute(new CountDown(ran));
			executor.createFixedSizedBoundedExecutorAndPrestartThreads("boundedpre", 1, 4).execute(new CountDown(ran));
			assertTrue(ran.await(WAIT_SECONDS, TimeUnit.SECONDS));
			executor.drain(WAIT_SECONDS, TimeUnit.SECONDS);

			CountDownLatch gate = new CountDownLatch(1);
			// With arguments 1 and 1, this executor accepts two tasks held on the gate and rejects
			// a third.
			ScheduledExecutor bounded = executor.createFixedSizedBoundedExecutor("bounded", 1, 1);
			bounded.execute(await(gate));
			bounded.execute(await(gate));
			try {
				bounded.execute(await(gate));
				fail("full bounded executor accepted a task");
			} catch (RejectedExecutionException expected3) {
			}
			// Both held tasks show up in the parent's outstanding count.
			assertEquals(2, executor.getOutstandingTasks());
			gate.countDown();
			executor.drain(WAIT_SECONDS, TimeUnit.SECONDS);
			assertEquals(0, executor.getOutstandingTasks());
		} finally {
			executor.close();
		}
	}

	@Test(timeout = 60000)
	public void binarySemaphoresSignalAcrossThreads() throws InterruptedException {
		BinarySemaphore semaphore = new BinarySemaphore();
		// Timed waits on an unset semaphore return false once the given wait passes.
		assertFalse(semaphore.waitTillSet(5));
		assertFalse(semaphore.waitAndClear(5));
		// The setter task sets the semaphore from another thread. waitTillSet leaves it set, while
		// waitAndClear returns true and clears it.
		new Thread(semaphore.setter()).start();
		assertTrue(semaphore.waitTillSet());
		assertTrue(semaphore.isSet());
		assertTrue(semaphore.waitAndClear());
		assertFalse(semaphore.isSet());
		// A semaphore created already set lets waitAndClear return true at once and leaves it
		// clear.
		BinarySemaphore preset = new BinarySemaphore(true);
		assertTrue(preset.waitAndClear(5));
		assertFalse(preset.isSet());

		BinarySemaphoreSet set = new BinarySemaphoreSet();
		List<Thread> setters = new ArrayList<Thread>();
		for (int i = 0; i < 3; i++) {
			// Every member semaphore is added before any setter starts, so waitForAll waits on all
			// three.
			setters.add(new Thread(set.add().setter()));
		}
		for (Thread t : setters) {
			t.start();
		}
		set.waitForAll();
	}

	@Test(timeout = 60000)
	public void joinableThreadsAndNamedSemaphores() throws InterruptedException {
		// The factory wraps a named factory and remembers the threads it makes. joinWithAllThreads
		// waits for them, with its timeout given in milliseconds.
		final JoinableThreadFactory factory = new JoinableThreadFactory(new S3NamedThreadFactory("joinable"));
		CountDownLatch gate = new CountDownLatch(1);
		Thread first = factory.newThread(await(gate));
		Thread second = factory.newThread(await(gate));
		first.start();
		second.start();
		gate.countDown();
		factory.joinWithAllThreads(WAIT_SECONDS * 1000);
		assertFalse(first.isAlive() || second.isAlive());

		CountDownLatch release = new CountDownLatch(1);
		factory.newThread(await(release)).start();
		factory.newThread(await(release)).start();
		// joinWithAllThreads(0) runs on its own thread. Once that thread is WAITING inside the
		// join, a new thread is made through the factory, and the join must still end without an
		// exception.
		FutureTask<Void> join = new FutureTask<Void>(new Callable<Void>() {
			public Void call() throws InterruptedException {
				factory.joinWithAllThreads(0);
				return null;
			}
		});
		Thread joiner = new Thread(join);
		joiner.start();
		while (joiner.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		factory.newThread(await(release));
		release.countDown();
		try {
			join.get();
		} catch (ExecutionException e) {
			throw new AssertionError("a thread made during the join broke it", e);
		}

		NamedSemaphoreFactory semaphores = NamedSemaphoreFactory.getInstance();
		// The factory is a singleton that gives the same semaphore for the same name and distinct
		// ones for distinct names. A new semaphore starts with one permit.
		assertSame(semaphores.get("bucket-a"), semaphores.get("bucket-a"));
		assertNotEquals(semaphores.get("bucket-a"), semaphores.get("bucket-b"));
		assertEquals(1, semaphores.get("bucket-c").availablePermits());
	}

	@Test
	public void queueWaitEstimatesByTypeAndLength() {
		// Two operation types, 10.0 as each type's starting estimate per queued entry, and 60000
		// as the last argument. Each estimator also registers itself in a global list.
		QueueWaitTimeEstimator estimator = new QueueWaitTimeEstimator("estimates", 2, 10.0, 60000);
		assertTrue(QueueWaitTimeEstimator.getAllQueueWaitTimeEstimators().contains(estimator));
		estimator.reportPush(0, "a");
		estimator.reportPush(1, "b");
		estimator.reportPush(1, "c");
		// Three queued entries at 10.0 each give 30.0.
		assertEquals(30.0, estimator.waitTimeEstimate(), 0.0);
		// A second push under key "a" leaves the size at 3, and popping an unknown key changes
		// nothing, so the estimate stays 30.0.
		estimator.reportPush(1, "a");
		estimator.reportPop("unknown");
		assertEquals(3, estimator.queueSize());
		assertEquals(30.0, estimator.waitTimeEstimate(), 0.0);
		estimator.reportPop("b");
		// Popping "b" leaves two entries, giving 20.0.
		assertEquals(20.0, estimator.waitTimeEstimate(), 0.0);
		// Only types 0 and 1 exist for an estimator built with 2, so -1 and 2 are refused.
		for (int type : new int[] { -1, 2 }) {
			try {
				estimator.reportPush(type, "bad");
				fail("operation type " + type + " accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void queueWaitEstimatorLearnsFromPopsAndExpiresOldEntries() throws InterruptedException {
		// With a starting estimate of 0.0, 25 pushes still estimate 0. Popping an entry that
		// waited at least 30 ms makes the estimate positive, so pops feed back measured waiting
		// time.
		QueueWaitTimeEstimator learning = new QueueWaitTimeEstimator("learning", 1, 0.0, 60000);
		for (int i = 0; i < 25; i++) {
			learning.reportPush(0, i);
		}
		assertEquals(0.0, learning.waitTimeEstimate(), 0.0);
		Thread.sleep(30);
		learning.reportPop(24);
		assertTrue(learning.waitTimeEstimate() > 0.0);

		// With 5 as the last argument, an entry pushed 30 ms earlier has been dropped, so the size
		// and the estimate fall to zero.
		QueueWaitTimeEstimator expiring = new QueueWaitTimeEstimator("expiring", 1, 1.0, 5);
		expiring.reportPush(0, "old");
		Thread.sleep(30);
		assertEquals(0.0, expiring.waitTimeEstimate(), 0.0);
		assertEquals(0, expiring.queueSize());
	}

	@Test
	public void threadDumps() {
		String name = Thread.currentThread().getName();
		// The dump names each thread as "Thread name: <name>, id: ", and the exact text for no
		// deadlock is pinned.
		assertTrue(ThreadStackTraceUtilities.dumpAllThreadTracesToString().contains("Thread name: " + name + ", id: "));
		assertFalse(ThreadStackTraceUtilities.isDeadlocked());
		assertEquals("no deadlocked threads", ThreadStackTraceUtilities.dumpDeadlockedThreadTracesToString());

		// main prints the dump to System.out, so output is captured in a buffer and System.out is
		// restored in finally for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ThreadStackTraceUtilities.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Thread name: " + name + ", id: "));
		assertTrue(printed.toString().contains("ThreadStackTraceUtilities.main"));
	}
}
