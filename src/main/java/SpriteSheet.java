/*
 * Parses a packed binary sprite resource into frame, piece and sequence tables, palettes and
 * packed pixel data, then draws from them. drawSequence turns a sequence step into a frame and
 * offset, drawFrame draws each piece of that frame, and drawFrameImage decodes pixels through the
 * current palette into an Image kept per palette and frame. Images made on demand are tracked in a
 * static ring of 100 slots shared by all sheets, so initCache must run before the first such draw.
 * The same sheet serves as a font: sequence 0 holds one glyph per character code. The text methods
 * lay strings out in static tables before drawing, so each call overwrites the previous call's
 * results.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

	/**
	 * Read from the header; every per-frame array below has this length.
	 */
	int frameCount;
	/**
	 * Signed per-frame offsets, filled only when header bit 0x2 is set.
	 */
	byte[] offsetX;
	byte[] offsetY;
	/**
	 * Per-frame size as unsigned bytes; a width byte of -1 (255) marks a frame with no image,
	 * which createImages and drawFrameImage skip.
	 */
	byte[] frameWidth;
	byte[] frameHeight;
	/**
	 * Per composite frame: how many 4-byte records in pieceData it uses, and the index of its
	 * first record.
	 */
	byte[] pieceCount;
	short[] pieceIndex;
	/**
	 * Per composite frame box {left, top, right, bottom}, filled by buildBounds; while null,
	 * fillFrameBounds computes each box on the fly.
	 */
	int[][] boundsCache;

	/**
	 * Four bytes per piece: image frame index, signed x offset, signed y offset, and flags whose
	 * low four bits are XORed into the caller's flags.
	 */
	byte[] pieceData;
	/**
	 * Per sequence: number of steps, and index of its first 5-byte step record in sequenceData.
	 */
	byte[] sequenceCount;
	short[] sequenceStart;
	/**
	 * Five bytes per step: frame, delay, signed x offset, signed y offset, transform flags whose
	 * low four bits are XORed into the drawing flags.
	 */
	byte[] sequenceData;

	/**
	 * ARGB colour tables, one per palette; currentPalette picks the one decodeFrame and the image
	 * cache use.
	 */
	int[][] palettes;
	int paletteCount;
	int currentPalette;
	/**
	 * Set when any loaded palette entry is transparent; drawFrameImage passes it to
	 * createRGBImage.
	 */
	boolean hasAlpha;
	/**
	 * Format code read after the palettes; decodeFrame switches on it.
	 */
	short pixelFormat;
	/**
	 * Set only for format 25840, from the palette size.
	 */
	int pixelMask;
	int pixelShift;
	/**
	 * Packed pixels of the loaded frame range only; frameDataOffset gives each frame's start, or
	 * -1 when the frame was not kept.
	 */
	byte[] pixelData;
	short[] frameDataOffset;
	/**
	 * Images indexed [palette][frame], built by createImages or on demand by drawFrameImage.
	 */
	Image[][] imageCache;
	/**
	 * Shared scratch array for decodeFrame; frames at least as large get a new array. Its length
	 * is read directly, so it must be assigned before the first decode.
	 */
	static int[] pixelBuffer;
	/**
	 * Maps the low three flag bits to a Sprite transform for drawRegion: bit 0 gives TRANS_MIRROR
	 * (2), bit 1 TRANS_MIRROR_ROT180 (1), a vertical flip, and both give TRANS_ROT180 (3).
	 */
	static int[] transformOrder = { 0, 2, 1, 3, 5, 7, 4, 6 };
	/**
	 * Size in pixels of the text last laid out by measureText, shared by all sheets.
	 */
	static int textHeight;
	static int textWidth;
	/**
	 * Number of glyphs in the tables below after the last measureText.
	 */
	static int charCount;
	/**
	 * Per glyph: position relative to the text origin, code, glyph value, and in charColor the
	 * palette chosen just before it or -1. There is room for 50 entries.
	 */
	static int[] charX = new int[50];
	static int[] charY = new int[50];
	static byte[] charCode = new byte[50];
	static byte[] charColor = new byte[50];
	static int[] charGlyph = new int[50];
	/**
	 * Index 0 is the gap after each glyph, 1 the width of a space, and 3 the extra gap between
	 * lines.
	 */
	short[] textSpacing;
	/**
	 * Maps character codes 0 to 255 to glyph steps of sequence 0.
	 */
	byte[] charMap;
	/**
	 * Character range for the next drawTextLine call; -1 means the whole string. writeDigits also
	 * uses them to mark the digits it wrote into numberBuffer.
	 */
	static int rangeStart = -1;
	static int rangeEnd = -1;
	/**
	 * Palette in effect after the last glyph drawTextLine drew, so the next wrapped line can
	 * continue with it.
	 */
	static int lastPalette;
	/**
	 * Draws characters with codes above 255, which the sprite glyphs do not cover.
	 */
	public static BitmapFont font = null;
	public static int lineHeight = 13;
	public static int wideCharWidth = 13;
	/**
	 * Fill colour for bitmap-font characters, indexed first by font (Game.fonts 0 to 3), then by
	 * current palette.
	 */
	static int[][] colorTable = { { 16756993, 2330111, 9934743, 16728084 }, { 5271672, 16777215, 16711680, 16711680 },
			{ 15916167, 16776960, 16711680, 39270 }, { 0, 16776960, 16711680, 39270 } };
	/**
	 * Digits from writeDigits, right-aligned so the last digit sits at index rangeEnd - 1.
	 */
	static byte[] numberBuffer = new byte[20];
	/**
	 * Ring of on-demand images in banks: for each slot, the owning sheet, palette and frame, so
	 * the image can be removed from that sheet's imageCache when the slot is reused. cacheSlot
	 * holds each bank's next slot.
	 */
	static SpriteSheet[][] imageCacheOwners;
	static int[][] cachePalette;
	static int[][] cacheFrame;
	static int[] cacheSlot;
	/**
	 * Bank of the ring this sheet writes to.
	 */
	int cacheBank;

	public SpriteSheet() {
		this.cacheBank = 0;
	}

	/**
	 * Reads the resource from index: a flags word, frame sizes, piece records, composite frames,
	 * sequence steps and sequences, then palettes and pixel data. All multi-byte values are
	 * little-endian. Pixel bytes are kept only for frames firstFrame to lastFrame, where -1 means
	 * the last frame. Any exception, such as reading past the end, is swallowed and leaves the
	 * sheet partly filled.
	 */
	final void load(final byte[] array, int index, final int firstFrame, int lastFrame) {
		try {
			System.gc();
			// Two leading bytes are skipped.
			++index;
			++index;
			int n3 = 0;
			// 32-bit flags word; bits 0x2 and 0x1000000 are tested below.
			final int n4 = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8) + ((array[index++] & 0xFF) << 16)
					+ ((array[index++] & 0xFF) << 24);
			this.frameCount = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8);
			if (lastFrame == -1) {
				lastFrame = this.frameCount - 1;
			}
			if (this.frameCount > 0) {
				if ((n4 & 0x22) != 0x0) {
					this.offsetX = new byte[this.frameCount];
					this.offsetY = new byte[this.frameCount];
				}
				this.frameWidth = new byte[this.frameCount];
				this.frameHeight = new byte[this.frameCount];
				for (int i = 0; i < this.frameCount; ++i) {
					if ((n4 & 0x2) != 0x0) {
						this.offsetX[i] = array[index++];
						this.offsetY[i] = array[index++];
					}
					// A width byte of -1 means no image; six following bytes are skipped and its
					// height stays 0.
					if ((this.frameWidth[i] = array[index++]) == -1) {
						index += 6;
					} else {
						this.frameHeight[i] = array[index++];
					}
				}
			}
			int n5;
			if ((n5 = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8)) > 0) {
				// Piece records are 4 bytes each and are copied as is.
				this.pieceData = new byte[n5 << 2];
				System.arraycopy(array, index, this.pieceData, 0, this.pieceData.length);
				index += this.pieceData.length;
			}
			int k;
			if ((k = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8)) > 0) {
				this.pieceCount = new byte[k];
				this.pieceIndex = new short[k];
				for (int j = 0; j < k; ++j) {
					this.pieceCount[j] = array[index++];
					// One byte after each count is skipped before the 16-bit index.
					++index;
					this.pieceIndex[j] = (short) ((array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8));
				}
				// Four more bytes per composite frame follow the table and are skipped.
				index += k << 2;
			}
			int n6;
			if ((n6 = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8)) > 0) {
				// Step records are 5 bytes each.
				this.sequenceData = new byte[n6 * 5];
				System.arraycopy(array, index, this.sequenceData, 0, this.sequenceData.length);
				index += this.sequenceData.length;
			}
			int l;
			if ((l = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8)) > 0) {
				this.sequenceCount = new byte[l];
				this.sequenceStart = new short[l];
				for (int n7 = 0; n7 < l; ++n7) {
					this.sequenceCount[n7] = array[index++];
					++index;
					this.sequenceStart[n7] = (short) ((array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8));
				}
			}
			// Palettes and pixels follow only when there are frames and flag 0x1000000 is set.
			if (this.frameCount <= 0) {
				System.gc();
				return;
			}
			if ((n4 & 0x1000000) == 0x0) {
				return;
			}
			// Palette format code; only 21781 is decoded. Under any other code the entries stay 0
			// and no palette bytes are consumed.
			final short n8 = (short) ((array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8));
			this.paletteCount = (array[index++] & 0xFF);
			// Colour count per palette; a byte of 0 stands for 256.
			if ((n3 = (array[index++] & 0xFF)) == 0) {
				n3 = 256;
			}
			this.palettes = new int[this.paletteCount][];
			for (int n9 = 0; n9 < this.paletteCount; ++n9) {
				this.palettes[n9] = new int[n3];
				if (n8 == 21781) {
					// 16-bit colours: top bit marks an opaque entry, then 5 bits each of red, green, blue
					for (int n10 = 0; n10 < n3; ++n10) {
						final int n11 = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8);
						int n12 = -16777216;
						if ((n11 & 0x8000) != 32768) {
							n12 = 0;
							this.hasAlpha = true;
						}
						// Each 5-bit channel moves to the top of its byte. Example: 0xFFFF gives
						// 0xFF000000 | 0xF80000 | 0xF800 | 0xF8 = 0xFFF8F8F8, so full intensity is
						// 248.
						this.palettes[n9][n10] = (n12 | (n11 & 0x7C00) << 9 | (n11 & 0x3E0) << 6 | (n11 & 0x1F) << 3);
					}
				}
			}
			this.pixelFormat = (short) ((array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8));
			// Example: with 16 colours n3 becomes 15 and the loop runs 4 times, giving pixelMask
			// 15 and pixelShift 4; a byte 0x35 then means colour 5 drawn 3 + 1 times.
			if (this.pixelFormat == 25840) {
				// mask covering the colour index bits; the remaining high bits hold the run length
				--n3;
				this.pixelMask = 1;
				this.pixelShift = 0;
				while (n3 != 0) {
					n3 >>= 1;
					this.pixelMask <<= 1;
					++this.pixelShift;
				}
				--this.pixelMask;
			}
			if (this.frameCount > 0) {
				this.frameDataOffset = new short[this.frameCount];
				int n13 = 0;
				// First pass walks the 16-bit length prefix of every frame block without copying,
				// only to assign offsets.
				int n14 = index;
				int n15 = 0;
				while (n15 < firstFrame) {
					final int n16 = (array[n14] & 0xFF) + ((array[n14 + 1] & 0xFF) << 8);
					n14 += 2;
					n14 += n16;
					this.frameDataOffset[n15++] = -1;
				}
				// Only frames firstFrame to lastFrame get an offset into pixelData; the others stay -1 and
				// are skipped in the copy below, so pixelData holds just that range.
				while (n15 <= lastFrame) {
					final int n17 = (array[n14] & 0xFF) + ((array[n14 + 1] & 0xFF) << 8);
					n14 += 2;
					// Offsets are stored as shorts and read back with & 0xFFFF as unsigned.
					this.frameDataOffset[n15++] = (short) n13;
					n14 += n17;
					n13 += n17;
				}
				while (n15 < this.frameCount) {
					this.frameDataOffset[n15++] = -1;
				}
				this.pixelData = new byte[n13];
				// Second pass starts again from the same index, copies the kept blocks to their
				// offsets, and leaves index after the last block.
				for (int n18 = 0; n18 < this.frameCount; ++n18) {
					final int n19 = (array[index] & 0xFF) + ((array[index + 1] & 0xFF) << 8);
					index += 2;
					if (this.frameDataOffset[n18] != -1) {
						System.arraycopy(array, index, this.pixelData,
								this.frameDataOffset[n18] & 0xFFFF, n19);
					}
					index += n19;
				}
			}
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Fills boundsCache once for every composite frame; later calls return at once, and
	 * fillFrameBounds then copies boxes instead of recomputing them.
	 */
	public final void buildBounds() {
		if (this.boundsCache != null) {
			return;
		}
		final int length = this.pieceCount.length;
		this.boundsCache = new int[length][4];
		for (int i = 0; i < length; ++i) {
			this.computeBounds(this.boundsCache[i], i);
		}
	}

	/**
	 * Builds images for frames firstFrame to lastFrame under palette. With sourcePalette >= 0 it
	 * reuses that palette's images; otherwise it decodes each frame with currentPalette switched
	 * to palette and restored afterwards. Images built here are not recorded in the static ring.
	 */
	final void createImages(final int palette, final int firstFrame, int lastFrame, final int sourcePalette) {
		if (this.frameCount == 0) {
			return;
		}
		if (lastFrame == -1) {
			lastFrame = this.frameCount - 1;
		}
		if (this.imageCache == null) {
			this.imageCache = new Image[this.paletteCount][];
		}
		// Arrays are allocated lazily; paletteCount comes from load.
		if (this.imageCache[palette] == null) {
			this.imageCache[palette] = new Image[this.frameCount];
		}
		if (sourcePalette >= 0) {
			// share the images already built for another palette
			for (int j = firstFrame; j <= lastFrame; ++j) {
				this.imageCache[palette][j] = this.imageCache[sourcePalette][j];
			}
		} else {
			final int currentPalette = this.currentPalette;
			this.currentPalette = palette;
			System.gc();
			for (int k = firstFrame; k <= lastFrame; ++k) {
				if (this.frameWidth[k] != -1) {
					final int width;
					final int size = (width = (this.frameWidth[k] & 0xFF)) * (this.frameHeight[k] & 0xFF);
					final int[] pixels;
					if (width != 0 && size != 0 && (pixels = this.decodeFrame(k, 0)) != null) {
						boolean hasAlpha = false;
						for (int p = 0; p < size; ++p) {
							// The alpha flag is decided per frame: true only if some decoded pixel
							// has alpha below 0xFF.
							if ((pixels[p] & 0xFF000000) != 0xFF000000) {
								hasAlpha = true;
								break;
							}
						}
						// size / width is the frame height.
						this.imageCache[palette][k] = Image.createRGBImage(pixels, width, size / width, hasAlpha);
					}
				}
			}
			System.gc();
			this.currentPalette = currentPalette;
		}
		System.gc();
	}

	/**
	 * Drops palettes and pixel data; afterwards decodeFrame returns null, so only frames already
	 * in imageCache can still be drawn.
	 */
	final void clearCache() {
		this.palettes = null;
		this.pixelData = null;
		this.frameDataOffset = null;
		System.gc();
	}

	final int getSequenceDelay(final int sequence, final int step) {
		// Byte 1 of a step record is the delay. Example: sequenceStart 3, step 2 reads
		// sequenceData[26].
		return this.sequenceData[(this.sequenceStart[sequence] + step) * 5 + 1] & 0xFF;
	}

	final int getSequenceTransform(final int sequence, final int step) {
		// Byte 4 of the step record holds the transform flags.
		return this.sequenceData[(this.sequenceStart[sequence] + step) * 5 + 4] & 0xFF;
	}

	final int getSequenceCount(final int sequence) {
		return this.sequenceCount[sequence] & 0xFF;
	}

	final int getPieceCount(final int frame) {
		return this.pieceCount[frame] & 0xFF;
	}

	final int getFrameWidth(final int frame) {
		return this.frameWidth[frame] & 0xFF;
	}

	final int getFrameHeight(final int frame) {
		return this.frameHeight[frame] & 0xFF;
	}

	final int getPieceFrame(final int frame, final int piece) {
		// Since + binds tighter than <<, this reads (pieceIndex + piece) * 4, the first byte of
		// the piece record.
		return this.pieceData[this.pieceIndex[frame] + piece << 2] & 0xFF;
	}

	final int getPieceOffsetX(final int frame, final int piece) {
		// Offsets are signed bytes and are not masked.
		return this.pieceData[(this.pieceIndex[frame] + piece << 2) + 1];
	}

	final int getPieceOffsetY(final int frame, final int piece) {
		return this.pieceData[(this.pieceIndex[frame] + piece << 2) + 2];
	}

	final int getPieceFlags(final int frame, final int piece) {
		return this.pieceData[(this.pieceIndex[frame] + piece << 2) + 3] & 0xFF;
	}

	/**
	 * Width and height of the image frame a piece points to, used for bounds.
	 */
	private int getPieceFrameWidth(final int frame, final int piece) {
		final int image = this.pieceData[this.pieceIndex[frame] + piece << 2] & 0xFF;
		return this.frameWidth[image] & 0xFF;
	}

	private int getPieceFrameHeight(final int frame, final int piece) {
		final int image = this.pieceData[this.pieceIndex[frame] + piece << 2] & 0xFF;
		return this.frameHeight[image] & 0xFF;
	}

	final int getSequenceFrame(final int sequence, final int step) {
		return this.sequenceData[(this.sequenceStart[sequence] + step) * 5] & 0xFF;
	}

	/**
	 * Writes the box of one sequence step into array as left, top, right, bottom. The step offset
	 * is applied only when flag 0x20 is set, with flag bits 0 and 1 choosing add or subtract per
	 * axis. The step's transform bits are XORed into flags before the frame box is built.
	 */
	final void fillSequenceBounds(final int[] array, final int sequence, final int step, int x, int y, final int flags) {
		final int offset = 5 * (this.sequenceStart[sequence] + step);
		final int frame = this.sequenceData[offset] & 0xFF;
		if ((flags & 0x20) != 0x0) {
			if ((flags & 0x1) != 0x0) {
				x += this.sequenceData[offset + 2];
			} else {
				x -= this.sequenceData[offset + 2];
			}
			if ((flags & 0x2) != 0x0) {
				y += this.sequenceData[offset + 3];
			} else {
				y -= this.sequenceData[offset + 3];
			}
		}
		this.fillFrameBounds(array, frame, x, y, flags ^ (this.sequenceData[offset + 4] & 0xF));
	}

	/**
	 * array needs at least 4 elements. Example: box (2, 0, 10, 8) flipped horizontally becomes
	 * (-10, 0, -2, 8), then x is added to both horizontal edges.
	 */
	final void fillFrameBounds(final int[] array, final int frame, int x, final int y, final int flags) {
		if (this.boundsCache == null) {
			this.computeBounds(array, frame);
		} else {
			System.arraycopy(this.boundsCache[frame], 0, array, 0, 4);
		}
		// mirror the rectangle around the origin for flipped frames
		if ((flags & 0x1) != 0x0) {
			final int left = -array[2];
			array[2] = -array[0];
			array[0] = left;
		}
		if ((flags & 0x2) != 0x0) {
			final int top = -array[3];
			array[3] = -array[1];
			array[1] = top;
		}
		array[0] += x;
		array[1] += y;
		array[2] += x;
		array[3] += y;
	}

	/**
	 * Union of the boxes of all pieces, using their unflipped offsets; a frame with no pieces gets
	 * an empty box at 0, 0. computePieceBounds overwrites array for each piece, so the running
	 * extremes are kept in locals.
	 */
	private void computeBounds(final int[] array, final int frame) {
		if (this.pieceCount[frame] == 0) {
			array[0] = (array[1] = (array[2] = (array[3] = 0)));
			return;
		}
		this.computePieceBounds(array, frame, 0);
		final int pieces = this.pieceCount[frame] & 0xFF;
		int left = array[0];
		int top = array[1];
		int right = array[2];
		int bottom = array[3];
		for (int i = 1; i < pieces; ++i) {
			this.computePieceBounds(array, frame, i);
			if (array[0] < left) {
				left = array[0];
			}
			if (array[1] < top) {
				top = array[1];
			}
			if (array[2] > right) {
				right = array[2];
			}
			if (array[3] > bottom) {
				bottom = array[3];
			}
		}
		array[0] = left;
		array[1] = top;
		array[2] = right;
		array[3] = bottom;
	}

	private void computePieceBounds(final int[] array, final int frame, final int piece) {
		array[0] = this.getPieceOffsetX(frame, piece);
		array[1] = this.getPieceOffsetY(frame, piece);
		array[2] = array[0] + this.getPieceFrameWidth(frame, piece);
		array[3] = array[1] + this.getPieceFrameHeight(frame, piece);
	}

	/**
	 * Box of a single image frame at x, y, with no pieces or flags.
	 */
	final void fillFrameRect(final int[] array, final int frame, final int x, final int y) {
		array[0] = x;
		array[1] = y;
		array[2] = x + (this.frameWidth[frame] & 0xFF);
		array[3] = y + (this.frameHeight[frame] & 0xFF);
	}

	/**
	 * The step offset is mirrored per flipped axis, then the step's frame is drawn with its
	 * transform bits XORed into flags. Example: flags 1 and a step x offset of 4 move x left by 4.
	 */
	final void drawSequence(final Graphics graphics, final int sequence, final int step, int x, int y, final int flags) {
		final int offset = 5 * (this.sequenceStart[sequence] + step);
		final int frame = this.sequenceData[offset] & 0xFF;
		if ((flags & 0x1) != 0x0) {
			x -= this.sequenceData[offset + 2];
		} else {
			x += this.sequenceData[offset + 2];
		}
		if ((flags & 0x2) != 0x0) {
			y -= this.sequenceData[offset + 3];
		} else {
			y += this.sequenceData[offset + 3];
		}
		this.drawFrame(graphics, frame, x, y, flags ^ (this.sequenceData[offset + 4] & 0xF));
	}

	/**
	 * Pieces are drawn in record order, so later pieces paint over earlier ones.
	 */
	final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int flags) {
		for (int pieces = this.pieceCount[frame] & 0xFF, i = 0; i < pieces; ++i) {
			this.drawPiece(graphics, frame, i, x, y, flags);
		}
	}

	/**
	 * Under a flip the piece lands at -(offset + size), mirroring its span around the origin.
	 * Example: x offset 3 and width 10 flipped draw at x - 13, covering x-13 to x-3, the mirror of
	 * x+3 to x+13.
	 */
	private void drawPiece(final Graphics graphics, final int frame, final int piece, int x, int y, final int flags) {
		final int offset = this.pieceIndex[frame] + piece << 2;
		final int image = this.pieceData[offset] & 0xFF;
		if ((flags & 0x1) != 0x0) {
			x -= ((this.frameWidth[image] & 0xFF) + this.pieceData[offset + 1]);
		} else {
			x += this.pieceData[offset + 1];
		}
		if ((flags & 0x2) != 0x0) {
			y -= ((this.frameHeight[image] & 0xFF) + this.pieceData[offset + 2]);
		} else {
			y += this.pieceData[offset + 2];
		}
		this.drawFrameImage(graphics, image, x, y, flags ^ (this.pieceData[offset + 3] & 0xF));
	}

	/**
	 * Draws one image frame at x, y, anchored top-left. It uses imageCache for the current
	 * palette; on a miss it decodes the frame, builds an image with the sheet-wide hasAlpha and
	 * records it in the ring through cacheImage, so initCache must have run. A width of 255 draws
	 * nothing.
	 */
	final void drawFrameImage(final Graphics graphics, final int frame, final int x, final int y, final int flags) {
		final int width;
		if ((width = (this.frameWidth[frame] & 0xFF)) == 255) {
			return;
		}
		final int height = this.frameHeight[frame] & 0xFF;
		Image image = null;
		if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
			image = this.imageCache[this.currentPalette][frame];
		}
		if (image == null) {
			final int[] pixels;
			if ((pixels = this.decodeFrame(frame, 0)) == null) {
				return;
			}
			image = Image.createRGBImage(pixels, width, height, this.hasAlpha);
			this.cacheImage(frame, image);
		}
		// Only the low three flag bits pick the transform.
		graphics.drawRegion(image, 0, 0, width, height, SpriteSheet.transformOrder[flags & 0x7], x, y, 0);
	}

	// Expands the frame's packed pixel data into ARGB values using the current palette.
	private int[] decodeFrame(final int frame, final int start) {
		if (this.pixelData == null || this.frameDataOffset == null) {
			return null;
		}
		final int size = (this.frameWidth[frame] & 0xFF) * (this.frameHeight[frame] & 0xFF);
		int[] array;
		// Smaller frames reuse the shared pixelBuffer, so the next decode overwrites the returned
		// array.
		if (size >= pixelBuffer.length) {
			array = new int[size];
		} else {
			array = pixelBuffer;
		}
		final int[] palette;
		if ((palette = this.palettes[this.currentPalette]) == null) {
			return null;
		}
		final byte[] pixelData = this.pixelData;
		int pos = this.frameDataOffset[frame] & 0xFFFF;
		int i = start;
		// Decoding always starts at pixel start, and start plus the frame size sets where it stops.
		final int end = start + size;
		if (this.pixelFormat == 25840) {
			// each byte holds a colour index in the low bits and a run length in the high bits
			while (i < end) {
				int color = palette[pixelData[pos] & this.pixelMask];
				int run = (pixelData[pos++] & 0xFF) >> this.pixelShift;
				// The post-decrement test runs the body run+1 times, so a stored run length of 0
				// still writes one pixel.
				while (run-- >= 0) {
					array[i++] = color;
				}
			}
		} else if (this.pixelFormat == 10225) {
			// bytes above 127 start a run of one colour, others are single indices
			while (i < end) {
				int run;
				if ((run = (pixelData[pos++] & 0xFF)) > 127) {
					// Example: bytes 0x83, 0x05 write colour 5 three times; a lone byte 0x05
					// writes colour 5 once.
					final int color = palette[pixelData[pos++] & 0xFF];
					for (run -= 128; run-- > 0;) {
						array[i++] = color;
					}
				} else {
					array[i++] = palette[run];
				}
			}
		} else if (this.pixelFormat == 22258) {
			// bytes above 127 start a literal run, others a repeated colour
			while (i < end) {
				int run;
				if ((run = (pixelData[pos++] & 0xFF)) > 127) {
					// Example: 0x82, 7, 9 write colours 7 then 9; 0x04, 7 writes colour 7 four
					// times.
					for (run -= 128; run-- > 0;) {
						array[i++] = palette[pixelData[pos++] & 0xFF];
					}
				} else {
					final int color = palette[pixelData[pos++] & 0xFF];
					while (run-- > 0) {
						array[i++] = color;
					}
				}
			}
		} else if (this.pixelFormat == 5632) {
			while (i < end) {
				// Two 4-bit indices per byte, high nibble first. Example: 0x3A gives colours 3
				// then 10.
				array[i++] = palette[(pixelData[pos] >> 4) & 0xF];
				array[i++] = palette[pixelData[pos] & 0xF];
				++pos;
			}
		} else if (this.pixelFormat == 1024) {
			while (i < end) {
				// Four 2-bit indices per byte, highest bits first.
				array[i++] = palette[(pixelData[pos] >> 6) & 0x3];
				array[i++] = palette[(pixelData[pos] >> 4) & 0x3];
				array[i++] = palette[(pixelData[pos] >> 2) & 0x3];
				array[i++] = palette[pixelData[pos] & 0x3];
				++pos;
			}
		} else if (this.pixelFormat == 512) {
			while (i < end) {
				// Eight 1-bit indices per byte, highest bit first.
				array[i++] = palette[(pixelData[pos] >> 7) & 0x1];
				array[i++] = palette[(pixelData[pos] >> 6) & 0x1];
				array[i++] = palette[(pixelData[pos] >> 5) & 0x1];
				array[i++] = palette[(pixelData[pos] >> 4) & 0x1];
				array[i++] = palette[(pixelData[pos] >> 3) & 0x1];
				array[i++] = palette[(pixelData[pos] >> 2) & 0x1];
				array[i++] = palette[(pixelData[pos] >> 1) & 0x1];
				array[i++] = palette[pixelData[pos] & 0x1];
				++pos;
			}
		} else if (this.pixelFormat == 22018) {
			while (i < end) {
				// One byte per pixel.
				array[i++] = palette[pixelData[pos++] & 0xFF];
			}
		}
		// For any other format code the array comes back unwritten.
		return array;
	}

	/**
	 * Decodes the UTF-8 bytes from start to end and measures them, leaving the results in
	 * textWidth, textHeight and the glyph tables; decoding errors are ignored.
	 */
	final void setText(final byte[] array, final int start, final int end) {
		try {
			this.measureText(new String(array, start, end - start, "UTF-8"), 0,
					new String(array, start, end - start, "UTF-8").length());
		} catch (Exception ex) {
		}
	}

	// Lays out the characters of s between start and end into the static glyph tables and measures them.
	private void measureText(final String s, final int start, int end) {
		int x = 0;
		// Scratch box for glyph bounds, borrowed from SpriteNode.
		final int[] pixelBuffer = SpriteNode.pixelBuffer;
		if (end < 0) {
			end = s.length();
		}
		SpriteSheet.textHeight = (SpriteSheet.textWidth = 0);
		int count = 0;
		// Each glyph sets the next charColor entry to -1, so a control character's palette applies
		// only from the glyph after it.
		SpriteSheet.charColor[0] = -1;
		for (int i = start; i < end; ++i) {
			final char char1;
			if ((char1 = s.charAt(i)) > ' ') {
				int code = char1;
				// Codes 0 to 255 go through charMap to a step of sequence 0, with 169 and 36 given
				// fixed steps and codes beyond charMap mapped to 0; higher codes are kept for the
				// bitmap font.
				if (code <= 255) {
					if (code == 169) {
						code = 47;
					} else if (code == 36) {
						code = 12;
					} else if (code >= this.charMap.length) {
						code = 0;
					} else {
						code = this.charMap[code] & 0xFF;
					}
				}
				SpriteSheet.charX[count] = x;
				SpriteSheet.charY[count] = SpriteSheet.textHeight;
				SpriteSheet.charCode[count] = (byte) code;
				SpriteSheet.charGlyph[count] = code;
				SpriteSheet.charColor[++count] = -1;
				if (code > 255) {
					x += SpriteSheet.wideCharWidth + 1;
				} else {
					// The glyph width is the right edge of its step box at the origin;
					// textSpacing[0] is added after it.
					this.fillSequenceBounds(pixelBuffer, 0, code, 0, 0, 0);
					x += pixelBuffer[2] + this.textSpacing[0];
					// Adds 2 pixels before a following wide character, also when a backslash-1 or
					// backslash-0 pair sits between them.
					if ((i < end - 1 && s.charAt(i + 1) > '\u00ff')
							|| (i < end - 3 && s.charAt(i + 1) == '\\' && (s.charAt(i + 2) == '1'
									|| s.charAt(i + 2) == '0') && s.charAt(i + 3) > '\u00ff')) {
						x += 2;
					}
				}
			} else if (char1 == ' ') {
				x += this.textSpacing[1];
			} else if (char1 == '\n') {
				// A newline ends the line: its width may become textWidth, x restarts at 0, and
				// height grows by lineHeight + 1.
				if (x > SpriteSheet.textWidth) {
					SpriteSheet.textWidth = x;
				}
				x = 0;
				SpriteSheet.textHeight += SpriteSheet.lineHeight + 1;
			} else {
				// control characters select the palette of the following glyphs
				SpriteSheet.charColor[count] = (byte) char1;
			}
		}
		if (x > SpriteSheet.textWidth) {
			SpriteSheet.textWidth = x;
		}
		if (SpriteSheet.textWidth > 0) {
			// Removes the gap after the last glyph. Example: glyphs 5 and 6 wide with spacing 1
			// give x = 13 and textWidth 12.
			SpriteSheet.textWidth -= this.textSpacing[0];
		}
		// The last line is always counted, so empty text measures lineHeight + 1 high.
		SpriteSheet.textHeight += SpriteSheet.lineHeight + 1;
		SpriteSheet.charCount = count;
	}

	/**
	 * Draws the UTF-8 bytes, or only the rangeStart to rangeEnd slice when those are set.
	 */
	final void drawText(final Graphics graphics, final byte[] array, final int x, final int y, final int anchor) {
		try {
			this.drawTextLine(graphics, new String(array, "UTF-8"), x, y, anchor);
		} catch (Exception ex) {
		}
	}

	/**
	 * Lays out the range, shifts the origin by the Graphics anchor bits (RIGHT 0x8, HCENTER 0x1,
	 * BOTTOM 0x20, VCENTER 0x2), then draws each glyph at its laid-out position. Palette switches
	 * take effect from their glyph onward; the final palette goes to lastPalette and
	 * currentPalette is restored.
	 */
	final void drawTextLine(final Graphics graphics, final String s, int x, int y, final int anchor) {
		final int start = (SpriteSheet.rangeStart >= 0) ? SpriteSheet.rangeStart : 0;
		final int end = (SpriteSheet.rangeEnd >= 0) ? SpriteSheet.rangeEnd : s.length();
		final int currentPalette = this.currentPalette;
		this.measureText(s, start, end);
		if ((anchor & 0x8) != 0x0) {
			x -= SpriteSheet.textWidth;
		} else if ((anchor & 0x1) != 0x0) {
			x -= SpriteSheet.textWidth >> 1;
		}
		if ((anchor & 0x20) != 0x0) {
			y -= SpriteSheet.textHeight;
		} else if ((anchor & 0x2) != 0x0) {
			y -= SpriteSheet.textHeight >> 1;
		}
		for (int j = 0; j < SpriteSheet.charCount; ++j) {
			if (SpriteSheet.charColor[j] >= 0) {
				this.currentPalette = SpriteSheet.charColor[j];
			}
			if (SpriteSheet.charGlyph[j] > 255) {
				// characters outside the sprite font are drawn with the bitmap font and an outline
				int color = 16752128;
				int lift = -1;
				if (this == Game.fonts[0]) {
					// currentPalette must be 0 to 3 here, the width of colorTable's rows.
					color = SpriteSheet.colorTable[0][this.currentPalette];
				} else if (this == Game.fonts[1]) {
					color = SpriteSheet.colorTable[1][this.currentPalette];
				} else if (this == Game.fonts[2]) {
					color = SpriteSheet.colorTable[2][this.currentPalette];
				} else if (this == Game.fonts[3]) {
					color = SpriteSheet.colorTable[3][this.currentPalette];
					lift = 1;
				}
				if (this == Game.fonts[3]) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(2623496);
				}
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], x + SpriteSheet.charX[j] - 1,
						y + SpriteSheet.charY[j] - lift);
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], x + SpriteSheet.charX[j] + 1,
						y + SpriteSheet.charY[j] - lift);
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], x + SpriteSheet.charX[j],
						y + SpriteSheet.charY[j] - lift - 1);
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], x + SpriteSheet.charX[j],
						y + SpriteSheet.charY[j] - lift + 1);
				graphics.setColor(color);
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], x + SpriteSheet.charX[j],
						y + SpriteSheet.charY[j] - lift);
			} else {
				this.drawSequence(graphics, 0, SpriteSheet.charCode[j] & 0xFF, x + SpriteSheet.charX[j],
						y + SpriteSheet.charY[j], 0);
			}
		}
		// charColor[charCount] holds a palette switch after the last glyph, if there was one.
		SpriteSheet.lastPalette = SpriteSheet.charColor[SpriteSheet.charCount];
		if (SpriteSheet.lastPalette < 0) {
			SpriteSheet.lastPalette = this.currentPalette;
		}
		this.currentPalette = currentPalette;
	}

	/**
	 * Draws UTF-8 text split only at newlines.
	 */
	final void drawParagraph(final Graphics graphics, final byte[] array, final int x, final int y, final int anchor) {
		try {
			this.drawParagraphLines(graphics, new String(array, "UTF-8"), x, y, anchor);
		} catch (Exception ex) {
		}
	}

	/**
	 * Records each newline position, plus the length as the last line's end, then draws every line
	 * through drawTextLine with rangeStart and rangeEnd set. The block is lineHeight per line plus
	 * textSpacing[3] between lines. Example: 3 lines, lineHeight 13, gap 2 give height 43. There
	 * is room for 1000 line ends.
	 */
	private void drawParagraphLines(final Graphics graphics, final String s, final int x, int y, final int anchor) {
		int lines = 0;
		final int length = s.length();
		final int[] array = new int[1000];
		for (int i = 0; i < length; ++i) {
			if (s.charAt(i) == '\n') {
				array[lines++] = i;
			}
		}
		array[lines++] = length;
		final int lineHeight = SpriteSheet.lineHeight;
		final short gap = this.textSpacing[3];
		final int height = lineHeight * lines + gap * (lines - 1);
		if ((anchor & 0x20) != 0x0) {
			y -= height;
		} else if ((anchor & 0x2) != 0x0) {
			y -= height >> 1;
		}
		// Lines are drawn top-anchored (0x10), keeping the horizontal bits; the vertical bits were
		// applied to the whole block above.
		final int lineAnchor = 0x10 | (anchor & 0xD);
		for (int j = 0; j < lines; ++j) {
			SpriteSheet.rangeStart = ((j > 0) ? (array[j - 1] + 1) : 0);
			SpriteSheet.rangeEnd = array[j];
			this.drawTextLine(graphics, s, x, y + j * (lineHeight + gap), lineAnchor);
		}
		// Resets the range so later calls draw whole strings.
		SpriteSheet.rangeEnd = (SpriteSheet.rangeStart = -1);
	}

	/**
	 * Writes value's digits ending at numberBuffer[19]; rangeStart and rangeEnd then mark them for
	 * drawText.
	 */
	static void formatInt(final int value) {
		writeDigits(value, 20);
	}

	// Writes the decimal digits of abs right-aligned into numberBuffer, ending before rangeEnd.
	static void writeDigits(int abs, final int rangeEnd) {
		int sign = 0;
		if (abs < 0) {
			abs = -abs;
			sign = 1;
		}
		SpriteSheet.rangeStart = (SpriteSheet.rangeEnd = rangeEnd);
		// The do-while writes at least one digit, so 0 becomes "0". Example: -42 with rangeEnd 20
		// writes '4' and '2' at 18 and 19, then '-' at 17, leaving rangeStart 17.
		do {
			SpriteSheet.numberBuffer[--SpriteSheet.rangeStart] = (byte) (48 + abs % 10);
			abs /= 10;
		} while (SpriteSheet.rangeStart > 0 && abs != 0);
		if (sign != 0 && SpriteSheet.rangeStart > 0) {
			SpriteSheet.numberBuffer[--SpriteSheet.rangeStart] = 45;
		}
	}

	/**
	 * Formats and draws value, then resets the range so the next text call draws whole strings.
	 */
	final void drawInt(final Graphics graphics, final int value, final int x, final int y, final int anchor) {
		SpriteSheet.formatInt(value);
		this.drawText(graphics, SpriteSheet.numberBuffer, x, y, anchor);
		SpriteSheet.rangeEnd = (SpriteSheet.rangeStart = -1);
	}

	// Returns the index where the line starting at start has to be broken to fit into maxWidth.
	private int findWrapIndex(final String s, final int start, final int maxWidth) {
		// Alternates between word and gap states. At each space it adds the word's width to
		// wordsWidth and records the space as the break; inside a word it measures the line from
		// start through the current character. It returns the last break once a width reaches
		// maxWidth, or the end or newline index when everything fits. Callers treat a result equal
		// to start as the rest of the string.
		int pos = start;
		final int length = s.length();
		boolean inWord = true;
		int lineWidth = 0;
		int breakPos = start;
		int wordStart = start;
		final int lineStart = start;
		int wordsWidth = 0;
		while (lineWidth < maxWidth) {
			if (pos != length && s.charAt(pos) != '\n') {
				if (inWord) {
					if (s.charAt(pos) == ' ') {
						this.measureText(s, wordStart, pos);
						if ((wordsWidth += SpriteSheet.textWidth) < maxWidth && lineWidth < maxWidth) {
							breakPos = pos;
							inWord = false;
							continue;
						}
						return breakPos;
					}
					this.measureText(s, lineStart, pos + 1);
					lineWidth = SpriteSheet.textWidth;
					if (wordsWidth < maxWidth && lineWidth < maxWidth) {
						++pos;
						continue;
					}
					if (breakPos == start) {
						// no space found: break inside the word, but keep trailing punctuation off the next line
						char char1 = '\0';
						if (pos < length) {
							char1 = s.charAt(pos);
						}
						if (char1 == '.' || char1 == '?' || char1 == '!' || char1 == ','
								|| char1 == '\uff09' || char1 == '\u3002' || char1 == '\uff0c'
								|| char1 == '\u2026' || char1 == '\uff1f' || char1 == '\uff1b'
								|| char1 == '\uff01' || char1 == '\uff1a' || char1 == '\u3001'
								|| char1 == '\u201d') {
							// Stepping back also moves the last fitting character to the next
							// line, so the punctuation does not open a line alone.
							--pos;
						}
						breakPos = pos;
					}
					return breakPos;
				}
				if (s.charAt(pos) == ' ') {
					// Spaces between words count as textSpacing[1] each.
					wordsWidth += this.textSpacing[1];
					++pos;
					continue;
				}
				wordStart = pos;
				inWord = true;
				continue;
			}
			// End of string or newline: the last word's width is added before the final check.
			if (inWord) {
				this.measureText(s, wordStart, pos);
				lineWidth += SpriteSheet.textWidth;
			}
			if (lineWidth < maxWidth) {
				return pos;
			}
			return breakPos;
		}
		return breakPos;
	}

	/**
	 * Height of the text wrapped to width; also leaves the widest line's width in textWidth.
	 */
	final int measureParagraphHeight(final byte[] array, final int width) {
		String s = null;
		try {
			s = new String(array, "UTF-8");
		} catch (Exception ex) {
		}
		return this.measureParagraphHeightOf(s, width);
	}

	private int measureParagraphHeightOf(final String s, final int width) {
		// Starting at -textSpacing[3] counts the gap only between lines; each line adds lineHeight
		// + 1 + textSpacing[3]. Example: two lines, lineHeight 13, gap 2 give -2 + 16 + 16 = 30.
		// Empty text gives -textSpacing[3].
		int height = -this.textSpacing[3];
		int end;
		int start = 0;
		int widest = 0;
		while (start < s.length()) {
			if ((end = this.findWrapIndex(s, start, width)) == start) {
				end = s.length();
			}
			this.measureText(s, start, end);
			if (widest < SpriteSheet.textWidth) {
				widest = SpriteSheet.textWidth;
			}
			height += 1 + SpriteSheet.lineHeight + this.textSpacing[3];
			start = end;
		}
		SpriteSheet.textWidth = widest;
		return height;
	}

	final int drawWrappedParagraph(final Graphics graphics, final byte[] array, final int x, final int y, final int width,
			final int anchor) {
		String s = null;
		try {
			s = new String(array, "UTF-8");
		} catch (Exception ex) {
		}
		return this.drawWrappedLines(graphics, s, x, y, width, anchor);
	}

	/**
	 * Measures the wrapped height first to apply the vertical anchor, then draws each wrapped line
	 * through drawTextLine. It returns the measured height and restores currentPalette.
	 */
	private int drawWrappedLines(final Graphics graphics, final String s, final int x, int y, final int width,
			final int anchor) {
		int start = 0;
		final int height;
		if ((anchor & 0x2) != 0x0) {
			y -= (height = this.measureParagraphHeightOf(s, width)) >> 1;
		} else if ((anchor & 0x20) != 0x0) {
			y -= (height = this.measureParagraphHeightOf(s, width));
		} else {
			height = this.measureParagraphHeightOf(s, width);
		}
		int palette;
		int currentPalette = palette = this.currentPalette;
		// Clears the VCENTER and BOTTOM bits (0x22) and sets TOP (0x10); horizontal bits stay.
		final int lineAnchor = (anchor & 0xFFFFFFDD) | 0x10;
		while (start < s.length()) {
			int end;
			if ((end = this.findWrapIndex(s, start, width)) == start) {
				end = s.length();
			}
			SpriteSheet.rangeStart = start;
			SpriteSheet.rangeEnd = end;
			this.currentPalette = palette;
			this.drawTextLine(graphics, s, x, y, lineAnchor);
			// the palette selected at the end of a line carries over to the next one
			palette = SpriteSheet.lastPalette;
			start = end;
			// Uses the same step as measureParagraphHeightOf, so drawn lines fill the measured
			// height.
			y += 1 + SpriteSheet.lineHeight + this.textSpacing[3];
		}
		SpriteSheet.rangeEnd = (SpriteSheet.rangeStart = -1);
		this.currentPalette = currentPalette;
		return height;
	}

	// Stores the image in a ring of 100 slots, dropping the image that held the next slot.
	private void cacheImage(final int frame, final Image image) {
		// Removes the slot's previous image from its owner's imageCache before reuse.
		if (SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] != null) {
			SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]].imageCache[SpriteSheet.cachePalette[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]]][SpriteSheet.cacheFrame[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]]] = null;
		}
		if (this.imageCache == null) {
			this.imageCache = new Image[this.paletteCount][];
		}
		if (this.imageCache[this.currentPalette] == null) {
			this.imageCache[this.currentPalette] = new Image[this.frameCount];
		}
		this.imageCache[this.currentPalette][frame] = image;
		SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] = this;
		SpriteSheet.cachePalette[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] = this.currentPalette;
		SpriteSheet.cacheFrame[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] = frame;
		// Advances the slot index, wrapping after 99.
		if (++SpriteSheet.cacheSlot[this.cacheBank] >= 100) {
			SpriteSheet.cacheSlot[this.cacheBank] = 0;
		}
		// Frees the next slot ahead of time, so at most 99 ring images are held at once.
		if (SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] != null) {
			SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]].imageCache[SpriteSheet.cachePalette[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]]][SpriteSheet.cacheFrame[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]]] = null;
			SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] = null;
		}
	}

	/**
	 * Resets the ring: clears images recorded in bank 0 from their sheets, then creates counters
	 * for both banks but 100-slot tables only for bank 0.
	 */
	public static void initCache() {
		clearImageCache();
		SpriteSheet.imageCacheOwners = new SpriteSheet[2][];
		SpriteSheet.cachePalette = new int[2][];
		SpriteSheet.cacheFrame = new int[2][];
		SpriteSheet.cacheSlot = new int[2];
		SpriteSheet.imageCacheOwners[0] = new SpriteSheet[100];
		SpriteSheet.cachePalette[0] = new int[100];
		SpriteSheet.cacheFrame[0] = new int[100];
	}

	/**
	 * Walks bank 0 only, then drops all slot tables; cacheImage must not run again until initCache
	 * allocates them.
	 */
	private static void clearImageCache() {
		if (SpriteSheet.imageCacheOwners == null) {
			return;
		}
		if (SpriteSheet.imageCacheOwners[0] != null) {
			for (int i = 0; i < 100; ++i) {
				if (SpriteSheet.imageCacheOwners[0][i] != null) {
					SpriteSheet.imageCacheOwners[0][i].imageCache[SpriteSheet.cachePalette[0][i]][SpriteSheet.cacheFrame[0][i]] = null;
				}
			}
			SpriteSheet.imageCacheOwners[0] = null;
		}
		SpriteSheet.imageCacheOwners = null;
		SpriteSheet.cachePalette = null;
		SpriteSheet.cacheFrame = null;
		SpriteSheet.cacheSlot = null;
	}

}
