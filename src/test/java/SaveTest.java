import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    private HeroUnit hero;

    @Before
    public void play() throws Exception {
        try {
            RecordStore.deleteRecordStore(GameWorld.SAVE_STORE);
        } catch (Exception e) {
            // none yet
        }
        Harness.newGame();
        hero = GameWorld.hero;
    }

    private static void loadFromTitle() {
        GameWorld.setState((byte) 2);
        Harness.frame();
        Harness.keys(2, 16384);
        assertEquals(13, GameMenu.currentMenu);
        Harness.press(16384);
        Harness.frame();
    }

    @Test
    public void aSavedGameComesBackWithItsHeroBagSkillsAndStage() throws Exception {
        hero.stats[10] = hero.stats[52] + 50;
        hero.levelUp();
        Hotbar.gold = 1234;
        Hotbar.addItem(3, 2);
        hero.skillTable.useSkill((byte) 2);
        hero.applyEquipment(Equipment.create(0, 1));
        hero.equipped[0].upgrade();
        int attack = hero.getAttackPower();
        GameWorld.loadStage(1, true);
        hero.setPosition(300, 180);
        Harness.frames(20);
        // system menu, save
        Harness.press(4096);
        Harness.keys(8, 8, 8, 16384, 2, 16384);
        assertEquals(9, GameWorld.state);
        assertEquals(111, GameMenu.currentMenu);
        Harness.press(16384);
        assertEquals("保存成功！", Harness.message());
        assertTrue(GameWorld.slotUsed[0]);
        assertEquals(4, GameWorld.state);
        Harness.press(16384);
        // a new game changes everything, then the save is loaded from the title
        GameWorld.setState((byte) 2);
        Harness.frame();
        Harness.press(16384);
        assertEquals(0, GameWorld.currentStage);
        assertNotSame(hero, GameWorld.hero);
        loadFromTitle();
        HeroUnit loaded = GameWorld.hero;
        assertNotSame(hero, loaded);
        assertEquals(4, GameWorld.state);
        assertFalse(GameMenu.menuActive);
        assertEquals(1, GameWorld.currentStage);
        assertEquals(300, loaded.getPosX());
        assertEquals(2, loaded.stats[9]);
        assertEquals(50, loaded.stats[10]);
        assertEquals(1234, Hotbar.gold);
        assertEquals(2, Hotbar.findItem(3).count);
        assertEquals(2, loaded.skillTable.getUseCount(2));
        assertEquals(1, loaded.equipped[0].id);
        assertEquals(2, loaded.equipped[0].level);
        assertEquals(attack, loaded.getAttackPower());
        assertEquals(2, loaded.bag.firstRow.size());
        assertSame(loaded.equipped[0], loaded.bag.firstRow.elementAt(1));
        assertSame(loaded, GameWorld.getEntity(0));
        // play goes on with the loaded hero
        Key.keyPressed(8);
        Harness.frames(5);
        Key.keyReleased(8);
        assertTrue(loaded.getPosX() > 300);
    }

    @Test
    public void anEmptySlotSaysSoAndReturnsToTheTitle() throws Exception {
        loadFromTitle();
        assertEquals("没有有效的存档！", Harness.message());
        Harness.press(16384);
        Harness.frame();
        assertEquals(2, GameWorld.state);
        assertFalse(GameMenu.menuActive);
    }

    @Test
    public void aRecordThatCannotBeReadSaysSo() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameWorld.SAVE_STORE, true);
        byte[] junk = {4, 0, 0, 127, 1, 2, 3};
        store.addRecord(junk, 0, junk.length);
        store.closeRecordStore();
        loadFromTitle();
        assertEquals("存档读取错误！", Harness.message());
        assertSame(hero, GameWorld.hero);
        Harness.press(16384);
        Harness.frame();
        assertEquals(2, GameWorld.state);
    }
}
