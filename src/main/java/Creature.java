import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The hero and the enemies: the state machine, animation from the entity's RenderResult, movement
 * and combat. States: 0 idle, 3 run, 5 attack, 6 hurt, 7 dying, 8 stunned; a subclass runs its own
 * others. stats: [5] HP, [6] max HP, [7] MP, [8] max MP, [9] level, [10] experience, [13] HP bonus,
 * [15] speed, [19] attack, [20] defence, [21] attack bonus, [22] defence bonus, [28] hit type.
 */
public class Creature extends Entity {
    public short[][] actionTable;
    public SkillTable skillTable;
    public Hotbar bag;
    public byte comboStep = 0;
    public byte hurtStage = 0;
    public int freezeTicks = 0;
    public boolean[] locks = new boolean[4];
    public Creature target = null;
    public Creature lastHitTarget = null;
    public int targetX;
    public int targetY;
    /**
     * The direction of the last blow taken, as data[15] gives directions; the creature is pushed
     * along it. Whoever calls knockBack sets it.
     */
    public short hitFacing = 0;
    public short cooldownTicks = 0;
    public byte facing = 0;
    public boolean showHealth = false;
    /**
     * {frame, tick} of the action playing.
     */
    public short[] savedPos = {0, 0};
    public short[] renderFlags;
    public int rank = 0;
    public boolean saved = false;
    /**
     * The hit type of the last blow taken.
     */
    public int hurtType = 0;
    private boolean animDone = false;
    private short stateTimer = 0;
    private int pushTicks = 0;
    private int hitEffect = -1;
    private final short[] hitEffectPos = {0, 0};

    /**
     * Allocated before super.init, which keeps it. Entity.init alone would give 16 slots, too few
     * for indices up to 28.
     */
    public void init() {
        if (this.stats == null) {
            this.stats = new int[76];
        }
        super.init();
        applyLook();
        setState((short) 0);
    }

    /**
     * The palette ([5]) and the facing ([15]) that data gives, for a new or a loaded creature.
     */
    public final void applyLook() {
        // A fresh one-element array each call, so a later palette change in data[5] needs this
        // called again.
        this.renderFlags = new short[]{this.data[5]};
        byte dir = Geometry2.directionOf(this.data[15]);
        // A direction with no left or right part gives a negative value and falls back to facing
        // right (0).
        this.facing = dir < 0 ? 0 : dir;
    }

    public boolean update() {
        // A frozen creature skips the whole tick, animation included, so it holds its frame for
        // the hit pause.
        if (this.freezeTicks > 0) {
            this.freezeTicks--;
            return true;
        }
        filterPendingAction();
        // Counted down before the state runs, so setStateTimer(n) on a stunned creature returns it
        // to idle on the nth tick.
        if (this.stateTimer > 0) {
            this.stateTimer--;
        }
        boolean handled = true;
        switch (this.data[3]) {
            case 0:
            case 1:
            case 2:
            case 4:
                break;
            case 3:
                updateRun();
                break;
            case 5:
                updateAttack();
                break;
            case 6:
                updateHurt();
                break;
            case 7:
                onDying();
                break;
            case 8:
                if (this.stateTimer <= 0) {
                    setState((short) 0);
                }
                break;
            // An unknown state returns false so that a subclass's update knows to run it.
            default:
                handled = false;
        }
        // The action is chosen for this tick's state before the sheet advances it. animDone stays
        // set until playAction starts another action.
        updateAnimation();
        RenderResult sheet = sheet();
        if (sheet != null && this.data[7] >= 0 && sheet.advance(this.data[7], this.savedPos)) {
            this.animDone = true;
        }
        return handled;
    }

    private RenderResult sheet() {
        return this.data[6] >= 0 && SceneLoader.tiles != null ? SceneLoader.tiles[this.data[6]] : null;
    }

    public RenderResult render(Graphics g, int x, int y) {
        RenderResult sheet = sheet();
        if (sheet != null && hasFlag(FLAG_VISIBLE) && this.data[7] >= 0) {
            sheet.drawFrame(g, this.data[7], this.savedPos[0], x, y, getFacing() == 0, this.renderFlags);
        }
        // The hit effect advances as it is painted, so it plays at the paint rate. The step on
        // which advance reports the end is not drawn.
        RenderResult effects = SceneLoader.tiles[3];
        if (this.hitEffect >= 0 && effects != null) {
            if (effects.advance(this.hitEffect, this.hitEffectPos)) {
                this.hitEffect = -1;
            } else {
                effects.drawAnimation(g, this.hitEffect, this.hitEffectPos[0], x, y - 20, false);
            }
        }
        drawMarker();
        return sheet;
    }

    public void setState(short state) {
        enterState(state);
    }

    private void enterState(short state) {
        this.data[3] = state;
        // Cleared so that playAction restarts from the first frame even when the new state plays
        // the same action.
        this.data[7] = -1;
        updateAnimation();
    }

    public final boolean isInState(short state) {
        return this.data[3] == state;
    }

    public final void setStateTimer(short ticks) {
        this.stateTimer = ticks;
    }

    /**
     * Plays the action that actionTable gives for the state, the step and the facing.
     */
    public void updateAnimation() {
        if (this.data[3] < 0 || this.data[3] >= this.actionTable.length) {
            return;
        }
        short[] row = this.actionTable[this.data[3]];
        // Each step has two columns, right then left, so combo step 2 facing left plays row[5]. A
        // row too short leaves the action as it was; straight after enterState that is -1, which
        // draws nothing.
        int step = this.data[3] == 6 ? this.hurtStage : (this.data[3] == 5 ? this.comboStep : 0);
        int index = (step << 1) + getFacing();
        if (index < row.length) {
            playAction(row[index]);
        }
    }

    /**
     * A new action starts from its first frame.
     */
    public final void playAction(int action) {
        // The same action carries on from where it is. enterState's -1 is what forces a restart.
        if (this.data[7] != action) {
            this.data[7] = (short) action;
            this.savedPos[0] = 0;
            this.savedPos[1] = 0;
            this.animDone = false;
        }
    }

    /**
     * True once the action playing has run through.
     */
    public final boolean isAnimationDone() {
        return this.animDone;
    }

    public final boolean isActionDone() {
        return isAnimationDone();
    }

    /**
     * True on the first tick of a frame that the sheet marks as a strike.
     */
    public final boolean isStrikeFrame() {
        RenderResult sheet = sheet();
        // Only tick 0 of the frame counts, so a strike frame that lasts several ticks strikes
        // once.
        return sheet != null && this.data[7] >= 0 && this.savedPos[1] == 0 && sheet.isStrike(this.data[7], this.savedPos[0]);
    }

    public final short[] getAttackBox() {
        RenderResult sheet = sheet();
        // The flip test is the one render uses, so the box matches the frame drawn.
        return sheet == null || this.data[7] < 0 ? null : sheet.getBox(this.data[7], this.savedPos[0], true, this.data[8], this.data[9], getFacing() == 0);
    }

    public short[] getBodyBox() {
        RenderResult sheet = sheet();
        return sheet == null || this.data[7] < 0 ? null : sheet.getBox(this.data[7], this.savedPos[0], false, this.data[8], this.data[9], getFacing() == 0);
    }

    public final void setDirection(int direction) {
        this.data[15] = (short) direction;
        this.facing = getDesiredFacing();
    }

    /**
     * 0 right, 1 left.
     */
    public final byte getFacing() {
        return this.facing;
    }

    /**
     * The facing the direction asks for; straight up or down keeps the current one.
     */
    public final byte getDesiredFacing() {
        byte dir = Geometry2.directionOf(this.data[15]);
        return dir < 0 ? this.facing : dir;
    }

    public final void turnTo(int direction) {
        setDirection(direction);
        // The action and animDone are kept, and only the frame goes back to the start.
        this.savedPos[0] = 0;
        this.savedPos[1] = 0;
    }

    /**
     * Mode 0 gives left or right, mode 1 adds up and down, mode 2 the diagonals too.
     */
    public final int directionTo(Entity other, int mode) {
        // Directions: 0 +x, 1 -x, 2 -y, 3 +y, 4 to 7 the diagonals. For example, dx 20 and dy -20
        // give 0 in modes 0 and 1 (a tie counts as horizontal) and 4 in mode 2.
        int dx = other.data[8] - this.data[8];
        int dy = other.data[9] - this.data[9];
        int horizontal = dx < 0 ? 1 : 0;
        if (mode == 0 || (mode == 1 && Math.abs(dx) >= Math.abs(dy)) || (mode == 2 && Math.abs(dy) < 8)) {
            return horizontal;
        }
        int vertical = dy < 0 ? 2 : 3;
        if (mode == 1 || Math.abs(dx) < 8) {
            return vertical;
        }
        return dy < 0 ? (dx < 0 ? 5 : 4) : (dx < 0 ? 7 : 6);
    }

    public final void setPosition(int x, int y) {
        // Cast to short, so coordinates must stay within -32768 to 32767.
        this.data[8] = (short) x;
        this.data[9] = (short) y;
    }

    /**
     * Moves there unless the map cell is blocked or the arena holding this creature refuses.
     */
    public final boolean tryMove(int x, int y) {
        if (Screen.getTileAt(x, y) > 0 || (this.owner != null && !this.owner.canPass(this, x, y))) {
            return false;
        }
        setPosition(x, y);
        return true;
    }

    /**
     * One step of getSpeed() pixels. A diagonal step is taken one axis at a time, facing along that
     * axis while it is checked, so a wall stops only the axis it blocks.
     */
    public final void moveInDirection(int direction) {
        if (direction < 0) {
            return;
        }
        int speed = getSpeed();
        int sx = Geometry2.stepX(direction);
        int sy = Geometry2.stepY(direction);
        if (sx != 0 && sy != 0) {
            // Each axis moves 70% of speed, at least 1. Speed 4 gives 2, and speed 1 gives 1.
            int step = Math.max(1, speed * 7 / 10);
            // Only data[15] changes for the check, which canPass may read. facing stays, and the
            // direction is put back after.
            this.data[15] = (short) (sx > 0 ? 0 : 1);
            tryMove(this.data[8] + sx * step, this.data[9]);
            this.data[15] = (short) (sy > 0 ? 3 : 2);
            tryMove(this.data[8], this.data[9] + sy * step);
            this.data[15] = (short) direction;
        } else {
            tryMove(this.data[8] + sx * speed, this.data[9] + sy * speed);
        }
    }

    /**
     * Up to speed pixels on each axis towards (x, y).
     */
    public final void moveTowards(int direction, int speed, int x, int y) {
        // Each axis is clamped on its own, so a diagonal move covers up to speed on both.
        int dx = Math.max(-speed, Math.min(speed, x - this.data[8]));
        int dy = Math.max(-speed, Math.min(speed, y - this.data[9]));
        tryMove(this.data[8] + dx, this.data[9] + dy);
    }

    public final void setSpeed(int speed, boolean now) {
        this.stats[15] = speed;
    }

    public final int getSpeed() {
        return this.stats[15];
    }

    /**
     * Whether the box is within the reach of this creature's first attack.
     */
    public final boolean isInReach(short[] box) {
        if (box == null) {
            return false;
        }
        // Reach comes from the first attack action (state 5, step 0, facing right). The box runs
        // reach to each side and from 16 above to 1 below the feet.
        int reach = Geometry2.getRange(this.data[6], this.actionTable[5][0]);
        short[] mine = {(short) (this.data[8] - reach), (short) (this.data[9] - 16), (short) (this.data[8] + reach), (short) (this.data[9] + 1)};
        return Geometry2.intersects(mine, box);
    }

    public boolean takeHit(Creature attacker) {
        if (hasFlag(FLAG_DEAD) || this.data[3] == 7) {
            return false;
        }
        setAttacker(attacker);
        // Damage comes first. If it kills, knockBack sees HP 0 and leaves the dying state alone.
        receiveDamage(attacker.getAttackPower(), getDefense(), attacker);
        // Mode 0, so the push is only ever along x.
        this.hitFacing = (short) attacker.directionTo(this, 0);
        knockBack(attacker, attacker.getHitType());
        return true;
    }

    /**
     * power less defence, at least 1; at 0 HP the creature is dead and plays its dying state.
     * Returns the damage.
     */
    public int receiveDamage(int power, int defense, Creature attacker) {
        // For example, power 30 against defence 50 still does 1.
        int damage = Math.max(1, power - defense);
        this.stats[5] -= damage;
        if (this.stats[5] <= 0) {
            this.stats[5] = 0;
            setFlag(FLAG_DEAD);
            // The creature stops being hittable at once, but it stays enabled until its dying
            // action ends.
            clearFlag(FLAG_ALIVE | FLAG_HITTABLE);
            setState((short) 7);
        }
        return damage;
    }

    public boolean onProjectileHit(Projectile projectile) {
        if (hasFlag(FLAG_DEAD) || this.data[3] == 7) {
            return false;
        }
        receiveDamage(projectile.power, getDefense(), projectile.shooter);
        Entity source = projectile.shooter != null ? projectile.shooter : projectile;
        // Pushed away from the source's x. An equal x pushes towards +x.
        this.hitFacing = (short) (source.data[8] <= this.data[8] ? 0 : 1);
        knockBack(source, 1);
        return true;
    }

    /**
     * Throws the creature into the hurt state, to be pushed along hitFacing; a dying one keeps
     * dying. The hurt state is entered without a subclass's setState, so what the blow started (the
     * hero's screen shake) runs on until the creature recovers.
     */
    public void knockBack(Entity source, int type) {
        if (this.stats[5] <= 0) {
            return;
        }
        this.hurtType = type;
        // Four ticks of four pixels make 16 pixels in all, each step checked by tryMove.
        this.pushTicks = 4;
        this.hurtStage = 0;
        enterState((short) 6);
    }

    /**
     * The push of the last blow, four pixels a tick while it lasts.
     */
    public final void recoil() {
        if (this.pushTicks > 0) {
            this.pushTicks--;
            int[] to = Geometry2.getTargetPoint(this.hitFacing, this.data[8], this.data[9], 4);
            tryMove(to[0], to[1]);
        }
    }

    /**
     * Knocked down: hurt stage 1 flies back, stage 2 lies until its action is done.
     */
    public final void fallDown() {
        recoil();
        // Stage 0 becomes 1 on the first call, and stage 1 becomes 2 when its action ends. The
        // push goes on through both.
        if (this.hurtStage == 0) {
            this.hurtStage = 1;
            updateAnimation();
        } else if (this.hurtStage == 1 && this.animDone) {
            this.hurtStage = 2;
            updateAnimation();
        }
    }

    public final void heal(int amount) {
        this.stats[5] = Math.min(this.stats[5] + amount, getMaxHp());
    }

    public final void restoreMana(int amount) {
        this.stats[7] = Math.min(this.stats[7] + amount, getMaxMp());
    }

    public final int getMaxHp() {
        // Max HP includes the bonus, and refreshStats trims HP when the bonus drops.
        return this.stats[6] + this.stats[13];
    }

    public final int getMaxMp() {
        return this.stats[8];
    }

    public final int getDefense() {
        return this.stats[20] + this.stats[22];
    }

    public int getAttackPower() {
        return this.stats[19] + this.stats[21];
    }

    /**
     * 2 knocks the one hit down, 1 makes it recoil.
     */
    public final int getHitType() {
        return this.stats[28];
    }

    /**
     * Ticks the attacker freezes when its blow lands.
     */
    public final int getHitPause() {
        // Hit type 2 pauses 4 ticks, and type 1 pauses 2.
        return getHitType() * 2;
    }

    /**
     * HP and MP no higher than their maximum after the equipment changed.
     */
    public final void refreshStats() {
        this.stats[5] = Math.min(this.stats[5], getMaxHp());
        this.stats[7] = Math.min(this.stats[7], getMaxMp());
    }

    /**
     * Called on each strike frame of an attack; what the blow hits is the subclass's part.
     */
    public void onStrike() {
    }

    public final void showHitEffect(int effect) {
        this.hitEffect = effect;
        this.hitEffectPos[0] = 0;
        this.hitEffectPos[1] = 0;
    }

    public final void setAttacker(Entity attacker) {
        // Only a creature becomes the target, but any attacker marks this one engaged.
        if (attacker instanceof Creature) {
            this.target = (Creature) attacker;
        }
        setFlag(FLAG_ENGAGED);
    }

    public final void showMessage(int type, String message) {
        GameMenu.showDialog(message, null, null, 0);
    }

    public int getSkillGroup() {
        return 0;
    }

    public void regenerate() {
    }

    public void computeAttackRange() {
    }

    public void setPendingAction(byte action) {
    }

    public void queueAction(byte action, short direction) {
        setDirection(direction);
    }

    public void clearPendingAction() {
    }

    public void filterPendingAction() {
    }

    public void updateRun() {
        moveInDirection(this.data[15]);
    }

    /**
     * Back to idle once the attack has run through.
     */
    public void updateAttack() {
        if (this.data[3] == 5 && this.animDone) {
            setState((short) 0);
        }
    }

    /**
     * Back to idle once the hurt action is done.
     */
    public void updateHurt() {
        if (this.data[3] == 6 && this.animDone) {
            this.hurtStage = 0;
            setState((short) 0);
        }
    }

    /**
     * When the dying action is done the creature is gone and the hero gains its experience.
     */
    public void onDying() {
        // FLAG_ENABLED is cleared in the same branch, so experience is given once. GameWorld.hero
        // must be set.
        if (this.animDone && hasFlag(FLAG_ENABLED)) {
            clearFlag(FLAG_VISIBLE | FLAG_ENABLED | FLAG_ENGAGED);
            GameWorld.hero.gainExperience(this);
        }
    }

    public void cleanup() {
        // Drops the references to other entities when the stage is cleared.
        this.owner = null;
        this.target = null;
        this.lastHitTarget = null;
    }

    /**
     * Only the hero shows the health of what it fights.
     */
    public void drawTargetHealth(Graphics g) {
    }

    public void load(DataInputStream in) throws Exception {
        // Both arrays are replaced whole, with their lengths taken from the stream. The caller
        // applies the look afterwards.
        this.data = Geometry2.readShorts(in);
        this.stats = Geometry2.readInts(in);
    }
}
