package s3.commons.config;

import amazon.platform.config.AppConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class parses configuration parameters which have extra parameters controlling whether to use them.
 * Specifically, the parameters supported are:
 * 
 * <li><b>value</b> - the value of the configuration parameter. In all cases, this is the value that
 *           is returned, should a gating condition be satisfied (i.e. host is in list, or host
 *           matches netmask, or sentinel file exists).
 *           
 * <li><b>hosts</b> - list of one or more IP addresses of hosts to which the parameter applies. 
 * 					If there is more than one, separate them by commas.
 * 					
 * <li><b>host</b> - A single IP address or network of hosts to which the parameter applies.
 * 					Note: This must be used in conjunction with the <b>mask</b>.
 * 					
 * <li><b>mask</b> - The network mask.
 * 					Note: This must be used in conjunction with the <b>host</b> parameter.
 * 					
 * <li><b>sentinelFile</b> - A file which is used as a signal to turn-on a particular feature. 
 *  				The value applies when the file exists. The path of the sentinel file is given by this parameter.
 * 
 *	Examples:
 *	<li>Return 2 if we are host 203.0.113.6.
	    <br>
	    <table>
	    <tr><td></td><td>value=1, hosts=203.0.113.5</td></tr>
	    <br>
	    <tr><td></td><td>value=2, hosts=203.0.113.6</td></tr>
	    </table>
	<br>
	<li>Return "fleet2" if we are in 203.0.113.0/27 - i.e. 203.0.113.0-203.0.113.31 - whereas return "fleet1" if we
		are in 203.0.113.32/27 - i.e. 203.0.113.32-203.0.113.63	 
	    <table>
	    <tr><td></td><td>value=fleet2, host=203.0.113.0, mask=255.255.255.224</td></tr>
	    <tr><td></td><td>value=fleet1, host=203.0.113.32, mask=255.255.255.224</td></tr>
	    </table>
	<br>
	<li>Return "on" when the file /var/run/feature.on exists; with findString(key, "off") return "off" otherwise.
		<table>
		<tr><td></td><td>value=on, sentinelFile=/var/run/feature.on</td></tr>
		</table>

 */
public class HostGatedConfig {
	private static final Logger log = Logger.getLogger(HostGatedConfig.class);
	
	/**
	 * Returns the string value of the parameter, returning the default if not found. This method
	 * calls @findString(key) to determine the value to return. 
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String findString(final String key, final String defaultValue) {
		// The default is used only when no entry applies. A matching entry whose value is present
		// is returned as it is, even when it is an empty string.
		log.info("findString - key: " + key + ", defaultValue: " + defaultValue);
		String result = findString(key);
	
		if (result == null) {
			log.info("findString - no setting found, using default");
			result = defaultValue;
		}
		
		log.info("findString - key: " + key + ", result: " + result);
		return result;
	}
	
	/**
	 * This API searches for a string value configuration parameter by traversing the list of config param values
	 * defined for the specified config key and returning the first one that "applies" to this host. If no entries
	 * matching this host exist, then this method returns null. 
	 * 
	 * @param key
	 * @return the config value or null if it wasn't found.
	 */
	public static String findString(final String key) {
		log.info("findString - key: " + key);
		// Each element of the vector is one candidate map, with keys value, hosts, host/mask or
		// sentinelFile. The first map that applies wins, so the order of the entries decides
		// between overlapping gates. A missing key gives null.
		final Vector configList = AppConfig.findVector(key);
		if(configList == null) return null;
		
		final Iterator iterator = configList.iterator();
		while(iterator.hasNext()) {
			// Every element must be a Map. Any other type throws ClassCastException, which is not
			// caught here and ends the search.
			final Map configMap = (Map) iterator.next();
			try {
				final String result = interpretGatedConfig(configMap);
				// A null result means either no gate matched or the map has no value. In both
				// cases the search moves on to the next entry.
				if(result == null) continue;
				return result;
			} catch(final UnknownHostException e) {
				log.info("Caught exception while evaluating config", e);
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private static String interpretGatedConfig(final Map configMap) throws UnknownHostException {
		final String value = (String) configMap.get("value");
		
		// The gates are ORed and short-circuit in this order. A map with none of hosts, host+mask
		// or sentinelFile never applies.
		if(	  matchSpecificHostList(configMap)
		   || matchGenericHostSpec(configMap)
		   || matchHostSentinelFileSpec(configMap)
		) return value;
		return null;	
	}
	
	
	@SuppressWarnings("unchecked")
	private static boolean matchSpecificHostList(final Map configMap) throws UnknownHostException {
		final String hosts = (String) configMap.get("hosts");
		if (hosts == null) return false;
		
		// Entries match as exact text against the local address string, after trimming spaces
		// around the commas. Host names never match, and IPv4 entries never match an IPv6 local
		// address.
		final String localHostString = InetAddress.getLocalHost().getHostAddress();	
		final String[] configHosts = hosts.split(",");
		for (final String configHost : configHosts) {
			log.info("matchSpecificHostList - localHostString: " + localHostString + ", configHost: " + configHost);
			if (configHost.trim().equals(localHostString)) return true;                                  
		}				
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private static boolean matchGenericHostSpec(final Map configMap) throws UnknownHostException {
		final String host = (String) configMap.get("host");
		final String mask = (String) configMap.get("mask");
		// Both host and mask are needed. Either one alone leaves this gate unmatched.
		if(host == null || mask == null) return false;
		
		try {
			final Inet4HostAddressAndMask addressAndMask = new Inet4HostAddressAndMask();
			addressAndMask.setHostAddress(host);
			addressAndMask.setNetworkMask(mask);
			// A malformed host or mask, or a local address that is not a dotted quad, throws a
			// RuntimeException. The catch below also takes an UnknownHostException, so every
			// failure here counts as no match.
			return addressAndMask.isMatch(InetAddress.getLocalHost().getHostAddress());
		} catch (final Exception e) {
			log.info("Caught exception while evaluating match", e);
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private static boolean matchHostSentinelFileSpec(final Map configMap) throws UnknownHostException {
		final String sentinelFile = (String) configMap.get("sentinelFile");
		if (sentinelFile == null) return false;
		// Only existence is tested, so a directory counts too. A relative path resolves against
		// the process working directory.
		return new File(sentinelFile).exists();
	}
}
