/**
 * The frame clock of play: runs down the screen shake.
 */
public final class Ticker {
    public static final void tick() {
        // Never goes below zero.
        if (DrawRect.shakeTicks > 0) {
            DrawRect.shakeTicks--;
        }
    }
}
