package com.telvizo.copynumber.entities;

import com.telvizo.math.Utils;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.Interval;

import java.util.stream.Stream;

/**
 * A QC target region with the coverage metrics of the reads handed to updateMetrics, or (built
 * with QCBedEntry(true)) the record of overall metrics for all reads handed to it.
 * <p>
 * The region is given in BED coordinates (0-based start, exclusive end): the bases start+1 to
 * stop, 1-based, as getInterval() gives it; getDepths() has one depth per base of it, and the
 * bases on target are the aligned read bases within it. Each read is counted once:
 * unmapped, secondary and supplementary records are skipped. A read is multiply mapped when its
 * mapping quality is 0; it is high quality when its mapping quality is at least 20, and its high
 * quality bases are its aligned bases of base quality at least 30.
 */
public class QCBedEntry {

    /** Reads within this many bases either side of the region count for getNumReadsPlusMinus100. */
    private static final int PAD = 100;
    private static final int HQ_MAP_QUAL = 20;
    private static final int HQ_BASE_QUAL = 30;

    public String chr;

    private int chrIndex;
    private int start;
    private int stop;
    /** the design file the region came from; null for the overall record */
    private BedFile source;
    private boolean overallMetrics;
    private int[] depths;

    private int numBasesOnTarget;
    private int numReadsOnTarget;
    private int numReadsPlusMinus100;
    private int totalNumReads;
    private int totalNumMultiReads;
    private int hqBases;
    private int numHQReads;

    /** A target region from the given design file; the coordinates are kept as given. */
    public QCBedEntry(String chr, int start, int stop, BedFile source) {
        this.chr = chr;
        this.chrIndex = Utils.ChrAsInt(chr);
        this.start = start;
        this.stop = stop;
        this.source = source;
        this.depths = new int[Math.max(stop - start, 0)];
    }

    /** The record of overall metrics (when overallMetrics is true): it takes every read. */
    public QCBedEntry(boolean overallMetrics) {
        this.overallMetrics = overallMetrics;
        this.chrIndex = -1;
        this.depths = new int[0];
    }

    /** true when r is mapped on this region's contig and its alignment overlaps the region. */
    public boolean IntersectsRecord(SAMRecord r) {
        if (overallMetrics)
            return true;
        return !r.getReadUnmappedFlag() && chr.equalsIgnoreCase(r.getReferenceName())
                && r.getAlignmentStart() <= stop && r.getAlignmentEnd() > start;
    }

    /**
     * Adds the reads to the counts: all reads, multiply mapped and high quality reads and bases,
     * and for a region the reads overlapping it (their aligned bases and the per-base depths) and
     * the reads overlapping it padded by 100 bases.
     */
    public void updateMetrics(Stream<SAMRecord> records) {
        records.forEach(this::add);
    }

    private void add(SAMRecord r) {
        if (r.isSecondaryOrSupplementary())
            return;
        totalNumReads++;
        if (r.getReadUnmappedFlag())
            return;
        if (r.getMappingQuality() == 0)
            totalNumMultiReads++;
        boolean hq = r.getMappingQuality() >= HQ_MAP_QUAL;
        if (hq)
            numHQReads++;
        byte[] quals = r.getBaseQualities();
        boolean onTarget = !overallMetrics && IntersectsRecord(r);
        boolean padded = !overallMetrics && chr.equalsIgnoreCase(r.getReferenceName())
                && r.getAlignmentStart() <= stop + PAD && r.getAlignmentEnd() > start - PAD;
        if (onTarget)
            numReadsOnTarget++;
        if (padded)
            numReadsPlusMinus100++;
        for (AlignmentBlock blk : r.getAlignmentBlocks()) {
            int refStart = blk.getReferenceStart();
            int readStart = blk.getReadStart() - 1;
            int len = blk.getLength();
            if (hq) {
                for (int j = 0; j < len; j++) {
                    if (readStart + j < quals.length && quals[readStart + j] >= HQ_BASE_QUAL)
                        hqBases++;
                }
            }
            if (onTarget) {
                int from = Math.max(refStart, start + 1);
                int to = Math.min(refStart + len - 1, stop);
                for (int p = from; p <= to; p++) {
                    depths[p - start - 1]++;
                    numBasesOnTarget++;
                }
            }
        }
    }

    public boolean isOverallMetrics() {
        return overallMetrics;
    }

    public int getChrIndex() {
        return chrIndex;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return stop;
    }

    /** Per-base read depth over the bases start+1 to stop; empty for the overall record. */
    public int[] getDepths() {
        return depths;
    }

    /** The region as an htsjdk Interval (1-based, closed). */
    public Interval getInterval() {
        return new Interval(chr, start + 1, stop);
    }

    /** Aligned read bases within the region (the sum of getDepths()). */
    public int getNumBasesOnTarget() {
        return numBasesOnTarget;
    }

    public int getNumReadsOnTarget() {
        return numReadsOnTarget;
    }

    public int getNumReadsPlusMinus100() {
        return numReadsPlusMinus100;
    }

    public int getTotalNumReads() {
        return totalNumReads;
    }

    public int getTotalNumMultiReads() {
        return totalNumMultiReads;
    }

    public int getHQbases() {
        return hqBases;
    }

    public int getNumHQReads() {
        return numHQReads;
    }
}
