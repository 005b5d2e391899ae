package com.telvizo.copynumber.entities;

/**
 * A plain genomic interval with its probe indices and segment statistics.
 * start and stop are genomic coordinates; startIndex and endIndex are indices into the
 * caller's probe (window) array. chr is kept as the very String given, because callers
 * compare it by reference.
 */
public class BedEntry {

    /** Chromosome name, stored as given. */
    public String chr;
    /** Direction of the segment: +1 gain, -1 loss, 0 none. */
    public int dir;
    /** Segment score. */
    public double score;
    /** Number of probes in the segment. */
    public int numPoints;

    private int chrIndex;
    private int start;
    private int stop;
    private int startIndex;
    private int endIndex;
    private float mean;

    /**
     * @param chr chromosome name
     * @param chrIndex chromosome number (Utils.ChrAsInt convention)
     * @param start genomic start
     * @param stop genomic stop
     */
    public BedEntry(String chr, int chrIndex, int start, int stop) {
        this.chr = chr;
        this.chrIndex = chrIndex;
        this.start = start;
        this.stop = stop;
    }

    public int getChrIndex() {
        return chrIndex;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStop() {
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public float getMean() {
        return mean;
    }

    public void setMean(float mean) {
        this.mean = mean;
    }

    public int getNumPoints() {
        return numPoints;
    }

    public void setNumPoints(int numPoints) {
        this.numPoints = numPoints;
    }
}
