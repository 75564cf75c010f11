/*
 * Tests the Streams helpers, which read whole streams, copy between streams and close the input
 * when done. Also tests readFully's length rules, ByteBufferOutputStream's one-time handoff of its
 * buffer, and Closer, which closes sockets and streams while ignoring nulls and close failures.
 */
package s3.commons.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IoTest {
    /** An input stream that remembers whether it was closed. */
    static class TrackedInputStream extends ByteArrayInputStream {
        boolean closed;

        TrackedInputStream(String text) {
            super(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void close() throws IOException {
            closed = true;
        }
    }

    /**
     * Builds a stream of n bytes counting 0, 1, 2 and so on, wrapping every 256 through the byte
     * cast.
     */
    private static InputStream bytes(int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            data[i] = (byte) i;
        }
        return new ByteArrayInputStream(data);
    }

    @Test
    public void streamsReadCopyAndClose() throws IOException {
        TrackedInputStream in = new TrackedInputStream("hello\nworld");
        // toString reads to the end and closes the input, as the closed flag shows.
        assertEquals("hello\nworld", Streams.toString(in));
        assertTrue(in.closed);

        TrackedInputStream raw = new TrackedInputStream("abc");
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), Streams.toByteArray(raw));
        assertTrue(raw.closed);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copyStream returns the number of bytes it copied.
        assertEquals(10000, Streams.copyStream(bytes(10000), out));
        assertEquals(10000, out.size());

        assertEquals("world", Streams.getBufferedReader("hello\nworld".getBytes()).lines().skip(1).findFirst().get());
        // With a length of 3, only 3 of 10 bytes are read. With -1, reading goes to the end: 9000
        // bytes.
        assertEquals(3, Streams.readFully(bytes(10), 3, true).length);
        assertEquals(9000, Streams.readFully(bytes(9000), -1, true).length);
    }

    @Test
    public void readFullyErrors() throws IOException {
        // With false, a short stream gives back the 5 bytes it has. With true, the same case
        // throws EOFException.
        assertEquals(5, Streams.readFully(bytes(5), 8, false).length);
        try {
            Streams.readFully(bytes(5), 8, true);
            fail("short stream accepted");
        } catch (EOFException expected) {
        }
        // A length of -2 is refused, unlike -1.
        try {
            Streams.readFully(bytes(5), -2, false);
            fail("length -2 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void byteBufferOutputStreamIsUnusableAfterToByteBuffer() throws IOException {
        // The starting capacity of 2 grows to hold the 4 bytes written.
        ByteBufferOutputStream out = new ByteBufferOutputStream(2);
        out.write("abc".getBytes(StandardCharsets.UTF_8));
        out.write('d');
        // The buffer is handed over positioned at its start. After that, writing or asking again
        // throws IllegalStateException.
        ByteBuffer buffer = out.toByteBuffer();
        assertEquals(4, buffer.remaining());
        assertEquals('a', buffer.get());
        try {
            out.write('e');
            fail("write accepted");
        } catch (IllegalStateException expected) {
        }
        try {
            out.toByteBuffer();
            fail("second toByteBuffer accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void closerClosesQuietly() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A server socket on a free loopback port with a backlog of 1, an unconnected client
        // socket, and a loopback datagram socket.
        ServerSocket server = new ServerSocket(0, 1, loopback);
        Socket socket = new Socket();
        DatagramSocket datagram = new DatagramSocket(0, loopback);
        TrackedInputStream in = new TrackedInputStream("x");
        // Its close always throws, which closeQuietly must swallow.
        OutputStream failing = new OutputStream() {
            public void write(int b) {
            }

            @Override
            public void close() throws IOException {
                throw new IOException("cannot close");
            }
        };

        Closer.closeQuietly(server);
        Closer.closeQuietly(socket);
        Closer.closeQuietly(datagram);
        Closer.closeQuietly(in);
        Closer.closeQuietly(failing);
        // The casts pick each null-taking overload, and none of them may throw.
        Closer.closeQuietly((Socket) null);
        Closer.closeQuietly((ServerSocket) null);
        Closer.closeQuietly((DatagramSocket) null);
        Closer.closeQuietly((InputStream) null);
        Closer.closeQuietly((OutputStream) null);
        // Every real resource ends up closed.
        assertTrue(server.isClosed() && socket.isClosed() && datagram.isClosed() && in.closed);
    }
}
