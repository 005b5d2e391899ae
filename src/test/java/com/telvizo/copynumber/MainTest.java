package com.telvizo.copynumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.oneseq.BreakpointLocator;
import com.telvizo.copynumber.oneseq.CopyOs;
import com.telvizo.copynumber.oneseq.DesignStreamer;
import com.telvizo.copynumber.oneseq.OneSeqBed;
import com.telvizo.copynumber.oneseq.Streamlet;
import com.telvizo.copynumber.params.CnppetParams;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Main runs CopyOs.RunCopyNumber once: the sample has twice the reference coverage on
     * chr1:150-450 kb and half on chr2:900-1200 kb; chr3 is equal. With a feature every 12.5 kb
     * the loss's noise puts false breakpoints inside it, so it is written whole only when they are
     * cut at the peaks themselves and the earlier of two close losses is kept.
     */
    @Test
    public void runWritesLogRatiosAndSegmentsOfTheGainAndTheLoss() throws Exception {
        TestData data = new TestData(tmp.getRoot().toPath(), 1500000, "chr1", "chr2", "chr3");
        Path fasta = data.writeFasta();
        Path cytoband = data.writeCytoband();
        Path backbone = data.writeBackbone(12500, 500);
        Path reference = data.writeBam("reference.bam", 100, 1);
        Path sample = data.writeBam("sample.bam", 100, 3, new TestData.Region("chr1", 150000, 450000, 2.0),
                new TestData.Region("chr2", 900000, 1200000, 0.5));
        String base = tmp.getRoot().toPath().resolve("out").toString();

        Main.main(new String[]{"1", backbone.toString(), backbone.toString(), sample.toString(), reference.toString(),
                cytoband.toString(), fasta.toString(), base});

        Path out = tmp.getRoot().toPath().resolve("out_0\\");
        List<String> ratios = Files.readAllLines(out.resolve("logRatios.txt"));
        // one line per feature: the design's header line is the only one left out
        assertEquals(Files.readAllLines(backbone).size() - 1, ratios.size());
        assertEquals(4, ratios.get(0).split("\t").length);
        List<String[]> segments = Files.readAllLines(out.resolve("segments.txt")).stream().map(l -> l.split("\t"))
                .collect(Collectors.toList());
        assertTrue(segments.stream().anyMatch(f -> f[0].equals("chr1") && Integer.parseInt(f[1]) < 200000
                && Integer.parseInt(f[2]) > 400000 && Double.parseDouble(f[5]) > 2.5));
        assertTrue(segments.stream().anyMatch(f -> f[0].equals("chr2") && Integer.parseInt(f[1]) < 925000
                && Integer.parseInt(f[2]) > 1175000 && Double.parseDouble(f[5]) < 1.5));
        for (String[] f : segments) {
            assertTrue(String.join(" ", f), f[0].equals("chr1") && Double.parseDouble(f[5]) > 2.5
                    || f[0].equals("chr2") && Double.parseDouble(f[5]) < 1.5);
        }
        assertTrue(Files.exists(out.resolve("params.txt")));
    }

    /**
     * Three losses on chr1 and three gains on chr2, the first two of each far apart with an
     * aberration of the other direction between them: the middle one is written too.
     */
    @Test
    public void runKeepsAnAberrationThatFollowsOneOfTheOtherDirection() throws Exception {
        TestData data = new TestData(tmp.getRoot().toPath(), 1500000, "chr1", "chr2");
        Path fasta = data.writeFasta();
        Path cytoband = data.writeCytoband();
        Path backbone = data.writeBackbone(12500, 500);
        Path reference = data.writeBam("reference.bam", 100, 1);
        Path sample = data.writeBam("sample.bam", 100, 3, new TestData.Region("chr1", 50000, 250000, 0.5),
                new TestData.Region("chr1", 300000, 550000, 2.0), new TestData.Region("chr1", 800000, 1000000, 0.5),
                new TestData.Region("chr1", 1200000, 1450000, 0.5), new TestData.Region("chr2", 50000, 250000, 2.0),
                new TestData.Region("chr2", 300000, 750000, 0.5), new TestData.Region("chr2", 800000, 1000000, 2.0),
                new TestData.Region("chr2", 1200000, 1450000, 2.0));
        String base = tmp.getRoot().toPath().resolve("out").toString();

        Main.main(new String[]{"1", backbone.toString(), backbone.toString(), sample.toString(), reference.toString(),
                cytoband.toString(), fasta.toString(), base});

        List<String[]> segments = Files.readAllLines(tmp.getRoot().toPath().resolve("out_0\\").resolve("segments.txt"))
                .stream().map(l -> l.split("\t")).collect(Collectors.toList());
        assertTrue(segments.stream().anyMatch(f -> f[0].equals("chr1") && f[6].equals("DEL")
                && Integer.parseInt(f[1]) < 850000 && Integer.parseInt(f[2]) > 950000));
        assertTrue(segments.stream().anyMatch(f -> f[0].equals("chr2") && f[6].equals("AMP")
                && Integer.parseInt(f[1]) < 850000 && Integer.parseInt(f[2]) > 950000));
    }

    /**
     * With extend on, chr2's first segment extends left over chr2's features, chr1's last segment
     * extends right although chr2 follows, and an empty list comes back empty.
     */
    @Test
    public void adjustExtendsEachChromosomesSegmentsOverItsOwnFeatures() throws Exception {
        Path features = tmp.getRoot().toPath().resolve("logRatios.txt");
        double[] chr1 = {-1, -1, -1, 0, 0, 0, 1, 1, 1, 1, 1, 1};
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < chr1.length; i++) {
            lines.add("chr1\t" + i * 10000 + "\t" + (i * 10000 + 500) + "\t" + chr1[i]);
        }
        for (int i = 0; i < 6; i++) {
            lines.add("chr2\t" + i * 10000 + "\t" + (i * 10000 + 500) + "\t1.0");
        }
        Files.write(features, lines);
        CnppetParams params = new CnppetParams();
        params.setExtend(true);
        List<StreamBed> segs = new ArrayList<>(Arrays.asList(new StreamBed("chr1", 1, 0, 20500),
                new StreamBed("chr1", 1, 60000, 80500), new StreamBed("chr2", 2, 30000, 50500)));
        segs.forEach(s -> s.setLogRatio(1));

        List<StreamBed> adjusted = CopyOs.adjust(segs, features, params);

        assertEquals(110500, adjusted.get(1).getStop());
        assertEquals(0, adjusted.get(2).getStart());
        assertTrue(CopyOs.adjust(new ArrayList<>(), features, params).isEmpty());
    }

    /**
     * Noise below 0.025 on more than 100 values still gives a fit, and a step filter with a unit
     * kernel gives the unweighted filter's values.
     */
    @Test
    public void locatorFitsCleanDataAndWeightsTheStepFilterByItsRadius() throws Exception {
        BreakpointLocator locator = new BreakpointLocator(0.5, 1, 5);
        Random random = new Random(5);
        double[] values = new double[200];
        for (int i = 0; i < values.length; i++) {
            values[i] = 0.01 * random.nextGaussian();
        }
        locator.init(values, 0);
        assertEquals(3, locator.Compute().length);

        double[] step = {0, 0, 0, 1, 1, 1, 1, 0};
        double[] unit = {1, 1, 1, 1, 1, 1, 1, 1};
        assertArrayEquals(locator.Convolve(step, null, 1), locator.Convolve(step, unit, 1), 1e-9);
        assertArrayEquals(locator.Convolve(step, null, 3), locator.Convolve(step, unit, 3), 1e-9);
    }

    /** Nesting mode 1 keeps two gains of one direction that lie apart. */
    @Test
    public void nestingMergeModeKeepsSeparateAberrations() {
        CnppetParams params = new CnppetParams();
        params.setNestingFilter(1);
        List<OneSeqBed> beds = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            double lr = i >= 30 && i < 60 || i >= 120 && i < 150 ? 1.0 : 0.0;
            beds.add(new OneSeqBed("chr1\t" + i * 10000 + "\t" + (i * 10000 + 500) + "\t" + lr, true, 2));
        }
        Streamlet streamlet = new Streamlet(params, null, 0.1, beds, 1, null);

        assertTrue(streamlet.call());
        List<StreamBed> aberrations = streamlet.getAberrations();
        assertTrue(aberrations.stream().anyMatch(b -> b.getStart() == 300000 && b.getStop() == 600500));
        assertTrue(aberrations.stream().anyMatch(b -> b.getStart() == 1200000 && b.getStop() == 1500500));
    }

    /**
     * With windowfrac -2 each feature is normalised by the means of its whole chromosome: a sample
     * holding every reference read 1, 2 or 3 times, by feature, gives one log ratio per factor.
     */
    @Test
    public void normalisedCountsUseTheWholeChromosomesMeans() throws Exception {
        TestData data = new TestData(tmp.getRoot().toPath(), 1500000, "chr1", "chr2");
        Path cytoband = data.writeCytoband();
        Path backbone = data.writeBackbone(12500, 500);
        Path reference = data.writeBam("reference.bam", 100, 1);
        Path sample = tmp.getRoot().toPath().resolve("sample.bam");
        try (SamReader reader = SamReaderFactory.makeDefault().open(reference);
             SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true)
                     .makeBAMWriter(reader.getFileHeader(), true, sample)) {
            for (SAMRecord r : reader) {
                for (int k = 0; k <= r.getAlignmentStart() / 12500 * 7 % 3; k++) {
                    writer.addAlignment(r);
                }
            }
        }
        Path out = tmp.getRoot().toPath().resolve("logRatios.txt");

        new DesignStreamer(backbone, backbone, cytoband, 0, 0, -2f, out, false).Stream(sample.toString(),
                reference.toString(), cytoband, new BreakpointLocator(0.5, 1, 5));

        assertEquals(3, Files.readAllLines(out).stream().map(l -> l.split("\t")).filter(f -> f[0].equals("chr1"))
                .map(f -> Math.round(Double.parseDouble(f[3]) * 1e6)).distinct().count());
    }
}
