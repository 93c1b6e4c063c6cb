/*
 * Draws random bits from one shared static generator.
 */
import java.util.Random;

public final class RandomBit {

    private static Random random = new Random();
    
    // returns 0 or 1 at random
    static final int nextBit(int bound) {
        // The remainder is -1, 0 or 1, and abs turns -1 into 1.
        return Math.abs(random.nextInt() % 2);
    }
}
