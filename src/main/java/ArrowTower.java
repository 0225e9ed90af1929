public final class ArrowTower extends Tower {
    public ArrowTower(int type) {
        super(type);
    }
}
