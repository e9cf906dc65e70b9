import java.util.Random;

public final class AppUtil {
    private static Random random = new Random();

    // A whole number from min to max, both included
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    // Called once a frame while the main menu shows, so that each deal depends on the time spent there
    public static void tick() {
        random.nextInt();
    }
}
