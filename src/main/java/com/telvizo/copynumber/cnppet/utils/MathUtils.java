package com.telvizo.copynumber.cnppet.utils;

import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.math.Utils;

import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Chromosome arm geometry: the p/q arm coordinates from a cytoband file, the sequence
 * dictionary shared by a sample and a reference BAM, and the arm window around a bed.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Chromosome number of a name, as Utils.ChrAsInt (X = 23, Y = 24, M = 25, other names -1).
     */
    public static int ChrAsInt(String chr) {
        return Utils.ChrAsInt(chr);
    }

    /**
     * Reads a UCSC cytoband file (tab-separated chrom, 0-based start, end, band name, stain; it
     * may be gzipped) and returns for every chromosome the arm coordinates {pStart, pEnd, qStart,
     * qEnd}. pEnd and qStart are the outer edges of the centromere ("acen") bands; without such
     * bands they are the end of the last p band and the start of the first q band, and a
     * chromosome with neither is left out. Each entry is keyed by the chromosome name as written
     * and by "chr" + its number (so X is also under "chr23").
     *
     * @throws UncheckedIOException when the file cannot be read
     */
    public static ConcurrentHashMap<String, int[]> getPqArmHg19(Path cytoband) {
        // Per chromosome: min start, max end, min acen start, max acen end, max p end, min q start.
        Map<String, long[]> bands = new LinkedHashMap<>();
        try (BufferedReader reader = IOUtil.openFileForBufferedReading(cytoband)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\t");
                if (f.length < 4)
                    continue;
                long start;
                long end;
                try {
                    start = Long.parseLong(f[1].trim());
                    end = Long.parseLong(f[2].trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                String name = f[3].trim();
                String stain = f.length > 4 ? f[4].trim() : "";
                long[] b = bands.computeIfAbsent(f[0].trim(), c -> new long[] {
                        Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MAX_VALUE });
                b[0] = Math.min(b[0], start);
                b[1] = Math.max(b[1], end);
                if (stain.equalsIgnoreCase("acen")) {
                    b[2] = Math.min(b[2], start);
                    b[3] = Math.max(b[3], end);
                } else if (name.startsWith("p")) {
                    b[4] = Math.max(b[4], end);
                } else if (name.startsWith("q")) {
                    b[5] = Math.min(b[5], start);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        ConcurrentHashMap<String, int[]> arms = new ConcurrentHashMap<>();
        bands.forEach((chr, b) -> {
            int[] split;
            if (b[2] != Long.MAX_VALUE)
                split = new int[] { (int) b[0], (int) b[2], (int) b[3], (int) b[1] };
            else if (b[4] != Long.MIN_VALUE && b[5] != Long.MAX_VALUE)
                split = new int[] { (int) b[0], (int) b[4], (int) b[5], (int) b[1] };
            else
                return;
            arms.put(chr, split);
            int number = Utils.ChrAsInt(chr);
            if (number > 0)
                arms.putIfAbsent("chr" + number, split);
        });
        return arms;
    }

    /**
     * The sequences of the sample BAM that the reference BAM also has, limited to chr1-22, X and
     * Y and ordered by chromosome number. Each becomes a ChromosomeArmSequenceRecord with its arm
     * coordinates from the cytoband file; a chromosome the cytoband lacks is all p arm,
     * {0, length, length, length}.
     *
     * @throws UncheckedIOException when a BAM cannot be read
     */
    public static Stream<ChromosomeArmSequenceRecord> getResolvedDictionary(String sampleBam, String referenceBam,
            Path cytoband) {
        SAMSequenceDictionary sample = readDictionary(sampleBam);
        SAMSequenceDictionary reference = readDictionary(referenceBam);
        ConcurrentHashMap<String, int[]> arms = getPqArmHg19(cytoband);

        List<ChromosomeArmSequenceRecord> records = sample.getSequences().stream()
                .filter(r -> reference.getSequence(r.getSequenceName()) != null)
                .filter(r -> {
                    int number = Utils.ChrAsInt(r.getSequenceName());
                    return number >= 1 && number <= 24;
                })
                .sorted(Comparator.comparingInt((SAMSequenceRecord r) -> Utils.ChrAsInt(r.getSequenceName())))
                .map(r -> {
                    String name = r.getSequenceName();
                    int length = r.getSequenceLength();
                    int[] split = arms.get(name);
                    if (split == null)
                        split = arms.get("chr" + Utils.ChrAsInt(name));
                    if (split == null)
                        split = new int[] { 0, length, length, length };
                    return new ChromosomeArmSequenceRecord(name, length, split.clone());
                })
                .collect(Collectors.toList());
        return records.stream();
    }

    private static SAMSequenceDictionary readDictionary(String bam) {
        SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
        try (SamReader reader = factory.open(new File(bam))) {
            return reader.getFileHeader().getSequenceDictionary();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The window of the chromosome arm holding the bed's start that reaches pad windows beyond
     * each end of the bed: {max(armStart, start - pad*window), min(armEnd, stop + pad*window)}.
     * The arm is the p arm {splits[0], splits[1]} when the bed starts before splits[1], else the
     * q arm {splits[2], splits[3]}. With pad 0 the window starts at the bed start.
     */
    public static int[] getPQStartStops(StreamBed bed, int window, ChromosomeArmSequenceRecord chr, int pad) {
        int[] s = chr.getSplits();
        int armStart;
        int armEnd;
        if (bed.getStart() < s[1]) {
            armStart = s[0];
            armEnd = s[1];
        } else {
            armStart = s[2];
            armEnd = s[3];
        }
        long reach = (long) pad * window;
        int start = (int) Math.max(armStart, bed.getStart() - reach);
        int stop = (int) Math.min(armEnd, bed.getStop() + reach);
        return new int[] { start, stop };
    }
}
