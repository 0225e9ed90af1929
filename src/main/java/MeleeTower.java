import javax.microedition.lcdui.Graphics;

// The sword soldier (Dao Binh): short range, strikes at once.
public final class MeleeTower extends Tower {
    private static final int[][] STATS = {{40, 44, 48}, {12, 24, 40}, {8, 0}};

    public MeleeTower(int type) {
        super(type);
    }

    protected int[][] stats() {
        return STATS;
    }

    // the slash over the target
    protected void drawShot(Graphics graphics, int x, int y, int frame) {
        drawCell(graphics, GameCanvas.effect48Image, 48, 48, frame, 0, x, y);
    }
}
