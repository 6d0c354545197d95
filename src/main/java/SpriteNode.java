/*
 * Positions and animates one sprite from a SpriteSheet, with coordinates relative to a parent
 * chain that paint, render, getX and getY sum each time. start picks a sequence and loop count,
 * advance spends ticks stepping through its subframes, and paint draws under this node's palette.
 * ticksLeft, frame and subFrame together choose whether a sequence, a frame image or a single
 * frame is drawn.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteNode {

	SpriteSheet sheet;

	int x, y, anchor, paletteIndex, frame, subFrame, ticksLeft, loopsLeft, speed;
	boolean finished, looping;

	static int defaultSpeed;

	/**
	 * Shared by every node, so the array render returns is overwritten by the next render call.
	 */
	static int[] pixelBuffer = new int[4];

	SpriteNode parent;

	SpriteNode() {
		this(null, 0, 0);
	}

	private SpriteNode(SpriteSheet sprites, int x, int y) {
		this.x = x;
		this.y = y;

		this.sheet = sprites;

		resetState();

		looping = true;
		parent = null;
		paletteIndex = 0;
	}

	/**
	 * A frameSpeed of 0 or less falls back to defaultSpeed; ticksLeft starts at the first
	 * subframe's delay times speed.
	 */
	final void start(int frameIndex, int loopCount, int frameSpeed) {
		if (frameSpeed > 0)
			speed = frameSpeed;
		else
			speed = defaultSpeed;

		frame = frameIndex;
		subFrame = 0;

		ticksLeft = sheet.getSequenceDelay(frame, subFrame) * speed;
		loopsLeft = loopCount;
		finished = false;
	}

	final void start(int frameIndex, int loopCount) {
		start(frameIndex, loopCount, -1);
	}

	private void resetState() {
		finished = true;

		frame = -1;
		subFrame = -1;
		ticksLeft = -1;
	}

	/**
	 * Spends frameSpeed ticks and steps as many subframes as they cover, carrying the remainder.
	 * For example, with delays of 2 at speed 3 (6 ticks each), advancing 14 from a fresh start
	 * gives -8, then -2, then 4, moving two subframes.
	 */
	final void advance(int frameSpeed) {
		if (finished)
			return;

		final int sequenceLength = sheet.getSequenceCount(frame);

		ticksLeft -= frameSpeed;

		while (ticksLeft <= 0) {
			subFrame++;

			// Each pass past the last subframe uses up one loop, so loopCount 1 or 0 stops on the
			// last subframe, while a negative count never reaches 0 and repeats.
			if (subFrame >= sequenceLength) {
				if (loopsLeft > 0)
					loopsLeft--;

				if (loopsLeft == 0) {
					finished = true;
					subFrame = sequenceLength - 1;

					ticksLeft = 0;
					return;
				}

				subFrame = 0;
			}

			ticksLeft += sheet.getSequenceDelay(frame, subFrame) * speed;
		}
	}

	final void paint(Graphics graphics) {
		if (sheet == null)
			return;

		// The shared sheet's palette is swapped for this draw and restored afterwards, so other
		// nodes using the sheet keep theirs.
		int x = this.x, y = this.y, palette = sheet.currentPalette;
		sheet.currentPalette = paletteIndex;

		for (SpriteNode container = parent; container != null; container = container.parent) {
			x += container.x;
			y += container.y;
		}

		// resetState sets all three to -1 so nothing is drawn, while a finished sequence keeps
		// ticksLeft 0 and still draws its last subframe.
		if (ticksLeft >= 0)
			sheet.drawSequence(graphics, frame, subFrame, x, y, anchor);
		else if (frame >= 0)
			sheet.drawFrameImage(graphics, frame, x, y, anchor);
		else if (subFrame >= 0)
			sheet.drawFrame(graphics, subFrame, x, y, anchor);

		sheet.currentPalette = palette;
	}

	/**
	 * Fills the shared buffer with this node's bounds at its absolute position through the same
	 * cases as paint, and leaves it untouched when sheet is null.
	 */
	final int[] render() {
		int x = this.x, y = this.y;

		for (SpriteNode container = parent; container != null; container = container.parent) {
			x += container.x;
			y += container.y;
		}

		if (sheet != null)
			if (ticksLeft >= 0)
				sheet.fillSequenceBounds(pixelBuffer, frame, subFrame, x, y, anchor);
			else if (frame >= 0)
				sheet.fillFrameRect(pixelBuffer, frame, x, y);
			else if (subFrame >= 0)
				sheet.fillFrameBounds(pixelBuffer, subFrame, x, y, anchor);

		return pixelBuffer;
	}

	final int getX() {
		int x = this.x;

		for (SpriteNode container = parent; container != null; container = container.parent)
			x += container.x;

		return x;
	}

	final int getY() {
		int y = this.y;

		for (SpriteNode container = parent; container != null; container = container.parent)
			y += container.y;

		return y;
	}
}
