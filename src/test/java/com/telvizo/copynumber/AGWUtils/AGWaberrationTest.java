package com.telvizo.copynumber.AGWUtils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AGWaberrationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs main on an AGW report (22 header lines, then the rows) and the segments file at its fixed
     * relative path; returns what it prints.
     */
    private String compare(List<String> rows, List<String> segmentLines) throws Exception {
        List<String> report = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            report.add("#header " + i);
        }
        report.addAll(rows);
        Path agw = tmp.newFile("agw.txt").toPath();
        Files.write(agw, report);
        Path segments = Paths.get("C:/AgilentProjects/CytoSeq/BetaTesters/SiteA/BB/SID01segments.txt");
        Files.createDirectories(segments.getParent());
        Files.write(segments, segmentLines);

        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            AGWaberration.main(new String[]{agw.toString()});
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    /** The segments file starts with the "#" date line that segments files carry. */
    @Test
    public void mainPrintsConfusionMatricesForAgreeingAndDifferingCalls() throws Exception {
        String text = compare(Arrays.asList(
                "1\tchr1\tp36\t1000000\t2000000\t40\t0.6\t0\tx\ty",
                "2\tchr2\tp21\t5000000\t6000000\t40\t0\t-0.8\tx\ty",
                "3\tchr3\tp21\t1000000\t1500000\t30\t0.5\t0\tx\ty",
                "snv\tchr3\t1\t2"), Arrays.asList("#2026-12-16",
                "chr1\t1200000\t1800000\t0.55\t50\t3.0",
                "chr2\t5500000\t7000000\t-0.7\t60\t1.0",
                "chr4\t1000000\t3000000\t0.9\t80\t3.0",
                "chr5\t1000000\t3000000\t0\t80\t2.0\tLOH"));
        String amp = text.substring(text.indexOf("AMPLIFICATIONS"), text.indexOf("DELETIONS"));
        String del = text.substring(text.indexOf("DELETIONS"));
        // amplifications: chr1 agrees, chr4 only in the segments, chr3 only in the report
        assertTrue(amp, amp.contains("SC+\t1 \t 1"));
        assertTrue(amp, amp.contains("SC-\t1 \t  - "));
        assertTrue(amp, amp.contains("False positives: [chr4"));
        assertTrue(amp, amp.contains("False negatives: [chr3"));
        // deletions: chr2 overlaps a third of the longer call, a partial true positive; chr5 LOH is dropped
        assertTrue(del, del.contains("SC+\t1 \t 0"));
        assertTrue(del, del.contains("SC-\t0 \t  - "));
        assertTrue(del, del.contains("True positives partial matches: [chr2"));
    }

    /** An AGW call lying wholly inside one segment is a full match, not a partial one. */
    @Test
    public void aShorterCallInsideASegmentIsAFullMatch() throws Exception {
        String text = compare(Arrays.asList("1\tchr1\tp36\t1200000\t1300000\t20\t0.6\t0\tx\ty"),
                Arrays.asList("chr1\t1000000\t2000000\t0.5\t50\t3.0"));
        String amp = text.substring(text.indexOf("AMPLIFICATIONS"), text.indexOf("DELETIONS"));
        assertTrue(amp, amp.contains("SC+\t1 \t 0"));
        assertTrue(amp, amp.contains("True positives partial matches: []"));
    }
}
