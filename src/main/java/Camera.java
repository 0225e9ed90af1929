import javax.microedition.lcdui.Graphics;

// The level's map, the view over it and the enemies' routes.
public final class Camera {
    public static int[] mainPath;
    public static int[] pathA;
    public static int[] pathB;
    public static boolean hasPathA;
    public static boolean hasPathB;
    public static boolean moved;

    public static void loadMap() {
    }

    public static int getTile(int index) {
        return 0;
    }

    public static int getColumns() {
        return 20;
    }

    public static int getTileSize() {
        return 16;
    }

    public static int getWidth() {
        return 320;
    }

    public static int getHeight() {
        return 240;
    }

    public static int getX() {
        return 0;
    }

    public static void setX(int x) {
    }

    public static int getY() {
        return 0;
    }

    public static void setY(int y) {
    }

    public static int getMinX() {
        return 0;
    }

    public static int getMaxX() {
        return 0;
    }

    public static int getMinY() {
        return 0;
    }

    public static int getMaxY() {
        return 0;
    }

    public static void reset() {
    }

    public static void draw(Graphics graphics, int x, int y) {
    }
}
