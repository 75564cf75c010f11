/*
 * Models an HTTP Content-Range value of the form bytes first-last/total, where an unknown total is
 * written as *. Instances come from parseRange, which reads header text, or from fromByteRange,
 * which resolves a requested ByteRange against an entity size into concrete inclusive positions.
 * Both paths go through the constructor, so each instance keeps first <= last and, when total is
 * known, last < total.
 */
package s3.commons.httpheaderparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentRange {
  /**
   * first and last are inclusive byte positions, so size() is last - first + 1.
   */
  private final long first;
  private final long last;
  /**
   * Null means the entity length is unknown.
   */
  private final Long total;

  /**
   * The bytes prefix may be left out and whitespace may surround the dash, so 0 - 9/10 matches;
   * total is either digits or a literal *.
   */
  private static final Pattern pattern = Pattern
      .compile("(?:bytes )?(\\d+)\\s*-\\s*(\\d+)\\s*/(\\d+|\\*)");

  public ContentRange(long first, long last, Long total) {
    this.first = first;
    this.last = last;
    this.total = total;

    if (first < 0 || last < 0) {
      throw new IllegalArgumentException("Negative first or last!");
    }

    // Equal bounds are allowed, and total must exceed last: 0-9/10 passes and 0-10/10 fails.
    if (first <= last) {
      if (total != null) {
        if (total <= 0) {
          throw new IllegalArgumentException("Non-positive total!");
        } else if (last >= total) {
          throw new IllegalArgumentException("last >= total!");
        }
      }
    } else {
      throw new IllegalArgumentException("first > last!");
    }

  }

  public static class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String msg) {
      super(msg);
    }

  }

  public static ContentRange parseRange(String str) throws ParseException {
    Matcher m = pattern.matcher(str);

    if (m.matches()) {
      try {
        long first = Long.parseLong(m.group(1));
        long last = Long.parseLong(m.group(2));

        // A * total becomes null, and the constructor then skips the total checks.
        Long total = (m.group(3).equals("*")) ? null : Long.parseLong(m.group(3));

        return new ContentRange(first, last, total);
      } catch (NumberFormatException nfe) {
        // falls through to the generic parse failure below
      } catch (IllegalArgumentException iae) {
        // A rejection from the constructor keeps its reason in the message; a number too large for
        // a long instead falls through to the generic ParseException below.
        throw new ParseException(str + ": " + iae.getMessage());
      }
    }

    throw new ParseException(str);
  }

  public final long getFirst() {
    return this.first;
  }

  public final long getLast() {
    return this.last;
  }

  public final Long getTotalSize() {
    return this.total;
  }

  public final boolean hasTotalSize() {
    return this.total != null;
  }

  public final long size() {
    return this.getLast() - this.getFirst() + 1;
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("bytes ");
    builder.append(this.first);
    builder.append("-");
    builder.append(this.last);
    builder.append("/");
    if (this.total != null) {
      builder.append(this.total);
    } else {
      builder.append("*");
    }

    return builder.toString();
  }

  public static ContentRange fromByteRange(ByteRange range, long entitySize) {
    // Satisfiability is checked first, so a start at or beyond entitySize, or a zero-length
    // suffix, is rejected before any arithmetic.
    if (!range.isSatisfiable(entitySize)) {
      throw new IllegalArgumentException("ByteRange: " + range + "not satisfiable for size " + entitySize);
    }
    
    if (range.isEmpty()) {
      throw new IllegalArgumentException("Can't create ContentRange from empty ByteRange");
    }
    
    if (range.isSuffixRange()) {
      // entity size must be non-negative, so this works out...
      long start = Math.max(0, entitySize - range.getSuffixSize());
      return new ContentRange(start, entitySize - 1, entitySize);
    } else {
      // An open end stands in as Long.MAX_VALUE so that the clamp below maps it to the entity's
      // last byte: on 1000 bytes, bytes=500- and bytes=500-5000 both give 500-999/1000.
      long lastByte = (range.getLast() != null) ? range.getLast() : Long.MAX_VALUE; 
      
      // clamp to the last byte of the entity
      lastByte = Math.min(lastByte, entitySize - 1);
      return new ContentRange(range.getFirst(), lastByte, entitySize);
    }
  }
  
  @Override
  public boolean equals(Object other) {
    if (! (other instanceof ContentRange)) {
      return false;
    }
    
    ContentRange otherRange = (ContentRange) other;
    // Totals are compared with null in mind, so an unknown total only equals another unknown
    // total.
    return this.first == otherRange.first
        && this.last == otherRange.last
        && (this.total == null && otherRange.total == null
         || this.total != null && this.total.equals(otherRange.total));
  }
  
  @Override
  public int hashCode() {
    final int magic = 0x71017101;
    
    // Combines the low 32 bits of each bound and of the total with a fixed seed; a null total adds
    // its own constant instead.
    return magic ^
        ((int) (first & 0xFFFFFFFFL)) ^ ((int) (first & 0xFFFFFFFF00000000L)) ^
        ((int) (last & 0xFFFFFFFFL)) ^ ((int) (last & 0xFFFFFFFF00000000L)) ^
        ((total == null) ? 0xABCDABCD : 
          ((int) (total & 0xFFFFFFFFL)) ^ ((int) (total & 0xFFFFFFFF00000000L)));
  }
}
