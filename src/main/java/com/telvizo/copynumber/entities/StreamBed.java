package com.telvizo.copynumber.entities;

import com.telvizo.math.Utils;

import java.util.stream.Stream;

/**
 * A window, segment, aberration or LOH run: a BedEntry with a log ratio, copy number, read counts,
 * flags and, optionally, the known SNPs it covers.
 * <p>
 * toString() gives one line of the segment file, tab-separated and ending in "\n":
 * chr, start, stop, log ratio, points, copy number, type (AMP, DEL, LOH or NEUTRAL), score.
 * StreamBed(String) reads such a line back. Equality is identity, so two beds with the same
 * coordinates but different content are both kept by distinct().
 */
public class StreamBed extends BedEntry {

    /** The kind of a bed, as given by getType(). */
    public enum Type {
        AMP, DEL, LOH, NEUTRAL
    }

    /** true when the bed is rejected and not reported. */
    public boolean isFiltered = false;

    private double logRatio = Double.NaN;
    /** NaN until a copy number is set. */
    private double cn = Double.NaN;
    private double median;
    private boolean amp;
    private boolean del;
    private boolean loh;
    private boolean valid = true;
    private int hetPoints;
    private int sampleCounts;
    private int refCounts;
    /** cached stop - start; 0 means not known yet */
    private int size;
    private Stream<KnownSNP> knownSNPs;
    /** the original text of a line that is not a segment (e.g. the "#date" header), else null */
    private String text;

    public StreamBed(String chr, int chrIndex, int start, int stop) {
        super(chr, chrIndex, start, stop);
    }

    /**
     * Copies every field of b. When b is a StreamBed its own fields are copied too, except its
     * known-SNP stream, which can be consumed only once.
     */
    public StreamBed(BedEntry b) {
        super(b.chr, b.getChrIndex(), b.getStart(), b.getStop());
        setStartIndex(b.getStartIndex());
        setEndIndex(b.getEndIndex());
        setMean(b.getMean());
        numPoints = b.numPoints;
        dir = b.dir;
        score = b.score;
        if (b instanceof StreamBed) {
            StreamBed s = (StreamBed) b;
            isFiltered = s.isFiltered;
            logRatio = s.logRatio;
            cn = s.cn;
            median = s.median;
            amp = s.amp;
            del = s.del;
            loh = s.loh;
            valid = s.valid;
            hetPoints = s.hetPoints;
            sampleCounts = s.sampleCounts;
            refCounts = s.refCounts;
            size = s.size;
            text = s.text;
        }
    }

    /**
     * Reads one segment line as written by toString(). Never throws: a line that is not a segment
     * (the "#date" header, an empty or malformed line) gives a filtered, invalid bed on
     * chromosome index 0 that writes the same line back.
     */
    public StreamBed(String line) {
        this(parse(line));
    }

    private static StreamBed parse(String line) {
        try {
            if (line.startsWith("#")) {
                throw new IllegalArgumentException("not a segment line");
            }
            String[] f = line.trim().split("\t");
            StreamBed b = new StreamBed(f[0], Utils.ChrAsInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
            if (f.length > 3) {
                b.logRatio = Double.parseDouble(f[3]);
            }
            if (f.length > 4) {
                b.numPoints = Integer.parseInt(f[4]);
            }
            if (f.length > 5) {
                b.cn = Double.parseDouble(f[5]);
            }
            if (f.length > 6) {
                b.amp = Type.AMP.name().equals(f[6]);
                b.del = Type.DEL.name().equals(f[6]);
                b.loh = Type.LOH.name().equals(f[6]);
            }
            if (f.length > 7) {
                b.score = Double.parseDouble(f[7]);
            }
            return b;
        } catch (Exception e) {
            StreamBed b = new StreamBed(line, 0, 0, 0);
            b.text = line;
            b.isFiltered = true;
            b.valid = false;
            return b;
        }
    }

    /**
     * The copy number set on this bed. Before one is set it follows the log ratio of a diploid
     * genome, 2 * 2^logRatio, and is 2 while the log ratio is not finite or the bed is LOH.
     */
    public double getCN() {
        if (!Double.isNaN(cn)) {
            return cn;
        }
        return Double.isFinite(logRatio) && !loh ? 2 * Math.pow(2, logRatio) : 2.0;
    }

    public void setCN(double cn) {
        this.cn = cn;
    }

    /** The current log2 ratio (the stored one). */
    public double getCalculatedLogRatio() {
        return logRatio;
    }

    public double getLogRatio() {
        return logRatio;
    }

    public void setLogRatio(double logRatio) {
        this.logRatio = logRatio;
    }

    /**
     * Recomputes the log ratio from the read counts, log2(sampleCounts / refCounts), stores it and
     * returns this bed. Zero counts give an infinite or NaN ratio.
     */
    public StreamBed getLog2RatioEntry() {
        logRatio = Math.log(sampleCounts / (double) refCounts) / Math.log(2);
        return this;
    }

    public String getChr() {
        return chr;
    }

    /** The name used in the debug dump: chr:start-stop. */
    public String getName() {
        return chr + ":" + getStart() + "-" + getStop();
    }

    /** +1 for a gain, -1 for a loss, 0 otherwise. */
    public int getDirection() {
        return isDel() ? -1 : isAmp() ? 1 : 0;
    }

    public Type getType() {
        if (loh) {
            return Type.LOH;
        }
        return isAmp() ? Type.AMP : isDel() ? Type.DEL : Type.NEUTRAL;
    }

    /** Flagged as a gain, or unflagged with a positive log ratio. */
    public boolean isAmp() {
        return amp || (!del && !loh && logRatio > 0);
    }

    public void setAMP(boolean amp) {
        this.amp = amp;
    }

    /** Flagged as a loss, or unflagged with a negative log ratio. */
    public boolean isDel() {
        return del || (!amp && !loh && logRatio < 0);
    }

    public void setDel(boolean del) {
        this.del = del;
    }

    public void setLOH(boolean loh) {
        this.loh = loh;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getHetPoints() {
        return hetPoints;
    }

    public void setHetPoints(int hetPoints) {
        this.hetPoints = hetPoints;
    }

    /** The known SNPs set on this bed, or an empty stream. The stream can be consumed once. */
    public Stream<KnownSNP> getKnownSNPs() {
        return knownSNPs == null ? Stream.empty() : knownSNPs;
    }

    /** Stores the stream as it is; it is not consumed here. */
    public void setKnownSNP(Stream<KnownSNP> knownSNPs) {
        this.knownSNPs = knownSNPs;
    }

    public double getMedian() {
        return median;
    }

    public void setMedian(double median) {
        this.median = median;
    }

    public int getSampleCounts() {
        return sampleCounts;
    }

    public int getRefCounts() {
        return refCounts;
    }

    public void incrementSampleCount(int n) {
        sampleCounts += n;
    }

    public void incrementRefCount(int n) {
        refCounts += n;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    /** stop - start, worked out again after the coordinates change or after setSize(0). */
    public int getSize() {
        if (size <= 0) {
            size = getStop() - getStart();
        }
        return size;
    }

    /** Sets the cached size; 0 resets it so the next getSize() recomputes it. */
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public void setStart(int start) {
        super.setStart(start);
        size = 0;
    }

    @Override
    public void setStop(int stop) {
        super.setStop(stop);
        size = 0;
    }

    public void setStartAndEndIndices(int startIndex, int endIndex) {
        setStartIndex(startIndex);
        setEndIndex(endIndex);
    }

    /**
     * Extends this bed over other when both lie on the same chromosome and the gap between them
     * is at most maxGap (overlaps give a negative gap): the coordinates and probe indices become
     * the union, and the point count at least covers the merged indices. Log ratio, mean, score,
     * copy number and flags stay as they are. Returns this bed, merged or not.
     */
    public StreamBed mergeWith(StreamBed other, int maxGap) {
        if (!chr.equalsIgnoreCase(other.chr)) {
            return this;
        }
        int gap = Math.max(getStart(), other.getStart()) - Math.min(getStop(), other.getStop());
        if (gap > maxGap) {
            return this;
        }
        setStart(Math.min(getStart(), other.getStart()));
        setStop(Math.max(getStop(), other.getStop()));
        setStartAndEndIndices(Math.min(getStartIndex(), other.getStartIndex()),
                Math.max(getEndIndex(), other.getEndIndex()));
        numPoints = Math.max(numPoints, getEndIndex() - getStartIndex());
        return this;
    }

    /**
     * chr, start, stop, log ratio, points, copy number, type, score; tab-separated, ending in "\n".
     * A bed read from a line that was not a segment gives that line back.
     */
    @Override
    public String toString() {
        if (text != null) {
            return text + "\n";
        }
        return chr + "\t" + getStart() + "\t" + getStop() + "\t" + logRatio + "\t" + numPoints + "\t" + getCN()
                + "\t" + getType() + "\t" + score + "\n";
    }
}
