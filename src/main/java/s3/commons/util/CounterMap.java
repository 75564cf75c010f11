/*
 * Keeps per-key integer counts behind one lock. A missing key means zero, and only positive counts
 * are stored.
 */
package s3.commons.util;

import java.util.HashMap;
import java.util.Map;

public class CounterMap<T> {
	private final Map<T,Integer> counters = new HashMap<T,Integer>();
	
	public synchronized int incrementAndGet(T key) {
	   Integer value = this.counters.get(key);
	   
	   if (value == null) {
	      this.counters.put(key, new Integer(1));
	      return 1;
	   } else {
	      this.counters.put(key, ++value);
	      return value;
	   }	   
	}
	
	public synchronized int decrementAndGet(T key) {
	   Integer value = this.counters.get(key);
	   
	   // Decrementing an absent key leaves it absent, and reaching zero removes the key instead of
	   // storing 0.
	   if (value == null) {
	      return 0;
	   } else if (value == 1) {
	      this.counters.remove(key);
	      return 0;
	   } else {
         this.counters.put(key, --value);
         return value;
      }    
	}
	
	public synchronized int get(T key) {
	   Integer value = this.counters.get(key);
	   
	   return (value == null) ? 0 : value;
	}
	
	public synchronized Map<T,Integer> getSnapshot()	{
	   // Returns a copy, so later updates do not show in the snapshot and the snapshot cannot be
	   // changed.
	   return (java.util.Collections.unmodifiableMap(new HashMap<T,Integer>(this.counters)));
	}
	
	@Override
	public synchronized String toString() {
	    StringBuilder sb = new StringBuilder();
	    
	    // Writes one key=value line per entry, in the HashMap's unspecified order.
	    for (Map.Entry<T,Integer> e: this.counters.entrySet()) {
	        sb.append(e.getKey()).append("=").append(e.getValue()).append("\n");
	    }
	    
	    return sb.toString();
	}
}
