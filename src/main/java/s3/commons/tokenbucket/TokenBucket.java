package s3.commons.tokenbucket;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import s3.commons.dateTime.SystemTime;

/**
 * A (very simple) implementation of the TokenBucket - designed to be as
 * precise as possible.
 */
public class TokenBucket
{

    private final SystemTime.TimeSource timeSrc;
    private final AtomicInteger maxNumberOfTokens;
    private final AtomicReference<Double> tokensPerSecond;
    private long timeOfLastRefill;
    private double numberOfTokens;

    /**
     * constructor for a TokenBucket.
     * 
     * @param maxTokens
     *            a maximum number of tokens in the bucket. Determines the
     *            burst-size, how many tokens can be consumed at max, if the
     *            consumer is only consuming periodically (but consuming as much
     *            as possible).
     * @param throttleRate
     *            how quickly to refill the token-bucket (in tokens/second)
     * @param timeSrc
     *            the source of time
     */
    public TokenBucket(int maxTokens, double throttleRate, SystemTime.TimeSource timeSrc)
    {
        this.maxNumberOfTokens = new AtomicInteger(maxTokens);
        this.tokensPerSecond = new AtomicReference<Double>(throttleRate);
        this.timeSrc = timeSrc;
        // The bucket starts full, allowing an immediate burst of maxTokens.
        this.numberOfTokens = maxNumberOfTokens.get();
        this.timeOfLastRefill = timeSrc.now();
    }

    /**
     * Sets the maximum number of tokens the bucket can carry.
     * 
     * @param maxTokens
     *            the maximum number of tokens to carry
     */
    public void setMaxNumberOfTokens(int maxTokens)
    {
        maxNumberOfTokens.set(maxTokens);
    }

    /**
     * @return the maximum number of tokens the bucket can carry.
     */
    public int getMaxNumberOfTokens()
    {
        return maxNumberOfTokens.get();
    }

    /**
     * updates the number of tokens per seconds to replenish the bucket with
     * 
     * @param tokenRate
     *            number of tokens per second to replenish the bucket with
     */
    public void setTokensPerSecond(double tokenRate)
    {
        tokensPerSecond.set(tokenRate);
    }

    /**
     * @return the number of tokens per second to replenish the bucket with
     */
    public double getTokensPerSecond()
    {
        return tokensPerSecond.get();
    }

    /**
     * Takes a token from the bucket.
     * 
     * @return true on a successful request; false if bucket is empty
     */
    public synchronized boolean requestToken()
    {
        refillTokens();

        // A whole token is needed. The fractional remainder stays for later refills.
        if (numberOfTokens < 1.0) {
            return false;
        }
        numberOfTokens -= 1;
        return true;
    }

    /**
     * Used "prior" to consuming a number of tokens, to "drain" the bucket down
     * to zero. This method will remove however many tokens that are requested
     * from the bucket, causing the bucket to have a negative number of tokens
     * until the next refill.
     * 
     * @param count
     *            drains count tokens from the bucket.
     */
    public synchronized void drainTokens(int count)
    {
        refillTokens();
        // The count may push the balance negative. requestToken then fails until refills climb
        // back to 1.
        numberOfTokens -= count;
    }

    /**
     * Put tokens back in the bucket (if it has been emptied).
     */
    private void refillTokens()
    {
        long now = timeSrc.now();
        // Elapsed milliseconds become tokens, e.g. 250 ms at 4 tokens/s adds 1.0. Fractions are
        // kept, so frequent calls lose nothing.
        double tokensToAdd = (now - timeOfLastRefill) * 0.001 * tokensPerSecond.get();

        // Rate and cap are read from the atomics on each refill, so setter changes apply here. A
        // lowered cap drops the surplus.
        numberOfTokens = Math.min(numberOfTokens + tokensToAdd, maxNumberOfTokens.get());

        // This advances even when the bucket is full, so idle time beyond the cap is not banked.
        timeOfLastRefill = now;
    }

    /**
     * @return how many milliseconds the caller should wait before requesting a
     *         new token again.
     */
    public synchronized long estimateTimeToWait()
    {
        if (numberOfTokens >= 1) {
            return 0;
        }
        else if (tokensPerSecond.get() <= 0.0) {
            // A zero or negative rate never refills the bucket.
            return Long.MAX_VALUE;
        }
        long now = timeSrc.now();
        // For example, 3 tokens/s gives ceil(333.3) = 334 ms per token.
        long maxMillisPerToken = (long) Math.ceil(1000.0 / tokensPerSecond.get());
        long timeOfNextToken = (timeOfLastRefill + maxMillisPerToken);
        return Math.max(0, timeOfNextToken - now);
    }

}
