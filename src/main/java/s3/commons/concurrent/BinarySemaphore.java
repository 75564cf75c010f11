package s3.commons.concurrent;

public class BinarySemaphore {
    private boolean flag = false;

    public BinarySemaphore() { }

    public BinarySemaphore(boolean x) {
        flag = x;
    }

    public synchronized void clear() { flag = false; }

    public synchronized void set() {
        flag = true;
        notify();
    }

    public synchronized boolean isSet() { return flag; }

    /**
     * Waits up to the timeout for the flag to be set, then
     * clears the flag whether or not the wait timed out.
     *
     * @param timeout milliseconds to wait
     * @return whether we thought the flag was set when we
     *   cleared it.
     */
    public synchronized boolean waitAndClear(long timeout) {
        boolean afterWait = waitTillSet(timeout);
        flag = false;
        return afterWait;
    }

    /**
     * Wait indefinitely until we successfully observe the flag,
     * then clear it.
     * @return always true since we don't timeout waiting
     */
    public synchronized boolean waitAndClear() {
        try {
            while (!flag)
                wait();
        } catch( InterruptedException x ) {
            Thread.currentThread().interrupt();  // we must reraise
            throw new InterruptedRuntimeException("InterruptedException was thrown");
        }
        assert flag;
        flag = false;
        return true;
    }

    public synchronized boolean waitTillSet() {
        try {
            while (!flag)
                wait();
        } catch( InterruptedException x ) {
            Thread.currentThread().interrupt();  // we must reraise
            throw new InterruptedRuntimeException("while waitTillSet'ing", x);
        }
        assert flag;
        return true;
    }

    public synchronized boolean waitTillSet(long timeout) {
        if (!flag && (timeout > 0)) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                final long deadlineMillis = currentTimeMillis + timeout;
                do {
                    wait(deadlineMillis - currentTimeMillis);
                    currentTimeMillis = System.currentTimeMillis();
                } while (!flag && currentTimeMillis < deadlineMillis);
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();  // we must reraise
                throw new InterruptedRuntimeException("while waitTillSet'ing with timeout==" + timeout, x);
            }
        }
        return flag;
    }

    public Runnable setter() {
        return new Runnable() {
            @Override
            public void run() {
                set();
            }
        };
    }

    @Override
    public String toString() {
        return Boolean.toString(flag);
    }
}
