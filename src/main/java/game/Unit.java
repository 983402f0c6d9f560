/*
 * Represents the placed objects of a level as one class: doorways, obstacles, sweeping lines,
 * items, mines, scenery, props, lifts, explosives, power-ups and soldiers. The state byte chooses
 * the behaviour, box size and drawing that apply, and type refines that choice within a state. The
 * static read methods each parse one record from a DataInputStream and pass the values to a
 * private place method, which sets state, type, box size and the active flag. Each frame,
 * update(time) dispatches by state to pickup handling, lift motion, line sweeping or the soldier
 * state machines, and paint draws by state and then any queued hit or blast effect. tick(amount)
 * applies a health change and can spawn a dropped power-up, set off a blast that hits other
 * entries of GameCanvas.levelItems and the player, kill a soldier or make it shoot back. Units
 * share world state through statics of GameWorld and GameCanvas, such as the player, the alarm
 * flag, the lift-moving flag and the level item array.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Entity {
   /**
    * Aim wait in milliseconds, picked by chooseDelay from the level number. Entry 0 serves levels
    * 0 and 1, entry 1 serves levels 2 to 4 and entry 2 serves any higher level; none of them is
    * used while the alarm is raised.
    */
   public static final int[] aimDelays;
   /**
    * Added to the unit's y to give the height a soldier's shot starts at, indexed by lane 0 or 1,
    * so lane 1 fires from 13 px lower than lane 0.
    */
   public static final byte[] laneOffsets;
   /**
    * Animation ids indexed by variant 0 to 2; walkFrames and fallFrames are indexed the same way.
    */
   public static final byte[] idleFrames;
   public static final byte[] walkFrames;
   public static final byte[] fallFrames;
   /**
    * Indexed as [lane][variant]. shootFrames, used by die, and guardFrames, used by beginDeath,
    * have the same layout.
    */
   public static final byte[][] aimFrames;
   public static final byte[][] shootFrames;
   public static final byte[][] guardFrames;
   /**
    * Indexed by lane only; these two tables serve the type 40 volley in updateBoss.
    */
   public static final byte[] turnFrames;
   public static final byte[] finishFrames;
   /**
    * The place methods set it and update, paint, tick and the query methods switch on it: 0
    * doorway, 1 obstacle, 2 sweeping line, 3 item, 4 mine, 5 scenery, 6 prop, 7 lift, 8 explosive,
    * 9 power-up, 10 soldier.
    */
   public byte state;
   /**
    * Type numbers carry the base offset added by the read methods: doorways from 10, obstacles 13,
    * items 15, scenery 21, props 24, explosives 29, power-ups 31 and soldiers 37. Sweeps, mines
    * and lifts all use 70.
    */
   public byte type;
   /**
    * A byte, so the addition in tick wraps if the sum leaves -128..127. Zero or below means
    * destroyed or dead for the states that use health.
    */
   public byte health;
   /**
    * Type of the power-up left behind, stored as 31 plus the raw drop byte.
    */
   private byte dropKind;
   /**
    * Half the side of the square blast box that damageNearby tests.
    */
   private byte radius;
   /**
    * Shared counter for type 15 items, handed out in load order: each such item takes the current
    * value, then increments it.
    */
   public static byte nextSerial;
   private byte serial;
   /**
    * Shared counter for type 16 items, handed out like nextSerial; on level 7, applyItem treats
    * the item holding group 0 differently from every other group.
    */
   public static byte nextGroup;
   private byte group;
   /**
    * Start and end of the drawn line for sweeping units. updateSweep refreshes them while health
    * is above zero, and getEndpoint reads them.
    */
   private int startX;
   private int startY;
   private int endX;
   private int endY;
   /**
    * Facing in degrees for the sight checks: soldiers keep 0 while dir is 0 and 180 while dir is
    * 1. Sweeping units store their current sweep angle here.
    */
   private int angle;
   /**
    * The sweep runs from sweepFrom to sweepTo, timed from sweepStart; updateSweep swaps the two
    * ends each time the target angle is reached.
    */
   private int sweepFrom;
   private int sweepTo;
   private int sweepRate;
   public long sweepStart;
   private byte sweepMode;
   /**
    * While set, the paint methods for power-ups, type 19 items and lifts draw the blinking corner
    * box, leader line and caption.
    */
   private boolean prompting;
   /**
    * Direction along path, +1 or -1; advancePath and advanceLift flip it at either end.
    */
   private byte step;
   /**
    * Vertical move per lift update: -750 toward a smaller y, 750 otherwise.
    */
   private int liftStep;
   private byte prevIndex;
   private byte pathIndex;
   /**
    * Waypoints as flat x,y pairs, with waypoint i at 2i and 2i+1; the read methods set waypoint 0
    * to the spawn position.
    */
   private int[] path;
   /**
    * Horizontal move per walking update, -817 or 817, which stepWalk adds to posX.
    */
   private int walkSpeed;
   /**
    * Shot height row, 0 or 1, used to index laneOffsets and the [lane] tables.
    */
   private byte lane;
   private byte variant;
   /**
    * 0 fires from the right edge toward higher x; 1 fires from the left edge toward lower x.
    */
   public byte dir;
   private long shotPause;
   /**
    * Shots fired in the current type 40 volley; a volley ends after the third.
    */
   private byte shotsFired;
   /**
    * Set once the player has touched an item or power-up, so its effect applies only once.
    */
   private boolean done;
   /**
    * These fields queue an overlay animation: its kind, position, start time and remaining plays.
    * paint draws it after the unit itself.
    */
   private byte effectRepeats;
   private int fx;
   private int fy;
   private long startTime;
   private boolean effectOn;
   private byte effectType;

   static {
      aimDelays = new int[]{3000, 3000, 2000};
      laneOffsets = new byte[]{-48, -35};
      idleFrames = new byte[]{28, 29, 30};
      walkFrames = new byte[]{0, 1, 2};
      fallFrames = new byte[]{12, 13, 14};
      aimFrames = new byte[][]{{6, 7, 8}, {9, 10, 11}};
      shootFrames = new byte[][]{{15, 16, 17}, {22, 23, 24}};
      guardFrames = new byte[][]{{18, 19, 20}, {22, 23, 24}};
      turnFrames = new byte[]{1, 10};
      finishFrames = new byte[]{3, 11};
   }

   /**
    * State 1 counts as shootable only for type 14, through the fall-through to the final return.
    * Types 37 and 38 in state 10 always count, and type 40 counts only while fire is held.
    */
   public final boolean isShootable() {
      if (super.active && this.health > 0) {
         switch(this.state) {
         case 1:
            break;
         case 2:
         case 4:
         case 8:
            return true;
         case 10:
            switch(this.type) {
            case 37:
            case 38:
               return true;
            case 39:
               return false;
            case 40:
               return GameWorld.fireHeld;
            default:
               break;
            }
            // Other state 10 types fall through to the type 14 test below, which they fail.
            break;
         // States 0, 3, 5, 6, 7 and 9 are never shootable.
         default:
            return false;
         }
         return this.type == 14;
      }
      return false;
   }

   /**
    * An active obstacle blocks, and so does an active soldier unless it is type 39. A soldier
    * other than type 40 goes inactive when killed by die or beginDeath, so it stops blocking.
    */
   public final boolean blocksPlayer() {
      if (super.active) {
         switch(this.state) {
         case 1:
            return true;
         case 10:
            return this.type != 39;
         default:
            return false;
         }
      }
      return false;
   }

   public final boolean hasHealth() {
      return this.health > 0;
   }

   private final void setEffect(int fx, int fy, long startTime, byte effectType, byte effectRepeats) {
      this.fx = fx;
      this.fy = fy;
      this.effectRepeats = effectRepeats;
      this.startTime = startTime;
      this.effectType = effectType;
      this.effectOn = true;
   }

   private final void paintEffect(Graphics graphics, long time, int offsetX, int offsetY) {
      graphics.setClip(0, GameWorld.clipTop, 240, GameWorld.clipHeight);
      // When a play-through ends (-1), another one starts at a random offset of up to ±20 px until
      // effectRepeats runs out; with effectRepeats 1 it plays once.
      if (GameCanvas.itemAnim.drawEffect(graphics, this.effectType, time - this.startTime, this.fx - offsetX, this.fy - offsetY + 18, (byte)0, false) == -1 && this.effectRepeats > 0) {
         --this.effectRepeats;
         if (this.effectRepeats == 0) {
            this.effectOn = false;
            return;
         }

         // replay the effect at a slightly shifted spot
         this.fx += GameWorld.randRange(-20, 20);
         this.fy += GameWorld.randRange(-20, 20);
         this.startTime = GameWorld.time();
      }
   }

   /**
    * Only a type 11 unit in state 0 qualifies; every other state and type answers false.
    */
   public final boolean isHidingPlace() {
      switch(this.state) {
      case 0:
         switch(this.type) {
         case 11:
            return true;
         default:
            return false;
         }
      default:
         return false;
      }
   }

   /**
    * Index 0 to 3 returns startX, startY, endX and endY in that order; any other index gives -1.
    */
   public final int getEndpoint(int index) {
      switch(index) {
      case 0:
         return this.startX;
      case 1:
         return this.startY;
      case 2:
         return this.endX;
      case 3:
         return this.endY;
      default:
         return -1;
      }
   }

   /**
    * This differs from isShootable in that it ignores both the health and the active flag.
    */
   public final boolean isHostile() {
      switch(this.state) {
      case 1:
         switch(this.type) {
         case 14:
            return true;
         default:
            return false;
         }
      case 2:
      case 4:
      case 8:
         return true;
      case 10:
         switch(this.type) {
         case 37:
         case 38:
            return true;
         case 39:
            return false;
         // Type 40 counts here whether or not fire is held, unlike in isShootable.
         case 40:
            return true;
         default:
            return false;
         }
      default:
         break;
      }
      return false;
   }

   public final boolean hasPath() {
      // path.length >> 1 is the waypoint count, so at least two waypoints are needed. A count byte
      // of 0 in readLift or readSoldier builds one waypoint (length 2), which answers false.
      return this.path != null && this.path.length >> 1 > 1;
   }

   // walks back and forth along the waypoints, turning at both ends
   private final void advancePath() {
      this.prevIndex = this.pathIndex;
      this.pathIndex += this.step;
      // Trace with three waypoints: the index runs 0, 1, 2. Stepping to 3 turns it back to 1 with
      // step -1, then it goes to 0, and stepping to -1 turns it to 1 with step +1, giving 0, 1, 2,
      // 1, 0, 1, 2. With only one waypoint both turns push the index to 1, past the array, so
      // updateAi checks hasPath before calling.
      if (this.pathIndex >= this.path.length >> 1) {
         this.pathIndex = (byte)(this.prevIndex - 1);
         this.step = -1;
      }

      if (this.pathIndex < 0) {
         this.pathIndex = 1;
         this.step = 1;
      }

      // Equal x values take the rightward branch.
      if (this.path[this.prevIndex << 1] > this.path[this.pathIndex << 1]) {
         // The per-tick walk step is added raw to posX in stepWalk, so its sign alone sets the
         // direction; dir and angle must agree with it for reachedWaypoint and the sight checks.
         this.walkSpeed = -817;
         this.dir = 1;
         this.angle = 180;
      } else {
         this.walkSpeed = 817;
         this.dir = 0;
         this.angle = 0;
      }
   }

   /**
    * Type 13 gets 99 health and type 14 gets 3; other types keep 0, so isShootable rejects them.
    * The 41x50 box matches the full size that resetVisual restores.
    */
   private void placeObstacle(byte type, byte dropKind, int x, int y) {
      this.state = 1;
      this.type = type;
      this.dropKind = dropKind;
      this.setX(x);
      this.setY(y);
      switch(this.type) {
      case 13:
         this.health = 99;
         break;
      case 14:
         this.health = 3;
         break;
      default:
         break;
      }
      super.width = 41;
      super.height = 50;
      super.active = true;
   }

   /**
    * done false lets applyPowerUp act once on the first touch, and prompting shows the caption
    * until then.
    */
   private void placePowerUp(byte type, int x, int y) {
      this.state = 9;
      this.type = type;
      this.setX(x);
      this.setY(y);
      super.width = 39;
      super.height = 20;
      super.active = true;
      this.prompting = true;
      this.done = false;
   }

   /**
    * Doorways keep health 0, so isShootable rejects them.
    */
   private void placeDoorway(byte type, byte extra, int x, int y) {
      this.state = 0;
      this.type = type;
      this.setX(x);
      this.setY(y);
      super.width = 40;
      super.height = 69;
      super.active = true;
   }

   /**
    * With health 1, any damage of 1 or more stops the sweep. The type value 70 is shared with
    * mines and lifts.
    */
   private void placeSweep(int sweepFrom, int sweepTo, int sweepRate, byte sweepMode, int x, int y) {
      this.state = 2;
      this.type = 70;
      this.sweepFrom = sweepFrom;
      this.sweepTo = sweepTo;
      this.sweepRate = sweepRate;
      this.sweepMode = sweepMode;
      this.health = 1;
      this.setX(x);
      this.setY(y);
      super.width = 10;
      super.height = 22;
      super.active = true;
   }

   /**
    * Type 15 items take the next serial and type 16 items the next group at load time, so their
    * numbering follows the order the level lists them. Type 17 records its position as the world
    * marker right away, and type 19 starts with its prompt shown.
    */
   private void placeItem(byte type, int x, int y) {
      this.state = 3;
      this.type = type;
      switch(this.type) {
      case 15:
         this.serial = nextSerial;
         ++nextSerial;
         break;
      case 16:
         this.group = nextGroup;
         ++nextGroup;
         break;
      case 17:
         GameWorld.markX = x;
         GameWorld.markY = y;
         break;
      case 19:
         this.prompting = true;
         break;
      default:
         break;
      }

      this.done = false;
      this.setX(x);
      this.setY(y);
      super.width = 20;
      super.height = 20;
      super.active = true;
   }

   /**
    * A mine has health 1, so one hit makes tick blast it through damageNearby, using this radius.
    */
   private void placeMine(byte radius, int x, int y) {
      this.state = 4;
      this.type = 70;
      this.health = 1;
      this.radius = radius;
      this.setX(x);
      this.setY(y);
      super.width = 16;
      super.height = 6;
      super.active = true;
   }

   /**
    * Types other than 21 to 23 keep a 0x0 box.
    */
   private void placeScenery(byte type, int x, int y) {
      this.state = 5;
      this.type = type;
      this.setX(x);
      this.setY(y);
      switch(this.type) {
      case 21:
         super.width = 41;
         super.height = 47;
         break;
      case 22:
         super.width = 9;
         super.height = 15;
         break;
      case 23:
         super.width = 16;
         super.height = 36;
         break;
      default:
         break;
      }
      super.active = true;
   }

   private void placeProp(byte type, int x, int y) {
      this.state = 6;
      this.type = type;
      this.setX(x);
      this.setY(y);
      switch(this.type) {
      case 24:
         super.width = 19;
         super.height = 17;
         break;
      case 25:
         super.width = 14;
         super.height = 11;
         break;
      case 26:
         super.width = 12;
         super.height = 24;
         break;
      case 27:
         super.width = 25;
         super.height = 26;
         break;
      case 28:
         super.width = 25;
         super.height = 26;
         break;
      default:
         break;
      }
      super.active = true;
   }

   /**
    * path stays null until allocatePath runs; readLift allocates it right after placing.
    */
   private void placeLift(int x, int y) {
      this.state = 7;
      this.type = 70;
      this.setX(x);
      this.setY(y);
      super.width = 60;
      super.height = 65;
      this.prevIndex = 0;
      this.pathIndex = 0;
      this.path = null;
      this.step = 1;
      this.prompting = true;
      super.active = true;
   }

   /**
    * With health 1, one hit sets off the blast in tick, and the radius sizes the blast box.
    */
   private void placeExplosive(byte type, byte radius, int x, int y) {
      this.state = 8;
      this.health = 1;
      this.type = type;
      this.radius = radius;
      this.setX(x);
      this.setY(y);
      switch(this.type) {
      case 29:
         super.width = 50;
         super.height = 75;
         break;
      case 30:
         super.width = 11;
         super.height = 25;
         break;
      default:
         break;
      }
      super.active = true;
   }

   /**
    * The ignored argument is read from the stream but not stored. The shot pause is kept as the
    * pause between shots in substate 24.
    */
   public final void placeSoldier(byte type, byte variant, byte dropKind, byte dir, int ignored, int shotPause, int x, int y, byte animState) {
      this.state = 10;
      this.type = type;
      this.variant = variant;
      this.dir = dir;
      this.dropKind = dropKind;
      this.shotPause = shotPause;
      this.lane = 0;
      this.enter(animState, 0L);
      switch(this.type) {
      case 37:
      case 38:
         this.playAnim((byte)0, idleFrames[this.variant], true);
         // Example: on level 2 these soldiers get 3 health, and type 40 gets 8.
         this.health = (byte)(GameCanvas.currentLevel + 1);
         break;
      // Type 39 keeps health 0, so isShootable rejects it and tick skips damage for it; it only
      // blocks.
      case 39:
         this.playAnim((byte)0, 0, true);
         break;
      case 40:
         this.playAnim((byte)0, 0, true);
         this.health = (byte)(GameCanvas.currentLevel + 6);
         break;
      default:
         break;
      }

      super.active = true;
      this.setX(x);
      this.setY(y);
      super.width = 24;
      super.height = 66;
      this.prevIndex = 0;
      this.pathIndex = 0;
      this.path = null;
      this.step = 1;
      // Any dir other than 1 faces angle 0.
      switch(dir) {
      case 1:
         this.angle = 180;
         break;
      default:
         this.angle = 0;
         break;
      }
   }

   public final void tick(byte amount) {
      // soldier types 39 and 40 (unless fire is held) take no damage
      if (!(this.state == 10 && (this.type == 39 || this.type == 40 && !GameWorld.fireHeld))) {
         // A positive amount heals.
         this.health += amount;
      }

      // When the health runs out, an active unit first drops its pickup, then reacts by state:
      // state 4 and state 8 units blast once and go inactive, and state 10 units die. The health is
      // then clamped to 0 so it never goes negative.
      if (this.health <= 0) {
         if (super.active) {
            this.dropPickup();
            switch(this.state) {
            case 4:
               // The effect is centred vertically on the box: a mine 6 high gets its blast 3 px
               // above its y.
               this.setEffect(this.getX(), this.getY() - (this.getHeight() >> 1), GameWorld.time(), (byte)3, (byte)1);
               // This unit's health is already zero or below, so isShootable fails for it, and a
               // chain of blasts through neighbouring mines or explosives cannot reach it again.
               this.damageNearby();
               super.active = false;
               break;
            case 8:
               this.setEffect(this.getX(), this.getY() - (this.getHeight() >> 1), GameWorld.time(), (byte)3, (byte)1);
               this.damageNearby();
               super.active = false;
               break;
            case 10:
               this.beginDeath(GameWorld.time());
               break;
            default:
               break;
            }
         }
         this.health = 0;
      }

      // State 1 always returns here, after its sprite size follows the new health and a hit effect
      // is queued at its top.
      switch(this.state) {
      case 1:
         // This runs on every tick of an obstacle, fatal or not, so the box follows the new health
         // and a hit effect plays.
         this.resetVisual();
         this.setEffect(this.getX(), this.getTop(), GameWorld.time(), (byte)4, (byte)1);
         return;
      case 10:
         // beginDeath has just sent a dying soldier to substate 32, which fails this test, so a
         // killing hit does not also start a return shot.
         if (super.subState != 22 && super.subState != 20 && super.subState != 23) {
            break;
         }

         // A soldier in substate 23 was already stopped when the player was noticed.
         if (super.subState != 23) {
            this.stopMoving();
         }

         if (GameWorld.player.getX() < this.getX()) {
            this.dir = 1;
            this.angle = 180;
         } else {
            this.dir = 0;
            this.angle = 0;
         }

         if (!GameWorld.alarmed) {
            GameWorld.raiseAlarm();
         }

         this.lane = GameWorld.pickLane();
         // The soldier goes straight to the shooting substate, skipping the aim wait of substate
         // 23.
         this.enter((byte)21, GameWorld.time());
         this.playAnim((byte)0, aimFrames[this.lane][this.variant], false);
         break;
      default:
         break;
      }
   }

   /**
    * The blast box is radius*2 square with its bottom edge at the unit's y, for example radius 10
    * covers x-10..x+10 and y-20..y. Only units that isShootable() reports are hit, and they lose
    * all their health.
    */
   private final void damageNearby() {
      for(int index = 0; index < GameCanvas.levelItems.length; ++index) {
         // Every entry of levelItems is a candidate, and the array length is read fresh on each
         // pass. Pickups appended by chained blasts are visited too, but state 9 is never
         // shootable.
         if (GameCanvas.levelItems[index].isShootable() && GameCanvas.levelItems[index] != this && GameWorld.hitTest(GameCanvas.levelItems[index].getLeft(), GameCanvas.levelItems[index].getTop(), GameCanvas.levelItems[index].getWidth(), GameCanvas.levelItems[index].getHeight(), this.getX() - this.radius, this.getY() - (this.radius << 1), this.radius << 1, this.radius << 1)) {
            // tick(-health) drops the victim to exactly 0, which triggers its own drop, blast or
            // death.
            GameCanvas.levelItems[index].tick((byte)(-GameCanvas.levelItems[index].health));
         }
      }

      // The player is tested against the same box and loses a fixed 50 health.
      if (GameWorld.hitTest(GameWorld.player.getLeft(), GameWorld.player.getTop(), GameWorld.player.getWidth(), GameWorld.player.getHeight(), this.getX() - this.radius, this.getY() - (this.radius << 1), this.radius << 1, this.radius << 1)) {
         GameWorld.player.adjustHealth(-50);
      }
   }

   // leaves the carried pickup behind; kind 31 means nothing is carried
   private final void dropPickup() {
      // The drop kind is stored with an offset of 31 by readObstacle and readSoldier, so a raw drop of
      // 0 maps to 31 and drops nothing; other values make a state 9 pickup whose type is 31 plus
      // the raw drop.
      if (this.dropKind != 31) {
         // GameCanvas.levelItems is reassigned to the grown array, and the new power-up fills its
         // last slot.
         GameCanvas.levelItems = GameWorld.grow(GameCanvas.levelItems, 1);
         GameCanvas.levelItems[GameCanvas.levelItems.length - 1] = new Unit();
         GameCanvas.levelItems[GameCanvas.levelItems.length - 1].placePowerUp(this.dropKind, this.getX(), this.getY());
      }
   }

   /**
    * Health 0 removes the unit and shrinks it to its remaining 41x19 size; health 1..3 restores the
    * full 41x50 size.
    */
   private final void resetVisual() {
      // Health above 3, such as the 99 of type 13, leaves the box unchanged.
      switch(this.health) {
      case 0:
         super.width = 41;
         super.height = 19;
         super.active = false;
         return;
      case 1:
      case 2:
      case 3:
         super.width = 41;
         super.height = 50;
         break;
      default:
         break;
      }
   }

   public final int getHeight() {
      return super.height;
   }

   public final int getWidth() {
      return super.width;
   }

   /**
    * Types 37 and 38 share one sheet and types 39 and 40 share the other. Other types get null, so
    * only soldier code may call this.
    */
   private final Animation selectSheet() {
      switch(this.type) {
      case 37:
      case 38:
         return GameCanvas.levelAnim1;
      case 39:
      case 40:
         return GameCanvas.levelAnim2;
      default:
         return null;
      }
   }

   /**
    * A count of 0 or less leaves path as it was.
    */
   public final void allocatePath(byte count) {
      if (count > 0) {
         this.path = new int[count << 1];
      }
   }

   /**
    * allocatePath must run first, and index must be below the allocated count.
    */
   public final void setWaypoint(int x, int y, int index) {
      this.path[index << 1] = x;
      this.path[(index << 1) + 1] = y;
   }

   /**
    * States 0, 1, 4, 5, 6 and 8 have no per-frame behaviour.
    */
   public final void update(long time) {
      switch(this.state) {
      case 2:
         this.updateSweep(time);
         break;
      case 3:
         this.applyItem();
         return;
      case 7:
         this.updateLift();
         return;
      case 9:
         this.applyPowerUp();
         return;
      case 10:
         this.updateSoldier(time);
         return;
      default:
         break;
      }
   }

   /**
    * Origin of every soldier sight check, 2 px above the unit's y.
    */
   private final int getFootY() {
      return this.getY() - 2;
   }

   /**
    * Type 39 stays where it was placed and does nothing per frame.
    */
   private final void updateSoldier(long time) {
      switch(this.type) {
      case 37:
      case 38:
         this.updateAi(time);
         return;
      case 39:
         return;
      case 40:
         this.updateBoss(time);
         break;
      default:
         break;
      }
   }

   /**
    * Type 40 runs its own cycle. It waits in substate 22 until fire is held, then plays animation
    * 4 in substate 29. After that it fires volleys of three shots aimed at the player's lane,
    * pausing in substate 30 between volleys.
    */
   private final void updateBoss(long time) {
      switch(super.subState) {
      case 21:
         if (super.finished) {
            switch(this.dir) {
            case 0:
               GameCanvas.gameWorld.fireShot(this.getRight(), this.getY() + laneOffsets[this.lane], 12304, 0, (byte)1);
               break;
            case 1:
               GameCanvas.gameWorld.fireShot(this.getLeft(), this.getY() + laneOffsets[this.lane], -12304, 0, (byte)1);
               break;
            default:
               break;
            }

            // Count trace: after the first and second shots, shotsFired is 1 and then 2, so the
            // aim animation replays. After the third it is 3, and the unit moves to substate 30.
            ++this.shotsFired;
            // The next shot height copies the player's lane rather than calling pickLane.
            this.lane = GameWorld.player.lane;
            if (this.shotsFired < 3) {
               this.enter((byte)21, time);
               this.playAnim((byte)0, turnFrames[this.lane], false);
               return;
            }

            this.enter((byte)30, time);
            this.playAnim((byte)0, finishFrames[this.lane], false);
            return;
         }
         break;
      case 22:
         if (GameWorld.fireHeld) {
            this.enter((byte)29, time);
            // Once the player holds fire, the boss leaves its idle pose; shots follow when this
            // animation finishes.
            this.playAnim((byte)0, 4, false);
            return;
         }
         break;
      case 29:
         if (super.finished) {
            this.shotsFired = 0;
            this.enter((byte)21, time);
            this.playAnim((byte)0, turnFrames[this.lane], false);
            return;
         }
         break;
      case 30:
         if (super.finished) {
            this.shotsFired = 0;
            this.enter((byte)21, time);
            this.playAnim((byte)0, turnFrames[this.lane], false);
            return;
         }
         break;
      case 31:
         // After death the unit waits in substate 31 for GameWorld.trigger. It consumes the
         // trigger by clearing it, then goes inactive in substate 33.
         if (GameWorld.trigger) {
            this.enter((byte)33, time);
            this.playAnim((byte)0, 7, false);
            GameWorld.trigger = false;
            super.active = false;
            return;
         }
         break;
      case 32:
         // Type 40 stays active through its death. When the death animation finishes, it hands out
         // the boss reward and sets flag 4 before waiting for the trigger.
         if (super.finished) {
            this.enter((byte)31, time);
            this.playAnim((byte)0, 9, true);
            GameWorld.giveItem(GameWorld.bossReward);
            GameWorld.markItem((byte)4, (byte)1);
            GameWorld.flags[4] = true;
         }
         break;
      case 33:
         return;
      default:
         break;
      }
   }

   /**
    * The substate check stops a second call from dropping the pickup again. The body is moved to
    * the player's x before the fall animation plays.
    */
   public final void fallDown(long time) {
      if (super.subState != 34) {
         this.dropPickup();
         this.setX(GameWorld.player.getX());
         this.enter((byte)34, time);
         this.playAnim((byte)0, fallFrames[this.variant], false);
         super.active = false;
      }
   }

   /**
    * Unlike beginDeath, this drops the carried pickup itself and uses shootFrames. Type 40 neither
    * drops nor goes inactive here, since updateBoss handles its death in substate 32.
    */
   public final void die(long time) {
      if (super.subState != 32) {
         switch(this.type) {
         case 40:
            this.enter((byte)32, time);
            this.playAnim((byte)0, 6, false);
            return;
         default:
            this.dropPickup();
            this.enter((byte)32, time);
            this.playAnim((byte)0, shootFrames[this.lane][this.variant], false);
            super.active = false;
            break;
         }
      }
   }

   /**
    * Repeats the turn-to-player and notice steps that updateAi takes when it spots the player;
    * type 40 ignores the call.
    */
   public final void noticePlayer(long time) {
      if (this.type != 40) {
         this.stopMoving();
         if (GameWorld.player.getX() < this.getX()) {
            this.dir = 1;
            this.angle = 180;
         } else {
            this.dir = 0;
            this.angle = 0;
         }

         this.enter((byte)23, time);
         this.playAnim((byte)1, this.selectSheet().animFor(0, aimFrames[this.lane][this.variant]), true);
      }
   }

   /**
    * Called from tick after dropPickup has already run, so it does not drop again. It uses
    * guardFrames where die uses shootFrames.
    */
   private void beginDeath(long time) {
      if (super.subState != 32) {
         switch(this.type) {
         case 40:
            this.enter((byte)32, time);
            this.playAnim((byte)0, 6, false);
            return;
         default:
            this.enter((byte)32, time);
            this.playAnim((byte)0, guardFrames[this.lane][this.variant], false);
            super.active = false;
            break;
         }
      }
   }

   /**
    * Example: level 3 without the alarm gives 3000 and level 6 gives 2000. Any level gives 50 once
    * the alarm is up, so alarmed soldiers fire almost at once.
    */
   private static int chooseDelay() {
      if (GameWorld.alarmed) {
         return 50;
      }

      switch(GameCanvas.currentLevel) {
      case 0:
      case 1:
         return aimDelays[0];
      case 2:
      case 3:
      case 4:
         return aimDelays[1];
      default:
         return aimDelays[2];
      }
   }

   private final void stepWalk() {
      super.posX += this.walkSpeed;
   }

   /**
    * Steps the index back and forth like advancePath, but the direction comes from comparing the y
    * of the previous and next waypoints, so equal heights move with +750.
    */
   public final void advanceLift() {
      this.prevIndex = this.pathIndex;
      this.pathIndex += this.step;
      if (this.pathIndex >= this.path.length >> 1) {
         this.pathIndex = (byte)(this.prevIndex - 1);
         this.step = -1;
      }

      if (this.pathIndex < 0) {
         this.pathIndex = 1;
         this.step = 1;
      }

      if (this.path[(this.prevIndex << 1) + 1] > this.path[(this.pathIndex << 1) + 1]) {
         this.liftStep = -750;
      } else {
         this.liftStep = 750;
      }

      // Once the lift is started its prompt is hidden, and liftMoving lets updateLift move it until
      // snapToWaypoint clears the flag.
      this.prompting = false;
      GameWorld.liftMoving = true;
   }

   /**
    * dir 0 arrives once x reaches or passes the target from below, and dir 1 once it reaches or
    * passes it from above. x is snapped onto the target so overshoot does not build up. Other dir
    * values never arrive.
    */
   private final boolean reachedWaypoint() {
      int targetX = this.path[this.pathIndex << 1];
      switch(this.dir) {
      case 0:
         if (this.getX() >= targetX) {
            this.setX(targetX);
            return true;
         }
         return false;
      case 1:
         if (this.getX() <= targetX) {
            this.setX(targetX);
            return true;
         }
         return false;
      default:
         return false;
      }
   }

   private final void updateAi(long time) {
      // Time since the current substate was entered, as recorded by enter.
      long elapsed = time - super.baseTime;
      switch(super.subState) {
      // Walking: move one step, go idle on arrival, or stop and turn when the player is seen
      // ahead, or behind as well once the alarm is up.
      case 20:
         this.stepWalk();
         if (this.reachedWaypoint()) {
            this.enter((byte)22, time);
            this.playAnim((byte)0, idleFrames[this.variant], true);
            return;
         }

         // The test reduces to: the player is in sight ahead, or the alarm is up and the player is
         // in sight behind.
         if (GameWorld.alarmed && (GameWorld.inSight(this.getX(), this.getFootY(), 240, this.angle) || GameWorld.inSight(this.getX(), this.getFootY(), 240, (this.angle + 180) % 360)) || GameWorld.inSight(this.getX(), this.getFootY(), 240, this.angle)) {
            this.stopMoving();
            if (GameWorld.player.getX() < this.getX()) {
               this.dir = 1;
               this.angle = 180;
            } else {
               this.dir = 0;
               this.angle = 0;
            }

            this.enter((byte)23, time);
            this.playAnim((byte)1, this.selectSheet().animFor(0, aimFrames[this.lane][this.variant]), true);
            return;
         }
         return;
      case 21:
         // The shot leaves when the non-looping aim animation finishes, which paintSoldier flags.
         // The soldier then waits in substate 24 with a freshly picked lane.
         if (super.finished) {
            switch(this.dir) {
            case 0:
               GameCanvas.gameWorld.fireShot(this.getRight(), this.getY() + laneOffsets[this.lane], 12304, 0, (byte)1);
               break;
            case 1:
               GameCanvas.gameWorld.fireShot(this.getLeft(), this.getY() + laneOffsets[this.lane], -12304, 0, (byte)1);
               break;
            default:
               break;
            }

            this.enter((byte)24, time);
            this.lane = GameWorld.pickLane();
            this.playAnim((byte)1, this.selectSheet().animFor(0, aimFrames[this.lane][this.variant]), true);
            return;
         }
         return;
      case 22:
         // After 2 s of idling, a soldier with a route walks to its next waypoint; one without a
         // route restarts its idle loop, which also resets the time base.
         if (elapsed > 2000L) {
            if (this.hasPath()) {
               this.advancePath();
               this.enter((byte)20, time);
               this.playAnim((byte)0, walkFrames[this.variant], true);
               return;
            }

            this.enter((byte)22, time);
            this.playAnim((byte)0, idleFrames[this.variant], true);
            return;
         }

         // Returns unless the player is in sight ahead, or the alarm is up and the player is in
         // sight behind. Otherwise the soldier turns to face the player and enters substate 23.
         if (!GameWorld.inSight(this.getX(), this.getFootY(), 240, this.angle) && (!GameWorld.alarmed || !GameWorld.inSight(this.getX(), this.getFootY(), 240, this.angle) && !GameWorld.inSight(this.getX(), this.getFootY(), 240, (this.angle + 180) % 360))) {
            return;
         }

         this.stopMoving();
         if (GameWorld.player.getX() < this.getX()) {
            this.dir = 1;
            this.angle = 180;
         } else {
            this.dir = 0;
            this.angle = 0;
         }

         this.enter((byte)23, time);
         this.playAnim((byte)1, this.selectSheet().animFor(0, aimFrames[this.lane][this.variant]), true);
         return;
      case 23:
         // After the aim wait from chooseDelay, a soldier that still sees the player raises the
         // alarm if needed and starts a shot. If sight is lost, it stays in substate 23,
         // animating, and rechecks on each update.
         if (elapsed > chooseDelay()) {
            if (GameWorld.inSight(this.getX(), this.getFootY(), 240, this.angle)) {
               if (!GameWorld.alarmed) {
                  GameWorld.raiseAlarm();
               }

               this.lane = GameWorld.pickLane();
               this.enter((byte)21, time);
               this.playAnim((byte)0, aimFrames[this.lane][this.variant], false);
               return;
            }
            break;
         }
         return;
      case 24:
         // The shot pause read from the route file is the pause in milliseconds between shots. If
         // the player has left sight, control falls through to animate().
         if (elapsed > this.shotPause) {
            if (GameWorld.inSight(this.getX(), this.getFootY(), 240, this.angle)) {
               this.enter((byte)21, time);
               this.lane = GameWorld.pickLane();
               this.playAnim((byte)0, aimFrames[this.lane][this.variant], false);
               return;
            }
            break;
         }

         if (!GameWorld.inSight(this.getX(), this.getFootY(), 240, this.angle)) {
            break;
         }
         return;
      case 32:
         // Soldiers other than type 40 are already inactive here; this settles them into substate
         // 33 on looping frame 21.
         if (super.finished) {
            super.active = false;
            this.enter((byte)33, time);
            this.playAnim((byte)0, 21, true);
            return;
         }
         return;
      case 33:
         return;
      case 34:
         if (super.finished) {
            super.active = false;
            // The body flips facing after the fall, so dir 0 becomes 1 and dir 1 becomes 0.
            this.dir = (byte)((this.dir + 1) % 2);
            this.enter((byte)33, time);
            this.playAnim((byte)0, 21, true);
            return;
         }
         return;
      default:
         return;
      }

      // Reached only from substates 23 and 24, when the player is out of sight.
      this.animate(time);
   }

   private final void applyItem() {
      // The player's box must overlap this item's box. done makes the item single-use, while the
      // item itself stays active.
      if (!this.done && GameWorld.hitTest(GameWorld.player.getLeft(), GameWorld.player.getTop(), GameWorld.player.getWidth(), GameWorld.player.getHeight(), this.getLeft(), this.getTop(), this.getWidth(), this.getHeight())) {
         // Each type sets one GameWorld flag: 18 sets flag 0, 20 flag 1, 15 flag 2, 19 flag 3 and
         // 16 flag 4. Type 17 does nothing on touch, since placeItem already recorded its
         // position.
         switch(this.type) {
         case 15:
            // Item ids are laid out per level as serial, 6 + serial and 11 + serial, so serial is
            // the running count of type 15 pickups made by placeItem.
            switch(GameCanvas.currentLevel) {
            case 0:
               GameWorld.giveItem(this.serial);
               break;
            case 1:
               GameWorld.giveItem((byte)(6 + this.serial));
               break;
            case 2:
               GameWorld.giveItem((byte)(11 + this.serial));
               break;
            default:
               break;
            }

            GameWorld.flags[2] = true;
            break;
         case 16:
            switch(GameCanvas.currentLevel) {
            case 0:
               GameWorld.giveItem((byte)14);
               GameWorld.markItem((byte)0, (byte)0);
               break;
            case 1:
               GameWorld.giveItem(GameWorld.level1Reward);
               GameWorld.markItem((byte)1, (byte)0);
               break;
            case 2:
               GameWorld.giveItem(GameWorld.level2Reward);
               GameWorld.markItem((byte)2, (byte)0);
               break;
            case 7:
               // On level 7, the item holding group 0 gives the alternate reward. Any other group
               // gives the main reward and sets bonusActive, which lets paint draw the type 40
               // soldier.
               if (this.group != 0) {
                  GameWorld.giveItem(GameWorld.level7Reward);
                  GameWorld.markItem((byte)3, (byte)0);
                  GameWorld.bonusActive = true;
                  break;
               }

               GameWorld.giveItem(GameWorld.level7AltReward);
               GameWorld.markItem((byte)5, (byte)0);
               break;
            default:
               break;
            }

            GameWorld.flags[4] = true;
            break;
         case 18:
            GameWorld.flags[0] = true;
            break;
         case 19:
            GameWorld.flags[3] = true;
            this.prompting = false;
            break;
         case 20:
            GameWorld.flags[1] = true;
            GameWorld.markX = this.getX();
            GameWorld.markY = this.getY();
            break;
         default:
            break;
         }

         // done is set for any touched type, including types with no case.
         this.done = true;
      }
   }

   private final void applyPowerUp() {
      if (!this.done && GameWorld.hitTest(GameWorld.player.getLeft(), GameWorld.player.getTop(), GameWorld.player.getWidth(), GameWorld.player.getHeight(), this.getLeft(), this.getTop(), this.getWidth(), this.getHeight())) {
         // Each power-up starts a player power of its own kind with a charge: type 33 gives kind 2
         // with charge 8, 34 kind 1 with 100, 35 kind 4 with 3, and 36 kind 3 with 15. Type 32
         // restores 50 health instead.
         switch(this.type) {
         case 32:
            GameWorld.player.adjustHealth(50);
            break;
         case 33:
            GameWorld.player.startPowerUp((byte)2);
            GameWorld.player.setPowerCharge((byte)2, 8);
            GameWorld.player.powerKind = 2;
            GameWorld.hudDirty = true;
            GameWorld.scoreDirty = true;
            break;
         case 34:
            GameWorld.player.startPowerUp((byte)1);
            GameWorld.player.setPowerCharge((byte)1, 100);
            GameWorld.player.powerKind = 1;
            GameWorld.hudDirty = true;
            GameWorld.scoreDirty = true;
            break;
         case 35:
            GameWorld.player.startPowerUp((byte)4);
            GameWorld.player.setPowerCharge((byte)4, 3);
            GameWorld.player.powerKind = 4;
            GameWorld.hudDirty = true;
            GameWorld.scoreDirty = true;
            break;
         case 36:
            GameWorld.player.startPowerUp((byte)3);
            GameWorld.player.setPowerCharge((byte)3, 15);
            GameWorld.player.powerKind = 3;
            GameWorld.hudDirty = true;
            GameWorld.scoreDirty = true;
            break;
         default:
            break;
         }

         // Going inactive stops paint from drawing the power-up, since state 9 draws only while
         // active.
         super.active = false;
         this.prompting = false;
         this.done = true;
      }
   }

   // moves the lift and carries the player along with it
   private final void updateLift() {
      // liftMoving is a GameWorld static, so it is shared by every lift rather than held per unit.
      if (this.hasPath() && GameWorld.liftMoving) {
         super.posY += this.liftStep;
         if (this.snapToWaypoint()) {
            GameWorld.liftMoving = false;
         }

         // The player rides 20 px above the lift's y on every moving update, including the one
         // that snaps onto the waypoint.
         GameWorld.player.setY(this.getY() - 20);
         GameWorld.rideLift(this);
      }
   }

   /**
    * Checks the lift's y against the target waypoint on the side it is moving toward and snaps
    * onto it on arrival; a liftStep of 0 takes the second branch.
    */
   private final boolean snapToWaypoint() {
      if (this.liftStep > 0) {
         if (this.getY() >= this.path[(this.pathIndex << 1) + 1]) {
            this.setY(this.path[(this.pathIndex << 1) + 1]);
            return true;
         }
      } else if (this.getY() <= this.path[(this.pathIndex << 1) + 1]) {
         this.setY(this.path[(this.pathIndex << 1) + 1]);
         return true;
      }

      return false;
   }

   private final void updateSweep(long time) {
      // projectEnd writes the line end into this two-slot array.
      int[] end = new int[2];
      // A sweeping unit starts with health 1; once tick() drives it to 0 the line stays frozen and
      // paintSweep stops drawing it.
      if (this.health > 0) {
         long elapsed = time - this.sweepStart;
         this.angle = GameWorld.sweepAngle(this.sweepFrom, this.sweepTo, elapsed, this.sweepRate);
         this.startX = this.getX();
         this.startY = this.getY() - 8;
         GameWorld.projectEnd(this.startX, this.startY, this.sweepMode, this.angle, end);
         this.endX = end[0];
         this.endY = end[1];
         // sweep back the other way once the end angle is reached
         if (this.angle == this.sweepTo) {
            // Example: a sweep from -30 toward -75 that reaches -75 becomes a sweep from -75 back
            // to -30, timed from now. The swap needs sweepAngle to return sweepTo exactly.
            int previous = this.sweepFrom;
            this.sweepFrom = this.sweepTo;
            this.sweepTo = previous;
            this.sweepStart = time;
         }
      }
   }

   public final void paint(Graphics graphics, long time, int offsetX, int offsetY) {
      // The clip is set to the play band before any drawing.
      graphics.setClip(0, GameWorld.clipTop, 240, GameWorld.clipHeight);
      switch(this.state) {
      case 0:
         this.paintDoorway(graphics, offsetX, offsetY);
         break;
      case 1:
         this.paintObstacle(graphics, offsetX, offsetY);
         break;
      case 2:
         this.paintSweep(graphics, offsetX, offsetY);
         break;
      case 3:
         this.paintItem(graphics, offsetX, offsetY);
         break;
      case 4:
         // Mines and power-ups vanish once inactive, but other states keep drawing, so a spent
         // explosive shows its after-blast sprite.
         if (super.active) {
            this.paintMine(graphics, time, offsetX, offsetY);
         }
         break;
      case 5:
         this.paintScenery(graphics, offsetX, offsetY);
         break;
      case 6:
         this.paintProp(graphics, time, offsetX, offsetY);
         break;
      case 7:
         this.paintLift(graphics, offsetX, offsetY);
         break;
      case 8:
         this.paintExplosive(graphics, offsetX, offsetY);
         break;
      case 9:
         if (super.active) {
            this.paintPowerUp(graphics, time, offsetX, offsetY);
         }
         break;
      case 10:
         switch(this.type) {
         case 40:
            // The type 40 soldier is drawn only after a level 7 type 16 item sets bonusActive.
            if (GameWorld.bonusActive) {
               this.paintSoldier(graphics, time, offsetX, offsetY);
            }
            break;
         default:
            this.paintSoldier(graphics, time, offsetX, offsetY);
            break;
         }
         break;
      default:
         break;
      }

      // Effects draw last, over the sprite, and keep playing after the unit goes inactive.
      if (this.effectOn) {
         this.paintEffect(graphics, time, offsetX, offsetY);
      }
   }

   private final void paintPowerUp(Graphics graphics, long time, int offsetX, int offsetY) {
      String caption = null;
      switch(this.type) {
      case 32:
         GameCanvas.tileAnim.drawAnim(graphics, 12, time, this.getX() - offsetX, this.getY() - offsetY, true);
         caption = GameCanvas.localStrings[68];
         break;
      case 33:
         GameCanvas.tileAnim.drawAnim(graphics, 10, time, this.getX() - offsetX, this.getY() - offsetY, true);
         caption = GameCanvas.localStrings[64];
         break;
      case 34:
         GameCanvas.tileAnim.drawAnim(graphics, 11, time, this.getX() - offsetX, this.getY() - offsetY, true);
         caption = GameCanvas.localStrings[65];
         break;
      case 35:
         GameCanvas.tileAnim.drawAnim(graphics, 9, time, this.getX() - offsetX, this.getY() - offsetY, true);
         caption = GameCanvas.localStrings[66];
         break;
      case 36:
         GameCanvas.tileAnim.drawAnim(graphics, 13, time, this.getX() - offsetX, this.getY() - offsetY, true);
         caption = GameCanvas.localStrings[67];
         break;
      default:
         break;
      }

      if (this.prompting && caption != null) {
         // The corners show during one 100 ms slice out of every three, so the box blinks on a 300
         // ms cycle.
         int blink = (int)(System.currentTimeMillis() / 100L) % 3;
         graphics.setColor(-4589782);
         if (blink == 0) {
            drawBox(graphics, this.getLeft() - offsetX, this.getTop() - offsetY, this.getWidth(), this.getHeight(), 2, 4);
         }

         // The leader line rises 3 px over 5 px from a point 22 px into the box top, then runs
         // level to 89 px from the left edge. The caption sits 10 px above it.
         graphics.drawLine(this.getLeft() - offsetX + 22, this.getTop() - offsetY, this.getLeft() - offsetX + 22 + 5, this.getTop() - offsetY - 3);
         graphics.drawLine(this.getLeft() - offsetX + 22 + 5, this.getTop() - offsetY - 3, this.getLeft() - offsetX + 22 + 22 + 5 + 40, this.getTop() - offsetY - 3);
         drawCaption(graphics, caption, this.getLeft() - offsetX + 22 + 5, this.getTop() - offsetY - 3 - 10);
      }
   }

   /**
    * Only types 13 and 14 draw. A type 13 obstacle shows one fixed sprite per tile set, whatever
    * its health.
    */
   private final void paintObstacle(Graphics graphics, int offsetX, int offsetY) {
      int sprite;
      switch(this.type) {
      case 13:
         // tileAnimIndex selects the tile set; for type 13, sets other than 0 to 2 draw nothing.
         switch(GameCanvas.tileAnimIndex) {
         case 0:
            sprite = 17;
            break;
         case 1:
            sprite = 15;
            break;
         case 2:
            sprite = 8;
            break;
         default:
            return;
         }
         break;
      case 14:
         switch(GameCanvas.tileAnimIndex) {
         case 2:
            // Health picks the damage sprite, from 3 (intact) down to 0; out-of-range values use
            // the health 0 sprite.
            switch(this.health) {
            case 0:
               sprite = 22;
               break;
            case 1:
               sprite = 21;
               break;
            case 2:
               sprite = 20;
               break;
            case 3:
               sprite = 19;
               break;
            default:
               sprite = 22;
               break;
            }
            break;
         default:
            switch(this.health) {
            case 0:
               sprite = 35;
               break;
            case 1:
               sprite = 34;
               break;
            case 2:
               sprite = 33;
               break;
            case 3:
               sprite = 32;
               break;
            default:
               sprite = 35;
               break;
            }
            break;
         }
         break;
      default:
         return;
      }

      GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
   }

   private final void paintExplosive(Graphics graphics, int offsetX, int offsetY) {
      int sprite;
      switch(this.type) {
      case 29:
         switch(GameCanvas.tileAnimIndex) {
         case 0:
            // At health 0, after the blast, each tile set switches to the next sprite number.
            sprite = this.health == 0 ? 30 : 29;
            break;
         case 1:
            sprite = this.health == 0 ? 24 : 23;
            break;
         case 2:
            sprite = this.health == 0 ? 18 : 17;
            break;
         default:
            return;
         }
         GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         return;
      case 30:
         switch(GameCanvas.tileAnimIndex) {
         case 0:
         case 2:
            // Type 30 draws only in tile sets 0 and 2.
            sprite = this.health == 0 ? 4 : 3;
            GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   private final void paintDoorway(Graphics graphics, int offsetX, int offsetY) {
      int sprite;
      switch(this.type) {
      case 10:
         switch(GameCanvas.tileAnimIndex) {
         case 0:
            sprite = 19;
            break;
         case 1:
            sprite = 17;
            break;
         case 2:
            sprite = 10;
            break;
         default:
            return;
         }
         GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         return;
      case 11:
         switch(GameCanvas.tileAnimIndex) {
         case 0:
            sprite = 18;
            break;
         case 1:
            graphics.setColor(-16777216);
            // Type 11 has no sprite in tile set 1 and fills its box instead.
            graphics.fillRect(this.getLeft() - offsetX, this.getTop() - offsetY, this.getWidth(), this.getHeight());
            return;
         case 2:
            sprite = 9;
            break;
         default:
            return;
         }
         GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         break;
      default:
         break;
      }
   }

   private final void paintSweep(Graphics graphics, int offsetX, int offsetY) {
      switch(GameCanvas.tileAnimIndex) {
      case 0:
         GameCanvas.tileAnim.drawSprite(graphics, 21, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         break;
      case 1:
         GameCanvas.tileAnim.drawSprite(graphics, 19, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         break;
      case 2:
         GameCanvas.tileAnim.drawSprite(graphics, 12, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         break;
      default:
         break;
      }

      // The base sprite is drawn whatever the health; the line is drawn only while health is above
      // zero.
      if (this.health > 0) {
         graphics.setColor(-65536);
         graphics.drawLine(this.startX - offsetX, this.startY - offsetY, this.endX - offsetX, this.endY - offsetY);
      }
   }

   private final void paintItem(Graphics graphics, int offsetX, int offsetY) {
      // Only type 19 draws anything, and only until applyItem clears prompting.
      if (this.type == 19 && this.prompting) {
         int blink = (int)(System.currentTimeMillis() / 100L) % 3;
         graphics.setColor(-4589782);
         if (blink == 0) {
            drawBox(graphics, this.getLeft() - offsetX, this.getTop() - offsetY, this.getWidth(), this.getHeight(), 2, 4);
         }

         graphics.drawLine(this.getLeft() - offsetX + 22, this.getTop() - offsetY, this.getLeft() - offsetX + 22 + 5, this.getTop() - offsetY - 3);
         graphics.drawLine(this.getLeft() - offsetX + 22 + 5, this.getTop() - offsetY - 3, this.getLeft() - offsetX + 22 + 22 + 5 + 40, this.getTop() - offsetY - 3);
         drawCaption(graphics, GameCanvas.localStrings[55], this.getLeft() - offsetX + 22 + 5, this.getTop() - offsetY - 3 - 10);
      }
   }

   private final void paintMine(Graphics graphics, long time, int offsetX, int offsetY) {
      GameCanvas.tileAnim.drawAnim(graphics, 2, time, this.getX() - offsetX, this.getY() - offsetY, true);
   }

   private final void paintProp(Graphics graphics, long time, int offsetX, int offsetY) {
      int sprite;
      switch(this.type) {
      case 24:
         switch(GameCanvas.tileAnimIndex) {
         case 0:
            sprite = 23;
            break;
         case 1:
            return;
         case 2:
            sprite = 14;
            break;
         default:
            return;
         }
         GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         return;
      case 25:
         switch(GameCanvas.tileAnimIndex) {
         case 0:
            sprite = 24;
            break;
         case 1:
            sprite = 21;
            break;
         default:
            return;
         }
         GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         return;
      case 26:
         // Type 26 animates while the alarm is raised and otherwise shows still sprite 0.
         if (GameWorld.alarmed) {
            GameCanvas.tileAnim.drawAnim(graphics, 0, time, this.getX() - offsetX, this.getY() - offsetY, true);
            return;
         }

         sprite = 0;
         break;
      case 27:
         switch(GameCanvas.tileAnimIndex) {
         case 0:
            GameCanvas.tileAnim.drawSprite(graphics, 44, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            break;
         default:
            break;
         }
         return;
      case 28:
         switch(GameCanvas.tileAnimIndex) {
         case 0:
            GameCanvas.tileAnim.drawSprite(graphics, 26, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            return;
         default:
            return;
         }
      default:
         return;
      }

      GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
   }

   private final void paintLift(Graphics graphics, int offsetX, int offsetY) {
      // While the lift is moving, the marker blinks during one 50 ms slice out of every three.
      int blink = (int)(System.currentTimeMillis() / 50L) % 3;
      switch(GameCanvas.tileAnimIndex) {
      case 0:
         GameCanvas.tileAnim.drawSprite(graphics, 27, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         break;
      case 1:
         GameCanvas.tileAnim.drawSprite(graphics, 36, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         break;
      case 2:
         GameCanvas.tileAnim.drawSprite(graphics, 15, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         break;
      default:
         break;
      }

      if (GameWorld.liftMoving && blink == 0) {
         // Toward a smaller y the marker sits at y-60; otherwise it sits at y-52.
         if (this.liftStep < 0) {
            graphics.setColor(-65536);
            graphics.drawRect(this.getX() - offsetX - 17, this.getY() - offsetY - 60, 1, 1);
         } else {
            graphics.setColor(-16711936);
            graphics.drawRect(this.getX() - offsetX - 17, this.getY() - offsetY - 52, 1, 1);
         }
      }

      // The prompt shows only on lifts with more than one waypoint (path length above 2), and only
      // until advanceLift clears prompting.
      if (this.prompting && this.path.length > 2) {
         int frameBlink = (int)(System.currentTimeMillis() / 100L) % 3;
         graphics.setColor(-4589782);
         if (frameBlink == 0) {
            // The prompt box is a fixed 27x51 frame offset from the lift's x and y, not its hit
            // box.
            drawBox(graphics, this.getX() - offsetX - 35, this.getY() - offsetY - 67, 27, 51, 6, 11);
         }

         graphics.drawLine(this.getX() - offsetX - 7, this.getY() - offsetY - 67, this.getX() - offsetX - 1, this.getY() - offsetY - 71);
         graphics.drawLine(this.getX() - offsetX - 1, this.getY() - offsetY - 71, this.getX() - offsetX + 48, this.getY() - offsetY - 71);
         drawCaption(graphics, GameCanvas.localStrings[48], this.getX() - offsetX - 1, this.getY() - offsetY - 83);
      }
   }

   // draws only the corners of a rectangle
   private static void drawBox(Graphics graphics, int x, int y, int width, int height, int cornerWidth, int cornerHeight) {
      // Example: width 39 and cornerWidth 2 draw top segments x..x+2 and x+37..x+39. The four
      // vertical lines use cornerHeight the same way.
      graphics.drawLine(x, y, x + cornerWidth, y);
      graphics.drawLine(x + width - cornerWidth, y, x + width, y);
      graphics.drawLine(x, y + height, x + cornerWidth, y + height);
      graphics.drawLine(x + width - cornerWidth, y + height, x + width, y + height);
      graphics.drawLine(x, y, x, y + cornerHeight);
      graphics.drawLine(x, y + height - cornerHeight, x, y + height);
      graphics.drawLine(x + width, y, x + width, y + cornerHeight);
      graphics.drawLine(x + width, y + height - cornerHeight, x + width, y + height);
   }

   private static void drawCaption(Graphics graphics, String text, int x, int y) {
      // The clip is reset here so the caption is clipped to the play band.
      graphics.setClip(0, GameWorld.clipTop, 240, GameWorld.clipHeight);
      GameCanvas.gameFont.drawText(graphics, text, x, y, 20);
   }

   private final void paintScenery(Graphics graphics, int offsetX, int offsetY) {
      int sprite;
      switch(this.type) {
      case 21:
         switch(GameCanvas.tileAnimIndex) {
         case 0:
         case 2:
            sprite = 5;
            break;
         case 1:
            sprite = 3;
            break;
         default:
            return;
         }
         GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
         return;
      case 22:
         switch(GameCanvas.tileAnimIndex) {
         case 2:
            // Type 22 uses sprite 7 in tile set 2 and sprite 8 in every other set.
            GameCanvas.tileAnim.drawSprite(graphics, 7, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            return;
         default:
            GameCanvas.tileAnim.drawSprite(graphics, 8, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
            return;
         }
      case 23:
         sprite = 28;
         break;
      default:
         return;
      }

      GameCanvas.tileAnim.drawSprite(graphics, sprite, this.getX() - offsetX, this.getY() - offsetY, (byte)0);
   }

   private final void paintSoldier(Graphics graphics, long time, int offsetX, int offsetY) {
      long elapsed = time - super.baseTime;
      Animation sheet = this.selectSheet();
      // While in substate 23, an extra itemAnim animation plays 7 px above the soldier's top.
      if (super.subState == 23) {
         GameCanvas.itemAnim.drawAnim(graphics, 2, elapsed, this.getX() - offsetX, this.getTop() - offsetY - 7, false);
      }

      switch(super.renderMode) {
      case 0:
         if (super.loop) {
            // A looping animation never reports completion, so its return value is ignored.
            sheet.drawEffect(graphics, super.frame, elapsed, this.getX() - offsetX, this.getY() - offsetY, this.dir, super.loop);
            return;
         }

         // Within this class finished is set only here, so the soldier state machines move on from
         // a finished one-shot animation only if the unit gets painted.
         super.frameIndex = sheet.drawEffect(graphics, super.frame, elapsed, this.getX() - offsetX, this.getY() - offsetY, this.dir, super.loop);
         if (super.frameIndex == -1) {
            super.finished = true;
            return;
         }
         break;
      case 1:
         // Mode 1 draws one still sprite and mode 2 a fixed frame, both mirrored by dir.
         sheet.drawSprite(graphics, super.frame, this.getX() - offsetX, this.getY() - offsetY, this.dir);
         return;
      case 2:
         sheet.drawFixed(graphics, super.frame, this.getX() - offsetX, this.getY() - offsetY, this.dir);
         break;
      default:
         break;
      }
   }

   public static final Unit readPowerUp(DataInputStream stream) {
      try {
         // Record layout: kind byte, x int, y int; the power-up type is 31 plus kind. A read
         // failure prints the stack trace and returns null, as in every reader below.
         byte kind = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.placePowerUp((byte)(31 + kind), x, y);
         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readScenery(DataInputStream stream) {
      try {
         byte kind = stream.readByte();
         // The second byte is read and discarded so the following ints line up.
         stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.placeScenery((byte)(21 + kind), x, y);
         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readProp(DataInputStream stream) {
      try {
         byte kind = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.placeProp((byte)(24 + kind), x, y);
         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readMine(DataInputStream stream) {
      try {
         byte radius = stream.readByte();
         // Record layout: radius byte, an int that is skipped, then x and y.
         stream.readInt();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.placeMine(radius, x, y);
         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readItem(DataInputStream stream) {
      try {
         byte kind = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.placeItem((byte)(15 + kind), x, y);
         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readDoorway(DataInputStream stream) {
      try {
         byte kind = stream.readByte();
         byte extra = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.placeDoorway((byte)(10 + kind), extra, x, y);
         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readObstacle(DataInputStream stream) {
      try {
         byte kind = stream.readByte();
         byte drop = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         // The drop byte is stored plus 31, so 0 means no drop; see dropPickup.
         unit.placeObstacle((byte)(13 + kind), (byte)(31 + drop), x, y);
         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readExplosive(DataInputStream stream) {
      try {
         byte kind = stream.readByte();
         // Record layout: kind byte, radius byte, x int, y int.
         byte radius = stream.readByte();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.placeExplosive((byte)(29 + kind), radius, x, y);
         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readSweep(DataInputStream stream) {
      try {
         // Both stored angles are negated, and the second is read as an offset from the first:
         // stored 30 and 45 give a sweep from -30 to -75.
         int fromAngle = -stream.readInt();
         int toAngle = -stream.readInt() + fromAngle;
         int sweepRate = stream.readInt();
         // The mode int is narrowed to a byte for projectEnd.
         int mode = stream.readInt();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.placeSweep(fromAngle, toAngle, sweepRate, (byte)mode, x, y);
         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readLift(DataInputStream stream) {
      try {
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         unit.placeLift(x, y);
         // After x and y comes a byte giving the number of extra waypoints, then that many x,y int
         // pairs; one more slot is allocated for the spawn position. Example: count 2 reads two
         // pairs and builds three waypoints.
         byte count = stream.readByte();
         unit.allocatePath((byte)(count + 1));
         unit.setWaypoint(x, y, 0);

         for(int index = 1; count > 0; --count) {
            unit.setWaypoint(stream.readInt(), stream.readInt(), index);
            ++index;
         }

         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final Unit readSoldier(DataInputStream stream) {
      try {
         byte kind = stream.readByte();
         byte variant = stream.readByte();
         byte drop = stream.readByte();
         // Record order: kind, variant, drop, one skipped byte, dir, an int passed through but not
         // stored, shot pause, x, y, then the waypoint list.
         stream.readByte();
         byte dir = stream.readByte();
         int ignored = stream.readInt();
         int shotPause = stream.readInt();
         int x = stream.readInt();
         int y = stream.readInt();
         Unit unit = new Unit();
         // Soldiers start in substate 22, the idle state, with the drop offset by 31 as for
         // obstacles.
         unit.placeSoldier((byte)(37 + kind), variant, (byte)(31 + drop), dir, ignored, shotPause, x, y, (byte)22);
         byte count = stream.readByte();
         unit.allocatePath((byte)(count + 1));
         unit.setWaypoint(x, y, 0);

         // Same layout as readLift: waypoint 0 is the spawn position, followed by count points
         // read from the stream.
         for(int index = 1; count > 0; --count) {
            unit.setWaypoint(stream.readInt(), stream.readInt(), index);
            ++index;
         }

         return unit;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
