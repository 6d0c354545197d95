/*
 * Models every kind of on-screen actor in one class: the integer kind selects which depth getter
 * and which draw routine run, and stats, state and sprites mean something different for each kind.
 * The player-controlled actor keeps its carried items in stats slots 0 to 8. It also shares the
 * static fields (combo, chosen action and target, direction, timers, queueSize) with every
 * instance, so those fields describe a single actor at a time. Each frame, update scans areas
 * through findTarget and chooseAction, then either performs the chosen action when key 5 is
 * pressed or moves through moveTowards, and finally refreshes the animation. Group actors advance
 * a numbered state machine through setState and updateState and drive their member actors'
 * animations. Counters hand items back and forth through queues that are also stored in stats;
 * positions and timers use fixed point with 4096 as one unit.
 */
import javax.microedition.lcdui.Graphics;

final class Unit {
   /**
    * Animation nodes owned by this actor; slot 0 is the main body and higher slots are overlays,
    * bubbles or markers, depending on kind.
    */
   SpriteNode[] sprites;
   /**
    * Per-kind storage where the same index means different things per kind; for the player, 0-3
    * hold item ids, 4-7 their counts, 8 the carry mode and 9-11 the combo level timers.
    */
   int[] stats;
   /**
    * Per-kind state value; groups move through 0 to 9 via setState, while other kinds switch on
    * their own small ranges in their update methods.
    */
   int state;
   /**
    * Selects the branch taken by getDepth and draw; the default constructor's -1 matches no case,
    * so such an actor has depth -1 and draws nothing.
    */
   int kind;

   /**
    * Last action kind passed to addCombo; repeating it raises comboCount, while a different kind
    * only replaces this value.
    */
   static int comboKind;
   /**
    * Current combo level, kept between 0 and 3; it scales movement speed and selects which stats
    * slot 9 to 11 holds the running timer.
    */
   static int comboCount;
   /**
    * Action code chosen by findTarget, or -1 when nothing is in reach; drawing and group updates
    * read it as well as update.
    */
   static int action;
   /**
    * Area index paired with action, or -1.
    */
   static int target;
   /**
    * Last movement direction in fixed point; a key held in the same direction as this on the next
    * frame is what starts actual movement.
    */
   static int dirX;
   static int dirY;
   /**
    * Set once stepTimer runs out after a blocked move; it lets moveTowards slide for two sub-moves
    * instead of one.
    */
   static boolean stepReady;
   /**
    * Distance the player asked to move this frame; updateAnimation adds one to the sequence index
    * when it is positive.
    */
   static int moveSpeed;
   /**
    * Frame of the flash sheet drawn over the body while flashTime is positive.
    */
   static int flashFrame;
   static int flashTime;
   /**
    * Countdown to the next idle flash, redrawn at random each time it expires.
    */
   static int idleTimer;
   /**
    * Set to 24576 by any key input; while positive the player keeps its directional animation
    * instead of switching to the idle sequences.
    */
   static int cooldown;
   /**
    * 0 for +x, 1 for +y, 2 for -x, 3 for -y, as set by updateFacing.
    */
   static int facing;
   /**
    * World position in fixed point; screen position is (pos - camera) * 8 >> 12.
    */
   int posX;
   int posY;
   /**
    * Countdown armed at 1 after a blocked move; reaching zero sets stepReady.
    */
   static int stepTimer;
   /**
    * Number of entries in the player's carried queue, at most 4 because stats holds only four item
    * and count slots.
    */
   static int queueSize;

   Unit() {
      // Kind -1 with no stats and no sprites, so neither array may be indexed on such an actor.
      this(-1, 0, 0);
   }

   Unit(int kind, int statCount, int spriteCount) {
      this.kind = kind;
      // A count of zero or less leaves the array null.
      if (statCount > 0) {
         this.stats = new int[statCount];
      }

      if (spriteCount > 0) {
         this.sprites = new SpriteNode[spriteCount];

         // Every slot gets its own node so later code can index any sprite without a null check.
         for(int i = 0; i < spriteCount; ++i) {
            this.sprites[i] = new SpriteNode();
         }
      }

   }

   final int getDepth() {
      // Sort depth for drawing; kind 1 and unknown kinds give -1, and several getters also give -1
      // when their actor is inactive.
      switch(this.kind) {
      case 0:
         return this.getTopY();
      case 1:
         return -1;
      case 2:
         return this.getBaseY();
      case 3:
         return this.getSpriteX();
      case 4:
         return this.getBottomY();
      case 5:
         return this.getY();
      case 6:
         return this.getX();
      case 7:
         return this.getRight();
      case 8:
         return this.getTop();
      case 9:
         return this.getLeft();
      case 10:
         return this.getCenter();
      case 11:
         return this.getRef();
      default:
         return -1;
      }
   }

   final void draw(Graphics graphics) {
      // Mirrors the kind mapping of getDepth; kind 1 and unknown kinds draw nothing.
      switch(this.kind) {
      case 0:
         this.drawBody(graphics);
         return;
      case 1:
         return;
      case 2:
         this.drawOverlay(graphics);
         return;
      case 3:
         this.drawAll(graphics);
         return;
      case 4:
         this.drawIdle(graphics);
         return;
      case 5:
         this.drawSprite(graphics);
         return;
      case 6:
         this.drawWithQueue(graphics);
         return;
      case 7:
         this.drawFrame(graphics);
         return;
      case 8:
         this.drawBase(graphics);
         return;
      case 9:
         this.drawWithShadow(graphics);
         return;
      case 10:
         this.drawQueue(graphics);
         return;
      case 11:
         this.drawSelected(graphics);
      default:
      }
   }

   /**
    * Sets a run of length pieces of sheet 28's given row, starting at piece start, to value, and
    * sets the row's piece count to start + length, so pieces past the run are no longer counted.
    * Callers lay out several runs in a row and the last call leaves the total count.
    */
   private static void fillSpan(int row, int value, int start, int length) {
      SpriteSheet sheet = Game.sheets[28];
      sheet.pieceCount[row] = (byte)(length + start);
      int base = sheet.pieceIndex[row] + start;

      for(int i = 0; i < length; ++i) {
         // + binds tighter than <<, so the index is (base + i) * 4 and only the first byte of each
         // four-byte piece record changes; e.g. base 10 writes bytes 40, 44 and 48 for length 3.
         sheet.pieceData[base + i << 2] = (byte)value;
      }

   }

   /**
    * Folds a key bitmask into one value: bits 1, 8 and 16 each subtract one, bits 2 and 4 each add
    * one, and the sum goes through Game.clamp with bounds -1 and 2; e.g. keys 2|4 sum to 2 and
    * keys 1|2 cancel to 0. setStateAnim maps -1, 1 and 2 to marker sequences.
    */
   static final int keysToAxis(int keys) {
      int axis = 0;
      if ((keys & 1) != 0) {
         --axis;
      }

      if ((keys & 2) != 0) {
         ++axis;
      }

      if ((keys & 8) != 0) {
         --axis;
      }

      if ((keys & 4) != 0) {
         ++axis;
      }

      if ((keys & 16) != 0) {
         --axis;
      }

      return Game.clamp(axis, -1, 2);
   }

   /**
    * Moves up to distance along the fixed-point direction (stepX, stepY) in at most maxSteps
    * sub-moves of at most 8192 each. Game.collisionDistance reports how far the actor can go, and
    * Game.slideX/slideY are read back as the next sub-move's direction, which lets a blocked move
    * continue along an obstacle. Returns true if any sub-move got less than it asked for.
    */
   private boolean moveTowards(int stepX, int stepY, int distance, int maxSteps) {
      int steps = 0;
      boolean blocked = false;

      // The loop stops at 100 because every sub-move keeps a 100-unit margin back.
      while(distance > 100 && (stepX != 0 || stepY != 0) && steps < maxSteps) {
         Game.slideX = stepX;
         Game.slideY = stepY;
         int wanted = Game.min(distance, 8192);
         int moved = Game.collisionDistance(this.posX, this.posY, stepX, stepY, wanted);
         blocked = blocked || moved != wanted;
         // Distance and position both use moved - 100; e.g. distance 10000, a full grant of 8192
         // moves 8092 along a unit direction and leaves distance 1908 for the next sub-move.
         distance -= moved - 100;
         this.posX += (moved - 100) * stepX >> 12;
         this.posY += (moved - 100) * stepY >> 12;
         stepX = Game.slideX;
         stepY = Game.slideY;
         ++steps;
      }

      return blocked;
   }

   /**
    * Returns the union of the sprite's rendered rectangle (left, top, right, bottom) and frame 0
    * of sheet 72 at the sprite's position. fillFrameBounds writes into the same array, so the
    * rendered values are saved first and merged back after it.
    */
   final int[] getBounds(int index) {
      SpriteNode node = this.sprites[index];
      int[] bounds = node.render();
      int left = bounds[0];
      int top = bounds[1];
      int right = bounds[2];
      int bottom = bounds[3];
      Game.sheets[72].fillFrameBounds(bounds, 0, node.getX(), node.getY(), 0);
      if (left < bounds[0]) {
         bounds[0] = left;
      }

      if (right > bounds[2]) {
         bounds[2] = right;
      }

      if (top < bounds[1]) {
         bounds[1] = top;
      }

      if (bottom > bounds[3]) {
         bounds[3] = bottom;
      }

      return bounds;
   }

   /**
    * Inclusive on all four edges, so an actor on the border counts as inside.
    */
   private boolean contains(int x, int y, int width, int height) {
      return this.posX >= x && this.posX <= x + width && this.posY >= y && this.posY <= y + height;
   }

   /**
    * Moves the actor to the point stored in the spawn area referenced by area's first info value,
    * turns it to face +y, and carries any following group to the same point before the view is
    * refreshed.
    */
   final void placeAt(int area) {
      int spawn = Game.areaInfo[area][0];
      this.posX = Game.areaInfo[spawn][1];
      this.posY = Game.areaInfo[spawn][2];
      dirX = 0;
      dirY = 4096;
      Unit follower;
      if (Game.hasFollower()) {
         follower = Game.groups[Game.slotGroups[Game.followingSlot]];
         follower.posX = this.posX;
         follower.posY = this.posY;
      }

      Game.refreshView();
   }

   /**
    * A running flash keeps playing unless force is true, which combo levels and serving results
    * use to override it.
    */
   private static void setFlash(int frame, int duration, boolean force) {
      if (flashTime <= 0 || force) {
         flashFrame = frame;
         flashTime = duration;
      }

   }

   /**
    * Picks the nearest usable area of the current room. An area is in reach if the actor stands
    * inside it, or if it is lined up with the area's span and faces it from outside with a gap
    * under 8192. Among areas for which chooseAction returns an action, the one whose centre is
    * closest wins and sets action and target. Distance is measured in units of the area's own
    * width and height.
    */
   final void findTarget() {
      int areaCount = Game.areaTypes.length;
      int bestDistance = 4096000;
      target = -1;
      action = -1;
      int lookX = 0;
      int lookY = 0;
      // Only the facing axis is probed; a facing outside 0 to 3 probes nothing, leaving only the
      // inside test.
      switch(facing) {
      case 0:
         lookX = 4096;
         break;
      case 1:
         lookY = 4096;
         break;
      case 2:
         lookX = -4096;
         break;
      case 3:
         lookY = -4096;
      }

      for(int area = 0; area < areaCount; ++area) {
         if (Game.roomOf(area) == Game.currentRoom) {
            int[] rect = Game.areaBounds[area];
            int left = rect[0];
            int top = rect[1];
            int width = rect[2];
            int height = rect[3];
            boolean inReach = false;
            if (this.contains(left, top, width, height)) {
               inReach = true;
            } else {
               int right = left + width;
               int bottom = top + height;
               // 8192 means out of reach and shrinks only when a probe below finds the area in
               // front of the actor.
               int gap = 8192;
               if (lookX != 0 && this.posY >= top && this.posY <= bottom) {
                  if (this.posX < left && lookX > 0) {
                     gap = left - this.posX;
                  } else if (this.posX > right && lookX < 0) {
                     gap = this.posX - right;
                  }
               }

               if (lookY != 0 && this.posX >= left && this.posX <= right) {
                  if (this.posY < top && lookY > 0) {
                     gap = top - this.posY;
                  } else if (this.posY > bottom && lookY < 0) {
                     gap = this.posY - bottom;
                  }
               }

               if (Game.min(gap, 8192) < 8192) {
                  inReach = true;
               }
            }

            if (inReach) {
               int candidate = this.chooseAction(area);
               if (candidate >= 0) {
                  // Offsets are scaled by the area's size: at the left edge of a 16384-wide area,
                  // offsetX = (8192 << 12) / 16384 = 2048, contributing 2048 * 2048 >> 12 = 1024
                  // to distance.
                  int offsetX = ((left + (width >> 1) - this.posX) << 12) / width;
                  int offsetY = ((top + (height >> 1) - this.posY) << 12) / height;
                  int distance = (offsetX * offsetX >> 12) + (offsetY * offsetY >> 12);
                  // Strict < keeps the earlier area on a tie.
                  if (distance < bestDistance) {
                     action = candidate;
                     target = area;
                     bestDistance = distance;
                  }
               }
            }
         }
      }

   }

   /**
    * Maps an area's type and the actor's carry mode (stats[8]) to an action code, or -1. Within a
    * type, later checks overwrite earlier ones, so the last matching rule wins. For type 0, info
    * holds the seat count at 0, group indices from 17 with their count at 31, and seat flags from
    * 21. Other types use info[0] as an index into a counter array.
    */
   private int chooseAction(int area) {
      byte type = Game.areaTypes[area];
      int[] info = Game.areaInfo[area];
      int result = -1;
      switch(type) {
      case 0:
         boolean hasGroup = false;
         // A following group gets action 0 when the area is free, else 13, unless a later rule
         // overrides it.
         if (Game.hasFollower()) {
            if (Game.isAreaFree(area)) {
               result = 0;
            } else {
               result = 13;
            }
         }

         int i;
         for(i = 0; i < info[31]; ++i) {
            if (info[17 + i] >= 0) {
               hasGroup = true;
            }
         }

         // Carry modes 4 and 5 with any group present turn into the area-wide stock top-ups
         // handled as actions 15 and 18 in update.
         if (hasGroup && this.stats[8] == 4) {
            result = 15;
         }

         if (hasGroup && this.stats[8] == 5) {
            result = 18;
         }

         // && binds tighter than ||: mode 0 qualifies outright, mode 2 only while fewer than four
         // units are carried; any seat flagged 1 then offers action 6, which collects flagged
         // seats.
         if (this.stats[8] == 0 || this.stats[8] == 2 && this.totalCost() < 4) {
            for(i = 0; i < info[0]; ++i) {
               if (info[21 + i] == 1) {
                  result = 6;
               }
            }
         }

         Unit group;
         int groupIndex;
         int groupState;
         int groupType;
         int item;
         int size;
         for(i = 0; i < info[31]; ++i) {
            groupIndex = info[17 + i];
            group = Game.groups[groupIndex];
            groupState = group.state;
            groupType = group.stats[3];
            item = Game.groupTypes[groupType][14];
            size = Game.groupTypes[groupType][2];
            switch(groupState) {
            case 4:
               // A state-4 group is skipped when the actor is empty-handed and already offered
               // action 5, when the carry mode is neither 0 nor 3, or when four entries are
               // already carried.
               if (this.stats[8] == 0 && result == 5) {
                  continue;
               }

               if (this.stats[8] != 3 && this.stats[8] != 0) {
                  continue;
               }

               if (queueSize == 4) {
                  continue;
               }

               boolean plateLeft = false;

               for(int k = 0; k < size; ++k) {
                  Unit member = Game.groupMembers[group.stats[7] + k];
                  int seat = member.stats[1];
                  if (info[21 + seat] != 0) {
                     plateLeft = true;
                  }
               }

               // Action 1 is offered only when every member's seat flag is zero.
               if (!plateLeft) {
                  result = 1;
               }
               continue;
            case 5:
               // A state-5 group yields action 4 when a carried entry matches its item (type
               // column 14) and size (column 2) exactly.
               if (this.stats[8] == 1 && this.indexOf(item, size) >= 0) {
                  result = 4;
               }
               continue;
            case 6:
            default:
               continue;
            case 7:
               if (this.stats[8] == 0) {
                  result = 5;
               }
            }
         }
         break;
      case 1:
         // Offered while the pickup counter has something queued and the actor is either
         // empty-handed, or in mode 1 with room for the counter's front entry within the four-unit
         // limit.
         Unit counter = Game.pickupCounters[info[0]];
         if (counter.hasTarget()) {
            if (this.stats[8] == 0) {
               result = 3;
            } else if (this.stats[8] == 1 && this.totalCost() + counter.stats[0] <= 4) {
               result = 3;
            }
         }
         break;
      case 2:
         // Eight pending orders is the most the nine-slot ring buffer of an order queue can hold.
         if (this.stats[8] == 3 && Game.orderQueues[info[0]].countQueueSlots() < 8) {
            result = 2;
         }
         break;
      case 3:
         Unit drop = Game.dropCounters[info[0]];
         // Mode 2 delivers as action 7. Mode 1 delivers as action 8 only when no state-5 group
         // among groups 0 to 9 wants a carried entry. An empty-handed actor takes back the
         // counter's batch as action 9 when the counter's mode is 1.
         if (this.stats[8] == 2) {
            result = 7;
         } else if (this.stats[8] == 1) {
            boolean stillWanted = false;

            for(int k = 0; k < 10; ++k) {
               Unit waiting = Game.groups[k];
               if (waiting.state == 5) {
                  int waitingType = waiting.stats[3];
                  int[] typeInfo;
                  if (this.indexOf((typeInfo = Game.groupTypes[waitingType])[14], typeInfo[2]) >= 0) {
                     stillWanted = true;
                     break;
                  }
               }
            }

            if (!stillWanted) {
               result = 8;
            }
         } else if (drop.stats[1] == 1 && this.stats[8] == 0) {
            result = 9;
         }
         break;
      case 4:
         // && binds tighter than ||: offered when the selected slot holds a group, or when it is
         // the following slot, more than one slot exists and slot 1 holds a group.
         if (Game.selectedSlot == Game.followingSlot && Game.slotCount > 1 && Game.slotGroups[1] >= 0 || Game.slotGroups[Game.selectedSlot] >= 0) {
            result = 10;
         }
         break;
      case 5:
         result = 12;
         break;
      case 6:
         if (Game.spareItems > 0 && this.stats[8] == 0) {
            result = 14;
         } else if (this.stats[8] == 4) {
            result = 16;
         }
         break;
      case 8:
         if (this.stats[8] == 0 && Game.helperUnit.state == 1) {
            result = 17;
         }
      }

      // Offering action 10 marks hints 7 through 14.
      if (result == 10) {
         for(int hint = 7; hint <= 14; ++hint) {
            Game.markHint(hint);
         }
      }

      return result;
   }

   /**
    * Counts repeats of the same action kind. A new kind is only recorded. Each repeat raises
    * comboCount up to 3, shows that level's text with a kind-specific effect, arms the level's
    * timer in stats[9 + level - 1] and marks the view dirty. Levels 2 and 3 force flash frames 128
    * and 129. A different kind replaces comboKind but leaves comboCount unchanged.
    */
   private void addCombo(int actionKind) {
      if (comboKind == actionKind) {
         if (comboCount < 3) {
            ++comboCount;
         }

         int effect = -1;
         switch(actionKind) {
         case 0:
            effect = 34;
            break;
         case 1:
            effect = 37;
            break;
         case 2:
            effect = 35;
            break;
         case 3:
            effect = 36;
            break;
         case 4:
            effect = 38;
         }

         // Text ids 380 to 382 follow the level; e.g. comboCount 2 shows text 381.
         Game.showComboText(380 + comboCount - 1, effect);
         this.stats[9 + comboCount - 1] = Game.comboDuration;
         Game.dirtyFlags |= 2;
         if (comboCount == 2) {
            setFlash(128, Game.comboDuration, true);
         } else if (comboCount >= 3) {
            setFlash(129, Game.comboDuration, true);
         }

         Game.markHint(2);
      } else {
         comboKind = actionKind;
      }

   }

   /**
    * Only the highest level's timer runs; when it expires the level drops by one, and the next
    * lower level resumes with whatever time it had left when it was outgrown.
    */
   private void tickCombo(int delta) {
      if (comboCount > 0) {
         int slot = 9 + comboCount - 1;
         this.stats[slot] -= delta;
         if (this.stats[slot] <= 0) {
            --comboCount;
            Game.dirtyFlags |= 2;
         }
      }

   }

   /**
    * Collects the area's seats flagged 1 into the carried queue, each as an entry of count 1 with
    * the seat's item from its stats[4], until four units are carried. Each collected seat's flag
    * and stats[1] are cleared and its sprite hidden.
    */
   private void assignUnits(int area) {
      int[] info = Game.areaInfo[area];
      int seatCount = info[0];
      int firstSeat = info[30];
      int room = 4 - this.totalCost();

      for(int i = 0; i < seatCount && room > 0; ++i) {
         if (info[21 + i] == 1) {
            info[21 + i] = 0;
            Unit seat = Game.seats[firstSeat + i];
            seat.sprites[0].looping = false;
            seat.stats[1] = 0;
            this.stats[4 + queueSize] = 1;
            this.stats[0 + queueSize] = seat.stats[4];
            ++queueSize;
            --room;
         }
      }

   }

   /**
    * Removes an entry by shifting the entries above it down; slot 3 then holds item -1 and count
    * 0. For example, removing index 1 from (a, b, c) leaves (a, c, -1). Emptying the queue resets
    * the carry mode to 0.
    */
   private void removeAt(int index) {
      for(int i = index; i < 3; ++i) {
         this.stats[0 + i] = this.stats[0 + i + 1];
         this.stats[4 + i] = this.stats[4 + i + 1];
      }

      this.stats[3] = -1;
      this.stats[7] = 0;
      --queueSize;
      if (queueSize == 0) {
         this.stats[8] = 0;
      }

   }

   /**
    * Returns the last entry whose item and count both match, or -1; the same item with a different
    * count does not match.
    */
   private int indexOf(int item, int count) {
      int found = -1;

      for(int i = 0; i < queueSize; ++i) {
         if (this.stats[0 + i] == item && this.stats[4 + i] == count) {
            found = i;
         }
      }

      return found;
   }

   /**
    * Sum of carried counts, compared against the four-unit carry limit.
    */
   private int totalCost() {
      int total = 0;

      for(int i = 0; i < queueSize; ++i) {
         total += this.stats[4 + i];
      }

      return total;
   }

   /**
    * Only an empty-handed actor or one already in mode 1 can take from the pickup counter; it
    * switches to mode 1 and rebuilds the carried display afterwards.
    */
   private void loadFromBuilding(int area) {
      Unit counter = Game.pickupCounters[Game.areaInfo[area][0]];
      int mode = this.stats[8];
      if (mode == 1 || mode == 0) {
         this.stats[8] = 1;

         // The for-update shifts the counter only after an entry was copied, so a break leaves the
         // entry that did not fit at the front; e.g. carrying 3 with a front entry of 2 takes
         // nothing.
         for(int total = this.totalCost(); counter.hasTarget(); counter.shiftQueue()) {
            if (total + counter.stats[0] > 4) {
               break;
            }

            total += counter.stats[0];
            this.stats[0 + queueSize] = counter.stats[10];
            this.stats[4 + queueSize] = counter.stats[0];
            ++queueSize;
         }

         this.layoutQueue();
      }

   }

   /**
    * Hands carried entries to the area's order queue in order until one is refused, then slides
    * the rest to the front; e.g. four entries with room for two leave the old entries 2 and 3 as 0
    * and 1 with queueSize 2.
    */
   private void unloadToBuilding(int area) {
      Unit orders = Game.orderQueues[Game.areaInfo[area][0]];

      int moved;
      for(moved = 0; moved < queueSize; ++moved) {
         if (!orders.enqueueBuild(this.stats[0 + moved], this.stats[4 + moved])) {
            break;
         }
      }

      for(int i = moved; i < queueSize; ++i) {
         this.stats[0 + (i - moved)] = this.stats[0 + i];
         this.stats[4 + (i - moved)] = this.stats[4 + i];
      }

      queueSize -= moved;
      if (queueSize == 0) {
         this.stats[8] = 0;
      }

   }

   /**
    * Moves the whole carried batch to a drop counter, tagged with the current carry mode, then
    * empties the actor; beginQueue first adds whatever the counter still held to Game.supply.
    */
   private void deliverTo(int index) {
      Unit drop = Game.dropCounters[index];
      drop.beginQueue(this.stats[8]);

      for(int i = 0; i < queueSize; ++i) {
         drop.pushQueue(this.stats[0 + i], this.stats[4 + i]);
      }

      drop.updateQueue();
      this.stats[8] = 0;
      queueSize = 0;
      this.layoutQueue();
      Game.notifyEvent(9);
   }

   /**
    * Copies the drop counter's batch and mode into the actor, then zeroes the counter's count,
    * mode and timer before both displays are rebuilt.
    */
   private void takeFrom(int index) {
      Unit drop = Game.dropCounters[index];
      int count = drop.stats[0];

      for(int i = 0; i < count; ++i) {
         this.stats[0 + i] = drop.stats[2 + i];
         this.stats[4 + i] = drop.stats[6 + i];
      }

      queueSize = count;
      this.stats[8] = drop.stats[1];
      drop.stats[1] = 0;
      drop.stats[0] = 0;
      drop.stats[10] = 0;
      drop.updateQueue();
      this.layoutQueue();
   }

   /**
    * Per-frame player update: runs timers, refreshes the action target when search is true and
    * clears it otherwise, then either executes the action on a key-5 state of 1 or reads the
    * direction keys and moves. Combo, scroll and animation update last in both cases.
    */
   final void update(int delta, boolean search) {
      if (flashTime > 0) {
         flashTime -= delta;
      }

      if (cooldown > 0) {
         cooldown -= delta;
      }

      // The next idle wait is drawn with Game.randomRange between 8192 and 32768; idle flash 124
      // does not override a running flash.
      idleTimer -= delta;
      if (idleTimer <= 0) {
         idleTimer = Game.randomRange(8192, 32768);
         setFlash(124, 1, false);
      }

      int dx = 0;
      int dy = 0;
      if (search) {
         this.findTarget();
      } else {
         action = -1;
         target = -1;
      }

      if (Game.keyStates[5] == 1) {
         // Any press keeps the active animation for 24576, even with nothing to act on.
         cooldown = 24576;
         if (action >= 0) {
            switch(action) {
            case 0:
               Game.seatFollower(target);
               // Seating a follower counts towards combos only outside easy mode.
               if (!Game.easyMode) {
                  this.addCombo(0);
               }
               break;
            case 1: {
               // Takes the order of the state-4 group with the largest wait; the strict comparison
               // keeps the first on ties. The carried entry uses the type's item (column 14) and
               // size (column 2) and switches the actor to mode 3.
               int bestWait = -1;
               int bestIndex = -1;
               int[] info = Game.areaInfo[target];

               for(int i = 0; i < info[31]; ++i) {
                  Unit group = Game.groups[info[17 + i]];
                  if (group.state == 4 && bestWait < group.getWait()) {
                     bestWait = group.getWait();
                     bestIndex = i;
                  }
               }

               if (bestIndex < 0) {
                  break;
               }

               Unit chosen = Game.groups[info[17 + bestIndex]];
               int groupType = chosen.stats[3];
               int item = Game.groupTypes[groupType][14];
               int size = Game.groupTypes[groupType][2];
               this.stats[8] = 3;
               this.stats[0 + queueSize] = item;
               this.stats[4 + queueSize] = size;
               ++queueSize;
               this.addCombo(1);
               chosen.setState(5);
               Game.spawnItemEffect(Game.areaAnchors[target][0], Game.areaAnchors[target][1], Game.itemTypes[item][1], Game.groupTypes[groupType][2]);
               Game.notifyEvent(4);
               Game.playSound(15, 0, 1);
               break;
            }
            case 2:
               this.unloadToBuilding(target);
               break;
            case 3:
               this.loadFromBuilding(target);
               Game.notifyEvent(6);
               Game.playSound(17, 0, 1);
               break;
            case 4: {
               // Serves the matching state-5 group with the largest wait: the matching carried
               // entry is removed, the group is flagged in stats[6] for applyTargets and moved to
               // state 6.
               int bestWait = -1;
               int queueIndex = -1;
               int bestIndex = -1;
               int[] info = Game.areaInfo[target];

               for(int i = 0; i < info[31]; ++i) {
                  Unit group = Game.groups[info[17 + i]];
                  if (group.state == 5) {
                     int groupType = group.stats[3];
                     int found;
                     if ((found = this.indexOf(Game.groupTypes[groupType][14], Game.groupTypes[groupType][2])) >= 0 && bestWait < group.getWait()) {
                        queueIndex = found;
                        bestWait = group.getWait();
                        bestIndex = i;
                     }
                  }
               }

               if (bestIndex < 0) {
                  break;
               }

               Unit chosen = Game.groups[info[17 + bestIndex]];
               this.removeAt(queueIndex);
               chosen.stats[6] = 1;
               chosen.setState(6);
               this.addCombo(2);
               this.layoutQueue();
               Game.showBubble(388, this.sprites[0]);
               Game.playSound(17, 0, 1);
               break;
            }
            case 5: {
               // Picks the state-7 group with the largest wait. Its stock / 3 chooses the
               // response: level 0 gives flash 125 with text 389, level 1 or 2 gives flash 126,
               // and 3 or more gives flash 127, both with text 390. E.g. stock 7 gives level 2 and
               // flash 126.
               int bestWait = -1;
               int bestIndex = -1;
               int[] info = Game.areaInfo[target];

               for(int i = 0; i < info[31]; ++i) {
                  Unit group = Game.groups[info[17 + i]];
                  if (group.state == 7 && bestWait < group.getWait()) {
                     bestWait = group.getWait();
                     bestIndex = i;
                  }
               }

               Unit chosen = Game.groups[info[17 + bestIndex]];
               int level;
               if ((level = chosen.stats[5] / 3) == 0) {
                  Game.showBubble(389, this.sprites[0]);
                  setFlash(125, 4096, true);
               } else {
                  if (level > 2) {
                     setFlash(127, 4096, true);
                  } else {
                     setFlash(126, 4096, true);
                  }

                  Game.showBubble(390, this.sprites[0]);
               }

               chosen.setState(9);
               Game.playSound(11, 0, 1);
               this.addCombo(3);
               break;
            }
            case 6:
               // Entering collect mode 2 drops whatever was carried; staying in mode 2 keeps
               // adding to the same queue.
               if (this.stats[8] != 2) {
                  this.stats[8] = 2;
                  queueSize = 0;
               }

               this.assignUnits(target);
               this.layoutQueue();
               this.addCombo(4);
               Game.playSound(17, 0, 1);
               break;
            case 7:
            case 8:
               // Both delivery actions go to the counter named by the area's first info value.
               this.deliverTo(Game.areaInfo[target][0]);
               Game.playSound(17, 0, 1);
               break;
            case 9:
               this.takeFrom(Game.areaInfo[target][0]);
               break;
            case 10: {
               // Seats the selected slot's group only if its size fits Game.freeCapacity, showing
               // text 387 on success and 391 otherwise; the slot list is refreshed either way.
               Unit group = Game.groups[Game.slotGroups[Game.selectedSlot]];
               int groupType = group.stats[3];
               if (Game.groupTypes[groupType][2] <= Game.freeCapacity) {
                  Game.showBubble(387, this.sprites[0]);
                  Game.seatSlot(Game.selectedSlot);
                  Game.notifyEvent(2);
                  Game.markHint(0);
               } else {
                  Game.showBubble(391, this.sprites[0]);
               }

               Game.refreshSlots();
               break;
            }
            case 12:
               this.placeAt(target);
               break;
            case 14: {
               // Takes one spare item in mode 4 and shows it on sprite 2 using the sheet given by
               // info[4]. Frame -1 matches no sequence, so updateAnimation restarts the overlay on
               // its next call.
               int[] info = Game.areaInfo[target];
               this.stats[8] = 4;
               this.sprites[2].sheet = Game.sheets[info[4]];
               this.sprites[2].looping = false;
               this.sprites[2].finished = true;
               this.sprites[2].frame = -1;
               --Game.spareItems;
               break;
            }
            case 15:
               this.stats[8] = 0;

               // Each group with stats[12] still 0 gains 2 stock and shows marker sequence 9;
               // setting stats[12] keeps a group from being topped up twice.
               for(int i = 0; i < Game.areaInfo[target][31]; ++i) {
                  Unit group = Game.groups[Game.areaInfo[target][17 + i]];
                  if (group.stats[12] == 0) {
                     group.addStock(2);
                     SpriteNode marker = group.sprites[1];
                     marker.start(9, 1);
                     marker.looping = true;
                     group.stats[12] = 1;
                  }
               }
               break;
            case 16:
               this.stats[8] = 0;
               ++Game.spareItems;
               break;
            case 17:
               this.stats[8] = 5;
               Game.helperUnit.reset();
               break;
            case 18:
               // Raises every group below 9 stock up to 9, except that addStock ignores groups in
               // state 9.
               for(int i = 0; i < Game.areaInfo[target][31]; ++i) {
                  Unit group;
                  if ((group = Game.groups[Game.areaInfo[target][17 + i]]).stats[5] < 9) {
                     group.addStock(9 - group.stats[5]);
                     SpriteNode marker = group.sprites[1];
                     marker.start(9, 1);
                     marker.looping = true;
                  }
               }

               this.stats[8] = 0;
            }
         }
      } else {
         // 2896 is 4096 divided by the square root of two, the per-axis share of a unit-length
         // diagonal.
         int diagonal = Game.fixedScale(2896, 12);
         // The first held key in this order wins, so straight directions take precedence over
         // diagonals.
         if (Game.keyStates[3] > 0) {
            dx = -4096;
            dy = 0;
         } else if (Game.keyStates[4] > 0) {
            dx = 4096;
            dy = 0;
         } else if (Game.keyStates[1] > 0) {
            dx = 0;
            dy = -4096;
         } else if (Game.keyStates[2] > 0) {
            dx = 0;
            dy = 4096;
         } else if (Game.keyStates[7] > 0) {
            dx = -diagonal;
            dy = -diagonal;
         } else if (Game.keyStates[8] > 0) {
            dx = diagonal;
            dy = -diagonal;
         } else if (Game.keyStates[9] > 0) {
            dx = -diagonal;
            dy = diagonal;
         } else if (Game.keyStates[10] > 0) {
            dx = diagonal;
            dy = diagonal;
         }

         int speed = 0;
         if (dx != 0 || dy != 0) {
            cooldown = 24576;
            // Speed builds only while the same direction is held over consecutive frames. A change
            // of direction just turns the actor and clears the blocking countdown. Base speed
            // 66560 grows by 10240 per combo level; e.g. level 2 with delta 4096 gives 87040.
            if (dirX == dx && dirY == dy) {
               speed = (66560 + 10240 * comboCount) * delta >> 12;
            } else {
               dirX = dx;
               dirY = dy;
               stepTimer = 0;
               stepReady = false;
            }
         } else {
            stepTimer = 0;
            stepReady = false;
         }

         moveSpeed = speed;
         // A countdown below zero does not tick, so stepReady is set once per blocked move.
         if (stepTimer > 0) {
            stepTimer -= delta;
            if (stepTimer <= 0) {
               stepReady = true;
            }
         }

         // A blocked move arms a one-tick countdown; when it expires, moves get two slide
         // iterations until input stops or changes direction.
         if (this.moveTowards(dx, dy, speed, stepReady ? 2 : 1) && !stepReady && stepTimer <= 0) {
            stepTimer = 1;
         }
      }

      this.tickCombo(delta);
      Game.updateScroll();
      this.updateAnimation(delta);
   }

   /**
    * Horizontal direction takes precedence, so (-2896, 2896) faces 2; with both components zero
    * facing keeps its previous value.
    */
   static void updateFacing() {
      if (dirX > 0) {
         facing = 0;
      } else if (dirX < 0) {
         facing = 2;
      } else if (dirY > 0) {
         facing = 1;
      } else if (dirY < 0) {
         facing = 3;
      }

   }

   /**
    * Builds the body sequence from facing * 6, plus 4 in carry mode 3, plus 2 in modes 1, 2 and 4,
    * plus 1 while moving; e.g. facing 1 in mode 1 while moving gives 9. With cooldown over and
    * nothing carried or held, the actor faces +y and plays idle sequence 24 or 25 once, and
    * finishing it re-arms the cooldown.
    */
   final void updateAnimation(int delta) {
      // The screen position is taken from Game.player rather than this actor, shifted 42 down.
      int screenX = (Game.player.posX - Game.cameraX) * 8 >> 12;
      int screenY = (Game.player.posY - Game.cameraY) * 8 >> 12;
      screenX += 0;
      screenY += 42;
      int speed = moveSpeed;
      int carry = this.stats[8];
      updateFacing();
      int anim = facing * 6;
      boolean carrying = carry == 1 || carry == 2;
      boolean holding = carry == 4;
      if (carry == 3) {
         anim += 4;
      } else if (carrying || holding) {
         anim += 2;
      }

      if (speed > 0) {
         ++anim;
      }

      SpriteNode body = this.sprites[0];
      int loops;
      if (cooldown > 0 || carrying || holding) {
         loops = -1;
      } else {
         loops = 1;
         dirY = 4096;
         dirX = 0;
         // idle: keep the current idle animation, or pick one of the two at random
         if ((anim = body.frame) != 24 && anim != 25) {
            anim = 24 + Game.randomRange(0, 2);
         }

         if (body.finished) {
            cooldown = 24576;
         }
      }

      // Restarting only when the sequence changes keeps a running animation from jumping back to
      // its first frame.
      if (anim != body.frame) {
         body.start(anim, loops);
      } else {
         body.advance(delta);
      }

      body.x = screenX;
      body.y = screenY;
      SpriteNode overlay;
      int overlayAnim;
      // Modes 1 and 2 show overlay sprite 1 with sequence 6 + facing * 2, and mode 4 shows sprite
      // 2 from facing * 2, each plus 1 while moving. Clearing looping is how drawBody knows to
      // skip an overlay.
      if (carrying) {
         overlay = this.sprites[1];
         overlay.looping = true;
         overlayAnim = 6 + (facing << 1);
         if (speed > 0) {
            ++overlayAnim;
         }

         if (overlayAnim != overlay.frame) {
            overlay.start(overlayAnim, -1);
         } else {
            overlay.advance(delta);
         }
      } else {
         this.sprites[1].looping = false;
      }

      if (holding) {
         overlay = this.sprites[2];
         overlay.looping = true;
         overlayAnim = facing << 1;
         if (speed > 0) {
            ++overlayAnim;
         }

         if (overlayAnim != overlay.frame) {
            overlay.start(overlayAnim, -1);
         } else {
            overlay.advance(delta);
         }
      } else {
         this.sprites[2].looping = false;
      }

   }

   private int getTopY() {
      return this.sprites[0].getY() + Game.scrollY;
   }

   /**
    * Draws flashFrame of the flash sheet at each piece of the body's current frame whose piece
    * frame is 0. X offsets are mirrored when bit 0 of the sequence transform is set, and transform
    * and piece flags are combined with XOR.
    */
   private static void drawMarker(Graphics graphics, int x, int y, int sequence, int frame) {
      SpriteSheet sheet = Game.sheets[Game.flashSheet];
      int frameIndex = sheet.getSequenceFrame(sequence, frame);
      int pieces = sheet.getPieceCount(frameIndex);
      int transform = sheet.getSequenceTransform(sequence, frame);
      boolean mirrored = (transform & 1) != 0;

      for(int i = 0; i < pieces; ++i) {
         int pieceFrame = sheet.getPieceFrame(frameIndex, i);
         if (pieceFrame == 0) {
            int offsetX = sheet.getPieceOffsetX(frameIndex, i);
            if (mirrored) {
               offsetX = -offsetX;
            }

            int offsetY = sheet.getPieceOffsetY(frameIndex, i);
            offsetX += x;
            offsetY += y;
            int flags = sheet.getPieceFlags(frameIndex, i);
            sheet.drawFrame(graphics, flashFrame, offsetX, offsetY, transform ^ flags);
         }
      }

   }

   /**
    * Draws the sheet-72 shadow first. When facing -y, the overlays are painted before the body so
    * it covers them; otherwise they are painted after it and sit in front.
    */
   private void drawBody(Graphics graphics) {
      SpriteNode body = this.sprites[0];
      int x = body.getX();
      int y = body.getY();
      Game.sheets[72].drawFrame(graphics, 0, x, y, 0);
      if (facing == 3) {
         if (this.sprites[1].looping) {
            this.sprites[1].paint(graphics);
         }

         if (this.sprites[2].looping) {
            this.sprites[2].paint(graphics);
         }

         body.paint(graphics);
         if (flashTime > 0) {
            drawMarker(graphics, x, y, body.frame, body.subFrame);
         }
      } else {
         body.paint(graphics);
         if (flashTime > 0) {
            drawMarker(graphics, x, y, body.frame, body.subFrame);
         }

         if (this.sprites[1].looping) {
            this.sprites[1].paint(graphics);
         }

         if (this.sprites[2].looping) {
            this.sprites[2].paint(graphics);
         }
      }

      // Frame 7 of sheet 61 is centred over the body's top edge while action 0 is offered and bit
      // 16 of hint flags 4 is set.
      if (action == 0 && (Game.hintFlags[4] & 16) != 0) {
         int[] bounds = this.sprites[0].render();
         Game.sheets[61].drawFrame(graphics, 7, bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], 0);
         Game.markHint(6);
      }

      if (this.stats[8] == 5) {
         int[] bounds = this.sprites[0].render();
         SpriteNode helperMark = Game.helperUnit.sprites[1];
         // The helper's marker sprite is borrowed for one paint above this actor; its position is
         // restored so the helper's own drawing is unaffected.
         int savedX = helperMark.x;
         int savedY = helperMark.y;
         helperMark.x = bounds[0] + (bounds[2] - bounds[0] >> 1);
         helperMark.y = bounds[1];
         helperMark.paint(graphics);
         helperMark.x = savedX;
         helperMark.y = savedY;
      }

   }

   /**
    * Recolours the carried-item display in rows 0 and 1 of sheet 28. Each entry fills count
    * consecutive pieces with its item's column 9 value in mode 2, or column 8 otherwise. For
    * example, entries (a, 2) and (b, 1) fill pieces 0-1 with a's value and piece 2 with b's,
    * leaving a piece count of 3.
    */
   final void layoutQueue() {
      int mode = this.stats[8];
      int offset = 0;

      for(int i = 0; i < queueSize; ++i) {
         int count = this.stats[4 + i];
         int item = this.stats[0 + i];
         int value;
         if (mode == 2) {
            value = Game.itemTypes[item][9];
         } else {
            value = Game.itemTypes[item][8];
         }

         fillSpan(0, value, offset, count);
         fillSpan(1, value, offset, count);
         offset += count;
      }

   }

   /**
    * Animates one group member, whose stats hold the group index at 0, seat at 1, idle wait at 2
    * and side flag at 3. A seated group picks a new sequence, offset by mood 0 to 2, only after
    * the current one finishes and the wait runs out. A walking group in state 1 or 2 picks its
    * sequence from the last movement vector.
    */
   private void updateMove(int delta) {
      Unit group = Game.groups[this.stats[0]];
      int area = group.stats[4];
      int groupType = group.stats[3];
      int groupState = group.state;
      int[] typeInfo = Game.groupTypes[groupType];
      SpriteNode body = this.sprites[0];
      SpriteNode seatNode = null;
      // A member with seat stats[1] below zero has no seat node.
      if (this.stats[1] >= 0) {
         int seat = Game.areaInfo[area][30] + this.stats[1];
         seatNode = Game.seats[seat].sprites[0];
      }

      int mood = Game.min(group.stats[5] / 3, 2);
      if (area >= 0) {
         boolean flipped = this.stats[3] == 1;
         boolean ready;
         // The wait counts down only while positive; each new sequence adds a random 8192 to 24576
         // to it.
         if (!(ready = this.stats[2] <= 0)) {
            this.stats[2] -= delta;
         }

         if (body.finished && ready) {
            int[] itemInfo = Game.itemTypes[typeInfo[14]];
            int leftAnim = itemInfo[3];
            int rightAnim = itemInfo[7];
            this.stats[2] += Game.randomRange(8192, 24576);
            switch(groupState) {
            case 3:
               body.looping = true;
               if (flipped) {
                  body.start(18 + mood, -1);
               } else {
                  body.start(9 + mood, -1);
               }
               break;
            case 4:
               body.looping = true;
               if (flipped) {
                  body.start(24 + mood, -1);
               } else {
                  body.start(6 + mood, -1);
               }
               break;
            case 5:
               body.looping = true;
               if (flipped) {
                  body.start(15 + mood, 1);
               } else {
                  body.start(0 + mood, 1);
               }
               break;
            // Alternates two sequences. If the start sequence just finished, the follow-up and its
            // seat animation play. Otherwise the start sequence plays and the wait is zeroed, so
            // the follow-up can begin as soon as it ends.
            case 6: {
               int startAnim;
               int nextAnim;
               int seatNext;
               int seatStart;
               if (flipped) {
                  startAnim = 21;
                  nextAnim = 15;
                  seatNext = itemInfo[5];
                  seatStart = itemInfo[4];
               } else {
                  startAnim = 3;
                  nextAnim = 0;
                  seatNext = itemInfo[1];
                  seatStart = itemInfo[0];
               }

               startAnim += mood;
               nextAnim += mood;
               body.looping = true;
               seatNode.looping = true;
               if (body.frame == startAnim) {
                  body.start(nextAnim, 1);
                  seatNode.start(seatNext, 1);
               } else {
                  body.start(startAnim, 1);
                  seatNode.start(seatStart, 1);
                  this.stats[2] = 0;
               }
               break;
            }
            case 7:
               body.looping = true;
               seatNode.looping = true;
               if (flipped) {
                  body.start(24 + mood, -1);
                  seatNode.start(rightAnim, -1);
               } else {
                  body.start(6 + mood, -1);
                  seatNode.start(leftAnim, -1);
               }
               break;
            // The mood + 1 loops set here are what drawOverlay reads through loopsLeft to choose
            // its mood frame.
            case 9:
               body.looping = true;
               seatNode.looping = true;
               if (flipped) {
                  body.start(27 + mood, mood + 1);
                  seatNode.start(rightAnim, -1);
               } else {
                  body.start(12 + mood, mood + 1);
                  seatNode.start(leftAnim, -1);
               }
            case 8:
            default:
               break;
            }
         } else {
            body.advance(delta);
            if (seatNode != null && seatNode.looping) {
               seatNode.advance(delta);
            }
         }
      } else if (groupState == 1 || groupState == 2) {
         // stats[9] and stats[10] hold the last step direction and stats[11] its length, set by
         // updateState. A larger |x| picks sideways sequences (39/36 for -x, 33/30 for +x),
         // otherwise vertical ones, and the -y pair 49/48 has no mood offset.
         int moveX = group.stats[9];
         int moveY = group.stats[10];
         boolean moving = group.stats[11] != 0;
         body.looping = true;
         int anim;
         if (moveX == 0 && moveY == 0) {
            anim = 36 + mood;
         } else if (Game.abs(moveX) > Game.abs(moveY)) {
            if (moveX < 0) {
               anim = (moving ? 39 : 36) + mood;
            } else {
               anim = (moving ? 33 : 30) + mood;
            }
         } else if (moveY < 0) {
            anim = moving ? 49 : 48;
         } else {
            anim = (moving ? 45 : 42) + mood;
         }

         // Restarts the walk sequence when it changes or has finished, else advances it.
         if (body.frame == anim && !body.finished) {
            body.advance(delta);
         } else {
            body.start(anim, -1);
         }
      } else {
         body.looping = false;
      }

   }

   /**
    * Marks the body and any seat animation finished and zeroes the wait so updateMove chooses a
    * fresh sequence on its next call.
    */
   private void resetAnim() {
      SpriteNode body = this.sprites[0];
      body.finished = true;
      if (this.stats[1] >= 0) {
         Unit group = Game.groups[this.stats[0]];
         int area = group.stats[4];
         int seat = Game.areaInfo[area][30] + this.stats[1];
         SpriteNode seatNode = Game.seats[seat].sprites[0];
         seatNode.finished = true;
      }

      this.stats[2] = 0;
   }

   private void drawSeat(Graphics graphics, int area) {
      int seat = Game.areaInfo[area][30] + this.stats[1];
      SpriteNode seatNode;
      if ((seatNode = Game.seats[seat].sprites[0]).looping) {
         seatNode.paint(graphics);
      }

   }

   /**
    * Draws one group member. For groups in state 4, 7 or 1, a centre beyond the 240-pixel screen
    * width adds an edge marker on that side. A member at least partly on screen is painted with
    * its seat, shadow, size, name and bubble.
    */
   private void drawOverlay(Graphics graphics) {
      int groupIndex = this.stats[0];
      boolean flipped = this.stats[3] == 1;
      if (groupIndex >= 0) {
         Unit group = Game.groups[groupIndex];
         int groupState = group.state;
         int area = group.stats[4];
         SpriteNode node = this.sprites[0];
         int[] bounds = node.render();
         int marker = -1;
         if (groupState == 4) {
            marker = 0;
         } else if (groupState == 7) {
            marker = 6;
         } else if (groupState == 1) {
            marker = 2;
         }

         int centerX = bounds[0] + (bounds[2] - bounds[0] >> 1);
         int top = bounds[1];
         if (marker >= 0) {
            // marker + 1 is the right-side variant; e.g. a state-7 group beyond x 240 adds marker
            // 7 and below x 0 marker 6.
            if (centerX > 240) {
               Game.addEdgeMarker(marker + 1, node.getX(), node.getY());
            } else if (centerX < 0) {
               Game.addEdgeMarker(marker, node.getX(), node.getY());
            }
         }

         if (bounds[0] <= 240 && bounds[2] >= 0) {
            if (groupState == 9) {
               SpriteSheet moodSheet = Game.sheets[26];
               int loopsLeft = this.sprites[0].loopsLeft;
               int mood = Game.min(3, group.stats[5] / 3);
               int base = flipped ? 3 : 0;
               int offset;
               // Mood frames appear as loops complete: with mood 3 and 2 loops left, offset 1 is
               // drawn, and with more loops left than mood, nothing is drawn.
               if ((offset = Game.min(mood - loopsLeft, 2)) >= 0) {
                  moodSheet.drawFrame(graphics, base + offset, node.getX(), node.getY(), node.anchor);
               }
            }

            // The seat is painted before the member on the flipped side and after it otherwise,
            // layering it behind or in front.
            if (flipped && area >= 0) {
               this.drawSeat(graphics, area);
            }

            if (groupState == 1 || groupState == 2) {
               Game.sheets[72].drawFrame(graphics, 0, node.getX(), node.getY(), 0);
            }

            node.paint(graphics);
            if (groupState == 1 || groupState == 2) {
               int size = Game.groupTypes[group.stats[3]][2];
               int x = node.getX();
               int y = node.getY();
               int textTop = bounds[1];
               Game.drawGroupSize(x, y, size);
               // The name is drawn only for the selected slot's waiting group while action 10 is
               // offered; column 1 replaces column 0 when the type's bits overlap
               // Game.conditionMask.
               if (groupState == 1 && action == 10 && group.stats[0] == Game.slotGroups[Game.selectedSlot]) {
                  int[] typeInfo = Game.groupTypes[group.stats[3]];
                  int textId = -1;
                  if ((typeInfo[16] & Game.conditionMask) != 0) {
                     textId = typeInfo[1];
                  }

                  if (textId == -1) {
                     textId = typeInfo[0];
                  }

                  Game.drawText(Game.texts[textId], x, textTop, true, false);
               }
            }

            if (!flipped && area >= 0) {
               this.drawSeat(graphics, area);
            }

            SpriteNode bubble;
            // Bubble sprite 1 takes precedence over sprite 0; either is re-anchored above the
            // member's centre before painting.
            if ((bubble = group.sprites[1]).looping) {
               bubble.x = centerX;
               bubble.y = top;
               bubble.paint(graphics);
            } else if ((bubble = group.sprites[0]).looping) {
               bubble.x = centerX;
               bubble.y = top;
               bubble.paint(graphics);
            }

         }
      }
   }

   /**
    * Depth for members of an active group whose body is shown: body Y in world terms plus the
    * seat's offset from area columns 13 onward; -1 otherwise.
    */
   private int getBaseY() {
      int groupIndex = this.stats[0];
      int depth = -1;
      Unit group;
      if (groupIndex >= 0 && (group = Game.groups[groupIndex]).state != 0 && this.sprites[0].looping) {
         int area = group.stats[4];
         depth = this.sprites[0].getY() + Game.scrollY;
         if (area >= 0) {
            depth += Game.areaInfo[area][13 + this.stats[1]];
         }
      }

      return depth;
   }

   /**
    * Shows a key hint on marker sprite 1. Axis -1, 1 and 2 pick sequences 5, 4 and 6, or 8, 7 and
    * 9 when pressed; a pressed hint plays once, others loop. Any other axis hides the marker, and
    * state 9 ignores the call. A shown marker restarts only if hidden, finished or on another
    * sequence.
    */
   final void setStateAnim(int flags, boolean pressed) {
      int anim = -1;
      int axis = keysToAxis(flags);
      if (this.state != 9) {
         switch(axis) {
         case -1:
            anim = pressed ? 8 : 5;
            break;
         case 1:
            anim = pressed ? 7 : 4;
            break;
         case 2:
            anim = pressed ? 9 : 6;
         }

         SpriteNode marker = this.sprites[1];
         if (anim < 0) {
            marker.finished = true;
            marker.looping = false;
         } else if (!marker.looping || marker.finished || marker.frame != anim) {
            marker.start(anim, pressed ? 1 : -1);
            marker.looping = true;
         }
      }

   }

   /**
    * Enters newState, refilling the countdown that tickAttack uses in stats[1] from type column 11
    * and setting the wait in stats[2]. State 3 waits 20480 when stats[8] is 1 and column 12
    * otherwise, state 6 waits column 13 and state 9 waits 10240; states 4, 5 and 7 clear the wait.
    * Every state change resets the members' animations.
    */
   final void setState(int newState) {
      this.state = newState;
      int groupType = this.stats[3];
      int[] typeInfo = Game.groupTypes[groupType];
      this.stats[1] = typeInfo[11];
      switch(this.state) {
      case 3:
         this.setWait(this.stats[8] == 1 ? 20480 : typeInfo[12]);
         break;
      case 4:
      case 5:
      case 7:
         this.clearWait();
         break;
      case 6:
         this.setWait(typeInfo[13]);
         break;
      case 9:
         this.setWait(10240);
         // The reward is type column 17 + stock, with stock capped at 9. Colour is 1, 3 or 2 for
         // mood levels 0, 1 and 2; e.g. stock 5 gives level 1 and colour 3.
         int mood = Game.min(this.stats[5], 9);
         int reward = typeInfo[17 + mood];
         int level = Game.min(mood / 3, 2);
         int color = 2;
         if (level == 0) {
            color = 1;
         } else if (level == 1) {
            color = 3;
         }

         // the reward text is assembled backwards into the shared number buffer
         SpriteSheet.formatInt(Game.abs(reward));
         // Each prefix character goes one slot before rangeStart, so ahead of the number they read
         // 396, 397, optional sign 395, then 393.
         SpriteSheet.numberBuffer[--SpriteSheet.rangeStart] = Game.texts[393][0];
         if (reward < 0) {
            SpriteSheet.numberBuffer[--SpriteSheet.rangeStart] = Game.texts[395][0];
         }

         SpriteSheet.numberBuffer[--SpriteSheet.rangeStart] = Game.texts[397][0];
         SpriteSheet.numberBuffer[--SpriteSheet.rangeStart] = Game.texts[396][0];
         int end = SpriteSheet.rangeEnd;
         SpriteSheet.writeDigits(typeInfo[2], SpriteSheet.rangeStart);
         int textX = this.getCenterX() + Game.scrollX;
         int textY = Game.areaAnchors[this.stats[4]][1];
         int textId = Game.addFloatingText(SpriteSheet.numberBuffer, SpriteSheet.rangeStart, end, color, textX, textY, 0, 0, 1, 10240);
         this.stats[14] = textId;
         // Both shared range bounds are left at -1 once the text has been passed to
         // addFloatingText.
         SpriteSheet.rangeStart = -1;
         SpriteSheet.rangeEnd = -1;
         // A bubble looping without limit (loopsLeft < 0) is hidden; one with loops left keeps
         // playing.
         if (this.sprites[1].loopsLeft < 0) {
            this.sprites[1].looping = false;
            this.sprites[1].finished = true;
         }
         break;
      default:
         this.stats[2] = 0;
      }

      this.resetCarriers();
   }

   /**
    * Changes the stock in stats[5] and plays a reaction when a threshold is crossed. Easy mode
    * raises any result below 6 to 6, so the departure branch cannot run there, and state 9 ignores
    * the change. A negative result makes the group leave: it frees its slot if in state 1 or 2,
    * pays the penalty (column 17 times size), flags its seats if stats[6] is set, and is released.
    */
   final void addStock(int amount) {
      int oldStock = this.stats[5];
      int newStock = oldStock + amount;
      if (Game.easyMode && newStock < 6) {
         newStock = 6;
      }

      if (this.state == 9) {
         return;
      }

      this.stats[5] = newStock;
      SpriteNode body = this.sprites[0];
      if (amount < 0) {
         // Only the largest threshold crossed reacts; e.g. stock 6 minus 5 gives 1, which crosses
         // 5 and plays sequence 2 three times.
         if (oldStock > 5 && newStock <= 5) {
            body.start(2, 3);
            body.looping = true;
         } else if (oldStock > 3 && newStock <= 3) {
            body.start(1, -1);
            body.looping = true;
         } else if (oldStock > 1 && newStock <= 1) {
            body.start(0, -1);
            body.looping = true;
            Game.playSound(12, 0, 1);
         }
      } else if (amount > 0) {
         if (oldStock < 9 && newStock >= 9) {
            body.start(3, 3);
            body.looping = true;
         } else if (oldStock <= 3 && newStock > 3) {
            body.looping = false;
            body.finished = true;
         } else if (oldStock <= 1 && newStock > 1) {
            if (newStock <= 3) {
               body.start(1, -1);
               body.looping = true;
            } else {
               body.looping = false;
               body.finished = true;
            }
         }
      }

      if (newStock < 0) {
         int penalty = Game.groupTypes[this.stats[3]][17];
         int size = Game.groupTypes[this.stats[3]][2];
         if (this.state == 1 || this.state == 2) {
            int slot = 0;
            if (this.state == 2) {
               slot = Game.followingSlot;
               Game.followingSlot = -1;
               if (action == 0) {
                  action = -1;
                  target = -1;
               }
            } else {
               // A waiting group's slot is found by searching slotGroups for its index.
               while(slot < Game.slotCount && Game.slotGroups[slot] != this.stats[0]) {
                  ++slot;
               }
            }

            Game.releaseSlot(slot);
            // Action 10 is withdrawn if the selected slot just became empty.
            if (action == 10 && Game.slotGroups[Game.selectedSlot] == -1) {
               action = -1;
            }
         }

         Game.payout(penalty * size, 1, this);
         if (this.stats[6] != 0) {
            this.applyTargets();
         }

         this.releaseTarget();
      }

   }

   /**
    * Counts stats[1] down; when it runs out, column 11 is added to the overshoot, member
    * animations reset and one stock is lost. For example, column 11 = 40960 and an overshoot of
    * -100 leave 40860. A countdown of zero never ticks.
    */
   private void tickAttack(int delta) {
      if (this.stats[1] > 0) {
         this.stats[1] -= delta;
         if (this.stats[1] <= 0) {
            int groupType = this.stats[3];
            int[] typeInfo = Game.groupTypes[groupType];
            this.stats[1] += typeInfo[11];
            this.resetCarriers();
            this.addStock(-1);
         }
      }

   }

   private void setWait(int time) {
      this.stats[2] = time;
   }

   /**
    * True only on the frame the wait crosses from positive to zero or below; a wait already at
    * zero never fires.
    */
   private boolean waitDone(int delta) {
      if (this.stats[2] > 0) {
         this.stats[2] -= delta;
         if (this.stats[2] <= 0) {
            return true;
         }
      }

      return false;
   }

   private void clearWait() {
      this.stats[2] = 0;
   }

   private int getWait() {
      return this.stats[2];
   }

   /**
    * Flags every member's seat with 1 and gives it the group's item, which is what lets
    * chooseAction offer action 6 for the area.
    */
   private void applyTargets() {
      int area = this.stats[4];
      if (area >= 0) {
         int[] info = Game.areaInfo[area];
         int groupType = this.stats[3];
         int size = Game.groupTypes[groupType][2];
         int item = Game.groupTypes[groupType][14];
         int firstSeat = info[30];

         for(int i = 0; i < size; ++i) {
            Unit member = Game.groupMembers[this.stats[7] + i];
            int seatIndex = member.stats[1];
            info[21 + seatIndex] = 1;
            Unit seat = Game.seats[firstSeat + seatIndex];
            seat.stats[1] = 1;
            seat.stats[4] = item;
         }
      }

   }

   /**
    * Removes the group's index from the area list at columns 17 onward, shifting later entries
    * down and decrementing the count at column 31. It then returns the group to state 0 with no
    * area. The search has no bound, so the index must be listed.
    */
   private void releaseTarget() {
      if (this.stats[4] >= 0) {
         int[] info = Game.areaInfo[this.stats[4]];
         int groupIndex = this.stats[0];

         int i;
         for(i = 0; info[17 + i] != groupIndex; ++i) {
         }

         while(i < info[31] - 1) {
            info[17 + i] = info[17 + i + 1];
            ++i;
         }

         --info[31];
      }

      this.setState(0);
      this.stats[4] = -1;
      Game.refreshGroups();
      Game.refreshAreas();
   }

   private void resetCarriers() {
      int groupType = this.stats[3];
      int size = Game.groupTypes[groupType][2];

      for(int i = 0; i < size; ++i) {
         Unit member = Game.groupMembers[this.stats[7] + i];
         member.resetAnim();
      }

   }

   /**
    * Per-frame group update: animates members (only the leader in states 1 and 2), advances the
    * state machine, then runs the bubble and hint marker sprites.
    */
   final void updateState(int delta) {
      if (this.state != 0) {
         int firstMember = this.stats[7];
         int groupType = this.stats[3];
         int[] typeInfo = Game.groupTypes[groupType];
         int size = typeInfo[2];
         int area = this.stats[4];
         if (this.state == 1 || this.state == 2) {
            size = 1;
         }

         for(int i = 0; i < size; ++i) {
            Game.groupMembers[firstMember + i].updateMove(delta);
         }

         switch(this.state) {
         case 1:
            this.tickAttack(delta);
            break;
         case 2: {
            // Follows the player. Each axis of the offset is limited to 24576 either way before
            // measuring. The group moves only when farther than 12388, stepping at the player's
            // speed formula but never closer than 12288.
            int dx = Game.player.posX - this.posX;
            int dy = Game.player.posY - this.posY;
            if (Game.abs(dx) > 24576) {
               dx = Game.sign(dx) * 24576;
            }

            if (Game.abs(dy) > 24576) {
               dy = Game.sign(dy) * 24576;
            }

            int distance;
            if ((distance = Game.sqrt((dx * dx >> 12) + (dy * dy >> 12))) > 12388) {
               int oldX = this.posX;
               int oldY = this.posY;
               int oldDistance = distance;
               // Unit direction in fixed point, since distance is at least 12388 here.
               int stepX = (dx << 12) / distance;
               int stepY = (dy << 12) / distance;
               int step = Game.min(distance - 12288, (66560 + 10240 * comboCount) * delta >> 12);
               this.stats[9] = stepX;
               this.stats[10] = stepY;
               this.stats[11] = step;
               this.moveTowards(stepX, stepY, step, 2);
               int newDx = Game.player.posX - this.posX;
               int newDy = Game.player.posY - this.posY;
               if (Game.abs(newDx) > 24576) {
                  newDx = Game.sign(newDx) * 24576;
               }

               if (Game.abs(newDy) > 24576) {
                  newDy = Game.sign(newDy) * 24576;
               }

               // undo a step that took the group further away from the player
               if (Game.sqrt((newDx * newDx >> 12) + (newDy * newDy >> 12)) > oldDistance) {
                  this.posX = oldX;
                  this.posY = oldY;
               }
            } else {
               this.stats[11] = 0;
            }

            SpriteNode leader = Game.groupMembers[firstMember].sprites[0];
            // Same screen transform as the player's body.
            leader.x = ((this.posX - Game.cameraX) * 8 >> 12) + 0;
            leader.y = ((this.posY - Game.cameraY) * 8 >> 12) + 42;
            this.tickAttack(delta);
            break;
         }
         case 3:
            if (this.waitDone(delta)) {
               Game.notifyEvent(3);
               this.setState(4);
            }
            break;
         case 4:
            this.tickAttack(delta);
            break;
         case 5:
            this.tickAttack(delta);
            break;
         case 6:
            if (this.waitDone(delta)) {
               Game.notifyEvent(7);
               this.setState(7);
            }
            break;
         case 7:
            this.tickAttack(delta);
            break;
         case 9:
            // When the state-9 wait ends, the group is paid reward times size with the same
            // colouring as setState's floating text. Its seats are then flagged for collection and
            // it is released.
            if (this.waitDone(delta)) {
               int mood = this.stats[5];
               int color = 2;
               if (mood > 9) {
                  mood = 9;
               }

               int reward = typeInfo[17 + mood];
               int level;
               if ((level = Game.min(mood / 3, 2)) == 0) {
                  color = 1;
               } else if (level == 1) {
                  color = 3;
               }

               Game.payout(reward * size, color, this);
               this.applyTargets();
               this.releaseTarget();
               Game.notifyEvent(8);
            }
            break;
         default:
            break;
         }

         SpriteNode node;
         // Bubble sprite 0 plays until finished, then hides.
         if ((node = this.sprites[0]).looping) {
            if (node.finished) {
               node.looping = false;
            } else {
               node.advance(delta);
            }
         }

         // Sprite 1 doubles as the seating hint. With action 0 not offered, its hint sequences 4,
         // 5 and 6 are stopped. While action 0 is offered and a group follows, the following group
         // and groups at the target area show the hint for their position, and others hide it.
         if ((node = this.sprites[1]).looping && action != 0) {
            if (node.frame == 4 || node.frame == 6 || node.frame == 5) {
               node.finished = true;
               node.looping = false;
            }
         } else if (action == 0 && Game.followingSlot >= 0) {
            if (this.state == 2) {
               this.setStateAnim(Game.hintFlags[4], false);
            } else if (area == target) {
               int[] info = Game.areaInfo[area];

               int seat;
               // The group's position in the area list picks its hint flags; the loop stops at 4
               // when not found, which reads hint flags 4.
               for(seat = 0; seat < 4 && info[17 + seat] != this.stats[0]; ++seat) {
               }

               this.setStateAnim(Game.hintFlags[seat], false);
            } else {
               node.finished = true;
               node.looping = false;
            }

            if (node.looping) {
               Game.markHint(1);
            }
         }

         // A marker still shown advances and hides itself once finished.
         if (node.looping) {
            node.advance(delta);
            if (node.finished) {
               node.looping = false;
            }
         }

      }
   }

   /**
    * Average X of all members' bodies, or only the leader's in states 1 and 2, where only the
    * leader is animated; getCenterY does the same for Y.
    */
   final int getCenterX() {
      int firstMember = this.stats[7];
      int size = Game.groupTypes[this.stats[3]][2];
      int x = Game.groupMembers[firstMember].sprites[0].getX();
      if (this.state != 2 && this.state != 1) {
         for(int i = 1; i < size; ++i) {
            x += Game.groupMembers[firstMember + i].sprites[0].getX();
         }

         x /= size;
      }

      return x;
   }

   final int getCenterY() {
      int firstMember = this.stats[7];
      int size = Game.groupTypes[this.stats[3]][2];
      int y = Game.groupMembers[firstMember].sprites[0].getY();
      if (this.state != 2 && this.state != 1) {
         for(int i = 1; i < size; ++i) {
            y += Game.groupMembers[firstMember + i].sprites[0].getY();
         }

         y /= size;
      }

      return y;
   }

   /**
    * Animates the counter while its front item slot holds an item, and hides it otherwise.
    */
   final void updateIdle(int delta) {
      if (this.stats[10] >= 0) {
         this.sprites[0].looping = true;
         this.sprites[0].advance(delta);
      } else {
         this.sprites[0].looping = false;
      }
   }

   /**
    * Pickup counter queue: item ids in stats[10..19], counts in stats[0..9], and -1 marks an empty
    * item slot. Appends at the first free slot of ten and refreshes the display; false means full.
    */
   private boolean enqueue(int item, int count) {
      int slot;
      for(slot = 0; slot < 10 && this.stats[10 + slot] >= 0; ++slot) {
      }

      if (slot >= 10) {
         return false;
      } else {
         this.stats[10 + slot] = item;
         this.stats[0 + slot] = count;
         this.refreshQueue();
         return true;
      }
   }

   /**
    * Drops the front entry by moving the nine others down and marking the last item slot empty.
    */
   private void shiftQueue() {
      for(int i = 0; i < 9; ++i) {
         this.stats[10 + i] = this.stats[10 + i + 1];
         this.stats[0 + i] = this.stats[0 + i + 1];
      }

      this.stats[19] = -1;
      this.stats[19] = -1;
      this.refreshQueue();
   }

   final boolean hasTarget() {
      return this.stats[10] != -1;
   }

   private int getBottomY() {
      return this.hasTarget() ? this.sprites[0].getY() + Game.scrollY : -1;
   }

   /**
    * A counter beyond the right or left edge of the 240-wide view adds edge marker 5 or 4 instead
    * of being painted.
    */
   private void drawIdle(Graphics graphics) {
      SpriteNode node = this.sprites[0];
      int[] bounds = node.render();
      if (bounds[0] > 240) {
         Game.addEdgeMarker(5, node.x, node.y);
      } else if (bounds[2] < 0) {
         Game.addEdgeMarker(4, node.x, node.y);
      } else {
         node.paint(graphics);
      }

   }

   /**
    * Shows queued items on the counter's current frame from piece 1, stopping before the first
    * entry that would pass four units. For example, entries 2 then 3 show only the first. An empty
    * queue sets the frame's piece count to 1.
    */
   final void refreshQueue() {
      SpriteNode node = this.sprites[0];
      int frameIndex = node.sheet.getSequenceFrame(node.frame, 0);
      if (this.hasTarget()) {
         int slot = 0;

         for(int offset = 0; slot < 10 && this.stats[10 + slot] >= 0 && offset + this.stats[0 + slot] <= 4; offset += this.stats[0 + slot], ++slot) {
            fillSpan(frameIndex, Game.itemTypes[this.stats[10 + slot]][8], offset + 1, this.stats[0 + slot]);
         }

      } else {
         fillSpan(frameIndex, 0, 1, 0);
      }
   }

   /**
    * Drop counter layout: stats[0] count, [1] mode, [2..5] items, [6..9] counts, [10] timer.
    * Starting a batch returns the previous batch's unit total to Game.supply.
    */
   private void beginQueue(int mode) {
      Game.supply += this.sumQueue();
      this.stats[1] = mode;
      this.stats[0] = 0;
      this.stats[10] = 0;
   }

   /**
    * Each push restarts the 8192 timer after which tick empties the counter.
    */
   private void pushQueue(int item, int count) {
      int index = this.stats[0];
      this.stats[2 + index] = item;
      this.stats[6 + index] = count;
      this.stats[0] = index + 1;
      this.stats[10] = 8192;
   }

   private int sumQueue() {
      int total = 0;
      int count = this.stats[0];

      for(int i = 0; i < count; ++i) {
         total += this.stats[6 + i];
      }

      return total;
   }

   final void resetQueue() {
      this.beginQueue(0);
      this.updateQueue();
   }

   final void tick(int delta) {
      if (this.stats[10] > 0) {
         this.stats[10] -= delta;
         if (this.stats[10] <= 0) {
            this.resetQueue();
         }
      }

      if (this.stats[1] == 0) {
         this.sprites[0].looping = false;
      } else {
         this.sprites[0].looping = true;
         this.sprites[0].advance(delta);
      }

   }

   private int getY() {
      return this.stats[1] != 0 ? this.sprites[0].getY() + Game.scrollY : -1;
   }

   /**
    * Lays out the drop counter's entries on its frame from piece 0, using item column 9 in mode 2
    * and column 8 otherwise; an empty counter sets the piece count to 0.
    */
   final void updateQueue() {
      int count = this.stats[0];
      boolean alternate = this.stats[1] == 2;
      SpriteNode node = this.sprites[0];
      int frameIndex = node.sheet.getSequenceFrame(node.frame, 0);
      int offset = 0;
      if (count == 0) {
         fillSpan(frameIndex, 0, 0, 0);
         return;
      }

      for(int i = 0; i < count; ++i) {
         int amount = this.stats[6 + i];
         int item = this.stats[2 + i];
         int value;
         if (alternate) {
            value = Game.itemTypes[item][9];
         } else {
            value = Game.itemTypes[item][8];
         }

         fillSpan(frameIndex, value, offset, amount);
         offset += amount;
      }

   }

   /**
    * Order queue: items in stats[4..12], counts in [13..21], remaining times in [22..30]. The head
    * order counts down only while Game.supply covers its count. When its time is spent, it moves
    * to the pickup counter named by stats[0] and consumes supply; if that counter is full, the
    * move is retried on later frames. State 0 is empty, 1 short of supply, 2 working.
    */
   final void updateProduction(int delta) {
      // orders are kept in a ring buffer of nine slots: stats[2] is the head, stats[3] the tail
      int head = this.stats[2];
      int tail;
      if ((tail = this.stats[3]) != head) {
         if (Game.supply >= this.stats[13 + head]) {
            this.stats[22 + head] -= delta;
            if (this.stats[22 + head] <= 0 && Game.pickupCounters[this.stats[0]].enqueue(this.stats[4 + head], this.stats[13 + head])) {
               Game.supply -= this.stats[13 + head];
               this.stats[4 + head] = -1;
               this.stats[13 + head] = 0;
               head = (head + 1) % 9;
               this.stats[2] = head;
               Game.notifyEvent(5);
            }

            if (tail != head) {
               this.state = 2;
            } else {
               this.state = 0;
            }
         } else if (this.state != 1) {
            this.state = 1;
            // The bubble is shown once, on entering state 1.
            Game.showBubble(392, this.sprites[0]);
         }
      } else {
         this.state = 0;
      }

      // States 0 and 1 play sequence 2 once whenever the random 40960 to 81920 idle timer in
      // stats[1] runs out; working plays the head item's column 10 sequence.
      int anim = 0;
      int loops = -1;
      switch(this.state) {
      case 0:
      case 1: {
         int idle;
         if ((idle = this.stats[1] - delta) <= 0) {
            anim = 2;
            loops = 1;
            idle = Game.randomRange(40960, 81920);
         }

         this.stats[1] = idle;
         break;
      }
      case 2:
         anim = Game.itemTypes[this.stats[4 + head]][10];
         break;
      default:
         break;
      }

      SpriteNode node;
      // Sequence 1 plays sound 18 as it first passes sub-frame 3.
      if (!(node = this.sprites[0]).finished && node.frame == anim) {
         int lastFrame = node.subFrame;
         node.advance(delta);
         if (anim == 1 && lastFrame < node.subFrame && lastFrame < 3 && node.subFrame >= 3) {
            Game.playSound(18, 0, 1);
         }

         return;
      }

      // While working, the frame time is prepTime divided by the sequence's total delay; e.g.
      // delays summing to 8 with prepTime 8192 give 1024. Otherwise 327 is used.
      int frameTime = 327;
      if (this.state == 2) {
         int frames = node.sheet.getSequenceCount(anim);
         int total = 0;

         for(int i = 0; i < frames; ++i) {
            total += node.sheet.getSequenceDelay(anim, i);
         }

         if (total > 0) {
            frameTime = Game.prepTime / total;
         }
      }

      node.start(anim, loops, frameTime);
   }

   /**
    * Appends at the tail with a time of count * prepTime. One of the nine slots stays unused, so
    * eight pending orders can be told apart from an empty buffer where head equals tail.
    */
   private boolean enqueueBuild(int item, int count) {
      int tail = this.stats[3];
      if (this.countQueueSlots() == 8) {
         return false;
      }

      this.stats[4 + tail] = item;
      this.stats[13 + tail] = count;
      this.stats[22 + tail] = count * Game.prepTime;
      this.stats[3] = (tail + 1) % 9;
      return true;
   }

   private int getX() {
      return this.sprites[0].getY() + Game.scrollY;
   }

   /**
    * A non-empty queue draws its pending count with sequence 24 of sheet 29, left of the sprite.
    */
   private void drawWithQueue(Graphics graphics) {
      this.sprites[0].paint(graphics);
      int pending;
      if ((pending = this.countQueueSlots()) > 0) {
         int[] bounds = this.sprites[0].render();
         Game.sheets[29].drawSequence(graphics, 24, pending, bounds[0] - 18, 56 - Game.scrollY, 0);
      }

   }

   /**
    * Tail minus head, wrapped by 9; e.g. head 7 and tail 2 give -5 + 9 = 4.
    */
   private int countQueueSlots() {
      int pending;
      if ((pending = this.stats[3] - this.stats[2]) < 0) {
         pending += 9;
      }

      return pending;
   }

   /**
    * Seat depth while flagged (stats[1] == 1): stats[2] is the area and stats[3] the seat, whose
    * offset is added as in getBaseY.
    */
   private int getSpriteX() {
      if (this.stats[1] == 1) {
         return Game.areaInfo[this.stats[2]][13 + this.stats[3]] + this.sprites[0].y + Game.scrollY;
      }

      return -1;
   }

   /**
    * A flagged seat loops its item's column 3 sequence when stats[0] is 0 and column 7 otherwise,
    * the same columns members use for their two sides.
    */
   final void animate(int delta) {
      if (this.stats[1] == 1) {
         SpriteNode node = this.sprites[0];
         int[] itemInfo = Game.itemTypes[this.stats[4]];
         int anim;
         if (this.stats[0] == 0) {
            anim = itemInfo[3];
         } else {
            anim = itemInfo[7];
         }

         if (node.frame != anim) {
            node.start(anim, -1);
         } else {
            node.advance(delta);
         }
      }

   }

   private void drawSprite(Graphics graphics) {
      this.sprites[0].paint(graphics);
   }

   /**
    * Draws frame stats[8] of sheet stats[7] at world point (stats[4], stats[5]) shifted by the
    * scroll.
    */
   private void drawFrame(Graphics graphics) {
      int x = this.stats[4] - Game.scrollX;
      int y = this.stats[5] - Game.scrollY;
      int sheetIndex = this.stats[7];
      int frame = this.stats[8];
      Game.sheets[sheetIndex].drawFrame(graphics, frame, x, y, 0);
   }

   private int getRight() {
      return this.stats[5] + this.stats[6];
   }

   /**
    * True when stats[5] + stats[6] exceeds depth and the world box stats[0..3] (left, top, right,
    * bottom), shifted by scroll, overlaps the clip rectangle; merely touching edges do not count.
    */
   final boolean isVisible(int depth, int[] clip) {
      if (this.stats[5] + this.stats[6] > depth) {
         if (this.stats[2] - Game.scrollX > clip[0]) {
            if (this.stats[0] - Game.scrollX < clip[2]) {
               if (this.stats[3] - Game.scrollY > clip[1]) {
                  if (this.stats[1] - Game.scrollY < clip[3]) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Scans type-0 areas through Game.findArea for the first one with a seat flagged 1 and stores
    * it in stats[2]; -1 from findArea ends the search.
    */
   private boolean findWorker() {
      boolean found = false;
      int area = -1;

      while(!found) {
         area = Game.findArea(0, area + 1);
         if (area == -1) {
            break;
         }

         int[] info = Game.areaInfo[area];
         int seatCount = info[0];

         for(int i = 0; i < seatCount; ++i) {
            if (info[21 + i] == 1) {
               this.stats[2] = area;
               found = true;
               break;
            }
         }
      }

      return found;
   }

   /**
    * Seat-clearing cycle. State 1 waits stats[0], reloaded from stats[1], while no pause runs.
    * State 2 plays arrival sequence 0. State 4 loops sequence 2 for 4096, then clears every
    * flagged seat of its area and adds one supply per seat. State 3 plays sequence 1 and returns
    * to state 1.
    */
   final void moveStep(int delta) {
      SpriteNode node = this.sprites[0];
      if (this.state == 1) {
         if (Game.pauseTime > 0) {
            return;
         }

         if ((this.stats[0] -= delta) < 0) {
            if (this.findWorker()) {
               this.state = 2;
               node.looping = true;
               node.start(0, 1);
            } else {
               // No flagged seat anywhere: retry after another full interval.
               this.stats[0] += this.stats[1];
            }
         }
      } else if (this.state == 2) {
         node.advance(delta);
         if (node.finished) {
            this.stats[0] = 4096;
            this.state = 4;
            node.start(2, -1);
         }
      } else if (this.state == 3) {
         node.advance(delta);
         if (node.finished) {
            this.state = 1;
            this.stats[0] = this.stats[1];
            node.looping = false;
         }
      } else if (this.state == 4) {
         node.advance(delta);
         int remaining = this.stats[0] - delta;
         if (remaining <= 0) {
            int area = this.stats[2];
            int[] info = Game.areaInfo[area];
            int seatCount = info[0];
            int firstSeat = info[30];

            for(int i = 0; i < seatCount; ++i) {
               if (info[21 + i] == 1) {
                  info[21 + i] = 0;
                  Game.seats[firstSeat + i].sprites[0].looping = false;
                  Game.seats[firstSeat + i].stats[1] = 0;
                  ++Game.supply;
               }
            }

            node.start(1, 1);
            this.state = 3;
         } else {
            this.stats[0] = remaining;
         }
      }

      // While shown, the sprite is centred on the area's frame (sheet info[27], frame info[28] at
      // info[25], info[26]) in screen terms, with the same 42 offset as the player.
      if (node.looping) {
         int[] info = Game.areaInfo[this.stats[2]];
         int x = info[25];
         int y = info[26];
         Game.sheets[info[27]].fillFrameBounds(Game.tempRect, info[28], x, y, 0);
         node.x = Game.tempRect[0] + (Game.tempRect[2] - Game.tempRect[0] >> 1) - Game.scrollX + 0;
         node.y = Game.tempRect[1] + (Game.tempRect[3] - Game.tempRect[1] >> 1) - Game.scrollY + 42;
      }

   }

   private int getTop() {
      SpriteNode node = this.sprites[0];
      return node.looping ? (Game.roomOf(this.stats[2]) == Game.currentRoom ? node.getY() + Game.scrollY : -1) : -1;
   }

   private void drawBase(Graphics graphics) {
      this.sprites[0].paint(graphics);
   }

   private void drawAll(Graphics graphics) {
      this.sprites[0].paint(graphics);
   }

   /**
    * Waits stats[7], then plays sequence stats[3] stats[5] times; once it finishes, the wait is
    * refilled from stats[6].
    */
   final void tickCarry(int delta) {
      int wait;
      if ((wait = this.stats[7]) > 0) {
         this.stats[7] = wait - delta;
      } else {
         SpriteNode node;
         if ((node = this.sprites[0]).finished) {
            this.stats[7] = this.stats[6];
            node.start(this.stats[3], this.stats[5]);
         } else {
            node.advance(delta);
         }

      }
   }

   private int getLeft() {
      return this.sprites[0].getY() + this.stats[2] + Game.scrollY;
   }

   private void drawWithShadow(Graphics graphics) {
      SpriteNode node = this.sprites[0];
      if (this.stats[8] == 1) {
         Game.sheets[72].drawFrame(graphics, 0, node.getX(), node.getY(), 0);
      }

      this.sprites[0].paint(graphics);
   }

   /**
    * Four-state cycle. State 0 waits, then opens a 4096 window in state 1. If the player stands in
    * area stats[6] during the window, Game.bonusLevel rises (up to 5), effect 8 plays and state 2
    * holds for 8192. If the window lapses, state 3 plays stats[5] once and then returns to 0 with
    * a 24576 wait.
    */
   final void updateWalk(int delta) {
      int timer = this.stats[0] - delta;
      switch(this.state) {
      case 0:
         if (timer < 0) {
            this.state = 1;
            timer = 4096;
         }
         break;
      case 1:
         int[] rect = Game.areaBounds[this.stats[6]];
         if (Game.player.contains(rect[0], rect[1], rect[2], rect[3])) {
            if (Game.bonusLevel < 5) {
               ++Game.bonusLevel;
            }

            this.state = 2;
            timer = 8192;
            this.sprites[1].start(8, 1);
         } else if (timer < 0) {
            this.state = 3;
            timer = 0;
         }
         break;
      case 2:
         if (timer < 0) {
            this.state = 0;
            timer = 24576;
         }
         break;
      case 3:
         if (this.sprites[0].finished) {
            this.state = 0;
            timer = 24576;
         } else {
            timer = 0;
         }
      }

      this.stats[0] = timer;
      this.applyAnim(delta);
   }

   /**
    * Sequences for states 0 to 2 come from stats[2..4] and loop, while state 3's plays once; an
    * unchanged or negative sequence just advances.
    */
   private void applyAnim(int delta) {
      int anim = -1;
      int loops = -1;
      SpriteNode node = this.sprites[0];
      switch(this.state) {
      case 0:
         anim = this.stats[2];
         break;
      case 1:
         anim = this.stats[3];
         break;
      case 2:
         anim = this.stats[4];
         break;
      case 3:
         loops = 1;
         anim = this.stats[5];
      }

      if (anim >= 0 && node.frame != anim) {
         node.start(anim, loops);
      } else {
         node.advance(delta);
      }

      SpriteNode effect;
      if (!(effect = this.sprites[1]).finished) {
         effect.advance(delta);
      }

   }

   private int getCenter() {
      return this.sprites[0].getY() + Game.scrollY;
   }

   private void drawQueue(Graphics graphics) {
      SpriteNode node = this.sprites[0];
      Game.sheets[72].drawFrame(graphics, 0, node.getX(), node.getY(), 0);
      node.paint(graphics);
      SpriteNode effect;
      if (!(effect = this.sprites[1]).finished) {
         effect.paint(graphics);
      }

   }

   /**
    * Returns to idle: hides the marker, loops idle sequence stats[2] and waits a random 163840 to
    * 204800 before the active phase.
    */
   final void reset() {
      this.sprites[1].looping = false;
      this.sprites[0].start(this.stats[2], -1);
      this.stats[4] = Game.randomRange(163840, 204800);
      this.state = 0;
   }

   /**
    * State 1 shows the marker and sequence stats[1] for 40960, during which chooseAction can offer
    * action 17 at type-8 areas; reset then returns to state 0. Both sprites advance every frame.
    */
   final void updatePhase(int delta) {
      switch(this.state) {
      case 0:
         this.stats[4] -= delta;
         if (this.stats[4] <= 0) {
            this.state = 1;
            this.sprites[1].looping = true;
            this.sprites[0].start(this.stats[1], -1);
            this.stats[4] = 40960;
         }
         break;
      case 1:
         this.stats[4] -= delta;
         if (this.stats[4] <= 0) {
            this.reset();
         }
         break;
      default:
         break;
      }

      this.sprites[1].advance(delta);
      this.sprites[0].advance(delta);
   }

   private int getRef() {
      return this.sprites[0].getY() + Game.scrollY;
   }

   /**
    * Draws the shadow when stats[7] is 1, and the marker unless stats[3] equals the current
    * target.
    */
   private void drawSelected(Graphics graphics) {
      SpriteNode node = this.sprites[0];
      if (this.stats[7] == 1) {
         Game.sheets[72].drawFrame(graphics, 0, node.getX(), node.getY(), 0);
      }

      node.paint(graphics);
      if (this.sprites[1].looping && target != this.stats[3]) {
         this.sprites[1].paint(graphics);
      }

   }
}
