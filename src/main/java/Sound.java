import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through the phone's media player. Where the machine has no sound device the player cannot
 * be made and the game stays quiet.
 */
public final class Sound {
    private static Player player = null;

    public static final void play(String name, boolean loop) {
        // Only one player exists; the previous one is closed first.
        stop();
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/" + name + ".wav"), "audio/x-wav");
            if (loop) {
                // A loop count of -1 repeats without end.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static final void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
