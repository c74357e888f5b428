/**
 * The frame clock of play: counts frames and runs down the screen shake.
 */
public final class Ticker {
    public static int frame = 0;

    public static final void tick() {
        frame++;
        if (DrawRect.shakeTicks > 0) {
            DrawRect.shakeTicks--;
        }
    }
}
