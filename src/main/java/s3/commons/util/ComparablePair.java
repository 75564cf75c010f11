/*
 * Adds a total ordering to a pair by comparing first elements and then second ones.
 */
package s3.commons.util;

public class ComparablePair<F extends Comparable<F>, S extends Comparable<S>> extends Pair<F,S> implements Comparable<Pair<F,S>> {
   public ComparablePair(F first, S second) {
      super(first,second);
   }

   @Override
   public int compareTo(Pair<F, S> other) {
      // A null pair or a null element sorts before any non-null one, and two null elements count
      // as equal, so the comparison moves on to the next field.
      if (other == null) {
         return 1;
      }

      if ((this.getFirst() != null) || (other.getFirst() != null)) {
         if (other.getFirst() == null) {
            return 1;
         }

         if (this.getFirst() == null) {
            return -1;
         }

         int result = this.getFirst().compareTo(other.getFirst());

         // Results are reduced to -1, 0 or 1, so callers get only the sign of the element
         // comparison.
         if (result < 0) {
            return -1;
         } else if (result > 0) {
            return 1;
         }
      }

      if ((this.getSecond() != null) || (other.getSecond() != null)) {
         if (other.getSecond() == null) {
            return 1;
         }

         if (this.getSecond() == null) {
            return -1;
         }

         int result = this.getSecond().compareTo(other.getSecond());

         if (result < 0) {
            return -1;
         } else if (result > 0) {
            return 1;
         }
      }

      return 0;
   }
}
