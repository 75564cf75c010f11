/*
 * Tests the moving averagers and the alias distribution. Each averager test drives a per-instance
 * TestTime clock by hand; JUnit builds a new instance for each test, so every test starts at time
 * 0.
 */
package s3.commons.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import s3.commons.dateTime.SystemTime;
import s3.commons.math.distributions.AliasDistribution;

public class MathTest {
    private final SystemTime.TestTime time = new SystemTime.TestTime(0);

    @Test
    public void bucketizedAverageStartsAtTheSeedAndAgesOut() {
        // The arguments are a window of 1000 with units of 100, giving 10 buckets. The count of 30
        // fits a seed of 2 in each bucket plus the 1 and 9 just added. After 450 ticks, 22 fits
        // four seeded buckets having left the window; at 1000 everything has aged out.
        SimpleBucketizedMovingAverager averager = new SimpleBucketizedMovingAverager(1000, 100, 2, time);
        assertEquals(2.0, averager.getAverage(), 0.0);
        averager.addDataPoint();
        averager.addDataPoint(9);
        assertEquals(30, averager.getNumDataPoints());
        time.tick(450);
        assertEquals(22, averager.getNumDataPoints());
        time.tick(550);
        assertEquals(0, averager.getNumDataPoints());
        // A lone 5 added at 1000 averages over 10 buckets to 0.5 and is gone one window later, at
        // 2000.
        averager.addDataPoint(5);
        time.tick(999);
        assertEquals(0.5, averager.getAverage(), 0.0);
        time.tick(1);
        assertEquals(0.0, averager.getAverage(), 0.0);
    }

    @Test
    public void averagerRefusesBadWindows() {
        // A zero window, a zero unit, and a window shorter than its unit are each refused.
        long[][] bad = { { 0, 100 }, { 1000, 0 }, { 100, 1000 } };
        for (long[] args : bad) {
            try {
                new SimpleBucketizedMovingAverager(args[0], args[1], 0, time);
                fail("accepted window " + args[0] + " unit " + args[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void timeScaledAverageDividesByElapsedBuckets() {
        // The sum is divided by the buckets elapsed, never fewer than one. 12 at t=0 gives 12,
        // then 12/3 at t=300 and 12/9 at t=999. At 1000 the first point has left the window,
        // leaving 20/10 = 2.
        TimeScaledMovingAverager averager = new TimeScaledMovingAverager(1000, 100, time);
        averager.addDataPoint(12);
        assertEquals(12.0, averager.getAverage(), 0.0);
        time.tick(300);
        assertEquals(4.0, averager.getAverage(), 0.0);
        time.tick(699);
        assertEquals(12.0 / 9, averager.getAverage(), 1e-12);
        averager.addDataPoint(20);
        time.tick(1);
        assertEquals(2.0, averager.getAverage(), 0.0);
    }

    @Test
    public void aliasDistributionSamplesInProportion() {
        Map<String, Integer> weights = new HashMap<String, Integer>();
        weights.put("a", 1);
        weights.put("b", 3);
        weights.put("never", 0);
        // The fixed seed makes the 40000 draws repeatable. b should come out about 3 times as
        // often as a, and a zero weight must never be drawn, though values() still lists it.
        AliasDistribution<String> distribution = new AliasDistribution<String>(weights, new Random(7));
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (int i = 0; i < 40000; i++) {
            String item = distribution.sample();
            counts.put(item, counts.containsKey(item) ? counts.get(item) + 1 : 1);
        }
        assertEquals(null, counts.get("never"));
        assertEquals(3.0, counts.get("b") / (double) counts.get("a"), 0.15);
        assertEquals(3, distribution.values().size());
    }

    @Test
    public void aliasDistributionRejectsBadWeights() {
        List<String> items = Arrays.asList("a", "b");
        // A weight count that differs from the item count, a negative weight, and all-zero weights
        // are each refused.
        List<List<Double>> bad = Arrays.asList(Arrays.asList(1.0), Arrays.asList(1.0, -0.5), Arrays.asList(0.0, 0.0));
        for (List<Double> weights : bad) {
            try {
                new AliasDistribution<String>(items, weights, new Random(1));
                fail("accepted weights " + weights);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
