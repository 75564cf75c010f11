/*
 * Builds log-ready text describing JVM threads: either all of them, or only those the shared
 * static ThreadMXBean reports as deadlocked. Both public dump methods pass an array of thread ids
 * to one private formatter. The formatter pairs each ThreadInfo with the live Thread object to get
 * its daemon flag and stack. It then renders that stack through traceToString.
 */
package s3.commons.concurrent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Map;

public class ThreadStackTraceUtilities {
	static ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

	/**
	 * Returns true if at least one deadlock is present.
	 */
	public static boolean isDeadlocked() {
		return threadMXBean.findDeadlockedThreads() != null && threadMXBean.findDeadlockedThreads().length > 0;
	}

	/**
	 * Returns descriptions of every thread trace/stack trace in this JVM which is in
	 * a deadlock state as a String suitable for logging.
	 */
	public static String dumpDeadlockedThreadTracesToString() {
		// findDeadlockedThreads returns null when no thread is deadlocked, so both null and an
		// empty array produce the fixed message.
		long[] ids = threadMXBean.findDeadlockedThreads();
		return (ids == null || ids.length == 0) ? "no deadlocked threads"
				: dumpThreadTracesToString(ids); 
	}
	
	/**
	 * @return the traces of every thread currently in this JVM as a String suitable for logging.
	 */
	public static String dumpAllThreadTracesToString() {
		return dumpThreadTracesToString(threadMXBean.getAllThreadIds());
	}

	private static String dumpThreadTracesToString(long[] ids) {
		// Entries come back in the same order as ids, and an entry is null for a thread that no
		// longer exists, so ids[i] still names it.
		ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(ids);
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < threadInfos.length; i++) {
			ThreadInfo ti = threadInfos[i];
			if (ti == null) {
				sb.append("No info for thread ").append(ids[i]).append("\n\n");
			} else {
				Thread thread = null;
				// The map is keyed by Thread, so a linear search by id is needed; if the thread
				// ended in between, thread stays null and the daemon flag reads "unknown".
				for (Thread t : threads.keySet()) {
					if (t.getId() == ti.getThreadId()) {
						thread = t;
						break;
					}
				}
				sb.append("Thread name: ").append(ti.getThreadName());
				sb.append(", id: ").append(ti.getThreadId());
				if (ti.getLockedMonitors().length > 0) {
					sb.append(", monitors: ").append(ti.getLockedMonitors());
				}
				if (ti.getLockedSynchronizers().length > 0) {
					sb.append(", synchronizers: ").append(ti.getLockedSynchronizers());
				}
				sb.append(", isDaemon: ").append(thread == null
						? "unknown"
						: thread.isDaemon());
				sb.append(", lockName: ").append(ti.getLockName());
				sb.append(", lockOwnerId: ").append(ti.getLockOwnerId());
				sb.append(", lockOwnerName: ").append(ti.getLockOwnerName());
				sb.append(", threadState: ").append(ti.getThreadState());
				sb.append(", stacktrace: ").append(traceToString(threads.get(thread)));
				sb.append("\n\n");
			}
		}
		return sb.toString();
	}
	
	public static void main(String[] args) {
		synchronized (new String("locked")) {
			System.out.println(dumpAllThreadTracesToString());
		}
	}
	
	public static String traceToString(StackTraceElement[] els) {
		// A null array, such as from a failed thread lookup, yields placeholder text instead of an
		// exception.
		if(els == null) return "no stack trace elements available";
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement el : els) {
			// A newline precedes each frame, so the trace starts on the line after "stacktrace: ".
			sb.append('\n').append(el);
		}
		return sb.toString();
	}

}
