/*
 * Makes one Association usable from many threads by passing every call to a single wrapped
 * instance while holding the wrapper's monitor. Queries and updates go straight through, and only
 * the four collection getters differ by returning fresh copies. Because each method locks this
 * object, a caller that needs several calls to act as one step can wrap them in synchronized on
 * the wrapper.
 */
package s3.commons.util;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Wraps an {@link Association} so that every call runs under one lock on this wrapper.
 * The collections handed out are copies taken under that lock, so callers may iterate them
 * while other threads change the association.
 */
public class ThreadSafeAssociation<L, R> implements Association<L, R> {
   /**
    * Only calls made through the wrapper are locked, and any other reference to this object
    * reaches it without the lock.
    */
   private final Association<L, R> association;

   /**
    * Protected, so instances come from subclasses or this package; the argument is stored without
    * a null check, so a null makes every later call throw NullPointerException.
    */
   protected ThreadSafeAssociation(Association<L, R> association) {
      this.association = association;
   }

   @Override
   public synchronized boolean contains(Object left, Object right) {
      return this.association.contains(left, right);
   }

   @Override
   public synchronized boolean containsLeft(Object left) {
      return this.association.containsLeft(left);
   }

   @Override
   public synchronized boolean containsRight(Object right) {
      return this.association.containsRight(right);
   }

   @Override
   public synchronized void add(L left, R right) {
      this.association.add(left, right);
   }

   @Override
   public synchronized void remove(L left, R right) {
      this.association.remove(left, right);
   }

   @Override
   public synchronized void removeLeft(L left) {
      this.association.removeLeft(left);
   }

   @Override
   public synchronized void removeRight(R right) {
      this.association.removeRight(right);
   }

   @Override
   public synchronized Collection<L> getLeft() {
      // Copying into a LinkedHashSet keeps the source's iteration order and drops repeats, and
      // edits to the returned set never reach the association.
      return new LinkedHashSet<L>(this.association.getLeft());
   }

   @Override
   public synchronized Collection<R> getRight() {
      return new LinkedHashSet<R>(this.association.getRight());
   }

   @Override
   public synchronized Collection<L> getLeft(Object right) {
      return new LinkedHashSet<L>(this.association.getLeft(right));
   }

   @Override
   public synchronized Collection<R> getRight(Object left) {
      return new LinkedHashSet<R>(this.association.getRight(left));
   }

   @Override
   public synchronized int getLeftCount() {
      return this.association.getLeftCount();
   }

   @Override
   public synchronized int getRightCount() {
      return this.association.getRightCount();
   }

   /**
    * Each call takes the lock on its own, so a count read here may no longer match a collection
    * fetched in a later call.
    */
   @Override
   public synchronized int getLeftCount(Object right) {
      return this.association.getLeftCount(right);
   }

   @Override
   public synchronized int getRightCount(Object left) {
      return this.association.getRightCount(left);
   }

   @Override
   public synchronized L getLeftElement(Object right) {
      return this.association.getLeftElement(right);
   }

   @Override
   public synchronized R getRightElement(Object left) {
      return this.association.getRightElement(left);
   }

   @Override
   public synchronized boolean isEmpty() {
      return this.association.isEmpty();
   }

   @Override
   public synchronized void clear() {
      this.association.clear();
   }

   @Override
   public synchronized int size() {
      return this.association.size();
   }

   @Override
   public synchronized int hashCode() {
      return this.association.hashCode();
   }

   /**
    * Equality is decided by the wrapped association, and the argument is not locked.
    */
   @Override
   public synchronized boolean equals(Object object) {
      return this.association.equals(object);
   }

   @Override
   public synchronized String toString() {
      return this.association.toString();
   }
}
