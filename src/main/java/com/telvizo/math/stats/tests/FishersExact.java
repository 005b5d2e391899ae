package com.telvizo.math.stats.tests;

import org.apache.commons.math3.distribution.HypergeometricDistribution;

/**
 * Fisher's exact test on 2x2 tables of counts.
 */
public class FishersExact {

    /** Relative tolerance when comparing table probabilities with the observed one. */
    private static final double REL_TOLERANCE = 1e-7;

    /**
     * @param maxSize the table total (a + b + c + d) the callers pass; not needed by the test
     */
    public FishersExact(int maxSize) {
    }

    /**
     * Two-sided p-value of Fisher's exact test for the table [[a, b], [c, d]]: the summed
     * probability of every table with the same margins that is no more likely than the observed
     * one. An all-zero table gives 1; a negative cell gives NaN.
     */
    public double getP(int a, int b, int c, int d) {
        if (a < 0 || b < 0 || c < 0 || d < 0)
            return Double.NaN;
        long total = (long) a + b + c + d;
        if (total == 0)
            return 1.0;
        int n = (int) total;
        int row1 = a + b;
        int col1 = a + c;
        // No random generator is needed: only the probabilities are used.
        HypergeometricDistribution h = new HypergeometricDistribution(null, n, row1, col1);
        double observed = h.probability(a);
        double limit = observed * (1.0 + REL_TOLERANCE);
        double p = 0.0;
        for (int x = h.getSupportLowerBound(); x <= h.getSupportUpperBound(); x++) {
            double px = h.probability(x);
            if (px <= limit)
                p += px;
        }
        return Math.min(1.0, p);
    }
}
