import javax.microedition.lcdui.Image;

// An enemy's rules: health, rewards and speed by type.
public final class Enemy {
    // frames a magic hit keeps an enemy slowed
    private static final int SLOW_FRAMES = 40;
    // by type: health at wave 0, gold and score for a kill, pixels a frame
    private static final int[] HP = {14, 10, 36, 24, 10, 20, 48, 36, 120};
    private static final int[] GOLD = {12, 12, 16, 14, 10, 16, 20, 20, 60};
    private static final int[] SCORE = {10, 10, 20, 15, 10, 20, 30, 30, 100};
    private static final int[] SPEED = {2, 3, 1, 2, 2, 4, 2, 3, 1};

    // drawn at the feet of slowed enemies
    public static Image slowImage;
    public static boolean itemScreenActive;
    public static int selectedSlot;
    public static int slotCount;
    public int type;
    public int baseHp;
    public int goldReward;
    public int scoreReward;
    public boolean slowed;
    // frames the enemy has been slowed
    private int slowTime;

    public Enemy(int type) {
        this.type = type;
        baseHp = HP[type];
        goldReward = GOLD[type];
        scoreReward = SCORE[type];
    }

    public int getSpeed() {
        if (slowed) {
            return Math.max(1, SPEED[type] / 2);
        }
        return SPEED[type];
    }

    // slows the enemy for a fresh count of frames
    void slow() {
        slowed = true;
        slowTime = 0;
    }

    // wears the slow off the enemies, one battle frame at a time
    public static void updateAnimations() {
        if (GameData.battlePaused) {
            return;
        }
        for (int i = 0; i < GameData.enemies.length; ++i) {
            Enemy enemy = GameData.enemies[i];
            if (enemy != null && enemy.slowed && ++enemy.slowTime >= SLOW_FRAMES) {
                enemy.slowed = false;
                enemy.slowTime = 0;
            }
        }
    }

    public static void loadImages() {
        slowImage = GameData.loadImage("/o/shuiquan");
    }

    // empties the enemy slots and starts the level at its first wave
    public static void initSprites() {
        for (int i = 0; i < GameData.enemies.length; ++i) {
            GameData.enemyAlive[i] = false;
            GameData.enemyMoving[i] = false;
            GameData.enemyHit[i] = false;
            GameData.enemies[i] = null;
        }
        GameData.currentWave = 0;
        GameData.enemyCount = 0;
    }

    public static void update() {
    }

    public static void startIntro() {
    }

    public static void selectSlot(int slot) {
    }

    public static void closeItemScreen() {
    }
}
