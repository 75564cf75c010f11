/*
 * Builds an ordered intersection of two collections.
 */
package s3.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Collections {
   public static <Type> List<Type> intersection(Collection<Type> lhs, Collection<Type> rhs) {
      List<Type> retval = new ArrayList<Type>(Math.min(lhs.size(),rhs.size()));

      // Keeps the order and duplicates of lhs, and tests membership with rhs's own contains.
      for (Type l: lhs) {
         if (rhs.contains(l)) {
            retval.add(l);
         }
      }

      return retval;
   }
}
