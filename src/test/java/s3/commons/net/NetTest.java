/*
 * Tests endpoint parsing and formatting, address filtering, socket-channel helpers and exponential
 * backoff. The endpoint strings use a host under .invalid, which never resolves, so passing tests
 * show that a given IP is used without any name lookup.
 */
package s3.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NetTest
{
	@Test
	public void endpointAddressesParseThreeForms() throws Exception
	{
		// Surrounding spaces are trimmed, and equality and hash code follow host and port.
		EndpointAddress plain = EndpointAddress.valueOf(" localhost:8080 ");
		assertEquals("localhost", plain.getHost());
		assertEquals(8080, plain.getPort());
		assertEquals(new EndpointAddress("localhost", 8080), plain);
		assertEquals(new EndpointAddress("localhost", 8080).hashCode(), plain.hashCode());
		assertEquals("localhost:8080", plain.toString());
		assertEquals(new InetSocketAddress("localhost", 8080), plain.getSocketAddress());

		// With three parts, the IP and the host name may come in either order before the port. The
		// name becomes the host and the IP the address.
		EndpointAddress ipFirst = EndpointAddress.valueOf("127.0.0.1:made-up.invalid:81");
		EndpointAddress hostFirst = EndpointAddress.valueOf("made-up.invalid:127.0.0.1:81");
		for (EndpointAddress address : Arrays.asList(ipFirst, hostFirst)) {
			assertEquals("made-up.invalid", address.getHost());
			assertEquals("127.0.0.1", address.getInetAddress().getHostAddress());
			assertEquals(new InetSocketAddress(InetAddress.getLoopbackAddress(), 81), address.getInetSocketAddress());
		}
		assertEquals(2, EndpointAddress.convertCollectionOfStringToArrayOfEndpointAddress(Arrays.asList("a:1", "b:2")).length);
	}

	@Test
	public void malformedEndpointsAreRefused()
	{
		// The entries refused are: no port, four parts, port 0, three parts with no IP, a
		// non-numeric port, and an empty host.
		for (String bad : Arrays.asList("localhost", "a:b:c:1", "localhost:0", "host:other:80", "localhost:http", ":80")) {
			try {
				EndpointAddress.valueOf(bad);
				fail("accepted " + bad);
			}
			catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void addressesFilterAndFormat() throws Exception
	{
		// Malformed entries are dropped instead of throwing, and survivors keep their input order;
		// localhost resolves to a loopback address.
		List<InetSocketAddress> kept = Addresses.filterEndpointList(Arrays.asList("127.0.0.1:80", "bad", "localhost:0", "localhost:81", "x:y:1"));
		assertEquals(2, kept.size());
		assertEquals("127.0.0.1:80", Addresses.toString(kept.get(0)));
		assertEquals(81, kept.get(1).getPort());
		assertTrue(kept.get(1).getAddress().isLoopbackAddress());

		// toEndpoint prefers the host name over the numeric address.
		InetSocketAddress named = Addresses.toInetSocketAddress("127.0.0.1:made-up.invalid:90");
		assertEquals("made-up.invalid:90", Addresses.toEndpoint(named));
		// Equal addresses collapse to one string, and a null collection gives an empty set.
		assertEquals(Collections.singleton("127.0.0.1:80"), Addresses.toStringSet(Arrays.asList(kept.get(0), kept.get(0))));
		assertTrue(Addresses.toStringSet(null).isEmpty());
	}

	@Test(timeout = 30000)
	public void socketChannelsNameThePeerAndClose() throws Exception
	{
		ServerSocketChannel server = ServerSocketChannel.open();
		// Port 0 lets the system pick a free loopback port. open(address) connects before
		// returning, so accept can be called next without waiting in a loop.
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		SocketChannel client = SocketChannel.open(server.getLocalAddress());
		SocketChannel accepted = server.accept();
		SocketChannel unconnected = SocketChannel.open();
		try {
			// remoteAddress renders the peer's socket address, so each end reports the other's
			// local address; fixed placeholders stand in for null and unconnected channels.
			assertEquals(server.socket().getLocalSocketAddress().toString(), SocketChannels.remoteAddress(client));
			assertEquals(client.socket().getLocalSocketAddress().toString(), SocketChannels.remoteAddress(accepted));
			assertEquals("<null>", SocketChannels.remoteAddress(null));
			assertEquals("<null remote socket>", SocketChannels.remoteAddress(unconnected));
		}
		finally {
			// quietClose must accept the unconnected channel and null as well.
			SocketChannels.quietClose(client);
			SocketChannels.quietClose(accepted);
			SocketChannels.quietClose(unconnected);
			SocketChannels.quietClose(null);
			server.close();
		}
		assertFalse(client.isOpen() || accepted.isOpen() || unconnected.isOpen());
	}

	/**
	 * Each draw must lie in [max / 2, max); 200 draws test the random spread.
	 */
	private static void assertSleepsWithin(ExponentialBackoff backoff, int max)
	{
		for (int i = 0; i < 200; i++) {
			int sleep = backoff.getSleepTime();
			assertTrue(sleep + " not in [" + max / 2 + ", " + max + ")", sleep >= max / 2 && sleep < max);
		}
	}

	@Test
	public void backoffDoublesOnErrorUpToTheMaximum()
	{
		// The upper bound starts at 50 and doubles with each error, from 100 up to 400, then stays
		// there. reset brings it back to 50.
		ExponentialBackoff backoff = new ExponentialBackoff(100, 400);
		assertSleepsWithin(backoff, 50);
		backoff.error();
		assertSleepsWithin(backoff, 100);
		backoff.error();
		backoff.error();
		assertSleepsWithin(backoff, 400);
		backoff.error();
		assertSleepsWithin(backoff, 400);
		backoff.reset();
		assertSleepsWithin(backoff, 50);
	}
}
