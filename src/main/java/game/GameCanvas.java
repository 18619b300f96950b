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
// GameCanvas - Canvas de jogo principal
// Combina: sistema de input, coordenadas de tela, cache de imagens
// ================================================================

/**
 * Every clip assumes a 128 by 128 area, with rows 113 to 127 kept for the bottom bar.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    // Time the last frame took to paint
    // --- Loop e timing ---
    public long frameTime;

    // Minimum time a frame lasts
    public long delay;

    // Time the current frame started
    public long frameStart;

    public boolean needsRedraw = false;
    public StringBuffer titlebarText = null;
    public StringBuffer footerText = null;
    public int tick = 0;
    public Graphics graphics;
    // --- Renderizacao ---
    public DirectGraphics directGraphics;
    // loading stages done: 1 = sounds, 2 = banks, 4 = texts
    public int cameraX = 0;
    public int cursor = 0;
    public int difficulty = 1;

    // Index of the loaded sound bank, -1 if none
    public byte currentSoundBank;
    public byte byteValue1 = 0;
    public byte soundBankCount;

    // Little-endian offsets per bank; at each offset a count followed by the sound indices
    public byte[] soundBankTable;
    public byte code;
    public byte[] buffer;
    public StringBuffer[] labels;

    // Offset and length of each sound in the "S0" resource
    public short[] soundOffsets;
    public int loadedSoundCount = 0;
    public Sound sound;
    public int currentSound;
    public byte[][] soundData;
    // --- Input / teclas ---
    public int soundChannelCount = -1;
    public int soundCount = 0;
    public int soundLoops = 1;
    public static Font debugFont;
    public static int maxLineWidth;

    // Texts inserted for "&N" markers in wrapped text
    public static StringBuffer[] hints;
    public int cursorX;
    public int cursorY;
    public int keyState;
    public int pressedMask;
    public int[] pressedQueue;
    public int[] levelStats;
    public int currentKeys;
    public int mapOffsetY;
    public int keyState2;
    public int lastKey;
    // --- Repeticao de teclas e mapeamento ---
    public int fontSize;
    public int charCursor;
    public int[] activeMenuItems;
    public int[] hitY;
    // --- Arrays do jogo ---
    public int[] columnIndex;
    public int[] defaultRows;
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
    // --- Camera / scroll do mapa ---
    public int cameraX2;
    public int cameraY;
    public int playerX;
    public int playerY;
    public int bufferWidth;
    public int bufferHeight;
    public int mapBlocksX;
    public int mapBlocksY;
    public int elapsedTicks2;
    public int mapPixelHeight;
    public int blockCount;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public byte[] mapRows;
    public byte[] blockIndex;
    public byte[] mapHeights;
    public int slideOffset;
    public int shakeAmount;
    public int bufferStride;
    public int fadeTarget;
    public byte[] dialogueBytes;
    public short[] dialogueOffsets;
    public short[] colorTable;
    public short[] animSequence;
    public int cachedTileId;
    public int lineSpacing = 80;
    public byte frameIndex;
    public int[] playerPos;          //[0] 玩家横向坐标 [1] 玩家纵向坐标
	// Tile probes around the player; index 0 is the tile under the feet.
    public byte[] actionStates;
    public byte animFrame3;
    public byte blinkPhase;
    public byte blinkCount;
    public byte cursorMode;
    public byte collectedKind;
    public byte lives;
    public byte ammo;
    public byte coins2;
    public int powerFlags;
    public byte ammo2;
    public short bossHealth;
    public short bossX;
    public short bossY;
    public short bossFrame;
    public byte[] entityData2;
    public byte[] entityData;
    public short[] tileAnimSpeeds;   //每项5个值: [0] 实体编号 [2] 左边界 [4] 右边界
    public byte[] activeIds;
    public byte[] overlayList;
    public byte activeCount;
    public byte friction;
    public byte accelerationStep;
    public byte maxSpeed;
    public byte bonusFlag;
    public byte actionCode;
    public byte activeEntityCount;
    public byte direction;
    public byte jumpState;
    public byte collectedMask;
    public int coins;
    public byte platformState;
    public short playerIndex;
    public short movingTileBase;
    public byte movingTileCount;
    public byte exitTile;
    public int[] entityState;
    public short[] baseX2;
    public short[] baseY4;
    public short[] glyphWidths;
    public short[] offsetY;
    public short[] entityX;
    public short[] entityY;
    public short[] bulletData;
    public short gameSpeed;
    public byte[] checkpointFlags;
    public byte lastCheckpoint;
    public byte coinCount;
    public int lastFrame;
    public byte dashCooldown;
    public byte attackPower;
    public byte defense;
    public byte speedBonus;
    public byte initialDirection;
    public byte jumpHeight;
    public byte accelStep;
    public byte actionTimer;
    public byte nFrames;
    public byte spriteLimit;
    public byte ladderState;
    public byte spriteStepB;
    public byte lavaLevel;
    public byte animCycle;
    public int spriteBaseA;
    public int gravityTicks;
    public int spawnX;
    public int spawnY;
    public int exitX;
    public int exitY;
    public int cameraLimitX;
    public int cameraLimitY;
    public int hudX;
    public int hudY;
    public int menuX;
    public int menuY;
    public int pauseTicks;
    public int hoverTicks;
    public byte airFrames = -1;
    public byte landedFlag = 0;
    public byte frames = 0;
    public byte loopIndex;
    public byte cursor2;
    public byte fallStep;
    public byte knockbackMode;
    public int bestScore;
    public int dataOffset;
    public int centerX;
    public int centerY;
    public int cameraX3;
    public int distance;
    public short statusFlags;
    public byte shineFrame;
    public byte mode;
    public byte groundState;
    public byte deltaY;
    public byte activeIndex;
    public int fallSpeed;
    public int targetGroundY;
    public int bulletCount;
    public int groundY;
    public int gameStarted = 0;
    // game config
    public int baseX = 64;
    public int baseY2 = 150;
    public byte arrowStyle = 1;
    public byte bgmEnabled = 1;
    public byte phaseFlag; // update phase
    public byte loadingFlag;
    public byte languageIndex = 0;
    public int highlightIndex = 0;
	// Sprite bank slot for each sprite sheet, -1 when not loaded.
    public byte[] bankSlots;
    public short[][] bankXs;
    public short[][] bankYs;
    public short[][] animFrames2;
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
    public byte textVariant;
	// Text slot for each text file, -1 when not loaded.
    public byte[] screenData;
    public StringBuffer[][] dialogLines;
    public int frameCount = 0;
    public int[][] animFrames;
    public int animFrame2 = 0;
    public byte controlScheme = 0;
    public byte hasNewRecord = 0;
    public byte keyRepeatDelay = 0;
    public int fontSpacing = 2;
    public int intValue71 = 0;
    public int menuWidth;
    public int menuHeight;
    public byte autoRun = 0;
    public int[] intTable16 = {458752, 458753, 458754};
    public int flashCounter = 0;
    public int pendingChoice;
    public char[] charBuffer;
    public char[] charBufferB;
    public int selectedSlot;
    public byte soundFlag = 1;
    public byte levelOffset = 4;
    public int menuBase = 0;
    public byte currentScreen = 1;
    public byte bgmVolume = 0;
    public byte nextScreen = 1;
    /**
     * Holds the id of the screen left at the last completed fade.
     */
    public byte languageCode;
    /**
     * 0 is the opening phase, 1 interactive, 2 fading out.
     */
    public byte active = 0;
    public byte equippedItem = 0;
    public byte currentPage = 0;
    public int frameTick = 0;
    public int eventTimer = 0;
    public int cursorPos;
    public StringBuffer editBuffer;
    public int editStart;
    public int lastDigit;
    public int[] loadedStageIds;
    public int menuSelection = 1;
    public int lastSelection = 1;
    public int baseY = 0;
    public int bossPhase = 0;
    public int[] itemOffsets;
    public int[] hitBoxes;
    public Image[] backgroundImages;
    public int[] countdowns;
    public int[] musicCues;
    public int menuScrollY;
    public int creditsOffset;
    public int lastEnemyId = 0;
    public int settingsLoaded = -1;
    public int loadedSlot = -1;
    public int intValue92 = -1;
    public int loadAttempts = 0;
    public int intValue94 = 0;
    public byte playerChoice;
    public int menuX2;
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
        this.footerText = primaryTitle;
        this.titlebarText = secondaryTitle;
    }

    public void setScreen(final int n) {
        if (textVariant != n) {
            // The texts are released while textVariant still names the old language, and reloaded
            // after it changes. Choosing the same language keeps the loaded texts.
            this.releaseTexts();
            textVariant = (byte)n;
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
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("S0");

            resourceAsStream.skip(soundOffsets[soundIndex << 1]);
            this.readSound(soundIndex, resourceAsStream, soundOffsets[1 + (soundIndex << 1)]);
            resourceAsStream.close();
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
                final InputStream resourceAsStream = this.getClass().getResourceAsStream("S0");
                resourceAsStream.skip(soundOffsets[soundIndex << 1]);
                this.readSound(soundIndex, resourceAsStream, soundOffsets[1 + (soundIndex << 1)]);
                resourceAsStream.close();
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

    public void releaseSound(final int n) {
        this.soundData[n] = null;
        // The collector is requested right away so the freed sound data is reclaimed promptly.
        System.gc();
    }

    public void readSound(final int n, final InputStream inputStream, final int length) throws Exception {
        // A sound already in memory is not read again, even when the stream is at a different
        // position.
        if (this.soundData[n] == null) {
            this.soundData[n] = new byte[length];
            readBytes(inputStream, this.soundData[n], 0, length);
        }
    }

    public void playSound(final int n, final int channel, final int volume, final int loops) {
        if (n >= this.soundCount) {
            return;
        }
        if (this.soundData[n] == null) {
            return;
        }
        if (this.sound == null) {
            return;
        }
        this.sound.stop();
        if (volume != 0) {
            // The sound data is re-initialised only when a different sound is requested. Replaying
            // the same index reuses what is already loaded.
            if (this.currentSound != n) {
                this.sound.init(this.soundData[n], 1);
                this.currentSound = n;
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

    public static int readIntAt(final byte[] array, final int n) {
        int n2 = array[n];
        n2 = ((n2 < 0) ? (256 + n2) : n2);
        int n3 = array[n + 1];
        n3 = ((n3 < 0) ? (256 + n3) : n3);
        // Little-endian: the bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
        int n4 = n3 << 8 | n2;
        int n5 = array[n + 2];
        n5 = ((n5 < 0) ? (256 + n5) : n5);
        n4 = (n4 | n5 << 16 | array[n + 3] << 24);
        return n4;
    }

    /**
     * Stores n in little-endian order and returns the index just past the 4 bytes written, which
     * is n2 + 4.
     */
    public static int writeInt(final int n, final byte[] array, final int n2) {
        int n3 = n2 + 1;
        array[n2] = (byte)(n & 0xFF);
        int n4 = n3 + 1;
        array[n3] = (byte)(n >> 8 & 0xFF);
        n3 = n4 + 1;
        array[n4] = (byte)(n >> 16 & 0xFF);
        n4 = n3 + 1;
        array[n3] = (byte)(n >> 24 & 0xFF);
        return n4;
    }

    public InputStream openResource(final String s) {
        return this.getClass().getResourceAsStream(s);
    }

    public static byte readByte(final InputStream inputStream) {
        byte b = 0;
        try {
            b = (byte)inputStream.read();
        }
        catch (Exception ex) {
            // A failed read gives -1, the same value the end of the stream gives.
            b = -1;
        }
        return b;
    }

    public static short readShort(final InputStream inputStream) {
        int n = 0;
        try {
            n = (short)inputStream.read();
            n |= inputStream.read() << 8;
        }
        catch (Exception ex) {}
        return (short)n;
    }

    public static int readInt(final InputStream inputStream) {
        int n = 0;
        try {
            n = (short)inputStream.read();
            n |= inputStream.read() << 8;
            n |= inputStream.read() << 16;
            n |= inputStream.read() << 24;
        }
        catch (Exception ex) {}
        return n;
    }

    public static void readBytes(final InputStream inputStream, final byte[] array, int n, final int n2) {
        try {
            for (int i = 0; i < n2; ++i) {
                array[n++] = readByte(inputStream);
            }
        }
        catch (Exception ex) {}
    }

    public static void readInts(final InputStream inputStream, final int[] array, int n, final int n2) {
        try {
            for (int i = 0; i < n2; ++i) {
                array[n++] = readInt(inputStream);
            }
        }
        catch (Exception ex) {}
    }

    public static int skipBytes(final InputStream inputStream, final int n) {
        try {
            return (int)inputStream.skip(n);
        }
        catch (Exception ex) {
            // Returns the number of bytes actually skipped, or -1 on an error.
            return -1;
        }
    }

    public static void closeStream(final InputStream inputStream) {
        try {
            inputStream.close();
        }
        catch (Exception ex) {}
    }

    public static int saveRecord(final String s, int n, final int n2, final byte[] array) {
        // Record store ids start at 1, so slot 0 is stored in record 1.
        ++n;
        int i;
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, true);
            // Empty records are added until the target id exists, because setRecord needs an
            // existing record.
            for (int numRecords = openRecordStore.getNumRecords(); numRecords < n; ++numRecords) {
                openRecordStore.addRecord(null, 0, 0);
            }
            // The space the old record already uses counts as available, since it gets
            // overwritten. Returns the bytes written, or -1 when the data does not fit or the
            // store fails.
            if (openRecordStore.getSizeAvailable() + openRecordStore.getRecordSize(n) < n2) {
                openRecordStore.closeRecordStore();
                return -1;
            }
            openRecordStore.setRecord(n, array, 0, n2);
            i = n2;
            openRecordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            i = -1;
            // The store is closed on this path too; a store that failed to open is null and
            // closing it throws into the empty catch.
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        return i;
    }

    public static byte[] loadRecord(final String s, int recordId) {
        byte[] record = null;
        ++recordId;
        RecordStore openRecordStore = null;
        try {
            // The store is not created here. A missing store, or a slot that was never saved,
            // gives null.
            openRecordStore = RecordStore.openRecordStore(s, false);
            if (openRecordStore.getNumRecords() < recordId) {
                openRecordStore.closeRecordStore();
                return null;
            }
            record = openRecordStore.getRecord(recordId);
            openRecordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            record = null;
        }
        return record;
    }

    public static void drawOutlinedString(final String s, final Graphics graphics, final int n, final int n2, final int n3) {
        // Draws the text at all nine positions within one pixel. The caller then draws the main
        // colour over the centre, which leaves a one-pixel outline.
        for (int i = -1; i < 2; ++i) {
            for (int j = -1; j < 2; ++j) {
                graphics.drawString(s, n + i, n2 + j, n3);
            }
        }
    }

    // "@" forces a line break, "&N" inserts hints[N - 1].
    // Flag 1 draws an outline, flag 2 measures first and then centres the text vertically on y.
    public static int drawWrappedText(final StringBuffer text, final Graphics graphics, final int x, int y, final int anchor, final int face, final int style, final int size, final int lineHeight, final int maxWidth, final int color, final int flags, final int outlineColor) {
        String s = text.toString();
        debugFont = Font.getFont(face, style, size);
        if (graphics != null) {
            graphics.setFont(debugFont);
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
            if (debugFont.stringWidth(new StringBuffer().append(word).append(line.toString()).toString()) + line.length() * 0 > maxWidth || consumed + line.length() >= length || breakIndex != -1) {
                if (breakIndex != -1) {
                    if (debugFont.stringWidth(new StringBuffer().append(word).append(line.toString()).toString()) + line.length() * 0 < maxWidth) {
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
                    final int lineWidth = debugFont.stringWidth(line.toString()) + line.length() * 0;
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
        cameraX &= ~4;
        releaseTexts();

        cursor = 0;
        hidden = true;
        // -1 makes the next paint start at tick 0, which clears the screen before drawing.
        tick = -1;
    }

    public void showNotify() {
        cameraX &= ~4;
        frameCount = 0;
        cursor = 0;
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
            this.code = (byte)in.read();
            this.buffer = new byte[this.code];

            for(index = 0; index < this.code; ++index) {
                this.buffer[index] = (byte)in.read();
            }

            this.soundOffsets = new short[this.code << 1];

            for(index = 0; index < this.code << 1; ++index) {
                this.soundOffsets[index] = this.readShort(in);
            }

            index = in.read();
            this.labels = new StringBuffer[index];

            for(int j = 0; j < index; ++j) {
                this.labels[j] = new StringBuffer();

                // labels are zero-terminated
                for(int ch = in.read(); ch != 0; ch = in.read()) {
                    this.labels[j].append((char)ch);
                }
            }

            in.close();
        } catch (Exception e) {
        }

        this.allocateSounds(2, this.code);
        this.hitY = new int[35];
        this.columnIndex = new int[35];
        this.defaultRows = new int[35];
        InputStream stream = this.openResource("D0");
        // The three tables sit 140 bytes apart, which is 35 entries of 4 bytes; the stream is
        // reopened each time and skipped from the start.
        this.skipBytes(stream, 2740);
        this.readInts(stream, this.hitY, 0, 35);
        this.closeStream(stream);
        stream = this.openResource("D0");
        this.skipBytes(stream, 2880);
        this.readInts(stream, this.columnIndex, 0, 35);
        this.closeStream(stream);
        stream = this.openResource("D0");
        this.skipBytes(stream, 3020);
        this.readInts(stream, this.defaultRows, 0, 35);
        this.closeStream(stream);

        // This is the same array as hitY, not a copy; it is switched to columnIndex when a level
        // starts.
        this.activeMenuItems = this.hitY;
        this.pressedQueue = new int[16];
        this.levelStats = new int[16];
        this.resetKeys();

        this.setViewport(0, 0, 128, 128);
        this.bankSlots = new byte[10];
        this.bankXs = new short[10][];
        this.bankYs = new short[10][];
        this.animFrames2 = new short[10][];
        this.bankHeights = new short[10][];
        this.bankOffsetX = new short[10][];
        this.bankOffsetY = new short[10][];
        this.bankImages = new Image[10];

        // Every bank slot starts at -1 instead of the default 0.
        for(int slot = 0; slot < 10; this.bankSlots[slot++] = -1) {
        }

        this.screenData = new byte[11];
        this.textVariant = 0;

        for(int slot = 0; slot < 11; this.screenData[slot++] = -1) {
        }

        hints = new StringBuffer[20];


        this.musicCues = new int[25];
        this.itemOffsets = new int[30];
        this.hitBoxes = new int[30];
        this.countdowns = new int[30];
        this.backgroundImages = new Image[15];

        this.charBuffer = new char[3];
        this.charBufferB = new char[9];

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
        // bgmVolume holds the screen drawn last; a screen change resets keys, keeps the previous
        // screen in languageCode and restarts tick at 0.
        if (this.bgmVolume != this.currentScreen) {
            this.resetKeys();
            this.languageCode = this.bgmVolume;
            this.bgmVolume = this.currentScreen;
            this.tick = 0;
        }

        if (this.currentScreen == 0) {
            this.updateKeyEdges();
        } else {
            this.advanceKeyQueue();
        }

        // Loading runs one stage per frame until all three bits are set and cameraX reaches 7;
        // hideNotify clears bit 4, so texts load again after the app returns.
        if (this.cameraX != 7) {
            int total;
            if (this.tick == 0) {
                // -1 is 0xFFFFFFFF; setColor ignores the top byte, which leaves white.
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, 128, 128);
            }

            this.delay = 0L;
            total = this.getRowCount() + this.getFrameCount() + this.getSoundCount();

            if ((this.cameraX & 1) == 0) {
                if (this.loadNextSound()) {
                    // Each stage parks cursor at the end of its share of the bar, so the next
                    // stage starts from at least that offset.
                    this.cursor = this.getSoundCount() - 1;
                    this.cameraX |= 1;
                }
            } else if ((this.cameraX & 2) == 0) {
                if (this.cursor < this.getSoundCount()) {
                    this.cursor = this.getSoundCount();
                }

                if (this.loadBankStep()) {
                    this.cursor = this.getRowCount() - 1;
                    this.cursor += this.getSoundCount();
                    this.cameraX |= 2;
                }
            } else if ((this.cameraX & 4) == 0) {
                if (this.cursor < this.getSoundCount() + this.getRowCount()) {
                    this.cursor = this.getSoundCount() + this.getRowCount();
                }

                if (this.loadTextStep()) {
                    this.cameraX |= 4;
                }
            }

            // Forces the bar to full: cursor becomes total - 1 here and the increment below makes
            // it equal to total.
            if (this.cameraX == 7) {
                this.cursor = total - 1;
                this.tick = -1;
                this.delay = 250L;
            }

            ++this.cursor;
            this.drawProgressBar(0, 108, 128, 20, this.cursor, total, 0, 0, this.graphics);
        } else {
            // hidden is cleared only at the end of this branch, so a hide during loading is still
            // handled here once loading ends.
            if (this.hidden) {
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, 128, 128);
                this.resetKeys();
                if (this.currentScreen == 0) {
                    // A resume on screen 0 goes to screen 18 rather than back into the running
                    // level.
                    this.currentScreen = 18;
                    this.nextScreen = 18;
                } else {
                    this.flashCounter = 1;
                }

                this.tick = 0;
            }

            if (this.currentScreen != 0) {
                this.updateFrame();
            } else {
                if (this.gameStarted == 0) {
                    // Any value below 80 is reset to 0 here, so loadStage always starts over and a
                    // partial result never carries into the next frame.
                    if (this.highlightIndex < 80) {
                        this.highlightIndex = 0;
                    }

                    if (this.languageIndex == 0) {
                        this.unloadBank(8);
                        this.clearTexts();
                        this.languageIndex = 1;
                    }

                    if (this.highlightIndex < 80) {
                        if (this.arrowStyle == 1) {
                            this.loadingFlag = 1;
                            if (this.bgmEnabled == 1) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 250, new StringBuffer("D1"), 4929);
                            } else if (this.bgmEnabled == 2) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 762, new StringBuffer("D1"), 4929);
                            } else if (this.bgmEnabled == 3) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 1590, new StringBuffer("D1"), 4929);
                            } else if (this.bgmEnabled == 4) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D1"), (new StringBuffer("D3")), 2688, new StringBuffer("D1"), 4929);
                            }
                        } else if (this.arrowStyle == 3) {
                            this.loadingFlag = 1;
                            // These are compared against values shifted by levelOffset; with the
                            // default of 4 they match bgmEnabled 5 to 10.
                            if (this.bgmEnabled == (byte) (9 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 562, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (10 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 1593, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (11 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 3035, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (12 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D4")), 4529, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (13 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D5")), 150, new StringBuffer("D2"), 4097);
                            } else if (this.bgmEnabled == (byte) (14 - this.levelOffset)) {
                                this.highlightIndex = this.loadStage(new StringBuffer("D2"), (new StringBuffer("D5")), 586, new StringBuffer("D2"), 4097);
                            }
                        }
                    }

                    if (this.highlightIndex == 80) {
                        this.allocateText(2);
                        if (this.bgmEnabled == 1) {
                            // menuBase is the text index passed below shifted left 16 bits, e.g. 5
                            // << 16 = 327680 and 10 << 16 = 655360.
                            this.menuBase = 327680;
                            this.allocateText(5);
                        } else if (this.bgmEnabled == 2) {
                            this.menuBase = 393216;
                            this.allocateText(6);
                        } else if (this.bgmEnabled == 3) {
                            this.menuBase = 458752;
                            this.allocateText(7);
                        } else if (this.bgmEnabled == 4) {
                            this.menuBase = 524288;
                            this.allocateText(8);
                        } else if (this.bgmEnabled == 7) {
                            this.menuBase = 589824;
                            this.allocateText(9);
                        } else if (this.bgmEnabled == 9) {
                            this.menuBase = 655360;
                            this.allocateText(10);
                        }
                    }

                    if (this.highlightIndex == 90) {
                        if (this.platformState == 0) {
                            this.allocateBank(0);
                        } else if (this.platformState == 1) {
                            this.allocateBank(9);
                        } else if (this.platformState == 2) {
                            this.allocateBank(1);
                        }

                        this.allocateBank(2);
                        if (this.arrowStyle == 1) {
                            this.allocateBank(3);
                        } else if (this.arrowStyle == 3) {
                            // With the default levelOffset of 4 this picks bank 5 for bgmEnabled 9
                            // and bank 4 for every other value.
                            if (this.bgmEnabled == 13 - this.levelOffset) {
                                this.allocateBank(5);
                            } else {
                                this.allocateBank(4);
                            }
                        }
                    }

                    if (this.highlightIndex == 95) {
                    }

                    if (this.highlightIndex == 100) {
                        this.activeMenuItems = this.columnIndex;
                        this.setViewport(0, 0, 128, 128);
                        this.loadLevel();
                        this.initLevel();
                        this.setScroll(this.baseX, this.baseY2);
                        this.drawColumns();
                        this.gameStarted = 1;
                        this.tick = -1;
                        this.phaseFlag = 0;
                    }

                    // The step runs after the stage checks above, so each of 80, 90 and 95 gets
                    // its own frame: 80 loads texts and becomes 90, and the next frame loads banks
                    // and becomes 95. At 100 nothing advances, because gameStarted is now 1.
                    if (this.highlightIndex == 80) {
                        this.highlightIndex += 10;
                    } else if (this.highlightIndex == 90) {
                        this.highlightIndex += 5;
                    } else if (this.highlightIndex == 95) {
                        this.highlightIndex += 5;
                    }

                    // -16776961 is 0xFF0000FF.
                    this.drawProgressBar(0, 108, 128, 20, this.highlightIndex, 100, 0, -16776961, this.graphics);
                } else {
                    if (this.tick == 0) {
                    }

                    if (this.phaseFlag == 0) {
                        // Bit 128 of keyState2 leads to screen 18 in both phases; only phase 0
                        // updates the game.
                        if ((this.keyState2 & 128) != 0) {
                            this.currentScreen = 18;
                            this.nextScreen = 18;
                        }

                        if ((this.statusFlags & 32) != 0) {
                            this.updatePlayer();
                        }

                        this.collectVisibleEntities();
                        this.updatePhysics();
                        this.updateGame();
                    } else if ((this.keyState2 & 128) != 0) {
                        this.currentScreen = 18;
                        this.nextScreen = 18;
                    }

                    if (this.actionCode == 10) {
                        // Set to -1 so the end-of-level handling runs only once.
                        this.actionCode = -1;
                        this.playSound(3, 0, this.difficulty, 1);
                        this.releaseLevel();
                        this.nextScreen = 14;
                        this.currentScreen = 14;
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

    // --- Retorna codigo de acao a partir do keyCode ---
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
        int ga = getGameAction(keyCode);
        if (ga == 1)    return 23;
        if (ga == 6)    return 24;
        if (ga == 2)    return 25;
        if (ga == 5)    return 26;
        if (ga == 8)    return 27;
        if (ga == 9)    return 28;
        if (ga == 10)   return 29;
        if (ga == 11)   return 30;
        if (ga == 12)   return 31;

        return 34;
    }

    // --- Callbacks de teclado (MIDP) ---
    public void keyReleased(int keyCode) {
        int action = keyToAction(keyCode);
        // action ranges from 0 to 34, so activeMenuItems needs at least 35 entries, each a bit
        // mask.
        queueRelease(activeMenuItems[action]);
    }

    public void keyPressed(int keyCode) {
        fontSize = tick;
        // charCursor counts consecutive presses of the same key, starting at 1. fontSize records
        // the tick of the latest press.
        if (lastKey == keyCode) {
            charCursor++;
        } else {
            charCursor = 1;
        }
        lastKey = keyCode;

        int action = keyToAction(keyCode);
        queuePress(activeMenuItems[action]);
    }

    // --- Queue press/release de teclas ---
    public void queuePress(int bits) {
        keyState |= bits;
        int[] queue = pressedQueue;
        // pressedQueue and levelStats are 16-slot rings of press and release bits. They share the
        // write index cursorY, which the mask keeps in 0..15, so both arrays need at least 16
        // entries.
        int idx = cursorY++;
        queue[idx] |= bits;
        cursorY &= 0xF;
    }

    public void queueRelease(int bits) {
        // -1 - bits equals ~bits, so the released bits are cleared from the live state.
        keyState &= (-1 - bits);
        int[] arr = levelStats;
        int idx = cursorY++;
        arr[idx] |= bits;
        cursorY &= 0xF;
    }

    // --- Calcula as teclas recem-pressionadas a partir do estado atual ---
    public void updateKeyEdges() {
        currentKeys = keyState;
        keyState2 = (currentKeys ^ mapOffsetY) & currentKeys;
        mapOffsetY = currentKeys;
    }

    // --- Aplica proximo evento no frame de jogo ---
    public void advanceKeyQueue() {
        int mask = pressedMask;
        int idx = this.cursorX;
        // A slot's release bits are applied before its press bits, so a press wins over a release
        // in the same slot. cursorX stops once it meets the write index, and an empty queue leaves
        // the mask unchanged.
        mask &= (~levelStats[idx]);
        pressedMask = mask;
        pressedMask |= pressedQueue[cursorX];
        levelStats[cursorX] = 0;
        pressedQueue[cursorX] = 0;
        if (this.cursorX != cursorY) {
            this.cursorX = ((this.cursorX + 1) & 0xF);
        }
        currentKeys = pressedMask;
        // keyState2 holds the keys that are down now but were up last frame. mapOffsetY keeps last
        // frame's keys for the next comparison.
        keyState2 = (currentKeys ^ mapOffsetY) & currentKeys;
        mapOffsetY = currentKeys;
    }

    // --- Reseta todos os arrays de input para 0 ---
    public void resetKeys() {
        tick = 0;
        while (tick < 16) {
            pressedQueue[tick] = levelStats[tick] = 0;
            tick++;
        }
        charCursor = fontSize = lastKey = 0;
        mapOffsetY = keyState2 = currentKeys = pressedMask = keyState = cursorY = 0;
        // The read index starts one behind write index 0. The first advance reads the empty slot
        // 15 and then moves to 0.
        cursorX = 15;
    }

    // --- Limpa caches do jogo ---
    public void clearCaches() {
        controlScheme = 0;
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

    // --- Carrega dados do mapa por estagio ---
    public int loadStage(StringBuffer tableName, StringBuffer mapName, int recordA, StringBuffer fileName, int recordB) {
        // This is a staged loader. Each call does one step and returns the next state: 80, 20, 40,
        // 60, then 65. Any other state restarts at 80, so a call made after 65 begins a new load.
        if (lineSpacing == 80) {
            dialogueBytes = new byte[256 * 32];
            animSequence = new short[64];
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
                dialogueBytes[j] = readByte(is);
            }
            closeStream(is);
            lineSpacing = 20;
            return 20;
        }

        if (lineSpacing == 20) {
            InputStream is = openResource(fileName.toString());
            skipBytes(is, recordB);
            byte rowCount = readByte(is);
            // Each entry is a 4x4 block of tile ids, which takes 16 bytes.
            mapRows = new byte[rowCount * 4 * 4];
            for (int i = 0; i < rowCount; i++) {
                readBytes(is, mapRows, i * 4 * 4, 16);
            }
            int heightSize = toUnsigned(readByte(is));
            mapHeights = new byte[heightSize];
            readBytes(is, mapHeights, 0, heightSize);
            closeStream(is);
            lineSpacing = 40;
            return 40;
        }

        if (lineSpacing == 40) {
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
            elapsedTicks2 = mapBlocksX * 4 * 8;
            mapPixelHeight = mapBlocksY * 4 * 8;
            cameraX2 = 0;
            cameraY = 0;
            lineSpacing = 60;
            return 60;
        }

        if (lineSpacing == 60) {
            // The buffer holds 17x17 tiles (136x136 pixels, 18496 shorts). That is one tile more
            // than the 128-pixel view, so partly visible tiles at both edges fit while the buffer
            // wraps.
            playerX = 17;
            bufferWidth = playerX * 8;
            slideOffset = 0;
            playerY = 17;
            bufferHeight = playerY * 8;
            shakeAmount = 0;
            dialogueOffsets = new short[playerX * 8 * playerY * 8];
            bufferStride = playerX << 6;
            fadeTarget = playerX << 3;
            lineSpacing = 65;
            return 65;
        }

        lineSpacing = 80;
        return 80;
    }

    // --- Libera tiles e mapa ---
    public void releaseTileData() {
        mapRows = null;
        blockIndex = null;
        dialogueBytes = null;
        mapHeights = null;
        dialogueOffsets = null;
        System.gc();
    }

    // --- Define posicao da camera ---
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
        if (x > elapsedTicks2 - 128) {
            x = elapsedTicks2 - 128;
        }
        if (y > mapPixelHeight - 128) {
            y = mapPixelHeight - 128;
        }
        cameraX2 = x;
        cameraY = y;
        // A jump can cover any distance, so every buffer row is redrawn instead of single strips.
        drawColumns();
    }

    // --- Scroll centrado em um objeto ---
    public void centerOn(int x, int y) {
        scrollTo(x - 64, y - 64);
    }

    // --- Atualiza camera incrementalmente com clamp ---
    public void scrollTo(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > elapsedTicks2 - 128) {
            x = elapsedTicks2 - 128;
        }
        if (y > mapPixelHeight - 128) {
            y = mapPixelHeight - 128;
        }
        int prevX = cameraX2;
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
        cameraX2 = x;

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
        drawHorizontalStrip(cameraX2, prevY);
        clipLeft = cameraX2 - 24;
        clipTop = cameraY - 24;
        clipRight = cameraX2 + 128 + 24;
        clipBottom = cameraY + 128 + 24;
    }

    // --- Renderiza todas as linhas do buffer ---
    public void drawColumns() {
        for (int i = 0; i < playerY; i++) {
            drawHorizontalStrip(cameraX2, cameraY + (i << 3));
        }
    }

    // --- Renderiza uma coluna vertical do mapa ---
    public void drawVerticalStrip(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x >= elapsedTicks2) {
            x = elapsedTicks2 - 1;
        }
        // Buffer slots wrap modulo 17 tiles while map coordinates keep growing. drawBuffer undoes
        // the same wrap.
        int destX = (x >> 3) % playerX;
        int destY = (y >> 3) % playerY;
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
        if (maxRows >= playerY) {
            maxRows = playerY;
        }

        for (int row = 0; row < maxRows; row++) {
            blitTile(destX, destY, mapRows[tileIdx]);
            destY++;
            if (destY == playerY) {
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

    // --- Renderiza uma linha horizontal do mapa ---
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
        int destX = (x >> 3) % playerX;
        int destY = (y >> 3) % playerY;
        int tileSubX = (x >> 3) & 3;
        int tileSubY = ((y >> 3) & 3) << 2;
        int blockPos = (x >> 3 >> 2) + (y >> 3 >> 2) * mapBlocksX;
        int tileIdx = (blockIndex[blockPos] << 4) + tileSubX + tileSubY;
        int maxCols = elapsedTicks2 - 1;
        maxCols = (maxCols - x) >> 3;
        if (maxCols >= playerX) {
            maxCols = playerX;
        }

        byte drawRightSeam;
        // When the strip reaches the map's right edge, one extra pass runs but that pass does not
        // advance. The last tile is drawn twice in place rather than stepping past the edge.
        if (maxCols < playerX) {
            maxCols++;
            drawRightSeam = (byte) (maxCols - 1);
        } else {
            drawRightSeam = (byte) (maxCols + 1);
        }

        for (int col = 0; col < maxCols; col++) {
            blitTile(destX, destY, mapRows[tileIdx]);
            if (col < drawRightSeam) {
                destX++;
                if (destX == playerX) {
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

    // --- Copia tile decodificado para o buffer ---
    public void blitTile(int destX, int destY, int tileId) {
        if (tileId < 0) {
            tileId += 256;
        }
        // Decoding is skipped when the same tile is blitted again. A new load sets cachedTileId to
        // -1 so old pixels are never reused.
        if (cachedTileId != tileId) {
            int srcIndex = tileId << 5;
            int paletteOffset = toUnsigned(mapHeights[tileId]);
            // The high nibble of the tile's attribute byte picks a bank of 16 colors. ORing a
            // pixel nibble into it gives a colorTable index from 0 to 255.
            paletteOffset &= 0xF0;

            // cada byte guarda dois pixels de 4 bits; 8 pixels por linha
            for (int i = 0; i < 64; i++) {
                int low = dialogueBytes[srcIndex] & 0xF;
                int high = (dialogueBytes[srcIndex] >> 4) & 0xF;
                animSequence[i] = colorTable[paletteOffset | low];
                animSequence[++i] = colorTable[paletteOffset | high];
                srcIndex++;
                low = dialogueBytes[srcIndex] & 0xF;
                high = (dialogueBytes[srcIndex] >> 4) & 0xF;
                animSequence[++i] = colorTable[paletteOffset | low];
                animSequence[++i] = colorTable[paletteOffset | high];
                srcIndex++;
                low = dialogueBytes[srcIndex] & 0xF;
                high = (dialogueBytes[srcIndex] >> 4) & 0xF;
                animSequence[++i] = colorTable[paletteOffset | low];
                animSequence[++i] = colorTable[paletteOffset | high];
                srcIndex++;
                low = dialogueBytes[srcIndex] & 0xF;
                high = (dialogueBytes[srcIndex] >> 4) & 0xF;
                animSequence[++i] = colorTable[paletteOffset | low];
                animSequence[++i] = colorTable[paletteOffset | high];
                srcIndex++;
            }
            cachedTileId = tileId;
        }

        int srcPos = 0;
        int dstIndex = destX << 3;
        // bufferStride (17 << 6 = 1088) is one tile row of 8 pixel lines, and fadeTarget (136) is
        // one pixel line. Tile (2,3) therefore starts at 16 + 3*1088 = 3280.
        dstIndex += destY * bufferStride;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
        srcPos += 8;
        dstIndex += fadeTarget;
        System.arraycopy(animSequence, srcPos, dialogueOffsets, dstIndex, 8);
    }

    // --- Renderiza buffer na tela com wrap ---
    public void drawBuffer() {
        // The view is a 128x128 window into the wrapping buffer. It is drawn as up to four
        // rectangles split at the wrap seams, with 444 as the 4-4-4 RGB short pixel format.
        int startX = cameraX2 % bufferWidth;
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

        directGraphics.drawPixels(dialogueOffsets, false, srcOffset + startX, bufferWidth, 0, 0, remainW, remainH, 0, 444);

        if (remainW < drawW) {
            drawW -= remainW;
            directGraphics.drawPixels(dialogueOffsets, false, srcOffset, bufferWidth, remainW, 0, drawW, remainH, 0, 444);
        }

        if (remainH < drawH) {
            drawH -= remainH;
            directGraphics.drawPixels(dialogueOffsets, false, startX, bufferWidth, 0, remainH, remainW, drawH, 0, 444);
            if (remainW < 128) {
                directGraphics.drawPixels(dialogueOffsets, false, 0, bufferWidth, remainW, remainH, drawW, drawH, 0, 444);
            }
        }
    }

    public void loadLevel() {
        InputStream levelFile;
        levelFile = this.openResource("D6");
        // 60 bytes from D6 are read before the level file is chosen. initLevel overwrites index 13
        // for each platformState.
        this.checkpointFlags = new byte[60];
        this.readBytes(levelFile, this.checkpointFlags, 0, 60);
        GameCanvas.closeStream(levelFile);
        // Any arrowStyle other than 3 reads D3. arrowStyle 3 switches to D5 from level 13 -
        // levelOffset upward, which is 9 with the default offset of 4.
        if (this.arrowStyle != 1) {
            if (this.arrowStyle == 3) {
                if (this.bgmEnabled >= 13 - this.levelOffset) {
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
        if (this.bgmEnabled == 1) {
            this.skipBytes(levelFile, 0);
        } else if (this.bgmEnabled == 2) {
            this.skipBytes(levelFile, 360);
        } else if (this.bgmEnabled == 3) {
            this.skipBytes(levelFile, 904);
        } else if (this.bgmEnabled == 4) {
            this.skipBytes(levelFile, 1796);
        } else if (this.bgmEnabled == (byte)(9 - this.levelOffset)) {
            this.skipBytes(levelFile, 0);
        } else if (this.bgmEnabled == (byte)(10 - this.levelOffset)) {
            this.skipBytes(levelFile, 839);
        } else if (this.bgmEnabled == (byte)(11 - this.levelOffset)) {
            this.skipBytes(levelFile, 2099);
        } else if (this.bgmEnabled == (byte)(12 - this.levelOffset)) {
            this.skipBytes(levelFile, 3517);
        } else if (this.bgmEnabled == (byte)(13 - this.levelOffset)) {
            this.skipBytes(levelFile, 0);
        } else if (this.bgmEnabled == (byte)(14 - this.levelOffset)) {
            this.skipBytes(levelFile, 192);
        }
        this.bossHealth = GameCanvas.readShort(levelFile);
        this.bossY = GameCanvas.readShort(levelFile);
        this.bossX = GameCanvas.readShort(levelFile);
        // Slots are the file's entities, one player slot, bossY moving-tile slots and bossX*2
        // extra slots, 8 bytes each. For example, 10, 3 and 2 give 18 slots and a 144-byte array.
        this.entityData2 = new byte[8 * (this.bossHealth + 1 + this.bossY + this.bossX * 2)];
        this.cameraX3 = this.bossHealth + 1 + this.bossY + this.bossX * 2;
        this.entityState = new int[this.cameraX3];
        this.baseX2 = new short[this.cameraX3];
        this.baseY4 = new short[this.cameraX3];
        this.glyphWidths = new short[this.cameraX3];
        this.offsetY = new short[this.cameraX3];
        this.bulletData = new short[24];
        this.loopIndex = 0;
        // loopIndex is a byte, so every slot count walked with it must stay below 128 or the index
        // wraps negative.
        while (this.loopIndex < this.bossHealth) {
            this.baseX2[this.loopIndex] = GameCanvas.readShort(levelFile);
            this.baseY4[this.loopIndex] = GameCanvas.readShort(levelFile);
            this.cameraX3 = this.loopIndex * 8;
            this.entityData2[this.cameraX3 + 0] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 1] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 2] = this.readByte(levelFile);
            // entityState takes byte 2 here. The upper part is added once byte 7 has been read.
            this.entityState[this.loopIndex] = this.entityData2[this.loopIndex * 8 + 2];
            this.entityData2[this.cameraX3 + 3] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 4] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 5] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 6] = this.readByte(levelFile);
            this.entityData2[this.cameraX3 + 7] = this.readByte(levelFile);
            int n2 = this.loopIndex;
            // The type code is byte 2 (sign-extended) plus byte 7 in the upper 16 bits. Byte 2 = 9
            // and byte 7 = 2 give 131081 (0x20009).
            this.entityState[n2] = this.entityState[n2] + (this.entityData2[this.cameraX3 + 7] << 16);
            // Type 131081 always gets byte 4 = 4, the same type fillTileRow gives the bossX*2
            // placeholders.
            if (this.entityState[this.loopIndex] == 131081) {
                this.entityData2[this.cameraX3 + 4] = 4;
            }
            ++this.loopIndex;
        }
        // The player placeholder takes the first slot after the file's entities. initLevel marks
        // it with bit 1 of byte 3 at its end.
        this.playerIndex = this.bossHealth;
        this.fillTileRow(131096, 1, 0, 6);
        // Moving-tile slots start right after the player slot. initLevel fills their positions in
        // order from movingTileBase.
        this.movingTileBase = (short)(this.bossHealth += 1);
        this.fillTileRow(196609, this.bossY, 0, 11);
        this.bossHealth += this.bossY;
        this.fillTileRow(131081, this.bossX * 2, 1, 0);
        // From here bossHealth counts every slot, placeholders included, and initLevel and
        // collectVisibleEntities walk all of them. The byte cast keeps the value only while the
        // total stays below 128.
        this.bossHealth = (short)(byte)(this.bossHealth + this.bossX * 2);
        this.bossFrame = GameCanvas.readShort(levelFile);
        this.entityData = new byte[8 * this.bossFrame];
        this.entityX = new short[this.bossFrame];
        this.entityY = new short[this.bossFrame];
        this.readBytes(levelFile, this.entityData, 0, 8 * this.bossFrame);
        this.activeEntityCount = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.bossFrame) {
            // Only records whose byte 6 equals their 1-based index are kept. They are packed to
            // the front of entityX and entityY, and activeEntityCount counts them.
            if (this.entityData[this.loopIndex * 8 + 6] == this.loopIndex + 1) {
                // little-endian x and y, y shifted by the offset in byte 5
                this.entityX[this.activeEntityCount] = (short)GameCanvas.toUnsigned(this.entityData[this.loopIndex * 8 + 0]);
                this.entityX[this.activeEntityCount] += (short)(GameCanvas.toUnsigned(this.entityData[this.loopIndex * 8 + 0 + 1]) << 8);
                this.entityY[this.activeEntityCount] = (short)GameCanvas.toUnsigned(this.entityData[this.loopIndex * 8 + 2]);
                this.entityY[this.activeEntityCount] += (short)(GameCanvas.toUnsigned(this.entityData[this.loopIndex * 8 + 2 + 1]) << 8);
                // Byte 5 is signed, so it can move y up as well as down. Bytes 0x34, 0x01 with
                // byte 5 = -4 give 0x134 - 4 = 304.
                this.entityY[this.activeEntityCount] += this.entityData[this.loopIndex * 8 + 5];
                ++this.activeEntityCount;
            }
            ++this.loopIndex;
        }
        this.gameSpeed = GameCanvas.readShort(levelFile);
        // Each record has five shorts, but only slots 0, 2 and 4 come from the file. Slots 1 and 3
        // stay 0 here.
        this.tileAnimSpeeds = new short[5 * this.gameSpeed];
        this.loopIndex = 0;
        while (this.loopIndex < this.gameSpeed) {
            this.tileAnimSpeeds[this.loopIndex * 5 + 0] = GameCanvas.readShort(levelFile);
            this.tileAnimSpeeds[this.loopIndex * 5 + 2] = GameCanvas.readShort(levelFile);
            this.tileAnimSpeeds[this.loopIndex * 5 + 4] = GameCanvas.readShort(levelFile);
            ++this.loopIndex;
        }
        GameCanvas.closeStream(levelFile);
    }

    // appends placeholder entries of one kind after the entries already counted in bossHealth
    public void fillTileRow(int tile, int count, int flags, int type) {
        // This starts at the current bossHealth, so the caller must advance bossHealth between
        // calls or the rows overwrite each other.
        this.loopIndex = (byte)this.bossHealth;
        while (this.loopIndex < this.bossHealth + count) {
            this.baseX2[this.loopIndex] = -1;
            this.baseY4[this.loopIndex] = -1;
            this.cameraX3 = this.loopIndex * 8;
            this.entityData2[this.cameraX3 + 0] = 0;
            this.entityData2[this.cameraX3 + 1] = -1;
            this.entityState[this.loopIndex] = tile;
            byte[] byArray = this.entityData2;
            int n = this.cameraX3 + 3;
            // Byte 3 is ORed, so bits already set stay. Byte 2 is not written; entityState takes
            // the type directly.
            byArray[n] = (byte)(byArray[n] | flags);
            this.entityData2[this.cameraX3 + 4] = 0;
            this.entityData2[this.cameraX3 + 5] = 0;
            this.entityData2[this.cameraX3 + 6] = (byte)type;
            this.entityData2[this.cameraX3 + 7] = 0;
            ++this.loopIndex;
        }
    }

    public void configureSprites(int spriteBaseA, int gravityTicks, int spawnX, int spawnY, int exitX, int exitY, int cameraLimitX, int cameraLimitY) {
        this.spriteBaseA = spriteBaseA;
        this.gravityTicks = gravityTicks;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.exitX = exitX;
        this.exitY = exitY;
        this.cameraLimitX = cameraLimitX;
        this.cameraLimitY = cameraLimitY;
    }

    public void setupPlayerSprites() {
        if (this.platformState == 0) {
            if (this.bgmEnabled == 1) {
                this.jumpHeight = -9;
            } else {
                this.jumpHeight = -9;
            }
            this.accelStep = 2;
            this.actionTimer = 4;
            // drawPlayer adds animFrame3 to these bases, so each base needs its frames at
            // consecutive ids.
            this.configureSprites(0, 0, 6, 1, 13, 11, 15, 17);
            this.nFrames = 4;
            this.spriteLimit = 4;
            this.ladderState = 1;
            this.spriteStepB = 1;
            this.lavaLevel = 1;
            this.animCycle = 1;
        } else if (this.platformState == 1) {
            if (this.bgmEnabled == 4) {
                this.jumpHeight = -10;
            } else {
                this.jumpHeight = -11;
            }
            this.accelStep = 2;
            this.actionTimer = 4;
            // The upper 16 bits of these ids are 9 (589825 = 9 << 16 | 1), the bank releaseLevel
            // unloads for platformState 1. State 2 uses 1 << 16 and bank 1 in the same way.
            this.configureSprites(589825, 589824, 589832, 589826, 589842, 589838, 589846, 589848);
        } else if (this.platformState == 2) {
            this.jumpHeight = -11;
            this.accelStep = 2;
            this.actionTimer = 4;
            this.configureSprites(65537, 65536, 65544, 65538, 65554, 65550, 65558, 65560);
        }
        if (this.platformState == 1 || this.platformState == 2) {
            this.nFrames = 5;
            this.spriteLimit = 5;
            this.ladderState = 3;
            this.spriteStepB = 3;
            this.lavaLevel = 1;
            this.animCycle = 1;
        }
    }

    public void resetEntityStates() {
        // bulletData holds 4 records of 6 shorts. Only fields 0, 2, 4 and 5 are reset.
        this.loopIndex = 0;
        while (this.loopIndex < 4) {
            this.cameraX3 = this.loopIndex * 6;
            this.bulletData[this.cameraX3 + 0] = -1;
            this.bulletData[this.cameraX3 + 2] = -1;
            this.bulletData[this.cameraX3 + 4] = -1;
            this.bulletData[this.cameraX3 + 5] = -1;
            ++this.loopIndex;
        }
    }

    public void initLevel() {
        // accelStep here is still the value from before setupPlayerSprites runs below, so
        // fallSpeed starts from the previous setup.
        this.fallSpeed = this.accelStep;
        this.playerPos = new int[2];
        this.actionStates = new byte[5];
        this.landedFlag = 0;
        this.cursorMode = 0;
        this.collectedKind = 0;
        this.statusFlags = 0;
        this.animFrame3 = 0;
        this.blinkPhase = 0;
        this.blinkCount = 0;
        this.mode = 1;
        this.bonusFlag = 0;
        this.activeCount = 0;
        this.direction = 0;
        this.jumpState = 0;
        this.ammo2 = this.initialDirection;
        this.actionCode = -1;
        this.movingTileCount = 0;
        this.knockbackMode = 0;
        this.lastFrame = this.tick;
        // statusFlags was cleared above, so 0x20 is the only bit set at the start.
        this.statusFlags = (short)(this.statusFlags | 0x20);
        this.activeIds = new byte[30];
        this.overlayList = new byte[30];
        this.setupPlayerSprites();
        if (this.platformState == 0) {
            this.checkpointFlags[13] = 16;
        } else {
            this.checkpointFlags[13] = 5;
        }
        this.resetEntityStates();
        this.loopIndex = 0;
        // bossHealth is now the full slot count from loadLevel, so the placeholder slots are
        // walked too.
        while (this.loopIndex < this.bossHealth) {
            this.glyphWidths[this.loopIndex] = 0;
            this.offsetY[this.loopIndex] = 0;
            byte[] byArray = this.entityData2;
            byte by = this.loopIndex;
            int n = by * 8 + 3;
            // Bit 1 of byte 3 is cleared on every slot first. The checks below set it again for
            // start points, collected items and the player slot.
            byArray[n] = (byte)(byArray[n] & ~ 1);
            this.entityData2[this.loopIndex * 8 + 0] = 0;
            this.entityData2[this.loopIndex * 8 + 7] = 0;
            this.entityData2[this.loopIndex * 8 + 1] = 0;
            // activeIds holds 30 entries, so no more than 30 slots may pass this test. setScroll
            // runs only after this loop, so the window uses the camera position left over from
            // before.
            if (this.isNearCamera(this.baseX2[this.loopIndex]) != 0) {
                this.activeIds[this.activeCount] = this.loopIndex;
                ++this.activeCount;
            }
            // Type -1 (byte 2 = -1, byte 7 = 0) marks the player start, and the last one found
            // wins. If none exists, direction stays 0 and slot 0 supplies the start point.
            if (this.entityState[this.loopIndex] == -1) {
                this.direction = this.loopIndex;
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 1);
            }
            if (this.entityState[this.loopIndex] == -2) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 1);
            }
            if (this.entityState[this.loopIndex] == 196608) {
                // Each type 196608 entity fills the next moving-tile slot with its own position
                // moved by 11 and 9. There must be no more of them than the bossY slots reserved
                // in loadLevel.
                this.baseX2[this.movingTileBase + this.movingTileCount] = (short)(this.baseX2[this.loopIndex] + 11);
                this.baseY4[this.movingTileBase + this.movingTileCount] = (short)(this.baseY4[this.loopIndex] + 9);
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 4);
                ++this.movingTileCount;
            }
            if (this.entityState[this.loopIndex] == 131091 || this.entityState[this.loopIndex] == 131098) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 4);
            }
            if (this.entityState[this.loopIndex] == 131081) {
                this.entityData2[this.loopIndex * 8 + 1] = -1;
            }
            if (this.entityState[this.loopIndex] == 131098) {
                this.entityData2[this.loopIndex * 8 + 7] = 2;
            }
            // powerFlags holds one bit per level, so level 1 tests bit 0 and level 2 tests bit 1.
            if (this.entityState[this.loopIndex] == 131107 && (this.powerFlags & 1 << this.bgmEnabled - 1) != 0) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 1);
            }
            if (this.entityState[this.loopIndex] == 196612) {
                this.entityData2[this.loopIndex * 8 + 1] = 0;
            }
            if (this.entityState[this.loopIndex] == 131092) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] & ~(1 << 4));
            }
            if (this.entityState[this.loopIndex] == 262162) {
                this.exitTile = this.loopIndex;
            }
            if (this.bgmEnabled == 13 - this.levelOffset && (this.entityState[this.loopIndex] == 327680 || this.entityState[this.loopIndex] == 131081) && (this.coins & 0x800) != 0) {
                byArray = this.entityData2;
                by = this.loopIndex;
                n = by * 8 + 3;
                byArray[n] = (byte)(byArray[n] | 1);
            }
            if (this.entityState[this.loopIndex] == 131100) {
                // Byte 5 picks the bit tested in collectedMask. For every other type, byte 5 is
                // zeroed.
                if ((this.collectedMask & 1 << this.entityData2[this.loopIndex * 8 + 5]) != 0) {
                    byArray = this.entityData2;
                    by = this.loopIndex;
                    n = by * 8 + 3;
                    byArray[n] = (byte)(byArray[n] | 1);
                }
            } else {
                this.entityData2[this.loopIndex * 8 + 5] = 0;
            }
            ++this.loopIndex;
        }
        byte[] byArray = this.entityData2;
        int n = this.playerIndex * 8 + 3;
        byArray[n] = (byte)(byArray[n] | 1);
        // The chained assignment makes baseX/baseY2 and playerPos start equal, so the first
        // centerOn in updateGame uses the start point.
        this.baseX = this.playerPos[0] = this.baseX2[this.direction];
        this.baseY2 = this.playerPos[1] = this.baseY4[this.direction];
        this.setScroll(this.baseX, this.baseY2);
        this.drawColumns();
    }

    public void releaseLevel() {
        this.playerPos = null;
        this.actionStates = null;
        this.activeIds = null;
        this.overlayList = null;
        this.entityData = null;
        this.tileAnimSpeeds = null;
        this.entityData2 = null;
        this.entityState = null;
        this.baseX2 = null;
        this.baseY4 = null;
        this.glyphWidths = null;
        this.offsetY = null;
        this.bulletData = null;
        this.entityX = null;
        this.entityY = null;
        this.checkpointFlags = null;
        if (this.bgmEnabled == 1) {
            this.unloadText(5);
        } else if (this.bgmEnabled == 2) {
            this.unloadText(6);
        } else if (this.bgmEnabled == 3) {
            this.unloadText(7);
        } else if (this.bgmEnabled == 4) {
            this.unloadText(8);
        } else if (this.bgmEnabled == 7) {
            this.unloadText(9);
        } else if (this.bgmEnabled == 13 - this.levelOffset) {
            this.unloadText(10);
        }
        this.unloadText(2);
        if (this.platformState == 0) {
            this.unloadBank(0);
        }
        if (this.platformState == 1) {
            this.unloadBank(9);
        }
        if (this.platformState == 2) {
            this.unloadBank(1);
        }
        this.unloadBank(2);
        if (this.arrowStyle == 1) {
            this.unloadBank(3);
        }
        if (this.arrowStyle == 2) {
        }
        if (this.arrowStyle == 3) {
            if (this.bgmEnabled == 13) {
                this.unloadBank(5);
            } else {
                this.unloadBank(4);
            }
        }
        this.releaseTileData();
        this.clearCaches();
        this.shineFrame = 0;
        // This runs after every level array and bank has been dropped, so their memory can be
        // reclaimed before the next load.
        System.gc();
    }

    public void updateGame() {
        // baseX and baseY2 are copied from playerPos only at the end of this method, so the camera
        // follows the position from the previous frame.
        this.centerOn(this.baseX, this.baseY2);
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
        this.baseX = this.playerPos[0];
        this.baseY2 = this.playerPos[1];
    }

    public void drawPlayer() {
        // mode -1 hides the player, but the 0x100 overlay below still draws.
        if (this.mode != -1) {
            if (this.mode == 0) {
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.spawnX + this.animFrame3, this.graphics, this.directGraphics);
            } else if (this.mode == 1) {
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.spawnY + this.animFrame3, this.graphics, this.directGraphics);
            } else if (this.mode == 2 || this.mode == 3) {
                if ((this.statusFlags & 1) != 0) {
                    if (this.fallSpeed < 0) {
                        this.animFrame3 = 0;
                    }
                    if (this.fallSpeed > 0) {
                        if (this.platformState == 0) {
                            this.animFrame3 = 1;
                        } else if (this.platformState == 1) {
                            // The cycle runs 1, 2, 3, 1. Frame 0 is used only while fallSpeed
                            // is negative.
                            if (this.animFrame3 < 3) {
                                byte by = this.animFrame3;
                                this.animFrame3 = (byte)(by + 1);
                            } else {
                                this.animFrame3 = 1;
                            }
                        } else if (this.platformState == 2) {
                            // With 0x1000 set, frameIndex is incremented before the test. Counts 1
                            // to 6 hold frame 2, 7 and 8 advance the 1..3 cycle, and 9 resets the
                            // counter to 0 without changing the frame.
                            if ((this.statusFlags & 0x1000) != 0) {
                                byte by = this.frameIndex;
                                this.frameIndex = (byte)(by + 1);
                                if (this.frameIndex <= 6) {
                                    this.animFrame3 = 2;
                                } else if (this.frameIndex > 6 && this.frameIndex < 9) {
                                    if (this.animFrame3 < 3) {
                                        byte by2 = this.animFrame3;
                                        this.animFrame3 = (byte)(by2 + 1);
                                    } else {
                                        this.animFrame3 = 1;
                                    }
                                } else {
                                    this.frameIndex = 0;
                                }
                            } else if (this.animFrame3 < 3) {
                                byte by = this.animFrame3;
                                this.animFrame3 = (byte)(by + 1);
                            } else {
                                this.animFrame3 = 1;
                            }
                        }
                        if (this.platformState == 2) {
                            if ((this.statusFlags & 0x1000) != 0) {
                                // Under 0x1000 the movement values drop: accelStep is 1 on every
                                // fourth tick and 0 otherwise, and actionTimer is 1. Without the
                                // flag, the defaults 2 and 4 come back.
                                if ((this.tick & 3) != 0) {
                                    this.accelStep = 0;
                                } else {
                                    this.accelStep = 1;
                                }
                                this.actionTimer = 1;
                            } else {
                                this.accelStep = 2;
                                this.actionTimer = 4;
                            }
                        }
                    }
                } else if (this.groundState == 1 || this.groundState == 2) {
                    this.animFrame3 = 1;
                }
                if (this.mode == 2) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.exitX + this.animFrame3, this.graphics, this.directGraphics);
                }
                if (this.mode == 3) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.exitY + this.animFrame3, this.graphics, this.directGraphics);
                }
            } else if (this.mode == 8 || this.mode == 7) {
                // Frames run from 0 through lavaLevel inclusive, so a lavaLevel of 1 alternates
                // two frames.
                if (this.animFrame3 < this.lavaLevel) {
                    byte by = this.animFrame3;
                    this.animFrame3 = (byte)(by + 1);
                } else {
                    this.animFrame3 = 0;
                }
                if (this.mode == 8) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.cameraLimitY + this.animFrame3, this.graphics, this.directGraphics);
                }
                if (this.mode == 7) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.cameraLimitX + this.animFrame3, this.graphics, this.directGraphics);
                }
            } else if (this.mode == 9) {
                if (this.animFrame3 < 3) {
                    byte by = this.animFrame3;
                    this.animFrame3 = (byte)(by + 1);
                } else {
                    this.animFrame3 = 0;
                }
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 19 + this.animFrame3, this.graphics, this.directGraphics);
            } else if (this.mode == 11 || this.mode == 10) {
                if (this.platformState == 1) {
                    if (this.mode == 11) {
                        this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 589850, this.graphics, this.directGraphics);
                    } else {
                        this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 589851, this.graphics, this.directGraphics);
                    }
                } else if (this.mode == 11) {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 65562, this.graphics, this.directGraphics);
                } else {
                    this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, 65563, this.graphics, this.directGraphics);
                }
                // 10 and 11 are single-frame poses, because updatePlayerState picks the next
                // mode from the status bits straight after drawing.
                this.updatePlayerState();
            } else if (this.mode == 12) {
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.spriteBaseA, this.graphics, this.directGraphics);
            } else if (this.mode == 13) {
                this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - 0 - this.cameraY, this.gravityTicks, this.graphics, this.directGraphics);
            }
        }
        if ((this.statusFlags & 0x100) != 0) {
            this.drawSprite(this.playerPos[0] - this.cameraX2, this.playerPos[1] - this.cameraY, 131072 + this.blinkPhase, this.graphics, this.directGraphics);
            if (this.blinkPhase < 2) {
                byte by = this.blinkPhase;
                this.blinkPhase = (byte)(by + 1);
            } else {
                this.blinkPhase = 0;
            }
            // blinkCount is not reset here, so starting from 0 the effect draws 21 times.
            // initLevel sets it back to 0.
            if (this.blinkCount < 20) {
                byte by = this.blinkCount;
                this.blinkCount = (byte)(by + 1);
            } else {
                this.statusFlags = (short)(this.statusFlags & ~0x100);
            }
        }
    }

    public void updatePlayerState() {
        // Bit 0x1 picks mode 2 or 3 over 0 or 1. Bit 0x8 picks the first of each pair.
        if ((this.statusFlags & 1) != 0) {
            if ((this.statusFlags & 8) != 0) {
                this.mode = 2;
            } else {
                this.mode = 3;
            }
        } else if ((this.statusFlags & 8) != 0) {
            this.mode = 0;
        } else {
            this.mode = 1;
        }
    }

    public int isNearCamera(int x) {
        // The window is inclusive, from 64 left to 128 right of cameraX2, and the result is 1 or
        // 0.
        if (x >= this.cameraX2 - 64 && x <= this.cameraX2 + 128) {
            return 1;
        }
        return 0;
    }

    public void collectVisibleEntities() {
        this.activeCount = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.bossHealth) {
            this.centerX = this.baseX2[this.loopIndex] + this.glyphWidths[this.loopIndex];
            this.centerY = this.baseY4[this.loopIndex] + this.offsetY[this.loopIndex];
            // The x window that matters is playerPos[0]-64 to playerPos[0]+16, exclusive. This +32
            // test is looser than the +16 test inside.
            if (this.centerX < this.playerPos[0] + 32) {
                // Level 14 skips the vertical test, so a slot at any height can be collected.
                if (this.bgmEnabled != 14) {
                    if (this.centerY > this.playerPos[1] - 24 && this.centerY < this.playerPos[1] + 8) {
                        this.cameraX3 = this.loopIndex * 8;
                        // Bits 0x1, 0x2 and 0x4 of byte 3 each exclude a slot. activeIds holds at
                        // most 30 entries.
                        if ((this.entityData2[this.cameraX3 + 3] & 1) == 0 && (this.entityData2[this.cameraX3 + 3] & 4) == 0 && this.centerX > this.playerPos[0] - 64 && this.centerX < this.playerPos[0] + 16 && (this.entityData2[this.cameraX3 + 3] & 2) == 0) {
                            this.activeIds[this.activeCount] = this.loopIndex;
                            ++this.activeCount;
                        }
                    }
                } else {
                    this.cameraX3 = this.loopIndex * 8;
                    if ((this.entityData2[this.cameraX3 + 3] & 1) == 0 && (this.entityData2[this.cameraX3 + 3] & 4) == 0 && this.centerX > this.playerPos[0] - 64 && this.centerX < this.playerPos[0] + 16 && (this.entityData2[this.cameraX3 + 3] & 2) == 0) {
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
        int slot = 0;
        int slot2 = 0;

        // In mode 6 baseX follows player x, and baseY2 follows player y only while shineFrame is
        // 0.
        if (mode == 6)
        {
            baseX = playerPos[0];

            if (shineFrame == 0)
                baseY2 = playerPos[1];
        }

        drawSprite(0, 0, 131075, graphics, directGraphics);
        drawSprite(128, 0, 131076, graphics, directGraphics);

        int gapsTableLength = 41;
        drawSprite(gapsTableLength, 0, 131077, graphics, directGraphics);
        // The first ammo2 marks use 131080 and the rest up to initialDirection use 131079, spaced
        // 9 px apart from x 43. For example, ammo2 2 with initialDirection 4 gives x 43 and 52,
        // then 61 and 70. A negative ammo2 draws none.
        if (ammo2 >= 0)
        {
            for (loopIndex = 0; loopIndex < ammo2; loopIndex++)
                drawSprite(gapsTableLength + 2 + loopIndex * 9, 2, 131080, graphics, directGraphics);
            for (loopIndex = ammo2; loopIndex < initialDirection; loopIndex++)
                drawSprite(gapsTableLength + 2 + loopIndex * 9, 2, 131079, graphics, directGraphics);
        }
        // These marks sit 4 px apart from x 39.
        for (loopIndex = 0; loopIndex < ammo; loopIndex++)
            drawSprite(gapsTableLength - 2 + (loopIndex << 2), 10, 131078,
                    graphics,
                    directGraphics);
        // two-digit counter
        slot = coins2 / 10;
        // Only 0 to 99 fits: coins 37 draws 3 then 7, while 100 or more gives a tens value of 10
        // or more.
        drawSprite(116, 13, 393216 + slot, graphics, directGraphics);
        slot2 = coins2 - slot * 10;
        drawSprite(116 + 6, 13, 393216 + slot2, graphics, directGraphics);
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
        // friction is the overlay count read by drawOverlays, and both lists are rebuilt from 0 on
        // every call. drawOverlays must therefore run after this method in the same frame.
        friction = 0;
        activeCount = 0;

        // loopIndex is a byte, so bossHealth must stay at or below 127. The stored indices in
        // activeIds and overlayList are bytes too.
        for (loopIndex = 0; loopIndex < bossHealth; loopIndex++)
        {
            centerX = baseX2[loopIndex];
            centerY = baseY4[loopIndex];
            centerX += glyphWidths[loopIndex];
            centerY += offsetY[loopIndex];

            // The effective window is y strictly between cameraY - 44 and cameraY + 128, and x
            // strictly within 160 of cameraX2. The 256 test always holds when the 160 one does.
            if (centerY < (cameraY + 128) && centerY > cameraY - 44)
                if (centerX < (cameraX2 + 256) && centerX > cameraX2 - 256)
                    if (centerX > (cameraX2 - 160) && centerX < cameraX2 + 160)
                {
                    // each entity has 8 bytes of data
                    cameraX3 = loopIndex * 8;

                    // Flag 2 entities are only queued here and drawn by drawOverlays. They get no
                    // frame update and are not added to activeIds.
                    if ((entityData2[cameraX3 + 3] & 2) == 0)
                    {
                        // An entity with flag 1 set is processed only if byte 4 is 3, flag 8 is
                        // set, or its state is 262153. The draw test below still skips it while
                        // flag 1 stays set.
                        if ((entityData2[cameraX3 + 3] & 1) == 0
                                || entityData2[cameraX3 + 4] == 3
                                || (entityData2[cameraX3 + 3] & 8) != 0
                                || entityState[loopIndex] == 262153)
                        {
                            // The else below pairs with the inner if, so only entities in state
                            // 131092 reach the platformState frame logic. Entities in other states
                            // keep their frame here.
                            if (entityState[loopIndex] == 131092)
                                if ((statusFlags & 0x200) != 0
                                        && (entityData2[cameraX3 + 3] & 0x40) != 0)
                                    entityData2[cameraX3 + 0] = 2;
                                else
                                {
                                    if (platformState == 0)
                                    {
                                        // Frame 2 under platformState 0 is consumed once: 0x40 is
                                        // cleared, the frame moves to 3, and mode becomes 9.
                                        // Player y snaps to the entity base y, without offsetY, if
                                        // the drawn y lies between cameraY and cameraY + 128.
                                        if (entityData2[cameraX3 + 0] == 2)
                                        {
                                            entityData2[cameraX3 + 3] &= ~0x40;
                                            entityData2[cameraX3 + 0] = 3;
                                            mode = 9;
                                            if (centerY < (cameraY + 128) && centerY > cameraY)
                                                playerPos[1] = baseY4[loopIndex];
                                        }
                                        else if (entityData2[cameraX3 + 0] < 1)
                                            entityData2[cameraX3 + 0]++;
                                        else
                                            entityData2[cameraX3 + 0] = 0;
                                    }
                                    else
                                    {
                                        // With flag 0x10 the frame counts up every call, with no
                                        // cap here.
                                        if ((entityData2[cameraX3 + 3] & 0x10) != 0)
                                            entityData2[cameraX3 + 0]++;
                                        else if (entityData2[cameraX3 + 0] < 1)
                                            entityData2[cameraX3 + 0]++;
                                        else
                                            entityData2[cameraX3 + 0] = 0;
                                    }
                                }

                            if (entityState[loopIndex] == 131096
                                    && (statusFlags & 0x400) != 0)
                            {
                                if (offsetY[loopIndex] >= -55)
                                    entityData2[cameraX3 + 0] = 1;

                                // This tests and marks entity playerIndex, not the loop entity.
                                // Clearing 0x400 stops the check after one hit.
                                if (offsetY[playerIndex] < -70)
                                {
                                    entityData2[playerIndex * 8 + 3] |= 0x10;
                                    statusFlags &= ~0x400;
                                }
                            }

                            if (entityState[loopIndex] == 262153)
                            {
                                if ((entityData2[cameraX3 + 3] & 1) != 0)
                                {
                                    // Byte 7 counts from 0 to 10, one step per call, while the
                                    // entity is hidden. The next call clears flag 1 and the entity
                                    // shows again at frame 0 in that same call.
                                    if (entityData2[cameraX3 + 7] < 10)
                                        entityData2[cameraX3 + 7]++;
                                    else
                                    {
                                        entityData2[cameraX3 + 3] &= ~1;
                                        entityData2[cameraX3 + 0] = 0;
                                        entityData2[cameraX3 + 7] = 0;
                                    }
                                }
                                else if (entityData2[cameraX3 + 5] == 0)
                                {
                                    // With byte 5 at 0 the frame climbs to 2 and holds. Otherwise
                                    // it climbs to 4, then sets flag 1 and clears byte 5, which
                                    // starts the timed hide above.
                                    if (entityData2[cameraX3 + 0] < 2)
                                        entityData2[cameraX3 + 0]++;
                                }
                                else
                                {
                                    if (entityData2[cameraX3 + 0] < 4)
                                        entityData2[cameraX3 + 0]++;
                                    else
                                    {
                                        entityData2[cameraX3 + 3] |= 1;
                                        entityData2[cameraX3 + 5] = 0;
                                    }
                                }
                            }

                            // This runs after the state updates, so a hide or show made in this
                            // call takes effect in the same frame.
                            if ((entityData2[cameraX3 + 3] & 1) == 0)
                                drawSprite(
                                        centerX - cameraX2,
                                        centerY - cameraY,
                                        entityState[loopIndex] + entityData2[cameraX3 + 0],
                                        graphics,
                                        directGraphics);

                            // On odd ticks a second 262162 sprite is drawn over the first, without
                            // the frame offset.
                            if (entityState[loopIndex] == 262162
                                    && (tick & 1) != 0)
                                drawSprite(centerX - cameraX2,
                                                centerY - cameraY,
                                                262162,
                                                graphics,
                                                directGraphics);

                            // Every entity that passes the checks goes into activeIds, including
                            // hidden 262153 ones, so activeIds must hold up to bossHealth entries.
                            activeIds[activeCount] = loopIndex;
                            activeCount++;
                        }
                    }
                    else
                    {
                        // drawn later by drawOverlays
                        overlayList[friction] = loopIndex;
                        friction++;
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
                                - cameraX2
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
                                - cameraX2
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
        for (loopIndex = 0; loopIndex < friction; loopIndex++)
        {
            {
                // Flag 2 is tested again, so an entity whose flag was cleared between the two
                // calls is skipped.
                if ((entityData2[overlayList[loopIndex] * 8 + 3] & 0x2) != 0)
                {
                    centerX = baseX2[overlayList[loopIndex]];
                    centerY = baseY4[overlayList[loopIndex]];
                    centerX += glyphWidths[overlayList[loopIndex]];
                    centerY += offsetY[overlayList[loopIndex]];

                    drawSprite(
                            centerX - cameraX2,
                            centerY - cameraY,
                            entityState[overlayList[loopIndex]]
                                    + entityData2[overlayList[loopIndex] * 8 + 0],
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
        // maxSpeed becomes 1 only if a horizontal branch ran in this call. The idle test at the
        // end depends on it.
        maxSpeed = 0;
        if ((statusFlags & 0x400) == 0 && (statusFlags & 0x200) == 0)
        {
            if ((currentKeys & 4) == 0 && (statusFlags & 1) != 0)
            {
                if (accelerationStep == 1)
                {
                    if (platformState == 2)
                        accelerationStep = 2;
                    else
                        accelerationStep = 1;
                }
                if (accelerationStep == 3 && platformState == 2)
                {
                    accelerationStep = 4;
                }
                frames++;
            }

            if ((statusFlags & 0x40) == 0)
            {
                // Holding key bit 4 with a direction stores that direction in landedFlag (3 for
                // bit 2, 1 for bit 1). The direction keeps applying after release until frames
                // reaches 4. frames only counts while bit 4 is up and bit 1 is set.
                if ((currentKeys & 4) != 0
                        && (currentKeys & 2) != 0)
                {
                    statusFlags &= ~8;
                    landedFlag = 3;
                    frames = 0;
                }
                else if ((currentKeys & 4) != 0
                        && (currentKeys & 1) != 0)
                {
                    statusFlags |= 8;
                    landedFlag = 1;
                    frames = 0;
                }
            }

            // Only the exact value 4 clears landedFlag, and frames is a byte that keeps counting.
            if (frames == 4)
                landedFlag = 0;
        }
        // left/right logic
        if ((statusFlags & 0x40) == 0 && (statusFlags & 0x200) == 0)
        {
            // Key bit 1 wins: the left branch runs when bit 1 is held or landedFlag is 1, even
            // with bit 2 also held. The right branch needs bit 1 clear, landedFlag not 1, and
            // either bit 2 held or landedFlag 3.
            if ((currentKeys & 1) == 0 && landedFlag != 1)
            {
                if ((currentKeys & 2) != 0 || landedFlag == 3)
                {
                    maxSpeed = 1;
                    statusFlags &= ~8;
                    if (landedFlag == 1)
                        landedFlag = 0;

                    // x only steps while x + 3 is below elapsedTicks2 - 3; otherwise x is clamped
                    // there. With elapsedTicks2 500, x 493 steps to 496 and the next call clamps
                    // it to 497.
                    if (playerPos[0] + 3 < elapsedTicks2 - 3)
                    {
                        // The y shift runs before the mode and blocking checks, so it applies even
                        // when the x step is blocked. The left side uses opposite signs, e.g.
                        // actionStates[0] == 2 gives -3 going right and +3 going left.
                        if (actionStates[2] == 3 || actionStates[0] == 3)
                            playerPos[1] += 3;
                        if (actionStates[0] == 6 || actionStates[0] == 7)
                            playerPos[1]++;
                        if (actionStates[0] == 4 || actionStates[0] == 5)
                            playerPos[1]--;
                        if (actionStates[0] == 2)
                            playerPos[1] -= 3;
                    }

                    if (playerPos[0] + 3 < elapsedTicks2 - 3)
                    {
                        if (mode == 1 || mode == 0
                                || mode == 12 || mode == 13)
                        {
                            mode = 1;
                            // animFrame3 cycles 0 to nFrames inclusive, e.g. with nFrames 3: 0, 1,
                            // 2, 3, 0.
                            if (animFrame3 < nFrames)
                                animFrame3++;
                            else
                                animFrame3 = 0;
                            if ((statusFlags & 0x10) != 0)
                            {
                                statusFlags &= ~0x10;
                                airFrames = -1;
                                animFrame3 = 0;
                            }
                            landedFlag = 0;
                            // By precedence this is (none of the three blocking values present) or
                            // actionStates[0] == 8, so value 8 there overrides the checks.
                            if (actionStates[2] != 8 && actionStates[3] != 9
                                    && actionStates[4] != 9 || actionStates[0] == 8)
                            {
                               playerPos[0] += 3;
                            }
                        }

                        if (mode == 2 || mode == 3 || mode == 9)
                        {
                            if ((statusFlags & 0x10) != 0 && animFrame3 == 1)
                            {
                                statusFlags &= ~0x10;
                                airFrames = -1;
                            }
                            // At animFrame3 1 with bit 1 clear, groundState 2 returns to ground
                            // mode at frame 0. Otherwise the mode becomes 3 and x steps if nothing
                            // blocks it.
                            if (animFrame3 == 1
                                    && (statusFlags & 1) == 0)
                            {
                                if (groundState == 2)
                                {
                                    mode = 1;
                                    animFrame3 = 0;
                                }
                                else if ((actionStates[3] != 9
                                        && actionStates[2] != 8
                                        && actionStates[4] != 9)
                                        || actionStates[0] == 8)
                                {
                                    statusFlags &= ~8;
                                    statusFlags &= ~0x10;
                                    mode = 3;
                                    playerPos[0] += 3;
                                }
                            }
                            else
                            {
                                statusFlags &= ~8;
                                statusFlags &= ~0x10;
                                mode = 3;
                                if ((actionStates[3] != 9
                                        && actionStates[2] != 8
                                        && actionStates[4] != 9)
                                        || actionStates[0] == 8)
                                    playerPos[0] += 3;
                            }
                        }
                    }
                    else
                    {
                        // At the right limit x is pinned, and animFrame3 resets to 0 unless bit 1
                        // is set.
                        playerPos[0] = elapsedTicks2 - 3;

                        if ((statusFlags & 1) == 0)
                            animFrame3 = 0;
                    }
                }
            }

            // player moving left
            else
            {
                maxSpeed = 1;
                statusFlags |= 8;
                if (landedFlag == 3)
                    landedFlag = 0;

                // The step happens whenever x is above 3, so x can reach 1 to 3 for one call. The
                // next call pins it to 3, e.g. x 5 goes to 2, then to 3.
                if (playerPos[0] - 3 > 0)
                {
                    if (actionStates[0] == 3)
                        playerPos[1] -= 3;
                    if (actionStates[0] == 6 || actionStates[0] == 7)
                        playerPos[1]--;
                    if (actionStates[0] == 4 || actionStates[0] == 5)
                        playerPos[1]++;
                    if (actionStates[0] == 2)
                        playerPos[1] += 3;
                }
                else
                    playerPos[0] = 3;

                if (playerPos[0] - 3 > 0)
                {
                    if (mode == 0 || mode == 1 ||
                            mode == 12 || mode == 13)
                    {
                        if ((statusFlags & 0x10) != 0)
                        {
                            statusFlags &= ~0x10;
                            airFrames = -1;
                            animFrame3 = 0;
                        }
                        mode = 0;
                        landedFlag = 0;

                        if (animFrame3 < nFrames)
                            animFrame3++;
                        else
                            animFrame3 = 0;
                        if (actionStates[1] != 8 && actionStates[3] != 10
                                && actionStates[4] != 10 || actionStates[0] == 8)
                            playerPos[0] -= 3;
                    }
                    if (mode == 2 || mode == 3 || mode == 9)
                    {
                        if ((statusFlags & 0x10) != 0
                                && animFrame3 == 1)
                        {
                            statusFlags &= ~0x10;
                            airFrames = -1;
                        }
                        if (animFrame3 == 1
                                && (statusFlags & 1) == 0)
                        {
                            if (groundState == 2)
                            {
                                mode = 0;
                                animFrame3 = 0;
                            }
                            else
                            {
                                if ((actionStates[3] != 10
                                        && actionStates[1] != 8
                                        && actionStates[4] != 10))
                                {
                                    mode = 2;
                                    statusFlags |= 8;
                                    playerPos[0] -= 3;
                                }
                            }
                        }
                        else
                        {
                            mode = 2;
                            statusFlags |= 8;
                            if ((actionStates[3] != 10
                                    && actionStates[1] != 8
                                    && actionStates[4] != 10))
                                playerPos[0] -= 3;
                        }
                    }
                }
                else
                {
                    playerPos[0] = 3;
                    if ((mode == 2 || mode == 3 || mode == 9)
                            && animFrame3 == 1
                            && (statusFlags & 1) == 0
                            && groundState == 2)
                    {
                        mode = 0;
                        animFrame3 = 0;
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
                    // Takeoff needs bit 1 clear and at least one of actionStates 0 to 3 nonzero. A
                    // pending bonusFlag 2 is consumed first.
                    if ((statusFlags & 1) == 0
                            && (actionStates[0] != 0 || actionStates[1] != 0
                            || actionStates[2] != 0 || actionStates[3] != 0))
                    {
                        if (bonusFlag == 2)
                        {
                            statusFlags &= ~0x400;
                            bonusFlag = 0;
                            entityData2[playerIndex * 8 + 3] |= 0x10;
                            entityData2[playerIndex * 8 + 0] = 5;
                        }
                        if (groundState == 2
                                && (mode == 1 || mode == 0
                                || mode == 12 || mode == 13))
                        {
                            // actionStates[0] is zeroed, so the y shift in the horizontal branches
                            // is off until it is set again.
                            statusFlags |= 1;
                            shineFrame = 0;
                            accelerationStep = 1;
                            actionStates[0] = 0;
                            fallSpeed = jumpHeight;
                            setWalkFrame();
                        }

                        if (mode == 2 || mode == 3
                                || mode == 9)
                        {
                            if ((statusFlags & 0x10) != 0
                                    && animFrame3 == 1)
                            {
                                statusFlags &= ~0x10;
                                airFrames = -1;
                            }
                            if (animFrame3 == 1)
                            {
                                accelerationStep = 0;
                                setIdleFrame();
                            }
                        }
                    }
                    else if ((statusFlags & 0x1000) == 0)
                    {
                        // accelerationStep only advances while platformState is 2. A press sets 1, a
                        // release makes 2, a press makes 3 and sets 0x1000, a release makes 4, and
                        // the next press resets it to 1 with accelStep 2 and actionTimer 4.
                        if ((statusFlags & 1) != 0 && accelerationStep == 2)
                        {
                            statusFlags |= 0x1000;
                            accelerationStep = 3;
                        }
                    }
                    else if (platformState == 2 && accelerationStep == 4)
                    {
                        statusFlags &= ~0x1000;
                        accelerationStep = 1;
                        accelStep = 2;
                        actionTimer = 4;
                    }
                }

                // Leaving 0x200 sets bit 1 and moves y by -17 at once, e.g. y 100 becomes 83.
                if ((statusFlags & 0x200) != 0)
                {
                    statusFlags |= 1;
                    statusFlags &= ~0x200;
                    shineFrame = 0;
                    accelerationStep = 1;
                    actionStates[0] = 0;
                    fallSpeed = -17;
                    playerPos[1] += fallSpeed;
                }
                else if ((statusFlags & 0x400) != 0
                        && bonusFlag == 2)
                {
                    // Ending 0x400 marks entity playerIndex with 0x10 at frame 5, the same as the
                    // other two places.
                    statusFlags &= ~0x400;
                    entityData2[playerIndex * 8 + 3] |= 0x10;
                    entityData2[playerIndex * 8 + 0] = 5;
                    bonusFlag = 0;
                    setWalkFrame();
                }
            }
            else if ((keyState2 & 0x10) != 0)
            {
                // Key bit 4 is checked first, so pressedMask 0x10 only acts while bit 4 is not
                // held. Both leave the 0x200 state the same way.
                if ((statusFlags & 0x200) != 0)
                {
                    statusFlags |= 1;
                    statusFlags &= ~0x200;
                    shineFrame = 0;
                    accelerationStep = 1;
                    actionStates[0] = 0;
                    fallSpeed = -17;
                    playerPos[1] += fallSpeed;
                }
                else if ((statusFlags & 0x400) != 0)
                {
                    if (bonusFlag == 2)
                    {
                        bonusFlag = 0;
                        statusFlags &= ~0x400;
                        entityData2[playerIndex * 8 + 3] |= 0x10;
                        entityData2[playerIndex * 8 + 0] = 5;
                    }
                }
                else if (platformState != 0
                        && (statusFlags & 0x800) == 0)
                {
                    // Mode 10 or 11 is set even when no bullet is spawned.
                    if ((statusFlags & 8) != 0)
                        mode = 10;
                    else
                        mode = 11;

                    // fire into the first free bullet slot
                    for (loopIndex = 0; loopIndex < 4; loopIndex++)
                        if (bulletData[loopIndex * 6 + 0] == -1
                                && bulletData[loopIndex * 6 + 2] == -1)
                        {
                            if (coins2 > 0)
                            {
                                coins2--;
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

        // This repeats the key release handling above, so bonusFlag still steps from 1 to 2 while
        // 0x400 or 0x200 is set. Running both blocks in one call cannot advance accelerationStep
        // twice, because step 1 becomes 2 and step 3 becomes 4, and neither result matches the
        // same test again.
        if ((currentKeys & 4) == 0 && (statusFlags & 1) != 0)
        {
            if (accelerationStep == 1)
            {
                if (platformState == 2)
                    accelerationStep = 2;
                else
                    accelerationStep = 1;
            }
            if (accelerationStep == 3 && platformState == 2)
            {

                accelerationStep = 4;
            }

            if (bonusFlag == 1)
                bonusFlag = 2;
        }

        // dashCooldown is a copy of actionStates[0] used only by the test below.
        dashCooldown = actionStates[0];

        // && binds tighter than ||, so this is either (no keys, actionStates[3] is 1 or
        // dashCooldown is 1 to 8, flags 1 and 4 clear) or (no horizontal move this call,
        // groundState 2, flags 1 and 4 clear).
        if (currentKeys == 0
                && (actionStates[3] == 1 || dashCooldown == 1
                || dashCooldown == 3 || dashCooldown == 2
                || dashCooldown == 6 || dashCooldown == 7 || dashCooldown == 4
                || dashCooldown == 5 || dashCooldown == 8)
                && (statusFlags & 1) == 0 && (statusFlags & 4) == 0
                || maxSpeed == 0
                && groundState == 2 && (statusFlags & 1) == 0
                && (statusFlags & 4) == 0)
        {
            // With platformState 0 the idle mode is always 12. Otherwise mode 0 maps to 12 and mode 1
            // to 13.
            if (mode == 1 || mode == 0)
            {
                animFrame3 = 0;
                if (platformState == 0)
                {
                    mode = 12;
                }
                else if (mode == 0)
                {
                    mode = 12;
                }
                else
                    mode = 13;
            }

            if (mode == 2 || mode == 3)
            {

                if ((statusFlags & 0x10) != 0 && animFrame3 == 1)
                {
                    statusFlags &= ~0x10;
                    airFrames = -1;
                }
                // Mode becomes 12 if bit 8 is set and 13 otherwise, with the same accelStep and
                // actionTimer values as the fifth press above.
                if (animFrame3 == 1)
                {
                    accelStep = 2;
                    actionTimer = 4;
                    accelerationStep = 0;
                    // ~0x1010 clears 0x10 and 0x1000 together.
                    statusFlags &= ~0x1010;
                    if ((statusFlags & 8) != 0)
                        mode = 12;
                    else
                        mode = 13;
                }
            }
        }
    }

    public void updateEntities() {
        //process bullets 处理子弹
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {      //处理子弹方向
            cameraX3 = loopIndex * 6;

            dataOffset = 0;
            if (bulletData[cameraX3 + 0] != -1) {
                if (bulletData[cameraX3 + 0] != -1) {          //子弹生成且运动
                    // A bullet's current x is its start x in [0] plus its travel in [4], and [2]
                    // is its row. Positions at or beyond elapsedTicks2 skip the tile lookup and
                    // count as a solid hit (coinCount 2).
                    if (((int) bulletData[cameraX3 + 0] + (int) bulletData[cameraX3 + 4]) < elapsedTicks2) {
                        coinCount = getTileAt(((int) bulletData[cameraX3 + 0] + (int) bulletData[cameraX3 + 4]), (int) bulletData[cameraX3 + 2]);
                    } else {
                        coinCount = 2;
                    }

                    // Tile 0 is open, so only a bomb there stops the bullet. Tile 1 lets it pass,
                    // and any other tile value stops it.
                    if (coinCount == 0) {      //检测是否碰撞
                        if (checkBombHit(((int) bulletData[cameraX3 + 0] + (int) bulletData[cameraX3 + 4]), (int) bulletData[cameraX3 + 2]) == 1) {
                            bulletData[loopIndex * 6 + 5] = 2;     //撞击了 则更改子弹方向 方向对应操作为：0是子弹向右移动 1是向左移动 2是击中
                        }
                    } else if (coinCount != 1) {
                        bulletData[loopIndex * 6 + 5] = 2;
                    }
                }

                // Direction 2 matches neither movement branch, so a bullet that has hit stays
                // frozen in its slot until other code frees it.
                if (bulletData[cameraX3 + 5] == 1)          //当子弹方向为向左移动时
                {
                    // The bullet moves 6 px per tick and is freed once its travel passes ±100.
                    // From 0 it moves 17 times (to 102) and is freed on the 18th tick.
                    if (bulletData[cameraX3 + 4] > -100) {
                        bulletData[cameraX3 + 4] -= 6;   //向左移动
                    } else {
                        dataOffset = 1;
                    }
                }
                if (bulletData[cameraX3 + 5] == 0)
                {
                    if (bulletData[cameraX3 + 4] < 100) {
                        bulletData[cameraX3 + 4] += 6;       //向右移动
                    } else {
                        dataOffset = 1;
                    }
                }
                // Setting [0] to -1 marks the slot free. Line 60 skips free slots.
                if (dataOffset == 1) {
                    bulletData[cameraX3 + 4] = 0;
                    bulletData[cameraX3 + 0] = -1;
                    bulletData[cameraX3 + 2] = -1;
                }
            }
        }

        //process exit gate animation
        if (bgmEnabled == 14 - levelOffset) {
            centerX = baseX2[exitTile] + glyphWidths[exitTile];
            centerY = baseY4[exitTile] + offsetY[exitTile] + 24;

            cameraX3 = exitTile * 8;
            entityData2[cameraX3 + 5]++;
            entityData2[cameraX3 + 0] = 1;
            // The phase in byte 7 flips every 2 ticks, giving -1, -1, +1, +1 on offsetY. The net
            // drift is zero every 4 ticks.
            if (entityData2[cameraX3 + 7] == 0)        //依次循环0101 上下移动
            {
                offsetY[exitTile]--;
            } else if (entityData2[cameraX3 + 7] == 1) {
                offsetY[exitTile]++;
            }
            if (entityData2[cameraX3 + 5] == 2)
            {
                if (entityData2[cameraX3 + 7] == 0) {
                    entityData2[cameraX3 + 7]++;
                } else {
                    entityData2[cameraX3 + 7]--;       //退回到0
                }
                entityData2[cameraX3 + 5] = 0;
            }


            distance = centerX - playerPos[0];             //与玩家的横向距离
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
                    baseX2[exitTile] += step;
                } else {
                    baseX2[exitTile] -= step;
                }
            } else {
                distance = playerPos[1] - centerY;           //纵向向玩家靠拢
                if (distance > 0) {
                    offsetY[exitTile]++;
                }
                if (distance < 0) {
                    offsetY[exitTile]--;
                }
            }

        }
        //process entities
        for (loopIndex = 0; loopIndex < activeCount; loopIndex++) {
            // Each entity owns 8 bytes in entityData2. Bytes 3, 0, 7 and 5 are copied into working
            // fields here. Edits to those fields only reach the slot through the write-back at the
            // end of the iteration.
            cameraX3 = activeIds[loopIndex] * 8;
            bestScore = (int) activeIds[loopIndex];

            dashCooldown = entityData2[cameraX3 + 3];
            attackPower = entityData2[cameraX3 + 0];
            defense = entityData2[cameraX3 + 7];
            speedBonus = entityData2[cameraX3 + 5];

            centerX = baseX2[bestScore] + glyphWidths[bestScore];       //CENTER_X
            centerY = baseY4[bestScore] + offsetY[bestScore];           //CENTER_Y

            // When bit 1 of byte 3 is set, every behaviour is skipped, but the write-back below
            // still runs.
            if ((dashCooldown & (1 << 1)) == 0)
            {
                // After 3 further ticks, the 0x2001f state retires the entity. It sets bit 0,
                // clears bits 4 and 5, and puts -1 in its position, which is what the free-slot
                // search at line 188 looks for.
                if ((entityState[bestScore] == 0x2001f) && ((dashCooldown & (1 << 5)) != 0))
                {
                    if (attackPower < 3) {
                        attackPower++;
                    } else {
                        dashCooldown |= (byte) (1 << 0);
                        dashCooldown &= (byte) ~((1 << 4) | (1 << 5));
                        attackPower = 0;
                        baseX2[bestScore] = baseY4[bestScore] = -1;
                    }
                }
                if (entityState[bestScore] == 0x2001a)
                {
                    // A shot is tried once every 50 ticks. The counter resets to 0 and is bumped
                    // to 1 in the same tick.
                    if (speedBonus >= 50)
                    {
                        // defense is the number of shots still available. It is spent even when no
                        // free slot is found.
                        if (defense > 0)                //发射子弹时的情况
                        {
                            defense--;

                            //find a free slot to fire
                            for (cursor2 = (byte) ((int) bossHealth - ((int) bossX * 2)); cursor2 < bossHealth; cursor2++)
                            {
                                if (baseX2[cursor2] == -1)
                                {
                                    baseX2[cursor2] = baseX2[bestScore];
                                    baseY4[cursor2] = baseY4[bestScore];
                                    // Byte 4 = 4 turns on the homing code at line 578. Byte 1
                                    // records the owner, so that line 528 can give the shot back
                                    // when it ends.
                                    entityData2[cursor2 * 8 + 4] = 4;
                                    entityData2[cursor2 * 8 + 1] = activeIds[loopIndex];
                                    entityData2[cursor2 * 8 + 3] &= (byte) ~((1 << 4) | (1 << 0) | (1 << 5));
                                    entityState[cursor2] = 0x20009;      //发射子弹
                                    glyphWidths[cursor2] = offsetY[cursor2] = 0;
                                    // The low bit of the remaining shot count picks the side. Odd
                                    // spawns 4 px left with +4 in glyphWidths, even spawns 4 px
                                    // right with -4.
                                    if ((defense & (1 << 0)) != 0)
                                    {
                                        baseX2[cursor2] -= 4;
                                        baseY4[cursor2] += 8;
                                        glyphWidths[cursor2] += 4;
                                    } else {
                                        baseX2[cursor2] += 4;
                                        baseY4[cursor2] += 8;
                                        glyphWidths[cursor2] -= 4;
                                    }
                                    offsetY[cursor2] -= 8;
                                    break;
                                }
                            }
                        }

                        speedBonus = 0;
                    }

                    speedBonus++;
                }

                // With bit 0 set, this waits 40 ticks and then switches to 0x2000d. Otherwise
                // phase 0 switches to 0x2000e after 80 ticks and phase 1 switches to 0x2000f after
                // 100 more. The counter stops in 0x2000f, so it stays there.
                if (entityData2[cameraX3 + 4] == 3)
                {
                    if ((dashCooldown & (1 << 0)) != 0)
                    {
                        speedBonus++;
                        if (speedBonus == 40)
                        {
                            dashCooldown &= (byte) ~(1 << 0);
                            entityState[bestScore] = 0x2000d;
                            speedBonus = 0;
                            defense = 0;
                        }
                    } else {
                        if (entityState[bestScore] != 0x2000f)
                        {
                            speedBonus++;
                        }

                        if (defense == 0) {
                            if (speedBonus == 80)
                            {
                                entityState[bestScore] = 0x2000e;
                                speedBonus = 0;
                                defense++;
                            }
                        } else if (defense == 1) {
                            if (speedBonus == 100) {
                                entityState[bestScore] = 0x2000f;
                            }
                        }
                    }
                }

                if (entityState[bestScore] == 0x40003)
                {
                    // Frame 0 is shown while the counter is below 10. The counter runs 1..21, so
                    // one cycle is 9 ticks of frame 0 and 12 of frame 1.
                    if (speedBonus < 10) {
                        attackPower = 0;
                    } else {
                        attackPower = 1;
                    }

                    if (speedBonus > 20) {
                        speedBonus = 0;
                    }

                    speedBonus++;
                }

                if (entityState[bestScore] == 0x4000e || entityState[bestScore] == 0x40010)
                {
                    if ((dashCooldown & (1 << 4)) == 0)
                    {
                        //find this entity's patrol range
                        for (cursor2 = 0; cursor2 < gameSpeed; cursor2++)
                        {
                            if (bestScore == (int) tileAnimSpeeds[cursor2 * 5 + 0])
                            {
                                break;
                            }
                        }
                        if (cursor2 == gameSpeed)
                        {
                            cursor2 = 0;
                        }

                        if (attackPower < 1)
                        {
                            attackPower++;
                        } else {
                            attackPower = 0;
                        }

                        // Patrol walks 2 px per tick toward the left bound in phase 0 and the
                        // right bound in phase 1, switching state and phase at each end.
                        // attackPower toggles 0/1 as a two-frame walk.
                        if (defense == 0)
                        {
                            if (centerX > tileAnimSpeeds[cursor2 * 5 + 2]) {
                                glyphWidths[bestScore] -= 2;
                            } else {
                                entityState[bestScore] = 0x40010;
                                defense++;
                            }
                        } else if (defense == 1) {
                            if (centerX < tileAnimSpeeds[cursor2 * 5 + 4]) {
                                glyphWidths[bestScore] += 2;
                            } else {
                                entityState[bestScore] = 0x4000e;
                                defense = 0;
                            }
                        }
                    } else {
                        moveSprite(14, 0);
                    }
                }

                if (entityState[bestScore] == 0x30001)
                {
                    // Phases: 0 waits 10 ticks, and 1 drops 4 px per tick until the tile under
                    // centerY+4 is non-zero. 2 snaps offsetY back to 0 and restarts. 3 shows frame
                    // 1 and then goes to 2.
                    if (defense == 0)
                    {
                        attackPower = 0;
                        if (speedBonus == 10)
                        {
                            defense++;
                            speedBonus = 0;
                        }
                    } else if (defense == 1) {
                        lastCheckpoint = getTileAt(centerX, centerY + 4);
                        if (lastCheckpoint == 0)
                        {
                            offsetY[bestScore] += 4;
                        } else {
                            attackPower++;
                            defense++;
                            speedBonus = 0;
                        }
                    } else if (defense == 2) {
                        attackPower = 0;
                        speedBonus = 0;
                        defense = 0;
                        offsetY[bestScore] = 0;
                    } else if (defense == 3) {
                        attackPower = 1;
                        defense = 2;
                        speedBonus = 0;
                    }

                    speedBonus++;
                }

                if (entityState[bestScore] == 0x20023)        //上下移动
                {
                    // The direction flips when the counter reaches 2. The first run moves 3 px and
                    // later runs move 2 px, so the entity jitters around its base.
                    if (defense == 0) {
                        offsetY[bestScore] += 1;
                    } else if (defense == 1) {
                        offsetY[bestScore] -= 1;
                    }
                    if (speedBonus == 2) {
                        if (defense == 0) {
                            defense++;
                        } else {
                            defense = 0;
                        }
                        speedBonus = 0;
                    }

                    speedBonus++;
                }

                if (entityState[bestScore] == 0x20024)      //左右移动
                {
                    // This box is measured from baseX2/baseY4, not the center: x in (base,
                    // base+40), y in (base-20, base+40), all exclusive.
                    if ((playerPos[0] > baseX2[bestScore] + 0) && (playerPos[0] < baseX2[bestScore] + 40) && (playerPos[1] > baseY4[bestScore] - 20) && (playerPos[1] < baseY4[bestScore] + 40))
                    {
                        actionCode = 10;
                    }

                    if (defense == 0)
                    {
                        glyphWidths[bestScore] += 1;
                    } else {
                        glyphWidths[bestScore] -= 1;
                    }
                    if (speedBonus == 2) {
                        if (defense == 0)
                        {
                            defense++;
                        } else {
                            defense = 0;
                        }

                        speedBonus = 0;
                    }

                    speedBonus++;
                }
                if (entityState[bestScore] == 0x30004 || entityState[bestScore] == 0x30006)
                {
                    if ((dashCooldown & (1 << 4)) == 0)
                    {
                        //find this entity's patrol range
                        for (cursor2 = 0; cursor2 < gameSpeed; cursor2++)
                        {
                            if (bestScore == (int) (tileAnimSpeeds[cursor2 * 5 + 0]))
                            {
                                break;
                            }
                        }
                        if (cursor2 == gameSpeed)
                        {
                            cursor2 = 0;
                        }

                        if (attackPower < 1)
                        {
                            attackPower++;
                        } else {
                            attackPower = 0;
                        }

                        // While the player stands inside the patrol range, the entity walks toward
                        // the player at 2 px per tick. Outside it, phases 0–3 walk the entity
                        // between the bounds.
                        if (playerPos[0] >= tileAnimSpeeds[cursor2 * 5 + 2] && playerPos[0] <= tileAnimSpeeds[cursor2 * 5 + 4])
                        {
                            // lastCheckpoint is not refreshed in this branch. It still holds the
                            // last tile result stored before this point.
                            if (lastCheckpoint != 0)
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
                                        entityState[bestScore] = 0x30004;
                                    } else {
                                        entityState[bestScore] = 0x30006;
                                    }
                                }

                                if (speedBonus == 4)
                                {
                                    speedBonus = 0;
                                }

                                speedBonus++;
                            }

                            if (entityState[bestScore] == 0x30006)
                            {
                                glyphWidths[bestScore] += 2;
                            } else {
                                glyphWidths[bestScore] -= 2;
                            }
                        } else if (defense == 0) {
                            if (lastCheckpoint != 0)
                            {
                                if (speedBonus == 4)
                                {
                                    speedBonus = 0;
                                }

                                speedBonus++;
                            }

                            defense++;
                        } else if (defense == 1) {
                            if (lastCheckpoint != 0)
                            {
                                defense = 0;
                            }

                            entityState[bestScore] = 0x30004;

                            if (centerX < tileAnimSpeeds[cursor2 * 5 + 2])
                            {
                                defense = 2;
                            } else {
                                glyphWidths[bestScore] -= 2;
                            }
                        } else if (defense == 2) {
                            if (lastCheckpoint != 0)
                            {
                                if (speedBonus == 4)
                                {
                                    speedBonus = 0;
                                }

                                speedBonus++;
                            }

                            defense++;
                        } else if (defense == 3) {
                            if (lastCheckpoint != 0)
                            {
                                defense = 2;
                            }

                            entityState[bestScore] = 0x30006;

                            if (centerX > tileAnimSpeeds[cursor2 * 5 + 4])
                            {
                                defense = 0;
                            } else {
                                glyphWidths[bestScore] += 2;
                            }
                        }

                        stepSprite(bestScore, 12);

                        if (lastCheckpoint == 0 && entityData2[cameraX3 + 1] < 4)
                        {
                            entityData2[cameraX3 + 1] += 4;
                        }
                    } else {
                        moveSprite(9, 0);
                    }
                }

                if (entityState[bestScore] == 0x20009 || entityState[bestScore] == 0x2000b)
                {
                    // Bit 4 ends the shot. The bit 5 guard makes the switch to 0x2001f run only
                    // once. The -11/-9 shift moves the anchor for the new state.
                    if ((dashCooldown & (1 << 4)) != 0) {
                        if ((dashCooldown & (1 << 5)) == 0)
                        {
                            entityState[bestScore] = 0x2001f;
                            baseX2[bestScore] -= 11;
                            baseY4[bestScore] -= 9;
                            dashCooldown |= (byte) ((1 << 5));
                            attackPower = 0;

                            // Returning the shot raises the owner's byte 7, its shot count. Byte 1
                            // is then cleared so the count is not raised twice.
                            if (entityData2[cameraX3 + 1] != -1)
                            {
                                entityData2[entityData2[cameraX3 + 1] * 8 + 7]++;
                                entityData2[cameraX3 + 1] = -1;
                            }
                        }
                    } else {
                        speedBonus++;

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
                                entityState[bestScore] = 0x2000b;
                            } else {
                                entityState[bestScore] = 0x20009;
                            }
                        }

                        if (attackPower < 1)
                        {
                            attackPower++;
                        } else {
                            attackPower = 0;
                        }

                        if (defense == 0)
                        {
                            offsetY[bestScore]--;
                        } else if (defense == 1) {
                            offsetY[bestScore]++;
                        }

                        // Vertical bobbing reverses each time the counter reaches 4.
                        if (speedBonus == 4)
                        {
                            if (defense == 1)
                            {
                                defense--;
                            } else {
                                defense++;
                            }

                            speedBonus = 0;
                        }

                        if (entityData2[cameraX3 + 4] == 4)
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
                                if (glyphWidths[bestScore] < 20 && glyphWidths[bestScore] > -20)
                                {
                                    if (entityState[bestScore] == 0x20009)
                                    {
                                        glyphWidths[bestScore] -= 1;
                                    } else {
                                        glyphWidths[bestScore] += 1;
                                    }
                                }

                                // This keeps centerY between playerY-7 and playerY+9. With playerY
                                // 100, the shot rises above 109 and sinks below 93.
                                distance = (playerPos[1] - 15) - centerY;

                                if (distance < -24)
                                {
                                    offsetY[bestScore]--;
                                }

                                if (distance > -8)
                                {
                                    offsetY[bestScore]++;
                                }
                            } else {
                                // At 0 this branch still adds 1, so a resting offset alternates
                                // between 0 and 1.
                                if (offsetY[bestScore] > 0)
                                {
                                    offsetY[bestScore]--;
                                } else {
                                    offsetY[bestScore]++;
                                }
                                if (glyphWidths[bestScore] > 0)
                                {
                                    glyphWidths[bestScore] -= 1;
                                } else {
                                    glyphWidths[bestScore] += 1;
                                }
                            }
                        }
                    }
                }

                if (entityState[bestScore] == 0x40005 || entityState[bestScore] == 0x40007)
                {
                    // Unlike line 542, this turns toward the player with no dead zone.
                    if ((dashCooldown & (1 << 4)) != 0)
                    {
                        moveSprite(11, 9);
                    } else {
                        if (playerPos[0] > centerX) {
                            entityState[bestScore] = 0x40007;
                        } else {
                            entityState[bestScore] = 0x40005;
                        }
                        if (attackPower < 1) {
                            attackPower++;
                        } else {
                            attackPower = 0;
                        }
                        if (defense == 0) {
                            offsetY[bestScore]--;
                            if (speedBonus == 4) {
                                defense++;
                                speedBonus = 0;
                            }
                        } else if (defense == 1) {
                            offsetY[bestScore]++;
                            if (speedBonus == 4) {
                                defense--;
                                speedBonus = 0;
                            }
                        }

                        speedBonus++;
                    }
                }

                if (entityState[bestScore] == 0x20014)
                {
                    if ((dashCooldown & (1 << 4)) != 0) {
                        // Bit 0 on the player slot means it is parked. After frame 3 it is placed
                        // back on this entity. Tick parity picks its starting sweep phase.
                        if ((entityData2[playerIndex * 8 + 3] & (1 << 0)) != 0)
                        {
                            if (attackPower == 3)
                            {
                                baseX2[playerIndex] = baseX2[bestScore];
                                baseY4[playerIndex] = baseY4[bestScore];
                                glyphWidths[playerIndex] = 6;
                                offsetY[playerIndex] = offsetY[bestScore];

                                entityData2[playerIndex * 8 + 3] &= (byte) ~(1 << 0);
                                entityData2[playerIndex * 8 + 3] &= (byte) ~(1 << 4);
                                entityData2[playerIndex * 8 + 0] = 0;

                                dashCooldown &= (byte) ~(1 << 4);
                                attackPower = 0;
                                bonusFlag = 0;

                                if ((tick & (1 << 0)) != 0)
                                {
                                    entityData2[playerIndex * 8 + 7] = 0;
                                } else {
                                    entityData2[playerIndex * 8 + 7] = 1;
                                }
                            }
                        } else {
                            // Bit 4 on the player slot makes line 732 end its flight on the next
                            // update.
                            entityData2[playerIndex * 8 + 3] |= (1 << 4);
                            dashCooldown &= (byte) ~(1 << 4);
                            statusFlags &= ~(1 << 10);
                            bonusFlag = 0;
                        }
                    }
                }

                // This block works on playerIndex, not the loop entity. lastFrame makes it run at
                // most once per tick, however many entities are active.
                if (entityState[playerIndex] == 0x20018 && lastFrame != tick && (entityData2[playerIndex * 8 + 3] & (1 << 0)) == 0)
                {
                    if ((statusFlags & (1 << 10)) != 0) {
                        coinCount = 1;
                    } else {
                        coinCount = 0;
                    }

                    // The slot sweeps ±2 px horizontally, flipping every 2 ticks. It rises 1 px
                    // per tick, or 2 while bit 10 of statusFlags is set.
                    if (entityData2[playerIndex * 8 + 7] == 0)
                    {
                        if (entityData2[playerIndex * 8 + 5] == 2)
                        {
                            entityData2[playerIndex * 8 + 7]++;
                            entityData2[playerIndex * 8 + 5] = 0;
                        }

                        glyphWidths[playerIndex] -= 2;
                        offsetY[playerIndex] -= 1 + coinCount;
                    } else if (entityData2[playerIndex * 8 + 7] == 1) {
                        if (entityData2[playerIndex * 8 + 5] == 2)
                        {
                            entityData2[playerIndex * 8 + 7] = entityData2[playerIndex * 8 + 5] = 0;
                        }

                        glyphWidths[playerIndex] += 2;
                        offsetY[playerIndex] -= 1 + coinCount;
                    }

                    // Frame 5 is set at line 735 one update earlier. On the next update the slot
                    // is parked (bit 0) and its offsets are zeroed.
                    if (entityData2[playerIndex * 8 + 0] == 5)
                    {
                        entityData2[playerIndex * 8 + 3] |= (byte) (1 << 0);
                        entityData2[playerIndex * 8 + 0] = 0;
                        offsetY[playerIndex] = glyphWidths[playerIndex] = 0;
                    }

                    // The flight ends when it is cancelled through bit 4 or has risen more than 70
                    // px.
                    if ((entityData2[playerIndex * 8 + 3] & (1 << 4)) != 0 || offsetY[playerIndex] < -70)
                    {
                        entityData2[playerIndex * 8 + 3] &= (byte) ~(1 << 4);
                        entityData2[playerIndex * 8 + 0] = 5;

                        statusFlags &= ~(1 << 10);
                        bonusFlag = 0;

                        if ((statusFlags & (1 << 0)) != 0)
                        {
                            setWalkFrame();
                        } else {
                            setIdleFrame();
                        }
                    }

                    entityData2[playerIndex * 8 + 5]++;

                    // While bit 10 is set, the player's position follows the slot, so the player
                    // is carried along.
                    if ((statusFlags & (1 << 10)) != 0)
                    {
                        playerPos[0] = baseX2[playerIndex] + glyphWidths[playerIndex];
                        playerPos[1] = baseY4[playerIndex] + offsetY[playerIndex];
                    }

                    lastFrame = tick;
                }

                if (entityState[bestScore] == 0x40000)
                {
                    // Frame 0 holds for the first 30 ticks. Frames then alternate 1, 2, 1, 2 until
                    // the counter passes 60 and restarts.
                    if (speedBonus < 30) {
                        attackPower = 0;
                    } else {
                        if (attackPower < 2) {
                            attackPower++;
                        } else {
                            attackPower = 1;
                        }

                        if (speedBonus > 60) {
                            speedBonus = 0;
                        }
                    }

                    speedBonus++;
                }
            }

            // The player's slot is not written back. Its bytes were changed directly above, and
            // copying the stale working values would undo those changes.
            if (playerIndex << 3 != cameraX3) {
                entityData2[cameraX3 + 3] = dashCooldown;
                entityData2[cameraX3 + 0] = attackPower;
                entityData2[cameraX3 + 7] = defense;
                entityData2[cameraX3 + 5] = speedBonus;
            }
        }
    }

	public void moveSprite(int dx, int dy) {
		// Bit 32 of dashCooldown makes this run once until that bit is cleared.
		if ((this.dashCooldown & 32) == 0) {
			this.entityState[activeIds[loopIndex]] = 131103;
			baseX2[activeIds[loopIndex]] -= dx;
			baseY4[activeIds[loopIndex]] -= dy;
			this.dashCooldown |= 32;
			this.attackPower = 0;
		}
	}

	public void checkPickup(int x, int y) {
		loopIndex = 0;
		while (loopIndex < this.bossFrame) {
			cameraX3 = loopIndex << 3;
			// Records are 8 bytes: x and y as two-byte little-endian values, then width, height,
			// kind, and id. For x, bytes 0x10, 0x02 give 528. An id of -1 marks the record as used
			// up.
			centerX = toUnsigned(this.entityData[cameraX3 + 0]);
			centerX += toUnsigned(this.entityData[cameraX3 + 0 + 1]) << 8;
			centerY = toUnsigned(this.entityData[cameraX3 + 2]);
			centerY += toUnsigned(this.entityData[cameraX3 + 2 + 1]) << 8;
			if (this.entityData[cameraX3 + 7] != -1) {
				if (isNearCamera(centerX) != 0) {
					if (x > centerX) {
						if (x < centerX + (this.entityData[cameraX3 + 4])) {
							// The low nibble of the id picks a bit in coins, so each bit can be
							// collected once across records.
							if ((this.coins & (1 << (this.entityData[cameraX3 + 7] & 15))) == 0) {
								if (y > centerY) {
									if (y < centerY + (this.entityData[cameraX3 + 5])) {
										if (this.entityData[cameraX3 + 6] == 14) {
											this.collectedKind = (byte) (this.entityData[cameraX3 + 7] >> 4);
											this.coins |= (1 << (this.entityData[cameraX3 + 7] & 15));
											this.entityData[cameraX3 + 7] = -1;
											this.currentScreen = 18;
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
			if ((this.entityData2[(activeIds[loopIndex] << 3) + 3] & 2) == 0) {
				if (this.actionStates[3] == 0) {
					this.actionStates[3] = checkSpriteCollision(playerPos[0] - 5, playerPos[1], (byte) 10, (byte) 15, activeIds[loopIndex], this.entityData2[(activeIds[loopIndex] << 3) + 6]);
					handleEvent(loopIndex, 3);
					if (this.actionStates[3] != 0) {
						this.activeIndex = loopIndex;
						// Restarts the scan at 0 (after the increment below) so the second contact
						// slot (actionStates[4]) can come from any entity except the one already hit.
						loopIndex = -1;
					}
				} else if (this.actionStates[4] == 0 && activeIndex != loopIndex) {
					this.actionStates[4] = checkSpriteCollision(playerPos[0] - 5, playerPos[1] - 1, (byte) 10, (byte) 15, activeIds[loopIndex], this.entityData2[(activeIds[loopIndex] << 3) + 6]);
				}
				if (this.actionStates[3] != 0) {
					if (this.actionStates[4] != 0)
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
		this.actionStates[1] = getTileAt(this.playerPos[0] - 3, this.playerPos[1] - 1);
		this.actionStates[2] = getTileAt(this.playerPos[0] + 3, this.playerPos[1] - 1);
		if (this.arrowStyle == 2)
			findLevelIndex(this.playerPos[0], this.playerPos[1] - 15);
		// Tile type 8 pushes the player 3 px back out of the wall on that side.
		if (this.actionStates[1] == 8)
			this.playerPos[0] += 3;
		if (this.actionStates[2] == 8)
			this.playerPos[0] -= 3;
	}

	public void setIdleFrame() {
		this.animFrame3 = 0;
		if ((this.statusFlags & 8) != 0)
			this.mode = 0;
		else
			this.mode = 1;
	}

	public void setWalkFrame() {
		this.animFrame3 = 0;
		if ((this.statusFlags & 8) != 0)
			this.mode = 2;
		else
			this.mode = 3;
	}

	public byte getTileAt(int x, int y) {
		// The map is stored as 4x4 blocks of 8-pixel tiles. For x=100, y=50 this gives tile column
		// 12 and row 6, in-block cell (0,2) and block (3,1), so the block slot is 3 + 1 *
		// mapBlocksX.
		hudX = x >> 3;
		hudY = y >> 3;
		menuX = hudX & 3;
		menuY = hudY & 3;
		hudX >>= 2;
		hudY >>= 2;
		pauseTicks = hudX + hudY * this.mapBlocksX;
		// Tile lookup: mapRows is a byte, so entries above 127 read as negative and are shifted
		// back into 0..255 before indexing mapHeights. Only the low 4 bits of the type are used.
		hoverTicks = (this.blockIndex[pauseTicks] << 4) + menuX + (menuY << 2);
		hoverTicks = this.mapRows[hoverTicks];
		if (hoverTicks < 0)
			hoverTicks += 256;
		hoverTicks = this.mapHeights[hoverTicks];
		hoverTicks &= 15;
		// pixel origin of the tile that was looked up
		groundY = (hudY << 5) + (menuY << 3);
		bulletCount = (hudX << 5) + (menuX << 3);
		return (byte) hoverTicks;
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
		centerX = this.baseX2[entity] + (this.glyphWidths[entity]);
		centerY = this.baseY4[entity] + (this.offsetY[entity]);
		// Each hitbox is 4 bytes in checkpointFlags: x offset, y offset, width, height.
		centerX += (this.checkpointFlags[(box << 2) + 0]);
		centerY += (this.checkpointFlags[(box << 2) + 1]);
		// The byte cast wraps when the vertical distance is outside -128..127.
		deltaY = (byte) (y - centerY);
		// These states are collectibles. They skip the landing tests and only report 14 on
		// overlap.
		if (this.entityState[entity] != 131085 && this.entityState[entity] != 131086 && this.entityState[entity] != 131087 && this.entityState[entity] != 131090 && this.entityState[entity] != 131088
				&& this.entityState[entity] != 131089 && this.entityState[entity] != 131107 && this.entityState[entity] != 131100) {
			if ((x >= centerX && x <= centerX + (this.checkpointFlags[(box << 2) + 2])) || (x + width >= centerX && x + width <= centerX + (this.checkpointFlags[(box << 2) + 2]))
					|| (x < centerX && x + width >= centerX + (this.checkpointFlags[(box << 2) + 2]))) {
				// Landing: the player's feet lie between 6 px above the box top and the current
				// fall speed below it.
				if (deltaY <= fallSpeed && deltaY > -6) {
					int probeX = this.playerPos[0] - 2;
					if (probeX + (width >> 1) >= centerX && probeX + (width >> 1) <= centerX + (this.checkpointFlags[(box << 2) + 2])
							|| (probeX < centerX && probeX + (width >> 1) >= centerX + (this.checkpointFlags[(box << 2) + 2]))
							|| (probeX >= centerX && probeX <= centerX + (this.checkpointFlags[(box << 2) + 2]))
							|| (probeX >= centerX && probeX + (width >> 1) <= centerX + (this.checkpointFlags[(box << 2) + 2]))) {
						if (this.entityState[entity] == 131081 || this.entityState[entity] == 131083 || this.entityState[entity] == 262158 || this.entityState[entity] == 262160 || this.entityState[entity] == 196612
								|| this.entityState[entity] == 196614 || this.entityState[entity] == 262149 || this.entityState[entity] == 262151)
							return 15;
						if (this.entityState[entity] == 131092 && this.platformState == 0)
							return 18;
						if (this.entityState[entity] == 131096 && (this.entityData2[dataOffset + 3] & 16) == 0 && (this.statusFlags & 1) != 0)
							return 19;
						if ((this.entityState[entity] == 196609 || this.entityState[entity] == 196611 || this.entityState[entity] == 262147 || this.entityState[entity] == 262162) && this.entityData2[dataOffset + 0] == 0) {
							if (this.entityState[entity] == 196609)
								this.entityData2[dataOffset + 7] = 3;
							if (this.entityState[entity] == 196611 && (this.statusFlags & 1) != 0 && fallSpeed < 0)
								return 0;
							return getHitResult(probeX);
						}
						if (this.entityState[entity] == 262144 && this.entityData2[dataOffset + 0] != 0)
							return getHitResult(probeX);
						if (this.entityState[entity] == 262153) {
							this.playerPos[1] = centerY;
							return 21;
						}
					}
				} else if ((centerY < y || centerY < y - height) && (centerY + (this.checkpointFlags[(box << 2) + 3]) > y || centerY + (this.checkpointFlags[(box << 2) + 3]) > y - height)) {
					if (this.entityState[entity] == 131096 && (this.entityData2[dataOffset + 3] & 16) == 0 && (this.statusFlags & 1) != 0)
						return 19;
					if (this.entityState[entity] == 196611 || this.entityState[entity] == 131081 || this.entityState[entity] == 196609 || this.entityState[entity] == 131083 || this.entityState[entity] == 196612
							|| this.entityState[entity] == 196614 || this.entityState[entity] == 262149 || this.entityState[entity] == 262151 || this.entityState[entity] == 262158 || this.entityState[entity] == 262160
							|| this.entityState[entity] == 262162) {
						if (this.entityState[entity] == 196609)
							this.entityData2[dataOffset + 7] = 3;
						if (this.entityState[entity] == 196611 && (this.statusFlags & 1) != 0 && fallSpeed < 0)
							return 0;
						return getHitResult(x);
					}
					if (this.entityState[entity] == 262147 && this.entityData2[dataOffset + 0] == 0)
						return getHitResult(x);
					if (this.entityState[entity] == 262144 && this.entityData2[dataOffset + 0] != 0)
						return getHitResult(x);
				}
			}
		} else if (((x >= centerX && x <= centerX + (this.checkpointFlags[(box << 2) + 2])) || (x + width >= centerX && x + width <= centerX + (this.checkpointFlags[(box << 2) + 2]))
				|| (x < centerX && x + width >= centerX + (this.checkpointFlags[(box << 2) + 2])))
				&& ((centerY < y && centerY > y - height) || (centerY + (this.checkpointFlags[(box << 2) + 3]) < y && centerY + (this.checkpointFlags[(box << 2) + 3]) > y - height))) {
			if (this.platformState > 0)
				return 14;
			// With platformState 0, the coin states 131085..131087 are not picked up here.
			if (this.entityState[entity] != 131085 && this.entityState[entity] != 131086 && this.entityState[entity] != 131087)
				return 14;
		}
		return 0;
	}

	public int checkBombHit(int cposx, int cposy) {
		cursor2 = 0;
		// Uses cursor2 rather than loopIndex, so a surrounding loopIndex scan is not disturbed.
		// Stops at the first hitbox containing the point.
		while (cursor2 < activeCount) {
			centerX = (this.baseX2[activeIds[cursor2]]) + (this.glyphWidths[activeIds[cursor2]]);
			centerY = (this.baseY4[activeIds[cursor2]]) + (this.offsetY[activeIds[cursor2]]);
			if (this.entityState[activeIds[cursor2]] == 131092 || this.entityState[activeIds[cursor2]] == 131081 || this.entityState[activeIds[cursor2]] == 131083 || this.entityState[activeIds[cursor2]] == 262158
					|| this.entityState[activeIds[cursor2]] == 262160 || this.entityState[activeIds[cursor2]] == 196612 || this.entityState[activeIds[cursor2]] == 196614 || this.entityState[activeIds[cursor2]] == 262149
					|| this.entityState[activeIds[cursor2]] == 262151 || this.entityState[activeIds[cursor2]] == 131096) {
				dataOffset = activeIds[cursor2] << 3;
				distance = (this.entityData2[dataOffset + 6]);
				centerX += (this.checkpointFlags[(distance << 2) + 0]);
				centerY += (this.checkpointFlags[(distance << 2) + 1]);
				if (cposx >= centerX && cposx <= centerX + (this.checkpointFlags[(distance << 2) + 2]) && cposy > centerY
						&& centerY + (this.checkpointFlags[(distance << 2) + 3]) > cposy) {
					if (this.entityState[activeIds[cursor2]] == 131092)
						this.entityData2[dataOffset + 0] = 0;
					this.entityData2[dataOffset + 3] |= 16;
					return 1;
				}
			}
			cursor2++;
		}
		return 0;
	}

	/**
	 * Sets offsetY so the sprite stands on the slope surface. centerX - bulletCount is the x
	 * within the tile (0..7). For type 3, groundY=48 and local x 5, the surface is at 53. For half
	 * slope 6 it is 48 + (5>>1) = 50.
	 */
	public void alignSprite(int entityId) {
		if (centerX - bulletCount >= 0)
			if (this.lastCheckpoint == 3)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (groundY + (centerX - bulletCount))));
			else if (this.lastCheckpoint == 2)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (groundY + (8 - (centerX - bulletCount)))));
			else if (this.lastCheckpoint == 4)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (groundY + 4 + (8 - (centerX - bulletCount) >> 1))));
			else if (lastCheckpoint == 5)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (groundY + (8 - (centerX - bulletCount) >> 1))));
			else if (lastCheckpoint == 6)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (groundY + (centerX - bulletCount >> 1))));
			else if (this.lastCheckpoint == 7)
				this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - (groundY + 4 + (centerX - bulletCount >> 1))));
	}

	public void stepSprite(int entityId, int dy) {
		centerX = (this.baseX2[entityId]) + (this.glyphWidths[entityId]);
		centerY = (this.baseY4[entityId]) + (this.offsetY[entityId]);
		// Probes below the sprite, adding its vertical speed (byte 1), so the landing tile is
		// found before the move.
		this.lastCheckpoint = getTileAt(centerX, centerY + dy + (this.entityData2[(entityId << 3) + 1]));
		if (this.lastCheckpoint == 1)
			this.offsetY[entityId] = (short) (-(this.baseY4[entityId] - groundY));
		alignSprite(entityId);
		byte savedTile = this.lastCheckpoint;
		centerX = (this.baseX2[entityId]) + (this.glyphWidths[entityId]);
		centerY = (this.baseY4[entityId]) + (this.offsetY[entityId]);
		// After snapping onto a solid tile, checks the pixel above so a slope lying on top of it
		// takes over.
		if (this.lastCheckpoint == 1)
			this.lastCheckpoint = getTileAt(centerX, centerY - 1);
		if (this.lastCheckpoint != 0)
			alignSprite(entityId);
		else
			this.lastCheckpoint = savedTile;
		// Landed: cancels the step and zeroes vertical speed. Otherwise the speed is applied as
		// the fall.
		if (this.lastCheckpoint != 0) {
			this.offsetY[entityId] -= dy;
			this.entityData2[(entityId << 3) + 1] = 0;
		} else {
			this.offsetY[entityId] += (this.entityData2[(entityId << 3) + 1]);
		}
	}

	public void findLevelIndex(int x, int y) {
		loopIndex = 0;
		// loopIndex is a shared field, so this resets any enclosing loop that uses it, such as
		// handleContacts calling through probeSides. actionCode ends up as the last index whose
		// entityX is below x. It is left unchanged if there is none.
		while (loopIndex < this.activeEntityCount) {
			if (x > this.entityX[loopIndex])
				this.actionCode = loopIndex;
			loopIndex++;
		}
	}

	public void handleEvent(int slot, int stateIndex) {
		// The state is read through loopIndex while the record offset uses slot. Both point at the
		// same entity only when slot equals loopIndex, as in handleContacts.
		this.bestScore = this.entityState[activeIds[loopIndex]];
		cameraX3 = (activeIds[slot] << 3);
		if (this.actionStates[stateIndex] == 14) {
			if (bestScore != 131085 && bestScore != 131086 && bestScore != 131087) {
				if (bestScore == 131107) {
					// Shift binds looser than minus: the bit is 1 << (bgmEnabled - 1).
					powerFlags |= 1 << bgmEnabled - 1;
					entityData2[cameraX3 + 5] = 0;
					entityData2[cameraX3 + 3] |= 1;
					playSound(2, 0, this.difficulty, 1);
				} else if (bestScore == 131090) {
					entityData2[cameraX3 + 3] |= 1;
					ammo++;
					// The counter reaches 11 before wrapping: 10 -> 11 becomes 0 and gives one
					// extra life. Lives are capped at 9.
					if (ammo > 10) {
						ammo = 0;
						lives++;
					}
					if (lives > 9)
						lives = 9;
					playSound(2, 0, difficulty, 1);
				} else if (bestScore != 131088 && bestScore != 131089) {
					if (bestScore == 131100) {
						if (initialDirection < 5)
							initialDirection++;
						entityData2[cameraX3 + 3] |= 1;
						collectedMask |= (1 << entityData2[cameraX3 + 5]);
						playSound(2, 0, difficulty, 1);
					}
				} else {
					if (bestScore == 131089) {
						if (ammo2 < initialDirection) {
							// Refills ammo2 by initialDirection, then the clamp below limits it to
							// initialDirection.
							ammo2 += initialDirection;
							entityData2[cameraX3 + 3] |= 1;
							playSound(2, 0, difficulty, 1);
						}
					} else if (ammo2 < initialDirection) {
						ammo2++;
						entityData2[cameraX3 + 3] |= 1;
						playSound(2, 0, difficulty, 1);
					}
					if (ammo2 > initialDirection)
						ammo2 = initialDirection;
				}
			} else if (this.coins2 < 20) {
				this.entityData2[cameraX3 + 3] |= 1;
				this.entityData2[cameraX3 + 7] = 0;
				if (bestScore == 131085)
					this.coins2 += 2;
				else if (bestScore == 131086)
					this.coins2 += 5;
				else if (bestScore == 131087)
					this.coins2 += 8;
				if (this.coins2 > 20)
					this.coins2 = 20;
				this.entityData2[cameraX3 + 5] = 0;
				playSound(2, 0, this.difficulty, 1);
			}
			actionStates[stateIndex] = 0;
		} else if (this.actionStates[stateIndex] == 15) {
			if (bestScore == 131081 || bestScore == 131083 || bestScore == 262149 || bestScore == 262151 || bestScore == 262158 || bestScore == 262160 || bestScore == 196612
					|| bestScore == 196614) {
				this.statusFlags |= 1;
				this.statusFlags &= ~4096;
				this.accelStep = 2;
				this.actionTimer = 4;
				this.accelerationStep = 1;
				this.shineFrame = 0;
				// A stomp bounces at half jump height. Code 21 below uses the full height and
				// leaves the state at 1.
				this.fallSpeed = this.jumpHeight >> 1;
				this.landedFlag = 0;
				setWalkFrame();
				actionStates[stateIndex] = 0;
				this.entityData2[cameraX3 + 3] |= 16;
			}
		} else if (actionStates[stateIndex] != 16 && actionStates[stateIndex] != 17) {
			if (this.actionStates[stateIndex] == 18) {
				if ((this.statusFlags & 512) == 0 && this.fallSpeed > 0) {
					this.statusFlags |= 512;
					this.playerPos[0] = baseX2[activeIds[slot]] + 6;
					this.playerPos[1] = baseY4[activeIds[slot]];
					this.entityData2[cameraX3 + 3] |= 64;
				}
				this.actionStates[stateIndex] = 0;
			} else if (this.actionStates[stateIndex] == 19) {
				if (this.entityData2[cameraX3 + 0] == 0) {
					this.statusFlags |= 1024;
					this.bonusFlag = 1;
					this.playerPos[0] = baseX2[activeIds[slot]] + (this.glyphWidths[activeIds[slot]]);
					this.playerPos[1] = baseY4[activeIds[slot]] + (this.offsetY[activeIds[slot]]);
					this.landedFlag = 0;
				}
				this.actionStates[stateIndex] = 0;
			} else if (actionStates[stateIndex] == 21) {
				actionStates[stateIndex] = 1;
				this.statusFlags |= 1;
				this.statusFlags &= ~4096;
				this.accelStep = 2;
				this.actionTimer = 4;
				this.accelerationStep = 1;
				this.shineFrame = 0;
				fallSpeed = this.jumpHeight;
				this.landedFlag = 0;
				setWalkFrame();
				this.entityData2[cameraX3 + 5] = 1;
			}
		} else if ((statusFlags & 64) == 0) {
			// Bit 64 latches the hit, so damage applies once until the bit is cleared.
			// getHitResult returns 0 while it is set.
			statusFlags |= 64;
			if (actionStates[stateIndex] == 16) {
				if ((statusFlags & 8) != 0)
					statusFlags &= ~8;
				mode = 7;
			} else {
				if ((statusFlags & 8) == 0)
					this.statusFlags |= 8;
				this.mode = 8;
			}
			if (this.knockbackMode == 0) {
				actionStates[stateIndex] = 0;
			} else {
				actionStates[stateIndex] = 1;
			}
			if (bestScore == 262162) {
				cursorMode = 1;
				playSound(1, 0, this.difficulty, 1);
				this.nextScreen = 18;
				this.currentScreen = 18;
			}
			// ammo2 absorbs hits before lives. lives may drop to -1, which clears bit 32 instead
			// of refilling.
			if (this.ammo2 > 0) {
				this.ammo2--;
			} else {
				this.lives--;
				this.statusFlags |= 256;
				this.blinkCount = 0;
				if (this.lives >= 0) {
					this.ammo2 = this.initialDirection;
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
		// so 4 then 5 rise 8 over 16, and 6 then 7 descend 8. At dx 5 on tile 3, y = groundY + 5.
		if (playerPos[0] - bulletCount >= 0) {
			if (actionStates[0] == 3) {
				playerPos[1] = groundY + (playerPos[0] - bulletCount);
			} else if (actionStates[0] == 2) {
				playerPos[1] = groundY + (8 - (playerPos[0] - bulletCount));
			} else if (actionStates[0] == 4) {
				playerPos[1] = groundY + 8 - (playerPos[0] - bulletCount >> 1);
			} else if (actionStates[0] == 5) {
				playerPos[1] = groundY + 4 - (playerPos[0] - bulletCount >> 1);
			} else if (actionStates[0] == 6) {
				playerPos[1] = groundY + (playerPos[0] - bulletCount >> 1);
			} else if (actionStates[0] == 7) {
				playerPos[1] = groundY + 4 + (playerPos[0] - bulletCount >> 1);
			}
		}
	}

	public void updatePhysics() {
		if (mode != -1) {
			if ((statusFlags & 0x40) != 0) {
				// Knockback lasts 5 frames. Unless knockbackMode is set, it pushes 3 pixels a
				// frame in the direction given by flag 8. A 10-frame phase under flag 0x80
				// follows.
				if (jumpState < 5) {
					jumpState++;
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
					jumpState = 0;
					if (knockbackMode == 1) {
						knockbackMode = 0;
					}
					// Game over once lives are below zero, or at zero with negative health.
					if (lives == 0 && ammo2 < 0 || lives < 0) {
						cursorMode = 1;
						playSound(1, 0, difficulty, 1);
						nextScreen = 18;
						currentScreen = 18;
					}
					if ((statusFlags & 1) != 0) {
						setWalkFrame();
					} else {
						setIdleFrame();
					}
				}
			}
			if ((statusFlags & 0x80) != 0) {
				if (jumpState < 10) {
					jumpState++;
				} else {
					statusFlags &= ~0x80;
					jumpState = 0;
				}
			}
			if (arrowStyle == 2) {
				fallStep = (byte) fallSpeed;
				if (fallStep > actionTimer) {
					fallStep = actionTimer;
				}
				// Fell out of the bottom of the map.
				if (playerPos[1] > mapPixelHeight - 4 || playerPos[1] + fallStep >= mapPixelHeight) {
					statusFlags &= ~0x100;
					statusFlags |= 0x800;
					mode = -1;
					blinkPhase = 0;
				}
			}
			// Side probes are cleared each frame so values from an earlier frame are not read.
			actionStates[3] = 0;
			actionStates[4] = 0;
			if ((statusFlags & 0x800) == 0) {
				if ((statusFlags & 1) != 0) {
					if ((statusFlags & 0x800) == 0) {
						// Full ground probing only runs at least 7 pixels from the left edge and
						// 10 from the right; nearer the edges only the tile below is read.
						if (playerPos[0] - 3 - 4 > 0 && playerPos[0] + 3 + 4 < elapsedTicks2 - 3) {
							actionStates[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed + accelStep);
							if ((actionStates[0] == 1 || (statusFlags & 0x800) != 0) && platformState == 0 && playerPos[1] - groundY <= 7) {
								playerPos[1] = groundY;
							}
							if (actionStates[0] == 8) {
								fallSpeed = 1;
							}
							centerX = playerPos[1];
							targetGroundY = groundY;
							applySlope();
							// Following a slope down moves at most 4 pixels a frame.
							if (playerPos[1] - centerX > 4) {
								playerPos[1] = centerX + 4;
							}
							probeSides();
						} else {
							actionStates[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
							probeSides();
						}
						if (mode != 6 && (statusFlags & 0x200) == 0 && (statusFlags & 0x400) == 0) {
							handleContacts();
						}
						// Moves freely while rising or with nothing below. Otherwise it only
						// closes the gap when the ground is within this frame's fall, so the
						// player lands exactly on it.
						if (actionStates[0] == 0 && actionStates[3] == 0 || fallSpeed < 0) {
							playerPos[1] += fallSpeed;
						} else if (targetGroundY - playerPos[1] <= fallSpeed && targetGroundY - playerPos[1] > 0) {
							playerPos[1] += targetGroundY - playerPos[1];
						}
						fallSpeed += accelStep;
						if (fallSpeed > actionTimer) {
							fallSpeed = actionTimer;
						}
					}
				} else {
					if ((statusFlags & 0x800) == 0) {
						if (playerPos[0] - 3 - 4 > 0 && playerPos[0] + 3 + 4 < elapsedTicks2 - 3) {
							actionStates[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
							if (actionStates[0] == 1 || actionStates[0] == 8 || (statusFlags & 0x800) != 0) {
								playerPos[1] = groundY;
							}
							bestScore = groundY;
							applySlope();
							byte previousTile = actionStates[0];
							if (previousTile != 0) {
								// Re-reads one pixel higher after the slope adjustment; an empty
								// result keeps the earlier tile.
								actionStates[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed - 1);
							}
							if (actionStates[0] == 0) {
								actionStates[0] = previousTile;
							}
							if (previousTile == 1) {
								applySlope();
							}
							groundState = 2;
							probeSides();
							if (actionStates[0] == 8) {
								if (actionStates[1] == 8 || actionStates[2] == 8) {
									actionStates[0] = 0;
								}
							} else if (actionStates[0] == 0) {
								actionStates[0] = previousTile;
							}
						} else {
							actionStates[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
							probeSides();
						}
					}
					if (mode != 6 && (statusFlags & 0x200) == 0 && (statusFlags & 0x400) == 0) {
						handleContacts();
					}
					if (actionStates[0] == 0 && (statusFlags & 0x800) == 0) {
						if (actionStates[4] != 1 && (actionStates[3] != 1 || actionStates[3] == 10 || actionStates[3] == 9)) {
							// Here gravity is added before moving, while the jump branch moves
							// first and adds gravity after.
							fallSpeed += accelStep;
							playerPos[1] += fallSpeed;
							if (fallSpeed > actionTimer) {
								fallSpeed = actionTimer;
							}
							airFrames++;
							// airFrames starts at -1, so falling is flagged on the fourth airborne
							// frame.
							if (airFrames > 2) {
								statusFlags |= 0x10;
							}
							if ((statusFlags & 0x10) != 0) {
								if ((statusFlags & 8) != 0) {
									mode = 2;
								} else {
									mode = 3;
								}
								if (platformState == 0) {
									animFrame3 = 1;
								} else if (platformState == 1 || platformState == 2) {
									if (animFrame3 < 3) {
										animFrame3++;
									} else {
										animFrame3 = 1;
									}
								}
							}
						}
					} else if ((statusFlags & 0x10) != 0) {
						if (platformState == 0) {
							animFrame3 = 1;
						} else if (platformState == 1 || platformState == 2) {
							if (animFrame3 < 3) {
								animFrame3++;
							} else {
								animFrame3 = 1;
							}
						}
					}
				}
			}
		}
		// Probes at head height, 15 pixels above the feet.
		checkPickup(playerPos[0], playerPos[1] - 15);
		lastCheckpoint = actionStates[0];
		if (lastCheckpoint != 1 && lastCheckpoint != 3 && lastCheckpoint != 2 && lastCheckpoint != 6 && lastCheckpoint != 7
				&& lastCheckpoint != 4 && lastCheckpoint != 5 && lastCheckpoint != 8
				&& actionStates[3] != 1 && actionStates[4] != 1) {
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
				accelerationStep = 0;
				landedFlag = 0;
				actionTimer = 4;
				accelStep = 2;
				fallSpeed = 0;
			}
		}
	}

	/**
	 * Equals the number of loadBankStep calls needed to finish.
	 */
	public int getRowCount() {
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
			animFrames2[slot] = null;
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
		final String str = "/Z/BS";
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
			animFrames2[slot] = null;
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
				animFrames2[slot] = new short[imageCount];
				bankHeights[slot] = new short[imageCount];
				bankOffsetX[slot] = new short[imageCount];
				bankOffsetY[slot] = new short[imageCount];
				for (int i = 0; i < imageCount; i++) {
					bankXs[slot][i] = (short)stream.read();
					bankXs[slot][i] |= (stream.read() << 8);
					bankYs[slot][i] = (short)stream.read();
					bankYs[slot][i] |= (stream.read() << 8);
					animFrames2[slot][i] = (short)stream.read();
					animFrames2[slot][i] |= (stream.read() << 8);
					bankHeights[slot][i] = (short)stream.read();
					bankHeights[slot][i] |= (stream.read() << 8);
					bankOffsetX[slot][i] = (short)stream.read();
					bankOffsetX[slot][i] |= (stream.read() << 8);
					bankOffsetY[slot][i] = (short)stream.read();
					bankOffsetY[slot][i] |= (stream.read() << 8);
				}
				stream.close();
				stream = null;

				bankImages[slot] = Image.createImage(str + spriteSheetIndex + ".png");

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
		if((animFrames2[slot][imageIndex] & (1 << 15)) != 0) {
			transformMode = 0x2000;
		}
		screenX -= bankOffsetX[slot][imageIndex];
		screenY -= bankOffsetY[slot][imageIndex];

		int regionX = screenX;
		int regionY = screenY;
		int regionWidth = animFrames2[slot][imageIndex] & 0x7FFF;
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
			int dx = screenX - (bankImages[slot].getWidth() - bankXs[slot][imageIndex] - (animFrames2[slot][imageIndex] & 0x7FFF));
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
	public int getFrameCount() {
		return 11;
	}

	public boolean loadTextStep() {
		if(screenData[frameCount] >= 0) {
			loadText(frameCount, screenData[frameCount]);
		}
		if(frameCount == 0 && screenData[0] == -2) {
			loadDefaultText();
		}
		frameCount++;
		return frameCount == 11;
	}

	/**
	 * Keeps screenData, so reloadTexts can read the same files back; clearTexts also forgets the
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
			if(screenData[i] >= 0) {
				loadText(i, screenData[i]);
			}
		}
		if(screenData[0] == -2) {
			loadDefaultText();
		}
	}

	public void clearTexts() {
		for(int i = 0; i < 11; i++) {
			screenData[i] = -1;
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
		byte slot = screenData[textFileIndex];
		if(slot != -1) {
			for (int j = 0; j < dialogLines[slot].length; j++) {
				dialogLines[slot][j] = null;
			}
			dialogLines[slot] = null;
			screenData[textFileIndex] = -1;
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
		int slot = screenData[textFileIndex];
		// A file that is not loaded is read into slot 0, replacing what was there.
		if (slot < 0) {
			slot = loadText(textFileIndex, 0);
		}
		return dialogLines[slot][textId & 0xffff];
	}

	public int allocateText(int textFileIndex) {
		if (screenData[textFileIndex] > 0) {
			return screenData[textFileIndex];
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
			if (screenData[i] == slot) {
				screenData[i] = -1;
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
				// read from record textVariant.
				for (int entry = 0; entry <= textFileIndex; entry++) {
					lineCount = stream.read();
					int variant;
					for (variant = 0; variant <= textVariant; variant++) {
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

			InputStream stream2;
			stream2 = this.getClass().getResourceAsStream("D" + Integer.toString(fileNumber));
			stream2.skip(offset);
			dialogLines[slot] = new StringBuffer[lineCount];
			for (int line = 0; line < lineCount; line++) {
				dialogLines[slot][line] = new StringBuffer();
				// Lines are zero-terminated, one byte per character.
				for(int i = stream2.read(); i != 0;
					i = stream2.read()) {
					dialogLines[slot][line].append((char)i);
				}
			}

			stream2.close();

			stream2 = null;
		}catch(Exception e) {
		}

		if(textFileIndex >= 0) {
			screenData[textFileIndex] = (byte) slot;
		}
		return slot;
	}
  
  
  // Lazily reads 16 tables of packed 16-bit entries from resource "D6".
  public int[] loadTable(int index)
  {
    if (animFrames == null)
    {
      // The array is assigned before reading, so a failed read leaves the later tables null and is
      // never retried.
      animFrames = new int[16][];
      try
      {
        InputStream input = getClass().getResourceAsStream("D6");
        // The tables start at a fixed byte offset. Counts and entries are little-endian 16-bit
        // values.
        input.skip(11750L);
        for (int i = 0; i < 16; i++)
        {
          int j = input.read() | input.read() << 8;
          animFrames[i] = new int[j];
          for (int k = 0; k < j; k++)
          {
            int m = input.read() | input.read() << 8;
            // Each 16-bit entry keeps its low 10 bits in place and moves its top 6 bits up to bits
            // 16-21, so 0x0C05 becomes 0x30005.
            animFrames[i][k] = ((m & 0xFC00) << 6 | m & 0x3FF);
          }
        }
        input.close();
      }
      catch (Exception e) {}
    }
    return animFrames[index];
  }
  
  
  public void saveSettings()
  {
    byte[] data = new byte[7];
    data[5] = (byte)difficulty;
    data[6] = currentPage;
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
      difficulty = 1;
      return;
    }
    difficulty = data[5];
    currentPage = data[6];
  }
  
  public void saveSlot()
  {
    byte[] data = new byte[21];
    for (int i = 0; i < 3; i++) {
      data[(4 + i)] = ((byte)charBuffer[i]);
    }
    data[7] = lives;
    data[8] = initialDirection;
    data[9] = ammo2;
    data[10] = ((byte)powerFlags);
    data[11] = ((byte)(powerFlags >> 8));
    
    data[13] = soundFlag;
    data[12] = bgmEnabled;
    data[14] = ammo;
    data[15] = coins2;
    data[16] = platformState;
    data[17] = collectedMask;
    // Only the low 16 bits of coins are kept, so 70000 reloads as 4464. powerFlags is cut to 16
    // bits the same way.
    data[18] = ((byte)coins);
    data[19] = ((byte)(coins >> 8));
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
    initialDirection = data[8];
    ammo2 = data[9];
    powerFlags = toUnsigned(data[10]);
    powerFlags += (toUnsigned(data[11]) << 8);
    
    bgmEnabled = data[12];
    soundFlag = data[13];
    ammo = data[14];
    coins2 = data[15];
    platformState = data[16];
    collectedMask = data[17];
    coins = toUnsigned(data[18]);
    coins += (toUnsigned(data[19]) << 8);
    playerChoice = data[20];
  }
  
  public void resetSlot()
  {
    lives = 2;
    initialDirection = 2;
    ammo2 = 2;
    powerFlags = 0;
    bgmEnabled = 1;
    soundFlag = 1;
    ammo = 0;
    coins2 = 0;
    platformState = 0;
    collectedMask = 0;
    coins = 0;
    playerChoice = 0;
  }
  
  
  public int loadInitials(int slot)
  {
    // After three calls this returns 0 without touching charBuffer. A missing record still counts
    // as an attempt and sets "AAA".
    if (loadAttempts == 3) {
      return 0;
    }
    StringBuffer recordName = new StringBuffer().append("S").append(slot + 1);
    loadAttempts += 1;
    byte[] data = loadRecord(recordName.toString(), 0);
    if ((data == null) || (readIntAt(data, 0) != 21))
    {
      charBuffer[0] = 'A';charBuffer[1] = 'A';charBuffer[2] = 'A';
      return 1;
    }
    for (int j = 0; j < 3; j++) {
      charBuffer[j] = ((char)data[(4 + j)]);
    }
    return 1;
  }
  
  
  public void clearImages()
  {
    for (int i = 0; i < 15; i++) {
      backgroundImages[i] = null;
    }
    // The collection request lets the dropped images be reclaimed before new ones are allocated.
    System.gc();
  }
  
  
  public int createItemImage(Graphics target, int textId, int slot, int y, int extra, int width)
  {
    int i = 0;
    int j = 0;
    
    
    int k = 0;
    int m = 0;
    // This pass gets no Graphics, and its result is used as the text height.
    int n = drawWrappedText(getText(textId), null, 64, 0, 17, 0, 0, 8, 11, width - 10, -1, 0, 0);
    
    int i1 = n + 1;
    // The image is 7 px taller than the text, and the text is drawn 4 px down.
    int i2 = i1 + 6;
    int i3 = i2 - i1 >> 1;
    int i4 = maxLineWidth + 6 + 7 >> 3 << 3;
    int i5 = width;
    itemOffsets[(slot << 1)] = (5 + (width - i5 >> 1));
    itemOffsets[((slot << 1) + 1)] = y;
    if ((currentScreen == 20) && ((keyRepeatDelay == 0) || (keyRepeatDelay == 1) || (keyRepeatDelay == 2)))
    {
      i2 += 22;
    }
    backgroundImages[slot] = Image.createImage(width, i2);
    
    Graphics imageGraphics = backgroundImages[slot].getGraphics();
    int i6 = width;
    int i7 = backgroundImages[slot].getHeight();
    // Nested fills draw a 1 px opaque black edge, a 2 px coloured band, a 1 px black line, then
    // the inner fill inset by 4.
    imageGraphics.setColor(-16777216);
    imageGraphics.fillRect(i, j, i6, i7);
    imageGraphics.setColor(-2843587);
    imageGraphics.fillRect(i + 1, j + 1, i6 - 2, i7 - 2);
    imageGraphics.setColor(-16777216);
    imageGraphics.fillRect(i + 3, j + 3, i6 - 6, i7 - 6);
    imageGraphics.setColor(-204147);
    imageGraphics.fillRect(i + 4, j + 4, i6 - 8, i7 - 8);
    drawWrappedText(getText(textId), imageGraphics, (backgroundImages[slot].getWidth() >> 1) + 2, i3 + 1, 17, 0, 0, 8, 11, width - 10, -1, 1, 0);
    
    // Per-slot pairs sit at index slot*2: itemOffsets holds x,y and countdowns holds width,height.
    countdowns[(slot << 1)] = width;
    countdowns[((slot << 1) + 1)] = i2;
    return i2;
  }
  
  
  public void drawItem(int slot, boolean selected, boolean showCursor, boolean visible)
  {
    int i = itemOffsets[(slot << 1)];
    int j = itemOffsets[((slot << 1) + 1)];
    if (visible)
    {
      graphics.drawImage(backgroundImages[slot], i, j + menuScrollY, 0);
      if ((slot == menuSelection) && (showCursor))
      {
        // The two cursor arrows bob 0 to 3 px with animFrame2, moving toward each other.
        drawSprite(i + 4 + (animFrame2 & 0x3), j + backgroundImages[slot].getHeight() / 2 + menuScrollY - 3, 393226, graphics, directGraphics);
        drawSprite(i + backgroundImages[slot].getWidth() - 8 - 10 - (animFrame2 & 0x3), j + backgroundImages[slot].getHeight() / 2 + menuScrollY - 3, 393227, graphics, directGraphics);
      }
    }
    // Hit positions are recorded even when the item isn't drawn.
    hitBoxes[(slot << 1)] = i;
    hitBoxes[((slot << 1) + 1)] = j;
  }
  
  
  public int scrollMenu(Graphics target, int[] textIds, int first, int itemCount, int extra, boolean showCursor, boolean center)
  {
    // Items are built one per call. 128 is returned until all itemCount images exist, and that is
    // the same value as browsing with item 0 selected.
    if (equippedItem == 0)
    {
      int n = 0;
      int i1 = 0;
      
      int i2 = 0;
      int i3 = 0;
      if (frameTick == 0)
      {
        for (n = 0; n < 15; n++) {
          backgroundImages[n] = null;
        }
        bossPhase = 0;
        currentKeys = 0;
      }
      System.gc();
      n = baseY;
      if (bossPhase != 0) {
        // Each item sits 4 px below the bottom of the previous one.
        n = itemOffsets[(1 + (bossPhase - 1 << 1))] + countdowns[(1 + (bossPhase - 1 << 1))] + 4;
      }
      if ((currentScreen == 7) || (currentScreen == 14)) {
        n = 4;
      }
      if ((currentScreen == 14) || (currentScreen == 7))
      {
        i1 = drawWrappedText(getText(textIds[(first + bossPhase)]), null, 64, 0, 17, 0, 0, 8, 11, 108, -1, 0, 0);
        if ((i1 += 1) < 113) {
          // A short single-text page is centred around y 56, so a 40 px item starts at 36.
          n = 56 - (i1 >> 1);
        }
      }
      createItemImage(target, textIds[(first + bossPhase)], bossPhase, n, extra, 118);
      bossPhase += 1;
      if (bossPhase != itemCount) {
        return 128;
      }
      equippedItem = 1;
      if (center)
      {
        i2 = 108;
        if ((currentScreen != 7) && (currentScreen != 14) && (itemOffsets[(1 + (bossPhase - 1 << 1))] + countdowns[(1 + (bossPhase - 1 << 1))] < i2))
        {
          // All items shift down by half the space left above 108. With baseY 10, the first item
          // at 10 and the last bottom at 70, this gives 38, so items move 19 px.
          i3 = i2 - baseY - (itemOffsets[(1 + (bossPhase - 1 << 1))] + countdowns[(1 + (bossPhase - 1 << 1))] - itemOffsets[1]);
          for (int i4 = 0; i4 < bossPhase; i4++) {
            itemOffsets[(1 + (i4 << 1))] += (i3 >> 1);
          }
        }
      }
      frameTick = 0;
      menuSelection = musicCues[currentScreen];
      
      menuScrollY = (creditsOffset = 0);
    }
    if (active == 1)
    {
      if (menuSelection != -1)
      {
        creditsOffset = 0;
        
        // The target offset keeps the selected item's bottom at or above 108.
        if (itemOffsets[((menuSelection << 1) + 1)] + countdowns[((menuSelection << 1) + 1)] > 108) {
          creditsOffset = (108 - (itemOffsets[((menuSelection << 1) + 1)] + countdowns[((menuSelection << 1) + 1)]));
        }
      }
      if ((currentScreen != 20) && (currentScreen != 14) && (currentScreen != 7) && (currentScreen != 4))
      {
        int m = menuScrollY - creditsOffset;
        if (m != 0) {
          // The scroll eases halfway toward the target each frame.
          menuScrollY -= (m >> 1);
        }
      }
    }
    for (int j = 0; j < bossPhase; j++) {
      drawItem(j, false, showCursor, true);
    }
    if (currentScreen == 14) {
      menuSelection = -1;
    }
    // Returns -1 on back, the index on select, or 0x80 | index while browsing. The selection wraps
    // at both ends.
    if (menuSelection != -1)
    {
      if ((keyState2 & 0x80) != 0) {
        return -1;
      }
      if ((keyState2 & 0x8) != 0) {
        menuSelection += 1;
      } else if ((keyState2 & 0x4) != 0) {
        menuSelection -= 1;
      } else if ((keyState2 & 0x10) != 0) {
        return menuSelection;
      }
      if (menuSelection < 0) {
        menuSelection = (itemCount - 1);
      } else if (menuSelection == itemCount) {
        menuSelection = 0;
      }
      return 0x80 | menuSelection;
    }
    if ((currentScreen != 14) && (currentScreen != 20) && (currentScreen != 7) && (currentScreen != 4))
    {
      // Long pages without a selection scroll 8 px per press in keyState2, or 2 px per frame while
      // held in currentKeys.
      if (itemOffsets[(1 + (bossPhase - 1 << 1))] + countdowns[(1 + (bossPhase - 1 << 1))] + 4 > 113) {
        if ((keyState2 & 0x4) != 0)
        {
          creditsOffset += 8;
        }
        else if ((keyState2 & 0x8) != 0)
        {
          creditsOffset -= 8;
        }
        else if ((currentKeys & 0x4) != 0)
        {
          creditsOffset += 2;
        }
        else if ((currentKeys & 0x8) != 0)
        {
          creditsOffset -= 2;
        }
        else if ((keyState2 & 0x80) != 0)
        {
          return -1;
        }
      }
      else if ((keyState2 & 0x10) != 0) {
        return -1;
      }
    }
    else if (itemOffsets[1] + backgroundImages[0].getHeight() > 113)
    {
      if ((currentKeys & 0x4) != 0)
      {
        if (menuScrollY + 2 < 0) {
          menuScrollY += 2;
        }
      }
      else if ((currentKeys & 0x8) != 0)
      {
        if (menuScrollY > -(itemOffsets[1] + backgroundImages[0].getHeight() - 113)) {
          menuScrollY -= 2;
        }
      }
      else if ((keyState2 & 0x10) != 0) {
        return -1;
      }
    }
    else if ((keyState2 & 0x10) != 0) {
      return -1;
    }
    if ((currentScreen == 7) || (currentScreen == 14))
    {
      int k = menuScrollY;
      int j = menuScrollY - creditsOffset;
      // The target offset is clamped between 0 and m.
      int m = -(countdowns[1] >> 1) - itemOffsets[(1 + (bossPhase - 1 << 1))];
      int i = k - (j >> 1);
      if (j != 0)
      {
        if (i > 0) {
          creditsOffset = 0;
        }
        if (i < m) {
          creditsOffset = m;
        }
      }
    }
    return 0;
  }
  
  
  public int drawOptionMenu(Graphics target, int[] textIds)
  {
    int i = textIds.length;
    int j = 64;
    // The box is centred on y 64 using the full textIds length, with rows 15 px apart. Three rows
    // give k 40 and a first row at 48.
    int k = 64 - (i * 15 + 4) / 2;
    
    menuWidth = 0;
    menuHeight = 0;
    if ((currentScreen == 18) && (cursorMode == 0) && (collectedKind == 0)) {
      i = 2;
    }
    int[] rowY = new int[i];
    if (frameTick == 0)
    {
      // The font is fetched only on the first frame, and later frames reuse the static one.
      debugFont = Font.getFont(0, 0, 8);
      if (target != null) {
        target.setFont(debugFont);
      }
    }
    for (int n = 0; n < i; n++)
    {
      rowY[n] = (k + 4 + n * 15 + 4);
      if (debugFont.stringWidth(getText(textIds[n]).toString()) + 0 * getText(textIds[n]).length() > menuWidth) {
        menuWidth = (debugFont.stringWidth(getText(textIds[n]).toString()) + 0 * getText(textIds[n]).length());
      }
    }
    menuWidth += 28;
    menuHeight = (i * 15 + 4);
    menuX2 = (j - (menuWidth >> 1) - 1);
    

    // target must be non-null from here on, since only the font call checks it.
    target.setColor(-204147);
    // A single row draws no cursor and shifts its text 5 px down inside the frame.
    if (i == 1)
    {
      drawFrame(menuX2, rowY[0], menuWidth, menuHeight + 7, 0);
      
      rowY[0] += 5;
    }
    else
    {
      drawFrame(menuX2, rowY[0] - 7, menuWidth, menuHeight + 7, 0);
    }
    for (int n = 0; n < i; n++)
    {
      if ((n == menuSelection) && (i > 1)) {
        drawSprite(menuX2 + 1, rowY[n] + 5 - 3, 393226, target, directGraphics);
      }
      drawWrappedText(getText(textIds[n]), target, j, rowY[n], 17, 0, 0, 8, 11, 123, -16777216, 0, 0);
    }
    if (menuSelection != -1)
    {
      if ((keyState2 & 0x80) != 0) {
        return -1;
      }
      if ((keyState2 & 0x8) != 0) {
        menuSelection += 1;
      } else if ((keyState2 & 0x4) != 0) {
        menuSelection -= 1;
      } else if ((keyState2 & 0x10) != 0) {
        return menuSelection;
      }
      if (menuSelection < 0) {
        menuSelection = (i - 1);
      } else if (menuSelection == i) {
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
    if ((frameTick == 0) && (active == 0))
    {
      editStart = (cursorPos = 0);
      // initial must hold at least maxLength chars, or setCharAt goes out of range.
      editBuffer = new StringBuffer().append(initial);
      if (activeMenuItems != defaultRows)
      {
        // The key map is swapped to defaultRows for editing, and the previous one is restored on
        // confirm or cancel.
        resetKeys();
        loadedStageIds = activeMenuItems;
        activeMenuItems = defaultRows;
      }
      return 0;
    }
    if (keyState2 != 0)
    {
      editStart = frameTick;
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
          charCursor = 0;
          lastDigit = lastKey;
        }
        // Repeated presses pick the letter at charCursor modulo the key's letter count.
        editBuffer.setCharAt(cursorPos, letters.charAt(charCursor % letters.length()));
        return 0;
      }
      lastDigit = 0;
      if ((keyState2 & 0x80) != 0)
      {
        resetKeys();
        activeMenuItems = loadedStageIds;
        return -1;
      }
      if ((keyState2 & 0x10) != 0)
      {
        resetKeys();
        activeMenuItems = loadedStageIds;
        return 1;
      }
      if ((cursorPos > 0) && ((keyState2 & 0x1) != 0)) {
        cursorPos -= 1;
      }
      if ((cursorPos < maxLength - 1) && ((keyState2 & 0x2) != 0)) {
        cursorPos += 1;
      }
      // Bit 0x8 steps forward through the alphabet text and exactly 4 steps back, both with
      // wraparound. A char not in the alphabet goes to the first letter going forward and the last
      // going back.
      if ((keyState2 & 0xC) != 0)
      {
        String alphabet = getText(65550).toString();
        int j = alphabet.indexOf(editBuffer.charAt(cursorPos));
        j++;
        if (keyState2 == 4) {
          j -= 2;
        }
        if (j >= alphabet.length()) {
          j = 0;
        }
        if (j < 0) {
          j = alphabet.length() - 1;
        }
        editBuffer.setCharAt(cursorPos, alphabet.charAt(j));
        return 0;
      }
    }
    else if ((frameTick - editStart > 15) && (cursorPos < maxLength - 1) && (lastDigit != 0))
    {
      lastDigit = 0;
      charCursor = 0;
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
            this.setScreen(this.currentPage);
            this.equippedItem = 0;
            this.frameTick = 0;
            this.active = 0;
            if (this.languageCode == 2 || this.languageCode == 0 || this.languageCode == -1) {
                this.animFrame2 = 0;
                this.baseY = 8;
            }
        }
        // Screens 1, 2 and 18 paint their own backgrounds. The others get the shared fill over the
        // 113 rows above the 15-row bottom bar.
        if (this.currentScreen != 1 && this.currentScreen != 2 && this.currentScreen != 18) {
            ++this.animFrame2;
            // controlScheme acts as a latch, so banks 6 and 8 are allocated once until it is reset
            // to 0, never on screens 23 and 11.
            if (this.currentScreen != 23 && this.currentScreen != 11 && this.controlScheme == 0) {
                this.allocateBank(6);
                this.allocateBank(8);
                this.controlScheme = 1;
            }
            if (this.active == 0) {
                // In the opening phase, a screen with equippedItem 1 becomes interactive after ten
                // frames or at the first select press. The press is consumed so it does not also
                // choose a menu entry.
                if (this.equippedItem == 1 && (this.frameTick == 10 || (this.keyState2 & 0x10) != 0)) {
                    this.active = 1;
                    this.keyState2 = 0;
                }
            } else if (this.active == 2 && (this.frameTick == 5 || (this.keyState2 & 0x10) != 0)) {
                this.frameTick = 5;
                this.keyState2 = 0;
            }
            this.graphics.setClip(0, 0, 128, 113);
            this.graphics.setColor(0x339EED);
            this.graphics.fillRect(0, 0, 128, 113);
            // The listed screens clip from fontSpacing down, and the rest start 4 lower. With
            // fontSpacing 2 that is y 2, height 111, or y 6, height 107.
            if (this.currentScreen == 19 || this.currentScreen == 22 || this.currentScreen == 14 || this.currentScreen == 7 || this.currentScreen == 11 || this.currentScreen == 23) {
                this.graphics.setClip(0, this.fontSpacing, 128, 113 - this.fontSpacing);
                this.setViewport(0, this.fontSpacing, 128, 113 - this.fontSpacing);
            } else {
                this.graphics.setClip(0, 4 + this.fontSpacing, 128, 113 - (4 + this.fontSpacing));
                this.setViewport(0, 4 + this.fontSpacing, 128, 113 - (4 + this.fontSpacing));
            }
        } else {
            this.setTitles((StringBuffer)null, (StringBuffer)null);
        }
        // Screen 24 is only a detour. Screen 20 asks for it to get a fade between its pages, and
        // on arrival it is turned straight back into 20.
        if (this.currentScreen == 24) {
            this.nextScreen = 20;
            this.currentScreen = 20;
        }
        if (this.currentScreen == 1) {
            // autoRun counts the splash pages. Pages 0, 1 and 2 are drawn only when frameTick is
            // 0. At 3 the screen jumps to 11 without a fade, because both screen fields are set
            // together.
            if (this.autoRun == 3) {
                this.autoRun = 0;
                this.nextScreen = 11;
                this.currentScreen = 11;
            } else if (this.frameTick == 0 && this.active == 0) {
                this.setTitles((StringBuffer)null, (StringBuffer)null);
                this.graphics.setClip(0, 0, 128, 128);
                this.graphics.setColor(0x33AAFF);
                this.graphics.fillRect(0, 0, 128, 128);
                if (this.autoRun == 0) {
                    this.drawSprite(64, 56, 458752 + this.autoRun, this.graphics, this.directGraphics);
                } else if (this.autoRun == 1) {
                    this.drawSprite(64, 56, 458753, this.graphics, this.directGraphics);
                    this.drawSprite(64, 88, 458754, this.graphics, this.directGraphics);
                } else if (this.autoRun == 2) {
                    this.drawSprite(64, 29, 458755, this.graphics, this.directGraphics);
                    this.drawSprite(64, 64, 458756, this.graphics, this.directGraphics);
                    this.drawSprite(64, 96, 458757, this.graphics, this.directGraphics);
                }
            } else if (this.frameTick == 30) {
                ++this.autoRun;
                // frameTick is set to -1 so the increment at the end of the frame brings it to 0,
                // and the next page is drawn on the following frame. Each splash page therefore
                // stays 30 frames.
                this.frameTick = -1;
            }
        } else if (this.currentScreen == 2) {
            if (this.frameTick == 0 && this.active == 0) {
                this.activeMenuItems = this.hitY;
                this.unloadBank(7);
                this.loadSettings();
                this.clearImages();
                this.setTitles(this.getText(1), null);
                this.graphics.setClip(0, 0, 128, 113);
                this.setViewport(0, 0, 128, 113);
                this.graphics.setColor(0x33AAFF);
                this.graphics.fillRect(0, 0, 128, 113);
                if (this.controlScheme == 0) {
                    this.controlScheme = 1;
                } else {
                    this.distance = 56;
                }
                // flashCounter is zeroed at the end of every frame, so it is nonzero here only if
                // something set it since then.
                if (this.flashCounter == 0) {
                    this.lastEnemyId = 1;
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
            if (this.lastEnemyId == 1 && this.tick == 0) {
                this.enterScene(0);
                this.playSound(0, 0, this.difficulty, 1);
                this.lastEnemyId = 0;
            }
            if ((this.keyState2 & 0x10) != 0) {
                this.setSoundGain(0, 0);
                this.stopSound(0);
                this.nextScreen = 3;
            }
        } else if (this.currentScreen == 11) {
            this.baseY = 0;
            if (this.frameTick == 0 && this.active == 0) {
                this.musicCues[this.currentScreen] = this.currentPage;
                this.loadDefaultText();
                for (int i2 = 0; i2 < 5; ++i2) {
                    hints[i2] = new StringBuffer().append((Object)this.dialogLines[0][i2]);
                }
                // languageCode 8 means the last fade left screen 8. In that case back returns
                // there; otherwise a choice continues to screen 23.
                if (this.languageCode == 8) {
                    this.setTitles(this.getText(3), this.getText(4));
                } else {
                    this.setTitles(this.getText(3), null);
                }
            }
            if (this.active == 2) {
                this.setTitles((StringBuffer)null, (StringBuffer)null);
            }
            if (this.languageCode != 8) {
                this.graphics.setClip(0, 0, 128, 113);
                this.setViewport(0, 0, 128, 113);
                this.graphics.setColor(0x33AAFF);
                this.graphics.fillRect(0, 0, 128, 113);
            }
            n = this.scrollMenu(this.graphics, this.loadTable(15), 0, 5, 1, true, true);
            if ((this.keyState2 & 0x80) != 0 && this.languageCode == 8) {
                this.nextScreen = 8;
            } else if ((this.keyState2 & 0x10) != 0) {
                // Bit 0x80 is stripped from the result to get the page. Elsewhere a result with
                // bit 0x80 clear is treated as a confirmed choice.
                this.currentPage = (byte)(n & 0x7F);
                this.unloadText(1);
                this.setScreen(this.currentPage);
                if (this.languageCode == 8) {
                    this.nextScreen = 8;
                } else {
                    this.nextScreen = 23;
                }
                this.saveSettings();
            }
        } else if (this.currentScreen == 23) {
            this.graphics.setClip(0, 0, 128, 113);
            this.setViewport(0, 0, 128, 113);
            this.graphics.setColor(0x33AAFF);
            this.graphics.fillRect(0, 0, 128, 113);
            if (this.active == 1) {
                this.drawFrame(5, 0, 118, 19, 0);
                this.drawWrappedText(this.getText(65564), this.graphics, 64, 4, 17, 0, 0, 8, 11, 108, -1, 1, 0);
            }
            this.baseY = 0;
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
                this.musicCues[10] = this.difficulty;
            }
            if (this.active == 0) {
                // A difficulty above 0 preselects entry 1, otherwise entry 0, so values above 1
                // collapse to 1.
                if (this.difficulty > 0) {
                    this.menuSelection = 1;
                } else {
                    this.menuSelection = 0;
                }
            }
            n = this.scrollMenu(this.graphics, this.loadTable(12), 0, this.loadTable(12).length, 1, true, true);
            if ((n & 0x80) == 0) {
                this.difficulty = this.menuSelection;
                this.nextScreen = 2;
                this.saveSettings();
            }
        } else if (this.currentScreen == 3) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                for (int i3 = 0; i3 < 3; ++i3) {
                    if (this.loadInitials(i3) == 1) {
                        // Slot i fills charBufferB[3i] to [3i + 2]. For slot 2 that is indices 6,
                        // 7 and 8.
                        for (int j = i3 * 3; j < 3 * (1 + i3); ++j) {
                            this.charBufferB[j] = this.charBuffer[j - i3 * 3];
                        }
                    }
                }
                this.loadSettings();
            }
            n = this.scrollMenu(this.graphics, this.loadTable(0), 0, this.loadTable(0).length, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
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
        } else if (this.currentScreen == 13) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                for (int i4 = 0; i4 < 3; ++i4) {
                    hints[i4] = new StringBuffer();
                    for (int j = 0; j < 3; ++j) {
                        hints[i4].append(this.charBufferB[i4 * 3 + j]);
                    }
                }
            }
            n = this.scrollMenu(this.graphics, this.loadTable(15), 0, 3, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                this.nextScreen = 3;
            } else if (0 <= n && n < 3) {
                if (this.selectedSlot != n) {
                    this.selectedSlot = n;
                }
                this.loadSlot(this.selectedSlot);
                for (int i5 = 0; i5 < 3; ++i5) {
                    this.charBuffer[i5] = hints[this.selectedSlot].charAt(i5);
                }
                if (this.playerChoice == 0) {
                    this.pendingChoice = 4;
                    this.nextScreen = 16;
                } else {
                    this.keyRepeatDelay = 0;
                    this.nextScreen = 17;
                }
            }
        } else if (this.currentScreen == 14) {
            if (this.tick == 0) {
                this.setTitles(this.getText(3), null);
                this.allocateText(3);
                this.activeMenuItems = this.hitY;
            }
            // The progress update runs once per visit: only on the opening frame, and only while
            // flashCounter is 0.
            if (this.frameTick == 0 && this.active == 0 && this.flashCounter == 0) {
                // Progress after a finished level, with levelOffset at its initial 4. If soundFlag
                // is 11 and bgmEnabled is 10, only bgmEnabled moves to 11. Otherwise, when the two
                // are equal, both advance by one.
                if (this.soundFlag == 15 - this.levelOffset && this.bgmEnabled == 14 - this.levelOffset) {
                    ++this.bgmEnabled;
                } else if (this.bgmEnabled == this.soundFlag) {
                    ++this.soundFlag;
                    ++this.bgmEnabled;
                }
                if (this.powerFlags == 255 && this.soundFlag < 13 - this.levelOffset) {
                    ++this.soundFlag;
                    this.bgmEnabled = this.soundFlag;
                }
                this.gameStarted = 0;
                System.gc();
                if (this.bgmEnabled == 4 && this.soundFlag == 4 && this.platformState == 0) {
                    hints[0] = new StringBuffer().append((Object)this.getText(196608));
                    this.platformState = 1;
                } else if (this.bgmEnabled == 7 && this.soundFlag == 7 && this.platformState == 1) {
                    hints[0] = new StringBuffer().append((Object)this.getText(196609));
                    this.platformState = 2;
                } else if (this.bgmEnabled == 13 - this.levelOffset && this.soundFlag == 13 - this.levelOffset) {
                    // Reaching 13 - levelOffset with both counters needs powerFlags equal to 255
                    // (all eight low bits). Otherwise both drop back by one. With levelOffset 4,
                    // finishing at 8 and 8 raises both to 9, and without all flags this returns
                    // them to 8.
                    if (this.powerFlags == 255) {
                        hints[0] = new StringBuffer().append((Object)this.getText(196610));
                    } else {
                        hints[0] = new StringBuffer().append((Object)this.getText(196611));
                        --this.soundFlag;
                        --this.bgmEnabled;
                    }
                } else if (this.bgmEnabled == 15 - this.levelOffset && this.soundFlag == 15 - this.levelOffset) {
                    hints[0] = new StringBuffer().append((Object)this.getText(65574));
                } else {
                    hints[0] = new StringBuffer().append((Object)this.getText(65572));
                }
                hints[1] = new StringBuffer().append((Object)this.getText(65572));
                this.saveSlot();
            }
            this.scrollMenu(this.graphics, this.loadTable(15), 0, 1, 1, false, false);
            if ((this.keyState2 & 0x10) != 0) {
                this.pendingChoice = -1;
                this.unloadText(3);
                // Both counters at 15 - levelOffset (11 with the initial offset) lead to screen
                // 22. Anything else returns to level selection.
                if (this.soundFlag == 15 - this.levelOffset && this.bgmEnabled == 15 - this.levelOffset) {
                    this.nextScreen = 22;
                } else {
                    this.nextScreen = 19;
                }
            }
        } else if (this.currentScreen == 16) {
            if (this.frameTick == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                this.musicCues[this.currentScreen] = 0;
            }
            // hasNewRecord follows playerChoice on every frame.
            if (this.playerChoice == 1) {
                this.hasNewRecord = 1;
            } else {
                this.hasNewRecord = 0;
            }
            n = this.scrollMenu(this.graphics, this.loadTable(this.pendingChoice), 0, 2, 1, true, true);
            // Coming from screen 3, entry 1 sets running to 0, and entry 0 or -1 goes back. Coming
            // from screen 13, entry 0 continues and entry 1 opens name entry.
            if (this.languageCode == 3) {
                if (n == 1) {
                    this.midlet.runState = 0;
                } else if (n == 0 || n == -1) {
                    this.nextScreen = 3;
                }
            } else if (this.languageCode == 13) {
                if ((this.keyState2 & 0x80) != 0) {
                    this.nextScreen = 13;
                }
                if (n == 0) {
                    if (this.hasNewRecord == 1) {
                        this.nextScreen = 20;
                    } else {
                        this.nextScreen = 19;
                    }
                } else if (n == 1) {
                    this.playerChoice = 1;
                    this.keyRepeatDelay = 0;
                    this.nextScreen = 17;
                }
            }
        } else if (this.currentScreen == 17) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
            }
            n = this.handleTextInput(this.charBuffer, 3);
            if (n == 1) {
                for (int i6 = 0; i6 < 3; ++i6) {
                    this.charBuffer[i6] = this.editBuffer.charAt(i6);
                    this.charBufferB[i6 + this.selectedSlot * 3] = this.editBuffer.charAt(i6);
                }
                if (this.playerChoice == 1) {
                    this.hasNewRecord = 1;
                    this.resetSlot();
                    this.nextScreen = 20;
                } else {
                    this.hasNewRecord = 0;
                    this.nextScreen = 19;
                }
                this.saveSlot();
            } else if (n == -1) {
                this.nextScreen = 13;
            } else if ((n & 0x80) == 0) {
                hints[0] = this.editBuffer;
                this.createItemImage(this.graphics, 65575, 0, 56, 1, 118);
                this.equippedItem = 1;
            }
            this.drawItem(0, false, false, true);
            // (frameTick & 2) makes the cursor box blink: two frames shown, two hidden.
            if (this.active == 1 && (this.frameTick & 2) == 2) {
                debugFont = Font.getFont(0, 0, 8);
                n = debugFont.stringWidth(this.editBuffer.toString()) + 0 * this.editBuffer.length();
                // The cursor box starts after the text in front of the cursor, shifted by half the
                // spare width. The "0 *" terms add nothing. Example: countdowns[0] 118, text 30,
                // prefix 12, itemOffsets[0] 5 give 1 + 12 + 44 + 5 - 1 = 61.
                int n2 = 1 + debugFont.stringWidth(this.editBuffer.toString().substring(0, this.cursorPos)) + 0 * this.cursorPos;
                n2 += (this.countdowns[0] - n >> 1) + this.itemOffsets[0] - 1;
                this.graphics.setColor(-1);
                // substring(cursorPos, cursorPos + 1) requires cursorPos to be less than the
                // editBuffer length.
                this.graphics.drawRect(n2, 56, debugFont.stringWidth(this.editBuffer.toString().substring(this.cursorPos, this.cursorPos + 1)) + 0 * (this.cursorPos + 1) + 2, this.countdowns[1] - 2);
            }
        } else if (this.currentScreen == 18) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
                this.activeMenuItems = this.hitY;
                this.menuSelection = 0;
                if (this.gameStarted == 1) {
                    this.updateGame();
                }
                this.menuScrollY = 0;
            }
            if (this.cursorMode == 0) {
                if (this.collectedKind != 0) {
                    if (this.frameTick == 0 && this.active == 0) {
                        this.active = 1;
                        // The first call gets no Graphics, and its result plus 18 sizes the frame
                        // height. The second call draws the same text.
                        this.drawFrame(5, 16, 118, 14 + (this.drawWrappedText(this.getText(this.menuBase + (this.collectedKind - 1)), null, 64, 0, 17, 0, 0, 8, 11, 108, -1, 0, 0) + 4), 1);
                        this.drawWrappedText(this.getText(this.menuBase + (this.collectedKind - 1)), this.graphics, 64, 26, 17, 0, 0, 8, 11, 108, -16777216, 0, 0);
                    }
                    if ((this.keyState2 & 0x10) != 0) {
                        this.active = 2;
                        this.collectedKind = 0;
                        this.activeMenuItems = this.columnIndex;
                        this.resetKeys();
                        // Going back to gameplay sets both screen fields, so there is no fade.
                        this.nextScreen = 0;
                        this.currentScreen = 0;
                    }
                } else {
                    n = this.drawOptionMenu(this.graphics, this.loadTable(13));
                    if (n == 0) {
                        this.setTitles(null, this.getText(0));
                        this.activeMenuItems = this.columnIndex;
                        this.resetKeys();
                        this.nextScreen = 0;
                        this.currentScreen = 0;
                    } else if (n == 1) {
                        this.gameStarted = 0;
                        this.releaseLevel();
                        // The slot is loaded again before level selection.
                        this.loadSlot(this.selectedSlot);
                        this.nextScreen = 19;
                        this.currentScreen = 19;
                    }
                }
            } else if (this.drawOptionMenu(this.graphics, this.loadTable(14)) == 0) {
                this.gameStarted = 0;
                this.releaseLevel();
                this.loadSlot(this.selectedSlot);
                this.nextScreen = 19;
                this.currentScreen = 19;
            }
        } else if (this.currentScreen == 19) {
            int n3 = -1;
            this.highlightIndex = 0;
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                this.activeMenuItems = this.hitY;
                if (this.controlScheme == 1) {
                }
                this.menuSelection = this.bgmEnabled - 1;
                this.equippedItem = 1;
                this.gameStarted = 0;
                this.languageIndex = 0;
                if (this.bgmEnabled > 1) {
                    this.menuSelection = this.bgmEnabled - 1;
                }
            }
            if (this.active == 1) {
                if ((this.keyState2 & 0x80) != 0) {
                    this.nextScreen = 13;
                } else if ((this.keyState2 & 1) != 0) {
                    --this.menuSelection;
                } else if ((this.keyState2 & 2) != 0) {
                    ++this.menuSelection;
                } else if ((this.keyState2 & 0x10) != 0) {
                    // Only entries up to soundFlag can be started. With soundFlag 3 that is
                    // indices 0 to 2. A locked entry shows screen 21 with message 0.
                    if (this.menuSelection + 1 <= this.soundFlag) {
                        this.bgmEnabled = (byte)this.menuSelection;
                        ++this.bgmEnabled;
                        // bgmEnabled from 5 through 10 sets arrowStyle 3; every other value sets
                        // 1.
                        if (this.bgmEnabled >= 5 && this.bgmEnabled < 11) {
                            this.arrowStyle = 3;
                        } else {
                            this.arrowStyle = 1;
                        }
                        // Both screen fields are set so gameplay starts without a fade.
                        // controlScheme is reset so banks 6 and 8 are allocated again on a later
                        // menu frame.
                        this.nextScreen = 0;
                        this.currentScreen = 0;
                        this.controlScheme = 0;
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
            if (this.active != 2) {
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
                if (this.frameTick == 0 && this.active == 0 || this.lastSelection != this.menuSelection) {
                    hints[0] = new StringBuffer().append(this.menuSelection + 1);
                    this.createItemImage(this.graphics, 65544 + n, 0, 8, 1, 118);
                }
                this.drawItem(0, false, false, false);
                this.hitBoxes[1] = this.itemOffsets[1];
                this.drawFrame(this.hitBoxes[0], 15, this.backgroundImages[0].getWidth(), 82, 0);
                // The constant terms sum to 61, and hitBoxes[1] was just set equal to
                // itemOffsets[1], so y comes out as 61.
                this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]), this.hitBoxes[1] - this.itemOffsets[1] + 0 + 0 + 56 - 41 + 21 + 20 + 5, 524292, this.graphics, this.directGraphics);
                if (this.active == 1) {
                    this.drawWrappedText(this.getText(65547), this.graphics, 64, 25, 17, 0, 0, 8, 22, 120, -1, 1, 0);
                }
                // Arrows are hidden at the ends of the range: the left one at 0, the right one at
                // 9.
                if (this.menuSelection != 0) {
                    this.drawSprite(this.hitBoxes[0] + 4 + (this.animFrame2 & 3), 20 + this.menuScrollY, 524290, this.graphics, this.directGraphics);
                }
                if (this.menuSelection != 9) {
                    this.drawSprite(this.hitBoxes[0] + this.backgroundImages[0].getWidth() - 4 - 15 - (this.animFrame2 & 3), 20 + this.menuScrollY, 524291, this.graphics, this.directGraphics);
                }
                n3 = 0;
                int n4 = 0;
                if (n == 0) {
                    n3 = -25;
                    n4 = -10;
                } else if (n == 1) {
                    n3 = 5;
                    n4 = -4;
                } else if (n == 2) {
                    n3 = 12;
                    n4 = -9;
                }
                if (this.menuSelection + 1 > this.soundFlag) {
                    this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]) + n3, 66 + n4, 524294, this.graphics, this.directGraphics);
                } else {
                    this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]) + n3, 66 + n4, 524293, this.graphics, this.directGraphics);
                }
                // powerFlags holds one bit per entry. Entries from 8 upward get no marker when
                // their bit is clear.
                if ((this.powerFlags & 1 << this.menuSelection) != 0) {
                    this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]) + 16, 67, 524295, this.graphics, this.directGraphics);
                } else if (this.menuSelection < 8) {
                    this.drawSprite(64 + (this.hitBoxes[0] - this.itemOffsets[0]) + 16, 67, 524296, this.graphics, this.directGraphics);
                }
            }
        } else if (this.currentScreen == 20) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
                this.itemOffsets[0] = this.hitBoxes[0] = 5;
                this.unloadText(1);
                this.allocateText(4);
                this.menuScrollY = 0;
            }
            this.musicCues[this.currentScreen] = -1;
            if (this.keyRepeatDelay == 0) {
                this.scrollMenu(this.graphics, this.loadTable(6), 0, 1, 1, false, true);
            } else if (this.keyRepeatDelay == 1) {
                this.scrollMenu(this.graphics, this.loadTable(7), 0, 1, 1, false, true);
            } else if (this.keyRepeatDelay == 2) {
                this.scrollMenu(this.graphics, this.loadTable(8), 0, 1, 1, false, true);
            }
            if (this.active == 1 && (this.keyState2 & 0x10) != 0) {
                if (this.keyRepeatDelay != 2) {
                    ++this.keyRepeatDelay;
                    // Asking for 24 rather than 20 makes nextScreen differ from currentScreen,
                    // which starts the fade between pages.
                    this.nextScreen = 24;
                } else {
                    this.unloadText(4);
                    this.allocateText(1);
                    this.nextScreen = 19;
                }
            }
        } else if (this.currentScreen == 21) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
            }
            this.scrollMenu(this.graphics, this.loadTable(5), this.pendingChoice, 1, 1, false, true);
            if ((this.keyState2 & 0x10) != 0) {
                if (this.pendingChoice == 3) {
                    this.nextScreen = 22;
                } else {
                    this.nextScreen = 19;
                }
            }
        } else if (this.currentScreen == 22) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), null);
            }
            this.drawFrame(35, 36, 59, 51, 0);
            this.drawSprite(64, 61, 524289, this.graphics, this.directGraphics);
            if ((this.keyState2 & 0x10) != 0) {
                this.nextScreen = 2;
            }
        } else if (this.currentScreen == 8) {
            this.baseY = 8;
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
            }
            n = this.scrollMenu(this.graphics, this.loadTable(2), 0, this.loadTable(2).length, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                this.nextScreen = 3;
            } else if (n == 0) {
                this.nextScreen = 11;
            } else if (n == 1) {
                this.nextScreen = 10;
            } else if (n == 2) {
                this.nextScreen = 4;
            }
        } else if (this.currentScreen == 6) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
            }
            n = this.scrollMenu(this.graphics, this.loadTable(1), 0, this.loadTable(1).length, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                this.nextScreen = 3;
            } else if ((n & 0x80) == 0) {
                // Entry k chooses table 9 + k for screen 7. Entry 2 gives 11, the same table
                // screen 4 sets.
                this.eventTimer = 9 + (n & 0x7F);
                this.nextScreen = 7;
            }
        } else if (this.currentScreen == 10) {
            if (this.frameTick == 0 && this.active == 0) {
                this.setTitles(this.getText(3), this.getText(4));
                this.musicCues[10] = this.difficulty;
            }
            n = this.scrollMenu(this.graphics, this.loadTable(12), 0, this.loadTable(12).length, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                this.nextScreen = 8;
            } else if ((n & 0x80) == 0) {
                this.difficulty = this.menuSelection;
                this.nextScreen = 8;
                this.saveSettings();
            }
        } else if (this.currentScreen == 7 || this.currentScreen == 4) {
            if (this.frameTick == 0 && this.active == 0) {
                if (this.currentScreen == 4) {
                    this.eventTimer = 11;
                }
                this.setTitles(null, this.getText(4));
            }
            this.musicCues[this.currentScreen] = -1;
            this.scrollMenu(this.graphics, this.loadTable(this.eventTimer), 0, 1, 1, true, true);
            if ((this.keyState2 & 0x80) != 0) {
                if (this.currentScreen == 4) {
                    this.nextScreen = 8;
                } else {
                    this.nextScreen = 6;
                }
            }
        }
        // A pending switch runs as a fade. While active is 2, menuScrollY halves each frame, and
        // the switch happens on the frame where frameTick reads 5. A request made with frameTick
        // set to 0 therefore switches on the sixth frame after it, unless select skips ahead (see
        // the check near the top of this method).
        if (this.currentScreen != 1 && this.currentScreen != 2 && this.active == 2) {
            this.menuScrollY >>= 1;
            if (this.frameTick == 5) {
                this.menuScrollY = 0;
                this.equippedItem = 0;
                // languageCode receives the id of the screen being left. Screens 11 and 16 read it
                // to decide where to go back to, and the first-tick check above reads it too.
                this.languageCode = this.currentScreen;
                this.currentScreen = this.nextScreen;
                this.frameTick = 0;
                this.active = 0;
                this.bossPhase = 0;
            }
        }
        // The bottom bar is painted only on a frame where frameTick is 0. Anchor 24 is RIGHT|TOP
        // and 20 is LEFT|TOP.
        if ((this.titlebarText != null || this.footerText != null) && this.frameTick == 0) {
            if (this.titlebarText != null || this.footerText != null) {
                this.graphics.setColor(-1);
                this.graphics.setClip(0, 113, 128, 128);
                this.graphics.fillRect(0, 113, 128, 15);
                this.graphics.setColor(0);
                debugFont = Font.getFont(0, 0, 8);
                this.graphics.setFont(debugFont);
            }
            if (this.titlebarText != null) {
                this.graphics.drawString(this.titlebarText.toString(), 126, 115, 24);
            }
            if (this.footerText != null) {
                this.graphics.drawString(this.footerText.toString(), 2, 115, 20);
            }
        }
        ++this.frameTick;
        this.flashCounter = 0;
        // Entering screen 0 resets the menu drawing to full screen and clears sound, titles and
        // images. tick is set to -1 unless the last screen left was 5.
        if (this.currentScreen == 0) {
            this.graphics.setClip(0, 0, 128, 128);
            this.setViewport(0, 0, 128, 128);
            this.stopSound(0);
            this.setTitles((StringBuffer)null, (StringBuffer)null);
            this.clearImages();
            if (this.languageCode != 5) {
                this.bgmVolume = 0;
                this.tick = -1;
            }
        } else if (this.nextScreen != this.currentScreen) {
            // Leaving screen 2 switches at once, with no fade and without storing menuSelection.
            if (this.currentScreen != 2) {
                // The selection is stored under the id of the screen being left. musicCues
                // therefore needs an entry for every screen id handled here, up to 23.
                this.musicCues[this.currentScreen] = this.menuSelection;
                if (this.active != 2) {
                    this.active = 2;
                    this.frameTick = 0;
                }
            } else {
                this.equippedItem = 0;
                this.currentScreen = this.nextScreen;
                this.frameTick = 0;
                this.active = 0;
                this.bossPhase = 0;
            }
        } else if (this.menuSelection != this.lastSelection) {
            this.lastSelection = this.menuSelection;
        }
    }
}
