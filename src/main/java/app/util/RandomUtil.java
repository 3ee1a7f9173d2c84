/*
 * Shares one Random, seeded from the clock at class load, for game-wide random ints.
 */
package app.util;

import java.util.Random;

public final class RandomUtil {
    //注意有可能返回负数；不具加密性质
    private static long seed = System.currentTimeMillis();
    private static Random r = new Random(seed);

    public static int nextInt() {
        return r.nextInt();
    }

    public static int nextIntBelow(int below) {
        return Math.abs(r.nextInt()) % below;
    }
}
