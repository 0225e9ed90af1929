/*
 * Checks that progress won in one start of the game is restored at the next. The test runs this
 * class's main twice, each time in a child JVM with the same temporary user.home: first with
 * "win", then with "check". The first start plays through the first level and stops once the
 * billing screen shows. The second start compares the restored GameData with the expected stars,
 * unlock progress and best score. Each child reports only through its exit status, so a failed
 * assertion inside it reaches the test as a nonzero exit together with its printed stack trace.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Two starts of the game, each in its own JVM, keeping the record stores as files in one home.
public class SaveRestoreTest {
    @Test
    public void theProgressOfAWonFirstLevelIsRestoredAtTheNextStart() throws Exception {
        Path home = Files.createTempDirectory("phone");
        try {
            run(home.toFile(), "win");
            // The first start must have created the .microemulator folder under the shared home,
            // or the second start has nothing to restore from.
            assertTrue(Files.isDirectory(home.resolve(".microemulator")));
            run(home.toFile(), "check");
        } finally {
            // Sorting paths in reverse order deletes each file before the folder holding it,
            // because File.delete cannot remove a folder that still has contents.
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    // runs a start in a child JVM and fails with its output unless it ends well
    private static void run(File home, String part) throws Exception {
        // Surefire keeps the test classpath in its own property; outside Surefire, the JVM's own
        // classpath is used instead.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", classPath,
                SaveRestoreTest.class.getName(), part).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The output is read to end of stream before waiting on the process, so a child that
        // prints a lot cannot stall on a full pipe; read returns -1 at the end.
        for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
            output.write(buffer, 0, n);
        }
        assertTrue(part + " timed out", process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(part + ":\n" + output, 0, process.exitValue());
    }

    /**
     * Entry point of the child JVM: args[0] chooses the part, and any Throwable, failed assertions
     * included, gives exit status 1; System.exit ends the JVM even while game threads still run.
     */
    public static void main(String[] args) {
        int status = 0;
        try {
            Phone.toMainMenu("file");
            if (args[0].equals("win")) {
                winTheFirstLevel();
            } else {
                assertEquals(2, GameData.unlockProgress);
                assertTrue(GameData.tutorialDone);
                assertEquals(3, GameData.levelStars[0]);
                int score = 0;
                // Expected best score: each of the nine enemy types counts as many times as
                // Balance.waves[0][0] holds it, times its scoreReward, and type 4 adds nothing;
                // for example, two enemies of a type worth 5 add 10.
                for (int type = 0; type < 9; ++type) {
                    score += Balance.waves[0][0][type] * (type == 4 ? 0 : new Enemy(type).scoreReward);
                }
                assertEquals(score, GameData.bestScores[0]);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            status = 1;
        }
        System.exit(status);
    }

    // through the first guides, with the last wave made the current one
    private static void winTheFirstLevel() {
        Phone.toStageSelect();
        Phone.tap(Phone.FIRE);
        Phone.waitForBattle();
        Phone.tap('0');
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(3, GameScreen.screenId);
        // With the last wave made current, clearing this one wave finishes the level.
        GameData.currentWave = GameData.waveCount - 1;
        Phone.skipWaveDelay();
        Phone.waitFor("the unlock screen", () -> GameCanvas.gameState == 30);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the stars", () -> GameData.levelStars[0] == 3);
        // Setting tickerFrame to 62 skips the victory screen's frames, so the following FIRE takes
        // effect.
        Phone.set(GameScreen.class, "tickerFrame", 62);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the billing screen", Phone::billingShown);
    }
}
