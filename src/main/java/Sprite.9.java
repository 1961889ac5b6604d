import javax.microedition.lcdui.Graphics;

public class Sprite extends Sprite2 {

	int posX, posY;
	byte animFrame;
	int direction;
	int cooldown;
	int scale = 1;
	int velocityY;
	int velocityX;
	int[] bounds;
	boolean actionPressed;
	int[] params;
	int state;
	int type;
	short hitPoints = 999;
	static Sprite leader, partner, partner2, chasing;
	Sprite linked;
	public int anchorX2;
	public boolean aligned;
	static Car player;
	static int[] intersectPoint;
	public short hitIndex = -1;
	public short endIndex;
	int flags;
	byte frameCounter = 0;
	static final byte[][] hullOffsets;
	static final byte[][] bounds2;
	static final byte[][] hullPointsB;

	private void drawSprite(Graphics g) {
		// One segment is 2304, i.e. 9 px in 8.8 fixed point, the same spacing used by placeAhead
		// and segmentIndexFor.
		int width = 2304;

		int screenX = (posX >> 8) - (game.cameraX - game.clipX);
		int screenY = (posY >> 8) - (game.cameraY - game.clipY);

		int angle = (params[6]) >> 8;

		int x = (width * canvas.cos(angle)) >> 8;
		int y = (width * canvas.sin(angle)) >> 8;
		int numParts = params[3] - 1;

		int ox = (screenX << 8);
		int oy = (screenY << 8);
		super.spriteSheet.setPalette(params[4]);
		super.spriteSheet.drawFrame(g, params[0], (game.state != 13 ? 1 : game.frameCounter) % super.spriteSheet.frameCount(params[0]), screenX, screenY, spriteFlags, 0, 0);
		oy += width;

		// each segment bends a little further along the chain
		for (int i = 1; i <= numParts; i++) {
			int ux = ox;
			int uy = oy;
			super.spriteSheet.drawFrame(g, 1, 0, ux >> 8, uy >> 8, 0, 0, 0);
			ox += x;
			ox -= (x * canvas.sin((i - 1) * 128 / numParts)) >> 10;

			oy += y;
			oy += (y * canvas.sin((i - 1) * 128 / numParts)) >> 10;
		}
	}
	
	
	public final void placeAhead(Sprite s) {
		// When isUnlocked(0) holds, s is left where it is.
		if (game.isUnlocked(0)) {
			return;
		}
		int step = params[7] * 2304;
		int angle = (params[6] >> 8);
		 
		int nx = (step * canvas.cos(angle)) >> 8;
		int ny = ((step * canvas.sin(angle))) >> 8;
		s.posX = posX + nx;
		s.posY = posY + ny;

	}
	
	
	private int segmentIndexFor(Sprite sprite) {

			if (sprite.posY < posY) {
				return -1;
			}
			 
			int adjust = (2304 * (params[3]));
			if (sprite.posX > (posX + adjust)) {
				return -1;
			}
			if (sprite.posX < (posX - adjust)) {
				return -1;
			}
			if (sprite.posY > posY + adjust + 10240) {
				return -1;
			}

			sprite.storeBounds(0);
			if ((spriteFlags & 1) != 0) {
				// The probe is 5120 (20 px) wide on the side the sprite faces, chosen by flip bit
				// 1.
				intersectPoint[0] = sprite.posX - 5120;
				intersectPoint[2] = sprite.posX;
			} else {
				intersectPoint[0] = sprite.posX;
				intersectPoint[2] = sprite.posX + 5120;
			}
			int step = 2304 * (params[7]);
			int angle = (params[6] >> 8);
			int nx = (step * canvas.cos(angle)) >> 8;
			int ny = ((step * canvas.sin(angle))) >> 8;
			if (nx > 0) {
				bounds[0] = posX - 1024;
				bounds[2] = posX + nx + 1024;
			} else {
				bounds[0] = (posX + nx) - 1024;
				bounds[2] = posX + 1024;
			}
			bounds[1] = posY;
			bounds[3] = posY + ny + ((2304 * (params[3])) - step);
			
			if (!rectsOverlap(intersectPoint, bounds)) {
				return -1;
			}
			int yStep = (2304 * canvas.sin(angle)) >> 8;
			// Rows are sprite.posY offsets divided by one segment's vertical step, then clamped to
			// 0..params[3]-2; with params[3] below 2 the upper bound is negative and -1 is
			// returned.
			int segmentIndex = (sprite.posY - posY) / yStep;
			if (segmentIndex < 0)
				segmentIndex = 0;
			if (segmentIndex > params[3] - 2)
				segmentIndex = params[3] - 2;
			if (segmentIndex < 0) {
				return -1;
			}
			// only even segment indices are used
			segmentIndex &= 0XFFFE;

			return segmentIndex;
	}


	final void loadStats(int[] a) {
			// Copying a first and overriding slots 9 and 7 afterwards is required; a must have at
			// most 11 entries.
			params = new int[11];
			for (int i = 0; i < a.length; i++) {
				params[i] = a[i];
			}
			animFrame = (byte) a[2];
			params[9] = a[5];
			params[7] = params[3] - 1;

	}

	final void update2() {
		if (actionPressed) {
			switch (currentAnim % 3) {
			case 0:
			case 2:
				changeState(params[0], 0);
				break;
			case 1:
				changeState(params[0] + 2, 0);
				break;
			}
		}
		switch (state) {
		case 0:
			changeState(params[0], 0);
			state = 1;
			break;
		case 1:
			if (params[0] == 15 || params[0] == 21) {
				if (player.linked == this) {
					changeState(16, 0);
					state = 3;
					params[9] = 0;

				}
			} else {
				params[9]++;
				if (params[9] > params[5]) {
					state = 2;
					params[9] = 0;
				}
			}
			velocityY = 0;
			velocityX = 0;
			break;
		case 2:
			if (params[3] == 0) {
				velocityY = 0;
				int diff = posX;
				// Snaps once the remaining distance is within one step. Example: anchor 0, travel
				// 2560, speed 256; at posX 2304, |2304 - 0| - 2560 gives 256, so posX snaps to
				// 2560, that becomes the new anchor and travel flips to -2560.
				if (Math.abs(Math.abs(posX - params[7]) - Math.abs(params[6])) <= params[4]) {
					state = 1;
					params[7] = posX = params[7] + params[6];
					params[6] = -params[6];
				} else {
					posX += params[6] > 0 ? params[4] : -params[4];
				}
				// Velocity is the real per-tick displacement, snap included, so a carried player
				// moves by exactly the same amount.
				velocityX = posX - diff;
			} else if (params[3] == 1) {
				velocityX = 0;
				int diff = posY;
				if (Math.abs(Math.abs(posY - params[8]) - Math.abs(params[6])) <= params[4]) {
					state = 1;
					params[8] = posY = params[8] + params[6];
					params[6] = -params[6];
				} else {
					posY += params[6] > 0 ? params[4] : -params[4];
				}
				velocityY = posY - diff;
			}
			break;
		case 3:
			if (this.actionPressed || posX < game.bounds[0] + (65 * 256) || posX > game.bounds[2] - (65 * 256)) {
				// The link is cleared before removal so the carry step at the end of this update
				// no longer moves the player.
				if (player.linked == this)
					player.linked = null;
				createVehicle(49, 21, 0, posX >> 8, posY >> 8, 30, 0);
				game.removeActor(this);
			}
			break;
		}
		// carry the player along with the platform
		if (player.linked == this) {
			player.posX += velocityX;
			player.posY += velocityY;
			player.computeBounds();
		}
	}

	final void updateAttack2() {

		switch (state) {
		case 1:
			changeState(1, 6);
			state = 2;
			break;
		case 2:// grab the player on contact

			if (sweepOverlap(player, this) || (player.linked == this)) {
				state = 4;
				player.linked = this;
				player.state = 3;
				Car.setPending(0x47BF0, -1);
				player.velocityX = player.velocityY = 0;
				player.posX = posX;
				player.posY = posY + ((2304 << 1));
				player.changeState(160, 6);
			}
			break;
		case 4:// holding the player
			 
				// Without a partner the holder and the player rise together by 6 px per tick.
				if (partner == null) {
					posY -= 1536;
					player.posY -= 1536;
				}
				params[3]++;
				player.params[20] = 20000;
				// Released after 2 * params[0] held ticks, since params[3] grows by one per tick,
				// or on key 1038.
				if (params[3] / 2 >= params[0] || (game.isKeyActive(1038, true))) {
					changeState(2, 0);
					state = 8;
					Car.clearPending();
					player.linked = null;

				}
			 
			break;
		case 8:
			if (getFrameIndex() == animLength() - 1) {
				this.spriteFlags |= 0x800000;
			}
			if (frameCounter++ > 20) {
				// Clears only bit 0x800000, set at the last animation frame; the sprite then
				// returns to its spawn point in params[1] and params[2].
				this.spriteFlags &= 0xFF7FFFFF;
				frameCounter = 0;
				changeState(0, 0);
				state = 16;
				posX = params[1];
				posY = params[2];
			}
			break;
		case 16:
			if (getFrameIndex() == animLength() - 1) {
				changeState(1, 0);
				state = 2;
				params[3] = 0;
			}
			break;
		}
	}

	
	public final void engage(Sprite sprite) {
		state = 3;
		// Type 42 becomes state 4 and is kept as the target for the handover in steer.
		if (sprite.type == 42) {
			state = 4;
			linked = sprite;
		}
 
		player.setState(5, 0);
		player.changeState(175, 0);
		velocityX = 0;
		velocityY = 0;
		posX = sprite.posX;
		posY = sprite.posY;
		// Lifts the player 28 px and shifts 10 px toward the side this sprite faces.
		player.posY = player.posY - 7168;
		player.posX = player.posX + (((((spriteFlags & 1) == 0) ? 1 : -1) * 10) << 8);
		changeState(10, 0);
		player.params[23] = params[3];
	}


	final void updateTracking() {
		if (overlapsRect(player, params)) {
			params[7] = 0;
			for (int i = 0; i < game.activeActorCount; i++) {
				if (game.activeActors[i].type == 65542 && game.activeActors[i].params[16] == hitPoints) {
					params[7]++;
				}
			}
 
		}
		switch (state) {
		case 0:
			changeState(0, 0);
			if (overlapsRect(player, params)) {
				params[11] = 1;
				params[6] = 0;
				// While params[15] is 1 this waits until params[13] reaches 120, which drawStatus
				// raises by 2 per call.
				if (params[13] != 120 && params[15] == 1) {
					return;
				}
				for (int i = 0; i < game.activeActorCount; i++) {
					if (game.activeActors[i].type == 65542 && game.activeActors[i].params[16] == hitPoints 
							&& game.activeActors[i].params[17] == params[4]) {
						if (game.activeActors[i].params[17] == params[4]) {
							params[6] = 1;
						}
						if (!game.activeActors[i].isMoving()) {

							if (game.activeActors[i].params[21] > 0 && params[15] == 0) {
								params[15] = 1;
								return;
							}
							chasing = game.activeActors[i];
							posX = chasing.posX;
							posY = chasing.posY - 5120;
							changeState(0, 0);
							state = 1;
							return;
						}

					}
				}
				if (params[6] == 0) {
					params[4]++;
				}
				if (params[4] > params[5]) {
					state = 3;
				}
			} else {
				params[11] = 0;
			}
			break;
		case 1:
			if (getFrameIndex() == animLength() - 1) {
				changeState(1, 0);
				chasing.markMoving();
				int cxdir = (chasing.spriteFlags & 1) == 0 ? 1 : 0;
				if (((player.posX - chasing.posX) < 0 && cxdir != 0)
						|| ((player.posX - chasing.posX) > 0 && cxdir == 0)) {
					chasing.changeState(chasing.params[9], 0);
					chasing.state = 2;
				}
				state = 2;
			}
			break;
		case 2:
			if (getFrameIndex() == animLength() - 1) {
				state = 0;
			}
			break;
		case 3:
			// Lowers params[13] by 8 per tick; the actor is removed once it reaches 0 or
			// params[15] is no longer 1.
			params[13] = params[13] - (8);
			if (params[13] <= 0 || params[15] != 1) {
				game.removeActor(this);
				chasing = null;
				partner2 = null;
			}
			break;
		}
	}

	     
	     final void drawStatus() {
			// The panel stays still for 31 calls, then slides x up to 190 and y down to 35.
			if (params[10] <= 30) {
				params[10]++;
			} else {
				params[8] += 8;

				params[9] -= +6;
				if (params[8] >= 190) {
					params[8] = 190;
				}

				if (params[9] <= 35) {
					params[9] = 35;
				}
			}

			if (super.spriteSheet != null)
				super.spriteSheet.drawFrame(canvas.graphics, 2, 0, params[8], params[9], 0, 0, 0);
			// Two digits, so values 0..99 show; 37 draws 3 left and 7 right, using frames 12 +
			// digit.
			int damage = params[7] % 10;
			int tens = params[7] / 10;

			int x = params[8];
			int y = params[9];
			if (game.backSprites[22] != null) {
				game.backSprites[22].drawFrame(canvas.graphics, 12 + damage, 0, x + 9, y + 13, 0, 0, 0);
				game.backSprites[22].drawFrame(canvas.graphics, 12 + tens, 0, x - 9, y + 13, 0, 0, 0);
			}

			if (params[15] == 1) {
				params[13] += 2;
				if (params[13] >= 120) {
					params[13] = 120;
				}
				int animFrame = 0;
				// params[14] cycles 0..5, so the icon switches frame every 3 calls.
				if (params[14] > 2) {
					animFrame = 1;
				}

				int dx = 0;
				if (params[13] >= 120) {

					// Offset by a quarter of the gap to the player; params[12] itself is never
					// moved.
					dx = (player.screenX - params[12]) >> 2;

				}
				super.spriteSheet.drawFrame(canvas.graphics, 3, animFrame, params[12] + dx, params[13], 0, 0, 0);
				params[14]++;
				if (params[14] >= 6) {
					params[14] = 0;
				}
			}
		}

	final void updateTurn() {

		switch (state) {
		case 0:
			if (sweepOverlap(player, this)) {
				player.handleAction(this, 0);
			}
			break;
		case 1:
		case 2:
			if (sweepOverlap(player, this)) {
				 
				player.changeState(80, 128);
				player.setState(20, 0);
				player.linked = null;
			}
			break;
		}

		switch (state) {
		case 0:
			changeState(0, 0);
			if (overlapsRect(player, params)) {
				changeState(1, 0);
				state = 1;
			}
			break;
		case 1:

			if (actionPressed) {
				changeState(3, 6);
				state = 2;
				this.spriteFlags |= 0x80000000;
				 
			}

			break;
		case 2:
			if (isInRangeOf(posX, posY, game.keyBuffer)) {
				game.startShake(1, 1, 3);
			}

			if ((spriteFlags & 1) != 0) {
				velocityX -= 1024;
			} else {
				velocityX += 1024;
			}
			velocityY += 768;

			// slower top speed inside the level bounds
			if (isInRangeOf(posX, posY, game.bounds)) {
				if (velocityX > 1621) {
					velocityX = 1621;
				} else if (velocityX < -1621) {
					velocityX = -1621;
				}

			} else {
				if (velocityX > 4214) {
					velocityX = 4214;
				} else if (velocityX < -4214) {
					velocityX = -4214;
				}

			}
			if (canvas.abs(velocityX) > 810) {
				changeState(4, 6);
			}

			
				tryPlaceAtFreeSpot();
				if (hitIndex >= 0 && endIndex >= 0) {
					aligned = shouldTurn(hitIndex, endIndex);
				}
				setFlipX(!aligned);
				followPath(this.anchorX2, 0);

				// Position is integrated only when no path hit is recorded.
				if (hitIndex == -1) {
					posX += velocityX;
					posY += velocityY;
				}

				updateCellFlags();
				applyStanceBits();

			break;
		}

	}

	// maps an angle to one of the link drawing bands
	static int angleBand(int angle) {

		// Angles above halfTurn are mirrored, scaled to 0..12 and halved rounding up, giving 0..6;
		// e.g. a scaled 5 gives 3.
		int band = Math.abs(angle);
		if (angle > canvas.halfTurn) {
			band = (canvas.fullTurn - band);
		}
		band *= 12;
		band /= canvas.halfTurn;

		band = (band / 2) + (band % 2);

		return band;
	}

	 
	 static void drawLinks() {
		int xa = leader.posX >> 8;
		int ya = leader.posY >> 8;
		xa -= Sprite2.viewX(1) - game.clipX;
		ya -= Sprite2.viewY(1) - game.clipY;
		leader.setScreenPosition(xa , ya );
		
		// Absolute deltas keep the angle in one quadrant; dir mirrors the offsets horizontally.
		int dIndex = canvas.angleOf(Math.abs(player.posX - leader.posX), Math.abs(leader.posY - player.posY));
		dIndex = angleBand(dIndex);
		
		// Rows 0..7 can be used: 6 is the clamp and 7 is forced for animation 10, so bounds2 and
		// hullPointsB need 16 rows.
		if (dIndex > 6) {
			dIndex = 6;
		}
		int dir = player.posX < leader.posX ? 1 : -1;
		if (leader.currentAnim == 10) {
			dIndex = 7;
			dir = (player.spriteFlags & 1) == 0 ? 1 : -1;
		}

		canvas.graphics.setColor(0x189CEF);

		canvas.fillTriangle(player.screenX + (dir * hullOffsets[dIndex][0]), player.screenY + hullOffsets[dIndex][1],
				leader.screenX + (dir * bounds2[dIndex * 2][0]), leader.screenY + bounds2[dIndex * 2][1],
				leader.screenX + (dir * bounds2[(dIndex * 2) + 1][0]), leader.screenY + bounds2[(dIndex * 2) + 1][1]);

		canvas.graphics.setColor(0x808080);
		canvas.fillTriangle(player.screenX + (dir * hullOffsets[dIndex][0]), player.screenY + hullOffsets[dIndex][1],
				leader.screenX + (dir * hullPointsB[dIndex * 2][0]), leader.screenY + hullPointsB[dIndex * 2][1],
				leader.screenX + (dir * hullPointsB[(dIndex * 2) + 1][0]), leader.screenY + hullPointsB[(dIndex * 2) + 1][1]);

	}

	public final void steer(Sprite sprite) {
		switch (state) {
		case 0:
			changeState(0, 0);
			spriteFlags |= 0x800000;
			break;
		case 1:
			boolean flag = false;
			if (sprite != null) {
				flag = true;
				if ((sprite.flags & 1 << 13) != 0) {
					engage(sprite);
					break;
				}
				// Type 47 bounds are absolute coordinates; other sprites' bounds are offsets from
				// their posX.
				if (sprite.type == 47) {
					if (velocityX > 0)
						posX = sprite.bounds[0];
					else
						posX = sprite.bounds[2];
				} else {
					if (velocityX > 0) {
						posX = sprite.posX + sprite.bounds[0];
					} else {
						posX = sprite.posX + sprite.bounds[2];
					}
				}
			}
			// Reverses when stopped or when the next step would cross the left or right game
			// bound.
			if ((velocityX == 0 && velocityY == 0) || ((velocityX > 0 && (posX + bounds[2] + velocityX) >= game.bounds[2])
					|| (velocityX < 0 && (posX + bounds[0] + velocityX) <= game.bounds[0]))) {
				flag = true;
			}

			if (flag) {
				velocityX = -velocityX;
				velocityY = -velocityY;
				state = 2;
				spriteFlags &= 0xFDFFFFFF;
			} else {
				if (velocityY == 0) {
					accelerateX(4096, false, true, 0x7F7F7F7F);
				} else {
					if (velocityX == 0) {
						accelerateY(-4096, true, 0x7F7F7F7F);
					} else {
						int ax = (4096 * canvas.sin(params[3])) >> 8;
						int ay = (4096 * canvas.cos(params[3])) >> 8;
						accelerateX(Math.abs(ax), false, true, 0x7F7F7F7F);
						accelerateY(-Math.abs(ay), true, 0x7F7F7F7F);
					}
				}

			}

			break;
		case 2:
			if (sprite != null && ((sprite.flags & 1 << 13) != 0)) {
				engage(sprite);
			} else if (moveTowards(player.posX, player.posY, velocityX)) {
				state = 0;
				spriteFlags |= 0x800000;
			} else {
				accelerateX(4096, true, true, 0x7F7F7F7F);
			}
			break;
		case 3:
			changeState(10, 0);
			velocityY = 0;
			velocityX = 0;
			if (player.moveTowards(posX, posY, player.velocityX)) {
				state = 0;
				spriteFlags |= 0x800000;
				player.changeState(176, 128);
			} else {
				player.accelerateX(1024, true, true, 0xF00);
			}
			break;
		case 4:
			changeState(10, 0);
			velocityY = 0;
			velocityX = 0;

			if (player.moveTowards(posX, posY, player.velocityX)) {
				int px = player.posX - posX;
				int py = player.posY - posY;

				int dist = approxDistance(px, py);
				// Handover happens only within 66 px of this sprite.
				if (dist <= 66 << 8) {
					// hand the player over to the linked sprite
					linked.params[7] = 0;
					player.linked = linked;
					linked.state = 1;
					linked.placeAhead(player);
					linked.params[9] = (player.spriteFlags & 1) == 0 ? 0 : 1;
					// linked.params[6] holds the angle shifted left by 8, because drawSprite and
					// placeAhead read it back as params[6] >> 8; facing right gives a negative
					// angle.
					linked.params[6] = ((((player.spriteFlags & 1) == 0 ? -1 : 1)) * (Math.abs(params[3]) % canvas.halfTurn));
					linked.params[6] <<= 8;
					player.state = 7;
					player.changeState(81, 0);

					linked.applySway();
					 
					state = 0;
					spriteFlags |= 0x800000;
					linked = null;
				}
			} else {
				player.accelerateX(1024, true, true, 0xF00);
			}

			break;
		}
	}
}
