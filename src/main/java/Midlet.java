import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The game's start: shows the canvas and runs it in its own thread.
public final class Midlet extends MIDlet {
    public static Midlet instance;
    private GameCanvas canvas;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    // the canvas's hideNotify pauses the game
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
