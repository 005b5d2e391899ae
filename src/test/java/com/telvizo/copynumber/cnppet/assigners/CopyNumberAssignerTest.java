/*
 * Writes three SNP lines to baf1.bed, runs CopyNumberAssigner.main, and checks that baf.bed keeps
 * the first 16 columns of each line and rewrites column 17, which is 0.5 on every input line.
 */
package com.telvizo.copynumber.cnppet.assigners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CopyNumberAssignerTest {

    /**
     * main rescores the SNP lines of baf1.bed into baf.bed (both fixed names, each one file name
     * on Linux): a hom-alt, a hom-ref and a het SNP with their read counts.
     */
    @Test
    public void mainRescoresTheHetProbabilityOfEachSnp() throws Exception {
        Path in = Paths.get("C:\\Users\\user1\\copyarea\\temp\\sorted\\baf1.bed");
        Path out = Paths.get("C:\\Users\\user1\\copyarea\\temp\\sorted\\baf.bed");
        // Columns 6 and 7 hold the read counts: 0 and 9 for the hom-alt SNP, 7 and 0 for the
        // hom-ref SNP, and 4 and 4 for the het SNP.
        List<String> lines = Arrays.asList(
                "chr3\t50000\t50001\tG\tA\t0\t9\t9.0\t0.0\t0.0\t0.0\t0.0\t0.4\t0.1\t1.0\t0.0\t0.5\t2.0\ttrue",
                "chr3\t100000\t100001\tT\tC\t7\t0\t0.0\t0.0\t0.0\t7.0\t0.0\t0.4\t0.1\t0.0\t1.0\t0.5\t2.0\ttrue",
                "chr3\t150000\t150001\tA\tG\t4\t4\t4.0\t0.0\t4.0\t0.0\t0.0\t0.4\t0.1\t0.5\t0.5\t0.5\t2.0\ttrue");
        Files.write(in, lines);
        // Deleting the output first keeps a baf.bed left by an earlier run from passing the test.
        Files.deleteIfExists(out);
        try {
            CopyNumberAssigner.main(new String[0]);
            List<String> rescored = Files.readAllLines(out);
            assertEquals(lines.size(), rescored.size());
            double[] het = new double[3];
            for (int i = 0; i < lines.size(); i++) {
                String[] before = lines.get(i).split("\t");
                String[] after = rescored.get(i).split("\t");
                assertEquals(Arrays.asList(before).subList(0, 16), Arrays.asList(after).subList(0, 16));
                assertNotEquals("0.5", after[16]);
                het[i] = Double.parseDouble(after[16]);
            }
            // The balanced 4/4 SNP must score above both one-sided SNPs.
            assertTrue(het[2] > het[0] && het[2] > het[1]);
        } finally {
            // Both fixed files are removed even when an assertion fails, so no file outlives the
            // test.
            Files.deleteIfExists(in);
            Files.deleteIfExists(out);
        }
    }
}
