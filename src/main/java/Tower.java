import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A tower on the map: its kind, level and attack.
// Each kind gives its numbers and draws its shot; the kinds that do more than hurt their target add to hit.
public abstract class Tower {
    // frames the impact of a shot stays on screen
    private static final int IMPACT_FRAMES = 4;
    // how high above the ground a shot flies
    protected static final int SHOT_HEIGHT = 16;

    public int type;
    public int level;
    public int maxLevel = 3;
    public boolean selected;
    public boolean selling;
    public boolean upgrading;
    public int range;

    // the tower's feet on the map
    private int towerX;
    private int towerY;
    // frames until the next shot
    private int cooldown;
    // the shot under way: its frame (-1: none), its targets, where it left from and where it goes
    private int shotFrame = -1;
    private int shotTarget;
    private int shotSecond;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    // the shot's place on the ground
    protected int shotX;
    protected int shotY;

    public Tower(int type) {
        this.type = type;
        range = stats()[0][0];
    }

    // range by level, damage by level, then the frames between shots and the frames a shot flies
    protected abstract int[][] stats();

    // draws the shot centred on (x, y) on screen: in flight while frame is negative
    // (it strikes in -frame frames), then impact frames 0 to 3
    protected abstract void drawShot(Graphics graphics, int x, int y, int frame);

    // true for the kinds that hurt the second enemy in range too
    protected boolean hitsTwo() {
        return false;
    }

    // the shot strikes: hurts its target, and the second one for the kinds that hit two
    protected void hit(int target, int second, int damage) {
        hurt(target, damage);
        if (hitsTwo()) {
            hurt(second, damage);
        }
    }

    protected static void hurt(int enemy, int damage) {
        if (enemy >= 0 && GameData.enemyAlive[enemy]) {
            GameData.enemyHp[enemy] -= damage;
            GameData.enemyHit[enemy] = true;
        }
    }

    public void update(Sprite sprite, int targetX, int targetY, int target, int second, boolean attacking) {
        towerX = sprite.x;
        towerY = sprite.y;
        if (selling) {
            sell();
            return;
        }
        if (upgrading) {
            upgrade();
            return;
        }
        if (!attacking) {
            setAction(sprite, 0);
            return;
        }
        if (GameData.battlePaused) {
            return;
        }
        int[][] stats = stats();
        int flight = stats[2][1];
        if (shotFrame >= 0) {
            ++shotFrame;
            if (shotFrame >= flight + IMPACT_FRAMES) {
                shotFrame = -1;
            } else if (shotFrame <= flight) {
                track(flight);
            }
        }
        if (cooldown > 0) {
            --cooldown;
        }
        setAction(sprite, target < 0 ? 0 : 1);
        if (target >= 0 && cooldown == 0 && (shotFrame < 0 || shotFrame >= flight)) {
            cooldown = stats[2][0];
            shotFrame = 0;
            shotTarget = target;
            shotSecond = second;
            startX = towerX;
            startY = towerY;
            endX = targetX;
            endY = targetY;
            track(flight);
        }
    }

    public void draw(Graphics graphics) {
        if (shotFrame >= 0) {
            drawShot(graphics, shotX - Camera.getX(), shotY - SHOT_HEIGHT - Camera.getY(), shotFrame - stats()[2][1]);
        }
        if (selected) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0xffffff);
            graphics.drawArc(towerX - range - Camera.getX(), towerY - 16 - range - Camera.getY(), range * 2, range * 2, 0, 360);
        }
    }

    // the one of eight directions the shot flies in: 0 east, then clockwise
    protected int direction() {
        int dx = endX - startX;
        int dy = endY - startY;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ay * 5 < ax * 2) {
            return dx < 0 ? 4 : 0;
        }
        if (ax * 5 < ay * 2) {
            return dy < 0 ? 6 : 2;
        }
        if (dx < 0) {
            return dy < 0 ? 5 : 3;
        }
        return dy < 0 ? 7 : 1;
    }

    // draws cell (column, row) of an image cut into cells of width by height, centred on (x, y)
    protected static void drawCell(Graphics graphics, Image image, int width, int height, int column, int row, int x, int y) {
        int left = x - width / 2;
        int top = y - height / 2;
        graphics.setClip(left, top, width, height);
        graphics.drawImage(image, left - column * width, top - row * height, 20);
    }

    // moves the shot after its target while that lives, and strikes when it arrives
    private void track(int flight) {
        if (GameData.enemyAlive[shotTarget]) {
            endX = GameData.enemySprites[shotTarget].x;
            endY = GameData.enemySprites[shotTarget].y;
        }
        if (shotFrame < flight) {
            shotX = startX + (endX - startX) * shotFrame / flight;
            shotY = startY + (endY - startY) * shotFrame / flight;
        } else {
            shotX = endX;
            shotY = endY;
            hit(shotTarget, shotSecond, stats()[1][level]);
        }
    }

    private static void setAction(Sprite sprite, int action) {
        if (sprite.action != action) {
            sprite.setAction((byte) action);
        }
    }

    // the tower's slot in GameData
    private int slot() {
        int i = 0;
        while (GameData.towers[i] != this) {
            ++i;
        }
        return i;
    }

    // gives back half of what was spent on the tower and frees its slot
    private void sell() {
        int spent = 0;
        for (int lv = 0; lv <= level; ++lv) {
            spent += Balance.towerCosts[type + lv];
        }
        GameData.addGold(spent / 2);
        GameData.towerActive[slot()] = false;
        selling = false;
    }

    // the canvas has already taken the price
    private void upgrade() {
        if (level < maxLevel - 1) {
            ++level;
            range = stats()[0][level];
            GameData.towerSprites[slot()] = Sprite.copy(GameData.spriteTemplates[GameData.towerTemplateOffset + type + level]);
        }
        upgrading = false;
    }
}
