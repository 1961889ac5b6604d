/**
 * Builds game objects from level records and keeps their geometry and motion state. The record's
 * shorts are copied into the per-type params array, and flag bits are set in the inherited width
 * field. loadRecord reads posX, posY and type, so these must be set before it runs. computeBounds
 * then fills the caller-allocated bounds array from params or from the sprite frame data of the
 * inherited soundData, in 1/256 pixel units. Shared state runs through the static localActor and
 * pending, Game.activeSlots and the SpriteSet measuring globals; speed helpers change speedX and
 * speedY by facing.
 */
public class Actor extends SoundManager {
    private static int[] cacheNx;
    private static int[] cacheNy;
    /**
     * Set by loadRecord when a type 65547 record is loaded; each such load replaces the previous
     * value.
     */
    static Actor localActor;
    /**
     * Set by loadRecord when a type 48 record is loaded, so it holds the last such actor.
     */
    static Actor pending;
    private boolean active;
    int type;
    int state;
    /**
     * Starts at -1 for every new instance.
     */
    byte animFrame = -1;
    private static final int[] cachePx = new int[]{0, 1, 0, 1, 0, 2, 1, 1, 0, 1};
    private static final boolean[][] cacheVisible = new boolean[][]{
        {true, false, true, false, true},
        {false, true, false, true, false},
        {true, true, true, false, false},
        {false, false, true, true, true},
        {true, true, false, true, true}
    };
    /**
     * Allocated as a 3 by 8 table by loadRecord for the types in its first switch, or once when
     * PlayerVehicle.spawnFlag is 1.
     */
    public byte[][] frameTable;
    public int classId;
    boolean active2;
    /** X position in 1/256 pixel units. */
    int posX;
    /** Y position in 1/256 pixel units. */
    int posY;
    /** X offset of the current frame from the sprite set, in 1/256 pixel units. */
    int animX;
    /** Y offset of the current frame from the sprite set, in 1/256 pixel units. */
    int animY;
    /**
     * Layout depends on type and is fixed by the matching case of loadRecord. Box types keep left,
     * top, right, bottom in slots 0 to 3 in 1/256 pixel units, and computeBounds reads them back.
     */
    int[] params;
    /** Command-parameter byte preserved from the instance payload. */
    byte commandParam;
    /** Signed horizontal speed. */
    int speedX;
    /** Signed vertical speed. */
    int speedY;
    /** Extra state flags. */
    int flags2;
    /** Cached bounding box (left, top, right, bottom) in 1/256 pixel units. */
    int[] bounds;

    /**
     * Turns one level record into per-type state. The shorts are widened to ints, and one switch
     * on type then fills params, commandParam, state, classId and flag bits. Several cases take
     * posX or posY, so position must already be set. Cases that copy the whole record into a
     * fixed-size params array need a record no longer than that array.
     */
    private void loadRecord(short[] data) {
        int[] values = null;

        if (data != null) {
            // Widening keeps each short's sign, so negative offsets stay negative in the later
            // shifts.
            values = new int[data.length];

            for (int i = 0; i < data.length; i++) {
                values[i] = data[i];
            }
        }

        switch (this.type) {
            case 50:
            case 53:
            case 54:
            case 55:
            case 58:
            case 59:
            case 60:
            case 64:
            case 65:
            case 65539:
            case 65540:
            case 65542:
            case 65545:
            case 196608:
                this.frameTable = new byte[3][8];
                break;

            default:
        }

        // The flag is cleared right after use, so it affects only the next load.
        if (PlayerVehicle.spawnFlag == 1) {
            this.frameTable = new byte[3][8];
            PlayerVehicle.spawnFlag = 0;
        }

        int[] record = values;
        Actor actor = this;
        switch (actor.type) {
            case -2147483648:
            case 41:
            case 51:
            case 62:
                // Only a value of 1 marks the actor as flipped; any other value clears the flag.
                actor.setDirectionBit(record[0]);
                // params shares the widened copy of the record, not the caller's short array.
                actor.params = record;
                actor.commandParam = (byte) actor.params[2];

                // Type 51 starts in state 2 when params[1] is non-zero and in state 0 otherwise.
                if (actor.type == 51) {
                    if (actor.params[1] == 0) {
                        actor.state = 0;
                    } else {
                        actor.state = 2;
                    }
                }

                return;

            case 37:
            case 38:
            case 39:
            case 40:
                actor.params = record;
                // The box comes from params, so params must be set first.
                actor.computeBounds();
                return;
            case 42:
                int[] source = record;
                Actor target = actor;
                // Sized 11 so that slots 7 and 9 exist even when the record is shorter; a record
                // longer than 11 entries would overflow the copy loop.
                target.params = new int[11];

                for (int i = 0; i < source.length; i++) {
                    target.params[i] = source[i];
                }

                target.commandParam = (byte) source[2];
                target.params[9] = source[5];
                // Example: params[3] = 5 gives params[7] = 4.
                target.params[7] = target.params[3] - 1;
                actor.flags2 |= 270336;
                return;

            case 44:
                actor.params = new int[10];

                for (int i = 0; i < record.length; i++) {
                    actor.params[i] = record[i];
                }

                // Shifting by 8 moves these two values into the same 1/256 units as the positions.
                actor.params[4] = actor.params[4] << 8;
                actor.params[6] = actor.params[6] << 8;
                // Keeps the spawn position in slots 7 and 8, next to the live posX and posY.
                actor.params[7] = actor.posX;
                actor.params[8] = actor.posY;
                actor.commandParam = 9;
                actor.flags2 |= 1;

                if (actor.params[0] == 15) {
                    ((SoundManager) actor).width |= 1073741824;
                }

                return;

            case 45:
                actor.state = 1;
                actor.params = new int[4];
                actor.params[0] = record[1];
                actor.params[1] = actor.posX;
                actor.params[2] = actor.posY;
                actor.params[3] = 0;
                actor.commandParam = (byte) record[2];
                actor.flags2 |= 1;
                return;

            case 48:
                actor.state = 0;
                actor.params = new int[16];
                // Centers the box on the actor. Addition binds tighter than the shift, so the sum
                // is halved as a whole. Example: record[1] = 10 and record[3] = 20 give (2560 +
                // 5120) >> 1 = 3840, so params[0] = posX - 3840 and params[2] = params[0] + 5120.
                actor.params[0] = actor.posX - ((record[1] << 8) + (record[3] << 8) >> 1);
                actor.params[1] = actor.posY - ((record[2] << 8) + (record[4] << 8) >> 1);
                actor.params[2] = actor.params[0] + (record[3] << 8);
                actor.params[3] = actor.params[1] + (record[4] << 8);
                actor.params[4] = 1;
                actor.params[6] = 0;
                actor.params[5] = record[5];
                actor.params[8] = 120;
                actor.params[9] = 76;
                actor.params[10] = 0;
                actor.params[11] = 0;
                actor.params[12] = 120;
                actor.params[13] = 0;
                actor.params[14] = 0;
                actor.params[15] = 0;
                actor.commandParam = (byte) record[6];
                pending = actor;
                return;

            case 50:
                actor.state = 0;
                actor.params = new int[4];
                // The box is offset from the actor by record[1] and record[2] pixels and sized by
                // record[3] and record[4]. Example: record[1] = -16 puts the left edge 4096 units,
                // which is 16 pixels, left of posX.
                actor.params[0] = actor.posX + (record[1] << 8);
                actor.params[1] = actor.posY + (record[2] << 8);
                actor.params[2] = actor.params[0] + (record[3] << 8);
                actor.params[3] = actor.params[1] + (record[4] << 8);
                actor.commandParam = (byte) record[5];
                actor.classId = 115;
                ((SoundManager) actor).width |= 1073741824;
                return;

            case 52:
                actor.state = 0;
                actor.setDirectionBit(record[0]);
                actor.params = record;
                actor.commandParam = (byte) actor.params[2];
                return;

            case 53:
                actor.state = 0;
                actor.params = new int[7];
                actor.params[0] = actor.posX + (record[1] << 8);
                actor.params[1] = actor.posY + (record[2] << 8);
                actor.params[2] = actor.params[0] + (record[3] << 8);
                actor.params[3] = actor.params[1] + (record[4] << 8);
                actor.params[4] = record[5];
                actor.params[5] = record[6];

                // A zero in params[5] makes the speed in params[6] negative, and any other value
                // keeps it positive.
                if (actor.params[5] == 0) {
                    actor.params[6] = -(record[7] << 8);
                } else {
                    actor.params[6] = record[7] << 8;
                }

                actor.commandParam = (byte) record[8];
                return;

            case 54:
                actor.setDirectionBit(record[0]);
                actor.params = new int[record.length];
                System.arraycopy(record, 0, actor.params, 0, record.length);
                actor.state = 0;
                return;

            case 55:
                actor.state = 0;
                actor.params = new int[30];
                actor.params[0] = record[1];
                actor.commandParam = 19;
                actor.classId = 82;
                ((SoundManager) actor).width |= 1073741824;
                ((SoundManager) actor).width |= -2147483648;
                actor.params[1] = 6;
                actor.params[25] = 0;
                return;

            case 56:
                actor.setDirectionBit(record[0]);
                actor.params = new int[record.length];
                System.arraycopy(record, 0, actor.params, 0, record.length);
                actor.commandParam = (byte) record[2];
                actor.state = 0;
                ((SoundManager) actor).width |= 1073741824;
                return;

            case 58:
            case 59:
            case 65540:
                actor.state = 1;
                actor.params = new int[record.length];
                System.arraycopy(record, 0, actor.params, 0, record.length);
                return;

            case 60:
                actor.state = 0;
                actor.params = new int[record.length];
                System.arraycopy(record, 0, actor.params, 0, record.length);
                return;

            case 61:
                actor.setDirectionBit(record[0]);
                actor.params = new int[4];
                // The copy needs a record of at most 4 entries. Slots 2 and 3 are then overwritten
                // with the position in whole pixels.
                System.arraycopy(record, 0, actor.params, 0, record.length);
                actor.commandParam = -10;
                actor.params[2] = actor.posX >> 8;
                actor.params[3] = actor.posY >> 8;
                return;

            case 63:
                actor.state = 0;
                actor.params = new int[1];
                actor.params[0] = record[0];
                actor.commandParam = 30;
                return;

            case 64:
                actor.state = 0;
                actor.params = new int[1];
                actor.params[0] = record[0];
                actor.commandParam = 30;
                return;

            case 65:
                // This is the only case that breaks instead of returning; nothing follows the
                // switch, so the method simply ends here.
                actor.classId = 115;
                break;

            case 65537:
                actor.params = new int[10];
                actor.params[0] = record[1];
                // Scales both values to 95 percent with integer division, which truncates toward
                // zero. Example: 100 gives 95, and 7 gives 665 / 100 = 6.
                actor.params[1] = record[2] * 95 / 100;
                actor.params[2] = record[3] * 95 / 100;
                actor.params[8] = record[5];
                actor.params[9] = record[6];
                actor.setDirectionBit(record[0]);

                // Maps the kind in params[0] to values in slots 3 to 5. Kinds 0 to 7, 16 to 23 and
                // 57 to 64 each give 52 to 59 by their place in their range, and 54 and 55 give
                // 54. Kinds outside all handled ranges leave slots 3 to 5 at zero.
                if (actor.params[0] >= 0 && actor.params[0] <= 7 || actor.params[0] >= 16 && actor.params[0] <= 23 ||
                        actor.params[0] >= 57 && actor.params[0] <= 64 || actor.params[0] == 54 || actor.params[0] == 55) {
                    if (actor.params[0] >= 0 && actor.params[0] <= 7) {
                        actor.params[3] = 52 + actor.params[0];
                    } else if (actor.params[0] >= 16 && actor.params[0] <= 23) {
                        actor.params[3] = 52 + (actor.params[0] - 16);
                    } else if (actor.params[0] >= 57 && actor.params[0] <= 64) {
                        actor.params[3] = 52 + (actor.params[0] - 57);
                    } else if (actor.params[0] == 54 || actor.params[0] == 55) {
                        actor.params[3] = 54;
                    }

                    // Slot 4 is the kind plus 8, except for 54 and 55, which keep their own value.
                    if (actor.params[0] != 54 && actor.params[0] != 55) {
                        actor.params[4] = actor.params[0] + 8;
                    } else {
                        actor.params[4] = actor.params[0];
                    }

                    actor.params[5] = 16;

                    // Kinds 16 and 20 replace the mapping from above with 4 and a zero slot 5.
                    if (actor.params[0] == 16 || actor.params[0] == 20) {
                        actor.params[3] = 4;
                        actor.params[5] = 0;
                    }
                } else if (actor.params[0] >= 32 && actor.params[0] <= 39) {
                    // Kinds 32 to 39 map to 60 to 67. A positive params[2] replaces this with 66,
                    // and a negative params[1] is checked last, so 64 wins when both hold.
                    actor.params[3] = 60 + (actor.params[0] - 32);

                    if (actor.params[2] > 0) {
                        actor.params[3] = 66;
                    }

                    if (actor.params[1] < 0) {
                        actor.params[3] = 64;
                    }

                    actor.params[4] = actor.params[0];
                    actor.params[5] = 16;
                } else if (actor.params[0] >= 40 && actor.params[0] <= 47) {
                    actor.params[3] = 4;
                    actor.params[4] = actor.params[0];
                    actor.params[5] = 0;
                }

                actor.params[6] = 1;
                actor.commandParam = (byte) record[4];
                return;

            case 65538:
                actor.setDirectionBit(record[0]);
                actor.params = new int[record.length];
                System.arraycopy(record, 0, actor.params, 0, record.length);
                actor.state = 0;
                ((SoundManager) actor).width |= 1073741824;
                actor.flags2 |= 262144;
                return;

            case 65539:
                actor.state = 0;
                actor.params = new int[30];
                actor.params[0] = record[1];
                actor.commandParam = 19;
                actor.classId = 82;
                actor.params[25] = 0;
                return;

            case 65542: {
                actor.state = 1024;
                actor.setDirectionBit(record[0]);
                actor.params = new int[25];
                actor.params[0] = actor.posX + (record[2] << 8);
                actor.params[1] = actor.posY + (record[3] << 8);
                actor.params[2] = actor.params[0] + (record[4] << 8);
                actor.params[3] = actor.params[1] + (record[5] << 8);
                // Shrinks the span by 60 pixels (60 * 256 units) on each side. Example: a box from
                // 0 to 200 pixels gives an inner span of 60 to 140 pixels. A box narrower than 120
                // pixels would leave no inner span, so the full span is used instead.
                int innerLeft = actor.params[0] + 60 * 256;
                int innerRight = actor.params[2] - 60 * 256;

                if (innerLeft < innerRight) {
                    actor.params[4] = innerLeft;
                    actor.params[5] = innerRight;
                } else {
                    actor.params[4] = actor.params[0];
                    actor.params[5] = actor.params[2];
                }

                actor.params[6] = 0;
                actor.params[7] = actor.posY;
                actor.params[16] = record[7];
                actor.params[17] = record[8];
                actor.params[18] = record[9];
                actor.params[21] = 0;

                // Only kind 13 fills slots 8 to 15 and 22 to 24; any other kind leaves them at
                // zero.
                switch (record[1]) {
                    case 13:
                        actor.params[8] = 13;
                        actor.params[9] = 14;
                        actor.params[10] = 15;
                        actor.params[11] = 16;
                        actor.params[12] = 17;
                        actor.params[13] = 18;
                        actor.params[14] = 28;
                        actor.params[15] = 32;
                        actor.params[22] = 53;
                        actor.params[23] = 54;
                        actor.params[24] = 55;
                        break;
                }

                // Values above 3 in params[18] set bit 128 of classId and keep any other bits.
                if (actor.params[18] > 3) {
                    actor.classId |= 128;
                }

                actor.commandParam = (byte) record[6];
                actor.flags2 |= 2359296;
                return;
            }

            case 65543:
                actor.state = 1;
                actor.setDirectionBit(record[0]);
                actor.params = new int[10];
                actor.params[0] = record[1];
                actor.params[1] = 0;
                actor.params[2] = 0;
                actor.params[3] = 0;
                actor.params[4] = 256;
                actor.params[5] = 0;
                actor.params[6] = 0;

                // Slots 7 to 9 are filled only for records longer than 3 entries, so shorter
                // records leave them at zero.
                if (record.length > 3) {
                    actor.params[7] = record[3];
                    actor.params[8] = record[4];
                    actor.params[9] = record[5];
                }

                actor.commandParam = (byte) record[2];
                return;

            case 65545:
                actor.state = 1;
                actor.setDirectionBit(record[0]);
                actor.params = new int[5];
                actor.params[0] = actor.posX + (record[2] << 8);
                actor.params[1] = actor.posY + (record[3] << 8);
                actor.params[2] = actor.params[0] + (record[4] << 8);
                actor.params[3] = actor.params[1] + (record[5] << 8);
                actor.params[4] = 0;
                actor.commandParam = (byte) record[6];
                return;

            case 65547:
                ((SoundManager) actor).width |= 1082130432;
                localActor = actor;
                actor.params = new int[5];
                // The copy needs a record of at most 5 entries.
                System.arraycopy(record, 0, actor.params, 0, record.length);
                actor.commandParam = 21;
                return;

            // Builds the same layout as type 65542, but only kind 5 fills the table. The type is
            // then rewritten to 65542, so all later code treats the actor as 65542. 65548 is not
            // in the first switch, so this path gets no frameTable from the type list.
            case 65548: {
                actor.state = 1024;
                actor.setDirectionBit(record[0]);
                actor.params = new int[25];
                actor.params[0] = actor.posX + (record[2] << 8);
                actor.params[1] = actor.posY + (record[3] << 8);
                actor.params[2] = actor.params[0] + (record[4] << 8);
                actor.params[3] = actor.params[1] + (record[5] << 8);
                int innerLeft = actor.params[0] + 60 * 256;
                int innerRight = actor.params[2] - 60 * 256;

                if (innerLeft < innerRight) {
                    actor.params[4] = innerLeft;
                    actor.params[5] = innerRight;
                } else {
                    actor.params[4] = actor.params[0];
                    actor.params[5] = actor.params[2];
                }

                actor.params[6] = 0;
                actor.params[7] = actor.posY;
                actor.params[16] = record[7];
                actor.params[17] = record[8];
                actor.params[18] = record[9];
                actor.params[21] = 0;

                switch (record[1]) {
                    case 5:
                        actor.params[8] = 5;
                        actor.params[9] = 6;
                        actor.params[10] = 7;
                        actor.params[11] = 8;
                        actor.params[12] = 9;
                        actor.params[13] = 10;
                        actor.params[14] = 27;
                        actor.params[15] = 31;
                        break;
                }

                if (actor.params[18] > 3) {
                    actor.classId |= 128;
                }

                actor.commandParam = (byte) record[6];
                actor.flags2 |= 2359296;
                actor.type = 65542;
            }
        }
    }

    /**
     * A value of 10 or more sets bit 4194304 and a smaller value clears it. Odd values set the
     * moving bit tested by isMoving, and even values clear it. Example: 11 sets both bits, and 4
     * clears both.
     */
    final void setSpeedFlag(int value) {
        if (value >= 10) {
            this.width |= 4194304;
        } else {
            this.width &= -4194305;
        }

        if ((value & 1) == 0) {
            this.width &= -2097153;
        } else {
            this.width |= 2097152;
        }
    }

    final void startMoving() {
        this.width |= 2097152;
    }

    /**
     * Clears the moving bit and bit 1073741824. When this actor is the type 40 object in state 1
     * held in Game.activeSlots, it returns to state 0, the global is emptied, and applyFlags runs
     * afterwards.
     */
    final void stopMoving() {
        this.width &= -2097153;
        this.width &= -1073741825;

        if (this.type == 40 && this.state == 1 && Game.activeSlots == this) {
            Game.activeSlots.state = 0;
            Game.activeSlots = null;

            this.applyFlags();
        }

    }

    private boolean isMoving() {
        return (this.width & 2097152) != 0;
    }

    /**
     * Sets or clears the flip bit, then recomputes bounds, because flipping moves the sprite-based
     * box and its offsets.
     */
    public final void setDirection(boolean flipped) {
        if (flipped) {
            this.width |= 1;
        } else {
            this.width &= -2;
        }

        this.computeBounds();
    }

    /**
     * Sets the same flip bit as setDirection without recomputing bounds, so it can run during
     * loadRecord before the box data is ready.
     */
    private void setDirectionBit(int direction) {
        if (direction == 1) {
            this.width |= 1;
        } else {
            this.width &= -2;
        }
    }

    /**
     * Clamps the inherited position to the last frame. Example: length 5 and position 7 give 4. A
     * length of 0 gives -1, which callers either skip or raise to 0 with Math.max.
     */
    public final int getFrameIndex() {
        int frame = this.position;
        return frame >= this.getLength() ? this.getLength() - 1 : frame;
    }

    /**
     * Reads the current frame's offset from the frame tables at frameStart[soundId] plus the frame
     * index, then moves it into 1/256 units. Bit 0 of width negates X and bit 1 negates Y. With a
     * negative soundId or frame, animX and animY keep their old values.
     */
    private void updateOffsets() {
        if (this.soundId >= 0 && this.getFrameIndex() >= 0) {
            short start = this.soundData.frameStart[this.soundId];
            int index = start + this.getFrameIndex();
            this.animX = this.soundData.frameOffsetX[index] << 8;

            if ((this.width & 1) != 0) {
                this.animX = -this.animX;
            }

            this.animY = this.soundData.frameOffsetY[index] << 8;

            if ((this.width & 2) != 0) {
                this.animY = -this.animY;
            }

        }
    }

    /**
     * Fills the bounds array as left, top, right, bottom in 1/256 units and returns that same
     * array. Types 37 and 38 size the box from params[0] and params[1] pixels at the position;
     * type 39 is a fixed 20 pixel square; types 43, 47, 57 and 48 copy boxes that loadRecord
     * already stored. All other types read the sprite frame and leave bounds unchanged when
     * soundData is null.
     */
    final int[] computeBounds() {
        if (this.type != 37 && this.type != 38) {
            if (this.type == 40) {
                // The box is offset from the position by params[3] and params[4] and sized by
                // params[5] and params[6], all in pixels.
                this.bounds[0] = this.posX + (this.params[3] << 8);
                this.bounds[1] = this.posY + (this.params[4] << 8);
                this.bounds[2] = this.bounds[0] + (this.params[5] << 8);
                this.bounds[3] = this.bounds[1] + (this.params[6] << 8);
            } else if (this.type == 39) {
                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + 20 * 256;
                this.bounds[3] = this.posY + 20 * 256;
            } else if (this.type != 43 && this.type != 47 && this.type != 57 && this.type != 48) {
                if (this.soundData != null) {
                    this.updateOffsets();

                    // The listed types, and actors with bit 524288 of flags2 set, measure part 0
                    // of the frame and add the animation offset. Subtracting the negated offset is
                    // the same as adding it. Other actors measure the frame's last part with no
                    // offset. No posX or posY term is added in either branch.
                    if (this.type == 196608 || this.type == 44 || this.type == 45 || this.type == 65543 || this.type == 65538 ||
                            this.type == 65539 || this.type == 53 || this.type == 54 || this.type == 65542 || this.type == 55 ||
                            this.type == 60 || (this.flags2 & 524288) != 0) {
                        this.soundData.getPartRect(Math.max(this.soundId, 0), Math.max(this.getFrameIndex(), 0), 0,
                                this.bounds, this.width);
                        // Adding the first pair to the second turns the values read by getPartRect
                        // into right and bottom edges before the offset is applied.
                        this.bounds[2] += this.bounds[0];
                        this.bounds[3] += this.bounds[1];
                        this.bounds[0] -= -(this.animX >> 8);
                        this.bounds[2] -= -(this.animX >> 8);
                        this.bounds[1] -= -(this.animY >> 8);
                        this.bounds[3] -= -(this.animY >> 8);
                    } else {
                        this.soundData.getPartRect(Math.max(this.soundId, 0), Math.max(this.getFrameIndex(), 0),
                                this.soundData.getPartCount(this.soundData.getFrameId(Math.max(this.soundId, 0),
                                Math.max(this.getFrameIndex(), 0))) - 1, this.bounds, this.width);
                        this.bounds[2] += this.bounds[0];
                        this.bounds[3] += this.bounds[1];
                    }

                    // All four edges are shifted last, after the pixel offsets are applied, so the
                    // whole box ends in 1/256 units.
                    this.bounds[0] <<= 8;
                    this.bounds[2] <<= 8;
                    this.bounds[1] <<= 8;
                    this.bounds[3] <<= 8;
                }
            } else {
                this.bounds[0] = this.params[0];
                this.bounds[1] = this.params[1];
                this.bounds[2] = this.params[2];
                this.bounds[3] = this.params[3];
            }
        } else {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[0] << 8);
            this.bounds[3] = this.posY + (this.params[1] << 8);
        }

        return this.bounds;
    }

    /**
     * Does the same as the part-0 branch of computeBounds, but for the part given by the caller.
     * Negative sound or frame indices are raised to 0 before the lookup.
     */
    private void computeBoundsScaled(int part) {
        if (this.soundData != null) {
            this.updateOffsets();
            this.soundData.getPartRect(Math.max(this.soundId, 0), Math.max(this.getFrameIndex(), 0), part, this.bounds, this.width);
            this.bounds[2] += this.bounds[0];
            this.bounds[3] += this.bounds[1];
            this.bounds[0] -= -(this.animX >> 8);
            this.bounds[2] -= -(this.animX >> 8);
            this.bounds[1] -= -(this.animY >> 8);
            this.bounds[3] -= -(this.animY >> 8);
            this.bounds[0] <<= 8;
            this.bounds[2] <<= 8;
            this.bounds[1] <<= 8;
            this.bounds[3] <<= 8;
        }
    }

    /**
     * Draws the frame into a null target with SpriteSet.measureMode set to 1, so the draw only
     * widens the shared min and max fields. The mode must go back to 0 right after the draw so
     * that later draws render normally. The extents are then moved into 1/256 units and placed at
     * the actor's position.
     */
    private void computeHitBox(int[] box) {
        if (this.soundData != null) {
            // Draw the frame in measuring mode to collect its extent.
            SpriteSet.measureMinX = Integer.MAX_VALUE;
            SpriteSet.measureMinY = Integer.MAX_VALUE;
            SpriteSet.measureMaxX = Integer.MIN_VALUE;
            SpriteSet.measureMaxY = Integer.MIN_VALUE;
            SpriteSet.measureMode = 1;
            this.soundData.draw(null, Math.max(this.soundId, 0), Math.max(this.getFrameIndex(), 0), 0, 0,
                    this.width, 0, 0);
            SpriteSet.measureMode = 0;
            box[0] = SpriteSet.measureMinX;
            box[1] = SpriteSet.measureMinY;
            box[2] = SpriteSet.measureMaxX;
            box[3] = SpriteSet.measureMaxY;
            box[0] = this.posX + (box[0] << 8);
            box[2] = this.posX + (box[2] << 8);
            box[1] = this.posY + (box[1] << 8);
            box[3] = this.posY + (box[3] << 8);
        }
    }

    /**
     * Accepts indices 0 to 100 inclusive and returns null for any other index.
     */
    private static SpriteSet getTileSet(int index) {
        return index >= 0 && index <= 100 ? Game.spriteSets[index] : null;
    }

    /**
     * Changes the size of speedY by amount while keeping its direction: a positive amount moves it
     * away from zero. If the result changes sign, speedY is set to zero. Example: speedY -300 with
     * amount -500 gives 200; the product with -300 is negative, so speedY becomes 0. A speedY of 0
     * gives a product of 0 and is never clamped.
     */
    private void adjustVelocity(int amount, boolean unusedFlag, int unusedValue) {
        int previous = this.speedY;
        if (this.speedY >= 0) {
            this.speedY += amount;
        } else {
            this.speedY -= amount;
        }

        if (this.speedY * previous < 0) {
            this.speedY = 0;
        }

    }

    /**
     * Changes speedX only while its size is within limit, so an actor already faster than limit is
     * left as it is. Forward adds amount when facing unflipped and subtracts it when flipped, and
     * backward does the opposite. stopAtZero keeps the speed from passing zero on the side the
     * check covers. Example: limit 1000, speedX 900, amount 300, unflipped and forward gives 1200,
     * which is clamped to 1000.
     */
    public final void applyAcceleration(int amount, boolean forward, boolean stopAtZero, int limit) {
        // A limit of 2139062143 means the speed is not limited.
        if (limit == 2139062143 || Math.abs(this.speedX) <= limit) {
            if (forward) {
                if ((this.width & 1) == 0) {
                    this.speedX += amount;
                    if (stopAtZero && this.speedX < 0) {
                        this.speedX = 0;
                    }
                } else {
                    this.speedX -= amount;
                    if (stopAtZero && this.speedX > 0) {
                        this.speedX = 0;
                    }
                }
            } else if ((this.width & 1) == 0) {
                this.speedX -= amount;
                if (stopAtZero && this.speedX < 0) {
                    this.speedX = 0;
                }
            } else {
                this.speedX += amount;
                if (stopAtZero && this.speedX > 0) {
                    this.speedX = 0;
                }
            }

            if (limit != 2139062143) {
                if (this.speedX > limit) {
                    this.speedX = limit;
                }

                if (this.speedX < -limit) {
                    this.speedX = -limit;
                }
            }

        }
    }

}
