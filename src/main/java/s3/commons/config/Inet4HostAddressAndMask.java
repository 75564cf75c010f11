package s3.commons.config;

import org.apache.log4j.Logger;

/**
 * Utility class to match a host IP address with a network IP address mask.
 */
public class Inet4HostAddressAndMask {
	private static Logger log = Logger.getLogger(Inet4HostAddressAndMask.class);

	private String m_stringHostAddress;
	private long m_longHostAddress;
	private String m_stringNetworkMask; 
	private long m_longNetworkMask;

	public Inet4HostAddressAndMask() {
		m_stringHostAddress = null;
		m_longHostAddress = 0;
		m_stringNetworkMask = null;
		m_longNetworkMask = 0;

	}
	
	public void setHostAddress(String hostAddress) {
		// Clearing the string first means a rejected address leaves the object unconfigured, so
		// isMatch throws rather than using the previous address.
		m_stringHostAddress = null;
		if(!isDottedQuadNotation(hostAddress)) {
			throw new RuntimeException("Invalid dotted quad: " + hostAddress);
		}
		m_stringHostAddress = hostAddress;
		m_longHostAddress = convertDottedQuadToLong(m_stringHostAddress);
	}
	
	public String getHostAddress() {
		return m_stringHostAddress;
	}
	
	public void setNetworkMask(String networkMask) {
		// Cleared first for the same reason as the host address.
		m_stringNetworkMask = null;
		if(!isDottedQuadNotation(networkMask)) {
			throw new RuntimeException("Invalid dotted quad: " + networkMask);
		}
		m_stringNetworkMask = networkMask;
		m_longNetworkMask = convertDottedQuadToLong(m_stringNetworkMask);
	}
	
	public String getNetworkMask() {
		return m_stringNetworkMask;
	}
	
	/**
	 * Test to match a dotted quad with the host address and the network mask.
	 * 
	 * @param dottedQuad IP address to test for match.
	 * @return  true if dottedQuad matches the host address and the network mask;
	 * 			otherwise, false.
	 */
	public boolean isMatch(String dottedQuad) {
		// Both setters must have succeeded before a match is possible.
		if(m_stringHostAddress == null || m_stringNetworkMask == null) {
			throw new RuntimeException("Invalid configured Inet4HostAddressAndMask");
		}
		if(!isDottedQuadNotation(dottedQuad)) {
			throw new RuntimeException("This is not a valid dottedQuad: " + dottedQuad);
		}
		
		long longDottedQuad = convertDottedQuadToLong(dottedQuad);
		
		boolean result = (longDottedQuad & m_longNetworkMask) == (m_longHostAddress & m_longNetworkMask);
		
		log.info("isMatch - "
				+ "hostAddres: " + m_stringHostAddress + " (" + m_longHostAddress + "), "
				+ "networkMask: " + m_stringNetworkMask + " (" + m_longNetworkMask + "), "
				+ "dottedQuad: " + dottedQuad + " (" + longDottedQuad + "), "
				+ "result: " + result
				);
		
		return result;
	}
	
	/**
	 * @param dottedQuad The string to evaluate for dotted quad (an IP address like 1.1.1.1)
	 * @return true if the string is dotted quad; otherwise, false.
	 */
	public static boolean isDottedQuadNotation(String dottedQuad) {
		// A null string is not caught here: split throws NullPointerException, which reaches the
		// caller.
		try {
			convertDottedQuadToLong(dottedQuad);
		} catch (NumberFormatException nfe) {
			return false;
		} catch (IllegalArgumentException iae) {
			return false;
		}
		return true;
	}
	
	/**
	 * Converts a dotted quad IP address into a long.
	 * 
	 * @param dottedQuad IPv4 address
	 * @return The long value represent by the dotted quad.
	 * @throws IllegalArgumentException Thrown if <code>dottedQuad</code> is incorrectly formatted.
	 * @throws NumberFormatException If one of the parts within <code>dottedQuad</code> does not contain an integer or the value is outside of the range (0-255).
	 */
	public static long convertDottedQuadToLong(String dottedQuad) throws IllegalArgumentException, NumberFormatException {
		String[] parts = dottedQuad.split("\\.");
		if(parts.length != 4) {
			throw new IllegalArgumentException("This is not a valid dottedQuad: " + dottedQuad);
		}

		// Examples:
		// mask: 255.255.255.224 would be 11111111111111111111111111100000 or 4294967264
		// mask: 1.1.1.1 would be 00000001000000010000000100000001 or 16843009
		// mask: 128.0.0.0 would be 10000000000000000000000000000000 or 2147483648
		// Values above 2147483648 do not fit a positive int, so a long is used.
		long longValue = (extractPart(parts[0]) << 24) + (extractPart(parts[1]) << 16) + (extractPart(parts[2]) << 8) + (extractPart(parts[3]) << 0);

		// Each part is 0..255, so the sum fits in 32 bits. The mask keeps the result an unsigned
		// value in 0..4294967295.
		return longValue & 0xFFFFFFFFL;
	}

	/**
	 * @param stringValue The string value to parse into an integer.
	 * @return Integer representation of the string value.
	 * @exception NumberFormatException If <code>stringValue</code> cannot be parsed as an <code>integer</code> between 0 and 255.
	 */
	private static long extractPart(String stringValue) throws NumberFormatException {
		// Parts are parsed as decimal, so 010 reads as 10 and +5 as 5.
		int intValue = Integer.parseInt(stringValue);
		if(intValue < 0 || intValue > 255) {
			throw new NumberFormatException("value: " + intValue + ", is not a valid part");
		}
		return intValue;
	}
	
	@Override
	public String toString() {
		return "hostAddress: " + m_stringHostAddress + " (" + m_longHostAddress + "), "
				+ "networkMask: " + m_stringNetworkMask + " (" + m_longNetworkMask + ")";
	}
}
