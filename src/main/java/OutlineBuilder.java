/**
 * Copies a square glyph into a shared buffer with a one-pixel border and paints outline pixels
 * beside its opaque pixels; opaque glyph pixels always win over outline pixels. The result stays
 * in the static buffer and bufferSize for the caller to draw.
 */
final class OutlineBuilder {

	static int[] buffer;
	static int bufferSize;

	static int outlineColor = 0xFFFF6B00;

	private static void allocate(int size) {
		bufferSize = size + 2;
		buffer = new int[bufferSize * bufferSize];
	}

	public static void outline(int[] pixels, int size, int style) {
		// The buffer is sized only on the first call, so later calls must pass a size no larger
		// than that one.
		if (buffer == null)
			allocate(size);

		for (int k = 0; k < buffer.length; k++)
			buffer[k] = 0;

		// pos starts at buffer row 1, column 1, so source pixel (x,y) lands at (x+1,y+1); size 12
		// gives bufferSize 14 and pos 15.
		int base = 0, pos = bufferSize + 1, offset = 0;

		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				if (pixels[base + x] != 0) {
					int shift = pos + x;
					buffer[shift] = pixels[base + x];

					// style 4 outlines all four neighbours, 0..3 cast a diagonal shadow
					if (style == 4) {
						outlinePixel(shift - 1);
						outlinePixel(shift + 1);
						outlinePixel(shift - bufferSize);
						outlinePixel(shift + bufferSize);
					} else if (style == 0)
						outlinePixel(shift + bufferSize + 1);
					else if (style == 1)
						outlinePixel(shift + bufferSize - 1);
					else if (style == 2)
						outlinePixel(shift - bufferSize - 1);
					else if (style == 3)
						outlinePixel(shift - bufferSize + 1);
				}
			}

			base += size;
			pos += bufferSize;
		}
	}

	private static void outlinePixel(int pos) {
		if ((buffer[pos] & 0xFF000000) == 0)
			buffer[pos] = outlineColor;
	}
}
