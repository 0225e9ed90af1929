import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BattleMenuTest {
    @Test
    public void theSoftKeysOpenTheBattleMenuAndTheShopAndGoBackToTheBattle() {
        Phone.toMainMenu();
        Phone.toBattle(0);
        // the menu stops the battle; its right soft key goes back
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(20, GameCanvas.gameState);
        int frame = GameCanvas.gameFrame;
        Phone.tap(Phone.DOWN);
        assertEquals(1, GameScreen.selectedIndex);
        assertEquals(frame, GameCanvas.gameFrame);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(10, GameCanvas.gameState);
        assertEquals(0, GameScreen.selectedIndex);

        // its settings go back to the battle
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(3, GameCanvas.gameState);
        Phone.tap(Phone.FIRE);
        assertEquals(10, GameCanvas.gameState);

        // the shop moves between its two rows of three and goes back
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(-2, GameCanvas.gameState);
        assertTrue(GameCanvas.inGame);
        Phone.tap(Phone.DOWN);
        assertEquals(3, Phone.get(GameScreen.class, "selectedItem"));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(10, GameCanvas.gameState);
        assertEquals(0, GameCanvas.gamePhase);
        assertFalse(GameData.battlePaused);
    }
}
