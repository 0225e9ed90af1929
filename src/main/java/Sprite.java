import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animated sprite: frames cut from one image, one row of frames per action.
public final class Sprite {
    public short x;
    public int y;
    public int frame;
    public byte action;
    public int type;
    public int pathIndex;
    public int nextPathIndex;
    public int horizontalDir;
    public int verticalDir;

    public Sprite(Image image, int frameWidth, int frameHeight, int[] frameCounts) {
    }

    public static Sprite copy(Sprite sprite) {
        return null;
    }

    public void setAction(byte newAction) {
    }

    public void setX(int newX) {
    }

    public void setY(int newY) {
    }

    public int getFrameCount() {
        return 0;
    }

    public void draw(Graphics graphics) {
    }

    public void place(int newX, int newY, byte newAction) {
    }
}
