package app.facade;

import java.security.SecureRandom;
import java.util.Random;

/** The facades' random source, set up once in the main process. */
public class RandomUtils {
    private static Random random;

    public static void initialize() {
        random = new SecureRandom();
    }
}
