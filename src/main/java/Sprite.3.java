public class Sprite extends Sprite2 {

    /**
     * Positions and velocities are in 1/256 pixel; >> 8 gives pixels, e.g. 0x1400 is 20 px.
     */
    int posX;

    int posY;

    int cooldown;

    int direction;

    int type;

    short hitPoints = 999;

    int collisionFlags;

    int state;

    int frame;

    int scale = 1;

    int[] bounds;

    int[] params;

    int velocityX;

    int velocityY;

    int flags;

    byte pathOffset = -1;

    boolean actionPressed;

    static Car player;

    static Sprite leader;

    static Sprite partner;

    static int[] pathPoints;

    static boolean[] hitFlags;

    static int[] intersectPoint;

    public byte[][] cellFlags;

    public int code;

    public static int[][] lookup;

    public static int menuStep;

    public short hitIndex = -1;

    public short endIndex;

    public int lastX;

    public int lastY;

    public boolean aligned;

    public int anchorX2;

    static boolean debug;

    void drawEffects() 
    {
        if ((super.animation == null) && (type != 43) && (type != 47) && (type != 57))
            return;

        if ((animFlags & 0x800000) != 0)
            return;

        if ((animFlags & 0x40000) != 0)
            return;

        if ((type == 55) && (GameScreen.flagD))
            return;

        // Blinks on odd frames once params[3] reaches 3/5 of player.params[22], e.g. 60 when that
        // is 100.
        if (((type == 65543) && (params[2] == 1) && ((GameScreen.frameCounter % 2) == 1) && (params[3] >= ((player.params[22] * 3) / 5))) || (((type == 65542) && ((actionId == 30) || (actionId == 29)) && ((GameScreen.frameCounter % 2) == 1))))
            return;

        if (type == 42) {
            drawSprite(BaseCanvas.graphics);
            return;
        }

        // Fixed-point position to pixels, minus the layer origin, plus the clip offset.
        int x = (posX >> 8) - (Sprite2.originX(1) - GameScreen.clipX);
        int y = (posY >> 8) - (Sprite2.originY(1) - GameScreen.clipY);

        if ((type != 65543) || (params[5] != 1))
            drawAt(x, y);

        if ((type == 48) && (params[11] == 1))
            drawStatus();

        if ((type == 48) && ((state == 0) || (state == 3)))
            return;

        if ((type == 196608) && (leader != null) && (leader.state != 0))
            Sprite.drawLinks();

        int i;
        
        if ((type == 61) && ((partner.state == 23) || (partner.state == 24) || (partner.state == 25) || (partner.state == 26) || (partner.state == 14) || (partner.state == 15) || (partner.state == 16) || (partner.state == 29) || (partner.state == 30) || (partner.state == 31))) {
            i = 34;
            GameScreen.backSprites[30].drawFrame(BaseCanvas.graphics, i, 0, (partner.params[21] >> 8) - GameScreen.cameraX + 63, 175, 0, 0, 0);
        }
        
        drawOverlay();

        if ((type == 45) && (state == 4)) {
            // (params[0] - params[3] / 2 + 1) / 3, e.g. 40 and 10 give 12; integer division
            // truncates.
            i = (params[0] - (params[3] / 2) + 1) / 3;
            GameScreen.fonts[0].drawString(BaseCanvas.graphics, "" + i, screenX - 5, screenY - 45, 0);
        } else if ((type == 65542) && ((state == 256) || (state == 512)) && (params[18] >= 1)) {
            GameScreen.fonts[0].drawString(BaseCanvas.graphics, "" + params[18], screenX - 5, screenY + (bounds[1] >> 8) - 20, 0);
        } else if ((type == 65539) && (state == 4)) {
            if (params[16] != -1) {
                BaseCanvas.setColor(16711680);
                BaseCanvas.drawLine((params[5] >> 8) - GameScreen.cameraX, (params[6] >> 8) - GameScreen.cameraY, params[16] - GameScreen.cameraX, params[17] - GameScreen.cameraY);
                BaseCanvas.drawLine((params[5] >> 8) - GameScreen.cameraX + 1, (params[6] >> 8) - GameScreen.cameraY, params[16] - GameScreen.cameraX + 1, params[17] - GameScreen.cameraY);
            }

            if (params[25] == 0)
                GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 28, GameScreen.frameCounter % 3, params[16] - GameScreen.cameraX, params[17] - GameScreen.cameraY, 0, 0, 0);
            else if (params[25] == 1)
                GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 27, GameScreen.frameCounter % 3, params[16] - GameScreen.cameraX, params[17] - GameScreen.cameraY, 0, 0, 0);

            if ((params[25] == 1) && (params[18] != -1)) {
                BaseCanvas.setColor(16711680);
                BaseCanvas.drawLine((params[5] >> 8) - GameScreen.cameraX, (params[6] >> 8) - GameScreen.cameraY, params[18] - GameScreen.cameraX, params[19] - GameScreen.cameraY);
                BaseCanvas.drawLine((params[5] >> 8) - GameScreen.cameraX + 1, (params[6] >> 8) - GameScreen.cameraY, params[18] - GameScreen.cameraX + 1, params[19] - GameScreen.cameraY);

                GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 27, GameScreen.frameCounter % 3, params[18] - GameScreen.cameraX, params[19] - GameScreen.cameraY, 0, 0, 0);
            }
        } else if ((type == 65539) && (state == 16) && (player.posY <= 56832)) {
            if (params[12] >= 0) {
                y = 140;
                x = posX < 0 ? 10 : 230;
                GameScreen.backSprites[22].drawFrame(BaseCanvas.graphics, 35, params[12], x, y, 0, 0, 0);
            }
        } else if ((type == 65539) && ((state == 7) || (state == 8) || (state == 9) || (state == 11) || (state == 10) || (state == 6))) {
            if (state == 9)
                GameScreen.backSprites[22].drawFrame(BaseCanvas.graphics, 32, params[11] % 4, screenX, screenY - 20, 0, 0, 0);

            // x is reused as the y value: screenY in state 6, otherwise a fixed row.
            x = state == 6 ? screenY : 60;
            GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 15, params[11] % 18, screenX, x, 0, 0, 0);
            // Each draw advances params[11], so the frame shown depends on how often this runs.
            params[11]++;
        }

        if ((type == 65539) && ((state == 36) || (state == 38))) {

            // pathPoints[0..6] hold x values in 1/256 pixels and pathPoints[7] the shared y, so
            // the array needs at least 8 slots and hitFlags 7.
            for (i = 0; i < 7; i++)
                GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 16, GameScreen.frameCounter % 3, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);
        }

        // Red lines drawn down from each flagged point.
        if ((type == 65539) && ((state == 37) || ((state == 38) && (player.params[17] == 50)))) {
            BaseCanvas.setColor(16711680);
            // Drawing also writes player.params[20] while this state lasts.
            player.params[20] = 20000 - BaseCanvas.tickCount;

            for (i = 0; i < 7; i++) {
                if (hitFlags[i]) {
                    // The end points always draw the line; inner points draw it only when
                    // params[11] % 38 is above 18, e.g. 50 gives 12 and shows frame 30 only.
                    if ((i == 0) || (i == 6) || ((params[11] % 38) < 0) || ((params[11] % 38) > 18)) {
                        BaseCanvas.drawLine((pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, (pathPoints[i] >> 8) - GameScreen.cameraX, (GameScreen.currentSprite.bounds[1] >> 8) + 222 - GameScreen.cameraY);
                        BaseCanvas.drawLine(((pathPoints[i] >> 8) - GameScreen.cameraX) + 1, (pathPoints[7] >> 8) - GameScreen.cameraY, ((pathPoints[i] >> 8) - GameScreen.cameraX) + 1, (GameScreen.currentSprite.bounds[1] >> 8) + 222 - GameScreen.cameraY);
                        GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 30, 0, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);
                        GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 27, GameScreen.frameCounter % 3, (pathPoints[i] >> 8) - GameScreen.cameraX, (GameScreen.currentSprite.bounds[1] >> 8) + 222 - GameScreen.cameraY, 0, 0, 0);
                    } else
                        GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 30, GameScreen.frameCounter % 3, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);

                } else
                    GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 16, GameScreen.frameCounter % 3, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);

            }
        }

        if ((type == 65539) && (state == 39))
            for (i = 0; i < 7; i++)
                if (GameScreen.frameCounter % 2 != 0)
                    GameScreen.backSprites[14].drawFrame(BaseCanvas.graphics, 16, 0, (pathPoints[i] >> 8) - GameScreen.cameraX, (pathPoints[7] >> 8) - GameScreen.cameraY, 0, 0, 0);

        if ((type == 196608) && (partner != null) && (partner.state == 17))
            GameScreen.backSprites[35].drawFrame(BaseCanvas.graphics, 0, partner.params[15] % 5, partner.params[16] - GameScreen.cameraX, partner.params[17] - GameScreen.cameraY, 0, 0, 0);

        if ((type == 55) && (state == 21))
            GameScreen.backSprites[30].drawFrame(BaseCanvas.graphics, 27, 0, params[7] - GameScreen.cameraX, params[8], 0, 0, 0);

        if ((type == 55) && (state == 22))
            GameScreen.backSprites[30].drawFrame(BaseCanvas.graphics, 9, 0, params[7] - GameScreen.cameraX, params[8], params[25] == 0 ? 0 : 1, 0, 0);

        // Here pathPoints holds five (x, y, counter) triples, so it needs 15 slots. An x of 0
        // marks an empty slot, and the counter falls by one per draw until it goes below 0.
        if ((type == 196608) && (GameScreen.isBlockingTile(GameScreen.bossPhase2)) && ((partner.state == 17) || (partner.state == 4)))
            for (i = 0; i < 5; i++) {
                if (pathPoints[i * 3] != 0) {
                    if (pathPoints[(i * 3) + 2] >= 0) {
                        GameScreen.backSprites[35].drawFrame(BaseCanvas.graphics, 1, pathPoints[(i * 3) + 2], (pathPoints[i * 3] - (GameScreen.cameraX << 8) >> 8), (pathPoints[(i * 3) + 1] - (GameScreen.cameraY << 8) >> 8), 0, 0, 0);
                        pathPoints[(i * 3) + 2]--;
                    } else
                        GameScreen.backSprites[35].drawFrame(BaseCanvas.graphics, 2, 0, (pathPoints[i * 3] - (GameScreen.cameraX << 8) >> 8), (pathPoints[(i * 3) + 1] - (GameScreen.cameraY << 8) >> 8), 0, 0, 0);

                }
            }
    }

    final void advance(int ticks)
    {
        // Cleared on every call, so actionPressed is true only for the call in which the animation
        // ran past its last (or first) frame.
        actionPressed = false;

        if (super.animation == null)
            return;

        if (frameTimer < 0)
            return;

        if ((animFlags & 0x20000000) != 0)
            return;

        if (actionId < 0)
            return;

        frameTimer += ticks;

        int period;

        if (((period = getPeriod()) > frameTimer) && ((animFlags & 0x2000000) != 0))
            moveStepwise();

        // getPeriod() is read once per call and must be positive, or this loop never ends. A large
        // tick count steps several frames here: period 3, frameTimer 0 and ticks 7 advance two
        // frames and leave 1.
        while (frameTimer >= period) {
            frameTimer -= period;
            int nextFrame = frameIndex;

            if ((animFlags & 0x2000) == 0)
                nextFrame++;
            else
                nextFrame--;

            if (nextFrame < getCount() && nextFrame >= 0) {
                setFrameIndex(nextFrame);
                computeBounds();
            } else {
                actionPressed = true;

                // With 0x1000 set, a forward animation holds on its last frame instead of wrapping
                // to 0.
                if ((animFlags & 0x1000) != 0) {
                    if ((animFlags & 0x2000) == 0)
                        setFrameIndex(nextFrame - 1);
                    else
                        setFrameIndex(0);
                } else {
                    if ((animFlags & 0x2000) == 0)
                        setFrameIndex(0);
                    else
                        setFrameIndex(nextFrame - 1);

                    cooldown = 0;
                    direction = 0;
                    computeBounds();
                }
            }

            if ((animFlags & 0x2000000) != 0)
                moveStepwise();
        }

        // Keeps a linked player standing on this sprite: one pixel (256 units) above its top
        // bound.
        if (((flags & 0x4000) != 0) && (player.linked == this) && (player.state == 3))
            player.posY = posY + bounds[1] - 256;
    }

    final void changeState(int newState, int changeFlags) 
    {
        switch (type) {
            case 196608:
                if (((changeFlags & 0x100) == 0) && (player.isDriving()))
                    if (((newState != 0) && (newState != 10) && (newState != 11)) || (Car.mapAction(actionId) == actionId)) {
                        newState = player.lookupAction(newState);
                        // intersectPoint[0] is read after lookupAction has run.
                        animFlags = intersectPoint[0];
                    } else
                        return;

                break;
        }

        // Flag 0x1 restarts the action even when newState equals the current actionId.
        if ((newState != actionId) || ((changeFlags & 0x1) != 0)) {
            actionPressed = false;

            if ((changeFlags & 0x20) != 0)
                posY += bounds[3];

            super.changeState(newState, -1);
            setFrameIndex(0);
            frameTimer = 0;
            cooldown = 0;
            direction = 0;

            if ((changeFlags & 0x2) == 0)
                velocityX = 0;

            if ((changeFlags & 0x4) == 0)
                velocityY = 0;

            if ((changeFlags & 0x8) == 0)
                anchorX2 = 0;

            // -4097 is ~0x1000 and -8193 is ~0x2000, so hold and reverse are cleared on every
            // switch and set again only from flags 0x80 and 0x40.
            animFlags &= -4097;

            if ((changeFlags & 0x80) != 0)
                animFlags |= 0x1000;

            animFlags &= -8193;

            if ((changeFlags & 0x40) != 0) {
                animFlags |= 0x2000;
                setFrameIndex(super.animation.getFrameCount(frameIndex) - 1);
            }
        }

        computeBounds();

        // When the action switched, posY was already shifted by the old bounds[3] before the
        // switch; this adds the bottom of the new bounds too.
        if ((changeFlags & 0x20) != 0)
            posY += bounds[3];

        if (((flags & 0x4000) != 0) && (player.linked == this) && (player.state == 3))
            player.posY = posY + bounds[1] - 256;
    }

    public final boolean tryInteract() 
    {
        // Removal comes first and ends the turn, so a removed sprite never reaches the hit or
        // contact checks.
        if (((flags & 0x40000000) != 0) && (actionPressed)) {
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
        // The first match acts and returns, so one call handles at most one particle.
        for (int index = 0; index < GameScreen.particleCount; index++) {
            Sprite particle = GameScreen.particleSprites[index];

            if (((flags & 0x40000) != 0) && (particle.type == 65547)) {
                if ((particle.state == 0) || (particle.state == 3))
                    continue;

                if (overlapsWithSweep(particle, false)) {
                    particle.steer(this);
                    handleAction(particle, 0x1);
                    return true;
                }
            }

            if ((((flags & 0x100000) != 0) && (particle.type == 49))) {
                if (overlapsWithSweep(particle, false)) {
                    handleAction(particle, 0x3);
                    return true;
                } else if (sweepOverlap(particle, player)) {
                    player.handleAction(particle, 0x3);
                    return true;
                }
            }

            if (((flags & 0x200000) != 0) && (particle.type == 50) && (overlapsWithSweep(particle, false))) {
                handleAction(particle, 0x4);
                return true;
            }
        }

        return false;
    }

    public final boolean applyStanceBits() 
    {
        boolean result = false;

        if (cellFlags == null)
            return false;

        byte row0;
        if ((((row0 = cellFlags[0][0] )& 0x10) != 0) && (velocityX != 0) && ((cellFlags[0][2] != 0) || (cellFlags[2][0] != 0))) {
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

    public final boolean updateBlocking(boolean stopping) 
    {
        if (Sprite.debug)
            return false;

        // Static, so this guards re-entry across all sprites; a nested call returns false and
        // leaves velocity untouched.
        Sprite.debug = true;

        if (type == 196608) {
            if (stopping)
                if ((state == 0) || (state == 3) || (player.isDriving()))
                    velocityX = 0;
        }

        Sprite.debug = false;

        return true;
    }

    public final boolean tryCapture()
    {
        if (((player.state == 10) && (((Sprite) player).frame == 1)) && (player.isBehind(this))) {
            player.fillBounds(intersectPoint);
            storeBounds(0x4);

            // Checks are applied only with flag 0x40000; without it any captured sprite is in
            // range.
            if (isInRangeOf()) {
                handleAction(player, 0x2);
                return true;
            }
        }

        return false;
    }

    public final boolean isInRangeOf()
    {
        int facing = (player.animFlags & 0x1) == 0 ? 1 : 0;

        if ((flags & 262144) != 0) {
            // 15360 is 60 px vertically and 20480 is 80 px; equal x passes either facing.
            if (BaseCanvas.abs(this.posY - player.posY) > 15360) {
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

    public final boolean tryPlaceAtFreeSpot()
    {
        if ((velocityY == 0) && (velocityX == 0))
            return false;

        int foundEntry = -1;
        int foundSegment = -1;
        int startX = this.posX;
        int startY = this.posY;
        int entry = 0;

        while (entry < menuStep) {
            int pathFlags = getPathFlags(entry);

            // For type 196608, path entries with flag 0x4000 are skipped.
            if (((type != 196608) || ((pathFlags & 0x4000) != 16384))) {
                if (isInRange(startX, startY, Sprite.lookup[entry][2], Sprite.lookup[entry][3], Sprite.lookup[entry][4], Sprite.lookup[entry][5])) {
                    int segment = 0;

                    while (segment < Sprite.lookup[entry][1]) {
                        // Only a segment whose contact point differs from the start counts; the
                        // first such entry and segment win.
                        if (canMoveTo(startX, startY, entry, segment, velocityX, velocityY) && ((startX != intersectPoint[0]) || (startY != intersectPoint[1]))) {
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
            this.hitIndex = (short) foundEntry;
            this.endIndex = (short) foundSegment;
            posX = intersectPoint[0];
            posY = intersectPoint[1];
            this.aligned = (animFlags & 0x1) == 0;
            // Takes the velocity before it is zeroed below. intersectPoint is read again after
            // this call, so anchorX2 gets whatever it holds then.
            isDirectionClear(this.hitIndex, this.endIndex, velocityX, velocityY, (animFlags & 0x1) == 0);
            anchorX2 = intersectPoint[0];
            lastX = posX;
            lastY = posY;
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
        hitIndex = other.hitIndex;
        endIndex = other.endIndex;
        aligned = other.aligned;
        lastX = other.lastX;
        lastY = other.lastY;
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
        int scratchA = 0;
        int scratchB = 0;
        int result = 0;

        // Only bits 0x1, 0x2 and 0x4 are tested here, so a mask with 0x8 alone returns 0.
        if ((dirMask & 0x7) == 0)
            return 0;

        // Other's box is compared from offset 0 of intersectPoint and this sprite's from offset 4.
        other.storeBounds(0x0);
        storeBounds(0x4);
        int forced = (dirMask & 0x10) != 0 ? 1 : 0;

        // Horizontal block candidates.
        if ((dirMask & 0x4) == 0x4) {
            int otherIndex;
            int ownIndex;

            if ((animFlags & 0x1) == 0) {
                if (((other.velocityX >= 0) && (velocityX <= 0)) || (other.posX < posX))
                    scratchA = 0;
                else
                    scratchA = 1;

                otherIndex = 0;
                ownIndex = 6;
            } else {
                if (((other.velocityX <= 0) && (velocityX >= 0)) || (other.posX > posX))
                    scratchA = 0;
                else
                    scratchA = 1;

                otherIndex = 2;
                ownIndex = 4;
            }

            // Both boxes are moved ahead by one tick of velocity only when they are closing;
            // otherwise they are tested in place, and only if flag 0x10 forces it.
            if ((forced != 0) || (scratchA != 0)) {
                if (scratchA != 0) {
                    intersectPoint[otherIndex] += other.velocityX;
                    intersectPoint[ownIndex] += velocityX;
                }

                if (rectsIntersect(intersectPoint, 0, intersectPoint, 4))
                    result = 0x4;

                // intersectPoint is shared static scratch, so the shift must be undone before the
                // next direction is tested.
                if (scratchA != 0) {
                    intersectPoint[otherIndex] -= other.velocityX;
                    intersectPoint[ownIndex] -= velocityX;
                }
            }
        }

        // Horizontal block candidates.
        if ((dirMask & 0x8) == 0x8) {
            int otherIndex;
            int ownIndex;

            if ((animFlags & 0x1) == 0) {
                if (((other.velocityX <= 0) && (velocityX >= 0)) || (other.posX > posX))
                    scratchA = 0;
                else
                    scratchA = 1;

                otherIndex = 2;
                ownIndex = 4;
            } else {
                if (((other.velocityX >= 0) && (velocityX <= 0)) || (other.posX < posX))
                    scratchA = 0;
                else
                    scratchA = 1;

                otherIndex = 0;
                ownIndex = 6;
            }

            if ((forced != 0) || (scratchA != 0)) {
                if (scratchA != 0) {
                    intersectPoint[otherIndex] += other.velocityX;
                    intersectPoint[ownIndex] += velocityX;
                }

                if (rectsIntersect(intersectPoint, 0, intersectPoint, 4))
                    result |= 0x8;

                if (scratchA != 0) {
                    intersectPoint[otherIndex] -= other.velocityX;
                    intersectPoint[ownIndex] -= velocityX;
                }
            }
        }

        // Vertical block candidates.
        if ((dirMask & 0x1) == 0x1) {
            if (((other.velocityY <= 0) && (velocityY >= 0)) || ((posY + ((bounds[1] + bounds[3]) / 2)) < (other.posY + other.bounds[3])))
                scratchB = 0;
            else
                scratchB = 1;

            if ((forced != 0) || (scratchB != 0)) {
                if (scratchB != 0) {
                    intersectPoint[3] += other.velocityY;
                    intersectPoint[5] += velocityY;
                }

                if (rectsIntersect(intersectPoint, 0, intersectPoint, 4))
                    result |= 0x1;

                if (scratchB != 0) {
                    intersectPoint[3] -= other.velocityY;
                    intersectPoint[5] -= velocityY;
                }
            }
        }

        // Vertical block candidates.
        if ((dirMask & 0x2) == 0x2) {
            if (((other.velocityY >= 0) && (velocityY <= 0)) || ((posY + ((bounds[3] + bounds[1]) / 2)) > (other.posY + other.bounds[1])))
                scratchB = 0;
            else
                scratchB = 1;

            if ((forced != 0) || (scratchB != 0)) {
                if (scratchB != 0) {
                    intersectPoint[1] += other.velocityY;
                    intersectPoint[7] += velocityY;
                }

                if (rectsIntersect(intersectPoint, 0, intersectPoint, 4))
                    result |= 0x2;

                if (scratchB != 0) {
                    intersectPoint[1] -= other.velocityY;
                    intersectPoint[7] -= velocityY;
                }
            }
        }

        return result;
    }
}
