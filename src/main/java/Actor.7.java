/**
 * A game actor that carries position, speed, state and a bank of params. It also holds static
 * geometry helpers for paths stored in frameTable2. Those helpers call loadSegment, which leaves
 * one segment's end points in counterAlt, ptY0, ptX1 and ptY1; intersectSegments, computeOffset
 * and setSegment then read those fields, so each must run right after its own loadSegment call.
 * The instance methods form a state machine: handleState sends the actor out, turns it back and
 * pulls the player toward it, updateSlots fires triggers, and stepState and adjustScroll set
 * animations.
 */
public class Actor extends SoundManager {
  int posX, posY;
  int animX, animY;
  byte commandParam; 
  int type;
  int collisionFlags; 
 int targetId = -1;
 int state;
 int flags;
 /**
  * Starts at 1, so a new actor is alive until something lowers its health; isDead counts zero or
  * less as dead.
  */
 private int health = 1;
 /**
  * Read as left, top, right, bottom. handleState adds posX to the x edges for most targets, but
  * uses them as absolute values for type 47.
  */
 int[] bounds;
 int[] params;       
  private boolean active2;
  int speedX, speedY;
  int flags2;
  boolean active;
  
  static PlayerVehicle player;
 
  static Actor current; 
  static Actor pending;
  
  private static boolean[] activeSlots;
  
  public static Actor activeSprite;

  Actor owner;
  /**
   * Output of intersectSegments: [0] is the crossing x and [1] the crossing y, both scaled by 256.
   */
  static int[] defaultFlags;
  
  /**
   * Per-type path table: index 1 holds the segment count that computeOffset and setSegment check
   * against, and isWithinBounds reads four values starting at index 2*id+6.
   */
  public static int[][] frameTable2;
  /**
   * End points of the segment last loaded by loadSegment; intersectSegments overwrites them with
   * values rounded to whole units, and they stay that way until the next load.
   */
  public static int counterAlt;
  public static int ptX1;
  public static int ptY0;
  public static int ptY1;
  /**
   * Set by setSegment to the path index it measured.
   */
  public short directionCode = -1;
  /**
   * Index of the segment at the nearer end of the path, chosen by setSegment.
   */
  public short attackRange; 
  public int lastX; 
  public int lastY; 
  /**
   * True when setSegment picked the start of the path, false when it picked the end.
   */
  public boolean facingLeft; 

  /**
   * Cycle that stepState case 27 indexes with params[23] modulo 10 to pick params[10].
   */
  private static final int[] cachePx = new int[]{0, 1, 0, 1, 0, 2, 1, 1, 0, 1};
  static int waitTimer;
  /**
   * Receives the two clipped end points from segmentOverlap, as [end][x or y].
   */
  private static int lineBuf[][];
  
  /**
   * Tests whether the step from (x0, y0) by (offX, offY) crosses the segment
   * loaded by loadSegment(dx, dy); the crossing point is left in defaultFlags.
   */
  public static boolean intersectSegments(int x0, int y0, int dx, int dy, int offX, int offY)
  {
    // Fills counterAlt, ptY0, ptX1 and ptY1 with this segment's end points, scaled by 256.
    loadSegment(dx, dy);
    // Cheap reject: the start point must lie within the segment's box widened by 0xa000, which is
    // 160 whole units at this scale.
    if (!inRangeWithMargin(x0, counterAlt, ptX1, 0xa000) || !inRangeWithMargin(y0, ptY0, ptY1, 0xa000))
      return false;
    
    int endX = x0 + offX, endY = y0 + offY;
   
    // Adding 128 before the 8-bit shift rounds to the nearest unit. For example, 4736 (18.5 units)
    // gives 19.
    int x1 = x0 + 128 >> 8, y1 = y0 + 128 >> 8;
    int x2 = endX + 128 >> 8, y2 = endY + 128 >> 8;
    counterAlt = counterAlt + 128 >> 8;
    ptY0 = ptY0 + 128 >> 8;
    ptX1 = ptX1 + 128 >> 8;
    ptY1 = ptY1 + 128 >> 8;
    // A flat segment (ends within 1 unit in y) that the step's mid-y lies on is treated as
    // landing: the point is the step's end x at the segment's y, and the result only asks whether
    // that x falls within the segment's x span.
    if (java.lang.Math.abs(ptY0 - ptY1) <= 1 && 
      java.lang.Math.abs((y1 + y2 >> 1) - ptY0) <= 1) {
      defaultFlags[0] = x2 << 8;
      defaultFlags[1] = ptY0 << 8;
      return inRange(x2, counterAlt, ptX1);
    }

    int segX0 = counterAlt;
    int segY0 = ptY0;
    int segX1 = ptX1;
    int segY1 = ptY1;
    boolean ctrlFlag = false;
    
    // General case: compute line intersection
    long diffX1 = x1-x2, diffY1 = y1-y2, diffX2 = segX0-segX1, diffY2 = segY0-segY1,
        cross1 = x2*y1-x1*y2, cross2 = segX1*segY0-segX0*segY1;
    // Each quotient below has the same power of 256 on top and bottom, so the solved point still
    // comes out in whole units.
    diffX1 <<= 8;
    diffY1 <<= 8;
    diffX2 <<= 8;
    diffY2 <<= 8;
    cross1 <<= 8;
    cross2 <<= 8;
    // Two vertical lines never yield a single crossing.
    if (diffX1 == 0L && diffX2 == 0L) {
      ctrlFlag = false;
    } else if (diffX1 == 0L && diffY2 == 0L && 
      inRange(x1, segX0, segX1) && 
      inRange(segY0, y1, y2)) {
      defaultFlags[0] = x1;
      defaultFlags[1] = segY0;
      ctrlFlag = true;
    } else if (diffY1 == 0L && diffX2 == 0L && 
      inRange(segX0, x1, x2) && 
      inRange(y1, segY0, segY1)) {
      defaultFlags[0] = segX0;
      defaultFlags[1] = y1;
      ctrlFlag = true;
    } else {
      long det = diffX2 * diffY1 - diffX1 * diffY2;
      // A zero determinant means the lines are parallel, so ctrlFlag stays false.
      if (diffX2 * diffY1 != diffX1 * diffY2) {
        long numX = diffX2 * cross1 - diffX1 * cross2;
        long cross1Det = cross1 * det;
        long cross2Det = cross2 * det;
        long resultY;
        // y is solved from whichever line has a non-zero x difference. The both-vertical case was
        // already excluded above, so the divisor here is never zero.
        if (diffY2 != 0L || diffX2 == 0L) {
          if (diffY1 == 0L && diffX1 != 0L) {
            resultY = (diffY1 * numX - cross1Det) / (diffX1 * det);
          } else if (diffX1 != 0L) {
            resultY = (diffY1 * numX - cross1Det) / (diffX1 * det);
          } else {
            resultY = (diffY2 * numX - cross2Det) / (diffX2 * det);
          }
        } else {
          resultY = (diffY2 * numX - cross2Det) / (diffX2 * det);
        }
        defaultFlags[0] = (int)(numX / det);
        defaultFlags[1] = (int)resultY;
        ctrlFlag = true;
      }
    }

    // The stored point goes back to 256 scale, and overlaps must accept it against both the step
    // and the rounded segment, because up to here it is only a point on the two infinite lines.
    if (ctrlFlag) {
      defaultFlags[0] <<= 8;
      defaultFlags[1] <<= 8;
      if (overlaps(defaultFlags[0] >> 8, defaultFlags[1] >> 8, x1, y1, x2, y2) && 
        overlaps(defaultFlags[0] >> 8, defaultFlags[1] >> 8, counterAlt, ptY0, ptX1, ptY1)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isWithinBounds(int x0, int y0, int type, int id)
  {
    // Maps id to 2*id+6. For example, id 1 reads entries 8 to 11 as two x and two y bounds.
    id = id + (id + 6);
    int deltaX1 = frameTable2[type][id];
    int deltaY1 = frameTable2[type][id + 1];
    int deltaX2 = frameTable2[type][id + 2];
    int deltaY2 = frameTable2[type][id + 3];

    // An axis whose span is under 512 (two units) places no limit on the point; wider spans need
    // the coordinate inside them.
    if (!(java.lang.Math.abs(deltaX1 - deltaX2) < 512 || inRange(x0, deltaX1, deltaX2)) || 
      !(java.lang.Math.abs(deltaY1 - deltaY2) < 512 || inRange(y0, deltaY1, deltaY2)))
      return false;
    return true;
  }

  public static int computeOffset(int type, int numSegs, int lenA,
      boolean flag) {

    // flag true walks forward along the path: it takes the segment as start-to-end and moves to
    // the next one. false reverses the ends and moves to the previous one.
    loadSegment(type, numSegs);

    int seg1x0, seg1x1;
    int seg1y0, seg1y1;
    if (flag) { 
      seg1x0 = counterAlt >> 8;
      seg1x1 = ptX1 >> 8;
      seg1y0 = ptY0 >> 8;
      seg1y1 = ptY1 >> 8;
    } else {
      seg1x0 = ptX1 >> 8;
      seg1x1 = counterAlt >> 8;
      seg1y0 = ptY1 >> 8;
      seg1y1 = ptY0 >> 8;
    }

    // getSubLength result, shifted down to whole units, used later as the divisor with nextLength.
    int length = getSubLength(type, numSegs) >> 8;

    if (flag) {
      numSegs++;
    }
    else
      numSegs--;
    // With no neighbouring segment in [0, count), lenA is returned unchanged.
    if ((numSegs < 0) || (numSegs >= frameTable2[type][1]))
    {
      return lenA;
    }

    loadSegment(type, numSegs);

    int seg2x0, seg2x1;
    int seg2y0, seg2y1;
    if (flag) {
      seg2x0 = counterAlt >> 8;
      seg2x1 = ptX1 >> 8;
      seg2y0 = ptY0 >> 8;
      seg2y1 = ptY1 >> 8;
    } else {
      seg2x0 = ptX1 >> 8;
      seg2x1 = counterAlt >> 8;
      seg2y0 = ptY1 >> 8;
      seg2y1 = ptY0 >> 8;
    }

    int nextLength = getSubLength(type, numSegs) >> 8;

    // Both direction vectors are measured from the first segment's start, and y is negated so that
    // up is positive.
    int deltaX1 = seg1x1 - seg1x0;
    int deltaY1 = seg1y1 - seg1y0;
    int deltaX2 = seg2x0 - seg1x0;
    int deltaX3 = seg2x1 - seg1x0;
    int deltaY2 = seg2y0 - seg1y0;
    int deltaY3 = seg2y1 - seg1y0;

    deltaY1 = -deltaY1;
    deltaY2 = -deltaY2;
    deltaY3 = -deltaY3;
    // Flips signs so the first segment points into positive x and y, and the second segment's
    // deltas keep their relation to it.
    if (deltaX1 < 0) {
      deltaX1 = -deltaX1;
      deltaX2 = -deltaX2;
      deltaX3 = -deltaX3;
    }
    if (deltaY1 < 0) {
      deltaY1 = -deltaY1;
      deltaY2 = -deltaY2;
      deltaY3 = -deltaY3;
    }

    // -1 when the second segment runs back along x relative to the first.
    int sign = 1;
    if (deltaX3 < deltaX2) sign = -1;

    deltaX1 = java.lang.Math.abs(deltaX1);
    deltaY1 = java.lang.Math.abs(deltaY1);
    deltaX3 = java.lang.Math.abs(deltaX3 - deltaX2);
    deltaY3 = java.lang.Math.abs(deltaY3 - deltaY2);
    // lenA scaled by roughly the cosine between the two segments. For example, two horizontal
    // segments of length 10 give lenA*100/100 = lenA, while a horizontal then a vertical one gives
    // 0. The two terms are divided separately, so each rounds down on its own.
    return java.lang.Math.abs(
      lenA * deltaX1 * deltaX3 / (length * nextLength) + 
      sign * (lenA * deltaY1 * deltaY3) / (length * nextLength));
  }
  
  public final void setSegment(int idx)
  {
    int segCount = frameTable2[idx][1];
    directionCode = (short)idx;
    loadSegment(idx, 0);
    // hasFlag on the offset to the path start is used as a distance and compared against the one
    // to the path end below; on a tie the start is kept.
    int dist1 = hasFlag(posX - counterAlt >> 8, posY - ptY0 >> 8);
    attackRange = 0;
    facingLeft = true;
    lastX = counterAlt;
    lastY = ptY0;
    loadSegment(idx, segCount - 1);
    int dist2 = hasFlag(posX - ptX1 >> 8, posY - ptY1 >> 8);
    if (dist1 > dist2)
    {
      attackRange = (short)(segCount - 1);
      facingLeft = false;
      lastX = ptX1;
      lastY = ptY1;
    }
  }
  
  private void stepState() {
    // States 1, 2 and 6 all pin posY to 6400 (25 units) past the top edge of Game.activeActor.
    switch (state) {
    case 2: 
      setSound(3, 0);
      params[7] = Game.activeActor.bounds[0] + Game.activeActor.bounds[2] >> 1;
      params[8] = Game.activeActor.bounds[1] + 6400;
      posY = Game.activeActor.bounds[1] + 6400;
      break;
    case 1:  
      setSound(3, 0);
      speedX = 2560;
      speedY = 0;
      params[2] = 0;
      posY = Game.activeActor.bounds[1] + 6400;
      break;
    case 6:
      setSound(31, 0);
      params[9] = 0;
      params[11] = 0;
      speedX = 0;
      speedY = 0;
      posY = Game.activeActor.bounds[1] + 6400;
      break;
    case 7:
      setSound(7, 128);
      params[9] = 0;
      break;
      
    case 27:
      
      // The first pass with params[1] equal to 5 switches to state 14 moving left, sets bit 0 of
      // width, removes the active actor and marks params[25] so this branch runs only once.
      if (params[25] == 0) {
        waitTimer = 0;
        if (params[1] == 5)
        {
          state = 14;
          speedX = -2560;
          // Toggling only when bit 0 is clear leaves the bit set either way.
          if ((width & 0x1) == 0)
          {
            width ^= 1;
          }
          Game.removeActor(Game.activeActor);
          params[25] = 1;

          params[23] = 0;
          waitTimer = 10;
          return;
        }
      }
      // Every other pass moves to state 13 and advances the params[23] counter that drives the
      // cachePx cycle.
      params[23] += 1;
      state = 13;

      // For example, params[23] = 5 picks cachePx[5] = 2, so params[10] becomes 1 while params[25]
      // is 0, or 35 once it is 1.
      int c = cachePx[(params[23] % cachePx.length)];
      switch (c) {
      case 2: 
        if (params[25] == 0) {
          params[10] = 1;
        } else if (params[25] == 1)
          params[10] = 35;
        break;
      case 0: 
        params[10] = 1;
        break;
      case 1: 
        params[10] = 6;
        break;
      }
      
      return;
    case 35: 
      setSound(3, 0);
      speedX = 2560;
      speedY = 0;
    }
  }
  
  /**
   * Clips the line through (x0, y0) and (x1, y1) to the box at (boxX, boxY)
   * of size boxW by boxH and stores the clipped ends in lineBuf.
   * @return 0 if the line misses the box, 1 for a single point, 2 for a segment
   */
  private static int segmentOverlap(int x0, int y0, int x1, int y1, 
        int boxX, int boxY, int boxW, int boxH) {
    
    int boxRight = boxX + boxW;
    int boxBottom = boxY + boxH;
    // Rejects the line when its end points' bounding box misses the box.
    if (boxX > Math.max(x0, x1)) return 0;
    if (boxRight < Math.min(x0, x1)) return 0;
    if (boxY > Math.max(y0, y1)) return 0;
    if (boxBottom < Math.min(y0, y1)) return 0;

    int segX0, segY0, segX1, segY1;
    
    // A vertical line spans the box's full height at x1.
    if (x0 - x1 == 0) {
      if (x1 < boxX || x1 > boxRight) return 0;
      segX0 = x1;
      segY0 = boxY;
      segX1 = x1;
      segY1 = boxBottom;
    } else {
      int gradient;
      // A zero fixed-point gradient, including slopes too shallow to register, is treated as
      // horizontal at y1.
      if ((gradient = FixedMath.div(y0 - y1, x0 - x1)) == 0) {
        if (y1 < boxY || y1 > boxBottom) return 0;
        segX0 = boxX;
        segY0 = y1;
        segX1 = boxRight;
        segY1 = y1;
      } else {
        // Intercept b of y = m*x + b in FixedMath scale, found from the point (x1, y1).
        int intercept = -FixedMath.mul(gradient, x1) + y1;
         
        segX0 = boxX;
        segY0 = (FixedMath.mul(gradient, segX0) + intercept);
        // When the line leaves the box through the top or bottom before reaching a side, y is
        // clamped to that edge and x is solved back from the line. If that x is still outside the
        // box, the line misses it.
        if (segY0 < boxY || segY0 > boxBottom) {
          if (segY0 < boxY) segY0 = boxY;
          else
            segY0 = boxBottom;
          segX0 = (FixedMath.div(intercept - segY0, -gradient) );
          if (segX0 < boxX || segX0 > boxRight) return 0;
        }
        
        segX1 = boxRight;
        segY1 = (FixedMath.mul(gradient, segX1) + intercept);
        if (segY1 < boxY || segY1 > boxBottom) {
          if (segY1 < boxY) segY1 = boxY;
          else
            segY1 = boxBottom;
          segX1 = (FixedMath.div(intercept - segY1, -gradient) );
          if (segX1 < boxX || segX1 > boxRight) return 0;
        }
      }
    }
    
    lineBuf[0][0] = segX0;
    lineBuf[0][1] = segY0;
    lineBuf[1][0] = segX1;
    lineBuf[1][1] = segY1;

    // Coinciding ends mean the line only touches the box at one point, such as a corner.
    return (segX0 == segX1 && segY0 == segY1) ? 1 : 2;
  }
  
  private static boolean isPlayerFast()
  {
    // In view, the test is phase of at least 6656; out of view, it is an absolute speedX strictly
    // above 6656.
    if (player.inView())
    {
      if (player.phase >= 6656)
        return true;
    }
    else if (java.lang.Math.abs(player.speedX) > 6656)
      return true;
    return false;
  }

  private boolean isAttackable()
  {
    // True when the player's soundId is one of 226 to 228 or 230 to 233, when the player is in
    // state 10 with flags 1, or when this actor is type 65542 in state 512.
    if ((player.soundId != 226) && (player.soundId != 227) && (player.soundId != 228) && (player.soundId != 230) && (player.soundId != 231) && (player.soundId != 232) && (player.soundId != 233) && ((player.state != 10) || (player.flags != 1)) && ((type != 65542) || (state != 512)))
    {
      return false;
    }
    return true;
  }

  private static void spawnChild(short childParam)
  {
    Game.triggerEvent(1);
    if (Game.soundEnabled) {
      SoundManager.enqueue(1, 2, -1, -1, -1, -1);
    }
    // The child's params are {0, childParam, 10}, and it starts at the player's position in whole
    // units.
    short[] spawnParams = new short[3];
    spawnParams[0] = 0;
    spawnParams[1] = childParam;
    spawnParams[2] = 10;
    Actor child = create(65543, 6, player.posX >> 8, player.posY >> 8, spawnParams);

    // x and y are separate from posX and posY. The child goes 35 above the player, and its speed
    // is a quarter of its offset from (10, 55).
    child.x = player.x;
    child.y = (player.y - 35);
    child.speedX = (child.x - 10 >> 2);
    child.speedY = (child.y - 55 >> 2);
    child.params[5] = 1;
    child.startMoving();
  }
  
  private void updateSlots(boolean byId)
  {
    boolean mStatus = false;
    Actor[] watched = new Actor[3];
    Actor[] targets = new Actor[3];
    
    // params[3..5] hold the ids of the watched actors and params[6..8] the ids of the targets.
    for (int i = 0; i < 3; i++)
      watched[i] = Game.findActor(this.params[(3 + i)]);
    for (int i = 0; i < 3; i++)
      targets[i] = Game.findActor(this.params[(6 + i)]);
    // mStatus ends true only if at least one watched actor exists and every found one is inside
    // bounds; with none found it stays false.
    for (int i = 0; i < 3; i++) {
      if (watched[i] == null) continue;
      if (!overlaps(watched[i].posX, watched[i].posY, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]))
      {
        mStatus = false;
        break;
      }
      mStatus = true;
    }
    
    // params[2] selects the action: 0 starts targets, 1 stops them, 2 removes this actor and
    // triggers the area, 3 advances the stage.
    if (mStatus) {
      switch (this.params[2]) {
      case 1: 
      case 0:
        for (int i = 0; i < 3; i++)
          if (byId) {
            if (this.params[(6 + i)] >= 0) {
              if (this.params[2] == 0) {
                Game.activateActor(this.params[(6 + i)]);
              }
              else if (this.params[2] == 1) {
                Game.deactivateActors();
              }
              break;
            }
          }
          else if (targets[i] != null) {
            if (this.params[2] == 0)
              targets[i].startMoving();
            else
              targets[i].stopMoving();
          }
        break;
      case 2: 
        Game.removeActor(this);
        Game.triggerArea(-1, -1);
        return;
      case 3: 
        Game.advanceStage();
        break;
      }
      // The trigger is consumed after firing, except for modes 0 and 1 without byId, which stay
      // and can fire again.
      if (((this.params[2] != 1) && (this.params[2] != 0)) || byId)
        Game.removeActor(this);
    }
  }
  
  boolean isDead()
  {
    if (this.health <= 0) return true;
    return false;
  }

  public final void applyFlags()
  {
    // Each bit opens one scroll limit to the map edge. For example, 5 sets bits 0 and 2, freeing
    // both x limits.
    int mask0 = this.params[2];
    if ((mask0 & 0x1) != 0) Game.scrollMinX = 0;
    if ((mask0 & 0x4) != 0) Game.scrollMaxX = (Game.mapWidth * 20 - Game.viewWidth);
    if ((mask0 & 0x2) != 0) Game.scrollMinY = 0;
    if ((mask0 & 0x8) != 0) { 
      Game.scrollMaxY = (Game.mapHeight * 20 - Game.viewHeight);
    }
  }

  private void restartAnim()
  {
    setSound(this.params[1], 0);
  }
  
  public static Actor createWithAnimation(int flags, int type, int animId, int deltaX, int deltaY, int bitsA, int bitsB)
  {
    Actor actor = create(flags, type, deltaX, deltaY, null);
    // bitsA is cut to its low byte.
    actor.commandParam = ((byte)bitsA);
    // Sets the top two bits of width along with bitsB.
    actor.width |= 0xc0000000 | bitsB;
    actor.setSound(animId, 128);
    return actor;
  }

  final void adjustScroll()
  {
    int frameCount;
    // The middle frame of animation 81 is the zero angle, and each 2275 of params[6] moves one
    // frame.
    int direction = (frameCount = player.soundData.getFrameCount(81)) >> 1;
    direction = direction + params[6] / 2275;
    if (params[9] == 0) {
      player.setDirection(false);
    } else {
      player.setDirection(true);
      // Mirrors the frame when params[9] marks the other facing. For example, with 20 frames, 12
      // becomes 8.
      direction = frameCount - direction;
    }
    // Clamps to a valid frame, 0 to frameCount-1.
    if (direction < 0) {
      direction = 0;
    } else if (direction >= frameCount) { 
      direction = frameCount - 1;
    }
    player.setSound(81, 0);
    player.setFrame(direction);
  }
  
  public final void moveRelative(Actor target) {
    if (Game.isFlagSet(0)) return;
    
    // target position relative to character by radius and angle
    int r = this.params[7] * 2304;
    int a = this.params[6] >> 8;
    int dx = r * FixedMath.cos(a) >> 8;
    int dy = r * FixedMath.sin(a) >> 8;
    target.posX = (this.posX + dx);
    target.posY = (this.posY + dy);
  }

  private void engage(Actor targetActor) {
    // State 3 pulls the player in; type 42 targets get state 4 and are kept as owner for the
    // hand-off.
    state = 3;
    if (targetActor.type == 42) {
      state = 4;
      owner = targetActor;
    }
    player.setState(5, 0);
    player.setSound(175, 0);
    speedX = (speedY = 0);
    posX = targetActor.posX;
    posY = targetActor.posY;
    // Lifts the player 28 units and shifts them 10 units along the facing from bit 0 of width
    // (+2560 when clear, -2560 when set).
    player.posY -= 7168;
    player.posX += ((width & 0x1) == 0 ? 1 : -1) * 10 << 8;
    setSound(10, 0);
    player.params[23] = params[3];
  }
  
  private void handleState(Actor targetActor) { 
    
    boolean msgEng = false;
    
    switch (this.state) {
    // Idle: sets bit 0x800000 of width, the same bit that every return to state 0 sets.
    case 0: 
      setSound(0, 0);
      this.width |= 0x800000;
      break;

    // Outbound: a target with flags2 bit 0x2000 is grabbed at once; any other target stops the
    // actor at its near edge and turns it back.
    case 1: 
      if (targetActor != null) {
        if ((targetActor.flags2 & 0x2000) != 0) {
          engage(targetActor);
          return;
        }
        if (targetActor.type == 47) {
          if (speedX > 0) posX = targetActor.bounds[0];
          else
            posX = targetActor.bounds[2];
        } else {
          if (speedX > 0)
            posX = (targetActor.posX + targetActor.bounds[0]);
          else {
            posX = (targetActor.posX + targetActor.bounds[2]);
          }
        }
        msgEng = true; 
      }
      // The actor also turns back when stopped, or when the next step would pass the level's left
      // or right edge.
      if (((speedX == 0) && (speedY == 0)) ||
          ((speedX > 0) && (posX + bounds[2] + speedX >= Game.levelBounds[2])) || 
          ((speedX < 0) && (posX + bounds[0] + speedX <= Game.levelBounds[0])))
      {
        msgEng = true; 
      }
      if (msgEng) {
        speedX = (-speedX);
        speedY = (-speedY);
        state = 2;
        // Clears bit 0x2000000 of width when turning back.
        this.width &= -33554433; 
      }
      else {
        // Straight travel accelerates along one axis only. Diagonal travel splits the 4096 between
        // axes by the angle in params[3], giving the sin part to applyAcceleration and the cos
        // part to adjustVelocity.
        if (speedY == 0) {
          applyAcceleration(4096, false, true, 2139062143);
          return; }
        if (speedX == 0) {
          adjustVelocity(-4096, true, 2139062143);
          return; }
        int dy = 4096 * FixedMath.sin(this.params[3]) >> 8;
        int dx = 4096 * FixedMath.cos(this.params[3]) >> 8;
        applyAcceleration(java.lang.Math.abs(dy), false, true, 2139062143);
        adjustVelocity(-java.lang.Math.abs(dx), true, 2139062143);
      }
      break;
    // Returning: the actor flies back to the player and goes idle on arrival, but can still grab a
    // flagged target on the way.
    case 2: 
      if ((targetActor != null) && ((targetActor.flags2 & 0x2000) != 0)) {
        engage(targetActor);
        return;
      }
      if (stepTowards(player.posX, player.posY, speedX)) {
        state = 0;
        this.width |= 0x800000;
      } else {
        applyAcceleration(4096, true, true, 2139062143);
      }
      break;
    // The actor holds still and the player is pulled to it at 1024 per step, capped at 3840, until
    // stepTowards reports arrival.
    case 3: 
      setSound(10, 0);
      speedX = (speedY = 0);
      if (player.stepTowards(posX, posY, player.speedX)) {
        state = 0;
        this.width |= 0x800000;
        player.setSound(176, 128);
      } else {
        player.applyAcceleration(1024, true, true, 3840);
      }
      break;
    case 4: 
      setSound(10, 0);
      
      speedX = (speedY = 0);
      if (player.stepTowards(posX, posY, player.speedX)) {
        // Arrival counts only once the hasFlag distance is at most 16896; otherwise the pull waits
        // for the next call.
        if (hasFlag(player.posX - posX, player.posY - posY) > 16896) {
          break;
      }
      
        // With the radius set to 0, moveRelative puts the player exactly on the owner, whatever
        // the angle.
        owner.params[7] = 0;
        player.owner = owner;
        owner.state = 1;
        owner.moveRelative(player);
         
        owner.params[9] = 
          (((player.width & 0x1) == 0) ? 0 : 1);
        // The angle is |params[3]| modulo PI, signed by the player's facing and scaled up by 256.
        // It must be set before adjustScroll, which reads it to pick the frame.
        owner.params[6] = 
          (((player.width & 0x1) == 0 ? -1 : 1) * (java.lang.Math.abs(params[3]) % FixedMath.PI));
        owner.params[6] <<= 8;
        player.state = 7;
        player.setSound(81, 0);
        owner.adjustScroll();
        state = 0;
        this.width |= 0x800000;
        owner = null;
      } else {
        player.applyAcceleration(1024, true, true, 3840);
      }
    }
  }
  
  /**
   * Converts an angle to a direction index.
   * @param angle angle to convert
   * @return direction index
   */
  static int toDirection(int angle) {
    // Folds an angle within one turn into 0..PI, since both sides map to the same index.
    int angle2 = angle;
    if (angle < 0) angle2 = -angle;
    if (angle2 > FixedMath.PI) {
      angle2 = FixedMath.TWO_PI - angle2;
    }

    // Counts half-steps of PI/12, and the odd check rounds to the nearest PI/6 step, giving 0 to
    // 6. For example, PI/4 gives 3 half-steps, and 3>>1 = 1 plus 1 for the odd half gives 2.
    int proportion = angle2 * 12 / FixedMath.PI;
    int directionIndex = proportion >> 1;
    if ((proportion & 0x1) == 1) {
      directionIndex++;
    }
    return directionIndex;
  }
}
