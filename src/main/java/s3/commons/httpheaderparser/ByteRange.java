/*
 * Models the byte range in an HTTP Range header value of the form bytes=first-last, where either
 * bound may be absent but not both. parseRange turns header text into an instance and the
 * constructor checks the bounds. The isSuffixRange, getSuffixSize and isSatisfiable queries let
 * ContentRange.fromByteRange resolve a range into concrete byte positions once the entity size is
 * known.
 */
package s3.commons.httpheaderparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteRange {
  /**
   * Null when the range has no start, which makes it a suffix range counted from the end of the
   * entity.
   */
  private final Long first;
  /**
   * Null when the range runs to the end of the entity; for a suffix range it holds the suffix
   * length, not a position.
   */
  private final Long last;
  
  /**
   * Accepts exactly one range with optional digits on each side, so a multi-range value like
   * bytes=0-1,5-6 does not match; both sides may be empty here, and the constructor rejects that.
   */
  private static final Pattern pattern = Pattern.compile("bytes=(\\d*)-(\\d*)");
  public static final ByteRange EVERYTHING;
  static {
    try {
      // Open-ended range starting at byte 0, written bytes=0-, which isEverything compares
      // against.
      EVERYTHING = new ByteRange(0L, null);  
    } catch (InvalidRangeException ire) {
      // will never happen
      throw new RuntimeException(ire);
    }
  }
  
  public static class InvalidRangeException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidRangeException(String msg) {
      super(msg);
    }
    
    public InvalidRangeException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }
  
  /**
   * Fields are assigned before validation, and any failed check throws, so no invalid instance is
   * returned. Equal bounds are allowed, so bytes=5-5 is a one-byte range.
   */
  public ByteRange(Long first, Long last) throws InvalidRangeException {
    this.first = first;
    this.last = last;
    
    if (this.first == null && this.last == null) {
      throw new InvalidRangeException("both args may not be null");
    }
    
    if (this.first != null && this.first < 0) {
      throw new InvalidRangeException("first must be non-negative");
    }
    
    if (this.last != null && this.last < 0) {
      throw new InvalidRangeException("last must be non-negative");
    }
    
    if (this.first != null && this.last != null && first > last) {
      throw new InvalidRangeException("first > last");
    }
  }
  
  public Long getFirst() {
    return first;
  }
  
  public Long getLast() {
    return last;
  }
  
  /**
   * Two nulls count as equal; a null and a value do not.
   */
  private static boolean safeEquals(Long one, Long two) {
    if (one != null && two != null) {
      return one.equals(two);
    }

    return one == null && two == null; 
  }
  
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ByteRange)) {
      return false;
    }
    
    ByteRange otherRange = (ByteRange) other;
    return safeEquals(first, otherRange.first)
        && safeEquals(last, otherRange.last);
  }
  
  @Override
  public int hashCode() {
    // Each present bound is XORed into a fixed seed, with last also masked by a second constant,
    // so first=3 with no last and last=3 with no first hash differently.
    int code = 0x85028502;
    if (first != null) {
      code ^= first.hashCode();
    }
    
    if (last != null) {
      code ^= (last.hashCode() ^ 0xbeefbeef);
    }
    
    return code;
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("bytes=");
    if (first != null) {
      builder.append(first);
    }
    
    builder.append("-");
    
    if (last != null) {
      builder.append(last);
    }
    
    return builder.toString();
  }

  public static class ParseException extends InvalidRangeException {
    private static final long serialVersionUID = 1L;

    public ParseException(String msg) {
      super(msg);
    }
    
    public ParseException(String msg, Throwable cause) {
      super(msg, cause);
    }    
  }
  
  public static ByteRange parseRange(String s) throws InvalidRangeException {
    Long first = null;
    Long last = null;
    
    // matches needs the whole string to fit, so leading or trailing text is rejected; for
    // bytes=500- group 1 is 500 and group 2 is empty, giving first=500 and last=null.
    Matcher m = pattern.matcher(s);
    if (m.matches()) {
      try {
        if (m.group(1).length() > 0) {
          first = Long.parseLong(m.group(1));
        }
        
        if (m.group(2).length() > 0) {
          last = Long.parseLong(m.group(2));
        }
        
        // bytes=- reaches this point with both bounds null, so the constructor throws a plain
        // InvalidRangeException rather than a ParseException.
        return new ByteRange(first, last);
      } catch (NumberFormatException nfe) {
        // digits too large for a long
        throw new ParseException(s, nfe);
      }
    } else {
      throw new ParseException("string didn't match pattern! " + s);
    }
  }
  
  public boolean isSuffixRange() {
    return (first == null && last != null);
  }
  
  public long getSuffixSize() {
    // Callers must check isSuffixRange first, because a non-suffix range may have a null last,
    // which cannot be unboxed to a long.
    assert isSuffixRange();
    return last;
  }
  
  /**
   * @return True if this is the same byte range as ByteRange.EVERYTHING.
   */
  public boolean isEverything() {
    return equals(ByteRange.EVERYTHING);
  }
  
  /**
   * A start inside the entity is enough, whatever last is: with entitySize 1000, bytes=999-
   * qualifies and bytes=1000- does not. A suffix needs a non-zero length and a non-empty entity,
   * so bytes=-0 never qualifies.
   */
  public boolean isSatisfiable(long entitySize) {
    // an empty range is treated as satisfiable
    return isEmpty() || (first != null && first < entitySize)
                    || (first == null && last > 0 && entitySize > 0); 
  }

  /**
   * @return True if both first and last are null.
   */
  public boolean isEmpty() {
    return this.first == null && this.last == null;
  }

}
