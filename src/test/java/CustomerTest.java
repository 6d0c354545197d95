/*
 * Drives the queue and seating logic through Host, which starts the game, puts the player at a
 * point, presses fire and runs steps of Host.DELTA. setUp pushes arrivalTime out of reach, so only
 * the tests' own arrive calls bring groups. lead queues a group in slot 0 and fires at the queue;
 * seat also fires at a table.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CustomerTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		// 1 << 30 4096ths never runs out during a test.
		Game.arrivalTime = 1 << 30;
	}

	// a group of that type arrives in slot 0 and the player presses fire at the queue
	static Unit lead(int type) {
		Game.arrive(0, type);
		Unit group = Game.groups[Game.slotGroups[0]];
		Host.at(60, 340);
		Host.fire();
		return group;
	}

	// ... and seats it at the table the player stands at
	static Unit seat(int type, int x, int y) {
		Unit group = lead(type);
		Host.at(x, y);
		Host.fire();
		return group;
	}

	@Test
	public void groupArrivesInAFreeSlot() {
		Game.arrivalTime = 4096;
		Host.steps(10);
		Unit group = Game.groups[Game.slotGroups[0]];
		assertEquals(1, group.state);
		assertEquals(1, Game.groupsInPlay);
		assertEquals(-1, Game.slotGroups[1]);
		// A slot 0 group stands at the queue anchor, x 20 pixels.
		assertEquals(20 << 9, group.posX);
		assertEquals(0, Game.selectedSlot);
	}

	@Test
	public void queuedGroupFollowsUnlessNoTableHasRoom() {
		Unit single = seat(0, 165, 305);
		// One seat is taken at the four-seat table, so the best free count is 3.
		assertEquals(3, Game.freeCapacity);
		Unit family = lead(3);
		assertEquals(391, Game.bubbleText);
		assertEquals(1, family.state);
		Game.arrive(1, 1);
		Unit couple = Game.groups[Game.slotGroups[1]];
		Host.fire();
		assertEquals(1, family.state);
		assertEquals(-1, Game.followingSlot);
		// the family stays selected: the couple behind it cannot be taken first
		assertEquals(1, couple.state);
		assertEquals(3, single.state);
	}

	@Test
	public void seatedGroupReadsTheMenuThenWaitsToOrder() {
		Unit couple = lead(1);
		assertEquals(2, couple.state);
		assertEquals(0, Game.followingSlot);
		assertEquals(387, Game.bubbleText);
		assertEquals(Game.EVENTS + 2, Game.message);
		Host.at(110, 182);
		assertEquals(0, Unit.action);
		Host.fire();
		assertEquals(3, couple.state);
		assertEquals(-1, Game.slotGroups[0]);
		assertEquals(-1, Game.followingSlot);
		int[] info = Game.areaInfo[0];
		assertEquals(1, info[31]);
		assertEquals(couple.stats[0], info[17]);
		Unit left = Game.groupMembers[couple.stats[7]], right = Game.groupMembers[couple.stats[7] + 1];
		assertEquals(0, left.stats[1]);
		assertEquals(1, right.stats[1]);
		assertEquals(1, right.stats[3]);
		assertEquals(0, Game.freeSeats(0));
		// A couple's menu time is 24576, so the state change lands on the last of these steps.
		Host.steps(24576 / Host.DELTA - 2);
		assertEquals(3, couple.state);
		Host.steps(1);
		assertEquals(4, couple.state);
		// a single has the short wait
		Unit single = seat(0, 240, 182);
		// A single's short menu wait ends within its eating-time count of steps.
		Host.steps(20480 / Host.DELTA);
		assertEquals(4, single.state);
	}

	@Test
	public void neighboursReactAsPreviewed() {
		Unit friends = seat(2, 165, 305);
		Unit single = lead(0);
		Host.at(165, 305);
		assertEquals(0, Unit.action);
		assertEquals(2, Game.hintFlags[0]);
		// The single follower gets the friends' bits, 17.
		assertEquals(17, Game.hintFlags[4]);
		Host.frame();
		assertTrue(Game.hintsShown[6]);
		int before = friends.stats[5];
		Host.fire();
		assertEquals(before + 1, friends.stats[5]);
		assertEquals(5, single.stats[5]);
		assertEquals(7, friends.sprites[1].frame);
		assertEquals(3, single.state);
	}

	@Test
	public void impatientGroupWalksOutAndPaysThePenalty() {
		Game.arrive(0, 0);
		Game.arrive(1, 1);
		Unit single = Game.groups[Game.slotGroups[0]], couple = Game.groups[Game.slotGroups[1]];
		// Seven patience periods of a single (28672) pass, and walking out costs the -3 penalty.
		Host.steps(7 * 28672 / Host.DELTA + 1);
		assertEquals(0, single.state);
		assertEquals(-3, Game.money);
		assertEquals(couple.stats[0], Game.slotGroups[0]);
		assertEquals(20 << 9, couple.posX);
		assertEquals(340 << 9, couple.posY);
	}
}
