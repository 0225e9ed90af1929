import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BattleTest {
    private static final int[] COST = Balance.towerCosts;

    @Test
    public void buildRefuseUpgradeSellThenAWaveIsKilledAndTheNextReachesTheCastle() {
        Phone.toMainMenu();
        Phone.toBattle(0);
        int gold = GameData.getGold();

        // the cursor starts on a free cell: fire opens the build menu, fire builds slot 0
        Phone.tap(Phone.FIRE);
        assertTrue(GameCanvas.towerMenuOpen && !GameCanvas.towerSelected);
        Phone.tap(Phone.FIRE);
        assertFalse(GameCanvas.towerMenuOpen);
        assertEquals(1, towers());
        assertEquals(0, GameData.towerTypes[0]);
        assertEquals(96, GameData.towerPositions[0][0]);
        assertEquals(160, GameData.towerPositions[0][1]);
        assertEquals(gold -= COST[0], GameData.getGold());

        // the first locked slot says so (panel 1) and builds nothing
        Phone.moveCursor(true);
        Phone.build(GameData.unlockProgress + GameData.bonusTowers);
        assertEquals(1, GameCanvas.panelMode);
        assertEquals(1, towers());
        assertEquals(gold, GameData.getGold());

        // one gold short: the build is refused (panel 2)
        GameData.spendGold(gold - (COST[0] - 1));
        Phone.build(0);
        assertEquals(2, GameCanvas.panelMode);
        assertEquals(1, towers());
        assertEquals(COST[0] - 1, GameData.getGold());
        GameData.addGold(gold - (COST[0] - 1));

        // the tower's menu: upgrade, then sell for half of all spent on it
        Phone.moveCursor(false);
        Phone.tap(Phone.FIRE);
        assertTrue(GameCanvas.towerMenuOpen && GameCanvas.towerSelected);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the upgrade", () -> GameData.towers[0].level == 1);
        assertEquals(gold -= COST[1], GameData.getGold());
        Phone.tap(Phone.FIRE);
        Phone.hold(Phone.RIGHT, "the sell button", () -> GameCanvas.menuCursor == 1);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the sale", () -> towers() == 0);
        assertEquals(gold += (COST[0] + COST[1]) / 2, GameData.getGold());

        // a new tower kills the first wave on route A; # pauses and resumes the walk
        Phone.build(0);
        assertEquals(1, towers());
        gold -= COST[0];
        int rewards = 0;
        int score = 0;
        for (int i = 0; GameData.enemyAlive[i]; ++i) {
            rewards += GameData.enemies[i].goldReward;
            score += GameData.enemies[i].scoreReward;
        }
        Phone.skipWaveDelay();
        Phone.waitFor("an enemy", () -> GameData.enemyMoving[0]);
        Phone.tap(Phone.POUND);
        assertTrue(GameData.battlePaused);
        int x = GameData.enemySprites[0].x;
        Phone.sleep(200);
        assertEquals(x, GameData.enemySprites[0].x);
        Phone.tap(Phone.POUND);
        assertFalse(GameData.battlePaused);

        Phone.waitFor("the end of the first wave", () -> GameData.currentWave == 1);
        assertEquals(gold + rewards, GameData.getGold());
        assertEquals(score, GameData.levelScores[0]);
        assertEquals(10, GameData.castleHp);
        // the second wave takes route B, past the tower, to the castle
        Phone.waitFor("an enemy at the castle", () -> GameData.castleHp < 10);
        Phone.sleep(100);
        int arrived = 0;
        while (GameData.enemyAlive[arrived]) {
            ++arrived;
        }
        assertEquals(10 - Balance.enemyDamage[GameData.enemySprites[arrived].type], GameData.castleHp);
        assertEquals(gold + rewards, GameData.getGold());
        assertEquals(score, GameData.levelScores[0]);
    }

    private static int towers() {
        int count = 0;
        for (boolean active : GameData.towerActive) {
            count += active ? 1 : 0;
        }
        return count;
    }
}
