package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {

    // Time the last frame took to paint
    public long frameTime;

    // Minimum time a frame lasts
    public long frameDelay;

    // Time the current frame started
    public long frameStart;

    public boolean flag1 = false;
    public StringBuffer secondaryTitle = null;
    public StringBuffer primaryTitle = null;
    public int intValue1 = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int intValue2 = 0;
    public int intValue3 = 0;
    public int intValue4 = 1;

    // Index of the loaded sound bank, -1 if none
    public byte currentSoundBank;
    public byte byteValue1 = 0;
    public byte soundBankCount;

    // Little-endian offsets per bank; at each offset a count followed by the sound indices
    public byte[] soundBankTable;
    public byte byteValue2;
    public byte[] byteTable1;
    public StringBuffer[] texts;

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
    public static StringBuffer[] insertTexts;
    public int intValue5;
    public int intValue6;
    public int intValue7;
    public int intValue8;
    public int[] intTable1;
    public int[] intTable2;
    public int intValue9;
    public int intValue10;
    public int intValue11;
    public int intValue12;
    public int intValue13;
    public int intValue14;
    public int[] intTable3;
    public int[] intTable4;
    public int[] intTable5;
    public int[] intTable6;
    public Random random1;
    public Random random2;
    public int[] intTable7;
    public int[] intTable8;
    public int[] intTable9;
    public int[] intTable10;
    public int[] intTable11;
    public int[] intTable12;
    public int[] intTable13;
    public Image[] images1;
    public int intValue15;
    public int intValue16;
    public int intValue17;
    public int intValue18;
    public int intValue19;
    public int intValue20;
    public int intValue21;
    public int intValue22;
    public int intValue23;
    public int intValue24;
    public int intValue25;
    public int intValue26;
    public int intValue27;
    public int intValue28;
    public int intValue29;
    public byte[] byteTable2;
    public byte[] byteTable3;
    public byte[] byteTable4;
    public int intValue30;
    public int intValue31;
    public int intValue32;
    public int intValue33;
    public byte[] byteTable5;
    public short[] shortTable1;
    public short[] shortTable2;
    public short[] shortTable3;
    public int intValue34;
    public int intValue35 = 80;
    public byte byteValue3;
    public int[] intTable14;
    public byte[] byteTable6;
    public byte byteValue4;
    public byte byteValue5;
    public byte byteValue6;
    public byte byteValue7;
    public byte byteValue8;
    public byte byteValue9;
    public byte byteValue10;
    public byte byteValue11;
    public int intValue36;
    public byte byteValue12;
    public short shortValue1;
    public short shortValue2;
    public short shortValue3;
    public short shortValue4;
    public byte[] byteTable7;
    public byte[] byteTable8;
    public short[] shortTable4;
    public byte[] byteTable9;
    public byte[] byteTable10;
    public byte byteValue13;
    public byte byteValue14;
    public byte byteValue15;
    public byte byteValue16;
    public byte byteValue17;
    public byte byteValue18;
    public byte byteValue19;
    public byte byteValue20;
    public byte byteValue21;
    public byte byteValue22;
    public int intValue37;
    public byte byteValue23;
    public short shortValue5;
    public short shortValue6;
    public byte byteValue24;
    public byte byteValue25;
    public int[] intTable15;
    public short[] shortTable5;
    public short[] shortTable6;
    public short[] shortTable7;
    public short[] shortTable8;
    public short[] shortTable9;
    public short[] shortTable10;
    public short[] shortTable11;
    public short shortValue7;
    public byte[] byteTable11;
    public byte byteValue26;
    public byte byteValue27;
    public int intValue38;
    public byte byteValue28;
    public byte byteValue29;
    public byte byteValue30;
    public byte byteValue31;
    public byte byteValue32;
    public byte byteValue33;
    public byte byteValue34;
    public byte byteValue35;
    public byte byteValue36;
    public byte byteValue37;
    public byte byteValue38;
    public byte byteValue39;
    public byte byteValue40;
    public byte byteValue41;
    public int intValue39;
    public int intValue40;
    public int intValue41;
    public int intValue42;
    public int intValue43;
    public int intValue44;
    public int intValue45;
    public int intValue46;
    public int intValue47;
    public int intValue48;
    public int intValue49;
    public int intValue50;
    public int intValue51;
    public int intValue52;
    public byte byteValue42 = -1;
    public byte byteValue43 = 0;
    public byte byteValue44 = 0;
    public byte byteValue45;
    public byte byteValue46;
    public byte byteValue47;
    public byte byteValue48;
    public int intValue53;
    public int intValue54;
    public int intValue55;
    public int intValue56;
    public int intValue57;
    public int intValue58;
    public short shortValue8;
    public byte byteValue49;
    public byte byteValue50;
    public byte byteValue51;
    public byte byteValue52;
    public byte byteValue53;
    public int intValue59;
    public int intValue60;
    public int intValue61;
    public int intValue62;
    public int intValue63 = 0;
    public int intValue64 = 64;
    public int intValue65 = 150;
    public byte byteValue54 = 1;
    public byte byteValue55 = 1;
    public byte byteValue56;
    public byte byteValue57;
    public byte byteValue58 = 0;
    public int intValue66 = 0;
    public byte[] byteTable12;
    public short[][] shortGrid1;
    public short[][] shortGrid2;
    public short[][] shortGrid3;
    public short[][] shortGrid4;
    public short[][] shortGrid5;
    public short[][] shortGrid6;
    public Image[] images2;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int intValue67 = 0;
    public byte currentScreen;
    public byte[] byteTable13;
    public StringBuffer[][] textGrid;
    public int intValue68 = 0;
    public int[][] intGrid;
    public int intValue69 = 0;
    public byte byteValue59 = 0;
    public byte byteValue60 = 0;
    public byte byteValue61 = 0;
    public int intValue70 = 2;
    public int intValue71 = 0;
    public int intValue72;
    public int intValue73;
    public byte byteValue62 = 0;
    public int[] intTable16 = {458752, 458753, 458754};
    public int intValue74 = 0;
    public int intValue75;
    public char[] chars1;
    public char[] chars2;
    public int intValue76;
    public byte byteValue63 = 1;
    public byte byteValue64 = 4;
    public int intValue77 = 0;
    public byte byteValue65 = 1;
    public byte byteValue66 = 0;
    public byte byteValue67 = 1;
    public byte byteValue68;
    public byte byteValue69 = 0;
    public byte byteValue70 = 0;
    public byte byteValue71 = 0;
    public int intValue78 = 0;
    public int intValue79 = 0;
    public int intValue80;
    public StringBuffer textBuffer;
    public int intValue81;
    public int intValue82;
    public int[] intTable17;
    public int intValue83 = 1;
    public int intValue84 = 1;
    public int intValue85 = 0;
    public int intValue86 = 0;
    public int[] intTable18;
    public int[] intTable19;
    public Image[] images3;
    public int[] intTable20;
    public int[] intTable21;
    public int intValue87;
    public int intValue88;
    public int intValue89 = 0;
    public int intValue90 = -1;
    public int intValue91 = -1;
    public int intValue92 = -1;
    public int intValue93 = 0;
    public int intValue94 = 0;
    public byte byteValue72;
    public int intValue95;
    private GameMidlet midlet;
    public boolean flag2 = false;

    /**
     * Paints a frame, then waits on this object for whatever remains of frameDelay. When the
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
                if (this.frameTime < this.frameDelay) {
                    try {
                        synchronized(this) {
                            this.wait(this.frameDelay - this.frameTime);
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
        this.primaryTitle = primaryTitle;
        this.secondaryTitle = secondaryTitle;
    }

    public void setScreen(final int n) {
        if (currentScreen != n) {
            // The texts are released while currentScreen still names the old screen, and reloaded
            // after it changes. Choosing the same screen keeps the loaded texts.
            this.releaseTexts();
            currentScreen = (byte)n;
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
        int offset = soundBankTable[currentSoundBank << 1] + (soundBankTable[(currentSoundBank << 1) + 1] << 8);
        return soundBankTable[offset];
    }

    public boolean loadNextSound() {
        if (currentSoundBank == -1) {
            return true;
        }
        int offset = soundBankTable[currentSoundBank << 1] + (soundBankTable[(currentSoundBank << 1) + 1] << 8);

        // Sounds load one per call so a loading screen can keep painting. If a read fails,
        // loadedSoundCount does not advance, and the same sound is tried again on the next call.
        byte soundIndex = soundBankTable[offset + 1 + loadedSoundCount];
        try {
            // A new stream is opened for every sound because the offset in soundOffsets is counted
            // from the start of the resource.
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("S0");

            resourceAsStream.skip(soundOffsets[soundIndex << 1]);
            this.readSound(soundIndex, resourceAsStream, soundOffsets[1 + (soundIndex << 1)]);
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
        int offset = soundBankTable[scene << 1] + (soundBankTable[(scene << 1) + 1] << 8);
        try {
            // If a sound fails to load, the remaining sounds in the bank are skipped, but the bank
            // is still marked current.
            for (int count = soundBankTable[offset++]; count > 0; --count) {
                final byte soundIndex = soundBankTable[offset++];
                final InputStream resourceAsStream = this.getClass().getResourceAsStream("S0");
                resourceAsStream.skip(soundOffsets[soundIndex << 1]);
                this.readSound(soundIndex, resourceAsStream, soundOffsets[1 + (soundIndex << 1)]);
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
        for (int offset = soundBankTable[currentSoundBank << 1] + (soundBankTable[(currentSoundBank << 1) + 1] << 8), count = soundBankTable[offset++], i = 0; i < count; ++i) {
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
            inputStream.read(this.soundData[n], 0, length);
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
            }
            // A volume of 1 gives a gain of 255.
            this.sound.setGain(volume * 255);
            this.sound.play(loops);
        }
        this.currentSound = n;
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

    // "@" forces a line break, "&N" inserts insertTexts[N - 1].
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
                for (digit = 1; digit < word.length(); ++digit) {
                    textIndex = 10 * textIndex + (word.charAt(digit) - 48);
                }
                // N counts from 1, so "&1" inserts insertTexts[0].
                final String inserted = insertTexts[textIndex - 1].toString();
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
}
