package com.telvizo.copynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Test;

public class AGWAdapterTest {

    /**
     * main reads the export at its fixed relative name (one file name with backslashes on Linux)
     * and appends the aberrations to AGWSegments.txt beside it. Four chromosomes of 300 rows, noise
     * sd 0.1: rows 100-179 of chr2 at +1, rows 150-249 of chr4 (the last group) at -1.
     */
    @Test
    public void mainWritesTheGainAndTheLossOfTheLastChromosome() throws Exception {
        Path export = Paths.get("C:\\Users\\jdoe\\copyarea\\agW.txt");
        Path segments = Paths.get("C:\\Users\\jdoe\\copyarea\\temp\\sorted\\AGWSegments.txt");
        Random random = new Random(2);
        List<String> rows = new ArrayList<>();
        rows.add("FEPARAMS\tx");
        rows.add("ProbeName\tChr\tStart\tStop\tA\tB\tC\tLogRatio");
        for (int c = 1; c <= 4; c++) {
            for (int i = 0; i < 300; i++) {
                double lr = 0.1 * random.nextGaussian();
                if (c == 2 && i >= 100 && i < 180) lr += 1;
                if (c == 4 && i >= 150 && i < 250) lr -= 1;
                int start = 10000 + i * 5000;
                rows.add("P" + i + "\tchr" + c + "\t" + start + "\t" + (start + 60) + "\t0\t0\t0\t" + lr);
            }
        }
        Files.write(export, rows);
        PrintStream err = System.err;
        try {
            // PeakSegmenter's window dump has no file on this path and prints a trace per row
            System.setErr(new PrintStream(new ByteArrayOutputStream()));
            AGWAdapter.main(new String[0]);
            System.setErr(err);
            int gainPoints = 0;
            int lossPoints = 0;
            for (String line : Files.readAllLines(segments)) {
                String[] f = line.split("\t");
                int start = Integer.parseInt(f[1]);
                int stop = Integer.parseInt(f[2]);
                double lr = Double.parseDouble(f[3]);
                // a segment reaches from the stop of its first row to the stop of the row after it
                if (f[0].equals("chr2")) {
                    assertTrue(line, f[6].equals("AMP") && lr > 0.7 && start >= 510060 && stop <= 910060);
                    gainPoints += Integer.parseInt(f[4]);
                } else {
                    assertTrue(line, f[0].equals("chr4") && f[6].equals("DEL") && lr < -0.7
                            && start >= 760060 && stop <= 1260060);
                    lossPoints += Integer.parseInt(f[4]);
                }
            }
            assertEquals(80, gainPoints);
            assertEquals(100, lossPoints);
        } finally {
            System.setErr(err);
            Files.deleteIfExists(export);
            Files.deleteIfExists(segments);
        }
    }

    /**
     * A chromosome of three rows ahead of a long one leaves the long one's levels alone: its
     * segments are the same whether it comes first or second. Log ratios are multiples of 1/1024,
     * so both runs subtract the same mean.
     */
    @Test
    public void aShortChromosomeAheadLeavesTheNextOnesSegmentsAlone() throws Exception {
        Random random = new Random(2);
        double[] lr = new double[300];
        for (int i = 1; i < 299; i++) {
            lr[i] = Math.round((0.2 * random.nextGaussian() + (i >= 100 && i < 180 ? 0.4 : 0)) * 1024) / 1024.0;
        }
        List<String> alone = segmentsOf("chr1", lr, new double[3]);
        assertTrue(alone.size() > 0);
        assertEquals(alone, segmentsOf("chr2", new double[3], lr));
    }

    /** Runs main on the groups as chr1, chr2, ... and returns chr's segment lines without the name. */
    private static List<String> segmentsOf(String chr, double[]... groups) throws Exception {
        Path export = Paths.get("C:\\Users\\jdoe\\copyarea\\agW.txt");
        Path segments = Paths.get("C:\\Users\\jdoe\\copyarea\\temp\\sorted\\AGWSegments.txt");
        List<String> rows = new ArrayList<>();
        rows.add("FEPARAMS\tx");
        rows.add("ProbeName\tChr\tStart\tStop\tA\tB\tC\tLogRatio");
        for (int c = 0; c < groups.length; c++) {
            for (int i = 0; i < groups[c].length; i++) {
                int start = 10000 + i * 5000;
                rows.add("P" + i + "\tchr" + (c + 1) + "\t" + start + "\t" + (start + 60) + "\t0\t0\t0\t" + groups[c][i]);
            }
        }
        Files.write(export, rows);
        PrintStream err = System.err;
        try {
            System.setErr(new PrintStream(new ByteArrayOutputStream()));
            AGWAdapter.main(new String[0]);
            return Files.readAllLines(segments).stream().filter(l -> l.startsWith(chr + "\t"))
                    .map(l -> l.substring(chr.length())).collect(Collectors.toList());
        } finally {
            System.setErr(err);
            Files.deleteIfExists(export);
            Files.deleteIfExists(segments);
        }
    }
}
