/*
 * Builds test inputs from one seeded random genome that every writer shares. The constructor fills
 * genome with a random ACGT sequence per chromosome, all of the same length, and gives each
 * chromosome empty SNP maps; each writer then derives its file from genome. writeBam draws a
 * Poisson count of reads at every possible start, scaled by the factor of the region that start
 * lies in. It copies the reference bases into each read and lets carryAlleles overwrite any SNP
 * positions, tallying them in alleleCounts. SNPs must be added to hetSnps or homAltSnps before
 * writeBam for reads to carry them.
 */
package com.telvizo.copynumber;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.reference.FastaSequenceIndexCreator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Small generated inputs for the tests: a random genome (FASTA with .fai), its cytoband, indexed
 * BAMs of 100 bp reads whose depth follows a copy-number profile and whose reads carry the alleles
 * of chosen SNPs, and a backbone design file.
 */
public class TestData {

    /**
     * Sets the cigar, the length of each base copy and the last allowed read start.
     */
    public static final int READ_LENGTH = 100;

    public final Path dir;
    /**
     * Insertion order comes from the constructor's order of chromosomes. It sets the order of the
     * FASTA records, the cytoband lines, the BAM header sequences and the backbone lines.
     */
    public final Map<String, byte[]> genome = new LinkedHashMap<>();
    /** chr -> position (1-based) -> alt base; het SNPs get the alt base on every other read. */
    public final Map<String, TreeMap<Integer, Byte>> hetSnps = new LinkedHashMap<>();
    /** chr -> position (1-based) -> alt base carried by every read. */
    public final Map<String, TreeMap<Integer, Byte>> homAltSnps = new LinkedHashMap<>();
    /** "chr:pos" -> {ref count, alt count} in the last BAM written. */
    public final Map<String, int[]> alleleCounts = new TreeMap<>();

    public TestData(Path dir, int length, String... chrs) {
        this.dir = dir;
        // The fixed seed 7 yields the same genome on every run.
        Random random = new Random(7);
        byte[] bases = "ACGT".getBytes(StandardCharsets.US_ASCII);
        for (String chr : chrs) {
            byte[] seq = new byte[length];
            for (int i = 0; i < length; i++) {
                seq[i] = bases[random.nextInt(4)];
            }
            genome.put(chr, seq);
            hetSnps.put(chr, new TreeMap<>());
            homAltSnps.put(chr, new TreeMap<>());
        }
    }

    /** A base other than the reference at the 1-based position. */
    public byte altBase(String chr, int pos) {
        // The position is 1-based, hence the - 1. The mapping is A→G, C→T, G→A, and T→C, so the
        // alt base always differs from the reference.
        byte ref = genome.get(chr)[pos - 1];
        return ref == 'A' ? (byte) 'G' : ref == 'C' ? (byte) 'T' : ref == 'G' ? (byte) 'A' : (byte) 'C';
    }

    public Path writeFasta() throws IOException {
        Path fasta = dir.resolve("genome.fa");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, byte[]> e : genome.entrySet()) {
            sb.append('>').append(e.getKey()).append('\n');
            String s = new String(e.getValue(), StandardCharsets.US_ASCII);
            // Sequences are wrapped at 60 bases per line, and the last line may be shorter.
            for (int i = 0; i < s.length(); i += 60) {
                sb.append(s, i, Math.min(s.length(), i + 60)).append('\n');
            }
        }
        Files.write(fasta, sb.toString().getBytes(StandardCharsets.US_ASCII));
        // The true flag overwrites any .fai already present.
        FastaSequenceIndexCreator.create(fasta, true);
        return fasta;
    }

    /** UCSC cytoband: a p band, two acen bands at 40-50% of each chromosome, and a q band. */
    public Path writeCytoband() throws IOException {
        Path cyto = dir.resolve("cytoband.txt");
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : genome.entrySet()) {
            int len = e.getValue().length;
            // The division happens before the multiplication. With 1500000 bp the bounds are
            // 600000, 675000 and 750000; with 20000 bp they are 8000, 9000 and 10000.
            int c1 = len / 10 * 4;
            int c2 = len / 20 * 9;
            int c3 = len / 10 * 5;
            lines.add(e.getKey() + "\t0\t" + c1 + "\tp11.2\tgneg");
            lines.add(e.getKey() + "\t" + c1 + "\t" + c2 + "\tp11.1\tacen");
            lines.add(e.getKey() + "\t" + c2 + "\t" + c3 + "\tq11.1\tacen");
            lines.add(e.getKey() + "\t" + c3 + "\t" + len + "\tq11.2\tgpos50");
        }
        Files.write(cyto, lines);
        return cyto;
    }

    /** A copy-number factor over [start, stop) of a chromosome. */
    public static class Region {
        final String chr;
        final int start;
        final int stop;
        final double factor;

        public Region(String chr, int start, int stop, double factor) {
            this.chr = chr;
            this.start = start;
            this.stop = stop;
            this.factor = factor;
        }
    }

    /**
     * Writes a coordinate-sorted, indexed BAM with about readsPerKb reads per 1000 bp, times the
     * factor of the region a read starts in.
     */
    public Path writeBam(String name, double readsPerKb, long seed, Region... regions) throws IOException {
        // Clearing here makes alleleCounts describe only the BAM being written.
        alleleCounts.clear();
        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        for (Map.Entry<String, byte[]> e : genome.entrySet()) {
            header.addSequence(new SAMSequenceRecord(e.getKey(), e.getValue().length));
        }
        Path bam = dir.resolve(name);
        Random random = new Random(seed);
        byte[] quals = new byte[READ_LENGTH];
        Arrays.fill(quals, (byte) 30);
        int n = 0;
        // Because presorted is true, the writer relies on the loop order: chromosomes in header
        // order and starts increasing, which matches coordinate order.
        try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true)
                .makeBAMWriter(header, true, bam)) {
            for (Map.Entry<String, byte[]> e : genome.entrySet()) {
                String chr = e.getKey();
                byte[] seq = e.getValue();
                // The last start is length - 100, so a read ends at most at 1-based base length -
                // 1.
                for (int start = 1; start + READ_LENGTH <= seq.length; start++) {
                    // Each start expects readsPerKb / 1000 × factor reads. For example, 100 with
                    // factor 2 gives 0.2 per start, or about 200 reads per kb.
                    double rate = readsPerKb / 1000.0 * factor(chr, start, regions);
                    int count = poisson(random, rate);
                    for (int k = 0; k < count; k++) {
                        SAMRecord r = new SAMRecord(header);
                        r.setReadName("r" + (n++));
                        r.setReferenceName(chr);
                        r.setAlignmentStart(start);
                        r.setMappingQuality(60);
                        r.setCigarString(READ_LENGTH + "M");
                        // The strand draw uses the same Random as the counts, so one seed always
                        // reproduces the same BAM.
                        r.setReadNegativeStrandFlag(random.nextBoolean());
                        // Position start - 1 is the 0-based offset, so the read matches the FASTA
                        // except at SNPs.
                        byte[] read = Arrays.copyOfRange(seq, start - 1, start - 1 + READ_LENGTH);
                        carryAlleles(chr, start, read);
                        r.setReadBases(read);
                        r.setBaseQualities(quals);
                        writer.addAlignment(r);
                    }
                }
            }
        }
        return bam;
    }

    /**
     * end is inclusive, and subMap includes both ends, so the read's first and last bases can both
     * carry SNPs. Hom-alt SNPs are applied first, then het SNPs.
     */
    private void carryAlleles(String chr, int start, byte[] read) {
        int end = start + READ_LENGTH - 1;
        for (Map.Entry<Integer, Byte> s : homAltSnps.get(chr).subMap(start, true, end, true).entrySet()) {
            read[s.getKey() - start] = s.getValue();
            alleleCounts.computeIfAbsent(chr + ":" + s.getKey(), k -> new int[2])[1]++;
        }
        for (Map.Entry<Integer, Byte> s : hetSnps.get(chr).subMap(start, true, end, true).entrySet()) {
            int[] counts = alleleCounts.computeIfAbsent(chr + ":" + s.getKey(), k -> new int[2]);
            // Het alleles alternate by the reads already counted at that position: the first read
            // gets ref and the second gets alt. Five reads therefore give 3 ref and 2 alt.
            if ((counts[0] + counts[1]) % 2 == 1) {
                read[s.getKey() - start] = s.getValue();
                counts[1]++;
            } else {
                counts[0]++;
            }
        }
    }

    /**
     * Regions are half-open and matched by read start. The first matching region wins, and a start
     * outside every region gets 1.0.
     */
    private static double factor(String chr, int pos, Region[] regions) {
        for (Region r : regions) {
            if (r.chr.equals(chr) && pos >= r.start && pos < r.stop) {
                return r.factor;
            }
        }
        return 1.0;
    }

    /**
     * Multiplies uniform draws until the product falls to e^-mean or below, and counts the draws
     * after the first. With mean 0.1, l ≈ 0.905, so most calls return 0.
     */
    private static int poisson(Random random, double mean) {
        double l = Math.exp(-mean);
        double p = random.nextDouble();
        int k = 0;
        while (p > l) {
            p *= random.nextDouble();
            k++;
        }
        return k;
    }

    /** Backbone "covered features": chr, start, stop, GC, entropy, dust, mappability, hits. */
    public Path writeBackbone(int spacing, int width) throws IOException {
        Path design = dir.resolve("backbone_covered_features.txt");
        List<String> lines = new ArrayList<>();
        // This single header line means the feature count is the file's line count minus one.
        lines.add("track name=backbone");
        for (Map.Entry<String, byte[]> e : genome.entrySet()) {
            for (int s = spacing / 2; s + width < e.getValue().length; s += spacing) {
                lines.add(e.getKey() + "\t" + s + "\t" + (s + width) + "\t0.5\t1.9\t0.1\t1.0\t1");
            }
        }
        Files.write(design, lines);
        return design;
    }
}
