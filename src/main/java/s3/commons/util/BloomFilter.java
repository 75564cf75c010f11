/*
 * Implements a Bloom filter whose bit array is split across several byte buffers, each guarded by
 * its own monitor, so threads touching different buffers do not block each other. Callers supply
 * the hash values for a key, and each hash selects one bit: add sets those bits and contains
 * checks them. Atomic counters of keys and set bits are kept alongside the buffers.
 */
package s3.commons.util;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class BloomFilter {
   private final ByteBuffer[] buffers;
   private final long bitsPerBuffer;
   private final AtomicLong keys = new AtomicLong();
   private final AtomicLong bits = new AtomicLong();

   /**
    * Example: new BloomFilter(2, 4) gives two 4-byte buffers of 32 bits each, 64 bits in total.
    */
   public BloomFilter(int locks, int bytesPerLock) {
      this.buffers = new ByteBuffer[locks];
      for (int i=0;i<this.buffers.length;i++) {
         this.buffers[i] = this.allocateBuffer(bytesPerLock);
      }

      this.bitsPerBuffer = bytesPerLock * 8;
   }

   /**
    * Overridable so a subclass can choose how each buffer is allocated.
    */
   protected ByteBuffer allocateBuffer(int size) {
      return ByteBuffer.allocate(size);
   }

   /**
    * Zeroes every buffer under its lock in 8192-byte chunks starting at position 0; a 20000-byte
    * buffer takes two full chunks and then 3616 bytes. Returns the key count taken at the start
    * plus any keys counted by adds that ran during the zeroing.
    */
   public long clear() {
      final long cleared = this.keys.getAndSet(0);
      this.bits.set(0);

      for (int i=0;i<this.buffers.length;i++) {
         byte[] zeros = new byte[8192];

         synchronized(this.buffers[i]) {
            // Relative puts advance the position, but add and contains use absolute indexes, so
            // moving the position does not affect them.
            this.buffers[i].position(0);

            while (this.buffers[i].remaining() > zeros.length) {
               this.buffers[i].put(zeros);
            }

            if (this.buffers[i].remaining() > 0) {
               this.buffers[i].put(zeros,0,this.buffers[i].remaining());
            }
         }
      }

      this.bits.set(0);

      return cleared + this.keys.getAndSet(0);
   }

   public int add(long[] hashes) {
      int bitsSet = 0;

      for (long hash: hashes) {
         long d,q,r;
         int byteOffset,bitMask,bufferOffset,value;

         // Clearing the sign bit keeps every index non-negative. Example with 32 bits per buffer
         // and 2 buffers: hash 70 gives q=2 and r=6, so byte 0, mask 64, and buffer 2 % 2 = 0.
         d = hash & Long.MAX_VALUE;
         q = d / this.bitsPerBuffer;
         r = d - (q * this.bitsPerBuffer);

         byteOffset = (int)(r >> 3);
         bitMask = (1 << (int)(r & 7));
         bufferOffset = (int) (q % this.buffers.length);

         synchronized(this.buffers[bufferOffset]) {
            value = this.buffers[bufferOffset].get(byteOffset);
            value = value & 0xFF;

            if ((value & bitMask) == 0) {
               bitsSet++;
               this.bits.incrementAndGet();
               this.buffers[bufferOffset].put(byteOffset, (byte)(value | bitMask));
            }
         }
      }

      // A key is counted only if it set at least one new bit, so a key whose bits were all already
      // set is not counted.
      if (bitsSet > 0) {
         this.keys.incrementAndGet();
      }

      return bitsSet;
   }

   /**
    * Stops at the first clear bit; an empty hash array returns true.
    */
   public boolean contains(long[] hashes) {
      for (long hash: hashes) {
         long d,q,r;
         int byteOffset,bitMask,bufferOffset,value;

         d = hash & Long.MAX_VALUE;
         q = d / this.bitsPerBuffer;
         r = d - (q * this.bitsPerBuffer);

         byteOffset = (int)(r >> 3);
         bitMask = (1 << (int)(r & 7));
         bufferOffset = (int) (q % this.buffers.length);

         synchronized(this.buffers[bufferOffset]) {
            value = this.buffers[bufferOffset].get(byteOffset);
            value = value & 0xFF;

            if ((value & bitMask) == 0) {
               return false;
            } 
         }
      }

      return true;
   }

   public long getKeyCount() {
      return this.keys.get();
   }

   public long getSetBitCount() {
      return this.bits.get();
   }

   public long getTotalBitCount() {
      return this.buffers.length * this.bitsPerBuffer;
   }
}
