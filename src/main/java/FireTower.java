public final class FireTower extends Tower {
    public FireTower(int type) {
        super(type);
    }
}
