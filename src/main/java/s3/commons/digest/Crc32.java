package s3.commons.digest;

import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * <p>A Crc32 cyclic redundancy code message digest that acts like a standard
 * {@link java.security.MessageDigest}.</p>
 * <p>Applications typically won't use this class directly.  Instead they will
 * use the standard {@link MessageDigest} API.  They can use this digest
 * implementation by calling:</p>
 * <pre>MessageDigest crc32 = MessageDigest.getInstance(Crc32.ALGORITHM)</pre>
 *
 * @see MessageDigest
 */
public final class Crc32 extends MessageDigest {

    /**This is the Crc32 algorithm name that applications use to retrieve this digest.*/
    public static final String ALGORITHM = "Crc32";

    /**These are the possible digest names this {@link MessageDigest} will handle.*/
    public static final String[] DIGEST_NAMES = new String[] { "crc32", ALGORITHM, "CRC32" };

    /** This is the 8 digit hex representation for the CRC32 of an empty bytestream.*/
    public static final String ZERO_CRC32 = "00000000";

    /** This is the actual Crc32 being calculated.*/
    private final CRC32 crc = new CRC32();


    /**
     * This is the constructor.
     */
    public Crc32() {
        // Initialize an S3 Crc32 digest.
        super(ALGORITHM);
    }


    /**
     * MessageDigest.reset reaches here and clears the running checksum.
     */
    @Override
    protected void engineReset() {
        // Reset the Crc32 calculation.
        this.crc.reset();
    }


    @Override
    protected void engineUpdate(final byte input) {
        // Update the crc with this single byte.
        this.crc.update(input);
    }


    @Override
    protected void engineUpdate(final byte[] input, final int offset, final int len) {
        // Update the crc with this byte array.
        this.crc.update(input, offset, len);
    }


    @Override
    protected byte[] engineDigest() {
        // Return the bytes for the current crc value, and reset for the next message.
        final byte[] result = toByteArray(this.crc.getValue());
        // The MessageDigest contract requires engineDigest to leave the digest reset. Without
        // this, the next message's CRC would continue from this one.
        this.crc.reset();
        return result;
    }


    /**
     * This converts the long value to a byte array.
     * <p/>
     * The bytes are in big-endian order:
     * <pre>byte[0] is most significant; byte[3] is least significant</pre>
     *
     * @param l is the long to convert to the byte array.
     * @return the byte array for the long value.
     */
    public static byte[] toByteArray(final long l) {
        // Allocate a byte array to hold the long value.
        final byte[] b = new byte[4];

        // Put each byte into the array. (big endian representation).
        b[0] = (byte) ((l & (0xFFL << 24)) >> 24);
        // Bits above 31 are dropped, which is safe because CRC32.getValue never exceeds 32 bits.
        // For example, 0xCBF43926 gives CB F4 39 26; bytes at 0x80 or above are negative as Java
        // bytes.
        b[1] = (byte) ((l & (0xFFL << 16)) >> 16);
        b[2] = (byte) ((l & (0xFFL << 8)) >> 8);
        b[3] = (byte) ((l & (0xFFL << 0)) >> 0);

        // Return the byte array of the long value.
        return b;
    }

}
