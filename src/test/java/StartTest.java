/*
 * Starts the game and follows its states from the logo (-1) through loading (1) to the sound
 * question (3), where FIRE leads to the main menu (4) with volume 4 and five menu items.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void startsWithLogoLoadingSoundQuestionThenMainMenu() {
        Phone.start();
        Phone.waitFor("the logo", () -> GameCanvas.gameState == -1);
        Phone.waitFor("the loading screen", () -> GameCanvas.gameState == 1);
        Phone.waitFor("the sound question", () -> GameCanvas.gameState == 3);
        assertTrue(Phone.screen() instanceof GameCanvas);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 4);
        assertEquals(4, GameData.volume);
        assertEquals(5, GameCanvas.menuItemCount);
    }
}
