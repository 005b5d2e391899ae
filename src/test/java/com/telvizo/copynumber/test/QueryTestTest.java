/*
 * Builds BAMs, a cytoband and a backbone design once per class with TestData, then checks
 * QueryTest's baseline counts, its iterative recounts against that baseline, and a design that
 * lacks one chromosome. Each test works in its own new folder under the shared temporary root, so
 * the output files of different tests never collide. The recount checks rely on Java assert, so
 * they report nothing unless assertions are enabled.
 */
package com.telvizo.copynumber.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvizo.copynumber.TestData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** QueryTest.main's steps: a baseline of sample counts, then recounts compared with it (asserts need -ea). */
public class QueryTestTest {

    /**
     * The rule is static and class-wide so the files written in data() last for every test of the
     * class and are removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Path design;
    private static Path sample;
    private static Path reference;
    private static Path cytoband;

    @BeforeClass
    public static void data() throws Exception {
        TestData data = new TestData(tmp.getRoot().toPath(), 200000, "chr1", "chr2");
        cytoband = data.writeCytoband();
        reference = data.writeBam("reference.bam", 100, 1);
        // The two regions scale the sample's depth by 2.0 on chr1 and by 0.5 on chr2 between 40
        // and 120 kb.
        sample = data.writeBam("sample.bam", 100, 2,
                new TestData.Region("chr1", 40000, 120000, 2.0), new TestData.Region("chr2", 40000, 120000, 0.5));
        design = data.writeBackbone(10000, 1000);
    }

    private QueryTest baseline(File dir) {
        QueryTest test = new QueryTest(sample.toString(), reference.toString(), cytoband);
        // Writes the sample's baseline counts over the design's features to sampleCounts.txt in
        // the test's folder.
        test.GenerateSampleCounts(design.toString(), new File(dir, "sampleCounts.txt").getPath(), 0, 24);
        return test;
    }

    @Test
    public void baselineHoldsTheReadCountsAndEveryRecountMatchesIt() throws Exception {
        File dir = tmp.newFolder();
        QueryTest test = baseline(dir);
        String counts = new File(dir, "sampleCounts.txt").getPath();

        List<String[]> lines = Files.readAllLines(new File(counts).toPath()).stream()
                .map(l -> l.split("\t")).collect(Collectors.toList());
        // There is one count line per design feature; the design has one more line that is not a
        // feature.
        assertEquals(Files.readAllLines(design).size() - 1, lines.size());
        // 100 bp reads at 100 per kb overlap a 1000 bp feature about 110 times; x2 on chr1 and x0.5 on chr2 at 40-120 kb
        double[] sum = new double[3];
        int[] n = new int[3];
        for (String[] f : lines) {
            int start = Integer.parseInt(f[1]);
            // Bucket 0 is everything outside 40-120 kb, 1 is chr1 inside it and 2 is chr2 inside
            // it; a feature starting exactly at 120000 still counts as inside.
            int k = start < 40000 || start > 120000 ? 0 : f[0].equals("chr1") ? 1 : 2;
            sum[k] += Integer.parseInt(f[3]);
            n[k]++;
        }
        // The normal mean must fall between 95 and 125, around the expected 110, and the region
        // means must be near 2 and 0.5 times it; for example, a chr1 mean of 220 against 110
        // passes.
        double normal = sum[0] / n[0];
        assertTrue("normal " + normal, normal > 95 && normal < 125);
        assertEquals(2.0, sum[1] / n[1] / normal, 0.3);
        assertEquals(0.5, sum[2] / n[2] / normal, 0.1);

        test.setNumberofIterations(2);
        // Runs two iterations, each writing countsTest_<i>.txt under dir (the trailing separator
        // makes the path a folder prefix) and comparing it with the baseline.
        test.iterativeCountsTest(counts, dir.getPath() + File.separator, design.toString(), 0, 24);
        // each iteration's file is deleted only after it matched the baseline
        assertFalse(new File(dir, "countsTest_0.txt").exists());
        assertFalse(new File(dir, "countsTest_1.txt").exists());
    }

    @Test
    public void aChangedBaselineIsReported() throws Exception {
        File dir = tmp.newFolder();
        QueryTest test = baseline(dir);
        String counts = new File(dir, "sampleCounts.txt").getPath();
        List<String> lines = Files.readAllLines(new File(counts).toPath());
        String[] f = lines.get(0).split("\t");
        // Raises the first feature's baseline count by one, so the first recount cannot match it.
        lines.set(0, f[0] + "\t" + f[1] + "\t" + f[2] + "\t" + (Integer.parseInt(f[3]) + 1));
        Files.write(new File(counts).toPath(), lines);

        AssertionError reported = null;
        try {
            test.iterativeCountsTest(counts, dir.getPath() + File.separator, design.toString(), 0, 24);
        } catch (AssertionError e) {
            reported = e;
        }
        assertNotNull("a changed baseline count passed", reported);
        // The top stack frame is in QueryTest, showing that the error came from QueryTest's own
        // assert rather than from this test.
        assertEquals(QueryTest.class.getName(), reported.getStackTrace()[0].getClassName());
        // The mismatching recount file stays, since a file is removed only after a match.
        assertTrue(new File(dir, "countsTest_0.txt").exists());
    }

    /** A chromosome of both BAMs with no features in the design is left out, and the others are counted. */
    @Test
    public void aChromosomeWithoutFeaturesIsSkipped() throws Exception {
        File dir = tmp.newFolder();
        // Dropping every line that starts with chr2 keeps chr1's features and the design's one
        // other line.
        List<String> chr1 = Files.readAllLines(design).stream().filter(l -> !l.startsWith("chr2")).collect(Collectors.toList());
        Path design1 = new File(dir, "design1.txt").toPath();
        Files.write(design1, chr1);
        new QueryTest(sample.toString(), reference.toString(), cytoband)
                .GenerateSampleCounts(design1.toString(), new File(dir, "sampleCounts.txt").getPath(), 0, 24);
        // Counting must still finish, with one line per chr1 feature, although chr2 is present in
        // both BAMs.
        assertEquals(chr1.size() - 1, Files.readAllLines(new File(dir, "sampleCounts.txt").toPath()).size());
    }
}
