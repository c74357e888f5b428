/**
 * Tracks one character's skill levels and unlock flags, and looks up per-level numbers for that
 * character in a static table. The constructor selects the character's slice into levelStats and
 * sets every entry of levels to 1. levelUp(), getLevel() and isUnlocked() read and write
 * levels[skill], and lookups index the table with level minus 1, so they expect levels from 1 to
 * 3. Static helpers build display text for a character through GameWorld.heroes, taking skill 0's
 * level from the hero's stats instead of this table.
 */
public final class SkillTable
{
  /**
   * Indexed [character][skill]; the strings are shown to the player unchanged.
   */
  public static final String[][] skillNames = { { "连击", "拔刀斩", "雷神之怒" }, { "连击", "冻牙", "星碎雨" } };
  public static final String[][] skillDescriptions = { { "追加连击技", "双剑合并凝聚全身力量的快速斩击", "召唤天地之雷对全屏幕所有敌人造成毁灭打击" }, { "追加连击技", "射出巨大的冰冻之箭，对一条线上的敌人造成冰冻伤害", "向天上射出冰之箭，对自身周围全部敌人造成冰冻伤害" } };
  /**
   * Indexed [character][skill][level][stat]; stat 11 is shown as skill damage, 13 is the cooldown
   * in seconds, 15 the mana cost (returned by getManaCost()) and 16 the points that raise the level
   * (returned by getPointsToLevel()).
   */
  private static final short[][][][] skillLevels = { { { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 40, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 50, 10 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 60, 20 } }, { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 300, 0, 4, 0, 35, 60, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 350, 0, 4, 0, 45, 80, 10 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 450, 0, 4, 0, 55, 100, 20 } }, { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 120, 0, 8, 0, 80, 80, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 180, 0, 8, 0, 100, 100, 10 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 240, 0, 8, 0, 120, 120, 20 } } }, { { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 40, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 50, 10 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 60, 20 } }, { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150, 0, 4, 0, 35, 60, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 0, 4, 0, 45, 80, 10 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 250, 0, 4, 0, 55, 100, 20 } }, { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150, 0, 8, 0, 80, 80, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 210, 0, 8, 0, 100, 100, 10 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 290, 0, 8, 0, 120, 120, 20 } } } };
  /**
   * Each row is [level, unlocked flag, third value]; initLevels() overwrites every entry with 1.
   */
  public short[][] levels = { { 1, 1, 0 }, { 1, 1, 1 }, { 1, 1, 2 } };
  public short[][][] levelStats;
  public static final String getSkillTitle(int charIdx, int skillIdx)
  {
    int skillLevel = 0;
    if (skillIdx == 0) {
      // The basic skill's level comes from hero attribute 89 offset by 3, not from the levels
      // table.
      skillLevel = GameWorld.heroes[charIdx].stats[89] - 3;
    } else {
      skillLevel = GameWorld.heroes[charIdx].skillTable.getLevel(skillIdx);
    }
    // The title is the name, a space, the level, then a fixed suffix.
    return new StringBuffer().append(skillNames[charIdx][skillIdx]).append(" ").append(skillLevel).append("级，").toString();
  }
  
  public static final String getSkillDescription(int charIdx, int skillIdx)
  {
    return new StringBuffer().append(skillDescriptions[charIdx][skillIdx]).append("，").append(getSkillDamageText(charIdx, skillIdx)).toString();
  }
  
  public static final String getSkillDamageText(int charIdx, int skillIdx)
  {
    String result = null;
    if (skillIdx == 0) {
      // Skill 0 shows the hero's attack power; every other skill shows stat 11 at its current
      // level.
      result = new StringBuffer().append("伤害：").append(GameWorld.heroes[charIdx].getAttackPower()).toString();
    } else {
      result = new StringBuffer().append("技能伤害：").append(GameWorld.heroes[charIdx].skillTable.getLevelStat(skillIdx, 11)).toString();
    }
    return result;
  }
  
  public SkillTable(byte charIdx)
  {
    initLevels(charIdx);
  }
  
  private void initLevels(byte charIdx)
  {
    this.levelStats = skillLevels[charIdx];
    for (int i = 0; i < this.levels.length; i++) {
      for (int j = 0; j < this.levels[i].length; j++) {
        this.levels[i][j] = 1;
      }
    }
  }
  
  public final int levelUp(byte skillIdx)
  {
    // Returns 1 without change at level 3 or higher, else 0. A locked skill is unlocked and set to
    // 0 first, so this call leaves it at level 1.
    if (getLevel(skillIdx) >= 3) {
      return 1;
    }
    if (!isUnlocked(skillIdx))
    {
      this.levels[skillIdx][1] = 1;
      this.levels[skillIdx][0] = 0;
    }
    this.levels[skillIdx][0]++;
    GameWorld.hero.clearEffect(skillIdx);
    return 0;
  }
  
  public final short getLevel(int skillIdx)
  {
    return this.levels[skillIdx][0];
  }
  
  public final boolean isMaxed(int skillIdx)
  {
    if (getLevel(skillIdx) >= 3) {
      return true;
    }
    return false;
  }
  
  public final boolean isUnlocked(int skillIdx)
  {
    if (this.levels[skillIdx][1] == 1) {
      return true;
    }
    return false;
  }
  
  public final int getManaCost(int skillIdx)
  {
    if ((skillIdx >= 3) || (skillIdx < 0)) {
      // 30000 stands for an index outside 0 to 2 or a locked skill, and -1 for level 0.
      return 30000;
    }
    if (isUnlocked(skillIdx))
    {
      int levelIdx = getLevel(skillIdx) - 1;
      if (levelIdx < 0) {
        return -1;
      }
      // Example: character 0, skill 1 at level 2 costs 45.
      return this.levelStats[skillIdx][levelIdx][15];
    }
    return 30000;
  }
  
  public final int getLevelStat(int skillIdx, int statIdx)
  {
    int levelIdx = getLevel(skillIdx) - 1;
    // There is no range check here; any level outside 1 to 3 indexes outside the table.
    return this.levelStats[skillIdx][levelIdx][statIdx];
  }
  
  public final int getStat(int skillIdx, int levelIdx, int statIdx)
  {
    // Only the level index is range-checked, giving 0 past the last level.
    if (levelIdx >= this.levelStats[skillIdx].length) {
      return 0;
    }
    return this.levelStats[skillIdx][levelIdx][statIdx];
  }
  
  public final int getPointsToLevel(int skillIdx)
  {
    int levelIdx = getLevel(skillIdx) - 1;
    // Example: character 1, skill 2 at level 1 needs 80 points.
    return this.levelStats[skillIdx][levelIdx][16];
  }
}
