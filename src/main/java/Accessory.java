import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * An item of the bag, by its row in the item table.
 */
public final class Accessory {
    /**
     * {kind (0 usable, 1 kept), price, effect, amount, ticks, effect slot, bonus column}. Effects: 0
     * heals HP, 1 restores MP, both with a reuse time of ticks; 2 adds amount to the stat of the
     * bonus column (0 attack, 1 defence, 2 speed) for ticks; 3 makes the hero invulnerable for
     * ticks; -1 none.
     */
    public static final short[][] table = {
        {0, 100, 0, 200, 100, 0, 0},
        {0, 100, 1, 100, 100, 0, 0},
        {1, 500, -1, 0, 0, 0, 0},
        {0, 300, 2, 100, 600, 0, 0},
        {0, 300, 2, 50, 600, 1, 1},
        {0, 800, 3, 0, 200, 3, 0},
        {1, 500, -1, 0, 0, 0, 0},
        {1, 1000, -1, 0, 0, 0, 0}};
    public static final String[] names = {"生命药水", "魔法药水", "古城钥匙", "力量药水", "守护药水", "无敌药水", "王国信物", "强化石"};
    public static final String[] descriptions = {"恢复200点生命", "恢复100点魔法", "打开古城大门的钥匙", "30秒内攻击力+100",
        "30秒内防御力+50", "10秒内不受敌人伤害", "证明身份的信物", "强化装备所需的材料"};
    public short id;
    public int count = 0;
    public int kind;
    public String name;

    /**
     * Only id, kind and name are set here, and count starts at 0. The id must be a row of table, 0
     * to 7.
     */
    public static final Accessory create(int id) {
        Accessory item = new Accessory();
        item.id = (short) id;
        item.kind = table[id][0];
        item.name = names[id];
        return item;
    }

    /**
     * The ticks of the item's reuse time or effect.
     */
    public static final int getDuration(int id) {
        // This is the reuse time for effects 0 and 1, the effect's length for 2 and 3, and 0 for
        // kept items.
        return table[id][4];
    }

    public final int price() {
        return table[this.id][1];
    }

    public final String description() {
        return this.name + "，" + descriptions[this.id] + "，单价：" + price() + "$。";
    }

    /**
     * Only the count is stored. read takes back exactly one int, so the two must change together.
     */
    public final void write(DataOutputStream out) throws Exception {
        out.writeInt(this.count);
    }

    public final void read(DataInputStream in) throws Exception {
        this.count = in.readInt();
    }
}
