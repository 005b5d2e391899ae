/*
 * Runs one copy-number analysis for a sample and reference BAM pair and writes the called segments
 * to segments.txt in the output directory. A constructor stores the inputs, derives the window
 * size and recreates an empty segments file, so one must run before Process. Process appends the
 * jarDate header and then calls RunCnppet. RunCnppet loads the reference sequence, streams both
 * BAMs through PairBAMStreamer, scales the log ratios and computes dlrs. It then segments with
 * PeakSegmenter, assigns copy numbers and LOH with CopyNumberAssigner, and passes each arm's
 * refined segments to dump. dump merges neighbouring amplifications and deletions and appends the
 * unfiltered result to segmentFile.
 */
package com.telvizo.copynumber.cnppet;

import com.telvizo.copynumber.cnppet.assigners.CopyNumberAssigner;
import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.entities.entityhandlers.PairBAMStreamer;
import com.telvizo.copynumber.factory.SequenceFactory;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;
import com.telvizo.copynumber.functional.jisp.VortexStream;
import com.telvizo.copynumber.functional.jisp.Wake;
import com.telvizo.copynumber.params.CnppetParams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class Cnppet {
	
	private String jarDate = "";
	
	public String getJarDate() {
		return jarDate;
	}

	public void setJarDate(String jarDate) {
		this.jarDate = jarDate;
	}

	public Stream<BedEntry> getStreamDesign() {
		return streamDesign;
	}

	public void setStreamDesign(Stream<BedEntry> streamDesign) {
		this.streamDesign = streamDesign;
	}

	public boolean isDoPQSplit() {
		return doPQSplit;
	}

	public void setDoPQSplit(boolean doPQSplit) {
		this.doPQSplit = doPQSplit;
	}

	public boolean isJustDumpLogRatios() {
		return JustDumpLogRatios;
	}

	public void setJustDumpLogRatios(boolean justDumpLogRatios) {
		JustDumpLogRatios = justDumpLogRatios;
	}

	public String getSnpFile() {
		return snpFile;
	}

	public void setSnpFile(String snpFile) {
		this.snpFile = snpFile;
	}

	private CnppetParams params;

	private Wake<Float> normalized;

	private Wake<BedEntry> design;

	private final String sample;
	
	private final String reference;
	
	private Stream<BedEntry> streamDesign  ;
	
	private int sampleCount = 0, refCount = 0;

	private String outputPath = ""; 
	
	public Cnppet(CnppetParams params, Wake<Float> normalized, Wake<BedEntry> design)
	{
		
		this.params = params;
		this.setNormalized(normalized);
		this.setDesign(design);
		
		sample = params.getSampleFile();
		reference = params.getRefFile();
		
		this.refFasta = params.getReferenceFasta();
		// Integer division runs before the multiply, so the result truncates: a resolution of 60
		// gives 12 * 1000 = 12000, while a resolution of 4 gives 0.
		this.window = params.getResolution() / 5 * 1000;
		cytoPath = params.getCytobandFile();
		snpFile = params.getSnpZip();
		snpOP = params.getSnpOutPutFile();
		// No output directory is given, so outputPath stays empty and the files land in the
		// working directory.
		logRatioFile = (new File(outputPath + "logRatios.txt")).toPath();
		// The segments file is deleted and recreated empty so that later APPEND writes start from
		// nothing; in this constructor an IOException is only printed.
		segmentFile = new File(outputPath + "segments.txt").toPath();
		try {
			Files.deleteIfExists(segmentFile);
			Files.createFile(segmentFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Cnppet(CnppetParams params, String outputDir) throws Exception
	{
		sample = params.getSampleFile(); 
		reference = params.getRefFile(); 
		// This constructor starts with an empty design stream; the design comes from
		// params.getDesignFilePath() when RunCnppet runs.
		streamDesign = Stream.<BedEntry>builder().build();
		
		this.refFasta = params.getReferenceFasta();
		this.window = params.getResolution() / 5 * 1000;
		
		this.params = params;
		
		cytoPath = params.getCytobandFile();
		snpFile = params.getSnpZip(); 
		// This check throws before any directory or file is touched, so a missing SNP file leaves
		// the disk unchanged.
		if (snpFile == null || snpFile.isEmpty())
			throw new Exception("snpFile not supplied");
		snpOP = params.getSnpOutPutFile();
		
		try {
			
			Path path = (new File(outputDir).toPath()); 
			// Files.createDirectory makes only the last path element, so the parent of outputDir
			// must already exist.
			if (Files.exists(path) == false)
				Files.createDirectory(new File(outputDir).toPath()); 
			// The trailing separator lets the fixed file names below be appended straight onto
			// outputPath.
			outputPath = path.toString() + File.separator; 
			logRatioFile = (new File(outputPath + "logRatios.txt")).toPath();
			segmentFile =new File(outputPath + "segments.txt").toPath();
			Files.deleteIfExists(segmentFile);
			Files.createFile(segmentFile);
			if (DoDebug)
				Files.createFile(logRatioFile);
						
		} catch (IOException e) {
			e.printStackTrace();
			throw e; 
		}


	}
	
	public Cnppet(String sampleBAM, String refBAM, 
			Stream<BedEntry> designStream, String outputDir, 
			String referenceFASTA, int avgProbeDistanceBps,
			Path cytobandPath, String snpzip, String snpOP) throws Exception
	{
		sample = sampleBAM; 
		reference = refBAM; 
		this.streamDesign = designStream;
		this.refFasta = referenceFASTA;
		// This has the same truncating integer arithmetic as the params constructor, applied to
		// the caller's average probe distance.
		this.window = avgProbeDistanceBps / 5 * 1000;
		
		// A default CnppetParams is used here, so RunCnppet reads FDR, levels, filters and the
		// design path from its defaults.
		this.params = new CnppetParams();
		
		this.cytoPath = cytobandPath;
		
		if (snpzip == null || snpzip.isEmpty())
			throw new Exception("snpFile not supplied");
		this.snpFile = snpzip;
		this.snpOP = snpOP; 
		
		try {
			
			Path path = (new File(outputDir).toPath()); 
			if (Files.exists(path) == false)
				Files.createDirectory(new File(outputDir).toPath()); 
			outputPath = path.toString() + File.separator; 
			logRatioFile = (new File(outputPath + "logRatios.txt")).toPath();
			segmentFile =new File(outputPath + "segments.txt").toPath();
			Files.deleteIfExists(segmentFile);
			Files.createFile(segmentFile);
			if (DoDebug)
				Files.createFile(logRatioFile);
						
		} catch (IOException e) {
			e.printStackTrace();
			throw e; 
		}


	}
	
	public boolean Process() throws Exception
	{
		// APPEND without CREATE needs segmentFile to exist already, and the constructors create
		// it; jarDate is written as it is, with no newline added.
		Files.write(segmentFile, jarDate.getBytes(), StandardOpenOption.APPEND); 
		// close runs after RunCnppet whether it returned true or false, and the refined map is
		// dropped either way.
		boolean ok = RunCnppet(); 
		close(); 
		return ok;
	}
	
	private boolean useDesignSummaries = true;
	
	/**
	 * Returns false if the reference FASTA cannot be loaded or if any Throwable escapes the
	 * pipeline; otherwise it returns true after every refined arm has been dumped.
	 */
	private boolean RunCnppet() {
		
		ref = null; 
		
		try {			
			ref = SequenceFactory.MakeReference(refFasta); 
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		}
		
		try {
			// logRatioFile must be absent here, because Files.createFile in the segmenter setup
			// below throws if the file already exists.
			Files.deleteIfExists(logRatioFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			
			// When useDesignSummaries is true, the extra flag selects the PairBAMStreamer
			// constructor that takes design summaries.
			PairBAMStreamer pbs = useDesignSummaries ?  new PairBAMStreamer(sample, reference, outputPath, window, ref, cytoPath, params.getDesignFilePath(), useDesignSummaries) : 
				new PairBAMStreamer(sample, reference, outputPath, window, ref, cytoPath, params.getDesignFilePath());
				
				
			DoubleStream.Builder b = pbs.getLogRatioBuilder();
			
			sampleCount = pbs.getSampleCount();
			refCount = pbs.getRefCount(); 
			
			// Double division, so a sampleCount of zero gives Infinity instead of throwing, and
			// that value then takes the norm branch.
			double ratioTotalCounts = refCount / (double) sampleCount; 
			
			double[] logRatioArray = null;  
			double norm = pbs.getNorm();
			
			double skew = 0.10; 
			// With a 10% band, 1,050,000 reference reads against 1,000,000 sample reads gives
			// 1.05, so every ratio is multiplied by 1.05; a value of 1.2 falls outside the band,
			// so the ratios are scaled by pbs.getNorm() instead.
			if (ratioTotalCounts < (1 - skew) || ratioTotalCounts > (1 + skew))
			{
				logRatioArray = b.build().map(i -> i * norm).toArray(); 
			}
			else
			{
				logRatioArray = b.build().map(i -> i * ratioTotalCounts).toArray();
			}
			
			VanKarmanVortexStream design = pbs.getVanKarman();
			
			// This boxed stream is consumed only inside the debug block; the segmenter builds its
			// own stream from the array.
			Stream<Double> ratios = Arrays.stream(logRatioArray).boxed();
			
			List<ChromosomeArmSequenceRecord> seqs = pbs.getSequences();
			
			// Statistics //
			if (DoDebug)
			{
				// All stuff requiring a Copy of the logRatios 
				VortexStream<Double> ratioVortex = new VortexStream<Double>(ratios);
				ratioVortex.loop("collect", Functions.doubleStreamProvider);
				ratioVortex.loop("array", Functions.arrayProvider);
				VortexStream.Results results = ratioVortex.getResults();
				
				try 
				{
					// A missing or mistyped "dlrs" result is ignored, because dlrs is recomputed
					// from the array a few lines below.
					dlrs = (double) results.get("dlrs");
				}
				catch (Exception e)
				{	
				}
				
				// In debug mode the array comes back from the vortex "array" loop and replaces the
				// scaled array for every later step.
				logRatioArray = (double[]) results.get("array");
			}
			
			// This always overwrites the 0.1 default, so CopyNumberAssigner receives the value
			// computed from the final array.
			dlrs = Functions.dlRS.apply(Arrays.stream(logRatioArray)); 
			
			//create a growing file each chromosome's log Ratios
			if (DoDebug)
			{
				File f = new File(outputPath);
				final Stream.Builder<String> logLines = Stream.builder();
				logLines.add("#ProbeName\tChrName\tStart\tStop\tDescription\tlogRatio\n");
				
				Consumer<String> gather = (String logs) -> {
					try (Stream<String> lines = Files.lines(new File(logs).toPath())) {
					lines.skip(1).forEachOrdered((String l1) -> logLines.add(l1));
					} catch (Exception e) { }		
				};
				
				// Each file in the output directory is read with its first line skipped, and the
				// lines are concatenated under one header; lines are written exactly as read, with
				// no separator added.
				if (f.exists() && f.isDirectory() && f.list().length != 0){// only when debugging
						Arrays.stream(f.list()).forEachOrdered(gather); 
					Consumer<String> appendLine = (String s1) -> {
						try {
							Files.write(logRatioFile, (s1).getBytes(), StandardOpenOption.APPEND);
						} catch (Exception e) {
							e.printStackTrace(); 
						} 
						};							
					logLines.build().forEachOrdered(appendLine);
				}
			}
			
			// The segmenter gets the ratios twice, as a boxed stream and as the array itself,
			// together with the FDR, start and end levels, probe-count and height filters, and the
			// window.
			PeakSegmenter search = new PeakSegmenter(Arrays.stream(logRatioArray).boxed(), logRatioArray, params.getFdr(), params.getStartLevel(), params.getEndLevel(), params.getNumProbesFilter(), params.getAberrationHeightFilter(), window);
					
			search.setSplitPQArms(doPQSplit);
			// createFile needs logRatioFile to be absent, which the deleteIfExists at the start of
			// this method arranges.
			search.setOutputFile(Files.createFile(logRatioFile));
			search.callEachStream(design, seqs); 
			
			aberrationsInt = search.getAberrations(); 			
			
			// Integer division: a window of 12000 gives a threshold of 60 bp.
			int highSamplingFrequencyThresholdinBps = window / 200;
			CopyNumberAssigner cna = new CopyNumberAssigner(aberrationsInt, 
					pbs, highSamplingFrequencyThresholdinBps,
					dlrs, search.getSampleMean());
					
			cna.setSnpOutput(new File(snpOP).toPath()); 
			
			cna.setReference(ref);
			
			// Copy numbers are computed before Assign and callLOH run, and only the array length
			// is used here.
			double[] foldChanges = cna.ComputeCopyNumber(logRatioArray); 
			System.out.println(foldChanges.length);
			
			cna.Assign(); 
			
			// A .gz or .zip suffix marks the SNP file as compressed; any other name is read as
			// plain text.
			boolean snpFileZipped = snpFile.endsWith(".gz") || snpFile.endsWith(".zip");
			cna.callLOH(snpFile, snpFileZipped);
			
			refined = cna.getRefined(); 

			// Each arm's refined list goes through dumper into dump, which appends to segmentFile;
			// arms are visited in the ConcurrentHashMap key order, not sorted.
			Consumer<ChromosomeArmSequenceRecord> dumpArm = (arm) -> {
				
				dumper.apply(refined.get(arm).stream());

				System.out.println(arm.getSequenceName());
			};
			
			refined.keySet().forEach(dumpArm);
			
			
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error(e);
			return false; 
		}
		
		return true; 
		
	}
	
	/**
	 * This only drops the refined map; segmentFile and the other fields stay set.
	 */
	public void close()
	{
		refined = null; 
	}
	
	
	private String snpFile; 
	
	/**
	 * Runs one analysis from hard-coded inputs after deleting every entry in the output directory.
	 * It calls RunCnppet directly, so no jarDate header is written and close is not called.
	 */
	public static void main(String[] args) throws Exception {

		long start = System.nanoTime(); 
		
		String sampleBAM = "E:\\Chop_new\\L001_I001_KJSC122914KJ220A_Sorted_23Jan2015_21_39_22_855.mdup.bam";
		String refBAM = "E:\\Chop_new\\L001_I014_KJSC122914KJ220N_Sorted_23Jan2015_17_47_57_892.mdup.bam";
		String outputDir = 	"C:\\Users\\jdoe\\copyarea\\temp\\sorted";
		Path cytobandPath = (new File("C:\\Users\\jdoe\\copyarea\\cytoband.txt")).toPath();
		String referenceFASTA = "C:\\Agilent\\Agilent_SureCall_4.0.0.5\\Server\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta";
		Path design = (new File("E:\\msmith\\BEDfiles\\OneseqBackboneFinalDesign.bed")).toPath();
		Path backbone = (new File("C:\\Users\\jdoe\\copyarea\\backbone.bed")).toPath(); 
		Path regions = (new File("C:\\Users\\jdoe\\copyarea\\regions.bed")).toPath();
		int windowSize = 60;
		String snpFile = "E:\\backboneplusfocussed.zip";
		String snpOP = "C:\\Users\\jdoe\\copyarea\\temp\\sorted\\baf.bed";
		
		boolean deleteOldFiles = true;
		try { 
			if (deleteOldFiles)
			Files.list(new File(outputDir).toPath()).forEach(path -> {
				try {
					Files.deleteIfExists(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});  
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}		
		
		CnppetParams params = CnppetParams.MakeCnppetParams(sampleBAM, refBAM, 
				referenceFASTA, snpFile, snpOP, 
				windowSize, 6.0, 0.25, 5, 
				0.95, 0.5, cytobandPath, design, backbone, regions);
		
		Cnppet cn = new Cnppet(params, outputDir); 
		
		cn.setDoDebug(false);
		cn.setUseDesignSummaries(true);
	
		cn.RunCnppet(); 
		long end = System.nanoTime(); 
		
		// Nanoseconds divided by 1E6 give milliseconds, and the division by 1000 below truncates
		// to whole seconds: 95,400 ms prints 95.
		long elapsed = (end - start) / (int) 1E6;
		
		System.out.println("done in " + elapsed / 1000 + "secs");

	}
	
	public boolean isDoDebug() {
		return DoDebug;
	}

	public void setDoDebug(boolean doDebug) {
		DoDebug = doDebug;
		if (DoDebug )
		{
			// The path is set here only when no constructor set it; the Wake constructor sets it in
			// the working directory, where outputPath is empty.
			if (logRatioFile == null)
			{
				logRatioFile = (new File(outputPath + "logRatios.txt")).toPath();
				try {
					Files.deleteIfExists(logRatioFile);
					Files.createFile(logRatioFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	private VanKarmanVortexStream<StreamBed> aberrationsInt; 
	
	private static Logger logger = Logger.getLogger(Cnppet.class);

	private boolean DoDebug = false;

	private boolean JustDumpLogRatios = false;

	private boolean doPQSplit = true;
	
	public String getBackbone() {
		return backbone;
	}

	public void setBackbone(String backbone) {
		this.backbone = backbone;
	}

	public String getRegions() {
		return regions;
	}

	public void setRegions(String regions) {
		this.regions = regions;
	}

	private String  backbone, regions;  
	
	
	private int window;
	
	/**
	 * Wraps dump as a Function so the per-arm lambda can call it; the returned count is discarded.
	 */
	private Function<Stream<StreamBed>, Integer> dumper = (Stream<StreamBed> stre) -> {
		dump(stre); return 0;
	};
	
	/**
	 * Sorts the input with bedComparator, removes duplicates and keeps the unfiltered entries. It
	 * then merges neighbouring amplifications and neighbouring deletions in two separate passes,
	 * and appends every unfiltered result to segmentFile in sorted, distinct order. The return
	 * value counts the unfiltered input segments, not the lines written, and nothing is written
	 * when none are left.
	 */
	public int dump(Stream<StreamBed> refinedStream)
	{
		List<StreamBed> refinedList = refinedStream.sorted(Functions.bedComparator).distinct().collect(Collectors.toList()); 
		
		int count = refinedList.size();
		
		List<StreamBed> filtered = null; 
		try { filtered = refinedList.stream().filter(en -> !en.isFiltered).collect(Collectors.toList());
			// If the filter throws, count stays at the size of the whole sorted list and filtered
			// stays null, so the method returns early.
			count = filtered.size(); } catch (Exception e) {} 
		
		if (filtered == null || filtered.isEmpty()) return count; 
		
		
		List<StreamBed> amps = new ArrayList<>();
		try {amps = filtered.stream().sorted(Functions.bedComparator).filter(StreamBed::isAmp).collect(Collectors.toList());
		}catch (Exception e ){} 
		
		Stream.Builder<StreamBed> output = Stream.builder();
		if (!amps.isEmpty()){
				
			// cf is the current run, which may already be merged, and cl is the last
			// amplification, which is always added after the loop; a single amplification is both
			// cf and cl and appears once after distinct.
			StreamBed cf = amps.get(0);
			StreamBed cl = amps.get(amps.size() - 1);  
			StreamBed prev = cf;
			 
			for (int i = 1; i < amps.size(); i++)
			{
				// Each next is compared against the current run rather than the previous raw
				// segment, so a chain of close amplifications keeps growing one span.
				prev = cf;  
				StreamBed next = amps.get(i);
				
				// Two segments are merged when the genomic gap is under 1000 bp or the probe-index
				// gap is between 0 and 4 with both end indices non-zero. For example, a stop of
				// 50,000 and a start of 50,600 give a gap of 600, so they merge; overlapping spans
				// give a negative gap and merge too.
				if (next.getStart() - prev.getStop() < 1000 || 
						(next.getStartIndex() - prev.getEndIndex() < 5 && 
							next.getStartIndex() - prev.getEndIndex() >= 0 && prev.getEndIndex() != 0 && next.getEndIndex() != 0))
				{
					// merge 
					double prevRatio = prev.getCalculatedLogRatio() ;
					double nextRatio = next.getCalculatedLogRatio();
					 
					cf = new StreamBed(prev.chr, prev.getChrIndex(), prev.getStart(), next.getStop());//merge 
					// The merged span takes the smaller of the two log ratios, so 0.4 and 0.7 give
					// 0.4.
					cf.setLogRatio(Math.min(prevRatio, nextRatio));
					cf.setStartIndex(prev.getStartIndex());
					cf.setEndIndex(next.getEndIndex());
					cf.setAMP(true);
					
					// A neighbour above 1.5 times the other (0.7 against 0.4) is emitted alone
					// with copy number one above prev, and the merged span takes prev's. When
					// neither exceeds 1.5 times, neither input is emitted and only cf carries on,
					// with prev's copy number and score.
					if (nextRatio > 1.5 * prevRatio)
					{
						next.setCN(prev.getCN() + 1);
						cf.setCN(prev.getCN());
						cf.isFiltered = false;
						cf.setScore(prev.getScore());
						cf.numPoints = prev.numPoints + next.numPoints;
						output.add(next);
					}
					else if (prevRatio > 1.5 * nextRatio)
					{
						// This mirrors the branch above: prev is emitted alone with a copy number
						// one above next's, and the merged span takes next's copy number and
						// score.
						prev.setCN(next.getCN() + 1);
						cf.setCN(next.getCN());
						cf.isFiltered = false;
						cf.setScore(next.getScore());
						cf.numPoints = prev.numPoints + next.numPoints;
						output.add(prev);
					}
					else
					{
						cf.setCN(prev.getCN());
						cf.isFiltered = false;
						cf.setScore(prev.getScore());
						cf.numPoints = prev.numPoints + next.numPoints;
					}
				}
				else
				{
					// When the two are not close, the finished run is emitted and next starts a
					// new run.
					output.add(prev);
					cf = next;
				}
				
			}
			
			// The last run is added even if it was never emitted inside the loop; cl may also sit
			// inside that run, in which case both are kept unless equals treats them as the same.
			output.add(cf);
			output.add(cl);
		}
		
		List<StreamBed> dels = new ArrayList<>();
		try { dels = filtered.stream().sorted(Functions.bedComparator).filter(StreamBed::isDel).collect(Collectors.toList());
		}catch (Exception e ){}
		
		if (!dels.isEmpty()){
			StreamBed cf = dels.get(0);
			StreamBed cl = dels.get(dels.size() - 1);  
			StreamBed prev = cf;
			 
			for (int i = 1; i < dels.size(); i++)
			{
				prev = cf;  
				StreamBed next = dels.get(i);
				
				if (next.getStart() - prev.getStop() < 1000 || 
						(next.getStartIndex() - prev.getEndIndex() < 5 && 
							next.getStartIndex() - prev.getEndIndex() >= 0 && prev.getEndIndex() != 0 && next.getEndIndex() != 0))
				{
					double prevRatio = prev.getCalculatedLogRatio() ;
					double nextRatio = next.getCalculatedLogRatio();
					
					cf = new StreamBed(prev.chr, prev.getChrIndex(), prev.getStart(), next.getStop());//merge 
					// For deletions Math.min picks the more negative ratio: -0.3 and -0.6 give
					// -0.6.
					cf.setLogRatio(Math.min(prevRatio, nextRatio));
					cf.setStartIndex(prev.getStartIndex());
					cf.setEndIndex(next.getEndIndex());
					cf.setDel(true);
					
					// Absolute values are compared: with prev at -0.3 and next at -0.6, 0.6 >
					// 0.45, so next is emitted alone. Unlike the amplification pass, the emitted
					// segment keeps its own copy number.
					if (Math.abs(nextRatio) > Math.abs(1.5 * prevRatio))
					{
						cf.setCN(prev.getCN());
						cf.isFiltered = false;
						cf.setScore(prev.getScore());
						cf.numPoints = prev.numPoints + next.numPoints;
						output.add(next);
					}
					else if (Math.abs(prevRatio) > 1.5 * Math.abs((nextRatio)))
					{
						cf.setCN(next.getCN());
						cf.isFiltered = false;
						cf.setScore(next.getScore());
						cf.numPoints = prev.numPoints + next.numPoints;
						output.add(prev);
					}
					else
					{
						cf.setCN(prev.getCN());
						cf.isFiltered = false;
						cf.setScore(prev.getScore());
						cf.numPoints = prev.numPoints + next.numPoints;
					}
				}
				else
				{
					output.add(prev);
					cf = next;
				}
				
			}
			
			output.add(cf);
			output.add(cl);
		}
		

		// Entries marked isFiltered are skipped, so input segments that were merged and emitted
		// alone are written only while they remain unfiltered; toString supplies the whole line.
		Consumer<StreamBed> writeSegment = (StreamBed segment) -> {
			if(!segment.isFiltered)
			{
				try {
					Files.write(segmentFile, segment.toString().getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Amplifications and deletions are sorted together here, so the file order follows
		// bedComparator rather than type.
		output.build().sorted(Functions.bedComparator).distinct().forEach(writeSegment);
		
		return count;
	}				

	
	private Path segmentFile; 
	
	private Path logRatioFile;
	
	/**
	 * A default that holds until RunCnppet reaches its dlrs computation.
	 */
	private double dlrs = 0.1;

	private Path cytoPath;

	private String snpOP;

	/**
	 * Filled from cna.getRefined() in RunCnppet and keyed by chromosome arm; close sets it to
	 * null.
	 */
	private ConcurrentHashMap<ChromosomeArmSequenceRecord, List<StreamBed>> refined	= new ConcurrentHashMap<ChromosomeArmSequenceRecord, List<StreamBed>>();

	private String refFasta;

	private ReferenceSequence ref;
	
	public Wake<BedEntry> getDesign() {
		return design;
	}

	public void setDesign(Wake<BedEntry> design) {
		this.design = design;
	}

	public Wake<Float> getNormalized() {
		return normalized;
	}

	public void setNormalized(Wake<Float> normalized) {
		this.normalized = normalized;
	}

	public boolean isUseDesignSummaries() {
		return useDesignSummaries;
	}

	public void setUseDesignSummaries(boolean useDesignSummaries) {
		this.useDesignSummaries = useDesignSummaries;
	}

}
