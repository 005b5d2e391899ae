/*
 * Reads a tab-separated copy-number file, groups its rows by chromosome into BED streams and
 * log-ratio builders, then segments the log ratios and writes the aberrations found to
 * AGWSegments.txt in the output directory. The constructor checks the input, recreates the output
 * file and parses the whole file through Streams, so a new instance is ready for Process. Process
 * builds the signal from the per-chromosome builders, hands the per-chromosome streams and
 * chromosome order to PeakSegmenter, then filters each chromosome's aberrations and appends them
 * through dump.
 */
package com.telvizo.copynumber;

import com.telvizo.copynumber.cnppet.PeakSegmenter;
import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;
import com.telvizo.math.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

/**
 * Works with an AGW generated file.
 * It parses the file chromosome by chromosome and passes on the information to PeakSegmenter to
 * identify areas of significant aberrations.
 */
public class AGWAdapter {
    private Path agw;
    /**
     * Passed to PeakSegmenter in Process before callAGWStream, so changing it after Process has run has no
     * effect.
     */
    private boolean doPQSplit = true;
    private VanKarmanVortexStream<StreamBed> vanKarman;
    /**
     * Chromosome whose rows are being gathered; a row naming another chromosome flushes the
     * gathered rows under this name.
     */
    private String prevChr;
    private DoubleStream.Builder lrBuilder;
    private double dlrs;
    private double[] signal;


    //Dump the contents to file
    private Function<Stream<StreamBed>, Integer> dumper = (s) -> {
        this.dump(s);
        return 0;
    };
    private ConcurrentHashMap<String, Stream<StreamBed>> aberrationsInt;
    /**
     * Chromosome names in the order their runs of rows were met, handed to PeakSegmenter together
     * with vanKarman.
     */
    private List<String> seqs;
    private Path segmentFile;
    private Path outputPath;


    private Stream.Builder<StreamBed> bedBuilder;
    private DoubleStream.Builder logRatioBuilder;

    /**
     * Joins every per-chromosome builder except chrX, chrY and chrM (any case) into a new builder,
     * in the key order of the concurrent map rather than file order. Each per-chromosome builder
     * is built here, and a DoubleStream.Builder can be built only once, so a second call on one
     * instance throws IllegalStateException.
     */
    public DoubleStream.Builder getLogRatioBuilder() {
        logRatioBuilder = DoubleStream.builder();

        // Collect the log ratios of all chromosomes except X, Y and M
        Consumer<String> logRatioStreamer = (chr) -> {
            if (!chr.equalsIgnoreCase("chrX") && !chr.equalsIgnoreCase("chrY") && !chr.equalsIgnoreCase("chrM")) {

                if (builders.containsKey(chr)) {

                    builders.get(chr).build().forEachOrdered((v) -> {
                        logRatioBuilder.add(v);
                    });

                }
            }
        };

        builders.keySet().forEach(logRatioStreamer);
        return logRatioBuilder;
    }

    private ConcurrentHashMap<String, DoubleStream.Builder> builders;

    public AGWAdapter(String agwFilePath, Path outdir) throws Exception {
        agw = new File(agwFilePath).toPath();
        if (!Files.exists(agw)) {
            throw new Exception("invalid Path");
        }
        seqs = new ArrayList<String>();
        outputPath = outdir;
        // The name is joined with a backslash, so for example outdir "out" gives
        // "out\AGWSegments.txt".
        segmentFile = new File(outputPath
                + "\\" + "AGWSegments.txt")
                .toPath();
        // Recreating the file clears an earlier run's results, since dump only appends, and APPEND
        // without CREATE needs the file to exist.
        Files.deleteIfExists(segmentFile);
        Files.createFile(segmentFile);
        vanKarman = new VanKarmanVortexStream<StreamBed>();
        builders = new ConcurrentHashMap<String, DoubleStream.Builder>();
        Streams();


    }

    public void Streams() {
        // Gathering starts as chr1, put in seqs up front; if the first data row names another
        // chromosome, an empty chr1 stream is registered at that row.
        prevChr = "chr1";
        seqs.add(prevChr);
        lrBuilder = DoubleStream.builder();
        bedBuilder = Stream.builder();

        Consumer<String> readfile = (line) -> {
            // Columns used are 1 chromosome, 2 start, 3 stop and 7 log ratio; a name without the
            // chr prefix gets one, so "7" and "chr7" match.
            final String[] s = line.split("\t");
            String chr = s[1];
            if (!chr.startsWith("chr")) {
                chr = "chr" + chr;
            }
            if (!builders.containsKey(chr)) {
                builders.put(chr, DoubleStream.builder());
            }
            // Names are compared ignoring case, so "chr1" and "CHR1" continue one run of rows.
            if (chr.equalsIgnoreCase(prevChr)) {
                double lr = Double.parseDouble(s[7]);
                int start = Integer.parseInt(s[2]);
                int stop = Integer.parseInt(s[3]);
                // NaN and infinite ratios are skipped, but the row still takes part in the
                // chromosome-change check.
                if (Double.isFinite(lr)) {
                    builders.get(chr).add(lr);
                    lrBuilder.add(lr);
                    StreamBed sb = new StreamBed(new BedEntry(chr, MathUtils.ChrAsInt(chr), start, stop));
                    sb.setLogRatio(lr);
                    // Add to stream bed builder
                    bedBuilder.add(sb);
                }
            } else {
                vanKarman.AddStream(prevChr, bedBuilder.build());
                vanKarman.AddLoopForStream(prevChr, "getStream", Functions.streamBedProvider);
                System.out.println(prevChr);

                seqs.add(chr);
                prevChr = chr;

                bedBuilder = Stream.builder();
                if (!builders.containsKey(chr)) {
                    builders.put(chr, DoubleStream.builder());
                }

                double lr = Double.parseDouble(s[7]);
                int start = Integer.parseInt(s[2]);
                int stop = Integer.parseInt(s[3]);
                if (Double.isFinite(lr)) {
                    builders.get(chr).add(lr);
                    lrBuilder.add(lr);
                    StreamBed sb = new StreamBed(new BedEntry(chr, MathUtils.ChrAsInt(chr), start, stop));
                    sb.setLogRatio(lr);
                    // Add to stream bed builder
                    bedBuilder.add(sb);
                }

            }

        };
        try (Stream<String> lines = Files.lines(agw)) {
            // The first two lines are skipped as headers; the last chromosome has no later change,
            // so it is flushed after the loop. An IOException opening the file is printed, not
            // thrown.
            lines.skip(2).forEach(readfile);
            vanKarman.AddStream(prevChr, bedBuilder.build());
            vanKarman.AddLoopForStream(prevChr, "getStream", Functions.streamBedProvider);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void Process() throws Exception {
        signal = this.getLogRatioBuilder().build().toArray();
        PeakSegmenter cnppet = new PeakSegmenter(Arrays.stream(signal).boxed(), signal, 0.5, 0, 5, 3, 0.25, 5);
        dlrs = Utils.noise(signal);
        cnppet.setSplitPQArms(doPQSplit);
        cnppet.callAGWStream(this.vanKarman, this.seqs);
        this.aberrationsInt = cnppet.getAberrationsAGW();
        Consumer<String> dumpAberrations = (sq) -> {
            // Keys come from the same map, so each get finds a stream; every chromosome's filtered
            // aberrations land in the one segment file.
            this.dumper.apply(Functions.aberrationFilter.apply(aberrationsInt.get(sq)));
            Consumer<StreamBed> dump = (b) -> {
                try {
                    System.out.print(b.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

        };

        aberrationsInt
                .keySet().stream().forEachOrdered(dumpAberrations);
    }

    /**
     * Dump aberration stream to file
     *
     * @param s aberration stream
     * @return number of entries dumped to file
     */
    public int dump(Stream<StreamBed> s) {
        // Entries are sorted with the shared BED comparator and duplicates dropped by equals; the
        // returned size counts these distinct entries, including filtered ones that are not
        // written.
        List<StreamBed> l = s.sorted(Functions.bedComparator).distinct().collect(Collectors.toList());
        Consumer<StreamBed> write = (sb) -> {
            if (!sb.isFiltered) {
                try {
                    // Each entry is written as its toString bytes in the platform charset with no
                    // separator added, opening and closing the file per entry; a failed write is
                    // printed and the next entry still goes.
                    Files.write(segmentFile,
                                sb.toString().getBytes(),
                                StandardOpenOption.APPEND);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        l.stream().forEachOrdered(write);
        return l.size();
    }

    public static void main(String[] args) {
        String fin = "C:\\Users\\jdoe\\copyarea\\agW.txt";
        String outdir = "C:\\Users\\jdoe\\copyarea\\temp\\sorted";
        try {
            new AGWAdapter(fin, new File(outdir).toPath()).Process();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
