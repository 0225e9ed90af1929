import java.util.Random;

public final class RandomUtil {
    private static final Random random = new Random();

    // a random int from min to max, both included
    public static int nextInt(int min, int max) {
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }
}
