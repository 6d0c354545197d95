/*
 * Starts the game and checks that every listed sheet, the first font's image cache and the text
 * table have loaded. It then checks that a painted frame shows several colours, with the expected
 * HUD and floor pixels.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class GameTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void midletLoadsEverythingAndPaintsTheRoom() {
		for (int i = 0; i < Game.sheetIds.length; i++)
			assertNotNull(Game.sheets[Game.sheetIds[i]].pieceCount);
		assertTrue(Game.fonts[0].imageCache[3][0] != null);
		assertEquals("Thank you!", new String(Game.texts[390]));
		assertSame(GloftPUBM.screen, GloftPUBM.display.getCurrent());
		int[] pixels = Host.frame();
		java.util.Hashtable colours = new java.util.Hashtable();
		for (int i = 0; i < pixels.length; i++)
			colours.put(new Integer(pixels[i] & 0xFFFFFF), "");
		// More than four distinct RGB values rule out a blank or single-colour frame.
		assertTrue(colours.size() > 4);
		// the HUD band on top, the room's floor below it
		assertEquals(0x302018, pixels[2 * 240 + 2] & 0xFFFFFF);
		assertEquals(0xC8B898, pixels[300 * 240 + 230] & 0xFFFFFF);
	}
}
