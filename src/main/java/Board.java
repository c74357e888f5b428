/**
 * The stage's switches, set and read by the arena triggers, the camera zones and the save screen.
 */
public final class Board {
    /**
     * newGame puts a zeroed array in its place and loadGame the saved one.
     */
    public static short[] switches = new short[64];
    public static boolean waitingForAction = false;
}
