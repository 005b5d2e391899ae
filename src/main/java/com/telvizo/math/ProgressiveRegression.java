package com.telvizo.math;

import java.util.Arrays;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.log4j.Logger;

/**
 * Regressions over one data set: a straight line through paired values, or a mixture of
 * Gaussians fitted to the histogram of a sample.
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
     * Fits the mixture sum_j w_j * N(v; mean_j, sd_j) to the histogram of the data (bins of
     * binWidth from origin, each value standing at its bin's centre) by maximum likelihood, with
     * expectation-maximisation started from the given parameters. Each component is moved only by
     * the share of each bin that it explains, so it keeps the role the caller starts it in (loss,
     * diploid, gain). When the data cannot
     * give a histogram (fewer than 3 finite values or bins) or the fit is not finite, the start
     * parameters are kept. Every sd is made positive (at least 1e-6) and every weight
     * non-negative.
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

        // A histogram cannot resolve a component narrower than a bin, so a start sd that is not
        // positive starts at the bin width, and each variance keeps the spread of a bin,
        // binWidth^2 / 12.
        double[] fit = best.clone();
        for (int j = 0; j < k; j++) {
            if (!(Math.abs(start[3 * j + 1]) > 0) || !Double.isFinite(start[3 * j + 1]))
                fit[3 * j + 1] = binWidth;
        }
        double binVariance = binWidth * binWidth / 12.0;
        double[] resp = new double[k];
        double previous = Double.NEGATIVE_INFINITY;
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            double[] sumR = new double[k];
            double[] sumRV = new double[k];
            double[] sumRV2 = new double[k];
            double logLikelihood = 0;
            for (int b = 0; b < bins; b++) {
                if (counts[b] == 0)
                    continue;
                double v = origin + (b + 0.5) * binWidth;
                double total = 0;
                for (int j = 0; j < k; j++) {
                    double s = Math.abs(fit[3 * j + 1]);
                    double z = (v - fit[3 * j]) / s;
                    resp[j] = fit[3 * j + 2] * Math.exp(-0.5 * z * z) / (s * SQRT_2PI);
                    total += resp[j];
                }
                if (!(total > 0))
                    continue;
                logLikelihood += counts[b] * Math.log(total);
                for (int j = 0; j < k; j++) {
                    double r = counts[b] * resp[j] / total;
                    sumR[j] += r;
                    sumRV[j] += r * v;
                    sumRV2[j] += r * v * v;
                }
            }
            for (int j = 0; j < k; j++) {
                if (!(sumR[j] > 0))
                    continue;
                double mean = sumRV[j] / sumR[j];
                fit[3 * j] = mean;
                fit[3 * j + 1] = Math.sqrt(Math.max(sumRV2[j] / sumR[j] - mean * mean, 0) + binVariance);
                fit[3 * j + 2] = sumR[j] / used;
            }
            if (logLikelihood - previous <= 1e-9 * Math.abs(logLikelihood))
                break;
            previous = logLikelihood;
        }
        fit = constrain(fit);
        if (Arrays.stream(fit).allMatch(Double::isFinite))
            best = fit;
        else
            logger.debug("Gaussian fit gave non-finite parameters; the start parameters are kept");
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
}
