/*
 * Drives the running game through Host's fixed 410-unit steps to check the side features: seating
 * combos, the spare item, the helper, the bonus walker, decor timers, easy mode and tips. Each
 * test begins with Host.start, which pauses the loop, reseeds the random source and reruns
 * initLevel. Players are placed with Host.at, which marks every tip as seen and runs one step.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ExtrasTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		// arrivalTime is set to 1 << 30 after the restart, and the tips test checks that showing a
		// tip leaves it unchanged.
		Game.arrivalTime = 1 << 30;
	}

	@Test
	public void repeatedSeatingBuildsACombo() {
		CustomerTest.seat(1, 110, 182);
		assertEquals(0, Unit.comboCount);
		CustomerTest.seat(1, 240, 182);
		assertEquals(1, Unit.comboCount);
		// Two steps of 410 have already run since the combo began, so its timer reads
		// comboDuration less 820.
		assertEquals(Game.comboDuration - 2 * Host.DELTA, Game.player.stats[9]);
		assertEquals(380, Game.comboText);
		assertEquals(34, Game.comboNode.frame);
		Host.frame();
		CustomerTest.seat(0, 165, 305);
		assertEquals(2, Unit.comboCount);
		assertEquals(128, Unit.flashFrame);
		assertTrue(Game.dirtyFlags != 0);
		int x = Game.player.posX;
		// The key is held for two steps and then released for one. The check below parses as (posX
		// - x) > (66560 * 410 >> 12), so the player must move more than 6662 units.
		Host.hold(javax.microedition.lcdui.Canvas.KEY_NUM6, 2);
		// faster than the plain walk of WalkTest
		assertTrue(Game.player.posX - x > 66560 * Host.DELTA >> 12);
		// One step past comboDuration lets the combo run out, and the count drops by just one
		// level, from 2 to 1.
		Host.steps(Game.comboDuration / Host.DELTA + 1);
		assertEquals(1, Unit.comboCount);
	}

	@Test
	public void spareItemIsTakenPutBackAndUsedOnATable() {
		Unit group = CustomerTest.seat(1, 110, 182);
		Host.at(630, 56);
		// The first fire takes a spare: the carried kind becomes 4 and the stock falls to 1. The
		// next fire puts it back, and the stock returns to 2.
		Host.fire();
		assertEquals(4, Game.player.stats[8]);
		assertEquals(1, Game.spareItems);
		assertSame(Game.sheets[16], Game.player.sprites[2].sheet);
		Host.fire();
		assertEquals(0, Game.player.stats[8]);
		assertEquals(2, Game.spareItems);
		// The third fire takes it again, so the table below receives it: its stats[5] rises by 2
		// and the carried kind returns to 0.
		Host.fire();
		Host.at(110, 182);
		int stock = group.stats[5];
		Host.fire();
		assertEquals(stock + 2, group.stats[5]);
		assertEquals(1, group.stats[12]);
		assertEquals(9, group.sprites[1].frame);
		assertEquals(0, Game.player.stats[8]);
	}

	@Test
	public void helperIsCalledAndCheersATable() {
		Unit group = CustomerTest.seat(1, 110, 182);
		Host.at(275, 75);
		assertEquals(-1, Unit.action);
		// 204800 / 410 is 499 steps, after which the helper waits in state 1.
		Host.steps(204800 / Host.DELTA);
		assertEquals(1, Game.helperUnit.state);
		Host.fire();
		assertEquals(5, Game.player.stats[8]);
		assertEquals(0, Game.helperUnit.state);
		Host.at(110, 182);
		Host.fire();
		assertEquals(9, group.stats[5]);
		assertEquals(0, Game.player.stats[8]);
	}

	@Test
	public void walkerRaisesTheBonusOncePerVisitUpToFive() {
		Host.at(620, 210);
		// 24576 / 410 + 2 is 61 steps. A further 19 steps in the same visit do not raise the level
		// again.
		Host.steps(24576 / Host.DELTA + 2);
		assertEquals(1, Game.bonusLevel);
		assertEquals(2, Game.walker.state);
		assertTrue((Game.dirtyFlags & 4) != 0);
		Host.steps(8192 / Host.DELTA);
		assertEquals(1, Game.bonusLevel);
		Game.bonusLevel = 5;
		// With the level already at 5, a second visit of 63 steps still ends in state 2 but leaves
		// the level at its cap.
		Host.steps(24576 / Host.DELTA + 4);
		assertEquals(2, Game.walker.state);
		assertEquals(5, Game.bonusLevel);
	}

	@Test
	public void decorPlaysOnItsOwnTimer() {
		Unit lamp = Game.decor[0];
		Host.steps(1);
		assertFalse(lamp.sprites[0].finished);
		assertEquals(16384, lamp.stats[7]);
		// 16384 / 410 + 1 is 40 steps, 16400 units, just over the timer's 16384.
		Host.steps(16384 / Host.DELTA + 1);
		assertTrue(lamp.stats[7] <= 0);
	}

	@Test
	public void easyModeKeepsMoodsUpAndGivesNoComboForSeating() {
		Game.easyMode = true;
		Game.arrive(0, 0);
		Unit single = Game.groups[Game.slotGroups[0]];
		// 10 * 28672 / 410 is 699 steps. In easy mode the single is still in state 1 with stats[5]
		// at 6.
		Host.steps(10 * 28672 / Host.DELTA);
		assertEquals(1, single.state);
		assertEquals(6, single.stats[5]);
		CustomerTest.seat(1, 110, 182);
		CustomerTest.seat(1, 240, 182);
		assertEquals(0, Unit.comboCount);
	}

	@Test
	public void tipShowsOnceAndHoldsActionsWhileShown() {
		Game.arrive(0, 1);
		Unit couple = Game.groups[Game.slotGroups[0]];
		Host.at(60, 340);
		// Host.at marked every tip as seen, so hint 0 is cleared again to make the next fire show
		// it.
		Game.hintsShown[0] = false;
		Host.fire();
		assertEquals(Game.TIPS, Game.message);
		assertTrue(Game.pauseTime > 0);
		int arrival = Game.arrivalTime;
		Host.at(110, 182);
		Host.fire();
		assertEquals(2, couple.state);
		assertEquals(arrival, Game.arrivalTime);
		// These 29 steps run while the tip is still up, and the couple advances to state 3 on the
		// next fire.
		Host.steps(12288 / Host.DELTA);
		Host.fire();
		assertEquals(3, couple.state);
		Game.markHint(0);
		assertTrue(Game.pauseTime <= 0);
	}
}
