/*
 * Tests S3RecordChecksum and ChecksumHelper. S3RecordChecksum keeps an integer checksum for each
 * field name and checks later values against it. ChecksumHelper checksums the concatenation of the
 * byte arrays it is given and skips any null piece.
 */
package s3.commons.checksum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ChecksumTest {

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void recordChecksumsValidateEachField() {
		S3RecordChecksum checksum = new S3RecordChecksum();
		checksum.updateChecksumMap("key", "photos/cat.jpg");
		checksum.updateChecksumMap("size", 1024L);
		checksum.updateChecksum("etag", 42);
		// The checksum of "123456789" is pinned to a fixed value, so any change in the underlying
		// checksum algorithm fails here first.
		assertEquals(0xcbf43926, S3RecordChecksum.checksumInteger(bytes("123456789")));
		assertTrue(checksum.validateChecksum("key", "photos/cat.jpg"));
		// "size" was stored from a long but validates against the UTF-8 bytes of "1024", so
		// numbers are expected to be checked by their decimal text.
		assertTrue(checksum.validateChecksum("size", bytes("1024")));
		assertFalse(checksum.validateChecksum("key", "photos/dog.jpg"));
		assertEquals(42, checksum.getChecksum("etag"));
		// An unknown field reads as 0, and the test expects the empty array to validate against it
		// while "x" does not.
		assertEquals(0, checksum.getChecksum("unknown"));
		assertTrue(checksum.validateChecksum("unknown", new byte[0]));
		assertFalse(checksum.validateChecksum("unknown", "x"));
	}

	@Test
	public void helperChecksumsTheJoinedBytes() {
		int whole = S3RecordChecksum.checksumInteger(bytes("keyinode2024"));
		assertEquals(whole, ChecksumHelper.calculateChecksum(bytes("key"), bytes("inode"), bytes("2024")));
		// The pieces "ke", "yino" and "de" join to "keyinode", so only the joined bytes count and
		// the split points do not.
		assertEquals(whole, ChecksumHelper.calculateChecksum(Arrays.asList(bytes("ke"), bytes("yino"), bytes("de")), bytes("2024")));
		// A null piece is skipped rather than failing, so the result equals the checksum of the
		// remaining pieces alone.
		assertEquals(S3RecordChecksum.checksumInteger(bytes("inode2024")), ChecksumHelper.calculateChecksum(null, bytes("inode"), bytes("2024")));
		assertEquals(S3RecordChecksum.checksumInteger(bytes("key2024")), ChecksumHelper.calculateChecksum(bytes("key"), null, bytes("2024")));
		assertEquals(S3RecordChecksum.checksumInteger(bytes("2024")), ChecksumHelper.calculateChecksum(null, bytes("2024")));
	}
}
