import javax.microedition.lcdui.Graphics;

/**
 * An icon or short animation: action iconIndex of the sheet iconSet, drawn on the graphics of the
 * frame being painted. Also holds the screen shake.
 */
public final class DrawRect {
    /**
     * Set by GameWorld.paint each frame. draw does nothing while it is null.
     */
    public static Graphics graphics = null;
    /**
     * Read by paintScene. While it is above 0, the view jitters by up to 3 pixels each way.
     */
    public static int shakeTicks = 0;
    public int iconSet = 0;
    public int iconIndex = 0;
    /**
     * Graphics anchor of the art; the placeholder sheets carry their own offsets.
     */
    public int anchor = Graphics.HCENTER | Graphics.VCENTER;
    private final short[] state = {0, 0};
    private boolean finished = false;

    public final void draw(int x, int y) {
        RenderResult sheet = SceneLoader.tiles == null ? null : SceneLoader.tiles[this.iconSet];
        if (sheet == null || graphics == null || this.iconIndex >= sheet.actionCount) {
            return;
        }
        // finished stays true until reset, and the call that ends the animation still draws.
        if (sheet.advance(this.iconIndex, this.state)) {
            this.finished = true;
        }
        sheet.drawAnimation(graphics, this.iconIndex, this.state[0], x, y, false);
    }

    public final void drawInWorld(int x, int y) {
        // Turns a world point into a screen point.
        draw(x - Camera.getX(), y - Camera.getY());
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void reset() {
        this.finished = false;
        this.state[0] = 0;
        this.state[1] = 0;
    }

    public static final void shake(int ticks) {
        shakeTicks = ticks;
    }

    public static final void stopShake() {
        shakeTicks = 0;
    }
}
