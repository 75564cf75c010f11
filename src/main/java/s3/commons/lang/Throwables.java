package s3.commons.lang;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Helpers for dealing with exception causes
 */
public class Throwables {
  private Throwables() {
    throw new AssertionError(); // prevent unsafe reflection
  }

  /**
   * Walks up the exception cause chain until an exception of the given type is found.
   * @param throwable the exception to get the cause from
   * @param type the exception type to find
   * @return the exception of the given type or null if no such exception is found
   */
  public static <T extends Throwable> T getCause(Throwable throwable, Class<? extends T> type) {
    Map<Throwable,Object> causes = new IdentityHashMap<Throwable, Object>();
    while (throwable != null) {
      if (causes.put(throwable, throwable) != null)
        return null;
      else if (type.isInstance(throwable))
        return type.cast(throwable);
      throwable = throwable.getCause();
    }
    return null;
  }

  /**
   * Walks up the exception cause chain until an exception of the given type is found and returns true in that case.
   * @param throwable the exception to get the cause from
   * @param type the exception type to find
   * @return true if an exception of the given type is found, otherwise false
   */
  public static <T extends Throwable> boolean hasCause(Throwable throwable, Class<T> type) {
    return getCause(throwable, type) != null;
  }
}
