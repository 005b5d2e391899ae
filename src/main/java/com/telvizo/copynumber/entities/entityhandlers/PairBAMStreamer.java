package com.telvizo.copynumber.entities.entityhandlers;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.KnownSNP;
import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;
import com.telvizo.copynumber.oneseq.BamReaderPool;
import com.telvizo.math.Utils;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;

/**
 * Streams a sample BAM against a reference BAM. The full constructors count the reads of both
 * files in fixed windows tiled along each chromosome arm and turn the windows with enough
 * reference reads into log2 ratios; the read-query methods hand out the reads of a region.
 * Both BAMs must be indexed.
 */
public class PairBAMStreamer {

    private static final Logger logger = Logger.getLogger(PairBAMStreamer.class);

    /** A window needs more reference reads than this to be valid. */
    private static final int MIN_REF_READS = 20;

    /** Regions with fewer sample reads get no SNP pile-up (the snppet convention). */
    private static final int MIN_PILEUP_READS = 40;

    /** Mapped reads with a mapping quality above zero are counted. */
    private static final Predicate<SAMRecord> countable =
            r -> !r.getReadUnmappedFlag() && r.getMappingQuality() > 0;

    private final String sample;
    private final String reference;
    private final int window;
    private final ReferenceSequence ref;
    private final boolean useDesignSummaries;
    private final List<ChromosomeArmSequenceRecord> sequences;

    private volatile BamReaderPool pool;
    private volatile boolean pileUpSNPs = false;

    /** Valid windows per record, in the order of sequences. */
    private List<List<StreamBed>> windows = new ArrayList<>();
    /** Log ratios of the valid autosomal windows, in sequence order and then by position. */
    private double[] autosomalLogRatios = new double[0];
    /** Design regions per record name, sorted by start. */
    private final Map<String, List<StreamBed>> design = new HashMap<>();

    private int sampleCount = 0;
    private int refCount = 0;

    /**
     * Counts both BAMs in windows of the given size.
     *
     * @param sample sample BAM
     * @param reference reference BAM
     * @param outputPath output directory (nothing is written there)
     * @param window window size in bp
     * @param ref reference sequence, used for the SNP pile-up of design regions
     * @param cytoband cytoband file giving the arm splits
     * @param designFile design BED (chr, 0-based start, end), may be null
     * @param useDesignSummaries whether design regions carry their read counts and log ratio
     */
    public PairBAMStreamer(String sample, String reference, String outputPath, int window,
            ReferenceSequence ref, Path cytoband, Path designFile, boolean useDesignSummaries) throws IOException {
        this.sample = sample;
        this.reference = reference;
        this.window = window;
        this.ref = ref;
        this.useDesignSummaries = useDesignSummaries;
        this.sequences = MathUtils.getResolvedDictionary(sample, reference, cytoband).collect(Collectors.toList());
        this.pool = new BamReaderPool(sample, reference);
        if (designFile != null)
            readDesign(designFile);
        countWindows();
    }

    /** Same as the 8-argument constructor, with design regions carrying coordinates only. */
    public PairBAMStreamer(String sample, String reference, String outputPath, int window,
            ReferenceSequence ref, Path cytoband, Path designFile) throws IOException {
        this(sample, reference, outputPath, window, ref, cytoband, designFile, false);
    }

    /** Dictionary and readers only, without counting (QC use). */
    public PairBAMStreamer(String sample, String reference, Path cytoband) throws IOException {
        this.sample = sample;
        this.reference = reference;
        this.window = 0;
        this.ref = null;
        this.useDesignSummaries = false;
        this.sequences = MathUtils.getResolvedDictionary(sample, reference, cytoband).collect(Collectors.toList());
        this.pool = new BamReaderPool(sample, reference);
    }

    /** Number of windows on the p arm (index 0) and q arm (index 1) of a record. */
    private int[] tileCounts(int[] s) {
        return new int[] { tiles(s[0], s[1]), tiles(s[2], s[3]) };
    }

    private int tiles(int a, int b) {
        return b > a ? (b - a + window - 1) / window : 0;
    }

    /**
     * Counts every record in parallel, builds the valid windows with their log ratios and the
     * totals.
     */
    private void countWindows() {
        int n = sequences.size();
        int[][] sampleCounts = new int[n][];
        int[][] refCounts = new int[n][];

        IntStream.range(0, n).parallel().forEach(i -> {
            ChromosomeArmSequenceRecord rec = sequences.get(i);
            int[] s = rec.getSplits();
            int[] nt = tileCounts(s);
            int[][] counts = new int[2][nt[0] + nt[1]];
            // Task 0 counts the sample, task 1 the reference, each with its own reader.
            IntStream.range(0, 2).parallel().forEach(t -> {
                int[] c = counts[t];
                query(t == 0, rec.getSequenceName(), 0, 0).filter(countable).forEach(r -> {
                    int p0 = r.getAlignmentStart() - 1;
                    if (p0 >= s[0] && p0 < s[1])
                        c[(p0 - s[0]) / window]++;
                    else if (p0 >= s[2] && p0 < s[3])
                        c[nt[0] + (p0 - s[2]) / window]++;
                });
            });
            sampleCounts[i] = counts[0];
            refCounts[i] = counts[1];
        });

        List<List<StreamBed>> wins = new ArrayList<>();
        DoubleStream.Builder lrs = DoubleStream.builder();
        long totalSample = 0, totalRef = 0;
        for (int i = 0; i < n; i++) {
            ChromosomeArmSequenceRecord rec = sequences.get(i);
            String name = rec.getSequenceName();
            int chrIndex = Utils.ChrAsInt(name);
            boolean autosome = chrIndex >= 1 && chrIndex <= 22;
            int[] s = rec.getSplits();
            int n0 = tileCounts(s)[0];
            List<StreamBed> list = new ArrayList<>();
            for (int k = 0; k < sampleCounts[i].length; k++) {
                int sc = sampleCounts[i][k];
                int rc = refCounts[i][k];
                totalSample += sc;
                totalRef += rc;
                if (rc <= MIN_REF_READS || sc <= 0)
                    continue;
                int start = k < n0 ? s[0] + k * window : s[2] + (k - n0) * window;
                int stop = Math.min(start + window, k < n0 ? s[1] : s[3]);
                double lr = Utils.log2((double) sc / rc);
                StreamBed w = new StreamBed(name, chrIndex, start, stop);
                w.incrementSampleCount(sc);
                w.incrementRefCount(rc);
                w.setLogRatio(lr);
                w.setStartIndex(list.size());
                w.setEndIndex(list.size() + 1);
                w.isFiltered = false;
                list.add(w);
                if (autosome)
                    lrs.add(lr);
            }
            wins.add(list);
        }
        windows = wins;
        autosomalLogRatios = lrs.build().toArray();
        sampleCount = (int) totalSample;
        refCount = (int) totalRef;
        logger.info("windows of " + window + " bp: " + autosomalLogRatios.length + " valid autosomal, sample reads "
                + sampleCount + ", reference reads " + refCount);
    }

    /** Reads the design BED: tab separated chr, 0-based start and end; other lines are skipped. */
    private void readDesign(Path designFile) throws IOException {
        Map<String, ChromosomeArmSequenceRecord> byName = new HashMap<>();
        sequences.forEach(rec -> byName.put(plainName(rec.getSequenceName()), rec));
        try (Stream<String> lines = Files.lines(designFile)) {
            lines.map(l -> l.split("\t"))
                    .filter(f -> f.length >= 3 && f[1].matches("\\d+") && f[2].matches("\\d+"))
                    .forEachOrdered(f -> {
                        ChromosomeArmSequenceRecord rec = byName.get(plainName(f[0]));
                        if (rec == null)
                            return;
                        design.computeIfAbsent(rec.getSequenceName(), k -> new ArrayList<>())
                                .add(new StreamBed(rec.getSequenceName(), rec.getSequenceIndex(),
                                        Integer.parseInt(f[1]), Integer.parseInt(f[2])));
                    });
        }
        design.values().forEach(l -> l.sort(Comparator.comparingInt(StreamBed::getStart)));
    }

    /** Chromosome name without a leading "chr", upper case. */
    private static String plainName(String chr) {
        String c = chr.trim();
        if (c.regionMatches(true, 0, "chr", 0, 3))
            c = c.substring(3);
        return c.toUpperCase();
    }

    /**
     * Lazily queried reads of one BAM overlapping contig:start-end (1-based, inclusive; zero/zero
     * is the whole contig). A pooled reader is taken when the stream is first read and handed back
     * when it ends or is closed. A contig the BAM lacks gives no reads.
     */
    private Stream<SAMRecord> query(boolean fromSample, String contig, int start, int end) {
        ReadSpliterator spl = new ReadSpliterator(fromSample, contig, start, end);
        return StreamSupport.stream(spl, false).onClose(spl::release);
    }

    private class ReadSpliterator extends Spliterators.AbstractSpliterator<SAMRecord> {
        private final boolean fromSample;
        private final String contig;
        private final int start, end;
        private BamReaderPool owner;
        private SamReader reader;
        private SAMRecordIterator iterator;
        private boolean done = false;

        ReadSpliterator(boolean fromSample, String contig, int start, int end) {
            super(Long.MAX_VALUE, Spliterator.ORDERED | Spliterator.NONNULL);
            this.fromSample = fromSample;
            this.contig = contig;
            this.start = start;
            this.end = end;
        }

        @Override
        public synchronized boolean tryAdvance(Consumer<? super SAMRecord> action) {
            if (done)
                return false;
            if (iterator == null) {
                owner = pool;
                reader = fromSample ? owner.getSampleReader() : owner.getReferenceReader();
                try {
                    if (reader.getFileHeader().getSequenceIndex(contig) < 0) {
                        release();
                        return false;
                    }
                    iterator = reader.queryOverlapping(contig, start, end);
                } catch (RuntimeException e) {
                    release();
                    throw e;
                }
            }
            if (iterator.hasNext()) {
                try {
                    action.accept(iterator.next());
                } catch (RuntimeException e) {
                    // the reader goes back to the pool even when the consumer fails
                    release();
                    throw e;
                }
                return true;
            }
            release();
            return false;
        }

        /** Closes the iterator and hands the reader back; safe to call more than once. */
        synchronized void release() {
            done = true;
            if (iterator != null) {
                iterator.close();
                iterator = null;
            }
            if (reader != null) {
                if (fromSample)
                    owner.closeSampleReader(reader);
                else
                    owner.closeReferenceReader(reader);
                reader = null;
            }
        }
    }

    /** Countable reads of the region on contig, 0-based half-open [start, stop). */
    private Stream<SAMRecord> regionReads(boolean fromSample, String contig, int start, int stop) {
        return query(fromSample, contig, start + 1, stop).filter(countable);
    }

    /** Log2 ratios of the valid autosomal windows, in getSequences() order and then by position. */
    public DoubleStream.Builder getLogRatioBuilder() {
        DoubleStream.Builder b = DoubleStream.builder();
        for (double lr : autosomalLogRatios)
            b.add(lr);
        return b;
    }

    /** Countable sample reads over all windows of all records. */
    public int getSampleCount() {
        return sampleCount;
    }

    /** Countable reference reads over all windows of all records. */
    public int getRefCount() {
        return refCount;
    }

    /**
     * Scale applied to the log ratios when the library totals differ by more than ten percent.
     * The ratios are raw log2(sample/reference) and are centred downstream on their mean, so they
     * are left as they are.
     */
    public double getNorm() {
        return 1.0;
    }

    /**
     * The valid windows of every record (indices 0..n-1 per record), keyed by the record objects
     * of getSequences(), each with a "getStream" loop.
     */
    public VanKarmanVortexStream<StreamBed> getVanKarman() {
        VanKarmanVortexStream<StreamBed> vk = new VanKarmanVortexStream<>();
        for (int i = 0; i < sequences.size(); i++) {
            ChromosomeArmSequenceRecord rec = sequences.get(i);
            vk.AddStream(rec, windows.isEmpty() ? Stream.<StreamBed>empty() : windows.get(i).stream());
            vk.AddLoopForStream(rec, "getStream", Functions.streamBedProvider);
        }
        return vk;
    }

    /** One record per chromosome present in both BAMs, with its arm splits. */
    public List<ChromosomeArmSequenceRecord> getSequences() {
        return sequences;
    }

    /** Window size in bp. */
    public int getWindow() {
        return window;
    }

    /** Closes the idle readers and opens a fresh reader pool; counts and windows are kept. */
    public void Refresh() {
        BamReaderPool old = pool;
        pool = new BamReaderPool(sample, reference);
        old.close();
    }

    /** Turns on the SNP pile-up of the design regions handed out by getDesignBuilder(). */
    public void StreamsSNP() {
        pileUpSNPs = true;
    }

    /**
     * A fresh stream of copies of the design regions per record name. With design summaries the
     * regions carry their read counts and log ratio; after StreamsSNP() they carry their SNP
     * pile-up.
     */
    public ConcurrentHashMap<String, Stream<StreamBed>> getDesignBuilder() {
        ConcurrentHashMap<String, Stream<StreamBed>> map = new ConcurrentHashMap<>();
        design.forEach((chr, regions) -> {
            Stream<StreamBed> s = regions.stream().map(StreamBed::new);
            if (useDesignSummaries)
                s = s.map(this::summarise);
            if (pileUpSNPs)
                s = s.map(this::pileUp);
            map.put(chr, s);
        });
        return map;
    }

    private StreamBed summarise(StreamBed b) {
        int s = (int) regionReads(true, b.chr, b.getStart(), b.getStop()).count();
        int r = (int) regionReads(false, b.chr, b.getStart(), b.getStop()).count();
        b.incrementSampleCount(s);
        b.incrementRefCount(r);
        if (s > 0 && r > 0)
            b.setLogRatio(Utils.log2((double) s / r));
        return b;
    }

    /** One KnownSNP per base of the region, filled with the bases and qualities of the sample reads. */
    private StreamBed pileUp(StreamBed b) {
        List<SAMRecord> reads = getSampleStreams(b).collect(Collectors.toList());
        if (reads.size() < MIN_PILEUP_READS) {
            b.setKnownSNP(Stream.empty());
            return b;
        }
        int start = b.getStart();
        int stop = b.getStop();
        byte[] refBases = ref.getSequenceUpperCase(b.chr, start, stop);
        List<KnownSNP> snps = new ArrayList<>(stop - start);
        for (int p = start; p < stop; p++)
            snps.add(new KnownSNP(b.chr, p, p + 1, refBases[p - start]));
        for (SAMRecord r : reads) {
            byte[] bases = r.getReadBases();
            byte[] quals = r.getBaseQualities();
            for (AlignmentBlock blk : r.getAlignmentBlocks()) {
                for (int j = 0; j < blk.getLength(); j++) {
                    int p = blk.getReferenceStart() + j - 1;
                    int q = blk.getReadStart() - 1 + j;
                    if (p >= start && p < stop && q < bases.length && q < quals.length)
                        snps.get(p - start).setQual(bases[q], quals[q]);
                }
            }
        }
        b.setKnownSNP(snps.stream().filter(k -> k.getAltCount() >= 1 || k.getRefCount() >= 1));
        return b;
    }

    /**
     * Countable reads overlapping the bed on the arm's contig: [0] from the sample, [1] from the
     * reference. Read lazily.
     */
    public List<Stream<SAMRecord>> getOverlapping(StreamBed bed, ChromosomeArmSequenceRecord arm) {
        String contig = arm.getSequenceName();
        return Arrays.asList(regionReads(true, contig, bed.getStart(), bed.getStop()),
                regionReads(false, contig, bed.getStart(), bed.getStop()));
    }

    /** Countable sample reads overlapping the bed. */
    public Stream<SAMRecord> getSampleStreams(StreamBed bed) {
        return regionReads(true, bed.chr, bed.getStart(), bed.getStop());
    }

    /** Countable sample reads covering the SNP's 1-based position getStop(). */
    public Stream<SAMRecord> getReads(KnownSNP snp) {
        return query(true, snp.getChr(), snp.getStop(), snp.getStop()).filter(countable);
    }

    /** All reference reads overlapping the bed, unfiltered. */
    public Stream<SAMRecord> getStreamForRef(StreamBed bed) {
        return query(false, bed.chr, bed.getStart() + 1, bed.getStop());
    }
}
