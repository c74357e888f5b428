/*
 * Drives combat through the running game, one frame at a time, and checks its results: damage
 * taken and dealt, combo counting, experience and levelling, ranged shots, knock-back and the
 * hero's death. Each test starts a new game through Harness, so the hero and the enemies stored at
 * entity ids 1 and 2 come fresh from the first stage. Fire is the key mask 16384. The state number
 * in data[3] is checked against the values the game sets: 0 while idle, 6 when hurt, 7 when dying.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FightTest {
    private HeroUnit hero;
    private Unit enemy;

    @Before
    public void play() throws Exception {
        Harness.newGame();
        hero = GameWorld.hero;
        // Entity 1 is the enemy most tests fight; entity 2 is moved away or fought second.
        enemy = (Unit) GameWorld.getEntity(1);
    }

    /**
     * Holds fire next to the enemy until it has fallen, coming back to it when it is pushed away.
     */
    private void fightUntilDead(Unit target) {
        // Pressing once before the loop lets the hero start a blow even if the target is already
        // dead and the loop never runs.
        Key.keyPressed(16384);
        // 400 frames bounds the fight, so a target that never falls fails the caller's assertions
        // rather than hanging the test.
        for (int i = 0; i < 400 && target.hasFlag(Entity.FLAG_ENABLED); i++) {
            // Repositioning only while the hero is idle (state 0) avoids cutting short a blow or a
            // hurt animation. A gap of more than 10 pixels from the spot 30 to the right means a
            // knock-back pushed one of them away.
            if (hero.data[3] == 0 && Math.abs(target.getPosX() + 30 - hero.getPosX()) > 10) {
                hero.setPosition(target.getPosX() + 30, target.getPosY());
                hero.setDirection(1);
                Camera.track(true);
            }
            // HP is refilled each frame so the enemy's blows can never kill the hero before the
            // target falls.
            hero.stats[5] = hero.getMaxHp();
            Key.keyPressed(16384);
            Harness.frame();
        }
        Key.keyReleased(16384);
    }

    @Test
    public void attackingAnEnemyLowersItsHealthUntilItFallsAndGivesExperience() {
        hero.setPosition(enemy.getPosX() + 30, enemy.getPosY());
        hero.setDirection(1);
        Camera.track(true);
        Key.keyPressed(16384);
        int hp = enemy.stats[5];
        // Waits up to 20 frames for the first hit to land; the loop stops as soon as HP changes.
        for (int i = 0; i < 20 && enemy.stats[5] == hp; i++) {
            Harness.frame();
        }
        assertTrue(enemy.stats[5] < hp);
        assertSame(enemy, hero.target);
        // the second hit within 12 ticks of the first counts on the combo counter
        hp = enemy.stats[5];
        for (int i = 0; i < 12 && enemy.stats[5] == hp; i++) {
            Harness.frame();
        }
        assertTrue(enemy.stats[5] < hp);
        assertTrue(HeroUnit.consecutiveHits > 0);
        // From here the enemy is fought to the end, and the kill's reward is checked: 120
        // experience for this enemy on a fresh hero.
        fightUntilDead(enemy);
        assertTrue(enemy.hasFlag(Entity.FLAG_DEAD));
        assertFalse(enemy.hasFlag(Entity.FLAG_VISIBLE));
        assertEquals(120, hero.stats[10]);
        // The dead enemy must also be gone from the active list, not just flagged.
        for (int i = 0; i < GameWorld.activeCount; i++) {
            assertNotSame(enemy, GameWorld.entities[GameWorld.activeIds[i]]);
        }
    }

    @Test
    public void enoughKillsRaiseTheLevel() {
        fightUntilDead(enemy);
        fightUntilDead((Unit) GameWorld.getEntity(2));
        // Two kills bring the hero to level 2; the 40 left over is what the kills earned beyond
        // that level's threshold.
        assertEquals(2, hero.stats[9]);
        assertEquals(40, hero.stats[10]);
        assertEquals("等级：2", GameWorld.levelLabel);
    }

    @Test
    public void theMeleeHerosBlowAtAFarEnemyFiresAShotThatFliesAndHits() {
        // The second enemy is moved out of the way so the only thing the shot can hit is the first
        // one.
        enemy.setPosition(200, 200);
        ((Unit) GameWorld.getEntity(2)).setPosition(500, 100);
        // 120 pixels is beyond the blow's reach, so the attack becomes a shot (state 9), fired to
        // the left because direction 1 faces left.
        hero.setPosition(enemy.getPosX() + 120, enemy.getPosY());
        hero.setDirection(1);
        Harness.press(16384);
        Projectile shot = null;
        for (int f = 0; f < 5 && shot == null; f++) {
            Harness.frame();
            for (int i = 0; i < GameWorld.activeCount; i++) {
                if (GameWorld.entities[GameWorld.activeIds[i]] instanceof Projectile) {
                    shot = (Projectile) GameWorld.entities[GameWorld.activeIds[i]];
                }
            }
        }
        assertNotNull(shot);
        assertEquals(9, hero.data[3]);
        int x = shot.getPosX();
        int hp = enemy.stats[5];
        Harness.frames(20);
        assertTrue(shot.getPosX() < x);
        assertTrue(enemy.stats[5] < hp);
        assertTrue(shot.hasFlag(Entity.FLAG_DEAD));
    }

    @Test
    public void enemiesComeAtTheHeroAndHurtHimAndTheViewShakes() {
        hero.setPosition(enemy.getPosX() - 100, enemy.getPosY());
        int hp = hero.stats[5];
        boolean shook = false;
        for (int i = 0; i < 100 && hero.stats[5] == hp; i++) {
            Harness.frame();
            // The shake is sampled every frame because it may have died down before the loop ends.
            shook |= DrawRect.shakeTicks > 0;
        }
        assertTrue(hero.stats[5] < hp);
        assertTrue(shook || DrawRect.shakeTicks > 0);
        assertEquals(6, hero.data[3]);
        // the blow, struck leftwards, pushes him left
        int x = hero.getPosX();
        Harness.frames(3);
        assertTrue(hero.getPosX() < x);
    }

    @Test
    public void atNoHealthTheHeroDiesAndTheGameReturnsToTheTitle() {
        // With 1 HP, any blow from the enemy next to him kills him; the loop waits for the dialog
        // that follows his death.
        hero.stats[5] = 1;
        hero.setPosition(enemy.getPosX() + 30, enemy.getPosY());
        for (int i = 0; i < 200 && !GameMenu.dialogOpen; i++) {
            Harness.frame();
        }
        assertEquals(7, hero.data[3]);
        assertTrue(GameMenu.dialogOpen);
        // Confirming that dialog goes back to state 2, the title.
        Harness.press(16384);
        Harness.frame();
        assertEquals(2, GameWorld.state);
    }

    @Test
    public void damageIsAttackLessDefenceAndAtLeastOne() {
        // 10 attack against 50 defence gives less than nothing, so it is raised to 1: 800 HP
        // becomes 799.
        assertEquals(1, enemy.receiveDamage(10, 50, hero));
        assertEquals(799, enemy.stats[5]);
        // 320 less 20 gives 300.
        assertEquals(300, enemy.receiveDamage(320, 20, hero));
        // An overwhelming blow floors HP at 0 rather than going negative, and the victim enters
        // state 7.
        enemy.receiveDamage(5000, 0, hero);
        assertEquals(0, enemy.stats[5]);
        assertEquals(7, enemy.data[3]);
        // a dying creature is not thrown back into the hurt state
        enemy.knockBack(hero, 1);
        assertEquals(7, enemy.data[3]);
    }

    @Test
    public void experienceIsDividedByTheLevelsTheVictimIsAbove() {
        // A level-4 victim is 3 levels above the level-1 hero, so its 90 experience is divided by
        // 3, giving 30.
        enemy.stats[9] = 4;
        enemy.stats[10] = 90;
        hero.gainExperience(enemy);
        assertEquals(30, hero.stats[10]);
        // doubled while doubleExp holds
        enemy.stats[9] = 1;
        enemy.stats[10] = 50;
        HeroUnit.doubleExp = true;
        hero.gainExperience(enemy);
        HeroUnit.doubleExp = false;
        assertEquals(30 + 100, hero.stats[10]);
    }

    @Test
    public void oneGainCanRaiseSeveralLevelsWithTheirGrowth() {
        int maxHp = hero.getMaxHp();
        int attack = hero.stats[19];
        // 418 experience pays for the thresholds 200 and 208, leaving 10, so the hero gains two
        // levels, reaching level 3. Each level adds 20 max HP, 4 attack and 1 skill point, and HP
        // is refilled to the new maximum.
        hero.stats[10] = 200 + 208 + 10;
        assertEquals(3, hero.levelUp());
        assertEquals(3, hero.stats[9]);
        assertEquals(10, hero.stats[10]);
        assertEquals(200 + 4 * 8, hero.stats[52]);
        assertEquals(maxHp + 40, hero.getMaxHp());
        assertEquals(hero.getMaxHp(), hero.stats[5]);
        assertEquals(attack + 8, hero.stats[19]);
        assertEquals(14, hero.data[3]);
        assertEquals(2, hero.stats[90]);
    }

    @Test
    public void aKnockDownBlowFloorsTheEnemyBeforeItStandsAgain() {
        // stats[28] set to 2 makes the hero's blow one that floors the enemy.
        hero.stats[28] = 2;
        // The hero stands 20 pixels to the right, so the knock-back pushes the enemy left.
        hero.setPosition(enemy.getPosX() + 20, enemy.getPosY());
        assertTrue(enemy.takeHit(hero));
        assertEquals(6, enemy.data[3]);
        int x = enemy.getPosX();
        boolean lay = false;
        // Stepping only the enemy's own update leaves out the rest of the world. hurtStage 2 must
        // be seen at some point before the enemy leaves state 6 and stands again in state 0.
        for (int i = 0; i < 60 && enemy.data[3] == 6; i++) {
            enemy.update();
            lay |= enemy.hurtStage == 2;
        }
        assertTrue(lay);
        assertTrue(enemy.getPosX() < x);
        assertEquals(0, enemy.data[3]);
    }
}
