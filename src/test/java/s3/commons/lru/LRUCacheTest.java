/*
 * Tests LRUCache eviction order, locking, removal among colliding hash codes, rejection of null
 * keys, and expiry under the SystemTime test clock. The locking test holds the cache's own monitor
 * from the test thread to show that put and containsKey wait on it.
 */
package s3.commons.lru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import s3.commons.dateTime.SystemTime;

public class LRUCacheTest
{
    /**
     * Drains an iterator into a list so key and value order can be compared.
     */
    private static <T> List<T> list(Iterator<T> iterator)
    {
        List<T> result = new ArrayList<T>();
        while (iterator.hasNext())
        {
            result.add(iterator.next());
        }
        return result;
    }

    @Test
    public void evictsTheLeastRecentlyUsed()
    {
        // capacity() is read back instead of assuming 4: put(5) below must find key 5 already
        // stored, so the cache holds more than the 4 requested.
        LRUCache<Integer, String> cache = new LRUCache<Integer, String>(4);
        int capacity = cache.capacity();
        for (int i = 0; i < capacity; i++)
        {
            assertNull(cache.put(i, "v" + i));
        }
        // Reading 0 makes it most recent, and put(5) then makes 5 most recent, so key 1 is the
        // least recent when the new key forces an eviction.
        assertEquals("v0", cache.get(0));
        assertEquals("v5", cache.put(5, "five"));
        cache.put(capacity, "new");
        assertEquals(capacity, cache.size());
        assertTrue(cache.containsKey(0));
        assertFalse(cache.containsKey(1));

        // removeTail drops the least recent remaining key, 2, and returns false on an empty cache.
        assertTrue(cache.removeTail());
        assertFalse(cache.containsKey(2));
        assertEquals("new", cache.remove(capacity));
        // keys() and values() run from most recent to least: after the newest key is removed, 5
        // comes before 0.
        assertEquals(Arrays.asList(5, 0), list(cache.keys()).subList(0, 2));
        assertEquals(Arrays.asList("five", "v0"), list(cache.values()).subList(0, 2));
        cache.clear();
        assertEquals(0, cache.size());
        assertFalse(cache.removeTail());
    }

    /**
     * Polls every millisecond until the thread is blocked on a lock held by the calling thread, or
     * has already ended.
     */
    private static Thread startUntilBlocked(Runnable task) throws InterruptedException
    {
        Thread thread = new Thread(task);
        thread.start();
        while (thread.isAlive() && !blockedBy(thread, Thread.currentThread()))
        {
            Thread.sleep(1);
        }
        return thread;
    }

    private static boolean blockedBy(Thread thread, Thread owner)
    {
        // getThreadInfo returns null once the thread has ended, which blockedBy treats as not
        // blocked.
        final ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
        return info != null && info.getLockOwnerId() == owner.getId();
    }

    @Test(timeout = 60000)
    public void callersWaitForTheCacheLock() throws InterruptedException
    {
        final LRUCache<Integer, String> cache = new LRUCache<Integer, String>(4);
        final int capacity = cache.capacity();
        for (int i = 1; i < capacity; i++)
        {
            cache.put(i, "v" + i);
        }
        Thread putter;
        // While the test thread holds this monitor, both started threads must block on it.
        synchronized (cache)
        {
            putter = startUntilBlocked(new Runnable()
            {
                public void run()
                {
                    cache.put(-1, "late");
                }
            });
            Thread checker = startUntilBlocked(new Runnable()
            {
                public void run()
                {
                    cache.containsKey(1);
                }
            });
            assertEquals(Thread.State.BLOCKED, checker.getState());
            // This fills the last free slot, so when the monitor is released the blocked put(-1)
            // must evict one entry and the size stays at capacity.
            cache.put(0, "first");
        }
        putter.join();
        assertEquals(capacity, cache.size());
    }

    @Test
    public void collidingKeysStayReachableAfterARemove()
    {
        LRUCache<String, Integer> cache = new LRUCache<String, Integer>(8);
        // "Aa" and "BB" have equal String hash codes, so all four keys share one hash value.
        // Removing the first and then a middle entry must not cut off the rest.
        List<String> keys = Arrays.asList("AaAa", "BBBB", "AaBB", "BBAa");
        for (int i = 0; i < keys.size(); i++)
        {
            cache.put(keys.get(i), i);
        }
        assertEquals(Integer.valueOf(0), cache.remove("AaAa"));
        assertNull(cache.get("AaAa"));
        assertEquals(Integer.valueOf(1), cache.get("BBBB"));
        assertEquals(Integer.valueOf(2), cache.get("AaBB"));
        assertEquals(Integer.valueOf(3), cache.get("BBAa"));
        assertEquals(Integer.valueOf(2), cache.remove("AaBB"));
        assertEquals(Integer.valueOf(3), cache.get("BBAa"));
        try
        {
            cache.put(null, 1);
            fail("null key accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void entriesExpireAfterTheTimeout()
    {
        // The clock starts at 0 and only moves by tick. The time source is static, so finally
        // restores the previous one.
        SystemTime.TestTime time = new SystemTime.TestTime(0);
        SystemTime.TimeSource old = SystemTime.setTimeSource(time);
        try
        {
            // Entries live for 100 ticks. At t=110, "old" (stored at 0) has expired while "young"
            // (stored at 60) has not; at t=170 both are gone, and keys, values and size all leave
            // them out.
            LRUCache<String, String> cache = new LRUCache<String, String>(4, 100);
            cache.put("old", "1");
            time.tick(60);
            cache.put("young", "2");
            time.tick(50);
            assertNull(cache.get("old"));
            assertFalse(cache.containsKey("old"));
            assertEquals("2", cache.get("young"));
            time.tick(60);
            assertTrue(list(cache.keys()).isEmpty());
            assertTrue(list(cache.values()).isEmpty());
            assertEquals(0, cache.size());
        }
        finally
        {
            SystemTime.setTimeSource(old);
        }
    }
}
