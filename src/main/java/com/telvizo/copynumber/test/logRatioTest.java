/*
 * Computes a log ratio of read depth between a sample and a reference alignment file for each
 * interval, writes the ratios to a file, and reruns the computation to check the output stays the
 * same. Interval lines from a features file are parsed into beds and grouped by chromosome in the
 * shared backboneBeds map. For each chromosome record, Update counts reads overlapping each bed in
 * both files and computes its ratio. Every chromosome's list is then written out, with ratios
 * forced to zero when isSameSample is set. iterativeLRTest needs a base file already written by
 * generateLogRatios, as main does, and compares each later file against it.
 */
package com.telvizo.copynumber.test;

import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.functional.Functions;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;

public class logRatioTest extends QueryTest
{

	/**
	 * Counters read once every chromosome is processed, reference over sample, to form a log2
	 * ratio.
	 */
	private int aveSampleOnTarget=0;
	private int aveRefOnTarget=0;
	private boolean discardNonUnique = false;
	/**
	 * Used as a line filter where true means keep. In unique-only mode a line of eight or more tab
	 * fields ending in "1" is kept, one ending in "2" is dropped, and one ending in a non-number
	 * is dropped because the parse throws.
	 */
	private Predicate< String > discardHits = s -> {
		if (!discardNonUnique){
			return true;
		}
		final String[] ss = s.split("\t");
		// Lines too short to carry the hit-count column are kept even in unique-only mode.
		if(ss.length < 8){
			return true;
		}
		try{
		return Integer.parseInt(ss[ss.length - 1]) == 1;
		}catch(Exception e){
			return false;
		}
	};
	/**
	 * When true, every bed's log ratio is set to 0 before writing, instead of keeping the computed
	 * ratio.
	 */
	private boolean isSameSample = false;
	/**
	 * Selects the counting mode in Update. At 0 it counts whole reads; at -1 or below it counts
	 * per-base coverage bins. At -1 the ratio comes from calculateNormLogRatio, and at -2 it takes
	 * the normalized-counts path. The starting value of -1 selects bin mode with
	 * calculateNormLogRatio.
	 */
	private float windowfrac = -1f;
	/**
	 * Running sums shared by normCountsFunction and normRatioFunction, reset at every Update call.
	 */
	private double sampleAve, refAve;
	private int counter;
	
	// ----------------------------------------------------------------
	public logRatioTest(
			final String sample, 
			final String reference,
			final Path cytobandFile 
		){
			// Fields such as sequences, backboneBeds, bamReaderPool and baseBeds are not declared
			// here and so come from QueryTest.
			super(sample, reference, cytobandFile);
		}

	private void StreamBackbone(
			final String sample, 
			final String reference, 
			Path ratioFile,
			final String featuresFile
			) throws IOException{

		// Beds are parsed, stripped of bad entries and grouped by numeric chromosome into a
		// concurrent map; each list is sorted again after Update.
		try (Stream<String> lines = Files.lines( new File (featuresFile).toPath())) {
		backboneBeds =
		lines.filter(discardHits).parallel()
		.map( s -> new OneSeqBed(s, true ) )
		.filter(bed -> (!bed.isBad()))
		.sorted( Functions.oneSeqComparator )
		.collect(Collectors.groupingByConcurrent(OneSeqBed::getChr));
		}
		// Stops early if no interval survived filtering, so no empty ratio run is produced.
		if(backboneBeds.isEmpty()){
			throw new IOException("all backbone intervals were filtered out; does the file have hits and other columns?");
		}
		// Replaces each chromosome's bed list with its updated, sorted version. If Update throws,
		// the exception is printed and the original list is put back unchanged.
		final Consumer<ChromosomeArmSequenceRecord> sequenceConsumer = 
				record  -> {

				// A chromosome with no beds in the features file gets an empty list.
				List<OneSeqBed> sortedBeds = backboneBeds.getOrDefault(Utils.ChrAsInt(record.getSequenceName()), Collections.emptyList());
				int[] splits = record.getSplits();
				
				try{
					// Update returns a lazy stream, so the read counting and ratio work all happen
					// here, inside collect.
					sortedBeds = Update(sortedBeds.stream(), record)
							.sorted( Functions.oneSeqComparator )
							.collect(Collectors.toList());
					Function<OneSeqBed, OneSeqBed> sumCounts =  bed -> {
							aveSampleOnTarget += bed.getSampleCount();
							aveRefOnTarget += bed.getRefCount();
							return bed;
					};
				}catch (Exception e){
					e.printStackTrace();
				}

				// puts used when it is a ConcurrentMap
				// will up date the sortedBeds object with the changes in
				// it's components excepting chr, start, and stop
				backboneBeds.put( 
						Utils.ChrAsInt(record.getSequenceName() ), 
						sortedBeds 
						);
				System.out.println(record.getSequenceName());
				};
				
			// Every chromosome record is processed before any ratio is written below.
			sequences.stream().parallel().forEach(sequenceConsumer);

			// The cast to double before dividing keeps the integer counts from truncating.
			double ratio = Utils.log2(Utils.signif((double)aveRefOnTarget/aveSampleOnTarget, 4 ));

			// Splits the sequence list into chunks of five records, with the fifth chunk taking
			// everything from index 20 on.
			final IntConsumer chunkConsumer = n -> {
				switch(n){
				case 0: sequences.stream().limit(5).parallel().forEach(sequenceConsumer); break;
				case 1: sequences.stream().skip(5).limit(5).parallel().forEach(sequenceConsumer);break;
				case 2: sequences.stream().skip(10).limit(5).parallel().forEach(sequenceConsumer);break;
				case 3: sequences.stream().skip(15).limit(5).parallel().forEach(sequenceConsumer);break;
				case 4: sequences.stream().skip(20).parallel().forEach(sequenceConsumer);break;
				}
			};
				final double offset = 0.0;
				// Chromosome keys up to 22 have offset subtracted from their ratio; higher keys
				// keep theirs. In both cases only beds that are not bad and have a finite ratio
				// are written.
				final Consumer<Integer> logRatioConsumer = n -> {
					if(n <= 22){
						List<OneSeqBed> sortedBeds = backboneBeds.get(n);
						sortedBeds.forEach( (bed) -> bed.setLogRatio(bed.getLogRatio() - offset));
						final Consumer<OneSeqBed> logRatioCons = bed -> bed.toLogRatio(ratioFile);
						sortedBeds.stream().filter(bed -> (!bed.isBad() && Double.isFinite(bed.getLogRatio()))).forEach(logRatioCons);
					}
					else{
						List<OneSeqBed> sortedBeds = backboneBeds.get(n);
						sortedBeds.forEach( (bed) -> bed.setLogRatio(bed.getLogRatio()));
						final Consumer<OneSeqBed> logRatioCons = bed -> bed.toLogRatio(ratioFile);
						sortedBeds.stream().filter(bed -> (!bed.isBad() && Double.isFinite(bed.getLogRatio()))).forEach(logRatioCons);
					}

				};
				// Forces every ratio to 0, then writes the beds with the same bad and finite
				// filter.
				final Consumer<Integer> zeroLogratioConsumer = n -> {
					List<OneSeqBed> sortedBeds = backboneBeds.get(n);
					sortedBeds.forEach( (bed) -> bed.setLogRatio(0));
					final Consumer<OneSeqBed> logRatioCons = bed -> bed.toLogRatio(ratioFile);
					sortedBeds.stream().filter(bed -> (!bed.isBad() && Double.isFinite(bed.getLogRatio()))).forEach(logRatioCons);

				};

				// only sequence names are parallelized here
				// bed updates are not
				if(!isSameSample){
					backboneBeds.keySet().stream().parallel().forEach(logRatioConsumer);
				}else{
					backboneBeds.keySet().stream().parallel().forEach(zeroLogratioConsumer);
				}
				
	}

	// ----------------------------------------------------------------
	private Stream< OneSeqBed > Update( final Stream<OneSeqBed> s, 
										final ChromosomeArmSequenceRecord record) throws IOException
	{
		// Needs at least three entries. A bed starting at or past splits[2] gets setP(false).
		final int[] splits = record.getSplits();
		final Stream< OneSeqBed > stream = 
				s
			.map( bed -> {

					// A pair of readers is borrowed for each bed and returned once both counts
					// finish.
					final SamReader sampleReader = bamReaderPool.getSampleReader();
					final SamReader referenceReader = bamReaderPool.getReferenceReader();

					final String chr = bed.getChrString();
					final int start = bed.getStart();
					final int stop = bed.getStop();
					
					// Synchronized because the sample and reference passes, and their parallel
					// read streams, add entries concurrently. Each entry stands for one covered
					// base.
					List<Integer> hits = Collections.synchronizedList(new ArrayList<Integer>());
					List<Integer> rhits = Collections.synchronizedList(new ArrayList<Integer>());
						
					final IntConsumer windowConsumer = 
							n-> { 
								
								if(n == 0) { // sample bam
									final Predicate< SAMRecord > isOnTarget = 
											sam -> (!sam.getReadUnmappedFlag() );
									final Predicate< SAMRecord > isMultiMapped = 
											sam -> (!(sam.getIntegerAttribute(SAMTag.H0.name()) != null) || ( sam.getIntegerAttribute(SAMTag.H0.name()).intValue() > 1 )) ;
									
									final Predicate< SAMRecord > hasMappingQuality = 
											sam -> (sam.getMappingQuality() > 0);
									
									// Whole-read mode: the sample count is the number of mapped
									// reads overlapping the bed.
									if(windowfrac == 0.0f){
										final SAMRecordIterator readIterator = 
											sampleReader.queryOverlapping(chr, start, stop);
									 final Stream<SAMRecord> readStream =
											 StreamSupport.stream(Spliterators.spliteratorUnknownSize(readIterator, Spliterator.CONCURRENT),true).filter(isOnTarget);
										final long sampleCount = readStream.parallel().count();
												bed.setSampleCount((int) sampleCount);
												readIterator.close();
									} else if(windowfrac <= -1.0f){
										ConcurrentHashMap<Integer, Integer> bins = new ConcurrentHashMap<Integer, Integer>();
										// Pre-fills one key per base, inclusive. With start 1000
										// and stop 1100 this makes keys 0 to 100, 101 in all.
										IntStream.range(0,stop-start+1).forEach(bin ->{bins.put(bin, 0);});
										final SAMRecordIterator readIterator = 
													sampleReader.queryOverlapping(bed.getChrString(), bed.getStart(), bed.getStop());
												final Stream<SAMRecord> readStream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(readIterator, Spliterator.CONCURRENT),true).filter(isOnTarget);														
										readStream.parallel().forEach(read -> {
													// Reads are clipped to the bed and converted to
													// offsets from start. With start 1000, stop 1100 and
													// a read from 990 to 1050, startOffset is 0 and endOffset is
													// 50. Bins 0 to 49 are incremented and 50 entries
													// are added to hits. Because the range end is
													// exclusive, the read's last base and bin stop-start
													// are never counted.
													int startOffset 	= Math.max(Math.max(read.getAlignmentStart(), start )-start, 0);
													int endOffset 	= Math.min(Math.min(read.getAlignmentEnd(), stop )-start, stop-start);
													try{
														if(endOffset - startOffset > 0){
														IntStream.range(startOffset,endOffset).forEach( bin -> {if(bins.containsKey(bin)){bins.merge(bin, 1, Integer::sum);hits.add(1);}
																								else{
																							System.out.println("Key not found " + bin);
																								  bins.put(bin, 1);hits.add(1);
																							  }
														});
														}
													}
													catch(Exception e){
														e.printStackTrace();
													}
													
												});
													bed.setOnTargetwindows(bins);
													readIterator.close();	
									}
								}
								else { // reference bam
									final Predicate< SAMRecord > isMultiMapped = 
											sam -> (!(sam.getIntegerAttribute(SAMTag.H0.name()) != null) || ( sam.getIntegerAttribute(SAMTag.H0.name()).intValue() > 1 )) ;
									final Predicate< SAMRecord > isMapped = 
											sam -> (!sam.getReadUnmappedFlag() );
									final Predicate< SAMRecord > hasMappingQuality = 
											sam -> (sam.getMappingQuality() > 0);
									// Opened before the mode check and closed at the end of this
									// branch, whatever the mode.
									final SAMRecordIterator readIterator = 
											referenceReader.queryOverlapping(bed.getChrString(), bed.getStart(), bed.getStop());
															
									if(windowfrac == 0.0f){
										
										final long refCount = 	StreamSupport.stream(Spliterators.spliteratorUnknownSize(readIterator, Spliterator.CONCURRENT),true)
											.filter(isMapped)
											.parallel().count()
											;
										// Needs more than 20 reference reads. Exactly 20 marks the
										// bed bad, and 21 keeps it.
										if(refCount > 20){
											bed.setRefCount((int) refCount);
										}
										else{
											bed.setBad(true);
										}
									} else if(windowfrac <= -1.0f){
										
										ConcurrentHashMap<Integer, Integer> binsRef = new ConcurrentHashMap<Integer, Integer>();
										// Same per-base layout as the sample bins, so sample and
										// reference windows line up key for key.
										IntStream.range(0,stop-start+1).forEach(bin ->{binsRef.put(bin, 0);});
										final Stream<SAMRecord> readStream = 
												StreamSupport.stream( Spliterators.spliteratorUnknownSize(readIterator, Spliterator.CONCURRENT), true)
												.filter(isMapped);
										readStream.parallel().forEach(read ->{

													int startOffset 	= Math.max(Math.max(read.getAlignmentStart(), start )-start, 0);
													int endOffset 	= Math.min(Math.min(read.getAlignmentEnd(), stop )-start, stop-start);
													try{
													if(endOffset - startOffset > 0){
													IntStream.range(startOffset,endOffset).forEach( bin -> {if(binsRef.containsKey(bin)){binsRef.merge(bin, 1, Integer::sum);rhits.add(1);}
																								else{
																										System.out.println("Key not found in ref " + bin);
																										  binsRef.put(bin, 1);rhits.add(1);
																								  }
																							});
													}
													}catch(Exception e){}
													});
										bed.setOnTargetRefwindows(binsRef);
									}
									
									readIterator.close();
								}
							};

			// Runs the sample pass (0) and the reference pass (1) concurrently. forEach returns
			// only after both finish, so hits and rhits are complete below.
			IntStream.range(0,2).parallel()
								.forEach(windowConsumer);
			
			try{
			bamReaderPool.closeSampleReader(sampleReader);
			bamReaderPool.closeReferenceReader(referenceReader);
			}
			catch(Exception e){
				e.printStackTrace();
			}

			// In bin mode the counts are covered-base totals, not read counts. A read from 990 to
			// 1050 over a bed starting at 1000 adds 50, and the reference still needs more than 20
			// covered bases.
			if(windowfrac <= -1){
				bed.setSampleCount((int) hits.stream().count());
				long refHits = rhits.stream().count();
				if(refHits > 20){
					bed.setRefCount((int) refHits);
				}
				else{
					bed.setBad(true);
				}
			}
				if ( bed.getStart() >= splits[ 2 ] )
				{
					bed.setP( false );
				}

				return bed;
		}
	);

		// A windowfrac of exactly -1 uses the normalized ratio; any other value outside the -2
		// path uses calculateLogRatio.
		final Function<OneSeqBed, OneSeqBed> logRatioFunction =
				o->{
					if(windowfrac == -1.0d){
						o.calculateNormLogRatio();
					}
					else{
						 o.calculateLogRatio();
					}
					return o;
				};
		// The sums start at 1, not 0, and are reset here because the previous chromosome's stream
		// has already been consumed.
		sampleAve = 1;
		refAve = 1;
		counter = 0;
		// sequential() applies to the whole pipeline, so the shared sums are updated by one
		// thread. Each bed passes both maps before the next, so its averages include itself and
		// every earlier bed plus the starting 1. For example, a first bed with normSample 3 gives
		// sampleAve 4, counter 1 and a sample average of 4.
		if(windowfrac == -2.0d){
			final Function<OneSeqBed, OneSeqBed> normCountsFunction =
					o->{
						OneSeqBed normBed = o.calculateNormCounts();
						sampleAve = sampleAve + normBed.getNormSample();
						refAve = refAve + normBed.getNormRef();
						counter += 1;
						return normBed;
					};
			final Function<OneSeqBed, OneSeqBed> normRatioFunction =
					o->{
						double sample = 0;
						double ref = 0;
						if( counter > 0){
							sample = sampleAve/counter;
							ref = refAve/counter;
						}
						return o.calculateNormLogRatio(sample, ref);
					};
					/*
					 * connect the stream
					 */
					return stream.parallel()
							.filter(bed -> (!bed.isBad()))
							.sequential()
							.map( normCountsFunction )
							.filter( bed -> (!bed.isBad()) )
							.map( normRatioFunction )
							.sorted( Functions.oneSeqComparator);
					}else{
						return stream.parallel()
								.filter(bed -> (!bed.isBad()))
								.map( logRatioFunction )
								.filter( bed -> (!bed.isBad()) )
								.sorted(Functions.oneSeqComparator);
		}
	}

	// ----------------------------------------------------------------

	public void generateLogRatios(final String ratioFile, final String featuresFile)throws Exception{
		
		// Deletes and recreates the ratio file so each run starts from an empty file.
		final Path ratioFilePath = new File(ratioFile).toPath();
		
			Files.deleteIfExists(ratioFilePath);
			Files.createFile(ratioFilePath);
		StreamBackbone(this.sample, this.reference, ratioFilePath, featuresFile);
	}


	/**
	 * Loads the base ratios once, then regenerates and compares the file once per iteration,
	 * stopping at the first exception. If the base fails to load, a message is printed and the
	 * loop still runs.
	 */
	public void iterativeLRTest(final String baseFile, final String outDir, final String featuresFile ){
		try (Stream<String> lines = Files.lines(new File(baseFile).toPath())) {
			baseBeds = lines
					.map(s -> new OneSeqBed(s,true,2)).sorted(Functions.oneSeqComparator).collect(Collectors.toList());
		} catch (IOException e) {
			System.out.println("iterativeCounts test setup failed\n");
		}
		
		int iteration = 0;
		while(iteration < iterations){
			// outDir is joined directly, so it must end with a separator: "out/" gives
			// "out/lrTest_0.txt".
			final String ratioFile = outDir + "lrTest_" + iteration + ".txt";
			try{
				generateLogRatios(ratioFile, featuresFile);
				testLR(ratioFile);
				System.out.println("iteration = "+iteration);
				// Prints whether the iteration's file was deleted.
				System.out.println(FileUtils.deleteQuietly(new File(ratioFile)));
			}catch (Exception e) {
				System.out.println("iterativeCounts test  failed at iteration" + iteration);
				e.printStackTrace();
				break;
			}
			iteration++;
		}
	}
	
	/**
	 * The asserts run only when the JVM has assertions enabled. Beds are matched by index after
	 * sorting, so both files must sort into the same order.
	 */
	private void testLR(final String input) throws IOException{
		try (Stream<String> lines = Files.lines(new File(input).toPath())) {
			List<OneSeqBed> newBeds = 
					lines
					.map(s -> new OneSeqBed(s,true,2))
					.sorted(Functions.oneSeqComparator)
					.collect(Collectors.toList())
					;
			assert(newBeds.size() == baseBeds.size());
			for(int i = 0; i < newBeds.size(); i++){
				OneSeqBed ob1 = newBeds.get(i);
				OneSeqBed ob2 = baseBeds.get(i);
				assert(ob1.getChr() == ob2.getChr());
				assert(ob1.getStart() == ob2.getStart());
				assert(ob1.getStop() == ob2.getStop());

				String[] f1 = ob1.getFeatures();
				String[] f2 = ob2.getFeatures();
				assert(f1 != null && f2 != null);
				assert(f2.length == f1.length);
				// Each line must carry exactly one feature, the value compared exactly with ==
				// below.
				assert(f2.length == 1);
				assert(Double.parseDouble(f2[0]) == Double.parseDouble(f1[0]));	
			}
		}catch (Exception e ){
			throw e;
		}
	}

	// ----------------------------------------------------------------
	public static void main( final String[] args )
	{
		// main writes base.txt, then runs 25 regenerate-and-compare iterations against it in the
		// same directory.
		final String featuresFile = "C:\\Users\\analyst\\Data\\mogeneIssue\\OneSeqConstitutionalDesign_covered_features.txt";
		final String sampleFile = "C:\\Users\\analyst\\Data\\mogeneIssue\\UFH-00019-001_S6_R1_001.fastq_01Nov2015_22_17_10_722_Sorted_004G_Sorted__30Nov2015_17_41_04_223_mdup.bam";
		final String referenceFile = "C:\\Users\\analyst\\Data\\mogeneIssue\\Agilent-Human-gDNA-male_S11_R1_001.fastq_25Oct2015_12_06_08_98_Sorted_reHeader__07Dec2015_11_42_57_648.bam";
		final Path cytoband = new File("C:\\Users\\analyst\\Data\\AshgData\\cytoband.txt").toPath();
		final String outdir_path = "C:\\Users\\analyst\\Data\\mogeneIssue\\test\\";
		final String base_Path = outdir_path +"base.txt";
		logRatioTest qt = new logRatioTest(sampleFile, referenceFile, cytoband);
		qt.setNumberofIterations(25);
		try {
			qt.generateLogRatios(base_Path, featuresFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		qt.iterativeLRTest(base_Path, outdir_path, featuresFile);

	}
}
