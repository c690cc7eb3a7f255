package com.syvoto.ylafc.util;

import java.util.Random;

@ApiMarker
@Deprecated
public class RandomUtil
{

    /**
     * Any int value, negatives included.
     */
    public static int nextInt (Random rng)
    {
        return rng.nextInt();
    }

    /**
     * @return 0 for a bound of 0, otherwise a value in the range [0, bound)
     */
    public static int nextBounded (Random rng, int bound)
    {
        // A negative bound reaches Random.nextInt and throws IllegalArgumentException.
        return bound == 0 ? 0 : rng.nextInt(bound);
    }
}
