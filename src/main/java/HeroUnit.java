/*
 * Implements the player's hero: input becomes a pending action, the action becomes a state, and
 * each state is advanced once per frame. Each update() ticks cooldowns and regeneration, then
 * handleInput() reads keys and stores a pendingAction. updateBehaviour() turns that action into a
 * setState() call. The base update then runs the attack or hurt handlers, or a private tickStateN
 * method per state. Hits land through attackTargets(), which feeds shared statics
 * (consecutiveHits, idleCounter) and the stats meters. save() and load() must write and read
 * fields in exactly the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero keeps its numbers in two arrays inherited from Creature: data (shorts) and stats (ints,
 * 98 slots allocated in init). data[3] is read as the current state id, data[8]/data[9] as the x/y
 * position and data[15] as the direction.
 */
public final class HeroUnit extends Creature {
    /**
     * When set, the key checked in tryBerserkSkill queues action 11 (state 16), and tickState16
     * waits for that animation before calling GameWorld.finishTransform; when clear, state 16
     * drops straight back to 0. Written and restored by save/load.
     */
    public static boolean berserkMode = false;

    /**
     * A positive value makes handleInput wait until that key is pressed, showing a prompt dialog
     * on any other key. Pressing it sets the value to -999, after which every handleInput stores
     * the resulting state in lastSkillState; load resets it to -1.
     */
    public static int pickedKeyIndex;

    /**
     * Per-combo-step hit type, written to stats[28] on a strike frame when the unit is ranged. Only
     * steps below stats[89] read it, so the array length must cover stats[89].
     */
    private static final int[] RANGED_HIT_TYPES = {1, 1, 2, 1, 1, 2};

    /**
     * Melee counterpart of RANGED_HIT_TYPES, read the same way.
     */
    private static final int[] MELEE_HIT_TYPES = {1, 1, 1, 2, 2, 2};

    /**
     * Lazily loaded by drawComboCounter on first use, as are the two images below.
     */
    private static Image rangedComboLabel = null;
    private static Image meleeComboLabel = null;
    private static Image comboDigits = null;

    // animation ids per state, indexed by (step << 1) + facing
    public static final short[][] state_action = {
            {0, 0},
            {0, 0},
            {0, 0},
            {1, 1},
            {1, 1},
            {4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 13, 13, 12, 12},
            {14, 14, 15, 15, 16, 16},
            {0, 0},
            {18, 18},
            {5, 5, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9},
            {10, 10},
            {2, 2},
            {11, 11},
            {3, 3},
            {17, 17},
            {20, 20},
            {21, 21},
            {19, 19},
            {0, 0},
    };

    /**
     * While set, takeHit skips the damage and knockback but still reports a hit, and render draws
     * the effect sprites beneath the body instead of over it. removeEffect(3) clears it.
     */
    public static final int FLAG_NO_ENEMY_EFFECT = 1 << FLAG_BIT_OFFSET;
    /**
     * Blocks handleInput entirely in update while set.
     */
    public static final int FLAG_NO_CAST = 1 << (FLAG_BIT_OFFSET + 0x1);
    /**
     * Blocks the queued attack actions in tryQueuedAction and updateBehaviour, and makes castSkill
     * refuse with a message.
     */
    public static final int FLAG_NO_ATTACK = 1 << (FLAG_BIT_OFFSET + 0x2);
    public static final int FLAG_HIDDEN = 1 << (FLAG_BIT_OFFSET + 0x3);
    /**
     * State recorded by handleInput once pickedKeyIndex is -999. When Board.waitingForAction is
     * set and the animation of that same state finishes, update clears the wait, switches
     * GameWorld to state 8 and resets this to -1.
     */
    private int lastSkillState = -1;

    /**
     * Counts regenerate calls; every FrameRate.fps-th call heals by stats[60] and restores mana by
     * stats[61]. Saved with the hero.
     */
    public int tickCount;
    /**
     * Hits landed in the current chain, drawn by drawComboCounter. update zeroes it once
     * idleCounter has passed 12 without a hit while no skill is being cast.
     */
    public static int consecutiveHits = 0;
    /**
     * Frames since the last landed hit. It is zeroed by attackTargets and on entering state 5. Its
     * parity also picks between ranged hit effects 5 and 6.
     */
    private static int idleCounter = 0;
    /**
     * Action code chosen from input this frame; -1 means none. updateBehaviour maps it to a state,
     * and tryQueuedAction reads codes 4 to 6 during combos.
     */
    private short pendingAction;
    /**
     * Skill being cast, or -1 for plain attacks. While set, getAttackPower uses the skill's stat
     * and attackTargets adds hits to stats[83 + activeSkill].
     */
    private int activeSkill = -1;
    /**
     * Dash distance derived from data[6]; setState(10) uses it to place the dash target point.
     */
    public int attackRange;

    /**
     * While set, attack actions are dropped: filterPendingAction keeps only actions 1 and 3,
     * updateAttack clears the pending action, updateBehaviour ignores attack codes, and
     * updateAnimation stops switching animations. Saved and restored.
     */
    public static boolean isLocked;

    /**
     * Doubles each experience award in gainExperience.
     */
    public static boolean doubleExp = false;

    /**
     * Derived from stats[88] == 0 in both init and load. It selects the hit-type table, the ranged
     * dash on combo step 6, the hit effect ids and the combo label image.
     */
    public boolean isRanged = true;

    /**
     * Passed to SkillTable and Equipment.create, so it must be set before either is built.
     */
    public byte faction = 0;

    /**
     * One entry per equipment slot (0 to 2); applyEquipment removes the old item's bonuses before
     * storing the new one.
     */
    public Equipment[] equipped = new Equipment[3];

    /**
     * Two-short animation cursor for the overlay effect in stats[68]; advance() writes it, and
     * both values being 0 marks the animation as finished.
     */
    private short[] effectRect = new short[2];

    /**
     * Pet held during state 11; released and cleared when that action ends.
     */
    private Pet grabTarget = null;

    /**
     * Set by pending action 4. When the current combo step's animation ends, it advances comboStep
     * instead of returning to idle, and it is cleared after each use.
     */
    public boolean attackQueued = false;

    /**
     * Colour palette for stacked health bars in drawTargetHealth, indexed modulo colorCount.
     */
    private static final int[] damageColors = {14286848, 16745728, 9752064, 27597, 9274879};
    private static final int colorCount = damageColors.length;
    private static Image countDigits = null;
    private static Image countDigitsAlt = null;
    private static DrawRect petIcon = null;

    /**
     * Set by castSkill. While true, handleInput and pickSkillKey ignore input, tryQueuedAction
     * does nothing and idle frames do not reset consecutiveHits. setState clears it for every
     * state except 5.
     */
    public boolean castingSkill = false;

    // trail of recent frames, five shorts per entry
    private short[] commandHistory;
    /**
     * Offset of the next trail entry in commandHistory. It advances by 5 and wraps at 15, so the
     * ring holds three entries.
     */
    private byte historyHead;
    private byte historyCount;

    /**
     * Key masks checked by pickSkillKey; entry i is paired with skillKeyEnabled[i] and
     * skillKeySlots[i].
     */
    public static final int[] skillKeyMasks = {32, 64};
    public static boolean[] skillKeyEnabled = {true, true};
    /**
     * Skill index bound to each skill key; -1 means unbound. Saved and restored by
     * writeSkillKeys/readSkillKeys.
     */
    public static int[] skillKeySlots = {1, 2};
    /**
     * Allocated by initSkillKeyCache with one row of four shorts per skill key mask.
     */
    public static short[][] skillKeyCache;
    /**
     * Remaining cooldown ticks for skills 0 to 2, set by castSkill and counted down to 0 in
     * tickCooldowns.
     */
    private int[] skillCooldowns;
    /**
     * Two buff countdowns counted down by tickCooldowns; drawBuffTimer measures them against
     * Accessory.getDuration(index).
     */
    private int[] buffTimers;
    public short[][] effectRects;
    /**
     * Remaining frames per effect slot. drawEffects decrements them once per render, and
     * removeEffect is called when one reaches 0.
     */
    public short[] effectTimers = new short[4];

    /**
     * Per-slot counters that drawEffects decrements towards 0.
     */
    public short[] effectCooldowns = new short[4];

    /**
     * Five stat deltas per effect slot, undone by removeEffect: [0] from stats[19], [1] from
     * stats[20], [2] from stats[15], [3] from stats[62] and [4] from stats[29].
     */
    public short[][] effectBonuses = new short[4][5];
    /**
     * Sprite id per effect slot; -1 makes drawEffects skip drawing while still counting the slot's
     * timer down.
     */
    public static final short[] effectSpriteIds = {-1, -1, -1, -1};

    /**
     * Hit type of the last attacker that knocked the hero back, set in takeHit. updateHurt falls
     * down for type 2 and recoils otherwise. Static, so it is shared by every instance.
     */
    public static byte hitType = 0;

    /**
     * Set on entering state 14 or 18; drawLevelUpEffect plays the shared effect until it finishes,
     * then clears it.
     */
    public boolean showingBanner = false;

    /**
     * Allocates the per-instance buffers: a 15-short trail holding three entries, three skill
     * cooldowns, two buff timers and four effect cursors.
     */
    public HeroUnit(byte faction) {
        this.commandHistory = new short[15];
        this.skillCooldowns = new int[3];
        this.buffTimers = new int[2];
        this.effectRects = new short[4][2];
        this.actionTable = state_action;
        this.faction = faction;
        // faction is assigned on the previous line so the skill table is built for the right
        // faction.
        this.skillTable = new SkillTable(this.faction);
        this.bag = new Hotbar(this);
    }

    /**
     * Seeds stats from the data array, gives starting equipment and hotbar items, and applies
     * level 1.
     */
    @Override
    public final void init() {
        // A fresh 98-slot stats array replaces any earlier one before the base initialisation
        // runs.
        this.stats = new int[98];
        super.init();
        this.stats[15] = this.data[16];
        this.setSpeed(this.stats[15], true);
        this.stats[62] = this.data[17];
        this.stats[10] = 0;
        this.stats[1] = this.data[26];
        this.stats[2] = this.data[27];
        // Slots 5/6 and 7/8 start equal. setLevel later grows 6 and 8 per level and refills 5 and
        // 7 from getMaxHp/getMaxMp.
        stats[5] = stats[6] = this.data[18];
        stats[7] = stats[8] = this.data[19];
        this.stats[19] = this.data[20];
        this.stats[19] += 200;
        this.stats[20] = this.data[21];
        // Together with the +200 above, stats[19] ends at data[20] + 230, and stats[20] at
        // data[21] + 10.
        this.stats[19] += 30;
        this.stats[20] += 10;
        this.stats[29] = this.data[22];
        this.stats[14] = this.stats[13] = 0;
        this.stats[51] = 10;
        this.stats[57] = -1;
        this.stats[58] = -1;
        this.stats[59] = -1;
        this.stats[60] = 0;
        this.stats[61] = 0;
        this.stats[66] = 100;
        this.stats[32] = this.stats[31] = 0;
        this.stats[34] = this.stats[33] = 0;
        this.stats[36] = this.stats[35] = 0;
        this.stats[38] = this.stats[37] = 0;
        this.stats[39] = 0;
        this.stats[41] = this.stats[40] = 0;
        this.stats[42] = 0;
        // stats[69] is a meter capped by stats[70]. takeHit, attackTargets and stunned targets
        // raise it, and it never goes above the cap.
        this.stats[69] = 100;
        this.stats[70] = 300;
        this.stats[76] = this.stats[74] = 3;
        this.stats[87] = 0;
        // Slot ids: stats[55] for slot 0, stats[54] for slot 1 and stats[56] for slot 2. The value
        // 0 written to stats[56] here is replaced two lines below.
        this.stats[56] = this.stats[55] = 0;
        this.stats[54] = 3;
        this.stats[56] = 6;
        // applyEquipment overwrites the slot id from the created item's id, so these calls also
        // normalise the three ids.
        this.equipItem(this.stats[55]);
        this.equipItem(this.stats[54]);
        this.equipItem(this.stats[56]);
        Hotbar.addItem(7, 2);
        Hotbar.addItem(0, 5);
        Hotbar.addItem(1, 5);
        // Every trail entry starts at -1 so render skips slots that were never recorded.
        this.clearCommandHistory();
        this.stats[63] = this.data[23];
        this.stats[64] = 0;
        this.stats[65] = 15;
        this.stats[67] = 0;
        this.stats[68] = -1;
        this.stats[88] = this.data[24];
        this.isRanged = this.stats[88] == 0;
        // Combo length: comboStep reaching stats[89] ends a combo, and the hit-type tables are
        // only read below it.
        this.stats[89] = 3;
        // Level-up counter, incremented once per level gained in levelUp.
        this.stats[90] = 0;
        this.stats[12] = this.data[25];
        this.showHealth = true;
        // If stats[9] is still 0, gained is 1. That adds 20 to stats[6], 15 to stats[8], 4 to
        // stats[19] and 2 to stats[20], and sets the next-level threshold stats[52] to 200.
        this.setLevel(1);
        GameWorld.levelLabel = "等级：" + stats[9];
    }

    public final void equipItem(int itemId) {
        this.applyEquipment(Equipment.create(this.faction, itemId));
    }

    /**
     * A slot outside 0 to 2 skips the id write, but indexing equipped then throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void applyEquipment(final Equipment equipment) {
        switch (equipment.slot) {
            case 0: {
                this.stats[55] = equipment.id;
                break;
            }
            case 1: {
                this.stats[54] = equipment.id;
                break;
            }
            case 2: {
                this.stats[56] = equipment.id;
                break;
            }
        }
        // The old item's bonuses are removed before the new ones are applied, so re-equipping a
        // slot does not stack bonuses.
        if (this.equipped[equipment.slot] != null) {
            this.equipped[equipment.slot].removeFrom(this);
        }
        equipment.applyTo(this);
        this.equipped[equipment.slot] = equipment;
        this.bag.onEquip(equipment);
    }

    /**
     * castSkill only accepts skills whose index divided by 4 equals this value, that is, skills 0
     * to 3.
     */
    @Override
    public final int getSkillGroup() {
        return 0;
    }

    @Override
    public final void regenerate() {
        ++this.tickCount;
        // With an fps of 20, for example, regeneration happens on every 20th call, about once per
        // second.
        if (this.tickCount % FrameRate.fps == 0) {
            this.heal(this.stats[60]);
            this.restoreMana(this.stats[61]);
        }
    }

    @Override
    public final void computeAttackRange() {
        this.attackRange = Geometry2.getRange(this.data[6], 10);
    }

    public final void setOverlayEffect(int effectId) {
        this.stats[68] = effectId;
    }

    /**
     * Draws in layers: the overlay effect, then the trail, then the effects and the body in an
     * order chosen by FLAG_NO_ENEMY_EFFECT, then the level-up banner.
     */
    @Override
    public final RenderResult render(Graphics g, int offsetX, int offsetY) {
        if (this.stats[68] >= 0) {
            final RenderResult animation = SceneLoader.tiles[3];
            animation.advance((short) this.stats[68], this.effectRect);
            // An all-zero cursor after advance means the overlay has finished, so it is switched
            // off instead of drawn.
            if (this.effectRect[0] == 0 && this.effectRect[1] == 0) {
                this.stats[68] = -1;
            } else {
                animation.drawAnimation(g, this.stats[68], this.effectRect[0], offsetX, offsetY, false);
            }
        }
        // While stats[64] is 2, each render records the current action, savedPos[0], x, y and
        // direction as a five-short entry. All three stored entries are then drawn,
        // camera-relative, as after-images. removeEffect sets stats[64] back to 0.
        if (this.stats[64] == 2) {
            ++this.historyCount;
            this.commandHistory[this.historyHead + 0] = this.data[7];
            this.commandHistory[this.historyHead + 1] = this.savedPos[0];
            this.commandHistory[this.historyHead + 2] = this.data[8];
            this.commandHistory[this.historyHead + 3] = this.data[9];
            this.commandHistory[this.historyHead + 4] = this.data[15];
            this.historyHead += 5;
            // 15 / 5 = 3, so the fourth entry overwrites the oldest.
            if (this.historyHead == this.commandHistory.length) {
                this.historyHead = 0;
            }
            for (int i = 0; i < this.commandHistory.length; i += 5) {
                if (this.commandHistory[i] != -1) {
                    SceneLoader.tiles[this.data[6]].drawFrame(g, this.commandHistory[i + 0], this.commandHistory[i + 1], this.commandHistory[i + 2] - Camera.getX(), this.commandHistory[i + 3] - Camera.getY(), this.commandHistory[i + 4] == 0, this.renderFlags);
                }
            }
        }
        // The flag decides whether effect sprites go under the body (before super.render) or over
        // it.
        if (this.hasFlag(FLAG_NO_ENEMY_EFFECT)) {
            this.drawEffects(g, offsetX, offsetY);
        }
        final RenderResult result = super.render(g, offsetX, offsetY);
        if (!this.hasFlag(FLAG_NO_ENEMY_EFFECT)) {
            this.drawEffects(g, offsetX, offsetY);
        }
        this.drawLevelUpEffect(g);
        return result;
    }

    @Override
    public final int receiveDamage(final int power, final int defense, final Creature attacker) {
        final int damage = super.receiveDamage(power, defense, attacker);
        // Only damage that actually landed shakes the screen.
        if (damage > 0) {
            DrawRect.shake(20);
        }
        return damage;
    }

    /**
     * Returns whether the hit counted. In state 5 with comboStep 6 or more (skill steps) the hero
     * cannot be hit. Otherwise only states 0, 2, 3, 5, 6 and 10 accept hits.
     */
    @Override
    public final boolean takeHit(Creature attacker) {
        if (this.data[3] == 5 && this.comboStep >= 6) {
            return false;
        }
        switch (this.data[3]) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 10: {
                // Damage and knockback are skipped under FLAG_NO_ENEMY_EFFECT, but the meter still
                // rises and the hit is still reported as counted.
                if ((this.data[2] & FLAG_NO_ENEMY_EFFECT) != FLAG_NO_ENEMY_EFFECT) {
                    this.receiveDamage(attacker.getAttackPower(), this.getDefense(), attacker);
                    // A stunned hero goes to state 8. Otherwise the attacker's direction and hit
                    // type decide the knockback, and the hit type is kept in the static hitType
                    // for updateHurt.
                    if (this.hasFlag(Entity.FLAG_STUNNED)) {
                        this.setState((short) 8);
                    } else {
                        this.hitFacing = attacker.data[15];
                        hitType = (byte) attacker.getHitType();
                        this.knockBack(attacker, hitType);
                    }
                }
                if (this.stats[69] < this.stats[70]) {
                    this.stats[69]++;
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public final boolean onProjectileHit(final Projectile projectile) {
        // Projectiles only land in states 0, 2, 3, 5 and 10 and never while the world is paused.
        // Unlike takeHit, state 6 is not listed here.
        return (this.data[3] == 0 || this.data[3] == 3 || this.data[3] == 10 || this.data[3] == 2 || this.data[3] == 5) && !GameWorld.paused && super.onProjectileHit(projectile);
    }

    @Override
    public final void setState(final short state) {
        // Any running screen shake is stopped on every state change.
        if (DrawRect.shakeTicks > 0) {
            DrawRect.stopShake();
        }
        // Entering state 5 keeps castingSkill, which lets castSkill's own setState(5) leave the
        // flag set. Every other state clears it.
        if (state == 5) {
            idleCounter = 0;
        } else {
            this.castingSkill = false;
            if (state == 10) {
                this.computeAttackRange();
                // The dash target is attackRange away along the current direction, and tickState10
                // moves towards it.
                final int[] point = Geometry2.getTargetPoint(this.data[15], this.data[8], this.data[9], this.attackRange);
                this.targetX = point[0];
                this.targetY = point[1];
            } else if (state == 14 || state == 18) {
                this.showingBanner = true;
                for (int i = 0; i < GameWorld.activeCount; ++i) {
                    final Entity entity = GameWorld.getEntity(GameWorld.activeIds[i]);
                    if (entity != null && entity instanceof Creature) {
                        final Creature creature = (Creature) entity;
                        if (Geometry2.distance(this.data[8], this.data[9], creature.data[8], creature.data[9]) <= 80) {
                            creature.setAttacker(this);
                            creature.hitFacing = (short) this.directionTo(creature, 0);
                            creature.knockBack(this, this.isRanged ? 4 : 5);
                        }
                    }
                }
            }
        }
        // Every state except 8 restarts the state timer at 50.
        if (state != 8) {
            this.setStateTimer((short) 50);
        }
        super.setState(state);
    }

    /**
     * The animation index is (step << 1) + facing. Example: state 5, comboStep 2, facing 1 gives
     * index 5 in {4,4,5,5,6,6,...}, which is animation 6. States without steps use step 0.
     */
    @Override
    public final void updateAnimation() {
        byte step = 0;
        switch (this.data[3]) {
            case 5:
            case 9: {
                step = this.comboStep;
                break;
            }
            case 6: {
                step = this.hurtStage;
                break;
            }
        }
        if (!isLocked) {
            // A negative state plays the raw action id in data[7] instead of looking up the table.
            if (this.data[3] < 0) {
                this.playAction(this.data[7]);
            } else {
                if (state_action[this.data[3]].length <= 0) {
                    return;
                }
                this.playAction(state_action[this.data[3]][(step << 1) + this.getFacing()]);
            }
        }
    }

    @Override
    public final void setPendingAction(final byte action) {
        this.pendingAction = (short) action;
    }

    @Override
    public final void queueAction(final byte action, final short direction) {
        this.setPendingAction(action);
        this.setDirection(direction);
    }

    @Override
    public final void clearPendingAction() {
        // -1 is the "no action" code; updateBehaviour treats it like 0.
        this.pendingAction = -1;
    }

    /**
     * Counts every skill cooldown and buff timer down by one, stopping at 0.
     */
    public final void tickCooldowns() {
        for (int i = 0; i < this.skillCooldowns.length; ++i) {
            if (this.skillCooldowns[i] > 0) {
                --this.skillCooldowns[i];
            }
        }
        for (int i = 0; i < this.buffTimers.length; ++i) {
            if (this.buffTimers[i] > 0) {
                --this.buffTimers[i];
            }
        }
    }

    /**
     * Returns true when the base update reports it, and always in state 10. While freezeTicks is
     * positive (the hit pause), cooldowns, regeneration, input and the idle count are all held.
     */
    @Override
    public final boolean update() {
        Ticker.tick();
        if (this.freezeTicks <= 0) {
            this.tickCooldowns();
            if (!this.hasFlag(Entity.FLAG_STUNNED | Entity.FLAG_DEAD)) {
                this.regenerate();
                if (GameWorld.state == 4 && !this.hasFlag(FLAG_NO_CAST) && !this.isInState((short) 14) && !this.locks[2]) {
                    this.handleInput();
                }
            }
            // Post-increment: starting from 0, the comparison first sees 13 on the fourteenth
            // frame without a hit, and the chain count is reset then.
            if (!this.castingSkill && idleCounter++ > 12) {
                consecutiveHits = 0;
            }
        }
        boolean onGround = false;
        // When the base update returns false, the hero's own states 9 to 18 are advanced by their
        // tick methods.
        if (super.update()) {
            onGround = true;
        } else {
            switch (this.data[3]) {
                case 9: {
                    tickState9();
                    break;
                }
                case 10: {
                    tickState10();
                    onGround = true;
                    break;
                }
                case 11: {
                    this.tickState11();
                    break;
                }
                case 12: {
                    this.tickState12();
                    break;
                }
                case 13: {
                    this.tickState13();
                    break;
                }
                case 14: {
                    this.tickState14();
                    break;
                }
                case 15: {
                    this.tickState15();
                    break;
                }
                case 16: {
                    this.tickState16();
                    break;
                }
                case 17: {
                    this.tickState17();
                    break;
                }
                case 18: {
                    this.tickState18();
                    break;
                }
            }
        }
        // Completes a pending board wait once the state recorded by handleInput has finished its
        // animation.
        if (Board.waitingForAction && this.isAnimationDone() && this.lastSkillState == this.data[3]) {
            Board.waitingForAction = false;
            GameWorld.setState((byte) 8);
            this.lastSkillState = -1;
        }
        return onGround;
    }

    @Override
    public final void cleanup() {
        super.cleanup();
    }

    private void tickState14() {
        if (this.isActionDone()) {
            this.setState((short) 0);
        }
    }

    private void tickState18() {
        if (this.isActionDone()) {
            this.setState((short) 0);
        }
    }

    /**
     * Ending state 17 also unlocks the camera and snaps it back onto the hero.
     */
    private void tickState17() {
        if (this.isAnimationDone()) {
            this.setState((short) 0);
            Camera.locked = false;
            Camera.focusOn(this, true);
        }
    }

    /**
     * State 15 always hands over to 17 once its animation ends, so the camera is unlocked at the
     * end of the pair.
     */
    private void tickState15() {
        if (this.isAnimationDone()) {
            this.setState((short) 17);
        }
    }

    private void tickState16() {
        if (berserkMode) {
            if (this.isAnimationDone()) {
                GameWorld.finishTransform();
            }
        } else {
            this.setState((short) 0);
        }
    }

    private void tickState11() {
        if (this.isActionDone()) {
            this.setState((short) 0);
            // The held pet is released when the grab ends. On strike frames a held pet's x is
            // pinned to the centre of the attack box; with none held nothing moves.
            if (this.grabTarget != null) {
                this.grabTarget.setHeld(false);
                this.grabTarget = null;
            }
        } else {
            final short[] attackBox;
            if (this.grabTarget != null && this.isStrikeFrame() && (attackBox = this.getAttackBox()) != null) {
                // Pins the held pet to the middle of the box's horizontal span: a box from x 40 to
                // 100 puts the pet at 70.
                this.grabTarget.data[8] = (short) (attackBox[0] + (attackBox[2] - attackBox[0] >> 1));
            }
        }
    }

    /**
     * Every strike frame of state 12 applies attackTargets until the animation ends.
     */
    private void tickState12() {
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        } else if (this.isStrikeFrame()) {
            this.attackTargets();
        }
    }

    @Override
    public final void onDying() {
        // The world is told about the death only once the dying action has played out.
        if (this.isActionDone()) {
            GameWorld.onHeroDead();
        }
    }

    @Override
    public final void filterPendingAction() {
        // While locked, only actions 1 and 3 survive; everything else becomes -1.
        if (isLocked && this.pendingAction != 1 && this.pendingAction != 3) {
            this.pendingAction = -1;
        }
    }

    /**
     * Only state 3 moves the hero, one step per call in its current direction.
     */
    @Override
    public final void updateRun() {
        if (this.data[3] != 3) {
            return;
        }
        this.moveInDirection(this.data[15]);
    }

    /**
     * Picks the living, non-stunned kind-1 creature in front of the hero that has the smallest
     * horizontal distance. Returns null when none is in range.
     */
    public final Creature findNearestTarget() {
        int min = 999999;
        Creature nearest = null;
        for (int i = 0; i < GameWorld.activeCount; ++i) {
            final Entity entity = GameWorld.getEntity(GameWorld.activeIds[i]);
            if (entity != null && entity.isKind(1) && entity.hasFlag(Entity.FLAG_ALIVE) && !entity.hasFlag(Entity.FLAG_STUNNED | Entity.FLAG_DEAD) && entity instanceof Creature) {
                if (this.isTargetInRange(entity)) {
                    final int abs = Math.abs(entity.data[8] - this.data[8]);
                    if (min > abs) {
                        min = abs;
                        nearest = (Creature) entity;
                    }
                }
            }
        }
        return nearest;
    }

    public final boolean isTargetInRange(final Entity entity) {
        final int facing = this.getFacing();
        // Facing 1 accepts targets with smaller x and facing 0 targets with larger x, each within
        // 80 units vertically. A target at exactly the same x is never in range.
        if ((facing == 1 && entity.data[8] < this.data[8]) || (facing == 0 && entity.data[8] > this.data[8])) {
            return Math.abs(entity.data[9] - this.data[9]) < 80;
        }
        return false;
    }

    /**
     * The dash only moves and hits on strike frames, then returns to idle when its animation ends.
     */
    private void tickState10() {
        if (this.isStrikeFrame()) {
            this.moveTowards(this.data[15], this.getSpeed(), this.targetX, this.targetY);
            this.attackTargets();
        }
        if (this.isAnimationDone()) {
            this.setState((short) 0);
        }
    }

    /**
     * Code 4 marks the next combo step as queued, while codes 5 and 6 jump to skill steps 6 and 7
     * inside state 5. Nothing happens while attacks are blocked or a skill is being cast.
     */
    private void tryQueuedAction() {
        if (this.hasFlag(FLAG_NO_ATTACK) || this.castingSkill) {
            return;
        }
        switch (this.pendingAction) {
            case 4: {
                this.attackQueued = true;
                break;
            }
            case 5: {
                if (this.hasFlag(FLAG_NO_ATTACK) || isLocked) {
                    break;
                }
                this.comboStep = 6;
                this.setState((short) 5);
                break;
            }
            case 6: {
                if (this.hasFlag(FLAG_NO_ATTACK) || isLocked) {
                    break;
                }
                this.comboStep = 7;
                this.setState((short) 5);
                break;
            }
        }
    }

    /**
     * Runs each frame of state 5 (the base class may also call it in other states). On strike
     * frames it sets the hit type and applies the step's side effects. When the animation ends it
     * chains to the next step or returns to idle.
     */
    @Override
    public final void updateAttack() {
        if (isLocked) {
            this.setPendingAction((byte) -1);
        }
        this.tryQueuedAction();
        if (this.isStrikeFrame()) {
            this.target = this.findNearestTarget();
            // Hit type defaults to 1. The tables only override it for steps below stats[89], so
            // skill steps 6 and 7 always use 1.
            this.stats[28] = 1;
            if (this.isRanged) {
                if (this.comboStep < this.stats[89]) {
                    this.stats[28] = RANGED_HIT_TYPES[this.comboStep];
                }
                if (this.comboStep == 6) {
                    // Ranged step 6 is a dash of speed × 30 pixels, taken only when that is at
                    // least 120. Near the map edge it is cut to 10 pixels short of the edge: at
                    // speed 5, facing 1 and x = 100, 150 becomes 90.
                    int width = this.getSpeed() * 30;
                    if (width >= 120) {
                        if (this.getFacing() == 1 && this.getPosX() < width) {
                            width = this.getPosX() - 10;
                        } else if (this.getFacing() == 0 && Screen.getMapWidth() - this.getPosX() < width) {
                            width = Screen.getMapWidth() - this.getPosX() - 10;
                        }
                        // stop the dash in front of the first blocked cell
                        for (int steps = width >> 3, j = 1; j <= steps; ++j) {
                            final int step = j << 3;
                            final int offset = (this.getFacing() == 1) ? -step : step;
                            final int x = this.data[8] + offset;
                            final short y = this.data[9];
                            if (Screen.getTileAt(x, y) > 0 || (this.owner != null && this.owner.active && !this.owner.canPass(this, x, y))) {
                                width = step - 10;
                                break;
                            }
                        }
                        this.setPosition(this.getPosX() + ((this.getFacing() == 1) ? (-width) : width), this.getPosY());
                    }
                }
            } else {
                if (this.comboStep < this.stats[89]) {
                    this.stats[28] = MELEE_HIT_TYPES[this.comboStep];
                }
                final byte dir = this.getFacing();
                short[] attackBox;
                // Melee step 1 also fires a projectile from the centre of the attack box, using
                // frame 22 or 29 (+7 when facing 1).
                if ((attackBox = this.getAttackBox()) != null && this.comboStep == 1) {
                    final short code = Geometry2.toKeyCode(dir);
                    final int frameOffset = (dir != 1) ? 0 : 7;
                    Projectile.spawn(null, 27, this.data[6], 22 + frameOffset, 37, attackBox[0] + (attackBox[2] - attackBox[0] >> 1), attackBox[1] + (attackBox[3] - attackBox[1] >> 1), 0, 0, code, 40, this.getAttackPower(), this, null, false);
                }
            }
            this.onStrike();
            final int pause;
            // A hit pause only starts when at least one target was hit and getHitPause is
            // positive.
            if (this.attackTargets() > 0 && (pause = this.getHitPause()) > 0) {
                this.freezeTicks = pause;
            }
        }
        if (this.data[3] != 5) {
            return;
        }
        if (this.isAnimationDone()) {
            // With stats[89] = 3, queued steps go 0→1→2, and the press after step 2 reaches 3,
            // which resets the keys and ends the combo. Skill steps 6 and 7 always end here,
            // because 7 and 8 are at least 3.
            if (this.attackQueued) {
                ++this.comboStep;
                if (this.comboStep >= this.stats[89]) {
                    Key.reset();
                    this.comboStep = 0;
                    this.setState((short) 0);
                } else {
                    this.setState((short) 5);
                }
                this.attackQueued = false;
            } else {
                this.castingSkill = false;
                this.activeSkill = -1;
                this.setState((short) 0);
            }
        }
        super.updateAttack();
    }


    /**
     * Same strike logic as updateAttack for state 9, entered through startAttack's action 7, but
     * without the ranged dash. Melee steps 0 and 1 both fire the projectile, and queued steps
     * continue in state 9.
     */
    private void tickState9() {
        this.tryQueuedAction();
        if (this.isStrikeFrame()) {
            this.target = this.findNearestTarget();
            this.stats[28] = 1;
            if (this.isRanged) {
                if (this.comboStep < this.stats[89]) {
                    this.stats[28] = RANGED_HIT_TYPES[this.comboStep];
                }
            } else {
                if (this.comboStep < this.stats[89]) {
                    this.stats[28] = MELEE_HIT_TYPES[this.comboStep];
                }
                final byte dir = this.getFacing();
                short[] attackBox;
                if ((attackBox = this.getAttackBox()) != null && this.comboStep <= 1) {
                    final short code = Geometry2.toKeyCode(dir);
                    final int frameOffset = (dir != 1) ? 0 : 7;
                    Projectile.spawn(null, 27, this.data[6], 22 + frameOffset, -1, attackBox[0] + (attackBox[2] - attackBox[0] >> 1), attackBox[1] + (attackBox[3] - attackBox[1] >> 1), 0, 0, code, 40, this.getAttackPower(), this, null, false);
                }
            }
            this.onStrike();
            final int pause;
            if (this.attackTargets() > 0 && (pause = this.getHitPause()) > 0) {
                this.freezeTicks = pause;
            }
        }
        if (this.isAnimationDone()) {
            if (this.attackQueued) {
                ++this.comboStep;
                if (this.comboStep >= this.stats[89]) {
                    Key.reset();
                    this.comboStep = 0;
                    this.setState((short) 0);
                } else {
                    this.setState((short) 9);
                }
                this.attackQueued = false;
            } else {
                this.castingSkill = false;
                this.activeSkill = -1;
                this.setState((short) 0);
            }
        }
    }

    /**
     * Type 2 hits fall down and other hit types recoil. When the action finishes, hurt stage 2
     * leads to state 13 (a follow-up action) and any other stage to idle, and both the hurt and
     * combo counters reset.
     */
    @Override
    public final void updateHurt() {
        switch (hitType) {
            case 2: {
                this.fallDown();
                break;
            }
            default: {
                this.recoil();
                break;
            }
        }
        if (this.isActionDone()) {
            if (this.hurtStage == 2) {
                this.setState((short) 13);
            } else {
                this.setState((short) 0);
            }
            this.hurtStage = 0;
            this.comboStep = 0;
        }
        super.updateHurt();
    }

    private void tickState13() {
        if (this.isActionDone()) {
            this.setState((short) 0);
        }
    }

    /**
     * Spends experience on as many levels as it covers. At level 1 with 500 experience: 500 − 200
     * = 300 gives level 2 (threshold 208), 300 − 208 = 92 gives level 3 (threshold 232), then it
     * stops. Returns the last level, or -1 if no level was gained.
     */
    public final int levelUp() {
        short level = -1;
        while (this.stats[10] >= this.stats[52] && this.stats[52] > 0) {
            this.stats[10] -= this.stats[52];
            // At level 45 the level stays the same, but the threshold is still spent and
            // setLevel(45) runs with a gain of 0.
            if ((level = (short) this.stats[9]) < 45) {
                ++level;
                this.showMessage(0, "升至" + level + "级");
            } else {
                this.showMessage(0, "已升至最高45等级");
            }
            this.setLevel(level);
            if (this.data[3] != 14) {
                this.setState((short) 14);
            }
            ++this.stats[90];
        }
        return level;
    }

    /**
     * gained can be 0 or negative. Either way HP and MP are refilled to their maxima afterwards.
     */
    public final void setLevel(int level) {
        final int gained = level - this.stats[9];
        this.stats[9] = level;
        this.stats[6] += gained * 20;
        this.stats[8] += gained * 15;

        this.stats[5] = this.getMaxHp();
        stats[7] = this.getMaxMp();

        this.stats[19] += gained * 4;
        this.stats[20] += gained * 2;
        // Threshold for the next level is 200 + (level − 1)² × 8; level 5 needs 200 + 16 × 8 =
        // 328.
        this.stats[52] = 200 + (level - 1) * (level - 1) * 8;
        GameWorld.levelLabel = "等级：" + this.stats[9];
    }

    /**
     * Returns how many targets accepted a hit from the current attack box; with no attack box it
     * returns 0 without touching any state.
     */
    public final int attackTargets() {
        final short[] attackBox;
        if ((attackBox = this.getAttackBox()) == null) {
            return 0;
        }
        int hits = 0;
        for (int i = 0; i < GameWorld.activeCount; ++i) {
            final Entity entity = GameWorld.entities[GameWorld.activeIds[i]];
            // Candidates must be alive and hittable, of a type whose typeFlags bit 0 is set, and
            // neither stunned nor dead.
            if (entity != null && entity.hasFlag(Entity.FLAG_ALIVE | Entity.FLAG_HITTABLE) && (GameWorld.typeFlags[entity.data[0]] & 1) == 1 && !entity.hasFlag(Entity.FLAG_STUNNED) && !entity.hasFlag(Entity.FLAG_DEAD)) {
                final short[] bodyBox;
                if ((bodyBox = entity.getBodyBox()) != null) {
                    // A body box with zero width or height can never be hit. The target must also
                    // be on screen, inside Camera.viewBounds.
                    final boolean hasArea = bodyBox[0] != bodyBox[2] && bodyBox[1] != bodyBox[3];
                    if (entity.isKind(1) && hasArea && Geometry2.intersects(attackBox, bodyBox) && Geometry2.contains(entity.getPosX(), entity.getPosY(), Camera.viewBounds) && entity instanceof Creature) {
                        this.lastHitTarget = (Creature) entity;
                        if (((Creature) entity).takeHit(this)) {
                            ++hits;
                            // A stunned victim adds 5 to the meter, capped at stats[70], instead
                            // of showing a hit effect.
                            if (entity.hasFlag(Entity.FLAG_STUNNED)) {
                                this.stats[69] += 5;
                                this.stats[69] = Math.min(this.stats[69], this.stats[70]);
                            } else {
                                int effect = 0;
                                if (this.isRanged) {
                                    // Ranged hits alternate effects 5 and 6 by idleCounter parity
                                    // and melee hits use 8. A target of rank 2 switches these to 7
                                    // and 9.
                                    effect = 5 + this.idleCounter % 2;
                                    if (this.target != null && this.target.rank == 2) {
                                        effect = 7;
                                    }
                                } else {
                                    effect = 8;
                                    if (this.target != null && this.target.rank == 2) {
                                        effect = 9;
                                    }
                                }

                                this.lastHitTarget.showHitEffect(effect);
                            }
                        }
                    }
                }
            }
        }
        if (hits > 0) {
            // Hits only extend the chain count if they came within 12 frames of the previous hit.
            // Either way the idle count then restarts.
            if (this.idleCounter < 12) {
                consecutiveHits += hits;
            }
            this.idleCounter = 0;
            if (this.stats[69] < this.stats[70]) {
                this.stats[69]++;
            }
            // Skill progress grows by the hits landed until it reaches the next level's stat 17,
            // where it is held at that limit.
            if (this.activeSkill >= 0 && !this.skillTable.isMaxed(this.activeSkill)) {
                final int limit = this.skillTable.getStat(this.activeSkill, this.skillTable.getLevel(this.activeSkill) + 1, 17);
                if (this.stats[83 + this.activeSkill] < limit) {
                    this.stats[83 + this.activeSkill] += hits;
                } else {
                    this.stats[83 + this.activeSkill] = limit;
                }
            }
        }
        return hits;
    }

    /**
     * Draws nothing until the first hit. The label is right/bottom-anchored at (238, 90) (MIDP
     * anchor 40 = RIGHT | BOTTOM), with the digits placed 4 pixels to its left.
     */
    public final void drawComboCounter(final Graphics graphics) {
        if (rangedComboLabel == null) {
            rangedComboLabel = Geometry2.loadImage("zhan");
        }
        if (meleeComboLabel == null) {
            meleeComboLabel = Geometry2.loadImage("ji");
        }
        if (comboDigits == null) {
            comboDigits = Geometry2.loadImage("num3");
        }
        if (consecutiveHits > 0) {
            Image image;
            if (this.isRanged) {
                image = rangedComboLabel;
            } else {
                image = meleeComboLabel;
            }
            graphics.drawImage(image, 238, 90, 40);
            Geometry2.drawNumber(graphics, comboDigits, String.valueOf(consecutiveHits), 238 - image.getWidth() - 4, 88, 40, 1, 0, 11);
        }
    }

    /**
     * Stacks the target's HP into bars of 1000, or 2000 for kind-4 targets. Example with 2500 HP:
     * 3 bars, background colour 1 and a half-width bar in colour 2, labelled "x3". At 1000 HP the
     * single full bar uses colour 1, and below 1000 the partial bar uses colour 0.
     */
    @Override
    public final void drawTargetHealth(final Graphics graphics) {
        if (this.target != null && !this.target.hasFlag(Entity.FLAG_DEAD) && this.target.showHealth && this.target.isKind(6)) {
            final boolean large = this.target.isKind(4);
            final int panel = large ? 2 : 12;

            short[] rect = Layout.getRect((short) 2, (short) (large ? 13 : 14));
            final int barSize = large ? 2000 : 1000;
            final int fullBars = this.target.stats[5] / barSize;
            final int remainder;
            int barCount;
            // A remainder only adds an extra bar when at least one full bar exists, so 500 HP
            // gives barCount 0 and colour index 0.
            if (((remainder = this.target.stats[5] % barSize) > 0) && (fullBars > 0)) {
                barCount = fullBars + 1;
            } else {
                barCount = fullBars;
            }
            final int layers = barCount;
            int colorIndex = barCount;
            if (layers > 1) {
                // The top layer's colour cycles through the palette. The layer under it uses the
                // previous colour, wrapping from index 0 to the last one.
                final int top = (layers - 1) % HeroUnit.colorCount;
                Geometry2.fillRect(graphics, rect, HeroUnit.damageColors[(top > 0) ? (top - 1) : (HeroUnit.colorCount - 1)]);
                colorIndex = top;
            }
            if (remainder > 0) {
                Geometry2.fillRect(graphics, rect[0], rect[1], rect[2] * remainder / barSize, rect[3], HeroUnit.damageColors[colorIndex]);
            } else if (this.target.stats[5] > 0) {
                Geometry2.fillRect(graphics, rect, HeroUnit.damageColors[colorIndex]);
            }

            if (layers > 1) {
                if (HeroUnit.countDigits == null) {
                    HeroUnit.countDigits = Geometry2.loadImage("num2");
                }
                if (HeroUnit.countDigitsAlt == null) {
                    HeroUnit.countDigitsAlt = Geometry2.loadImage("num1");
                }
                final Image image = large ? HeroUnit.countDigitsAlt : HeroUnit.countDigits;
                rect = Layout.getRect((short) 2, (short) (large ? 15 : 3));
                Geometry2.drawNumber(graphics, image, "x" + layers, rect[0] + rect[2], rect[1] + rect[3], 40, 1, 0, 11);
            }
            // Pets show their icon from stats[75] in the centre of layout rect 1; a negative value
            // shows no icon.
            if (this.target instanceof Pet) {
                final Pet pet;
                final int icon;
                if ((icon = (pet = (Pet) this.target).stats[75]) >= 0) {
                    if (HeroUnit.petIcon == null) {
                        HeroUnit.petIcon = new DrawRect();
                    }
                    HeroUnit.petIcon.iconSet = 4;
                    HeroUnit.petIcon.iconIndex = icon;
                    rect = Layout.getRect((short) 2, (short) 1);
                    HeroUnit.petIcon.draw(rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1));
                }
            }
            // The panel frame is drawn last, over the bars.
            Layout.drawPart(graphics, 2, panel);
        }
    }

    /**
     * Checks double-taps in a fixed order, and the first match queues a dash (action 2) in the
     * mapped direction. Nothing happens while inputEnabled is false.
     */
    private final void handleDashKeys() {
        if (!inputEnabled) {
            return;
        }
        if (Key.isDoubleTapped(1)) {
            this.queueAction((byte) 2, (short) 2);
            return;
        }
        if (Key.isDoubleTapped(2)) {
            this.queueAction((byte) 2, (short) 3);
            return;
        }
        if (Key.isDoubleTapped(4)) {
            this.queueAction((byte) 2, (short) 1);
            return;
        }
        if (Key.isDoubleTapped(8)) {
            this.queueAction((byte) 2, (short) 0);
            return;
        }
        if (Key.isDoubleTapped(5)) {
            this.queueAction((byte) 2, (short) 5);
            return;
        }
        if (Key.isDoubleTapped(6)) {
            this.queueAction((byte) 2, (short) 7);
            return;
        }
        if (Key.isDoubleTapped(9)) {
            this.queueAction((byte) 2, (short) 4);
            return;
        }
        if (Key.isDoubleTapped(10)) {
            this.queueAction((byte) 2, (short) 6);
        }
    }

    /**
     * Runs once per update while input is allowed. It handles the key prompt, clears the pending
     * action, lets quick-slot keys take the frame, then picks an action by current state and
     * applies it through updateBehaviour.
     */
    public final void handleInput() {
        if (pickedKeyIndex > 0) {
            if (GameMenu.dialogOpen || !Key.hasKeyEvent()) {
                return;
            }
            if (!Key.isPressed(pickedKeyIndex)) {
                GameMenu.showDialog("请按" + Key.getKeyName(pickedKeyIndex) + "！", "确定", null, 1);
                return;
            }
            pickedKeyIndex = -999;
        }
        // Dash, transform and camera states (10, 15, 16, 17), or a skill in progress, ignore all
        // input for the frame.
        if (this.data[3] == 15 || this.data[3] == 16 || this.data[3] == 17 || this.data[3] == 10 ||
                this.castingSkill) return;

        this.clearPendingAction();
        if (Key.isPressed(256)) {
            Hotbar.useQuickSlot(0);
            return;
        }
        if (Key.isPressed(512)) {
            Hotbar.useQuickSlot(1);
            return;
        }
        // Read before the state switch so any state branch can cast the skill.
        int skill = this.pickSkillKey();
        // Dashes can only start from idle (0) or running (3).
        if (this.data[3] == 0 || this.data[3] == 3) {
            handleDashKeys();
        }
        switch (this.data[3]) {
            case 0: {
                if (!this.tryBerserkSkill()) {
                    if (Key.isPressed(128) || Key.isPressed(16384)) {
                        this.startAttack();
                        break;
                    }
                    if (skill >= 0) {
                        this.castSkill(skill);
                        break;
                    }
                    this.chooseMoveFromKeys();
                    break;
                }
                break;
            }
            case 10: {
                this.setPendingAction((byte) 2);
                break;
            }
            case 9: {
                if ((Key.isDown(16384) || Key.isPressed(128)) && this.comboStep < 6) {
                    this.selectDirection((byte) 0);
                    this.queueAction((byte) 4, this.data[15]);
                }
                if (this.comboStep < 6) {
                    if (skill >= 0) {
                        this.castSkill(skill);
                    }
                    if (this.data[15] != this.data[15] && this.data[15] != -1) {
                        final short saved1 = this.savedPos[1];
                        final short saved0 = this.savedPos[0];
                        this.turnTo(this.data[15]);
                        this.savedPos[1] = saved1;
                        this.savedPos[0] = saved0;
                    }
                }
                break;
            }
            case 6: {
                // Code 9 matches no case in updateBehaviour, so the hurt state keeps running.
                this.setPendingAction((byte) 9);
                break;
            }
            case 3: {
                // While running, holding the key towards a target already in reach queues nothing.
                // With the pending action left at -1, updateBehaviour drops the run back to idle
                // unless a dash was queued.
                if (!this.tryBerserkSkill() && (this.target == null || !this.isInReach(this.target.getBodyBox()) || !Key.isDown(Geometry2.toKeyCode(this.directionTo(this.target, 2))))) {
                    if (Key.isPressed(16384)) {
                        this.startAttack();
                        break;
                    }
                    if (skill >= 0) {
                        this.castSkill(skill);
                        break;
                    }
                    this.chooseMoveFromKeys();
                    break;
                }
                break;
            }
            case 5: {
                // Pressing attack during a normal combo step marks the next step as queued (read
                // by tryQueuedAction), after taking the facing from the horizontal keys.
                if ((Key.isDown(16384) || Key.isPressed(128)) && this.comboStep < 6) {
                    this.selectDirection((byte) 0);
                    this.queueAction((byte) 4, this.data[15]);
                }
                if (this.comboStep < 6) {
                    if (skill >= 0) {
                        this.castSkill(skill);
                    }
                    if (this.data[15] != this.data[15] && this.data[15] != -1) {
                        final short saved1 = this.savedPos[1];
                        final short saved0 = this.savedPos[0];
                        this.turnTo(this.data[15]);
                        this.savedPos[1] = saved1;
                        this.savedPos[0] = saved0;
                    }
                }
                break;
            }
        }
        this.updateBehaviour();
        // Only once the prompted key has been pressed does the current state become the one Board
        // waits on.
        if (pickedKeyIndex == -999) {
            this.lastSkillState = this.data[3];
        }
    }

    /**
     * Melee heroes with no target, or one more than 80 pixels away horizontally, start the state-9
     * combo (action 7). Ranged heroes, and melee heroes with a close target, start state 5 at step
     * 0 (action 3). target is the one found on the last strike frame.
     */
    private void startAttack() {
        if (!inputEnabled) {
            return;
        }
        this.activeSkill = -1;
        if (!this.isRanged && (this.target == null || (this.target != null && Math.abs(this.target.getPosX() - this.getPosX()) > 80))) {
            this.queueAction((byte) 7, this.data[15]);
        } else {
            this.queueAction((byte) 3, this.data[15]);
        }
    }

    /**
     * Turns the pending action into a state, then resyncs the animation and direction if the
     * desired facing has changed.
     */
    private void updateBehaviour() {
        switch (this.pendingAction) {
            case -1:
            case 0: {
                // No action returns the hero to idle, except in idle and the two combo states, so
                // a combo is not cut short by a frame without input.
                if (!this.isInState((short) 0) && !this.isInState((short) 5) && !this.isInState((short) 9)) {
                    this.setState((short) 0);
                    break;
                }
                break;
            }
            case 1: {
                if (!this.isInState((short) 3)) {
                    this.setState((short) 3);
                    break;
                }
                break;
            }
            case 2: {
                if (!this.isInState((short) 10)) {
                    this.setState((short) 10);
                    break;
                }
                break;
            }
            // Attack and skill codes are ignored while attacks are blocked or input is locked.
            // Otherwise code 3 starts state 5 at step 0, 5 and 6 start skill steps 6 and 7, and 7
            // starts state 9 at step 0.
            case 3: {
                if (this.hasFlag(FLAG_NO_ATTACK) || isLocked) {
                    break;
                }
                this.comboStep = 0;
                this.setState((short) 5);
                break;
            }
            case 5: {
                if (this.hasFlag(FLAG_NO_ATTACK) || isLocked) {
                    break;
                }
                this.comboStep = 6;
                this.setState((short) 5);
                break;
            }
            case 6: {
                if (this.hasFlag(FLAG_NO_ATTACK) || isLocked) {
                    break;
                }
                this.comboStep = 7;
                this.setState((short) 5);
                break;
            }
            case 7: {
                if (this.hasFlag(FLAG_NO_ATTACK) || isLocked) {
                    break;
                }
                this.comboStep = 0;
                this.setState((short) 9);
                break;
            }
            case 11: {
                if (!this.isInState((short) 16)) {
                    this.setState((short) 16);
                    break;
                }
                break;
            }
            case 12: {
                if (!this.isInState((short) 11)) {
                    this.setState((short) 11);
                    break;
                }
                break;
            }
            case 13: {
                if (!this.isInState((short) 12)) {
                    this.setState((short) 12);
                    break;
                }
                break;
            }
        }
        if (this.getDesiredFacing() != this.facing) {
            this.updateAnimation();
            this.setDirection(this.getDesiredFacing());
        }
    }

    private boolean tryBerserkSkill() {
        if (berserkMode && Key.isPressed(16)) {
            this.setPendingAction((byte) 11);
            return true;
        }
        return false;
    }

    /**
     * Mode 0 only sets the horizontal facing (1 or 0). Mode 1 checks keys 1 and 2 first, and mode
     * 2 also maps further keys to directions 4 to 7. The first match wins.
     */
    private void selectDirection(final byte mode) {
        switch (mode) {
            case 0: {
                if (Key.isDown(4) || Key.isDown(6) || Key.isDown(5)) {
                    this.setDirection(1);
                    break;
                }
                if (Key.isDown(8) || Key.isDown(10) || Key.isDown(9)) {
                    this.setDirection(0);
                    break;
                }
                break;
            }
            case 1: {
                if (Key.isDown(1)) {
                    this.setDirection(2);
                    break;
                }
                if (Key.isDown(2)) {
                    this.setDirection(3);
                    break;
                }
                if (Key.isDown(4) || Key.isDown(6) || Key.isDown(5)) {
                    this.setDirection(1);
                    break;
                }
                if (Key.isDown(8) || Key.isDown(10) || Key.isDown(9)) {
                    this.setDirection(0);
                    break;
                }
                break;
            }
            case 2: {
                if (Key.isDown(1)) {
                    this.setDirection(2);
                    break;
                }
                if (Key.isDown(2)) {
                    this.setDirection(3);
                    break;
                }
                if (Key.isDown(4)) {
                    this.setDirection(1);
                    break;
                }
                if (Key.isDown(8)) {
                    this.setDirection(0);
                    break;
                }
                if (Key.isDown(32) || Key.isDown(5)) {
                    this.setDirection(5);
                    break;
                }
                if (Key.isDown(256) || Key.isDown(6)) {
                    this.setDirection(7);
                    break;
                }
                if (Key.isDown(64) || Key.isDown(9)) {
                    this.setDirection(4);
                    break;
                }
                if (Key.isDown(512) || Key.isDown(10)) {
                    this.setDirection(6);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Diagonal keys are checked before straight ones, so a held diagonal wins. Any match queues a
     * run (action 1). Nothing happens if a dash is already queued or canAutoMove is false.
     */
    private void chooseMoveFromKeys() {
        if (this.pendingAction == 2 || !canAutoMove) {
            return;
        }
        if (Key.isDown(5)) {
            this.queueAction((byte) 1, (short) 5);
            return;
        }
        if (Key.isDown(9)) {
            this.queueAction((byte) 1, (short) 4);
            return;
        }
        if (Key.isDown(6)) {
            this.queueAction((byte) 1, (short) 7);
            return;
        }
        if (Key.isDown(10)) {
            this.queueAction((byte) 1, (short) 6);
            return;
        }
        if (Key.isDown(1)) {
            this.queueAction((byte) 1, (short) 2);
            return;
        }
        if (Key.isDown(2)) {
            this.queueAction((byte) 1, (short) 3);
            return;
        }
        if (Key.isDown(4)) {
            this.queueAction((byte) 1, (short) 1);
            return;
        }
        if (Key.isDown(8)) {
            this.queueAction((byte) 1, (short) 0);
        }
    }

    /**
     * Resets both stat slots tied to the index, including the progress counter that attackTargets
     * fills at 83 + index.
     */
    public final void clearEffect(final int index) {
        this.stats[79 + index] = 0;
        this.stats[83 + index] = 0;
    }

    /**
     * Checks run in order: unlocked, attacks allowed, off cooldown, in this hero's group, enough
     * mana. Each failure returns without a state change, and only the first one clears the pending
     * action to 0.
     */
    private void castSkill(final int skill) {
        if (!this.skillTable.isUnlocked(skill)) {
            this.setPendingAction((byte) 0);
            return;
        }
        if (this.hasFlag(FLAG_NO_ATTACK)) {
            this.showMessage(-1, "当前地图不能攻击");
            return;
        }
        if (!this.hasFlag(FLAG_NO_ATTACK)) {
            if (this.skillCooldowns[skill] > 0) {
                this.showMessage(-1, "技能未就绪");
                return;
            }
            if (skill / 4 != this.getSkillGroup()) {
                this.showMessage(-1, "当前不能使用这个技能");
                return;
            }
            if (this.stats[7] < this.skillTable.getManaCost(skill)) {
                this.showMessage(0, "魔法不足");
                return;
            }
            this.activeSkill = skill;
            // Cooldown is stat 13 of the skill's level times fps; 3 × 20 gives 60 ticks.
            this.cooldownTicks = (short) (this.skillTable.getLevelStat((byte) skill, 13) * FrameRate.fps);
            // Only skills 1 and 2 queue a skill step and pay their mana cost. For other indices in
            // the group, neither is set, but the cooldown still applies.
            switch (skill) {
                case 1: {
                    this.pendingAction = 5;
                    this.stats[7] -= this.skillTable.getManaCost(skill);
                    break;
                }
                case 2: {
                    this.pendingAction = 6;
                    this.stats[7] -= this.skillTable.getManaCost(skill);
                    break;
                }
            }
            this.skillCooldowns[skill] = this.cooldownTicks;
        }
        // setState(5) keeps this flag, so the skill step runs while further input is ignored.
        this.castingSkill = true;
        this.setState((short) 5);
    }

    /**
     * Experience is divided by the level gap when the victim is higher. Example: victim level 8
     * with 90 experience against a level-5 hero gives 90 / 3 = 30, or 60 with double experience.
     * Victims at or below the hero's level give their full amount.
     */
    public final void gainExperience(final Entity victim) {
        final int levelGap = victim.stats[9] - this.stats[9];
        int divisor;
        if (levelGap > 0) {
            divisor = levelGap;
        } else {
            divisor = 1;
        }
        int experience = victim.stats[10] / divisor;
        if (HeroUnit.doubleExp) {
            experience <<= 1;
        }
        this.stats[10] += experience;
        this.levelUp();
    }

    /**
     * The field order here is the save format; load reads the same sequence, so both must change
     * together.
     */
    public final void save(DataOutputStream outputStream) throws Exception {
        Geometry2.writeShorts(data, outputStream);
        Geometry2.writeInts(stats, outputStream);
        outputStream.writeInt(tickCount);
        outputStream.writeUTF(GameWorld.levelLabel);
        bag.write(outputStream);
        Hotbar.writeShared(outputStream);
        writeItems(equipped, outputStream);
        Geometry2.writeShortTable(skillTable.levels, outputStream);
        writeSkillKeys(outputStream);
        Geometry2.writeShortTable(effectRects, outputStream);
        Geometry2.writeShorts(effectTimers, outputStream);
        Geometry2.writeShorts(effectCooldowns, outputStream);
        Geometry2.writeShortTable(effectBonuses, outputStream);
        Geometry2.writeInts(skillCooldowns, outputStream);
        Geometry2.writeInts(buffTimers, outputStream);
        outputStream.writeBoolean(isLocked);
        outputStream.writeBoolean(HeroUnit.berserkMode);
    }

    @Override
    public final void load(DataInputStream inputStream) throws Exception {
        // Clears any key prompt so handleInput does not block after loading.
        HeroUnit.pickedKeyIndex = -1;
        this.data = Geometry2.readShorts(inputStream);
        this.stats = Geometry2.readInts(inputStream);
        this.tickCount = inputStream.readInt();
        GameWorld.levelLabel = inputStream.readUTF();
        this.bag.read(inputStream);
        Hotbar.readShared(inputStream);
        this.readItems(this.equipped, inputStream);
        this.skillTable.levels = Geometry2.readShortTable(inputStream);
        readSkillKeys(inputStream);
        this.effectRects = Geometry2.readShortTable(inputStream);
        this.effectTimers = Geometry2.readShorts(inputStream);
        this.effectCooldowns = Geometry2.readShorts(inputStream);
        this.effectBonuses = Geometry2.readShortTable(inputStream);
        this.skillCooldowns = Geometry2.readInts(inputStream);
        this.buffTimers = Geometry2.readInts(inputStream);
        HeroUnit.isLocked = inputStream.readBoolean();
        // isRanged is not stored, so it is rebuilt from the loaded stats.
        this.isRanged = (this.stats[88] == 0);
        HeroUnit.berserkMode = inputStream.readBoolean();
        // A hero saved with no HP left is healed by 100 before play resumes.
        if (this.stats[5] <= 0) {
            this.heal(100);
        }
        this.setState((short) 0);
        this.setFlag(Entity.FLAG_ALIVE);
        this.setFlag(Entity.FLAG_VISIBLE);
    }

    /**
     * Each slot is written as a tag byte (0 for empty, 1 for an Accessory, 2 for an Equipment),
     * then the id as a short, then the item's own data. Accessory is tested first. An object of
     * any other type writes no bytes.
     */
    public final void writeItems(Object[] items, DataOutputStream outputStream) throws Exception {
        for (int i = 0; i < items.length; ++i) {
            final Object item;
            if ((item = items[i]) != null) {
                if (item instanceof Accessory) {
                    outputStream.writeByte(1);
                    outputStream.writeShort(((Accessory) item).id);
                    ((Accessory) item).write(outputStream);
                } else if (item instanceof Equipment) {
                    outputStream.writeByte(2);
                    outputStream.writeShort(((Equipment) item).id);
                    ((Equipment) item).writeTo(outputStream);
                }
            } else {
                outputStream.writeByte(0);
            }
        }
    }

    public final void readItems(final Object[] items, DataInputStream inputStream) throws Exception {
        for (int i = 0; i < items.length; ++i) {
            // An unknown tag leaves the slot as it was.
            switch (inputStream.readByte()) {
                case 0: {
                    items[i] = null;
                    break;
                }
                case 1: {
                    final Accessory accessory;
                    (accessory = Accessory.create(inputStream.readShort())).read(inputStream);
                    items[i] = accessory;
                    break;
                }
                case 2: {
                    final Equipment equipment;
                    (equipment = Equipment.create(this.faction, inputStream.readShort())).readFrom(inputStream);
                    items[i] = equipment;
                    break;
                }
            }
            if (items[i] != null) {
                // Re-applying each loaded item restores its stat bonuses and rewrites the slot ids
                // in stats.
                this.applyEquipment((Equipment) items[i]);
            }
        }
    }

    private void clearCommandHistory() {
        for (int i = 0; i < this.commandHistory.length; ++i) {
            this.commandHistory[i] = -1;
        }
    }

    /**
     * Only states 0, 2, 3, 4 and 10 report as interruptible.
     */
    public final boolean isInterruptible() {
        switch (this.data[3]) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 10: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final int getAttackPower() {
        // While a skill is active its level stat 11 replaces the base attack stats[19] +
        // stats[21].
        if (this.activeSkill >= 0) {
            return this.skillTable.getLevelStat(this.activeSkill, 11);
        }
        return this.stats[19] + this.stats[21];
    }

    public static final void initSkillKeyCache() {
        HeroUnit.skillKeyCache = new short[HeroUnit.skillKeyMasks.length][4];
    }

    /**
     * -1 marks a key as unbound; pickSkillKey skips such keys.
     */
    public final void resetSkillKeySlots() {
        for (int i = 0; i < HeroUnit.skillKeySlots.length; ++i) {
            HeroUnit.skillKeySlots[i] = -1;
        }
    }

    private void writeSkillKeys(DataOutputStream outputStream) throws Exception {
        Geometry2.writeInts(HeroUnit.skillKeySlots, outputStream);
        Geometry2.writeBooleans(HeroUnit.skillKeyEnabled, outputStream);
    }

    private void readSkillKeys(DataInputStream inputStream) throws Exception {
        // The arrays read below replace the reset ones entirely, so their lengths come from the
        // stream.
        this.resetSkillKeySlots();
        HeroUnit.skillKeySlots = Geometry2.readInts(inputStream);
        HeroUnit.skillKeyEnabled = Geometry2.readBooleans(inputStream);
    }

    /**
     * Returns the skill bound to the first enabled, pressed and bound skill key, or -1. Always -1
     * while a skill is being cast.
     */
    public final int pickSkillKey() {
        if (castingSkill) {
            return -1;
        }
        for (int i = 0; i < HeroUnit.skillKeyMasks.length; ++i) {
            if (HeroUnit.skillKeyEnabled[i]) {
                if (Key.isPressed(HeroUnit.skillKeyMasks[i])) {
                    if (HeroUnit.skillKeySlots[i] >= 0) {
                        return HeroUnit.skillKeySlots[i];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Shades the bottom part of the slot in proportion to the cooldown left, inside a 2-pixel
     * border. It modifies the caller's rect in place. Example: rect y 10, height 30, 30 of 60
     * ticks left gives an inner height of 28, shaded from y 26 with height 14.
     */
    public final void drawSkillCooldown(final Graphics graphics, final int skill, final short[] rect) {
        if (this.skillCooldowns[skill] > 0) {
            final int total;
            // A skill with no cooldown duration draws nothing, which also avoids dividing by zero.
            if ((total = this.skillTable.getLevelStat(skill, 13) * FrameRate.fps) <= 0) {
                return;
            }
            final int remaining = this.skillCooldowns[skill];
            rect[3] += 2;
            rect[0] += 2;
            rect[1] += 2 + (rect[3] - 4) - (rect[3] - 4) * remaining / total;
            rect[2] -= 4;
            rect[3] = (short) ((rect[3] - 4) * remaining / total);
            Geometry2.fillAlphaRect(graphics, rect, -1879048192);
        }
    }

    /**
     * Same shading as drawSkillCooldown, measured against the accessory's duration for this buff
     * index.
     */
    public final void drawBuffTimer(final Graphics graphics, final int index, final short[] rect) {
        if (index >= this.buffTimers.length) {
            return;
        }
        if (this.buffTimers[index] > 0) {
            final int total;
            if ((total = Accessory.getDuration(index)) <= 0) {
                return;
            }
            final int remaining = this.buffTimers[index];
            rect[3] += 2;
            rect[0] += 2;
            rect[1] += 2 + (rect[3] - 4) - (rect[3] - 4) * remaining / total;
            rect[2] -= 4;
            rect[3] = (short) ((rect[3] - 4) * remaining / total);
            Geometry2.fillAlphaRect(graphics, rect, -1879048192);
        }
    }

    /**
     * Only the upper bound of the index is checked.
     */
    public final void setBuffTimer(final int index, final int ticks) {
        if (index >= this.buffTimers.length) {
            return;
        }
        this.buffTimers[index] = ticks;
    }

    /**
     * Returns -1 for an index past the timers.
     */
    public final int getBuffTimer(final int index) {
        if (index >= this.buffTimers.length) {
            return -1;
        }
        return this.buffTimers[index];
    }

    /**
     * Effect timers and cooldowns count down once per render call, not per update.
     */
    public final void drawEffects(final Graphics graphics, final int offsetX, final int offsetY) {
        for (int i = 0; i < this.effectTimers.length; ++i) {
            if (this.effectTimers[i] > 0) {
                if (HeroUnit.effectSpriteIds[i] != -1) {
                    final RenderResult animation;
                    (animation = SceneLoader.tiles[3]).advance(HeroUnit.effectSpriteIds[i], this.effectRects[i]);
                    animation.drawAnimation(graphics, HeroUnit.effectSpriteIds[i], this.effectRects[i][0], offsetX, offsetY, false);
                }
                --this.effectTimers[i];
                // When an effect expires, the trail is emptied and the effect's stat bonuses are
                // undone.
                if (this.effectTimers[i] == 0) {
                    this.clearCommandHistory();
                    this.removeEffect(i);
                }
            }
        }
        for (int j = 0; j < this.effectCooldowns.length; ++j) {
            if (this.effectCooldowns[j] > 0) {
                --this.effectCooldowns[j];
            }
        }
    }

    /**
     * Slot 3 also ends FLAG_NO_ENEMY_EFFECT, with a message. Then the timer is zeroed, the slot's
     * five bonuses are subtracted and the trail mode in stats[64] is switched off.
     */
    public final void removeEffect(final int index) {
        if (index == 3 && this.hasFlag(FLAG_NO_ENEMY_EFFECT)) {
            this.clearFlag(FLAG_NO_ENEMY_EFFECT);
            this.showMessage(0, "无敌效果结束");
        }
        if (this.effectTimers[index] >= 0) {
            this.effectTimers[index] = 0;
            this.stats[29] -= this.effectBonuses[index][4];
            this.stats[62] -= this.effectBonuses[index][3];
            this.stats[15] -= this.effectBonuses[index][2];
            this.stats[19] -= this.effectBonuses[index][0];
            this.stats[20] -= this.effectBonuses[index][1];
            this.stats[64] = 0;
        }
    }

    public final void drawLevelUpEffect(final Graphics graphics) {
        if (this.showingBanner) {
            // The first call only creates the shared effect, so drawing starts on the following
            // frame.
            if (Entity.sharedEffect == null) {
                Entity.sharedEffect = new DrawRect();
                return;
            }
            Entity.sharedEffect.iconSet = 14;
            Entity.sharedEffect.iconIndex = 0;
            Entity.sharedEffect.drawInWorld(this.data[8], this.data[9]);
            // When the effect finishes it is reset for the next use, and the banner stops.
            if (Entity.sharedEffect.isFinished()) {
                this.showingBanner = false;
                Entity.sharedEffect.reset();
            }
        }
    }

    /**
     * Gates dash keys and startAttack.
     */
    public static boolean inputEnabled = true;
    /**
     * Gates the running movement chosen in chooseMoveFromKeys.
     */
    public static boolean canAutoMove = true;
}
