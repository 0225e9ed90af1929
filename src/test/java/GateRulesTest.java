/*
 * Answers every billing screen unpaid and checks that nothing is granted: a shop item, the full
 * game after a won first level, the second level from the stage select, and a revival. Each unpaid
 * answer goes through payNothing, which waits for the billing screen, answers it with fire and
 * checks the screen the game returns to.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GateRulesTest {
    @Test
    public void unpaidBillingGivesNothingAndTheFullGameStaysShutAfterTheFirstLevel() {
        Phone.toMainMenu();
        Phone.toBattle(0);
        // the shop's first item, unpaid, gives nothing and goes back to the shop
        int gold = GameData.getGold();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        payNothing();
        // The test tells the three purchases apart by purchaseList[0]: 7 for this shop item, 0 for
        // the full game and 1 for the revival.
        assertEquals(7, GameCanvas.purchaseList[0]);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(-2, GameCanvas.gameState);
        assertTrue(GameCanvas.inGame);
        assertFalse(GameData.wallUpgrade || GameData.fireSoldierUnlocked || GameData.heroSkillUnlocked);
        assertEquals(gold, GameData.getGold());
        Phone.tap(Phone.RIGHT_SOFT);
        // Two right soft presses lead from the shop back to the battle, state 10.
        assertEquals(10, GameCanvas.gameState);

        // a won first level asks for the full game; unpaid twice, it stays shut
        GameData.currentWave = GameData.waveCount - 1;
        Phone.build(0);
        Phone.skipWaveDelay();
        Phone.waitFor("the unlock screen", () -> GameCanvas.gameState == 30);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.set(GameScreen.class, "tickerFrame", 62);
        Phone.tap(Phone.FIRE);
        payNothing();
        assertEquals(0, GameCanvas.purchaseList[0]);
        Phone.tap(Phone.LEFT_SOFT);
        payNothing();
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameState);
        assertFalse(GameData.fullVersion);
        // The win still opens the second level (progress 2), even though the full game stays
        // unbought.
        assertEquals(2, GameData.unlockProgress);
        Phone.toStageSelect();
        Phone.set(GameScreen.class, "cursorSlot", 1);
        Phone.tap(Phone.FIRE);
        payNothing();
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameState);

        // the revival, unpaid, restores nothing and ends the battle
        Phone.toBattle(3);
        gold = GameData.getGold();
        // With an odd wave and one castle point left, the next wave takes the castle down and the
        // revive offer (phase 3) follows.
        GameData.currentWave = 1;
        GameData.castleHp = 1;
        Phone.skipWaveDelay();
        Phone.waitFor("the revive offer", () -> GameCanvas.gamePhase == 3);
        Phone.tap(Phone.FIRE);
        payNothing();
        assertEquals(1, GameCanvas.purchaseList[0]);
        // Unpaid, the revival leaves the castle at zero or below and the gold as it was.
        assertTrue(GameData.castleHp <= 0);
        assertEquals(gold, GameData.getGold());
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 4);
    }

    // waits for the billing screen and answers it with a key: unpaid
    private static void payNothing() {
        Phone.waitFor("the billing screen", Phone::billingShown);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the game's screen", () -> Phone.screen() instanceof GameCanvas);
        // After any unpaid answer the game is back on its canvas with flag -3 and state -2, so
        // each caller presses a soft key to go on.
        assertEquals(-3, GameCanvas.menuSelectFlag);
        assertEquals(-2, GameCanvas.gameState);
    }
}
