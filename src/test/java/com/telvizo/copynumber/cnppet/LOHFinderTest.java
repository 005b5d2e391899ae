/*
 * Builds a three-chromosome data set on disk, runs LOHFinder.main over it, and checks baf.bed and
 * the LOH lines merged into segments.txt. main takes no arguments and reads its inputs by fixed
 * names, so the SNPs, known sites, cytoband and segments must all be written before it is called.
 * A second test calls callLOH directly on a small paired set of VCFs in a temporary directory.
 */
package com.telvizo.copynumber.cnppet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import htsjdk.samtools.SAMSequenceRecord;

public class LOHFinderTest {

    private static final String SAMPLE = "C:\\Users\\user\\Data\\lowres\\sample";
    /**
     * Length of each chromosome: the cytoband's last band ends here, and SNP positions stop below
     * it, the last one being 59,950,000.
     */
    private static final int LENGTH = 60000000;

    /**
     * main reads its inputs at fixed relative names in the working directory: a VCF of SNPs every
     * 100 kb on chr1-chr3, heterozygous but for homozygous runs on chr1 35-50 Mb and chr3 40 Mb to
     * the end (chr3 is the last chromosome), the known-SNP zip, the cytoband and segments.txt.
     */
    @Test
    public void mainWritesEverySnpAndAddsLohSegmentsOverHomozygousRuns() throws Exception {
        List<String> vcf = new ArrayList<>(Arrays.asList("##fileformat=VCFv4.2",
                "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tSAMPLE"));
        List<String> known = new ArrayList<>();
        List<String> cytoband = new ArrayList<>();
        // Running SNP number across all chromosomes; after the loop it is 600 per chromosome, 1800
        // in all, which is the line count baf.bed must have.
        int n = 0;
        for (String chr : new String[] { "chr1", "chr2", "chr3" }) {
            cytoband.add(chr + "\t0\t24000000\tp1\tgneg");
            // The two acen bands span 24-30 Mb, so the p arm ends at 24 Mb and the q arm starts at
            // 30 Mb.
            cytoband.add(chr + "\t24000000\t27000000\tp11.1\tacen");
            cytoband.add(chr + "\t27000000\t30000000\tq11\tacen");
            cytoband.add(chr + "\t30000000\t" + LENGTH + "\tq1\tgneg");
            for (int pos = 50000; pos < LENGTH; pos += 100000, n++) {
                // On chr1 the first homozygous position is 35,050,000 and the last is 49,950,000;
                // on chr3 the run goes from 40,050,000 to the last SNP, 59,950,000, which are the
                // bounds asserted for the LOH lines below.
                boolean hom = chr.equals("chr1") && pos >= 35000000 && pos < 50000000
                        || chr.equals("chr3") && pos >= 40000000;
                // k cycles through -5..5, so heterozygous reference forward reads run from 10 to
                // 20 and alternate forward reads from 20 to 10 while the depth stays 60, matching
                // DP=60; for example, n=0 gives k=-5 and DP4 10,15,20,15.
                int k = n % 11 - 5;
                // Homozygous SNPs alternate by the parity of n between all alternate reads (1/1)
                // and all reference reads (0/0).
                String dp4 = hom ? (n % 2 == 0 ? "0,0,30,30" : "30,30,0,0")
                        : (15 + k) + ",15," + (15 - k) + ",15";
                vcf.add(chr + "\t" + pos + "\t.\tA\tG\t50\tPASS\tDP=60;DP4=" + dp4 + "\tGT\t"
                        + (hom ? (n % 2 == 0 ? "1/1" : "0/0") : "0/1"));
                // Each known site is a 0-based half-open interval ending at the SNP position, with
                // the ID rs followed by the SNP number.
                known.add(chr + "\t" + (pos - 1) + "\t" + pos + "\trs" + n + "\t0\t+\tA\t0.45\t0.1\tsingle\tA,G,");
            }
        }
        Path sample = Paths.get(SAMPLE);
        Files.createDirectories(sample);
        Files.write(Paths.get(SAMPLE + "\\input1.vcf"), vcf);
        try (OutputStream out = Files.newOutputStream(Paths.get(SAMPLE + "\\lowres_bakbone_empty_design_covered.bed_SNP.zip"));
                ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("snps.txt"));
            zip.write(String.join("\n", known).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Files.write(Paths.get("C:\\Users\\user\\Data\\RefData\\cytoband.txt"), cytoband);
        List<String> segments = Arrays.asList("#2026-12-16T09:00:00Z",
                "chr1\t5000000\t15000000\t0.58\t100\t3.0\tAMP\t12.5",
                "chr2\t20000000\t30000000\t-1.0\t100\t1.0\tDEL\t10.0",
                "chr3\t5000000\t15000000\t0.6\t100\t3.0\tAMP\t11.0");
        Path segmentFile = sample.resolve("segments.txt");
        Files.write(segmentFile, segments);

        LOHFinder.main(new String[0]);

        // baf.bed has one line per SNP, homozygous ones included, and column 12 must parse to a
        // finite number on every line.
        List<String> baf = Files.readAllLines(Paths.get(SAMPLE + "\\baf.bed"));
        assertEquals(n, baf.size());
        for (String line : baf)
            assertTrue(line, Double.isFinite(Double.parseDouble(line.split("\t")[11])));

        List<String> written = Files.readAllLines(segmentFile);
        // Six lines: the header, the three input segments and one LOH segment for each homozygous
        // run.
        assertEquals(written.toString(), 6, written.size());
        assertTrue(written.containsAll(segments));
        assertEquals(segments.get(0), written.get(0));
        // The chr1 LOH line sits right after the chr1 gain, so the new segments are expected in
        // chromosome and start order among the existing ones rather than appended at the end.
        assertTrue(written.get(2), written.get(2).matches("chr1\t35050000\t49950000\t.*\tLOH\t.*"));
        assertTrue(written.get(5), written.get(5).matches("chr3\t40050000\t59950000\t.*\tLOH\t.*"));
    }

    /**
     * Paired samples: the sample is homozygous (all alt reads) at SNPs 1-4 and 9-12 of 12 and the
     * reference heterozygous throughout, so callLOH gives one run from the first SNP and one to
     * the last.
     */
    @Test
    public void callLOHGivesOneBedPerHomozygousRunOfPairedSamples() throws Exception {
        Path dir = Files.createTempDirectory("lohpair");
        List<String> sample = new ArrayList<>(Arrays.asList("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO"));
        List<String> ref = new ArrayList<>(sample);
        for (int i = 0; i < 12; i++) {
            String site = "chr1\t" + (1000 * (i + 1)) + "\t.\tA\tG\t50\tPASS\tDP=40;DP4=";
            sample.add(site + (i < 4 || i >= 8 ? "0,0,20,20" : "10,10,10,10"));
            // The reference DP4 splits reads evenly, so every reference site is heterozygous and
            // only the sample's runs decide LOH.
            ref.add(site + "10,10,10,10");
        }
        String s = Files.write(dir.resolve("sample.vcf"), sample).toString();
        String r = Files.write(dir.resolve("ref.vcf"), ref).toString();
        // No record has an ID, so the files of known sites hold none.
        String sk = Files.write(dir.resolve("sampleKnown.vcf"), sample.subList(0, 1)).toString();
        String rk = Files.write(dir.resolve("refKnown.vcf"), ref.subList(0, 1)).toString();

        // The constructor takes the sequence, then the known-site VCF and the SNP VCF of the
        // sample, then those of the reference; callLOH yields one bed per run.
        List<String> runs = new LOHFinder(new SAMSequenceRecord("chr1", 100000), sk, s, rk, r).callLOH()
                .map(b -> b.getStart() + "-" + b.getStop()).collect(Collectors.toList());

        // The first run stops at 5000, the first heterozygous SNP after it, while the run reaching
        // the end stops at the last SNP, 12000.
        assertEquals(Arrays.asList("1000-5000", "9000-12000"), runs);
    }
}
