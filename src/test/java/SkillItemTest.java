/*
 * Checks the quick keys for skills and items during play: casting a skill with its mana cost,
 * cooldown and icon shading, and the order in which a cast is refused. It also covers potions with
 * their reuse time and effect items whose bonus lasts a set time. Each test starts a new game with
 * the hero placed at (100, 200), and presses a key through Harness so that a single frame handles
 * it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SkillItemTest {
    private HeroUnit hero;

    @Before
    public void play() throws Exception {
        Harness.newGame();
        hero = GameWorld.hero;
        hero.setPosition(100, 200);
    }

    /**
     * Waits up to 60 frames for the hero to return to state 0, so the next key is not swallowed by
     * an animation.
     */
    private void waitIdle() {
        for (int i = 0; i < 60 && hero.data[3] != 0; i++) {
            Harness.frame();
        }
    }

    @Test
    public void keyOneCastsItsSkillSpendingManaAndShadingTheIconUntilReady() throws Exception {
        // A pixel inside the skill's icon is read before casting, to show later that the icon is
        // shaded while the skill is not ready.
        short[] icon = Layout.getRect(2, 5);
        int before = Harness.pixel(icon[0] + 13, icon[1] + 20);
        int mp = hero.stats[7];
        Harness.press(32);
        assertEquals(5, hero.data[3]);
        assertEquals(6, hero.comboStep);
        assertEquals(mp - hero.skillTable.getManaCost(1), hero.stats[7]);
        // While casting, attack power is taken from the skill's level stat 11.
        assertEquals(hero.skillTable.getLevelStat(1, 11), hero.getAttackPower());
        Harness.frame();
        assertTrue(Harness.pixel(icon[0] + 13, icon[1] + 20) != before);
        waitIdle();
        // Cast again at once, the skill is refused because its cooldown is still running, and the
        // hero stays idle.
        Harness.press(32);
        assertEquals("技能未就绪", Harness.message());
        assertEquals(0, hero.data[3]);
        // after its cooldown it casts again
        Harness.frames(4 * FrameRate.fps);
        Harness.press(32);
        assertEquals(5, hero.data[3]);
    }

    @Test
    public void withTooLittleManaTheSkillIsRefused() throws Exception {
        // 10 mana is too little for the skill on key 64, and a refused cast spends nothing.
        hero.stats[7] = 10;
        Harness.press(64);
        assertEquals("魔法不足", Harness.message());
        assertEquals(10, hero.stats[7]);
        assertEquals(0, hero.data[3]);
    }

    @Test
    public void castChecksInTheirOrder() throws Exception {
        // an unlearned skill does nothing, even where attacking is barred
        hero.skillTable.levels[1][1] = 0;
        hero.setFlag(HeroUnit.FLAG_NO_ATTACK);
        Harness.press(32);
        assertNull(Harness.message());
        assertEquals(0, hero.data[3]);
        // barred comes before cooling down, which comes before too little mana
        hero.skillTable.levels[1][1] = 1;
        hero.clearFlag(HeroUnit.FLAG_NO_ATTACK);
        // One cast starts the cooldown, so the later refusals can be told apart.
        Harness.press(32);
        waitIdle();
        // With mana at 0, no cooldown done and attacking barred, the barred message wins.
        // Unbarred, the cooldown message comes next, so mana is checked last.
        hero.stats[7] = 0;
        hero.setFlag(HeroUnit.FLAG_NO_ATTACK);
        Harness.press(32);
        assertEquals("当前地图不能攻击", Harness.message());
        hero.clearFlag(HeroUnit.FLAG_NO_ATTACK);
        Harness.press(32);
        assertEquals("技能未就绪", Harness.message());
    }

    @Test
    public void keySevenDrinksAPotionThenWaitsForItsReuseTime() throws Exception {
        hero.stats[5] = 50;
        Accessory potion = Hotbar.quickItem1;
        assertEquals(5, potion.count);
        Harness.press(256);
        // The HP potion restores 200: 50 becomes 250.
        assertEquals(250, hero.stats[5]);
        assertEquals(4, potion.count);
        Harness.frame();
        Harness.press(256);
        assertEquals("物品未就绪", Harness.message());
        assertEquals(4, potion.count);
        // After the potion's duration in frames the key works again.
        Harness.frames(Accessory.getDuration(0));
        Harness.press(256);
        assertEquals(3, potion.count);
        // key 9: the MP potion
        hero.stats[7] = 0;
        Harness.press(512);
        assertEquals(100, hero.stats[7]);
    }

    @Test
    public void anEffectItemRaisesItsStatUntilItsTimeRunsOut() {
        Hotbar.addItem(3, 2);
        Accessory item = Hotbar.findItem(3);
        int attack = hero.getAttackPower();
        assertTrue(Hotbar.use(item));
        // The item adds 100 attack while it runs.
        assertEquals(attack + 100, hero.getAttackPower());
        // a second one waits while the first runs
        assertFalse(Hotbar.use(item));
        assertEquals(1, item.count);
        // One frame short of its duration the bonus still holds; the next frame ends it and clears
        // stats[64].
        Harness.frames(Accessory.getDuration(3) - 1);
        assertEquals(attack + 100, hero.getAttackPower());
        Harness.frame();
        assertEquals(attack, hero.getAttackPower());
        assertEquals(0, hero.stats[64]);
    }

    @Test
    public void theInvulnerabilityItemKeepsBlowsOffUntilItEnds() throws Exception {
        Hotbar.addItem(5, 1);
        assertTrue(Hotbar.use(Hotbar.findItem(5)));
        assertNull(Hotbar.findItem(5));
        assertTrue(hero.hasFlag(HeroUnit.FLAG_NO_ENEMY_EFFECT));
        int hp = hero.stats[5];
        // The blow counts as a hit, yet HP is unchanged while the flag is set.
        assertTrue(hero.takeHit((Unit) GameWorld.getEntity(1)));
        assertEquals(hp, hero.stats[5]);
        Harness.frames(Accessory.getDuration(5));
        assertFalse(hero.hasFlag(HeroUnit.FLAG_NO_ENEMY_EFFECT));
        assertEquals("无敌效果结束", Harness.message());
    }
}
