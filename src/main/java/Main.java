import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp builds the loader canvas, which checks the game's resource and then calls
 * startGameA and startGameB on its own thread; those start the app canvas GameCanvas2.
 */
public class Main extends MIDlet {
    public GameCanvas2 game;
    private boolean started;
    private boolean destroyed;

    protected void startApp() {
        // startApp runs again after pauseApp; the loader is built once.
        if (started) {
            return;
        }
        started = true;
        new GameCanvas(this, 0).start2();
    }

    public void startGameA() {
        game = new GameCanvas2(this, Display.getDisplay(this));
        Display.getDisplay(this).setCurrent(game);
    }

    public void startGameB() {
        new Thread(game).start();
    }

    protected void pauseApp() {
        // The canvas pauses itself in hideNotify.
    }

    // Called by the AMS and again by GameCanvas2.run once its loop has ended.
    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        if (game != null) {
            game.stop();
        }
        notifyDestroyed();
    }
}
