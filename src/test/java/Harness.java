import javax.microedition.lcdui.Image;

/**
 * Starts the game as the emulator does (Headless, RMS in memory, the game's classes loaded by the
 * test's own loader so their state can be read), then, but for StartTest, stops the canvas's loop
 * so that each test steps the frames itself.
 */
public final class Harness {
    /**
     * Off-screen 240x320 image that every frame paints into; pixel() reads it back.
     */
    private static Image canvas = null;

    /**
     * Starts the game with the canvas's own loop running.
     */
    public static void boot() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--quiet", "--usesystemclassloader", "--rms", "memory", "GameMIDlet"});
        // Waits up to 100 × 50 ms = 5 s for the MIDlet to create its screen.
        for (int i = 0; i < 100 && GameMIDlet.screen == null; i++) {
            Thread.sleep(50);
        }
        // Tests run without sound.
        GameWorld.soundOn = false;
        canvas = Image.createImage(240, 320);
    }

    public static void start() throws Exception {
        // The game's state is static and outlives a test, so the game boots once per run and later
        // tests reuse it.
        if (GameMIDlet.screen == null) {
            boot();
            stop();
        }
        // Without this, keys still held at the end of the previous test would keep counting.
        Key.reset();
    }

    public static void stop() throws Exception {
        GameMIDlet.screen.stop();
        // Gives the canvas's loop time to stop before frames are stepped by hand.
        Thread.sleep(200);
    }

    /**
     * One frame of the loop: keys, update, paint.
     */
    public static void frame() {
        Key.update();
        GameWorld.update();
        GameWorld.paint(canvas.getGraphics());
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /**
     * The key is down for exactly one frame.
     */
    public static void press(int mask) {
        Key.keyPressed(mask);
        frame();
        Key.keyReleased(mask);
    }

    public static void keys(int... masks) {
        for (int mask : masks) {
            press(mask);
        }
    }

    /**
     * The text of the message or dialog showing, or null.
     */
    public static String message() throws Exception {
        // dialogMessage is private, so it is read by reflection.
        java.lang.reflect.Field f = GameMenu.class.getDeclaredField("dialogMessage");
        f.setAccessible(true);
        return GameMenu.dialogOpen ? (String) f.get(null) : null;
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * From the title: new game, in play on the first stage.
     */
    public static void newGame() throws Exception {
        start();
        GameMenu.dialogOpen = false;
        GameMenu.close();
        // menu cursors that the game keeps from one visit to the next
        GameMenu.savedCursor = 0;
        java.lang.reflect.Field grid = GameMenu.class.getDeclaredField("gridCursor");
        grid.setAccessible(true);
        grid.setInt(null, 0);
        GameWorld.setState((byte) 2);
        frame();
        press(16384);
        frame();
    }
}
