package s3.commons.util;

public class ArraysHelper
{

    /**
     * Compares two chunks (sub-arrays) within different byte arrays for equality (similar to
     * {@link java.util.Arrays#equals(byte[], byte[])} except this one allows comparing specific sub-ranges of arrays)
     * 
     * @param chunkFromFirstArray
     *            First byte array where the data to be compared comes from
     * @param startPosInFirstArray
     *            Where to start comparison within the first byte array
     * @param chunkFromSecondArray
     *            Second byte array where the data to be compared comes from
     * @param startPosInSecondArray
     *            Where to start comparison within the second byte array
     * @param length
     *            How many bytes must be compared starting at the start position within each byte array
     * @return true if the two chunks match, false otherwise
     * @throws NullPointerException
     *             if any array ref is null
     * @throws IndexOutOfBoundsException
     *             if start pos or length of any of the chunks is outside the bounds of their corresponding arrays.
     */
    public static boolean equals(byte[] chunkFromFirstArray, int startPosInFirstArray, byte[] chunkFromSecondArray,
            int startPosInSecondArray, int length)
    {
        if ((chunkFromFirstArray == null) || (chunkFromSecondArray == null)) {
            throw new NullPointerException();
        }
        if ((startPosInFirstArray < 0) || (startPosInSecondArray < 0) || (length < 0)) {
            throw new IndexOutOfBoundsException();
        }
        if (((startPosInFirstArray + length) > chunkFromFirstArray.length)
                || ((startPosInSecondArray + length) > chunkFromSecondArray.length)) {
            throw new IndexOutOfBoundsException();
        }
        if ((chunkFromFirstArray == chunkFromSecondArray) && (startPosInFirstArray == startPosInSecondArray)) {
            return true;
        }

        for (int i = 0; i < length; i++) {
            if (chunkFromFirstArray[startPosInFirstArray + i] != chunkFromSecondArray[startPosInSecondArray + i]) {
                return false;
            }
        }
        return true;
    }
}
