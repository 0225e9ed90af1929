import javax.microedition.lcdui.Graphics;

// The archer: long range, quick arrows.
public final class ArrowTower extends Tower {
    private static final int[][] STATS = {{72, 80, 88}, {9, 18, 30}, {8, 3}};

    public ArrowTower(int type) {
        super(type);
    }

    protected int[][] stats() {
        return STATS;
    }

    // the arrow, turned to where it flies (row 0 of the arrow image)
    protected void drawShot(Graphics graphics, int x, int y, int frame) {
        if (frame < 0) {
            drawCell(graphics, GameCanvas.arrowImage, 16, 16, direction(), 0, x, y);
        }
    }
}
