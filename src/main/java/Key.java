/**
 * The keys as bit masks: 1 up, 2 down, 4 left, 8 right, 16 shortcut, 32 key 1, 64 key 3, 128 key
 * 5, 256 key 7, 512 key 9, 2048 buy/sell tab, 4096 left soft, 8192 right soft, 16384 fire, 32768
 * back. The canvas reports the events; each frame update() makes the presses since the last frame
 * visible to the game.
 */
public final class Key {
    // key codes: digits, arrows, '#', the soft keys, fire and clear
    private static final int[] CODES = {50, -1, 56, -2, 52, -3, 54, -4, 48, 49, 51, 53, 55, 57, 35, -6, -7, -5, -8};
    /**
     * Parallel to CODES: a digit and its arrow share one mask, so "2" and up both give 1. A code
     * not listed gives 0, which changes nothing.
     */
    private static final int[] MASKS = {1, 1, 2, 2, 4, 4, 8, 8, 16, 32, 64, 128, 256, 512, 2048, 4096, 8192, 16384, 32768};
    /**
     * Parallel to MASKS. getKeyName returns the first match, so mask 1 names the digit, never the
     * arrow.
     */
    private static final String[] NAMES = {"2", "上", "8", "下", "4", "左", "6", "右", "0", "1", "3", "5", "7", "9", "#", "左软键", "右软键", "确定键", "返回键"};
    /**
     * A direction pressed again within this many frames is a double tap.
     */
    private static final int DOUBLE_TAP_FRAMES = 6;
    private static int down = 0;
    private static int pressed = 0;
    private static int framePressed = 0;
    private static int tapped = 0;
    private static int frameTapped = 0;
    private static boolean event = false;
    private static boolean frameEvent = false;
    private static int frame = 0;
    /**
     * Starts far below frame 0, so the first press of a direction is never a double tap.
     */
    private static final int[] lastTap = {-100, -100, -100, -100};

    public static final int maskOf(int keyCode) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == keyCode) {
                return MASKS[i];
            }
        }
        return 0;
    }

    public static final synchronized void keyPressed(int mask) {
        down |= mask;
        pressed |= mask;
        event = true;
        // Only bits 0 to 3, the directions, are timed for double taps.
        for (int bit = 0; bit < 4; bit++) {
            if ((mask & (1 << bit)) != 0) {
                // Left at frame 10 and again at frame 16: 16 - 10 = 6, a double tap; at frame 17
                // it is not.
                if (frame - lastTap[bit] <= DOUBLE_TAP_FRAMES) {
                    tapped |= 1 << bit;
                }
                lastTap[bit] = frame;
            }
        }
    }

    public static final synchronized void keyRepeated(int mask) {
        down |= mask;
    }

    public static final synchronized void keyReleased(int mask) {
        down &= ~mask;
    }

    /**
     * Presses gathered since the last frame are published and cleared, so each press shows for
     * exactly one frame. A repeat event never counts as a press.
     */
    public static final synchronized void update() {
        frame++;
        framePressed = pressed;
        pressed = 0;
        frameTapped = tapped;
        tapped = 0;
        frameEvent = event;
        event = false;
    }

    /**
     * True when any key of the mask was pressed this frame, so 20480 is fire or the left soft key.
     */
    public static final boolean isPressed(int mask) {
        return (framePressed & mask) != 0;
    }

    /**
     * True when every key of the mask is held, so 5 is up and left together.
     */
    public static final boolean isDown(int mask) {
        return (down & mask) == mask;
    }

    public static final boolean isDoubleTapped(int mask) {
        // The tap only counts while the key is still held.
        return (frameTapped & mask) != 0 && isDown(mask);
    }

    public static final synchronized void reset() {
        down = 0;
        pressed = 0;
        framePressed = 0;
        tapped = 0;
        frameTapped = 0;
    }

    public static final boolean hasKeyEvent() {
        return frameEvent;
    }

    public static final String getKeyName(int mask) {
        for (int i = 0; i < MASKS.length; i++) {
            if (MASKS[i] == mask) {
                return NAMES[i];
            }
        }
        return "";
    }
}
