/*
 * Tests HostGatedConfig, which reads the properties file named by the appconfig.file system
 * property. For a key it returns the value of the first numbered entry whose gate matches this
 * machine. A gate is a host list, a host with a mask, or a sentinel file. The tests also cover
 * Inet4HostAddressAndMask's parsing of dotted quads and its network matching.
 */
package s3.commons.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigTest {
	private String local;
	private File config;

	@Before
	public void setUp() throws IOException {
		// This machine's address is used to build host lists and a network that match here.
		local = InetAddress.getLocalHost().getHostAddress();
		config = File.createTempFile("appconfig", ".properties");
		config.deleteOnExit();
		// Points the config at a fresh temp file. tearDown clears the property so other tests do
		// not read it.
		System.setProperty("appconfig.file", config.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("appconfig.file");
	}

	private void write(String text) throws IOException {
		FileWriter writer = new FileWriter(config);
		writer.write(text);
		writer.close();
	}

	@Test
	public void findStringAnswersTheFirstEntryForThisHost() throws IOException {
		// The entry applies because this host appears in its comma-separated host list, even
		// though "none" is listed first.
		write("feature.0.value=on\nfeature.0.hosts=none," + local + "\n");
		assertEquals("on", HostGatedConfig.findString("feature", "off"));
		assertEquals("off", HostGatedConfig.findString("missing", "off"));
	}

	@Test
	public void eachGateAppliesOnlyWhenItMatches() throws IOException {
		File sentinel = File.createTempFile("feature", ".on");
		sentinel.deleteOnExit();
		// Replaces the last octet with 0 to name this machine's /24 network, which assumes an IPv4
		// dotted address.
		String network = local.substring(0, local.lastIndexOf('.')) + ".0";
		// a.0 lists no matching host, so a.1's host and mask win. b matches because its sentinel
		// file exists, and c fails because its file does not. d has a host but no mask and is
		// expected not to match. e is absent.
		write("a.0.value=one\na.0.hosts=none\n"
				+ "a.1.value=two\na.1.host=" + network + "\na.1.mask=255.255.255.0\n"
				+ "b.0.value=file\nb.0.sentinelFile=" + sentinel.getPath() + "\n"
				+ "c.0.value=nofile\nc.0.sentinelFile=" + sentinel.getPath() + ".missing\n"
				+ "d.0.value=half\nd.0.host=" + network + "\n");
		assertEquals("two", HostGatedConfig.findString("a"));
		assertEquals("file", HostGatedConfig.findString("b"));
		assertNull(HostGatedConfig.findString("c"));
		assertNull(HostGatedConfig.findString("d"));
		assertNull(HostGatedConfig.findString("e"));
	}

	@Test
	public void hostAddressAndMaskMatchByNetwork() {
		// 255·2^24 + 255·2^16 + 255·2^8 + 224 = 4294967264, and 2^24 + 2^16 + 2^8 + 1 = 16843009.
		assertEquals(4294967264L, Inet4HostAddressAndMask.convertDottedQuadToLong("255.255.255.224"));
		assertEquals(16843009L, Inet4HostAddressAndMask.convertDottedQuadToLong("1.1.1.1"));
		Inet4HostAddressAndMask matcher = new Inet4HostAddressAndMask();
		// Matching before the host and mask are set throws.
		try {
			matcher.isMatch("203.0.113.6");
			fail("matched before host and mask were set");
		} catch (RuntimeException expected) {
		}
		matcher.setHostAddress("203.0.113.0");
		matcher.setNetworkMask("255.255.255.224");
		assertTrue(matcher.isMatch("203.0.113.31"));
		assertFalse(matcher.isMatch("203.0.113.32"));
	}

	@Test
	public void invalidDottedQuadsAreRefused() {
		// In order: an octet over 255, only three parts, a letter, and a negative octet.
		for (String bad : new String[] { "256.1.1.1", "1.2.3", "1.2.3.a", "1.2.3.-1" }) {
			assertFalse(bad, Inet4HostAddressAndMask.isDottedQuadNotation(bad));
			try {
				new Inet4HostAddressAndMask().setNetworkMask(bad);
				fail("accepted " + bad);
			} catch (RuntimeException expected) {
			}
		}
	}
}
