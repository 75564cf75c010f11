package s3.commons.concurrent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * generate an estimate of the number of milliseconds a
 * request will wait.  The estimate is made based on operation type and a
 * linear multiple of the number currently queued.
 */
public class QueueWaitTimeEstimator {
    private static final Logger log = Logger.getLogger(QueueWaitTimeEstimator.class);

    /**
     * For slowly changing queues, the code here approximates having some data which
     * is aging off as time goes by.  However, to not just constantly mix in data from
     * the last push, switch over to decaying the average only after making this many
     * estimates.
     */
    private static final long SWITCH_TO_DECAY = 50000;

    /**
     * Weight given to each new estimate once the average is decaying.
     */
    private static final double DECAY_PARAMETER = Math.pow(2, 2e-5) - 1;

    /**
     * Only pops that saw more than 20 of their own type queued update alpha. This keeps the
     * divisor in updateAlpha at 21 or more, never zero.
     */
    private static final int SMALL_QUEUE_SIZE = 20;

    private String name;
    private final long oldestAllowedAge;
    /**
     * This starts at 0, so the first estimate runs a cleanup.
     */
    private long lastTimeWeTookOutTheTrash;
    private final double alpha[];
    private final long pushed[];
    private final long popped[];
    private final long numEstimatesMade[];
    private final double estimatesMadeSum[];

    /**
     * Snapshot of the queue taken when an operation is pushed.
     */
    private class State {
        final int operationType;
        final long startTime;
        final long pushed;
        final long popped;
        final double estimate;
        final double estimateDueToMyType;
        public State(int operationType) {
            this.operationType = operationType;
            startTime = System.currentTimeMillis();
            pushed = QueueWaitTimeEstimator.this.pushed[operationType];
            popped = QueueWaitTimeEstimator.this.popped[operationType];
            estimate = QueueWaitTimeEstimator.this.waitTimeEstimate();
            // The share of the wait owed to this type: alpha 5 ms with 30 queued gives 150 ms.
            estimateDueToMyType = QueueWaitTimeEstimator.this.alpha[operationType] * (pushed - popped);
        }
        @Override
        public String toString() {
            return "State: operationType: " + operationType
                + ", startTime: " + startTime + ", pushed: " + pushed
                + ", popped: " + popped
                + ", estimate: " + estimate
                + ", estimateDueToMyType: " + estimateDueToMyType;
        }
    }
    /**
     * Keyed by the operation's equals/hashCode, so two equal operations count as a duplicate.
     */
    private Map<Object, State> entries;
    /**
     * Every constructed estimator is added here and never removed. Copy-on-write lets callers
     * iterate while others register.
     */
    private static Collection<QueueWaitTimeEstimator> queues = new CopyOnWriteArrayList<QueueWaitTimeEstimator>();

    /**
     *
     * @param queueName name of queue
     * @param numberOfOperationTypes number of types of operations that can be in the queue
     * @param initialLatencyEstimate in the absence of details that may be known about the latency of requests in the queue, the number of milliseconds used for each request for any operation type
     * @param oldestAllowedAge number of milliseconds to allow an item to stay in the queue without being popped
     */
    public QueueWaitTimeEstimator(String queueName, int numberOfOperationTypes, double initialLatencyEstimate, long oldestAllowedAge) {
        entries = new HashMap<Object, State>();
        name = queueName;
        this.oldestAllowedAge = oldestAllowedAge;
        alpha = new double[numberOfOperationTypes];
        pushed = new long[numberOfOperationTypes];
        popped = new long[numberOfOperationTypes];
        numEstimatesMade = new long[numberOfOperationTypes];
        estimatesMadeSum = new double[numberOfOperationTypes];
        for (int ii = 0; ii < numberOfOperationTypes; ii++) {
            alpha[ii] = initialLatencyEstimate;
        }
        queues.add(this);
    }

    public static Collection<QueueWaitTimeEstimator> getAllQueueWaitTimeEstimators() {
        return queues;
    }

    public String getName() { return name; }

    /**
     * The queuesize and the queueTimeEstimate would appear to be redundant, however
     * the size also includes items whose popping has not been reported.
     * For the time estimate, those items are a problem, since we do not know whn
     * in the past they were popped (if they're even still around!).
     *
     * @return the estimated wait time in milliseconds
     */
    public synchronized double waitTimeEstimate() {
        takeOutTheTrashIfItIsTime();
        double t = 0;
        for (int ii = 0; ii < alpha.length; ii++) {
            // The sum over types of alpha times outstanding count. Alphas 2 and 10 with 5 and 3
            // outstanding give 10 + 30 = 40 ms.
            t += alpha[ii] * (pushed[ii] - popped[ii]);
        }
        return t;
    }

    /**
     * This method synchronizes on the variables that this class synchronizes on.
     *
     * @param operationType index to the operation type
     * @param operation the thing that contains the operation, usually this
     *           is the same instance will be returned to
     *           {@link s3.commons.concurrent.QueueWaitTimeEstimator#reportPop(Object)}.
     */
    public synchronized void reportPush(int operationType, Object operation) {
        if (operationType < 0 || operationType >= alpha.length) {
            throw new IllegalArgumentException("illegal operationType " + operationType + ", only " + alpha.length + "operation types in the queue");
        }
        // A duplicate is logged and ignored, leaving the counters untouched so pushed minus popped
        // still matches entries.size().
        if (entries.containsKey(operation)) {
            log.error(name + " ignoring duplicate operation reported pushed " + operation + ", previously was " + entries.get(operation) + ".  Tell Rowan when you see this.  When you figure out what's going on, go fix fb3496.");
            return;
        }

        State state = new State(operationType);
        entries.put(operation, state);
        pushed[operationType]++;
    }

    /**
     * This method synchronizes on the variables that this class synchronizes on.
     *
     * @param operation the thing that contains the operation
     */
    public synchronized void reportPop(Object operation) {
        // An operation that was never pushed, was already popped or was expired by cleanup is
        // logged and changes nothing.
        State state = entries.remove(operation);
        if (state == null) {
            String msg = name + " operation reported popped not in our list. Is it possible that it is really old and we discarded it? If so, there should be a matching log statement. " + operation;
            if (name.equals("smap-latency-estimator")) {
                log.debug(msg);
            } else {
                log.error(msg);
            }
            return;
        }
        popped[state.operationType]++;
        assert pushed[state.operationType] >= popped[state.operationType];
        // Uses the own-type queue length seen at push time, not the current one.
        if (state.pushed - state.popped > SMALL_QUEUE_SIZE) {
            updateAlpha(state);
        }
        if (log.isDebugEnabled()) {
            long actual = (System.currentTimeMillis() - state.startTime);
            log.debug(name + " popped type " + state.operationType + ", estimated-millis: " + state.estimate + ", actual-millis: " + actual + ", queue-size: " + entries.size());
        }
    }

    private void updateAlpha(State state) {
        int index = state.operationType;

        // alpha is def'd to be the mean command latency.
        // So, the latency of the commant is (alpha * (immediate queue size)).
        // When the command was popped, it saw some queue size q.
        // Setting "latency" = alpha*q and solving for alpha, we get
        // the code below.
        // But wait! We calculated the estimate of the latency using
        // the current alpha.  If the alpha's were changing during the enqueue and
        // dequeue, the returned latency is artificially low or high typically because
        // alpha increase typically comes after or during increases in the latency.
        // We correct this in the code below.
        double estimatedTimeOfOtherTypes = state.estimate - state.estimateDueToMyType;
        // The measured wait minus the other types' estimated share. With estimate 400, own share
        // 150 and actual 500: 500 - 250 = 250, and 250 / 30 queued gives 8.33 ms. The result may
        // be negative when the wait was shorter than the other types' share.
        double correctedActual = (System.currentTimeMillis() - state.startTime) - estimatedTimeOfOtherTypes;
        double myAlphaEstimate = correctedActual / (state.pushed - state.popped);

        numEstimatesMade[index]++;
        estimatesMadeSum[index] += myAlphaEstimate;
        double oldAlpha = alpha[index];
        // Up to 50000 estimates alpha is their plain mean. After that DECAY_PARAMETER is about
        // 1.386e-5, so an estimate's weight halves after about 50000 more estimates (ln 2 /
        // 1.386e-5).
        if (numEstimatesMade[index] <= SWITCH_TO_DECAY) {
            alpha[index] = estimatesMadeSum[index] / numEstimatesMade[index];
        } else {
            // Exponentially decaying average, approximating a window of a certain (large) size.
            alpha[index] = (1 - DECAY_PARAMETER) * oldAlpha + DECAY_PARAMETER * myAlphaEstimate;
        }
        if (log.isDebugEnabled()) {
            log.debug(name + " after " + numEstimatesMade[index] + " estimates, updated operationType " + index + " alpha from " + oldAlpha + " to " + alpha[index]);
        }
    }

    /**
     * Expired entries count as popped so that pushed minus popped stays equal to entries.size().
     * They never update alpha. A mismatch found afterwards is only logged.
     */
    private synchronized void takeOutTheTrash(long oldestAllowed) {
        int before = queueSize();
        Iterator<State> it = entries.values().iterator();
        while (it.hasNext()) {
            State state = it.next();
            if (state.startTime < oldestAllowed) {
                // Age is reported in whole seconds, truncated.
                long age = (System.currentTimeMillis() - state.startTime) / 1000;
                log.warn("expired operation in queue estimator " + this.getName() + ", age " + age + "seconds");
                popped[state.operationType]++;
                assert pushed[state.operationType] >= popped[state.operationType];
                it.remove();
            }
        }
        log.debug("took out " + (before - queueSize()) + " pieces of trash, queue size now " + queueSize());

        int sum = 0;
        for (int ii = 0; ii < pushed.length; ii++) {
            sum += pushed[ii] - popped[ii];
        }
        if (sum != queueSize()) {
            log.fatal("accounting of pushes and pops is bad, should be queue size of " + sum);
        }
    }

    /**
     * Called from {@link #waitTimeEstimate()}, which
     * {@link s3.commons.concurrent.QueueWaitTimeEstimator#reportPush(int, Object)} reaches when it records a push.
     * Discards operations older than the allowed age, at most once per that age.
     */
    private synchronized void takeOutTheTrashIfItIsTime() {
        long now = System.currentTimeMillis();
        // Cleanup runs at most once per oldestAllowedAge, so an entry can survive almost twice
        // that age. With 60000 ms, an entry pushed at 1 survives the cleanup at 60001 (cutoff 1 is
        // not greater than 1) and goes at the next one.
        if (now - lastTimeWeTookOutTheTrash > oldestAllowedAge) {
            // The timestamp is set before cleaning, so a slow cleanup does not shift the next one
            // later.
            lastTimeWeTookOutTheTrash = now;
            takeOutTheTrash(now - oldestAllowedAge);
        }
    }

    /**
     * @return the number of operations currently tracked as pushed and not yet popped
     */
    public int queueSize() {
        return entries.size();
    }

}
