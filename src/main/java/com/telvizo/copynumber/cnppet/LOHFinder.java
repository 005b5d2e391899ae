/*
 * Finds runs of homozygous-looking SNPs along each chromosome and reports them as scored LOH
 * segments. In the file-based path, the constructor's init groups the VCF by chromosome and loads
 * the segment file. callAOH then works chromosome by chromosome: it merges in known SNPs and copy
 * numbers, turns each SNP into a 2x2 table for Fisher's exact test, appends the scored SNPs to the
 * SNP output, and scans them with GetLOHIntervals before rewriting the segment file. In the paired
 * path, callLOH tests matched SNPs of two samples through getLOHBreakpoints. Tables, p-values and
 * SNPs are matched by order through the shared LOHBuilder, LOHStream and counter fields, so calls
 * on one instance must not overlap, and setPQSplit must come before callAOH.
 */
package com.telvizo.copynumber.cnppet;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.entities.StreamVCF;
import com.telvizo.copynumber.entities.entityhandlers.VCFStreamer;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.JispUtils;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;
import com.telvizo.math.Utils;
import com.telvizo.math.stats.tests.FishersExact;

import htsjdk.samtools.SAMSequenceRecord;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Holds per-run state in fields instead of locals, because the lambdas below read and advance it;
 * each public entry point resets the fields it needs before use.
 */
public class LOHFinder {

	private static Logger objLogger = Logger.getLogger(LOHFinder.class
			.getName());
	private boolean doMergeFilter = false;
	/**
	 * Keeps beds whose chromosome index is at most 22; GetLOHIntervals applies it before merging.
	 */
	private Predicate<StreamBed> autosomal = b -> b.getChrIndex() <= 22;
	private boolean pairMode = true;
	private StreamVCF last;
	/**
	 * Input VCF paths in constructor order; getLOHBreakpoints reads indexes 0 to 3, so it needs
	 * the four-path constructor.
	 */
	private List<Path> paths;
	private boolean useCopyNumberInput = false;
	private Stream<StreamBed> intervals;
	/**
	 * P-value cutoff shared by lohTest, the score denominator and getLOHBreakpoints; the file
	 * constructors set it to (1 - lohthresh) / 10, so 0.95 gives 0.005.
	 */
	private double fisherThreshold = 0.0025;

	public boolean isDoMergeFilter() {
		return doMergeFilter;
	}

	public void setDoMergeFilter(boolean doMergeFilter) {
		this.doMergeFilter = doMergeFilter;
	}

	public double getFisherThreshold() {
		return fisherThreshold;
	}

	public void setFisherThreshold(double fisherThreshold) {
		this.fisherThreshold = fisherThreshold;
	}

	public Stream<StreamBed> getIntervals() {
		return intervals;
	}

	public void setIntervals(Stream<StreamBed> intervals) {
		this.intervals = intervals;
		useCopyNumberInput = true;
	}

	/**
	 * callAOH itself runs each of these streams to fill aberrations, and a Java stream can be
	 * traversed only once.
	 */
	public ConcurrentHashMap<String, Stream<StreamBed>> getLohs() {
		return lohs;
	}

	private SAMSequenceRecord seq;
	/**
	 * Per-chromosome VCF streams built by init; each is consumed by the first doAIO or callAOH
	 * that reads it.
	 */
	private ConcurrentHashMap<String, Stream<StreamVCF>> entries = null;
	private ConcurrentHashMap<String, Stream<StreamBed>> lohs = null;

	private int chrIndex;
	/**
	 * Collects, in order, every SNP for which a table was built, so its i-th SNP pairs with the
	 * i-th p-value.
	 */
	private Stream.Builder<StreamVCF> LOHBuilder;

	/**
	 * Shared position counter: the p-value writers, callLOH, getLOHBreakpoints and
	 * annotateWithKnownSNP all advance it, so each resets it first.
	 */
	private int counter = 0;
	private int lohStartIndex;
	private int lohEndIndex;
	private List<StreamVCF> LOHStream;
	private Path snpFile = null;
	private double lohthresh;
	private double lohScore;
	/**
	 * Minimum score a closed run needs in GetLOHIntervals to become a bed.
	 */
	private double lohScorethresh = 6;
	/**
	 * A run closes once het-looking SNPs reach this share of its SNPs; callAOH also marks beds
	 * invalid at this share.
	 */
	private float hetToleranceFraction = 0.1f;
	/**
	 * Het count that closes a run or invalidates a bed; the file constructors raise it to at least
	 * 10.
	 */
	private int hetToleranceNumber = 10;
	/**
	 * A run needs more than this many SNPs (next - prev) to be kept, and callAOH marks beds with
	 * fewer points invalid.
	 */
	private int minPointsFilter = 25;
	/**
	 * Minimum span in bases for a run closed mid-chromosome; spans above three times this also
	 * earn a score bonus.
	 */
	private int minSizeFilter = 2 * 1000 * 1000;
	private VCFStreamer streamer;
	private String prevChr;
	private Stream.Builder<StreamVCF> builder;
	public Path getSegments() {
		return segments;
	}

	public void setSegments(Path segments) {
		this.segments = segments;
	}



	/**
	 * Builds a 4-cell table for one SNP from its depth, its allele frequency and the known het
	 * frequency. It returns an empty stream, and adds nothing to LOHBuilder, when a frequency is
	 * not finite or the DP field is missing. LOHBuilder must be non-null before the first call.
	 */
	public Function<StreamVCF, IntStream> Fishers = snp -> {

		IntStream.Builder streambuilder = IntStream.builder();
		double freq = snp.getAF();
		double aFreq = 1 - freq;
		double hetFreq = snp.getAveHet();
		double aHet = 1 - hetFreq;
		double heSD = snp.getAveHetSE();

		// Gaussian parameters as {mean, sd, scale}; the low one mirrors the mean to 1 - hetFreq.
		double[] hiHe = new double[] { hetFreq, heSD, 1d };
		double[] loHe = new double[] { aHet, heSD, 1d };

		// Both densities see the same distance between freq and hetFreq, so they are equal and Phe
		// is their plain average: for hetFreq 0.4 and freq 0.3, Phe = (0.4 + 0.6) / 2 = 0.5; aPhe
		// works out the same way.
		double Phe = (hetFreq * Gaussian(hiHe, freq) + aHet * Gaussian(loHe, 1 - freq))
				/ (Gaussian(hiHe, freq) + Gaussian(loHe, 1 - freq));
		double aPhe = (hetFreq * Gaussian(loHe, aFreq) + aHet * Gaussian(hiHe, 1 - aFreq))
				/ (Gaussian(loHe, aFreq) + Gaussian(hiHe, 1 - aFreq));

		double[] balanceParams = new double[] { 0.5d, 0.25d, 1d };
		// With a copy gain, the balance mean ends as 2/CN with SD 0.1, so CN 3 gives 0.667 and CN
		// 4 gives 0.5; otherwise it stays at mean 0.5 with SD 0.25.
		if (snp.CN > 2) {

			if (snp.CN > 2) {
				balanceParams = new double[] { 1 / snp.CN, 0.1d, 1d };
			} else if (hetFreq < 0.4d && hetFreq > 0.3d) {
				balanceParams = new double[] { (0.33d), 0.1d, 1d };
			}
			if (snp.CN > 2 || (hetFreq > 0.6d && hetFreq < 0.7d)) {

				if (snp.CN > 2) {
					balanceParams = new double[] { (2 / snp.CN), 0.1d, 1d };
				} else if (hetFreq > 0.6d && hetFreq < 0.7d) {
					balanceParams = new double[] { (0.66d), 0.1d, 1d };
				}
			}
		}

		// Average density of the het frequency and its mirror under the balance Gaussian; the same
		// value serves both the second and fourth cells.
		double Pab = 0.5d * (Gaussian(balanceParams, hetFreq) + Gaussian(balanceParams, aHet));
		double aPab = Pab;
		if (!Double.isFinite(freq) || !Double.isFinite(aFreq) || !Double.isFinite(hetFreq) ||
				!Double.isFinite(aHet)) {
			return IntStream.empty();
		}
		if (snp.hasInfoField("DP")) {
			double dp = snp.getDP();

			// Inside the het band, the expected value is the AF-weighted mix of Phe and aPhe,
			// normalised by their sum.
			if (freq > .35 && freq < .65)
				snp.setExpValue((freq * Phe + (1 - freq) * aPhe) / (Phe + aPhe));

			// Cells are truncated to int and read in order as a, b, c, d by getP; for DP 100, AF
			// 0.3 and Phe 0.5, the first cell is 15.
			streambuilder.add((int) (dp * freq * Phe));
			streambuilder.add((int) (dp * hetFreq * Pab));
			streambuilder.add((int) (dp * aFreq * aPhe));
			streambuilder.add((int) (dp * aHet * aPab));
			LOHBuilder.add(snp);
		}
		else {
			return IntStream.empty();
		}

		return streambuilder.build();
	};

	/**
	 * Normal density scaled by params[2]; an SD of zero gives a non-finite value.
	 */
	private double Gaussian(double[] params, double x) {
		return params[2] / (params[1] * Math.sqrt(2 * Math.PI)) * Math.exp(-0.5 * Utils.square((x - params[0]) / params[1]));
	}

	private Path segments = null;
	private Path snpOutput;
	private int counthet;
	private int lohStartPosition;
	private int lohEndPosition;
	private boolean anyAdded;
	private String currChr;
	private List<StreamBed> aberrations;
	private boolean consecutive = false;
	private boolean firstSet = false;
	private StreamVCF first = null;

	/**
	 * Table of the ref (first two DP4 counts) and alt (last two) reads of each sample. It adds the
	 * SNP to LOHBuilder only when it returns a table.
	 */
	public BiFunction<StreamVCF, StreamVCF, IntStream> FishersTable = (snp, snp2) -> {
		IntStream.Builder streambuilder = IntStream.builder();

		if (!snp.hasInfoField("DP4") || !snp2.hasInfoField("DP4"))
			return IntStream.empty();

		int[] fsnp = new int[] { snp.getDP4()[0], snp.getDP4()[1] };
		int[] lsnp = new int[] { snp2.getDP4()[0], snp2.getDP4()[1] };

		// For DP4 [10,12,3,5] and [20,18,1,1], the table is 22, 38, 8, 2.
		streambuilder.add(fsnp[0] + fsnp[1]);
		streambuilder.add(lsnp[0] + lsnp[1]);
		streambuilder.add(snp.getDP4()[2] + snp.getDP4()[3]);
		streambuilder.add(snp2.getDP4()[2] + snp2.getDP4()[3]);
		LOHBuilder.add(snp);
		return streambuilder.build();
	};

	/**
	 * Chromosome name to int[] bounds; GetLOHIntervals reads indexes 1 and 2 as positions, and
	 * needs an entry for each chromosome in entries.
	 */
	private ConcurrentHashMap<String, int[]> pqSplit;
	public double getMinAFForHet() {
		return minAFForHet;
	}

	public void setMinAFForHet(double minAFForHet) {
		this.minAFForHet = minAFForHet;
	}

	/**
	 * AF below this counts as homozygous-looking in lohTest.
	 */
	private double minAFForHet = 0.35;

	public double getMaxAFForHet() {
		return maxAFForHet;
	}

	public void setMaxAFForHet(double maxAFForHet) {
		this.maxAFForHet = maxAFForHet;
	}

	/**
	 * AF above this counts as homozygous-looking in lohTest.
	 */
	private double maxAFForHet = 0.65;


	/**
	 * Two-VCF setup; the sequence record supplies the chromosome index.
	 */
	public LOHFinder(SAMSequenceRecord seq, String vcf, String vcf2) {
		paths = new ArrayList<>();
		paths.add(new File(vcf).toPath());
		paths.add(new File(vcf2).toPath());
		this.seq = seq;
		this.chrIndex = seq.getSequenceIndex();
		pairMode = true;
	}

	/**
	 * Four-VCF setup for getLOHBreakpoints, which reads paths 0 and 2 under "isKnownRef" and paths
	 * 1 and 3 under "specified", so argument order matters.
	 */
	public LOHFinder(SAMSequenceRecord seq, String fnv, String fsv, String fnr, String fsr) {
		paths = new ArrayList<>();
		paths.add(new File(fnv).toPath());
		paths.add(new File(fsv).toPath());
		paths.add(new File(fnr).toPath());
		paths.add(new File(fsr).toPath());
		this.seq = seq;
		this.chrIndex = seq.getSequenceIndex();
		pairMode = true;
	}

	public LOHFinder(SAMSequenceRecord seq, String vcf) {
		paths = new ArrayList<>();
		paths.add(new File(vcf).toPath());
		this.seq = seq;
		this.chrIndex = seq.getSequenceIndex();
		pairMode = false;
	}

	
	/**
	 * Two-VCF setup with copy-number intervals stored for later use.
	 */
	public LOHFinder(SAMSequenceRecord seq, String vcf, String vcf2, Stream<StreamBed> beds) {
		paths = new ArrayList<>();
		paths.add(new File(vcf).toPath());
		paths.add(new File(vcf2).toPath());
		this.seq = seq;
		this.chrIndex = seq.getSequenceIndex();
		this.intervals = beds;
		pairMode = true;
		useCopyNumberInput = true;
	}

	/**
	 * File-based setup for callAOH; the segment file is OutputFolder/segments.txt, read by init
	 * and rewritten by callAOH. init runs last because it needs streamer, snpOutput and segments.
	 */
	public LOHFinder(String vcfFrom10x, String Snpfile, double lohthresh, int HetTol, Path snpOut,
			String OutputFolder) throws IOException {

		this.pairMode = false;
		this.paths = new ArrayList<>();
		this.paths.add(new File(vcfFrom10x).toPath());
		this.snpFile = new File(Snpfile).toPath();
		this.streamer = new VCFStreamer(paths.get(0));
		this.lohthresh = lohthresh;
		// doMergeFilter still holds its initial false here, so HetTol is raised to at least 10; an
		// input of 0 becomes 10.
		if(doMergeFilter)
			this.hetToleranceNumber = Math.max(HetTol, 1);
		else
			this.hetToleranceNumber = Math.max(HetTol, 10);
		this.snpOutput = snpOut;
		this.segments = new File(new File(OutputFolder), "segments.txt").toPath();
		this.fisherThreshold = (1 - lohthresh) / 10;
		init();
	}
	
	/**
	 * Same as the folder-based setup, but it reads and rewrites the given segment file.
	 */
	public LOHFinder(String vcfFrom10x, String Snpfile, double lohthresh, int HetTol, Path snpOut,
			String OutputFolder, Path segmentFile) throws IOException {

		this.pairMode = false;
		this.paths = new ArrayList<>();
		this.paths.add(new File(vcfFrom10x).toPath());
		this.snpFile = new File(Snpfile).toPath();
		this.streamer = new VCFStreamer(paths.get(0));
		this.lohthresh = lohthresh;
		if(doMergeFilter)
			this.hetToleranceNumber = Math.max(HetTol, 1);
		else
			this.hetToleranceNumber = Math.max(HetTol, 10);
		this.snpOutput = snpOut;
		this.segments = segmentFile;
		this.fisherThreshold = (1 - lohthresh) / 10;
		init();
	}

	/**
	 * Runs the first half of callAOH for each chromosome: it annotates, tests and appends scored
	 * SNPs to snpOutput, but builds no intervals and leaves lohs empty.
	 */
	public void doAIO() {

		objLogger.debug("Allele Frequency calculations..");
		lohs = new ConcurrentHashMap<>();
		Consumer<String> loh = (t) -> {
			// Reset for each chromosome, because Fishers appends every tested SNP to it.
			LOHBuilder = Stream.builder();
			try {

				firstSet = false;

				Predicate<StreamVCF> nanFilter = s -> {
					return Double.isFinite(s.getAF());
				};
				
				Stream<StreamVCF> fishsnps = (entries.get(t).filter(nanFilter));
				fishsnps = annotateWithKnownSNP(t, fishsnps);
				
				DoubleStream.Builder pvalues = DoubleStream.builder();
				
				// The provider is lazy; this forEach drives Fishers, so LOHBuilder and pvalues
				// grow in step.
				FisherStreamProvider(fishsnps).forEach((table) -> {
					if (table == IntStream.empty())
						return;
					// An empty table gives a zero-length array and adds no p-value, which keeps
					// p-values aligned with the SNPs in LOHBuilder.
					int[] cells = table.toArray();

					if (cells != null && cells.length > 0) {
						int summed = IntStream.of(cells).sum();
						pvalues.add(new FishersExact(summed).getP(cells[0], cells[1], cells[2], cells[3]));
					}
				});
				DoubleStream pvalues2 = pvalues.build();
				if (this.LOHBuilder != null) {
					Stream<StreamVCF> posnps = this.LOHBuilder.build();

					if (posnps != null && posnps != Stream.<StreamVCF>empty()) {
						this.LOHStream = posnps.collect(Collectors.toList());
					} else {

						return;
					}
					// Empty when no SNP on this chromosome had a DP field.
					if (LOHStream.isEmpty()) {
						return;
					}
					Stream.Builder<StreamVCF> scoredSnps = Stream.builder();

					counter = 0;
					// Append mode, so each chromosome adds to the file that init cleared.
					final FileWriter fw = new FileWriter(this.snpOutput.toFile(), true);
					final BufferedWriter bw = new BufferedWriter(fw);

					// Pairs the counter-th SNP with the counter-th p-value; the size check ignores
					// any surplus p-values.
					DoubleConsumer writer = p -> {
						if (counter < LOHStream.size()) {
							StreamVCF snp = LOHStream.get(counter);

							try {
								snp.setpValLOH(p);
								bw.write(snp.toString());
								bw.flush();
							} catch (Exception e) {

								e.printStackTrace();
							}

							if (p < this.fisherThreshold) {

								snp.setpValLOH(p);

							} else {

								snp.setpValLOH(p);
							}

							{
								scoredSnps.add(snp);
							}

							counter++;
						}
					};
					objLogger.debug("Writing " + t + " to file snpOutput started..");
					pvalues2.forEachOrdered(writer);
					pvalues2.close();
					fw.close();
					bw.close();
					objLogger.debug("Writing " + t + " to file snpOutput completed..");

				}
			} catch (IOException e) {

				e.printStackTrace();
			}
		};

		entries.keySet().stream().forEachOrdered(loh);
		objLogger.debug("callAOH Method started..");
	}
	/**
	 * Full file-based pipeline: per-chromosome annotation, Fisher p-values and SNP output, then
	 * interval calling into lohs, and finally the segment file rewritten with the input segments
	 * plus every LOH bed.
	 */
	public void callAOH() {


		objLogger.debug("callAOH Method started..");
		lohs = new ConcurrentHashMap<>();
		Consumer<String> loh = (t) -> {
			LOHBuilder = Stream.builder();
			try {

				firstSet = false;
				
				Predicate<StreamVCF> nanFilter = s -> {
					return Double.isFinite(s.getAF());
				};
				Stream<StreamVCF> fishsnps = (entries.get(t).filter(nanFilter));
				fishsnps = annotateWithKnownSNP(t, fishsnps);
				
				DoubleStream.Builder pvalues = DoubleStream.builder();
					FisherStreamProvider(fishsnps).forEach((table) -> {

				if (table == IntStream.empty())
					return;
					int[] cells = table.toArray();

					if (cells != null && cells.length > 0) {
						int summed = IntStream.of(cells).sum();
						pvalues.add(new FishersExact(summed).getP(cells[0], cells[1], cells[2], cells[3]));
					} });
				DoubleStream pvalues2 = pvalues.build();
				if (this.LOHBuilder != null) {
					Stream<StreamVCF> posnps = this.LOHBuilder.build();

					if (posnps != null && posnps != Stream.<StreamVCF>empty()) {
						this.LOHStream = posnps.collect(Collectors.toList());
					} else {

						return;
					}
					if (LOHStream.isEmpty()) {
						return;
					}
					Stream.Builder<StreamVCF> scoredSnps = Stream.builder();

					counter = 0;
					final FileWriter fw = new FileWriter( this.snpOutput.toFile(), true);
					final BufferedWriter bw = new BufferedWriter(fw);

					DoubleConsumer writer = p -> {
						if (counter < LOHStream.size()) {
							StreamVCF snp = LOHStream.get(counter);

							try {
								snp.setpValLOH(p);
								bw.write(snp.toString());
								bw.flush();
							} catch (Exception e) {

								e.printStackTrace();
							}

							if (p < this.fisherThreshold) {

								snp.setpValLOH(p);

							} else {

								snp.setpValLOH(p);
							}

							{

								scoredSnps.add(snp);
							}

							counter++;
						}
					};
					objLogger.debug("Writing " + t + " to file snpOutput started..");
					pvalues2.forEachOrdered(writer);
					pvalues2.close();
					fw.close();
					bw.close();
					objLogger.debug("Writing " + t + " to file snpOutput completed..");
					/** Gets the segmentation data **/
					Stream.Builder<Boolean> toPurge = Stream.<Boolean> builder();

					anyAdded = false;
					// scoredSnps holds the same SNPs as LOHStream, now carrying their p-values.
					List<StreamBed> bedpos = GetLOHIntervals(scoredSnps, t);

					// Marks a bed invalid when it has too few points or too many hets; for
					// example, 30 points with 3 hets gives 0.1, which reaches the default
					// fraction.
					bedpos.forEach(b -> {
						if(b.getNumPoints()<this.minPointsFilter)
							b.setValid(false);
						
						int numHets = b.getHetPoints();
						double numHetsFraction = numHets/(double)b.getNumPoints();
						if(numHets>=this.hetToleranceNumber || numHetsFraction>=this.hetToleranceFraction)
							b.setValid(false);
					});
					
					if(this.doMergeFilter)
					bedpos.stream().filter(b->b.isValid()).collect(Collectors.toList());
					
					
					// Only chromosomes with at least one bed get a key, so the later loop over
					// lohs.keySet never sees an empty entry.
					if (bedpos != null && !bedpos.isEmpty())
						lohs.put(t, bedpos.stream());

				}
			} catch (IOException e) {

				e.printStackTrace();
			}
		};

		// ConcurrentHashMap key order is not sorted; the output order comes from the sort at the
		// end.
		entries.keySet().stream().forEachOrdered(loh);
		try {

			// Appends each LOH bed to aberrations, which already holds the input segments loaded
			// by init.
			Consumer<String> addLohs = s-> {

				lohs.get(s).forEach(bed-> {aberrations.add(bed);});
				} ;

			lohs.keySet().forEach(addLohs);
			Consumer<StreamBed> bedWriter = bed-> {
				try {Files.write(this.segments, bed.toString().getBytes(), StandardOpenOption.APPEND);} catch (Exception e) {

				e.printStackTrace(); } };
				
			// Truncates the segment file so the appends below replace its old content; APPEND also
			// needs the file to exist.
			FileUtils.write(this.segments.toFile(),"");
			// Sorted by the bed comparator, with duplicates removed according to StreamBed
			// equality.
			aberrations.stream().sorted(Functions.bedComparator).distinct().forEachOrdered(bedWriter); 
		} catch (Exception e) {

			e.printStackTrace();
		}
		objLogger.debug("callAOH Method started..");

	}

	/**
	 * Walks one chromosome's SNPs in order, keeping a window from prev to next of
	 * homozygous-looking SNPs and summing their negative log p-values in shiftedLoss. A run closes
	 * when het-looking SNPs pass tolerance or the window meets the coords[1] to coords[2] zone; at
	 * the last SNP, an open run is evaluated. Kept runs become LOH beds, which are then filtered
	 * to autosomes, sorted, and merged where they abut.
	 */
	private List<StreamBed> GetLOHIntervals(Stream.Builder<StreamVCF> snpsBuilder, String t) {
		counter = 0;
		lohScore = 0;
		counthet = 0;
		consecutive = false;
		lohStartPosition = 0;
		lohEndPosition = 0;
		anyAdded = false;
		currChr = "";
		int[] coords = this.getPqSplit().get(t);
		List<StreamBed> bedpos = new ArrayList<>();
		List<StreamVCF> snps = snpsBuilder.build().collect(Collectors.toList());
		// Fewer than two SNPs give no intervals, since the scan starts from the second SNP.
		if (snps == null || snps.isEmpty() || snps.size() == 1)
			return bedpos;
		StreamVCF first, last;
		first = snps.get(0);
		last = snps.get(snps.size() - 1);
		String chr;
		boolean isLoh;
		int hetSnps = 0, prev, next, stateSum = 0;
		double stateFrac;
		boolean isAlreadyState;
		int lastIndex;
		double shiftedLoss = 0;
		prev = 0;
		next = 1;
		isLoh = false;
		lastIndex = snps.size() - 1;
		chr = first.getChr();
		hetSnps = 0;
		stateFrac = (stateSum / (double) (next - prev));

		shiftedLoss = 0;
		// Homozygous-looking SNP; with a copy gain only extreme allele frequencies count
		Predicate<StreamVCF> lohTest = v -> {
			boolean isHom = ((Double.isFinite(v.getpValLOH()) && v.getpValLOH() < fisherThreshold)
					|| v.getAF() < minAFForHet ||
					v.getAF() > maxAFForHet);
			// With a gain, only extreme AF counts; AF 0.25 at CN 3 lies outside the het band but
			// not below 0.15, so it fails.
			if (v.CN > 2)
				isHom = isHom && (v.getAF() < 0.15 || v.getAF() > 0.85);
			return isHom;
		};
		// The first SNP only seeds the state; the loop starts at index 1.
		isAlreadyState = lohTest.test(first);
		
		
		for (int i = 1; i < snps.size(); i++) {
			StreamVCF s = snps.get(i);
			// stateSum feeds stateFrac; a run is kept only when fewer than half of its SNPs have a
			// nonzero state.
			stateSum += s.getState();
			// A run opens only when two homozygous-looking SNPs come in a row. If the pair
			// straddles coords[1] or lies between coords[1] and coords[2], isLoh is set so the
			// window is evaluated now instead.
			if (lohTest.test(s) && !isAlreadyState) {
				prev = i;
				next = i + 1;
				if (next <= lastIndex) {
					StreamVCF nextSnp = snps.get(next);
					if (lohTest.test(nextSnp)) {
						if ((nextSnp.getPosition() > coords[1]
								&& s.getPosition() < coords[1])
								|| (s.getPosition() > coords[1]
										&& s.getPosition() < coords[2])) {
							// Adds the SNP's negative log p-value, scaled by the constant, to the
							// run's loss.
							shiftedLoss += -2.302 * Math.log(s.getpValLOH());
							isAlreadyState = false;
							isLoh = true;
						} else {
							isAlreadyState = true;
							isLoh = false;
							shiftedLoss += -2.302 * Math.log(s.getpValLOH());
							hetSnps = 0;
							stateSum = 0;
						}
					}
				}

			} else if (lohTest.test(s) && isAlreadyState) {
				if (((s.getPosition() > coords[1]
						&& snps.get(prev).getPosition() < coords[1])
						|| (s.getPosition() > coords[1]
								&& s.getPosition() < coords[2]))) {

					isAlreadyState = false;
					isLoh = true;
					next = i - 1;
				} else {
					next = i;
					shiftedLoss += -2.302 * Math.log(s.getpValLOH());
					isLoh = false;
				}

			} else {
				// hetSnps counts SNPs that fail lohTest, i.e. het-looking ones inside the run.
				hetSnps++;
				next = i + 1;

				// For example, with prev 10, next 21 and hetSnps 2, the fraction is 2/11 ≈ 0.18,
				// which reaches 0.1 and closes the run.
				if (hetSnps / (double) (next - prev) >= hetToleranceFraction ||
						hetSnps >= this.hetToleranceNumber) {
					// Tolerance reached: the run is closed, and its end is pulled back to the last
					// homozygous-looking SNP.
					isLoh = true;
					isAlreadyState = false;
					// Walk back to the last homozygous-looking SNP of the segment
					int nextSnpIndex = Math.min(lastIndex, next);
					// The search stops above prev + 5, so a found end lies at least six SNPs past
					// prev.
					for (int j = Math.min(lastIndex, next); j > prev + 5; j--) {
						nextSnpIndex = j;
						if (lohTest.test(snps.get(j)))
							break;
					}
					// True only when the window held no more than five SNPs past prev, for example
					// prev 10 and next 14; the run is dropped and scanning restarts at i without
					// evaluation.
					if (nextSnpIndex <= prev + 5) {
						isAlreadyState = false;
						hetSnps = 0;
						stateSum = 0;

						prev = i;
						next = i + 1;
						shiftedLoss = 0;
						continue;
					}
					next = nextSnpIndex;

				}
				// A het-looking SNP at the boundary zone also closes the run one SNP earlier.
				if ((s.getPosition() > coords[1]
						&& snps.get(prev).getPosition() < coords[1])
						|| (s.getPosition() > coords[1]
								&& s.getPosition() < coords[2])) {

					isLoh = true;
					next = i - 1;
				}
				// Het-looking SNPs add their negative log p-value without the scale factor used
				// for homozygous ones.
				shiftedLoss += -1 * Math.log(s.getpValLOH());

			}
			
			// Without a close, a run is evaluated only at the last SNP; this end-of-chromosome
			// check uses a fixed 2,000,000-base span instead of minSizeFilter.
			if (!isLoh) {
				if (i >= snps.size() - 1 && isAlreadyState) {
					next = Math.min(next, lastIndex);
					double adjusted = 0;
					int start = snps.get(prev).getPosition();
					int stop = snps.get(next).getPosition();
					// Long runs earn a bonus proportional to span / minSizeFilter; an
					// 8,000,000-base span at 2,000,000 adds 0.6749 × 4 = 2.70.
					if ((stop - start) > 3 * this.minSizeFilter) {
						adjusted = (0.6749d) * (stop - start) / this.minSizeFilter;
					}
					double lohScore = shiftedLoss / ((next - prev) * (-1.414 * Math.log(fisherThreshold))) + adjusted;
					if (Double.isFinite(lohScore) && lohScore > this.lohScorethresh &&
							(stop - start) > 2000000 && next - prev > this.minPointsFilter)
					{

						StreamBed bed = new StreamBed(chr, Utils.ChrAsInt(chr), start, stop);
						bed.setScore(lohScore);
						bed.setLogRatio(lohScore);
						bed.setLOH(true);
						isAlreadyState = false;
						isLoh = false;
						anyAdded = true;
						// The point count is next - prev, the number of steps in the window.
						bed.numPoints = next - prev;
						stateFrac = ((double) stateSum / (next - prev));
						bed.setHetPoints(hetSnps);
						// Runs where half or more of the SNPs have a nonzero state are dropped,
						// though the counters still reset.
						if (stateFrac < 0.5)
						{
							bedpos.add(bed);
							System.out.print(bed.toString());
						}
						isLoh = false;
						prev = i;
						next = i + 1;
						shiftedLoss = 0;
						hetSnps = 0;
						stateSum = 0;

					}
					else {
						isAlreadyState = false;
						isLoh = false;
						prev = i;
						next = i + 1;
						shiftedLoss = 0;
						hetSnps = 0;
						stateSum = 0;
					}
				}
				continue;
			}
			
			// Reached only when isLoh is set, that is when the run closed on het tolerance or at
			// the boundary zone.
			next = Math.min(next, lastIndex);
			double adjusted = 0;
			int start = snps.get(prev).getPosition();
			int stop = snps.get(next).getPosition();
			if ((stop - start) > 3 * this.minSizeFilter) {
				adjusted = (0.6749d) * (stop - start) / this.minSizeFilter;
			}
			
			// Normalises the loss by SNP count and by the log of the threshold; with a threshold
			// of 0.005 the denominator factor is about 7.49, so 30 SNPs with loss 2000 score 2000
			// / 224.7 ≈ 8.9, which passes 6.
			double lohScore = shiftedLoss / ((next - prev) * (-1.414 * Math.log(fisherThreshold))) + adjusted;
			if (Double.isFinite(lohScore) && lohScore > this.lohScorethresh &&
					(stop - start) > this.minSizeFilter && next - prev > this.minPointsFilter)
			{
				StreamBed bed = new StreamBed(chr, Utils.ChrAsInt(chr), start, stop);
				bed.setScore(lohScore);
				bed.setLogRatio(lohScore);
				bed.setLOH(true);
				isAlreadyState = false;
				isLoh = false;
				anyAdded = true;
				bed.numPoints = next - prev;
				bed.setHetPoints(hetSnps);
				stateFrac = ((double) stateSum / (next - prev));
				if (stateFrac < 0.5)
				{
					bedpos.add(bed);
					System.out.print(bed.toString());
				}
				isLoh = false;
				prev = i;
				next = i + 1;
				shiftedLoss = 0;
				hetSnps = 0;
				stateSum = 0;

			}
			else {
				isAlreadyState = false;
				isLoh = false;
				prev = i;
				next = i + 1;
				shiftedLoss = 0;
				hetSnps = 0;
				stateSum = 0;
			}
		}
		
		List<StreamBed> bedpos2 = bedpos.stream().filter(autosomal).collect(Collectors.toList());
		bedpos2.sort(Functions.bedComparator);

		// Beds merge only when one starts exactly where the previous stopped; the merged bed keeps
		// the higher score and sums points and hets.
		if (bedpos2 != null && !bedpos2.isEmpty()) {
			List<StreamBed> mergedPos2 = new ArrayList<>();
			mergedPos2.add(bedpos2.get(0));
			if (bedpos2.size() > 1) {
				for (int i = 1; i < bedpos2.size(); i++) {

					StreamBed nextBed = bedpos2.get(i);
					StreamBed prevMerge = mergedPos2.get(mergedPos2.size() - 1);
					if (nextBed.getStart() == prevMerge.getStop()) {
						StreamBed merged = new StreamBed(chr, Utils.ChrAsInt(chr), prevMerge.getStart(),
								nextBed.getStop());
						merged.setScore(Math.max(prevMerge.getScore(), nextBed.getScore()));
						merged.setLogRatio(Math.max(prevMerge.getScore(), nextBed.getScore()));
						merged.setLOH(true);
						merged.numPoints = prevMerge.getNumPoints()+ nextBed.getNumPoints();
						merged.setHetPoints(prevMerge.getHetPoints() + nextBed.getHetPoints());
						mergedPos2.remove(mergedPos2.size() - 1);
						mergedPos2.add(merged);
					} else
						mergedPos2.add(nextBed);

				}

			}
			return mergedPos2;
		}

		return bedpos2;
	}
	
	
	/**
	 * Merges the chromosome's VCF records with the known-SNP table in the first zip entry, then
	 * assigns copy numbers from aberrations. The table is tab separated: column 1 is a position
	 * that matches a VCF position plus one, columns 7 and 8 are the het frequency and its SD, and
	 * column 10 lists alleles. Known sites between VCF records are added as new records when they
	 * pass the het filter, and exact matches copy the het columns onto the VCF record. With an
	 * empty zip, the records pass through unchanged.
	 */
	private Stream<StreamVCF> annotateWithKnownSNP(String t, Stream<StreamVCF> vcfs) throws IOException {
		
		objLogger.debug("annotateWithKnownSNP Method for " + t + " started..");
		InputStream inputStream = null;
		BufferedReader reader = null;
		int i = 0;
		int chr = Utils.ChrAsInt(t);
		
		Stream.Builder<StreamVCF> builder = Stream.builder();

		
		ZipFile zip = new ZipFile(this.snpFile.toFile());
		Optional<? extends ZipEntry> zipEntry = zip.stream().findFirst();
		if (zipEntry.isPresent())
		{
		try
		{

			inputStream = zip.getInputStream(zipEntry.get());
			reader = new BufferedReader(new InputStreamReader(inputStream));

			Predicate<String>  onChromosome = s-> {

				return (Utils.ChrAsInt(s.split("\t")[0]) == chr);

			} ;

			Predicate<String>  isAllele = s-> {

				return !s.equalsIgnoreCase("_") && !s.equalsIgnoreCase("0");

			} ;

			// Iterates the known-SNP lines of chromosome t that skipUntil and takeWhile select
			// with onChromosome.
			Iterator<String> knownLines = JispUtils.takeWhile(
					JispUtils.skipUntil(reader.lines(), onChromosome), onChromosome).iterator();

			Iterator<StreamVCF> streamIt = vcfs.iterator();

			try
			{
			while(streamIt.hasNext() && knownLines.hasNext())
			{

				String snpL = knownLines.next();
				String sp[] = snpL.split("\t");
				List<String> bases = Arrays.stream(sp[10].trim().split(",")).filter(isAllele)
						.collect(Collectors.toList());
				if (!streamIt.hasNext())
					break;
				StreamVCF next = streamIt.next();

				try {
					// A record with a multi-base ref or alt is replaced once by the following
					// record.
					if (next.getAlt().length() > 1 ||
							next.getRef().length() > 1)
					{
						if (streamIt.hasNext())
							next = streamIt.next();
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

				int end = next.getPosition();
				// Adds qualifying known sites that lie before the current VCF record; a known
				// position of 999 stops against a VCF position of 1000.
				while (Integer.parseInt(sp[1]) + 1 < end)
				{

					if (knownLines.hasNext())

					{
						double hetFreq = Double.parseDouble(sp[7]);
						double hetSd = Double.parseDouble(sp[8]);
						// Keeps a known site when its het frequency exceeds 0.3 and 1.5 SD; 0.4
						// with SD 0.2 passes, and 0.4 with SD 0.3 fails.
						if (hetFreq > .3 && hetFreq > 1.5 * hetSd)
						{

							final StreamVCF match = new StreamVCF(sp, 0, true);
							match.isKnown = true;
							builder.add(match);

							i++;
						}
						sp = knownLines.next().split("\t");
					}
					else
						break;
				}

				// Emits VCF records until one reaches the current known site, skipping multi-base
				// records on the way.
				while (Integer.parseInt(sp[1]) + 1 > end && streamIt.hasNext())
				{

					builder.add(next);
					if (streamIt.hasNext())
						next = streamIt.next();
					else
						break;

					if (next.getAlt().length() > 1 ||
							next.getRef().length() > 1)
					{

						if (streamIt.hasNext())
							next = streamIt.next();
						else
							break;
					}
					end = next.getPosition();

				}
				// Exact match: the VCF record takes the known het frequency and SD, which Fishers
				// later reads.
				if (Integer.parseInt(sp[1]) + 1 == end)
				{

					next.setAveHet(Double.parseDouble(sp[7]));
					next.setAveHetSE(Double.parseDouble(sp[8]));
					next.isKnown = true;
					counter++;

				}
				else
				{
					double hetFreq = Double.parseDouble(sp[7]);
					double hetSd = Double.parseDouble(sp[8]);
					if (hetFreq > .3 && hetFreq > 1.5 * hetSd)
					{

						final StreamVCF match = new StreamVCF(sp, 0, true);
						match.isKnown = true;
						builder.add(match);

						i++;
					}
				}
				builder.add(next);

			}
			// VCF records past the chromosome's last known site go on unannotated.
			streamIt.forEachRemaining(builder::add);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}

		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			inputStream.close();
			reader.close();
		}
		}
		else
			vcfs.forEachOrdered(builder::add);
		
		
		// Yields the segments on the SNP's chromosome that contain its position, meaning start ≤
		// position < stop.
		BiFunction<Stream<StreamBed>, StreamVCF, Stream<StreamBed>> matchBedSNPS =
				(abers,vcf) -> {
			
			int vcfStart = vcf.getPosition();
			int vcfChrom = Utils.ChrAsInt(vcf.getChr());
			Stream<StreamBed> chrAlign = JispUtils.takeWhile(abers,
					b2 -> b2.getChrIndex() == vcfChrom);
			Predicate<StreamBed> pastVcf = b2 -> b2.getStop() > vcfStart;
			
			
			Predicate<StreamBed> containedVcf = b2 -> {
			return b2.getStart() <= vcfStart &&
					b2.getStop() > vcfStart;};
			
			return JispUtils.takeWhile( JispUtils.skipUntil(
					chrAlign,pastVcf), containedVcf);
		};
				
				
		
		// Walks SNPs in order and gives each one the copy number of the first segment that
		// contains it; SNPs outside every segment keep their CN.
		Function<Stream<StreamVCF>,Stream<StreamVCF>> alignBedSNPs =
				(vcfIn)-> {

				Iterator<StreamVCF> alignedVcfs = vcfIn.iterator();
				Stream.Builder<StreamVCF> alignedSnps = Stream.builder();

				while(alignedVcfs.hasNext())
				{
					StreamVCF next = alignedVcfs.next();
					int chrom = Utils.ChrAsInt(next.getChr());

					// Rebuilt from the full aberrations list for each SNP, so segments need no
					// cursor between SNPs.
					List<StreamBed> mBeds = JispUtils.skipUntil(aberrations.stream(),
							b -> b.getChrIndex() >= chrom).collect(Collectors.toList());

					if (mBeds == null || mBeds.isEmpty())
					{
						alignedSnps.add(next);
						continue;
					}

					List<StreamBed> match = matchBedSNPS.apply(mBeds.stream(),next)
							.collect(Collectors.toList());
					while ((match == null || match.isEmpty()) && alignedVcfs.hasNext())
					{
						alignedSnps.add(next);
						next = alignedVcfs.next();
						if (Utils.ChrAsInt(next.getChr()) != chrom)
							break;
						match = matchBedSNPS.apply(mBeds.stream(),next)
								.collect(Collectors.toList());
					}

					if (match == null || match.isEmpty())
					{
						alignedSnps.add(next);
						continue;
					}
					StreamBed matchedBed =  match.get(0);
					double cn = matchedBed.getCN();
					double lratio = matchedBed.getCalculatedLogRatio();
					// Only finite values recode the segment; a log ratio between -0.25 and 0.25
					// leaves the segment's CN as it was.
					if (Double.isFinite(cn) && Double.isFinite(lratio))
					{
						// Maps the log ratio to CN: above 0.9 gives 4, above 0.25 gives 3, below -0.25
						// gives 1. setCN changes the shared aberrations entry, so later SNPs and the
						// written segments see it.
						if (lratio > 0.25 && lratio <= 0.9)
							matchedBed.setCN(3f);
						else if (lratio < -0.25)
							matchedBed.setCN(1f);
						else if (lratio > 0.9)
							matchedBed.setCN(4f);
						next.CN =  matchedBed.getCN();
					}

					alignedSnps.add(next);
				}

				return alignedSnps.build();
		};


	
		// Sorted first because CN assignment walks records by chromosome and position. The walk is
		// eager, so every zip line has been read before the close below.
		final Stream<StreamVCF> result =alignBedSNPs.apply( builder.build().sorted(Functions.vcfComaprator));	
		
		zip.close();
		objLogger.debug("annotateWithKnownSNP Method for " + t + " completed..");
		return result;
	}

	/**
	 * Clears the SNP output, groups VCF records into one stream per chromosome, and loads the
	 * segment file. Grouping relies on the sort, which keeps each chromosome's records together; a
	 * change of chromosome name, ignoring case, closes the current group.
	 */
	private void init() throws IOException
	{
		objLogger.debug("init Method started..");
		Files.deleteIfExists(this.snpOutput);
		Files.createFile(this.snpOutput);
		entries = new ConcurrentHashMap<>();
		prevChr = "";
		builder = Stream.<StreamVCF> builder();
		Consumer<StreamVCF> filler = s -> {
			if (prevChr.isEmpty())
			{
				prevChr = s.getChr();
				builder.add(s);
			} else if (s.getChr().equalsIgnoreCase(prevChr))
			{
				builder.add(s);
			} else {
				entries.put(prevChr, builder.build());
				prevChr = s.getChr();
				builder = Stream.<StreamVCF> builder();
				builder.add(s);
			}

		} ;

		streamer.getVcfEntries().sorted(Functions.vcfComaprator).forEachOrdered(filler);
		// Flushes the last chromosome, which no name change would close.
		if (!prevChr.isEmpty())
			entries.put(prevChr, builder.build());

		// The segment file must exist; each line is parsed as one StreamBed.
		aberrations = Files.lines(this.segments).map(line -> new StreamBed(line)).sequential()
				.sorted(Functions.bedComparator).collect(Collectors.toList());

		// Collapse segments with identical coordinates
		if (aberrations.size() > 1) {
			List<StreamBed> abbs = new ArrayList<>();
			abbs.add(aberrations.get(0));
			for (int i = 1; i < aberrations.size(); i++) {
				StreamBed s = abbs.get(abbs.size() - 1);
				StreamBed next = aberrations.get(i);
				if (s.chr.equalsIgnoreCase(next.chr) && s.getStart() == next.getStart()
						&& (s.getStop() == next.getStop())) {
					// For identical coordinates, the later segment replaces the kept one only if
					// the kept one has CN 2 or the same CN; CN 2 then 3 keeps 3, while CN 3 then 1
					// keeps 3.
					if (s.getCN() == 2 || s.getCN() == next.getCN()) {
						abbs.remove(abbs.size() - 1);
						abbs.add(next);
					}
				} else
					abbs.add(next);
			}
			
			abbs.sort(Functions.bedComparator);
			aberrations = abbs;
		}
		
		objLogger.debug("init Method completed..");
	}


	/**
	 * Turns runs of SNPs with finite pValLOH, as set by getLOHBreakpoints, into beds. Indexes into
	 * LOHStream match positions in breaks because scoredSnps follows LOHStream order. For finite
	 * p-values at 3, 4 and 5 with NaN at 6, the bed spans LOHStream[3] to LOHStream[6], while a
	 * run left open at the end stops at its last finite SNP.
	 */
	public Stream<StreamBed> callLOH() throws Exception
	{

		Stream.Builder<StreamBed> bedBuilder = Stream.<StreamBed> builder();
		lohStartIndex = -1;
		lohEndIndex = 0;
		counter = 0;
		// A finite pValLOH opens or extends a run (lohStartIndex -1 when none is open). A
		// non-finite one closes an open run: it emits a bed spanning LOHStream[lohStartIndex] to
		// LOHStream[lohEndIndex] and resets the indices.
		Consumer<StreamVCF> runTracker = (snp) -> {

			if (Double.isFinite(snp.getpValLOH()))
			{
				if (this.lohStartIndex == -1)
				{
					this.lohStartIndex = counter;
					this.lohEndIndex = counter + 1;
				} else
				{
					this.lohEndIndex++;
				}

			} else if (lohStartIndex != -1) {

				StreamBed lohBed = new StreamBed(snp.getChr(), Utils.ChrAsInt(snp.getChr()),
						LOHStream.get(lohStartIndex).getPosition(), LOHStream.get(lohEndIndex).getPosition());
				lohStartIndex = -1;
				lohEndIndex = 0;
				bedBuilder.add(lohBed);
			}

			counter++;
		};
		Stream<StreamVCF> breaks = getLOHBreakpoints();

		// getLOHBreakpoints counts with the same field.
		counter = 0;
		breaks.forEachOrdered(runTracker);
		// A run still open at the last SNP ends there.
		if (lohStartIndex != -1)
			bedBuilder.add(new StreamBed(LOHStream.get(lohStartIndex).getChr(), Utils.ChrAsInt(LOHStream.get(lohStartIndex).getChr()),
					LOHStream.get(lohStartIndex).getPosition(), LOHStream.get(lohEndIndex - 1).getPosition()));

		return bedBuilder.build();
	}

	/**
	 * Runs Fisher's exact test on paired SNPs of the two samples and keeps the
	 * p-value only where it is below the Fisher threshold.
	 * 
	 * @throws Exception
	 */

	public Stream<StreamVCF> getLOHBreakpoints() throws Exception
	{
		// Groups the four inputs by path; the result keys used below are "isKnownRef" and
		// "specified".
		VanKarmanVortexStream streams = VCFStreamer.GetFisherCompatibleStreams(paths, seq);
		List<Stream.Builder<StreamVCF>> fnv1, fnr1;
		Stream.Builder<StreamVCF> fsv1, fsr1;

		fnv1 = (List<Stream.Builder<StreamVCF>>) streams.getResultsForStream(paths.get(0)).get("isKnownRef");
		fsv1 = (Stream.Builder<StreamVCF>) streams.getResultsForStream(paths.get(1)).get("specified");
		fnr1 = (List<Stream.Builder<StreamVCF>>) streams.getResultsForStream(paths.get(2)).get("isKnownRef");
		fsr1 = (Stream.Builder<StreamVCF>) streams.getResultsForStream(paths.get(3)).get("specified");

		// Sample records come from paths 0 and 1, and reference records from paths 2 and 3, each
		// sorted the same way so that they pair by rank.
		List<StreamVCF> sampleVcfs = Stream.concat(
			fnv1.get(1).build(),fsv1.build()).sorted(Functions.vcfComaprator)
				.collect(Collectors.toList());

		Stream<StreamVCF> sampleSnps = sampleVcfs.stream();
		Stream<StreamVCF> refSnps = Stream.concat(
				fnr1.get(1).build(), fsr1.build())
				.sorted(Functions.vcfComaprator);

		DoubleStream.Builder pvalues = DoubleStream.builder();
		LOHBuilder = Stream.<StreamVCF> builder();
			// Pairs the i-th sample SNP with the i-th reference SNP by rank, not by coordinate,
			// and stops at the shorter list.
			FisherStreamProvider(sampleSnps, refSnps).forEach((table) -> {

		if (table == IntStream.empty())
			return;

			int[] cells = table.toArray();

			if (cells != null && cells.length > 0) {
				int summed = IntStream.of(cells).sum();
				pvalues.add(new FishersExact(summed).getP(cells[0], cells[1], cells[2], cells[3]));
			} });
		DoubleStream pvalues2 = pvalues.build();
		// LOHBuilder holds the SNPs FishersTable made tables for, in p-value order.
		if (this.LOHBuilder != null) {

			LOHStream = this.LOHBuilder.build().collect(Collectors.toList());

			if (LOHStream.isEmpty())
			{
				return Stream.empty();
			}

			Stream.Builder<StreamVCF> scoredSnps = Stream.builder();

			counter = 0;

			DoubleConsumer pValueSetter = p -> {
				if (counter < LOHStream.size()) {
					StreamVCF snp = LOHStream.get(counter);

					// A p-value at or above the threshold becomes NaN, which callLOH reads as a
					// break; with 0.0025, 0.001 is kept and 0.01 breaks.
					if (p < fisherThreshold)
					{
						snp.setpValLOH(p);

					}
					else
					{
						snp.setpValLOH(Double.NaN);
					}

					{

						scoredSnps.add(snp);
					}

					counter++;
				}
			};
			pvalues2.forEachOrdered(pValueSetter);

			return scoredSnps.build();

		}
		return Stream.empty();
				

	}

	/**
	 * Lazy, sequential stream of one table per SNP; each next() runs Fishers, which needs
	 * LOHBuilder set beforehand.
	 */
	public Stream<IntStream> FisherStreamProvider(Stream<StreamVCF> baf) {

		Iterator<StreamVCF> iterA = baf.iterator();

		return StreamSupport.stream(((Iterable<IntStream>) () -> new Iterator<IntStream>() {

			@Override
			public boolean hasNext() {

				return iterA.hasNext();
			}

			@Override
			public IntStream next() {

				return Fishers.apply(iterA.next());
			}

		}).spliterator(), false);
	}

	/**
	 * Lazy paired stream that ends when either input runs out; each next() runs FishersTable on
	 * one sample and reference pair.
	 */
	public Stream<IntStream> FisherStreamProvider(Stream<StreamVCF> curr, Stream<StreamVCF> ref) {

		Iterator<StreamVCF> iterA = curr.iterator();
		Iterator<StreamVCF> iterB = ref.iterator();

		return StreamSupport.stream(((Iterable<IntStream>) () -> new Iterator<IntStream>() {

			@Override
			public boolean hasNext() {

				return iterA.hasNext() && iterB.hasNext();
			}

			@Override
			public IntStream next() {

				return FishersTable.apply(iterA.next(), iterB.next());
			}

		}).spliterator(), false);
	}

	public ConcurrentHashMap<String, int[]> getPqSplit() {
		return pqSplit;
	}

	/**
	 * Writes the same field as setPQSplit.
	 */
	public void setPqSplit(ConcurrentHashMap<String, int[]> pqSplit) {
		this.pqSplit = pqSplit;
	}

	/**
	 * Sample run of the file-based path: lohthresh 0.95 gives a Fisher threshold of 0.005, and
	 * HetTol 0 is raised to 10. The het band is widened to 0.2 to 0.8, and setPQSplit is called
	 * before callAOH as required.
	 */
	public static void main(String[] args) {
		String path10X = "C:\\Users\\user\\Data\\lowres\\sample\\input1.vcf";
		String snpPath = "C:\\Users\\user\\Data\\lowres\\sample\\lowres_bakbone_empty_design_covered.bed_SNP.zip";

		Path snpOut = new File("C:\\Users\\user\\Data\\lowres\\sample\\baf.bed").toPath();
		String outPut = "C:\\Users\\user\\Data\\lowres\\sample";

		ConcurrentHashMap<String, int[]> pqSplit = MathUtils
				.getPqArmHg19(new File("C:\\Users\\user\\Data\\RefData\\cytoband.txt").toPath());

		try {

			LOHFinder looker = new LOHFinder(path10X, snpPath, 0.95, 0, snpOut, outPut);
			looker.setPQSplit(pqSplit);
			looker.setMaxAFForHet(.8);
			looker.setMinAFForHet(.2);
			looker.setHetToleranceFraction(0.00f);
			looker.setLohScorethresh(6.0);
			looker.setMinPointsFilter(10);
			looker.setMinSizeFilter(2 * 1000 * 1000);
			looker.setDoMergeFilter(true);
			looker.callAOH();

		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	public void setPQSplit(ConcurrentHashMap<String, int[]> pPQSplit)
	{
		pqSplit = pPQSplit;

	}

	public double getLohScorethresh() {
		return lohScorethresh;
	}

	public void setLohScorethresh(double lohScorethresh) {
		this.lohScorethresh = lohScorethresh;
	}

	public int getMinPointsFilter() {
		return minPointsFilter;
	}

	public void setMinPointsFilter(int minPointsFilter) {
		this.minPointsFilter = minPointsFilter;
	}

	public int getMinSizeFilter() {
		return minSizeFilter;
	}

	public void setMinSizeFilter(int minSizeFilter) {
		this.minSizeFilter = minSizeFilter;
	}

	
	
	public float getHetToleranceFraction() {
		return hetToleranceFraction;
	}

	public void setHetToleranceFraction(float hetToleranceFraction) {
		this.hetToleranceFraction = hetToleranceFraction;
	}

}
