/*
 * Closes sockets, server sockets, datagram sockets and streams so that no failure from closing
 * ever reaches the caller. Each overload returns at once on null, logs at debug level before
 * closing, and catches any Throwable from close, logging it at info level instead of rethrowing.
 */
package s3.commons.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

import s3.commons.log.S3Logger;

/**
 * The <code>Closer</code> closes some I/O primitives quietly.
 */
public class Closer {
    
    /**
     * One static logger shared by every overload.
     */
    private final static S3Logger log = new S3Logger();

    public static void closeQuietly(Socket socket) {      
        // A null argument is a no-op, so callers can pass a reference that may never have been
        // assigned.
        if (socket == null) {
            return;
        }
               
        try {
            log.debug("closeQuietly", "closing", "Socket", socket);
            socket.close();
        }
        catch (Throwable e) {
            // Catching Throwable rather than IOException means runtime exceptions and Errors from
            // close are also logged and swallowed.
            log.info("closeQuietly", "closing", "Socket", socket, "Throwable", e);
        }
    }
    
    public static void closeQuietly(ServerSocket serverSocket) {      
        if (serverSocket == null) {
            return;
        }
               
        try {
            log.debug("closeQuietly", "closing", "ServerSocket", serverSocket);
            serverSocket.close();
        }
        catch (Throwable e) {
            log.info("closeQuietly", "closing", "ServerSocket", serverSocket, "Throwable", e);
        }
    }
    
    public static void closeQuietly(DatagramSocket datagramSocket) {      
        if (datagramSocket == null) {
            return;
        }
               
        try {
            log.debug("closeQuietly", "closing", "DatagramSocket", datagramSocket);
            // DatagramSocket.close declares no checked exception, so this catch only ever receives
            // unchecked throwables.
            datagramSocket.close();
        }
        catch (Throwable e) {
            log.info("closeQuietly", "closing", "DatagramSocket", datagramSocket, "Throwable", e);
        }
    }
    
    public static void closeQuietly(InputStream inputStream) {      
        // The null check sits before the try, so a null stream produces no log entry at all.
        if (inputStream == null) {
            return;
        }
               
        try {
            log.debug("closeQuietly", "closing", "InputStream", inputStream);
            inputStream.close();
        }
        catch (Throwable e) {
            log.info("closeQuietly", "closing", "InputStream", inputStream, "Throwable", e);
        }
    }
    
    public static void closeQuietly(OutputStream outputStream) {      
        if (outputStream == null) {
            return;
        }
               
        try {
            log.debug("closeQuietly", "closing", "OutputStream", outputStream);
            outputStream.close();
        }
        catch (Throwable e) {
            log.info("closeQuietly", "closing", "OutputStream", outputStream, "Throwable", e);
        }
    }            
}
