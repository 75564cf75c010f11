package s3.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends ByteArrayOutputStream {
  private boolean toByteBufferCalled = false;
  
  public ByteBufferOutputStream() {
    super();
  }
  
  public ByteBufferOutputStream(int size) {
    super(size);
  }
  
  private void failOnByteBufferCalled() {
    if (toByteBufferCalled) {
      throw new IllegalStateException("toByteBuffer() was already called, stream is unusable");
    }
  }
  
  @Override
  public void write(byte[] b, int off, int len) {
    failOnByteBufferCalled();
    super.write(b, off, len);
  }
  
  @Override
  public void write(int b) { 
    failOnByteBufferCalled(); 
    super.write(b); 
  }
  
  @Override
  public void write(byte[] b) throws IOException {
    failOnByteBufferCalled();
    super.write(b);
  }
  
  /**
   * Obtain this stream's byte buffer directly.
   * 
   * @return This stream's byte buffer
   */
  public byte[] getBuf() {
    return buf;
  }

  /**
   * Create and return a ByteBuffer containing this stream's data.
   * This method also marks this stream unusable; later writes
   * or calls to this method will result in an exception.
   * 
   * @return A ByteBuffer containing this stream's data.
   */
  public ByteBuffer toByteBuffer() {
    failOnByteBufferCalled();
    toByteBufferCalled = true;
    return ByteBuffer.wrap(buf, 0, count);
  }
}
