/**
 * Recolours an ARGB pixel block into a vertical gradient: every opaque pixel takes its row's
 * colour, and each RGB channel steps by 8 after every row. Flags 1 and 4 start the gradient
 * darkening instead of brightening, and flags 4, 8 and 4096 reverse it once at a transition row.
 * With 4096, the static counter moves that row on each call.
 */
final class ColorShift {

	static int counter = 0;

	/**
	 * Keeps channels within 0..255, leaving a channel above 247 unchanged when brightening and one
	 * below 8 unchanged when darkening.
	 */
	private static int shiftChannel(int color, int shift, boolean up) {
		int channel = color >> shift & 0xFF;

		if (up) {
			if (channel + 8 <= 255)
				channel += 8;
		} else if (channel >= 8)
			channel -= 8;

		return channel << shift;
	}

	private static int shiftPixel(int color, boolean up) {
		return color & -16777216 | shiftChannel(color, 16, up) | shiftChannel(color, 8, up)
				| shiftChannel(color, 0, up);
	}

	private static boolean hasFlag(int mask, int flag) {
		if ((mask & flag) != 0)
			return true;
		return false;
	}

	public static void applyShift(int[] pixels, int w, int h, int baseColor, int flags) {
		// Without flag 4096 the reversal follows the row before the middle, so h 12 gives row 5.
		int offset = 0, color = baseColor, transitionRow = hasFlag(flags, 4096) ? counter++ % h : (h >> 1) - 1;
		boolean brighten = !hasFlag(flags, 1) && !hasFlag(flags, 4);

		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++)
				pixels[offset + col] = (pixels[offset + col] & -16777216) != 0 ? color : 0;

			color = shiftPixel(color, brighten);

			if ((hasFlag(flags, 4096) || hasFlag(flags, 4) || hasFlag(flags, 8)) && row == transitionRow)
				brighten = !brighten;

			offset += w;
		}
	}
}
