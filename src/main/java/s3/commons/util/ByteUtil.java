/*
 * Formats a byte array as a text hex dump of 16-byte rows. Each row shows its offset range in hex
 * and in decimal, then the hex bytes, then a column of printable characters. hexDump builds the
 * rows and passes each finished one to dumpLine, and a run of identical consecutive rows is merged
 * into one row covering the whole range.
 */
package s3.commons.util;

public class ByteUtil {
   /**
    * dumps a byte array into a hex string
    * @param blob data to dump
    * @return hex string with data
    */
   public static String hexDump(byte[] blob) {
      if (blob.length == 0) {
         return "0000-0000 0-0 The byte array is empty";
      }

      StringBuffer sb = new StringBuffer();

      String prevHexLine = null;
      String prevAscLine = null;
      String currHexLine = "";
      String currAscLine = "";
      int start = 0;
      int end = 0;
      for (int i=0;i<blob.length;i++) {
         // A row is full once it holds 16 characters, and it is held back as the previous row so
         // that an identical next row can be merged into it.
         if (currAscLine.length() > 15) {
            if (prevHexLine != null) {
               // An identical row leaves start unchanged, so the printed range grows: 48 zero
               // bytes print as 0-31 on one row and then 32-47.
               if (!prevHexLine.equals(currHexLine)) {
                  dumpLine(sb,blob.length,start,end,prevHexLine,prevAscLine);
                  start = end+1;
               }
            }

            prevHexLine = currHexLine;
            prevAscLine = currAscLine;
            currHexLine = "";
            currAscLine = "";
            end = i-1;
         }

         String hexStr = Integer.toHexString(blob[i] & 0xFF);

         if (hexStr.length() < 2) {
            hexStr = "0" + hexStr;
         }

         currHexLine = currHexLine + hexStr + " ";

         // Bytes are signed, so values from 128 up are negative and are also shown as a dot.
         if ((blob[i] < 32) || (blob[i] >= 127)) {
            currAscLine = currAscLine + ".";
         } else {
            String ch = new String(blob,i,1);
            currAscLine = currAscLine + ch;
         }
      }

      if (prevHexLine != null) {
         dumpLine(sb,blob.length,start,end,prevHexLine,prevAscLine);

         start = end+1;
         
         // Pads the short final row so its character column lines up with the rows above.
         while (currHexLine.length() < prevHexLine.length()) {
            currHexLine = currHexLine + " ";
         }
      }

      dumpLine(sb,blob.length,start,blob.length-1,currHexLine,currAscLine);

      return sb.toString();
   }

   private static String makeHex(int value, int width) {
      String result = Integer.toHexString(value);

      while (result.length() < width) {
         result = "0" + result;
      }

      return result;
   }

   private static void dumpLine(StringBuffer sb, int maxOffset, int start, int end, String hex, String asc) {
      // Both widths come from the total length, so every row of one dump aligns: for 300 bytes the
      // hex offsets take 4 digits and the decimal ones 3, giving fields such as '  0' and '15 '.
      int hexWidth = Math.max(4, Integer.toHexString(maxOffset).length());
      int decWidth = String.valueOf(maxOffset).length();

      sb.append(makeHex(start,hexWidth));
      sb.append("-");
      sb.append(makeHex(end,hexWidth));
      sb.append(" ");

      String startStr = String.valueOf(start);
      
      while (startStr.length() < decWidth) {
         startStr = " " + startStr;
      }

      String endStr = String.valueOf(end);
      
      while (endStr.length() < decWidth) {
         endStr = endStr + " ";
      }

      sb.append(startStr).append("-").append(endStr).append("  ");
      sb.append(hex).append(asc).append("\n");
   }
}
