import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameFromTheTitleShowsTheFirstStageAndTheHud() throws Exception {
        Harness.start();
        assertEquals(2, GameWorld.state);
        Harness.frame();
        Harness.press(16384);
        Harness.frame();
        assertEquals(4, GameWorld.state);
        HeroUnit hero = GameWorld.hero;
        assertSame(hero, GameWorld.heroes[0]);
        assertSame(hero, GameWorld.getEntity(0));
        assertEquals(0, GameWorld.currentStage);
        assertEquals(GameWorld.stageEntities[0].length, GameWorld.activeCount);
        assertTrue(GameWorld.getEntity(1) instanceof Unit);
        assertTrue(GameWorld.getEntity(4) instanceof ArenaUnit);
        // full HP and MP, level 1 with its first threshold
        assertEquals(hero.getMaxHp(), hero.stats[5]);
        assertEquals(1, hero.stats[9]);
        assertEquals(200, hero.stats[52]);
        // the stage's sheets, and the sprites they draw, are read; the others are not
        assertNotNull(SceneLoader.tiles[1]);
        assertNotNull(SceneLoader.tiles[2]);
        assertNull(SceneLoader.tiles[5]);
        assertNotNull(SceneLoader.objects[0]);
        assertNull(SceneLoader.objects[7]);
        // the hero's box and the HP globe are painted
        short[] body = hero.getBodyBox();
        assertEquals(0x3070E0, Harness.pixel(body[0] - Camera.getX() + 2, body[1] - Camera.getY() + 2));
        short[] globe = Layout.getRect(2, 17);
        assertEquals(0xC02020, Harness.pixel(globe[0] + 20, globe[1] + 38));
    }
}
