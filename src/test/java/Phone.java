import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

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
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Midlet"});
    }

    // from the start to the main menu, answering the sound question with yes
    static void toMainMenu() {
        start();
        waitFor("the sound question", () -> GameCanvas.gameState == 3);
        tap(FIRE);
        waitFor("the main menu", () -> GameCanvas.gameState == 4);
    }

    static Canvas screen() {
        return (Canvas) Display.getDisplay(Midlet.instance).getCurrent();
    }

    static void press(int key) {
        call("keyPressed", key);
    }

    static void release(int key) {
        call("keyReleased", key);
    }

    // presses a key until the game has taken it (or half a second), then lets it go
    static void tap(int key) {
        press(key);
        long end = System.currentTimeMillis() + 500;
        while (keysHeld() != 0 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        release(key);
        sleep(120);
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
            sleep(10);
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
        try {
            Field field = GameCanvas.class.getDeclaredField("keyMask");
            field.setAccessible(true);
            return field.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
