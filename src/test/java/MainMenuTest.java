/*
 * Drives the main menu with the keypad: wrapping between items, the settings' volume, scrolling of
 * the help and about texts, and exit with its confirmation. The helpers openText and lineOffset
 * read the text screen's private fields by reflection.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class MainMenuTest {
    @Test
    public void itemsWrapSettingsSetTheVolumeHelpAndAboutScrollAndExitEndsTheGame() {
        Phone.toMainMenu();
        // left from the first item wraps to the last, right from the last to the first
        Phone.tap(Phone.LEFT);
        // From the first item, left wraps to the last, menuItemCount - 1.
        assertEquals(GameCanvas.menuItemCount - 1, GameCanvas.menuSelection);
        Phone.tap(Phone.RIGHT);
        assertEquals(0, GameCanvas.menuSelection);

        // the settings: right and left change the volume, within 0..8
        Phone.tap(Phone.RIGHT);
        // The second item is the settings (item code 2), which opens state 3.
        assertEquals(2, GameCanvas.menuItems[GameCanvas.menuSelection]);
        Phone.tap(Phone.FIRE);
        assertEquals(3, GameCanvas.gameState);
        int volume = GameData.volume;
        Phone.tap(Phone.RIGHT);
        // From a starting volume v, right gives v + 1 and two lefts give v - 1; at 8, right stays
        // at 8.
        assertEquals(volume + 1, GameData.volume);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        assertEquals(volume - 1, GameData.volume);
        GameData.volume = 8;
        Phone.tap(Phone.RIGHT);
        assertEquals(8, GameData.volume);
        Phone.tap(Phone.FIRE);
        assertEquals(4, GameCanvas.gameState);

        // help and about scroll a line at a time, within their lines
        openText(3, TextUtil.helpText);
        Phone.tap(Phone.DOWN);
        assertEquals(1, lineOffset());
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        assertEquals(0, lineOffset());
        // The last valid offset is menuPageCount - 1; set there, down leaves it unchanged.
        int last = (Integer) Phone.get(GameCanvas.class, "menuPageCount") - 1;
        Phone.set(GameCanvas.class, "menuLineOffset", last);
        Phone.tap(Phone.DOWN);
        assertEquals(last, lineOffset());
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameState);

        openText(4, TextUtil.aboutText);
        Phone.tap(Phone.DOWN);
        assertEquals(1, lineOffset());
        // On the about text, fire leaves it just as right soft leaves the help text.
        Phone.tap(Phone.FIRE);
        assertEquals(4, GameCanvas.gameState);

        // exit asks; no goes back, yes ends the game
        Phone.tap(Phone.LEFT);
        // Left from about reaches exit (item code 8), which asks for confirmation in state 93;
        // right soft answers no.
        assertEquals(8, GameCanvas.menuItems[GameCanvas.menuSelection]);
        Phone.tap(Phone.FIRE);
        assertEquals(93, GameCanvas.gameState);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameState);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        // Yes ends the MIDlet, seen when Midlet.instance becomes null, within 5 s.
        Phone.waitFor("the end of the game", () -> Midlet.instance == null, 5000);
    }

    // selects the menu item and opens its text
    private static void openText(int item, String text) {
        // Steps right until the wanted item code is selected, relying on the wrap; the code must
        // be on the menu, or the loop does not end.
        while (GameCanvas.menuItems[GameCanvas.menuSelection] != item) {
            Phone.tap(Phone.RIGHT);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(5, GameCanvas.gameState);
        // The screen's lines must equal the text wrapped with width 146, starting at offset 0.
        assertArrayEquals(TextUtil.wrapText(text, 146), GameCanvas.menuLines);
        assertEquals(0, lineOffset());
    }

    private static int lineOffset() {
        return (Integer) Phone.get(GameCanvas.class, "menuLineOffset");
    }
}
