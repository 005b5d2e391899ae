/*
 * Checks that CnppetTask.compute prints one "name length" line per sequence record, including the
 * last. The result map gives the three records arrays of lengths 1, 2 and 3. System.out is swapped
 * for a buffer and restored in finally, even if compute throws.
 */
package com.telvizo.copynumber.cnppet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Phaser;

import org.junit.Test;

import htsjdk.samtools.SAMSequenceRecord;

public class CnppetTaskTest {

    /** Processing a sequence prints its name and array length; each sequence once, the last too. */
    @Test
    public void everySequenceOfTheListIsProcessed() {
        List<SAMSequenceRecord> recs = Arrays.asList(new SAMSequenceRecord("chr1", 100),
                new SAMSequenceRecord("chr2", 100), new SAMSequenceRecord("chr3", 100));
        HashMap<SAMSequenceRecord, double[]> result = new HashMap<>();
        for (int i = 0; i < recs.size(); i++)
            result.put(recs.get(i), new double[i + 1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            new CnppetTask(new Phaser(), "s", "r", recs, result, new HashMap<>()).compute();
        } finally {
            System.setOut(old);
        }
        // Sorting the printed lines makes the check independent of the order they were printed in.
        String[] lines = out.toString().trim().split("\\R");
        Arrays.sort(lines);
        assertEquals(Arrays.asList("chr1 1", "chr2 2", "chr3 3"), Arrays.asList(lines));
    }
}
