import javax.microedition.lcdui.Graphics;

// The menus' animated backdrop: falling petals, the even ones far and the odd ones near.
public final class Hud {
    private static int[] petalX;
    private static int[] petalY;
    private static int[] drift;
    private static int petalCount;

    public static void start(int count) {
        petalX = new int[count];
        petalY = new int[count];
        drift = new int[count];
        for (int i = 0; i < count; ++i) {
            petalX[i] = RandomUtil.nextInt(0, 319);
            petalY[i] = RandomUtil.nextInt(0, 239);
            drift[i] = RandomUtil.nextInt(-1, 1);
        }
        petalCount = count;
    }

    public static void stop() {
        petalCount = 0;
    }

    public static void draw(Graphics graphics) {
        drawLayer(graphics, 1, 0xF6B6C6);
    }

    public static void drawBackground(Graphics graphics) {
        drawLayer(graphics, 0, 0xB46A7E);
    }

    // moves and draws every other petal from first; near petals are bigger and fall faster
    private static void drawLayer(Graphics graphics, int first, int color) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(color);
        for (int i = first; i < petalCount; i += 2) {
            petalY[i] += 1 + first;
            if ((petalY[i] >> first & 3) == 0) {
                petalX[i] += drift[i];
            }
            if (petalY[i] > 240) {
                petalY[i] = -3;
                petalX[i] = RandomUtil.nextInt(0, 319);
            }
            graphics.fillRect(petalX[i], petalY[i], 2 + first, 2 + first);
        }
    }
}
