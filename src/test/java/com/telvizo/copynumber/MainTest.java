package com.telvizo.copynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
}
