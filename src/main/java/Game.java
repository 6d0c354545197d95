/*
 * Runs a fullscreen game on its own thread. run loads sheets, fonts, texts and the level once. It
 * then repeatedly steps the world under the shared lock and repaints, about every 20 ms. step
 * reads the keys, then updates the player, groups, counters, kitchen and helpers, then calls
 * placeNodes, which sets the screen positions of things that stand still from the current scroll.
 * arrive, refreshSlots, seatSlot, seatFollower and releaseSlot move groups through the queue and
 * onto tables, and they share slotGroups, followingSlot and areaInfo. paint sorts every unit by
 * depth below a 42-pixel HUD image, which is rebuilt only when dirtyFlags is set.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game screen: loads the sheets, texts and level once, then steps the world and draws it.
 * Time runs in 4096ths of a second, world positions in 512ths of a pixel; all state is static.
 */
final class Game extends Canvas implements Runnable {

	/**
	 * Held by both the step in run and by paint, so the world never changes in the middle of a
	 * draw; pause takes it so that paused is set between two steps.
	 */
	static final Object lock = new Object();

	/**
	 * paused stops both stepping and repainting in run. loaded stays false until load ends, and
	 * until then paint only clears the screen to black.
	 */
	static boolean paused, loaded;

	static Random random = new Random();

	/**
	 * Indexed by sheet number. Only the numbers listed in sheetIds are loaded; every other entry
	 * stays null.
	 */
	static SpriteSheet[] sheets = new SpriteSheet[73];

	// the sheets there are: 0 player, 1 members, 2 bubbles, 3 items, 4 cook, 5 worker, 6 walker,
	// 7 helper, 8 effects, 9 edge markers, 10 decor, 11 props, 12..15 fonts, 16 spare item, 26 mood
	// marks, 28 tray and counters, 29 pending orders, 61 hint arrow, 72 shadow
	static int[] sheetIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 26, 28, 29, 61, 72 };
	/**
	 * The same objects as sheets 12..15; load sets them up as fonts.
	 */
	static SpriteSheet[] fonts = new SpriteSheet[4];
	/**
	 * One entry per line of the /texts resource, without its newline, indexed by the text ids
	 * below.
	 */
	static byte[][] texts;

	// text ids: group names 0..7, tips 10 + hint, event lines 30 + event, HUD labels 40..42
	static final int TIPS = 10, EVENTS = 30, LABELS = 40;

	/**
	 * keyStates[k] counts the steps key k has been held, and is 0 when it is up. Index 0 is the
	 * "no key" code and is never counted. keyHit latches a press until the next step, so a press
	 * and release between two steps still counts once.
	 */
	static int[] keyStates = new int[11];
	static boolean[] keyDown = new boolean[11], keyHit = new boolean[11];

	static Unit player, helperUnit, worker, walker;
	/**
	 * units holds every drawable unit in one list, which initLevel builds at its end and paint
	 * sorts by depth.
	 */
	static Unit[] groups, groupMembers, seats, pickupCounters, orderQueues, dropCounters, decor, props, units;

	// rooms: left, top, width, height in world pixels
	static int[][] rooms = { { 0, 0, 360, 440 }, { 480, 0, 240, 278 } };

	// 0 table, 1 pickup counter, 2 kitchen, 3 drop counter, 4 queue, 5 exit, 6 spare items,
	// 7 spawn point, 8 helper, 9 walker
	static byte[] areaTypes = { 0, 0, 0, 1, 2, 3, 4, 5, 7, 8, 7, 5, 6, 9 };

	// left, top, width, height, anchor x, anchor y (world pixels); the anchors of counters,
	// kitchen, helper and walker are where their nodes stand, of the queue where slot 0 starts, of
	// a spawn point the spawn point
	static int[][] areaPixels = { { 66, 140, 88, 48, 110, 150 }, { 196, 140, 88, 48, 240, 150 },
			{ 116, 240, 98, 72, 165, 255 }, { 100, 60, 60, 24, 130, 62 }, { 20, 64, 60, 24, 50, 40 },
			{ 176, 60, 60, 24, 206, 62 }, { 40, 320, 40, 40, 20, 340 }, { 340, 300, 20, 60, 350, 330 },
			{ 310, 320, 20, 20, 320, 330 }, { 250, 60, 50, 30, 275, 58 }, { 500, 140, 20, 20, 510, 150 },
			{ 480, 120, 16, 60, 488, 150 }, { 600, 44, 60, 24, 630, 40 }, { 580, 180, 80, 60, 620, 220 } };

	// per table area: prop frame, table left, top, then x, y of each seat
	static int[][] tableData = { { 0, 90, 150, 82, 172, 138, 172 }, { 0, 220, 150, 212, 172, 268, 172 },
			{ 1, 140, 250, 132, 270, 132, 292, 198, 270, 198, 292 } };

	// props: frame of sheet 11, left, top, width, height; each one is also an obstacle, and sorts 4
	// pixels above its bottom so that one standing at its lower edge is drawn in front
	static int[][] propData = { { 0, 90, 150, 40, 24 }, { 0, 220, 150, 40, 24 }, { 1, 140, 250, 50, 44 },
			{ 4, 20, 40, 60, 24 }, { 2, 100, 40, 60, 20 }, { 2, 176, 40, 60, 20 }, { 3, 330, 40, 16, 24 },
			{ 5, 600, 20, 60, 24 }, { 3, 690, 20, 16, 24 } };
	/**
	 * Walls: left, top, width, height in world pixels; together with the props they become the
	 * obstacles.
	 */
	static int[][] walls = { { 0, 0, 360, 40 }, { 480, 0, 240, 20 } };

	// decor: x, y
	static int[][] decorData = { { 345, 120 }, { 650, 120 } };

	// per item: 0, 1 eating left (1 also the order effect), 3 empty plate left, 4, 5 eating right,
	// 7 empty plate right, 8 piece on tray or counter, 9 dirty piece, 10 cooking animation
	static int[][] itemTypes = { { 0, 1, 0, 4, 2, 3, 0, 5, 1, 2, 1 }, { 6, 7, 0, 10, 8, 9, 0, 11, 3, 2, 3 } };

	// per group type: 0 name, 1 other name, 2 size, 3 start stock, 4 short menu wait, 5 reaction
	// bits it causes in its neighbours, 11 patience period, 12 menu time, 13 eating time, 14 item,
	// 16 condition bits, 17..26 reward by mood (17 also the penalty for walking out)
	static int[][] groupTypes = {
			{ 0, 4, 1, 6, 1, 2, 0, 0, 0, 0, 0, 28672, 28672, 20480, 0, 0, 1, -3, 1, 2, 2, 3, 3, 4, 5, 6, 8 },
			{ 1, 5, 2, 6, 0, 0, 0, 0, 0, 0, 0, 32768, 24576, 24576, 1, 0, 0, -4, 1, 2, 3, 3, 4, 5, 6, 7, 9 },
			{ 2, 6, 3, 6, 0, 17, 0, 0, 0, 0, 0, 32768, 28672, 28672, 0, 0, 2, -4, 1, 2, 3, 4, 4, 5, 6, 7, 9 },
			{ 3, 7, 4, 7, 0, 8, 0, 0, 0, 0, 0, 36864, 32768, 32768, 1, 0, 0, -5, 1, 2, 3, 4, 5, 6, 7, 8, 10 } };

	static int conditionMask = 1, prepTime = 8192, comboDuration = 20480;
	/**
	 * paint rebuilds the HUD whenever dirtyFlags is nonzero. payout sets bit 1, a bonus change
	 * sets bit 4, and initLevel sets all three bits.
	 */
	static int supply, spareItems, bonusLevel, shownBonus, money, dirtyFlags, pauseTime;
	/**
	 * Index of the sheet used for the player's body; 0 is the player sheet.
	 */
	static int flashSheet = 0;
	static boolean easyMode;

	/**
	 * areaBounds and obstacles are in world units (pixels << 9), and obstacles hold left, top,
	 * right, bottom. areaAnchors are in pixels. areaInfo holds 32 ints per area.
	 */
	static int[][] areaBounds, areaAnchors, areaInfo, obstacles;
	static int[] tempRect = new int[4];

	/**
	 * cameraX/Y are the world position of the view's top-left corner, and scrollX/Y are the same
	 * in pixels. slideX/Y are outputs of collisionDistance.
	 */
	static int cameraX, cameraY, scrollX, scrollY, currentRoom, slideX, slideY;

	/**
	 * Group index per queue slot, or -1 for an empty slot; releaseSlot keeps the taken slots
	 * packed at the front. followingSlot is -1 when no group follows the player.
	 */
	static int[] slotGroups = new int[4];
	static int slotCount = 4, selectedSlot, followingSlot, freeCapacity, groupsInPlay, arrivalTime;
	/**
	 * Filled by preview and cleared by step whenever no table is being previewed.
	 */
	static int[] hintFlags = new int[5];
	static boolean[] hintsShown = new boolean[16];

	/**
	 * Text ids and their countdowns in 4096ths of a second; each text is drawn only while its time
	 * is above 0.
	 */
	static int message, messageTime, bubbleText, bubbleTime, comboText, comboTime;
	static SpriteNode bubbleNode, comboNode;
	/**
	 * Four reusable effect nodes, handed out in turn by nextEffect.
	 */
	static SpriteNode[] effects = new SpriteNode[4];
	static int[] effectX = new int[4], effectY = new int[4], effectCount = new int[4];
	static int nextEffect;

	// floating texts: x and y in world pixels << 12, drift in pixels a second
	static byte[][] floatText = new byte[8][];
	/**
	 * A floating-text slot is in use while its floatLife is above 0.
	 */
	static int[] floatPalette = new int[8], floatX = new int[8], floatY = new int[8], floatDX = new int[8],
			floatDY = new int[8], floatFont = new int[8], floatLife = new int[8];

	static int markerCount;
	/**
	 * Edge markers are collected while the units draw; paint resets the count every frame, and
	 * more than 16 are dropped.
	 */
	static int[] markerKind = new int[16], markerY = new int[16];

	static Graphics gfx;
	static Image hud;
	static Player sound;
	static int soundPriority;

	/**
	 * Scratch arrays sized to the unit list; paint insertion-sorts the visible units into them.
	 */
	static Unit[] order;
	static int[] depths;
	/**
	 * The screen rectangle below the HUD, used to cull props in paint.
	 */
	static int[] clip = { 0, 42, 240, 320 };

	Game() {
		setFullScreenMode(true);
	}

	void start() {
		// The loop runs on its own thread, so start returns at once.
		new Thread(this).start();
	}

	static void pause() {
		synchronized (lock) {
			paused = true;
		}
	}

	static void resume() {
		paused = false;
	}

	public void run() {
		// Loading runs on the game thread before the first step; the loop never exits.
		load();
		long last = System.currentTimeMillis();
		for (;;) {
			long now = System.currentTimeMillis();
			// Elapsed milliseconds become 4096ths of a second: 20 ms gives 20 * 4096 / 1000 = 81.
			// Any stall over 250 ms is cut to 1024, so one step never covers more than a quarter
			// second.
			synchronized (lock) {
				if (!paused)
					step((int) Math.min((now - last) * 4096 / 1000, 1024));
			}
			// last advances even while paused, so after a resume the first delta covers only one
			// sleep, not the whole pause.
			last = now;
			if (!paused) {
				repaint();
				// serviceRepaints waits until paint has run, which gives one drawn frame per loop
				// pass.
				serviceRepaints();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Reads a whole resource in 1 KB chunks. Any exception, including a missing resource, gives
	 * null.
	 */
	static byte[] readResource(String name) {
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	static void load() {
		SpriteNode.defaultSpeed = 327;
		SpriteSheet.pixelBuffer = new int[4096];
		SpriteSheet.initCache();
		// Each listed sheet comes from the resource "/s" plus its number, for example "/s26".
		for (int i = 0; i < sheetIds.length; i++) {
			SpriteSheet sheet = sheets[sheetIds[i]] = new SpriteSheet();
			sheet.load(readResource("/s" + sheetIds[i]), 0, 0, -1);
			sheet.buildBounds();
		}
		for (int f = 0; f < 4; f++) {
			SpriteSheet font = fonts[f] = sheets[12 + f];
			font.charMap = new byte[256];
			// Codes 33..126 map to glyph c - 32, so '!' is glyph 1; space and every other code map
			// to glyph 0.
			for (int c = 33; c < 127; c++)
				font.charMap[c] = (byte) (c - 32);
			font.textSpacing = new short[] { 1, 4, 0, 2 };
			// One image set per palette 0..3; the cache is then cleared.
			for (int p = 0; p < 4; p++)
				font.createImages(p, 0, -1, -1);
			font.clearCache();
		}
		BitmapFont.load();

		byte[] data = readResource("/texts");
		// Counting the newlines first sizes texts exactly. Bytes after the last newline are not
		// stored.
		int lines = 0;
		for (int i = 0; i < data.length; i++)
			if (data[i] == '\n')
				lines++;
		texts = new byte[lines][];
		for (int i = 0, start = 0, line = 0; i < data.length; i++) {
			if (data[i] == '\n') {
				texts[line] = new byte[i - start];
				System.arraycopy(data, start, texts[line++], 0, i - start);
				start = i + 1;
			}
		}

		// Easy mode is on only when the app property "Easy-Mode" is exactly "true".
		easyMode = "true".equals(GloftPUBM.instance.getAppProperty("Easy-Mode"));
		for (int i = 0; i < 4; i++)
			effects[i] = new SpriteNode();
		comboNode = new SpriteNode();
		comboNode.sheet = sheets[8];
		// initLevel needs the sheets and effect nodes created above. loaded is set last, so paint
		// keeps drawing black until everything is ready.
		initLevel();
		loaded = true;
	}

	/**
	 * Builds the level's areas and every unit, and puts all counters back to their start values.
	 */
	static void initLevel() {
		int areas = areaTypes.length;
		areaBounds = new int[areas][];
		areaAnchors = new int[areas][];
		areaInfo = new int[areas][32];
		for (int a = 0; a < areas; a++) {
			int[] p = areaPixels[a];
			// Pixels become world units: 66 << 9 = 33792.
			areaBounds[a] = new int[] { p[0] << 9, p[1] << 9, p[2] << 9, p[3] << 9 };
			areaAnchors[a] = new int[] { p[4], p[5] };
			// Spawn-point areas also keep their spawn position, in world units, in info[1] and
			// info[2].
			if (areaTypes[a] == 7) {
				areaInfo[a][1] = p[4] << 9;
				areaInfo[a][2] = p[5] << 9;
			}
		}
		// Fixed settings for the two exit areas (7 and 11) and the spare-item area (12).
		areaInfo[7][0] = 10;
		areaInfo[11][0] = 8;
		areaInfo[12][4] = 16;

		obstacles = new int[walls.length + propData.length][];
		for (int i = 0; i < obstacles.length; i++) {
			int[] r = i < walls.length ? walls[i] : propData[i - walls.length];
			int o = i < walls.length ? 0 : 1;
			// Walls start at index 0 of their row, and props at 1, after the frame. Since + binds
			// tighter than <<, the right edge is (left + width) << 9: wall {0, 0, 360, 40} becomes
			// {0, 0, 184320, 20480}.
			obstacles[i] = new int[] { r[o] << 9, r[o + 1] << 9, r[o] + r[o + 2] << 9, r[o + 1] + r[o + 3] << 9 };
		}

		seats = new Unit[8];
		for (int a = 0, s = 0; a < tableData.length; a++) {
			int[] t = tableData[a], info = areaInfo[a];
			// Seat count is the number of coordinate pairs: 2, 2 and 4, which matches the 8 seats.
			// info[5..] hold the seat x, y pairs, info[17..] the seated group ids, info[25..26]
			// the table's corner, info[30] its first seat index and info[31] its group count.
			info[0] = (t.length - 3) >> 1;
			System.arraycopy(t, 3, info, 5, t.length - 3);
			for (int k = 0; k < 4; k++) {
				info[13 + k] = 4;
				info[17 + k] = -1;
			}
			info[25] = t[1];
			info[26] = t[2];
			info[27] = 11;
			info[28] = t[0];
			info[30] = s;
			for (int k = 0; k < info[0]; k++, s++) {
				Unit seat = seats[s] = new Unit(3, 5, 1);
				// A seat left of the table's left edge is side 0, any other is side 1: x 82 < 90
				// gives 0, x 138 gives 1. seatFollower copies this side into each member.
				seat.stats[0] = t[3 + 2 * k] < t[1] ? 0 : 1;
				seat.stats[2] = a;
				seat.stats[3] = k;
				seat.sprites[0].sheet = sheets[3];
				seat.sprites[0].looping = false;
			}
		}

		player = new Unit(0, 12, 3);
		player.posX = 180 << 9;
		player.posY = 380 << 9;
		player.sprites[0].sheet = sheets[flashSheet];
		player.sprites[1].sheet = sheets[28];
		for (int i = 1; i < 3; i++) {
			player.sprites[i].parent = player.sprites[0];
			player.sprites[i].looping = false;
		}
		// Unit's static player state is reset, so a repeated initLevel starts fresh.
		Unit.comboKind = Unit.action = Unit.target = -1;
		Unit.comboCount = Unit.dirX = Unit.moveSpeed = Unit.flashTime = Unit.idleTimer = Unit.cooldown = 0;
		Unit.stepTimer = Unit.queueSize = 0;
		Unit.dirY = 4096;
		Unit.facing = 1;
		Unit.stepReady = false;

		// Each group owns four members starting at stats[7] = g * 4, so group 3 owns members
		// 12..15.
		groups = new Unit[10];
		groupMembers = new Unit[40];
		for (int g = 0; g < 10; g++) {
			Unit group = groups[g] = new Unit(1, 15, 2);
			group.stats[0] = g;
			group.stats[4] = -1;
			group.stats[7] = g * 4;
			for (int i = 0; i < 2; i++) {
				group.sprites[i].sheet = sheets[2];
				group.sprites[i].looping = false;
			}
			for (int k = 0; k < 4; k++) {
				Unit member = groupMembers[g * 4 + k] = new Unit(2, 4, 1);
				member.stats[0] = g;
				member.stats[1] = -1;
				member.sprites[0].sheet = sheets[1];
			}
		}

		// One counter, drop counter and kitchen each; the type 1, 2 and 3 areas index these arrays
		// through areaInfo[a][0], which stays 0.
		pickupCounters = new Unit[] { new Unit(4, 20, 1) };
		dropCounters = new Unit[] { new Unit(5, 11, 1) };
		orderQueues = new Unit[] { new Unit(6, 31, 1) };
		for (int i = 0; i < 10; i++)
			pickupCounters[0].stats[10 + i] = -1;
		for (int i = 0; i < 9; i++)
			orderQueues[0].stats[4 + i] = -1;
		pickupCounters[0].sprites[0].sheet = dropCounters[0].sprites[0].sheet = sheets[28];
		pickupCounters[0].sprites[0].start(14, -1);
		dropCounters[0].sprites[0].start(15, -1);
		orderQueues[0].sprites[0].sheet = sheets[4];
		pickupCounters[0].refreshQueue();
		dropCounters[0].resetQueue();

		props = new Unit[propData.length];
		for (int i = 0; i < props.length; i++) {
			int[] p = propData[i];
			Unit prop = props[i] = new Unit(7, 9, 0);
			int[] s = prop.stats;
			// Prop bounds in screen pixels (top and bottom shifted 42 for the HUD) and the sort
			// offset height - 4: prop {0, 90, 150, 40, 24} gives 90, 192, 130, 216 and 20.
			s[0] = s[4] = p[1];
			s[1] = s[5] = p[2] + 42;
			s[2] = p[1] + p[3];
			s[3] = p[2] + p[4] + 42;
			s[6] = p[4] - 4;
			s[7] = 11;
			s[8] = p[0];
		}

		worker = new Unit(8, 3, 1);
		worker.state = 1;
		worker.stats[0] = worker.stats[1] = 20480;
		worker.sprites[0].sheet = sheets[5];
		worker.sprites[0].looping = false;

		decor = new Unit[decorData.length];
		for (int i = 0; i < decor.length; i++) {
			Unit d = decor[i] = new Unit(9, 9, 1);
			d.stats[0] = decorData[i][0];
			d.stats[1] = decorData[i][1];
			d.stats[5] = 2;
			d.stats[6] = 16384;
			d.stats[8] = 1;
			d.sprites[0].sheet = sheets[10];
		}

		walker = new Unit(10, 7, 2);
		walker.stats[0] = 24576;
		walker.stats[3] = 1;
		walker.stats[4] = 2;
		walker.stats[5] = 3;
		walker.stats[6] = 13;
		walker.sprites[0].sheet = walker.sprites[1].sheet = sheets[6];
		walker.sprites[1].parent = walker.sprites[0];

		helperUnit = new Unit(11, 8, 2);
		helperUnit.stats[1] = 1;
		helperUnit.stats[3] = 9;
		helperUnit.sprites[0].sheet = helperUnit.sprites[1].sheet = sheets[7];
		helperUnit.sprites[1].start(2, -1);
		helperUnit.reset();

		// 1 + 40 + 8 + 3 + 9 + 1 + 2 + 2 = 66 units. Entries go in this order: player, members,
		// seats, counters, props, worker, decor, walker, helper.
		units = new Unit[1 + 40 + seats.length + 3 + props.length + 1 + decor.length + 2];
		int n = 0;
		units[n++] = player;
		for (int i = 0; i < 40; i++)
			units[n++] = groupMembers[i];
		for (int i = 0; i < seats.length; i++)
			units[n++] = seats[i];
		units[n++] = pickupCounters[0];
		units[n++] = dropCounters[0];
		units[n++] = orderQueues[0];
		for (int i = 0; i < props.length; i++)
			units[n++] = props[i];
		units[n++] = worker;
		for (int i = 0; i < decor.length; i++)
			units[n++] = decor[i];
		units[n++] = walker;
		units[n++] = helperUnit;
		order = new Unit[n];
		depths = new int[n];

		for (int s = 0; s < slotCount; s++)
			slotGroups[s] = -1;
		followingSlot = -1;
		selectedSlot = 0;
		supply = 10;
		spareItems = 2;
		bonusLevel = shownBonus = money = pauseTime = 0;
		// All dirty bits are set, so the first paint builds the HUD.
		dirtyFlags = 7;
		// The first arrival comes after one second.
		arrivalTime = 4096;
		for (int i = 0; i < hintsShown.length; i++)
			hintsShown[i] = false;
		messageTime = bubbleTime = comboTime = markerCount = 0;
		for (int i = 0; i < 8; i++)
			floatLife[i] = 0;
		for (int i = 0; i < 4; i++)
			effects[i].finished = true;
		// The room and scroll must be known before placeNodes subtracts the scroll.
		refreshGroups();
		refreshAreas();
		refreshView();
		placeNodes();
	}

	/**
	 * One frame of the world: keys, arrivals, the player, every group, counter, kitchen and
	 * helper, then timers and the nodes of fixed things.
	 */
	static void step(int delta) {
		for (int k = 1; k < 11; k++) {
			// The count grows while a key is held, or if it was hit since the last step, and drops
			// to 0 otherwise.
			keyStates[k] = keyDown[k] || keyHit[k] ? keyStates[k] + 1 : 0;
			keyHit[k] = false;
		}
		// While pauseTime is above 0 (set by markHint), arrivals wait and the player update is
		// passed false.
		if (pauseTime > 0)
			pauseTime -= delta;
		arrivals(delta);
		player.update(delta, pauseTime <= 0);
		// Hints are computed for Unit.target only while Unit.action is 0 and a group follows;
		// otherwise they are cleared.
		if (Unit.action == 0 && hasFollower())
			preview(Unit.target);
		else
			for (int i = 0; i < 5; i++)
				hintFlags[i] = 0;
		for (int g = 0; g < groups.length; g++)
			groups[g].updateState(delta);
		for (int i = 0; i < pickupCounters.length; i++)
			pickupCounters[i].updateIdle(delta);
		for (int i = 0; i < dropCounters.length; i++)
			dropCounters[i].tick(delta);
		for (int i = 0; i < orderQueues.length; i++)
			orderQueues[i].updateProduction(delta);
		for (int i = 0; i < seats.length; i++)
			seats[i].animate(delta);
		worker.moveStep(delta);
		for (int i = 0; i < decor.length; i++)
			decor[i].tickCarry(delta);
		walker.updateWalk(delta);
		helperUnit.updatePhase(delta);

		for (int i = 0; i < 4; i++)
			effects[i].advance(delta);
		comboNode.advance(delta);
		for (int i = 0; i < 8; i++) {
			if (floatLife[i] > 0) {
				floatLife[i] -= delta;
				// Positions are in pixels << 12, so adding dx * delta moves dx pixels a second: dy
				// = -12 over 8192 rises 24 pixels.
				floatX[i] += floatDX[i] * delta;
				floatY[i] += floatDY[i] * delta;
			}
		}
		// These timers may go negative; only the checks for > 0 matter.
		bubbleTime -= delta;
		comboTime -= delta;
		messageTime -= delta;
		if (bonusLevel != shownBonus) {
			shownBonus = bonusLevel;
			dirtyFlags |= 4;
		}
		// Runs last, so the nodes reflect this step's state.
		placeNodes();
	}

	private static void place(SpriteNode node, int x, int y) {
		// Screen position is the world pixel less the scroll, moved 42 pixels down below the HUD.
		node.x = x - scrollX;
		node.y = y - scrollY + 42;
	}

	/**
	 * Puts the nodes of things that stand still at their world place less the scroll.
	 */
	static void placeNodes() {
		for (int a = 0; a < areaTypes.length; a++) {
			int[] anchor = areaAnchors[a];
			Unit u = null;
			switch (areaTypes[a]) {
			case 1:
				// For counter and kitchen areas, areaInfo[a][0] is 0, which selects the only unit
				// of each kind.
				u = pickupCounters[areaInfo[a][0]];
				break;
			case 2:
				u = orderQueues[areaInfo[a][0]];
				break;
			case 3:
				u = dropCounters[areaInfo[a][0]];
				break;
			case 8:
				u = helperUnit;
				place(u.sprites[1], anchor[0], anchor[1]);
				break;
			case 9:
				u = walker;
			}
			if (u != null)
				place(u.sprites[0], anchor[0], anchor[1]);
		}
		for (int s = 0; s < seats.length; s++) {
			int[] info = areaInfo[seats[s].stats[2]];
			int k = seats[s].stats[3];
			place(seats[s].sprites[0], info[5 + 2 * k], info[6 + 2 * k]);
		}
		for (int g = 0; g < groups.length; g++) {
			Unit group = groups[g];
			// A queued group (state 1) places only its leader's node. (world - camera) * 8 >> 12
			// is a division by 512, so 10240 world units become 20 pixels.
			if (group.state == 1) {
				SpriteNode leader = groupMembers[group.stats[7]].sprites[0];
				leader.x = (group.posX - cameraX) * 8 >> 12;
				leader.y = ((group.posY - cameraY) * 8 >> 12) + 42;
			} else if (group.state >= 3 && group.stats[4] >= 0) {
				int[] info = areaInfo[group.stats[4]];
				for (int k = 0; k < groupTypes[group.stats[3]][2]; k++) {
					SpriteNode member = groupMembers[group.stats[7] + k].sprites[0];
					SpriteNode seat = seats[info[30] + groupMembers[group.stats[7] + k].stats[1]].sprites[0];
					member.x = seat.x;
					member.y = seat.y;
				}
			}
		}
		for (int i = 0; i < decor.length; i++)
			place(decor[i].sprites[0], decor[i].stats[0], decor[i].stats[1]);
	}

	// ---- maths

	static int abs(int v) {
		return v < 0 ? -v : v;
	}

	static int sign(int v) {
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	static int min(int a, int b) {
		return a < b ? a : b;
	}

	static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	/**
	 * Square root in 12-bit fixed point: the root of v << 12.
	 */
	static int sqrt(int v) {
		// For example, v = 4096 (1.0) gives sqrt(16777216) = 4096.
		return (int) Math.sqrt((double) v * 4096);
	}

	static int fixedScale(int v, int bits) {
		// Rescales a value with the given number of fraction bits to 12 bits: with bits 9, 512
		// (one pixel) becomes 4096; with bits 16, the value is shifted right by 4.
		return bits > 12 ? v >> bits - 12 : v << 12 - bits;
	}

	static int randomRange(int lo, int hi) {
		// hi is exclusive. An empty or inverted range returns lo.
		return hi > lo ? lo + random.nextInt(hi - lo) : lo;
	}

	// ---- rooms, areas and movement

	static int roomAt(int x, int y) {
		for (int r = 0; r < rooms.length; r++) {
			int[] room = rooms[r];
			// Edges are inclusive, and the first matching room wins. A point outside every room
			// keeps the current room, for example x between 360 and 480 pixels.
			if (x >= room[0] << 9 && x <= room[0] + room[2] << 9 && y >= room[1] << 9 && y <= room[1] + room[3] << 9)
				return r;
		}
		return currentRoom;
	}

	static int roomOf(int area) {
		return roomAt(areaBounds[area][0], areaBounds[area][1]);
	}

	static int findArea(int type, int from) {
		// Returns the first area of that type at or after from, or -1 if there is none.
		for (int a = from; a < areaTypes.length; a++)
			if (areaTypes[a] == type)
				return a;
		return -1;
	}

	// distance along the step from p to the line q, in world units
	private static int reach(int p, int q, int step) {
		// (q - p) * 4096 / step, computed in long because world units << 12 can pass the int
		// range. With q - p = 5120 and step 2048 the result is 10240; it is negative when q lies
		// behind p.
		return (int) (((long) (q - p) << 12) / step);
	}

	/**
	 * How far from (x, y) along (stepX, stepY)/4096 the mover can go before it leaves its room or
	 * enters an obstacle, at most wanted. When blocked, slideX/slideY point along the blocking edge.
	 */
	static int collisionDistance(int x, int y, int stepX, int stepY, int wanted) {
		int best = wanted;
		int[] room = rooms[roomAt(x, y)];
		if (stepX != 0) {
			// Only the room edge ahead counts. Reaching a side wall leaves a slide along y only.
			int d = reach(x, (stepX > 0 ? room[0] + room[2] : room[0]) << 9, stepX);
			if (d < best) {
				best = d;
				slideX = 0;
				slideY = sign(stepY) * 4096;
			}
		}
		if (stepY != 0) {
			int d = reach(y, (stepY > 0 ? room[1] + room[3] : room[1]) << 9, stepY);
			if (d < best) {
				best = d;
				slideX = sign(stepX) * 4096;
				slideY = 0;
			}
		}
		// Slab test. Each moving axis gets an entry and exit distance. A still axis rejects the
		// obstacle unless the point lies strictly inside its span. A hit needs entry >= 0 and
		// entry before both exits, so an obstacle the mover already stands inside is ignored.
		for (int i = 0; i < obstacles.length; i++) {
			int[] o = obstacles[i];
			int enterX = Integer.MIN_VALUE, exitX = Integer.MAX_VALUE, enterY = Integer.MIN_VALUE,
					exitY = Integer.MAX_VALUE;
			if (stepX == 0) {
				if (x <= o[0] || x >= o[2])
					continue;
			} else {
				enterX = reach(x, stepX > 0 ? o[0] : o[2], stepX);
				exitX = reach(x, stepX > 0 ? o[2] : o[0], stepX);
			}
			if (stepY == 0) {
				if (y <= o[1] || y >= o[3])
					continue;
			} else {
				enterY = reach(y, stepY > 0 ? o[1] : o[3], stepY);
				exitY = reach(y, stepY > 0 ? o[3] : o[1], stepY);
			}
			int enter = Math.max(enterX, enterY);
			if (enter >= 0 && enter < Math.min(exitX, exitY) && enter < best) {
				best = enter;
				// The axis entered last names the blocking face. If x enters last, the face is
				// vertical and the slide runs along y.
				slideX = enterX >= enterY ? 0 : sign(stepX) * 4096;
				slideY = enterX >= enterY ? sign(stepY) * 4096 : 0;
			}
		}
		return best;
	}

	/**
	 * The camera centres on the player and stays inside the current room.
	 */
	static void updateScroll() {
		int[] room = rooms[currentRoom];
		// Keeps the player 120 pixels from the left and 139 from the top, clamped to the room.
		// Room 0, which is 360 wide, allows cameraX from 0 to 120 pixels; room 1, which is exactly
		// 240 wide, pins the camera to its left edge.
		cameraX = clamp(player.posX - (120 << 9), room[0] << 9, room[0] + Math.max(room[2] - 240, 0) << 9);
		cameraY = clamp(player.posY - (139 << 9), room[1] << 9, room[1] + Math.max(room[3] - 278, 0) << 9);
		scrollX = cameraX * 8 >> 12;
		scrollY = cameraY * 8 >> 12;
	}

	static void refreshView() {
		currentRoom = roomAt(player.posX, player.posY);
		updateScroll();
	}

	// ---- queue and seating

	static boolean hasFollower() {
		return followingSlot >= 0;
	}

	/**
	 * Every so often, while a slot is free, a free group arrives with a random type.
	 */
	static void arrivals(int delta) {
		// The countdown pauses with pauseTime. After an arrival fires, the next one comes in 4 to
		// 10 seconds (16384..40960).
		if (pauseTime > 0 || (arrivalTime -= delta) > 0)
			return;
		arrivalTime = randomRange(16384, 40960);
		int slot = 0;
		// Slots are packed, so the first -1 is the only candidate.
		while (slot < slotCount && slotGroups[slot] >= 0)
			slot++;
		refreshGroups();
		if (slot < slotCount && groupsInPlay < groups.length)
			arrive(slot, randomRange(0, groupTypes.length));
	}

	static void arrive(int slot, int type) {
		// Takes the first group with state 0 and resets its stats from its type; if no group is
		// free, nothing happens and the slot stays empty.
		for (int g = 0; g < groups.length; g++) {
			Unit group = groups[g];
			if (group.state == 0) {
				int[] s = group.stats;
				s[3] = type;
				s[4] = -1;
				s[5] = groupTypes[type][3];
				s[6] = s[9] = s[10] = s[11] = s[12] = 0;
				s[8] = groupTypes[type][4];
				group.sprites[0].looping = group.sprites[1].looping = false;
				for (int k = 0; k < 4; k++) {
					Unit member = groupMembers[s[7] + k];
					member.stats[1] = -1;
					member.stats[2] = 0;
					member.sprites[0].looping = false;
				}
				slotGroups[slot] = g;
				group.setState(1);
				refreshGroups();
				refreshSlots();
				return;
			}
		}
	}

	static void refreshGroups() {
		groupsInPlay = 0;
		for (int g = 0; g < groups.length; g++)
			if (groups[g].state != 0)
				groupsInPlay++;
	}

	/**
	 * Queued groups stand at their slot; the first one that is not following is selected.
	 */
	static void refreshSlots() {
		// The queue area is area 6, anchored at (20, 340). Slot s stands 24 pixels lower per slot:
		// slot 2 is at y 388 pixels.
		int[] anchor = areaAnchors[findArea(4, 0)];
		selectedSlot = -1;
		for (int s = 0; s < slotCount; s++) {
			if (slotGroups[s] >= 0 && s != followingSlot) {
				if (selectedSlot < 0)
					selectedSlot = s;
				groups[slotGroups[s]].posX = anchor[0] << 9;
				groups[slotGroups[s]].posY = anchor[1] + 24 * s << 9;
			}
		}
		// With no group standing in the queue, slot 0 is selected, or slot 1 when slot 0 is the
		// follower.
		if (selectedSlot < 0)
			selectedSlot = followingSlot == 0 ? 1 : 0;
	}

	static void releaseSlot(int slot) {
		if (slot >= slotCount)
			return;
		// Shifts later slots forward so the queue stays packed; a follower behind the released
		// slot moves down with it. Callers clear followingSlot before releasing the follower's own
		// slot.
		for (int s = slot; s < slotCount - 1; s++)
			slotGroups[s] = slotGroups[s + 1];
		slotGroups[slotCount - 1] = -1;
		if (followingSlot > slot)
			followingSlot--;
		refreshSlots();
	}

	/**
	 * The group in that slot follows the player; one that followed before goes back to its place.
	 */
	static void seatSlot(int slot) {
		if (hasFollower())
			groups[slotGroups[followingSlot]].setState(1);
		followingSlot = slot;
		groups[slotGroups[slot]].setState(2);
	}

	// bit s set when seat s of the table is held by a seated member
	static int takenSeats(int area) {
		int[] info = areaInfo[area];
		int taken = 0;
		// info[31] groups are listed at the table. Each member's stats[1] is its seat number.
		for (int i = 0; i < info[31]; i++) {
			Unit group = groups[info[17 + i]];
			for (int k = 0; k < groupTypes[group.stats[3]][2]; k++)
				taken |= 1 << groupMembers[group.stats[7] + k].stats[1];
		}
		return taken;
	}

	static int freeSeats(int area) {
		int taken = takenSeats(area), free = 0;
		// Counts clear bits below the seat count: a four-seat table with seats 0 and 1 taken has 2
		// free.
		for (int s = 0; s < areaInfo[area][0]; s++)
			if ((taken >> s & 1) == 0)
				free++;
		return free;
	}

	static void refreshAreas() {
		freeCapacity = 0;
		for (int a = 0; a < areaTypes.length; a++)
			if (areaTypes[a] == 0)
				freeCapacity = Math.max(freeCapacity, freeSeats(a));
	}

	static boolean isAreaFree(int area) {
		// True only when a group follows and the table can seat all of its members.
		return hasFollower() && freeSeats(area) >= groupTypes[groups[slotGroups[followingSlot]].stats[3]][2];
	}

	/**
	 * How the groups at the table and the follower would take each other: hintFlags[i] for the
	 * table's i-th group, [4] for the follower.
	 */
	static void preview(int area) {
		int[] info = areaInfo[area];
		// Each seated group gets the follower's reaction bits, and the follower gets the OR of
		// every seated group's bits. With a type 2 group (17) seated and a type 0 follower (2),
		// hintFlags[0] = 2 and hintFlags[4] = 17.
		int causes = groupTypes[groups[slotGroups[followingSlot]].stats[3]][5];
		hintFlags[4] = 0;
		for (int i = 0; i < 4; i++) {
			hintFlags[i] = i < info[31] ? causes : 0;
			if (i < info[31])
				hintFlags[4] |= groupTypes[groups[info[17 + i]].stats[3]][5];
		}
	}

	static void seatFollower(int area) {
		Unit group = groups[slotGroups[followingSlot]];
		int[] info = areaInfo[area];
		int taken = takenSeats(area), listed = info[31];
		// Recomputed so the reactions match this table, whatever step last previewed.
		preview(area);
		for (int k = 0, s = 0; k < groupTypes[group.stats[3]][2]; k++, s++) {
			// Each member takes the lowest free seat in turn: with seat 0 taken, a couple gets
			// seats 1 and 2.
			while ((taken >> s & 1) != 0)
				s++;
			Unit member = groupMembers[group.stats[7] + k];
			member.stats[1] = s;
			member.stats[3] = seats[info[30] + s].stats[0];
		}
		int[] others = new int[listed];
		// Copied before the group is appended, so only the groups already seated react to it.
		System.arraycopy(info, 17, others, 0, listed);
		info[17 + listed] = group.stats[0];
		info[31] = listed + 1;
		group.stats[4] = area;
		for (int i = 0; i < listed; i++) {
			groups[others[i]].addStock(Unit.keysToAxis(hintFlags[i]));
			groups[others[i]].setStateAnim(hintFlags[i], true);
		}
		group.addStock(Unit.keysToAxis(hintFlags[4]));
		group.setStateAnim(hintFlags[4], true);
		// Only a group that is following leaves the queue; its slot is freed after followingSlot
		// is cleared.
		if (group.state == 2) {
			int slot = followingSlot;
			followingSlot = -1;
			group.setState(3);
			releaseSlot(slot);
		}
		refreshAreas();
	}

	// ---- money, texts and feedback

	static void payout(int amount, int colour, Unit unit) {
		// Adds the amount, marks the HUD, and floats the number upward 12 pixels a second for two
		// seconds. The number is formatted into SpriteSheet's shared buffer, whose range is reset
		// afterwards.
		money += amount;
		dirtyFlags |= 1;
		SpriteSheet.formatInt(amount);
		addFloatingText(SpriteSheet.numberBuffer, SpriteSheet.rangeStart, SpriteSheet.rangeEnd, colour,
				unit.getCenterX() + scrollX, unit.getCenterY() + scrollY - 62, 0, -12, 1, 8192);
		SpriteSheet.rangeStart = SpriteSheet.rangeEnd = -1;
	}

	static int addFloatingText(byte[] text, int start, int end, int palette, int x, int y, int dx, int dy, int font,
			int life) {
		int i = 0;
		// Takes the first free slot of 8; when all of them are live, slot 7 is overwritten. The
		// text range is copied, so the caller's buffer may be reused.
		while (i < 7 && floatLife[i] > 0)
			i++;
		floatText[i] = new byte[end - start];
		System.arraycopy(text, start, floatText[i], 0, end - start);
		floatPalette[i] = palette;
		floatX[i] = x << 12;
		floatY[i] = y << 12;
		floatDX[i] = dx;
		floatDY[i] = dy;
		floatFont[i] = font;
		floatLife[i] = life;
		return i;
	}

	static void showBubble(int text, SpriteNode node) {
		bubbleText = text;
		bubbleNode = node;
		// The bubble shows for two seconds.
		bubbleTime = 8192;
	}

	static void showComboText(int text, int effect) {
		comboText = text;
		comboTime = 8192;
		comboNode.start(effect, 1);
	}

	static void spawnItemEffect(int x, int y, int animation, int count) {
		// Round robin over four nodes; a fifth effect replaces the oldest.
		int i = nextEffect++ & 3;
		effects[i].sheet = sheets[3];
		effects[i].start(animation, 1);
		effectX[i] = x;
		effectY[i] = y;
		effectCount[i] = count;
	}

	static void addEdgeMarker(int marker, int x, int y) {
		if (markerCount < 16) {
			markerKind[markerCount] = marker;
			markerY[markerCount++] = y;
		}
	}

	static void drawGroupSize(int x, int y, int size) {
		fonts[2].drawInt(gfx, size, x + 8, y, 0x20);
	}

	/**
	 * A text standing on the point (x, y), centred on x or starting there, optionally on a box.
	 */
	static void drawText(byte[] text, int x, int y, boolean centred, boolean boxed) {
		SpriteSheet font = fonts[0];
		font.setText(text, 0, text.length);
		int w = SpriteSheet.textWidth, h = SpriteSheet.textHeight;
		if (centred)
			x -= w >> 1;
		// y is the text's bottom, and the optional box pads it by 3 pixels on each side.
		y -= h;
		if (boxed) {
			gfx.setColor(0xFFFFFF);
			gfx.fillRect(x - 3, y - 2, w + 6, h + 2);
			gfx.setColor(0);
			gfx.drawRect(x - 3, y - 2, w + 6, h + 2);
		}
		font.drawText(gfx, text, x, y, 0);
	}

	static void markHint(int hint) {
		// Each hint is handled at most once per level. An empty tip text only marks it as shown; a
		// non-empty one shows the tip and halts arrivals and player input for three seconds.
		if (!hintsShown[hint]) {
			hintsShown[hint] = true;
			if (texts[TIPS + hint].length > 0) {
				message = TIPS + hint;
				messageTime = pauseTime = 12288;
			}
		}
	}

	static void notifyEvent(int event) {
		// Suppressed while a tip pause runs, so an event line does not replace the tip.
		if (pauseTime <= 0) {
			message = EVENTS + event;
			messageTime = 8192;
		}
	}

	/**
	 * Plays a sound resource once or looped; a sound of higher priority that still plays is kept.
	 * Without an audio device nothing plays.
	 */
	static void playSound(int id, int priority, int loops) {
		try {
			if (sound != null) {
				// A sound of equal or higher priority replaces the current one. sound is nulled
				// before the player is created, so a failure leaves no stale player.
				if (soundPriority > priority && sound.getState() == Player.STARTED)
					return;
				sound.close();
			}
			sound = null;
			sound = Manager.createPlayer(Game.class.getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
			soundPriority = priority;
			sound.setLoopCount(loops);
			sound.start();
		} catch (Exception e) {
		}
	}

	// ---- keys

	protected void keyPressed(int code) {
		// Unknown codes map to key 0, which step never counts.
		int k = keyOf(code);
		keyDown[k] = keyHit[k] = true;
	}

	protected void keyReleased(int code) {
		keyDown[keyOf(code)] = false;
	}

	// 1 up, 2 down, 3 left, 4 right, 5 fire, 7..10 diagonals, 0 none
	private int keyOf(int code) {
		switch (code) {
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 3;
		case KEY_NUM6:
			return 4;
		case KEY_NUM5:
			return 5;
		case KEY_NUM1:
			return 7;
		case KEY_NUM3:
			return 8;
		case KEY_NUM7:
			return 9;
		case KEY_NUM9:
			return 10;
		}
		// getGameAction throws for a code that is not valid; such keys give 0.
		try {
			switch (getGameAction(code)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 5;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	// ---- drawing

	private static void drawHud() {
		// The HUD is drawn into a 240x42 offscreen image, with three label and value columns at x
		// 8, 88 and 168.
		if (hud == null)
			hud = Image.createImage(240, 42);
		Graphics g = hud.getGraphics();
		g.setColor(0x302018);
		g.fillRect(0, 0, 240, 42);
		int[] values = { money, Unit.comboCount, bonusLevel };
		for (int i = 0; i < 3; i++) {
			fonts[0].drawText(g, texts[LABELS + i], 8 + 80 * i, 6, 0);
			fonts[1].drawInt(g, values[i], 8 + 80 * i, 22, 0);
		}
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			g.setClip(0, 0, 240, 320);
			if (!loaded) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				return;
			}
			gfx = g;
			// The HUD image is rebuilt only when something marked it dirty.
			if (dirtyFlags != 0 || hud == null) {
				drawHud();
				dirtyFlags = 0;
			}
			g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 42, 240, 278);
			g.setColor(0x101010);
			g.fillRect(0, 42, 240, 278);
			int[] room = rooms[currentRoom];
			g.setColor(0xC8B898);
			// The room floor is drawn at its pixel position less the scroll.
			g.fillRect(room[0] - scrollX, room[1] - scrollY + 42, room[2], room[3]);

			markerCount = 0;
			int n = 0;
			for (int i = 0; i < units.length; i++) {
				Unit u = units[i];
				int depth = u.getDepth();
				// A negative depth hides a unit, and props outside the clip are skipped. The
				// insertion sort is stable, so units of equal depth keep their list order.
				if (depth < 0 || u.kind == 7 && !u.isVisible(-1, clip))
					continue;
				int j = n++;
				for (; j > 0 && depths[j - 1] > depth; j--) {
					order[j] = order[j - 1];
					depths[j] = depths[j - 1];
				}
				order[j] = u;
				depths[j] = depth;
			}
			for (int i = 0; i < n; i++)
				order[i].draw(g);

			for (int i = 0; i < markerCount; i++)
				sheets[9].drawFrame(g, markerKind[i], (markerKind[i] & 1) == 0 ? 0 : 240, clamp(markerY[i], 54, 310), 0);
			for (int i = 0; i < 4; i++) {
				if (!effects[i].finished) {
					place(effects[i], effectX[i], effectY[i]);
					effects[i].paint(g);
					fonts[2].drawInt(g, effectCount[i], effects[i].x + 10, effects[i].y - 8, 0x20);
				}
			}
			for (int i = 0; i < 8; i++) {
				if (floatLife[i] > 0) {
					SpriteSheet font = fonts[floatFont[i]];
					font.currentPalette = floatPalette[i];
					font.drawText(g, floatText[i], (floatX[i] >> 12) - scrollX, (floatY[i] >> 12) - scrollY + 42, 0x21);
					// The palette is restored because fonts are shared.
					font.currentPalette = 0;
				}
			}
			SpriteNode body = player.sprites[0];
			if (comboTime > 0) {
				comboNode.x = body.x;
				comboNode.y = body.y;
				comboNode.paint(g);
				drawText(texts[comboText], body.x, body.y - 44, true, false);
			}
			if (bubbleTime > 0) {
				int[] b = bubbleNode.render();
				// The bubble text is centred between b[0] and b[2], 4 pixels above b[1].
				drawText(texts[bubbleText], b[0] + (b[2] - b[0] >> 1), b[1] - 4, true, true);
			}
			// The clip widens back to the whole screen so that the message box can cover the
			// bottom rows.
			g.setClip(0, 0, 240, 320);
			if (messageTime > 0) {
				SpriteSheet font = fonts[1];
				// The box grows up from the bottom: height h + 8, with text wrapped at 228 pixels
				// starting at x 6.
				int h = font.measureParagraphHeight(texts[message], 228);
				g.setColor(0);
				g.fillRect(0, 312 - h, 240, h + 8);
				font.currentPalette = 1;
				font.drawWrappedParagraph(g, texts[message], 6, 316, 228, 0x20);
				font.currentPalette = 0;
			}
		}
	}
}
