import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet once, headless in MicroEmulator, pauses its loop and drives the game's own
 * step with a fixed delta.
 */
final class Host {

	/**
	 * Tests write step counts as a time divided by DELTA. For example, 24576 / 410 is 59 steps.
	 */
	static final int DELTA = 410;

	static void start() throws Exception {
		if (!Game.loaded) {
			Thread host = new Thread() {
				public void run() {
					org.microemu.app.Headless.main(
							new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GloftPUBM" });
				}
			};
			host.setDaemon(true);
			host.start();
			// Waits at most 1200 * 50 ms, one minute, for the MIDlet to load.
			for (int i = 0; i < 1200 && !Game.loaded; i++)
				Thread.sleep(50);
		}
		// With the MIDlet's own loop paused, only Game.step calls made here advance the game.
		Game.pause();
		GloftPUBM.screen.serviceRepaints();
		// A fixed seed makes every random choice repeat from run to run.
		Game.random = new Random(1);
		Game.initLevel();
		Game.easyMode = false;
	}

	static void steps(int n) {
		for (int i = 0; i < n; i++)
			Game.step(DELTA);
	}

	// held for n steps, then let go for one
	static void hold(int key, int n) {
		GloftPUBM.screen.keyPressed(key);
		steps(n);
		GloftPUBM.screen.keyReleased(key);
		steps(1);
	}

	static void fire() {
		hold(Canvas.KEY_NUM5, 1);
	}

	// stands the player at world pixels (x, y) with the tips already seen
	static void at(int x, int y) {
		for (int i = 0; i < Game.hintsShown.length; i++)
			Game.hintsShown[i] = true;
		// World pixels carry 9 fraction bits, so 110 becomes 56320.
		Game.player.posX = x << 9;
		Game.player.posY = y << 9;
		Game.refreshView();
		steps(1);
	}

	static int[] frame() {
		Image image = Image.createImage(240, 320);
		GloftPUBM.screen.paint(image.getGraphics());
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		return pixels;
	}
}
