/*
 * Tests parsing of the HTTP Range header (ByteRange) and the Content-Range header (ContentRange).
 * It covers the three byte-range forms, refusal of malformed headers, and turning a byte range
 * into a content range for a given object size.
 */
package s3.commons.httpheaderparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RangeTest {
  @Test
  public void byteRangesParseAllThreeForms() throws Exception {
    ByteRange closed = ByteRange.parseRange("bytes=10-99");
    assertEquals(Long.valueOf(10), closed.getFirst());
    assertEquals(Long.valueOf(99), closed.getLast());
    assertEquals("bytes=10-99", closed.toString());
    // A range starting at offset 10 needs more than 10 bytes: 11 bytes reach offset 10, and 10
    // bytes do not.
    assertTrue(closed.isSatisfiable(11));
    assertFalse(closed.isSatisfiable(10));

    // "-500" asks for the last 500 bytes, so it fits any non-empty object. "-0" never fits.
    ByteRange suffix = ByteRange.parseRange("bytes=-500");
    assertTrue(suffix.isSuffixRange());
    assertEquals(500, suffix.getSuffixSize());
    assertTrue(suffix.isSatisfiable(1));
    assertFalse(suffix.isSatisfiable(0));
    assertFalse(ByteRange.parseRange("bytes=-0").isSatisfiable(100));

    // "0-" is the whole object and equals the EVERYTHING constant, hash included.
    ByteRange open = ByteRange.parseRange("bytes=0-");
    assertNull(open.getLast());
    assertTrue(open.isEverything());
    assertEquals(ByteRange.EVERYTHING, open);
    assertEquals(ByteRange.EVERYTHING.hashCode(), open.hashCode());
    assertFalse(closed.isEverything());
  }

  @Test
  public void invalidByteRangesAreRefused() {
    // In order: last before first, no numbers, a value past long range, non-digits, no "=", and
    // more than one range.
    String[] bad = { "bytes=5-2", "bytes=-", "bytes=99999999999999999999-", "bytes=a-b", "bytes 1-2", "bytes=1-2,4-5" };
    for (String header : bad) {
      try {
        ByteRange.parseRange(header);
        fail("accepted " + header);
      } catch (ByteRange.InvalidRangeException expected) {
      }
    }
    try {
      // The constructor also checks its values, not only the parser.
      new ByteRange(-1L, null);
      fail("negative first accepted");
    } catch (ByteRange.InvalidRangeException expected) {
    }
  }

  @Test
  public void contentRangesParseAndComeFromByteRanges() throws Exception {
    ContentRange known = ContentRange.parseRange("bytes 0-99/1000");
    // Size is last - first + 1 = 99 - 0 + 1 = 100.
    assertEquals(100, known.size());
    assertEquals(Long.valueOf(1000), known.getTotalSize());
    assertEquals("bytes 0-99/1000", known.toString());
    // "*" marks an unknown total size.
    ContentRange unknown = ContentRange.parseRange("bytes 5-9/*");
    assertFalse(unknown.hasTotalSize());
    assertEquals("bytes 5-9/*", unknown.toString());
    assertEquals(known, ContentRange.parseRange(known.toString()));

    // The suffix 500 on a 200-byte object clamps to 0-199. On 1200 bytes it gives 1200 - 500 = 700
    // through 1199. Open or oversized ends are cut to the last byte, 999.
    assertEquals(new ContentRange(0, 199, 200L), ContentRange.fromByteRange(ByteRange.parseRange("bytes=-500"), 200));
    assertEquals(new ContentRange(700, 1199, 1200L), ContentRange.fromByteRange(ByteRange.parseRange("bytes=-500"), 1200));
    assertEquals(new ContentRange(100, 999, 1000L), ContentRange.fromByteRange(ByteRange.parseRange("bytes=100-"), 1000));
    assertEquals(new ContentRange(100, 999, 1000L), ContentRange.fromByteRange(ByteRange.parseRange("bytes=100-5000"), 1000));
  }

  @Test
  public void invalidContentRangesAreRefused() throws Exception {
    // In order: last before first, last not below the total, a zero total, an overflowing value,
    // and non-digits.
    String[] bad = { "bytes 5-2/10", "bytes 0-10/10", "bytes 0-1/0", "bytes 0-99999999999999999999/*", "bytes a-b/1" };
    for (String header : bad) {
      try {
        ContentRange.parseRange(header);
        fail("accepted " + header);
      } catch (ContentRange.ParseException expected) {
      }
    }
    try {
      // First byte 1000 lies past a 1000-byte object, whose last offset is 999. This is refused
      // with IllegalArgumentException rather than a parse error.
      ContentRange.fromByteRange(ByteRange.parseRange("bytes=1000-"), 1000);
      fail("unsatisfiable range accepted");
    } catch (IllegalArgumentException expected) {
    }
  }
}
