/**
 * Positions are fixed point with 8 fractional bits: create and both constructors store pixel
 * coordinates shifted left by 8.
 */
public class Sprite extends Sprite2 {
    int posX, posY, cooldown, direction;
    byte variant;
    int type;
    short hitPoints = 999;
    int collisionFlags;
    int targetIndex = -1, state, frame, scale = 1;
    int[] bounds;
    int params[];
    public boolean active;
    int velocityX, velocityY;
    int flags;
    byte tile = -1;
    short spawnSlot = -1;
    boolean actionPressed;
    static Car player;
    static Sprite leader, partner, anchor, followers[], partner2;
    static int pathPoints[];
    static boolean hitFlags[];
    public static Sprite focus;
    Sprite linked;
    static Sprite chasing;
    static int[] colPoint = new int[32];
    public byte[][] cellFlags;
    public int code;
    public static int[][] dataTables = new int[100][];
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    public static int areaMode;
    public short routeIndex = -1;
    public short routeStep;
    public int targetX;
    public int targetY;
    public boolean car;
    public int objX;
    public int objY;
    public static int boxX0 = -1;
    static int CP = -1;
    static int[] tmpRect = new int[4];
    static boolean frozen;
    
    private static final int[] stepPattern = { 0, 1, 0, 1, 0, 2, 1, 1, 0, 1 };
    static int sequence = 0;
    private static final boolean[][] patternGrid = { { true, false, true, false, true },
                                            { false, true, false, true, false },
                                            { true, true, true, false, false },
                                            { false, false, true, true, true },
                                            { true, true, false, true, true } };
    static int[][] pairBuffer = new int[2][2];
    byte subState = 0;
    static final byte[][] offsetPairs = { { 0, -20 }, { 0, -18 }, { 1, -17 }, { -1, -21 }, { -1, -18 }, { -2, -19 },
                                          { 2, -18 }, { -15, 33 } };
    static final byte[][] frameOffsets = { { -12, -26 }, { -12, -14 }, { -11, -26 }, { -9, -15 }, { -12, -20 },
                                           { -6, -11 }, { -10, -18 }, { -1, -7 }, { -9, -10 }, { 4, -8 }, { -7, -8 },
                                           { 5, -9 }, { -4, -11 }, { 9, -10 }, { -15, 14 }, { -7, 16 } };
    static final byte[][] frameOffsetsAlt = { { -12, -24 }, { -12, -16 }, { -11, -23 }, { -10, -17 }, { -9, -17 },
                                              { -8, -13 }, { -7, -14 }, { -3, -10 }, { -6, -9 }, { -1, -7 },
                                              { -4, -10 }, { 2, -10 }, { -1, -11 }, { 5, -10 }, { -14, 16 },
                                              { -9, 17 } };
    public static int globalCounter = 0;

    static {
        int[] pattern = { 1, 2, 1, 2, 1, 1, 2, 2 };
    }

    public final void reset() {
        resetBase();
        posX = 0;
        posY = 0;
        cooldown = 0;
        direction = 0;
        variant = 0;
        type = 0;
        hitPoints = 999;
        collisionFlags = 0;
        targetIndex = -1;
        state = 0;
        frame = 0;
        scale = 1;
        bounds = null;
        params = null;
        active = false;
        velocityX = 0;
        velocityY = 0;
        flags = 0;
        tile = -1;
        spawnSlot = -1;
        actionPressed = false;
        linked = null;
        cellFlags = null;
        routeIndex = -1;
        routeStep = 0;
        targetX = 0;
        targetY = 0;
        car = false;
        objX = 0;
        objY = 0;
        subState = 0;
    }

    /**
     * Clears the static sprite references and arrays and resets {@code CP}.
     */
    static void resetStatics() {
        player = null;
        leader = null;
        partner = null;
        if (followers != null) {
            for (int i = 0; i < followers.length; ++i) {
                followers[i] = null;
            }
        }
        followers = null;
        pathPoints = null;
        hitFlags = null;
        anchor = null;
        partner2 = null;
        focus = null;
        CP = -1;

    }

    /**
     * Layout is targetIndex, posX, posY, cooldown, direction, drawFlags, state, frame, an index 8
     * that is never written, tileRow, animTick, and then params from index 11.
     */
    final int[] saveState() {
        int paramsLen = (params != null) ? params.length : 0;
        int[] data = new int[11 + paramsLen];
        data[0] = this.targetIndex;
        data[1] = posX;
        data[2] = posY;
        data[3] = cooldown;
        data[4] = direction;
        data[5] = drawFlags;
        data[6] = state;
        // Type 40 always saves state 0, so after a reload it starts again from its first state.
        if (type == 40) data[6] = 0;
        data[7] = frame;
        data[9] = ((Sprite2) this).tileRow;
        data[10] = ((Sprite2) this).animTick;
        
        for (int i = 0; i < paramsLen; ++i) {
            data[11 + i] = params[i];
        }
        return data;
    }

    /**
     * Expects an array laid out by saveState and at least 11 + params.length long. Index 0 and
     * index 10 are not read back here.
     */
    final void loadState(int[] data) {
        posX = data[1];
        posY = data[2];
        cooldown = data[3];
        direction = data[4];
        drawFlags = data[5];
        state = data[6];
        frame = data[7];
        // tileRow is restored by calling changeState instead of being assigned, so anything that
        // call does on entering a state runs again.
        changeState(data[9], 0);
        // Reads as many params as this sprite currently has, so the saved array must come from a
        // sprite with at least as many params.
        int paramsLen = (params != null) ? params.length : 0;
        for (int i = 0; i < paramsLen; ++i) {
            params[i] = data[11 + i];
        }
    }

    final void updateCollision2() {
        // Cleared first, so a sprite that returns early below reports no collision.
        collisionFlags = 0;
        // Skips sprites whose horizontal distance from the player is more than one clip width. The
        // width is shifted by 8 to match fixed-point positions.
        if ((player.posX - posX > (GameScreen.clipWidth << 8)) || (player.posX - posX < -(GameScreen.clipWidth << 8))) {
            return;
        }
        if ((type == 44) && (state == 0)) {
            changeState(params[0], 0);
        }
        
        // These types supply their own rectangle; all others take the last part of the current
        // template frame.
        if (type == 37 || type == 38 || type == 40 || type == 39 || type == 43 || type == 57 || type == 47 || type == 48) {
            int[] rect = computeBounds();
            for (int i = 0; i < tmpRect.length; i++) {
                tmpRect[i] = rect[i];
            }
        } else if (((Sprite2) this).template != null) {
            try {
                ((Sprite2) this).template.getPartRect(Util.normalize(((Sprite2) this).tileRow, 0), Util.normalize(getFrameIndex(), 0), ((Sprite2) this).template.getPartCount(((Sprite2) this).template.getFrame(Util.normalize(((Sprite2) this).tileRow, 0), Util.normalize(getFrameIndex(), 0))) - 1, tmpRect, drawFlags);
                // getPartRect fills x, y, width, height. These two lines turn that into corner
                // coordinates before the rect is moved to world space.
                tmpRect[2] += tmpRect[0];
                tmpRect[3] += tmpRect[1];
                // Part offsets are in pixels, so they are shifted to fixed point before being
                // added to the position.
                tmpRect[0] = (posX + (tmpRect[0] << 8));
                tmpRect[2] = (posX + (tmpRect[2] << 8));

                tmpRect[1] = (posY + (tmpRect[1] << 8));
                tmpRect[3] = (posY + (tmpRect[3] << 8));
            } catch (Exception ex) {
                // ignored
            }
        }

        // Bit 1 means the rect overlaps GameScreen.bounds2. Bit 2 means the sprite position lies
        // inside triggerRect.
        if (rectsOverlap(tmpRect, GameScreen.bounds2)) {
            collisionFlags |= 1;
        }

        if (isInRangeOf(posX, posY, GameScreen.triggerRect)) {
            collisionFlags |= 2;
        }

        // These types also set bit 2 when their rect only overlaps triggerRect; 43 and 57 then set
        // bit 1 as well.
        if ((type == 47 || type == 43 || type == 57 || type == 48 || type == 40) && rectsOverlap(tmpRect, GameScreen.triggerRect)) {
            collisionFlags |= 2;
            if (type == 43 || type == 57) {
                collisionFlags |= 1;
            }
        }
    }

    public static int sign(int n) {
        if (n < 0) return -1;
        if (n > 0) return 1;
        return 0;
    }
    public static boolean isOne(int n) {
        if (n == 1) return true;
        return false;
    }
    public static boolean isZero(int n) {
        if (n == 0) return true;
        return false;
    }
    static final boolean isInRange(int x, int y, int x2, int y2, int x3, int y3) {
        if (isBetween(x, x2, x3) && isBetween(y, y2, y3)) return true;
        return false;
    }
    /**
     * rect is laid out as x0, y0, x1, y1. Both ends are inclusive and may be given in either
     * order.
     */
    public static final boolean isInRangeOf(int px, int py, int[] rect) {
        if (isBetween(px, rect[0], rect[2]) && isBetween(py, rect[1], rect[3])) return true;
        return false;
    }
    /**
     * Edges that only touch still count as overlapping.
     */
    static final boolean rectsOverlap(int[] rect1, int[] rect2) {
        if(rect1[0] <= rect2[2] && rect1[2] >= rect2[0] &&
        rect1[1] <= rect2[3] && rect1[3] >= rect2[1]) return true;
        return false;
    }
    static final boolean boxesOverlap(int x1a, int y1a, int x1b, int y1b, int x2a, int y2a, int x2b, int y2b) {
        if (x1a <= x2b && x1b >= x2a && y1a <= y2b && y1b >= y2a) {
            return true;
        }
        return false;
    }
    /**
     * Each box is stretched by its velocity on the side it moves toward. For example, velocityX =
     * -3 moves the left edge 3 further left and leaves the right edge as it is. bounds are offsets
     * from posX and posY.
     */
    static final boolean sweepOverlap(Sprite one, Sprite other) {
        
        // Initialize extension offsets
        int x3_ext_x0 = 0, x3_ext_x1 = 0, y3_ext_y0 = 0, y3_ext_y1 = 0;
        int x4_ext_x1 = 0, x4_ext_x0 = 0, y4_ext_y0 = 0, y4_ext_y1 = 0;
        
        // Calculate velocity extension (how far the box moves in direction of velocity)
        // Negative velocities extend in negative direction (x0/y0)
        // Positive velocities extend in positive direction (x1/y1)
        if (one.velocityX >= 0) {
            x3_ext_x1 = one.velocityX;
        } else {
            x3_ext_x0 = one.velocityX;
        }
        if (one.velocityY >= 0) {
            y3_ext_y1 = one.velocityY;
        } else {
            y3_ext_y0 = one.velocityY;
        }
        
        if (other.velocityX >= 0) {
            x4_ext_x1 = other.velocityX;
        } else {
            x4_ext_x0 = other.velocityX;
        }
        if (other.velocityY >= 0) {
            y4_ext_y1 = other.velocityY;
        } else {
            y4_ext_y0 = other.velocityY;
        }
        
        // Calculate swept bounds for the first sprite
        int x3_a = one.bounds[0] + one.posX + x3_ext_x0;
        int x3_b = one.bounds[2] + one.posX + x3_ext_x1;
        int y3_a = one.bounds[1] + one.posY + y3_ext_y0;
        int y3_b = one.bounds[3] + one.posY + y3_ext_y1;
        
        // Calculate swept bounds for the second sprite
        int x4_a = other.bounds[0] + other.posX + x4_ext_x0;
        int x4_b = other.bounds[2] + other.posX + x4_ext_x1;
        int y4_a = other.bounds[1] + other.posY + y4_ext_y0;
        int y4_b = other.bounds[3] + other.posY + y4_ext_y1;
        
        return boxesOverlap(x3_a, y3_a, x3_b, y3_b, x4_a, y4_a, x4_b, y4_b);
    }
    
    static final boolean overlapsRect(Sprite sprite, int[] rect) {
        return boxesOverlap(sprite.bounds[0] + sprite.posX, sprite.bounds[1] + sprite.posY,
                sprite.bounds[2] + sprite.posX, sprite.bounds[3] + sprite.posY,
                rect[0], rect[1], rect[2], rect[3]);
    }
    /**
     * Only the point at sprite's position is tested against other's box; sprite's own bounds are
     * not used.
     */
    static final boolean overlapsBox(Sprite sprite, Sprite other) {
        return isInRange(sprite.posX, sprite.posY, other.posX + other.bounds[0], other.posY + other.bounds[1], other.posX + other.bounds[2], other.posY + other.bounds[3]);
    }
    /**
     * this.bounds is compared directly as world coordinates here and is not offset by posX or
     * posY.
     */
    final boolean overlapsPlayer() {
        return isInRangeOf(player.posX, player.posY, this.bounds);
    }
    /**
     * The offsets let several rects be packed into one array. The test is inclusive, like
     * rectsOverlap.
     */
    public static final boolean rectsIntersect(int[] rect1, int offset1, int[] rect2, int offset2) {
        if ((rect1[offset1 + 0] > rect2[offset2 + 2]) ||
            (rect2[offset2 + 0] > rect1[offset1 + 2]) ||
            (rect1[offset1 + 1] > rect2[offset2 + 3]) ||
            (rect2[offset2 + 1] > rect1[offset1 + 3]))
            return false;
        return true;
    }
    /**
     * The order of x3 and x4 does not matter: isBetween(5, 10, 0) is true. Both ends are
     * inclusive.
     */
    public static final boolean isBetween(int p, int x3, int x4) {
        if (x3 < x4) {
            if (p >= x3 && p <= x4) {
                return true;
            }
        } else {
            if (p >= x4 && p <= x3) {
                return true;
            }
        }
        return false;
    }
    /**
     * margin widens both ends, so isBetweenMargin(12, 0, 10, 2) is true.
     */
    public static final boolean isBetweenMargin(int p, int x3, int x4, int margin) {
        if (x3 < x4) {
            if (p >= x3 - margin && p <= x4 + margin) {
                return true;
            }
        } else {
            if (p >= x4 - margin && p <= x3 + margin) {
                return true;
            }
        }
        return false;
    }
    /**
     * Intersects the line through the first two points with the line through the last two. On
     * success the point goes into the shared colPoint[0..1], which the next call overwrites.
     */
    public static boolean computeIntersection(int x3, int y3, int x4, int y4,
                                                  int x5, int y5, int x6, int y6) {
        long l1 = x3 - x4;
        long l2 = y3 - y4;
        long l3 = x5 - x6;
        long l4 = y5 - y6;
        long l5 = x4 * y3 - x3 * y4;
        long l6 = x6 * y5 - x5 * y6;
        l1 <<= 8;
        l2 <<= 8;
        l3 <<= 8;
        l4 <<= 8;
        l5 <<= 8;
        l6 <<= 8;
        // Two vertical lines never give a point, even if they lie on top of each other.
        if (l1 == 0L && l3 == 0L) {
            return false;
        }

        // Special case 1: first segment is vertical, second is horizontal
        if (l1 == 0L && l4 == 0L && isBetween(x3, x5, x6) && isBetween(y5, y3, y4)) {
            colPoint[0] = x3;
            colPoint[1] = y5;
            return true;
        }
        
        // Special case 2: first segment is horizontal, second is vertical
        if (l2 == 0L && l3 == 0L && isBetween(x5, x3, x4) && isBetween(y3, y5, y6)) {
            colPoint[0] = x5;
            colPoint[1] = y3;
            return true;
        }
        
        // General intersection calculation
        long l7 = l3 * l2 - l1 * l4;
        
        // A zero determinant means the lines are parallel. In the general case below, the point is
        // not checked against either segment's range.
        if (l3 * l2 == l1 * l4) {
            return false;
        }

        long l8 = l3 * l5 - l1 * l6;
        long x7 = l5 * l7;
        long x8 = l6 * l7;
        long y;
        
        if (l4 != 0L || l3 == 0L) {
            if (l2 == 0L && l1 != 0L) {
                y = (l2 * l8 - x7) / (l1 * l7);
            } else if (l1 != 0L) {
                y = (l2 * l8 - x7) / (l1 * l7);
            } else {
                y = (l4 * l8 - x8) / (l3 * l7);
            }
        } else {
            y = (l4 * l8 - x8) / (l3 * l7);
        }
        
        colPoint[0] = (int)(l8 / l7);
        colPoint[1] = (int)y;
        return true;
    }
    /**
     * Estimates sqrt(dx*dx + dy*dy) as (246*larger + 102*smaller) >> 8. For example, dx=3 and dy=4
     * gives (984 + 306) >> 8 = 5.
     */
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int l, s;
        if (dx < dy) {
            l = dx;
            s = dy;
        } else {
            l = dy;
            s = dx;
        }
        return (((s << 8) + (s << 3) - (s << 4) - (s << 1) + (l << 7) - (l << 5) + (l << 3) - (l << 1)) >> 8);
    }
    /**
     * Bit 0 of drawFlags picks which key mask is tested. isClearFor is the same test with the
     * masks swapped.
     */
    public boolean isBlockedFor(boolean isPrimary) {
        int i = isPrimary ? GameScreen.heldKeys : GameScreen.pressedKeys;
        if ((drawFlags & 1) == 0) {
            if ((i & 0x1092) != 0) {
                return true;
            }
        } else {
            if ((i & 0x2248) != 0) {
                return true;
            }
        }
        return false;
    }
    public boolean isClearFor(boolean isPrimary) {
        int i = isPrimary ? GameScreen.heldKeys : GameScreen.pressedKeys;
        if ((drawFlags & 1) != 0) {
            if ((i & 0x1092) != 0) {
                return true;
            }
        } else {
            if ((i & 0x2248) != 0) {
                return true;
            }
        }
        return false;
    }

    Sprite() {
        bounds = new int[4];
        if ((type & 0x200000) == 0) {
            drawFlags = 0x02000000;
            code = 123;
            flags |= 0x80000000;
        }
    }

    /**
     * Returns null when no actor slot is free or when any step throws.
     */
    static Sprite create(int id, int frameId, int x, int y, short[] params) {
        try {
            int slot = -1;
            short[] data = null;

            if (params != null) {
                // Builds the object record as 7 header shorts followed by a copy of params.
                data = new short[params.length + 5 + 2];
                data[0] = 2; 
                // Each call uses a new id of 20000 plus columnIndex, and the same id becomes the
                // sprite's targetIndex.
                data[1] = (short) (20000 + (short) GameScreen.columnIndex++);
                data[2] = (short) frameId;
                data[3] = data[1];
                data[4] = (short) x;
                data[5] = (short) y;
                data[6] = 1;
                for (int i = 7; i < data.length; ++i) {
                    data[i] = params[i - 5 - 2];
                }
                // Only the first 15 objectMap entries are searched. When all are taken, spawnSlot
                // stays -1 and the sprite is still created.
                for (int j = 0; j < 15; ++j) {
                    if (GameScreen.objectMap[j] == null) {
                        GameScreen.objectMap[j] = data;
                        slot = j;
                        GameScreen.altActorCount++;
                        break;
                    }
                }
            }

            byte freeSlot = GameScreen.findFreeSlot();
            if (freeSlot == -1) return null;
            
            Sprite item = GameScreen.actorPool[freeSlot];
            // reset runs before any field is set, so nothing from the pooled sprite's earlier use
            // carries over.
            item.reset();
            item.tile = freeSlot;
            item.spawnSlot = (short) slot;
            item.posX = x << 8;
            item.posY = y << 8;
            item.template = getTemplate(frameId);
            item.type = id;
            item.bounds = new int[4];
            
            if (data != null) {
                item.targetIndex = data[1];
            }
            
            item.init(params);
            GameScreen.addActor(item);
            return item;
        } catch (Exception ex) {
        }
        return null;
    }

    // Used for reinitializing a sprite at a new location
    static Sprite reinit(Sprite sprite, int id, int frameId, int x, int y, short[] params) {
        sprite.posX = x << 8;
        sprite.posY = y << 8;
        sprite.template = getTemplate(frameId);
        sprite.type = id;
        sprite.bounds = new int[4];
        sprite.init(params);
        GameScreen.addActor(sprite);
        return sprite;
    }

    Sprite(int frameId, int x, int y, int variantValue) {
        bounds = new int[4];
        posX = x << 8;
        posY = y << 8;
        variant = (byte) variantValue;
        type = 99;
        template = getTemplate(frameId);
        drawFlags = 0x80000020;
    }

    final void init(short[] data) {
        int[] intParams = null;
        if (data != null) {
            intParams = new int[data.length];
            for (int i = 0; i < data.length; ++i) {
                intParams[i] = data[i];
            }
        }
        // These types get a 3 by 8 cellFlags grid before applyParams runs.
        switch (this.type) {
        default: {
            break;
        }
        case 50: case 53: case 54: case 55: case 58: case 59: case 60:
        case 64: case 65: case 65539: case 65540: case 65542: case 65545:
        case 196608: {
            this.cellFlags = new byte[3][8];
            break;
        }
        }
        // Car.spawning is used once: the next sprite initialised gets a grid and clears the flag.
        if (Car.spawning == 1) {
            this.cellFlags = new byte[3][8];
            Car.spawning = 0;
        }
        // Receives null when data is null.
        applyParams(intParams);
    }

}
