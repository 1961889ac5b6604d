public class Sprite extends Sprite2 {

    int posX;

    int posY;

    byte animFrame;

    int type;

    short sortKey = 999;

    int state;

    int stateFlags;

    int phase = 1;

    int[] bounds;

    int[] params;

    int velocityX;

    int velocityY;

    int flags;

    short layerIndex = -1;

    boolean actionPressed;

    static Car player;

    static Sprite leader;

    static Sprite partner;

    static Sprite boundarySprite;

    static int[] zoneRect;

    public int code;

    static byte[][] frameData;

    public static int lastChoice;

    static int lastId;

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
                // Unlike most cases, this one and 0x10003 break out to the reportPosition call at
                // the end instead of returning.
                break;
            }

            case 55: {
                if (player.spriteId == 6) {
                    if (state == 30) {
                        if (player.velocityY > 0) {
                            player.velocityY = -player.velocityY;
                        }
                    } else if (player.posX + player.bounds[0] < boundarySprite.posX + boundarySprite.bounds[0]
                            || player.posX + player.bounds[2] > boundarySprite.posX + boundarySprite.bounds[2]) {
                        player.velocityX = -player.velocityX;
                    } else {
                        player.velocityY = -player.velocityY;
                    }
                    // This is decremented only when the player's spriteId is 6. The frame chosen
                    // below reads the result and switches from 19 to 39 once it drops to 3.
                    params[1]--;
                }
                int frame = params[1] > 3 ? 19 : 39;
                if (state == 30) {
                    changeState(32, 128);
                    return;
                }
                boundarySprite.changeState(frame, 128);
                return;
            }

            case 56:
                return;

            case 0x10002: {
                if (action == 1 || action == 0) {
                    // Action 0 or 1 advances the frame and clears flag bit 18. Every action shakes
                    // the screen.
                    changeState(params[1] + 1, 128);
                    GameScreen.startShake(3, 3, 7);
                    flags &= ~(1 << 18);
                } else {
                    GameScreen.startShake(3, 3, 7);
                }
                reportPosition(action);
                return;
            }

            case 0x10003: {
                if (player.spriteId == 6 && player.velocityY > 0) {
                    player.velocityY = -player.velocityY;
                }
                params[1]--;
                changeState(12, 128);
                break;
            }

            case 0x10006: {
                // States 16, 32 and 256 are the outcomes set below. Once one is reached, further
                // actions are ignored until something else changes the state.
                if (state != 16 && state != 32 && state != 256 && spriteId != 72) {
                    if ((action == 0 && !isAirborne() && params[21] <= 0) || action == 4) {
                        params[18] = 0;
                        if ((other.type == 0x30000 && other.spriteId == 6) || action == 4) {
                            velocityX = 0;
                            velocityY = 0;
                            changeState(params[12], 134);
                        } else {
                            // The integer steps truncate in order, left to right. 1000 becomes
                            // 6000, 1200, 9600 and then 960, roughly 96 percent of the other
                            // sprite's speed.
                            velocityX = other.velocityX * 6 / 5 * 8 / 10;
                            velocityY = 5 * 256;
                            changeState(params[14], 6);
                        }
                    } else if (action != 1 && !isAirborne() && params[8] != 33) {
                        if (action == 2) {
                            setFacing((player.currentAnimationCode & 1) == 0);
                            if ((code & 0x80) != 0 && params[18] >= 1) {
                                if (player.spriteId == 230 && spriteId != params[22]) {
                                    changeState(params[22], 130);
                                    params[18]--;
                                } else if (player.spriteId == 231 && spriteId != params[23]) {
                                    changeState(params[23], 130);
                                    params[18]--;
                                } else if (player.spriteId == 232 && spriteId != params[24]) {
                                    changeState(params[24], 130);
                                    params[18]--;
                                } else if (spriteId != params[15]
                                        && (player.spriteId == 226 || player.spriteId == 227
                                        || player.spriteId == 228 || player.spriteId == 229)) {
                                    changeState(params[15], 130);
                                    params[18]--;
                                }
                            } else if (params[18] >= 1) {
                                if (player.spriteId == 226 && spriteId != 49) {
                                    changeState(49, 130);
                                    params[18]--;
                                } else if (player.spriteId == 227 && spriteId != 50) {
                                    changeState(50, 130);
                                    params[18]--;
                                } else if (player.spriteId == 228 && spriteId != 51) {
                                    changeState(51, 130);
                                    params[18]--;
                                } else if (player.spriteId == 229 && spriteId != 52) {
                                    changeState(52, 130);
                                    params[18]--;
                                } else if (player.spriteId == 232) {
                                    params[18] = 0;
                                }
                            }
                            if (player.spriteId != 226 && player.spriteId != 227
                                    && player.spriteId != 228 && player.spriteId != 229) {
                                player.setStage(0);
                            }
                            if (checkZone(zoneRect, 0, zoneRect, 4)) {
                                int offset = 0;
                                // Positions carry 8 fractional bits, so 5120 is a 20 unit tile. A
                                // top edge at 10496 gives (10496 - 256) / 5120 = row 2.
                                int row = (posY + bounds[1] - 256) / 5120;
                                // Slide toward the zone edge until a tile of type 1 is hit, then undo the last step
                                if ((player.currentAnimationCode & 1) != 0) {
                                    if (posX > zoneRect[0] + 256) {
                                        int column;
                                        do {
                                            posX -= 1536;
                                        } while (GameScreen.getTile(column = (posX + bounds[0]) / 5120, row) != 1
                                                && posX >= zoneRect[0] + 256);
                                        // This backs off the last 6 unit step. If the very first
                                        // step hit a type 1 tile, the sprite ends where it
                                        // started; the loop also stops 256 inside the zone edge.
                                        posX += 1536;
                                    }
                                } else if (posX < zoneRect[2] - 256) {
                                    int column;
                                    do {
                                        posX += 1536;
                                    } while (GameScreen.getTile(column = (posX + bounds[2]) / 5120, row) != 1
                                            && posX <= zoneRect[2] - 256);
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
                        if (other.params[4] >= 3 && params[8] != 33 && player.spriteId != 197
                                && player.spriteId != 199 && player.spriteId != 200
                                && player.spriteId != 201 && player.spriteId != 202) {
                            params[18] = 0;
                            // This parses as (velocityX * (params[4] - 3)) >> 2 and is then added.
                            // 2048 with params[4] of 5 gives 2048 + 1024 = 3072, and a params[4]
                            // of exactly 3 adds nothing.
                            velocityX += velocityX * (other.params[4] - 3) >> 2;
                            velocityY = 640;
                        } else {
                            params[18]--;
                        }
                        if (player.spriteId == 197) {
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
                        changeState(params[15], 6);
                    }
                    // params[18] is the remaining count. Zero or below clamps it to 0 and selects
                    // state 16.
                    if (params[18] >= 1) {
                        state = 256;
                    } else {
                        state = 16;
                        params[18] = 0;
                    }
                    if (player.spriteId == 6) {
                        // The access goes through a Sprite cast, so the field declared in this
                        // class is the one tested and cleared.
                        if ((((Sprite) player).stateFlags & 0x800) != 0) {
                            ((Sprite) player).stateFlags &= ~0x800;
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
                    reportPosition(action);
                    GameScreen.playSound(1, 15, false);
                    return;
                }
                return;
            }

            case 0x10007: {
                // destroy runs first, and hitCount rises only when params[1] is not 1.
                destroy();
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
        reportPosition(action);
    }

    final void reportPosition(int mode) {
        // 33280 is 130 whole units, so after the >> 8 below the report for type 47 sits 130 units
        // further along Y.
        int str = posY;
        if (type == 47) {
            str += 33280;
        }
        if (mode == 1) {
            // Mode 1 reports the leader's frame and animation code unchanged. Other modes use this
            // sprite's frame plus one.
            create(1 << 30, 0x00000007, 0x00000005, posX >> 8, str >> 8, leader.animFrame, leader.currentAnimationCode);
        } else if (isAirborne()) {
            create(1 << 30, 0x00000007, 0x00000006, posX >> 8, str >> 8, animFrame + 1, currentAnimationCode);
        } else if (type == 0x10003) {
            create(1 << 30, 0x00000007, 0x00000007, posX >> 8, str >> 8, animFrame + 1, currentAnimationCode);
        } else {
            create(1 << 30, 0x00000007, 0x00000005, posX >> 8, str >> 8, animFrame + 1, currentAnimationCode);
        }
    }

    /**
     * The result depends only on the player's spriteId, never on this sprite.
     */
    static boolean isAirborne() {
        return player.spriteId == 197 || player.spriteId == 198
                || player.spriteId == 199
                || player.spriteId == 200
                || player.spriteId == 201
                || player.spriteId == 202
                || player.spriteId == 181 || player.spriteId == 182;
    }

    final void updateApproach2() {
        switch (state) {
            case 0: {
                changeState(3, 0);
                if (overlapsBox(player, this)) {
                    changeState(4, 0);
                    state = 1;
                }
                break;
            }
            case 1:
                if (actionPressed) {
                    GameScreen.playSound(1, 17, false);
                    lastChoice = 1;
                    player.spawnSparks(posX, posY, 10);
                    state = 2;
                }
                break;
            case 2:
                GameScreen.removeActor(this);
        }
    }

    final void updateTarget() {
        switch (state) {
            case 0:
                changeState(params[1], 0);
                if (sweepOverlap(this, player)) {
                    changeState(params[1] + 1, 128);
                    state = 1;
                    GameScreen.saveCheckpoint(posX, posY);
                }
                break;
            case 1:
                if (actionPressed) {
                    changeState(params[1] + 2, 128);
                    state = 2;
                    // The new frame is recorded in the stage map, so layerIndex must be a valid
                    // row index here.
                    GameScreen.stageMap[layerIndex][8] = (short) (params[1] + 2);
                    lastId = layerIndex;
                }
                break;
            case 2:
                changeState(2, 0);
        }
    }

    final void updateBounce() {
        computeBounds();
        int[] r2 = new int[4];
        // The rider offsets default to this tick's velocity. They are read before state 0 sets new
        // velocities, so a platform still in state 0 carries the rider by the old values.
        int userL = this.velocityX;
        int k = this.velocityY;
        switch (state) {
            case 0:
                if (params[4] == 1) {  // Horizontal?
                    this.velocityX = params[6];
                    this.velocityY = 0;
                } else {
                    this.velocityX = 0;
                    this.velocityY = params[6];
                }
                changeState(0, 6);
                state = 1;
                break;
            case 1:
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                final int oldYY = this.posX;
                final int oldX = this.posY;
                r2[0] = this.posX + this.bounds[0];
                r2[1] = this.posY + this.bounds[1];
                r2[2] = this.posX + this.bounds[2];
                r2[3] = this.posY + this.bounds[3];
                if (params[4] == 1) {  // Horizontal?
                    if (r2[0] <= params[0]) {
                        this.posX = params[0] - this.bounds[0];
                        // oldYY holds the X position before clamping, so userL becomes the
                        // distance actually travelled this tick. A velocity of 512 with a 200
                        // overshoot past the limit gives 312, and the rider moves exactly as far
                        // as the platform.
                        userL = this.velocityX - (oldYY - this.posX);
                        this.velocityX = -this.velocityX;
                    } else if (r2[2] >= params[2]) {
                        this.posX = params[2] - this.bounds[2];
                        userL = this.velocityX - (oldYY - this.posX);
                        this.velocityX = -this.velocityX;
                    }
                } else if (r2[1] <= params[1]) {
                    this.posY = params[1] - this.bounds[1];
                    k = this.velocityY - (oldX - this.posY);
                    this.velocityY = -this.velocityY;
                } else if (r2[3] >= params[3]) {
                    this.posY = params[3] - this.bounds[3];
                    k = this.velocityY - (oldX - this.posY);
                    this.velocityY = -this.velocityY;
                }
                break;
            default:
                break;
        }
        // Carry the player along when riding this platform
        if (player.linked == this) {
            player.posX += userL;
            player.posY += k;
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
                player.changeState(80, 128);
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
                player.changeState(80, 128);
                GameScreen.playSound(1, 16, false);
                player.setState(20, 0);
                player.linked = null;
            }
        }
    }

    static void initFromTemplate(int index) {
        partner.posX = GameScreen.actors[index].posX;
        partner.posY = GameScreen.actors[index].posY;
        partner.state = 13;
        partner.params[10] = 1;
    }

    final void updateEmitter() {
        switch (state) {
            case 0:
                changeState(1, 0);
                state = 1;
                return;
            case 1:
                if (actionPressed) {
                    if (GameScreen.backSprites[4] != null) {
                        final short[] extraData = new short[1];
                        extraData[0] = (short) (posY >> 8);
                        final Sprite s = spawn(64, 4,
                                posX >> 8, GameScreen.bounds[1] >> 8, extraData);
                        s.markMoving();
                    }
                    // The count drops even when no sprite was spawned because backSprites[4] was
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
                changeState(99, 14);
                state = 1;
                return;
            case 1:
                // 0x1800 is 24 units per tick. params[0] is in whole units, hence the << 8 before
                // comparing.
                posY += 0x1800;
                if (sweepOverlap(this, player) || posY >= params[0] << 8) {
                    create(49, 21, 0, posX >> 8, posY >> 8, 30, 0);
                    GameScreen.removeActor(this);
                }
                return;
        }
    }

    final void updateRoutine() {
        // Player contact is handled every tick before the state machine, whatever the state.
        if (sweepOverlap(this, player)) {
            player.handleAction(this, 0);
        }
        updateCellFlags();

        switch (state) {
            case 0:
                if (actionPressed) {
                    changeState(9, 6);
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
                if (applyStanceBits()) {
                    changeState(10, 0);
                    state = 2;
                }
                return;
            case 2:
                if (actionPressed) {
                    state = 4;
                }
                return;
            case 3:
                posX += velocityX;
                if (isInRangeOf(posX, posY, GameScreen.bounds) && !applyStanceBits()) {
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
