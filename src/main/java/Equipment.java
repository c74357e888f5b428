/*
 * Describes equipment items from fixed tables indexed by a category and an item id, and applies
 * their bonus to a hero. create copies one table row into a per-item stats array; upgrade raises
 * the bonus in that copy, and applyTo and removeFrom add or subtract it on the hero stat chosen by
 * the row's stat kind. writeTo and readFrom store an item as its stats plus id, slot, level,
 * equippedSlot and equipped flag, in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Equipment {

    /**
     * The first index is the category passed to create, the second the item id; nameTable,
     * descriptionTable and statTable share this shape, so one pair selects from all three.
     */
    public static final String[][] nameTable = {
        //武器组
        new String[]{"干将莫邪", "断肠昆吾", "古冥离曜",
            //装备组
            "斩影轻甲", "龙脊重甲", "强袭装甲",
            //首饰组
            "灵犀之心", "悲鸣戒指", "血怒戒指"
        },
        //武器组：固定是第1，2，3件
        new String[]{"破天", "死神", "杀神",
            //装备组：固定是第4,5,6件
            "灵羽布甲", "行云轻甲", "隐月皮甲"
            //首饰组：固定是第7,8,9件
            ,
            "星芒项坠", "碎星花结", "不朽守护"
        }};

    public static final String[][] descriptionTable = {
        //武器
        new String[]{"秀耐达家族祖传双剑", //[0][0]
            "星之大陆名匠师斯洛所作绝世双剑", //[0][1]
            "传说中神器，上古最强双剑", //[0][2]
            //装备
            "光之帝国顶级武士所装备的铠甲", //[0][3]
            "用龙的骨骼所作的坚固铠甲", //[0][4]
            "顶级黑暗铠甲拥有强大防御和威压", //[0][5]
            //首饰
            "克雷斯家族所传的定情戒指", //[0][6]
            "传说暗黑龙罗卡临死时心脏所化的戒指",
            "古代狂战神怒道所配戒指，吸收过上万生灵之魂"},
        //武器
        new String[]{"光之帝国名匠师专门为拉拉打造的强弓", //[1][0]
            "相传拥有死神之力的魔弓", //[1][1]
            "神器，具有灭神，破防，封印等强大能力", //[1][2]
            //装备
            "光之帝国女武士所着布甲", //[1][3]
            "魔族女刺客兰丝生前所着轻甲，坚固而轻盈", //[1][4]
            "魔王城中的珍宝，来历未知", //[1][5]
            //首饰
            "小克里斯丁送与拉拉的具有魔法力量的项坠", //[1][6]
            "爱之女神寒梅所作的项坠", //[1][7]
            "传说众神合力所打造的神器项链"}}; //[1][8]

    //[武器0/装备1/首饰2]:[级别]:[编号]:[单价]:[次属]:[初始属性]:[最高等级]:[升级属性量]
    public static final short[][][] statTable = {
        //--------------------------------武器0组--------------------------------------------------
        {{0, 1, 0, 2000, 1, 10, 3, 10, 10, 10},
        {0, 1, 1, 3000, 1, 25, 3, 15, 15, 15},
        {0, 1, 2, 15000, 1, 65, 3, 20, 20, 20},
        //-------------装备1组-----------------------------------------
        {1, 1, 0, 1500, 2, 3, 3, 3, 3, 3},
        {1, 1, 1, 2500, 2, 12, 3, 5, 5, 5}, {1, 1, 2, 20000, 2, 21, 3, 8, 8, 8},
        //--------------首饰2组----------------------------------------------
        {2, 1, 0, 1000, 0, 30, 3, 20, 20, 20},
        {2, 1, 1, 2000, 0, 100, 3, 30, 30, 30},
        {2, 1, 2, 10000, 0, 140, 3, 40, 40, 40}},
        //--------------------------------武器0组--------------------------------------------------
        {{0, 1, 0, 2000, 1, 15, 3, 10, 10, 10},
        {0, 1, 1, 3000, 1, 25, 3, 15, 15, 15},
        {0, 1, 2, 15000, 1, 60, 3, 20, 20, 20},
        //-------------装备1组-----------------------------------------
        {1, 1, 0, 1500, 2, 2, 3, 3, 3, 3},
        {1, 1, 1, 2500, 2, 10, 3, 5, 5, 5}, {1, 1, 2, 20000, 2, 18, 3, 8, 8, 8},
        //--------------首饰2组----------------------------------------------
        {2, 1, 0, 1000, 0, 30, 3, 20, 20, 20},
        {2, 1, 1, 2000, 0, 100, 3, 30, 30, 30},
        {2, 1, 2, 10000, 0, 140, 3, 40, 40, 40}}};

    /**
     * slotTypes is indexed by a row's group (stats[0]) and buffIndexes by its stat kind (stats[4]:
     * 0 life, 1 attack, 2 defence).
     */
    public static final byte[] slotTypes = {3, 4, 5};

    public static final short[] buffIndexes = {13, 21, 22};//对应HeroUnit的生命、攻击力、防御力属性

    static {
        String[] categories = {"武器", "装备", "首饰"};
        //--------------颜色表格属性---------------
        String[] buffLabels = {"生命+", "攻击力+", "防御力+"};
        int[] buffColors = {0x00FFFFFF, 0x00FDC006, 0x00FF8000};
        int[] buffColors2 = {0x00FFFFFF, 0x003FFC47, 0x00FA0718};
    }

    public short id;

    public short equippedSlot = (short) -1;//默认-1

    public int category = 0;

    public short level = 1;
    public short slot = 1;

    public String name = null;
    public String description = null;
    /**
     * Per-item copy of a statTable row; upgrade changes stats[5] here and leaves the table
     * untouched.
     */
    public short[] stats;
    public boolean equipped = false;

    //私有构造，通过create创建
    private Equipment() {
    }

    //保存到存储器
    public final void writeTo(DataOutputStream out) throws Exception {
        // The field order must match readFrom; slot is written as a single byte, so only values in
        // byte range survive a round trip.
        Geometry2.writeShorts(stats, out);
        out.writeShort(id);
        out.writeByte(slot);
        out.writeShort(level);
        out.writeShort(equippedSlot);
        out.writeBoolean(equipped);
    }

    //从存储器读取
    public final void readFrom(DataInputStream in) throws Exception {
        // category is not stored, so it must already hold the item's category before this runs;
        // name and description are looked up with it and the id just read.
        stats = Geometry2.readShorts(in);
        id = in.readShort();
        slot = (short) in.readByte();
        level = in.readShort();
        equippedSlot = in.readShort();
        equipped = in.readBoolean();
        name = nameTable[category][id];
        description = descriptionTable[category][id];

    }

    /**
     * Returns null for an id outside the category's rows. create(0, 1) copies {0, 1, 1, 3000, 1,
     * 25, 3, 15, 15, 15}: slot 0, level 1, price 3000 and attack +25.
     */
    public static final Equipment create(int category, int typeId) {
        if (typeId < 0 || typeId >= statTable[category].length) {
            return null;
        }
        Equipment itemInfo = new Equipment();
        itemInfo.category = category;
        itemInfo.id = (short) typeId;
        itemInfo.equippedSlot = -1;
        itemInfo.stats = new short[10];
        for (int i = 0; i < statTable[category][typeId].length; i++) {
            itemInfo.stats[i] = statTable[category][typeId][i];
        }
        itemInfo.name = nameTable[category][typeId];
        itemInfo.description = descriptionTable[category][typeId];
        // slot and level come from row values 0 and 1, the group and the level, not the price at
        // index 3.
        itemInfo.slot = (short) itemInfo.stats[0];
        itemInfo.level = (short) itemInfo.stats[1];
        return itemInfo;

    }

    public final int getPrice() {
        return stats[3];
    }

    public final boolean canUpgrade() {
        // True while level is not above stats[6], the maximum level; above it upgrade refuses.
        if (level <= (short) stats[6]) {
            return true;
        }
        return false;
    }

    public final String getTitle() {
        return name + " " + level + "级";
    }

    public final int position() {
        return (int) stats[2];
    }

    public final String getDetail() {
        return getTitle() + "，" + description
                + "，" + getBonusText()
                + "，" + "单价：" + stats[3] + "$。";

    }

    public final String getBonusText() {
        String rankStr = "";
        // stats[4] picks the label and stats[5] the amount; any other kind gives an empty string.
        switch (stats[4]) {
            case 0:
                rankStr += "生命+" + stats[5];
                break;
            case 1:
                rankStr += "攻击力+" + stats[5];
                break;
            case 2:
                rankStr += "防御力+" + stats[5];
                break;
        }
        return rankStr;
    }

    public final int upgrade() {
        // Returns 1 and changes nothing once level is above the maximum in stats[6]; otherwise
        // returns 0.
        if (level > (short) stats[6]) {
            return 1;//已超过最高等级
        } else if (equipped) {
            // When equipped, the old bonus is removed first, then the new one reapplied to
            // GameWorld.hero, so the hero ends with only the upgraded bonus.
            GameWorld.hero.stats[buffIndexes[stats[4]]] -= stats[5];
        }
        // The step comes from stats[7] to stats[9], one per level: at level 1 stats[7] is added,
        // at level 3 stats[9], after which level is 4 and later calls are refused. For the item
        // above the bonus goes 25, 40, 55, 70.
        stats[5] += stats[7 + level - 1];
        level++;
        if (equipped) {
            applyTo(GameWorld.hero);
        }

        return 0;

    }

    /**
     * The item that upgrade() spends: the upgrade stone, Accessory id 7.
     */
    public final int materialId() {
        return 7;
    }

    public final int getSlotType() {
        // stats[0], the group (0 weapon, 1 armour, 2 jewel), gives slot 3, 4 or 5.
        return slotTypes[stats[0]];
    }//stats[0]获取装备属类

    /**
     * Adds this item to the hero's bag and shows a message with its name and a count of one.
     */
    public final void equip(HeroUnit hero) {
        hero.bag.addEquipment(this);
        hero.showMessage(0, this.name + "x1");

    }

    /**
     * Neither applyTo nor removeFrom checks equipped, so calling one twice adds or subtracts the
     * bonus twice; each call must be paired with the other.
     */
    public final void applyTo(HeroUnit hero) {
        hero.stats[buffIndexes[stats[4]]] += stats[5];
        equipped = true;
    }

    public final void removeFrom(HeroUnit hero) {
        hero.stats[buffIndexes[stats[4]]] -= stats[5];
        equipped = false;
    }

}
