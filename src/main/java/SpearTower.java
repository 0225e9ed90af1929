import javax.microedition.lcdui.Graphics;

// The spear soldier: the spear pierces two enemies.
public final class SpearTower extends Tower {
    private static final int[][] STATS = {{56, 60, 64}, {14, 26, 42}, {12, 3}};

    public SpearTower(int type) {
        super(type);
    }

    protected int[][] stats() {
        return STATS;
    }

    protected boolean hitsTwo() {
        return true;
    }

    // the spear, turned to where it flies (row 1 of the arrow image)
    protected void drawShot(Graphics graphics, int x, int y, int frame) {
        if (frame < 0) {
            drawCell(graphics, GameCanvas.arrowImage, 16, 16, direction(), 1, x, y);
        }
    }
}
