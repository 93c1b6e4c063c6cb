import java.util.Random;

public final class RandomUtil
{

    public RandomUtil()
    {
    }

    // always returns 0 or 1; the argument is not used
    static final int nextBit(int bound)
    {
        return Math.abs(random.nextInt() % 2);
    }

    private static Random random = new Random();

}
