package com.telvizo.math.stats;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Descriptive statistics over plain arrays.
 */
public final class Stats {

    private Stats() {
    }

    /**
     * Bias-corrected (n - 1) sample variance; one value gives 0 and none NaN.
     */
    public static double variance(double[] v) {
        return StatUtils.variance(v);
    }
}
