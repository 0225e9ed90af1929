public final class MagicTower extends Tower {
    public MagicTower(int type) {
        super(type);
    }
}
