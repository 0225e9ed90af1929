import javax.microedition.lcdui.Graphics;

// The menus' animated backdrop.
public final class Hud {
    public static void start(int count) {
    }

    public static void stop() {
    }

    public static void draw(Graphics graphics) {
    }

    public static void drawBackground(Graphics graphics) {
    }
}
