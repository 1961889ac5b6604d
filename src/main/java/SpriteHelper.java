public final class SpriteHelper extends GameObject {
    // Allocates a sprite slot in GameScreen.objects, sets position/def/type,
    // and lets obj-class-specific init(data) parse the remaining data.
    static GameObject spawnSprite(int type, int def, int x, int y, short[] data) {
        try {
            int groupIndex = -1;
            short[] groupBuf = null;

            // Grab a sprite slot in the shared pool.
            byte slot = SpriteAllocator.allocate();
            // When the pool is exhausted the method returns null. Any exception thrown during
            // setup also yields null.
            if (slot == -1)
                return null;

            // If an inline group is supplied, allocate its short[] up front.
            if (data != null) {
                // The buffer is a 7-short header followed by a copy of data, so data[0] lands at
                // groupBuf[7].
                groupBuf = new short[data.length + 5 + 2];
                groupBuf[0] = 2;
                // The group id is 20000 plus a running counter. It is stored both here and at [3],
                // and later copied into obj.spriteId.
                groupBuf[1] = (short)(20000 + (short)GameScreen.nextSpriteId++);
                groupBuf[2] = (short)def;
                groupBuf[3] = groupBuf[1];
                groupBuf[4] = (short)x;
                groupBuf[5] = (short)y;
                groupBuf[6] = 1;
                for (int i = 7; i < groupBuf.length; ++i)
                    groupBuf[i] = data[i - 5 - 2];

                // There are only 15 group slots. If all are taken, groupIndex stays -1 but the
                // buffer is still used for spriteId.
                for (int i = 0; i < 15; ++i) {
                    if (GameScreen.spriteData[i] == null) {
                        GameScreen.spriteData[i] = groupBuf;
                        groupIndex = i;
                        GameScreen.spriteCount++;
                        break;
                    }
                }
            }

            GameObject obj = GameScreen.objects[slot];
            obj.reset();
            obj.index = slot;
            obj.groupIndex = (short)groupIndex;
            // Positions are fixed point with 8 fraction bits, so pixel 3 is stored as 768.
            obj.x = x << 8;
            obj.y = y << 8;
            obj.def = lookupDef(def);
            obj.type = type;
            obj.bounds = new int[4];
            if (groupBuf != null)
                obj.spriteId = groupBuf[1];
            // init runs after position, def and bounds are set, so it can read or override them.
            obj.init(data);
            SpriteAllocator.register(obj);
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    // Distance approximation using alpha-max-plus-beta-min.
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int min, max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        // The weights are max*246/256 (about 0.96) and min*102/256 (about 0.40), built from
        // shifts. For dx=3, dy=4: (4*246 + 3*102) >> 8 = 1290 >> 8 = 5.
        int result = ((max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1)) >> 8;
        return result;
    }

    // Maps a heading to a sector index, mirrored around the half turn.
    static int sectorOf(int heading) {
        int ah = Math.abs(heading);
        if (heading > ScreenConstants.HALF_TURN)
            ah = ScreenConstants.FULL_TURN - ah;
        // Headings past the half turn are mirrored, so ah covers 0..HALF_TURN and sector covers
        // 0..12.
        int sector = ah * 12 / ScreenConstants.HALF_TURN;
        // Halves the sector and rounds odd values up, giving 0..6. For example, sector 5 becomes 2
        // + 1 = 3.
        return (sector >> 1) + (sector & 1);
    }

    // Reads a per-edge value stored after the point list of polyData[polyIdx].
    public static int getPolyValue(int polyIdx, int slot) {
        int n = polyData[polyIdx][1];
        // The record layout is a 6-short header, then 2n shorts of points, then 2 more shorts,
        // then the per-edge values indexed by slot.
        return polyData[polyIdx][6 + slot + 2*n + 2];
    }

    // Returns the flag word at the top of polyData[i], or 0 if i is invalid.
    public static int getFlags(int polyIdx) {
        if (polyIdx < 0) return 0;
        return polyData[polyIdx][0];
    }

    // Returns the slot value if flag bit 0x8000 is set, otherwise 0.
    public static int getExtraValue(int polyIdx, int slot) {
        if ((getFlags(polyIdx) & 0x8000) == 0) return 0;
        int n = polyData[polyIdx][1];
        // The extra values follow a further n shorts beyond the ones read by getPolyValue.
        return polyData[polyIdx][6 + slot + 3*n + 2];
    }

    // Classifies the edge by its slope direction and the 0x8000 flag of its extra value.
    public static int classifyMove(int polyIdx, int slot) {
        loadBounds(polyIdx, slot);
        int x1 = x1p, y1 = y1p, x2 = x2p, y2 = y2p;
        // Ordering the endpoints by x means the sign of cross depends only on the direction of y.
        if (x1 > x2) {
            int tx = x1; x1 = x2; x2 = tx;
            int ty = y1; y1 = y2; y2 = ty;
        }
        int cross = ((x1 - x2) >> 8) * ((y1 - y2) >> 8);
        // A negative product means y falls as x rises after the sort. The results are 1 or 2 when
        // bit 0x8000 is clear, and 3 or 4 when it is set.
        if (cross < 0) {
            return (getExtraValue(polyIdx, slot) & 0x8000) != 0 ? 4 : 2;
        }
        return (getExtraValue(polyIdx, slot) & 0x8000) != 0 ? 3 : 1;
    }

    static SpriteDef lookupDef(int key) {
        // Keys outside 0..100 give a null def.
        if (key >= 0 && key <= 100) {
            return GameScreen.defs[key];
        }
        return null;
    }

    // Bounding-box overlap test, with each box stretched by its object's offset.
    static final boolean boxesOverlap(GameObject a, GameObject b) {
        int a1x = 0, a1y = 0, a2x = 0, a2y = 0;
        int b1x = 0, b1y = 0, b2x = 0, b2y = 0;
        // A negative offset stretches the box's min side and a positive one stretches its max
        // side, so the box always covers the full motion.
        if (a.offsetX >= 0) a2x = a.offsetX; else a1x = a.offsetX;
        if (a.offsetY >= 0) a2y = a.offsetY; else a1y = a.offsetY;
        if (b.offsetX >= 0) b2x = b.offsetX; else b1x = b.offsetX;
        if (b.offsetY >= 0) b2y = b.offsetY; else b1y = b.offsetY;
        return GameObject.rectOverlap(
                a.bounds[0] + a.x + a1x, a.bounds[1] + a.y + a1y,
                a.bounds[2] + a.x + a2x, a.bounds[3] + a.y + a2y,
                b.bounds[0] + b.x + b1x, b.bounds[1] + b.y + b1y,
                b.bounds[2] + b.x + b2x, b.bounds[3] + b.y + b2y);
    }

    // True if a's position lies inside b's bounds.
    static final boolean overlapsBox(GameObject a, GameObject b) {
        return GameObject.inRegion(a.x, a.y, b.x + b.bounds[0], b.y + b.bounds[1], b.x + b.bounds[2], b.y + b.bounds[3]);
    }

    // Rect overlap with rect = {x1,y1,x2,y2}.
    static final boolean overlapsRect(GameObject a, int[] rect) {
        return GameObject.rectOverlap(a.bounds[0] + a.x, a.bounds[1] + a.y, a.bounds[2] + a.x, a.bounds[3] + a.y,
                rect[0], rect[1], rect[2], rect[3]);
    }

    private static boolean withinRange(int value, int from, int to, int margin) {
        if (from < to) {
            return value >= from - margin && value <= to + margin;
        }
        return value >= to - margin && value <= from + margin;
    }

    // Inclusive band comparator for ints, handles either endpoint order.
    public static final boolean between(int value, int a, int b) {
        if (a < b) {
            return value >= a && value <= b;
        }
        return value >= b && value <= a;
    }

    // Clips a moving segment against the polygon edge slot; writes result to point[].
    public static boolean clipSegment(int xs, int ys, int polyIdx, int slot, int dx, int dy) {
        loadBounds(polyIdx, slot);
        int sx = xs, sy = ys;
        int tx1 = x1p, ty1 = y1p, tx2 = x2p, ty2 = y2p;
        // The margin is 40960, which is 160 pixels in 8.8 fixed point. Starts farther than that
        // from the edge's extent are rejected before any rounding.
        if (!(withinRange(xs, tx1, tx2, 40960)
                && withinRange(ys, ty1, ty2, 40960)))
            return false;

        int ex = xs + dx;
        int ey = ys + dy;
        // Round sub-pixel positions to whole pixels; the edge registers are rounded in place
        sx = (sx + 128) >> 8;
        sy = (sy + 128) >> 8;
        ex = (ex + 128) >> 8;
        ey = (ey + 128) >> 8;
        x1p = (x1p + 128) >> 8;
        y1p = (y1p + 128) >> 8;
        x2p = (x2p + 128) >> 8;
        y2p = (y2p + 128) >> 8;

        boolean intersected;
        // This handles a nearly horizontal edge with the segment's midpoint on it. The hit is
        // snapped to the edge's y, and the test only checks the end x.
        if (Math.abs(y1p - y2p) <= 1 && Math.abs(((sy + ey) >> 1) - y1p) <= 1) {
            point[0] = ex << 8;
            point[1] = y1p << 8;
            return between(ex, x1p, x2p);
        } else {
            int segOrigX = sx, segOrigY = sy, segEndX = ex, segEndY = ey;
            int edgeOrigX = x1p, edgeOrigY = y1p, edgeEndX = x2p, edgeEndY = y2p;

            intersected = true;
            long dSegX = segOrigX - segEndX;
            long dSegY = segOrigY - segEndY;
            long dEdgX = edgeOrigX - edgeEndX;
            long dEdgY = edgeOrigY - edgeEndY;
            long cSeg  = segEndX * segOrigY - segOrigX * segEndY;
            long cEdg  = edgeEndX * edgeOrigY - edgeOrigX * edgeEndY;

            long sSegX = dSegX << 8;
            long sSegY = dSegY << 8;
            long sEdgX = dEdgX << 8;
            long sEdgY = dEdgY << 8;
            long sCSeg = cSeg << 8;
            long sCEdg = cEdg << 8;

            // Two vertical lines never intersect.
            if (sSegX == 0L && sEdgX == 0L) {
                intersected = false;
            } else if (sSegX == 0L && sEdgY == 0L && between(segOrigX, edgeOrigX, edgeEndX)
                    && between(edgeOrigY, segOrigY, segEndY)) {
                point[0] = segOrigX;
                point[1] = edgeOrigY;
            } else if (sSegY == 0L && sEdgX == 0L && between(edgeOrigX, segOrigX, segEndX)
                    && between(segOrigY, edgeOrigY, edgeEndY)) {
                point[0] = edgeOrigX;
                point[1] = segOrigY;
            } else {
                long denom = sEdgX * sSegY - sSegX * sEdgY;
                // Equal cross products mean the lines are parallel, which includes collinear
                // lines; both count as no hit.
                if (sEdgX * sSegY == sSegX * sEdgY) {
                    intersected = false;
                } else {
                    long xCoeff = sEdgX * sCSeg - sSegX * sCEdg;
                    long yExtra = sCSeg * denom;
                    long zExtra = sCEdg * denom;
                    long iy;
                    if (sEdgY != 0L || sEdgX == 0L) {
                        if (sSegY == 0L && sSegX != 0L) {
                            iy = (sSegY * xCoeff - yExtra) / (sSegX * denom);
                        } else if (sSegX != 0L) {
                            iy = (sSegY * xCoeff - yExtra) / (sSegX * denom);
                        } else {
                            iy = (sEdgY * xCoeff - zExtra) / (sEdgX * denom);
                        }
                    } else {
                        iy = (sEdgY * xCoeff - zExtra) / (sEdgX * denom);
                    }
                    // point holds pixel coordinates here and is converted back to 8.8 below.
                    point[0] = (int)(xCoeff / denom);
                    point[1] = (int) iy;
                    intersected = true;
                }
            }
        }

        if (intersected) {
            point[0] <<= 8;
            point[1] <<= 8;
            // A hit must lie within both the segment's box and the edge's box, because the lines
            // themselves are infinite.
            if (GameObject.inRegion(point[0] >> 8, point[1] >> 8, sx, sy, ex, ey)
                    && GameObject.inRegion(point[0] >> 8, point[1] >> 8, x1p, y1p, x2p, y2p)) {
                return true;
            }
        }
        return false;
    }

    // Returns true when (x,y) lies within the edge's extent on each axis; axes spanning less than 512 are not checked.
    public static boolean checkPath(int xs, int ys, int polyIdx, int slot) {
        int off = slot + slot + 6;
        int x1 = polyData[polyIdx][off];
        int y1 = polyData[polyIdx][off + 1];
        int x2 = polyData[polyIdx][off + 2];
        int y2 = polyData[polyIdx][off + 3];
        // The value 512 is 2 pixels. Along an axis where the edge is that thin, any coordinate is
        // accepted.
        if (!((Math.abs(x1 - x2) < 512 || between(xs, x1, x2))
                && (Math.abs(y1 - y2) < 512 || between(ys, y1, y2))))
            return false;
        return true;
    }

    // True if box a[0..3] overlaps box b[4..7]; the offsets are unused.
    public static final boolean rectsOverlap(int[] a, int offA, int[] b, int offB) {
        // Only indices 0..3 of a and 4..7 of b are read, and the comparisons are inclusive.
        return a[0] <= b[6] && b[4] <= a[2] && a[1] <= b[7] && b[5] <= a[3];
    }

    // Loads the edge at `slot` of polyData[idx] into the registers
    // x1p,y1p,x2p,y2p. No-op if idx or slot is negative.
    public static void loadBounds(int idx, int slot) {
        // When skipped, the registers keep whatever values were loaded by the previous call.
        if (idx < 0 || slot < 0) {
            return;
        }
        // Edge slot k starts at short 6 + 2k. Its end point is the start of slot k+1.
        int off = slot + slot + 6;
        x1p = polyData[idx][off];
        y1p = polyData[idx][off + 1];
        x2p = polyData[idx][off + 2];
        y2p = polyData[idx][off + 3];
    }

    // Sets position, def, type and bounds on an existing sprite, inits its data and registers it.
    static GameObject initSprite(GameObject sprite, int type, int def, int x, int y, short[] data) {
        // Unlike spawnSprite, this does not reset the sprite or change its index or group.
        sprite.x = x << 8;
        sprite.y = y << 8;
        sprite.def = lookupDef(def);
        sprite.type = type;
        sprite.bounds = new int[4];
        sprite.init(data);
        SpriteAllocator.register(sprite);
        return sprite;
    }
}
