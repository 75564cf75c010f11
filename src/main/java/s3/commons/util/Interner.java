package s3.commons.util;

/**
 * Interner returns a canonical instance for the specified element.
 *
 * @param <T> type of the interned elements
 */
public interface Interner<T> {
   public T intern(T internee);
}
