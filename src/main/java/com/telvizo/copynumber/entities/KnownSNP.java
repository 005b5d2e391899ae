package com.telvizo.copynumber.entities;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One SNP site: a known site from the known-SNP table, a candidate site of a pileup, or a line of
 * the baf output read back.
 * <p>
 * populations holds the bases observed at the site in the order A, C, G, T, other (N or a
 * deletion). Known sites have a fixed alt base (from the allele list); pileup sites take the most
 * frequent non-reference base seen, or the reference base while none was seen.
 * <p>
 * toString() gives the baf line, tab-separated and ending in "\n": chr, start, stop, ref, alt,
 * ref count, alt count, the 5 populations, average het, its SE, observed alt AF, observed ref AF,
 * het probability, copy number, known flag. KnownSNP(line, true) reads it back.
 */
public class KnownSNP {

    /** Allele frequencies strictly inside (0.2, 0.8) look heterozygous. */
    private static final double HET_LOW = 0.2;
    private static final double HET_HIGH = 0.8;

    /** true when the observed alt AF looks heterozygous; set by setObservedAFs. */
    public boolean isHet;
    /** Scratch flag of the pileup handlers, kept on the first SNP of a bed. */
    public boolean isInRegion;
    /** true for sites of the known-SNP table. */
    public boolean isKnown;
    /** Observed base counts: A, C, G, T, other. */
    public double[] populations = new double[5];

    private String chr;
    private int start;
    private int stop;
    private byte refBase;
    private byte altBase;
    /** true when the alt base comes from an allele list, false when it follows the pileup */
    private boolean altFixed;
    private int refCount;
    private int altCount;
    private List<KnownSNP> companionSNPs = Collections.emptyList();
    private double cn = Double.NaN;
    private double observedAltAF = Double.NaN;
    private double observedRefAF = Double.NaN;
    private double hetProb = Double.NaN;
    private double aveHet = Double.NaN;
    private double aveHetSE = Double.NaN;
    private double[] p_i;

    /**
     * A site from a known-SNP table line (tab-separated): 0 chr, 1 start, 2 end, 7 average
     * heterozygosity, 8 its SE, 10 comma-separated alleles ("_" and "0" are blanks). The first
     * allele is the reference, the second the alt; each further allele becomes a companion SNP.
     * A field that is missing or not a number leaves its default.
     */
    public KnownSNP(String knownSnpLine) {
        readKnownLine(knownSnpLine.split("\t"));
    }

    /** A site read back from a baf line written by toString(). */
    public KnownSNP(String line, boolean fromBafOutput) {
        String[] c = line.split("\t");
        chr = c[0];
        start = toInt(field(c, 1));
        stop = toInt(field(c, 2));
        refBase = base(field(c, 3));
        altBase = base(field(c, 4));
        altFixed = true;
        refCount = toInt(field(c, 5));
        altCount = toInt(field(c, 6));
        for (int i = 0; i < 5; i++) {
            double v = toDouble(field(c, 7 + i));
            populations[i] = Double.isNaN(v) ? 0 : v;
        }
        aveHet = toDouble(field(c, 12));
        aveHetSE = toDouble(field(c, 13));
        setObservedAFs(toDouble(field(c, 14)), toDouble(field(c, 15)));
        hetProb = toDouble(field(c, 16));
        cn = toDouble(field(c, 17));
        isKnown = Boolean.parseBoolean(field(c, 18).trim());
    }

    /** A candidate site of a pileup; its alt base follows the observed bases. */
    public KnownSNP(String chr, int start, int stop, byte refBase) {
        this.chr = chr;
        this.start = start;
        this.stop = stop;
        this.refBase = upper(refBase);
    }

    /** A companion of a known site: same site and reference, another alt. */
    private KnownSNP(KnownSNP main, byte altBase) {
        chr = main.chr;
        start = main.start;
        stop = main.stop;
        refBase = main.refBase;
        this.altBase = altBase;
        altFixed = true;
        isKnown = true;
        aveHet = main.aveHet;
        aveHetSE = main.aveHetSE;
    }

    private void readKnownLine(String[] c) {
        chr = c[0];
        start = toInt(field(c, 1));
        stop = toInt(field(c, 2));
        aveHet = toDouble(field(c, 7));
        aveHetSE = toDouble(field(c, 8));
        isKnown = true;
        altFixed = true;
        List<String> alleles = new ArrayList<>();
        for (String a : field(c, 10).trim().split(",")) {
            a = a.trim();
            if (!a.isEmpty() && !a.equals("_") && !a.equals("0"))
                alleles.add(a);
        }
        refBase = alleles.isEmpty() ? (byte) 'N' : base(alleles.get(0));
        altBase = alleles.size() < 2 ? refBase : base(alleles.get(1));
        if (alleles.size() > 2) {
            companionSNPs = new ArrayList<>(alleles.size() - 2);
            for (int i = 2; i < alleles.size(); i++)
                companionSNPs.add(new KnownSNP(this, base(alleles.get(i))));
        }
    }

    /**
     * Adds one read's observation at this site. The site's 1-based reference position is
     * getStart() (the pileup indexing of the caller), so the read base is at
     * getStart() - alignment start - offset, where offset is the deleted reference bases minus the
     * clipped and inserted read bases before it. M, = and X observe that base when its quality is
     * at least minBaseQual and the read's mapping quality at least minMapQual; D counts a
     * deletion (other); I observes nothing at a reference base.
     */
    public void UpdatePileup(SAMRecord r, int minBaseQual, int minMapQual, CigarOperator op,
            byte[] baseQuals, int offset) {
        if (r.getMappingQuality() < minMapQual)
            return;
        switch (op) {
        case M:
        case EQ:
        case X:
            int readIdx = start - r.getAlignmentStart() - offset;
            byte[] bases = r.getReadBases();
            if (readIdx < 0 || readIdx >= bases.length)
                return;
            if (baseQuals != null && readIdx < baseQuals.length && baseQuals[readIdx] < minBaseQual)
                return;
            observe(bases[readIdx]);
            break;
        case D:
            populations[4]++;
            break;
        default:
            break;
        }
    }

    /**
     * Offers one read base. A known site accepts its ref or alt base only; a pileup site accepts
     * any base. An accepted base is counted (populations and ref or alt count).
     *
     * @return true when the base was accepted
     */
    public boolean setQual(byte base, byte qual) {
        byte b = upper(base);
        if (altFixed && b != refBase && b != altBase)
            return false;
        observe(b);
        return true;
    }

    private void observe(byte base) {
        byte b = upper(base);
        populations[index(b)]++;
        if (b == refBase)
            refCount++;
        else if (altFixed && b == altBase)
            altCount++;
    }

    /** Slot of the most frequent non-reference base among A, C, G, T, or -1 when none was seen. */
    private int pileupAltIndex() {
        int ref = index(refBase);
        int best = -1;
        for (int i = 0; i < 4; i++) {
            if (i != ref && populations[i] > 0 && (best < 0 || populations[i] > populations[best]))
                best = i;
        }
        return best;
    }

    public byte getRefBase() {
        return refBase;
    }

    /** The alt base; for a pileup site with no non-reference base seen, the reference base. */
    public byte getAltBase() {
        if (altFixed)
            return altBase;
        int i = pileupAltIndex();
        return i < 0 ? refBase : (byte) "ACGT".charAt(i);
    }

    public int getRefCount() {
        return refCount;
    }

    public int getAltCount() {
        if (altFixed)
            return altCount;
        int i = pileupAltIndex();
        return i < 0 ? 0 : (int) populations[i];
    }

    /** The other alt alleles of a known site; never null. */
    public List<KnownSNP> getCompanionSNPs() {
        return companionSNPs;
    }

    public void setCompanionSNPs(List<KnownSNP> companionSNPs) {
        this.companionSNPs = companionSNPs;
    }

    public void setCN(double cn) {
        this.cn = cn;
    }

    /** Stores the observed frequencies and sets isHet when the alt AF lies inside (0.2, 0.8). */
    public void setObservedAFs(double altAF, double refAF) {
        observedAltAF = altAF;
        observedRefAF = refAF;
        isHet = altAF > HET_LOW && altAF < HET_HIGH;
    }

    public double getObservedAltAF() {
        return observedAltAF;
    }

    public double getObservedRefAF() {
        return observedRefAF;
    }

    /** The alt fraction alt / (ref + alt) of the counted reads; NaN without reads. */
    public double getMaxAF() {
        int alt = getAltCount();
        int total = refCount + alt;
        return total == 0 ? Double.NaN : (double) alt / total;
    }

    public double getHetProb() {
        return hetProb;
    }

    public void setHetProb(double hetProb) {
        this.hetProb = hetProb;
    }

    /**
     * Signed evidence of homozygosity: -1 for a het-looking SNP, +1 otherwise, so a run of
     * homozygous SNPs makes the sum grow and het SNPs make it fall.
     */
    public double getHetState() {
        return isHet ? -1.0 : 1.0;
    }

    public double getAveHet() {
        return aveHet;
    }

    public void setAveHet(double aveHet) {
        this.aveHet = aveHet;
    }

    public double getAveHetSE() {
        return aveHetSE;
    }

    public void setAveHetSE(double aveHetSE) {
        this.aveHetSE = aveHetSE;
    }

    public double[] getP_i() {
        return p_i;
    }

    public void setP_i(double[] p_i) {
        this.p_i = p_i;
    }

    public String getChr() {
        return chr;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return stop;
    }

    /** The baf line; see the class comment. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(160);
        sb.append(chr).append('\t').append(start).append('\t').append(stop).append('\t')
                .append((char) refBase).append('\t').append((char) getAltBase()).append('\t')
                .append(refCount).append('\t').append(getAltCount());
        for (double p : populations)
            sb.append('\t').append(p);
        sb.append('\t').append(aveHet).append('\t').append(aveHetSE)
                .append('\t').append(observedAltAF).append('\t').append(observedRefAF)
                .append('\t').append(hetProb).append('\t').append(cn)
                .append('\t').append(isKnown).append('\n');
        return sb.toString();
    }

    private static int index(byte b) {
        switch (b) {
        case 'A':
            return 0;
        case 'C':
            return 1;
        case 'G':
            return 2;
        case 'T':
            return 3;
        default:
            return 4;
        }
    }

    private static byte upper(byte b) {
        return (b >= 'a' && b <= 'z') ? (byte) (b - 32) : b;
    }

    /** First character of an allele, upper-cased; 'N' for an empty one. */
    private static byte base(String allele) {
        String a = allele.trim();
        return a.isEmpty() ? (byte) 'N' : upper((byte) a.charAt(0));
    }

    private static String field(String[] c, int i) {
        return i < c.length ? c[i] : "";
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
