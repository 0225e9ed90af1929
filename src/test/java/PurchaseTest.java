import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PurchaseTest {
    @Test
    public void theBillingAnswersUnpaidAndOnlyTheTestsOwnGrantBuysAndSavesTheFullGame() {
        Phone.toMainMenu();
        GameData.unlockProgress = 2; // as after winning the first level
        // the billing screen answers unpaid on any key
        askForTheFullGame();
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the game's screen", () -> Phone.screen() instanceof GameCanvas);
        assertEquals(-3, GameCanvas.menuSelectFlag);
        assertEquals(-2, GameCanvas.gameState);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameState);
        assertFalse(GameData.fullVersion);
        assertNull(Phone.saved());

        // the test's own grant, as a billing screen answering paid would
        askForTheFullGame();
        GameCanvas canvas = Phone.canvas();
        canvas.updateSmsPay(1);
        Display.getDisplay(Midlet.instance).setCurrent(canvas);
        assertTrue(GameData.fullVersion);
        assertTrue(Phone.saved().fullVersion);
        Phone.waitForBattle();
        assertEquals(1, GameCanvas.levelId);
    }

    // the second level of the stage select
    private static void askForTheFullGame() {
        Phone.toStageSelect();
        Phone.set(GameScreen.class, "cursorSlot", 1);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the billing screen", Phone::billingShown);
    }
}
