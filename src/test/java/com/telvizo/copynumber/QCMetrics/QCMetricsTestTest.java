/*
 * Tests the QC metrics tool in two ways. The first test writes a cytoband, a reference BAM with
 * its index, an identical sample copy and a target BED to the fixed paths that main reads, then
 * runs main and checks the numbers in the properties report it writes. The second test passes
 * updateQCStream one stream of reads spanning two targets and checks each target's read count. The
 * helper read builds 100 bp reads, and value pulls the trailing number out of a report entry.
 */
package com.telvizo.copynumber.QCMetrics;

import static org.junit.Assert.assertEquals;

import com.telvizo.copynumber.TestData;
import com.telvizo.copynumber.entities.BedFile;
import com.telvizo.copynumber.entities.QCBedEntry;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QCMetricsTestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String REF = "C:\\AgilentProjects\\CytoSeq\\bamfiles\\L001_S033_KJSC111314KJ195C_Sorted_03Dec2014_10_06_52_607";
    private static final String SAMPLE = "D:\\CytoSeq\\bamfiles\\cytoseqFinalDesign\\L002_S036_KJSC111314KJ196B";

    /**
     * main reads its inputs at fixed relative names. chr1 has a 100 bp read every 10 bp from 1 to
     * 9901 (depth 10 on 100..10000) and one read of mapping quality 0 at 12001. Target 1000-1500
     * (BED) holds bases 1001..1500: the reads starting 911..1491 overlap it, 811..1591 come within
     * 100 bp; target 15000-15250 has no reads.
     */
    @Test
    public void mainWritesCountsDepthAndCoverageOfTheReferenceReads() throws Exception {
        // Resolving a string against the empty path gives that string's path unchanged, so the REF
        // and SAMPLE prefixes are used exactly as written.
        Path here = Paths.get("");
        // TestData is used here only for a single 20000 bp chromosome's cytoband, which the move
        // places where main looks for it.
        TestData td = new TestData(tmp.getRoot().toPath(), 20000, "chr1");
        Files.move(td.writeCytoband(), Paths.get("C:\\AgilentProjects\\CytoSeq\\Data\\cytoBand.txt"),
                StandardCopyOption.REPLACE_EXISTING);
        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 20000));
        // With presorted set to false the writer sorts records by the header's coordinate order
        // itself. setCreateIndex writes the REF + .bai index that is copied below.
        try (SAMFileWriter w = new SAMFileWriterFactory().setCreateIndex(true)
                .makeBAMWriter(header, false, here.resolve(REF + ".bam"))) {
            // Starts 1, 11, ..., 9901 give (9901 - 1) / 10 + 1 = 991 reads at mapping quality 60,
            // so 991 × 100 = 99100 high-quality bases.
            for (int s = 1; s <= 9901; s += 10)
                w.addAlignment(read(header, s, 60));
            // The single mapping-quality-0 read raises the total to 992 and is the one read
            // counted under NumMultiReads; it lies outside both targets.
            w.addAlignment(read(header, 12001, 0));
        }
        // Sample and reference are byte-identical, so every count is the same for both.
        Files.copy(here.resolve(REF + ".bam"), here.resolve(SAMPLE + ".bam"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(here.resolve(REF + ".bai"), here.resolve(SAMPLE + ".bai"), StandardCopyOption.REPLACE_EXISTING);
        // The track and # lines are headers, not targets. The targets span 500 and 250 bases,
        // which gives the 750 under LenTargetBases.
        Files.write(Paths.get("C:\\AgilentProjects\\CytoSeq\\BaitDesign\\dbsnp138\\candidateDesign\\CandidateDesign.bed"),
                Arrays.asList("track name=targets", "#chr\tstart\tend", "chr1\t1000\t1500", "chr1\t15000\t15250"));
        Path out = Paths.get("C:/AgilentProjects/CytoSeq/bamfiles/test_QCReport.properties");
        Files.createDirectories(out.getParent());
        // Deleting the old report first ensures the assertions read only what this run writes.
        Files.deleteIfExists(out);

        QCMetricsTest.main(new String[0]);

        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(out)) {
            p.load(r);
        }
        assertEquals("992", value(p, "NumAllReads"));
        assertEquals("1", value(p, "NumMultiReads"));
        assertEquals("991", value(p, "NumHQReads"));
        // The full entry has the form section|id for the key and label|number for the value.
        assertEquals("Total high quality mapped reads|991", p.getProperty("Overall metrics for all reads in BAM file|NumHQReads"));
        assertEquals("99100", value(p, "TotalHQBases"));
        // Starts 911..1491 are (1491 - 911) / 10 + 1 = 59 reads overlapping the first target.
        // Widening the window by 100 bp gives starts 811..1591, or 79 reads.
        assertEquals("59", value(p, "NumTargetReads"));
        assertEquals("79", value(p, "Numreads1xbp"));
        assertEquals("750", value(p, "LenTargetBases"));
        // There are 500 bases at depth 10, which is 5000 read bases. 5000 / 750 is about 6.67, and
        // the report gives 6.
        assertEquals("5000", value(p, "NumTargetReadBases"));
        assertEquals("6", value(p, "ReadDepthAvg"));
        // The empty 250 bp target is 250 of the 750 target bases, or one third.
        assertEquals(100.0 / 3, Double.parseDouble(value(p, "PctZeroCoveredRegion")), 1e-9);
        assertEquals("500", value(p, "PctTargetBases1x"));
        assertEquals("500", value(p, "PctTargetBases10x"));
        assertEquals("0", value(p, "PctTargetBases20x"));
        // Only the first target's 59 reads pass 50, and no target reaches 100.
        assertEquals("1", value(p, "PctRegion50Read"));
        assertEquals("0", value(p, "PctRegion100Read"));
    }

    /** Every entry of the QC stream gets its own reads, although the reads come as one stream. */
    @Test
    public void updateQCStreamUpdatesEveryEntry() {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 20000));
        Stream<QCBedEntry> beds = Stream.of(new QCBedEntry("chr1", 1000, 1500, BedFile.BACKBONE),
                new QCBedEntry("chr1", 5000, 5500, BedFile.BACKBONE));
        // Both entries draw from one read stream: the read at 1001 falls in the first target, and
        // those at 5001 and 5101 fall in the second.
        List<QCBedEntry> updated = new QCMetricsTest().updateQCStream(beds,
                Stream.of(read(header, 1001, 60), read(header, 5001, 60), read(header, 5101, 60))).collect(Collectors.toList());
        assertEquals(1, updated.get(0).getNumReadsOnTarget());
        assertEquals(2, updated.get(1).getNumReadsOnTarget());
    }

    /**
     * Each read's name comes from its start, so reads are unique per start. Every read is 100 A
     * bases at quality 30 with a 100M cigar.
     */
    private static SAMRecord read(SAMFileHeader header, int start, int mapq) {
        SAMRecord r = new SAMRecord(header);
        r.setReadName("r" + start);
        r.setReferenceName("chr1");
        r.setAlignmentStart(start);
        r.setMappingQuality(mapq);
        r.setCigarString("100M");
        byte[] bases = new byte[100];
        byte[] quals = new byte[100];
        Arrays.fill(bases, (byte) 'A');
        Arrays.fill(quals, (byte) 30);
        r.setReadBases(bases);
        r.setBaseQualities(quals);
        return r;
    }

    /** The number after the label in the value of the key ending with |id. */
    private static String value(Properties p, String id) {
        // The first key ending in |id is used. Because the order of stringPropertyNames is
        // unspecified, each id must be a unique suffix.
        for (String k : p.stringPropertyNames())
            if (k.endsWith("|" + id)) {
                String v = p.getProperty(k);
                // For "Total high quality mapped reads|991" this returns "991". A value with no |
                // is returned whole, since lastIndexOf gives -1.
                return v.substring(v.lastIndexOf('|') + 1);
            }
        throw new AssertionError("no key " + id + " in " + p);
    }
}
