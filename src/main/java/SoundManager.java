import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundManager implements Runnable {
	SoundManager() {
		resetBase();
	}

	final void resetBase() {
		screenX = 0;
		screenY = 0;
		loadMode = -1;
		position = 0;
		stage = null;
		moveFlags = 0;
		frameTimer = 0;
		dirty = true;
	}

	final void setPosition(int posX, int posY) {
		screenX = posX;
		screenY = posY;
	}

	void setSound(int newSoundId, int unused) {
		// Re-selecting the current sound does not rewind it unless resetBase has marked it dirty.
		if (dirty || newSoundId != loadMode) {
			loadMode = newSoundId;
			setFrameIndex(0);
			dirty = false;
		}
	}

	/**
	 * Subtracts length while the position is greater than it, so a position equal to the length is
	 * kept. With length 5, 12 becomes 2. Returns -1 with no sound.
	 */
	final int setFrameIndex(int newPosition) {
		if (loadMode < 0)
			return -1;
		int len = getFrameCount();
		for (; newPosition > len; newPosition -= len)
			;
		position = newPosition;
		frameTimer = 0;
		return newPosition;
	}

	final int getFrameCount() {
		if (loadMode >= 0)
			return stage.getFrameCount(loadMode);
		else
			return -1;
	}

	final void render() {
		if (loadMode < 0)
			return;
		stage.drawFrame(GameScreen.graphics, loadMode, position, screenX, screenY,
				moveFlags, 0, 0);
	}

	final int getAnimation() {
		return loadMode;
	}

	/**
	 * Duration of the current aframe in ms, a tick of 40 ms per unit; sprite durations are at
	 * least 1, so the update loops always advance.
	 */
	final int getPeriod() {
		return (stage.frameDurations[stage.animFrameStart[loadMode] + position] & 0xff)
				* maxSoundChannels;
	}

	/**
	 * Folds any slot into 0..6: 9 gives 2, -1 gives 6.
	 */
	private static int wrapSlot(int slot) {
		for (; slot >= 7; slot -= 7)
			;
		for (; slot < 0; slot += 7)
			;
		return slot;
	}

	// Each channel owns a ring of 7 queued commands, 5 ints per command.
	private static int slotIndex(int slot, int offset) {
		// Channel 1, slot 2 gives 1*35 + 2*5 = 45.
		return slot * 7 * 5 + offset * 5;
	}

	private static int queueValue(int slot, int offset) {
		return queue[slotIndex(slot, queueHead[slot]) + offset];
	}

	/**
	 * The first argument picks a channel's ring; data is the command code. Older entries with the
	 * same code are zeroed into no-ops. For codes 1 and 3, an older entry with a lower priority
	 * value survives, since lower values outrank.
	 */
	static void enqueue(int command, int data, int soundId, int priority, int volume,
			int loopCount) {
		if (!enabled)
			return;
		int head = queueHead[command];
		int count = queueCount[command];
		int tail = wrapSlot(head + count);
		int slot = command;
		// Scans from the newest queued entry back to the oldest.
		for (int slot2 = 0; slot2 < count; slot2++) {
			int t = wrapSlot(
					(tail - slot2) - 1);
			int i = slotIndex(slot,
					t);
			if (queue[i] == data) {
				if (data == 3 || data == 1) {
					int v = queue[i
							+ 2];
					if (v < priority)
						continue;
				}
				queue[i] = 0;
			}
		}

		int index = slotIndex(command, tail);
		queue[index] = data;
		queue[index + 1] = soundId;
		queue[index + 2] = priority;
		queue[index + 3] = volume;
		queue[index + 4] = loopCount;
		queueCount[command]++;
	}

	static final void enqueueStop(int slot) {
		byte command = 4;
		enqueue(slot, command, -1, -1, -1, -1);
	}

	/**
	 * Type codes of soundTypes: 0 MIDI, 1 WAV.
	 */
	private static String getMimeType(int type) {
		if (type == 1)
			return "audio/x-wav";
		return "audio/midi";
	}

	/**
	 * Does nothing if the same sound is already held (state not 0), or if a playing sound has a
	 * lower priority value.
	 */
	private static void loadSound(int slot)
			throws Exception {
		int soundId = queueValue(slot, 1);
		int priority = queueValue(slot, 2);
		// playState: 0 no player, 1 prefetched or stopped, 2 playing, 3 paused.
		if (playState[slot] == 2 && priorities[slot] < priority)
			return;
		if (loadedSound[slot] == soundId
				&& playState[slot] != 0)
			return;
		releasePlayer(slot);
		java.io.InputStream inputStream = new ByteArrayInputStream(
				soundBytes[soundId]);
		players[slot] = Manager.createPlayer(inputStream,
				getMimeType(soundTypes[soundId]));
		if (players[slot] == null)
			return;
		players[slot].realize();
		players[slot].prefetch();
		playState[slot] = 1;
		loadedSound[slot] = soundId;
	}

	/**
	 * First demotes a channel marked playing whose player has left STARTED back to 1, so priority
	 * checks stop blocking. Then it drains every queued command.
	 */
	static void processQueue() {
		if (!enabled)
			return;
		for (int slot = 0; slot < channelCount; slot++) {
			if (queueCount[slot] > 0
					&& playState[slot] == 2) {
				boolean playing = false;
				try {
					playing = isPlaying(slot);
				} catch (Exception exception) {
					playing = false;
				}
				if (!playing)
					playState[slot] = 1;
			}
			// Head advance and count decrement sit in the loop update, so an entry that throws is
			// still consumed.
			for (; queueCount[slot] > 0; queueHead[slot] = wrapSlot(
					queueHead[slot] + 1), queueCount[slot]--) {
				try {
					switch (queueValue(slot, 0)) {
						case 1 :
							loadSound(slot);
							break;

						case 2 :
							releasePlayer(slot);
							break;

						case 3 :
							int i = slot;
							loadSound(slot);
							if (playState[i] == 1
									&& players[i] != null) {
								int sound = queueValue(
										i, 1);
								int priority = queueValue(
										i, 2);
								int vol = queueValue(
										i, 4);
								int volumeLevel = queueValue(
										i, 3);
								// A loop count of 0 means loop forever (-1); volume is read from
								// offset 3.
								// A count of 1 is the new player's own and is not set again:
								// MicroEmulator's setLoopCount(1) plays the sound twice.
								if (vol == 0)
									players[i]
											.setLoopCount(-1);
								else if (vol != 1)
									players[i]
											.setLoopCount(vol);
								VolumeControl volControl = (VolumeControl) ((Controllable) players[i])
										.getControl("VolumeControl");
								// Scales to the 0–100 range: level 80 with master 50 gives
								// 80*50*100/10000 = 40.
								// A player without a VolumeControl (MicroEmulator's) plays at its
								// own level.
								if (volControl != null)
								volControl
										.setLevel(volumeLevel
												* masterVolume
												* 100
												/ 10000);
								players[i].start();
								playState[i] = 2;
								volumes[i] = volumeLevel;
								loopCounts[i] = vol;
								priorities[i] = priority;
								loadedSound[i] = sound;
							}
							break;

						case 4 :
							int j = slot;
							if (players[j] != null) {
								players[j].stop();
								playState[j] = 1;
								releasePlayer(j);
							}
							break;

						case 5 :
							int k = slot;
							if (playState[k] == 2
									&& players[k] != null) {
								players[k].stop();
								playState[k] = 3;
							}
							break;

						case 6 :
							int l = slot;
							if (playState[l] == 3
									&& players[l] != null) {
								players[l].start();
								playState[l] = 2;
							}
							break;
					}
				} catch (Exception exception1) {
				}
			}

		}

	}

	public void run() {
		while (thread != null) {
			processQueue();
			try {
				// Roughly 16 passes a second until thread is cleared.
				Thread.sleep(62L);
			} catch (Exception exception) {
			}
		}

	}

	protected static boolean isPlaying(int slot)
			throws Exception {
		if (!enabled)
			return false;
		if (players[slot] == null)
			return false;
		// 400 is Player.STARTED.
		if (players[slot].getState() != 400)
			return false;
		else
			return true;
	}

	private static void releasePlayer(int slot)
			throws Exception {
		if (!enabled)
			return;
		// Stop, deallocate, close, in that order, then drop the reference.
		if (players[slot] != null) {
			players[slot].stop();
			players[slot].deallocate();
			players[slot].close();
			players[slot] = null;
			System.gc();
		}
		playState[slot] = 0;
	}

	/**
	 * Queues a stop on every channel; they run at once only when sound is on, otherwise the run
	 * loop handles them.
	 */
	static void tick() {
		for (int i = 0; i < channelCount; i++)
			enqueueStop(i);

		if (GameScreen.soundEnabled)
			processQueue();
	}

	/**
	 * Sets the queue up once for the given sounds (type codes as getMimeType reads them), turns
	 * it on and starts the thread that drains it.
	 */
	static void initSound(byte data[][], int types[]) {
		soundBytes = data;
		soundTypes = types;
		players = new Player[channelCount];
		loadedSound = new int[channelCount];
		priorities = new int[channelCount];
		playState = new int[channelCount];
		volumes = new int[channelCount];
		loopCounts = new int[channelCount];
		queue = new int[channelCount * 7 * 5];
		queueHead = new int[channelCount];
		queueCount = new int[channelCount];
		masterVolume = 100;
		enabled = true;
		instance = new SoundManager();
		thread = new Thread(instance);
		thread.start();
	}

	/**
	 * Stops every channel, as on a pause.
	 */
	static void suspend() {
		tick();
	}

	private static final boolean hasFlag(int slot, int mask) {
		if ((spriteState[slot][14] & mask) != 0)
			return true;
		else
			return false;
	}

	private static final void setFlag(int slot, int mask, boolean enable) {
		if (enable)
			spriteState[slot][14] |= mask;
		else
			spriteState[slot][14] &= ~mask;
	}

	static void initSprite(int slot, byte data[],
			byte tiles[], byte palette[],
			SpriteTemplate tileMap, int x, int y,
			int w, int h) {
		if (!initialized)
			return;
		allocSprite(slot, false);
		spriteData[slot][0] = tiles;
		spriteData[slot][1] = palette;
		spriteState[slot][2] = GameScreen.getShort(data, 0);
		spriteState[slot][3] = GameScreen.getShort(data, 2);
		spriteState[slot][4] = spriteState[slot][2]
				* spriteSizes[2];
		spriteState[slot][5] = spriteState[slot][3]
				* spriteSizes[5];
		spriteRenderers[slot] = tileMap;
		try {
			int ntWidth = spriteSizes[0];
			int ntHeight = spriteSizes[1];
			int t = spriteSizes[0];
			t %= spriteSizes[2];
			// Buffer size is the view rounded up to whole tiles plus one spare tile. Tile 16:
			// width 320 gives 336, 330 gives 352.
			if (t != 0)
				ntWidth = ntWidth - t
						+ 2
						* spriteSizes[2];
			else
				ntWidth = ntWidth - t
						+ spriteSizes[2];
			t = spriteSizes[1];
			t %= spriteSizes[5];
			if (t != 0)
				ntHeight = ntHeight - t
						+ 2
						* spriteSizes[5];
			else
				ntHeight = ntHeight - t
						+ spriteSizes[5];
			spriteState[slot][6] = ntWidth;
			spriteState[slot][7] = ntHeight;
			// Slot 0 owns the buffer and rebuilds it only on a size change. Other slots share it, or
			// build their own while slot 0 has none.
			if (0 == slot || spriteImages[0][0] == null) {
				if (spriteImages[slot][0] == null
						|| spriteImages[slot][0]
								.getWidth() != spriteState[slot][6]
						|| spriteImages[slot][0]
								.getHeight() != spriteState[slot][7]) {
					spriteImages[slot][0] = Image
							.createImage(
									spriteState[slot][6],
									spriteState[slot][7]);
					spriteGraphics[slot][0] = spriteImages[slot][0]
							.getGraphics();
				}
			} else {
				spriteImages[slot][0] = spriteImages[0][0];
				spriteGraphics[slot][0] = spriteGraphics[0][0];
			}
			setFlag(slot, 4, true);
		} catch (Exception exception) {
		}
		// -1 marks the cached tile range as empty, forcing a full buffer fill on the first draw.
		spriteState[slot][8] = -1;
		spriteState[slot][9] = -1;
		spriteState[slot][10] = -1;
		spriteState[slot][11] = -1;
		spriteState[slot][0] = 1;
		spriteState[slot][1] = 1;
		spriteState[slot][12] = 0;
		spriteState[slot][13] = 0;
		// Flags 1 and 2 make that axis wrap around the map.
		setFlag(slot, 1, w == 1);
		setFlag(slot, 2, h == 1);
		setFlag(slot, 8, false);
	}

	/**
	 * Sets the view and tile size and gives every layer empty state and buffer holders; called
	 * before each level's layers are loaded.
	 */
	static void initView(int viewWidth, int viewHeight, int tileWidth,
			int tileHeight) {
		initialized = true;
		spriteSizes = new int[6];
		spriteSizes[0] = viewWidth;
		spriteSizes[1] = viewHeight;
		spriteSizes[2] = tileWidth;
		spriteSizes[5] = tileHeight;
		spriteState = new int[layerCount][];
		spriteData = new byte[layerCount][][];
		spriteImages = new Image[layerCount][];
		spriteGraphics = new Graphics[layerCount][];
		spriteRenderers = new SpriteTemplate[layerCount];
		for (int i = 0; i < layerCount; i++)
			allocSprite(i, true);
	}

	/**
	 * Leaves the layer empty and not drawn, and drops its buffer; a layer never loaded is fine.
	 */
	static void unloadLayer(int slot) {
		allocSprite(slot, true);
	}

	/**
	 * Drops every back buffer; the layers are drawn straight to the screen until loaded again.
	 */
	static void releaseBuffers() {
		if (!initialized)
			return;
		for (int i = 0; i < layerCount; i++) {
			setFlag(i, 4, false);
			spriteImages[i][0] = null;
			spriteGraphics[i][0] = null;
		}
	}

	static final int getLayerWidth(int slot) {
		return spriteState[slot][4];
	}

	static final int getLayerHeight(int slot) {
		return spriteState[slot][5];
	}

	static void allocSprite(int slot, boolean buffers) {
		if (!initialized)
			return;
		spriteState[slot] = new int[15];
		if (buffers) {
			spriteImages[slot] = new Image[1];
			spriteGraphics[slot] = new Graphics[1];
		}
		spriteData[slot] = new byte[2][];
		spriteRenderers[slot] = null;
	}

	static void drawSprites(Graphics graphics,
			int viewportX, int viewportY,
			int id) {
		if (!initialized)
			return;
		int ox = 0;
		int oy = 0;
		int ow = 0;
		int oh = 0;
		if (graphics != null) {
			ox = graphics.getClipX();
			oy = graphics.getClipY();
			ow = graphics.getClipWidth();
			oh = graphics.getClipHeight();
		}
		int maxWidth = spriteSizes[0];
		int maxHeight = spriteSizes[1];
		// Id -1 draws every layer at viewport 0,0.
		if (id == -1) {
			for (int i = 0; i < layerCount; i++)
				drawSprites(graphics, 0, 0, i);

			return;
		}
		if (spriteState[id][0] != 1
				|| spriteState[id][1] != 1)
			return;
		int spriteX = spriteState[id][12];
		int spriteY = spriteState[id][13];
		if (hasFlag(id, 4)) {
			int firstTileX = spriteX;
			int firstTileY = spriteY;
			// Turns truncating division into floor division for negative scroll: -5 with tile 16
			// gives -21/16 = -1.
			if (firstTileX < 0)
				firstTileX -= spriteSizes[2];
			if (firstTileY < 0)
				firstTileY -= spriteSizes[5];
			int tileX = firstTileX
					/ spriteSizes[2];
			int tileY = firstTileY
					/ spriteSizes[5];
			int endTileX = tileX
					+ spriteState[id][6]
					/ spriteSizes[2]
					- 1;
			int endTileY = tileY
					+ spriteState[id][7]
					/ spriteSizes[5]
					- 1;
			// Only tile columns that entered the view since the last draw are repainted into the
			// ring buffer; rows are handled below.
			if (spriteState[id][8] != tileX
					|| spriteState[id][10] != endTileX) {
				int minY = tileY;
				int maxY = endTileY;
				int minX = 0;
				int maxX = 0;
				if (spriteState[id][8] >= tileX
						&& spriteState[id][10] >= endTileX) {
					if (spriteState[id][8] > endTileX) {
						minX = tileX;
						maxX = endTileX;
					} else {
						minX = tileX;
						maxX = spriteState[id][8] - 1;
					}
				} else if (spriteState[id][10] < tileX) {
					minX = tileX;
					maxX = endTileX;
				} else {
					minX = spriteState[id][10] + 1;
					maxX = endTileX;
				}
				drawTiles(
						spriteGraphics[id][0], id, minX,
						minY, maxX - minX, maxY
								- minY, 0, 0);
				spriteState[id][8] = tileX;
				spriteState[id][10] = endTileX;
			}
			if (spriteState[id][9] != tileY
					|| spriteState[id][11] != endTileY) {
				int minY = 0;
				int maxY = 0;
				int minX = tileX;
				int maxX = endTileX;
				if (spriteState[id][9] >= tileY
						&& spriteState[id][11] >= endTileY) {
					if (spriteState[id][9] > endTileY) {
						minY = tileY;
						maxY = endTileY;
					} else {
						minY = tileY;
						maxY = spriteState[id][9] - 1;
					}
				} else if (spriteState[id][11] < tileY) {
					minY = tileY;
					maxY = endTileY;
				} else {
					minY = spriteState[id][11] + 1;
					maxY = endTileY;
				}
				drawTiles(
						spriteGraphics[id][0], id, minX, minY,
						maxX - minX, maxY - minY, 0, 0);
				spriteState[id][9] = tileY;
				spriteState[id][11] = endTileY;
			}
			if (graphics != null) {
				for (; spriteX < 0; spriteX += spriteState[id][6])
					;
				for (; spriteY < 0; spriteY += spriteState[id][7])
					;
				int imageX1 = spriteX
						% spriteState[id][6];
				int imageY1 = spriteY
						% spriteState[id][7];
				int imageX2 = (spriteX + maxWidth)
						% spriteState[id][6];
				int imageY2 = (spriteY + maxHeight)
						% spriteState[id][7];
				// X2 above X1 means the view does not cross the buffer's edge on that axis.
				// Otherwise it is blitted in two or four pieces.
				if (imageX2 > imageX1)
					if (imageY2 > imageY1)
						drawClipped(
								graphics,
								id,
								imageX1,
								imageY1,
								maxWidth,
								maxHeight,
								0,
								0 + viewportY);
					else {
						drawClipped(
								graphics,
								id,
								imageX1,
								imageY1,
								maxWidth,
								maxHeight - imageY2,
								0,
								0 + viewportY);
						drawClipped(
								graphics,
								id,
								imageX1,
								0,
								maxWidth,
								imageY2,
								0,
								(maxHeight - imageY2)
										+ viewportY);
					}
				else if (imageY2 > imageY1) {
					drawClipped(
							graphics,
							id,
							imageX1,
							imageY1,
							maxWidth - imageX2,
							maxHeight,
							0,
							0 + viewportY);
					drawClipped(
							graphics,
							id,
							0,
							imageY1,
							imageX2,
							maxHeight,
							maxWidth - imageX2,
							0 + viewportY);
				} else {
					drawClipped(
							graphics,
							id,
							imageX1,
							imageY1,
							maxWidth - imageX2,
							maxHeight - imageY2,
							0,
							0 + viewportY);
					drawClipped(
							graphics,
							id,
							imageX1,
							0,
							maxWidth - imageX2,
							imageY2,
							0,
							(maxHeight - imageY2)
									+ viewportY);
					drawClipped(
							graphics,
							id,
							0,
							imageY1,
							imageX2,
							maxHeight - imageY2,
							maxWidth - imageX2,
							0 + viewportY);
					drawClipped(
							graphics,
							id,
							0,
							0,
							imageX2,
							imageY2,
							maxWidth - imageX2,
							(maxHeight - imageY2)
									+ viewportY);
				}
			}
		} else {
			int firstTileX = spriteX;
			int firstTileY = spriteY;
			if (firstTileX < 0)
				firstTileX -= spriteSizes[2];
			if (firstTileY < 0)
				firstTileY -= spriteSizes[5];
			int tileX = firstTileX
					/ spriteSizes[2];
			int tileY = firstTileY
					/ spriteSizes[5];
			int tileCountX = 0;
			int tileCountY = 0;
			tileCountX = maxWidth
					/ spriteSizes[2];
			if (tileCountX * spriteSizes[2] < maxWidth)
				tileCountX++;
			tileCountY = maxHeight
					/ spriteSizes[5];
			if (tileCountY * spriteSizes[5] < maxHeight)
				tileCountY++;
			int offsetX = tileX
					* spriteSizes[2]
					- spriteX;
			int offsetY = tileY
					* spriteSizes[5]
					- spriteY;
			drawTiles(graphics, id, tileX, tileY,
					tileCountX, tileCountY, offsetX,
					offsetY + viewportY);
		}
		// Restores the caller's clip, which drawClipped changes.
		if (graphics != null)
			graphics.setClip(ox, oy, ow, oh);
	}

	private static void drawClipped(Graphics graphics,
			int slot, int clipX, int clipY,
			int clipWidth, int clipHeight, int imageX,
			int imageY) {
		// Clips at the destination, then shifts the image so the source point (clipX, clipY) lands
		// at (imageX, imageY).
		graphics.setClip(imageX, imageY, clipWidth, clipHeight);
		graphics.drawImage(spriteImages[slot][0],
				imageX - clipX, imageY - clipY, 0);
	}

	private static void drawTiles(
			Graphics graphics, int slot, int startX,
			int startY, int tileCountX, int tileCountY,
			int baseX, int baseY) {
		boolean wrap = hasFlag(slot, 4);
		boolean smartWrapX = hasFlag(slot, 1);
		boolean smartWrapY = hasFlag(slot, 2);
		int mapWidth = spriteState[slot][2];
		int mapHeight = spriteState[slot][3];
		byte mapData[] = spriteData[slot][0];
		byte flagData[] = spriteData[slot][1];
		int tileWidth = spriteSizes[2];
		int tileHeight = spriteSizes[5];
		// Maps the start tile into ring-buffer coordinates, kept non-negative.
		if (wrap) {
			baseX = startX * spriteSizes[2]
					% spriteState[slot][6]
					+ baseX;
			baseY = startY * spriteSizes[5]
					% spriteState[slot][7]
					+ baseY;
			if (baseX < 0)
				baseX += spriteState[slot][6];
			if (baseY < 0)
				baseY += spriteState[slot][7];
		}
		if (smartWrapX) {
			for (; startX < 0; startX += mapWidth)
				;
			for (; startX >= mapWidth; startX -= mapWidth)
				;
		} else {
			// A non-wrapping axis is clamped to the map; no rows left means nothing to draw.
			if (startX < 0) {
				tileCountX += startX;
				startX = 0;
			}
			if (startX + tileCountX >= mapWidth)
				tileCountX = mapWidth - startX;
		}
		if (smartWrapY) {
			for (; startY < 0; startY += mapHeight)
				;
			for (; startY >= mapHeight; startY -= mapHeight)
				;
		} else {
			if (startY < 0) {
				tileCountY += startY;
				startY = 0;
			}
			if (startY + tileCountY >= mapHeight) {
				tileCountY = mapHeight - startY;
				if (tileCountY == 0)
					return;
			}
		}
		int destY = baseY;
		int srcY = startY;
		int rows = tileCountY;
		// The post-decrement test runs the body tileCountY + 1 times; columns likewise.
		while (rows-- >= 0) {
			int destX = baseX;
			int srcX = startX;
			int cols = tileCountX;
			while (cols-- >= 0) {
				int j = srcX + srcY * mapWidth;
				if (j < mapData.length) {
					int tile = mapData[j] & 0xff;
					// Tile 255 is left undrawn.
					if (tile != 255) {
						int transform = 0;
						if (flagData == null)
							transform = 0;
						else
							transform = flagData[j] & 0xff;
						if (spriteRenderers[slot].getDrawMode() == 0) {
							spriteRenderers[slot]
									.drawTile(graphics, tile,
											destX, destY,
											transform);
						} else {
							int dx = destX;
							int dy = destY;
							// In the nonzero draw mode, flip bits 1 and 2 shift the anchor by one
							// tile.
							if ((transform & 1) != 0)
								dx += spriteSizes[2];
							if ((transform & 2) != 0)
								dy += spriteSizes[5];
							spriteRenderers[slot]
									.drawTileFlipped(graphics, tile, dx,
											dy, transform);
						}
					}
				}
				if (++srcX >= mapWidth)
					if (smartWrapX)
						srcX = 0;
					else
						break;
				destX += tileWidth;
				if (wrap && destX >= spriteState[slot][6])
					destX = 0;
			}
			if (++srcY >= mapHeight)
				if (smartWrapY)
					srcY = 0;
				else
					break;
			destY += tileHeight;
			if (wrap && destY >= spriteState[slot][7])
				destY = 0;
		}

	}

	static final void setSpritePos(int slot, int posX,
			int posY) {
		spriteState[slot][12] = posX;
		spriteState[slot][13] = posY;
		// Flag 8 measures Y from the bottom. Map 480 px high, view 240, posY 0 stores 240.
		if (hasFlag(slot, 8))
			spriteState[slot][13] = spriteState[slot][5]
					- spriteSizes[1] - posY;
		// Non-wrapping axes are clamped so the view stays inside the map.
		if (!hasFlag(slot, 1))
			if (spriteState[slot][12] < 0)
				spriteState[slot][12] = 0;
			else if (spriteState[slot][12]
					+ spriteSizes[0] > spriteState[slot][4])
				spriteState[slot][12] = spriteState[slot][4]
						- spriteSizes[0];
		if (!hasFlag(slot, 2))
			if (spriteState[slot][13] < 0)
				spriteState[slot][13] = 0;
			else if (spriteState[slot][13]
					+ spriteSizes[1] > spriteState[slot][5])
				spriteState[slot][13] = spriteState[slot][5]
						- spriteSizes[1];
	}

	static final int getSpriteX(int slot) {
		return spriteState[slot][12];
	}

	static final int getSpriteY(int slot) {
		if (hasFlag(slot, 8))
			return spriteState[slot][5]
					- spriteSizes[1]
					- spriteState[slot][13];
		else
			return spriteState[slot][13];
	}

	int screenX;
	int screenY;
	int moveFlags;
	SpriteTemplate stage;
	int loadMode;
	int position;
	public int frameTimer;
	private boolean dirty;
	static int maxSoundChannels = 40;
	static final int channelCount = 2;
	static int masterVolume;
	static int reserved = 0;
	static boolean enabled = false;
	static byte soundBytes[][];
	static int soundTypes[];
	static Player players[];
	static int loadedSound[];
	static int priorities[];
	static int playState[];
	static int volumes[];
	static int loopCounts[];
	static Thread thread = null;
	static SoundManager instance = null;
	static int queue[];
	static int queueHead[];
	static int queueCount[];
	static boolean initialized = false;
	static int layerCount = 4;
	static int spriteSizes[];
	/**
	 * Per slot: [0],[1] must both be 1 to draw; [2],[3] map size in tiles; [4],[5] in pixels;
	 * [6],[7] buffer size; [8]–[11] tile range already in the buffer; [12],[13] scroll; [14]
	 * flags.
	 */
	static int spriteState[][];
	static byte spriteData[][][];
	static Image spriteImages[][];
	static Graphics spriteGraphics[][];
	static SpriteTemplate spriteRenderers[];
}
