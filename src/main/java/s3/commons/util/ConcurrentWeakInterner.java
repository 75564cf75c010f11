/*
 * Interns objects so that equal values share one canonical instance. Entries are spread over 16
 * weak-keyed maps, each locked separately, so threads working on different maps do not block each
 * other.
 */
package s3.commons.util;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ConcurrentWeakInterner<T> implements Interner<T> {
   private static final int MAPS_MASK = 15;
   private static final int MAPS_SIZE = MAPS_MASK+1;

   private final WeakHashMap<?,?>[] maps;

   public ConcurrentWeakInterner() {
      this(16);
   }

   public ConcurrentWeakInterner(int initialCapacity) {
      WeakHashMap<?,?>[] maps = new WeakHashMap[MAPS_SIZE];

      // The requested capacity is divided across the maps, rounding up with a floor of 2: the
      // default of 16 gives 1 per map, which is raised to 2.
      initialCapacity = Math.max(2, (initialCapacity + maps.length - 1)/maps.length);

      for (int i=0;i<maps.length;i++) {
         maps[i]=new WeakHashMap(initialCapacity);
      }

      this.maps=maps;
   }

   @SuppressWarnings("unchecked")
   private WeakHashMap<T, WeakReference<T>> getMap(T internee) {
      int h=internee.hashCode();
      // mix the hash bits to pick one of the maps
      h=(h>>>28)^(h>>>22)^(h>>>16)^(h>>>10)^(h>>>4);
      return (WeakHashMap<T, WeakReference<T>>) this.maps[h & MAPS_MASK];
   }

   @Override
   @SuppressWarnings("unchecked")
   public T intern(T internee) {
      if (internee != null) {
         WeakHashMap<T, WeakReference<T>> map = this.getMap(internee);

         synchronized(map) {
            WeakReference<T> reference=map.get(internee);

            if (reference!=null) {
               T interned=reference.get();

               if (interned!=null) {
                  return interned;
               }
            }

            internee=this.normalize(internee);

            // The value is only a weak reference, so the map never pins the canonical object, and
            // the entry can go once the key is collected.
            map.put(internee,new WeakReference(internee));

            return internee;
         }
      }

      return internee;
   }

   /**
    * Hook for subclasses to replace a new value before it is stored as canonical.
    */
   protected T normalize(T internee) {
      return internee;
   }
}
