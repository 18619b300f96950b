/*
 * Drives the menus through the emulator host, the way a user would: keys are pressed, then each
 * step waits on screenId, drawnScreen and menuPhase before it checks texts, cursors and the record
 * stores. choose steps the cursor one entry at a time and selects. text turns a text id into a
 * String. runLoop finds the thread running GameCanvas.run, so the exit test can see it end. The
 * live canvas is kept in the static field c, which the first test sets.
 */
package game;

import static game.GameHarness.waitReady;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DirectUtils;

/**
 * The menu jobs, walked in order on the live canvas of one MIDlet (one first-run start): keys go
 * through the host, record stores are read back. Each test starts where the one before ended.
 * The last two tests check the rules the menus rest on, on a canvas of their own, after the
 * MIDlet has ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * Raw key codes as the host delivers them, the same codes keyToAction maps.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

    static GameCanvas c;

    /** Moves the menu cursor to the entry, then selects it. */
    static void choose(int entry) throws Exception {
        // At most six steps, enough for any menu here; each step waits for the cursor to move
        // before the next press, so a press still in the queue is not counted twice.
        for (int i = 0; i < 6 && c.menuSelection != entry; i++) {
            final int next = c.menuSelection + (c.menuSelection < entry ? 1 : -1);
            GameHarness.press(next > c.menuSelection ? DOWN : UP);
            GameHarness.waitFor("cursor on " + next, () -> c.menuSelection == next);
        }
        GameHarness.press(SELECT);
    }

    static String text(int id) {
        return c.getText(id).toString();
    }

    /**
     * Scans every live thread's stack for a frame in GameCanvas.run; returns null once the loop
     * thread has ended.
     */
    static Thread runLoop() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("game.GameCanvas") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void test01StartLoadsThenThreeSplashPagesThenLanguageMenu() throws Exception {
        // First run in a fresh JVM: the in-memory store starts empty, and screen 1 is the loading
        // and splash screen.
        c = GameHarness.start();
        assertNull("first run: no settings yet", GameCanvas.loadRecord("S0", 0));
        Set<Integer> pages = new TreeSet<Integer>();
        for (long end = System.currentTimeMillis() + 20000; c.screenId == 1 && System.currentTimeMillis() < end; ) {
            // Splash pages count only once all three load stages are done, so pages drawn while
            // loading do not count.
            if (c.loadStageBits == 7) {
                pages.add((int) c.splashPage);
            }
            Thread.sleep(5);
        }
        // loading done: sounds, banks and texts stages all set, the bar full
        assertEquals(7, c.loadStageBits);
        // The bar advanced once per sound, bank and text file loaded.
        assertEquals(c.getSoundCount() + c.getBankCount() + c.getTextFileCount(), c.loadBarCursor);
        // pages 0, 1, 2 (3 is the count at the switch to the language menu)
        assertTrue("splash pages seen: " + pages, pages.containsAll(Arrays.asList(0, 1, 2)));
        assertTrue("splash pages seen: " + pages, Arrays.asList(0, 1, 2, 3).containsAll(pages));
        // Screen 11 is the language menu, reached on a first run because no settings exist.
        waitReady(11);
    }

    @Test
    public void test02LanguageChoiceSwitchesTextsAndIsSaved() throws Exception {
        waitReady(11);
        String[] names = {"English", "Fran\u00e7ais", "Deutsch", "Espa\u00f1ol", "Italiano"};
        for (int i = 0; i < 5; i++) {
            // The first five hints hold the language names, in the order of the menu entries.
            assertEquals(names[i], GameCanvas.hints[i].toString());
        }
        assertEquals(0, c.menuSelection);
        assertEquals("Select", c.softkeyLeftText.toString());
        // Picking entry 2 switches both language fields and reloads the texts, as the German soft
        // key and question show.
        choose(2);
        waitReady(23);
        assertEquals(2, c.languageChoice);
        assertEquals(2, c.language);
        assertEquals("W\u00e4hlen", c.softkeyLeftText.toString());
        assertEquals("Mit Ton spielen?", text(0x1001C));
        // The settings record is 7 bytes long; readIntAt at offset 0 must give 7, and byte 6 holds
        // the language choice.
        byte[] s0 = GameCanvas.loadRecord("S0", 0);
        assertEquals(7, s0.length);
        assertEquals(7, GameCanvas.readIntAt(s0, 0));
        assertEquals(2, s0[6]);
    }

    @Test
    public void test03SoundChoiceIsSavedAndTheTitleTunePlays() throws Exception {
        waitReady(23);
        // Table 12 lists the text ids of the two sound entries, off first.
        int[] entries = c.loadTable(12);
        assertEquals("Ton aus", text(entries[0]));
        assertEquals("Ton an", text(entries[1]));
        assertEquals("sound on is preselected", 1, c.menuSelection);
        GameHarness.press(SELECT);
        GameHarness.waitScreen(2);
        assertEquals(1, c.soundOn);
        // Byte 5 of S0 holds the sound choice, and byte 6 still holds the language saved before.
        assertEquals(1, GameCanvas.loadRecord("S0", 0)[5]);
        assertEquals(2, GameCanvas.loadRecord("S0", 0)[6]);
        GameHarness.waitFor("title tune", () -> c.currentSoundBank == 0 && c.currentSound == 0);
        assertNotNull(c.soundData[0]);
        assertEquals(1, c.soundLoops);
    }

    @Test
    public void test04TitleLeadsToTheMainMenuAndBackReturns() throws Exception {
        GameHarness.waitScreen(2);
        GameHarness.press(SELECT);
        waitReady(3);
        // Table 0 holds the four main menu entries; the cursor starts on the first.
        int[] entries = c.loadTable(0);
        assertEquals(4, entries.length);
        assertEquals("Spielen", text(entries[0]));
        assertEquals("Hilfe", text(entries[1]));
        assertEquals("Optionen", text(entries[2]));
        assertEquals("Beenden", text(entries[3]));
        assertEquals(0, c.menuSelection);
        // Back from the main menu returns to the title screen 2, and Select there opens the menu
        // again.
        GameHarness.press(BACK);
        GameHarness.waitScreen(2);
        GameHarness.press(SELECT);
        waitReady(3);
    }

    @Test
    public void test05HelpPagesScrollAndAboutAndSoundFromOptions() throws Exception {
        waitReady(3);
        // Help is entry 1 and leads to screen 6; its first entry opens the how-to-play page on
        // screen 7.
        choose(1);
        waitReady(6);
        assertEquals(3, c.loadTable(1).length);
        choose(0);
        waitReady(7);
        assertEquals(9, c.tableIndex);
        // bottom is the lowest menuScrollY the page can reach, worked out from item 1's offset and
        // item 0's image height; it is below 0 only when the page needs scrolling.
        int bottom = -(c.itemOffsets[1] + c.itemImages[0].getHeight() - 113);
        assertTrue("the how-to-play page is longer than the screen", bottom < 0);
        // held keys scroll 2 px a frame, down to the end of the page and back up
        GameHarness.host().keyPressed(DOWN);
        GameHarness.waitFor("page end", () -> c.menuScrollY <= bottom);
        Thread.sleep(200);
        GameHarness.host().keyReleased(DOWN);
        // One pixel of slack is allowed under bottom for the 2 px step.
        assertTrue("stops at the end: " + c.menuScrollY, c.menuScrollY >= bottom - 1);
        GameHarness.host().keyPressed(UP);
        GameHarness.waitFor("page top", () -> c.menuScrollY >= -2);
        Thread.sleep(200);
        GameHarness.host().keyReleased(UP);
        // it stops 2 px short of the top (menuScrollY -2, not 0): scrollMenu tests menuScrollY + 2 < 0
        assertTrue("stops at the top: " + c.menuScrollY, c.menuScrollY <= 0);
        GameHarness.press(BACK);
        waitReady(6);
        GameHarness.press(BACK);
        waitReady(3);

        // Options is main entry 2, screen 8; its entry 1 opens the sound menu, screen 10.
        choose(2);
        waitReady(8);
        choose(1);
        waitReady(10);
        assertEquals("on, as chosen at the start", 1, c.menuSelection);
        GameHarness.press(UP);
        GameHarness.press(SELECT);
        waitReady(8);
        // Up then Select picks sound off, and the choice is written to S0 at once.
        assertEquals(0, c.soundOn);
        assertEquals(0, GameCanvas.loadRecord("S0", 0)[5]);

        // Options entry 2 opens the about page, screen 4, shown from table 11.
        choose(2);
        waitReady(4);
        assertEquals(11, c.tableIndex);
        assertTrue(text(c.loadTable(11)[0]).startsWith("Star Hunt @Version 1.0"));
        GameHarness.press(BACK);
        waitReady(8);
        GameHarness.press(BACK);
        waitReady(3);
    }

    @Test
    public void test06SaveSlotsShowInitialsAndAnEmptyOneGoesToNameEntry() throws Exception {
        waitReady(3);
        choose(0);
        waitReady(13);
        // The slot list builds one item per slot; an empty slot shows AAA and has no S1..S3
        // record.
        assertEquals("three slots", 3, c.itemsBuilt);
        for (int i = 0; i < 3; i++) {
            assertEquals("AAA", GameCanvas.hints[i].toString());
            assertNull(GameCanvas.loadRecord("S" + (i + 1), 0));
        }
        // The first slot is empty, so selecting it goes straight to name entry, screen 17, with
        // playerChoice 1.
        choose(0);
        waitReady(17);
        assertEquals(0, c.selectedSlot);
        assertEquals(1, c.playerChoice);
    }

    @Test
    public void test07NameEntryByNumberKeysAndArrowsIsSaved() throws Exception {
        waitReady(17);
        assertEquals("AAA", c.editBuffer.toString());
        // Digit keys 2 2 3 3 6 6 are expected to spell BEN in the edit buffer.
        for (int key : new int[] {'2', '2', '3', '3', '6', '6'}) {
            GameHarness.press(key);
        }
        GameHarness.waitFor("multi-tap BEN", () -> "BEN".equals(c.editBuffer.toString()));
        // left to the E, E -> F -> E -> D; left to the B, B -> A -> 9 (wraps back) -> A (wraps on)
        for (int key : new int[] {LEFT, DOWN, UP, UP, LEFT, UP, UP}) {
            GameHarness.press(key);
        }
        GameHarness.waitFor("arrows 9DN", () -> "9DN".equals(c.editBuffer.toString()));
        // Down from A wraps to 9, so Down from 9 wraps back to A.
        GameHarness.press(DOWN);
        GameHarness.waitFor("arrows ADN", () -> "ADN".equals(c.editBuffer.toString()));
        GameHarness.press(SELECT);
        // Confirming the name saves slot 0 as record S1 (21 bytes, initials at bytes 4..6) and
        // opens the story pages on screen 20; S2 stays absent.
        waitReady(20);
        byte[] s1 = GameCanvas.loadRecord("S1", 0);
        assertEquals(21, s1.length);
        assertEquals("ADN", new String(new char[] {(char) s1[4], (char) s1[5], (char) s1[6]}));
        assertNull(GameCanvas.loadRecord("S2", 0));
    }

    @Test
    public void test08StoryPagesOnANewGame() throws Exception {
        waitReady(20);
        assertEquals(0, c.introPage);
        for (final int page : new int[] {1, 2}) {
            GameHarness.press(SELECT);
            // each later page is reached through screen 24
            GameHarness.waitFor("story page " + page, () -> c.introPage == page
                    && c.screenId == 20 && c.drawnScreen == 20 && c.menuPhase == 1 && c.previousScreen == 24);
        }
        GameHarness.press(SELECT);
        // Select on the last story page goes on to level select, screen 19.
        waitReady(19);
    }

    @Test
    public void test09SavedSlotOffersContinueOrNewGame() throws Exception {
        waitReady(19);
        GameHarness.press(BACK);
        waitReady(13);
        // The slot list now shows the saved initials for slot 0, while slot 1 still shows the
        // default.
        assertEquals("ADN", GameCanvas.hints[0].toString());
        assertEquals("AAA", GameCanvas.hints[1].toString());
        choose(0);
        // A saved slot opens the two-way choice screen 16; pendingChoice 4 picks the continue or
        // new game texts from table 4.
        waitReady(16);
        assertEquals(4, c.pendingChoice);
        assertEquals("Weiterspielen", text(c.loadTable(4)[0]));
        assertEquals("Neues Spiel", text(c.loadTable(4)[1]));
        // New game reopens name entry with the saved initials; Back leaves it, and continue then
        // goes to level select.
        choose(1);
        waitReady(17);
        assertEquals("ADN", c.editBuffer.toString());
        GameHarness.press(BACK);
        waitReady(13);
        choose(0);
        waitReady(16);
        choose(0);
        waitReady(19);
    }

    @Test
    public void test10LevelSelectTenLevelsLockedMessageOpenLevelStarts() throws Exception {
        waitReady(19);
        // Only level 1 is open on this slot.
        assertEquals(1, c.maxLevel);
        assertEquals(0, c.menuSelection);
        for (int i = 0; i < 10; i++) {
            GameHarness.press(RIGHT);
        }
        // Ten Right presses against ten levels: the cursor stops on the last one and does not
        // wrap, unlike the main menu.
        GameHarness.waitFor("ten levels, the cursor stops on the last", () -> c.menuSelection == 9);
        Thread.sleep(200);
        assertEquals(9, c.menuSelection);
        // hints[0] holds the label of the level under the cursor, here 10.
        assertEquals("10", GameCanvas.hints[0].toString());
        GameHarness.press(SELECT);
        // A locked level shows the message screen 21; Select returns to level select with the
        // cursor back on the first level.
        waitReady(21);
        assertEquals(0, c.pendingChoice);
        GameHarness.press(SELECT);
        waitReady(19);
        assertEquals(0, c.menuSelection);
        GameHarness.press(LEFT);
        // press has already waited through several frames, so the cursor is checked right away;
        // Left on the first level stays there.
        assertEquals(0, c.menuSelection);
        GameHarness.press(SELECT);
        // Selecting the open level starts play on screen 0 with gameStarted set, at level 1 in
        // world style 1.
        GameHarness.waitFor("level 1 loaded", () -> c.screenId == 0 && c.gameStarted == 1);
        assertEquals(1, c.levelNumber);
        assertEquals(1, c.worldStyle);
    }

    @Test
    public void test11ExitAsksAndYesEndsTheMidlet() throws Exception {
        // back to the main menu: pause, quit the level, back twice
        GameHarness.press(BACK);
        // Screen 18 is the pause menu; Down then Select quits the level to level select.
        GameHarness.waitScreen(18);
        GameHarness.press(DOWN);
        GameHarness.press(SELECT);
        waitReady(19);
        GameHarness.press(BACK);
        waitReady(13);
        GameHarness.press(BACK);
        waitReady(3);
        assertEquals(0, c.menuSelection);
        GameHarness.press(UP);
        // Up on the first main menu entry wraps to the last one, Exit.
        GameHarness.waitFor("Up on the first entry goes to the last", () -> c.menuSelection == 3);
        GameHarness.press(SELECT);
        waitReady(16);
        // Exit asks first: screen 16 with pendingChoice 3 shows the no and yes texts from table 3.
        assertEquals(3, c.pendingChoice);
        assertEquals("Nein, weiterspielen", text(c.loadTable(3)[0]));
        assertEquals("Ja, beenden", text(c.loadTable(3)[1]));
        choose(0);
        waitReady(3);
        // Answering no returns to the main menu with the MIDlet and its loop thread still running.
        assertEquals(1, GameHarness.midlet.runState);
        Thread loop = runLoop();
        assertNotNull(loop);

        GameHarness.press(SELECT);
        waitReady(16);
        GameHarness.press(DOWN);
        GameHarness.waitFor("yes", () -> c.menuSelection == 1);
        // the MIDlet is gone before the key comes up, so the release goes to the same host directly
        DisplayAccess host = GameHarness.host();
        host.keyPressed(SELECT);
        // Answering yes sets runState to 0 and the loop thread returns.
        GameHarness.waitFor("midlet ended", () -> GameHarness.midlet.runState == 0 && !loop.isAlive());
        // The emulator no longer reports this MIDlet as its current one.
        GameHarness.waitFor("emulator told", () -> MIDletBridge.getCurrentMIDlet() != GameHarness.midlet);
        assertNotSame(GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
        host.keyReleased(SELECT);
    }

    @Test
    public void test12MenusWrapAtBothEndsAndBackReturnsMinusOne() throws Exception {
        // A canvas of its own, never shown; its graphics fields are set by hand so menu methods
        // can be called directly.
        GameCanvas m = GameHarness.offscreenCanvas();
        Graphics g = Image.createImage(128, 128).getGraphics();
        m.graphics = g;
        m.directGraphics = DirectUtils.getDirectGraphics(g);

        // list menus (scrollMenu), here the main menu: one item is built per frame
        m.screenId = 3;
        int[] main = m.loadTable(0);
        // While the items are still being built scrollMenu returns 128; frameTick is advanced as a
        // frame would advance it, at most ten times.
        for (int f = 0; m.menuBuilt == 0 && f < 10; f++) {
            assertEquals(128, m.scrollMenu(g, main, 0, main.length, 1, true, true));
            m.frameTick++;
        }
        assertEquals(0, m.menuSelection);
        m.newKeys = 4;
        // Up (bit 4) on entry 0 wraps to 3, and Down (bit 8) on 3 wraps to 0; a move returns 0x80
        // plus the new entry, Back returns -1, and Select returns the entry.
        assertEquals(0x80 | 3, m.scrollMenu(g, main, 0, main.length, 1, true, true));
        m.newKeys = 8;
        assertEquals(0x80 | 0, m.scrollMenu(g, main, 0, main.length, 1, true, true));
        m.newKeys = 0x80;
        assertEquals(-1, m.scrollMenu(g, main, 0, main.length, 1, true, true));
        m.newKeys = 0x10;
        assertEquals(0, m.scrollMenu(g, main, 0, main.length, 1, true, true));

        // option boxes (drawOptionMenu), here the pause menu
        m.screenId = 18;
        int[] pause = m.loadTable(13);
        m.menuSelection = 0;
        m.newKeys = 4;
        // In the two-entry pause menu, Up and Down each move the cursor but return 128; Back and
        // Select return as scrollMenu does.
        assertEquals(128, m.drawOptionMenu(g, pause));
        assertEquals(1, m.menuSelection);
        m.newKeys = 8;
        assertEquals(128, m.drawOptionMenu(g, pause));
        assertEquals(0, m.menuSelection);
        m.newKeys = 0x80;
        assertEquals(-1, m.drawOptionMenu(g, pause));
        m.newKeys = 0x10;
        assertEquals(0, m.drawOptionMenu(g, pause));
    }

    @Test
    public void test13TextWrapsAtAtSignsAndWidthAndInsertsHints() throws Exception {
        GameHarness.offscreenCanvas(); // makes the hint table
        Image a = Image.createImage(128, 64);
        Image b = Image.createImage(128, 64);

        // "@" breaks the line: three lines of 11 px below y 10
        Graphics g = Image.createImage(128, 64).getGraphics();
        // Three lines of 11 px each, starting at y 10, so the call returns 10 + 33.
        assertEquals(10 + 33, GameCanvas.drawWrappedText(new StringBuffer("one @two @three"), g, 64, 10, 17, 0, 0, 8, 11, 120, 0, 0, 0));

        // too long for the width: several lines, none wider than the width
        String longText = "Run and jump to the flag at the end of each level.";
        // A null Graphics is passed and the call still returns the height, and maxLineWidth is
        // left set to the widest line.
        int h = GameCanvas.drawWrappedText(new StringBuffer(longText), null, 64, 0, 17, 0, 0, 8, 11, 60, 0, 0, 0);
        assertTrue(h / 11 > 2);
        assertEquals(0, h % 11);
        assertTrue(GameCanvas.maxLineWidth <= 60);
        assertTrue(GameCanvas.maxLineWidth > 0);

        // "&N" inserts hint N, wrapped and drawn like the words written out
        GameCanvas.hints[1] = new StringBuffer("Castle of the wizard");
        // &2 inserts hints[1], which was set above.
        int hMarked = GameCanvas.drawWrappedText(new StringBuffer("Now go to the &2 soon"), a.getGraphics(),
                64, 0, 17, 0, 0, 8, 11, 60, 0, 0, 0);
        int widthMarked = GameCanvas.maxLineWidth;
        int hPlain = GameCanvas.drawWrappedText(new StringBuffer("Now go to the Castle of the wizard soon"), b.getGraphics(),
                64, 0, 17, 0, 0, 8, 11, 60, 0, 0, 0);
        assertEquals(hPlain, hMarked);
        assertEquals(GameCanvas.maxLineWidth, widthMarked);
        assertTrue(hMarked / 11 >= 3);
        // Drawing with the hint gives the same pixels as writing the words out, and those pixels
        // are not blank.
        assertArrayEquals(pixels(b), pixels(a));
        assertFalse(Arrays.equals(pixels(Image.createImage(128, 64)), pixels(a)));

        // texts cleared after a release (a hide) forget every file
        GameCanvas t = GameHarness.offscreenCanvas();
        // After a release, clearTexts is expected to mark every file slot as unloaded (-1),
        // including one allocated before.
        t.allocateText(1);
        t.releaseTexts();
        t.clearTexts();
        assertEquals(-1, t.textSlots[1]);
    }

    /**
     * Copies every pixel of the image as ARGB ints, row by row, so two images can be compared.
     */
    static int[] pixels(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }
}
