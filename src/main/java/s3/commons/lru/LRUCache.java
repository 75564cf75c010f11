package s3.commons.lru;

import java.util.Arrays;
import java.util.Iterator;

import s3.commons.dateTime.SystemTime;

/**
 * A quick and simple LRU Cache
 * 
 * Uses open addressing with linear probing, and refills probe chains when
 * entries are removed.
 */
public class LRUCache<K, V>
{

    /** Timeout value for entries that never expire */
    public static final long             NO_EXPIRE = -1L;

    /**
     * The cache itself.
     */
    private final CacheItem<K, V>        m_entries[];

    /**
     * The maximum number of entries before the least recently used is evicted.
     */
    private final int                    m_capacity;

    /**
     * The initial capacity.
     */
    private final int                    m_initialCapacity;

    /**
     * The value to mask out the hashcode with when inserting.
     */
    private final int                    m_mask;

    /**
     * The timeout value in milliseconds.
     */
    private final long                   m_timeOut;

    /**
     * The number of elements in the cache.
     */
    private int                          m_size;

    /** Head of LRU chain */
    private CacheItem<K, V>              m_head;

    /** Tail of LRU chain */
    private CacheItem<K, V>              m_tail;

    /**
     * Creates the LRU cache.
     * 
     * @param aInitialCapacity
     *            the initial capacity of the cache
     * @param aTimeout
     *            the timeout value in millisecond.
     */
    public LRUCache(final int aInitialCapacity, final long aTimeout)
    {
        m_initialCapacity = aInitialCapacity;
        // The table length is the smallest power of two that is at least 32 and at least twice the
        // initial capacity, so hash codes can be masked instead of taken modulo. For example, an
        // initial capacity of 100 gives a table of 256, a mask of 255 and a capacity of 128.
        int x = 32;
        // find the next highest order of 2 from the 2* initial capacity
        while (x < 2 * aInitialCapacity)
        {
            x *= 2;
        }
        m_entries = new CacheItem[x];
        m_mask = x - 1;
        // Capacity is half the table, so at least half the slots stay empty. Every probe sequence
        // therefore reaches a null slot and ends.
        m_capacity = x / 2;
        m_timeOut = aTimeout;
    }

    /**
     * Creates the LRU cache with no timeout.
     * 
     * @param aInitialCapacity
     *            the initial capacity of the cache
     */
    public LRUCache(final int aInitialCapacity)
    {
        this(aInitialCapacity, NO_EXPIRE);
    }

    /**
     * Clears the cache.
     */
    public synchronized void clear()
    {
        Arrays.fill(m_entries, null);
        m_size = 0;
        m_head = null;
        m_tail = null;
    }

    /**
     * Returns the size of the cache.
     * 
     * @return the size of the cache.
     */
    public int size()
    {
        return m_size;
    }

    /**
     * Returns whether the cache has a timeout.
     * 
     * @return <code>true</code> if the cache has a timeout, <code>false</code>
     *         otherwise.
     */
    public boolean hasTimeOut()
    {
        // Only a positive timeout counts, matching checkRecent.
        return (m_timeOut > 0L);
    }

    /**
     * Returns the initial capacity.
     * 
     * @return the initial capacity.
     */
    public int initialCapacity()
    {
        return m_initialCapacity;
    }

    /**
     * Returns the capacity.
     * 
     * @return the capacity.
     */
    public int capacity()
    {
        return m_capacity;
    }

    /**
     * Return whether the cache contains the object.
     * 
     * @param aKey
     *            the key to check
     * @return <code>true</code> if the object is in the cache,
     *         <code>false</code> otherwise.
     */
    public boolean containsKey(final K aKey)
    {
        if (aKey == null)
        {
            return false;
        }
        boolean theResult = false;
        // The mask is non-negative, so negative hash codes still give a valid index.
        int theIdx = aKey.hashCode() & m_mask;
        synchronized (this)
        {
            // Linear probing keeps a key and its home slot in one unbroken run of occupied slots.
            // That run holds at most m_size entries, so m_size + 1 probes always reach either the
            // key or a null.
            for (int i = m_size + 1; i > 0; --i)
            {
                final CacheItem<K, V> theItem = m_entries[theIdx];
                if (theItem == null)
                {
                    theResult = false;
                    break;
                }
                // The identity test short-cuts equals for the common case of the same key
                // instance. Stored keys are never null because validateKey rejects them.
                if (theItem.key == aKey || theItem.key.equals(aKey))
                {
                    // A matching key that has expired reports false and is removed from the cache.
                    theResult = checkRecent(theItem);
                    break;
                }
                theIdx = (theIdx + 1) & m_mask;
            }
        }
        return theResult;
    }

    /**
     * Check to see if an entry is too old.
     * 
     * @param anItem
     *            the item to check
     * @return <code>true</code> if recent, <code>false</code> otherwise
     */
    protected boolean checkRecent(final CacheItem<K, V> anItem)
    {
        // A null item counts as recent, so the purge scan can pass over empty slots without
        // treating them as expired.
        if (anItem == null)
        {
            return true;
        }
        // Any timeout of zero or below, including NO_EXPIRE, means entries never expire.
        if (m_timeOut <= 0)
        {
            return true;
        }
        final long theTime = SystemTime.now() - anItem.time;
        final boolean theResult = (theTime <= m_timeOut);
        if (!theResult)
        {
            // An expired entry is removed as soon as it is found, so a lookup that reports it
            // stale also shrinks the cache. Callers hold the cache lock.
            remove(anItem.key);
        }
        return theResult;
    }

    private void validateKey(final K aKey)
    {
        if (aKey == null)
        {
            throw new IllegalArgumentException("key cannot be null");
        }
    }

    /**
     * Gets an object from the cache.
     * 
     * @param aKey
     *            the key of the associated object.
     * @return the object if it is in cache and is not too old,
     *         <code>null</code> otherwise.
     */
    public V get(final K aKey)
    {
        validateKey(aKey);
        V theResult = null;
        int theIdx = aKey.hashCode() & m_mask;
        synchronized (this)
        {
            for (int i = m_size + 1; i > 0; --i)
            {
                final CacheItem<K, V> theItem = m_entries[theIdx];
                if (theItem == null)
                {
                    break;
                }
                if (theItem.key == aKey || theItem.key.equals(aKey))
                {
                    // Only an entry that has not expired is moved to the head. The age is not
                    // refreshed here, so the timeout counts from the last put, not from the last
                    // read.
                    if (checkRecent(theItem))
                    {
                        updateLru(theItem);
                        theResult = theItem.value;
                    }
                    break;
                }
                theIdx = (theIdx + 1) & m_mask;
            }
        }
        return theResult;
    }

    /**
     * Place an object in the cache. If an element already exists in the cache
     * with the specified key, it is replaced.
     * 
     * @param aKey
     *            the key for the object.
     * @param aValue
     *            the value to insert.
     * @return the old value for the key. <code>null</code> if it didn't exist
     *         in the cache.
     */
    public V put(final K aKey, final V aValue)
    {
        validateKey(aKey);
        V theResult = null;
        int theIdx = aKey.hashCode() & m_mask;
        synchronized (this)
        {
            // Evicting before probing keeps m_size below m_capacity, so the probe below is sure to
            // find a free slot. The tail is non-null here because m_capacity is at least 16.
            while (m_size >= m_capacity)
            {
                remove(m_tail.key);
            }
            // probe at most m_size + 1 slots to find the item or a free slot.
            for (int i = m_size + 1; i > 0; --i)
            {
                CacheItem<K, V> theItem = m_entries[theIdx];
                if (theItem == null)
                {
                    theItem = new CacheItem<K, V>(aKey, aValue);
                    m_entries[theIdx] = theItem;
                    m_size++;
                    // add the item to the head of the chain
                    theItem.next = m_head;
                    if (m_head != null)
                    {
                        m_head.prev = theItem;
                    }
                    // if the chain was empty, the new item is also the tail.
                    m_head = theItem;
                    if (m_tail == null)
                    {
                        m_tail = theItem;
                    }
                    theResult = null;
                    break;
                }
                if (theItem.key == aKey || theItem.key.equals(aKey))
                {
                    // Replacing the value of an existing key counts as use: the entry moves to the
                    // head and its age restarts.
                    updateLru(theItem);
                    theResult = theItem.value;
                    theItem.value = aValue;
                    theItem.time = SystemTime.now();
                    break;
                }
                theIdx = (theIdx + 1) & m_mask;
            }
        }
        return theResult;
    }

    /**
     * Update an item in the Cache to reflect it's usage.
     * 
     * Should only ever be called from a synchronized block
     * 
     * @param a_item
     *            the item that was used
     */
    private void updateLru(final CacheItem<K, V> a_item)
    {
        final CacheItem<K, V> theNext = a_item.next;
        final CacheItem<K, V> thePrev = a_item.prev;
        // An item with no predecessor is already the head, so nothing moves. Otherwise the item is
        // unlinked and put at the front, and the tail moves back when the item was last.
        if (thePrev != null)
        {
            thePrev.next = theNext;
            a_item.prev = null;
            a_item.next = m_head;
            m_head.prev = a_item;
            m_head = a_item;
            if (theNext != null)
            {
                theNext.prev = thePrev;
            }
            else
            {
                m_tail = thePrev;
            }
        }
    }

    /**
     * Removes the last item in the stack.
     * 
     * @return <code>true</code> if an item was removed, <code>false</code> if
     *         the cache was empty.
     */
    public boolean removeTail()
    {
        final CacheItem<K, V> theTail = m_tail;
        if (theTail == null)
        {
            return false;
        }
        // The tail is the least recently used entry.
        remove(theTail.key);
        return true;
    }

    /**
     * Removes an object from the cache.
     * 
     * @param aKey
     *            the key to remove
     * @return the old value for the key. <code>null</code> if it didn't exist
     *         in the cache.
     */
    public V remove(final K aKey)
    {
        validateKey(aKey);
        V theResult = null;
        int theIdx = aKey.hashCode() & m_mask;
        int i = m_size + 1;

        synchronized (this)
        {
            // probe at most m_size + 1 slots to find the item.
            for (; i > 0; --i)
            {
                final CacheItem<K, V> theItem = m_entries[theIdx];
                if (theItem == null)
                {
                    theResult = null;
                    break;
                }
                else if (theItem.key == aKey || theItem.key.equals(aKey))
                {
                    m_entries[theIdx] = null;
                    m_size--;
                    // remove the item from the head and tail
                    // pending on if it's the head or tail.

                    final CacheItem<K, V> thePrev = theItem.prev;
                    final CacheItem<K, V> theNext = theItem.next;

                    if (thePrev != null)
                    {
                        thePrev.next = theNext;
                    }
                    else
                    {
                        m_head = theNext;
                    }

                    if (theNext != null)
                    {
                        theNext.prev = thePrev;
                    }
                    else
                    {
                        m_tail = thePrev;
                    }

                    // fill in any entries following the one we just removed
                    // so we don't lose the chain

                    for (int j = 1; j <= i; j++)
                    {
                        // j stays within the probe count left, so the refill never walks further
                        // than the cluster the search went through.
                        final int theRefillIdx = (theIdx + j) & m_mask;
                        final CacheItem<K, V> theRefillItem = m_entries[theRefillIdx];
                        if (theRefillItem == null)
                        {
                            break;
                        }
                        m_entries[theRefillIdx] = null;
                        refillEntry(theRefillItem);
                    }
                    theResult = theItem.value;
                    break;
                }
                theIdx = (theIdx + 1) & m_mask;
            }
        }
        if (i < 0) { throw new IllegalStateException(
                                                     "internal cache error: count cannot be less than 0"); }
        return theResult;
    }

    /**
     * Refills an entry that was removed in the cache.
     * 
     * This method should only be called from a synchronized block.
     * 
     * @param anItem
     *            the item to refill.
     */
    private void refillEntry(final CacheItem<K, V> anItem)
    {
        final int theHashCode = anItem.key.hashCode();
        // This runs after m_size has been decremented and the item lifted out, so m_size + 1
        // probes from the home slot still cover the run it belongs to.
        for (int i = 0; i < m_size + 1; ++i)
        {
            final int theIdx = (theHashCode + i) & m_mask;
            if (m_entries[theIdx] == null)
            {
                m_entries[theIdx] = anItem;
                break;
            }
        }
    }

    // Removes expired entries, rescanning until a full pass finds none.
    private synchronized void purgeOldEntries()
    {
        if (!this.hasTimeOut())
        {
            return;
        }
        boolean repeat = false;
        do
        {
            repeat = false;
            // A removal inside checkRecent refills later entries into earlier slots. An expired
            // entry can be moved into a slot this pass already checked, so the scan repeats until
            // a full pass removes nothing.
            for (int i = 0; i < m_entries.length; i++)
            {
                if (!checkRecent(m_entries[i]))
                {
                    repeat = true;
                }
            }
        }
        while (repeat);
    }

    /**
     * 
     * @return a key iterator. <i>remove() is not supported.</i>
     */
    public Iterator<K> keys()
    {
        purgeOldEntries();
        KeyIterator<K, V> iter = new KeyIterator<K, V>();
        iter.init(this);
        return iter;
    }

    /**
     * 
     * @return the value iterator. <i>remove() is not supported.</i>
     */
    public Iterator<V> values()
    {
        purgeOldEntries();
        ValueIterator<K, V> iter = new ValueIterator<K, V>();
        iter.init(this);
        return iter;
    }

    /**
     * An internal cache item.
     */
    static class CacheItem<K, V>
    {
        final K               key;
        long                  time;
        /**
         * prev points toward the head (more recent), and next points toward the tail (less
         * recent).
         */
        CacheItem<K, V>       prev;
        CacheItem<K, V>       next;
        V                     value;

        /**
         * Creates a new cache item.
         * 
         * @param aKey
         *            the key
         * @param aValue
         *            the value
         */
        CacheItem(final K aKey, final V aValue)
        {
            key = aKey;
            value = aValue;
            // This age is set at creation and on put only. checkRecent compares it with the
            // timeout.
            time = SystemTime.now();
        }
    }

    /**
     * Walks the LRU chain from the most recently used entry to the least recently used one.
     * Expired entries are purged before it is created.
     */
    static class KeyIterator<K, V> implements Iterator<K>
    {
        private CacheItem<K, V> item;

        void init(final LRUCache<K, V> c)
        {
            item = c.m_head;
        }

        public boolean hasNext()
        {
            return item != null;
        }

        public K next()
        {
            K n = item.key;
            item = item.next;
            return n;
        }

        public void remove()
        {
            throw new java.lang.UnsupportedOperationException(
                                                              "KeyIterator doesn't support remove()");
        }

    }

    static class ValueIterator<K, V> implements Iterator<V>
    {
        private CacheItem<K, V> item;

        void init(final LRUCache<K, V> c)
        {
            item = c.m_head;
        }

        public boolean hasNext()
        {
            return item != null;
        }

        public V next()
        {
            V n = item.value;
            item = item.next;
            return n;
        }

        public void remove()
        {
            throw new java.lang.UnsupportedOperationException(
                                                              "ValueIterator doesn't support remove()");
        }

    }
}
