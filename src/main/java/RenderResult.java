import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animation sheet read from the scene file: actions made of frames. A frame record is
 * {duration in ticks, strike flag, body box (4), attack box (4), part count, then for each part its
 * Sprite id, palette, sprite frame, dx, dy}. Boxes are corners relative to the anchor point for the
 * sheet's own facing, which is left; all zero means none. Drawn flipped, every x is mirrored.
 */
public final class RenderResult {
    /**
     * Offsets into a frame record. Parts start at PARTS + 1, five shorts each.
     */
    private static final int BODY = 2;
    private static final int ATTACK = 6;
    private static final int PARTS = 10;
    public short actionCount;
    private short[][][] frames;

    public static final RenderResult read(DataInputStream in) throws Exception {
        RenderResult result = new RenderResult();
        result.actionCount = in.readShort();
        result.frames = new short[result.actionCount][][];
        for (int a = 0; a < result.actionCount; a++) {
            result.frames[a] = new short[in.readShort()][];
            for (int f = 0; f < result.frames[a].length; f++) {
                // Each record is preceded by its length in shorts.
                short[] record = new short[in.readShort()];
                for (int i = 0; i < record.length; i++) {
                    record[i] = in.readShort();
                }
                result.frames[a][f] = record;
            }
        }
        return result;
    }

    /**
     * Steps state {frame, tick} one tick through the action; true when the action has run through
     * and starts again.
     */
    public final boolean advance(int action, short[] state) {
        short[][] list = this.frames[action];
        // A state left over from a longer action restarts at frame 0.
        if (state[0] >= list.length) {
            state[0] = 0;
        }
        // Durations 0 and 1 both hold a frame for one tick.
        if (++state[1] >= list[state[0]][0]) {
            state[1] = 0;
            if (++state[0] >= list.length) {
                state[0] = 0;
                return true;
            }
        }
        return false;
    }

    public final int frameCount(int action) {
        return this.frames[action].length;
    }

    /**
     * Draws the frame's parts at (x, y). renderFlags[0], where given, is the palette of every part.
     */
    public final void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flip, short[] renderFlags) {
        // An unknown action, or no sprites loaded, draws nothing.
        if (action < 0 || action >= this.actionCount || SceneLoader.objects == null) {
            return;
        }
        // Frame taken modulo the count, so a running frame counter works.
        short[] record = this.frames[action][frame % this.frames[action].length];
        for (int i = 0, p = PARTS + 1; i < record[PARTS]; i++, p += 5) {
            Sprite sprite = SceneLoader.objects[record[p]];
            if (sprite == null) {
                continue;
            }
            sprite.setPalette(renderFlags != null ? renderFlags[0] : record[p + 1]);
            int dx = record[p + 3];
            if (flip) {
                // Mirrors the part. dx 4 with width 10 becomes -14, spanning -14 to -4.
                dx = -dx - sprite.getWidth(record[p + 2]);
            }
            sprite.drawFrame(g, record[p + 2], x + dx, y + record[p + 4], -1, -1, flip ? 1 : 0, 0);
        }
    }

    public final void drawAnimation(Graphics g, int action, int frame, int x, int y, boolean flip) {
        drawFrame(g, action, frame, x, y, flip, null);
    }

    public final boolean isStrike(int action, int frame) {
        return this.frames[action][frame % this.frames[action].length][1] != 0;
    }

    /**
     * The body (attack false) or attack box of a frame placed at (x, y), as world corners, or
     * null.
     */
    public final short[] getBox(int action, int frame, boolean attack, int x, int y, boolean flip) {
        short[] record = this.frames[action][frame % this.frames[action].length];
        int at = attack ? ATTACK : BODY;
        if (record[at] == 0 && record[at + 1] == 0 && record[at + 2] == 0 && record[at + 3] == 0) {
            return null;
        }
        // Swapping and negating keeps left below right. Corners -10 and 20 flip to -20 and 10.
        int left = flip ? -record[at + 2] : record[at];
        int right = flip ? -record[at] : record[at + 2];
        return new short[]{(short) (x + left), (short) (y + record[at + 1]), (short) (x + right), (short) (y + record[at + 3])};
    }

    public final int getReach(int action) {
        int reach = 0;
        for (int f = 0; f < this.frames[action].length; f++) {
            short[] record = this.frames[action][f];
            // The largest horizontal attack edge over all frames, by absolute value, so it holds
            // for either facing.
            reach = Math.max(reach, Math.max(Math.abs(record[ATTACK]), Math.abs(record[ATTACK + 2])));
        }
        return reach;
    }

    public final void markUsed(long[] markers) {
        for (int a = 0; a < this.frames.length; a++) {
            for (int f = 0; f < this.frames[a].length; f++) {
                short[] record = this.frames[a][f];
                for (int i = 0, p = PARTS + 1; i < record[PARTS]; i++, p += 5) {
                    // One bit per sprite id: word id >> 6, bit id % 64. Id 70 sets bit 6 of word
                    // 1.
                    markers[record[p] >> 6] |= 1L << (record[p] % 64);
                }
            }
        }
    }

    /**
     * After this, any call that reads frames throws.
     */
    public final void dispose() {
        this.frames = null;
        this.actionCount = 0;
    }
}
