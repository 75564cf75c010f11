package s3.commons.util;

/**
 * An immutable pair of two (possibly null) values.
 */
public class Pair<F, S> {
   private final F first;
   private final S second;

   public Pair(F first, S second) {
      this.first = first;
      this.second = second;
   }

   public F getFirst() {
      return this.first;
   }

   public S getSecond() {
      return this.second;
   }
}
