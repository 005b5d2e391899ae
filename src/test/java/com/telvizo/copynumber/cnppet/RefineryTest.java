package com.telvizo.copynumber.cnppet;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import com.telvizo.copynumber.entities.StreamBed;

public class RefineryTest {

    /** 100 bp bins of 100 reference reads; bin i has log ratio lr[i] plus noise and is followed by gap[i] bp. */
    private static List<StreamBed> bins(double[] lr, int[] gap, Random noise, double noiseSd) {
        List<StreamBed> bins = new ArrayList<>();
        for (int i = 0, pos = 0; i < lr.length; pos += 100 + gap[i++]) {
            StreamBed b = new StreamBed("chr1", 1, pos, pos + 100);
            b.incrementRefCount(100);
            b.incrementSampleCount((int) Math.round(100 * Math.pow(2, lr[i] + noise.nextGaussian() * noiseSd)));
            bins.add(b);
        }
        return bins;
    }

    /** Refines the span of bins lb to rb; a refined edge lies on the stop of a bin. */
    private static StreamBed refine(Refinery r, List<StreamBed> bins, int lb, int rb) {
        return r.Refine(bins.stream(), new StreamBed("chr1", 1, bins.get(lb).getStart(), bins.get(rb).getStop()), lb, rb);
    }

    private static double[] gain(int n, int from, int to, double height) {
        double[] lr = new double[n];
        for (int i = from; i < to; i++)
            lr[i] = height;
        return lr;
    }

    @Test
    public void refinedEdgesFollowTheGainsBreaks() {
        // a gain on bins 40-69 ending at a 5 kb gap: the refined span stops at the gap (7000)
        int[] gap = new int[110];
        gap[69] = 5000;
        StreamBed b = refine(new Refinery(0.5f, 8, 0.25, 0.1, 0, true), bins(gain(110, 40, 70, 1), gap, new Random(), 0), 35, 69);
        assertEquals(7000, b.getStop());

        // two gains, on bins 30-49 and 90-109: the first one, not touching the second, still moves the left edge
        double[] two = gain(140, 30, 50, 1);
        System.arraycopy(gain(20, 0, 20, 1), 0, two, 90, 20);
        b = refine(new Refinery(0.5f, 8, 0.25, 0.05, 0, true), bins(two, new int[140], new Random(), 0), 45, 60);
        assertEquals(3100, b.getStart());

        // a noisy gain on bins 40-79, refined after a 3-bin region by the same refinery: all levels,
        // and the threshold taken from the peaks' own statistics, find its start
        Refinery r = new Refinery(0.5f, 8, 0.25, 0.25, 0, true);
        refine(r, bins(new double[3], new int[3], new Random(), 0), 0, 2);
        b = refine(r, bins(gain(120, 40, 80, 0.8), new int[120], new Random(165), 0.35), 35, 75);
        assertEquals(4100, b.getStart());
    }
}
