/*
 * Holds a host name and a positive port, built directly or parsed from "host:port", "ip:host:port"
 * or "host:ip:port" text. The three-part forms build an InetAddress straight from the dotted IPv4
 * text, with no name lookup. Otherwise getInetAddress resolves the host on first use and caches it
 * in ipAddress. The socket-address getters use that cached address when present and fall back to
 * the host name. Equality and hashing use only host and port, so a cached address never changes
 * them.
 */
package s3.commons.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Class EndpointAddress is designed to hold IP Host endpoint.
 * <pre>
 * TODO: Add methods to comparEndpointAddress class on 
 * 	1. IP
 *  2. host name
 * </pre>
 */
public class EndpointAddress
{
	public static final String DELIMITER = ":";
	
	/**
	 * Each group allows one to three digits, so values such as "999" still match; the 0–255 range
	 * is checked separately in getByteArrayFromIPV4String.
	 */
	private static final String IPV4_REGEX_STRING = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";
	private static final Pattern IPV4_PATTERN = Pattern.compile(IPV4_REGEX_STRING);

	private final String host;
	private final int port;
	/**
	 * Null until the private constructor sets it or getInetAddress resolves the host.
	 */
	private InetAddress ipAddress;

	public EndpointAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
		// Throws NullPointerException for a null host and IllegalArgumentException for an empty
		// host or a port of zero or below. Ports above 65535 pass here and are rejected only when
		// a socket address is built.
		checkIntegrity(this.host, this.port);
	}

	/*
	 * Allows converting to/from IPAddress to host name (or vice-versa).
	 */
    private EndpointAddress(String ipAddr, String hostname, int port) throws UnknownHostException
    {
        this(hostname, port);
        // getByAddress pairs the given name with the raw bytes without a DNS query.
        ipAddress = InetAddress.getByAddress(hostname, getByteArrayFromIPV4String(ipAddr));
    }
    
	private static void checkIntegrity(String host, int port)
	{
		if (host == null) {
			throw new NullPointerException("Host name cannot be NULL");
		}
		if (host.length() == 0) {
			throw new IllegalArgumentException("Host name cannot be empty");
		}
		if (port <= 0) {
			throw new IllegalArgumentException("Port should be positive value: [" + port + "]");
		}
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}
	
	public InetAddress getInetAddress() throws UnknownHostException
	{
		if (ipAddress == null) {
			// The first call does the lookup and caches the result, which later calls and both
			// socket getters reuse; an UnknownHostException propagates and leaves the cache null.
			ipAddress = InetAddress.getByName(host);
		}
		return ipAddress;
	}

	public SocketAddress getSocketAddress()
	{
		if (ipAddress != null) {
			return new InetSocketAddress(ipAddress, port);
		}
		else {
			// The InetSocketAddress constructor tries to resolve the name and, if that fails,
			// yields an unresolved address instead of throwing, unlike getInetSocketAddress.
			return new InetSocketAddress(host, port);
		}
	}

	public InetSocketAddress getInetSocketAddress() throws UnknownHostException
	{
		if (ipAddress != null) {
			return new InetSocketAddress(ipAddress, port);
		}
		else {
			return new InetSocketAddress(InetAddress.getByName(host), port);
		}
	}

	static EndpointAddress valueOf(String aValue, String aDelimiter)
	{
		if (aValue == null) {
			throw new NullPointerException("Endpoint value cannot be NULL");
		}
		if (aDelimiter == null) {
			throw new NullPointerException("Endpoint delimiter cannot be NULL");
		}

		String[] values = aValue.trim().split(aDelimiter);
		if ((values.length < 2) || (values.length > 3)) {
			// TODO: Provide the actual @{link Throwable}
			throw new IllegalArgumentException("Cannot parse endpoint: [" + aValue + "]"); 
		}

		if (values.length == 2) {
			// We assume host:port pattern
			String host = values[0];
			// A non-numeric port throws NumberFormatException, which is itself an
			// IllegalArgumentException.
			int port = Integer.parseInt(values[1]);
			return new EndpointAddress(host, port);
		}

		String host = null;
		String ip = null;
		
		if (validIPAddress(values[0])) {
		    ip = values[0];
		    host = values[1];
		} else if(validIPAddress(values[1])) {
		    host = values[0];
		    ip = values[1];
		} else {
            throw new IllegalArgumentException("Cannot parse endpoint: [" + aValue + "]");
		}
		int port = Integer.parseInt(values[2]);
		
		try {
	        return new EndpointAddress(ip, host, port);
		} catch (UnknownHostException e) {
		    // Rethrows the checked exception unchecked, so valueOf needs no throws clause. An
		    // out-of-range octet instead surfaces directly as IllegalArgumentException from
		    // getByteArrayFromIPV4String.
		    throw new IllegalArgumentException("Endpoint passed resulted in UnknownHostException", e.getCause());
		}
	}

	public static EndpointAddress valueOf(String aValue)
	{
		return valueOf(aValue, DELIMITER);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Comparing with getClass means an instance of a subclass never equals an EndpointAddress.
		if (o == null || getClass() != o.getClass()) return false;

		EndpointAddress endpoint = (EndpointAddress) o;

		if (port != endpoint.port) return false;
		if (!host.equals(endpoint.host)) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = host.hashCode();
		result = 31 * result + port;
		return result;
	}

	@Override
	public String toString()
	{
		return stumpyEndpoint();
	}

	public String stumpyEndpoint()
	{
		// Only host and port are written, so valueOf(toString()) of a three-part endpoint yields
		// an equal object without the cached IP.
		return host + DELIMITER + port;
	}

	public static EndpointAddress[] convertCollectionOfStringToArrayOfEndpointAddress (Collection<String> strings)
	{
		// The array is sized from the collection and filled in iteration order; one malformed
		// string throws and no array is returned.
		EndpointAddress[] endpointAddresses = new EndpointAddress[strings.size()];
		int i = 0;

		for (String string : strings)
			endpointAddresses[i++] = valueOf(string);

		return endpointAddresses;
	}
	
	private static boolean validIPAddress(String ipAddress)
    {
        return IPV4_PATTERN.matcher(ipAddress).matches();
    }
    
	private static byte[] getByteArrayFromIPV4String(String ipAddress)
    {
        if (!validIPAddress(ipAddress)) {
            throw new IllegalArgumentException(String.format("Invalid IP Address (%s)", ipAddress));
        }
        
        byte[] bytes = new byte[4];
        // A limit of -1 keeps empty parts, though the pattern check above already guarantees four
        // numeric parts.
        String[] parts = ipAddress.split("\\.", -1);

        for (int i = 0; i < 4; ++i) {
            int value = Integer.parseInt(parts[i]); 
            if ((value < 0) || (value > 255)) {
                throw new IllegalArgumentException(String.format("Invalid IP Address (%s)", ipAddress));
            }
            // Values from 128 to 255 become negative bytes but keep their bit pattern; for
            // example, 200 is stored as -56.
            bytes[i] = (byte) (value & 0xFF);
        }
        return bytes;
    }
}
