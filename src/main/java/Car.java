/**
 * Player car. Positions and speeds are fixed point with 8 fractional bits (x << 8), so 5120 is 20
 * px, the cell size used by moveUnit and the ground snaps. Bit 0x1 of moveFlags is the facing bit,
 * set by init when facingLeft; toggleDirection flips it together with pathForward.
 */
final class Car extends Sprite
{

    /**
     * Holds the state that was current before the last setState call on a car of type 0x30000.
     * updateCombo passes it back to setState when a combo ends. setState also reads it right after
     * saving, so a value of 10 there means the car is leaving the combo state.
     */
    int savedState;

    /**
     * Frame value paired with savedState; updateCombo restores both together, and combo poses 230
     * to 232 zero both so the combo then ends in state 0 with frame 0.
     */
    int savedFlags;

    /**
     * Speed cap shared by the accelerateX calls and the pathSpeed clamp. act recomputes it after
     * each state handler: 6656 with power-up 2, 1536 on a ramp path, 3242 otherwise. powerUpTick
     * may raise it during a frame, and the next act call overwrites that.
     */
    int maxSpeed;

    /**
     * Only bit 1 is read here, in act, and it is cleared there once the key for the current facing
     * is released.
     */
    static int driftFlags;

    /**
     * Power-up bitmask tested by hasPowerUp. init sets 0xa (bits 2 and 8) for car 0 and 0x5 (bits
     * 1 and 4) for any other car. In the code shown, bit 1 gates attacks, targeting and the hook;
     * bit 2 gates boosting, the higher speed cap and homing; bit 4 gates the 173 stunt pose and
     * waypoint grabs; bit 8 gates the slide and charge poses.
     */
    static int powerUps;

    /**
     * Packed as pathId << 16 | pathSegment; -1 means none. tryStartStunt stores the cell the car
     * jumps from so trySnapToTrack will not land on that cell again. setState clears it once the
     * car reaches state 0.
     */
    static int takeoffSegment = -1;

    /**
     * Set together with pendingY by setPending and cleared by clearPending; handleAction clears
     * both when it releases a linked type 45 sprite.
     */
    static int pendingX;

    static int pendingY;

    /**
     * Set by launchAtNearestTarget from findTarget and cleared at the start of every act call, so
     * it only holds a target during the frame that aimed the hook.
     */
    static Sprite nearestTarget;

    /**
     * Sprite the car is moving to or hanging from. handleEvent kind 4 sets it for a dash that
     * handleFollow completes, and tryGrabWaypoint sets it for a hang that hangAction completes;
     * both clear it when they finish.
     */
    static Sprite carrier;

    /**
     * dropRings sets this to 1 before each Sprite.create of a ring item.
     */
    public static int spawning = 0;

    /**
     * dropRings copies the ring count params[13] here before it zeroes that count.
     */
    public static int droppedRings = 0;

    /**
     * Frame number of the last attack-key tap seen by updateCombo; 0 means no tap is being timed.
     */
    public static int lastTapFrame;

    /**
     * True when the last two attack-key taps came less than 6 frames apart; updateCombo uses it to
     * chain hits.
     */
    public static boolean quickTap;

    static int inputLock;


    /**
     * Any bit of flag that is set in powerUps makes this true, so a mask with several bits passes
     * if one of them is owned.
     */
    static boolean hasPowerUp(int flag) {
        return (powerUps & flag) != 0;
    }

    /**
     * Clears per-level statics. takeoffSegment goes back to -1 (none), not 0, because 0 is a
     * valid packed segment.
     */
    static void resetStatics() {
        takeoffSegment = -1;
        pendingX = 0;
        nearestTarget = null;
        powerUps = 0;
    }

    /**
     * Initialize car sprite at a start position.
     */
    final void init(int type, int x, int y, boolean facingLeft, int car) {
        // Four bound values filled by computeBounds; posY + bounds[3] is used throughout as the
        // bottom of the car.
        bounds = new int[4];

        // A new car starts in state 0 with frame 0, so none of setState's path handling runs here.
        state = 0;
        frame = 0;
        moveFlags &= 0xdfffffff;
        // Bit 0x800000 makes draw return without drawing, so clearing it shows the car.
        moveFlags &= ~0x800000;
        moveFlags |= 0x02000000;
        if(facingLeft) {
            moveFlags |= 0x1;
        } else {
            moveFlags &= ~0x1;
        }
        moveFlags |= 0xc0000000;
        flags |= 0x100800;
        code |= 4;
        code &= ~8;
        // Tile and pixel coordinates become fixed point here: x = 12 gives posX 3072.
        posX = x << 8;
        posY = y << 8;
        // act restores layer 20 every frame after its pin and cheat checks.
        layer = 20;
        this.type = type;

        // Slots used in this class: 0 and 1 velocity at frame start, 4 action at takeoff, 5 jump
        // key, 8 crouch key, 9 boost on release, 10 pin flag, 11 and 12 position at frame start,
        // 13 rings, 14 retries, 15 energy, 17 hit blink, 18 death flag, 20 block health, 22 pulled
        // toward 2000 on hits, 23 hang angle, 24 absorbs one hit, 25 palette countdown, 26 combo
        // counter, 27 set to 2 or 5 by combo hits, 28 and 29 homing point, 30 forced-forward
        // timer.
        params = new int[31];
        // Retries left. State 20 spends one per restart and calls showGameOver once this reaches
        // 0.
        params[14] = 3;
        // Ring count; dropRings scatters items for it and resets it to 0 when the car is hit.
        params[13] = 0;
        // Energy: 30 for car 0, 60 for any other car. Attack chains cost 5, the air stomp 20, and
        // each powerUpTick call 1.
        if(car == 0) {
            params[15] = 30;
        } else {
            params[15] = 60;
        }
        params[16] = 0;
        // Block health. drainHealth lowers it while inside a block, and idleAction and airAction
        // refill it to 20000 outside one.
        params[20] = 20000;
        params[21] = 7680;
        // handleAction moves this a quarter of the way toward 2000 on each hit: 5000 becomes 4250,
        // then 3688.
        params[22] = 5000;

        // One shared probe sprite is created on first use and then reused.
        if(probe == null) {
            probe = new Sprite();
        }
        GameScreen.addLevelActor(this);
        activate();

        // Car 0 gets power-ups 2 and 8, any other car 1 and 4.
        if(car == 0) {
            powerUps = 0xa;
        } else {
            powerUps = 0x5;
        }
        // cellFlags[2][0] is the ground column: low nibble = number of floor tiles, 0x10 = landing
        // floor, 0x20 = abort.
        cellFlags = new byte[3][8];
    }

    /** Is the car driving on a road path? */
    public final boolean isDriving() {
        // States 1 and 2 are the two path states; moveUnit and trySnapToTrack pick 2 for a
        // straight path (flags low nibble 1) whose cell lacks 0x1000, and 1 for the rest.
        return state == 1 || state == 2;
    }

    /**
     * pathId < 0 means not on a path, and getCurveValue must not be asked about that index.
     */
    private boolean onBoostTile() {
        if(pathId < 0) {
            return false;
        }
        // Boost cells carry bit 0x200 in their curve value; they only count while the car is
        // driving.
        if(isDriving() && (getCurveValue(pathId, pathSegment) & 0x200) != 0) {
            return true;
        }
        return false;
    }

    /** Is the current tile a corner tile? */
    final boolean onCorner() {
        // Reads the curve value of the current cell with no pathId check, so it is only meaningful
        // while pathId names a path.
        if((getCurveValue(pathId, pathSegment) & 0x100) != 0) {
            return true;
        }
        return false;
    }

    /** Does the next cell exist and is corner? */
    final boolean nextCellIsCorner() {
        // The next cell depends on travel direction: pathForward moves up the path, otherwise down.
        // Out-of-range neighbours count as "no corner".
        int nextIndex = pathSegment;
        if(pathForward) {
            nextIndex++;
        } else {
            nextIndex--;
        }
        if(nextIndex >= 0 && nextIndex < getPathSize(pathId)) {
            if((getCurveValue(pathId, nextIndex) & 0x100) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean onBridge() {
        // Path flag 0x1000 marks bridges: idleAction drops the car off them below 4505 horizontal
        // speed, and trySnapToTrack lands on them only at or above that speed with mostly
        // horizontal motion.
        if(isDriving() && (getPathFlags(pathId) & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    private boolean onRamp() {
        // Path flag 0x800 marks ramps: act caps speed at 1536 on them, and trySnapToTrack lands
        // only a falling car whose height span overlaps a segment's box.
        if(isDriving() && (getPathFlags(pathId) & 0x800) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves the car along its path; if it stays on the same segment, the action is picked again
     * for the new position.
     */
    public final void moveAlongPath() {
        // Packs the path slot as pathId << 16 + pathSegment so one compare shows whether followPath
        // moved the car to another cell.
        int before = pathId << 16;
        before += pathSegment;
        // followPath moves by pathSpeed and may change pathId and pathSegment, which the packed
        // value before it is compared with.
        followPath(pathSpeed, 0);
        if(before == (pathId << 16) + pathSegment) {
            // No progress, so reselect the action. lookupAction writes moveFlags into
            // scratch[0] on entry, and that value is put back next.
            setAnimation(lookupAction(currentAnimation), 14);
            moveFlags = scratch[0];
        }
    }

    /**
     * Per-frame update of the player car.
     */
    final void act() {
        // Interactions run before the timers tick and before the start-of-frame snapshot is taken.
        tryInteract();

        // Hit invulnerability frames (25 after a hit). draw skips drawing on odd values, so
        // the car blinks.
        if(params[17] > 0) {
            params[17]--;
        }
        if(params[25] > 0) {
            params[25]--;
        }

        // setTimer countdown; while positive, isForwardKeyDown reports the forward key as held.
        if(params[30] > 0) {
            params[30]--;
        }

        // Snapshot at frame start: driveOnRoad reads params[0] for the direction of motion, and
        // the pin below restores params[11] and params[12].
        params[0] = velocityX;
        params[1] = velocityY;
        params[11] = posX;
        params[12] = posY;

        // moveUnit advances along the path from pathX and pathY, so both start each frame at the
        // car's position.
        pathX = posX;
        pathY = posY;

        nearestTarget = null;

        // Cheat 0 moves the car one 20 px cell per frame for each held key (0x1010 lowers posX,
        // 0x2040 raises it, 0x404 lowers posY, 0x900 raises it), forces state 0 and skips all
        // physics.
        if(GameScreen.isCheatOn(0)) {
            if(GameScreen.isKey(0x1010, true)) {
                posX -= 5120;
            }
            if(GameScreen.isKey(0x2040, true)) {
                posX += 5120;
            }
            if(GameScreen.isKey(0x404, true)) {
                posY -= 5120;
            }
            if(GameScreen.isKey(0x900, true)) {
                posY += 5120;
            }
            computeBounds();
            state = 0;
            return;
        }
        // pinPosition pins the car at the snapshot taken above for as long as params[10]
        // stays 1.
        if(params[10] == 1) {
            posX = params[11];
            posY = params[12];
            return;
        }

        layer = 20;

        // While driftFlags bit 1 is on and the key for the current facing stays down, a held key
        // (0x2000 or 0x1000) is injected into keysHeld. Releasing it clears the bit and 0x1000.
        if((driftFlags & 1) != 0) {
            // The key checked is 0x8 while facing right and 0x2 while facing left.
            if((GameScreen.isKey(0x8, true) && (moveFlags & 0x1) == 0) || ((GameScreen.isKey(2, true) && (moveFlags & 0x1) != 0))) {
                if((moveFlags & 0x1) == 0) {
                    GameScreen.keysHeld |= 0x2000;
                } else {
                    GameScreen.keysHeld |= 0x1000;
                }
            } else {
                driftFlags &= ~0x1;
                GameScreen.keysHeld &= ~0x1000;
            }
        }

        // State 20 is terminal: boost timers are cleared, and on animationEnded either one retry is
        // spent to re-enter a screen state or showGameOver runs when none are left.
        if(state == 20) {
            // Mask 0xfdffffff clears moveFlags bit 0x02000000, which init sets.
            moveFlags &= 0xfdffffff;
            params[25] = 0;
            params[24] = 0;
            if(animationEnded) {
                // With the default 3 retries, restarts happen with 3, 2 and 1 left, and the fourth
                // time this state ends reaches showGameOver.
                if(params[14] > 0) {
                    int remaining = params[14];
                    // The restart argument is 0 on levels with a smooth camera and 1 on the rest.
                    if(GameScreen.hasSmoothCamera(GameScreen.currentLevel)) {
                        GameScreen.restartLevel(0);
                    } else {
                        GameScreen.restartLevel(1);
                    }
                    remaining--;
                    player.params[14] = remaining;
                    return;
                } else {
                    GameScreen.showGameOver();
                    return;
                }
            }
            return;
        }

        // Ground column bit 0x20 sends the car into state 20 through abortMission and skips the
        // rest of the frame.
        if(checkDeathFloor()) {
            return;
        }

        // Each handler reads input and picks state and animation; applyState below then moves the
        // speed for whatever state results, so a state change made in a handler takes effect in
        // the same frame.
        switch(state) {
            case 1:
            case 2:
                runAction();
                break;
            case 0:
                idleAction();
                break;
            case 10:
                updateCombo(false);
                break;
            case 16:
                airAction();
                break;
            case 3:
                rideAction();
                break;
            case 7:
                swingAction();
                break;
            case 5:
                hangAction();
                break;
            case 11:
                handleFollow();
                break;
            case 19:
                hurtAction();
                break;
            default:
                break;
        }

        // With power-up 2 the cap is 6656 on or off a path; without it ramp paths cap at 1536 and
        // everything else at 3242.
        if(hasPowerUp(2)) {
            if(isDriving()) {
                maxSpeed = 6656;
            } else {
                maxSpeed = 6656;
            }
        } else {
            if(onRamp()) {
                maxSpeed = 1536;
            } else {
                maxSpeed = 3242;
            }
        }

        applyState();
        player.clampPosition();
    }

    /**
     * Set the movement state and its frame flags.
     */
    public final void setState(int state, int frame) {
        // 196608 is 0x30000, the same type tested below. The outgoing state and frame are saved so
        // updateCombo can restore them when its combo ends.
        if(type == 196608) {
            savedState = this.state;
            savedFlags = this.frame;
        }
        this.state = state;
        this.frame = frame;
        if(type == 0x30000) {
            // States with the sign bit set never clear the path link here. Leaving the path sets
            // code bits 0x70 and pathId -1.
            if(!player.isDriving() && (this.state & 0x80000000) == 0) {
                code |= 0x70;
                pathId = -1;
            } else {
                code &= ~0x70;
                // Still on a path: boost cells raise pathSpeed to at least 1536 and show 69,
                // bridges show 68, ramps 240, and a car leaving the combo state (savedState 10,
                // saved just above) goes back to animation 0.
                if(onBoostTile()) {
                    if(pathSpeed < 1536) {
                        pathSpeed = 1536;
                    }
                    setAnimation(69, 14);
                } else if(onBridge()) {
                    setAnimation(68, 14);
                } else if(onRamp()) {
                    setAnimation(240, 0);
                } else if(savedState == 10) {
                    setAnimation(0, 0);
                }
            }
            if(this.state == 0) {
                takeoffSegment = -1;
            }
        }
    }

    private void applyState() {
        // States 1 and 2 use path speed, 16 air physics, 0 and 3 horizontal ground speed. State 7
        // zeroes velocity because the swing places the car; states without a case keep their
        // velocity untouched here.
        switch(state) {
            case 1:
            case 2:
                driveOnRoad();
                break;
            case 16:
                driveOffRoad();
                break;
            case 0:
            case 3:
                driveNormal();
                break;
            case 7:
                velocityX = 0;
                velocityY = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether speed may still rise in the current gear and shifts the gear pose as a side
     * effect: idle poses 0, 10 and 11 start gear 2 once moving, 2 shifts up at 2048, 3 at 5632,
     * and 3 and 4 shift down below those limits unless forward is held.
     */
    private boolean canAccelerate(int speed) {
        boolean allow = false;
        int startAction;
        int action = startAction = currentAnimation;

        boolean forwardHeld = isForwardKeyDown(true);
        if(isDriving()) {
            // Slope variants, for example 26 to 33, fold to their base gear so the ladder below
            // applies to them.
            action = mapAction(currentAnimation);
        }
        switch(action) {
            case 0:
            case 10:
            case 11:
                if(speed != 0) {
                    setAnimation(2, 14);
                    allow = true;
                }
                break;
            case 12:
            case 13:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
                allow = true;
                break;
            case 2:
                if(speed >= 2048) {
                    setAnimation(3, 14);
                } else {
                    allow = true;
                }
                break;
            case 3:
                if(speed >= 5632) {
                    setAnimation(4, 14);
                } else if(speed < 2048 && !forwardHeld) {
                    setAnimation(2, 14);
                } else {
                    allow = true;
                }
                break;
            case 4:
                if(speed < 5632 && !forwardHeld) {
                    setAnimation(3, 14);
                } else {
                    allow = true;
                }
                break;
            case 239:
                allow = true;
                break;
            case 240:
                if(speed != 0) {
                    setAnimation(239, 10);
                    allow = true;
                }
                break;
            case 6:
                if(speed < 512 && !forwardHeld) {
                    setAnimation(2, 14);
                } else {
                    allow = true;
                }
                break;
            case 68:
                allow = true;
                break;
            case 69:
                // Action 69 only keeps accelerating below the current cap.
                if(speed < this.maxSpeed) {
                    allow = true;
                }
                break;
            // These base actions and 182 refuse acceleration at once, without the retry below.
            case 82:
            case 95:
            case 108:
            case 121:
            case 134:
            case 147:
            case 182:
                return false;
            default:
                break;
        }
        // A shift changed currentAnimation without allowing acceleration, so evaluate once more under the
        // new action. The thresholds match across gears, so one speed settles on one gear.
        if(!allow && startAction != currentAnimation) {
            // For speed 3000 in gear 2, gear 3 is set and allow stays false, so the retry under
            // gear 3 finds 2048 <= 3000 < 5632 and allows.
            return canAccelerate(speed);
        }
        return allow;
    }

    /**
     * Horizontal speed control for states 0 and 3. Turn and attack poses 12, 13, 199 and 200 take
     * a fixed accelerateX rate (672 with power-up 2, else 160) and ignore input; other poses pass
     * through canAccelerate and then pick a rate from the keys held.
     */
    private void driveNormal() {
        if(currentAnimation == 12 || currentAnimation == 13 || currentAnimation == 199 || currentAnimation == 200) {
            if(hasPowerUp(0x2)) {
                accelerateX(672, false, true, maxSpeed);
            } else {
                accelerateX(160, false, true, maxSpeed);
            }
            return;
        }
        if(canAccelerate(Math.abs(velocityX))) {
            if(!isAttackState(currentAnimation)) {
                if((hasPowerUp(1)) && GameScreen.isKey(0x4020, true)) {
                    startAttack();
                }
            }
            // Forward uses rate 192 up to maxSpeed. Back in pose 6 uses 192 capped at 5324;
            // otherwise it stops gear 2, flips an attack, or starts a turn through reverseNormal.
            if(isForwardKeyDown(true)) {
                this.accelerateX(192, true, true, maxSpeed);
            } else if(isBackKeyDown(true)) {
                if(currentAnimation == 6) {
                    this.accelerateX(192, false, true, 5324);
                } else {
                    if(currentAnimation == 2) {
                        setAnimation(0, 0);
                    }
                    if(isAttackState(currentAnimation)) {
                        toggleDirection();
                    } else if(currentAnimation != 2) {
                        reverseNormal();
                    }
                }
            } else if(velocityX > 6656) {
                this.accelerateX(128, false, true, maxSpeed);

            } else if(currentAnimation != 6 && (currentAnimation == 2 || currentAnimation == 3)) {
                this.accelerateX(336, false, true, maxSpeed);
            } else {
                this.accelerateX(192, false, true, maxSpeed);
            }
        }

        // After this, velocity never points against the facing bit: facing left with velocityX 300
        // gives 0.
        if((moveFlags & 0x1) != 0 && velocityX > 0) {
            velocityX = 0;
        }
        if((moveFlags & 0x1) == 0 && velocityX < 0) {
            velocityX = 0;
        }
    }

    /**
     * Decides whether the current cell is too steep to brake or rest on; dx and dy below are the
     * segment's extents in pixels.
     */
    private boolean isTooSteep() {
        if(pathId < 0) {
            return false;
        }
        int curve;
        if(((curve = getCurveValue(pathId, pathSegment)) & 0x8000) != 0) {
            return true;
        }
        loadSegment(pathId, pathSegment);

        int dx = Math.abs(segStartX - segEndX) >> 8;
        int dy = Math.abs(segStartY - segEndY) >> 8;

        if((getPathFlags(pathId) & 0xf) == 1 && (getCurveValue(pathId, pathSegment) & 0x1000) == 0) {
            // On straight paths whose cell lacks 0x1000, 0x400 cells are not steep on the half of
            // the segment picked by the order of its end Y values; elsewhere they are steep when
            // the rise is at least half the run, so dx 40 and dy 20 is steep.
            if((curve & 0x400) != 0) {
                if(((segStartY > segEndY && posX > (segStartX + segEndX) / 2) || (segStartY < segEndY && posX < (segStartX + segEndX) / 2))) {
                    return false;
                }
                if(dy >= dx / 2) {
                    return true;
                }
            } else {
                // Other such cells are steep when lookupAction(2) returns a slope variant rather
                // than plain 2, which happens when dy exceeds dx, the segment is vertical or the
                // cell is curved. lookupAction also overwrites scratch[0].
                if(lookupAction(2) != 2) {
                    return true;
                }
            }
        } else {
             // Other paths compare the angle from atan2(dx, dy), in the argument order shown,
             // against 50 degrees.
             if(GameScreen.angleToDeg(GameScreen.atan2(dx, dy)) >= 50) {
                return true;
             }
        }
        return false;
    }

    /**
     * True only for angles strictly between 40 and 50 degrees, or for 0x8000
     * segments.
     */
    private boolean isDiagonalSlope() {
        if((getCurveValue(pathId, pathSegment) & 0x8000) != 0) {
            return true;
        }
        loadSegment(pathId, pathSegment);

        {
                int angle;
                if((angle = GameScreen.angleToDeg(GameScreen.atan2(Math.abs(segStartX - segEndX) >> 8, Math.abs(segStartY - segEndY) >> 8))) > 40 && angle < 50) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Starts a turn or skid with a sound: with power-up 1 and a target behind the car
     * (findTarget(false, false)) it uses 200, otherwise 13 at speed 5632 or more and 12 below;
     * idleAction flips the car when 200 ends.
     */
    private void reverseNormal() {
        if(currentAnimation != 13 && currentAnimation != 12 && currentAnimation != 199 || currentAnimation != 200) {
            GameScreen.playSound(1, 12, false);
            if(hasPowerUp(1) && findTarget(false, false) != null) {
                setAnimation(200, 14);
                return;
            }

            if(getSpeed() >= 5632) {
                setAnimation(13, 14);
            } else {
                setAnimation(12, 14);
            }
        }
    }

    /**
     * 200 is a turn pose and is left out here, though several checks elsewhere group it with 12
     * and 13.
     */
    private static boolean isAttackState(int action) {
        return action == 199 || action == 201 || action == 202 || action == 203;
    }

    /**
     * Does not restart during an attack, during ramp drive 239 or during a turn pose.
     */
    private void startAttack() {
        if(!isAttackState(currentAnimation) && currentAnimation != 239 && currentAnimation != 13 && currentAnimation != 12 && currentAnimation != 199 && currentAnimation != 200) {
            setAnimation(199, 14);
            GameScreen.playSound(1, 12, false);
        }
    }

    /**
     * Frames of forced forward input; act counts params[30] down once per frame.
     */
    public final void setTimer(int val) {
        params[30] = val;
    }

    public final boolean isBackKeyDown(boolean held) {
        if(isDriving()) {
            // On a path, the back key is taken relative to pathForward, so the key pair swaps
            // when the travel direction flips.
            if(!pathForward && GameScreen.isKey(0x2040, true) || (pathForward && GameScreen.isKey(0x1010, true))) {
                return true;
            }
            return false;
        } else {
            return super.isBackKeyDown(held);
        }
    }

    public final boolean isForwardKeyDown(boolean held) {
        // The setTimer countdown reports the forward key as held whatever is pressed or underfoot.
        if(params[30] > 0) {
            return true;
        }
        if(isDriving()) {
            if((pathForward && GameScreen.isKey(0x2040, true)) || (!pathForward && GameScreen.isKey(0x1010, true))) {
                return true;
            }
            return false;
        } else {
            return super.isForwardKeyDown(held);
        }
    }

    /**
     * Path speed is pathSpeed, never negative; direction comes from pathForward. Paths flagged 0x2000
     * hold a fixed 5120 and skip all input.
     */
    private void driveOnRoad() {
        // Paths flagged 0x2000 also skip all the gear and pose handling below.
        if((getPathFlags(pathId) & 0x2000) != 0) {
            pathSpeed = 5120;
            return;
        }

        int step;
        int maxStep;
        // Corners always take input, even when the gear ladder refuses.
        boolean canAccel = canAccelerate(pathSpeed);

        if(onCorner()) {
            canAccel = true;
        }

        if(canAccel) {
            boolean invertKeys = false;

            // On 0x8000 cells the roles of forward and back are inverted.
            if((getCurveValue(pathId, pathSegment) & 0x8000) != 0) {
                invertKeys = true;
            }

            int maxStep2;
            int facingRight = (moveFlags & 0x1) == 0 ? 1 : 0;
            // Direction of motion comes from params[0], the velocityX saved at the start of act.
            boolean movingRight = params[0] > 0;
            boolean speedUp = isForwardKeyDown(true);
            boolean slowDown = isBackKeyDown(true);
            // Forward speeds up when stopped or moving the way the car faces; moving against the
            // facing it brakes instead. Example: facing right with params[0] = -200, forward gives
            // speedUp false and slowDown true.
            if(speedUp) {
                speedUp = params[0] == 0 ? true : facingRight != 0 ? movingRight : !movingRight;
                if(invertKeys) {
                    speedUp = !speedUp;
                }
                slowDown = !speedUp;
            } else if(slowDown) {
                if(frame != 2) {
                    if(params[0] == 0) {
                        speedUp = false;
                    } else if(facingRight != 0) {
                        speedUp = !movingRight;
                    } else {
                        speedUp = movingRight;
                    }

                    if(invertKeys) {
                        speedUp = !speedUp;
                    }
                    slowDown = !speedUp;
                }
            }
            // Because pathSpeed is unsigned along the path, the key roles swap unless both the
            // current segment and segment 0 run toward larger X. Vertical current segments and
            // 0x8000 cells are not swapped. loadSegment(pathId, 0) overwrites the segment fields,
            // so currentReversed is taken first.
            if((speedUp || slowDown)) {
                if(!invertKeys) {
                    loadSegment(pathId, pathSegment);
                    if(segStartX != segEndX) {
                        boolean currentReversed = segStartX > segEndX;
                        loadSegment(pathId, 0);
                        if(currentReversed != (segStartX > segEndX) || segStartX > segEndX) {
                            boolean swap = speedUp;
                            speedUp = slowDown;
                            slowDown = swap;
                        }
                    }
                }
            }

            if(!isAttackState(currentAnimation)) {
                if(hasPowerUp(1) && GameScreen.isKey(0x4020, true)) {
                    startAttack();
                }
            }

            // Speed-up rates: 512 on 0x800 cells that are not corners, 332 on boost cells, 384
            // elsewhere.
            maxStep2 = 512;
            maxStep = 384;
            step = 332;

            if(speedUp) {
                if((getCurveValue(pathId, pathSegment) & 0x800) != 0 && !onCorner()) {
                    pathSpeed += maxStep2;
                } else if((getCurveValue(pathId, pathSegment) & 0x200) != 0) {
                    pathSpeed += step;
                } else {
                    pathSpeed += maxStep;
                }
            } else if(isDriving() && ((getCurveValue(pathId, pathSegment) & 0x200) == 0)) {
                if(currentAnimation == 13 || currentAnimation == 12 || currentAnimation == 199 || currentAnimation == 200) {
                    if(hasPowerUp(2)) {
                        pathSpeed -= 0x2a0;
                    } else {
                        pathSpeed -= 0xa0;
                    }
                } else if(slowDown) {
                    if(currentAnimation == 6) {
                        pathSpeed -= 896;
                    } else {
                        if(onCorner()) {
                            pathSpeed -= 1152;
                        } else if(onRamp()) {
                            pathSpeed -= 768;
                        } else if(isAttackState(currentAnimation)) {
                            System.out.println("turn!!!!!!!!!!!!!!!!!!");
                            toggleDirection();
                            pathSpeed = 384;
                            return;
                        } else if(!isTooSteep()){
                            reverseNormal();
                        }
                    }
                } else if(pathSpeed > 6656) {
                    pathSpeed -= 128;
                } else if(frame == 2) {
                    if(!isTooSteep()) {
                        pathSpeed -= 256;
                    }
                } else if(!isTooSteep()) {
                    if(currentAnimation == 2 || currentAnimation == 3) {
                        pathSpeed -= 336;
                    } else if(onCorner()) {
                        pathSpeed -= 768;
                    } else {
                        if(onRamp()) {
                            pathSpeed -= 256;
                        } else {
                            pathSpeed -= 512;
                        }
                    }
                }
            }

            // pathSpeed stays in 0 to maxSpeed after key handling.
            if(pathSpeed < 0) {
                pathSpeed = 0;
            }
            if(pathSpeed > maxSpeed) {
                pathSpeed = maxSpeed;
            }

            // These poses keep the speed set above without the slope term; 239 drops to the ramp
            // stop pose 240 at speed 0.
            if(currentAnimation == 13 || currentAnimation == 12 || currentAnimation == 199 || currentAnimation == 200 || currentAnimation == 240) {
                return;
            } else if(currentAnimation == 239) {
                if(pathSpeed == 0) {
                    setAnimation(240, 0);
                }
                return;
            }
        }

        // Nothing below applies once the car is off a path.
        if(!isDriving()) {
            return;
        }
        // Slope term from computeSlopeAccel, skipped in idle poses 0, 10 and 11 unless moving or
        // on a boost cell. A positive term is multiplied by 6 while velocityY >= 0 outside frame
        // 2: slopeAccel 100 adds 600.
        if(currentAnimation != 0 && currentAnimation != 10 && currentAnimation != 11 && (pathSpeed != 0 || (getCurveValue(pathId, pathSegment) & 0x200) != 0)) {
            step = this.slopeAccel;
            if(velocityY >= 0 && step > 0 && frame != 2) {
                step *= 6;
            }
            pathSpeed += step;
        }
        if(pathSpeed < 0) {
            pathSpeed = 0;
        }
        if(pathSpeed > maxSpeed) {
            pathSpeed = maxSpeed;
        }

        // Slow cases: below 1536, or below 4505 on a bridge path. A stopped car on a boost cell
        // turns round and restarts at 384.
        if(pathSpeed < 1536 || (pathSpeed < 4505 && (getPathFlags(pathId) & 0x1000) != 0)) {
            if((getCurveValue(pathId, pathSegment) & 0x200) != 0) {
                if(pathSpeed == 0) {
                    toggleDirection();
                    pathSpeed += 384;
                    return;
                }
            } else if(((getCurveValue(pathId, pathSegment) & 0x8000) != 0 || (getCurveValue(pathId, pathSegment) & 0x100) != 0)
                        && (velocityY <= 0 || (getCurveValue(pathId, pathSegment) & 0x100) != 0)) {
                            loadSegment(pathId, pathSegment);
                            if(Math.abs(segStartX - segEndX) * 4 > Math.abs(segStartY - segEndY)) {
                                // computeLaunchVelocity leaves velocities in scratch[0] and
                                // scratch[1]. Horizontal speed keeps 3/4 unless that is under 768:
                                // scratch[0] 800 gives 600, so 800 is kept. Corners drop it to 0.
                                computeLaunchVelocity(2560, pathId, pathSegment);
                                velocityX = scratch[0] * 3 / 4;
                                if(Math.abs(velocityX) < 768) {
                                    velocityX = scratch[0];
                                }
                                if(onCorner()) {
                                    velocityX = 0;
                                }
                                velocityY = scratch[1];
                                // Frame 192 is 0x40 | 0x80, which driveOffRoad treats as no
                                // steering after gravity; the position moves by the middle of the
                                // horizontal bounds and by the bottom bound.
                                setState(16, 192);
                                params[4] = 0;
                                posX += (bounds[0] + bounds[2]) / 2;
                                posY += bounds[3];
                                setAnimation(9, 14);
                    // pathId -1 marks "no path" for every path query after this.
                    pathId = -1;
                                return;
                            }
            }
        }

        // At rest, a reversed traversal (frame 2) ends by flipping pathForward back and showing
        // pose 0.
        if(pathSpeed == 0) {
            if(frame == 2) {
                pathForward = !pathForward;
                setAnimation(0, 0);
            }

            frame = 0;

            boolean adjust = true;
            // On a too-steep segment the car slides: with negative slopeAccel, back turns the car,
            // otherwise pathForward flips and it rolls at 1536 in reversed traversal; with
            // slopeAccel >= 0 it goes on at 1024. The facing-based direction below is then
            // skipped.
            if(isTooSteep()) {
                if(this.slopeAccel < 0) {
                    if(isBackKeyDown(true)) {
                        toggleDirection();
                        return;
                    }
                    pathForward = !pathForward;
                    computeSlopeAccel();
                    pathSpeed = 1536;
                    frame = 2;
                } else {
                    computeSlopeAccel();
                    pathSpeed = 1024;
                }
                adjust = false;
            } else if(currentAnimation == 11 || currentAnimation == 10
                        || currentAnimation == 0
                        || currentAnimation == 6
                        || currentAnimation == 7
                        || currentAnimation == 15
                        || currentAnimation == 179 || currentAnimation == 178 || currentAnimation == 177 || currentAnimation == 182
                        || (currentAnimation >= 183 && currentAnimation <= 196) || currentAnimation == 197 || currentAnimation == 198 || currentAnimation == 199 || currentAnimation == 200 || currentAnimation == 201 || currentAnimation == 202 || currentAnimation == 203
                        || currentAnimation == 240 || currentAnimation == 239) {
            } else if(isDiagonalSlope()) {
                setAnimation(lookupAction(10), 256);
            } else {
                setAnimation(0, 256);
            }

            if(adjust) {
                // pathForward comes from isDirectionClear for the current facing.
                pathForward = isDirectionClear(pathId, pathSegment, 0, 0, (moveFlags & 0x1) == 0);
            }
        }
    }

    /**
     * Air physics for state 16, driven by frame bits. Unless 0x100 is set, gravity adds 512 per
     * frame, 1024 with bit 0x1 and 1280 with 0x2; inside a block (0x8000) these become 409, 819
     * and 1024. Bit 0x10 applies gravity and skips steering.
     */
    private void driveOffRoad() {
        int speed;
        int speedX;

        if((frame & 0x100) == 0) {
            int step = 512;
            int step2 = 1024;
            int step3 = 1280;

            if((frame & 0x8000) != 0) {
                step = 409;
                step2 = 819;
                step3 = 1024;
            }

            if((frame & 0x1) != 0) {
                velocityY += step2;
            } else if((frame & 0x2) != 0) {
                velocityY += step3;
            } else if((frame & 0x10) != 0) {
                velocityY += step;
                return;
            } else {
                velocityY += step;
            }
        }

        // With both 0x40 and 0x80 set there is no steering at all.
        if((frame & 0xc0) == 0xc0) {
            return;
        }

        int action = mapAction(currentAnimation);
        speed = 1792;
        // Gear 4 lifts the cap of the no-key and back-key cases to 0x7f7f7f7f.
        if(action == 4) {
            speed = 0x7f7f7f7f;
        }

        // Steering only counts the key group on the side the car faces.
        boolean holdingRight = ((moveFlags & 0x1) == 0 && GameScreen.isKey(0x2248, true));
        boolean holdingLeft = (((moveFlags & 0x1) != 0 && GameScreen.isKey(0x1092, true)));

        // No steering while rising with 0x40, falling with 0x80, or in stomp pose 181.
        if(((frame & 0x40) != 0 && velocityY <= 0)
            || ((frame & 0x80) != 0 && velocityY >= 0)
            || action == 181) {
        } else if(holdingRight || holdingLeft) {
            // Forward steering is 768 per call, 128 while rising with 0x4000, capped at 1792.
            speedX = 768;
            if((frame & 0x4000) != 0 && velocityY < 0) {
                speedX = 128;
            }
            accelerateX(speedX, true, false, 1792);
        } else {
            // Back uses 768 up to the gear cap; with no key the car drifts at 128 unless frame bit
            // 0x4 or 0x200 is set.
            if(isBackKeyDown(true)) {
                accelerateX(768, false, false, speed);
            } else if((frame & 0x204) == 0){
                accelerateX(128, false, true, speed);
            }
        }

   }

    public final void computeSlopeAccel() {
        // Base 512, 384 on straight paths (state 2), 2560 on 0x4000 cells and 0 on corners;
        // computeSteer then scales it by the slope of the current segment and signs it by
        // direction.
        int turnRate = 512;

        if(state == 2) {
            turnRate = 384;
        }
        if((getCurveValue(pathId, pathSegment) & 0x4000) != 0) {
            turnRate = 2560;
        }
        if(onCorner()) {
            turnRate = 0;
        }

        slopeAccel = computeSteer(pathId, pathSegment, turnRate, pathForward);
    }

    private static int computeSteer(int path, int segment, int turnRate, boolean alignedVar) {
        // Flat segments give 0 and vertical ones the full rate, negated when startHigher differs
        // from alignedVar. Otherwise the rate is scaled by dy over length in pixels: 512 with dx
        // 30 px and dy 40 px gives about 512 times 40 / 50, near 409.
        loadSegment(path, segment);
        if(segStartY == segEndY) {
            return 0;
        }
        if(segStartX == segEndX) {
            boolean startHigher = segStartY < segEndY;
            if(startHigher ^ alignedVar) {
                turnRate = -turnRate;
            }
            return turnRate;
        }

        int dx = Math.abs(segStartX - segEndX);
        int dy = Math.abs(segStartY - segEndY);

        turnRate *= dy >> 8;
        int scaledRate = turnRate / (approxDistance(dx, dy) >> 8);

        // Curve types 1 and 3 negate when the X order test differs from alignedVar, 2 and 4 with
        // the opposite X order; other types return the value unsigned.
        switch(getCurveType(path, segment)) {
            case 1:
            case 3:
                if(segStartX < segEndX ^ alignedVar) {
                    scaledRate = -scaledRate;
                }
                return scaledRate;
            case 2:
            case 4:
                if(segStartX > segEndX ^ alignedVar) {
                    scaledRate = -scaledRate;
                }
                return scaledRate;
        }
        return scaledRate;
    }


    public static int mapAction(int action) {
        // Folds slope and pose variants back to base actions: 17 to 24 give 2, 26 to 33 give 3, 35
        // to 42 give 4, 44 to 51 give 6, 70 to 77 give 69, and six 12-wide ranges between 83 and
        // 159 give 4, so 30 gives 3. Values between the ranges, such as 25, 82 and 95, come back
        // unchanged.
        if(action >= 17 && action <= 24) {
            return 2;
        } else if(action >= 26 && action <= 33) {
            return 3;
        } else if(action >= 35 && action <= 42) {
            return 4;
        } else if(action >= 44 && action <= 51) {
            return 6;
        } else if(action >= 70 && action <= 77) {
            return 69;
        } else if(action >= 83 && action <= 94) {
            return 4;
        } else if(action >= 96 && action <= 107) {
            return 4;
        } else if(action >= 135 && action <= 146) {
            return 4;
        } else if(action >= 109 && action <= 120) {
            return 4;
        } else if(action >= 122 && action <= 133) {
            return 4;
        } else if(action >= 148 && action <= 159) {
            return 4;
        }
        return action;
    }

    private void idleAction() {
        // 0x900 is the key the cheat in act adds to posY on; 128 and 512 are the other two crouch
        // keys checked below.
        boolean keyDown = GameScreen.isKey(0x900, true);
        boolean keyDownLeft = GameScreen.isKey(128, true);
        boolean keyDownRight = GameScreen.isKey(512, true);

        // A negative animation is replaced with pose 0 before any dispatch.
        if(currentAnimation < 0) {
            setAnimation(0, 0);
        }

        // linked is dropped as soon as it stops supporting the car.
        if(linked != null && !linked.supports(this, false)) {
            linked = null;
        }

        int action = currentAnimation;
        // Holding the attack key feeds powerUpTick at the held rate 8192, except while hurt (state
        // 19); powerUpTick itself returns at once without power-up 2.
        if(GameScreen.isKey(0x4020, true) && state != 19) {
            powerUpTick(8192);
        }

        // On a path, slope variants fold to base actions so the checks below match them.
        if(this.isDriving()) {
            action = mapAction(currentAnimation);
        }

        // Stunts come first; a started jump ends the frame's handling.
        if(tryStartStunt(action)) {
            GameScreen.playSound(1, 14, false);
            return;
        }

        if(this.isDriving()) {
            // Path flag 0x4000 makes the car fall off at once; bridges drop it below 4505
            // horizontal speed.
            if((getPathFlags(pathId) & 0x4000) != 0) {
                this.setState(16, 0);
                setAnimation(9, 14);
                return;
            } else if((getPathFlags(pathId) & 0x1000) != 0 && Math.abs(velocityX) < 4505) {
                this.setState(16, 0);
                setAnimation(9, 14);
                return;
            }
        }
        if(tryStartPursuit(action)) {
            return;
        }

        int rawAction;
         // Crouch: from idle or gear poses with a down key held, params[8] records which key so
         // cases 7 and 15 can see it released. Back held at rest turns the car first.
         if(((rawAction = currentAnimation) == 0 || rawAction == 2 || rawAction == 3 || rawAction == 4 || rawAction == 10 || rawAction == 11) && (keyDown || keyDownLeft || keyDownRight)) {
            params[8] = keyDown
                          ? 0x900
                        : keyDownLeft ? 128
                        : 512;
            if(isBackKeyDown(true) && rawAction == 0) {
                toggleDirection();
            }
            // With power-up 8 a moving gear becomes slide pose 6 and anything else crouch 15; from
            // rest params[9] marks that releasing the charge in case 7 boosts at 5324. Without it,
            // moving gears fall through to the switch and other poses crouch.
            if(hasPowerUp(8)) {
                if((rawAction == 2 || rawAction == 3 || rawAction == 4) && getSpeed() != 0) {
                    setAnimation(6, 14);
                } else {
                    setAnimation(15, 142);
                }
                if(rawAction == 0 || rawAction == 10 || rawAction == 11) {
                    params[9] = 1;
                }
                return;
            } else if((rawAction == 2 || rawAction == 3 || rawAction == 4)){
            } else {
                setAnimation(15, 142);
                return;
            }
        }
        // Dispatches on currentAnimation as read above, not on actions set earlier this frame.
        switch(rawAction) {
            // Case 9 resets to pose 0 and falls into the idle handling, still dispatching on
            // rawAction 9.
            case 9:
                setAnimation(0, 0);
            case 0:
            case 10:
            case 11:
                // On a diagonal slope the idle pose comes from lookupAction(10).
                if(this.isDriving() && isDiagonalSlope()) {
                    setAnimation(lookupAction(10), 256);
                } else {
                    // Off a path in pose 10, back resets to 0, and forward starts gear 2 with
                    // flags 17 and ends the dispatch.
                    if(!this.isDriving() && rawAction == 10) {
                        if(isBackKeyDown(false)) {
                            setAnimation(0, 0);
                        }

                        if(isForwardKeyDown(false)) {
                            setAnimation(2, 17);
                            break;
                        }

                    }
                }

                // Forward from rest starts gear 2 at 1024, as pathSpeed on a path or through
                // accelerateX off it.
                if(isForwardKeyDown(true)) {
                    setAnimation(2, 0);
                    if(isDriving()) {
                        pathSpeed = 1024;
                    } else {
                        accelerateX(1024, true, true, maxSpeed);
                    }
                }
                if(isBackKeyDown(true)) {
                    toggleDirection();
                }
                break;
            case 2:
                boolean stop;
                // Gear 2 stops with back held (except on boost cells), with zero pathSpeed outside
                // reversed traversal, or off a path with no velocity and no forward key.
                if((stop = isBackKeyDown(true) && (!isDriving() || ((getCurveValue(pathId, pathSegment) & 0x200) == 0)))) {
                } else if(isDriving()) {
                    stop = !(frame == 2) && pathSpeed == 0;
                } else {
                    stop = (velocityX == 0 && !isForwardKeyDown(true));
                }
                if(stop) {
                    setAnimation(0, 0);
                }
                break;
            // Poses 78 and 79 give way to fall pose 9 when they end.
            case 78:
            case 79:
                if(animationEnded) {
                    setAnimation(9, 14);
                }
                break;
            // Turn poses return to 0 when they end; 200 also flips the car then.
            case 12:
            case 13:
            case 200:
                if(animationEnded) {
                    if(rawAction == 200) {
                        toggleDirection();
                    }
                    setAnimation(0, 0);
                }
                break;
            case 178:
                // 178 resets the charge, 179 adds one level per frame; releasing the key launches.
                // -1 from launchAtNearestTarget means the target was too close and nothing was
                // launched.
                hook.params[4] = 0;
                    if(!GameScreen.isKey(0x4020, true)) {
                        int heading;
                        if((heading = launchAtNearestTarget()) == -1) {
                            setAnimation(197, 128);
                        } else {
                            setAnimation(190 + Sprite.angleBand(heading), 128);
                        }
                    } else if(animationEnded) {
                        setAnimation(179, 0);
                    }
                break;
            case 179:
                hook.params[4]++;
                if(!GameScreen.isKey(0x4020, true)) {
                    int heading;
                    if((heading = launchAtNearestTarget()) == -1) {
                        setAnimation(198, 128);
                    } else {
                        setAnimation(190 + Sprite.angleBand(heading), 128);
                    }
                }
                break;
            // params[26] counts frames in the pose; an attack tap within 8 frames with at least 5
            // energy starts hit 201, spends 5 and resets the hook.
            case 197:
            case 198:
                params[26]++;

                if(GameScreen.isKey(0x4020, false) && params[26] <= 8 && params[15] >= 5) {
                    setAnimation(201, 128);
                    params[26] = 0;
                    params[15] -= 5;
                    hook.state = 0;
                }
                if(animationEnded) {
                    setAnimation(0, 0);
                }
                break;
            case 199:
                // A tap during 199 with at least 5 energy moves on to 201 for 5 energy.
                if(GameScreen.isKey(0x4020, false) && params[15] >= 5) {
                    setAnimation(201, 142);
                    params[26] = 0;
                    params[15] -= 5;
                }

                if(animationEnded) {
                    setAnimation(0, 0);
                }
                break;
            case 201:
            case 202:
                // A tap during 201 or 202 with 5 energy sets params[26]; at the end that chains
                // another 202 for 5 energy, otherwise the finisher 203 runs.
                if(GameScreen.isKey(0x4020, false) && params[15] >= 5) {
                    params[26] = 1;
                }

                if(animationEnded) {
                    if(params[26] == 1) {
                        setAnimation(202, 14);
                        params[26] = 0;
                        params[15] -= 5;
                    } else {
                        setAnimation(203, 142);
                    }
                }
                break;
            case 203:
                if(animationEnded) {
                    setAnimation(0, 0);
                }
                break;
            case 7:
                // Charge pose 7 plays a sound each frame; releasing the crouch key boosts at 5324
                // if the charge began at rest, then slides in pose 6.
                GameScreen.playSound(1, 10, false);
                if(!GameScreen.isKey(params[8], true)) {
                    if(params[9] == 1) {
                        powerUpTick(5324);
                        params[9] = 0;
                    }
                    setAnimation(6, 14);
                }
                break;
            case 15:
                // On release the car stands only if the standing pose fits: its bounds are applied
                // with a small upward velocity, updateCellFlags runs, and the crouch pose and
                // frame index are restored. Pose 0 is set only when cellFlags[1][0] comes back 0,
                // which also ends a reversed traversal.
                if(!GameScreen.isKey(params[8], true)) {
                    int savedProgress = frameIndex;
                    int savedVy = velocityY;
                    setAnimation(0, -1);
                    computeBounds();
                    velocityY = -256;
                    updateCellFlags();
                    setAnimation(15, 128);
                    setFrameIndex(savedProgress);
                    computeBounds();
                    velocityY = savedVy;
                    if (cellFlags[1][0] == 0) {
                        setAnimation(0, 0);
                        if(isDriving() && frame == 2) {
                            frame = 0;
                        }
                    }
                } else if(animationEnded) {
                    // Holding through the end of the crouch with power-up 8 moves on to the charge
                    // pose 7.
                    if(hasPowerUp(8)) {
                        setAnimation(7, 14);
                    }
                }
                break;
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
                // Aimed launch poses 190 to 196: a tap while the hook flies (state 1) with 5
                // energy chains hit 201 and resets the hook; otherwise the pose ends once the hook
                // is back in state 0.
                if(GameScreen.isKey(0x4020, false) && hook.state == 1 && params[15] >= 5) {
                    setAnimation(201, 128);
                    params[26] = 0;
                    params[15] -= 5;
                    hook.state = 0;
                } else if(animationEnded) {
                    if(hook.state == 0) {
                        setAnimation(0, 0);
                    }
                }
                break;
            case 174:
                if(currentAnimation == 174) {
                    if(animationEnded) {
                        setAnimation(0, 0);
                    }
                }
                break;
            case 69:
                // Boost pose 69 off a boost cell picks a gear for the current speed.
                if(!onBoostTile()) {
                    pickGear(getSpeed(), true);
                }
                break;
            case 182:
                if(animationEnded) {
                    setAnimation(0, 0);
                }
                break;
            case 240:
                // Ramp stop pose 240: forward restarts as 239 at 1024, back turns the car, and it
                // falls into the air unless it is on a ramp with a key of the 46 << 6 mask held.
                if(this.isForwardKeyDown(true)) {
                    setAnimation(239, 0);
                    pathSpeed = 1024;
                }
                if(isBackKeyDown(true)) {
                    toggleDirection();
                }
                if(!(onRamp() && !GameScreen.isKey(46 << 6, true))) {
                    setState(16, 0);
                    setAnimation(9, 32);
                }
                break;
            default:
                break;
        }

        // In a block, speeds below 3840 are cut to 90% each frame (3000 becomes 2700), kept
        // non-negative on a path, and block health drains.
        if(GameScreen.findMatchRect(this) >= 0) {
            if(Math.abs(getSpeed()) < 3840) {
                int speed10 = getSpeed() * 90 / 100;
                setVelocity(isDriving() ? Math.abs(speed10) : speed10, (moveFlags & 0x1) == 0);
            }
            drainHealth();
        } else {
            params[20] = 20000;
        }
    }

    /**
     * Start a stunt maneuver based on the current action and input.
     */
    private boolean tryStartStunt(int action) {
        // Jumps start only from idle, gear, slide, boost and ramp poses and need one of the three
        // up keys.
        if(action == 0 || action == 2 || action == 3 || action == 4 || action == 6 || action == 69 || action == 10 || action == 11 || action == 160 || action == 240 || action == 239) {
            boolean driving = this.isDriving();
            boolean up = GameScreen.isKey(0x404, false);
            boolean upLeft = GameScreen.isKey(0x2, false);
            boolean upRight = GameScreen.isKey(0x8, false);
            if(up || upLeft || upRight) {
                if(driving) {
                    // The takeoff curve type and cell are recorded for trySnapToTrack before any
                    // refusal, so a refused bridge jump still leaves them set.
                    Sprite.lastCurveType = getCurveValue(pathId, pathSegment) & 0xf;
                    takeoffSegment = pathId << 16 | pathSegment;
                    if((getPathFlags(pathId) & 0x1000) != 0) {
                        return false;
                    }
                    // Cells with 0x2000 halve horizontal speed and take the off-path jump further
                    // down.
                    if((getCurveValue(pathId, pathSegment) & 0x2000) != 0) {
                        velocityX >>= 1;
                    }
                }
                boolean isNormalDrive = driving && (getCurveValue(pathId, pathSegment) & 0x2000) == 0;
                if(isNormalDrive) {
                    params[4] = action;
                    int jumpPath = pathId;
                    int jumpSegment = pathSegment;

                    // On a corner, horizontal speed is turned to the facing side.
                    if(onCorner()) {
                        boolean facingRight = (moveFlags & 0x1) == 0;
                        velocityX = facingRight ? Math.abs(velocityX) : -Math.abs(velocityX);
                    }
                    if(hasPowerUp(4)) {
                        if(onRamp()) {
                            setAnimation(173, 46);
                            velocityY = -7680;
                        } else {
                            setAnimation(173, 0);
                        }
                        // 1537 is 0x601 and 1540 is 0x604. 0x200 lets a held key extend the climb
                        // in airAction, 0x400 allows homing, and 0x1 or 0x4 choose gravity and
                        // landing handling.
                        setState(16, 1537);
                    } else {
                        setAnimation(6, 256);
                        setState(16, 1540);
                    }
                    // setState has left the path, so the ramp flag is read from the saved cell.
                    if((getPathFlags(jumpPath) & 0x800) == 0) {
                        // Non-ramp takeoffs replace velocity with computeLaunchVelocity at 4096
                        // along the saved segment.
                        computeLaunchVelocity(4096, jumpPath, jumpSegment);
                        velocityX = scratch[0];
                        velocityY = scratch[1];
                    }
                    // The key that started the jump; airAction keeps climbing only while this key
                    // stays down.
                    params[5] = up ? 0x404
                                : upLeft ? 0x2
                                        : 0x8;
                    return true;
                } else {
                    // A moving car off a path, or on a 0x2000 cell, jumps at -5888, or -6400 on
                    // alt-tile levels, with gear 4 and slide 6 put back to -5888.
                    if(action != 0 && action != 10 && action != 11) {
                        setState(16, 1537);
                        params[4] = action;
                        velocityY = -5888;
                        if(GameScreen.usesAltTiles(GameScreen.currentLevel)) {
                            velocityY = -6400;
                        }
                        params[5] = up    ? 0x404
                                    : upLeft ? 0x2
                                            : 0x8;
                        if(action == 4 || action == 6) {
                            velocityY = -5888;
                        }
                        if(hasPowerUp(4)) {
                            if(onRamp()) {
                                velocityY = 7680;
                                setAnimation(173, 46);
                            } else {
                                setAnimation(173, 14);
                            }
                        } else {
                            setAnimation(6, 14);
                        }
                        return true;
                    }

                    // From rest, a diagonal key pointing away from the facing turns the car first;
                    // straight up leaves horizontal speed as it is.
                    boolean facingRight = (moveFlags & 0x1) == 0;
                    params[5] = up ? 0x404 : upLeft ? 0x2 : 0x8;
                    if((facingRight && upLeft) || (!facingRight && upRight)) {
                        toggleDirection();
                    }
                    setState(16, 1537);
                    velocityY = -5888;
                    if(GameScreen.usesAltTiles(GameScreen.currentLevel)) {
                        velocityY = -6400;
                    }

                    if(up) {
                        if(hasPowerUp(4)) {
                            if(onRamp()) {
                                velocityY = 7680;
                                setAnimation(173, 46);
                            } else {
                                setAnimation(173, 14);
                            }
                        } else {
                            setAnimation(6, 4);
                        }
                    } else {
                        if(hasPowerUp(4)) {
                            if(onRamp()) {
                                velocityY = 7680;
                                setAnimation(173, 36);
                            } else {
                                setAnimation(173, 4);
                            }
                        } else {
                            setAnimation(6, 4);
                        }
                        // The diagonal keys hop sideways at 1280, negated for up-left.
                        velocityX = 1280;
                        if(upLeft) {
                            velocityX = -1280;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void toggleDirection() {
        // Facing and pathForward flip together. On a path, a reversed traversal (frame 2) is ended and
        // pathForward is flipped back.
        moveFlags ^= 1;
        pathForward = !pathForward;
        // Bounds depend on the facing bit and slope acceleration on pathForward, so both are
        // recomputed after the flip.
        computeBounds();
        if(isDriving()) {
            computeSlopeAccel();
            if(frame == 2) {
                selectAnimation(lookupAction(currentAnimation), -1);
                computeBounds();
                frame = 0;
                pathForward = !pathForward;
            }
        }
    }

    private void runAction() {
        // Paths flagged 0x2000 run at the fixed speed set in driveOnRoad with no input: only pose
        // 6, flipped by the sign of velocityX.
        if((getPathFlags(pathId) & 0x2000) != 0) {
            setAnimation(6, 14);
            this.setFlipX(velocityX < 0);
        } else {
            idleAction();
        }
    }

    /**
     * Advance the car along its path and detect leaving it.
     */
    public final boolean moveUnit() {
        // Cell under the car: posX 10240 gives column 2, and posY is taken 2 px lower, so posY
        // 9984 gives (9984 + 512) / 5120 = 2.
        int cellX = posX / 5120;
        int cellY = (posY + (512)) / 5120;

        if(isDriving()) {
            // advanceOnPath reports staying on the path and leaves the new segment and position in
            // scratch[0] to scratch[2]; computeDelta adjusts pathSpeed for the segment change,
            // kept as a magnitude.
            if(Sprite.advanceOnPath(pathX, pathY, pathId, pathSegment, pathForward, false)) {
                pathSpeed = Sprite.computeDelta(pathId, pathSegment, pathSpeed, pathForward);
                if(pathSpeed < 0) {
                    pathSpeed = -pathSpeed;
                }
                pathSegment = (short)scratch[0];
                // States with the sign bit keep their state; others pick 2 or 1 by path type, as
                // trySnapToTrack does.
                if((state & 0x80000000) == 0) {
                    if((getPathFlags(pathId) & 0xf) == 1 && (getCurveValue(pathId, pathSegment) & 0x1000) == 0) {
                        setState(2, frame);
                    } else {
                        setState(1, frame);
                    }
                }
                computeSlopeAccel();

                pathX = scratch[1];
                pathY = scratch[2];
                posX = pathX;
                posY = pathY;
                return false;
            }
        } else {
            // Off a path, ground contact from checkGround returns true at once.
            if(checkGround()) {
                return true;
            }
            if(checkDeathFloor()) {
                return false;
            }
        }

        // Returns false after a path step, a path exit or a death floor, and true otherwise.
        switch(state) {
            case 1:
            case 2:
                // A car still inside its path bounds stays driving; otherwise it drops into the
                // air with no path.
                if(pathId < 0 ||Sprite.checkBounds(pathX, pathY, pathId, pathSegment)) {
                    break;
                }

                    int prevFrame = frame;
                    setState(16, 0);
                    params[4] = 0;
                    pathId = -1;
                    Sprite.lastCurveType = -1;
                    // Falling (velocityY > 0) outside reversed traversal, the facing bit follows
                    // the sign of velocityX.
                    if(!(velocityY <= 0 || prevFrame == 2)) {
                        if(velocityX < 0) {
                            moveFlags |= 0x1;
                        } else {
                            moveFlags &= ~0x1;
                        }
                    }

                    // A solid tile at the cell lands the car at once, 1 px above the tile's top:
                    // cellY 3 gives posY 15104.
                    if(isOne(GameScreen.getCollision(cellX, cellY))) {
                        setState(0, 0);
                        posY = cellY * 5120 - 256;
                        velocityY = 0;
                        return false;
                    }

                return false;
            default:
                break;
        }
        return true;
    }

    public final boolean checkGround() {
        // State 7 is held by swingAction and skips ground checks.
        if(state == 7) {
            return true;
        }

        // The collision result is returned unless the car starts to fall below.
        boolean applied = resolveTileCollision();

        if(state == 0) {
            // With no floor tiles a standing car falls in pose 9, keeping slide poses 6 and 7,
            // except pose 182 on alt-tile levels, which returns false and stays.
            if(cellFlags[2][0] == 0) {
                if(GameScreen.usesAltTiles(GameScreen.currentLevel)) {
                    if(mapAction(currentAnimation) == 182) {
                        return false;
                    }
                }
                setState(16, 0);
                int mappedAction;
                if((mappedAction = mapAction(currentAnimation)) != 6 && mappedAction != 7) {
                    setAnimation(9, 0);
                }
                return true;
            }

            // Snaps the bottom to the 20 px grid with a pad of 1 px, or 5 px at rest. Bottom 10624
            // with pad 256 gives (10880 >> 8) / 20 = 2, so posY = 10240 - 256 - bounds[3] and the
            // bottom sits 1 px above 40 px.
            int pad = 256;
            if(type == 0x30000 && (state== 0) && velocityY == 0) {
                pad = 1280;
            }
            posY = (posY + bounds[3] + pad >> 8) / 20;
            posY <<= 8;
            posY *= 20;
            posY -= 256;
            posY -= bounds[3];

            // With power-up 2, pose 0 or gear 2 checks for a ledge in front.
            if(hasPowerUp(2)) {
                if(currentAnimation == 2 || currentAnimation == 0) {
                    checkLedge();
                }
            }
        }
        return applied;
    }



    private boolean checkLedge() {
        byte[] column;
        // Low nibble is the number of floor tiles; the tile bytes follow in column[1..count].
        int tileCount = (column = cellFlags[2])[0] & 0xf;

        // Holding forward turns the ledge check off by treating the column as empty.
        if(isForwardKeyDown(false)) {
            tileCount = 0;
        }

        if(tileCount >= 2 && isAtLedge(column)) {
            setAnimation(10, 0);
            return true;
        }
        return false;
    }

    /**
     * Needs at least two floor tiles. The two nearest the facing side are checked (last two or
     * first two), and they must be an empty tile followed by a solid one.
     */
    private boolean isAtLedge(byte[] column) {
        byte frontTile;
        byte nextTile;
        int count; // number of floor tiles under the car

        if((count = column[0] & 0xf) >= 2) {
            if((moveFlags & 0x1) == 0) {
                frontTile = column[count];
                nextTile = column[count - 1];
            } else {
                frontTile = column[1];
                nextTile = column[2];
            }
            if(isZero(frontTile) && isOne(nextTile)) {
                if(type == 0x30000) {
                    setAnimation(10, 0);
                }
                return true;
            }
        }
        return false;
    }

    private int pickSpriteIndex() {
        // Animation index for curved cells. The base depends on curve type, facing, whether the
        // curve nibble is 1, vertical direction and boost, and progress along the segment's Y span
        // adds 0 to 6 (or 0 to 5): halfway through dy in the 128 case gives 128 + 3 = 131.
        boolean straight = (getCurveValue(this.pathId, this.pathSegment) & 0xf) == 1;
        loadSegment(this.pathId, this.pathSegment);

        int curveType = getCurveType(this.pathId, this.pathSegment);
        boolean facingRight = (this.moveFlags & 0x1) == 0;

        int dy = Math.abs(segStartY - segEndY);
        int minY = Math.min(segStartY, segEndY);
        int maxY = Math.max(segStartY, segEndY);
        boolean movingDown = this.velocityY >= 0;

        boolean isBoost = onBoostTile();
        int result = 0;

        // Curve types 1 and 3 mirror 2 and 4 with facing swapped; boost bases are 26 higher on
        // straight curves and 13 lower otherwise; other curve types give 0.
        switch(curveType) {
            case 2:
            case 4:
                if(straight) {
                    if(movingDown) {
                        if(facingRight) {
                            result = (isBoost) ? 154 + (Math.abs(this.posY - minY) * 6) / dy : 128 + (Math.abs(this.posY - minY) * 6) / dy;
                        } else {
                            result = (isBoost) ? 148 + (Math.abs(this.posY - minY) * 5) / dy : 122 + (Math.abs(this.posY - minY) * 5) / dy;
                        }
                    } else if(facingRight) {
                        result = (isBoost) ? 135 + (Math.abs(this.posY - maxY) * 6) / dy : 109 + (Math.abs(this.posY - maxY) * 6) / dy;
                    } else {
                        result = (isBoost) ? 141 + (Math.abs(this.posY - maxY) * 5) / dy : 115 + (Math.abs(this.posY - maxY) * 5) / dy;
                    }
                } else if(facingRight) {
                    result = (isBoost) ? 83 + (Math.abs(this.posY - maxY) * 6) / dy : 96 + (Math.abs(this.posY - maxY) * 6) / dy;
                } else {
                    result = (isBoost) ? 89 + (Math.abs(this.posY - minY) * 5) / dy : 102 + (Math.abs(this.posY - minY) * 5) / dy;
                }
            break;
            case 1:
            case 3:
                if(straight) {
                    if(movingDown) {
                        if(facingRight) {
                            result = (isBoost) ? 148 + (Math.abs(this.posY - minY) * 5) / dy : 122 + (Math.abs(this.posY - minY) * 5) / dy;
                        } else {
                            result = (isBoost) ? 154 + (Math.abs(this.posY - minY) * 6) / dy : 128 + (Math.abs(this.posY - minY) * 6) / dy;
                        }
                    } else if(facingRight) {
                        result = (isBoost) ? 141 + (Math.abs(this.posY - maxY) * 5) / dy : 115 + (Math.abs(this.posY - maxY) * 5) / dy;
                    } else {
                        result = (isBoost) ? 135 + (Math.abs(this.posY - maxY) * 6) / dy : 109 + (Math.abs(this.posY - maxY) * 6) / dy;
                    }
                } else if(facingRight) {
                    result = (isBoost) ? 89 + (Math.abs(this.posY - minY) * 5) / dy : 102 + (Math.abs(this.posY - minY) * 5) / dy;
                } else {
                    result = (isBoost) ? 83 + (Math.abs(this.posY - maxY) * 6) / dy : 96 + (Math.abs(this.posY - maxY) * 6) / dy;
                }
            break;
        }
        return result;
    }

    /**
     * Find sprite index appropriate for the current state and action.
     */
    public final int lookupAction(int action) {
        // Saves moveFlags for moveAlongPath, which reads scratch[0] back.
        scratch[0] = moveFlags;

        if(this.pathId >= 0 && this.pathSegment >= 0) {
            int mapped;

            // Only these base actions get slope variants; anything else is returned folded.
            if((mapped = Car.mapAction(action)) == 2
                    || mapped == 3
                    || mapped == 4
                    || mapped == 6
                    || mapped == 69
                    || mapped == 10
                    || mapped == 11
                    || mapped == 82
                    || mapped == 95
                    || mapped == 108
                    || mapped == 134
                    || mapped == 121
                    || mapped == 147) {
            } else {
                return mapped;
            }

            loadSegment(this.pathId, this.pathSegment);

            boolean atMin = (getCurveValue(this.pathId, this.pathSegment) & 0x8000) != 0;
            boolean curved = (getCurveValue(this.pathId, this.pathSegment) & 0x100) != 0;
            boolean facingRight = (this.moveFlags & 0x1) == 0;

            int dx = Math.abs(this.segStartX - this.segEndX) >> 8; // horizontal distance
            int dy = Math.abs(this.segStartY - this.segEndY) >> 8; // vertical distance

            int band = 2;
            int curveType = getCurveType(this.pathId, this.pathSegment);
            if(curved) {
                return pickSpriteIndex();
            }
            // Slope band: 0 up to 45 degrees (dy <= dx), 1 up to 2:1, 2 steeper, and 7 or 2 for
            // vertical. Curve types 1/3 mirror it as 9 - band, and 0x8000 segments add 5.
            if(dx == 0) {
                band = atMin ? 7 : 2;
            } else {
                if(dy <= dx) {
                    band = 0;
                } else if(dy <= dx * 2) {
                    band = 1;
                } else
                    band = 2;
                if(band < 0) {
                    band = 1 / 0;
                }
                switch(curveType) {
                    case 1:
                    case 3:
                    if(atMin) {
                        band += 5;
                    }
                    band = 9 - band;
                    break;
                    case 2:
                    case 4:
                    if(atMin) {
                        band += 5;
                    }
                    break;
                }
            }
            // Bands 0 and 9 use the plain action. Others give 17 + band - 1 (17..24), 26..33,
            // 35..42, 44..51 or 70..77, the ranges mapAction folds back.
            if(mapped != 10 && mapped != 11) {
                if(band != 0 && band != 9) {
                    if(!facingRight) {
                        band = 9 - band;
                    }
                    // Example: action 3 facing right with dx 20 px and dy 30 px is band 1, giving
                    // 26 on curve type 2; curve type 1 makes band 8 and 33; facing left turns 8
                    // back to 1 and gives 26.
                    switch(mapped) {
                        case 3:
                            return 26 + band - 1;
                        case 4:
                            return band + 34;
                        case 6:
                            return band + 43;
                        case 2:
                            return 17 + band - 1;
                        case 69:
                            return band + 69;
                    }
                    return mapped;
                } else {
                    return mapped;
                }
            } else if(facingRight) {
                if(curveType == 2 || curveType == 4) {
                    return 11;
                }
                return 10;
            } else if(curveType == 2 || curveType == 4) {
                return 10;
            } else {
                return 11;
            }
        }
        // Off a path the action is returned as given.
        return action;
    }

    /**
     * Scan path segments and snap sprite onto the best matching path cell.
     */
    public final boolean trySnapToTrack() {
        if(velocityY == 0 && velocityX == 0) {
            return false;
        }
        // A rising car that is not in pose 6 needs at least 1024 horizontal speed to snap.
        if(state == 16) {
            if(velocityY < 0) {
                if(currentAnimation != 6) {
                    if(Math.abs(velocityX) < 1024) {
                        return false;
                    }
                }
            }
        }

        int bestPath = -1;
        int bestSegment = -1;

        boolean facingRight = (this.moveFlags & 0x1) == 0;
        int startX = this.posX;
        int startY = this.posY;
        int savedCurveType = Sprite.lastCurveType;
        // The first acceptable cell wins, scanning paths and then segments in order, not the
        // nearest one.
        for(int path = 0; path < GameScreen.levelPathCount; path++) {
            int pathFlags;
            // 0x4000 paths are never landed on, and paths whose box in pathData[path][2] to [5]
            // excludes the position are skipped.
            if(((pathFlags = getPathFlags(path)) & 0x4000) == 0x4000) {
            } else if(!Sprite.isInRange(startX, startY, Sprite.pathData[path][2], Sprite.pathData[path][3], Sprite.pathData[path][4], Sprite.pathData[path][5])) {
            } else {
                boolean rampPath = (getPathFlags(path) & 0x800) != 0;
                boolean bridge = (getPathFlags(path) & 0x1000) != 0;
                // Bridges are only considered for fast (at least 4505) mostly horizontal motion,
                // where |velocityX| / 3 is at least |velocityY|.
                if(bridge) {
                    if(Math.abs(this.velocityX / 3) < Math.abs(this.velocityY)) {
                    } else if(Math.abs(this.velocityX) < 4505) {
                    } else {
                        bridge = false;
                    }
                } else {
                    bridge = false;
                }
                if(!bridge) {
                    boolean isStraight = (pathFlags & 0xf) == 1;
                    for(int j = 0; j < Sprite.pathData[path][1]; j++) {
                        int cellVal;
                        // 0x8000 cells are never landed on.
                        if(((cellVal = getCurveValue(path, j)) & 0x8000) != 0) {
                        } else if(rampPath) {
                            loadSegment(path, j);
                            // Ramp segments catch only a falling car whose vertical span at posX
                            // overlaps the segment box; it lands at posX and the segment's start
                            // Y.
                            if(this.velocityY <= 0) {
                            } else if(boxesOverlap(posX, posY + bounds[1], posX, posY + bounds[3], segStartX < segEndX ? segStartX : segEndX, segStartY < segEndY ? segStartY : segEndY, segStartX > segEndX ? segStartX : segEndX, segStartY > segEndY ? segStartY : segEndY)) {
                                scratch[0] = this.posX;
                                scratch[1] = this.segStartY;
                                bestPath = path;
                                bestSegment = j;
                                break;
                            }
                        } else {
                            // Corner cells compare posX with the segment end farther from it,
                            // skipping the cell for a car facing right beyond it (types 1 and 3)
                            // or facing left short of it (types 2 and 4); they also need
                            // |velocityX| of at least 3942 with mostly horizontal motion.
                            if((cellVal & 0x100) != 0) {
                                switch(getCurveType(path, j)) {
                                    case 1:
                                    case 3: {
                                        int edge = Math.abs(posX - segStartX) > Math.abs(posX - segEndX) ? segStartX : segEndX;
                                        if(facingRight && posX > edge) {
                                            continue;
                                        }
                                        break;
                                    }
                                    case 2:
                                    case 4:
                                        if(!facingRight) {
                                            int edge = Math.abs(posX - segStartX) > Math.abs(posX - segEndX) ? segStartX : segEndX;
                                            if(posX < edge) {
                                                continue;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if(Math.abs(this.velocityX / 3) < Math.abs(this.velocityY) || Math.abs(this.velocityX) < 3942) {
                                    continue;
                                }
                            }
                            // On a straight path, a car that took off from the same path may not
                            // land on a cell whose curve type differs from the takeoff cell's.
                            if(isStraight && (cellVal & 0x1000) == 0 && savedCurveType >= 0
                                    && (getCurveValue(path, j) & 0xf) != savedCurveType && takeoffSegment >> 16 == path) {
                                continue;
                            }

                            if(takeoffSegment >= 0 && takeoffSegment == (path << 16 | j)) {
                                continue;
                            }
                            // canMoveTo leaves the landing point in scratch[0] and scratch[1].
                            if(Sprite.canMoveTo(startX, startY, path, j, velocityX, velocityY)) {
                                bestPath = path;
                                bestSegment = j;
                                break;
                            }
                        }
                    }
                    if(bestPath >= 0) {
                        break;
                    }
                }
            }
        }
        if(bestPath >= 0) {
            int prevState = this.state;
            Sprite.lastCurveType = -1;
            pathId = (short)bestPath;
            pathSegment = (short)bestSegment;
            posX = scratch[0];
            posY = scratch[1];
            // pathForward starts from the facing, flips when segment 0 runs toward smaller X, and
            // flips again when the current segment's X order differs from segment 0's; together it
            // ends as facing right XOR the current segment running toward smaller X.
            pathForward = (moveFlags & 0x1) == 0;
            // isDirectionClear's scratch[0] becomes the entry pathSpeed.
            isDirectionClear(pathId, pathSegment, velocityX, velocityY, (moveFlags & 0x1) == 0);
            pathSpeed = scratch[0];
            computeSlopeAccel();
            boolean firstReversed, sidePicked;
            loadSegment(bestPath, 0);
            if(segStartX > segEndX) {
                pathForward = !pathForward;
            }
            firstReversed = segStartX > segEndX;
            loadSegment(bestPath, bestSegment);
            if(firstReversed != (segStartX > segEndX)) {
                pathForward = !pathForward;
            }
            // 0x2000 paths take their direction from nextDirection and skip the landing pose
            // choice below.
            if((getPathFlags(this.pathId) & 0x2000) != 0) {
                pathForward = nextDirection(this.pathId, this.pathSegment);
                sidePicked = true;
            } else {
                sidePicked = false;
            }
            if(isTooSteep()) {
                setAnimation(2, 0);
            }
            // Straight paths without 0x1000 get state 2, others state 1. A landing from the air
            // picks the landing action unless a side was picked or the segment is steep.
            if((this.state & 0x80000000) == 0) {
                if((getPathFlags(this.pathId) & 0xf) == 1 && (getCurveValue(this.pathId, this.pathSegment) & 0x1000) == 0) {
                    setState(2, 0);
                } else {
                    setState(1, 0);
                }
                if(prevState == 16) {
                    if(isTooSteep()) {
                    } else {
                        if(!sidePicked) {
                            pickLandingAction();
                        }
                    }
                }
            }
            pathX = posX;
            pathY = posY;
            // On the path all motion goes through pathSpeed, so vertical speed is dropped.
            velocityY = 0;

            // Boost and ramp cells get the same entry handling as in setState.
            if(onBoostTile()) {
                if(pathSpeed < 1536) {
                    pathSpeed = 1536;
                }
                setAnimation(69, 14);
            } else if(onRamp()){
                setAnimation(240, 0);
            }
            return true;
        }
                    return false;
    }

    private void airAction() {
        int action = currentAnimation;
        if(linked != null) {
            if(!linked.supports(this, true)) {
                linked = null;
            }
        }
        // Stomp 180 holds the car in place until it ends, then 181 falls at 0x1200.
        if(action == 180) {
            velocityY = 0;
            velocityX = 0;
            if(animationEnded) {
                setAnimation(181, 0);
                velocityY = 0x1200;
            }
            return;
        }
        int blockIdx;
        // Entering a block spawns an effect at the block's top once, since 0x8000 is set right
        // after; the bit also lowers gravity in driveOffRoad and the climb below.
        if((blockIdx = GameScreen.findMatchRect(this)) >= 0) {
            if((frame & 0x8000) == 0) {
                Sprite.createEffect(1 << 30, 0, 165, posX >> 8, GameScreen.matchRects[blockIdx][1] >> 8, 30, 0);
            }
        }
        if(blockIdx >= 0) {
            frame |= 0x8000;
            drainHealth();
        } else {
            frame &= ~0x8000;
            params[20] = 20000;
        }

        Sprite target;
        // Homing needs a frame with 0x400, power-up 2, an attack tap and pose 6; a target below
        // within 0xA000 (160 px) stores its position and sets 0x800.
        if((frame & 0x400) != 0 && hasPowerUp(2) && GameScreen.isKey(0x4020, false) && currentAnimation == 6) {
            if((target = findTarget(true, true)) != null) {
                if(Sprite.approxDistance(posX - target.posX, posY - target.posY) <= 0xA000) {
                    params[28] = target.posX;
                    params[29] = target.posY;
                    frame |= 0x800;
                    return;
                }
            }
        }

        // While homing, moveTowards at 8192 runs until it reports arrival; zero vertical speed
        // ends homing in fall pose 9, and only then does the rest of the air logic run.
        if((frame & 0x800) != 0) {
            if(moveTowards(params[28], params[29], 8192)) {
                frame &= ~0x800;
            }
            if(velocityY == 0) {
                setAnimation(9, 14);
                frame &= ~0x800;
            }
            if(velocityY != 0) {
                return;
            }
        }

        if(tryGrabWaypoint()) {
            return;
        }

        // Air stomp: power-up 1, attack held and at least 20 energy; it costs 20 and freezes the
        // car.
        if(action != 180 && action != 181 && GameScreen.isKey(0x4020, true) && hasPowerUp(1) && params[15] >= 0x14) {
            params[15] -= 0x14;

            setAnimation(180, 128);
            velocityX = 0;
            velocityY = 0;
            return;
        }

        // A landing floor (bit 0x10) with no vertical speed lands the car, snapped to the 20 px
        // grid 1 px above; down held crouches.
        if(velocityY == 0 && (cellFlags[2][0] & 0x10) != 0) {
            posY += bounds[3];

            if(state == 16) {
                setState(0, 0);
                pickLandingAction();
                velocityY = 0;
            }
            posY = ((posY + bounds[3] + 0x100) / 0x1400) * 0x1400;
            posY -= 0x100;
            posY -= bounds[3];

            if(GameScreen.isKey(0x900, true)) {
                setAnimation(15, 128);
            }
            return;
        }

        // Climb: with frame bit 0x200 and the jump key from params[5] held, velocityY drops by 320
        // per frame (224 in a block) down to -6144, so -5888 becomes -6144 after one frame.
        // Releasing the key, or having power-up 4, clears 0x200 for the rest of the jump.
        if((frame & 0x40) != 0 && velocityY <= 0) {
        } else if((frame & 0x80) != 0 && velocityY >= 0) {
        } else if((frame & 0x200) == 0) {
        } else if(!GameScreen.isKey(params[5], true) || hasPowerUp(4)) {
            frame &= ~0x200;
        } else {
            int climb = 320;

            if((frame & 0x8000) != 0) {
                climb = 224;
            }
            velocityY -= climb;
            if(velocityY < -6144) {
                velocityY = -6144;
            }
        }

        if(currentAnimation == 173) {
            moveFlags |= 0x1000;
        }
        // Back, or the diagonal up key away from the facing, turns the car in the air except in
        // pose 6.
        if(isBackKeyDown(false) || ((moveFlags & 0x1) == 0 && GameScreen.isKey(2, true)) || ((moveFlags & 0x1) != 0 && GameScreen.isKey(8, true))) {
            if(!(currentAnimation == 6)) {
                toggleDirection();
            }
        }

        int mappedAct;
        // Slope variants step down one index each time the animation ends until the base: 30 goes
        // 29, 28, 27, 26, then 3.
        if(animationEnded && (mappedAct = mapAction(action = currentAnimation)) != action) {
            action--;
            switch(mappedAct) {
                case 2:
                    if(action < 17) {
                        action = 2;
                    }
                    break;
                case 3:
                    if(action < 26) {
                        action = 3;
                    }
                    break;
                case 4:
                    if(action < 35) {
                        action = 4;
                    }
                    break;
                case 6:
                    if(action < 44) {
                        action = 6;
                    }
                    break;
            }
            setAnimation(action, 14);
        }


        // Once falling, other poses switch to a fall pose (8 with frame bit 0x1 or 0x20, else 9)
        // and the facing turns to match velocityX.
        if(velocityY < 0) {
        } else if(currentAnimation == 6) {
        } else if(currentAnimation == 4) {
        } else if(currentAnimation == 9) {
        } else if((frame & 0x1c0) != 0) {
        } else if(currentAnimation == 181) {
        } else if((frame & 4) != 0) {
        } else {
            if(currentAnimation == 240 || currentAnimation == 239) {
                setAnimation(9, 46);
            } else {
                if((frame & 0x21) != 0) {
                    setAnimation(8, 14);
                } else {
                    setAnimation(9, 14);
                }
            }
            moveFlags |= 0x1000;
            if(((moveFlags & 0x1) == 0 && velocityX < 0) || ((moveFlags & 0x1) != 0 && velocityX > 0)) {
                toggleDirection();
            }
        }
    }

    /**
     * Picks a gear from |speed| with the same ladder as canAccelerate. Below 512 it stops only
     * when allowStop is true. Gear 6 and refusals return false.
     */
    private boolean pickGear(int speed, boolean allowStop) {
                if(speed < 0) {
                    speed = -speed;
                }
                // Slide pose 6 keeps its pose and returns false.
                if(mapAction(currentAnimation) != 6) {
                    if(speed >= 5632) {
                        setAnimation(4, 14);
                    } else if(speed >= 2048) {
                        setAnimation(3, 14);
                    } else if(speed >= 512) {
                        setAnimation(2, 14);
                    } else {
                        if(!allowStop) {
                            return false;
                        }
                        setAnimation(0, 0);
                    }
                    return true;
                }
        return false;
    }

    /**
     * Leave the airborne state and pick a landing action.
     */
    private void pickLandingAction() {
        // Speed is read before the pose changes.
        int speed = getSpeed();
        setAnimation(mapAction(currentAnimation), 0);
        Sprite.lastCurveType = -1;
        computeBounds();
        // Forward held lands in a gear with at least 512 speed: landing at 300 sets 512 and gear
        // 2.
        if(isForwardKeyDown(true) && currentAnimation != 182 && currentAnimation != 181) {
            setAnimation(2, 14);
            if(Math.abs(speed) < 0x200) {
                setVelocity(0x200, true);
                speed = 0x200;
            }
            pickGear(speed, false);
        } else {
            // With power-up 2, fall poses land in gear 4, then pickGear may settle lower or stop.
            if(hasPowerUp(2) && (currentAnimation == 9 || currentAnimation == 8)) {
                setAnimation(4, 14);
                pickGear(speed, true);
                return;
            }
            // Other landings try pickGear; when the pose is not a gear-like one or pickGear
            // refuses, fall and slide poses land in 174 with power-up 1 or 0 without, stomp 181
            // lands as 182 with a screen shake, and 173 lands as 174.
            if(!(currentAnimation == 8 || currentAnimation == 3 || currentAnimation == 4 || currentAnimation == 2 || currentAnimation == 69 || currentAnimation == 10 || currentAnimation == 11) || !pickGear(speed, false)) {
                if(currentAnimation == 9 || currentAnimation == 8 || currentAnimation == 6) {
                    if(hasPowerUp(1)) {
                        setAnimation(174, 128);
                    } else {
                        setAnimation(0, 128);
                    }

                } else {
                    if(currentAnimation == 181) {
                        setAnimation(182, 0x80);
                        GameScreen.startShake(3, 3, 7);
                    } else {
                        if(currentAnimation == 9) {
                            setAnimation(0, 0);
                        }
                        if(currentAnimation == 173) {
                            setAnimation(174, 0x80);
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs power-up 2 and spends 1 energy per call. Running dry on the held-boost rate (8192)
     * ends the boost run and stops.
     */
    private void powerUpTick(int value) {
        if(!hasPowerUp(2)) {
            return;
        }
        // Raises the cap only for this frame; act resets maxSpeed on the next one.
        if(value > maxSpeed) {
            maxSpeed = value;
        }
        params[15]--;
        if(params[15] <= 0 && value == 8192) {
            GameScreen.boostActive = false;
            params[15] = 0;
            return;
        }
        // Speed is signed off a path and a magnitude on one.
        int speed = this.isDriving() ? pathSpeed : velocityX;
        // The boost start position is recorded once per boost run.
        if(GameScreen.boostStartX == 0 && !GameScreen.boostActive) {
            GameScreen.boostDistance = 0;
            GameScreen.boostStartX = posX;
            GameScreen.boostActive = true;
        }
        // A slower car is set to value toward its facing: 8192 facing left gives -8192.
        if(Math.abs(speed) < value) {
            if((moveFlags & 0x1) == 0) {
                speed = value;
            } else {
                speed = -value;
            }
        }
        if(this.isDriving()) {
            pathSpeed = Math.abs(speed);
        } else {
            velocityX = speed;
        }
        if(GameScreen.isKey(0x4020, false)) {
            Sprite.createEffect((1 << 30), 3, 0, posX >> 8, posY >> 8, 30, moveFlags);
            GameScreen.playSound(1, 10, false);
        }
    }

    private void drawShadow() {
        // Draws sprite set 3 at the car's screen position, cycling frames by frameCount modulo the
        // car template's frame count for animation 0.
        GameScreen.sprites[3].drawFrame(GameScreen.graphics, 0, GameScreen.frameCount % template.getFrameCount(0), (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, moveFlags, 0, 0);
    }

    /**
     * Lift the car by the given height and simulate the fall until it lands.
     */
    public final void dropFromHeight(int h) {
        // Does nothing in state 0 or on a path. The car is raised by h and falls within this call,
        // stepping and running act in a loop until it leaves state 16 (0x10) or stops falling; the
        // previous animation is then restored.
        if(0 == this.state || this.isDriving())
            return;
        int oldAction = currentAnimation;
        this.posY -= h;
        setState(16, 0);
        setAnimation(9, 0);
        velocityY = 20480;
        while (0x10 == this.state && this.velocityY > 0) {
            moveStepwise();
            this.act();
        }
        this.setAnimation(oldAction, 0);
    }

    final void pinPosition() {
        params[10] = 1;
    }

    final void unpinPosition() {
        params[10] = 0;
    }

    static void copyPlayerPos(int slot) {
        player.posX = GameScreen.scriptActors[slot].posX;
        player.posY = GameScreen.scriptActors[slot].posY;
    }

    /**
     * React to being hit by another sprite.
     */
    final void handleAction(Sprite other, int arg) {
        // Cheat 4 ignores every hit.
        if(GameScreen.isCheatOn(4)) {
            return;
        }
        // A linked type 45 sprite is released into its state 8 with animation 2.
        if(linked != null) {
            if(linked.type == 45) {
                linked.setAnimation(2, 0);
                linked.state = 8;
                clearPending();
                player.linked = null;
            }
        }
        // While params[25] counts down, hits from type 65542 are passed back to that sprite.
        if(params[25] > 0) {
            if(other.type == 65542) {
                other.handleAction(player, 0);
                return;
            }
        }

        if(state == 20) {
            return;
        }
        // arg 5 kills at once, even during the blink, without dropping rings.
        if(arg == 5) {
            abortMission();
            return;
        }

        // Further hits are ignored while the blink counter runs.
        if(params[17] > 0) {
            return;
        }
        params[17] = 25;

        // With nothing to drop, params[18] is flagged and isDead ends the run.
        if(!dropRings(posX, posY, 0)) {
            params[18] = 1;
            params[17] = 0;
            if(isDead())
                return;
        }

        params[22] -= (params[22] - 2000) >> 2;

        // The knockback speed is 3072 with a different flag for slow and fast cars; the car then
        // hops at -3072 into hurt state 19.
        if((Math.abs(getSpeed()) < 3072)) {
            setVelocity(3072, false);
        } else {
            setVelocity(3072, true);
        }

        setAnimation(79, 142);
        velocityY = -3072;
        setState(19, 0);
    }

    final boolean isDead() {
        // params[18] is set by handleAction when a hit finds no rings to drop.
        if (params[18] != 0) {
            setAnimation(80, 128);
            GameScreen.playSound(1, 16, false);
            setState(20, 0);
            linked = null;
            return true;
        }
        return false;
    }

    private boolean checkDeathFloor() {
        // Ground column bit 0x20 marks a death floor.
        if((cellFlags[2][0] & 0x20) != 0) {
            abortMission();
            return true;
        }
        return false;
    }

    private void abortMission() {
        // Same death sequence as isDead, without the params[18] check.
        setAnimation(80, 128);
        setState(20, 0);
        linked = null;
        GameScreen.playSound(1, 16, false);
    }

    private void hurtAction() {
        // idleAction still runs while hurt, but its attack-held boost is skipped for state 19.
        idleAction();

        // Landing snap to the 20 px grid, 1 px above. Gravity adds 768 every frame, also after
        // the snap.
        if(velocityY == 0 && (cellFlags[2][0] & 0x10) != 0) {
            posY += bounds[3];
            posY = ((posY + bounds[3] + 256) >> 8) / 20;
            posY <<= 8;
            posY *= 20;
            posY -= 256;
            posY -= bounds[3];

            setState(0, 0);
            setAnimation(0, 0);

            // Landing back in state 0 checks for a pending death.
            if(isDead())
                return;
        }
        velocityY += 768;
    }

    public final boolean dropRings(int x, int y, int kind) {
        // A one-shot value of 1 in params[24] absorbs a hit without dropping rings.
        if (params[24] == 1 && kind <= 0) {
            params[24] = 0;
            return true;
        }
        // With no rings a hit returns false, which handleAction treats as death.
        if (params[13] == 0 && kind <= 0)
            return false;
        // The drop sound plays unless muteDropSound is 1; a played sound resets it to 0.
        if (params[13] > 0 && Sprite.muteDropSound != 1) {
            GameScreen.playSound(1, 18, false);
            Sprite.muteDropSound = 0;
        }
        int total;
        // kind <= 0 drops the car's own rings; a positive kind spawns that many ring units without
        // touching params[13].
        if (kind <= 0) {
            total = params[13];
        } else {
            total = kind;
        }

        // One item per 5 units, between 1 and 3, and exactly 1 when kind is 0: 12 rings give 2
        // items, 40 give 3.
        int count = total / 5;
        if (total % 5 > 5) {
            ++count;
        }
        if (count == 0) {
            count = 1;
        }
        if (count > 3) {
            count = 3;
        }
        if (kind == 0) {
            count = 1;
        }

        int angleStep = 0;
        for (int n = 0; n < count; ++n) {
            short[] itemParams;
            (itemParams = new short[3])[0] = 0;
            itemParams[1] = 8;
            itemParams[2] = 10;
            // Items are spread 120 degrees apart, converted with (angle << 8) / 360, so 120
            // becomes 85 and 240 becomes 170.
            int vx = 10 * GameScreen.cos((angleStep << 8) / 360);
            int vy = 10 * GameScreen.sin((angleStep << 8) / 360);
            int spawnY;
            // Dropped rings spawn 20 px above the given point.
            if (kind <= 0) {
                spawnY = y - 5120;
            } else {
                spawnY = y;
            }
            spawning = 1;
            Sprite item = Sprite.create(65543, 6, x >> 8, spawnY >> 8, itemParams);

            // nodeId 29999 marks items from kind 0 and 29998 all others.
            if(kind != 0) {
                item.nodeId = 29998;
            } else {
                item.nodeId = 29999;
            }
            droppedRings = params[13];
            item.params[2] = 1;
            item.code = 123;
            item.moveFlags |= 0x40000000;
            item.velocityX = vx;
            // A single item gets its vertical component negated.
            if (count == 1) {
                item.velocityY = -vy;
            } else {
                item.velocityY = vy;
            }
            item.activate();
            angleStep += 120;
        }
        // Only kind <= 0 empties params[13].
        if (kind <= 0) {
            params[13] = 0;
        }
        return true;
    }

    final void draw() {
        // Bit 0x800000 hides the car entirely.
        if((moveFlags & 0x800000) != 0) {
            return;
        }
        // Palette 1 shows while params[25] counts down.
        if(params[25] > 0) {
            template.setPalette(1);
        } else {
            template.setPalette(0);
        }
        if(params[17] % 2 != 0) {
        } else {
            super.draw();
            if(hasPowerUp(2) && GameScreen.boostActive && GameScreen.isKey(0x4020, true)) {
                player.drawShadow();
            }
        }
    }

    private void swingAction() {
        	boolean keyUp = GameScreen.isKey(0x404, false);
        	boolean keyUpLeft = GameScreen.isKey(2, false);
        	boolean keyUpRight = GameScreen.isKey(0x8, false);

        	// Each frame the swing places the car on its chain.
        	if(linked != null) {
        		linked.placeOnChain(this);
        	}

        	// A jump key leaves the swing like a stunt with frame 1537: 6400 more upward speed,
        	// 768 sideways for the diagonals, and params[5] holding the key for the climb.
        	if(keyUp || keyUpLeft || keyUpRight) {
        		setState(16, 1537);

        		params[4] = 0;
        		velocityY -= 6400;

        		if(keyUpLeft) {
        			velocityX -= 768;
        			moveFlags = (moveFlags | 0x1);
        		}
        		if(keyUpRight) {
        			velocityX += 768;
        			moveFlags &= ~0x1;
        		}
        		params[5] = keyUp ? 0x404
                                    : keyUpLeft ? 2
                                               : 8;
        		// Near the end of the arc the release is fixed: params[6] / 2275 is compared with
        		// half the swing frames minus 1; with 21 frames the limit is 9, and |lateral| >= 9
        		// launches at 2048 toward the swing's side and -6400 upward.
        		int swingFrames = player.template.getFrameCount(81);
        		int lateral = linked.params[6] / 2275;
        		int limit = swingFrames / 2 - 1;
        		if(Math.abs(lateral) >= limit) {
        			moveFlags &= ~0x1;
        			velocityX = 2048;
        			velocityY = -6400;
        			if(lateral < 0) {
        				moveFlags = (moveFlags | 0x1);
                        velocityX = -velocityX;
        			}
        		}
        		if(hasPowerUp(4)) {
        			setAnimation(173, 46);
        		} else {
        			setAnimation(6, 46);
        		}
        		// The chain goes to state 2 and lets go of the car.
        		linked.state = 2;
        		linked = null;
        	}
    }

    private void rideAction() {
        // Riding a supporting sprite runs the ground logic plus stomp handling: 180 freezes until
        // it ends, 181 lands as 182 with a shake, and 173 becomes fall pose 9. Losing support
        // drops the car into the air.
        if(linked != null && linked.supports(this, false)) {
        	idleAction();
        	if(currentAnimation == 180) {
        		velocityX = 0;

        		velocityY = 0;
        		if(animationEnded) {
        			setAnimation(181, 0);
        		}
        		return;
        	} else if(currentAnimation == 181) {
        		setAnimation(182, 0x80);
        		GameScreen.startShake(3, 3, 7);
        		return;
        	} else {
        		if(currentAnimation == 173) {
        			setAnimation(9, 46);
        		}
                return;
        	}
        } else {
        	linked = null;
        	setState(16, 0);
        }
    }

    /**
     * Handle an interaction event from another sprite.
     */
    public final void handleEvent(Sprite source, int kind, int arg) {
        // Kind 1 stands the car 1 px above source's top, using source.bounds[1] as is for type 47
        // and adding source.posY otherwise. Kind 4 starts a dash to source in state 11, with arg
        // kept in frame for handleFollow.
        switch(kind) {
            case 1:
                    player.pickLandingAction();
                    linked = source;
                    if(source.type == 47) {
                        posY = source.bounds[1] - 256;
                    } else {
                        posY = source.posY + source.bounds[1] - 256;
                    }
                    if(this.state == 19) {
                        setAnimation(0, 0);
                    }
                    setState(3, 0);
                    velocityY = 0;
            break;
            case 4:
                setState(11, arg);
                setAnimation(233, 0);
                setVelocity(1, true);

                carrier = source;
            break;
            default:
                return;
        }
    }

    public static void setPending(int x, int y) {
        pendingX = x;
        pendingY = y;
    }

    public static void clearPending() {
        pendingX = 0;
        pendingY = 0;
    }

    private void clampPosition() {
        // With params[19] = 1 the car stays 20 px inside screenRect horizontally and keeps its
        // bounds inside it vertically.
        if(params[19] == 1) {
            if(posX < GameScreen.screenRect[0] + 5120) {
                posX = GameScreen.screenRect[0] + 5120;
            } else if(posX > GameScreen.screenRect[2] - 5120) {
                posX = GameScreen.screenRect[2] - 5120;
            }

            if(bounds[1] < GameScreen.screenRect[1]) {
                posY += GameScreen.screenRect[1] - bounds[1];
            } else if(bounds[3] > GameScreen.screenRect[3]) {
                posY -= bounds[3] - GameScreen.screenRect[3];
            }
        }
        // A held actor in state 1 also clamps the car.
        if(GameScreen.heldActor != null) {
            if(GameScreen.heldActor.state == 1) {
                GameScreen.heldActor.clampToScroll(this);
            }
        }
    }

    private void drainHealth() {
        // Paused frames do not drain. The drain is frameDelta times 2 / 3 per call: frameDelta 60
        // drains 40, so a full 20000 lasts 500 calls; below zero the car dies as in abortMission.
        if(GameScreen.paused) {
            return;
        }
        params[20] -= GameScreen.frameDelta * 2 / 3;
        if(params[20] < 0) {
            params[20] = 0;
            GameScreen.playSound(1, 16, false);
            setAnimation(80, 128);
            setState(20, 0);
            linked = null;
        }
    }

    /**
     * Try to start a grab or a throw toward a nearby target.
     */
    private boolean tryStartPursuit(int action) {
        if(!hasPowerUp(1)) {
            return false;
        }
        // hasPowerUp(1) has passed, so the second isKey argument is false here; the hook must also
        // exist.
        if(!GameScreen.isKey(0x4020, (powerUps & 1) == 0) || hook == null) {
            return false;
        }
        // Ready only in idle or gear 2 poses while on floor tiles or linked, with the hook idle
        // (0) or in state 3.
        boolean ready = (action == 0 || action == 2 || action == 10 || action == 11) && (cellFlags[2][0] != 0 || linked != null);
        if(!ready || (hook.state != 0 && hook.state != 3)) {
            return false;
        }
        Sprite target = findTarget(true, false);

        // findTarget leaves the distance in scratch[0]. Within 15360 (60 px) the car
        // strikes in place; farther away it dashes to the target.
        if(!this.isDriving() && target != null && target.type == 65542 && scratch[0] <= 27306) {
            if(scratch[0] <= 15360) {
                updateCombo(true);
                setState(10, 1);
                setAnimation(226, 0);
            } else {
                player.handleEvent(target, 4, 226);
            }
            return true;
        }

        // Off a path with no target, or one without flags 0x402000, the car strikes in place.
        if(!this.isDriving() && (target == null || (target.flags & 0x402000) == 0)) {
                        updateCombo(true);
                        setState(10, 1);
            setAnimation(226, 0);
        } else if(hook.state == 0) {
            if (target == null || (target.flags & 0x402000) == 0 || state != 0 || Math.abs(target.posY - posY >> 8) >= 2) {
            } else {
                updateCombo(true);
                setState(10, 1);
                setAnimation(226, 0);
                return false;
            }
            this.setAnimation(178, 257);
            return true;
        } else {
            return false;
        }

        return false;
    }

    private int launchAtNearestTarget() {
        int heading;
        nearestTarget = findTarget(true, false);
        // Without a target the hook flies straight ahead: heading 0 facing right, angle180 facing
        // left.
        heading = (moveFlags & 0x1) == 0 ? 0 : GameScreen.angle180;
        if(nearestTarget != null) {
            // Targets within 0x3C00 (60 px) give -1 and no launch; farther ones set the heading
            // from atan2 with the Y difference inverted.
            if(Sprite.approxDistance(posX - nearestTarget.posX, posY - nearestTarget.posY) > 0x3C00) {
                heading = GameScreen.atan2(nearestTarget.posX - posX, posY - nearestTarget.posY);
            } else {
                return -1;
            }
        }
        launchSprite(hook.params[4], 0, heading);
        return heading;
    }

    private void launchSprite(int speedLevel, int offset, int heading) {
        // Charge level caps at 6, so speed runs from 0x3800 up to 0x3800 + 4608 = 18944; level 2
        // gives 15872.
        if(speedLevel > 6) {
            speedLevel = 6;
        }
        int speed;

        hook.setAnimation(offset + Sprite.angleBand(heading), 0);
        speed = 0x3800 + speedLevel * 768;
        hook.moveFlags &= ~0x1;
        hook.moveFlags |= moveFlags & 0x1;

        // The cos and sin results are scaled down by 8 bits here.
        hook.velocityX = speed * GameScreen.cos(heading) >> 8;
        hook.velocityY = -speed * GameScreen.sin(heading) >> 8;
        hook.params[3] = heading;
        hook.posX = posX;
        // The hook starts at the car's bottom, faces the car's way, is set flying (state 1) and
        // made visible.
        hook.posY = posY + bounds[3];
        hook.state = 1;
        hook.moveFlags &= ~0x800000;
        hook.moveFlags |= 0x02000000;
        hook.computeBounds();
    }

    /**
     * Find the closest targetable sprite in front of (or behind) the car.
     */
    private Sprite findTarget(boolean ahead, boolean below) {
        // Range is 40960 (160 px), also left in scratch[0] when nothing is found.
        Sprite t = null;
        Sprite cand;
        int minDist = 40960;
        scratch[0] = 40960;
        boolean searchRight = (moveFlags & 0x1) == 0;
        if(!ahead) {
            searchRight = !searchRight;
        }

        for(int i = 0; i < GameScreen.activeActorCount; i++) {
            // Targets must be ahead or behind as asked, and at least 2 px below (below) or at
            // most 2 px below (otherwise). They must also lie inside the current scroll
            // region's edge.
            if(((cand = GameScreen.activeActors[i]).flags & 0x40000) != 0
                    && (below ? cand.posY - posY >= 512 : cand.posY - posY <= 512)
                    && (searchRight ? cand.posX >= posX : cand.posX <= posX)) {
                int dist = Sprite.approxDistance(posX - cand.posX, posY - cand.posY);
                int limit = -9999;
                if(GameScreen.heldActor != null) {
                    if(searchRight) {
                        limit = Sprite.approxDistance(posX - GameScreen.heldActor.bounds[2], 0);
                    } else {
                        limit = Sprite.approxDistance(posX - GameScreen.heldActor.bounds[0], 0);
                    }
                }
                // The strict < keeps the first of equally distant candidates.
                if(dist <= 40960 && (limit == -9999 || dist <= limit) && (t == null || (t != null && dist < minDist))) {
                    minDist = dist;
                    t = cand;
                    scratch[0] = dist;
                }
            }
        }
        return t;
    }

    private void hangAction() {
        switch(currentAnimation) {
            // Hang pose 176 ends by flying off as stunt 173 in state 16 with frame 16,
            // horizontally at |2048 times cos(params[23]) >> 8| but at least 512, toward the
            // facing, and at 2048 upward.
            case 176:
                if(animationEnded) {
                    setState(16, 16);
                    setAnimation(173, 0);
                    velocityX = Math.max(Math.abs(2048 * GameScreen.cos(params[23]) >> 8), 512);
                    if((moveFlags & 0x1) != 0) {
                        velocityX = -velocityX;
                    }
                    velocityY = -2048;
                    return;
                }
                break;
            case 248:
                if(animationEnded) {
                    // Type 42 carriers take the car as a swing. Its angle is stored << 8 in
                    // params[6], and swingAction reads it back.
                    if(carrier.type == 42) {
                        linked = carrier;
                        linked.params[7] = 0;
                        linked.state = 1;
                        linked.placeOnChain(this);
                        linked.params[9] = (moveFlags & 0x1) == 0 ? 0 : 1;
                        linked.params[6] = ((moveFlags & 0x1) == 0 ? -1 : 1) * (GameScreen.angle360 - GameScreen.atan2(Math.abs(posX - carrier.posX), Math.abs(carrier.posY - posY)) % GameScreen.angle360);
                        linked.params[6] <<= 8;
                        // state is set directly, bypassing setState's saving and path handling.
                        state = 7;
                        setAnimation(81, 0);
                        linked.applySway();
                    } else {
                        // Other carriers hold the car at their position in hang state 5, with
                        // params[23] at half a turn.
                        posX = carrier.posX;
                        posY = carrier.posY;
                        velocityX = 1024;
                        params[23] = GameScreen.angle360 / 2;
                        player.setState(5, 0);
                        player.setAnimation(176, 128);
                    }
                    carrier = null;
                }
                break;
            default:
                break;
        }
    }

    private void updateCombo(boolean reset) {
        // Losing the supporting sprite ends the combo in the air.
        if(linked != null && !linked.supports(this, false)) {
            linked = null;
            setState(16, 0);
            return;
        }
        // A reset call clears tap timing at the start of a combo.
        if(reset) {
            lastTapFrame = 0;
            quickTap = false;
            return;
        }
        // Two taps less than 6 frames apart set quickTap; any other key press clears the tap
        // frame.
        if(GameScreen.isKey(0x4020, false)) {
            quickTap = GameScreen.frameCount - lastTapFrame < 6;
            lastTapFrame = GameScreen.frameCount;
        } else {
            if(GameScreen.anyKeyPressed(false)) {
                lastTapFrame = 0;
            }
            quickTap = false;
        }
        boolean done = false;
        // the next hit is chained when the key was tapped quickly enough
        boolean chain = quickTap || GameScreen.frameCount - lastTapFrame < 3;
        // Hits 226 and 227 push forward at 512 with params[27] 2 and chain while taps keep coming;
        // 227 picks 229 at random when a target is ahead, else 228, and those set params[27] to 5
        // and end the combo. Poses 230 to 232 chain the same way.
        switch(currentAnimation) {
            case 226:
                setVelocity(512, true);
                params[27] = 2;
                if(animationEnded) {
                    if(chain) {
                        setAnimation(227, 0);
                        break;
                    }
                    done = true;
                }
                break;
            case 227:
                setVelocity(512, true);
                params[27] = 2;
                if(animationEnded) {
                    if(chain) {
                        if(findTarget(true, false) != null && GameScreen.random.nextInt() % 2 == 0) {
                            setAnimation(229, 0);
                            break;
                        }
                        setAnimation(228, 0);
                        break;
                    }
                    done = true;
                }
                break;
            case 228:
            case 229:
                setVelocity(512, true);
                params[27] = 5;
                if(animationEnded) {
                    done = true;
                }
                break;
            case 230:
                if(animationEnded) {
                    savedState = 0;
                    savedFlags = 0;
                    if(chain) {
                        setAnimation(231, 0);
                        break;
                    }
                    done = true;
                }
                break;
            case 231:
                if(animationEnded) {
                    savedState = 0;
                    savedFlags = 0;
                    if(chain) {
                        setAnimation(232, 0);
                        break;
                    }
                    done = true;
                }
                break;
            case 232:
                if(animationEnded) {
                    savedState = 0;
                    savedFlags = 0;
                    done = true;
                }
                break;
            default:
                break;
        }
        if(done) {
            lastTapFrame = 0;
            quickTap = false;
        }
        // The saved state and frame come back; a dash (state 11) is not resumed and ends in state
        // 0 instead.
        if(done) {
            if(savedState == 11) {
                savedState = 0;
                savedFlags = 0;
            }
            setState(savedState, savedFlags);
            setAnimation(0, 0);
        }
    }

    private void handleFollow() {
        switch(currentAnimation) {
            // Pose 233 dashes to the carrier's near edge at 5120; on arrival the car's own bound
            // is put against that edge and velocityX zeroed. The next call, with velocityX 0,
            // plays the animation stored in frame (226 from tryStartPursuit) and enters combo
            // state 10.
            case 233:
                if(velocityX != 0) {
                    this.posX += velocityX;
                    this.posX -= velocityX;
                    int targetX = carrier.posX;
                    int edgeX;
                    if(velocityX > 0) {
                        edgeX = targetX + carrier.bounds[0];
                    } else {
                        edgeX = targetX + carrier.bounds[2];
                    }
                    if(moveTowards(edgeX, carrier.posY, 5120)) {
                        this.posX = edgeX;
                        if(velocityX > 0) {
                            this.posX -= bounds[2];
                        } else {
                            this.posX -= bounds[0];
                        }
                        carrier = null;
                        velocityX = 0;
                        return;
                    }
                    break;
                }
                setAnimation(frame, 128);
                setState(10, 1);
                break;
            default:
                break;
        }
    }

    private Sprite findWaypoint() {
        // Nearest sprite with flag 0x2000 ahead of the car within 15360 (60 px); its distance
        // stays in scratch[0].
        Sprite t = null;
        Sprite cand;
        int dist;
        int minDist = 15360;
        scratch[0] = minDist;
        boolean facingRight = (moveFlags & 0x1) == 0;

        for(int i = 0; i < GameScreen.activeActorCount; i++) {
            if(((cand = GameScreen.activeActors[i]).flags & 0x2000) != 0
                    && (facingRight ? cand.posX >= posX : cand.posX <= posX)
                    && ((dist = Sprite.approxDistance(posX - cand.posX, posY - cand.posY)) <= 15360)
                    && (t == null || (t != null && dist < minDist))) {
                minDist = dist;
                t = cand;
                scratch[0] = minDist;
            }
        }
        return t;
    }

    private boolean tryGrabWaypoint() {
        Sprite target;
        // With power-up 4 and attack held, the car hangs 7936 (31 px) below the waypoint in state
        // 5 with pose 248, which hangAction finishes.
        if(hasPowerUp(4) && GameScreen.isKey(0x4020, true) && (target = findWaypoint()) != null) {
            player.setAnimation(248, 128);
            player.setState(5, 0);
            player.posY = target.posY + 7936;
            carrier = target;
            return true;
        }
        return false;
    }
}
