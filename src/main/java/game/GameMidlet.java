package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas, loads its resources, shows it and runs its frame loop on
 * a thread of its own. The loop runs while runState is not 0; the Exit menu sets it to 0.
 */
public class GameMidlet extends MIDlet {

    public int runState = 1;

    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            this.canvas.loadResources();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        } else {
            // back from a pause: the canvas loads its texts again and a running level comes back
            // paused
            this.canvas.showNotify();
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    /** The host pauses the MIDlet (an incoming call): the canvas stops its sound and drops texts. */
    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        this.runState = 0;
    }
}
