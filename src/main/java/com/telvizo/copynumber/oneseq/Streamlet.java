/*
 * Finds copy-number breakpoints in an ordered list of probe log ratios and turns them into scored
 * aberration segments. call() scans the whole list, while callPQ() scans the p and q arm probes
 * separately through callArm. Each scan runs a step filter (Convolve) at scales 2^start_level up
 * to 2^end_level, picks local extrema (Identify), keeps those above an FDR-derived cutoff
 * (FDRThreshold, HardThreshold) and folds each scale's peaks into one -1-terminated list (Unify).
 * The surviving indices go to getIntervals, which builds, refines and de-overlaps segments with
 * getBed; call() may then resolve nested segments with ApplyNestingFilter, and getAberrations()
 * later joins close same-direction segments and cuts them at the p/q split when merging is
 * enabled. Results and scan state live in shared fields (aberrations, hasAberrations, merged,
 * uniPeakLoc, end_level), so a scan must run before getAberrations() and calls on one instance run
 * one at a time.
 */
package com.telvizo.copynumber.oneseq;

import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.JispUtils;
import com.telvizo.copynumber.params.CnppetParams;
import com.telvizo.math.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Detects breakpoints in a stream of log ratios by step filter convolution and
 * FDR thresholding, and turns them into aberration segments.
 */
public class Streamlet {
	private CnppetParams params;
	private BreakpointLocator backboneLocator;
	/**
	 * Noise level of the backbone signal: it is the sd passed to FDRThreshold and ADMScore, and a
	 * segment whose absolute mean does not exceed it (half of it in isFiltered) is dropped.
	 */
	private double backboneNoise;
	/**
	 * Probes in genomic order; positions in this list are the indices that breakpoints, segment
	 * start/end indices and getBed refer to.
	 */
	private List<OneSeqBed> stream;
	private int stepHalfSize;
	/**
	 * Peak indices merged across all scanned levels, ascending and ended by a -1 rather than by
	 * the array length; entries after the -1 carry no meaning.
	 */
	private int uniPeakLoc[];

	/**
	 * Range of scales: level i uses a step half-length of 2^i. call() lowers end_level in place
	 * when 2^end_level exceeds the probe count, so a later scan on this instance starts from the
	 * lowered value.
	 */
	private int start_level, end_level;
	/**
	 * Scratch state of the level being scanned: loc holds Identify's -1-terminated extrema and
	 * convResult the filter output they index into; both are overwritten at every level.
	 */
	private int loc[];
	private double convResult[];
	/**
	 * False discovery rate handed to FDRThreshold; a larger value lets more ranks pass and so
	 * lowers the magnitude cutoff.
	 */
	private double fdr_parameter;
	/**
	 * Raised when a scan finds any breakpoint; callPQ() sets it from the two arm results, and
	 * call() clears it when segmentation or nesting leaves nothing or an exception occurs.
	 */
	private boolean hasAberrations = false;
	private int chr;
	/**
	 * Breakpoint indices of the latest scan: uniPeakLoc without its -1 terminator.
	 */
	private int breakpoints[];
	/**
	 * Minimum probe span for a segment, 1.414 times the configured probe filter, truncated; see
	 * the constructor.
	 */
	private int minPointsFilter;
	private double minHeightFilter;
	private boolean dosplit = false;
	/**
	 * Minimum segment score; isFiltered also accepts scores up to 1% below it.
	 */
	private double threshold;
	private int mergeDistance;

	/**
	 * Segments of the latest scan, replaced by getAberrations() and appended to by callArm for
	 * each arm.
	 */
	private List<StreamBed> aberrations;

	/**
	 * Returns false to keep a segment and true to drop it. A segment is kept when it spans at
	 * least minPointsFilter probe indices, its absolute mean exceeds both minHeightFilter and half
	 * the absolute backbone noise, its absolute median exceeds minHeightFilter, and its score
	 * passes the threshold. The test has a side effect: a score just under the threshold is raised
	 * by 1% and the segment kept. Example with threshold 10: score 9.95 differs by 0.05, less than
	 * 1% of 9.95, so it becomes about 10.05; score 9.8 differs by 0.2 and is dropped.
	 */
	public Predicate<StreamBed> isFiltered = (StreamBed b) -> {

		if ((b.getEndIndex() - b.getStartIndex() >= minPointsFilter) && (Math.abs(b.getMean()) > minHeightFilter) &&
				(Math.abs(b.getMean()) > 0.5 * Math.abs(this.backboneNoise)) && (Math.abs(b.getMedian()) > minHeightFilter)) {
			double score = b.getScore();
			if (score > threshold) {
				return false;
			} else if (Math.abs(threshold - score) < 0.01 * score) {
				// for values around the threshold , increase
				b.setScore(score + 0.01 * score);
				return false;
			}
			return true;
		} else
			return true;
	};
	/**
	 * Same test as isFiltered without the median check and with the full absolute backbone noise
	 * as the floor for the mean; it also raises near-threshold scores by 1%.
	 */
	public Predicate<StreamBed> isFilteredNormal = (StreamBed b) -> {
		if ((b.getEndIndex() - b.getStartIndex() >= minPointsFilter) && (Math.abs(b.getMean()) > minHeightFilter) &&
				(Math.abs(b.getMean()) > Math.abs(this.backboneNoise))) {
			double score = b.getScore();
			if (score > threshold)
				return false;
			else if (Math.abs(threshold - score) < 0.01 * score) {
				// for values around the threshold , increase
				b.setScore(score + 0.01 * score);
				return false;
			}
			return true;
		} else
			return true;
	};
	/**
	 * Arm bounds for callPQ(), expected to hold four values; getIntervals reads splits[1] as the
	 * p-arm end and splits[3] as the q-arm end.
	 */
	private int[] splits = null;
	private boolean pAberr;
	private boolean qAberr;
	/**
	 * Nesting mode for ApplyNestingFilter: -2, -1 and 0 select dedicated cases and any other value
	 * the default pairwise merge; call() applies it only when the value is at least -2.
	 */
	private int nestingFilter;
	/**
	 * Split coordinates looked up by chromosome name; index 1 is read as the end of the p arm and
	 * index 2 as the start of the q arm, with the centromere gap between them.
	 */
	private int[] pqSplit = null;
	/**
	 * Set by the bed-based getAberrations once it has merged; from then on getAberrations() only
	 * applies the p/q cut. call() clears it at the start of a scan.
	 */
	private boolean merged = false;

	/**
	 * Cutting needs both the flag and split coordinates for this chromosome; without coordinates
	 * every p/q cut is skipped.
	 */
	public boolean isDosplit() {
		return dosplit & pqSplit != null;
	}

	public void setDosplit(boolean dosplit) {
		this.dosplit = dosplit;
	}

	/**
	 * Returns the segments, merged and cut at the p/q split as configured. After the bed-based
	 * merge has run (merged true) only the cut is applied; otherwise, when merging is enabled, the
	 * cut runs first and then neighbouring segments of one direction are joined. The field is
	 * replaced with the result, so each further call cuts and merges the already processed list
	 * again.
	 */
	public List<StreamBed> getAberrations() {
		if (merged) {
			/**
			 * cut breakpoints at p and q arms
			 */
			if (isDosplit()) {
				// Cut rule: segments wholly before pqSplit[1] or starting after pqSplit[2] pass;
				// one spanning pqSplit[1] yields a p piece ending at pqSplit[1] and a q piece
				// starting at pqSplit[2], each only if longer than minsize; one crossing only
				// pqSplit[2] keeps its q piece; one inside the gap is dropped. Example with
				// pqSplit[1] 100, pqSplit[2] 150 and minsize 20: 60–200 becomes 60–100 and
				// 150–200, while 60–120 gives len2 of -30 and keeps only 60–100.
				Stream.Builder<StreamBed> sb = Stream.builder();
				aberrations.stream().sorted(Functions.bedComparator).forEach(b -> {
					if (b.getStop() < this.pqSplit[1]) {
						sb.add(b);
					} else if (b.getStart() > this.pqSplit[2]) {
						sb.add(b);
					} else if (b.getStart() < this.pqSplit[1] && b.getStop() > this.pqSplit[1]) {
						int len1 = this.pqSplit[1] - b.getStart();
						int len2 = b.getStop() - this.pqSplit[2];
						if (len1 > this.params.getMinsize()) {
							// Pieces keep the parent's score, ratio, mean, probe indices and point
							// count; only a coordinate changes, and a negative mean marks the
							// piece as a deletion.
							StreamBed s = new StreamBed(b);
							s.setStop(this.pqSplit[1]);
							s.setScore(b.getScore());
							s.setLogRatio(b.getLogRatio());
							s.setMean(b.getMean());
							s.setStartAndEndIndices(b.getStartIndex(), b.getEndIndex());
							s.setNumPoints(b.getNumPoints());
							if (s.getMean() < 0)
								s.setDel(true);
							s.setCN(b.getCN());
							sb.add(s);
						}
						if (len2 > this.params.getMinsize()) {
							StreamBed s = new StreamBed(b);
							s.setStart(this.pqSplit[2]);
							s.setScore(b.getScore());
							s.setLogRatio(b.getLogRatio());
							s.setMean(b.getMean());
							s.setStartAndEndIndices(b.getStartIndex(), b.getEndIndex());
							s.setNumPoints(b.getNumPoints());
							if (s.getMean() < 0)
								s.setDel(true);
							s.setCN(b.getCN());
							sb.add(s);
						}
					} else if (b.getStart() < this.pqSplit[2] && b.getStop() > this.pqSplit[2]) {
						// matches to q-arm
						if (b.getStop() - this.pqSplit[2] > this.params.getMinsize()) {
							StreamBed s = new StreamBed(b);
							s.setStart(this.pqSplit[2]);
							s.setScore(b.getScore());
							s.setLogRatio(b.getLogRatio());
							s.setMean(b.getMean());
							s.setStartAndEndIndices(b.getStartIndex(), b.getEndIndex());
							s.setNumPoints(b.getNumPoints());
							if (s.getMean() < 0)
								s.setDel(true);
							s.setCN(b.getCN());
							sb.add(s);
						}

					} else if (b.getStart() > this.pqSplit[1] && b.getStop() < this.pqSplit[2]) {
						// completely inside the centromere region
					} else {
						sb.add(b);
					}
				});
				// Re-sorted because a q piece now starts at pqSplit[2], after segments that
				// followed its parent in the original order.
				aberrations = sb.build().sorted(Functions.bedComparator).collect(Collectors.toList());
			}
			return aberrations;
		}
		// Joining runs only when configured; otherwise the list is returned as it stands.
		if (params.isDoMerge()) {
			if (isDosplit()) {
				Stream.Builder<StreamBed> sb = Stream.builder();
				aberrations.stream().sorted(Functions.bedComparator).forEach(b -> {
					if (b.getStop() < this.pqSplit[1]) {
						sb.add(b);
					} else if (b.getStart() > this.pqSplit[2]) {
						sb.add(b);
					} else if (b.getStart() < this.pqSplit[1] && b.getStop() > this.pqSplit[1]) {
						int len1 = this.pqSplit[1] - b.getStart();
						int len2 = b.getStop() - this.pqSplit[2];
						if (len1 > this.params.getMinsize()) {
							StreamBed s = new StreamBed(b);
							s.setStop(this.pqSplit[1]);
							s.setScore(b.getScore());
							s.setLogRatio(b.getLogRatio());
							s.setMean(b.getMean());
							s.setStartAndEndIndices(b.getStartIndex(), b.getEndIndex());
							s.setNumPoints(b.getNumPoints());
							if (s.getMean() < 0)
								s.setDel(true);
							sb.add(s);
						}
						if (len2 > this.params.getMinsize()) {
							StreamBed s = new StreamBed(b);
							s.setStart(this.pqSplit[2]);
							s.setScore(b.getScore());
							s.setLogRatio(b.getLogRatio());
							s.setMean(b.getMean());
							s.setStartAndEndIndices(b.getStartIndex(), b.getEndIndex());
							s.setNumPoints(b.getNumPoints());
							if (s.getMean() < 0)
								s.setDel(true);
							sb.add(s);
						}
					} else if (b.getStart() < this.pqSplit[2] && b.getStop() > this.pqSplit[2]) {
						// matches to q-arm
						if (b.getStop() - this.pqSplit[2] > this.params.getMinsize()) {
							StreamBed s = new StreamBed(b);
							s.setStart(this.pqSplit[2]);
							s.setScore(b.getScore());
							s.setLogRatio(b.getLogRatio());
							s.setMean(b.getMean());
							s.setStartAndEndIndices(b.getStartIndex(), b.getEndIndex());
							s.setNumPoints(b.getNumPoints());
							if (s.getMean() < 0)
								s.setDel(true);
							sb.add(s);
						}
					} else if (b.getStart() > this.pqSplit[1] && b.getStop() < this.pqSplit[2]) {
						// completely inside the centromere region
					} else {
						sb.add(b);
					}
				});
				aberrations = sb.build().sorted(Functions.bedComparator).collect(Collectors.toList());
			}

			// Amplifications and deletions are joined separately, each in coordinate order;
			// segments with direction 0 fall in neither list and are absent once the joined list
			// replaces aberrations.
			if (this.hasAberrations && !aberrations.isEmpty()) {
				List<StreamBed> merged = new ArrayList<>();
				Predicate<StreamBed> isAmp = b -> b.getDirection() > 0;
				Predicate<StreamBed> isDel = b -> b.getDirection() < 0;

				List<StreamBed> amp = aberrations.stream().filter(isAmp).sorted(Functions.bedComparator).collect(Collectors.toList());

				List<StreamBed> del = aberrations.stream().filter(isDel).sorted(Functions.bedComparator).collect(Collectors.toList());
				if (!amp.isEmpty()) {
					// merge aberrations close by, they should add up!
					StreamBed previous = amp.get(0);

					if (amp.size() > 1) {
						for (int i = 1; i < amp.size(); i++) {
							StreamBed current = amp.get(i);
							// Only a positive gap below the merge distance joins two segments;
							// touching or overlapping neighbours (gap 0 or less) and distant ones
							// flush previous unchanged.
							int gap = current.getStart() - previous.getStop();
							if ((gap > 0) && gap < this.params.getMergeDistance()) {
								StreamBed m = new StreamBed(previous);
								m.setStart(Math.min(previous.getStart(), current.getStart()));
								m.setStop(Math.max(previous.getStop(), current.getStop()));
								m.setStartAndEndIndices(Math.min(previous.getStartIndex(), current.getStartIndex()),
										Math.max(previous.getEndIndex(), current.getEndIndex()));
								m.setSize(0);
								// Height of the joined segment is the point-weighted mean ratio.
								// Example: 0.4 over 10 points and 0.1 over 30 give (4 + 3) / 40 =
								// 0.175; with a height filter of 0.2 that is replaced by 0.2
								// carrying the sign of current's ratio. A zero point total gives
								// NaN and takes the same fallback.
								double avgHeight = (previous.getCalculatedLogRatio() * previous.getNumPoints()
										+ current.getCalculatedLogRatio() * current.getNumPoints())
										/ (previous.getNumPoints() + current.getNumPoints());
								if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
									avgHeight = this.params.getAberrationHeightFilter()
											* (current.getCalculatedLogRatio() / Math.abs(current.getCalculatedLogRatio()));
								}
								m.setLogRatio(avgHeight);
								m.setMean((float) avgHeight);
								m.setSize(m.getSize());
								
								// The joined segment scores as the better of its two parts.
								m.setScore(Math.max(previous.getScore(), current.getScore()));
								// isFiltered may raise m's score by 1% here. m and the
								// higher-scoring input are added only when the test returns true;
								// either way m carries on as previous, so a run of close segments
								// keeps growing into one span.
								if (isFiltered.test(m)) {
									merged.add(m);
									if (current.getScore() > previous.getScore())
										merged.add(current);
									else
										merged.add(previous);
								}
								previous = m;
							} else {
								merged.add(previous);
								previous = current;
							}
						}
						// The last input segment is appended here rather than previous, so a
						// joined span that reaches the end of the list enters the result only
						// through the branch above.
						merged.add(amp.get(amp.size() - 1));
					} else {
						merged.add(previous);
					}
				}
				if (!del.isEmpty()) {
					// merge aberrations close by, they should add up!
					StreamBed previous = del.get(0);

					if (del.size() > 1) {
						for (int i = 1; i < del.size(); i++) {
							StreamBed current = del.get(i);
							int gap = current.getStart() - previous.getStop();
							if ((gap > 0) && gap < this.params.getMergeDistance()) {
								StreamBed m = new StreamBed(previous);
								m.setStart(Math.min(previous.getStart(), current.getStart()));
								m.setStop(Math.max(previous.getStop(), current.getStop()));
								m.setStartAndEndIndices(Math.min(previous.getStartIndex(), current.getStartIndex()),
										Math.max(previous.getEndIndex(), current.getEndIndex()));
								m.setSize(0);
								double avgHeight = (previous.getCalculatedLogRatio() * previous.getNumPoints()
										+ current.getCalculatedLogRatio() * current.getNumPoints())
										/ (previous.getNumPoints() + current.getNumPoints());
								if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
									avgHeight = this.params.getAberrationHeightFilter()
											* (current.getCalculatedLogRatio() / Math.abs(current.getCalculatedLogRatio()));
								}
								m.setLogRatio(avgHeight);
								m.setMean((float) avgHeight);
								m.setSize(m.getSize());
								m.setScore(Math.max(previous.getScore(), current.getScore()));
								if (isFiltered.test(m)) {
									merged.add(m);
									if (current.getScore() > previous.getScore())
										merged.add(current);
									else
										merged.add(previous);
								}
								previous = m;
							} else {
								merged.add(previous);
								previous = current;
							}
						}
						merged.add(del.get(del.size() - 1));
					} else {
						merged.add(previous);
					}
				}

				// Only segments larger than minsize survive; when nothing was collected the
				// unjoined list is returned.
				if (!merged.isEmpty()) {
					Predicate<StreamBed> size = b -> b.getSize() > this.params.getMinsize();
					aberrations = merged.stream().filter(size).sorted(Functions.bedComparator).collect(Collectors.toList());
				} else
					return aberrations;
			}
		}
		return aberrations;
	}

	public void setAberrations(List<StreamBed> aberrations) {
		this.aberrations = aberrations;
	}

	public int getNestingFilter() {
		return nestingFilter;
	}

	public void setNestingFilter(int nestingFilter) {
		this.nestingFilter = nestingFilter;
	}

	/**
	 * Copies the filter settings out of params once; the stream list is kept by reference, and
	 * splits may be null, which makes callPQ() fall back to call().
	 */
	public Streamlet(CnppetParams params, BreakpointLocator backboneLocator, double backboneNoise, List<OneSeqBed> stream, int ch, int[] splits) {
		this.params = params;
		this.backboneLocator = backboneLocator;
		this.backboneNoise = backboneNoise;
		this.stream = stream;
		this.start_level = this.params.getStartLevel();
		this.end_level = this.params.getEndLevel();
		this.fdr_parameter = params.getFdr();
		this.chr = ch;

		// Span floor scaled by 1.414 and truncated: a probe filter of 10 gives 14.
		this.minPointsFilter = (int) (this.params.getNumProbesFilter() * 1.414);
		this.minHeightFilter = params.getAberrationHeightFilter();
		this.threshold = params.getAberrationThreshold();
		this.mergeDistance = params.getResolution() * 1000;
		this.splits = splits;
		this.nestingFilter = params.getNestingFilter();
		// Split coordinates are looked up under "chr" followed by the chromosome number, e.g.
		// chr7.
		this.pqSplit = params.getPqSplits("chr" + this.chr);
	}

	/**
	 * Scans the two arms separately when arm bounds are known, so no segment is called across the
	 * arm boundary. Falls back to a whole-chromosome call() when splits are missing or not four
	 * values long, or when either arm has no probes. Returns whether either arm produced
	 * breakpoints; the segments of both arms end up in one list.
	 */
	public boolean callPQ() {
		if (this.splits == null)
			return call();
		else {
			// Probes are assigned to arms by their own isP flag; order within each arm follows the
			// stream.
			Predicate<OneSeqBed> pBED = b -> b.isP();
			List<OneSeqBed> pProbes = this.stream.stream().filter(pBED).collect(Collectors.toList());
			List<OneSeqBed> qProbes = this.stream.stream().filter(pBED.negate()).collect(Collectors.toList());

			if (pProbes == null || pProbes.isEmpty() || qProbes == null || qProbes.isEmpty() || this.splits == null
					|| this.splits.length != 4)
				return call();
			// Fresh list that callArm appends to for both arms.
			aberrations = new ArrayList<StreamBed>();
			this.pAberr = false;
			this.qAberr = false;
			// p arm first, then q arm, one after the other, since both use the same scan fields.
			IntStream.range(0, 2).sequential().forEach(i -> {
				switch (i) {
				case 0:
					pAberr = callArm(pProbes, splits, true);
					break;
				case 1:
					qAberr = callArm(qProbes, splits, false);
					break;
				default:
					hasAberrations = call();
					break;

				}
			});
			hasAberrations = pAberr | qAberr;
			return hasAberrations;
		}
	}

	/**
	 * Runs the multi-scale breakpoint scan on one arm's probes and appends the arm's segments to
	 * aberrations. Returns true when any breakpoint survives, even if getIntervals then yields no
	 * segment. An exception ends the scan and returns the flag as set so far.
	 */
	private boolean callArm(List<OneSeqBed> probes, int[] s, boolean isP) {
		boolean ret = false;
		try {
			// Ratios in arm order; all indices below refer to this arm's list, not to the whole
			// stream.
			double values[] = probes.stream().sequential().mapToDouble(b -> b.getLogRatio()).toArray();
			int N = values.length;
			Convolve(values, null, 1);
			stepHalfSize = 1;

			// Starts with an empty -1-terminated peak list: every slot is -1, so the first Unify
			// takes that level's peaks whole.
			IntStream temp = IntStream.range(0, values.length).map(m -> -1);
			IntStream.Builder temp2 = IntStream.builder();
			temp.forEach(t -> {
				temp2.add(t);
			});
			uniPeakLoc = temp2.build().toArray();

			int temp_end_level = this.params.getEndLevel();

			int temp_steps = (int) Math.pow(2, temp_end_level);
			// Levels whose step 2^level exceeds the probe count are skipped, but never below
			// start_level. With 100 probes and end level 8, steps 256 and 128 are too long, so the
			// scan stops at level 6 (64). Each arm starts again from the configured end level, so
			// the q arm is not held to the level reduced for the p arm.
			while (temp_steps > N && temp_end_level > start_level) {
				temp_end_level--;
				temp_steps = (int) Math.pow(2, temp_end_level);
			}

			// The lowered level is stored in the shared end_level field, which call() starts from.
			end_level = temp_end_level;

			// Levels run from fine to coarse; because Unify keeps accumulated peaks and drops new
			// ones near them, a breakpoint found at a small step wins over a nearby one found at a
			// larger step.
			IntStream.rangeClosed(start_level, end_level).sequential().boxed().forEach(i -> {
				convResult = new double[N];
				loc = new int[N];
				stepHalfSize = (int) Math.pow(2, i);
				
				try {
					// convResult[j] compares the sum of the values starting at j with the sum of
					// those before it; a positive value means the ratio steps up at j.
					convResult = Convolve(values, null, stepHalfSize);
					// Local extrema of the filter output, i.e. candidate step positions, ended by
					// -1.
					loc = Identify(convResult, N);
					IntStream.Builder temp1 = IntStream.builder();
					IntStream.range(0, N).forEachOrdered(j -> {
						if (loc[j] != -1) {
							temp1.add(loc[j]);
						}
					});
					DoubleStream.Builder peakValues = DoubleStream.builder();

					Arrays.stream(temp1.build().toArray()).forEachOrdered(j -> {
						peakValues.add(convResult[j]);
					});
					// Cutoff from this level's peak heights, with the backbone noise as sd.
					double fdrThreshold = FDRThreshold(peakValues.build().toArray(), fdr_parameter, backboneNoise);
					int a = (int) (Math.pow(2, i - 1));
					// HardThreshold filters loc in place, then Unify adds only new peaks farther
					// than a = 2^(i-1) from an accumulated one. Example at level 2 (step 4, a =
					// 2): with 50 already kept, new peaks 49 and 53 give 50 and 53, since 49 lies
					// inside 48..52.
					uniPeakLoc = Unify(uniPeakLoc, HardThreshold(convResult, loc, fdrThreshold), a, N);
				} catch (Exception e) {
					// A failing level is reported and skipped; peaks from earlier levels stay.
					e.printStackTrace();
				}
			});
			// keep only the valid peak locations as breakpoints
			IntStream.Builder temp1 = IntStream.builder();
			Arrays.stream(uniPeakLoc).forEachOrdered(j -> {
				if (j != -1) {
					temp1.add(j);
				}
			});
			// The -1 terminator is dropped here, so breakpoints is a plain ascending index array.
			breakpoints = temp1.build().toArray();
			if (breakpoints != null && breakpoints.length > 0) {
				ret = true;
			}
			// Segments are appended, not assigned, so the p arm's results stay when the q arm is
			// scanned.
			if (ret)
				aberrations.addAll(getIntervals(values, breakpoints, probes.stream().sequential().map(Functions.streambedMapper).collect(Collectors.toList()), chr, isP)
						.collect(Collectors.toList()));
		}catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Turns one arm's breakpoint indices into scored segments. Breakpoints at index 0 or below are
	 * dropped and the rest are sorted. endCoordinate, the arm's end coordinate, is splits[1] for p and
	 * splits[3] for q.
	 */
	private Stream<StreamBed> getIntervals(double[] values, int[] breakpoints2, List<StreamBed> bedRecords, int chr, boolean isP) {
		Stream.Builder<StreamBed> sb = Stream.builder();
		Predicate<Integer> pLoc = a -> {
			if (a > 0)
				return true;
			else
				return false;
		};
		// Sorting keeps the pairwise walk below in index order.
		List<Integer> realBreaks = Arrays.stream(breakpoints2).boxed().filter(pLoc).sorted().collect(Collectors.toList());
		// Start index of the first record; it serves as an index into values and, when there is no
		// break, as the segment's start coordinate.
		int mStartIndex = bedRecords.get(0).getStartIndex();
		int endCoordinate = isP ? splits[1] : splits[3];

		String currentchr = "chr" + chr;
		if (this.chr == 17) {
			System.out.println("chr17");
		}
		// With no break the whole arm is one segment ending at the arm end. It is kept only when
		// it has more than minPointsFilter points, its mean clears minHeightFilter and the
		// absolute backbone noise, and its score reaches threshold; it is returned even when
		// flagged as filtered.
		if (realBreaks.isEmpty()) {
			// no break points found, entire interval is considered as one segment
			double avg = Arrays.stream(values).average().getAsDouble();
			StreamBed s = null;
			int start = mStartIndex;
			s = new StreamBed(new BedEntry(currentchr, chr, mStartIndex, endCoordinate));
			s.setStartAndEndIndices(mStartIndex, values.length);
			s.setLogRatio(avg);
			s.setMean((float) avg);
			s.setNumPoints(values.length);
			
			double score = Functions.ADMScore.apply(values, this.backboneNoise);
			s.setScore(score);
			if (((values.length - start) > this.minPointsFilter) && (Math.abs(avg) > minHeightFilter))
				s.isFiltered = false;
			else
				s.isFiltered = true;
			if (score < this.threshold || Math.abs(s.getMean()) < Math.abs(this.backboneNoise)) {
				s.isFiltered = true;
			}
			sb.add(s);
			return sb.build();
		}
		// A segment from the arm start to the first break is emitted unless the break is at the
		// start itself.
		int p1stIndex = mStartIndex;
		if (!realBreaks.get(0).equals(mStartIndex)) {
			sb.add(getBed(values, p1stIndex, realBreaks.get(0), bedRecords, endCoordinate));
		}
		if (realBreaks.size() == 1) {
			// With one break the rest runs to values.length - 1; getBed treats that end as
			// exclusive for its statistics, so the last probe is left out of the mean.
			sb.add(getBed(values, realBreaks.get(0), values.length - 1, bedRecords, endCoordinate));
		}
		if (realBreaks.size() > 1) {
			// The first inter-break segment is kept here only if unfiltered; the loop below builds
			// the same pair again.
			StreamBed s = getBed(values, realBreaks.get(0), realBreaks.get(1), bedRecords, endCoordinate);
			if (!s.isFiltered)
				sb.add(s);
		}
		// end index of the last scanned region
		int prevStop = Math.max(realBreaks.get(0), 0);
		// prevStop starts at the first break; each pair (i-1, i) of breaks becomes one segment
		// whose bounds are then probed for a higher score.
		for (int i = 1; i < realBreaks.size(); i++) {

			p1stIndex = Math.max(realBreaks.get(i - 1), 0);
			int p2ndIndex = Math.min(realBreaks.get(i), values.length - 1);

			boolean doAdd = true;
			// If the segment fails the filters, it is widened by one probe to the left, then by
			// one to the right; if neither passes it is not added unless a later scan sets doAdd
			// again.
			StreamBed s = getBed(values, p1stIndex, p2ndIndex, bedRecords, endCoordinate);
			
			if (s.isFiltered) {
				StreamBed sA = getBed(values, p1stIndex - 1, p2ndIndex, bedRecords, endCoordinate);
				if (sA != null && !sA.isFiltered) {
					s = sA;
					doAdd = true;
				} else {
					sA = getBed(values, p1stIndex, p2ndIndex + 1, bedRecords, endCoordinate);
					if (sA != null && !sA.isFiltered) {
						s = sA;
						doAdd = true;
					} else
						doAdd = false;
				}
			}

			double prevScore = s.getScore();
			int size = 0;
			// Upstream scan: the start walks left while the score of [j, p2] stays at or above
			// threshold, never reaching prevStop. A new start is taken only when the walk made at
			// least one step and then hit a failing position; a failure at the first step or a
			// walk that reaches prevStop leaves the start unchanged.
			if (prevStop < p1stIndex) {
				// scan upstream for local increase of the score
				int newStart = p1stIndex;
				for (int j = p1stIndex - 1; j > prevStop; j--) {
					StreamBed tmpS = getBed(values, j, p2ndIndex, bedRecords, endCoordinate);
					if (tmpS.getScore() < this.threshold) {
						newStart = j + 1;
						break;
					}
					size++;
				}
				// A filtered extension keeps the original, a better-scoring one replaces it, and
				// otherwise both are emitted.
				if (newStart != p1stIndex && size != 0) {
					StreamBed tmp = getBed(values, newStart, p2ndIndex, bedRecords, endCoordinate);
					if (tmp.isFiltered) {// keep the original region
						doAdd = true;
					} else if (tmp.getScore() > prevScore) {
						// take it instead of the original region
						sb.add(tmp);
						doAdd = false;
					} else { // keep both
						sb.add(tmp);
						doAdd = true;
					}
				} else {
					// conserve original region!
					doAdd = true;
				}
				prevStop = p2ndIndex;
			}
			// scan downstream
			if (i < realBreaks.size() - 1) { // check if there is any
											// breakpoints after
											// i.
				int newEnd = realBreaks.get(i + 1);
				size = 0;
				// Downstream scan: the end grows toward the next break while [p1, j] keeps scoring
				// at least threshold. Example with breaks 10, 20, 30: ends 21..29 are tried; all
				// passing gives the candidate [10, 30]; a failure at 24 after 21..23 passed gives
				// [10, 23]; a failure at 21 leaves the end at 20 and nothing changes.
				for (int j = p2ndIndex + 1; j < newEnd; j++) {
					StreamBed tmpS = getBed(values, p1stIndex, j, bedRecords, endCoordinate);
					if (tmpS.getScore() < this.threshold) {
						newEnd = j - 1;
						break;
					}
					size++;
				}
				// A candidate scoring above the original replaces it; otherwise the original is
				// kept. This decision overrides doAdd from the steps above.
				if (newEnd != p2ndIndex && size != 0) {
					StreamBed tmp = getBed(values, p1stIndex, newEnd, bedRecords, endCoordinate);
					if (tmp.getScore() > prevScore) {
						// take it instead of the original region
						sb.add(tmp);
						doAdd = false;
					} else {
						doAdd = true;
					}
				} else {
					doAdd = true;
				}
				prevStop = p2ndIndex;
			}
			// Segments flagged as filtered can still be emitted here; the filter on the collected
			// list removes them.
			if (doAdd)
				sb.add(s);
		}

		// at the last element, break is at the end of segment
		if (bedRecords.get(realBreaks.get(realBreaks.size() - 1)).getStop() < endCoordinate) {
			// Tail segment from the last break to the end of the arm, added while the last break's
			// record stops before the arm end coordinate.
			sb.add(getBed(values, (realBreaks.get(realBreaks.size() - 1)), values.length - 1, bedRecords, endCoordinate));
		}
		// there is a chain of merging events here, allow for most complicated scenarios
		Stream.Builder<StreamBed> mSb = Stream.builder();

		// Only unfiltered segments scoring above threshold enter overlap resolution, in
		// bedComparator order.
		List<StreamBed> list = sb.build().filter(b -> b.getScore() > this.threshold).filter(b -> !b.isFiltered)
				.sorted(Functions.bedComparator).collect(Collectors.toList());
		
		// Zero or one segment needs no resolution.
		if (list.isEmpty() || list.size() <= 1) {
			if (!list.isEmpty())
				mSb.add(list.get(0));
		} else {

			boolean drop = false;
			// previous is the segment held back while later ones are checked against it; drop
			// marks that previous was already emitted as a winning candidate and must not be
			// emitted again.
			StreamBed previous = list.get(0);
			for (int i = 1; i < list.size(); i++) {
				boolean currentAdded = false;
				
				StreamBed current = list.get(i);
				if (current.getStart() > previous.getStop()) { // no overlap
					mSb.add(previous);
					previous = current;
					drop = false;
				} else {
					// A segment contained in previous with an equal score replaces previous
					// without emitting it. With a higher score it is emitted at once, and currentAdded
					// keeps it from being emitted twice.
					if (current.getStart() >= previous.getStart() && current.getStop() <= previous.getStop()) {
						// current is inside or equal to previous add the one with higher score
						if (current.getScore() == previous.getScore()) {
							previous = current;
							drop = false;
							continue;
						} else if (current.getScore() > previous.getScore()) {
							currentAdded = true;
							mSb.add(current);
						}
					}
					// Same-direction overlaps compete with spans rebuilt from the two segments'
					// index bounds. Example: previous 10–30 and current 25–40 give s0 10, s1 25,
					// s2 40 and s3 30, so the candidates are [10, 40], [10, 30] and [25, 40].
					// Opposite directions build no candidate.
					List<StreamBed> temp = new ArrayList<StreamBed>();
					if (previous.isDel() == current.isDel()) {
						int s0 = Math.min(previous.getStartIndex(), current.getStartIndex());
						int s2 = Math.max(previous.getEndIndex(), current.getEndIndex());
						int s1 = Math.max(previous.getStartIndex(), current.getStartIndex());
						int s3 = Math.min(previous.getEndIndex(), current.getEndIndex());
						StreamBed b0 = getBed(values, s0, s2, bedRecords, endCoordinate);
						StreamBed b1 = getBed(values, s0, s2, bedRecords, endCoordinate);
						StreamBed b2 = getBed(values, s0, s3, bedRecords, endCoordinate);
						StreamBed b3 = getBed(values, s1, s2, bedRecords, endCoordinate);
						StreamBed b4 = getBed(values, s1, s2, bedRecords, endCoordinate);
						StreamBed b5 = getBed(values, s0, s3, bedRecords, endCoordinate);
						
						if (!b0.isFiltered)
							temp.add(b0);
						if (!b1.isFiltered)
							temp.add(b1);
						if (!b2.isFiltered)
							temp.add(b2);
						if (!b3.isFiltered)
							temp.add(b3);
						if (!b4.isFiltered)
							temp.add(b4);
						if (!b5.isFiltered)
							temp.add(b5);
					}
					// Picks the first candidate with the highest positive score; a score of 0 or
					// below never wins.
					int bestIndex = -1;
					double score = 0.0;
					if (!temp.isEmpty()) {
						for (int j = 0; j < temp.size(); j++) {
							double candidateScore = temp.get(j).getScore();
							if (candidateScore > score) {
								score = candidateScore;
								bestIndex = j;
							}
						}
						if (bestIndex != -1) {
							mSb.add(temp.get(bestIndex));
							// previous and current are emitted alongside the winner unless
							// previous is itself an earlier winner; the winner becomes previous so
							// the next overlap can extend it.
							if (!drop) {
								mSb.add(previous);
								if (!currentAdded)
									mSb.add(current);
							}
							previous = temp.get(bestIndex);
							drop = true;
						} else {
							// No winner: previous is emitted unless it was a winner already, and
							// current takes its place.
							if (!drop) {
								mSb.add(previous);
								previous = current;
								drop = false;
							} else {
								previous = current;
								drop = false;
							}
						}
					} else {
						if (!drop) {
							mSb.add(previous);
							previous = current;
							drop = false;
						} else {
							previous = current;
							drop = false;
						}
					}
				}
			}
			// The last list segment is appended unless it is the one still held in previous.
			if (!list.get(list.size() - 1).equals(previous))
				mSb.add(list.get(list.size() - 1));
		}
		return mSb.build();
	}

	/**
	 * Scans the whole stream for breakpoints, builds segments, applies the nesting mode and, for
	 * mode -2, the bed-based merge and p/q cut. Returns hasAberrations; an exception anywhere
	 * prints its trace and returns false.
	 */
	public boolean call() {
		// Clearing merged lets getAberrations() join the new segments.
		merged = false;
		try {
			double values[] = stream.stream().sequential().mapToDouble(b -> b.getLogRatio()).toArray();
			int N = values.length;
			Convolve(values, null, 1);
			stepHalfSize = 1;

			IntStream temp = IntStream.range(0, values.length).map(m -> -1);
			IntStream.Builder temp2 = IntStream.builder();
			temp.forEach(t -> {
				temp2.add(t);
			});
			uniPeakLoc = temp2.build().toArray();

			// Unlike callArm this starts from the end_level field, which an earlier scan may
			// already have lowered.
			int temp_end_level = end_level;

			int temp_steps = (int) Math.pow(2, temp_end_level);
			// Drops levels whose step 2^level exceeds the probe count, stopping at start_level: 40
			// probes with levels 2..7 leave 2..5.
			while (temp_steps > N && temp_end_level > start_level) {
				temp_end_level--;
				temp_steps = (int) Math.pow(2, temp_end_level);
			}

			end_level = temp_end_level;

			IntStream.rangeClosed(start_level, end_level).sequential().boxed().forEach(i -> {
				convResult = new double[N];
				loc = new int[N];
				stepHalfSize = (int) Math.pow(2, i);
				
				try {
					convResult = Convolve(values, null, stepHalfSize);
					loc = Identify(convResult, N);
					IntStream.Builder temp1 = IntStream.builder();
					IntStream.range(0, N).forEachOrdered(j -> {
						if (loc[j] != -1) {
							temp1.add(loc[j]);
						}
					});
					DoubleStream.Builder peakValues = DoubleStream.builder();

					Arrays.stream(temp1.build().toArray()).forEachOrdered(j -> {
						peakValues.add(convResult[j]);
					});
					double fdrThreshold = FDRThreshold(peakValues.build().toArray(), fdr_parameter, backboneNoise);
					int a = (int) (Math.pow(2, i - 1));
					uniPeakLoc = Unify(uniPeakLoc, HardThreshold(convResult, loc, fdrThreshold), a, N);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// keep only the valid peak locations as breakpoints
			IntStream.Builder temp1 = IntStream.builder();
			Arrays.stream(uniPeakLoc).forEachOrdered(j -> {
				if (j != -1) {
					temp1.add(j);
				}
			});
			breakpoints = temp1.build().toArray();
			if (breakpoints != null && breakpoints.length > 0) {
				hasAberrations = true;
			}
			// Records mirror the stream one to one, so breakpoint indices address both values and
			// records.
			if (hasAberrations) {
				List<StreamBed> bedRecords = stream.stream().sequential().map(Functions.streambedMapper).collect(Collectors.toList());

				aberrations = getIntervals(values, breakpoints, bedRecords, this.chr).collect(Collectors.toList());
				if (aberrations != null && !aberrations.isEmpty()) {
					// gather nesting params and eliminate overlapping segments with different directions
					if (this.nestingFilter >= -2) {
						aberrations = ApplyNestingFilter(aberrations, this.nestingFilter);
						// Mode -2 runs the filter a second time on its own output, then hands the
						// result to the bed-based getAberrations with the last record's stop as
						// chromosome end.
						if (this.nestingFilter == -2) {
							aberrations = ApplyNestingFilter(aberrations, this.nestingFilter);
							int endCoordinate = bedRecords.get(bedRecords.size() - 1).getStop();
							String currentchr = "chr" + chr;
							aberrations = getAberrations(true, endCoordinate, bedRecords, currentchr);
						}
					}
					// An empty result after nesting or merging counts as no aberration.
					if(aberrations == null || aberrations.isEmpty())
						hasAberrations = false;
				} else {
					hasAberrations = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			hasAberrations = false;
		}
		return hasAberrations;
	}

	/**
	 * Merge step used after nesting mode -2; bedBased false delegates to the public overload. Besides
	 * joining close segments of one direction, it bridges segments further apart when the probes
	 * between them form an unfiltered region. It then sets merged and splits at the p/q boundary,
	 * snapping cut points to probe coordinates.
	 */
	private List<StreamBed> getAberrations(boolean bedBased, int endCoordinate, List<StreamBed> bedRecords, String currentchr) {
		if (!bedBased)
			return getAberrations();
		// Ratios are read from the records so getBed and the median below index the same probe
		// order as the segments' indices.
		double values[] = bedRecords.stream().sequential().mapToDouble(b -> b.getLogRatio()).toArray();

		if (params.isDoMerge()) {
			// Requires a positive scan; otherwise only the merged flag and the p/q cut below
			// apply.
			if (this.hasAberrations && !aberrations.isEmpty()) {
				List<StreamBed> merged = new ArrayList<>();
				Predicate<StreamBed> isAmp = b -> b.getDirection() > 0;
				Predicate<StreamBed> isDel = b -> b.getDirection() < 0;
				List<StreamBed> amp = aberrations.stream().filter(isAmp).sorted(Functions.bedComparator).collect(Collectors.toList());

				List<StreamBed> del = aberrations.stream().filter(isDel).sorted(Functions.bedComparator).collect(Collectors.toList());
				if (!amp.isEmpty()) {
					// merge aberrations close by, they should add up!
					StreamBed previous = amp.get(0);

					if (amp.size() > 1) {
						StreamBed current;
						for (int i = 1; i < amp.size(); i++) {

							current = amp.get(i);

							int gap = current.getStart() - previous.getStop();
							if ((gap > 0) && gap < this.params.getMergeDistance()) {
								StreamBed m = new StreamBed(previous);
								m.setStart(Math.min(previous.getStart(), current.getStart()));
								m.setStop(Math.max(previous.getStop(), current.getStop()));
								m.setStartAndEndIndices(Math.min(previous.getStartIndex(), current.getStartIndex()),
										Math.max(previous.getEndIndex(), current.getEndIndex()));
								// CN of the join is the point-weighted mean of both parts; see
								// estimateCN.
								m.setCN(estimateCN(previous, current));
								m.setSize(0);
								double avgHeight = (previous.getCalculatedLogRatio() * previous.getNumPoints()
										+ current.getCalculatedLogRatio() * current.getNumPoints())
										/ (previous.getNumPoints() + current.getNumPoints());
								if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
									avgHeight = this.params.getAberrationHeightFilter()
											* (current.getCalculatedLogRatio() / Math.abs(current.getCalculatedLogRatio()));
								}
								m.setLogRatio(avgHeight);
								m.setMean((float) avgHeight);
								// Median over the joined index range [start, end) of values.
								m.setMedian(Functions.Median.applyAsDouble(Arrays.stream(values, m.getStartIndex(), m.getEndIndex())));
								m.setSize(m.getSize());
								m.setScore(Math.max(previous.getScore(), current.getScore()));

								// The join is kept when it spans more than minPointsFilter indices
								// (strictly, unlike isFiltered), its mean and median clear
								// minHeightFilter, its score reaches threshold and its absolute
								// mean reaches the backbone noise; the deletion pass below checks
								// no median.
								if (((m.getEndIndex() - m.getStartIndex()) > this.minPointsFilter) && (Math.abs(m.getMean()) > minHeightFilter) && (Math.abs(m.getMedian()) > minHeightFilter))
									m.isFiltered = false;
								else
									m.isFiltered = true;
								if (m.getScore() < this.threshold || Math.abs(m.getMean()) < Math.abs(this.backboneNoise)) {
									m.isFiltered = true;
								}
								// A kept join is added with the higher-scoring part; either way m
								// becomes previous.
								if (!m.isFiltered) {
									merged.add(m);
									if (current.getScore() > previous.getScore())
										merged.add(current);
									else
										merged.add(previous);
								}
								previous = m;
							} else if (!bedBased) {
								continue;
							} else {
								
								// check if there is a region of values in between
								int gapStartIndex = previous.getEndIndex();
								// Segments too far apart, or overlapping, may still be bridged
								// when the probes between them form a segment of their own.
								int gapEndIndex = current.getStartIndex();
								// Bridging needs more than minPointsFilter probes in the gap.
								// Example with minPointsFilter 14: previous ending at index 100
								// and current starting at 130 leave 30 probes, so getBed(100, 130)
								// is tested.
								if ((gapEndIndex - gapStartIndex) > this.minPointsFilter) {
									StreamBed between = getBed(values, gapStartIndex, gapEndIndex, bedRecords, endCoordinate);
									
									// getBed's own filter flag is replaced by this simpler test,
									// which ignores the score.
									if (((between.getEndIndex() - between.getStartIndex()) > this.minPointsFilter) && (Math.abs(between.getMean()) > minHeightFilter)
											&& (Math.abs(between.getMedian()) > minHeightFilter))
										between.isFiltered = false;
									else
										between.isFiltered = true;
									if (!between.isFiltered) {
										// All three must share the deletion flag; a gap of the
										// other direction keeps the two apart.
										if ((between.isDel() == previous.isDel()) && (between.isDel() == current.isDel())) {

											StreamBed m = new StreamBed(previous);
											m.setStart(Math.min(previous.getStart(), current.getStart()));
											m.setStop(Math.max(previous.getStop(), current.getStop()));
											m.setStartAndEndIndices(Math.min(previous.getStartIndex(), current.getStartIndex()),
													Math.max(previous.getEndIndex(), current.getEndIndex()));
											m.setSize(0);
											m.setCN(estimateCN(previous, current));
											double avgHeight = (previous.getCalculatedLogRatio() * previous.getNumPoints()
													+ current.getCalculatedLogRatio() * current.getNumPoints())
													/ (previous.getNumPoints() + current.getNumPoints());
											if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
												avgHeight = this.params.getAberrationHeightFilter()
														* (current.getCalculatedLogRatio() / Math.abs(current.getCalculatedLogRatio()));
											}
											m.setLogRatio(avgHeight);
											m.setMean((float) avgHeight);
											m.setSize(m.getSize());
											m.setScore(Math.max(previous.getScore(), current.getScore()));

											if (((m.getEndIndex() - m.getStartIndex()) > this.minPointsFilter) && (Math.abs(m.getMean()) > minHeightFilter))
												m.isFiltered = false;
											else
												m.isFiltered = true;
											if (m.getScore() < this.threshold || Math.abs(m.getMean()) < Math.abs(this.backboneNoise)) {
												m.isFiltered = true;
											}

											// A kept bridge is added together with both of its
											// parts.
											if (!m.isFiltered) {
												merged.add(m);
												merged.add(current);
												merged.add(previous);
											}
											previous = m;
										} else {
											merged.add(previous);
											previous = current;
										}
									} else {

										merged.add(previous);
										previous = current;
									}
								} else {

									merged.add(previous);
									previous = current;
								}
							}

						}
						// As in the amplification joins above, the last input segment is appended,
						// not previous.
						merged.add(amp.get(amp.size() - 1));
					} else {
						merged.add(previous);
					}
				}
				if (!del.isEmpty()) {
					// merge aberrations close by, they should add up!
					StreamBed previous = del.get(0);

					if (del.size() > 1) {
						StreamBed current;

						for (int i = 1; i < del.size(); i++) {

							current = del.get(i);

							int gap = current.getStart() - previous.getStop();
							if ((gap > 0) && gap < this.params.getMergeDistance()) {
								StreamBed m = new StreamBed(previous);
								m.setStart(Math.min(previous.getStart(), current.getStart()));
								m.setStop(Math.max(previous.getStop(), current.getStop()));
								m.setStartAndEndIndices(Math.min(previous.getStartIndex(), current.getStartIndex()),
										Math.max(previous.getEndIndex(), current.getEndIndex()));
								m.setSize(0);
								m.setCN(estimateCN(previous, current));
								double avgHeight = (previous.getCalculatedLogRatio() * previous.getNumPoints()
										+ current.getCalculatedLogRatio() * current.getNumPoints())
										/ (previous.getNumPoints() + current.getNumPoints());
								if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
									avgHeight = this.params.getAberrationHeightFilter()
											* (current.getCalculatedLogRatio() / Math.abs(current.getCalculatedLogRatio()));
								}
								m.setLogRatio(avgHeight);
								m.setMean((float) avgHeight);
								m.setSize(m.getSize());
								m.setScore(Math.max(previous.getScore(), current.getScore()));

								if (((m.getEndIndex() - m.getStartIndex()) > this.minPointsFilter) && (Math.abs(m.getMean()) > minHeightFilter))
									m.isFiltered = false;
								else
									m.isFiltered = true;
								if (m.getScore() < this.threshold || Math.abs(m.getMean()) < Math.abs(this.backboneNoise)) {
									m.isFiltered = true;
								}
								if (!m.isFiltered) {
									merged.add(m);
									if (current.getScore() > previous.getScore())
										merged.add(current);
									else
										merged.add(previous);
								}
								previous = m;
							} else if (!bedBased) {
								continue;
							} else {
								// check if there is a region of values in between
								int gapStartIndex = previous.getEndIndex();
								int gapEndIndex = current.getStartIndex();
								if ((gapEndIndex - gapStartIndex) > this.minPointsFilter) {
									StreamBed between = getBed(values, gapStartIndex, gapEndIndex, bedRecords, endCoordinate);
									
									// The deletion pass tests the gap without its median.
									if (((between.getEndIndex() - between.getStartIndex()) > this.minPointsFilter) && (Math.abs(between.getMean()) > minHeightFilter))
										between.isFiltered = false;
									else
										between.isFiltered = true;
									if (!between.isFiltered) {
										if ((between.isDel() == previous.isDel()) && (between.isDel() == current.isDel())) {

											StreamBed m = new StreamBed(previous);
											m.setStart(Math.min(previous.getStart(), current.getStart()));
											m.setStop(Math.max(previous.getStop(), current.getStop()));
											m.setStartAndEndIndices(Math.min(previous.getStartIndex(), current.getStartIndex()),
													Math.max(previous.getEndIndex(), current.getEndIndex()));
											m.setSize(0);
											m.setCN(estimateCN(previous, current));
											double avgHeight = (previous.getCalculatedLogRatio() * previous.getNumPoints()
													+ current.getCalculatedLogRatio() * current.getNumPoints())
													/ (previous.getNumPoints() + current.getNumPoints());
											if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
												avgHeight = this.params.getAberrationHeightFilter()
														* (current.getCalculatedLogRatio() / Math.abs(current.getCalculatedLogRatio()));
											}
											m.setLogRatio(avgHeight);
											m.setMean((float) avgHeight);
											m.setSize(m.getSize());
											m.setScore(Math.max(previous.getScore(), current.getScore()));

											if (((m.getEndIndex() - m.getStartIndex()) > this.minPointsFilter) && (Math.abs(m.getMean()) > minHeightFilter))
												m.isFiltered = false;
											else
												m.isFiltered = true;
											if (m.getScore() < this.threshold || Math.abs(m.getMean()) < Math.abs(this.backboneNoise)) {
												m.isFiltered = true;
											}

											if (!m.isFiltered) {
												merged.add(m);
												merged.add(current);
												merged.add(previous);
											}
											previous = m;
										} else {
											merged.add(previous);
											previous = current;
										}
									} else {

										merged.add(previous);
										previous = current;
									}
								} else {

									merged.add(previous);
									previous = current;
								}
							}
						}
						merged.add(del.get(del.size() - 1));
					} else {
						merged.add(previous);
					}
				}

				// Keeps segments larger than minsize; an empty result returns the list unjoined,
				// before merged is set.
				if (!merged.isEmpty()) {
					Predicate<StreamBed> size = b -> b.getSize() > this.params.getMinsize();
					aberrations = merged.stream().filter(size).sorted(Functions.bedComparator).collect(Collectors.toList());
				} else
					return aberrations;
			}
			// From here on getAberrations() only re-cuts and no longer joins.
			merged = true;
			// Same cut as in getAberrations(), but cut ends are moved to probe coordinates and a
			// piece is kept only if its new size still exceeds minsize.
			if (isDosplit()) {
				Stream.Builder<StreamBed> sb = Stream.builder();
				aberrations.stream().sorted(Functions.bedComparator).forEach(b -> {
					if (b.getStop() < this.pqSplit[1]) {
						sb.add(b);
					} else if (b.getStart() > this.pqSplit[2]) {
						sb.add(b);
					} else if (b.getStart() < this.pqSplit[1] && b.getStop() > this.pqSplit[1]) {
						int len1 = this.pqSplit[1] - b.getStart();
						int len2 = b.getStop() - this.pqSplit[2];
						if (len1 > this.params.getMinsize()) {
							// The p piece ends at the last probe stop before pqSplit[1], never
							// past it; findBedStop throws when no probe stops before the split,
							// and call() then reports no aberrations.
							int newStop = findBedStop(bedRecords, this.pqSplit[1]);
							StreamBed s = new StreamBed(b);
							s.setStop(Math.min(newStop, this.pqSplit[1]));
							s.setScore(b.getScore());
							s.setLogRatio(b.getLogRatio());
							s.setMean(b.getMean());
							s.setStartAndEndIndices(b.getStartIndex(), b.getEndIndex());
							s.setNumPoints(b.getNumPoints());
							if (s.getMean() < 0)
								s.setDel(true);
							s.setCN(b.getCN());
							if (s.getSize() > this.params.getMinsize())
								sb.add(s);
						}
						if (len2 > this.params.getMinsize()) {
							// The q piece starts at the first probe start after pqSplit[2]; when
							// none exists findBedStart gives 0 and the split coordinate is used.
							int newStart = findBedStart(bedRecords, this.pqSplit[2]);
							StreamBed s = new StreamBed(b);
							s.setStart(Math.max(this.pqSplit[2], newStart));
							s.setScore(b.getScore());
							s.setLogRatio(b.getLogRatio());
							s.setMean(b.getMean());
							s.setStartAndEndIndices(b.getStartIndex(), b.getEndIndex());
							s.setNumPoints(b.getNumPoints());
							if (s.getMean() < 0)
								s.setDel(true);
							s.setCN(b.getCN());
							if (s.getSize() > this.params.getMinsize())
								sb.add(s);
						}
					} else if (b.getStart() < this.pqSplit[2] && b.getStop() > this.pqSplit[2]) {
						// matches to q-arm
						if (b.getStop() - this.pqSplit[2] > this.params.getMinsize()) {
							StreamBed s = new StreamBed(b);
							int newStart = findBedStart(bedRecords, this.pqSplit[2]);
							s.setStart(Math.max(this.pqSplit[2], newStart));
							s.setScore(b.getScore());
							s.setLogRatio(b.getLogRatio());
							s.setMean(b.getMean());
							s.setStartAndEndIndices(b.getStartIndex(), b.getEndIndex());
							s.setNumPoints(b.getNumPoints());
							if (s.getMean() < 0)
								s.setDel(true);
							s.setCN(b.getCN());
							if (s.getSize() > this.params.getMinsize())
								sb.add(s);
						}
					} else if (b.getStart() > this.pqSplit[1] && b.getStop() < this.pqSplit[2]) {
						// completely inside the centromere region

					} else {
						sb.add(b);
					}
				});
				aberrations = sb.build().sorted(Functions.bedComparator).collect(Collectors.toList());
			}
		}
		return aberrations;
	}

	/**
	 * Start coordinate of the first record, in list order, that starts strictly after the given
	 * coordinate, or 0 when none does.
	 */
	private int findBedStart(List<StreamBed> bedRecords, int start) {
		Optional<StreamBed> result = bedRecords.stream().filter(b -> b.getStart() > start).findFirst();

		if(result.isPresent()) {
			return result.get().getStart();
		}
		return 0;
	}

	/**
	 * Stop coordinate of the last record, in list order, that stops strictly before the given
	 * coordinate; an empty match makes list.get(-1) throw IndexOutOfBoundsException.
	 */
	private int findBedStop(List<StreamBed> bedRecords, int stop) {
		
		List<StreamBed> list = bedRecords.stream().filter(b -> b.getStop() < stop).collect(Collectors.toList());		
		return list.get(list.size()-1).getStop();
	}

	/**
	 * Point-weighted mean copy number of two segments, falling back to the smaller one when the
	 * result is not finite, as with zero points on both sides. Example: CN 3 over 10 points and CN
	 * 4 over 30 give (30 + 120) / 40 = 3.75.
	 */
	private double estimateCN(StreamBed s0, StreamBed s1) {
		double cn0 = s0.getCN();
		double cn1 = s1.getCN();
		int n0 = s0.getNumPoints();
		int n1 = s1.getNumPoints();
		double cn = (n0 * cn0 + n1 * cn1) / (n0 + n1);
		if (Double.isFinite(cn))
			return cn;
		return Math.min(cn0, cn1);
	}

	/**
	 * Single pass over aberrations in list order that joins each segment into the next, unless
	 * they lie farther apart than the merge distance and more than two probe indices apart, or
	 * differ in both the amplification and deletion flags. Joining rewrites current in place, so
	 * the input objects change. A finished segment is emitted only if its size exceeds minsize,
	 * while the final one is emitted regardless. Fewer than two segments return the list itself.
	 */
	private List<StreamBed> processandMerge() {
		int minsize = this.params.getMinsize();
		int mergeDistance = this.params.getMergeDistance();
		if (this.hasAberrations && !aberrations.isEmpty() && aberrations.size() > 1) {
			Stream.Builder<StreamBed> sb = Stream.builder();
			StreamBed previous = aberrations.get(0);
			int end = -1;
			for (int i = 1; i < aberrations.size(); i++) {

				StreamBed current = aberrations.get(i);

				if (current.getStart() - previous.getStop() > mergeDistance && (current.getStartIndex() - previous.getEndIndex()) > 2) {
					if (previous.getSize() > minsize) {
						sb.add(previous);
						end = i - 1;
					}
					previous = current;
				} else if (previous.isAmp() != current.isAmp() && previous.isDel() != current.isDel()) {
					if (previous.getSize() > minsize) {
						sb.add(previous);
						end = i - 1;
					}
					previous = current;
				} else {
					current.setStart(Math.min(previous.getStart(), current.getStart()));
					current.setStop(Math.max(previous.getStop(), current.getStop()));
					current.setStartAndEndIndices(Math.min(previous.getStartIndex(), current.getStartIndex()),
							Math.max(previous.getEndIndex(), current.getEndIndex()));
					current.setSize(0);
					// Same weighted height and height-filter fallback as the joins in
					// getAberrations().
					double avgHeight = (previous.getCalculatedLogRatio() * previous.getNumPoints()
							+ current.getCalculatedLogRatio() * current.getNumPoints())
							/ (previous.getNumPoints() + current.getNumPoints());
					if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
						avgHeight = this.params.getAberrationHeightFilter()
								* (current.getCalculatedLogRatio() / Math.abs(current.getCalculatedLogRatio()));
					}
					current.setLogRatio(avgHeight);
					current.setMean((float) avgHeight);
					current.setSize(current.getSize());
					current.setScore(Math.max(previous.getScore(), current.getScore()));

					previous = current;
				}
			}
			sb.add(previous);
			return sb.build().collect(Collectors.toList());
		}
		return this.aberrations;
	}

	/**
	 * Resolves overlapping and nested segments according to the nesting mode and returns a new
	 * list in coordinate order. The input list is sorted in place, and the mode branches stretch
	 * some segments in place, so the caller's objects change. Modes -2, -1 and 0 walk the sorted
	 * input group by group; any other mode uses a pairwise reduce.
	 */
	private List<StreamBed> ApplyNestingFilter(List<StreamBed> aberrations2, int nestingMode) {
		// sort the segments and resolve overlapping or nested ones according to the nesting mode
		List<StreamBed> aberrationsCopy = new ArrayList<>();
		// The result starts from a sorted copy, but the walk below reads aberrations2, which is
		// sorted in place as well.
		aberrationsCopy.addAll(aberrations2);
		aberrationsCopy.sort(Functions.bedComparator);
		aberrations2.sort(Functions.bedComparator);
		// Probe distance within which a same-direction segment after the current one is absorbed;
		// the same 1.414 scaling as minPointsFilter.
		int mergeProbes = (int) (params.getNumProbesFilter() * 1.414);
		if (aberrationsCopy.size() <= 1)
			return aberrationsCopy;
		else {
			// The first sorted segment seeds the result; several branches skip adding a segment
			// equal to the last one in topResults. The default mode replaces this list.
			List<StreamBed> topResults = new ArrayList<>();
			StreamBed aberration = aberrationsCopy.get(0);
			topResults.add(aberration);
			switch (nestingMode) {
			case -2: {
				// merge nested segments of the same direction, keep the top scoring and the smallest one
				int i = 0;
				// i indexes aberrations2 and advances by the number of segments each group
				// consumed.
				while (i < aberrations2.size()) {
					StreamBed b = aberrations2.get(i);
					int currentStart2 = b.getStart();
					int currentStop2 = b.getStop();
					int currentStartIndex2 = b.getStartIndex();
					int currentStopIndex2 = b.getEndIndex();
					boolean currentDirection2 = b.isDel();
					// Group candidates begin at the first segment whose stop lies beyond b's
					// start, as passed to skipUntil.
					Predicate<StreamBed> conditionGroup2 = bed -> {
						if (bed.getStop() > currentStart2)
							return true;
						else
							return false;
					};
					// A segment stays in b's group while it has the other direction, starts inside
					// b, or starts within mergeProbes probe indices of b's end and reaches past
					// b's stop; the group is collected with takeWhile.
					Predicate<StreamBed> condition2 = bed -> {
						if (bed.isDel() != currentDirection2
								|| ((bed.getStart() >= currentStart2 && bed.getStart() <= currentStop2)
										|| (currentStopIndex2 + mergeProbes > bed.getStartIndex() && bed.getStop() > currentStop2)))
							return true;
						else
							return false;
					};
					List<StreamBed> l2 = JispUtils.skipUntil(aberrations2.stream(), conditionGroup2).collect(Collectors.toList());
					List<StreamBed> l3 = JispUtils.takeWhile(l2.stream(), condition2).collect(Collectors.toList());
					if (l3 == null || l3.isEmpty()) {
						// there is no similar aberration add it to the top list and advance
						topResults.add(b);
						i++;
					} else if (l3.size() == 1) {
						StreamBed currentBed = l3.get(0);
						if (currentBed.equals(b)) {
							// the result should not equal to current!
							if (!currentBed.equals(topResults.get(topResults.size() - 1)))
								topResults.add(currentBed);
						} else {
							// add the overlapping segment first
							topResults.add(currentBed);
						}
						i++;
					} else {
						// apply nesting recursively
						Stream.Builder<StreamBed> sNesting = Stream.builder();
						// Opposite-direction group members are collected for separate resolution;
						// same-direction members that continue b within mergeProbes are stretched
						// in place to cover b too, with the weighted height and height-filter
						// fallback used elsewhere.
						Function<StreamBed, StreamBed> nestingFilter = currentNest -> {
							if (currentNest != null && sNesting != null)
								if (currentNest.isDel() != currentDirection2) {
									sNesting.add(currentNest);
								} else if ((currentStopIndex2 + mergeProbes > currentNest.getStartIndex() && currentNest.getStop() > currentStop2)) {
									// merge segments to the main segment
									currentNest.setStart(Math.min(currentStart2, currentNest.getStart()));
									currentNest.setStop(Math.max(currentStop2, currentNest.getStop()));
									currentNest.setStartAndEndIndices(Math.min(currentStartIndex2, currentNest.getStartIndex()),
											Math.max(currentStopIndex2, currentNest.getEndIndex()));
									currentNest.setSize(0);
									double avgHeight = (b.getCalculatedLogRatio() * b.getNumPoints()
											+ currentNest.getCalculatedLogRatio() * currentNest.getNumPoints())
											/ (b.getNumPoints() + currentNest.getNumPoints());
									if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
										avgHeight = this.params.getAberrationHeightFilter()
												* (currentNest.getCalculatedLogRatio() / Math.abs(currentNest.getCalculatedLogRatio()));
									}
									currentNest.setLogRatio(avgHeight);
									currentNest.setMean((float) avgHeight);
									currentNest.setSize(currentNest.getSize());
									return currentNest;
								}
							return currentNest;
						};
						// Mapping runs sequentially because the function adds to sNesting as it
						// goes.
						List<StreamBed> l5 = l3.stream().sequential().map(nestingFilter).collect(Collectors.toList());
						List<StreamBed> l6 = sNesting.build().collect(Collectors.toList());
						// processed counts the opposite-direction members; i moves past them once
						// they are added directly or, when several, after resolving them
						// recursively with the same mode.
						int processed = l6.size();
						if (l6 == null || l6.isEmpty()) {
							// no segments of the other direction
						} else {
							if (l6.size() == 1) {
								// add the single result in list and advance
								topResults.addAll(l6);
								i += l6.size();
							} else {
								// approach recursively
								l6 = ApplyNestingFilter(l6, nestingMode);
								topResults.addAll(l6);
								i += processed;
							}
						}
						if (l5 == null || l5.isEmpty()) {
							// add the current segment
							topResults.add(b);
							i += processed;
						} else {
							// Exactly one same-direction member: it is added unless it equals b
							// and b is already the last result.
							if ((l5.size() - l6.size()) == 1) {
								// add the single result in list and advance
								StreamBed currentBed = l5.get(0);
								if (!currentBed.equals(b))
									topResults.add(currentBed);
								else if (!currentBed.equals(topResults.get(topResults.size() - 1)))
									topResults.add(currentBed);
								i++;
							} else {
								// select the top scoring and the smallest segment of the same direction
								List<StreamBed> sameDirectionByScore = l5.stream().filter(bed -> bed.isDel() == currentDirection2).sorted(Functions.bedScoreComparator).collect(Collectors.toList());
								Optional<StreamBed> topResult = sameDirectionByScore.stream().findFirst();
								if (topResult.isPresent()) {
									if (!topResult.get().equals(b)) {
										topResults.add(topResult.get());
									}
								}
								List<StreamBed> sameDirectionBySize = sameDirectionByScore.stream().sorted(Functions.bedSizeComparator).collect(Collectors.toList());
								Optional<StreamBed> smallest = sameDirectionBySize.stream().findFirst();
								if (smallest.isPresent()) {
									topResults.add(smallest.get());
								}
								i += sameDirectionBySize.size();
								topResults.sort(Functions.bedComparator);
							}
						}
					}
				}
				break;
			}
			// Mode 0 works like mode -2, but of the same-direction members only the first in
			// bedSizeComparator order is kept, and only if it is not b.
			case 0: {
				// keep the smallest nested segment of the same direction
				int i = 0;
				while (i < aberrations2.size()) {
					StreamBed b = aberrations2.get(i);
					int currentStart2 = b.getStart();
					int currentStop2 = b.getStop();
					int currentStartIndex2 = b.getStartIndex();
					int currentStopIndex2 = b.getEndIndex();
					boolean currentDirection2 = b.isDel();
					Predicate<StreamBed> conditionGroup2 = bed -> {
						if (bed.getStop() > currentStart2)
							return true;
						else
							return false;
					};
					Predicate<StreamBed> condition2 = bed -> {
						if (bed.isDel() != currentDirection2
								|| ((bed.getStart() >= currentStart2 && bed.getStart() <= currentStop2)
										|| (currentStopIndex2 + mergeProbes > bed.getStartIndex() && bed.getStop() > currentStop2)))
							return true;
						else
							return false;
					};
					List<StreamBed> l2 = JispUtils.skipUntil(aberrations2.stream(), conditionGroup2).collect(Collectors.toList());
					List<StreamBed> l3 = JispUtils.takeWhile(l2.stream(), condition2).collect(Collectors.toList());
					if (l3 == null || l3.isEmpty()) {
						// there is no similar aberration add it to the top list and advance
						topResults.add(b);
						i++;
					} else if (l3.size() == 1) {
						StreamBed currentBed = l3.get(0);
						if (currentBed.equals(b)) {
							// the result should not equal to current!
							if (!currentBed.equals(topResults.get(topResults.size() - 1)))
								topResults.add(currentBed);
						} else {
							// add the overlapping segment first
							topResults.add(currentBed);
						}
						i++;
					} else {
						// apply nesting recursively
						Stream.Builder<StreamBed> sNesting = Stream.builder();
						Function<StreamBed, StreamBed> nestingFilter = currentNest -> {
							if (currentNest.isDel() != currentDirection2) {
								sNesting.add(currentNest);
							} else if ((currentStopIndex2 + mergeProbes > currentNest.getStartIndex() && currentNest.getStop() > currentStop2)) {
								// merge segments to the main segment
								currentNest.setStart(Math.min(currentStart2, currentNest.getStart()));
								currentNest.setStop(Math.max(currentStop2, currentNest.getStop()));
								currentNest.setStartAndEndIndices(Math.min(currentStartIndex2, currentNest.getStartIndex()),
										Math.max(currentStopIndex2, currentNest.getEndIndex()));
								currentNest.setSize(0);
								double avgHeight = (b.getCalculatedLogRatio() * b.getNumPoints()
										+ currentNest.getCalculatedLogRatio() * currentNest.getNumPoints())
										/ (b.getNumPoints() + currentNest.getNumPoints());
								if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
									avgHeight = this.params.getAberrationHeightFilter()
											* (currentNest.getCalculatedLogRatio() / Math.abs(currentNest.getCalculatedLogRatio()));
								}
								currentNest.setLogRatio(avgHeight);
								currentNest.setMean((float) avgHeight);
								currentNest.setSize(currentNest.getSize());
								return currentNest;
							}
							return currentNest;
						};
						List<StreamBed> l5 = l3.stream().sequential().map(nestingFilter).collect(Collectors.toList());
						List<StreamBed> l6 = sNesting.build().collect(Collectors.toList());
						int processed = l6.size();
						if (l6 == null || l6.isEmpty()) {
							// no segments of the other direction
						} else {
							if (l6.size() == 1) {
								// add the single result in list and advance
								topResults.addAll(l6);
								i += l6.size();
							} else {
								// approach recursively
								l6 = ApplyNestingFilter(l6, nestingMode);
								topResults.addAll(l6);
								i += processed;
							}
						}
						if (l5 == null || l5.isEmpty()) {
							// add the current segment
							topResults.add(b);
							i += processed;
						} else {
							if ((l5.size() - l6.size()) == 1) {
								// add the single result in list and advance
								StreamBed currentBed = l5.get(0);
								if (!currentBed.equals(b))
									topResults.add(currentBed);
								else if (!currentBed.equals(topResults.get(topResults.size() - 1)))
									topResults.add(currentBed);
								i++;
							} else {
								// select the smallest segment of the same direction
								List<StreamBed> sameDirectionByScore = l5.stream().filter(bed -> bed.isDel() == currentDirection2).sorted(Functions.bedScoreComparator).collect(Collectors.toList());
								List<StreamBed> sameDirectionBySize = sameDirectionByScore.stream().sorted(Functions.bedSizeComparator).collect(Collectors.toList());
								Optional<StreamBed> smallest = sameDirectionBySize.stream().findFirst();
								if(smallest.isPresent())
								{
									StreamBed topResult = smallest.get();
									if(!topResult.equals(b))
										topResults.add(topResult);
								}
								i += sameDirectionBySize.size();
								topResults.sort(Functions.bedComparator);
							}
						}
					}
				}
				break;
			}
			// Mode -1 works like mode -2, but only the first same-direction member in
			// bedScoreComparator order is kept, skipped if it is b.
			case -1: {
				// keep the top scoring nested segment of the same direction
				int i = 0;
				while (i < aberrations2.size()) {
					StreamBed b = aberrations2.get(i);
					int currentStart2 = b.getStart();
					int currentStop2 = b.getStop();
					int currentStartIndex2 = b.getStartIndex();
					int currentStopIndex2 = b.getEndIndex();
					boolean currentDirection2 = b.isDel();
					Predicate<StreamBed> conditionGroup2 = bed -> {
						if (bed.getStop() > currentStart2)
							return true;
						else
							return false;
					};
					Predicate<StreamBed> condition2 = bed -> {
						if (bed.isDel() != currentDirection2
								|| ((bed.getStart() >= currentStart2 && bed.getStart() <= currentStop2)
										|| (currentStopIndex2 + mergeProbes > bed.getStartIndex() && bed.getStop() > currentStop2)))
							return true;
						else
							return false;
					};
					List<StreamBed> l2 = JispUtils.skipUntil(aberrations2.stream(), conditionGroup2).collect(Collectors.toList());
					List<StreamBed> l3 = JispUtils.takeWhile(l2.stream(), condition2).collect(Collectors.toList());
					if (l3 == null || l3.isEmpty()) {
						// there is no similar aberration add it to the top list and advance
						topResults.add(b);
						i++;
					} else if (l3.size() == 1) {
						StreamBed currentBed = l3.get(0);
						if (currentBed.equals(b)) {
							// the result should not equal to current!
							if (!currentBed.equals(topResults.get(topResults.size() - 1)))
								topResults.add(currentBed);
						} else {
							// add the overlapping segment first
							topResults.add(currentBed);
						}
						i++;
					} else {
						// apply nesting recursively
						Stream.Builder<StreamBed> sNesting = Stream.builder();
						Function<StreamBed, StreamBed> nestingFilter = currentNest -> {
							if (currentNest.isDel() != currentDirection2) {
								sNesting.add(currentNest);
							} else if ((currentStopIndex2 + mergeProbes > currentNest.getStartIndex() && currentNest.getStop() > currentStop2)) {
								// merge segments to the main segment
								currentNest.setStart(Math.min(currentStart2, currentNest.getStart()));
								currentNest.setStop(Math.max(currentStop2, currentNest.getStop()));
								currentNest.setStartAndEndIndices(Math.min(currentStartIndex2, currentNest.getStartIndex()),
										Math.max(currentStopIndex2, currentNest.getEndIndex()));
								currentNest.setSize(0);
								double avgHeight = (b.getCalculatedLogRatio() * b.getNumPoints()
										+ currentNest.getCalculatedLogRatio() * currentNest.getNumPoints())
										/ (b.getNumPoints() + currentNest.getNumPoints());
								if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
									avgHeight = this.params.getAberrationHeightFilter()
											* (currentNest.getCalculatedLogRatio() / Math.abs(currentNest.getCalculatedLogRatio()));
								}
								currentNest.setLogRatio(avgHeight);
								currentNest.setMean((float) avgHeight);
								currentNest.setSize(currentNest.getSize());
								return currentNest;
							}
							return currentNest;
						};
						List<StreamBed> l5 = l3.stream().sequential().map(nestingFilter).collect(Collectors.toList());
						List<StreamBed> l6 = sNesting.build().collect(Collectors.toList());
						int processed = l6.size();
						if (l6 == null || l6.isEmpty()) {
							// no segments of the other direction
						} else {
							if (l6.size() == 1) {
								// add the single result in list and advance
								topResults.addAll(l6);
								i += l6.size();
							} else {
								// approach recursively
								l6 = ApplyNestingFilter(l6, nestingMode);
								topResults.addAll(l6);
								i += processed;
							}
						}
						if (l5 == null || l5.isEmpty()) {
							// add the current segment
							topResults.add(b);
							i += processed;
						} else {
							if ((l5.size() - l6.size()) == 1) {
								// add the single result in list and advance
								StreamBed currentBed = l5.get(0);
								if (!currentBed.equals(b))
									topResults.add(currentBed);
								else if (!currentBed.equals(topResults.get(topResults.size() - 1)))
									topResults.add(currentBed);
								i++;
							} else {
								// select the top scoring segment of the same direction
								List<StreamBed> sameDirectionByScore = l5.stream().filter(bed -> bed.isDel() == currentDirection2).sorted(Functions.bedScoreComparator).collect(Collectors.toList());
								Optional<StreamBed> topResult = sameDirectionByScore.stream().findFirst();

								if (topResult.isPresent()) {
									if (!topResult.get().equals(b)) {
										topResults.add(topResult.get());
									}
								}
								i += sameDirectionByScore.size();
								topResults.sort(Functions.bedComparator);
							}
						}
					}
				}
				break;
			}
			default:{
				// The reduce below emits both segments of every pair it sees, so each inner
				// segment is emitted twice, once as s2 and once as s1; the sorted emissions
				// replace the seeded list.
				Stream.Builder<StreamBed> sb = Stream.builder();
				
				// Pairwise over the sorted list. Opposite directions emit both. A same-direction
				// segment that starts after s1 stops and at least mergeProbes probes beyond it is
				// emitted with s1 as it is. Otherwise it is merged into s1 in place and both are
				// emitted. The returned value becomes s1 for the next pair.
				BinaryOperator<StreamBed> function = (s1, s2) -> {
					if (s1.isDel() != s2.isDel()) { // check direction
						
						sb.add(s1);
						sb.add(s2);
						return s2;
					} else {
						// Example with mergeProbes 14: s1 ending at index 50 and s2 starting at
						// index 70, beyond s1's stop, stay apart; s2 starting at index 60 and
						// reaching past s1 is merged into s1, as is any s2 that starts at or
						// before s1's stop.
						if (s2.getStart() > s1.getStop() && (s1.getEndIndex() + mergeProbes <= s2.getStartIndex() || s2.getStop() <= s1.getStop())) {
							// take as it is	
							sb.add(s1);
							sb.add(s2);
							return s2;
						} else {
							// merge current with previous
							s1.setStart(Math.min(s1.getStart(), s2.getStart()));
							s1.setStop(Math.max(s1.getStop(), s2.getStop()));
							s1.setStartAndEndIndices(Math.min(s1.getStartIndex(), s2.getStartIndex()),
									Math.max(s1.getEndIndex(), s2.getEndIndex()));
							s1.setSize(0);
							double avgHeight = (s1.getCalculatedLogRatio() * s1.getNumPoints()
									+ s2.getCalculatedLogRatio() * s2.getNumPoints())
									/ (s1.getNumPoints() + s2.getNumPoints());
							if ((Math.abs(avgHeight) < this.params.getAberrationHeightFilter()) || !Double.isFinite(avgHeight)) {
								avgHeight = this.params.getAberrationHeightFilter()
										* (s2.getCalculatedLogRatio() / Math.abs(s1.getCalculatedLogRatio()));
							}
							s1.setLogRatio(avgHeight);
							s1.setMean((float) avgHeight);
							s1.setSize(s1.getSize());
							
							sb.add(s1);
							sb.add(s2);
							return s2;
						}
					}
				};
				aberrations2.stream().sequential().reduce(function);
				topResults = sb.build().sorted(Functions.bedComparator).collect(Collectors.toList());
				
			}
			}
			topResults.sort(Functions.bedComparator);
			return topResults;

		}
	}

	/**
	 * Keeps the peaks whose filter value reaches the threshold in either sign, compacting them to
	 * the front of the given array and writing a new -1 after the last one; the caller's array is
	 * changed and returned, and it must contain a -1. Example: peaks [5, 12, 30, -1] with values
	 * 0.2, -0.9, 0.5 and threshold 0.4 become [12, 30, -1, -1].
	 */
	public int[] HardThreshold(double[] values, int[] uniPeakLoc, double threshold) {
		if (uniPeakLoc == null || uniPeakLoc.length == 0) {
			return new int[0];
		}
		// peaks are filtered in place
		int[] ret = uniPeakLoc;
		int count = 0;
		for (int i = 0; uniPeakLoc[i] != -1; i++) {
			if (values[uniPeakLoc[i]] >= threshold
					|| values[uniPeakLoc[i]] <= -threshold) {
				ret[count] = uniPeakLoc[i];
				count++;
			}
		}
		ret[count] = -1;
		return ret;
	}

	/**
	 * Derives a magnitude cutoff from the peak values: sorts their absolute values in descending
	 * order, evaluates each with Utils.dnorm at mean 0 and the given sd, and compares the result
	 * with the rank fraction i/N times fdr. The cutoff is the magnitude at the last rank that
	 * passes. Fewer than two peaks give 0, so HardThreshold then keeps every peak.
	 */
	public double FDRThreshold(double[] r, double fdr, double sd)
			throws Exception {

		int N = r.length;
		if (N < 2) {
			return 0;
		}
		double[] Q = new double[N];
		double[] absR = new double[N];
		double ret_d;

		for (int i = 0; i < N; i++) {
			Q[i] = (double) i / N;
			// Negating the magnitudes lets the ascending sort give descending order once tmp_p
			// flips the sign back.
			absR[i] = -1 * Math.abs(r[i]);
		}

		Arrays.sort(absR);
		double[] tmp_p = Utils.scalarMultiply(absR, -1f);
		double[] p = Utils.dnorm(tmp_p, 0, sd);
		ArrayList<Integer> finalThreshIndex = new ArrayList<Integer>();
		for (int i = 0; i < Q.length; i++) { // find the quantiles whose density
												// is below the scaled quantile
			if (p[i] < Q[i] * fdr) {
				finalThreshIndex.add(i);
			}
		}

		if (finalThreshIndex.size() == 0) {
			// No passing rank: the cutoff sits just above the second largest magnitude, so only
			// magnitudes above it survive.
			ret_d = tmp_p[1] + 1e-16;
		} else {
			ret_d = tmp_p[finalThreshIndex.get(finalThreshIndex.size() - 1)]; // get
			// the
			// top
			// bound
		}
		return ret_d;

	}

	/**
	 * Finds interior local extrema of the filter output, maxima among positive values and minima
	 * among negative ones, ended by -1 in an array of length N. A plateau counts once, at its
	 * first index, and only when the values rise into it and fall out of it; zero values and both
	 * end points are never reported. Example: 0, 1, 3, 3, 2 gives [2, -1, ...].
	 */
	public int[] Identify(double[] convResult, int N) {
		if (convResult == null || convResult.length == 0) {
			return new int[0];
		}

		int idx = 0;
		int max_idx = -1, min_idx = -1;
		int[] uniPeakLoc = new int[N];
		for (int i = 1; i < N - 1; i++) {
			if (convResult[i] > 0) {
				if (convResult[i] > convResult[i - 1]
						&& convResult[i] > convResult[i + 1]) { // simple max
					uniPeakLoc[idx] = i;
					idx++;
				} else if (convResult[i] > convResult[i - 1]
						&& convResult[i] == convResult[i + 1]) {
					// possible start of max region
					max_idx = i;
				} else if (convResult[i] == convResult[i - 1]
						&& convResult[i] > convResult[i + 1]) {
					// conclude max region
					if (max_idx != -1) {
						uniPeakLoc[idx] = max_idx; // using max_idx only
						idx++;
						max_idx = -1;
					}
				} else if (convResult[i] == convResult[i - 1]
						&& convResult[i] < convResult[i + 1]) {
					// not a valid max region
					max_idx = -1;
				}
			} else if (convResult[i] < 0) {
				if (convResult[i] < convResult[i - 1]
						&& convResult[i] < convResult[i + 1]) { // simple min
					uniPeakLoc[idx] = i;
					idx++;
				} else if (convResult[i] < convResult[i - 1]
						&& convResult[i] == convResult[i + 1]) {
					// possible start of min region
					min_idx = i;
				} else if (convResult[i] == convResult[i - 1]
						&& convResult[i] < convResult[i + 1]) {
					// conclude min region
					if (min_idx != -1) {
						uniPeakLoc[idx] = min_idx; // using min_idx only
						idx++;
						min_idx = -1;
					}
				} else if (convResult[i] == convResult[i - 1]
						&& convResult[i] > convResult[i + 1]) {
					// not a valid min region
					min_idx = -1;
				}
			}
		}
		// At most N - 2 interior positions can be peaks, so the terminator always fits.
		uniPeakLoc[idx] = -1;
		return uniPeakLoc;
	}

	/**
	 * Step filter: for each index j the output compares the sum of step_half_length values
	 * starting at j with the sum of as many values before j, mirroring indices past either end
	 * back into the array; a positive output means the values step up at j. Without weights the
	 * difference is divided by sqrt(2 * step_half_length). A step half-length larger than the
	 * array returns an unfiltered copy.
	 */
	public double[] Convolve(double[] y, double[] h, int step_half_length)
			throws Exception {

		double leftWeight = 0; // sum of weights left of the current point
		double rightWeight = 0; // sum of weights right of the current point
		double leftSq = 0; // sum of squared weights on the left
		double rightSq = 0; // sum of squared weights on the right
		double leftSum = 0; // weighted sum of values on the left
		double rightSum = 0; // weighted sum of values on the right
		int N = y.length;
		double[] ret_d = new double[N];

		if (step_half_length > N) { // filter size exceeds original signal size,
									// no
									// smoothing
			for (int i = 0; i < y.length; i++) {
				ret_d[i] = y[i];
			}
			return ret_d;
		} else { // run convolving

			// Index 0 gets 0: with mirroring, its left window holds the same values as its right
			// window.
			ret_d[0] = 0;

			// Weighted variant: running weight and squared-weight sums per side; leftSum is kept
			// negated so adding the two weighted means yields a difference, scaled by
			// sqrt(step_half_length / 2).
			if (h != null) { // there is weight vector h
				// initial sums over the first half step
				for (int j = 0; j < step_half_length; j++) {
					rightWeight += h[j];
					rightSq += h[j] * h[j];
					rightSum += h[j] * y[j];
				}
				leftWeight = rightWeight;
				leftSq = rightSq;
				leftSum = -rightSum;

				for (int i = 1; i < N; i++) {
					int k = i + step_half_length - 1;
					if (k >= N)
						k = N - 1 - (k - N);// reflection at the end
					int l = i - step_half_length - 1;
					if (l < 0)
						l = -l - 1;// reflection at the beginning

					leftSum += y[l] * h[l] - y[i - 1] * h[i - 1];
					rightSum += y[k] * h[k] - y[i - 1] * h[i - 1];
					leftWeight += h[i - 1] - h[l];
					rightWeight += h[k] - h[i - 1];
					leftSq += h[i - 1] * h[i - 1] - h[l] * h[l];
					rightSq += h[k] * h[k] - h[i - 1] * h[i - 1];

					ret_d[i] = (leftSum / leftWeight + rightSum / rightWeight) * Math.sqrt(step_half_length / 2.0);
				}

			} else { // unweighted step filter with running sums

				ret_d[0] = 0;

				// Running update from j - 1 to j: the right window gains y[k] and loses y[j-1],
				// the left window gains y[j-1] and loses y[l], hence + y[k] + y[l] - 2 y[j-1].
				// Example with step 1: the sums reduce to y[j] - y[j-1], later divided by sqrt(2).
				for (int j = 1; j < N; j++) {
					int k = j + step_half_length - 1;
					if (k >= N)
						k = N - 1 - (k - N);// reflection at the end
					// Mirroring maps index -1 to 0 and -2 to 1, and N to N - 1 at the far end; it
					// stays in range because step_half_length is at most N here.
					int l = j - step_half_length - 1;
					if (l < 0)
						l = -l - 1;// reflection at the beginning

					ret_d[j] = ret_d[j - 1] + y[k] + y[l] - 2 * y[j - 1];
				}

				double divisor = Math.sqrt(2 * step_half_length);
				for (int j = 1; j < N; j++) { // normalize here
					ret_d[j] = ret_d[j] / divisor;
				}
			}
		}
		return ret_d;
	}

	/**
	 * Merges a new -1-terminated peak list into the accumulated one and returns a fresh
	 * -1-terminated array. Every accumulated peak is kept; a new peak is dropped when it lies
	 * within a of the accumulated peak it is checked against. Both lists must be ascending and
	 * contain -1; an empty new list returns the accumulated array itself.
	 */
	public int[] Unify(int[] uniPeakLoc, int[] uniPeakLoc2, int a, int N) {
		if (uniPeakLoc2 == null || uniPeakLoc2.length == 0) {
			return uniPeakLoc;
		}

		int i = 0, j = 0, k = 0;
		ArrayList<Integer> tmpUniPeakLoc = new ArrayList<Integer>();
		for (i = 0; uniPeakLoc[i] != -1; i++) { // scan all uniPeakLoc indexes
			// peaks of uniPeakLoc2 within range a of the current peak are dropped
			for (; uniPeakLoc2[j] != -1 && uniPeakLoc2[j] <= uniPeakLoc[i] + a; j++) {
				if (uniPeakLoc2[j] < uniPeakLoc[i] - a) { // add the odd one
															// (uniPeakLoc2)
															// between
					tmpUniPeakLoc.add(k, uniPeakLoc2[j]);
					k++;
				}
			}
			tmpUniPeakLoc.add(k, uniPeakLoc[i]);
			k++;
		}
		// New peaks beyond the last accumulated peak plus a are appended unchecked.
		while (uniPeakLoc2[j] != -1) { // possible event: uniPeak2 is larger
										// than
										// uniPeakLoc
			tmpUniPeakLoc.add(k, uniPeakLoc2[j]);
			k++;
			j++;
		}
		tmpUniPeakLoc.add(k, -1);

		// tmpUniPeakLoc contains the UNIONS of two Peaklocs
		// convert it into an array
		uniPeakLoc = new int[tmpUniPeakLoc.size()];
		for (i = 0; i < uniPeakLoc.length; i++) {
			uniPeakLoc[i] = tmpUniPeakLoc.get(i);
		}
		return uniPeakLoc;
	}

	/**
	 * Builds a scored segment over probe indices [p1stIndex, p2ndIndex): mean, median, score and
	 * point count come from values in that range, while the coordinates run from the start of
	 * record p1stIndex to the stop of record p2ndIndex, one record further than the statistics.
	 * Example: indices 10 to 20 average values[10..19] over 10 points and stop at record 20's
	 * stop. isFiltered sets the flag and may raise the score by 1%.
	 */
	private StreamBed getBed(double[] values, int p1stIndex, int p2ndIndex, List<StreamBed> beds, int endCoordinate) {
		double mean = 0;
		double median = 0;
		StreamBed s;
		int mStartIndex = p1stIndex;
		int endIndex = p2ndIndex;
		// An end at or past values.length means "to the end of the data". The stats then run to
		// the last value, the start coordinate is the first record's stop, and the stop is endCoordinate.
		if (endIndex >= values.length) {
			mean = Functions.Mean.applyAsDouble(Arrays.stream(values, mStartIndex, values.length));
			median = Functions.Median.applyAsDouble(Arrays.stream(values, mStartIndex, values.length));
			s = new StreamBed(new BedEntry(beds.get(mStartIndex).chr, beds.get(mStartIndex).getChrIndex(), beds.get(mStartIndex).getStop(), endCoordinate));
			s.setStartAndEndIndices(mStartIndex, values.length);
			s.setLogRatio(mean);
			s.setMean((float) mean);
			s.setMedian(median);
			if(s.getMean() < 0)
				s.setDel(true);
			s.setNumPoints(values.length - mStartIndex);
			s.setScore(Functions.ADMScore.apply(Arrays.copyOfRange(values, mStartIndex, values.length), this.backboneNoise));
			s.isFiltered = isFiltered.test(s);
		} else {
			try {
				mean = Functions.Mean.applyAsDouble(Arrays.stream(values, mStartIndex, endIndex));
				median = Functions.Median.applyAsDouble(Arrays.stream(values, mStartIndex, endIndex));
				s = new StreamBed(new BedEntry(beds.get(mStartIndex).chr, beds.get(mStartIndex).getChrIndex(), beds.get(mStartIndex).getStart(), beds.get(endIndex).getStop()));
				s.setStartAndEndIndices(mStartIndex, endIndex);
				s.setLogRatio(mean);
				s.setMedian(median);
				s.setMean((float) mean);
				if(s.getMean() < 0)
					s.setDel(true);
				s.setNumPoints( endIndex-mStartIndex);
				s.setScore(Functions.ADMScore.apply(Arrays.copyOfRange(values, mStartIndex, endIndex), this.backboneNoise));
				s.isFiltered = isFiltered.test(s);
			}catch(Exception e) {
				// When evaluating the range throws, the result is a one-record segment flagged as
				// filtered, which the callers' filters then drop.
				System.out.println("start index "+mStartIndex+" endIndex" + endIndex);
				s = new StreamBed(new BedEntry(beds.get(mStartIndex).chr, beds.get(mStartIndex).getChrIndex(), beds.get(mStartIndex).getStart(), beds.get(mStartIndex).getStop()));
				s.isFiltered = true;
			}
		}
		
		return s;
	}

	/**
	 * Whole-chromosome form of the private getIntervals: the end coordinate is the last record's
	 * stop, the no-break segment also records its median, and overlap resolution differs as noted
	 * below.
	 */
	public Stream<StreamBed> getIntervals(double[] values, int[] breakpoints2, List<StreamBed> bedRecords, int chr) {
		Stream.Builder<StreamBed> sb = Stream.builder();
		Predicate<Integer> pLoc = a -> {
			if (a > 0)
				return true;
			else
				return false;
		};
		List<Integer> realBreaks = Arrays.stream(breakpoints2).boxed().filter(pLoc).sorted().collect(Collectors.toList());
		int mStartIndex = bedRecords.get(0).getStartIndex();
		// chrEnd closes segments that run to the end of the data.
		int chrEnd = bedRecords.get(bedRecords.size() - 1).getStop();
		String currentchr = "chr" + this.chr;
		if (this.chr == 17) {
			System.out.println("chr17");
		}
		if (realBreaks.isEmpty()) {
			// no break points found, entire interval is considered as one segment
			double avg = Arrays.stream(values).average().getAsDouble();
			double median = Functions.Median.applyAsDouble(Arrays.stream(values, 0, values.length));
			StreamBed s = null;
			int start = mStartIndex;
			s = new StreamBed(new BedEntry(currentchr, this.chr, mStartIndex, chrEnd));
			s.setStartAndEndIndices(mStartIndex, values.length);
			s.setLogRatio(avg);
			s.setMean((float) avg);
			s.setMedian(median);
			s.setNumPoints(values.length);
			
			double score = Functions.ADMScore.apply(values, this.backboneNoise);
			s.setScore(score);
			if (((values.length - start) > this.minPointsFilter) && (Math.abs(avg) > minHeightFilter))
				s.isFiltered = false;
			else
				s.isFiltered = true;
			if (score < this.threshold || Math.abs(s.getMean()) < Math.abs(this.backboneNoise)) {
				s.isFiltered = true;
			}
			sb.add(s);
			return sb.build();
		}
		int p1stIndex = mStartIndex;
		if (!realBreaks.get(0).equals(mStartIndex)) {
			sb.add(getBed(values, p1stIndex, realBreaks.get(0), bedRecords, chrEnd));
		}
		if (realBreaks.size() == 1) {
			sb.add(getBed(values, realBreaks.get(0), values.length - 1, bedRecords, chrEnd ));
		}
		if (realBreaks.size() > 1) {
			StreamBed s = getBed(values, realBreaks.get(0), realBreaks.get(1), bedRecords, chrEnd );
			if (!s.isFiltered)
				sb.add(s);
		}
		// end index of the last scanned region
		int prevStop = Math.max(realBreaks.get(0), 0);
		for (int i = 1; i < realBreaks.size(); i++) {

			p1stIndex = Math.max(realBreaks.get(i - 1), 0);
			int p2ndIndex = Math.min(realBreaks.get(i), values.length - 1);

			boolean doAdd = true;
			StreamBed s = getBed(values, p1stIndex, p2ndIndex, bedRecords, chrEnd );
			if (s.isFiltered) {
				StreamBed sA = getBed(values, p1stIndex - 1, p2ndIndex, bedRecords, chrEnd );
				if (sA != null && !sA.isFiltered) {
					s = sA;
					doAdd = true;
				} else {
					sA = getBed(values, p1stIndex, p2ndIndex + 1, bedRecords, chrEnd );
					if (sA != null && !sA.isFiltered) {
						s = sA;
						doAdd = true;
					} else
						doAdd = false;
				}
			}

			double prevScore = s.getScore();
			int size = 0;
			if (prevStop < p1stIndex) {
				// scan upstream for local increase of the score
				int newStart = p1stIndex;
				for (int j = p1stIndex - 1; j > prevStop; j--) {
					StreamBed tmpS = getBed(values, j, p2ndIndex, bedRecords, chrEnd );
					if (tmpS.getScore() < this.threshold) {
						newStart = j + 1;
						break;
					}
					size++;
				}
				if (newStart != p1stIndex && size != 0) {
					StreamBed tmp = getBed(values, newStart, p2ndIndex, bedRecords, chrEnd );
					if (tmp.isFiltered) {// keep the original region
						doAdd = true;
					} else if (tmp.getScore() > prevScore) {
						// take it instead of the original region
						sb.add(tmp);
						doAdd = false;
					} else { // keep both
						sb.add(tmp);
						doAdd = true;
					}
				} else {
					// conserve original region!
					doAdd = true;
				}
				prevStop = p2ndIndex;
			}
			// scan downstream
			if (i < realBreaks.size() - 1) { // check if there is any breakpoints after i.
				int newEnd = realBreaks.get(i + 1);
				size = 0;
				for (int j = p2ndIndex + 1; j < newEnd; j++) {
					StreamBed tmpS = getBed(values, p1stIndex, j, bedRecords, chrEnd );
					if (tmpS.getScore() < this.threshold) {
						newEnd = j - 1;
						break;
					}
					size++;
				}
				if (newEnd != p2ndIndex && size != 0) {
					StreamBed tmp = getBed(values, p1stIndex, newEnd, bedRecords, chrEnd );
					if (tmp.getScore() > prevScore) {
						// take it instead of the original region
						sb.add(tmp);
						doAdd = false;
					} else {
						doAdd = true;
					}
				} else {
					doAdd = true;
				}
				prevStop = p2ndIndex;
			}
			if (doAdd)
				sb.add(s);
		}

		// at the last element, break is at the end of segment
		if (bedRecords.get(realBreaks.get(realBreaks.size() - 1)).getStop() < chrEnd) {
			sb.add(getBed(values, (realBreaks.get(realBreaks.size() - 1)), values.length - 1, bedRecords, chrEnd ));
		}
		Stream.Builder<StreamBed> mSb = Stream.builder();
		List<StreamBed> list = sb.build().filter(b -> b.getScore() > this.threshold).sorted(Functions.bedComparator).collect(Collectors.toList());
		list = list.stream().filter(b -> !b.isFiltered).collect(Collectors.toList());
		if (list.isEmpty() || list.size() <= 1) {
			if (!list.isEmpty())
				mSb.add(list.get(0));
		} else {
			boolean drop = false;
			StreamBed previous = list.get(0);
			for (int i = 1; i < list.size(); i++) {

				StreamBed current = list.get(i);
				if (current.getStart() > previous.getStop()) { // no overlap
					mSb.add(previous);
					previous = current;
					drop = false;
				} else {
					boolean currentAdded = false;
					if (current.getStart() >= previous.getStart() && current.getStop() <= previous.getStop()) {
						// there is an overlap! check score values. keep the one with higher score
						if (current.getScore() == previous.getScore()) {
							previous = current;
							drop = false;
							continue;
						} else if (current.getScore() > previous.getScore()) {
							currentAdded = true;
							mSb.add(current);
						}
					}
					List<StreamBed> temp = new ArrayList<StreamBed>();
					if (previous.isDel() == current.isDel()) {
						// consider only same direction aberrations
						int s0 = Math.min(previous.getStartIndex(), current.getStartIndex());
						int s2 = Math.max(previous.getEndIndex(), current.getEndIndex());
						int s1 = Math.max(previous.getStartIndex(), current.getStartIndex());
						int s3 = Math.min(previous.getEndIndex(), current.getEndIndex());
						// Candidates are the union [s0, s2], the intersection [s1, s3] and the two
						// one-sided spans [s0, s3] and [s1, s2].
						StreamBed b0 = getBed(values, s0, s2, bedRecords, chrEnd );
						StreamBed b1 = getBed(values, s1, s3, bedRecords, chrEnd );
						StreamBed b2 = getBed(values, s0, s3, bedRecords, chrEnd );
						StreamBed b3 = getBed(values, s1, s2, bedRecords, chrEnd );
						StreamBed b4 = getBed(values, s1, s2, bedRecords, chrEnd );
						StreamBed b5 = getBed(values, s0, s3, bedRecords, chrEnd );
						// The union span is emitted at once whenever it passes, in addition to any
						// winner chosen below.
						if (!b0.isFiltered) {
							temp.add(b0);
							mSb.add(b0);
						}
						if (!b1.isFiltered)
							temp.add(b1);
						if (!b2.isFiltered)
							temp.add(b2);
						if (!b3.isFiltered)
							temp.add(b3);
						if (!b4.isFiltered)
							temp.add(b4);
						if (!b5.isFiltered)
							temp.add(b5);
					}
					int bestIndex = -1;
					double score = 0.0;
					if (!temp.isEmpty()) {
						for (int j = 0; j < temp.size(); j++) {
							double candidateScore = temp.get(j).getScore();
							if (candidateScore > score) {
								score = candidateScore;
								bestIndex = j;
							}
						}
						if (bestIndex != -1) {
							mSb.add(temp.get(bestIndex));
							// current is emitted whenever the containment check did not already
							// emit it, regardless of drop.
							if (!drop) {
								mSb.add(previous);
							}
							if (!currentAdded)
								mSb.add(current);
							previous = temp.get(bestIndex);
							drop = true;
						} else {
							if (!drop) {
								mSb.add(previous);
								previous = current;
								drop = false;
							} else {
								previous = current;
								drop = false;
							}
						}
					} else {
						if (!drop) {
							mSb.add(previous);
							previous = current;
							drop = false;
						} else {
							previous = current;
							drop = false;
						}
					}
				}
			}
			// The last list segment is always appended, even if it was emitted above.
			mSb.add(list.get(list.size() - 1));
		}
		return mSb.build();
	}

	public static void main(String[] args) {
	}

}
