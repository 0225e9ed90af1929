import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The catapult: a slow stone that also hurts the enemies around its target.
public final class SiegeTower extends Tower {
    private static final int[][] STATS = {{88, 96, 104}, {30, 56, 90}, {24, 8}};
    // how far from where the stone lands it hurts
    private static final int SPLASH = 32;
    // how high the stone rises over its flight
    private static final int ARC = 24;

    public SiegeTower(int type) {
        super(type);
    }

    protected int[][] stats() {
        return STATS;
    }

    protected void hit(int target, int second, int damage) {
        super.hit(target, second, damage);
        for (int i = 0; i < GameData.enemySprites.length; ++i) {
            if (i != target && GameData.enemyMoving[i] && GameData.enemyAlive[i]) {
                int dx = GameData.enemySprites[i].x - shotX;
                int dy = GameData.enemySprites[i].y - shotY;
                if (dx * dx + dy * dy <= SPLASH * SPLASH) {
                    hurt(i, damage);
                }
            }
        }
    }

    // the stone on its arc over its shadow (the top level throws the bigger stone), then the blast
    protected void drawShot(Graphics graphics, int x, int y, int frame) {
        if (frame < 0) {
            int flight = STATS[2][1];
            int flown = flight + frame;
            int rise = 4 * ARC * flown * (flight - flown) / (flight * flight);
            drawImage(graphics, GameCanvas.shadowImage, x, y + SHOT_HEIGHT);
            drawImage(graphics, level == maxLevel - 1 ? GameCanvas.shellImage2 : GameCanvas.shellImage, x, y - rise);
        } else {
            drawCell(graphics, GameCanvas.effect64Image, 64, 64, frame, 0, x, y);
        }
    }

    private static void drawImage(Graphics graphics, Image image, int x, int y) {
        drawCell(graphics, image, image.getWidth(), image.getHeight(), 0, 0, x, y);
    }
}
