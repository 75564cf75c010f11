/*
 * Tests the digest types. Crc32 is a MessageDigest that DigestProvider registers under several
 * names. Digest has an "algorithm/hex" text form with parsing and equality, and bad input raises
 * FormatException. LegacyDigest has its own serializable form.
 */
package s3.commons.digest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.DecoderException;
import org.junit.Test;

public class DigestTest {

    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    /**
     * The MD5 of CHECK in hex, which legacyDigestsRoundTrip confirms through MessageDigest.
     */
    private static final String MD5_HEX = "25f9e794323b453885f5181f1b624d0b";

    @Test
    public void crc32IsAMessageDigestUnderEveryName() throws Exception {
        // registerProviders must run before MessageDigest.getInstance can find Crc32 by any of its
        // names.
        DigestProvider.registerProviders();
        for (String name : Crc32.DIGEST_NAMES) {
            MessageDigest digest = MessageDigest.getInstance(name);
            digest.update(CHECK);
            // Every registered name yields the same "Crc32/" text for CHECK.
            assertEquals("Crc32/cbf43926", Digest.toString(digest));
        }
        Crc32 crc = new Crc32();
        // reset drops the four bytes, so the value is the empty CRC. substring(6) removes the six
        // characters of "Crc32/".
        crc.update(CHECK, 0, 4);
        crc.reset();
        assertEquals(Crc32.ZERO_CRC32, new Digest(crc).toString().substring(6));
        crc.update(CHECK);
        // Following MessageDigest's contract, digest() resets the state, so only the bytes after
        // it count toward the final value.
        crc.digest();
        crc.update(CHECK);
        assertEquals("Crc32/cbf43926", Digest.toString(crc));
    }

    @Test
    public void digestsParseAndCompare() throws Exception {
        Digest md5 = Digest.fromString("MD5/" + MD5_HEX);
        assertEquals("MD5", md5.getAlgorithm());
        // Algorithm names compare without regard to case, and the same bytes under a different
        // algorithm are not equal.
        assertEquals(new Digest("md5", md5.getBytes()), md5);
        assertNotEquals(new Digest("SHA", md5.getBytes()), md5);
        assertEquals("MD5/" + MD5_HEX, md5.toString());

        // The separator can be chosen. toString keeps ":", and the text round-trips.
        Digest colon = Digest.fromString("Crc32:cbf43926", ":");
        assertEquals("Crc32:cbf43926", colon.toString());
        assertEquals(colon, Digest.fromString(colon.toString(), ":"));

        // A bare hex string parses as Crc32, and "MD5" followed directly by hex parses as MD5.
        assertEquals(Digest.fromString("Crc32/cbf43926"), Digest.fromString("cbf43926"));
        assertEquals(md5, Digest.fromString("MD5" + MD5_HEX));
    }

    @Test
    public void badDigestStringsAreFormatExceptions() {
        try {
            Digest.fromString("zzz");
            fail("accepted zzz");
        } catch (FormatException e) {
            // The message puts the rejected text in brackets.
            assertEquals("invalid digest format [zzz]", e.getMessage());
        }
        try {
            Digest.fromString("MD5/00zz");
            fail("accepted MD5/00zz");
        } catch (FormatException e) {
            // Bad hex after a valid prefix is wrapped, with commons-codec's DecoderException as
            // the cause.
            assertTrue(e.getCause() instanceof DecoderException);
        }
        try {
            // An MD5 prefix followed by too few digits is refused.
            LegacyDigest.fromString("MD50011");
            fail("accepted a short MD5");
        } catch (Exception e) {
            assertTrue(e instanceof FormatException);
        }
    }

    @Test
    public void legacyDigestsRoundTrip() throws Exception {
        // fromLong gives eight hex digits with leading zeros, so 1 becomes "00000001".
        LegacyDigest crc = LegacyDigest.fromLong(0xcbf43926L);
        assertEquals("cbf43926", crc.toSerializableString());
        assertEquals(crc, LegacyDigest.fromString("cbf43926"));
        assertEquals(crc.hashCode(), LegacyDigest.fromString("cbf43926").hashCode());
        assertArrayEquals("cbf43926".getBytes(StandardCharsets.US_ASCII), crc.toHexByteArray());
        assertTrue(crc.getMessageDigest() instanceof Crc32);
        assertEquals("00000001", LegacyDigest.fromLong(1).toString());

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(CHECK);
        LegacyDigest legacyMd5 = LegacyDigest.fromMessageDigest(md5);
        assertEquals("MD5" + MD5_HEX, legacyMd5.toSerializableString());
        assertArrayEquals(("MD5" + MD5_HEX).getBytes(StandardCharsets.US_ASCII), legacyMd5.toHexByteArray());
        assertEquals(legacyMd5, LegacyDigest.fromSerializableString(legacyMd5.toSerializableString()));
        assertEquals("MD5", legacyMd5.getMessageDigest().getAlgorithm());

        // A SHA-1 digest serializes as "UNKNOWN", both as a string and as bytes.
        LegacyDigest other = LegacyDigest.fromByteArray("SHA-1", new byte[20]);
        assertEquals("UNKNOWN", other.toSerializableString());
        assertArrayEquals("UNKNOWN".getBytes(StandardCharsets.US_ASCII), other.toHexByteArray());
    }
}
