public class Sprite extends Sprite2 {

    int posX;
    int posY;
    byte animFrame;
    int type;
    short hitPoints = 999;
    int state;
    int frame;
    int scale = 1;
    int[] bounds;
    int[] params;
    int velocityX;
    int velocityY;
    int flags;
    boolean actionPressed;
    static Car player;
    static Sprite leader;
    static Sprite partner;
    static Sprite anchor;
    static Sprite[] followers;
    static int[] pathPoints;
    public int code;
    byte frameCounter = 0;
    static byte[][] bounds2;
    static int sharedValue;

    final void update() {
        // When flagD is set, the whole tick is skipped, including initShade.
        if (GameScreen.flagD) {
            return;
        }
        // loadedCount is reset to 11 every tick before it is used as a scale factor. The cap below
        // is then 11 * 20 - clipWidth, so with clipWidth 160 the offset stops growing at 60 px.
        GameScreen.loadedCount = 10 + 1;
        // params[21] and params[22] bound the horizontal range the sprite is centred in, in 8.8 fixed point
        if (GameScreen.cameraX * GameScreen.loadedCount / GameScreen.mapWidth2 > GameScreen.loadedCount * 20 - GameScreen.clipWidth) {
            this.params[21] = 170 - (GameScreen.loadedCount * 20 - GameScreen.clipWidth) + GameScreen.cameraX << 8;
            this.params[22] = 261 - (GameScreen.loadedCount * 20 - GameScreen.clipWidth) + GameScreen.cameraX << 8;
        } else {
            this.params[21] = 170 - GameScreen.cameraX * GameScreen.loadedCount / GameScreen.mapWidth2 + GameScreen.cameraX << 8;
            this.params[22] = 261 - GameScreen.cameraX * GameScreen.loadedCount / GameScreen.mapWidth2 + GameScreen.cameraX << 8;
        }
        switch (this.state) {
            case 0:
                this.changeState(0, 128);
                if (this.animId == 0 && this.actionPressed) {
                    this.state = 13;
                    this.params[10] = 19;
                    break;
                }
                break;
            case 1:
                this.checkStartKey();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 17:
                this.updateApproach();
                break;
            case 12:
                if (anchor.animId == 57 && anchor.actionPressed) {
                    GameScreen.startPlay();
                    break;
                }
                break;
            case 13:
                // State 13 is a one-tick relay. The target state waits in params[10], and
                // updateSpawn then runs with that target already in state.
                this.state = this.params[10];
                this.updateSpawn();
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
                if (this.posX < GameScreen.bounds2[0]) {
                    this.posX = GameScreen.bounds2[0];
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
                    if (GameScreen.currentSprite != null) {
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
                if (GameScreen.frameCounter % 5 == 0 && this.params[24] < 1024000) {
                    Sprite sprite = Sprite.create(58, 30, this.params[24] >> 8, 0, new short[]{18, -1});
                    sprite.markMoving();
                    sprite.code = 82;
                }
                this.params[24] += 2048;
                // While the player stands still, the marker is kept no further left than
                // bounds2[0].
                if (Sprite.player.velocityX == 0 && this.params[24] < GameScreen.bounds2[0]) {
                    this.params[24] = GameScreen.bounds2[0];
                }
                if (GameScreen.currentSprite != null) {
                    this.state = 13;
                    this.params[10] = 1;
                    break;
                }
                break;
        }
        this.initShade();
    }

    public final void updateApproach() {
        this.posX = (this.params[21] + this.params[22]) / 2;
        switch (this.state) {
            case 2: {
                // params[1] > 1 selects the animation set 3/4 (7/8 in attack) over 43/44 (45/46).
                // The same test picks the pair in each later state.
                this.changeState(this.params[1] > 1 ? 3 : 43, 128);
                this.state = 3;
                return;
            }
            case 3: {
                int n = this.params[1] > 1 ? 3 : 43;
                int n2 = this.params[1] > 1 ? 4 : 44;
                if (this.animId == n && this.actionPressed) {
                    this.state = 17;
                    this.changeState(n2, 128);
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
        final int n = this.params[1] > 1 ? 7 : 45;
        final int n2 = this.params[1] > 1 ? 8 : 46;
        switch (this.state) {
            case 20: {
                this.posX = (this.params[21] + this.params[22]) / 2;
                if (this.animId == n && this.actionPressed) {
                    this.state = 21;
                    this.params[7] = this.posX >> 8;
                    this.params[8] = 151;
                    return;
                }
                break;
            }
            case 21: {
                this.posX = (this.params[21] + this.params[22]) / 2;
                if (this.animId != n2) {
                    this.params[7] -= 12;
                    // The marker moves 12 px per tick. The next animation starts once the marker
                    // is more than 30 px past the left edge of bounds2.
                    if (this.params[7] < (GameScreen.bounds2[0] >> 8) - 30) {
                        this.changeState(n2, 128);
                    }
                }
                if (this.animId == n2 && this.actionPressed) {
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
                // of bounds2.
                if (this.params[7] < (GameScreen.bounds2[0] >> 8) - 30 || this.params[7] > (GameScreen.bounds2[2] >> 8) + 30) {
                    this.state = 23;
                    // Re-enters from 30 px (7680) left of bounds2[0] at 24 px/tick. The anchor
                    // enters 120 px (30720) left at 5 px/tick. The two y values are swapped
                    // between this sprite and the anchor depending on params[1].
                    this.changeState(10, 0);
                    this.posX = GameScreen.bounds2[0] - 7680;
                    this.posY = ((this.params[1] > 1) ? 34560 : 15360);
                    this.velocityX = 6144;
                    this.params[9] = 0;
                    this.velocityY = 0;
                    // Sets the anchor's pending command, so updateCollision moves it to state 3 on
                    // its next tick.
                    Sprite.anchor.params[1] = 3;
                    int n3 = (this.params[1] > 3) ? 15 : 37;
                    if (this.params[1] <= 1) {
                        n3 = 38;
                    }
                    Sprite.anchor.changeState(n3, 0);
                    Sprite.anchor.posX = GameScreen.bounds2[0] - 30720;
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
                    final int n4 = Sprite.player.posX - this.posX;
                    final int n5 = Sprite.player.posY - this.posY;
                    // turn to face the player
                    if ((n4 > 0 && (this.bits & 0x1) != 0x0) || (n4 < 0 && (this.bits & 0x1) == 0x0)) {
                        this.bits ^= 1;
                    }
                    // This is the x component of a 24 px/tick speed toward the player. velocityY
                    // is left at 0, so only the horizontal heading changes.
                    this.velocityX = 6144 * n4 / approxDistance(n4, n5);
                    ++this.params[9];
                    return;
                }
                this.changeState(36, 128);
                if (this.animId == 36 && this.actionPressed) {
                    this.params[9] = 0;
                    this.state = 24;
                    this.velocityX = 0;
                    this.velocityY = 6144;
                    // These flags are set while descending. 0xFFFFFE7E, used in state 25 and in
                    // updateCollision, is the exact complement of 0x181 and clears them again.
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
                if (this.applyStanceBits()) {
                    this.state = 25;
                    this.changeState(11, 128);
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
                            Sprite.anchor.velocityX = (Sprite.anchor.posX - (this.posX + 17920)) * 512 / ((this.params[1] > 1) ? 34560 : 15360 - Sprite.anchor.posY);
                            return;
                        }
                        Sprite.anchor.velocityX = 0;
                        return;
                    }
                }
                break;
            }
            case 25: {
                if (this.animId == 11 && this.actionPressed) {
                    Sprite.spawnGuards();
                    this.changeState(12, 128);
                }
                if (this.animId == 12 && this.actionPressed) {
                    this.state = 26;
                    this.changeState(10, 0);
                    this.velocityX = 0;
                    this.velocityY = -2048;
                    int n6 = (this.params[1] > 3) ? 15 : 37;
                    if (this.params[1] <= 1) {
                        n6 = 38;
                    }
                    Sprite.anchor.changeState(n6, 0);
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
                boolean b = false;
                if (this.params[1] == 1 && this.params[25] == 0) {
                    b = overlapsRect(Sprite.anchor, GameScreen.bounds2);
                } else {
                    b = overlapsRect(this, GameScreen.bounds2);
                }
                // Once the tracked sprite leaves the bounds2 rectangle, the relay to state 27 runs
                // and bit 0 is cleared, so the sprite faces its default way again.
                if (!b) {
                    this.state = 13;
                    this.params[10] = 27;
                    this.changeState(35, 0);
                    this.posY = 50176;
                    this.posX = (this.params[21] + this.params[22]) / 2;
                    if ((this.bits & 0x1) != 0x0) {
                        this.bits ^= 1;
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
                if (sweepOverlap(this, Sprite.anchor) && Sprite.anchor.animId == 38) {
                    Sprite.anchor.changeState(56, 128);
                    createVehicle(1073741824, 7, 5, this.posX >> 8, this.posY >> 8, this.animFrame + 1, 0);
                }
                if (Sprite.anchor.animId == 56 && Sprite.anchor.actionPressed) {
                    Sprite.anchor.changeState(50, 0);
                }
                if (this.velocityY == 0) {
                    if (this.animId == 12 && this.actionPressed) {
                        this.state = 33;
                        this.changeState(10, 0);
                        this.velocityY = 2048;
                        this.velocityX = 0;
                        Sprite.anchor.changeState(38, 0);
                        Sprite.anchor.velocityY = 0;
                        Sprite.anchor.velocityX = 2560;
                        return;
                    }
                    if (sweepOverlap(this, Sprite.player) && Sprite.player.animId == 6) {
                        this.changeState(36, 128);
                        createVehicle(1073741824, 7, 5, this.posX >> 8, this.posY >> 8, this.animFrame + 1, 0);
                    }
                    if (this.animId == 36 && this.actionPressed) {
                        this.state = 34;
                        this.changeState(10, 0);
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
                if (!overlapsRect(this, GameScreen.bounds2)) {
                    this.state = 13;
                    this.params[10] = 27;
                    this.changeState(35, 0);
                    this.posY = 50176;
                    this.posX = (this.params[21] + this.params[22]) / 2;
                    if ((this.bits & 0x1) != 0x0) {
                        this.bits ^= 1;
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
                    // state 12. In update, state 12 starts play on that same animation.
                    Sprite.anchor.state = 5;
                    Sprite.anchor.changeState(57, 128);
                    createVehicle(49, 21, 0, Sprite.anchor.posX >> 8, Sprite.anchor.posY >> 8, 30, 0);
                }
                this.updateCellFlags();
                if (this.applyStanceBits()) {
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
                // Followers wait until the partner reaches state 4, which it enters only after the
                // path is recorded and the minions are spawned.
                if (Sprite.partner.state == 4) {
                    this.state = 4;
                    return;
                }
                break;
            }
            case 4: {
                this.changeState(this.params[0], 0);
                this.bits &= 0xFF7FFFFF;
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
                    // they fall until applyStanceBits reports true.
                    if (this.posY >= Sprite.pathPoints[3 * this.params[1] + 1]) {
                        this.state = 16;
                        this.changeState(24, 128);
                        this.posY = Sprite.pathPoints[3 * this.params[1] + 1];
                        createVehicle(49, 21, 0, this.posX >> 8, (this.posY >> 8) + 0, 30, 0);
                        return;
                    }
                    break;
                } else {
                    this.updateCellFlags();
                    if (this.applyStanceBits()) {
                        this.state = 16;
                        this.changeState(24, 128);
                        this.velocityX = 0;
                        this.velocityY = 0;
                        createVehicle(49, 21, 0, this.posX >> 8, (this.posY >> 8) + 0, 30, 0);
                        return;
                    }
                    break;
                }
            }
            case 16: {
                if (this.animId == 24 && this.actionPressed) {
                    this.state = 32;
                    if (this.params[1] == -1) {
                        short[] args = new short[]{0, 3, 0};
                    }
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
                this.bits |= 0x800000;
                this.posX = 0;
                this.posY = 0;
                boolean b = true;
                // Needs followers to hold five live entries. The last follower to park at state 64
                // removes all five, sets the partner to state 5 and drops the array.
                for (int i = 0; i < 5; ++i) {
                    if (Sprite.followers[i].state != 64) {
                        b = false;
                        break;
                    }
                }
                // once every follower has finished, release them all
                if (b) {
                    // Partner state 5 relays through state 13 to state 27 in updateApproach.
                    Sprite.partner.state = 5;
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
            sprite.markMoving();
            sprite.bits |= 0x40000000;
            Sprite.followers[i] = sprite;
        }
    }

    public final void updateDefeat() {
        switch (this.state) {
            case 1: {
                this.state = 2;
                return;
            }
            case 2: {
                // Guards start only when the partner reaches state 25, the landing that spawns
                // them.
                if (Sprite.partner.state == 25) {
                    this.state = 4;
                    return;
                }
                break;
            }
            case 4: {
                this.changeState(this.params[0], 0);
                this.bits &= 0xFF7FFFFF;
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
                if (GameScreen.currentSprite == null) {
                    return;
                }
                if (!this.overlapsRect(this, GameScreen.currentSprite.bounds)) {
                    this.state = 32;
                    return;
                }
                break;
            }
            case 32: {
                this.state = 64;
                this.bits |= 0x800000;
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
            final Sprite sprite = Sprite.create(59, 30, Sprite.partner.posX >> 8, 280, new short[]{(short) (13 + i), (short) i});
            sprite.markMoving();
            sprite.bits |= 0x800000;
            sprite.bits |= 0x40000000;
            Sprite.followers[i] = sprite;
        }
    }

    public final void updateCollision() {
        switch (this.state) {
            case 0: {
                this.state = 1;
                return;
            }
            case 1: {
                // params[1] is a one-shot command. A value other than -1 becomes the new state and
                // is reset to -1. While it is -1, bit 0x800000 is held set and the sprite waits.
                if (this.params[1] != -1) {
                    this.bits &= 0xFF7FFFFF;
                    this.state = this.params[1];
                    this.params[1] = -1;
                    return;
                }
                this.bits |= 0x800000;
                return;
            }
            case 2: {
                this.posX = Sprite.partner.posX;
                return;
            }
            case 3: {
                switch (Sprite.partner.state) {
                    case 24: {
                        return;
                    }
                    case 23: {
                        this.posX += this.velocityX;
                        if (this.posX < Sprite.partner.posX - 12800) {
                            this.velocityX = 1280;
                            return;
                        }
                        if (this.posX > Sprite.partner.posX + 12800) {
                            this.velocityX -= 1280;
                            return;
                        }
                        // Within 50 px (12800) of the partner, the speed is proportional to the
                        // gap, dx / 10. A gap of 6400 gives 640.
                        this.velocityX = (Sprite.partner.posX - this.posX) * 1280 / 12800;
                        return;
                    }
                    case 25: {
                        if (Sprite.partner.params[25] == 0) {
                            // Descends 2 px per tick to y 134.6 px (34560), then stops and
                            // switches the carrying animation to 49.
                            if (this.posY < 34560) {
                                this.posY += 512;
                                this.posX += this.velocityX;
                            }
                            else {
                                this.posY = 34560;
                                if (this.animId == 15 || this.animId == 37) {
                                    this.changeState(49, 0);
                                }
                                this.velocityY = 0;
                                this.velocityX = 0;
                            }
                            final int n = (Sprite.partner.params[1] > 3) ? 15 : 37;
                            if (sweepOverlap(this, Sprite.player) && (this.animId == n || this.animId == 49)) {
                                Sprite.partner.handleAction(Sprite.player, 0);
                                createVehicle(1073741824, 7, 5, this.posX >> 8, (this.posY >> 8) + 4, this.animFrame + 1, 0);
                            }
                            // When animation 19 or 39 finishes, this sprite lets go: the partner
                            // goes to state 26 with its descend flags cleared and player.linked
                            // set to null.
                            if ((this.animId == 19 || this.animId == 39) && this.actionPressed) {
                                this.changeState(n, 0);
                                Sprite.partner.changeState(10, 0);
                                Sprite.partner.state = 26;
                                Sprite.partner.flags &= 0xFFFFFE7E;
                                Sprite.player.linked = null;
                                this.velocityX = 2560;
                                this.velocityY = 0;
                                Sprite.partner.velocityX = 0;
                                Sprite.partner.velocityY = -2048;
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
                if (this.animId == 57 && this.actionPressed) {
                    Sprite.partner.state = 12;
                    return;
                }
                break;
            }
        }
    }

    public final void spawnSidekick() {
        // Only one anchor may exist. Later calls leave it and animFrame unchanged.
        if (Sprite.anchor != null) {
            return;
        }
        // params[1] = -1 parks the anchor in updateCollision state 1 until it is given a command.
        final Sprite sprite = Sprite.create(60, 30, 0, 0, new short[]{15, -1});
        sprite.markMoving();
        sprite.bits |= 0x800000;
        sprite.bits |= 0x40000000;
        this.animFrame = 19;
        Sprite.anchor = sprite;
    }

    static boolean isPlayerFast() {
        if (Sprite.player.isDriving()) {
            // The driving test compares anchorX2 without abs, while on foot the test uses the
            // speed magnitude. Both thresholds are 26 px/tick (6656).
            if (Sprite.player.anchorX2 >= 6656) {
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
        if (Sprite.player.animId != 226 && Sprite.player.animId != 227 && Sprite.player.animId != 228 && Sprite.player.animId != 230 && Sprite.player.animId != 231 && Sprite.player.animId != 232 && Sprite.player.animId != 233 && (Sprite.player.state != 10 || ((Sprite)Sprite.player).frame != 1) && (this.type != 65542 || this.state != 512)) {
            return false;
        }
        return true;
    }
}
