public class Sprite extends Sprite2 {
  int posX;
  int posY;
  int direction;
  int type;
  short hitPoints = 999;
  int targetIndex = -1;
  int state;
  int[] bounds;
  int[] params;
  int velocityX;
  int velocityY;
  int flags;   // packed bit flags
  byte pathOffset = -1;
  short linkIndex = -1;
  boolean actionPressed;
  static Car player;
  static Sprite partner;
  static Sprite anchor;
  Sprite linked;
  static int[] intersectPoint;   // shared result buffer of the path helpers
  public byte[][] cellFlags;
  public static int[][] lookup;           // per path: [0] flags, [1] segment count, then segment data
  public static int counter;
  public static int anchorX;        // path segment bounds, set by loadSegment()
  public static int anchorY;
  public static int atkMin;
  public static int defense;
  public short hitIndex = -1;       // path chosen by initPath()
  public short endIndex;       // segment at the nearer end of that path
  public int lastX;       // nearer end point of that path
  public int lastY;
  public boolean aligned;   // true when starting from the path's first segment
  private static int[] directionTable;
  static int globalIndex;
  byte frameCounter = 0;

  public static void computeOffset(int delta, int region, int index) {
    loadSegment(region, index);
    int absDx = Math.abs(anchorX - atkMin);
    int absDy = Math.abs(anchorY - defense);
    // The segment must have nonzero length, or the divisions below are by zero.
    int dist = approxDistance(absDx, absDy);
    int dy = delta * absDy / dist;
    int dx = delta * absDx / dist;
    if (absDx == 0 || absDy == 0) { // axis-aligned segment
      if (absDx == 0) {
        dy = delta;
      } else {
        dx = delta;
      }
      if ((getCurveValue(region, index) & 0x8000) == 0) {
        dy = -dy;
        dx = -dx;
      }
    } else { // slanted line
      switch (getCurveType(region, index)) {
        case 1:
          dx = -dx;
          break;
        case 2:
          dx = -dx;
          dy = -dy;
          break;
        case 3:
          dy = -dy;
          break;
      }
    }
    // Element 0 holds the y-derived component and element 1 the x-derived one.
    intersectPoint[0] = dy;
    intersectPoint[1] = dx;
  }

  public static void computeTargetPos(int startX, int startY, int delta, int region, int index, boolean comp) {
    int targetX;
    int targetY;
    loadSegment(region, index);

    if (anchorX == atkMin) { // vertical line
      targetX = anchorX;
      targetY = startY;
      int dY = delta;
      if (anchorY > defense) {
        if (comp) {
          dY = -delta;
        }
      } else {
        if (!comp) {
          dY = -delta;
        }
      }
      targetY += dY;
    } else if (anchorY == defense) { // horizontal line
      targetX = startX;
      targetY = anchorY;
      int dX = delta;
      if (anchorX < atkMin) {
        if (!comp) {
          dX = -delta;
        }
      } else {
        if (comp) {
          dX = -delta;
        }
      }
      targetX += dX;
    } else { // slanted line
      // The per-segment value acts as the segment length, so delta is split along the slope. For a
      // 3:4 slope of length 5 units, delta 5 gives 3 and 4.
      int approx = getAltValue(region, index);
      int dX = Math.abs(delta * (anchorX - atkMin) / approx);
      int dY = Math.abs(delta * (anchorY - defense) / approx);
      switch (getCurveType(region, index)) {
        case 1:
        case 3:
          if (anchorX < atkMin) {
            if (!comp) {
              dX = -dX;
              dY = -dY;
            }
          } else {
            if (comp) {
              dX = -dX;
              dY = -dY;
            }
          }
          break;
        case 2:
        case 4:
          if (anchorX < atkMin) {
            if (comp) {
              dY = -dY;
            } else {
              dX = -dX;
            }
          } else {
            if (!comp) {
              dY = -dY;
            } else {
              dX = -dX;
            }
          }
          break;
      }
      targetX = startX + dX;
      targetY = startY + dY;
    }
    intersectPoint[0] = targetX;
    intersectPoint[1] = targetY;
  }

  public static int getCurveType(int region, int index) {
    loadSegment(region, index);
    int x1 = anchorX;
    int y1 = anchorY;
    int x2 = atkMin;
    int y2 = defense;
    if (x1 > x2) {
      int swap = x1;
      x1 = x2;
      x2 = swap;
      swap = y1;
      y1 = y2;
      y2 = swap;
    }
    // The swap makes x1 <= x2, so dX <= 0 and a negative product means y falls as x rises. Any
    // difference under one unit still shifts to -1, so only an exactly vertical segment gives dX
    // == 0, which counts as types 1/3.
    int dX = (x1 - x2) >> 8;
    int dY = (y1 - y2) >> 8;
    // Bit 0x8000 of the curve value turns type 1 into 3 and 2 into 4; a path without the 0x8000
    // flag only yields 1 or 2.
    if (dX * dY < 0) {
      return ((getCurveValue(region, index) & 0x8000) != 0) ? 4 : 2;
    } else {
      return ((getCurveValue(region, index) & 0x8000) != 0) ? 3 : 1;
    }
  }

  public static int getPathFlags(int id) {
    if (id < 0) {
      return 0;
    }
    return lookup[id][0];
  }

  public static int getPathSize(int id) {
    return lookup[id][1];
  }

  /**
   * Curve values follow the n per-segment values, at 3n+8 onward. They are read only when the
   * path's flag 0x8000 is set; otherwise getCurveValue returns 0.
   */
  public static int getCurveOffset(int id, int shift) {
    return shift + 6 + (3 * lookup[id][1]) + 2;
  }

  public static int getCurveValue(int id, int shift) {
    if ((getPathFlags(id) & 0x8000) == 0) {
      return 0;
    }
    int index = getCurveOffset(id, shift);
    return lookup[id][index];
  }

  /**
   * Per-segment values follow the points: n=3 gives points at 6..13, these at 14..16 and curve
   * values at 17..19. They serve as segment lengths in the same fixed point as the coordinates.
   */
  public static int getAltOffset(int id, int shift) {
    return shift + 6 + (2 * lookup[id][1]) + 2;
  }

  public static int getAltValue(int id, int shift) {
    int index = getAltOffset(id, shift);
    return lookup[id][index];
  }

  public static boolean advanceOnPath(int startX, int startY, int region, int index, boolean comp, boolean aligned) {
    // Returns false while the point is still within the current segment's box.
    if (checkBounds(startX, startY, region, index)) {
      return false;
    }
    int origIndex = index;
    if (comp) {
      origIndex++;
    } else {
      origIndex--;
    }
    if (origIndex < 0 || origIndex >= getPathSize(region)) {
      // Only when wrapping is allowed does running off one end continue at the other; otherwise
      // the move stops.
      if (!aligned) {
        return false;
      }
      // wrap around to the other end of the path
      if (origIndex < 0) {
        origIndex = getPathSize(region) - 1;
      } else {
        origIndex = 0;
      }
    }
    loadSegment(region, origIndex);
    intersectPoint[0] = origIndex;
    // Moving forward enters the new segment at its start point, moving backward at its end point.
    if (comp) { // reposition at start of new segment
      intersectPoint[1] = anchorX;
      intersectPoint[2] = anchorY;
    } else {
      intersectPoint[1] = atkMin;
      intersectPoint[2] = defense;
    }
    return true;
  }

  /**
   * Segment i reads entries 2i+6..2i+9, so segment i's end point is segment i+1's start point: a
   * path of n segments stores n+1 points at 6..2n+7. A negative region or index returns early and
   * leaves the previous segment's values in place.
   */
  public static void loadSegment(int region, int index) {
    if (region < 0 || index < 0) {
      return;
    }
    index += index + 6;
    anchorX = lookup[region][index];
    anchorY = lookup[region][index+1];
    atkMin = lookup[region][index+2];
    defense = lookup[region][index+3];
  }

  public static boolean canMoveTo(int startX, int startY, int region, int index, int dX, int dY) {
    loadSegment(region, index);
    // The margin is 0x0a << 12 = 40960, i.e. 160 units, tested on the fixed-point values before
    // rounding.
    if (!isBetweenMargin(startX, anchorX, atkMin, 0x0a << 12) ||
        !isBetweenMargin(startY, anchorY, defense, 0x0a << 12)) {
      return false;
    }
    int targetX = startX + dX;
    int targetY = startY + dY;
    // Adding 0x80 before the shift rounds to the nearest whole unit; 0x17f becomes 1 and 0x180
    // becomes 2.
    startX = (startX + 0x80) >> 8;
    startY = (startY + 0x80) >> 8;
    targetX = (targetX + 0x80) >> 8;
    targetY = (targetY + 0x80) >> 8;
    // This overwrites the shared segment values with whole units, so anything reading
    // anchorX..defense after canMoveTo sees rounded units rather than 8-bit fixed point.
    anchorX = (anchorX + 0x80) >> 8;
    anchorY = (anchorY + 0x80) >> 8;
    atkMin = (atkMin + 0x80) >> 8;
    defense = (defense + 0x80) >> 8;
    int error = 1;

    // nearly horizontal segment with the move running along it
    if (Math.abs(anchorY - defense) <= error &&
        Math.abs(((startY + targetY) / 2) - anchorY) <= error) {
      int targetXCapped = targetX;
      intersectPoint[0] = targetXCapped << 8;
      intersectPoint[1] = anchorY << 8;
      return Sprite2.isBetween(targetX, anchorX, atkMin);
    } else if (computeIntersection(startX, startY, targetX, targetY,
        anchorX, anchorY, atkMin, defense)) {
      intersectPoint[0] <<= 8;
      intersectPoint[1] <<= 8;
      if (isInRange(intersectPoint[0] >> 8, intersectPoint[1] >> 8, startX, startY, targetX, targetY) &&
          isInRange(intersectPoint[0] >> 8, intersectPoint[1] >> 8, anchorX, anchorY, atkMin, defense)) {
        return true;
      }
    }
    return false;
  }

  public static boolean checkBounds(int px, int py, int region, int index) {
    index += index + 6;
    int y2 = lookup[region][index+1];
    int y3 = lookup[region][index+3];
    int x2 = lookup[region][index];
    int x3 = lookup[region][index+2];
    // an axis is only tested where the segment spans at least two units on it
    return !(Math.abs(x2 - x3) >= (2 << 8) && !isBetween(px, x2, x3) ||
        Math.abs(y2 - y3) >= (2 << 8) && !isBetween(py, y2, y3));
  }

  public static int computeDelta(int region, int index, int approx, boolean comp) {
    // current segment
    loadSegment(region, index);
    int startX;
    int targetX;
    int startY;
    int targetY;
    if (comp) {
      startX = anchorX;
      targetX = atkMin;
      startY = anchorY;
      targetY = defense;
    } else {
      startX = atkMin;
      targetX = anchorX;
      startY = defense;
      targetY = anchorY;
    }
    startX >>= 8;
    targetX >>= 8;
    startY >>= 8;
    targetY >>= 8;
    int reduceScalar = getAltValue(region, index) >> 8;
    int index1 = index;
    if (comp) {  // next segment
      index1++;
    } else {
      index1--;
    }
    // At either end of the path there is no next segment, so approx is returned unchanged.
    if (index1 < 0 || index1 >= getPathSize(region)) {
      return approx;
    }
    loadSegment(region, index1);
    int startX1;
    int targetX1;
    int startY1;
    int targetY1;
    if (comp) {
      startX1 = anchorX;
      targetX1 = atkMin;
      startY1 = anchorY;
      targetY1 = defense;
    } else {
      startX1 = atkMin;
      targetX1 = anchorX;
      startY1 = defense;
      targetY1 = anchorY;
    }
    startX1 >>= 8;
    targetX1 >>= 8;
    startY1 >>= 8;
    targetY1 >>= 8;
    int secScalar = getAltValue(region, index1) >> 8;
    // make all points relative to the start of the current segment
    targetX -= startX;
    targetY -= startY;
    targetX1 -= startX;
    startX1 -= startX;
    startY1 -= startY;
    targetY1 -= startY;
    targetY = -targetY;
    startY1 = -startY1;
    targetY1 = -targetY1;
    if (targetX < 0) {
      targetX = -targetX;
      startX1 = -startX1;
      targetX1 = -targetX1;
    }
    if (targetY < 0) {
      targetY = -targetY;
      startY1 = -startY1;
      targetY1 = -targetY1;
    }
    int maxDelta;
    if (targetX1 < startX1) maxDelta = -1;
    else maxDelta = 1;
    int deltaX = Math.abs(targetX);
    int deltaX1 = Math.abs(startX1 - targetX1);
    int deltaY = Math.abs(targetY);
    int deltaY1 = Math.abs(targetY1 - startY1);

    // The result is approx*(|dx0||dx1| +/- |dy0||dy1|)/(len0*len1), with minus when the next
    // segment runs back along x. A straight continuation returns approx, and a right-angle turn
    // returns 0. Per-segment values below 256 shift to 0 and make the divisor zero.
    int val = (approx * deltaX * deltaX1) / (reduceScalar * secScalar)
        + maxDelta * (approx * deltaY * deltaY1) / (reduceScalar * secScalar);
    return Math.abs(val);
  }

  public final void initPath(int region) {
    int lastIndex = getPathSize(region);
    this.hitIndex = (short) region;
    loadSegment(region, 0);

    int curDist = approxDistance((this.posX - anchorX) >> 8, (this.posY - anchorY) >> 8);
    this.endIndex = 0;
    this.aligned = true;
    this.lastX = anchorX;
    this.lastY = anchorY;
    loadSegment(region, lastIndex - 1);

    // Strict comparison: on a tie the first segment is kept and aligned stays true.
    if (curDist > approxDistance((this.posX - atkMin) >> 8, (this.posY - defense) >> 8)) {
      this.endIndex = (short) (lastIndex - 1);
      this.aligned = false;
      this.lastX = atkMin;
      this.lastY = defense;
    }
  }

  public final boolean nextDirection(int region, int index) {
    boolean dir = this.aligned;
    // The probe of 512 (two units) can call initPath, which rewrites hitIndex, endIndex, lastX,
    // lastY and aligned as a side effect.
    tryAdvancePath(this.posX, this.posY, 512, region, index, dir, true, false);
    // The probe position is in [2]; if it lies above the sprite, the travel direction is reversed.
    if (intersectPoint[2] < this.posY) {
      dir = !dir;
    }
    return dir;
  }

  public final boolean shouldTurn(int region, int index) {
    int type = getCurveType(region, index);
    // Types 1/3 keep this flag when aligned and invert it otherwise; types 2/4 do the opposite.
    boolean isRTL = (orientFlags & 1) == 0;
    switch (type) {
      default:
        return isRTL;
      case 1:
      case 3:
        if (this.aligned) {
          return isRTL;
        } else if (isRTL) {
          return false;
        }
        return true;
      case 2:
      case 4:
        if (this.aligned) {
          if (isRTL) {
            return false;
          }
          return true;
        }
        return isRTL;
    }
  }

  public final boolean tryAdvancePath(int posX, int posY, int offset, int pathType, int curSegId, boolean nextSegId, boolean aligned, boolean validated) {
    if (pathType < 0 || curSegId < 0) {
      return false;
    }
    // Layout on return: [0] segment index, [1] x, [2] y. Rejections leave the start position here.
    intersectPoint[0] = curSegId;
    intersectPoint[1] = posX;
    intersectPoint[2] = posY;
    if (!checkBounds(posX, posY, pathType, curSegId)) {
      return false;
    }
    computeTargetPos(posX, posY, offset, pathType, curSegId, nextSegId);
    intersectPoint[2] = intersectPoint[1];
    intersectPoint[1] = intersectPoint[0];
    // The target is tested against endIndex, not curSegId.
    intersectPoint[0] = this.endIndex;
    boolean hit = checkBounds(intersectPoint[1], intersectPoint[2], pathType, this.endIndex);
    if (!hit) {
      // the target left this segment: move on to the neighbouring one
      boolean adv = advanceOnPath(intersectPoint[1], intersectPoint[2],
          pathType, curSegId, nextSegId, validated);
      // Here aligned means "reset to the nearer path end on failure", while validated is the wrap
      // flag for advanceOnPath. Without a reset, true is returned and the buffer still holds
      // endIndex and the target.
      if (!adv && aligned) {
        this.initPath(pathType);
        intersectPoint[0] = this.endIndex;
        intersectPoint[1] = this.lastX;
        intersectPoint[2] = this.lastY;
        return false;
      }
      return true;
    } else {
      return true;
    }
  }

  public final void alignWithPlayer() {
    if (this.params[6] == 1) {
      this.changeState(this.params[0], 0);
      this.params[6] = 0;
      this.params[7] = 0;
    }
    this.computeBoundsSimple();
    // The midpoint comes from the simple bounds, before computeBoundsFor replaces bounds for each
    // box.
    int midX = (this.bounds[0] + this.bounds[2]) / 2;
    int midY = (this.bounds[1] + this.bounds[3]) / 2;
    if (sweepOverlap(this.player, this)) {
      if (this.params[7] == 1) {
        int hh = super.animation.boxCount(super.animation.frameAt(AnimIndex.of(currentAction, 0), AnimIndex.of(getFrameIndex(), 0)));
        for (int i = 0; i < hh; i++) {
          computeBoundsFor(i);
          // snap the player into the box when this step would carry it across
          if (player.velocityY <= 0 || (player.posY >= (this.posY + this.bounds[1]) && (player.posY - player.velocityY) >= (this.posY + this.bounds[1]))) {
            if (player.velocityY < 0 && player.posY > (this.posY + this.bounds[3]) && (player.posY + player.velocityY) < (this.posY + this.bounds[1])) {
              player.posY = this.posY + (this.bounds[1] + this.bounds[3]) / 2;
            }
          } else if (player.posY + player.velocityY > (this.posY + this.bounds[3])) {
            player.posY = this.posY + (this.bounds[1] + this.bounds[3]) / 2;
          }
          if (player.velocityX <= 0 || player.posX >= (this.posX + this.bounds[0])) {
            if (player.velocityX < 0 && player.posX > (this.posX + this.bounds[2]) && (player.posX + player.velocityX) < (this.posX + this.bounds[0])) {
              player.posX = this.posX + (this.bounds[0] + this.bounds[2]) / 2;
            }
          } else if (player.posX + player.velocityX > (this.posX + this.bounds[2])) {
            player.posX = this.posX + (this.bounds[0] + this.bounds[2]) / 2;
          }
          if (overlapsBox(player, this)) {
            switch (this.params[0]) {
              case 1:
              case 3:
              case 5:
              case 7:
                player.posX = this.posX + midX;
                player.posY = this.posY + midY;
                break;
              case 2:
                player.posY = this.posY + this.bounds[1];
                break;
              case 16:
              case 20:
              case 40:
              case 44:
              case 57:
              case 61:
                if ((player.orientFlags & 1) == 0 && this.params[1] < 0 || (player.orientFlags & 1) != 0 && this.params[1] > 0) {
                  player.flipDirection();
                }
                if (Car.parkedSlot == -1) {
                  player.launch(5120);
                }
                if (this.params[1] > 0) {
                  // 2560 is ten units outside the box on the side the sprite pushes toward.
                  player.posX = this.posX + this.bounds[2] + 2560;
                  break;
                }
                if (this.params[1] < 0) {
                  player.posX = this.posX + this.bounds[0] - 2560;
                }
                break;
              case 17:
              case 58:
                player.posX = this.posX + this.bounds[2];
                player.posY = this.posY + this.bounds[1];
                break;
              case 18:
              case 59:
                player.posX = this.posX + (this.bounds[0] + this.bounds[2]) / 2;
                player.posY = this.posY + this.bounds[1];
                break;
              case 19:
              case 60:
                player.posX = this.posX + this.bounds[0];
                player.posY = this.posY + this.bounds[1];
                break;
              case 21:
              case 62:
                player.posX = this.posX + this.bounds[0];
                player.posY = this.posY + this.bounds[3];
                break;
              case 22:
              case 63:
                player.posX = this.posX + (this.bounds[0] + this.bounds[2]) / 2;
                player.posY = this.posY + this.bounds[1];
                break;
              case 23:
              case 64:
                player.posX = this.posX + this.bounds[2];
                player.posY = this.posY + this.bounds[3];
                break;
              case 32:
              case 33:
              case 34:
              case 35:
              case 36:
              case 37:
              case 38:
              case 39:
                player.posX = this.posX + (this.bounds[0] + this.bounds[2]) / 2;
                player.posY = this.posY + (this.bounds[1] + this.bounds[3]) / 2;
                break;
              default:
                break;
            }
            // params[1] and params[2] are in whole units; the shift turns them into fixed point.
            player.velocityX = this.params[1] << 8;
            player.velocityY = this.params[2] << 8;
            if (player.velocityY == 0) {
              if (player.velocityX > 0) {
                Game.clearKeyMask(4242);
              } else if (player.velocityX < 0) {
                Game.clearKeyMask(8776);
              }
            }
            if (this.params[5] == 16) {
              int flags = 0;
              if (this.params[8] == 1) {
                flags = 256;
              }
              if (this.params[9] == 1) {
                flags |= 0xc0;
              }
              player.setState(this.params[5], flags);
              if ((player.orientFlags & 1) != 0) {
                player.orientFlags ^= 1;
              }
            } else {
              player.setState(this.params[5], 0);
            }
            player.changeState(this.params[3], 6);
            this.changeState(this.params[4], 4096);
            this.params[7] = 0;
            Car.parkedSlot = -1;
            Game.playSound(1, 13, false);
            // A linked sprite of type 45 is released and its link cleared before the player moves
            // on.
            if (player.linked != null && ((Sprite) player.linked).type == 45) {
              player.linked.changeState(2, 0);
              player.linked.state = 8;
              Car.clearPending();
              player.linked = null;
            }
            // Only the first overlapping box is handled per call.
            break;
          }
        }
      }
    } else {
      // params[7] arms the launch. It is set only while not overlapping and cleared after a
      // launch, so the player is launched once per entry.
      this.params[7] = 1;
    }
    if (this.actionPressed && currentAction != this.params[0]) {
      this.changeState(this.params[0], 0);
    }
  }

  public final void updateApproach3() {
    switch (this.state) {
      case 0:
        this.changeState(this.params[1], 0);
        this.state = 2;
        break;
      case 2:
        if (Game.isSpecialTile(Game.bossPhase2)) {
          // frameCounter is a byte and is reset only on removal, so counting past 127 while the
          // player overlaps wraps it negative and postpones removal.
          ++frameCounter;
        }
        if (sweepOverlap(this, this.player)) {
          this.player.handleAction(this, 3);
        } else if (Game.isSpecialTile(Game.bossPhase2)) {
          if (frameCounter > 25) {
            frameCounter = 0;
            // Removal happens after 26 counted frames on the special tile without overlap.
            Game.removeActor(this);
          }
        }
        break;
    }
  }

  public final void updateWaiting() {
    switch (this.state) {
      case 0:
        this.changeState(this.params[1], 0);
        this.state = 1;
        this.flags |= 0x40000;
        break;
      case 1:
        // The shared buffer holds the player's box at 0..3 and this sprite's box at 4..7, so it
        // needs at least eight entries.
        this.player.fillBounds(intersectPoint);
        this.storeBounds(4);
        if (rectsIntersect(intersectPoint, 0, intersectPoint, 4)) {
          if (isAirborne() || this.isProtected()) {
            this.handleAction(this.player, 0);
            return;
          }
        }
        if (partner != null && sweepOverlap(this, partner)) {
          this.handleAction(partner, 0);
        } else if (this.actionPressed) {
          if (currentAction == this.params[1] + 1) {
            this.state = 3;
            this.changeState(6, 0);
            if (partner != null) {
              Game.removeActor(this);
            }
          }
        }
        break;
      case 3:
        // Leaving the area returns to state 0, which restarts the animation and re-arms the
        // trigger.
        if (!isInside(this.posX, this.posY, Game.keyBuffer)) {
          this.state = 0;
        }
        break;
    }
  }

  public final void updateSwitch() {
    switch (this.state) {
      default:
        break;
      case 0:
        this.changeState(this.params[1], 0);
        this.state = 1;
        break;
      case 1:
        switch (this.params[1]) {
          default:
            break;
          case 0:
            if (partner.state == 32) {
              this.state = 2;
              // The partner is launched upward at 12 units per step (3072).
              partner.velocityY = -3072;
              // Within 15 units (3840) horizontally it goes straight up. Otherwise it is aimed at
              // this sprite, which needs a different y or the division is by zero.
              if (partner.posX >= this.posX - 3840 && partner.posX <= this.posX + 3840) {
                partner.velocityX = 0;
              } else {
                partner.velocityX = (this.posX - partner.posX) * partner.velocityY / (this.posY - partner.posY);
              }
              partner.flags &= ~0x181;
            }
            break;
          case 1:
            if (sweepOverlap(this, this.player)) {
              // The switch is flipped only while the player overlaps, the current action is 1 and
              // the partner is in state 25.
              if (currentAction == 1 && partner.state == 25) {
                partner.state = 32;
                this.changeState(2, 128);
                this.state = 2;
                partner.changeState(10, 0);
              }
            }
            break;
        }
        break;
      case 2:
        switch (this.params[1]) {
          default:
            break;
          case 0:
            Game.startPlay();
            break;
          case 1:
            // The switch re-arms once the partner reaches state 33.
            if (partner.state == 33) {
              this.state = 1;
              this.changeState(1, 0);
            }
            break;
        }
        break;
    }
  }

  public final void updateScript() {
    switch (this.state) {
      case 1:
        this.changeState(3, 0);
        velocityY = 0;
        velocityX = 2560;
        params[2] = 0;
        // 6400 places the sprite 25 units below the top of the player's bounds.
        posY = Game.player.bounds[1] + 6400;
        break;
      case 2:
        this.changeState(3, 0);
        params[7] = ((Game.player.bounds[0] + Game.player.bounds[2])/2);
        params[8] = Game.player.bounds[1] + 6400;
        posY = Game.player.bounds[1] + 6400;
        break;
      case 6:
        this.changeState(31, 0);
        params[9] = 0;
        params[11] = 0;
        posY = Game.player.bounds[1] + 6400;
        velocityX = 0;
        velocityY = 0;
        break;
      case 7:
        this.changeState(7, 128);
        params[9] = 0;
        break;
      case 27:
        // params[25] makes this branch one-shot: after it runs, later passes skip straight to the
        // table lookup.
        if (params[25] == 0) {
          globalIndex = 0;
          if (params[1] == 5) {
            state = 14;
            velocityX = -2560;
            if ((orientFlags & 1) == 0) {
              orientFlags ^= 1;
            }
            Game.removeActor(Game.player);
            params[25] = 1;
            params[23] = 0;
            globalIndex = 10;
            break;
          }
        }
        // The counter is bumped before lookup, so after the reset the first entry read is index 1;
        // the modulo cycles through the table.
        params[23]++;
        state = 13;
        switch (directionTable[params[23] % directionTable.length]) {
          case 0:
            params[10] = 1;
            break;
          case 1:
            params[10] = 6;
            break;
          case 2:
            if (params[25] == 0) {
              params[10] = 1;
              break;
            }
            // With params[25] neither 0 nor 1, params[10] keeps its previous value.
            if (params[25] != 1) break;
            params[10] = 35;
            break;
        }
        break;
      case 35:
        this.changeState(3, 0);
        velocityY = 0;
        velocityX = 2560;
        break;
    }
  }
}
