/*
 * Manages level objects, the camera, menu lists, fades and saved settings for the game screen, all
 * through static state shared with the parent screen class. loadLevel parses packed level records
 * into objectDefs, blocks and immediately created objects. sortByX must then order objectDefs by
 * x, because updateObjects binary-searches that array each frame to spawn definitions near the
 * player before it updates, orders and ticks the actors. saveState and changeMode(1) form a
 * checkpoint pair that use fixed index layouts for the player and camera snapshots. updateCamera
 * eases the view toward the player using scaleStep and clamp, and drawList, updateFade and
 * saveSettings drive menu drawing, screen fades and persistence.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SpriteAllocator extends GameScreen {
    /**
     * Allocates the 600-slot stack lazily on the first push. Once it is full, further arrays are
     * silently dropped. loadLevel nulls the stack, so the next push after a load starts again from
     * an empty stack.
     */
    static void pushIntArray(int[] values) {
        if(intStack == null) {
            intStack = new int[600][];
            intStackSize = 0;
        }

        if(intStackSize < intStack.length) {
            intStack[intStackSize++] = values;
        }

    }

    /**
     * Appends to the per-frame deferred list, capped at 29 entries; extras are ignored.
     * updateObjects resets deferredCount to 0 at the start of every frame, so the list only holds
     * this frame's actors.
     */
    private static void addActiveActor(GameObject obj) {
        if(deferredCount < 29) {
            deferredList[deferredCount] = obj;
            ++deferredCount;
        }
    }

    /**
     * Appends to the actor table, capped at 40 entries. Registrations past the cap are ignored
     * without any signal to the caller.
     */
    static void registerActor(GameObject obj) {
        if(actorCount < 40) {
            actors[actorCount] = obj;
            ++actorCount;
        }

    }

    /**
     * Snapshots the player into an int array. Slots are 0 id, 1–2 position, 3–4 velocity, 5 flags,
     * 6 mode (forced to 0 for type 40), 7 speedCap, 9 speedCode, 10 tag and 11 onward the args.
     * changeMode(1) reads back from these same indexes, so any change here must be mirrored there.
     */
    public static void saveState(int x, int y) {
        savedLevel = currentLevel;
        PlayerVehicle hero = GameObject.player;
        int argCount = hero.args != null?hero.args.length:0;
        int[] state = new int[11 + argCount];
        state[0] = hero.id;
        state[1] = hero.x;
        state[2] = hero.y;
        state[3] = hero.dx;
        state[4] = hero.dy;
        state[5] = ((Entity)hero).flags;
        state[6] = hero.mode;
        if(hero.type == 40) {
            state[6] = 0;
        }

        state[7] = hero.speedCap;
        state[9] = hero.speedCode;
        state[10] = ((Entity)hero).tag;
        for(int k = 0; k < argCount; ++k) {
            state[11 + k] = hero.args[k];
        }

        savedState = state;

        // Marks every definition that currently carries flag bit 4 as used. On restore,
        // changeMode(1) clears bit 4 only on definitions not marked here, so objects consumed
        // before the checkpoint stay consumed.
        for(int k = 0; k < 360; ++k) {
            if(objectDefs[k] != null && (objectDefs[k][0] & 4) != 0) {
                objectUsed[k] = 1;
            }
        }

        // Camera layout: 0 viewOriginX, 1–2 camera position, 3–4 scroll, 5 boundMinX, 6 boundMaxX,
        // 7 boundMinY, 8 boundMaxY. changeMode(1) restores these fields from the same slots.
        cameraState = null;
        (cameraState = new int[9])[0] = viewOriginX;
        cameraState[1] = cameraX;
        cameraState[2] = cameraY;
        cameraState[3] = scrollX;
        cameraState[4] = scrollY;
        cameraState[6] = boundMaxX;
        cameraState[8] = boundMaxY;
        cameraState[5] = boundMinX;
        cameraState[7] = boundMinY;
        playSound(1, -1, false);
    }

    /**
     * Clears the given bits from all three input masks at once. After this, testFlag reports none
     * of those bits until the masks are set again.
     */
    public static void runStateTick(int mask) {
        pressed &= ~mask;
        released &= ~mask;
        held &= ~mask;
    }

    /**
     * Converts an index inside the current group into a flat index by adding the lengths of every
     * earlier group. For example, with groups of length 8 and 8, currentGroup 2 and offset 3, the
     * result is 19. drawList uses this to index rankValues and timeRecords.
     */
    public static int indexOffset(int offset) {
        int total = 0;

        for(int group = 0; group < currentGroup; ++group) {
            total += groupArrays[group].length;
        }

        return total + offset;
    }

    /**
     * Worked example: 75430 ms gives minutes 1, seconds 75 − 60 = 15 and hundredths (75430 − 15000
     * − 60000) / 10 = 43, so the text is "1 : 15 : 43". Only the seconds are zero-padded; 61050 ms
     * gives "1 : 01 : 5".
     */
    public static String formatTime2(long millis) {
        long minutes = millis / 1000L / 60L;
        long seconds = millis / 1000L - minutes * 60L;
        long hundredths = (millis - seconds * 1000L - minutes * 60L * 1000L) / 10L;
        String secondsText = seconds < 10L?"0" + seconds:"" + seconds;
        String text = minutes + " : " + secondsText + " : " + hundredths;
        // This test reads the shared timeMs, not the millis argument. While timeMs equals 599000,
        // the placeholder text is returned whatever millis was passed.
        if(timeMs == 599000L) {
            text = "X : XX : XX";
        }

        return text;
    }

    /**
     * The first call allocates 64 fresh SpriteDef slots. Later calls replace every slot with a new
     * instance, so any state in the previous definitions is discarded.
     */
    public static void resetPool() {
        if(spritePool == null) {
            spritePool = new SpriteDef[64];

            for(int k = 0; k < spritePool.length; ++k) {
                spritePool[k] = new SpriteDef();
            }
        } else {
            for(int k = 0; k < spritePool.length; ++k) {
                spritePool[k] = null;
                spritePool[k] = new SpriteDef();
            }
        }

    }

    /**
     * Only records the requested state and raises statePending; the switch itself does not happen
     * inside this method.
     */
    public static void isFirstLevel(int state) {
        nextState = state;
        statePending = true;
    }

    /**
     * Stores the current time as lastElapsed, then picks the next state. With a save present it
     * requests state 4 with menuMode 2 and return state 23; otherwise it restarts audio and
     * requests state 18.
     */
    static void loadStep() {
        transitionReady = false;
        lastElapsed = timeMs;
        if(hasSave) {
            menuMode = 2;
            menuReturn = 23;
            isFirstLevel(4);
        } else {
            restartAudio(0);
            isFirstLevel(18);
        }

    }

    /**
     * Linear scan over the registered actors, returning the first one whose actorId matches. A
     * negative id returns null without scanning.
     */
    public static GameObject findActorById(int id) {
        if(id < 0) {
            return null;
        } else {
            for(int k = 0; k < actorCount; ++k) {
                GameObject actor;
                if((actor = actors[k]) != null && actor.actorId == id) {
                    return actor;
                }
            }

            return null;
        }
    }

    /**
     * Easing step used by updateCamera. It works on the magnitude, then restores the sign. Above
     * 44 the step is 22, from 22 to 44 it is 16, from 6 to 21 it is 70 % plus 1, from 2 to 5 it is
     * 1, and 0 or 1 pass through unchanged. For example, −10 becomes magnitude 10, then 10·70/100
     * + 1 = 8, so the result is −8.
     */
    public static int scaleStep(int delta) {
        int sign;
        if(delta > 0) {
            sign = 1;
        } else if(delta == 0) {
            sign = 0;
        } else {
            sign = -1;
        }

        int step;
        if((step = delta * sign) > 44) {
            step = 22;
        } else if(step >= 22) {
            step = 16;
        } else if(step >= 6) {
            step = step * 70 / 100 + 1;
        } else if(step > 1) {
            step = 1;
        }

        return step * sign;
    }

    /**
     * Cells outside the map report attribute 1. Inside the map, cell = col + row·mapWidth selects
     * byte cell >> 2, and slot cell & 3 selects the bit pair. For example, cell 6 reads byte 1
     * with shift 4, using mask 0x30. The result is always 0–3, and any indexing exception yields
     * 0.
     */
    static int getTileAttr(int col, int row) {
        if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            int cell = col + row * mapWidth;

            try {
                // four 2-bit attributes are packed into each byte
                int shift = (cell & 3) << 1;
                return (tileData[cell >> 2] & 3 << shift) >> shift;
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * Negative codes are first folded to their absolute value. As a result, ±1 to ±7 map to bits
     * 1024 up to 65536, key codes 48–57 (the digit keys) map to bits 1 up to 512, 35 maps to
     * 524288, 42 maps to 262144, and anything else maps to 0.
     */
    public static int codeToFlag(int code) {
        if(code < 0) {
            code = -code;
        }

        switch(code) {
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
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * True whenever currentLevel is zero or positive.
     */
    static boolean hasPlayerIndex() {
        if(currentLevel >= 0) {
            return true;
        }
        return false;
    }

    // keeps the active list ordered by layer, then by x
    private static void insertSorted(GameObject obj) {
        if(activeCount >= 24) {
            return;
        }

        for(int k = 0; k < activeCount; ++k) {
            GameObject other = activeList[k];
            // An object goes before the first entry that has a higher layer, or the same layer and
            // an x no greater than its own. The list is therefore ascending by layer and
            // descending by x within a layer. For example, inserting x = 10 and then x = 30 on one
            // layer gives [30, 10]. Objects are dropped once 24 are active.
            if(obj.layer == other.layer?obj.x >= other.x:obj.layer < other.layer) {
                insertAt(activeList, obj, k, activeCount);
                ++activeCount;
                return;
            }
        }

        insertAt(activeList, obj, activeCount, activeCount);
        ++activeCount;
    }

    /**
     * Shifts the entries from index up to count − 1 one slot right, then stores obj at index. This
     * writes list[count], so the caller must leave room for it. An index outside the array leaves
     * the list untouched.
     */
    private static void insertAt(GameObject[] list, GameObject obj, int index, int count) {
        if(index >= 0 && index < list.length) {
            for(int k = count; k > index; --k) {
                list[k] = list[k - 1];
            }

            list[index] = obj;
        }

    }

    /**
     * Tests attribute bit 512 for the given type. updateCamera passes currentLevel as the index.
     */
    static boolean isBlockingType(int tileType) {
        if((attrs[tileType] & 512) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests bit number bit of flagBits. Java keeps only the low five bits of a shift count, so bit
     * 32 tests the same bit as 0.
     */
    public static final boolean isFlagSet(int bit) {
        if((flagBits & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests attribute bit 256. updateCamera uses this to choose between direct and eased camera
     * motion.
     */
    static boolean isInteractive(int tileType) {
        if((attrs[tileType] & 256) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when both attribute bits 2 and 512 are set, so every pushable type also satisfies
     * isBlockingType.
     */
    static boolean isPushable(int tileType) {
        if((attrs[tileType] & 2) != 0 && (attrs[tileType] & 512) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks the mask against pressed when usePressed is true, otherwise against released. Any
     * single overlapping bit makes the result true.
     */
    public static boolean testFlag(int mask, boolean usePressed) {
        if(usePressed) {
            if((mask & pressed) != 0) {
                return true;
            }
            return false;
        }
        if((mask & released) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in order. Flag 0x40000 or a zero flags1 excludes the object, and flag 0x80000000
     * forces inclusion. Otherwise the object is included when it has flag 0x200000 or is type 44,
     * and also has flags1 bit 1 or flag 0x400000. Type 65547 is included even when that test
     * fails.
     */
    private static boolean isCollidable(GameObject obj) {
        if((((Entity)obj).flags & 0x40000) != 0) {
            return false;
        }
        if(obj.flags1 == 0) {
            return false;
        }
        if((((Entity)obj).flags & 0x80000000) != 0) {
            return true;
        }
        if((((Entity)obj).flags & 0x200000) == 0 && obj.type != 44 || (obj.flags1 & 1) == 0 && (((Entity)obj).flags & 0x400000) == 0) {
            if(obj.type == 65547) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the same two exclusions as isCollidable, then flag 0x40000000 forces true. Otherwise it
     * needs flag 0x200000 together with either flags1 bit 2 or flag 0x400000.
     */
    public static boolean canInteract(GameObject obj) {
        if((((Entity)obj).flags & 0x40000) != 0) {
            return false;
        }
        if(obj.flags1 == 0) {
            return false;
        }
        if((((Entity)obj).flags & 0x40000000) != 0) {
            return true;
        }
        if((((Entity)obj).flags & 0x200000) != 0 && ((obj.flags1 & 2) != 0 || (((Entity)obj).flags & 0x400000) != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Fills a 60×22 box in the palette colour for the index, overlays sprite frame 12, and labels
     * it with string 161 followed by index + 1, so labels are 1-based.
     */
    private static void drawMenuItem(int x, int y, int index) {
        ScreenConstants.gfx.setColor(colorPalette[index]);
        ScreenConstants.gfx.fillRect(x + 2, y + 4, 60, 22);
        spriteSheet.drawFrame(ScreenConstants.gfx, 12, 0, x, y, 0, 0, 0);
        StringBuffer buffer = new StringBuffer();
        String label = buffer.append(ScreenConstants.getString(161)).append(index + 1).toString();
        fonts[0].setStyle(0);
        fonts[0].drawString(ScreenConstants.gfx, label, x + 5, y + 7, 0);
    }

    /**
     * Draws up to three group tabs, numbered 0 to last, spaced 55 px apart. last is menuLimit when
     * that lies in 0–2, otherwise 2. Unselected tabs are drawn first at y 52, and the selected tab
     * is drawn last at y 50 so it overlaps its neighbours and sits 2 px higher.
     */
    public static void moveSelection() {
        int last = menuLimit <= 2 && menuLimit >= 0?menuLimit:2;
        setColor(11857407);
        // Fills the band from y 84 to 245 with the colour just set, limited to the current clip.
        clipSet(0, 84, ScreenConstants.width, 161);

        for(int group = 0; group <= last; ++group) {
            if(group != currentGroup) {
                drawMenuItem(group * 55, 52, group);
            }
        }

        drawMenuItem(currentGroup * 55, 50, currentGroup);
        spriteSheet.drawFrame(ScreenConstants.gfx, 2, 0, ScreenConstants.width >> 1, ScreenConstants.height >> 1, 0, 0, 0);
        spriteSheet.drawFrame(ScreenConstants.gfx, 3, 0, ScreenConstants.width >> 1, ScreenConstants.height >> 1, 0, 0, 0);
        fonts[0].setStyle(0);
        fonts[0].drawString(ScreenConstants.gfx, ScreenConstants.getString(166 + currentGroup), ScreenConstants.width >> 1, (ScreenConstants.height >> 1) - 64, 3);
        drawList(ScreenConstants.gfx, (ScreenConstants.height >> 1) - -10);
    }

    /**
     * If min exceeds max, max wins. For example, clamp(5, 10, 3) computes max(5, 10) = 10, then
     * min(10, 3) = 3.
     */
    public static int clamp(int value, int min, int max) {
        int lower = Math.max(value, min);
        int result = Math.min(lower, max);
        return result;
    }

    /**
     * Rebuilds every per-level table before parsing, so stale objects, blocks and the int stack
     * from a previous level cannot survive the load. Any exception, such as truncated data or more
     * than 360 definitions, stops parsing silently and keeps whatever was loaded so far.
     */
    static void loadLevel(byte[] data) {
        try {
            actors = new GameObject[50];
            blocks = new short[10][];

            matchRects = new int[zoneCount][];
            objectDefs = new short[360][];
            objectUsed = new byte[360];
            matchCount = 0;
            idCounter = 0;
            actorCount = 0;
            objectCount = 0;
            GameObject.lastSpawn = -1;
            short pos = 0;
            intStack = null;
            intStackSize = 0;

            // each record: a length byte, then that many little-endian shorts
            while(pos < data.length) {
                short lengthPos = pos;
                ++pos;
                int length = data[lengthPos] & 255;
                // Each definition reserves two header slots: def[0] is a flag word starting at 0
                // and def[1] a sequential id. The payload begins at def[2], which holds the kind,
                // with def[4] and def[5] holding the position that other methods read. For
                // example, a length byte of 3 consumes 6 data bytes and yields a 5-slot array.
                short[] def = new short[length + 2];
                for(int k = 2; k < length + 2; ++k) {
                    short next = (short)(pos + 1);
                    int low = data[pos] & 255;
                    pos = (short)(next + 1);
                    def[k] = (short)(low | (data[next] & 255) << 8);
                }

                // Ids are assigned in file order to every record, including kind 106 records that
                // are kept only as blocks.
                def[1] = (short)idCounter++;
                def[0] = 0;
                if(def[2] != 106) {
                    objectDefs[objectCount++] = def;
                }

                short kind;
                // Kinds 0 and 19 are stored and also created at once. Kinds 17, 100, 101 and 105
                // are created at once and then get id −1. Kind 106 goes only to blocks, and kind
                // 20 is recentred. Every other kind stays in objectDefs for updateObjects to spawn
                // on demand.
                if((kind = def[2]) != 19 && kind != 0) {
                    if(kind == 17) {
                        createObject(-1, def);
                        def[1] = -1;
                        continue;
                    }

                    if(kind != 100 && kind != 101 && kind != 105) {
                        if(kind == 106) {
                            blocks[blockCount++] = def;
                            continue;
                        }

                        if(kind == 20) {
                            // Because + binds tighter than >>, this adds (def[8] + def[10]) / 2 to
                            // x, and the next line does the same for y with def[9] and def[11].
                            def[4] = (short)(def[4] + (def[8] + def[10] >> 1));
                            def[5] = (short)(def[5] + (def[9] + def[11] >> 1));
                            // typeMask records which kinds below 64 appear in the level, one bit
                            // per kind.
                            typeMask |= 1L << kind;
                            continue;
                        }

                        // Copy c is placed at base + (c + 1)·step, using def[11] and def[12] as
                        // the step. For example, base x 100, step 16 and 2 copies give extra
                        // definitions at x 116 and 132, while the original stays at 100. def[10]
                        // is zeroed first, so the copies inherit a zero count and are not expanded
                        // again.
                        if(kind == 6 && def.length > 7 && def[10] > 0) {
                            // expand a repeated object into separate copies
                            int source = objectCount - 1;
                            short copies = def[10];
                            def[10] = 0;

                            for(int c = 0; c < copies; ++c) {
                                short[] copy = new short[def.length];
                                short baseX = def[4];
                                short baseY = def[5];
                                short stepX = def[11];
                                short stepY = def[12];
                                System.arraycopy(def, 0, copy, 0, copy.length);
                                copy[4] = (short)(baseX + (c + 1) * stepX);
                                copy[5] = (short)(baseY + (c + 1) * stepY);
                                copy[1] = (short)idCounter++;
                                objectDefs[objectCount++] = copy;
                            }

                            objectDefs[source][10] = 0;
                        }

                        if(kind < 64) {
                            typeMask |= 1L << kind;
                        }
                        continue;
                    }

                    // Bit 4 is the same consumed flag that updateObjects checks, so these
                    // immediately created objects are never spawned a second time from objectDefs.
                    def[0] = (short)(def[0] | 4);
                    createObject(-1, def);
                    def[1] = -1;
                    continue;
                }

                createObject(-1, def);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Fires once, only after both transitionPending and transitionDone are set. It then requests
     * the menuReturn state, clears the pending flag and menuReturn, and returns true.
     */
    public static boolean checkPendingTransition() {
        if(transitionPending && transitionDone) {
            isFirstLevel(menuReturn);
            transitionPending = false;
            menuReturn = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads resource "/6" and its first sprite into menuImage only while menuImage is null.
     * releaseResources clears menuImage, which makes the next call load it again.
     */
    public static void refreshItems() {
        if(menuImage == null) {
            ScreenConstants.loadData("/6");
            menuImage = loadSprite((SpriteDef)null, 0);
            ScreenConstants.flushCache();
        }

    }

    /**
     * Once the matching id is found, each later entry is copied one slot left, which closes the
     * gap. After the count drops, a selection past the end resets to 0. itemTop then moves so the
     * selection is the last visible row; for example, visibleCount 4 and itemSel 5 give itemTop 2.
     */
    public static void removeEntry(int id, boolean unused) {
        boolean found = false;

        for(int k = 0; k < itemCount; ++k) {
            if(itemIds[k] == id) {
                itemIds[k] |= 0x80000000;
                found = true;
            }

            if(found) {
                itemIds[k] = itemIds[k + 1];
            }
        }

        if(found) {
            --itemCount;
            if(itemSel >= itemCount) {
                itemSel = 0;
            }

            if(itemSel > visibleCount - 1) {
                itemTop = itemSel - (visibleCount - 1);
            }
        }

    }

    public static void drawList(Graphics graphics, int baseY) {
        // Rows = min(itemCount, visibleCount). The first row starts (rows − 1)·17 px above baseY,
        // and each following row is 35 px lower. For example, 3 rows with baseY 100 are drawn at
        // 66, 101 and 136. With no items the loop never runs.
        int rowY = baseY - ((itemCount < visibleCount?itemCount:visibleCount) - 1) * 17;
        int indent = 0;

        for(int row = 0; row < (itemCount < visibleCount?itemCount:visibleCount); ++row) {
            int index;
            // Wrapping the index modulo itemCount makes the list circular when itemTop scrolls
            // past the end.
            if((index = (itemTop + row) % itemCount) >= 0) {
                String label;
                if(itemNames != null) {
                    // The low 28 bits of an entry are a string id. The top bit marks an entry
                    // drawn in the greyed style below.
                    label = ScreenConstants.getString(itemIds[index] & 0xfffffff);
                } else {
                    StringBuffer buffer = new StringBuffer();
                    label = buffer.append(ScreenConstants.getString(0)).append(" ").append(index + 1).toString();
                }

                fonts[0].measure(label.toUpperCase(), null);
                // The base frame is 6, or 9 in state 10 and 19 in state 21, and these states also
                // set the label indent. Marked entries use base + 2. The selected row uses base
                // itself with style 1, blinking variant 1 on odd frames during a fade. Other rows
                // use base + 1 with style 0. Id 70 always uses style 3.
                int frame = 6;
                if(state == 10) {
                    frame = 9;
                    indent = 35;
                } else if(state == 21) {
                    frame = 19;
                    indent = 47;
                }

                int variant = 0;
                int sprite;
                if((itemIds[index] & 0x80000000) == Integer.MIN_VALUE) {
                    sprite = frame + 2;
                    fonts[0].setStyle(2);
                } else if(row + itemTop == itemSel) {
                    if((itemIds[index] & 0xfffffff) == 70) {
                        fonts[0].setStyle(3);
                    } else {
                        fonts[0].setStyle(1);
                    }

                    sprite = frame;
                    if((frameCount & 1) == 1 && fadeMode != 0) {
                        variant = 1;
                    }
                } else {
                    if((itemIds[index] & 0xfffffff) == 70) {
                        fonts[0].setStyle(3);
                    } else {
                        fonts[0].setStyle(0);
                    }

                    sprite = frame + 1;
                }

                spriteSheet.drawFrame(graphics, sprite, variant, ScreenConstants.width >> 1, rowY - 10, 0, 0, 0);
                fonts[0].measure(label.toUpperCase(), null);
                // Labels wider than 141 px scroll inside a 141×18 clip box. Every third frame,
                // scrollPos moves by scrollDir, and the direction flips whenever scrollPos is
                // below 45 or beyond textWidth − 75, so the text sweeps back and forth. The
                // full-screen clip is restored afterwards.
                if(SpriteDef.maxWidth > 141 && marqueeOn) {
                    // too wide: scroll the label back and forth inside a clipped box
                    String text = label.toUpperCase();
                    int clipX = (ScreenConstants.width >> 1) - indent - 70;
                    int clipY = rowY - -2 - (fonts[0].lineHeight >> 1);
                    graphics.setClip(clipX, clipY, 141, 18);
                    fonts[0].measure(text, null);
                    int textWidth = SpriteDef.maxWidth;
                    if(frameCount % 3 == 1) {
                        if(scrollPos < 45 || scrollPos > textWidth - 75) {
                            scrollDir = -scrollDir;
                        }

                        scrollPos += scrollDir;
                    }

                    fonts[0].drawString(graphics, text, clipX + scrollPos, clipY, 5);
                    graphics.setClip(0, 0, ScreenConstants.width, ScreenConstants.height);
                } else {
                    fonts[0].drawString(graphics, label.toUpperCase(), (ScreenConstants.width >> 1) - indent, rowY - -2, 3);
                }

                // In state 10 a nonzero rank value v shows rankNames[4 − v], so values 1–4 select
                // names 3 to 0. In state 21, timeRecords holds five values per entry and the first
                // of each group is shown.
                if(state == 10) {
                    fonts[0].drawString(graphics, ScreenConstants.getString(159), (ScreenConstants.width >> 1) + 23, rowY - -2, 3);
                    if(rankValues[indexOffset(row + itemTop)] != 0) {
                        fonts[0].setStyle(0);
                        fonts[0].drawString(graphics, rankNames[4 - rankValues[indexOffset(row + itemTop)]], (ScreenConstants.width >> 1) + 63, rowY - -2, 3);
                    }
                } else if(state == 21) {
                    fonts[0].drawString(graphics, formatTime(timeRecords[indexOffset(row + itemTop) * 5]), (ScreenConstants.width >> 1) + 36, rowY - -2, 3);
                }
            }

            rowY += 35;
        }

    }

    /**
     * fadeLevel runs from 0 to 300, moving by frameDelta per call; for example, at 50 per frame a
     * full fade-out takes 6 calls. A set fadeMode with no fade running starts a fade-out. The
     * method returns true only on the call where a fade reaches its end.
     */
    public static boolean updateFade(boolean unused) {
        if(fadeMode != 0 && fadeDir == 0) {
            fadeDir = -1;
        }

        if(fadeDir > 0) {
            fadeLevel += (long)ScreenConstants.frameDelta;
            fadeDirty = true;
            if(fadeLevel >= 300L) {
                fadeLevel = 300L;
                fadeDir = 0;
                return true;
            }
        } else if(fadeDir < 0) {
            fadeLevel -= (long)ScreenConstants.frameDelta;
            fadeDirty = true;
            if(fadeLevel <= 0L) {
                fadeLevel = 0L;
                fadeDir = 0;
                // At full fade-out the mode decides what follows. Mode 4 requests menuReturn and
                // mode 1 requests state 4. Modes 2 and 3 set keepFlag true or false and fade
                // straight back in. fadeMode is then cleared.
                if(fadeMode == 4) {
                    isFirstLevel(menuReturn);
                } else if(fadeMode == 1) {
                    isFirstLevel(4);
                } else if(fadeMode == 2) {
                    keepFlag = true;
                    fadeDir = 1;
                } else if(fadeMode == 3) {
                    keepFlag = false;
                    fadeDir = 1;
                }

                fadeMode = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Draws frame 1 of menuImage at (120, 151) when it is loaded and a menu mode is active.
     * Otherwise it fills the whole screen with black.
     */
    public static void playerSetup() {
        if(menuImage != null && menuMode != 0) {
            menuImage.drawFrame(ScreenConstants.gfx, 1, 0, 120, 151, 0, 0, 0);
        } else {
            ScreenConstants.gfx.setColor(0);
            ScreenConstants.fillRect(0, 0, ScreenConstants.width, ScreenConstants.height);
        }

    }

    /**
     * Releases the screen-level player object, which is a separate field from GameObject.player.
     * Zeroing camTargetX makes updateCamera follow the player directly again.
     */
    static void resetProgress() {
        if(player != null) {
            player.mode = 0;
            player.release();
            player = null;
        }

        camTargetX = 0;
    }

    /**
     * Full teardown. Objects are reset before the shared statics are cleared, and progress is
     * reset last. Both redraw flags are raised so the next frame repaints everything.
     */
    static void stopAllState() {
        resetObjects();
        bossBlink = null;
        spritePool = null;
        Entity.setLayer(0, true);
        Entity.setLayer(1, true);
        GameObject.resetStatics();
        MenuState.resetStatics();
        resetProgress();
        statA = statB = statC = statD = statE = statF = 0;
        hudDirty = false;
        redrawFlagB = redrawFlagA = true;
    }

    static void changeMode(int mode) {
        redrawFlagB = true;
        redrawFlagA = true;

        // Mode 0 is a fresh start. sortByX must run after loadLevel because updateObjects
        // binary-searches objectDefs by x, and saveState then records the starting position as the
        // first checkpoint.
        if(mode == 0) {
            resetObjects();
            resetProgress();
            GameObject.resetStatics();
            loadLevel(levelData);
            sortByX(0);
            saveState(-1, -1);
            hideDepth = 0;
        } else if(mode == 1) {
            // drop every actor added after the player, except the linked one
            int index;
            // Walks back from the end of the actor table, removing actors until it reaches the
            // player. This relies on the player being registered before the actors to remove. Any
            // exception ends the walk early.
            for(index = actorCount; actors[index - 1] != GameObject.player; --index) {
                try {
                    if(actors[index - 1] != GameObject.linked) {
                        removeObject(actors[index - 1]);
                    }
                } catch (Exception e) {
                    break;
                }
            }

            player = null;
            GameObject.targetObj = null;
            // The snapshot is applied only when it was taken on the current level, so a checkpoint
            // from another level is ignored.
            if(savedLevel == currentLevel) {
                if(GameObject.player != null && savedState != null) {
                    PlayerVehicle hero = GameObject.player;
                    int[] state = savedState;
                    hero.x = state[1];
                    hero.y = state[2];
                    hero.dx = state[3];
                    hero.dy = state[4];
                    ((Entity)hero).flags = state[5];
                    hero.mode = state[6];
                    hero.speedCap = state[7];
                    hero.setAnim(state[9], 0);
                    int argCount = hero.args != null?hero.args.length:0;

                    for(int k = 0; k < argCount; ++k) {
                        hero.args[k] = state[11 + k];
                    }

                    // After the snapshot is applied, mode, speedCap and the animation are
                    // overwritten with 0 and the cell flags are replaced. The player therefore
                    // always resumes in its idle state, whatever was saved.
                    GameObject.player.args[20] = 20000;
                    GameObject.player.mode = 0;
                    GameObject.player.speedCap = 0;
                    GameObject.player.setAnim(0, 0);
                    GameObject.player.cellFlags = new byte[3][8];
                }

                if(GameObject.lastSpawn != -1) {
                    objectDefs[GameObject.lastSpawn][8] = 0;
                }

                short[] def;
                // Clears bit 4 on definitions that were not marked used at checkpoint time.
                // updateObjects only spawns definitions with bits 4 and 2 clear, so those objects
                // become spawnable again.
                for(int k = 0; k < 360; ++k) {
                    if(objectDefs[k] != null && ((def = objectDefs[k])[0] & 4) != 0 && objectUsed[k] == 0) {
                        def[0] = (short)(def[0] & ~4);
                    }
                }

                // Zeroing the flag word re-arms every block, because updateObjects only creates a
                // block while bits 4 and 2 are clear.
                for(int k = 0; k < 10; ++k) {
                    if(blocks[k] != null) {
                        blocks[k][0] = 0;
                    }
                }

                if(cameraState != null) {
                    viewOriginX = cameraState[0];
                    cameraX = cameraState[1];
                    cameraY = cameraState[2];
                    scrollX = cameraState[3];
                    scrollY = cameraState[4];
                    boundMaxX = cameraState[6];
                    boundMaxY = cameraState[8];
                    boundMinX = cameraState[5];
                    boundMinY = cameraState[7];
                }
            }
        }

        // Both modes end the same way: spawn nearby objects, reset the vehicle counters, snap the
        // camera without easing and restart the music.
        updateObjects();
        PlayerVehicle.resetCounters();
        updateCamera(true);
        restartAudio(0);
        frameSeq = 1;
    }

    public static void saveSettings() {
        RecordStore store = null;
        try {
            // Layout: 10 single-byte settings, 8 rank ints (32 bytes), 40 time ints (160 bytes)
            // and one slot byte, 203 bytes in all. setRecord overwrites record 1, so the record
            // must already exist. Failures are swallowed, and closing is attempted regardless.
            byte[] data = new byte[203];
            store = RecordStore.openRecordStore("sn", true);
            int pos = 0;
            data[pos++] = (byte)(musicOn?1:0);
            data[pos++] = (byte)(sfxOn?1:0);
            data[pos++] = (byte)(soundOn?1:0);
            data[pos++] = (byte)difficulty;
            data[pos++] = (byte)language;
            data[pos++] = 0;
            data[pos++] = (byte)(vibrate?1:0);
            data[pos++] = (byte)currentLevel;
            data[pos++] = (byte)lastLevel;
            data[pos++] = (byte)lives;

            // values are stored as little-endian 32-bit ints
            for(int k = 0; k < 8; ++k) {
                // Bytes are written lowest first; for example, 0x01020304 is stored as 04 03 02
                // 01.
                data[pos++] = (byte)rankValues[k];
                data[pos++] = (byte)((rankValues[k] & 0xff00) >> 8);
                data[pos++] = (byte)((rankValues[k] & 0xff0000) >> 16);
                data[pos++] = (byte)((rankValues[k] & ~0xffffff) >> 24);
            }

            for(int k = 0; k < 40; ++k) {
                data[pos++] = (byte)timeRecords[k];
                data[pos++] = (byte)((timeRecords[k] & 0xff00) >> 8);
                data[pos++] = (byte)((timeRecords[k] & 0xff0000) >> 16);
                data[pos++] = (byte)((timeRecords[k] & ~0xffffff) >> 24);
            }

            data[pos] = (byte)lastSlot;
            store.setRecord(1, data, 0, 203);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * An id of −1 hides that message. For the top message only, −2 draws a small white marker
     * instead of text.
     */
    public static void showMessage(int bottomId, int topId, boolean keep) {
        topMsgId = topId;
        bottomMsgId = bottomId;
        msgKeep = keep;
    }

    /**
     * Nothing is drawn while hideDepth is positive. Anchors 36 and 40 are Graphics BOTTOM|LEFT and
     * BOTTOM|RIGHT, so the top message sits at the bottom-left corner and the bottom message at
     * the bottom-right. The background frames are skipped in state 6 unless keepFlag is set.
     */
    public static void drawHud(Graphics graphics) {
        if(hideDepth > 0) {
            return;
        }

        if(fonts[0] != null) {
            fonts[0].setStyle(0);
            if(topMsgId != -1) {
                if(topMsgId == -2) {
                    ScreenConstants.gfx.setColor(16777215);
                    ScreenConstants.drawEdges(0, ScreenConstants.height - 10 + 1, 10, ScreenConstants.height - 10 + 1, 5, ScreenConstants.height - 1);
                } else {
                    if(spriteSheet != null && (state != 6 || keepFlag)) {
                        spriteSheet.drawFrame(graphics, 4, 0, 0, ScreenConstants.height, 0, 0, 0);
                    }

                    fonts[0].drawString(graphics, ScreenConstants.getString(topMsgId), 5, ScreenConstants.height - 4, 36);
                }
            }

            if(bottomMsgId != -1 && bottomMsgId != -2) {
                if(spriteSheet != null && (state != 6 || keepFlag)) {
                    spriteSheet.drawFrame(graphics, 5, 0, ScreenConstants.width, ScreenConstants.height, 0, 0, 0);
                }

                fonts[0].drawString(graphics, ScreenConstants.getString(bottomMsgId), ScreenConstants.width - 5, ScreenConstants.height - 4, 40);
            }
        }
    }

    /**
     * Orders the definitions ascending by x (def[4]) by swapping whenever a later entry has a
     * smaller x. This is a quadratic, unstable sort, and it reads every slot below objectCount, so
     * those slots must be filled.
     */
    public static void sortByX(int unused) {
        for(int first = 0; first < objectCount - 1; ++first) {
            for(int second = first; second < objectCount; ++second) {
                if(objectDefs[first][4] > objectDefs[second][4]) {
                    short[] swap = objectDefs[first];
                    objectDefs[first] = objectDefs[second];
                    objectDefs[second] = swap;
                }
            }
        }

    }

    /**
     * Music is faded only when sound is enabled; otherwise nothing happens.
     */
    static void restartAudio(int unused) {
        if(soundOn) {
            Entity.fadeMusic(0);
        }

    }

    /**
     * loadMode 1 drops the level data and the checkpoint. Mode 2 runs a full teardown when
     * continues were used. Mode 3 rebuilds the sprite pool, and mode 4 resets both entity layers.
     */
    public static void finishLevel() {
        if(loadMode == 1) {
            levelData = null;
            savedState = null;
            checkpointValue = 0;
            cameraState = null;
        } else if(loadMode == 2) {
            if(continueCount != 0) {
                stopAllState();
            }
        } else if(loadMode == 3) {
            resetPool();
        } else if(loadMode == 4) {
            Entity.setLayer(0, true);
            Entity.setLayer(1, true);
            bossBlink = null;
        }

    }

    /**
     * Drops both image references; refreshItems reloads menuImage on its next call.
     */
    public static void releaseResources() {
        menuImage = null;
        bgSprite = null;
    }

    /**
     * Positions are 8.8 fixed point, so >> 8 gives pixels. Normally the camera follows the player.
     * When an active linked object is more than width/5 px away, x becomes player/5 + linked·4/5
     * and y the average of the two. For example, a player at 1000 px and a linked object at 1200
     * px give a target x of 1160 px.
     */
    public static void updateCamera(boolean snap) {
        int lead = 40;
        int targetY = GameObject.player.y;
        int targetX;
        if(camTargetX == 0) {
            camTargetX = 0;
            if(GameObject.linked != null && GameObject.linked.mode != 0 && Math.abs(GameObject.player.x - GameObject.linked.x) > ScreenConstants.width / 5 << 8) {
                targetX = GameObject.player.x / 5 + (GameObject.linked.x << 2) / 5;
                targetY = (GameObject.player.y >> 1) + (GameObject.linked.y >> 1);
            } else {
                targetX = GameObject.player.x;
            }
        } else {
            // While camTargetX is nonzero, the camera scrolls. Once camTimer passes three frames,
            // camTargetX moves toward the player by velX ± 6656, which is 26 px in 8.8. It is
            // cleared once it lies within 6656 of the player.
            startScroll(0, 3, 4);
            if((camTimer += ScreenConstants.frameDelta) > 3 * ScreenConstants.frameDelta) {
                if(camTargetX - GameObject.player.x < 0) {
                    camTargetX = camTargetX + GameObject.player.velX + 6656;
                }

                if(camTargetX - GameObject.player.x > 0) {
                    camTargetX = camTargetX + GameObject.player.velX - 6656;
                }
            }

            targetX = GameObject.player.x;
            if(Math.abs(camTargetX - GameObject.player.x) <= 6656 && camTimer > 3 * ScreenConstants.frameDelta) {
                camTargetX = 0;
            }
        }

        if((0x4020 & pressed) == 0) {
            camSnap = false;
        }

        // look ahead in the direction of movement
        int offset;
        // The look-ahead is ±40·v/5120 px, where v is the facing in mode 2 and |velX| otherwise.
        // For example, velX 2560 gives 20 px. camOffX approaches the look-ahead 4 px per call and
        // snaps to it once within 4, so the view drifts rather than jumps.
        if(GameObject.player.mode == 2) {
            if(GameObject.player.args[0] < 0) {
                lead = -40;
            }

            offset = lead * GameObject.player.facing / 5120;
        } else {
            if((((Entity)GameObject.player).flags & 1) != 0) {
                lead = -40;
            }

            offset = lead * Math.abs(GameObject.player.velX) / 5120;
        }

        if(camOffX != offset) {
            if(camOffX < offset) {
                camOffX += 4;
            }

            if(camOffX > offset) {
                camOffX -= 4;
            }

            if(Math.abs(camOffX - offset) <= 4) {
                camOffX = offset;
            }
        }

        int viewX = (targetX >> 8) - (viewHalfW >> 1) + camOffX + camBiasX;
        int viewY = (targetY >> 8) - (viewHalfH << 1) / 3 + camBiasY;
        // For speed codes 239 and 240 on interactive levels, the view is lowered by the player's
        // bounding-box height in pixels.
        if(isInteractive(currentLevel) && (GameObject.player.speedCode == 239 || GameObject.player.speedCode == 240)) {
            viewY += GameObject.player.bounds[3] - GameObject.player.bounds[1] >> 8;
        }

        // The camera jumps straight to the target when snap is set. It also jumps when the level
        // is not interactive, the exit object is absent or in one of the listed modes (checked
        // only on blocking levels), and lockTimer, decremented only when reached, has run out.
        // Otherwise both axes ease through scaleStep.
        if(!isInteractive(currentLevel) && (!isBlockingType(currentLevel) || GameObject.exitObj == null || GameObject.exitObj.mode == 15 || GameObject.exitObj.mode == 14 || GameObject.exitObj.mode == 16
                || GameObject.exitObj.mode == 19 || GameObject.exitObj.mode == 28) && GameObject.lockTimer-- <= 0 || snap) {
            cameraX = clamp(viewX, boundMinX, boundMaxX);
            cameraY = viewY;
        } else {
            int clampedX = clamp(viewX, boundMinX, boundMaxX);
            cameraX += scaleStep(clampedX - cameraX);
            int clampedY = clamp(viewY, boundMinY, boundMaxY);
            cameraY += scaleStep(clampedY - cameraY);
        }

        // The direct path leaves y unclamped, so these final checks enforce the bounds in every
        // case. If a min bound exceeds its max, the min bound wins because it is applied last.
        if(cameraX > boundMaxX) {
            cameraX = boundMaxX;
        }

        if(cameraY > boundMaxY) {
            cameraY = boundMaxY;
        }

        if(cameraX < boundMinX) {
            cameraX = boundMinX;
        }

        if(cameraY < boundMinY) {
            cameraY = boundMinY;
        }

    }

    /**
     * Per-frame pipeline: reset the frame lists, spawn blocks and nearby definitions, rebuild the
     * sorted active list, update actors, run late updates in two passes, tick, then advance the
     * fade timer. Any exception silently ends the rest of the frame.
     */
    public static void updateObjects() {
        try {
            activeCount = 0;
            deferredCount = 0;

            if(blockCount > 0) {
                for(int k = 0; k < blockCount; ++k) {
                    short[] block;
                    if((block = blocks[k]) != null) {
                        int left = block[4] << 8;
                        int top = block[5] << 8;
                        int blockWidth = block[7] << 8;
                        int blockHeight = block[8] << 8;
                        // A block spawns only while the player is strictly inside its rectangle
                        // and neither bit 4 nor bit 2 of its flag word is set.
                        if(GameObject.player.x < left + blockWidth && GameObject.player.x > left && GameObject.player.y < top + blockHeight && GameObject.player.y > top
                                && (block[0] & 4) == 0 && (block[0] & 2) == 0) {
                            createObject(-1, block);
                        }
                    }
                }
            }

            // binary search the x-sorted definitions for one near the player,
            // then spawn everything in view to its left and right
            short[][] defs = objectDefs;
            int count = objectCount;
            int low = 0;
            int high = count - 1;
            int mid = count >> 1;
            int steps = 0;
            int found = -1;

            // The search halves the window until the definition at mid lies within viewHalfW px of
            // the player horizontally. On the next pass it walks left from there, then right from
            // the found index, creating every definition inside the view. Null slots step mid
            // forward, and steps caps the loop at count passes.
            do {
                ++steps;
                short[] def;
                if((def = defs[mid]) != null) {
                    if(found != -1) {
                        int defX = def[4] << 8;
                        int defY = def[5] << 8;
                        boolean inRange = defX - GameObject.player.x > -(viewHalfW << 8);
                        if(GameObject.targetObj != null) {
                            int edge = GameObject.player.x - (viewHalfW << 8);
                            // With a target object, the left edge extends to its args[0] when that
                            // is further left. Further down, the right edge extends to args[2]
                            // when that is further right.
                            inRange = defX > (GameObject.targetObj.args[0] < edge?GameObject.targetObj.args[0]:edge);
                        }

                        while(inRange) {
                            if(def[2] != 106 && defY - GameObject.player.y > -(viewHalfH << 8) && defY - GameObject.player.y < viewHalfH << 8
                                    && (def[0] & 4) == 0 && (def[0] & 2) == 0) {
                                createObject(mid, def);
                            }

                            if(--mid < 0) {
                                break;
                            }

                            if((def = defs[mid]) != null) {
                                defX = def[4] << 8;
                                defY = def[5] << 8;
                            }

                            inRange = defX - GameObject.player.x > -(viewHalfW << 8);
                            if(GameObject.targetObj != null) {
                                int edge = GameObject.player.x - (viewHalfW << 8);
                                inRange = defX > (GameObject.targetObj.args[0] < edge?GameObject.targetObj.args[0]:edge);
                            }
                        }

                        int next = found;
                        short[] right;
                        int rightX = (right = defs[next])[4] << 8;
                        int rightY = right[5] << 8;
                        boolean inRightRange = rightX - GameObject.player.x < viewHalfW << 8;
                        if(GameObject.targetObj != null) {
                            int edge = GameObject.player.x + (viewHalfW << 8);
                            inRightRange = rightX < (GameObject.targetObj.args[2] > edge?GameObject.targetObj.args[2]:edge);
                        }

                        while(inRightRange) {
                            if(right[2] != 106 && rightY - GameObject.player.y > -(viewHalfH << 8) && rightY - GameObject.player.y < viewHalfH << 8
                                    && (right[0] & 4) == 0 && (right[0] & 2) == 0) {
                                createObject(next, right);
                            }

                            ++next;
                            if(next > count - 1) {
                                break;
                            }

                            if((right = defs[next]) != null) {
                                rightX = right[4] << 8;
                                rightY = right[5] << 8;
                            }

                            inRightRange = rightX - GameObject.player.x < viewHalfW << 8;
                            if(GameObject.targetObj != null) {
                                int edge = GameObject.player.x + (viewHalfW << 8);
                                inRightRange = rightX < (GameObject.targetObj.args[2] > edge?GameObject.targetObj.args[2]:edge);
                            }
                        }
                        break;
                    }

                    int defX = def[4] << 8;
                    if(GameObject.player.x - defX > viewHalfW << 8) {
                        low = mid;
                        mid = mid + high >> 1;
                    } else if(GameObject.player.x - defX < -(viewHalfW << 8)) {
                        high = mid;
                        mid = low + high >> 1;
                    } else {
                        found = mid;
                    }
                } else {
                    ++mid;
                }
            } while(steps < count);

            if(triggerCount > 0) {
                for(int k = 0; k < 15; ++k) {
                    short[] trigger;
                    if((trigger = triggers[k]) != null) {
                        int triggerX = trigger[4] << 8;
                        int triggerY = trigger[5] << 8;
                        if(triggerX - GameObject.player.x < viewHalfW << 8 && triggerY - GameObject.player.y > -(viewHalfH << 8) && triggerY - GameObject.player.y < viewHalfH << 8
                                && (trigger[0] & 4) == 0 && (trigger[0] & 2) == 0) {
                            createObject(k, trigger);
                        }
                    }
                }
            }

            // The player is always the first entry of the deferred list and is inserted into the
            // sorted list before any other actor this frame.
            insertSorted(GameObject.player);
            addActiveActor(GameObject.player);

            for(int k = 0; k < actorCount; ++k) {
                GameObject actor;
                if((actor = actors[k]) != null && actor != GameObject.player) {
                    actor.update();
                    // These types get flags1 bits 1 and 2 forced on before the checks, which lets
                    // isCollidable and canInteract accept them.
                    if(actor.type == 1073741824 || actor.type == 49 || actor.type == 58 || actor.type == 37 && actor.args[2] == 3) {
                        actor.flags1 |= 1;
                        actor.flags1 |= 2;
                    }

                    if(isCollidable(actor)) {
                        insertSorted(actor);
                    }

                    // Actors not hidden by flag 0x40000 join the deferred list if they can
                    // interact or are one of the special objects listed. The special ones also get
                    // flags1 bit 2.
                    if((((Entity)actor).flags & 0x40000) == 0 && (canInteract(actor) || actor == GameObject.exitObj || actor == GameScreen.player || actor == GameObject.focusObj
                            || actor.type == 40 || actor.type == 65543 && actor.args[2] == 1 || actor.type == 45 && actor.count > 0)) {
                        if(actor == GameObject.exitObj || actor == GameScreen.player || actor == GameObject.focusObj || actor.type == 40 || actor.type == 65543 && actor.args[2] == 1
                                || actor.type == 45 && actor.count > 0) {
                            actor.flags1 |= 2;
                        }

                        addActiveActor(actor);
                    }
                }
            }

            // Two passes ensure every object of type Integer.MIN_VALUE runs its late update after
            // all the other objects.
            for(int k = 0; k < deferredCount; ++k) {
                GameObject obj;
                if((obj = deferredList[k]).type != Integer.MIN_VALUE) {
                    obj.lateUpdate();
                }
            }

            for(int k = 0; k < deferredCount; ++k) {
                GameObject obj;
                if((obj = deferredList[k]).type == Integer.MIN_VALUE) {
                    obj.lateUpdate();
                }
            }

            // Ticking is skipped for types 42, 43, 47 and 57, and for the player while it is in
            // mode 7.
            for(int k = 0; k < deferredCount; ++k) {
                if((deferredList[k] != GameObject.player || deferredList[k].mode != 7) && deferredList[k].type != 42 && deferredList[k].type != 43
                        && deferredList[k].type != 47 && deferredList[k].type != 57) {
                    deferredList[k].tick(ScreenConstants.frameDelta);
                }
            }

            // In state 2, fadeTimer counts up by one per frame to 60 and then switches to state 1.
            // In state 3 it counts down to 0 and then switches to state 0.
            switch(fadeState) {
                case 2:
                    if(fadeTimer < 60) {
                        ++fadeTimer;
                        break;
                    }

                    fadeState = 1;
                    break;
                case 3:
                    if(fadeTimer > 0) {
                        --fadeTimer;
                        break;
                    }

                    fadeState = 0;
                    break;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Fills only the intersection of the rectangle with the current clip. For example, clip (0, 0,
     * 240, 320) and rectangle (0, 84, 240, 161) fill exactly (0, 84, 240, 161). The saved clip is
     * then set back.
     */
    public static void clipSet(int x, int y, int width, int height) {
        int clipX = ScreenConstants.gfx.getClipX();
        int clipY = ScreenConstants.gfx.getClipY();
        int clipWidth = ScreenConstants.gfx.getClipWidth();
        int clipHeight = ScreenConstants.gfx.getClipHeight();
        ScreenConstants.fillRect(x > clipX?x:clipX, y > clipY?y:clipY,
                (x + width < clipX + clipWidth?x + width:clipX + clipWidth) - (x > clipX?x:clipX),
                (y + height < clipY + clipHeight?y + height:clipY + clipHeight) - (y > clipY?y:clipY));
        ScreenConstants.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Masks off the top byte, so only the 24-bit RGB part reaches setColor.
     */
    public static void setColor(int color) {
        ScreenConstants.gfx.setColor(color & 16777215);
    }
}
