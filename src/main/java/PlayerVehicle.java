/**
 * The player-controlled actor.
 */
final class PlayerVehicle extends Actor {
    /** State saved by {@link #setState} before it is replaced. */
    private int prevState;
    /** Flags saved by {@link #setState} before they are replaced. */
    private int prevSubState;

    /** Current speed limit used by the acceleration and boost code. */
    private int speedCap;
    /** Bit 0 keeps the input flags of the facing direction latched. */
    private static int autoSteerFlags;
    /** Enabled ability bits tested by {@link #isInputHeld}. */
    static int inputMask;
    /** Segment and point key of the last jump off a segment. */
    static int lastContactKey = -1;
    /** Counter cleared by {@link #resetCombo} and {@link #clearStatics}. */
    static int comboCount;
    /** Counter cleared by {@link #resetCombo}. */
    static int comboMax;
    /** Target picked for the last throw. */
    private static Actor pendingTarget;
    /** Target the actor is currently homing in on. */
    private static Actor lockedTarget;
    /** Set before drops are spawned. */
    public static int spawnFlag = 0;
    /** Drop count at the time drops are spawned. */
    public static int spawnCount = 0;
    /** Frame of the last attack key press. */
    private static int lastTapTime;
    /** Whether the attack key was pressed again within a short time. */
    private static boolean doubleTapped;

    /**
     * Returns whether any of the requested ability bits are enabled.
     *
     * @param bits mask to test.
     * @return {@code true} if any bit in {@code bits} is set; otherwise {@code false}.
     */
    static boolean isInputHeld(int bits) {
        // With inputMask cleared to 0 by clearStatics, every mask tests false until bits are set
        // again. A mask with several bits passes when only one of them is enabled.
        if ((inputMask & bits) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets the shared statics. comboMax, lockedTarget and the attack tap timers are not touched
     * here; resetCombo clears comboMax separately. lastContactKey returns to -1, the same value as
     * its initializer.
     */
    static void clearStatics() {
        lastContactKey = -1;
        comboCount = 0;
        pendingTarget = null;
        inputMask = 0;
    }

    /**
     * Returns whether this actor is moving along a segment.
     *
     * @return {@code true} if state is 1 or 2.
     */
    @Override
    public final boolean inView() {
        // States 1 and 2 are the two segment states chosen in isAnimating: 2 when the segment's
        // low flag nibble is 1 and the point lacks 0x1000, otherwise 1. Many checks below use this
        // test to decide whether directionCode and attackRange describe a live segment.
        if (state != 1 && state != 2) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the current segment point has flag 0x200 set while on a segment.
     *
     * @return {@code true} if the flag is set.
     */
    @Override
    final boolean isMoving() {
        // A negative directionCode means no segment. setState and isAnimating write -1 when the
        // actor leaves one, so the point lookup is skipped in that case.
        if (directionCode < 0) {
            return false;
        }
        if (inView() && (Actor.wrapSlot(directionCode, attackRange) & 0x200) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the current segment point has flag 0x100 set.
     *
     * @return {@code true} if the flag is set.
     */
    @Override
    final boolean snapToZone() {
        // Reads the flags of point attackRange on segment directionCode. updateOffsets sets the
        // slope push to zero for such points, and getSubLength switches to its position-based ids
        // when this bit is set.
        if ((Actor.wrapSlot(directionCode, attackRange) & 0x100) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the current segment has flag 0x800 set while on a segment.
     *
     * @return {@code true} if the flag is set.
     */
    @Override
    final boolean isPlayerFast() {
        // Unlike the point checks above, this tests the flags of the whole segment. While it
        // holds, update lowers speedCap to 1536 unless ability mask 2 is set, and jumps with
        // ability mask 4 take the stronger sound 173 variant.
        if (inView() && (Actor.segmentFlags(directionCode) & 0x800) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Per-frame update: timers, input handling, state dispatch and speed limits.
     */
    @Override
    final void update() {
        // Collisions run before the timers, so a hit taken this frame starts its countdown on the
        // next call. params[17] is the invulnerability count set by takeHit, params[25] the count
        // checked for reflecting hits and the alternate palette, and params[30] the count that
        // makes canFly return true. Each drops by one per frame and stops at zero.
        processCollisions();
        if (params[17] > 0) {
            params[17]--;
        }
        if (params[25] > 0) {
            params[25]--;
        }
        if (params[30] > 0) {
            params[30]--;
        }

        // Snapshot of the frame's starting motion. params[0] keeps last speedX for the segment
        // steering below, params[11] and params[12] keep the position that the params[10] freeze
        // restores, and lastX/lastY are the start point isAnimating hands to Actor.advanceSegment.
        params[0] = speedX;
        params[1] = speedY;
        params[11] = posX;
        params[12] = posY;
        lastX = posX;
        lastY = posY;
        // Cleared every frame, so it only names a target picked by launchTarget2 during this
        // update.
        pendingTarget = null;

        // Free movement while key 0 is down.
        if (Game.isKeyDown(0)) {
            // Each held mask moves the actor 0x1400, one 20-pixel tile in the 8-bit fixed-point
            // positions, per frame. State 0 is forced and the rest of the update, including
            // gravity and state handling, is skipped.
            if (Game.isKeyHeld(0x1010, true)) {
                posX -= 0x1400;
            }
            if (Game.isKeyHeld(0x2040, true)) {
                posX += 0x1400;
            }
            if (Game.isKeyHeld(0x404, true)) {
                posY -= 0x1400;
            }
            if (Game.isKeyHeld(0x900, true)) {
                posY += 0x1400;
            }
            updateTileFlags();
            state = 0;
            return;
        }
        // While params[10] is 1, the position is put back to the snapshot taken above, so the
        // actor stays where it started this frame.
        if (params[10] == 1) {
            posX = params[11];
            posY = params[12];
            return;
        }

        commandParam = 20;

        // Bit 0 latches one direction input. With width bit 0 clear and mask 8 held, it keeps
        // setting inputFlagsB bit 0x2000; with width bit 0 set and mask 2 held, it keeps setting
        // 0x1000. Once the matching mask is released, the latch is dropped and bit 0x1000 is
        // cleared.
        if ((autoSteerFlags & 1) != 0) {
            if (Game.isKeyHeld(8, true) && (width & 1) == 0 || Game.isKeyHeld(2, true) && (width & 1) != 0) {
                if ((width & 1) == 0) {
                    Game.inputFlagsB |= 0x2000;
                } else {
                    Game.inputFlagsB |= 0x1000;
                }
            } else {
                autoSteerFlags &= ~1;
                Game.inputFlagsB &= ~0x1000;
            }
        }

        // State 20 is the death state entered through enterDeathState, isDead and drainTimer.
        // Width bit 0x02000000 and the params[24] and params[25] counters are cleared each frame,
        // and nothing else runs until active is set.
        if (state == 20) {
            width &= 0xfdffffff;
            params[25] = 0;
            params[24] = 0;

            if (active) {
                // While params[14] is above zero, each active frame sets the pad from the
                // left-press test and counts params[14] down on Actor.localActor. Example:
                // params[14] = 2 takes two such frames before the game-over branch runs.
                if (params[14] > 0) {
                    int remaining = params[14];
                    if (Game.isLeftPressed(Game.dpad)) {
                        Game.setPad(0);
                    } else {
                        Game.setPad(1);
                    }
                    remaining--;
                    Actor.localActor.params[14] = remaining;
                    return;
                }

                // When the count is spent the run ends. With isRetry the game moves to stage 2,
                // screen 23 and changeScreen(4); otherwise sound channel 0 is restarted with sound
                // 3 and changeScreen(19) is called.
                Game.gameOverFlag = true;
                Game.gameTimer = 0L;
                if (Game.isRetry) {
                    Game.stage = 2;
                    Game.screen = 23;
                    Game.changeScreen(4);
                    return;
                }
                Game.stopSound(0);
                Game.playSound(0, 3, false);
                Game.changeScreen(19);
                return;
            }
            return;
        }

        // A hazard bit in the current tile byte kills the actor before any state logic, so no
        // movement is applied in the frame of death.
        if (checkHazard()) {
            return;
        }

        // First pass: input and sound transitions per state. The second switch further down
        // applies acceleration and gravity after speedCap has been recomputed.
        switch (state) {
            case 0:
            handleIdle();
            break;

            // Segment states go through resetCounters. It drops the actor off segments flagged
            // 0x2000 and otherwise runs the same handleIdle input code as standing.
            case 1:
            case 2:
            resetCounters();
            break;

            // State 3 rides an owner set by onEvent action 1, and handleIdle still runs for input.
            // Sound 180 freezes motion and, once it ends, moves to 181, which hands over to 182
            // with a screen shake; 173 turns into fall sound 9. When the owner lets go, the actor
            // falls in state 16.
            case 3:
            if (owner != null && owner.holdsRider(this, false)) {
                handleIdle();
                if (soundId == 180) {
                    speedX = 0;
                    speedY = 0;
                    if (active) {
                        setSound(181, 0);
                    }
                } else if (soundId == 181) {
                    setSound(182, 128);
                    Game.shakeScreen(3,
                        3,
                        7);
                } else if (soundId == 173) {
                    setSound(9, 46);
                }
            } else {
                owner = null;
                setState(16, 0);
            }
            break;

            // State 5 runs the two-step targeted jump. Sound 176 launches once it finishes: state
            // 16 with flags 16, sound 173, and a horizontal speed from the angle in params[23].
            case 5:
            switch (soundId) {
                case 176:
                {
                    if (active) {
                        setState(16, 16);
                        setSound(173, 0);
                        int currentAngle = params[23];

                        // The horizontal launch speed is 0x800 scaled by the cosine of params[23],
                        // made positive and kept at least 0x200; for example, a scaled value of
                        // 0x100 is raised to 0x200. Width bit 0 then sets the sign, and speedY
                        // -0x800 sends the actor upward.
                        int maximum = Math.max(Math.abs(0x800 * TrigTable.cos(currentAngle) >> 8), 0x200);
                        speedX = maximum;

                        if ((width & 1) != 0) {
                            speedX = -speedX;
                        }
                        speedY = -0x800;
                    }
                }
                break;
                // Sound 248 is started by the ranged targeting in state 16 after lockedTarget was
                // chosen. When it ends, the actor either grabs a type 42 target as a swinging
                // owner (state 7) or jumps to the target's position and restarts state 5 with
                // sound 176.
                case 248: {
                    if (active) {
                        if (lockedTarget.type == 42) {
                            owner = lockedTarget;
                            owner.params[7] = 0;
                            owner.state = 1;
                            owner.syncRider(this);
                            owner.params[9] = (width & 1) == 0 ? 0 : 1;
                            // Starting swing value for the owner: TrigTable.atan2 of the absolute
                            // offsets to the target, subtracted from unitScale, signed by width
                            // bit 0 and shifted left by 8. State 7 divides it by 0x8E3 to judge
                            // the swing.
                            owner.params[6] = (((width & 1) == 0 ? -1 : 1) *
                                (TrigTable.unitScale -
                                TrigTable.atan2(
                        Math.abs(posX -
                                lockedTarget.posX
                            ), Math.abs(lockedTarget.posY - posY
                            )) % TrigTable.unitScale)) << 8;
                            state = 7;
                            setSound(81, 0);
                            owner.startRide();
                        } else {
                            // For a target that is not ridable, the actor is moved onto it with
                            // speedX 0x400. params[23] is set to half of unitScale, so the sound
                            // 176 launch above computes its speed from that angle.
                            posX = lockedTarget.posX;
                            posY = lockedTarget.posY;
                            speedX = 0x400;
                            params[23] = TrigTable.unitScale >> 1;

                            Actor.localActor.setState(5, 0);
                            Actor.localActor.setSound(176, 128);
                        }

                        lockedTarget = null;
                    }
                }
                break;
            }

            break;

            // State 7 hangs from the owner, and syncRider keeps the position in step each frame.
            // Any of the three masks, queried with false as the second argument, releases the
            // actor into state 16 with flags 0x601 and an upward kick of 0x1900. Mask 2 or 8 also
            // adds 0x300 sideways and sets the matching width bit.
            case 7:
            boolean pressedDown = Game.isKeyHeld(1028, false);
            boolean pressedLeft = Game.isKeyHeld(2, false);
            boolean pressedRight = Game.isKeyHeld(8, false);

            if (owner != null) {
                owner.syncRider(this);
            }

            if (pressedDown || pressedLeft || pressedRight) {
                setState(16, 0x601);
                params[4] = 0;
                speedY -= 0x1900;

                if (pressedLeft) {
                    speedX -= 0x300;
                    width |= 0x1;
                }

                if (pressedRight) {
                    speedX += 0x300;
                    width &= ~0x1;
                }

                // params[5] records which mask started the jump. State 16 keeps the rising boost
                // only while that same mask stays held.
                params[5] = pressedDown ? 1028 : pressedLeft ? 2 : 8;

                // The swing count is the owner's params[6] divided by 0x8E3, compared against half
                // the frame count of animation 81 minus one. Example: with 16 frames the limit is
                // 7, reached once |params[6]| >= 7 * 0x8E3 = 0x3E35. Speed is then replaced by a
                // fixed launch of 0x800 sideways and -0x1900 upward, with direction and width bit
                // 0 following the swing's sign.
                int frames = Actor.localActor.sprite.frameCount(81);
                int swing = owner.params[6] /
                    0x8E3;
                // Swinging far enough launches the actor away from the ride.
                if (Math.abs(swing) >= (frames >> 1) -
                        1) {
                    width &= ~0x1;
                    speedX = 0x800;
                    speedY = -0x1900;

                    if (swing < 0) {
                        width |= 0x1;
                        speedX = -speedX;
                    }
                }

                // Ability mask 4 picks sound 173 instead of the plain jump sound 6; both use 46 as
                // the second argument.
                if (isInputHeld(4)) {
                    setSound(173, 46);
                } else {
                    setSound(6, 46);
                }


                // The owner is put in state 2 and released, so the holdsRider checks on owner are
                // skipped from now on.
                owner.state = 2;
                owner = null;
            }
            break;

            // State 10 is the melee combo. queueValue(false) advances it and restores the state
            // saved by setState when the combo ends.
            case 10:
            queueValue(false);
            break;

            // State 11 is entered from onEvent action 4, with the next sound id stored in flags.
            // Sound 233 homes on lockedTarget: the aim point is the target's bounds[0] edge for
            // positive speedX and its bounds[2] edge otherwise, approached in steps of 0x1400.
            case 11:
            switch (soundId) {
                case 233:
                {
                    if (speedX != 0) {
                        posX += speedX;
                        posX -= speedX;

                        int x = lockedTarget.posX;
                        if (speedX > 0) {
                            x +=
                                lockedTarget.bounds[0];
                        } else {
                            x +=
                                lockedTarget.bounds[2];
                        }

                        boolean result = stepTowards(x,
                            lockedTarget.posY, 0x1400);

                        // On arrival, the actor's own opposite edge is placed on that point and
                        // speedX becomes 0, so the next frame takes the else branch. Example:
                        // onEvent(closest, 4, 226) from handleIdle stores 226 in flags, so sound
                        // 226 starts there together with state 10, the first combo step.
                        if (result) {
                            posX = x;
                            if (speedX > 0) {
                                posX -= bounds[2];
                            } else {
                                posX -= bounds[0];
                            }

                            lockedTarget = null;
                            speedX = 0;
                        }
                    } else {
                        setSound(flags, 128);
                        setState(10, 1);
                    }
                }
                break;
            }

            break;

            // State 16 is airborne. startSound keeps the sound from the start of the frame,
            // because the sound 180 start later in this block must not trigger while 180 or 181
            // was already playing.
            case 16: {
                int startSound = soundId;

                if (owner != null) {
                    if (!owner.holdsRider(this, true)) {
                        owner = null;
                    }
                }

                // Sound 180 holds the actor still. When it ends, sound 181 takes over with a
                // downward speed of 0x1200, and restartAnim later turns 181 into 182 with a screen
                // shake on landing.
                if (startSound == 180) {
                    speedX = 0;
                    speedY = 0;
                    if (active) {
                        setSound(181, 0);
                        speedY = 0x1200;
                    }
                    break;
                }

                // findMinion returns a slot index or a negative value. On the first frame inside a
                // slot (flag 0x8000 still clear), one effect actor 165 is created at the slot's
                // stored height. Flag 0x8000 then prevents repeats and also lowers gravity and the
                // rising boost below.
                int slot;
                if ((slot = Game.findMinion(this)) >= 0 && (flags & 0x8000) == 0) {
                    Actor.create(0x40000000, 0, 165,
                        posX >> 8, Game.minionPos[slot][1] >> 8, 30, 0);
                }
                // While inside a slot, the params[20] timer drains each frame; outside, it is
                // refilled to 20000, so only continuous time inside counts toward running out.
                if (slot >= 0) {
                    flags |= 0x8000;
                    drainTimer();
                } else {
                    flags &= ~0x8000;
                    params[20] = 20000;
                }

                // With flag 0x400, ability mask 2 and the attack key during sound 6, a target
                // ahead and at least 0x200 lower within 0xA000 is picked. Its position goes to
                // params[28] and params[29], and flag 0x800 starts a dash toward it.
                if ((flags & 0x400) != 0 && isInputHeld(2) &&
                    Game.isKeyHeld(16416, false)) {
                    Actor target;
                    if (soundId == 6 && (target = findTarget(true, true)) != null &&
                        Actor.hasFlag(posX - target.posX, posY - target.posY) <=
                            0xA000) {
                        params[28] = target.posX;
                        params[29] = target.posY;
                        flags |= 0x800;
                        break;
                    }
                }

                // During the dash, stepTowards moves at 0x2000 per frame. The dash ends on arrival
                // or when vertical speed reaches zero, the latter also starting sound 9. While
                // speedY is nonzero, the rest of the airborne handling is skipped for this frame.
                if ((flags & 0x800) != 0) {
                    if (stepTowards(params[28], params[29], 0x2000)) {
                        flags &= ~0x800;
                    }
                    if (speedY == 0) {
                        setSound(9, 14);
                        flags &= ~0x800;
                    }
                    if (speedY != 0) {
                        break;
                    }
                }

                // Ranged targeting
                boolean targetLocked = false;
                // Scans every active actor with kind flag 0x2000 on the side selected by width bit
                // 0, within 0x3C00. The first candidate in range is taken, and later ones replace
                // it only when nearer; Actor.defaultFlags[0] ends with the chosen distance, or
                // 0x3C00 if none.
                if (isInputHeld(4) &&
                    Game.isKeyHeld(16416, true)) {
                    Actor closest = null;
                    int min = 0x3c00;
                    Actor.defaultFlags[0] = 0x3c00;
                    boolean left = (width & 1) == 0;

                    for (int i = 0; i < Game.activeCount; i++) {
                        Actor candidate = Game.actors[i];
                        if ((candidate.kindFlags & 0x2000) != 0) {
                            if (left ? candidate.posX >= posX : candidate.posX <= posX) {
                                int dist = Actor.hasFlag(posX - candidate.posX, posY - candidate.posY);
                                if (dist <= 0x3c00) {
                                    if (closest == null || closest != null && dist < min) {
                                        min = dist;
                                        closest = candidate;
                                        Actor.defaultFlags[0] = dist;
                                    }
                                }
                            }
                        }
                    }

                    // A hit starts the sound 248 sequence in state 5 and places the actor 0x1F00
                    // below the target. State 5 reads lockedTarget when that sound ends, and
                    // targetLocked skips the remaining airborne handling.
                    if (closest != null) {
                        Actor.localActor.setSound(248, 128);
                        Actor.localActor.setState(5, 0);
                        Actor.localActor.posY = closest.posY + 0x1F00;
                        lockedTarget = closest;
                        targetLocked = true;
                    }
                }

                // Sound 180 costs 20 points of params[15], the same stock that throw follow-ups
                // spend 5 at a time and applyBoost spends 1 per call. Example: with 25 points, one
                // use leaves 5 and a second press fails the >= 20 test.
                if (!targetLocked) {
                    if (startSound != 180 && startSound != 181 && Game.isKeyHeld(
                            16416, true) &&
                        isInputHeld(1) &&
                        params[15] >= 20) {
                        params[15] -= 20;
                        setSound(180, 128);
                        speedX = 0;
                        speedY = 0;
                        break;
                    }

                    // Landing on the floor.
                    if (speedY == 0 && (frameTable[2][0] & 0x10) != 0) {
                        // Landing happens on tile bit 0x10 with zero vertical speed, and the feet
                        // are snapped to just above the tile line. Example with bounds[3] = 0 and
                        // posY = 0x2750: (0x2850 / 0x1400) * 0x1400 = 0x2800, minus 0x100 gives
                        // 0x2700. restartAnim picks the landing sound from the sound that was
                        // playing in the air.
                        posY += bounds[3];
                        if (state == 16) {
                            setState(0, 0);
                            restartAnim();
                            speedY = 0;
                        }

                        posY = ((posY + bounds[3] + 0x100) / 0x1400) *
                            0x1400 - 0x100 - bounds[3];

                        // Holding mask 0x900 on landing goes straight into sound 15 with argument
                        // 128.
                        if (Game.isKeyHeld(0x900, true)) {
                            setSound(15, 128);
                        }
                        break;
                    }

                    // Holding the jump's recorded mask (params[5]) raises the jump while flag
                    // 0x200 is set: speedY drops by 0x140 per frame, or 0xE0 with flag 0x8000,
                    // never past -0x1800. Example: -0x1700 becomes -0x1840 and is clamped to
                    // -0x1800. Releasing clears 0x200, so the boost cannot resume in the same
                    // jump. Ability mask 4 disables it, flag 0x40 blocks it unless falling, and
                    // flag 0x80 blocks it unless rising.
                    if (((flags & 0x40) == 0 || speedY > 0) && ((flags & 0x80) == 0 || speedY < 0)
                        && (flags & 0x200) != 0) {
                        if (Game.isKeyHeld(params[5],
                            true) && !isInputHeld(4)) {
                            int strength = 0x140;
                            if ((flags & 0x8000) != 0) {
                                strength = 0xE0;
                            }
                            speedY -= strength;
                            if (speedY < -0x1800) {
                                speedY = -0x1800;
                            }
                        } else {
                            flags &= ~0x200;
                        }
                    }

                    // Sound 173 marks width bit 0x1000, as the fall sounds below also do.
                    if (soundId == 173) {
                        width |= 0x1000;
                    }
                    // Pressing against the facing (mask 2 with width bit 0 clear, mask 8 with it
                    // set), or the back check from canWalk, turns the actor around, except during
                    // jump sound 6.
                    if (canWalk(false) ||
                        (width & 1) == 0 && Game.isKeyHeld(
                            2, true) ||
                        (width & 1) != 0 && Game.isKeyHeld(
                            8,
                            true)) {
                        if (soundId != 6) {
                            stopMoving();
                        }
                    }

                    // When a slope variant sound ends, it steps back one id but never below the
                    // start of its block; if it would, the base sound is used. Example: 19 (block
                    // 17–24 of base 2) becomes 18, while 17 would give 16 and is replaced by 2.
                    // Base ids map to themselves and are left alone.
                    if (active) {
                        int ids = soundId;
                        int idx = computeBoundsScaled(ids);
                        if (idx != ids) {
                            int stepSound = ids - 1;
                            switch (idx) {
                                case 2: {
                                    if (stepSound < 0x11) {
                                        stepSound = 2;
                                    }
                                }
                                break;
                                case 3: {
                                    if (stepSound < 0x1A) {
                                        stepSound = 3;
                                    }
                                }
                                break;
                                case 4: {
                                    if (stepSound < 0x23) {
                                        stepSound = 4;
                                    }
                                }
                                break;
                                case 6: {
                                    if (stepSound < 44) {
                                        stepSound = 6;
                                    }
                                }
                                break;
                            }

                            setSound(stepSound, 14);
                        }
                    }

                    // Falling (speedY >= 0) outside the jump, landing and 180–181 sounds, and
                    // without flags 0x1C0 or 4, switches to a fall sound. That is 9 after 239 or
                    // 240; otherwise it is 8 when flags 0x21 has a bit set and 9 if not. Width bit
                    // 0x1000 is set, and a horizontal speed against width bit 0 turns the actor
                    // around.
                    if (speedY >= 0 && soundId != 6 && soundId != 4 && soundId != 9 &&
                        (flags & 0x1c0) == 0 && soundId != 181 && (flags & 4) == 0) {
                        if (soundId == 240) {
                            setSound(9, 46);
                        } else if (soundId ==
                            239) {
                            setSound(9, 46);
                        } else {
                            if ((flags & 0x21) !=
                                0) {
                                setSound(8, 14);
                            } else {
                                setSound(9, 14);
                            }
                        }
                        width |= 4096;

                        if ((width & 1) == 0 && speedX < 0 ||
                            (width & 1) != 0 && speedX > 0) {
                            stopMoving();
                        }
                    }
                }
            }
            break;
            // State 19 is the knockback from takeHit, and the input code still runs. On landing,
            // the feet snap using pixel units: posY + bounds[3] + 0x100 = 0x2850 gives 40 pixels,
            // 40 / 20 = 2 tiles, back to 0x2800, then minus 0x100 and bounds[3].
            case 19:
                handleIdle();
                if (speedY == 0 && (frameTable[2][0] & 0x10) != 0) {
                    posY += bounds[3];
                    posY = ((posY + bounds[3] + 0x100 >> 8) / 20 << 8) *
                        20 - 0x100 - bounds[3];
                    setState(0, 0);
                    setSound(0, 0);

                    if (isDead()) {
                        break;
                    }
                }
                // Knockback gravity of 0x300 is added every frame here. It is skipped only when
                // landing ends in isDead, which sets state 20.
                speedY += 0x300;
                break;
        }

        // speedCap is recomputed every frame after the first switch: 0x1A00 with ability mask 2,
        // 1536 on segments flagged 0x800, otherwise 3242. A value raised by applyBoost during
        // handleIdle is replaced here.
        if (isInputHeld(0x2)) {
            if (inView()) {
                speedCap = 0x1A00;
            } else {
                speedCap = 0x1A00;
            }
        } else {
            if (isPlayerFast()) {
                speedCap = 1536;
            } else {
                speedCap = 3242;
            }
        }

        // Second pass: motion. States 0 and 3 use speedX, states 1 and 2 use facingLeft as the
        // speed along the segment, and state 16 applies gravity and air control.
        switch (state) {
            // Outside the turn and jump sounds 12, 13, 199 and 200, tryAdvance first moves the
            // movement sound to the one matching |speedX|, and acceleration only happens once it
            // reports a fit. A forward key passes 192 to accelerate. A back key either uses 0x14CC
            // as limit in sound 6, resets sound 2, turns during a jump sound, or starts a turn via
            // launchTarget. With no key, the step is 128 above 0x1A00, 336 in sounds 2 and 3, and
            // 192 otherwise.
            case 0:
            case 3: {
                if (soundId != 12 && soundId != 13 && soundId != 199 && soundId != 200) {
                    if (tryAdvance(Math.abs(speedX))) {
                        if (!isJumpSound(soundId) &&
                            isInputHeld(1) && Game.isKeyHeld(16416,
                            true)) {
                            handleJump();
                        }

                        if (canFly(true)) {
                            accelerate(192, true, true, speedCap);
                        } else if (canWalk(true)) {
                            if (soundId == 6) {
                                accelerate(192, false, true, 0x14CC);
                            } else {
                                if (soundId == 2) {
                                    setSound(0, 0);
                                }
                                if (isJumpSound(soundId)) {
                                    stopMoving();
                                } else if (soundId != 2) {
                                    launchTarget();
                                }
                            }
                        } else {
                            if (speedX > 0x1A00) {
                                accelerate(128, false, true, speedCap);
                            } else if (soundId == 6) {
                                accelerate(192, false, true, speedCap);
                            } else if (soundId == 2) {
                                accelerate(336, false, true, speedCap);
                            } else if (soundId == 3) {
                                accelerate(336, false, true, speedCap);
                            } else {
                                accelerate(192, false, true, speedCap);
                            }
                        }

                    }

                    // Whatever the branch above did, speedX is not left pointing against width bit
                    // 0: positive speed with the bit set, or negative with it clear, becomes zero.
                    if ((width & 1) != 0 && speedX > 0) {
                        speedX = 0;
                    }

                    if ((width & 1) == 0 && speedX < 0) {
                        speedX = 0;
                    }
                    break;
                }


                // During the turn and jump sounds, accelerate gets a step of 672 with ability mask
                // 2 and 160 otherwise.
                if (isInputHeld(0x2)) {
                    accelerate(672, false, true, speedCap);
                } else {
                    accelerate(160, false, true, speedCap);
                }
            }
            break;
            case 1:
            case 2: {
                // Segments flagged 0x2000 hold the speed at 0x1400 and skip steering;
                // resetCounters has already started jump sound 6 on them.
                if ((Actor.segmentFlags(directionCode) & 0x2000) != 0) {
                    facingLeft = 0x1400;
                    break;
                }
                // facingLeft is the speed along the segment here. A snap-zone point counts as
                // moved even if tryAdvance did not report a fitting sound.
                boolean moved = tryAdvance(facingLeft);

                if (snapToZone()) {
                    moved = true;
                }

                if (moved) {
                    // Works out which held key accelerates (handBothPressed) and which brakes
                    // (handAllowed). With no previous speed (params[0] == 0), the forward key
                    // accelerates; otherwise it does so only if the previous speedX sign matches
                    // width bit 0 (positive with the bit clear). Point flag 0x8000 inverts the
                    // result. Example: params[0] = 0x300, width bit set, forward held gives false,
                    // so the key brakes instead.
                    boolean forward = (Actor.wrapSlot(directionCode, attackRange) & 0x8000) != 0;

                    boolean leftCase = (width & 1) == 0;
                    boolean handAllowedTrue = params[0] > 0;
                    boolean handBothPressed = canFly(true);
                    boolean handAllowed = canWalk(true);

                    if (handBothPressed) {
                        if (params[0] == 0) {
                            handBothPressed = true;
                        } else {
                            handBothPressed = leftCase ? handAllowedTrue : !handAllowedTrue;
                        }

                        if (forward) {
                            handBothPressed = !handBothPressed;
                        }
                        handAllowed = !handBothPressed;
                    } else if (handAllowed && flags != 2) {
                        if (params[0] == 0) {
                            handBothPressed = false;
                        } else {
                            if (leftCase) {
                                handBothPressed = !handAllowedTrue;
                            } else {
                                handBothPressed = handAllowedTrue;
                            }
                        }

                        if (forward) {
                            handBothPressed = !handBothPressed;
                        }
                        handAllowed = !handBothPressed;
                    }

                    // Swap the inputs when the segment runs the other way.
                    if (handBothPressed || handAllowed) {
                        // For points without 0x8000, the x order of the current point is compared
                        // with that of point 0. If they differ, or point 0 itself has ptX0 > ptX1,
                        // the accelerate and brake roles are swapped.
                        if (!forward) {
                            Actor.loadSegment(directionCode, attackRange);

                            if (Actor.ptX0 != Actor.ptX1) {
                                int point = Actor.ptX0 > Actor.ptX1 ? 1 : 0;

                                Actor.loadSegment(directionCode, 0);
                                if (point != (Actor.ptX0 > Actor.ptX1 ? 1 : 0)
                                    ||
                                    Actor.ptX0 > Actor.ptX1) {
                                    boolean tempSwitchBuffer = handBothPressed;
                                    handBothPressed = handAllowed;
                                    handAllowed = tempSwitchBuffer;
                                }
                            }
                        }
                    }

                    if (!isJumpSound(soundId) &&
                        isInputHeld(1) && Game.isKeyHeld(16416,
                        true)) {
                        handleJump();
                    }

                    // Acceleration per frame depends on the point: 0x200 on 0x800 points outside a
                    // snap zone, 0x14C on 0x200 points, and 0x180 elsewhere.
                    if (handBothPressed) {
                        if ((Actor.wrapSlot(directionCode, attackRange) & 0x800) != 0 && !snapToZone()) {
                            facingLeft += 0x200;
                        } else {
                            if ((Actor.wrapSlot(directionCode, attackRange) & 0x200) != 0) {
                                facingLeft += 0x14C;
                            } else {
                                facingLeft += 0x180;
                            }
                        }
                    } else {
                        // Braking and friction apply only on a segment at points without 0x200.
                        // Turn and jump sounds slow by 0x2A0 with ability mask 2, or 0xA0 without.
                        // The brake key slows by 0x380 in sound 6, 0x480 in a snap zone and 768 on
                        // fast segments; during a jump sound it turns the actor around, and
                        // otherwise it starts a turn unless the slope is steep.
                        if (inView() && (Actor.wrapSlot(directionCode, attackRange) & 0x200) == 0) {
                            if (soundId == 13 ||
                                soundId == 12 || soundId == 199 || soundId == 200) {
                                if (isInputHeld(0x2)) {
                                    facingLeft -= 0x2A0;
                                } else {
                                    facingLeft -= 0xA0;
                                }
                            } else if (handAllowed) {
                                if (soundId == 6) {
                                    facingLeft -= 0x380;
                                } else if (snapToZone()) {
                                    facingLeft -= 0x480;
                                } else {
                                    if (isPlayerFast()) {
                                        facingLeft -= 768;
                                    } else if (isJumpSound(soundId)) {
                                        System.out.println("turn!!!!!!!!!!!!!!!!!!");

                                        // This turn leaves the state switch at once with a fresh
                                        // speed of 384, skipping the clamps and slope push below.
                                        stopMoving();
                                        facingLeft = 384;
                                        break;
                                    } else if (!isAttackable()) {
                                        launchTarget();
                                    }
                                }
                            } else if (facingLeft > 0x1A00) {
                                // With no key, friction is 128 above 0x1A00, 256 in a reverse
                                // slide (flags 2) unless steep, none on steep slopes, 336 in
                                // sounds 2 and 3, 768 in a snap zone, 256 on fast segments and 512
                                // elsewhere. Example: 0x1000 on a plain segment becomes 0xE00
                                // after one frame.
                                facingLeft -= 128;
                            } else if (flags == 2) {
                                if (!isAttackable()) {
                                    facingLeft -= 256;
                                }
                            } else if (isAttackable()) {

                            } else if (soundId == 2 || soundId == 3) {
                                facingLeft -= 336;
                            } else if (snapToZone()) {
                                facingLeft -= 768;
                            } else if (isPlayerFast()) {
                                facingLeft -= 256;
                            } else {
                                facingLeft -= 512;
                            }
                        }
                    }

                    // Speed along the segment stays within 0..speedCap.
                    if (facingLeft < 0) {
                        facingLeft = 0;
                    }

                    if (facingLeft > speedCap) {
                        facingLeft = speedCap;
                    }

                    // Turn and jump sounds and sound 240 skip the slope push below, and sound 239
                    // drops back to 240 once the speed reaches zero.
                    if (soundId == 13 || soundId == 12 || soundId == 199 || soundId == 200
                        || soundId == 240) {
                        break;
                    }
                    if (soundId == 239) {
                        if (facingLeft == 0) {
                            setSound(240, 0);
                        }
                        break;
                    }
                }

                // Slope push: extraDist from updateOffsets is added, six times over when it is
                // positive, the actor is not rising and flags is not 2. Example: extraDist 0x40
                // adds 0x180. A stopped actor on a point without 0x200 gets no push, and idle
                // sounds 0, 10 and 11 are left alone.
                if (inView()) {
                    if (soundId != 0 && soundId != 10 && soundId != 11) {
                        if (facingLeft == 0 && (Actor.wrapSlot(
                            directionCode, attackRange) & 0x200) == 0) {

                        } else {
                            int slopePush = extraDist;

                            if (speedY >= 0 && slopePush > 0 && flags != 2) {
                                slopePush *= 6;
                            }

                            facingLeft += slopePush;
                        }
                    }

                    if (facingLeft < 0) {
                        facingLeft = 0;
                    }

                    if (facingLeft > speedCap) {
                        facingLeft = speedCap;
                    }

                    // Too slow to stay on the segment.
                    if (facingLeft < 0x600 ||
                        facingLeft < 0x1199 && (Actor.segmentFlags(
                            directionCode) & 0x1000) != 0) {
                        // Too slow for the segment means below 0x600, or below 0x1199 on segments
                        // flagged 0x1000. On 0x200 points only a full stop matters, turning the
                        // actor around with speed 384.
                        if ((Actor.wrapSlot(directionCode, attackRange) & 0x200) != 0) {
                            if (facingLeft == 0) {
                                stopMoving();
                                facingLeft += 384;
                                break;
                            }
                        } else {
                            // On 0x8000 or 0x100 points, except when falling on a point without
                            // 0x100, the actor detaches if four times the segment's x extent
                            // exceeds its y extent. Example: dx 10 and dy 30 detach, since 40 >
                            // 30.
                            if ((Actor.wrapSlot(directionCode, attackRange) & 0x8000) != 0 || (Actor.wrapSlot(
                                directionCode, attackRange) & 0x100) != 0) {
                                if (speedY > 0 && (Actor.wrapSlot(
                                    directionCode, attackRange) &
                                    0x100) == 0) {

                                } else {
                                    Actor.loadSegment(directionCode,
                                        attackRange);
                                    if (Math.abs(
                                        Actor.ptX0 - Actor.ptX1) << 2 >
                                        Math.abs(
                                            Actor.ptY0 - Actor.ptY1
                                        )) {
                                        Actor.computeOffset(2560,
                                            directionCode,
                                            attackRange);

                                        // computeOffset(2560) leaves a velocity in
                                        // Actor.defaultFlags. speedX takes three quarters of its x
                                        // part (0x800 gives 0x1800 >> 2 = 0x600), keeps the full
                                        // value when that is under 0x300 in size, and is zero in a
                                        // snap zone.
                                        speedX = ((Actor.defaultFlags[0] << 1) +
                                            Actor.defaultFlags[0]) >> 2;

                                        if (Math.abs(speedX) < 0x300) {
                                            speedX = Actor.defaultFlags[0];
                                        }

                                        if (snapToZone()) {
                                            speedX = 0;
                                        }
                                        speedY = Actor.defaultFlags[1];

                                        setState(16, 192);
                                        params[4] = 0;
                                        // Moves the anchor to the middle of the bounds box
                                        // horizontally and its bottom vertically. With flags 0xC0
                                        // (which blocks air steering below), fall sound 9 and
                                        // directionCode -1, segment tracking ends.
                                        posX += bounds[0] +
                                            bounds[2] >> 1;
                                        posY += bounds[3];
                                        setSound(9, 14);
                                        directionCode = -1;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // At zero speed, a reverse slide (flags 2) ends by flipping facingDir and
                    // resetting sound 0. On a steep segment with negative push, a held back key
                    // turns the actor; otherwise it starts sliding back with speed 1536 and flags
                    // 2. With non-negative push it is given speed 1024. Either slide skips
                    // resolveFacing.
                    if (facingLeft == 0) {
                        if (flags == 2) {
                            facingDir = !facingDir;
                            setSound(0, 0);
                        }

                        flags = 0;

                        boolean move = true;
                        if (isAttackable()) {
                            if (extraDist < 0) {
                                if (canWalk(true)) {
                                    stopMoving();
                                    break;
                                } else {
                                    facingDir = !facingDir;
                                    updateOffsets();
                                    facingLeft = 1536;
                                    move = false;
                                    flags = 2;
                                }
                            } else {
                                move = false;
                                updateOffsets();
                                facingLeft = 1024;
                            }
                        } else if (soundId == 11 ||
                            soundId == 10 || soundId ==
                            0 || soundId == 6 ||
                            soundId == 7 || soundId == 15 ||
                            soundId == 179 || soundId == 178 ||
                            soundId ==
                                177 || soundId == 182 || soundId >=
                            183 && soundId <= 196 ||
                            soundId == 197 || soundId == 198 ||
                            soundId == 199 || soundId == 200 ||
                            soundId == 201 || soundId == 202 ||
                            soundId == 203 || soundId == 240 ||
                            soundId == 239) {

                        } else {
                            // Other sounds settle to sound 0, or to the slope variant of 10 on
                            // points flagged 0x8000 or on slopes between 40 and 50 degrees.
                            boolean airborne = canFly2();

                            if (airborne) {
                                setSound(getSubLength(10), 256);
                            } else {
                                setSound(0, 256);
                            }
                        }

                        // resolveFacing recomputes facingDir from the segment, point and width bit
                        // 0, so the next frame's key tests use the right direction.
                        if (move) {
                            facingDir = resolveFacing(directionCode,
                                attackRange, 0, 0,
                                (width & 1) == 0);
                        }
                    }
                }
            }
            break;
            // While hanging, the owner moves the actor, so its own speeds stay zero.
            case 7:
            speedX = speedY = 0;
            break;
            case 16: {
                // Gravity per frame is 512 normally, 1024 with flag 1 and 1280 with flag 2; flag
                // 0x8000 cuts all three to about 80 percent (409, 819, 1024). Example: a jump with
                // flags 0x601 falls by 1024 per frame, one with 0x604 by 512. Flag 0x100 disables
                // gravity, and flag 0x10 also skips air control.
                int gravity = 512;
                int type3Gravity = 1024;

                int type2Down = 1280;
                if ((flags & 0x8000) != 0) {
                    gravity = 409;
                    type3Gravity = 819;
                    type2Down = 1024;
                }

                if ((flags & 0x100) == 0) {
                    if ((flags & 1) != 0) {
                        speedY += type3Gravity;
                    } else if ((flags & 2) != 0) {
                        speedY += type2Down;
                    } else if ((flags & 0x10) != 0) {
                        speedY += gravity;
                        break;
                    } else {
                        speedY += gravity;
                    }
                }

                // Flags 0xC0 together, as set when sliding off a segment, skip air control
                // entirely.
                if ((flags & 0xC0) == 0xC0) {
                    break;
                }

                boolean left = false;
                boolean right = false;
                // Air control is capped at 0x700 of horizontal speed, except for base sound 4,
                // where the limit becomes 0x7F7F7F7F. Sound 181 also skips steering.
                int dir = computeBoundsScaled(soundId);
                int limit = 0x700;

                if (dir == 4) {
                    limit = 0x7F7F7F7F;
                }

                // Which mask counts as a steering press depends on width bit 0, so only one of
                // left and right can be true.
                if ((width & 1) == 0) {
                    if (Game.isKeyHeld(0x2248, true)) {
                        left = true;
                    }
                } else if (Game.isKeyHeld(0x1092, true)) {
                    right = true;
                }

                // Steering is off while rising with flag 0x40 or falling with flag 0x80. Without a
                // steering press, a back key brakes with 768, and otherwise 128 is applied unless
                // flags 0x204 has a bit set. With a press the step is 768, or 128 while rising
                // with flag 0x4000.
                if ((flags & 0x40) != 0 && speedY <= 0 || (flags & 0x80) != 0 && speedY >=
                    0 || dir == 181) {

                } else {
                    if (!left && !right) {
                        if (canWalk(true)) {
                            accelerate(768, false, false, limit);
                        } else if ((flags & 0x204) == 0) {
                            accelerate(128, false, true, limit);
                        }
                    } else {
                        int a2 = 768;
                        if ((flags & 0x4000) != 0 && speedY < 0) {
                            a2 = 128;
                        }
                        accelerate(a2, true, false, 0x700);
                    }
                }
            }
            break;
        }

        // With params[19] == 1, the local actor is kept 0x1400 inside Game.bounds horizontally and
        // its box inside them vertically. This and the next block work on Actor.localActor, not
        // necessarily this actor.
        Actor player = Actor.localActor;
        if (player.params[19] == 1) {
            if (player.posX < Game.bounds[0] + 0x1400) {
                player.posX = Game.bounds[0] + 0x1400;
            } else if (player.posX > Game.bounds[2] - 0x1400) {
                player.posX = Game.bounds[2] - 0x1400;
            }

            if (player.bounds[1] < Game.bounds[1]) {
                player.posY += Game.bounds[1] - player.bounds[1];
            } else if (player.bounds[3] > Game.bounds[3]) {
                player.posY -= player.bounds[3] - Game.bounds[3];
            }
        }

        // Check bounds
        if (Game.activeSlots != null && Game.activeSlots.state == 1) {
            Actor activeSlots = Game.activeSlots;

            int direction;
            // When the active slot actor is in state 1, value 1 in its params[2] adds a wall
            // 0x1E00 right of scrollX, and value 4 adds a wall 0x1E00 left of screenLeft +
            // screenWidth (pixel values shifted to fixed point). Touching a wall zeroes speedX.
            if (((direction = activeSlots.params[2]) & 1) != 0) {
                if (player.posX < (Game.scrollX << 8) + 0x1E00) {
                    player.posX = (Game.scrollX << 8) + 0x1E00;
                    player.speedX = 0;
                }
            }
            if ((direction & 4) != 0) {
                if (player.posX > (Game.screenLeft + Game.screenWidth << 8) - 0x1E00) {
                    player.posX = (Game.screenLeft + Game.screenWidth << 8) - 0x1E00;
                    player.speedX = 0;
                }
            }
        }
    }

    /**
     * Applies a movement state transition.
     *
     * <p>When the actor type is {@code 196608}, the old state and flags are saved
     * and the segment-specific sounds are chosen.
     *
     * @param nextState new state id to set.
     * @param nextFlags new flags.
     */
    @Override
    public final void setState(int nextState, int nextFlags) {
        // Only type 196608 saves the old state and flags; queueValue later returns to them when a
        // combo ends.
        if (type == 196608) {
            prevState = state;
            prevSubState = flags;
        }

        state = nextState;
        flags = nextFlags;

        // state already holds nextState here, so for the local actor any state other than 1 or 2
        // drops the segment: directionCode becomes -1 and flags2 bits 0x70 are set. handleIdle
        // copies directionCode and attackRange before calling setState(16, ...) for this reason. A
        // state with the top bit set keeps the segment.
        if (type == 196608) {
            if (!Actor.localActor.inView() &&
                (state & 0x80000000) == 0) {
                flags2 |= 0x70;
                directionCode = -1;
            } else {
                flags2 &= ~0x70;
                // Entering a segment state picks the segment sound: 69 on 0x200 points with speed
                // raised to at least 0x600, 68 on 0x1000 segments, 240 on fast segments, and sound
                // 0 when coming from the combo state 10.
                if (isMoving()) {
                    if (facingLeft < 0x600) {
                        facingLeft = 0x600;
                    }

                    setSound(69, 14);
                } else if (inView() && (Actor.segmentFlags(
                    directionCode) & 0x1000) != 0) {
                    setSound(68, 14);
                } else if (isPlayerFast()) {
                    setSound(240, 0);
                } else if (prevState == 10) {
                    setSound(0, 0);
                }
            }

            // Standing on the ground forgets the last segment jumped from.
            if (state == 0) {
                lastContactKey = -1;
            }
        }
    }

    /**
     * Steps the movement sound up or down to match the given speed.
     *
     * @param speed Current speed value.
     * @return {@code true} if the current sound fits the speed; otherwise {@code false}.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private boolean tryAdvance(int speed) {
        // Climbs or descends the speed ladder 0 → 2 → 3 → 4 using the thresholds 0x800 and 0x1600,
        // and 0x200 for leaving sound 6. Stepping down is suppressed while canFly(true) holds. If
        // the sound changed without a fit, the method calls itself with the new sound. Example:
        // sound 2 at speed 0x1800 moves to 3, recurses, moves to 4, recurses and returns true.
        // Sound 0 with any nonzero speed starts 2 and returns true at once.
        boolean result = false;
        int startSound = soundId;
        int speedLevel = startSound;

        boolean movingBack = canFly(true);
        // On a segment, slope variants count as their base sound.
        if (inView()) {
            speedLevel = computeBoundsScaled(soundId);
        }

        switch (speedLevel) {
            case 0:
            case 10:
            case 11:
                if (speed != 0) {
                    setSound(2, 14);
                    result = true;
                }
                break;
            case 2:
                if (speed >= 0x800) {
                    setSound(3, 14);
                    break;
                }
                result = true;
                break;
            case 3:
                if (speed >= 0x1600) {
                    setSound(4, 14);
                } else if (speed < 0x800 && !movingBack) {
                    setSound(2, 14);
                } else {
                    result = true;
                }
                break;
            case 4:
                if (speed < 0x1600 && !movingBack) {
                    setSound(3, 14);
                } else {
                    result = true;
                }
                break;
            case 6:
                if (speed < 0x200 && !movingBack) {
                    setSound(2, 14);
                } else {
                    result = true;
                }
                break;
            case 12:
            case 13:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
                result = true;
                break;
            case 68:
                result = true;
                break;
            case 69:
                // Sound 69 fits only below speedCap.
                if (speed < speedCap) {
                    result = true;
                }
                break;
            case 82:
            case 95:
            case 108:
            case 121:
            case 134:
            case 147:
                // These ids are left unmapped by computeBoundsScaled and never fit, so
                // acceleration is withheld for them.
                return false;
            case 182:
                return false;
            case 239:
                result = true;
                break;
            case 240:
                // A stopped 240 starts 239 as soon as speed is nonzero.
                if (speed != 0) {
                    setSound(239, 10);
                    result = true;
                }
                break;
            default:
                break;
        }

        // The sound changed, so check again with the new one.
        if (!result && startSound != soundId) {
            // The recursion ends because each step either fits or leaves the sound unchanged. The
            // up and down thresholds coincide, so 2 and 3 cannot alternate at one speed.
            return tryAdvance(speed);
        }

        return result;
    }

    /**
     * Checks whether the current segment is steep enough to slide on.
     *
     * @return {@code true} if the segment counts as steep; otherwise {@code false}.
     */
    @Override
    public final boolean isAttackable() {
        // Steep test for the current segment; a negative directionCode counts as not steep.
        if (directionCode < 0) {
            return false;
        }

        int slot;
        // Point flag 0x8000 makes any segment steep.
        if (((slot = Actor.wrapSlot(directionCode, attackRange)) & 0x8000) != 0) {
            return true;
        }

        Actor.loadSegment(directionCode, attackRange);

        // Segment extents in pixels.
        int dx = Math.abs(Actor.ptX0 - Actor.ptX1) >> 8;
        int dy = Math.abs(Actor.ptY0 - Actor.ptY1) >> 8;

        // Segments whose low flag nibble is 1, at points without 0x1000: without point flag 0x400,
        // the slope is steep unless getSubLength(2) returns 2, as it does when its ratio comes out
        // 0 or 9. With 0x400, posX against the x midpoint and which end has the larger y can rule
        // it out; otherwise it is steep when dy >= dx / 2, e.g. dx 40, dy 20.
        if ((Actor.segmentFlags(directionCode) & 0xF) == 1 && (Actor.wrapSlot(
            directionCode, attackRange) & 0x1000) == 0) {
            if ((slot & 0x400) == 0) {
                if (getSubLength(2) != 2) {
                    return true;
                } else {
                    return false;
                }
            } else if ((Actor.ptY0 > Actor.ptY1 && posX > Actor.ptX0 +
                Actor.ptX1 >> 1) || (Actor.ptY0 <
                Actor.ptY1 && posX < Actor.ptX0 +
                Actor.ptX1 >> 1)) {
                return false;
            }

            if (dy >= dx >> 1) {
                return true;
            }

            return false;
        }

        // Other segments are steep from 50 degrees (0x32) up.
        return TrigTable.angleToDegrees(TrigTable.atan2(dx,
            dy)) >= 0x32;
    }

    /**
     * Checks whether the current segment point is flagged or its slope lies between 40 and 50.
     *
     * @return {@code true} when the slope matches.
     */
    private boolean canFly2() {
        // Point flag 0x8000 qualifies directly; otherwise the angle from the pixel extents must
        // lie strictly between 40 and 50 degrees.
        if ((Actor.wrapSlot(directionCode, attackRange) & 0x8000) != 0) {
            return true;
        }

        Actor.loadSegment(directionCode, attackRange);
        int angle;

        if ((angle = TrigTable.angleToDegrees(TrigTable.atan2(Math.abs(
            Actor.ptX0 - Actor.ptX1) >> 8, Math.abs(Actor.ptY0 -
            Actor.ptY1) >> 8))) > 40 &&
            angle < 50) {
            return true;
        }
        return false;
    }

    /**
     * Starts the turn-around sound, or sound 200 when a target lies behind.
     */
    private void launchTarget() {
        if ((soundId == 13 || soundId == 12 || soundId == 199) && soundId == 200) {
            return;
        }

        // Sound channel 1 plays for each turn start. With ability mask 1 and a target behind the
        // actor (findTarget(false, false)), sound 200 is used; otherwise speeds of 0x1600 or more
        // start turn 13 and lower ones 12.
        Game.playSound(1, -1, false);
        Actor target;
        if (isInputHeld(1) && (target = findTarget(false, false)) != null) {
            setSound(200, 14);
            return;
        }

        int speed = getSpeed();
        if (speed >= 0x1600) {
            setSound(13, 14);
        } else {
            setSound(12, 14);
        }
    }

    /**
     * Checks whether the given sound id is one of the jump sounds.
     *
     * @param id the sound id to check.
     * @return {@code true} if it's a jump sound; otherwise {@code false}.
     */
    private static boolean isJumpSound(int id) {
        // Only 199, 201, 202 and 203 count. 199 is started by handleJump, and 201 to 203 are its
        // follow-ups in handleIdle.
        if (id != 199 && id != 201 &&
            id != 202 && id != 203) {
            return false;
        }
        return true;
    }

    /**
     * Starts the jump sound unless a jump or turn is already playing.
     */
    private void handleJump() {
        // No restart while a jump, turn (12, 13, 200) or sound 239 is playing, so holding the key
        // does not retrigger it each frame.
        if (!isJumpSound(soundId) && soundId != 239 && soundId != 13 &&
            soundId != 12 && soundId != 199 &&
            soundId != 200) {
            setSound(199, 14);
            Game.playSound(1, -1, false);
        }
    }

    /**
     * Checks whether the key pointing backwards is held.
     *
     * @param reverse passed on to the base check when not on a segment
     * @return {@code true} if the key is held; otherwise {@code false}.
     */
    @Override
    public final boolean canWalk(boolean reverse) {
        // On a segment the back key depends on facingDir, not width bit 0: mask 0x2040 when
        // facingDir is false and 0x1010 when true. canFly uses the opposite pairing, so with only
        // one of the masks held exactly one of them is true.
        if (inView()) {
            if ((!facingDir && Game.isKeyHeld(0x2040, true)) || (facingDir && Game.isKeyHeld(0x1010, true))) {
                return true;
            }
            return false;
        } else {
            return super.canWalk(reverse);
        }
    }

    /**
     * Checks whether the key pointing forwards is held.
     *
     * @param rising passed on to the base check when not on a segment
     * @return {@code true} if the key is held; otherwise {@code false}.
     */
    @Override
    public final boolean canFly(boolean rising) {
        // While the params[30] countdown runs, the forward input counts as held regardless of
        // keys.
        if (params[30] > 0) {
            return true;
        }

        if (inView()) {
            if ((facingDir && Game.isKeyHeld(0x2040, true)) || (!facingDir && Game.isKeyHeld(0x1010, true))) {
                return true;
            }
            return false;
        } else {
            return super.canFly(rising);
        }
    }

    /**
     * Recomputes the slope push from the current segment and direction.
     */
    @Override
    public final void updateOffsets() {
        // Base push is 0x200, 0x180 in state 2, 0xA00 on 0x4000 points and 0 in a snap zone. It is
        // then scaled and signed by the slope of the current point.
        int value = 0x200;
        if (state == 2) {
            value = 0x180;
        }

        if ((Actor.wrapSlot(directionCode, attackRange) & 0x4000) != 0) {
            value = 0xA00;
        }

        if (snapToZone()) {
            value = 0;
        }

        short dc = directionCode;
        short ar = attackRange;
        boolean dir = facingDir;
        int extra = value;

        Actor.loadSegment(dc, ar);

        // Level segments give no push. Vertical ones give the full value, negated when exactly one
        // of ptY0 < ptY1 and facingDir holds.
        if (Actor.ptY0 == Actor.ptY1) {
            extra = 0;
        } else if (Actor.ptX0 == Actor.ptX1) {
            if (Actor.ptY0 < Actor.ptY1 ^ dir) {
                extra = -extra;
            }
        } else {
            int dx = Math.abs(Actor.ptX0 - Actor.ptX1);
            int dy = Math.abs(Actor.ptY0 - Actor.ptY1);
            int dist = Actor.hasFlag(dx, dy);
            // Sloped segments scale the push by dy over the hasFlag length of the extents.
            // Example: if hasFlag gives 50 pixels for dy 30, 0x200 becomes 512 * 30 / 50 = 307.
            // Types 1 and 3 negate when exactly one of ptX0 < ptX1 and facingDir holds; types 2
            // and 4 do so when exactly one of ptX0 > ptX1 and facingDir holds.
            int ang = extra * (dy >> 8) / (dist >> 8);

            switch (Actor.getSlopeType(dc, ar)) {
                case 1:
                case 3:
                {
                    if (Actor.ptX0 < Actor.ptX1 ^ dir) {
                        ang = -ang;
                    }
                    extra = ang;
                }
                break;
                case 2:
                case 4:
                {
                    if (Actor.ptX0 > Actor.ptX1 ^ dir) {
                        ang = -ang;
                    }
                    extra = ang;
                }
                break;
                default:
                extra = ang;
                break;
            }
        }

        // update reads extraDist each frame as the push added to the segment speed, and its sign
        // decides the slide in the zero-speed case.
        extraDist = extra;
    }

    /**
     * Maps a slope-specific sound id back to its base sound id.
     *
     * @param soundId sound id to map
     * @return the base sound id, or {@code soundId} if no mapping applies
     */
    public static int computeBoundsScaled(int soundId) {
        // Inverse of getSubLength: the 8-wide blocks 17–24, 26–33, 35–42, 44–51 and 70–77 map to
        // bases 2, 3, 4, 6 and 69, and the 12-wide position blocks from 83 to 159 all map to 4.
        // Ids between blocks, such as 25, 82 or 95, come back unchanged.
        if (soundId >= 17 && soundId <= 24) {
            return 2;
        }

        if (soundId >= 26 && soundId <= 33) {
            return 3;
        }

        if (soundId >= 35 && soundId <= 42) {
            return 4;
        }

        if (soundId >= 44 && soundId <= 51) {
            return 6;
        }

        if (soundId >= 70 && soundId <= 77) {
            return 69;
        }
        if (soundId >= 83 && soundId <= 94) {
            return 4;
        }
        if (soundId >= 96 && soundId <= 107) {
            return 4;
        }

        if (soundId >= 135 && soundId <= 146) {
            return 4;
        }
        if (soundId >= 109 && soundId <= 120) {
            return 4;
        }
        if (soundId >= 122 && soundId <= 133) {
            return 4;
        }

        if (soundId >= 148 && soundId <= 159) {
            return 4;
        }
        return soundId;
    }

    /**
     * Handles input while standing, riding or moving on a segment.
     */
    private void handleIdle() {
        // Shared input handler for standing, riding, segment and knockback states. The order
        // matters: boost, then jump (which returns), then segment fall-offs, attacks (which may
        // return), press moves, the per-sound switch, and finally the slot timer.
        boolean up = Game.isKeyHeld(0x900, true);
        boolean left = Game.isKeyHeld(0x80, true);
        boolean right = Game.isKeyHeld(0x200, true);

        // A negative sound id is reset to 0 before it is used as a switch key.
        if (soundId < 0) {
            setSound(0, 0);
        }
        if (owner != null) {
            if (!owner.holdsRider(this, false)) {
                owner = null;
            }
        }

        boolean dragged = false;

        // The boost key applies a boost of 8192 every frame it is held, except in knockback state
        // 19.
        if (Game.isKeyHeld(0x4020, true) && state != 19) {
            applyBoost(8192);
        }
        int idx = soundId;
        if (inView()) {
            idx = computeBoundsScaled(soundId);
        }

        // Jumping.
        jump:
        if (idx == 0 || idx == 2 || idx == 3 || idx == 4 || idx == 6 || idx == 69 || idx == 10 ||
            idx == 11 || idx == 160 || idx == 240 ||
            idx == 239) {
            // Jumping is allowed from idle, movement, slope-sound and the 160, 239 and 240 sounds.
            // The three masks are queried with false as the second argument.
            boolean inSeg = inView();
            boolean downPressed = Game.isKeyHeld(0x404, false);
            boolean isLeftPressed = Game.isKeyHeld(0x2, false);
            boolean isRightPressed = Game.isKeyHeld(0x8, false);

            if (downPressed || isLeftPressed || isRightPressed) {
                if (inSeg) {
                    // Jumping from a segment records its type and lastContactKey = directionCode
                    // << 16 | attackRange; e.g. segment 3, point 5 gives 0x30005. Segments flagged
                    // 0x1000 forbid the jump, and 0x2000 points halve speedX.
                    Actor.activeSegmentType = Actor.wrapSlot(directionCode, attackRange) & 0xF;
                    lastContactKey = (directionCode << 16) | (attackRange);
                    if ((Actor.segmentFlags(directionCode) & 0x1000) != 0) {
                        break jump;
                    }
                    if ((Actor.wrapSlot(directionCode, attackRange) & 0x2000) != 0) {
                        speedX >>= 1;
                    }
                }
                if (inSeg && (Actor.wrapSlot(directionCode,
                    attackRange) & 0x2000) == 0) {
                    // directionCode and attackRange are copied first because setState(16, ...)
                    // drops the segment for the local actor before computeOffset needs them.
                    // Unless the segment is flagged 0x800, computeOffset(0x1000) replaces both
                    // speeds with a launch along the segment.
                    params[4] = idx;
                    short saveDirCode = directionCode;
                    short saveLastWord = attackRange;
                    if (snapToZone()) {
                        // At a snap-zone point, the horizontal speed is pointed by width bit 0.
                        speedX = (width & 1) == 0 ? Math.abs(
                            speedX) : -Math.abs(speedX);
                    }
                    if (isInputHeld(0x4)) {
                        if (isPlayerFast()) {
                            setSound(173, 46);
                            speedY = -0x1E00;
                        } else {
                            setSound(173, 0);
                        }
                        setState(16, 0x601);
                    } else {
                        setSound(6, 256);
                        setState(16, 0x604);
                    }
                    if ((Actor.segmentFlags(saveDirCode) & 0x800) == 0) {
                        Actor.computeOffset(0x1000, saveDirCode, saveLastWord);
                        speedX = Actor.defaultFlags[0];
                        speedY = Actor.defaultFlags[1];
                    }

                    params[5] = downPressed ? 1028 :
                        isLeftPressed ? 2 : 8;

                    dragged = true;
                } else if (idx != 0 && idx != 10 && idx != 11) {
                    setState(16, 0x601);
                    params[4] = idx;
                    speedY = -0x1700;
                    if (Game.isAirborne(Game.dpad)) {
                        speedY = -0x1900;
                    }
                    params[5] = downPressed ? 1028 :
                        isLeftPressed ? 2 : 8;

                    if (idx == 4 || idx == 6) {
                        speedY = -0x1700;
                    }

                    if (isInputHeld(0x4)) {
                        if (isPlayerFast()) {
                            speedY = 0x1E00;
                            setSound(173, 46);
                        } else {
                            setSound(173, 14);
                        }
                    } else {
                        setSound(6, 14);
                    }
                    dragged = true;
                } else {
                    // From standing, pressing against width bit 0 turns first, then the jump
                    // starts as above. A sideways press also sets speedX to ±0x500 from the
                    // pressed side; the 1028 press keeps the current speedX.
                    boolean facingRight = (width & 1) == 0;
                    params[5] = downPressed ? 1028 :
                        isLeftPressed ? 2 : 8;

                    if (facingRight && isLeftPressed || !facingRight && isRightPressed) {
                        stopMoving();
                    }

                    setState(16, 0x601);
                    speedY = -0x1700;
                    if (Game.isAirborne(Game.dpad)) {
                        speedY = -0x1900;
                    }
                    if (downPressed) {
                        if (isInputHeld(0x4)) {
                            if (isPlayerFast()) {
                                speedY = 0x1E00;
                                setSound(173, 46);
                            } else {
                                setSound(173, 14);
                            }
                        } else {
                            setSound(6, 4);
                        }
                    } else {
                        if (isInputHeld(0x4)) {
                            if (isPlayerFast()) {
                                speedY = 0x1E00;
                                setSound(173, 36);
                            } else {
                                setSound(173, 4);
                            }
                        } else {
                            setSound(6, 4);
                        }
                        speedX = 0x500;
                        if (isLeftPressed) {
                            speedX = -0x500;
                        }
                    }

                    dragged = true;
                }
            }
        }

        // Any jump plays channel 1 and ends the frame's input handling.
        if (dragged) {
            Game.playSound(1, -1, false);
            return;
        }

        if (inView()) {
            // Without a jump, segments flagged 0x4000 drop the actor at once, and 0x1000 segments
            // do so when |speedX| is below 0x1199.
            if ((Actor.segmentFlags(directionCode) & 0x4000) != 0) {
                setState(0x10, 0);
                setSound(9, 14);
                return;
            }
            if ((Actor.segmentFlags(directionCode) & 0x1000) != 0 &&
                Math.abs(speedX) < 0x1199) {
                setState(16, 0);
                setSound(9, 14);
                return;
            }
        }

        // Attacks and throws.
        boolean sword;
        // Attack and throw input needs ability mask 1, the attack key and an existing
        // Actor.projectile. Inside this branch inputMask bit 0 is set, so the key is queried with
        // false as the second argument. The attack starts only from base sounds 0, 2, 10 or 11,
        // with ground below or an owner, and while the projectile is in state 0 or 3.
        if (isInputHeld(1)) {
            if (!Game.isKeyHeld(16416, (inputMask & 1) == 0) || Actor.projectile == null) {
                sword = false;
            } else {
                boolean allowedState = (idx == 0 || idx == 2 || idx == 10 || idx == 11)
                    && (frameTable[2][0] != 0 || owner != null);

                if (!allowedState || Actor.projectile.state != 0 && Actor.projectile.state != 3) {
                    sword = false;
                } else {
                    // findTarget(true, false) leaves the target distance in Actor.defaultFlags[0].
                    // Off a segment, a type 0x10006 target within 27306 is attacked: within 0x3C00
                    // the combo starts here, while farther away onEvent action 4 first homes in
                    // through state 11.
                    Actor closest = findTarget(true, false);

                    if (!inView() && closest != null &&
                        closest.type == 0x10006 &&
                        Actor.defaultFlags[0] <= 27306) {
                        if (Actor.defaultFlags[0] <=
                            0x3C00) {
                            queueValue(true);
                            setState(10, 1);
                            setSound(226,
                                0);
                        } else {
                            Actor.localActor.onEvent(closest, 4, 226);
                        }

                        sword = true;
                    } else if (inView() || closest != null && (closest.kindFlags & 0x402000) != 0) {
                        if (Actor.projectile.state != 0) {
                            sword = false;
                        } else if (closest == null || (closest.kindFlags & 0x402000) == 0 ||
                            state != 0 ||
                            Math.abs((closest.posY -
                                posY) >> 8) >= 2) {
                            setSound(178, 257);
                            sword = true;
                        } else {
                            queueValue(true);
                            setState(10, 1);
                            setSound(226, 0);
                            sword = false;
                        }
                    } else {
                        queueValue(true);
                        setState(10, 1);
                        setSound(226, 0);
                        sword = false;
                    }
                }
            }
        } else {
            sword = false;
        }
        if (sword) {
            return;
        }

        // Press moves from sounds 0, 2, 3, 4, 10 and 11: params[8] stores the pressed mask (2304 =
        // 0x900, 128 or 512) for the release checks of sounds 7 and 15. A back key from standing
        // turns first.
        int current = soundId;
        if ((current == 0 || current == 2 || current == 3 || current == 4 ||
            current == 10 || current == 11) &&
            (up || left || right)) {
            params[8] = up ? 2304 : left ? 128 : 512;

            if (canWalk(true) &&
                current == 0) {
                stopMoving();
            }

            // With ability mask 8, standing or zero speed starts sound 15, and running starts jump
            // sound 6. params[9] marks a start from rest, so sound 7 later applies a 5324 boost on
            // release. Without that ability, only non-running sounds start 15.
            if (isInputHeld(0x8)) {
                if (current != 2 && current != 3 && current != 4 || getSpeed() == 0) {
                    setSound(15, 142);
                } else {
                    setSound(6, 14);
                }

                if (current == 0 || current == 10 || current == 11) {
                    params[9] = 1;
                }
                return;
            }

            if (current != 2 && current != 3 && current != 4) {
                setSound(15, 142);
                return;
            }
        }

        switch (current) {
            // Sound 9 resets to 0 and falls through to the idle handling. On a segment where
            // canFly2 holds, the slope variant of 10 plays; off a segment, sound 10 goes to 0 on a
            // back key and to 2 on a forward key.
            case 9:
            setSound(0, 0);
            case 0:
            case 10:
            case 11:
            if (inView() && canFly2()) {
                setSound(getSubLength(10), 256);
            } else if (!inView() && current == 10) {
                if (canWalk(false)) {
                    setSound(0, 0);
                }
                if (canFly(false)) {
                    setSound(2, 17);
                    break;
                }
            }

            // Forward starts walking with speed 1024, set directly as facingLeft on a segment and
            // through accelerate otherwise; a back key turns around.
            if (canFly(true)) {
                setSound(2, 0);
                if (inView()) {
                    facingLeft = 1024;
                } else {
                    accelerate(1024, true, true, speedCap);
                }
            }

            if (canWalk(true)) {
                stopMoving();
            }
            break;
            case 2: {
                // Walking returns to 0 when the back key is held (off a segment, or on a point
                // without 0x200), when stopped off a segment with no forward key, or when the
                // segment speed is zero outside a reverse slide.
                boolean v8;
                if ((v8 = canWalk(true) &&
                    (!inView() || (Actor.wrapSlot(
                        directionCode, attackRange) &
                        0x200) == 0))) {

                } else if (!inView()) {
                    if (speedX == 0 &&
                        !canFly(true)) {
                        v8 = true;
                    } else {
                        v8 = false;
                    }
                } else {
                    boolean v9;
                    if (v9 = flags != 2) {
                        v8 = v9 && facingLeft == 0;
                    } else {
                        v8 = false;
                    }
                }

                if (v8) {
                    setSound(0, 0);
                }
            }
            break;
            case 7: {
                // Sound 7 lasts while the params[8] mask stays held. On release it applies the
                // 5324 boost if params[9] was set at the start, and plays jump sound 6.
                Game.playSound(1, -1, false);
                if (!Game.isKeyHeld(params[8], true)) {
                    if (params[9] == 1) {
                        applyBoost(5324);
                        params[9] = 0;
                    }

                    setSound(6, 14);
                }
            }
            break;
            case 12:
            case 13:
            case 200: {
                // Turn sounds return to 0 when finished; sound 200 also turns the actor first.
                if (active) {
                    if (current == 200) {
                        stopMoving();
                    }

                    setSound(0, 0);
                }
            }
            break;
            case 15: {
                // On release of params[8], sound 15 is swapped to sound 0 for a test step. Frame
                // index and speedY are saved, the tile flags are updated around speedY -256 and
                // one advance() call, then 15 and the saved frame and speed are restored. If
                // frameTable[1][0] reads 0 after this, sound 0 takes over.
                if (!Game.isKeyHeld(params[8], true)) {
                    int snd = frameIndex;
                    int spd = speedY;
                    setSound(0, -1);
                    updateTileFlags();
                    speedY = -256;
                    advance();
                    setSound(15, 128);
                    setSpeed(snd);
                    updateTileFlags();
                    speedY = spd;

                    if (frameTable[1][0] == 0) {
                        setSound(0, 0);
                        if (inView() &&
                            flags == 2) {
                            flags = 0;
                        }
                    }
                    break;
                }
                // If the key stays held and the sound ends, ability mask 8 continues into sound 7.
                if (active && isInputHeld(8)) {
                    setSound(7, 14);
                }
            }
            break;
            case 69: {
                // Leaving a 0x200 point while in 69 picks the plain movement sound for the speed.
                if (!isMoving()) {
                    applySpeedSound(getSpeed(), true);
                }
            }
            break;
            case 78:
            case 79: {
                // Sounds 78 and 79 (79 is the hit sound from takeHit) move to sound 9 when
                // finished.
                if (active) {
                    setSound(9, 14);
                }
            }
            break;
            case 174: {
                if (soundId == 174 && active) {
                    setSound(0, 0);
                }
            }
            break;
            case 178: {
                // Sound 178 charges the throw: the projectile's params[4] restarts at 0, and
                // releasing the key throws at once. Holding until the sound ends moves to 179,
                // which adds one to params[4] per frame; launchTarget2 caps it at 6.
                Actor.projectile.params[4] = 0;

                if (!Game.isKeyHeld(16416, true)) {
                    int x;
                    // A target closer than 15360 cancels the throw with 197 (198 from a longer
                    // charge). Otherwise the throw sound is 190 plus Actor.toDirection of the
                    // angle.
                    if ((x = launchTarget2()) == -1) {
                        setSound(197, 128);
                    } else {
                        setSound(190 +
                            Actor.toDirection(x), 128);
                    }
                    break;
                }
                if (active) {
                    setSound(179, 0);
                }
            }
            break;
            case 179: {
                Actor.projectile.params[4]++;

                if (!Game.isKeyHeld(16416, true)) {
                    int x;
                    if ((x = launchTarget2()) == -1) {
                        setSound(198, 128);
                    } else {
                        setSound(190 +
                            Actor.toDirection(x), 128);
                    }
                }
            }
            break;
            case 182: {
                if (active) {
                    setSound(0, 0);
                }
            }
            break;
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196: {
                // After a throw, a press while the projectile is in state 1 and at least 5 points
                // remain in params[15] starts follow-up 201, spends 5 and resets the projectile to
                // state 0.
                if (Game.isKeyHeld(16416, false) && Actor.projectile.state == 1 && params[15] >= 5) {
                    setSound(201, 128);
                    params[26] = 0;
                    params[15] -= 5;
                    Actor.projectile.state = 0;
                } else if (active && Actor.projectile.state == 0) {
                    setSound(0, 0);
                }
            }
            break;
            case 197:
            case 198: {
                // Sounds 197 and 198 give an 8-frame window counted in params[26] from 0. Example:
                // on the 9th frame params[26] is 9, so a press no longer qualifies.
                params[26]++;

                if (Game.isKeyHeld(16416, false) &&
                    params[26] <=
                        8 && params[15] >=
                    5) {
                    setSound(201, 128);
                    params[26] = 0;
                    params[15] -= 5;
                    Actor.projectile.state = 0;
                }

                if (active) {
                    setSound(0, 0);
                }
            }
            break;
            case 199: {
                // A press during jump sound 199 with 5 points left starts 201 right away.
                if (Game.isKeyHeld(16416, false) && params[15] >= 5) {
                    setSound(201, 142);
                    params[26] = 0;
                    params[15] -= 5;
                }
                if (active) {
                    setSound(0, 0);
                }
            }
            break;
            case 201:
            case 202: {
                // A press during 201 or 202 is remembered in params[26]. When the sound ends it
                // chains into 202 for another 5 points, or finishes with 203.
                if (Game.isKeyHeld(16416, false) && params[15] >= 5) {
                    params[26] = 1;
                }

                if (active) {
                    if (params[26] == 1) {
                        setSound(202, 14);
                        params[26] = 0;
                        params[15] -= 5;
                    } else {
                        setSound(203, 142);
                    }
                }
            }
            break;
            case 203: {
                if (active) {
                    setSound(0, 0);
                }
            }
            break;
            case 240: {
                // Sound 240 moves on a forward key and turns on a back key. Off fast segments, or
                // on them while mask 2944 is held, the actor drops into state 16 with sound 9.
                if (canFly(true)) {
                    setSound(239, 0);
                    facingLeft = 1024;
                }
                if (canWalk(true)) {
                    stopMoving();
                }
                if (isPlayerFast() && !Game.isKeyHeld(2944, true)) {
                    break;
                }
                setState(16, 0);
                setSound(9, 32);
            }
            break;
            default:
            break;
        }

        // Inside a minion slot, speed decays to 90 percent per frame while below 3840 in size;
        // e.g. 2000 becomes 1800. On a segment, the magnitude is passed.
        if (Game.findMinion(this) >= 0) {
            if (Math.abs(getSpeed()) < 3840) {
                int speed;

                speed = getSpeed() * 90 / 100;
                setSpeedFlag(
                    inView() ? Math.abs(speed) : speed, (
                    width & 1) == 0);
            }

            drainTimer();
        } else {
            params[20] = 20000;
        }
    }

    /**
     * Turns the actor around and re-syncs the tile and segment state.
     */
    @Override
    public final void stopMoving() {
        // Width bit 0 and facingDir are flipped together, and the tile flags are refreshed for the
        // new side. On a segment the slope push is recomputed. A reverse slide (flags 2) swaps to
        // the slope variant of the current sound, clears flags and flips facingDir back, so only
        // the width bit stays turned.
        width ^= 0x1;
        facingDir = !facingDir;
        updateTileFlags();
        if (inView()) {
            updateOffsets();
            if (flags == 2) {
                int nextSound;

                nextSound = getSubLength(soundId);
                setSound(nextSound, -1);
                updateTileFlags();
                flags = 0;
                facingDir = !facingDir;
            }
        }
    }

    /**
     * Handles segment movement; on segments flagged 0x2000 the actor falls off instead.
     */
    private void resetCounters() {
        // Segments flagged 0x2000 start jump sound 6 and set the direction bit from the sign of
        // speedX; all others use the common input handler.
        if ((Actor.segmentFlags(directionCode) & 0x2000) != 0) {
            setSound(6, 14);
            setDirectionBit(speedX < 0);
        } else {
            handleIdle();
        }
    }


    /**
     * Moves the actor along its segment, or applies tile rules when not on one.
     *
     * @return {@code true} if movement should go on; {@code false} if it was handled here.
     */
    @Override
    public final boolean isAnimating() {
        // Tile indices of the current position, the y one taken 0x200 lower, used if the actor
        // leaves its segment.
        int tried_x = posX / 0x1400;
        int tried_y = (posY + 0x200) / 0x1400;

        if (inView()) {
            // advanceSegment reports a move onto the next point, and the new point index and
            // position come back in defaultFlags[0..2]. The segment speed is re-derived by
            // computeDirection and made positive. State 1 or 2 is reselected for the new point
            // unless the state's top bit is set, and the actor is placed on the returned point.
            // Returning false stops further movement this frame.
            if (Actor.advanceSegment(lastX, lastY, directionCode,
                attackRange, facingDir, false)) {
                facingLeft = Actor.computeDirection(directionCode,
                    attackRange, facingLeft, facingDir);
                if (facingLeft < 0) {
                    facingLeft = -facingLeft;
                }

                attackRange = (short) defaultFlags[0];

                if ((state & 0x80000000) == 0) {
                    if ((Actor.segmentFlags(
                        directionCode) & 0xF) == 1 && (Actor.wrapSlot(
                        directionCode, attackRange) & 0x1000) == 0) {
                        setState(2, flags);
                    } else {
                        setState(1, flags);
                    }
                }

                updateOffsets();
                lastX = defaultFlags[1];
                lastY = defaultFlags[2];
                posX = lastX;
                posY = lastY;
                return false;
            }
        } else {
            // Off a segment, tile rules decide: a true result continues, and a hazard ends the
            // frame.
            if (updateStop()) {
                return true;
            }
            if (checkHazard()) {
                return false;
            }
        }

        switch (state) {
            case 1:
            case 2: {
                // Left the segment: start falling.
                if (directionCode >= 0 && !Actor.isOnSegment(lastX,
                    lastY, directionCode, attackRange)) {
                    // flags is copied before setState(16, 0) overwrites it, so a reverse slide
                    // (flags 2) can be told apart. When falling, the width bit follows the speed
                    // sign. If the tile at the saved indices is solid, the actor stands on it
                    // instead; e.g. tried_y 3 gives posY 3 * 0x1400 - 0x100 = 0x3B00.
                    int saved = flags;

                    setState(16, 0);
                    params[4] = 0;

                    directionCode = -1;
                    Actor.activeSegmentType = -1;

                    if (speedY > 0 && saved !=
                        2) {
                        if (speedX < 0) {
                            width |= 1;
                        } else {
                            width &= ~0x1;
                        }
                    }

                    if (Actor.isSolid(Game.tileAt(tried_x,
                        tried_y))) {
                        setState(0, 0);
                        posY = tried_y * 0x1400 - 0x100;
                        speedY = 0;
                    }

                    return false;
                }
            }
            break;
        }

        return true;
    }

    /**
     * Applies tile rules, falling and floor snapping.
     *
     * @return {@code true} if the actor is riding or started to fall, otherwise the tile rule result.
     */
    public final boolean updateStop() {
        // While hanging in state 7, tile rules are skipped and movement continues.
        if (state == 7) {
            return true;
        }

        boolean result = applyTileRules();
        if (state == 0) {
            byte[] slope = frameTable[2];

            // Standing with no ground flag in frameTable[2][0] starts a fall, except for sound 182
            // while Game.isAirborne holds for the pad. Sound 9 plays unless the base sound is 6 or
            // 7.
            if (slope[0] == 0) {
                if (Game.isAirborne(Game.dpad) &&
                    computeBoundsScaled(soundId) == 182) {
                    return false;
                }

                setState(16, 0);
                int sub = computeBoundsScaled(soundId);
                if (sub != 6 &&
                    sub != 7) {
                    setSound(9, 0);
                }

                return true;
            }

            // Resting actors of type 196608 round with 1280 instead of 256. Example: feet at
            // 0x2400 plus 1280 give 0x2900 = 41 pixels, 41 / 20 = 2 tiles, back to 0x2800, minus
            // 0x100 gives 0x2700. With 256 the same feet give 37 pixels and round to the line one
            // tile above.
            int snapOffset = 256;
            if (type == 196608 &&
                state ==
                    0 && speedY == 0) {
                snapOffset = 1280;
            }

            posY = ((posY + bounds[3] + snapOffset >> 8) / 20 << 8)
                * 20 - 256 - bounds[3];

            // With ability mask 2 while idle or walking, a ledge ahead starts sound 10. The low
            // nibble of frameTable[2][0] is a count, treated as 0 when canFly(false) holds. The
            // entry at that count and the one before it are tested with width bit 0 clear, and
            // entries 1 and 2 with it set. A ledge is an empty entry next to a solid one.
            if (isInputHeld(0x2)) {
                boolean isWalking = soundId == 2 || soundId == 0;

                if (!isWalking) {
                    return result;
                }
                byte[] slopes = frameTable[2];
                int slopeValue = slopes[0] & 0xF;

                if (canFly(false)) {
                    slopeValue = 0;
                }
                if (slopeValue >= 2) {
                    int midIdx = slopes[0] & 0xF;
                    byte current;
                    byte below;
                    boolean midValid = false;
                    if (midIdx >= 2) {
                        if ((width & 1) == 0) {
                            current = slopes[midIdx];
                            below = slopes[midIdx - 1];
                        } else {
                            current = slopes[1];
                            below = slopes[2];
                        }

                        // Edge ahead with solid ground just below it.
                        if (current == 0 && Actor.isSolid(below)) {
                            if (type == 196608) {
                                setSound(10, 0);
                            }

                            midValid = true;
                        } else {
                            midValid = false;
                        }
                    }

                    if (midValid) {
                        setSound(10, 0);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Maps a base sound id to the variant matching the slope of the current segment.
     *
     * @param soundId base sound id
     * @return the sound id to play
     */
    public final int getSubLength(int soundId) {
        // Width is copied to defaultFlags[0] on every call, before any early return. Without a
        // segment, or for sounds whose base has no slope variants, the base id is returned.
        defaultFlags[0] = width;
        if (directionCode < 0 || attackRange < 0) {
            return soundId;
        }

        int exp = computeBoundsScaled(soundId);

        if (exp != 2 && exp != 3 && exp != 4 && exp != 6 && exp != 69 && exp != 10 && exp != 11 &&
            exp != 82 && exp != 95 && exp != 108 && exp != 134 &&
            exp != 121 && exp != 147) {
            return exp;
        }

        Actor.loadSegment(directionCode, attackRange);
        // reversed marks point flag 0x8000 and onEdge point flag 0x100; the extents are in pixels.
        int reversed = (Actor.wrapSlot(directionCode, attackRange) &
            0x8000) != 0 ? 1 : 0;

        int onEdge = (Actor.wrapSlot(directionCode, attackRange) &
            0x100) != 0 ? 1 : 0;

        boolean facingRight = (width & 1) == 0;

        int xDiff = Math.abs(Actor.ptX0 - Actor.ptX1) >> 8;
        int yDiff = Math.abs(Actor.ptY0 - Actor.ptY1) >> 8;
        int slopeType;
        int ratio = 2;

        slopeType = Actor.getSlopeType(directionCode, attackRange);

        // At 0x100 points, the id comes from the actor's height along the segment. A block base is
        // chosen by slope type, steepness, vertical direction, width bit 0 and isMoving, then a
        // fraction of |posY - min| or |posY - max| over the y extent is added. Example: type 1,
        // steep, falling, width bit clear, not moving and halfway down gives 122 + 5 / 2 = 124.
        if (onEdge != 0) {
            int steep = (Actor.wrapSlot(
                directionCode, attackRange) & 0xF) == 1 ? 1 : 0;
            Actor.loadSegment(directionCode, attackRange);

            int slope = Actor.getSlopeType(directionCode, attackRange);
            int facing = (width & 1) == 0 ? 1 : 0;

            int yDiff2 = Math.abs(Actor.ptY0 - Actor.ptY1);

            int min = Math.min(Actor.ptY0, Actor.ptY1);
            int max = Math.max(Actor.ptY0, Actor.ptY1);

            int descending = speedY >= 0 ? 1 : 0;

            boolean moving = isMoving();

            int frame = 0;

            switch (slope) {
                case 1:
                case 3:
                if (steep != 0) {
                    if (descending != 0) {
                        if (facing != 0) {
                            if (moving) {
                                frame = 148 + (Math.abs(posY - min) * 5 / yDiff2);
                            } else {
                                frame = 122 + (Math.abs(posY - min) * 5 / yDiff2);
                            }
                        } else {
                            if (moving) {
                                frame = 154 + (Math.abs(posY - min) * 6 / yDiff2);
                            } else {
                                frame = 128 + (Math.abs(posY - min) * 6 / yDiff2);
                            }
                        }
                    } else {
                        if (facing != 0) {
                            if (moving) {
                                frame = 141 + (Math.abs(posY - max) * 5 / yDiff2);
                            } else {
                                frame = 115 + (Math.abs(posY - max) * 5 / yDiff2);
                            }
                        } else {
                            if (moving) {
                                frame = 135 + (Math.abs(posY - max) * 6 / yDiff2);
                            } else {
                                frame = 109 + (Math.abs(posY - max) * 6 / yDiff2);
                            }
                        }
                    }
                } else {
                    if (facing != 0) {
                        if (moving) {
                            frame = 89 + (Math.abs(posY - min) * 5 / yDiff2);
                        } else {
                            frame = 102 + (Math.abs(posY - min) * 5 / yDiff2);
                        }
                    } else {
                        if (moving) {
                            frame = 83 + (Math.abs(posY - max) * 6 / yDiff2);
                        } else {
                            frame = 96 + (Math.abs(posY - max) * 6 / yDiff2);
                        }
                    }
                }
                break;
                case 2:
                case 4: {
                    if (steep != 0) {
                        if (descending != 0) {
                            if (facing != 0) {
                                if (moving) {
                                    frame = 154 + (Math.abs(posY - min) * 6 / yDiff2);
                                } else {
                                    frame = 128 + (Math.abs(posY - min) * 6 / yDiff2);
                                }
                            } else {
                                if (moving) {
                                    frame = 148 + (Math.abs(posY - min) * 5 / yDiff2);
                                } else {
                                    frame = 122 + (Math.abs(posY - min) * 5 / yDiff2);
                                }
                            }
                        } else {
                            if (facing != 0) {
                                if (moving) {
                                    frame = 135 + (Math.abs(posY - max) * 6 / yDiff2);
                                } else {
                                    frame = 109 + (Math.abs(posY - max) * 6 / yDiff2);
                                }
                            } else {
                                if (moving) {
                                    frame = 141 + (Math.abs(posY - max) * 5 / yDiff2);
                                } else {
                                    frame = 115 + (Math.abs(posY - max) * 5 / yDiff2);
                                }
                            }
                        }
                    } else {
                        if (facing != 0) {
                            if (moving) {
                                frame = 83 + (Math.abs(posY - max) * 6 / yDiff2);
                            } else {
                                frame = 96 + (Math.abs(posY - max) * 6 / yDiff2);
                            }
                        } else {
                            if (moving) {
                                frame = 89 + (Math.abs(posY - min) * 5 / yDiff2);
                            } else {
                                frame = 102 + (Math.abs(posY - min) * 5 / yDiff2);
                            }
                        }
                    }
                }
                break;
            }

            return frame;
        }

        // Slope ratio: vertical segments give 2, or 7 when reversed; otherwise 0 when dy <= dx, 1
        // when dy <= 2 dx, else 2. Types 1 and 3 add 5 when reversed and mirror to 9 - ratio;
        // types 2 and 4 only add 5. Example: dx 40, dy 20 on type 1 gives 9.
        if (xDiff == 0) {
            ratio = 2;
            if (reversed != 0) {
                ratio = 7;
            }
        } else {
            if (yDiff <= xDiff) {
                ratio = 0;
            } else if (yDiff <= xDiff << 1) {
                ratio = 1;
            }

            if (ratio < 0) {
                ratio = 1 / 0;
            }

            switch (slopeType) {
                case 1:
                case 3:
                if (reversed != 0) {
                    ratio += 5;
                }

                ratio = 9 - ratio;
                break;
                case 2:
                case 4:
                if (reversed != 0) {
                    ratio += 5;
                }
                break;
            }
        }

        // Sounds 10 and 11 are a pair chosen from width bit 0 and the slope type. With the bit
        // clear, types 2 and 4 give 11 and others give 10; with it set, the choice is reversed.
        if (exp == 10 || exp == 11) {

            if (facingRight) {
                if (slopeType == 2 || slopeType == 4) {
                    return 11;
                }
                return 10;
            } else if (slopeType == 2 || slopeType == 4) {
                return 10;
            } else {
                return 11;
            }
        }


        // Ratios 0 and 9 count as flat and keep the base sound.
        if (ratio == 0 || ratio == 9) {

            return exp;
        }

        // With width bit 0 set the ratio is mirrored. Example: dx 20, dy 30 pixels on a type 2
        // segment gives ratio 1, which a set width bit turns into 8.
        if (!facingRight) {
            ratio = 9 - ratio;
        }

        // Variants run from base + ratio - 1, in 8-wide blocks. For example, sound 2 with ratio 1
        // gives 17, and with ratio 8 gives 24. These blocks are exactly the ranges that
        // computeBoundsScaled maps back to 2, 3, 4, 6 and 69.
        switch (exp) {
            case 69:
            return 70 + ratio - 1;
            case 2:
            return 17 + ratio - 1;
            case 4:
            return 35 + ratio - 1;
            case 6:
            return 44 + ratio - 1;
            case 3:
            return 26 + ratio - 1;
            default:
            return exp;
        }
    }

    /**
     * Picks the movement sound matching the given speed.
     *
     * @param speed current speed
     * @param allowIdle whether a speed below 512 switches to the idle sound
     *
     * @return true if a sound was set, false otherwise
     */
    private boolean applySpeedSound(int speed,
                         boolean allowIdle) {

        // Speed ladder without hysteresis: 0x1600 and above gives 4, 0x800 gives 3 and 0x200 gives
        // 2. Below 0x200 it sets 0 only when allowIdle is true, and otherwise reports no change.
        // Jump sound 6 and its variants are left as they are. Example: -0x900 is taken as 0x900
        // and gives 3.
        if (speed < 0) {
            speed = -speed;
        }

        if (computeBoundsScaled(soundId) == 6) {
            return false;
        }

        if (speed >= 0x1600) {
            setSound(4, 14);
        } else if (speed >= 0x800) {
            setSound(3, 14);
        } else if (speed >= 0x200) {
            setSound(2, 14);
        } else {
            if (allowIdle) {
                setSound(0, 0);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Picks the sound after landing.
     */
    public final void restartAnim() {

        // Landing handler, called from state 16 and onEvent. The speed is read before the sound is
        // reset to its base id and the tile flags are refreshed.
        int idx = getSpeed();

        setSound(computeBoundsScaled(soundId), 0);
        Actor.activeSegmentType = -1;
        updateTileFlags();
        // Landing with the forward key held resumes walking: speed is raised to at least 0x200,
        // then the ladder picks 2, 3 or 4; e.g. 0x100 is raised to 0x200 and stays on 2. Sounds
        // 181 and 182 are excluded, so the landing shake still plays.
        if (canFly(true) && soundId != 182 &&
            soundId != 181) {
            setSound(2, 14);
            if (Math.abs(idx) < 0x200) {
                setSpeedFlag(0x200, true);
                idx = 0x200;
            }

            applySpeedSound(idx, false);
            return;
        }
        // With ability mask 2, fall sounds 8 and 9 land straight into the speed ladder with idle
        // allowed.
        if (isInputHeld(0x2)) {
            if (soundId == 9) {
                setSound(4, 14);
                applySpeedSound(idx, true);
                return;
            }
            if (soundId == 8) {
                setSound(4, 14);
                applySpeedSound(idx, true);
                return;
            }
        }

        // Movement sounds keep their speed if the ladder finds a match; under 0x200 they fall
        // through to the cases below.
        if (soundId == 8 || soundId == 3 ||
            soundId == 4 || soundId == 2 ||
            soundId == 69 || soundId == 10 ||
            soundId == 11) {
            if (applySpeedSound(idx, false)) {
                return;
            }
        }

        // Landing from 6, 8 or 9 plays 174 with ability mask 1, otherwise 0. Sound 181 becomes 182
        // with a 3, 3, 7 screen shake, and 173 becomes 174.
        if (!(soundId != 9 && soundId != 8 && soundId != 6)) {
            if (isInputHeld(1)) {
                setSound(174, 128);
            } else {
                setSound(0, 128);
            }

        } else if (soundId == 181) {
            setSound(182, 128);
            Game.shakeScreen(3, 3, 7);
        } else {
            if (soundId == 9) {
                setSound(0, 0);
            }

            if (soundId == 173) {
                setSound(174, 128);
            }
        }

    }

    /**
     * Raises the speed to at least the given boost value.
     *
     * @param idx boost speed
     */
    private void applyBoost(int idx) {
        // Boosting needs ability mask 2. speedCap is raised until update recomputes it, and each
        // call spends one point of params[15]. The 8192 boost stops and clears Game.boostActive
        // when the points run out.
        if (!isInputHeld(2)) {
            return;
        }

        int limit;

        if (idx >
            speedCap) {
            speedCap = idx;
        }

        params[15]--;
        if (params[15] <= 0 &&
            idx == 8192) {
            Game.boostActive = false;
            params[15] = 0;
            return;
        }

        limit = inView() ? facingLeft : speedX;

        // A new boost records its start x and resets the distance, but only when no start is
        // stored and no boost is running.
        if ((Game.boostStartX == 0) && !Game.boostActive) {
            Game.boostDistance = 0;
            Game.boostStartX = posX;
            Game.boostActive = true;
        }

        // The speed is raised to at least idx in the direction of width bit 0, and kept if already
        // larger. Example: speedX 0x1000 with width bit 0 set and idx 8192 becomes -8192, while
        // 0x2400 stays 0x2400. On a segment, the magnitude goes to facingLeft.
        if (Math.abs(limit) < idx) {
            if ((width & 1) == 0) {
                limit = idx;
            } else {
                limit = -idx;
            }
        }

        if (inView()) {
            facingLeft = Math.abs(limit);
        } else {
            speedX = limit;
        }

        // The attack key during a boost also creates an effect actor at the pixel position with
        // the current width and plays channel 1.
        if (Game.isKeyHeld(16416,
            false)) {
            Actor.create(0x40000000, 3, 0,
                posX >> 8, posY >> 8, 30, width);

            Game.playSound(1, -1, false);
        }
    }

    /**
     * Handles being hit by another actor.
     *
     * @param source the actor that hit this one
     * @param kind kind of hit; 5 kills at once
     */
    @Override
    final void takeHit(Actor source, int kind) {
        // Checks run in order: key 4 ignores hits, a type 45 owner is sent to state 8 and
        // released, an active params[25] reflects hits from type 65542 back, dead actors ignore
        // hits, kind 5 kills, and params[17] invulnerability blocks the rest.
        if (Game.isKeyDown(4)) {
            return;
        }
        if (owner != null && owner.type == 45) {
            owner.setSound(2, 0);
            owner.state = 8;
            resetCombo();
            Actor.localActor.owner = null;
        }
        if (params[25] > 0 && source.type == 65542) {
            source.takeHit(Actor.localActor, 0);
            return;
        }
        if (state == 20) {
            return;
        }
        if (kind == 5) {
            enterDeathState();
            return;
        }
        // Still invulnerable from the last hit.
        if (params[17] > 0) {
            return;
        }
        // The hit grants 25 frames of invulnerability. spawnDrops with amount 0 drops one item
        // from the stored count; if there was none, params[18] is set and isDead starts the death
        // state.
        params[17] = 25;
        if (!spawnDrops(posX, posY, 0)) {
            params[18] = 1;
            params[17] = 0;
            if (isDead()) {
                return;
            }
        }
        // params[22] loses a quarter of its excess over 2000: 6000 becomes 6000 - (4000 >> 2) =
        // 5000. The knockback uses a speed of 3072, with the flag set only when the current speed
        // is at least 3072, an upward speedY of 3072, and state 19.
        params[22] -= params[22] - 2000 >> 2;
        if (Math.abs(getSpeed()) < 3072) {
            setSpeedFlag(3072, false);
        } else {
            setSpeedFlag(3072, true);
        }
        setSound(79, 142);
        speedY = -3072;
        setState(19, 0);
    }

    /**
     * params[18] is set by takeHit when the actor had nothing to drop. The death here matches
     * enterDeathState, and update's state 20 branch takes over.
     */
    final boolean isDead() {
        if (params[18] != 0) {
            setSound(80, 128);
            Game.playSound(1, -1, false);
            setState(20, 0);
            owner = null;
            return true;
        }
        return false;
    }

    /**
     * Tile bit 0x20 in frameTable[2][0] is the hazard tested by update and isAnimating.
     */
    private boolean checkHazard() {
        if ((frameTable[2][0] & 0x20) != 0) {
            enterDeathState();
            return true;
        }
        return false;
    }

    /**
     * Death sound 80, state 20 and release of any owner; update then runs only the state 20
     * branch.
     */
    private void enterDeathState() {
        setSound(80, 128);
        setState(20, 0);
        owner = null;
        Game.playSound(1, -1, false);
    }

    /**
     * Spawns up to three drops at the given position.
     *
     * @param x spawn x
     * @param y spawn y
     * @param amount drop amount; zero or less uses the stored amount
     * @return {@code false} if there was nothing to drop
     */
    public final boolean spawnDrops(int x, int y, int amount) {
        // A params[24] of 1 absorbs one hit that has no amount, is cleared, and counts as a
        // successful drop. With nothing stored in params[13], the call reports false so takeHit
        // can kill.
        if (params[24] == 1 && amount <= 0) {
            params[24] = 0;
            return true;
        }
        if (params[13] == 0 && amount <= 0) {
            return false;
        }
        if (params[13] > 0 && Actor.damageState != 1) {
            Game.playSound(1, -1, false);
            Actor.damageState = 0;
        }
        int total;
        if (amount <= 0) {
            total = params[13];
        } else {
            total = amount;
        }
        // One drop per 5 of the total, at least 1 and at most 3, and an amount of exactly 0 forces
        // 1. Example: 12 gives 2 and 30 gives 3. Drops are spread 120 degrees apart, turned into
        // 0, 85 and 170 by (angle << 8) / 360, with speed 10 times the table values.
        int count = total / 5;
        if (total % 5 > 5) {
            count++;
        }
        if (count == 0) {
            count = 1;
        }
        if (count > 3) {
            count = 3;
        }
        if (amount == 0) {
            count = 1;
        }
        int angle = 0;
        for (int n = 0; n < count; n++) {
            short[] spawnArgs = new short[3];
            spawnArgs[0] = 0;
            spawnArgs[1] = 8;
            spawnArgs[2] = 10;
            int vx = 10 * TrigTable.cos((angle << 8) / 360);
            int vy = 10 * TrigTable.sin((angle << 8) / 360);
            // Drops taken from the stored count start 5120 (one 20-pixel tile) above y. spawnFlag
            // is set before each Actor.spawn, and spawnCount records params[13]. ttl is 29998 for
            // nonzero amounts and 29999 for zero.
            int spawnY;
            if (amount <= 0) {
                spawnY = y - 5120;
            } else {
                spawnY = y;
            }
            spawnFlag = 1;
            Actor drop = Actor.spawn(65543, 6, x >> 8, spawnY >> 8, spawnArgs);
            if (amount != 0) {
                drop.ttl = 29998;
            } else {
                drop.ttl = 29999;
            }
            spawnCount = params[13];
            drop.params[2] = 1;
            drop.flags2 = 123;
            drop.width |= 0x40000000;
            drop.speedX = vx;
            // A single drop gets its vertical speed negated.
            if (count == 1) {
                drop.speedY = -vy;
            } else {
                drop.speedY = vy;
            }
            drop.register();
            angle += 120;
        }
        // The stored count is emptied only when it was used.
        if (amount <= 0) {
            params[13] = 0;
        }
        return true;
    }

    /**
     * Width bit 0x800000 hides the actor, and params[25] selects palette 1. The sprite draws only
     * on even params[17], so the 25-frame invulnerability after a hit blinks every other frame.
     * While boosting with the key held, effect sprite 3 is drawn over the local actor at
     * camera-relative pixels, its frame cycling with frameTick modulo the frame count of animation
     * 0.
     */
    @Override
    final void render() {
        if ((width & 0x800000) != 0) {
            return;
        }
        if (params[25] > 0) {
            sprite.setPalette(1);
        } else {
            sprite.setPalette(0);
        }
        // Blink while invulnerable.
        if ((params[17] & 1) == 0) {
            super.render();
            if (isInputHeld(2) && Game.boostActive && Game.isKeyHeld(16416, true)) {
                PlayerVehicle player = Actor.localActor;
                Game.effectSprites[3]
                        .draw(TrigTable.graphics, 0, Game.frameTick % player.sprite.frameCount(0),
                        (player.posX >> 8) - Game.camX, (player.posY >> 8) - Game.camY, player.width, 0,
                        0);
            }
        }
    }

    /**
     * Handles an event sent by another actor.
     *
     * @param other  the other actor involved
     * @param action the action code
     * @param param  optional parameter
     */
    public final void onEvent(Actor other,
                                int action, int param) {
        // Action 1 lands the actor on another actor: restartAnim runs on the local actor, and the
        // position is set 256 above the other's top edge, which is absolute for type 47 and
        // relative to its position otherwise. The knockback sound is cleared, and state 3 rides
        // it. Action 4 starts homing in state 11, with param as the sound to play on arrival.
        switch (action) {
            case 1:
            Actor.localActor.restartAnim();
            owner = other;

            if (other.type == 47) {
                posY = other.bounds[1] - 256;
            } else {
                posY = other.posY + other.bounds[1] - 256;
            }

            if (state == 19) {
                setSound(0, 0);
            }
            setState(3, 0);
            speedY = 0;
            return;
            case 4:
            setState(11, param);
            setSound(233, 0);
            setSpeedFlag(1, true);
            lockedTarget = other;

            break;
            default:
            break;
        }
    }


    /**
     * Clears both combo counters; takeHit calls it when a type 45 owner is knocked away.
     */
    public static void resetCombo() {
        comboCount = 0;
        comboMax = 0;
    }

    /**
     * Drains the timer in {@code params[20]}; the actor dies when it runs out.
     */
    private void drainTimer() {
        // Paused frames cost nothing. Each call removes two thirds of frameDelta from params[20],
        // e.g. 20 for a frameDelta of 30, so the 20000 refill lasts 1000 such calls. At zero the
        // actor dies with sound 80.
        if (Game.paused) {

            return;
        }

        params[20] -= (TrigTable.frameDelta << 1) / 3;
        if (params[20] < 0) {
            params[20] = 0;
            Game.playSound(1, -1, false);
            setSound(80, 128);
            setState(20, 0);
            owner = null;
        }
    }

    /**
     * Throws the projectile ahead or at the nearest target.
     *
     * @return throw angle, or -1 if the target is too close
     */
    private int launchTarget2() {
        // Aims straight along width bit 0 (0 or TrigTable.halfTurn) unless findTarget(true, false)
        // finds a target. A target within 15360 returns -1 without throwing. atan2 takes posY
        // minus the target's y, so a target with smaller y gives a positive y argument.
        pendingTarget = findTarget(true, false);
        int targetAngle = (width & 1) == 0 ? 0 : TrigTable.halfTurn;

        if (pendingTarget != null) {
            int offset;
            if ((offset = Actor.hasFlag(posX - pendingTarget.posX,
                posY - pendingTarget.posY)) <= 15360) {
                return -1;
            }

            targetAngle = TrigTable.atan2(
                pendingTarget.posX - posX,
                posY - pendingTarget.posY);
        }

        int throwCount;
        int throwSpeed;

        // params[4] counts charge frames from sound 179, capped at 6. Speed is 0x3800 plus 0x300
        // per frame: 2 frames give 0x3E00 and the cap gives 0x4A00.
        throwCount = Actor.projectile.params[4];
        if (throwCount > 6) {
            throwCount = 6;
        }
        Actor.projectile.setSound(0 +
            Actor.toDirection(
            targetAngle), 0);
        // Longer charge throws faster.
        throwSpeed =
            0x3800 + throwCount * 0x300;

        // The projectile copies width bit 0, gets its velocity from cos and sin times the speed
        // shifted right by 8, stores the angle in params[3] and starts at the actor's position
        // lowered by bounds[3]. State 1 marks it thrown, which the follow-up presses of sounds 190
        // to 196 test.
        Actor.projectile.width &= ~0x1;
        Actor.projectile.width |= width & 1;
        Actor.projectile.speedX = throwSpeed *
            TrigTable.cos(targetAngle) >> 8;
        Actor.projectile.speedY = -throwSpeed * TrigTable.sin(
            targetAngle) >> 8;
        Actor.projectile.params[3] = targetAngle;
        Actor.projectile.posX = posX;
        Actor.projectile.posY = posY + bounds[3];
        Actor.projectile.state = 1;
        Actor.projectile.width &= ~0x800000;
        Actor.projectile.width |= 0x2000000;
        Actor.projectile.updateTileFlags();

        return targetAngle;
    }

    /**
     * Searches the nearest target within range in front of or behind the actor.
     *
     * @param forward search in the facing direction if {@code true}, behind otherwise
     * @param below only accept targets at least 512 units lower if {@code true},
     *              otherwise targets at most 512 units lower
     */
    private Actor findTarget(boolean forward,
                                              boolean below) {
        // Scans active actors with kind flag 0x40000 on the chosen side and in the vertical band,
        // within 0xA000. When Game.activeSlots exists, targets farther than its edge on that side
        // are skipped; -9999 marks the case without one. The first match is accepted, and later
        // ones replace it only when nearer. The chosen distance is stored in Actor.defaultFlags[0]
        // for the caller.
        Actor target = null;
        int minDist = 0xA000;
        defaultFlags[0] = 0xA000;
        boolean ahead = (width & 1) == 0;
        if (!forward) {
            ahead = !ahead;
        }

        for (int i = 0; i < Game.activeCount; ++i) {
            Actor candidate = Game.actors[i];
            if ((candidate.kindFlags & 0x40000) != 0
                && (below ? candidate.posY - posY >= 0x200 : candidate.posY - posY <= 0x200)
                && (ahead ? candidate.posX >= posX : candidate.posX <= posX)) {
                int dist = Actor.hasFlag(
                    posX - candidate.posX,
                    posY - candidate.posY);

                int var2 = -9999;

                if (Game.activeSlots != null) {
                    if (ahead) {
                        var2 = Actor.hasFlag(
                            posX - Game.activeSlots
                                .bounds[2], 0);
                    } else {
                        var2 = Actor.hasFlag(
                            posX - Game.activeSlots
                                .bounds[0], 0);
                    }
                }

                if (dist <= 0xA000 && (var2 == -9999 || dist <= var2)
                    && (target == null || dist < minDist)) {
                    minDist = dist;
                    target = candidate;
                    Actor.defaultFlags[0] = dist;
                }
            }
        }

        return target;
    }

    /**
     * Advances the attack combo and returns to the saved state when it ends.
     *
     * @param reset clear the double-tap state and return
     */
    private void queueValue(boolean reset) {
        // A lost owner drops the actor into a fall before any combo logic. reset clears the tap
        // state when a combo starts.
        if (owner != null && !owner.holdsRider(this, false)) {
            owner = null;
            setState(16, 0);
            return;
        }

        if (reset) {
            lastTapTime = 0;
            doubleTapped = false;
            return;
        }

        // A press within 6 frames of the previous one counts as a double tap: presses at ticks 100
        // and 104 qualify, 100 and 107 do not. shouldQueue also accepts a press in the last 3
        // frames.
        if (Game.isKeyHeld(16416, false)) {
            doubleTapped = Game.frameTick - lastTapTime < 6;
            lastTapTime = Game.frameTick;
        } else {
            if (Game.keyReleased != 0) {
                lastTapTime = 0;
            }
            doubleTapped = false;
        }

        boolean trig = false;
        // Chain to the next attack when tapped again soon enough.
        boolean shouldQueue = doubleTapped || Game.frameTick - lastTapTime < 3;

        // Each step chains only if a press is queued when its sound ends: 226 → 227 → 228, or 229
        // when a target is ahead and a random bit is 0; 230 → 231 → 232. 228, 229 and 232 end the
        // combo when they finish. Steps 226 to 229 also pass 0x200 to setSpeedFlag each frame and
        // set params[27] to 2, or 5 on the last step.
        switch (soundId) {
            case 226:
            setSpeedFlag(0x200, true);
            params[27] = 2;
            if (active) {
                if (shouldQueue) {
                    setSound(227, 0);
                    break;
                }
                trig = true;
            }
            break;
            case 227:
            setSpeedFlag(512, true);
            params[27] = 2;
            if (active) {
                if (shouldQueue) {
                    if (findTarget(true, false) != null && (TrigTable.random.nextInt() & 1) == 0) {
                        setSound(229, 0);
                        break;
                    }
                    setSound(228, 0);
                    break;
                }
                trig = true;
            }
            break;
            case 228:
            case 229:
            setSpeedFlag(0x200, true);
            params[27] = 5;
            if (active) {
                trig = true;
            }
            break;
            case 230:
            if (active) {
                // The 230 chain zeroes the saved state, so it returns to state 0 with flags 0.
                prevState = 0;
                prevSubState = 0;
                if (shouldQueue) {
                    setSound(231, 0);
                    break;
                }
                trig = true;
            }
            break;
            case 231:
            if (active) {
                prevState = 0;
                prevSubState = 0;
                if (shouldQueue) {
                    setSound(232, 0);
                    break;
                }
                trig = true;
            }
            break;
            case 232:
            if (active) {
                prevState = 0;
                prevSubState = 0;
                trig = true;
            }
            break;
            default:
            break;
        }

        if (trig) {
            lastTapTime = 0;
            doubleTapped = false;
        }

        // Ending restores the state saved when setState(10, 1) was called. If the combo began from
        // homing state 11, state 0 is used instead of returning to the finished homing state.
        if (trig) {
            if (prevState == 11) {
                prevState = 0;
                prevSubState = 0;
            }

            setState(prevState, prevSubState);

            setSound(0, 0);
        }
    }
}
