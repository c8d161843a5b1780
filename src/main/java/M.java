/*
 * Application entry point: building the MIDlet shows a PuzzleCanvas, and destroying it saves the
 * game first if PuzzleCanvas.playing is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class M extends MIDlet {

    /**
     * Static handle to the MIDlet, assigned in the constructor.
     */
    public static M instance;
    public M() {
        M.instance = this;
        // The canvas is shown here rather than in startApp, which therefore stays empty.
        Display.getDisplay(this).setCurrent(new PuzzleCanvas());
    }
    
    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() {
        this.notifyPaused();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The save runs before notifyDestroyed.
        if (PuzzleCanvas.playing) {
            PuzzleCanvas.saveGame();
        }
        this.notifyDestroyed();
    }

}
