/*
 * Runs a coverage QC pass of a BED target design against a reference BAM and hands the per-target
 * results to QCmetricsSummary. main loads the BED entries into qcBedsList. For each sequence of
 * the BAM pair, it queries reference reads for every entry on that chromosome and feeds the whole
 * sequence to one overall entry, which is appended last. The helpers keep a stream of merged
 * design intervals plus an overall placeholder in the static qcBedStream; testQCbedAggregation
 * consumes and rebuilds that stream to total depth values and on-target reads.
 */
package com.telvizo.copynumber.QCMetrics;

import com.telvizo.copynumber.entities.BedFile;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.QCBedEntry;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.entities.entityhandlers.PairBAMStreamer;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.math.Utils;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.Frequency;

public class QCMetricsTest {

	private static Stream<QCBedEntry> qcBedStream = null;
	private static Stream<QCBedEntry> seqBeds = null;
	private static ArrayList<QCBedEntry> qcBedsList = new ArrayList<QCBedEntry>();


    /**
     * Reassigned for each sequence record and applied straight after, so each filter matches the
     * record it was built for.
     */
    private static Predicate<QCBedEntry> bedChrfilter ;

	
	// A QCBedEntry takes BED coordinates, so the one-based interval start goes back one base.
	public static Function<Interval, QCBedEntry> createQCBedEntriesBackBone = bdInterval -> 
	new QCBedEntry(bdInterval.getSequence(), bdInterval.getStart() - 1, bdInterval.getEnd(), BedFile.BACKBONE);
	
	/**
	 * Same conversion as the backbone factory but tagged SPIKEIN; the interval chr1:101-200
	 * becomes start 100, end 200.
	 */
	public static Function<Interval, QCBedEntry> createQCBedEntriesSpikein = bdInterval -> 
		new QCBedEntry(bdInterval.getSequence(), bdInterval.getStart() - 1, bdInterval.getEnd(), BedFile.SPIKEIN);	
		
	/**
	 * Consumes the input stream and returns a new stream of the same entries, each updated with
	 * the reference records that intersect it.
	 */
	public Stream<QCBedEntry> updateQCStream (Stream<QCBedEntry>qcBedStream, Stream <SAMRecord> sortedRefSamRecordStream) {

		Stream.Builder<QCBedEntry> qcbedBuilder = Stream.builder();
		// A stream can be consumed only once, so the records are kept in a list and each entry
		// splits a fresh stream over it.
		List<SAMRecord> sortedRefSamRecords = sortedRefSamRecordStream.collect(Collectors.toList());
		qcBedStream.forEach((bed) -> {
			Predicate <SAMRecord> presentFilter  = (sr) -> bed.IntersectsRecord(sr);
			// The first element of what splitter returns for presentFilter is taken as the
			// matching records; the raw List cast lets get(0) be cast to a record stream.
			Stream <SAMRecord> onTargetRecords = (Stream<SAMRecord>) ((List) Functions.splitter.apply(presentFilter, sortedRefSamRecords.stream())
					.collect(Collectors.toList())).get(0);
			bed.updateMetrics(onTargetRecords); 
			qcbedBuilder.add(bed);
		});
		return qcbedBuilder.build();
	}

	public static void main(String args[]) {

        // Input files
		String refBamFile = "C:\\AgilentProjects\\CytoSeq\\bamfiles\\L001_S033_KJSC111314KJ195C_Sorted_03Dec2014_10_06_52_607.bam";
		String sampleBamFile = "D:\\CytoSeq\\bamfiles\\cytoseqFinalDesign\\L002_S036_KJSC111314KJ196B.bam";
		String tempFolder="C:\\AgilentProjects\\CytoSeq\\CollabDesign\\temp";

		Path cytoBandfile = new File("C:\\AgilentProjects\\CytoSeq\\Data\\cytoBand.txt").toPath();
		String bedfile ="C:\\AgilentProjects\\CytoSeq\\BaitDesign\\dbsnp138\\candidateDesign\\CandidateDesign.bed";
		
		String coveredBedFile = "C:\\AgilentProjects\\CytoSeq\\CollabDesign\\snpsBackbone\\cnvCollabMulti_1_plus_SNPsingle_Covered.bed";
		ArrayList<QCBedEntry> qcBedEntries = new ArrayList<QCBedEntry>();

		// testing qcstream 

		try {
		try (Stream<String> lines = Files.lines(new File(bedfile).toPath())) {
			// The first two lines are skipped as header. A line without numeric start and end in
			// fields two and three throws; the inner catch then drops the rest of the file, and
			// main goes on with the entries read so far.
			lines.skip(2).forEachOrdered(line -> {
				
				String[] fields = line.split("\t");
				StreamBed thisBedEntry  = new StreamBed(fields[0],Utils.ChrAsInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2])  );
				// The fields are already BED coordinates, so start and end pass unchanged.
				QCBedEntry qcbeEntry = new QCBedEntry(fields[0], Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), BedFile.BACKBONE);
				qcBedsList.add(qcbeEntry);
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// construct the pair of bam files
		Stream.Builder<QCBedEntry> qcbedBuilder = Stream.builder();
		PairBAMStreamer psBams = new PairBAMStreamer(sampleBamFile, refBamFile, cytoBandfile);
		List<ChromosomeArmSequenceRecord> seqRecords = psBams.getSequences();
		QCBedEntry overall = new QCBedEntry(true); // the overall metrics, fed every reference read
		

		//testing QC stream
		Consumer<ChromosomeArmSequenceRecord>  queryBed = (armRecord) -> {
			

		bedChrfilter = (bd) -> 
	 	 	{String chrName = armRecord.getSequenceName();
		     return ((bd.chr.equalsIgnoreCase(chrName)));};
		     
		//one bed entry at a time
	 	 	Consumer<QCBedEntry> getBedCoverage = (qcbd)-> {

	 	 		// padded by 100 bp either side for the reads near the target
	 	 		StreamBed streamBd = new StreamBed(qcbd.chr, qcbd.getChrIndex(), Math.max(qcbd.getStart() - 100, 0), qcbd.getStop() + 100 );
				// A target from 40 to 500 is queried as 0 to 600: the start clamps at zero, but
				// the stop is not capped at the sequence length.
				try {
					qcbd.updateMetrics(psBams.getStreamForRef(streamBd)); 
					// An entry is added only after its metrics succeed; one whose query throws is
					// printed and left out of the summary.
					qcbedBuilder.add(qcbd);

				} catch (Exception e) {
					e.printStackTrace();
				}
	 		};
	 		qcBedsList.stream().filter(bedChrfilter).forEachOrdered(getBedCoverage);
	 		// Queries the span from 0 to the sequence length, so overall accumulates over each
	 		// whole sequence rather than the padded targets.
	 		overall.updateMetrics(psBams.getStreamForRef(new StreamBed(armRecord.getSequenceName(), Utils.ChrAsInt(armRecord.getSequenceName()), 0, armRecord.getSequenceLength())));
		};
			
		//run the bed coverage on each sequence record
		long st=System.currentTimeMillis();

		seqRecords.stream().forEachOrdered(queryBed);
		// Added after all per-target entries, so the overall entry is the last element of
		// qcbedEntries.
		qcbedBuilder.add(overall);
		List<QCBedEntry> qcbedEntries = qcbedBuilder.build().collect(Collectors.toList());

		// Integer division reports whole seconds; 2500 ms prints 2.
		System.out.println("time to processQC " + (System.currentTimeMillis()-st)/1000);

		QCmetricsSummary qcSummary = new QCmetricsSummary(qcbedEntries);
		qcSummary.constructCumulativeCounts();
		qcSummary.createQCproperties("C:/AgilentProjects/CytoSeq/bamfiles/", "test");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * qcBedStream must already be built, for instance by createQCBedStream, since the spliterator
	 * is taken from it.
	 */
	private static void testQCbedAggregation() {
		MappedBasesDistribution mappedBases = new MappedBasesDistribution();

		Stream.Builder<QCBedEntry> qcbeBuilder = Stream.builder();
		Spliterator<QCBedEntry> spltbed = qcBedStream.spliterator();

		// tryAdvance pulls one entry at a time until none remain. Every entry, the overall one
		// included, is re-added to a builder because reading the stream consumes it.
		while (spltbed.tryAdvance((qcbe) -> {
			if (!qcbe.isOverallMetrics()) {
				Frequency thisBedCnts = new Frequency();

				//Logic to obtain the mapped bases from the depths
				int [] depths = qcbe.getDepths();
				for (int depth =0; depth < depths.length; depth++)
					thisBedCnts.addValue(depths[depth]);

				// add thisBedFreq to the overall mapped bases distribution
				mappedBases.combineFrequency(thisBedCnts);
			}
			qcbeBuilder.add(qcbe);
		})) {}

		qcBedStream = qcbeBuilder.build();

		// getSumFreq counts the values added, one per depth position across non-overall entries,
		// so depths 3, 3, 5 contribute 3.
		System.out.println( "total number mapped bases " +  mappedBases.getTargetBaseCnts().getSumFreq()) ;

		// Integer::sum with identity 0 makes the parallel reduce give the same total as a
		// sequential one.
		Integer totalnumReadsMapped = qcBedStream.parallel()
				.filter((bd) ->  (!bd.isOverallMetrics()))
				.mapToInt(QCBedEntry::getNumReadsOnTarget)
				.reduce(0, Integer::sum);
		System.out.println( "Total number of reads on target " +  totalnumReadsMapped) ;
		
	}

	/**
	 * Fills uniqBedIL from the BED file and returns a lazy stream of backbone entries for its
	 * merged intervals, followed by one overall placeholder; the same stream is stored in
	 * qcBedStream.
	 */
	private static Stream<QCBedEntry> createQCBedStream(String bedfile, IntervalList uniqBedIL) {
		

		Stream.Builder<QCBedEntry> qcbeBuilder = Stream.builder();
		try (Stream<String> lines = Files.lines(new File(bedfile).toPath())) {
			lines.skip(2).forEachOrdered(line -> {
				String[] fields = line.split("\t");
				// A BED start is zero-based and an Interval start is one-based, while both ends
				// name the last base, so BED 100 200 becomes 101..200.
				uniqBedIL.add(new Interval(fields[0], Integer.parseInt(fields[1])+1, Integer.parseInt(fields[2])  ));
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		uniqBedIL.sorted();
		// getUniqueIntervals merges overlapping design intervals. The printout compares unique
		// bases with summed lengths: 101..200 and 151..250 give 150 unique against 200.
		List<Interval> uniqIntvs = IntervalList.getUniqueIntervals(uniqBedIL, true);
		System.out.println("Design: Number of unique bases " + uniqBedIL.getUniqueBaseCount() + "  " + uniqBedIL.getBaseCount());	
		
		Stream<QCBedEntry> backbonebedEntries = uniqIntvs.parallelStream().map(createQCBedEntriesBackBone);
		qcbeBuilder.add(new QCBedEntry(true)); // add the placeholder for the overall metrics
		// concat keeps the placeholder after every backbone entry, making it the last element in
		// encounter order.
		qcBedStream = Stream.concat(backbonebedEntries, qcbeBuilder.build());
		return qcBedStream;
	}

}
