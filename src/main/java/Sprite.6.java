public class Sprite extends Sprite2 {

	/**
	 * 更新开头
	 */
	public final void updateStart() {
		switch (state) {
		case 0:
			changeState(4, 128);
			if (loadMode == 4 && actionPressed) {
				params[1] = 8;
				state = 13;
				params[10] = 1;
				posX = 62464;
				posY = 6400;
				attrFlags |= 1073741824;
				attrFlags |= 0x80000000;
			}
			break;
		case 1:
			updateOrbit();
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			updateAlign();
			break;
		case 6:
			updateSeek();
			break;
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			updateChase();
			break;
		case 12:
			if (loadMode == 13 && actionPressed) {
				Game.startPlay();
			}
			break;
		case 13:
			// params[10] holds the state to resume in; it is written back to state before
			// updateScript runs.
			state = params[10];
			updateScript();
			break;
		case 14:
		case 15:
		case 16:
			updateTurn2();
			// Once Game.currentSprite exists, the turn pattern stops and hands back to state 1.
			if (Game.currentSprite != null) {
				state = 13;
				params[10] = 1;
			}
			break;
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			updateLaneSweep();
			break;
		}
	}

	/**
	 * 更新追击
	 */
	public final void updateChase() {
		switch (state) {
		case 7:
			if (loadMode == 7 && actionPressed) {
				state = 8;
				changeState(8, 128);
				velocityX = 0;
				velocityY = 2048;
			}
			break;
		case 8:
			posY += velocityY;
			posX += velocityX;
			computeBounds();
			if (sweepOverlap(this, player)) {
				player.handleAction(this, 0);
			}
			updateCellFlags();
			if (applyStanceBits()) {
				state = 10;
				changeState(9, 128);
				velocityX = 0;
				velocityY = 0;
			}
			break;
		case 9:
			if (sweepOverlap(this, player) && player.loadMode != 6
					&& loadMode == 26) {
				player.handleAction(this, 0);
			}
			if (loadMode == 26 && params[1] >= 0
					&& sweepOverlap(this, player) && player.loadMode == 6) {
				this.handleAction(player, 0);
			}
			if ((loadMode == 26 && params[13] <= 0) || loadMode == 12
					&& actionPressed) {
				if (params[1] >= 0) {
					state = 11;
					changeState(2, 128);
					velocityX = 0;
					velocityY = -2048;
				}
			}
			// This is checked after the rise test, so params[1] at 0 takes state 12 even when
			// state 11 was just set.
			if (params[1] <= 0) {
				state = 12;
				changeState(13, 128);
			}
			if (loadMode == 26) {
				params[13] -= 1;
			}
			break;
		case 10:
			if (sweepOverlap(this, player)) {
				player.handleAction(this, 0);
			}
			if (loadMode == 9 && actionPressed) {
				state = 9;
				changeState(26, 0);
				// params[13] allows 80 ticks in state 9 before the rise.
				params[13] = 80;
			}
			break;
		case 11:
			posY += velocityY;
			posX += velocityX;
			if (sweepOverlap(this, player)) {
				player.velocityX = -player.velocityX;
			}
			// Needs Game.currentSprite non-null. The sprite rises 2048 per tick until it is within
			// 6400 of its bounds[1].
			if (posY <= Game.currentSprite.bounds[1] + 6400) {
				state = 13;
				params[10] = 27;
			}
			break;
		}
	}

	/**
	 * 更新转向
	 */
	public final void updateTurn2() {
		switch (state) {
		case 13:
			state = params[10];
			updateScript();
			break;
		case 14:
			posY += velocityY;
			posX += velocityX;
			int velocity = velocityX;
			// 出图
			if (posX + bounds[2] < 0) {
				posY = 66048;
				posX = -25600;
				state = 16;
				params[12] = 15;
				changeState(11, 0);
				// The side switch flips direction and adds 512 to the speed: leaving left at -2048
				// comes back at 2560, leaving right at 2048 comes back at -2560.
				velocityX = -(velocity - 512);
				if ((attrFlags & 1) != 0) {
					attrFlags ^= 1;
				}
				velocityY = 0;
			} else if (posX > 204800) {
				posY = 66048;
				posX = 230400;
				state = 16;
				params[12] = 15;
				changeState(11, 0);
				velocityX = -(velocity + 512);
				if ((attrFlags & 1) == 0) {
					attrFlags ^= 1;
				}
				velocityY = 0;
			}
			break;
		case 15:
			posY += velocityY;
			posX += velocityX;
			computeBounds();
			if (sweepOverlap(this, player)) {
				player.handleAction(this, 0);
			}
			// Only a crossing while moving outward returns to state 14, so a sprite coming back
			// from offscreen is not sent out again at once.
			if (posX + bounds[0] < 0 && velocityX < 0) {
				state = 14;
			} else if (posX > 204800 && velocityX > 0) {
				state = 14;
			}
			break;
		case 16:
			// Counts 15 down to -1 before state 15 starts, a 17-tick wait offscreen.
			if (params[12] >= 0) {
				params[12] -= 1;
			} else {
				state = 15;
			}
			break;
		}
	}

	/**
	 * 更新进入道
	 */
	public final void updateEnterLane() {
		posY += velocityY;
		posX += velocityX;
		// 水平移动至与玩家对齐
		if (posX > player.posX + 3840) {
			// Bit 1 of attrFlags is set while facing left; the XOR is guarded so it only toggles
			// when the bit is wrong.
			if ((attrFlags & 1) == 0) {
				attrFlags ^= 1;
			}
			velocityX = -2560;
		} else if (posX < player.posX - 3840) {
			if ((attrFlags & 1) != 0) {
				attrFlags ^= 1;
			}
			velocityX = 2560;
		} else {
			posX = player.posX;
			this.changeState(5, 128);
		}
		if (loadMode == 5) {
			posX = player.posX;
			if (actionPressed) {
				state = 36;
				// Lanes 0 and 6 are set here, and the sweep only ever writes lanes 1 to 5, so the
				// outer lanes always hit.
				pathPoints = new int[8];
				hitFlags = new boolean[7];
				hitFlags[0] = true;
				hitFlags[6] = true;
				for (int i = 0; i < 8; i++) {
					pathPoints[i] = posX;
				}
				params[28] = 0;
				pathPoints[7] = posY + 3840;
				changeState(31, 0);
				params[12] = 0;
			}
		}
	}

	/**
	 * 更新扫道
	 */
	public final void updateLaneSweep() {
		switch (state) {
		case 35:
			updateEnterLane();
			break;
		case 36:
			// The spread grows 512 per tick and stops at 7680 after 15 ticks; lanes then sit 7680
			// apart, the outer ones 23040 either side of the player. pathPoints[7] grows 768 per
			// tick.
			params[28] += 512;
			pathPoints[7] += 768;
			pathPoints[0] = player.posX - params[28] * 3;
			pathPoints[1] = player.posX - params[28] * 2;
			pathPoints[2] = player.posX - params[28];
			pathPoints[3] = player.posX;
			pathPoints[4] = player.posX + params[28];
			pathPoints[5] = player.posX + params[28] * 2;
			pathPoints[6] = player.posX + params[28] * 3;
			if (params[28] >= 7680) {
				state = 37;
				params[11] = 0;
				System.arraycopy(laneMasks[0], 0, hitFlags, 1, 5);
			}
			break;
		case 37:
			// 190 ticks make five 38-tick periods; each period starts by loading laneMasks row
			// params[11] / 38, rows 0 to 4.
			if (params[11] < 190) {
				if (params[11] % 38 == 0) {
					System.arraycopy(laneMasks[params[11] / 38], 0, hitFlags, 1, 5);
				}
				params[11]++;
			} else {
				state = 39;
			}
			for (int i = 0; i < 7; i++) {
				if (hitFlags[i]) {
					// 0和6两道始终有效，其余道在每周期前段不判定
					if (i != 0 && i != 6 && params[11] % 38 >= 0 && params[11] % 38 <= 18) {
						// The return leaves the whole method, so while a middle lane is set during
						// ticks 0 to 18 of a period, the lanes after it, lane 6 included, are not
						// checked that tick.
						return;
					}
					if (pathPoints[i] > player.posX + player.bounds[0] && pathPoints[i] < player.posX
							+ player.bounds[2]) {
						player.handleAction(this, 0);
						state = 38;
					}
				}
			}
			break;
		case 38:
			// While player.params[17] stays positive the lanes keep following the player; then the
			// sweep restarts at period 0.
			if (player.params[17] > 0) {
				pathPoints[0] = player.posX - params[28] * 3;
				pathPoints[1] = player.posX - params[28] * 2;
				pathPoints[2] = player.posX - params[28];
				pathPoints[3] = player.posX;
				pathPoints[4] = player.posX + params[28];
				pathPoints[5] = player.posX + params[28] * 2;
				pathPoints[6] = player.posX + params[28] * 3;
			} else {
				state = 37;
				params[11] = 0;
				for (int i = 1; i < 6; i++) {
					if (i % 2 == 0) {
						hitFlags[i] = true;
					} else {
						hitFlags[i] = false;
					}
				}
			}
			break;
		case 39:
			if (params[12] < 20) {
				params[12]++;
			} else {
				state = 13;
				params[10] = 27;
			}
			break;
		}
	}

	/**
	 * 更新往返移动
	 */
	public final void updateOrbit() {
		if (params[2] < 60) {
			posY -= velocityY;
			posX += velocityX;
			if (player.velocityX == 0) {
				velocityX = 2560;
			} else {
				velocityX = 4096;
			}
			if ((attrFlags & 1) == 0) {
				if (posX <= Game.bounds2[2]) {
					velocityX = velocityX;
				} else {
					attrFlags ^= 1;
					velocityX = -velocityX;
				}
			} else if (posX < Game.bounds2[0]) {
				attrFlags ^= 1;
				velocityX = velocityX;
			} else {
				velocityX = -velocityX;
			}
			params[2]++;
		} else {
			params[2] = 0;
			state = 13;
			params[10] = 2;
		}
	}

	/**
	 * 更新眨眼睛
	 */
	public final void updateBlinkers() {
		// params[16] to params[19] hold two endpoints in pixels (positions >> 8), and -1 marks an
		// endpoint unused. params[20] is the phase and params[29] the side: 0 starts from
		// bounds[0], 1 from bounds[2].
		if (params[25] == 0) {
			switch (params[20]) {
			case 1:
				params[17] += 6;
				if (params[17] == (Game.currentSprite.bounds[1] >> 8) + 222) {
					params[20] = 2;
				}
				break;
			case 2:
				if (params[29] == 0) {
					params[16] += 10;
					if (params[16] >= (Game.currentSprite.bounds[0] >> 8)
							+ Game.currentSprite.params[5] * 3 / 4) {
						state = 5;
					}
				} else {
					params[16] -= 10;
					if (params[16] <= (Game.currentSprite.bounds[0] >> 8) + Game.currentSprite.params[5] / 4) {
						state = 5;
					}
				}
				break;
			}
		} else if (params[25] == 1) {
			switch (params[20]) {
			case 1:
				if (params[29] == 0) {
					params[16] += 10;
					if (params[16] >= (Game.currentSprite.bounds[0] >> 8) + 60) {
						params[20] = 2;
					}
				} else if (params[29] == 1) {
					params[16] -= 10;
					if (params[16] <= (Game.currentSprite.bounds[2] >> 8) - 60) {
						params[20] = 2;
					}
				}
				break;
			case 2:
				params[17] += 6;
				if (params[17] >= (Game.currentSprite.bounds[1] >> 8) + 222) {
					params[20] = 3;
				}
				break;
			case 3:
				if (params[29] == 0) {
					params[16] += 10;
					// The shift applies to the sum, so this is the midpoint of bounds[0] and
					// bounds[2] in pixels.
					if (params[16] >= ((Game.currentSprite.bounds[0]
							+ Game.currentSprite.bounds[2] >> 8) / 2)) {
						params[20] = 4;
						params[18] = Game.currentSprite.bounds[2] >> 8;
						params[19] = (Game.currentSprite.bounds[1] >> 8) + 222 - 105;
					}
				} else if (params[29] == 1) {
					params[16] -= 10;
					if (params[16] <= ((Game.currentSprite.bounds[0]
							+ Game.currentSprite.bounds[2] >> 8) / 2)) {
						params[20] = 4;
						params[18] = Game.currentSprite.bounds[0] >> 8;
						params[19] = (Game.currentSprite.bounds[1] >> 8) + 222 - 105;
					}
				}
				break;
			case 4:
				if (params[29] == 0) {
					params[18] -= 10;
					if (params[18] <= (Game.currentSprite.bounds[2] >> 8) - 60) {
						params[20] = 5;
					}
					if (params[16] <= (Game.currentSprite.bounds[0] + Game.currentSprite.bounds[2] >> 8) / 2 + 20) {
						if (params[16] != -1)
							params[16] += 10;
					} else {
						params[16] = -1;
					}
				} else if (params[29] == 1) {
					params[18] += 10;
					if (params[18] >= (Game.currentSprite.bounds[0] >> 8) + 60) {
						params[20] = 5;
					}
					if (params[16] >= (Game.currentSprite.bounds[0] + Game.currentSprite.bounds[2] >> 8) / 2 - 20) {
						if (params[16] != -1)
							params[16] -= 10;
					} else {
						params[16] = -1;
					}
				}
				break;
			case 5:
				params[19] += 6;
				if (params[19] >= (Game.currentSprite.bounds[1] >> 8) + 222) {
					params[20] = 6;
				}
				break;
			case 6:
				if (params[29] == 0) {
					params[18] -= 10;
					if (params[18] <= ((Game.currentSprite.bounds[0]
							+ Game.currentSprite.bounds[2] >> 8) / 2) - 60) {
						state = 5;
					}
				} else if (params[29] == 1) {
					params[18] += 10;
					if (params[18] >= ((Game.currentSprite.bounds[0]
							+ Game.currentSprite.bounds[2] >> 8) / 2) + 60) {
						state = 5;
					}
				}
				break;
			}
		}
	}

	/**
	 * 更新小状态转换
	 */
	public final void updateAlign() {
		switch (state) {
		case 2:
			updateSnap();
			break;
		case 3:
			if (loadMode == 5 && actionPressed) {
				state = 4;
				changeState(6, 0);
				params[20] = 1;
				params[5] = params[7];
				params[6] = params[8] + 16640;
				if (player.posX < posX) {
					params[29] = 0;
				} else {
					params[29] = 1;
				}
				if (params[29] == 0) {
					params[16] = Game.currentSprite.bounds[0] >> 8;
					params[17] = (Game.currentSprite.bounds[1] >> 8) + 222 - 60;
					if (params[25] == 1) {
						params[17] = (Game.currentSprite.bounds[1] >> 8) + 222 - 105;
					}
					params[18] = -1;
					params[19] = -1;
				} else {
					params[16] = Game.currentSprite.bounds[2] >> 8;
					params[17] = (Game.currentSprite.bounds[1] >> 8) + 222 - 60;
					if (params[25] == 1) {
						params[17] = (Game.currentSprite.bounds[1] >> 8) + 222 - 105;
					}
					params[18] = -1;
					params[19] = -1;
				}
			}
			break;
		case 4:
			updateBlinkers();
			if (params[16] != -1) {
				// Endpoints are shifted back by 8 to world units. The break leaves the switch, so
				// at most one hit is sent per tick.
				if (segmentIntersect(params[5], params[6], params[16] << 8, params[17] << 8,
						player.posX + player.bounds[0],
						player.posY + player.bounds[1], player.bounds[2] - player.bounds[0],
						player.bounds[3] - player.bounds[1]) != 0) {
					player.handleAction(this, 0);
					break;
				}
			}
			if (params[18] != -1) {
				if (segmentIntersect(params[5], params[6], params[18] << 8, params[19] << 8,
						player.posX + player.bounds[0],
						player.posY + player.bounds[1], player.bounds[2] - player.bounds[0],
						player.bounds[3] - player.bounds[1]) != 0) {
					player.handleAction(this, 0);
					break;
				}
			}
			break;
		case 5:
			state = 13;
			params[10] = 27;
			break;
		}
	}

	/**
	 * 求线段(x0,y0)-(x1,y1)与矩形的交集，两端点存入gridTable。
	 * 
	 * @return 返回0表示不相交，为1则交集只有一点，为2则交集为一条线段
	 */
	static int segmentIntersect(final int x0, final int y0, final int x1, final int y1, final int x2, final int y2,
			final int width, final int height) {
		// After the bounding-box rejections the segment ends are no longer used, so the points
		// stored are where the line through them crosses the rectangle.
		final int maxX = x2 + width;
		final int minX = x2;
		// infinity holds the rectangle's top edge y2 and a its bottom edge y2 + height.
		final int infinity = y2;

		final int a = y2 + height;
		final int b = x0 - x1;

		if (minX > Math.max(x0, x1))
			return 0;
		if (maxX < Math.min(x0, x1))
			return 0;
		if (infinity > Math.max(y0, y1))
			return 0;
		if (a < Math.min(y0, y1))
			return 0;

		int minX2;
		int maxX2;
		int infinity2;
		int a2;
		// A b of 0 means a vertical segment: the result is column x1 from the top edge to the
		// bottom edge.
		if (b == 0) {
			if (x1 < minX || x1 > maxX)
				return 0;
			minX2 = x1;
			infinity2 = infinity;
			maxX2 = x1;
			a2 = a;
		} else {
			final int c = y0 - y1;
			final int d = FixedMath.div(c, b);
			// A slope d of 0 is treated as horizontal: the span minX to maxX at height y1.
			if (d == 0) {
				if (y1 < infinity || y1 > a)
					return 0;
				minX2 = minX;
				infinity2 = y1;
				maxX2 = maxX;
				a2 = y1;
			} else {
				// e is the line's y at x = 0, so y = d * x + e.
				final int e = y1 - FixedMath.mul(d, x1);
				minX2 = minX;
				// 求四边形内一点
				{
					// If the line meets this edge outside the rectangle's y range, y is clamped to
					// the nearer edge and x is solved back; an x off the rectangle means no
					// crossing.
					infinity2 = FixedMath.mul(d, minX2) + e;
					if (infinity2 >= infinity && infinity2 <= a)
						;
					else {
						if ((infinity2 < infinity)) {
							infinity2 = infinity;
						} else {
							infinity2 = a;
						}
						minX2 = FixedMath.div((e - infinity2), -d);
						if (minX2 < minX || minX2 > maxX)
							return 0;
					}
				}
				maxX2 = maxX;
				// 求四边形内另一点
				{
					a2 = FixedMath.mul(d, maxX2) + e;
					if (a2 >= infinity && a2 <= a)
						;
					else {
						if ((a2 < infinity)) {
							a2 = infinity;
						} else {
							a2 = a;
						}
						maxX2 = FixedMath.div((e - a2), -d);
						if (maxX2 < minX || maxX2 > maxX)
							return 0;
					}
				}
			}
		}
		// gridTable is shared and rewritten by every call that gets this far; callers read it
		// right after a nonzero result.
		gridTable[0][0] = minX2;
		gridTable[0][1] = infinity2;
		gridTable[1][0] = maxX2;
		gridTable[1][1] = a2;
		// 若交线为一点...
		if (minX2 == maxX2 && infinity2 == a2)
			return 1;
		return 2;
	}

	/**
	 * 移动至params[7]处后停下
	 */
	public final void updateSnap() {
		posY += velocityY;
		posX += velocityX;
		// Stops within 3840 of params[7], then snaps exactly to params[7] and params[8].
		if (posX > params[7] + 3840) {
			if ((attrFlags & 1) == 0) {
				attrFlags ^= 1;
			}
			velocityX = -2560;
		} else if (posX < params[7] - 3840) {
			if ((attrFlags & 1) != 0) {
				attrFlags ^= 1;
			}
			velocityX = 2560;
		} else {
			velocityX = 0;
			velocityY = 0;
			posX = params[7];
			posY = params[8];
			this.state = 3;
			changeState(5, 128);
		}
	}

	/**
	 * 朝玩家方向移动
	 */
	final void updateSeek() {
		// Runs for 40 ticks, then switches to state 7.
		if (params[9] < 40) {
			posY += velocityY;
			posX += velocityX;
			final int deltaX = player.posX - posX;
			final int deltaY = player.posY - posY;
			if (deltaX > 0 && (attrFlags & 1) != 0 || deltaX < 0
					&& (attrFlags & 1) == 0) {
				attrFlags ^= 1;
			}
			if (deltaX != 0 || deltaY != 0) {
				// Scales the offset to speed 2048. For example, deltaX 3000 and deltaY 4000 with a
				// distance of 5000 give 1228 and 1638. Each delta must stay below 1048576 in size
				// for 2048 times it to fit in an int.
				velocityX = 2048 * deltaX / approxDistance(deltaX, deltaY);
				velocityY = 2048 * deltaY / approxDistance(deltaX, deltaY);
			}
			if (posY > Game.currentSprite.bounds[1] + 15360) {
				velocityY = 0;
			}
		} else {
			changeState(7, 128);
			state = 7;
		}
		params[9]++;
	}

	/**
	 * 刷新怪物形象
	 */
	public final void updateSpawn() {
		switch (state) {
		case 1:
			changeState(params[1] > 1 ? 30 : 48, 0);
			velocityY = 0;
			velocityX = 0;
			params[2] = 0;
			posY = 48640;
			posX = (params[21] + params[22]) / 2;
			anchor.state = 1;
			anchor.params[1] = -1;
			params[23] = 1;
			break;
		case 2:
			params[23] = 1;
			break;
		case 19:
			changeState(23, 0);
			velocityX = 1024;
			posY = 59392;
			velocityY = 0;
			anchor.posX = 38400;
			anchor.posY = 34816;
			anchor.params[1] = 2;
			anchor.changeState(15, 0);
			anchor.velocityX = 2560;
			anchor.velocityY = 0;
			break;
		case 20:
			params[23] = 2;
			changeState(params[1] > 1 ? 7 : 45, 128);
			posY = 48640;
			posX = (params[21] + params[22]) / 2;
			break;
		case 27:
			if (params[25] == 0 && params[1] == 1) {
				state = 28;
				params[24] = Game.cameraX << 8;
				Game.removeActor(Game.currentSprite);
				changeState(3, 0);
				anchor.state = 1;
				anchor.params[1] = -1;
				if (followers != null) {
					// Assumes followers has at least two entries.
					for (int i = 0; i < 2; i++) {
						followers[i].state = 2;
						Game.removeActor(followers[i]);
					}
					followers = null;
				}
				// 385 clears bits 1, 128 and 256 of flags.
				flags &= ~385;
				params[25] = 1;
				params[26] = 0;
			} else {

				if (params[23] == 1) {
					state = 13;
					params[10] = 20;
				} else if (params[23] == 2) {
					state = 13;
					params[10] = 1;
				}

				if ((attrFlags & 1) != 0) {
					attrFlags ^= 1;
				}
			}
			break;
		}
	}

	/**
	 * 等待出场动画结束
	 */
	public final void checkStartKey() {
		int i;
		// Waits on the same animation that updateSpawn state 1 picked from params[1].
		i = params[1] > 1 ? 30 : 48;
		posX = (params[21] + params[22]) / 2;
		if (loadMode == i && actionPressed) {
			state = 13;
			params[10] = 2;
		}
	}

	final void initShade() {
		animFrame = 19;
		anchor.animFrame = 19;
	}

	/**
	 * 对象的【对象物体】x坐标。
	 */
	int posX;
	/**
	 * 对象的【对象物体】y坐标。
	 */
	int posY;
	/**
	 * 对象的【动画帧】。
	 */
	byte animFrame;
	/**
	 * 对象种类。
	 */
	int type;
	/**
	 * 对象的【对象物体】x速度。
	 */
	int velocityX;
	/**
	 * 对象的【对象物体】y速度。
	 */
	int velocityY;
	int flags;
	/**
	 * 当前动画是否已播放完毕。
	 */
	boolean actionPressed;
	short hitPoints = 999;
	int state;
	int scale = 1;
	int[] bounds;
	int[] params;
	static Car player;
	static Sprite anchor;
	static Sprite[] followers;
	static int[] pathPoints;
	static boolean[] hitFlags;
	public static int anchorX;
	public static int atkMin;
	public static int anchorY;
	public static int defense;
	public int lastX2;
	public int lastY2;
	public int anchorX2;
	public int anchorY2;
	public static int frameCounter2;
	static int auxValue;
	/**
	 * 扫道各阶段中第1~5道的判定标记。
	 */
	private final static boolean[][] laneMasks;
	/**
	 * 线段与矩形交集的两端点。
	 */
	static int[][] gridTable;

	public static int lastChoice;
	static int auxCounter;

}
