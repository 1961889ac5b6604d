/**
 * Runs the per-tick behaviour of world objects: update() switches on the numeric type, and most
 * cases advance a small state machine kept in state, params and a few per-actor counters while
 * reading, moving or hitting the shared player in localActor. Positions and speeds are integers
 * with eight fractional bits, so shifting right by 8 gives the whole units that spawnEffect,
 * camera limits and stored coordinates use, and shifting left by 8 converts back. Cooperating
 * actors coordinate through static fields: the boss in bossSprite, its companion, the minions
 * array, routePoints, activeSlots and the linkedSprite that a type-48 actor picks. They drive each
 * other by writing each other's state, speed and params. Each call advances one tick, and inactive
 * or suspended actors are skipped. Most transitions only set the next state and leave, so that
 * state's work begins on the following call.
 */
public class Actor extends Entity {
    /**
     * Horizontal position with eight fractional bits: shifting right by 8 gives the whole-unit
     * value passed to spawnEffect and used for camera limits, and whole-unit values such as stored
     * coordinates are shifted left by 8 before being compared with it.
     */
    int posX;
    /**
     * Vertical position on the same fixed-point scale as posX; larger values lie lower, since the
     * falling cases add a positive speedY or positive gravity to it.
     */
    int posY;
    int animX;
    int animY;
    /**
     * The boss case pins this to 19 on the boss and its companion every unpaused tick, and several
     * effect spawns pass commandParam + 1 as spawnEffect's sixth argument, so those spawns receive
     * 20.
     */
    byte commandParam;
    /**
     * Behaviour selector that update() switches on; a value with no case leaves the actor without
     * behaviour, and the same codes appear as the first argument of spawnObject and spawnEffect
     * when one actor creates another.
     */
    int type;
    /**
     * Group key that a type-48 actor compares with params[16] of type-65542 actors to find its
     * members; 999 is the default until something assigns it.
     */
    short groupId = 999;
    int collisionFlags;
    int targetId = -1;
    /**
     * Per-type state machine value. Type 65542 uses power-of-two codes from 1 to 2048, while the
     * boss cases use small codes and treat 13 as a redirect to the state held in params[10].
     */
    int state;
    /**
     * Read on the player: together with player state 10, a flags value of 1 lets type-65542
     * enemies in front of the player take a hit.
     */
    int flags;
    /**
     * Four-int box in the order left, top, right, bottom. Types 53, 60, 65537 and the player's box
     * are used as offsets added to posX and posY, while type 42 and the camera zone's bounds are
     * compared as absolute coordinates, so the meaning depends on the caller.
     */
    int[] bounds;
    /**
     * Per-type parameters and scratch values. The same index means different things in each case,
     * and several cases keep counters, saved coordinates or sub-states here. Types 48, 50, 65542
     * and 65545 also pass the whole array to collidesRect as a trigger box, so there its first
     * four entries form a rectangle.
     */
    int[] params;
    private boolean active2;
    /**
     * Per-tick horizontal velocity on the fixed-point scale. Most moving cases add it to posX
     * themselves, and types 44 and 53 add the same step to the player to carry a rider.
     */
    int speedX;
    int speedY;
    /**
     * Bit field: the boss cases set bits 0x181 while diving and clear them on release. Types 65538
     * and 65542 set bit 0x40000, and 65542's ranged check narrows its range only while that bit is
     * set.
     */
    int flags2;
    byte animFrame = -1;
    /**
     * Row index into World.spawnData that type 51 writes its final animation into; -1 until
     * assigned.
     */
    short lastSlot2 = -1;
    /**
     * Read by nearly every case to advance once the current animation has ended, so a transition
     * that waits on it depends on the animation set just before.
     */
    boolean animFinished;
    /**
     * The one player that most cases read and modify without a null check, so it must be set
     * before any update() runs.
     */
    static Player localActor;
    static Actor pending;
    /**
     * The boss that types 45, 58, 59, 60, 62 and 65538 read; minions and platforms also steer it
     * by writing its state, speed, flags2 and animation.
     */
    static Actor bossSprite;
    /**
     * Second actor that the boss case positions, animates and sends orders to; the state and
     * params[1] values written to it match the ones the type-60 case handles.
     */
    static Actor companion;
    /**
     * Holds five type-58 minions from boss state 17 or two type-59 minions from boss state 25;
     * type 58's state 32 walks the first five entries, and the boss's state 27 removes the first
     * two.
     */
    static Actor[] minions;
    /**
     * Cleared to null by type 48 when it removes itself.
     */
    static Actor current;
    /**
     * For boss 55, five triples of recorded player positions (x, y, 9) that slotted type-58
     * minions read. Boss 65539 reallocates it as eight ints: seven beam x positions and one extra
     * value.
     */
    private static int[] routePoints;
    /**
     * Seven beam switches for boss 65539; slots 0 and 6 are set true on allocation, and only slots
     * 1 to 5 are rewritten afterwards.
     */
    private static boolean[] activeSlots;
    public static Actor activeSprite;
    Actor owner;
    /**
     * The type-65542 actor picked by a type-48 actor; being static, it is shared by every type-48
     * actor.
     */
    private static Actor linkedSprite;
    /**
     * Scratch box. Type 42 writes its x span at indices 0 and 2, and types 65538 and 65542 put the
     * player's box at index 0 and compare it with a second box read from index 4.
     */
    static int[] tempRect;
    /**
     * Set on spawned boss minions, 4 for the slotted ones and 82 for those spawned during boss
     * state 28.
     */
    public int variant;
    public static int[][] frameTable2;
    public static int counter;
    /**
     * Read by type 50 as a tile x after probeTiles; while it is -1 the free movement step runs,
     * otherwise that step is skipped.
     */
    public short attackRange = -1;
    /**
     * Tile y paired with attackRange in type 50's slope check.
     */
    public short tileRow;
    /**
     * Type 50's mirror state, updated from tile types 1 to 4 and passed inverted to setFacing each
     * rolling tick.
     */
    public boolean mirrored;
    /**
     * Passed to applyFrame by type 50 on each rolling tick.
     */
    public int frameParam;
    /**
     * Five patterns for boss 65539's inner beams: each row is copied into activeSlots 1 to 5, so
     * column 0 controls beam 1. Row 0 turns on beams 1, 3 and 5, and state 37 moves to the next
     * row every 38 ticks.
     */
    private static final boolean[][] cacheVisible = new boolean[][]{
        {true, false, true, false, true},
        {false, true, false, true, false},
        {true, true, true, false, false},
        {false, false, true, true, true},
        {true, true, false, true, true}
    };
    private static int[][] lineBuf;
    /**
     * Per-actor tick counter used by types 45, 54 and 59; as a byte it wraps past 127, and each of
     * those cases compares it with a limit of 25 or less and resets it or removes the actor.
     */
    byte animFrame2 = 0;
    private static byte[][] armOffsets;
    /**
     * Set to 1 by type 52 once its exit animation ends.
     */
    public static int levelExit;
    /**
     * Last spawnData row that a type-51 actor wrote to.
     */
    static int switchSlot;

    /** Runs this object's per-frame behaviour, chosen by its type. */
    void update() {
        // An inactive or suspended actor does nothing this tick: no state change, no contact
        // damage, and no counter such as animFrame2 advances.
        if (!World.isActive(this)) {
            return;
        }
        if (isSuspended()) {
            return;
        }
        // Nothing follows this switch, so return and break dispatch both just end update(). Inner
        // labelled breaks such as bossPhase leave only the inner switch; for type 55 that still
        // reaches the commandParam writes at the end of its block.
        dispatch: switch (type) {
            case -2147483648:
                // This type only runs updateFixed(), the same call type 61 makes before pinning
                // itself to the scrolled view.
                updateFixed();
                return;
            // Types 37 and 38 differ only in the flag passed to toggleSwitch.
            case 37:
                toggleSwitch(false);
                return;
            case 38:
                toggleSwitch(true);
                return;
            case 39:
                {
                    // Combines up to three inputs and drives up to three outputs.
                    Actor self = this;
                    Actor[] inputs = new Actor[3];
                    Actor[] outputs = new Actor[3];
                    for (int idx = 0; idx < 3; idx++) {
                        // params[1] to params[3] hold ids of up to three inputs and params[4] to
                        // params[6] up to three outputs. A negative id marks an unused slot that
                        // the tests skip, while an id with no live actor resolves to null.
                        inputs[idx] = World.findById(self.params[1 + idx]);
                    }
                    int satisfied = 0;
                    // params[0] packs two settings: below 10 enables, 10 or more disables, and the
                    // last digit picks the test and the output style. E.g. 14 gives enable 0, mode
                    // 4, toggleOutputs 0; 1 gives enable 1, mode 1, toggleOutputs 1.
                    int enable = self.params[0] < 10 ? 1 : 0;
                    int toggleOutputs = self.params[0] % 10 <= 2 ? 1 : 0;
                    int mode = self.params[0] % 10;
                    // Every used slot must pass: the first failing input clears satisfied and
                    // stops the loop, and with no used slots satisfied stays 0. Modes 0 and 3
                    // accept a missing input or one that isReady(); modes 1 and 4 need each input
                    // present and triggered; modes 2 and 5 need each present and not triggered.
                    // Last digits 6 to 9 match no branch and never fire.
                    for (int idx = 0; idx < 3; idx++) {
                        if (mode != 0 && mode != 3) {
                            if (mode != 4 && mode != 1) {
                                if ((mode == 5 || mode == 2) && self.params[1 + idx] >= 0) {
                                    if (inputs[idx] == null || inputs[idx].isTriggered()) {
                                        satisfied = 0;
                                        break;
                                    }
                                    satisfied = 1;
                                }
                            } else if (self.params[1 + idx] >= 0) {
                                if (inputs[idx] == null || !inputs[idx].isTriggered()) {
                                    satisfied = 0;
                                    break;
                                }
                                satisfied = 1;
                            }
                        } else if (self.params[1 + idx] >= 0) {
                            if (inputs[idx] != null && !inputs[idx].isReady()) {
                                satisfied = 0;
                                break;
                            }
                            satisfied = 1;
                        }
                    }
                    // The test repeats every tick, so a condition that stays true re-sends its
                    // event or activation every tick.
                    if (satisfied != 0) {
                        // Modes 3 to 9 use a world event instead of actor calls: only the first
                        // output slot with an id of 0 or more counts, triggering that event when
                        // enabled or calling World.cancelEvent() when disabled.
                        if (toggleOutputs == 0) {
                            for (int idx = 0; idx < 3; idx++) {
                                if (self.params[4 + idx] >= 0) {
                                    if (enable != 0) {
                                        World.triggerEvent(self.params[4 + idx]);
                                        break dispatch;
                                    }
                                    World.cancelEvent();
                                    break dispatch;
                                }
                            }
                            return;
                        }
                        // Modes 0 to 2 activate, or deactivate when disabled, every output id that
                        // resolves to a live actor; ids without one are skipped.
                        for (int idx = 0; idx < 3; idx++) {
                            outputs[idx] = World.findById(self.params[4 + idx]);
                            if (outputs[idx] != null) {
                                if (enable != 0) {
                                    outputs[idx].activate();
                                } else {
                                    outputs[idx].deactivate();
                                }
                            }
                        }
                    }
                    return;
                }
            case 40:
                {
                    // Camera lock zone.
                    Actor self = this;
                    // State 0 waits for the player and state 1 marks the player as inside. On
                    // entry this zone becomes World.cameraZone, and the low four bits of params[2]
                    // choose which camera limits it sets, in whole units.
                    if (this.state == 0) {
                        if (self.containsPlayer()) {
                            self.state = 1;
                            World.cameraZone = self;
                            int lockMask;
                            // Bit 1 locks the left edge, 2 the top, 4 the right and 8 the bottom.
                            // The far limits subtract the screen size so the view stops flush with
                            // the zone's far side: with the zone at x 100 (posX 25600), width
                            // params[0] 320 and screenWidth 240, camMaxX is 180.
                            if (((lockMask = self.params[2]) & 1) != 0) {
                                World.camMinX = self.posX >> 8;
                            }
                            if ((lockMask & 4) != 0) {
                                World.camMaxX = (self.posX >> 8) + self.params[0] - World.screenWidth;
                            }
                            if ((lockMask & 2) != 0) {
                                World.camMinY = self.posY >> 8;
                            }
                            if ((lockMask & 8) != 0) {
                                World.camMaxY = (self.posY >> 8) + self.params[1] - World.screenHeight;
                            }
                            break;
                        }
                    } else if (self.state == 1 && !self.containsPlayer()) {
                        if (World.cameraZone == self) {
                            World.releaseCamera();
                        }
                        self.resetZone();
                        self.state = 0;
                    }
                    return;
                }
            case 41:
                {
                    Actor self = this;
                    switch (this.state) {
                        case 0:
                            // The idle animation is params[1], params[1] + 1 plays on first
                            // contact and params[1] + 2 once that has finished, so the three
                            // animations must have consecutive ids.
                            self.setAnim(self.params[1], 0);
                            if (self.collides(self, Actor.localActor)) {
                                self.setAnim(self.params[1] + 1, 128);
                                self.state = 1;
                                break dispatch;
                            }
                            break;
                        case 1:
                            {
                                if (self.animFinished) {
                                    self.setAnim(self.params[1] + 2, 128);
                                    self.state = 2;
                                    break dispatch;
                                }
                                break;
                            }
                        case 2:
                            // State 2 holds until this actor's box no longer overlaps
                            // World.levelBounds, then returns to idle and can be triggered again.
                            if (!self.collidesRect(self, World.levelBounds)) {
                                self.setAnim(self.params[1], 128);
                                self.state = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 42:
                {
                    Actor self = this;
                    // The swing limit scales with the length of the player's animation 81, the
                    // same animation the grab plays.
                    int grabFrames = Actor.localActor.sprite.animLength(81);
                    // params[9] is the swing direction, 0 forward and 1 back, and params[8] is the
                    // step of 2275 added each tick to the angle accumulator params[6]; params[6]
                    // >> 8 is the angle given to FixedMath.
                    if (self.params[9] == 0) {
                        self.params[8] = 2275;
                    } else {
                        self.params[8] = -2275;
                    }
                    self.params[6] += self.params[8];
                    // The accumulator is clamped to plus or minus 2275 times half the frame count,
                    // and reaching either end flips params[9]. With 8 frames the limit is 9100, an
                    // angle of 35 after the shift. The swing runs every tick, whether or not the
                    // player holds on.
                    if (self.params[6] < -2275 * (grabFrames >> 1)) {
                        self.params[9] = 0;
                        self.params[6] = -2275 * (grabFrames >> 1);
                    } else if (self.params[6] > 2275 * (grabFrames >> 1)) {
                        self.params[9] = 1;
                        self.params[6] = 2275 * (grabFrames >> 1);
                    }
                    // A grab is tried only while idle, when the player isn't already on this
                    // actor, isn't in state 7 or 20, and Player.hasAbility(2) holds. Any failed
                    // check takes the else branch, which does nothing in state 0.
                    if (self.state == 0 && Actor.localActor.owner != self && Actor.localActor.state != 7 && Player.hasAbility(2)
                            && Actor.localActor.state != 20) {
                        // params[3] is the segment count and params[7] the current segment;
                        // setting it to the last one gives the full length for the box test below.
                        self.params[7] = self.params[3] - 1;
                        Actor player = Actor.localActor;
                        int segment;
                        // Each segment spans 2304. The player must be at or below the pivot,
                        // within the full length sideways, and no more than that length plus 10240
                        // below it before the finer box test runs.
                        if (player.posY < self.posY) {
                            segment = -1;
                        } else {
                            int reach = 2304 * self.params[3];
                            if (player.posX > self.posX + reach) {
                                segment = -1;
                            } else if (player.posX < self.posX - reach) {
                                segment = -1;
                            } else if (player.posY > self.posY + reach + 10240) {
                                segment = -1;
                            } else {
                                player.computeBounds(0);
                                // tempRect gets a 5120-wide x span beside the player on the side
                                // given by this actor's low drawFlags bit, after
                                // player.computeBounds(0) has run; only the x entries are written
                                // here.
                                if ((self.drawFlags & 1) != 0) {
                                    tempRect[0] = player.posX - 5120;
                                    tempRect[2] = player.posX;
                                } else {
                                    tempRect[0] = player.posX;
                                    tempRect[2] = player.posX + 5120;
                                }
                                // The rope's box runs from the pivot to the tip of the swung line,
                                // padded by 1024 on each side, and reaches one segment below the
                                // tip, because reach minus length is 2304.
                                int length = 2304 * self.params[7];
                                int angle = self.params[6] >> 8;
                                int dx = length * FixedMath.sin(angle) >> 8;
                                int dy = length * FixedMath.cos(angle) >> 8;
                                if (dx > 0) {
                                    self.bounds[0] = self.posX - 1024;
                                    self.bounds[2] = self.posX + dx + 1024;
                                } else {
                                    self.bounds[0] = self.posX + dx - 1024;
                                    self.bounds[2] = self.posX + 1024;
                                }
                                self.bounds[1] = self.posY;
                                self.bounds[3] = self.posY + dy + reach - length;
                                if (!rectsIntersect(tempRect, self.bounds)) {
                                    segment = -1;
                                } else {
                                    // The grabbed segment is the vertical offset divided by the
                                    // height of one tilted segment, clamped to 0 .. params[3] - 2
                                    // and rounded down to an even index. E.g. with params[3] = 6,
                                    // a quotient of 3 gives 2 and a quotient of 7 clamps to 4.
                                    int step = 2304 * FixedMath.cos(angle) >> 8;
                                    int index;
                                    if ((index = (player.posY - self.posY) / step) < 0) {
                                        index = 0;
                                    }
                                    if (index > self.params[3] - 2) {
                                        index = self.params[3] - 2;
                                    }
                                    // With fewer than 2 segments the upper clamp is negative, the
                                    // index ends below 0 and the result is -1, so such a rope
                                    // can't be grabbed.
                                    segment = index < 0 ? -1 : index & 0xfffe;
                                }
                            }
                        }
                        int grabbed = segment;
                        // On a grab the player gets this actor as owner, state 7 and animation 81,
                        // and attach plus updateCarried place them in the same tick.
                        if (segment >= 0) {
                            self.params[7] = grabbed;
                            Actor.localActor.owner = self;
                            self.state = 1;
                            self.attach(Actor.localActor);
                            Actor.localActor.state = 7;
                            Actor.localActor.setAnim(81, 0);
                            self.updateCarried();
                            return;
                        }
                    } else {
                        if (self.state == 1) {
                            // While held, the segment index climbs one per tick until it reaches
                            // the last segment, and attach and updateCarried re-place the player
                            // every tick.
                            if (self.params[7] < self.params[3] - 1) {
                                self.params[7]++;
                            }
                            self.attach(Actor.localActor);
                            self.updateCarried();
                            return;
                        }
                        // State 2 is a cooldown: params[10] counts up and, once past 5, resets to
                        // 0 and returns the actor to idle, six ticks when it starts from 0.
                        if (self.state == 2) {
                            self.params[10]++;
                            if (self.params[10] > 5) {
                                self.params[10] = 0;
                                self.state = 0;
                            }
                        }
                    }
                    return;
                }
            case 44:
                {
                    Actor self = this;
                    // When an animation ends the next one is chosen by animId % 3: remainder 1
                    // continues with params[0] + 2, remainders 0 and 2 return to params[0].
                    if (this.animFinished) {
                        switch (self.animId % 3) {
                            case 0:
                            case 2:
                                self.setAnim(self.params[0], 0);
                                break;
                            case 1:
                                self.setAnim(self.params[0] + 2, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    // State 0 only sets the idle animation and moves to state 1; the waiting
                    // starts next tick.
                    switch (self.state) {
                        case 0:
                            self.setAnim(self.params[0], 0);
                            self.state = 1;
                            break;
                        case 1:
                            // Most platforms count params[9] in state 1 and start moving once it
                            // passes params[5], on tick params[5] + 1. Kinds 15 and 21 never move:
                            // they wait until the player has this platform as owner, then switch
                            // to animation 16 and state 3.
                            if (self.params[0] != 15 && self.params[0] != 21) {
                                self.params[9]++;
                                if (self.params[9] > self.params[5]) {
                                    self.state = 2;
                                    self.params[9] = 0;
                                }
                            } else if (Actor.localActor.owner == self) {
                                self.setAnim(16, 0);
                                self.state = 3;
                                self.params[9] = 0;
                            }
                            self.speedY = 0;
                            self.speedX = 0;
                            break;
                        case 2:
                            // params[3] picks the axis, 0 horizontal and 1 vertical. params[7] and
                            // params[8] hold the current origin x and y, params[6] the signed
                            // travel, and params[4] the step per tick.
                            if (self.params[3] == 0) {
                                self.speedY = 0;
                                int startX = self.posX;
                                // When the distance still to go is within one step, the platform
                                // snaps to the end, makes that end the new origin and negates
                                // params[6], so the next trip runs back. E.g. origin 10000, travel
                                // 5120, step 1024, posX 14500: 620 remain, so posX becomes 15120
                                // and speedX is 620.
                                if (Math.abs(Math.abs(self.posX - self.params[7]) - Math.abs(self.params[6])) <= self.params[4]) {
                                    self.state = 1;
                                    self.posX = self.params[7] + self.params[6];
                                    self.params[7] = self.posX;
                                    self.params[6] = -self.params[6];
                                } else {
                                    self.posX += self.params[6] > 0 ? self.params[4] : -self.params[4];
                                }
                                // speedX records the real displacement this tick, including a
                                // shortened last step, and is what carries the rider below.
                                self.speedX = self.posX - startX;
                                break;
                            }
                            if (self.params[3] == 1) {
                                self.speedX = 0;
                                int startY = self.posY;
                                if (Math.abs(Math.abs(self.posY - self.params[8]) - Math.abs(self.params[6])) <= self.params[4]) {
                                    self.state = 1;
                                    self.posY = self.params[8] + self.params[6];
                                    self.params[8] = self.posY;
                                    self.params[6] = -self.params[6];
                                } else {
                                    self.posY += self.params[6] > 0 ? self.params[4] : -self.params[4];
                                }
                                self.speedY = self.posY - startY;
                            }
                            break;
                        case 3:
                            {
                                // State 3 removes the platform once its animation has ended or it
                                // comes within 16640 of either side of World.levelBounds. Before
                                // removal a rider is dropped and a type-49 effect is spawned at
                                // the platform's position.
                                if (!self.animFinished && self.posX >= World.levelBounds[0] + 16640
                                        && self.posX <= World.levelBounds[2] - 16640) {
                                    break;
                                }
                                if (Actor.localActor.owner == self) {
                                    Actor.localActor.owner = null;
                                }
                                spawnEffect(49, 21, 0, self.posX >> 8, self.posY >> 8, 30, 0);
                                World.remove(self);
                                break;
                            }
                        default:
                            break;
                    }
                    // The rider is moved by the platform's speed; speeds are zeroed in state 1, so
                    // a waiting platform doesn't move them.
                    if (Actor.localActor.owner == self) {
                        Actor.localActor.posX += self.speedX;
                        Actor.localActor.posY += self.speedY;
                        Actor.localActor.updateBounds();
                    }
                    return;
                }
            case 45:
                {
                    Actor self = this;
                    switch (this.state) {
                        // State 1 only sets animation 1 and opens state 2; the grab check starts
                        // next tick.
                        case 1:
                            self.setAnim(1, 6);
                            self.state = 2;
                            break dispatch;
                        case 2:
                            {
                                // The player is seized on contact, or when they already have this
                                // actor as owner. They are put in state 3, stopped, placed 4608
                                // below this actor and given animation 160, and Player.scriptPos
                                // and Player.scriptTarget are set for the ride.
                                if (!self.collides(Actor.localActor, self) && Actor.localActor.owner != self) {
                                    break;
                                }
                                self.state = 4;
                                Actor.localActor.owner = self;
                                Actor.localActor.state = 3;
                                Player.scriptPos = 293872;
                                Player.scriptTarget = -1;
                                Actor.localActor.speedX = 0;
                                Actor.localActor.speedY = 0;
                                Actor.localActor.posX = self.posX;
                                Actor.localActor.posY = self.posY + 4608;
                                Actor.localActor.setAnim(160, 6);
                                break dispatch;
                            }
                        case 4:
                            // With no boss present the actor and player rise 1536 per tick
                            // together; with one present both keep their height.
                            if (Actor.bossSprite == null) {
                                self.posY -= 1536;
                                Actor.localActor.posY -= 1536;
                            }
                            // params[3] counts ride ticks and params[0] sets the length in pairs
                            // of ticks: with params[0] = 30 the ride ends on tick 60, or earlier
                            // when World.checkInput(1038, true) returns true. The player's
                            // params[20] is held at 20000 on each ride tick.
                            self.params[3]++;
                            Actor.localActor.params[20] = 20000;
                            if (self.params[3] >> 1 < self.params[0] && !World.checkInput(1038, true)) {
                                break;
                            }
                            // Ending a ride plays animation 2, calls Player.endScript and clears
                            // the player's owner; the spring type 65537 ends a ride on this type
                            // the same way.
                            self.setAnim(2, 0);
                            self.state = 8;
                            Player.endScript();
                            Actor.localActor.owner = null;
                            break dispatch;
                        case 8:
                            // drawFlags bit 0x800000 is set from the last frame of animation 2 on.
                            // animFrame2 is tested before its increment, so the reset comes on the
                            // 22nd tick of state 8: the bit is cleared and the actor jumps back to
                            // params[1], params[2].
                            if (self.getFrame() == self.frameCount() - 1) {
                                self.drawFlags |= 0x800000;
                            }
                            if (self.animFrame2++ > 20) {
                                self.drawFlags &= ~0x800000;
                                self.animFrame2 = 0;
                                self.setAnim(0, 0);
                                self.state = 16;
                                self.posX = self.params[1];
                                self.posY = self.params[2];
                                break dispatch;
                            }
                            break;
                        case 16:
                            // State 16 waits for the last frame of animation 0, then re-arms with
                            // animation 1 and a zeroed ride counter.
                            if (self.getFrame() == self.frameCount() - 1) {
                                self.setAnim(1, 0);
                                self.state = 2;
                                self.params[3] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 48:
                {
                    Actor self = this;
                    // While the player is inside the box in params[0..3], params[7] is recounted
                    // each tick as the number of type-65542 actors whose params[16] equals this
                    // actor's groupId.
                    if (collidesRect(Actor.localActor, self.params)) {
                        self.params[7] = 0;
                        for (int idx = 0; idx < World.spriteCount; idx++) {
                            Actor other;
                            if ((other = World.sprites[idx]).type == 65542 && other.params[16] == self.groupId) {
                                self.params[7]++;
                            }
                        }
                    }
                    switch (self.state) {
                        case 0:
                            self.setAnim(0, 0);
                            if (self.collidesRect(Actor.localActor, self.params)) {
                                self.params[11] = 1;
                                self.params[6] = 0;
                                // params[11] flags that the player is inside. While params[15] is
                                // 1 the search is held back until params[13] equals 120.
                                if (self.params[13] != 120 && self.params[15] == 1) {
                                    break;
                                }
                                // Looks for a group member whose params[17] equals the current
                                // index params[4]. Any match sets params[6], and an untriggered
                                // match is linked, unless it has params[21] above 0 while
                                // params[15] is still 0; then params[15] is set to 1 and the link
                                // waits.
                                for (int idx = 0; idx < World.spriteCount; idx++) {
                                    Actor other;
                                    if ((other = World.sprites[idx]).type == 65542 && other.params[16] == self.groupId
                                            && other.params[17] == self.params[4]) {
                                        if (other.params[17] == self.params[4]) {
                                            self.params[6] = 1;
                                        }
                                        if (!other.isTriggered()) {
                                            if (other.params[21] > 0 && self.params[15] == 0) {
                                                self.params[15] = 1;
                                                break dispatch;
                                            }
                                            // This actor moves 5120 above the linked one and waits
                                            // in state 1.
                                            linkedSprite = other;
                                            self.posX = linkedSprite.posX;
                                            self.posY = linkedSprite.posY - 5120;
                                            self.setAnim(0, 0);
                                            self.state = 1;
                                            break dispatch;
                                        }
                                    }
                                }
                                // With no member at this index, params[4] advances; passing
                                // params[5] ends the sequence in state 3. E.g. params[4] = 3 and
                                // params[5] = 3 with no match gives 4, which is past the end.
                                if (self.params[6] == 0) {
                                    self.params[4]++;
                                }
                                if (self.params[4] > self.params[5]) {
                                    self.state = 3;
                                    break dispatch;
                                }
                                break;
                            }
                            // Outside the box params[11] drops to 0 and nothing else changes.
                            self.params[11] = 0;
                            break dispatch;
                        case 1:
                            // At the end of animation 0 the linked actor is activated. If the
                            // player is on the opposite side from the one its low drawFlags bit
                            // faces, it gets its params[9] animation and state 2, the turning
                            // state of type 65542.
                            if (self.getFrame() == self.frameCount() - 1) {
                                self.setAnim(1, 0);
                                linkedSprite.activate();
                                int facingRight = (linkedSprite.drawFlags & 1) == 0 ? 1 : 0;
                                if (Actor.localActor.posX - linkedSprite.posX < 0 && facingRight != 0
                                        || Actor.localActor.posX - linkedSprite.posX > 0 && facingRight == 0) {
                                    linkedSprite.setAnim(linkedSprite.params[9], 0);
                                    linkedSprite.state = 2;
                                }
                                self.state = 2;
                                break dispatch;
                            }
                            break;
                        case 2:
                            if (self.getFrame() == self.frameCount() - 1) {
                                self.state = 0;
                                break dispatch;
                            }
                            break;
                        case 3:
                            // State 3 counts params[13] down by 8 per tick while params[15] is 1;
                            // when params[15] is not 1, or params[13] reaches 0 or below, the
                            // actor removes itself and clears linkedSprite and Actor.current. From
                            // 120 that takes 15 ticks.
                            self.params[13] -= 8;
                            if (self.params[13] > 0 && self.params[15] == 1) {
                                break;
                            }
                            World.remove(self);
                            linkedSprite = null;
                            Actor.current = null;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 49:
            // Both codes are one-shot effects: they appear as the first argument of spawnEffect
            // elsewhere in this method, and the actor removes itself once its animation ends.
            case 1073741824:
                {
                    Actor self = this;
                    if (this.animFinished) {
                        World.remove(self);
                    }
                    return;
                }
            case 50:
                {
                    Actor self = this;
                    switch (this.state) {
                        // Contact in state 0 calls the player's hit with this actor. In the moving
                        // states 1 and 2, contact instead gives the player animation 80 and mode
                        // 20 and clears their owner, as type 53's squeeze check does, but without
                        // the sound.
                        case 0:
                            if (self.collides(Actor.localActor, self)) {
                                Actor.localActor.hit(self, 0);
                            }
                            break;
                        case 1:
                        case 2:
                            if (self.collides(Actor.localActor, self)) {
                                Actor.localActor.setAnim(80, 128);
                                Actor.localActor.setMode(20, 0);
                                Actor.localActor.owner = null;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (self.state) {
                        case 0:
                            self.setAnim(0, 0);
                            // The actor is idle until the player enters the box in params[0..3].
                            // Animation 1 then plays, and once it finishes animation 3 starts the
                            // roll with drawFlags bit 0x80000000 set.
                            if (self.collidesRect(Actor.localActor, self.params)) {
                                self.setAnim(1, 0);
                                self.state = 1;
                                break dispatch;
                            }
                            break;
                        case 1:
                            {
                                if (self.animFinished) {
                                    self.setAnim(3, 6);
                                    self.state = 2;
                                    self.drawFlags |= 0x80000000;
                                    break dispatch;
                                }
                                break;
                            }
                        case 2:
                            {
                                // Screen shake runs only while this actor's position lies inside
                                // World.triggerArea.
                                if (pointInRect(self.posX, self.posY, World.triggerArea)) {
                                    World.shakeScreen(1, 1, 3);
                                }
                                // Acceleration of 1024 per tick follows the low drawFlags bit,
                                // subtracting when it is set, and gravity adds 768 to speedY each
                                // tick.
                                if ((self.drawFlags & 1) != 0) {
                                    self.speedX -= 1024;
                                } else {
                                    self.speedX += 1024;
                                }
                                self.speedY += 768;
                                // Horizontal speed is capped at 1621 while inside
                                // World.levelBounds and 4214 outside. E.g. 1200 + 1024 = 2224
                                // inside is cut to 1621.
                                if (pointInRect(self.posX, self.posY, World.levelBounds)) {
                                    if (self.speedX > 1621) {
                                        self.speedX = 1621;
                                    } else if (self.speedX < -1621) {
                                        self.speedX = -1621;
                                    }
                                } else if (self.speedX > 4214) {
                                    self.speedX = 4214;
                                } else if (self.speedX < -4214) {
                                    self.speedX = -4214;
                                }
                                // Animation 4 takes over once the speed exceeds 810 in either
                                // direction; below that the current animation is kept.
                                if (Math.abs(self.speedX) > 810) {
                                    self.setAnim(4, 6);
                                }
                                self.probeTiles();
                                // After probeTiles, a non-negative attackRange and tileRow are
                                // read as tile coordinates. Tile types 1 and 3 set mirrored to the
                                // opposite of the facing unless already mirrored, in which case
                                // Java falls through to the default and mirrored takes the facing.
                                // Types 2 and 4 keep mirrored's sense relative to the facing.
                                if (self.attackRange >= 0 && self.tileRow >= 0) {
                                    short tileX = self.attackRange;
                                    short tileY = self.tileRow;
                                    int tileType = tileTypeAt(tileX, tileY);
                                    boolean facingRight = (self.drawFlags & 1) == 0;
                                    boolean mirror;
                                    switch (tileType) {
                                        case 1:
                                        case 3:
                                            if (!self.mirrored) {
                                                mirror = !facingRight;
                                                break;
                                            }
                                        default:
                                            mirror = facingRight;
                                            break;
                                        case 2:
                                        case 4:
                                            mirror = self.mirrored ? !facingRight : facingRight;
                                            break;
                                    }
                                    self.mirrored = mirror;
                                }
                                // setFacing gets the inverse of mirrored, and
                                // applyFrame(frameParam, 0) runs before the move.
                                self.setFacing(!self.mirrored);
                                self.applyFrame(self.frameParam, 0);
                                // The free move is applied only when attackRange is -1; otherwise
                                // this step leaves the position as it is.
                                if (self.attackRange == -1) {
                                    self.posX += self.speedX;
                                    self.posY += self.speedY;
                                }
                                self.resolveCollision();
                                // The result of isOnGround is not used here.
                                self.isOnGround();
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 51:
                {
                    Actor self = this;
                    switch (this.state) {
                        case 0:
                            // On first contact World.setCheckpoint receives this actor's position,
                            // and animation params[1] + 1 plays.
                            self.setAnim(self.params[1], 0);
                            if (self.collides(self, Actor.localActor)) {
                                self.setAnim(self.params[1] + 1, 128);
                                self.state = 1;
                                World.setCheckpoint(self.posX, self.posY);
                                return;
                            }
                            break dispatch;
                        case 1:
                            {
                                if (self.animFinished) {
                                    self.setAnim(self.params[1] + 2, 128);
                                    self.state = 2;
                                    // When that finishes, params[1] + 2 is written as a short to
                                    // column 8 of this actor's row in World.spawnData, and the row
                                    // index is kept in switchSlot.
                                    World.spawnData[self.lastSlot2][8] = (short) (self.params[1] + 2);
                                    switchSlot = self.lastSlot2;
                                    return;
                                }
                                break dispatch;
                            }
                        case 2:
                            self.setAnim(2, 0);
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
            case 52:
                {
                    Actor self = this;
                    switch (this.state) {
                        case 0:
                            self.setAnim(3, 0);
                            // touches, not collides, decides entry here, and animation 4 must
                            // finish before the exit happens.
                            if (touches(Actor.localActor, self)) {
                                self.setAnim(4, 0);
                                self.state = 1;
                                break dispatch;
                            }
                            break;
                        case 1:
                            {
                                if (self.animFinished) {
                                    // levelExit becomes 1 and warpTo moves the player to this
                                    // actor's position with 10 as the third argument; the actor
                                    // removes itself on the next tick.
                                    World.playSound(1, -1, false);
                                    levelExit = 1;
                                    Actor.localActor.warpTo(self.posX, self.posY, 10);
                                    self.state = 2;
                                    break dispatch;
                                }
                                break;
                            }
                        case 2:
                            World.remove(self);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 53:
                {
                    // Platform bouncing between the edges of its track.
                    Actor self = this;
                    // updateBounds runs first so bounds holds this frame's offsets, which are
                    // added to posX and posY below.
                    updateBounds();
                    int[] box = new int[4];
                    // moveX and moveY start as last tick's speed and end as the distance actually
                    // moved, which carries the rider.
                    int moveX = self.speedX;
                    int moveY = self.speedY;
                    switch (self.state) {
                        case 0:
                            // params[4] = 1 gives horizontal travel and any other value vertical.
                            // params[6] is the starting speed, and params[0..3] give the track as
                            // left, top, right and bottom.
                            if (self.params[4] == 1) {
                                self.speedX = self.params[6];
                                self.speedY = 0;
                            } else {
                                self.speedX = 0;
                                self.speedY = self.params[6];
                            }
                            self.setAnim(0, 6);
                            self.state = 1;
                            break;
                        case 1:
                            {
                                self.posX += self.speedX;
                                self.posY += self.speedY;
                                int x = self.posX;
                                int y = self.posY;
                                // box is the platform's absolute box after this tick's move.
                                box[0] = self.posX + self.bounds[0];
                                box[1] = self.posY + self.bounds[1];
                                box[2] = self.posX + self.bounds[2];
                                box[3] = self.posY + self.bounds[3];
                                if (self.params[4] == 1) {
                                    // Hitting either end clamps the platform so its edge sits on
                                    // the track end and reverses its speed; the move becomes the
                                    // shortened step. E.g. from 10000 at speed 512 to 10512,
                                    // clamped back to 10400: moveX is 512 - 112 = 400.
                                    if (box[0] <= self.params[0]) {
                                        self.posX = self.params[0] - self.bounds[0];
                                        moveX = self.speedX - (x - self.posX);
                                        self.speedX = -self.speedX;
                                        break;
                                    }
                                    if (box[2] >= self.params[2]) {
                                        self.posX = self.params[2] - self.bounds[2];
                                        moveX = self.speedX - (x - self.posX);
                                        self.speedX = -self.speedX;
                                    }
                                    break;
                                }
                                if (box[1] <= self.params[1]) {
                                    self.posY = self.params[1] - self.bounds[1];
                                    moveY = self.speedY - (y - self.posY);
                                    self.speedY = -self.speedY;
                                    break;
                                }
                                if (box[3] >= self.params[3]) {
                                    self.posY = self.params[3] - self.bounds[3];
                                    moveY = self.speedY - (y - self.posY);
                                    self.speedY = -self.speedY;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // A rider gets the same displacement the platform had this tick.
                    if (Actor.localActor.owner == self) {
                        Actor.localActor.posX += moveX;
                        Actor.localActor.posY += moveY;
                        Actor.localActor.updateBounds();
                    }
                    // nearGap is the stretch of track between the track's start and the platform's
                    // near side, and farGap the stretch between the platform's far side and the
                    // track's end.
                    int[] nearGap = new int[4];
                    int[] farGap = new int[4];
                    if (self.params[4] == 1) {
                        nearGap[0] = self.params[0];
                        nearGap[1] = self.params[1];
                        nearGap[2] = self.posX + self.bounds[0];
                        nearGap[3] = self.params[3];
                        farGap[0] = self.posX + self.bounds[2];
                        farGap[1] = self.params[1];
                        farGap[2] = self.params[2];
                        farGap[3] = self.params[3];
                        // Horizontally, a point 3840 above the player's position that lies in a
                        // gap 2560 wide or less counts as caught: the player gets animation 80, a
                        // sound, mode 20 and no owner.
                        if (pointInRect(Actor.localActor.posX, Actor.localActor.posY - 3840, nearGap) && nearGap[2] - nearGap[0] <= 2560
                                || pointInRect(Actor.localActor.posX, Actor.localActor.posY - 3840, farGap) && farGap[2] - farGap[0] <= 2560) {
                            Actor.localActor.setAnim(80, 128);
                            World.playSound(1, -1, false);
                            Actor.localActor.setMode(20, 0);
                            Actor.localActor.owner = null;
                            break;
                        }
                    } else {
                        nearGap[0] = self.params[0];
                        nearGap[1] = self.params[1];
                        nearGap[2] = self.params[2];
                        nearGap[3] = self.posY + self.bounds[1];
                        farGap[0] = self.params[0];
                        farGap[1] = self.posY + self.bounds[3];
                        farGap[2] = self.params[2];
                        farGap[3] = self.params[3];
                        // Vertically the player's whole box is tested, and the limit is a gap 7680
                        // tall or less.
                        if (self.collidesRect(Actor.localActor, nearGap) && nearGap[3] - nearGap[1] <= 7680
                                || self.collidesRect(Actor.localActor, farGap) && farGap[3] - farGap[1] <= 7680) {
                            Actor.localActor.setAnim(80, 128);
                            World.playSound(1, -1, false);
                            Actor.localActor.setMode(20, 0);
                            Actor.localActor.owner = null;
                        }
                    }
                    return;
                }
            case 54:
                {
                    Actor self = this;
                    switch (this.state) {
                        case 0:
                            self.setAnim(self.params[1], 0);
                            self.state = 2;
                            break dispatch;
                        case 2:
                            // animFrame2 counts ticks with the fire key down, and nothing resets
                            // it before removal. Contact calls the player's hit with argument 3
                            // and skips the removal check on that tick.
                            if (World.isKeyDown(World.fireKey)) {
                                self.animFrame2++;
                            }
                            if (self.collides(self, Actor.localActor)) {
                                Actor.localActor.hit(self, 3);
                                break dispatch;
                            }
                            // Removal needs more than 25 counted ticks and the key still down, so
                            // 26 ticks of holding in total, not necessarily consecutive.
                            if (World.isKeyDown(World.fireKey) && self.animFrame2 > 25) {
                                self.animFrame2 = 0;
                                World.remove(self);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 55:
                {
                    // Boss with a scripted sequence of phases.
                    Actor self = this;
                    // Nothing in the boss runs while World.paused, including the commandParam
                    // writes at the end.
                    if (!World.paused) {
                        // parallaxScale is forced to 11. params[21] and params[22] are two anchors
                        // 170 and 261 units from the scrolled origin; the shift binds after the
                        // additions, so the whole sum moves to fixed point. In the unclamped
                        // branch with scrollX 0 they are 43520 and 66816.
                        World.parallaxScale = 11;
                        // Once the scaled scroll passes parallaxScale * 20 - screenWidth, that
                        // limit replaces the scaled scroll, so the anchors stop sliding relative
                        // to the view.
                        if (World.scrollX * World.parallaxScale / World.parallaxDiv > World.parallaxScale * 20 - World.screenWidth) {
                            self.params[21] = 170 - (World.parallaxScale * 20 - World.screenWidth) + World.scrollX << 8;
                            self.params[22] = 261 - (World.parallaxScale * 20 - World.screenWidth) + World.scrollX << 8;
                        } else {
                            self.params[21] = 170 - World.scrollX * World.parallaxScale / World.parallaxDiv + World.scrollX << 8;
                            self.params[22] = 261 - World.scrollX * World.parallaxScale / World.parallaxDiv + World.scrollX << 8;
                        }
                        // State 13 is a redirect: it copies params[10] into state and runs that
                        // state's one-off setup. The usual cycle runs 1, 2, 3, 17, 4, 5, 27, 20,
                        // 21, 22, 23, 24, 25, 26, 27 and back to 1, and params[23] decides where
                        // 27 goes next.
                        bossPhase: switch (self.state) {
                            case 0:
                                {
                                    // Intro: animation 0 plays once, then state 13 redirects to
                                    // 19.
                                    self.setAnim(0, 128);
                                    if (self.animId == 0) {
                                        if (self.animFinished) {
                                            self.state = 13;
                                            self.params[10] = 19;
                                        }
                                    }
                                    break;
                                }
                            case 1:
                                {
                                    // params[1] above 1 chooses the first animation set (30, 3, 4,
                                    // 7, 8), otherwise the second (48, 43, 44, 45, 46).
                                    int idleAnim = self.params[1] > 1 ? 30 : 48;
                                    // posX stays at the midpoint of the two anchors, (params[21] +
                                    // params[22]) >> 1, e.g. 55168 for 43520 and 66816.
                                    self.posX = self.params[21] + self.params[22] >> 1;
                                    if (self.animId == idleAnim) {
                                        if (self.animFinished) {
                                            self.state = 13;
                                            self.params[10] = 2;
                                        }
                                    }
                                    break;
                                }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 17:
                                {
                                    // During states 2, 3, 4, 5 and 17 the boss stays on the anchor
                                    // midpoint. State 4 has no step here and waits for the minions
                                    // to set state 5.
                                    self.posX = self.params[21] + self.params[22] >> 1;
                                    switch (self.state) {
                                        case 2:
                                            self.setAnim(self.params[1] > 1 ? 3 : 43, 128);
                                            self.state = 3;
                                            break bossPhase;
                                        case 3:
                                            {
                                                int windUpAnim = self.params[1] > 1 ? 3 : 43;
                                                int aimAnim = self.params[1] > 1 ? 4 : 44;
                                                if (self.animId == windUpAnim) {
                                                    if (self.animFinished) {
                                                        self.state = 17;
                                                        self.setAnim(aimAnim, 128);
                                                        self.params[15] = 0;
                                                        // routePoints is reallocated as five empty triples
                                                        // for the aiming phase.
                                                        routePoints = new int[15];
                                                    }
                                                }
                                                break bossPhase;
                                            }
                                        case 5:
                                            self.state = 13;
                                            self.params[10] = 27;
                                            break bossPhase;
                                        case 17:
                                            // For params[15] 0 to 40, params[16] and params[17]
                                            // follow the player in screen-relative whole units, x
                                            // less twice the player's speedX. On ticks 8, 16, 24,
                                            // 32 and 40 the player's position is stored in triple
                                            // (params[15] >> 3) - 1 with 9 as third value; tick 16
                                            // fills routePoints[3] to [5].
                                            if (self.params[15] <= 40) {
                                                self.params[16] = Actor.localActor.posX - (World.scrollX << 8) - (Actor.localActor.speedX << 1) >> 8;
                                                self.params[17] = Actor.localActor.posY - 6400 >> 8;
                                                if ((self.params[15] & 7) == 0 && self.params[15] != 0) {
                                                    routePoints[((self.params[15] >> 3) - 1) * 3] = Actor.localActor.posX;
                                                    routePoints[((self.params[15] >> 3) - 1) * 3 + 1] = Actor.localActor.posY;
                                                    routePoints[((self.params[15] >> 3) - 1) * 3 + 2] = 9;
                                                }
                                                self.params[15]++;
                                                break bossPhase;
                                            }
                                            // At params[15] 41, five type-58 minions are spawned
                                            // above the stored x positions at y -10, with args
                                            // {18, index}, variant 4 and drawFlags bit 0x40000000,
                                            // and the boss waits in state 4.
                                            self.state = 4;
                                            self.params[15] = 0;
                                            minions = new Actor[5];
                                            for (int idx = 0; idx < 5; idx++) {
                                                short[] spawnArgs;
                                                (spawnArgs = new short[2])[0] = 18;
                                                spawnArgs[1] = (short) idx;
                                                Actor minion;
                                                (minion = spawnObject(58, 30, routePoints[idx * 3] >> 8, -10, spawnArgs)).variant = 4;
                                                minion.activate();
                                                minion.drawFlags |= 0x40000000;
                                                minions[idx] = minion;
                                            }
                                            break bossPhase;
                                        default:
                                            break bossPhase;
                                    }
                                }
                            case 12:
                                {
                                    // State 12 ends the level once the companion's animation 57
                                    // has finished.
                                    if (Actor.companion.animId == 57 && Actor.companion.animFinished) {
                                        World.completeLevel();
                                    }
                                    break;
                                }
                            case 13:
                                {
                                    // params[10] becomes the state. Values with a setup branch
                                    // below are prepared now; other values are handled from the
                                    // next tick.
                                    self.state = self.params[10];
                                    switch (self.state) {
                                        case 1:
                                            // Setup for 1: idle animation, stopped at y 48640 on
                                            // the anchor midpoint. The companion gets state 1 with
                                            // params[1] = -1, which the type-60 case handles by
                                            // setting drawFlags bit 0x800000 and waiting for an
                                            // order.
                                            self.setAnim(self.params[1] > 1 ? 30 : 48, 0);
                                            self.speedY = 0;
                                            self.speedX = 0;
                                            self.params[2] = 0;
                                            self.posY = 48640;
                                            self.posX = self.params[21] + self.params[22] >> 1;
                                            Actor.companion.state = 1;
                                            Actor.companion.params[1] = -1;
                                            self.params[23] = 1;
                                            break bossPhase;
                                        case 2:
                                            self.params[23] = 1;
                                            break bossPhase;
                                        case 19:
                                            // Setup for the intro run: the boss moves right from y
                                            // 59392 at 1024. The companion is placed at 38400,
                                            // 34816 with animation 15 and speed 2560, and
                                            // params[1] = 2 queues its state 2 in the type-60
                                            // case.
                                            self.setAnim(23, 0);
                                            self.speedX = 1024;
                                            self.posY = 59392;
                                            self.speedY = 0;
                                            Actor.companion.posX = 38400;
                                            Actor.companion.posY = 34816;
                                            Actor.companion.params[1] = 2;
                                            Actor.companion.setAnim(15, 0);
                                            Actor.companion.speedX = 2560;
                                            Actor.companion.speedY = 0;
                                            break bossPhase;
                                        case 20:
                                            self.params[23] = 2;
                                            self.setAnim(self.params[1] > 1 ? 7 : 45, 128);
                                            self.posY = 48640;
                                            self.posX = self.params[21] + self.params[22] >> 1;
                                            break bossPhase;
                                        case 27:
                                            // On the first visit with params[1] = 1 the boss goes
                                            // to state 28 instead. The scroll becomes the spawn
                                            // cursor params[24], the camera zone is removed, the
                                            // companion is sent to wait, the first two minions are
                                            // removed, and flags2 bits 0x181 are cleared.
                                            // params[25] = 1 stops this from happening twice.
                                            if (self.params[25] == 0 && self.params[1] == 1) {
                                                self.state = 28;
                                                self.params[24] = World.scrollX << 8;
                                                World.remove(World.cameraZone);
                                                self.setAnim(3, 0);
                                                Actor.companion.state = 1;
                                                Actor.companion.params[1] = -1;
                                                if (minions != null) {
                                                    for (int idx = 0; idx < 2; idx++) {
                                                        minions[idx].state = 2;
                                                        World.remove(minions[idx]);
                                                    }
                                                    minions = null;
                                                }
                                                self.flags2 &= ~0x181;
                                                self.params[25] = 1;
                                                self.params[26] = 0;
                                                break bossPhase;
                                            }
                                            // Otherwise params[23] picks the next attack, 1
                                            // leading to state 20 and 2 to state 1, and the low
                                            // drawFlags bit is cleared.
                                            if (self.params[23] == 1) {
                                                self.state = 13;
                                                self.params[10] = 20;
                                            } else if (self.params[23] == 2) {
                                                self.state = 13;
                                                self.params[10] = 1;
                                            }
                                            if ((self.drawFlags & 1) != 0) {
                                                self.drawFlags ^= 1;
                                            }
                                            break bossPhase;
                                        default:
                                            break bossPhase;
                                    }
                                }
                            case 19:
                                // During the intro run the boss halts on frames 1 to 4 and
                                // otherwise accelerates by 512 per tick up to 3584; frame 4 also
                                // shakes the screen.
                                if (self.getFrame() != 1 && self.getFrame() != 2 && self.getFrame() != 3 && self.getFrame() != 4) {
                                    self.speedX += 512;
                                    if (self.speedX > 3584) {
                                        self.speedX = 3584;
                                    }
                                } else {
                                    self.speedX = 0;
                                }
                                self.posY += self.speedY;
                                self.posX += self.speedX;
                                // The run is kept at or right of World.levelBounds[0], and contact
                                // calls the player's hit with argument 5.
                                if (self.posX < World.levelBounds[0]) {
                                    self.posX = World.levelBounds[0];
                                }
                                if (self.getFrame() == 4) {
                                    World.shakeScreen(3, 3, 3);
                                }
                                if (self.collides(self, Actor.localActor)) {
                                    Actor.localActor.hit(self, 5);
                                }
                                // At x 438528 the boss and companion stop; once a camera zone
                                // exists the boss is sent to state 1.
                                if (self.posX >= 438528) {
                                    self.posX = 438528;
                                    self.speedY = 0;
                                    self.speedX = 0;
                                    Actor.companion.posX = 438528;
                                    Actor.companion.speedX = 0;
                                    if (World.cameraZone != null) {
                                        self.state = 13;
                                        self.params[10] = 1;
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
                                {
                                    // The dive and rise animations follow the same params[1] split
                                    // as the other phase animations.
                                    int diveAnim = self.params[1] > 1 ? 7 : 45;
                                    int riseAnim = self.params[1] > 1 ? 8 : 46;
                                    switch (self.state) {
                                        case 20:
                                            {
                                                // In states 20 to 22 the boss stays on the anchor
                                                // midpoint while params[7] and params[8] move as a
                                                // pair of whole-unit coordinates, starting at the
                                                // boss's x and 151.
                                                self.posX = self.params[21] + self.params[22] >> 1;
                                                if (self.animId == diveAnim) {
                                                    if (self.animFinished) {
                                                        self.state = 21;
                                                        self.params[7] = self.posX >> 8;
                                                        self.params[8] = 151;
                                                    }
                                                }
                                                break bossPhase;
                                            }
                                        case 21:
                                            {
                                                self.posX = self.params[21] + self.params[22] >> 1;
                                                if (self.animId != riseAnim) {
                                                    self.params[7] -= 12;
                                                    // params[7] falls 12 per tick until it is more than
                                                    // 30 left of the level's left edge, and then the
                                                    // rise animation starts. When the rise animation
                                                    // ends, params[7] is set 27 from the boss's x, left
                                                    // when params[25] is 0 and right otherwise, and
                                                    // params[8] becomes 160.
                                                    if (self.params[7] < (World.levelBounds[0] >> 8) - 30) {
                                                        self.setAnim(riseAnim, 128);
                                                    }
                                                }
                                                if (self.animId == riseAnim) {
                                                    if (self.animFinished) {
                                                        self.state = 22;
                                                        if (self.params[25] == 0) {
                                                            self.params[7] = (self.posX >> 8) - 27;
                                                        } else {
                                                            self.params[7] = (self.posX >> 8) + 27;
                                                        }
                                                        self.params[8] = 160;
                                                    }
                                                }
                                                break bossPhase;
                                            }
                                        case 22:
                                            {
                                                self.posX = self.params[21] + self.params[22] >> 1;
                                                // params[7] then moves 12 per tick in that direction
                                                // until it is more than 30 past either level edge.
                                                if (self.params[25] == 0) {
                                                    self.params[7] -= 12;
                                                } else {
                                                    self.params[7] += 12;
                                                }
                                                if (self.params[7] >= (World.levelBounds[0] >> 8) - 30
                                                        && self.params[7] <= (World.levelBounds[2] >> 8) + 30) {
                                                    break bossPhase;
                                                }
                                                // The swoop starts: the boss enters 7680 left of the
                                                // level at a height set by params[1], heading right
                                                // at 6144, and the companion follows 30720 further
                                                // left at 1280 with order 3 queued.
                                                self.state = 23;
                                                self.setAnim(10, 0);
                                                self.posX = World.levelBounds[0] - 7680;
                                                self.posY = self.params[1] > 1 ? 34560 : 15360;
                                                self.speedX = 6144;
                                                self.params[9] = 0;
                                                self.speedY = 0;
                                                Actor.companion.params[1] = 3;
                                                // Companion animation: 15 when params[1] is above 3,
                                                // 37 when it is 2 or 3, and 38 when it is 1 or less.
                                                int companionAnim = self.params[1] > 3 ? 15 : 37;
                                                if (self.params[1] <= 1) {
                                                    companionAnim = 38;
                                                }
                                                Actor.companion.setAnim(companionAnim, 0);
                                                Actor.companion.posX = World.levelBounds[0] - 30720;
                                                Actor.companion.posY = self.params[1] > 1 ? 15360 : 34560;
                                                Actor.companion.speedX = 1280;
                                                Actor.companion.speedY = 0;
                                                break bossPhase;
                                            }
                                        case 23:
                                            {
                                                // For 40 ticks the boss moves, turns to face the
                                                // player and sets speedX to 6144 scaled by dx over
                                                // distance(dx, dy). speedY stays 0 from the setup,
                                                // and x is capped at 952320.
                                                if (self.params[9] < 40) {
                                                    self.posY += self.speedY;
                                                    self.posX += self.speedX;
                                                    if (self.posX >= 952320) {
                                                        self.posX = 952320;
                                                    }
                                                    int dx = Actor.localActor.posX - self.posX;
                                                    int dy = Actor.localActor.posY - self.posY;
                                                    if (dx > 0 && (self.drawFlags & 1) != 0
                                                            || dx < 0 && (self.drawFlags & 1) == 0) {
                                                        self.drawFlags ^= 1;
                                                    }
                                                    self.speedX = 6144 * dx / distance(dx, dy);
                                                    self.params[9]++;
                                                    break bossPhase;
                                                }
                                                // After the 40 ticks animation 36 plays; when it
                                                // ends the boss drops at 6144 per tick with flags2
                                                // bits 0x181 set.
                                                self.setAnim(36, 128);
                                                if (self.animId == 36) {
                                                    if (self.animFinished) {
                                                        self.params[9] = 0;
                                                        self.state = 24;
                                                        self.speedX = 0;
                                                        self.speedY = 6144;
                                                        self.flags2 |= 0x181;
                                                    }
                                                }
                                                break bossPhase;
                                            }
                                        case 24:
                                            // The drop calls the player's hit on contact and ends
                                            // on landing with a stop, animation 11, screen shake
                                            // and a sound. In phases above 1 the companion is also
                                            // given a speed toward a point 17920 to the boss's
                                            // near side, or stopped when already within that
                                            // range.
                                            self.posY += self.speedY;
                                            self.posX += self.speedX;
                                            if (self.collides(self, Actor.localActor)) {
                                                Actor.localActor.hit(self, 0);
                                            }
                                            self.resolveCollision();
                                            if (self.isOnGround()) {
                                                self.state = 25;
                                                self.setAnim(11, 128);
                                                self.speedX = 0;
                                                self.speedY = 0;
                                                World.shakeScreen(3, 3, 3);
                                                World.playSound(1, -1, false);
                                                if (self.params[1] > 1) {
                                                    if (Actor.companion.posX < self.posX - 17920) {
                                                        Actor.companion.speedX = (self.posX - 17920 - Actor.companion.posX << 9)
                                                                / (self.params[1] > 1 ? 34560 : 15360 - Actor.companion.posY);
                                                    } else if (Actor.companion.posX > self.posX + 17920) {
                                                        Actor.companion.speedX = (self.posX + 17920 - Actor.companion.posX << 9)
                                                                / (self.params[1] > 1 ? 34560 : 15360 - Actor.companion.posY);
                                                    } else {
                                                        Actor.companion.speedX = 0;
                                                    }
                                                }
                                            }
                                            break bossPhase;
                                        case 25:
                                            {
                                                // When animation 11 ends, two type-59 minions are
                                                // spawned at the boss's x and y 280 with args {13 +
                                                // index, index}, and animation 12 plays. Those
                                                // minions start their run once they see the boss in
                                                // state 25.
                                                if (self.animId == 11) {
                                                    if (self.animFinished) {
                                                        minions = new Actor[2];
                                                        for (int idx = 0; idx < 2; idx++) {
                                                            short[] spawnArgs;
                                                            (spawnArgs = new short[2])[0] = (short) (13 + idx);
                                                            spawnArgs[1] = (short) idx;
                                                            Actor minion;
                                                            (minion = spawnObject(59, 30, Actor.bossSprite.posX >> 8, 280, spawnArgs)).activate();
                                                            minion.drawFlags |= 0x800000;
                                                            minion.drawFlags |= 0x40000000;
                                                            minions[idx] = minion;
                                                        }
                                                        self.setAnim(12, 128);
                                                    }
                                                }
                                                // When 12 ends the boss rises at 2048 per tick, the
                                                // companion flies off at 2560, flags2 bits 0x181 are
                                                // cleared and the player's owner is cleared.
                                                if (self.animId == 12) {
                                                    if (self.animFinished) {
                                                        self.state = 26;
                                                        self.setAnim(10, 0);
                                                        self.speedX = 0;
                                                        self.speedY = -2048;
                                                        int companionAnim = self.params[1] > 3 ? 15 : 37;
                                                        if (self.params[1] <= 1) {
                                                            companionAnim = 38;
                                                        }
                                                        Actor.companion.setAnim(companionAnim, 0);
                                                        Actor.companion.speedX = 2560;
                                                        Actor.companion.speedY = 0;
                                                        self.flags2 &= ~0x181;
                                                        Actor.localActor.owner = null;
                                                    }
                                                }
                                                break bossPhase;
                                            }
                                        case 26:
                                            {
                                                // In phase 1 before params[25] is set the boss holds
                                                // still, and the off-screen test below watches the
                                                // companion instead.
                                                if (self.params[1] != 1 || self.params[25] != 0) {
                                                    self.posX += self.speedX;
                                                    self.posY += self.speedY;
                                                }
                                                Actor.companion.posX += Actor.companion.speedX;
                                                Actor.companion.posY += Actor.companion.speedY;
                                                // The rise turns into horizontal flight at 2560 once
                                                // y is 15360 or less.
                                                if (self.posY <= 15360) {
                                                    self.speedX = 2560;
                                                    self.speedY = 0;
                                                }
                                                boolean onScreen;
                                                if (self.params[1] == 1 && self.params[25] == 0) {
                                                    onScreen = self.collidesRect(Actor.companion, World.levelBounds);
                                                } else {
                                                    onScreen = self.collidesRect(self, World.levelBounds);
                                                }
                                                // Leaving World.levelBounds resets the boss for the
                                                // next cycle: animation 35, y 50176, anchor
                                                // midpoint, low drawFlags bit cleared, then state 27
                                                // via 13.
                                                if (!onScreen) {
                                                    self.state = 13;
                                                    self.params[10] = 27;
                                                    self.setAnim(35, 0);
                                                    self.posY = 50176;
                                                    self.posX = self.params[21] + self.params[22] >> 1;
                                                    if ((self.drawFlags & 1) != 0) {
                                                        self.drawFlags ^= 1;
                                                    }
                                                }
                                                break bossPhase;
                                            }
                                        case 32:
                                            {
                                                // State 32 is set by a type-62 platform, which also
                                                // sets the speed that flies the boss toward it.
                                                self.posX += self.speedX;
                                                self.posY += self.speedY;
                                                // Touching the companion while it shows animation 38
                                                // gives it animation 56 and an effect; 56 returns to
                                                // 50 when it ends.
                                                if (self.collides(self, Actor.companion) && Actor.companion.animId == 38) {
                                                    Actor.companion.setAnim(56, 128);
                                                    spawnEffect(1073741824, 7, 5, self.posX >> 8, self.posY >> 8, self.commandParam + 1, 0);
                                                }
                                                if (Actor.companion.animId == 56 && Actor.companion.animFinished) {
                                                    Actor.companion.setAnim(50, 0);
                                                }
                                                // Once the platform has stopped the boss (speedY 0)
                                                // and animation 12 has ended, the boss leaves
                                                // downward in state 33 with the companion following
                                                // at 2560. If instead the player touches it while
                                                // showing animation 6, it plays 36 with an effect
                                                // and then enters state 34.
                                                if (self.speedY == 0) {
                                                    if (self.animId == 12) {
                                                        if (self.animFinished) {
                                                            self.state = 33;
                                                            self.setAnim(10, 0);
                                                            self.speedY = 2048;
                                                            self.speedX = 0;
                                                            Actor.companion.setAnim(38, 0);
                                                            Actor.companion.speedY = 0;
                                                            Actor.companion.speedX = 2560;
                                                            break bossPhase;
                                                        }
                                                    }
                                                    if (self.collides(self, Actor.localActor) && Actor.localActor.animId == 6) {
                                                        self.setAnim(36, 128);
                                                        spawnEffect(1073741824, 7, 5, self.posX >> 8, self.posY >> 8, self.commandParam + 1, 0);
                                                    }
                                                    if (self.animId == 36) {
                                                        if (self.animFinished) {
                                                            self.state = 34;
                                                            self.setAnim(10, 0);
                                                            self.speedX = 0;
                                                            self.speedY = 0;
                                                        }
                                                    }
                                                }
                                                break bossPhase;
                                            }
                                        case 33:
                                            self.posX += self.speedX;
                                            self.posY += self.speedY;
                                            Actor.companion.posX += Actor.companion.speedX;
                                            Actor.companion.posY += Actor.companion.speedY;
                                            // State 33 turns horizontal at y 15360 or more and
                                            // resets for the next cycle once it leaves the level
                                            // bounds, as state 26 does.
                                            if (self.posY >= 15360) {
                                                self.speedX = 2560;
                                                self.speedY = 0;
                                            }
                                            if (!self.collidesRect(self, World.levelBounds)) {
                                                self.state = 13;
                                                self.params[10] = 27;
                                                self.setAnim(35, 0);
                                                self.posY = 50176;
                                                self.posX = self.params[21] + self.params[22] >> 1;
                                                if ((self.drawFlags & 1) != 0) {
                                                    self.drawFlags ^= 1;
                                                }
                                            }
                                            break bossPhase;
                                        case 34:
                                            self.posX += self.speedX;
                                            self.posY += self.speedY;
                                            // State 34 falls with gravity 1024 per tick. Touching
                                            // the companion puts it in state 5 with animation 57,
                                            // which the type-60 case turns into boss state 12;
                                            // landing stops the boss.
                                            self.speedY += 1024;
                                            if (self.collides(self, Actor.companion)) {
                                                Actor.companion.state = 5;
                                                Actor.companion.setAnim(57, 128);
                                                spawnEffect(49, 21, 0, Actor.companion.posX >> 8, Actor.companion.posY >> 8, 30, 0);
                                            }
                                            self.resolveCollision();
                                            if (self.isOnGround()) {
                                                self.speedX = 0;
                                                self.speedY = 0;
                                            }
                                            break bossPhase;
                                        default:
                                            break bossPhase;
                                    }
                                }
                            case 28:
                                // State 28 keeps the boss on the anchor midpoint at y 48640. It
                                // spawns a type-58 minion with params[1] = -1 at the cursor
                                // params[24] whenever World.frameCounter is a multiple of 5 and
                                // the cursor is below 1024000.
                                self.posX = self.params[21] + self.params[22] >> 1;
                                self.posY = 48640;
                                if (World.frameCounter % 5 == 0 && self.params[24] < 1024000) {
                                    short[] spawnArgs;
                                    (spawnArgs = new short[2])[0] = 18;
                                    spawnArgs[1] = -1;
                                    Actor minion;
                                    (minion = spawnObject(58, 30, self.params[24] >> 8, 0, spawnArgs)).activate();
                                    minion.variant = 82;
                                }
                                // The cursor advances 2048 every tick, e.g. from 51200 it reaches
                                // 1024000 after 475 ticks and spawning stops.
                                self.params[24] += 2048;
                                // A standing player pulls a cursor that is left of the level's
                                // left edge up to that edge.
                                if (Actor.localActor.speedX == 0 && self.params[24] < World.levelBounds[0]) {
                                    self.params[24] = World.levelBounds[0];
                                }
                                // The phase ends when a camera zone exists again, and the boss
                                // goes to state 1.
                                if (World.cameraZone != null) {
                                    self.state = 13;
                                    self.params[10] = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        // Both actors get commandParam 19 on every unpaused tick, so the effect
                        // spawns above pass 20.
                        self.commandParam = 19;
                        Actor.companion.commandParam = 19;
                    }
                    return;
                }
            // Type 56 has no behaviour of its own.
            case 56:
                return;
            case 58:
                {
                    Actor self = this;
                    // Minions call the player's hit on contact in every state.
                    if (collides(self, Actor.localActor)) {
                        Actor.localActor.hit(self, 0);
                    }
                    switch (self.state) {
                        case 1:
                            // params[1] is the minion's triple in routePoints, or -1 for the
                            // free-falling ones from boss state 28. Slotted minions wait in state
                            // 2 until the boss reaches state 4.
                            if (self.params[1] != -1) {
                                self.state = 2;
                                break dispatch;
                            }
                            self.state = 4;
                            break dispatch;
                        case 2:
                            if (Actor.bossSprite.state == 4) {
                                self.state = 4;
                                break dispatch;
                            }
                            break;
                        case 4:
                            // The fall starts with animation params[0] and drawFlags bit 0x800000
                            // cleared, at 6144 per tick straight down, with a sound.
                            self.setAnim(self.params[0], 0);
                            self.drawFlags &= ~0x800000;
                            self.speedX = 0;
                            self.speedY = 6144;
                            self.state = 8;
                            World.playSound(1, -1, false);
                            break dispatch;
                        case 8:
                            self.posY += self.speedY;
                            self.posX += self.speedX;
                            if (self.params[1] != -1) {
                                // A slotted minion stops at the y stored in its triple, with
                                // animation 24 and a type-49 effect; a free one stops when
                                // resolveCollision and isOnGround report ground.
                                if (self.posY >= routePoints[3 * self.params[1] + 1]) {
                                    self.state = 16;
                                    self.setAnim(24, 128);
                                    self.posY = routePoints[3 * self.params[1] + 1];
                                    spawnEffect(49, 21, 0, self.posX >> 8, self.posY >> 8, 30, 0);
                                    break dispatch;
                                }
                                break;
                            }
                            self.resolveCollision();
                            if (self.isOnGround()) {
                                self.state = 16;
                                self.setAnim(24, 128);
                                self.speedX = 0;
                                self.speedY = 0;
                                spawnEffect(49, 21, 0, self.posX >> 8, self.posY >> 8, 30, 0);
                                break dispatch;
                            }
                            break;
                        case 16:
                            {
                                // The end of animation 24 leads to state 32 for both kinds.
                                if (self.animId == 24) {
                                    if (self.animFinished) {
                                        self.state = 32;
                                        if (self.params[1] == -1) {
                                            short[] spawnArgs;
                                            (spawnArgs = new short[3])[0] = 0;
                                            spawnArgs[1] = 3;
                                            spawnArgs[2] = 0;
                                            break dispatch;
                                        }
                                    }
                                }
                                break;
                            }
                        case 32:
                            {
                                // Free minions then remove themselves. Slotted ones park in state
                                // 64 at 0, 0 with bit 0x800000 set, and the last of the five to
                                // park sends the boss to state 5 and removes them all.
                                if (self.params[1] == -1) {
                                    World.remove(self);
                                    break dispatch;
                                }
                                self.state = 64;
                                self.drawFlags |= 0x800000;
                                self.posX = 0;
                                self.posY = 0;
                                int allLanded = 1;
                                // minions must still hold the five actors from boss state 17 here,
                                // since each entry is read without a null check.
                                for (int idx = 0; idx < 5; idx++) {
                                    if (minions[idx].state != 64) {
                                        allLanded = 0;
                                        break;
                                    }
                                }
                                if (allLanded != 0) {
                                    Actor.bossSprite.state = 5;
                                    for (int idx = 0; idx < 5; idx++) {
                                        World.remove(minions[idx]);
                                    }
                                    minions = null;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 59:
                {
                    Actor self = this;
                    switch (this.state) {
                        case 1:
                            self.state = 2;
                            break dispatch;
                        case 2:
                            // The minion waits in state 2 until the boss is in state 25.
                            if (Actor.bossSprite.state == 25) {
                                self.state = 4;
                                break dispatch;
                            }
                            break;
                        case 4:
                            self.setAnim(self.params[0], 0);
                            self.drawFlags &= ~0x800000;
                            // params[1] = 0 moves right at 2048 per tick, any other value left.
                            self.speedX = 2048 * (self.params[1] == 0 ? 1 : -1);
                            self.speedY = 0;
                            self.state = 8;
                            break dispatch;
                        case 8:
                            self.posY += self.speedY;
                            self.posX += self.speedX;
                            if (self.collides(self, Actor.localActor)) {
                                Actor.localActor.hit(self, 0);
                            }
                            // animFrame2 is tested before its increment, so the run lasts 17 ticks
                            // from 0, or ends early once the minion leaves the camera zone's
                            // bounds.
                            if (self.animFrame2++ > 15) {
                                self.state = 32;
                                break dispatch;
                            }
                            if (World.cameraZone != null && !self.collidesRect(self, World.cameraZone.bounds)) {
                                self.state = 32;
                                break dispatch;
                            }
                            break;
                        case 32:
                            // Cleanup stops the minion, resets animFrame2, sets bit 0x800000 and
                            // removes it.
                            self.state = 64;
                            self.drawFlags |= 0x800000;
                            self.speedX = 0;
                            self.speedY = 0;
                            self.animFrame2 = 0;
                            World.remove(self);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 60:
                {
                    Actor self = this;
                    companionState: switch (this.state) {
                        case 0:
                            // State 1 waits for an order: while params[1] is -1 drawFlags bit
                            // 0x800000 stays set; any other value becomes the state and params[1]
                            // returns to -1. The boss queues orders 2 and 3 this way.
                            self.state = 1;
                            break dispatch;
                        case 1:
                            if (self.params[1] == -1) {
                                self.drawFlags |= 0x800000;
                                break dispatch;
                            }
                            self.drawFlags &= ~0x800000;
                            self.state = self.params[1];
                            self.params[1] = -1;
                            break dispatch;
                        case 2:
                            // State 2 follows the boss's x.
                            self.posX = Actor.bossSprite.posX;
                            break dispatch;
                        case 3:
                            // State 3 acts according to the boss's current state.
                            switch (Actor.bossSprite.state) {
                                case 23:
                                    // During the boss's swoop the companion moves and steers:
                                    // beyond 12800 from the boss it turns back at 1280, and inside
                                    // that it sets speedX in proportion to the gap, e.g. 640 for a
                                    // gap of 6400.
                                    self.posX += self.speedX;
                                    if (self.posX < Actor.bossSprite.posX - 12800) {
                                        self.speedX = 1280;
                                        break companionState;
                                    }
                                    if (self.posX > Actor.bossSprite.posX + 12800) {
                                        self.speedX = -1280;
                                        break companionState;
                                    }
                                    self.speedX = (Actor.bossSprite.posX - self.posX) * 1280 / 12800;
                                    break companionState;
                                case 24:
                                    break companionState;
                                case 25:
                                    // While the boss is landed and params[25] is 0, the companion
                                    // descends 512 per tick to y 34560, then stops and switches
                                    // from animation 15 or 37 to 49.
                                    if (Actor.bossSprite.params[25] == 0) {
                                        if (self.posY < 34560) {
                                            self.posY += 512;
                                            self.posX += self.speedX;
                                        } else {
                                            self.posY = 34560;
                                            if (self.animId != 15) {
                                                if (self.animId == 37) {
                                                    self.setAnim(49, 0);
                                                }
                                            } else {
                                                self.setAnim(49, 0);
                                            }
                                            self.speedY = 0;
                                            self.speedX = 0;
                                        }
                                        // A player touching it during its carry animation or 49
                                        // triggers the boss's hit with the player and an effect 4
                                        // units lower.
                                        int carryAnim = Actor.bossSprite.params[1] > 3 ? 15 : 37;
                                        hitCheck: {
                                            if (self.collides(self, Actor.localActor)) {
                                                if (self.animId != carryAnim) {
                                                    if (self.animId != 49) {
                                                        break hitCheck;
                                                    }
                                                }
                                                Actor.bossSprite.hit(Actor.localActor, 0);
                                                spawnEffect(1073741824, 7, 5, self.posX >> 8, (self.posY >> 8) + 4, self.commandParam + 1, 0);
                                            }
                                        }
                                        // When animation 19 or 39 ends, the carry resumes: the
                                        // boss goes to state 26 and rises at 2048, flags2 bits
                                        // 0x181 are cleared, the player's owner is cleared, and
                                        // the companion enters state 4 at 2560.
                                        if (self.animId != 19) {
                                            if (self.animId != 39) {
                                                break dispatch;
                                            }
                                        }
                                        if (self.animFinished) {
                                            self.setAnim(carryAnim, 0);
                                            Actor.bossSprite.setAnim(10, 0);
                                            Actor.bossSprite.state = 26;
                                            Actor.bossSprite.flags2 &= ~0x181;
                                            Actor.localActor.owner = null;
                                            self.speedX = 2560;
                                            self.speedY = 0;
                                            Actor.bossSprite.speedX = 0;
                                            Actor.bossSprite.speedY = -2048;
                                            self.state = 4;
                                            break companionState;
                                        }
                                        break dispatch;
                                    }
                                    // With params[25] set the companion acts as a solid block. A
                                    // player within its width has speedY reversed and is placed
                                    // under its bottom edge; otherwise speedX is reversed and the
                                    // player is pushed out past the side they overlap.
                                    if (self.collides(self, Actor.localActor)) {
                                        if (Actor.localActor.posX + Actor.localActor.bounds[0] >= self.posX + self.bounds[0]
                                                && Actor.localActor.posX + Actor.localActor.bounds[2] <= self.posX + self.bounds[2]) {
                                            Actor.localActor.speedY = -Actor.localActor.speedY;
                                            Actor.localActor.posY = self.posY + self.bounds[3] - Actor.localActor.bounds[1];
                                        } else {
                                            Actor.localActor.speedX = -Actor.localActor.speedX;
                                            if (Actor.localActor.posX + Actor.localActor.bounds[0] < self.posX + self.bounds[0]) {
                                                Actor.localActor.posX = self.posX + self.bounds[0] - Actor.localActor.bounds[2];
                                            }
                                            if (Actor.localActor.posX + Actor.localActor.bounds[2] > self.posX + self.bounds[2]) {
                                                Actor.localActor.posX = self.posX + self.bounds[2] - Actor.localActor.bounds[0];
                                                break companionState;
                                            }
                                        }
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                        case 5:
                            {
                                // State 5 waits for animation 57 to end, then sets the boss to
                                // state 12.
                                if (self.animId == 57) {
                                    if (self.animFinished) {
                                        Actor.bossSprite.state = 12;
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 61:
                {
                    Actor self = this;
                    // After updateFixed the actor is pinned to the scrolled view: x is params[2]
                    // less the scaled scroll plus the scroll, clamped as the boss anchors are, and
                    // y is params[3] plus scrollY. Both sums are shifted to fixed point after the
                    // additions.
                    updateFixed();
                    if (World.scrollX * World.parallaxScale / World.parallaxDiv > World.parallaxScale * 20 - World.screenWidth) {
                        self.posX = self.params[2] - (World.parallaxScale * 20 - World.screenWidth) + World.scrollX << 8;
                        int baseY = self.params[3];
                        self.posY = baseY - 0 / World.parallaxDivY + World.scrollY << 8;
                        break;
                    }
                    self.posX = self.params[2] - World.scrollX * World.parallaxScale / World.parallaxDiv + World.scrollX << 8;
                    int baseY = self.params[3];
                    self.posY = baseY - 0 / World.parallaxDivY + World.scrollY << 8;
                    return;
                }
            case 62:
                {
                    Actor self = this;
                    platformState: switch (this.state) {
                        case 0:
                            // params[1] picks the platform kind: 0 pulls the boss in once it is in
                            // state 32, and 1 puts the boss into state 32 when the player touches
                            // it.
                            self.setAnim(self.params[1], 0);
                            self.state = 1;
                            break dispatch;
                        case 1:
                            switch (self.params[1]) {
                                case 0:
                                    if (Actor.bossSprite.state == 32) {
                                        self.state = 2;
                                        // The boss is launched upward at 3072 with a speedX that
                                        // keeps the same dx to dy ratio, so it heads straight for
                                        // the platform; within 3840 horizontally it rises straight
                                        // up. E.g. dx 7680 and dy -15360 give 1536.
                                        Actor.bossSprite.speedY = -3072;
                                        if (Actor.bossSprite.posX >= self.posX - 3840 && Actor.bossSprite.posX <= self.posX + 3840) {
                                            Actor.bossSprite.speedX = 0;
                                        } else {
                                            Actor.bossSprite.speedX = (self.posX - Actor.bossSprite.posX) * Actor.bossSprite.speedY
                                                    / (self.posY - Actor.bossSprite.posY);
                                        }
                                        Actor.bossSprite.flags2 &= ~0x181;
                                        break platformState;
                                    }
                                    break dispatch;
                                case 1:
                                    if (self.collides(self, Actor.localActor)) {
                                        // This applies only while the platform shows animation 1
                                        // and the boss is in state 25; animation 2 then plays
                                        // once.
                                        if (self.animId == 1 && Actor.bossSprite.state == 25) {
                                            Actor.bossSprite.state = 32;
                                            self.setAnim(2, 128);
                                            self.state = 2;
                                            Actor.bossSprite.setAnim(10, 0);
                                        }
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                        case 2:
                            switch (self.params[1]) {
                                case 0:
                                    {
                                        // The boss stops on touching this platform while still
                                        // moving; animation 12 starts and the camera zone is
                                        // removed.
                                        if (Actor.bossSprite.state == 32 && self.collides(self, Actor.bossSprite) && Actor.bossSprite.speedY != 0) {
                                            Actor.bossSprite.speedX = 0;
                                            Actor.bossSprite.speedY = 0;
                                            World.remove(World.cameraZone);
                                            Actor.bossSprite.setAnim(12, 128);
                                        }
                                        // When the boss moves on to state 33 both platform kinds
                                        // return to state 1.
                                        if (Actor.bossSprite.state == 33) {
                                            self.state = 1;
                                        }
                                        // While the boss is in state 32, the companion is nudged
                                        // 1280 per tick toward the platform's x until within 2560
                                        // of it, unless it shows animation 56.
                                        if (Actor.bossSprite.state == 32 && Actor.companion.animId != 56) {
                                            if (Actor.companion.posX < self.posX - 2560) {
                                                Actor.companion.posX += 1280;
                                            }
                                            if (Actor.companion.posX > self.posX + 2560) {
                                                Actor.companion.posX -= 1280;
                                                break dispatch;
                                            }
                                        }
                                        break platformState;
                                    }
                                case 1:
                                    if (Actor.bossSprite.state == 33) {
                                        self.state = 1;
                                        self.setAnim(1, 0);
                                    }
                                    break platformState;
                                default:
                                    break platformState;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 63:
                {
                    Actor self = this;
                    switch (this.state) {
                        case 0:
                            self.setAnim(1, 0);
                            self.state = 1;
                            break dispatch;
                        case 1:
                            {
                                if (self.animFinished) {
                                    // Each cycle spawns one type-64 shot at this x from the top of
                                    // the level, with this actor's y in whole units as its only
                                    // argument, but only while World.resources[4] is not null.
                                    if (World.resources[4] != null) {
                                        short[] spawnArgs;
                                        (spawnArgs = new short[1])[0] = (short) (self.posY >> 8);
                                        Actor shot;
                                        (shot = spawnObject(64, 4, self.posX >> 8, World.levelBounds[1] >> 8, spawnArgs)).activate();
                                    }
                                    // params[0] counts the cycles: while it stays above 0 the
                                    // marker jumps to the player and starts again, so a starting
                                    // value of 3 gives three drops.
                                    self.params[0]--;
                                    if (self.params[0] > 0) {
                                        self.posX = Actor.localActor.posX;
                                        self.posY = Actor.localActor.posY;
                                        self.state = 0;
                                        break dispatch;
                                    }
                                    World.remove(self);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 64:
                {
                    Actor self = this;
                    switch (this.state) {
                        case 0:
                            self.setAnim(99, 14);
                            self.state = 1;
                            break dispatch;
                        case 1:
                            {
                                // The shot falls 6144 per tick until it touches the player or
                                // reaches params[0] shifted to fixed point, then leaves a type-49
                                // effect and removes itself.
                                self.posY += 6144;
                                if (!self.collides(self, Actor.localActor) && self.posY < self.params[0] << 8) {
                                    break;
                                }
                                spawnEffect(49, 21, 0, self.posX >> 8, self.posY >> 8, 30, 0);
                                World.remove(self);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 65:
                {
                    Actor self = this;
                    // Contact and resolveCollision run every tick, before the state step.
                    if (collides(self, Actor.localActor)) {
                        Actor.localActor.hit(self, 0);
                    }
                    self.resolveCollision();
                    switch (self.state) {
                        case 0:
                            {
                                if (self.animFinished) {
                                    self.setAnim(9, 6);
                                    self.state = 1;
                                    // The hop starts upward at 3840 and loses 768 per tick, since
                                    // y is reduced by speedY: it rises 3840, 3072, 2304, 1536 and
                                    // 768, 11520 in all, before it starts to fall.
                                    self.speedY = 3840;
                                    break dispatch;
                                }
                                break;
                            }
                        case 1:
                            self.posX += self.speedX;
                            self.posY -= self.speedY;
                            self.speedY -= 768;
                            // Landing plays animation 10, and once that ends the actor is removed
                            // through state 4.
                            if (self.isOnGround()) {
                                self.setAnim(10, 0);
                                self.state = 2;
                                break dispatch;
                            }
                            break;
                        case 2:
                            {
                                if (self.animFinished) {
                                    self.state = 4;
                                    break dispatch;
                                }
                                break;
                            }
                        case 3:
                            // State 3 slides at speedX while it stays inside World.levelBounds and
                            // off the ground, then is removed.
                            self.posX += self.speedX;
                            if (pointInRect(self.posX, self.posY, World.levelBounds) && !self.isOnGround()) {
                                break;
                            }
                            self.state = 4;
                            break dispatch;
                        case 4:
                            World.remove(self);
                            break;
                        case 5:
                            break dispatch;
                        default:
                            break;
                    }
                    return;
                }
            case 65537:
                {
                    // Spring that launches the player along its parameters.
                    Actor self = this;
                    // params[6] = 1 resets the spring to its idle animation params[0] and disarms
                    // it.
                    if (params[6] == 1) {
                        self.setAnim(self.params[0], 0);
                        self.params[6] = 0;
                        self.params[7] = 0;
                    }
                    if (self.sprite != null) {
                        int anim = Math.max(self.animId, 0);
                        int frame = Math.max(self.getFrame(), 0);
                        // The box comes from the sprite's last hitbox on the current frame, with
                        // animation and frame floored at 0. The additions turn the third and
                        // fourth values into right and bottom edges, and the shifts put the box in
                        // fixed point relative to posX and posY.
                        self.sprite.getBox(anim, frame,
                                self.sprite.boxCount(self.sprite.frameId(Math.max(self.animId, 0), Math.max(self.getFrame(), 0))) - 1,
                                self.bounds, self.drawFlags);
                        self.bounds[2] += self.bounds[0];
                        self.bounds[3] += self.bounds[1];
                        self.bounds[0] <<= 8;
                        self.bounds[2] <<= 8;
                        self.bounds[1] <<= 8;
                        self.bounds[3] <<= 8;
                    }
                    // centerX and centerY are the box centre relative to posX and posY, taken
                    // before the per-box loop changes bounds.
                    int centerX = self.bounds[0] + self.bounds[2] >> 1;
                    int centerY = self.bounds[1] + self.bounds[3] >> 1;
                    if (self.collides(Actor.localActor, self)) {
                        // params[7] arms the spring: it becomes 1 on any tick without contact and
                        // 0 on a launch, so the player must leave before the spring fires again.
                        if (self.params[7] == 1) {
                            int boxTotal = self.sprite.boxCount(self.sprite.frameId(Math.max(self.animId, 0), Math.max(self.getFrame(), 0)));
                            // Each hitbox is selected in turn. Before the touch test, a player
                            // whose step this tick would carry them through the box from above,
                            // below or either side is moved to its middle on that axis.
                            for (int box = 0; box < boxTotal; box++) {
                                self.selectBox(box);
                                if (Actor.localActor.speedY > 0 && (Actor.localActor.posY < self.posY + self.bounds[1]
                                        || Actor.localActor.posY - Actor.localActor.speedY < self.posY + self.bounds[1])) {
                                    if (Actor.localActor.posY + Actor.localActor.speedY > self.posY + self.bounds[3]) {
                                        Actor.localActor.posY = self.posY + (self.bounds[1] + self.bounds[3] >> 1);
                                    }
                                } else if (Actor.localActor.speedY < 0 && Actor.localActor.posY > self.posY + self.bounds[3]
                                        && Actor.localActor.posY + Actor.localActor.speedY < self.posY + self.bounds[1]) {
                                    Actor.localActor.posY = self.posY + (self.bounds[1] + self.bounds[3] >> 1);
                                }
                                if (Actor.localActor.speedX > 0 && Actor.localActor.posX < self.posX + self.bounds[0]) {
                                    if (Actor.localActor.posX + Actor.localActor.speedX > self.posX + self.bounds[2]) {
                                        Actor.localActor.posX = self.posX + (self.bounds[0] + self.bounds[2] >> 1);
                                    }
                                } else if (Actor.localActor.speedX < 0 && Actor.localActor.posX > self.posX + self.bounds[2]
                                        && Actor.localActor.posX + Actor.localActor.speedX < self.posX + self.bounds[0]) {
                                    Actor.localActor.posX = self.posX + (self.bounds[0] + self.bounds[2] >> 1);
                                }
                                if (touches(Actor.localActor, self)) {
                                    // params[0], the idle animation, also decides where the player
                                    // is placed before the launch: the box centre, the spring
                                    // centre, a side, or a corner. Values not listed leave the
                                    // player where they are.
                                    switch (self.params[0]) {
                                        case 1:
                                        case 3:
                                        case 5:
                                        case 7:
                                            Actor.localActor.posX = self.posX + centerX;
                                            Actor.localActor.posY = self.posY + centerY;
                                            break;
                                        case 2:
                                            Actor.localActor.posY = self.posY + self.bounds[1];
                                            break;
                                        case 16:
                                        case 20:
                                        case 40:
                                        case 44:
                                        case 57:
                                        case 61:
                                            // For side-launching kinds, refresh() is called on a
                                            // player whose facing is against params[1]'s
                                            // direction.
                                            if ((Actor.localActor.drawFlags & 1) == 0 && self.params[1] < 0
                                                    || (Actor.localActor.drawFlags & 1) != 0 && self.params[1] > 0) {
                                                Actor.localActor.refresh();
                                            }
                                            // When springLock is -1, the player's state is not 0
                                            // and containsPlayer() is false, the player is lifted
                                            // 5120 and given mode 16, animation 9 and speedY
                                            // 20480. Their physics and update then run repeatedly
                                            // in this tick until they leave state 16 or speedY is
                                            // no longer positive, and their animation is restored.
                                            if (Player.springLock == -1) {
                                                Player player = Actor.localActor;
                                                if (player.state != 0 && !player.containsPlayer()) {
                                                    int savedAnim = player.animId;
                                                    player.posY -= 5120;
                                                    player.setMode(16, 0);
                                                    player.setAnim(9, 0);
                                                    player.speedY = 20480;
                                                    while (player.state == 16 && player.speedY > 0) {
                                                        player.applyPhysics();
                                                        player.update();
                                                    }
                                                    player.setAnim(savedAnim, 0);
                                                }
                                            }
                                            // The player is then set 2560 beyond the side of the
                                            // box that params[1] points to.
                                            if (self.params[1] > 0) {
                                                Actor.localActor.posX = self.posX + self.bounds[2] + 2560;
                                                break;
                                            }
                                            if (self.params[1] < 0) {
                                                Actor.localActor.posX = self.posX + self.bounds[0] - 2560;
                                            }
                                            break;
                                        case 17:
                                        case 58:
                                            Actor.localActor.posX = self.posX + self.bounds[2];
                                            Actor.localActor.posY = self.posY + self.bounds[1];
                                            break;
                                        case 18:
                                        case 59:
                                            Actor.localActor.posX = self.posX + (self.bounds[0] + self.bounds[2] >> 1);
                                            Actor.localActor.posY = self.posY + self.bounds[1];
                                            break;
                                        case 19:
                                        case 60:
                                            Actor.localActor.posX = self.posX + self.bounds[0];
                                            Actor.localActor.posY = self.posY + self.bounds[1];
                                            break;
                                        case 21:
                                        case 62:
                                            Actor.localActor.posX = self.posX + self.bounds[0];
                                            Actor.localActor.posY = self.posY + self.bounds[3];
                                            break;
                                        case 22:
                                        case 63:
                                            Actor.localActor.posX = self.posX + (self.bounds[0] + self.bounds[2] >> 1);
                                            Actor.localActor.posY = self.posY + self.bounds[1];
                                            break;
                                        case 23:
                                        case 64:
                                            Actor.localActor.posX = self.posX + self.bounds[2];
                                            Actor.localActor.posY = self.posY + self.bounds[3];
                                            break;
                                        case 32:
                                        case 33:
                                        case 34:
                                        case 35:
                                        case 36:
                                        case 37:
                                        case 38:
                                        case 39:
                                            Actor.localActor.posX = self.posX + (self.bounds[0] + self.bounds[2] >> 1);
                                            Actor.localActor.posY = self.posY + (self.bounds[1] + self.bounds[3] >> 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Launch speed is params[1] and params[2] shifted to fixed
                                    // point. A purely horizontal launch plays tone 4242 to the
                                    // right and 8776 to the left.
                                    Actor.localActor.speedX = self.params[1] << 8;
                                    Actor.localActor.speedY = self.params[2] << 8;
                                    if (Actor.localActor.speedY == 0) {
                                        if (Actor.localActor.speedX > 0) {
                                            World.playTone(4242);
                                        } else if (Actor.localActor.speedX < 0) {
                                            World.playTone(8776);
                                        }
                                    }
                                    // Mode 16 receives flags, 256 when params[8] is 1 plus 0xc0
                                    // when params[9] is 1, and clears the player's low drawFlags
                                    // bit; other modes get no flags.
                                    if (self.params[5] == 16) {
                                        int modeFlags = 0;
                                        if (self.params[8] == 1) {
                                            modeFlags = 256;
                                        }
                                        if (self.params[9] == 1) {
                                            modeFlags |= 0xc0;
                                        }
                                        Actor.localActor.setMode(self.params[5], modeFlags);
                                        if ((Actor.localActor.drawFlags & 1) != 0) {
                                            Actor.localActor.drawFlags ^= 1;
                                        }
                                    } else {
                                        Actor.localActor.setMode(self.params[5], 0);
                                    }
                                    // The player plays params[3] and the spring params[4]; the
                                    // spring disarms and springLock returns to -1.
                                    Actor.localActor.setAnim(self.params[3], 6);
                                    self.setAnim(self.params[4], 4096);
                                    self.params[7] = 0;
                                    Player.springLock = -1;
                                    World.playSound(1, -1, false);
                                    // A player riding a type-45 actor is dropped from it the same
                                    // way that case ends its own ride.
                                    if (Actor.localActor.owner != null && Actor.localActor.owner.type == 45) {
                                        Actor.localActor.owner.setAnim(2, 0);
                                        Actor.localActor.owner.state = 8;
                                        Player.endScript();
                                        Actor.localActor.owner = null;
                                    }
                                    // Only the first hitbox that touches launches the player; the
                                    // loop stops there.
                                    break;
                                }
                            }
                        }
                    } else {
                        self.params[7] = 1;
                    }
                    // Any other animation goes back to idle once it ends.
                    if (self.animFinished) {
                        if (self.animId != self.params[0]) {
                            self.setAnim(self.params[0], 0);
                        }
                    }
                    return;
                }
            case 65538:
                {
                    Actor self = this;
                    switch (this.state) {
                        case 0:
                            self.setAnim(self.params[1], 0);
                            self.state = 1;
                            // flags2 bit 0x40000 is set on entry, the bit type 65542 also uses.
                            self.flags2 |= 0x40000;
                            break dispatch;
                        // The player's box goes into tempRect from index 0, and spansOverlap
                        // compares it with the box at index 4 after computeBounds(4). The actor's
                        // hit is called with the player while the player is attacking or this
                        // actor isStunned().
                        case 1:
                            {
                                ((Actor) Actor.localActor).getBounds(tempRect);
                                self.computeBounds(4);
                                if (spansOverlap(tempRect, 0, tempRect, 4) && (isPlayerAttacking() || self.isStunned())) {
                                    self.hit(Actor.localActor, 0);
                                    break dispatch;
                                }
                                // A boss touching it also calls its hit.
                                if (Actor.bossSprite != null && self.collides(self, Actor.bossSprite)) {
                                    self.hit(Actor.bossSprite, 0);
                                    break dispatch;
                                }
                                // After animation params[1] + 1 ends it moves to state 3 with
                                // animation 6; when a boss is present it removes itself instead.
                                if (self.animFinished) {
                                    if (self.animId == self.params[1] + 1) {
                                        self.state = 3;
                                        self.setAnim(6, 0);
                                        if (Actor.bossSprite != null) {
                                            World.remove(self);
                                            break dispatch;
                                        }
                                    }
                                }
                                break;
                            }
                        case 3:
                            // State 3 waits until the actor's position leaves World.triggerArea,
                            // then starts over from state 0.
                            if (!pointInRect(self.posX, self.posY, World.triggerArea)) {
                                self.state = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 65539:
                {
                    Actor self = this;
                    bossState: switch (this.state) {
                        case 0:
                            {
                                // Intro: once animation 4 ends, params[1] is set to 8 and the boss
                                // is placed at 62464, 6400 with drawFlags bits 0x40000000 and
                                // 0x80000000, then sent to state 1. State 13 here only copies
                                // params[10] into state and calls refresh(), so the new state runs
                                // next tick.
                                self.setAnim(4, 128);
                                if (self.animId == 4) {
                                    if (self.animFinished) {
                                        self.params[1] = 8;
                                        self.state = 13;
                                        self.params[10] = 1;
                                        self.posX = 62464;
                                        self.posY = 6400;
                                        self.drawFlags |= 0x40000000;
                                        self.drawFlags |= 0x80000000;
                                        break dispatch;
                                    }
                                }
                                break;
                            }
                        case 1:
                            {
                                // State 1 flies for 60 ticks with y reduced by speedY, at 2560
                                // while the player stands still and 4096 otherwise.
                                if (self.params[2] < 60) {
                                    self.posY -= self.speedY;
                                    self.posX += self.speedX;
                                    if (Actor.localActor.speedX == 0) {
                                        self.speedX = 2560;
                                    } else {
                                        self.speedX = 4096;
                                    }
                                    // speedX is rewritten as a positive value each tick, so the
                                    // negation is what moves the boss left while its low drawFlags
                                    // bit is set, and next tick's move uses the value left here.
                                    // Past the right edge it turns and heads left; at the left
                                    // edge only the bit flips, leaving the positive speed.
                                    if ((self.drawFlags & 1) == 0) {
                                        if (self.posX > World.levelBounds[2]) {
                                            self.drawFlags ^= 1;
                                            self.speedX = -self.speedX;
                                        }
                                    } else if (self.posX < World.levelBounds[0]) {
                                        self.drawFlags ^= 1;
                                    } else {
                                        self.speedX = -self.speedX;
                                    }
                                    self.params[2]++;
                                    break;
                                }
                                self.params[2] = 0;
                                self.state = 13;
                                self.params[10] = 2;
                                break dispatch;
                            }
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            {
                                switch (self.state) {
                                    case 2:
                                        {
                                            self.posY += self.speedY;
                                            self.posX += self.speedX;
                                            // State 2 homes on x params[7] at 2560 per tick,
                                            // turning as needed; within 3840 it snaps to
                                            // params[7], params[8], stops and plays animation 5.
                                            if (self.posX > self.params[7] + 3840) {
                                                if ((self.drawFlags & 1) == 0) {
                                                    self.drawFlags ^= 1;
                                                }
                                                self.speedX = -2560;
                                                break dispatch;
                                            }
                                            if (self.posX < self.params[7] - 3840) {
                                                if ((self.drawFlags & 1) != 0) {
                                                    self.drawFlags ^= 1;
                                                }
                                                self.speedX = 2560;
                                                break dispatch;
                                            }
                                            self.speedX = 0;
                                            self.speedY = 0;
                                            self.posX = self.params[7];
                                            self.posY = self.params[8];
                                            self.state = 3;
                                            self.setAnim(5, 128);
                                            break bossState;
                                        }
                                    case 3:
                                        {
                                            if (self.animId == 5) {
                                                if (self.animFinished) {
                                                    // When 5 ends the beam attack starts: params[5],
                                                    // params[6] are the beam origin, 16640 below the
                                                    // snap point. params[29] is 0 if the player is left
                                                    // of the boss. The beam end params[16], params[17]
                                                    // starts at the zone's left or right edge 162 units
                                                    // below its top, or 117 when params[25] is 1; -1 in
                                                    // params[18] keeps the second beam off.
                                                    self.state = 4;
                                                    self.setAnim(6, 0);
                                                    self.params[20] = 1;
                                                    self.params[5] = self.params[7];
                                                    self.params[6] = self.params[8] + 16640;
                                                    if (Actor.localActor.posX < self.posX) {
                                                        self.params[29] = 0;
                                                    } else {
                                                        self.params[29] = 1;
                                                    }
                                                    if (self.params[29] == 0) {
                                                        self.params[16] = World.cameraZone.bounds[0] >> 8;
                                                        self.params[17] = (World.cameraZone.bounds[1] >> 8) + 222 - 60;
                                                        if (self.params[25] == 1) {
                                                            self.params[17] = (World.cameraZone.bounds[1] >> 8) + 222 - 105;
                                                        }
                                                        self.params[18] = -1;
                                                        self.params[19] = -1;
                                                        break bossState;
                                                    }
                                                    self.params[16] = World.cameraZone.bounds[2] >> 8;
                                                    self.params[17] = (World.cameraZone.bounds[1] >> 8) + 222 - 60;
                                                    if (self.params[25] == 1) {
                                                        self.params[17] = (World.cameraZone.bounds[1] >> 8) + 222 - 105;
                                                    }
                                                    self.params[18] = -1;
                                                    self.params[19] = -1;
                                                    break bossState;
                                                }
                                            }
                                            break dispatch;
                                        }
                                    case 4:
                                        {
                                            // Sweeps one or two beams across the arena.
                                            if (self.params[25] == 0) {
                                                // With params[25] 0 one beam lowers 6 per tick until
                                                // exactly 222 below the zone top, ten ticks from
                                                // 162. It then sweeps 10 per tick until three
                                                // quarters of the zone's params[5] from the left, or
                                                // one quarter coming from the right, and the attack
                                                // ends.
                                                switch (self.params[20]) {
                                                    case 1:
                                                        self.params[17] += 6;
                                                        if (self.params[17] == (World.cameraZone.bounds[1] >> 8) + 222) {
                                                            self.params[20] = 2;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (self.params[29] == 0) {
                                                            self.params[16] += 10;
                                                            if (self.params[16]
                                                                    >= (World.cameraZone.bounds[0] >> 8) + (World.cameraZone.params[5] * 3 >> 2)) {
                                                                self.state = 5;
                                                            }
                                                            break;
                                                        }
                                                        self.params[16] -= 10;
                                                        if (self.params[16] <= (World.cameraZone.bounds[0] >> 8) + (World.cameraZone.params[5] >> 2)) {
                                                            self.state = 5;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else if (self.params[25] == 1) {
                                                // With params[25] 1 the first beam moves 60 in from
                                                // its edge, lowers to 222 below the top, then sweeps
                                                // to the zone's centre; there the second beam starts
                                                // at the far edge, 117 below the top.
                                                switch (self.params[20]) {
                                                    case 1:
                                                        if (self.params[29] == 0) {
                                                            self.params[16] += 10;
                                                            if (self.params[16] >= (World.cameraZone.bounds[0] >> 8) + 60) {
                                                                self.params[20] = 2;
                                                            }
                                                            break;
                                                        }
                                                        if (self.params[29] == 1) {
                                                            self.params[16] -= 10;
                                                            if (self.params[16] <= (World.cameraZone.bounds[2] >> 8) - 60) {
                                                                self.params[20] = 2;
                                                            }
                                                        }
                                                        break;
                                                    case 2:
                                                        self.params[17] += 6;
                                                        if (self.params[17] >= (World.cameraZone.bounds[1] >> 8) + 222) {
                                                            self.params[20] = 3;
                                                        }
                                                        break;
                                                    case 3:
                                                        if (self.params[29] == 0) {
                                                            self.params[16] += 10;
                                                            if (self.params[16] >= World.cameraZone.bounds[0] + World.cameraZone.bounds[2] >> 8 >> 1) {
                                                                self.params[20] = 4;
                                                                self.params[18] = World.cameraZone.bounds[2] >> 8;
                                                                self.params[19] = (World.cameraZone.bounds[1] >> 8) + 222 - 105;
                                                            }
                                                            break;
                                                        }
                                                        if (self.params[29] == 1) {
                                                            self.params[16] -= 10;
                                                            if (self.params[16] <= World.cameraZone.bounds[0] + World.cameraZone.bounds[2] >> 8 >> 1) {
                                                                self.params[20] = 4;
                                                                self.params[18] = World.cameraZone.bounds[0] >> 8;
                                                                self.params[19] = (World.cameraZone.bounds[1] >> 8) + 222 - 105;
                                                            }
                                                        }
                                                        break;
                                                    // The second beam moves 60 in while the first keeps
                                                    // sweeping until 20 past the centre and is then
                                                    // switched off with -1. The second beam then lowers
                                                    // to 222 and sweeps until 60 past the centre on the
                                                    // first beam's starting side, ending the attack.
                                                    case 4:
                                                        if (self.params[29] == 0) {
                                                            self.params[18] -= 10;
                                                            if (self.params[18] <= (World.cameraZone.bounds[2] >> 8) - 60) {
                                                                self.params[20] = 5;
                                                            }
                                                            if (self.params[16]
                                                                    <= (World.cameraZone.bounds[0] + World.cameraZone.bounds[2] >> 8 >> 1) + 20) {
                                                                if (self.params[16] != -1) {
                                                                    self.params[16] += 10;
                                                                }
                                                                break;
                                                            }
                                                            self.params[16] = -1;
                                                            break;
                                                        }
                                                        if (self.params[29] == 1) {
                                                            self.params[18] += 10;
                                                            if (self.params[18] >= (World.cameraZone.bounds[0] >> 8) + 60) {
                                                                self.params[20] = 5;
                                                            }
                                                            if (self.params[16]
                                                                    >= (World.cameraZone.bounds[0] + World.cameraZone.bounds[2] >> 8 >> 1) - 20) {
                                                                if (self.params[16] != -1) {
                                                                    self.params[16] -= 10;
                                                                }
                                                                break;
                                                            }
                                                            self.params[16] = -1;
                                                        }
                                                        break;
                                                    case 5:
                                                        self.params[19] += 6;
                                                        if (self.params[19] >= (World.cameraZone.bounds[1] >> 8) + 222) {
                                                            self.params[20] = 6;
                                                        }
                                                        break;
                                                    case 6:
                                                        if (self.params[29] == 0) {
                                                            self.params[18] -= 10;
                                                            if (self.params[18]
                                                                    <= (World.cameraZone.bounds[0] + World.cameraZone.bounds[2] >> 8 >> 1) - 60) {
                                                                self.state = 5;
                                                            }
                                                            break;
                                                        }
                                                        if (self.params[29] == 1) {
                                                            self.params[18] += 10;
                                                            if (self.params[18]
                                                                    >= (World.cameraZone.bounds[0] + World.cameraZone.bounds[2] >> 8 >> 1) + 60) {
                                                                self.state = 5;
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Each active beam is a segment from the origin to its
                                            // end shifted to fixed point, tested against the
                                            // player's box given as x, y, width and height; a hit
                                            // ends this tick's check.
                                            if (self.params[16] != -1 && segmentHitsRect(self.params[5], self.params[6], self.params[16] << 8,
                                                    self.params[17] << 8, Actor.localActor.posX + Actor.localActor.bounds[0],
                                                    Actor.localActor.posY + Actor.localActor.bounds[1],
                                                    Actor.localActor.bounds[2] - Actor.localActor.bounds[0],
                                                    Actor.localActor.bounds[3] - Actor.localActor.bounds[1]) != 0) {
                                                Actor.localActor.hit(self, 0);
                                                break bossState;
                                            }
                                            if (self.params[18] != -1 && segmentHitsRect(self.params[5], self.params[6], self.params[18] << 8,
                                                    self.params[19] << 8, Actor.localActor.posX + Actor.localActor.bounds[0],
                                                    Actor.localActor.posY + Actor.localActor.bounds[1],
                                                    Actor.localActor.bounds[2] - Actor.localActor.bounds[0],
                                                    Actor.localActor.bounds[3] - Actor.localActor.bounds[1]) != 0) {
                                                Actor.localActor.hit(self, 0);
                                                break bossState;
                                            }
                                            break dispatch;
                                        }
                                    case 5:
                                        // State 5 passes params[10] = 27 through state 13.
                                        self.state = 13;
                                        self.params[10] = 27;
                                        break dispatch;
                                    default:
                                        break dispatch;
                                }
                            }
                        case 6:
                            {
                                // For 40 ticks the boss chases at 2048 along the line to the
                                // player, dx and dy scaled by 2048 over distance. The guard skips
                                // the division when the player is exactly on it, and vertical
                                // speed is zeroed once the boss is more than 15360 below the zone
                                // top. Then animation 7 and state 7.
                                if (self.params[9] < 40) {
                                    self.posY += self.speedY;
                                    self.posX += self.speedX;
                                    int dx = Actor.localActor.posX - self.posX;
                                    int dy = Actor.localActor.posY - self.posY;
                                    if (dx > 0 && (self.drawFlags & 1) != 0 || dx < 0 && (self.drawFlags & 1) == 0) {
                                        self.drawFlags ^= 1;
                                    }
                                    if (dx != 0 || dy != 0) {
                                        self.speedX = (dx << 11) / distance(dx, dy);
                                        self.speedY = (dy << 11) / distance(dx, dy);
                                    }
                                    if (self.posY > World.cameraZone.bounds[1] + 15360) {
                                        self.speedY = 0;
                                    }
                                } else {
                                    self.setAnim(7, 128);
                                    self.state = 7;
                                }
                                self.params[9]++;
                                break dispatch;
                            }
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            {
                                switch (self.state) {
                                    case 7:
                                        {
                                            if (self.animId == 7) {
                                                if (self.animFinished) {
                                                    // After animation 7 the boss drops at 2048 per tick,
                                                    // calling the player's hit on contact, and on
                                                    // landing plays animation 9 in state 10.
                                                    self.state = 8;
                                                    self.setAnim(8, 128);
                                                    self.speedX = 0;
                                                    self.speedY = 2048;
                                                    break bossState;
                                                }
                                            }
                                            break dispatch;
                                        }
                                    case 8:
                                        {
                                            self.posY += self.speedY;
                                            self.posX += self.speedX;
                                            self.updateBounds();
                                            if (self.collides(self, Actor.localActor)) {
                                                Actor.localActor.hit(self, 0);
                                            }
                                            self.resolveCollision();
                                            if (self.isOnGround()) {
                                                self.state = 10;
                                                self.setAnim(9, 128);
                                                self.speedX = 0;
                                                self.speedY = 0;
                                                break bossState;
                                            }
                                            break dispatch;
                                        }
                                    case 9:
                                        {
                                            // In state 9, contact calls the player's hit only
                                            // during animation 26 and only if the player isn't
                                            // showing 6. A player showing 6 calls the boss's hit
                                            // instead, while params[1] is 0 or more.
                                            if (self.collides(self, Actor.localActor) && Actor.localActor.animId != 6) {
                                                if (self.animId == 26) {
                                                    Actor.localActor.hit(self, 0);
                                                }
                                            }
                                            if (self.animId == 26 && self.params[1] >= 0 && self.collides(self, Actor.localActor)
                                                    && Actor.localActor.animId == 6) {
                                                self.hit(Actor.localActor, 0);
                                            }
                                            // The boss retreats into state 11 with animation 2,
                                            // rising at 2048, when animation 26 has used up
                                            // params[13] or animation 12 has finished, provided
                                            // params[1] is 0 or more. params[13] is tested before
                                            // it is decremented, so from 80 the retreat comes on
                                            // the 81st tick.
                                            retreatCheck: {
                                                if (self.animId != 26 || self.params[13] > 0) {
                                                    if (self.animId != 12) {
                                                        break retreatCheck;
                                                    }
                                                    if (!self.animFinished) {
                                                        break retreatCheck;
                                                    }
                                                }
                                                if (self.params[1] >= 0) {
                                                    self.state = 11;
                                                    self.setAnim(2, 128);
                                                    self.speedX = 0;
                                                    self.speedY = -2048;
                                                }
                                            }
                                            // params[1] at 0 or below sends the boss to state 12
                                            // with animation 13, and the level completes when that
                                            // ends.
                                            if (self.params[1] <= 0) {
                                                self.state = 12;
                                                self.setAnim(13, 128);
                                            }
                                            if (self.animId == 26) {
                                                self.params[13]--;
                                                break bossState;
                                            }
                                            break dispatch;
                                        }
                                    case 10:
                                        {
                                            if (self.collides(self, Actor.localActor)) {
                                                Actor.localActor.hit(self, 0);
                                            }
                                            if (self.animId == 9) {
                                                if (self.animFinished) {
                                                    self.state = 9;
                                                    self.setAnim(26, 0);
                                                    // Once animation 9 ends the boss enters state 9 with
                                                    // animation 26 and params[13] = 80.
                                                    self.params[13] = 80;
                                                    break bossState;
                                                }
                                            }
                                            break dispatch;
                                        }
                                    case 11:
                                        // State 11 rises and reverses the player's speedX on
                                        // contact; 6400 below the zone top it goes to state 27 via
                                        // 13.
                                        self.posY += self.speedY;
                                        self.posX += self.speedX;
                                        if (self.collides(self, Actor.localActor)) {
                                            Actor.localActor.speedX = -Actor.localActor.speedX;
                                        }
                                        if (self.posY <= World.cameraZone.bounds[1] + 6400) {
                                            self.state = 13;
                                            self.params[10] = 27;
                                        }
                                        break dispatch;
                                    default:
                                        break dispatch;
                                }
                            }
                        case 12:
                            {
                                if (self.animId == 13) {
                                    if (self.animFinished) {
                                        World.completeLevel();
                                    }
                                }
                                break;
                            }
                        case 13:
                            self.state = self.params[10];
                            self.refresh();
                            break dispatch;
                        case 14:
                        case 15:
                        case 16:
                            {
                                switch (self.state) {
                                    case 13:
                                        self.state = self.params[10];
                                        self.refresh();
                                        break;
                                    case 14:
                                        {
                                            // States 14 to 16 run while no camera zone exists: the
                                            // boss crosses the level, and each time it leaves a
                                            // side it waits 17 ticks just outside in state 16,
                                            // then comes back 512 faster. E.g. leaving left at
                                            // -2560 it returns at 3072, and leaving right at 2560
                                            // it returns at -3072.
                                            self.posY += self.speedY;
                                            self.posX += self.speedX;
                                            int lastSpeedX = self.speedX;
                                            if (self.posX + self.bounds[2] < 0) {
                                                self.posY = 66048;
                                                self.posX = -25600;
                                                self.state = 16;
                                                self.params[12] = 15;
                                                self.setAnim(11, 0);
                                                self.speedX = -(lastSpeedX - 512);
                                                if ((self.drawFlags & 1) != 0) {
                                                    self.drawFlags ^= 1;
                                                }
                                                self.speedY = 0;
                                                break;
                                            }
                                            if (self.posX > 204800) {
                                                self.posY = 66048;
                                                self.posX = 230400;
                                                self.state = 16;
                                                self.params[12] = 15;
                                                self.setAnim(11, 0);
                                                self.speedX = -(lastSpeedX + 512);
                                                if ((self.drawFlags & 1) == 0) {
                                                    self.drawFlags ^= 1;
                                                }
                                                self.speedY = 0;
                                            }
                                            break;
                                        }
                                    case 15:
                                        {
                                            self.posY += self.speedY;
                                            self.posX += self.speedX;
                                            self.updateBounds();
                                            if (self.collides(self, Actor.localActor)) {
                                                Actor.localActor.hit(self, 0);
                                            }
                                            if (self.posX + self.bounds[0] < 0 && self.speedX < 0) {
                                                self.state = 14;
                                                break;
                                            }
                                            if (self.posX > 204800 && self.speedX > 0) {
                                                self.state = 14;
                                            }
                                            break;
                                        }
                                    case 16:
                                        if (self.params[12] >= 0) {
                                            self.params[12]--;
                                            break;
                                        }
                                        self.state = 15;
                                        break;
                                    default:
                                        break;
                                }
                                // A camera zone appearing ends this pattern immediately, to state
                                // 1 via 13.
                                if (World.cameraZone != null) {
                                    self.state = 13;
                                    self.params[10] = 1;
                                    break dispatch;
                                }
                                break;
                            }
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                            {
                                switch (self.state) {
                                    case 35:
                                        {
                                            // State 35 walks to the player's x at 2560 and plays
                                            // animation 5 once within 3840; while 5 plays the boss
                                            // stays on the player's x.
                                            self.posY += self.speedY;
                                            self.posX += self.speedX;
                                            if (self.posX > Actor.localActor.posX + 3840) {
                                                if ((self.drawFlags & 1) == 0) {
                                                    self.drawFlags ^= 1;
                                                }
                                                self.speedX = -2560;
                                            } else if (self.posX < Actor.localActor.posX - 3840) {
                                                if ((self.drawFlags & 1) != 0) {
                                                    self.drawFlags ^= 1;
                                                }
                                                self.speedX = 2560;
                                            } else {
                                                self.posX = Actor.localActor.posX;
                                                self.setAnim(5, 128);
                                            }
                                            if (self.animId == 5) {
                                                self.posX = Actor.localActor.posX;
                                                if (self.animFinished) {
                                                    self.state = 36;
                                                    // routePoints becomes seven beam x positions plus
                                                    // one more value, all starting at the boss's x
                                                    // except the eighth at y + 3840, and activeSlots
                                                    // becomes seven switches with only the outer two on.
                                                    routePoints = new int[8];
                                                    (activeSlots = new boolean[7])[0] = true;
                                                    activeSlots[6] = true;
                                                    for (int idx = 0; idx < 8; idx++) {
                                                        routePoints[idx] = self.posX;
                                                    }
                                                    self.params[28] = 0;
                                                    routePoints[7] = self.posY + 3840;
                                                    self.setAnim(31, 0);
                                                    self.params[12] = 0;
                                                }
                                            }
                                            break bossState;
                                        }
                                    case 36:
                                        // The spread params[28] grows 512 per tick, and the seven
                                        // beams sit at the player's x plus -3 to 3 times the
                                        // spread. It reaches 7680 after 15 ticks, leaving the
                                        // outer beams 23040 from the player. The eighth value
                                        // grows by 768 per tick.
                                        self.params[28] += 512;
                                        routePoints[7] += 768;
                                        routePoints[0] = Actor.localActor.posX - self.params[28] * 3;
                                        routePoints[1] = Actor.localActor.posX - (self.params[28] << 1);
                                        routePoints[2] = Actor.localActor.posX - self.params[28];
                                        routePoints[3] = Actor.localActor.posX;
                                        routePoints[4] = Actor.localActor.posX + self.params[28];
                                        routePoints[5] = Actor.localActor.posX + (self.params[28] << 1);
                                        routePoints[6] = Actor.localActor.posX + self.params[28] * 3;
                                        if (self.params[28] >= 7680) {
                                            self.state = 37;
                                            self.params[11] = 0;
                                            System.arraycopy(Actor.cacheVisible[0], 0, activeSlots, 1, 5);
                                            break bossState;
                                        }
                                        break dispatch;
                                    case 37:
                                        // Every 38 ticks the next pattern of inner beams is switched on.
                                        if (self.params[11] < 190) {
                                            // Rows 0 to 4 are copied at params[11] 0, 38, 76, 114
                                            // and 152, so each row is used once before state 39 at
                                            // 190.
                                            if (self.params[11] % 38 == 0) {
                                                System.arraycopy(Actor.cacheVisible[self.params[11] / 38], 0, activeSlots, 1, 5);
                                            }
                                            self.params[11]++;
                                        } else {
                                            self.state = 39;
                                        }
                                        // A beam hits when its x is strictly inside the player's
                                        // box. During ticks 0 to 18 of each 38, the active inner
                                        // beams are skipped; beams 0 and 6 are always checked.
                                        for (int idx = 0; idx < 7; idx++) {
                                            if (activeSlots[idx]) {
                                                if (idx != 0 && idx != 6 && self.params[11] % 38 >= 0
                                                        && self.params[11] % 38 <= 18) {
                                                    continue;
                                                }
                                                if (routePoints[idx] > Actor.localActor.posX + Actor.localActor.bounds[0]
                                                        && routePoints[idx] < Actor.localActor.posX + Actor.localActor.bounds[2]) {
                                                    // A beam hit moves the attack to state 38.
                                                    Actor.localActor.hit(self, 0);
                                                    self.state = 38;
                                                }
                                            }
                                        }
                                        break dispatch;
                                    case 38:
                                        // While the player's params[17] is above 0 the beams keep
                                        // following the player. Once it isn't, the sweep restarts
                                        // at tick 0 with inner beams 2 and 4 on.
                                        if (Actor.localActor.params[17] > 0) {
                                            routePoints[0] = Actor.localActor.posX - self.params[28] * 3;
                                            routePoints[1] = Actor.localActor.posX - (self.params[28] << 1);
                                            routePoints[2] = Actor.localActor.posX - self.params[28];
                                            routePoints[3] = Actor.localActor.posX;
                                            routePoints[4] = Actor.localActor.posX + self.params[28];
                                            routePoints[5] = Actor.localActor.posX + (self.params[28] << 1);
                                            routePoints[6] = Actor.localActor.posX + self.params[28] * 3;
                                            break bossState;
                                        }
                                        self.state = 37;
                                        self.params[11] = 0;
                                        for (int idx = 1; idx < 6; idx++) {
                                            if ((idx & 1) == 0) {
                                                activeSlots[idx] = true;
                                            } else {
                                                activeSlots[idx] = false;
                                            }
                                        }
                                        break dispatch;
                                    case 39:
                                        // State 39 waits 21 ticks, params[12] 0 to 20, then goes
                                        // to state 27 via 13.
                                        if (self.params[12] < 20) {
                                            self.params[12]++;
                                            break bossState;
                                        }
                                        self.state = 13;
                                        self.params[10] = 27;
                                        break dispatch;
                                    default:
                                        break dispatch;
                                }
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 65542:
                {
                    // Patrolling enemy.
                    Actor self = this;
                    // facingRight and startX are captured before any state moves the enemy, and
                    // the patrol and charge checks use them.
                    int facingRight = (super.drawFlags & 1) == 0 ? 1 : 0;
                    int startX = self.posX;
                    // While the player is in state 10 with flags 1 and this enemy is on the side
                    // the player faces, the enemy's hit is called with argument 2. When its flags2
                    // bit 0x40000 is set, this applies only within 15360 vertically and within
                    // distance 20480.
                    if (Actor.localActor.state == 10 && Actor.localActor.flags == 1) {
                        Player player = Actor.localActor;
                        if (((player.drawFlags & 1) != 0 && self.posX < player.posX || (player.drawFlags & 1) == 0 && self.posX > player.posX ? 1 : 0)
                                != 0) {
                            ((Actor) Actor.localActor).getBounds(tempRect);
                            self.computeBounds(4);
                            int playerFacingRight = (Actor.localActor.drawFlags & 1) == 0 ? 1 : 0;
                            int inRange;
                            rangeCheck: {
                                if ((self.flags2 & 0x40000) != 0) {
                                    if (Math.abs(self.posY - Actor.localActor.posY) > 15360) {
                                        inRange = 0;
                                        break rangeCheck;
                                    }
                                    if (playerFacingRight != 0) {
                                        if (self.posX < Actor.localActor.posX) {
                                            inRange = 0;
                                            break rangeCheck;
                                        }
                                    } else if (self.posX > Actor.localActor.posX) {
                                        inRange = 0;
                                        break rangeCheck;
                                    }
                                    if (distance(Actor.localActor.posX - self.posX, Actor.localActor.posY - self.posY) > 20480) {
                                        inRange = 0;
                                        break rangeCheck;
                                    }
                                }
                                inRange = 1;
                            }
                            if (inRange != 0) {
                                self.hit(Actor.localActor, 2);
                            }
                        }
                    }
                    contactCheck: {
                        // Touch is ignored while stunned or in states 16, 32 and 256. An armed or
                        // attacking player, or one showing 6, 181 or 182, calls the enemy's hit
                        // unless it shows 72; otherwise, including that case, the player's hit is
                        // called unless they show 180.
                        if (!self.isStunned() && self.collides(self, Actor.localActor) && self.state != 16 && self.state != 32 && self.state != 256) {
                            if (isPlayerArmed() || Actor.localActor.animId == 6 || Actor.localActor.animId == 181
                                    || Actor.localActor.animId == 182 || isPlayerAttacking()) {
                                if (self.animId != 72) {
                                    self.hit(Actor.localActor, 0);
                                    break contactCheck;
                                }
                            }
                            if (Actor.localActor.animId != 180) {
                                Actor.localActor.hit(self, 0);
                            }
                        }
                    }
                    switch (self.state) {
                        case 1:
                            {
                                // Patrol moves 512 per tick in the facing direction with flags2
                                // bit 0x40000 set.
                                self.setAnim(self.params[8], 6);
                                self.flags2 |= 0x40000;
                                if (facingRight != 0) {
                                    self.speedX = 512;
                                } else {
                                    self.speedX = -512;
                                }
                                // A charge starts when the player is inside params[0..3], in front
                                // and within 25600, with params[17] 0 or less, and the enemy lies
                                // strictly between params[0] and params[2].
                                if (self.collidesRect(Actor.localActor, self.params)
                                        && (Actor.localActor.posX - startX < 0 && facingRight == 0 || Actor.localActor.posX - startX > 0 && facingRight != 0)
                                        && Math.abs(Actor.localActor.posX - startX) <= 25600 && Actor.localActor.params[17] <= 0
                                        && self.posX < self.params[2] && self.posX > self.params[0]) {
                                    self.setAnim(self.params[10], 0);
                                    self.state = 4;
                                    break dispatch;
                                }
                                int nextX;
                                // params[4] and params[5] are the patrol ends; a step that would
                                // cross one plays the turn animation params[9] in state 2 instead
                                // of moving.
                                if ((nextX = startX + self.speedX) > self.params[5] && facingRight != 0 || nextX < self.params[4] && facingRight == 0) {
                                    self.setAnim(self.params[9], 0);
                                    self.state = 2;
                                    break dispatch;
                                }
                                self.posX += self.speedX;
                                break dispatch;
                            }
                        case 2:
                            // At the end of the turn animation speed and facing reverse. An enemy
                            // off its home height params[7] heads to params[6], params[7] at one
                            // sixteenth of the offset per tick in state 64; params[6] holds the x
                            // that state 4 last stored.
                            if (self.getFrame() >= self.frameCount() - 1) {
                                if (facingRight != 0) {
                                    self.speedX = -512;
                                    self.setFacing(true);
                                } else {
                                    self.speedX = 512;
                                    self.setFacing(false);
                                }
                                if (self.posY != self.params[7]) {
                                    self.speedX = self.params[6] - self.posX >> 4;
                                    self.speedY = self.params[7] - self.posY >> 4;
                                    self.setAnim(self.params[8], 6);
                                    self.state = 64;
                                    break dispatch;
                                }
                                self.state = 1;
                                break dispatch;
                            }
                            break;
                        case 4:
                            // After the wind-up animation params[10], animation params[11] starts
                            // the charge, whose starting x is saved in params[6].
                            if (self.getFrame() >= self.frameCount() - 1) {
                                self.setAnim(self.params[11], 134);
                                self.state = 8;
                                self.params[6] = self.posX;
                                break dispatch;
                            }
                            break;
                        case 8:
                            {
                                chargeCheck: {
                                    // The charge goes on while within 25600 of its start, unless
                                    // animation 72 is showing; with 72 it goes on until that
                                    // animation ends. Otherwise the enemy returns to patrol.
                                    if (Math.abs(self.posX - self.params[6]) < 25600) {
                                        if (self.animId != 72) {
                                            break chargeCheck;
                                        }
                                    }
                                    if (!self.animFinished) {
                                        if (self.animId == 72) {
                                            break chargeCheck;
                                        }
                                    }
                                    self.state = 1;
                                    break dispatch;
                                }
                                if (facingRight != 0) {
                                    // Charging moves 1536 per tick, and a step outside params[0]
                                    // to params[2] stops the charge instead.
                                    self.speedX = 1536;
                                } else {
                                    self.speedX = -1536;
                                }
                                int nextX;
                                if ((nextX = startX + self.speedX) <= self.params[2] && nextX >= self.params[0]) {
                                    self.posX += self.speedX;
                                    break dispatch;
                                }
                                self.speedX = 0;
                                self.state = 1;
                                break dispatch;
                            }
                        case 16:
                            {
                                // State 16 drifts with y reduced by speedY; when its animation
                                // ends it counts one defeat in World.defeatedCount and plays
                                // params[13].
                                self.posX += self.speedX;
                                self.posY -= self.speedY;
                                if (self.animFinished) {
                                    World.defeatedCount++;
                                    self.setAnim(self.params[13], 0);
                                    self.state = 32;
                                    break dispatch;
                                }
                                break;
                            }
                        case 32:
                            // On the last frame of that animation a bonus is awarded if params[21]
                            // is above 0, and the enemy is removed.
                            if (self.getFrame() == self.frameCount() - 1) {
                                if (self.params[21] > 0) {
                                    World.awardBonus();
                                }
                                World.remove(self);
                                break dispatch;
                            }
                            break;
                        case 64:
                            {
                                // Return home snaps once within one step vertically. E.g. an
                                // offset of 8192 gives speedY 512, so the snap comes on the 16th
                                // tick after 15 moves.
                                if (Math.abs(self.posY - self.params[7]) <= Math.abs(self.speedY)) {
                                    self.posX = self.params[6];
                                    self.posY = self.params[7];
                                    self.state = 1;
                                    break dispatch;
                                }
                                self.posX += self.speedX;
                                self.posY += self.speedY;
                                break dispatch;
                            }
                        case 128:
                            {
                                if (self.animFinished) {
                                    self.setAnim(self.params[9], 0);
                                    self.state = 2;
                                    break dispatch;
                                }
                                break;
                            }
                        case 256:
                            {
                                // State 256 drifts unless params[15] is 31 or 32. When its
                                // animation ends, params[18] below 1 leads to params[13] in state
                                // 32; otherwise the enemy turns if the player is behind it, or
                                // patrols. For 31 and 32, params[15] becomes 30 or 29 and that
                                // animation plays.
                                if (self.params[15] != 31 && self.params[15] != 32) {
                                    self.posX += self.speedX;
                                    self.posY -= self.speedY;
                                }
                                if (self.animFinished) {
                                    if (self.params[15] != 31 && self.params[15] != 32) {
                                        self.flags2 |= 0x40000;
                                        if (self.params[18] < 1) {
                                            self.setAnim(self.params[13], 0);
                                            self.state = 32;
                                            self.params[18] = 0;
                                            break dispatch;
                                        }
                                        if (Actor.localActor.posX < self.posX && facingRight != 0 || Actor.localActor.posX > self.posX && facingRight == 0) {
                                            self.setAnim(self.params[9], 0);
                                            self.state = 2;
                                            break dispatch;
                                        }
                                        self.state = 1;
                                        break dispatch;
                                    }
                                    if (self.params[15] == 31) {
                                        self.params[15] = 30;
                                    } else if (self.params[15] == 32) {
                                        self.params[15] = 29;
                                    }
                                    self.setAnim(self.params[15], 6);
                                    break dispatch;
                                }
                                break;
                            }
                        case 512:
                            {
                                int lunged = 0;
                                // From frame 10 of animation params[24] the enemy moves 2048 per
                                // tick away from the player and shakes the screen.
                                if (self.animId == self.params[24] && self.getFrame() >= 10) {
                                    lunged = 1;
                                    if (self.posX > Actor.localActor.posX) {
                                        self.speedX = 2048;
                                    } else {
                                        self.speedX = -2048;
                                    }
                                    self.posX += self.speedX;
                                    World.shakeScreen(3, 2, 5);
                                }
                                self.flags2 |= 0x40000;
                                if (self.animFinished) {
                                    // When that animation ends the enemy is defeated if params[18]
                                    // is below 1, or if params[21] is 0 or less and the push
                                    // happened; otherwise it patrols.
                                    if (self.params[21] <= 0 && lunged != 0 || self.params[18] < 1) {
                                        self.params[18] = 0;
                                        World.defeatedCount++;
                                        self.setAnim(self.params[13], 0);
                                        self.state = 32;
                                        break dispatch;
                                    }
                                    self.state = 1;
                                    break dispatch;
                                }
                                break;
                            }
                        case 1024:
                            // State 1024 goes straight to patrol, playing sound 0, 4, true when
                            // params[21] is above 0.
                            self.state = 1;
                            if (self.params[21] > 0) {
                                World.playSound(0, 4, true);
                                break dispatch;
                            }
                            break;
                        case 2048:
                            {
                                if (self.animFinished) {
                                    self.state = 1;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 65543:
                {
                    // Collectable item.
                    Actor self = this;
                    // With params[2] = 1 the item is physical and params[3] ages by
                    // FixedMath.frameStep each tick, in every state.
                    if (params[2] == 1) {
                        self.params[3] += FixedMath.frameStep;
                    }
                    pickupState: switch (self.state) {
                        case 1:
                            self.setAnim(self.params[0], 6);
                            // params[0] is both the item kind and its animation. Kinds 0, 3, 6, 8,
                            // 10 and 13 set params[1] to 4, 2, 16, 1, 8 and 32 and become
                            // collectable in state 2; kinds 2, 5, 12, 15 and 16 go to state 8; any
                            // other kind stays in state 1.
                            switch (self.params[0]) {
                                case 0:
                                    self.params[1] = 4;
                                    self.state = 2;
                                    break pickupState;
                                case 2:
                                case 5:
                                case 12:
                                case 15:
                                case 16:
                                    self.state = 8;
                                    break dispatch;
                                case 3:
                                    self.params[1] = 2;
                                    self.state = 2;
                                    break pickupState;
                                case 6:
                                    self.params[1] = 16;
                                    self.state = 2;
                                    break pickupState;
                                case 8:
                                    self.params[1] = 1;
                                    self.state = 2;
                                    break pickupState;
                                case 10:
                                    self.params[1] = 8;
                                    self.state = 2;
                                    break pickupState;
                                case 13:
                                    self.params[1] = 32;
                                    self.state = 2;
                                    break pickupState;
                                default:
                                    break dispatch;
                            }
                        case 2:
                            self.selectBox(0);
                            // A physical item falls by params[4] per tick and loses a sixteenth of
                            // its horizontal speed each tick, e.g. 1600 becomes 1500.
                            if (self.params[2] == 1) {
                                self.posX += self.speedX;
                                self.posY += self.speedY;
                                self.speedY += self.params[4];
                                self.speedX -= self.speedX >> 4;
                                self.probeTiles();
                                self.resolveCollision();
                                self.isOnGround();
                                // It can't be collected until it is 8 frame steps old, and it is
                                // removed once its age reaches the player's params[22].
                                if (self.params[3] < 8 * FixedMath.frameStep) {
                                    break;
                                }
                                if (self.params[3] >= Actor.localActor.params[22]) {
                                    World.remove(self);
                                    break dispatch;
                                }
                            }
                            // With params[1] = 1 the item is pulled toward the player once within
                            // the player's params[21] on both axes, and params[6] keeps that on.
                            // Each tick it covers a third of the gap, or all of it once either
                            // axis is within 2560; 9000 away moves 3000.
                            if (self.params[1] == 1) {
                                if (Math.abs(Actor.localActor.posX - self.posX) < Actor.localActor.params[21]
                                        && Math.abs(Actor.localActor.posY - self.posY) < Actor.localActor.params[21]) {
                                    self.params[6] = 1;
                                }
                                if (self.params[6] == 1) {
                                    int stepX = Math.abs(Actor.localActor.posX - self.posX) / 3;
                                    int stepY = Math.abs(Actor.localActor.posY - self.posY) / 3;
                                    if (Math.abs(Actor.localActor.posX - self.posX) < 2560 || Math.abs(Actor.localActor.posY - self.posY) < 2560) {
                                        stepX = Math.abs(Actor.localActor.posX - self.posX);
                                        stepY = Math.abs(Actor.localActor.posY - self.posY);
                                    }
                                    if (Actor.localActor.posX < self.posX) {
                                        stepX = -stepX;
                                    }
                                    if (Actor.localActor.posY < self.posY) {
                                        stepY = -stepY;
                                    }
                                    self.posX += stepX;
                                    self.posY += stepY;
                                }
                            }
                            // Overlap with the player calls this item's hit.
                            if (self.collides(Actor.localActor, self)) {
                                self.hit(Actor.localActor, 0);
                                break dispatch;
                            }
                            break;
                        case 4:
                            if (self.getFrame() == self.frameCount() - 1) {
                                World.remove(self);
                                break dispatch;
                            }
                            break;
                        case 8:
                            // State 8 moves the item in screen space until screenY - speedY is
                            // below 55, then records its kind in World.pickupLog and removes
                            // itself.
                            if (self.params[1] != 1) {
                                if (self.screenY - self.speedY < 55) {
                                    int pickupId = self.params[0];
                                    // The log is rebuilt as three rows: used rows keep their
                                    // order, rows marked -1 are dropped, and the row arrays are
                                    // shared, not copied. A full log drops its oldest row: A,
                                    // empty, B becomes A, B, new, and A, B, C becomes B, C, new,
                                    // the new row holding the kind and 3000. World.pickupLog must
                                    // have at most three rows.
                                    int[][] log = {{-1, 0}, {-1, 0}, {-1, 0}};
                                    int count = 0;
                                    for (int idx = 0; idx < World.pickupLog.length; idx++) {
                                        if (World.pickupLog[idx][0] != -1) {
                                            log[count] = World.pickupLog[idx];
                                            count++;
                                        }
                                    }
                                    World.pickupLog = log;
                                    if (count == World.pickupLog.length) {
                                        int dest = 0;
                                        for (int idx = 1; idx < World.pickupLog.length; idx++) {
                                            log[dest] = World.pickupLog[idx];
                                            dest++;
                                        }
                                        log[dest] = new int[2];
                                        log[dest][0] = pickupId;
                                        log[dest][1] = 3000;
                                        World.pickupLog = log;
                                    } else {
                                        World.pickupLog[count][0] = pickupId;
                                        World.pickupLog[count][1] = 3000;
                                    }
                                    World.remove(self);
                                    break dispatch;
                                }
                                self.screenX -= self.speedX;
                                self.screenY -= self.speedY;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 65545:
                {
                    Actor self = this;
                    switch (this.state) {
                        case 1:
                            {
                                self.setAnim(0, 0);
                                self.updateBounds();
                                Actor.localActor.updateBounds();
                                // Against an armed player this actor only checks contact, calling
                                // its own hit; otherwise the player entering the params[0..3] box
                                // makes it jump at 6400.
                                if (self.bounds != null && Actor.localActor.bounds != null) {
                                    if (isPlayerArmed()) {
                                        if (self.collides(self, Actor.localActor)) {
                                            self.hit(Actor.localActor, 0);
                                            break dispatch;
                                        }
                                        break;
                                    }
                                    if (self.collidesRect(Actor.localActor, self.params)) {
                                        self.speedY = 6400;
                                        self.speedX = 0;
                                        self.params[4] = 0;
                                        self.state = 2;
                                        break dispatch;
                                    }
                                }
                                break;
                            }
                        case 2:
                            {
                                // y falls by speedY, and speedY falls by 512 per tick: the moves
                                // run 6400, 5888, down to -6400 and sum to 0. After 26 ticks it is
                                // back at its start height with speedY -6912, which ends the jump.
                                self.posY -= self.speedY;
                                self.posX += self.speedX;
                                self.speedY -= 512;
                                // params[4] = 1 plays animation 3 while rising and switches to 4
                                // in state 4 once falling, after which the actor is removed on the
                                // last frame.
                                if (self.speedY < 0 && self.params[4] == 1) {
                                    self.setAnim(4, 0);
                                    self.state = 4;
                                    break;
                                }
                                if (Math.abs(self.speedY) == 6912 && self.params[4] == 0) {
                                    self.setAnim(0, 0);
                                    self.state = 1;
                                    break;
                                }
                                if (self.params[4] == 1) {
                                    self.setAnim(3, 6);
                                    break;
                                }
                                if (self.speedY > 0) {
                                    self.setAnim(1, 4);
                                    break;
                                }
                                if (self.speedY < 0) {
                                    self.setAnim(2, 4);
                                }
                                break dispatch;
                            }
                        case 4:
                            if (self.getFrame() == self.frameCount() - 1) {
                                World.remove(self);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 65547:
                // runScript is called with null each tick.
                runScript(null);
                return;
            default:
                break;
        }
    }
}
