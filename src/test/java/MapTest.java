/*
 * Loads each of the 16 maps through Camera directly, with no battle, and checks its scrolling and
 * both routes against its tiles. A route is a list of tile indices; each pair of neighbours must
 * share a row or column, with road on every tile between them.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class MapTest {
    @Test
    public void everyMapScrollsAndItsRoutesRunOnRoadFromAnEdgeToTheCastleOneAxisAStep() {
        Phone.toMainMenu();
        for (int level = 0; level < 16; ++level) {
            GameCanvas.levelId = (byte) level;
            Camera.loadMap();
            String map = "level " + level;
            assertTrue(map + " scrolls", Camera.getMaxX() > 0 || Camera.getMaxY() > 0);
            // One-route maps share a single array, so hasPathA must be true exactly when pathA and
            // pathB are different arrays.
            assertTrue(map, Camera.mainPath == Camera.pathA && Camera.hasPathA == (Camera.pathA != Camera.pathB));
            int columns = Camera.getColumns();
            // Rows are the map height over a 16-pixel tile.
            int rows = Camera.getHeight() / 16;
            for (int[] route : new int[][]{Camera.pathA, Camera.pathB}) {
                // An index is row * columns + column; with 20 columns, tile 45 is row 2, column 5.
                int column = route[0] % columns;
                int row = route[0] / columns;
                // On the right and bottom, the edge is the second-to-last column or row.
                assertTrue(map + " starts at an edge", column == 0 || row == 0 || column == columns - 2 || row == rows - 2);
                for (int i = 1; i < route.length; ++i) {
                    int from = route[i - 1];
                    int to = route[i];
                    boolean across = from / columns == to / columns;
                    assertTrue(map + " steps along one axis", across || from % columns == to % columns);
                    // The step is ±1 along a row and ±columns down a column; for example, 41 to 45
                    // with 20 columns checks tiles 41 to 44, so the end tile is checked only as
                    // the next step's start.
                    int step = across ? (to > from ? 1 : -1) : (to > from ? columns : -columns);
                    for (int tile = from; tile != to; tile += step) {
                        assertNotEquals(map + " road at " + tile, 0, Camera.getTile(tile));
                    }
                }
                // The last point must be tile 3, the castle.
                assertEquals(map + " ends at the castle", 3, Camera.getTile(route[route.length - 1]));
            }
        }
    }
}
