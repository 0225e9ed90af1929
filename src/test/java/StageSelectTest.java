/*
 * Moves the stage select cursor across pages and rows, then checks two things: a locked level only
 * flashes, and the second level, once unlocked, leads to the billing screen instead of a battle.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StageSelectTest {
    @Test
    public void pagesAndRowsMoveLockedLevelsStayShutAndTheSecondAsksForTheFullGame() {
        Phone.toMainMenu();
        Phone.toStageSelect();
        assertEquals(0, slot());
        // Each pair is a key and the slot it should reach. RIGHT moves four slots and stops at 12;
        // UP from 8 goes to 11; DOWN goes from 11 to 8 and then from 8 to 9; LEFT moves back four
        // and stops at 1.
        int[][] moves = {{Phone.RIGHT, 4}, {Phone.RIGHT, 8}, {Phone.RIGHT, 12}, {Phone.RIGHT, 12},
                {Phone.LEFT, 8}, {Phone.UP, 11}, {Phone.DOWN, 8}, {Phone.DOWN, 9}, {Phone.LEFT, 5},
                {Phone.LEFT, 1}, {Phone.LEFT, 1}};
        for (int[] move : moves) {
            Phone.tap(move[0]);
            assertEquals(move[1], slot());
        }

        // slot 1 is locked at the start
        assertEquals(1, GameData.unlockProgress);
        Phone.tap(Phone.FIRE);
        assertTrue((Boolean) Phone.get(GameScreen.class, "flashActive"));
        // State 25 with levelId still 0 shows that FIRE on the locked slot started nothing.
        assertEquals(25, GameCanvas.gameState);
        assertEquals(0, GameCanvas.levelId);

        GameData.unlockProgress = 2; // as after winning the first level
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the billing screen", Phone::billingShown);
        assertEquals(-2, GameCanvas.gameState);
        // The entry that billing has selected in purchaseList must be 0.
        assertEquals(0, GameCanvas.purchaseList[GameCanvas.selectedItemIndex]);
        assertEquals(0, GameCanvas.levelId);
    }

    private static int slot() {
        return (Integer) Phone.get(GameScreen.class, "cursorSlot");
    }
}
