/*
 * Plays the first level from a fresh start, on which the tutorial is not marked done, and follows
 * each guide in order by its screen id. While a guide shows, gamePhase is 4 and the battle is
 * mostly paused; the test gives each guide the one key or action that ends it. Between guides it
 * moves the wave counter forward during breaks, so the waves that bring the hero and fire soldier
 * guides come without playing through the others.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GuideTest {
    @Test
    public void theFirstLevelGuidesTheBuildUpgradePauseHeroAndFireSoldierStepByStep() {
        Phone.toMainMenu();
        Phone.toStageSelect();
        Phone.tap(Phone.FIRE);
        // Unlike toBattle, this path does not set tutorialDone, so the guides run.
        Phone.waitForBattle();
        // the keypad guide waits for 0, the build guide for fire on the cell (96,160)
        assertGuide(-1);
        assertTrue(GameData.battlePaused);
        Phone.tap('0');
        assertGuide(0);

        // Fire on the cell to the right does not open the build menu and only shows a tip; back on
        // the guided cell, the same key opens it.
        Phone.moveCursor(true);
        Phone.tap(Phone.FIRE);
        assertFalse(GameCanvas.towerMenuOpen);
        assertTrue((Boolean) Phone.get(GameScreen.class, "tipShowing"));
        Phone.moveCursor(false);
        Phone.tap(Phone.FIRE);
        assertTrue(GameCanvas.towerMenuOpen);
        // The menu cursor is left on its first slot, so fire builds a type 0 tower at (96,160) and
        // the guide moves on to id 3.
        Phone.tap(Phone.FIRE);
        assertGuide(3);
        assertTrue(GameData.towerActive[0] && GameData.towerTypes[0] == 0);
        assertEquals(96, GameData.towerPositions[0][0]);
        assertEquals(160, GameData.towerPositions[0][1]);
        assertFalse(GameData.battlePaused);

        // the second enemy of the first wave brings the upgrade guide, the upgrade the pause guide
        Phone.skipWaveDelay();
        Phone.waitFor("the upgrade guide", () -> GameScreen.screenId == 1);
        assertTrue(GameData.battlePaused);
        // The first fire selects the built tower and the second starts the upgrade; the level
        // change is waited for rather than asserted at once.
        Phone.tap(Phone.FIRE);
        assertTrue(GameCanvas.towerSelected);
        Phone.tap(Phone.FIRE);
        assertGuide(2);
        Phone.waitFor("the upgrade", () -> GameData.towers[0].level == 1);
        // Pound ends the pause guide, back to phase 0 with the battle running.
        Phone.tap(Phone.POUND);
        assertEquals(0, GameCanvas.gamePhase);
        assertFalse(GameData.battlePaused);

        // after the first wave comes wave 4, whose ninth enemy brings the hero guides
        Phone.waitFor("the first break", () -> GameData.currentWave == 1);
        // Set during the first break, so the next wave to start is wave 4.
        GameData.currentWave = 4;
        Phone.waitFor("the hero shop guide", () -> GameScreen.screenId == 4 && GameCanvas.gamePhase == 4);
        // Right soft opens the shop (state -2) at guide 5; left soft there sets heroSkillUnlocked
        // and returns to the battle at guide 6 with no billing screen.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(-2, GameCanvas.gameState);
        assertGuide(5);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(10, GameCanvas.gameState);
        assertGuide(6);
        assertTrue(GameData.heroSkillUnlocked);
        // Star starts route selection (guide 11); fire then picks a route, after which the hero
        // runs and the battle resumes once the run ends.
        Phone.tap(Phone.STAR);
        assertGuide(11);
        assertTrue(GameCanvas.routeSelecting);
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameCanvas.gamePhase);
        Phone.waitFor("the hero's run", () -> GameData.skillMoving);
        Phone.waitFor("the end of the hero's run", () -> !GameData.skillMoving && !GameData.battlePaused);

        // after wave 4 comes wave 6, which brings the fire soldier guides
        Phone.waitFor("the next break", () -> GameData.currentWave == 5);
        GameData.currentWave = 6;
        Phone.waitFor("the recruit guide", () -> GameScreen.screenId == 8 && GameCanvas.gamePhase == 4);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(-2, GameCanvas.gameState);
        assertGuide(9);
        // Left soft leads to state 30 (guide 13) with the fire soldier unlocked, and a second left
        // soft returns to the battle.
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(30, GameCanvas.gameState);
        assertGuide(13);
        assertTrue(GameData.fireSoldierUnlocked);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(10, GameCanvas.gameState);
        Phone.waitFor("the fire soldier guide", () -> GameScreen.screenId == 14);

        // only the fire soldier's slot ends the last guide
        Phone.moveCursor(true);
        Phone.build(0);
        assertGuide(14);
        assertTrue(GameCanvas.towerMenuOpen);
        assertTrue((Boolean) Phone.get(GameScreen.class, "secondDialogDone"));
        GameCanvas.menuCursor = 5;
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameCanvas.gamePhase);
        assertFalse(GameData.battlePaused);
        // Counts the active towers of type 15; exactly one shows that the menu's slot 5 built the
        // fire soldier.
        int fire = 0;
        for (int i = 0; i < GameData.towers.length; ++i) {
            fire += GameData.towerActive[i] && GameData.towerTypes[i] == 15 ? 1 : 0;
        }
        assertEquals(1, fire);
    }

    /**
     * A guide counts as shown only when the phase is 4 and the screen id matches.
     */
    private static void assertGuide(int id) {
        assertEquals(4, GameCanvas.gamePhase);
        assertEquals(id, GameScreen.screenId);
    }
}
