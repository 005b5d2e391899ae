/*
 * Writes a two-chromosome cytoband, reads it with getPqArmHg19 and checks each chromosome's arm
 * bounds, then checks ChrAsInt on prefixed and bare names.
 */
package com.telvizo.copynumber.cnppet.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MathUtilsTest {

    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Arms end and start at the acen bands; X is also found as chr23, as Streamlet looks it up. */
    @Test
    public void cytobandGivesArmBoundsUnderNameAndNumber() throws Exception {
        Path cytoband = tmp.newFile("cytoband.txt").toPath();
        Files.write(cytoband, Arrays.asList(
                "chr1\t0\t2300000\tp36.33\tgneg",
                "chr1\t121500000\t125000000\tp11.1\tacen",
                "chr1\t125000000\t128900000\tq11\tacen",
                "chr1\t128900000\t249250621\tq44\tgpos",
                "chrX\t0\t58100000\tp11.1\tgneg",
                "chrX\t58100000\t60600000\tp11.1\tacen",
                "chrX\t60600000\t63000000\tq11.1\tacen",
                "chrX\t63000000\t155270560\tq28\tgneg"));
        Map<String, int[]> arms = MathUtils.getPqArmHg19(cytoband);
        // The bounds are the p start, the start of the first acen band, the end of the last acen
        // band and the chromosome end; for chr1 these are 0, 121,500,000, 128,900,000 and
        // 249,250,621.
        assertArrayEquals(new int[]{0, 121500000, 128900000, 249250621}, arms.get("chr1"));
        assertArrayEquals(new int[]{0, 58100000, 63000000, 155270560}, arms.get("chrX"));
        assertArrayEquals(arms.get("chrX"), arms.get("chr23"));
        assertEquals(23, MathUtils.ChrAsInt("chrX"));
        // A bare name without the chr prefix is read too: Y gives 24.
        assertEquals(24, MathUtils.ChrAsInt("Y"));
        assertEquals(7, MathUtils.ChrAsInt("chr7"));
    }
}
