import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DefeatTest {
    @Test
    public void aFallenCastleOffersARevivalThenTheDefeatScreenRetriesOrGoesToTheMenu() {
        Phone.toMainMenu();
        Phone.toBattle(3);
        // no to the revival shows the defeat screen, whose fire loads the level again
        loseTheCastle();
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(2, GameCanvas.gamePhase);
        Phone.tap(Phone.FIRE);
        Phone.waitForBattle();
        assertEquals(3, GameCanvas.levelId);
        assertEquals(0, GameCanvas.gamePhase);
        assertEquals(10, GameData.castleHp);
        assertEquals(0, GameData.currentWave);
        assertTrue(GameData.enemyAlive[0] && !GameData.enemyMoving[0]);

        // and whose right soft key goes to the main menu
        loseTheCastle();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameState);
    }

    // an odd wave takes the level's short route; the castle is down to its last point
    private static void loseTheCastle() {
        GameData.currentWave = 1;
        GameData.castleHp = 1;
        Phone.skipWaveDelay();
        Phone.waitFor("the revive offer", () -> GameCanvas.gamePhase == 3);
        assertTrue(GameData.castleHp <= 0);
        assertTrue(GameData.battlePaused);
    }
}
