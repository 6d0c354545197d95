/*
 * Walks one table of customers through the service loop in the running game: a couple is seated,
 * their order taken, cooked from supply, carried from the pickup counter, served, paid and
 * cleared. The plates then return to supply through the drop counter. The helpers waitingCouple
 * and orderCookAndServe chain these steps, so later tests start from the states that earlier ones
 * check. Further tests cover the worker and the limits of the kitchen and the tray.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ServiceTest {

	Unit group;

	@Before
	public void setUp() throws Exception {
		Host.start();
		Game.arrivalTime = 1 << 30;
	}

	// a couple seated at table 0, waiting to order
	void waitingCouple() {
		group = CustomerTest.seat(1, 110, 182);
		// 24576 / 410 is 59 steps, enough for the seated couple to reach state 4.
		Host.steps(24576 / Host.DELTA);
		assertEquals(4, group.state);
	}

	void orderCookAndServe() {
		Host.at(110, 182);
		Host.fire();
		Host.at(50, 75);
		Host.fire();
		// Twice prepTime in steps, plus one, is the same wait after which the kitchen test finds
		// the dish on the counter.
		Host.steps(2 * Game.prepTime / Host.DELTA + 1);
		Host.at(130, 72);
		Host.fire();
		Host.at(110, 182);
		Host.fire();
	}

	@Test
	public void orderIsTakenFromAWaitingTable() {
		waitingCouple();
		Host.at(110, 182);
		assertEquals(1, Unit.action);
		Host.fire();
		assertEquals(5, group.state);
		assertEquals(3, Game.player.stats[8]);
		assertEquals(1, Unit.queueSize);
		assertEquals(1, Game.player.stats[0]);
		assertEquals(2, Game.player.stats[4]);
		// (nextEffect - 1) & 3 is the last effect started in a ring of four. With nextEffect at 0
		// it gives -1 & 3 = 3.
		int effect = Game.nextEffect - 1 & 3;
		assertFalse(Game.effects[effect].finished);
		assertEquals(2, Game.effectCount[effect]);
		assertEquals(Game.EVENTS + 4, Game.message);
	}

	@Test
	public void kitchenCooksOnlyWithSupplyAndFillsTheCounter() {
		waitingCouple();
		Host.at(110, 182);
		Host.fire();
		// With supply held at 1 the kitchen stays in state 1 and shows bubble text 392. Raising it
		// to 5 lets the dish cook, which uses 2 and leaves 3.
		Game.supply = 1;
		Host.at(50, 75);
		Host.fire();
		assertEquals(0, Game.player.stats[8]);
		Unit kitchen = Game.orderQueues[0], counter = Game.pickupCounters[0];
		Host.steps(60);
		assertEquals(1, kitchen.state);
		assertEquals(392, Game.bubbleText);
		assertFalse(counter.hasTarget());
		Game.supply = 5;
		Host.steps(2 * Game.prepTime / Host.DELTA + 1);
		assertEquals(1, counter.stats[10]);
		assertEquals(2, counter.stats[0]);
		assertEquals(3, Game.supply);
		assertEquals(0, kitchen.state);
		assertEquals(Game.EVENTS + 5, Game.message);
		// the dish shows on the counter's row of sheet 28: the base and two pieces
		assertEquals(3, Game.sheets[28].pieceCount[2]);
	}

	@Test
	public void dishesAreLoadedAndServed() {
		waitingCouple();
		orderCookAndServe();
		assertEquals(6, group.state);
		assertEquals(1, group.stats[6]);
		assertEquals(388, Game.bubbleText);
		assertEquals(0, Unit.queueSize);
		assertEquals(0, Game.player.stats[8]);
		assertFalse(Game.pickupCounters[0].hasTarget());
	}

	@Test
	public void paymentShowsTheRewardThenPaysIt() {
		waitingCouple();
		orderCookAndServe();
		// 59 + 1 = 60 steps bring the served couple to state 7.
		Host.steps(24576 / Host.DELTA + 1);
		assertEquals(7, group.state);
		Host.frame();
		Host.fire();
		assertEquals(9, group.state);
		assertEquals(390, Game.bubbleText);
		// Two diners at $5 each, so after the 25 steps below the money holds 10.
		assertEquals("2x $5", new String(Game.floatText[group.stats[14]]));
		int[] pixels = Host.frame();
		int red = 0;
		// The scan starts at row 42, because the world is drawn from screen row 42, as WalkTest's
		// offsets show.
		for (int i = 42 * 240; i < pixels.length; i++)
			if ((pixels[i] & 0xFFFFFF) == 0xF80000)
				red++;
		assertTrue(red > 0);
		Host.steps(10240 / Host.DELTA + 1);
		assertEquals(0, group.state);
		assertEquals(10, Game.money);
		assertEquals(Game.EVENTS + 8, Game.message);
		assertEquals(1, Game.areaInfo[0][21]);
		assertEquals(1, Game.seats[1].stats[1]);
	}

	@Test
	public void negativeRewardIsWrittenWithItsSign() {
		waitingCouple();
		Host.steps(1);
		// With stats[5] forced to 0 the reward turns negative: -$4 each for two people, so the
		// money ends at -8.
		group.stats[5] = 0;
		group.setState(7);
		Host.at(110, 182);
		Host.fire();
		assertEquals(389, Game.bubbleText);
		assertEquals("2x -$4", new String(Game.floatText[group.stats[14]]));
		Host.steps(10240 / Host.DELTA + 1);
		assertEquals(-8, Game.money);
	}

	@Test
	public void platesAreClearedAndDroppedIntoSupply() {
		waitingCouple();
		orderCookAndServe();
		Host.steps(24576 / Host.DELTA + 1);
		Host.fire();
		Host.steps(10240 / Host.DELTA + 1);
		int supply = Game.supply;
		// This fire picks up the two plates, which go onto the queue and clear entry 21 of the
		// table's areaInfo.
		Host.fire();
		assertEquals(2, Game.player.stats[8]);
		assertEquals(2, Unit.queueSize);
		assertEquals(0, Game.areaInfo[0][21]);
		Host.at(206, 72);
		Host.fire();
		Unit drop = Game.dropCounters[0];
		assertEquals(2, drop.stats[1]);
		assertEquals(0, Game.player.stats[8]);
		assertEquals(Game.EVENTS + 9, Game.message);
		// 8192 / 410 + 1 is 20 steps for the drop counter to hand its two plates to supply.
		Host.steps(8192 / Host.DELTA + 1);
		assertEquals(supply + 2, Game.supply);
		assertEquals(0, drop.stats[1]);
	}

	@Test
	public void workerClearsATableWithPlates() {
		int[] info = Game.areaInfo[2];
		info[21] = info[23] = 1;
		Game.seats[4].stats[1] = Game.seats[6].stats[1] = 1;
		// After 50 steps the worker holds two entries, and 40 steps later it has put both into
		// supply.
		Host.steps(20480 / Host.DELTA + 1);
		assertEquals(2, Game.worker.stats[2]);
		int supply = Game.supply;
		Host.steps(40);
		assertEquals(supply + 2, Game.supply);
		assertEquals(0, info[21] + info[23]);
		Host.steps(40);
		assertEquals(1, Game.worker.state);
	}

	@Test
	public void kitchenTakesEightOrdersAtMost() {
		Game.supply = 0;
		Game.player.stats[8] = 3;
		for (int i = 0; i < 4; i++) {
			Game.player.stats[i] = 0;
			Game.player.stats[4 + i] = 1;
		}
		// Two fires of four queued orders each fill the kitchen to 8. A third fire with one more
		// order is not offered (action -1), and the order stays on the player.
		Unit.queueSize = 4;
		Host.at(50, 75);
		Host.fire();
		Game.player.stats[8] = 3;
		Unit.queueSize = 4;
		Host.fire();
		Game.player.stats[8] = 3;
		Unit.queueSize = 1;
		Host.steps(1);
		assertEquals(-1, Unit.action);
		Host.fire();
		assertEquals(1, Unit.queueSize);
		assertEquals(8, Game.orderQueues[0].stats[3]);
	}

	@Test
	public void trayHoldsFourAtMost() {
		Unit counter = Game.pickupCounters[0];
		for (int i = 0; i < 3; i++) {
			// Counter entries 0 to 2 get kinds 0, 1, 0 and counts 2, 2, 1. One fire loads 2 onto
			// the tray, the first entry's count falls from 2 to 1, and no further pickup is
			// offered.
			counter.stats[10 + i] = i & 1;
			counter.stats[i] = i < 2 ? 2 : 1;
		}
		Host.at(130, 72);
		Host.fire();
		assertEquals(2, Unit.queueSize);
		assertEquals(0, counter.stats[10]);
		assertEquals(1, counter.stats[0]);
		assertEquals(-1, Unit.action);
	}
}
