/**
 * The game loop's speed.
 */
public final class FrameRate {
    /**
     * At 20 frames a second, 600 ticks last 30 seconds.
     */
    public static final int fps = 20;
}
