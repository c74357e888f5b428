import javax.microedition.lcdui.Graphics;

/**
 * A shot: flies from where it is spawned until its life runs out or a blocked cell stops it, and
 * hits the first creature on the other side that its box meets (all of them when piercing); then it
 * plays its hit action, if it has one, and is gone.
 */
public final class Projectile extends Entity {
    private static final int SPEED = 8;
    public int power;
    public Creature shooter;
    private int life;
    private short hitAction;
    private boolean piercing;
    private boolean hitting = false;
    private Entity follow;
    private short[] hitBox;
    private int dx;
    private int dy;
    private final short[] pos = {0, 0};

    /**
     * type is the entity type, sheet and action what it shows, hitAction what it plays on a hit (-1
     * none); (vx, vy) is its speed per tick, or zero for SPEED along the key direction; follow is a
     * target it steers to, or null; hitBox its box around its point, or null for the action's
     * attack box.
     */
    public static final Projectile spawn(Entity follow, int type, int sheet, int action, int hitAction, int x, int y, int vx, int vy, short key, int life, int power, Creature shooter, short[] hitBox, boolean piercing) {
        Projectile p = new Projectile();
        p.data = new short[16];
        p.data[0] = (short) type;
        p.data[2] = (short) (FLAG_ALIVE | FLAG_VISIBLE | FLAG_ENABLED);
        p.data[6] = (short) sheet;
        p.data[7] = (short) action;
        p.data[8] = (short) x;
        p.data[9] = (short) y;
        p.hitAction = (short) hitAction;
        p.dx = vx;
        p.dy = vy;
        if (vx == 0 && vy == 0) {
            // Key bits: 8 right, 4 left, 2 down, 1 up. Key 9 gives (8, -8). Opposite keys cancel,
            // and key 0 leaves the shot still.
            p.dx = ((key & 8) != 0 ? SPEED : 0) - ((key & 4) != 0 ? SPEED : 0);
            p.dy = ((key & 2) != 0 ? SPEED : 0) - ((key & 1) != 0 ? SPEED : 0);
        }
        p.life = life;
        p.power = power;
        p.shooter = shooter;
        p.follow = follow;
        p.hitBox = hitBox;
        p.piercing = piercing;
        p.init();
        // Null when the world does not take it, so callers must check.
        return GameWorld.add(p) ? p : null;
    }

    public final boolean update() {
        RenderResult sheet = SceneLoader.tiles[this.data[6]];
        if (this.hitting) {
            // Once hitting, it neither moves nor tests hits. It ends when the hit action completes
            // its run.
            if (sheet.advance(this.hitAction, this.pos)) {
                end();
            }
            return true;
        }
        // Life is decremented first, so life 0 ends on the first update. The cell is tested before
        // moving. Outside the map counts as blocked, so a shot leaving the map ends.
        if (--this.life < 0 || Screen.getTileAt(this.data[8], this.data[9]) > 0) {
            end();
            return true;
        }
        if (this.follow != null) {
            // Each axis is clamped to ±SPEED, so a target within 8 pixels is reached exactly.
            this.dx = Math.max(-SPEED, Math.min(SPEED, this.follow.data[8] - this.data[8]));
            this.dy = Math.max(-SPEED, Math.min(SPEED, this.follow.data[9] - this.data[9]));
        }
        this.data[8] += this.dx;
        this.data[9] += this.dy;
        // Null when the current frame has no attack box; such a frame hits nothing.
        short[] box = this.hitBox == null ? sheet.getBox(this.data[7], this.pos[0], true, this.data[8], this.data[9], false)
                : new short[]{(short) (this.data[8] + this.hitBox[0]), (short) (this.data[9] + this.hitBox[1]), (short) (this.data[8] + this.hitBox[2]), (short) (this.data[9] + this.hitBox[3])};
        if (box != null) {
            for (int i = 0; i < GameWorld.activeCount; i++) {
                Entity e = GameWorld.entities[GameWorld.activeIds[i]];
                // A hero's shot hits only kind 1. Any other shooter's shot hits only the hero. The
                // shooter and fallen creatures are skipped.
                if (!(e instanceof Creature) || e == this.shooter || e.hasFlag(FLAG_DEAD) || !e.hasFlag(FLAG_ALIVE)
                        || ((this.shooter instanceof HeroUnit) ? !e.isKind(1) : e != GameWorld.hero)) {
                    continue;
                }
                short[] body = e.getBodyBox();
                // A creature may refuse the hit. A piercing shot never stops and can hit several
                // creatures in one tick.
                if (body != null && Geometry2.intersects(box, body) && ((Creature) e).onProjectileHit(this) && !this.piercing) {
                    // Restarts at frame 0, so the hit action plays from its start.
                    this.hitting = this.hitAction >= 0;
                    this.pos[0] = 0;
                    this.pos[1] = 0;
                    if (!this.hitting) {
                        end();
                    }
                    return true;
                }
            }
        }
        sheet.advance(this.data[7], this.pos);
        return true;
    }

    private void end() {
        setFlag(FLAG_DEAD);
        clearFlag(FLAG_ALIVE | FLAG_VISIBLE | FLAG_ENABLED);
    }

    public final RenderResult render(Graphics g, int x, int y) {
        RenderResult sheet = SceneLoader.tiles[this.data[6]];
        if (sheet != null && hasFlag(FLAG_VISIBLE)) {
            sheet.drawAnimation(g, this.hitting ? this.hitAction : this.data[7], this.pos[0], x, y, false);
        }
        return sheet;
    }
}
