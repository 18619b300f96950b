package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// ================================================================
// GameCanvas - the main game canvas
// Combines input, screen coordinates and the image cache
// ================================================================

/**
 * Every clip assumes a 128 by 128 area, with rows 113 to 127 kept for the bottom bar.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    // Time the last frame took to paint
    // --- Loop and timing ---
    public long frameTime;

    // Minimum time a frame lasts
    public long delay;

    // Time the current frame started
    public long frameStart;

    public boolean needsRedraw = false;
    public StringBuffer softkeyRightText = null;
    public StringBuffer softkeyLeftText = null;
    public int tick = 0;
    public Graphics graphics;
    // --- Rendering ---
    public DirectGraphics directGraphics;
    // loading stages done: 1 = sounds, 2 = banks, 4 = texts
    public int loadStageBits = 0;
    public int loadBarCursor = 0;
    public int soundOn = 1;

    // Index of the loaded sound bank, -1 if none
    public byte currentSoundBank;
    public byte byteValue1 = 0;
    public byte soundBankCount;

    // Little-endian offsets per bank; at each offset a count followed by the sound indices
    public byte[] soundBankTable;
    public byte sbSoundCount;
    public byte[] sbSoundAttr;
    public StringBuffer[] sbLabels;

    // Offset and length of each sound in the "S0" resource
    public short[] soundOffsets;
    public int loadedSoundCount = 0;
    public Sound sound;
    public int currentSound;
    public byte[][] soundData;
    public int soundChannelCount = -1;
    public int soundCount = 0;
    public int soundLoops = 1;
    public static Font font;
    public static int maxLineWidth;

    // Texts inserted for "&N" markers in wrapped text
    public static StringBuffer[] hints;
    public int keyQueueRead;
    public int keyQueueWrite;
    public int keyState;
    public int keyQueueMask;
    public int[] pressedQueue;
    public int[] releaseQueue;
    public int currentKeys;
    public int previousKeys;
    public int newKeys;
    public int lastKey;
    // --- Key repeat and mapping ---
    public int lastPressTick;
    public int samePressCount;
    public int[] activeKeyMap;
    public int[] menuKeyMap;
    // --- Game arrays ---
    public int[] gameKeyMap;
    public int[] textKeyMap;
    public Random random;
    public Random randomAux;
    public int[] enemyX;
    public int[] enemyY;
    public int[] cacheA;
    public int[] cacheB;
    public int[] bulletX;
    public int[] bulletY;
    public int[] bulletSpeeds;
    public Image[] spriteImages;
    // --- Camera / map scroll ---
    public int cameraX;
    public int cameraY;
    public int bufTilesX;
    public int bufTilesY;
    public int bufferWidth;
    public int bufferHeight;
    public int mapBlocksX;
    public int mapBlocksY;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int blockCount;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public byte[] blockTiles;
    public byte[] blockIndex;
    public byte[] tileAttr;
    public int slideOffset;
    public int shakeAmount;
    public int bufferStride;
    public int lineStride;
    public byte[] tilePixels;
    public short[] screenBuffer;
    public short[] colorTable;
    public short[] decodedTile;
    public int cachedTileId;
    public int loadStageState = 80;
    public byte glideFrameCounter;
    public int[] playerPos;          // [0] player x, [1] player y
	// Tile probes around the player; index 0 is the tile under the feet.
    public byte[] probeResults;
    public byte playerFrame;
    public byte sparklePhase;
    public byte sparkleCount;
    public byte gameOverFlag;
    public byte collectedKind;
    public byte lives;
    public byte extraLifeCounter;
    public byte ammo;
    public int powerItemFlags;
    public byte health;
    public short slotCount;
    public short shooterCount;
    public short movingTileSlots;
    public short pickupRecordCount;
    public byte[] slotData;
    public byte[] pickupRecords;
    public short[] patrolRanges;   // 5 values per entry: [0] entity id, [2] left bound, [4] right bound
    public byte[] activeIds;
    public byte[] overlayList;
    public byte activeCount;
    public byte overlayCount;
    public byte jumpPhase;
    public byte movedThisFrame;
    public byte rideState;
    public byte actionCode;
    public byte markerCount;
    public byte startSlot;
    public byte knockbackTimer;
    public byte collectedMask;
    public int pickupFlags;
    public byte playerForm;
    public short playerIndex;
    public short movingTileBase;
    public byte movingTileCount;
    public byte exitGateSlot;
    public int[] entityState;
    public short[] slotBaseX;
    public short[] slotBaseY;
    public short[] slotOffX;
    public short[] slotOffY;
    public short[] markerX;
    public short[] markerY;
    public short[] bulletData;
    public short patrolCount;
    public byte[] hitboxTable;
    public byte tileResult;
    public byte tileResultB;
    public int lastFrame;
    public byte entFlags;
    public byte entFrame;
    public byte entPhase;
    public byte entCounter;
    public byte maxHealth;
    public byte jumpHeight;
    public byte gravity;
    public byte maxFallSpeed;
    public byte walkFrameMax;
    public byte walkFrameMaxB;
    public byte airFrameMax;
    public byte airFrameMaxB;
    public byte hurtFrameMax;
    public byte hurtFrameMaxB;
    public int spriteIdleA;
    public int spriteIdleB;
    public int spriteWalkA;
    public int spriteWalkB;
    public int spriteAirA;
    public int spriteAirB;
    public int spriteHurtA;
    public int spriteHurtB;
    public int tileColTmp;
    public int tileRowTmp;
    public int cellXTmp;
    public int cellYTmp;
    public int blockSlotTmp;
    public int tileTmp;
    public byte airFrames = -1;
    public byte dirLatch = 0;
    public byte releaseFrames = 0;
    public byte loopIndex;
    public byte innerLoopIndex;
    public byte fallStep;
    public byte knockbackMode;
    public int tempValue;
    public int dataOffset;
    public int centerX;
    public int centerY;
    public int recOffset;
    public int distance;
    public short statusFlags;
    public byte idleCounter;
    public byte playerPose;
    public byte groundState;
    public byte deltaY;
    public byte activeIndex;
    public int fallSpeed;
    public int targetGroundY;
    public int tileOriginX;
    public int tileOriginY;
    public int gameStarted = 0;
    // game config
    public int focusX = 64;
    public int focusY = 150;
    public byte worldStyle = 1;
    public byte levelNumber = 1;
    public byte phaseFlag; // update phase
    public byte loadingFlag;
    public byte levelTextsCleared = 0;
    public int levelLoadStage = 0;
	// Sprite bank slot for each sprite sheet, -1 when not loaded.
    public byte[] bankSlots;
    public short[][] bankXs;
    public short[][] bankYs;
    public short[][] bankWidths;
    public short[][] bankHeights;
    public short[][] bankOffsetX;
    public short[][] bankOffsetY;
    public Image[] bankImages;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int bankStep = 0;
	// Which of the stored variants of each text entry is read.
    public byte language;
	// Text slot for each text file, -1 when not loaded.
    public byte[] textSlots;
    public StringBuffer[][] dialogLines;
    public int textStep = 0;
    public int[][] tableCache;
    public int menuAnimTick = 0;
    public byte menuBanksLatch = 0;
    public byte newGame = 0;
    public byte introPage = 0;
    public int menuClipTop = 2;
    public int intValue71 = 0;
    public int menuWidth;
    public int menuHeight;
    public byte splashPage = 0;
    public int[] intTable16 = {458752, 458753, 458754};
    public int flashCounter = 0;
    public int pendingChoice;
    public char[] initials;
    public char[] slotInitials;
    public int selectedSlot;
    public byte maxLevel = 1;
    public byte levelOffset = 4;
    public int menuBase = 0;
    public byte screenId = 1;
    public byte drawnScreen = 0;
    public byte nextScreen = 1;
    /**
     * Holds the id of the screen left at the last completed fade.
     */
    public byte previousScreen;
    /**
     * 0 is the opening phase, 1 interactive, 2 fading out.
     */
    public byte menuPhase = 0;
    public byte menuBuilt = 0;
    public byte languageChoice = 0;
    public int frameTick = 0;
    public int tableIndex = 0;
    public int cursorPos;
    public StringBuffer editBuffer;
    public int lastEditTick;
    public int lastDigit;
    public int[] savedKeyMap;
    public int menuSelection = 1;
    public int lastSelection = 1;
    public int menuTop = 0;
    public int itemsBuilt = 0;
    public int[] itemOffsets;
    public int[] itemDrawPos;
    public Image[] itemImages;
    public int[] itemSizes;
    public int[] savedSelections;
    public int menuScrollY;
    public int scrollTarget;
    public int titleMusicPending = 0;
    public int settingsLoaded = -1;
    public int loadedSlot = -1;
    public int intValue92 = -1;
    public int loadAttempts = 0;
    public int intValue94 = 0;
    public byte playerChoice;
    public int menuX;
    private GameMidlet midlet;
    public boolean hidden = false;

    /**
     * Paints a frame, then waits on this object for whatever remains of delay. When the
     * canvas is hidden, it only yields, so no painting happens. The loop ends once the midlet's
     * runState becomes 0.
     */
    public void run() {
        while (this.midlet.runState != 0) {
            if (this.isShown()) {
                frameStart = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                this.frameTime = System.currentTimeMillis() - this.frameStart;
                if (this.frameTime < this.delay) {
                    try {
                        synchronized(this) {
                            this.wait(this.delay - this.frameTime);
                        }
                        // Measured again after the wait, so frameTime covers the whole frame,
                        // including the wait.
                        this.frameTime = System.currentTimeMillis() - this.frameStart;
                    }
                    catch (Exception ex) {}
                }
            }
            Thread.yield();
        }
        // Sound is stopped before the midlet is destroyed and reports itself destroyed.
        this.stopAllSounds();
        this.midlet.destroyApp(false);
        this.midlet.notifyDestroyed();
    }

    public void setTitles(final StringBuffer primaryTitle, final StringBuffer secondaryTitle) {
        this.softkeyLeftText = primaryTitle;
        this.softkeyRightText = secondaryTitle;
    }

    public void setLanguage(final int newLanguage) {
        if (language != newLanguage) {
            // The texts are released while language still names the old language, and reloaded
            // after it changes. Choosing the same language keeps the loaded texts.
            this.releaseTexts();
            language = (byte)newLanguage;
            this.reloadTexts();
        }
    }

    public int getSoundCount() {
        if (currentSoundBank == -1) {
            return 0;
        }
        // The bank table begins with one 2-byte little-endian offset per bank, at bank * 2. For
        // bank 3, bytes 6 and 7 of 0x10 and 0x01 give 16 + 256 = 272. The byte at that offset is
        // the number of sounds in the bank.
        int offset = (soundBankTable[currentSoundBank << 1] & 0xFF) + (soundBankTable[(currentSoundBank << 1) + 1] << 8);
        return soundBankTable[offset];
    }

    public boolean loadNextSound() {
        if (currentSoundBank == -1) {
            return true;
        }
        int offset = (soundBankTable[currentSoundBank << 1] & 0xFF) + (soundBankTable[(currentSoundBank << 1) + 1] << 8);

        // Sounds load one per call so a loading screen can keep painting. If the resource cannot
        // be opened, loadedSoundCount does not advance, and the same sound is tried again on the
        // next call.
        byte soundIndex = soundBankTable[offset + 1 + loadedSoundCount];
        try {
            // A new stream is opened for every sound because the offset in soundOffsets is counted
            // from the start of the resource.
            final InputStream stream = this.getClass().getResourceAsStream("S0");

            stream.skip(soundOffsets[soundIndex << 1]);
            this.readSound(soundIndex, stream, soundOffsets[1 + (soundIndex << 1)]);
            stream.close();
            ++loadedSoundCount;
        }
        catch (Exception ex) {}
        return loadedSoundCount == this.getSoundCount();
    }

    public void enterScene(final int scene) {
        // Re-entering the current bank does nothing. Bank numbers at or past soundBankCount are
        // ignored and leave the current bank loaded.
        if (currentSoundBank == scene) {
            return;
        }
        if (scene >= soundBankCount) {
            return;
        }
        if (currentSoundBank != -1) {
            // The previous bank is stopped and fully released before the new one is read, so the
            // two are never held in memory together.
            this.exitScene(false);
        }
        int offset = (soundBankTable[scene << 1] & 0xFF) + (soundBankTable[(scene << 1) + 1] << 8);
        try {
            // If a sound fails to load, the remaining sounds in the bank are skipped, but the bank
            // is still marked current.
            for (int count = soundBankTable[offset++]; count > 0; --count) {
                final byte soundIndex = soundBankTable[offset++];
                final InputStream stream = this.getClass().getResourceAsStream("S0");
                stream.skip(soundOffsets[soundIndex << 1]);
                this.readSound(soundIndex, stream, soundOffsets[1 + (soundIndex << 1)]);
                stream.close();
            }
        }
        catch (Exception ex) {}
        currentSoundBank = (byte)scene;
    }

    public void exitScene(final boolean keepBank) {
        if (currentSoundBank == -1) {
            return;
        }
        this.setSoundGain(0, 0);
        this.setSoundGain(1, 0);
        this.stopSound(0);
        this.stopSound(1);
        for (int offset = (soundBankTable[currentSoundBank << 1] & 0xFF) + (soundBankTable[(currentSoundBank << 1) + 1] << 8), count = soundBankTable[offset++], i = 0; i < count; ++i) {
            this.releaseSound(soundBankTable[offset++]);
        }
        if (!keepBank) {
            currentSoundBank = -1;
        }
        else {
            // With keepBank, the sound data is freed but the bank stays selected, and the counter
            // is reset so loadNextSound reloads it one sound at a time.
            loadedSoundCount = 0;
        }
    }

    public void allocateSounds(final int soundChannelCount, final int soundCount) {
        // A zero count, or a negative one, leaves the sound setup untouched.
        if (soundChannelCount * soundCount <= 0) {
            return;
        }
        // Only one Sound object exists. The channel arguments in the playback methods do not
        // select anything, and every call acts on this one object.
        if (this.sound == null) {
            this.sound = new Sound(100, 100L);
        }
        if (this.soundData == null) {
            this.soundData = new byte[soundCount][];
        }
        this.soundChannelCount = soundChannelCount;
        this.soundCount = soundCount;
        this.currentSound = -1;
    }

    public void releaseSound(final int soundIndex) {
        this.soundData[soundIndex] = null;
        // The collector is requested right away so the freed sound data is reclaimed promptly.
        System.gc();
    }

    public void readSound(final int soundIndex, final InputStream in, final int length) throws Exception {
        // A sound already in memory is not read again, even when the stream is at a different
        // position.
        if (this.soundData[soundIndex] == null) {
            this.soundData[soundIndex] = new byte[length];
            readBytes(in, this.soundData[soundIndex], 0, length);
        }
    }

    public void playSound(final int soundIndex, final int channel, final int volume, final int loops) {
        if (soundIndex >= this.soundCount) {
            return;
        }
        if (this.soundData[soundIndex] == null) {
            return;
        }
        if (this.sound == null) {
            return;
        }
        this.sound.stop();
        if (volume != 0) {
            // The sound data is re-initialised only when a different sound is requested. Replaying
            // the same index reuses what is already loaded.
            if (this.currentSound != soundIndex) {
                this.sound.init(this.soundData[soundIndex], 1);
                this.currentSound = soundIndex;
            }
            // A volume of 1 gives a gain of 255.
            this.sound.setGain(volume * 255);
            this.sound.play(loops);
        }
        this.soundLoops = loops;
    }

    public void setSoundGain(final int channel, final int volume) {
        if (this.sound == null) {
            return;
        }
        if (volume == 0) {
            this.sound.stop();
        }
        else {
            // Playback resumes with the loop count from the last playSound call.
            this.sound.setGain(volume * 255);
            this.sound.play(this.soundLoops);
        }
    }

    public void stopSound(final int channel) {
        if (this.sound == null) {
            return;
        }
        this.sound.stop();
    }

    public void stopAllSounds() {
        this.setSoundGain(0, 0);
        this.setSoundGain(1, 0);
        this.stopSound(0);
        this.stopSound(1);
    }

    public static int toUnsigned(final byte b) {
        // Maps a signed byte to 0..255. For example, -1 becomes 255.
        return b + 256 & 0xFF;
    }

    public static int readIntAt(final byte[] data, final int offset) {
        int byte0 = data[offset];
        byte0 = ((byte0 < 0) ? (256 + byte0) : byte0);
        int byte1 = data[offset + 1];
        byte1 = ((byte1 < 0) ? (256 + byte1) : byte1);
        // Little-endian: the bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
        int value = byte1 << 8 | byte0;
        int byte2 = data[offset + 2];
        byte2 = ((byte2 < 0) ? (256 + byte2) : byte2);
        value = (value | byte2 << 16 | data[offset + 3] << 24);
        return value;
    }

    /**
     * Stores value in little-endian order and returns the index just past the 4 bytes written,
     * which is offset + 4.
     */
    public static int writeInt(final int value, final byte[] data, int offset) {
        data[offset++] = (byte)(value & 0xFF);
        data[offset++] = (byte)(value >> 8 & 0xFF);
        data[offset++] = (byte)(value >> 16 & 0xFF);
        data[offset++] = (byte)(value >> 24 & 0xFF);
        return offset;
    }

    public InputStream openResource(final String name) {
        return this.getClass().getResourceAsStream(name);
    }

    public static byte readByte(final InputStream in) {
        byte b = 0;
        try {
            b = (byte)in.read();
        }
        catch (Exception ex) {
            // A failed read gives -1, the same value the end of the stream gives.
            b = -1;
        }
        return b;
    }

    public static short readShort(final InputStream in) {
        int value = 0;
        try {
            value = in.read();
            value |= in.read() << 8;
        }
        catch (Exception ex) {}
        return (short)value;
    }

    public static int readInt(final InputStream in) {
        int value = 0;
        try {
            value = in.read();
            value |= in.read() << 8;
            value |= in.read() << 16;
            value |= in.read() << 24;
        }
        catch (Exception ex) {}
        return value;
    }

    public static void readBytes(final InputStream in, final byte[] data, int offset, final int length) {
        try {
            for (int i = 0; i < length; ++i) {
                data[offset++] = readByte(in);
            }
        }
        catch (Exception ex) {}
    }

    public static void readInts(final InputStream in, final int[] data, int offset, final int length) {
        try {
            for (int i = 0; i < length; ++i) {
                data[offset++] = readInt(in);
            }
        }
        catch (Exception ex) {}
    }

    public static int skipBytes(final InputStream in, final int count) {
        try {
            return (int)in.skip(count);
        }
        catch (Exception ex) {
            // Returns the number of bytes actually skipped, or -1 on an error.
            return -1;
        }
    }

    public static void closeStream(final InputStream in) {
        try {
            in.close();
        }
        catch (Exception ex) {}
    }

    public static int saveRecord(final String storeName, int recordId, final int length, final byte[] data) {
        // Record store ids start at 1, so slot 0 is stored in record 1.
        ++recordId;
        int written;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Empty records are added until the target id exists, because setRecord needs an
            // existing record.
            for (int numRecords = store.getNumRecords(); numRecords < recordId; ++numRecords) {
                store.addRecord(null, 0, 0);
            }
            // The space the old record already uses counts as available, since it gets
            // overwritten. Returns the bytes written, or -1 when the data does not fit or the
            // store fails.
            if (store.getSizeAvailable() + store.getRecordSize(recordId) < length) {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(recordId, data, 0, length);
            written = length;
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            written = -1;
            // The store is closed on this path too; a store that failed to open is null and
            // closing it throws into the empty catch.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        return written;
    }

    public static byte[] loadRecord(final String storeName, int recordId) {
        byte[] record = null;
        ++recordId;
        RecordStore store = null;
        try {
            // The store is not created here. A missing store, or a slot that was never saved,
            // gives null.
            store = RecordStore.openRecordStore(storeName, false);
            if (store.getNumRecords() < recordId) {
                store.closeRecordStore();
                return null;
            }
            record = store.getRecord(recordId);
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            record = null;
        }
        return record;
    }

    public static void drawOutlinedString(final String text, final Graphics graphics, final int x, final int y, final int anchor) {
        // Draws the text at all nine positions within one pixel. The caller then draws the main
        // colour over the centre, which leaves a one-pixel outline.
        for (int dx = -1; dx < 2; ++dx) {
            for (int dy = -1; dy < 2; ++dy) {
                graphics.drawString(text, x + dx, y + dy, anchor);
            }
        }
    }

    // "@" forces a line break, "&N" inserts hints[N - 1].
    // Flag 1 draws an outline, flag 2 measures first and then centres the text vertically on y.
    public static int drawWrappedText(final StringBuffer text, final Graphics graphics, final int x, int y, final int anchor, final int face, final int style, final int size, final int lineHeight, final int maxWidth, final int color, final int flags, final int outlineColor) {
        String s = text.toString();
        font = Font.getFont(face, style, size);
        if (graphics != null) {
            graphics.setFont(font);
        }
        int start = 0;
        int consumed = 0;
        int length = s.length();
        StringBuffer line = new StringBuffer();
        maxLineWidth = 0;
        final int startY = y;
        if ((flags & 2) != 0) {
            y = 0;
        }
        while (consumed < length) {
            int spaceIndex = s.indexOf(" ", start);
            if (spaceIndex == -1) {
                spaceIndex = s.length() - 1;
            }
            String word = s.substring(start, spaceIndex + 1);
            final int breakIndex = word.indexOf("@");
            if (breakIndex != -1) {
                // Only the part before "@" joins this line. The "@" itself is counted as consumed
                // so it is never drawn.
                word = word.substring(0, breakIndex);
                ++consumed;
            }
            else if (word.indexOf("&") != -1) {
                int textIndex = 0;
                int digit;
                for (digit = 1; digit < word.length() && word.charAt(digit) != ' '; ++digit) {
                    textIndex = 10 * textIndex + (word.charAt(digit) - 48);
                }
                // N counts from 1, so "&1" inserts hints[0].
                final String inserted = hints[textIndex - 1].toString();
                // The "&N" marker is replaced in the source string itself, so the inserted text is
                // wrapped like ordinary words. Length grows to match, and start is left in place
                // so the inserted words are read next.
                s = new StringBuffer().append(s.substring(0, start)).append(inserted).append(s.substring(start + digit)).toString();
                consumed += digit;
                length += inserted.length();
                word = "";
            }
            else {
                start += word.length();
            }
            // A line is flushed when adding the word would exceed maxWidth, when everything left
            // fits on this line, or at a forced "@" break. The pending word is carried over to
            // start the next line.
            if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString()) + line.length() * 0 > maxWidth || consumed + line.length() >= length || breakIndex != -1) {
                if (breakIndex != -1) {
                    if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString()) + line.length() * 0 < maxWidth) {
                        line.append(word);
                        start += breakIndex + 1;
                    }
                    word = "";
                }
                if ((flags & 2) == 0) {
                    if (graphics != null) {
                        int shift = 0;
                        if ((anchor & 1) != 0) {
                            shift = line.length() * 0 >> 1;
                        }
                        if ((flags & 1) != 0) {
                            graphics.setColor(outlineColor);
                            drawOutlinedString(line.toString(), graphics, x - shift, y, anchor);
                        }
                        graphics.setColor(color);
                        graphics.drawString(line.toString(), x - shift, y, anchor);
                    }
                    final int lineWidth = font.stringWidth(line.toString()) + line.length() * 0;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }
                consumed += line.length();
                line.setLength(0);
                y += lineHeight;
            }
            line.append(word);
        }
        if ((flags & 2) != 0) {
            // In measuring mode, the first pass runs with y starting at 0, so y ends up as the
            // total text height. The second pass draws with the flag cleared, starting half that
            // height above the requested y. For example, 3 lines of 12 pixels at y=100 start at
            // 82.
            return drawWrappedText(text, graphics, x, startY - (y >> 1), anchor, face, style, size, lineHeight, maxWidth, color, flags & ~2, outlineColor);
        }
        // Returns the y just below the last line drawn.
        return y;
    }

    public static void drawProgressBar(final int x, final int y, final int width, final int height, final int value, final int maximum, final int borderColor, final int fillColor, final Graphics graphics) {
        final int innerWidth = width - 4;
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width - 1, height - 1);
        // Maximum must not be 0. The fill is inset 2 pixels inside the border. For example, width
        // 54 with value 3 of 10 fills 15 of the 50 inner pixels.
        final int fillWidth = value * innerWidth / maximum;
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }



    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public void hideNotify() {
        needsRedraw = true;
        stopAllSounds();
        // Clears the "texts loaded" bit to match releaseTexts, so paint reloads them before the
        // game resumes.
        loadStageBits &= ~4;
        releaseTexts();

        loadBarCursor = 0;
        hidden = true;
        // -1 makes the next paint start at tick 0, which clears the screen before drawing.
        tick = -1;
    }

    public void showNotify() {
        loadStageBits &= ~4;
        textStep = 0;
        loadBarCursor = 0;
        tick = -1;
        needsRedraw = false;
    }

    public void loadResources() {
        currentSoundBank = -1;
        try {
            InputStream in = this.getClass().getResourceAsStream("SB");

            // Resource SB holds a header byte, a big-endian-sized data block, a one-byte count,
            // count bytes, twice count shorts, then a one-byte label count and labels.
            soundBankCount = (byte)in.read();
            short dataLength = this.readShort(in);
            this.soundBankTable = new byte[dataLength];

            int index;
            for(index = 0; index < dataLength; ++index) {
                this.soundBankTable[index] = (byte)in.read();
            }

            // Read as a signed byte, so a count above 127 turns negative and the array allocation
            // throws into the catch below.
            this.sbSoundCount = (byte)in.read();
            this.sbSoundAttr = new byte[this.sbSoundCount];

            for(index = 0; index < this.sbSoundCount; ++index) {
                this.sbSoundAttr[index] = (byte)in.read();
            }

            this.soundOffsets = new short[this.sbSoundCount << 1];

            for(index = 0; index < this.sbSoundCount << 1; ++index) {
                this.soundOffsets[index] = this.readShort(in);
            }

            index = in.read();
            this.sbLabels = new StringBuffer[index];

            for(int j = 0; j < index; ++j) {
                this.sbLabels[j] = new StringBuffer();

                // labels are zero-terminated
                for(int ch = in.read(); ch != 0; ch = in.read()) {
                    this.sbLabels[j].append((char)ch);
                }
            }

            in.close();
        } catch (Exception e) {
        }

        this.allocateSounds(2, this.sbSoundCount);
        this.menuKeyMap = new int[35];
        this.gameKeyMap = new int[35];
        this.textKeyMap = new int[35];
        InputStream stream = this.openResource("D0");
        // The three tables sit 140 bytes apart, which is 35 entries of 4 bytes; the stream is
        // reopened each time and skipped from the start.
        this.skipBytes(stream, 2740);
        this.readInts(stream, this.menuKeyMap, 0, 35);
        this.closeStream(stream);
        stream = this.openResource("D0");
        this.skipBytes(stream, 2880);
        this.readInts(stream, this.gameKeyMap, 0, 35);
        this.closeStream(stream);
        stream = this.openResource("D0");
        this.skipBytes(stream, 3020);
        this.readInts(stream, this.textKeyMap, 0, 35);
        this.closeStream(stream);

        // This is the same array as menuKeyMap, not a copy; it is switched to gameKeyMap when a level
        // starts.
        this.activeKeyMap = this.menuKeyMap;
        this.pressedQueue = new int[16];
        this.releaseQueue = new int[16];
        this.resetKeys();

        this.setViewport(0, 0, 128, 128);
        this.bankSlots = new byte[10];
        this.bankXs = new short[10][];
        this.bankYs = new short[10][];
        this.bankWidths = new short[10][];
        this.bankHeights = new short[10][];
        this.bankOffsetX = new short[10][];
        this.bankOffsetY = new short[10][];
        this.bankImages = new Image[10];

        // Every bank slot starts at -1 instead of the default 0.
        for(int slot = 0; slot < 10; this.bankSlots[slot++] = -1) {
        }

        this.textSlots = new byte[11];
        this.language = 0;

        for(int slot = 0; slot < 11; this.textSlots[slot++] = -1) {
        }

        hints = new StringBuffer[20];


        this.savedSelections = new int[25];
        this.itemOffsets = new int[30];
        this.itemDrawPos = new int[30];
        this.itemSizes = new int[30];
        this.itemImages = new Image[15];

        this.initials = new char[3];
        this.slotInitials = new char[9];

        this.allocateBank(6);
        this.allocateBank(8);
        this.loadSettings();
        this.random = new Random();
        this.randomAux = new Random();
    }

    public void paint(Graphics g) {


        // tick is raised before use, so code that sets it to -1 makes the next frame see 0 and
        // clear to white.
        ++this.tick;

        this.graphics = g;

        this.directGraphics = DirectUtils.getDirectGraphics(g);
        this.graphics.setClip(0, 0, 128, 128);
        // drawnScreen holds the screen drawn last; a screen change resets keys, keeps the previous
        // screen in previousScreen and restarts tick at 0.
        if (this.drawnScreen != this.screenId) {
            this.resetKeys();
            this.previousScreen = this.drawnScreen;
            this.drawnScreen = this.screenId;
            this.tick = 0;
        }

        if (this.screenId == 0) {
            this.updateKeyEdges();
        } else {
            this.advanceKeyQueue();
        }

        // Loading runs one stage per frame until all three bits are set and loadStageBits reaches 7;
        // hideNotify clears bit 4, so texts load again after the app returns.
        if (this.loadStageBits != 7) {
            int total;
            if (this.tick == 0) {
                // -1 is 0xFFFFFFFF; setColor ignores the top byte, which leaves white.
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, 128, 128);
            }

            this.delay = 0L;
            total = this.getBankCount() + this.getTextFileCount() + this.getSoundCount();

            if ((this.loadStageBits & 1) == 0) {
                if (this.loadNextSound()) {
                    // Each stage parks loadBarCursor at the end of its share of the bar, so the next
                    // stage starts from at least that offset.
                    this.loadBarCursor = this.getSoundCount() - 1;
                    this.loadStageBits |= 1;
                }
            } else if ((this.loadStageBits & 2) == 0) {
                if (this.loadBarCursor < this.getSoundCount()) {
                    this.loadBarCursor = this.getSoundCount();
                }

                if (this.loadBankStep()) {
                    this.loadBarCursor = this.getBankCount() - 1;
                    this.loadBarCursor += this.getSoundCount();
                    this.loadStageBits |= 2;
                }
            } else if ((this.loadStageBits & 4) == 0) {
                if (this.loadBarCursor < this.getSoundCount() + this.getBankCount()) {
                    this.loadBarCursor = this.getSoundCount() + this.getBankCount();
                }

                if (this.loadTextStep()) {
                    this.loadStageBits |= 4;
                }
            }

            // Forces the bar to full: loadBarCursor becomes total - 1 here and the increment below makes
            // it equal to total.
            if (this.loadStageBits == 7) {
                this.loadBarCursor = total - 1;
                this.tick = -1;
                this.delay = 250L;
            }

            ++this.loadBarCursor;
            this.drawProgressBar(0, 108, 128, 20, this.loadBarCursor, total, 0, 0, this.graphics);
        } else {
            // hidden is cleared only at the end of this branch, so a hide during loading is still
            // handled here once loading ends.
            if (this.hidden) {
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, 128, 128);
                this.resetKeys();
                if (this.screenId == 0) {
                    // A resume on screen 0 goes to screen 18 rather than back into the running
                    // level.
                    this.screenId = 18;
                    this.nextScreen = 18;
                } else {
                    this.flashCounter = 1;
                }

                this.tick = 0;
            }

            if (this.screenId != 0) {
                this.updateFrame();
            } else {
                if (this.gameStarted == 0) {
                    // Any value below 80 is reset to 0 here, so loadStage always starts over and a
                    // partial result never carries into the next frame.
                    if (this.levelLoadStage < 80) {
                        this.levelLoadStage = 0;
                    }

                    if (this.levelTextsCleared == 0) {
                        this.unloadBank(8);
                        this.clearTexts();
                        this.levelTextsCleared = 1;
                    }

                    if (this.levelLoadStage < 80) {
                        if (this.worldStyle == 1) {
                            this.loadingFlag = 1;
                            if (this.levelNumber == 1) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 250, new StringBuffer("D1"), 4929);
                            } else if (this.levelNumber == 2) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 762, new StringBuffer("D1"), 4929);
                            } else if (this.levelNumber == 3) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 1590, new StringBuffer("D1"), 4929);
                            } else if (this.levelNumber == 4) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 2688, new StringBuffer("D1"), 4929);
                            }
                        } else if (this.worldStyle == 3) {
                            this.loadingFlag = 1;
                            // These are compared against values shifted by levelOffset; with the
                            // default of 4 they match levelNumber 5 to 10.
                            if (this.levelNumber == (byte) (9 - this.levelOffset)) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 562, new StringBuffer("D2"), 4097);
                            } else if (this.levelNumber == (byte) (10 - this.levelOffset)) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 1593, new StringBuffer("D2"), 4097);
                            } else if (this.levelNumber == (byte) (11 - this.levelOffset)) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 3035, new StringBuffer("D2"), 4097);
                            } else if (this.levelNumber == (byte) (12 - this.levelOffset)) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 4529, new StringBuffer("D2"), 4097);
                            } else if (this.levelNumber == (byte) (13 - this.levelOffset)) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D5")), 150, new StringBuffer("D2"), 4097);
                            } else if (this.levelNumber == (byte) (14 - this.levelOffset)) {
                                this.levelLoadStage = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D5")), 586, new StringBuffer("D2"), 4097);
                            }
                        }
                    }

                    if (this.levelLoadStage == 80) {
                        this.allocateText(2);
                        if (this.levelNumber == 1) {
                            // menuBase is the text index passed below shifted left 16 bits, e.g. 5
                            // << 16 = 327680 and 10 << 16 = 655360.
                            this.menuBase = 327680;
                            this.allocateText(5);
                        } else if (this.levelNumber == 2) {
                            this.menuBase = 393216;
                            this.allocateText(6);
                        } else if (this.levelNumber == 3) {
                            this.menuBase = 458752;
                            this.allocateText(7);
                        } else if (this.levelNumber == 4) {
                            this.menuBase = 524288;
                            this.allocateText(8);
                        } else if (this.levelNumber == 7) {
                            this.menuBase = 589824;
                            this.allocateText(9);
                        } else if (this.levelNumber == 9) {
                            this.menuBase = 655360;
                            this.allocateText(10);
                        }
                    }

                    if (this.levelLoadStage == 90) {
                        if (this.playerForm == 0) {
                            this.allocateBank(0);
                        } else if (this.playerForm == 1) {
                            this.allocateBank(9);
                        } else if (this.playerForm == 2) {
                            this.allocateBank(1);
                        }

                        this.allocateBank(2);
                        if (this.worldStyle == 1) {
                            this.allocateBank(3);
                        } else if (this.worldStyle == 3) {
                            // With the default levelOffset of 4 this picks bank 5 for levelNumber 9
                            // and bank 4 for every other value.
                            if (this.levelNumber == 13 - this.levelOffset) {
                                this.allocateBank(5);
                            } else {
                                this.allocateBank(4);
                            }
                        }
                    }

                    if (this.levelLoadStage == 95) {
                    }

                    if (this.levelLoadStage == 100) {
                        this.activeKeyMap = this.gameKeyMap;
                        this.setViewport(0, 0, 128, 128);
                        this.loadLevel();
                        this.initLevel();
                        this.setScroll(this.focusX, this.focusY);
                        this.drawColumns();
                        this.gameStarted = 1;
                        this.tick = -1;
                        this.phaseFlag = 0;
                    }

                    // The step runs after the stage checks above, so each of 80, 90 and 95 gets
                    // its own frame: 80 loads texts and becomes 90, and the next frame loads banks
                    // and becomes 95. At 100 nothing advances, because gameStarted is now 1.
                    if (this.levelLoadStage == 80) {
                        this.levelLoadStage += 10;
                    } else if (this.levelLoadStage == 90) {
                        this.levelLoadStage += 5;
                    } else if (this.levelLoadStage == 95) {
                        this.levelLoadStage += 5;
                    }

                    // -16776961 is 0xFF0000FF.
                    this.drawProgressBar(0, 108, 128, 20, this.levelLoadStage, 100, 0, -16776961, this.graphics);
                } else {
                    if (this.tick == 0) {
                    }

                    if (this.phaseFlag == 0) {
                        // Bit 128 of newKeys leads to screen 18 in both phases; only phase 0
                        // updates the game.
                        if ((this.newKeys & 128) != 0) {
                            this.screenId = 18;
                            this.nextScreen = 18;
                        }

                        if ((this.statusFlags & 32) != 0) {
                            this.updatePlayer();
                        }

                        this.collectVisibleEntities();
                        this.updatePhysics();
                        this.updateGame();
                    } else if ((this.newKeys & 128) != 0) {
                        this.screenId = 18;
                        this.nextScreen = 18;
                    }

                    if (this.actionCode == 10) {
                        // Set to -1 so the end-of-level handling runs only once.
                        this.actionCode = -1;
                        this.playSound(3, 0, this.soundOn, 1);
                        this.releaseLevel();
                        this.nextScreen = 14;
                        this.screenId = 14;
                    }
                }

                this.delay = 100L;
            }

            this.hidden = false;
        }

        // The collector runs once per frame after drawing, on both the loading and the game path.
        System.gc();
        // The Graphics handed to paint is used only during this call, so neither reference is
        // kept.
        this.graphics = null;
        this.directGraphics = null;
    }

    // --- Returns the action code for a keyCode ---
    public int keyToAction(int keyCode) {
        if (keyCode == KEY_NUM0)    return 0;
        if (keyCode == KEY_NUM1)    return 1;
        if (keyCode == KEY_NUM2)    return 2;
        if (keyCode == KEY_NUM3)    return 3;
        if (keyCode == KEY_NUM4)    return 4;
        if (keyCode == KEY_NUM5)    return 5;
        if (keyCode == KEY_NUM6)    return 6;
        if (keyCode == KEY_NUM7)    return 7;
        if (keyCode == KEY_NUM8)    return 8;
        if (keyCode == KEY_NUM9)    return 9;
        if (keyCode == KEY_STAR)    return 10;
        if (keyCode == KEY_POUND)   return 11;

        if (keyCode == 32768)       return 32;
        if (keyCode == 32769)       return 33;

        if (keyCode == -3)          return 20;
        if (keyCode == -4)          return 21;
        if (keyCode == -1)          return 18;
        if (keyCode == -2)          return 19;
        if (keyCode == -6)          return 15;
        if (keyCode == -7)          return 16;
        if (keyCode == -5)          return 17;
        if (keyCode == -10)         return 12;

        // Game actions are only checked when no raw key code above matched. Anything still
        // unmatched maps to 34.
        int action = getGameAction(keyCode);
        if (action == UP)         return 23;
        if (action == DOWN)       return 24;
        if (action == LEFT)       return 25;
        if (action == RIGHT)      return 26;
        if (action == FIRE)       return 27;
        if (action == GAME_A)     return 28;
        if (action == GAME_B)     return 29;
        if (action == GAME_C)     return 30;
        if (action == GAME_D)     return 31;

        return 34;
    }

    // --- Key callbacks (MIDP) ---
    public void keyReleased(int keyCode) {
        int action = keyToAction(keyCode);
        // action ranges from 0 to 34, so activeKeyMap needs at least 35 entries, each a bit
        // mask.
        queueRelease(activeKeyMap[action]);
    }

    public void keyPressed(int keyCode) {
        lastPressTick = tick;
        // samePressCount counts consecutive presses of the same key, starting at 1. lastPressTick records
        // the tick of the latest press.
        if (lastKey == keyCode) {
            samePressCount++;
        } else {
            samePressCount = 1;
        }
        lastKey = keyCode;

        int action = keyToAction(keyCode);
        queuePress(activeKeyMap[action]);
    }

    // --- Queues key presses and releases ---
    public void queuePress(int bits) {
        keyState |= bits;
        // pressedQueue and releaseQueue are 16-slot rings of press and release bits. They share the
        // write index keyQueueWrite, which the mask keeps in 0..15, so both arrays need at least 16
        // entries.
        pressedQueue[keyQueueWrite++] |= bits;
        keyQueueWrite &= 0xF;
    }

    public void queueRelease(int bits) {
        // -1 - bits equals ~bits, so the released bits are cleared from the live state.
        keyState &= (-1 - bits);
        releaseQueue[keyQueueWrite++] |= bits;
        keyQueueWrite &= 0xF;
    }

    // --- Works out the newly pressed keys from the current state ---
    public void updateKeyEdges() {
        currentKeys = keyState;
        newKeys = (currentKeys ^ previousKeys) & currentKeys;
        previousKeys = currentKeys;
    }

    // --- Applies the next event to the game frame ---
    public void advanceKeyQueue() {
        int mask = keyQueueMask;
        int idx = this.keyQueueRead;
        // A slot's release bits are applied before its press bits, so a press wins over a release
        // in the same slot. keyQueueRead stops once it meets the write index, and an empty queue leaves
        // the mask unchanged.
        mask &= (~releaseQueue[idx]);
        keyQueueMask = mask;
        keyQueueMask |= pressedQueue[keyQueueRead];
        releaseQueue[keyQueueRead] = 0;
        pressedQueue[keyQueueRead] = 0;
        if (this.keyQueueRead != keyQueueWrite) {
            this.keyQueueRead = ((this.keyQueueRead + 1) & 0xF);
        }
        currentKeys = keyQueueMask;
        // newKeys holds the keys that are down now but were up last frame. previousKeys keeps last
        // frame's keys for the next comparison.
        newKeys = (currentKeys ^ previousKeys) & currentKeys;
        previousKeys = currentKeys;
    }

    // --- Resets every input array to 0 ---
    public void resetKeys() {
        tick = 0;
        while (tick < 16) {
            pressedQueue[tick] = releaseQueue[tick] = 0;
            tick++;
        }
        samePressCount = lastPressTick = lastKey = 0;
        previousKeys = newKeys = currentKeys = keyQueueMask = keyState = keyQueueWrite = 0;
        // The read index starts one behind write index 0. The first advance reads the empty slot
        // 15 and then moves to 0.
        keyQueueRead = 15;
    }

    // --- Clears the game caches ---
    public void clearCaches() {
        menuBanksLatch = 0;
        spriteImages = null;
        enemyX = null;
        enemyY = null;
        cacheA = null;
        cacheB = null;
        bulletX = null;
        bulletY = null;
        bulletSpeeds = null;
        spriteImages = null;
        System.gc();
    }

    // --- Loads the map data stage by stage ---
    public int loadStage(StringBuffer tableName, StringBuffer mapName, int recordA, StringBuffer fileName, int recordB) {
        // This is a staged loader. Each call does one step and returns the next state: 80, 20, 40,
        // 60, then 65. Any other state restarts at 80, so a call made after 65 begins a new load.
        if (loadStageState == 80) {
            tilePixels = new byte[256 * 32];
            decodedTile = new short[64];
            cachedTileId = -1;
            colorTable = new short[256];
            InputStream is = openResource(tableName.toString());
            int i = 0;
            while (i < 256) {
                colorTable[i] = readShort(is);
                i++;
            }
            // The count byte is unsigned and stores the tile count minus one: 0 loads one tile and
            // 255 loads 256. Each tile is 32 bytes of 4-bit pixels.
            int count = readByte(is);
            if (count < 0) {
                count += 256;
            }
            count++;
            int totalBytes = count * 32;
            for (int j = 0; j < totalBytes; j++) {
                tilePixels[j] = readByte(is);
            }
            closeStream(is);
            loadStageState = 20;
            return 20;
        }

        if (loadStageState == 20) {
            InputStream is = openResource(fileName.toString());
            skipBytes(is, recordB);
            byte rowCount = readByte(is);
            // Each entry is a 4x4 block of tile ids, which takes 16 bytes.
            blockTiles = new byte[rowCount * 4 * 4];
            for (int i = 0; i < rowCount; i++) {
                readBytes(is, blockTiles, i * 4 * 4, 16);
            }
            int heightSize = toUnsigned(readByte(is));
            tileAttr = new byte[heightSize];
            readBytes(is, tileAttr, 0, heightSize);
            closeStream(is);
            loadStageState = 40;
            return 40;
        }

        if (loadStageState == 40) {
            InputStream is = openResource(mapName.toString());
            skipBytes(is, recordA);
            mapBlocksX = readByte(is);
            mapBlocksY = readByte(is);
            blockCount = mapBlocksX * mapBlocksY;
            blockIndex = new byte[blockCount];
            readBytes(is, blockIndex, 0, blockCount);
            closeStream(is);
            // Map size in pixels is blocks * 4 tiles * 8 px, so a map 10 blocks wide is 320
            // pixels.
            mapPixelWidth = mapBlocksX * 4 * 8;
            mapPixelHeight = mapBlocksY * 4 * 8;
            cameraX = 0;
            cameraY = 0;
            loadStageState = 60;
            return 60;
        }

        if (loadStageState == 60) {
            // The buffer holds 17x17 tiles (136x136 pixels, 18496 shorts). That is one tile more
            // than the 128-pixel view, so partly visible tiles at both edges fit while the buffer
            // wraps.
            bufTilesX = 17;
            bufferWidth = bufTilesX * 8;
            slideOffset = 0;
            bufTilesY = 17;
            bufferHeight = bufTilesY * 8;
            shakeAmount = 0;
            screenBuffer = new short[bufTilesX * 8 * bufTilesY * 8];
            bufferStride = bufTilesX << 6;
            lineStride = bufTilesX << 3;
            loadStageState = 65;
            return 65;
        }

        loadStageState = 80;
        return 80;
    }

    // --- Frees the tiles and the map ---
    public void releaseTileData() {
        blockTiles = null;
        blockIndex = null;
        tilePixels = null;
        tileAttr = null;
        screenBuffer = null;
        System.gc();
    }

    // --- Sets the camera position ---
    public void setScroll(int x, int y) {
        // Centers the 128-pixel view on the target. A negative result gets 64 added back, so a
        // target of 10 gives camera 10, not 0.
        x -= 64;
        y -= 64;
        if (x < 0) {
            x += 64;
        }
        if (y < 0) {
            y += 64;
        }
        if (x > mapPixelWidth - 128) {
            x = mapPixelWidth - 128;
        }
        if (y > mapPixelHeight - 128) {
            y = mapPixelHeight - 128;
        }
        cameraX = x;
        cameraY = y;
        // A jump can cover any distance, so every buffer row is redrawn instead of single strips.
        drawColumns();
    }

    // --- Scrolls centred on an object ---
    public void centerOn(int x, int y) {
        scrollTo(x - 64, y - 64);
    }

    // --- Moves the camera step by step, clamped ---
    public void scrollTo(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > mapPixelWidth - 128) {
            x = mapPixelWidth - 128;
        }
        if (y > mapPixelHeight - 128) {
            y = mapPixelHeight - 128;
        }
        int prevX = cameraX;
        int prevY = cameraY;
        // The camera moves at most 8 pixels (one tile) per axis per call, because only one new
        // column and one new row are redrawn. prevX becomes the pixel column just exposed: x + 128
        // when moving right, x when moving left.
        if (prevX <= x) {
            if (prevX + 8 < x) {
                x = prevX + 8;
            }
            prevX = x + 128;
        } else {
            if (prevX - 8 > x) {
                x = prevX - 8;
            }
            prevX = x;
        }
        cameraX = x;

        if (prevY <= y) {
            if (prevY + 8 < y) {
                y = prevY + 8;
            }
            prevY = y + 128;
        } else {
            if (prevY - 8 > y) {
                y = prevY - 8;
            }
            prevY = y;
        }
        cameraY = y;

        drawVerticalStrip(prevX, cameraY);
        drawHorizontalStrip(cameraX, prevY);
        clipLeft = cameraX - 24;
        clipTop = cameraY - 24;
        clipRight = cameraX + 128 + 24;
        clipBottom = cameraY + 128 + 24;
    }

    // --- Draws every row of the buffer ---
    public void drawColumns() {
        for (int i = 0; i < bufTilesY; i++) {
            drawHorizontalStrip(cameraX, cameraY + (i << 3));
        }
    }

    // --- Draws one vertical column of the map ---
    public void drawVerticalStrip(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x >= mapPixelWidth) {
            x = mapPixelWidth - 1;
        }
        // Buffer slots wrap modulo 17 tiles while map coordinates keep growing. drawBuffer undoes
        // the same wrap.
        int destX = (x >> 3) % bufTilesX;
        int destY = (y >> 3) % bufTilesY;
        int tileSubX = (x >> 3) & 3;
        int tileSubY = (y >> 3) & 3;
        // Tiles are grouped in 4x4 blocks. The tile coordinate shifted right by 2 selects the
        // block, and its low two bits select the tile inside it.
        int blockPos = (x >> 3 >> 2) + (y >> 3 >> 2) * mapBlocksX;
        int tileIdx = (blockIndex[blockPos] << 4) + tileSubX + (tileSubY << 2);
        int maxRows = mapPixelHeight - 1;
        // Only rows down to the map's bottom edge are drawn, and never more than the 17 buffer
        // rows.
        maxRows = (maxRows - y) >> 3;
        if (maxRows >= bufTilesY) {
            maxRows = bufTilesY;
        }

        for (int row = 0; row < maxRows; row++) {
            blitTile(destX, destY, blockTiles[tileIdx]);
            destY++;
            if (destY == bufTilesY) {
                destY = 0;
            }
            tileSubY++;
            if (tileSubY == 4) {
                blockPos += mapBlocksX;
                tileSubY = 0;
                tileIdx = (blockIndex[blockPos] << 4) + tileSubX + (tileSubY << 2);
            } else {
                // The next tile down in the same block is 4 entries on. After 4 rows the walk
                // moves to the block below.
                tileIdx += 4;
            }
        }
    }

    // --- Draws one horizontal row of the map ---
    public void drawHorizontalStrip(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (y >= mapPixelHeight) {
            y = mapPixelHeight - 1;
        }
        int destX = (x >> 3) % bufTilesX;
        int destY = (y >> 3) % bufTilesY;
        int tileSubX = (x >> 3) & 3;
        int tileSubY = ((y >> 3) & 3) << 2;
        int blockPos = (x >> 3 >> 2) + (y >> 3 >> 2) * mapBlocksX;
        int tileIdx = (blockIndex[blockPos] << 4) + tileSubX + tileSubY;
        int maxCols = mapPixelWidth - 1;
        maxCols = (maxCols - x) >> 3;
        if (maxCols >= bufTilesX) {
            maxCols = bufTilesX;
        }

        byte drawRightSeam;
        // When the strip reaches the map's right edge, one extra pass runs but that pass does not
        // advance. The last tile is drawn twice in place rather than stepping past the edge.
        if (maxCols < bufTilesX) {
            maxCols++;
            drawRightSeam = (byte) (maxCols - 1);
        } else {
            drawRightSeam = (byte) (maxCols + 1);
        }

        for (int col = 0; col < maxCols; col++) {
            blitTile(destX, destY, blockTiles[tileIdx]);
            if (col < drawRightSeam) {
                destX++;
                if (destX == bufTilesX) {
                    destX = 0;
                }
                tileSubX++;
                if (tileSubX == 4) {
                    blockPos++;
                    tileSubX = 0;
                    tileIdx = (blockIndex[blockPos] << 4) + tileSubX + tileSubY;
                } else {
                    tileIdx++;
                }
            }
        }
    }

    // --- Copies a decoded tile into the buffer ---
    public void blitTile(int destX, int destY, int tileId) {
        if (tileId < 0) {
            tileId += 256;
        }
        // Decoding is skipped when the same tile is blitted again. A new load sets cachedTileId to
        // -1 so old pixels are never reused.
        if (cachedTileId != tileId) {
            int srcIndex = tileId << 5;
            int paletteOffset = toUnsigned(tileAttr[tileId]);
            // The high nibble of the tile's attribute byte picks a bank of 16 colors. ORing a
            // pixel nibble into it gives a colorTable index from 0 to 255.
            paletteOffset &= 0xF0;

            // cada byte guarda dois pixels de 4 bits; 8 pixels por linha
            for (int i = 0; i < 64; i++) {
                int low = tilePixels[srcIndex] & 0xF;
                int high = (tilePixels[srcIndex] >> 4) & 0xF;
                decodedTile[i] = colorTable[paletteOffset | low];
                decodedTile[++i] = colorTable[paletteOffset | high];
                srcIndex++;
                low = tilePixels[srcIndex] & 0xF;
                high = (tilePixels[srcIndex] >> 4) & 0xF;
                decodedTile[++i] = colorTable[paletteOffset | low];
                decodedTile[++i] = colorTable[paletteOffset | high];
                srcIndex++;
                low = tilePixels[srcIndex] & 0xF;
                high = (tilePixels[srcIndex] >> 4) & 0xF;
                decodedTile[++i] = colorTable[paletteOffset | low];
                decodedTile[++i] = colorTable[paletteOffset | high];
                srcIndex++;
                low = tilePixels[srcIndex] & 0xF;
                high = (tilePixels[srcIndex] >> 4) & 0xF;
                decodedTile[++i] = colorTable[paletteOffset | low];
                decodedTile[++i] = colorTable[paletteOffset | high];
                srcIndex++;
            }
            cachedTileId = tileId;
        }

        int srcPos = 0;
        int dstIndex = destX << 3;
        // bufferStride (17 << 6 = 1088) is one tile row of 8 pixel lines, and lineStride (136) is
        // one pixel line. Tile (2,3) therefore starts at 16 + 3*1088 = 3280.
        dstIndex += destY * bufferStride;
        System.arraycopy(decodedTile, srcPos, screenBuffer, dstIndex, 8);
        srcPos += 8;
        dstIndex += lineStride;
        System.arraycopy(decodedTile, srcPos, screenBuffer, dstIndex, 8);
        srcPos += 8;
        dstIndex += lineStride;
        System.arraycopy(decodedTile, srcPos, screenBuffer, dstIndex, 8);
        srcPos += 8;
        dstIndex += lineStride;
        System.arraycopy(decodedTile, srcPos, screenBuffer, dstIndex, 8);
        srcPos += 8;
        dstIndex += lineStride;
        System.arraycopy(decodedTile, srcPos, screenBuffer, dstIndex, 8);
        srcPos += 8;
        dstIndex += lineStride;
        System.arraycopy(decodedTile, srcPos, screenBuffer, dstIndex, 8);
        srcPos += 8;
        dstIndex += lineStride;
        System.arraycopy(decodedTile, srcPos, screenBuffer, dstIndex, 8);
        srcPos += 8;
        dstIndex += lineStride;
        System.arraycopy(decodedTile, srcPos, screenBuffer, dstIndex, 8);
    }

    // --- Draws the buffer on screen, wrapping ---
    public void drawBuffer() {
        // The view is a 128x128 window into the wrapping buffer. It is drawn as up to four
        // rectangles split at the wrap seams, with 444 as the 4-4-4 RGB short pixel format.
        int startX = cameraX % bufferWidth;
        int startY = cameraY % bufferHeight;
        int srcOffset = bufferWidth * startY;
        int drawW = 128;
        int drawH = 128;
        int remainW = bufferWidth - startX;
        int remainH = bufferHeight - startY;
        if (remainW > drawW) {
            remainW = drawW;
        }
        if (remainH > drawH) {
            remainH = drawH;
        }

        directGraphics.drawPixels(screenBuffer, false, srcOffset + startX, bufferWidth, 0, 0, remainW, remainH, 0, DirectGraphics.TYPE_USHORT_444_RGB);

        if (remainW < drawW) {
            drawW -= remainW;
            directGraphics.drawPixels(screenBuffer, false, srcOffset, bufferWidth, remainW, 0, drawW, remainH, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        }

        if (remainH < drawH) {
            drawH -= remainH;
            directGraphics.drawPixels(screenBuffer, false, startX, bufferWidth, 0, remainH, remainW, drawH, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            if (remainW < 128) {
                directGraphics.drawPixels(screenBuffer, false, 0, bufferWidth, remainW, remainH, drawW, drawH, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
        }
    }

    public void loadLevel() {
        InputStream levelFile;
        levelFile = this.openResource("D6");
        // 60 bytes from D6 are read before the level file is chosen. initLevel overwrites index 13
        // for each playerForm.
        this.hitboxTable = new byte[60];
        this.readBytes(levelFile, this.hitboxTable, 0, 60);
        GameCanvas.closeStream(levelFile);
        // Any worldStyle other than 3 reads D3. worldStyle 3 switches to D5 from level 13 -
        // levelOffset upward, which is 9 with the default offset of 4.
        if (this.worldStyle != 1) {
            if (this.worldStyle == 3) {
                if (this.levelNumber >= 13 - this.levelOffset) {
                    levelFile = this.openResource("D5");
                } else {
                    levelFile = this.openResource("D4");
                }
            } else {
                levelFile = this.openResource("D3");
            }
        } else {
            levelFile = this.openResource("D3");
        }
        // skip to the record of the selected level inside the file
        if (this.levelNumber == 1) {
            this.skipBytes(levelFile, 0);
        } else if (this.levelNumber == 2) {
            this.skipBytes(levelFile, 360);
        } else if (this.levelNumber == 3) {
            this.skipBytes(levelFile, 904);
        } else if (this.levelNumber == 4) {
            this.skipBytes(levelFile, 1796);
        } else if (this.levelNumber == (byte)(9 - this.levelOffset)) {
            this.skipBytes(levelFile, 0);
        } else if (this.levelNumber == (byte)(10 - this.levelOffset)) {
            this.skipBytes(levelFile, 839);
        } else if (this.levelNumber == (byte)(11 - this.levelOffset)) {
            this.skipBytes(levelFile, 2099);
        } else if (this.levelNumber == (byte)(12 - this.levelOffset)) {
            this.skipBytes(levelFile, 3517);
        } else if (this.levelNumber == (byte)(13 - this.levelOffset)) {
            this.skipBytes(levelFile, 0);
        } else if (this.levelNumber == (byte)(14 - this.levelOffset)) {
            this.skipBytes(levelFile, 192);
        }
        this.slotCount = GameCanvas.readShort(levelFile);
        this.movingTileSlots = GameCanvas.readShort(levelFile);
        this.shooterCount = GameCanvas.readShort(levelFile);
        // Slots are the file's entities, one player slot, movingTileSlots moving-tile slots and shooterCount*2
        // extra slots, 8 bytes each. For example, 10, 3 and 2 give 18 slots and a 144-byte array.
        this.slotData = new byte[8 * (this.slotCount + 1 + this.movingTileSlots + this.shooterCount * 2)];
        this.recOffset = this.slotCount + 1 + this.movingTileSlots + this.shooterCount * 2;
        this.entityState = new int[this.recOffset];
        this.slotBaseX = new short[this.recOffset];
        this.slotBaseY = new short[this.recOffset];
        this.slotOffX = new short[this.recOffset];
        this.slotOffY = new short[this.recOffset];
        this.bulletData = new short[24];
        this.loopIndex = 0;
        // loopIndex is a byte, so every slot count walked with it must stay below 128 or the index
        // wraps negative.
        while (this.loopIndex < this.slotCount) {
            this.slotBaseX[this.loopIndex] = GameCanvas.readShort(levelFile);
            this.slotBaseY[this.loopIndex] = GameCanvas.readShort(levelFile);
            this.recOffset = this.loopIndex * 8;
            this.slotData[this.recOffset + 0] = this.readByte(levelFile);
            this.slotData[this.recOffset + 1] = this.readByte(levelFile);
            this.slotData[this.recOffset + 2] = this.readByte(levelFile);
            // entityState takes byte 2 here. The upper part is added once byte 7 has been read.
            this.entityState[this.loopIndex] = this.slotData[this.loopIndex * 8 + 2];
            this.slotData[this.recOffset + 3] = this.readByte(levelFile);
            this.slotData[this.recOffset + 4] = this.readByte(levelFile);
            this.slotData[this.recOffset + 5] = this.readByte(levelFile);
            this.slotData[this.recOffset + 6] = this.readByte(levelFile);
            this.slotData[this.recOffset + 7] = this.readByte(levelFile);
            // The type code is byte 2 (sign-extended) plus byte 7 in the upper 16 bits. Byte 2 = 9
            // and byte 7 = 2 give 131081 (0x20009).
            this.entityState[this.loopIndex] += this.slotData[this.recOffset + 7] << 16;
            // Type 131081 always gets byte 4 = 4, the same type addPlaceholderSlots gives the shooterCount*2
            // placeholders.
            if (this.entityState[this.loopIndex] == 131081) {
                this.slotData[this.recOffset + 4] = 4;
            }
            ++this.loopIndex;
        }
        // The player placeholder takes the first slot after the file's entities. initLevel marks
        // it with bit 1 of byte 3 at its end.
        this.playerIndex = this.slotCount;
        this.addPlaceholderSlots(131096, 1, 0, 6);
        // Moving-tile slots start right after the player slot. initLevel fills their positions in
        // order from movingTileBase.
        this.movingTileBase = (this.slotCount += 1);
        this.addPlaceholderSlots(196609, this.movingTileSlots, 0, 11);
        this.slotCount += this.movingTileSlots;
        this.addPlaceholderSlots(131081, this.shooterCount * 2, 1, 0);
        // From here slotCount counts every slot, placeholders included, and initLevel and
        // collectVisibleEntities walk all of them. The byte cast keeps the value only while the
        // total stays below 128.
        this.slotCount = (short)(byte)(this.slotCount + this.shooterCount * 2);
        this.pickupRecordCount = GameCanvas.readShort(levelFile);
        this.pickupRecords = new byte[8 * this.pickupRecordCount];
        this.markerX = new short[this.pickupRecordCount];
        this.markerY = new short[this.pickupRecordCount];
        this.readBytes(levelFile, this.pickupRecords, 0, 8 * this.pickupRecordCount);
        this.markerCount = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.pickupRecordCount) {
            // Only records whose byte 6 equals their 1-based index are kept. They are packed to
            // the front of markerX and markerY, and markerCount counts them.
            if (this.pickupRecords[this.loopIndex * 8 + 6] == this.loopIndex + 1) {
                // little-endian x and y, y shifted by the offset in byte 5
                this.markerX[this.markerCount] = (short)GameCanvas.toUnsigned(this.pickupRecords[this.loopIndex * 8 + 0]);
                this.markerX[this.markerCount] += (short)(GameCanvas.toUnsigned(this.pickupRecords[this.loopIndex * 8 + 0 + 1]) << 8);
                this.markerY[this.markerCount] = (short)GameCanvas.toUnsigned(this.pickupRecords[this.loopIndex * 8 + 2]);
                this.markerY[this.markerCount] += (short)(GameCanvas.toUnsigned(this.pickupRecords[this.loopIndex * 8 + 2 + 1]) << 8);
                // Byte 5 is signed, so it can move y up as well as down. Bytes 0x34, 0x01 with
                // byte 5 = -4 give 0x134 - 4 = 304.
                this.markerY[this.markerCount] += this.pickupRecords[this.loopIndex * 8 + 5];
                ++this.markerCount;
            }
            ++this.loopIndex;
        }
        this.patrolCount = GameCanvas.readShort(levelFile);
        // Each record has five shorts, but only slots 0, 2 and 4 come from the file. Slots 1 and 3
        // stay 0 here.
        this.patrolRanges = new short[5 * this.patrolCount];
        this.loopIndex = 0;
        while (this.loopIndex < this.patrolCount) {
            this.patrolRanges[this.loopIndex * 5 + 0] = GameCanvas.readShort(levelFile);
            this.patrolRanges[this.loopIndex * 5 + 2] = GameCanvas.readShort(levelFile);
            this.patrolRanges[this.loopIndex * 5 + 4] = GameCanvas.readShort(levelFile);
            ++this.loopIndex;
        }
        GameCanvas.closeStream(levelFile);
    }

    // appends placeholder entries of one kind after the entries already counted in slotCount
    public void addPlaceholderSlots(int entityType, int count, int flags, int box) {
        // This starts at the current slotCount, so the caller must advance slotCount between
        // calls or the entries overwrite each other.
        this.loopIndex = (byte)this.slotCount;
        while (this.loopIndex < this.slotCount + count) {
            this.slotBaseX[this.loopIndex] = -1;
            this.slotBaseY[this.loopIndex] = -1;
            this.recOffset = this.loopIndex * 8;
            this.slotData[this.recOffset + 0] = 0;
            this.slotData[this.recOffset + 1] = -1;
            this.entityState[this.loopIndex] = entityType;
            // Byte 3 is ORed, so bits already set stay. Byte 2 is not written; entityState takes
            // the type directly.
            this.slotData[this.recOffset + 3] |= flags;
            this.slotData[this.recOffset + 4] = 0;
            this.slotData[this.recOffset + 5] = 0;
            this.slotData[this.recOffset + 6] = (byte)box;
            this.slotData[this.recOffset + 7] = 0;
            ++this.loopIndex;
        }
    }

    public void configureSprites(int spriteIdleA, int spriteIdleB, int spriteWalkA, int spriteWalkB, int spriteAirA, int spriteAirB, int spriteHurtA, int spriteHurtB) {
        this.spriteIdleA = spriteIdleA;
        this.spriteIdleB = spriteIdleB;
        this.spriteWalkA = spriteWalkA;
        this.spriteWalkB = spriteWalkB;
        this.spriteAirA = spriteAirA;
        this.spriteAirB = spriteAirB;
        this.spriteHurtA = spriteHurtA;
        this.spriteHurtB = spriteHurtB;
    }

    public void setupPlayerSprites() {
        if (this.playerForm == 0) {
            if (this.levelNumber == 1) {
                this.jumpHeight = -9;
            } else {
                this.jumpHeight = -9;
            }
            this.gravity = 2;
            this.maxFallSpeed = 4;
            // drawPlayer adds playerFrame to these bases, so each base needs its frames at
            // consecutive ids.
            this.configureSprites(0, 0, 6, 1, 13, 11, 15, 17);
            this.walkFrameMax = 4;
            this.walkFrameMaxB = 4;
            this.airFrameMax = 1;
            this.airFrameMaxB = 1;
            this.hurtFrameMax = 1;
            this.hurtFrameMaxB = 1;
        } else if (this.playerForm == 1) {
            if (this.levelNumber == 4) {
                this.jumpHeight = -10;
            } else {
                this.jumpHeight = -11;
            }
            this.gravity = 2;
            this.maxFallSpeed = 4;
            // The upper 16 bits of these ids are 9 (589825 = 9 << 16 | 1), the bank releaseLevel
            // unloads for playerForm 1. State 2 uses 1 << 16 and bank 1 in the same way.
            this.configureSprites(589825, 589824, 589832, 589826, 589842, 589838, 589846, 589848);
        } else if (this.playerForm == 2) {
            this.jumpHeight = -11;
            this.gravity = 2;
            this.maxFallSpeed = 4;
            this.configureSprites(65537, 65536, 65544, 65538, 65554, 65550, 65558, 65560);
        }
        if (this.playerForm == 1 || this.playerForm == 2) {
            this.walkFrameMax = 5;
            this.walkFrameMaxB = 5;
            this.airFrameMax = 3;
            this.airFrameMaxB = 3;
            this.hurtFrameMax = 1;
            this.hurtFrameMaxB = 1;
        }
    }

    public void resetEntityStates() {
        // bulletData holds 4 records of 6 shorts. Only fields 0, 2, 4 and 5 are reset.
        this.loopIndex = 0;
        while (this.loopIndex < 4) {
            this.recOffset = this.loopIndex * 6;
            this.bulletData[this.recOffset + 0] = -1;
            this.bulletData[this.recOffset + 2] = -1;
            this.bulletData[this.recOffset + 4] = -1;
            this.bulletData[this.recOffset + 5] = -1;
            ++this.loopIndex;
        }
    }

    public void initLevel() {
        // gravity here is still the value from before setupPlayerSprites runs below, so
        // fallSpeed starts from the previous setup.
        this.fallSpeed = this.gravity;
        this.playerPos = new int[2];
        this.probeResults = new byte[5];
        this.dirLatch = 0;
        this.gameOverFlag = 0;
        this.collectedKind = 0;
        this.statusFlags = 0;
        this.playerFrame = 0;
        this.sparklePhase = 0;
        this.sparkleCount = 0;
        this.playerPose = 1;
        this.rideState = 0;
        this.activeCount = 0;
        this.startSlot = 0;
        this.knockbackTimer = 0;
        this.health = this.maxHealth;
        this.actionCode = -1;
        this.movingTileCount = 0;
        this.knockbackMode = 0;
        this.lastFrame = this.tick;
        // statusFlags was cleared above, so 0x20 is the only bit set at the start.
        this.statusFlags = (short)(this.statusFlags | 0x20);
        this.activeIds = new byte[30];
        this.overlayList = new byte[30];
        this.setupPlayerSprites();
        if (this.playerForm == 0) {
            this.hitboxTable[13] = 16;
        } else {
            this.hitboxTable[13] = 5;
        }
        this.resetEntityStates();
        this.loopIndex = 0;
        // slotCount is now the full slot count from loadLevel, so the placeholder slots are
        // walked too.
        while (this.loopIndex < this.slotCount) {
            this.slotOffX[this.loopIndex] = 0;
            this.slotOffY[this.loopIndex] = 0;
            // Bit 1 of byte 3 is cleared on every slot first. The checks below set it again for
            // start points, collected items and the player slot.
            this.slotData[this.loopIndex * 8 + 3] &= ~1;
            this.slotData[this.loopIndex * 8 + 0] = 0;
            this.slotData[this.loopIndex * 8 + 7] = 0;
            this.slotData[this.loopIndex * 8 + 1] = 0;
            // activeIds holds 30 entries, so no more than 30 slots may pass this test. setScroll
            // runs only after this loop, so the window uses the camera position left over from
            // before.
            if (this.isNearCamera(this.slotBaseX[this.loopIndex]) != 0) {
                this.activeIds[this.activeCount] = this.loopIndex;
                ++this.activeCount;
            }
            // Type -1 (byte 2 = -1, byte 7 = 0) marks the player start, and the last one found
            // wins. If none exists, startSlot stays 0 and slot 0 supplies the start point.
            if (this.entityState[this.loopIndex] == -1) {
                this.startSlot = this.loopIndex;
                this.slotData[this.loopIndex * 8 + 3] |= 1;
            }
            if (this.entityState[this.loopIndex] == -2) {
                this.slotData[this.loopIndex * 8 + 3] |= 1;
            }
            if (this.entityState[this.loopIndex] == 196608) {
                // Each type 196608 entity fills the next moving-tile slot with its own position
                // moved by 11 and 9. There must be no more of them than the movingTileSlots slots reserved
                // in loadLevel.
                this.slotBaseX[this.movingTileBase + this.movingTileCount] = (short)(this.slotBaseX[this.loopIndex] + 11);
                this.slotBaseY[this.movingTileBase + this.movingTileCount] = (short)(this.slotBaseY[this.loopIndex] + 9);
                this.slotData[this.loopIndex * 8 + 3] |= 4;
                ++this.movingTileCount;
            }
            if (this.entityState[this.loopIndex] == 131091 || this.entityState[this.loopIndex] == 131098) {
                this.slotData[this.loopIndex * 8 + 3] |= 4;
            }
            if (this.entityState[this.loopIndex] == 131081) {
                this.slotData[this.loopIndex * 8 + 1] = -1;
            }
            if (this.entityState[this.loopIndex] == 131098) {
                this.slotData[this.loopIndex * 8 + 7] = 2;
            }
            // powerItemFlags holds one bit per level, so level 1 tests bit 0 and level 2 tests bit 1.
            if (this.entityState[this.loopIndex] == 131107 && (this.powerItemFlags & 1 << this.levelNumber - 1) != 0) {
                this.slotData[this.loopIndex * 8 + 3] |= 1;
            }
            if (this.entityState[this.loopIndex] == 196612) {
                this.slotData[this.loopIndex * 8 + 1] = 0;
            }
            if (this.entityState[this.loopIndex] == 131092) {
                this.slotData[this.loopIndex * 8 + 3] &= ~(1 << 4);
            }
            if (this.entityState[this.loopIndex] == 262162) {
                this.exitGateSlot = this.loopIndex;
            }
            if (this.levelNumber == 13 - this.levelOffset && (this.entityState[this.loopIndex] == 327680 || this.entityState[this.loopIndex] == 131081) && (this.pickupFlags & 0x800) != 0) {
                this.slotData[this.loopIndex * 8 + 3] |= 1;
            }
            if (this.entityState[this.loopIndex] == 131100) {
                // Byte 5 picks the bit tested in collectedMask. For every other type, byte 5 is
                // zeroed.
                if ((this.collectedMask & 1 << this.slotData[this.loopIndex * 8 + 5]) != 0) {
                    this.slotData[this.loopIndex * 8 + 3] |= 1;
                }
            } else {
                this.slotData[this.loopIndex * 8 + 5] = 0;
            }
            ++this.loopIndex;
        }
        this.slotData[this.playerIndex * 8 + 3] |= 1;
        // The chained assignment makes focusX/focusY and playerPos start equal, so the first
        // centerOn in updateGame uses the start point.
        this.focusX = this.playerPos[0] = this.slotBaseX[this.startSlot];
        this.focusY = this.playerPos[1] = this.slotBaseY[this.startSlot];
        this.setScroll(this.focusX, this.focusY);
        this.drawColumns();
    }

    public void releaseLevel() {
        this.playerPos = null;
        this.probeResults = null;
        this.activeIds = null;
        this.overlayList = null;
        this.pickupRecords = null;
        this.patrolRanges = null;
        this.slotData = null;
        this.entityState = null;
        this.slotBaseX = null;
        this.slotBaseY = null;
        this.slotOffX = null;
        this.slotOffY = null;
        this.bulletData = null;
        this.markerX = null;
        this.markerY = null;
        this.hitboxTable = null;
        if (this.levelNumber == 1) {
            this.unloadText(5);
        } else if (this.levelNumber == 2) {
            this.unloadText(6);
        } else if (this.levelNumber == 3) {
            this.unloadText(7);
        } else if (this.levelNumber == 4) {
            this.unloadText(8);
        } else if (this.levelNumber == 7) {
            this.unloadText(9);
        } else if (this.levelNumber == 13 - this.levelOffset) {
            this.unloadText(10);
        }
        this.unloadText(2);
        if (this.playerForm == 0) {
            this.unloadBank(0);
        }
        if (this.playerForm == 1) {
            this.unloadBank(9);
        }
        if (this.playerForm == 2) {
            this.unloadBank(1);
        }
        this.unloadBank(2);
        if (this.worldStyle == 1) {
            this.unloadBank(3);
        }
        if (this.worldStyle == 2) {
        }
        if (this.worldStyle == 3) {
            if (this.levelNumber == 13) {
                this.unloadBank(5);
            } else {
                this.unloadBank(4);
            }
        }
        this.releaseTileData();
        this.clearCaches();
        this.idleCounter = 0;
        // This runs after every level array and bank has been dropped, so their memory can be
        // reclaimed before the next load.
        System.gc();
    }

    public void updateGame() {
        // focusX and focusY are copied from playerPos only at the end of this method, so the camera
        // follows the position from the previous frame.
        this.centerOn(this.focusX, this.focusY);
        this.drawBuffer();
        this.updateSprites();
        this.updateEntities();
        if ((this.statusFlags & 0x200) == 0 && (this.statusFlags & 0x400) == 0) {
            // The player is drawn only while neither 0x200 nor 0x400 is set. With 0x80 set, it is
            // drawn every frame only if 0x800 is also set, otherwise on odd ticks only.
            if ((this.statusFlags & 0x80) == 0) {
                this.drawPlayer();
            } else if ((this.statusFlags & 0x800) != 0) {
                this.drawPlayer();
            } else if ((this.tick & 1) != 0) {
                this.drawPlayer();
            }
        }
        this.drawOverlays();
        this.drawHud();
        this.focusX = this.playerPos[0];
        this.focusY = this.playerPos[1];
    }

    public void drawPlayer() {
        // playerPose -1 hides the player, but the 0x100 overlay below still draws.
        if (this.playerPose != -1) {
            if (this.playerPose == 0) {
                this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, this.spriteWalkA + this.playerFrame, this.graphics, this.directGraphics);
            } else if (this.playerPose == 1) {
                this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, this.spriteWalkB + this.playerFrame, this.graphics, this.directGraphics);
            } else if (this.playerPose == 2 || this.playerPose == 3) {
                if ((this.statusFlags & 1) != 0) {
                    if (this.fallSpeed < 0) {
                        this.playerFrame = 0;
                    }
                    if (this.fallSpeed > 0) {
                        if (this.playerForm == 0) {
                            this.playerFrame = 1;
                        } else if (this.playerForm == 1) {
                            // The cycle runs 1, 2, 3, 1. Frame 0 is used only while fallSpeed
                            // is negative.
                            if (this.playerFrame < 3) {
                                ++this.playerFrame;
                            } else {
                                this.playerFrame = 1;
                            }
                        } else if (this.playerForm == 2) {
                            // With 0x1000 set, glideFrameCounter is incremented before the test. Counts 1
                            // to 6 hold frame 2, 7 and 8 advance the 1..3 cycle, and 9 resets the
                            // counter to 0 without changing the frame.
                            if ((this.statusFlags & 0x1000) != 0) {
                                ++this.glideFrameCounter;
                                if (this.glideFrameCounter <= 6) {
                                    this.playerFrame = 2;
                                } else if (this.glideFrameCounter > 6 && this.glideFrameCounter < 9) {
                                    if (this.playerFrame < 3) {
                                        ++this.playerFrame;
                                    } else {
                                        this.playerFrame = 1;
                                    }
                                } else {
                                    this.glideFrameCounter = 0;
                                }
                            } else if (this.playerFrame < 3) {
                                ++this.playerFrame;
                            } else {
                                this.playerFrame = 1;
                            }
                        }
                        if (this.playerForm == 2) {
                            if ((this.statusFlags & 0x1000) != 0) {
                                // Under 0x1000 the movement values drop: gravity is 1 on every
                                // fourth tick and 0 otherwise, and maxFallSpeed is 1. Without the
                                // flag, the defaults 2 and 4 come back.
                                if ((this.tick & 3) != 0) {
                                    this.gravity = 0;
                                } else {
                                    this.gravity = 1;
                                }
                                this.maxFallSpeed = 1;
                            } else {
                                this.gravity = 2;
                                this.maxFallSpeed = 4;
                            }
                        }
                    }
                } else if (this.groundState == 1 || this.groundState == 2) {
                    this.playerFrame = 1;
                }
                if (this.playerPose == 2) {
                    this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, this.spriteAirA + this.playerFrame, this.graphics, this.directGraphics);
                }
                if (this.playerPose == 3) {
                    this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, this.spriteAirB + this.playerFrame, this.graphics, this.directGraphics);
                }
            } else if (this.playerPose == 8 || this.playerPose == 7) {
                // Frames run from 0 through hurtFrameMax inclusive, so a hurtFrameMax of 1 alternates
                // two frames.
                if (this.playerFrame < this.hurtFrameMax) {
                    ++this.playerFrame;
                } else {
                    this.playerFrame = 0;
                }
                if (this.playerPose == 8) {
                    this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, this.spriteHurtB + this.playerFrame, this.graphics, this.directGraphics);
                }
                if (this.playerPose == 7) {
                    this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, this.spriteHurtA + this.playerFrame, this.graphics, this.directGraphics);
                }
            } else if (this.playerPose == 9) {
                if (this.playerFrame < 3) {
                    ++this.playerFrame;
                } else {
                    this.playerFrame = 0;
                }
                this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, 19 + this.playerFrame, this.graphics, this.directGraphics);
            } else if (this.playerPose == 11 || this.playerPose == 10) {
                if (this.playerForm == 1) {
                    if (this.playerPose == 11) {
                        this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, 589850, this.graphics, this.directGraphics);
                    } else {
                        this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, 589851, this.graphics, this.directGraphics);
                    }
                } else if (this.playerPose == 11) {
                    this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, 65562, this.graphics, this.directGraphics);
                } else {
                    this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, 65563, this.graphics, this.directGraphics);
                }
                // 10 and 11 are single-frame poses, because updatePlayerState picks the next
                // pose from the status bits straight after drawing.
                this.updatePlayerState();
            } else if (this.playerPose == 12) {
                this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, this.spriteIdleA, this.graphics, this.directGraphics);
            } else if (this.playerPose == 13) {
                this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - 0 - this.cameraY, this.spriteIdleB, this.graphics, this.directGraphics);
            }
        }
        if ((this.statusFlags & 0x100) != 0) {
            this.drawSprite(this.playerPos[0] - this.cameraX, this.playerPos[1] - this.cameraY, 131072 + this.sparklePhase, this.graphics, this.directGraphics);
            if (this.sparklePhase < 2) {
                ++this.sparklePhase;
            } else {
                this.sparklePhase = 0;
            }
            // sparkleCount is not reset here, so starting from 0 the effect draws 21 times.
            // initLevel sets it back to 0.
            if (this.sparkleCount < 20) {
                ++this.sparkleCount;
            } else {
                this.statusFlags = (short)(this.statusFlags & ~0x100);
            }
        }
    }

    public void updatePlayerState() {
        // Bit 0x1 picks pose 2 or 3 over 0 or 1. Bit 0x8 picks the first of each pair.
        if ((this.statusFlags & 1) != 0) {
            if ((this.statusFlags & 8) != 0) {
                this.playerPose = 2;
            } else {
                this.playerPose = 3;
            }
        } else if ((this.statusFlags & 8) != 0) {
            this.playerPose = 0;
        } else {
            this.playerPose = 1;
        }
    }

    public int isNearCamera(int x) {
        // The window is inclusive, from 64 left to 128 right of cameraX, and the result is 1 or
        // 0.
        if (x >= this.cameraX - 64 && x <= this.cameraX + 128) {
            return 1;
        }
        return 0;
    }

    public void collectVisibleEntities() {
        this.activeCount = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.slotCount) {
            this.centerX = this.slotBaseX[this.loopIndex] + this.slotOffX[this.loopIndex];
            this.centerY = this.slotBaseY[this.loopIndex] + this.slotOffY[this.loopIndex];
            // The x window that matters is playerPos[0]-64 to playerPos[0]+16, exclusive. This +32
            // test is looser than the +16 test inside.
            if (this.centerX < this.playerPos[0] + 32) {
                // Level 14 skips the vertical test, so a slot at any height can be collected.
                if (this.levelNumber != 14) {
                    if (this.centerY > this.playerPos[1] - 24 && this.centerY < this.playerPos[1] + 8) {
                        this.recOffset = this.loopIndex * 8;
                        // Bits 0x1, 0x2 and 0x4 of byte 3 each exclude a slot. activeIds holds at
                        // most 30 entries.
                        if ((this.slotData[this.recOffset + 3] & 1) == 0 && (this.slotData[this.recOffset + 3] & 4) == 0 && this.centerX > this.playerPos[0] - 64 && this.centerX < this.playerPos[0] + 16 && (this.slotData[this.recOffset + 3] & 2) == 0) {
                            this.activeIds[this.activeCount] = this.loopIndex;
                            ++this.activeCount;
                        }
                    }
                } else {
                    this.recOffset = this.loopIndex * 8;
                    if ((this.slotData[this.recOffset + 3] & 1) == 0 && (this.slotData[this.recOffset + 3] & 4) == 0 && this.centerX > this.playerPos[0] - 64 && this.centerX < this.playerPos[0] + 16 && (this.slotData[this.recOffset + 3] & 2) == 0) {
                        this.activeIds[this.activeCount] = this.loopIndex;
                        ++this.activeCount;
                    }
                }
            }
            ++this.loopIndex;
        }
    }

    public void drawHud()
    {
        int tens = 0;
        int ones = 0;

        // In pose 6 focusX follows player x, and focusY follows player y only while idleCounter is
        // 0.
        if (playerPose == 6)
        {
            focusX = playerPos[0];

            if (idleCounter == 0)
                focusY = playerPos[1];
        }

        drawSprite(0, 0, 131075, graphics, directGraphics);
        drawSprite(128, 0, 131076, graphics, directGraphics);

        int gapsTableLength = 41;
        drawSprite(gapsTableLength, 0, 131077, graphics, directGraphics);
        // The first health marks use 131080 and the rest up to maxHealth use 131079, spaced
        // 9 px apart from x 43. For example, health 2 with maxHealth 4 gives x 43 and 52,
        // then 61 and 70. A negative health draws none.
        if (health >= 0)
        {
            for (loopIndex = 0; loopIndex < health; loopIndex++)
                drawSprite(gapsTableLength + 2 + loopIndex * 9, 2, 131080, graphics, directGraphics);
            for (loopIndex = health; loopIndex < maxHealth; loopIndex++)
                drawSprite(gapsTableLength + 2 + loopIndex * 9, 2, 131079, graphics, directGraphics);
        }
        // These marks sit 4 px apart from x 39.
        for (loopIndex = 0; loopIndex < extraLifeCounter; loopIndex++)
            drawSprite(gapsTableLength - 2 + (loopIndex << 2), 10, 131078,
                    graphics,
                    directGraphics);
        // two-digit counter
        tens = ammo / 10;
        // Only 0 to 99 fits: ammo 37 draws 3 then 7, while 100 or more gives a tens value of 10
        // or more.
        drawSprite(116, 13, 393216 + tens, graphics, directGraphics);
        ones = ammo - tens * 10;
        drawSprite(116 + 6, 13, 393216 + ones, graphics, directGraphics);
        // Negative lives are shown as digit 0.
        if (lives >= 0)
            drawSprite(6, 13, 393216 + lives, graphics, directGraphics);
        else
            drawSprite(6, 13, 393216, graphics, directGraphics);
    }

    /**
     * Nested fills give a 1 px black edge, a 2 px 0xd49c3d band, a 1 px black line, and a 0xfce28d
     * interior 8 px smaller in each direction. A 40x20 box leaves a 32x12 interior. Below 8 the
     * interior size is zero or negative, and fillRect then draws nothing.
     */
    public void drawFrame(int x1, int y1, int width, int height, int col)
    {
        // border
        graphics.setColor(0x000000);
        graphics.fillRect(x1, y1, width, height);
        graphics.setColor(0xd49c3d);
        graphics.fillRect(x1 + 1, y1 + 1, width - 2, height - 2);

        graphics.setColor(0x000000);
        graphics.fillRect(x1 + 3, y1 + 3, width - 6, height - 6);
        graphics.setColor(0xfce28d);
        graphics.fillRect(x1 + 4, y1 + 4, width - 8, height - 8);
    }

    public void updateSprites()
    {
        // overlayCount is the overlay count read by drawOverlays, and both lists are rebuilt from 0 on
        // every call. drawOverlays must therefore run after this method in the same frame.
        overlayCount = 0;
        activeCount = 0;

        // loopIndex is a byte, so slotCount must stay at or below 127. The stored indices in
        // activeIds and overlayList are bytes too.
        for (loopIndex = 0; loopIndex < slotCount; loopIndex++)
        {
            centerX = slotBaseX[loopIndex];
            centerY = slotBaseY[loopIndex];
            centerX += slotOffX[loopIndex];
            centerY += slotOffY[loopIndex];

            // The effective window is y strictly between cameraY - 44 and cameraY + 128, and x
            // strictly within 160 of cameraX. The 256 test always holds when the 160 one does.
            if (centerY < (cameraY + 128) && centerY > cameraY - 44)
                if (centerX < (cameraX + 256) && centerX > cameraX - 256)
                    if (centerX > (cameraX - 160) && centerX < cameraX + 160)
                {
                    // each entity has 8 bytes of data
                    recOffset = loopIndex * 8;

                    // Flag 2 entities are only queued here and drawn by drawOverlays. They get no
                    // frame update and are not added to activeIds.
                    if ((slotData[recOffset + 3] & 2) == 0)
                    {
                        // An entity with flag 1 set is processed only if byte 4 is 3, flag 8 is
                        // set, or its state is 262153. The draw test below still skips it while
                        // flag 1 stays set.
                        if ((slotData[recOffset + 3] & 1) == 0
                                || slotData[recOffset + 4] == 3
                                || (slotData[recOffset + 3] & 8) != 0
                                || entityState[loopIndex] == 262153)
                        {
                            // The else below pairs with the inner if, so only entities in state
                            // 131092 reach the playerForm frame logic. Entities in other states
                            // keep their frame here.
                            if (entityState[loopIndex] == 131092)
                                if ((statusFlags & 0x200) != 0
                                        && (slotData[recOffset + 3] & 0x40) != 0)
                                    slotData[recOffset + 0] = 2;
                                else
                                {
                                    if (playerForm == 0)
                                    {
                                        // Frame 2 under playerForm 0 is consumed once: 0x40 is
                                        // cleared, the frame moves to 3, and playerPose becomes 9.
                                        // Player y snaps to the entity base y, without slotOffY, if
                                        // the drawn y lies between cameraY and cameraY + 128.
                                        if (slotData[recOffset + 0] == 2)
                                        {
                                            slotData[recOffset + 3] &= ~0x40;
                                            slotData[recOffset + 0] = 3;
                                            playerPose = 9;
                                            if (centerY < (cameraY + 128) && centerY > cameraY)
                                                playerPos[1] = slotBaseY[loopIndex];
                                        }
                                        else if (slotData[recOffset + 0] < 1)
                                            slotData[recOffset + 0]++;
                                        else
                                            slotData[recOffset + 0] = 0;
                                    }
                                    else
                                    {
                                        // With flag 0x10 the frame counts up every call, with no
                                        // cap here.
                                        if ((slotData[recOffset + 3] & 0x10) != 0)
                                            slotData[recOffset + 0]++;
                                        else if (slotData[recOffset + 0] < 1)
                                            slotData[recOffset + 0]++;
                                        else
                                            slotData[recOffset + 0] = 0;
                                    }
                                }

                            if (entityState[loopIndex] == 131096
                                    && (statusFlags & 0x400) != 0)
                            {
                                if (slotOffY[loopIndex] >= -55)
                                    slotData[recOffset + 0] = 1;

                                // This tests and marks entity playerIndex, not the loop entity.
                                // Clearing 0x400 stops the check after one hit.
                                if (slotOffY[playerIndex] < -70)
                                {
                                    slotData[playerIndex * 8 + 3] |= 0x10;
                                    statusFlags &= ~0x400;
                                }
                            }

                            if (entityState[loopIndex] == 262153)
                            {
                                if ((slotData[recOffset + 3] & 1) != 0)
                                {
                                    // Byte 7 counts from 0 to 10, one step per call, while the
                                    // entity is hidden. The next call clears flag 1 and the entity
                                    // shows again at frame 0 in that same call.
                                    if (slotData[recOffset + 7] < 10)
                                        slotData[recOffset + 7]++;
                                    else
                                    {
                                        slotData[recOffset + 3] &= ~1;
                                        slotData[recOffset + 0] = 0;
                                        slotData[recOffset + 7] = 0;
                                    }
                                }
                                else if (slotData[recOffset + 5] == 0)
                                {
                                    // With byte 5 at 0 the frame climbs to 2 and holds. Otherwise
                                    // it climbs to 4, then sets flag 1 and clears byte 5, which
                                    // starts the timed hide above.
                                    if (slotData[recOffset + 0] < 2)
                                        slotData[recOffset + 0]++;
                                }
                                else
                                {
                                    if (slotData[recOffset + 0] < 4)
                                        slotData[recOffset + 0]++;
                                    else
                                    {
                                        slotData[recOffset + 3] |= 1;
                                        slotData[recOffset + 5] = 0;
                                    }
                                }
                            }

                            // This runs after the state updates, so a hide or show made in this
                            // call takes effect in the same frame.
                            if ((slotData[recOffset + 3] & 1) == 0)
                                drawSprite(
                                        centerX - cameraX,
                                        centerY - cameraY,
                                        entityState[loopIndex] + slotData[recOffset + 0],
                                        graphics,
                                        directGraphics);

                            // On odd ticks a second 262162 sprite is drawn over the first, without
                            // the frame offset.
                            if (entityState[loopIndex] == 262162
                                    && (tick & 1) != 0)
                                drawSprite(centerX - cameraX,
                                                centerY - cameraY,
                                                262162,
                                                graphics,
                                                directGraphics);

                            // Every entity that passes the checks goes into activeIds, including
                            // hidden 262153 ones, so activeIds must hold up to slotCount entries.
                            activeIds[activeCount] = loopIndex;
                            activeCount++;
                        }
                    }
                    else
                    {
                        // drawn later by drawOverlays
                        overlayList[overlayCount] = loopIndex;
                        overlayCount++;
                    }
                }
        }

        // each bullet slot holds 6 values
        for (loopIndex = 0; loopIndex < 4; loopIndex++)
        {
            // Each slot holds x at index 0, y at 2, an x offset at 4 and a state at 5. State 2
            // draws 131102 once, then the slot is reset.
            if (bulletData[loopIndex * 6 + 5] != 2)
            {
                drawSprite(
                        bulletData[loopIndex * 6 + 0]
                                - cameraX
                                + bulletData[loopIndex * 6 + 4],
                        bulletData[loopIndex * 6 + 2] - cameraY,
                        131099,
                        graphics,
                        directGraphics);
            }
            else
            {
                drawSprite(
                        bulletData[loopIndex * 6 + 0]
                                - cameraX
                                + bulletData[loopIndex * 6 + 4],
                        bulletData[loopIndex * 6 + 2] - cameraY,
                        131102,
                        graphics,
                        directGraphics);

                // Setting x and y to -1 marks the slot free for updatePlayer's next shot.
                bulletData[loopIndex * 6 + 0] = -1;
                bulletData[loopIndex * 6 + 2] = -1;
                bulletData[loopIndex * 6 + 4] = -1;
                bulletData[loopIndex * 6 + 5] = -1;
            }
        }
    }

    public void drawOverlays()
    {
        for (loopIndex = 0; loopIndex < overlayCount; loopIndex++)
        {
            {
                // Flag 2 is tested again, so an entity whose flag was cleared between the two
                // calls is skipped.
                if ((slotData[overlayList[loopIndex] * 8 + 3] & 0x2) != 0)
                {
                    centerX = slotBaseX[overlayList[loopIndex]];
                    centerY = slotBaseY[overlayList[loopIndex]];
                    centerX += slotOffX[overlayList[loopIndex]];
                    centerY += slotOffY[overlayList[loopIndex]];

                    drawSprite(
                            centerX - cameraX,
                            centerY - cameraY,
                            entityState[overlayList[loopIndex]]
                                    + slotData[overlayList[loopIndex] * 8 + 0],
                            graphics,
                            directGraphics);
                }
            }
        }
    }

    /**
     * statusFlags 0x40 blocks all horizontal and key handling, and 0x200 blocks horizontal moves.
     */
    public void updatePlayer()
    {
        // movedThisFrame becomes 1 only if a horizontal branch ran in this call. The idle test at the
        // end depends on it.
        movedThisFrame = 0;
        if ((statusFlags & 0x400) == 0 && (statusFlags & 0x200) == 0)
        {
            if ((currentKeys & 4) == 0 && (statusFlags & 1) != 0)
            {
                if (jumpPhase == 1)
                {
                    if (playerForm == 2)
                        jumpPhase = 2;
                    else
                        jumpPhase = 1;
                }
                if (jumpPhase == 3 && playerForm == 2)
                {
                    jumpPhase = 4;
                }
                releaseFrames++;
            }

            if ((statusFlags & 0x40) == 0)
            {
                // Holding key bit 4 with a direction stores that direction in dirLatch (3 for
                // bit 2, 1 for bit 1). The direction keeps applying after release until releaseFrames
                // reaches 4. releaseFrames only counts while bit 4 is up and bit 1 is set.
                if ((currentKeys & 4) != 0
                        && (currentKeys & 2) != 0)
                {
                    statusFlags &= ~8;
                    dirLatch = 3;
                    releaseFrames = 0;
                }
                else if ((currentKeys & 4) != 0
                        && (currentKeys & 1) != 0)
                {
                    statusFlags |= 8;
                    dirLatch = 1;
                    releaseFrames = 0;
                }
            }

            // Only the exact value 4 clears dirLatch, and releaseFrames is a byte that keeps counting.
            if (releaseFrames == 4)
                dirLatch = 0;
        }
        // left/right logic
        if ((statusFlags & 0x40) == 0 && (statusFlags & 0x200) == 0)
        {
            // Key bit 1 wins: the left branch runs when bit 1 is held or dirLatch is 1, even
            // with bit 2 also held. The right branch needs bit 1 clear, dirLatch not 1, and
            // either bit 2 held or dirLatch 3.
            if ((currentKeys & 1) == 0 && dirLatch != 1)
            {
                if ((currentKeys & 2) != 0 || dirLatch == 3)
                {
                    movedThisFrame = 1;
                    statusFlags &= ~8;
                    if (dirLatch == 1)
                        dirLatch = 0;

                    // x only steps while x + 3 is below mapPixelWidth - 3; otherwise x is clamped
                    // there. With mapPixelWidth 500, x 493 steps to 496 and the next call clamps
                    // it to 497.
                    if (playerPos[0] + 3 < mapPixelWidth - 3)
                    {
                        // The y shift runs before the pose and blocking checks, so it applies even
                        // when the x step is blocked. The left side uses opposite signs, e.g.
                        // probeResults[0] == 2 gives -3 going right and +3 going left.
                        if (probeResults[2] == 3 || probeResults[0] == 3)
                            playerPos[1] += 3;
                        if (probeResults[0] == 6 || probeResults[0] == 7)
                            playerPos[1]++;
                        if (probeResults[0] == 4 || probeResults[0] == 5)
                            playerPos[1]--;
                        if (probeResults[0] == 2)
                            playerPos[1] -= 3;
                    }

                    if (playerPos[0] + 3 < mapPixelWidth - 3)
                    {
                        if (playerPose == 1 || playerPose == 0
                                || playerPose == 12 || playerPose == 13)
                        {
                            playerPose = 1;
                            // playerFrame cycles 0 to walkFrameMax inclusive, e.g. with walkFrameMax 3: 0, 1,
                            // 2, 3, 0.
                            if (playerFrame < walkFrameMax)
                                playerFrame++;
                            else
                                playerFrame = 0;
                            if ((statusFlags & 0x10) != 0)
                            {
                                statusFlags &= ~0x10;
                                airFrames = -1;
                                playerFrame = 0;
                            }
                            dirLatch = 0;
                            // By precedence this is (none of the three blocking values present) or
                            // probeResults[0] == 8, so value 8 there overrides the checks.
                            if (probeResults[2] != 8 && probeResults[3] != 9
                                    && probeResults[4] != 9 || probeResults[0] == 8)
                            {
                               playerPos[0] += 3;
                            }
                        }

                        if (playerPose == 2 || playerPose == 3 || playerPose == 9)
                        {
                            if ((statusFlags & 0x10) != 0 && playerFrame == 1)
                            {
                                statusFlags &= ~0x10;
                                airFrames = -1;
                            }
                            // At playerFrame 1 with bit 1 clear, groundState 2 returns to ground
                            // pose at frame 0. Otherwise the pose becomes 3 and x steps if nothing
                            // blocks it.
                            if (playerFrame == 1
                                    && (statusFlags & 1) == 0)
                            {
                                if (groundState == 2)
                                {
                                    playerPose = 1;
                                    playerFrame = 0;
                                }
                                else if ((probeResults[3] != 9
                                        && probeResults[2] != 8
                                        && probeResults[4] != 9)
                                        || probeResults[0] == 8)
                                {
                                    statusFlags &= ~8;
                                    statusFlags &= ~0x10;
                                    playerPose = 3;
                                    playerPos[0] += 3;
                                }
                            }
                            else
                            {
                                statusFlags &= ~8;
                                statusFlags &= ~0x10;
                                playerPose = 3;
                                if ((probeResults[3] != 9
                                        && probeResults[2] != 8
                                        && probeResults[4] != 9)
                                        || probeResults[0] == 8)
                                    playerPos[0] += 3;
                            }
                        }
                    }
                    else
                    {
                        // At the right limit x is pinned, and playerFrame resets to 0 unless bit 1
                        // is set.
                        playerPos[0] = mapPixelWidth - 3;

                        if ((statusFlags & 1) == 0)
                            playerFrame = 0;
                    }
                }
            }

            // player moving left
            else
            {
                movedThisFrame = 1;
                statusFlags |= 8;
                if (dirLatch == 3)
                    dirLatch = 0;

                // The step happens whenever x is above 3, so x can reach 1 to 3 for one call. The
                // next call pins it to 3, e.g. x 5 goes to 2, then to 3.
                if (playerPos[0] - 3 > 0)
                {
                    if (probeResults[0] == 3)
                        playerPos[1] -= 3;
                    if (probeResults[0] == 6 || probeResults[0] == 7)
                        playerPos[1]--;
                    if (probeResults[0] == 4 || probeResults[0] == 5)
                        playerPos[1]++;
                    if (probeResults[0] == 2)
                        playerPos[1] += 3;
                }
                else
                    playerPos[0] = 3;

                if (playerPos[0] - 3 > 0)
                {
                    if (playerPose == 0 || playerPose == 1 ||
                            playerPose == 12 || playerPose == 13)
                    {
                        if ((statusFlags & 0x10) != 0)
                        {
                            statusFlags &= ~0x10;
                            airFrames = -1;
                            playerFrame = 0;
                        }
                        playerPose = 0;
                        dirLatch = 0;

                        if (playerFrame < walkFrameMax)
                            playerFrame++;
                        else
                            playerFrame = 0;
                        if (probeResults[1] != 8 && probeResults[3] != 10
                                && probeResults[4] != 10 || probeResults[0] == 8)
                            playerPos[0] -= 3;
                    }
                    if (playerPose == 2 || playerPose == 3 || playerPose == 9)
                    {
                        if ((statusFlags & 0x10) != 0
                                && playerFrame == 1)
                        {
                            statusFlags &= ~0x10;
                            airFrames = -1;
                        }
                        if (playerFrame == 1
                                && (statusFlags & 1) == 0)
                        {
                            if (groundState == 2)
                            {
                                playerPose = 0;
                                playerFrame = 0;
                            }
                            else
                            {
                                if ((probeResults[3] != 10
                                        && probeResults[1] != 8
                                        && probeResults[4] != 10))
                                {
                                    playerPose = 2;
                                    statusFlags |= 8;
                                    playerPos[0] -= 3;
                                }
                            }
                        }
                        else
                        {
                            playerPose = 2;
                            statusFlags |= 8;
                            if ((probeResults[3] != 10
                                    && probeResults[1] != 8
                                    && probeResults[4] != 10))
                                playerPos[0] -= 3;
                        }
                    }
                }
                else
                {
                    playerPos[0] = 3;
                    if ((playerPose == 2 || playerPose == 3 || playerPose == 9)
                            && playerFrame == 1
                            && (statusFlags & 1) == 0
                            && groundState == 2)
                    {
                        playerPose = 0;
                        playerFrame = 0;
                    }
                }
            }
        }
        // end of left/right logic

        if ((statusFlags & 0x40) == 0)
        {
            if ((currentKeys & 4) != 0)
            {
                if ((statusFlags & 0x200) == 0)
                {
                    // Takeoff needs bit 1 clear and at least one of probeResults 0 to 3 nonzero. A
                    // pending rideState 2 is consumed first.
                    if ((statusFlags & 1) == 0
                            && (probeResults[0] != 0 || probeResults[1] != 0
                            || probeResults[2] != 0 || probeResults[3] != 0))
                    {
                        if (rideState == 2)
                        {
                            statusFlags &= ~0x400;
                            rideState = 0;
                            slotData[playerIndex * 8 + 3] |= 0x10;
                            slotData[playerIndex * 8 + 0] = 5;
                        }
                        if (groundState == 2
                                && (playerPose == 1 || playerPose == 0
                                || playerPose == 12 || playerPose == 13))
                        {
                            // probeResults[0] is zeroed, so the y shift in the horizontal branches
                            // is off until it is set again.
                            statusFlags |= 1;
                            idleCounter = 0;
                            jumpPhase = 1;
                            probeResults[0] = 0;
                            fallSpeed = jumpHeight;
                            setWalkFrame();
                        }

                        if (playerPose == 2 || playerPose == 3
                                || playerPose == 9)
                        {
                            if ((statusFlags & 0x10) != 0
                                    && playerFrame == 1)
                            {
                                statusFlags &= ~0x10;
                                airFrames = -1;
                            }
                            if (playerFrame == 1)
                            {
                                jumpPhase = 0;
                                setIdleFrame();
                            }
                        }
                    }
                    else if ((statusFlags & 0x1000) == 0)
                    {
                        // jumpPhase only advances while playerForm is 2. A press sets 1, a
                        // release makes 2, a press makes 3 and sets 0x1000, a release makes 4, and
                        // the next press resets it to 1 with gravity 2 and maxFallSpeed 4.
                        if ((statusFlags & 1) != 0 && jumpPhase == 2)
                        {
                            statusFlags |= 0x1000;
                            jumpPhase = 3;
                        }
                    }
                    else if (playerForm == 2 && jumpPhase == 4)
                    {
                        statusFlags &= ~0x1000;
                        jumpPhase = 1;
                        gravity = 2;
                        maxFallSpeed = 4;
                    }
                }

                // Leaving 0x200 sets bit 1 and moves y by -17 at once, e.g. y 100 becomes 83.
                if ((statusFlags & 0x200) != 0)
                {
                    statusFlags |= 1;
                    statusFlags &= ~0x200;
                    idleCounter = 0;
                    jumpPhase = 1;
                    probeResults[0] = 0;
                    fallSpeed = -17;
                    playerPos[1] += fallSpeed;
                }
                else if ((statusFlags & 0x400) != 0
                        && rideState == 2)
                {
                    // Ending 0x400 marks entity playerIndex with 0x10 at frame 5, the same as the
                    // other two places.
                    statusFlags &= ~0x400;
                    slotData[playerIndex * 8 + 3] |= 0x10;
                    slotData[playerIndex * 8 + 0] = 5;
                    rideState = 0;
                    setWalkFrame();
                }
            }
            else if ((newKeys & 0x10) != 0)
            {
                // Key bit 4 is checked first, so keyQueueMask 0x10 only acts while bit 4 is not
                // held. Both leave the 0x200 state the same way.
                if ((statusFlags & 0x200) != 0)
                {
                    statusFlags |= 1;
                    statusFlags &= ~0x200;
                    idleCounter = 0;
                    jumpPhase = 1;
                    probeResults[0] = 0;
                    fallSpeed = -17;
                    playerPos[1] += fallSpeed;
                }
                else if ((statusFlags & 0x400) != 0)
                {
                    if (rideState == 2)
                    {
                        rideState = 0;
                        statusFlags &= ~0x400;
                        slotData[playerIndex * 8 + 3] |= 0x10;
                        slotData[playerIndex * 8 + 0] = 5;
                    }
                }
                else if (playerForm != 0
                        && (statusFlags & 0x800) == 0)
                {
                    // Mode 10 or 11 is set even when no bullet is spawned.
                    if ((statusFlags & 8) != 0)
                        playerPose = 10;
                    else
                        playerPose = 11;

                    // fire into the first free bullet slot
                    for (loopIndex = 0; loopIndex < 4; loopIndex++)
                        if (bulletData[loopIndex * 6 + 0] == -1
                                && bulletData[loopIndex * 6 + 2] == -1)
                        {
                            if (ammo > 0)
                            {
                                ammo--;
                                // Bit 8 is set by the left branch. With it set the shot starts 12
                                // px left with state 1, otherwise 12 px right with state 0, in
                                // both cases 9 above the player y.
                                if ((statusFlags & 8) != 0)
                                    bulletData[loopIndex * 6 + 0] =
                                            (short) (playerPos[0] - 12);
                                else
                                    bulletData[loopIndex * 6 + 0] =
                                            (short) (playerPos[0] + 12);
                                bulletData[loopIndex * 6 + 2] =
                                        (short) (playerPos[1] - 9);
                                bulletData[loopIndex * 6 + 4] = 0;
                                if ((statusFlags & 8) != 0)
                                    bulletData[loopIndex * 6 + 5] = 1;
                                else
                                    bulletData[loopIndex * 6 + 5] = 0;
                            }
                            break;
                        }
                }
            }
        }

        // This repeats the key release handling above, so rideState still steps from 1 to 2 while
        // 0x400 or 0x200 is set. Running both blocks in one call cannot advance jumpPhase
        // twice, because step 1 becomes 2 and step 3 becomes 4, and neither result matches the
        // same test again.
        if ((currentKeys & 4) == 0 && (statusFlags & 1) != 0)
        {
            if (jumpPhase == 1)
            {
                if (playerForm == 2)
                    jumpPhase = 2;
                else
                    jumpPhase = 1;
            }
            if (jumpPhase == 3 && playerForm == 2)
            {

                jumpPhase = 4;
            }

            if (rideState == 1)
                rideState = 2;
        }

        // entFlags is a copy of probeResults[0] used only by the test below.
        entFlags = probeResults[0];

        // && binds tighter than ||, so this is either (no keys, probeResults[3] is 1 or
        // entFlags is 1 to 8, flags 1 and 4 clear) or (no horizontal move this call,
        // groundState 2, flags 1 and 4 clear).
        if (currentKeys == 0
                && (probeResults[3] == 1 || entFlags == 1
                || entFlags == 3 || entFlags == 2
                || entFlags == 6 || entFlags == 7 || entFlags == 4
                || entFlags == 5 || entFlags == 8)
                && (statusFlags & 1) == 0 && (statusFlags & 4) == 0
                || movedThisFrame == 0
                && groundState == 2 && (statusFlags & 1) == 0
                && (statusFlags & 4) == 0)
        {
            // With playerForm 0 the idle pose is always 12. Otherwise pose 0 maps to 12 and pose 1
            // to 13.
            if (playerPose == 1 || playerPose == 0)
            {
                playerFrame = 0;
                if (playerForm == 0)
                {
                    playerPose = 12;
                }
                else if (playerPose == 0)
                {
                    playerPose = 12;
                }
                else
                    playerPose = 13;
            }

            if (playerPose == 2 || playerPose == 3)
            {

                if ((statusFlags & 0x10) != 0 && playerFrame == 1)
                {
                    statusFlags &= ~0x10;
                    airFrames = -1;
                }
                // The pose becomes 12 if bit 8 is set and 13 otherwise, with the same gravity and
                // maxFallSpeed values as the fifth press above.
                if (playerFrame == 1)
                {
                    gravity = 2;
                    maxFallSpeed = 4;
                    jumpPhase = 0;
                    // ~0x1010 clears 0x10 and 0x1000 together.
                    statusFlags &= ~0x1010;
                    if ((statusFlags & 8) != 0)
                        playerPose = 12;
                    else
                        playerPose = 13;
                }
            }
        }
    }

    public void updateEntities() {
        // process bullets
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {      // bullet direction
            recOffset = loopIndex * 6;

            dataOffset = 0;
            if (bulletData[recOffset + 0] != -1) {
                if (bulletData[recOffset + 0] != -1) {          // bullet spawned and moving
                    // A bullet's current x is its start x in [0] plus its travel in [4], and [2]
                    // is its row. Positions at or beyond mapPixelWidth skip the tile lookup and
                    // count as a solid hit (tileResultB 2).
                    if ((bulletData[recOffset + 0] + bulletData[recOffset + 4]) < mapPixelWidth) {
                        tileResultB = getTileAt((bulletData[recOffset + 0] + bulletData[recOffset + 4]), bulletData[recOffset + 2]);
                    } else {
                        tileResultB = 2;
                    }

                    // Tile 0 is open, so only a bomb there stops the bullet. Tile 1 lets it pass,
                    // and any other tile value stops it.
                    if (tileResultB == 0) {      // collision check
                        if (checkBombHit((bulletData[recOffset + 0] + bulletData[recOffset + 4]), bulletData[recOffset + 2]) == 1) {
                            bulletData[loopIndex * 6 + 5] = 2;     // hit: direction 0 moves right, 1 moves left, 2 is a hit
                        }
                    } else if (tileResultB != 1) {
                        bulletData[loopIndex * 6 + 5] = 2;
                    }
                }

                // Direction 2 matches neither movement branch, so a bullet that has hit stays
                // frozen in its slot until other code frees it.
                if (bulletData[recOffset + 5] == 1)          // bullet moving left
                {
                    // The bullet moves 6 px per tick and is freed once its travel passes ±100.
                    // From 0 it moves 17 times (to 102) and is freed on the 18th tick.
                    if (bulletData[recOffset + 4] > -100) {
                        bulletData[recOffset + 4] -= 6;   // move left
                    } else {
                        dataOffset = 1;
                    }
                }
                if (bulletData[recOffset + 5] == 0)
                {
                    if (bulletData[recOffset + 4] < 100) {
                        bulletData[recOffset + 4] += 6;       // move right
                    } else {
                        dataOffset = 1;
                    }
                }
                // Setting [0] to -1 marks the slot free. Line 60 skips free slots.
                if (dataOffset == 1) {
                    bulletData[recOffset + 4] = 0;
                    bulletData[recOffset + 0] = -1;
                    bulletData[recOffset + 2] = -1;
                }
            }
        }

        //process exit gate animation
        if (levelNumber == 14 - levelOffset) {
            centerX = slotBaseX[exitGateSlot] + slotOffX[exitGateSlot];
            centerY = slotBaseY[exitGateSlot] + slotOffY[exitGateSlot] + 24;

            recOffset = exitGateSlot * 8;
            slotData[recOffset + 5]++;
            slotData[recOffset + 0] = 1;
            // The phase in byte 7 flips every 2 ticks, giving -1, -1, +1, +1 on slotOffY. The net
            // drift is zero every 4 ticks.
            if (slotData[recOffset + 7] == 0)        // cycles 0, 1, 0, 1: moves up and down
            {
                slotOffY[exitGateSlot]--;
            } else if (slotData[recOffset + 7] == 1) {
                slotOffY[exitGateSlot]++;
            }
            if (slotData[recOffset + 5] == 2)
            {
                if (slotData[recOffset + 7] == 0) {
                    slotData[recOffset + 7]++;
                } else {
                    slotData[recOffset + 7]--;       // back to 0
                }
                slotData[recOffset + 5] = 0;
            }


            distance = centerX - playerPos[0];             // horizontal distance to the player
            // Outside a ±3 px dead zone, the gate closes in horizontally at alternating 2 and 3
            // px, about 2.5 px per tick. Only once it is inside that zone does it close the
            // vertical gap, at 1 px per tick.
            if ((distance > 3) || (distance < -3)) {
                byte step;
                if ((tick & 1) != 0) {
                    step = 2;
                } else {
                    step = 3;
                }

                if (distance < 0) {
                    slotBaseX[exitGateSlot] += step;
                } else {
                    slotBaseX[exitGateSlot] -= step;
                }
            } else {
                distance = playerPos[1] - centerY;           // closes in on the player vertically
                if (distance > 0) {
                    slotOffY[exitGateSlot]++;
                }
                if (distance < 0) {
                    slotOffY[exitGateSlot]--;
                }
            }

        }
        //process entities
        for (loopIndex = 0; loopIndex < activeCount; loopIndex++) {
            // Each entity owns 8 bytes in slotData. Bytes 3, 0, 7 and 5 are copied into working
            // fields here. Edits to those fields only reach the slot through the write-back at the
            // end of the iteration.
            recOffset = activeIds[loopIndex] * 8;
            tempValue = activeIds[loopIndex];

            entFlags = slotData[recOffset + 3];
            entFrame = slotData[recOffset + 0];
            entPhase = slotData[recOffset + 7];
            entCounter = slotData[recOffset + 5];

            centerX = slotBaseX[tempValue] + slotOffX[tempValue];       //CENTER_X
            centerY = slotBaseY[tempValue] + slotOffY[tempValue];           //CENTER_Y

            // When bit 1 of byte 3 is set, every behaviour is skipped, but the write-back below
            // still runs.
            if ((entFlags & (1 << 1)) == 0)
            {
                // After 3 further ticks, the 0x2001f state retires the entity. It sets bit 0,
                // clears bits 4 and 5, and puts -1 in its position, which is what the free-slot
                // search at line 188 looks for.
                if ((entityState[tempValue] == 0x2001f) && ((entFlags & (1 << 5)) != 0))
                {
                    if (entFrame < 3) {
                        entFrame++;
                    } else {
                        entFlags |= (byte) (1 << 0);
                        entFlags &= (byte) ~((1 << 4) | (1 << 5));
                        entFrame = 0;
                        slotBaseX[tempValue] = slotBaseY[tempValue] = -1;
                    }
                }
                if (entityState[tempValue] == 0x2001a)
                {
                    // A shot is tried once every 50 ticks. The counter resets to 0 and is bumped
                    // to 1 in the same tick.
                    if (entCounter >= 50)
                    {
                        // entPhase is the number of shots still available. It is spent even when no
                        // free slot is found.
                        if (entPhase > 0)                // firing a shot
                        {
                            entPhase--;

                            //find a free slot to fire
                            for (innerLoopIndex = (byte) (slotCount - shooterCount * 2); innerLoopIndex < slotCount; innerLoopIndex++)
                            {
                                if (slotBaseX[innerLoopIndex] == -1)
                                {
                                    slotBaseX[innerLoopIndex] = slotBaseX[tempValue];
                                    slotBaseY[innerLoopIndex] = slotBaseY[tempValue];
                                    // Byte 4 = 4 turns on the homing code at line 578. Byte 1
                                    // records the owner, so that line 528 can give the shot back
                                    // when it ends.
                                    slotData[innerLoopIndex * 8 + 4] = 4;
                                    slotData[innerLoopIndex * 8 + 1] = activeIds[loopIndex];
                                    slotData[innerLoopIndex * 8 + 3] &= (byte) ~((1 << 4) | (1 << 0) | (1 << 5));
                                    entityState[innerLoopIndex] = 0x20009;      // fire a shot
                                    slotOffX[innerLoopIndex] = slotOffY[innerLoopIndex] = 0;
                                    // The low bit of the remaining shot count picks the side. Odd
                                    // spawns 4 px left with +4 in slotOffX, even spawns 4 px
                                    // right with -4.
                                    if ((entPhase & (1 << 0)) != 0)
                                    {
                                        slotBaseX[innerLoopIndex] -= 4;
                                        slotBaseY[innerLoopIndex] += 8;
                                        slotOffX[innerLoopIndex] += 4;
                                    } else {
                                        slotBaseX[innerLoopIndex] += 4;
                                        slotBaseY[innerLoopIndex] += 8;
                                        slotOffX[innerLoopIndex] -= 4;
                                    }
                                    slotOffY[innerLoopIndex] -= 8;
                                    break;
                                }
                            }
                        }

                        entCounter = 0;
                    }

                    entCounter++;
                }

                // With bit 0 set, this waits 40 ticks and then switches to 0x2000d. Otherwise
                // phase 0 switches to 0x2000e after 80 ticks and phase 1 switches to 0x2000f after
                // 100 more. The counter stops in 0x2000f, so it stays there.
                if (slotData[recOffset + 4] == 3)
                {
                    if ((entFlags & (1 << 0)) != 0)
                    {
                        entCounter++;
                        if (entCounter == 40)
                        {
                            entFlags &= (byte) ~(1 << 0);
                            entityState[tempValue] = 0x2000d;
                            entCounter = 0;
                            entPhase = 0;
                        }
                    } else {
                        if (entityState[tempValue] != 0x2000f)
                        {
                            entCounter++;
                        }

                        if (entPhase == 0) {
                            if (entCounter == 80)
                            {
                                entityState[tempValue] = 0x2000e;
                                entCounter = 0;
                                entPhase++;
                            }
                        } else if (entPhase == 1) {
                            if (entCounter == 100) {
                                entityState[tempValue] = 0x2000f;
                            }
                        }
                    }
                }

                if (entityState[tempValue] == 0x40003)
                {
                    // Frame 0 is shown while the counter is below 10. The counter runs 1..21, so
                    // one cycle is 9 ticks of frame 0 and 12 of frame 1.
                    if (entCounter < 10) {
                        entFrame = 0;
                    } else {
                        entFrame = 1;
                    }

                    if (entCounter > 20) {
                        entCounter = 0;
                    }

                    entCounter++;
                }

                if (entityState[tempValue] == 0x4000e || entityState[tempValue] == 0x40010)
                {
                    if ((entFlags & (1 << 4)) == 0)
                    {
                        //find this entity's patrol range
                        for (innerLoopIndex = 0; innerLoopIndex < patrolCount; innerLoopIndex++)
                        {
                            if (tempValue == patrolRanges[innerLoopIndex * 5 + 0])
                            {
                                break;
                            }
                        }
                        if (innerLoopIndex == patrolCount)
                        {
                            innerLoopIndex = 0;
                        }

                        if (entFrame < 1)
                        {
                            entFrame++;
                        } else {
                            entFrame = 0;
                        }

                        // Patrol walks 2 px per tick toward the left bound in phase 0 and the
                        // right bound in phase 1, switching state and phase at each end.
                        // entFrame toggles 0/1 as a two-frame walk.
                        if (entPhase == 0)
                        {
                            if (centerX > patrolRanges[innerLoopIndex * 5 + 2]) {
                                slotOffX[tempValue] -= 2;
                            } else {
                                entityState[tempValue] = 0x40010;
                                entPhase++;
                            }
                        } else if (entPhase == 1) {
                            if (centerX < patrolRanges[innerLoopIndex * 5 + 4]) {
                                slotOffX[tempValue] += 2;
                            } else {
                                entityState[tempValue] = 0x4000e;
                                entPhase = 0;
                            }
                        }
                    } else {
                        moveSprite(14, 0);
                    }
                }

                if (entityState[tempValue] == 0x30001)
                {
                    // Phases: 0 waits 10 ticks, and 1 drops 4 px per tick until the tile under
                    // centerY+4 is non-zero. 2 snaps slotOffY back to 0 and restarts. 3 shows frame
                    // 1 and then goes to 2.
                    if (entPhase == 0)
                    {
                        entFrame = 0;
                        if (entCounter == 10)
                        {
                            entPhase++;
                            entCounter = 0;
                        }
                    } else if (entPhase == 1) {
                        tileResult = getTileAt(centerX, centerY + 4);
                        if (tileResult == 0)
                        {
                            slotOffY[tempValue] += 4;
                        } else {
                            entFrame++;
                            entPhase++;
                            entCounter = 0;
                        }
                    } else if (entPhase == 2) {
                        entFrame = 0;
                        entCounter = 0;
                        entPhase = 0;
                        slotOffY[tempValue] = 0;
                    } else if (entPhase == 3) {
                        entFrame = 1;
                        entPhase = 2;
                        entCounter = 0;
                    }

                    entCounter++;
                }

                if (entityState[tempValue] == 0x20023)        // moves up and down
                {
                    // The direction flips when the counter reaches 2. The first run moves 3 px and
                    // later runs move 2 px, so the entity jitters around its base.
                    if (entPhase == 0) {
                        slotOffY[tempValue] += 1;
                    } else if (entPhase == 1) {
                        slotOffY[tempValue] -= 1;
                    }
                    if (entCounter == 2) {
                        if (entPhase == 0) {
                            entPhase++;
                        } else {
                            entPhase = 0;
                        }
                        entCounter = 0;
                    }

                    entCounter++;
                }

                if (entityState[tempValue] == 0x20024)      // moves left and right
                {
                    // This box is measured from slotBaseX/slotBaseY, not the center: x in (base,
                    // base+40), y in (base-20, base+40), all exclusive.
                    if ((playerPos[0] > slotBaseX[tempValue] + 0) && (playerPos[0] < slotBaseX[tempValue] + 40) && (playerPos[1] > slotBaseY[tempValue] - 20) && (playerPos[1] < slotBaseY[tempValue] + 40))
                    {
                        actionCode = 10;
                    }

                    if (entPhase == 0)
                    {
                        slotOffX[tempValue] += 1;
                    } else {
                        slotOffX[tempValue] -= 1;
                    }
                    if (entCounter == 2) {
                        if (entPhase == 0)
                        {
                            entPhase++;
                        } else {
                            entPhase = 0;
                        }

                        entCounter = 0;
                    }

                    entCounter++;
                }
                if (entityState[tempValue] == 0x30004 || entityState[tempValue] == 0x30006)
                {
                    if ((entFlags & (1 << 4)) == 0)
                    {
                        //find this entity's patrol range
                        for (innerLoopIndex = 0; innerLoopIndex < patrolCount; innerLoopIndex++)
                        {
                            if (tempValue == patrolRanges[innerLoopIndex * 5 + 0])
                            {
                                break;
                            }
                        }
                        if (innerLoopIndex == patrolCount)
                        {
                            innerLoopIndex = 0;
                        }

                        if (entFrame < 1)
                        {
                            entFrame++;
                        } else {
                            entFrame = 0;
                        }

                        // While the player stands inside the patrol range, the entity walks toward
                        // the player at 2 px per tick. Outside it, phases 0–3 walk the entity
                        // between the bounds.
                        if (playerPos[0] >= patrolRanges[innerLoopIndex * 5 + 2] && playerPos[0] <= patrolRanges[innerLoopIndex * 5 + 4])
                        {
                            // tileResult is not refreshed in this branch. It still holds the
                            // last tile result stored before this point.
                            if (tileResult != 0)
                            {
                                distance = centerX - playerPos[0];

                                if (distance < 0)
                                {
                                    distance = -distance;
                                }

                                // The entity only turns when the player is more than 4 px away, so
                                // it does not flip back and forth every tick when they overlap.
                                if (distance > 4)
                                {
                                    if (playerPos[0] < centerX)
                                    {
                                        entityState[tempValue] = 0x30004;
                                    } else {
                                        entityState[tempValue] = 0x30006;
                                    }
                                }

                                if (entCounter == 4)
                                {
                                    entCounter = 0;
                                }

                                entCounter++;
                            }

                            if (entityState[tempValue] == 0x30006)
                            {
                                slotOffX[tempValue] += 2;
                            } else {
                                slotOffX[tempValue] -= 2;
                            }
                        } else if (entPhase == 0) {
                            if (tileResult != 0)
                            {
                                if (entCounter == 4)
                                {
                                    entCounter = 0;
                                }

                                entCounter++;
                            }

                            entPhase++;
                        } else if (entPhase == 1) {
                            if (tileResult != 0)
                            {
                                entPhase = 0;
                            }

                            entityState[tempValue] = 0x30004;

                            if (centerX < patrolRanges[innerLoopIndex * 5 + 2])
                            {
                                entPhase = 2;
                            } else {
                                slotOffX[tempValue] -= 2;
                            }
                        } else if (entPhase == 2) {
                            if (tileResult != 0)
                            {
                                if (entCounter == 4)
                                {
                                    entCounter = 0;
                                }

                                entCounter++;
                            }

                            entPhase++;
                        } else if (entPhase == 3) {
                            if (tileResult != 0)
                            {
                                entPhase = 2;
                            }

                            entityState[tempValue] = 0x30006;

                            if (centerX > patrolRanges[innerLoopIndex * 5 + 4])
                            {
                                entPhase = 0;
                            } else {
                                slotOffX[tempValue] += 2;
                            }
                        }

                        stepSprite(tempValue, 12);

                        if (tileResult == 0 && slotData[recOffset + 1] < 4)
                        {
                            slotData[recOffset + 1] += 4;
                        }
                    } else {
                        moveSprite(9, 0);
                    }
                }

                if (entityState[tempValue] == 0x20009 || entityState[tempValue] == 0x2000b)
                {
                    // Bit 4 ends the shot. The bit 5 guard makes the switch to 0x2001f run only
                    // once. The -11/-9 shift moves the anchor for the new state.
                    if ((entFlags & (1 << 4)) != 0) {
                        if ((entFlags & (1 << 5)) == 0)
                        {
                            entityState[tempValue] = 0x2001f;
                            slotBaseX[tempValue] -= 11;
                            slotBaseY[tempValue] -= 9;
                            entFlags |= (byte) ((1 << 5));
                            entFrame = 0;

                            // Returning the shot raises the owner's byte 7, its shot count. Byte 1
                            // is then cleared so the count is not raised twice.
                            if (slotData[recOffset + 1] != -1)
                            {
                                slotData[slotData[recOffset + 1] * 8 + 7]++;
                                slotData[recOffset + 1] = -1;
                            }
                        }
                    } else {
                        entCounter++;

                        distance = centerX - playerPos[0];

                        if (distance < 0)
                        {
                            distance = -distance;
                        }

                        // A 2 px dead zone keeps the facing from flipping when the shot is level
                        // with the player.
                        if (distance > 2)
                        {
                            if (playerPos[0] > centerX)
                            {
                                entityState[tempValue] = 0x2000b;
                            } else {
                                entityState[tempValue] = 0x20009;
                            }
                        }

                        if (entFrame < 1)
                        {
                            entFrame++;
                        } else {
                            entFrame = 0;
                        }

                        if (entPhase == 0)
                        {
                            slotOffY[tempValue]--;
                        } else if (entPhase == 1) {
                            slotOffY[tempValue]++;
                        }

                        // Vertical bobbing reverses each time the counter reaches 4.
                        if (entCounter == 4)
                        {
                            if (entPhase == 1)
                            {
                                entPhase--;
                            } else {
                                entPhase++;
                            }

                            entCounter = 0;
                        }

                        if (slotData[recOffset + 4] == 4)
                        {
                            distance = centerX - playerPos[0];
                            if (distance < 0)
                            {
                                distance = -distance;
                            }

                            // Homing applies only within 20 px horizontally and while bit 9 of
                            // statusFlags is clear. Otherwise both offsets ease back toward 0 by 1
                            // px per tick.
                            if (distance <= 20 && (statusFlags & (1 << 9)) == 0)
                            {
                                if (slotOffX[tempValue] < 20 && slotOffX[tempValue] > -20)
                                {
                                    if (entityState[tempValue] == 0x20009)
                                    {
                                        slotOffX[tempValue] -= 1;
                                    } else {
                                        slotOffX[tempValue] += 1;
                                    }
                                }

                                // This keeps centerY between player y - 7 and player y + 9. With player y
                                // 100, the shot rises above 109 and sinks below 93.
                                distance = (playerPos[1] - 15) - centerY;

                                if (distance < -24)
                                {
                                    slotOffY[tempValue]--;
                                }

                                if (distance > -8)
                                {
                                    slotOffY[tempValue]++;
                                }
                            } else {
                                // At 0 this branch still adds 1, so a resting offset alternates
                                // between 0 and 1.
                                if (slotOffY[tempValue] > 0)
                                {
                                    slotOffY[tempValue]--;
                                } else {
                                    slotOffY[tempValue]++;
                                }
                                if (slotOffX[tempValue] > 0)
                                {
                                    slotOffX[tempValue] -= 1;
                                } else {
                                    slotOffX[tempValue] += 1;
                                }
                            }
                        }
                    }
                }

                if (entityState[tempValue] == 0x40005 || entityState[tempValue] == 0x40007)
                {
                    // Unlike line 542, this turns toward the player with no dead zone.
                    if ((entFlags & (1 << 4)) != 0)
                    {
                        moveSprite(11, 9);
                    } else {
                        if (playerPos[0] > centerX) {
                            entityState[tempValue] = 0x40007;
                        } else {
                            entityState[tempValue] = 0x40005;
                        }
                        if (entFrame < 1) {
                            entFrame++;
                        } else {
                            entFrame = 0;
                        }
                        if (entPhase == 0) {
                            slotOffY[tempValue]--;
                            if (entCounter == 4) {
                                entPhase++;
                                entCounter = 0;
                            }
                        } else if (entPhase == 1) {
                            slotOffY[tempValue]++;
                            if (entCounter == 4) {
                                entPhase--;
                                entCounter = 0;
                            }
                        }

                        entCounter++;
                    }
                }

                if (entityState[tempValue] == 0x20014)
                {
                    if ((entFlags & (1 << 4)) != 0) {
                        // Bit 0 on the player slot means it is parked. After frame 3 it is placed
                        // back on this entity. Tick parity picks its starting sweep phase.
                        if ((slotData[playerIndex * 8 + 3] & (1 << 0)) != 0)
                        {
                            if (entFrame == 3)
                            {
                                slotBaseX[playerIndex] = slotBaseX[tempValue];
                                slotBaseY[playerIndex] = slotBaseY[tempValue];
                                slotOffX[playerIndex] = 6;
                                slotOffY[playerIndex] = slotOffY[tempValue];

                                slotData[playerIndex * 8 + 3] &= (byte) ~(1 << 0);
                                slotData[playerIndex * 8 + 3] &= (byte) ~(1 << 4);
                                slotData[playerIndex * 8 + 0] = 0;

                                entFlags &= (byte) ~(1 << 4);
                                entFrame = 0;
                                rideState = 0;

                                if ((tick & (1 << 0)) != 0)
                                {
                                    slotData[playerIndex * 8 + 7] = 0;
                                } else {
                                    slotData[playerIndex * 8 + 7] = 1;
                                }
                            }
                        } else {
                            // Bit 4 on the player slot makes line 732 end its flight on the next
                            // update.
                            slotData[playerIndex * 8 + 3] |= (1 << 4);
                            entFlags &= (byte) ~(1 << 4);
                            statusFlags &= ~(1 << 10);
                            rideState = 0;
                        }
                    }
                }

                // This block works on playerIndex, not the loop entity. lastFrame makes it run at
                // most once per tick, however many entities are active.
                if (entityState[playerIndex] == 0x20018 && lastFrame != tick && (slotData[playerIndex * 8 + 3] & (1 << 0)) == 0)
                {
                    if ((statusFlags & (1 << 10)) != 0) {
                        tileResultB = 1;
                    } else {
                        tileResultB = 0;
                    }

                    // The slot sweeps ±2 px horizontally, flipping every 2 ticks. It rises 1 px
                    // per tick, or 2 while bit 10 of statusFlags is set.
                    if (slotData[playerIndex * 8 + 7] == 0)
                    {
                        if (slotData[playerIndex * 8 + 5] == 2)
                        {
                            slotData[playerIndex * 8 + 7]++;
                            slotData[playerIndex * 8 + 5] = 0;
                        }

                        slotOffX[playerIndex] -= 2;
                        slotOffY[playerIndex] -= 1 + tileResultB;
                    } else if (slotData[playerIndex * 8 + 7] == 1) {
                        if (slotData[playerIndex * 8 + 5] == 2)
                        {
                            slotData[playerIndex * 8 + 7] = slotData[playerIndex * 8 + 5] = 0;
                        }

                        slotOffX[playerIndex] += 2;
                        slotOffY[playerIndex] -= 1 + tileResultB;
                    }

                    // Frame 5 is set at line 735 one update earlier. On the next update the slot
                    // is parked (bit 0) and its offsets are zeroed.
                    if (slotData[playerIndex * 8 + 0] == 5)
                    {
                        slotData[playerIndex * 8 + 3] |= (byte) (1 << 0);
                        slotData[playerIndex * 8 + 0] = 0;
                        slotOffY[playerIndex] = slotOffX[playerIndex] = 0;
                    }

                    // The flight ends when it is cancelled through bit 4 or has risen more than 70
                    // px.
                    if ((slotData[playerIndex * 8 + 3] & (1 << 4)) != 0 || slotOffY[playerIndex] < -70)
                    {
                        slotData[playerIndex * 8 + 3] &= (byte) ~(1 << 4);
                        slotData[playerIndex * 8 + 0] = 5;

                        statusFlags &= ~(1 << 10);
                        rideState = 0;

                        if ((statusFlags & (1 << 0)) != 0)
                        {
                            setWalkFrame();
                        } else {
                            setIdleFrame();
                        }
                    }

                    slotData[playerIndex * 8 + 5]++;

                    // While bit 10 is set, the player's position follows the slot, so the player
                    // is carried along.
                    if ((statusFlags & (1 << 10)) != 0)
                    {
                        playerPos[0] = slotBaseX[playerIndex] + slotOffX[playerIndex];
                        playerPos[1] = slotBaseY[playerIndex] + slotOffY[playerIndex];
                    }

                    lastFrame = tick;
                }

                if (entityState[tempValue] == 0x40000)
                {
                    // Frame 0 holds for the first 30 ticks. Frames then alternate 1, 2, 1, 2 until
                    // the counter passes 60 and restarts.
                    if (entCounter < 30) {
                        entFrame = 0;
                    } else {
                        if (entFrame < 2) {
                            entFrame++;
                        } else {
                            entFrame = 1;
                        }

                        if (entCounter > 60) {
                            entCounter = 0;
                        }
                    }

                    entCounter++;
                }
            }

            // The player's slot is not written back. Its bytes were changed directly above, and
            // copying the stale working values would undo those changes.
            if (playerIndex << 3 != recOffset) {
                slotData[recOffset + 3] = entFlags;
                slotData[recOffset + 0] = entFrame;
                slotData[recOffset + 7] = entPhase;
                slotData[recOffset + 5] = entCounter;
            }
        }
    }

	public void moveSprite(int dx, int dy) {
		// Bit 32 of entFlags makes this run once until that bit is cleared.
		if ((this.entFlags & 32) == 0) {
			this.entityState[activeIds[loopIndex]] = 131103;
			slotBaseX[activeIds[loopIndex]] -= dx;
			slotBaseY[activeIds[loopIndex]] -= dy;
			this.entFlags |= 32;
			this.entFrame = 0;
		}
	}

	public void checkPickup(int x, int y) {
		loopIndex = 0;
		while (loopIndex < this.pickupRecordCount) {
			recOffset = loopIndex << 3;
			// Records are 8 bytes: x and y as two-byte little-endian values, then width, height,
			// kind, and id. For x, bytes 0x10, 0x02 give 528. An id of -1 marks the record as used
			// up.
			centerX = toUnsigned(this.pickupRecords[recOffset + 0]);
			centerX += toUnsigned(this.pickupRecords[recOffset + 0 + 1]) << 8;
			centerY = toUnsigned(this.pickupRecords[recOffset + 2]);
			centerY += toUnsigned(this.pickupRecords[recOffset + 2 + 1]) << 8;
			if (this.pickupRecords[recOffset + 7] != -1) {
				if (isNearCamera(centerX) != 0) {
					if (x > centerX) {
						if (x < centerX + (this.pickupRecords[recOffset + 4])) {
							// The low nibble of the id picks a bit in pickupFlags, so each bit can be
							// collected once across records.
							if ((this.pickupFlags & (1 << (this.pickupRecords[recOffset + 7] & 15))) == 0) {
								if (y > centerY) {
									if (y < centerY + (this.pickupRecords[recOffset + 5])) {
										if (this.pickupRecords[recOffset + 6] == 14) {
											this.collectedKind = (byte) (this.pickupRecords[recOffset + 7] >> 4);
											this.pickupFlags |= (1 << (this.pickupRecords[recOffset + 7] & 15));
											this.pickupRecords[recOffset + 7] = -1;
											this.screenId = 18;
											this.nextScreen = 18;
										}
									}
								}
							}
						}
					}
				}
			}
			loopIndex++;
		}
	}

	public void handleContacts() {
		loopIndex = 0;
		while (loopIndex < activeCount) {
			if ((this.slotData[(activeIds[loopIndex] << 3) + 3] & 2) == 0) {
				if (this.probeResults[3] == 0) {
					this.probeResults[3] = checkSpriteCollision(playerPos[0] - 5, playerPos[1], (byte) 10, (byte) 15, activeIds[loopIndex], this.slotData[(activeIds[loopIndex] << 3) + 6]);
					handleEvent(loopIndex, 3);
					if (this.probeResults[3] != 0) {
						this.activeIndex = loopIndex;
						// Restarts the scan at 0 (after the increment below) so the second contact
						// slot (probeResults[4]) can come from any entity except the one already hit.
						loopIndex = -1;
					}
				} else if (this.probeResults[4] == 0 && activeIndex != loopIndex) {
					this.probeResults[4] = checkSpriteCollision(playerPos[0] - 5, playerPos[1] - 1, (byte) 10, (byte) 15, activeIds[loopIndex], this.slotData[(activeIds[loopIndex] << 3) + 6]);
				}
				if (this.probeResults[3] != 0) {
					if (this.probeResults[4] != 0)
						return;
				}
			}
			loopIndex++;
		}
	}

	public void probeSides() {
		// Keeps x - 3 at or above 0 so the left probe never reads a negative tile column.
		if (this.playerPos[0] - 3 <= 0)
			this.playerPos[0] = 3;
		this.probeResults[1] = getTileAt(this.playerPos[0] - 3, this.playerPos[1] - 1);
		this.probeResults[2] = getTileAt(this.playerPos[0] + 3, this.playerPos[1] - 1);
		if (this.worldStyle == 2)
			findMarkerIndex(this.playerPos[0], this.playerPos[1] - 15);
		// Tile type 8 pushes the player 3 px back out of the wall on that side.
		if (this.probeResults[1] == 8)
			this.playerPos[0] += 3;
		if (this.probeResults[2] == 8)
			this.playerPos[0] -= 3;
	}

	public void setIdleFrame() {
		this.playerFrame = 0;
		if ((this.statusFlags & 8) != 0)
			this.playerPose = 0;
		else
			this.playerPose = 1;
	}

	public void setWalkFrame() {
		this.playerFrame = 0;
		if ((this.statusFlags & 8) != 0)
			this.playerPose = 2;
		else
			this.playerPose = 3;
	}

	public byte getTileAt(int x, int y) {
		// The map is stored as 4x4 blocks of 8-pixel tiles. For x=100, y=50 this gives tile column
		// 12 and row 6, in-block cell (0,2) and block (3,1), so the block slot is 3 + 1 *
		// mapBlocksX.
		tileColTmp = x >> 3;
		tileRowTmp = y >> 3;
		cellXTmp = tileColTmp & 3;
		cellYTmp = tileRowTmp & 3;
		tileColTmp >>= 2;
		tileRowTmp >>= 2;
		blockSlotTmp = tileColTmp + tileRowTmp * this.mapBlocksX;
		// Tile lookup: blockTiles is a byte, so entries above 127 read as negative and are shifted
		// back into 0..255 before indexing tileAttr. Only the low 4 bits of the type are used.
		tileTmp = (this.blockIndex[blockSlotTmp] << 4) + cellXTmp + (cellYTmp << 2);
		tileTmp = this.blockTiles[tileTmp];
		if (tileTmp < 0)
			tileTmp += 256;
		tileTmp = this.tileAttr[tileTmp];
		tileTmp &= 15;
		// pixel origin of the tile that was looked up
		tileOriginY = (tileRowTmp << 5) + (cellYTmp << 3);
		tileOriginX = (tileColTmp << 5) + (cellXTmp << 3);
		return (byte) tileTmp;
	}

	public byte getHitResult(int x) {
		// Compares against centerX left by the last collision test: 16 when the player is left of
		// it, 17 when right.
		if (x < centerX) {
			if ((this.statusFlags & 64) == 0 && (this.statusFlags & 128) == 0)
				return 16;
		} else if ((this.statusFlags & 64) == 0 && (this.statusFlags & 128) == 0)
			return 17;
		return 0;
	}

	public byte checkSpriteCollision(int x, int y, byte width, byte height, byte entity, byte box) {
		dataOffset = entity << 3;
		centerX = this.slotBaseX[entity] + (this.slotOffX[entity]);
		centerY = this.slotBaseY[entity] + (this.slotOffY[entity]);
		// Each hitbox is 4 bytes in hitboxTable: x offset, y offset, width, height.
		centerX += (this.hitboxTable[(box << 2) + 0]);
		centerY += (this.hitboxTable[(box << 2) + 1]);
		// The byte cast wraps when the vertical distance is outside -128..127.
		deltaY = (byte) (y - centerY);
		// These states are collectibles. They skip the landing tests and only report 14 on
		// overlap.
		if (this.entityState[entity] != 131085 && this.entityState[entity] != 131086 && this.entityState[entity] != 131087 && this.entityState[entity] != 131090 && this.entityState[entity] != 131088
				&& this.entityState[entity] != 131089 && this.entityState[entity] != 131107 && this.entityState[entity] != 131100) {
			if ((x >= centerX && x <= centerX + (this.hitboxTable[(box << 2) + 2])) || (x + width >= centerX && x + width <= centerX + (this.hitboxTable[(box << 2) + 2]))
					|| (x < centerX && x + width >= centerX + (this.hitboxTable[(box << 2) + 2]))) {
				// Landing: the player's feet lie between 6 px above the box top and the current
				// fall speed below it.
				if (deltaY <= fallSpeed && deltaY > -6) {
					int probeX = this.playerPos[0] - 2;
					if (probeX + (width >> 1) >= centerX && probeX + (width >> 1) <= centerX + (this.hitboxTable[(box << 2) + 2])
							|| (probeX < centerX && probeX + (width >> 1) >= centerX + (this.hitboxTable[(box << 2) + 2]))
							|| (probeX >= centerX && probeX <= centerX + (this.hitboxTable[(box << 2) + 2]))
							|| (probeX >= centerX && probeX + (width >> 1) <= centerX + (this.hitboxTable[(box << 2) + 2]))) {
						if (this.entityState[entity] == 131081 || this.entityState[entity] == 131083 || this.entityState[entity] == 262158 || this.entityState[entity] == 262160 || this.entityState[entity] == 196612
								|| this.entityState[entity] == 196614 || this.entityState[entity] == 262149 || this.entityState[entity] == 262151)
							return 15;
						if (this.entityState[entity] == 131092 && this.playerForm == 0)
							return 18;
						if (this.entityState[entity] == 131096 && (this.slotData[dataOffset + 3] & 16) == 0 && (this.statusFlags & 1) != 0)
							return 19;
						if ((this.entityState[entity] == 196609 || this.entityState[entity] == 196611 || this.entityState[entity] == 262147 || this.entityState[entity] == 262162) && this.slotData[dataOffset + 0] == 0) {
							if (this.entityState[entity] == 196609)
								this.slotData[dataOffset + 7] = 3;
							if (this.entityState[entity] == 196611 && (this.statusFlags & 1) != 0 && fallSpeed < 0)
								return 0;
							return getHitResult(probeX);
						}
						if (this.entityState[entity] == 262144 && this.slotData[dataOffset + 0] != 0)
							return getHitResult(probeX);
						if (this.entityState[entity] == 262153) {
							this.playerPos[1] = centerY;
							return 21;
						}
					}
				} else if ((centerY < y || centerY < y - height) && (centerY + (this.hitboxTable[(box << 2) + 3]) > y || centerY + (this.hitboxTable[(box << 2) + 3]) > y - height)) {
					if (this.entityState[entity] == 131096 && (this.slotData[dataOffset + 3] & 16) == 0 && (this.statusFlags & 1) != 0)
						return 19;
					if (this.entityState[entity] == 196611 || this.entityState[entity] == 131081 || this.entityState[entity] == 196609 || this.entityState[entity] == 131083 || this.entityState[entity] == 196612
							|| this.entityState[entity] == 196614 || this.entityState[entity] == 262149 || this.entityState[entity] == 262151 || this.entityState[entity] == 262158 || this.entityState[entity] == 262160
							|| this.entityState[entity] == 262162) {
						if (this.entityState[entity] == 196609)
							this.slotData[dataOffset + 7] = 3;
						if (this.entityState[entity] == 196611 && (this.statusFlags & 1) != 0 && fallSpeed < 0)
							return 0;
						return getHitResult(x);
					}
					if (this.entityState[entity] == 262147 && this.slotData[dataOffset + 0] == 0)
						return getHitResult(x);
					if (this.entityState[entity] == 262144 && this.slotData[dataOffset + 0] != 0)
						return getHitResult(x);
				}
			}
		} else if (((x >= centerX && x <= centerX + (this.hitboxTable[(box << 2) + 2])) || (x + width >= centerX && x + width <= centerX + (this.hitboxTable[(box << 2) + 2]))
				|| (x < centerX && x + width >= centerX + (this.hitboxTable[(box << 2) + 2])))
				&& ((centerY < y && centerY > y - height) || (centerY + (this.hitboxTable[(box << 2) + 3]) < y && centerY + (this.hitboxTable[(box << 2) + 3]) > y - height))) {
			if (this.playerForm > 0)
				return 14;
			// With playerForm 0, the coin states 131085..131087 are not picked up here.
			if (this.entityState[entity] != 131085 && this.entityState[entity] != 131086 && this.entityState[entity] != 131087)
				return 14;
		}
		return 0;
	}

	public int checkBombHit(int cposx, int cposy) {
		innerLoopIndex = 0;
		// Uses innerLoopIndex rather than loopIndex, so a surrounding loopIndex scan is not disturbed.
		// Stops at the first hitbox containing the point.
		while (innerLoopIndex < activeCount) {
			centerX = (this.slotBaseX[activeIds[innerLoopIndex]]) + (this.slotOffX[activeIds[innerLoopIndex]]);
			centerY = (this.slotBaseY[activeIds[innerLoopIndex]]) + (this.slotOffY[activeIds[innerLoopIndex]]);
			if (this.entityState[activeIds[innerLoopIndex]] == 131092 || this.entityState[activeIds[innerLoopIndex]] == 131081 || this.entityState[activeIds[innerLoopIndex]] == 131083 || this.entityState[activeIds[innerLoopIndex]] == 262158
					|| this.entityState[activeIds[innerLoopIndex]] == 262160 || this.entityState[activeIds[innerLoopIndex]] == 196612 || this.entityState[activeIds[innerLoopIndex]] == 196614 || this.entityState[activeIds[innerLoopIndex]] == 262149
					|| this.entityState[activeIds[innerLoopIndex]] == 262151 || this.entityState[activeIds[innerLoopIndex]] == 131096) {
				dataOffset = activeIds[innerLoopIndex] << 3;
				distance = (this.slotData[dataOffset + 6]);
				centerX += (this.hitboxTable[(distance << 2) + 0]);
				centerY += (this.hitboxTable[(distance << 2) + 1]);
				if (cposx >= centerX && cposx <= centerX + (this.hitboxTable[(distance << 2) + 2]) && cposy > centerY
						&& centerY + (this.hitboxTable[(distance << 2) + 3]) > cposy) {
					if (this.entityState[activeIds[innerLoopIndex]] == 131092)
						this.slotData[dataOffset + 0] = 0;
					this.slotData[dataOffset + 3] |= 16;
					return 1;
				}
			}
			innerLoopIndex++;
		}
		return 0;
	}

	/**
	 * Sets slotOffY so the sprite stands on the slope surface. centerX - tileOriginX is the x
	 * within the tile (0..7). For type 3, tileOriginY=48 and local x 5, the surface is at 53. For half
	 * slope 6 it is 48 + (5>>1) = 50.
	 */
	public void alignSprite(int entityId) {
		if (centerX - tileOriginX >= 0)
			if (this.tileResult == 3)
				this.slotOffY[entityId] = (short) (-(this.slotBaseY[entityId] - (tileOriginY + (centerX - tileOriginX))));
			else if (this.tileResult == 2)
				this.slotOffY[entityId] = (short) (-(this.slotBaseY[entityId] - (tileOriginY + (8 - (centerX - tileOriginX)))));
			else if (this.tileResult == 4)
				this.slotOffY[entityId] = (short) (-(this.slotBaseY[entityId] - (tileOriginY + 4 + (8 - (centerX - tileOriginX) >> 1))));
			else if (tileResult == 5)
				this.slotOffY[entityId] = (short) (-(this.slotBaseY[entityId] - (tileOriginY + (8 - (centerX - tileOriginX) >> 1))));
			else if (tileResult == 6)
				this.slotOffY[entityId] = (short) (-(this.slotBaseY[entityId] - (tileOriginY + (centerX - tileOriginX >> 1))));
			else if (this.tileResult == 7)
				this.slotOffY[entityId] = (short) (-(this.slotBaseY[entityId] - (tileOriginY + 4 + (centerX - tileOriginX >> 1))));
	}

	public void stepSprite(int entityId, int dy) {
		centerX = (this.slotBaseX[entityId]) + (this.slotOffX[entityId]);
		centerY = (this.slotBaseY[entityId]) + (this.slotOffY[entityId]);
		// Probes below the sprite, adding its vertical speed (byte 1), so the landing tile is
		// found before the move.
		this.tileResult = getTileAt(centerX, centerY + dy + (this.slotData[(entityId << 3) + 1]));
		if (this.tileResult == 1)
			this.slotOffY[entityId] = (short) (-(this.slotBaseY[entityId] - tileOriginY));
		alignSprite(entityId);
		byte savedTile = this.tileResult;
		centerX = (this.slotBaseX[entityId]) + (this.slotOffX[entityId]);
		centerY = (this.slotBaseY[entityId]) + (this.slotOffY[entityId]);
		// After snapping onto a solid tile, checks the pixel above so a slope lying on top of it
		// takes over.
		if (this.tileResult == 1)
			this.tileResult = getTileAt(centerX, centerY - 1);
		if (this.tileResult != 0)
			alignSprite(entityId);
		else
			this.tileResult = savedTile;
		// Landed: cancels the step and zeroes vertical speed. Otherwise the speed is applied as
		// the fall.
		if (this.tileResult != 0) {
			this.slotOffY[entityId] -= dy;
			this.slotData[(entityId << 3) + 1] = 0;
		} else {
			this.slotOffY[entityId] += (this.slotData[(entityId << 3) + 1]);
		}
	}

	public void findMarkerIndex(int x, int y) {
		loopIndex = 0;
		// loopIndex is a shared field, so this resets any enclosing loop that uses it, such as
		// handleContacts calling through probeSides. actionCode ends up as the last index whose
		// markerX is below x. It is left unchanged if there is none.
		while (loopIndex < this.markerCount) {
			if (x > this.markerX[loopIndex])
				this.actionCode = loopIndex;
			loopIndex++;
		}
	}

	public void handleEvent(int slot, int stateIndex) {
		// The state is read through loopIndex while the record offset uses slot. Both point at the
		// same entity only when slot equals loopIndex, as in handleContacts.
		this.tempValue = this.entityState[activeIds[loopIndex]];
		recOffset = (activeIds[slot] << 3);
		if (this.probeResults[stateIndex] == 14) {
			if (tempValue != 131085 && tempValue != 131086 && tempValue != 131087) {
				if (tempValue == 131107) {
					// Shift binds looser than minus: the bit is 1 << (levelNumber - 1).
					powerItemFlags |= 1 << levelNumber - 1;
					slotData[recOffset + 5] = 0;
					slotData[recOffset + 3] |= 1;
					playSound(2, 0, this.soundOn, 1);
				} else if (tempValue == 131090) {
					slotData[recOffset + 3] |= 1;
					extraLifeCounter++;
					// The counter reaches 11 before wrapping: 10 -> 11 becomes 0 and gives one
					// extra life. Lives are capped at 9.
					if (extraLifeCounter > 10) {
						extraLifeCounter = 0;
						lives++;
					}
					if (lives > 9)
						lives = 9;
					playSound(2, 0, soundOn, 1);
				} else if (tempValue != 131088 && tempValue != 131089) {
					if (tempValue == 131100) {
						if (maxHealth < 5)
							maxHealth++;
						slotData[recOffset + 3] |= 1;
						collectedMask |= (1 << slotData[recOffset + 5]);
						playSound(2, 0, soundOn, 1);
					}
				} else {
					if (tempValue == 131089) {
						if (health < maxHealth) {
							// Refills health by maxHealth, then the clamp below limits it to
							// maxHealth.
							health += maxHealth;
							slotData[recOffset + 3] |= 1;
							playSound(2, 0, soundOn, 1);
						}
					} else if (health < maxHealth) {
						health++;
						slotData[recOffset + 3] |= 1;
						playSound(2, 0, soundOn, 1);
					}
					if (health > maxHealth)
						health = maxHealth;
				}
			} else if (this.ammo < 20) {
				this.slotData[recOffset + 3] |= 1;
				this.slotData[recOffset + 7] = 0;
				if (tempValue == 131085)
					this.ammo += 2;
				else if (tempValue == 131086)
					this.ammo += 5;
				else if (tempValue == 131087)
					this.ammo += 8;
				if (this.ammo > 20)
					this.ammo = 20;
				this.slotData[recOffset + 5] = 0;
				playSound(2, 0, this.soundOn, 1);
			}
			probeResults[stateIndex] = 0;
		} else if (this.probeResults[stateIndex] == 15) {
			if (tempValue == 131081 || tempValue == 131083 || tempValue == 262149 || tempValue == 262151 || tempValue == 262158 || tempValue == 262160 || tempValue == 196612
					|| tempValue == 196614) {
				this.statusFlags |= 1;
				this.statusFlags &= ~4096;
				this.gravity = 2;
				this.maxFallSpeed = 4;
				this.jumpPhase = 1;
				this.idleCounter = 0;
				// A stomp bounces at half jump height. Code 21 below uses the full height and
				// leaves the state at 1.
				this.fallSpeed = this.jumpHeight >> 1;
				this.dirLatch = 0;
				setWalkFrame();
				probeResults[stateIndex] = 0;
				this.slotData[recOffset + 3] |= 16;
			}
		} else if (probeResults[stateIndex] != 16 && probeResults[stateIndex] != 17) {
			if (this.probeResults[stateIndex] == 18) {
				if ((this.statusFlags & 512) == 0 && this.fallSpeed > 0) {
					this.statusFlags |= 512;
					this.playerPos[0] = slotBaseX[activeIds[slot]] + 6;
					this.playerPos[1] = slotBaseY[activeIds[slot]];
					this.slotData[recOffset + 3] |= 64;
				}
				this.probeResults[stateIndex] = 0;
			} else if (this.probeResults[stateIndex] == 19) {
				if (this.slotData[recOffset + 0] == 0) {
					this.statusFlags |= 1024;
					this.rideState = 1;
					this.playerPos[0] = slotBaseX[activeIds[slot]] + (this.slotOffX[activeIds[slot]]);
					this.playerPos[1] = slotBaseY[activeIds[slot]] + (this.slotOffY[activeIds[slot]]);
					this.dirLatch = 0;
				}
				this.probeResults[stateIndex] = 0;
			} else if (probeResults[stateIndex] == 21) {
				probeResults[stateIndex] = 1;
				this.statusFlags |= 1;
				this.statusFlags &= ~4096;
				this.gravity = 2;
				this.maxFallSpeed = 4;
				this.jumpPhase = 1;
				this.idleCounter = 0;
				fallSpeed = this.jumpHeight;
				this.dirLatch = 0;
				setWalkFrame();
				this.slotData[recOffset + 5] = 1;
			}
		} else if ((statusFlags & 64) == 0) {
			// Bit 64 latches the hit, so damage applies once until the bit is cleared.
			// getHitResult returns 0 while it is set.
			statusFlags |= 64;
			if (probeResults[stateIndex] == 16) {
				if ((statusFlags & 8) != 0)
					statusFlags &= ~8;
				playerPose = 7;
			} else {
				if ((statusFlags & 8) == 0)
					this.statusFlags |= 8;
				this.playerPose = 8;
			}
			if (this.knockbackMode == 0) {
				probeResults[stateIndex] = 0;
			} else {
				probeResults[stateIndex] = 1;
			}
			if (tempValue == 262162) {
				gameOverFlag = 1;
				playSound(1, 0, this.soundOn, 1);
				this.nextScreen = 18;
				this.screenId = 18;
			}
			// health absorbs hits before lives. lives may drop to -1, which clears bit 32 instead
			// of refilling.
			if (this.health > 0) {
				this.health--;
			} else {
				this.lives--;
				this.statusFlags |= 256;
				this.sparkleCount = 0;
				if (this.lives >= 0) {
					this.health = this.maxHealth;
				} else {
					statusFlags &= ~32;
				}
			}
		}
	}

	// Places the player on slope tiles relative to the slope start.
	public void applySlope() {
		// Left of the slope start the height is left as is. In screen coordinates, tile 3 descends
		// and tile 2 rises one pixel per pixel over 8. Tiles 4 to 7 move half a pixel per pixel,
		// so 4 then 5 rise 8 over 16, and 6 then 7 descend 8. At dx 5 on tile 3, y = tileOriginY + 5.
		if (playerPos[0] - tileOriginX >= 0) {
			if (probeResults[0] == 3) {
				playerPos[1] = tileOriginY + (playerPos[0] - tileOriginX);
			} else if (probeResults[0] == 2) {
				playerPos[1] = tileOriginY + (8 - (playerPos[0] - tileOriginX));
			} else if (probeResults[0] == 4) {
				playerPos[1] = tileOriginY + 8 - (playerPos[0] - tileOriginX >> 1);
			} else if (probeResults[0] == 5) {
				playerPos[1] = tileOriginY + 4 - (playerPos[0] - tileOriginX >> 1);
			} else if (probeResults[0] == 6) {
				playerPos[1] = tileOriginY + (playerPos[0] - tileOriginX >> 1);
			} else if (probeResults[0] == 7) {
				playerPos[1] = tileOriginY + 4 + (playerPos[0] - tileOriginX >> 1);
			}
		}
	}

	public void updatePhysics() {
		if (playerPose != -1) {
			if ((statusFlags & 0x40) != 0) {
				// Knockback lasts 5 frames. Unless knockbackMode is set, it pushes 3 pixels a
				// frame in the direction given by flag 8. A 10-frame phase under flag 0x80
				// follows.
				if (knockbackTimer < 5) {
					knockbackTimer++;
					if (knockbackMode == 0) {
						if ((statusFlags & 8) != 0) {
							playerPos[0] += 3;
						} else {
							playerPos[0] -= 3;
						}
					}
				} else {
					statusFlags &= ~0x40;
					statusFlags |= 0x80;
					knockbackTimer = 0;
					if (knockbackMode == 1) {
						knockbackMode = 0;
					}
					// Game over once lives are below zero, or at zero with negative health.
					if (lives == 0 && health < 0 || lives < 0) {
						gameOverFlag = 1;
						playSound(1, 0, soundOn, 1);
						nextScreen = 18;
						screenId = 18;
					}
					if ((statusFlags & 1) != 0) {
						setWalkFrame();
					} else {
						setIdleFrame();
					}
				}
			}
			if ((statusFlags & 0x80) != 0) {
				if (knockbackTimer < 10) {
					knockbackTimer++;
				} else {
					statusFlags &= ~0x80;
					knockbackTimer = 0;
				}
			}
			if (worldStyle == 2) {
				fallStep = (byte) fallSpeed;
				if (fallStep > maxFallSpeed) {
					fallStep = maxFallSpeed;
				}
				// Fell out of the bottom of the map.
				if (playerPos[1] > mapPixelHeight - 4 || playerPos[1] + fallStep >= mapPixelHeight) {
					statusFlags &= ~0x100;
					statusFlags |= 0x800;
					playerPose = -1;
					sparklePhase = 0;
				}
			}
			// Side probes are cleared each frame so values from an earlier frame are not read.
			probeResults[3] = 0;
			probeResults[4] = 0;
			if ((statusFlags & 0x800) == 0) {
				if ((statusFlags & 1) != 0) {
					if ((statusFlags & 0x800) == 0) {
						// Full ground probing only runs at least 7 pixels from the left edge and
						// 10 from the right; nearer the edges only the tile below is read.
						if (playerPos[0] - 3 - 4 > 0 && playerPos[0] + 3 + 4 < mapPixelWidth - 3) {
							probeResults[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed + gravity);
							if ((probeResults[0] == 1 || (statusFlags & 0x800) != 0) && playerForm == 0 && playerPos[1] - tileOriginY <= 7) {
								playerPos[1] = tileOriginY;
							}
							if (probeResults[0] == 8) {
								fallSpeed = 1;
							}
							centerX = playerPos[1];
							targetGroundY = tileOriginY;
							applySlope();
							// Following a slope down moves at most 4 pixels a frame.
							if (playerPos[1] - centerX > 4) {
								playerPos[1] = centerX + 4;
							}
							probeSides();
						} else {
							probeResults[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
							probeSides();
						}
						if (playerPose != 6 && (statusFlags & 0x200) == 0 && (statusFlags & 0x400) == 0) {
							handleContacts();
						}
						// Moves freely while rising or with nothing below. Otherwise it only
						// closes the gap when the ground is within this frame's fall, so the
						// player lands exactly on it.
						if (probeResults[0] == 0 && probeResults[3] == 0 || fallSpeed < 0) {
							playerPos[1] += fallSpeed;
						} else if (targetGroundY - playerPos[1] <= fallSpeed && targetGroundY - playerPos[1] > 0) {
							playerPos[1] += targetGroundY - playerPos[1];
						}
						fallSpeed += gravity;
						if (fallSpeed > maxFallSpeed) {
							fallSpeed = maxFallSpeed;
						}
					}
				} else {
					if ((statusFlags & 0x800) == 0) {
						if (playerPos[0] - 3 - 4 > 0 && playerPos[0] + 3 + 4 < mapPixelWidth - 3) {
							probeResults[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
							if (probeResults[0] == 1 || probeResults[0] == 8 || (statusFlags & 0x800) != 0) {
								playerPos[1] = tileOriginY;
							}
							tempValue = tileOriginY;
							applySlope();
							byte previousTile = probeResults[0];
							if (previousTile != 0) {
								// Re-reads one pixel higher after the slope adjustment; an empty
								// result keeps the earlier tile.
								probeResults[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed - 1);
							}
							if (probeResults[0] == 0) {
								probeResults[0] = previousTile;
							}
							if (previousTile == 1) {
								applySlope();
							}
							groundState = 2;
							probeSides();
							if (probeResults[0] == 8) {
								if (probeResults[1] == 8 || probeResults[2] == 8) {
									probeResults[0] = 0;
								}
							} else if (probeResults[0] == 0) {
								probeResults[0] = previousTile;
							}
						} else {
							probeResults[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
							probeSides();
						}
					}
					if (playerPose != 6 && (statusFlags & 0x200) == 0 && (statusFlags & 0x400) == 0) {
						handleContacts();
					}
					if (probeResults[0] == 0 && (statusFlags & 0x800) == 0) {
						if (probeResults[4] != 1 && (probeResults[3] != 1 || probeResults[3] == 10 || probeResults[3] == 9)) {
							// Here gravity is added before moving, while the jump branch moves
							// first and adds gravity after.
							fallSpeed += gravity;
							playerPos[1] += fallSpeed;
							if (fallSpeed > maxFallSpeed) {
								fallSpeed = maxFallSpeed;
							}
							airFrames++;
							// airFrames starts at -1, so falling is flagged on the fourth airborne
							// frame.
							if (airFrames > 2) {
								statusFlags |= 0x10;
							}
							if ((statusFlags & 0x10) != 0) {
								if ((statusFlags & 8) != 0) {
									playerPose = 2;
								} else {
									playerPose = 3;
								}
								if (playerForm == 0) {
									playerFrame = 1;
								} else if (playerForm == 1 || playerForm == 2) {
									if (playerFrame < 3) {
										playerFrame++;
									} else {
										playerFrame = 1;
									}
								}
							}
						}
					} else if ((statusFlags & 0x10) != 0) {
						if (playerForm == 0) {
							playerFrame = 1;
						} else if (playerForm == 1 || playerForm == 2) {
							if (playerFrame < 3) {
								playerFrame++;
							} else {
								playerFrame = 1;
							}
						}
					}
				}
			}
		}
		// Probes at head height, 15 pixels above the feet.
		checkPickup(playerPos[0], playerPos[1] - 15);
		tileResult = probeResults[0];
		if (tileResult != 1 && tileResult != 3 && tileResult != 2 && tileResult != 6 && tileResult != 7
				&& tileResult != 4 && tileResult != 5 && tileResult != 8
				&& probeResults[3] != 1 && probeResults[4] != 1) {
			groundState = 0;
		} else {
			// groundState is 1 on the first grounded frame and 2 after that.
			if (groundState == 0) {
				groundState = 1;
			} else {
				groundState = 2;
			}
			// Landed: reset the jump state and vertical speed.
			if (fallSpeed > 0) {
				// 0x1005 clears flags 1, 4 and 0x1000. Gravity and the fall cap go back to 2 and
				// 4.
				statusFlags &= ~0x1005;
				jumpPhase = 0;
				dirLatch = 0;
				maxFallSpeed = 4;
				gravity = 2;
				fallSpeed = 0;
			}
		}
	}

	/**
	 * Equals the number of loadBankStep calls needed to finish.
	 */
	public int getBankCount() {
		return 10;
	}

	public boolean loadBankStep() {
		if(bankSlots[bankStep] >= 0){
			loadBank(bankStep, bankSlots[bankStep]);
		}
		bankStep++;
		// Loads one sheet per call. bankStep has to be 0 before the first call, and the tenth call
		// returns true.
		return bankStep == 10;
	}

	public void unloadBank(int spriteSheetIndex) {
		byte slot = bankSlots[spriteSheetIndex];
		if(slot >= 0) {
			// Drops every table of the slot so the image can be collected.
			bankImages[slot] = null;
			bankXs[slot] = null;
			bankYs[slot] = null;
			bankWidths[slot] = null;
			bankHeights[slot] = null;
			bankOffsetX[slot] = null;
			bankOffsetY[slot] = null;
			bankSlots[spriteSheetIndex] = -1;
			System.gc();
		}
	}

	public int allocateBank(int spriteSheetIndex) {
		// Only slots 1 to 9 are searched for a free image. Slot 0 is the fallback and is
		// overwritten when all of them are taken.
		if(bankSlots[spriteSheetIndex] > 0) {
			return bankSlots[spriteSheetIndex];
		}
		for(int i = 1; i < 10; i++) {
			if(bankImages[i] == null) {
				return loadBank(spriteSheetIndex, i);
			}
		}
		return loadBank(spriteSheetIndex, 0);
	}

	// Loads a sprite sheet and its box table into the slot, retrying until it succeeds.
	public int loadBank(int spriteSheetIndex, int slot) {

		if(bankSlots[spriteSheetIndex] == (byte)slot && bankImages[slot] != null) {
			return slot;
		}
		boolean success = false;
		int k, radix;
		while(!success) {
			// A slot holds one sheet, so any other sheet mapped to it is forgotten before the slot
			// is overwritten.
			for(k = 0; k < 10; k++) {
				if(bankSlots[k] == slot) {
					bankSlots[k] = -1;
				}
			}
			bankImages[slot] = null;
			bankXs[slot] = null;
			bankYs[slot] = null;
			bankWidths[slot] = null;
			bankHeights[slot] = null;
			bankOffsetX[slot] = null;
			bankOffsetY[slot] = null;
			System.gc();
			int firstImageIndex = 0;
			try {
				int imageCount;
				final int firstBoxesIndex = 656;
				InputStream stream = this.getClass().getResourceAsStream("D0");

				stream.skip(firstBoxesIndex);
				// Sums the little-endian 16-bit image counts of all earlier sheets; counts 5 and 7
				// before sheet 2 give firstImageIndex 12.
				for(int i = 0; i < spriteSheetIndex; i++) {
					radix = stream.read();
					firstImageIndex += (radix | (stream.read() << 8));
				}
				radix = stream.read();
				imageCount = radix | (stream.read() << 8);
				// Skips the image counts of the later sheets so the stream stands at the start of
				// the box table; for sheet 3 of 10 that is (10 - 3 - 1) * 2 = 12 bytes.
				for (int r = 0; r < (10 - spriteSheetIndex - 1) * 2; r++) {
					stream.read();
				}

				final int bytesInBox = 6 * 2;
				// Each box is six 16-bit values, so for sheet 2 above the boxes start 12 * 12 =
				// 144 bytes into the table.
				stream.skip(firstImageIndex * bytesInBox);
				bankXs[slot] = new short[imageCount];
				bankYs[slot] = new short[imageCount];
				bankWidths[slot] = new short[imageCount];
				bankHeights[slot] = new short[imageCount];
				bankOffsetX[slot] = new short[imageCount];
				bankOffsetY[slot] = new short[imageCount];
				for (int i = 0; i < imageCount; i++) {
					bankXs[slot][i] = (short)stream.read();
					bankXs[slot][i] |= (stream.read() << 8);
					bankYs[slot][i] = (short)stream.read();
					bankYs[slot][i] |= (stream.read() << 8);
					bankWidths[slot][i] = (short)stream.read();
					bankWidths[slot][i] |= (stream.read() << 8);
					bankHeights[slot][i] = (short)stream.read();
					bankHeights[slot][i] |= (stream.read() << 8);
					bankOffsetX[slot][i] = (short)stream.read();
					bankOffsetX[slot][i] |= (stream.read() << 8);
					bankOffsetY[slot][i] = (short)stream.read();
					bankOffsetY[slot][i] |= (stream.read() << 8);
				}
				stream.close();
				stream = null;

				bankImages[slot] = Image.createImage("/Z/BS" + spriteSheetIndex + ".png");

				success = true;
				bankSlots[spriteSheetIndex] = (byte)slot;
			} catch (Exception e) {
				success = false;
			}
		}
		return slot;
	}

	public void setViewport(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public void drawSprite(int screenX, int screenY, int spriteIndex, Graphics graphicsContext,
			DirectGraphics directGraphics) {
		// Sheet in the upper 16 bits, image in the lower; 0x00030005 is image 5 of sheet 3.
		int spriteSheet = spriteIndex >> 16;
		int imageIndex = spriteIndex & 0xFFFF;

		int slot = bankSlots[spriteSheet];
		if(slot < 0) {
			// A sheet that is not loaded goes into slot 0 and replaces whatever is there.
			slot = loadBank(spriteSheet, 0);
		}
		// The top bit of the width marks a horizontally flipped image.
		int transformMode = 0;
		if((bankWidths[slot][imageIndex] & (1 << 15)) != 0) {
			transformMode = DirectGraphics.FLIP_HORIZONTAL;
		}
		screenX -= bankOffsetX[slot][imageIndex];
		screenY -= bankOffsetY[slot][imageIndex];

		int regionX = screenX;
		int regionY = screenY;
		int regionWidth = bankWidths[slot][imageIndex] & 0x7FFF;
		int regionHeight = bankHeights[slot][imageIndex] & 0x7FFF;

		// Narrows the box to the viewport from setViewport. Nothing is drawn when the result is
		// empty.
		if(regionX + regionWidth > clipX + clipWidth) regionWidth = clipX + clipWidth - regionX;
		if(regionY + regionHeight > clipY + clipHeight) regionHeight = clipY + clipHeight - regionY;
		if(regionX < clipX) {
			regionWidth -= (clipX - regionX);
			regionX = clipX;
		}
		if(regionY < clipY) {
			regionHeight -= (clipY - regionY);
			regionY = clipY;
		}
		if(regionWidth <= 0 || regionHeight <= 0) {
			return;
		}

		// The caller's clip is saved and restored, so drawing a sprite leaves it unchanged.
		int clippingX = graphicsContext.getClipX();
		int clippingY = graphicsContext.getClipY();
		int clippingWidth = graphicsContext.getClipWidth();
		int clippingHeight = graphicsContext.getClipHeight();

		graphicsContext.setClip(regionX, regionY, regionWidth, regionHeight);

		if(transformMode != 0) {
			// A flipped draw mirrors the source box. With an image 100 wide and a box at x 10,
			// width 20, the box lands at 70, so dx = screenX - 70.
			int dx = screenX - (bankImages[slot].getWidth() - bankXs[slot][imageIndex] - (bankWidths[slot][imageIndex] & 0x7FFF));
			int dy = screenY - bankYs[slot][imageIndex];
			directGraphics.drawImage(bankImages[slot], dx, dy, 0, transformMode);
		} else {
			int dx = screenX - bankXs[slot][imageIndex];
			int dy = screenY - bankYs[slot][imageIndex];
			graphicsContext.drawImage(bankImages[slot], dx, dy, 0);
		}
		graphicsContext.setClip(clippingX, clippingY, clippingWidth, clippingHeight);

		return;

	}

	/**
	 * Equals the number of loadTextStep calls needed to finish.
	 */
	public int getTextFileCount() {
		return 11;
	}

	public boolean loadTextStep() {
		if(textSlots[textStep] >= 0) {
			loadText(textStep, textSlots[textStep]);
		}
		if(textStep == 0 && textSlots[0] == -2) {
			loadDefaultText();
		}
		textStep++;
		return textStep == 11;
	}

	/**
	 * Keeps textSlots, so reloadTexts can read the same files back; clearTexts also forgets the
	 * mappings.
	 */
	public void releaseTexts() {
		if(dialogLines == null) {
			return;
		}
		for (int i = 0; i < 11; i++) {
			if(dialogLines[i] != null) {
				for (int j = 0; j < dialogLines[i].length; j++) {
					dialogLines[i][j] = null;
				}
				dialogLines[i] = null;
			}
		}
		dialogLines = null;
		System.gc();
	}

	public void reloadTexts() {
		for(int i = 0; i < 11; i++) {
			if(textSlots[i] >= 0) {
				loadText(i, textSlots[i]);
			}
		}
		if(textSlots[0] == -2) {
			loadDefaultText();
		}
	}

	public void clearTexts() {
		for(int i = 0; i < 11; i++) {
			textSlots[i] = -1;
			if(dialogLines != null && dialogLines[i] != null) {
				for (int j = 0; j < dialogLines[i].length; j++) {
					dialogLines[i][j] = null;
				}
				dialogLines[i] = null;
			}
		}
		dialogLines = null;
		System.gc();
	}

	public void unloadText(int textFileIndex) {
		byte slot = textSlots[textFileIndex];
		if(slot != -1) {
			for (int j = 0; j < dialogLines[slot].length; j++) {
				dialogLines[slot][j] = null;
			}
			dialogLines[slot] = null;
			textSlots[textFileIndex] = -1;
		}
		System.gc();
	}

	public int loadDefaultText() {
		final int slot = 0;
		loadText(-2, slot);
		return 5;

	}

	// The upper 16 bits select the text file, the lower 16 bits the line.
	public StringBuffer getText(int textId) {
		int textFileIndex = textId >> 16;
		int slot = textSlots[textFileIndex];
		// A file that is not loaded is read into slot 0, replacing what was there.
		if (slot < 0) {
			slot = loadText(textFileIndex, 0);
		}
		return dialogLines[slot][textId & 0xffff];
	}

	public int allocateText(int textFileIndex) {
		if (textSlots[textFileIndex] > 0) {
			return textSlots[textFileIndex];
		}
		for (int i = 1; i < 11; i++) {
			if (dialogLines == null || dialogLines[i] == null) {
				return loadText(textFileIndex, i);
			}
		}
		return loadText(textFileIndex, 0);
	}

	// Reads the text file's lines into the slot; -2 loads the default text.
	public int loadText(int textFileIndex, int slot) {
		if (dialogLines == null) {
			dialogLines = new StringBuffer[11][];
		}
		// Forgets any file mapped to this slot, so no two files share it.
		for (int i = 0; i < 11; i++) {
			if (textSlots[i] == slot) {
				textSlots[i] = -1;
			}
		}
		if (dialogLines[slot] != null) {
			for (int j = 0; j < dialogLines[slot].length; j++) {
				dialogLines[slot][j] = null;
			}
			dialogLines[slot] = null;
			System.gc();
		}
		try {
			int offset = 60;
			int fileNumber = 60;
			int lineCount = 5;
			InputStream stream = this.getClass().getResourceAsStream("D6");

			stream.skip(11573L);
			if(textFileIndex != -2) {
				stream.read();
				// Index entries are 16 bytes: a line count, then five records of file number and
				// little-endian offset. Walking up to textFileIndex leaves that entry's values,
				// read from record language.
				for (int entry = 0; entry <= textFileIndex; entry++) {
					lineCount = stream.read();
					int variant;
					for (variant = 0; variant <= language; variant++) {
						fileNumber = stream.read();
						offset = stream.read() | stream.read() << 8;
					}
					// Skips the records after the chosen variant so the next entry is read from
					// its start.
					for(; variant < 5; variant++) {
						stream.read();
						stream.read();
						stream.read();
					}
				}
			} else {
				// The default text takes its file number from the first index byte and keeps
				// offset 60 and 5 lines.
				fileNumber = stream.read();
			}
			stream.close();
			stream = null;

			InputStream textStream;
			textStream = this.getClass().getResourceAsStream("D" + Integer.toString(fileNumber));
			textStream.skip(offset);
			dialogLines[slot] = new StringBuffer[lineCount];
			for (int line = 0; line < lineCount; line++) {
				dialogLines[slot][line] = new StringBuffer();
				// Lines are zero-terminated, one byte per character.
				for(int i = textStream.read(); i != 0;
					i = textStream.read()) {
					dialogLines[slot][line].append((char)i);
				}
			}

			textStream.close();

			textStream = null;
		}catch(Exception e) {
		}

		if(textFileIndex >= 0) {
			textSlots[textFileIndex] = (byte) slot;
		}
		return slot;
	}
  
  
  // Lazily reads 16 tables of packed 16-bit entries from resource "D6".
  public int[] loadTable(int index)
  {
    if (tableCache == null)
    {
      // The array is assigned before reading, so a failed read leaves the later tables null and is
      // never retried.
      tableCache = new int[16][];
      try
      {
        InputStream input = getClass().getResourceAsStream("D6");
        // The tables start at a fixed byte offset. Counts and entries are little-endian 16-bit
        // values.
        input.skip(11750L);
        for (int i = 0; i < 16; i++)
        {
          int count = input.read() | input.read() << 8;
          tableCache[i] = new int[count];
          for (int k = 0; k < count; k++)
          {
            int entry = input.read() | input.read() << 8;
            // Each 16-bit entry keeps its low 10 bits in place and moves its top 6 bits up to bits
            // 16-21, so 0x0C05 becomes 0x30005.
            tableCache[i][k] = ((entry & 0xFC00) << 6 | entry & 0x3FF);
          }
        }
        input.close();
      }
      catch (Exception e) {}
    }
    return tableCache[index];
  }
  
  
  public void saveSettings()
  {
    byte[] data = new byte[7];
    data[5] = (byte)soundOn;
    data[6] = languageChoice;
    // The first 4 bytes hold the record length as a marker. loadSettings accepts a record only
    // when this marker reads 7.
    writeInt(7, data, 0);
    if (saveRecord("S0", 0, 7, data) != 7)
    {
      // If the full write fails, a 4-byte record with marker 0 is stored, so the next load falls
      // back to defaults.
      writeInt(0, data, 0);
      saveRecord("S0", 0, 4, data);
    }
  }
  
  public void loadSettings()
  {
    if (settingsLoaded == 1) {
      return;
    }
    settingsLoaded = 1;
    byte[] data = loadRecord("S0", 0);
    if ((data == null) || (readIntAt(data, 0) != 7))
    {
      soundOn = 1;
      return;
    }
    soundOn = data[5];
    languageChoice = data[6];
  }
  
  public void saveSlot()
  {
    byte[] data = new byte[21];
    for (int i = 0; i < 3; i++) {
      data[(4 + i)] = ((byte)initials[i]);
    }
    data[7] = lives;
    data[8] = maxHealth;
    data[9] = health;
    data[10] = ((byte)powerItemFlags);
    data[11] = ((byte)(powerItemFlags >> 8));
    
    data[13] = maxLevel;
    data[12] = levelNumber;
    data[14] = extraLifeCounter;
    data[15] = ammo;
    data[16] = playerForm;
    data[17] = collectedMask;
    // Only the low 16 bits of pickupFlags are kept, so 70000 reloads as 4464. powerItemFlags is cut to 16
    // bits the same way.
    data[18] = ((byte)pickupFlags);
    data[19] = ((byte)(pickupFlags >> 8));
    // A saved slot always reloads with playerChoice 0, while a missing or invalid slot gives 1.
    data[20] = 0;
    
    writeInt(21, data, 0);
    // Slot records are named "S1", "S2" and so on, which keeps them apart from the settings record
    // "S0".
    StringBuffer recordName = new StringBuffer().append("S").append(selectedSlot + 1);
    if (saveRecord(recordName.toString(), 0, 21, data) != 21)
    {
      writeInt(0, data, 0);
      saveRecord(recordName.toString(), 0, 4, data);
    }
  }
  
  public void loadSlot(int slot)
  {
    if (slot == loadedSlot) {
      return;
    }
    byte[] data = loadRecord(new StringBuffer().append("S").append(slot + 1).toString(), 0);
    if ((data == null) || (readIntAt(data, 0) != 21))
    {
      resetSlot();
      
      playerChoice = 1;
      return;
    }
    lives = data[7];
    maxHealth = data[8];
    health = data[9];
    powerItemFlags = toUnsigned(data[10]);
    powerItemFlags += (toUnsigned(data[11]) << 8);
    
    levelNumber = data[12];
    maxLevel = data[13];
    extraLifeCounter = data[14];
    ammo = data[15];
    playerForm = data[16];
    collectedMask = data[17];
    pickupFlags = toUnsigned(data[18]);
    pickupFlags += (toUnsigned(data[19]) << 8);
    playerChoice = data[20];
  }
  
  public void resetSlot()
  {
    lives = 2;
    maxHealth = 2;
    health = 2;
    powerItemFlags = 0;
    levelNumber = 1;
    maxLevel = 1;
    extraLifeCounter = 0;
    ammo = 0;
    playerForm = 0;
    collectedMask = 0;
    pickupFlags = 0;
    playerChoice = 0;
  }
  
  
  public int loadInitials(int slot)
  {
    // After three calls this returns 0 without touching initials. A missing record still counts
    // as an attempt and sets "AAA".
    if (loadAttempts == 3) {
      return 0;
    }
    StringBuffer recordName = new StringBuffer().append("S").append(slot + 1);
    loadAttempts += 1;
    byte[] data = loadRecord(recordName.toString(), 0);
    if ((data == null) || (readIntAt(data, 0) != 21))
    {
      initials[0] = 'A';initials[1] = 'A';initials[2] = 'A';
      return 1;
    }
    for (int j = 0; j < 3; j++) {
      initials[j] = ((char)data[(4 + j)]);
    }
    return 1;
  }
  
  
  public void clearImages()
  {
    for (int i = 0; i < 15; i++) {
      itemImages[i] = null;
    }
    // The collection request lets the dropped images be reclaimed before new ones are allocated.
    System.gc();
  }
  
  
  public int createItemImage(Graphics target, int textId, int slot, int y, int extra, int width)
  {
    int frameX = 0;
    int frameY = 0;
    // This pass gets no Graphics, and its result is used as the text height.
    int measured = drawWrappedText(getText(textId), null, 64, 0, 17, 0, 0, 8, 11, width - 10, -1, 0, 0);
    
    int textHeight = measured + 1;
    // The image is 7 px taller than the text, and the text is drawn 4 px down.
    int imageHeight = textHeight + 6;
    int textTop = imageHeight - textHeight >> 1;
    int itemWidth = width;
    itemOffsets[(slot << 1)] = (5 + (width - itemWidth >> 1));
    itemOffsets[((slot << 1) + 1)] = y;
    if ((screenId == 20) && ((introPage == 0) || (introPage == 1) || (introPage == 2)))
    {
      imageHeight += 22;
    }
    itemImages[slot] = Image.createImage(width, imageHeight);
    
    Graphics imageGraphics = itemImages[slot].getGraphics();
    int frameWidth = width;
    int frameHeight = itemImages[slot].getHeight();
    // Nested fills draw a 1 px opaque black edge, a 2 px coloured band, a 1 px black line, then
    // the inner fill inset by 4.
    imageGraphics.setColor(-16777216);
    imageGraphics.fillRect(frameX, frameY, frameWidth, frameHeight);
    imageGraphics.setColor(-2843587);
    imageGraphics.fillRect(frameX + 1, frameY + 1, frameWidth - 2, frameHeight - 2);
    imageGraphics.setColor(-16777216);
    imageGraphics.fillRect(frameX + 3, frameY + 3, frameWidth - 6, frameHeight - 6);
    imageGraphics.setColor(-204147);
    imageGraphics.fillRect(frameX + 4, frameY + 4, frameWidth - 8, frameHeight - 8);
    drawWrappedText(getText(textId), imageGraphics, (itemImages[slot].getWidth() >> 1) + 2, textTop + 1, 17, 0, 0, 8, 11, width - 10, -1, 1, 0);
    
    // Per-slot pairs sit at index slot*2: itemOffsets holds x,y and itemSizes holds width,height.
    itemSizes[(slot << 1)] = width;
    itemSizes[((slot << 1) + 1)] = imageHeight;
    return imageHeight;
  }
  
  
  public void drawItem(int slot, boolean selected, boolean showCursor, boolean visible)
  {
    int x = itemOffsets[(slot << 1)];
    int y = itemOffsets[((slot << 1) + 1)];
    if (visible)
    {
      graphics.drawImage(itemImages[slot], x, y + menuScrollY, 0);
      if ((slot == menuSelection) && (showCursor))
      {
        // The two cursor arrows bob 0 to 3 px with menuAnimTick, moving toward each other.
        drawSprite(x + 4 + (menuAnimTick & 0x3), y + itemImages[slot].getHeight() / 2 + menuScrollY - 3, 393226, graphics, directGraphics);
        drawSprite(x + itemImages[slot].getWidth() - 8 - 10 - (menuAnimTick & 0x3), y + itemImages[slot].getHeight() / 2 + menuScrollY - 3, 393227, graphics, directGraphics);
      }
    }
    // Hit positions are recorded even when the item isn't drawn.
    itemDrawPos[(slot << 1)] = x;
    itemDrawPos[((slot << 1) + 1)] = y;
  }
  
  
  public int scrollMenu(Graphics target, int[] textIds, int first, int itemCount, int extra, boolean showCursor, boolean center)
  {
    // Items are built one per call. 128 is returned until all itemCount images exist, and that is
    // the same value as browsing with item 0 selected.
    if (menuBuilt == 0)
    {
      int itemY = 0;
      int textHeight = 0;
      
      int bottom = 0;
      int spare = 0;
      if (frameTick == 0)
      {
        for (int i = 0; i < 15; i++) {
          itemImages[i] = null;
        }
        itemsBuilt = 0;
        currentKeys = 0;
      }
      System.gc();
      itemY = menuTop;
      if (itemsBuilt != 0) {
        // Each item sits 4 px below the bottom of the previous one.
        itemY = itemOffsets[(1 + (itemsBuilt - 1 << 1))] + itemSizes[(1 + (itemsBuilt - 1 << 1))] + 4;
      }
      if ((screenId == 7) || (screenId == 14)) {
        itemY = 4;
      }
      if ((screenId == 14) || (screenId == 7))
      {
        textHeight = drawWrappedText(getText(textIds[(first + itemsBuilt)]), null, 64, 0, 17, 0, 0, 8, 11, 108, -1, 0, 0);
        if ((textHeight += 1) < 113) {
          // A short single-text page is centred around y 56, so a 40 px item starts at 36.
          itemY = 56 - (textHeight >> 1);
        }
      }
      createItemImage(target, textIds[(first + itemsBuilt)], itemsBuilt, itemY, extra, 118);
      itemsBuilt += 1;
      if (itemsBuilt != itemCount) {
        return 128;
      }
      menuBuilt = 1;
      if (center)
      {
        bottom = 108;
        if ((screenId != 7) && (screenId != 14) && (itemOffsets[(1 + (itemsBuilt - 1 << 1))] + itemSizes[(1 + (itemsBuilt - 1 << 1))] < bottom))
        {
          // All items shift down by half the space left above 108. With menuTop 10, the first item
          // at 10 and the last bottom at 70, this gives 38, so items move 19 px.
          spare = bottom - menuTop - (itemOffsets[(1 + (itemsBuilt - 1 << 1))] + itemSizes[(1 + (itemsBuilt - 1 << 1))] - itemOffsets[1]);
          for (int item = 0; item < itemsBuilt; item++) {
            itemOffsets[(1 + (item << 1))] += (spare >> 1);
          }
        }
      }
      frameTick = 0;
      menuSelection = savedSelections[screenId];
      
      menuScrollY = (scrollTarget = 0);
    }
    if (menuPhase == 1)
    {
      if (menuSelection != -1)
      {
        scrollTarget = 0;
        
        // The target offset keeps the selected item's bottom at or above 108.
        if (itemOffsets[((menuSelection << 1) + 1)] + itemSizes[((menuSelection << 1) + 1)] > 108) {
          scrollTarget = (108 - (itemOffsets[((menuSelection << 1) + 1)] + itemSizes[((menuSelection << 1) + 1)]));
        }
      }
      if ((screenId != 20) && (screenId != 14) && (screenId != 7) && (screenId != 4))
      {
        int delta = menuScrollY - scrollTarget;
        if (delta != 0) {
          // The scroll eases halfway toward the target each frame.
          menuScrollY -= (delta >> 1);
        }
      }
    }
    for (int j = 0; j < itemsBuilt; j++) {
      drawItem(j, false, showCursor, true);
    }
    if (screenId == 14) {
      menuSelection = -1;
    }
    // Returns -1 on back, the index on select, or 0x80 | index while browsing. The selection wraps
    // at both ends.
    if (menuSelection != -1)
    {
      if ((newKeys & 0x80) != 0) {
        return -1;
      }
      if ((newKeys & 0x8) != 0) {
        menuSelection += 1;
      } else if ((newKeys & 0x4) != 0) {
        menuSelection -= 1;
      } else if ((newKeys & 0x10) != 0) {
        return menuSelection;
      }
      if (menuSelection < 0) {
        menuSelection = (itemCount - 1);
      } else if (menuSelection == itemCount) {
        menuSelection = 0;
      }
      return 0x80 | menuSelection;
    }
    if ((screenId != 14) && (screenId != 20) && (screenId != 7) && (screenId != 4))
    {
      // Long pages without a selection scroll 8 px per press in newKeys, or 2 px per frame while
      // held in currentKeys.
      if (itemOffsets[(1 + (itemsBuilt - 1 << 1))] + itemSizes[(1 + (itemsBuilt - 1 << 1))] + 4 > 113) {
        if ((newKeys & 0x4) != 0)
        {
          scrollTarget += 8;
        }
        else if ((newKeys & 0x8) != 0)
        {
          scrollTarget -= 8;
        }
        else if ((currentKeys & 0x4) != 0)
        {
          scrollTarget += 2;
        }
        else if ((currentKeys & 0x8) != 0)
        {
          scrollTarget -= 2;
        }
        else if ((newKeys & 0x80) != 0)
        {
          return -1;
        }
      }
      else if ((newKeys & 0x10) != 0) {
        return -1;
      }
    }
    else if (itemOffsets[1] + itemImages[0].getHeight() > 113)
    {
      if ((currentKeys & 0x4) != 0)
      {
        if (menuScrollY + 2 < 0) {
          menuScrollY += 2;
        }
      }
      else if ((currentKeys & 0x8) != 0)
      {
        if (menuScrollY > -(itemOffsets[1] + itemImages[0].getHeight() - 113)) {
          menuScrollY -= 2;
        }
      }
      else if ((newKeys & 0x10) != 0) {
        return -1;
      }
    }
    else if ((newKeys & 0x10) != 0) {
      return -1;
    }
    if ((screenId == 7) || (screenId == 14))
    {
      int scroll = menuScrollY;
      int delta = menuScrollY - scrollTarget;
      // The target offset is clamped between 0 and minTarget.
      int minTarget = -(itemSizes[1] >> 1) - itemOffsets[(1 + (itemsBuilt - 1 << 1))];
      int next = scroll - (delta >> 1);
      if (delta != 0)
      {
        if (next > 0) {
          scrollTarget = 0;
        }
        if (next < minTarget) {
          scrollTarget = minTarget;
        }
      }
    }
    return 0;
  }
  
  
  public int drawOptionMenu(Graphics target, int[] textIds)
  {
    int rowCount = textIds.length;
    int centerX = 64;
    // The box is centred on y 64 using the full textIds length, with rows 15 px apart. Three rows
    // give top 40 and a first row at 48.
    int top = 64 - (rowCount * 15 + 4) / 2;
    
    menuWidth = 0;
    menuHeight = 0;
    if ((screenId == 18) && (gameOverFlag == 0) && (collectedKind == 0)) {
      rowCount = 2;
    }
    int[] rowY = new int[rowCount];
    if (frameTick == 0)
    {
      // The font is fetched only on the first frame, and later frames reuse the static one.
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      if (target != null) {
        target.setFont(font);
      }
    }
    for (int n = 0; n < rowCount; n++)
    {
      rowY[n] = (top + 4 + n * 15 + 4);
      if (font.stringWidth(getText(textIds[n]).toString()) + 0 * getText(textIds[n]).length() > menuWidth) {
        menuWidth = (font.stringWidth(getText(textIds[n]).toString()) + 0 * getText(textIds[n]).length());
      }
    }
    menuWidth += 28;
    menuHeight = (rowCount * 15 + 4);
    menuX = (centerX - (menuWidth >> 1) - 1);
    

    // target must be non-null from here on, since only the font call checks it.
    target.setColor(-204147);
    // A single row draws no cursor and shifts its text 5 px down inside the frame.
    if (rowCount == 1)
    {
      drawFrame(menuX, rowY[0], menuWidth, menuHeight + 7, 0);
      
      rowY[0] += 5;
    }
    else
    {
      drawFrame(menuX, rowY[0] - 7, menuWidth, menuHeight + 7, 0);
    }
    for (int n = 0; n < rowCount; n++)
    {
      if ((n == menuSelection) && (rowCount > 1)) {
        drawSprite(menuX + 1, rowY[n] + 5 - 3, 393226, target, directGraphics);
      }
      drawWrappedText(getText(textIds[n]), target, centerX, rowY[n], 17, 0, 0, 8, 11, 123, -16777216, 0, 0);
    }
    if (menuSelection != -1)
    {
      if ((newKeys & 0x80) != 0) {
        return -1;
      }
      if ((newKeys & 0x8) != 0) {
        menuSelection += 1;
      } else if ((newKeys & 0x4) != 0) {
        menuSelection -= 1;
      } else if ((newKeys & 0x10) != 0) {
        return menuSelection;
      }
      if (menuSelection < 0) {
        menuSelection = (rowCount - 1);
      } else if (menuSelection == rowCount) {
        menuSelection = 0;
      }
    }
    // Returns 128 unless select or back is pressed.
    return 128;
  }
  
  
  /**
   * Returns 0 after an edit, 1 on confirm, -1 on cancel and 128 when idle.
   */
  public int handleTextInput(char[] initial, int maxLength)
  {
    StringBuffer letters = null;
    if ((frameTick == 0) && (menuPhase == 0))
    {
      lastEditTick = (cursorPos = 0);
      // initial must hold at least maxLength chars, or setCharAt goes out of range.
      editBuffer = new StringBuffer().append(initial);
      if (activeKeyMap != textKeyMap)
      {
        // The key map is swapped to textKeyMap for editing, and the previous one is restored on
        // confirm or cancel.
        resetKeys();
        savedKeyMap = activeKeyMap;
        activeKeyMap = textKeyMap;
      }
      return 0;
    }
    if (newKeys != 0)
    {
      lastEditTick = frameTick;
      if ((lastKey >= 48) && (lastKey <= 57))
      {
        // Number keys cycle through the letters assigned to that key.
        letters = getText(lastKey - 48 + 65551);
        if (lastDigit != lastKey)
        {
          // A different digit first moves to the next position, except on the first digit or at
          // the last position.
          if (lastDigit != 0) {
            if (cursorPos < maxLength - 1) {
              cursorPos += 1;
            }
          }
          samePressCount = 0;
          lastDigit = lastKey;
        }
        // Repeated presses pick the letter at samePressCount modulo the key's letter count.
        editBuffer.setCharAt(cursorPos, letters.charAt(samePressCount % letters.length()));
        return 0;
      }
      lastDigit = 0;
      if ((newKeys & 0x80) != 0)
      {
        resetKeys();
        activeKeyMap = savedKeyMap;
        return -1;
      }
      if ((newKeys & 0x10) != 0)
      {
        resetKeys();
        activeKeyMap = savedKeyMap;
        return 1;
      }
      if ((cursorPos > 0) && ((newKeys & 0x1) != 0)) {
        cursorPos -= 1;
      }
      if ((cursorPos < maxLength - 1) && ((newKeys & 0x2) != 0)) {
        cursorPos += 1;
      }
      // Bit 0x8 steps forward through the alphabet text and exactly 4 steps back, both with
      // wraparound. A char not in the alphabet goes to the first letter going forward and the last
      // going back.
      if ((newKeys & 0xC) != 0)
      {
        String alphabet = getText(65550).toString();
        int letter = alphabet.indexOf(editBuffer.charAt(cursorPos));
        letter++;
        if (newKeys == 4) {
          letter -= 2;
        }
        if (letter >= alphabet.length()) {
          letter = 0;
        }
        if (letter < 0) {
          letter = alphabet.length() - 1;
        }
        editBuffer.setCharAt(cursorPos, alphabet.charAt(letter));
        return 0;
      }
    }
    else if ((frameTick - lastEditTick > 15) && (cursorPos < maxLength - 1) && (lastDigit != 0))
    {
      lastDigit = 0;
      samePressCount = 0;
      cursorPos += 1;
    }
    return 128;
  }

    /**
     * Updates and draws one frame of the current menu screen, then handles the
     * transition to the next screen.
     */
    public void updateFrame() {
        int n;
        this.delay = 40L;
        if (this.tick == 0) {
            this.setLanguage(this.languageChoice);
            this.menuBuilt = 0;
            this.frameTick = 0;
            this.menuPhase = 0;
            if (this.previousScreen == 2 || this.previousScreen == 0 || this.previousScreen == -1) {
                this.menuAnimTick = 0;
                this.menuTop = 8;
            }
        }
        // Screens 1, 2 and 18 paint their own backgrounds. The others get the shared fill over the
        // 113 rows above the 15-row bottom bar.
        if (this.screenId != 1 && this.screenId != 2 && this.screenId != 18) {
            ++this.menuAnimTick;
            // menuBanksLatch acts as a latch, so banks 6 and 8 are allocated once until it is reset
            // to 0, never on screens 23 and 11.
            if (this.screenId != 23 && this.screenId != 11 && this.menuBanksLatch == 0) {
                this.allocateBank(6);
                this.allocateBank(8);
                this.menuBanksLatch = 1;
            }
            if (this.menuPhase == 0) {
                // In the opening phase, a screen with menuBuilt 1 becomes interactive after ten
                // frames or at the first select press. The press is consumed so it does not also
                // choose a menu entry.
                if (this.menuBuilt == 1 && (this.frameTick == 10 || (this.newKeys & 0x10) != 0)) {
                    this.menuPhase = 1;
                    this.newKeys = 0;
                }
            } else if (this.menuPhase == 2 && (this.frameTick == 5 || (this.newKeys & 0x10) != 0)) {
                this.frameTick = 5;
                this.newKeys = 0;
            }
            this.graphics.setClip(0, 0, 128, 113);
            this.graphics.setColor(0x339EED);
            this.graphics.fillRect(0, 0, 128, 113);
            // The listed screens clip from menuClipTop down, and the rest start 4 lower. With
            // menuClipTop 2 that is y 2, height 111, or y 6, height 107.
            if (this.screenId == 19 || this.screenId == 22 || this.screenId == 14 || this.screenId == 7 || this.screenId == 11 || this.screenId == 23) {
                this.graphics.setClip(0, this.menuClipTop, 128, 113 - this.menuClipTop);
                this.setViewport(0, this.menuClipTop, 128, 113 - this.menuClipTop);
            } else {
                this.graphics.setClip(0, 4 + this.menuClipTop, 128, 113 - (4 + this.menuClipTop));
                this.setViewport(0, 4 + this.menuClipTop, 128, 113 - (4 + this.menuClipTop));
            }
        } else {
            this.setTitles((StringBuffer)null, (StringBuffer)null);
        }
        // Screen 24 is only a detour. Screen 20 asks for it to get a fade between its pages, and
        // on arrival it is turned straight back into 20.
        if (this.screenId == 24) {
            this.nextScreen = 20;
            this.screenId = 20;
        }
        if (this.screenId == 1) {
            // splashPage counts the splash pages. Pages 0, 1 and 2 are drawn only when frameTick is
            // 0. At 3 the screen jumps to 11 without a fade, because both screen fields are set
            // together.
            if (this.splashPage == 3) {
                this.splashPage = 0;
                this.nextScreen = 11;
                this.screenId = 11;
            } else if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles((StringBuffer)null, (StringBuffer)null);
                this.graphics.setClip(0, 0, 128, 128);
                this.graphics.setColor(0x33AAFF);
                this.graphics.fillRect(0, 0, 128, 128);
                if (this.splashPage == 0) {
                    this.drawSprite(64, 56, 458752 + this.splashPage, this.graphics, this.directGraphics);
                } else if (this.splashPage == 1) {
                    this.drawSprite(64, 56, 458753, this.graphics, this.directGraphics);
                    this.drawSprite(64, 88, 458754, this.graphics, this.directGraphics);
                } else if (this.splashPage == 2) {
                    this.drawSprite(64, 29, 458755, this.graphics, this.directGraphics);
                    this.drawSprite(64, 64, 458756, this.graphics, this.directGraphics);
                    this.drawSprite(64, 96, 458757, this.graphics, this.directGraphics);
                }
            } else if (this.frameTick == 30) {
                ++this.splashPage;
                // frameTick is set to -1 so the increment at the end of the frame brings it to 0,
                // and the next page is drawn on the following frame. Each splash page therefore
                // stays 30 frames.
                this.frameTick = -1;
            }
        } else if (this.screenId == 2) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.activeKeyMap = this.menuKeyMap;
                this.unloadBank(7);
                this.loadSettings();
                this.clearImages();
                this.setTitles(this.getText(1), null);
                this.graphics.setClip(0, 0, 128, 113);
                this.setViewport(0, 0, 128, 113);
                this.graphics.setColor(0x33AAFF);
                this.graphics.fillRect(0, 0, 128, 113);
                if (this.menuBanksLatch == 0) {
                    this.menuBanksLatch = 1;
                } else {
                    this.distance = 56;
                }
                // flashCounter is zeroed at the end of every frame, so it is nonzero here only if
                // something set it since then.
                if (this.flashCounter == 0) {
                    this.titleMusicPending = 1;
                }
            } else {
                this.graphics.setClip(0, 0, 128, 113);
                this.graphics.setColor(0x339EED);
                this.graphics.fillRect(0, 0, 128, 113);
                // The title slides 4 per frame down to 56, so starting from 72 takes four frames.
                // The sprite is drawn only once it reaches 56.
                if (this.distance > 56) {
                    this.distance -= 4;
                } else {
                    this.distance = 56;
                    this.drawSprite(64, this.distance, 524288, this.graphics, this.directGraphics);
                }
            }
            if (this.titleMusicPending == 1 && this.tick == 0) {
                this.enterScene(0);
                this.playSound(0, 0, this.soundOn, 1);
                this.titleMusicPending = 0;
            }
            if ((this.newKeys & 0x10) != 0) {
                this.setSoundGain(0, 0);
                this.stopSound(0);
                this.nextScreen = 3;
            }
        } else if (this.screenId == 11) {
            this.menuTop = 0;
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.savedSelections[this.screenId] = this.languageChoice;
                this.loadDefaultText();
                for (int i = 0; i < 5; ++i) {
                    hints[i] = new StringBuffer().append((Object)this.dialogLines[0][i]);
                }
                // previousScreen 8 means the last fade left screen 8. In that case back returns
                // there; otherwise a choice continues to screen 23.
                if (this.previousScreen == 8) {
                    this.setTitles(this.getText(3), this.getText(4));
                } else {
                    this.setTitles(this.getText(3), null);
                }
            }
            if (this.menuPhase == 2) {
                this.setTitles((StringBuffer)null, (StringBuffer)null);
            }
            if (this.previousScreen != 8) {
                this.graphics.setClip(0, 0, 128, 113);
                this.setViewport(0, 0, 128, 113);
                this.graphics.setColor(0x33AAFF);
                this.graphics.fillRect(0, 0, 128, 113);
            }
            n = this.scrollMenu(this.graphics, this.loadTable(15), 0, 5, 1, true, true);
            if ((this.newKeys & 0x80) != 0 && this.previousScreen == 8) {
                this.nextScreen = 8;
            } else if ((this.newKeys & 0x10) != 0) {
                // Bit 0x80 is stripped from the result to get the page. Elsewhere a result with
                // bit 0x80 clear is treated as a confirmed choice.
                this.languageChoice = (byte)(n & 0x7F);
                this.unloadText(1);
                this.setLanguage(this.languageChoice);
                if (this.previousScreen == 8) {
                    this.nextScreen = 8;
                } else {
                    this.nextScreen = 23;
                }
                this.saveSettings();
            }
        } else if (this.screenId == 23) {
            this.graphics.setClip(0, 0, 128, 113);
            this.setViewport(0, 0, 128, 113);
            this.graphics.setColor(0x33AAFF);
            this.graphics.fillRect(0, 0, 128, 113);
            if (this.menuPhase == 1) {
                this.drawFrame(5, 0, 118, 19, 0);
                this.drawWrappedText(this.getText(65564), this.graphics, 64, 4, 17, 0, 0, 8, 11, 108, -1, 1, 0);
            }
            this.menuTop = 0;
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), null);
                this.savedSelections[10] = this.soundOn;
            }
            if (this.menuPhase == 0) {
                // A soundOn above 0 preselects entry 1, otherwise entry 0, so values above 1
                // collapse to 1.
                if (this.soundOn > 0) {
                    this.menuSelection = 1;
                } else {
                    this.menuSelection = 0;
                }
            }
            n = this.scrollMenu(this.graphics, this.loadTable(12), 0, this.loadTable(12).length, 1, true, true);
            if ((n & 0x80) == 0) {
                this.soundOn = this.menuSelection;
                this.nextScreen = 2;
                this.saveSettings();
            }
        } else if (this.screenId == 3) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                for (int i = 0; i < 3; ++i) {
                    if (this.loadInitials(i) == 1) {
                        // Slot i fills slotInitials[3i] to [3i + 2]. For slot 2 that is indices 6,
                        // 7 and 8.
                        for (int j = i * 3; j < 3 * (1 + i); ++j) {
                            this.slotInitials[j] = this.initials[j - i * 3];
                        }
                    }
                }
                this.loadSettings();
            }
            n = this.scrollMenu(this.graphics, this.loadTable(0), 0, this.loadTable(0).length, 1, true, true);
            if ((this.newKeys & 0x80) != 0) {
                this.nextScreen = 2;
            } else if (n == 0) {
                this.nextScreen = 13;
            } else if (n == 1) {
                this.nextScreen = 6;
            } else if (n == 2) {
                this.nextScreen = 8;
            } else if (n == 3) {
                this.pendingChoice = 3;
                this.nextScreen = 16;
            }
        } else if (this.screenId == 13) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                for (int i = 0; i < 3; ++i) {
                    hints[i] = new StringBuffer();
                    for (int j = 0; j < 3; ++j) {
                        hints[i].append(this.slotInitials[i * 3 + j]);
                    }
                }
            }
            n = this.scrollMenu(this.graphics, this.loadTable(15), 0, 3, 1, true, true);
            if ((this.newKeys & 0x80) != 0) {
                this.nextScreen = 3;
            } else if (0 <= n && n < 3) {
                if (this.selectedSlot != n) {
                    this.selectedSlot = n;
                }
                this.loadSlot(this.selectedSlot);
                for (int i = 0; i < 3; ++i) {
                    this.initials[i] = hints[this.selectedSlot].charAt(i);
                }
                if (this.playerChoice == 0) {
                    this.pendingChoice = 4;
                    this.nextScreen = 16;
                } else {
                    this.introPage = 0;
                    this.nextScreen = 17;
                }
            }
        } else if (this.screenId == 14) {
            if (this.tick == 0) {
                this.setTitles(this.getText(3), null);
                this.allocateText(3);
                this.activeKeyMap = this.menuKeyMap;
            }
            // The progress update runs once per visit: only on the opening frame, and only while
            // flashCounter is 0.
            if (this.frameTick == 0 && this.menuPhase == 0 && this.flashCounter == 0) {
                // Progress after a finished level, with levelOffset at its initial 4. If maxLevel
                // is 11 and levelNumber is 10, only levelNumber moves to 11. Otherwise, when the two
                // are equal, both advance by one.
                if (this.maxLevel == 15 - this.levelOffset && this.levelNumber == 14 - this.levelOffset) {
                    ++this.levelNumber;
                } else if (this.levelNumber == this.maxLevel) {
                    ++this.maxLevel;
                    ++this.levelNumber;
                }
                if (this.powerItemFlags == 255 && this.maxLevel < 13 - this.levelOffset) {
                    ++this.maxLevel;
                    this.levelNumber = this.maxLevel;
                }
                this.gameStarted = 0;
                System.gc();
                if (this.levelNumber == 4 && this.maxLevel == 4 && this.playerForm == 0) {
                    hints[0] = new StringBuffer().append((Object)this.getText(196608));
                    this.playerForm = 1;
                } else if (this.levelNumber == 7 && this.maxLevel == 7 && this.playerForm == 1) {
                    hints[0] = new StringBuffer().append((Object)this.getText(196609));
                    this.playerForm = 2;
                } else if (this.levelNumber == 13 - this.levelOffset && this.maxLevel == 13 - this.levelOffset) {
                    // Reaching 13 - levelOffset with both counters needs powerItemFlags equal to 255
                    // (all eight low bits). Otherwise both drop back by one. With levelOffset 4,
                    // finishing at 8 and 8 raises both to 9, and without all flags this returns
                    // them to 8.
                    if (this.powerItemFlags == 255) {
                        hints[0] = new StringBuffer().append((Object)this.getText(196610));
                    } else {
                        hints[0] = new StringBuffer().append((Object)this.getText(196611));
                        --this.maxLevel;
                        --this.levelNumber;
                    }
                } else if (this.levelNumber == 15 - this.levelOffset && this.maxLevel == 15 - this.levelOffset) {
                    hints[0] = new StringBuffer().append((Object)this.getText(65574));
                } else {
                    hints[0] = new StringBuffer().append((Object)this.getText(65572));
                }
                hints[1] = new StringBuffer().append((Object)this.getText(65572));
                this.saveSlot();
            }
            this.scrollMenu(this.graphics, this.loadTable(15), 0, 1, 1, false, false);
            if ((this.newKeys & 0x10) != 0) {
                this.pendingChoice = -1;
                this.unloadText(3);
                // Both counters at 15 - levelOffset (11 with the initial offset) lead to screen
                // 22. Anything else returns to level selection.
                if (this.maxLevel == 15 - this.levelOffset && this.levelNumber == 15 - this.levelOffset) {
                    this.nextScreen = 22;
                } else {
                    this.nextScreen = 19;
                }
            }
        } else if (this.screenId == 16) {
            if (this.frameTick == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                this.savedSelections[this.screenId] = 0;
            }
            // newGame follows playerChoice on every frame.
            if (this.playerChoice == 1) {
                this.newGame = 1;
            } else {
                this.newGame = 0;
            }
            n = this.scrollMenu(this.graphics, this.loadTable(this.pendingChoice), 0, 2, 1, true, true);
            // Coming from screen 3, entry 1 sets running to 0, and entry 0 or -1 goes back. Coming
            // from screen 13, entry 0 continues and entry 1 opens name entry.
            if (this.previousScreen == 3) {
                if (n == 1) {
                    this.midlet.runState = 0;
                } else if (n == 0 || n == -1) {
                    this.nextScreen = 3;
                }
            } else if (this.previousScreen == 13) {
                if ((this.newKeys & 0x80) != 0) {
                    this.nextScreen = 13;
                }
                if (n == 0) {
                    if (this.newGame == 1) {
                        this.nextScreen = 20;
                    } else {
                        this.nextScreen = 19;
                    }
                } else if (n == 1) {
                    this.playerChoice = 1;
                    this.introPage = 0;
                    this.nextScreen = 17;
                }
            }
        } else if (this.screenId == 17) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), this.getText(4));
            }
            n = this.handleTextInput(this.initials, 3);
            if (n == 1) {
                for (int i = 0; i < 3; ++i) {
                    this.initials[i] = this.editBuffer.charAt(i);
                    this.slotInitials[i + this.selectedSlot * 3] = this.editBuffer.charAt(i);
                }
                if (this.playerChoice == 1) {
                    this.newGame = 1;
                    this.resetSlot();
                    this.nextScreen = 20;
                } else {
                    this.newGame = 0;
                    this.nextScreen = 19;
                }
                this.saveSlot();
            } else if (n == -1) {
                this.nextScreen = 13;
            } else if ((n & 0x80) == 0) {
                hints[0] = this.editBuffer;
                this.createItemImage(this.graphics, 65575, 0, 56, 1, 118);
                this.menuBuilt = 1;
            }
            this.drawItem(0, false, false, true);
            // (frameTick & 2) makes the cursor box blink: two frames shown, two hidden.
            if (this.menuPhase == 1 && (this.frameTick & 2) == 2) {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                n = font.stringWidth(this.editBuffer.toString()) + 0 * this.editBuffer.length();
                // The cursor box starts after the text in front of the cursor, shifted by half the
                // spare width. The "0 *" terms add nothing. Example: itemSizes[0] 118, text 30,
                // prefix 12, itemOffsets[0] 5 give 1 + 12 + 44 + 5 - 1 = 61.
                int boxX = 1 + font.stringWidth(this.editBuffer.toString().substring(0, this.cursorPos)) + 0 * this.cursorPos;
                boxX += (this.itemSizes[0] - n >> 1) + this.itemOffsets[0] - 1;
                this.graphics.setColor(-1);
                // substring(cursorPos, cursorPos + 1) requires cursorPos to be less than the
                // editBuffer length.
                this.graphics.drawRect(boxX, 56, font.stringWidth(this.editBuffer.toString().substring(this.cursorPos, this.cursorPos + 1)) + 0 * (this.cursorPos + 1) + 2, this.itemSizes[1] - 2);
            }
        } else if (this.screenId == 18) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), null);
                this.activeKeyMap = this.menuKeyMap;
                this.menuSelection = 0;
                if (this.gameStarted == 1) {
                    this.updateGame();
                }
                this.menuScrollY = 0;
            }
            if (this.gameOverFlag == 0) {
                if (this.collectedKind != 0) {
                    if (this.frameTick == 0 && this.menuPhase == 0) {
                        this.menuPhase = 1;
                        // The first call gets no Graphics, and its result plus 18 sizes the frame
                        // height. The second call draws the same text.
                        this.drawFrame(5, 16, 118, 14 + (this.drawWrappedText(this.getText(this.menuBase + (this.collectedKind - 1)), null, 64, 0, 17, 0, 0, 8, 11, 108, -1, 0, 0) + 4), 1);
                        this.drawWrappedText(this.getText(this.menuBase + (this.collectedKind - 1)), this.graphics, 64, 26, 17, 0, 0, 8, 11, 108, -16777216, 0, 0);
                    }
                    if ((this.newKeys & 0x10) != 0) {
                        this.menuPhase = 2;
                        this.collectedKind = 0;
                        this.activeKeyMap = this.gameKeyMap;
                        this.resetKeys();
                        // Going back to gameplay sets both screen fields, so there is no fade.
                        this.nextScreen = 0;
                        this.screenId = 0;
                    }
                } else {
                    n = this.drawOptionMenu(this.graphics, this.loadTable(13));
                    if (n == 0) {
                        this.setTitles(null, this.getText(0));
                        this.activeKeyMap = this.gameKeyMap;
                        this.resetKeys();
                        this.nextScreen = 0;
                        this.screenId = 0;
                    } else if (n == 1) {
                        this.gameStarted = 0;
                        this.releaseLevel();
                        // The slot is loaded again before level selection.
                        this.loadSlot(this.selectedSlot);
                        this.nextScreen = 19;
                        this.screenId = 19;
                    }
                }
            } else if (this.drawOptionMenu(this.graphics, this.loadTable(14)) == 0) {
                this.gameStarted = 0;
                this.releaseLevel();
                this.loadSlot(this.selectedSlot);
                this.nextScreen = 19;
                this.screenId = 19;
            }
        } else if (this.screenId == 19) {
            int iconDx = -1;
            this.levelLoadStage = 0;
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                this.activeKeyMap = this.menuKeyMap;
                if (this.menuBanksLatch == 1) {
                }
                this.menuSelection = this.levelNumber - 1;
                this.menuBuilt = 1;
                this.gameStarted = 0;
                this.levelTextsCleared = 0;
                if (this.levelNumber > 1) {
                    this.menuSelection = this.levelNumber - 1;
                }
            }
            if (this.menuPhase == 1) {
                if ((this.newKeys & 0x80) != 0) {
                    this.nextScreen = 13;
                } else if ((this.newKeys & 1) != 0) {
                    --this.menuSelection;
                } else if ((this.newKeys & 2) != 0) {
                    ++this.menuSelection;
                } else if ((this.newKeys & 0x10) != 0) {
                    // Only entries up to maxLevel can be started. With maxLevel 3 that is
                    // indices 0 to 2. A locked entry shows screen 21 with message 0.
                    if (this.menuSelection + 1 <= this.maxLevel) {
                        this.levelNumber = (byte)this.menuSelection;
                        ++this.levelNumber;
                        // levelNumber from 5 through 10 sets worldStyle 3; every other value sets
                        // 1.
                        if (this.levelNumber >= 5 && this.levelNumber < 11) {
                            this.worldStyle = 3;
                        } else {
                            this.worldStyle = 1;
                        }
                        // Both screen fields are set so gameplay starts without a fade.
                        // menuBanksLatch is reset so banks 6 and 8 are allocated again on a later
                        // menu frame.
                        this.nextScreen = 0;
                        this.screenId = 0;
                        this.menuBanksLatch = 0;
                        this.clearCaches();
                    } else {
                        this.pendingChoice = 0;
                        this.nextScreen = 21;
                    }
                }
                // The selection stays within 0 to 13 - levelOffset, which is 0 to 9 with offset 4.
                // Each key moves by one, so reaching 14 - levelOffset is the only overflow case.
                if (this.menuSelection < 0) {
                    this.menuSelection = 0;
                } else if (this.menuSelection == 14 - this.levelOffset) {
                    this.menuSelection = 13 - this.levelOffset;
                }
            }
            if (this.menuPhase != 2) {
                n = -1;
                // n picks a title group: 0 for indices 0 to 3, 2 for 4 to 9. At -1 no offset
                // branch below matches, and both offsets stay 0.
                if (this.menuSelection < 4) {
                    n = 0;
                } else if (this.menuSelection >= 4 && this.menuSelection < 10) {
                    n = 2;
                }
                // The title image is rebuilt only on entry or when the selection changed since the
                // last frame. lastSelection is updated at the end of this method.
                if (this.frameTick == 0 && this.menuPhase == 0 || this.lastSelection != this.menuSelection) {
                    hints[0] = new StringBuffer().append(this.menuSelection + 1);
                    this.createItemImage(this.graphics, 65544 + n, 0, 8, 1, 118);
                }
                this.drawItem(0, false, false, false);
                this.itemDrawPos[1] = this.itemOffsets[1];
                this.drawFrame(this.itemDrawPos[0], 15, this.itemImages[0].getWidth(), 82, 0);
                // The constant terms sum to 61, and itemDrawPos[1] was just set equal to
                // itemOffsets[1], so y comes out as 61.
                this.drawSprite(64 + (this.itemDrawPos[0] - this.itemOffsets[0]), this.itemDrawPos[1] - this.itemOffsets[1] + 0 + 0 + 56 - 41 + 21 + 20 + 5, 524292, this.graphics, this.directGraphics);
                if (this.menuPhase == 1) {
                    this.drawWrappedText(this.getText(65547), this.graphics, 64, 25, 17, 0, 0, 8, 22, 120, -1, 1, 0);
                }
                // Arrows are hidden at the ends of the range: the left one at 0, the right one at
                // 9.
                if (this.menuSelection != 0) {
                    this.drawSprite(this.itemDrawPos[0] + 4 + (this.menuAnimTick & 3), 20 + this.menuScrollY, 524290, this.graphics, this.directGraphics);
                }
                if (this.menuSelection != 9) {
                    this.drawSprite(this.itemDrawPos[0] + this.itemImages[0].getWidth() - 4 - 15 - (this.menuAnimTick & 3), 20 + this.menuScrollY, 524291, this.graphics, this.directGraphics);
                }
                iconDx = 0;
                int iconDy = 0;
                if (n == 0) {
                    iconDx = -25;
                    iconDy = -10;
                } else if (n == 1) {
                    iconDx = 5;
                    iconDy = -4;
                } else if (n == 2) {
                    iconDx = 12;
                    iconDy = -9;
                }
                if (this.menuSelection + 1 > this.maxLevel) {
                    this.drawSprite(64 + (this.itemDrawPos[0] - this.itemOffsets[0]) + iconDx, 66 + iconDy, 524294, this.graphics, this.directGraphics);
                } else {
                    this.drawSprite(64 + (this.itemDrawPos[0] - this.itemOffsets[0]) + iconDx, 66 + iconDy, 524293, this.graphics, this.directGraphics);
                }
                // powerItemFlags holds one bit per entry. Entries from 8 upward get no marker when
                // their bit is clear.
                if ((this.powerItemFlags & 1 << this.menuSelection) != 0) {
                    this.drawSprite(64 + (this.itemDrawPos[0] - this.itemOffsets[0]) + 16, 67, 524295, this.graphics, this.directGraphics);
                } else if (this.menuSelection < 8) {
                    this.drawSprite(64 + (this.itemDrawPos[0] - this.itemOffsets[0]) + 16, 67, 524296, this.graphics, this.directGraphics);
                }
            }
        } else if (this.screenId == 20) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), null);
                this.itemOffsets[0] = this.itemDrawPos[0] = 5;
                this.unloadText(1);
                this.allocateText(4);
                this.menuScrollY = 0;
            }
            this.savedSelections[this.screenId] = -1;
            if (this.introPage == 0) {
                this.scrollMenu(this.graphics, this.loadTable(6), 0, 1, 1, false, true);
            } else if (this.introPage == 1) {
                this.scrollMenu(this.graphics, this.loadTable(7), 0, 1, 1, false, true);
            } else if (this.introPage == 2) {
                this.scrollMenu(this.graphics, this.loadTable(8), 0, 1, 1, false, true);
            }
            if (this.menuPhase == 1 && (this.newKeys & 0x10) != 0) {
                if (this.introPage != 2) {
                    ++this.introPage;
                    // Asking for 24 rather than 20 makes nextScreen differ from screenId,
                    // which starts the fade between pages.
                    this.nextScreen = 24;
                } else {
                    this.unloadText(4);
                    this.allocateText(1);
                    this.nextScreen = 19;
                }
            }
        } else if (this.screenId == 21) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), null);
            }
            this.scrollMenu(this.graphics, this.loadTable(5), this.pendingChoice, 1, 1, false, true);
            if ((this.newKeys & 0x10) != 0) {
                if (this.pendingChoice == 3) {
                    this.nextScreen = 22;
                } else {
                    this.nextScreen = 19;
                }
            }
        } else if (this.screenId == 22) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), null);
            }
            this.drawFrame(35, 36, 59, 51, 0);
            this.drawSprite(64, 61, 524289, this.graphics, this.directGraphics);
            if ((this.newKeys & 0x10) != 0) {
                this.nextScreen = 2;
            }
        } else if (this.screenId == 8) {
            this.menuTop = 8;
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), this.getText(4));
            }
            n = this.scrollMenu(this.graphics, this.loadTable(2), 0, this.loadTable(2).length, 1, true, true);
            if ((this.newKeys & 0x80) != 0) {
                this.nextScreen = 3;
            } else if (n == 0) {
                this.nextScreen = 11;
            } else if (n == 1) {
                this.nextScreen = 10;
            } else if (n == 2) {
                this.nextScreen = 4;
            }
        } else if (this.screenId == 6) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), this.getText(4));
            }
            n = this.scrollMenu(this.graphics, this.loadTable(1), 0, this.loadTable(1).length, 1, true, true);
            if ((this.newKeys & 0x80) != 0) {
                this.nextScreen = 3;
            } else if ((n & 0x80) == 0) {
                // Entry k chooses table 9 + k for screen 7. Entry 2 gives 11, the same table
                // screen 4 sets.
                this.tableIndex = 9 + (n & 0x7F);
                this.nextScreen = 7;
            }
        } else if (this.screenId == 10) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                this.savedSelections[10] = this.soundOn;
            }
            n = this.scrollMenu(this.graphics, this.loadTable(12), 0, this.loadTable(12).length, 1, true, true);
            if ((this.newKeys & 0x80) != 0) {
                this.nextScreen = 8;
            } else if ((n & 0x80) == 0) {
                this.soundOn = this.menuSelection;
                this.nextScreen = 8;
                this.saveSettings();
            }
        } else if (this.screenId == 7 || this.screenId == 4) {
            if (this.frameTick == 0 && this.menuPhase == 0) {
                if (this.screenId == 4) {
                    this.tableIndex = 11;
                }
                this.setTitles(null, this.getText(4));
            }
            this.savedSelections[this.screenId] = -1;
            this.scrollMenu(this.graphics, this.loadTable(this.tableIndex), 0, 1, 1, true, true);
            if ((this.newKeys & 0x80) != 0) {
                if (this.screenId == 4) {
                    this.nextScreen = 8;
                } else {
                    this.nextScreen = 6;
                }
            }
        }
        // A pending switch runs as a fade. While menuPhase is 2, menuScrollY halves each frame, and
        // the switch happens on the frame where frameTick reads 5. A request made with frameTick
        // set to 0 therefore switches on the sixth frame after it, unless select skips ahead (see
        // the check near the top of this method).
        if (this.screenId != 1 && this.screenId != 2 && this.menuPhase == 2) {
            this.menuScrollY >>= 1;
            if (this.frameTick == 5) {
                this.menuScrollY = 0;
                this.menuBuilt = 0;
                // previousScreen receives the id of the screen being left. Screens 11 and 16 read it
                // to decide where to go back to, and the first-tick check above reads it too.
                this.previousScreen = this.screenId;
                this.screenId = this.nextScreen;
                this.frameTick = 0;
                this.menuPhase = 0;
                this.itemsBuilt = 0;
            }
        }
        // The bottom bar is painted only on a frame where frameTick is 0. Anchor 24 is RIGHT|TOP
        // and 20 is LEFT|TOP.
        if ((this.softkeyRightText != null || this.softkeyLeftText != null) && this.frameTick == 0) {
            if (this.softkeyRightText != null || this.softkeyLeftText != null) {
                this.graphics.setColor(-1);
                this.graphics.setClip(0, 113, 128, 128);
                this.graphics.fillRect(0, 113, 128, 15);
                this.graphics.setColor(0);
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                this.graphics.setFont(font);
            }
            if (this.softkeyRightText != null) {
                this.graphics.drawString(this.softkeyRightText.toString(), 126, 115, Graphics.TOP | Graphics.RIGHT);
            }
            if (this.softkeyLeftText != null) {
                this.graphics.drawString(this.softkeyLeftText.toString(), 2, 115, Graphics.TOP | Graphics.LEFT);
            }
        }
        ++this.frameTick;
        this.flashCounter = 0;
        // Entering screen 0 resets the menu drawing to full screen and clears sound, titles and
        // images. tick is set to -1 unless the last screen left was 5.
        if (this.screenId == 0) {
            this.graphics.setClip(0, 0, 128, 128);
            this.setViewport(0, 0, 128, 128);
            this.stopSound(0);
            this.setTitles((StringBuffer)null, (StringBuffer)null);
            this.clearImages();
            if (this.previousScreen != 5) {
                this.drawnScreen = 0;
                this.tick = -1;
            }
        } else if (this.nextScreen != this.screenId) {
            // Leaving screen 2 switches at once, with no fade and without storing menuSelection.
            if (this.screenId != 2) {
                // The selection is stored under the id of the screen being left. savedSelections
                // therefore needs an entry for every screen id handled here, up to 23.
                this.savedSelections[this.screenId] = this.menuSelection;
                if (this.menuPhase != 2) {
                    this.menuPhase = 2;
                    this.frameTick = 0;
                }
            } else {
                this.menuBuilt = 0;
                this.screenId = this.nextScreen;
                this.frameTick = 0;
                this.menuPhase = 0;
                this.itemsBuilt = 0;
            }
        } else if (this.menuSelection != this.lastSelection) {
            this.lastSelection = this.menuSelection;
        }
    }
}
