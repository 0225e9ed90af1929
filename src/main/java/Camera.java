/*
 * Holds the current level's tile map, the scroll position of the 320×240 view over it and the
 * enemy routes, all as shared static state. loadMap must run before any getter or draw call. It
 * parses the level's number file into the tile array and the routes, loads the tile strip once and
 * puts the view back at the origin. Routes are arrays of tile indices, and the two route flags are
 * set only when the level has exactly two routes. draw copies each visible 16-px tile out of one
 * horizontal image strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The level's map, the view over it and the enemies' routes.
public final class Camera {
    /**
     * First route; enemies walk it whenever the level does not have exactly two routes.
     */
    public static int[] mainPath;
    public static int[] pathA;
    public static int[] pathB;
    public static boolean hasPathA;
    public static boolean hasPathB;
    public static boolean moved;

    private static Image tileImage;
    // tile kinds: 0 grass, 1 road, 2 obstacle, 3 castle ground
    private static int[] tiles;
    private static int columns;
    private static int rows;
    private static int viewX;
    private static int viewY;

    // map text: columns, rows, the tile kinds, the route count, then each route's length and tile indices
    public static void loadMap() {
        int[] data = GameData.readNumbers("/map/" + GameCanvas.levelId + ".txt");
        columns = data[0];
        rows = data[1];
        tiles = new int[columns * rows];
        System.arraycopy(data, 2, tiles, 0, tiles.length);
        int pos = 2 + tiles.length;
        // Example: after the tiles come 2, 3, 10, 11, 12, 2, 5, 6. That gives two routes, {10, 11,
        // 12} and {5, 6}.
        int routeCount = data[pos++];
        int[][] routes = new int[routeCount][];
        for (int i = 0; i < routeCount; ++i) {
            routes[i] = new int[data[pos++]];
            System.arraycopy(data, pos, routes[i], 0, routes[i].length);
            pos += routes[i].length;
        }
        mainPath = routes[0];
        pathA = routes[0];
        // With a single route, mainPath, pathA and pathB all refer to the same array.
        pathB = routes[routeCount - 1];
        hasPathA = routeCount == 2;
        hasPathB = routeCount == 2;
        // The strip is loaded on the first level only and kept for later levels.
        if (tileImage == null) {
            tileImage = GameData.loadImage("/map/tiles");
        }
        reset();
    }

    public static int getTile(int index) {
        return tiles[index];
    }

    public static int getColumns() {
        return columns;
    }

    public static int getTileSize() {
        return 16;
    }

    public static int getWidth() {
        return columns * 16;
    }

    public static int getHeight() {
        return rows * 16;
    }

    public static int getX() {
        return viewX;
    }

    public static void setX(int x) {
        viewX = x;
    }

    public static int getY() {
        return viewY;
    }

    public static void setY(int y) {
        viewY = y;
    }

    public static int getMinX() {
        return 0;
    }

    public static int getMaxX() {
        // Largest view x for a 320-px screen. A 40-column map is 640 px wide, so the view can
        // reach 320; a map narrower than the screen gives a negative value.
        return getWidth() - 320;
    }

    public static int getMinY() {
        return 0;
    }

    public static int getMaxY() {
        return getHeight() - 240;
    }

    public static void reset() {
        viewX = 0;
        viewY = 0;
    }

    // fills the screen with the tiles of the view whose top-left is (x, y)
    public static void draw(Graphics graphics, int x, int y) {
        // The last tile column touching the right screen edge, kept inside the map. At x = 20 the
        // columns run from 1 to 339 / 16 = 21.
        int lastColumn = Math.min((x + 319) / 16, columns - 1);
        int lastRow = Math.min((y + 239) / 16, rows - 1);
        for (int row = y / 16; row <= lastRow; ++row) {
            for (int column = x / 16; column <= lastColumn; ++column) {
                int left = column * 16 - x;
                int top = row * 16 - y;
                graphics.setClip(left, top, 16, 16);
                // Tile kind k sits at k × 16 in the strip. Shifting the strip left by that amount
                // under a one-tile clip shows just that tile; anchor 20 is top-left.
                graphics.drawImage(tileImage, left - tiles[row * columns + column] * 16, top, 20);
            }
        }
    }
}
