package s3.commons.lang;

public final class Strings {
  /** used by {@link #toHexString(byte[])} */
  public static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  public static final int LOWER_NIBBLE_MASK = 0xF;
  public static final int BITS_IN_NIBBLE = 4;
  
  public static final String HEX_STRING_PREFIX = "0x";

  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  
  /**
   * Transforms the given bytes into an output String where each byte is represented by two chars.
   */
  public static String toHexString(byte[] bytes) {
    return toHexString(bytes, HEX_STRING_PREFIX);
  }
  
  public static boolean isHexString(String string) {
    for (int i = 0; i < string.length(); i++) {
      if (-1 == Character.digit(string.charAt(i), 16))
        return false;
    }
    
    return true;
  }
  
  
  public static String toHexString(byte[] bytes, String prefix) {
    // The size of this buffer is exact.
    StringBuilder buf = new StringBuilder((prefix == null ? 0 : prefix.length()) + (2 * bytes.length));
    
    if (prefix != null) buf.append(prefix);

    int len = bytes.length;
    for (int i = 0; i < len; i++) {
      int curByte = bytes[i];
      buf.append(HEX_CHARS[(curByte >> BITS_IN_NIBBLE) & LOWER_NIBBLE_MASK]);
      buf.append(HEX_CHARS[curByte & LOWER_NIBBLE_MASK]);        
    }
    
    return buf.toString();
  }

  /** @see String#length() */
  public static boolean isEmpty(String aValue) {
    return aValue == null || aValue.length() == 0;
  }

  /** @see String#length() */
  public static boolean notEmpty(String aValue) {
    return aValue != null && aValue.length() > 0;
  }

  /** @see String#length() */
  public static boolean isEmpty(String value1, String value2) {
    return (value1 == null || value2 == null || value1.length() == 0 || value2.length() == 0);
  }

  /** @see String#length() */
  public static boolean notEmpty(String value1, String value2) {
    return (value1 != null && value2 != null && value1.length() > 0 && value2.length() > 0);
  }

  /**
   * A fast replacement for {@link String#split(String)}. We don't support regular expressions or limits. All we have is a split char
   */
  public static String[] fastSplit(String str, char separatorChar) {
    if (str == null) {
      return EMPTY_STRING_ARRAY;
    }
    final int len = str.length();

    // first count all the separators
    int separatorOccurrenceCount = 0;
    for (int i = 0; i < len; i++) {
      if (str.charAt(i) == separatorChar)
        ++separatorOccurrenceCount;
    }

    final String[] result = new String[1 + separatorOccurrenceCount];

    int i = 0;
    int start = 0;
    int addedIndex = 0;
    for (; i < len; i++) {
      if (str.charAt(i) == separatorChar) {
        result[addedIndex++] = start == i ? "" : str.substring(start, i);
        start = i + 1;
      }
    }
    result[addedIndex++] = start == i ? "" : str.substring(start, i);

    return result;
  }
}
