/*
 * Runs CNMain end to end on inputs that TestData generates (FASTA, cytoband, a reference BAM and a
 * sample BAM) and checks segments.txt, logRatios.txt and the SNP bed it writes. makeInputs fills
 * the shared static state once: the generated data, the SNP table lines and the expected allele
 * counts. The run helpers write a properties file and pass its path to CNMain.main. The noisy and
 * deep tests build their own TestData but reuse knownSnps, and the last test calls Cnppet.dump
 * directly.
 */
package com.telvizo.copynumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telvizo.copynumber.cnppet.Cnppet;
import com.telvizo.copynumber.entities.StreamBed;

/**
 * CNMain on a generated genome: the sample has twice the reference coverage on chr1:150-450 kb,
 * half on chr2:900-1200 kb, and carries het and hom-alt alleles at known SNPs.
 */
public class CNMainTest {

    /**
     * One folder is shared by every test, and each run makes its own subfolder from its name, so
     * names passed to run and newFolder must differ between tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in makeInputs and only read afterwards.
     */
    private static TestData data;
    private static List<String> knownSnps = new ArrayList<>();
    private static Map<String, int[]> expectedCounts;

    @BeforeClass
    public static void makeInputs() throws Exception {
        data = new TestData(tmp.getRoot().toPath(), 1500000, "chr1", "chr2", "chr3");
        data.writeFasta();
        data.writeCytoband();
        // The reference BAM is written before any SNP is registered in hetSnps or homAltSnps; the
        // tests' own comments read the second argument as reads per kb.
        data.writeBam("reference.bam", 100, 1);
        // Every third known SNP (k % 3 == 0) becomes het and the next hom-alt, and the third gets
        // no alt reads; with SNPs every 100 kb from 50001, each chromosome gets 15 positions.
        int k = 0;
        for (String chr : data.genome.keySet()) {
            for (int pos = 50001; pos < 1500000; pos += 100000) {
                byte alt = data.altBase(chr, pos);
                if (k % 3 == 0) {
                    data.hetSnps.get(chr).put(pos, alt);
                } else if (k % 3 == 1) {
                    data.homAltSnps.get(chr).put(pos, alt);
                }
                k++;
                // k was already incremented, so names start at rs1; the table start is pos - 1
                // because the line is 0-based half-open while pos is 1-based, and the ref base is
                // read at index pos - 1 of the genome array.
                knownSnps.add(chr + "\t" + (pos - 1) + "\t" + pos + "\trs" + k + "\t0\t+\tsingle\t0.4\t0.1\tx\t"
                        + (char) data.genome.get(chr)[pos - 1] + "," + (char) alt + "\ty\t0.6,0.4");
            }
        }
        // Written after the SNP maps are filled.
        data.writeBam("sample.bam", 100, 2, new TestData.Region("chr1", 150000, 450000, 2.0),
                new TestData.Region("chr2", 900000, 1200000, 0.5));
        // Copied into a sorted map keyed "chr:pos", the form assertSnpCounts builds from the bed's
        // chromosome and end columns.
        expectedCounts = new TreeMap<>(data.alleleCounts);
    }

    private static Path run(String name, Path snpTable) throws Exception {
        return run(name, data, snpTable);
    }

    /**
     * Each run gets a fresh output folder, and the SNP output path points inside it, so runs never
     * share output files.
     */
    private static Path run(String name, TestData data, Path snpTable) throws Exception {
        Path out = tmp.newFolder(name).toPath();
        Path props = tmp.getRoot().toPath().resolve(name + ".properties");
        Files.write(props, ("filename=" + data.dir.resolve("sample.bam") + "\nrefname=" + data.dir.resolve("reference.bam")
                + "\nopname=" + out + "\nrefFasta=" + data.dir.resolve("genome.fa") + "\ncytoBand="
                + data.dir.resolve("cytoband.txt") + "\ndoPQSplit=true\nsnpZip=" + snpTable + "\nsnpOutPutFile="
                + out.resolve("baf.bed") + "\n").getBytes());
        CNMain.main(new String[]{props.toString()});
        return out;
    }

    /** Every SNP line carries the ref and alt read counts of the generated reads. */
    private static void assertSnpCounts(Path baf) throws Exception {
        List<String> lines = Files.readAllLines(baf);
        // One bed line per table line, whether or not the SNP carries an alt allele.
        assertEquals(knownSnps.size(), lines.size());
        Map<String, int[]> seen = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.split("\t");
            String key = f[0] + ":" + f[2];
            // Columns 5 and 6 hold the ref and alt read counts.
            int[] counts = {Integer.parseInt(f[5]), Integer.parseInt(f[6])};
            if (expectedCounts.containsKey(key)) {
                assertArrayEquals(key, expectedCounts.get(key), counts);
                seen.put(key, counts);
            } else {
                // SNPs absent from expectedCounts must still show reference reads and no alt
                // reads.
                assertEquals(key + " carries only the reference allele", 0, counts[1]);
                assertTrue(key, counts[0] > 0);
            }
        }
        // Checks that no het or hom-alt SNP is missing from the output.
        assertEquals(expectedCounts.keySet(), seen.keySet());
    }

    @Test
    public void plainSnpTableRunWritesSegmentsLogRatiosAndSnpCalls() throws Exception {
        Path table = tmp.getRoot().toPath().resolve("known.txt");
        Files.write(table, knownSnps);
        Path out = run("plain", table);

        List<String> segments = Files.readAllLines(out.resolve("segments.txt"));
        // The first line is a "#" line, so the calls start at the second line.
        assertTrue(segments.get(0), segments.get(0).startsWith("#"));
        List<String[]> calls = segments.stream().skip(1).map(l -> l.split("\t")).collect(Collectors.toList());
        // Column 5 is the copy number; the gain must cover at least 200-400 kb of the 150-450 kb
        // region and have a copy number above 2.5.
        assertTrue(calls.stream().anyMatch(f -> f[0].equals("chr1") && Integer.parseInt(f[1]) < 200000
                && Integer.parseInt(f[2]) > 400000 && Double.parseDouble(f[5]) > 2.5));
        assertTrue(calls.stream().anyMatch(f -> f[0].equals("chr2") && Integer.parseInt(f[1]) < 950000
                && Integer.parseInt(f[2]) > 1150000 && Double.parseDouble(f[5]) < 1.5));
        assertTrue(Files.size(out.resolve("logRatios.txt")) > 0);
        assertSnpCounts(out.resolve("baf.bed"));
        // The table is read once per bed: no handle on it stays open after the run.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> {
                try {
                    // A descriptor that closes while the list is read throws here and is counted
                    // as not open on the table.
                    return Files.readSymbolicLink(fd).equals(table);
                } catch (IOException e) {
                    return false;
                }
            }).count());
        }
    }

    /**
     * At 8 reads per kb the log ratios are noisy. The mixture keeps its loss, diploid and gain
     * components where they start, so the loss is CN 1 and the gain CN 3 (the gain peak's
     * label); the CN 4 peak lies above the gain peak, not on it, which would give 3.5.
     */
    @Test
    public void noisyRunGivesTheLossAndTheGainTheirPeaksCopyNumbers() throws Exception {
        // Its own folder, so its BAMs don't overwrite those of the shared data.
        TestData noisy = new TestData(tmp.newFolder("noisyData").toPath(), 1500000, "chr1", "chr2", "chr3");
        noisy.writeFasta();
        noisy.writeCytoband();
        noisy.writeBam("reference.bam", 8, 1);
        noisy.writeBam("sample.bam", 8, 7, new TestData.Region("chr1", 150000, 450000, 2.0),
                new TestData.Region("chr2", 900000, 1200000, 0.5));
        Path table = noisy.dir.resolve("known.txt");
        Files.write(table, knownSnps);
        List<String[]> calls = Files.readAllLines(run("noisy", noisy, table).resolve("segments.txt")).stream().skip(1)
                .map(l -> l.split("\t")).collect(Collectors.toList());
        assertTrue(calls.stream().anyMatch(f -> f[0].equals("chr1") && Integer.parseInt(f[1]) < 200000
                && Integer.parseInt(f[2]) > 400000 && Math.abs(Double.parseDouble(f[5]) - 3.0) < 0.2));
        assertTrue(calls.stream().anyMatch(f -> f[0].equals("chr2") && Integer.parseInt(f[1]) < 950000
                && Integer.parseInt(f[2]) > 1150000 && Double.parseDouble(f[5]) <= 1.2));
    }

    @Test
    public void zippedSnpTableGivesTheSameSnpCalls() throws Exception {
        Path zip = tmp.getRoot().toPath().resolve("known.zip");
        // The try closes the ZipOutputStream first, which finishes the archive, and then the file
        // stream.
        try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(os)) {
            z.putNextEntry(new ZipEntry("known.txt"));
            // A trailing newline ends the last table line, as Files.write does for the plain
            // table.
            z.write((String.join("\n", knownSnps) + "\n").getBytes());
            z.closeEntry();
        }
        assertSnpCounts(run("zipped", zip).resolve("baf.bed"));
    }

    /**
     * At 300 reads per kb the noise estimate falls below 0.025, so the boundary search around each
     * peak has radius 0; the gain on chr1's p arm is still called.
     */
    @Test
    public void deepRunCallsTheGainWithoutABoundarySearch() throws Exception {
        // Two chromosomes of 600000 and a sample gain on chr1:60-180 kb; only the first table line
        // is used as the SNP table.
        TestData deep = new TestData(tmp.newFolder("deepData").toPath(), 600000, "chr1", "chr2");
        deep.writeFasta();
        deep.writeCytoband();
        deep.writeBam("reference.bam", 300, 1);
        deep.writeBam("sample.bam", 300, 2, new TestData.Region("chr1", 60000, 180000, 2.0));
        Path table = deep.dir.resolve("known.txt");
        Files.write(table, knownSnps.subList(0, 1));
        List<String[]> calls = Files.readAllLines(run("deep", deep, table).resolve("segments.txt")).stream().skip(1)
                .map(l -> l.split("\t")).collect(Collectors.toList());
        assertTrue(calls.stream().anyMatch(f -> f[0].equals("chr1") && Integer.parseInt(f[1]) < 80000
                && Integer.parseInt(f[2]) > 160000 && Double.parseDouble(f[5]) > 2.5));
    }

    /** A properties file that cannot be read stops the run before the working directory is emptied. */
    @Test
    public void unreadablePropertiesFileDeletesNothing() throws Exception {
        // Written to the current working directory, which is the directory named in the method's
        // comment.
        Path kept = Files.write(Paths.get("kept-by-CNMain.txt"), "x".getBytes());
        try {
            // Any exception is swallowed: the test checks only that the file survives.
            CNMain.main(new String[]{tmp.getRoot().toPath().resolve("missing.properties").toString()});
        } catch (Exception expected) {
        }
        // deleteIfExists returns true only if the file was still there.
        assertTrue(Files.deleteIfExists(kept));
    }

    /**
     * Builds an AMP segment on chr1 and sets its point count directly.
     */
    private static StreamBed gain(int start, int stop, double logRatio, double cn, double score, int points) {
        StreamBed b = new StreamBed("chr1", 1, start, stop);
        b.setLogRatio(logRatio);
        b.setAMP(true);
        b.setCN(cn);
        b.setScore(score);
        b.numPoints = points;
        return b;
    }

    /** Neighbouring gains of like ratios merge into one segment that keeps a copy number, score and both point counts. */
    @Test
    public void likeNeighbouringGainsMergeWithCopyNumberScoreAndPoints() throws Exception {
        Path out = tmp.newFolder("dump").toPath();
        // Built from an empty stream, so only the segments given to dump are written.
        Cnppet cnppet = new Cnppet("s", "r", Stream.empty(), out.toString(), "f", 60, out, "snps", "baf");
        // The gains are 500 bp apart; the expected line spans 100000 to 300000, counts 10 + 8 = 18
        // points, keeps CN 3.0 and the score 7.0 of the first gain, and has log ratio 0.5.
        cnppet.dump(Stream.of(gain(100000, 200000, 0.6, 3, 7, 10), gain(200500, 300000, 0.5, 3, 5, 8)));
        assertTrue(Files.readAllLines(out.resolve("segments.txt"))
                .contains("chr1\t100000\t300000\t0.5\t18\t3.0\tAMP\t7.0"));
    }
}
