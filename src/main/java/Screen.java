/*
 * Runs the game on its own thread. Each pass updates the keys, then the world, then paints and
 * waits for the paint to finish before sleeping out the rest of the frame. Key events arrive on
 * the canvas's event thread and only set bits in Key. The static map is a grid of digit
 * characters, 16 pixels per cell, read through getTileAt.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: runs the loop at FrameRate.fps, hands the keys to Key and paints GameWorld.
 * Also holds the stage's map of 16-pixel cells.
 */
public final class Screen extends Canvas implements Runnable {
    public static final int TILE = 16;
    public static String[] map = null;
    private volatile boolean running = false;

    public Screen() {
        setFullScreenMode(true);
    }

    public static final int width() {
        return 240;
    }

    public static final int height() {
        return 320;
    }

    public static final int marginX() {
        return TILE;
    }

    public static final int marginY() {
        return TILE;
    }

    public static final int getMapWidth() {
        // Uses only the first row's length.
        return map == null ? 0 : map[0].length() * TILE;
    }

    public static final int getMapHeight() {
        return map == null ? 0 : map.length * TILE;
    }

    /**
     * The cell under a point; outside the map counts as blocked.
     */
    public static final int getTileAt(int x, int y) {
        if (map == null) {
            return 0;
        }
        int row = y / TILE;
        int col = x / TILE;
        // Negative coordinates need their own test, because x / TILE turns -5 into 0.
        if (x < 0 || y < 0 || row >= map.length || col >= map[row].length()) {
            return 1;
        }
        // Returns the digit's value, where '0' gives 0, an open cell; for example (40, 20) reads
        // row 1, column 2.
        return map[row].charAt(col) - '0';
    }

    public final synchronized void start() {
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    public final void stop() {
        this.running = false;
    }

    public final void run() {
        int frameTime = 1000 / FrameRate.fps;
        while (this.running) {
            long begin = System.currentTimeMillis();
            Key.update();
            GameWorld.update();
            repaint();
            // Blocks until paint is done, so the next update cannot change the world while it is
            // being painted.
            serviceRepaints();
            // Sleeps whatever is left of the frame, but at least 1 ms: at 20 fps (50 ms), a pass
            // that took 30 ms sleeps 20.
            long rest = frameTime - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        GameWorld.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        Key.keyPressed(Key.maskOf(keyCode));
    }

    protected final void keyRepeated(int keyCode) {
        Key.keyRepeated(Key.maskOf(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        Key.keyReleased(Key.maskOf(keyCode));
    }
}
