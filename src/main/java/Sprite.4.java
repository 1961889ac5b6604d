public class Sprite extends Sprite2 {

    int posX;
    int posY;
    int type;
    short depth = 999;
    int tick;
    int targetIndex = -1;
    int state;
    int frame;
    int scale = 1;
    int[] bounds;
    int[] params;
    public boolean active;             // physics in progress
    int velocityX;
    int velocityY;
    int flags;
    byte subtype = -1;
    short layerIndex = -1;
    static Car player;
    public static Sprite focus;        // the sprite whose physics are being processed
    Sprite linked;
    static int[] intersectPoint;

    public byte[][] cellFlags;         // corner / edge tile info
    public int code;

    public static int anchorX;
    public static int atkMin;
    public static int anchorY;

    public short hitIndex = -1;
    public short endIndex;
    public int lastX;
    public int lastY;
    public boolean aligned;
    public int anchorX2;
    public int anchorY2;

    /**
     * Resolves a contact between this sprite and other. It returns true only in the type 65538,
     * state 1 case, where the player's action is passed to handleAction. Every early rejection and
     * every other outcome returns false.
     */
    public final boolean handleContact(Sprite other, int flags) {
        if ((other.attributes & 0x800000) != 0) {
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

        // Sprite.focus is shared scratch state. It takes other's state first so that the velocity
        // adjustments below act on the copy, not on other.
        Sprite.focus.copyStateFrom(other);
        // The flags shifted down by 5 and masked with 511 below choose the sides for the second
        // blocking test. The first test uses the unshifted flags.
        int sideMask = flags >> 5;
        boolean playerAttached;
        int contact = this.getBlockedDirections(other, flags);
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
                Game.playSound(1, 17, false);
            }

            int kind = this.type;
            switch (kind) {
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
                            this.changeState(this.params[0] + 1, 0);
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

        // A negative product means opposite signs, so focus takes other's velocity on that axis.
        if (Sprite.focus.velocityX * other.velocityX < 0) {
            Sprite.focus.velocityX = other.velocityX;
        }
        if (Sprite.focus.velocityY * other.velocityY < 0) {
            Sprite.focus.velocityY = other.velocityY;
        }

        int blocked;
        // The second test runs against focus with its adjusted velocity, not against other.
        if ((blocked = this.getBlockedDirections(Sprite.focus, sideMask & 511)) != 0) {
            if ((this.type == 65538) && (this.state == 1)) {
                if ((Sprite.player.actionId == 4) || (Sprite.player.actionId == 6) || (Sprite.player.actionId == 181)) {
                    this.handleAction(Sprite.player, 0);
                    return true;
                }
            }
            boolean unflipped = (this.attributes & 0x1) == 0;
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
                        // The push-out moves focus through moveStepwise so tile responses still
                        // apply. hitIndex -1 keeps it off the path branch. Only the resulting X is
                        // copied back to the player.
                        Sprite.focus.copyStateFrom(Sprite.player);
                        Sprite.focus.code = 33;
                        Sprite.focus.velocityX = targetX - Sprite.focus.posX;
                        Sprite.focus.velocityY = 0;
                        Sprite.focus.hitIndex = -1;
                        Sprite.focus.moveStepwise();
                        Sprite.player.posX = Sprite.focus.posX;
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
     * Fills intersectPoint[0..3] with other's box and [4..7] with this box, each as left, top,
     * right, bottom.
     */
    public final boolean overlapsWith(Sprite other, boolean velExtruded) {
        other.storeBounds(0);
        this.storeBounds(4);

        if (velExtruded) {
            Sprite.intersectPoint[3] += other.velocityY;
        } else {
            // Without the velocity extension, other's bottom edge becomes this sprite's bottom
            // edge minus 256.
            Sprite.intersectPoint[3] = this.posY + this.bounds[3] - 256;
        }

        boolean intersects = Sprite.rectsIntersect(Sprite.intersectPoint, 0, Sprite.intersectPoint, 4);
        return intersects;
    }

    public final boolean overlapsWithSweep(Sprite other, boolean velExtruded) {
        other.storeBounds(0);
        this.storeBounds(4);
        // Each box is stretched toward its motion: a positive velocity grows the right or bottom
        // edge, and a negative one moves the left or top edge.
        if (velExtruded) {
            if (this.velocityY > 0) {
                Sprite.intersectPoint[7] += this.velocityY;
            } else {
                Sprite.intersectPoint[5] += this.velocityY;
            }
            if (this.velocityX > 0) {
                Sprite.intersectPoint[6] += this.velocityX;
            } else {
                Sprite.intersectPoint[4] += this.velocityX;
            }

            if (other.velocityY > 0) {
                Sprite.intersectPoint[3] += other.velocityY;
            } else {
                Sprite.intersectPoint[1] += other.velocityY;
            }
            if (other.velocityX > 0) {
                Sprite.intersectPoint[2] += other.velocityX;
            } else {
                Sprite.intersectPoint[0] += other.velocityX;
            }

        }

        return Sprite.rectsIntersect(Sprite.intersectPoint, 0, Sprite.intersectPoint, 4);
    }

    /**
     * Writes left, top, right, bottom at offset to offset + 3. Type 47 bounds are used as absolute
     * coordinates, and all other types are offset by position.
     */
    public final void storeBounds(int offset) {
        if (this.type == 47) {
            Sprite.intersectPoint[offset] = this.bounds[0];
            Sprite.intersectPoint[offset + 1] = this.bounds[1];
            Sprite.intersectPoint[offset + 2] = this.bounds[2];
            Sprite.intersectPoint[offset + 3] = this.bounds[3];
        } else {
            Sprite.intersectPoint[offset] = this.posX + this.bounds[0];
            Sprite.intersectPoint[offset + 1] = this.posY + this.bounds[1];
            Sprite.intersectPoint[offset + 2] = this.posX + this.bounds[2];
            Sprite.intersectPoint[offset + 3] = this.posY + this.bounds[3];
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
                int tile = Game.getTile(col, tileRow);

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
                int tile = Game.getTile(col, tileRow);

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
                int tile = Game.getTile(tileCol, row);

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
     * The active flag blocks re-entry, and every return clears it again.
     */
    public final void moveStepwise() {
        if (this.active) {
            return;
        }
        this.active = true;

        if (this.type == 196608) {
            if (Sprite.player.isDriving()) {
                Sprite.player.tryRecover();
                this.active = false;
                return;
            }
            if (Sprite.player.state == 5 || Sprite.player.state == 16 && (((Sprite) Sprite.player).frame & 0x800) != 0) {
                this.active = false;
                return;
            }
        } else if ((this.hitIndex >= 0) && ((this.attributes & 0x800) != 0)) {
            this.followPath(this.anchorX2, 0);
            this.active = false;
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
                    Car.parkedSlot |= 0xffff;
                } else {
                    Car.parkedSlot = -1;
                    // A successful snap ends the move here without slicing.
                    steps = -1;
                }
                if (steps < 0) {
                    this.active = false;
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
                    if ((this.attributes & 0x800) != 0) {
                        if (this.tryPlaceAtFreeSpot()) {
                            break;
                        }
                    }
                    this.applyStanceBits();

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
                Sprite.focus.copyStateFrom(this);
                Sprite.focus.code = 33;
                Sprite.focus.velocityX = Sprite.focus.posX - startX;
                int nudge = 256;
                if (256 > Math.abs(Sprite.focus.velocityX)) {
                    nudge = Math.abs(Sprite.focus.velocityX);
                }
                nudge = -sign(Sprite.focus.velocityX) * nudge;
                Sprite.focus.posX += nudge;
                int nudgedX = Sprite.focus.posX;
                Sprite.focus.velocityY = 0;
                Sprite.focus.hitIndex = -1;
                Sprite.focus.updateCellFlags();
                Sprite.focus.applyStanceBits();

                if (nudgedX != Sprite.focus.posX) {
                    this.posX = Sprite.focus.posX;
                }
            }
        }

        this.active = false;
    }

    /**
     * Walks up to maxDist along the path at hitIndex. It returns 0 when off a path, when maxDist
     * is not positive, or when both step sizes round to zero.
     */
    public final int followPath(int maxDist, int allowCurves) {
        int result = 0;

        int startLastX = this.lastX;
        int startLastY = this.lastY;
        int startX = this.posX;
        int startY = this.posY;

        if ((maxDist <= 0) || (this.hitIndex < 0)) {
            return result;
        }

        computeTargetPos(this.lastX, this.lastY, maxDist, this.hitIndex, this.endIndex, this.aligned);

        int remainingX = Sprite.intersectPoint[0] - this.lastX;
        int remainingY = Sprite.intersectPoint[1] - this.lastY;

        this.velocityX = remainingX;
        this.velocityY = remainingY;

        int velX = this.velocityX;
        int velY = this.velocityY;
        int divisor;
        // Example: remainingX 7680 gives dist 30, divisor 10, and a step of 768.
        int dist = Math.max(Math.abs(remainingX), Math.abs(remainingY)) >> 8;
        if (dist > 20) {
            divisor = 10;
        } else if (dist > 40) {
            divisor = 20;
        } else if (dist > 80) {
            divisor = 40;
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
            this.lastX += dx;

            int dy = stepY;
            if (remainingY < 0) {
                dy = -stepY;
            }
            if (Math.abs(remainingY) < Math.abs(dy)) {
                dy = remainingY;
            }

            remainingY -= dy;
            this.posY += dy;
            this.lastY += dy;


            // On reaching the next segment, intersectPoint[0..2] holds the new end index and the
            // start coordinates, which are read below.
            if (advanceOnPath(this.lastX, this.lastY, this.hitIndex, this.endIndex, this.aligned, (allowCurves & 0x1) != 0)) {

                if (this.type != 196608 || !Sprite.player.onCorner() && !Sprite.player.hasNextCell()) {
                    this.anchorX2 = computeDelta(this.hitIndex, this.endIndex, this.anchorX2, this.aligned);
                }

                // anchorX2 is kept non-negative. Its direction comes from aligned, as getSpeed
                // shows.
                if (this.anchorX2 < 0) {
                    this.anchorX2 = (-this.anchorX2);
                }

                this.endIndex = (short) Sprite.intersectPoint[0];


                if (this.type == 196608) {
                    if ((this.state & 0x80000000) == 0) {
                        if ((getPathFlags(this.hitIndex) & 0xf) == 1 && (getCurveValue(this.hitIndex, this.endIndex) & 0x1000) == 0) {
                            Sprite.player.setState(2, this.frame);
                        } else {
                            Sprite.player.setState(1, this.frame);
                        }
                    }
                    Sprite.player.computeTurn();
                    changeState(Sprite.player.lookupAction(this.actionId), 14);
                    this.attributes = Sprite.intersectPoint[0];
                }


                this.lastX = Sprite.intersectPoint[1];
                this.lastY = Sprite.intersectPoint[2];

                this.posX = this.lastX;
                this.posY = this.lastY;

                // The remaining distance plus anchorY2 is handed to the recursive call.
                int left = maxDist - Sprite.approxDistance(startLastX - this.lastX, startLastY - this.lastY);


                int nextMax = left + this.anchorY2;

                // The player is carried by the movement so far, and the recursive call then
                // carries it from its own start.
                if (((this.flags & 0x400) != 0) && (Sprite.player.linked == this)) {
                    Sprite.player.posX += this.posX - startX;
                    Sprite.player.posY += this.posY - startY;
                }

                result = followPath(nextMax, allowCurves);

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
                    Sprite.player.updateStandby();
                }

            }

            // velocity changed during the step: undo it and stop
            if ((velX != this.velocityX) || (velY != this.velocityY)) {
                this.posX -= dx;
                this.lastX -= dx;
                this.posY -= dy;
                this.lastY -= dy;

                this.anchorX2 = 0;
                break;
            }

            // The loop continues only while moveUnit or checkBounds allows it. Otherwise it
            // reaches the break below.
            if (this.type == 196608 && (this.state & 0x80000000) == 0) {
                if (Sprite.player.moveUnit()) {
                    continue;
                }
            } else {
                if (checkBounds(this.lastX, this.lastY, this.hitIndex, this.endIndex)) {
                    continue;
                }
                // Bits 0x2 and 0x4 re-initialise the path, and 0x4 also keeps the previous aligned
                // value. Without them the path is cleared.
                if ((allowCurves & 0x6) != 0) {
                    boolean wasAligned = this.aligned;

                    initPath(this.hitIndex);

                    this.posX = this.lastX;
                    this.posY = this.lastY;

                    if ((allowCurves & 0x4) != 0) {
                        this.aligned = wasAligned;
                    }
                    result = allowCurves;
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
     * anchorX2.
     */
    public final void setVelocity(int speed, boolean useFacing) {
        if (this.hitIndex < 0) {
            this.velocityX = speed;
            // With useFacing the speed is negated when bit 0 is set, and without it when bit 0 is
            // clear.
            if ((useFacing) && ((this.attributes & 0x1) != 0) || ((!useFacing) && ((this.attributes & 0x1) == 0))) {
                this.velocityX = (-speed);
            }
        } else {
            this.anchorX2 = speed;
        }

    }

    public final int getSpeed() {
        // This mirrors setVelocity. When aligned is false, the path speed is negated.
        return this.hitIndex < 0 ? this.velocityX : this.aligned ? this.anchorX2 : -this.anchorX2;
    }


    /**
     * Compares other's X with attribute bit 0. Equal positions always give false.
     */
    public final boolean isBehind(Sprite other) {
        boolean ret;
        if ((((this.attributes & 0x1) != 0) && (other.posX < this.posX)) || (((this.attributes & 0x1) == 0) && (other.posX > this.posX))) {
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
            this.hitIndex = -1;
        }
    }

    public final boolean isDirectionClear(int targetPathIdx, int targetOffset, int dirX, int dirY, boolean negate) {
        boolean sameSide;
        // With no direction, this compares whether anchorX is below atkMin at offset 0 and at
        // targetOffset. It returns true when the two differ, or when they match if negate is set.
        if ((dirX == 0) && (dirY == 0)) {
            loadSegment(targetPathIdx, 0);
            boolean startBefore = Sprite.anchorX < Sprite.atkMin;
            loadSegment(targetPathIdx, targetOffset);
            sameSide = startBefore == (Sprite.anchorX < Sprite.atkMin);
            if (!negate) {
                sameSide = !sameSide;
            }
            return sameSide;
        }

        loadSegment(targetPathIdx, targetOffset);
        int originX = Sprite.anchorX;
        int originY = Sprite.anchorY;

        // Probes 2048 along the path from the segment point to get its direction.
        computeTargetPos(originX, originY, 2048, targetPathIdx, targetOffset, true);

        int pathDx = Sprite.intersectPoint[0] - originX;
        int pathDy = Sprite.intersectPoint[1] - originY;
        Sprite.intersectPoint[0] = 0;


        // A path with no direction counts as clear and leaves intersectPoint[0] at 0.
        if ((pathDx == 0) && (pathDy == 0)) {
            return true;
        }

        if (pathDx != 0) {
            // intersectPoint[0] is left holding |2048 * dir / pathD| for the caller. pathDy is
            // nonzero here because of the check above.
            Sprite.intersectPoint[0] = (2048 * dirX / pathDx);
        } else {
            Sprite.intersectPoint[0] = (2048 * dirY / pathDy);
        }

        Sprite.intersectPoint[0] = Math.abs(Sprite.intersectPoint[0]);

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
}
