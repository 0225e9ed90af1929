import javax.microedition.lcdui.Graphics;

// A tower on the map: its kind, level and attack.
public class Tower {
    public int type;
    public int level;
    public int maxLevel = 3;
    public boolean selected;
    public boolean selling;
    public boolean upgrading;
    public int range;

    public Tower(int type) {
        this.type = type;
    }

    public void update(Sprite sprite, int targetX, int targetY, int target, int second, boolean attacking) {
    }

    public void draw(Graphics graphics) {
    }
}
