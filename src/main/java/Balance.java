// The battle's numbers: waves, tower costs, castle damage and the victory star factors.
public final class Balance {
    // waves[level][wave][enemyType]: how many enemies of each of the 9 types a wave brings
    public static final int[][][] waves = new int[16][1][9];
    // three levels for each of the six tower types, indexed type + level
    public static final int[] towerCosts = new int[18];
    // castle points an enemy of each type takes when it reaches the castle
    public static final int[] enemyDamage = new int[9];
    // costs[1] scales the castle points needed for the second victory star
    public static final float[] costs = {1.0f, 0.5f};
}
