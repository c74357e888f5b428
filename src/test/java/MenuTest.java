/*
 * Walks the in-game menus by pressing keys and checks what each one does: opening and closing the
 * main menu, buying, equipping and upgrading in the shop and bag, using items, spending skill
 * points and the system menu's sound, save, help and back-to-title entries. The menus are opened
 * from play through the main menu with the key mask 4096. Answers to a question or a message are
 * read on the frame after the key, so the helpers add frames for that. Shop stock and menu cursors
 * are static and survive across tests in the one booted game, so they are reset before each test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    /**
     * Holds each shop row's stock count as it was at class load, so that a purchase in one test
     * cannot empty a row for the next.
     */
    private static final short[] stock = new short[GameMenu.shopStock.length];
    private HeroUnit hero;

    static {
        for (int i = 0; i < stock.length; i++) {
            stock[i] = GameMenu.shopStock[i][2];
        }
    }

    @Before
    public void play() throws Exception {
        // Stock is restored before the new game because buying a row sets its stock to 0.
        for (int i = 0; i < stock.length; i++) {
            GameMenu.shopStock[i][2] = stock[i];
        }
        Harness.newGame();
        hero = GameWorld.hero;
    }

    /**
     * Main menu entry: 0 bag, 1 skills, 2 shop, 3 system.
     */
    private static void openFromMainMenu(int entry) {
        // 4096 opens the main menu (menu 14); each press of 8 moves its cursor down one entry, and
        // 16384 confirms.
        Harness.press(4096);
        assertEquals(14, GameMenu.currentMenu);
        for (int i = 0; i < entry; i++) {
            Harness.press(8);
        }
        Harness.press(16384);
    }

    /**
     * Closes the message showing; the screen takes its answer on the next frame.
     */
    private static void ok() {
        // The extra frame lets the screen take in the closing before the next key.
        Harness.press(16384);
        Harness.frame();
    }

    private static void answerYes() {
        // The first frame lets the question appear; 4096 answers yes, and the last frame lets the
        // screen act on it.
        Harness.frame();
        assertTrue(GameMenu.dialogOpen);
        Harness.press(4096);
        Harness.frame();
    }

    @Test
    public void theMainMenuOpensOverPlayAndBackReturnsToPlay() {
        Harness.press(4096);
        assertEquals(14, GameMenu.currentMenu);
        assertTrue(GameWorld.paused);
        // Two presses of 8 move the cursor to entry 2; 8192 leaves the menu and returns to play,
        // state 4.
        Harness.keys(8, 8);
        assertEquals(2, GameMenu.menuCursor[0]);
        Harness.press(8192);
        assertFalse(GameMenu.menuActive);
        assertEquals(4, GameWorld.state);
        // key 0 opens the bag and closes it again
        Harness.press(16);
        assertEquals(15, GameMenu.currentMenu);
        Harness.press(16);
        assertFalse(GameMenu.menuActive);
    }

    @Test
    public void buyingEquippingAndUpgradingAWeapon() throws Exception {
        openFromMainMenu(2);
        assertEquals(3, GameMenu.currentMenu);
        assertTrue(GameMenu.buyMode);
        // to the shop's seventh row, weapon 2
        Harness.keys(2, 2, 2, 2, 4, 4, 4, 16384);
        answerYes();
        assertEquals("购买成功！", Harness.message());
        assertEquals(GameWorld.START_GOLD - 15000, Hotbar.gold);
        assertEquals(0, GameMenu.shopStock[6][2]);
        assertEquals(2, hero.bag.firstRow.size());
        ok();
        // to the bag, the weapon at its place 2, and equip it
        Harness.keys(2048, 1, 1, 1, 1, 8, 8, 16384);
        int attack = hero.getAttackPower();
        Harness.press(16384);
        assertEquals("装备成功！", Harness.message());
        // The old weapon's 10 attack is replaced by the new one's 65.
        assertEquals(attack - 10 + 65, hero.getAttackPower());
        assertEquals(2, hero.equipped[0].id);
        assertEquals(2, hero.stats[55]);
        ok();
        // upgrade it with the stone
        Harness.keys(16384, 1, 16384);
        answerYes();
        assertEquals("强化成功！", Harness.message());
        assertEquals(2, hero.equipped[0].level);
        // Level 2 adds 20 attack on top of the equip.
        assertEquals(attack - 10 + 65 + 20, hero.getAttackPower());
        assertEquals(1, Hotbar.findItem(7).count);
        ok();
        // With the last stone consumed, the same upgrade is refused for lack of material.
        Hotbar.consume(7);
        Harness.keys(16384, 1, 16384);
        answerYes();
        assertEquals("缺少材料“强化石”！", Harness.message());
    }

    @Test
    public void anItemIsUsedFromTheBag() throws Exception {
        // HP is set low so the potion's 200 HP shows in full: 10 becomes 210.
        hero.stats[5] = 10;
        openFromMainMenu(0);
        assertFalse(GameMenu.buyMode);
        // the second item of the bag, the HP potion
        Harness.keys(2, 2, 2, 4, 4, 16384);
        answerYes();
        assertEquals("使用成功！", Harness.message());
        assertEquals(210, hero.stats[5]);
        assertEquals(4, Hotbar.findItem(0).count);
        ok();
        // Using it again at once is refused while it cools down, and the count stays 4.
        Harness.keys(16384);
        answerYes();
        assertEquals("物品未就绪！", Harness.message());
        assertEquals(4, Hotbar.findItem(0).count);
    }

    @Test
    public void theShopRefusesWithoutGoldAndEquipmentOfTheOtherHero() throws Exception {
        openFromMainMenu(2);
        // 100 gold cannot pay for the 15000 weapon.
        Hotbar.gold = 100;
        Harness.keys(2, 2, 2, 2, 4, 4, 4, 16384);
        answerYes();
        assertEquals("金币不够！", Harness.message());
        ok();
        Hotbar.gold = 100000;
        // the tenth row is the other hero's weapon
        Harness.keys(8, 8, 8, 16384);
        answerYes();
        assertEquals("该装备不适合你！", Harness.message());
        assertEquals(100000, Hotbar.gold);
        // an item: the first row, the HP potion
        ok();
        // Key 1 moves back up to the first row, the HP potion, which costs 100.
        Harness.keys(1, 4, 4, 4, 16384);
        int potions = Hotbar.findItem(0).count;
        answerYes();
        assertEquals(potions + 1, Hotbar.findItem(0).count);
        assertEquals(100000 - 100, Hotbar.gold);
    }

    @Test
    public void skillPointsRaiseASkillsProgress() throws Exception {
        openFromMainMenu(1);
        assertEquals(6, GameMenu.currentMenu);
        // A fresh hero has no skill points, so confirming is refused.
        Harness.press(16384);
        assertEquals("技能点数不够！", Harness.message());
        ok();
        // Experience equal to the threshold gives one level and one point.
        hero.stats[10] = hero.stats[52];
        hero.levelUp();
        assertEquals(1, hero.stats[90]);
        Harness.frames(20);
        // Spending the point on the second skill row raises progress in stats[80] to 1 and uses up
        // stats[90].
        Harness.keys(2, 16384);
        assertEquals(1, hero.stats[80]);
        assertEquals(0, hero.stats[90]);
        // the last point of a level raises the skill itself
        hero.stats[90] = 1;
        // Progress one short of the points needed for level 1 means the next point completes the
        // level and resets progress to 0.
        hero.stats[80] = hero.skillTable.getPointsToLevel(1) - 1;
        Harness.press(16384);
        assertEquals("升级成功！", Harness.message());
        assertEquals(2, hero.skillTable.getLevel(1));
        assertEquals(0, hero.stats[80]);
        ok();
        // The level is forced to 3, the cap, so a further point is refused.
        hero.skillTable.levels[1][0] = 3;
        hero.stats[90] = 1;
        Harness.press(16384);
        assertEquals("已达到技能等级上限！", Harness.message());
    }

    @Test
    public void theSystemMenuTogglesSoundShowsHelpAndAsksBeforeTheTitle() throws Exception {
        // a save first, whose message's answer is no answer to this menu's question
        openFromMainMenu(3);
        // Down to the save entry, confirm, then confirm the save; the message is closed by ok().
        Harness.keys(2, 16384, 16384);
        assertEquals("保存成功！", Harness.message());
        ok();
        // the main menu keeps its cursor on the system entry
        openFromMainMenu(0);
        assertEquals(5, GameMenu.currentMenu);
        boolean sound = GameWorld.soundOn;
        Harness.press(16384);
        assertEquals(!sound, GameWorld.soundOn);
        Harness.press(16384);
        assertEquals(sound, GameWorld.soundOn);
        // Sound is switched back off so the rest of the run stays silent, as Harness leaves it.
        GameWorld.soundOn = false;
        // back to the title: asked, cancelled
        Harness.keys(2, 2);
        assertEquals(4, GameWorld.state);
        assertEquals(5, GameMenu.currentMenu);
        Harness.press(16384);
        assertTrue(GameMenu.dialogOpen);
        // 8192 cancels the question, and play stays in state 4.
        Harness.press(8192);
        Harness.frame();
        assertEquals(4, GameWorld.state);
        // help, which scrolls and returns here
        Harness.keys(2, 16384);
        assertEquals(4, GameMenu.currentMenu);
        // Help scrolls by itself, so its offset falls over 10 frames.
        int offset = GameMenu.scrollOffset;
        Harness.frames(10);
        assertTrue(GameMenu.scrollOffset < offset);
        Harness.press(8192);
        assertEquals(5, GameMenu.currentMenu);
        // back to the title, confirmed
        Harness.keys(2, 2, 16384);
        answerYes();
        assertEquals(2, GameWorld.state);
        assertFalse(GameMenu.menuActive);
        // help from the title
        Harness.keys(2, 2, 16384);
        assertEquals(4, GameMenu.currentMenu);
        Harness.press(32768);
        assertFalse(GameMenu.menuActive);
        assertEquals(2, GameWorld.state);
    }
}
