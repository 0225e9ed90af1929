/*
 * Starts the first level from the stage select and checks the loading screen, then the battle
 * state just after loading. The expected routes come from the level's map file, read by
 * Phone.routes, and are compared with the arrays Camera loaded.
 */
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoadLevelTest {
    @Test
    public void loadingShowsATipAndAGrowingBarThenStartsTheBattleOnTheMapsRoutes() {
        Phone.toMainMenu();
        Phone.toStageSelect();
        Phone.tap(Phone.FIRE);
        assertEquals(7, GameCanvas.gameState);
        boolean tip = false;
        // The loading text must match one of tips 0 to 24.
        for (int i = 0; i < 25; ++i) {
            tip |= TextUtil.getTip(i).equals(GameCanvas.levelName);
        }
        assertTrue(GameCanvas.levelName, tip);
        assertArrayEquals(GameCanvas.levelName.toCharArray(), GameCanvas.levelChars);
        // The bar is the private loadingSprite; its x starts below 160 and must reach 240.
        Sprite bar = (Sprite) Phone.get(GameCanvas.class, "loadingSprite");
        int start = bar.x;
        Phone.waitFor("the bar to fill", () -> bar.x >= 240);
        assertTrue(start < 160);

        Phone.waitForBattle();
        List<int[]> routes = Phone.routes(0);
        // Map 0 has two routes; the first is both mainPath and pathA.
        assertEquals(2, routes.size());
        assertArrayEquals(routes.get(0), Camera.mainPath);
        assertArrayEquals(routes.get(0), Camera.pathA);
        assertArrayEquals(routes.get(1), Camera.pathB);
        assertTrue(Camera.hasPathA && Camera.hasPathB);
        assertEquals(Balance.waves[0].length, GameData.waveCount);
        assertEquals(0, GameData.currentWave);
        assertEquals(GameData.initialGold, GameData.getGold());
        assertEquals(10, GameData.castleHp);
        // The first wave's counts are summed to give its enemy number; for example, a sum of 5
        // means slots 0 to 4 of the 12 are alive and slots 5 to 11 are not.
        int enemies = Arrays.stream(Balance.waves[0][0]).sum();
        for (int i = 0; i < 12; ++i) {
            assertEquals(i < enemies, GameData.enemyAlive[i]);
        }
    }
}
