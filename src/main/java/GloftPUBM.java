/*
 * MIDlet entry point: the first startApp creates the Game canvas, shows it and starts it, while
 * later calls show the same canvas and resume the game. pauseApp forwards to Game.pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPUBM extends MIDlet {

	static GloftPUBM instance = null;

	static Game screen = null;

	static Display display = null;

	public GloftPUBM() {
		instance = this;
	}

	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);
		if (screen == null) {
			screen = new Game();
			display.setCurrent(screen);
			screen.start();
		} else {
			display.setCurrent(screen);
			Game.resume();
		}
	}

	public final void pauseApp() {
		Game.pause();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
