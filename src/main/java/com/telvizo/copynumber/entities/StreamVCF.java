package com.telvizo.copynumber.entities;

/**
 * One VCF record (CHROM POS ID REF ALT QUAL FILTER INFO [FORMAT SAMPLE...]), or one row of the
 * known-SNP table standing in for a record at a known site.
 * <p>
 * The alt allele frequency is taken from read counts when the record has them (INFO DP4, then the
 * first sample's AD), else from INFO AF, else from the first sample's AF; NaN when none is there.
 * The state is 1 when the first sample's genotype is heterozygous, else 0.
 * <p>
 * toString() gives one tab-separated line ending in "\n": chr, position, id, ref, alt, AF, DP,
 * state, average het, its SE, expected value, LOH p-value, copy number, known flag.
 */
public class StreamVCF {

    /** Copy number of the segment holding the record. */
    public double CN = 2.0;
    /** true when the record is at a known SNP site. */
    public boolean isKnown;

    private String chr;
    private int position;
    private String id = ".";
    private String ref = "";
    private String alt = "";
    /** the INFO column; "" for a known-table row */
    private String info = "";
    private double af = Double.NaN;
    private int formatDP = -1;
    private int state;
    private double aveHet = Double.NaN;
    private double aveHetSE = Double.NaN;
    private double expValue = Double.NaN;
    private double pValLOH = Double.NaN;

    /**
     * A record from split fields starting at column offset.
     * <p>
     * With knownTableRow false the fields are VCF columns: CHROM POS ID REF ALT QUAL FILTER INFO
     * FORMAT SAMPLE. With knownTableRow true they are a known-SNP table row: 0 chr, 1 0-based
     * start (the position is start + 1), 7 average heterozygosity, 8 its SE, 10 comma-separated
     * alleles (first ref, then alt; "_" and "0" are blanks); AF stays NaN and there is no INFO.
     */
    public StreamVCF(String[] fields, int offset, boolean knownTableRow) {
        chr = field(fields, offset);
        if (knownTableRow) {
            position = toInt(field(fields, offset + 1)) + 1;
            aveHet = toDouble(field(fields, offset + 7));
            aveHetSE = toDouble(field(fields, offset + 8));
            int n = 0;
            for (String a : field(fields, offset + 10).trim().split(",")) {
                a = a.trim();
                if (a.isEmpty() || a.equals("_") || a.equals("0"))
                    continue;
                if (n == 0)
                    ref = a;
                else if (n == 1)
                    alt = a;
                n++;
            }
            return;
        }
        position = toInt(field(fields, offset + 1));
        id = field(fields, offset + 2);
        ref = field(fields, offset + 3);
        alt = field(fields, offset + 4);
        info = field(fields, offset + 7);
        double[] sampleAFs = readSample(field(fields, offset + 8), field(fields, offset + 9));
        int[] dp4 = getDP4();
        if (dp4 != null && dp4[0] + dp4[1] + dp4[2] + dp4[3] > 0)
            af = (double) (dp4[2] + dp4[3]) / (dp4[0] + dp4[1] + dp4[2] + dp4[3]);
        if (Double.isNaN(af))
            af = sampleAFs[0];
        if (Double.isNaN(af))
            af = firstOr(getInfo("AF"), Double.NaN);
        if (Double.isNaN(af))
            af = sampleAFs[1];
    }

    /**
     * Reads GT and DP of the first sample into state and formatDP.
     *
     * @return {alt fraction from AD, sample AF}, NaN where absent
     */
    private double[] readSample(String format, String sample) {
        double[] afs = { Double.NaN, Double.NaN };
        if (format.isEmpty() || sample.isEmpty())
            return afs;
        String[] keys = format.split(":");
        String[] values = sample.split(":");
        for (int i = 0; i < keys.length && i < values.length; i++) {
            switch (keys[i]) {
            case "GT":
                String[] gt = values[i].split("[/|]");
                state = gt.length == 2 && !gt[0].equals(".") && !gt[1].equals(".")
                        && !gt[0].equals(gt[1]) ? 1 : 0;
                break;
            case "AD":
                String[] ad = values[i].split(",");
                if (ad.length > 1) {
                    int refReads = toInt(ad[0]);
                    int altReads = toInt(ad[1]);
                    if (refReads + altReads > 0)
                        afs[0] = (double) altReads / (refReads + altReads);
                }
                break;
            case "AF":
                afs[1] = firstOr(values[i], Double.NaN);
                break;
            case "DP":
                formatDP = toInt(values[i]);
                break;
            default:
                break;
            }
        }
        return afs;
    }

    /**
     * The value of an INFO key ("" for a flag), or null when the key is absent.
     */
    private String getInfo(String key) {
        int from = 0;
        int len = info.length();
        while (from < len) {
            int end = info.indexOf(';', from);
            if (end < 0)
                end = len;
            int eq = info.indexOf('=', from);
            int keyEnd = eq >= 0 && eq < end ? eq : end;
            if (keyEnd - from == key.length() && info.startsWith(key, from))
                return keyEnd == end ? "" : info.substring(keyEnd + 1, end);
            from = end + 1;
        }
        return null;
    }

    /** true when the INFO column holds key, as key=value or as a flag. */
    public boolean hasInfoField(String key) {
        return getInfo(key) != null;
    }

    /** The alt allele frequency; NaN when the record gives none. */
    public double getAF() {
        return af;
    }

    /** INFO DP, else the first sample's DP, else 0. */
    public int getDP() {
        String dp = getInfo("DP");
        if (dp != null)
            return toInt(dp);
        return Math.max(formatDP, 0);
    }

    /** INFO DP4 (ref forward, ref reverse, alt forward, alt reverse); null when absent. */
    public int[] getDP4() {
        String v = getInfo("DP4");
        if (v == null)
            return null;
        String[] p = v.split(",");
        int[] dp4 = new int[4];
        for (int i = 0; i < 4 && i < p.length; i++)
            dp4[i] = toInt(p[i]);
        return dp4;
    }

    /** 1 when the first sample's genotype is heterozygous, else 0. */
    public int getState() {
        return state;
    }

    public String getChr() {
        return chr;
    }

    /** The 1-based position. */
    public int getPosition() {
        return position;
    }

    public String getRef() {
        return ref;
    }

    public String getAlt() {
        return alt;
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

    /** The expected allele balance. */
    public void setExpValue(double expValue) {
        this.expValue = expValue;
    }

    /** The LOH p-value; NaN until set. */
    public double getpValLOH() {
        return pValLOH;
    }

    public void setpValLOH(double pValLOH) {
        this.pValLOH = pValLOH;
    }

    @Override
    public String toString() {
        return chr + "\t" + position + "\t" + id + "\t" + ref + "\t" + alt + "\t" + af + "\t" + getDP()
                + "\t" + state + "\t" + aveHet + "\t" + aveHetSE + "\t" + expValue + "\t" + pValLOH
                + "\t" + CN + "\t" + isKnown + "\n";
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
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

    /** The first comma-separated number of v, or fallback when v is null or not a number. */
    private static double firstOr(String v, double fallback) {
        if (v == null)
            return fallback;
        double d = toDouble(v.split(",")[0]);
        return Double.isNaN(d) ? fallback : d;
    }
}
