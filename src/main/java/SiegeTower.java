public final class SiegeTower extends Tower {
    public SiegeTower(int type) {
        super(type);
    }
}
