/*
 * Exercises SpriteSheet, SpriteNode, BitmapFont, ColorShift and OutlineBuilder on their own.
 * Sheets are built in memory as little-endian byte streams of 4x2 modules, loaded, and their
 * decoded or drawn pixels compared with PATTERN. The text tests use the game's first loaded font,
 * whose glyph sizes are noted below, and the number tests read the static buffer that SpriteSheet
 * writes into. Host.start still runs first, so those fonts exist.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {

	/**
	 * Opaque ARGB values that getRGB results are compared against directly.
	 */
	static final int RED = 0xFFF80000, GREEN = 0xFF00F800, BLUE = 0xFF0000F8;

	// one row of 4 and one of 4: red x3, green, blue x3, clear
	static final int[] PATTERN = { RED, RED, RED, GREEN, BLUE, BLUE, BLUE, 0 };

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/**
	 * Writes the low 8 bits of v and then the next 8, giving a little-endian 16-bit value.
	 */
	static void shorts(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
	}

	/**
	 * A sheet of `modules` 4x2 modules sharing one pixel data, frame i showing module i at (0, 0),
	 * and one sequence: frame 0, then frame 0 three pixels right and mirrored.
	 */
	static byte[] sheet(int format, int modules, int[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shorts(out, 0);
		shorts(out, 0);
		shorts(out, 0x100);
		shorts(out, modules);
		// Every module is 4 wide and 2 high, the size PATTERN fills.
		for (int i = 0; i < modules; i++) {
			out.write(4);
			out.write(2);
		}
		shorts(out, modules);
		for (int i = 0; i < modules; i++) {
			out.write(i);
			shorts(out, 0);
			out.write(0);
		}
		shorts(out, modules);
		for (int i = 0; i < modules; i++) {
			shorts(out, 1);
			shorts(out, i);
		}
		for (int i = 0; i < modules * 4; i++)
			out.write(0);
		int[] steps = { 0, 1, 0, 0, 0, 0, 2, 3, 0, 1 };
		shorts(out, 2);
		for (int i = 0; i < steps.length; i++)
			out.write(steps[i]);
		shorts(out, 1);
		shorts(out, 2);
		shorts(out, 0);
		shorts(out, 0x5515);
		out.write(1);
		out.write(4);
		int[] colours = { 0, 0xFC00, 0x83E0, 0x801F };
		for (int i = 0; i < 4; i++)
			shorts(out, colours[i]);
		shorts(out, format);
		// Each module gets its own copy of the same data, preceded by its byte count as a 16-bit
		// value.
		for (int m = 0; m < modules; m++) {
			shorts(out, data.length);
			for (int i = 0; i < data.length; i++)
				out.write(data[i]);
		}
		return out.toByteArray();
	}

	static SpriteSheet load(int format, int modules, int[] data) {
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(sheet(format, modules, data), 0, 0, -1);
		sheet.buildBounds();
		return sheet;
	}

	static int[] pixels(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	@Test
	public void everyPixelFormatDecodesItsRuns() {
		// Each row is a pixel format code followed by its data bytes, and all six rows must decode
		// to the same PATTERN.
		int[][] formats = { { 22018, 1, 1, 1, 2, 3, 3, 3, 0 }, { 25840, 9, 2, 11, 0 },
				{ 10225, 131, 1, 2, 131, 3, 0 }, { 22258, 3, 1, 130, 2, 3, 2, 3, 129, 0 },
				{ 5632, 0x11, 0x12, 0x33, 0x30 }, { 1024, 0x56, 0xFC } };
		for (int f = 0; f < formats.length; f++) {
			int[] data = new int[formats[f].length - 1];
			System.arraycopy(formats[f], 1, data, 0, data.length);
			SpriteSheet sheet = load(formats[f][0], 1, data);
			sheet.createImages(0, 0, -1, -1);
			assertArrayEquals("format " + formats[f][0], PATTERN, pixels(sheet.imageCache[0][0]));
		}
		// 0xB2 is 10110010 in binary, and the expected row is RED wherever a bit is set, reading
		// from the highest bit.
		SpriteSheet bits = load(512, 1, new int[] { 0xB2 });
		bits.createImages(0, 0, -1, -1);
		assertArrayEquals(new int[] { RED, 0, RED, RED, 0, 0, RED, 0 }, pixels(bits.imageCache[0][0]));
		// a frame range keeps just those frames' pixels
		SpriteSheet part = new SpriteSheet();
		// Two modules are loaded, keeping only frame 1: pixelData holds its 8 bytes, frame 0 has
		// offset -1 and frame 1 starts at 0.
		part.load(sheet(22018, 2, new int[] { 1, 1, 1, 2, 3, 3, 3, 0 }), 0, 1, 1);
		assertEquals(8, part.pixelData.length);
		assertEquals(-1, part.frameDataOffset[0]);
		assertEquals(0, part.frameDataOffset[1]);
		part.clearCache();
		assertNull(part.pixelData);
	}

	@Test
	public void framesAndSequencesDrawWithTheirFlips() {
		SpriteSheet sheet = load(22018, 1, new int[] { 1, 1, 1, 2, 3, 3, 3, 0 });
		Image image = Image.createImage(20, 2);
		Graphics g = image.getGraphics();
		// Frame 0 drawn plain at x 0 puts green at column 3. With flag 1 at x 10 it covers columns
		// 6 to 9 with the row reversed, giving green, red, red, red.
		sheet.drawFrame(g, 0, 0, 0, 0);
		sheet.drawFrame(g, 0, 10, 0, 1);
		// Step 1's offset of 3 moves the anchor to 15, and its flip draws columns 11 to 14
		// reversed. Row 1 (blue, blue, blue, clear) therefore gives blue at column 12, index 32.
		sheet.drawSequence(g, 0, 1, 12, 0, 0);
		int[] p = pixels(image);
		assertEquals(GREEN, p[3]);
		// mirrored: drawn left of x, the row reversed
		assertEquals(GREEN, p[6]);
		assertEquals(RED, p[7]);
		// the step's own offset and flip
		assertEquals(GREEN, p[11]);
		assertEquals(RED, p[14]);
		assertEquals(BLUE, p[20 + 12]);
		int[] bounds = new int[4];
		// The bounds run from -7 to -3 across and 0 to 2 down, spanning the module's 4 by 2.
		sheet.fillSequenceBounds(bounds, 0, 1, 0, 0, 0x20);
		assertArrayEquals(new int[] { -7, 0, -3, 2 }, bounds);
	}

	@Test
	public void framesMissingAnImageDecodeIntoTheRingOfAHundred() {
		SpriteSheet.initCache();
		SpriteSheet sheet = load(22018, 101, new int[] { 1, 1, 1, 2, 3, 3, 3, 0 });
		Image image = Image.createImage(4, 2);
		// After frames 0 to 99 are drawn, frame 0's image is gone while frames 1 and 99 remain.
		// Drawing frame 0 again restores it and evicts frame 1.
		for (int i = 0; i < 100; i++)
			sheet.drawFrameImage(image.getGraphics(), i, 0, 0, 0);
		assertNull(sheet.imageCache[0][0]);
		assertNotNull(sheet.imageCache[0][1]);
		assertNotNull(sheet.imageCache[0][99]);
		// Index 5 is row 1, column 1 of the last frame drawn, which is blue in PATTERN.
		assertEquals(BLUE, pixels(image)[5]);
		sheet.drawFrameImage(image.getGraphics(), 0, 0, 0, 0);
		assertNotNull(sheet.imageCache[0][0]);
		assertNull(sheet.imageCache[0][1]);
	}

	@Test
	public void nodePlaysItsLoopsAndHoldsTheLastStep() {
		SpriteNode node = new SpriteNode();
		node.sheet = load(22018, 1, new int[] { 1, 1, 1, 2, 3, 3, 3, 0 });
		// The sequence plays two loops: the first step lasts 327 ticks and the second 654. Another
		// 327 + 654 therefore finishes it, with the last step (subframe 1) held.
		node.start(0, 2);
		assertEquals(327, node.ticksLeft);
		node.advance(327);
		assertEquals(1, node.subFrame);
		node.advance(654);
		assertEquals(0, node.subFrame);
		assertFalse(node.finished);
		node.advance(327 + 654);
		assertTrue(node.finished);
		assertEquals(1, node.subFrame);
		node.x = 5;
		// A loop count of -1 never finishes, so twenty advances of 500 leave it running. render at
		// x 5 gives 5 to 9 across and 0 to 2 down.
		node.start(0, -1);
		assertArrayEquals(new int[] { 5, 0, 9, 2 }, node.render());
		for (int i = 0; i < 20; i++)
			node.advance(500);
		assertFalse(node.finished);
	}

	// glyphs of the placeholder fonts: 'a' 7 wide and rows 6..10, 'b' 2, 'c' 3, 'd' 4, 'e' 5 wide and
	// rows 2..10, 'f' 6, '.' 4; one pixel between glyphs, 4 for a space, 14 a line
	static final int GLYPH = 0xF8B000;

	@Test
	public void linesMeasureAndDrawFromTheirAnchor() {
		SpriteSheet font = Game.fonts[0];
		// Three lines of 14 give a height of 42. The widest line is "ef" at 5 + 1 + 6 = 12,
		// against 10 for "ab" and 8 for "cd".
		font.setText("ab\ncd\nef".getBytes(), 0, 8);
		assertEquals(42, SpriteSheet.textHeight);
		assertEquals(12, SpriteSheet.textWidth);
		Image image = Image.createImage(40, 100);
		// 0x20 | 1 is Graphics.BOTTOM | HCENTER. The 42-high block ends at y 100, so it starts at
		// 58, and being 12 wide around x 10 it starts at column 4. 'a' is inked from row 6, giving
		// row 64, and 'e' on the third line, 28 rows lower, is inked from row 2.
		font.drawTextLine(image.getGraphics(), "ab\ncd\nef", 10, 100, 0x20 | 1);
		int[] p = pixels(image);
		assertEquals(GLYPH, p[64 * 40 + 4] & 0xFFFFFF);
		assertEquals(0xFFFFFF, p[63 * 40 + 4] & 0xFFFFFF);
		assertEquals(GLYPH, p[(58 + 28 + 2) * 40 + 4] & 0xFFFFFF);
		// a code one past a short char map measures as glyph 0
		SpriteSheet sheet = load(22018, 1, new int[] { 1, 1, 1, 2, 3, 3, 3, 0 });
		// '@' is code 64, one past the end of a 64-entry map.
		sheet.charMap = new byte[64];
		sheet.textSpacing = font.textSpacing;
		sheet.setText("@".getBytes(), 0, 1);
		assertEquals(4, SpriteSheet.textWidth);
	}

	@Test
	public void paragraphsWrapAtSpacesLongWordsAndBeforePunctuation() {
		SpriteSheet font = Game.fonts[0];
		// lines 14 high with the font's gap of 2 between them
		assertEquals(3 * 16 - 2, font.measureParagraphHeight("aaa bbb ccc".getBytes(), 25));
		assertEquals(23, SpriteSheet.textWidth);
		// Eight a's with no space break by width alone, into lines of 3, 3 and 2.
		assertEquals(3 * 16 - 2, font.measureParagraphHeight("aaaaaaaa".getBytes(), 25));
		Image image = Image.createImage(40, 60);
		// Two lines of 14 with a gap of 2 make the returned height of 30.
		assertEquals(30, font.drawWrappedParagraph(image.getGraphics(), "aaa.bbb".getBytes(), 0, 0, 25, 0));
		int[] p = pixels(image);
		// "aa" on the first line: the full stop does not start the second, "a.bbb"
		assertEquals(GLYPH, p[8 * 40 + 12] & 0xFFFFFF);
		assertEquals(0xFFFFFF, p[8 * 40 + 18] & 0xFFFFFF);
		assertEquals(GLYPH, p[(16 + 9) * 40 + 9] & 0xFFFFFF);
	}

	@Test
	public void numbersAreWrittenRightAlignedWithTheirSign() {
		// The buffer is filled from the right, so "-42" ends at index 20 and starts at 17.
		SpriteSheet.formatInt(-42);
		assertEquals(17, SpriteSheet.rangeStart);
		assertEquals("-42", new String(SpriteSheet.numberBuffer, 17, 3));
		// The second argument is where the digits end, so 705 written up to index 5 starts at 2.
		SpriteSheet.writeDigits(705, 5);
		assertEquals(2, SpriteSheet.rangeStart);
		assertEquals("705", new String(SpriteSheet.numberBuffer, 2, 3));
		// rangeStart and rangeEnd are static, so they are set back to -1 before other tests run.
		SpriteSheet.rangeStart = SpriteSheet.rangeEnd = -1;
	}

	@Test
	public void wideCharactersUseTheBitmapFontWithAnOutline() throws Exception {
		// readStream is private, so it is reached by reflection and fed the FL12 resource
		// directly.
		Method read = BitmapFont.class.getDeclaredMethod("readStream", new Class[] { InputStream.class });
		read.setAccessible(true);
		BitmapFont bitmap = new BitmapFont();
		read.invoke(bitmap, new Object[] { Game.class.getResourceAsStream("/FL12") });
		assertTrue(bitmap.loaded);
		SpriteSheet.font = bitmap;
		Image image = Image.createImage(40, 40);
		// The euro sign is drawn through the bitmap font: column 25 takes colorTable[0][0], column
		// 30 is 0x280808 and column 32 stays white.
		Game.fonts[0].drawTextLine(image.getGraphics(), "\u20ac", 20, 20, 0);
		int[] p = pixels(image);
		assertEquals(SpriteSheet.colorTable[0][0], p[26 * 40 + 25] & 0xFFFFFF);
		assertEquals(0x280808, p[26 * 40 + 30] & 0xFFFFFF);
		assertEquals(0xFFFFFF, p[26 * 40 + 32] & 0xFFFFFF);
	}

	@Test
	public void colourShiftStepsChannelsWithinRangeAndTurns() {
		int[] pixels = new int[12];
		for (int i = 0; i < 11; i++)
			pixels[i] = 0xFF000000;
		// Eleven opaque black pixels and a transparent last one are set up, and this first pass
		// leaves the transparent pixel at 0.
		ColorShift.applyShift(pixels, 1, 12, 0xFF0000F8, 2);
		assertEquals(0xFF0000F8, pixels[0]);
		assertEquals(0xFF0808F8, pixels[1]);
		assertEquals(0, pixels[11]);
		pixels[11] = 0xFF000000;
		// After the last pixel is made opaque black, a pass toward 0xFF100000 gives pixel 1
		// 0xFF080000, pixels 5 and 6 black, and pixel 7 0xFF080808.
		ColorShift.applyShift(pixels, 1, 12, 0xFF100000, 4);
		assertEquals(0xFF080000, pixels[1]);
		assertEquals(0xFF000000, pixels[5]);
		assertEquals(0xFF000000, pixels[6]);
		assertEquals(0xFF080808, pixels[7]);
	}

	@Test
	public void outlineSurroundsGlyphPixelsWithoutCoveringThem() {
		int[] pixels = new int[144];
		pixels[5 * 12 + 5] = pixels[5 * 12 + 6] = 0xFF123456;
		// A 12-wide image gives a 14-wide buffer with one spare pixel on each side, so pixel (5,
		// 5) lands at (6, 6).
		OutlineBuilder.outline(pixels, 12, 4);
		int size = OutlineBuilder.bufferSize, at = 6 * size + 6;
		assertEquals(14, size);
		assertEquals(0xFF123456, OutlineBuilder.buffer[at]);
		assertEquals(0xFF123456, OutlineBuilder.buffer[at + 1]);
		// opaque: BitmapFont draws the buffer with alpha processing on
		assertEquals(0xFFFF6B00, OutlineBuilder.buffer[at - 1]);
		assertEquals(0xFFFF6B00, OutlineBuilder.buffer[at + 2]);
		assertEquals(0xFFFF6B00, OutlineBuilder.buffer[at - size]);
		// With 4 as the last argument the diagonal above-left stays clear. With 0, the diagonal
		// below-right is outlined and the right neighbour is left clear.
		assertEquals(0, OutlineBuilder.buffer[at - size - 1]);
		OutlineBuilder.outline(pixels, 12, 0);
		assertEquals(0xFFFF6B00, OutlineBuilder.buffer[at + size + 2]);
		assertEquals(0, OutlineBuilder.buffer[at + 2]);
	}
}
