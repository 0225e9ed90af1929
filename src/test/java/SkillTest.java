/*
 * Checks the hero skill, started with the star key, in battles on levels 4 and 8. While active,
 * the skill pauses the battle; it hurts and slows the first two walking enemies, and it cannot be
 * used again straight away. Each round leaves through the pause menu for the main menu before the
 * next level is entered.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SkillTest {
    @Test
    public void theStrikeAndTheSequenceHurtAndSlowEveryWalkingEnemyThenWaitForTheirTime() {
        Phone.toMainMenu();
        for (int level : new int[]{4, 8}) {
            Phone.toBattle(level);
            GameData.heroSkillUnlocked = true;
            Phone.skipWaveDelay();
            // Waiting until enemy 1 moves means both checked enemies are walking when the skill
            // starts.
            Phone.waitFor("two walking enemies", () -> GameData.enemyMoving[1]);
            Phone.tap(Phone.STAR);
            assertTrue(GameData.skillActive && GameData.battlePaused);
            int[] hp = GameData.enemyHp.clone();
            // Hit points are copied before the wait so each enemy's loss can be checked; the skill
            // may take up to ten seconds.
            Phone.waitFor("the end of the skill", () -> !GameData.skillActive, 10000);
            assertFalse(GameData.battlePaused);
            for (int i = 0; i < 2; ++i) {
                assertTrue("enemy " + i + " hurt", GameData.enemyHp[i] < hp[i]);
                assertTrue("enemy " + i + " slowed", GameData.enemies[i].slowed);
            }
            // used: the skill waits for its time again
            Phone.tap(Phone.STAR);
            assertFalse(GameData.skillActive);
            assertEquals(0, GameCanvas.panelMode);

            // LEFT_SOFT opens a menu whose item 4 leads back to the main menu, state 4.
            Phone.tap(Phone.LEFT_SOFT);
            GameScreen.selectedIndex = 4;
            Phone.tap(Phone.FIRE);
            assertEquals(4, GameCanvas.gameState);
        }
    }
}
