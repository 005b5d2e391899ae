package com.telvizo.math;

import java.util.Arrays;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.fitting.SimpleCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.log4j.Logger;

/**
 * Regressions over one data set: a straight line through paired values, or a mixture of
 * Gaussians fitted to the density histogram of a sample.
 * <p>
 * After a fit, getBest() holds the fitted parameters: {slope, intercept} after linear(), and
 * (mean, sd, weight) per component, in input order, after fitMultipleGaussians.
 */
public class ProgressiveRegression {

    private static final Logger logger = Logger.getLogger(ProgressiveRegression.class);

    /** Smallest sd a fitted component may have. */
    private static final double MIN_SD = 1e-6;
    private static final int MAX_ITERATIONS = 1000;
    private static final double SQRT_2PI = Math.sqrt(2.0 * Math.PI);

    private final double[] values;
    private final double[] x;
    private final double binWidth;
    private final double origin;
    private double[] best = new double[0];

    /**
     * For a Gaussian mixture fit over a histogram of the data.
     *
     * @param sortedData the sample, sorted ascending
     * @param binWidth width of the histogram bins
     * @param origin left edge of the first bin
     */
    public ProgressiveRegression(double[] sortedData, double binWidth, double origin) {
        this.values = sortedData;
        this.x = null;
        this.binWidth = binWidth;
        this.origin = origin;
    }

    /**
     * For a linear fit of y against x.
     *
     * @param y the responses
     * @param x the predictors, one per response
     */
    public ProgressiveRegression(double[] y, double[] x) {
        this.values = y;
        this.x = x;
        this.binWidth = Double.NaN;
        this.origin = Double.NaN;
    }

    /**
     * Ordinary least squares y = slope * x + intercept over the pairs where both values are
     * finite.
     *
     * @return {slope, intercept}
     * @throws IllegalArgumentException when x and y differ in length
     */
    public double[] linear() {
        if (x.length != values.length)
            throw new IllegalArgumentException("x has " + x.length + " values and y " + values.length);
        SimpleRegression regression = new SimpleRegression();
        for (int i = 0; i < x.length; i++) {
            if (Double.isFinite(x[i]) && Double.isFinite(values[i]))
                regression.addData(x[i], values[i]);
        }
        best = new double[] { regression.getSlope(), regression.getIntercept() };
        return best.clone();
    }

    /**
     * Fits f(v) = sum_j w_j * N(v; mean_j, sd_j) to the density histogram of the data (bins of
     * binWidth from origin, heights count / (n * binWidth)) by Levenberg-Marquardt least squares,
     * starting from the given parameters. When the data cannot give a histogram (fewer than 3
     * finite values or bins) or the fit fails, the start parameters are kept. Every sd is made
     * positive (at least 1e-6) and every weight non-negative.
     *
     * @param k number of components
     * @param means start means, one per component
     * @param sds start sds
     * @param weights start weights (mixture proportions)
     * @param verbose log the start and the fitted parameters
     * @return the parameters, laid out (mean, sd, weight) per component in input order
     */
    public double[] fitMultipleGaussians(int k, double[] means, double[] sds, double[] weights, boolean verbose) {
        double[] start = new double[3 * k];
        for (int j = 0; j < k; j++) {
            start[3 * j] = means[j];
            start[3 * j + 1] = sds[j];
            start[3 * j + 2] = weights[j];
        }
        best = constrain(start.clone());
        if (verbose)
            logger.info("Gaussian fit start " + Arrays.toString(start));

        double[] finite = Arrays.stream(values).filter(Double::isFinite).toArray();
        if (finite.length < 3 || !(binWidth > 0) || !Double.isFinite(origin))
            return best.clone();
        double max = Arrays.stream(finite).max().getAsDouble();
        double span = Math.floor((max - origin) / binWidth) + 1;
        if (!(span >= 3) || span > Integer.MAX_VALUE - 8)
            return best.clone();
        int bins = (int) span;
        long[] counts = new long[bins];
        long used = 0;
        for (double v : finite) {
            int b = (int) Math.floor((v - origin) / binWidth);
            if (b >= 0 && b < bins) {
                counts[b]++;
                used++;
            }
        }
        if (used < 3)
            return best.clone();

        WeightedObservedPoints points = new WeightedObservedPoints();
        for (int b = 0; b < bins; b++)
            points.add(origin + (b + 0.5) * binWidth, counts[b] / (used * binWidth));

        // A histogram cannot resolve a component narrower than a bin, so a start sd that is not
        // positive starts at the bin width.
        double[] guess = start.clone();
        for (int j = 0; j < k; j++) {
            if (!(Math.abs(guess[3 * j + 1]) > 0) || !Double.isFinite(guess[3 * j + 1]))
                guess[3 * j + 1] = binWidth;
        }
        try {
            double[] fit = SimpleCurveFitter.create(new GaussianMixture(k), guess)
                    .withMaxIterations(MAX_ITERATIONS)
                    .fit(points.toList());
            fit = constrain(fit);
            if (Arrays.stream(fit).allMatch(Double::isFinite))
                best = fit;
            else
                logger.debug("Gaussian fit gave non-finite parameters; the start parameters are kept");
        } catch (RuntimeException e) {
            logger.debug("Gaussian fit failed; the start parameters are kept: " + e.getMessage());
        }
        if (verbose)
            logger.info("Gaussian fit result " + Arrays.toString(best));
        return best.clone();
    }

    /**
     * @return a copy of the parameters of the last fit; empty before any fit
     */
    public double[] getBest() {
        return best.clone();
    }

    /** Positive sds (floored at MIN_SD) and non-negative weights, in place. */
    private static double[] constrain(double[] p) {
        for (int j = 0; j + 2 < p.length; j += 3) {
            p[j + 1] = Math.max(Math.abs(p[j + 1]), MIN_SD);
            p[j + 2] = Math.max(p[j + 2], 0.0);
        }
        return p;
    }

    /**
     * Sum of k weighted normal densities; parameters (mean, sd, weight) per component. The sd
     * enters through its absolute value.
     */
    private static final class GaussianMixture implements ParametricUnivariateFunction {

        private final int k;

        GaussianMixture(int k) {
            this.k = k;
        }

        @Override
        public double value(double v, double... p) {
            double sum = 0;
            for (int j = 0; j < k; j++) {
                double s = Math.abs(p[3 * j + 1]);
                double z = (v - p[3 * j]) / s;
                sum += p[3 * j + 2] * Math.exp(-0.5 * z * z) / (s * SQRT_2PI);
            }
            return sum;
        }

        @Override
        public double[] gradient(double v, double... p) {
            double[] g = new double[3 * k];
            for (int j = 0; j < k; j++) {
                double sd = p[3 * j + 1];
                double s = Math.abs(sd);
                double w = p[3 * j + 2];
                double d = v - p[3 * j];
                double z = d / s;
                double phi = Math.exp(-0.5 * z * z) / (s * SQRT_2PI);
                g[3 * j] = w * phi * d / (s * s);
                g[3 * j + 1] = Math.signum(sd) * w * phi * (z * z - 1.0) / s;
                g[3 * j + 2] = phi;
            }
            return g;
        }
    }
}
