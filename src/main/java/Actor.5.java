/**
 * Collision handling for moving actors, with positions and speeds in fixed point where 256 units
 * make one whole step and a tile is 20 steps (5120 units). updateTileFlags samples the tile grid
 * around the actor's box into frameTable. applyTileRules reads those samples to snap the actor
 * against solid tiles and cancel its speed. processCollisions handles contacts between actors and
 * pushes or lands the player against this actor's box, through computeContactMask. Overlap tests
 * share the static defaultFlags scratch, which setTrialRect fills with two rectangles, so each
 * test must fill and read it before the next one starts; activeSprite is a reusable probe actor
 * for trial moves.
 */
public class Actor extends SoundManager {
	int posX;
	int posY;
	int type;
	int state;
	/**
	 * Box offsets from posX/posY in order left, top, right, bottom. A box is empty when right <=
	 * left or bottom <= top. Type 47 stores absolute coordinates here instead (see setTrialRect).
	 */
	int[] bounds;
	int[] params;
	int speedX;
	int speedY;
	/**
	 * Behaviour bits read by processCollisions: bit 30 activation, bits 18, 20 and 21 actor-type
	 * scans, bits 0–3 and 5–8 contact sides, bit 19 an extra action on contact, and bits 15 and 16
	 * soften the player's speed resets.
	 */
	int flags2;
	short lastSlot2 = (short)-1;
	boolean active;
	static Player player;
	static Actor pending;
	public static Actor activeSprite;
	Actor owner;
	/**
	 * Shared scratch: entries 0–3 hold the other rectangle and entries 4–7 this one, each as left,
	 * top, right, bottom. snapToZone also reads entries 0 and 1 as the found point after
	 * intersectSegments succeeds.
	 */
	static int[] defaultFlags;
	/**
	 * Three rows of eight bytes written by updateTileFlags: row 0 is the wall ahead, row 1 is
	 * below when falling or above when rising, and row 2 is below. Byte 0 of a row is its summary
	 * and bytes 1 onward are the tiles.
	 */
	public byte[][] frameTable;
	public int classId;
	/**
	 * Rows scanned by snapToZone: entry 1 is the number of parts, and entries 2–5 are the box
	 * passed to overlaps; counter says how many rows are live.
	 */
	public static int[][] frameTable2;
	public static int counter;
	public short directionCode = -1;
	public short attackRange;
	public int lastX;
	public int lastY;
	public boolean facingLeft;
	public int phase;
	/**
	 * Re-entry guard for stopHorizontal, shared by all actors.
	 */
	private static boolean moving;

	/**
	 * Returns true once an interaction is handled. Activation comes first; then the actor-type
	 * scan, where the first matching actor wins; then the box contact with the player. A pure push
	 * or landing still returns false.
	 */
	public final boolean processCollisions() {
		int index;
		if ((this.flags2 & 1073741824) != 0 && this.active) {
			World.onActorActivated(this);
			return true;
		} else {
			scan: {
				// Only actors whose flags ask for a type scan walk World.actors, so the scan costs
				// nothing for the rest.
				if ((this.flags2 & 262144) != 0 || (this.flags2 & 1048576) != 0 || (this.flags2 & 2097152) != 0) {
					// once the loop is left, index doubles as the hit flag
					for(index = 0; index < World.actorCount; ++index) {
						Actor other = World.actors[index];
						// Per actor the checks are tried in a fixed order: type 65547 under bit
						// 18, then type 49 under bit 20, then type 50 under bit 21.
						if ((this.flags2 & 262144) == 0 || other.type != 65547) {
							if ((this.flags2 & 1048576) == 0 || other.type != 49) {
								if ((this.flags2 & 2097152) != 0 && other.type == 50 && this.canStep(other, false)) {
									this.processAction(other, 4);
									index = 1;
									break scan;
								}
								continue;
							}

							if (this.canStep(other, false)) {
								this.processAction(other, 3);
								index = 1;
								break scan;
							}

							// When this actor misses a type-49 actor, the player's own contact
							// with it is tested and credited to the player.
							if (this.boxesOverlap(other, player)) {
								player.processAction(other, 3);
								index = 1;
								break scan;
							}
							continue;
						}

						if (other.state != 0 && other.state != 3 && this.canStep(other, false)) {
							other.handleState(this);
							this.processAction(other, 1);
							index = 1;
							break scan;
						}
					}

					index = 0;
				} else {
					index = 0;
				}
			}

			if (index != 0) {
				return true;
			} else {
				// 495 covers bits 0–3 and 5–8, the two groups of contact sides used below.
				if ((this.flags2 & 495) != 0) {
					if (player != this) {
						if ((player.width & 8388608) == 0) {
							int mask = this.flags2;
							Player target = player;
							Actor probe = activeSprite;
							boolean hit;
							// Each of these cases ends with no hit: a type-45 actor whose box top
							// is at or above its origin, an empty box on either side, or a player
							// in state 20.
							if (this.bounds[1] <= 0 && this.type == 45) {
								hit = false;
							} else if (this.bounds[2] > this.bounds[0] && this.bounds[3] > this.bounds[1]) {
								if (target.bounds[2] <= target.bounds[0] || target.bounds[3] <= target.bounds[1]) {
									hit = false;
								} else if (target == player && target.state == 20) {
									hit = false;
								} else {
									// Works on a copy of the player so the side test below cannot
									// disturb the player's own fields.
									probe.copyStateFrom(target);
									int contact = this.computeContactMask(target, mask);
									// A player riding this actor (state 3 and owned by it) keeps
									// being handled even when no side touches this frame.
									if (player.state == 3 && player.owner == this || contact != 0) {
										if ((this.flags2 & 524288) != 0) {
											player.processAction(this, 0);
											World.trigger(1, -1, false);
										}

										// Types 44, 47 and 55 adopt the player only once, so
										// onEvent does not repeat each frame. Type 45 re-adopts
										// the player every frame and drags it to this posX.
										switch(this.type) {
										case 44:
											if (player.owner != this) {
												if (this.params[0] != 15) {
													this.setSound(this.params[0] + 1, 0);
												}

												player.owner = this;
												player.onEvent(this, 1, 0);
											}
											break;
										case 45:
											player.owner = this;
											player.posX = this.posX;
											player.onEvent(this, 1, 0);
											break;
										case 47:
											if (player.owner != this) {
												player.owner = this;
												player.onEvent(this, 1, 0);
											}
											break;
										case 55:
											if (player.owner != this) {
												player.owner = this;
												player.onEvent(this, 1, 0);
											}
											break;
										default:
											break;
										}
									}

									// Bits 5–13 form a second mode. For example, flags2 with bits
									// 5 and 9 set gives 544, and 544 >> 5 = 17, which is the top
									// side plus the forced test.
									int sideMask = (mask >> 5) & 0x1ff;
									if (probe.speedX * target.speedX < 0) {
										probe.speedX = target.speedX;
									}

									if (probe.speedY * target.speedY < 0) {
										probe.speedY = target.speedY;
									}

									// Sides bit 1 is top, 2 is bottom, and 4 and 8 are the two
									// horizontal faces, chosen by facing.
									int sides = this.computeContactMask(probe, sideMask);
									if (sides == 0) {
										hit = false;
									} else if (this.type == 65538 && this.state == 1 && (player.soundId == 4 || player.soundId == 6 || player.soundId == 181)) {
										this.processAction(player, 0);
										hit = true;
									} else {
										// Bit 0 of width chooses which horizontal face pushes
										// which way.
										boolean facingRight = (this.width & 1) == 0;
										// A sideways contact does nothing to a player already
										// owned by this actor.
										if ((sides & 12) != 0 && target.owner != this) {
											// Without bit 15 the player stops dead; with it, only
											// speeds above 2048 in magnitude are cut to 2048.
											if ((this.flags2 & 32768) == 0) {
												player.setSpeed(0, true);
											} else if (Math.abs(player.getSignedSpeed()) > 2048) {
												player.setSpeed(2048, true);
											}

											// sentinel: no horizontal push
											int pushX = 2139062143;
											if ((sides & 4) != 0) {
												if (facingRight) {
													// The player's left edge ends 512 units (two steps)
													// beyond this right edge. For example, posX 10000,
													// bounds[2] 2560 and player.bounds[0] -1280 give
													// 10000 + 2560 + 1280 + 512 = 14352.
													pushX = this.posX + this.bounds[2] - player.bounds[0] + 512;
												} else {
													pushX = this.posX + this.bounds[0] - player.bounds[2] - 512;
												}
											}

											// When both horizontal bits are set, this block runs
											// last, so its push wins.
											if ((sides & 8) != 0) {
												if (!facingRight) {
													pushX = this.posX + this.bounds[2] - player.bounds[0] + 512;
												} else {
													pushX = this.posX + this.bounds[0] - player.bounds[2] - 512;
												}
											}

											// The move is run on activeSprite through advance, and
											// the player takes only the resulting x, so terrain
											// handling inside advance still applies.
											if (pushX != 2139062143) {
												activeSprite.copyStateFrom(player);
												activeSprite.classId = 33;
												activeSprite.speedX = pushX - activeSprite.posX;
												activeSprite.speedY = 0;
												activeSprite.directionCode = -1;
												activeSprite.advance();
												player.posX = activeSprite.posX;
											}
										}

										if (target == player && (sides & 3) != 0) {
											int overlapY = player.posY + player.bounds[3] - (this.posY + this.bounds[1]);
											// A landing counts when the player's bottom is at or
											// above this top, or sinks in by less than the two
											// actors' combined vertical speed.
											if ((sides & 1) != 0 && player.owner != this && (overlapY <= 0 || overlapY < this.speedY + player.speedY)) {
												player.onEvent(this, 1, 0);
												if ((this.flags2 & 65536) == 0) {
													player.speedY = 0;
												}
											}

											if ((sides & 2) != 0) {
												// Places the player's top exactly at this bottom
												// edge.
												player.posY = this.posY + this.bounds[3] - player.bounds[1];
												if ((this.flags2 & 65536) == 0) {
													player.speedY = 0;
												}
											}
										}

										// Pushing and landing are resolved in place and are not
										// reported as hits.
										hit = false;
									}
								}
							} else {
								hit = false;
							}

							if (hit) {
								return true;
							}
						}
					}
				}

				return false;
			}
		}
	}

	/**
	 * Consumes the samples in frameTable to snap and stop the actor; it returns true when motion
	 * was stopped. The wall row is handled first, then frameTable is re-sampled, then the vertical
	 * row is read.
	 */
	public final boolean applyTileRules() {
		if (this.frameTable == null) {
			return false;
		} else {
			boolean stopped = false;
			// The wall counts only when its summary shows solid tile kind 1, the actor is moving
			// sideways, and either the second wall tile or the floor summary is nonzero.
			if ((this.frameTable[0][0] & 16) != 0 && this.speedX != 0 && (this.frameTable[0][2] != 0 || this.frameTable[2][0] != 0)) {
				if ((this.classId & 32) != 0) {
					if (this.speedX > 0) {
						if (this.speedX >= 5120) {
							// Rounds to a tile boundary: a right edge of 10000 gives (10256 >> 8)
							// / 20 = 2, then (40 << 8) - 256 = 9984 for the right edge. It then
							// backs off 768 more, or (speedX - 5120) >> 2 at high speed.
							this.posX = (20 * ((this.posX + this.bounds[2] + 256 >> 8) / 20) << 8) - 256 - this.bounds[2] - (this.speedX - 5120 >> 2);
						} else {
							this.posX = (20 * ((this.posX + this.bounds[2] + 256 >> 8) / 20) << 8) - 256 - this.bounds[2] - 768;
						}
					} else {
						// Adding one tile before dividing rounds up to the next boundary: a left
						// edge of 10000 gives (14864 >> 8) / 20 = 2, so the left edge moves to
						// 10240 + 256 = 10496.
						this.posX = (20 * ((this.posX + this.bounds[0] - 256 + 5120 >> 8) / 20) << 8) + 256 - this.bounds[0];
					}
				}

				if ((this.classId & 8) != 0) {
					this.speedX = 0;
					stopped = true;
				} else {
					stopped = this.stopHorizontal(true);
				}

				this.updateTileFlags();
			}

			// Row 1 holds whichever vertical probe updateTileFlags ran, below when falling or
			// above when rising.
			byte vertical = this.frameTable[1][0];
			if ((vertical & 16) != 0) {
				if ((this.classId & 64) != 0) {
					if (this.speedY > 0) {
						this.posY = (20 * ((this.posY + this.bounds[3] + 256 >> 8) / 20) << 8) - 256 - this.bounds[3];
					} else {
						this.posY = (20 * ((this.posY + this.bounds[1] - 256 + 5120 >> 8) / 20) << 8) + 256 - this.bounds[1];
					}
				}

				if ((this.classId & 16) != 0) {
					if (this.type == 65543) {
						if (this.params[2] == 1 && this.speedY > 0) {
							// Bounces at half speed, rounded up: speedY 1001 becomes -(1001 - 500)
							// = -501.
							this.speedY = -(this.speedY - (this.speedY >> 1));
						} else {
							this.speedY = 0;
						}
					} else {
						this.speedY = 0;
					}

					stopped = true;
				} else {
					// Called with false, it only reports true, unless the guard is already set,
					// and leaves the speeds alone.
					stopped = this.stopHorizontal(false);
				}
			} else if ((vertical & 32) != 0) {
				return false;
			}

			return stopped;
		}
	}

	/**
	 * Returns false only when re-entered. Only a type-196608 actor moving sideways has its speedX
	 * cleared, and then only in state 0 or 3 or while the player is in view.
	 */
	private boolean stopHorizontal(boolean horizontal) {
		if (moving) {
			return false;
		} else {
			moving = true;
			if (this.type == 196608 && horizontal && (this.state == 0 || this.state == 3 || player.inView())) {
				this.speedX = 0;
			}

			moving = false;
			return true;
		}
	}

	/**
	 * Looks for the first zone part the current velocity crosses. On a hit the actor attaches
	 * there: it moves to the found point, its motion is handed to testPath, and its speed is
	 * cleared.
	 */
	private boolean snapToZone() {
		if (this.speedY == 0 && this.speedX == 0) {
			return false;
		} else {
			int zone = -1;
			int segment = -1;
			int startX = this.posX;
			int startY = this.posY;

			for(int slot = 0; slot < counter; ++slot) {
				int slotFlags = wrapSlot(slot);
				// A type-196608 actor ignores slots whose wrapped flags have bit 14 set. overlaps
				// acts as a cheap box check before the per-part tests.
				if ((this.type != 196608 || (slotFlags & 16384) != 16384) && overlaps(startX, startY, frameTable2[slot][2], frameTable2[slot][3], frameTable2[slot][4], frameTable2[slot][5])) {
					for(int part = 0; part < frameTable2[slot][1]; ++part) {
						// A found point equal to the start is rejected, so an actor sitting on a
						// part does not re-attach where it already is.
						if (intersectSegments(startX, startY, slot, part, this.speedX, this.speedY) && (startX != defaultFlags[0] || startY != defaultFlags[1])) {
							zone = slot;
							segment = part;
							break;
						}
					}

					if (zone >= 0) {
						break;
					}
				}
			}

			if (zone >= 0) {
				this.directionCode = (short)zone;
				this.attackRange = (short)segment;
				this.posX = defaultFlags[0];
				this.posY = defaultFlags[1];
				this.facingLeft = (this.width & 1) == 0;
				this.testPath(this.directionCode, this.attackRange, this.speedX, this.speedY, (this.width & 1) == 0);
				// Reads defaultFlags[0] after testPath has run, so phase takes whatever testPath
				// left there.
				this.phase = defaultFlags[0];
				this.lastX = this.posX;
				this.lastY = this.posY;
				this.detach(0);
				this.speedY = 0;
				this.speedX = 0;
				if (this.type == 65543 && this.params[2] == 1) {
					this.params[4] = 0;
				}

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Copies motion, position and box values into this actor's own bounds array, which must
	 * already hold four entries; type, width and flags are not copied.
	 */
	private void copyStateFrom(Actor source) {
		this.directionCode = source.directionCode;
		this.attackRange = source.attackRange;
		this.facingLeft = source.facingLeft;
		this.lastX = source.lastX;
		this.lastY = source.lastY;
		this.posX = source.posX;
		this.posY = source.posY;
		this.speedX = source.speedX;
		this.speedY = source.speedY;

		for(int edge = 0; edge < 4; ++edge) {
			this.bounds[edge] = source.bounds[edge];
		}

	}

	/**
	 * Returns the touching sides requested in mode bits 0–3. Bit 4 forces a side test even when
	 * the two are not approaching. When they are approaching, the relevant edges are first pushed
	 * forward by one frame of speed, so an imminent touch also counts.
	 */
	private int computeContactMask(Actor other, int mode) {
		int result = 0;
		if ((mode & 15) == 0) {
			return 0;
		} else {
			other.setTrialRect(0);
			this.setTrialRect(4);
			// bit 16 forces the overlap test even when the two are not closing in
			boolean always = (mode & 16) != 0;

			// With width bit 0 clear, side 4 pairs the other's left edge with this right edge. It
			// counts as approaching when the other is not to the left and one of the two moves
			// toward the other.
			if ((mode & 4) == 4) {
				boolean closing;
				int otherEdge;
				int ownEdge;
				if ((this.width & 1) == 0) {
					closing = !(other.speedX >= 0 && this.speedX <= 0 || other.posX < this.posX);
					otherEdge = 0;
					ownEdge = 6;
				} else {
					closing = !(other.speedX <= 0 && this.speedX >= 0 || other.posX > this.posX);
					otherEdge = 2;
					ownEdge = 4;
				}

				if (always || closing) {
					if (closing) {
						defaultFlags[otherEdge] += other.speedX;
						defaultFlags[ownEdge] += this.speedX;
					}

					if (rangeOverlap(defaultFlags, 0, defaultFlags, 4)) {
						result = 4;
					}

					// The rectangles are restored after each side so the next side test starts
					// from the unmoved boxes.
					if (closing) {
						defaultFlags[otherEdge] -= other.speedX;
						defaultFlags[ownEdge] -= this.speedX;
					}
				}
			}

			if ((mode & 8) == 8) {
				boolean closing;
				int otherEdge;
				int ownEdge;
				if ((this.width & 1) == 0) {
					closing = !(other.speedX <= 0 && this.speedX >= 0 || other.posX > this.posX);
					otherEdge = 2;
					ownEdge = 4;
				} else {
					closing = !(other.speedX >= 0 && this.speedX <= 0 || other.posX < this.posX);
					otherEdge = 0;
					ownEdge = 6;
				}

				if (always || closing) {
					if (closing) {
						defaultFlags[otherEdge] += other.speedX;
						defaultFlags[ownEdge] += this.speedX;
					}

					if (rangeOverlap(defaultFlags, 0, defaultFlags, 4)) {
						result |= 8;
					}

					if (closing) {
						defaultFlags[otherEdge] -= other.speedX;
						defaultFlags[ownEdge] -= this.speedX;
					}
				}
			}

			if ((mode & 1) == 1) {
				// Side 1 is the top: the other's bottom is at or above this centre line and they
				// are approaching, so the other's bottom and this top are extended.
				boolean closing = !(other.speedY <= 0 && this.speedY >= 0 || this.posY + (this.bounds[1] + this.bounds[3] >> 1) < other.posY + other.bounds[3]);
				if (always || closing) {
					if (closing) {
						defaultFlags[3] += other.speedY;
						defaultFlags[5] += this.speedY;
					}

					if (rangeOverlap(defaultFlags, 0, defaultFlags, 4)) {
						result |= 1;
					}

					if (closing) {
						defaultFlags[3] -= other.speedY;
						defaultFlags[5] -= this.speedY;
					}
				}
			}

			if ((mode & 2) == 2) {
				// Side 2 mirrors side 1, using the other's top and this bottom.
				boolean closing = !(other.speedY >= 0 && this.speedY <= 0 || this.posY + (this.bounds[3] + this.bounds[1] >> 1) > other.posY + other.bounds[1]);
				if (always || closing) {
					if (closing) {
						defaultFlags[1] += other.speedY;
						defaultFlags[7] += this.speedY;
					}

					if (rangeOverlap(defaultFlags, 0, defaultFlags, 4)) {
						result |= 2;
					}

					if (closing) {
						defaultFlags[1] -= other.speedY;
						defaultFlags[7] -= this.speedY;
					}
				}
			}

			return result;
		}
	}

	/**
	 * Moves at most |step| units toward the target along the straight line and returns true once
	 * both axes match the target in whole steps. The value from hasFlag is used as the distance.
	 */
	public final boolean stepTowards(int targetX, int targetY, int step) {
		int distance = hasFlag(targetX - this.posX, targetY - this.posY);
		int amount;
		if ((amount = Math.abs(step)) > distance) {
			amount = distance;
		}

		// Within one whole step the target counts as reached, and nothing moves.
		if (distance >> 8 == 0) {
			return true;
		} else if (amount == 0) {
			return this.posX == targetX && this.posY == targetY;
		} else {
			// Components are scaled in whole steps to keep products small. With a distance of
			// 7680, dx 7680, dy 0 and step 1024, this gives deltaX 1024 and deltaY 0.
			int deltaX = amount * (targetX - this.posX >> 8) / (distance >> 8);
			int deltaY = amount * (targetY - this.posY >> 8) / (distance >> 8);
			// An axis whose share rounds to zero jumps straight to its target value.
			if (deltaX == 0) {
				this.posX = targetX;
			}

			if (deltaY == 0) {
				this.posY = targetY;
			}

			int nextX = deltaX + this.posX;
			int nextY = deltaY + this.posY;
			// never step past the target
			if ((this.posX <= targetX) != (nextX <= targetX)) {
				nextX = targetX;
			}

			if ((this.posY <= targetY) != (nextY <= targetY)) {
				nextY = targetY;
			}

			this.posX = nextX;
			this.posY = nextY;
			if (nextX >> 8 == targetX >> 8 && nextY >> 8 == targetY >> 8) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Tests overlap of the two boxes. useVelocity grows the other's bottom by its speedY;
	 * otherwise the other's bottom is set one step above this bottom.
	 */
	public final boolean testMove(Actor other, boolean useVelocity) {
		other.setTrialRect(0);
		this.setTrialRect(4);
		if (useVelocity) {
			defaultFlags[3] += other.speedY;
		} else {
			defaultFlags[3] = this.posY + this.bounds[3] - 256;
		}

		boolean overlap = rangeOverlap(defaultFlags, 0, defaultFlags, 4);
		return overlap;
	}

	/**
	 * Plain box overlap of the two actors as they stand; the boolean is not read.
	 */
	private boolean canStep(Actor other, boolean unused) {
		other.setTrialRect(0);
		this.setTrialRect(4);
		return rangeOverlap(defaultFlags, 0, defaultFlags, 4);
	}

	/**
	 * Writes left, top, right, bottom into defaultFlags at offset 0 (other) or 4 (self),
	 * overwriting any earlier test.
	 */
	private void setTrialRect(int offset) {
		if (this.type == 47) {
			defaultFlags[offset] = this.bounds[0];
			defaultFlags[offset + 1] = this.bounds[1];
			defaultFlags[offset + 2] = this.bounds[2];
			defaultFlags[offset + 3] = this.bounds[3];
		} else {
			defaultFlags[offset] = this.posX + this.bounds[0];
			defaultFlags[offset + 1] = this.posY + this.bounds[1];
			defaultFlags[offset + 2] = this.posX + this.bounds[2];
			defaultFlags[offset + 3] = this.bounds[3] + this.posY;
		}
	}

	/**
	 * Clears frameTable and re-samples tiles around the box according to classId bits: 2 vertical
	 * in the direction of travel, 4 floor, and 1 wall ahead. An empty box leaves all rows zero.
	 */
	public final void updateTileFlags() {
		int fallTable = -1;
		int floorTable = -1;
		if (this.frameTable != null) {
			for(int row = 0; row < 3; ++row) {
				for(int column = 0; column < 8; ++column) {
					this.frameTable[row][column] = 0;
				}
			}

			if (this.bounds[2] > this.bounds[0] && this.bounds[3] > this.bounds[1]) {
				if ((this.classId & 2) != 0 && this.speedY > 0) {
					fallTable = 1;
				}

				if ((this.classId & 4) != 0) {
					floorTable = 2;
				}

				if (fallTable >= 0 || floorTable >= 0) {
					int count = 0;
					int empty = 1;
					int kinds = 0;
					int reach = 256;
					// A type-196608 actor standing still in state 0 probes five steps below its
					// bottom instead of one.
					if (this.type == 196608 && this.state == 0 && this.speedY == 0) {
						reach = 1280;
					}

					int tileRow = (this.posY + this.bounds[3] + reach >> 8) / 20;
					int firstColumn = (this.posX + this.bounds[0] >> 8) / 20;
					// The end column is exclusive and rounds the right edge up: a box from 0 to
					// 5376 covers columns 0 and 1, while a right edge of exactly 5120 covers
					// column 0 only. The check below keeps at least one column for a box with
					// width.
					int endColumn = (this.posX + this.bounds[2] + 5120 - 256 >> 8) / 20;
					if (firstColumn == endColumn && this.bounds[0] != this.bounds[2]) {
						++endColumn;
					}

					for(int column = firstColumn; column < endColumn; ++column) {
						int tile = World.tileAt(column, tileRow);
						++count;
						if (fallTable >= 0) {
							this.frameTable[fallTable][count] = (byte)tile;
						}

						if (floorTable >= 0) {
							this.frameTable[floorTable][count] = (byte)tile;
						}

						if (tile != 0) {
							empty = 0;
							if (tile == 1) {
								kinds |= 16;
							} else if (tile == 2) {
								kinds |= 32;
							}
						}
					}

					// The summary is the tile count plus 16 for kind 1 and 32 for kind 2, or 0
					// when every tile is empty. Tiles 0, 1 and 0 give 3 | 16 = 19.
					int summary = count | kinds;
					if (empty != 0) {
						summary = 0;
					}

					if (fallTable >= 0) {
						this.frameTable[fallTable][0] = (byte)summary;
					}

					if (floorTable >= 0) {
						this.frameTable[floorTable][0] = (byte)summary;
					}
				}

				// The rising probe reads the row one step above the top edge and flags only kind
				// 1.
				if ((this.classId & 2) != 0 && this.speedY < 0) {
					int count = 0;
					int empty = 1;
					int kinds = 0;
					int tileRow = (this.posY + this.bounds[1] - 256 >> 8) / 20;
					int firstColumn = (this.posX + this.bounds[0] >> 8) / 20;
					int endColumn = (this.posX + this.bounds[2] + 5120 - 256 >> 8) / 20;
					if (firstColumn == endColumn && this.bounds[0] != this.bounds[2]) {
						++endColumn;
					}

					for(int column = firstColumn; column < endColumn; ++column) {
						int tile = World.tileAt(column, tileRow);
						byte[] ceiling = this.frameTable[1];
						++count;
						ceiling[count] = (byte)tile;
						if (tile != 0) {
							empty = 0;
							if (tile == 1) {
								kinds |= 16;
							}
						}
					}

					int summary = count | kinds;
					if (empty != 0) {
						summary = 0;
					}

					this.frameTable[1][0] = (byte)summary;
				}

				// The wall probe reads the column one step past the leading edge, across every row
				// the box spans.
				if ((this.classId & 1) != 0 && this.speedX != 0) {
					int count = 0;
					int empty = 1;
					int kinds = 0;
					int tileColumn;
					if (this.speedX > 0) {
						tileColumn = (this.posX + this.bounds[2] + 256 >> 8) / 20;
					} else {
						int edge;
						tileColumn = (edge = this.posX + this.bounds[0] - 256 >> 8) / 20;
						// Integer division truncates toward zero, so an edge between -1 and -19
						// steps would otherwise map to column 0 instead of column -1.
						if (edge < 0 && tileColumn == 0) {
							tileColumn = -1;
						}
					}

					int firstRow = (this.posY + this.bounds[1] >> 8) / 20;
					int endRow = (this.posY + this.bounds[3] + 5120 - 256 >> 8) / 20;
					if (firstRow == endRow && this.bounds[1] != this.bounds[3]) {
						++endRow;
					}

					for(int row = firstRow; row < endRow; ++row) {
						int tile = World.tileAt(tileColumn, row);
						byte[] wall = this.frameTable[0];
						++count;
						wall[count] = (byte)tile;
						if (tile != 0) {
							empty = 0;
							if (tile == 1) {
								kinds |= 16;
							}
						}
					}

					int summary = count | kinds;
					if (empty != 0) {
						summary = 0;
					}

					this.frameTable[0][0] = (byte)summary;
				}

			}
		}
	}
}
