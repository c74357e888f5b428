/*
 * Holds a bag shared by every instance as static state (the item list with counts, the gold and
 * two quick-slot links) plus each instance's three equipment rows. add merges counts by id and
 * refreshes the quick slots, consume drops an item at zero, and use applies an item's table row to
 * GameWorld.hero before spending one. writeShared and readShared save the shared part, and write
 * and read save one instance's rows. readShared rebuilds through add, so the quick slots are found
 * again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The bag. The items and the gold are shared; quickItem1 and quickItem2 are the items with ids 0
 * and 1, used by keys 7 and 9. Each hero keeps his equipment in three rows by group: weapons,
 * armour, jewels.
 */
public final class Hotbar {
    /**
     * The hero stat that each bonus column of a timed item raises.
     */
    private static final int[] BONUS_STATS = {19, 20, 15, 62, 29};
    /**
     * Holds each id at most once, because add merges by id.
     */
    public static Vector items = new Vector();
    public static int gold = 0;
    /**
     * Points at the same object as the list entry. After consume removes it, the link stays with
     * count 0, so callers check count.
     */
    public static Accessory quickItem1 = null;
    public static Accessory quickItem2 = null;
    public Vector firstRow = new Vector();
    public Vector secondRow = new Vector();
    public Vector thirdRow = new Vector();

    /**
     * The hero is not used; the rows start empty.
     */
    public Hotbar(HeroUnit hero) {
    }

    public static final void add(Accessory item, int count) {
        Accessory held = findItem(item.id);
        // A new id stores the passed object itself, with its count reset, so adding id 5 with
        // count 3 twice leaves one entry of count 6.
        if (held == null) {
            held = item;
            held.count = 0;
            items.addElement(held);
        }
        held.count += count;
        if (held.id == 0) {
            quickItem1 = held;
        } else if (held.id == 1) {
            quickItem2 = held;
        }
    }

    public static final void addItem(int id, int count) {
        add(Accessory.create(id), count);
    }

    public static final Accessory findItem(int id) {
        for (int i = 0; i < items.size(); i++) {
            Accessory item = (Accessory) items.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * One of the item fewer; at none it leaves the bag.
     */
    public static final void consume(int id) {
        Accessory item = findItem(id);
        // Pre-decrement: at count 1 the item reaches 0 and is removed; a count already at or below
        // 0 is clamped.
        if (item != null && --item.count <= 0) {
            item.count = 0;
            items.removeElement(item);
        }
    }

    /**
     * Uses one of a usable item on the hero. False, and nothing spent, while its reuse time or its
     * effect still runs.
     */
    public static final boolean use(Accessory item) {
        HeroUnit hero = GameWorld.hero;
        // Only kind 0 can be used.
        if (item == null || item.count <= 0 || item.kind != 0) {
            return false;
        }
        // Column 2 picks the effect type, 3 its amount, 4 its duration; types 2 and 3 also use 5
        // as the effect slot and 6 as the bonus column.
        short[] row = Accessory.table[item.id];
        switch (row[2]) {
            case 0:
            case 1:
                // Heal and mana items wait on a timer kept per item id.
                if (hero.getBuffTimer(item.id) > 0) {
                    return false;
                }
                if (row[2] == 0) {
                    hero.heal(row[3]);
                } else {
                    hero.restoreMana(row[3]);
                }
                hero.setBuffTimer(item.id, row[4]);
                break;
            case 2:
            case 3:
                // Timed effects are blocked while their slot's timer runs; the slot's bonus
                // columns are cleared before one is set.
                if (hero.effectTimers[row[5]] > 0) {
                    return false;
                }
                hero.effectTimers[row[5]] = row[4];
                short[] bonus = hero.effectBonuses[row[5]];
                for (int i = 0; i < bonus.length; i++) {
                    bonus[i] = 0;
                }
                if (row[2] == 2) {
                    // The column maps through BONUS_STATS, so column 1 adds the amount to
                    // stats[20].
                    bonus[row[6]] = row[3];
                    hero.stats[BONUS_STATS[row[6]]] += row[3];
                    hero.stats[64] = 2;
                } else {
                    hero.setFlag(HeroUnit.FLAG_NO_ENEMY_EFFECT);
                    hero.setOverlayEffect(4);
                }
                break;
            // Unknown types return false without spending the item.
            default:
                return false;
        }
        consume(item.id);
        return true;
    }

    public static final void useQuickSlot(int slot) {
        Accessory item = slot == 0 ? quickItem1 : quickItem2;
        if (item != null && item.count > 0 && !use(item)) {
            // Reached only for a held item with count above 0 that use refuses.
            GameWorld.hero.showMessage(-1, "物品未就绪");
        }
    }

    /**
     * Any group other than 0 or 1 selects the third row.
     */
    public final Vector rowOf(int group) {
        return group == 0 ? this.firstRow : (group == 1 ? this.secondRow : this.thirdRow);
    }

    /**
     * A piece already in the bag is not added twice.
     */
    public final void addEquipment(Equipment piece) {
        Vector row = rowOf(piece.slot);
        for (int i = 0; i < row.size(); i++) {
            if (((Equipment) row.elementAt(i)).id == piece.id) {
                return;
            }
        }
        row.addElement(piece);
    }

    public final void addMoney(int amount) {
        gold += amount;
    }

    /**
     * The piece worn stands in the bag in place of the one with its id.
     */
    public final void onEquip(Equipment piece) {
        // Swaps the worn piece in for the entry with the same id, or appends it if there is none.
        Vector row = rowOf(piece.slot);
        for (int i = 0; i < row.size(); i++) {
            if (((Equipment) row.elementAt(i)).id == piece.id) {
                row.setElementAt(piece, i);
                return;
            }
        }
        row.addElement(piece);
    }

    public static final void writeShared(DataOutputStream out) throws Exception {
        out.writeInt(gold);
        out.writeShort(items.size());
        for (int i = 0; i < items.size(); i++) {
            Accessory item = (Accessory) items.elementAt(i);
            out.writeShort(item.id);
            item.write(out);
        }
    }

    public static final void readShared(DataInputStream in) throws Exception {
        gold = in.readInt();
        items.removeAllElements();
        quickItem1 = null;
        quickItem2 = null;
        for (int i = in.readShort(); i > 0; i--) {
            Accessory item = Accessory.create(in.readShort());
            item.read(in);
            // The saved count is read as the argument before add resets the field, so it survives.
            add(item, item.count);
        }
    }

    public final void write(DataOutputStream out) throws Exception {
        for (int group = 0; group < 3; group++) {
            Vector row = rowOf(group);
            out.writeShort(row.size());
            for (int i = 0; i < row.size(); i++) {
                Equipment piece = (Equipment) row.elementAt(i);
                // Category comes before id because read passes the same pair to Equipment.create
                // in this order.
                out.writeByte(piece.category);
                out.writeShort(piece.id);
                piece.writeTo(out);
            }
        }
    }

    public final void read(DataInputStream in) throws Exception {
        for (int group = 0; group < 3; group++) {
            Vector row = rowOf(group);
            // Each row is cleared first, so loading replaces the pieces rather than adding to
            // them.
            row.removeAllElements();
            for (int i = in.readShort(); i > 0; i--) {
                Equipment piece = Equipment.create(in.readByte(), in.readShort());
                piece.readFrom(in);
                row.addElement(piece);
            }
        }
    }
}
