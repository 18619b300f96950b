package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas, loads its resources, shows it and runs its frame loop on
 * a thread of its own. The loop runs while runState is not 0; the Exit menu sets it to 0.
 */
public class GameMidlet extends MIDlet {

    public int runState = 1;

    private GameCanvas canvas;

    protected void startApp() {
        // The null check keeps resumes cheap: startApp runs again after every pause, and a second
        // canvas or a second frame loop thread must not be made.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            this.canvas.loadResources();
            // The frame loop gets its own thread, so startApp returns to the host at once.
            new Thread(this.canvas).start();
        }
        // Back from pauseApp, showing the canvas again reloads its texts, and a running level
        // comes back paused.
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    /**
     * The host pauses the MIDlet (an incoming call): an empty screen covers the canvas, which is
     * then hidden, stops its sound, drops its texts and paints nothing until startApp.
     */
    protected void pauseApp() {
        Display.getDisplay(this).setCurrent(new Form(null));
    }

    protected void destroyApp(boolean unconditional) {
        this.runState = 0;
    }
}
