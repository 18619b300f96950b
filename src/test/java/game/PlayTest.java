package game;

import static game.GameHarness.waitReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/**
 * The play jobs on the live canvas of one MIDlet (first run, in-memory record stores): keys go
 * through the host and the MIDlet's own thread paints (100 ms frames in play). Each test starts
 * on level select (19), where the one before ended (hide and show goes last). A frame that throws
 * is caught and printed by the emulator, so standard error is watched for stack traces through
 * the game's code.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Key codes as the host passes them to keyPressed; play() ties LEFT and RIGHT to keyState bits
     * 1 and 2.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, PAUSE = -7;

    static GameCanvas c;
    /** What the MIDlet printed on standard error, up to ERR_KEPT characters. */
    static final StringBuffer err = new StringBuffer();
    /**
     * The cap is checked before each append, so one bulk write can take the buffer past it;
     * assertNoFrameThrew then treats its count as a floor.
     */
    static final int ERR_KEPT = 2000000;
    static PrintStream originalErr;

    /** First run: language, sound, title, main menu, Play, empty slot 1, name, story, level select. */
    @BeforeClass
    public static void toLevelSelect() throws Exception {
        // Kept both to echo every byte to and for restoreErr to put back after the class.
        final PrintStream original = originalErr = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                original.write(b);
                if (err.length() < ERR_KEPT) {
                    err.append((char) b);
                }
            }

            // Overridden as well, so a bulk write is recorded in one append rather than through
            // write(int) a byte at a time.
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                if (err.length() < ERR_KEPT) {
                    err.append(new String(b, off, len));
                }
            }
        }, true));
        c = GameHarness.start();
        // Screens in order: 11 language, 23 sound, 2 title, 3 main menu, 13 save slots, 17 name,
        // 20 story, 19 level select.
        waitReady(11);
        GameHarness.press(SELECT);
        waitReady(23);
        GameHarness.press(SELECT);
        GameHarness.waitScreen(2);
        GameHarness.press(SELECT);
        waitReady(3);
        GameHarness.press(SELECT);
        waitReady(13);
        GameHarness.press(SELECT);
        waitReady(17);
        GameHarness.press(SELECT);
        // Each story page is pressed only once it is current, drawn and active, so every press
        // turns exactly one page.
        for (final int page : new int[] {0, 1, 2}) {
            waitFor("story page " + page, () -> c.screenId == 20 && c.drawnScreen == 20
                    && c.menuPhase == 1 && c.introPage == page);
            GameHarness.press(SELECT);
        }
        waitReady(19);
    }

    @AfterClass
    public static void restoreErr() {
        System.setErr(originalErr);
    }

    /** The pause key, held long enough for a 100 ms play frame to see it. */
    static void pause() throws Exception {
        // 250 ms spans at least two 100 ms frames, so a frame reads the key while it is down.
        GameHarness.hold(PAUSE, 250);
        waitBox();
    }

    /** GameHarness.waitFor, with the canvas state in the failure message. */
    static void waitFor(String what, GameHarness.Condition condition) throws Exception {
        try {
            GameHarness.waitFor(what, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " (screen " + c.screenId + ", drawn " + c.drawnScreen
                    + ", active " + c.menuPhase + ", x " + x() + ", lives " + c.lives + ", loading stages " + c.loadStageBits
                    + ", hidden " + c.hidden + ")");
        }
    }

    /** The box on 18 (sign, pause, game over) has no opening phase: current and past its first frame. */
    static void waitBox() throws Exception {
        // frameTick above 1 means the box has been painted past its first frame.
        waitFor("screen 18 drawn", () -> c.screenId == 18 && c.drawnScreen == 18 && c.frameTick > 1);
    }

    static void waitPlaying() throws Exception {
        waitFor("level running", () -> c.screenId == 0 && c.drawnScreen == 0 && c.gameStarted == 1);
    }

    /** Starts the level under the level select cursor. */
    static void startSelectedLevel(int level) throws Exception {
        waitReady(19);
        // Precondition: the 0-based cursor already rests on this level; nothing here moves it.
        assertEquals(level - 1, c.menuSelection);
        GameHarness.press(SELECT);
        waitPlaying();
        assertEquals(level, c.levelNumber);
    }

    /** Pause, cursor down to quit, select: back on level select. */
    static void quitLevel() throws Exception {
        pause();
        GameHarness.press(DOWN);
        waitFor("cursor on quit", () -> c.menuSelection == 1);
        GameHarness.press(SELECT);
        waitReady(19);
    }

    static int x() {
        int[] p = c.playerPos;
        // -1 outside a level, where playerPos is released.
        return p == null ? -1 : p[0];
    }

    /** x of the first world-1 enemy (walking left or right), -1 if none. */
    static int enemyX() {
        int[] type = c.entityState;
        short[] x = c.slotBaseX;
        short[] dx = c.slotOffX;
        // The arrays are null outside a level, which gives -1.
        for (int i = 0; type != null && x != null && dx != null && i < type.length; i++) {
            if (type[i] == 0x30004 || type[i] == 0x30006) {
                return x[i] + dx[i];
            }
        }
        return -1;
    }

    /**
     * Plays until the condition holds: holds Right (or, when chasing, the key towards the enemy),
     * jumps every 0.5 s if asked, closes sign messages with Enter (the return to play forgets the
     * held key, so it is pressed again).
     */
    static void play(boolean jump, boolean chase, GameHarness.Condition until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // First jump after 300 ms; each later one starts 350 ms after a 150 ms jump ends, about
        // 0.5 s apart.
        long nextJump = System.currentTimeMillis() + 300;
        int held = 0;
        try {
            while (!until.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("play timed out: screen " + c.screenId + ", x " + x()
                            + ", enemy " + enemyX() + ", lives " + c.lives + ", health " + c.health);
                }
                // A sign box, told from the pause and game-over boxes by collectedKind != 0, is
                // closed only once active, with the held key let go first.
                if (c.screenId == 18 && c.drawnScreen == 18 && c.collectedKind != 0 && c.menuPhase == 1) {
                    if (held != 0) {
                        GameHarness.host().keyReleased(held);
                        held = 0;
                    }
                    GameHarness.press(SELECT);
                } else if (c.screenId == 0 && c.gameStarted == 1) {
                    int want = chase && enemyX() >= 0 && enemyX() < x() ? LEFT : RIGHT;
                    // Pressed again when the direction changes or its keyState bit has cleared, as
                    // after a sign box.
                    if (want != held || (c.keyState & (want == RIGHT ? 2 : 1)) == 0) {
                        if (held != 0) {
                            GameHarness.host().keyReleased(held);
                        }
                        GameHarness.host().keyPressed(want);
                        held = want;
                    }
                    if (jump && System.currentTimeMillis() >= nextJump) {
                        GameHarness.hold(UP, 150);
                        nextJump = System.currentTimeMillis() + 350;
                    }
                }
                Thread.sleep(20);
            }
        } finally {
            // Always released, even on timeout, so the next test does not start with the key down.
            if (held != 0) {
                GameHarness.host().keyReleased(held);
            }
        }
    }

    static boolean soundPlaying() throws Exception {
        // Reads the private field of the Sound in stubs, which stays true until stop or init.
        Field f = Sound.class.getDeclaredField("playing");
        f.setAccessible(true);
        return f.getBoolean(c.sound);
    }

    /** Fails with the first trace through the game printed since the mark, and the count of failed frames. */
    static void assertNoFrameThrew(String when, int mark) {
        int to = err.length();
        String printed = err.substring(Math.min(mark, to), to);
        // A tab and "at game." mark a stack frame in the game's package; without one nothing is
        // reported.
        int at = printed.indexOf("\tat game.");
        if (at >= 0) {
            int frames = 0;
            for (int i = printed.indexOf("at game.GameCanvas.paint("); i >= 0; i = printed.indexOf("at game.GameCanvas.paint(", i + 1)) {
                frames++;
            }
            // The message starts on the line with the last "Exception" before that frame; with
            // none, lastIndexOf gives -1 and the start is 0.
            int start = printed.lastIndexOf('\n', printed.lastIndexOf("Exception", at)) + 1;
            int end = printed.indexOf('\n', at + 1);
            throw new AssertionError(frames + (to >= ERR_KEPT ? " or more" : "") + " frames threw " + when + ", first: "
                    + printed.substring(start, end < 0 ? printed.length() : end).trim().replaceAll("\\s+", " "));
        }
    }

    @Test
    public void test1LevelPlayedToTheGoalEndsOn14AndSavesTheNextLevelOpen() throws Exception {
        // Each test reads only output after its own mark, so earlier traces are not blamed on it.
        int mark = err.length();
        assertEquals(1, c.maxLevel);
        // Slot record S1: byte 12 current level, byte 13 highest open level, 21 bytes in all.
        assertEquals("saved highest open level", 1, GameCanvas.loadRecord("S1", 0)[13]);
        startSelectedLevel(1);
        assertEquals(1, c.worldStyle);
        // hold Right, jump every 0.5 s, close the sign message
        play(true, false, () -> c.screenId == 14, 60000);
        waitReady(14);
        assertEquals(2, c.maxLevel);
        assertEquals(2, c.levelNumber);
        byte[] s1 = GameCanvas.loadRecord("S1", 0);
        assertEquals(21, s1.length);
        assertEquals("saved current level", 2, s1[12]);
        assertEquals("saved highest open level", 2, s1[13]);
        assertNull("the level is released", c.playerPos);
        GameHarness.press(SELECT);
        waitReady(19);
        assertEquals("level 2 is offered next", 1, c.menuSelection);
        assertNoFrameThrew("in level 1", mark);
    }

    @Test
    public void test2PauseResumesOrQuitsToLevelSelect() throws Exception {
        int mark = err.length();
        startSelectedLevel(2);
        GameHarness.hold(RIGHT, 400);
        pause();
        assertEquals("pause, not game over", 0, c.gameOverFlag);
        assertEquals("pause, not a sign", 0, c.collectedKind);
        assertEquals("resume preselected", 0, c.menuSelection);
        final int atPause = x();
        // The player starts at x 24, so more means the 400 ms of Right moved it.
        assertTrue("the player ran before the pause: " + atPause, atPause > 24);
        Thread.sleep(400);
        assertEquals("nothing runs while paused", atPause, x());

        GameHarness.press(SELECT);
        waitPlaying();
        assertEquals("the level goes on where it was", atPause, x());
        GameHarness.hold(RIGHT, 400);
        waitFor("running again", () -> x() > atPause);

        quitLevel();
        assertEquals(0, c.gameStarted);
        assertNull("the level is released", c.playerPos);
        assertEquals("the saved slot is loaded again", 2, c.maxLevel);
        assertNoFrameThrew("in the pause", mark);
    }

    @Test
    public void test3LosingEveryLifeEndsInGameOverThenLevelSelect() throws Exception {
        int mark = err.length();
        waitReady(19);
        // Set before the level starts, so the next life lost ends the game and lives drop below
        // zero.
        c.lives = 0; // setup: the last life
        startSelectedLevel(2);
        // run into the enemy again and again, without jumping, until the last hit
        play(false, true, () -> c.screenId == 18 && c.gameOverFlag == 1, 60000);
        waitBox();
        assertTrue("lives below zero: " + c.lives, c.lives < 0);
        assertEquals(1, c.loadTable(14).length);
        assertEquals(0, c.menuSelection);
        GameHarness.press(SELECT);
        waitReady(19);
        assertEquals(0, c.gameStarted);
        assertNull(c.playerPos);
        // Quitting the game over reloads the slot saved in test 1.
        assertEquals("lives as saved in the slot", 2, c.lives);
        assertNoFrameThrew("in the game over", mark);
    }

    @Test
    public void test4HideAndShowDuringALevelComesBackPausedWithTextsReloaded() throws Exception {
        startSelectedLevel(2);
        final int pieces = c.extraLifeCounter;
        // run to the first life piece, so that its pick-up sound is on
        play(false, false, () -> c.extraLifeCounter != pieces, 20000);
        assertTrue(soundPlaying());
        final String resume = c.getText(c.loadTable(13)[0]).toString();
        final String quit = c.getText(c.loadTable(13)[1]).toString();
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameHarness.midlet);

        int mark = err.length();
        host.pauseApp(); // a call comes in
        waitFor("hideNotify", () -> c.hidden);
        assertFalse("sound stopped", soundPlaying());
        assertNull("texts dropped", c.dialogLines);
        // Bit 4 is the text stage; all three bits (7) are waited for on return.
        assertEquals("texts to be loaded again", 0, c.loadStageBits & 4);
        final int ticks = c.tick;
        Thread.sleep(500);
        assertNoFrameThrew("while the MIDlet was paused", mark);
        // Over 500 ms, five play frames, tick must not move.
        assertEquals("no frames painted while paused", ticks, c.tick);
        final int atHide = x();

        mark = err.length();
        host.startApp(); // the call ends
        try {
            waitFor("back on the pause box, texts loaded", () -> c.screenId == 18 && c.drawnScreen == 18
                    && c.loadStageBits == 7 && !c.hidden);
        } catch (AssertionError e) {
            // A frame trace printed since startApp is the likelier cause of the timeout, so it is
            // reported first.
            assertNoFrameThrew("coming back, and then: " + e.getMessage(), mark);
            throw e;
        }
        final int shown = c.frameTick;
        // Two frames past the first showing, so the box is being redrawn, not only set.
        waitFor("the box drawn again", () -> c.frameTick > shown + 1);
        assertEquals("pause box, not game over", 0, c.gameOverFlag);
        assertEquals(0, c.collectedKind);
        assertNotNull(c.dialogLines);
        assertEquals(resume, c.getText(c.loadTable(13)[0]).toString());
        assertEquals(quit, c.getText(c.loadTable(13)[1]).toString());
        assertEquals("the level is kept", 1, c.gameStarted);
        assertEquals(atHide, x());

        GameHarness.press(SELECT); // resume
        waitPlaying();
        GameHarness.hold(RIGHT, 400);
        waitFor("running again", () -> x() > atHide);
        quitLevel();
        assertNoFrameThrew("coming back", mark);
    }
}
