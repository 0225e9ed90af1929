/*
 * Draws one animated sprite: a shared image cut into frameWidth by frameHeight cells, with one row
 * per action, plus a world position and path fields that callers use. draw clips to one cell and
 * shifts the image under the clip, then advances the frame, looping or stopping by the sign of
 * that action's frame count. copy makes a new sprite that shares the same image and frameCounts
 * array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animated sprite: frames cut from one image, one row of frames per action.
public final class Sprite {
    /**
     * setX casts to short, so only the low 16 bits of the new x are kept.
     */
    public short x;
    public int y;
    public int frame;
    public byte action;
    public int type;
    public int pathIndex;
    public int nextPathIndex;
    public int horizontalDir;
    public int verticalDir;

    private Image image;
    private int frameWidth;
    private int frameHeight;
    // frames of each action: positive loops, negative plays once
    private int[] frameCounts;

    public Sprite(Image image, int frameWidth, int frameHeight, int[] frameCounts) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameCounts = frameCounts;
    }

    public static Sprite copy(Sprite sprite) {
        Sprite result = new Sprite(sprite.image, sprite.frameWidth, sprite.frameHeight, sprite.frameCounts);
        result.x = sprite.x;
        result.y = sprite.y;
        result.frame = sprite.frame;
        result.action = sprite.action;
        result.type = sprite.type;
        result.pathIndex = sprite.pathIndex;
        result.nextPathIndex = sprite.nextPathIndex;
        result.horizontalDir = sprite.horizontalDir;
        result.verticalDir = sprite.verticalDir;
        return result;
    }

    /**
     * Changing the action always restarts at frame 0.
     */
    public void setAction(byte newAction) {
        action = newAction;
        frame = 0;
    }

    public void setX(int newX) {
        x = (short) newX;
    }

    public void setY(int newY) {
        y = newY;
    }

    public int getFrameCount() {
        return Math.abs(frameCounts[action]);
    }

    // draws the frame with its bottom centre at the world position, then steps the frame
    public void draw(Graphics graphics) {
        int count = getFrameCount();
        // A play-once action stops with frame equal to the count, and the last cell is shown from
        // then on.
        int shown = frame < count ? frame : count - 1;
        int left = x - Camera.getX() - frameWidth / 2;
        int top = y - Camera.getY() - frameHeight;
        graphics.setClip(left, top, frameWidth, frameHeight);
        // Moves the image so that cell (shown, action) falls inside the clip; anchor 20 is TOP |
        // LEFT.
        graphics.drawImage(image, left - shown * frameWidth, top - action * frameHeight, 20);
        // For a count of -6, frame runs from 0 to 6 and stays at 6 (drawn as cell 5). Callers
        // detect the end with frame >= getFrameCount().
        if (frameCounts[action] > 0) {
            frame = (frame + 1) % count;
        } else if (frame < count) {
            ++frame;
        }
    }

    public void place(int newX, int newY, byte newAction) {
        setX(newX);
        setY(newY);
        setAction(newAction);
    }
}
