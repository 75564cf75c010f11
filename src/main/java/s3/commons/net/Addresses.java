package s3.commons.net;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Convenience methods for network addresses.
 */
public final class Addresses
{
	private static final Logger log = Logger.getLogger(Addresses.class);

	/**
	 * Filters the input list of {@code ip:port} pairs and returns only a list
	 * of valid addresses.  Unknown host or malformed port entries are ignored.
	 * @param anEndpointList list of {@code host:port} pairs.
	 * @return list of {@link InetSocketAddress}.
	 * @throws NullPointerException {@code anEndpointList} cannot be {@code null}
	 */
	public static List<InetSocketAddress> filterEndpointList(List<String> anEndpointList)
	{
		if (anEndpointList == null) {
			throw new NullPointerException("Endpoint list cannot be NULL");
		}
		List<InetSocketAddress> result = new ArrayList<InetSocketAddress>(anEndpointList.size());
		for (String endpoint : anEndpointList) {
			try {
				EndpointAddress endpointAddress = EndpointAddress.valueOf(endpoint);
				result.add(endpointAddress.getInetSocketAddress());
			}
			catch (IllegalArgumentException iae) {
				log.info("filterEndpointList - ignoring malformed port; port: " + endpoint);
			}
			catch (UnknownHostException uhe) {
				log.info("filterEndpointList - ignoring unknown host; host: " + endpoint);
			}
		}
		return result;
	}

	/**
	 * Convert endpoint string ({@code host:port}) into an {@link InetSocketAddress}.
	 * @param endpoint
	 * @return
	 * @throws UnknownHostException if host in the endpoint cannot be resolved
	 */
	public static InetSocketAddress toInetSocketAddress(String endpoint) throws UnknownHostException
	{
		return EndpointAddress.valueOf(endpoint).getInetSocketAddress();
	}
	
	/**
	 * @param anInetSocketAddress
	 * @return string representation of the given socket address: {@code <IP address>:<port>}
	 */
	public static String toString(InetSocketAddress anInetSocketAddress)
	{
		return anInetSocketAddress.getAddress().getHostAddress() + ":" + anInetSocketAddress.getPort();
	}
	
	/**
	 * @param anInetSocketAddress
	 * @return string representation of the given socket address: {@code <host name>:<port>}
	 */
	public static String toEndpoint(InetSocketAddress anInetSocketAddress)
	{
		return anInetSocketAddress.getHostName() + ":" + anInetSocketAddress.getPort();
	}
	
	/**
	 * Converts a list of {@link InetSocketAddress} instances into a set of endpoint strings.
	 * 
	 * @param aSocketAddressList
	 * @return a set of strings representing the socket addresses.
	 */
	public static Set<String> toStringSet(List<InetSocketAddress> aSocketAddressList)
	{
		Set<String> result = new HashSet<String>();
		if (aSocketAddressList != null) {
			for (InetSocketAddress inetSocketAddress : aSocketAddressList) {
				result.add(toString(inetSocketAddress));
			}
		}
		return result;
	}
	
	private Addresses()
	{
	}
}
