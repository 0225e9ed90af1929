import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text, frames and the battle's layers.
public final class TextRenderer {
    public static boolean messageShowing;
    public static boolean dialogShowing;
    public static int[] slotOrder = {0, 1, 2, 3, 4, 5};
    public static int[][] slotOffsets = {{-48, -32}, {0, -48}, {48, -32}, {-48, 16}, {0, 32}, {48, 16}};

    public static void drawString(Graphics graphics, String text, int x, int y, int anchor, int color) {
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color, int outline) {
    }

    public static void fillScreen(Graphics graphics, int color) {
    }

    public static void fillBand(Graphics graphics, int x, int y, int width, int height, int color) {
    }

    public static void drawSoftKeys(Graphics graphics, String left, String right, int color) {
    }

    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
    }

    public static void drawImageAnchored(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
    }

    public static void drawScrollBar(Graphics graphics, int x, int y, int height, int pages, int page) {
    }

    public static void drawDigits(Graphics graphics, int value, int x, int y, int imageIndex, int clipIndex, int anchor) {
    }

    public static void drawMenuFrame(Graphics graphics, boolean okKey, boolean backKey) {
    }

    public static void drawHelpFrame(Graphics graphics) {
    }

    public static void drawSelectionArrows(Graphics graphics, int x, int y, int width, int frame, boolean vertical) {
    }

    public static void drawMenuCursor(Graphics graphics, int x, int y, int slot) {
    }

    public static void drawGauge(Graphics graphics, int x, int y, int width, int value, boolean vertical) {
    }

    public static void drawMapObjects(Graphics graphics) {
    }

    public static void drawUi(Graphics graphics) {
    }

    public static void drawOverlay(Graphics graphics) {
    }

    public static void drawMessages(Graphics graphics) {
    }

    public static void resetMessages() {
    }

    public static void drawItemScreen(Graphics graphics) {
    }
}
