/*
 * Drives the whole game: run re-queues itself through Display.callSerially after a repaint and a
 * short sleep, and each paint latches keys, measures frameDelta and sends enter, update, paint and
 * leave events to handleState for the current state. setState only records the next state, and the
 * switch happens at the end of that paint, after the old state's leave event. The states run from
 * start-up through splash and stepwise loading to the menus or to gameplay. Gameplay steps actors
 * kept in x-sorted, dynamic, active and draw arrays, interprets level scripts and draws the map
 * and HUD. All assets come through one shared pack stream with offset tables, and progress lives
 * in one 96-byte record.
 */
import com.samsung.util.AudioClip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Number of paths parsed for the current level: zeroed when the level pack is opened at load
     * step 7, then copied from pathCount once parseLevel has run at step 10.
     */
    public static int levelPathCount;
    /**
     * Current state id that handleState switches on: 1 start-up, 2 splash, 4 stepwise loading, 13
     * gameplay, 99 menus. Apart from one direct write in updateMenu it changes only at the end of
     * paint, when it takes nextState.
     */
    static int state;
    /**
     * State requested by setState and applied at the end of the current paint; -1 when nothing is
     * pending. A second request in the same frame replaces the first, so the last call wins.
     */
    private static int nextState;
    /**
     * Set by setState; the end of paint then sends the leave event to the old state, copies
     * nextState into state and clears this flag.
     */
    private static boolean stateChanged;
    /**
     * True until the next paint sends the enter event to the new state, which also zeroes
     * frameCount and stateTime first, so the enter handler always starts from zero.
     */
    private static boolean stateEntering;
    /**
     * Frames painted since the current state was entered. Gameplay uses its parity to alternate
     * the shake offset and refreshes the HUD clock and counters whenever it is a multiple of five.
     */
    public static int frameCount;
    /**
     * Milliseconds spent in the current state, summed from frameDelta at the end of each paint.
     * The splash compares it against 5000, 10000 and 15000 to change what it shows and when it
     * leaves.
     */
    private static int stateTime;
    /**
     * Play area size in pixels, set at level load step 8 to the screen width and to the screen
     * height minus the 16 px top and 24 px bottom HUD strips, so 128 x 88 on the 128 x 128 logical
     * screen.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Map size in 20 px cells, from the tile layer's pixel size divided by 20. getCollision treats
     * cells outside these bounds as solid.
     */
    static int mapCellsX;
    static int mapCellsY;
    /**
     * Camera top-left in whole map pixels. Actors use fixed point with 8 fraction bits, so the
     * camera is shifted left by 8 wherever it is compared with actor positions, as in screenRect
     * and activeRect.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Camera limits in pixels. Gameplay clamps cameraY to the Y limits every frame and cameraX as
     * well on levels without the 0x100 and 0x200 flags; checkpoints save and restore all four
     * values.
     */
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int cameraMinX;
    public static int cameraMinY;
    /**
     * Position saved and restored with each checkpoint next to the camera values.
     */
    private static int checkpointX;
    private static int checkpointY;
    /**
     * Actor of type 40 currently in state 1 with the hero. removeActor and releaseHeld put it back
     * in state 0, reset its scroll limits and clear this reference, so nothing keeps holding a
     * removed actor.
     */
    static Sprite heldActor;
    /**
     * Visible play area in fixed point as {left, top, right, bottom}, rebuilt each gameplay
     * update. cameraX 100 with viewWidth 128 gives left 25600 and right 228 << 8 = 58368. Dynamic
     * actors overlapping it get visibility bit 1.
     */
    static int[] screenRect;
    /**
     * screenRect widened on every side by half the view width, 64 px for a 128 px view; the
     * vertical margins also use viewWidth, not viewHeight.
     */
    static int[] activeRect;
    /**
     * Flags set by script command 43/2, cleared when a script ends, and saved and restored with
     * checkpoints.
     */
    private static int checkpointFlags;
    /**
     * Level index 0 to 6, matching the seven entries of levelFlags and levelParTimes; -1 before
     * any level is chosen. While menu 13 is painted it follows the highlighted entry, and
     * finishing a level increments it.
     */
    public static int currentLevel;
    private static boolean gameFinished;
    /**
     * Highest unlocked level index. Menu 13 shows entries above it as locked, the start-level
     * action refuses them, and the record stores it as an unsigned byte.
     */
    private static int maxLevel;
    /**
     * Par time per level in milliseconds; 50000 is shown as 0:50 by formatTime and is the base for
     * the rank thresholds in updateActors.
     */
    private static int[] levelParTimes;
    /**
     * Splash logo image, created on the first splash paint and kept on the instance for later
     * repaints.
     */
    private Image logoImage;
    /**
     * Index into menus of the menu on screen. openMenu may reroute the requested id before storing
     * it here.
     */
    private static int menuId;
    /**
     * Absolute index into menuItems of the highlighted entry: the menu's first-entry column plus
     * the position within the menu.
     */
    private static int menuItem;
    /**
     * paintMenu repaints the whole menu only while this is set and clears it afterwards; between
     * full repaints only the portal entry is redrawn.
     */
    private static boolean menuDirty;
    /**
     * String ids for the two soft-key labels drawn at the bottom of a menu; -1 draws a blank
     * label.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean menuScrolled;
    /**
     * True once maxLevel is at least 1, recomputed by every openMenu call; it selects the
     * continue-style main menu and decides whether menu 3 stays or becomes 14.
     */
    private static boolean hasProgress;
    /**
     * Menu entries shown at once. Entries in the tables are 20 px apart, so scrolling by n entries
     * shifts each drawn entry up by 20 * n px.
     */
    private static int visibleItems;
    private static int mainMenuSize;
    private static int menu2Start;
    /**
     * menu2Start to menu34Start hold the menuItems index of each menu's first entry, summed once
     * in the static block.
     */
    private static int menu3Start;
    private static int menu4Start;
    private static int menu5Start;
    private static int menu6Start;
    private static int menu7Start;
    private static int menu8Start;
    private static int menu9Start;
    private static int menu10Start;
    private static int menu11Start;
    private static int menu12Start;
    private static int menu13Start;
    private static int menu14Start;
    private static int menu15Start;
    private static int menu16Start;
    private static int menu17Start;
    private static int menu18Start;
    private static int menu19Start;
    private static int menu20Start;
    private static int menu21Start;
    private static int menu22Start;
    private static int menu23Start;
    private static int menu24Start;
    private static int menu25Start;
    private static int menu26Start;
    private static int menu27Start;
    private static int menu28Start;
    private static int menu29Start;
    private static int menu30Start;
    private static int menu31Start;
    private static int menu32Start;
    private static int menu33Start;
    private static int menu34Start;
    // per menu: title text, title x, title y, ?, first item, item count, left soft key, right soft key, ?, anchor, back menu, back item
    private static int[][] menus;
    // per item: text, x, y, ?, ?, ?, action, target menu, info text, ?, ?, next item for directions 0..3
    private static int[][] menuItems;
    /**
     * RGB pairs {outer bar, inner bar} for a highlighted entry; itemColors and lockedColors hold
     * the matching pairs for other entries and for a locked level entry.
     */
    private static int[] selectedColors;
    private static int[] itemColors;
    private static int[] lockedColors;
    /**
     * Set when the last level is done. Unloading to the menus then opens menu 5 over the main
     * menu, and a back press on menu 5 clears it again.
     */
    private static boolean endingPending;
    /**
     * Highlighted position relative to the menu's first entry when an action last ran; back
     * navigation reopens the parent menu at this position.
     */
    private static int lastMenuItem;
    /**
     * Progress through the unlock key sequence in updateMenu: 0 to 3 while matching and 4 once
     * complete, after which no branch advances or resets it.
     */
    private static int cheatStep;
    /**
     * Set when a level start is chosen and cleared after the next menu update, so the portal row
     * is not drawn over the freshly cleared screen.
     */
    private static boolean levelStarting;
    /**
     * -1 when idle. Selecting a main-menu entry counts it up once per frame to 6 while the bar
     * blinks; while it is above 0 navigation keys are ignored.
     */
    private static int blinkCounter;
    /**
     * Screen y of the highlighted bar from the last full menu paint, reused to draw the selection
     * blink without a full repaint.
     */
    private static int selectedItemY;
    /**
     * Set by exitToMenu so the main menu variants start their music on their first update.
     */
    private static boolean menuMusicPending;
    private static Image newIcon;
    /**
     * y of the portal entry (text id 31) found during the last full paint, or -1 when it is not on
     * screen; paintMenu then redraws that row every frame.
     */
    private static int portalItemY;
    /**
     * Portal entry label and its pixel width, computed once on first use and reused afterwards.
     */
    private static String portalLabel;
    private static int portalLabelWidth;
    /**
     * Sound playing when the game paused or the pause menu opened, played again by the resume
     * action and by paint after a resume outside gameplay.
     */
    private static int resumeSound;
    /**
     * Set by resumeGame; gameplay's enter event skips its level music while it is set and then
     * clears it. Level load step 86 also clears it.
     */
    private static boolean resumed;
    /**
     * 0 boot assets (8 steps), 1 level load (100 steps), 2 level unload (100 steps). The state 4
     * enter event copies it from nextLoadingType.
     */
    private static int loadingType;
    /**
     * loadingStep is the step about to run, loadingSteps the total, and stateAfterLoading the
     * state entered when the load is finished.
     */
    private static int loadingStep;
    private static int loadingSteps;
    private static int nextLoadingType;
    private static int stateAfterLoading;
    /**
     * loadingActive marks a load in progress; finishLoading switches to stateAfterLoading only
     * when it and loadingDone are both set.
     */
    private static boolean loadingActive;
    private static boolean loadingDone;
    private static boolean loadingVisible;
    private static boolean clearLoadingScreen;
    private static String loadingStatus;
    /**
     * String ids of the labels paintCommands draws; -1 draws nothing and -2 on the left draws a
     * small triangle instead of text.
     */
    private static int leftCommand;
    private static int rightCommand;
    private static boolean commandsFlag;
    /**
     * What happens when a fade-out ends: 4 enters stateAfterLoading, 1 enters loading, 2 fades
     * back in with the overlay, 3 fades in and drops it. It is read only while transitionActive is
     * set.
     */
    private static int transitionAction;
    private static boolean transitionActive;
    public static int levelItems;
    public static int levelEvents;
    /**
     * vibraOn and savedSetting are only written to and read from the record, and reset by the
     * progress reset action.
     */
    private static boolean vibraOn;
    private static int savedSetting;
    /**
     * portalOpened is set once the portal entry has been chosen and hides the new-entry icon from
     * then on; both flags are stored in the record.
     */
    private static boolean portalOpened;
    private static boolean askPortal;
    /**
     * Best time per slot in milliseconds, 0 meaning none yet; eleven slots stored as little-endian
     * ints in the record. bestScores is stored the same way.
     */
    private static int[] bestTimes;
    private static int[] bestScores;
    /**
     * splashStep picks which boot resource group the splash loads on each update.
     */
    private int initStep;
    private int splashStep;
    private static boolean textDirty;
    /**
     * Paged text set by setText: textLines comes from the font's wrapText with the line count in
     * element 0, and pages of textLinesPerPage lines are drawn starting at textPage.
     */
    private static int textPage;
    private static int textPageCount;
    private static int textLinesPerPage;
    private static short[] textLines;
    /**
     * Set while the pause menu is open so a resume frame does not open it a second time, and
     * cleared by resume, retry and level load.
     */
    private static boolean pauseRequested;
    /**
     * One template slot per actor type, 64 slots; slot 42 holds the HUD frames and survives
     * resetSprites.
     */
    public static SpriteTemplate[] sprites;
    /**
     * Only slot 1 is filled, with the level's tileset, which the map layer draws from.
     */
    private static SpriteTemplate[] tilesets;
    static SpriteTemplate[] fonts;
    private static SpriteTemplate splashSprite;
    private static SpriteTemplate menuSprite;
    private static String textBody;
    /**
     * Fade for transitions: fadeDirection is +1 fading in, -1 fading out and 0 idle, and fadeTime
     * runs between 0 and 300 ms.
     */
    private static int fadeDirection;
    private static long fadeTime;
    /**
     * Forces the splash logo and the transition overlay to redraw on the next paint.
     */
    private static boolean needsRedraw;
    private static SoundManager[] layers;
    /**
     * Raw actor records of the current level, kept so restartLevel and restoreCheckpoint can parse
     * them again into fresh actors.
     */
    private static byte[] levelData;
    /**
     * Bit n requests sprite slot n at load step 20 + n; parseLevel adds one bit per actor type
     * below 64.
     */
    private static long spriteLoadMask;
    /**
     * Slot handled by the current sprite step: 0 at step 20 up to 63 at step 83.
     */
    private static int spriteLoadId;
    /**
     * Pack numbers: level n lives in "/" + (9 + n) and tileset t in "/" + (7 + t), both parsed
     * once in the static block.
     */
    private static int levelPackBase;
    private static int tilesetPackBase;
    /**
     * Per level: low byte is the tileset index (1 also selects music 4 instead of 3), 0x100
     * selects the alternative tiles and palette, 0x200 the smooth camera. 769 is 0x301: tileset 1
     * with both bits.
     */
    private static int[] levelFlags;
    /**
     * Up to 250 actors parsed from the level, kept sorted by x for the window search in
     * updateActors; compactActors drops removed entries.
     */
    private static Sprite[] levelActors;
    private static int levelActorCount;
    /**
     * Up to 10 actors spawned at run time from objectPool, each tied to its pool slot through
     * actorSlots.
     */
    private static Sprite[] dynamicActors;
    private static int dynamicActorCount;
    /**
     * Rebuilt each frame from the hero and the level actors near it; 49 of its 50 slots are used.
     */
    public static Sprite[] activeActors;
    public static int activeActorCount;
    /**
     * Actors to draw this frame, rebuilt each update in ascending layer order and, within one
     * layer, descending x; 49 of 50 slots are used.
     */
    private static Sprite[] drawList;
    private static int drawCount;
    /**
     * Next uid handed out by parseLevel; it restarts at 0 on every parse, which keeps uids stable
     * across re-parses.
     */
    private static int nextActorUid;
    private static int[] savedCamera;
    /**
     * Checkpoint copies: actor states keyed by uid, the removed-uid list and its count, and the
     * level they belong to; restoreCheckpoint applies them only when savedLevel equals
     * currentLevel.
     */
    private static int[][] savedActorStates;
    private static int savedActorCount;
    private static int savedRemovedCount;
    private static short[] savedRemoved;
    private static int savedLevel;
    private static int removedCount;
    /**
     * Uids of actors removed since the level or checkpoint started, up to 250, replayed by
     * restoreCheckpoint after re-parsing.
     */
    private static short[] removedUids;
    /**
     * Set by removeActor so compactActors knows a sweep is needed this frame.
     */
    private static boolean actorsRemoved;
    /**
     * Paths started so far while parsing; addSegment also uses it as the slot for the next path
     * start.
     */
    private static int pathCount;
    /**
     * Collision values packed four cells per byte, 2 bits each, read by getCollision.
     */
    private static byte[] collisionMap;
    /**
     * Goal position in pixels from the type 7 record, -1 when the level has none; a finished level
     * pins the hero there.
     */
    static int goalX;
    static int goalY;
    /**
     * Current horizontal look-ahead in pixels, eased toward its target by updateCamera and zeroed
     * by command 43/2 and level load.
     */
    private static int cameraLead;
    public static int grabState;
    /**
     * Cleared by updateCamera whenever neither bit of 0x4020 is held.
     */
    public static boolean sideKeyLatched;
    private static boolean spareFlag;
    private static int spareCounter;
    private static int spareValue;
    /**
     * keysDown collects key events between frames; at the start of each paint keysHeld takes its
     * value and keysPressed gets the bits that were not held on the frame before.
     */
    static int keysHeld;
    static int keysPressed;
    private static int keysDown;
    /**
     * Bits of keys already released before being latched as held; paint empties keysDown at the
     * end of any frame that saw one.
     */
    private static int keysReleased;
    /**
     * Path segments from records 100 and 101 as {node id, 0 start or 1 link, flags, x, y, next
     * node id}; the array is dropped after buildPaths.
     */
    private static int[][] segmentData;
    private static int segmentCount;
    /**
     * Segment index where each path starts, -1 when unused; at most 10 paths.
     */
    private static int[] pathStarts;
    private static int maxPaths;
    /**
     * Code typing: typedDigits is a 32-slot ring of released key codes minus KEY_NUM0, codeEntered
     * marks a '#' release, and typedCode holds the digits typed before it.
     */
    private static String typedCode;
    private static int[] typedDigits;
    private static boolean codeEntered;
    private static int cheatFlags;
    private static int typedCount;
    /**
     * Typing a code then '#' toggles cheat bit i for cheatCodes[i]: "1" is bit 1 (collision grid),
     * "99" bit 2 (frame rate) and "98" bit 3 (memory).
     */
    private static String[] cheatCodes;
    /**
     * Level clock in milliseconds, advanced in the gameplay paint event and capped at 599000,
     * which formatTime shows as 9:59.
     */
    static long levelTime;
    private static String levelTimeText;
    private static String parTimeText;
    /**
     * HUD redraw flags for the top strip and the bottom strip; the left and right counter flags
     * are set from outside as well.
     */
    private static boolean hudTopDirty;
    private static boolean hudBottomDirty;
    static boolean hudLeftDirty;
    static boolean hudRightDirty;
    /**
     * Rank letter S, A, B or C from the last finished level, shown on the results menu 30.
     */
    private static String rankText;
    /**
     * levelFinished freezes the hero in updateActors; finishTimer counts frames until the results
     * open.
     */
    static boolean levelFinished;
    private static int finishTimer;
    /**
     * Id of the clip started by playSound, -1 when none; soundStartTime is when it started, in
     * milliseconds.
     */
    private static int currentSound;
    static boolean soundEnabled;
    private static long soundStartTime;
    private static AudioClip audioClip;
    /**
     * Raw data of the 20 sound entries read from pack "/3".
     */
    private static byte[][] soundData;
    /**
     * Id passed to the latest playSound call; the clip that starts is recorded under this id.
     */
    private static int requestedSound;
    /**
     * Length in milliseconds per sound id 0 to 6. playSound will not replace a clip before its
     * length has passed, and paint stops a clip once it has.
     */
    private static int[] soundDurations;
    // Screen origin of the play area inside the band that paintLevel draws into.
    static int clipX;
    static int clipY;
    // Parallax layer size in cells, across and down; background-anchored actors scroll by these.
    static int parallaxCellsX;
    static int parallaxCellsY;
    // Serial for runtime spawns, whose ids are 20000 plus this value.
    static int spawnSerial;
    /**
     * Per-level counters that clearLevel resets to zero.
     */
    static int itemCount;
    static int hitCount;
    static int launchCount;
    // Boost run: active flag, start x and distance.
    static boolean boostActive;
    static int boostStartX;
    static int boostDistance;
    // Pickup log rows of {kind, ms}, at most three.
    static int[][] pickupLog;
    /**
     * 40 sprites built on each parse for run-time spawns; actorSlots holds, per pool slot, its
     * index in dynamicActors or -1 when free.
     */
    static Sprite[] objectPool;
    private static byte[] actorSlots;
    /**
     * Up to 15 trigger rows, emptied on every parse together with triggerCount.
     */
    static short[][] triggers;
    static int triggerCount;
    /**
     * Copies of each actor's record under its uid, 360 slots, each with two header shorts in front
     * of the record values.
     */
    static short[][] objectDefs;
    static Sprite[] scriptActors;
    /**
     * Rectangles findMatchRect tests in order; the first matchCount of them are live.
     */
    static int[][] matchRects;
    private static int matchCount;
    private static int lastSoundId;
    /**
     * Script bytecode entry of the level pack; loadScript indexes into it by script number.
     */
    private static byte[] scriptData;
    private static boolean scriptRunning;
    private static boolean stopScripts;
    /**
     * Script cursor: scriptIndex is the loaded script, scriptCursor its body start, scriptEnd the
     * absolute end offset, scriptPos the next opcode, scriptSteps the commands run, scriptWait the
     * frames left to wait.
     */
    private static int scriptIndex;
    private static int scriptCursor;
    private static int scriptEnd;
    private static int scriptPos;
    private static int scriptSteps;
    private static int scriptWait;
    /**
     * 32 script variables written by command 46 and read by command 27.
     */
    private static int[] scriptVars;
    private static boolean scriptSkippable;
    /**
     * Camera pan of command 11 in fixed point: the target, the frames left, and the current eased
     * position.
     */
    private static int scriptCamTargetX;
    private static int scriptCamTargetY;
    private static int scriptCamFrames;
    private static int scriptCamX;
    private static int scriptCamY;
    /**
     * Command 43/26 wait: waitReload refills scriptWait while a message is still shown.
     */
    private static boolean waitActive;
    private static int waitReload;
    /**
     * Script message: msgActive shown, msgDone closed early, msgTarget the speaker slot, msgTextId
     * the string, then position, slide step, text, wrapped lines and page.
     */
    private static boolean msgActive;
    private static boolean msgDone;
    private static int msgTarget;
    private static int msgTextId;
    private static int msgX;
    private static int msgY;
    private static int msgDX;
    private static int msgDY;
    private static int msgSteps;
    private static int msgSpeed;
    private static String msgText;
    private static short[] msgLines;
    private static int msgPage;
    private static int msgPageCount;
    /**
     * Sprite created by a target-3 message and removed when a skipped script ends; bossBlinkTimer
     * is set by the message code.
     */
    private static Sprite bossObj;
    private static int bossBlinkTimer;
    private static boolean hudDirty;
    /**
     * Effect kind and its two values, set by command 43/4.
     */
    private static int effectKind;
    private static int effectA;
    private static int effectB;
    /**
     * Fade kind and timer, set by commands 43/12 to 43/14.
     */
    private static int fadeState;
    private static int fadeTimer;
    /**
     * Screen shake from startShake: elapsed and total milliseconds and the amplitudes in pixels.
     */
    private static int shakeElapsed;
    private static int shakeDuration;
    private static int shakeAmplitudeX;
    private static int shakeAmplitudeY;
    /**
     * Graphics of the paint in progress; every drawing helper uses it, so they work only while
     * paint is running.
     */
    public static Graphics graphics = null;
    private static Graphics canvasGraphics = null;
    static boolean paused;
    /**
     * -1 stopped or not yet started, 0 running; run ends the loop and destroys the MIDlet when it
     * is negative.
     */
    private static int runState;
    /**
     * Time of this frame's paint and of the last paint call, in milliseconds.
     */
    private static long frameTime;
    private static long lastPaintTime;
    /**
     * True for the first paint after resumeGame; it forces full redraws and clears every key.
     */
    private static boolean justResumed;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static Display display;
    /**
     * Guards paint against overlapping calls; run clears it before each repaint request.
     */
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * Target frame length in milliseconds for run's sleep.
     */
    private static int frameDelay = 100;
    private long lastFrameTime;
    private Image bufferImage = null;
    private Graphics bufferGraphics = null;
    /**
     * Milliseconds since the previous frame, clamped to 0 to 1000; timers, the level clock and
     * actor ticks all use it.
     */
    static int frameDelta;
    private static long previousFrameTime;
    private static int totalTime;
    /**
     * Frames painted in total; its parity drives the menu blink and it phases the portal label
     * scroll.
     */
    private static int paintCount;
    private static GameScreen instance;
    /**
     * Per-key frame counters copied at the start of each paint and zeroed on resume.
     */
    private static byte[] keyFrames;
    private static byte[] keyCounters;
    private static Hashtable keyMap;
    private static Hashtable softKeyMap;
    /**
     * Table size for atan2: ratios are scaled by 256 before the lookup.
     */
    private static int atanSteps = 256;
    static Random random;
    private static int[] sinTable;
    private static int[] atanTable;
    /**
     * Angles use 256 units per turn, so angle90 is 64, angle180 128, angle270 192 and angle360
     * 256.
     */
    private static int angleUnits = 256;
    private static int angle90 = degToAngle(90);
    static int angle180 = degToAngle(180);
    private static int angle270 = degToAngle(270);
    static int angle360 = degToAngle(360);
    private static int piFixed = 804;
    private static String packName;
    /**
     * Pack reader state: the open stream, the bytes consumed from it, the entry count, the current
     * file's offset table and the first entry of each split file.
     */
    private static InputStream packStream;
    private static int packPosition;
    private static short packEntryCount;
    private static int[] packOffsets;
    private static short packFileCount;
    private static short[] packFileStarts;
    private static int packFileIndex;
    private static int packEntryType;
    private static boolean packFlag;
    private static byte[] skipBuffer;
    private static byte[][] cachedData;
    /**
     * Bytes consumed by readObject and its helpers, added to packPosition afterwards.
     */
    private static int bytesRead = 0;
    /**
     * String table: stringOffsets has stringCount + 1 entries, string i spanning offsets i to i +
     * 1 in stringData.
     */
    private static int stringCount;
    private static String textEncoding = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache;
    /**
     * Language codes for the string pack name; the start-up code uses index 0.
     */
    private static String languageEn = "EN";
    private static String languageDe = "DE";
    private static String languageFr = "FR";
    private static String languageIt = "IT";
    private static String languageEs = "ES";
    private static String languageBr = "BR";
    private static String languagePt = "PT";
    private static String languageJp = "JP";
    private static String languageCn = "CN";
    private static String languageKr = "KR";
    private static String languageRu = "RU";
    private static String languageTr = "TR";
    private static String languagePl = "PL";
    private static String languageCz = "CZ";

    static {
        levelPathCount = 0;
        screenRect = new int[4];
        activeRect = new int[4];
        currentLevel = -1;
        levelParTimes = new int[]{50000, 35000, 60000, 85000, 40000, 50000, 120000};
        menuDirty = true;
        leftSoftKey = -1;
        rightSoftKey = -1;
        visibleItems = 3;
        mainMenuSize = 6;
        menu2Start = 2;
        // Each start is the previous start plus a count. The main menu starts at 2, after one
        // entry each for menus 0 and 1, so menu3Start is 8, menu4Start 10, menu10Start 22,
        // menu32Start 69 and menu34Start 80, the last row of menuItems.
        menu34Start = (menu33Start = (menu32Start = (menu31Start = (menu30Start = (menu29Start = (menu28Start = (menu27Start = (menu26Start = (menu25Start = (menu24Start = (menu23Start = (menu22Start = (menu21Start = (menu20Start = (menu19Start = (menu18Start = (menu17Start = (menu16Start = (menu15Start = (menu14Start = (menu13Start = (menu12Start = (menu11Start = (menu10Start = (menu9Start = (menu8Start = (menu7Start = (menu6Start = (menu5Start = (menu4Start = (menu3Start = 2
                + mainMenuSize) + 2) + 2) + 1) + 1) + 6) + 1) + 1) + 7) + 1) + 1) + 7) + 1) + 3) + 3) + 3) + 3) + 3) + 1) + 1) + 1)
                + 2) + 1) + 3) + 1) + 1) + 1) + 1) + 1) + 1) + 5) + 6;
        // Menu 12 reuses menu 4's entries. Menus 2, 10, 32 and 33 are the main-menu variants
        // openMenu chooses between; a back column of -1 leaves the right soft key to the special
        // cases in updateMenu.
        menus = new int[][]{{-1, 64, 6, -1, 0, 1, 6, 7, -1, 17, -1, -1}, {-1, 64, 6, 0, 1, 1, -1, -1, -1, 17, -1, -1},
                {-1, 64, 10, 0, menu2Start, mainMenuSize, 0, -1, -1, 17, -1, -1}, {34, 64, 6, -1, menu3Start, 2, 0, 2, -1, 17, 2, 2},
                {-1, 64, 6, -1, menu4Start, 2, 4, 2, -1, 17, 2, 3}, {-1, 64, 6, -1, menu5Start, 1, 4, 2, -1, 17, 2, 4},
                {-1, -1, -1, -1, menu6Start, 1, 6, 7, -1, 17, 2, 5}, {52, 64, 15, -1, menu7Start, 6, 0, -1, -1, 17, -1, -1},
                {-1, -1, -1, -1, menu8Start, 1, 6, 7, -1, 17, 7, 4}, {-1, -1, -1, -1, menu9Start, 1, 6, 7, -1, 17, 7, 5},
                {-1, 64, 10, 0, menu10Start, 7, 0, -1, -1, 17, -1, -1}, {-1, -1, -1, -1, menu11Start, 1, 6, 7, -1, 17, 2, 0},
                {-1, 64, 6, -1, menu4Start, 2, 4, 2, -1, 17, 7, 3}, {-1, 64, 10, 0, menu13Start, 7, 0, 2, -1, 17, 2, 0},
                {34, 64, 6, -1, menu14Start, 1, 0, 2, -1, 17, 2, 2}, {-1, 64, 10, 0, menu15Start, 3, 0, 2, -1, 17, 14, 0},
                {-1, 64, 10, 0, menu16Start, 3, 0, 2, -1, 17, 14, 1}, {-1, 64, 10, 0, menu17Start, 3, 0, 2, -1, 17, 14, 2},
                {-1, 64, 10, 0, menu18Start, 3, 0, 2, -1, 17, 14, 3}, {35, 64, 10, 0, menu19Start, 3, 0, 2, -1, 17, 2, 4},
                {-1, 64, 10, -1, menu20Start, 1, 4, 2, -1, 17, 19, 0}, {-1, 64, 10, -1, menu21Start, 1, 4, -1, -1, 17, -1, -1},
                {-1, 64, 10, -1, menu22Start, 1, 6, -1, -1, 17, -1, -1}, {34, 64, 10, 0, menu23Start, 2, 0, 2, -1, 17, 2, 5},
                {-1, 64, 10, 0, menu24Start, 1, 6, 7, -1, 17, 3, 1}, {-1, 64, 10, 0, menu25Start, 3, 0, 2, -1, 17, 2, 3},
                {-1, 64, 10, -1, menu26Start, 1, -1, 2, -1, 17, 25, 0}, {-1, 64, 10, -1, menu27Start, 1, -1, 2, -1, 17, 25, 1},
                {-1, 64, 10, -1, menu28Start, 1, -1, 2, -1, 17, 25, 2}, {-1, -1, -1, -1, menu29Start, 1, 6, 7, -1, 17, 7, 1},
                {-1, -1, -1, -1, menu30Start, 1, 4, 2, -1, 17, -1, -1}, {-1, -1, -1, -1, menu31Start, 1, 6, 7, -1, 17, -1, -1},
                {-1, 64, 10, 0, menu32Start, 5, 0, -1, -1, 17, -1, -1}, {-1, 64, 10, 0, menu33Start, 6, 0, -1, -1, 17, -1, -1},
                {-1, -1, -1, -1, menu34Start, 1, 4, 2, -1, 17, -1, -1}};
        // Direction columns are relative to the menu's first entry: row 2, the first main-menu
        // entry, has 5 for direction 0 and 1 for direction 1, so moving up from the top wraps to
        // the sixth entry. Column 0 is a string id in its low 7 bits, with bit 0x100 asking for
        // wrapped drawing; column 6 is the action updateMenu runs.
        menuItems = new int[][]{{12, 64, 64, -1, -1, -1, 0, 1, -1, -1, -1, -1, -1, -1, -1},
                {279, 64, 96, -1, -1, -1, 0, 2, -1, -1, -1, -1, -1, -1, -1},
                {30, 64, 55, -1, 0, 55, 1, -1, -1, -1, -1, 5, 1, -1, -1},
                {31, 64, 75, -1, 0, 75, 23, -1, -1, -1, -1, 0, 2, -1, -1},
                {34, 64, 95, -1, 0, 95, 0, 3, -1, -1, -1, 1, 3, -1, -1},
                {35, 64, 115, -1, 0, 115, 0, 4, -1, -1, -1, 2, 4, -1, -1},
                {37, 64, 135, -1, 0, 135, 0, 5, -1, -1, -1, 3, 5, -1, -1},
                {39, 64, 155, -1, 0, 155, 0, 6, -1, -1, -1, 4, 0, -1, -1},
                {13, 64, 55, -1, -1, -1, 14, -1, -1, -1, -1, 1, 1, -1, -1},
                {47, 64, 75, -1, -1, -1, 0, 24, -1, -1, -1, 0, 0, -1, -1},
                {-1, -1, -1, -1, -1, -1, 25, -1, 88, 64, 64, -1, -1, 1, 1},
                {-1, -1, -1, -1, -1, -1, 25, -1, 89, 64, 64, -1, -1, 0, 0},
                {-1, -1, -1, -1, -1, -1, 25, -1, 59, 64, 64, -1, -1, 0, 0},
                {25, 64, 64, -1, -1, -1, 12, -1, -1, 64, 64, -1, -1, -1, -1},
                {55, 64, 50, -1, 0, 50, 13, -1, -1, -1, -1, 5, 1, -1, -1},
                {56, 64, 70, -1, 0, 70, 0, 29, -1, -1, -1, 0, 2, -1, -1},
                {13, 64, 90, -1, 0, 90, 14, -1, -1, -1, -1, 1, 3, -1, -1},
                {35, 64, 110, -1, 0, 110, 0, 12, -1, -1, -1, 2, 4, -1, -1},
                {28, 64, 130, -1, 0, 130, 0, 8, -1, -1, -1, 3, 5, -1, -1},
                {39, 64, 150, -1, 0, 150, 0, 9, -1, -1, -1, 4, 0, -1, -1},
                {313, 64, 64, -1, -1, -1, 15, -1, -1, -1, -1, -1, -1, -1, -1},
                {39, 64, 64, -1, -1, -1, 12, -1, -1, -1, -1, -1, -1, -1, -1},
                {54, 64, 55, -1, 0, 55, 0, 13, -1, -1, -1, 6, 1, -1, -1},
                {30, 64, 75, -1, 0, 75, 0, 11, -1, -1, -1, 0, 2, -1, -1},
                {31, 64, 95, -1, 0, 95, 23, -1, -1, -1, -1, 1, 3, -1, -1},
                {34, 64, 115, -1, 0, 115, 0, 3, -1, -1, -1, 2, 4, -1, -1},
                {35, 64, 135, -1, 0, 135, 0, 4, -1, -1, -1, 3, 5, -1, -1},
                {37, 64, 155, -1, 0, 155, 0, 5, -1, -1, -1, 4, 6, -1, -1},
                {39, 64, 175, -1, 0, 175, 0, 6, -1, -1, -1, 5, 0, -1, -1},
                {304, 64, 64, -1, 0, 0, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, 35, 64, 64, -1, -1, -1, -1},
                {41, 64, 40, -1, 0, 55, 1, -1, -1, -1, -1, 6, 1, -1, -1},
                {41, 64, 60, -1, 0, 75, 1, -1, -1, -1, -1, 0, 2, -1, -1},
                {41, 64, 80, -1, 0, 95, 1, -1, -1, -1, -1, 1, 3, -1, -1},
                {41, 64, 100, -1, 0, 115, 1, -1, -1, -1, -1, 2, 4, -1, -1},
                {41, 64, 120, -1, 0, 55, 1, -1, -1, -1, -1, 3, 5, -1, -1},
                {41, 64, 140, -1, 0, 75, 1, -1, -1, -1, -1, 4, 6, -1, -1},
                {41, 64, 160, -1, 0, 95, 1, -1, -1, -1, -1, 5, 0, -1, -1},
                {13, 64, 55, -1, -1, -1, 14, -1, -1, -1, -1, 0, 0, -1, -1},
                {-1, 64, 70, -1, 0, 55, 1, -1, -1, -1, -1, 2, 1, -1, -1},
                {-1, 64, 90, -1, 0, 75, 1, -1, -1, -1, -1, 0, 2, -1, -1},
                {-1, 64, 110, -1, 0, 95, 1, -1, -1, -1, -1, 1, 0, -1, -1},
                {-1, 64, 70, -1, 0, 55, 1, -1, -1, -1, -1, 2, 1, -1, -1},
                {-1, 64, 90, -1, 0, 75, 1, -1, -1, -1, -1, 0, 2, -1, -1},
                {-1, 64, 110, -1, 0, 95, 1, -1, -1, -1, -1, 1, 0, -1, -1},
                {-1, 64, 70, -1, 0, 55, 1, -1, -1, -1, -1, 2, 1, -1, -1},
                {-1, 64, 90, -1, 0, 75, 1, -1, -1, -1, -1, 0, 2, -1, -1},
                {-1, 64, 110, -1, 0, 95, 1, -1, -1, -1, -1, 1, 0, -1, -1},
                {-1, 64, 70, -1, 0, 55, 1, -1, -1, -1, -1, 2, 1, -1, -1},
                {-1, 64, 90, -1, 0, 75, 1, -1, -1, -1, -1, 0, 2, -1, -1},
                {-1, 64, 110, -1, 0, 95, 1, -1, -1, -1, -1, 1, 0, -1, -1},
                {-1, 64, 70, -1, 0, 55, 0, 20, -1, -1, -1, 2, 1, -1, -1},
                {-1, 64, 90, -1, 0, 75, 0, 21, -1, -1, -1, 0, 2, -1, -1},
                {-1, 64, 110, -1, 0, 95, 0, 22, -1, -1, -1, 1, 0, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, 35, 64, 64, -1, -1, -1, -1},
                {330, 64, 64, -1, -1, -1, 15, -1, -1, 64, 64, -1, -1, -1, -1},
                {331, 64, 64, -1, -1, -1, 23, -1, -1, 64, 64, -1, -1, -1, -1},
                {13, 64, 70, -1, 0, 55, 14, -1, -1, -1, -1, 1, 1, -1, -1},
                {-1, 64, 90, -1, 0, 75, 0, 24, -1, -1, -1, 0, 0, -1, -1},
                {304, 64, 64, -1, -1, -1, 22, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, 64, 70, -1, 0, 55, 0, 26, -1, -1, -1, 2, 1, -1, -1},
                {-1, 64, 90, -1, 0, 75, 0, 27, -1, -1, -1, 0, 2, -1, -1},
                {-1, 64, 110, -1, 0, 95, 0, 28, -1, -1, -1, 1, 0, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, 35, 64, 64, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, 35, 64, 64, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, 35, 64, 64, -1, -1, -1, -1},
                {56, 64, 64, -1, -1, -1, 21, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, 17, -1, -1, -1, -1, -1, -1, -1, -1},
                {58, 64, 64, -1, -1, -1, 21, -1, -1, -1, -1, -1, -1, -1, -1},
                {30, 64, 55, -1, 0, 55, 1, -1, -1, -1, -1, 4, 1, -1, -1},
                {34, 64, 75, -1, 0, 75, 0, 3, -1, -1, -1, 0, 2, -1, -1},
                {35, 64, 95, -1, 0, 95, 0, 4, -1, -1, -1, 1, 3, -1, -1},
                {37, 64, 115, -1, 0, 115, 0, 5, -1, -1, -1, 2, 4, -1, -1},
                {39, 64, 135, -1, 0, 135, 0, 6, -1, -1, -1, 3, 0, -1, -1},
                {54, 64, 55, -1, 0, 55, 0, 13, -1, -1, -1, 5, 1, -1, -1},
                {30, 64, 75, -1, 0, 75, 0, 11, -1, -1, -1, 0, 2, -1, -1},
                {34, 64, 95, -1, 0, 95, 0, 3, -1, -1, -1, 1, 3, -1, -1},
                {35, 64, 115, -1, 0, 115, 0, 4, -1, -1, -1, 2, 4, -1, -1},
                {37, 64, 135, -1, 0, 135, 0, 5, -1, -1, -1, 3, 5, -1, -1},
                {39, 64, 155, -1, 0, 155, 0, 6, -1, -1, -1, 4, 0, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
        // Colors are 0xRRGGBB ints passed straight to Graphics.setColor.
        selectedColors = new int[]{16617216, 16641792};
        itemColors = new int[]{7028205, 11596541};
        lockedColors = new int[]{13948116, 11316396};
        cheatStep = 0;
        blinkCounter = -1;
        newIcon = null;
        portalLabel = null;
        leftCommand = -1;
        rightCommand = -1;
        commandsFlag = false;
        transitionActive = false;
        levelItems = 0;
        levelEvents = 0;
        bestTimes = new int[11];
        bestScores = new int[11];
        textDirty = false;
        textPage = 0;
        textPageCount = 0;
        textLinesPerPage = 0;
        textLines = null;
        needsRedraw = false;
        // The pack numbers are parsed from the text after '/': 9 for levels and 7 for tilesets.
        levelPackBase = Integer.parseInt("/9".substring("/9".indexOf('/') + 1, "/9".length()));
        tilesetPackBase = Integer.parseInt("/7".substring("/7".indexOf('/') + 1, "/7".length()));
        levelFlags = new int[]{0, 0, 256, 0, 1, 1, 769};
        dynamicActors = new Sprite[10];
        activeActors = new Sprite[50];
        drawList = new Sprite[50];
        savedRemoved = new short[250];
        savedLevel = -1;
        removedUids = new short[250];
        cameraLead = 0;
        grabState = 0;
        sideKeyLatched = false;
        spareFlag = false;
        spareCounter = 0;
        spareValue = 0;
        segmentData = new int[100][];
        segmentCount = 0;
        pathStarts = new int[10];
        maxPaths = 10;
        typedCode = "";
        typedDigits = new int[32];
        codeEntered = false;
        cheatCodes = new String[]{"0", "1", "99", "98", "3", "9"};
        levelTime = 0L;
        hudLeftDirty = true;
        hudRightDirty = true;
        currentSound = -1;
        soundEnabled = false;
        soundStartTime = 0L;
        soundDurations = new int[]{50000, 10000, 2000, 13000, 10000, 2000, 2000};
    }

    /**
     * Requests are deferred: paint sends leave to the old state at the end of the frame and enter
     * to the new one at the start of the next, so code after a setState call still runs in the old
     * state.
     */
    private static void setState(int next) {
        nextState = next;
        stateChanged = true;
    }

    // event: 0 enter, 1 update, 2 paint, 3 leave
    private void handleState(int event) throws IOException {
        // States: 1 start-up, 2 splash and boot loading, 4 step loading, 13 gameplay, 99 menus.
        // updateCheats runs after every event, so its overlays are drawn after each one.
        switch (state) {
            case 1:
                {
                    // Allocates the 64 sprite slots and the single font slot before anything is
                    // loaded into them.
                    if (event == 0) {
                        textEncoding = "UTF-8";
                        sprites = new SpriteTemplate[64];
                        fonts = new SpriteTemplate[1];
                        initStep = 0;
                        pauseRequested = false;
                    }
                    if (event == 1) {
                        // The first update leaves at once for the splash.
                        setState(2);
                    }
                    break;
                }
            case 2:
                {
                    if (event == 0) {
                        splashStep = 0;
                    }
                    if (event == 1) {
                        // One boot resource group per update, so the splash gets painted between
                        // the slow loads; splashStep keeps counting past 2 and later updates do
                        // nothing here.
                        switch (splashStep) {
                            case 0:
                                // Step 0: the splash sprite from entry 0 of pack "/4".
                                openPack("/4");
                                splashSprite = loadSprite(0, 1, true, true);
                                closePack();
                                needsRedraw = true;
                                break;
                            case 1:
                                {
                                    // Step 1: the sine table from entry 0 of pack "/1", the saved
                                    // record, then the menu sprite from "/4". That pack stays open
                                    // until loadSounds opens "/3", which closes it.
                                    openPack("/1");
                                    sinTable = (int[]) readObjectEntry(0);
                                    readObjectEntry(1);
                                    closePack();
                                    loadRecord();
                                    openPack("/4");
                                    menuSprite = loadSprite(1, 1, true, true);
                                    break;
                                }
                            case 2:
                                {
                                    soundEnabled = false;
                                    loadSounds();
                                    // Portal is set up after the record is loaded, because whether
                                    // the new-entry image is created depends on portalOpened.
                                    Portal.init(GloftSOUN.instance, this, screenWidth, screenHeight);
                                    if (!portalOpened && Portal.isEnabled()) {
                                        newIcon = Image.createImage("/new.png");
                                    }
                                    closePack();
                                    loadingStatus = "COMMON TEXT --";
                                    try {
                                        // The string pack name is '/' plus a language code; with
                                        // the index fixed at 0 it is "/EN".
                                        StringBuffer buffer = new StringBuffer().append("/");
                                        int languageIndex = 0;
                                        String language;
                                        switch (languageIndex) {
                                            case 0:
                                                language = languageEn;
                                                break;
                                            case 1:
                                                language = languageDe;
                                                break;
                                            case 2:
                                                language = languageFr;
                                                break;
                                            case 3:
                                                language = languageIt;
                                                break;
                                            case 4:
                                                language = languageEs;
                                                break;
                                            case 5:
                                                language = languageBr;
                                                break;
                                            case 6:
                                                language = languagePt;
                                                break;
                                            case 7:
                                                language = languageJp;
                                                break;
                                            case 8:
                                                language = languageCn;
                                                break;
                                            case 9:
                                                language = languageKr;
                                                break;
                                            case 10:
                                                language = languageRu;
                                                break;
                                            case 11:
                                                language = languageTr;
                                                break;
                                            case 12:
                                                language = languagePl;
                                                break;
                                            case 13:
                                                language = languageCz;
                                                break;
                                            default:
                                                language = null;
                                                break;
                                        }
                                        loadStrings(buffer.append(language).toString(), 0, 0);
                                    } catch (Exception e) {}
                                    // The font: sprite entry 0 of pack "/2" built for palettes 0
                                    // and 1 (flags 3), and its character map from entry 1.
                                    openPack("/2");
                                    fonts[0] = loadSprite(0, 3, true, true);
                                    short[] charMap = (short[]) readObjectEntry(1);
                                    fonts[0].setCharMap(charMap);
                                    closePack();
                                    break;
                                }
                            default:
                                break;
                        }
                        splashStep++;
                        // After 15 s and all three steps, boot loading type 0 runs and ends in the
                        // menus. finishLoading returns false here because no load is active yet,
                        // so the test passes.
                        if (stateTime > 15000 && !finishLoading() && splashStep >= 3) {
                            stateAfterLoading = 99;
                            nextLoadingType = 0;
                            setState(4);
                        }
                    }
                    if (event == 2) {
                        // The logo is drawn on the first paint and after a resume; later frames
                        // leave it on screen untouched.
                        if (needsRedraw || justResumed) {
                            graphics.setColor(-1);
                            fillRect(0, 0, screenWidth, screenHeight);
                            try {
                                if (logoImage == null) {
                                    logoImage = Image.createImage("/gameloft.png");
                                }
                                graphics.drawImage(logoImage, 128 - logoImage.getWidth() >> 1,
                                        128 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                            } catch (Exception e) {}
                            needsRedraw = false;
                        }
                        // From 5 s the sprite frame replaces the logo, centred; from 10 s the text
                        // screen is painted over it each frame.
                        if (stateTime > 5000) {
                            graphics.setColor(-1);
                            fillRect(0, 0, screenWidth, screenHeight);
                            splashSprite.paintFrame(graphics, 1, screenWidth - splashSprite.getFrameWidth(1) >> 1,
                                    screenHeight - splashSprite.getFrameHeight(1) >> 1, 0);
                        }
                        if (stateTime > 10000) {
                            graphics.setColor(0);
                            fillRect(0, 0, screenWidth, screenHeight);
                            // setText runs on every paint and resets textPage, so the first page
                            // is the one shown.
                            setText(getString(90).toUpperCase(), 128, 128);
                            fonts[0].setPalette(4);
                            int firstLine = textPage * textLinesPerPage;
                            fonts[0].drawWrapped(graphics, textBody, textLines, 64, 64, firstLine, textLinesPerPage, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if (event == 3) {
                        splashSprite = null;
                    }
                    break;
                }
            case 4:
                {
                    if (event == 0) {
                        setCommands(-1, -1, false);
                        loadingDone = false;
                        loadingActive = true;
                        loadingStep = 0;
                        loadingType = nextLoadingType;
                        segmentCount = 0;
                        loadingStatus = "";
                        // Type 1 also runs every unload step first, freeing the previous level
                        // before the new one loads.
                        switch (loadingType) {
                            case 0:
                                loadingSteps = 8;
                                break;
                            case 1:
                                loadingSteps = 100;
                                unloadAll();
                                break;
                            case 2:
                                loadingSteps = 100;
                                break;
                            default:
                                break;
                        }
                        loadingVisible = true;
                        clearLoadingScreen = true;
                        textDirty = true;
                        if (loadingType == 1) {
                            // Level intro text, string 79 plus the level index; its pages turn as
                            // loading advances.
                            setText(getString(79 + currentLevel).toUpperCase(), screenWidth, 80);
                            menuSprite = null;
                        }
                        stopSound();
                    }
                    if (event == 3) {
                        nextLoadingType = 5;
                    }
                    if (event == 1) {
                        // Boot steps 0 to 4 do nothing; steps 5 to 7 reset the sprite slots and
                        // reload the HUD sprite 42 from pack "/6".
                        if (loadingType == 0) {
                            switch (loadingStep) {
                                case 5:
                                    openPack("/4");
                                    closePack();
                                    break;
                                case 6:
                                    resetSprites();
                                    openPack("/6");
                                    sprites[42] = reloadSprite(sprites[42], 42, 1, true, true);
                                    break;
                                case 7:
                                    closePack();
                                    break;
                                default:
                                    break;
                            }
                        } else if (loadingType == 1) {
                            loadLevelStep();
                            hudTopDirty = true;
                            hudBottomDirty = true;
                        } else if (loadingType == 2) {
                            unloadStep();
                        }
                        // Once the step count reaches loadingSteps, loadingDone stops further
                        // counting and finishLoading switches state in the same update.
                        if (!loadingDone) {
                            loadingStep++;
                            if (loadingType == 1) {
                                // With two pages the second appears once loadingStep passes (0 +
                                // 1) * 100 / 2 = 50; the next threshold, 100, is not passed within
                                // 100 steps.
                                if (textPageCount != 0 && (textPage + 1) * 100 / textPageCount < loadingStep) {
                                    nextTextPage();
                                }
                            }
                            if (loadingStep >= loadingSteps) {
                                loadingDone = true;
                            }
                        }
                        if (loadingDone) {
                            finishLoading();
                        }
                    }
                    if (event == 2 && loadingVisible) {
                        setClip(0, 0, screenWidth, screenHeight);
                        if (clearLoadingScreen && textDirty) {
                            graphics.setColor(0);
                            fillRect(0, 0, screenWidth, screenHeight);
                        }
                        if (loadingVisible) {
                            int percent;
                            // For types 1 and 2 the step total is 100, so loadingStep doubles as
                            // the percent printed beside the label.
                            if ((percent = 100 * loadingStep / loadingSteps) > 100) {
                                percent = 100;
                            }
                            if (loadingType != 0) {
                                fonts[0].setPalette(0);
                                fonts[0].drawString(graphics, getString(22).toUpperCase(), screenWidth >> 1, 111, Graphics.HCENTER | Graphics.VCENTER);
                                fillRect((screenWidth >> 1) + 30, 106, 20, 10);
                                fonts[0].drawString(graphics, "" + loadingStep + "%", (screenWidth >> 1) + 30, 111, Graphics.VCENTER | Graphics.LEFT);
                            }
                            if (loadingType == 1 && textDirty) {
                                paintTextBox(getString(41).toUpperCase() + " " + (currentLevel + 1), 0, -1,
                                        screenWidth, 106);
                                textDirty = false;
                            }
                            // The 100 px bar is clipped to percent pixels, so 40% fills x 14 to
                            // 54.
                            setColorRgb(16409855);
                            graphics.drawRect(12, 117, 103, 7);
                            setClip(14, 119, percent, 4);
                            setColorRgb(16566015);
                            fillRectClipped(14, 119, 100, 4);
                            setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                    break;
                }
            case 13:
                {
                    if (event == 0) {
                        nextLoadingType = 5;
                        if (!resumed) {
                            // Level music is id 4 on levels whose tileset byte is 1 and id 3
                            // otherwise; it is skipped when resumeGame has set resumed.
                            playSound((levelFlags[currentLevel] & 0xff) == 1 ? 4 : 3);
                        }
                        resumed = false;
                    }
                    if (event == 1) {
                        // The camera follows the hero first; a script pan then overrides it, and
                        // the limits below apply to both.
                        updateCamera(false);
                        // A script's pan (command 11) holds the view until the script ends.
                        if (scriptRunning && (scriptCamTargetX != 0 || scriptCamTargetY != 0)) {
                            cameraX = scriptCamX >> 8;
                            cameraY = scriptCamY >> 8;
                        }
                        // Levels with flag 0x100 or 0x200 leave x unclamped here; updateCamera
                        // clamps their target instead.
                        if (!usesAltTiles(currentLevel) && !hasSmoothCamera(currentLevel)) {
                            cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
                        }
                        cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
                        // The tile layer scrolls to the camera before actors are updated against
                        // the new rectangles.
                        SoundManager.setLayerPos(1, cameraX, cameraY);
                        screenRect[0] = cameraX << 8;
                        screenRect[1] = cameraY << 8;
                        screenRect[2] = cameraX + viewWidth << 8;
                        screenRect[3] = cameraY + viewHeight << 8;
                        // Example: cameraX 100 and viewWidth 128 give activeRect left (100 - 64)
                        // << 8 = 9216.
                        activeRect[0] = cameraX - viewWidth * 50 / 100 << 8;
                        activeRect[1] = cameraY - viewWidth * 50 / 100 << 8;
                        activeRect[2] = cameraX + viewWidth + viewWidth * 50 / 100 << 8;
                        activeRect[3] = cameraY + viewHeight + viewWidth * 50 / 100 << 8;
                        // A running script steps once per frame. Its dialog turns the page on '5'
                        // or the select key and closes after the last page; a message the script
                        // has marked done, or one left when the script ended, closes at once.
                        if (scriptRunning) {
                            runScript();
                        }
                        if (msgActive && (!scriptRunning || msgDone || isKey(16416, false) && ++msgPage >= msgPageCount)) {
                            msgActive = false;
                        }
                        // Removals made while actors act are swept only afterwards, so the arrays
                        // do not shift during the update loops.
                        updateActors();
                        compactActors();
                        // Bit 32768 is key code -6 or 6. A resume frame also opens the pause menu
                        // unless it is already open, and the playing sound is remembered for the
                        // resume action.
                        if ((isKey(32768, false) || justResumed && !pauseRequested) && !levelFinished) {
                            pauseRequested = true;
                            setState(99);
                            openMenu(7, 0);
                            if (!justResumed) {
                                resumeSound = currentSound;
                                stopSound();
                            }
                        }
                    }
                    if (event == 2) {
                        // The level is drawn into the 88 px band between the HUD strips. The
                        // translate makes level y start at 0 inside the band and must be undone
                        // before the HUD is drawn.
                        // A screen shake started by startShake moves the level by its amplitude,
                        // alternating sides every frame, until shakeDuration ms have passed.
                        int shakeX = 0;
                        int shakeY = 0;
                        if (shakeElapsed < shakeDuration) {
                            shakeElapsed += frameDelta;
                            shakeX = (frameCount & 1) == 0 ? shakeAmplitudeX : -shakeAmplitudeX;
                            shakeY = (frameCount & 1) == 0 ? shakeAmplitudeY : -shakeAmplitudeY;
                        }
                        setClip(0, 16, screenWidth, 88);
                        graphics.translate(shakeX, 16 + shakeY);
                        paintLevel();
                        if (msgActive && !msgDone) {
                            paintDialog();
                        }
                        graphics.translate(-shakeX, -16 - shakeY);
                        setClip(0, 0, screenWidth, screenHeight);
                        // The clock advances by frameDelta in each gameplay paint and stops once
                        // levelFinished is set.
                        if (state == 13 && !levelFinished) {
                            levelTime += frameDelta;
                        }
                        if (levelTime > 599000L) {
                            levelTime = 599000L;
                        }
                        levelTimeText = formatTime(levelTime);
                        if (hudTopDirty) {
                            // A dirty top strip is cleared to black and redrawn with the HUD frame
                            // and the par time.
                            parTimeText = formatTime(levelParTimes[currentLevel]);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 16);
                            sprites[42].paintFrame(graphics, 1, 0, 0, 0);
                            fonts[0].drawString(graphics, "/", 55, 2, 0);
                            fonts[0].drawString(graphics, parTimeText, 70, 1, 0);
                        }
                        // The bottom strip is redrawn from three frames of sprite 42; the counter
                        // values are drawn by the blocks below.
                        if (hudBottomDirty) {
                            graphics.fillRect(0, 104, screenWidth, 24);
                            sprites[42].paintFrame(graphics, 2, 10, 108, 0);
                            sprites[42].paintFrame(graphics, 0, 80, 107, 0);
                            sprites[42].paintFrame(graphics, 4, 1, 123, 0);
                        }
                        // The clock and the counters are redrawn every fifth frame, and also when
                        // flagged (the actor code changes the counters without flagging them).
                        // hudBottomDirty is cleared only in the last block, because both counter
                        // blocks test it.
                        if (frameCount % 5 == 0 || hudTopDirty) {
                            graphics.setClip(20, 1, 30, 8);
                            graphics.setColor(536998);
                            graphics.fillRect(20, 1, 30, 8);
                            fonts[0].drawString(graphics, levelTimeText, 20, 1, 0);
                            hudTopDirty = false;
                        }
                        if (hudBottomDirty || hudRightDirty || frameCount % 5 == 0) {
                            graphics.setClip(105, 108, 15, 8);
                            graphics.setColor(0);
                            graphics.fillRect(105, 108, 15, 8);
                            // The right counter shows player params[14], the left one params[13],
                            // each on its own background color.
                            fonts[0].drawString(graphics, "" + Sprite.player.params[14], 105, 108, 0);
                            hudRightDirty = false;
                        }
                        if (hudBottomDirty || hudLeftDirty || frameCount % 5 == 0) {
                            graphics.setClip(50, 110, 15, 8);
                            graphics.setColor(2039323);
                            graphics.fillRect(50, 110, 15, 8);
                            fonts[0].drawString(graphics, "" + Sprite.player.params[13], 50, 110, 0);
                            hudLeftDirty = false;
                            hudBottomDirty = false;
                        }
                        setClip(0, 0, screenWidth, screenHeight);
                    }
                    break;
                }
            case 99:
                {
                    if (event == 0) {
                        menuDirty = true;
                        // Menu 30, the results screen, plays sound 1 on entry.
                        if (menuId == 30) {
                            playSound(1);
                        }
                    }
                    if (event == 1) {
                        // Menus both update and draw in the update event; state 99 has no
                        // paint-event branch, so graphics here is the paint's Graphics.
                        updateMenu();
                        paintMenu();
                        levelStarting = false;
                    }
                    break;
                }
            default:
                {
                    new StringBuffer().append("State [").append(state).append("] is undefined.");
                    break;
                }
        }
        updateCheats();
    }

    /**
     * Moves the highlight in direction 0 up, 1 down, 2 left or 3 right using the entry's link
     * columns; -1 keeps it. Example: on menu 2 at entry 2, direction 0 reads 5 and sets menuItem
     * to 2 + 5 = 7. If the new entry has an info string, its %s0 becomes the MIDlet-Version
     * property and is paged for a 128 x 92 box.
     */
    private static void menuNavigate(int direction) {
        // Ignored while a selection blink is running.
        if (blinkCounter > 0) {
            return;
        }
        menuDirty = true;
        int target;
        if ((target = menuItems[menuItem][direction + 11]) != -1) {
            menuItem = menus[menuId][4] + target;
        }
        if (menuItems[menuItem][8] != -1) {
            String template = getString(menuItems[menuItem][8]).toUpperCase();
            String info = formatText(template, midlet.getAppProperty("MIDlet-Version"));
            setText(info, 128, 92);
        }
    }

    /**
     * Opens a menu at a relative entry after rerouting: with progress, 2 becomes 10; without the
     * portal, 2 becomes 32 and 10 becomes 33, so with progress and no portal a request for 2 ends
     * at 33; 3 becomes 14 without progress. -1 does nothing. The entry's info string is laid out
     * as in menuNavigate.
     */
    private static void openMenu(int menu, int item) {
        if (menu == -1) {
            return;
        }
        if ((hasProgress = maxLevel >= 1) && menu == 2) {
            menu = 10;
        }
        if (menu == 2 && !Portal.isEnabled()) {
            menu = 32;
        }
        if (menu == 10 && !Portal.isEnabled()) {
            menu = 33;
        }
        if (menu == 3 && !hasProgress) {
            menu = 14;
        }
        menuDirty = true;
        menuScrolled = false;
        menuId = menu;
        menuItem = menus[menuId][4] + item;
        if (menuItems[menuItem][8] != -1) {
            String template = getString(menuItems[menuItem][8]).toUpperCase();
            String info = formatText(template, midlet.getAppProperty("MIDlet-Version"));
            setText(info, 128, 92);
        }
    }

    /**
     * One frame of menu input: the portal screen, the unlock key sequence, the splash menu,
     * navigation, back, and the selected entry's action, in that order.
     */
    private static void updateMenu() {
        // Menu 34 hands keys to Portal as codes 21 up, 32 down, 23 left, 24 right, 26 right soft
        // key and 25 select; when Portal reports true the main menu reopens at the last entry.
        if (menuId == 34) {
            int key = 0;
            if (isKey(1028, false)) {
                key = 21;
            } else if (isKey(2304, false)) {
                key = 32;
            } else if (isKey(4112, false)) {
                key = 23;
            } else if (isKey(8256, false)) {
                key = 24;
            } else if (isKey(65536, false)) {
                key = 26;
            } else if (isKey(49184, false)) {
                key = 25;
            }
            try {
                if (Portal.handleKey(key)) {
                    openMenu(2, lastMenuItem);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // keys 1, 3, 7, 9 pressed in a row unlock all levels
        if (cheatStep == 0) {
            if (anyKeyPressed(false)) {
                if (isKey(2, false)) {
                    cheatStep = 1;
                } else {
                    cheatStep = 0;
                }
            }
        } else if (cheatStep == 1) {
            if (anyKeyPressed(false)) {
                if (isKey(8, false)) {
                    cheatStep = 2;
                } else {
                    cheatStep = 0;
                }
            }
        } else if (cheatStep == 2) {
            if (anyKeyPressed(false)) {
                if (isKey(128, false)) {
                    cheatStep = 3;
                } else {
                    cheatStep = 0;
                }
            }
        } else if (cheatStep == 3 && anyKeyPressed(false)) {
            if (isKey(512, false)) {
                cheatStep = 4;
                // The sequence unlocks all seven levels for this session; the value reaches the
                // record with the next saveRecord.
                maxLevel = 6;
                menuDirty = true;
            } else {
                cheatStep = 0;
            }
        }
        // Menu 1 waits for any key, then opens the main menu and clears keys so the same press
        // does not also select an entry.
        if (menuId == 1) {
            if (anyKeyPressed(false)) {
                openMenu(2, 0);
                clearKeys(-1);
                System.gc();
            }
        } else if ((menuId == 2 || menuId == 10 || menuId == 32 || menuId == 33) && menuMusicPending) {
            playSound(0);
            menuMusicPending = false;
        }
        // Key masks combine getKeyBit bits: 1028 is code 1 or '2', 2304 code 2 or '8', 4112 code 3
        // or '4', 8256 code 4 or '6', 65536 code 7 and 49184 codes 6, 5 or '5'. Menus 4, 12 and 5
        // ignore the four directions.
        if (isKey(1028, false)) {
            if (menuId != 4 && menuId != 12 && menuId != 5) {
                menuNavigate(0);
                return;
            }
        } else if (isKey(2304, false)) {
            if (menuId != 4 && menuId != 12 && menuId != 5) {
                menuNavigate(1);
                return;
            }
        } else if (isKey(4112, false)) {
            if (menuId != 4 && menuId != 12 && menuId != 5) {
                menuNavigate(2);
                return;
            }
        } else if (isKey(8256, false)) {
            if (menuId != 4 && menuId != 12 && menuId != 5) {
                menuNavigate(3);
                return;
            }
        } else if (isKey(65536, false)) {
            if (menuId == 5 && endingPending) {
                endingPending = false;
                if (Portal.isEnabled()) {
                    openMenu(22, 0);
                }
                return;
            }
            if (menus[menuId][10] != -1) {
                openMenu(menus[menuId][10], lastMenuItem);
                return;
            }
            if (menuId == 30 || menuId == 31) {
                exitToMenu();
                return;
            }
            if (menuId == 0) {
                state = 99;
                clearKeys(-1);
                openMenu(1, 0);
                return;
            }
        } else if (isKey(49184, false) || blinkCounter >= 0) {
            if (menuId == 2 || menuId == 10 || menuId == 32 || menuId == 33) {
                int blinking;
                if (menuItems[menuItem][0] == 31) {
                    blinking = 0;
                } else {
                    blinkCounter++;
                    if (paintCount % 2 == 1) {
                        graphics.setColor(selectedColors[0]);
                        graphics.fillRect(12, selectedItemY - 2 - 4, 104, 18);
                        graphics.setColor(selectedColors[1]);
                        graphics.fillRect(14, selectedItemY - 4, 100, 14);
                    } else {
                        graphics.setColor(itemColors[0]);
                        graphics.fillRect(12, selectedItemY - 2 - 4, 104, 18);
                        graphics.setColor(itemColors[1]);
                        graphics.fillRect(14, selectedItemY - 4, 100, 14);
                    }
                    drawText(0, 0, getString(menuItems[menuItem][0] & 0x7f).toUpperCase(), menuItems[menuItem][1],
                            selectedItemY, menus[menuId][9]);
                    if (blinkCounter == 6) {
                        blinkCounter = -1;
                        blinking = 0;
                    } else {
                        blinking = 1;
                    }
                }
                if (blinking != 0) {
                    return;
                }
            }
            lastMenuItem = menuItem - menus[menuId][4];
            // The condition reduces to menus 4, 12 and 5.
            if (menuId != 8 && menuId != 2 && (menuId == 4 || menuId == 12 || menuId == 5)) {
                menuDirty = true;
            }
            // Actions from column 6: 0 open the menu in column 7, 1 start a level, 12 quit, 13
            // resume, 14 toggle sound, 15 leave the level, 17 next level, 21 retry, 22 reset
            // progress, 23 portal, 24 nothing, 25 next text page.
            switch (menuItems[menuItem][6]) {
                case 0:
                    // Menu 0's entry turns sound on and starts music before its target opens.
                    if (menuId == 0) {
                        soundEnabled = true;
                        playSound(0);
                    }
                    if (menuId == 1 && hasProgress) {
                        openMenu(10, 0);
                    } else {
                        openMenu(menuItems[menuItem][7], 0);
                    }
                    if (menuId == 5) {
                        return;
                    }
                    break;
                case 1:
                    // paintMenu set currentLevel to the highlighted entry on menu 13, so a locked
                    // level is refused here. A new game from menus 11, 2 or 32 restarts at level 0
                    // with progress reset; the screen is cleared and loading type 1 leads into
                    // gameplay.
                    if (currentLevel > maxLevel) {
                        lastMenuItem = 0;
                        return;
                    }
                    if (menuId == 11 || menuId == 2 || menuId == 32) {
                        currentLevel = 0;
                        maxLevel = 0;
                    }
                    graphics.setColor(0);
                    fillRect(0, 0, screenWidth, screenHeight);
                    transitionAction = 4;
                    stateAfterLoading = 13;
                    levelStarting = true;
                    nextLoadingType = 1;
                    setState(4);
                    return;
                case 12:
                    // runState -1 makes run stop the loop and destroy the MIDlet.
                    runState = -1;
                    return;
                case 13:
                    hudTopDirty = true;
                    hudBottomDirty = true;
                    pauseRequested = false;
                    setState(13);
                    playSound(resumeSound);
                    return;
                case 14:
                    // Turning sound off stops the clip and all queued sounds; turning it on plays
                    // sound 2.
                    if (!(soundEnabled = !soundEnabled)) {
                        stopSound();
                        SoundManager.stopAll();
                    } else {
                        playSound(2);
                    }
                    menuDirty = true;
                    return;
                case 15:
                    exitToMenu();
                    return;
                case 17:
                    // currentLevel was already advanced when the level finished; below 7 the next
                    // level loads, otherwise the ending menu 21 opens with endingPending set.
                    unloadStep();
                    if (currentLevel < 7) {
                        nextLoadingType = 1;
                        setState(4);
                        stateAfterLoading = 13;
                        return;
                    }
                    openMenu(21, 0);
                    endingPending = true;
                    return;
                case 21:
                    pauseRequested = false;
                    restartLevel(0);
                    return;
                case 22:
                    // Resets progress and best times and writes the record at once; menu 3 then
                    // falls back to 14 because maxLevel is 0.
                    currentLevel = -1;
                    maxLevel = 0;
                    gameFinished = false;
                    for (int i = 0; i < bestTimes.length; i++) {
                        bestTimes[i] = 0;
                    }
                    for (int i = 0; i < bestScores.length; i++) {
                        bestScores[i] = 0;
                    }
                    savedSetting = 0;
                    saveRecord();
                    openMenu(3, 0);
                    return;
                case 23:
                    {
                        stopSound();
                        openMenu(34, 0);
                        // The portal opens on menu 34, and portalOpened is saved so the new-entry
                        // icon stops showing.
                        Portal.open(getString(22).toUpperCase(), 0);
                        if (!portalOpened) {
                            portalOpened = true;
                        }
                        saveRecord();
                        return;
                    }
                case 24:
                    return;
                case 25:
                    // On menus 4 and 12 the page key also moves right; then the shared text turns
                    // a page, wrapping to the first.
                    if (menuId == 4 || menuId == 12) {
                        menuNavigate(3);
                    }
                    nextTextPage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Leaves a level: actors are cleared now and unload type 2 runs next, whose step 4 opens the
     * main menu because stateAfterLoading is 99. Both assignments land before the state switch at
     * the end of the frame.
     */
    private static void exitToMenu() {
        clearLevel();
        nextLoadingType = 2;
        setState(4);
        stateAfterLoading = 99;
        menuMusicPending = true;
    }

    /**
     * Draws the current menu. Menu 34 is drawn by Portal; otherwise the whole screen is repainted
     * only while menuDirty is set, and afterwards the portal entry with its scrolling label is
     * redrawn every frame.
     */
    private void paintMenu() {
        if (menuId == 34) {
            try {
                Portal.paint(graphics);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Background, a title bar with a 2 px underline, and on main-menu variants the logo frame.
        if (menuDirty) {
            if (menuDirty || menuId == 1) {
                System.out.println("NOW SPLASH!!!");
                setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(1613039);
                graphics.fillRect(0, 0, 128, 128);
                System.out.println("s_currentMenuID == MENU_ID_SPLASH");
            }
            if (menus[menuId][3] != -1 && menuId == 1) {
                graphics.setColor(1613039);
                graphics.fillRect(0, 0, 128, 128);
                System.out.println("s_currentMenuID == MENU_ID_SPLASH");
            }
            if (menus[menuId][0] != -1) {
                graphics.setColor(1613039);
                graphics.fillRect(0, 0, 128, 25);
                graphics.setColor(7028205);
                graphics.fillRect(0, 23, 128, 2);
                drawText(0, 0, getString(menus[menuId][0]).toUpperCase(), menus[menuId][1], menus[menuId][2], Graphics.HCENTER | Graphics.VCENTER);
            }
            if (menuId == 2 || menuId == 10 || menuId == 32 || menuId == 33) {
                menuSprite.paintFrame(graphics, 0, 64, 20, 0);
            }
            int scroll;
            // Example: menu 10 starts at 22; with entry 27 highlighted, scroll = 27 + 1 - 22 - 3 =
            // 3, so entries 25 to 27 are drawn 60 px higher, in the places of entries 22 to 24.
            if ((scroll = menuItem + 1 - menus[menuId][4] - visibleItems) <= 0) {
                scroll = 0;
            }
            int upArrow = 1;
            int downArrow = 1;
            // Arrows are drawn only when the menu has more entries than fit, and only once, above
            // the first drawn entry and below the last slot.
            if (visibleItems >= menus[menuId][5]) {
                downArrow = 0;
                upArrow = 0;
            }
            portalItemY = -1;
            for (int item = menus[menuId][4] + scroll; item < menus[menuId][4] + Math.min(menus[menuId][5], visibleItems)
                    + scroll; item++) {
                if (menuItems[item][0] != -1) {
                    if (menuId == 1) {
                        menuSprite.paintFrame(graphics, 0, 64, 30, 0);
                    }
                    if (menuId == 2 || menuId == 10 || menuId == 7 || menuId == 32 || menuId == 33 || menuId == 3
                            || menuId == 13 || menuId == 14) {
                        if (menuItem == item) {
                            int index = item - menus[menuId][4];
                            // On the level menu, entries beyond maxLevel use the locked colors and
                            // the locked text, and the highlighted index becomes currentLevel.
                            if (menuId == 13 && index > maxLevel) {
                                graphics.setColor(lockedColors[0]);
                                graphics.fillRect(12, menuItems[item][2] - scroll * 20 - 2 - 4, 104, 18);
                                graphics.setColor(lockedColors[1]);
                                graphics.fillRect(14, menuItems[item][2] - scroll * 20 - 4, 100, 14);
                                selectedItemY = menuItems[item][2] - scroll * 20;
                            } else {
                                graphics.setColor(selectedColors[0]);
                                graphics.fillRect(12, menuItems[item][2] - scroll * 20 - 2 - 4, 104, 18);
                                graphics.setColor(selectedColors[1]);
                                graphics.fillRect(14, menuItems[item][2] - scroll * 20 - 4, 100, 14);
                                selectedItemY = menuItems[item][2] - scroll * 20;
                            }
                            if (menuId == 13) {
                                currentLevel = index;
                            }
                        } else {
                            int offset = scroll * 20;
                            graphics.setColor(itemColors[0]);
                            graphics.fillRect(12, menuItems[item][2] - offset - 2 - 4, 104, 18);
                            graphics.setColor(itemColors[1]);
                            graphics.fillRect(14, menuItems[item][2] - offset - 4, 100, 14);
                        }
                    }
                    String text = getString(menuItems[item][0] & 0x7f).toUpperCase();
                    // The sound entry (text 13) gets its on or off label appended.
                    if (menuItems[item][0] == 13) {
                        StringBuffer buffer = new StringBuffer().append(text).append(": ");
                        String value;
                        if (soundEnabled) {
                            value = getString(20).toUpperCase();
                        } else {
                            value = getString(21).toUpperCase();
                        }
                        text = buffer.append(value).toString();
                    }
                    if (menuId == 13) {
                        int level;
                        if ((level = item - menus[menuId][4]) <= maxLevel) {
                            text = text + (level + 1);
                        } else {
                            text = getString(46).toUpperCase();
                        }
                    }
                    if (upArrow == 1 || downArrow == 1) {
                        sprites[42].paintFrame(graphics, 5, 61, menuItems[item][2] - scroll * 20 - 12, 0);
                        sprites[42].paintFrame(graphics, 4, 61, menuItems[item][2] - scroll * 20 + visibleItems * 20 - 7, 0);
                        upArrow = 0;
                        downArrow = 0;
                    }
                    // The portal entry is only located here; the block after the loop draws it.
                    if (Portal.isEnabled() && menuItems[item][0] == 31) {
                        portalItemY = menuItems[item - scroll][2];
                    } else if ((menuItems[item][0] & 0x100) != 0) {
                        short[] lines = fonts[0].wrapText(text, 128);
                        fonts[0].drawWrapped(graphics, getString(menuItems[item][0] & 0x7f).toUpperCase(), lines,
                                menuItems[item][1], menuItems[item - scroll][2], 0, -1, menus[menuId][9]);
                    } else {
                        drawText(0, 0, text, menuItems[item][1], menuItems[item - scroll][2], menus[menuId][9]);
                    }
                }
            }
            // Entries with an info string show a text box with the paged text from setText; menus
            // 4 and 12 title it with the string two ids before, menu 5 with string 37.
            if (menuItems[menuItem][8] != -1) {
                String info = "";
                if (menuId == 4 || menuId == 12) {
                    info = getString(menuItems[menuItem][8] - 2).toUpperCase();
                }
                if (menuId == 5) {
                    info = getString(37).toUpperCase();
                }
                paintTextBox(info, 0, 0, 128, 128);
            }
            // Results screen over a black background: time, par, counter params[13] and rank.
            if (menuId == 30) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                drawPanel(0, 20, 128, 88);
                drawText(0, 0, getString(67).toUpperCase(), 64, 23, Graphics.TOP | Graphics.HCENTER);
                drawText(0, 0, getString(77).toUpperCase() + ": ", 10, 60, Graphics.TOP | Graphics.LEFT);
                drawText(0, 0, levelTimeText, 118, 60, Graphics.TOP | Graphics.RIGHT);
                drawText(0, 0, getString(76).toUpperCase() + ": ", 10, 70, Graphics.TOP | Graphics.LEFT);
                drawText(0, 0, parTimeText, 118, 70, Graphics.TOP | Graphics.RIGHT);
                drawText(0, 0, getString(78).toUpperCase() + ": ", 10, 80, Graphics.TOP | Graphics.LEFT);
                drawText(0, 0, "" + Sprite.player.params[13], 118, 80, Graphics.TOP | Graphics.RIGHT);
                drawText(0, 0, getString(71).toUpperCase() + ": ", 10, 100, Graphics.TOP | Graphics.LEFT);
                drawText(0, 0, rankText, 118, 100, Graphics.TOP | Graphics.RIGHT);
            }
            setSoftKeys(menus[menuId][6], menus[menuId][7]);
            // A locked level hides the left soft key.
            if (menuId == 13 && currentLevel > maxLevel) {
                setSoftKeys(-1, menus[menuId][7]);
            }
            int leftKey = leftSoftKey;
            int rightKey = rightSoftKey;
            String leftText;
            if (leftKey == -1) {
                leftText = "     ";
            } else {
                leftText = getString(leftKey).toUpperCase();
            }
            drawText(0, 0, leftText, 1, 120, Graphics.TOP | Graphics.LEFT);
            String rightText;
            if (rightKey == -1) {
                rightText = "     ";
            } else {
                rightText = getString(rightKey).toUpperCase();
            }
            drawText(0, 0, rightText, 127, 120, Graphics.TOP | Graphics.RIGHT);
            menuDirty = false;
        }
        // Per-frame portal row: the bar shows whether it is highlighted, the new icon takes 24 px
        // at the right until the portal has been opened, and the label is picked from
        // Portal.getState once.
        if (!levelStarting && Portal.isEnabled() && portalItemY != -1 && (menuId == 2 || menuId == 10)) {
            if (menuItems[menuItem][0] == 31) {
                graphics.setColor(selectedColors[0]);
                graphics.fillRect(12, portalItemY - 2 - 4, 104, 18);
                graphics.setColor(selectedColors[1]);
                graphics.fillRect(14, portalItemY - 4, 100, 14);
            } else {
                graphics.setColor(itemColors[0]);
                graphics.fillRect(12, portalItemY - 2 - 4, 104, 18);
                graphics.setColor(itemColors[1]);
                graphics.fillRect(14, portalItemY - 4, 100, 14);
            }
            int iconWidth = 0;
            if (newIcon != null && Portal.isEnabled() && !portalOpened) {
                iconWidth = 24;
                Portal.drawImage(graphics, newIcon, (screenWidth >> 1) + 52 - 24, portalItemY, Graphics.TOP | Graphics.LEFT);
            }
            if (portalLabel == null) {
                if (Portal.getState() == 1) {
                    portalLabel = getString(33).toUpperCase();
                } else if (Portal.getState() == 2) {
                    portalLabel = getString(32).toUpperCase();
                } else {
                    portalLabel = getString(31).toUpperCase();
                }
                // Element 2 of wrapText's result is taken as the label width.
                portalLabelWidth = fonts[0].wrapText(portalLabel, 128)[2];
            }
            int width = 100 - iconWidth;
            // Clipped to the bar so the moving label is cut at its edges.
            graphics.setClip(16, portalItemY - 4, width - 4, 14);
            // scrolls a label wider than its box back and forth
            int offset = (portalLabelWidth - width > 0 ? portalLabelWidth + 10 - width : 0) / 2
                    * cos(paintCount % 180 * 10) / 250;
            drawText(0, 1, portalLabel, 14 + width / 2 + offset, portalItemY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Called from hideNotify and by paint after a 4 s gap: calls SoundManager's suspend and
     * releaseBuffers and stops the clip, keeping its id in resumeSound.
     */
    protected final void pauseGame() {
        paused = true;
        SoundManager.suspend();
        SoundManager.releaseBuffers();
        resumeSound = currentSound;
        stopSound();
    }

    /**
     * Restarts timing from now so the pause is not counted in frameDelta, makes the canvas
     * current, flags the next paint as a resume and zeroes the key counters. resumed is set even
     * when the game was not paused.
     */
    protected final void resumeGame() {
        if (paused) {
            long now;
            frameTime = now = System.currentTimeMillis();
            previousFrameTime = now;
            lastFrameTime = now;
            paused = false;
            makeCurrent();
            justResumed = true;
            repaint();
            if (keyFrames != null && keyCounters != null) {
                for (int i = 0; i < 20; i++) {
                    keyFrames[i] = 0;
                    keyCounters[i] = 0;
                }
            }
        }
        resumed = true;
    }

    /**
     * Switches to stateAfterLoading when the active load is done and returns true; otherwise
     * returns false and changes nothing.
     */
    private static boolean finishLoading() {
        if (loadingActive && loadingDone) {
            setState(stateAfterLoading);
            loadingActive = false;
            stateAfterLoading = -1;
            return true;
        }
        return false;
    }

    /**
     * Loads entry fileId of the open pack into a new template; reloadSprite instead loads into the
     * template it is given, with flags 1.
     */
    private static SpriteTemplate loadSprite(int fileId, int flags, boolean buildImages, boolean freeData) {
        return createSprite(null, fileId, flags, true, true);
    }

    private static SpriteTemplate reloadSprite(SpriteTemplate sprite, int fileId, int flags, boolean buildImages, boolean freeData) {
        return createSprite(sprite, fileId, 1, true, true);
    }

    /**
     * After loading, images are built once per set bit of flags and the raw data is freed. Flags 3
     * builds bits 0 and 1; flags 2 builds only bit 1.
     */
    private static SpriteTemplate createSprite(SpriteTemplate sprite, int fileId, int flags, boolean buildImages, boolean freeData) {
        if (sprite == null) {
            sprite = new SpriteTemplate();
        }
        sprite.load(readEntry(fileId), 0, flags, 1, null);
        for (int bit = 0; flags >> bit != 0; bit++) {
            if ((flags >> bit & 1) != 0 && buildImages) {
                sprite.buildImages(bit, 0, -1, -1);
            }
        }
        if (buildImages && freeData) {
            sprite.freeData();
        }
        return sprite;
    }

    /**
     * The right command is the first argument.
     */
    private static void setCommands(int right, int left, boolean flag) {
        leftCommand = left;
        rightCommand = right;
        commandsFlag = flag;
    }

    /**
     * Draws the command labels at the bottom corners with font palette 0; -1 draws nothing, and -2
     * on the left draws a 10 px wide downward triangle.
     */
    private static void paintCommands(Graphics g) {
        if (fonts[0] != null) {
            fonts[0].setPalette(0);
            if (leftCommand != -1) {
                if (leftCommand == -2) {
                    graphics.setColor(16777215);
                    graphics.fillTriangle(0, screenHeight - 10 + 1, 10, screenHeight - 10 + 1, 5, screenHeight - 1);
                } else {
                    fonts[0].drawString(g, getString(leftCommand).toUpperCase(), 5, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (rightCommand != -1 && rightCommand != -2) {
                fonts[0].drawString(g, getString(rightCommand).toUpperCase(), screenWidth - 5, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    // replaces %sN with the argument
    private static String formatText(String text, String argument) {
        String[] args = {argument};
        String result = "";
        if (text.indexOf('%') < 0) {
            return text;
        }
        // Example: "V %s0" with "2.0" gives "V 2.0": text before the pattern is copied, the
        // argument appended, and scanning resumes three characters on. A '%' without a digit two
        // places on is stepped over.
        int startPos = 0;
        int pos = 0;
        do {
            if ((pos = text.indexOf('%', pos)) >= 0 && pos != text.length() - 1) {
                if (text.charAt(pos + 1) != 's') {
                    new StringBuffer().append("Invalid string format pattern '").append(text).append("'");
                }
                int index;
                if ((index = text.charAt(pos + 2) - 48) >= 0 && index <= 9) {
                    result = result + text.substring(startPos, pos);
                    result = result + args[index];
                    pos = startPos = pos + 3;
                } else {
                    pos++;
                }
            } else {
                result = result + text.substring(startPos);
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * Drops the top byte, so a value with alpha such as -2130706433 draws as an opaque color.
     */
    private static void setColorRgb(int color) {
        graphics.setColor(color & 0xffffff);
    }

    /**
     * Fills the intersection of the rectangle with the current clip, then sets the same clip
     * again. Example: clip 14, 119, 40 x 4 and rectangle 14, 119, 100 x 4 fill 40 x 4.
     */
    private static void fillRectClipped(int x, int y, int w, int h) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        fillRect(x > clipX ? x : clipX, y > clipY ? y : clipY,
                (x + w < clipX + clipWidth ? x + w : clipX + clipWidth) - (x > clipX ? x : clipX),
                (y + h < clipY + clipHeight ? y + h : clipY + clipHeight) - (y > clipY ? y : clipY));
        setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Writes the 96-byte record 1 of store "sn": eight bytes (portal opened, ask portal, sound,
     * vibration, finished, current level, max level, setting), then 11 best times and 11 best
     * scores as little-endian ints, 8 + 44 + 44 bytes. Failures are printed and otherwise ignored.
     */
    private static void saveRecord() {
        try {
            byte[] data = new byte[96];
            RecordStore store = RecordStore.openRecordStore("sn", true);
            int index = 0;
            data[index++] = (byte) (portalOpened ? 1 : 0);
            data[index++] = (byte) (askPortal ? 1 : 0);
            data[index++] = (byte) (soundEnabled ? 1 : 0);
            data[index++] = (byte) (vibraOn ? 1 : 0);
            data[index++] = (byte) (gameFinished ? 1 : 0);
            data[index++] = (byte) currentLevel;
            data[index++] = (byte) maxLevel;
            data[index++] = (byte) savedSetting;
            for (int i = 0; i < 11; i++) {
                data[index++] = (byte) bestTimes[i];
                data[index++] = (byte) (bestTimes[i] >> 8 & 0xff);
                data[index++] = (byte) (bestTimes[i] >> 16 & 0xff);
                data[index++] = (byte) (bestTimes[i] >> 24);
            }
            for (int i = 0; i < 11; i++) {
                data[index++] = (byte) bestScores[i];
                data[index++] = (byte) (bestScores[i] >> 8 & 0xff);
                data[index++] = (byte) (bestScores[i] >> 16 & 0xff);
                data[index++] = (byte) (bestScores[i] >> 24);
            }
            store.setRecord(1, data, 0, 96);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the layout saveRecord writes. currentLevel is read signed so -1 survives, maxLevel and
     * the setting unsigned. An empty store gets a zeroed record added, so later setRecord(1) calls
     * have a record to replace.
     */
    private static void loadRecord() {
        try {
            byte[] data = new byte[96];
            RecordStore store;
            if ((store = RecordStore.openRecordStore("sn", true)) != null && store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                int index = 0;
                portalOpened = (data[index++] & 0xff) != 0;
                askPortal = (data[index++] & 0xff) != 0;
                soundEnabled = (data[index++] & 0xff) != 0;
                vibraOn = (data[index++] & 0xff) != 0;
                gameFinished = (data[index++] & 0xff) != 0;
                currentLevel = data[index++];
                maxLevel = data[index++] & 0xff;
                savedSetting = data[index++] & 0xff;
                for (int i = 0; i < 11; i++) {
                    bestTimes[i] = (data[index++] & 0xff) + ((data[index++] & 0xff) << 8) + ((data[index++] & 0xff) << 16)
                            + ((data[index++] & 0xff) << 24);
                }
                for (int i = 0; i < 11; i++) {
                    bestScores[i] = (data[index++] & 0xff) + ((data[index++] & 0xff) << 8) + ((data[index++] & 0xff) << 16)
                            + ((data[index++] & 0xff) << 24);
                }
            } else {
                store.addRecord(data, 0, 96);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws text with the font in the given palette.
     */
    private static void drawText(int unused, int palette, String text, int x, int y, int anchor) {
        fonts[0].setPalette(palette);
        fonts[0].drawString(graphics, text, x, y, anchor);
    }

    /**
     * Two fills: the whole rectangle in the first color, then all but a 13 px band at top and
     * bottom in the second. With h 88 the middle band is 62 px high.
     */
    private static void drawPanel(int x, int y, int w, int h) {
        setColorRgb(238074);
        fillRectClipped(x, y, w, h);
        setColorRgb(-2130706433);
        fillRectClipped(x, y + 13, w, h - 13 - 13);
    }

    /**
     * Wraps text to width and pages it for a box height. Example with a 12 px line step: 9 lines
     * in height 92 give 108 / 92 = 1 page plus 1 for the remainder, and 92 / 12 = 7 lines per
     * page. Always restarts at the first page.
     */
    private static void setText(String text, int width, int height) {
        textBody = text;
        textPageCount = (textLines = fonts[0].wrapText(textBody, width))[0]
                * (fonts[0].getLineHeight() + fonts[0].getLineSpacing()) / height;
        if (textLines[0] * (fonts[0].getLineHeight() + fonts[0].getLineSpacing()) % height != 0) {
            textPageCount++;
        }
        textLinesPerPage = height / (fonts[0].getLineHeight() + fonts[0].getLineSpacing());
        textPage = 0;
        textDirty = true;
    }

    /**
     * Wraps back to page 0 after the last page.
     */
    private static void nextTextPage() {
        textDirty = true;
        if (++textPage >= textPageCount) {
            textPage = 0;
        }
    }

    /**
     * Draws a panel from y across width w with the title at y + 8 and the current page centred in
     * the panel.
     */
    private static void paintTextBox(String title, int x, int y, int w, int h) {
        int firstLine = textPage * textLinesPerPage;
        drawPanel(0, y, w, h);
        fonts[0].setPalette(4);
        fonts[0].drawString(graphics, title, w >> 1, y + 8, Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].setPalette(4);
        fonts[0].drawWrapped(graphics, textBody, textLines, w >> 1, y + (h >> 1), firstLine, textLinesPerPage, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Binds to the MIDlet and Display, makes itself current, fills the key tables (mapKey then
     * rebinds '2', '4', '6', '8' and '5'), and leaves state 1 with stateEntering set so the first
     * paint sends its enter event.
     */
    GameScreen(Object midletObject, Object displayObject) {
        super();
        instance = this;
        runState = -1;
        painting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        makeCurrent();
        softKeyMap = new Hashtable();
        (keyMap = new Hashtable()).put(new Integer(KEY_NUM0), new Integer(6));
        keyMap.put(new Integer(KEY_NUM1), new Integer(7));
        keyMap.put(new Integer(KEY_NUM2), new Integer(1));
        keyMap.put(new Integer(KEY_NUM3), new Integer(9));
        keyMap.put(new Integer(KEY_NUM4), new Integer(3));
        keyMap.put(new Integer(KEY_NUM5), new Integer(5));
        keyMap.put(new Integer(KEY_NUM6), new Integer(4));
        keyMap.put(new Integer(KEY_NUM7), new Integer(13));
        keyMap.put(new Integer(KEY_NUM8), new Integer(2));
        keyMap.put(new Integer(KEY_NUM9), new Integer(15));
        keyMap.put(new Integer(KEY_POUND), new Integer(17));
        keyMap.put(new Integer(KEY_STAR), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        softKeyMap.put(new Integer(-5), new Integer(5));
        softKeyMap.put(new Integer(-1), new Integer(1));
        softKeyMap.put(new Integer(-2), new Integer(2));
        softKeyMap.put(new Integer(-3), new Integer(3));
        softKeyMap.put(new Integer(-4), new Integer(4));
        previousFrameTime = System.currentTimeMillis();
        lastFrameTime = previousFrameTime;
        logoImage = null;
        initStep = 0;
        splashStep = 0;
        mapKey(false, KEY_NUM2, 8);
        mapKey(false, KEY_NUM4, 10);
        mapKey(false, KEY_NUM6, 12);
        mapKey(false, KEY_NUM8, 14);
        mapKey(false, KEY_NUM5, 11);
        Display.getDisplay(GloftSOUN.instance);
        nextState = -1;
        stateChanged = false;
        stateEntering = true;
        frameCount = 0;
        stateTime = 0;
        state = 1;
    }

    /**
     * Slot 42 is kept across resets. Every other slot gets a fresh empty SpriteTemplate, which
     * level loading later fills in place.
     */
    private static void resetSprites() {
        if (sprites == null) {
            sprites = new SpriteTemplate[64];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = new SpriteTemplate();
            }
        } else {
            for (int i = 0; i < sprites.length; i++) {
                if (i != 42) {
                    sprites[i] = null;
                    sprites[i] = new SpriteTemplate();
                }
            }
        }
    }

    /**
     * Drops all actors with their per-level statics and counters. The active and draw arrays are
     * replaced rather than emptied, and the pickup log restarts as three free rows.
     */
    private static void clearLevel() {
        activeActors = new Sprite[50];
        activeActorCount = 0;
        drawList = new Sprite[50];
        drawCount = 0;
        levelActors = null;
        levelActorCount = 0;
        for (int i = 0; i < dynamicActors.length; i++) {
            dynamicActors[i] = null;
        }
        dynamicActorCount = 0;
        Sprite.resetStatics();
        Car.resetStatics();
        releaseHeld();
        levelItems = 0;
        levelEvents = 0;
        pathCount = 0;
        spawnSerial = 0;
        itemCount = 0;
        hitCount = 0;
        launchCount = 0;
        boostActive = false;
        boostStartX = 0;
        boostDistance = 0;
        pickupLog = new int[][]{{-1, 0}, {-1, 0}, {-1, 0}};
    }

    /**
     * One step of leaving a level, picked by loadingStep: 1 script, level data and checkpoint; 2
     * actors; 3 sprites; 4 tile layers and tileset, then the main menu when the load leads there.
     * Other steps do nothing.
     */
    private static void unloadStep() {
        if (loadingStep == 1) {
            levelData = null;
            endScript();
            scriptData = null;
            clearCheckpoint();
            return;
        }
        if (loadingStep == 2) {
            clearLevel();
            return;
        }
        if (loadingStep == 3) {
            resetSprites();
            return;
        }
        if (loadingStep == 4) {
            SoundManager.unloadLayer(0);
            SoundManager.unloadLayer(1);
            tilesets = null;
            if (stateAfterLoading == 99) {
                if (menuSprite == null) {
                    openPack("/4");
                    menuSprite = loadSprite(1, 1, true, true);
                    closePack();
                }
                // Menu 5 opens over the main menu while the ending is pending.
                openMenu(hasProgress ? 10 : 2, 0);
                if (endingPending) {
                    openMenu(5, 0);
                }
            }
        }
    }

    /**
     * Runs every unload step in one call and leaves loadingStep at 0 for the level load that
     * follows.
     */
    private static void unloadAll() {
        loadingStep = 0;
        while (loadingStep <= 100) {
            unloadStep();
            loadingStep++;
        }
        loadingStep = 0;
    }

    static boolean usesAltTiles(int level) {
        if ((levelFlags[level] & 0x100) != 0) {
            return true;
        }
        return false;
    }

    static boolean hasSmoothCamera(int level) {
        if ((levelFlags[level] & 0x200) != 0) {
            return true;
        }
        return false;
    }

    /**
     * One step of loading currentLevel, picked by loadingStep: sprite reset and progress save,
     * tileset pack, level pack with map, collision, actors, paths and scripts, then sprites from
     * pack "/6", camera and timers. Steps 14 to 19 and from 87 on only set the idle status.
     */
    private void loadLevelStep() {
        if (loadingStep == 1) {
            resetSprites();
            // Bit 42 is set up front so that sprite 42, which resetSprites keeps and the HUD
            // draws, is reloaded at step 20 + 42 = 62. So are the effect sprites 0, 3, 21 and 35,
            // which the actor code spawns or draws in any level. parseLevel adds one bit per actor
            // type below 64.
            spriteLoadMask = 4398046511104L | 1L << 35 | 1L << 21 | 1L << 3 | 1L;
            // Reaching a level unlocks it, and the record is written at once.
            if (maxLevel < currentLevel) {
                maxLevel = currentLevel;
            }
            saveRecord();
        }
        if (loadingStep == 2) {
            goalX = -1;
            goalY = -1;
            (tilesets = new SpriteTemplate[2])[1] = new SpriteTemplate();
            return;
        }
        if (loadingStep == 3) {
            loadingStatus = "Open TileSet PACK --";
            int tileset = levelFlags[currentLevel] & 0xff;
            // Example: level 6 has flags 769, low byte 1, so the tileset pack is "/" + (7 + 1),
            // that is "/8".
            openPack("/" + (tilesetPackBase + tileset));
            return;
        }
        if (loadingStep != 4) {
            if (loadingStep == 5) {
                // Levels with flag 0x100 build image set 1 (flags 2) and select palette 1.
                tilesets[1] = loadSprite(1, usesAltTiles(currentLevel) ? 2 : 1, true, true);
                tilesets[1].setPalette(usesAltTiles(currentLevel) ? 1 : 0);
                return;
            }
            if (loadingStep == 6) {
                loadingStatus = "Close TileSet PACK --";
                closePack();
                return;
            }
            if (loadingStep == 7) {
                loadingStatus = "OPEN Level PACK --";
                // The level pack stays open through steps 8 to 11, which read entries from it;
                // level 3 uses "/12".
                openPack("/" + (levelPackBase + currentLevel));
                levelPathCount = 0;
                for (int i = 0; i < pathStarts.length; i++) {
                    pathStarts[i] = -1;
                }
            } else {
                if (loadingStep == 8) {
                    viewWidth = screenWidth;
                    viewHeight = screenHeight - 24 - 16;
                    layers = new SoundManager[3];
                    // Map layer 1 with 20 x 20 px cells, built from entries 3, 4 and 5 and the
                    // tileset.
                    SoundManager.initView(viewWidth, viewHeight, 20, 20);
                    layers[1] = new SoundManager();
                    SoundManager.initLayer(1, readEntry(3), readEntry(4), readEntry(5), tilesets[1], 1, 16, 0, 0);
                    SoundManager.setLayerPos(1, 0, 0);
                    return;
                }
                if (loadingStep == 9) {
                    collisionMap = readEntry(7);
                    mapCellsX = SoundManager.getLayerWidth(1) / 20;
                    mapCellsY = SoundManager.getLayerHeight(1) / 20;
                    // Camera limits are in pixels: a map 100 cells wide gives cameraMaxX = 2000 -
                    // 128 = 1872.
                    cameraMaxX = mapCellsX * 20 - viewWidth;
                    cameraMaxY = mapCellsY * 20 - viewHeight;
                    // The parallax layers start at the map's own size, which scrolls them with
                    // the map.
                    parallaxCellsX = mapCellsX;
                    parallaxCellsY = mapCellsY;
                    return;
                }
                if (loadingStep == 10) {
                    // The records stay in levelData for later re-parses; paths are built right
                    // after, since buildPaths needs the pathStarts filled by this parse.
                    parseLevel(levelData = readEntry(8));
                    levelPathCount = pathCount;
                    buildPaths();
                    return;
                }
                if (loadingStep == 11) {
                    // The level's scripts, which loadScript starts: byte 0 is skipped, then each
                    // script is a little-endian 2-byte length followed by its body.
                    scriptData = readEntry(9);
                    return;
                }
                if (loadingStep == 12) {
                    loadingStatus = "CLOSE Level PACK --";
                    closePack();
                    return;
                }
                if (loadingStep == 13) {
                    loadingStatus = "OPEN SPRITES PACK --";
                    openPack("/6");
                    spriteLoadId = 0;
                    return;
                }
                if (loadingStep >= 20 && loadingStep < 84) {
                    loadingStatus = "SPRITES --" + spriteLoadId;
                    // Only slots whose bit parseLevel set and whose id is below 43 are loaded;
                    // every other slot is cleared. reloadSprite loads into the SpriteTemplate
                    // object already in the slot, which resetSprites created at step 1. Actors that
                    // took that object at step 10 therefore end up drawing the loaded data.
                    if ((spriteLoadMask & 1L << spriteLoadId) != 0L && spriteLoadId < 43) {
                        System.out.println("_spr_loadingID = " + spriteLoadId);
                        sprites[spriteLoadId] = reloadSprite(sprites[spriteLoadId], spriteLoadId, 1, true, true);
                    } else {
                        sprites[spriteLoadId] = null;
                    }
                    spriteLoadId++;
                    return;
                }
                if (loadingStep == 84) {
                    loadingStatus = "CLOSE SPRITES PACK --";
                    closePack();
                    return;
                }
                if (loadingStep == 85) {
                    // The camera snaps to the hero and the actors are sorted before the first
                    // gameplay frame.
                    updateCamera(true);
                    sortActors(0);
                    return;
                }
                if (loadingStep == 86) {
                    levelFinished = false;
                    cameraLead = 0;
                    levelTime = 0L;
                    Car.clearPending();
                    // fills the arctangent table
                    atan2(0, 1);
                    resumed = false;
                    pauseRequested = false;
                    return;
                }
                loadingStatus = "load Idle";
            }
        }
    }

    /**
     * Appends while fewer than 250 level actors exist; any further actor is only reported on the
     * console.
     */
    static void addLevelActor(Sprite actor) {
        if (levelActorCount < 250) {
            levelActors[levelActorCount] = actor;
            levelActorCount++;
            return;
        }
        System.out.println("Actors number overstep MAX_LEVEL_ACTOR!");
    }

    /**
     * Appends while fewer than 10 run-time actors exist.
     */
    static void addDynamicActor(Sprite actor) {
        if (dynamicActorCount < 10) {
            dynamicActors[dynamicActorCount] = actor;
            // The pooled sprite's slot is taken until compactActors drops the removed actor.
            actorSlots[actor.poolSlot] = (byte) dynamicActorCount;
            dynamicActorCount++;
            return;
        }
        System.out.println("Actors number overstep MAX_LEVEL_Dymatic_ACTOR!");
    }

    /**
     * Capped at 49, one less than the array size.
     */
    private static void addActiveActor(Sprite actor) {
        if (activeActorCount < 49) {
            activeActors[activeActorCount] = actor;
            activeActorCount++;
            return;
        }
        System.out.println("Active Actors number overstep MAX_ACTIVE_ACTOR!");
    }

    /**
     * Marks the actor removed (0x40000) for compactActors, records its uid for checkpoint replay
     * while the list has room, and lets go of it when it is the held type 40 actor. Null does
     * nothing.
     */
    static void removeActor(Sprite actor) {
        if (actor == null) {
            return;
        }
        if (actor.uid != -1 && removedCount < removedUids.length) {
            removedUids[removedCount++] = (short) actor.uid;
        }
        actor.moveFlags |= 0x40000;
        actorsRemoved = true;
        if (actor.type == 40 && actor.state == 1 && heldActor == actor) {
            heldActor.state = 0;
            heldActor = null;
            actor.resetScrollLimits();
        }
    }

    private static void compactActors() {
        // Removed level actors are dropped and the rest moved down in order, so the x order from
        // the last sort is kept.
        if (actorsRemoved) {
            int count = 0;
            for (int i = 0; i < levelActorCount; i++) {
                if ((levelActors[i].moveFlags & 0x40000) != 0) {
                    levelActors[i] = null;
                } else {
                    if (count != i) {
                        levelActors[count] = levelActors[i];
                        levelActors[i] = null;
                    }
                    count++;
                }
            }
            levelActorCount = count;
            // Removed dynamic actors give their pool slot back, so effects keep spawning.
            count = 0;
            for (int i = 0; i < dynamicActorCount; i++) {
                Sprite actor = dynamicActors[i];
                dynamicActors[i] = null;
                if ((actor.moveFlags & 0x40000) != 0) {
                    actorSlots[actor.poolSlot] = -1;
                } else {
                    dynamicActors[count++] = actor;
                }
            }
            dynamicActorCount = count;
        }
        actorsRemoved = false;
    }

    /**
     * Each record is a count byte followed by that many little-endian shorts: type, node id, x, y,
     * z, and the rest as references. For example, a count of 6 is followed by 12 bytes and leaves
     * one reference. Types 100 and 101 add path segments instead of actors, and unknown types are
     * skipped. Actors get uids in file order, so parsing the same data again gives each actor the
     * same uid, which restoreCheckpoint relies on. z sets the actor's activity flags
     * (setStateFlags). Type 103 is the trigger of type 102 that starts or stops a script (kind 38).
     */
    private static void parseLevel(byte[] data) {
        try {
            levelActors = new Sprite[250];
            objectPool = new Sprite[40];
            actorSlots = new byte[40];
            // actorSlots uses -1 for a free slot, which is what findFreeSlot looks for.
            for (int k = 0; k < 40; ++k) {
                objectPool[k] = new Sprite();
                actorSlots[k] = -1;
            }
            objectDefs = new short[360][];
            triggers = new short[15][];
            triggerCount = 0;
            nextActorUid = 0;
            levelActorCount = 0;
            short index = 0;
            segmentData = null;
            segmentCount = 0;
            // Records are read back to back until the data ends.
            while (index < data.length) {
                int count = data[index++] & 0xff;
                short[] values = new short[count];
                for (int i = 0; i < count; i++) {
                    int low = data[index++] & 0xff;
                    values[i] = (short) (low | (data[index++] & 0xff) << 8);
                }
                short type = values[0];
                short nodeId = values[1];
                short x = values[2];
                short y = values[3];
                short flags = values[4];
                short[] refs = new short[values.length - 5];
                for (int i = 0; i < refs.length; i++) {
                    refs[i] = values[5 + i];
                }
                Sprite actor;
                create: {
                    Sprite created;
                    switch (type) {
                        case 0:
                        case 19:
                            // Types 0 and 19 build the hero as a Car; a nonzero first reference is
                            // passed to init as a flag.
                            created = Sprite.player = new Car();
                            Sprite.player.init(196608, x, y, refs[0] != 0, type);
                            break;
                        case 1:
                            created = Sprite.reinit(new Sprite(), 65537, type, x, y, refs);
                            break;
                        case 4:
                        case 39:
                            created = Sprite.reinit(new Sprite(), 65542, type, x, y, refs);
                            break;
                        case 5:
                        case 7:
                        case 8:
                            if (type == 7) {
                                goalX = x;
                                goalY = y;
                            }
                            // Types 5, 7 and 8 get kind Integer.MIN_VALUE, so they act in the
                            // second pass of updateActors.
                            created = Sprite.reinit(new Sprite(), Integer.MIN_VALUE, type, x, y, refs);
                            break;
                        case 6:
                            created = Sprite.reinit(new Sprite(), 65543, type, x, y, refs);
                            break;
                        case 12:
                            created = Sprite.reinit(new Sprite(), 44, type, x, y, refs);
                            break;
                        case 26:
                            created = Sprite.reinit(new Sprite(), 51, type, x, y, refs);
                            break;
                        case 30:
                            created = Sprite.boss = Sprite.reinit(new Sprite(), 55, type, x, y, refs);
                            // new Sprite() sets the per-aframe physics flag that pooled actors lack; the
                            // boss moves itself, and the physics step would land its dive before state
                            // 24 (which probes the floor only while falling) sees the ground.
                            created.moveFlags &= ~0x2000000;
                            break;
                        case 100:
                            {
                                // Type 100 starts a path and counts it, 101 links to one; flags
                                // are kept as unsigned 16 bits and the first reference is the next
                                // node id.
                                addSegment(new int[]{nodeId, 0, flags & 0xffff, x, y, refs[0]});
                                pathCount++;
                                actor = null;
                                break create;
                            }
                        case 101:
                            {
                                addSegment(new int[]{nodeId, 1, flags & 0xffff, x, y, refs[0]});
                                actor = null;
                                break create;
                            }
                        case 102:
                            // Types 102 and 103 get actor type -1.
                            created = Sprite.reinit(new Sprite(), 37, -1, x, y, refs);
                            break;
                        case 103:
                            created = Sprite.reinit(new Sprite(), 38, -1, x, y, refs);
                            break;
                        case 106:
                            created = Sprite.reinit(new Sprite(), 40, type, x, y, refs);
                            break;
                        default:
                            actor = null;
                            break create;
                    }
                    created.setStateFlags(flags);
                    created.nodeId = nodeId;
                    // Types below 64 take the template object in their slot and mark it for
                    // loading at step 20 + type.
                    if (type < sprites.length) {
                        created.template = sprites[type];
                        spriteLoadMask |= 1L << type;
                    }
                    actor = created;
                }
                if (actor != null) {
                    // The record is also kept in objectDefs under the uid, after two header shorts
                    // (flags and id), and the actor's spawnSlot points at it.
                    short[] def = new short[count + 2];
                    System.arraycopy(values, 0, def, 2, count);
                    def[1] = (short) nextActorUid;
                    objectDefs[nextActorUid] = def;
                    actor.spawnSlot = (short) nextActorUid;
                    actor.uid = nextActorUid++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders levelActors by fixed-point x, ascending. The search in updateActors needs this after
     * every parse, and updateActors sorts again each frame because actors move.
     */
    public static void sortActors(int mode) {
        // A swap sort: 250 actors take 250 * 249 / 2 = 31125 comparisons per call.
        for (int i = 0; i < levelActorCount - 1; i++) {
            for (int j = i; j < levelActorCount; j++) {
                if (levelActors[i].posX > levelActors[j].posX) {
                    Sprite swap = levelActors[i];
                    levelActors[i] = levelActors[j];
                    levelActors[j] = swap;
                }
            }
        }
    }

    // collision value of a cell, 2 bits per cell; outside the map counts as solid
    static int getCollision(int x, int y) {
        // Example with 100 cells across: cell (5, 2) is index 205, byte 51, shift (205 % 4) * 2 =
        // 2.
        if (x >= 0 && x < mapCellsX && y >= 0 && y < mapCellsY) {
            int cell = x + y * mapCellsX;
            try {
                int shift = cell % 4 << 1;
                return (collisionMap[cell / 4] & 3 << shift) >> shift;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 1;
    }

    /**
     * Draws the draw list in order and the map once, just before the first actor with layer above
     * -10, so layers -10 and below sit behind it. Dynamic actors are drawn after the list; when no
     * listed actor is above -10 the map is drawn last of all.
     */
    private static void paintLevel() {
        boolean layerDrawn = false;
        for (int i = 0; i < drawCount; i++) {
            Sprite actor = drawList[i];
            if (!layerDrawn && actor.layer > -10) {
                SoundManager.drawLayer(graphics, 0, 0, 1);
                layerDrawn = true;
            }
            actor.draw();
        }
        for (int i = 0; i < dynamicActorCount; i++) {
            Sprite actor;
            if (isDrawable(actor = dynamicActors[i])) {
                actor.draw();
            }
        }
        if (!layerDrawn) {
            SoundManager.drawLayer(graphics, 0, 0, 1);
        }
        // With cheat 1 on, each 20 px cell in view shows its collision value.
        if (isCheatOn(1)) {
            int left = cameraX;
            int top = cameraY;
            int firstCol = left / 20;
            int firstRow = top / 20;
            int lastCol = (left + viewWidth) / 20;
            int lastRow = (top + viewHeight) / 20;
            int cellX = firstCol * 20 - left;
            for (int col = firstCol; col <= lastCol; col++) {
                int cellY = firstRow * 20 - top;
                for (int row = firstRow; row <= lastRow; row++) {
                    int value = getCollision((cellX + cameraX) / 20, (cellY + cameraY) / 20);
                    graphics.setColor(1613039);
                    graphics.drawRect(cellX, cellY, 20, 20);
                    graphics.drawString("" + value, cellX + 6, cellY + 6, 0);
                    cellY += 20;
                }
                cellX += 20;
            }
        }
    }

    /**
     * Shifts entries first to last - 1 one place right and puts actor at first; last must be below
     * the array length.
     */
    private static void insertActor(Sprite[] actors, Sprite actor, int first, int last) {
        if (first >= 0 && first < actors.length) {
            for (int i = last; i > first; i--) {
                actors[i] = actors[i - 1];
            }
            actors[first] = actor;
        }
    }

    /**
     * Linear search of level actors, then dynamic ones, by node id; negative ids and misses give
     * null.
     */
    public static Sprite findActor(int nodeId) {
        if (nodeId < 0) {
            return null;
        }
        for (int i = 0; i < levelActorCount; i++) {
            Sprite actor;
            if ((actor = levelActors[i]) != null && actor.nodeId == nodeId) {
                return actor;
            }
        }
        for (int i = 0; i < dynamicActorCount; i++) {
            Sprite actor;
            if ((actor = dynamicActors[i]) != null && actor.nodeId == nodeId) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Inserts before the first entry with a higher layer, or the same layer and an x not above the
     * actor's. Example: with layers [0, 2], an actor on layer 1 lands between them; one on layer 0
     * with a larger x lands before the layer-0 entry.
     */
    private static void addToDrawList(Sprite actor) {
        if (drawCount >= 49) {
            System.out.println("out of index: s_actorDrawList!");
            return;
        }
        for (int i = 0; i < drawCount; i++) {
            Sprite other = drawList[i];
            if (actor.layer == other.layer ? actor.posX >= other.posX : actor.layer < other.layer) {
                insertActor(drawList, actor, i, drawCount);
                drawCount++;
                return;
            }
        }
        insertActor(drawList, actor, drawCount, drawCount);
        drawCount++;
    }

    /**
     * Whether an actor acts this frame: removed actors and those without visibility bits do not;
     * 0x40000000 forces it; otherwise it needs 0x200000 plus visibility bit 2 or 0x400000.
     */
    public static boolean isActive(Sprite actor) {
        if ((actor.moveFlags & 0x40000) != 0) {
            return false;
        }
        if (actor.visibilityFlags == 0) {
            return false;
        }
        if ((actor.moveFlags & 0x40000000) != 0) {
            return true;
        }
        if ((actor.moveFlags & 0x200000) != 0
                && ((actor.visibilityFlags & 2) != 0 || (actor.moveFlags & 0x400000) != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Same shape for drawing: 0x80000000 forces it; without 0x200000 (type 44 excepted), or
     * without both visibility bit 1 and 0x400000, only type 65547 is drawn.
     */
    private static boolean isDrawable(Sprite actor) {
        if ((actor.moveFlags & 0x40000) != 0) {
            return false;
        }
        if (actor.visibilityFlags == 0) {
            return false;
        }
        if ((actor.moveFlags & 0x80000000) != 0) {
            return true;
        }
        if ((actor.moveFlags & 0x200000) == 0 && actor.type != 44
                || (actor.visibilityFlags & 1) == 0 && (actor.moveFlags & 0x400000) == 0) {
            if (actor.type == 65547) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * One gameplay step: builds the draw and active lists from script actors, the hero, the level
     * actors near it and the dynamic actors, then runs act and advance. A finished level instead
     * pins the hero and, after 11 frames, scores the run and opens the results.
     */
    private static void updateActors() {
        if (levelFinished) {
            if (goalX != -1) {
                Sprite.player.posX = goalX << 8;
                Sprite.player.posY = goalY << 8;
            }
            Sprite.player.velocityX = 0;
            Sprite.player.velocityY = 0;
            Sprite.player.setAnimation(144, 0);
            // Rank by time over par: par 50000 and time 58000 is 8000 over, past the S limit of
            // 1000 and under 11000, so A; 21000 or more over is C.
            if (finishTimer > 10) {
                if (levelTime < levelParTimes[currentLevel] + 1000) {
                    rankText = "S";
                } else if (levelTime - levelParTimes[currentLevel] < 11000L) {
                    rankText = "A";
                } else if (levelTime - levelParTimes[currentLevel] < 21000L) {
                    rankText = "B";
                } else {
                    rankText = "C";
                }
                finishTimer = 0;
                // The level's best time and the progress are saved at once.
                if (bestTimes[currentLevel] == 0 || levelTime < bestTimes[currentLevel]) {
                    bestTimes[currentLevel] = (int) levelTime;
                }
                // currentLevel is advanced here, so the next-level action loads the following one.
                if (++currentLevel > maxLevel) {
                    maxLevel = currentLevel;
                }
                saveRecord();
                setState(99);
                openMenu(30, 0);
                return;
            }
            finishTimer++;
            return;
        }
        drawCount = 0;
        activeActorCount = 0;
        // Script actors are drawn from the draw list; with the skip flag set, the left soft key
        // runs the script to its end.
        if (scriptRunning) {
            if (scriptSkippable && isKey(32768, true)) {
                skipScript();
                clearKeys(-1);
            } else {
                for (int k = 39; k >= 0; --k) {
                    Sprite actor;
                    if ((actor = scriptActors[k]) != null) {
                        actor.updateVisibility();
                        if (isDrawable(actor)) {
                            addToDrawList(actor);
                        }
                    }
                }
            }
        }
        // search the x-sorted actors for the range around the hero; actors move (the boss crosses
        // the whole level), so the order is restored first
        sortActors(0);
        // The binary search looks for an actor within 32768 (128 px) of the hero on x, then widens
        // to the neighbours in range, giving the window first to first + count; steps caps the
        // loop at levelActorCount rounds.
        int low = 0;
        int high = levelActorCount - 1;
        int mid = levelActorCount >> 1;
        int steps = 0;
        int first = -1;
        int count = 0;
        search: do {
            steps++;
            Sprite actor;
            if ((actor = levelActors[mid]) != null) {
                if (first != -1) {
                    while (true) {
                        int actorX = actor.posX;
                        while (true) {
                            if (actorX - Sprite.player.posX > -32768) {
                                mid--;
                                count++;
                                if (mid >= 0) {
                                    if ((actor = levelActors[mid]) != null) {
                                        break;
                                    }
                                    continue;
                                }
                                mid = 0;
                            }
                            int swap = mid;
                            mid = first;
                            first = swap;
                            int foundX = levelActors[mid].posX;
                            while (foundX - Sprite.player.posX < 32768) {
                                mid++;
                                count++;
                                if (mid > levelActorCount) {
                                    count--;
                                    break;
                                }
                                Sprite next;
                                if ((next = levelActors[mid]) != null) {
                                    foundX = next.posX;
                                }
                            }
                            if (count != 0) {
                                break search;
                            }
                            continue search;
                        }
                    }
                }
                if (Sprite.player.posX - actor.posX > 32768) {
                    low = mid;
                    mid = (mid + high) / 2;
                } else if (Sprite.player.posX - actor.posX < -32768) {
                    high = mid;
                    mid = (low + high) / 2;
                } else {
                    first = mid;
                }
            } else {
                mid++;
            }
        } while (steps < levelActorCount);
        if (first < 0) {
            first = 0;
        }
        if (count < 0) {
            count = 0;
        }
        // The hero enters both lists before any level actor and is skipped in the window loop.
        addToDrawList(Sprite.player);
        addActiveActor(Sprite.player);
        for (int i = first; i < first + count; i++) {
            Sprite actor;
            if ((actor = levelActors[i]) != null && actor != Sprite.player) {
                actor.updateVisibility();
                if (isDrawable(actor)) {
                    addToDrawList(actor);
                }
                if ((actor.moveFlags & 0x40000) == 0 && isActive(actor)) {
                    addActiveActor(actor);
                }
            }
        }
        // Dynamic actors with a template get a world rectangle from the last part of their current
        // frame; overlapping the screen sets visibility bit 1, and not being removed sets bit 2.
        for (int i = 0; i < dynamicActorCount; i++) {
            Sprite actor;
            if ((actor = dynamicActors[i]) != null && actor != Sprite.player && actor.template != null) {
                SpriteTemplate sprite = actor.template;
                int animation = Math.max(actor.getAnimation(), 0);
                int frame = Math.max(actor.getFrameIndex(), 0);
                sprite.getPartRect(animation, frame,
                        actor.template.getPartCount(actor.template.getFrameId(animation, frame)) - 1,
                        Sprite.tmpRect, actor.moveFlags);
                Sprite.tmpRect[2] += Sprite.tmpRect[0];
                Sprite.tmpRect[3] += Sprite.tmpRect[1];
                Sprite.tmpRect[0] = actor.posX + (Sprite.tmpRect[0] << 8);
                Sprite.tmpRect[2] = actor.posX + (Sprite.tmpRect[2] << 8);
                Sprite.tmpRect[1] = actor.posY + (Sprite.tmpRect[1] << 8);
                Sprite.tmpRect[3] = actor.posY + (Sprite.tmpRect[3] << 8);
            }
            if (Sprite.rectsOverlap(Sprite.tmpRect, screenRect)) {
                actor.visibilityFlags |= 1;
            }
            if ((actor.moveFlags & 0x40000) == 0) {
                actor.visibilityFlags |= 2;
            }
        }
        // Actors of type Integer.MIN_VALUE update in a second pass, after every other active actor
        // has updated this frame. All active actors then tick with frameDelta, and dynamic actors
        // update and tick after that.
        for (int i = 0; i < activeActorCount; i++) {
            Sprite actor;
            if ((actor = activeActors[i]).type != Integer.MIN_VALUE) {
                actor.act();
            }
        }
        for (int i = 0; i < activeActorCount; i++) {
            Sprite actor;
            if ((actor = activeActors[i]).type == Integer.MIN_VALUE) {
                actor.act();
            }
        }
        for (int i = 0; i < activeActorCount; i++) {
            activeActors[i].advance(frameDelta);
        }
        for (int i = 0; i < dynamicActorCount; i++) {
            dynamicActors[i].act();
            dynamicActors[i].advance(frameDelta);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Pixels to move this frame toward a target that far away: over 44 moves 22, 22 to 44 moves
     * 16, 6 to 21 moves 70% plus 1 (10 gives 8), 2 to 5 moves 1, and 0 or 1 move all of it; the
     * sign follows the distance.
     */
    private static int cameraStep(int distance) {
        int sign;
        if (distance > 0) {
            sign = 1;
        } else if (distance == 0) {
            sign = 0;
        } else {
            sign = -1;
        }
        int step;
        if ((step = distance * sign) > 44) {
            step = 22;
        } else if (step >= 22) {
            step = 16;
        } else if (step >= 6) {
            step = step * 70 / 100 + 1;
        } else if (step > 1) {
            step = 1;
        }
        return step * sign;
    }

    private static void updateCamera(boolean snap) {
        // The lead is up to 26 px ahead, scaled by speed over 5120, so a speed or |vx| of 2560
        // gives 13 px. It moves 4 px per frame toward its target and snaps once within 4. The lead
        // is negated when the hero is in state 2 with a negative params[0], or otherwise when
        // moveFlags bit 0x1 (facing left) is set.
        int lead = 26;
        int heroY = Sprite.player.posY;
        grabState = 0;
        int heroX = Sprite.player.posX;
        if ((0x4020 & keysHeld) == 0) {
            sideKeyLatched = false;
        }
        int targetLead;
        if (Sprite.player.state == 2) {
            if (Sprite.player.params[0] < 0) {
                lead = -26;
            }
            targetLead = lead * Sprite.player.pathSpeed / 5120;
        } else {
            if ((Sprite.player.moveFlags & 1) != 0) {
                lead = -26;
            }
            targetLead = lead * Math.abs(Sprite.player.velocityX) / 5120;
        }
        if (cameraLead != targetLead) {
            if (cameraLead < targetLead) {
                cameraLead += 4;
            }
            if (cameraLead > targetLead) {
                cameraLead -= 4;
            }
            if (Math.abs(cameraLead - targetLead) <= 4) {
                cameraLead = targetLead;
            }
        }
        // Example: hero at 500, 300 px, no lead, 128 x 88 view: target 436, 245, which leaves the
        // hero 11 px below the middle of the view.
        int newX = (heroX >> 8) - (viewWidth >> 1) + cameraLead;
        int newY = (heroY >> 8) - (viewHeight >> 1) - (viewHeight >> 3);
        // Levels without 0x100 and 0x200, or a snap, jump straight to the target; the others ease
        // toward the clamped target with cameraStep.
        if (!usesAltTiles(currentLevel) && !hasSmoothCamera(currentLevel) || snap) {
            cameraX = newX;
            cameraY = newY;
            return;
        }
        int clampedX = clamp(newX, cameraMinX, cameraMaxX);
        cameraX += cameraStep(clampedX - cameraX);
        int clampedY = clamp(newY, cameraMinY, cameraMaxY);
        cameraY += cameraStep(clampedY - cameraY);
    }

    /**
     * While bit 0x4020 (code 5 or '5') is down, left and right presses are dropped.
     */
    protected final void keyPressed(int keyCode) {
        if ((keysDown & 0x4020) != 0 && (keyCode == -3 || keyCode == -4 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6)) {
            return;
        }
        keysDown |= getKeyBit(keyCode);
    }

    protected final void keyRepeated(int keyCode) {}

    /**
     * The released code minus KEY_NUM0 goes into a 32-slot ring read by updateCheats, so digits are
     * stored as 0 to 9. A key already seen as held is dropped from keysDown at once. A key pressed
     * and released between two frames is only marked released, so paint still sees it pressed for
     * one frame and then clears keysDown.
     */
    protected final void keyReleased(int keyCode) {
        typedDigits[typedCount] = keyCode - KEY_NUM0;
        if (keyCode == KEY_POUND) {
            codeEntered = true;
        }
        if (++typedCount >= typedDigits.length) {
            typedCount = 0;
        }
        int bit = getKeyBit(keyCode);
        if ((keysHeld & bit) != 0) {
            keysDown &= ~bit;
            return;
        }
        keysReleased |= bit;
    }

    protected final void pointerPressed(int x, int y) {
        UiFacade.handlePointer(x, y);
    }

    /**
     * A release anywhere lets go of the held pad cell or button.
     */
    protected final void pointerReleased(int x, int y) {
        UiFacade.handleRelease(x, y);
    }

    /**
     * Codes -1 to -7 are folded onto 1 to 7 first, giving 1024 for code 1 up to 65536 for code 7;
     * digits, '*' and '#' map to their own bits, 1 for '0' up to 512 for '9'; other codes give 0.
     */
    private static int getKeyBit(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case -7:
            case 7:
                return 65536;
            case -6:
            case 6:
                return 32768;
            case -5:
            case 5:
                return 16384;
            case -4:
            case 4:
                return 8192;
            case -3:
            case 3:
                return 4096;
            case -2:
            case 2:
                return 2048;
            case -1:
            case 1:
                return 1024;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * True when any key went down this frame.
     */
    public static boolean anyKeyPressed(boolean unused) {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests code against the keys held this frame, or against the keys that went down this frame
     * when held is false.
     */
    public static boolean isKey(int code, boolean held) {
        if (held) {
            if ((code & keysHeld) != 0) {
                return true;
            }
            return false;
        }
        if ((code & keysPressed) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes the bits from all three masks so a press is not seen again this frame or carried
     * into the next; -1 clears every key.
     */
    public static void clearKeys(int codes) {
        keysHeld &= ~codes;
        keysPressed &= ~codes;
        keysDown &= ~codes;
    }

    /**
     * Stores a segment row and records where each path's start row sits; past 100 rows only a
     * message is printed.
     */
    private static void addSegment(int[] segment) {
        if (segmentData == null) {
            segmentData = new int[100][];
            segmentCount = 0;
        }
        if (segment[1] == 0) {
            pathStarts[pathCount] = segmentCount;
        }
        if (segmentCount < segmentData.length) {
            segmentData[segmentCount++] = segment;
            return;
        }
        System.out.println("_segment_raw_data out of index!! ");
    }

    // turns the linked level segments into path arrays: header, points, lengths, speeds
    private static void buildPaths() {
        // First pass: next node ids become segment indices, -1 when no row has that id.
        for (int i = 0; i < segmentCount; i++) {
            if (segmentData[i][5] != -1) {
                int link = -1;
                for (int j = 0; j < segmentCount; j++) {
                    if (segmentData[j][0] == segmentData[i][5]) {
                        link = j;
                        break;
                    }
                }
                segmentData[i][5] = link;
            }
        }
        for (int path = 0; path < pathStarts.length; path++) {
            if (pathStarts[path] != -1) {
                int points = 0;
                for (int node = pathStarts[path]; segmentData[node][5] != -1; node = segmentData[node][5]) {
                    points++;
                }
                // Example: start then A, B, C gives points 3 and size 6 + 6 + 2 + 2 = 16: a header
                // with the start's flags, the segment count 2 and a bounding box, then A, B and C
                // in fixed point, two lengths, and the flags of A and B.
                int size = 6 + (points << 1) + (points - 1) + (points - 1);
                Sprite.pathData[path] = new int[size];
                int[] data;
                (data = Sprite.pathData[path])[0] = segmentData[pathStarts[path]][2];
                data[1] = points - 1;
                int index = 6;
                int node = segmentData[pathStarts[path]][5];
                for (int p = 0; p < points; p++) {
                    data[index++] = segmentData[node][3] << 8;
                    data[index++] = segmentData[node][4] << 8;
                    node = segmentData[node][5];
                }
                for (int n = segmentData[pathStarts[path]][5]; n != -1 && segmentData[n][5] != -1; n = segmentData[n][5]) {
                    int next;
                    if ((next = segmentData[n][5]) != -1) {
                        int x1 = segmentData[n][3];
                        int y1 = segmentData[n][4];
                        int x2 = segmentData[next][3];
                        int y2 = segmentData[next][4];
                        data[index++] = Sprite.approxDistance(x1 - x2, y1 - y2) << 8;
                    }
                }
                for (int n = segmentData[pathStarts[path]][5]; segmentData[n][5] != -1; n = segmentData[n][5]) {
                    data[index++] = segmentData[n][2];
                }
                data[2] = Integer.MAX_VALUE;
                data[3] = Integer.MAX_VALUE;
                data[4] = 0;
                data[5] = 0;
                int segments = Sprite.getPathSize(path);
                for (int k = 6; k < (segments << 1) + 2 + 6; k += 2) {
                    int x = data[k];
                    int y = data[k + 1];
                    if (x < data[2]) {
                        data[2] = x;
                    }
                    if (x > data[4]) {
                        data[4] = x;
                    }
                    if (y < data[3]) {
                        data[3] = y;
                    }
                    if (y > data[5]) {
                        data[5] = y;
                    }
                }
                // The box is padded by 9216, that is 36 px, on every side.
                data[2] -= 9216;
                data[4] += 9216;
                data[3] -= 9216;
                data[5] += 9216;
            }
        }
        segmentData = null;
        segmentCount = 0;
    }

    private static void updateCheats() {
        // On a '#' release the digits typed before it become typedCode, the '#' excluded; "9",
        // "9", '#' gives "99", which toggles cheat 2. The match is tested every frame and clears
        // the code.
        if (codeEntered) {
            typedCode = "";
            for (int i = 0; i < typedCount - 1; i++) {
                typedCode = typedCode + Integer.toString(typedDigits[i]);
            }
            typedCount = 0;
            codeEntered = false;
        }
        for (int i = 0; i < cheatCodes.length; i++) {
            if (typedCode.equals(cheatCodes[i])) {
                cheatFlags ^= 1 << i;
                typedCode = "";
            }
        }
        if (isCheatOn(2)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, 24);
            graphics.setColor(16711680);
            int delta = Math.max(1, frameDelta);
            // Rounded frame rate: delta 66 gives 1000 / 66 = 15 with remainder 10, below 33, so
            // 15.
            graphics.drawString("fps: " + (1000 / delta + (1000 % delta >= delta / 2 ? 1 : 0)), 2, 2, 0);
        }
        if (isCheatOn(3)) {
            long total = Runtime.getRuntime().totalMemory() / 1024L;
            long free = Runtime.getRuntime().freeMemory() / 1024L;
            graphics.drawString("U:" + (total - free) + " T:" + total + " F:" + free, viewWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static final boolean isCheatOn(int cheat) {
        if ((cheatFlags & 1 << cheat) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the player is saved, and it is matched later by uid, which replaces the first entry of
     * its saved state. Passing -1 for either coordinate keeps the player's own position.
     * savedCamera holds flags, camera x and y, checkpoint x and y, min x, max x, min y and max y,
     * in that order.
     */
    public static void saveCheckpoint(int x, int y) {
        savedLevel = currentLevel;
        savedActorCount = 0;
        savedActorStates = new int[250][];
        for (int i = 0; i < levelActorCount; i++) {
            if (levelActors[i] == Sprite.player) {
                savedActorStates[savedActorCount] = levelActors[i].saveState();
                savedActorStates[savedActorCount][0] = levelActors[i].uid;
                if (x != -1 && y != -1) {
                    savedActorStates[savedActorCount][1] = x;
                    savedActorStates[savedActorCount][2] = y;
                }
                savedActorCount++;
            }
        }
        for (int i = 0; i < removedCount; i++) {
            savedRemoved[i] = removedUids[i];
        }
        savedRemovedCount = removedCount;
        savedCamera = null;
        (savedCamera = new int[9])[0] = checkpointFlags;
        savedCamera[1] = cameraX;
        savedCamera[2] = cameraY;
        savedCamera[3] = checkpointX;
        savedCamera[4] = checkpointY;
        savedCamera[6] = cameraMaxX;
        savedCamera[8] = cameraMaxY;
        savedCamera[5] = cameraMinX;
        savedCamera[7] = cameraMinY;
    }

    /**
     * Drops the saved checkpoint and the removed-uid list.
     */
    private static void clearCheckpoint() {
        savedActorStates = null;
        removedCount = 0;
        savedActorCount = 0;
        savedRemovedCount = 0;
        savedCamera = null;
    }

    /**
     * Lets go of the held actor, resetting its state and scroll limits.
     */
    static void releaseHeld() {
        if (heldActor != null) {
            heldActor.state = 0;
            heldActor.resetScrollLimits();
            heldActor = null;
        }
        grabState = 0;
    }

    /**
     * Rebuilds the level from levelData, then, when the checkpoint belongs to this level, loads
     * the saved hero state by uid with its motion zeroed, removes the actors removed before the
     * checkpoint and restores camera and limits. One actor update and a camera snap follow so the
     * next frame shows the result.
     */
    static void restoreCheckpoint() {
        releaseHeld();
        pathCount = 0;
        for (int i = 0; i < dynamicActors.length; i++) {
            dynamicActors[i] = null;
        }
        dynamicActorCount = 0;
        if (Sprite.followers != null) {
            for (int i = 0; i < Sprite.followers.length; i++) {
                Sprite.followers[i] = null;
            }
        }
        Sprite.followers = null;
        parseLevel(levelData);
        sortActors(0);
        if (savedLevel == currentLevel && savedActorStates != null) {
            for (int i = 0; i < savedRemovedCount; i++) {
                removedUids[i] = savedRemoved[i];
            }
            removedCount = savedRemovedCount;
            for (int i = 0; i < levelActorCount; i++) {
                int saved = 0;
                while (saved < savedActorCount) {
                    if (savedActorStates[saved][0] != levelActors[i].uid) {
                        saved++;
                        continue;
                    }
                    levelActors[i].loadState(savedActorStates[saved]);
                    if (levelActors[i] == Sprite.player) {
                        levelActors[i].state = 0;
                        levelActors[i].frame = 0;
                        levelActors[i].velocityX = 0;
                        levelActors[i].velocityY = 0;
                    }
                    break;
                }
                for (int removed = 0; removed < removedCount; removed++) {
                    if (removedUids[removed] == levelActors[i].uid) {
                        removeActor(levelActors[i]);
                        break;
                    }
                }
            }
            // removeActor recorded those uids again; the saved list already holds them.
            removedCount = savedRemovedCount;
            checkpointFlags = savedCamera[0];
            cameraX = savedCamera[1];
            cameraY = savedCamera[2];
            checkpointX = savedCamera[3];
            checkpointY = savedCamera[4];
            cameraMaxX = savedCamera[6];
            cameraMaxY = savedCamera[8];
            cameraMinX = savedCamera[5];
            cameraMinY = savedCamera[7];
        }
        updateActors();
        Car.clearPending();
        updateCamera(true);
        hudTopDirty = true;
        hudBottomDirty = true;
    }

    /**
     * Mode 0 retries the level from its start and mode 1 restores the last checkpoint. A running
     * script is first run to its end.
     */
    static void restartLevel(int mode) {
        if (scriptRunning) {
            skipScript();
        }
        if (mode == 0) {
            // Mode 0 drops the checkpoint and re-parses the level with the clock at zero, then
            // re-enters gameplay.
            clearCheckpoint();
            releaseHeld();
            pathCount = 0;
            levelTime = 0L;
            for (int i = 0; i < dynamicActors.length; i++) {
                dynamicActors[i] = null;
            }
            dynamicActorCount = 0;
            Sprite.resetStatics();
            parseLevel(levelData);
            sortActors(0);
            updateActors();
            Car.clearPending();
            updateCamera(true);
            hudTopDirty = true;
            hudBottomDirty = true;
            setState(13);
        } else if (mode == 1) {
            restoreCheckpoint();
        }
    }

    /**
     * First pool slot whose actorSlots entry is -1, or -1 when all 40 are taken.
     */
    static byte findFreeSlot() {
        for (byte slot = 0; slot < actorSlots.length; ++slot) {
            if (actorSlots[slot] == -1) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Index of the first live rectangle containing the actor's position, or -1.
     */
    static final int findMatchRect(Sprite actor) {
        for (int k = 0; k < matchCount; ++k) {
            if (Sprite.isInRangeOf(actor.posX, actor.posY, matchRects[k])) {
                return k;
            }
        }

        return -1;
    }

    static boolean usesTileset1(int level) {
        if ((levelFlags[level] & 255) == 1) {
            return true;
        }
        return false;
    }

    static boolean usesTileset2(int level) {
        if ((levelFlags[level] & 255) == 2) {
            return true;
        }
        return false;
    }

    /**
     * The defeat bonus: one more on the player's counter, capped at 999 like the pickups.
     */
    static void addDefeatBonus() {
        if (++Sprite.player.params[13] > 999) {
            Sprite.player.params[13] = 999;
        }
        hudLeftDirty = true;
    }

    /**
     * Adds a {kind, ms} row to the pickup log. The log is rebuilt as exactly three rows: used
     * rows, whose first value is not -1, are kept in order and the rest are free. When the log is
     * full, the oldest row is dropped.
     */
    static void logPickup(int kind, int ms) {
        int[][] log = {{-1, 0}, {-1, 0}, {-1, 0}};
        int count = 0;
        for (int i = 0; i < pickupLog.length; i++) {
            if (pickupLog[i][0] != -1) {
                log[count] = pickupLog[i];
                count++;
            }
        }
        pickupLog = log;
        if (count == pickupLog.length) {
            int dest = 0;
            for (int i = 1; i < pickupLog.length; i++) {
                log[dest] = pickupLog[i];
                dest++;
            }
            log[dest] = new int[2];
            log[dest][0] = kind;
            log[dest][1] = ms;
            pickupLog = log;
        } else {
            pickupLog[count][0] = kind;
            pickupLog[count][1] = ms;
        }
    }

    public static void startShake(int amplitudeX, int amplitudeY, int frames) {
        shakeElapsed = 0;
        // shakeDuration is in time units: frames times frameDelta.
        shakeDuration = frames * frameDelta;
        shakeAmplitudeX = amplitudeX;
        shakeAmplitudeY = amplitudeY;
    }

    /**
     * Example: with scripts of lengths 10 and 6, script 0's body runs from 3 to 12; for index 1
     * the cursor moves to 13, reads 6, and the body runs from 15 with scriptEnd 21. A negative
     * index sets scriptRunning but only clears the pan and returns false.
     */
    static boolean loadScript(int index) {
        if (!scriptRunning) {
            scriptRunning = true;
            stopScripts = false;
        }

        if (index < 0) {
            scriptIndex = -1;
            scriptCamTargetX = 0;
            scriptCamTargetY = 0;
            scriptCamFrames = 0;
            return false;
        } else {
            // scripts are stored back to back, each prefixed by its length
            scriptIndex = 0;
            scriptCursor = 1;
            scriptEnd = getShort(scriptData, scriptCursor);

            while (scriptIndex < index) {
                ++scriptIndex;
                scriptCursor += 2 + scriptEnd;
                scriptEnd = getShort(scriptData, scriptCursor);
            }

            scriptCursor += 2;
            scriptEnd += scriptCursor;
            scriptPos = scriptCursor;
            scriptSteps = 0;
            scriptWait = 0;
            scriptCamTargetX = 0;
            scriptCamTargetY = 0;
            scriptCamFrames = 0;
            // Every script gets fresh actor and variable tables, and endScript drops them.
            scriptActors = new Sprite[40];
            scriptVars = new int[32];
            scriptCamX = cameraX << 8;
            scriptCamY = cameraY << 8;
            scriptSkippable = false;
            return true;
        }
    }

    /**
     * Also clears checkpointFlags.
     */
    static void endScript() {
        if (scriptRunning) {
            scriptRunning = false;
            scriptActors = null;
            scriptVars = null;
            scriptSkippable = false;
            checkpointFlags = 0;
        }

    }

    private static void skipScript() {
        stopScripts = true;

        // This fast-forwards the script: it runs commands and ticks script actors until the script
        // reaches its end or a pass runs no command. With stopScripts set, animation-end waits and
        // message waits pass through, so each pass can make progress. Afterwards any boss sprite
        // is destroyed and the script state is released.
        do {
            hudBottomDirty = true;
            hudTopDirty = true;
            runScript();

            // runScript ends a script that has reached its end, which drops scriptActors.
            for (int k = 39; scriptRunning && k >= 0; --k) {
                Sprite actor;
                if ((actor = scriptActors[k]) != null) {
                    actor.advance(frameDelta);
                }
            }
        } while (scriptPos < scriptEnd && scriptSteps != 0);

        if (stopScripts && bossObj != null) {
            removeActor(bossObj);
            bossObj = null;
        }

        endScript();
    }

    /**
     * One frame of the running script: end check, pan easing, script actor movement, then commands
     * until a wait, a rewind or the end.
     */
    static void runScript() {
        if (scriptPos == scriptEnd && scriptWait == 0) {
            endScript();
            return;
        }

        if (scriptCamFrames > 0) {
            // Each frame covers 1 / frames of what is left, so it lands on the target: from 0 to
            // 400 in 4 frames gives 100, 200, 300, 400.
            scriptCamX = ((scriptCamFrames - 1) * scriptCamX + scriptCamTargetX) / scriptCamFrames;
            scriptCamY = ((scriptCamFrames - 1) * scriptCamY + scriptCamTargetY) / scriptCamFrames;
            --scriptCamFrames;
        }

        for (int k = 0; k < 40; ++k) {
            Sprite actor;
            // Flag 0x20000000 freezes a script actor. params[0] and params[1] hold a per-frame move in
            // sub-pixel units, set by command 31.
            if ((actor = scriptActors[k]) != null && (actor.moveFlags & 0x20000000) == 0) {
                actor.advance(frameDelta);
                if (actor.params != null && (actor.params[0] != 0 || actor.params[1] != 0)) {
                    actor.posX += actor.params[0];
                    actor.posY += actor.params[1];
                    actor.computeBounds();
                }

                if ((actor.moveFlags & 0x8000000) != 0) {
                    if (actor.animationEnded) {
                        actor.reset();
                        actor.velocityX = 0;
                        actor.velocityY = 0;
                    }
                }
            }
        }

        // each command is an opcode byte followed by its operands
        do {
            // A command 43/26 wait refills while a message is shown, so the script holds until the
            // message closes; then both flags clear.
            if (waitActive && scriptWait <= 0 && msgActive && !stopScripts) {
                scriptWait = waitReload;
            }

            // A command 42 or 43/26 wait uses up this frame.
            if (scriptWait > 0) {
                --scriptWait;
                return;
            }

            if (waitActive) {
                waitActive = false;
                msgActive = false;
            }

            if (scriptPos >= scriptEnd) {
                return;
            }

            int opStart = scriptPos;
            // Operands follow the opcode, multi-byte ones little-endian. Example: 30, slot, x low,
            // x high, y low, y high moves a script actor to x, y in pixels.
            byte op = scriptData[scriptPos++];
            ++scriptSteps;
            switch (op) {
                // Pan to map pixels x, y over frames; 0 frames jumps there.
                case 11: {
                    short x = getShort(scriptData, scriptPos);
                    scriptPos += 2;
                    short y = getShort(scriptData, scriptPos);
                    scriptPos += 2;
                    int frames = scriptData[scriptPos++] & 255;
                    scriptCamTargetX = x << 8;
                    scriptCamTargetY = y << 8;
                    if (frames == 0) {
                        scriptCamX = scriptCamTargetX;
                        scriptCamY = scriptCamTargetY;
                    }

                    scriptCamFrames = frames;
                    break;
                }
                // Spawn in slot: slot, a skipped byte, kind, x, y, arg.
                case 21: {
                    int slot = scriptData[scriptPos++] & 255;
                    ++scriptPos;
                    int kind = scriptData[scriptPos++] & 255;
                    short x = getShort(scriptData, scriptPos);
                    scriptPos += 2;
                    short y = getShort(scriptData, scriptPos);
                    scriptPos += 2;
                    int arg = scriptData[scriptPos++] & 255;
                    scriptActors[slot] = new Sprite(kind, x, y, arg);
                    break;
                }
                case 22: {
                    int slot = scriptData[scriptPos++] & 255;
                    scriptActors[slot] = null;
                    break;
                }
                // Set (23) or clear (24) moveFlags bits with a 32-bit mask.
                case 23: {
                    int slot = scriptData[scriptPos++] & 255;
                    int mask = getInt(scriptData, scriptPos);
                    scriptPos += 4;
                    scriptActors[slot].moveFlags |= mask;
                    break;
                }
                case 24: {
                    int slot = scriptData[scriptPos++] & 255;
                    int mask = getInt(scriptData, scriptPos);
                    scriptPos += 4;
                    scriptActors[slot].moveFlags &= ~mask;
                    break;
                }
                // Both bytes 255 set frameTimer to 0 and keep the animation; otherwise animation
                // and frame are set and frameTimer becomes -1.
                case 25: {
                    int slot = scriptData[scriptPos++] & 255;
                    int anim;
                    if ((anim = scriptData[scriptPos++] & 255) == 255) {
                        anim = -1;
                    }

                    int frameIndex;
                    if ((frameIndex = scriptData[scriptPos++] & 255) == 255) {
                        frameIndex = -1;
                    }

                    if (anim < 0 && frameIndex < 0) {
                        scriptActors[slot].frameTimer = 0;
                        break;
                    }

                    scriptActors[slot].setAnimation(anim, 0);
                    scriptActors[slot].setFrameIndex(frameIndex);
                    scriptActors[slot].frameTimer = -1;
                    break;
                }
                case 26: {
                    int slot = scriptData[scriptPos++] & 255;
                    int anim = scriptData[scriptPos++] & 255;
                    scriptActors[slot].setAnimation(anim, 0);
                    break;
                }
                // Animation base plus a script variable, so one script can choose among
                // animations.
                case 27: {
                    int slot = scriptData[scriptPos++] & 255;
                    int baseAnim = scriptData[scriptPos++] & 255;
                    int varIndex = scriptData[scriptPos++] & 255;
                    scriptActors[slot].setAnimation(baseAnim + scriptVars[varIndex], 0);
                    break;
                }
                case 29: {
                    int slot = scriptData[scriptPos++] & 255;
                    scriptActors[slot].reset();
                    break;
                }
                case 30: {
                    int slot = scriptData[scriptPos++] & 255;
                    short x = getShort(scriptData, scriptPos);
                    scriptPos += 2;
                    short y = getShort(scriptData, scriptPos);
                    scriptPos += 2;
                    scriptActors[slot].posX = x << 8;
                    scriptActors[slot].posY = y << 8;
                    break;
                }
                // Per-frame move in pixels, stored in fixed point and applied by the loop at the
                // top of runScript.
                case 31: {
                    int slot = scriptData[scriptPos++] & 255;
                    short moveX = getShort(scriptData, scriptPos);
                    scriptPos += 2;
                    short moveY = getShort(scriptData, scriptPos);
                    scriptPos += 2;
                    if (scriptActors[slot].params == null) {
                        scriptActors[slot].params = new int[2];
                    }

                    scriptActors[slot].params[0] = moveX << 8;
                    scriptActors[slot].params[1] = moveY << 8;
                    break;
                }
                case 33: {
                    int slot = scriptData[scriptPos++] & 255;
                    int value = scriptData[scriptPos++] & 255;
                    scriptActors[slot].frame = value;
                    break;
                }
                case 41: {
                    // wait until the actor's animation has run to its end
                    int slot = scriptData[scriptPos++] & 255;
                    if (!scriptActors[slot].animationEnded && !stopScripts) {
                        // Rewinding to opStart and undoing the step count makes this command
                        // repeat next frame. skipScript depends on scriptSteps staying 0 to stop
                        // fast-forwarding when nothing ran. With stopScripts set, the wait passes
                        // straight through.
                        scriptPos = opStart;
                        --scriptSteps;
                        return;
                    }
                    break;
                }
                case 42:
                    // Wait the given number of frames.
                    scriptWait = scriptData[scriptPos++] & 255;
                    break;
                // Game commands, a command byte and a value byte: 0 hero control, 4 effects, 3 and
                // 6 activate or deactivate the actor with that node id, 7 remove it, 12 to 14
                // fades, 2 checkpoint flags, 10 and 21 move hero or boss to a script actor, 19
                // skippable, 18 and 23 hero params, 20 HUD, 22 shake, 24, 25 and 31 messages, 26
                // wait, 27 boss reply.
                case 43: {
                    int command = scriptData[scriptPos++] & 255;
                    int value = scriptData[scriptPos++] & 255;
                    if (command == 0) {
                        switch (value) {
                            case 0:
                                Car.pendingX = 0;
                                Car.pendingY = 0;
                                // continue re-tests the loop condition, so the next command runs
                                // in this frame, as after break.
                                continue;
                            case 1:
                                Car.pendingX = 294910;
                                Car.pendingY = -1;
                                clearKeys(-1);
                                Sprite.player.setFlipX(true);
                                continue;
                            case 2:
                                Sprite.player.moveFlags &= ~0x800000;
                                continue;
                            case 3:
                                Sprite.player.moveFlags |= 0x800000;
                                Sprite.player.velocityX = 0;
                                Sprite.player.velocityY = 0;
                                continue;
                            case 4:
                                Car.pendingX = 0;
                                Sprite.player.moveFlags &= ~0x800000;
                                continue;
                            case 5:
                                Sprite.player.params[10] = 1;
                                continue;
                            case 6:
                                Sprite.player.params[10] = 0;
                                continue;
                            default:
                                continue;
                        }
                    }

                    if (command == 4) {
                        switch (value) {
                            case 0:
                                effectKind = 0;
                                effectB = 0;
                                effectA = 0;
                                continue;
                            case 1:
                                effectB = 70;
                                effectKind = 1;
                                effectA = 70;
                                continue;
                            case 2:
                                effectB = 70;
                                effectKind = 2;
                                continue;
                            case 3:
                                effectB = 70;
                                effectKind = 3;
                                continue;
                            case 4:
                                effectB = 20;
                                effectKind = 4;
                                effectA = 20;
                                continue;
                            case 5:
                                effectB = 20;
                                effectKind = 5;
                                continue;
                            case 6:
                                effectB = 20;
                                effectKind = 3;
                                continue;
                            default:
                                continue;
                        }
                    }

                    if (command == 3) {
                        setCommands(-1, -1, true);
                        hudTopDirty = true;
                        hudBottomDirty = true;
                        Sprite target;
                        if ((target = findActor(value)) != null) {
                            target.activate();
                        }
                        break;
                    }

                    if (command == 6) {
                        Sprite target;
                        if ((target = findActor(value)) != null) {
                            target.deactivate();
                        }
                        break;
                    }

                    if (command == 12) {
                        fadeState = 1;
                        fadeTimer = 80;
                        break;
                    }

                    if (command == 13) {
                        fadeState = 3;
                        break;
                    }

                    if (command == 14) {
                        fadeState = 2;
                        break;
                    }

                    if (command == 2) {
                        checkpointFlags = value;
                        cameraLead = 0;
                        hudBottomDirty = true;
                        hudTopDirty = true;
                        break;
                    }

                    if (command == 10) {
                        Sprite.player.posX = scriptActors[value].posX;
                        Sprite.player.posY = scriptActors[value].posY;
                        break;
                    }

                    if (command == 21) {
                        Sprite.boss.posX = scriptActors[value].posX;
                        Sprite.boss.posY = scriptActors[value].posY;
                        Sprite.boss.state = 13;
                        Sprite.boss.params[10] = 1;
                        break;
                    }

                    // Value 1 lets the left soft key skip the script and gives the left command
                    // label string 154.
                    if (command == 19) {
                        if (value == 0) {
                            scriptSkippable = false;
                            setCommands(-1, -1, true);
                            break;
                        }

                        if (value == 1) {
                            scriptSkippable = true;
                            setCommands(-1, 154, true);
                        }
                        break;
                    }

                    if (command == 18) {
                        if (value == 0) {
                            Sprite.player.params[19] = 1;
                            break;
                        }

                        if (value == 1) {
                            Sprite.player.params[19] = 0;
                        }
                        break;
                    }

                    if (command == 7) {
                        Sprite target;
                        if ((target = findActor(value)) != null) {
                            removeActor(target);
                        }
                        break;
                    }

                    if (command == 20) {
                        if (value == 0) {
                            hudDirty = false;
                            break;
                        }

                        if (value == 1) {
                            hudTopDirty = true;
                            hudBottomDirty = true;
                            hudDirty = true;
                        }
                        break;
                    }

                    if (command == 22) {
                        // Vertical shake of 3 px for value frames.
                        startShake(0, 3, value);
                        break;
                    }

                    if (command == 23) {
                        Sprite.player.params[30] = value;
                        break;
                    }

                    if (command == 24) {
                        // Message spoken by script actor 1 (24), script actor 2 (25) or the boss
                        // sprite (31).
                        showDialog(1, value);
                        break;
                    }

                    if (command == 25) {
                        showDialog(2, value);
                        break;
                    }

                    if (command == 31) {
                        showDialog(3, value);
                        break;
                    }

                    if (command == 26) {
                        scriptWait = value;
                        waitReload = value;
                        waitActive = true;
                        break;
                    }

                    if (command == 27) {
                        // With the boss sprite present its velocity reverses and the message
                        // closes at once while a reloading wait holds the script; without it any
                        // message is closed.
                        if (bossObj != null) {
                            msgDone = true;
                            bossObj.velocityX = -bossObj.velocityX;
                            bossObj.velocityY = -bossObj.velocityY;
                            bossBlinkTimer = 0;
                            scriptWait = waitReload;
                            waitActive = true;
                            msgActive = true;
                            break;
                        }

                        msgActive = false;
                    }
                    break;
                }
                case 46: {
                    // Sets script variable varIndex to value.
                    int varIndex = scriptData[scriptPos++] & 255;
                    int value = scriptData[scriptPos++] & 255;
                    scriptVars[varIndex] = value;
                    break;
                }
                default:
                    break;
            }
        } while (scriptPos != scriptEnd);
    }

    /**
     * Starts a message: places it at the speaker in view coordinates, 48 px further left past x
     * 120, with a slide step of 1/7 toward 0, 0, and wraps the text to the screen width less 10.
     * Target 3 first creates the boss sprite 20 px above the hero moving up and right, or sets
     * bossBlinkTimer to 16 when it exists.
     */
    private static void showDialog(int target, int textId) {
        msgTarget = target;
        msgTextId = textId;
        msgActive = true;
        msgDone = false;
        if (msgTarget < 3 && scriptActors[msgTarget] != null) {
            msgX = (scriptActors[msgTarget].posX >> 8) - SoundManager.getLayerX(1);
            msgY = (scriptActors[msgTarget].posY >> 8) - (SoundManager.getLayerY(1) - clipY) - 7;
            if (msgX > 120) {
                msgX -= 48;
            }
        } else if (msgTarget == 3) {
            if (bossObj == null) {
                (bossObj = Sprite.create(68, 41, Sprite.player.posX >> 8, (Sprite.player.posY >> 8) - 20, null)).velocityX = 512;
                bossObj.velocityY = -512;
                bossObj.layer = Sprite.player.layer;
                bossObj.moveFlags |= 0xc0000000;
                bossObj.setAnimation(1, 6);
                bossBlinkTimer = 0;
            } else {
                bossBlinkTimer = 16;
            }

            msgX = (bossObj.posX >> 8) - SoundManager.getLayerX(1);
            msgY = (bossObj.posY >> 8) - (SoundManager.getLayerY(1) - clipY) - 7;
            if (msgX > 120) {
                msgX -= 48;
            }
        }

        // Example: msgX 70 gives a step of -10.
        msgDX = (0 - msgX) / 7;
        msgDY = (0 - msgY) / 7;
        msgSteps = 48;
        msgSpeed = 7;
        int value = msgTextId;
        // The speaker label defaults to string 217. Target 1 with Car.powerUps bit 0 uses 218, target
        // 2 uses 220 and target 3 uses 219.
        String text = new StringBuffer().append("\\4").append(getString(217)).append(" \\1").append(getString(value)).toString();
        if (msgTarget == 1 && (Car.powerUps & 1) != 0) {
            text = new StringBuffer().append("\\4").append(getString(218)).append(" \\1").append(getString(value)).toString();
        } else if (msgTarget == 2) {
            text = new StringBuffer().append("\\4").append(getString(220)).append(" \\1").append(getString(value)).toString();
        } else if (msgTarget == 3) {
            text = new StringBuffer().append("\\4").append(getString(219)).append(" \\1").append(getString(value)).toString();
        }

        msgText = text;
        msgLines = fonts[0].wrapText(msgText, screenWidth - 10);
        // two lines per page; 5 lines give 3 pages, the last holding one line
        msgPage = 0;
        msgPageCount = (msgLines[0] >> 1) + (msgLines[0] & 1);
    }

    /**
     * Draws the shown page of a script dialog, two lines, in a box at the bottom of the play area.
     */
    private static void paintDialog() {
        int lineStep = fonts[0].getLineHeight() + fonts[0].getLineSpacing();
        int height = (lineStep << 1) + 8;
        int top = viewHeight - height - 2;
        graphics.setColor(0);
        graphics.fillRect(3, top + 1, viewWidth - 6, height - 2);
        drawRoundedBox(graphics, 2, top, viewWidth - 5, height, 16777215);
        fonts[0].setPalette(0);
        fonts[0].drawWrapped(graphics, msgText, msgLines, viewWidth >> 1, top + (height >> 1), msgPage << 1, 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Each row spans x + inset to x + width - inset, with insets 5, 3, 2, 1, 1 on the five rows at
     * each end and 0 between, which rounds the corners; the previous color is restored.
     */
    public static void drawRoundedBox(Graphics graphics, int x, int y, int width, int height, int color) {
        int savedColor = graphics.getColor();

        for (int row = 0; row < height; ++row) {
            int inset = 0;
            if (row == 0 || row == height - 1) {
                inset = 5;
            }

            if (row == 1 || row == height - 2) {
                inset = 3;
            }

            if (row == 2 || row == height - 3) {
                inset = 2;
            }

            if (row == 3 || row == height - 4) {
                inset = 1;
            }

            if (row == 4 || row == height - 5) {
                inset = 1;
            }

            if (row == 0) {
                graphics.setColor(color);
                graphics.drawLine(x + inset, y, x + width - inset, y);
            } else if (row == height - 1) {
                graphics.setColor(color);
                graphics.drawLine(x + inset, y + row, x + width - inset, y + row);
            } else {
                graphics.setColor(color);
                graphics.drawLine(x + inset, y + row, x + inset + 1, y + row);
                graphics.drawLine(x + inset + 2, y + row, x + width - inset - 2, y + row);
                graphics.setColor(color);
                graphics.drawLine(x + width - inset - 1, y + row, x + width - inset, y + row);
            }
        }

        graphics.setColor(savedColor);
    }

    /**
     * Minutes and zero-padded seconds: 65000 ms gives 1:05 and 599000 gives 9:59.
     */
    private static String formatTime(long millis) {
        long minutes = millis / 1000L / 60L;
        long seconds;
        String secondsText;
        if ((seconds = millis / 1000L - minutes * 60L) < 10L) {
            secondsText = "0" + seconds;
        } else {
            secondsText = "" + seconds;
        }
        return minutes + ":" + secondsText;
    }

    /**
     * Opens game-over menu 31, with the menu state taking over at the end of this frame.
     */
    static void showGameOver() {
        setState(99);
        openMenu(31, 0);
    }

    /**
     * Loads the 20 sound entries from pack "/3" (all WAV, type 1 for SoundManager) and sets up
     * SoundManager's queue with them for the actors' ids. currentSound is reset because no clip is
     * playing yet.
     */
    private static void loadSounds() {
        openPack("/3");
        try {
            if (soundData == null) {
                soundData = new byte[20][];
            }
            int[] types = new int[20];
            for (int i = 0; i < 20; i++) {
                soundData[i] = readEntry(i);
                types[i] = 1;
            }
            SoundManager.initSound(soundData, types);
            currentSound = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        closePack();
    }

    /**
     * Starts music clip sound unless it is -1, sound is off, it is id 0 already playing, or the
     * current clip's length has not passed. Otherwise the current clip stops, a new AudioClip is
     * built from the sound's raw data and played, and currentSound takes the requested id.
     */
    public static void playSound(int sound) {
        requestedSound = sound;
        if (sound == -1) {
            return;
        }
        if (!soundEnabled) {
            return;
        }
        if (sound == currentSound && currentSound == 0) {
            return;
        }
        if (currentSound != -1 && frameTime - soundStartTime < soundDurations[currentSound]) {
            return;
        }
        stopSound();
        if (sound == currentSound) {
            if (audioClip != null) {
                try {
                    audioClip.play(1, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                soundStartTime = System.currentTimeMillis();
                return;
            }
            return;
        }
        if (audioClip == null) {
            try {
                audioClip = new AudioClip(1, soundData[sound], 0, soundData[sound].length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (audioClip != null && requestedSound >= 0) {
            try {
                audioClip.play(1, 3);
                soundStartTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("play sound " + requestedSound);
            currentSound = requestedSound;
        }
    }

    /**
     * Queues soundId on a SoundManager channel after stopping everything queued; lastSoundId
     * records it.
     */
    static void playSound(int channel, int soundId, boolean loop) {
        if (soundId == -1) {
            return;
        }

        if (soundEnabled) {
            try {
                SoundManager.stopAll();
                // The loop flag is inverted into enqueue's last argument: loop true passes 0.
                int loopMode = loop ? 0 : 1;
                if (soundId >= 0) {
                    SoundManager.enqueue(channel, 3, soundId, soundId, 100, loopMode);
                }

                lastSoundId = soundId;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and drops the clip; soundStartTime moves just past the frame time.
     */
    private static void stopSound() {
        if (audioClip != null && currentSound >= 0) {
            try {
                audioClip.stop();
                audioClip = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentSound = -1;
            soundStartTime = frameTime + 1L;
        }
    }

    /**
     * Runs once: fixes the logical screen at 128 x 128, adds touch controls when the device
     * reports pointer events, seeds random and starts the frame loop.
     */
    protected final void startLoop() {
        if (runState >= 0) {
            return;
        }
        screenWidth = 128;
        screenHeight = 128;
        // The touch controls use fixed 240 x 320 coordinates: the game above, the pad centred at
        // 50, 270 below it, the soft keys under their labels and '5' to the right of the pad.
        if (hasPointerEvents()) {
            UiFacade.setListener(this);
            UiFacade.show(50, 270, 1);
            UiFacade.addItem(21, 150, true, 1, -6);
            UiFacade.addItem(107, 150, true, 2, -7);
            UiFacade.addItem(183, 261, true, 3, KEY_NUM5);
            UiFacade.setEnabled(true);
        }
        keyFrames = new byte[20];
        keyCounters = new byte[20];
        long seed = System.currentTimeMillis();
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
        runState = 0;
        display.callSerially(this);
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * A size change replaces the 128 x 128 size used by full-screen fills.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private void makeCurrent() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    protected static void quit() {
        runState = -1;
    }

    /**
     * One frame of the loop on the event thread: requests a repaint, sleeps frameDelay minus the
     * time since the last sleep ended (at least 1 ms), then queues itself again; paused, it sleeps
     * 1 ms. With runState negative or after an exception it frees the key and cache data and
     * destroys the MIDlet.
     */
    public final void run() {
        try {
            painting = false;
            if (runState >= 0) {
                if (!paused) {
                    repaint();
                    long now = System.currentTimeMillis();
                    lastFrameTime = Math.min(lastFrameTime, now);
                    try {
                        // Example: frameDelay 100 with 30 ms since the last wake sleeps 70 ms.
                        Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
                    } catch (Exception e) {}
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            runState = -1;
        }
        keyFrames = null;
        keyCounters = null;
        cachedData = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        long elapsed = System.currentTimeMillis() - lastPaintTime;
        // A gap of over 4 s between paints is handled as a pause and resume, so the gap is not
        // counted in frameDelta.
        if (elapsed > 4000 && lastPaintTime != 0L) {
            pauseGame();
            resumeGame();
        }
        lastPaintTime = System.currentTimeMillis();
        // Skipped while paused or while another paint is running.
        if (!paused && !painting) {
            painting = true;
            // Key counters below 126 count up each frame; slots 18 and 19 flip sign after
            // counting, and a negative value returns to 0 on the next frame.
            for (int i = 0; i < 20; i++) {
                keyFrames[i] = keyCounters[i];
                if (keyCounters[i] != 0) {
                    if (keyCounters[i] < 0) {
                        keyCounters[i] = 0;
                    } else if (keyCounters[i] < 126) {
                        keyCounters[i]++;
                        if (i >= 18) {
                            keyCounters[i] = (byte) -keyCounters[i];
                        }
                    }
                }
            }
            if ((frameDelta = (int) ((frameTime = System.currentTimeMillis()) - previousFrameTime)) < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            previousFrameTime = frameTime;
            totalTime += frameDelta;
            paintCount++;
            try {
                canvasGraphics = g;
                graphics = g;
                // Example: held 0 and down 4 give pressed 4 and held 4; on the next frame with
                // down still 4, pressed is 0.
                keysPressed = ~keysHeld & keysDown;
                keysHeld = keysDown;
                if (state == 13) {
                    // Car.inputLock counts down by one per gameplay frame.
                    if (Car.inputLock > 0) {
                        Car.inputLock--;
                    }
                }
                if (justResumed) {
                    menuDirty = true;
                    hudTopDirty = true;
                    hudBottomDirty = true;
                    hudRightDirty = true;
                    hudLeftDirty = true;
                    needsRedraw = true;
                    textDirty = true;
                    if (state != 13) {
                        playSound(resumeSound);
                    }
                    clearKeys(-1);
                }
                // The clip is stopped once its listed length has passed.
                if (soundEnabled && currentSound != -1
                        && System.currentTimeMillis() - soundStartTime >= soundDurations[currentSound]) {
                    stopSound();
                }
                if (stateEntering) {
                    stateEntering = false;
                    frameCount = 0;
                    stateTime = 0;
                    handleState(0);
                }
                // During a transition the fade runs and gameplay paint is replaced by the overlay;
                // updates run only once the transition is over.
                if (transitionActive) {
                    if (isKey(49184, false)) {
                        transitionAction = 3;
                    }
                    if (transitionAction != 0 && fadeDirection == 0) {
                        fadeDirection = -1;
                    }
                    if (fadeDirection > 0) {
                        fadeTime += frameDelta;
                        needsRedraw = true;
                        if (fadeTime >= 300L) {
                            fadeTime = 300L;
                            fadeDirection = 0;
                        }
                    } else if (fadeDirection < 0) {
                        fadeTime -= frameDelta;
                        needsRedraw = true;
                        if (fadeTime <= 0L) {
                            fadeTime = 0L;
                            fadeDirection = 0;
                            if (transitionAction == 4) {
                                setState(stateAfterLoading);
                            } else if (transitionAction == 1) {
                                setState(4);
                            } else if (transitionAction == 2) {
                                transitionActive = true;
                                fadeDirection = 1;
                            } else if (transitionAction == 3) {
                                transitionActive = false;
                                fadeDirection = 1;
                            }
                            transitionAction = 0;
                        }
                    }
                    if (needsRedraw) {
                        handleState(2);
                        needsRedraw = false;
                        if (transitionActive) {
                            // The overlay's visible width grows with fadeTime: 150 ms of 300 on a
                            // 128 px screen gives 64 px, centred.
                            int width = (int) (screenWidth * fadeTime / 300L);
                            setClip(screenWidth - width >> 1, 0, width, screenHeight);
                            setColorRgb(-2130706433);
                            fillRectClipped(0, 48, 128, 32);
                            graphics.setColor(-1);
                            graphics.drawRect(0, 48, 128, 32);
                            fonts[0].drawText(graphics, textBody, screenWidth >> 1, 64, Graphics.HCENTER | Graphics.VCENTER);
                            int left = leftCommand;
                            int right = rightCommand;
                            boolean flag = commandsFlag;
                            setCommands(-1, 1, true);
                            paintCommands(graphics);
                            setCommands(right, left, flag);
                        }
                    }
                    if (!transitionActive) {
                        keysHeld = 0;
                        keysPressed = 0;
                        keysDown = 0;
                        handleState(1);
                    }
                } else {
                    handleState(1);
                    if (!transitionActive) {
                        handleState(2);
                        paintCommands(graphics);
                    }
                }
                // The deferred state switch: leave for the old state, then the new state gets
                // enter at the start of the next paint.
                if (stateChanged) {
                    handleState(3);
                    stateChanged = false;
                    stateEntering = true;
                    state = nextState;
                    nextState = -1;
                }
                frameCount++;
                stateTime += frameDelta;
                // A key pressed and released between frames has now been seen once, so keysDown is
                // emptied. The soft keys are cleared every frame, so they count as pressed for one
                // frame only.
                if (keysReleased != 0) {
                    keysDown = 0;
                }
                keysReleased = 0;
                clearKeys(32768);
                clearKeys(65536);
                g.setClip(0, 0, getWidth(), getHeight());
                // Touch controls are drawn last, over the full canvas.
                UiFacade.paint(g);
            } catch (Exception e) {
                runState = -1;
            }
            justResumed = false;
            painting = false;
        }
    }

    private static void mapKey(boolean unused, int keyCode, int action) {
        Integer key = new Integer(keyCode);
        if (keyMap.get(key) != null) {
            keyMap.remove(key);
        }
        keyMap.put(key, new Integer(action));
    }

    /**
     * 90 degrees gives 90 * 256 / 360 = 64 units; angleToDeg maps 64 back to 90.
     */
    private static int degToAngle(int degrees) {
        return degrees * angleUnits / 360;
    }

    static int angleToDeg(int angle) {
        return angle * 360 >> 8;
    }

    static int cos(int angle) {
        return sin(angle90 - angle);
    }

    /**
     * The angle's magnitude is masked to one turn, then folded into sinTable's range 0 to angle90.
     */
    static int sin(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        int wrapped;
        if ((wrapped = angle & angle360 - 1) <= angle90) {
            return sinTable[wrapped];
        }
        if (wrapped < angle180) {
            return -sinTable[angle180 - wrapped];
        }
        if (wrapped <= angle270) {
            return -sinTable[wrapped - angle180];
        }
        return sinTable[angle360 - wrapped];
    }

    /**
     * cos over sin with 8 fraction bits; Integer.MAX_VALUE where sin is 0.
     */
    private static int cot(int angle) {
        int sine;
        if ((sine = sin(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        return (cos(angle) << 8) / sine;
    }

    /**
     * First angle in [from, to) whose cot brackets ratio; with no match it returns angle90 or
     * angle270 when either bound equals them, else 0.
     */
    private static int findAngle(int from, int to, int ratio) {
        for (int angle = from; angle < to; angle++) {
            if (cot(angle) <= ratio && ratio < cot(angle + 1)) {
                return angle;
            }
        }
        if (from != angle90 && to != angle90) {
            if (from != angle270 && to != angle270) {
                return 0;
            }
            return angle270;
        }
        return angle90;
    }

    /**
     * Angle of (x, y) in 256 units per turn. The table maps ratios 0 to 256 over 256 to angles,
     * and each octant folds onto it: x 10, y 5 reads atanTable[5 * 256 / 10] = atanTable[128];
     * with y above x it takes angle90 minus the lookup of x over y.
     */
    static int atan2(int x, int y) {
        if (atanTable == null) {
            atanTable = new int[atanSteps + 1];
            for (int i = 0; i < atanSteps + 1; i++) {
                int dy = i;
                int dx = atanSteps;
                atanTable[i] = dx > 0 ? dy > 0 ? findAngle(0, angle90, dy * atanSteps / dx)
                        : dy == 0 ? 0 : findAngle(angle270, angle360, dy * atanSteps / dx)
                        : dx == 0 ? dy > 0 ? angle90 : dy == 0 ? 0 : angle270
                        : dy > 0 ? findAngle(angle90, angle180, dy * atanSteps / dx)
                        : dy == 0 ? angle180 : findAngle(angle180, angle270, dy * atanSteps / dx);
            }
        }
        if (x == 0) {
            if (y > 0) {
                return angle90;
            }
            if (y == 0) {
                return 0;
            }
            return angle270;
        }
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    return atanTable[y * atanSteps / x];
                }
                return angle90 - atanTable[x * atanSteps / y];
            }
            int negY = -y;
            if (x >= negY) {
                return angle360 - atanTable[negY * atanSteps / x];
            }
            return angle270 + atanTable[x * atanSteps / negY];
        }
        int negX = -x;
        if (y >= 0) {
            if (negX >= y) {
                return angle180 - atanTable[y * atanSteps / negX];
            }
            return angle90 + atanTable[negX * atanSteps / y];
        }
        int negY = -y;
        if (negX >= negY) {
            return angle180 + atanTable[negY * atanSteps / negX];
        }
        return angle270 - atanTable[negX * atanSteps / negY];
    }

    static final int abs(int value) {
        return Math.abs(value);
    }

    static final int clampPositive(int value, int unused) {
        return Math.max(value, 0);
    }

    /**
     * Opens a pack unless it is the current one: reads the entry count, the file count and each
     * file's first entry as little-endian shorts, then file 0's offset table.
     */
    private static void openPack(String name) {
        if (packName != null && name.compareTo(packName) == 0) {
            return;
        }
        closePack();
        packName = name;
        packStream = getResource(name);
        packEntryCount = (short) readShort();
        packFileStarts = new short[packFileCount = (short) readShort()];
        for (int i = 0; i < packFileCount; i++) {
            packFileStarts[i] = (short) readShort();
        }
        packFileIndex = 0;
        readPackOffsets();
    }

    private static InputStream getResource(String name) {
        // Looked up through the game's own class: on Java 9 and later a system class such as
        // String only finds resources inside its own module.
        return GameScreen.class.getResourceAsStream(name);
    }

    /**
     * Reads count + 1 little-endian offsets for the current file; the extra one ends its last
     * entry. Example: starts 0 and 40 with 70 entries give file 0 41 offsets and file 1 31.
     */
    private static void readPackOffsets() {
        int count;
        if (packFileIndex == packFileCount - 1) {
            count = packEntryCount - packFileStarts[packFileIndex];
        } else {
            count = packFileStarts[packFileIndex + 1] - packFileStarts[packFileIndex];
        }
        packOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            packOffsets[i] = readByte() & 0xff | (readByte() & 0xff) << 8
                    | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    /**
     * Closes the stream but keeps packName, so seekEntry can reopen the same pack.
     */
    private static void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {}
            packStream = null;
        }
        packPosition = 0;
        System.gc();
    }

    // positions the pack stream at an entry and returns its size
    private static int seekEntry(int entry) {
        // Finds the file holding the entry by scanning file starts from the end, reopens it when
        // needed (file 0 through openPack, file k as the name plus "." and k), and skips forward
        // to the entry. The stream only moves forward, so a target behind packPosition reopens and
        // skips from the start. The entry's first byte is its type and is left out of the size
        // returned.
        int file;
        for (file = packFileCount - 1; file >= 0 && packFileStarts[file] > entry; file--) {}
        if (packFileIndex != file) {
            packFileIndex = file;
            closePack();
            if (packFileIndex == 0) {
                String name = packName;
                packName = null;
                openPack(name);
            } else {
                packStream = getResource(packName + "." + packFileIndex);
                readPackOffsets();
            }
        } else if (packStream == null) {
            if (packFileIndex == 0) {
                String name = packName;
                packName = null;
                openPack(name);
            } else {
                packStream = getResource(packName + "." + packFileIndex);
            }
        }
        int local = entry - packFileStarts[packFileIndex];
        int size = packOffsets[local + 1] - packOffsets[local];
        int skip = packOffsets[local];
        if (packPosition != skip) {
            if (packPosition > skip) {
                closePack();
                if (packFileIndex == 0) {
                    packStream = getResource(packName);
                } else {
                    packStream = getResource(packName + "." + packFileIndex);
                }
            } else {
                skip -= packPosition;
            }
            skipBytes(skip);
        }
        packFlag = false;
        if (size > 0) {
            packEntryType = readByte() & 0xff;
            size--;
        }
        return size;
    }

    /**
     * Reads the whole entry after its type byte.
     */
    private static byte[] readEntry(int entry) {
        int size = seekEntry(entry);
        byte[] data;
        readBytes(data = new byte[size], 0, data.length);
        return data;
    }

    /**
     * Skips by reading into a 256-byte buffer, so 600 bytes are read as 256, 256 and 88.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readBytes(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readBytes(skipBuffer, 0, count);
        }
    }

    /**
     * Every call counts in packPosition, failed reads included.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = packStream.read();
        } catch (Exception e) {}
        packPosition++;
        return value;
    }

    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readBytes(byte[] data, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = packStream.read(data, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        packPosition += length;
        return length;
    }

    /**
     * readObject counts its own bytes in bytesRead, which is then added to packPosition so later
     * seeks stay aligned.
     */
    private static Object readObjectEntry(int entry) {
        seekEntry(entry);
        bytesRead = 0;
        Object result = readObject(packStream);
        packPosition += bytesRead;
        return result;
    }

    static final void setColor(int color) {
        graphics.setColor(color);
    }

    private static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Little-endian signed 16 bits: bytes 0xFE, 0xFF give -2.
     */
    static short getShort(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    /**
     * Little-endian like getShort: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
     */
    static int getInt(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8
                | ((data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24);
    }

    // header byte: element width in the high nibble, long length flag 8, kind in the low bits
    private static Object readObject(InputStream stream) {
        // Kinds 0, 1 and 2 are arrays of bytes, shorts and ints whose stored width may be smaller
        // and is sign-extended; other kinds are arrays of nested objects, typed by kind & 3 and
        // one level deep when width is 2. Example: header 0x12 is width 1, kind 2, with a one-byte
        // length: an int array stored as shorts. An exception gives null for that object.
        Object result = null;
        try {
            int header;
            int width = (header = readStreamByte(stream)) >> 4;
            int kind = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readStreamShort(stream);
            } else {
                length = readStreamByte(stream);
            }
            switch (kind) {
                case 0:
                    {
                        byte[] bytes = new byte[length];
                        for (int i = 0; i < length; i++) {
                            bytes[i] = (byte) readStreamByte(stream);
                        }
                        result = bytes;
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[length];
                        if (width == 0) {
                            for (int i = 0; i < length; i++) {
                                shorts[i] = (byte) readStreamByte(stream);
                            }
                        } else {
                            for (int i = 0; i < length; i++) {
                                shorts[i] = (short) readStreamShort(stream);
                            }
                        }
                        result = shorts;
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[length];
                        if (width == 0) {
                            for (int i = 0; i < length; i++) {
                                ints[i] = (byte) readStreamByte(stream);
                            }
                        } else if (width == 1) {
                            for (int i = 0; i < length; i++) {
                                ints[i] = (short) readStreamShort(stream);
                            }
                        } else {
                            for (int i = 0; i < length; i++) {
                                ints[i] = readStreamInt(stream);
                            }
                        }
                        result = ints;
                        break;
                    }
                default:
                    {
                        Object[] array;
                        switch (kind & 3) {
                            case 0:
                                {
                                    if (width == 2) {
                                        array = new byte[length][];
                                        break;
                                    }
                                    array = new byte[length][][];
                                    break;
                                }
                            case 1:
                                {
                                    if (width == 2) {
                                        array = new short[length][];
                                        break;
                                    }
                                    array = new short[length][][];
                                    break;
                                }
                            default:
                                {
                                    if (width == 2) {
                                        array = new int[length][];
                                        break;
                                    }
                                    array = new int[length][][];
                                    break;
                                }
                        }
                        for (int i = 0; i < length; i++) {
                            array[i] = readObject(stream);
                        }
                        result = array;
                        break;
                    }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Only successful reads are counted.
     */
    private static int readStreamByte(InputStream stream) throws IOException {
        int read;
        if ((read = stream.read()) >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int readStreamShort(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }

    private static int readStreamInt(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8
                | ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
    }

    private static int readStreamBytes(InputStream stream, byte[] data, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(data, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        bytesRead += length;
        return length;
    }

    /**
     * Table format: a count, count end offsets (offset 0 is implied), then the bytes. Returns the
     * bytes consumed: the data plus four per offset and the count.
     */
    private static int readStrings(InputStream stream) {
        try {
            stringOffsets = new int[(stringCount = readStreamInt(stream)) + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readStreamInt(stream);
            }
            stringData = new byte[stringOffsets[stringCount]];
            readStreamBytes(stream, stringData, 0, stringData.length);
        } catch (Exception e) {}
        return stringData.length + (stringCount + 1 << 2);
    }

    /**
     * Reads two tables from entry 0 in turn and joins them: the second's offsets are shifted by
     * the first's total size, so its ids continue after the first table's count.
     */
    private static void loadStrings(String name, int first, int second) {
        clearStrings();
        openPack(name);
        seekEntry(0);
        packPosition += readStrings(packStream);
        int firstCount = stringCount;
        int[] firstOffsets = stringOffsets;
        byte[] firstData = stringData;
        clearStrings();
        seekEntry(0);
        packPosition += readStrings(packStream);
        int secondCount = stringCount;
        int[] secondOffsets = stringOffsets;
        byte[] secondData = stringData;
        for (int i = 1; i < secondCount + 1; i++) {
            secondOffsets[i] += firstOffsets[firstCount];
        }
        clearStrings();
        closePack();
        stringOffsets = new int[(stringCount = firstCount + secondCount) + 1];
        System.arraycopy(firstOffsets, 0, stringOffsets, 0, firstOffsets.length);
        System.arraycopy(secondOffsets, 1, stringOffsets, firstOffsets.length, secondOffsets.length - 1);
        stringData = new byte[stringOffsets[stringCount]];
        System.arraycopy(firstData, 0, stringData, 0, firstData.length);
        System.arraycopy(secondData, 0, stringData, firstData.length, secondData.length);
    }

    /**
     * Decodes string id with textEncoding; an empty entry or an id out of range gives null.
     */
    private static String getString(int id) {
        try {
            int size;
            if ((size = stringOffsets[id + 1] - stringOffsets[id]) == 0) {
                return null;
            }
            return new String(stringData, stringOffsets[id], size, textEncoding);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Empties the cache and the table, leaving stringCount 0.
     */
    private static void clearStrings() {
        if (stringCache != null) {
            for (int i = 0; i < stringCount; i++) {
                stringCache[i] = null;
            }
            stringCache = null;
        }
        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }
}
