/*
 * Runs the game's lifecycle: the first start makes the Screen and enters the title state, and
 * every start shows that screen and starts it. Pausing stops the screen, and exit stops it and the
 * sound before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs its loop from the title on.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance = null;
    public static Screen screen = null;

    protected final void startApp() {
        instance = this;
        if (screen == null) {
            screen = new Screen();
            GameWorld.setState((byte) 2);
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.start();
    }

    protected final void pauseApp() {
        screen.stop();
    }

    protected final void destroyApp(boolean unconditional) {
        // destroyApp can run before any start, while screen is still null.
        if (screen != null) {
            screen.stop();
        }
        Sound.stop();
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
