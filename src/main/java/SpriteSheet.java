import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

	int frameCount;
	byte[] offsetX;
	byte[] offsetY;
	byte[] frameWidth;
	byte[] frameHeight;
	byte[] pieceCount;
	short[] pieceIndex;
	int[][] boundsCache;

	byte[] pieceData;
	byte[] sequenceCount;
	short[] sequenceStart;
	byte[] sequenceData;

	int[][] palettes;
	int paletteCount;
	int currentPalette;
	boolean hasAlpha;
	short pixelFormat;
	int pixelMask;
	int pixelShift;
	byte[] pixelData;
	short[] frameDataOffset;
	Image[][] imageCache;
	static int[] pixelBuffer;
	static int[] transformOrder = { 0, 2, 1, 3, 5, 7, 4, 6 };
	static int textHeight;
	static int textWidth;
	static int charCount;
	static int[] charX = new int[50];
	static int[] charY = new int[50];
	static byte[] charCode = new byte[50];
	static byte[] charColor = new byte[50];
	static int[] charGlyph = new int[50];
	short[] textSpacing;
	byte[] charMap;
	static int rangeStart = -1;
	static int rangeEnd = -1;
	static int lastPalette;
	public static BitmapFont font = null;
	public static int lineHeight = 13;
	public static int wideCharWidth = 13;
	static int[][] colorTable = { { 16756993, 2330111, 9934743, 16728084 }, { 5271672, 16777215, 16711680, 16711680 },
			{ 15916167, 16776960, 16711680, 39270 }, { 0, 16776960, 16711680, 39270 } };
	static byte[] numberBuffer = new byte[20];
	static SpriteSheet[][] imageCacheOwners;
	static int[][] cachePalette;
	static int[][] cacheFrame;
	static int[] cacheSlot;
	int cacheBank;

	public SpriteSheet() {
		this.cacheBank = 0;
	}

	final void load(final byte[] array, int index, final int n, int n2) {
		try {
			System.gc();
			++index;
			++index;
			int n3 = 0;
			final int n4 = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8) + ((array[index++] & 0xFF) << 16)
					+ ((array[index++] & 0xFF) << 24);
			this.frameCount = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8);
			if (n2 == -1) {
				n2 = this.frameCount - 1;
			}
			if (this.frameCount > 0) {
				// Offset arrays are allocated when either bit 0x2 or 0x20 is set, but only filled
				// from the data when 0x2 is set.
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
					// A width byte of -1 marks an entry with no pixels; its six following bytes
					// are skipped and its height stays 0.
					if ((this.frameWidth[i] = array[index++]) == -1) {
						index += 6;
					} else {
						this.frameHeight[i] = array[index++];
					}
				}
			}
			int n5;
			if ((n5 = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8)) > 0) {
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
					++index;
					this.pieceIndex[j] = (short) ((array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8));
				}
				// Skips four bytes per piece group that the loop does not read.
				index += k << 2;
			}
			int n6;
			if ((n6 = (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8)) > 0) {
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
			if (this.frameCount <= 0) {
				System.gc();
				return;
			}
			// Without flag 0x1000000 there are no palettes or pixels, so the sheet keeps only
			// layout data.
			if ((n4 & 0x1000000) == 0x0) {
				return;
			}
			final short n8 = (short) ((array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8));
			this.paletteCount = (array[index++] & 0xFF);
			// A stored colour count of 0 stands for 256.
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
						// Entries without the top bit get alpha 0, and hasAlpha is set so later
						// images are created with transparency.
						if ((n11 & 0x8000) != 32768) {
							n12 = 0;
							this.hasAlpha = true;
						}
						// Each 5-bit channel lands in the top of its 8-bit ARGB byte; 0x7FFF
						// becomes 0xF8F8F8 plus the alpha byte.
						this.palettes[n9][n10] = (n12 | (n11 & 0x7C00) << 9 | (n11 & 0x3E0) << 6 | (n11 & 0x1F) << 3);
					}
				}
			}
			this.pixelFormat = (short) ((array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8));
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
				// Shifting the mask left once per halving and then subtracting one gives bits
				// equal to the index width; 16 colours gives n3=15, four shifts, pixelMask=0x0F
				// and pixelShift=4.
				--this.pixelMask;
			}
			if (this.frameCount > 0) {
				this.frameDataOffset = new short[this.frameCount];
				int n13 = 0;
				int n14 = index;
				int n15 = 0;
				while (n15 < n) {
					final int n16 = (array[n14] & 0xFF) + ((array[n14 + 1] & 0xFF) << 8);
					n14 += 2;
					n14 += n16;
					this.frameDataOffset[n15++] = -1;
				}
				// Only frames n through n2 get an offset into pixelData; the others stay -1 and
				// are skipped in the copy below, so pixelData holds just that range.
				while (n15 <= n2) {
					final int n17 = (array[n14] & 0xFF) + ((array[n14 + 1] & 0xFF) << 8);
					n14 += 2;
					this.frameDataOffset[n15++] = (short) n13;
					n14 += n17;
					n13 += n17;
				}
				while (n15 < this.frameCount) {
					this.frameDataOffset[n15++] = -1;
				}
				// pixelData is sized to the sum of the kept frames' lengths, so offsets are packed
				// back to back starting at 0.
				this.pixelData = new byte[n13];
				for (int n18 = 0; n18 < this.frameCount; ++n18) {
					final int n19 = (array[index] & 0xFF) + ((array[index + 1] & 0xFF) << 8);
					index += 2;
					if (this.frameDataOffset[n18] != -1) {
						// The short offset is read as unsigned so that packed data up to 65535
						// bytes still indexes correctly.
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
	 * Runs once; later calls keep the first result even if piece data changes.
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

	final void createImages(final int n, final int n2, int i, final int n3) {
		if (this.frameCount == 0) {
			return;
		}
		if (i == -1) {
			i = this.frameCount - 1;
		}
		if (this.imageCache == null) {
			this.imageCache = new Image[this.paletteCount][];
		}
		if (this.imageCache[n] == null) {
			this.imageCache[n] = new Image[this.frameCount];
		}
		// A palette index of 0 or more copies image references from that palette's slots instead
		// of decoding.
		if (n3 >= 0) {
			// share the images already built for another palette
			for (int j = n2; j <= i; ++j) {
				this.imageCache[n][j] = this.imageCache[n3][j];
			}
		} else {
			// The palette is switched only while decoding, because decodeFrame reads
			// currentPalette, and put back afterwards.
			final int currentPalette = this.currentPalette;
			this.currentPalette = n;
			System.gc();
			for (int k = n2; k <= i; ++k) {
				if (this.frameWidth[k] != -1) {
					final int n4;
					final int n5 = (n4 = (this.frameWidth[k] & 0xFF)) * (this.frameHeight[k] & 0xFF);
					final int[] decodeFrame;
					if (n4 != 0 && n5 != 0 && (decodeFrame = this.decodeFrame(k, 0)) != null) {
						boolean hasAlpha = false;
						for (int l = 0; l < n5; ++l) {
							// Only frames with a pixel whose alpha is not 0xFF are created with
							// alpha.
							if ((decodeFrame[l] & 0xFF000000) != 0xFF000000) {
								hasAlpha = true;
								break;
							}
						}
						this.imageCache[n][k] = Image.createRGBImage(decodeFrame, n4, n5 / n4, hasAlpha);
					}
				}
			}
			System.gc();
			this.currentPalette = currentPalette;
		}
		System.gc();
	}

	final void clearCache() {
		this.palettes = null;
		this.pixelData = null;
		this.frameDataOffset = null;
		System.gc();
	}

	final int getSequenceDelay(final int n, final int n2) {
		return this.sequenceData[(this.sequenceStart[n] + n2) * 5 + 1] & 0xFF;
	}

	final int getSequenceTransform(final int n, final int n2) {
		return this.sequenceData[(this.sequenceStart[n] + n2) * 5 + 4] & 0xFF;
	}

	final int getSequenceCount(final int n) {
		return this.sequenceCount[n] & 0xFF;
	}

	final int getPieceCount(final int n) {
		return this.pieceCount[n] & 0xFF;
	}

	final int getFrameWidth(final int n) {
		return this.frameWidth[n] & 0xFF;
	}

	final int getFrameHeight(final int n) {
		return this.frameHeight[n] & 0xFF;
	}

	final int getPieceFrame(final int n, final int n2) {
		final int n3;
		return this.pieceData[n3 = this.pieceIndex[n] + n2 << 2] & 0xFF;
	}

	final int getPieceOffsetX(final int n, final int n2) {
		final int n3;
		return this.pieceData[(n3 = this.pieceIndex[n] + n2 << 2) + 1];
	}

	final int getPieceOffsetY(final int n, final int n2) {
		final int n3;
		return this.pieceData[(n3 = this.pieceIndex[n] + n2 << 2) + 2];
	}

	final int getPieceFlags(final int n, final int n2) {
		final int n3;
		return this.pieceData[(n3 = this.pieceIndex[n] + n2 << 2) + 3] & 0xFF;
	}

	private int getPieceFrameWidth(final int n, final int n2) {
		final int n3;
		final int n4 = this.pieceData[n3 = this.pieceIndex[n] + n2 << 2] & 0xFF;
		return this.frameWidth[n4] & 0xFF;
	}

	private int getPieceFrameHeight(final int n, final int n2) {
		final int n3;
		final int n4 = this.pieceData[n3 = this.pieceIndex[n] + n2 << 2] & 0xFF;
		return this.frameHeight[n4] & 0xFF;
	}

	final int getSequenceFrame(final int n, final int n2) {
		final int n3;
		return this.sequenceData[n3 = (this.sequenceStart[n] + n2) * 5] & 0xFF;
	}

	final void fillSequenceBounds(final int[] array, final int n, final int n2, int n3, int n4, final int n5) {
		final int n6;
		final int n7;
		final int n8 = this.sequenceData[n7 = 5 * (this.sequenceStart[n] + n2)] & 0xFF;
		// Offsets are applied only with flag 0x20, and with the opposite sign to drawSequence.
		if ((n5 & 0x20) != 0x0) {
			if ((n5 & 0x1) != 0x0) {
				n3 += this.sequenceData[n7 + 2];
			} else {
				n3 -= this.sequenceData[n7 + 2];
			}
			if ((n5 & 0x2) != 0x0) {
				n4 += this.sequenceData[n7 + 3];
			} else {
				n4 -= this.sequenceData[n7 + 3];
			}
		}
		this.fillFrameBounds(array, n8, n3, n4, n5 ^ (this.sequenceData[n6 = n7 + 4] & 0xF));
	}

	final void fillFrameBounds(final int[] array, final int n, int i, final int n2, final int n3) {
		if (this.boundsCache == null) {
			this.computeBounds(array, n);
		} else {
			System.arraycopy(this.boundsCache[n], 0, array, 0, 4);
		}
		// mirror the rectangle around the origin for flipped frames
		if ((n3 & 0x1) != 0x0) {
			final int left = -array[2];
			array[2] = -array[0];
			array[0] = left;
		}
		if ((n3 & 0x2) != 0x0) {
			final int top = -array[3];
			array[3] = -array[1];
			array[1] = top;
		}
		array[0] += i;
		array[1] += n2;
		array[2] += i;
		array[3] += n2;
	}

	private void computeBounds(final int[] array, final int n) {
		// A frame with no pieces gets an empty rectangle at the origin.
		if (this.pieceCount[n] == 0) {
			array[0] = (array[1] = (array[2] = (array[3] = 0)));
			return;
		}
		// The first piece seeds the union, so the loop below starts at piece 1.
		this.computePieceBounds(array, n, 0);
		final int n2 = this.pieceCount[n] & 0xFF;
		int n3 = array[0];
		int n4 = array[1];
		int n5 = array[2];
		int n6 = array[3];
		for (int i = 1; i < n2; ++i) {
			this.computePieceBounds(array, n, i);
			if (array[0] < n3) {
				n3 = array[0];
			}
			if (array[1] < n4) {
				n4 = array[1];
			}
			if (array[2] > n5) {
				n5 = array[2];
			}
			if (array[3] > n6) {
				n6 = array[3];
			}
		}
		array[0] = n3;
		array[1] = n4;
		array[2] = n5;
		array[3] = n6;
	}

	private void computePieceBounds(final int[] array, final int n, final int n2) {
		array[0] = this.getPieceOffsetX(n, n2);
		array[1] = this.getPieceOffsetY(n, n2);
		array[2] = array[0] + this.getPieceFrameWidth(n, n2);
		array[3] = array[1] + this.getPieceFrameHeight(n, n2);
	}

	final void fillFrameRect(final int[] array, final int n, final int n2, final int n3) {
		array[0] = n2;
		array[1] = n3;
		array[2] = n2 + (this.frameWidth[n] & 0xFF);
		array[3] = n3 + (this.frameHeight[n] & 0xFF);
	}

	final void drawSequence(final Graphics graphics, final int n, final int n2, int n3, int n4, final int n5) {
		final int n6 = 5 * (this.sequenceStart[n] + n2);
		final int n7 = this.sequenceData[n6] & 0xFF;
		// The sequence offset is subtracted on a flip so the step mirrors around the anchor point.
		if ((n5 & 0x1) != 0x0) {
			n3 -= this.sequenceData[n6 + 2];
		} else {
			n3 += this.sequenceData[n6 + 2];
		}
		if ((n5 & 0x2) != 0x0) {
			n4 -= this.sequenceData[n6 + 3];
		} else {
			n4 += this.sequenceData[n6 + 3];
		}
		this.drawFrame(graphics, n7, n3, n4, n5 ^ (this.sequenceData[n6 + 4] & 0xF));
	}

	final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		for (int n5 = this.pieceCount[n] & 0xFF, i = 0; i < n5; ++i) {
			this.drawPiece(graphics, n, i, n2, n3, n4);
		}
	}

	private void drawPiece(final Graphics graphics, int n, int n2, int i, int n3, final int n4) {
		final int n5;
		final int n6;
		// The piece's low four flag bits are XORed with the caller's, so a flip on both levels
		// cancels out.
		final int n7 = this.pieceData[n6 = (n5 = this.pieceIndex[n] + n2 << 2) + 3] & 0xFF;
		n = ((this.pieceData[n5] & 0xFF));
		// When mirrored, the piece moves to the other side of the origin by its own width as well
		// as its offset.
		if ((n4 & 0x1) != 0x0) {
			i -= ((this.frameWidth[n] & 0xFF) + this.pieceData[n5 + 1]);
		} else {
			i += this.pieceData[n5 + 1];
		}
		if ((n4 & 0x2) != 0x0) {
			n3 -= ((this.frameHeight[n] & 0xFF) + this.pieceData[n5 + 2]);
		} else {
			n3 += this.pieceData[n5 + 2];
		}
		this.drawFrameImage(graphics, n, i, n3, n4 ^ (this.pieceData[n6] & 0xF));
	}

	final void drawFrameImage(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		final int n5;
		// Width 255 is the stored -1 marking an empty frame, which draws nothing.
		if ((n5 = (this.frameWidth[n] & 0xFF)) == 255) {
			return;
		}
		final int n6 = this.frameHeight[n] & 0xFF;
		Image image = null;
		if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
			image = this.imageCache[this.currentPalette][n];
		}
		// Images missing from the cache are decoded on demand and recorded in the ring so the
		// oldest can be dropped later.
		if (image == null) {
			final int[] decodeFrame;
			if ((decodeFrame = this.decodeFrame(n, 0)) == null) {
				return;
			}
			image = Image.createRGBImage(decodeFrame, n5, n6, this.hasAlpha);
			this.cacheImage(n, image);
		}
		// The low three flag bits pick one of eight Sprite transforms through transformOrder.
		graphics.drawRegion(image, 0, 0, n5, n6, SpriteSheet.transformOrder[n4 & 0x7], n2, n3, 0);
	}

	// Expands the frame's packed pixel data into ARGB values using the current palette.
	private int[] decodeFrame(final int n, final int n2) {
		if (this.pixelData == null || this.frameDataOffset == null) {
			return null;
		}
		final int n3;
		final int n4 = (n3 = (this.frameWidth[n] & 0xFF)) * (this.frameHeight[n] & 0xFF);
		Object o = null;

        int[] array;
        // Frames smaller than the shared pixelBuffer reuse it, so the returned array is only valid
        // until the next decode.
        if (n4 >= pixelBuffer.length) {
			array = new int[n4];
		} else {
			array = pixelBuffer;
		}
		final int[] array2;
		if ((array2 = this.palettes[this.currentPalette]) == null) {
			return null;
		}
		final byte[] pixelData = this.pixelData;
		int n5 = this.frameDataOffset[n] & 0xFFFF;
		int i = n2;
		// Decoding always starts at n2, and n2 pixels plus the frame size set where it stops.
		final int n6 = n2 + n4;
		if (this.pixelFormat == 25840) {
			// each byte holds a colour index in the low bits and a run length in the high bits
			String s = Integer.toBinaryString(this.pixelMask);
			while (s.length() < 8) {
				s = new StringBuffer().append("0").append(s).toString();
			}
			while (i < n6) {
				s = Integer.toBinaryString(pixelData[n5++] & 0xFF);
				while (s.length() < 8) {
					s = new StringBuffer().append("0").append(s).toString();
				}
				s = Integer.toHexString(array2[pixelData[n5 - 1] & this.pixelMask]);
				while (s.length() < 8) {
					s = new StringBuffer().append("0").append(s).toString();
				}
				int color = array2[pixelData[n5 - 1] & this.pixelMask];
				int n7 = (pixelData[n5 - 1] & 0xFF) >> this.pixelShift;
				// The post-decrement test runs the body n7+1 times, so a stored run length of 0
				// still writes one pixel.
				while (n7-- >= 0) {
					array[i++] = color;
				}
			}
		} else if (this.pixelFormat == 10225) {
			// bytes above 127 start a run of one colour, others are single indices
			while (i < n6) {
				// A byte above 127 gives a run of (byte-128) copies of the next byte's colour.
				int n9;
				if ((n9 = (pixelData[n5++] & 0xFF)) > 127) {
					final int n8 = array2[pixelData[n5++] & 0xFF];
					for (n9 -= 128; n9-- > 0; n9 = n9) {
						array[i++] = n8;
					}
				} else {
					array[i++] = array2[n9];
				}
			}
		} else if (this.pixelFormat == 22258) {
			// bytes above 127 start a literal run, others a repeated colour
			while (i < n6) {
				int n10;
				// A byte above 127 is followed by (byte-128) literal indices; a lower byte repeats
				// the next index that many times.
				if ((n10 = (pixelData[n5++] & 0xFF)) > 127) {
					for (n10 -= 128; n10-- > 0; n10 = n10) {
						array[i++] = array2[pixelData[n5++] & 0xFF];
					}
				} else {
					final int n11 = array2[pixelData[n5++] & 0xFF];
					while (n10-- > 0) {
						array[i++] = n11;
					}
				}
			}
		} else if (this.pixelFormat == 5632) {
			while (i < n6) {
				// Two 4-bit indices per byte, high nibble first; widths must fill whole bytes or
				// the tail overwrites past the frame.
				array[i++] = array2[(pixelData[n5] >> 4) & 0xF];
				array[i++] = array2[pixelData[n5] & 0xF];
				++n5;
			}
		} else if (this.pixelFormat == 1024) {
			while (i < n6) {
				array[i++] = array2[(pixelData[n5] >> 6) & 0x3];
				array[i++] = array2[(pixelData[n5] >> 4) & 0x3];
				array[i++] = array2[(pixelData[n5] >> 2) & 0x3];
				array[i++] = array2[pixelData[n5] & 0x3];
				++n5;
			}
		} else if (this.pixelFormat == 512) {
			while (i < n6) {
				array[i++] = array2[(pixelData[n5] >> 7) & 0x1];
				array[i++] = array2[(pixelData[n5] >> 6) & 0x1];
				array[i++] = array2[(pixelData[n5] >> 5) & 0x1];
				array[i++] = array2[(pixelData[n5] >> 4) & 0x1];
				array[i++] = array2[(pixelData[n5] >> 3) & 0x1];
				array[i++] = array2[(pixelData[n5] >> 2) & 0x1];
				array[i++] = array2[(pixelData[n5] >> 1) & 0x1];
				array[i++] = array2[pixelData[n5] & 0x1];
				++n5;
			}
		} else if (this.pixelFormat == 22018) {
			while (i < n6) {
				array[i++] = array2[pixelData[n5++] & 0xFF];
			}
		}
		return array;
	}

	final void setText(final byte[] array, final int n, final int n2) {
		try {
			this.measureText(new String(array, n, n2 - n, "UTF-8"), 0,
					new String(array, n, n2 - n, "UTF-8").length());
		} catch (Exception ex) {
		}
	}

	// Lays out the characters of s between n and n2 into the static glyph tables and measures them.
	private void measureText(final String s, final int n, int n2) {
		int n3 = 0;
		final int[] pixelBuffer = SpriteNode.pixelBuffer;
		if (n2 < 0) {
			n2 = s.length();
		}
		SpriteSheet.textHeight = (SpriteSheet.textWidth = 0);
		int n4 = 0;
		SpriteSheet.charColor[0] = -1;
		for (int i = n; i < n2; ++i) {
			final char char1;
			if ((char1 = s.charAt(i)) > ' ') {
				int n5 = char1;
				if (n5 <= 255) {
					// Codes 169 and 36 are remapped directly; other codes up to 255 go through
					// charMap, and higher ones stay as is for the bitmap font.
					if (n5 == 169) {
						n5 = 47;
					} else if (n5 == 36) {
						n5 = 12;
					} else if (n5 >= this.charMap.length) {
						n5 = 0;
					} else {
						n5 = ((this.charMap[n5] & 0xFF));
					}
				}
				SpriteSheet.charX[n4] = n3;
				SpriteSheet.charY[n4] = SpriteSheet.textHeight;
				SpriteSheet.charCode[n4] = (byte) n5;
				SpriteSheet.charGlyph[n4] = n5;
				// charColor has one more slot than the glyphs, so a colour code after the last
				// glyph is kept for the next line.
				SpriteSheet.charColor[++n4] = -1;
				if (n5 > 255) {
					n3 += SpriteSheet.wideCharWidth + 1;
				} else {
					this.fillSequenceBounds(pixelBuffer, 0, n5, 0, 0, 0);
					n3 += pixelBuffer[2] + this.textSpacing[0];
					// Two extra pixels are added before a wide character, even when a
					// two-character colour code comes first.
					if ((i < n2 - 1 && s.charAt(i + 1) > '\u00ff')
							|| (i < n2 - 3 && s.charAt(i + 1) == '\\' && (s.charAt(i + 2) == '1'
									|| s.charAt(i + 2) == '0') && s.charAt(i + 3) > '\u00ff')) {
						n3 += 2;
					}
				}
			} else if (char1 == ' ') {
				n3 += this.textSpacing[1];
			} else if (char1 == '\n') {
				if (n3 > SpriteSheet.textWidth) {
					SpriteSheet.textWidth = n3;
				}
				n3 = 0;
				SpriteSheet.textHeight += SpriteSheet.lineHeight + 1;
			} else {
				// control characters select the palette of the following glyphs
				SpriteSheet.charColor[n4] = (byte) char1;
			}
		}
		if (n3 > SpriteSheet.textWidth) {
			SpriteSheet.textWidth = n3;
		}
		if (SpriteSheet.textWidth > 0) {
			// The spacing after the last glyph is taken off the width.
			SpriteSheet.textWidth -= this.textSpacing[0];
		}
		SpriteSheet.textHeight += SpriteSheet.lineHeight + 1;
		SpriteSheet.charCount = n4;
	}

	final void drawText(final Graphics graphics, final byte[] array, final int n, final int n2, final int n3) {
		try {
			this.drawTextLine(graphics, new String(array, "UTF-8"), n, n2, n3);
		} catch (Exception ex) {
		}
	}

	final void drawTextLine(final Graphics graphics, final String s, int i, int n, final int n2) {
		// rangeStart and rangeEnd, when not -1, limit drawing to part of s; callers reset them to
		// -1 afterwards.
		int lastPalette = (SpriteSheet.rangeStart >= 0) ? SpriteSheet.rangeStart : 0;
		final int n3 = (SpriteSheet.rangeEnd >= 0) ? SpriteSheet.rangeEnd : s.length();
		final int currentPalette = this.currentPalette;
		this.measureText(s, lastPalette, n3);
		if ((n2 & 0x8) != 0x0) {
			i -= SpriteSheet.textWidth;
		} else if ((n2 & 0x1) != 0x0) {
			i -= SpriteSheet.textWidth >> 1;
		}
		if ((n2 & 0x20) != 0x0) {
			n -= SpriteSheet.textHeight;
		} else if ((n2 & 0x2) != 0x0) {
			n -= SpriteSheet.textHeight >> 1;
		}
		for (int j = 0; j < SpriteSheet.charCount; ++j) {
			if (SpriteSheet.charColor[j] >= 0) {
				this.currentPalette = SpriteSheet.charColor[j];
			}
			if (SpriteSheet.charGlyph[j] > 255) {
				// characters outside the sprite font are drawn with the bitmap font and an outline
				lastPalette = 16752128;
				int n4 = -1;
				// The outline colour comes from colorTable by font index and current palette; only
				// the fourth font is drawn one pixel higher.
				if (this == Game.fonts[0]) {
					lastPalette = SpriteSheet.colorTable[0][this.currentPalette];
				} else if (this == Game.fonts[1]) {
					lastPalette = SpriteSheet.colorTable[1][this.currentPalette];
				} else if (this == Game.fonts[2]) {
					lastPalette = SpriteSheet.colorTable[2][this.currentPalette];
				} else if (this == Game.fonts[3]) {
					lastPalette = SpriteSheet.colorTable[3][this.currentPalette];
					n4 = 1;
				}
				if (this == Game.fonts[3]) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(2623496);
				}
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], i + SpriteSheet.charX[j] - 1,
						n + SpriteSheet.charY[j] - n4);
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], i + SpriteSheet.charX[j] + 1,
						n + SpriteSheet.charY[j] - n4);
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], i + SpriteSheet.charX[j],
						n + SpriteSheet.charY[j] - n4 - 1);
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], i + SpriteSheet.charX[j],
						n + SpriteSheet.charY[j] - n4 + 1);
				graphics.setColor(lastPalette);
				SpriteSheet.font.drawChar(graphics, (char) SpriteSheet.charGlyph[j], i + SpriteSheet.charX[j],
						n + SpriteSheet.charY[j] - n4);
			} else {
				this.drawSequence(graphics, 0, SpriteSheet.charCode[j] & 0xFF, i + SpriteSheet.charX[j],
						n + SpriteSheet.charY[j], 0);
			}
		}
		// Records the palette in force at the end so wrapped lines can carry it over.
		SpriteSheet.lastPalette = SpriteSheet.charColor[SpriteSheet.charCount];
		if (SpriteSheet.lastPalette < 0) {
			SpriteSheet.lastPalette = this.currentPalette;
		}
		this.currentPalette = currentPalette;
	}

	final void drawParagraph(final Graphics graphics, final byte[] array, final int n, final int n2, final int n3) {
		try {
			this.drawParagraphLines(graphics, new String(array, "UTF-8"), n, n2, n3);
		} catch (Exception ex) {
		}
	}

	private void drawParagraphLines(final Graphics graphics, final String s, final int n, int n2, final int n3) {
		int n4 = 0;
		final int length = s.length();
		// Holds the end index of each line; more than 999 newlines overflow it.
		final int[] array = new int[1000];
		for (int i = 0; i < length; ++i) {
			if (s.charAt(i) == '\n') {
				array[n4++] = i;
			}
		}
		array[n4++] = length;
		final int lineHeight = SpriteSheet.lineHeight;
		final short n5 = this.textSpacing[3];
		final int n6 = lineHeight * n4 + n5 * (n4 - 1);
		if ((n3 & 0x20) != 0x0) {
			n2 -= n6;
		} else if ((n3 & 0x2) != 0x0) {
			n2 -= n6 >> 1;
		}
		// Each line is drawn top-anchored (0x10), keeping only the horizontal anchor bits.
		final int n8 = 0x10 | (n3 & 0xD);
		for (int j = 0; j < n4; ++j) {
			SpriteSheet.rangeStart = ((j > 0) ? (array[j - 1] + 1) : 0);
			SpriteSheet.rangeEnd = array[j];
			this.drawTextLine(graphics, s, n, n2 + j * (lineHeight + n5), n8);
		}
		SpriteSheet.rangeEnd = (SpriteSheet.rangeStart = -1);
	}

	static void formatInt(final int n) {
		writeDigits(n, 20);
	}

	// Writes the decimal digits of abs right-aligned into numberBuffer, ending before rangeEnd.
	static void writeDigits(int abs, final int rangeEnd) {
		int n = 0;
		if (abs < 0) {
			// Integer.MIN_VALUE stays negative here, so its digits come out as negative
			// remainders.
			abs = -abs;
			n = 1;
		}
		// Digits fill the buffer backwards from rangeEnd, and rangeStart ends at the first
		// character; -42 yields "-42" in slots 17 to 19.
		SpriteSheet.rangeStart = (SpriteSheet.rangeEnd = rangeEnd);
		do {
			SpriteSheet.numberBuffer[--SpriteSheet.rangeStart] = (byte) (48 + abs % 10);
			abs /= 10;
		} while (SpriteSheet.rangeStart > 0 && abs != 0);
		if (n != 0 && SpriteSheet.rangeStart > 0) {
			SpriteSheet.numberBuffer[--SpriteSheet.rangeStart] = 45;
		}
	}

	final void drawInt(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		SpriteSheet.formatInt(n);
		this.drawText(graphics, SpriteSheet.numberBuffer, n2, n3, n4);
		SpriteSheet.rangeEnd = (SpriteSheet.rangeStart = -1);
	}

	// Returns the index where the line starting at start has to be broken to fit into maxWidth.
	private int findWrapIndex(final String s, final int start, final int maxWidth) {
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
					// When the first word alone is too wide, it is broken at the current
					// character.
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
							// Stepping back one character keeps the punctuation on the same line
							// as the text before it.
							--pos;
						}
						breakPos = pos;
					}
					return breakPos;
				}
				if (s.charAt(pos) == ' ') {
					wordsWidth += this.textSpacing[1];
					++pos;
					continue;
				}
				wordStart = pos;
				inWord = true;
				continue;
			}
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

	final int measureParagraphHeight(final byte[] array, final int n) {
		String s = null;
		try {
			s = new String(array, "UTF-8");
		} catch (Exception ex) {
		}
		return this.measureParagraphHeightOf(s, n);
	}

	private int measureParagraphHeightOf(final String s, final int n) {
		// Starting negative removes the gap counted after the last line.
		int n2 = -this.textSpacing[3];
		int n3;
		int k = 0;
		int n4 = 0;
		while (k < s.length()) {
			// A wrap index equal to the start would loop forever, so the rest of the string is
			// taken as one line.
			if ((n3 = this.findWrapIndex(s, k, n)) == k) {
				n3 = s.length();
			}
			this.measureText(s, k, n3);
			if (n4 < SpriteSheet.textWidth) {
				n4 = SpriteSheet.textWidth;
			}
			n2 += 1 + SpriteSheet.lineHeight + this.textSpacing[3];
			k = n3;
		}
		SpriteSheet.textWidth = n4;
		return n2;
	}

	final int drawWrappedParagraph(final Graphics graphics, final byte[] array, final int n, final int n2, final int n3,
			final int n4) {
		String s = null;
		try {
			s = new String(array, "UTF-8");
		} catch (Exception ex) {
		}
		return this.drawWrappedLines(graphics, s, n, n2, n3, n4);
	}

	private int drawWrappedLines(final Graphics graphics, final String s, final int n, int n2, final int n3,
			final int n4) {
		int n5 = 0;
		final int measureParagraphHeightOf;
		if ((n4 & 0x2) != 0x0) {
			n2 -= (measureParagraphHeightOf = this.measureParagraphHeightOf(s, n3)) >> 1;
		} else if ((n4 & 0x20) != 0x0) {
			n2 -= (measureParagraphHeightOf = this.measureParagraphHeightOf(s, n3));
		} else {
			measureParagraphHeightOf = this.measureParagraphHeightOf(s, n3);
		}
		int n6;
		int currentPalette = n6 = this.currentPalette;
		// The vertical anchor bits are cleared because the whole block was already moved by its
		// height.
		final int n7 = (n4 & 0xFFFFFFDD) | 0x10;
		while (n5 < s.length()) {
			int n8;
			if ((n8 = this.findWrapIndex(s, n5, n3)) == n5) {
				n8 = s.length();
			}
			SpriteSheet.rangeStart = n5;
			SpriteSheet.rangeEnd = n8;
			this.currentPalette = n6;
			this.drawTextLine(graphics, s, n, n2, n7);
			// the palette selected at the end of a line carries over to the next one
			n6 = SpriteSheet.lastPalette;
			n5 = n8;
			n2 += 1 + SpriteSheet.lineHeight + this.textSpacing[3];
		}
		SpriteSheet.rangeEnd = (SpriteSheet.rangeStart = -1);
		this.currentPalette = currentPalette;
		return measureParagraphHeightOf;
	}

	// Stores the image in a ring of 100 slots, dropping the image that held the next slot.
	private void cacheImage(final int n, final Image image) {
		// The entry already in this slot is dropped before the slot is reused.
		if (SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] != null) {
			SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]].imageCache[SpriteSheet.cachePalette[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]]][SpriteSheet.cacheFrame[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]]] = null;
		}
		if (this.imageCache == null) {
			this.imageCache = new Image[this.paletteCount][];
		}
		if (this.imageCache[this.currentPalette] == null) {
			this.imageCache[this.currentPalette] = new Image[this.frameCount];
		}
		this.imageCache[this.currentPalette][n] = image;
		SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] = this;
		SpriteSheet.cachePalette[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] = this.currentPalette;
		SpriteSheet.cacheFrame[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] = n;
		int[] cacheSlot;
		int cacheBank;
		// The slot index wraps from 99 back to 0.
		if (++(cacheSlot = SpriteSheet.cacheSlot)[cacheBank = this.cacheBank] >= 100) {
			SpriteSheet.cacheSlot[this.cacheBank] = 0;
		}
		// The next slot is emptied ahead of time, so the ring always keeps one slot free.
		if (SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] != null) {
			SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]].imageCache[SpriteSheet.cachePalette[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]]][SpriteSheet.cacheFrame[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]]] = null;
			SpriteSheet.imageCacheOwners[this.cacheBank][SpriteSheet.cacheSlot[this.cacheBank]] = null;
		}
	}

	/**
	 * Only bank 0 gets storage; a sheet with cacheBank 1 would fail in cacheImage.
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
