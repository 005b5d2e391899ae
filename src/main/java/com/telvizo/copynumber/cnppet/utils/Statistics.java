package com.telvizo.copynumber.cnppet.utils;

import org.apache.commons.math3.special.Erf;

/**
 * Distribution functions in the style of R.
 */
public final class Statistics {

    private Statistics() {
    }

    /**
     * Normal cumulative distribution P(X &lt;= x) for X ~ N(mean, sd^2), as R's pnorm.
     */
    public static double pnorm(double x, double mean, double sd) {
        return 0.5 * Erf.erfc(-(x - mean) / (sd * Math.sqrt(2.0)));
    }
}
