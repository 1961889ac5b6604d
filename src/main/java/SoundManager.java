/*
 * Combines three jobs in one class: each instance animates one sprite through a SpriteTemplate,
 * while static state drives a two-channel sound queue and layerCount scrolling tile layers.
 * enqueue puts sound commands into a ring for each channel. processQueue runs them against MIDP
 * Players, and the thread started in initSound calls it every 62 ms; nothing is queued until
 * initSound has run. Layers need initView, then initLayer for each slot, and setLayerPos stores a
 * scroll position. drawLayer then renders the layer either tile by tile, or by redrawing only
 * newly exposed tiles into a ring back buffer that it blits in up to four clipped pieces.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An instance holds the position, animation and frame of one sprite drawn from its template; every
 * sound and layer member is static and shared.
 */
class SoundManager implements Runnable {
	SoundManager() {
		resetBase();
	}

	final void resetBase() {
		screenX = 0;
		screenY = 0;
		// -1 means no animation is selected: render and setFrameIndex then do nothing, and
		// getFrameCount returns -1.
		currentAnimation = -1;
		frameIndex = 0;
		template = null;
		moveFlags = 0;
		frameTimer = 0;
		dirty = true;
	}

	final void setPosition(int x, int y) {
		screenX = x;
		screenY = y;
	}

	void selectAnimation(int newAnimation, int unused) {
		// Re-selecting the current animation does not rewind it unless resetBase has marked it dirty.
		if (dirty || newAnimation != currentAnimation) {
			currentAnimation = newAnimation;
			setFrameIndex(0);
			dirty = false;
		}
	}

	/**
	 * Subtracts length while the position is greater than it, so a position equal to the length is
	 * kept. With length 5, 12 becomes 2. Returns -1 with no animation.
	 */
	final int setFrameIndex(int newIndex) {
		if (currentAnimation < 0)
			return -1;
		int len = getFrameCount();
		// The loop only subtracts, so a negative position is stored unchanged.
		for (; newIndex > len; newIndex -= len)
			;
		frameIndex = newIndex;
		frameTimer = 0;
		return newIndex;
	}

	final int getFrameCount() {
		// template must be set before an animation is selected, because it is read whenever
		// currentAnimation is not negative.
		if (currentAnimation >= 0)
			return template.getFrameCount(currentAnimation);
		else
			return -1;
	}

	final void render() {
		if (currentAnimation < 0)
			return;
		template.drawFrame(GameScreen.graphics, currentAnimation, frameIndex, screenX, screenY,
				moveFlags, 0, 0);
	}

	final int getAnimation() {
		return currentAnimation;
	}

	/**
	 * Duration of the current aframe in ms, a tick of 40 ms per unit; sprite durations are at
	 * least 1, so the update loops always advance.
	 */
	final int getPeriod() {
		// Durations are stored flat for all animations: animFrameStart gives the animation's first
		// entry, and the frame index is added to it. With a start of 10, frame 2 and a stored byte
		// of 3, entry 12 yields 3*40 = 120 ms; the mask reads the byte as unsigned.
		return (template.frameDurations[template.animFrameStart[currentAnimation] + frameIndex] & 0xff)
				* msPerDurationUnit;
	}

	/**
	 * Maps any slot into the ring range 0..6 by whole laps: 9 becomes 2 and -1 becomes 6.
	 */
	private static int wrapSlot(int slot) {
		for (; slot >= 7; slot -= 7)
			;
		for (; slot < 0; slot += 7)
			;
		return slot;
	}

	// Each channel owns a ring of 7 queued commands, 5 ints per command.
	private static int slotIndex(int channel, int entry) {
		// Channel 1, entry 2 starts at 35 + 10 = 45, and its fields run to 49.
		return channel * 7 * 5 + entry * 5;
	}

	/**
	 * Reads one field of the oldest pending command on the channel: offset 0 is the code, 1 the
	 * sound id, 2 the priority, 3 the volume and 4 the loop count.
	 */
	private static int queueValue(int slot, int offset) {
		return queue[slotIndex(slot, queueHead[slot]) + offset];
	}

	/**
	 * The channel picks its ring; command is the command code. Older entries with the
	 * same code are zeroed into no-ops. For codes 1 and 3, an older entry with a lower priority
	 * value survives, since lower values outrank.
	 */
	static void enqueue(int channel, int command, int soundId, int priority, int volume,
			int loopCount) {
		// Until initSound sets enabled, commands are dropped rather than queued.
		if (!enabled)
			return;
		int head = queueHead[channel];
		int count = queueCount[channel];
		// This is the free slot after the newest entry, where the new command is written.
		int tail = wrapSlot(head + count);
		// Walks the pending entries from newest to oldest, so every earlier duplicate of the code
		// is visited.
		for (int back = 0; back < count; back++) {
			int t = wrapSlot(
					(tail - back) - 1);
			int i = slotIndex(channel,
					t);
			if (queue[i] == command) {
				if (command == 3 || command == 1) {
					// With a new priority of 5, an older play with priority 2 is kept, while one
					// with priority 7 is cancelled.
					if (queue[i
							+ 2] < priority)
						continue;
				}
				// Code 0 matches no case in processQueue, so the entry still counts and is drained
				// but does nothing.
				queue[i] = 0;
			}
		}

		int index = slotIndex(channel, tail);
		queue[index] = command;
		queue[index + 1] = soundId;
		queue[index + 2] = priority;
		queue[index + 3] = volume;
		queue[index + 4] = loopCount;
		// Only processQueue advances the head and shrinks the count.
		queueCount[channel]++;
	}

	static final void enqueueStop(int slot) {
		// Code 4 stops and releases the channel; its -1 fields are never read.
		enqueue(slot, 4, -1, -1, -1, -1);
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
	 * Used by codes 1 and 3. It leaves the channel alone while it plays a sound with a stronger
	 * (lower) priority value, or when the same sound is already loaded. Otherwise it replaces the
	 * player with a new one built from the sound's bytes and prefetched, leaving the channel at
	 * state 1.
	 */
	private static void loadSound(int slot)
			throws Exception {
		int soundId = queueValue(slot, 1);
		int priority = queueValue(slot, 2);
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
		// If no player results, the state stays 0 from releasePlayer, and the play step in case 3
		// is skipped.
		if (players[slot] == null)
			return;
		players[slot].realize();
		players[slot].prefetch();
		playState[slot] = 1;
		loadedSound[slot] = soundId;
	}

	static void processQueue() {
		if (!enabled)
			return;
		for (int slot = 0; slot < channelCount; slot++) {
			// A channel marked as playing whose player has finished is set back to 1, so its old
			// priority no longer blocks loadSound.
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
			// Drains every pending command in order; the head moves on even when a command throws,
			// because the exception is caught inside the loop.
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
							loadSound(slot);
							// Starts only if loadSound left a prefetched player. If loadSound kept
							// a playing channel, because of a stronger priority or the same sound
							// still playing, the request is dropped.
							if (playState[slot] == 1
									&& players[slot] != null) {
								int sound = queueValue(
										slot, 1);
								int priority = queueValue(
										slot, 2);
								int loopCount = queueValue(
										slot, 4);
								int volumeLevel = queueValue(
										slot, 3);
								// A loop count of 0 means loop forever (-1); volume is read from
								// offset 3.
								// A count of 1 is the new player's own and is not set again:
								// MicroEmulator's setLoopCount(1) plays the sound twice.
								if (loopCount == 0)
									players[slot]
											.setLoopCount(-1);
								else if (loopCount != 1)
									players[slot]
											.setLoopCount(loopCount);
								VolumeControl volControl = (VolumeControl) players[slot]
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
								players[slot].start();
								playState[slot] = 2;
								// The settings are recorded only for a play that actually started.
								volumes[slot] = volumeLevel;
								loopCounts[slot] = loopCount;
								priorities[slot] = priority;
								loadedSound[slot] = sound;
							}
							break;

						case 4 :
							if (players[slot] != null) {
								players[slot].stop();
								playState[slot] = 1;
								releasePlayer(slot);
							}
							break;

						case 5 :
							if (playState[slot] == 2
									&& players[slot] != null) {
								players[slot].stop();
								// State 3 marks a paused player that keeps its resources, so code
								// 6 can start it again.
								playState[slot] = 3;
							}
							break;

						case 6 :
							if (playState[slot] == 3
									&& players[slot] != null) {
								players[slot].start();
								playState[slot] = 2;
							}
							break;
					}
				} catch (Exception exception1) {
				}
			}

		}

	}

	public void run() {
		// Runs until thread is set to null; each pass drains both queues, then waits 62 ms.
		while (thread != null) {
			processQueue();
			try {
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
		// Only the STARTED state counts as playing; a paused or finished player reports false.
		if (players[slot].getState() != Player.STARTED)
			return false;
		else
			return true;
	}

	private static void releasePlayer(int slot)
			throws Exception {
		if (!enabled)
			return;
		if (players[slot] != null) {
			// Stop, deallocate and close come before the reference is dropped; the state is reset
			// to 0 even when no player was held.
			players[slot].stop();
			players[slot].deallocate();
			players[slot].close();
			players[slot] = null;
			System.gc();
		}
		playState[slot] = 0;
	}

	static void stopAll() {
		for (int i = 0; i < channelCount; i++)
			enqueueStop(i);

		// Without sound enabled in GameScreen, the stop commands wait for the thread's next pass.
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
		// Two channels of 7 entries of 5 ints make 70 slots.
		queue = new int[channelCount * 7 * 5];
		queueHead = new int[channelCount];
		queueCount = new int[channelCount];
		// A value of 100 leaves volumes as given: a level of 80 plays at 80.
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
		stopAll();
	}

	/**
	 * Entry 14 holds bit flags: 1 wraps horizontally, 2 wraps vertically, 4 marks a back buffer,
	 * and 8 measures Y from the bottom (see setLayerPos and getLayerY).
	 */
	private static final boolean hasFlag(int slot, int mask) {
		if ((layerState[slot][14] & mask) != 0)
			return true;
		else
			return false;
	}

	private static final void setFlag(int slot, int mask, boolean enable) {
		if (enable)
			layerState[slot][14] |= mask;
		else
			layerState[slot][14] &= ~mask;
	}

	static void initLayer(int slot, byte data[],
			byte tiles[], byte tileFlags[],
			SpriteTemplate tileset, int x, int y,
			int wrapX, int wrapY) {
		// Does nothing before initView has created the arrays.
		if (!initialized)
			return;
		// Gives the layer fresh state but keeps its buffer holders, so an existing image can be
		// reused below.
		allocLayer(slot, false);
		layerMaps[slot][0] = tiles;
		layerMaps[slot][1] = tileFlags;
		// The data starts with the map's width and height in tiles, read as two shorts;
		// multiplying them by the tile size gives the pixel size.
		layerState[slot][2] = GameScreen.getShort(data, 0);
		layerState[slot][3] = GameScreen.getShort(data, 2);
		layerState[slot][4] = layerState[slot][2]
				* viewMetrics[2];
		layerState[slot][5] = layerState[slot][3]
				* viewMetrics[5];
		layerTilesets[slot] = tileset;
		try {
			int bufferWidth = viewMetrics[0];
			int bufferHeight = viewMetrics[1];
			// Rounds the view up to whole tiles and adds one spare tile: with 16-pixel tiles, a
			// width of 176 gives 192, and a width of 170 gives 170 - 10 + 32 = 192.
			int t = viewMetrics[0];
			t %= viewMetrics[2];
			if (t != 0)
				bufferWidth = bufferWidth - t
						+ 2
						* viewMetrics[2];
			else
				bufferWidth = bufferWidth - t
						+ viewMetrics[2];
			t = viewMetrics[1];
			t %= viewMetrics[5];
			if (t != 0)
				bufferHeight = bufferHeight - t
						+ 2
						* viewMetrics[5];
			else
				bufferHeight = bufferHeight - t
						+ viewMetrics[5];
			layerState[slot][6] = bufferWidth;
			layerState[slot][7] = bufferHeight;
			// Slot 0 owns the buffer and rebuilds it only on a size change. Other slots share it, or
			// build their own while slot 0 has none.
			if (0 == slot || layerBuffers[0][0] == null) {
				if (layerBuffers[slot][0] == null
						|| layerBuffers[slot][0]
								.getWidth() != layerState[slot][6]
						|| layerBuffers[slot][0]
								.getHeight() != layerState[slot][7]) {
					layerBuffers[slot][0] = Image
							.createImage(
									layerState[slot][6],
									layerState[slot][7]);
					layerBufferGraphics[slot][0] = layerBuffers[slot][0]
							.getGraphics();
				}
			} else {
				layerBuffers[slot][0] = layerBuffers[0][0];
				layerBufferGraphics[slot][0] = layerBufferGraphics[0][0];
			}
			// Set only if the buffer was made; if creating it throws, the flag stays clear and the
			// layer is drawn tile by tile.
			setFlag(slot, 4, true);
		} catch (Exception exception) {
		}
		// A range of -1 matches no tile span, so the first drawLayer fills the whole buffer.
		layerState[slot][8] = -1;
		layerState[slot][9] = -1;
		layerState[slot][10] = -1;
		layerState[slot][11] = -1;
		// Both entries must be 1 for drawLayer to draw the layer.
		layerState[slot][0] = 1;
		layerState[slot][1] = 1;
		layerState[slot][12] = 0;
		layerState[slot][13] = 0;
		setFlag(slot, 1, wrapX == 1);
		setFlag(slot, 2, wrapY == 1);
		setFlag(slot, 8, false);
	}

	/**
	 * Sets the view and tile size and gives every layer empty state and buffer holders; called
	 * before each level's layers are loaded.
	 */
	static void initView(int viewWidth, int viewHeight, int tileWidth,
			int tileHeight) {
		initialized = true;
		viewMetrics = new int[6];
		viewMetrics[0] = viewWidth;
		viewMetrics[1] = viewHeight;
		viewMetrics[2] = tileWidth;
		viewMetrics[5] = tileHeight;
		layerState = new int[layerCount][];
		layerMaps = new byte[layerCount][][];
		layerBuffers = new Image[layerCount][];
		layerBufferGraphics = new Graphics[layerCount][];
		layerTilesets = new SpriteTemplate[layerCount];
		for (int i = 0; i < layerCount; i++)
			allocLayer(i, true);
	}

	/**
	 * Leaves the layer empty and not drawn, and drops its buffer; a layer never loaded is fine.
	 */
	static void unloadLayer(int slot) {
		allocLayer(slot, true);
	}

	/**
	 * Drops every back buffer; the layers are drawn straight to the screen until loaded again.
	 */
	static void releaseBuffers() {
		if (!initialized)
			return;
		for (int i = 0; i < layerCount; i++) {
			setFlag(i, 4, false);
			layerBuffers[i][0] = null;
			layerBufferGraphics[i][0] = null;
		}
	}

	static final int getLayerWidth(int slot) {
		return layerState[slot][4];
	}

	static final int getLayerHeight(int slot) {
		return layerState[slot][5];
	}

	/**
	 * The new 15-int state starts zeroed, so the layer stays hidden until initLayer; with buffers
	 * false, the image holders are kept.
	 */
	static void allocLayer(int slot, boolean buffers) {
		if (!initialized)
			return;
		layerState[slot] = new int[15];
		if (buffers) {
			layerBuffers[slot] = new Image[1];
			layerBufferGraphics[slot] = new Graphics[1];
		}
		layerMaps[slot] = new byte[2][];
		layerTilesets[slot] = null;
	}

	/**
	 * An id of -1 draws every layer in turn with a viewport offset of 0. The caller's clip is
	 * saved and restored, because the buffered path clips each piece. With a null graphics, a
	 * buffered layer still updates its back buffer without drawing.
	 */
	static void drawLayer(Graphics graphics,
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
		int viewWidth = viewMetrics[0];
		int viewHeight = viewMetrics[1];
		if (id == -1) {
			for (int i = 0; i < layerCount; i++)
				drawLayer(graphics, 0, 0, i);

			return;
		}
		if (layerState[id][0] != 1
				|| layerState[id][1] != 1)
			return;
		int spriteX = layerState[id][12];
		int spriteY = layerState[id][13];
		if (hasFlag(id, 4)) {
			int firstTileX = spriteX;
			int firstTileY = spriteY;
			// Stepping back one tile before dividing makes the division round down: with 16-pixel
			// tiles, -5 becomes -21, which is tile -1.
			if (firstTileX < 0)
				firstTileX -= viewMetrics[2];
			if (firstTileY < 0)
				firstTileY -= viewMetrics[5];
			int tileX = firstTileX
					/ viewMetrics[2];
			int tileY = firstTileY
					/ viewMetrics[5];
			// This is the last tile column the buffer can hold: a 192-pixel buffer of 16-pixel
			// tiles spans tileX to tileX + 11.
			int endTileX = tileX
					+ layerState[id][6]
					/ viewMetrics[2]
					- 1;
			int endTileY = tileY
					+ layerState[id][7]
					/ viewMetrics[5]
					- 1;
			// Redraws only the columns not already in the buffer. Scrolling right from 0..11 to
			// 1..12 draws column 12 alone. Scrolling left draws from tileX to one before the old
			// start. With no overlap, the whole span is drawn, always over the full row span.
			if (layerState[id][8] != tileX
					|| layerState[id][10] != endTileX) {
				int minY = tileY;
				int maxY = endTileY;
				int minX = 0;
				int maxX = 0;
				if (layerState[id][8] >= tileX
						&& layerState[id][10] >= endTileX) {
					if (layerState[id][8] > endTileX) {
						minX = tileX;
						maxX = endTileX;
					} else {
						minX = tileX;
						maxX = layerState[id][8] - 1;
					}
				} else if (layerState[id][10] < tileX) {
					minX = tileX;
					maxX = endTileX;
				} else {
					minX = layerState[id][10] + 1;
					maxX = endTileX;
				}
				drawTiles(
						layerBufferGraphics[id][0], id, minX,
						minY, maxX - minX, maxY
								- minY, 0, 0);
				layerState[id][8] = tileX;
				layerState[id][10] = endTileX;
			}
			// Does the same for rows, across the current column span, so a diagonal scroll fills
			// both the new column and the new row.
			if (layerState[id][9] != tileY
					|| layerState[id][11] != endTileY) {
				int minY = 0;
				int maxY = 0;
				int minX = tileX;
				int maxX = endTileX;
				if (layerState[id][9] >= tileY
						&& layerState[id][11] >= endTileY) {
					if (layerState[id][9] > endTileY) {
						minY = tileY;
						maxY = endTileY;
					} else {
						minY = tileY;
						maxY = layerState[id][9] - 1;
					}
				} else if (layerState[id][11] < tileY) {
					minY = tileY;
					maxY = endTileY;
				} else {
					minY = layerState[id][11] + 1;
					maxY = endTileY;
				}
				drawTiles(
						layerBufferGraphics[id][0], id, minX, minY,
						maxX - minX, maxY - minY, 0, 0);
				layerState[id][9] = tileY;
				layerState[id][11] = endTileY;
			}
			if (graphics != null) {
				// Brings the position into the nonnegative range, so the remainders below are
				// ring-buffer coordinates.
				for (; spriteX < 0; spriteX += layerState[id][6])
					;
				for (; spriteY < 0; spriteY += layerState[id][7])
					;
				// These are the buffer positions of the view's start and end edges. If the end
				// lies past the start, the view fits in one piece; otherwise it crosses the
				// buffer's seam and is split. With a 192-pixel buffer, a 176-pixel view and x 100,
				// the start is 100 and the end is 276 % 192 = 84. So 92 pixels come from 100..191,
				// and 84 come from 0 and land at screen x 92.
				int imageX1 = spriteX
						% layerState[id][6];
				int imageY1 = spriteY
						% layerState[id][7];
				int imageX2 = (spriteX + viewWidth)
						% layerState[id][6];
				int imageY2 = (spriteY + viewHeight)
						% layerState[id][7];
				if (imageX2 > imageX1)
					if (imageY2 > imageY1)
						drawClipped(
								graphics,
								id,
								imageX1,
								imageY1,
								viewWidth,
								viewHeight,
								0,
								0 + viewportY);
					else {
						drawClipped(
								graphics,
								id,
								imageX1,
								imageY1,
								viewWidth,
								viewHeight - imageY2,
								0,
								0 + viewportY);
						drawClipped(
								graphics,
								id,
								imageX1,
								0,
								viewWidth,
								imageY2,
								0,
								(viewHeight - imageY2)
										+ viewportY);
					}
				else if (imageY2 > imageY1) {
					drawClipped(
							graphics,
							id,
							imageX1,
							imageY1,
							viewWidth - imageX2,
							viewHeight,
							0,
							0 + viewportY);
					drawClipped(
							graphics,
							id,
							0,
							imageY1,
							imageX2,
							viewHeight,
							viewWidth - imageX2,
							0 + viewportY);
				} else {
					drawClipped(
							graphics,
							id,
							imageX1,
							imageY1,
							viewWidth - imageX2,
							viewHeight - imageY2,
							0,
							0 + viewportY);
					drawClipped(
							graphics,
							id,
							imageX1,
							0,
							viewWidth - imageX2,
							imageY2,
							0,
							(viewHeight - imageY2)
									+ viewportY);
					drawClipped(
							graphics,
							id,
							0,
							imageY1,
							imageX2,
							viewHeight - imageY2,
							viewWidth - imageX2,
							0 + viewportY);
					drawClipped(
							graphics,
							id,
							0,
							0,
							imageX2,
							imageY2,
							viewWidth - imageX2,
							(viewHeight - imageY2)
									+ viewportY);
				}
			}
		} else {
			int firstTileX = spriteX;
			int firstTileY = spriteY;
			if (firstTileX < 0)
				firstTileX -= viewMetrics[2];
			if (firstTileY < 0)
				firstTileY -= viewMetrics[5];
			int tileX = firstTileX
					/ viewMetrics[2];
			int tileY = firstTileY
					/ viewMetrics[5];
			int tileCountX = 0;
			int tileCountY = 0;
			// Counts the tiles needed to cover the view, rounded up: 170 over 16 gives 10, then
			// 11.
			tileCountX = viewWidth
					/ viewMetrics[2];
			if (tileCountX * viewMetrics[2] < viewWidth)
				tileCountX++;
			tileCountY = viewHeight
					/ viewMetrics[5];
			if (tileCountY * viewMetrics[5] < viewHeight)
				tileCountY++;
			// This is the shift of the first tile against the view: x 20 with 16-pixel tiles
			// starts at tile 1 and draws it at -4.
			int offsetX = tileX
					* viewMetrics[2]
					- spriteX;
			int offsetY = tileY
					* viewMetrics[5]
					- spriteY;
			drawTiles(graphics, id, tileX, tileY,
					tileCountX, tileCountY, offsetX,
					offsetY + viewportY);
		}
		if (graphics != null)
			graphics.setClip(ox, oy, ow, oh);
	}

	private static void drawClipped(Graphics graphics,
			int slot, int srcX, int srcY,
			int width, int height, int destX,
			int destY) {
		// Clips at the destination, then shifts the image so the source point (srcX, srcY) lands
		// at (destX, destY).
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(layerBuffers[slot][0],
				destX - srcX, destY - srcY, 0);
	}

	private static void drawTiles(
			Graphics graphics, int slot, int startX,
			int startY, int tileCountX, int tileCountY,
			int baseX, int baseY) {
		boolean buffered = hasFlag(slot, 4);
		boolean wrapX = hasFlag(slot, 1);
		boolean wrapY = hasFlag(slot, 2);
		int mapWidth = layerState[slot][2];
		int mapHeight = layerState[slot][3];
		byte mapData[] = layerMaps[slot][0];
		byte flagData[] = layerMaps[slot][1];
		int tileWidth = viewMetrics[2];
		int tileHeight = viewMetrics[5];
		if (buffered) {
			// In the buffer, tiles go to their ring position: tile 13 at 16 pixels lands at 208 %
			// 192 = 16, and tile -1 gives -16, which moves to 176.
			baseX = startX * viewMetrics[2]
					% layerState[slot][6]
					+ baseX;
			baseY = startY * viewMetrics[5]
					% layerState[slot][7]
					+ baseY;
			if (baseX < 0)
				baseX += layerState[slot][6];
			if (baseY < 0)
				baseY += layerState[slot][7];
		}
		// Wrapping maps the start into the map; otherwise the span is clipped to the map, and the
		// draw loop stops at its edge.
		if (wrapX) {
			for (; startX < 0; startX += mapWidth)
				;
			for (; startX >= mapWidth; startX -= mapWidth)
				;
		} else {
			if (startX < 0) {
				tileCountX += startX;
				startX = 0;
			}
			if (startX + tileCountX >= mapWidth)
				tileCountX = mapWidth - startX;
		}
		if (wrapY) {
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
		// Post-decrement against >= 0 runs count + 1 passes, so the counts here are the offset of
		// the last tile, not a size.
		while (rows-- >= 0) {
			int destX = baseX;
			int srcX = startX;
			int cols = tileCountX;
			while (cols-- >= 0) {
				int j = srcX + srcY * mapWidth;
				// Indices past the map data are skipped, and 255 marks an empty cell.
				if (j < mapData.length) {
					int tile = mapData[j] & 0xff;
					if (tile != 255) {
						int transform = 0;
						if (flagData == null)
							transform = 0;
						else
							transform = flagData[j] & 0xff;
						// Draw mode 0 passes the flag byte straight to drawTile; otherwise bits 1
						// and 2 shift the anchor one tile right or down before drawTileFlipped.
						if (layerTilesets[slot].getDrawMode() == 0) {
							layerTilesets[slot]
									.drawTile(graphics, tile,
											destX, destY,
											transform);
						} else {
							int dx = destX;
							int dy = destY;
							if ((transform & 1) != 0)
								dx += viewMetrics[2];
							if ((transform & 2) != 0)
								dy += viewMetrics[5];
							layerTilesets[slot]
									.drawTileFlipped(graphics, tile, dx,
											dy, transform);
						}
					}
				}
				// Past the map edge, a wrapping layer restarts at column 0 and any other layer
				// ends the row.
				if (++srcX >= mapWidth)
					if (wrapX)
						srcX = 0;
					else
						break;
				destX += tileWidth;
				// Target positions wrap at the buffer edge, matching the ring layout used for
				// baseX.
				if (buffered && destX >= layerState[slot][6])
					destX = 0;
			}
			if (++srcY >= mapHeight)
				if (wrapY)
					srcY = 0;
				else
					break;
			destY += tileHeight;
			if (buffered && destY >= layerState[slot][7])
				destY = 0;
		}

	}

	/**
	 * With flag 8, the stored Y counts from the bottom: height 400, view 208 and posY 50 store
	 * 142. Without wrapping, the position is clamped to the map: width 320, view 176 and x 200
	 * become 144.
	 */
	static final void setLayerPos(int slot, int posX,
			int posY) {
		layerState[slot][12] = posX;
		layerState[slot][13] = posY;
		if (hasFlag(slot, 8))
			layerState[slot][13] = layerState[slot][5]
					- viewMetrics[1] - posY;
		if (!hasFlag(slot, 1))
			if (layerState[slot][12] < 0)
				layerState[slot][12] = 0;
			else if (layerState[slot][12]
					+ viewMetrics[0] > layerState[slot][4])
				layerState[slot][12] = layerState[slot][4]
						- viewMetrics[0];
		if (!hasFlag(slot, 2))
			if (layerState[slot][13] < 0)
				layerState[slot][13] = 0;
			else if (layerState[slot][13]
					+ viewMetrics[1] > layerState[slot][5])
				layerState[slot][13] = layerState[slot][5]
						- viewMetrics[1];
	}

	static final int getLayerX(int slot) {
		return layerState[slot][12];
	}

	/**
	 * Undoes the bottom-up storage, so a flipped layer reports Y in the same terms setLayerPos was
	 * given.
	 */
	static final int getLayerY(int slot) {
		if (hasFlag(slot, 8))
			return layerState[slot][5]
					- viewMetrics[1]
					- layerState[slot][13];
		else
			return layerState[slot][13];
	}

	int screenX;
	int screenY;
	int moveFlags;
	SpriteTemplate template;
	/**
	 * -1 while no animation is selected.
	 */
	int currentAnimation;
	int frameIndex;
	public int frameTimer;
	private boolean dirty;
	/**
	 * Milliseconds per unit of a stored frame duration.
	 */
	static int msPerDurationUnit = 40;
	static final int channelCount = 2;
	/**
	 * Percentage applied to every play volume.
	 */
	static int masterVolume;
	static int reserved = 0;
	static boolean enabled = false;
	static byte soundBytes[][];
	static int soundTypes[];
	static Player players[];
	/**
	 * The sound id each channel holds, which loadSound compares to skip reloading.
	 */
	static int loadedSound[];
	/**
	 * Priority of the last play started; lower values outrank higher ones.
	 */
	static int priorities[];
	/**
	 * State of each channel: 0 no player, 1 prefetched or stopped, 2 playing, 3 paused.
	 */
	static int playState[];
	static int volumes[];
	static int loopCounts[];
	/**
	 * The run loop exits once this is null.
	 */
	static Thread thread = null;
	static SoundManager instance = null;
	static int queue[];
	static int queueHead[];
	static int queueCount[];
	static boolean initialized = false;
	static int layerCount = 4;
	/**
	 * Index 0 is the view width, 1 the view height, 2 the tile width and 5 the tile height.
	 */
	static int viewMetrics[];
	/**
	 * Each layer has 15 ints: 0 and 1 visibility, 2 and 3 map size in tiles, 4 and 5 size in
	 * pixels, 6 and 7 buffer size, 8 and 10 first and last buffered column, 9 and 11 first and
	 * last buffered row, 12 and 13 scroll position, and 14 flags.
	 */
	static int layerState[][];
	/**
	 * For each layer, entry 0 holds the tile indices and entry 1 the flag bytes for each tile,
	 * stored row by row.
	 */
	static byte layerMaps[][][];
	/**
	 * One back buffer per layer; other slots may share slot 0's buffer.
	 */
	static Image layerBuffers[][];
	static Graphics layerBufferGraphics[][];
	static SpriteTemplate layerTilesets[];
}
