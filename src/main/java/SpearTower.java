public final class SpearTower extends Tower {
    public SpearTower(int type) {
        super(type);
    }
}
