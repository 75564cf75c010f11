package s3.commons.net;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * Convenience methods for socket channels.
 */
public final class SocketChannels
{
	private static final Logger log = Logger.getLogger(SocketChannels.class);

	/**
	 * Closes the given socket channel.
	 * 
	 * @param aSocketChannel
	 */
	public static void quietClose(SocketChannel aSocketChannel)
	{
		try {
			if (aSocketChannel != null) {
				aSocketChannel.close();
			}
		}
		catch (IOException ioe) {
			log.debug("error closing socket channel", ioe);
		}
	}
	
	/**
	 * @param aSocketChannel socket channel to get the remote address from
	 * @return the remote address
	 */
	public static String remoteAddress(SocketChannel aSocketChannel) {
		if (aSocketChannel == null) {
			return "<null>";
		}
		Socket socket = aSocketChannel.socket();
		if (socket == null) {
			return "<null socket>";
		}
		SocketAddress socketAddress = socket.getRemoteSocketAddress();
		if (socketAddress == null) {
			return "<null remote socket>";
		}
		return socketAddress.toString();
	}
	
	
	private SocketChannels()
	{
	}
}
