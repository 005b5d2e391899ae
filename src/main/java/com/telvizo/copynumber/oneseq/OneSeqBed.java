package com.telvizo.copynumber.oneseq;

import com.telvizo.math.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * One design probe or interval: a tab-separated line of chr, start, stop and feature columns, plus
 * the sample and reference counts and the log ratio computed from them. A line that cannot be read
 * gives a bed marked bad; the constructors never throw.
 */
public class OneSeqBed
{
    private static final Logger logger = Logger.getLogger(OneSeqBed.class);

    /** Format of a log-ratio line (chr, start, stop, log ratio) as written by toLogRatio. */
    private static final int LOG_RATIO_FORMAT = 2;

    /** Serialises the appends of toLogRatio, so that lines from parallel streams never interleave. */
    private static final Object WRITE_LOCK = new Object();

    // positions of the design features in the columns after stop
    private static final int GC_COLUMN = 0;
    private static final int ENTROPY_COLUMN = 1;
    private static final int DUST_COLUMN = 2;
    private static final int MAP_COLUMN = 3;

    private String chrString;
    private int chr = -1;
    private int start;
    private int stop;
    private String[] features = new String[0];

    private boolean bad = false;
    private boolean p = true;

    private int sampleCount;
    private int refCount;

    // per-base depth maps are reduced to their totals and number of offsets when set
    private long sampleDepth;
    private int samplePositions;
    private long refDepth;
    private int refPositions;

    private double normSample = Double.NaN;
    private double normRef = Double.NaN;
    private double logRatio = Double.NaN;

    /**
     * Reads a design "covered features" line or a sample-count line: chr, start, stop, then the
     * feature columns kept as raw text. isBackbone (backbone or custom design) is not needed here.
     */
    public OneSeqBed(String line, boolean isBackbone)
    {
        parse(line);
    }

    /**
     * As OneSeqBed(line, isBackbone); with format 2 the line is a log-ratio line written by
     * toLogRatio, and its one feature is read as the log ratio (a missing or non-numeric value
     * marks the bed bad).
     */
    public OneSeqBed(String line, boolean isBackbone, int format)
    {
        this(line, isBackbone);
        if (format == LOG_RATIO_FORMAT && !bad) {
            try {
                logRatio = Double.parseDouble(features[0].trim());
            } catch (Exception e) {
                bad = true;
            }
        }
    }

    private void parse(String line)
    {
        try {
            String[] f = line.split("\t");
            if (f.length < 3) {
                bad = true;
                return;
            }
            chrString = f[0].trim();
            chr = Utils.ChrAsInt(chrString);
            start = Integer.parseInt(f[1].trim());
            stop = Integer.parseInt(f[2].trim());
            features = Arrays.copyOfRange(f, 3, f.length);
            if (chr <= 0)
                bad = true;
        } catch (Exception e) {
            bad = true;
        }
    }

    /** Chromosome number from Utils.ChrAsInt (X = 23, Y = 24). */
    public int getChr() {
        return chr;
    }

    /** Chromosome name as written in the file. */
    public String getChrString() {
        return chrString;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return stop;
    }

    /** The columns after stop, as raw text. */
    public String[] getFeatures() {
        return features;
    }

    /** GC content: first design feature, NaN when absent or not numeric. */
    public double getGC() {
        return feature(GC_COLUMN);
    }

    /** Sequence entropy: second design feature, NaN when absent or not numeric. */
    public double getEntropy() {
        return feature(ENTROPY_COLUMN);
    }

    /** Dust score: third design feature, NaN when absent or not numeric. */
    public double getDust() {
        return feature(DUST_COLUMN);
    }

    /** Mappability: fourth design feature, NaN when absent or not numeric. */
    public double getMap() {
        return feature(MAP_COLUMN);
    }

    private double feature(int i)
    {
        if (i >= features.length)
            return Double.NaN;
        try {
            return Double.parseDouble(features[i].trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public boolean isBad() {
        return bad;
    }

    public void setBad(boolean bad) {
        this.bad = bad;
    }

    /** True (the default) while the bed lies on the p arm. */
    public boolean isP() {
        return p;
    }

    public void setP(boolean p) {
        this.p = p;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    /**
     * Sample per-base depths keyed by offset from start; only their total and the number of
     * offsets are kept.
     */
    public void setOnTargetwindows(ConcurrentHashMap<Integer, Integer> windows)
    {
        sampleDepth = windows.values().stream().mapToLong(Integer::longValue).sum();
        samplePositions = windows.size();
    }

    /**
     * Reference per-base depths keyed by offset from start; only their total and the number of
     * offsets are kept.
     */
    public void setOnTargetRefwindows(ConcurrentHashMap<Integer, Integer> windows)
    {
        refDepth = windows.values().stream().mapToLong(Integer::longValue).sum();
        refPositions = windows.size();
    }

    public double getLogRatio() {
        return logRatio;
    }

    public void setLogRatio(double logRatio) {
        this.logRatio = logRatio;
    }

    public double getNormSample() {
        return normSample;
    }

    public double getNormRef() {
        return normRef;
    }

    /** log2(sampleCount / refCount); a non-finite result marks the bed bad. */
    public void calculateLogRatio()
    {
        setRatio(Utils.log2(sampleCount / (double) refCount));
    }

    /**
     * log2 of mean sample depth over mean reference depth per base, from the per-base windows;
     * without both windows the counts are used. A non-finite result marks the bed bad.
     */
    public void calculateNormLogRatio()
    {
        if (samplePositions > 0 && refPositions > 0)
            setRatio(Utils.log2((sampleDepth / (double) samplePositions) / (refDepth / (double) refPositions)));
        else
            calculateLogRatio();
    }

    /**
     * Sets normSample and normRef to the mean depth per base (window totals over their offsets,
     * or the counts over the interval length without windows). A reference value that is not
     * positive and finite marks the bed bad.
     */
    public OneSeqBed calculateNormCounts()
    {
        int length = stop - start + 1;
        normSample = samplePositions > 0 ? sampleDepth / (double) samplePositions : sampleCount / (double) length;
        normRef = refPositions > 0 ? refDepth / (double) refPositions : refCount / (double) length;
        if (!(normRef > 0) || !Double.isFinite(normRef) || !Double.isFinite(normSample))
            bad = true;
        return this;
    }

    /**
     * log2((normSample / sampleMean) / (normRef / refMean)); when either mean is not positive
     * the plain log2(normSample / normRef) is used. A non-finite result marks the bed bad.
     */
    public OneSeqBed calculateNormLogRatio(double sampleMean, double refMean)
    {
        if (sampleMean > 0 && refMean > 0)
            setRatio(Utils.log2((normSample / sampleMean) / (normRef / refMean)));
        else
            setRatio(Utils.log2(normSample / normRef));
        return this;
    }

    private void setRatio(double lr)
    {
        logRatio = lr;
        if (!Double.isFinite(lr))
            bad = true;
    }

    /**
     * Appends "chr \t start \t stop \t logRatio \n" to out as one whole line; safe to call from
     * parallel streams. A write failure is logged.
     */
    public void toLogRatio(Path out)
    {
        byte[] line = (chrString + "\t" + start + "\t" + stop + "\t" + Double.toString(logRatio) + "\n")
                .getBytes(StandardCharsets.UTF_8);
        synchronized (WRITE_LOCK) {
            try {
                Files.write(out, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                logger.error("could not append log ratio to " + out, e);
            }
        }
    }

    /** The line "chr \t start \t stop \t sampleCount \n". */
    public String toSampleCounts()
    {
        return chrString + "\t" + start + "\t" + stop + "\t" + sampleCount + "\n";
    }
}
