/*
 * Builds a tower in slot 4 of level 0, upgrades it to its last level and sells it, checking gold
 * against Balance.towerCosts after each step. It then compares the ranges of a sword soldier and a
 * fire soldier.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TowerRulesTest {
    private static final int[] COST = Balance.towerCosts;

    @Test
    public void aSlotCostsItsTypesPriceUpgradesStopAtTheLastLevelAndSellingGivesHalfOfAllSpent() {
        Phone.toMainMenu();
        GameData.unlockProgress = 5; // slot 4 open
        Phone.toBattle(0);
        GameData.addGold(1000);
        int gold = GameData.getGold();
        // Tower types are numbered three per slot; COST[type] is the build price and COST[type +
        // level] the price of reaching that level.
        int type = 4 * 3;
        Phone.build(4);
        assertEquals(type, GameData.towerTypes[0]);
        Tower tower = GameData.towers[0];
        assertEquals(gold -= COST[type], GameData.getGold());

        for (int level = 1; level < tower.maxLevel; ++level) {
            upgrade();
            int reached = level;
            // reached copies level because a lambda can capture only an effectively final
            // variable.
            Phone.waitFor("the upgrade", () -> tower.level == reached);
            assertEquals(gold -= COST[type + level], GameData.getGold());
        }
        // no upgrade past the last level, and nothing spent
        upgrade();
        // A refused upgrade changes no state to wait for, so a fixed pause gives it time to show.
        Phone.sleep(200);
        assertEquals(tower.maxLevel - 1, tower.level);
        assertEquals(gold, GameData.getGold());

        Phone.tap(Phone.FIRE);
        Phone.hold(Phone.RIGHT, "the sell button", () -> GameCanvas.menuCursor == 1);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the sale", () -> !GameData.towerActive[0]);
        // The sale refunds half of the build price plus both upgrade prices, rounded down by
        // integer division; for example, costs of 100, 150 and 200 return 225.
        assertEquals(gold + (COST[type] + COST[type + 1] + COST[type + 2]) / 2, GameData.getGold());

        // the sword soldier of slot 0 strikes close by; the fire soldier of slot 5 reaches far
        Phone.build(0);
        GameData.fireSoldierUnlocked = true;
        Phone.moveCursor(true);
        Phone.build(5);
        assertEquals(15, GameData.towerTypes[1]);
        assertTrue(GameData.towers[0].range < GameData.towers[1].range);
    }

    /**
     * The first FIRE opens the tower menu with its cursor on the upgrade item (0), and the second
     * FIRE chooses that item.
     */
    private static void upgrade() {
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameCanvas.menuCursor);
        Phone.tap(Phone.FIRE);
    }
}
