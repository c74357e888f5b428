/*
 * Checks saving and loading through the record store: a full round trip of hero, bag, skills,
 * equipment, stage, switches and running effects, plus the messages for an empty slot and for
 * unreadable records. Each test begins with the store deleted, so every slot starts empty. Loading
 * always goes through the title's load screen, via loadFromTitle.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    private HeroUnit hero;

    @Before
    public void play() throws Exception {
        // Deleting the store before the new game makes each test independent of any save made
        // earlier in the run.
        try {
            RecordStore.deleteRecordStore(GameWorld.SAVE_STORE);
        } catch (Exception e) {
            // none yet
        }
        Harness.newGame();
        hero = GameWorld.hero;
    }

    /**
     * Slot 0 or 1 from the title's load screen.
     */
    private static void loadFromTitle(int slot) {
        // State 2 is the title; after a frame, moving down one entry and confirming opens the load
        // screen, menu 13.
        GameWorld.setState((byte) 2);
        Harness.frame();
        Harness.keys(2, 16384);
        assertEquals(13, GameMenu.currentMenu);
        // Key 8 moves to slot 1.
        if (slot == 1) {
            Harness.press(8);
        }
        Harness.press(16384);
        // The extra frame lets the load result or its message take effect.
        Harness.frame();
    }

    @Test
    public void aSavedGameComesBackWithItsHeroBagSkillsAndStage() throws Exception {
        // One level gained, with 50 experience left over.
        hero.stats[10] = hero.stats[52] + 50;
        hero.levelUp();
        Hotbar.gold = 1234;
        Hotbar.addItem(3, 2);
        hero.skillTable.levelUp((byte) 2);
        hero.applyEquipment(Equipment.create(0, 1));
        hero.equipped[0].upgrade();
        int attack = hero.getAttackPower();
        // Stage 1 instead of the starting stage 0, so the load must restore it.
        GameWorld.loadStage(1, true);
        hero.setPosition(300, 180);
        hero.setDirection(1);
        // his row's palette is the saved one; the world's switches and the effects running go too
        hero.data[5] = 1;
        Board.switches[9] = 5;
        // Using an effect item and a potion starts timers that the save must carry.
        Hotbar.use(Hotbar.findItem(3));
        Hotbar.use(Hotbar.findItem(0));
        Harness.frames(20);
        // system menu, save
        Harness.press(4096);
        // Through the main menu to the system entry, then its save entry: state 9 and menu 111,
        // where confirming saves to slot 0.
        Harness.keys(8, 8, 8, 16384, 2, 16384);
        assertEquals(9, GameWorld.state);
        assertEquals(111, GameMenu.currentMenu);
        Harness.press(16384);
        assertEquals("保存成功！", Harness.message());
        assertTrue(GameWorld.slotUsed[0]);
        assertEquals(4, GameWorld.state);
        // Timers and attack are read after saving, with the effect item's bonus still in force, to
        // compare with the loaded hero.
        short[] effects = hero.effectTimers.clone();
        int potion = hero.getBuffTimer(0);
        attack = hero.getAttackPower();
        Harness.press(16384);
        // a new game changes everything, then the save is loaded from the title
        GameWorld.setState((byte) 2);
        Harness.frame();
        Harness.press(16384);
        assertEquals(0, GameWorld.currentStage);
        assertNotSame(hero, GameWorld.hero);
        loadFromTitle(0);
        HeroUnit loaded = GameWorld.hero;
        assertNotSame(hero, loaded);
        assertEquals(4, GameWorld.state);
        assertFalse(GameMenu.menuActive);
        assertEquals(1, GameWorld.currentStage);
        assertEquals(300, loaded.getPosX());
        assertEquals(2, loaded.stats[9]);
        assertEquals(50, loaded.stats[10]);
        assertEquals(1234, Hotbar.gold);
        // One of the two items was used before saving, so 1 remains.
        assertEquals(1, Hotbar.findItem(3).count);
        assertEquals(2, loaded.skillTable.getLevel(2));
        assertEquals(1, loaded.equipped[0].id);
        assertEquals(2, loaded.equipped[0].level);
        assertEquals(attack, loaded.getAttackPower());
        assertEquals(2, loaded.bag.firstRow.size());
        // The equipped weapon must be the same object as its bag entry, not a copy.
        assertSame(loaded.equipped[0], loaded.bag.firstRow.elementAt(1));
        assertSame(loaded, GameWorld.getEntity(0));
        assertEquals(5, Board.switches[9]);
        // less the frames played since
        for (int i = 0; i < effects.length; i++) {
            // A tolerance of 2 allows for the frames played between saving and this check.
            assertEquals(effects[i], loaded.effectTimers[i], 2);
        }
        assertEquals(potion, loaded.getBuffTimer(0), 2);
        // facing left, in his second palette
        assertEquals(1, loaded.getFacing());
        Harness.frame();
        short[] body = loaded.getBodyBox();
        // A pixel just inside the body box, shifted by the camera, shows the palette the save
        // restored.
        assertEquals(0xE07030, Harness.pixel(body[0] - Camera.getX() + 2, body[1] - Camera.getY() + 2));
        // play goes on with the loaded hero
        Key.keyPressed(8);
        Harness.frames(5);
        Key.keyReleased(8);
        assertTrue(loaded.getPosX() > 300);
    }

    @Test
    public void anEmptySlotSaysSoAndReturnsToTheTitle() throws Exception {
        loadFromTitle(0);
        assertEquals("没有有效的存档！", Harness.message());
        // Closing the message leads back to the title with no menu open.
        Harness.press(16384);
        Harness.frame();
        assertEquals(2, GameWorld.state);
        assertFalse(GameMenu.menuActive);
    }

    @Test
    public void aRecordThatCannotBeReadSaysSo() throws Exception {
        // slot 0 ends before its hero; slot 1 names a stage the game does not have
        RecordStore store = RecordStore.openRecordStore(GameWorld.SAVE_STORE, true);
        store.addRecord(new byte[]{4, 0, 0, 0}, 0, 4);
        store.addRecord(new byte[]{4, 0, 2, 0, 0, 0, 0}, 0, 7);
        store.closeRecordStore();
        for (int slot = 0; slot < 2; slot++) {
            loadFromTitle(slot);
            assertEquals("存档读取错误！", Harness.message());
            // A failed load leaves the current hero in place.
            assertSame(hero, GameWorld.hero);
            Harness.press(16384);
            Harness.frame();
            assertEquals(2, GameWorld.state);
        }
    }
}
