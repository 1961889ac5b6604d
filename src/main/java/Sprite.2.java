public class Sprite extends Sprite2 {
    /**
     * Positions, offsets, speeds and bounds use fixed point with 8 fractional bits. 256 units
     * equal one unit of the stage's frame data, as the << 8 and >> 8 conversions show.
     */
    int x;
    int y;
    int offsetX;
    int offsetY;
    byte layer;
    int type;
    int mode;
    int counter;
    int[] bounds;
    int[] data;
    int dx;
    int dy;
    int flags;
    static Sprite shadowSprite;
    static Sprite linkedSprite;
    static Sprite focusSprite;
    static Sprite leverSprite;
    static int[] scratchValues;
    public int attributes;
    public static int sharedCounter;
    public static int sharedState;
    public int auxX;
    public int auxY;

    /**
     * Sets up per-type state from spawn parameters. In most kinds params[0] is the horizontal flip
     * flag passed to applyFlip.
     */
    final void applyParams(int[] params) {
        switch (type) {
            case -2147483648:
            case 41:
            case 51:
            case 62:
                applyFlip(params[0]);
                // These kinds keep the caller's array itself, not a copy. Only kind 51 touches
                // mode, choosing 0 or 2 from data[1].
                data = params;
                layer = (byte) data[2];
                if (type == 51) {
                    if (data[1] == 0) {
                        mode = 0;
                        return;
                    }
                    mode = 2;
                }
                return;
            case 37:
            case 38:
            case 39:
            case 40:
                {
                    // data must be assigned before computeBoundsInternal, which reads it for these
                    // kinds: the size at data[0..1] for 37/38 and the box at data[3..6] for 40.
                    data = params;
                    computeBoundsInternal();
                    return;
                }
            case 42:
                initFallingData(params);
                flags |= 0x42000;
                return;
            case 44:
                data = new int[10];
                // params must have no more than 10 entries. data[4] and data[6] are then converted
                // to fixed point, and data[7..8] keep the spawn position.
                for (int i = 0; i < params.length; i++) {
                    data[i] = params[i];
                }
                data[4] = data[4] << 8;
                data[6] = data[6] << 8;
                data[7] = x;
                data[8] = y;
                layer = 9;
                flags |= 1;
                if (data[0] == 15) {
                    renderFlags |= 0x40000000;
                }
                return;
            case 45:
                mode = 1;
                data = new int[4];
                // data[1..2] keep the spawn position, and data[3] starts at 0.
                data[0] = params[1];
                data[1] = x;
                data[2] = y;
                data[3] = 0;
                layer = (byte) params[2];
                flags |= 1;
                return;
            case 48:
                mode = 0;
                data = new int[16];
                // Builds a box of size params[3] x params[4], shifted back from x,y by half of
                // params[1..2] plus half the size. For example, params[1] = 0 and params[3] = 20
                // put data[0] at x - 2560 and data[2] at x + 2560.
                data[0] = x - ((params[1] << 8) + (params[3] << 8)) / 2;
                data[1] = y - ((params[2] << 8) + (params[4] << 8)) / 2;
                data[2] = data[0] + (params[3] << 8);
                data[3] = data[1] + (params[4] << 8);
                data[4] = 1;
                data[6] = 0;
                data[5] = params[5];
                data[8] = 120;
                data[9] = 76;
                data[10] = 0;
                data[11] = 0;
                data[12] = 120;
                data[13] = 0;
                data[14] = 0;
                data[15] = 0;
                layer = (byte) params[6];
                // Only the most recently set-up lever is kept here.
                leverSprite = this;
                return;
            case 50:
                mode = 0;
                data = new int[4];
                data[0] = x + (params[1] << 8);
                data[1] = y + (params[2] << 8);
                data[2] = data[0] + (params[3] << 8);
                data[3] = data[1] + (params[4] << 8);
                layer = (byte) params[5];
                attributes = 115;
                renderFlags |= 0x40000000;
                return;
            case 52:
                mode = 0;
                applyFlip(params[0]);
                data = params;
                layer = (byte) data[2];
                return;
            case 53:
                mode = 0;
                data = new int[7];
                data[0] = x + (params[1] << 8);
                data[1] = y + (params[2] << 8);
                data[2] = data[0] + (params[3] << 8);
                data[3] = data[1] + (params[4] << 8);
                data[4] = params[5];
                data[5] = params[6];
                // Direction flag 0 makes the speed negative: params[7] = 3 gives -768, and any
                // other flag gives 768.
                if (data[5] == 0) {
                    data[6] = -(params[7] << 8);
                } else {
                    data[6] = params[7] << 8;
                }
                layer = (byte) params[8];
                return;
            case 54:
                applyFlip(params[0]);
                data = new int[params.length];
                System.arraycopy(params, 0, data, 0, params.length);
                mode = 0;
                return;
            case 55:
                mode = 0;
                data = new int[30];
                data[0] = params[1];
                layer = 19;
                attributes = 82;
                renderFlags |= 0x40000000;
                renderFlags |= 0x80000000;
                data[1] = 6;
                data[25] = 0;
                return;
            case 56:
                applyFlip(params[0]);
                data = new int[params.length];
                System.arraycopy(params, 0, data, 0, params.length);
                layer = (byte) params[2];
                mode = 0;
                renderFlags |= 0x40000000;
                return;
            case 58:
            case 59:
            case 65540:
                mode = 1;
                data = new int[params.length];
                System.arraycopy(params, 0, data, 0, params.length);
                return;
            case 60:
                mode = 0;
                data = new int[params.length];
                System.arraycopy(params, 0, data, 0, params.length);
                return;
            case 61:
                applyFlip(params[0]);
                data = new int[4];
                // params must have no more than 4 entries, or the copy throws. data[2] and data[3]
                // are then overwritten with the position in whole units.
                System.arraycopy(params, 0, data, 0, params.length);
                layer = -10;
                data[2] = x >> 8;
                data[3] = y >> 8;
                return;
            case 63:
                mode = 0;
                data = new int[1];
                data[0] = params[0];
                layer = 30;
                return;
            case 64:
                mode = 0;
                data = new int[1];
                data[0] = params[0];
                layer = 30;
                return;
            case 65:
                // Only attributes change here; data, mode and layer keep their prior values.
                attributes = 115;
                break;
            case 65537:
                data = new int[10];
                data[0] = params[1];
                // Integer division truncates toward zero, so 200 becomes 190 and -7 becomes -6.
                data[1] = params[2] * 95 / 100;
                data[2] = params[3] * 95 / 100;
                data[8] = params[5];
                data[9] = params[6];
                applyFlip(params[0]);
                // Effect kinds 0..7, 16..23 and 57..64 map to data[3] 52..59 by their position in
                // the band, e.g. 19 → 55 and 60 → 55. Kinds 54 and 55 both map to 54. Kinds
                // outside every band leave data[3..5] at 0.
                if (data[0] >= 0 && data[0] <= 7 || data[0] >= 16 && data[0] <= 23
                        || data[0] >= 57 && data[0] <= 64 || data[0] == 54 || data[0] == 55) {
                    if (data[0] >= 0 && data[0] <= 7) {
                        data[3] = 52 + (data[0] - 0);
                    } else if (data[0] >= 16 && data[0] <= 23) {
                        data[3] = 52 + (data[0] - 16);
                    } else if (data[0] >= 57 && data[0] <= 64) {
                        data[3] = 52 + (data[0] - 57);
                    } else if (data[0] == 54 || data[0] == 55) {
                        data[3] = 54;
                    }
                    // data[4] is the kind plus 8, except for 54 and 55, which keep their own
                    // value. Kinds 16 and 20 then override data[3] and data[5].
                    if (data[0] != 54 && data[0] != 55) {
                        data[4] = data[0] + 8;
                    } else {
                        data[4] = data[0];
                    }
                    data[5] = 16;
                    if (data[0] == 16 || data[0] == 20) {
                        data[3] = 4;
                        data[5] = 0;
                    }
                } else if (data[0] >= 32 && data[0] <= 39) {
                    data[3] = 60 + (data[0] - 32);
                    // Later tests win, so a negative data[1] gives 64 even when data[2] is
                    // positive.
                    if (data[2] > 0) {
                        data[3] = 66;
                    }
                    if (data[1] < 0) {
                        data[3] = 64;
                    }
                    data[4] = data[0];
                    data[5] = 16;
                } else if (data[0] >= 40 && data[0] <= 47) {
                    data[3] = 4;
                    data[4] = data[0];
                    data[5] = 0;
                }
                data[6] = 1;
                layer = (byte) params[4];
                return;
            case 65538:
                applyFlip(params[0]);
                data = new int[params.length];
                System.arraycopy(params, 0, data, 0, params.length);
                mode = 0;
                renderFlags |= 0x40000000;
                flags |= 0x40000;
                return;
            case 65539:
                mode = 0;
                data = new int[30];
                data[0] = params[1];
                layer = 19;
                attributes = 82;
                data[25] = 0;
                return;
            case 65542:
                {
                    mode = 1024;
                    applyFlip(params[0]);
                    data = new int[25];
                    data[0] = x + (params[2] << 8);
                    data[1] = y + (params[3] << 8);
                    data[2] = data[0] + (params[4] << 8);
                    data[3] = data[1] + (params[5] << 8);
                    // 15360 is 60 << 8, so the inner span is inset 60 units from each side. With a
                    // width param of 100 the inset edges cross (60 + 60 > 100), and the full span
                    // is used instead; a width of 200 leaves an inner span of 80.
                    int innerLeft = data[0] + 15360;
                    int innerRight = data[2] - 15360;
                    if (innerLeft < innerRight) {
                        data[4] = innerLeft;
                        data[5] = innerRight;
                    } else {
                        data[4] = data[0];
                        data[5] = data[2];
                    }
                    data[6] = 0;
                    data[7] = y;
                    data[16] = params[7];
                    data[17] = params[8];
                    data[18] = params[9];
                    data[21] = 0;
                    // Only variant 13 fills the frame table; other values leave data[8..15] and
                    // data[22..24] at zero.
                    switch (params[1]) {
                        case 13:
                            data[8] = 13;
                            data[9] = 14;
                            data[10] = 15;
                            data[11] = 16;
                            data[12] = 17;
                            data[13] = 18;
                            data[14] = 28;
                            data[15] = 32;
                            data[22] = 53;
                            data[23] = 54;
                            data[24] = 55;
                            break;
                        default:
                            break;
                    }
                    if (data[18] > 3) {
                        attributes |= 0x80;
                    }
                    layer = (byte) params[6];
                    flags |= 0x240000;
                    return;
                }
            case 65543:
                mode = 1;
                applyFlip(params[0]);
                data = new int[10];
                data[0] = params[1];
                data[1] = 0;
                data[2] = 0;
                data[3] = 0;
                data[4] = 256;
                data[5] = 0;
                data[6] = 0;
                // params needs either exactly 3 entries or at least 6; a length of 4 or 5 would
                // throw here.
                if (params.length > 3) {
                    data[7] = params[3];
                    data[8] = params[4];
                    data[9] = params[5];
                }
                layer = (byte) params[2];
                return;
            case 65545:
                mode = 1;
                applyFlip(params[0]);
                data = new int[5];
                data[0] = x + (params[2] << 8);
                data[1] = y + (params[3] << 8);
                data[2] = data[0] + (params[4] << 8);
                data[3] = data[1] + (params[5] << 8);
                data[4] = 0;
                layer = (byte) params[6];
                return;
            case 65547:
                renderFlags |= 0x40800000;
                // Only the most recently set-up shadow is kept here.
                shadowSprite = this;
                data = new int[5];
                // params must have no more than 5 entries, or the copy throws.
                System.arraycopy(params, 0, data, 0, params.length);
                layer = 21;
                return;
            case 65548:
                {
                    mode = 1024;
                    applyFlip(params[0]);
                    data = new int[25];
                    data[0] = x + (params[2] << 8);
                    data[1] = y + (params[3] << 8);
                    data[2] = data[0] + (params[4] << 8);
                    data[3] = data[1] + (params[5] << 8);
                    int innerLeft = data[0] + 15360;
                    int innerRight = data[2] - 15360;
                    if (innerLeft < innerRight) {
                        data[4] = innerLeft;
                        data[5] = innerRight;
                    } else {
                        data[4] = data[0];
                        data[5] = data[2];
                    }
                    data[6] = 0;
                    data[7] = y;
                    data[16] = params[7];
                    data[17] = params[8];
                    data[18] = params[9];
                    data[21] = 0;
                    // Only variant 5 fills the frame table; other values leave data[8..15] at
                    // zero.
                    switch (params[1]) {
                        case 5:
                            data[8] = 5;
                            data[9] = 6;
                            data[10] = 7;
                            data[11] = 8;
                            data[12] = 9;
                            data[13] = 10;
                            data[14] = 27;
                            data[15] = 31;
                            break;
                        default:
                            break;
                    }
                    if (data[18] > 3) {
                        attributes |= 0x80;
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
            renderFlags |= 0x400000;
        } else {
            renderFlags &= ~0x400000;
        }
        if ((value & 1) == 0) {
            renderFlags &= ~0x200000;
            return;
        }
        renderFlags |= 0x200000;
    }

    final void setActive() {
        renderFlags |= 0x200000;
    }

    /**
     * Clears the active bit and bit 30; the mask 0xbfffffff removes 0x40000000.
     */
    final void deactivate() {
        renderFlags &= ~0x200000;
        renderFlags &= 0xbfffffff;
        // The carried sprite's mode is reset through Game.carriedSprite before that reference is
        // cleared, and onReleased runs only once nothing is carried.
        if (type == 40 && mode == 1 && Game.carriedSprite == this) {
            Game.carriedSprite.mode = 0;
            Game.carriedSprite = null;
            onReleased();
        }
    }

    final boolean isActive() {
        if ((renderFlags & 0x200000) != 0) {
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
            renderFlags |= 1;
        } else {
            renderFlags &= ~1;
        }
        computeBoundsInternal();
    }

    final void applyFlip(int flip) {
        if (flip == 1) {
            renderFlags |= 1;
            return;
        }
        renderFlags &= ~1;
    }

    /**
     * Clamps to the last frame. With zero frames this returns -1, which updateOffsets skips.
     */
    public final int getFrameIndex() {
        int index;
        if ((index = currentFrame) >= getFrameCount()) {
            return getFrameCount() - 1;
        }
        return index;
    }

    /**
     * Bit 0 of renderFlags mirrors the X offset and bit 1 mirrors the Y offset. Offsets are stored
     * in fixed point.
     */
    final void updateOffsets() {
        if (loadMode >= 0 && getFrameIndex() >= 0) {
            int k = super.stage.animFrameStart[loadMode] + getFrameIndex();
            offsetX = super.stage.frameOffsetsX[k] << 8;
            if ((renderFlags & 1) != 0) {
                offsetX = -offsetX;
            }
            offsetY = super.stage.frameOffsetsY[k] << 8;
            if ((renderFlags & 2) != 0) {
                offsetY = -offsetY;
            }
        }
    }

    /**
     * The result is in fixed point. Kinds 37/38 size the box from data[0..1], and 39 uses a fixed
     * 20-unit square (5120 = 20 << 8). Kinds 43/47/57/48 copy an absolute box from data[0..3].
     * Without a stage, other kinds leave bounds unchanged.
     */
    final int[] computeBoundsInternal() {
        if (type != 37 && type != 38) {
            if (type == 40) {
                bounds[0] = x + (data[3] << 8);
                bounds[1] = y + (data[4] << 8);
                bounds[2] = bounds[0] + (data[5] << 8);
                bounds[3] = bounds[1] + (data[6] << 8);
            } else if (type == 39) {
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x + 5120;
                bounds[3] = y + 5120;
            } else if (type != 43 && type != 47 && type != 57 && type != 48) {
                if (super.stage != null) {
                    updateOffsets();
                    // The listed kinds and flag 0x80000 use part 0 shifted by the sprite offset.
                    // All other kinds use the last part of the frame without the offset.
                    if (type != 196608 && type != 44 && type != 45 && type != 65543 && type != 65538 && type != 65539 && type != 53
                            && type != 54 && type != 65542 && type != 55 && type != 60 && (flags & 0x80000) == 0) {
                        super.stage.getPartRect(MathUtil.max(loadMode, 0), MathUtil.max(getFrameIndex(), 0), super.stage.getPartCount(super.stage.getFrameId(MathUtil.max(loadMode, 0), MathUtil.max(getFrameIndex(), 0))) - 1, bounds, renderFlags);
                        // Turns width and height into right and bottom edges.
                        bounds[2] += bounds[0];
                        bounds[3] += bounds[1];
                    } else {
                        super.stage.getPartRect(MathUtil.max(loadMode, 0), MathUtil.max(getFrameIndex(), 0), 0, bounds, renderFlags);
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
                bounds[0] = data[0];
                bounds[1] = data[1];
                bounds[2] = data[2];
                bounds[3] = data[3];
            }
        } else {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = x + (data[0] << 8);
            bounds[3] = y + (data[1] << 8);
        }
        return bounds;
    }

    final void computeBounds(int part) {
        if (super.stage != null) {
            updateOffsets();
            super.stage.getPartRect(MathUtil.max(loadMode, 0), MathUtil.max(getFrameIndex(), 0), part, bounds, renderFlags);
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

    final void computeBounds() {
        if (super.stage != null) {
            super.stage.getPartRect(MathUtil.max(loadMode, 0), MathUtil.max(getFrameIndex(), 0), super.stage.getPartCount(super.stage.getFrameId(MathUtil.max(loadMode, 0), MathUtil.max(getFrameIndex(), 0))) - 1, bounds, renderFlags);
            bounds[2] += bounds[0];
            bounds[3] += bounds[1];
            bounds[0] <<= 8;
            bounds[2] <<= 8;
            bounds[1] <<= 8;
            bounds[3] <<= 8;
        }
    }

    final void computeBoundsUnchecked(int[] rect) {
        if (super.stage != null) {
            super.stage.getFrameRect(rect, MathUtil.max(loadMode, 0), MathUtil.max(getFrameIndex(), 0), 0, 0, renderFlags);
            // Unlike computeBounds, the frame rect is placed relative to x and y.
            rect[0] = x + (rect[0] << 8);
            rect[2] = x + (rect[2] << 8);
            rect[1] = y + (rect[1] << 8);
            rect[3] = y + (rect[3] << 8);
        }
    }

    static SpriteTemplate getTemplate(int index) {
        // Valid indices are 0..100 inclusive; any other index yields null.
        if (index >= 0 && index <= 100) {
            return Game.backSprites[index];
        }
        return null;
    }

    // 2139062143 means no limit
    public final void accelerateY(int acc, boolean stopAtZero, int limit) {
        // If the sprite is already faster than the limit, this returns without accelerating or
        // clamping.
        if (limit != 2139062143 && Math.abs(this.dy) > limit) {
            return;
        }
        int prev = this.dy;
        // Acceleration follows the current direction, with dy 0 counted as positive. With
        // stopAtZero, a sign change caused by a negative acc stops at 0 instead of reversing.
        this.dy += this.dy >= 0 ? acc : -acc;
        if (stopAtZero && this.dy * prev < 0) {
            this.dy = 0;
        }
        if (limit != 2139062143) {
            if (this.dx > limit) {
                this.dx = limit;
            }
            if (this.dx < -limit) {
                this.dx = -limit;
            }
        }
    }

    public final void accelerateX(int acc, boolean sign, boolean checkSign, int limit) {
        // Speed already beyond the limit is left unchanged, e.g. a limit of 512 with dx at 600.
        if (limit != 2139062143 && Math.abs(dx) > limit) {
            return;
        }
        // sign true pushes toward the facing (bit 0 clear means positive dx), and false pushes
        // against it. checkSign keeps dx from pointing opposite the facing, so braking stops at 0.
        if (sign) {
            if ((renderFlags & 1) == 0) {
                dx += acc;
                if (checkSign && dx < 0) {
                    dx = 0;
                }
            } else {
                dx -= acc;
                if (checkSign && dx > 0) {
                    dx = 0;
                }
            }
        } else if ((renderFlags & 1) == 0) {
            dx -= acc;
            if (checkSign && dx < 0) {
                dx = 0;
            }
        } else {
            dx += acc;
            if (checkSign && dx > 0) {
                dx = 0;
            }
        }
        if (limit != 2139062143) {
            if (dx > limit) {
                dx = limit;
            }
            if (dx < -limit) {
                dx = -limit;
            }
        }
    }

    /**
     * Sprites that are not interactive, or for which checkRemoved returns true, skip their update.
     * Kinds without a case, and 56, do nothing here.
     */
    void act() {
        if (!Game.isInteractive(this)) {
            return;
        }
        if (checkRemoved()) {
            return;
        }
        switch (type) {
            case -2147483648:
                updateDefault();
                return;
            case 37:
                updateMovement(false);
                return;
            case 38:
                updateMovement(true);
                return;
            case 39:
                updateCruise();
                return;
            case 40:
                updateChase();
                return;
            case 41:
                updateFollower();
                return;
            case 42:
                updateFallingWeapon();
                return;
            case 44:
                updateWeaponPickup();
                return;
            case 45:
                updateCollectible();
                return;
            case 48:
                updateLever();
                return;
            case 49:
            case 1073741824:
                updateIdle();
                return;
            case 50:
                updateAnimTimer();
                return;
            case 51:
                updateSwitch();
                break;
            case 52:
                updateBomb();
                return;
            case 53:
                updateHomingSlow();
                return;
            case 54:
                updateHoming3();
                return;
            case 55:
                updatePatrol();
                return;
            case 56:
                return;
            case 58:
                updatePlatform();
                return;
            case 59:
                updateScore();
                return;
            case 60:
                updatePath();
                return;
            case 61:
                updateMarker();
                return;
            case 62:
                updateRotating();
                return;
            case 63:
                updateFalling();
                return;
            case 64:
                updateHoming();
                return;
            case 65:
                updateTrigger();
                return;
            case 65537:
                updateEffect();
                return;
            case 65538:
                updateWaitWeapon();
                return;
            case 65539:
                updateWeaponThrow();
                return;
            case 65542:
                updateThrownWeapon();
                return;
            case 65543:
                updateBeam();
                return;
            case 65545:
                updatePickup();
                return;
            case 65547:
                updateShadow(null);
                return;
            default:
                break;
        }
    }
}
