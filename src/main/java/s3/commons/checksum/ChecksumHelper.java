package s3.commons.checksum;

import java.util.List;

public class ChecksumHelper {

 // do a checksum across all the attributes.
    // do this to validate that if the attributes are not rebuild correctly, an exception is thrown because they don't match own as they
    // came off of s3.
    public static int calculateChecksum(byte[] keyBytes, byte[] inodeBytes, byte[] timestampBytes){
		int keyLength = (keyBytes != null) ? keyBytes.length : 0;
		int inodeLength = (inodeBytes != null) ? inodeBytes.length : 0;
		// Only the concatenated bytes are checksummed, in the order key, inode, timestamp. A null
		// key or inode counts as empty, but timestampBytes must not be null.
		byte[] finalBytes = new byte[keyLength + inodeLength + timestampBytes.length];
	    if (keyBytes != null)
	    	System.arraycopy(keyBytes,0,finalBytes,0,keyLength);

	    if (inodeBytes != null)
	    	System.arraycopy(inodeBytes,0,finalBytes,keyLength,inodeLength);

	    System.arraycopy(timestampBytes,0,finalBytes,keyLength + inodeLength,timestampBytes.length);

	    return S3RecordChecksum.checksumInteger(finalBytes);
	}

    /**
     * A null list counts as no keys. A null element in the list, or a null timestampBytes, throws
     * NullPointerException.
     */
    public static int calculateChecksum(final List<byte[]> keys, byte[] timestampBytes) {
		int totalKeys = (keys != null) ? keys.size() : 0;
		int totalKeysSize = 0;
		// The first pass sizes the buffer exactly, so the copy loop fills it without gaps.
		for (int i = 0; i < totalKeys; i++)
			totalKeysSize += keys.get(i).length;
		byte[] finalBytes = new byte[totalKeysSize+timestampBytes.length];
		int offset = 0;
		for (int i = 0; i < totalKeys; i++) {
			System.arraycopy(keys.get(i),0,finalBytes,offset,keys.get(i).length);
			offset += keys.get(i).length;
		}
	    System.arraycopy(timestampBytes,0,finalBytes,offset,timestampBytes.length);

	    return S3RecordChecksum.checksumInteger(finalBytes);
	}
}
