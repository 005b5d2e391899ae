/*
 * Extends the htsjdk interval with a log ratio, a point count and an aberration type string, and
 * prints as "chrom:start-end", tab, log ratio, tab, point count.
 */
package com.telvizo.copynumber.AGWUtils;

import htsjdk.samtools.util.Interval;

public class CNVInterval extends Interval {

    private double logRatio = 0;
    private int numPts = 0;
    private String aberrationType = "";

    public CNVInterval(String chrom, int start, int end, double lR, int number) {
        super(chrom, start, end);
        logRatio = lR;
        numPts = number;
    }

    /**
     * Leaves the log ratio at 0 until setLogRatio is called, as the report parsers do right after
     * construction.
     */
    public CNVInterval(String chrom, int start, int end, int number) {
        super(chrom, start, end);
        numPts = number;
    }

    public double getLogRatio() {
        return logRatio;
    }

    public void setLogRatio(double lR) {
        logRatio = lR;
    }

    public int getNumPts() {
        return numPts;
    }

    public void setNumPts(int n) {
        numPts = n;
    }

    @Override
    public String toString() {
        return getSequence() + ":" + getStart() + "-" + getEnd() + "\t"
                + logRatio + "\t" + numPts;
    }

    public String getAberrationType() {
        return aberrationType;
    }

    public void setAberrationType(String aberrationType) {
        this.aberrationType = aberrationType;
    }

    public static void main(String[] args) {

    }

}
