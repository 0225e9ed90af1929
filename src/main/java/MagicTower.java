/*
 * A tower that deals the base hit, then slows the target if that hit left it alive, and draws its
 * shot from two images.
 */
import javax.microedition.lcdui.Graphics;

// The magician: a talisman that slows its target.
public final class MagicTower extends Tower {
    private static final int[][] STATS = {{64, 68, 72}, {14, 28, 44}, {12, 4}};

    public MagicTower(int type) {
        super(type);
    }

    protected int[][] stats() {
        return STATS;
    }

    protected void hit(int target, int second, int damage) {
        super.hit(target, second, damage);
        // Checked after the base hit, so an enemy killed by it is not slowed.
        if (GameData.enemyAlive[target]) {
            GameData.enemies[target].slow();
        }
    }

    // the spinning talisman, then its burst
    protected void drawShot(Graphics graphics, int x, int y, int frame) {
        // A negative frame means the shot is in flight: frame & 3 cycles the four talisman cells,
        // with -1 giving cell 3. Frame 0 and above step the burst cells.
        if (frame < 0) {
            drawCell(graphics, GameCanvas.fuImage, 16, 16, frame & 3, 0, x, y);
        } else {
            drawCell(graphics, GameCanvas.effect01Image, 32, 32, frame, 0, x, y);
        }
    }
}
