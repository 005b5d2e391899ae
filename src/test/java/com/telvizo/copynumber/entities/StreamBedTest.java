/*
 * Formats two StreamBeds with toString, parses each line back with the String constructor, and
 * checks that the text round-trips, header line included.
 */
package com.telvizo.copynumber.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class StreamBedTest {

    /** segments.txt lines read back as the LOH step reads them, the "#date" line first. */
    @Test
    public void segmentsLinesReadBackWithTheirDateLine() {
        StreamBed gain = new StreamBed("chr2", 2, 1000, 5000);
        gain.setLogRatio(1.0);
        gain.setNumPoints(12);
        StreamBed loh = new StreamBed("chrX", 23, 100, 900);
        loh.setLogRatio(0.5);
        loh.setLOH(true);
        // The header keeps its trailing newline; it is trimmed before parsing, yet toString must
        // give the line back with the newline.
        List<String> lines = Arrays.asList("#2026-01-01 10:00\n", gain.toString(), loh.toString());

        List<StreamBed> read = lines.stream().map(l -> new StreamBed(l.trim())).collect(Collectors.toList());
        assertEquals(lines, read.stream().map(StreamBed::toString).collect(Collectors.toList()));
        // The header line parses to a bed that is not valid.
        assertFalse(read.get(0).isValid());
        String[] f = gain.toString().split("\t");
        // A log ratio of 1.0 gives copy number 4.0 in column 6, that is, 2 × 2^1.
        assertEquals(Arrays.asList("chr2", "1000", "5000", "1.0", "12", "4.0"), Arrays.asList(f).subList(0, 6));
        // chrX reads back as index 23, and the LOH segment, with log ratio 0.5, reads back with
        // copy number 2.0.
        assertEquals(23, read.get(2).getChrIndex());
        assertEquals(2.0, read.get(2).getCN(), 0);
        assertTrue(read.get(2).toString().contains("LOH"));
    }
}
