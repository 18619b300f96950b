/*
 * Tests the canvas's low-level rules by calling its methods directly on offscreen canvases from
 * GameHarness, with no host and no frame timing involved. Each test checks one rule: the key
 * queue, raw key codes to actions, settings and slot records round-tripped through the record
 * stores, and how sound banks and sound bytes are read.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
 * The rules the menus and play rest on: key queue, key mapping, settings and slot records, sound
 * banks.
 */
public class KeysAndRecordsTest {

    @Test
    public void pressAndReleaseInOneFrameIsStillSeenAsAPress() throws Exception {
        // advanceKeyQueue is called by hand, one call per frame; the press reaches newKeys on the
        // second call, and by the third the release has drained the queue.
        GameCanvas c = GameHarness.offscreenCanvas();
        c.keyPressed(-5);
        c.keyReleased(-5);
        c.advanceKeyQueue();
        c.advanceKeyQueue();
        assertEquals(0x10, c.newKeys & 0x10);
        c.advanceKeyQueue();
        assertEquals(0, c.keyQueueMask);
    }

    @Test
    public void keyQueueKeepsEveryPressAcrossTheRingWrap() throws Exception {
        GameCanvas c = GameHarness.offscreenCanvas();
        int seen = 0;
        // Each round queues two events (press and release of Up or Down) and advances twice; Up
        // shows as newKeys bit 4 and Down as bit 8.
        for (int i = 0; i < 12; i++) {
            c.keyPressed(i % 2 == 0 ? -1 : -2);
            c.keyReleased(i % 2 == 0 ? -1 : -2);
            for (int f = 0; f < 2; f++) {
                c.advanceKeyQueue();
                if ((c.newKeys & (i % 2 == 0 ? 4 : 8)) != 0) {
                    seen++;
                }
            }
        }
        // 24 events went through the 16 slots of the ring, one press seen per key press
        assertEquals(12, seen);
        // 24 writes taken modulo 16 leave the write index at 8.
        assertEquals(24 & 0xF, c.keyQueueWrite);
    }

    @Test
    public void keyToActionMapsRawCodesAndFallsBackTo34() throws Exception {
        GameCanvas c = GameHarness.offscreenCanvas();
        // Digits, star and pound map to 5, 10 and 11, and codes -1..-7 map to 18..21, 17, 15 and
        // 16; any other code, here -8, gets 34.
        assertEquals(5, c.keyToAction(Canvas.KEY_NUM5));
        assertEquals(10, c.keyToAction(Canvas.KEY_STAR));
        assertEquals(11, c.keyToAction(Canvas.KEY_POUND));
        assertEquals(18, c.keyToAction(-1));
        assertEquals(19, c.keyToAction(-2));
        assertEquals(20, c.keyToAction(-3));
        assertEquals(21, c.keyToAction(-4));
        assertEquals(17, c.keyToAction(-5));
        assertEquals(15, c.keyToAction(-6));
        assertEquals(16, c.keyToAction(-7));
        assertEquals(34, c.keyToAction(-8));
        // the menu table maps the left soft key to select and the right one to back
        assertEquals(0x10, c.menuKeyMap[c.keyToAction(-6)] & 0x10);
        assertEquals(0x80, c.menuKeyMap[c.keyToAction(-7)] & 0x80);
    }

    @Test
    public void settingsRecordIsSavedAndLoadedBack() throws Exception {
        GameCanvas fresh = GameHarness.offscreenCanvas();
        // A fresh store has no S0 record, and without one sound starts on.
        assertNull(GameCanvas.loadRecord("S0", 0));
        assertEquals(1, fresh.soundOn);

        fresh.soundOn = 0;
        fresh.languageChoice = 3;
        // offscreenCanvas runs loadResources, so the second canvas is expected to read back what
        // saveSettings just wrote.
        fresh.saveSettings();
        GameCanvas again = GameHarness.offscreenCanvas();
        assertEquals(0, again.soundOn);
        assertEquals(3, again.languageChoice);
    }

    @Test
    public void slotRecordIsSavedAndAMissingSlotFallsBackToDefaults() throws Exception {
        GameCanvas c = GameHarness.offscreenCanvas();
        // 300 and 0x1FF do not fit in a byte, so the pickupFlags and powerItemFlags values must
        // survive the record whole.
        c.initials[0] = 'B';
        c.initials[1] = 'E';
        c.initials[2] = 'N';
        c.lives = 5;
        c.levelNumber = 7;
        c.maxLevel = 8;
        c.playerForm = 2;
        c.pickupFlags = 300;
        c.powerItemFlags = 0x1FF;
        c.selectedSlot = 1;
        c.saveSlot();

        GameCanvas other = GameHarness.offscreenCanvas();
        other.loadSlot(1);
        assertEquals(5, other.lives);
        assertEquals(7, other.levelNumber);
        assertEquals(8, other.maxLevel);
        assertEquals(2, other.playerForm);
        assertEquals(300, other.pickupFlags);
        assertEquals(0x1FF, other.powerItemFlags);
        // A loaded slot gives playerChoice 0; the missing slot 2 below gives 1, with lives 2,
        // level 1 and initials AAA.
        assertEquals(0, other.playerChoice);
        other.loadInitials(1);
        assertEquals("BEN", new String(other.initials));

        other.loadSlot(2);
        assertEquals(2, other.lives);
        assertEquals(1, other.levelNumber);
        assertEquals(1, other.maxLevel);
        assertEquals(1, other.playerChoice);
        other.loadInitials(2);
        assertEquals("AAA", new String(other.initials));
    }

    @Test
    public void soundBanksReadTheirOffsetUnsignedAndSoundsPlayWhatWasRead() throws Exception {
        GameCanvas c = GameHarness.offscreenCanvas();
        // bank 0 starts at offset 0x80, a low byte with its top bit set
        byte[] table = new byte[0x83];
        // As a signed byte 0x80 is -128; the count 2 stored at 0x80 is found only if the offset is
        // read as 128.
        table[0] = (byte) 0x80;
        table[0x80] = 2;
        table[0x82] = 1;
        c.soundBankTable = table;
        c.currentSoundBank = 0;
        assertEquals(2, c.getSoundCount());

        // a stream that hands over one byte a read still fills the whole sound
        c.releaseSound(0);
        // This stream returns one byte per call, so readSound must keep reading until all 4 bytes
        // are in.
        c.readSound(0, new ByteArrayInputStream(new byte[] {1, 2, 3, 4}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }, 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, c.soundData[0]);

        // a sound first asked for at volume 0 is the one that plays when asked for again
        c.releaseSound(1);
        c.readSound(1, new ByteArrayInputStream(new byte[] {9}), 1);
        c.playSound(0, 0, 1, 1);
        c.playSound(1, 0, 0, 1);
        c.playSound(1, 0, 1, 1);
        Field data = Sound.class.getDeclaredField("data");
        data.setAccessible(true);
        assertSame(c.soundData[1], data.get(c.sound));
    }
}
