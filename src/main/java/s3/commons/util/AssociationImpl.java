/*
 * Keeps a set of left–right pairs indexed from both sides at once: one map is keyed by left values
 * and one by right values, and each holds either a single partner (unique side) or a set of
 * partners. Each add and remove updates both indexes together and adjusts the running size and
 * hash code in the same step, so neither is ever recounted. Reads go to whichever index is keyed
 * by the argument, and removing a whole key expands into one pairwise removal per partner.
 * Constructor flags fix at creation whether each side is unique and whether its maps and sets are
 * ordered.
 */
package s3.commons.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AssociationImpl<L, R> implements Association<L, R> {
   /**
    * Shared unmodifiable result returned when a lookup finds no partners, so misses allocate
    * nothing.
    */
   private final Set<L>                        LEFT_EMPTY_SET               = java.util.Collections.unmodifiableSet(new HashSet<L>(1));
   private final Set<R>                        RIGHT_EMPTY_SET              = java.util.Collections.unmodifiableSet(new HashSet<R>(1));
   /**
    * Seed of the incremental hash; clear() restores it, so an empty instance hashes to this value.
    */
   private static final int                    INITIAL_HASH_CODE            = 78292;

   /**
    * True when each left value may appear in at most one pair; the constructor also turns it on
    * when enforcement is requested.
    */
   private final boolean                       leftUnique;
   /**
    * When set, add throws instead of replacing an existing pair for the same left value.
    */
   private final boolean                       leftEnforceUniqueness;
   private final boolean                       leftSorted;
   private final Comparator<L>                 leftComparator;
   private final boolean                       rightUnique;
   private final boolean                       rightEnforceUniqueness;
   private final boolean                       rightSorted;
   private final Comparator<R>                 rightComparator;

   /**
    * Exactly one of singleLeft and manyLeft is non-null, chosen by leftUnique, and the same holds
    * for the right-side pair of fields. Empty partner sets are dropped from the many maps, so a
    * present key has at least one partner.
    */
   private final Map<L, R>                     singleLeft;
   private final Map<L, Set<R>>                manyLeft;

   private final Map<R, L>                     singleRight;
   private final Map<R, Set<L>>                 manyRight;

   private int                                 size                         = 0;
   /**
    * Sum of left.hashCode() * right.hashCode() over all pairs, added to the seed. Int overflow
    * wraps, but remove subtracts the same product, so the wrap cancels exactly and the result does
    * not depend on insertion order.
    */
   private int                                 hashCode                     = INITIAL_HASH_CODE;

   protected AssociationImpl(boolean leftUnique, boolean leftEnforceUniqueness, boolean leftSorted, Comparator<L> leftComparator, boolean rightUnique, boolean rightEnforceUniqueness, boolean rightSorted, Comparator<R> rightComparator) {
      // Enforcing uniqueness implies uniqueness, so later code only needs to test leftUnique to
      // pick the single-value map.
      this.leftUnique = leftUnique || leftEnforceUniqueness;
      this.leftEnforceUniqueness = leftEnforceUniqueness;
      this.leftSorted = leftSorted;
      this.leftComparator = leftComparator;
      this.rightUnique = rightUnique || rightEnforceUniqueness;
      this.rightEnforceUniqueness = rightEnforceUniqueness;
      this.rightSorted = rightSorted;
      this.rightComparator = rightComparator;


      if (this.leftUnique) {
         this.manyLeft = null;

         // A comparator takes precedence over the sorted flag. Sorted without a comparator uses
         // natural ordering, which needs Comparable keys; otherwise a HashMap is used.
         if (leftComparator != null) {
            this.singleLeft = new TreeMap<L, R>(leftComparator);
         } else if (leftSorted) {
            this.singleLeft = new TreeMap<L, R>();
         } else {
            this.singleLeft = new HashMap<L, R>();
         }
      } else {
         this.singleLeft = null;

         if (leftComparator != null) {
            this.manyLeft = new TreeMap<L, Set<R>>(leftComparator);
         } else if (leftSorted) {
            this.manyLeft = new TreeMap<L, Set<R>>();
         } else {
            this.manyLeft = new HashMap<L, Set<R>>();
         }
      }

      if (this.rightUnique) {
         this.manyRight = null;

         if (rightComparator != null) {
            this.singleRight = new TreeMap<R, L>(rightComparator);
         } else if (rightSorted) {
            this.singleRight = new TreeMap<R, L>();
         } else {
            this.singleRight = new HashMap<R, L>();
         }
      } else {
         this.singleRight = null;

         if (rightComparator != null) {
            this.manyRight = new TreeMap<R, Set<L>>(rightComparator);
         } else if (rightSorted) {
            this.manyRight = new TreeMap<R, Set<L>>();
         } else {
            this.manyRight = new HashMap<R, Set<L>>();
         }
      }
   }


   /**
    * Rejects nulls up front because every other method treats a null map lookup result as absence.
    */
   @Override
   public void add(L left, R right) {
      if (left == null) {
         throw new IllegalArgumentException("left cannot be null");
      } else if (right == null) {
         throw new IllegalArgumentException("right cannot be null");
      }

      Set<R> rights;
      Set<L> lefts;

      // Both existence checks run before anything changes, so an enforced-uniqueness failure
      // leaves the association untouched.
      final boolean leftExists = this.containsLeft(left);
      final boolean rightExists = this.containsRight(right);

      // Example with the left side unique but not enforced: holding (a,x), add(a,y) first removes
      // (a,x) through removeLeft, so a ends up paired only with y and size stays 1.
      if ((leftEnforceUniqueness) && leftExists) {
         throw new IllegalStateException("left element already exists, must be unique");
      } else if ((rightEnforceUniqueness) && rightExists) {
         throw new IllegalStateException("right element already exists, must be unique");
      } else if ((leftUnique) && leftExists) {
         // just remove it, wont matter after this method is executed
         this.removeLeft(left);
      }
      // This is a separate if rather than an else branch, so one call can drop both an old pair
      // for the left value and an old pair for the right value before inserting.
      if ((rightUnique) && rightExists) {
         // just remove it, wont matter after this method is executed
         this.removeRight(right);
      }

      // 1 add
      if (leftUnique) {
         this.singleLeft.put(left, right);

         // Counted unconditionally because any earlier pair for this left value was removed above,
         // so the put always adds a new pair.
         this.hashCode += left.hashCode() * right.hashCode();
         this.size++;
      } else {
         rights = this.manyLeft.get(left);

         if (rights == null) {
            // The partner set of a left key holds right values, so it uses the right side's
            // comparator or sorting flag.
            if (rightComparator != null) {
               rights = new TreeSet<R>(rightComparator);
            } else if (rightSorted) {
               rights = new TreeSet<R>();
            } else {
               rights = new HashSet<R>();
            }

            this.manyLeft.put(left, rights);
         }
         // Set.add returns false for an existing pair, so a duplicate add leaves size and hash
         // unchanged.
         if (rights.add(right)) {
            this.hashCode += left.hashCode() * right.hashCode();
            this.size++;
         }
      }

      // The right index is updated without touching size or hash, because the pair was already
      // counted once on the left side.
      if (rightUnique) {
         this.singleRight.put(right, left);
      } else {
         lefts = this.manyRight.get(right);

         if (lefts == null) {
            if (leftComparator != null) {
               lefts = new TreeSet<L>(leftComparator);
            } else if (leftSorted) {
               lefts = new TreeSet<L>();
            } else {
               lefts = new HashSet<L>();
            }
            this.manyRight.put(right, lefts);
         }
         lefts.add(left);
      }
   }

   /**
    * Resets size and hash to their empty-state values along with whichever maps exist.
    */
   @Override
   public void clear() {
      if (singleLeft != null) {
         singleLeft.clear();
      }
      if (manyLeft != null) {
         manyLeft.clear();
      }
      if (singleRight != null) {
         singleRight.clear();
      }
      if (manyRight != null) {
         manyRight.clear();
      }

      this.size = 0;
      this.hashCode = INITIAL_HASH_CODE;
   }

   @Override
   public boolean contains(Object left, Object right) {
      if ((left == null) || (right == null)) {
         return false;
      } else if (this.leftUnique) {
         // For a unique left side the stored partner is compared with equals; otherwise membership
         // is tested in the left key's partner set.
         R existing = this.singleLeft.get(left);

         if (existing == null) {
            return false;
         } else {
            return existing.equals(right);
         }
      } else {
         Set<R> existingSet = this.manyLeft.get(left);

         if (existingSet == null) {
            return false;
         } else {
            return existingSet.contains(right);
         }
      }
   }

   @Override
   public boolean containsLeft(Object left) {
      if (left == null) {
         return false;
      } else if (leftUnique) {
         // A null lookup result reliably means absent, because null values are never stored and
         // emptied sets are removed.
         return (null != this.singleLeft.get(left));
      } else {
         return (null != this.manyLeft.get(left));
      }

   }

   @Override
   public boolean containsRight(Object right) {
      if (right == null) {
         return false;
      } else if (rightUnique) {
         return (null != this.singleRight.get(right));
      } else {
         return (null != this.manyRight.get(right));
      }
   }

   /**
    * Returns a read-only live view of the left keys, so later adds and removes show through it.
    */
   @Override
   public Collection<L> getLeft() {
      if (leftUnique) {
         return java.util.Collections.unmodifiableSet(this.singleLeft.keySet());
      } else {
         return java.util.Collections.unmodifiableSet(this.manyLeft.keySet());
      }
   }

   @Override
   public Collection<L> getLeft(Object right) {
      if (right == null) {
         return LEFT_EMPTY_SET;
      } else if (this.rightUnique) {
         L left = this.singleRight.get(right);

         if (left == null) {
            return LEFT_EMPTY_SET;
         } else {
            // A unique right value maps to one left value, so a fresh one-element set is wrapped
            // to give the same Collection shape as the many case.
            Set<L> result = new HashSet<L>(1);
            result.add(left);
            return java.util.Collections.unmodifiableSet(result);
         }
      } else {
         Set<L> lefts = this.manyRight.get(right);

         // The many case wraps the internal set itself rather than a copy, so the returned view
         // changes as pairs are added or removed.
         return (lefts == null) ? LEFT_EMPTY_SET : java.util.Collections.unmodifiableSet(lefts);
      }
   }

   @Override
   public int getLeftCount() {
      // Counts distinct left values, not pairs; size() counts pairs.
      return this.getLeft().size();
   }

   @Override
   public int getLeftCount(Object right) {
      return this.getLeft(right).size();
   }

   /**
    * Returns the single left partner of a right value, or null when there is none, and throws when
    * a many-valued side holds more than one.
    */
   @Override
   public L getLeftElement(Object right) {
      if (this.rightUnique) {
         return this.singleRight.get(right);
      } else {
         Set<L> lefts = this.manyRight.get(right);

         if (lefts == null) {
            return null;
         } else if (lefts.size() > 1) {
            throw new IllegalStateException("there is more than one associated element");
         } else {
            return lefts.iterator().next();
         }
      }
   }

   @Override
   public Collection<R> getRight() {
      if (rightUnique) {
         return java.util.Collections.unmodifiableSet(this.singleRight.keySet());
      } else {
         return java.util.Collections.unmodifiableSet(this.manyRight.keySet());
      }
   }

   @Override
   public Collection<R> getRight(Object left) {
      if (left == null) {
         return RIGHT_EMPTY_SET;
      } else if (this.leftUnique) {
         R right = this.singleLeft.get(left);

         if (right == null) {
            return RIGHT_EMPTY_SET;
         } else {
            Set<R> result = new HashSet<R>(1);
            result.add(right);
            return java.util.Collections.unmodifiableSet(result);
         }
      } else {
         Set<R> rights = this.manyLeft.get(left);

         return (rights == null) ? RIGHT_EMPTY_SET : java.util.Collections.unmodifiableSet(rights);
      }
   }

   @Override
   public int getRightCount() {
      return this.getRight().size();
   }

   @Override
   public int getRightCount(Object left) {
      return this.getRight(left).size();
   }

   @Override
   public R getRightElement(Object left) {
      if (this.leftUnique) {
         return this.singleLeft.get(left);
      } else {
         Set<R> rights = this.manyLeft.get(left);

         if (rights == null) {
            return null;
         } else if (rights.size() > 1) {
            throw new IllegalStateException("there is more than one associated element");
         } else {
            return rights.iterator().next();
         }
      }
   }

   @Override
   public boolean isEmpty() {
      return (this.size == 0);
   }

   /**
    * Looks the pair up through the right index and changes size and hash only after confirming the
    * pair exists, then deletes it from the left index.
    */
   @Override
   public void remove(L left, R right) {
      if ((left == null) || (right == null)) {
         return;
      } else if (rightUnique) { // check right
         L existing = this.singleRight.get(right);

         if (existing == null) {
            return; // does not contain
         } else if (!existing.equals(left)) {
            return; // does not contain
         }
         this.singleRight.remove(right);

         this.hashCode -= left.hashCode() * right.hashCode();
         this.size--;
      } else {
         Set<L> lefts = this.manyRight.get(right);

         if (lefts == null) {
            return; // does not contain
         } else if (!lefts.remove(left)) {
            return; // does not contain
         }

         // Dropping the emptied set keeps containsRight and getRight() from reporting a right
         // value that has no pairs.
         if (lefts.isEmpty()) {
            this.manyRight.remove(right);
         }

         this.hashCode -= left.hashCode() * right.hashCode();
         this.size--;
      }

      if (leftUnique) { // clear left
         this.singleLeft.remove(left);
      } else {
         // The pair was found on the right side, so the left key's set is present here and get
         // cannot return null.
         Set<R> rights = this.manyLeft.get(left);
         rights.remove(right);

         if (rights.isEmpty()) {
            this.manyLeft.remove(left);
         }
      }
   }

   @Override
   public void removeLeft(L left) {
      // Iterates over a copy because getRight returns a live view of the internal set, and remove
      // changes that set while the loop runs.
      for (R right : new HashSet<R>(this.getRight(left))) {
         this.remove(left, right);
      }
   }

   @Override
   public void removeRight(R right) {
      for (L left : new HashSet<L>(this.getLeft(right))) {
         this.remove(left, right);
      }
   }

   @Override
   public int size() {
      return this.size;
   }

   @Override
   public int hashCode() {
      return this.hashCode;
   }

   /**
    * Compares sizes first, then the left key sets, then the partner set of each left value. Two
    * associations are therefore equal when they hold the same pairs, whatever their uniqueness or
    * ordering settings.
    */
   @Override
   public boolean equals(Object object) {
      if (object == null) {
         return false;
      } else if (!(object instanceof Association<?, ?>)) {
         return false;
      }

      Association<?, ?> other = (Association<?, ?>) object;

      if (other.size() != this.size()) {
         return false;
      }

      Collection<L> myLeftSet = this.getLeft();
      Collection<?> otherLeftSet = other.getLeft();

      if (!collectionEquals(otherLeftSet, myLeftSet)) {
         return false;
      }

      for (L l : myLeftSet) {
         Collection<R> myRightSet = this.getRight(l);
         Collection<?> otherRightCollection = other.getRight(l);

         if (!collectionEquals(myRightSet, otherRightCollection)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Uses Set.equals directly when an argument is already a Set; otherwise it copies the argument
    * into a HashSet, so duplicates and order are ignored.
    */
   private boolean collectionEquals(Collection<?> first, Collection<?> second) {
      @SuppressWarnings({ "rawtypes", "unchecked" })
      Set<Object> setA = (first instanceof Set<?>) ? (Set<Object>) first : new HashSet<Object>(first);
      @SuppressWarnings({ "rawtypes", "unchecked" })
      Set<Object> setB = (second instanceof Set<?>) ? (Set<Object>) second : new HashSet<Object>(second);

      return setA.equals(setB);
   }

   /**
    * Example: pairs (a,x) and (a,y) print as {<a,x><a,y>}; the order follows the left map and then
    * each partner set.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append("{");
      for (L l : getLeft()) {
         for (R r : getRight(l)) {
            sb.append("<").append(l).append(",").append(r).append(">");
         }
      }
      sb.append("}");

      return sb.toString();
   }
}
