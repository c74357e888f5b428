import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    /**
     * Polls up to 100 times, 50 ms apart, so it gives up after about 5 seconds without failing;
     * the assertion that follows reports a timeout.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Top-left of the body box minus the camera gives screen coordinates, cut to short like the
     * box.
     */
    private static short[] onScreen(Entity e) {
        short[] body = e.getBodyBox();
        return new short[]{(short) (body[0] - Camera.getX()), (short) (body[1] - Camera.getY())};
    }

    @Test
    public void newGameFromTheTitleShowsTheFirstStageAndTheHud() throws Exception {
        Harness.boot();
        assertEquals(2, GameWorld.state);
        // the phone's keys as the emulator hands them to the canvas, its loop running the frames
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(-5);
        display.keyReleased(-5);
        waitFor(() -> GameWorld.state == 4);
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
        // he walks right until both enemies are in view
        Entity lower = GameWorld.getEntity(2);
        display.keyPressed(-4);
        waitFor(() -> lower.getPosX() - Camera.getX() < 210);
        display.keyReleased(-4);
        // The loop is stopped first so the single frame drawn below is the one read, with nothing
        // moving in between.
        Harness.stop();
        assertTrue(hero.getPosX() > 100);
        Harness.frame();
        // the hero's box, the enemies' in their palettes (the lower one in its second), the HP globe
        short[] at = onScreen(hero);
        // Each colour is the flat colour MakeData gives that sprite: hero sprite 0, the first
        // enemy sprite 1 in its first palette, the lower enemy sprite 1 in its second. The globe
        // is hp.png's colour.
        assertEquals(0x3070E0, Harness.pixel(at[0] + 2, at[1] + 2));
        at = onScreen(GameWorld.getEntity(1));
        assertEquals(0xB04030, Harness.pixel(at[0] + 2, at[1] + 2));
        at = onScreen(lower);
        assertEquals(0x40A040, Harness.pixel(at[0] + 2, at[1] + 2));
        short[] globe = Layout.getRect(2, 17);
        assertEquals(0xC02020, Harness.pixel(globe[0] + 20, globe[1] + 38));
    }
}
