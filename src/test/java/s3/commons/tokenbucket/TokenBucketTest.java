/*
 * Tests TokenBucket spending and refilling against a hand-driven TestTime clock, including a debt
 * left by drainTokens and changes of limit and rate on a live bucket.
 */
package s3.commons.tokenbucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import s3.commons.dateTime.SystemTime;

public class TokenBucketTest
{
    private final SystemTime.TestTime time = new SystemTime.TestTime(0);

    @Test
    public void tokensAreTakenAndRefilledAtTheRate()
    {
        // With 10 tokens per second a token takes 100 ticks, so the empty bucket waits 100, or 60
        // after 40 ticks.
        TokenBucket bucket = new TokenBucket(2, 10.0, time);
        assertTrue(bucket.requestToken());
        assertTrue(bucket.requestToken());
        assertFalse(bucket.requestToken());
        assertEquals(100, bucket.estimateTimeToWait());
        time.tick(40);
        assertEquals(60, bucket.estimateTimeToWait());
        time.tick(60);
        assertTrue(bucket.requestToken());
        assertFalse(bucket.requestToken());

        // The long idle refills only to the maximum of 2. Draining 5 leaves -3, so after 200 ticks
        // the bucket is at -1 and refuses, and after 200 more it is at 1 and grants.
        time.tick(10000);
        bucket.drainTokens(5);
        time.tick(200);
        assertFalse(bucket.requestToken());
        time.tick(200);
        assertTrue(bucket.requestToken());
    }

    @Test
    public void maxAndRateCanBeChanged()
    {
        // The 5 starting tokens are cut to the new maximum of 1. With a rate of 0 nothing refills
        // and the wait estimate is Long.MAX_VALUE; at 4 per second the refill again stops at 1.
        TokenBucket bucket = new TokenBucket(5, 1.0, time);
        bucket.setMaxNumberOfTokens(1);
        bucket.setTokensPerSecond(0.0);
        time.tick(10000);
        assertTrue(bucket.requestToken());
        assertFalse(bucket.requestToken());
        assertEquals(Long.MAX_VALUE, bucket.estimateTimeToWait());
        bucket.setTokensPerSecond(4.0);
        assertEquals(4.0, bucket.getTokensPerSecond(), 0.0);
        time.tick(10000);
        assertTrue(bucket.requestToken());
        assertFalse(bucket.requestToken());
    }
}
