/**
 * Packs a byte array into big-endian shorts or ints with the first byte most significant, so bytes
 * 0x12 0x34 become the short 0x1234.
 */
public final class ByteArrays {

	public static short[] toShorts(byte[] buffer) {
		short[] shorts = new short[buffer.length >> 1];

		for (int i = 0; i < buffer.length - 1; i += 2)
			shorts[i >> 1] = (short) ((buffer[i] & 0xFF) << 8 | buffer[i + 1] & 0xFF);

		return shorts;
	}

	public static int[] toInts(byte[] buffer) {
		int[] ints = new int[buffer.length >> 2];

		for (int i = 0; i < buffer.length - 1; i += 4)
			ints[i >> 2] = (buffer[i] & 0xFF) << 24 | (buffer[i + 1] & 0xFF) << 16 | (buffer[i + 2] & 0xFF) << 8
					| buffer[i + 3] & 0xFF;

		return ints;
	}
}
