/**
 * Reads big-endian ints and chars in sequence from a byte array, with every read advancing one
 * shared position.
 */
public final class DataReader {

	byte[] data;

	int position;

	public DataReader(byte[] b) {
		data = b;
		position = 0;
	}

	private int readUnsignedByte() {
		return data[position++] & 0xFF;
	}

	public final int readInt() {
		return readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
	}

	public final char readChar() {
		return (char) (readUnsignedByte() << 8 | readUnsignedByte());
	}

	/**
	 * Copies up to buffer.length bytes from the current position and returns the count without
	 * moving position, so callers can detect a short source.
	 */
	public final int read(byte[] buffer) {
		int size = Math.min(buffer.length, data.length - position);

		System.arraycopy(data, position, buffer, 0, size);

		return size;
	}

	public final void release() {
		data = null;
	}
}
