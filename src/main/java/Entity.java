import javax.microedition.lcdui.Graphics;

/**
 * Anything placed in a stage. data holds the stage row: [0] type, [1] id, [2] flags, [3] state, [5]
 * palette, [6] RenderResult id, [7] action, [8] x, [9] y, [10] width and [11] height of a trigger
 * area, [15] direction, [16..] the type's own values. stats holds what the type computes from them.
 */
public class Entity {
    /**
     * These flags use bits 0 to 6 of data[2], a short, so a subclass has bits 7 to 15.
     */
    public static final int FLAG_ALIVE = 1;
    public static final int FLAG_VISIBLE = 2;
    public static final int FLAG_ENABLED = 4;
    public static final int FLAG_HITTABLE = 8;
    public static final int FLAG_ENGAGED = 16;
    public static final int FLAG_DEAD = 32;
    public static final int FLAG_STUNNED = 64;
    /**
     * The first bit free for a subclass's own flags.
     */
    public static final int FLAG_BIT_OFFSET = 7;
    public static DrawRect sharedEffect = null;
    public short[] data;
    public int[] stats;
    /**
     * The arena that holds this entity, or null.
     */
    public ArenaUnit owner = null;
    public short fixedX = -1;
    public short fixedY = -1;
    public boolean cameraMoving = false;
    private DrawRect marker = null;
    private int markerX;
    private int markerY;

    /**
     * A subclass may allocate stats before calling this; it is kept.
     */
    public void init() {
        // Kept when already allocated, so a subclass's larger array survives.
        if (this.stats == null) {
            this.stats = new int[16];
        }
    }

    public boolean update() {
        return true;
    }

    /**
     * Draws the entity with its anchor at screen point (x, y).
     */
    public RenderResult render(Graphics g, int x, int y) {
        // Always frame 0 and unflipped. Creature draws its own frames.
        RenderResult sheet = this.data[6] >= 0 && SceneLoader.tiles != null ? SceneLoader.tiles[this.data[6]] : null;
        if (sheet != null && hasFlag(FLAG_VISIBLE) && this.data[7] >= 0) {
            sheet.drawFrame(g, this.data[7], 0, x, y, false, null);
        }
        drawMarker();
        return sheet;
    }

    protected final void drawMarker() {
        if (this.marker != null) {
            this.marker.drawInWorld(this.markerX, this.markerY);
        }
    }

    /**
     * World corners: the trigger area where the row gives one, else the body box, else the point.
     */
    public short[] getBounds() {
        if (this.data[10] > 0) {
            // Corners are {left, top, right, bottom}. The arena row at x 620, y 64, 240 by 192
            // gives {620, 64, 860, 256}.
            return new short[]{this.data[8], this.data[9], (short) (this.data[8] + this.data[10]), (short) (this.data[9] + this.data[11])};
        }
        short[] box = getBodyBox();
        // With no box, this gives a zero-size box at the point.
        return box != null ? box : new short[]{this.data[8], this.data[9], this.data[8], this.data[9]};
    }

    public final boolean overlaps(Entity other) {
        return other != null && Geometry2.intersects(getBounds(), other.getBounds());
    }

    public short[] getBodyBox() {
        return null;
    }

    /**
     * Whether this entity's type has any of the kind bits of GameWorld.typeFlags: 1 a target of
     * the hero, 2 shows its health, 4 large.
     */
    public final boolean isKind(int kind) {
        // data[0] must index typeFlags. Type 2 gives 5, a target that is large.
        return (GameWorld.typeFlags[this.data[0]] & kind) != 0;
    }

    public final int getPosX() {
        return this.data[8];
    }

    public final int getPosY() {
        return this.data[9];
    }

    /**
     * The world point above the entity where marks are drawn.
     */
    public final int getDrawX() {
        return this.data[8];
    }

    public final int getDrawY() {
        // The top of the body box where there is one, else the foot point.
        short[] box = getBodyBox();
        return box != null ? box[1] : this.data[9];
    }

    public final void setMarker(DrawRect mark, int x, int y) {
        this.marker = mark;
        this.markerX = x;
        this.markerY = y;
    }

    public final void setFlag(int flag) {
        this.data[2] |= flag;
    }

    public final void clearFlag(int flag) {
        this.data[2] &= ~flag;
    }

    /**
     * True when any of the bits is set.
     */
    public final boolean hasFlag(int flag) {
        // Any, not all: hasFlag(FLAG_ALIVE | FLAG_DEAD) is true when either is set.
        return (this.data[2] & flag) != 0;
    }
}
