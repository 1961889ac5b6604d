/**
 * Actor holds the state of one game entity: a fixed-point position with 8 fractional bits, a
 * speed, a box given as offsets from the position, a type code and assorted flags, plus static
 * references and scratch arrays shared by every actor. `create` takes an object from the
 * `GameWorld` pool, resets it with `reset2`, can file a spawn record in
 * `GameWorld.pendingRecords`, and then loads its data and registers it. `init` and the
 * four-argument constructor set up an actor the same way without the pool. `updateRouteBox` builds
 * a world box for the current animation frame into the shared `cacheOy` buffer and tests it
 * against the view and target boxes held in `GameWorld`. The remaining static helpers are
 * inclusive box and range tests, a shift-based distance estimate, and checks of the key bits in
 * `GameWorld`.
 */
public class Actor extends SoundManager {
   /**
    * Whole units are stored shifted left by 8, so tile 3 is held as 768.
    */
   int posX;
   int posY;
   int animX;
   int animY;
   /**
    * Narrowed to a byte by the four-argument constructor.
    */
   byte commandParam;
   int type;
   short groupId;
   /**
    * Bit 1 and bit 2 are written by updateRouteBox and cleared at the start of each call.
    */
   int collisionFlags;
   int targetId;
   int state;
   int flags;
   private int health;
   /**
    * Left, top, right and bottom, taken as offsets from posX and posY by the actor-to-actor tests.
    */
   int[] bounds;
   int[] params;
   private boolean active2;
   int speedX;
   int speedY;
   int flags2;
   /**
    * When set by create, holds the pool slot the actor was taken from; it is -1 otherwise.
    */
   byte animFrame;
   /**
    * Index of this actor's entry in GameWorld.pendingRecords, or -1 when no record was filed.
    */
   short lastSlot2;
   boolean active;
   static PlayerVehicle player = null;
   static Actor localActor = null;
   static Actor bossSprite = null;
   static Actor current = null;
   static Actor[] minions = null;
   static Actor pending = null;
   private static int[] cacheNx = null;
   private static boolean[] cacheKnown = null;
   public static Actor activeSprite = null;
   Actor owner;
   private static Actor hitTarget;

   static {
      int[] unusedFlags = {1, 2, 1, 2, 1, 1, 2, 2};
   }

   static int[] defaultFlags = new int[32];
   public byte[][] frameTable;
   public int classId;
   public static int[][] frameTable2 = new int[100][];
   public static int counter;
   public static int counterAlt;
   public static int ptX1;
   public static int ptY0;
   public static int ptY1;
   public short directionCode;
   public short attackRange;
   public int lastX;
   public int lastY;
   public boolean facingLeft;
   public int phase;
   public int extraDist;
   public static int lockedSlot = -1;
   /**
    * Scratch box shared by all actors and overwritten on every updateRouteBox call, so it is valid
    * only until the next call.
    */
   private static int[] cacheOy = new int[4];
   private static boolean moving = false;
   private static final int[] cachePx = new int[]{0, 1, 0, 1, 0, 2, 1, 1, 0, 1};
   static int waitTimer = 0;
   private static final boolean[][] cacheVisible = new boolean[][]{
      {true, false, true, false, true},
      {false, true, false, true, false},
      {true, true, true, false, false},
      {false, false, true, true, true},
      {true, true, false, true, true}
   };
   private static int[][] lineBuf = new int[2][2];
   byte animFrame2;
   private static byte[][] armOffsets = new byte[][]{{0, -20}, {0, -18}, {1, -17}, {-1, -21}, {-1, -18}, {-2, -19}, {2, -18}, {-15, 33}};
   private static byte[][] edgeTable = new byte[][]{{-12, -26}, {-12, -14}, {-11, -26}, {-9, -15}, {-12, -20}, {-6, -11}, {-10, -18}, {-1, -7},
      {-9, -10}, {4, -8}, {-7, -8}, {5, -9}, {-4, -11}, {9, -10}, {-15, 14}, {-7, 16}};
   private static byte[][] cornerTable = new byte[][]{{-12, -24}, {-12, -16}, {-11, -23}, {-10, -17}, {-9, -17}, {-8, -13}, {-7, -14}, {-3, -10},
      {-6, -9}, {-1, -7}, {-4, -10}, {2, -10}, {-1, -11}, {5, -10}, {-14, 16}, {-9, 17}};
   public static int spawnCount = 0;
   static int lastSlot = -1;

   /**
    * Calls the superclass reset and then restores the same defaults the constructors set. Note
    * that bounds becomes null here, so any caller has to allocate it again before a box test, as
    * create does.
    */
   public final void reset2() {
      this.reset();
      this.posX = 0;
      this.posY = 0;
      this.animX = 0;
      this.animY = 0;
      this.commandParam = 0;
      this.type = 0;
      this.groupId = 999;
      this.collisionFlags = 0;
      this.targetId = -1;
      this.state = 0;
      this.flags = 0;
      this.health = 1;
      this.bounds = null;
      this.params = null;
      this.active2 = false;
      this.speedX = 0;
      this.speedY = 0;
      this.flags2 = 0;
      this.animFrame = -1;
      this.lastSlot2 = -1;
      this.active = false;
      this.owner = null;
      this.frameTable = null;
      this.directionCode = -1;
      this.attackRange = 0;
      this.lastX = 0;
      this.lastY = 0;
      this.facingLeft = false;
      this.phase = 0;
      this.extraDist = 0;
      this.animFrame2 = 0;
   }

   static void clearStatics() {
      player = null;
      localActor = null;
      bossSprite = null;
      // Nulling the entries first also clears them for any other code that still holds this array.
      if (minions != null) {
         for (int index = 0; index < minions.length; index++) {
            minions[index] = null;
         }
      }

      minions = null;
      cacheNx = null;
      cacheKnown = null;
      current = null;
      pending = null;
      activeSprite = null;
      lastSlot = -1;
   }

   // Recomputes the current box and sets collisionFlags: bit 1 when it meets the view box,
   // bit 2 when the actor (or, for some types, its box) lies in the target box.
   final void updateRouteBox() {
      this.collisionFlags = 0;
      // A player more than viewRange units away on either side leaves both flag bits clear. The
      // range is shifted so it compares in the same fixed-point scale as the positions.
      if (player.posX - this.posX > GameWorld.viewRange << 8) {
         return;
      }

      if (player.posX - this.posX < -(GameWorld.viewRange << 8)) {
         return;
      }

      if (this.type == 44 && this.state == 0) {
         this.setSound(this.params[0], 0);
      }

      if (this.type != 37 && this.type != 38 && this.type != 40 && this.type != 39 && this.type != 43 && this.type != 57 && this.type != 47 && this.type != 48) {
         if (this.soundData != null) {
            try {
               TileMap tiles = this.soundData;
               int anim = Math.max(super.soundId, 0);
               int frame = Math.max(this.getFrameIndex(), 0);
               // The last part of the current frame supplies the box, and negative sound or frame
               // ids fall back to 0.
               int lastPart = this.soundData.partCount(this.soundData.frameIndex(Math.max(super.soundId, 0), Math.max(this.getFrameIndex(), 0))) - 1;
               tiles.fillBounds(anim, frame, lastPart, cacheOy, super.width);
               // The two lines below turn width and height into right and bottom edges. For
               // example, {-5,-10,10,20} becomes {-5,-10,5,10}, and each edge is then shifted to
               // fixed point and offset by the position.
               cacheOy[2] += cacheOy[0];
               cacheOy[3] += cacheOy[1];
               cacheOy[0] = this.posX + (cacheOy[0] << 8);
               cacheOy[2] = this.posX + (cacheOy[2] << 8);
               cacheOy[1] = this.posY + (cacheOy[1] << 8);
               cacheOy[3] = this.posY + (cacheOy[3] << 8);
            } catch (Exception ignored) {
               // A failed lookup leaves an empty box at this actor's own position.
               cacheOy[0] = cacheOy[2] = this.posX;
               cacheOy[1] = cacheOy[3] = this.posY;
            }
         }
      } else {
         // These types build their box through computeBounds instead of the frame data.
         int[] box = this.computeBounds();
         for (int index = 0; index < cacheOy.length; index++) {
            cacheOy[index] = box[index];
         }
      }

      if (intersects(cacheOy, GameWorld.viewBox)) {
         this.collisionFlags |= 1;
      }

      if (overlapsBox(this.posX, this.posY, GameWorld.targetBox)) {
         this.collisionFlags |= 2;
      }

      // For these types an overlap of the whole box with the target box is enough to set bit 2,
      // not only a position inside it. Types 43 and 57 also force bit 1.
      if ((this.type == 47 || this.type == 43 || this.type == 57 || this.type == 48 || this.type == 40) && intersects(cacheOy, GameWorld.targetBox)) {
         this.collisionFlags |= 2;
         if (this.type == 43 || this.type == 57) {
            this.collisionFlags |= 1;
         }
      }
   }

   public static boolean isOne(int value) {
      boolean result = false;
      if (value == 1) {
         return true;
      }

      return result;
   }

   /**
    * inRange accepts its bounds in either order, so the corners may be passed in any order.
    */
   static final boolean overlaps(int x, int y, int x1, int y1, int x2, int y2) {
      return inRange(x, x2, x1) && inRange(y, y2, y1);
   }

   public static final boolean overlapsBox(int x, int y, int[] box) {
      return inRange(x, box[0], box[2]) && inRange(y, box[1], box[3]);
   }

   /**
    * Edges are inclusive, so boxes that only touch count as intersecting.
    */
   private static boolean intersects(int[] box1, int[] box2) {
      return box1[0] <= box2[2] && box1[2] >= box2[0] && box1[1] <= box2[3] && box1[3] >= box2[1];
   }

   static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
   }

   // Boxes are widened in the direction each actor is moving.
   private boolean boxesOverlap(Actor first, Actor second) {
      int minX1 = 0;
      int maxX1 = 0;
      int minY1 = 0;
      int maxY1 = 0;
      int minX2 = 0;
      int maxX2 = 0;
      int minY2 = 0;
      int maxY2 = 0;
      // A negative speed extends the low edge and a positive one the high edge. For example,
      // speedX -3 moves the left edge 3 further left and leaves the right edge unchanged.
      if (first.speedX >= 0) {
         maxX1 = first.speedX;
      } else {
         minX1 = first.speedX;
      }

      if (first.speedY >= 0) {
         maxY1 = first.speedY;
      } else {
         minY1 = first.speedY;
      }

      if (second.speedX >= 0) {
         maxX2 = second.speedX;
      } else {
         minX2 = second.speedX;
      }

      if (second.speedY >= 0) {
         maxY2 = second.speedY;
      } else {
         minY2 = second.speedY;
      }

      return rectsOverlap(first.bounds[0] + first.posX + minX1, first.bounds[1] + first.posY + minY1, first.bounds[2] + first.posX + maxX1, first.bounds[3] + first.posY + maxY1, second.bounds[0] + second.posX + minX2, second.bounds[1] + second.posY + minY2, second.bounds[2] + second.posX + maxX2, second.bounds[3] + second.posY + maxY2);
   }

   private boolean overlapsRect(Actor actor, int[] box) {
      return rectsOverlap(actor.bounds[0] + actor.posX, actor.bounds[1] + actor.posY, actor.bounds[2] + actor.posX, actor.bounds[3] + actor.posY, box[0], box[1], box[2], box[3]);
   }

   private static boolean overlapsUnit(Actor point, Actor area) {
      return overlaps(point.posX, point.posY, area.posX + area.bounds[0], area.posY + area.bounds[1], area.posX + area.bounds[2], area.posY + area.bounds[3]);
   }

   /**
    * Unlike the actor-to-actor tests, this uses bounds as absolute coordinates without adding posX
    * or posY.
    */
   private boolean inView() {
      return overlapsBox(player.posX, player.posY, this.bounds);
   }

   /**
    * The second array's box sits at indices 4 to 7, with the same edge order as the first.
    */
   private static boolean rangeOverlap(int[] box, int unused1, int[] image, int unused2) {
      return box[0] <= image[6] && image[4] <= box[2] && box[1] <= image[7] && image[5] <= box[3];
   }

   /**
    * Inclusive at both ends and independent of bound order, so inRange(5, 10, 0) is true.
    */
   private static boolean inRange(int value, int bound1, int bound2) {
      if (bound1 < bound2) {
         return value >= bound1 && value <= bound2;
      } else {
         return value >= bound2 && value <= bound1;
      }
   }

   /**
    * The margin widens both ends, so inRangeMargin(12, 0, 10, 2) is true.
    */
   private static boolean inRangeMargin(int value, int bound1, int bound2, int margin) {
      if (bound1 < bound2) {
         return value >= bound1 - margin && value <= bound2 + margin;
      } else {
         return value >= bound2 - margin && value <= bound1 + margin;
      }
   }

   // Approximates the length of the vector (dx, dy) with shifts.
   public static final int hasFlag(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      int min;
      int max;
      if (dx < dy) {
         min = dx;
         max = dy;
      } else {
         min = dy;
         max = dx;
      }

      // The weights work out to about 0.961·max + 0.398·min. For dx 3 and dy 4: max part
      // 1024+32-64-8=984, min part 384-96+24-6=306, and (984+306)>>8 = 5.
      return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
   }

   public boolean canWalk(boolean pressed) {
      boolean result = false;
      int keys = pressed ? GameWorld.keysPressed : GameWorld.keysHeld;
      // The low bit of width picks which of the two key masks counts; canFly uses the opposite
      // choice.
      if ((super.width & 1) == 0) {
         if ((keys & 4242) != 0) {
            return true;
         }
      } else if ((keys & 8776) != 0) {
         return true;
      }

      return result;
   }

   public boolean canFly(boolean pressed) {
      boolean result = false;
      int keys = pressed ? GameWorld.keysPressed : GameWorld.keysHeld;
      if ((super.width & 1) != 0) {
         if ((keys & 4242) != 0) {
            return true;
         }
      } else if ((keys & 8776) != 0) {
         return true;
      }

      return result;
   }

   /**
    * The defaults here match those in reset2. type is still 0 when the test runs, so the branch
    * sets width, classId and the top bit of flags2.
    */
   Actor() {
      this.groupId = 999;
      this.targetId = -1;
      this.health = 1;
      this.animFrame = -1;
      this.lastSlot2 = -1;
      this.directionCode = -1;
      this.bounds = new int[4];
      this.animFrame2 = 0;
      if ((this.type & 2097152) == 0) {
         super.width = 33554432;
         this.classId = 123;
         this.flags2 |= -2147483648;
      }
   }

   static Actor create(int type, int tileSetId, int x, int y, short[] data) {
      try {
         int recordSlot = -1;
         short[] record = null;
         byte slot;
         // Returns null when the pool has no free slot, and any exception during setup also yields
         // null.
         if ((slot = GameWorld.allocActorSlot()) == -1) {
            return null;
         }

         if (data != null) {
            (record = new short[data.length + 5 + 2])[0] = 2;
            record[1] = (short)(20000 + (short)GameWorld.recordSerial++);
            record[2] = (short)tileSetId;
            record[3] = record[1];
            record[4] = (short)x;
            record[5] = (short)y;
            record[6] = 1;

            int index;
            for (index = 7; index < record.length; index++) {
               record[index] = data[index - 5 - 2];
            }

            // Takes the first free entry of 15. When all 15 are taken the record is not stored,
            // recordSlot stays -1, but targetId is still set from the record.
            for (index = 0; index < 15; index++) {
               if (GameWorld.pendingRecords[index] == null) {
                  GameWorld.pendingRecords[index] = record;
                  recordSlot = index;
                  ++GameWorld.pendingRecordCount;
                  break;
               }
            }
         }

         Actor actor;
         (actor = GameWorld.actorPool[slot]).reset2();
         actor.animFrame = slot;
         actor.lastSlot2 = (short)recordSlot;
         // Tile coordinates become fixed point here, in the same scale as the range checks.
         actor.posX = x << 8;
         actor.posY = y << 8;
         actor.soundData = getTileSet(tileSetId);
         actor.type = type;
         // Needed because reset2 leaves bounds null.
         actor.bounds = new int[4];
         if (record != null) {
            actor.targetId = record[1];
         }

         // Called even when data is null, in which case no record was built.
         actor.loadRecord(data);
         GameWorld.addActor(actor);
         return actor;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Configures an actor the caller already holds, without resetting it or filing a record, and
    * registers it with GameWorld.
    */
   static Actor init(Actor actor, int type, int tileSetId, int x, int y, short[] data) {
      actor.posX = x << 8;
      actor.posY = y << 8;
      actor.soundData = getTileSet(tileSetId);
      actor.type = type;
      actor.bounds = new int[4];
      actor.loadRecord(data);
      GameWorld.addActor(actor);
      return actor;
   }

   /**
    * Builds a standalone actor fixed to type 99 with the given tile set, keeping only the low byte
    * of param.
    */
   Actor(int tileSetId, int x, int y, int param) {
      super();
      this.groupId = 999;
      this.targetId = -1;
      this.health = 1;
      this.animFrame = -1;
      this.lastSlot2 = -1;
      this.directionCode = -1;
      this.bounds = new int[4];
      this.animFrame2 = 0;
      this.posX = x << 8;
      this.posY = y << 8;
      this.commandParam = (byte)param;
      this.type = 99;
      this.soundData = getTileSet(tileSetId);
      super.width = -2147483616;
   }

}
