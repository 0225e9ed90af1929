public final class MeleeTower extends Tower {
    public MeleeTower(int type) {
        super(type);
    }
}
