package com.telvizo.copynumber.entities.entityhandlers;

import com.telvizo.copynumber.entities.StreamVCF;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;

import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.util.IOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Streams the records of a VCF file (plain or gzipped) as StreamVCF entries.
 */
public class VCFStreamer {

    private final Path vcf;

    /** Partitions records into [0] without and [1] with a known (ID column) identifier. */
    private static final Function<Stream<StreamVCF>, List<Stream.Builder<StreamVCF>>> isKnownRef = st -> {
        List<Stream.Builder<StreamVCF>> parts = Arrays.asList(Stream.builder(), Stream.builder());
        st.forEachOrdered(v -> parts.get(v.isKnown ? 1 : 0).add(v));
        return parts;
    };

    /** Every record, in order. */
    private static final Function<Stream<StreamVCF>, Stream.Builder<StreamVCF>> specified = st -> {
        Stream.Builder<StreamVCF> b = Stream.builder();
        st.forEachOrdered(b::add);
        return b;
    };

    public VCFStreamer(Path vcf) throws IOException {
        this.vcf = vcf;
    }

    /** One StreamVCF per data line, in file order; header lines (#) are skipped. */
    public Stream<StreamVCF> getVcfEntries() throws IOException {
        return readRecords(vcf, f -> true).stream();
    }

    /**
     * Reads the tab-split data lines of a VCF that pass the filter into StreamVCF entries, marking
     * those with an ID (column 2 not ".") as known. The file is closed when read.
     */
    private static List<StreamVCF> readRecords(Path vcf, Predicate<String[]> keep) throws IOException {
        try (BufferedReader reader = IOUtil.openFileForBufferedReading(vcf)) {
            return reader.lines().filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> l.split("\t"))
                    .filter(keep).map(f -> {
                        StreamVCF v = new StreamVCF(f, 0, false);
                        v.isKnown = f.length > 2 && !f[2].equals(".");
                        return v;
                    }).collect(Collectors.toList());
        }
    }

    /** Chromosome name without a leading "chr", upper case. */
    private static String plainName(String chr) {
        String c = chr.trim();
        if (c.regionMatches(true, 0, "chr", 0, 3))
            c = c.substring(3);
        return c.toUpperCase();
    }

    /**
     * For each path, the single-base substitutions carrying DP4 on seq's chromosome, sorted, keyed
     * by the path. Records with an ID are marked known. Every key has an "isKnownRef" loop
     * (List of two builders: [0] unknown, [1] known) and a "specified" loop (one builder of all).
     */
    public static VanKarmanVortexStream<StreamVCF> GetFisherCompatibleStreams(List<Path> paths,
            SAMSequenceRecord seq) throws IOException {
        VanKarmanVortexStream<StreamVCF> vk = new VanKarmanVortexStream<>();
        String chr = plainName(seq.getSequenceName());
        for (Path p : paths) {
            List<StreamVCF> records = readRecords(p, f -> f.length > 2 && plainName(f[0]).equals(chr));
            records = records.stream()
                    .filter(v -> v.hasInfoField("DP4") && v.getRef().length() == 1 && v.getAlt().length() == 1)
                    .sorted(Functions.vcfComaprator)
                    .collect(Collectors.toList());
            vk.AddStream(p, records.stream());
            vk.AddLoopForStream(p, "isKnownRef", isKnownRef);
            vk.AddLoopForStream(p, "specified", specified);
        }
        return vk;
    }
}
