/*
 * Stores one integer checksum per field name and later checks a proposed value against it. Values
 * are either raw bytes or the UTF-8 bytes of an object's toString. checksumInteger runs a Crc32
 * digest over the bytes and packs the four-byte result into an int.
 */
package s3.commons.checksum;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;

import s3.commons.digest.Crc32;

public class S3RecordChecksum {

	private final static Charset UTF8 = Charset.forName("UTF-8");
	private final HashMap<String,Integer> checksumMap;

	public S3RecordChecksum() {
		checksumMap = new HashMap<String,Integer>();
	}

	public void updateChecksumMap(String field, byte[] value) {
		checksumMap.put(field,checksumInteger(value));
	}

	public void updateChecksumMap(String field, Object value) {
		// Checksums the toString text, so validateChecksum with an equal string matches.
		updateChecksumMap(field, value.toString().getBytes(UTF8));
	}

	public void updateChecksum(String field, int checksum) {
		checksumMap.put(field,checksum);
	}

	public int getChecksum(String field){
		if (checksumMap.containsKey(field))
			return checksumMap.get(field);
		return 0;
	}

	public boolean validateChecksum(String field, byte[] proposed) {
		int storedChecksum = 0;
		// A field never recorded compares against 0, so only a value whose checksum is 0
		// validates.
		if (checksumMap.containsKey(field))
			storedChecksum = checksumMap.get(field);

		if (storedChecksum == checksumInteger(proposed))
			return true;
		return false;
	}

	public boolean validateChecksum(String field, Object proposed) {
		byte[] proposedBytes = proposed.toString().getBytes(UTF8);
		return validateChecksum(field, proposedBytes);
	}

	public static MessageDigest getMessageDigest() {
        return new Crc32();
	}

	/**
	 * Calculate a checksum of minimal length
	 * @param value bytes to checksum
	 * @throws NullPointerException
	 */
	public static int checksumInteger(byte[] value) throws NullPointerException {
		final MessageDigest crc32 = new Crc32();

		crc32.update(value);
		return digestAsInteger(crc32);

    }

    /**
     * Returns a lexicographically ordered integer digest from the provided message.
     *
     * @param message
     */
    public static int digestAsInteger(MessageDigest message) {

			return getInt(message.digest());
    }

		private static int getInt(byte[] value) {

			// Any digest not exactly four bytes yields 0, the same as an unrecorded field.
			if (value.length != 4)
				return 0;

			// Big-endian packing: bytes 0x01 0x02 0x03 0x04 give 0x01020304.
			return ((value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
		}
}
