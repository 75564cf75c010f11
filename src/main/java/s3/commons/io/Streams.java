package s3.commons.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class Streams {
    
    
    private static final int BUFFER_SIZE = 4096;
    
    private Streams() {
        
    }
    
    /**
     * Wrap the given source {@code byte[]} in a {@link BufferedReader}
     * using the platform default charset.
     * 
     * @param aBytes Input byte array
     * @return {@link BufferedReader}
     */
    public static BufferedReader getBufferedReader(byte[] aBytes) {
        if(aBytes == null) {
            throw new NullPointerException("source byte array cannot be NULL");
        }
        
        return new BufferedReader(
                new InputStreamReader(new ByteArrayInputStream(aBytes)));
    }
    
    /**
     * Read {@code byte} data from the given source {@link InputStream}.
     * Returns a new {@link String} containing the data consumed from 
     * the input-stream, decoded with the platform default charset.
     * <p>
     * {@code anInputStream} is closed when this method completes.
     * 
     * @param anInputStream Input Stream 
     * @return {@link String}
     * @throws IOException
     */
    public static String toString(final InputStream anInputStream) throws IOException {
        if(anInputStream == null) {
            throw new NullPointerException("null input stream");
        }
        
        byte[] fileBytes = toByteArray(anInputStream);
        
        // Guessing charset from InputStream's contents is out of the scope of 
        // this method.
        return new String(fileBytes);
    }
    
    /**
     * Read {@code byte} data from the given source {@link InputStream}.
     * {@code anInputStream} is closed when this method completes.
     * @param anInputStream Input Stream 
     * @return {@code byte[]}
     * @throws IOException
     */
    public static byte[] toByteArray(final InputStream anInputStream) throws IOException {
        if(anInputStream == null) {
            throw new NullPointerException("Null input stream");
        }
        
        int size = anInputStream.available();
        ByteArrayOutputStream baos = null;
        
        if(size != 0) {
            baos = new ByteArrayOutputStream(size);
        } else {
            baos = new ByteArrayOutputStream();
        }
        
        try {
            copyStream(anInputStream, baos);
        } finally {
            anInputStream.close();
        }
        
        return baos.toByteArray();
    }
    
    /**
     * <p>Read from the given input-stream {@code anInput},
     * and write into the given output-stream {@code anOutput}
     * the read data.</p>
     * <p>Closing this two parameters is responsibility of the caller.</p>
     * @param anInput Data in
     * @param anOutput Data out
     * @return Number of copied bytes.
     * @throws IOException On errors reading or writing data through the
     * given streams.
     */
    public static int copyStream(InputStream anInput, OutputStream anOutput) throws IOException {
        
        InputStream inputStream = new BufferedInputStream(anInput, BUFFER_SIZE);
        OutputStream outputStream = new BufferedOutputStream(anOutput, BUFFER_SIZE);
        
        int len;
        int totalBytes = 0;
        final byte[] buffer = new byte[BUFFER_SIZE];
        
        while((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
            totalBytes+=len;
        }
        
        outputStream.flush();
        
        return totalBytes;
    }
    
    /**
     * Read <code>length</code> bytes from the given InputStream. If we have less than
     * <code>length</code> bytes left, we will return as much as we can.
     *
     * @param is          the InputStream object
     * @param length      the number of bytes you want to read from the input stream,
     *                    or -1 to read until end of stream
     * @param readAll     specifies whether we want to check if the all the bytes are
     *                    read. If set to true, an EOFException is thrown when fewer
     *                    than <code>length</code> bytes could be read.
     * @return            buffer with all read bytes. If no bytes left in the input stream
     *                    this will be an empty buffer
     */
    public static byte[] readFully(InputStream is, int length, boolean readAll)
        throws IOException {

        byte[] buffer = new byte[BUFFER_SIZE];
        
        int remainingLength;
        if (length == -1) {
          remainingLength = Integer.MAX_VALUE;
        } else if (length < -1) {
          throw new IllegalArgumentException("expected length should be larger than or equal to -1");
        } else {
          remainingLength = length;
        }

        if (remainingLength == Integer.MAX_VALUE) {
          readAll = false;
        }

        ByteBufferOutputStream data = new ByteBufferOutputStream();

        try {
            while (remainingLength > 0) {
                int readInLength =
                    is.read(buffer, 0, (remainingLength < buffer.length) ? remainingLength : buffer.length);
                if (readInLength == -1) {
                    break;
                }
                data.write(buffer, 0, readInLength);
                remainingLength -= readInLength;
            }

            byte[] retVal = data.toByteArray();
            if (readAll && length != retVal.length) {
                throw new EOFException("Premature EOF. Expected number of bytes:" + length
                    + ", received:" + retVal.length);
            }
            return retVal;
        } finally {
            data.close();
        }
      }
}
