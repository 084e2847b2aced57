/**
 * Holds a byte array, a current index and an initial size value.
 */
public final class ByteBuffer {
	public int initialSize=10, index=0;
	public byte[] data=null;
}
