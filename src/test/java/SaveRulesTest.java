/*
 * Checks the format of the progress save and when it is written. One test round-trips
 * GameCanvas.buildProgressBytes and restoreProgress by reflection, with every saved value set two
 * different ways. The other test wins the first level and reads the save back after the victory
 * screen is left. Both tests start from the main menu, which is reached once for the class.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveRulesTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    @Test
    public void theSavedBytesRestoreTheSameState() {
        // The bytes of the starting state are kept and restored at the end, so the shared game
        // state is unchanged for later tests.
        byte[] before = build();
        setAll(0, true);
        String state = state();
        byte[] saved = build();
        // Every value is changed before the restore, so any value that the saved bytes do not
        // carry shows up as a mismatch.
        setAll(1, false);
        Phone.invoke(GameCanvas.class, "restoreProgress", (Object) saved);
        assertEquals(state, state());
        Phone.invoke(GameCanvas.class, "restoreProgress", (Object) before);
    }

    @Test
    public void theProgressAndStarsOfAWinAreSavedWhenTheVictoryScreenIsLeft() {
        // a win of the first level after its tutorial, left for the main menu
        Phone.toBattle(0);
        // With the last wave current and a tower built in slot 0, clearing that wave wins the
        // level.
        GameData.currentWave = GameData.waveCount - 1;
        Phone.build(0);
        Phone.skipWaveDelay();
        Phone.waitFor("the unlock screen", () -> GameCanvas.gameState == 30);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the stars", () -> GameData.levelStars[0] == 3);
        Phone.set(GameScreen.class, "tickerFrame", 62);
        // RIGHT_SOFT leaves the victory screen for the main menu (state 4), and by then the save
        // must already hold the win.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(2, GameData.unlockProgress);
        Phone.Save save = Phone.saved();
        assertEquals("levels open in the save", 2, save.unlockProgress);
        assertEquals("stars in the save", 3, save.levelStars[0]);
    }

    // every saved value, each different for another k and flag
    private static void setAll(int k, boolean flag) {
        // Written as k - 100, so k 0 and 1 give -100 and -99.
        GameCanvas.saveData[7] = (byte) (k - 100);
        GameData.highestLevel = 5 + k;
        GameData.unlockProgress = 7 + k;
        GameData.setSavedGold(1234 + k);
        GameData.level2HintShown = flag;
        GameData.level4HintShown = !flag;
        GameData.tutorialDone = flag;
        GameData.fullVersion = !flag;
        GameData.wallUpgrade = flag;
        GameData.heroSkillUnlocked = !flag;
        GameData.fireSoldierUnlocked = flag;
        GameData.doubleGold = !flag;
        // For slot i, the best score is 100*i + k; the unlock flag is set for slots 0 and 1 and
        // each multiple of 3 when flag is true, and inverted when it is false; stars are (i + k)
        // mod 4. For example, slot 5 with k 1 and flag true gets 501, false and 2.
        for (int i = 0; i < 16; ++i) {
            GameData.bestScores[i] = 100 * i + k;
            GameData.levelUnlocked[i] = (i < 2 || i % 3 == 0) == flag;
            GameData.levelStars[i] = (i + k) % 4;
        }
    }

    /**
     * Joins every value that setAll touches into one string, so a failed assertEquals shows which
     * part differs.
     */
    private static String state() {
        return GameCanvas.saveData[7] + " " + GameData.highestLevel + " " + GameData.unlockProgress + " "
                + GameData.getSavedGold() + " " + Arrays.toString(new boolean[]{GameData.level2HintShown,
                GameData.level4HintShown, GameData.tutorialDone, GameData.fullVersion, GameData.wallUpgrade,
                GameData.heroSkillUnlocked, GameData.fireSoldierUnlocked, GameData.doubleGold})
                + Arrays.toString(GameData.bestScores) + Arrays.toString(GameData.levelUnlocked)
                + Arrays.toString(GameData.levelStars);
    }

    private static byte[] build() {
        return (byte[]) Phone.invoke(GameCanvas.class, "buildProgressBytes");
    }
}
