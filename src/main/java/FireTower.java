import javax.microedition.lcdui.Graphics;

// The fire soldier (Hoa Binh): wide range, strong fire on two enemies.
public final class FireTower extends Tower {
    private static final int[][] STATS = {{96, 104, 112}, {26, 48, 76}, {10, 4}};

    public FireTower(int type) {
        super(type);
    }

    protected int[][] stats() {
        return STATS;
    }

    protected boolean hitsTwo() {
        return true;
    }

    // the flickering fireball, then its blast
    protected void drawShot(Graphics graphics, int x, int y, int frame) {
        if (frame < 0) {
            drawCell(graphics, GameCanvas.hotImage, 16, 16, frame & 3, 0, x, y);
        } else {
            drawCell(graphics, GameCanvas.effect80Image, 40, 40, frame, 0, x, y);
        }
    }
}
