/*
 * Drives arenas and scene loading through whole frames and direct calls on a freshly started game,
 * with kill felling a creature in one huge hit from the hero. The tests cover a stage arena that
 * locks the camera and the hero until its enemies fall and then loads the next stage. They also
 * cover wave arenas spawning copies of their templates, each completion rule and pass rule,
 * releasing sheets while keeping shared sprites, and reading sprites whole from a stream that
 * gives out seven bytes per read.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ArenaTest {
    private HeroUnit hero;

    @Before
    public void play() throws Exception {
        Harness.newGame();
        hero = GameWorld.hero;
    }

    private void kill(Entity e) {
        ((Creature) e).receiveDamage(100000, 0, hero);
    }

    @Test
    public void theArenaLocksTheViewAndTheHeroUntilItsEnemiesFallThenTheNextStageLoads() {
        ArenaUnit arena = (ArenaUnit) GameWorld.getEntity(4);
        RenderResult heroSheet = SceneLoader.tiles[1];
        // This position is inside the arena. Seventy frames let it engage, so the camera locks at
        // x 620 and both of its enemies are marked engaged.
        hero.setPosition(640, 150);
        Harness.frames(70);
        assertTrue(arena.active);
        assertSame(arena, hero.owner);
        assertSame(arena, ArenaUnit.current);
        assertEquals(620, Camera.getX());
        assertTrue(GameWorld.getEntity(5).hasFlag(Entity.FLAG_ENGAGED));
        assertEquals(1, Board.switches[2]);
        // he cannot walk out on the left
        Key.keyPressed(4);
        Harness.frames(20);
        Key.keyReleased(4);
        assertTrue(hero.getPosX() >= 620);
        kill(GameWorld.getEntity(5));
        Harness.frame();
        // One enemy down is not enough; only the second kill ends the arena, on the following
        // frame.
        assertTrue(arena.active);
        kill(GameWorld.getEntity(6));
        Harness.frame();
        // the arena ended: its exit switch leads to the second stage, with only its own sheets read
        assertFalse(arena.active);
        assertNull(hero.owner);
        assertEquals(1, GameWorld.currentStage);
        assertEquals(40, hero.getPosX());
        // Stage 1 kept the hero's sheet instance and sprite 0, dropped sheet 2 and sprite 1, and
        // read sheet 5 and sprite 7.
        assertNull(SceneLoader.tiles[2]);
        assertNotNull(SceneLoader.tiles[5]);
        assertSame(heroSheet, SceneLoader.tiles[1]);
        assertNull(SceneLoader.objects[1]);
        assertNotNull(SceneLoader.objects[7]);
        assertNotNull(SceneLoader.objects[0]);
        assertEquals(0, Camera.getX());
    }

    @Test
    public void aWaveArenaSpawnsFromItsTemplatesAndEndsWhenTheWavesAreDone() {
        GameWorld.loadStage(1, true);
        ArenaUnit arena = (ArenaUnit) GameWorld.getEntity(1);
        Entity template = GameWorld.getEntity(2);
        hero.setPosition(300, 150);
        Harness.frame();
        assertTrue(arena.active);
        assertFalse(template.hasFlag(Entity.FLAG_VISIBLE));
        // the first wave comes at the hero and strikes him unprovoked; then each wave is felled
        int hp = hero.stats[5];
        boolean struck = false;
        int waves = 0;
        // Runs for at most 400 frames, and each frame that raises activeCount counts as one wave.
        // Spawned copies have ids above 3 and use sheet 5; they are killed only after the hero has
        // lost health, so the test also shows that they strike first.
        for (int i = 0; i < 400 && arena.active; i++) {
            int before = GameWorld.activeCount;
            Harness.frame();
            struck |= hero.stats[5] < hp;
            for (int j = 0; j < GameWorld.activeCount; j++) {
                Entity e = GameWorld.entities[GameWorld.activeIds[j]];
                if (e instanceof Unit && GameWorld.activeIds[j] > 3 && !e.hasFlag(Entity.FLAG_DEAD)) {
                    assertEquals(5, e.data[6]);
                    if (struck) {
                        kill(e);
                    }
                }
            }
            if (GameWorld.activeCount > before) {
                waves++;
            }
        }
        assertTrue(struck);
        assertFalse(arena.active);
        assertEquals(3, waves);
        assertEquals(1, Board.switches[4]);
        assertNull(hero.owner);
    }

    /**
     * The timeout fails the test instead of letting it hang if an update never returns.
     */
    @Test(timeout = 10000)
    public void aWaveTakesItsSizeFromTheFilledSlotsAndOneWithNoneSpawnsNothing() {
        // three from the only template
        ArenaUnit a = arena(2, 2, -1, -1);
        a.addSlot(GameWorld.getEntity(2));
        // One filled slot with stats[14] set to 3 spawns three entities in a single update.
        a.stats[14] = 3;
        int before = GameWorld.activeCount;
        a.update();
        assertEquals(before + 3, GameWorld.activeCount);
        // no template at all: the wave is empty and still counts
        a = arena(2, 2, -1, -1);
        before = GameWorld.activeCount;
        a.update();
        assertEquals(before, GameWorld.activeCount);
        assertFalse(a.active);
    }

    private ArenaUnit arena(int mode, int rule, int param, int target) {
        // Mode, rule, parameter and target sit at indices 16, 18, 19 and 20 of this raw row; the
        // other values are the same for every arena built here.
        short[] row = {5, 0, 4, 0, 0, 0, -1, -1, 100, 64, 200, 192, 0, 0, 0, 0, (short) mode, 0, (short) rule, (short) param,
            (short) target, -1, 10, 0, 1, 1, 1, 1, 11, 0, 0, 0, 1, 1, 1, 0};
        ArenaUnit a = new ArenaUnit();
        a.data = row;
        a.init();
        hero.setPosition(150, 150);
        a.update();
        assertTrue(a.active);
        return a;
    }

    @Test
    public void completionRules() {
        // 0: the hero leaves
        ArenaUnit a = arena(0, 0, -1, -1);
        // Rule 0 stays active while the hero is at (150, 150); moving him to x 500 ends it and
        // sets switches 10 and 11.
        a.tick();
        assertTrue(a.active);
        hero.setPosition(500, 150);
        a.tick();
        assertFalse(a.active);
        assertEquals(1, Board.switches[10]);
        assertEquals(1, Board.switches[11]);
        // 1: the target falls or turns berserk
        Unit target = (Unit) GameWorld.getEntity(1);
        a = arena(0, 1, -1, 1);
        a.tick();
        assertTrue(a.active);
        target.berserkMode = true;
        a.tick();
        assertFalse(a.active);
        // 2: all its own units have fallen
        a = arena(0, 2, -1, -1);
        a.addSlot(GameWorld.getEntity(2));
        a.tick();
        assertTrue(a.active);
        kill(GameWorld.getEntity(2));
        a.tick();
        assertFalse(a.active);
        // 3: its switch is set, and is cleared again
        a = arena(0, 3, 20, -1);
        a.tick();
        assertTrue(a.active);
        Board.switches[20] = 1;
        a.tick();
        assertFalse(a.active);
        assertEquals(0, Board.switches[20]);
        // 4: the time in seconds has passed
        a = arena(0, 4, 2, -1);
        // Rule 4 counts 2 * fps ticks: at 20 fps the arena is still active after 39 ticks and ends
        // on the 40th.
        for (int i = 1; i < 2 * FrameRate.fps; i++) {
            a.tick();
        }
        assertTrue(a.active);
        a.tick();
        assertFalse(a.active);
        // 5: a plain arena turns into a wave arena
        a = arena(0, 5, -1, -1);
        a.tick();
        assertTrue(a.active);
        // Rule 5 stays active and sets stats[5] to 2. Switch 11 now reads 5, one for each arena
        // that ended under rules 0 to 4.
        assertEquals(2, a.stats[5]);
        // the counter switch counts the arenas that ended
        assertEquals(5, Board.switches[11]);
    }

    @Test
    public void canPassKeepsTheBoundUnitsInAsItsRuleSays() {
        ArenaUnit a = arena(0, 2, -1, -1);
        // rule 0 lets enemies out
        Unit u = (Unit) GameWorld.getEntity(1);
        // Each check moves a creature left from 101 to 99, across x 100.
        u.setPosition(101, 150);
        u.setDirection(1);
        assertTrue(a.canPass(u, 99, 150));
        // rule 1 keeps in the enemies bound to this arena
        a.stats[11] = 1;
        // Rule 1 blocks only units whose stats[56] equals the arena's data[1]; a unit with -1
        // passes.
        u.stats[56] = a.data[1];
        assertFalse(a.canPass(u, 99, 150));
        u.stats[56] = -1;
        assertTrue(a.canPass(u, 99, 150));
        // rule 4 lets everyone out
        a.stats[11] = 4;
        hero.setPosition(102, 150);
        hero.setDirection(1);
        assertTrue(a.canPass(hero, 98, 150));
    }

    @Test
    public void releasingAStagesSheetsKeepsTheSpritesAnotherSheetStillDraws() {
        RenderResult[] tiles = new RenderResult[20];
        Sprite[] objects = new Sprite[20];
        // Fresh arrays leave the game's own tables untouched; sheets 1 to 3 pull in sprites 0, 1,
        // 2 and 6.
        SceneLoader.loadScene(GameWorld.SCENE_FILE, new int[]{1, 2, 3}, tiles, objects);
        assertNotNull(objects[0]);
        assertNotNull(objects[1]);
        assertNotNull(objects[2]);
        assertNotNull(objects[6]);
        // sheet 3 (effects) and sheet 1 (hero) both draw sprite 2
        SceneLoader.releaseUnused(new int[]{1, 2}, tiles, objects);
        assertNull(tiles[1]);
        assertNull(tiles[2]);
        assertNull(objects[0]);
        assertNull(objects[1]);
        assertNotNull(objects[2]);
    }

    @Test
    public void spritesAreReadWholeFromAStreamThatGivesAFewBytesAtATime() throws Exception {
        DataInputStream scene = Geometry2.openStream(GameWorld.SCENE_FILE);
        byte[] bytes = new byte[scene.available()];
        scene.readFully(bytes);
        DataInputStream head = new DataInputStream(new ByteArrayInputStream(bytes));
        int sheets = head.readShort();
        int sprites = head.readShort();
        head.skipBytes(4 * sheets);
        // Skips the 4-byte header, the sheets + 1 offsets, the sheet data whose length is the last
        // of those offsets, and the sprites + 1 sprite offsets.
        int start = 4 + 4 * (sheets + 1) + head.readInt() + 4 * (sprites + 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, start, bytes.length - start) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Gives at most 7 bytes per read, so Sprite.read must keep reading until each
                // buffer is full.
                return super.read(b, off, Math.min(len, 7));
            }
        });
        // the hero's sprite in its second palette (orange), then the enemy's, then the effects' one
        Sprite hero = Sprite.read(in);
        Sprite.read(in);
        Sprite effects = Sprite.read(in);
        Image image = Image.createImage(40, 40);
        hero.setPalette(1);
        hero.drawFrame(image.getGraphics(), 0, 0, 0, -1, -1, 0, 0);
        effects.drawFrame(image.getGraphics(), 0, 30, 0, -1, -1, 0, 0);
        int[] rgb = new int[2];
        // Samples (5, 5) inside the hero drawn at x 0 and (35, 5) inside the effect drawn at x 30;
        // the mask below drops the alpha byte.
        image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        image.getRGB(rgb, 1, 1, 35, 5, 1, 1);
        assertEquals(0xE07030, rgb[0] & 0xFFFFFF);
        assertEquals(0xFFE060, rgb[1] & 0xFFFFFF);
    }
}
