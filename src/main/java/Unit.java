/**
 * An enemy. Row values: [16] HP, [17] attack, [18] defence, [19] experience it gives, [20] level,
 * [21] speed, [22] the id of the arena it belongs to or -1, [23] rank, [24] hit type. A free enemy
 * comes at the hero once he is in sight; one of an arena waits until the arena engages it.
 */
public class Unit extends Creature {
    /**
     * Action per state and facing: idle, run, attack, hurt by stage, dying, stunned.
     */
    public static final short[][] ACTIONS = {{0, 0}, {0, 0}, {0, 0}, {1, 1}, {1, 1}, {2, 2}, {3, 3, 4, 4, 5, 5}, {6, 6}, {3, 3}};
    private static final int SIGHT = 140;
    private static final int ATTACK_PAUSE = 30;
    public boolean berserkMode = false;
    private int attackWait = 0;

    public void init() {
        this.actionTable = ACTIONS;
        super.init();
        // Current and maximum HP both start from [16].
        this.stats[5] = this.stats[6] = this.data[16];
        this.stats[19] = this.data[17];
        this.stats[20] = this.data[18];
        this.stats[10] = this.data[19];
        this.stats[9] = this.data[20];
        this.stats[15] = this.data[21];
        // The arena id is kept twice. stats[52] is 1 only when the enemy is bound to an arena.
        this.stats[56] = this.stats[55] = this.data[22];
        this.stats[52] = this.data[22] >= 0 ? 1 : 0;
        this.rank = this.data[23];
        this.stats[28] = this.data[24];
        this.showHealth = true;
    }

    public boolean update() {
        HeroUnit hero = GameWorld.hero;
        // Decides only while idle (0) or running (3) and while the hero lives. Attack and hurt run
        // out on their own.
        if ((this.data[3] == 0 || this.data[3] == 3) && hero.stats[5] > 0) {
            int dx = hero.data[8] - this.data[8];
            int dy = hero.data[9] - this.data[9];
            // Reach is measured on the attack action, ACTIONS[5].
            int reach = Geometry2.getRange(this.data[6], ACTIONS[5][0]);
            // A free enemy engages when the hero is within 140 on both axes. A bound one engages
            // only once flagged.
            boolean engaged = hasFlag(FLAG_ENGAGED) || (this.stats[56] < 0 && Math.abs(dx) < SIGHT && Math.abs(dy) < SIGHT);
            // Strikes only when nearly level, under 10 pixels apart vertically.
            if (engaged && Math.abs(dx) <= reach && Math.abs(dy) < 10) {
                if (this.attackWait <= 0) {
                    setDirection(dx < 0 ? 1 : 0);
                    setState((short) 5);
                    // At least 30 updates pass between attack starts. The wait runs down during
                    // the attack too.
                    this.attackWait = ATTACK_PAUSE;
                } else if (this.data[3] != 0) {
                    setState((short) 0);
                }
            } else if (engaged) {
                setDirection(directionTo(hero, 2));
                if (this.data[3] != 3) {
                    setState((short) 3);
                }
            } else if (this.data[3] != 0) {
                setState((short) 0);
            }
        }
        if (this.attackWait > 0) {
            this.attackWait--;
        }
        return super.update();
    }

    public void updateAttack() {
        // Damage is tested on every strike frame of the attack.
        if (isStrikeFrame()) {
            onStrike();
        }
        super.updateAttack();
    }

    /**
     * The blow lands on the hero when the attack box meets his body.
     */
    public void onStrike() {
        short[] box = getAttackBox();
        short[] body = GameWorld.hero.getBodyBox();
        if (box != null && body != null && Geometry2.intersects(box, body)) {
            GameWorld.hero.takeHit(this);
        }
    }

    public void updateHurt() {
        // Hurt type 2 knocks the enemy down; any other type makes it recoil.
        if (this.hurtType == 2) {
            fallDown();
        } else {
            recoil();
        }
        super.updateHurt();
    }

    /**
     * Back to full health and idle, as a new wave's enemy starts.
     */
    public final void resetState() {
        this.stats[5] = getMaxHp();
        clearFlag(FLAG_DEAD | FLAG_STUNNED);
        setFlag(FLAG_ALIVE | FLAG_VISIBLE | FLAG_ENABLED | FLAG_HITTABLE);
        this.berserkMode = false;
        this.hurtStage = 0;
        setState((short) 0);
    }
}
