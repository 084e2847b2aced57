/*
 * Reads and writes a record store as one flat byte record, with a cursor that advances through
 * fixed-size fields. open loads record 1 for reading or allocates a 1024-byte buffer for writing.
 * close writes the bytes up to the cursor back as the single record and releases the store. Values
 * must be read back in the same order and sizes they were written.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStream {

	private RecordStore store = null;
	private int position = 0;
	private boolean writing = false;
	public byte[] buffer = null;

	public final boolean open(String name, boolean write) {
		position = 0;
		writing = write;
		try {
			store = RecordStore.openRecordStore(name, write);
		} catch (RecordStoreException ex) {
			return false;
		}
		// No bounds are checked, so writing beyond 1024 bytes, or reading past the loaded record,
		// throws an index exception.
		if (write)
			buffer = new byte[1024];
		else
			try {
				buffer = store.getRecord(1);
			} catch (RecordStoreException ex) {
				close();
				return false;
			}
		return true;
	}

	public final void close() {
		try {
			// Replaces record 1 when the store holds exactly one record and otherwise appends a
			// new one; any failure is ignored.
			if (writing)
				if (store.getNumRecords() == 1)
					store.setRecord(1, buffer, 0, position);
				else
					store.addRecord(buffer, 0, position);
		} catch (RecordStoreException ex) {
		}
		try {
			store.closeRecordStore();
			store = null;
		} catch (RecordStoreException ex) {
		}
		buffer = null;
	}

	public final boolean readBoolean() {
		// Only a stored value of exactly 1 reads as true; any other number reads as false.
		if (readInt() == 1)
			return true;
		return false;
	}

	public final int readInt() {
		int value = decodeInt(buffer, position);
		position += 4;
		return value;
	}

	public final void readInts(int[] values) {
		for (int idx = 0; idx < values.length; idx++)
			values[idx] = readInt();
	}

	// big-endian 32-bit value
	public final int decodeInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16)
				+ ((bytes[offset + 2] & 0xff) << 8) + (bytes[offset + 3] & 0xff);
	}

	public final void readBytes(byte[] b) {
		System.arraycopy(buffer, position, b, 0, b.length);
		position += b.length;
	}

	public final String readString(int length) {
		byte[] buf = new byte[length];
		readBytes(buf);
		return new String(buf).trim();
	}

	public final void writeBoolean(boolean b) {
		writeInt(b ? 1 : 0);
	}

	public final void writeInt(int i) {
		encodeInt(buffer, position, i);
		position += 4;
	}

	public final void encodeInt(byte[] bytes, int offset, int value) {
		// Writes the most significant byte first, so 258 becomes 0, 0, 1, 2.
		bytes[offset + 3] = (byte) (value & 0xff);
		bytes[offset + 2] = (byte) ((value >> 8) & 0xff);
		bytes[offset + 1] = (byte) ((value >> 16) & 0xff);
		bytes[offset + 0] = (byte) ((value >> 24) & 0xff);
	}

	public final void writeInts(int[] values) {
		for (int idx = 0; idx < values.length; idx++)
			writeInt(values[idx]);
	}

	public final void writeBytes(byte[] b) {
		System.arraycopy(b, 0, buffer, position, b.length);
		position += b.length;
	}

	public final void writeString(String str, int length) {
		// Pads with zero bytes to the fixed width, and readString's trim removes that padding; the
		// string's bytes must not exceed length.
		byte[] tmp = new byte[length];
		System.arraycopy(str.getBytes(), 0, tmp, 0, str.getBytes().length);
		writeBytes(tmp);
	}
}
