package game;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.GameMidlet in MicroEmulator's headless launcher (record stores in memory, a fresh
 * JVM per test class) and feeds keys the way the host does. The MIDlet's own thread paints the
 * frames into the headless display.
 */
final class GameHarness {

    static GameMidlet midlet;
    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        // Only the first call launches the emulator. Later calls in the same JVM return the same
        // canvas and MIDlet.
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "game.GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            Displayable current = null;
            // The canvas may become current only after Headless.main returns, so this polls up to
            // 500 times 10 ms (5 s). If nothing is current by then, canvas stays null and the next
            // start launches again.
            for (int i = 0; i < 500 && current == null; i++) {
                Thread.sleep(10);
                current = Display.getDisplay(midlet).getCurrent();
            }
            canvas = (GameCanvas) current;
        }
        return canvas;
    }

    /** A second canvas, made as GameMidlet makes its own but never shown: tests paint its frames. */
    static GameCanvas offscreenCanvas() throws Exception {
        start();
        GameCanvas c = new GameCanvas(midlet);
        // loadResources makes the static hint array anew; the live canvas keeps using its own
        StringBuffer[] liveHints = GameCanvas.hints;
        c.loadResources();
        GameCanvas.hints = liveHints;
        return c;
    }

    static void frames(GameCanvas c, int n) {
        // Each call paints into a fresh 128x128 image, so these frames never reach the headless
        // display.
        Graphics g = Image.createImage(128, 128).getGraphics();
        for (int i = 0; i < n; i++) {
            c.paint(g);
        }
    }

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key through the host, holding it for a few frames. */
    static void press(int key) throws Exception {
        host().keyPressed(key);
        // The pause after the release lets the loop see the key come up before the next press
        // arrives.
        Thread.sleep(120);
        host().keyReleased(key);
        Thread.sleep(120);
    }

    static void hold(int key, long millis) throws Exception {
        host().keyPressed(key);
        Thread.sleep(millis);
        host().keyReleased(key);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // The condition is polled every 20 ms for up to 20 s, then the test fails with the name of
        // what was awaited.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The screen is current, was drawn, and takes keys (its opening phase is over). */
    static void waitReady(final int screen) throws Exception {
        waitFor("screen " + screen + " ready", new Condition() {
            public boolean holds() {
                // drawnScreen equal to screen means the screen has been painted at least once.
                // menuPhase 1 means its opening phase is over.
                return canvas.screenId == screen && canvas.drawnScreen == screen && canvas.menuPhase == 1;
            }
        });
    }

    static void waitScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                // Unlike waitReady, this does not wait for menuPhase 1, so a key sent right after
                // may arrive during the opening phase.
                return canvas.screenId == screen && canvas.drawnScreen == screen;
            }
        });
    }
}
