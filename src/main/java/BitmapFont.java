/*
 * Loads a bitmap font from a resource and draws single characters from it, either as runs of
 * filled rectangles or, with outlining on, as an ARGB pixel block passed through ColorShift and
 * OutlineBuilder. load() reads the whole resource and hands it to parseFontData. That method reads
 * the glyph size, the character table and one row word per glyph line, using 32-bit rows when
 * glyphs exceed 16 pixels. Drawing looks up the character's first row and paints one row per
 * screen line, and draws nothing unless every row byte was read.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class BitmapFont {

	char[] glyphMap;

	int glyphSize, bitsPerRow;

	short[] shortRows;
	int[] intRows;

	boolean is16Bit, loaded;

	int[] pixelBuffer;

	boolean useOutline = false;

	/**
	 * Sizes the buffer from available() and issues a single read, so the whole font must be
	 * reported as available at once.
	 */
	private void readStream(InputStream stream) throws IOException {
		byte[] data = new byte[stream.available()];

		stream.read(data);

		parseFontData(data);
	}

	private void parseFontData(byte[] data) {
		DataReader reader = new DataReader(data);

		glyphSize = reader.readInt();

		int chars = reader.readInt();
		glyphMap = new char[chars];

		for (int i = 0; i < chars; i++)
			glyphMap[i] = reader.readChar();

		// Glyphs up to 16 pixels are stored as 16-bit rows and larger ones as 32-bit rows, so
		// glyphSize 12 gives 12 shorts per glyph.
		is16Bit = glyphSize <= 16;
		bitsPerRow = is16Bit ? 16 : 32;

		// Holds one row word per glyph line; for example, 100 characters of size 12 need 100*12*2
		// = 2400 bytes.
		byte[] rows = new byte[chars * glyphSize * (is16Bit ? 2 : 4)];

		// When the data ends early this is false, and drawCharWithOptions then returns without
		// drawing.
		loaded = reader.read(rows) == rows.length;

		reader.release();

		if (is16Bit)
			shortRows = ByteArrays.toShorts(rows);
		else
			intRows = ByteArrays.toInts(rows);

		// The outlined path needs a glyphSize by glyphSize ARGB square, so useOutline must already
		// be set when parsing runs.
		if (useOutline)
			pixelBuffer = new int[glyphSize * glyphSize];
	}

	/**
	 * The new font is stored in SpriteSheet.font before reading, so after a read failure that
	 * field holds a font with loaded still false.
	 */
	public static void load() {
		InputStream stream = null;

		try {
			stream = "".getClass().getResourceAsStream("/FL12");
			SpriteSheet.font = new BitmapFont();
			SpriteSheet.font.readStream(stream);
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Returns the table position times glyphSize, which is the glyph's first row index, or -1 when
	 * the character is absent; position 0 yields 0 either way.
	 */
	private int indexOf(char c) {
		int result = -1;

		for (int i = 0; i < glyphMap.length; i++) {
			if (glyphMap[i] == c) {
				result = i;
				break;
			}
		}

		if (result > 0)
			return result * glyphSize;
		else
			return result;
	}

	/**
	 * Scans bits from the least significant one, merging consecutive set bits into one
	 * 1-pixel-high fillRect, so bits 0b0110 draw one rect at x+1 of width 2; the last-bit check
	 * flushes a run that reaches the end.
	 */
	private void drawRowBits(Graphics g, int rowBits, int x, int y) {
		int startX = 0, width = 0;

		for (int col = 0; col < bitsPerRow; col++) {
			if ((rowBits & 1 << col) == 0) {
				if (width > 0)
					g.fillRect(x + startX, y, width, 1);
				width = 0;
			} else {
				if (width++ == 0)
					startX = col;
				if (col >= bitsPerRow - 1)
					g.fillRect(x + startX, y, width, 1);
			}
		}
	}

	private void drawGlyphRows(Graphics g, int start, int x, int y) {
		for (int row = start; row < start + glyphSize; row++)
			drawRowBits(g, is16Bit ? shortRows[row] : intRows[row], x, y++);
	}

	/**
	 * Expands the glyph with the current colour forced opaque and transparent elsewhere,
	 * optionally recolours it with ColorShift and pads it with OutlineBuilder's shared buffer,
	 * then blits the chosen buffer with alpha.
	 */
	private void drawGlyphOutlined(Graphics g, int start, int x, int y, int shiftFlags, int outlineStyle) {
		int color = g.getColor() | 0xFF000000, offset = 0;

		for (int row = start; row < start + glyphSize; row++) {
			int rowBits = is16Bit ? shortRows[row] : intRows[row];

			for (int col = 0; col < glyphSize; col++)
				pixelBuffer[offset + col] = (rowBits & 1 << col) != 0 ? color : 0;

			offset += glyphSize;
		}

		int buffer[] = pixelBuffer, bufferSize = glyphSize;

		if (shiftFlags > 0)
			ColorShift.applyShift(pixelBuffer, glyphSize, glyphSize, color, shiftFlags);

		if (outlineStyle > -1) {
			OutlineBuilder.outline(pixelBuffer, glyphSize, outlineStyle);

			bufferSize = OutlineBuilder.bufferSize;
			buffer = OutlineBuilder.buffer;
		}

		g.drawRGB(buffer, 0, bufferSize, x, y, bufferSize, bufferSize, true);
	}

	private void drawCharWithOptions(Graphics g, char c, int x, int y, int shiftFlags, int outlineStyle) {
		if (!loaded)
			return;

		int start = indexOf(c);

		if (start < 0)
			return;

		// Any exception while drawing, such as an index past the row arrays, is swallowed so the
		// caller keeps going.
		try {
			if (useOutline)
				drawGlyphOutlined(g, start, x, y, shiftFlags, outlineStyle);
			else
				drawGlyphRows(g, start, x, y);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Shift flags 2 and outline style 4 only take effect when useOutline is set.
	 */
	public final void drawChar(Graphics g, char c, int x, int y) {
		drawCharWithOptions(g, c, x, y, 2, 4);
	}
}
