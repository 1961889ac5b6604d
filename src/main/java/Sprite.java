import javax.microedition.lcdui.Graphics;
/**
 * Positions are fixed point with 8 fractional bits: create, reinit and the four-argument
 * constructor store pixel coordinates shifted left by 8.
 */
public class Sprite extends SoundManager {
    int posX, posY, offsetX, offsetY;
    byte layer;
    int type;
    short hitPoints = 999;
    int visibilityFlags;
    int nodeId = -1, state, frame, scale = 1;
    int uid = -1;
    int[] bounds;
    int params[];
    public boolean inMoveStepwise;             // set while moveStepwise runs, against re-entry
    int velocityX, velocityY;
    int flags;   // packed bit flags
    byte poolSlot = -1;
    short spawnSlot = -1;
    boolean animationEnded;
    static Car player;
    static Sprite hook, boss, anchor, followers[], partner2;
    static int pathPoints[];
    static boolean hitFlags[];
    public static Sprite probe;        // shared scratch sprite that tries a move for another
    Sprite linked;
    static Sprite chasing;
    static int[] scratch = new int[32];   // shared scratch: path helper results, collision boxes, distances
    public byte[][] cellFlags;         // tile values beside, above or below, and under the sprite
    public int code;
    public static int[][] pathData = new int[100][];           // per path: [0] flags, [1] segment count, then segment data
    public static int counter;
    public static int segStartX;        // start and end points of a path segment, set by loadSegment()
    public static int segEndX;
    public static int segStartY;
    public static int segEndY;
    public short pathId = -1;       // path the sprite is on, -1 when off a path
    public short pathSegment;       // current segment of that path
    public int pathX;       // current point on that path
    public int pathY;
    public boolean pathForward;   // true moves toward higher segment indices
    public int pathSpeed;
    public int slopeAccel;
    public static int lastCurveType = -1;
    static int checkpointSlot = -1;
    static int[] tmpRect = new int[4];
    static boolean inUpdateBlocking;
    
    private static final int[] phaseTable = { 0, 1, 0, 1, 0, 2, 1, 1, 0, 1 };
    static int globalIndex = 0;
    private static final boolean[][] laneMasks = { { true, false, true, false, true },
                                            { false, true, false, true, false },
                                            { true, true, true, false, false },
                                            { false, false, true, true, true },
                                            { true, true, false, true, true } };
    static int[][] clippedSegment = new int[2][2];
    byte frameCounter = 0;
    static final byte[][] hullOffsets = { { 0, -20 }, { 0, -18 }, { 1, -17 }, { -1, -21 }, { -1, -18 }, { -2, -19 },
                                          { 2, -18 }, { -15, 33 } };
    static final byte[][] hullPointsA = { { -12, -26 }, { -12, -14 }, { -11, -26 }, { -9, -15 }, { -12, -20 },
                                           { -6, -11 }, { -10, -18 }, { -1, -7 }, { -9, -10 }, { 4, -8 }, { -7, -8 },
                                           { 5, -9 }, { -4, -11 }, { 9, -10 }, { -15, 14 }, { -7, 16 } };
    static final byte[][] hullPointsB = { { -12, -24 }, { -12, -16 }, { -11, -23 }, { -10, -17 }, { -9, -17 },
                                              { -8, -13 }, { -7, -14 }, { -3, -10 }, { -6, -9 }, { -1, -7 },
                                              { -4, -10 }, { 2, -10 }, { -1, -11 }, { 5, -10 }, { -14, 16 },
                                              { -9, 17 } };
    public static int muteDropSound = 0;

    public final void reset() {
        resetBase();
        posX = 0;
        posY = 0;
        offsetX = 0;
        offsetY = 0;
        layer = 0;
        type = 0;
        hitPoints = 999;
        visibilityFlags = 0;
        nodeId = -1;
        state = 0;
        frame = 0;
        scale = 1;
        bounds = null;
        params = null;
        inMoveStepwise = false;
        velocityX = 0;
        velocityY = 0;
        flags = 0;
        poolSlot = -1;
        spawnSlot = -1;
        animationEnded = false;
        linked = null;
        cellFlags = null;
        pathId = -1;
        pathSegment = 0;
        pathX = 0;
        pathY = 0;
        pathForward = false;
        pathSpeed = 0;
        slopeAccel = 0;
        frameCounter = 0;
    }

    /**
     * Clears the static sprite references and arrays and resets {@code checkpointSlot}.
     */
    static void resetStatics() {
        player = null;
        hook = null;
        boss = null;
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
        probe = null;
        checkpointSlot = -1;

    }

    /**
     * Layout is nodeId, posX, posY, offsetX, offsetY, moveFlags, state, frame, an index 8
     * that is never written, currentAnimation, frameIndex, and then params from index 11.
     */
    final int[] saveState() {
        int paramsLen = (params != null) ? params.length : 0;
        int[] data = new int[11 + paramsLen];
        data[0] = this.nodeId;
        data[1] = posX;
        data[2] = posY;
        data[3] = offsetX;
        data[4] = offsetY;
        data[5] = moveFlags;
        data[6] = state;
        // Type 40 always saves state 0, so after a reload it starts again from its first state.
        if (type == 40) data[6] = 0;
        data[7] = frame;
        data[9] = currentAnimation;
        data[10] = frameIndex;
        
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
        offsetX = data[3];
        offsetY = data[4];
        moveFlags = data[5];
        state = data[6];
        frame = data[7];
        // currentAnimation is restored by calling setAnimation instead of being assigned, so anything that
        // call does on entering a state runs again.
        setAnimation(data[9], 0);
        // Reads as many params as this sprite currently has, so the saved array must come from a
        // sprite with at least as many params.
        int paramsLen = (params != null) ? params.length : 0;
        for (int i = 0; i < paramsLen; ++i) {
            params[i] = data[11 + i];
        }
    }

    final void updateVisibility() {
        // Cleared first, so a sprite that returns early below reports no collision.
        visibilityFlags = 0;
        // Skips sprites whose horizontal distance from the player is more than one view width. The
        // width is shifted by 8 to match fixed-point positions.
        if ((player.posX - posX > (GameScreen.viewWidth << 8)) || (player.posX - posX < -(GameScreen.viewWidth << 8))) {
            return;
        }
        if ((type == 44) && (state == 0)) {
            setAnimation(params[0], 0);
        }
        
        // These types supply their own rectangle; all others take the last part of the current
        // template frame. Without one, the rect is an empty box at the sprite's own position.
        tmpRect[0] = tmpRect[2] = posX;
        tmpRect[1] = tmpRect[3] = posY;
        if (type == 37 || type == 38 || type == 40 || type == 39 || type == 43 || type == 57 || type == 47 || type == 48) {
            int[] rect = computeBounds();
            for (int i = 0; i < tmpRect.length; i++) {
                tmpRect[i] = rect[i];
            }
        } else if (template != null) {
            try {
                template.getPartRect(GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0), template.getPartCount(template.getFrameId(GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0))) - 1, tmpRect, moveFlags);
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

        // Bit 1 means the rect overlaps GameScreen.screenRect. Bit 2 means the sprite position lies
        // inside activeRect.
        if (rectsOverlap(tmpRect, GameScreen.screenRect)) {
            visibilityFlags |= 1;
        }

        if (isInRangeOf(posX, posY, GameScreen.activeRect)) {
            visibilityFlags |= 2;
        }

        // These types also set bit 2 when their rect only overlaps activeRect; 43 and 57 then set
        // bit 1 as well.
        if ((type == 47 || type == 43 || type == 57 || type == 48 || type == 40) && rectsOverlap(tmpRect, GameScreen.activeRect)) {
            visibilityFlags |= 2;
            if (type == 43 || type == 57) {
                visibilityFlags |= 1;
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
        int oneExtLeft = 0, oneExtRight = 0, oneExtTop = 0, oneExtBottom = 0;
        int otherExtRight = 0, otherExtLeft = 0, otherExtTop = 0, otherExtBottom = 0;
        
        // Calculate velocity extension (how far the box moves in direction of velocity)
        // Negative velocities extend in negative direction (x0/y0)
        // Positive velocities extend in positive direction (x1/y1)
        if (one.velocityX >= 0) {
            oneExtRight = one.velocityX;
        } else {
            oneExtLeft = one.velocityX;
        }
        if (one.velocityY >= 0) {
            oneExtBottom = one.velocityY;
        } else {
            oneExtTop = one.velocityY;
        }
        
        if (other.velocityX >= 0) {
            otherExtRight = other.velocityX;
        } else {
            otherExtLeft = other.velocityX;
        }
        if (other.velocityY >= 0) {
            otherExtBottom = other.velocityY;
        } else {
            otherExtTop = other.velocityY;
        }
        
        // Calculate swept bounds for the first sprite
        int oneLeft = one.bounds[0] + one.posX + oneExtLeft;
        int oneRight = one.bounds[2] + one.posX + oneExtRight;
        int oneTop = one.bounds[1] + one.posY + oneExtTop;
        int oneBottom = one.bounds[3] + one.posY + oneExtBottom;
        
        // Calculate swept bounds for the second sprite
        int otherLeft = other.bounds[0] + other.posX + otherExtLeft;
        int otherRight = other.bounds[2] + other.posX + otherExtRight;
        int otherTop = other.bounds[1] + other.posY + otherExtTop;
        int otherBottom = other.bounds[3] + other.posY + otherExtBottom;
        
        return boxesOverlap(oneLeft, oneTop, oneRight, oneBottom, otherLeft, otherTop, otherRight, otherBottom);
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
     * success the point goes into the shared scratch[0..1], which the next call overwrites.
     */
    public static boolean computeIntersection(int x3, int y3, int x4, int y4,
                                                  int x5, int y5, int x6, int y6) {
        long dx1 = x3 - x4;
        long dy1 = y3 - y4;
        long dx2 = x5 - x6;
        long dy2 = y5 - y6;
        long cross1 = (long) x4 * y3 - (long) x3 * y4;
        long cross2 = (long) x6 * y5 - (long) x5 * y6;
        dx1 <<= 8;
        dy1 <<= 8;
        dx2 <<= 8;
        dy2 <<= 8;
        cross1 <<= 8;
        cross2 <<= 8;
        // Two vertical lines never give a point, even if they lie on top of each other.
        if (dx1 == 0L && dx2 == 0L) {
            return false;
        }

        // Special case 1: first segment is vertical, second is horizontal
        if (dx1 == 0L && dy2 == 0L && isBetween(x3, x5, x6) && isBetween(y5, y3, y4)) {
            scratch[0] = x3;
            scratch[1] = y5;
            return true;
        }
        
        // Special case 2: first segment is horizontal, second is vertical
        if (dy1 == 0L && dx2 == 0L && isBetween(x5, x3, x4) && isBetween(y3, y5, y6)) {
            scratch[0] = x5;
            scratch[1] = y3;
            return true;
        }
        
        // General intersection calculation
        long det = dx2 * dy1 - dx1 * dy2;
        
        // A zero determinant means the lines are parallel. In the general case below, the point is
        // not checked against either segment's range.
        if (dx2 * dy1 == dx1 * dy2) {
            return false;
        }

        long xNum = dx2 * cross1 - dx1 * cross2;
        long cross1Det = cross1 * det;
        long cross2Det = cross2 * det;
        long y;
        
        if (dy2 != 0L || dx2 == 0L) {
            if (dy1 == 0L && dx1 != 0L) {
                y = (dy1 * xNum - cross1Det) / (dx1 * det);
            } else if (dx1 != 0L) {
                y = (dy1 * xNum - cross1Det) / (dx1 * det);
            } else {
                y = (dy2 * xNum - cross2Det) / (dx2 * det);
            }
        } else {
            y = (dy2 * xNum - cross2Det) / (dx2 * det);
        }
        
        scratch[0] = (int)(xNum / det);
        scratch[1] = (int)y;
        return true;
    }
    /**
     * Estimates sqrt(dx*dx + dy*dy) as (246*larger + 102*smaller) >> 8. For example, dx=3 and dy=4
     * gives (984 + 306) >> 8 = 5.
     */
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int smaller, larger;
        if (dx < dy) {
            smaller = dx;
            larger = dy;
        } else {
            smaller = dy;
            larger = dx;
        }
        return (((larger << 8) + (larger << 3) - (larger << 4) - (larger << 1) + (smaller << 7) - (smaller << 5) + (smaller << 3) - (smaller << 1)) >> 8);
    }
    /**
     * Bit 0 of moveFlags picks which key mask is tested. isForwardKeyDown is the same test with the
     * masks swapped.
     */
    public boolean isBackKeyDown(boolean held) {
        int i = held ? GameScreen.keysHeld : GameScreen.keysPressed;
        if ((moveFlags & 1) == 0) {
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
    public boolean isForwardKeyDown(boolean held) {
        int i = held ? GameScreen.keysHeld : GameScreen.keysPressed;
        if ((moveFlags & 1) != 0) {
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
            moveFlags = 0x02000000;
            code = 123;
            flags |= 0x80000000;
        }
    }

    /**
     * Returns null when no actor slot is free or when any step throws.
     */
    static Sprite create(int type, int templateId, int x, int y, short[] params) {
        try {
            int triggerSlot = -1;
            short[] data = null;

            byte freeSlot = GameScreen.findFreeSlot();
            if (freeSlot == -1) return null;

            if (params != null) {
                // Builds the object record as 7 header shorts followed by a copy of params.
                data = new short[params.length + 5 + 2];
                data[0] = 2; 
                // Each call uses a new id of 20000 plus spawnSerial, and the same id becomes the
                // sprite's nodeId.
                data[1] = (short) (20000 + GameScreen.spawnSerial++);
                data[2] = (short) templateId;
                data[3] = data[1];
                data[4] = (short) x;
                data[5] = (short) y;
                data[6] = 1;
                for (int i = 7; i < data.length; ++i) {
                    data[i] = params[i - 5 - 2];
                }
                // Only the first 15 triggers entries are searched. When all are taken, spawnSlot
                // stays -1 and the sprite is still created.
                for (int j = 0; j < 15; ++j) {
                    if (GameScreen.triggers[j] == null) {
                        GameScreen.triggers[j] = data;
                        triggerSlot = j;
                        GameScreen.triggerCount++;
                        break;
                    }
                }
            }

            Sprite item = GameScreen.objectPool[freeSlot];
            // reset runs before any field is set, so nothing from the pooled sprite's earlier use
            // carries over.
            item.reset();
            item.poolSlot = freeSlot;
            item.spawnSlot = (short) triggerSlot;
            item.posX = x << 8;
            item.posY = y << 8;
            item.template = getTemplate(templateId);
            item.type = type;
            item.bounds = new int[4];
            
            if (data != null) {
                item.nodeId = data[1];
            }
            
            item.init(params);
            GameScreen.addDynamicActor(item);
            return item;
        } catch (Exception ex) {
        }
        return null;
    }

    // Sets up a new sprite as a level actor at (x, y)
    static Sprite reinit(Sprite sprite, int type, int templateId, int x, int y, short[] params) {
        sprite.posX = x << 8;
        sprite.posY = y << 8;
        sprite.template = getTemplate(templateId);
        sprite.type = type;
        sprite.bounds = new int[4];
        sprite.init(params);
        GameScreen.addLevelActor(sprite);
        return sprite;
    }

    Sprite(int templateId, int x, int y, int drawLayer) {
        bounds = new int[4];
        posX = x << 8;
        posY = y << 8;
        layer = (byte) drawLayer;
        type = 99;
        template = getTemplate(templateId);
        moveFlags = 0x80000020;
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

    /**
     * Sets up per-type state from spawn parameters. In most kinds params[0] is the horizontal flip
     * flag passed to applyFlip.
     */
    final void applyParams(int[] params) {
        switch (type) {
            case Integer.MIN_VALUE:
            case 41:
            case 51:
            case 62:
                applyFlip(params[0]);
                // These kinds keep the caller's array itself, not a copy. Only kind 51 touches
                // state, choosing 0 or 2 from this.params[1].
                this.params = params;
                layer = (byte) this.params[2];
                if (type == 51) {
                    if (this.params[1] == 0) {
                        state = 0;
                        return;
                    }
                    state = 2;
                }
                return;
            case 37:
            case 38:
            case 39:
            case 40:
                {
                    // this.params must be assigned before computeBounds, which reads it for these
                    // kinds: the size at this.params[0..1] for 37/38 and the box at this.params[3..6] for 40.
                    this.params = params;
                    computeBounds();
                    return;
                }
            case 42:
                loadStats(params);
                flags |= 0x42000;
                return;
            case 44:
                this.params = new int[10];
                // params must have no more than 10 entries. this.params[4] and this.params[6] are then converted
                // to fixed point, and this.params[7..8] keep the spawn position.
                for (int i = 0; i < params.length; i++) {
                    this.params[i] = params[i];
                }
                this.params[4] = this.params[4] << 8;
                this.params[6] = this.params[6] << 8;
                this.params[7] = posX;
                this.params[8] = posY;
                layer = 9;
                flags |= 1;
                if (this.params[0] == 15) {
                    moveFlags |= 0x40000000;
                }
                return;
            case 45:
                state = 1;
                this.params = new int[4];
                // this.params[1..2] keep the spawn position, and this.params[3] starts at 0.
                this.params[0] = params[1];
                this.params[1] = posX;
                this.params[2] = posY;
                this.params[3] = 0;
                layer = (byte) params[2];
                flags |= 1;
                return;
            case 48:
                state = 0;
                this.params = new int[16];
                // Builds a box of size params[3] x params[4], shifted back from posX,posY by half of
                // params[1..2] plus half the size. For example, params[1] = 0 and params[3] = 20
                // put this.params[0] at posX - 2560 and this.params[2] at posX + 2560.
                this.params[0] = posX - ((params[1] << 8) + (params[3] << 8)) / 2;
                this.params[1] = posY - ((params[2] << 8) + (params[4] << 8)) / 2;
                this.params[2] = this.params[0] + (params[3] << 8);
                this.params[3] = this.params[1] + (params[4] << 8);
                this.params[4] = 1;
                this.params[6] = 0;
                this.params[5] = params[5];
                this.params[8] = 120;
                this.params[9] = 76;
                this.params[10] = 0;
                this.params[11] = 0;
                this.params[12] = 120;
                this.params[13] = 0;
                this.params[14] = 0;
                this.params[15] = 0;
                layer = (byte) params[6];
                // Only the most recently set-up lever is kept here.
                partner2 = this;
                return;
            case 50:
                state = 0;
                this.params = new int[4];
                this.params[0] = posX + (params[1] << 8);
                this.params[1] = posY + (params[2] << 8);
                this.params[2] = this.params[0] + (params[3] << 8);
                this.params[3] = this.params[1] + (params[4] << 8);
                layer = (byte) params[5];
                code = 115;
                moveFlags |= 0x40000000;
                return;
            case 52:
                state = 0;
                applyFlip(params[0]);
                this.params = params;
                layer = (byte) this.params[2];
                return;
            case 53:
                state = 0;
                this.params = new int[7];
                this.params[0] = posX + (params[1] << 8);
                this.params[1] = posY + (params[2] << 8);
                this.params[2] = this.params[0] + (params[3] << 8);
                this.params[3] = this.params[1] + (params[4] << 8);
                this.params[4] = params[5];
                this.params[5] = params[6];
                // Direction flag 0 makes the speed negative: params[7] = 3 gives -768, and any
                // other flag gives 768.
                if (this.params[5] == 0) {
                    this.params[6] = -(params[7] << 8);
                } else {
                    this.params[6] = params[7] << 8;
                }
                layer = (byte) params[8];
                return;
            case 54:
                applyFlip(params[0]);
                this.params = new int[params.length];
                System.arraycopy(params, 0, this.params, 0, params.length);
                state = 0;
                return;
            case 55:
                state = 0;
                this.params = new int[30];
                this.params[0] = params[1];
                layer = 19;
                code = 82;
                moveFlags |= 0x40000000;
                moveFlags |= 0x80000000;
                this.params[1] = 6;
                this.params[25] = 0;
                return;
            case 56:
                applyFlip(params[0]);
                this.params = new int[params.length];
                System.arraycopy(params, 0, this.params, 0, params.length);
                layer = (byte) params[2];
                state = 0;
                moveFlags |= 0x40000000;
                return;
            case 58:
            case 59:
            case 65540:
                state = 1;
                this.params = new int[params.length];
                System.arraycopy(params, 0, this.params, 0, params.length);
                return;
            case 60:
                state = 0;
                this.params = new int[params.length];
                System.arraycopy(params, 0, this.params, 0, params.length);
                return;
            case 61:
                applyFlip(params[0]);
                this.params = new int[4];
                // params must have no more than 4 entries, or the copy throws. this.params[2] and this.params[3]
                // are then overwritten with the position in whole units.
                System.arraycopy(params, 0, this.params, 0, params.length);
                layer = -10;
                this.params[2] = posX >> 8;
                this.params[3] = posY >> 8;
                return;
            case 63:
                state = 0;
                this.params = new int[1];
                this.params[0] = params[0];
                layer = 30;
                return;
            case 64:
                state = 0;
                this.params = new int[1];
                this.params[0] = params[0];
                layer = 30;
                return;
            case 65:
                // Only code changes here; this.params, state and layer keep their prior values.
                code = 115;
                break;
            case 65537:
                this.params = new int[10];
                this.params[0] = params[1];
                // Integer division truncates toward zero, so 200 becomes 190 and -7 becomes -6.
                this.params[1] = params[2] * 95 / 100;
                this.params[2] = params[3] * 95 / 100;
                this.params[8] = params[5];
                this.params[9] = params[6];
                applyFlip(params[0]);
                // Effect kinds 0..7, 16..23 and 57..64 map to this.params[3] 52..59 by their position in
                // the band, e.g. 19 → 55 and 60 → 55. Kinds 54 and 55 both map to 54. Kinds
                // outside every band leave this.params[3..5] at 0.
                if (this.params[0] >= 0 && this.params[0] <= 7 || this.params[0] >= 16 && this.params[0] <= 23
                        || this.params[0] >= 57 && this.params[0] <= 64 || this.params[0] == 54 || this.params[0] == 55) {
                    if (this.params[0] >= 0 && this.params[0] <= 7) {
                        this.params[3] = 52 + (this.params[0] - 0);
                    } else if (this.params[0] >= 16 && this.params[0] <= 23) {
                        this.params[3] = 52 + (this.params[0] - 16);
                    } else if (this.params[0] >= 57 && this.params[0] <= 64) {
                        this.params[3] = 52 + (this.params[0] - 57);
                    } else if (this.params[0] == 54 || this.params[0] == 55) {
                        this.params[3] = 54;
                    }
                    // this.params[4] is the kind plus 8, except for 54 and 55, which keep their own
                    // value. Kinds 16 and 20 then override this.params[3] and this.params[5].
                    if (this.params[0] != 54 && this.params[0] != 55) {
                        this.params[4] = this.params[0] + 8;
                    } else {
                        this.params[4] = this.params[0];
                    }
                    this.params[5] = 16;
                    if (this.params[0] == 16 || this.params[0] == 20) {
                        this.params[3] = 4;
                        this.params[5] = 0;
                    }
                } else if (this.params[0] >= 32 && this.params[0] <= 39) {
                    this.params[3] = 60 + (this.params[0] - 32);
                    // Later tests win, so a negative this.params[1] gives 64 even when this.params[2] is
                    // positive.
                    if (this.params[2] > 0) {
                        this.params[3] = 66;
                    }
                    if (this.params[1] < 0) {
                        this.params[3] = 64;
                    }
                    this.params[4] = this.params[0];
                    this.params[5] = 16;
                } else if (this.params[0] >= 40 && this.params[0] <= 47) {
                    this.params[3] = 4;
                    this.params[4] = this.params[0];
                    this.params[5] = 0;
                }
                this.params[6] = 1;
                layer = (byte) params[4];
                return;
            case 65538:
                applyFlip(params[0]);
                this.params = new int[params.length];
                System.arraycopy(params, 0, this.params, 0, params.length);
                state = 0;
                moveFlags |= 0x40000000;
                flags |= 0x40000;
                return;
            case 65539:
                state = 0;
                this.params = new int[30];
                this.params[0] = params[1];
                layer = 19;
                code = 82;
                this.params[25] = 0;
                return;
            case 65542:
                {
                    state = 1024;
                    applyFlip(params[0]);
                    this.params = new int[25];
                    this.params[0] = posX + (params[2] << 8);
                    this.params[1] = posY + (params[3] << 8);
                    this.params[2] = this.params[0] + (params[4] << 8);
                    this.params[3] = this.params[1] + (params[5] << 8);
                    // 15360 is 60 << 8, so the inner span is inset 60 units from each side. With a
                    // width param of 100 the inset edges cross (60 + 60 > 100), and the full span
                    // is used instead; a width of 200 leaves an inner span of 80.
                    int innerLeft = this.params[0] + 15360;
                    int innerRight = this.params[2] - 15360;
                    if (innerLeft < innerRight) {
                        this.params[4] = innerLeft;
                        this.params[5] = innerRight;
                    } else {
                        this.params[4] = this.params[0];
                        this.params[5] = this.params[2];
                    }
                    this.params[6] = 0;
                    this.params[7] = posY;
                    this.params[16] = params[7];
                    this.params[17] = params[8];
                    this.params[18] = params[9];
                    this.params[21] = 0;
                    // Only variant 13 fills the frame table; other values leave this.params[8..15] and
                    // this.params[22..24] at zero.
                    switch (params[1]) {
                        case 13:
                            this.params[8] = 13;
                            this.params[9] = 14;
                            this.params[10] = 15;
                            this.params[11] = 16;
                            this.params[12] = 17;
                            this.params[13] = 18;
                            this.params[14] = 28;
                            this.params[15] = 32;
                            this.params[22] = 53;
                            this.params[23] = 54;
                            this.params[24] = 55;
                            break;
                        default:
                            break;
                    }
                    if (this.params[18] > 3) {
                        code |= 0x80;
                    }
                    layer = (byte) params[6];
                    flags |= 0x240000;
                    return;
                }
            case 65543:
                state = 1;
                applyFlip(params[0]);
                this.params = new int[10];
                this.params[0] = params[1];
                this.params[1] = 0;
                this.params[2] = 0;
                this.params[3] = 0;
                this.params[4] = 256;
                this.params[5] = 0;
                this.params[6] = 0;
                // params needs either exactly 3 entries or at least 6; a length of 4 or 5 would
                // throw here.
                if (params.length > 3) {
                    this.params[7] = params[3];
                    this.params[8] = params[4];
                    this.params[9] = params[5];
                }
                layer = (byte) params[2];
                return;
            case 65545:
                state = 1;
                applyFlip(params[0]);
                this.params = new int[5];
                this.params[0] = posX + (params[2] << 8);
                this.params[1] = posY + (params[3] << 8);
                this.params[2] = this.params[0] + (params[4] << 8);
                this.params[3] = this.params[1] + (params[5] << 8);
                this.params[4] = 0;
                layer = (byte) params[6];
                return;
            case 65547:
                moveFlags |= 0x40800000;
                // Only the most recently set-up hook is kept here.
                hook = this;
                this.params = new int[5];
                // params must have no more than 5 entries, or the copy throws.
                System.arraycopy(params, 0, this.params, 0, params.length);
                layer = 21;
                return;
            case 65548:
                {
                    state = 1024;
                    applyFlip(params[0]);
                    this.params = new int[25];
                    this.params[0] = posX + (params[2] << 8);
                    this.params[1] = posY + (params[3] << 8);
                    this.params[2] = this.params[0] + (params[4] << 8);
                    this.params[3] = this.params[1] + (params[5] << 8);
                    int innerLeft = this.params[0] + 15360;
                    int innerRight = this.params[2] - 15360;
                    if (innerLeft < innerRight) {
                        this.params[4] = innerLeft;
                        this.params[5] = innerRight;
                    } else {
                        this.params[4] = this.params[0];
                        this.params[5] = this.params[2];
                    }
                    this.params[6] = 0;
                    this.params[7] = posY;
                    this.params[16] = params[7];
                    this.params[17] = params[8];
                    this.params[18] = params[9];
                    this.params[21] = 0;
                    // Only variant 5 fills the frame table; other values leave this.params[8..15] at
                    // zero.
                    switch (params[1]) {
                        case 5:
                            this.params[8] = 5;
                            this.params[9] = 6;
                            this.params[10] = 7;
                            this.params[11] = 8;
                            this.params[12] = 9;
                            this.params[13] = 10;
                            this.params[14] = 27;
                            this.params[15] = 31;
                            break;
                        default:
                            break;
                    }
                    if (this.params[18] > 3) {
                        code |= 0x80;
                    }
                    layer = (byte) params[6];
                    flags |= 0x240000;
                    // continues as the 65542 kind once set up
                    type = 65542;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Bit 0x400000 tracks value >= 10, and the active bit 0x200000 tracks odd values. A value of
     * 11 sets both; 10 sets only the first and leaves the sprite inactive.
     */
    final void setStateFlags(int value) {
        if (value >= 10) {
            moveFlags |= 0x400000;
        } else {
            moveFlags &= ~0x400000;
        }
        if ((value & 1) == 0) {
            moveFlags &= ~0x200000;
            return;
        }
        moveFlags |= 0x200000;
    }

    final void activate() {
        moveFlags |= 0x200000;
    }

    /**
     * Clears the active bit and bit 30; the mask 0xbfffffff removes 0x40000000.
     */
    final void deactivate() {
        moveFlags &= ~0x200000;
        moveFlags &= 0xbfffffff;
        // The carried sprite's state is reset through GameScreen.heldActor before that reference is
        // cleared, and resetScrollLimits runs only once nothing is carried.
        if (type == 40 && state == 1 && GameScreen.heldActor == this) {
            GameScreen.heldActor.state = 0;
            GameScreen.heldActor = null;
            resetScrollLimits();
        }
    }

    final boolean isActivated() {
        if ((moveFlags & 0x200000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Bounds are recomputed because updateOffsets mirrors offsetX by this bit. applyFlip below
     * leaves bounds unchanged.
     */
    public final void setFlipX(boolean flip) {
        if (flip) {
            moveFlags |= 1;
        } else {
            moveFlags &= ~1;
        }
        computeBounds();
    }

    final void applyFlip(int flip) {
        if (flip == 1) {
            moveFlags |= 1;
            return;
        }
        moveFlags &= ~1;
    }

    /**
     * Clamps to the last frame. With zero frames this returns -1, which updateOffsets skips.
     */
    public final int getFrameIndex() {
        if (frameIndex >= getFrameCount()) {
            return getFrameCount() - 1;
        }
        return frameIndex;
    }

    /**
     * Bit 0 of moveFlags mirrors the X offset and bit 1 mirrors the Y offset. Offsets are stored
     * in fixed point.
     */
    final void updateOffsets() {
        if (currentAnimation >= 0 && getFrameIndex() >= 0) {
            int k = super.template.animFrameStart[currentAnimation] + getFrameIndex();
            offsetX = super.template.frameOffsetsX[k] << 8;
            if ((moveFlags & 1) != 0) {
                offsetX = -offsetX;
            }
            offsetY = super.template.frameOffsetsY[k] << 8;
            if ((moveFlags & 2) != 0) {
                offsetY = -offsetY;
            }
        }
    }

    /**
     * The result is in fixed point. Kinds 37/38 size the box from params[0..1], and 39 uses a fixed
     * 20-unit square (5120 = 20 << 8). Kinds 43/47/57/48 copy an absolute box from params[0..3].
     * Without a template, other kinds leave bounds unchanged.
     */
    final int[] computeBounds() {
        if (type != 37 && type != 38) {
            if (type == 40) {
                bounds[0] = posX + (params[3] << 8);
                bounds[1] = posY + (params[4] << 8);
                bounds[2] = bounds[0] + (params[5] << 8);
                bounds[3] = bounds[1] + (params[6] << 8);
            } else if (type == 39) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + 5120;
                bounds[3] = posY + 5120;
            } else if (type != 43 && type != 47 && type != 57 && type != 48) {
                if (super.template != null) {
                    updateOffsets();
                    // The listed kinds and flag 0x80000 use part 0 shifted by the sprite offset.
                    // All other kinds use the last part of the frame without the offset.
                    if (type != 196608 && type != 44 && type != 45 && type != 65543 && type != 65538 && type != 65539 && type != 53
                            && type != 54 && type != 65542 && type != 55 && type != 60 && (flags & 0x80000) == 0) {
                        super.template.getPartRect(GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0), super.template.getPartCount(super.template.getFrameId(GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0))) - 1, bounds, moveFlags);
                        // Turns width and height into right and bottom edges.
                        bounds[2] += bounds[0];
                        bounds[3] += bounds[1];
                    } else {
                        super.template.getPartRect(GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0), 0, bounds, moveFlags);
                        bounds[2] += bounds[0];
                        bounds[3] += bounds[1];
                        // Subtracting the negation adds the offset in whole units before the
                        // shift; e.g. an offsetX of 768 moves both edges by 3.
                        bounds[0] -= -(offsetX >> 8);
                        bounds[2] -= -(offsetX >> 8);
                        bounds[1] -= -(offsetY >> 8);
                        bounds[3] -= -(offsetY >> 8);
                    }
                    bounds[0] <<= 8;
                    bounds[2] <<= 8;
                    bounds[1] <<= 8;
                    bounds[3] <<= 8;
                }
            } else {
                bounds[0] = params[0];
                bounds[1] = params[1];
                bounds[2] = params[2];
                bounds[3] = params[3];
            }
        } else {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[0] << 8);
            bounds[3] = posY + (params[1] << 8);
        }
        return bounds;
    }

    final void computeBoundsFor(int part) {
        if (super.template != null) {
            updateOffsets();
            super.template.getPartRect(GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0), part, bounds, moveFlags);
            bounds[2] += bounds[0];
            bounds[3] += bounds[1];
            bounds[0] -= -(offsetX >> 8);
            bounds[2] -= -(offsetX >> 8);
            bounds[1] -= -(offsetY >> 8);
            bounds[3] -= -(offsetY >> 8);
            bounds[0] <<= 8;
            bounds[2] <<= 8;
            bounds[1] <<= 8;
            bounds[3] <<= 8;
        }
    }

    final void computeBoundsSimple() {
        if (super.template != null) {
            super.template.getPartRect(GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0), super.template.getPartCount(super.template.getFrameId(GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0))) - 1, bounds, moveFlags);
            bounds[2] += bounds[0];
            bounds[3] += bounds[1];
            bounds[0] <<= 8;
            bounds[2] <<= 8;
            bounds[1] <<= 8;
            bounds[3] <<= 8;
        }
    }

    final void computeBoundsUnchecked(int[] rect) {
        if (super.template != null) {
            super.template.getFrameRect(rect, GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0), 0, 0, moveFlags);
            // Unlike computeBoundsSimple, the frame rect is placed relative to posX and posY.
            rect[0] = posX + (rect[0] << 8);
            rect[2] = posX + (rect[2] << 8);
            rect[1] = posY + (rect[1] << 8);
            rect[3] = posY + (rect[3] << 8);
        }
    }

    static SpriteTemplate getTemplate(int index) {
        // Valid indices are 0..100 inclusive; any other index yields null.
        if (index >= 0 && index <= 100) {
            return GameScreen.sprites[index];
        }
        return null;
    }

    // 2139062143 means no limit
    public final void accelerateY(int acc, boolean stopAtZero, int limit) {
        // If the sprite is already faster than the limit, this returns without accelerating or
        // clamping.
        if (limit != 2139062143 && Math.abs(this.velocityY) > limit) {
            return;
        }
        int prev = this.velocityY;
        // Acceleration follows the current direction, with velocityY 0 counted as positive. With
        // stopAtZero, a sign change caused by a negative acc stops at 0 instead of reversing.
        this.velocityY += this.velocityY >= 0 ? acc : -acc;
        if (stopAtZero && this.velocityY * prev < 0) {
            this.velocityY = 0;
        }
        if (limit != 2139062143) {
            if (this.velocityX > limit) {
                this.velocityX = limit;
            }
            if (this.velocityX < -limit) {
                this.velocityX = -limit;
            }
        }
    }

    public final void accelerateX(int acc, boolean forward, boolean stopAtZero, int limit) {
        // Speed already beyond the limit is left unchanged, e.g. a limit of 512 with velocityX at 600.
        if (limit != 2139062143 && Math.abs(velocityX) > limit) {
            return;
        }
        // sign true pushes toward the facing (bit 0 clear means positive velocityX), and false pushes
        // against it. stopAtZero keeps velocityX from pointing opposite the facing, so braking stops at 0.
        if (forward) {
            if ((moveFlags & 1) == 0) {
                velocityX += acc;
                if (stopAtZero && velocityX < 0) {
                    velocityX = 0;
                }
            } else {
                velocityX -= acc;
                if (stopAtZero && velocityX > 0) {
                    velocityX = 0;
                }
            }
        } else if ((moveFlags & 1) == 0) {
            velocityX -= acc;
            if (stopAtZero && velocityX < 0) {
                velocityX = 0;
            }
        } else {
            velocityX += acc;
            if (stopAtZero && velocityX > 0) {
                velocityX = 0;
            }
        }
        if (limit != 2139062143) {
            if (velocityX > limit) {
                velocityX = limit;
            }
            if (velocityX < -limit) {
                velocityX = -limit;
            }
        }
    }

    /**
     * Sprites that are not interactive, or for which tryInteract returns true, skip their update.
     * Kinds without a case, and 56, do nothing here.
     */
    void act() {
        if (!GameScreen.isActive(this)) {
            return;
        }
        if (tryInteract()) {
            return;
        }
        switch (type) {
            case Integer.MIN_VALUE:
                playDefault();
                return;
            case 37:
                updateTrigger(false);
                return;
            case 38:
                updateTrigger(true);
                return;
            case 39:
                updateConditionTrigger();
                return;
            case 40:
                updateCameraZone();
                return;
            case 41:
                updateTouchAnimation();
                return;
            case 42:
                updateSway();
                return;
            case 44:
                updatePlatform();
                return;
            case 45:
                updateGrabber();
                return;
            case 48:
                updateTracking();
                return;
            case 49:
            case 1073741824:
                updateEffect();
                return;
            case 50:
                updateRoller();
                return;
            case 51:
                updateCheckpoint();
                break;
            case 52:
                updateRingBox();
                return;
            case 53:
                updateBounce();
                return;
            case 54:
                updateHazard();
                return;
            case 55:
                update();
                return;
            case 56:
                return;
            case 58:
                updateEncounter();
                return;
            case 59:
                updateGuard();
                return;
            case 60:
                updateAnchor();
                return;
            case 61:
                updateParallax();
                return;
            case 62:
                updateSwitch();
                return;
            case 63:
                updateEmitter();
                return;
            case 64:
                updateFall();
                return;
            case 65:
                updateProjectile();
                return;
            case 65537:
                alignWithPlayer();
                return;
            case 65538:
                updateBreakable();
                return;
            case 65539:
                updateBeamBoss();
                return;
            case 65542:
                updateState();
                return;
            case 65543:
                moveStep();
                return;
            case 65545:
                updateJumper();
                return;
            case 65547:
                steer(null);
                return;
            default:
                break;
        }
    }

    void draw() 
    {
        if ((super.template == null) && (type != 43) && (type != 47) && (type != 57))
            return;

        if ((moveFlags & 0x800000) != 0)
            return;

        if ((moveFlags & 0x40000) != 0)
            return;

        if ((type == 55) && (GameScreen.paused))
            return;

        // Blinks on odd frames once params[3] reaches 3/5 of player.params[22], e.g. 60 when that
        // is 100.
        if (((type == 65543) && (params[2] == 1) && ((GameScreen.frameCount % 2) == 1) && (params[3] >= ((player.params[22] * 3) / 5))) || (((type == 65542) && ((currentAnimation == 30) || (currentAnimation == 29)) && ((GameScreen.frameCount % 2) == 1))))
            return;

        if (type == 42) {
            drawSprite(GameScreen.graphics);
            return;
        }

        // Fixed-point position to pixels, minus the layer origin, plus the clip offset.
        int x = (posX >> 8) - (SoundManager.getLayerX(1) - GameScreen.clipX);
        int y = (posY >> 8) - (SoundManager.getLayerY(1) - GameScreen.clipY);

        if ((type != 65543) || (params[5] != 1))
            setPosition(x, y);

        if ((type == 48) && (params[11] == 1))
            drawStatus();

        if ((type == 48) && ((state == 0) || (state == 3)))
            return;

        if ((type == 196608) && (hook != null) && (hook.state != 0))
            Sprite.drawLinks();

        int i;
        
        if ((type == 61) && ((boss.state == 23) || (boss.state == 24) || (boss.state == 25) || (boss.state == 26) || (boss.state == 14) || (boss.state == 15) || (boss.state == 16) || (boss.state == 29) || (boss.state == 30) || (boss.state == 31))) {
            GameScreen.sprites[30].drawFrame(GameScreen.graphics, 34, 0, (boss.params[21] >> 8) - GameScreen.cameraX + 63, 175, 0, 0, 0);
        }
        
        render();

        if ((type == 45) && (state == 4)) {
            // (params[0] - params[3] / 2 + 1) / 3, e.g. 40 and 10 give 12; integer division
            // truncates.
            i = (params[0] - (params[3] / 2) + 1) / 3;
            GameScreen.fonts[0].drawString(GameScreen.graphics, "" + i, screenX - 5, screenY - 45, 0);
        } else if ((type == 65542) && ((state == 256) || (state == 512)) && (params[18] >= 1)) {
            GameScreen.fonts[0].drawString(GameScreen.graphics, "" + params[18], screenX - 5, screenY + (bounds[1] >> 8) - 20, 0);
        } else if ((type == 65539) && (state == 4)) {
            if (params[16] != -1) {
                GameScreen.setColor(16711680);
                GameScreen.drawLine((params[5] >> 8) - GameScreen.cameraX, (params[6] >> 8) - GameScreen.cameraY, params[16] - GameScreen.cameraX, params[17] - GameScreen.cameraY);
                GameScreen.drawLine((params[5] >> 8) - GameScreen.cameraX + 1, (params[6] >> 8) - GameScreen.cameraY, params[16] - GameScreen.cameraX + 1, params[17] - GameScreen.cameraY);
            }

            if (params[25] == 0)
                GameScreen.sprites[14].drawFrame(GameScreen.graphics, 28, GameScreen.frameCount % 3, params[16] - GameScreen.cameraX, params[17] - GameScreen.cameraY, 0, 0, 0);
            else if (params[25] == 1)
                GameScreen.sprites[14].drawFrame(GameScreen.graphics, 27, GameScreen.frameCount % 3, params[16] - GameScreen.cameraX, params[17] - GameScreen.cameraY, 0, 0, 0);

            if ((params[25] == 1) && (params[18] != -1)) {
                GameScreen.setColor(16711680);
                GameScreen.drawLine((params[5] >> 8) - GameScreen.cameraX, (params[6] >> 8) - GameScreen.cameraY, params[18] - GameScreen.cameraX, params[19] - GameScreen.cameraY);
                GameScreen.drawLine((params[5] >> 8) - GameScreen.cameraX + 1, (params[6] >> 8) - GameScreen.cameraY, params[18] - GameScreen.cameraX + 1, params[19] - GameScreen.cameraY);

                GameScreen.sprites[14].drawFrame(GameScreen.graphics, 27, GameScreen.frameCount % 3, params[18] - GameScreen.cameraX, params[19] - GameScreen.cameraY, 0, 0, 0);
            }
        } else if ((type == 65539) && (state == 16) && (player.posY <= 56832)) {
            if (params[12] >= 0) {
                y = 140;
                x = posX < 0 ? 10 : 230;
                GameScreen.sprites[22].drawFrame(GameScreen.graphics, 35, params[12], x, y, 0, 0, 0);
            }
        } else if ((type == 65539) && ((state == 7) || (state == 8) || (state == 9) || (state == 11) || (state == 10) || (state == 6))) {
            if (state == 9)
                GameScreen.sprites[22].drawFrame(GameScreen.graphics, 32, params[11] % 4, screenX, screenY - 20, 0, 0, 0);

            // The y is screenY in state 6, otherwise a fixed row.
            GameScreen.sprites[14].drawFrame(GameScreen.graphics, 15, params[11] % 18, screenX, state == 6 ? screenY : 60, 0, 0, 0);
            // Each draw advances params[11], so the frame shown depends on how often this runs.
            params[11]++;
        }

        if ((type == 65539) && ((state == 36) || (state == 38))) {

            // pathPoints[0..6] hold x values in 1/256 pixels and pathPoints[7] the shared y, so
            // the array needs at least 8 slots and hitFlags 7.
            for (i = 0; i < 7; i++)
                GameScreen.sprites[14].drawFrame(GameScreen.graphics, 16, GameScreen.frameCount % 3, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);
        }

        // Red lines drawn down from each flagged point.
        if ((type == 65539) && ((state == 37) || ((state == 38) && (player.params[17] == 50)))) {
            GameScreen.setColor(16711680);
            // Drawing also writes player.params[20] while this state lasts.
            player.params[20] = 20000 - GameScreen.frameDelta;

            for (i = 0; i < 7; i++) {
                if (hitFlags[i]) {
                    // The end points always draw the line; inner points draw it only when
                    // params[11] % 38 is above 18, e.g. 50 gives 12 and shows frame 30 only.
                    if ((i == 0) || (i == 6) || ((params[11] % 38) < 0) || ((params[11] % 38) > 18)) {
                        GameScreen.drawLine((pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, (pathPoints[i] >> 8) - GameScreen.cameraX, (GameScreen.heldActor.bounds[1] >> 8) + 222 - GameScreen.cameraY);
                        GameScreen.drawLine(((pathPoints[i] >> 8) - GameScreen.cameraX) + 1, (pathPoints[7] >> 8) - GameScreen.cameraY, ((pathPoints[i] >> 8) - GameScreen.cameraX) + 1, (GameScreen.heldActor.bounds[1] >> 8) + 222 - GameScreen.cameraY);
                        GameScreen.sprites[14].drawFrame(GameScreen.graphics, 30, 0, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);
                        GameScreen.sprites[14].drawFrame(GameScreen.graphics, 27, GameScreen.frameCount % 3, (pathPoints[i] >> 8) - GameScreen.cameraX, (GameScreen.heldActor.bounds[1] >> 8) + 222 - GameScreen.cameraY, 0, 0, 0);
                    } else
                        GameScreen.sprites[14].drawFrame(GameScreen.graphics, 30, GameScreen.frameCount % 3, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);

                } else
                    GameScreen.sprites[14].drawFrame(GameScreen.graphics, 16, GameScreen.frameCount % 3, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);

            }
        }

        if ((type == 65539) && (state == 39))
            for (i = 0; i < 7; i++)
                if (GameScreen.frameCount % 2 != 0)
                    GameScreen.sprites[14].drawFrame(GameScreen.graphics, 16, 0, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);

        if ((type == 196608) && (boss != null) && (boss.state == 17))
            GameScreen.sprites[35].drawFrame(GameScreen.graphics, 0, boss.params[15] % 5, boss.params[16] - GameScreen.cameraX, boss.params[17] - GameScreen.cameraY, 0, 0, 0);

        if ((type == 55) && (state == 21))
            GameScreen.sprites[30].drawFrame(GameScreen.graphics, 27, 0, params[7] - GameScreen.cameraX, params[8], 0, 0, 0);

        if ((type == 55) && (state == 22))
            GameScreen.sprites[30].drawFrame(GameScreen.graphics, 9, 0, params[7] - GameScreen.cameraX, params[8], params[25] == 0 ? 0 : 1, 0, 0);

        // Here pathPoints holds five (x, y, counter) triples, so it needs 15 slots. An x of 0
        // marks an empty slot, and the counter falls by one per draw until it goes below 0.
        // The level flag is read last: the frame that ends the last level still draws, with
        // currentLevel already past the level table.
        if ((type == 196608) && (boss != null) && ((boss.state == 17) || (boss.state == 4)) && (GameScreen.hasSmoothCamera(GameScreen.currentLevel)))
            for (i = 0; i < 5; i++) {
                if (pathPoints[i * 3] != 0) {
                    if (pathPoints[(i * 3) + 2] >= 0) {
                        GameScreen.sprites[35].drawFrame(GameScreen.graphics, 1, pathPoints[(i * 3) + 2], (pathPoints[i * 3] - (GameScreen.cameraX << 8) >> 8), (pathPoints[(i * 3) + 1] - (GameScreen.cameraY << 8) >> 8), 0, 0, 0);
                        pathPoints[(i * 3) + 2]--;
                    } else
                        GameScreen.sprites[35].drawFrame(GameScreen.graphics, 2, 0, (pathPoints[i * 3] - (GameScreen.cameraX << 8) >> 8), (pathPoints[(i * 3) + 1] - (GameScreen.cameraY << 8) >> 8), 0, 0, 0);

                }
            }
    }

    final void advance(int ticks)
    {
        // Cleared on every call, so animationEnded is true only for the call in which the animation
        // ran past its last (or first) frame.
        animationEnded = false;

        if (super.template == null)
            return;

        if (frameTimer < 0)
            return;

        if ((moveFlags & 0x20000000) != 0)
            return;

        if (currentAnimation < 0)
            return;

        frameTimer += ticks;

        int period;

        if (((period = getPeriod()) > frameTimer) && ((moveFlags & 0x2000000) != 0))
            moveStepwise();

        // getPeriod() is read once per call and must be positive, or this loop never ends. A large
        // tick count steps several frames here: period 3, frameTimer 0 and ticks 7 advance two
        // frames and leave 1.
        while (frameTimer >= period) {
            frameTimer -= period;
            int nextFrame = frameIndex;

            if ((moveFlags & 0x2000) == 0)
                nextFrame++;
            else
                nextFrame--;

            if (nextFrame < getFrameCount() && nextFrame >= 0) {
                setFrameIndex(nextFrame);
                computeBounds();
            } else {
                animationEnded = true;

                // With 0x1000 set, a forward animation holds on its last frame instead of wrapping
                // to 0.
                if ((moveFlags & 0x1000) != 0) {
                    if ((moveFlags & 0x2000) == 0)
                        setFrameIndex(nextFrame - 1);
                    else
                        setFrameIndex(0);
                } else {
                    if ((moveFlags & 0x2000) == 0)
                        setFrameIndex(0);
                    else
                        setFrameIndex(getFrameCount() - 1);

                    offsetX = 0;
                    offsetY = 0;
                    computeBounds();
                }
            }

            if ((moveFlags & 0x2000000) != 0)
                moveStepwise();
        }

        // Keeps a linked player standing on this sprite: one pixel (256 units) above its top
        // bound.
        if (((flags & 0x4000) != 0) && (player.linked == this) && (player.state == 3))
            player.posY = posY + bounds[1] - 256;
    }

    final void setAnimation(int newAnimation, int changeFlags) 
    {
        switch (type) {
            case 196608:
                if (((changeFlags & 0x100) == 0) && (player.isDriving()))
                    if (((newAnimation != 0) && (newAnimation != 10) && (newAnimation != 11)) || (Car.mapAction(currentAnimation) == currentAnimation)) {
                        newAnimation = player.lookupAction(newAnimation);
                        // scratch[0] is read after lookupAction has run.
                        moveFlags = scratch[0];
                    } else
                        return;

                break;
        }

        // Flag 0x1 restarts the action even when newAnimation equals the current animation.
        if ((newAnimation != currentAnimation) || ((changeFlags & 0x1) != 0)) {
            animationEnded = false;

            if ((changeFlags & 0x20) != 0)
                posY += bounds[3];

            super.selectAnimation(newAnimation, -1);
            setFrameIndex(0);
            frameTimer = 0;
            offsetX = 0;
            offsetY = 0;

            if ((changeFlags & 0x2) == 0)
                velocityX = 0;

            if ((changeFlags & 0x4) == 0)
                velocityY = 0;

            if ((changeFlags & 0x8) == 0)
                pathSpeed = 0;

            // -4097 is ~0x1000 and -8193 is ~0x2000, so hold and reverse are cleared on every
            // switch and set again only from flags 0x80 and 0x40.
            moveFlags &= -4097;

            if ((changeFlags & 0x80) != 0)
                moveFlags |= 0x1000;

            moveFlags &= -8193;

            if ((changeFlags & 0x40) != 0) {
                moveFlags |= 0x2000;
                setFrameIndex(super.template.getFrameCount(currentAnimation) - 1);
            }
        }

        computeBounds();

        // When the action switched, posY was already shifted by the old bounds[3] before the
        // switch; taking off the new bottom keeps the sprite's bottom where it was.
        if ((changeFlags & 0x20) != 0)
            posY -= bounds[3];

        if (((flags & 0x4000) != 0) && (player.linked == this) && (player.state == 3))
            player.posY = posY + bounds[1] - 256;
    }

    public final boolean tryInteract() 
    {
        // Removal comes first and ends the turn, so a removed sprite never reaches the hit or
        // contact checks.
        if (((flags & 0x40000000) != 0) && (animationEnded)) {
            GameScreen.removeActor(this);
            return true;
        }

        if ((((flags & 0x40000) != 0) || ((flags & 0x100000) != 0) || ((flags & 0x200000) != 0)) && (tryHitObjects()))
            return true;

        if (((flags & 0x1ef) != 0) && (handleContact(player, flags)))
            return true;

        return false;
    }

    public final boolean tryHitObjects() 
    {
        // The first match acts and returns, so one call handles at most one actor.
        for (int index = 0; index < GameScreen.activeActorCount; index++) {
            Sprite actor = GameScreen.activeActors[index];

            if (((flags & 0x40000) != 0) && (actor.type == 65547)) {
                if ((actor.state == 0) || (actor.state == 3))
                    continue;

                if (overlapsWithSweep(actor, false)) {
                    actor.steer(this);
                    handleAction(actor, 0x1);
                    return true;
                }
            }

            if ((((flags & 0x100000) != 0) && (actor.type == 49))) {
                if (overlapsWithSweep(actor, false)) {
                    handleAction(actor, 0x3);
                    return true;
                } else if (sweepOverlap(actor, player)) {
                    player.handleAction(actor, 0x3);
                    return true;
                }
            }

            if (((flags & 0x200000) != 0) && (actor.type == 50) && (overlapsWithSweep(actor, false))) {
                handleAction(actor, 0x4);
                return true;
            }
        }

        return false;
    }

    public final boolean resolveTileCollision() 
    {
        boolean result = false;

        if (cellFlags == null)
            return false;

        if (((cellFlags[0][0] & 0x10) != 0) && (velocityX != 0) && ((cellFlags[0][2] != 0) || (cellFlags[2][0] != 0))) {
            if ((code & 0x20) != 0)
                if (velocityX > 0)
                    if (velocityX >= 0x1400)
                        posX = ((((posX + bounds[2]) + 256 >> 8) / 20) << 8) * 20 - 256 - bounds[2] - (velocityX - 0x1400 >> 2);
                    else
                        posX = ((((posX + bounds[2]) + 256 >> 8) / 20) << 8) * 20 - 256 - bounds[2] - 0x300;
                else
                    posX = ((((posX + bounds[0] - 256) + 0x1400 >> 8) / 20) << 8) * 20 + 256 - bounds[0];

            if ((code & 0x8) != 0) {
                velocityX = 0;
                result = true;
            } else
                result = updateBlocking(true);

            updateCellFlags();
        }

        byte row1;
        if (((row1 = cellFlags[1][0]) & 0x10) != 0) {
            if ((code & 0x40) != 0)
                if (velocityY > 0)
                    posY = ((((posY + bounds[3]) + 256 >> 8) / 20) << 8) * 20 - 256 - bounds[3];
                else
                    posY = ((((posY + bounds[1] - 256) + 0x1400 >> 8) / 20) << 8) * 20 + 256 - bounds[1];

            if ((code & 0x10) != 0) {
                if (type == 65543) {
                    if ((params[2] == 1) && (velocityY > 0))
                        velocityY = -(velocityY - (velocityY >> 1));
                    else
                        velocityY = 0;
                } else
                    velocityY = 0;

                result = true;
            } else {
                result = updateBlocking(false);
            }
        } else if ((row1 & 0x20) != 0)
            return false;

        return result;
    }

    public final boolean updateBlocking(boolean horizontal) 
    {
        if (Sprite.inUpdateBlocking)
            return false;

        // Static, so this guards re-entry across all sprites; a nested call returns false and
        // leaves velocity untouched.
        Sprite.inUpdateBlocking = true;

        if (type == 196608) {
            if (horizontal)
                if ((state == 0) || (state == 3) || (player.isDriving()))
                    velocityX = 0;
        }

        Sprite.inUpdateBlocking = false;

        return true;
    }

    public final boolean checkPlayerStrike()
    {
        if (((player.state == 10) && (player.frame == 1)) && (player.isFacing(this))) {
            player.storeBounds(0);
            storeBounds(0x4);

            // Checks are applied only with flag 0x40000; without it any captured sprite is in
            // range.
            if (isInPlayerReach()) {
                handleAction(player, 0x2);
                return true;
            }
        }

        return false;
    }

    public final boolean isInPlayerReach()
    {
        int facing = (player.moveFlags & 0x1) == 0 ? 1 : 0;

        if ((flags & 262144) != 0) {
            // 15360 is 60 px vertically and 20480 is 80 px; equal x passes either facing.
            if (GameScreen.abs(this.posY - player.posY) > 15360) {
                return false;
            }
            if (facing != 0) {
                if (this.posX < player.posX) {
                    return false;
                }
            } else if (this.posX > player.posX) {
                return false;
            }

            if (approxDistance(player.posX - this.posX,
                    player.posY - this.posY) > 20480) {
                return false;
            }
        }

        return true;
    }

    public final boolean tryAttachToPath()
    {
        if ((velocityY == 0) && (velocityX == 0))
            return false;

        int foundEntry = -1;
        int foundSegment = -1;
        int startX = this.posX;
        int startY = this.posY;
        int entry = 0;

        while (entry < GameScreen.levelPathCount) {
            int pathFlags = getPathFlags(entry);

            // For type 196608, path entries with flag 0x4000 are skipped.
            if (((type != 196608) || ((pathFlags & 0x4000) != 16384))) {
                if (isInRange(startX, startY, Sprite.pathData[entry][2], Sprite.pathData[entry][3], Sprite.pathData[entry][4], Sprite.pathData[entry][5])) {
                    int segment = 0;

                    while (segment < Sprite.pathData[entry][1]) {
                        // Only a segment whose contact point differs from the start counts; the
                        // first such entry and segment win.
                        if (canMoveTo(startX, startY, entry, segment, velocityX, velocityY) && ((startX != scratch[0]) || (startY != scratch[1]))) {
                            foundEntry = entry;
                            foundSegment = segment;
                            break;
                        }

                        segment++;
                    }

                    if (foundEntry >= 0)
                        break;
                }
            }

            entry++;
        }

        if (foundEntry >= 0) {
            // Casts to short; values above 32767 wrap.
            this.pathId = (short) foundEntry;
            this.pathSegment = (short) foundSegment;
            posX = scratch[0];
            posY = scratch[1];
            this.pathForward = (moveFlags & 0x1) == 0;
            // Takes the velocity before it is zeroed below. scratch is read again after
            // this call, so pathSpeed gets whatever it holds then.
            isDirectionClear(this.pathId, this.pathSegment, velocityX, velocityY, (moveFlags & 0x1) == 0);
            pathSpeed = scratch[0];
            pathX = posX;
            pathY = posY;
            clearPath(0);
            velocityX = (velocityY = 0);

            if ((type == 65543) && (params[2] == 1))
                params[4] = 0;

            return true;
        }

        return false;
    }

    public final void copyStateFrom(Sprite other) 
    {
        pathId = other.pathId;
        pathSegment = other.pathSegment;
        pathForward = other.pathForward;
        pathX = other.pathX;
        pathY = other.pathY;
        posX = other.posX;
        posY = other.posY;
        velocityX = other.velocityX;
        velocityY = other.velocityY;

        // Copies values, so each sprite keeps its own bounds array; both must have at least 4
        // slots.
        for (int index = 0; index < 4; index++)
            bounds[index] = other.bounds[index];
    }

    public final int getBlockedDirections(Sprite other, int dirMask) 
    {
        int closingX = 0;
        int closingY = 0;
        int result = 0;

        // With none of the side bits 0x1, 0x2, 0x4 and 0x8 set, nothing is tested.
        if ((dirMask & 0xf) == 0)
            return 0;

        // Other's box is compared from offset 0 of scratch and this sprite's from offset 4.
        other.storeBounds(0x0);
        storeBounds(0x4);
        int forced = (dirMask & 0x10) != 0 ? 1 : 0;

        // Horizontal block candidates.
        if ((dirMask & 0x4) == 0x4) {
            int otherIndex;
            int ownIndex;

            if ((moveFlags & 0x1) == 0) {
                if (((other.velocityX >= 0) && (velocityX <= 0)) || (other.posX < posX))
                    closingX = 0;
                else
                    closingX = 1;

                otherIndex = 0;
                ownIndex = 6;
            } else {
                if (((other.velocityX <= 0) && (velocityX >= 0)) || (other.posX > posX))
                    closingX = 0;
                else
                    closingX = 1;

                otherIndex = 2;
                ownIndex = 4;
            }

            // Both boxes are moved ahead by one tick of velocity only when they are closing;
            // otherwise they are tested in place, and only if flag 0x10 forces it.
            if ((forced != 0) || (closingX != 0)) {
                if (closingX != 0) {
                    scratch[otherIndex] += other.velocityX;
                    scratch[ownIndex] += velocityX;
                }

                if (rectsIntersect(scratch, 0, scratch, 4))
                    result = 0x4;

                // scratch is shared, so the shift must be undone before the
                // next direction is tested.
                if (closingX != 0) {
                    scratch[otherIndex] -= other.velocityX;
                    scratch[ownIndex] -= velocityX;
                }
            }
        }

        // Horizontal block candidates.
        if ((dirMask & 0x8) == 0x8) {
            int otherIndex;
            int ownIndex;

            if ((moveFlags & 0x1) == 0) {
                if (((other.velocityX <= 0) && (velocityX >= 0)) || (other.posX > posX))
                    closingX = 0;
                else
                    closingX = 1;

                otherIndex = 2;
                ownIndex = 4;
            } else {
                if (((other.velocityX >= 0) && (velocityX <= 0)) || (other.posX < posX))
                    closingX = 0;
                else
                    closingX = 1;

                otherIndex = 0;
                ownIndex = 6;
            }

            if ((forced != 0) || (closingX != 0)) {
                if (closingX != 0) {
                    scratch[otherIndex] += other.velocityX;
                    scratch[ownIndex] += velocityX;
                }

                if (rectsIntersect(scratch, 0, scratch, 4))
                    result |= 0x8;

                if (closingX != 0) {
                    scratch[otherIndex] -= other.velocityX;
                    scratch[ownIndex] -= velocityX;
                }
            }
        }

        // Vertical block candidates.
        if ((dirMask & 0x1) == 0x1) {
            if (((other.velocityY <= 0) && (velocityY >= 0)) || ((posY + ((bounds[1] + bounds[3]) / 2)) < (other.posY + other.bounds[3])))
                closingY = 0;
            else
                closingY = 1;

            if ((forced != 0) || (closingY != 0)) {
                if (closingY != 0) {
                    scratch[3] += other.velocityY;
                    scratch[5] += velocityY;
                }

                if (rectsIntersect(scratch, 0, scratch, 4))
                    result |= 0x1;

                if (closingY != 0) {
                    scratch[3] -= other.velocityY;
                    scratch[5] -= velocityY;
                }
            }
        }

        // Vertical block candidates.
        if ((dirMask & 0x2) == 0x2) {
            if (((other.velocityY >= 0) && (velocityY <= 0)) || ((posY + ((bounds[3] + bounds[1]) / 2)) > (other.posY + other.bounds[1])))
                closingY = 0;
            else
                closingY = 1;

            if ((forced != 0) || (closingY != 0)) {
                if (closingY != 0) {
                    scratch[1] += other.velocityY;
                    scratch[7] += velocityY;
                }

                if (rectsIntersect(scratch, 0, scratch, 4))
                    result |= 0x2;

                if (closingY != 0) {
                    scratch[1] -= other.velocityY;
                    scratch[7] -= velocityY;
                }
            }
        }

        return result;
    }

    /**
     * Resolves a contact between this sprite and other. It returns true only in the type 65538,
     * state 1 case, where the player's action is passed to handleAction. Every early rejection and
     * every other outcome returns false.
     */
    public final boolean handleContact(Sprite other, int contactFlags) {
        if ((other.moveFlags & 0x800000) != 0) {
            return false;
        }
        if (this == other) {
            return false;
        }
        if (this.bounds[1] <= 0 && this.type == 45) {
            return false;
        }
        // A box whose right edge is not past its left edge, or whose bottom is not past its top,
        // has no area, so it cannot collide.
        if ((this.bounds[2] <= this.bounds[0]) || (this.bounds[3] <= this.bounds[1])) {
            return false;
        }
        if ((other.bounds[2] <= other.bounds[0]) || (other.bounds[3] <= other.bounds[1])) {
            return false;
        }
        if (other == Sprite.player) {
            if (other.state == 20) {
                return false;
            }
        }

        // Sprite.probe is shared scratch state. It takes other's state first so that the velocity
        // adjustments below act on the copy, not on other.
        Sprite.probe.copyStateFrom(other);
        // The flags shifted down by 5 and masked with 511 below choose the sides for the second
        // blocking test. The first test uses the unshifted flags.
        int sideMask = contactFlags >> 5;
        boolean playerAttached;
        int contact = this.getBlockedDirections(other, contactFlags);
        if ((Sprite.player.state != 3) || (Sprite.player.linked != this)) {
            playerAttached = false;
        } else {
            playerAttached = true;
        }
        // The type switch also runs with no contact while the player is in state 3 and linked to
        // this sprite.
        if ((playerAttached) || (contact != 0)) {
            if ((this.flags & 0x80000) != 0) {
                Sprite.player.handleAction(this, 0);
                GameScreen.playSound(1, 17, false);
            }

            switch (this.type) {
                case 55:
                    // Linking and handleEvent happen once per attach. A player already linked is
                    // left alone.
                    if (Sprite.player.linked == this) {
                        break;
                    }
                    Sprite.player.linked = this;
                    Sprite.player.handleEvent(this, 1, 0);
                    break;
                case 45:
                    Sprite.player.linked = this;
                    Sprite.player.posX = this.posX;
                    Sprite.player.handleEvent(this, 1, 0);
                    break;
                case 44:
                    if (Sprite.player.linked != this) {
                        // params[0] is advanced one step per attach and stops at 15.
                        if (this.params[0] != 15) {
                            this.setAnimation(this.params[0] + 1, 0);
                        }
                        Sprite.player.linked = this;
                        Sprite.player.handleEvent(this, 1, 0);
                    }

                    break;
                case 47:
                    if (Sprite.player.linked == this) {
                        break;
                    }
                    Sprite.player.linked = this;
                    Sprite.player.handleEvent(this, 1, 0);
                    break;
            }
        }

        // A negative product means opposite signs, so probe takes other's velocity on that axis.
        if (Sprite.probe.velocityX * other.velocityX < 0) {
            Sprite.probe.velocityX = other.velocityX;
        }
        if (Sprite.probe.velocityY * other.velocityY < 0) {
            Sprite.probe.velocityY = other.velocityY;
        }

        int blocked;
        // The second test runs against probe with its adjusted velocity, not against other.
        if ((blocked = this.getBlockedDirections(Sprite.probe, sideMask & 511)) != 0) {
            if ((this.type == 65538) && (this.state == 1)) {
                if ((Sprite.player.currentAnimation == 4) || (Sprite.player.currentAnimation == 6) || (Sprite.player.currentAnimation == 181)) {
                    this.handleAction(Sprite.player, 0);
                    return true;
                }
            }
            boolean unflipped = (this.moveFlags & 0x1) == 0;
            // Bits 4 and 8 are the horizontal sides. Which edge the player is pushed past depends
            // on attribute bit 0.
            if ((blocked & 12) != 0) {
                if (other.linked != this) {
                    if ((this.flags & 0x8000) == 0) {
                        Sprite.player.setVelocity(0, true);
                    } else if (Math.abs(Sprite.player.getSpeed()) > 2048) {
                        Sprite.player.setVelocity(2048, true);
                    }
                    // 2139062143 marks "no horizontal push-out"
                    int targetX = 2139062143;
                    if ((blocked & 4) != 0) {
                        if (unflipped) {
                            // This puts the player's left box edge 0x200 past this sprite's right
                            // edge. Example: posX 10000, bounds[2] 2560, player bounds[0] -1280
                            // gives 10000 + 2560 + 1280 + 512 = 14352.
                            targetX = this.posX + this.bounds[2] - Sprite.player.bounds[0] + 0x200;
                        } else {
                            targetX = this.posX + this.bounds[0] - Sprite.player.bounds[2] - 0x200;
                        }
                    }
                    // Bit 8 chooses the opposite edge from bit 4. If both bits are set, this
                    // result overwrites the one above.
                    if ((blocked & 8) != 0) {
                        if (!unflipped) {
                            targetX = this.posX + this.bounds[2] - Sprite.player.bounds[0] + 0x200;
                        } else {
                            targetX = this.posX + this.bounds[0] - Sprite.player.bounds[2] - 0x200;
                        }
                    }
                    if (targetX != 2139062143) {
                        // The push-out moves probe through moveStepwise so tile responses still
                        // apply. pathId -1 keeps it off the path branch. Only the resulting X is
                        // copied back to the player.
                        Sprite.probe.copyStateFrom(Sprite.player);
                        Sprite.probe.code = 33;
                        Sprite.probe.velocityX = targetX - Sprite.probe.posX;
                        Sprite.probe.velocityY = 0;
                        Sprite.probe.pathId = -1;
                        Sprite.probe.moveStepwise();
                        Sprite.player.posX = Sprite.probe.posX;
                    }
                }
            }
            if ((other == Sprite.player) && ((blocked & 3) != 0)) {
                // The gap is the player's bottom edge minus this sprite's top edge. If it is zero
                // or less, or smaller than the combined vertical velocity, the player lands this
                // frame.
                int gap = Sprite.player.posY + Sprite.player.bounds[3] - (this.posY + this.bounds[1]);
                if (((blocked & 1) != 0) && (Sprite.player.linked != this) && ((gap <= 0) || (gap < this.velocityY + Sprite.player.velocityY))) {
                    Sprite.player.handleEvent(this, 1, 0);
                    // Flag 0x10000 keeps the player's vertical velocity on landing.
                    if ((this.flags & 0x10000) == 0) {
                        Sprite.player.velocityY = 0;
                    }
                }
                if ((blocked & 2) != 0) {
                    // This places the player's top edge on this sprite's bottom edge.
                    Sprite.player.posY = this.posY + this.bounds[3] - Sprite.player.bounds[1];
                    if ((this.flags & 0x10000) == 0) {
                        Sprite.player.velocityY = 0;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Moves at most |speed| toward (x, y). It returns true once both coordinates match the target
     * after dropping the low 8 bits.
     */
    public final boolean moveTowards(int x, int y, int speed) {
        int newX;
        int dist = Sprite.approxDistance(x - this.posX, y - this.posY);
        int step = Math.abs(speed);
        if (step > dist) {
            step = dist;
        }
        // A distance below 256 counts as arrived. This also keeps dist >> 8, the divisor below,
        // from being zero.
        if ((dist >> 8) == 0) {
            return true;
        }

        if (step == 0) {
            if ((this.posX == x) && (this.posY == y)) {
                return true;
            }
            return false;
        }
        // Example: step 1024, x offset >> 8 = 10, dist >> 8 = 10 gives dx = 1024.
        int dx = step * (x - this.posX >> 8) / (dist >> 8);
        int dy = step * (y - this.posY >> 8) / (dist >> 8);
        // If the scaled step rounds to zero, the sprite snaps to the target on that axis so it
        // cannot stall there.
        if (dx == 0) {
            this.posX = x;
        }
        if (dy == 0) {
            this.posY = y;
        }
        newX = dx + this.posX;
        int newY = dy + this.posY;
        // do not overshoot the target
        if ((this.posX <= x ? 1 : 0) != (newX <= x ? 1 : 0)) {
            newX = x;
        }
        if ((this.posY <= y ? 1 : 0) != (newY <= y ? 1 : 0)) {
            newY = y;
        }
        this.posX = newX;
        this.posY = newY;

        if ((newX >> 8 == x >> 8) && (newY >> 8 == y >> 8)) {
            return true;
        }
        return false;
    }

    /**
     * Fills scratch[0..3] with other's box and [4..7] with this box, each as left, top,
     * right, bottom.
     */
    public final boolean supports(Sprite other, boolean velExtruded) {
        other.storeBounds(0);
        this.storeBounds(4);

        if (velExtruded) {
            Sprite.scratch[3] += other.velocityY;
        } else {
            // Without the velocity extension, other's bottom edge becomes this sprite's bottom
            // edge minus 256.
            Sprite.scratch[3] = this.posY + this.bounds[3] - 256;
        }

        return Sprite.rectsIntersect(Sprite.scratch, 0, Sprite.scratch, 4);
    }

    public final boolean overlapsWithSweep(Sprite other, boolean velExtruded) {
        other.storeBounds(0);
        this.storeBounds(4);
        // Each box is stretched toward its motion: a positive velocity grows the right or bottom
        // edge, and a negative one moves the left or top edge.
        if (velExtruded) {
            if (this.velocityY > 0) {
                Sprite.scratch[7] += this.velocityY;
            } else {
                Sprite.scratch[5] += this.velocityY;
            }
            if (this.velocityX > 0) {
                Sprite.scratch[6] += this.velocityX;
            } else {
                Sprite.scratch[4] += this.velocityX;
            }

            if (other.velocityY > 0) {
                Sprite.scratch[3] += other.velocityY;
            } else {
                Sprite.scratch[1] += other.velocityY;
            }
            if (other.velocityX > 0) {
                Sprite.scratch[2] += other.velocityX;
            } else {
                Sprite.scratch[0] += other.velocityX;
            }

        }

        return Sprite.rectsIntersect(Sprite.scratch, 0, Sprite.scratch, 4);
    }

    /**
     * Writes left, top, right, bottom at offset to offset + 3. Type 47 bounds are used as absolute
     * coordinates, and all other types are offset by position.
     */
    public final void storeBounds(int offset) {
        if (this.type == 47) {
            Sprite.scratch[offset] = this.bounds[0];
            Sprite.scratch[offset + 1] = this.bounds[1];
            Sprite.scratch[offset + 2] = this.bounds[2];
            Sprite.scratch[offset + 3] = this.bounds[3];
        } else {
            Sprite.scratch[offset] = this.posX + this.bounds[0];
            Sprite.scratch[offset + 1] = this.posY + this.bounds[1];
            Sprite.scratch[offset + 2] = this.posX + this.bounds[2];
            Sprite.scratch[offset + 3] = this.posY + this.bounds[3];
        }
    }

    /**
     * Row 0 holds tiles beside the sprite, row 1 tiles above or the floor while falling, and row 2
     * the floor while standing. Index 0 of a row is its summary, and indices 1 onward hold the
     * tiles in order.
     */
    public final void updateCellFlags() {
        if (this.cellFlags == null) {
            return;
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 8; col++) {
                this.cellFlags[row][col] = 0;
            }
        }

        if ((this.bounds[2] <= this.bounds[0]) || (this.bounds[3] <= this.bounds[1])) {
            return;
        }

        int floorRow = -1;
        int standRow = -1;

        if (((this.code & 2) != 0) && (this.velocityY > 0)) {
            floorRow = 1;
        }

        if ((this.code & 4) != 0) {
            standRow = 2;
        }

        // tiles below the sprite
        if ((floorRow >= 0) || (standRow >= 0)) {
            int count = 0;
            int empty = 1;
            int kinds = 0;
            int reach = 256;
            // A type 196608 sprite standing still in state 0 probes 1280 below its bottom instead
            // of 256.
            if (this.type == 196608 && this.state == 0 && this.velocityY == 0) {
                reach = 1280;
            }

            // Example: bottom + reach = 25600 gives 25600 >> 8 = 100, and 100 / 20 = 5.
            int tileRow = (this.posY + this.bounds[3] + reach >> 8) / 20;

            int firstCol = (this.posX + this.bounds[0] >> 8) / 20;
            // Adding 5120 - 256 rounds the right edge up to an exclusive end column. A right edge
            // of 15360 (60 after the shift) gives 79 / 20 = 3, so only the columns before 3 are
            // scanned.
            int endCol = (this.posX + this.bounds[2] + 5120 - 256 >> 8) / 20;

            // A box with nonzero width always scans at least one column.
            if ((firstCol == endCol) && (this.bounds[0] != this.bounds[2])) {
                endCol++;
            }

            for (int col = firstCol; col < endCol; col++) {
                int tile = GameScreen.getCollision(col, tileRow);

                count++;
                if (floorRow >= 0) {
                    this.cellFlags[floorRow][count] = (byte) tile;
                }
                if (standRow >= 0) {
                    this.cellFlags[standRow][count] = (byte) tile;
                }

                if (tile != 0) {
                    empty = 0;
                    switch (tile) {
                        case 1:
                            kinds |= 0x10;
                            break;
                        case 2:
                            kinds |= 0x20;
                    }

                }

            }

            // The count shares the byte with the kind bits. Example: tiles 0, 1, 0 give 3 | 0x10 =
            // 0x13. All-empty tiles give 0.
            int summary = count | kinds;
            if (empty != 0) {
                summary = 0;
            }
            if (floorRow >= 0) {
                this.cellFlags[floorRow][0] = (byte) summary;
            }
            if (standRow >= 0) {
                this.cellFlags[standRow][0] = (byte) summary;
            }
        }

        // tiles above the sprite
        if (((this.code & 2) != 0) && (this.velocityY < 0)) {
            int count = 0;
            boolean empty = true;
            int kinds = 0;

            int tileRow = (this.posY + this.bounds[1] - 256 >> 8) / 20;

            int firstCol = (this.posX + this.bounds[0] >> 8) / 20;
            int endCol = (this.posX + this.bounds[2] + 5120 - 256 >> 8) / 20;

            if ((firstCol == endCol) && (this.bounds[0] != this.bounds[2])) {
                endCol++;
            }

            for (int col = firstCol; col < endCol; col++) {
                int tile = GameScreen.getCollision(col, tileRow);

                count++;
                this.cellFlags[1][count] = (byte) tile;

                if (tile == 0) {
                    continue;
                }

                empty = false;
                if (tile != 1) {
                    continue;
                }

                kinds |= 0x10;
            }


            int summary = count | kinds;
            if (empty) {
                summary = 0;
            }
            this.cellFlags[1][0] = (byte) summary;
        }

        // tiles beside the sprite in the direction of movement
        if (((this.code & 1) != 0) && (this.velocityX != 0)) {
            int count = 0;
            int empty = 1;
            int kinds = 0;
            int tileCol;

            if (this.velocityX > 0) {
                tileCol = (this.posX + this.bounds[2] + 256 >> 8) / 20;
            } else {
                int edge = this.posX + this.bounds[0] - 256 >> 8;

                // Division truncates toward zero, so an edge between -19 and -1 is mapped to
                // column -1 rather than 0.
                tileCol = edge / 20;
                if ((edge < 0) && (tileCol == 0)) {
                    tileCol = -1;
                }

            }

            int firstRow = (this.posY + this.bounds[1] >> 8) / 20;
            int endRow = (this.posY + this.bounds[3] + 5120 - 256 >> 8) / 20;

            if ((firstRow == endRow) && (this.bounds[1] != this.bounds[3])) {
                endRow++;
            }

            for (int row = firstRow; row < endRow; row++) {
                int tile = GameScreen.getCollision(tileCol, row);

                count++;
                this.cellFlags[0][count] = (byte) tile;

                if (tile == 0) {
                    continue;
                }

                empty = 0;
                if (tile != 1) {
                    continue;
                }

                kinds |= 0x10;
            }


            int summary = count | kinds;
            if (empty != 0) {
                summary = 0;
            }
            this.cellFlags[0][0] = (byte) summary;
        }
    }

    /**
     * inMoveStepwise blocks re-entry, and every return clears it again.
     */
    public final void moveStepwise() {
        if (this.inMoveStepwise) {
            return;
        }
        this.inMoveStepwise = true;

        if (this.type == 196608) {
            if (Sprite.player.isDriving()) {
                Sprite.player.moveAlongPath();
                this.inMoveStepwise = false;
                return;
            }
            if (Sprite.player.state == 5 || Sprite.player.state == 16 && (Sprite.player.frame & 0x800) != 0) {
                this.inMoveStepwise = false;
                return;
            }
        } else if ((this.pathId >= 0) && ((this.moveFlags & 0x800) != 0)) {
            this.followPath(this.pathSpeed, 0);
            this.inMoveStepwise = false;
            return;
        }

        if ((this.velocityX != 0) || (this.velocityY != 0) || ((this.code & 4) != 0)) {
            int remainingX = this.velocityX;
            int remainingY = this.velocityY;
            int maxSpeed;
            if ((maxSpeed = Math.abs(remainingX)) < Math.abs(remainingY)) {
                maxSpeed = Math.abs(remainingY);
            }
            // Movement is split into slices of at most 4864 per axis, with steps + 1 passes.
            // Example: velocityX 10000 gives slices of 4864, 4864 and 272.
            int stepX = 4864;
            int stepY = 4864;
            int steps = maxSpeed / 4864;


            int prevX = this.posX;
            int prevY = this.posY;
            int startX = prevX;


            if (this.type == 196608) {
                if (!Sprite.player.trySnapToTrack()) {
                    Car.takeoffSegment |= 0xffff;
                } else {
                    Car.takeoffSegment = -1;
                    // A successful snap ends the move here without slicing.
                    steps = -1;
                }
                if (steps < 0) {
                    this.inMoveStepwise = false;
                    return;
                }
            }


            int step = 0;
            while (step < steps + 1) {
                int dx = stepX;
                if (remainingX < 0) {
                    dx = -stepX;
                }
                if (Math.abs(remainingX) < Math.abs(dx)) {
                    dx = remainingX;
                }
                remainingX -= dx;
                this.posX += dx;

                int dy = stepY;
                if (remainingY < 0) {
                    dy = -stepY;
                }
                if (Math.abs(remainingY) < Math.abs(dy)) {
                    dy = remainingY;
                }
                remainingY -= dy;
                this.posY += dy;

                // Tile flags are refreshed after each slice so that the collision responses see
                // the new position.
                this.updateCellFlags();

                if (this.type == 196608) {
                    if (!Sprite.player.moveUnit()) {
                        break;
                    }
                } else {
                    if ((this.moveFlags & 0x800) != 0) {
                        if (this.tryAttachToPath()) {
                            break;
                        }
                    }
                    this.resolveTileCollision();

                    // carry the player standing on this sprite along
                    if (((this.flags & 0x400) != 0) && (Sprite.player.linked == this)) {
                        Sprite.player.posX += this.posX - prevX;
                        Sprite.player.posY += this.posY - prevY;
                    }

                }

                // A response that zeroed a velocity drops the rest of that axis's movement.
                if (this.velocityX == 0) {
                    remainingX = 0;
                    stepX = 0;
                }
                if (this.velocityY == 0) {
                    remainingY = 0;
                    stepY = 0;
                }

                if ((remainingX == 0) && (remainingY == 0)) {
                    break;
                }

                // prevX and prevY advance each slice, so the carried player moves by the per-slice
                // delta.
                prevX = this.posX;
                prevY = this.posY;

                step++;
            }

            // After a type 196608 sprite moves, a probe pulled back up to 256 toward the start is
            // run through the tile responses. If they shift it, this sprite adopts the shifted X.
            if ((this.posX != startX) && (this.type == 196608)) {
                Sprite.probe.copyStateFrom(this);
                Sprite.probe.code = 33;
                Sprite.probe.velocityX = Sprite.probe.posX - startX;
                int nudge = 256;
                if (256 > Math.abs(Sprite.probe.velocityX)) {
                    nudge = Math.abs(Sprite.probe.velocityX);
                }
                nudge = -sign(Sprite.probe.velocityX) * nudge;
                Sprite.probe.posX += nudge;
                int nudgedX = Sprite.probe.posX;
                Sprite.probe.velocityY = 0;
                Sprite.probe.pathId = -1;
                Sprite.probe.updateCellFlags();
                Sprite.probe.resolveTileCollision();

                if (nudgedX != Sprite.probe.posX) {
                    this.posX = Sprite.probe.posX;
                }
            }
        }

        this.inMoveStepwise = false;
    }

    /**
     * Walks up to maxDist along the path at pathId. It returns 0 when off a path, when maxDist
     * is not positive, or when both step sizes round to zero.
     */
    public final int followPath(int maxDist, int pathOptions) {
        int result = 0;

        int startLastX = this.pathX;
        int startLastY = this.pathY;
        int startX = this.posX;
        int startY = this.posY;

        if ((maxDist <= 0) || (this.pathId < 0)) {
            return result;
        }

        computeTargetPos(this.pathX, this.pathY, maxDist, this.pathId, this.pathSegment, this.pathForward);

        int remainingX = Sprite.scratch[0] - this.pathX;
        int remainingY = Sprite.scratch[1] - this.pathY;

        this.velocityX = remainingX;
        this.velocityY = remainingY;

        int velX = this.velocityX;
        int velY = this.velocityY;
        int divisor;
        // Example: remainingX 7680 gives dist 30, divisor 10, and a step of 768.
        int dist = Math.max(Math.abs(remainingX), Math.abs(remainingY)) >> 8;
        if (dist > 80) {
            divisor = 40;
        } else if (dist > 40) {
            divisor = 20;
        } else if (dist > 20) {
            divisor = 10;
        } else {
            divisor = 2;
        }

        int stepX = Math.abs(remainingX / divisor);
        int stepY = Math.abs(remainingY / divisor);


        if (stepX == 0) {
            remainingX = 0;
        }
        if (stepY == 0) {
            remainingY = 0;
        }

        if ((stepX == 0) && (stepY == 0)) {
            return 0;
        }

        while ((remainingX != 0) || (remainingY != 0)) {
            int dx = stepX;
            if (remainingX < 0) {
                dx = -stepX;
            }

            if (Math.abs(remainingX) < Math.abs(dx)) {
                dx = remainingX;
            }

            remainingX -= dx;
            this.posX += dx;
            this.pathX += dx;

            int dy = stepY;
            if (remainingY < 0) {
                dy = -stepY;
            }
            if (Math.abs(remainingY) < Math.abs(dy)) {
                dy = remainingY;
            }

            remainingY -= dy;
            this.posY += dy;
            this.pathY += dy;


            // On reaching the next segment, scratch[0..2] holds the new end index and the
            // start coordinates, which are read below.
            if (advanceOnPath(this.pathX, this.pathY, this.pathId, this.pathSegment, this.pathForward, (pathOptions & 0x1) != 0)) {

                if (this.type != 196608 || !Sprite.player.onCorner() && !Sprite.player.nextCellIsCorner()) {
                    this.pathSpeed = computeDelta(this.pathId, this.pathSegment, this.pathSpeed, this.pathForward);
                }

                // pathSpeed is kept non-negative. Its direction comes from pathForward, as getSpeed
                // shows.
                if (this.pathSpeed < 0) {
                    this.pathSpeed = (-this.pathSpeed);
                }

                this.pathSegment = (short) Sprite.scratch[0];


                if (this.type == 196608) {
                    if ((this.state & 0x80000000) == 0) {
                        if ((getPathFlags(this.pathId) & 0xf) == 1 && (getCurveValue(this.pathId, this.pathSegment) & 0x1000) == 0) {
                            Sprite.player.setState(2, this.frame);
                        } else {
                            Sprite.player.setState(1, this.frame);
                        }
                    }
                    Sprite.player.computeSlopeAccel();
                    setAnimation(Sprite.player.lookupAction(this.currentAnimation), 14);
                    this.moveFlags = Sprite.scratch[0];
                }


                this.pathX = Sprite.scratch[1];
                this.pathY = Sprite.scratch[2];

                this.posX = this.pathX;
                this.posY = this.pathY;

                // The remaining distance plus slopeAccel is handed to the recursive call.
                int left = maxDist - Sprite.approxDistance(startLastX - this.pathX, startLastY - this.pathY);


                int nextMax = left + this.slopeAccel;

                // The player is carried by the movement so far, and the recursive call then
                // carries it from its own start.
                if (((this.flags & 0x400) != 0) && (Sprite.player.linked == this)) {
                    Sprite.player.posX += this.posX - startX;
                    Sprite.player.posY += this.posY - startY;
                }

                result = followPath(nextMax, pathOptions);

                clearPath(2);

                return result;
            }

            // Tiles are probed with the bottom edge raised by 512, then the bottom edge is
            // restored, so the bounds are unchanged.
            if ((this.code & 3) != 0) {
                this.bounds[3] -= 512;
                updateCellFlags();
                this.bounds[3] += 512;
                if (this.type == 196608) {
                    Sprite.player.checkGround();
                }

            }

            // velocity changed during the step: undo it and stop
            if ((velX != this.velocityX) || (velY != this.velocityY)) {
                this.posX -= dx;
                this.pathX -= dx;
                this.posY -= dy;
                this.pathY -= dy;

                this.pathSpeed = 0;
                break;
            }

            // The loop continues only while moveUnit or checkBounds allows it. Otherwise it
            // reaches the break below.
            if (this.type == 196608 && (this.state & 0x80000000) == 0) {
                if (Sprite.player.moveUnit()) {
                    continue;
                }
            } else {
                if (checkBounds(this.pathX, this.pathY, this.pathId, this.pathSegment)) {
                    continue;
                }
                // Bits 0x2 and 0x4 re-initialise the path, and 0x4 also keeps the previous pathForward
                // value. Without them the path is cleared.
                if ((pathOptions & 0x6) != 0) {
                    boolean wasAligned = this.pathForward;

                    initPath(this.pathId);

                    this.posX = this.pathX;
                    this.posY = this.pathY;

                    if ((pathOptions & 0x4) != 0) {
                        this.pathForward = wasAligned;
                    }
                    result = pathOptions;
                } else {
                    clearPath(1);
                }
            }

            break;
        }


        if ((this.flags & 0x400) != 0) {
            if (Sprite.player.linked == this) {
                Sprite.player.posX += this.posX - startX;
                Sprite.player.posY += this.posY - startY;
            }

        }

        return result;
    }

    /**
     * Off a path, this sets velocityX signed by attribute bit 0. On a path it sets the unsigned
     * pathSpeed.
     */
    public final void setVelocity(int speed, boolean useFacing) {
        if (this.pathId < 0) {
            this.velocityX = speed;
            // With useFacing the speed is negated when bit 0 is set, and without it when bit 0 is
            // clear.
            if ((useFacing) && ((this.moveFlags & 0x1) != 0) || ((!useFacing) && ((this.moveFlags & 0x1) == 0))) {
                this.velocityX = (-speed);
            }
        } else {
            this.pathSpeed = speed;
        }

    }

    public final int getSpeed() {
        // This mirrors setVelocity. When pathForward is false, the path speed is negated.
        return this.pathId < 0 ? this.velocityX : this.pathForward ? this.pathSpeed : -this.pathSpeed;
    }


    /**
     * Compares other's X with attribute bit 0. Equal positions always give false.
     */
    public final boolean isFacing(Sprite other) {
        boolean ret;
        if ((((this.moveFlags & 0x1) != 0) && (other.posX < this.posX)) || (((this.moveFlags & 0x1) == 0) && (other.posX > this.posX))) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Only level 1 clears the path, and other levels do nothing.
     */
    public final void clearPath(int level) {
        if (level == 1) {
            this.pathId = -1;
        }
    }

    public final boolean isDirectionClear(int targetPathIdx, int segment, int dirX, int dirY, boolean negate) {
        boolean sameSide;
        // With no direction, this compares whether segStartX is below segEndX at offset 0 and at
        // segment. It returns true when the two differ, or when they match if negate is set.
        if ((dirX == 0) && (dirY == 0)) {
            loadSegment(targetPathIdx, 0);
            boolean startBefore = Sprite.segStartX < Sprite.segEndX;
            loadSegment(targetPathIdx, segment);
            sameSide = startBefore == (Sprite.segStartX < Sprite.segEndX);
            if (!negate) {
                sameSide = !sameSide;
            }
            return sameSide;
        }

        loadSegment(targetPathIdx, segment);
        int originX = Sprite.segStartX;
        int originY = Sprite.segStartY;

        // Probes 2048 along the path from the segment point to get its direction.
        computeTargetPos(originX, originY, 2048, targetPathIdx, segment, true);

        int pathDx = Sprite.scratch[0] - originX;
        int pathDy = Sprite.scratch[1] - originY;
        Sprite.scratch[0] = 0;


        // A path with no direction counts as clear and leaves scratch[0] at 0.
        if ((pathDx == 0) && (pathDy == 0)) {
            return true;
        }

        if (pathDx != 0) {
            // scratch[0] is left holding |2048 * dir / pathD| for the caller. pathDy is
            // nonzero here because of the check above.
            Sprite.scratch[0] = (2048 * dirX / pathDx);
        } else {
            Sprite.scratch[0] = (2048 * dirY / pathDy);
        }

        Sprite.scratch[0] = Math.abs(Sprite.scratch[0]);

        // The result is whether the sign of dirX matches pathDx. If dirX is 0, the sign of dirY is
        // compared with pathDy instead.
        if (dirX > 0) {
            if (pathDx > 0) {
                return true;
            }
            return false;
        }

        if (dirX < 0) {
            if (pathDx < 0) {
                return true;
            }
            return false;
        }

        if (dirY > 0) {
            if (pathDy > 0) {
                return true;
            }
            return false;
        }

        if (dirY < 0) {
            if (pathDy < 0) {
                return true;
            }
            return false;
        }

        return true;
    }

  public static void computeLaunchVelocity(int speed, int region, int index) {
    loadSegment(region, index);
    int absDx = Math.abs(segStartX - segEndX);
    int absDy = Math.abs(segStartY - segEndY);
    // The segment must have nonzero length, or the divisions below are by zero.
    int dist = approxDistance(absDx, absDy);
    int dy = speed * absDy / dist;
    int dx = speed * absDx / dist;
    if (absDx == 0 || absDy == 0) { // axis-aligned segment
      if (absDx == 0) {
        dy = speed;
      } else {
        dx = speed;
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
    scratch[0] = dy;
    scratch[1] = dx;
  }

  public static void computeTargetPos(int startX, int startY, int delta, int region, int index, boolean forward) {
    int targetX;
    int targetY;
    loadSegment(region, index);

    if (segStartX == segEndX) { // vertical line
      targetX = segStartX;
      targetY = startY;
      int dY = delta;
      if (segStartY > segEndY) {
        if (forward) {
          dY = -delta;
        }
      } else {
        if (!forward) {
          dY = -delta;
        }
      }
      targetY += dY;
    } else if (segStartY == segEndY) { // horizontal line
      targetX = startX;
      targetY = segStartY;
      int dX = delta;
      if (segStartX < segEndX) {
        if (!forward) {
          dX = -delta;
        }
      } else {
        if (forward) {
          dX = -delta;
        }
      }
      targetX += dX;
    } else { // slanted line
      // The per-segment value acts as the segment length, so delta is split along the slope. For a
      // 3:4 slope of length 5 units, delta 5 gives 3 and 4.
      int length = getSegmentLength(region, index);
      int dX = Math.abs(delta * (segStartX - segEndX) / length);
      int dY = Math.abs(delta * (segStartY - segEndY) / length);
      switch (getCurveType(region, index)) {
        case 1:
        case 3:
          if (segStartX < segEndX) {
            if (!forward) {
              dX = -dX;
              dY = -dY;
            }
          } else {
            if (forward) {
              dX = -dX;
              dY = -dY;
            }
          }
          break;
        case 2:
        case 4:
          if (segStartX < segEndX) {
            if (forward) {
              dY = -dY;
            } else {
              dX = -dX;
            }
          } else {
            if (!forward) {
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
    scratch[0] = targetX;
    scratch[1] = targetY;
  }

  public static int getCurveType(int region, int index) {
    loadSegment(region, index);
    int x1 = segStartX;
    int y1 = segStartY;
    int x2 = segEndX;
    int y2 = segEndY;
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
    return pathData[id][0];
  }

  public static int getPathSize(int id) {
    return pathData[id][1];
  }

  /**
   * Curve values follow the n per-segment values, at 3n+8 onward. They are read only when the
   * path's flag 0x8000 is set; otherwise getCurveValue returns 0.
   */
  public static int getCurveOffset(int id, int segment) {
    return segment + 6 + (3 * pathData[id][1]) + 2;
  }

  public static int getCurveValue(int id, int segment) {
    if ((getPathFlags(id) & 0x8000) == 0) {
      return 0;
    }
    int index = getCurveOffset(id, segment);
    return pathData[id][index];
  }

  /**
   * Per-segment values follow the points: n=3 gives points at 6..13, these at 14..16 and curve
   * values at 17..19. They serve as segment lengths in the same fixed point as the coordinates.
   */
  public static int getSegmentLengthOffset(int id, int segment) {
    return segment + 6 + (2 * pathData[id][1]) + 2;
  }

  public static int getSegmentLength(int id, int segment) {
    int index = getSegmentLengthOffset(id, segment);
    return pathData[id][index];
  }

  public static boolean advanceOnPath(int startX, int startY, int region, int index, boolean forward, boolean wrap) {
    // Returns false while the point is still within the current segment's box.
    if (checkBounds(startX, startY, region, index)) {
      return false;
    }
    int nextIndex = index;
    if (forward) {
      nextIndex++;
    } else {
      nextIndex--;
    }
    if (nextIndex < 0 || nextIndex >= getPathSize(region)) {
      // Only when wrapping is allowed does running off one end continue at the other; otherwise
      // the move stops.
      if (!wrap) {
        return false;
      }
      // wrap around to the other end of the path
      if (nextIndex < 0) {
        nextIndex = getPathSize(region) - 1;
      } else {
        nextIndex = 0;
      }
    }
    loadSegment(region, nextIndex);
    scratch[0] = nextIndex;
    // Moving forward enters the new segment at its start point, moving backward at its end point.
    if (forward) { // reposition at start of new segment
      scratch[1] = segStartX;
      scratch[2] = segStartY;
    } else {
      scratch[1] = segEndX;
      scratch[2] = segEndY;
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
    segStartX = pathData[region][index];
    segStartY = pathData[region][index+1];
    segEndX = pathData[region][index+2];
    segEndY = pathData[region][index+3];
  }

  public static boolean canMoveTo(int startX, int startY, int region, int index, int dX, int dY) {
    loadSegment(region, index);
    // The margin is 0x0a << 12 = 40960, i.e. 160 units, tested on the fixed-point values before
    // rounding.
    if (!isBetweenMargin(startX, segStartX, segEndX, 0x0a << 12) ||
        !isBetweenMargin(startY, segStartY, segEndY, 0x0a << 12)) {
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
    // segStartX..segEndY after canMoveTo sees rounded units rather than 8-bit fixed point.
    segStartX = (segStartX + 0x80) >> 8;
    segStartY = (segStartY + 0x80) >> 8;
    segEndX = (segEndX + 0x80) >> 8;
    segEndY = (segEndY + 0x80) >> 8;
    int error = 1;

    // nearly horizontal segment with the move running along it
    if (Math.abs(segStartY - segEndY) <= error &&
        Math.abs(((startY + targetY) / 2) - segStartY) <= error) {
      scratch[0] = targetX << 8;
      scratch[1] = segStartY << 8;
      return isBetween(targetX, segStartX, segEndX);
    } else if (computeIntersection(startX, startY, targetX, targetY,
        segStartX, segStartY, segEndX, segEndY)) {
      scratch[0] <<= 8;
      scratch[1] <<= 8;
      if (isInRange(scratch[0] >> 8, scratch[1] >> 8, startX, startY, targetX, targetY) &&
          isInRange(scratch[0] >> 8, scratch[1] >> 8, segStartX, segStartY, segEndX, segEndY)) {
        return true;
      }
    }
    return false;
  }

  public static boolean checkBounds(int px, int py, int region, int index) {
    index += index + 6;
    int startY = pathData[region][index+1];
    int endY = pathData[region][index+3];
    int startX = pathData[region][index];
    int endX = pathData[region][index+2];
    // an axis is only tested where the segment spans at least two units on it
    return !(Math.abs(startX - endX) >= (2 << 8) && !isBetween(px, startX, endX) ||
        Math.abs(startY - endY) >= (2 << 8) && !isBetween(py, startY, endY));
  }

  public static int computeDelta(int region, int index, int speed, boolean forward) {
    // current segment
    loadSegment(region, index);
    int startX;
    int targetX;
    int startY;
    int targetY;
    if (forward) {
      startX = segStartX;
      targetX = segEndX;
      startY = segStartY;
      targetY = segEndY;
    } else {
      startX = segEndX;
      targetX = segStartX;
      startY = segEndY;
      targetY = segStartY;
    }
    startX >>= 8;
    targetX >>= 8;
    startY >>= 8;
    targetY >>= 8;
    int length = getSegmentLength(region, index) >> 8;
    int nextIndex = index;
    if (forward) {  // next segment
      nextIndex++;
    } else {
      nextIndex--;
    }
    // At either end of the path there is no next segment, so speed is returned unchanged.
    if (nextIndex < 0 || nextIndex >= getPathSize(region)) {
      return speed;
    }
    loadSegment(region, nextIndex);
    int startX1;
    int targetX1;
    int startY1;
    int targetY1;
    if (forward) {
      startX1 = segStartX;
      targetX1 = segEndX;
      startY1 = segStartY;
      targetY1 = segEndY;
    } else {
      startX1 = segEndX;
      targetX1 = segStartX;
      startY1 = segEndY;
      targetY1 = segStartY;
    }
    startX1 >>= 8;
    targetX1 >>= 8;
    startY1 >>= 8;
    targetY1 >>= 8;
    int nextLength = getSegmentLength(region, nextIndex) >> 8;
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
    int ySign;
    if (targetX1 < startX1) ySign = -1;
    else ySign = 1;
    int deltaX = Math.abs(targetX);
    int deltaX1 = Math.abs(startX1 - targetX1);
    int deltaY = Math.abs(targetY);
    int deltaY1 = Math.abs(targetY1 - startY1);

    // The result is speed*(|dx0||dx1| +/- |dy0||dy1|)/(len0*len1), with minus when the next
    // segment runs back along x. A straight continuation returns speed, and a right-angle turn
    // returns 0. Per-segment values below 256 shift to 0 and make the divisor zero.
    int val = (speed * deltaX * deltaX1) / (length * nextLength)
        + ySign * (speed * deltaY * deltaY1) / (length * nextLength);
    return Math.abs(val);
  }

  public final void initPath(int region) {
    int segmentCount = getPathSize(region);
    this.pathId = (short) region;
    loadSegment(region, 0);

    int startDist = approxDistance((this.posX - segStartX) >> 8, (this.posY - segStartY) >> 8);
    this.pathSegment = 0;
    this.pathForward = true;
    this.pathX = segStartX;
    this.pathY = segStartY;
    loadSegment(region, segmentCount - 1);

    // Strict comparison: on a tie the first segment is kept and pathForward stays true.
    if (startDist > approxDistance((this.posX - segEndX) >> 8, (this.posY - segEndY) >> 8)) {
      this.pathSegment = (short) (segmentCount - 1);
      this.pathForward = false;
      this.pathX = segEndX;
      this.pathY = segEndY;
    }
  }

  public final boolean nextDirection(int region, int index) {
    boolean dir = this.pathForward;
    // The probe of 512 (two units) can call initPath, which rewrites pathId, pathSegment, pathX,
    // pathY and pathForward as a side effect.
    tryAdvancePath(this.posX, this.posY, 512, region, index, dir, true, false);
    // The probe position is in [2]; if it lies above the sprite, the travel direction is reversed.
    if (scratch[2] < this.posY) {
      dir = !dir;
    }
    return dir;
  }

  public final boolean shouldTurn(int region, int index) {
    int curveType = getCurveType(region, index);
    // Types 1/3 keep this flag when pathForward and invert it otherwise; types 2/4 do the opposite.
    boolean facingRight = (moveFlags & 1) == 0;
    switch (curveType) {
      default:
        return facingRight;
      case 1:
      case 3:
        if (this.pathForward) {
          return facingRight;
        } else if (facingRight) {
          return false;
        }
        return true;
      case 2:
      case 4:
        if (this.pathForward) {
          if (facingRight) {
            return false;
          }
          return true;
        }
        return facingRight;
    }
  }

  public final boolean tryAdvancePath(int posX, int posY, int offset, int pathIndex, int curSegId, boolean forward, boolean resetOnFail, boolean wrap) {
    if (pathIndex < 0 || curSegId < 0) {
      return false;
    }
    // Layout on return: [0] segment index, [1] x, [2] y. Rejections leave the start position here.
    scratch[0] = curSegId;
    scratch[1] = posX;
    scratch[2] = posY;
    if (!checkBounds(posX, posY, pathIndex, curSegId)) {
      return false;
    }
    computeTargetPos(posX, posY, offset, pathIndex, curSegId, forward);
    scratch[2] = scratch[1];
    scratch[1] = scratch[0];
    scratch[0] = curSegId;
    if (!checkBounds(scratch[1], scratch[2], pathIndex, curSegId)) {
      // the target left this segment: move on to the neighbouring one
      boolean adv = advanceOnPath(scratch[1], scratch[2],
          pathIndex, curSegId, forward, wrap);
      // Here resetOnFail means "reset to the nearer path end on failure", while wrap is the wrap
      // flag for advanceOnPath. Without a reset, true is returned and the buffer still holds
      // curSegId and the target.
      if (!adv && resetOnFail) {
        this.initPath(pathIndex);
        scratch[0] = this.pathSegment;
        scratch[1] = this.pathX;
        scratch[2] = this.pathY;
        return false;
      }
      return true;
    } else {
      return true;
    }
  }

  public final void alignWithPlayer() {
    if (this.params[6] == 1) {
      this.setAnimation(this.params[0], 0);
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
        int partCount = super.template.getPartCount(super.template.getFrameId(GameScreen.clampPositive(currentAnimation, 0), GameScreen.clampPositive(getFrameIndex(), 0)));
        for (int i = 0; i < partCount; i++) {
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
                if ((player.moveFlags & 1) == 0 && this.params[1] < 0 || (player.moveFlags & 1) != 0 && this.params[1] > 0) {
                  player.toggleDirection();
                }
                if (Car.takeoffSegment == -1) {
                  player.dropFromHeight(5120);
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
                GameScreen.clearKeys(4242);
              } else if (player.velocityX < 0) {
                GameScreen.clearKeys(8776);
              }
            }
            if (this.params[5] == 16) {
              int frameFlags = 0;
              if (this.params[8] == 1) {
                frameFlags = 256;
              }
              if (this.params[9] == 1) {
                frameFlags |= 0xc0;
              }
              player.setState(this.params[5], frameFlags);
              if ((player.moveFlags & 1) != 0) {
                player.moveFlags ^= 1;
              }
            } else {
              player.setState(this.params[5], 0);
            }
            player.setAnimation(this.params[3], 6);
            this.setAnimation(this.params[4], 4096);
            this.params[7] = 0;
            Car.takeoffSegment = -1;
            GameScreen.playSound(1, 13, false);
            // A linked sprite of type 45 is released and its link cleared before the player moves
            // on.
            if (player.linked != null && player.linked.type == 45) {
              player.linked.setAnimation(2, 0);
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
    if (this.animationEnded && currentAnimation != this.params[0]) {
      this.setAnimation(this.params[0], 0);
    }
  }

  public final void updateHazard() {
    switch (this.state) {
      case 0:
        this.setAnimation(this.params[1], 0);
        this.state = 2;
        break;
      case 2:
        if (GameScreen.hasSmoothCamera(GameScreen.currentLevel)) {
          // frameCounter is a byte and is reset only on removal, so counting past 127 while the
          // player overlaps wraps it negative and postpones removal.
          ++frameCounter;
        }
        if (sweepOverlap(this, this.player)) {
          this.player.handleAction(this, 3);
        } else if (GameScreen.hasSmoothCamera(GameScreen.currentLevel)) {
          if (frameCounter > 25) {
            frameCounter = 0;
            // Removal happens after 26 counted frames on the special tile without overlap.
            GameScreen.removeActor(this);
          }
        }
        break;
    }
  }

  public final void updateBreakable() {
    switch (this.state) {
      case 0:
        this.setAnimation(this.params[1], 0);
        this.state = 1;
        this.flags |= 0x40000;
        break;
      case 1:
        // The shared buffer holds the player's box at 0..3 and this sprite's box at 4..7, so it
        // needs at least eight entries.
        this.player.storeBounds(0);
        this.storeBounds(4);
        if (rectsIntersect(scratch, 0, scratch, 4)) {
          if (isAirborne() || this.isProtected()) {
            this.handleAction(this.player, 0);
            return;
          }
        }
        if (boss != null && sweepOverlap(this, boss)) {
          this.handleAction(boss, 0);
        } else if (this.animationEnded) {
          if (currentAnimation == this.params[1] + 1) {
            this.state = 3;
            this.setAnimation(6, 0);
            if (boss != null) {
              GameScreen.removeActor(this);
            }
          }
        }
        break;
      case 3:
        // Leaving the area returns to state 0, which restarts the animation and re-arms the
        // trigger.
        if (!isInRangeOf(this.posX, this.posY, GameScreen.activeRect)) {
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
        this.setAnimation(this.params[1], 0);
        this.state = 1;
        break;
      case 1:
        switch (this.params[1]) {
          default:
            break;
          case 0:
            if (boss.state == 32) {
              this.state = 2;
              // The boss is launched upward at 12 units per step (3072).
              boss.velocityY = -3072;
              // Within 15 units (3840) horizontally it goes straight up. Otherwise it is aimed at
              // this sprite, which needs a different y or the division is by zero.
              if (boss.posX >= this.posX - 3840 && boss.posX <= this.posX + 3840) {
                boss.velocityX = 0;
              } else {
                boss.velocityX = (this.posX - boss.posX) * boss.velocityY / (this.posY - boss.posY);
              }
              boss.flags &= ~0x181;
            }
            break;
          case 1:
            if (sweepOverlap(this, this.player)) {
              // The switch is flipped only while the player overlaps, the current action is 1 and
              // the boss is in state 25.
              if (currentAnimation == 1 && boss.state == 25) {
                boss.state = 32;
                this.setAnimation(2, 128);
                this.state = 2;
                boss.setAnimation(10, 0);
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
            GameScreen.levelFinished = true;
            break;
          case 1:
            // The switch re-arms once the boss reaches state 33.
            if (boss.state == 33) {
              this.state = 1;
              this.setAnimation(1, 0);
            }
            break;
        }
        break;
    }
  }

  public final void updateScript() {
    switch (this.state) {
      case 1:
        this.setAnimation(3, 0);
        velocityY = 0;
        velocityX = 2560;
        params[2] = 0;
        // 6400 places the sprite 25 units below the top of the player's bounds.
        posY = GameScreen.heldActor.bounds[1] + 6400;
        break;
      case 2:
        this.setAnimation(3, 0);
        params[7] = ((GameScreen.heldActor.bounds[0] + GameScreen.heldActor.bounds[2])/2);
        params[8] = GameScreen.heldActor.bounds[1] + 6400;
        posY = GameScreen.heldActor.bounds[1] + 6400;
        break;
      case 6:
        this.setAnimation(31, 0);
        params[9] = 0;
        params[11] = 0;
        posY = GameScreen.heldActor.bounds[1] + 6400;
        velocityX = 0;
        velocityY = 0;
        break;
      case 7:
        this.setAnimation(7, 128);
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
            if ((moveFlags & 1) == 0) {
              moveFlags ^= 1;
            }
            GameScreen.removeActor(GameScreen.heldActor);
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
        switch (phaseTable[params[23] % phaseTable.length]) {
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
        this.setAnimation(3, 0);
        velocityY = 0;
        velocityX = 2560;
        break;
    }
  }


	/**
	 * Runs the beam boss (type 65539) by its state.
	 */
	public final void updateBeamBoss() {
		switch (state) {
		case 0:
			setAnimation(4, 128);
			if (currentAnimation == 4 && animationEnded) {
				params[1] = 8;
				state = 13;
				params[10] = 1;
				posX = 62464;
				posY = 6400;
				moveFlags |= 1073741824;
				moveFlags |= 0x80000000;
			}
			break;
		case 1:
			updatePacing();
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			updateBeamAttack();
			break;
		case 6:
			updateSeek();
			break;
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			updateDive();
			break;
		case 12:
			if (currentAnimation == 13 && animationEnded) {
				GameScreen.levelFinished = true;
			}
			break;
		case 13:
			// params[10] holds the state to resume in; it is written back to state before
			// updateScript runs.
			state = params[10];
			updateScript();
			break;
		case 14:
		case 15:
		case 16:
			updateFlyBy();
			// Once GameScreen.heldActor exists, the turn pattern stops and hands back to state 1.
			if (GameScreen.heldActor != null) {
				state = 13;
				params[10] = 1;
			}
			break;
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			updateLaneSweep();
			break;
		}
	}

	/**
	 * States 7 to 11: the dive at the player, the time on the ground and the rise back.
	 */
	public final void updateDive() {
		switch (state) {
		case 7:
			if (currentAnimation == 7 && animationEnded) {
				state = 8;
				setAnimation(8, 128);
				velocityX = 0;
				velocityY = 2048;
			}
			break;
		case 8:
			posY += velocityY;
			posX += velocityX;
			computeBounds();
			if (sweepOverlap(this, player)) {
				player.handleAction(this, 0);
			}
			updateCellFlags();
			if (resolveTileCollision()) {
				state = 10;
				setAnimation(9, 128);
				velocityX = 0;
				velocityY = 0;
			}
			break;
		case 9:
			if (sweepOverlap(this, player) && player.currentAnimation != 6
					&& currentAnimation == 26) {
				player.handleAction(this, 0);
			}
			if (currentAnimation == 26 && params[1] >= 0
					&& sweepOverlap(this, player) && player.currentAnimation == 6) {
				this.handleAction(player, 0);
			}
			if ((currentAnimation == 26 && params[13] <= 0) || currentAnimation == 12
					&& animationEnded) {
				if (params[1] >= 0) {
					state = 11;
					setAnimation(2, 128);
					velocityX = 0;
					velocityY = -2048;
				}
			}
			// This is checked after the rise test, so params[1] at 0 takes state 12 even when
			// state 11 was just set.
			if (params[1] <= 0) {
				state = 12;
				setAnimation(13, 128);
			}
			if (currentAnimation == 26) {
				params[13] -= 1;
			}
			break;
		case 10:
			if (sweepOverlap(this, player)) {
				player.handleAction(this, 0);
			}
			if (currentAnimation == 9 && animationEnded) {
				state = 9;
				setAnimation(26, 0);
				// params[13] allows 80 ticks in state 9 before the rise.
				params[13] = 80;
			}
			break;
		case 11:
			posY += velocityY;
			posX += velocityX;
			if (sweepOverlap(this, player)) {
				player.velocityX = -player.velocityX;
			}
			// Needs GameScreen.heldActor non-null. The sprite rises 2048 per tick until it is within
			// 6400 of its bounds[1].
			if (posY <= GameScreen.heldActor.bounds[1] + 6400) {
				state = 13;
				params[10] = 27;
			}
			break;
		}
	}

	/**
	 * States 14 to 16: flying off one side and back across from the other.
	 */
	public final void updateFlyBy() {
		switch (state) {
		case 13:
			state = params[10];
			updateScript();
			break;
		case 14:
			posY += velocityY;
			posX += velocityX;
			int velocity = velocityX;
			// 出图
			if (posX + bounds[2] < 0) {
				posY = 66048;
				posX = -25600;
				state = 16;
				params[12] = 15;
				setAnimation(11, 0);
				// The side switch flips direction and adds 512 to the speed: leaving left at -2048
				// comes back at 2560, leaving right at 2048 comes back at -2560.
				velocityX = -(velocity - 512);
				if ((moveFlags & 1) != 0) {
					moveFlags ^= 1;
				}
				velocityY = 0;
			} else if (posX > 204800) {
				posY = 66048;
				posX = 230400;
				state = 16;
				params[12] = 15;
				setAnimation(11, 0);
				velocityX = -(velocity + 512);
				if ((moveFlags & 1) == 0) {
					moveFlags ^= 1;
				}
				velocityY = 0;
			}
			break;
		case 15:
			posY += velocityY;
			posX += velocityX;
			computeBounds();
			if (sweepOverlap(this, player)) {
				player.handleAction(this, 0);
			}
			// Only a crossing while moving outward returns to state 14, so a sprite coming back
			// from offscreen is not sent out again at once.
			if (posX + bounds[0] < 0 && velocityX < 0) {
				state = 14;
			} else if (posX > 204800 && velocityX > 0) {
				state = 14;
			}
			break;
		case 16:
			// Counts 15 down to -1 before state 15 starts, a 17-tick wait offscreen.
			if (params[12] >= 0) {
				params[12] -= 1;
			} else {
				state = 15;
			}
			break;
		}
	}

	/**
	 * 更新进入道
	 */
	public final void updateEnterLane() {
		posY += velocityY;
		posX += velocityX;
		// 水平移动至与玩家对齐
		if (posX > player.posX + 3840) {
			// Bit 0 of moveFlags is set while facing left; the XOR is guarded so it only toggles
			// when the bit is wrong.
			if ((moveFlags & 1) == 0) {
				moveFlags ^= 1;
			}
			velocityX = -2560;
		} else if (posX < player.posX - 3840) {
			if ((moveFlags & 1) != 0) {
				moveFlags ^= 1;
			}
			velocityX = 2560;
		} else {
			posX = player.posX;
			this.setAnimation(5, 128);
		}
		if (currentAnimation == 5) {
			posX = player.posX;
			if (animationEnded) {
				state = 36;
				// Lanes 0 and 6 are set here, and the sweep only ever writes lanes 1 to 5, so the
				// outer lanes always hit.
				pathPoints = new int[8];
				hitFlags = new boolean[7];
				hitFlags[0] = true;
				hitFlags[6] = true;
				for (int i = 0; i < 8; i++) {
					pathPoints[i] = posX;
				}
				params[28] = 0;
				pathPoints[7] = posY + 3840;
				setAnimation(31, 0);
				params[12] = 0;
			}
		}
	}

	/**
	 * 更新扫道
	 */
	public final void updateLaneSweep() {
		switch (state) {
		case 35:
			updateEnterLane();
			break;
		case 36:
			// The spread grows 512 per tick and stops at 7680 after 15 ticks; lanes then sit 7680
			// apart, the outer ones 23040 either side of the player. pathPoints[7] grows 768 per
			// tick.
			params[28] += 512;
			pathPoints[7] += 768;
			pathPoints[0] = player.posX - params[28] * 3;
			pathPoints[1] = player.posX - params[28] * 2;
			pathPoints[2] = player.posX - params[28];
			pathPoints[3] = player.posX;
			pathPoints[4] = player.posX + params[28];
			pathPoints[5] = player.posX + params[28] * 2;
			pathPoints[6] = player.posX + params[28] * 3;
			if (params[28] >= 7680) {
				state = 37;
				params[11] = 0;
				System.arraycopy(laneMasks[0], 0, hitFlags, 1, 5);
			}
			break;
		case 37:
			// 190 ticks make five 38-tick periods; each period starts by loading laneMasks row
			// params[11] / 38, rows 0 to 4.
			if (params[11] < 190) {
				if (params[11] % 38 == 0) {
					System.arraycopy(laneMasks[params[11] / 38], 0, hitFlags, 1, 5);
				}
				params[11]++;
			} else {
				state = 39;
			}
			for (int i = 0; i < 7; i++) {
				if (hitFlags[i]) {
					// 0和6两道始终有效，其余道在每周期前段不判定
					if (i != 0 && i != 6 && params[11] % 38 >= 0 && params[11] % 38 <= 18) {
						continue;
					}
					if (pathPoints[i] > player.posX + player.bounds[0] && pathPoints[i] < player.posX
							+ player.bounds[2]) {
						player.handleAction(this, 0);
						state = 38;
					}
				}
			}
			break;
		case 38:
			// While player.params[17] stays positive the lanes keep following the player; then the
			// sweep restarts at period 0.
			if (player.params[17] > 0) {
				pathPoints[0] = player.posX - params[28] * 3;
				pathPoints[1] = player.posX - params[28] * 2;
				pathPoints[2] = player.posX - params[28];
				pathPoints[3] = player.posX;
				pathPoints[4] = player.posX + params[28];
				pathPoints[5] = player.posX + params[28] * 2;
				pathPoints[6] = player.posX + params[28] * 3;
			} else {
				state = 37;
				params[11] = 0;
				for (int i = 1; i < 6; i++) {
					if (i % 2 == 0) {
						hitFlags[i] = true;
					} else {
						hitFlags[i] = false;
					}
				}
			}
			break;
		case 39:
			if (params[12] < 20) {
				params[12]++;
			} else {
				state = 13;
				params[10] = 27;
			}
			break;
		}
	}

	/**
	 * 更新往返移动
	 */
	public final void updatePacing() {
		if (params[2] < 60) {
			posY -= velocityY;
			posX += velocityX;
			if (player.velocityX == 0) {
				velocityX = 2560;
			} else {
				velocityX = 4096;
			}
			if ((moveFlags & 1) == 0) {
				if (posX > GameScreen.screenRect[2]) {
					moveFlags ^= 1;
					velocityX = -velocityX;
				}
			} else if (posX < GameScreen.screenRect[0]) {
				moveFlags ^= 1;
			} else {
				velocityX = -velocityX;
			}
			params[2]++;
		} else {
			params[2] = 0;
			state = 13;
			params[10] = 2;
		}
	}

	/**
	 * Moves the two beam end points through their phases.
	 */
	public final void updateBeams() {
		// params[16] to params[19] hold two endpoints in pixels (positions >> 8), and -1 marks an
		// endpoint unused. params[20] is the phase and params[29] the side: 0 starts from
		// bounds[0], 1 from bounds[2].
		if (params[25] == 0) {
			switch (params[20]) {
			case 1:
				params[17] += 6;
				if (params[17] == (GameScreen.heldActor.bounds[1] >> 8) + 222) {
					params[20] = 2;
				}
				break;
			case 2:
				if (params[29] == 0) {
					params[16] += 10;
					if (params[16] >= (GameScreen.heldActor.bounds[0] >> 8)
							+ GameScreen.heldActor.params[5] * 3 / 4) {
						state = 5;
					}
				} else {
					params[16] -= 10;
					if (params[16] <= (GameScreen.heldActor.bounds[0] >> 8) + GameScreen.heldActor.params[5] / 4) {
						state = 5;
					}
				}
				break;
			}
		} else if (params[25] == 1) {
			switch (params[20]) {
			case 1:
				if (params[29] == 0) {
					params[16] += 10;
					if (params[16] >= (GameScreen.heldActor.bounds[0] >> 8) + 60) {
						params[20] = 2;
					}
				} else if (params[29] == 1) {
					params[16] -= 10;
					if (params[16] <= (GameScreen.heldActor.bounds[2] >> 8) - 60) {
						params[20] = 2;
					}
				}
				break;
			case 2:
				params[17] += 6;
				if (params[17] >= (GameScreen.heldActor.bounds[1] >> 8) + 222) {
					params[20] = 3;
				}
				break;
			case 3:
				if (params[29] == 0) {
					params[16] += 10;
					// The shift applies to the sum, so this is the midpoint of bounds[0] and
					// bounds[2] in pixels.
					if (params[16] >= ((GameScreen.heldActor.bounds[0]
							+ GameScreen.heldActor.bounds[2] >> 8) / 2)) {
						params[20] = 4;
						params[18] = GameScreen.heldActor.bounds[2] >> 8;
						params[19] = (GameScreen.heldActor.bounds[1] >> 8) + 222 - 105;
					}
				} else if (params[29] == 1) {
					params[16] -= 10;
					if (params[16] <= ((GameScreen.heldActor.bounds[0]
							+ GameScreen.heldActor.bounds[2] >> 8) / 2)) {
						params[20] = 4;
						params[18] = GameScreen.heldActor.bounds[0] >> 8;
						params[19] = (GameScreen.heldActor.bounds[1] >> 8) + 222 - 105;
					}
				}
				break;
			case 4:
				if (params[29] == 0) {
					params[18] -= 10;
					if (params[18] <= (GameScreen.heldActor.bounds[2] >> 8) - 60) {
						params[20] = 5;
					}
					if (params[16] <= (GameScreen.heldActor.bounds[0] + GameScreen.heldActor.bounds[2] >> 8) / 2 + 20) {
						if (params[16] != -1)
							params[16] += 10;
					} else {
						params[16] = -1;
					}
				} else if (params[29] == 1) {
					params[18] += 10;
					if (params[18] >= (GameScreen.heldActor.bounds[0] >> 8) + 60) {
						params[20] = 5;
					}
					if (params[16] >= (GameScreen.heldActor.bounds[0] + GameScreen.heldActor.bounds[2] >> 8) / 2 - 20) {
						if (params[16] != -1)
							params[16] -= 10;
					} else {
						params[16] = -1;
					}
				}
				break;
			case 5:
				params[19] += 6;
				if (params[19] >= (GameScreen.heldActor.bounds[1] >> 8) + 222) {
					params[20] = 6;
				}
				break;
			case 6:
				if (params[29] == 0) {
					params[18] -= 10;
					if (params[18] <= ((GameScreen.heldActor.bounds[0]
							+ GameScreen.heldActor.bounds[2] >> 8) / 2) - 60) {
						state = 5;
					}
				} else if (params[29] == 1) {
					params[18] += 10;
					if (params[18] >= ((GameScreen.heldActor.bounds[0]
							+ GameScreen.heldActor.bounds[2] >> 8) / 2) + 60) {
						state = 5;
					}
				}
				break;
			}
		}
	}

	/**
	 * States 2 to 5: to the spot, open, sweep the beams, back to the script.
	 */
	public final void updateBeamAttack() {
		switch (state) {
		case 2:
			moveToZoneCentre();
			break;
		case 3:
			if (currentAnimation == 5 && animationEnded) {
				state = 4;
				setAnimation(6, 0);
				params[20] = 1;
				params[5] = params[7];
				params[6] = params[8] + 16640;
				if (player.posX < posX) {
					params[29] = 0;
				} else {
					params[29] = 1;
				}
				if (params[29] == 0) {
					params[16] = GameScreen.heldActor.bounds[0] >> 8;
					params[17] = (GameScreen.heldActor.bounds[1] >> 8) + 222 - 60;
					if (params[25] == 1) {
						params[17] = (GameScreen.heldActor.bounds[1] >> 8) + 222 - 105;
					}
					params[18] = -1;
					params[19] = -1;
				} else {
					params[16] = GameScreen.heldActor.bounds[2] >> 8;
					params[17] = (GameScreen.heldActor.bounds[1] >> 8) + 222 - 60;
					if (params[25] == 1) {
						params[17] = (GameScreen.heldActor.bounds[1] >> 8) + 222 - 105;
					}
					params[18] = -1;
					params[19] = -1;
				}
			}
			break;
		case 4:
			updateBeams();
			if (params[16] != -1) {
				// Endpoints are shifted back by 8 to world units. The break leaves the switch, so
				// at most one hit is sent per tick.
				if (segmentIntersect(params[5], params[6], params[16] << 8, params[17] << 8,
						player.posX + player.bounds[0],
						player.posY + player.bounds[1], player.bounds[2] - player.bounds[0],
						player.bounds[3] - player.bounds[1]) != 0) {
					player.handleAction(this, 0);
					break;
				}
			}
			if (params[18] != -1) {
				if (segmentIntersect(params[5], params[6], params[18] << 8, params[19] << 8,
						player.posX + player.bounds[0],
						player.posY + player.bounds[1], player.bounds[2] - player.bounds[0],
						player.bounds[3] - player.bounds[1]) != 0) {
					player.handleAction(this, 0);
					break;
				}
			}
			break;
		case 5:
			state = 13;
			params[10] = 27;
			break;
		}
	}

	/**
	 * 求线段(x0,y0)-(x1,y1)与矩形的交集，两端点存入gridTable。
	 * 
	 * @return 返回0表示不相交，为1则交集只有一点，为2则交集为一条线段
	 */
	static int segmentIntersect(final int x0, final int y0, final int x1, final int y1, final int x2, final int y2,
			final int width, final int height) {
		// After the bounding-box rejections the segment ends are no longer used, so the points
		// stored are where the line through them crosses the rectangle.
		final int maxX = x2 + width;
		final int minX = x2;
		// minY holds the rectangle's top edge y2 and maxY its bottom edge y2 + height.
		final int minY = y2;

		final int maxY = y2 + height;
		final int dx = x0 - x1;

		if (minX > Math.max(x0, x1))
			return 0;
		if (maxX < Math.min(x0, x1))
			return 0;
		if (minY > Math.max(y0, y1))
			return 0;
		if (maxY < Math.min(y0, y1))
			return 0;

		int minX2;
		int maxX2;
		int yAtMinX;
		int yAtMaxX;
		// A dx of 0 means a vertical segment: the result is column x1 from the top edge to the
		// bottom edge.
		if (dx == 0) {
			if (x1 < minX || x1 > maxX)
				return 0;
			minX2 = x1;
			yAtMinX = minY;
			maxX2 = x1;
			yAtMaxX = maxY;
		} else {
			final int dy = y0 - y1;
			final int slope = (int) (((long) dy << 8) / dx);
			// A slope slope of 0 is treated as horizontal: the span minX to maxX at height y1.
			if (slope == 0) {
				if (y1 < minY || y1 > maxY)
					return 0;
				minX2 = minX;
				yAtMinX = y1;
				maxX2 = maxX;
				yAtMaxX = y1;
			} else {
				// intercept is the line's y at x = 0, so y = slope * x + intercept.
				final int intercept = y1 - (int) (((long) slope * x1) >> 8);
				minX2 = minX;
				// 求四边形内一点
				{
					// If the line meets this edge outside the rectangle's y range, y is clamped to
					// the nearer edge and x is solved back; an x off the rectangle means no
					// crossing.
					yAtMinX = (int) (((long) slope * minX2) >> 8) + intercept;
					if (yAtMinX >= minY && yAtMinX <= maxY)
						;
					else {
						if ((yAtMinX < minY)) {
							yAtMinX = minY;
						} else {
							yAtMinX = maxY;
						}
						minX2 = (int) (((long) (intercept - yAtMinX) << 8) / -slope);
						if (minX2 < minX || minX2 > maxX)
							return 0;
					}
				}
				maxX2 = maxX;
				// 求四边形内另一点
				{
					yAtMaxX = (int) (((long) slope * maxX2) >> 8) + intercept;
					if (yAtMaxX >= minY && yAtMaxX <= maxY)
						;
					else {
						if ((yAtMaxX < minY)) {
							yAtMaxX = minY;
						} else {
							yAtMaxX = maxY;
						}
						maxX2 = (int) (((long) (intercept - yAtMaxX) << 8) / -slope);
						if (maxX2 < minX || maxX2 > maxX)
							return 0;
					}
				}
			}
		}
		// clippedSegment is shared and rewritten by every call that gets this far; callers read it
		// right after a nonzero result.
		clippedSegment[0][0] = minX2;
		clippedSegment[0][1] = yAtMinX;
		clippedSegment[1][0] = maxX2;
		clippedSegment[1][1] = yAtMaxX;
		// 若交线为一点...
		if (minX2 == maxX2 && yAtMinX == yAtMaxX)
			return 1;
		return 2;
	}

	/**
	 * 移动至params[7]处后停下
	 */
	public final void moveToZoneCentre() {
		posY += velocityY;
		posX += velocityX;
		// Stops within 3840 of params[7], then snaps exactly to params[7] and params[8].
		if (posX > params[7] + 3840) {
			if ((moveFlags & 1) == 0) {
				moveFlags ^= 1;
			}
			velocityX = -2560;
		} else if (posX < params[7] - 3840) {
			if ((moveFlags & 1) != 0) {
				moveFlags ^= 1;
			}
			velocityX = 2560;
		} else {
			velocityX = 0;
			velocityY = 0;
			posX = params[7];
			posY = params[8];
			this.state = 3;
			setAnimation(5, 128);
		}
	}

	/**
	 * 朝玩家方向移动
	 */
	final void updateSeek() {
		// Runs for 40 ticks, then switches to state 7.
		if (params[9] < 40) {
			posY += velocityY;
			posX += velocityX;
			final int deltaX = player.posX - posX;
			final int deltaY = player.posY - posY;
			if (deltaX > 0 && (moveFlags & 1) != 0 || deltaX < 0
					&& (moveFlags & 1) == 0) {
				moveFlags ^= 1;
			}
			if (deltaX != 0 || deltaY != 0) {
				// Scales the offset to speed 2048. For example, deltaX 3000 and deltaY 4000 with a
				// distance of 5000 give 1228 and 1638. Each delta must stay below 1048576 in size
				// for 2048 times it to fit in an int.
				velocityX = 2048 * deltaX / approxDistance(deltaX, deltaY);
				velocityY = 2048 * deltaY / approxDistance(deltaX, deltaY);
			}
			if (posY > GameScreen.heldActor.bounds[1] + 15360) {
				velocityY = 0;
			}
		} else {
			setAnimation(7, 128);
			state = 7;
		}
		params[9]++;
	}

	/**
	 * Sets the animation, position and anchor once for each newly entered state.
	 */
	public final void enterState() {
		switch (state) {
		case 1:
			setAnimation(params[1] > 1 ? 30 : 48, 0);
			velocityY = 0;
			velocityX = 0;
			params[2] = 0;
			posY = 48640;
			posX = (params[21] + params[22]) / 2;
			anchor.state = 1;
			anchor.params[1] = -1;
			params[23] = 1;
			break;
		case 2:
			params[23] = 1;
			break;
		case 19:
			setAnimation(23, 0);
			velocityX = 1024;
			posY = 59392;
			velocityY = 0;
			anchor.posX = 38400;
			anchor.posY = 34816;
			anchor.params[1] = 2;
			anchor.setAnimation(15, 0);
			anchor.velocityX = 2560;
			anchor.velocityY = 0;
			break;
		case 20:
			params[23] = 2;
			setAnimation(params[1] > 1 ? 7 : 45, 128);
			posY = 48640;
			posX = (params[21] + params[22]) / 2;
			break;
		case 27:
			if (params[25] == 0 && params[1] == 1) {
				state = 28;
				params[24] = GameScreen.cameraX << 8;
				GameScreen.removeActor(GameScreen.heldActor);
				setAnimation(3, 0);
				anchor.state = 1;
				anchor.params[1] = -1;
				if (followers != null) {
					// Assumes followers has at least two entries.
					for (int i = 0; i < 2; i++) {
						followers[i].state = 2;
						GameScreen.removeActor(followers[i]);
					}
					followers = null;
				}
				// 385 clears bits 1, 128 and 256 of flags.
				flags &= ~385;
				params[25] = 1;
				params[26] = 0;
			} else {

				if (params[23] == 1) {
					state = 13;
					params[10] = 20;
				} else if (params[23] == 2) {
					state = 13;
					params[10] = 1;
				}

				if ((moveFlags & 1) != 0) {
					moveFlags ^= 1;
				}
			}
			break;
		}
	}

	/**
	 * 等待出场动画结束
	 */
	public final void waitForAppearance() {
		posX = (params[21] + params[22]) / 2;
		// Waits on the same animation that enterState state 1 picked from params[1].
		if (currentAnimation == (params[1] > 1 ? 30 : 48) && animationEnded) {
			state = 13;
			params[10] = 2;
		}
	}

	final void setLayers() {
		layer = 19;
		anchor.layer = 19;
	}





    final void update() {
        // When paused is set, the whole tick is skipped, including setLayers.
        if (GameScreen.paused) {
            return;
        }
        // parallaxCellsX is reset to 11 every tick before it is used as a scale factor. The cap below
        // is then 11 * 20 - viewWidth, so with viewWidth 160 the offset stops growing at 60 px.
        GameScreen.parallaxCellsX = 10 + 1;
        // params[21] and params[22] bound the horizontal range the sprite is centred in, in 8.8 fixed point
        if (GameScreen.cameraX * GameScreen.parallaxCellsX / GameScreen.mapCellsX > GameScreen.parallaxCellsX * 20 - GameScreen.viewWidth) {
            this.params[21] = 170 - (GameScreen.parallaxCellsX * 20 - GameScreen.viewWidth) + GameScreen.cameraX << 8;
            this.params[22] = 261 - (GameScreen.parallaxCellsX * 20 - GameScreen.viewWidth) + GameScreen.cameraX << 8;
        } else {
            this.params[21] = 170 - GameScreen.cameraX * GameScreen.parallaxCellsX / GameScreen.mapCellsX + GameScreen.cameraX << 8;
            this.params[22] = 261 - GameScreen.cameraX * GameScreen.parallaxCellsX / GameScreen.mapCellsX + GameScreen.cameraX << 8;
        }
        switch (this.state) {
            case 0:
                this.setAnimation(0, 128);
                if (this.currentAnimation == 0 && this.animationEnded) {
                    this.state = 13;
                    this.params[10] = 19;
                    break;
                }
                break;
            case 1:
                this.waitForAppearance();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 17:
                this.updateApproach();
                break;
            case 12:
                if (anchor.currentAnimation == 57 && anchor.animationEnded) {
                    GameScreen.levelFinished = true;
                    break;
                }
                break;
            case 13:
                // State 13 is a one-tick relay. The target state waits in params[10], and
                // enterState then runs with that target already in state.
                this.state = this.params[10];
                this.enterState();
                break;
            case 19:
                // Frames 1 to 4 hold the sprite still. Otherwise it gains 2 px/tick each tick up
                // to 14 px (3584), reaching the cap after 7 ticks.
                if (this.getFrameIndex() != 1 && this.getFrameIndex() != 2 && this.getFrameIndex() != 3 && this.getFrameIndex() != 4) {
                    this.velocityX += 512;
                    if (this.velocityX > 3584) {
                        this.velocityX = 3584;
                    }
                } else {
                    this.velocityX = 0;
                }
                this.posY += this.velocityY;
                this.posX += this.velocityX;
                if (this.posX < GameScreen.screenRect[0]) {
                    this.posX = GameScreen.screenRect[0];
                }
                if (this.getFrameIndex() == 4) {
                    GameScreen.startShake(3, 3, 3);
                }
                if (Sprite.sweepOverlap(this, player)) {
                    player.handleAction(this, 5);
                }
                // The right limit is 1713 px (438528). Both this sprite and the anchor are stopped
                // there.
                if (this.posX >= 438528) {
                    this.posX = 438528;
                    this.velocityY = 0;
                    this.velocityX = 0;
                    anchor.posX = 438528;
                    anchor.velocityX = 0;
                    if (GameScreen.heldActor != null) {
                        this.state = 13;
                        this.params[10] = 1;
                        break;
                    }
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 32:
            case 33:
            case 34:
                this.updateAttack();
                break;
            case 28:
                // Centred between params[21] and params[22]. With cameraX 0 and no offset these
                // are 43520 and 66816, so posX is 55168, which is 215.5 px.
                this.posX = (this.params[21] + this.params[22]) / 2;
                this.posY = 48640;
                // A sprite is spawned every fifth frame while the marker is below 4000 px
                // (1024000). The marker advances 8 px (2048) per tick.
                if (GameScreen.frameCount % 5 == 0 && this.params[24] < 1024000) {
                    Sprite sprite = Sprite.create(58, 30, this.params[24] >> 8, 0, new short[]{18, -1});
                    sprite.activate();
                    sprite.code = 82;
                }
                this.params[24] += 2048;
                // While the player stands still, the marker is kept no further left than
                // screenRect[0].
                if (Sprite.player.velocityX == 0 && this.params[24] < GameScreen.screenRect[0]) {
                    this.params[24] = GameScreen.screenRect[0];
                }
                if (GameScreen.heldActor != null) {
                    this.state = 13;
                    this.params[10] = 1;
                    break;
                }
                break;
        }
        this.spawnAnchor();
        this.setLayers();
    }

    public final void updateApproach() {
        this.posX = (this.params[21] + this.params[22]) / 2;
        switch (this.state) {
            case 2: {
                // params[1] > 1 selects the animation set 3/4 (7/8 in attack) over 43/44 (45/46).
                // The same test picks the pair in each later state.
                this.setAnimation(this.params[1] > 1 ? 3 : 43, 128);
                this.state = 3;
                return;
            }
            case 3: {
                int anim = this.params[1] > 1 ? 3 : 43;
                int nextAnim = this.params[1] > 1 ? 4 : 44;
                if (this.currentAnimation == anim && this.animationEnded) {
                    this.state = 17;
                    this.setAnimation(nextAnim, 128);
                    this.params[15] = 0;
                    Sprite.pathPoints = new int[15];
                    return;
                }
                break;
            }
            case 4: {
                return;
            }
            case 5: {
                this.state = 13;
                this.params[10] = 27;
                return;
            }
            // Ticks 0..40 of params[15] record the player at 8, 16, 24, 32 and 40, into slots
            // 0..4. That fills pathPoints[0..14] exactly, so the 15-int array and the limit of 40
            // must change together.
            case 17: {
                if (this.params[15] <= 40) {
                    // Player position in screen pixels, led by two ticks of velocity and raised 25
                    // px (6400).
                    this.params[16] = Sprite.player.posX - (GameScreen.cameraX << 8) - Sprite.player.velocityX * 2 >> 8;
                    this.params[17] = Sprite.player.posY - 6400 >> 8;
                    // every 8 ticks record the player's position as a drop point (x, y, extra)
                    if (this.params[15] % 8 == 0 && this.params[15] != 0) {
                        Sprite.pathPoints[(this.params[15] / 8 - 1) * 3] = Sprite.player.posX;
                        Sprite.pathPoints[(this.params[15] / 8 - 1) * 3 + 1] = Sprite.player.posY - 0;
                        Sprite.pathPoints[(this.params[15] / 8 - 1) * 3 + 2] = 9;
                    }
                    ++this.params[15];
                    return;
                }
                this.state = 4;
                this.params[15] = 0;
                // spawnMinions reads pathPoints[i * 3] for all five followers, so it must run only
                // after the recording above has finished.
                Sprite.spawnMinions();
            }
        }
    }

    public final void updateAttack() {
        final int anim = this.params[1] > 1 ? 7 : 45;
        final int nextAnim = this.params[1] > 1 ? 8 : 46;
        switch (this.state) {
            case 20: {
                this.posX = (this.params[21] + this.params[22]) / 2;
                if (this.currentAnimation == anim && this.animationEnded) {
                    this.state = 21;
                    this.params[7] = this.posX >> 8;
                    this.params[8] = 151;
                    return;
                }
                break;
            }
            case 21: {
                this.posX = (this.params[21] + this.params[22]) / 2;
                if (this.currentAnimation != nextAnim) {
                    this.params[7] -= 12;
                    // The marker moves 12 px per tick. The next animation starts once the marker
                    // is more than 30 px past the left edge of screenRect.
                    if (this.params[7] < (GameScreen.screenRect[0] >> 8) - 30) {
                        this.setAnimation(nextAnim, 128);
                    }
                }
                if (this.currentAnimation == nextAnim && this.animationEnded) {
                    this.state = 22;
                    if (this.params[25] == 0) {
                        this.params[7] = (this.posX >> 8) - 27;
                    } else {
                        this.params[7] = (this.posX >> 8) + 27;
                    }
                    this.params[8] = 160;
                    return;
                }
                break;
            }
            case 22: {
                this.posX = (this.params[21] + this.params[22]) / 2;
                if (this.params[25] == 0) {
                    this.params[7] -= 12;
                } else {
                    this.params[7] += 12;
                }
                // The sweep ends once the marker is more than 30 px outside either horizontal edge
                // of screenRect.
                if (this.params[7] < (GameScreen.screenRect[0] >> 8) - 30 || this.params[7] > (GameScreen.screenRect[2] >> 8) + 30) {
                    this.state = 23;
                    // Re-enters from 30 px (7680) left of screenRect[0] at 24 px/tick. The anchor
                    // enters 120 px (30720) left at 5 px/tick. The two y values are swapped
                    // between this sprite and the anchor depending on params[1].
                    this.setAnimation(10, 0);
                    this.posX = GameScreen.screenRect[0] - 7680;
                    this.posY = ((this.params[1] > 1) ? 34560 : 15360);
                    this.velocityX = 6144;
                    this.params[9] = 0;
                    this.velocityY = 0;
                    // Sets the anchor's pending command, so updateAnchor moves it to state 3 on
                    // its next tick.
                    Sprite.anchor.params[1] = 3;
                    int anchorAnim = (this.params[1] > 3) ? 15 : 37;
                    if (this.params[1] <= 1) {
                        anchorAnim = 38;
                    }
                    Sprite.anchor.setAnimation(anchorAnim, 0);
                    Sprite.anchor.posX = GameScreen.screenRect[0] - 30720;
                    Sprite.anchor.posY = ((this.params[1] > 1) ? 15360 : 34560);
                    Sprite.anchor.velocityX = 1280;
                    Sprite.anchor.velocityY = 0;
                    return;
                }
                break;
            }
            case 23: {
                // Homes horizontally for 40 ticks. Position is clamped at 952320, which is 3720
                // px.
                if (this.params[9] < 40) {
                    this.posY += this.velocityY;
                    this.posX += this.velocityX;
                    if (this.posX >= 952320) {
                        this.posX = 952320;
                    }
                    final int deltaX = Sprite.player.posX - this.posX;
                    final int deltaY = Sprite.player.posY - this.posY;
                    // turn to face the player
                    if ((deltaX > 0 && (this.moveFlags & 0x1) != 0x0) || (deltaX < 0 && (this.moveFlags & 0x1) == 0x0)) {
                        this.moveFlags ^= 1;
                    }
                    // This is the x component of a 24 px/tick speed toward the player. velocityY
                    // is left at 0, so only the horizontal heading changes.
                    this.velocityX = 6144 * deltaX / approxDistance(deltaX, deltaY);
                    ++this.params[9];
                    return;
                }
                this.setAnimation(36, 128);
                if (this.currentAnimation == 36 && this.animationEnded) {
                    this.params[9] = 0;
                    this.state = 24;
                    this.velocityX = 0;
                    this.velocityY = 6144;
                    // These flags are set while descending. 0xFFFFFE7E, used in state 25 and in
                    // updateAnchor, is the exact complement of 0x181 and clears them again.
                    this.flags |= 0x181;
                    return;
                }
                break;
            }
            case 24: {
                this.posY += this.velocityY;
                this.posX += this.velocityX;
                if (sweepOverlap(this, player)) {
                    player.handleAction(this, 0);
                }
                this.updateCellFlags();
                if (this.resolveTileCollision()) {
                    this.state = 25;
                    this.setAnimation(11, 128);
                    this.velocityX = 0;
                    this.velocityY = 0;
                    GameScreen.startShake(3, 3, 3);
                    GameScreen.playSound(1, -1, false);
                    if (this.params[1] > 1) {
                        // The anchor is pulled in only if it is more than 70 px (17920) to either
                        // side. Otherwise it is stopped.
                        if (Sprite.anchor.posX < this.posX - 17920) {
                            Sprite.anchor.velocityX = (this.posX - 17920 - Sprite.anchor.posX) * 512 / ((this.params[1] > 1) ? 34560 : 15360 - Sprite.anchor.posY);
                            return;
                        }
                        if (Sprite.anchor.posX > this.posX + 17920) {
                            Sprite.anchor.velocityX = (this.posX + 17920 - Sprite.anchor.posX) * 512 / ((this.params[1] > 1) ? 34560 : 15360 - Sprite.anchor.posY);
                            return;
                        }
                        Sprite.anchor.velocityX = 0;
                        return;
                    }
                }
                break;
            }
            case 25: {
                if (this.currentAnimation == 11 && this.animationEnded) {
                    Sprite.spawnGuards();
                    this.setAnimation(12, 128);
                }
                if (this.currentAnimation == 12 && this.animationEnded) {
                    this.state = 26;
                    this.setAnimation(10, 0);
                    this.velocityX = 0;
                    this.velocityY = -2048;
                    int anchorAnim = (this.params[1] > 3) ? 15 : 37;
                    if (this.params[1] <= 1) {
                        anchorAnim = 38;
                    }
                    Sprite.anchor.setAnimation(anchorAnim, 0);
                    Sprite.anchor.velocityX = 2560;
                    Sprite.anchor.velocityY = 0;
                    this.flags &= 0xFFFFFE7E;
                    player.linked = null;
                    return;
                }
                break;
            }
            case 26: {
                // With params[1] == 1 and params[25] == 0 this sprite stays put, and the exit test
                // below follows the anchor instead.
                if (this.params[1] != 1 || this.params[25] != 0) {
                    this.posX += this.velocityX;
                    this.posY += this.velocityY;
                }
                Sprite.anchor.posX += Sprite.anchor.velocityX;
                Sprite.anchor.posY += Sprite.anchor.velocityY;
                if (this.posY <= 15360) {
                    this.velocityX = 2560;
                    this.velocityY = 0;
                }
                boolean onScreen = false;
                if (this.params[1] == 1 && this.params[25] == 0) {
                    onScreen = overlapsRect(Sprite.anchor, GameScreen.screenRect);
                } else {
                    onScreen = overlapsRect(this, GameScreen.screenRect);
                }
                // Once the tracked sprite leaves the screenRect rectangle, the relay to state 27 runs
                // and bit 0 is cleared, so the sprite faces its default way again.
                if (!onScreen) {
                    this.state = 13;
                    this.params[10] = 27;
                    this.setAnimation(35, 0);
                    this.posY = 50176;
                    this.posX = (this.params[21] + this.params[22]) / 2;
                    if ((this.moveFlags & 0x1) != 0x0) {
                        this.moveFlags ^= 1;
                        return;
                    }
                    break;
                }
                break;
            }
            case 32: {
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                // A hit while the anchor plays 38 switches it to 56. When 56 finishes, it moves on
                // to 50.
                if (sweepOverlap(this, Sprite.anchor) && Sprite.anchor.currentAnimation == 38) {
                    Sprite.anchor.setAnimation(56, 128);
                    createEffect(1073741824, 7, 5, this.posX >> 8, this.posY >> 8, this.layer + 1, 0);
                }
                if (Sprite.anchor.currentAnimation == 56 && Sprite.anchor.animationEnded) {
                    Sprite.anchor.setAnimation(50, 0);
                }
                if (this.velocityY == 0) {
                    if (this.currentAnimation == 12 && this.animationEnded) {
                        this.state = 33;
                        this.setAnimation(10, 0);
                        this.velocityY = 2048;
                        this.velocityX = 0;
                        Sprite.anchor.setAnimation(38, 0);
                        Sprite.anchor.velocityY = 0;
                        Sprite.anchor.velocityX = 2560;
                        return;
                    }
                    if (sweepOverlap(this, Sprite.player) && Sprite.player.currentAnimation == 6) {
                        this.setAnimation(36, 128);
                        createEffect(1073741824, 7, 5, this.posX >> 8, this.posY >> 8, this.layer + 1, 0);
                    }
                    if (this.currentAnimation == 36 && this.animationEnded) {
                        this.state = 34;
                        this.setAnimation(10, 0);
                        this.velocityX = 0;
                        this.velocityY = 0;
                        return;
                    }
                    break;
                } else {
                    break;
                }
            }
            case 33: {
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                Sprite.anchor.posX += Sprite.anchor.velocityX;
                Sprite.anchor.posY += Sprite.anchor.velocityY;
                if (this.posY >= 15360) {
                    this.velocityX = 2560;
                    this.velocityY = 0;
                }
                if (!overlapsRect(this, GameScreen.screenRect)) {
                    this.state = 13;
                    this.params[10] = 27;
                    this.setAnimation(35, 0);
                    this.posY = 50176;
                    this.posX = (this.params[21] + this.params[22]) / 2;
                    if ((this.moveFlags & 0x1) != 0x0) {
                        this.moveFlags ^= 1;
                        return;
                    }
                    break;
                }
                break;
            }
            case 34: {
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                // Gravity of 4 px/tick per tick is added after the move, so the first fall step is
                // 0.
                this.velocityY += 1024;
                if (sweepOverlap(this, Sprite.anchor)) {
                    // Anchor state 5 waits for animation 57 to finish, then sets this sprite to
                    // state 12. In update, state 12 ends the level once that animation is done.
                    Sprite.anchor.state = 5;
                    Sprite.anchor.setAnimation(57, 128);
                    createEffect(49, 21, 0, Sprite.anchor.posX >> 8, Sprite.anchor.posY >> 8, 30, 0);
                }
                this.updateCellFlags();
                if (this.resolveTileCollision()) {
                    this.velocityX = 0;
                    this.velocityY = 0;
                    break;
                }
                break;
            }
        }
    }

    public final void updateEncounter() {
        if (Sprite.sweepOverlap(this, Sprite.player)) {
            Sprite.player.handleAction(this, 0);
        }
        switch (this.state) {
            case 1: {
                if (this.params[1] != -1) {
                    this.state = 2;
                    return;
                }
                this.state = 4;
                return;
            }
            case 2: {
                // Followers wait until the boss reaches state 4, which it enters only after the
                // path is recorded and the minions are spawned.
                if (Sprite.boss.state == 4) {
                    this.state = 4;
                    return;
                }
                break;
            }
            case 4: {
                this.setAnimation(this.params[0], 0);
                this.moveFlags &= 0xFF7FFFFF;
                this.velocityX = 0;
                this.velocityY = 6144;
                this.state = 8;
                GameScreen.playSound(1, -1, false);
                return;
            }
            case 8: {
                this.posY += this.velocityY;
                this.posX += this.velocityX;
                if (this.params[1] != -1) {
                    // params[1] is this follower's slot in pathPoints. It stops at the y recorded
                    // for that slot, pathPoints[3 * i + 1]. Followers with -1 have no slot, so
                    // they fall until resolveTileCollision reports true.
                    if (this.posY >= Sprite.pathPoints[3 * this.params[1] + 1]) {
                        this.state = 16;
                        this.setAnimation(24, 128);
                        this.posY = Sprite.pathPoints[3 * this.params[1] + 1];
                        createEffect(49, 21, 0, this.posX >> 8, (this.posY >> 8) + 0, 30, 0);
                        return;
                    }
                    break;
                } else {
                    this.updateCellFlags();
                    if (this.resolveTileCollision()) {
                        this.state = 16;
                        this.setAnimation(24, 128);
                        this.velocityX = 0;
                        this.velocityY = 0;
                        createEffect(49, 21, 0, this.posX >> 8, (this.posY >> 8) + 0, 30, 0);
                        return;
                    }
                    break;
                }
            }
            case 16: {
                if (this.currentAnimation == 24 && this.animationEnded) {
                    this.state = 32;
                }
                break;
            }
            case 32: {
                // Followers created with params[1] == -1, such as the ones spawned every fifth
                // frame in state 28, are removed outright and never join the group count.
                if (this.params[1] == -1) {
                    GameScreen.removeActor(this);
                    return;
                }
                this.state = 64;
                this.moveFlags |= 0x800000;
                this.posX = 0;
                this.posY = 0;
                boolean allParked = true;
                // Needs followers to hold five live entries. The last follower to park at state 64
                // removes all five, sets the boss to state 5 and drops the array.
                for (int i = 0; i < 5; ++i) {
                    if (Sprite.followers[i].state != 64) {
                        allParked = false;
                        break;
                    }
                }
                // once every follower has finished, release them all
                if (allParked) {
                    // Partner state 5 relays through state 13 to state 27 in updateApproach.
                    Sprite.boss.state = 5;
                    for (int j = 0; j < 5; ++j) {
                        GameScreen.removeActor(Sprite.followers[j]);
                    }
                    Sprite.followers = null;
                }
            }
        }
    }

    public static void spawnMinions() {
        Sprite.followers = new Sprite[5];
        for (int i = 0; i < 5; ++i) {
            // Each minion is spawned at a recorded x, converted from 8.8 to pixels, at y -10.
            final Sprite sprite = Sprite.create(58, 30, Sprite.pathPoints[i * 3] >> 8, -10, new short[]{18, (short) i});
            sprite.code = 4;
            sprite.activate();
            sprite.moveFlags |= 0x40000000;
            Sprite.followers[i] = sprite;
        }
    }

    public final void updateGuard() {
        switch (this.state) {
            case 1: {
                this.state = 2;
                return;
            }
            case 2: {
                // Guards start only when the boss reaches state 25, the landing that spawns
                // them.
                if (Sprite.boss.state == 25) {
                    this.state = 4;
                    return;
                }
                break;
            }
            case 4: {
                this.setAnimation(this.params[0], 0);
                this.moveFlags &= 0xFF7FFFFF;
                // Guard 0 moves right and guard 1 moves left, at 8 px/tick.
                this.velocityX = 2048 * ((this.params[1] == 0) ? 1 : -1);
                this.velocityY = 0;
                this.state = 8;
                return;
            }
            case 8: {
                this.posY += this.velocityY;
                this.posX += this.velocityX;
                if (Sprite.sweepOverlap(this, Sprite.player)) {
                    Sprite.player.handleAction(this, 0);
                }
                // Post-increment: the counter reads 0..16, so state 8 ends on its 17th tick at the
                // latest. frameCounter is reset in state 32 so the limit applies again.
                if (this.frameCounter++ > 15) {
                    this.state = 32;
                    return;
                }
                // Without a current sprite, only the tick counter can end state 8.
                if (GameScreen.heldActor == null) {
                    return;
                }
                if (!this.overlapsRect(this, GameScreen.heldActor.bounds)) {
                    this.state = 32;
                    return;
                }
                break;
            }
            case 32: {
                this.state = 64;
                this.moveFlags |= 0x800000;
                this.velocityX = 0;
                this.velocityY = 0;
                this.frameCounter = 0;
                GameScreen.removeActor(this);
            }
        }
    }

    public static void spawnGuards() {
        Sprite.followers = new Sprite[2];
        for (int i = 0; i < 2; ++i) {
            // params[0] is 13 or 14 and is used as each guard's animation in state 4.
            final Sprite sprite = Sprite.create(59, 30, Sprite.boss.posX >> 8, 280, new short[]{(short) (13 + i), (short) i});
            sprite.activate();
            sprite.moveFlags |= 0x800000;
            sprite.moveFlags |= 0x40000000;
            Sprite.followers[i] = sprite;
        }
    }

    public final void updateAnchor() {
        switch (this.state) {
            case 0: {
                this.state = 1;
                return;
            }
            case 1: {
                // params[1] is a one-shot command. A value other than -1 becomes the new state and
                // is reset to -1. While it is -1, bit 0x800000 is held set and the sprite waits.
                if (this.params[1] != -1) {
                    this.moveFlags &= 0xFF7FFFFF;
                    this.state = this.params[1];
                    this.params[1] = -1;
                    return;
                }
                this.moveFlags |= 0x800000;
                return;
            }
            case 2: {
                this.posX = Sprite.boss.posX;
                return;
            }
            case 3: {
                switch (Sprite.boss.state) {
                    case 24: {
                        return;
                    }
                    case 23: {
                        this.posX += this.velocityX;
                        if (this.posX < Sprite.boss.posX - 12800) {
                            this.velocityX = 1280;
                            return;
                        }
                        if (this.posX > Sprite.boss.posX + 12800) {
                            this.velocityX = -1280;
                            return;
                        }
                        // Within 50 px (12800) of the boss, the speed is proportional to the
                        // gap, dx / 10. A gap of 6400 gives 640.
                        this.velocityX = (Sprite.boss.posX - this.posX) * 1280 / 12800;
                        return;
                    }
                    case 25: {
                        if (Sprite.boss.params[25] == 0) {
                            // Descends 2 px per tick to y 135 px (34560), then stops and
                            // switches the carrying animation to 49.
                            if (this.posY < 34560) {
                                this.posY += 512;
                                this.posX += this.velocityX;
                            }
                            else {
                                this.posY = 34560;
                                if (this.currentAnimation == 15 || this.currentAnimation == 37) {
                                    this.setAnimation(49, 0);
                                }
                                this.velocityY = 0;
                                this.velocityX = 0;
                            }
                            final int carryAnim = (Sprite.boss.params[1] > 3) ? 15 : 37;
                            if (sweepOverlap(this, Sprite.player) && (this.currentAnimation == carryAnim || this.currentAnimation == 49)) {
                                Sprite.boss.handleAction(Sprite.player, 0);
                                createEffect(1073741824, 7, 5, this.posX >> 8, (this.posY >> 8) + 4, this.layer + 1, 0);
                            }
                            // When animation 19 or 39 finishes, this sprite lets go: the boss
                            // goes to state 26 with its descend flags cleared and player.linked
                            // set to null.
                            if ((this.currentAnimation == 19 || this.currentAnimation == 39) && this.animationEnded) {
                                this.setAnimation(carryAnim, 0);
                                Sprite.boss.setAnimation(10, 0);
                                Sprite.boss.state = 26;
                                Sprite.boss.flags &= 0xFFFFFE7E;
                                Sprite.player.linked = null;
                                this.velocityX = 2560;
                                this.velocityY = 0;
                                Sprite.boss.velocityX = 0;
                                Sprite.boss.velocityY = -2048;
                                this.state = 4;
                                return;
                            }
                            return;
                        }
                        else {
                            // bounce the player off this sprite, sideways or vertically
                            if (sweepOverlap(this, Sprite.player)) {
                                // If either player edge sticks out past this sprite's sides, the
                                // player is pushed flush against the side it came from and bounced
                                // horizontally. Otherwise it is bounced vertically and placed
                                // below this sprite's bottom edge.
                                if (Sprite.player.posX + Sprite.player.bounds[0] < this.posX + this.bounds[0] || Sprite.player.posX + Sprite.player.bounds[2] > this.posX + this.bounds[2]) {
                                    Sprite.player.velocityX = -Sprite.player.velocityX;
                                    if (Sprite.player.posX + Sprite.player.bounds[0] < this.posX + this.bounds[0]) {
                                        Sprite.player.posX = this.posX + this.bounds[0] - Sprite.player.bounds[2];
                                    }
                                    if (Sprite.player.posX + Sprite.player.bounds[2] > this.posX + this.bounds[2]) {
                                        Sprite.player.posX = this.posX + this.bounds[2] - Sprite.player.bounds[0];
                                        return;
                                    }
                                }
                                else {
                                    Sprite.player.velocityY = -Sprite.player.velocityY;
                                    Sprite.player.posY = this.posY + this.bounds[3] - Sprite.player.bounds[1];
                                }
                                return;
                            }
                            return;
                        }
                    }
                }
                break;
            }
            case 5: {
                if (this.currentAnimation == 57 && this.animationEnded) {
                    Sprite.boss.state = 12;
                    return;
                }
                break;
            }
        }
    }

    public final void spawnAnchor() {
        // Only one anchor may exist. Later calls leave it and layer unchanged.
        if (Sprite.anchor != null) {
            return;
        }
        // params[1] = -1 parks the anchor in updateAnchor state 1 until it is given a command.
        final Sprite sprite = Sprite.create(60, 30, 0, 0, new short[]{15, -1});
        sprite.activate();
        sprite.moveFlags |= 0x800000;
        sprite.moveFlags |= 0x40000000;
        this.layer = 19;
        Sprite.anchor = sprite;
    }

    static boolean isPlayerFast() {
        if (Sprite.player.isDriving()) {
            // The driving test compares pathSpeed without abs, while on foot the test uses the
            // speed magnitude. Both thresholds are 26 px/tick (6656).
            if (Sprite.player.pathSpeed >= 6656) {
                return true;
            }
        }
        else if (Math.abs(Sprite.player.velocityX) > 6656) {
            return true;
        }
        return false;
    }

    final boolean isProtected() {
        // Protected while the player plays one of the listed animations, or is in state 10 on
        // frame 1, or while this sprite has type 65542 and state 512.
        if (Sprite.player.currentAnimation != 226 && Sprite.player.currentAnimation != 227 && Sprite.player.currentAnimation != 228 && Sprite.player.currentAnimation != 230 && Sprite.player.currentAnimation != 231 && Sprite.player.currentAnimation != 232 && Sprite.player.currentAnimation != 233 && (Sprite.player.state != 10 || Sprite.player.frame != 1) && (this.type != 65542 || this.state != 512)) {
            return false;
        }
        return true;
    }



    final void updateState()
    {
    int startX, dir;
        // The lowest bit of moveFlags picks the facing: when it is clear, dir is 1 and movement is toward
        // +X.
        dir = ( (moveFlags & 1) == 0) ? 1 : 0;

        startX = posX;
        
        checkPlayerStrike();
        // No contact is handled in states 16, 32 and 256, so a sprite being carried or removed
        // cannot trade hits with the player.
        if (!isProtected() && sweepOverlap(this, player) && state != 16 && state != 32 && state != 256)
        {
            // The sprite takes the hit when the player is fast, in animation 6, 181 or 182, or
            // airborne, unless this sprite shows animation 72. Otherwise the player takes the hit,
            // except while in animation 180.
            if ((isPlayerFast() || player.currentAnimation == 6 || player.currentAnimation == 181 || player.currentAnimation == 182 || isAirborne()) && currentAnimation != 72)   
                this.handleAction(player, 0);
            else                
            {
                if (player.currentAnimation != 180)                    
                    player.handleAction(this, 0);
            }
        }

        switch (state)
        {
            case 1:
                setAnimation(params[8], 6);
                flags |= 0x40000;
                if (dir != 0)
                    velocityX = 512;
                else
                    velocityX = -512;
                // The player triggers an attack only when inside the params rectangle and ahead in
                // the facing direction, at most 100 px away (25600 >> 8). player.params[17] must
                // not be positive, and this sprite must sit strictly between params[0] and
                // params[2].
                if (overlapsRect(player, this.params) && 
                ( 
                    (player.posX - startX < 0 && dir == 0) || (player.posX - startX > 0 && dir != 0) ) && 
                    Math.abs(player.posX - startX) <= 25600 && 
                    player.params[17] <= 0 && 
                    this.posX < params[2] && this.posX > params[0]
                    )
                {
                    setAnimation(params[10], 0);
                    state = 4;
                    return;
                }
                // The step that would cross params[5] going right, or params[4] going left, is
                // never taken, so the sprite stays within its patrol range.
                if ((startX + velocityX) > params[5] && dir != 0 || (startX + velocityX) < params[4] && dir == 0)
                {
                    setAnimation(params[9], 0);
                    state = 2;
                    return;
                }
                posX += velocityX;
            break;
            case 2:
                // The sprite waits on the last frame of the turn animation before reversing.
                if (getFrameIndex() < getFrameCount() - 1)
                {
                    return;
                }
                if (dir != 0)
                {
                    velocityX = -512;
                    setFlipX(true);
                }
                else
                {
                    velocityX = 512;
                    setFlipX(false);
                }
                // When the sprite is off its home row, it heads back to (params[6], params[7]) in
                // about 16 steps. For example, a 3200-unit gap gives 200 per update.
                if (posY != params[7])
                {
                    velocityX = (params[6] - this.posX) >> 4;
                    velocityY = (params[7] - posY) >> 4;
                    setAnimation(params[8], 6);
                    state = 64;
                    return;
                }
                state = 1;
            break;
            case 4:
                if (getFrameIndex() < getFrameCount() - 1)
                {
                    return;
                }
                setAnimation(params[11], 134);
                state = 8;
                // The current X is saved as the origin that limits the charge in state 8.
                params[6] = this.posX;
                return;
            case 8:
                // The charge runs at 6 px per update until 100 px from that origin. With animation
                // 72 it runs instead until animationEnded.
                if (Math.abs(posX - params[6]) < 25600 && currentAnimation != 72 || !animationEnded && currentAnimation == 72)
                {
                    if (dir != 0)
                        velocityX = 1536;
                    else
                        velocityX = -1536;
                    final int nextX = startX + velocityX;
                    if (nextX > params[2] || nextX < params[0])
                    {
                        velocityX = 0;
                        state = 1;
                        return;
                    }
                    posX += velocityX;
                }
                else
                {
                    state = 1;
                    return;
                }
            break;
            case 16:
                posX += velocityX;
                posY -= velocityY;
                if(animationEnded)
                {
                    GameScreen.itemCount++;
                    setAnimation(params[13], 0);
                    state = 32;
                }
            break;
            case 32:
                if (getFrameIndex() == getFrameCount() - 1)
                {

                    if(params[21] > 0)
                        GameScreen.addDefeatBonus();
                    GameScreen.removeActor(this);
                    return;
                }
            break;
            case 64:
                // Arrival counts once the remaining vertical gap is no more than one step, and the
                // sprite then snaps exactly onto the target so the next comparison in state 2
                // holds.
                if (GameScreen.abs(posY - params[7]) <= GameScreen.abs(velocityY))
                {
                    this.posX = params[6];
                    posY = params[7];
                    state = 1;
                    return;
                }
                posX += velocityX;
                posY += velocityY;
            break;
            case 128:
                if (animationEnded)
                {
                    setAnimation(params[9], 0);
                    state = 2;
                }
            break;
            case 256:
                final int flipType = params[15];
                // Types 31 and 32 stay in place and swap to 30 and 29 when the action ends.
                if(flipType != 31 && flipType != 32)
                {
                    posX += velocityX;
                    posY -= velocityY;
                }

                if(animationEnded)
                {
                    if(flipType != 31 && flipType != 32)
                    {
                        flags |= 0x40000;
                        if(params[18] < 1)
                        {
                            setAnimation(params[13], 0);
                            state = 32;
                            params[18] = 0;
                            return;
                        }
                        else
                        {
                            if((player.posX < this.posX && dir != 0) || (player.posX > this.posX && dir == 0))
                            {
                                setAnimation(params[9], 0);
                                state = 2;
                            }
                            else
                                state = 1;
                            return;
                        }

                    }
                    else if(flipType == 31)
                        params[15] = 30;
                    else if(flipType == 32)
                        params[15] = 29;    

                    setAnimation(params[15], 6);
                }
           break;
            case 512:
                boolean pushedBack = false;
                // From frame 10 of animation params[24], the sprite is pushed 8 px per update away
                // from the player, and the screen shakes.
                if(currentAnimation == params[24] && getFrameIndex() >= 10)
                {
                    pushedBack = true;
                    if(posX > player.posX)
                        velocityX = 2048;
                    else
                        velocityX = -2048;
                    posX += velocityX;
                    GameScreen.startShake(3, 2, 5);
                }
                flags |= 0x40000;
                
                if(animationEnded)
                {
                    // With no counter left (params[18] < 1), or a push-back while params[21] <= 0,
                    // the sprite is collected and removed. Otherwise it returns to patrol.
                    if(params[21] <= 0 && pushedBack || params[18] < 1)
                    {
                        params[18] = 0;
                        GameScreen.itemCount++;
                        setAnimation(params[13], 0);
                        state = 32;
                        return;
                    }
                    else
                    {
                        state = 1;
                        return;
                    }
                }
           break;
            case 1024:
                state = 1;
                if(params[21] > 0)
                    GameScreen.playSound(0, 4, true);
           break;
            case 2048:
                if (animationEnded)
                    state = 1;
           break;
        } //end switch
    } //end method

    final void moveStep()
    {
        final int frameDelta = GameScreen.frameDelta;

        // params[3] collects elapsed frame time only for sprites with params[2] == 1. It drives
        // the grace period and lifetime below.
        if (params[2] == 1)
        	params[3] += frameDelta;

        switch (state)
        {
        case 1:
        {
            setAnimation(params[0], 6);
            switch (params[0])
            {
                case 0:
                    params[1] = 4;
                    state = 2;
                break;
                case 2:
                case 5:
                case 12:
                case 16:
                    state = 8;
                break;
                case 3:
                    params[1] = 2;
                    state = 2;
                break;
                case 6:
                    params[1] = 16;
                    state = 2;
                break;
                case 8:
                    params[1] = 1;
                    state = 2;
                break;
                case 10:
                    params[1] = 8;
                    state = 2;
                break;
            }
        }
        break;
        case 2:
            computeBoundsFor(0);
            if (params[2] == 1)
            {
                posX += velocityX;
                posY += velocityY;
                velocityY += params[4];
                // Friction takes 1/16 of the horizontal speed each update, so 1600 becomes 1500.
                velocityX -= velocityX >> 4;

                tryAttachToPath();
                updateCellFlags();
                resolveTileCollision();
                // The sprite cannot be picked up or expire until eight frame times have gathered.
                // It is removed once the total reaches player.params[22].
                if(params[3] < (frameDelta * 8))
                    return;
                else if(params[3] >= player.params[22])
                {
                    GameScreen.removeActor(this);
                    return;
                }
            }

            if(params[1] == 1)
            {
                // Homing latches in params[6] once the player is within player.params[21] on both
                // axes, and stays on after the player leaves.
                if(GameScreen.abs(player.posX - posX) < player.params[21] && GameScreen.abs(player.posY - posY) < player.params[21])
                {
                    params[6] = 1;
                }
                if(params[6] == 1)
                {
                    int velX = GameScreen.abs(player.posX - posX) / 3;
                    int velY = GameScreen.abs(player.posY - posY) / 3;
                    
                    // The sprite normally closes a third of the gap per update. Within 10 px on
                    // either axis it jumps the whole gap.
                    if (GameScreen.abs(player.posX - posX) < 2560 || GameScreen.abs(player.posY - posY) < 2560)
                    {
                        velX = GameScreen.abs(player.posX - posX);
                        velY = GameScreen.abs(player.posY - posY);
                    }
                    if(player.posX < posX)
                       velX = -velX;
                    if(player.posY < posY)
                       velY = -velY;
                    posX += velX;
                    posY += velY;
                }
            }

                        
            if(sweepOverlap(player, this))
            {
                this.handleAction(player, 0);
            }
        break;
        //disappear after anim done
        case 4:
        {
            if (getFrameIndex() == getFrameCount() - 1)
            {
                GameScreen.removeActor(this);
            }
        }
        break;
        case 8:
            if (params[1] != 1)
            {
                // The sprite moves in screen space until the next step would reach above y 55,
                // then logs the pickup and is removed.
                if(screenY - velocityY < 55)
                {
                    GameScreen.logPickup(params[0], 0x0bb8);
                    GameScreen.removeActor(this);
                    return;
                }
                screenX -= velocityX;
                screenY -= velocityY;
            }
        break;
        }//end switch
    }

    final void applyReward(){
        switch (params[1])
        {
            case 1:
            {
	            setAnimation(9, 0);
	            if(player.params[13] < 0)
	                player.params[13] = 0;
	            // 29999 and 29998 are pickups that add Car.droppedRings and 5. Any other value adds
	            // 1. The counter is floored at 0 before adding and capped at 999.
	            if(nodeId == 29999)
	                player.params[13] += Car.droppedRings;
	            else if(nodeId == 29998)
	                player.params[13] += 5;
	            else
	                player.params[13]++;
	            if(player.params[13] > 999)
	            	player.params[13] = 999;
	            player.params[15]++;
	            if(player.params[15] > 100)
                	player.params[15] = 100;
	            GameScreen.playSound(1, 1, false);
            }
            break;
            case 2:
            {
	            setAnimation(4, 0);
	            spawnEffect((short)5);
	            player.params[15] += 30;
	            if(player.params[15] > 100)
                	player.params[15] = 100;
            }
            break;
            case 4:
            {
	            setAnimation(1, 0);
	            spawnEffect((short)2);
	            if(player.params[13] < 0)
	                player.params[13] = 0;
	            player.params[13] +=  5;
	            if(player.params[13] > 999)
	            	player.params[13] = 999;
            	player.params[15] += 5;
	            if(player.params[15] > 100)
                	player.params[15] = 100;
            }
            break;
            case 8:
            {
	            setAnimation(11, 0);
	            spawnEffect((short)12);
	            player.params[25] = 200;
	            GameScreen.playSound(0, -1, false);
            }
            break;
            case 16:
            {
	            setAnimation(7, 0);
	            spawnEffect((short)16);
	            player.params[24] = 1;
                GameScreen.playSound(1, 19, false);
	 
            }
            break;
            case 32:
                GameScreen.playSound(0, -1, false);
                player.params[14]++;
                if(player.params[14] > 99)
                	player.params[14] = 99;
            break;
        }
        // Every reward ends in state 4, where moveStep removes the sprite after its last frame.
        state = 4;
    }

    // the effect starts at the player's screen position and travels toward (10, 55)
    static void spawnEffect(short type)
    {
        Sprite actor;
        final short []args = new short[3];
        args[0] = 0;
        args[1] = type;
        args[2] = 10;
        actor = Sprite.create(65543, 6, player.posX >> 8, player.posY >> 8, args);
        actor.screenX = player.screenX;
        actor.screenY = player.screenY - 35;
        // Each update covers a quarter of the gap, so screenX 90 gives velocityX 20.
        actor.velocityX = (actor.screenX - 10) >> 2;
        actor.velocityY = (actor.screenY - 55) >> 2;
        actor.params[5] = 1;
        actor.activate();
    }
    
    final void updateJumper()
    {
        switch (state)
        {
        case 1:
            setAnimation(0, 0);
            computeBounds();
            player.computeBounds();
            // Overlap tests need both bounds, so nothing happens until both exist.
            if(bounds == null || player.bounds == null)
            	break;
            // A fast player hits the sprite instead of launching it.
            if(isPlayerFast())
            {
            	if (sweepOverlap(this, player))
                    this.handleAction(player, 0);
            	break;
            }
            if(overlapsRect(player, params))
            {
                velocityY = 6400;
                velocityX = 0;
                params[4] = 0;
                state = 2;
            }
        break;
        
        case 2:
            stepJump();
        break;

        case 4:
            if (getFrameIndex() == getFrameCount() - 1)
            {
                GameScreen.removeActor(this);
            }
        break;
        }
    }

    /**
     * Positive velocityY moves up, since posY is reduced by it, and each update takes 512 off it
     * as gravity. From the 6400 launch in updateJumper, velocityY reaches -6912 after 26 updates,
     * when the summed steps come to exactly zero, so the sprite lands back at its launch height.
     */
    final void stepJump()
    {
        posY -= velocityY;
        posX += velocityX;
        velocityY -= 512;
        
        if (velocityY < 0 && params[4] == 1)
        {
            setAnimation(4, 0);
            state = 4;
            return;
        }
        else if (Math.abs(velocityY) == 6912 && params[4] == 0)
        {
        	setAnimation(0, 0);
            state = 1;
            return;
        }
        
        else if (params[4] == 1)
        {
            setAnimation(3, 6);
        }else if(velocityY > 0){
        	setAnimation(1, 4);
        }else if(velocityY < 0){
        	setAnimation(2, 4);
        }        	
    }

    final void updateTrigger(boolean scriptTrigger)
    {
    int matches, i, iterations;
    Sprite[] monitors = new Sprite[3];
    Sprite[] targets = new Sprite[3];

    	iterations = 3;
        
        for (i = 0; i < iterations; i++)
        {
            monitors[i] = GameScreen.findActor(params[3 + i]);
        }
        
        for (i = 0; i < iterations; i++)
        {
            targets[i] = GameScreen.findActor(params[6 + i]);
        }

        // every existing monitored sprite has to lie inside this sprite's bounds
        matches = 0;
        i = 0;
        while (i < iterations)
        {
            if (monitors[i] != null)
            {
                if (!isInRange(monitors[i].posX, monitors[i].posY, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]))
                {
                    matches = 0;
                    break;
                }
                matches = 1;                 
            }
            i++;
        }

        if (matches != 0)
        {
            switch (params[2])
            {
            case 0:
            case 1:
                for (i = 0; i < iterations; i++)
                {
                	if (scriptTrigger)
					{
						// Only the first non-negative script id is run, because each branch breaks
						// out of the loop.
						if (params[6 + i] >= 0)
						{
							if (params[2] == 0)
							{
								GameScreen.loadScript(params[6 + i]);
								break;
							}else if(params[2] == 1){
								GameScreen.endScript();
								break;
							}else{
								break;
							}
						}
	
					} else {
						if (targets[i] != null)
						{
							if (params[2] == 0)
							{
								targets[i].activate();
							}else{
								targets[i].deactivate();
							}
						}
					}
				}
			break;
			case 2:
                    GameScreen.removeActor(this);
                    GameScreen.saveCheckpoint(-1, -1);
                    return;
			case 3:
                    GameScreen.levelFinished = true;
                break;
			}
	
			// Modes 0 and 1 persist across triggers and are removed only on the scriptTrigger pass.
			// Other modes are removed on the first trigger.
			if (params[2] != 1 && params[2] != 0 || scriptTrigger)
			{
				GameScreen.removeActor(this);
			}
		}
    }

    final void updateConditionTrigger()
    {
        int matches, i, iterations;
        Sprite[] monitors = new Sprite[3];
        Sprite[] targets = new Sprite[3];
        boolean fulfilled, isOn;

        	iterations = 3;
            
            for (i = 0; i < iterations; i++)
            {
                monitors[i] = GameScreen.findActor(params[1 + i]);
            }
            matches = 0;
            // params[0] packs the rule. A value below 10 switches on, and the units digit picks
            // the test. For example, 13 means off with mode 3.
            isOn = params[0] < 10 ? true : false;
            boolean togglesTargets = (params[0] % 10) <= 2 ? true : false;
            int mode = params[0] % 10;
            
            for (i = 0; i < iterations; i++)
            {
            	// Modes 0 and 3 need every listed monitor missing or depleted. Modes 1 and 4 need
            	// all of them present and active. Modes 2 and 5 need all present and inactive. Ids
            	// below zero are skipped.
            	if ( mode != 0 && mode != 3){
            		if ( mode != 4 && mode != 1){
            			if ( mode == 5 || mode == 2){
			                if (params[1 + i] >= 0)
			                {
			                    if (monitors[i] == null || monitors[i].isActivated())
			                    {
			                            matches = 0;
			                            break;
			                    }
			                    matches = 1;
			                }
            			}		        		
	        		}else{
		                if (params[1 + i] >= 0)
		                {
		                    if (monitors[i] == null || !monitors[i].isActivated())
		                    {
		                            matches = 0;
		                            break;
		                    }
		                    matches = 1;
		                }
	        		}
            	}else {
	                if (params[1 + i] >= 0)
	                {
	                    fulfilled = (monitors[i] == null || monitors[i].isDepleted());
	                    matches = fulfilled ? 1 : 0;
	                    if ( !fulfilled)
	                    {
	                        matches = 0;
	                        break;                    	
	                    } 
	                }
                }
            }//end for check===========
            if ( matches != 0)
            {
                // Units 0 to 2 toggle the targets params[4..6]. Units 3 to 5 start or stop only
                // the first listed script.
                if (togglesTargets)
                {
                    for (i = 0; i < iterations; i++)
                    {
                        targets[i] = GameScreen.findActor(params[4 + i]);
                        if(targets[i] == null)
                        	continue;
                       if (isOn){
                    		targets[i].activate();
                       } else {
                    		targets[i].deactivate();
                       }
                    }
                } else{
                    for (i = 0; i < iterations; i++)
                    {
                        if (params[4 + i] >= 0)
                        {
                           if (isOn){
                            			GameScreen.loadScript(params[4 + i]);
                            			return;
                            	} else {
                            			GameScreen.endScript();
                            			return;
                           }   
                        }
                    }
                }
            }
    } //end method
    
    boolean isDepleted()
    {
        if (this.scale <= 0)
        {
            return true;
        }
        return false;
    } //end method

    public final void shiftScroll()
    {
    int limitBits;

    	limitBits = params[2];
        // Bits of params[2]: 1 sets the left limit, 4 the right, 2 the top and 8 the bottom.
        // Positions drop their 8 fractional bits.
        if ((limitBits & 1) != 0)
        {
        	GameScreen.cameraMinX = posX >> 8;
        }
        if ((limitBits & 4) != 0)
        {
        	// The value is set so that the right edge of the view lands at x + params[0].
        	GameScreen.cameraMaxX = (posX >> 8) + params[0] - GameScreen.viewWidth;
        }
        if ((limitBits & 2) != 0)
        {
        	GameScreen.cameraMinY = posY >> 8;
        }
        
        if ((limitBits & 8) != 0)
        {
        	GameScreen.cameraMaxY = (posY >> 8) + params[1] - GameScreen.viewHeight;
        }
    }

    public final void resetScrollLimits()
    {
    int limitBits;

    	limitBits = params[2];
        if ((limitBits & 1) != 0)
        {
        	GameScreen.cameraMinX = 0;
        }
        if ((limitBits & 4) != 0)
        {
        	// This restores the map-wide limit from mapCellsX * 20.
        	GameScreen.cameraMaxX = GameScreen.mapCellsX * 20 - GameScreen.viewWidth;
        }
        if ((limitBits & 2) != 0)
        {
        	GameScreen.cameraMinY = 0;
        }
        if ((limitBits & 8) != 0)
        {
        	GameScreen.cameraMaxY = GameScreen.mapCellsY * 20 - GameScreen.viewHeight;
        }
    }

    public final void clampToScroll(Sprite target)
    {
    int limitBits;

    	limitBits = params[2];
        if ((limitBits & 1) != 0)
        {
            // Positions carry 8 fractional bits, so 7680 keeps the target 30 px inside the left
            // limit. The velocity is zeroed so the target does not push on into the wall next
            // update.
            if (target.posX < (GameScreen.cameraMinX << 8) + 7680)
            {
            	target.posX = (GameScreen.cameraMinX << 8) + 7680;
            	target.velocityX = 0;
            }
        }
        if ((limitBits & 4) != 0)
        {
            // Since + binds tighter than <<, this is (cameraMaxX + viewWidth) << 8 minus a 30 px margin.
            // For example, cameraMaxX 200 and viewWidth 240 give 112640 - 7680 = 104960, which is 410
            // px.
            if (target.posX > (GameScreen.cameraMaxX + GameScreen.viewWidth << 8) - 7680)
            {
            	target.posX = (GameScreen.cameraMaxX + GameScreen.viewWidth << 8) - 7680;
            	target.velocityX = 0;
            }
        }
    }

    public final void updateCameraZone()
    {
    	if (state == 0)
        {
            if (overlapsPlayer())
            {
            	state = 1;
            	GameScreen.heldActor = this;
            	shiftScroll();
            }
        }else {
        	if( state == 1 && !overlapsPlayer()){
				// The player is released only if this sprite still holds it, so another sprite's
				// claim is left alone.
				if(GameScreen.heldActor == this)
				{
					GameScreen.releaseHeld();
				}
				resetScrollLimits();
				state = 0;
			}
        }
    }

    public final void playDefault()
    {
        setAnimation(params[1], 0);
    }



    public final void updateParallax()
    {
    int pixelX, pixelY;

        playDefault();

        // The layer scrolls at cameraX * parallaxCellsX / mapCellsX, and the offset is capped at
        // parallaxCellsX * 20 - viewWidth. The product is taken before dividing so small ratios are
        // not truncated to zero.
        if (GameScreen.cameraX * GameScreen.parallaxCellsX / GameScreen.mapCellsX > GameScreen.parallaxCellsX * 20 - GameScreen.viewWidth)
        {
            pixelX = (params[2] - (GameScreen.parallaxCellsX * 20 - GameScreen.viewWidth)) + GameScreen.cameraX;
            pixelY = (params[3] - ((GameScreen.cameraY * GameScreen.parallaxCellsY) / GameScreen.mapCellsY)) + GameScreen.cameraY;
            posX = pixelX << 8;
            posY = pixelY << 8;
        }
        else
        {
            pixelX = (params[2] - ((GameScreen.cameraX * GameScreen.parallaxCellsX) / GameScreen.mapCellsX)) + GameScreen.cameraX;
            pixelY = (params[3] - ((GameScreen.cameraY * GameScreen.parallaxCellsY) / GameScreen.mapCellsY)) + GameScreen.cameraY;
            
            posX = pixelX << 8;
            posY = pixelY << 8;
        }
    }
    
    public static Sprite createEffect(int type, int templateId, int initialState, int x, int y, int layer, int flags)
    {
        Sprite sprite = Sprite.create(type, templateId, x, y, null);
        sprite.layer = (byte)layer;
        // The two top bits of moveFlags are always set, together with the caller's flags.
        sprite.moveFlags |= 0xc0000000 | flags;
        sprite.setAnimation(initialState, 128);
        return sprite;
    }

    public final void updateEffect()
    {
	        if (animationEnded)
	            GameScreen.removeActor(this);
    }

    public final void shift()
    {
	        if (params != null)
	        {
	            // A zero offset returns early and skips recomputing bounds.
	            if (params[0] == 0 && params[1] == 0)
	                return;
	            posX += params[0];
	            posY += params[1];
	            computeBounds();
	        }
    }
    
    final void updateTouchAnimation(){
    	switch(state){
    	
	    	// This cycles through animations params[1], +1 and +2. It resets once the sprite
	    	// leaves GameScreen.screenRect.
	    	case 0:
	    		setAnimation(params[1], 0);
	    		if(sweepOverlap(this, player)){
	    			setAnimation(params[1]+1, 128);
	    			state = 1;
	    			return;
	    		}
	    	break;
	    	
	    	case 1:
	    		if(animationEnded){
        			setAnimation(params[1] + 2, 128);
        			state = 2;
        			return;
				}
	    	break;
	    	
	    	case 2:
	    		if(!overlapsRect(this, GameScreen.screenRect)){
	    			setAnimation(params[1], 128);
        			state = 0;
        		}
	    	break;
    	}
    	
    	
    }
    
    final void updateSway()
    {
        final int swayFrames = player.template.getFrameCount(81);

        if(params[9] == 0)
        {
            params[8] = 2275;
        }
        else
        {
            params[8] = -2275;
        }
        
        params[6] += params[8];
        
        // The swing is bounded to ±2275 * (swayFrames / 2). For example, 9 frames give ±9100, which is
        // four steps each side, and the direction reverses at each end.
        if(params[6] < (-2275 * (swayFrames / 2)))
        {
            params[9] = 0;
            params[6] = -2275 * (swayFrames / 2);
        }
        else if(params[6] > (2275 * (swayFrames / 2)))
        {
            params[9] = 1;
            params[6] = 2275 * (swayFrames / 2);
        }
       
        // params[7] defaults to the last segment, params[3] - 1, but the grab happens only when
        // segmentIndexFor finds a slot (>= 0).
        if(state == 0 && player.linked != this && player.state != 7 && Car.hasPowerUp(2) && player.state != 20)
        {
        params[7] = params[3] - 1;
        int freeSlot = segmentIndexFor(player);
        if(freeSlot >= 0)
        {
            params[7] = freeSlot;
            
            player.linked = this;
            this.state = 1;
            
            placeOnChain(player);
            
            player.state = 7;
            player.setAnimation(81, 0);
            
            applySway();
        }        
        
        }
        else if(state == 1)
        {
            // While attached, the slot advances one per update up to params[3] - 1.
            if(params[7] < params[3] - 1)
            {
                params[7]++;
            }
            
            placeOnChain(player);
            applySway();
        }
        else if(state == 2)
        {
            params[10]++;
            // State 2 is a six-update cooldown before the sprite can be grabbed again.
            if(params[10] > 5)
            {
                params[10] = 0;            
                state = 0;
            } 
        }
    }
    
    // maps the sway offset onto a frame of the player's animation 81
    final void applySway()
    {
        final int swayFrames = player.template.getFrameCount(81);
        
        // Division truncates toward zero, so -3000 gives -1.
        final int i = params[6] / 2275;
        int j = i + swayFrames / 2;
        if(params[9] == 0)
        {
            player.setFlipX(false);
        }
        else
        {
            player.setFlipX(true);
            // Mirroring can yield swayFrames, for example when j is 0, hence the clamp below. With swayFrames
            // 9 and params[6] 4550, j is 6, or 3 when flipped.
            j = (swayFrames) - j;
        }
        
        if (j < 0)
        {
            j = 0;
        } else
        if (j >= swayFrames)
        {
            j = swayFrames - 1;
        }
        player.setAnimation(81, 0);
        
        player.setFrameIndex(j);
    }



	private void drawSprite(Graphics g) {
		// One segment is 2304, i.e. 9 px in 8.8 fixed point, the same spacing used by placeOnChain
		// and segmentIndexFor.
		int segmentLength = 2304;

		int screenX = (posX >> 8) - (GameScreen.cameraX - GameScreen.clipX);
		int screenY = (posY >> 8) - (GameScreen.cameraY - GameScreen.clipY);

		int angle = (params[6]) >> 8;

		int x = (segmentLength * GameScreen.cos(angle)) >> 8;
		int y = (segmentLength * GameScreen.sin(angle)) >> 8;
		int numParts = params[3] - 1;

		int ox = (screenX << 8);
		int oy = (screenY << 8);
		super.template.setPalette(params[4]);
		super.template.drawFrame(g, params[0], (GameScreen.state != 13 ? 1 : GameScreen.frameCount) % super.template.getFrameCount(params[0]), screenX, screenY, moveFlags, 0, 0);
		oy += segmentLength;

		// each segment bends a little further along the chain
		for (int i = 1; i <= numParts; i++) {
			super.template.drawFrame(g, 1, 0, ox >> 8, oy >> 8, 0, 0, 0);
			ox += x;
			ox -= (x * GameScreen.sin((i - 1) * 128 / numParts)) >> 10;

			oy += y;
			oy += (y * GameScreen.sin((i - 1) * 128 / numParts)) >> 10;
		}
	}
	
	
	public final void placeOnChain(Sprite s) {
		// When isCheatOn(0) holds, s is left where it is.
		if (GameScreen.isCheatOn(0)) {
			return;
		}
		int step = params[7] * 2304;
		int angle = (params[6] >> 8);
		 
		int nx = (step * GameScreen.cos(angle)) >> 8;
		int ny = ((step * GameScreen.sin(angle))) >> 8;
		s.posX = posX + nx;
		s.posY = posY + ny;

	}
	
	
	private int segmentIndexFor(Sprite sprite) {

			if (sprite.posY < posY) {
				return -1;
			}
			 
			int chainLength = (2304 * (params[3]));
			if (sprite.posX > (posX + chainLength)) {
				return -1;
			}
			if (sprite.posX < (posX - chainLength)) {
				return -1;
			}
			if (sprite.posY > posY + chainLength + 10240) {
				return -1;
			}

			sprite.storeBounds(0);
			if ((moveFlags & 1) != 0) {
				// The probe is 5120 (20 px) wide on the side the sprite faces, chosen by flip bit
				// 1.
				scratch[0] = sprite.posX - 5120;
				scratch[2] = sprite.posX;
			} else {
				scratch[0] = sprite.posX;
				scratch[2] = sprite.posX + 5120;
			}
			int step = 2304 * (params[7]);
			int angle = (params[6] >> 8);
			int nx = (step * GameScreen.cos(angle)) >> 8;
			int ny = ((step * GameScreen.sin(angle))) >> 8;
			if (nx > 0) {
				bounds[0] = posX - 1024;
				bounds[2] = posX + nx + 1024;
			} else {
				bounds[0] = (posX + nx) - 1024;
				bounds[2] = posX + 1024;
			}
			bounds[1] = posY;
			bounds[3] = posY + ny + ((2304 * (params[3])) - step);
			
			if (!rectsOverlap(scratch, bounds)) {
				return -1;
			}
			int yStep = (2304 * GameScreen.sin(angle)) >> 8;
			// Rows are sprite.posY offsets divided by one segment's vertical step, then clamped to
			// 0..params[3]-2; with params[3] below 2 the upper bound is negative and -1 is
			// returned.
			int segmentIndex = (sprite.posY - posY) / yStep;
			if (segmentIndex < 0)
				segmentIndex = 0;
			if (segmentIndex > params[3] - 2)
				segmentIndex = params[3] - 2;
			if (segmentIndex < 0) {
				return -1;
			}
			// only even segment indices are used
			segmentIndex &= 0XFFFE;

			return segmentIndex;
	}


	final void loadStats(int[] a) {
			// Copying a first and overriding slots 9 and 7 afterwards is required; a must have at
			// most 11 entries.
			params = new int[11];
			for (int i = 0; i < a.length; i++) {
				params[i] = a[i];
			}
			layer = (byte) a[2];
			params[9] = a[5];
			params[7] = params[3] - 1;

	}

	final void updatePlatform() {
		if (animationEnded) {
			switch (currentAnimation % 3) {
			case 0:
			case 2:
				setAnimation(params[0], 0);
				break;
			case 1:
				setAnimation(params[0] + 2, 0);
				break;
			}
		}
		switch (state) {
		case 0:
			setAnimation(params[0], 0);
			state = 1;
			break;
		case 1:
			if (params[0] == 15 || params[0] == 21) {
				if (player.linked == this) {
					setAnimation(16, 0);
					state = 3;
					params[9] = 0;

				}
			} else {
				params[9]++;
				if (params[9] > params[5]) {
					state = 2;
					params[9] = 0;
				}
			}
			velocityY = 0;
			velocityX = 0;
			break;
		case 2:
			if (params[3] == 0) {
				velocityY = 0;
				int prevX = posX;
				// Snaps once the remaining distance is within one step. Example: anchor 0, travel
				// 2560, speed 256; at posX 2304, |2304 - 0| - 2560 gives 256, so posX snaps to
				// 2560, that becomes the new anchor and travel flips to -2560.
				if (Math.abs(Math.abs(posX - params[7]) - Math.abs(params[6])) <= params[4]) {
					state = 1;
					params[7] = posX = params[7] + params[6];
					params[6] = -params[6];
				} else {
					posX += params[6] > 0 ? params[4] : -params[4];
				}
				// Velocity is the real per-tick displacement, snap included, so a carried player
				// moves by exactly the same amount.
				velocityX = posX - prevX;
			} else if (params[3] == 1) {
				velocityX = 0;
				int prevY = posY;
				if (Math.abs(Math.abs(posY - params[8]) - Math.abs(params[6])) <= params[4]) {
					state = 1;
					params[8] = posY = params[8] + params[6];
					params[6] = -params[6];
				} else {
					posY += params[6] > 0 ? params[4] : -params[4];
				}
				velocityY = posY - prevY;
			}
			break;
		case 3:
			if (this.animationEnded || posX < GameScreen.screenRect[0] + (65 * 256) || posX > GameScreen.screenRect[2] - (65 * 256)) {
				// The link is cleared before removal so the carry step at the end of this update
				// no longer moves the player.
				if (player.linked == this)
					player.linked = null;
				createEffect(49, 21, 0, posX >> 8, posY >> 8, 30, 0);
				GameScreen.removeActor(this);
			}
			break;
		}
		// carry the player along with the platform
		if (player.linked == this) {
			player.posX += velocityX;
			player.posY += velocityY;
			player.computeBounds();
		}
	}

	final void updateGrabber() {

		switch (state) {
		case 1:
			setAnimation(1, 6);
			state = 2;
			break;
		case 2:// grab the player on contact

			if (sweepOverlap(player, this) || (player.linked == this)) {
				state = 4;
				player.linked = this;
				player.state = 3;
				Car.setPending(0x47BF0, -1);
				player.velocityX = player.velocityY = 0;
				player.posX = posX;
				player.posY = posY + ((2304 << 1));
				player.setAnimation(160, 6);
			}
			break;
		case 4:// holding the player
			 
				// Without a boss the holder and the player rise together by 6 px per tick.
				if (boss == null) {
					posY -= 1536;
					player.posY -= 1536;
				}
				params[3]++;
				player.params[20] = 20000;
				// Released after 2 * params[0] held ticks, since params[3] grows by one per tick,
				// or on key 1038.
				if (params[3] / 2 >= params[0] || (GameScreen.isKey(1038, true))) {
					setAnimation(2, 0);
					state = 8;
					Car.clearPending();
					player.linked = null;

				}
			 
			break;
		case 8:
			if (getFrameIndex() == getFrameCount() - 1) {
				this.moveFlags |= 0x800000;
			}
			if (frameCounter++ > 20) {
				// Clears only bit 0x800000, set at the last animation frame; the sprite then
				// returns to its spawn point in params[1] and params[2].
				this.moveFlags &= 0xFF7FFFFF;
				frameCounter = 0;
				setAnimation(0, 0);
				state = 16;
				posX = params[1];
				posY = params[2];
			}
			break;
		case 16:
			if (getFrameIndex() == getFrameCount() - 1) {
				setAnimation(1, 0);
				state = 2;
				params[3] = 0;
			}
			break;
		}
	}

	
	public final void engage(Sprite sprite) {
		state = 3;
		// Type 42 becomes state 4 and is kept as the target for the handover in steer.
		if (sprite.type == 42) {
			state = 4;
			linked = sprite;
		}
 
		player.setState(5, 0);
		player.setAnimation(175, 0);
		velocityX = 0;
		velocityY = 0;
		posX = sprite.posX;
		posY = sprite.posY;
		// Lifts the player 28 px and shifts 10 px toward the side this sprite faces.
		player.posY = player.posY - 7168;
		player.posX = player.posX + (((((moveFlags & 1) == 0) ? 1 : -1) * 10) << 8);
		setAnimation(10, 0);
		player.params[23] = params[3];
	}


	final void updateTracking() {
		if (overlapsRect(player, params)) {
			params[7] = 0;
			for (int i = 0; i < GameScreen.activeActorCount; i++) {
				if (GameScreen.activeActors[i].type == 65542 && GameScreen.activeActors[i].params[16] == hitPoints) {
					params[7]++;
				}
			}
 
		}
		switch (state) {
		case 0:
			setAnimation(0, 0);
			if (overlapsRect(player, params)) {
				params[11] = 1;
				params[6] = 0;
				// While params[15] is 1 this waits until params[13] reaches 120, which drawStatus
				// raises by 2 per call.
				if (params[13] != 120 && params[15] == 1) {
					return;
				}
				for (int i = 0; i < GameScreen.activeActorCount; i++) {
					if (GameScreen.activeActors[i].type == 65542 && GameScreen.activeActors[i].params[16] == hitPoints 
							&& GameScreen.activeActors[i].params[17] == params[4]) {
						if (GameScreen.activeActors[i].params[17] == params[4]) {
							params[6] = 1;
						}
						if (!GameScreen.activeActors[i].isActivated()) {

							if (GameScreen.activeActors[i].params[21] > 0 && params[15] == 0) {
								params[15] = 1;
								return;
							}
							chasing = GameScreen.activeActors[i];
							posX = chasing.posX;
							posY = chasing.posY - 5120;
							setAnimation(0, 0);
							state = 1;
							return;
						}

					}
				}
				if (params[6] == 0) {
					params[4]++;
				}
				if (params[4] > params[5]) {
					state = 3;
				}
			} else {
				params[11] = 0;
			}
			break;
		case 1:
			if (getFrameIndex() == getFrameCount() - 1) {
				setAnimation(1, 0);
				chasing.activate();
				int chasingDir = (chasing.moveFlags & 1) == 0 ? 1 : 0;
				if (((player.posX - chasing.posX) < 0 && chasingDir != 0)
						|| ((player.posX - chasing.posX) > 0 && chasingDir == 0)) {
					chasing.setAnimation(chasing.params[9], 0);
					chasing.state = 2;
				}
				state = 2;
			}
			break;
		case 2:
			if (getFrameIndex() == getFrameCount() - 1) {
				state = 0;
			}
			break;
		case 3:
			// Lowers params[13] by 8 per tick; the actor is removed once it reaches 0 or
			// params[15] is no longer 1.
			params[13] = params[13] - (8);
			if (params[13] <= 0 || params[15] != 1) {
				GameScreen.removeActor(this);
				chasing = null;
				partner2 = null;
			}
			break;
		}
	}

	     
	     final void drawStatus() {
			// The panel stays still for 31 calls, then slides x up to 190 and y down to 35.
			if (params[10] <= 30) {
				params[10]++;
			} else {
				params[8] += 8;

				params[9] -= +6;
				if (params[8] >= 190) {
					params[8] = 190;
				}

				if (params[9] <= 35) {
					params[9] = 35;
				}
			}

			if (super.template != null)
				super.template.drawFrame(GameScreen.graphics, 2, 0, params[8], params[9], 0, 0, 0);
			// Two digits, so values 0..99 show; 37 draws 3 left and 7 right, using frames 12 +
			// digit.
			int units = params[7] % 10;
			int tens = params[7] / 10;

			int x = params[8];
			int y = params[9];
			if (GameScreen.sprites[22] != null) {
				GameScreen.sprites[22].drawFrame(GameScreen.graphics, 12 + units, 0, x + 9, y + 13, 0, 0, 0);
				GameScreen.sprites[22].drawFrame(GameScreen.graphics, 12 + tens, 0, x - 9, y + 13, 0, 0, 0);
			}

			if (params[15] == 1) {
				params[13] += 2;
				if (params[13] >= 120) {
					params[13] = 120;
				}
				int animFrame = 0;
				// params[14] cycles 0..5, so the icon switches frame every 3 calls.
				if (params[14] > 2) {
					animFrame = 1;
				}

				int dx = 0;
				if (params[13] >= 120) {

					// Offset by a quarter of the gap to the player; params[12] itself is never
					// moved.
					dx = (player.screenX - params[12]) >> 2;

				}
				super.template.drawFrame(GameScreen.graphics, 3, animFrame, params[12] + dx, params[13], 0, 0, 0);
				params[14]++;
				if (params[14] >= 6) {
					params[14] = 0;
				}
			}
		}

	final void updateRoller() {

		switch (state) {
		case 0:
			if (sweepOverlap(player, this)) {
				player.handleAction(this, 0);
			}
			break;
		case 1:
		case 2:
			if (sweepOverlap(player, this)) {
				 
				player.setAnimation(80, 128);
				player.setState(20, 0);
				player.linked = null;
			}
			break;
		}

		switch (state) {
		case 0:
			setAnimation(0, 0);
			if (overlapsRect(player, params)) {
				setAnimation(1, 0);
				state = 1;
			}
			break;
		case 1:

			if (animationEnded) {
				setAnimation(3, 6);
				state = 2;
				this.moveFlags |= 0x80000000;
				 
			}

			break;
		case 2:
			if (isInRangeOf(posX, posY, GameScreen.activeRect)) {
				GameScreen.startShake(1, 1, 3);
			}

			if ((moveFlags & 1) != 0) {
				velocityX -= 1024;
			} else {
				velocityX += 1024;
			}
			velocityY += 768;

			// slower top speed inside the level bounds
			if (isInRangeOf(posX, posY, GameScreen.screenRect)) {
				if (velocityX > 1621) {
					velocityX = 1621;
				} else if (velocityX < -1621) {
					velocityX = -1621;
				}

			} else {
				if (velocityX > 4214) {
					velocityX = 4214;
				} else if (velocityX < -4214) {
					velocityX = -4214;
				}

			}
			if (GameScreen.abs(velocityX) > 810) {
				setAnimation(4, 6);
			}

			
				tryAttachToPath();
				if (pathId >= 0 && pathSegment >= 0) {
					pathForward = shouldTurn(pathId, pathSegment);
				}
				setFlipX(!pathForward);
				followPath(this.pathSpeed, 0);

				// Position is integrated only when no path hit is recorded.
				if (pathId == -1) {
					posX += velocityX;
					posY += velocityY;
				}

				updateCellFlags();
				resolveTileCollision();

			break;
		}

	}

	// maps an angle to one of the link drawing bands
	static int angleBand(int angle) {

		// Angles above angle180 are mirrored, scaled to 0..12 and halved rounding up, giving 0..6;
		// e.g. a scaled 5 gives 3.
		int band = Math.abs(angle);
		if (band > GameScreen.angle180) {
			band = (GameScreen.angle360 - band);
		}
		band *= 12;
		band /= GameScreen.angle180;

		band = (band / 2) + (band % 2);

		return band;
	}

	 
	 static void drawLinks() {
		int hookX = hook.posX >> 8;
		int hookY = hook.posY >> 8;
		hookX -= SoundManager.getLayerX(1) - GameScreen.clipX;
		hookY -= SoundManager.getLayerY(1) - GameScreen.clipY;
		hook.setPosition(hookX , hookY );
		
		// Absolute deltas keep the angle in one quadrant; dir mirrors the offsets horizontally.
		int dIndex = GameScreen.atan2(Math.abs(player.posX - hook.posX), Math.abs(hook.posY - player.posY));
		dIndex = angleBand(dIndex);
		
		// Rows 0..7 can be used: 6 is the clamp and 7 is forced for animation 10, so hullPointsA and
		// hullPointsB need 16 rows.
		if (dIndex > 6) {
			dIndex = 6;
		}
		int dir = player.posX < hook.posX ? 1 : -1;
		if (hook.currentAnimation == 10) {
			dIndex = 7;
			dir = (player.moveFlags & 1) == 0 ? 1 : -1;
		}

		GameScreen.graphics.setColor(0x189CEF);

		GameScreen.graphics.fillTriangle(player.screenX + (dir * hullOffsets[dIndex][0]), player.screenY + hullOffsets[dIndex][1],
				hook.screenX + (dir * hullPointsA[dIndex * 2][0]), hook.screenY + hullPointsA[dIndex * 2][1],
				hook.screenX + (dir * hullPointsA[(dIndex * 2) + 1][0]), hook.screenY + hullPointsA[(dIndex * 2) + 1][1]);

		GameScreen.graphics.setColor(0x808080);
		GameScreen.graphics.fillTriangle(player.screenX + (dir * hullOffsets[dIndex][0]), player.screenY + hullOffsets[dIndex][1],
				hook.screenX + (dir * hullPointsB[dIndex * 2][0]), hook.screenY + hullPointsB[dIndex * 2][1],
				hook.screenX + (dir * hullPointsB[(dIndex * 2) + 1][0]), hook.screenY + hullPointsB[(dIndex * 2) + 1][1]);

	}

	public final void steer(Sprite sprite) {
		switch (state) {
		case 0:
			setAnimation(0, 0);
			moveFlags |= 0x800000;
			break;
		case 1:
			boolean reverse = false;
			if (sprite != null) {
				reverse = true;
				if ((sprite.flags & 1 << 13) != 0) {
					engage(sprite);
					break;
				}
				// Type 47 bounds are absolute coordinates; other sprites' bounds are offsets from
				// their posX.
				if (sprite.type == 47) {
					if (velocityX > 0)
						posX = sprite.bounds[0];
					else
						posX = sprite.bounds[2];
				} else {
					if (velocityX > 0) {
						posX = sprite.posX + sprite.bounds[0];
					} else {
						posX = sprite.posX + sprite.bounds[2];
					}
				}
			}
			// Reverses when stopped or when the next step would cross the left or right game
			// bound.
			if ((velocityX == 0 && velocityY == 0) || ((velocityX > 0 && (posX + bounds[2] + velocityX) >= GameScreen.screenRect[2])
					|| (velocityX < 0 && (posX + bounds[0] + velocityX) <= GameScreen.screenRect[0]))) {
				reverse = true;
			}

			if (reverse) {
				velocityX = -velocityX;
				velocityY = -velocityY;
				state = 2;
				moveFlags &= 0xFDFFFFFF;
			} else {
				if (velocityY == 0) {
					accelerateX(4096, false, true, 0x7F7F7F7F);
				} else {
					if (velocityX == 0) {
						accelerateY(-4096, true, 0x7F7F7F7F);
					} else {
						int ax = (4096 * GameScreen.sin(params[3])) >> 8;
						int ay = (4096 * GameScreen.cos(params[3])) >> 8;
						accelerateX(Math.abs(ax), false, true, 0x7F7F7F7F);
						accelerateY(-Math.abs(ay), true, 0x7F7F7F7F);
					}
				}

			}

			break;
		case 2:
			if (sprite != null && ((sprite.flags & 1 << 13) != 0)) {
				engage(sprite);
			} else if (moveTowards(player.posX, player.posY, velocityX)) {
				state = 0;
				moveFlags |= 0x800000;
			} else {
				accelerateX(4096, true, true, 0x7F7F7F7F);
			}
			break;
		case 3:
			setAnimation(10, 0);
			velocityY = 0;
			velocityX = 0;
			if (player.moveTowards(posX, posY, player.velocityX)) {
				state = 0;
				moveFlags |= 0x800000;
				player.setAnimation(176, 128);
			} else {
				player.accelerateX(1024, true, true, 0xF00);
			}
			break;
		case 4:
			setAnimation(10, 0);
			velocityY = 0;
			velocityX = 0;

			if (player.moveTowards(posX, posY, player.velocityX)) {
				int px = player.posX - posX;
				int py = player.posY - posY;

				int dist = approxDistance(px, py);
				// Handover happens only within 66 px of this sprite.
				if (dist <= 66 << 8) {
					// hand the player over to the linked sprite
					linked.params[7] = 0;
					player.linked = linked;
					linked.state = 1;
					linked.placeOnChain(player);
					linked.params[9] = (player.moveFlags & 1) == 0 ? 0 : 1;
					// linked.params[6] holds the angle shifted left by 8, because drawSprite and
					// placeOnChain read it back as params[6] >> 8; facing right gives a negative
					// angle.
					linked.params[6] = ((((player.moveFlags & 1) == 0 ? -1 : 1)) * (Math.abs(params[3]) % GameScreen.angle180));
					linked.params[6] <<= 8;
					player.state = 7;
					player.setAnimation(81, 0);

					linked.applySway();
					 
					state = 0;
					moveFlags |= 0x800000;
					linked = null;
				}
			} else {
				player.accelerateX(1024, true, true, 0xF00);
			}

			break;
		}
	}


























    void handleAction(Sprite other, int action) {
        switch (type) {

            case 47: {
                // The count is clamped at 0 so repeated hits never leave it negative.
                params[12]--;
                if (params[12] >= 1) {
                    state = 16;
                } else {
                    state = 2;
                    params[12] = 0;
                }
                // Unlike most cases, this one and 0x10003 break out to the spawnHitEffect call at
                // the end instead of returning.
                break;
            }

            case 55: {
                if (player.currentAnimation == 6) {
                    if (state == 30) {
                        if (player.velocityY > 0) {
                            player.velocityY = -player.velocityY;
                        }
                    } else if (player.posX + player.bounds[0] < anchor.posX + anchor.bounds[0]
                            || player.posX + player.bounds[2] > anchor.posX + anchor.bounds[2]) {
                        player.velocityX = -player.velocityX;
                    } else {
                        player.velocityY = -player.velocityY;
                    }
                    // This is decremented only when the player's currentAnimation is 6. The frame chosen
                    // below reads the result and switches from 19 to 39 once it drops to 3.
                    params[1]--;
                }
                int anim = params[1] > 3 ? 19 : 39;
                if (state == 30) {
                    setAnimation(32, 128);
                    return;
                }
                anchor.setAnimation(anim, 128);
                return;
            }

            case 56:
                return;

            case 0x10002: {
                if (action == 1 || action == 0) {
                    // Action 0 or 1 advances the frame and clears flag bit 18. Every action shakes
                    // the screen.
                    setAnimation(params[1] + 1, 128);
                    GameScreen.startShake(3, 3, 7);
                    flags &= ~(1 << 18);
                } else {
                    GameScreen.startShake(3, 3, 7);
                }
                spawnHitEffect(action);
                return;
            }

            case 0x10003: {
                if (player.currentAnimation == 6 && player.velocityY > 0) {
                    player.velocityY = -player.velocityY;
                }
                params[1]--;
                setAnimation(12, 128);
                break;
            }

            case 0x10006: {
                // States 16, 32 and 256 are the outcomes set below. Once one is reached, further
                // actions are ignored until something else changes the state.
                if (state != 16 && state != 32 && state != 256 && currentAnimation != 72) {
                    if ((action == 0 && !isAirborne() && params[21] <= 0) || action == 4) {
                        params[18] = 0;
                        if ((other.type == 0x30000 && other.currentAnimation == 6) || action == 4) {
                            velocityX = 0;
                            velocityY = 0;
                            setAnimation(params[12], 134);
                        } else {
                            // The integer steps truncate in order, left to right. 1000 becomes
                            // 6000, 1200, 9600 and then 960, roughly 96 percent of the other
                            // sprite's speed.
                            velocityX = other.velocityX * 6 / 5 * 8 / 10;
                            velocityY = 5 * 256;
                            setAnimation(params[14], 6);
                        }
                    } else if (action != 1 && !isAirborne() && params[8] != 33) {
                        if (action == 2) {
                            setFlipX((player.moveFlags & 1) == 0);
                            if ((code & 0x80) != 0 && params[18] >= 1) {
                                if (player.currentAnimation == 230 && currentAnimation != params[22]) {
                                    setAnimation(params[22], 130);
                                    params[18]--;
                                } else if (player.currentAnimation == 231 && currentAnimation != params[23]) {
                                    setAnimation(params[23], 130);
                                    params[18]--;
                                } else if (player.currentAnimation == 232 && currentAnimation != params[24]) {
                                    setAnimation(params[24], 130);
                                    params[18]--;
                                } else if (currentAnimation != params[15]
                                        && (player.currentAnimation == 226 || player.currentAnimation == 227
                                        || player.currentAnimation == 228 || player.currentAnimation == 229)) {
                                    setAnimation(params[15], 130);
                                    params[18]--;
                                }
                            } else if (params[18] >= 1) {
                                if (player.currentAnimation == 226 && currentAnimation != 49) {
                                    setAnimation(49, 130);
                                    params[18]--;
                                } else if (player.currentAnimation == 227 && currentAnimation != 50) {
                                    setAnimation(50, 130);
                                    params[18]--;
                                } else if (player.currentAnimation == 228 && currentAnimation != 51) {
                                    setAnimation(51, 130);
                                    params[18]--;
                                } else if (player.currentAnimation == 229 && currentAnimation != 52) {
                                    setAnimation(52, 130);
                                    params[18]--;
                                } else if (player.currentAnimation == 232) {
                                    params[18] = 0;
                                }
                            }
                            if (player.currentAnimation != 226 && player.currentAnimation != 227
                                    && player.currentAnimation != 228 && player.currentAnimation != 229) {
                                player.storeBounds(0);
                            }
                            if (rectsIntersect(scratch, 0, scratch, 4)) {
                                // Positions carry 8 fractional bits, so 5120 is a 20 unit tile. A
                                // top edge at 10496 gives (10496 - 256) / 5120 = row 2.
                                int row = (posY + bounds[1] - 256) / 5120;
                                // Slide toward the zone edge until a tile of type 1 is hit, then undo the last step
                                if ((player.moveFlags & 1) != 0) {
                                    if (posX > scratch[0] + 256) {
                                        do {
                                            posX -= 1536;
                                        } while (GameScreen.getCollision((posX + bounds[0]) / 5120, row) != 1
                                                && posX >= scratch[0] + 256);
                                        // This backs off the last 6 unit step. If the very first
                                        // step hit a type 1 tile, the sprite ends where it
                                        // started; the loop also stops 256 inside the zone edge.
                                        posX += 1536;
                                    }
                                } else if (posX < scratch[2] - 256) {
                                    do {
                                        posX += 1536;
                                    } while (GameScreen.getCollision((posX + bounds[2]) / 5120, row) != 1
                                            && posX <= scratch[2] - 256);
                                    posX -= 1536;
                                }
                            }
                            state = 512;
                            return;
                        }
                    } else {
                        if (posX > other.posX) {
                            velocityX = 2048;
                        } else {
                            velocityX = -2048;
                        }
                        velocityY = 0;
                        if (other.params[4] >= 3 && params[8] != 33 && player.currentAnimation != 197
                                && player.currentAnimation != 199 && player.currentAnimation != 200
                                && player.currentAnimation != 201 && player.currentAnimation != 202) {
                            params[18] = 0;
                            // This parses as (velocityX * (params[4] - 3)) >> 2 and is then added.
                            // 2048 with params[4] of 5 gives 2048 + 1024 = 3072, and a params[4]
                            // of exactly 3 adds nothing.
                            velocityX += velocityX * (other.params[4] - 3) >> 2;
                            velocityY = 640;
                        } else {
                            params[18]--;
                        }
                        if (player.currentAnimation == 197) {
                            GameScreen.startShake(3, 3, 7);
                            if (params[15] == 30) {
                                params[15] = 31;
                            } else if (params[15] == 29) {
                                params[15] = 32;
                            }
                        } else if (params[15] == 31) {
                            params[15] = 30;
                        } else if (params[15] == 32) {
                            params[15] = 29;
                        }
                        setAnimation(params[15], 6);
                    }
                    // params[18] is the remaining count. Zero or below clamps it to 0 and selects
                    // state 16.
                    if (params[18] >= 1) {
                        state = 256;
                    } else {
                        state = 16;
                        params[18] = 0;
                    }
                    if (player.currentAnimation == 6) {
                        if ((player.frame & 0x800) != 0) {
                            player.frame &= ~0x800;
                            // Velocity is derived from the displacement since params[11] and
                            // params[12], with X halved and Y not. posX 5120 against 4096 gives
                            // 512.
                            player.velocityX = (-player.params[11] + player.posX) / 2;
                            player.velocityY = (-player.params[12] + player.posY);
                        }
                        // The vertical velocity is flipped only when positive, so it always ends
                        // up zero or negative.
                        if (player.velocityY > 0) {
                            player.velocityY = -player.velocityY;
                        }
                    }
                    spawnHitEffect(action);
                    GameScreen.playSound(1, 15, false);
                    return;
                }
                return;
            }

            case 0x10007: {
                // applyReward runs first, and hitCount rises only when params[1] is not 1.
                applyReward();
                if (params[1] != 1) {
                    GameScreen.hitCount++;
                    return;
                }
                return;
            }

            case 0x10009: {
                // 3840 is 15 units per tick.
                velocityY = 3840;
                velocityX = other.velocityX;
                params[4] = 1;
                state = 2;
                GameScreen.launchCount++;
                GameScreen.playSound(1, 15, false);
                return;
            }

            default:
                return;
        }
        spawnHitEffect(action);
    }

    final void spawnHitEffect(int mode) {
        // 33280 is 130 whole units, so after the >> 8 below the effect for type 47 sits 130 units
        // further along Y.
        int y = posY;
        if (type == 47) {
            y += 33280;
        }
        if (mode == 1) {
            // Mode 1 gives the effect the hook's layer and moveFlags. Other modes use this
            // sprite's layer plus one and its own moveFlags.
            createEffect(1 << 30, 0x00000007, 0x00000005, posX >> 8, y >> 8, hook.layer, hook.moveFlags);
        } else if (isAirborne()) {
            createEffect(1 << 30, 0x00000007, 0x00000006, posX >> 8, y >> 8, layer + 1, moveFlags);
        } else if (type == 0x10003) {
            createEffect(1 << 30, 0x00000007, 0x00000007, posX >> 8, y >> 8, layer + 1, moveFlags);
        } else {
            createEffect(1 << 30, 0x00000007, 0x00000005, posX >> 8, y >> 8, layer + 1, moveFlags);
        }
    }

    /**
     * The result depends only on the player's currentAnimation, never on this sprite.
     */
    static boolean isAirborne() {
        return player.currentAnimation == 197 || player.currentAnimation == 198
                || player.currentAnimation == 199
                || player.currentAnimation == 200
                || player.currentAnimation == 201
                || player.currentAnimation == 202
                || player.currentAnimation == 181 || player.currentAnimation == 182;
    }

    final void updateRingBox() {
        switch (state) {
            case 0: {
                setAnimation(3, 0);
                if (overlapsBox(player, this)) {
                    setAnimation(4, 0);
                    state = 1;
                }
                break;
            }
            case 1:
                if (animationEnded) {
                    GameScreen.playSound(1, 17, false);
                    muteDropSound = 1;
                    player.dropRings(posX, posY, 10);
                    state = 2;
                }
                break;
            case 2:
                GameScreen.removeActor(this);
        }
    }

    final void updateCheckpoint() {
        switch (state) {
            case 0:
                setAnimation(params[1], 0);
                if (sweepOverlap(this, player)) {
                    setAnimation(params[1] + 1, 128);
                    state = 1;
                    GameScreen.saveCheckpoint(posX, posY);
                }
                break;
            case 1:
                if (animationEnded) {
                    setAnimation(params[1] + 2, 128);
                    state = 2;
                    // The new frame is recorded in the stage map, so spawnSlot must be a valid
                    // row index here.
                    GameScreen.objectDefs[spawnSlot][8] = (short) (params[1] + 2);
                    checkpointSlot = spawnSlot;
                }
                break;
            case 2:
                setAnimation(2, 0);
        }
    }

    final void updateBounce() {
        computeBounds();
        int[] rect = new int[4];
        // The rider offsets default to this tick's velocity. They are read before state 0 sets new
        // velocities, so a platform still in state 0 carries the rider by the old values.
        int riderDx = this.velocityX;
        int riderDy = this.velocityY;
        switch (state) {
            case 0:
                if (params[4] == 1) {  // Horizontal?
                    this.velocityX = params[6];
                    this.velocityY = 0;
                } else {
                    this.velocityX = 0;
                    this.velocityY = params[6];
                }
                setAnimation(0, 6);
                state = 1;
                break;
            case 1:
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                final int unclampedX = this.posX;
                final int unclampedY = this.posY;
                rect[0] = this.posX + this.bounds[0];
                rect[1] = this.posY + this.bounds[1];
                rect[2] = this.posX + this.bounds[2];
                rect[3] = this.posY + this.bounds[3];
                if (params[4] == 1) {  // Horizontal?
                    if (rect[0] <= params[0]) {
                        this.posX = params[0] - this.bounds[0];
                        // unclampedX holds the X position before clamping, so riderDx becomes the
                        // distance actually travelled this tick. A velocity of 512 with a 200
                        // overshoot past the limit gives 312, and the rider moves exactly as far
                        // as the platform.
                        riderDx = this.velocityX - (unclampedX - this.posX);
                        this.velocityX = -this.velocityX;
                    } else if (rect[2] >= params[2]) {
                        this.posX = params[2] - this.bounds[2];
                        riderDx = this.velocityX - (unclampedX - this.posX);
                        this.velocityX = -this.velocityX;
                    }
                } else if (rect[1] <= params[1]) {
                    this.posY = params[1] - this.bounds[1];
                    riderDy = this.velocityY - (unclampedY - this.posY);
                    this.velocityY = -this.velocityY;
                } else if (rect[3] >= params[3]) {
                    this.posY = params[3] - this.bounds[3];
                    riderDy = this.velocityY - (unclampedY - this.posY);
                    this.velocityY = -this.velocityY;
                }
                break;
            default:
                break;
        }
        // Carry the player along when riding this platform
        if (player.linked == this) {
            player.posX += riderDx;
            player.posY += riderDy;
            player.computeBounds();
        }

        checkCollision();
    }

    final void checkCollision() {
        int[] rect1 = new int[4];
        int[] rect2 = new int[4];

        if (params[4] == 1) {  // Horizontal?
            rect1[0] = params[0];
            rect1[1] = params[1];
            rect1[2] = this.posX + this.bounds[0];
            rect1[3] = params[3];
            rect2[0] = this.posX + this.bounds[2];
            rect2[1] = params[1];
            rect2[2] = params[2];
            rect2[3] = params[3];

            // The player is caught only inside a gap between the platform and its limit no wider
            // than 0xa00 (10 units). The test point is 0xF00 above the player's position.
            if ((isInRangeOf(player.posX, player.posY - 0xF00, rect1) && rect1[2] - rect1[0] <= 0xa00)
                    || (isInRangeOf(player.posX, player.posY - 0xF00, rect2) && rect2[2] - rect2[0] <= 0xa00)) {
                player.setAnimation(80, 128);
                GameScreen.playSound(1, 16, false);
                player.setState(20, 0);
                player.linked = null;
            }
        } else {
            rect1[0] = params[0];
            rect1[1] = params[1];
            rect1[2] = params[2];
            rect1[3] = this.posY + this.bounds[1];
            rect2[0] = params[0];
            rect2[1] = this.posY + this.bounds[3];
            rect2[2] = params[2];
            rect2[3] = params[3];

            // Vertical gaps use a wider threshold of 0x1e00 (30 units) and test the player's box
            // rather than a point.
            if ((overlapsRect(player, rect1) && rect1[3] - rect1[1] <= 0x1e00)
                    || (overlapsRect(player, rect2) && rect2[3] - rect2[1] <= 0x1e00)) {
                player.setAnimation(80, 128);
                GameScreen.playSound(1, 16, false);
                player.setState(20, 0);
                player.linked = null;
            }
        }
    }

    static void initFromTemplate(int index) {
        boss.posX = GameScreen.scriptActors[index].posX;
        boss.posY = GameScreen.scriptActors[index].posY;
        boss.state = 13;
        boss.params[10] = 1;
    }

    final void updateEmitter() {
        switch (state) {
            case 0:
                setAnimation(1, 0);
                state = 1;
                return;
            case 1:
                if (animationEnded) {
                    if (GameScreen.sprites[4] != null) {
                        final short[] extraData = new short[1];
                        extraData[0] = (short) (posY >> 8);
                        final Sprite s = create(64, 4,
                                posX >> 8, GameScreen.screenRect[1] >> 8, extraData);
                        s.activate();
                    }
                    // The count drops even when no sprite was spawned because sprites[4] was
                    // null. At zero the emitter removes itself.
                    params[0]--;
                    if (params[0] > 0) {
                        // The emitter re-anchors on the player before the next cycle.
                        posX = player.posX;
                        posY = player.posY;
                        state = 0;
                        return; // Restart cycle
                    }
                    GameScreen.removeActor(this);
                }
            default:
                break;
        }
    }

    final void updateFall() {
        switch (state) {
            case 0:
                setAnimation(99, 14);
                state = 1;
                return;
            case 1:
                // 0x1800 is 24 units per tick. params[0] is in whole units, hence the << 8 before
                // comparing.
                posY += 0x1800;
                if (sweepOverlap(this, player) || posY >= params[0] << 8) {
                    createEffect(49, 21, 0, posX >> 8, posY >> 8, 30, 0);
                    GameScreen.removeActor(this);
                }
                return;
        }
    }

    final void updateProjectile() {
        // Player contact is handled every tick before the state machine, whatever the state.
        if (sweepOverlap(this, player)) {
            player.handleAction(this, 0);
        }
        updateCellFlags();

        switch (state) {
            case 0:
                if (animationEnded) {
                    setAnimation(9, 6);
                    state = 1;
                    // The sprite rises 15 units per tick, reduced by 3 each tick. It climbs 15,
                    // 12, 9, 6 and 3 units before it starts to fall.
                    velocityY = 15 * 256;
                }
                return;
            case 1:
                posX += velocityX;
                posY -= velocityY;
                velocityY -= 3 * 256;
                if (resolveTileCollision()) {
                    setAnimation(10, 0);
                    state = 2;
                }
                return;
            case 2:
                if (animationEnded) {
                    state = 4;
                }
                return;
            case 3:
                posX += velocityX;
                if (isInRangeOf(posX, posY, GameScreen.screenRect) && !resolveTileCollision()) {
                    return;
                }
                state = 4;
                return;
            case 4:
                // This falls through to case 5, which does nothing.
                GameScreen.removeActor(this);
            case 5:
                return;
        }
    }
}
