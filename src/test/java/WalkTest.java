/*
 * Checks movement and collision in the running game: turning before walking, stopping at walls and
 * sliding along them, room exits and the camera, draw order by height, edge markers for off-screen
 * groups, and the fixed-point helpers. Positions are world pixels shifted left by 9, so one pixel
 * is 512 units.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class WalkTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void heldKeyTurnsThenWalks() {
		Host.at(180, 380);
		int x = Game.player.posX;
		GloftPUBM.screen.keyPressed(Canvas.KEY_NUM4);
		// The first held step only turns the player to facing 2. The second moves 66560 * 410 >>
		// 12 = 6662, less 100, for 6562 units.
		Host.steps(1);
		assertEquals(x, Game.player.posX);
		assertEquals(2, Unit.facing);
		Host.steps(1);
		GloftPUBM.screen.keyReleased(Canvas.KEY_NUM4);
		// 66560 a second less the 100 margin
		assertEquals(x - ((66560 * Host.DELTA >> 12) - 100), Game.player.posX);
		assertEquals(380 << 9, Game.player.posY);
	}

	@Test
	public void wallStopsThePlayerAndADiagonalSlidesAlongIt() {
		Host.at(300, 60);
		// Ten steps up stop 100 units short of the wall at y 40, at 20480 + 100 = 20580.
		Host.hold(Canvas.KEY_NUM2, 10);
		assertEquals((40 << 9) + 100, Game.player.posY);
		int x = Game.player.posX;
		// Six steps up-left keep y within that 100-unit margin while x moves by more than 20000.
		Host.hold(Canvas.KEY_NUM1, 6);
		assertTrue(Game.player.posX < x - 20000);
		assertTrue(Game.player.posY > 40 << 9 && Game.player.posY <= (40 << 9) + 100);
	}

	@Test
	public void exitTakesThePlayerToTheOtherRoomAndBack() {
		Host.at(350, 330);
		// Firing at the exit moves the player to room 1 at x 510, with the view scrolled to (480,
		// 0).
		Host.fire();
		assertEquals(1, Game.currentRoom);
		assertEquals(510 << 9, Game.player.posX);
		assertEquals(480, Game.scrollX);
		assertEquals(0, Game.scrollY);
		// Three steps left, then a fire at the exit there, return the player to room 0.
		Host.hold(Canvas.KEY_NUM4, 3);
		Host.fire();
		assertEquals(0, Game.currentRoom);
		assertEquals(320 << 9, Game.player.posX);
		// the camera stays inside room 0, which is 360 wide
		assertEquals(120 << 9, Game.cameraX);
	}

	@Test
	public void lowerThingsAreDrawnOverHigherOnes() {
		Host.at(110, 160);
		int[] pixels = Host.frame();
		// Screen y is world y less scrollY, plus 42.
		int x = 110 - Game.scrollX, y = 155 - Game.scrollY + 42;
		assertEquals(0x906030, pixels[y * 240 + x] & 0xFFFFFF);
		Host.at(110, 180);
		pixels = Host.frame();
		y = 165 - Game.scrollY + 42;
		assertEquals(0x3050F0, pixels[y * 240 + x] & 0xFFFFFF);
	}

	@Test
	public void offScreenQueuedGroupGetsAnEdgeMarker() {
		Game.arrive(0, 1);
		Host.at(300, 380);
		int[] pixels = Host.frame();
		// One marker of kind 2 is drawn red at column 3, two rows below markerY.
		assertEquals(1, Game.markerCount);
		assertEquals(2, Game.markerKind[0]);
		assertEquals(0xF82020, pixels[(Game.markerY[0] + 2) * 240 + 3] & 0xFFFFFF);
	}

	@Test
	public void collisionIsCappedAndSlidesAlongTheBlockingEdge() {
		int y = (40 << 9) + 1000;
		// With 4096 as 1.0, a free path to the right returns the cap of 8192. From 1000 units
		// below the wall, moving straight up returns 1000 with no slide.
		assertEquals(8192, Game.collisionDistance(300 << 9, 200 << 9, 4096, 0, 8192));
		assertEquals(1000, Game.collisionDistance(300 << 9, y, 0, -4096, 8192));
		assertEquals(0, Game.slideX);
		assertEquals(0, Game.slideY);
		// 2896 is about 4096 / sqrt 2, so 1000 in y takes 1000 * 4096 / 2896 = 1414 along the
		// diagonal, and the slide turns left along the wall.
		assertEquals(1000 * 4096 / 2896, Game.collisionDistance(300 << 9, y, -2896, -2896, 8192));
		assertEquals(-4096, Game.slideX);
		assertEquals(0, Game.slideY);
		// the left face of a table: a diagonal slides down it
		assertEquals((10 << 9) * 4096 / 2896, Game.collisionDistance(80 << 9, 155 << 9, 2896, 2896, 8192));
		assertEquals(0, Game.slideX);
		assertEquals(4096, Game.slideY);
		// the room's right edge
		assertEquals(5 << 9, Game.collisionDistance(355 << 9, 200 << 9, 4096, 0, 8192));
	}

	@Test
	public void fixedPointAndKeyAxisRules() {
		// 36864 is 9.0 with 12 fraction bits, and its root 3.0 is 12288.
		assertEquals(12288, Game.sqrt(36864));
		assertEquals(4096, Game.sqrt(4096));
		assertEquals(2896, Game.fixedScale(2896, 12));
		assertEquals(2896, Game.fixedScale(2896 << 4, 16));
		// Key 1 gives -1, keys 1 and 2 together cancel to 0, keys 2 and 4 give 2, and adding 8 and
		// 16 to key 1 leaves -1.
		assertEquals(-1, Unit.keysToAxis(1));
		assertEquals(0, Unit.keysToAxis(1 | 2));
		assertEquals(2, Unit.keysToAxis(2 | 4));
		assertEquals(-1, Unit.keysToAxis(1 | 8 | 16));
	}
}
