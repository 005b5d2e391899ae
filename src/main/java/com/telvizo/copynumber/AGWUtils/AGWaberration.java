/*
 * Loads aberration calls from a report into an overlap detector and an interval list, then checks
 * the calls of a segments file against them and tallies amplification and deletion matches, misses
 * and extra calls. The private parsers fill aCGHoverlaps and aCGHIntervalLst; compareToSureCall
 * reads them and fills ampCM and delCM, which printReport shows. So a parse must run before the
 * comparison and the comparison before the report, and a second comparison adds to the same
 * tallies.
 */
package com.telvizo.copynumber.AGWUtils;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMTextHeaderCodec;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.util.BufferedLineReader;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.OverlapDetector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class AGWaberration {

    /**
     * Padding of 0 on both sides, set in the constructor, means only real overlaps are found. Each
     * call is added as its own key and value, so lookups return the CNVInterval objects with their
     * log ratios.
     */
    private OverlapDetector<CNVInterval> aCGHoverlaps = null;
    /**
     * An IntervalList needs a header with a sequence dictionary, which is why one is built from
     * text in the constructor.
     */
    private IntervalList aCGHIntervalLst = null;
    private ConfusionMatrixMetrics ampCM = null;
    private ConfusionMatrixMetrics delCM = null;
    private String reportName;


    private SAMFileHeader samheader = null;

    public AGWaberration(String reportFileName) {

        reportName = reportFileName;

        aCGHoverlaps = new OverlapDetector<CNVInterval>(0, 0);
        samheader = getSAMHeaderFromString();
        aCGHIntervalLst = new IntervalList(samheader);

        ampCM = new ConfusionMatrixMetrics();
        delCM = new ConfusionMatrixMetrics();
    }

    /**
     * Skips 22 header lines and echoes every later line. Rows with at least 10 tab fields become
     * calls: column 1 chromosome, 3 start, 4 end, 5 point count. The log ratio is column 6, or
     * column 7 when column 6 is zero; for example 0 and -0.4 give -0.4.
     */
    private void parseAGWReport() {
        try (Stream<String> lines = Files.lines(new File(reportName).toPath())) {
            lines.skip(22).forEachOrdered(
                    (l) -> {
                        System.out.println(l);
                        String[] s = l.split("\t");
                        if (s.length >= 10)    //get theCNV lines.skip the SNV lines
                        {
                            CNVInterval cnv = new CNVInterval(s[1], Integer.parseInt(s[3]), Integer.parseInt(s[4]),
                                                              Integer.parseInt(s[5]));
                            if (Double.parseDouble(s[6]) != 0) {
                                cnv.setLogRatio(Double.parseDouble(s[6]));
                            } else {
                                cnv.setLogRatio(Double.parseDouble(s[7]));
                            }
                            aCGHoverlaps.addLhs(cnv, cnv);
                            aCGHIntervalLst.add(cnv);
                        }
                    }
            );
        } catch (Exception ex) {
            // A failing row is printed and ends parsing; rows already read stay in both sets.
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same columns but keeps only rows with exactly 12 fields and strips thousands
     * separators from start and end, so "1,234,567" becomes 1234567. The log ratio is the first
     * non-zero of columns 6 and 7; when both are zero it is column 8, or column 9 when 8 is zero
     * too, so 0, 0, 0, -0.3 gives -0.3.
     */
    private void parseAGW3Report() {
        try (Stream<String> lines = Files.lines(new File(reportName).toPath())) {
            lines.skip(22).forEachOrdered(
                    (l) -> {
                        String[] s = l.split("\t");
                        if (s.length == 12)    //get theCNV lines.skip the SNV lines
                        {
                            CNVInterval cnv = new CNVInterval(s[1],
                                                              Integer.parseInt(s[3].replaceAll(",", "")),
                                                              Integer.parseInt(s[4].replaceAll(",", "")),
                                                              Integer.parseInt(s[5]));
                            if (Double.parseDouble(s[6]) == 0 && Double.parseDouble(s[7]) == 0) {
                                cnv.setLogRatio(Double.parseDouble(s[8]) != 0 ? Double.parseDouble(s[8]) : Double
                                        .parseDouble(s[9]));
                            } else {
                                cnv.setLogRatio(Double.parseDouble(s[6]) != 0 ? Double.parseDouble(s[6]) : Double
                                        .parseDouble(s[7]));
                            }
                            aCGHoverlaps.addLhs(cnv, cnv);
                            aCGHIntervalLst.add(cnv);
                        }
                    }
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lines containing "LOH" and the "#" date line of a segments file are dropped. Columns are chrom, start, end, log ratio, points. Any
     * line that fails to parse ends the comparison, including the aCGH-only pass below, since both
     * share one try.
     */
    public void compareToSureCall(String SureCallFName) {

        try (Stream<String> lines = Files.lines(new File(SureCallFName).toPath())) {
            // Filled while the segments file is read, so the pass over unmatched calls after the
            // loop must come second.
            OverlapDetector<CNVInterval> sureCall = new OverlapDetector<CNVInterval>(0, 0);
            lines.filter((l) -> l.indexOf("LOH") == -1 && !l.startsWith("#")).forEachOrdered(
                    (l) -> {
                        int percentOv = 0;
                        String[] s = l.split("\t");
                        CNVInterval sc = new CNVInterval(s[0], Integer.parseInt(s[1]), Integer.parseInt(s[2]),
                                                         Integer.parseInt(s[4]));
                        sc.setLogRatio(Double.parseDouble(s[3]));
                        sureCall.addLhs(sc, sc);
                        //look for overlaps in the aCGH calls
                        Set<CNVInterval> intrvl = aCGHoverlaps.getOverlaps(sc);
                        if (intrvl.isEmpty()) {
                            // With no overlap the segment is a false positive sized end minus
                            // start, one less than length(); a log ratio of exactly 0 counts as a
                            // deletion.
                            if (sc.getLogRatio() > 0) {
                                ampCM.incrementFreqCntFP(sc.getEnd() - sc.getStart(), sc);
                            } else {
                                delCM.incrementFreqCntFP(sc.getEnd() - sc.getStart(), sc);
                            }
                        } else {
                            // A segment may overlap several calls; each adds a true positive,
                            // typed by the sign of that aCGH call rather than of the segment.
                            Iterator<CNVInterval> li = intrvl.iterator();
                            while (li.hasNext()) {
                                CNVInterval c = li.next();
                                int intersectionLength = c.getIntersectionLength(sc);
                                int minLen = Math.min(sc.length(), c.length());
                                int maxLen = Math.max(sc.length(), c.length());
                                // Partial overlap is measured against the longer interval and
                                // truncated: a 1,000 bp segment meeting a 4,000 bp call over 500
                                // bp gives 500*100/4000 = 12.5, so 12.
                                if (intersectionLength < minLen) {
                                    percentOv = (int) ((intersectionLength * 100.0) / maxLen);
                                } else {
                                    //case when the AGW calls a smaller interval within an aberration call while the
                                    //sureCall makes one call for the same.
                                    //AGW: chr1:53000000-55000000 -0.4
                                    //AGW: chr1:53700000-54000000 -0.6

                                    // Either call lies wholly inside the other, so this is a full match.
                                    percentOv = 100;
                                }
                                if (c.getLogRatio() > 0) {
                                    ampCM.incrementFreqCntTP(percentOv, sc);
                                } else {
                                    delCM.incrementFreqCntTP(percentOv, sc);
                                }
                            }
                        }
                    }
            );
            //in aCGH but not in sureCall
            ArrayList<CNVInterval> li = new ArrayList<CNVInterval>(aCGHoverlaps.getAll());
            for (CNVInterval c : li) {
                Set<CNVInterval> intrvl = sureCall.getOverlaps(c);
                if (intrvl.isEmpty()) {
                    if (c.getLogRatio() > 0) {
                        ampCM.incrementFreqCntFN(c.length(), c);
                    } else {
                        delCM.incrementFreqCntFN(c.length(), c);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a header from literal text naming chr1 to chr22, chrX, chrY and chrM, only to give
     * the interval list a sequence dictionary; no file is read.
     */
    private SAMFileHeader getSAMHeaderFromString() {
        String samHeader =
                "@HD\tVN:1.0\tGO:none\tSO:coordinate\n" +
                        "@SQ\tSN:chr1\tLN:249250621\n" +
                        "@SQ\tSN:chr2\tLN:243199373\n" +
                        "@SQ\tSN:chr3\tLN:198022430\n" +
                        "@SQ\tSN:chr4\tLN:191154276\n" +
                        "@SQ\tSN:chr5\tLN:180915260\n" +
                        "@SQ\tSN:chr6\tLN:171115067\n" +
                        "@SQ\tSN:chr7\tLN:159138663\n" +
                        "@SQ\tSN:chr8\tLN:146364022\n" +
                        "@SQ\tSN:chr9\tLN:141213431\n" +
                        "@SQ\tSN:chr10\tLN:135534747\n" +
                        "@SQ\tSN:chr11\tLN:135006516\n" +
                        "@SQ\tSN:chr12\tLN:133851895\n" +
                        "@SQ\tSN:chr13\tLN:115169878\n" +
                        "@SQ\tSN:chr14\tLN:107349540\n" +
                        "@SQ\tSN:chr15\tLN:102531392\n" +
                        "@SQ\tSN:chr16\tLN:90354753\n" +
                        "@SQ\tSN:chr17\tLN:81195210\n" +
                        "@SQ\tSN:chr18\tLN:78077248\n" +
                        "@SQ\tSN:chr19\tLN:59128983\n" +
                        "@SQ\tSN:chr20\tLN:63025520\n" +
                        "@SQ\tSN:chr21\tLN:48129895\n" +
                        "@SQ\tSN:chr22\tLN:51304566\n" +
                        "@SQ\tSN:chrX\tLN:155270560\n" +
                        "@SQ\tSN:chrY\tLN:59373566\n" +
                        "@SQ\tSN:chrM\tLN:16571\n" +
                        "@RG\tID:2_S036\tPL:Illumina\tSM:NA11419\tLB:backboneCancer\tPU:Unknown\n" +
                        "@PG\tID:bwa\tVN:0.6.2-r126\tPN:bwa\n";
        return new SAMTextHeaderCodec().decode(BufferedLineReader.fromString(samHeader), null);
    }

    /**
     * Returns null, after printing the error, when the BAM file cannot be opened.
     */
    private SAMFileHeader getSAMFileHeaderFromBAM() {
        SAMFileHeader sh = null;
        try {
            SamReader r = SamReaderFactory.makeDefault()
                    .open(new File("D:/CytoSeq/bamfiles/cytoseqFinalDesign/L001_S034_KJSC111314KJ195D_Sorted_03Dec2014_09_52_35_108.bam"));
            sh = r.getFileHeader();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sh;
    }

    /**
     * For each type, the SC+ row shows the summed true-positive and false-positive tallies and the
     * SC- row the false-negative sum; the label entries recorded under TP, FP and FN follow.
     */
    public void printReport() {
        System.out.println("########AMPLIFICATIONS###########");
        System.out.println("#CONFUSION MATRIX");
        System.out.println("\taCGH+ \t aCGH-");
        System.out.println("SC+\t" + ampCM.overlapFracTP.getSumFreq() + " \t " + ampCM.lengthFP.getSumFreq());
        System.out.println("SC-\t" + ampCM.lengthFN.getSumFreq() + " \t  - ");
        System.out.println("#Non-concordance of significant intervals");
        System.out.println("False positives: " + ampCM.labels.get("FP"));
        System.out.println("False negatives: " + ampCM.labels.get("FN"));
        System.out.println("True positives partial matches: " + ampCM.labels.get("TP"));
        System.out.println("\n\n########DELETIONS###########");
        System.out.println("#CONFUSION MATRIX");
        System.out.println("\taCGH+ \t aCGH-");
        System.out.println("SC+\t" + delCM.overlapFracTP.getSumFreq() + " \t " + delCM.lengthFP.getSumFreq());
        System.out.println("SC-\t" + delCM.lengthFN.getSumFreq() + " \t  - ");
        System.out.println("#Non-concordance of significant intervals");
        System.out.println("False positives: " + delCM.labels.get("FP"));
        System.out.println("False negatives: " + delCM.labels.get("FN"));
        System.out.println("True positives partial matches: " + delCM.labels.get("TP"));
    }

    /**
     * Uses the first parser on the report named in args[0], compares it with one fixed segments
     * file and prints the report, then prints the calls overlapping one fixed interval and the
     * calls left after subtracting another.
     */
    public static void main(String[] args) {
        AGWaberration analyze = new AGWaberration(args[0]);
        analyze.parseAGWReport();
        analyze.compareToSureCall("C:/AgilentProjects/CytoSeq/BetaTesters/SiteA/BB/SID01segments.txt");
        analyze.printReport();

        System.out.println(analyze.aCGHoverlaps.getOverlaps(new Interval("chr17", 44413180, 44995268)));
        Interval i1 = new Interval("chr2", 45171857, 45172394);
        int intersectLength = i1.getIntersectionLength(i1.pad(100, 100));
        SAMFileHeader samHeader = analyze.getSAMHeaderFromString();

        IntervalList remnantList = new IntervalList(samHeader);
        remnantList.add(i1);
        List<IntervalList> uniqList = new ArrayList<IntervalList>();
        uniqList.add(analyze.aCGHIntervalLst);
        List<IntervalList> overlapList = new ArrayList<IntervalList>();
        overlapList.add(remnantList);
        // IntervalList.subtract keeps the parts of the first lists' intervals that the second
        // lists do not cover.
        IntervalList il = IntervalList.subtract(uniqList, overlapList);
        System.out.println(il.getIntervals());
    }
}
