package com.telvizo.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.special.Erf;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * Small numeric helpers shared by the segmenters, locators and assigners.
 */
public final class Utils {

    private static final double LN2 = Math.log(2.0);
    private static final double SQRT_2PI = Math.sqrt(2.0 * Math.PI);
    /** 4*erfinv(0.5): the IQR of the differences of iid normal values in units of their sd. */
    private static final double DIFF_IQR_TO_SD = 4.0 * Erf.erfInv(0.5);

    private Utils() {
    }

    /**
     * Chromosome number of a name: an optional leading "chr" (any case) is dropped, digits give
     * the number, X gives 23, Y 24 and M/MT 25. Any other name gives -1.
     */
    public static int ChrAsInt(String chr) {
        if (chr == null)
            return -1;
        String c = chr.trim();
        if (c.length() >= 3 && c.substring(0, 3).equalsIgnoreCase("chr"))
            c = c.substring(3).trim();
        if (c.equalsIgnoreCase("X"))
            return 23;
        if (c.equalsIgnoreCase("Y"))
            return 24;
        if (c.equalsIgnoreCase("M") || c.equalsIgnoreCase("MT"))
            return 25;
        if (c.isEmpty() || c.length() > 9)
            return -1;
        for (int i = 0; i < c.length(); i++) {
            if (!Character.isDigit(c.charAt(i)))
                return -1;
        }
        return Integer.parseInt(c);
    }

    /**
     * Median of the non-NaN values; an even count gives the mean of the two middle values and
     * no values give NaN.
     */
    public static float calcMedian(List<Float> v) {
        float[] a = new float[v.size()];
        int n = 0;
        for (Float f : v) {
            if (f != null && !Float.isNaN(f))
                a[n++] = f;
        }
        if (n == 0)
            return Float.NaN;
        Arrays.sort(a, 0, n);
        if (n % 2 == 1)
            return a[n / 2];
        return (float) (((double) a[n / 2 - 1] + (double) a[n / 2]) / 2.0);
    }

    /**
     * R's c(first, x): a new array holding first followed by the values of x.
     */
    public static float[] cint(float[] x, int first) {
        float[] out = new float[x.length + 1];
        out[0] = first;
        System.arraycopy(x, 0, out, 1, x.length);
        return out;
    }

    /**
     * R's diff: d[i] = x[i + lag] - x[i], of length max(0, n - lag).
     */
    public static float[] diff(float[] x, int lag) {
        int n = Math.max(0, x.length - lag);
        float[] d = new float[n];
        for (int i = 0; i < n; i++)
            d[i] = x[i + lag] - x[i];
        return d;
    }

    /**
     * Indices, ascending, of the values whose magnitude exceeds tol.
     */
    public static Integer[] whichnotzero(float[] x, float tol) {
        return IntStream.range(0, x.length).filter(i -> Math.abs(x[i]) > tol).boxed().toArray(Integer[]::new);
    }

    /**
     * Normal density with the given mean and sd at every element of x, in a new array.
     */
    public static double[] dnorm(double[] x, double mean, double sd) {
        double[] out = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            double z = (x[i] - mean) / sd;
            out[i] = Math.exp(-0.5 * z * z) / (sd * SQRT_2PI);
        }
        return out;
    }

    /**
     * A new array holding v[i] * s.
     */
    public static double[] scalarMultiply(double[] v, float s) {
        double[] out = new double[v.length];
        for (int i = 0; i < v.length; i++)
            out[i] = v[i] * s;
        return out;
    }

    /**
     * Base 2 logarithm; 0 gives -Infinity and negative values NaN.
     */
    public static double log2(double x) {
        return Math.log(x) / LN2;
    }

    /**
     * R's signif: x rounded to the given number of significant digits. 0, NaN and infinities are
     * returned as they are.
     */
    public static double signif(double x, int digits) {
        if (x == 0 || !Double.isFinite(x))
            return x;
        return BigDecimal.valueOf(x).round(new MathContext(digits, RoundingMode.HALF_EVEN)).doubleValue();
    }

    public static double square(double x) {
        return x * x;
    }

    /**
     * Robust per-probe noise of a log ratio profile: the interquartile range of the first
     * differences of the finite values divided by 4*erfinv(0.5), which is the sd for normal
     * noise. Fewer than 3 finite values give NaN.
     */
    public static double noise(double[] lr) {
        double[] v = Arrays.stream(lr).filter(Double::isFinite).toArray();
        if (v.length < 3)
            return Double.NaN;
        double[] d = new double[v.length - 1];
        for (int i = 0; i < d.length; i++)
            d[i] = v[i + 1] - v[i];
        Percentile p = new Percentile().withEstimationType(Percentile.EstimationType.R_7);
        p.setData(d);
        return (p.evaluate(75.0) - p.evaluate(25.0)) / DIFF_IQR_TO_SD;
    }
}
