// An enemy's rules: health, rewards and speed by type.
public final class Enemy {
    public static boolean itemScreenActive;
    public static int selectedSlot;
    public static int slotCount;
    public int type;
    public int baseHp;
    public int goldReward;
    public int scoreReward;
    public boolean slowed;

    public Enemy(int type) {
        this.type = type;
    }

    public int getSpeed() {
        return 1;
    }

    public static void updateAnimations() {
    }

    public static void loadImages() {
    }

    public static void initSprites() {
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
