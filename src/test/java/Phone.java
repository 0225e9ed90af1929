import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Runs the game as a phone does: MicroEmulator's headless mode starts Midlet, and keys go in
// through the current screen's keyPressed and keyReleased. Each test class runs in its own JVM.
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int STAR = '*';
    static final int POUND = '#';

    static void start() {
        start("memory");
    }

    // rms: "memory", or "file" to keep the record stores under ~/.microemulator
    static void start(String rms) {
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "Midlet"});
    }

    // from the start to the main menu, answering the sound question with yes
    static void toMainMenu() {
        toMainMenu("memory");
    }

    static void toMainMenu(String rms) {
        start(rms);
        waitFor("the sound question", () -> GameCanvas.gameState == 3);
        tap(FIRE);
        waitFor("the main menu", () -> GameCanvas.gameState == 4);
    }

    // from the main menu's first item to the stage select
    static void toStageSelect() {
        tap(FIRE);
        waitFor("the stage select", () -> GameCanvas.gameState == 25);
    }

    // starts a level from the main menu; to skip the wins before it, the levels up to it are open,
    // the tutorial and the level hints are done and (past level 0) the full game is bought
    static void toBattle(int level) {
        GameData.unlockProgress = Math.max(GameData.unlockProgress, level + 1);
        GameData.tutorialDone = true;
        GameData.level2HintShown = true;
        GameData.level4HintShown = true;
        GameData.fullVersion |= level > 0;
        toStageSelect();
        set(GameScreen.class, "cursorSlot", level);
        tap(FIRE);
        waitForBattle();
    }

    static void waitForBattle() {
        waitFor("the battle", () -> GameCanvas.gameState == 10 && !transition());
    }

    // lets the first wave come now instead of after its 5 s wait
    static void skipWaveDelay() {
        waitFor("the wave timer", () -> !GameCanvas.waveReset);
        set(GameCanvas.class, "waveStart", 0L);
    }

    // opens the build menu on the cursor's cell and chooses a slot
    static void build(int slot) {
        tap(FIRE);
        waitFor("the build menu", () -> GameCanvas.towerMenuOpen);
        GameCanvas.menuCursor = slot;
        tap(FIRE);
    }

    // moves the battle cursor one 32-pixel cell right (or left)
    static void moveCursor(boolean right) {
        int x = GameCanvas.cursorDefaultX;
        hold(right ? RIGHT : LEFT, "the cursor", () -> GameCanvas.cursorDefaultX != x);
    }

    static GameCanvas canvas() {
        return (GameCanvas) get(Midlet.instance, Midlet.class, "canvas");
    }

    static Displayable screen() {
        return Display.getDisplay(Midlet.instance).getCurrent();
    }

    static boolean billingShown() {
        return screen() instanceof com.PayCanvas;
    }

    static void press(int key) {
        call("keyPressed", key);
    }

    static void release(int key) {
        call("keyReleased", key);
    }

    // presses a key until the game has taken it (or half a second), then lets it go
    static void tap(int key) {
        settle();
        press(key);
        long end = System.currentTimeMillis() + 500;
        while (keysHeld() != 0 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        release(key);
        sleep(120);
    }

    // for the keys the game reads while they are held: holds the key until done
    static void hold(int key, String what, BooleanSupplier done) {
        settle();
        press(key);
        try {
            waitFor(what, done, 2000);
        } finally {
            release(key);
        }
        sleep(60);
    }

    // on the game's screen, waits for the end of a transition and for a frame after the last
    // change of state, whose clearing of the keys would drop a key pressed before
    private static void settle() {
        if (screen() instanceof GameCanvas) {
            waitFor("the game", () -> !transition() && (Integer) get(GameCanvas.class, "stateTimer") > 0);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static int keysHeld() {
        return (Integer) get(GameCanvas.class, "keyMask");
    }

    static boolean transition() {
        return (Boolean) get(GameCanvas.class, "transitionRunning");
    }

    static Object get(Class<?> type, String name) {
        return get(null, type, name);
    }

    static Object get(Object object, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // calls a private static method of the game
    static Object invoke(Class<?> type, String name, Object... args) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    // the first record of a record store, or null
    static byte[] record(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // the saved progress of "tower1", read as the next start reads it
    static Save saved() {
        byte[] data = record("tower1");
        return data == null ? null : new Save(data);
    }

    static final class Save {
        int unlockProgress;
        int savedGold;
        boolean tutorialDone;
        boolean fullVersion;
        boolean wallUpgrade;
        boolean heroSkillUnlocked;
        boolean fireSoldierUnlocked;
        boolean doubleGold;
        int[] bestScores = new int[16];
        int[] levelStars = new int[16];

        Save(byte[] data) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                in.readByte();
                in.readInt();
                unlockProgress = in.readInt();
                savedGold = in.readInt();
                in.readBoolean();
                in.readBoolean();
                tutorialDone = in.readBoolean();
                fullVersion = in.readBoolean();
                wallUpgrade = in.readBoolean();
                heroSkillUnlocked = in.readBoolean();
                fireSoldierUnlocked = in.readBoolean();
                doubleGold = in.readBoolean();
                for (int i = 0; i < 16; ++i) {
                    bestScores[i] = in.readInt();
                }
                in.skipBytes(16);
                for (int i = 0; i < 16; ++i) {
                    levelStars[i] = in.readInt();
                }
            } catch (IOException e) {
                throw new AssertionError("the saved progress is cut short", e);
            }
        }
    }

    // the routes of a level's map file, as tile indices
    static List<int[]> routes(int level) {
        List<Integer> numbers = new ArrayList<>();
        try (InputStream in = Phone.class.getResourceAsStream("/map/" + level + ".txt")) {
            StringBuilder word = new StringBuilder();
            for (int c = in.read(); ; c = in.read()) {
                if (c == '-' || Character.isDigit(c)) {
                    word.append((char) c);
                } else {
                    if (word.length() > 0) {
                        numbers.add(Integer.parseInt(word.toString()));
                        word.setLength(0);
                    }
                    if (c < 0) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int pos = 2 + numbers.get(0) * numbers.get(1);
        List<int[]> routes = new ArrayList<>();
        for (int count = numbers.get(pos++); count > 0; --count) {
            int[] route = new int[numbers.get(pos++)];
            for (int i = 0; i < route.length; ++i) {
                route[i] = numbers.get(pos++);
            }
            routes.add(route);
        }
        return routes;
    }

    private static void call(String name, int key) {
        try {
            Method method = Canvas.class.getDeclaredMethod(name, int.class);
            method.setAccessible(true);
            method.invoke(screen(), key);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
