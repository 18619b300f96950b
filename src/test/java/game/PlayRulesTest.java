package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/**
 * The rules play rests on, on canvases of their own whose frames the test paints (GameHarness
 * offscreenCanvas): landing and slopes, stomp against hit, pick-ups, patrols, the camera, the
 * tile buffer, and levels 5 (D4) and 10 (D5) played to the goal. Positions are those
 * tools/MakeResources.java (class Levels) writes: ground top at y 96, level 1 has a 45-degree ramp
 * up over x 192..223, a hilltop at y 64 over 224..255 and a ramp down over 256..287, life pieces
 * at 128..208, the power item at 240 and an enemy at 320 patrolling 296..344.
 */
public class PlayRulesTest {

    static final int UP = -1, LEFT = -3, RIGHT = -4, SELECT = -5;
    static final int ENEMY_WORLD1 = 0x30004, ENEMY_WORLD1_RIGHT = 0x30006, KILLED = 0x2001F;
    static final int GOAL = 0x20024, LIFE_PIECE = 0x20012, POWER_ITEM = 0x20023;

    /**
     * A canvas with the level loaded, entered the way level select enters it (screen 0 with the
     * level, world and form set), from a fresh slot (2 lives, health 2), with the given highest
     * open level and power item flags.
     */
    static GameCanvas level(int level) throws Exception {
        return level(level, 1, 0);
    }

    static GameCanvas level(int level, int open, int powerItemFlags) throws Exception {
        GameCanvas c = GameHarness.offscreenCanvas();
        c.allocateText(1); // the menu texts level select has loaded
        c.resetSlot();
        c.maxLevel = (byte) open;
        c.powerItemFlags = powerItemFlags;
        c.levelNumber = (byte) level;
        // World 1 is for levels below 5 and world 3 from level 5 on. The form is 0 below level 4,
        // 1 for levels 4..6 and 2 from level 7.
        c.worldStyle = (byte) (level < 5 ? 1 : 3);
        c.playerForm = (byte) (level < 4 ? 0 : level < 7 ? 1 : 2);
        c.screenId = 0;
        // A level takes several frames to load, up to 100 are allowed here.
        for (int i = 0; i < 100 && c.gameStarted == 0; i++) {
            GameHarness.frames(c, 1);
        }
        assertEquals("level " + level + " loaded", 1, c.gameStarted);
        return c;
    }

    interface Until {
        boolean holds(GameCanvas c);
    }

    /**
     * Paints play frames with the given key held (0: none) until the condition holds, at most
     * max frames; jumps every 5 frames if asked; a sign message is closed with Enter and the
     * held key pressed again (the return to play forgets held keys).
     */
    static int play(GameCanvas c, int key, boolean jump, int max, Until until) {
        if (key != 0) {
            c.keyPressed(key);
        }
        int f = 0;
        for (; !until.holds(c); f++) {
            if (f == max) {
                fail("not reached in " + max + " frames: screen " + c.screenId + " at " + pos(c));
            }
            // A pick-up message (screen 18 with collectedKind set) stops play until it is closed.
            if (c.screenId == 18 && c.collectedKind != 0) {
                closeMessage(c);
                if (key != 0) {
                    c.keyPressed(key);
                }
                continue;
            }
            // Up goes down on every fifth frame and comes up after the next one, so each jump gets
            // a single press.
            if (jump && f % 5 == 0) {
                c.keyPressed(UP);
            }
            GameHarness.frames(c, 1);
            if (jump && f % 5 == 1) {
                c.keyReleased(UP);
            }
        }
        if (key != 0) {
            c.keyReleased(key);
        }
        return f;
    }

    static void closeMessage(GameCanvas c) {
        GameHarness.frames(c, 1); // the first frame on 18 drops keys pressed before it
        c.keyPressed(SELECT);
        GameHarness.frames(c, 1);
        c.keyReleased(SELECT);
        GameHarness.frames(c, 1);
        assertEquals("message closed", 0, c.screenId);
    }

    static String pos(GameCanvas c) {
        return c.playerPos == null ? "-" : c.playerPos[0] + "," + c.playerPos[1];
    }

    /** Puts the player at x, y (feet) and the camera on it, as if it had run there. */
    static void place(GameCanvas c, int x, int y) {
        // focusX and focusY are the camera's target. setScroll puts the camera there at once, with
        // no scroll-in frames.
        c.playerPos[0] = c.focusX = x;
        c.playerPos[1] = c.focusY = y;
        c.setScroll(x, y);
    }

    static int find(GameCanvas c, int type) {
        for (int i = 0; i < c.entityState.length; i++) {
            if (c.entityState[i] == type) {
                return i;
            }
        }
        fail("no entity of type " + Integer.toHexString(type));
        return -1;
    }

    static int entityX(GameCanvas c, int i) {
        return c.slotBaseX[i] + c.slotOffX[i];
    }

    static boolean airborne(GameCanvas c) {
        // Bit 0 of statusFlags is set while the player is in the air.
        return (c.statusFlags & 1) != 0;
    }

    /** The ground surface of level 1 (feet y) at x, for x below 300. */
    static int level1Ground(int x) {
        if (x < 192) return 96;
        if (x < 224) return 96 - (x - 192);  // ramp up, one pixel per pixel
        if (x < 256) return 64;              // hilltop
        if (x < 288) return 64 + (x - 256);  // ramp down
        return 96;
    }

    @Test
    public void playerLandsOnTheGroundAndFollowsTheSlopes() throws Exception {
        GameCanvas c = level(1);
        // Three frames let the player settle on the ground at the start.
        GameHarness.frames(c, 3);
        assertEquals("start on the ground", "24,96", pos(c));
        assertEquals(2, c.groundState);

        // a jump in place goes up and lands back exactly on the ground, and stays there
        c.keyPressed(UP);
        GameHarness.frames(c, 1);
        c.keyReleased(UP);
        assertTrue(airborne(c));
        int top = 96;
        int f = 0;
        for (; airborne(c) && f < 40; f++) {
            GameHarness.frames(c, 1);
            top = Math.min(top, c.playerPos[1]);
            assertTrue("never below the ground: " + pos(c), c.playerPos[1] <= 96);
        }
        assertFalse("landed", airborne(c));
        assertTrue("the jump went up: top " + top, top < 80);
        GameHarness.frames(c, 3);
        assertEquals("24,96", pos(c));
        assertEquals(2, c.groundState);
        assertEquals(0, c.fallSpeed);

        // run right up the ramp (jumping once from it), over the hilltop and down the other ramp:
        // never below the ground, and once settled (second frame on the ground) exactly on it
        c.keyPressed(RIGHT);
        StringBuilder trace = new StringBuilder();
        boolean jumped = false;
        int[] settledOn = new int[3]; // frames settled on the ramp up, the hilltop, the ramp down
        for (f = 0; c.playerPos[0] < 282 && f < 200; f++) {
            if (c.screenId == 18) {
                closeMessage(c); // the sign at 76
                c.keyPressed(RIGHT);
            }
            if (!jumped && c.playerPos[0] >= 200 && !airborne(c)) {
                c.keyPressed(UP);
                jumped = true;
            }
            GameHarness.frames(c, 1);
            // Up comes up after one frame, so exactly one jump is made.
            c.keyReleased(UP);
            int x = c.playerPos[0];
            trace.append(pos(c)).append(airborne(c) ? "^ " : " ");
            assertTrue("not below the ground at " + pos(c) + ": " + trace, c.playerPos[1] <= level1Ground(x));
            if (!airborne(c) && c.groundState == 2) {
                assertEquals("on the ground at x " + x + ": " + trace, level1Ground(x), c.playerPos[1]);
                if (x >= 192 && x < 288) {
                    // (x - 192) / 32 maps the ramp up to 0, the hilltop to 1 and the ramp down to
                    // 2. For example, x 230 gives 1.
                    settledOn[(x - 192) / 32]++;
                }
            }
        }
        c.keyReleased(RIGHT);
        assertTrue(jumped);
        assertTrue("ran over the hill: " + trace, c.playerPos[0] >= 282);
        for (int part = 0; part < 3; part++) {
            assertTrue("ramp, hilltop, ramp: frames on each " + java.util.Arrays.toString(settledOn) + ": " + trace,
                    settledOn[part] >= 3);
        }
    }

    @Test
    public void fallingOntoAnEnemyKillsItAndBouncesButWalkingIntoItHurts() throws Exception {
        // stomp: the player drops onto the enemy from just above it (the enemy's anchor is 12 px
        // above its feet, its box 2 px above the anchor)
        GameCanvas c = level(1);
        GameHarness.frames(c, 3);
        int e = find(c, ENEMY_WORLD1);
        // Feet 10 px above the anchor are 8 px above the top of the box, close enough to land on
        // it within a few frames.
        place(c, entityX(c, e), c.slotBaseY[e] + c.slotOffY[e] - 10);
        int before = c.playerPos[1];
        for (int f = 0; f < 10 && c.entityState[e] != KILLED; f++) {
            // before keeps the y of the frame ahead of the stomp, so the bounce is measured from
            // there.
            before = c.playerPos[1];
            GameHarness.frames(c, 1);
        }
        assertEquals("stomped", KILLED, c.entityState[e]);
        assertTrue("bounce: going up", c.fallSpeed < 0 && airborne(c));
        int top = c.playerPos[1];
        for (int f = 0; f < 5; f++) {
            GameHarness.frames(c, 1);
            top = Math.min(top, c.playerPos[1]);
        }
        assertTrue("bounced up from " + before + " to " + top, top <= before - 5);
        assertEquals("the enemy is gone", -1, c.slotBaseX[e]);
        assertEquals("not hurt", 2, c.health);
        assertEquals(2, c.lives);

        // hit: the player walks into the enemy
        c = level(1);
        GameHarness.frames(c, 3);
        e = find(c, ENEMY_WORLD1);
        // x 290 is flat ground (y 96) just left of the patrol range 296..344.
        place(c, 290, 96);
        c.keyPressed(RIGHT);
        for (int f = 0; f < 60 && c.health == 2; f++) {
            GameHarness.frames(c, 1);
        }
        assertEquals("a hit costs one health", 1, c.health);
        assertEquals(2, c.lives);
        assertTrue("knocked back", (c.statusFlags & 0x40) != 0);
        int x = c.playerPos[0];
        for (int f = 1; f <= 5; f++) {
            GameHarness.frames(c, 1);
            if ((c.statusFlags & 0x40) != 0) {
                // While bit 0x40 is set, the player goes back 3 px each frame, whatever key is
                // held.
                assertEquals("pushed back 3 px a frame although Right is held", x - 3 * f, c.playerPos[0]);
            }
        }
        assertTrue("pushed back: " + x + " -> " + c.playerPos[0], c.playerPos[0] <= x - 12);
        // This waits while 0x40 or 0x80 is set with Right still held. Contact after the hit costs
        // no second health.
        for (int f = 0; f < 15 && (c.statusFlags & 0xC0) != 0; f++) {
            GameHarness.frames(c, 1);
        }
        c.keyReleased(RIGHT);
        assertEquals("one hit, however long the contact", 1, c.health);
        assertTrue("the enemy lives on", c.entityState[e] == ENEMY_WORLD1 || c.entityState[e] == ENEMY_WORLD1_RIGHT);
        assertEquals(0, c.slotData[e * 8 + 3] & 0x11);

        // landing on an enemy of world 3 type 1 marks that enemy's record, not the record the
        // last entity loop left its offset on
        int other = find(c, GOAL);
        c.entityState[e] = 0x30001;
        c.slotData[e * 8] = 0;
        c.recOffset = other * 8;
        byte otherMark = c.slotData[other * 8 + 7];
        byte box = c.slotData[e * 8 + 6];
        int boxX = entityX(c, e) + c.hitboxTable[box << 2];
        int boxY = c.slotBaseY[e] + c.slotOffY[e] + c.hitboxTable[(box << 2) + 1];
        c.playerPos[0] = boxX + 2;
        c.fallSpeed = 0;
        c.checkSpriteCollision(boxX, boxY, (byte) 10, (byte) 15, (byte) e, box);
        // The mark 3 goes into byte 7 of the landed-on entity's own record.
        assertEquals(3, c.slotData[e * 8 + 7]);
        assertEquals(otherMark, c.slotData[other * 8 + 7]);
    }

    @Test
    public void lifePiecesAndThePowerItemCountOnce() throws Exception {
        GameCanvas c = level(1);
        GameHarness.frames(c, 3);
        assertEquals(0, c.powerItemFlags);
        // x 110 is left of the first life piece at 128.
        place(c, 110, 96);
        // over the eleven life pieces and up the hill to the power item, back, and over them again
        play(c, RIGHT, false, 100, g -> g.playerPos[0] >= 250);
        // Eleven pieces add one life (2 to 3) and reset the counter to 0.
        assertEquals("eleven pieces make one life", 3, c.lives);
        assertEquals(0, c.extraLifeCounter);
        assertEquals("the level 1 power item", 1, c.powerItemFlags);
        for (int i = 0; i < c.entityState.length; i++) {
            if (c.entityState[i] == LIFE_PIECE || c.entityState[i] == POWER_ITEM) {
                // Bit 0 of byte 3 marks a picked-up entity. The second pass over them must change
                // no count.
                assertEquals("picked up and hidden: entity " + i, 1, c.slotData[i * 8 + 3] & 1);
            }
        }
        play(c, LEFT, false, 100, g -> g.playerPos[0] <= 110);
        play(c, RIGHT, false, 100, g -> g.playerPos[0] >= 250);
        assertEquals(3, c.lives);
        assertEquals(0, c.extraLifeCounter);
        assertEquals(1, c.powerItemFlags);
        assertEquals("not hurt on the way", 2, c.health);
    }

    @Test
    public void patrollingEnemyTurnsAtTheBoundsOfItsRange() throws Exception {
        GameCanvas c = level(1);
        GameHarness.frames(c, 3);
        int e = find(c, ENEMY_WORLD1);
        int left = -1, right = -1;
        for (int k = 0; k < c.patrolCount; k++) {
            // Each patrol range is 5 ints: the entity index at 0, the left bound at 2 and the
            // right bound at 4.
            if (c.patrolRanges[k * 5] == e) {
                left = c.patrolRanges[k * 5 + 2];
                right = c.patrolRanges[k * 5 + 4];
            }
        }
        assertEquals(296, left);
        assertEquals(344, right);
        // the player stands on the ramp left of the range, the camera on it
        place(c, 270, level1Ground(270));
        int min = 999, max = -999, turns = 0, last = entityX(c, e), dir = 0;
        StringBuilder trace = new StringBuilder();
        // The loop stops after two turns or 250 frames.
        for (int f = 0; f < 250 && turns < 2; f++) {
            GameHarness.frames(c, 1);
            int x = entityX(c, e);
            trace.append(x).append(' ');
            min = Math.min(min, x);
            max = Math.max(max, x);
            if (x != last) {
                int d = x > last ? 1 : -1;
                if (dir != 0 && d != dir) {
                    turns++;
                }
                dir = d;
                last = x;
            }
        }
        // it turns one 2 px step past a bound
        assertTrue("within the range: " + trace, min >= left - 2 && max <= right + 2);
        assertTrue("reaches the left bound: " + trace, min <= left);
        assertTrue("reaches the right bound: " + trace, max >= right);
        assertEquals("turned at both ends: " + trace, 2, turns);
        assertEquals("the player, out of the range, is left alone", 2, c.health);
        // The player stands still throughout, so it must still be at 270.
        assertEquals(270, c.playerPos[0]);
    }

    @Test
    public void cameraIsClampedToTheMapAndScrollsAtMost8PxACall() throws Exception {
        GameCanvas c = level(1);
        // 14 blocks * 32 px = 448.
        assertEquals("14 blocks of 32 px", 448, c.mapPixelWidth);
        assertEquals(128, c.mapPixelHeight);
        // setScroll centres the 128 px view on the target, within 0..448-128 and 0..128-128
        c.setScroll(200, 100);
        // 200 - 64 = 136 lies within 0..320. y 100 - 64 = 36 is clamped to 0, because the map is
        // only 128 px high.
        assertEquals(136, c.cameraX);
        assertEquals(0, c.cameraY);
        c.setScroll(1000, 500);
        // 1000 - 64 clamps to 448 - 128 = 320, and y is clamped to 0 again.
        assertEquals(320, c.cameraX);
        assertEquals(0, c.cameraY);
        c.setScroll(64, 64);
        assertEquals(0, c.cameraX);
        // a target left of 64 gets its 64 back (the comment in setScroll): target 10 gives 10, not 0
        c.setScroll(10, 10);
        assertEquals(10, c.cameraX);
        assertEquals(0, c.cameraY);
        c.setScroll(0, 0);
        assertEquals(0, c.cameraX);

        // scrollTo moves at most 8 px a call towards the clamped target
        int calls = 0;
        for (int last = c.cameraX; c.cameraX < 320; calls++) {
            c.scrollTo(1000, 40);
            assertTrue("step " + (c.cameraX - last), c.cameraX - last > 0 && c.cameraX - last <= 8);
            assertEquals(0, c.cameraY);
            // clipLeft follows the camera at cameraX - 24 after every step.
            assertEquals(c.cameraX - 24, c.clipLeft);
            last = c.cameraX;
        }
        // From 0 to 320 at 8 px a call takes 40 calls.
        assertEquals(40, calls);
        c.scrollTo(1000, 0);
        assertEquals("stops at the right edge", 320, c.cameraX);
        c.scrollTo(317, 0);
        // 317 is within 8 px, so it is reached in one call.
        assertEquals(317, c.cameraX);
        c.scrollTo(100, 0);
        // The target is 100 - 64 = 36, but one call moves only 8 px: 317 - 8 = 309.
        assertEquals(309, c.cameraX);
        for (int i = 0; i < 50; i++) {
            c.scrollTo(-50, 0);
        }
        assertEquals("stops at the left edge", 0, c.cameraX);
    }

    @Test
    public void tilesetOf256TilesLoadsAndTheWrappedViewDrawsEveryBufferRow() throws Exception {
        // colour table (256 shorts), count byte 255 (256 tiles), 32 bytes a tile
        final byte[] tileset = new byte[512 + 1 + 256 * 32];
        // The count byte holds the tile count minus one, so 255 means 256 tiles.
        tileset[512] = (byte) 255;
        tileset[tileset.length - 1] = 0x21;
        GameHarness.start();
        GameCanvas c = new GameCanvas(GameHarness.midlet) {
            public InputStream openResource(String s) {
                return new ByteArrayInputStream(tileset);
            }
        };
        assertEquals(20, c.loadStage(new StringBuffer("D1"), null, 0, null, 0));
        // The last byte of tile 255 lands at index 8191, so all 256 tiles were read.
        assertEquals(0x21, c.tilePixels[256 * 32 - 1]);

        // the 136 px buffer with only its last row lit, the camera 8 px down: the view's last row
        // is that buffer row
        c.bufferWidth = c.bufferHeight = 136;
        c.screenBuffer = new short[136 * 136];
        for (int x = 0; x < 136; x++) {
            c.screenBuffer[135 * 136 + x] = 0xFFF;
        }
        c.cameraX = 0;
        c.cameraY = 8;
        Image view = Image.createImage(128, 128);
        c.directGraphics = DirectUtils.getDirectGraphics(view.getGraphics());
        c.drawBuffer();
        int[] row = new int[1];
        view.getRGB(row, 0, 1, 0, 127, 1, 1);
        assertEquals(0xFFFFFF, row[0] & 0xFFFFFF);
        view.getRGB(row, 0, 1, 0, 126, 1, 1);
        assertEquals(0, row[0] & 0xFFFFFF);
    }

    @Test
    public void levels5And10OfWorld3LoadAndArePlayedToTheGoal() throws Exception {
        int[][] expected = { // level, form, map width, next screen after 14
            {5, 1, 448, 19},
            {10, 2, 512, 22},
        };
        for (int[] l : expected) {
            // All ten levels are open and the flags are 255, so no lock or missing item can stop
            // the run.
            GameCanvas c = level(l[0], 10, 255); // setup: all levels open, all power items found
            assertEquals(3, c.worldStyle);
            assertEquals(l[1], c.playerForm);
            assertEquals("level " + l[0] + " map width", l[2], c.mapPixelWidth);
            assertEquals("24,96", pos(c));
            find(c, GOAL);
            find(c, 0x4000E); // world 3 enemy
            // The frame cap is 400, but the goal must be reached in under 300 frames.
            int frames = play(c, RIGHT, true, 400, g -> g.screenId == 14);
            assertTrue("level " + l[0] + " in " + frames + " frames", frames < 300);
            // Reaching the goal releases the player, so playerPos is null.
            assertNull("released", c.playerPos);
            // The test waits for menuPhase 1, so Select is not dropped during the opening phase.
            for (int f = 0; f < 20 && c.menuPhase != 1; f++) {
                GameHarness.frames(c, 1);
            }
            assertEquals(0, c.gameStarted);
            c.keyPressed(SELECT);
            GameHarness.frames(c, 1);
            c.keyReleased(SELECT);
            for (int f = 0; f < 20 && c.screenId == 14; f++) {
                GameHarness.frames(c, 1);
            }
            // Screen 14 leads to level select (19) after level 5 and to screen 22 after level 10.
            assertEquals("after level " + l[0], l[3], c.screenId);
        }
    }
}
