/*
 * Checks that counting reads per backbone region gives the same result on repeated runs.
 * GenerateSampleCounts reads the backbone file into beds grouped by chromosome. For each bed it
 * counts the overlapping sample reads that are mapped with mapping quality above 0 and appends one
 * line per bed to an output file. iterativeCountsTest loads that file as the baseline, reruns the
 * counting into a fresh file each iteration, and compares the two bed by bed through
 * testSampleCounts. The comparisons use assert, so they check nothing unless assertions are
 * enabled, and testSampleCounts needs baseBeds loaded first.
 */
package com.telvizo.copynumber.test;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.oneseq.BamReaderPool;
import com.telvizo.copynumber.oneseq.OneSeqBed;
import com.telvizo.math.Utils;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMTag;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class QueryTest {

    protected   List<ChromosomeArmSequenceRecord> sequences;
    protected   BamReaderPool bamReaderPool;
    protected   Path backbone;
    private     Path output;
    /**
     * Keyed by the int from OneSeqBed.getChr. Utils.ChrAsInt on a sequence name must give the same
     * key, or that sequence finds no beds.
     */
    protected   ConcurrentMap<Integer, List<OneSeqBed>> backboneBeds;
    protected   int iterations = 1;
    protected List<OneSeqBed> baseBeds;
    protected String sample;
    protected String reference;
    private  static Logger logger = Logger.getLogger(QueryTest.class);
    /**
     * Builds the sequence list and a BamReaderPool for the sample and reference paths once; every
     * later call reuses both.
     */
    public QueryTest(String sample, String reference, Path cytobandFile){
        sequences = MathUtils.getResolvedDictionary(sample, reference, cytobandFile).collect(Collectors.toList());
        bamReaderPool = new BamReaderPool(sample,reference);
        this.sample = sample;
        this.reference = reference;
    }

    public void GenerateSampleCounts(String backboneStr, String outputStr, int skip, int limit){

        // With 24 sequences, skip 20 and limit 24 give remaining 4 and count 4. A skip larger than
        // the list size makes count negative, and Stream.limit then throws
        // IllegalArgumentException.
        int remaining =  sequences.size() - skip;
        int count = Math.min(remaining, limit);

        backbone = new File(backboneStr).toPath();
        output = new File(outputStr).toPath();

        try{

            // Every bed line is appended, so the file must start empty. createFile throws an
            // IOException if the file still exists, for example when the quiet delete failed.
            FileUtils.deleteQuietly(output.toFile());
            Files.createFile(output);
            try (Stream<String> lines = Files.lines(backbone)) {
                // Beds whose isBad is true are dropped. groupingByConcurrent makes no promise
                // about order within each list, so each list is sorted again before counting.
                backboneBeds = lines.parallel().map(l->new OneSeqBed(l,true)).filter(bed->!bed.isBad()).sorted(Functions.oneSeqComparator).collect(Collectors.groupingByConcurrent(OneSeqBed::getChr));
            }

            // Sequences run in parallel, so lines from different chromosomes are appended in no
            // fixed order. testSampleCounts sorts both sides before comparing for this reason.
            sequences.stream().skip(skip).limit(count).parallel().forEach(seq ->{
                int key = Utils.ChrAsInt(seq.getSequenceName());
                // A chromosome without backbone entries gets an empty list, so it writes no lines.
                List<OneSeqBed> list = backboneBeds.getOrDefault(key, Collections.emptyList());
                seq.getSplits();
                list.stream().sorted(Functions.oneSeqComparator).forEach(b -> {
                    // Each bed takes its own reader from the pool and hands it back through
                    // closeSampleReader after its line is written.
                    SamReader sr = bamReaderPool.getSampleReader();
                    String chrStr = b.getChrString();
                    int start = b.getStart();
                    int stop =  b.getStop();
                    Predicate<SAMRecord>mapped = r-> (!r.getReadUnmappedFlag());
                    Predicate<SAMRecord>isMultiMapped = r-> ( r.getIntegerAttribute(SAMTag.H0.name()) == null || r.getIntegerAttribute(SAMTag.H0.name()) > 1);
                    // A read counts only if its unmapped flag is clear and its mapping quality is
                    // above 0; a mapped read with quality 0 is skipped.
                    Predicate<SAMRecord>mappedQuality = mapped.and(entry ->  entry.getMappingQuality() > 0);
                    // htsjdk allows one open iterator per SamReader, so readIterator is closed before the
                    // reader goes back to the pool.
                    SAMRecordIterator readIterator = sr.queryOverlapping(chrStr, start, stop);
                    int readCount= (int) StreamSupport.stream(Spliterators.spliteratorUnknownSize(readIterator, Spliterator.CONCURRENT), true).filter(mappedQuality).parallel().count();
                    b.setSampleCount(readCount);
                    readIterator.close();
                    try{
                        // A failed write is printed and the loop moves on, so the file then holds
                        // fewer lines than there are beds.
                        Files.write(output, b.toSampleCounts().getBytes(), StandardOpenOption.APPEND);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try{
                        bamReaderPool.closeSampleReader(sr);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });
                // Printed once every bed of this sequence has been counted.
                System.out.println(seq.getSequenceName());
            });

        }catch(IOException ioe){
            // Only IOExceptions from preparing the file or reading the backbone reach here;
            // failures inside the per-bed work are caught and printed there.
            ioe.printStackTrace();
        }

    }

    /**
     * Counts the same way as GenerateSampleCounts but writes to a local path, leaving the output
     * field alone. It rethrows setup IOExceptions so that iterativeCountsTest can stop.
     */
    public void GenerateTestSampleCounts(String backboneStr, String outputStr, int skip, int limit) throws IOException{

        int remaining =  sequences.size() - skip;
        int count = Math.min(remaining, limit);

        backbone = new File(backboneStr).toPath();
        Path output = new File(outputStr).toPath();

        try{

            FileUtils.deleteQuietly(output.toFile());
            Files.createFile(output);
            try (Stream<String> lines = Files.lines(backbone)) {
                backboneBeds = lines.parallel().map(l->new OneSeqBed(l,true)).filter(bed->!bed.isBad()).sorted(Functions.oneSeqComparator).collect(Collectors.groupingByConcurrent(OneSeqBed::getChr));
            }

            sequences.stream().skip(skip).limit(count).parallel().forEach(seq ->{
                int key = Utils.ChrAsInt(seq.getSequenceName());
                List<OneSeqBed> list = backboneBeds.getOrDefault(key, Collections.emptyList());
                seq.getSplits();
                list.stream().sorted(Functions.oneSeqComparator).forEach(b -> {
                    SamReader sr = bamReaderPool.getSampleReader();
                        String chrStr = b.getChrString();
                    int start = b.getStart();
                    int stop =  b.getStop();
                    Predicate<SAMRecord>mapped = r-> (!r.getReadUnmappedFlag());
                    Predicate<SAMRecord>isMultiMapped = r-> ( r.getIntegerAttribute(SAMTag.H0.name()) == null || r.getIntegerAttribute(SAMTag.H0.name()) > 1);
                    Predicate<SAMRecord>mappedQuality = mapped.and(entry ->  entry.getMappingQuality() > 0);
                    SAMRecordIterator readIterator = sr.queryOverlapping(chrStr, start, stop);
                    int readCount= (int) StreamSupport.stream(Spliterators.spliteratorUnknownSize(readIterator, Spliterator.CONCURRENT), true).filter(mappedQuality).parallel().count();
                    b.setSampleCount(readCount);
                    readIterator.close();
                    try{
                        Files.write(output, b.toSampleCounts().getBytes(), StandardOpenOption.APPEND);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try{
                        bamReaderPool.closeSampleReader(sr);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });
                System.out.println(seq.getSequenceName());
            });

        }catch(IOException ioe){
            throw ioe;
        }

    }

    public void GenerateCountsTest(String designFile, String sampleCountFile){
        try{
            // assert runs only with -ea; without it, "passed" is printed whenever both files open.
            // An AssertionError is not an IOException, so it escapes this method instead of
            // printing "failed".
            assert(Files.lines(new File(designFile).toPath()).count() == Files.lines(new File(sampleCountFile).toPath()).count());
        }catch(IOException ae ){
            logger.error("design file has different number of lines that sample count", ae);
            ae.printStackTrace();
            System.out.println("GenerateCounts test failed");
            return;
        }
        System.out.println("GenerateCounts test passed");


    }

    public void iterativeCountsTest(String sampleCountFile, String dir, String design, int skip, int limit){

        try (Stream<String> lines = Files.lines(new File(sampleCountFile).toPath())) {
            // Parses the baseline with the same constructor and comparator that testSampleCounts
            // uses, so the two lists line up by position.
            baseBeds = lines.map(l->new OneSeqBed(l,true)).sorted(Functions.oneSeqComparator).collect(Collectors.toList());
        }catch (IOException ioe){
            System.out.println("iterativeCounts test setup failed\n");
            return;
        }

        for (int i = 0; i < iterations; i++){
            // dir is joined by plain concatenation, so it must end with a separator: dir "out/"
            // and i 3 give "out/countsTest_3.txt".
            String testFileName = dir + "countsTest_" + i+ ".txt";
            try{
                GenerateTestSampleCounts(design, testFileName,skip,limit);
                testSampleCounts(testFileName);
                System.out.println("iteration = " + i);
            }catch (IOException ioe){
                System.out.println("iterativeCounts test  failed at iteration" + i);
                ioe.printStackTrace();
                // break skips the delete below, so the failing iteration's file stays on disk.
                break;
            }
            // Prints true when the iteration's file was deleted.
            System.out.println(FileUtils.deleteQuietly(new File(testFileName)));

        }

    }

    private void testSampleCounts(String testFileName)  throws IOException{
        // Sorting lines up beds by position regardless of write order. Each pair must match
        // chromosome, start and stop and carry exactly one feature that parses to the same
        // integer. With assertions on, a non-integer feature throws NumberFormatException, which
        // propagates to the caller.
        try (Stream<String> lines = Files.lines(new File(testFileName).toPath())) {
            List<OneSeqBed> baseBeds2 = lines.map(l->new OneSeqBed(l,true)).sorted(Functions.oneSeqComparator).collect(Collectors.toList());
            assert(baseBeds2.size() == baseBeds.size());
            for(int i = 0; i < baseBeds2.size(); i++){
                OneSeqBed a = baseBeds2.get(i);
                OneSeqBed b = baseBeds.get(i);
                assert(a.getChr() == b.getChr());
                assert(a.getStart() == b.getStart());
                assert(a.getStop() == b.getStop());
                String[] af = a.getFeatures();
                String[] bf = b.getFeatures();
                assert(af != null && bf != null);
                assert(bf.length == af.length);
                assert (bf.length == 1);
                assert(Integer.parseInt(bf[0]) == Integer.parseInt(af[0]));
            }

        }catch (Exception e){
            throw e;
        }

    }

    /**
     * Builds the baseline over the first 24 sequences, then runs 30 rounds with the same skip and
     * limit so every round covers the same sequences.
     */
    public static void main(String[] args) {
        String designFile = "C:\\Users\\sampleuser\\Data\\queryIssue\\OneSeqConstitutionalDesign_covered_features.txt";
        String sampleFile = "C:\\Users\\sampleuser\\Data\\queryIssue\\SAMPLE-00019-001_S6_R1_001.fastq_01Nov2015_22_17_10_722_Sorted_004G_Sorted__30Nov2015_17_41_04_223_mdup.bam";
        Path cytoband = new File("C:\\Users\\sampleuser\\Data\\AshgData\\cytoband.txt").toPath();
        String dir = "C:\\Users\\sampleuser\\Data\\queryIssue\\test\\";
        String outputStr = dir + "sampleCounts.txt";

        String refFile = "C:\\Users\\sampleuser\\Data\\queryIssue\\Reference-Human-gDNA-male_S11_R1_001.fastq_25Oct2015_12_06_08_98_Sorted_reHeader__07Dec2015_11_42_57_648.bam";
        QueryTest test = new QueryTest(sampleFile, refFile,cytoband);
        int skip = 0;
        int limit = 24;
        test.GenerateSampleCounts(designFile, outputStr, skip, limit);
        test.setNumberofIterations(30);
        test.iterativeCountsTest(outputStr, dir, designFile, skip, limit);

    }

    /**
     * A value of 0 or less makes iterativeCountsTest load the baseline and run no rounds.
     */
    public void setNumberofIterations(int iterations){
        this.iterations = iterations;

    }


}
