import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MoveTest {
    private HeroUnit hero;

    @Before
    public void play() throws Exception {
        Harness.newGame();
        hero = GameWorld.hero;
    }

    @Test
    public void holdingRightMovesTheHeroAndTheViewFollows() {
        int x = hero.getPosX();
        Key.keyPressed(8);
        Harness.frames(40);
        Key.keyReleased(8);
        // State 3 while walking, and y stays at 160.
        assertEquals(3, hero.data[3]);
        assertTrue(hero.getPosX() > x + 100);
        assertEquals(hero.getPosY(), 160);
        assertTrue(Camera.getX() > 0);
        // The view follows him, keeping him 80 px from its left edge.
        assertEquals(hero.getPosX() - 80, Camera.getX());
        Harness.frame();
        // One frame after release he is idle.
        assertEquals(0, hero.data[3]);
    }

    @Test
    public void aBlockedCellStopsHimOnItsAxisOnly() {
        hero.setPosition(100, 80);
        // Two keys held at once. Blocked on one axis, he still moves on the other and stops with y
        // in 64..67, on a free cell.
        Key.keyPressed(1);
        Key.keyPressed(8);
        Harness.frames(30);
        assertTrue(hero.getPosX() > 120);
        assertTrue(Screen.getTileAt(hero.getPosX(), hero.getPosY()) == 0);
        assertTrue(hero.getPosY() >= 64 && hero.getPosY() < 68);
        // a pillar at cells 20..21 x 6..7
        hero.setPosition(330, 150);
        Key.reset();
        Key.keyPressed(1);
        Harness.frames(30);
        // He stays at or below y 128, beneath the pillar.
        assertTrue(hero.getPosY() >= 128);
        // nor does he walk off the map's left edge, where no cell stops him
        hero.setPosition(10, 150);
        Key.reset();
        Key.keyPressed(4);
        Harness.frames(10);
        assertTrue(hero.getPosX() >= 0);
    }

    @Test
    public void aDoubleTapDashesAlongTheFacing() {
        hero.setPosition(100, 200);
        // Two taps of 8, one frame apart, make a dash (state 10).
        Harness.press(8);
        Harness.frame();
        Key.keyPressed(8);
        Harness.frame();
        Key.keyReleased(8);
        assertEquals(10, hero.data[3]);
        Harness.frames(20);
        assertEquals(0, hero.data[3]);
        // the dash covers the reach of the sheet's dash action, more than a step
        assertTrue(hero.getPosX() >= 100 + 64);
    }

    @Test
    public void theCameraZoneTakesTheViewAndSetsItsSwitch() {
        assertEquals(0, Board.switches[1]);
        hero.setPosition(450, 150);
        Harness.frames(40);
        assertEquals(1, Board.switches[1]);
        // the zone (400..520, widened by 40) is narrower than the view, which centres on it
        assertEquals(340, Camera.getX());
        hero.setPosition(150, 150);
        Harness.frames(40);
        // Outside the zone the view follows him again: 150 - 80 = 70.
        assertEquals(70, Camera.getX());
    }
}
