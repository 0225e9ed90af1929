/*
 * Types the cheat code on the main menu and checks that it turns the cheat on while granting no
 * paid feature, no saved gold and no battle extras, then that a real grant still works. Progress
 * is saved before the code is typed, so the final read of the "tower1" record shows whether typing
 * it changed what was saved.
 */
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CheatRulesTest {
    @Test
    public void theCheatCodeTypedOnTheMainMenuGivesNothingThatIsSoldAndLeavesTheSavedProgressAlone() {
        Phone.toMainMenu();
        GameData.unlockProgress = 2;
        GameCanvas.saveProgress();
        for (int digit : GameData.cheatCode) {
            type(digit);
            // Every digit must leave the game on the main menu (state 4), so no digit of the code
            // opens another screen.
            assertEquals("the main menu after the digit " + digit, 4, GameCanvas.gameState);
        }
        assertTrue(GameData.cheatEnabled);
        assertFalse(GameData.fullVersion || GameData.wallUpgrade || GameData.fireSoldierUnlocked
                || GameData.heroSkillUnlocked || GameData.doubleGold);
        // Zero saved gold shows that the cheat stores no gold into the saved progress.
        assertEquals(0, GameData.getSavedGold());

        Phone.toBattle(0);
        assertEquals(GameData.initialGold, GameData.getGold());
        // Slot 5 of the build menu builds nothing: the first tower stays inactive and panelMode
        // becomes 1.
        Phone.build(5);
        assertEquals(1, GameCanvas.panelMode);
        assertFalse(GameData.towerActive[0]);
        Phone.tap(Phone.LEFT_SOFT);
        GameScreen.selectedIndex = 4;
        Phone.tap(Phone.FIRE);
        assertEquals(4, GameCanvas.gameState);

        Phone.toStageSelect();
        Phone.set(GameScreen.class, "cursorSlot", 1);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the billing screen", Phone::billingShown);
        GameCanvas canvas = Phone.canvas();
        // Paying answer 1 is given straight to the canvas, and the canvas is put back in place of
        // the billing screen.
        canvas.updateSmsPay(1);
        Display.getDisplay(Midlet.instance).setCurrent(canvas);
        assertTrue(GameData.fullVersion);
        // The saved record still holds the 2 saved before the code was typed.
        assertEquals(2, Phone.saved().unlockProgress);
    }

    // types digits on the main menu, each held until the game has read it
    static void type(int... digits) {
        for (int digit : digits) {
            // The combo index and the state are read before each press, so hold ends once either
            // changes, that is, once the game has read the digit.
            int index = comboIndex();
            int state = GameCanvas.gameState;
            Phone.hold('0' + digit, "the digit " + digit, () -> comboIndex() != index || GameCanvas.gameState != state);
        }
    }

    private static int comboIndex() {
        // comboIndex is a private instance field, read from the live canvas by reflection.
        return (Integer) Phone.get(Phone.canvas(), GameCanvas.class, "comboIndex");
    }
}
