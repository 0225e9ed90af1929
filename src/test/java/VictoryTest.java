import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VictoryTest {
    @Test
    public void aClearedLastWaveGivesStarsScoreProgressTheUnlockScreenAndTheNextLevel() {
        Phone.toMainMenu();
        GameData.fullVersion = true; // bought
        Phone.toBattle(0);
        GameData.currentWave = GameData.waveCount - 1;
        Phone.build(0);
        Phone.skipWaveDelay();

        Phone.waitFor("the victory", () -> GameCanvas.gamePhase == 1);
        int score = GameData.levelScores[0];
        assertTrue(score > 0);
        assertEquals(score, GameData.bestScores[0]);
        assertEquals(10, GameData.castleHp);
        // the first win opens a new soldier on the unlock screen, then the victory screen rates it
        assertEquals(30, GameCanvas.gameState);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(10, GameCanvas.gameState);
        Phone.waitFor("the stars", () -> GameData.levelStars[0] == 3);
        // a result worth one star, as a replay would bring, keeps the best rating
        GameData.castleHp = 1;
        Phone.set(GameScreen.class, "tickerFrame", 0);
        Phone.waitFor("the victory screen's frames", () -> (Integer) Phone.get(GameScreen.class, "tickerFrame") > 3);
        assertEquals(3, GameData.levelStars[0]);

        // skips the victory screen's 62 frames without keys; fire goes on to the next level
        Phone.set(GameScreen.class, "tickerFrame", 62);
        Phone.tap(Phone.FIRE);
        assertEquals(2, GameData.unlockProgress);
        Phone.waitForBattle();
        assertEquals(1, GameCanvas.levelId);
        assertEquals(0, GameCanvas.gamePhase);
        // the next level starts at its first wave: once cleared, its second follows
        java.util.Arrays.fill(GameData.enemyAlive, false);
        Phone.waitFor("the second wave", () -> GameData.currentWave == 1, 3000);
    }
}
