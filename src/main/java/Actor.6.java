/**
 * Moves actors each frame, either freely by speedX/speedY in clamped steps or along polyline
 * curves stored in frameTable2, where directionCode picks the curve and attackRange the segment.
 * advance drives a frame: for the player it first tries to slide along the current curve,
 * otherwise it searches every curve for a segment to land on, and then steps the position, calling
 * updateTileFlags after every step. slideBy walks a distance along a curve, moving onto
 * neighbouring segments through advanceSegment and recursing with what is left. The static helpers
 * share state: loadSegment writes segment end points into ptX0..ptY1, and projectPoint,
 * computeOffset, advanceSegment and testPath return results through defaultFlags, so callers must
 * read those values before the next helper call overwrites them. When flags2 has 0x400 and the
 * player's owner is this actor, the player is moved by this actor's displacement.
 */
public class Actor extends SoundManager {
    int posX;
    int posY;
    int type;
    int targetId = -1;
    int state;
    int flags;
    int[] bounds;
    /**
     * Reentrancy guard for advance: set on entry and cleared on every return path, so a nested
     * call made while one is running returns at once.
     */
    private boolean advancing;
    int speedX;
    int speedY;
    /**
     * Bit 0x400 marks a carrier; the player is shifted by the carrier's movement when player.owner
     * is this actor.
     */
    int flags2;
    short lastSlot2 = -1;
    boolean active;
    static PlayerVehicle player;
    static Actor bossSprite;
    static Actor current;
    static Actor pending;
    /**
     * Probe actor: after the player moves horizontally, advance copies the player into it and runs
     * tile rules on it.
     */
    public static Actor activeSprite;
    Actor owner;
    /**
     * Shared scratch output: the geometry helpers write results to slots 0..2, and advance and
     * slideBy read them straight after each call.
     */
    static int[] defaultFlags;
    public byte[][] frameTable;
    public int classId;
    /**
     * Curve table, one row per curve: [0] curve flags, [1] segment count n, [2..5] bounding box,
     * then n+1 points as x,y pairs from index 6, then n segment lengths, then n segment sub flags.
     */
    public static int[][] frameTable2;
    /**
     * Number of curve rows that the landing search in advance scans.
     */
    public static int frameCount;
    /**
     * End points of the segment last loaded by loadSegment; segment i runs from point i to point
     * i+1.
     */
    public static int ptX0;
    public static int ptX1;
    public static int ptY0;
    public static int ptY1;
    /**
     * Index of the curve the actor is attached to, or -1 when it moves freely by speedX/speedY.
     */
    public short directionCode = -1;
    /**
     * Index of the current segment within the curve given by directionCode.
     */
    public short attackRange;
    /**
     * Position on the curve that slideBy advances; posX/posY are moved by the same steps and
     * snapped to it on segment changes.
     */
    public int lastX;
    public int lastY;
    public boolean facingLeft;
    /**
     * Speed along the current curve, kept non-negative by slideBy; getSignedSpeed applies the sign
     * from facingLeft.
     */
    public int phase;
    /**
     * Added to the remaining slide distance each time slideBy moves onto another segment.
     */
    public int extraDist;
    /**
     * Sub-flag nibble that type-1 curves must match during the landing search; -1 disables the
     * check and landing resets it to -1.
     */
    public static int lockedSlot;

    /**
     * Runs one frame of movement; returns early when the actor slides on a curve instead, has no
     * speed, or (player only) has just landed on a segment.
     */
    public final void advance() {
        if (advancing) {
            return;
        }
        advancing = true;
        if (type == 0x30000) {

            // If player object is visible:
            if (player.inView()) {

                // Update player

                int prevCurve = (player.directionCode << 16) + player.attackRange;
                // Slides the player along its curve by phase; curve and segment are packed as
                // curve<<16 plus segment to detect a segment change.
                player.slideBy(player.phase, 0);
                if (prevCurve == (player.directionCode << 16) + player.attackRange) {
                    // Still on the same segment after sliding
                    player.setSound(player.setTrialRect(player.soundId), 14);
                    // Width is taken from defaultFlags[0] as left by the preceding calls.
                    player.width = defaultFlags[0];
                }
                advancing = false;
                return;
            }
            // State 5, or state 16 with flag 0x800, gets no free movement this frame (&& binds
            // tighter than ||).
            if (player.state == 5 || player.state == 16 && (player.flags & 0x800) != 0) {
                advancing = false;
                return;
            }


        } else if (directionCode >= 0 && (width & 0x800) != 0) {
            // A non-player attached to a curve with width bit 0x800 only slides along it.
            slideBy(phase, 0);
            advancing = false;
            return;
        }
        // With no speed nothing moves, unless classId bit 4 forces the stepping pass.
        if (speedX == 0 && speedY == 0 && (classId & 4) == 0) {
            advancing = false;
            return;
        }
        boolean lineFound = false;
        int prevCurve = 0;
        int curCurve = 0;
        int currentSpeedX = speedX;
        int currentSpeedY = speedY;
        // Step count from the larger speed: speedX 0x3000 gives 0x3000/0x1300 = 2, so the loop
        // below runs 3 times with X steps 0x1300, 0x1300 and 0xA00.
        int numAdvanceFrames = Math.abs(currentSpeedX);
        if (numAdvanceFrames < Math.abs(currentSpeedY)) {
            numAdvanceFrames = Math.abs(currentSpeedY);
        }
        // Largest move per axis in one step.
        int incX = 0x1300;
        int incY = 0x1300;
        numAdvanceFrames /= 0x1300;
        int prevX = posX;
        int prevY = posY;
        // Start X, used after the loop to decide whether the player moved horizontally.
        int x0 = prevX;
        if (type == 0x30000) {
            PlayerVehicle playerObj = player;

            // Only look for a line to land on while the player is moving
            if (playerObj.speedY != 0 || playerObj.speedX != 0) {
                // No line search while rising slowly in state 0x10, unless
                // soundId is 6
                if (playerObj.state != 0x10 || playerObj.speedY >= 0
                        || playerObj.soundId == 6 || Math.abs(playerObj.speedX) >= 0x400) {
                    // Stays -1 until a segment is hit; the first hit ends both loops.
                    int overlappingCurve = -1;
                    short segment = -1;
                    // 1 when width bit 0 is clear; the slope checks below compare it with the
                    // player's side of the segment.
                    int playerDirection = (playerObj.width & 1) == 0 ? 1 : 0;
                    int playerX = playerObj.posX;
                    int playerY = playerObj.posY;
                    // Snapshot of lockedSlot for the type-1 curve check.
                    int lastContactCurve = lockedSlot;
                    // For each curve:
                    for (int curve = 0; curve < frameCount; curve++) {
                        int curveFlags;
                        // Skip curves flagged 0x4000 or not overlapping the
                        // player:
                        if (((curveFlags = wrapSlot(curve)) & 0x4000) != 0)
                            continue;
                        // Player position must fall inside the curve's bounding box in slots 2..5.
                        if (!overlaps(playerX, playerY, frameTable2[curve][2],
                                frameTable2[curve][3], frameTable2[curve][4],
                                frameTable2[curve][5])) {
                            continue;
                        }
                        // Curves with flag 0x800 are landed on by vertical overlap with a
                        // segment's box instead of a path intersection.
                        boolean canFallOnSpikes = (wrapSlot(curve) & 0x800) != 0;
                        boolean playerOnLoop = (wrapSlot(curve) & 0x1000) != 0;
                        // Curves with flag 0x1000 need mostly horizontal speed: speedX 0x1800 and
                        // speedY 0x900 gives 0x800 < 0x900, so the curve is skipped.
                        if (playerOnLoop
                                && (Math.abs(playerObj.speedX / 3) < Math.abs(playerObj.speedY)
                                || Math.abs(playerObj.speedX) < 0x1199)) {
                            continue;
                        }

                        // Type-1 curves are those whose flag low nibble equals 1.
                        boolean loopSegment = (curveFlags & 0xf) == 1;

                        // For each seg:
                        for (int seg = 0; seg < frameTable2[curve][1]; seg++) {
                            // Segment sub flags, 0 when the curve lacks flag 0x8000.
                            int sid = getSubFlags(curve, seg);

                            // Skip segments flagged 0x8000:
                            if ((sid & 0x8000) != 0)
                                continue;
                            // Box test: only when falling (speedY > 0) and the player's vertical
                            // extent from bounds[1] to bounds[3] meets the segment's ordered box.
                            if (canFallOnSpikes) {
                                loadSegment(curve, seg);
                                // Player descending through the segment's
                                // bounding box
                                if (playerObj.speedY > 0 && rectsOverlap(
                                        playerObj.posX, playerObj.posY + playerObj.bounds[1], 
                                        playerObj.posX, playerObj.posY + playerObj.bounds[3], 
                                        ptX0 < ptX1 ? ptX0
                                                : ptX1, ptY0 < ptY1 ? ptY0
                                                : ptY1,
                                                ptX0 > ptX1 ? ptX0 : ptX1, ptY0 > ptY1
                                                ? ptY0
                                                : ptY1)) {
                                    // Landing point is the player's X and the segment's first Y,
                                    // written where the landing code reads it.
                                    defaultFlags[0] = playerObj.posX;
                                    defaultFlags[1] = ptY0;
                                    overlappingCurve = curve;
                                    segment = (short) seg;
                                } else {
                                    continue;
                                }
                            } else {
                                // Sub flag 0x100 segments are only taken from the side facing the
                                // player's direction and at speed.
                                if ((sid & 0x100) != 0) {
                                    int slopeType;
                                    switch (slopeType = getSlopeType(curve, seg)) {
                                        case 1:
                                        case 3:
                                            // maxPos is the segment end point farther from the
                                            // player's X.
                                            int maxPos = Math.abs(playerObj.posX - ptX0) > Math
                                                    .abs(playerObj.posX - ptX1) ? ptX0 : ptX1;
                                            if (playerDirection == 1 && playerObj.posX > maxPos) {
                                                continue;
                                            }
                                            break;
                                        case 2:
                                        case 4:
                                            maxPos = Math.abs(playerObj.posX - ptX0) > Math
                                                    .abs(playerObj.posX - ptX1) ? ptX0 : ptX1;
                                            if (playerDirection == 0 && playerObj.posX < maxPos) {
                                                continue;
                                            }
                                            break;
                                    }
                                    // Needs |speedX|/3 >= |speedY| and |speedX| >= 0xf66, else the
                                    // segment is skipped.
                                    if (Math.abs(playerObj.speedX / 3) < Math.abs(playerObj.speedY)
                                            || Math.abs(playerObj.speedX) < 0xf66)
                                    {
                                        continue;
                                    }
                                }

                                // On a type-1 curve, skip segments of another
                                // sub type than the last contact on this curve
                                if (loopSegment && (sid & 0x1000) == 0 && lastContactCurve >= 0
                                        && (getSubFlags(curve, seg) & 0xf) != lastContactCurve
                                        && PlayerVehicle.lastContactKey >> 16 == curve) {
                                    continue;
                                }
                                // Skips the exact segment stored in lastContactKey as curve<<16 |
                                // segment.
                                if (PlayerVehicle.lastContactKey >= 0
                                        && PlayerVehicle.lastContactKey == ((curve << 16)
                                        | seg))
                                {
                                    continue;
                                }
                                // On a hit the curve and segment are recorded; the landing point
                                // is read later from defaultFlags[0] and [1].
                                if (intersectSegments(playerX, playerY, curve, seg,
                                        playerObj.speedX, playerObj.speedY)) {
                                    overlappingCurve = curve;
                                    segment = (short) seg;
                                } else {
                                    continue;
                                }
                            }
                            // Reached only after a hit, since every miss above continues.
                            break;
                        }
                        if (overlappingCurve >= 0) {
                            break;
                        }
                    }

                    // Attaches the player to the found segment and converts its free velocity into
                    // curve speed.
                    if (overlappingCurve >= 0) {
                        int lastState = playerObj.state;
                        lockedSlot = -1;
                        playerObj.directionCode = (short) overlappingCurve;
                        playerObj.attackRange = segment;
                        playerObj.posX = defaultFlags[0];
                        playerObj.posY = defaultFlags[1];
                        playerObj.facingLeft = (playerObj.width & 1) == 0;
                        // Return value is ignored; the call leaves the speed measured along the
                        // segment in defaultFlags[0], e.g. speedX 0x800 on a left-to-right flat
                        // segment gives (0x800<<11)/2048 = 0x800.
                        playerObj.testPath(playerObj.directionCode,  playerObj.attackRange,  playerObj.speedX, playerObj.speedY,
                                        (playerObj.width & 1) == 0);
                        playerObj.phase = defaultFlags[0];

                        // Called before the segment is reloaded, so the direction checks below see
                        // fresh end points.
                        playerObj.updateOffsets();
                        loadSegment(overlappingCurve, 0);
                        if (ptX0 > ptX1) {
                            playerObj.facingLeft = !playerObj.facingLeft;
                        }
                        // Net effect of the two flips: facingLeft ends as (width bit 0 clear) XOR
                        // (this segment runs right to left), whatever segment 0 does.
                        boolean prevLineRight = ptX0 > ptX1;
                        loadSegment(overlappingCurve, segment);
                        if (prevLineRight != ptX0 > ptX1) {
                            playerObj.facingLeft = !playerObj.facingLeft;
                        }
                        boolean doLockObject = false;
                        // Curves with flag 0x2000 probe 512 units ahead along the segment to
                        // decide the facing.
                        if ((wrapSlot(playerObj.directionCode) & 0x2000) != 0) {
                            doLockObject = true;
                            short slotB = (playerObj.directionCode);
                            short subIndexB = (playerObj.attackRange);
                            Actor obj = playerObj;
                            boolean direction = playerObj.facingLeft;
                            int orgX = obj.posX;
                            int oy = obj.posY;
                            if (slotB >= 0 && subIndexB >= 0) {
                                defaultFlags[0] = subIndexB;
                                defaultFlags[1] = orgX;
                                defaultFlags[2] = oy;
                                // Only projects when the player lies inside the segment; otherwise
                                // defaultFlags[2] stays at posY and no flip happens.
                                if (isWithinBounds(orgX, oy, slotB, subIndexB)) {
                                    projectPoint(orgX, oy, 512, slotB,
                                            subIndexB, direction);
                                    // Reorders the projection so [0] is the segment, [1] x and [2]
                                    // y, the same layout advanceSegment writes.
                                    defaultFlags[2] = defaultFlags[1];
                                    defaultFlags[1] = defaultFlags[0];
                                    defaultFlags[0] = obj.attackRange;
                                    if (!isWithinBounds(defaultFlags[1],
                                            defaultFlags[2], slotB,
                                            defaultFlags[0])) {
                                        // Moves to the neighbouring segment without wrapping past
                                        // the curve ends.
                                        if (!advanceSegment(defaultFlags[1],
                                                defaultFlags[2], slotB,
                                                subIndexB, direction, false))
                                        {
                                            // When no neighbour exists, setSegment decides, and
                                            // its lastX/lastY become the probe point.
                                            obj.setSegment(slotB);
                                            defaultFlags[0] = obj.attackRange;
                                            defaultFlags[1] = obj.lastX;
                                            defaultFlags[2] = obj.lastY;
                                        }
                                    }
                                }
                            }
                            // Facing flips when the probe point has a smaller Y than the player.
                            direction = defaultFlags[2] < playerObj.posY ? !direction : direction;
                            playerObj.facingLeft = direction;
                        }
                        if (playerObj.isAttackable()) {
                            playerObj.setSound(2, 0);
                        }
                        // States with the sign bit set keep their state on landing.
                        if ((playerObj.state & 0x80000000) == 0) {
                            // State 2 on a type-1 curve unless the segment has
                            // sub flag 0x1000, else state 1
                            if ((wrapSlot(playerObj.directionCode) & 0xf) == 1
                                    && (getSubFlags(playerObj.directionCode,
                                            playerObj.attackRange) & 0x1000) == 0)
                            {
                                playerObj.setState(2, 0);
                            } else {
                                playerObj.setState(1, 0);
                            }
                            // A landing from state 0x10 restarts the animation unless it is
                            // attackable or the curve used the 0x2000 probe.
                            if (lastState == 0x10 && !playerObj.isAttackable()
                                    && !doLockObject) {
                                playerObj.restartAnim();
                            }
                        }
                        playerObj.lastX = playerObj.posX;
                        playerObj.lastY = playerObj.posY;
                        // Vertical speed is dropped; movement continues through phase.
                        playerObj.speedY = 0;
                        if (!playerObj.isMoving()) {
                            if (playerObj.isPlayerFast()) {
                                playerObj.setSound(0xf0, 0);
                            }
                        } else {
                            // A moving landing gets a curve speed of at least 0x600.
                            if (playerObj.phase < 0x600) {
                                playerObj.phase = 0x600;
                            }
                            playerObj.setSound(0x45, 14);
                        }
                        lineFound = true;
                    }
                }
            }
            // A landing ends the frame's movement and clears the last contact.
            if (lineFound) {
                numAdvanceFrames = -1;
                PlayerVehicle.lastContactKey = -1;
            } else {
                // Keeps the curve in the upper half and sets the segment half to 0xFFFF, so only
                // the curve-level check still matches; a key of -1 stays -1.
                PlayerVehicle.lastContactKey = (PlayerVehicle.lastContactKey & 0x80000000)
                        | (PlayerVehicle.lastContactKey & 0xFFFF0000) | 0xFFFF;
            }
            if (numAdvanceFrames < 0) {
                advancing = false;
                return;
            }
        }
        // Runs numAdvanceFrames + 1 steps, leaving early when both axes are used up or a check
        // stops movement.
        for (int curFrame = 0; curFrame < numAdvanceFrames + 1; curFrame++) {
            // Advance X
            int newPosX = posX;
            // Each step moves at most incX, and the final step takes only what remains.
            int xPosAdd = currentSpeedX < 0 ? -incX : incX;
            if (Math.abs(currentSpeedX) < Math.abs(xPosAdd)) {
                xPosAdd = currentSpeedX;
            }
            currentSpeedX -= xPosAdd;
            newPosX += xPosAdd;

            // Advance Y
            int newPosY = posY;
            int yPosAdd = currentSpeedY < 0 ? -incY : incY;
            if (Math.abs(currentSpeedY) < Math.abs(yPosAdd)) {
                yPosAdd = currentSpeedY;
            }
            currentSpeedY -= yPosAdd;
            newPosY += yPosAdd;

            posX = newPosX;
            posY = newPosY;

            // Tile flags are updated after every step, so collisions are checked at most 0x1300
            // apart.
            updateTileFlags();
            if (type == 0x30000) {
                // The player stops stepping once isAnimating reports false.
                if (!player.isAnimating()) {
                    break;
                }
            }
            // If the object does not represent the player
            else {
                // Actors with width bit 0x800 stop once snapToZone succeeds, before tile rules
                // run.
                if ((width & 0x800) != 0) {
                    if (snapToZone()) {
                        break;
                    }
                }

                applyTileRules();
                // Moves a rider by this step's displacement.
                if ((flags2 & 0x400) != 0 && player.owner == this) {
                    player.posX += posX - prevX;
                    player.posY += posY - prevY;
                }
            }
            // Rereads the fields: if a call in this step zeroed speedX, the X axis stops for the
            // rest of the loop.
            if (speedX == 0) {
                currentSpeedX = incX = 0;
            }
            if (speedY == 0) {
                currentSpeedY = incY = 0;
            }
            if (currentSpeedX == 0 && currentSpeedY == 0) {
                break;
            }
            // Base for the next step's rider displacement.
            prevX = posX;
            prevY = posY;
        }
        // After a horizontal player move, the probe checks a position stepped back toward the
        // start.
        if (posX != x0 && type == 0x30000) {
            activeSprite.copyStateFrom(this);
            activeSprite.classId = 33;

            // Step back toward the start position by up to 256
            activeSprite.speedX = activeSprite.posX - x0;
            // Step back is at most 256: a move from 1000 to 1600 gives speedX 600, so the probe
            // sits at 1344.
            int maxAdd = 256;
            if (maxAdd > Math.abs(activeSprite.speedX)) {
                maxAdd = Math.abs(activeSprite.speedX);
            }
            // Sign of speedX times maxAdd, negated so the probe moves back toward x0.
            int invertXSpeed = -(activeSprite.speedX < 0 ? -1 : activeSprite.speedX > 0 ? 1 : 0)
                    * maxAdd;
            activeSprite.posX += invertXSpeed;

            int oldX = activeSprite.posX;
            activeSprite.speedY = 0;
            // Detaches the probe so tile rules treat it as a free actor.
            activeSprite.directionCode = -1;
            activeSprite.updateTileFlags();
            activeSprite.applyTileRules();
            // The player's X is replaced only when tile rules moved the probe.
            if (oldX != activeSprite.posX) {
                posX = activeSprite.posX;
            }
        }
        advancing = false;
    }

    /**
     * Does nothing and returns 0 unless slideAmt is positive and the actor is attached to a curve.
     */
    public final int slideBy(int slideAmt, int flags)
    // Slides along the current curve by slideAmt, continuing into the next
    // segment when one is reached. Returns flags when the curve was left with
    // (flags & 6) set, otherwise 0.
    {
        int origLastX = lastX;
        int origLastY = lastY;
        int oldPosX = posX;
        int oldPosY = posY;
        int result = 0;
        int slidePercentX, slidePercentY;
        if (slideAmt > 0 && directionCode >= 0) {
            // Target point slideAmt ahead of lastX/lastY along the segment, in the facing
            // direction.
            projectPoint(lastX, lastY, slideAmt, directionCode,
                    attackRange, facingLeft);
            
            speedX = defaultFlags[0] - lastX;
            speedY = defaultFlags[1] - lastY;
            int currentSpeedX = speedX;
            int currentSpeedY = speedY;
            int startSpeedX = speedX;
            int startSpeedY = speedY;
            // Step count comes from buckets: a move of 0x3000 gives 0x3000>>8 = 48, which falls in
            // the 20-step bucket.
            int numAdvanceFrames = Math.max(Math.abs(speedX),
                    Math.abs(speedY)) >> 8;
            numAdvanceFrames = numAdvanceFrames > 80 ? 40 :
                numAdvanceFrames > 40 ? 20 :
                    numAdvanceFrames > 20 ? 10 :
                        2;
            // Per-step amount; 12288/20 = 614 leaves 8, which a 21st step covers since each step
            // is clamped to what remains.
            slidePercentX = Math.abs(speedX / numAdvanceFrames);
            slidePercentY = Math.abs(speedY / numAdvanceFrames);
            if (slidePercentX == 0) {
                currentSpeedX = 0;
            }
            if (slidePercentY == 0) {
                currentSpeedY = 0;
            }
            // Moves shorter than the step count on both axes give a zero step and are dropped.
            if (slidePercentX == 0 && slidePercentY == 0) {

                return 0;
            }
            

            while (currentSpeedX != 0 || currentSpeedY != 0) {
                // Advance X
                int xPosAdd = currentSpeedX < 0 ? -slidePercentX : slidePercentX;
                if (Math.abs(currentSpeedX) < Math.abs(xPosAdd)) {
                    xPosAdd = currentSpeedX;
                }
                currentSpeedX -= xPosAdd;
                posX += xPosAdd;
                // Screen and curve positions move together.
                lastX += xPosAdd;

                // Advance Y
                int yPosAdd = currentSpeedY < 0 ? -slidePercentY : slidePercentY;
                if (Math.abs(currentSpeedY) < Math.abs(yPosAdd)) {
                    yPosAdd = currentSpeedY;
                }
                currentSpeedY -= yPosAdd;
                posY += yPosAdd;
                lastY += yPosAdd;
                
                // True once lastX/lastY leave the segment and a neighbour exists; flags bit 0 lets
                // it wrap past the curve ends.
                if (advanceSegment(lastX, lastY, directionCode,
                        attackRange, facingLeft, (flags & 1) != 0))
                {
                    if (type == 0x30000) // if the object is the player.
                    {
                        if (!player.snapToZone()) {
                            PlayerVehicle playerObj = player;
                            // Neighbour in the facing direction: next index when facing left,
                            // previous otherwise.
                            int nextAttackRange = playerObj.attackRange
                                    + (playerObj.facingLeft ? 1 : -1);
                            int subflags = nextAttackRange >= 0
                                    && nextAttackRange < frameTable2[playerObj.directionCode][1]
                                    ? getSubFlags(playerObj.directionCode,
                                            nextAttackRange)
                                    & 0x100
                                    : 0;
                            // adjustPhase is skipped only when that neighbour exists and has sub
                            // flag 0x100.
                            if (subflags == 0) {
                                phase = adjustPhase(directionCode,
                                        attackRange, phase, facingLeft);
                            }
                        }
                    } else {
                        phase = adjustPhase(directionCode, attackRange,
                                phase, facingLeft);
                    }
                    // Keeps phase non-negative; direction is carried by facingLeft.
                    if (phase < 0) {
                        phase = -phase;
                    }

                    // New segment index from advanceSegment.
                    attackRange = (short) defaultFlags[0];
                    if (type == 0x30000) {
                        PlayerVehicle playerObj = player;
                        // Same state rule as a landing in advance: 2 on a type-1 curve without sub
                        // flag 0x1000, else 1.
                        if ((state & 0x80000000) == 0) {
                            if ((wrapSlot(directionCode) & 0xf) == 1
                                    && (getSubFlags(directionCode,
                                            attackRange) & 0x1000) == 0)
                            {
                                playerObj.setState(2, this.flags);
                            } else {
                                playerObj.setState(1, this.flags);
                            }
                        }

                        playerObj.updateOffsets();
                        setSound(playerObj.setTrialRect(soundId), 14);
                        width = defaultFlags[0];
                    }
                    // Entry point of the new segment, where both positions are snapped.
                    lastX = defaultFlags[1];
                    lastY = defaultFlags[2];
                    posX = lastX;
                    posY = lastY;

                    // Based on how far we had to slide to hit this zone,
                    // determine how much more we can slide
                    slideAmt = slideAmt - hasFlag(origLastX-lastX,	origLastY-lastY);                    
                    // The recursive slide distance is what remains plus extraDist.
                    slideAmt += extraDist;

                    // Carries a rider by the movement made so far in this call.
                    if ((flags2 & 0x400) != 0 && player.owner == this) {
                        player.posX += posX - oldPosX;
                        player.posY += posY - oldPosY;
                    }
                    // Continues on the new segment and returns its result; the recursive call
                    // measures its own distance from its own start.
                    slideAmt = slideBy(slideAmt, flags);
                    detach(2);

                    return slideAmt;
                }

                // Updates tile flags with the bottom edge raised by 0x200, then restores it.
                if ((classId & 3) != 0) {
                    bounds[3] -= 0x200;
                    updateTileFlags();
                    bounds[3] += 0x200;
                    if (type == 0x30000) {
                        player.updateStop();
                    }
                }
                // A callback changed the speed: the last step is undone, phase is cleared and the
                // slide stops.
                if (startSpeedX != speedX || startSpeedY != speedY) {
                    posX -= xPosAdd;
                    lastX -= xPosAdd;
                    posY -= yPosAdd;
                    lastY -= yPosAdd;
                    phase = 0;
                    break;
                }

                // If object is player:
                if (type == 0x30000 && (state & 0x80000000) == 0) {
                    if (player.isAnimating()) {
                        continue;
                    }
                }
                // Otherwise:
                else {
                    // Others keep stepping while still inside the current segment.
                    if (isWithinBounds(lastX, lastY, directionCode,
                            attackRange))
                    {
                        continue;
                    }

                    // Leaving the segment with flags bit 2 or 4 keeps the actor on the curve via
                    // setSegment and returns flags.
                    if ((flags & 6) != 0) {
                        boolean oldFacingLeft = facingLeft;
                        setSegment(directionCode);
                        posX = lastX;
                        posY = lastY;
                        // With flag 4 the facing from before setSegment is kept.
                        if ((flags & 4) != 0) {
							facingLeft = oldFacingLeft;
						}
                        result = flags;
                    } else {
                        // Otherwise the actor leaves the curve.
                        detach(1);
                    }
                }
                // Any path that does not continue ends the slide.
                break;
            }
            
            // Carries a rider by the whole displacement of this call.
            if ((flags2 & 0x400) != 0 && player.owner == this) {
                player.posX += posX - oldPosX;
                player.posY += posY - oldPosY;
            }
            return result;
        }
        return 0;
    }

    /**
     * Off a curve sets speedX with a sign from width bit 0; on a curve sets phase unsigned.
     */
    public final void setSpeed(int speed, boolean isBackward) {
        if (directionCode < 0) {
            speedX = speed;
            // Negated when isBackward equals whether bit 0 is set: forward with bit 0 clear gives
            // -speed.
            if ((isBackward && (width & 1) != 0)
                    || (!isBackward && (width & 1) == 0)) {
                speedX = -speed;
            }
        } else {
            phase = speed;
        }
    }

    /**
     * Off a curve returns speedX; on a curve phase, positive when facing left.
     */
    public final int getSignedSpeed() {
        int result;
        if (directionCode < 0) {
            result = speedX;
        } else if (facingLeft) {
            result = phase;
        } else {
            result = -phase;
        }
        return result;
    }

    /**
     * Only mode 1 changes the actor, clearing directionCode; other modes leave it unchanged.
     */
    private void detach(int mode) {
        switch (mode) {
            case 1:
                directionCode = -1;
                break;

            default:
                break;
        }
    }

    /**
     * This determines whether the sprite speed is pointing in the same
     * direction as the specified angle.
     */
    public final boolean testPath(int slot, int subIndex,
            int spriteVelx, int spriteVely,
            boolean mono) {
        // With no velocity, reports whether the segment runs the same horizontal way as segment 0,
        // inverted when mono is false.
        if (spriteVelx == 0 && spriteVely == 0) {
            loadSegment(slot, 0);
            boolean goingLeft = ptX0 < ptX1;
            loadSegment(slot, subIndex);
            boolean goingLeftNative = ptX0 < ptX1;
            boolean result = goingLeft == goingLeftNative;
            if (!mono) {
                result = !result;
            }
            return result;
        } else {
            loadSegment(slot, subIndex);
            
            int originX = ptX0;
            int originY = ptY0;
            
            // Projects 2048 units from the segment's first point toward its second, giving the
            // line's direction vector.
            projectPoint(originX, originY, 2048, slot, subIndex, true);
            
            int lineSpeedX = defaultFlags[0] - originX;
            int lineSpeedY = defaultFlags[1] - originY;

            defaultFlags[0] = 0;
            // A degenerate segment leaves defaultFlags[0] at 0 and counts as matching.
            if (lineSpeedX == 0 && lineSpeedY == 0) {
                return true;
            }
            
            // Leaves the speed along the line in defaultFlags[0]; a 45-degree segment gives
            // lineSpeedX near 1448, so velocity 2048 becomes about 2896.
            if (lineSpeedX != 0) {
                defaultFlags[0] = (spriteVelx << 11) / lineSpeedX;
            } else {
                defaultFlags[0] = (spriteVely << 11) / lineSpeedY;
            }

            defaultFlags[0] = Math.abs(defaultFlags[0]);
            
            // Matches when the first nonzero velocity axis has the same sign as the line
            // direction; zero velocity on both axes counts as a match.
            if (spriteVelx > 0) {
                if (lineSpeedX > 0) {
                    return true;
                }
                return false;
            } else if (spriteVelx < 0) {
                if (lineSpeedX < 0) {
                    return true;
                }
                return false;
            } else if (spriteVely > 0) {
                if (lineSpeedY > 0) {
                    return true;
                }
                return false;
            } else if (spriteVely < 0) {
                if (lineSpeedY < 0) {
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Writes an offset of the given size perpendicular to the segment into defaultFlags[0] and
     * [1].
     */
    public static void computeOffset(int offset, int slot, int subIndex) {
        loadSegment(slot, subIndex);
        int dx = Math.abs(ptX0 - ptX1);
        int dy = Math.abs(ptY0 - ptY1);
        int div = hasFlag(dx, dy);

        // Swapping dx and dy gives the perpendicular, scaled by offset over the value hasFlag
        // gives.
        int x = offset * dy / div;
        int y = offset * dx / div;

        // Diagonal segments take signs from the slope type; type 4 keeps both components positive.
        if (dx != 0 && dy != 0) {
            switch (getSlopeType(slot, subIndex)) {
                case 1:
                    y = -y;
                    break;
                case 2:
                    x = -x;
                    y = -y;
                    break;
                case 3:
                    x = -x;
                    break;
            }
        } else {
            // Vertical segments offset in X, horizontal ones in Y, by the full offset.
            if (dx == 0) {
                x = offset;
            } else {
                y = offset;
            }

            // Without sub flag 0x8000 the offset points the other way.
            if ((getSubFlags(slot, subIndex) & 0x8000) == 0) {
                x = -x;
                y = -y;
            }
        }

        defaultFlags[0] = x;
        defaultFlags[1] = y;
    }

    /**
     * Writes the point amt units from the origin along the segment into defaultFlags[0] and [1];
     * right moves from the first point toward the second.
     */
    public static void projectPoint(int originX, int originY,
            int amt, int slot, int subIndex, boolean right) {
        loadSegment(slot, subIndex);
        int newY, newX;
        // Vertical segment: X snaps onto the line, only Y moves.
        if (ptX0 == ptX1) {
            newX = ptX0;
            if (ptY0 > ptY1) {
                newY = originY + (right ? -amt : amt);
            } else {
                newY = originY + (right ? amt : -amt);
            }
        } else if (ptY0 == ptY1) {
            // Horizontal segment: Y snaps onto the line, only X moves.
            newY = ptY0;
            if (ptX0 < ptX1) {
                newX = originX + (right ? amt : -amt);
            } else {
                newX = originX + (right ? -amt : amt);
            }
        } else {
            int subLength = getSubLength(slot, subIndex);
            // Diagonal: amt is split by the segment's proportions over its stored length, then
            // signed by slope type and end point order.
            int x = Math.abs(amt * (ptX0 - ptX1) / subLength);
            int y = Math.abs(amt * (ptY0 - ptY1) / subLength);
            switch (getSlopeType(slot, subIndex)) {
                case 1:
                case 3:
                    if (ptX0 < ptX1) {
                        if (!right) {
                            x = -x;
                            y = -y;
                        }
                    } else {
                        if (right) {
                            x = -x;
                            y = -y;
                        }
                    }
                    break;
                case 2:
                case 4:
                    if (ptX0 < ptX1) {
                        if (right) {
                            y = -y;
                        } else {
                            x = -x;
                        }
                    } else {
                        if (!right) {
                            y = -y;
                        } else {
                            x = -x;
                        }
                    }
                    break;
            }
            newX = originX + x;
            newY = originY + y;
        }
        defaultFlags[0] = newX;
        defaultFlags[1] = newY;
    }

    /**
     * Classifies a segment as rising (1 or 3) or falling (2 or 4), using the higher value when sub
     * flag 0x8000 is set.
     */
    public static int getSlopeType(int slot, int subIndex) {
        loadSegment(slot, subIndex);

        int x0, y0, x1, y1;
        x0 = ptX0;
        y0 = ptY0;
        x1 = ptX1;
        y1 = ptY1;

        // Orders end points so x0 <= x1; with the shifts by 8, falling needs y0 - y1 >= 256: x0=0,
        // x1=1000, y0=300, y1=0 gives -4*1 < 0, while y0=200 gives 0, i.e. 1 or 3.
        if (x0 > x1) {
            int tmp = x0;
            x0 = x1;
            x1 = tmp;
            tmp = y0;
            y0 = y1;
            y1 = tmp;
        }

        /*
         * Falling slope (left to right) gives 2 or 4, otherwise 1 or 3; the
         * higher value when the segment has sub flag 0x8000.
         */
        if ((x0 - x1 >> 8) * (y0 - y1 >> 8) < 0) {
            return ((getSubFlags(slot, subIndex) & 0x8000) != 0) ? 4 : 2;
        } else {
            return ((getSubFlags(slot, subIndex) & 0x8000) != 0) ? 3 : 1;
        }
    }

    /**
     * Curve flags, or 0 for a negative curve index.
     */
    public static int wrapSlot(int slot) {

        if (slot < 0) {
            return 0;
        }

        int[] slots = frameTable2[slot];
        return slots[0];
    }

    /**
     * Sub flags sit after the 2(n+1) point ints and n lengths, at 6 + 3n + 2 + subIndex; curves
     * without flag 0x8000 read as 0.
     */
    public static int getSubFlags(int slot, int subIndex) {
        if ((wrapSlot(slot) & 0x8000) == 0) {
            return 0;
        }

        int[] slots = frameTable2[slot];
        return slots[6 + subIndex + 3 * slots[1] + 2];
    }

    /**
     * Stored length of a segment, read from the block between the points and the sub flags.
     */
    private static int getSubLength(int slot, int subIndex) {
        int[] slots = frameTable2[slot];
        return slots[6 + subIndex + 2 * slots[1] + 2];
    }

    /**
     * When the point has left the segment, moves to the neighbour in the alignRight direction and
     * writes its index and entry point to defaultFlags[0..2].
     */
    public static boolean advanceSegment(int originX, int originY, int slot,
            int subIndex, boolean alignRight, boolean positive) {
        if (isWithinBounds(originX, originY, slot, subIndex)) {
            return false;
        }
        // Still inside the segment gives false with defaultFlags untouched.
        subIndex = alignRight ? subIndex + 1 : subIndex - 1;
        if (subIndex < 0 || subIndex >= frameTable2[slot][1]) {
            if (!positive) {
                return false;
            }
            // With positive set, stepping off either end wraps to the other end of the curve.
            subIndex = subIndex < 0 ? frameTable2[slot][1] - 1 : 0;
        }
        loadSegment(slot, subIndex);
        defaultFlags[0] = subIndex;
        // Entry point is the next segment's first point when moving right, or the previous
        // segment's last point when moving left.
        if (alignRight) {
            defaultFlags[1] = ptX0;
            defaultFlags[2] = ptY0;
        } else {
            defaultFlags[1] = ptX1;
            defaultFlags[2] = ptY1;
        }
        return true;
    }
    
    /**
     * Loads a segment's end points into ptX0..ptY1; a negative index leaves the previous values in
     * place.
     */
    public static void loadSegment(int slot, int subIndex) {
        if (slot < 0 || subIndex < 0) {
            return;
        }
        // Offset 2*subIndex + 6, so segment i reads points i and i+1 and neighbours share an end
        // point.
        int offset = subIndex + 6 + subIndex;
        int[] data = frameTable2[slot];
        ptX0 = data[offset];
        ptY0 = data[offset + 1];
        ptX1 = data[offset + 2];
        ptY1 = data[offset + 3];
    }
}
