public final class ByteBuffer {
	public int initialSize=10, length=0;
	public byte[] data=null;
}
