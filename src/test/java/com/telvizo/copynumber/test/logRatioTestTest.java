/*
 * Builds the same BAMs, cytoband and design as the counts test, then checks logRatioTest's
 * base.txt of log ratios per feature, the reruns compared with it, and a design with one
 * chromosome missing. The data is written once per class, and each test gets its own folder. The
 * rerun checks use Java assert, so a mismatch goes unreported unless assertions are enabled.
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

/** logRatioTest.main's steps: base.txt from generateLogRatios, then reruns compared with it (asserts need -ea). */
public class logRatioTestTest {

    /**
     * The rule is static and class-wide so data() writes the inputs once and they remain until the
     * last test has run.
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
        sample = data.writeBam("sample.bam", 100, 2,
                new TestData.Region("chr1", 40000, 120000, 2.0), new TestData.Region("chr2", 40000, 120000, 0.5));
        design = data.writeBackbone(10000, 1000);
    }

    private logRatioTest base(File dir) throws Exception {
        logRatioTest test = new logRatioTest(sample.toString(), reference.toString(), cytoband);
        // Writes one log ratio per design feature to base.txt in the test's folder.
        test.generateLogRatios(new File(dir, "base.txt").getPath(), design.toString());
        return test;
    }

    @Test
    public void baseHoldsTheLogRatiosAndEveryRerunMatchesIt() throws Exception {
        File dir = tmp.newFolder();
        logRatioTest test = base(dir);

        List<String[]> lines = Files.readAllLines(new File(dir, "base.txt").toPath()).stream()
                .map(l -> l.split("\t")).collect(Collectors.toList());
        assertEquals(Files.readAllLines(design).size() - 1, lines.size());
        // the sample has twice the reference depth on chr1 and half on chr2 at 40-120 kb
        double[] sum = new double[3];
        int[] n = new int[3];
        for (String[] f : lines) {
            int start = Integer.parseInt(f[1]);
            // These are the same buckets as for counts: 0 outside 40-120 kb, 1 for chr1 inside and
            // 2 for chr2 inside.
            int k = start < 40000 || start > 120000 ? 0 : f[0].equals("chr1") ? 1 : 2;
            sum[k] += Double.parseDouble(f[3]);
            n[k]++;
        }
        // The log ratios are base 2: equal depth gives about 0, double depth about log2(2) = 1 and
        // half depth about log2(0.5) = -1.
        assertEquals(0.0, sum[0] / n[0], 0.15);
        assertEquals(1.0, sum[1] / n[1], 0.2);
        assertEquals(-1.0, sum[2] / n[2], 0.2);

        test.setNumberofIterations(2);
        // Runs two reruns, each writing lrTest_<i>.txt under dir and comparing it with base.txt.
        test.iterativeLRTest(new File(dir, "base.txt").getPath(), dir.getPath() + File.separator, design.toString());
        // each iteration's file is deleted only after it matched base.txt
        assertFalse(new File(dir, "lrTest_0.txt").exists());
        assertFalse(new File(dir, "lrTest_1.txt").exists());
    }

    @Test
    public void aChangedBaseIsReported() throws Exception {
        File dir = tmp.newFolder();
        logRatioTest test = base(dir);
        Path base = new File(dir, "base.txt").toPath();
        List<String> lines = Files.readAllLines(base);
        String[] f = lines.get(0).split("\t");
        // Shifting the first log ratio by only 0.001 must already make the comparison fail.
        lines.set(0, f[0] + "\t" + f[1] + "\t" + f[2] + "\t" + (Double.parseDouble(f[3]) + 0.001));
        Files.write(base, lines);

        AssertionError reported = null;
        try {
            test.iterativeLRTest(base.toString(), dir.getPath() + File.separator, design.toString());
        } catch (AssertionError e) {
            reported = e;
        }
        assertNotNull("a changed log ratio in base.txt passed", reported);
        // The top stack frame lies in logRatioTest, so the error came from its own assert.
        assertEquals(logRatioTest.class.getName(), reported.getStackTrace()[0].getClassName());
        // lrTest_0.txt stays because a rerun file is deleted only once it has matched.
        assertTrue(new File(dir, "lrTest_0.txt").exists());
    }

    /** A chromosome of both BAMs with no features in the design is left out, and the others are written. */
    @Test
    public void aChromosomeWithoutFeaturesIsSkipped() throws Exception {
        File dir = tmp.newFolder();
        // Dropping every line that starts with chr2 keeps chr1's features and the design's one
        // other line.
        List<String> chr1 = Files.readAllLines(design).stream().filter(l -> !l.startsWith("chr2")).collect(Collectors.toList());
        Path design1 = new File(dir, "design1.txt").toPath();
        Files.write(design1, chr1);
        new logRatioTest(sample.toString(), reference.toString(), cytoband)
                .generateLogRatios(new File(dir, "base.txt").getPath(), design1.toString());
        // generateLogRatios must still write one line per chr1 feature, although chr2 is present
        // in both BAMs.
        assertEquals(chr1.size() - 1, Files.readAllLines(new File(dir, "base.txt").toPath()).size());
    }
}
