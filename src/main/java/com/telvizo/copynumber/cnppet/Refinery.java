/*
 * Finds copy-number breakpoints in a run of probe log ratios and uses them to refine one region
 * bed's start, stop and score. Refine centres the ratios on the sample mean. For each wavelet
 * level it convolves them with a step filter of width 2^level, marks signed extrema, keeps those
 * past an FDR threshold and unifies them with the breaks of earlier levels. The breaks are cut
 * into candidate beds, widened to their best-scoring bounds, then filtered, pruned and merged.
 * decideBoundaries then moves the input bed's ends onto overlapping candidates that score better.
 * Refine and CollectDiploid both add to per-instance counters and log-ratio builders that persist
 * across calls.
 */
package com.telvizo.copynumber.cnppet;

import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;
import com.telvizo.math.Utils;

import gnu.trove.list.TDoubleList;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class Refinery {

	private float fdr_parameter;
	/**
	 * Lowest and highest wavelet level; level k uses a window of 2^k probes, and Refine lowers the
	 * top level until that window fits the probe count.
	 */
	private int start_level;
	private int end_level = 5;
	private int minPointsFilter;
	private double minHeightFilter;
	/**
	 * Largest coordinate gap between neighbouring probe beds that getRefinedIntervals still treats
	 * as contiguous when trimming segment ends; also the distance passed to mergeWith.
	 */
	private int mergeDistance = 1;
	/**
	 * Noise scale used as sigma for FDRThreshold and ADMScore, for the search range in
	 * getRefinedIntervals, for the isFiltered height test and for the windows in CollectDiploid.
	 */
	private double peakSigmaEstimate;
	private int numProbes = 0;
	private int numAmp = 0;
	private int numDel = 0;
	/**
	 * Log ratios of unfiltered input beds, split by call; Refine appends to them on every call, so
	 * they hold totals over all refined regions until replaced through the setters.
	 */
	DoubleStream.Builder delbuilder = DoubleStream.builder();
	DoubleStream.Builder ampBuilder = DoubleStream.builder();
	/**
	 * numDipProbes is raised by Refine for each filtered input bed and by CollectDiploid for each
	 * value outside the sex chromosomes; the two dip call counters come only from CollectDiploid.
	 */
	private int numDipProbes = 0;
	private int numDipAmp = 0;
	private int numDipDel = 0;

	public DoubleStream.Builder getDelbuilder() {
		return delbuilder;
	}

	public void setDelbuilder(DoubleStream.Builder delbuilder) {
		this.delbuilder = delbuilder;
	}

	public DoubleStream.Builder getAmpBuilder() {
		return ampBuilder;
	}

	public void setAmpBuilder(DoubleStream.Builder ampBuilder) {
		this.ampBuilder = ampBuilder;
	}

	public int getNumAmp() {
		return numAmp;
	}

	public void setNumAmp(int numAmp) {
		this.numAmp = numAmp;
	}

	public int getNumDel() {
		return numDel;
	}

	public void setNumDel(int numDel) {
		this.numDel = numDel;
	}

	public int getNumDipProbes() {
		return numDipProbes;
	}

	public void setNumDipProbes(int numDipProbes) {
		this.numDipProbes = numDipProbes;
	}

	public int getNumDipAmp() {
		return numDipAmp;
	}

	public void setNumDipAmp(int numDipAmp) {
		this.numDipAmp = numDipAmp;
	}

	public int getNumDipDel() {
		return numDipDel;
	}

	public void setNumDipDel(int numDipDel) {
		this.numDipDel = numDipDel;
	}

	public DoubleStream.Builder getDiploidLogRatioBuilder() {
		return diploidLogRatioBuilder;
	}

	public void setDiploidLogRatioBuilder(DoubleStream.Builder diploidLogRatioBuilder) {
		this.diploidLogRatioBuilder = diploidLogRatioBuilder;
	}

	private double sampleMean;
	/**
	 * logRatioBuilder gets every finite refined ratio Refine sees, across calls;
	 * diploidLogRatioBuilder gets those collected by CollectDiploid.
	 */
	private DoubleStream.Builder logRatioBuilder;
	private DoubleStream.Builder diploidLogRatioBuilder;
	/**
	 * When false, decideBoundaries returns the input bed with its bounds and score unchanged.
	 */
	boolean onlyRefineBreakpoints = true;

	/**
	 * The level range is fixed at 0 to 5 whatever the arguments, and the builders start empty.
	 */
	public Refinery(float fdr_parameter, int minPointsFilter, double minHeightFilter, double peakSigmaEstimate,
			double sampleMean, boolean onlyRefineBreakpoints) {
		this.fdr_parameter = fdr_parameter;
		this.start_level = 0;
		this.end_level = 5;
		this.minPointsFilter = minPointsFilter;
		this.minHeightFilter = minHeightFilter;
		this.peakSigmaEstimate = peakSigmaEstimate;
		this.sampleMean = sampleMean;
		this.logRatioBuilder = DoubleStream.builder();
		this.diploidLogRatioBuilder = DoubleStream.builder();
		this.onlyRefineBreakpoints = onlyRefineBreakpoints;
	}

	/**
	 * Returns inputBed, possibly with new start, stop and score; it returns inputBed unchanged
	 * when no break survives or when any exception reaches the catch. The stream is collected
	 * first so it can be read twice, once for the refined ratios and once for the beds. lb and rb
	 * index into the centred values and bound the baseline score in decideBoundaries.
	 */
	public StreamBed Refine(Stream<StreamBed> inputStream, StreamBed inputBed, int lb, int rb) {
		List<StreamBed> input = inputStream.collect(Collectors.toList());
		VanKarmanVortexStream vks = refineLogRatios(input.stream());
		Stream<StreamBed> inputBeds = input.stream();
		Stream.Builder<StreamBed> filteredBuilder = Stream.builder();
		DoubleStream.Builder logRatiosBuilder = DoubleStream.builder();
		// refine	
		DoubleConsumer dcl = (a) -> {
			// Each finite refined ratio goes both to the shared builder and to the local one that
			// feeds break detection.
			if (Double.isFinite(a)) {
				logRatioBuilder.add(a);
				logRatiosBuilder.add(a);
				numProbes++;
			}
		};
		// getBed reads val and this filtered bed list at the same index, so the two line up only
		// if both lambdas drop the same probes.
		Consumer<StreamBed> sbc = (sb) -> {
			double logRatio = sb.getCalculatedLogRatio();
			if (Double.isFinite(logRatio)) {
				filteredBuilder.add(sb);
				// Unfiltered beds are tallied as deletion or amplification by isDel; filtered ones
				// count as diploid probes instead.
				if (!sb.isFiltered) {
					if (sb.isDel()) {
						numDel++;
						delbuilder.add(logRatio);
					} else {
						numAmp++;
						ampBuilder.add(logRatio);
					}
				}

				else {
					this.numDipProbes++;
				}
			}
		};

		// The cast relies on the refinedlr loop returning a DoubleStream, as set up in
		// refineLogRatios.
		DoubleStream ds = (DoubleStream) vks.getResultsForStream("RefineRegions").get("refinedlr");
		// Beds of all chromosomes are refined in parallel, so the shared builders and counters
		// are filled by one bed at a time.
		synchronized (this) {
			ds.forEachOrdered(dcl);
			inputBeds.forEachOrdered(sbc);
		}
		Stream<StreamBed> filtered = filteredBuilder.build();

		DoubleStream lrs = logRatiosBuilder.build();

		// Values are centred on sampleMean through Functions.centralizeStream before any
		// convolution, so thresholds apply to deviations from that mean.
		double[] val = Functions.centralizeStream.apply(lrs, this.sampleMean).toArray();

		int maxBreaks = val.length;
		IntStream.Builder isb = IntStream.builder();
		// An array of -1 as long as the probe count is an empty, -1-terminated break list; Unify
		// reads only up to the first -1.
		IntStream.range(0, val.length).boxed().forEach((x) -> isb.add(-1));
		int[] initialbreaks = isb.build().toArray();
		// lower the end level until the window fits the number of probes
		int top_level = this.end_level;
		// With 20 probes, 2^5 = 32 exceeds 20, so the top level drops to 4 (window 16) and levels
		// 0 to 4 run; the loop never goes below start_level.
		while ((int) Math.pow(2.0, top_level) > maxBreaks && top_level > this.start_level) {
			top_level--;
		}
		try {
			// Each level merges its new breaks into the list built by the lower levels, so finer
			// levels are handled first.
			for (int i = this.start_level; i <= top_level; i++) {
				initialbreaks = refineBreakPoints(val, initialbreaks, i);
			}
			IntStream.Builder finalIndexBuilder = IntStream.builder();
			IntConsumer collectBreak = (index) -> {
				if (index != -1) {
					finalIndexBuilder.add(index);
				}
			};
			// Drops the -1 markers, leaving the break indices in the order Unify wrote them.
			IntStream.of(initialbreaks).forEachOrdered(collectBreak);
			// collect the break indexes
			int[] boundaries = finalIndexBuilder.build().toArray();
			// With no breaks, the final return hands back the input bed as it came in.
			if (boundaries != null && boundaries.length > 0) {
				// now combine into regions
				Stream<StreamBed> regions = getRefinedIntervals(val, boundaries, filtered.collect(Collectors.toList()),
						inputBed);

				return decideBoundaries(val, regions, inputBed,lb, rb);
			}

		} catch (Exception e) {
			return inputBed;
		}
		return inputBed;
	}



	/**
	 * Adds the log ratios of beds outside chrX and chrY, compared case-insensitively, to the
	 * diploid totals and counts how many fall in the deletion and amplification windows. inputBed,
	 * lb and rb are not read, and any exception is passed on to the caller.
	 */
	public void CollectDiploid(Stream<StreamBed> inputStream, StreamBed inputBed, int lb, int rb) {
		try {
			List<StreamBed> input = inputStream.collect(Collectors.toList());
			VanKarmanVortexStream vks = refineautosomeLogRatios(input.stream());
			DoubleConsumer dcl = (a) -> {
				if (Double.isFinite(a)) {
					diploidLogRatioBuilder.add(a);
					this.numDipProbes++;
					// With peakSigmaEstimate 0.2, the deletion window is (-1.4, -0.6), since
					// min(-0.6, -0.2) is -0.6. The amplification window below is (0.18, 0.98),
					// since min(0.18, 0.2) is 0.18. Both windows are open, and the else-if counts
					// a value at most once.
					if (a > (-1.0 - 2 * this.peakSigmaEstimate) && a < Math.min(-1.0 + 2 * this.peakSigmaEstimate, -1.0 * this.peakSigmaEstimate))

					{
						this.numDipDel++;
					}
					else if (a > Math.min(0.58 - 2 * this.peakSigmaEstimate, this.peakSigmaEstimate) && a < (0.58 + 2 * this.peakSigmaEstimate)) {
						this.numDipAmp++;

					}

				}
			};

			DoubleStream ds = (DoubleStream) vks.getResultsForStream("RefineRegions").get("refinedlr");
			ds.forEachOrdered(dcl);

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Moves inputBed's start and stop onto candidate region bounds when that raises the ADMScore
	 * of the covered values, and writes the final bounds and score into inputBed itself. The
	 * baseline to beat is the score of val from lb up to rb.
	 */
	private StreamBed decideBoundaries(double[] val, Stream<StreamBed> regions, StreamBed inputBed,int lb, int rb) {
		int L = inputBed.getStart();
		int R = inputBed.getStop();
		TIntList left = new TIntArrayList();
		TIntList right = new TIntArrayList();
		TDoubleList score = new TDoubleArrayList();
		left.add(L);
		right.add(R);
		// left, right and score work as stacks whose last entries are current; score holds one
		// running best shared by both ends.
		score.add(Functions.ADMScore.apply(Arrays.copyOfRange(val, lb, rb), this.peakSigmaEstimate));
		Predicate<StreamBed> overlapping = (bed) -> {
			return (bed.getStart() > R || bed.getStop() < L) ? false : true;
		};
		// Keeps candidates that contain the left end within [start, stop) or the right end within
		// (start, stop], sorted by Functions.bedComparator.
		List<StreamBed> overlappingCandidates = regions.filter(c -> {
			if ((L >= c.getStart() && L < c.getStop()) || R > c.getStart() && R <= c.getStop())
				return true;
			return false;
		}).sorted(Functions.bedComparator).collect(Collectors.toList());
		if (onlyRefineBreakpoints)
		{

			Consumer<StreamBed> boundariesConsumer = (candidate) -> {
				if (!candidate.isFiltered) {
					int l = candidate.getStart();
					int r = candidate.getStop();

					// A new left end is tried when the candidate starts elsewhere and stops no
					// later than the current right end. It is scored from the candidate's first
					// probe to rb and is taken only if it beats the last accepted score.
					if (l != left.get(left.size() - 1) && r <= right.get(right.size() - 1)) {
						double cur_score = Functions.ADMScore.apply(Arrays.copyOfRange(val, candidate.getStartIndex(), rb), this.peakSigmaEstimate);
						if (cur_score > score.get(score.size() - 1)) {
							left.add(l);
							score.add(cur_score);
						}
					}
					// A new right end is scored from lb to the candidate's end index. Because
					// score is shared, it must also beat a left move accepted earlier: with
					// baseline 2.0 and a left move scoring 2.5, a right move scoring 2.3 is
					// rejected. After a left move to this candidate's start, l equals the last
					// left, so the same candidate cannot also move the right end.
					if (r != right.get(right.size() - 1) && l > left.get(left.size() - 1)) {
						double cur_score = Functions.ADMScore.apply(Arrays.copyOfRange(val, lb, candidate.getEndIndex()), this.peakSigmaEstimate);
						if (cur_score > score.get(score.size() - 1)) {
							right.add(r);
							score.add(cur_score);
						}
					}
				}
			};



			overlappingCandidates.stream().forEachOrdered(boundariesConsumer);

			// inputBed is changed in place and also returned.
			inputBed.setStart(left.get(left.size() - 1));
			inputBed.setStop(right.get(right.size() - 1));
			inputBed.setScore(score.get(score.size() - 1));
		}

		return inputBed;
	}

	/**
	 * Turns the sorted break indices into candidate beds over val and widens each inner segment to
	 * its best-scoring ends. It then drops filtered and weaker overlapping beds and merges
	 * same-call overlaps in two passes. candidatestart is a probe index, while candidateend is the
	 * genomic stop of the last probe.
	 */
	private Stream<StreamBed> getRefinedIntervals(double[] val, int[] boundaries, List<StreamBed> bedlistrefined,
			StreamBed inputBed) {
		int candidatestart = bedlistrefined.get(0).getStartIndex();
		int candidateend = bedlistrefined.get(bedlistrefined.size() - 1).getStop();
		Stream.Builder<StreamBed> bd = Stream.builder();
		Predicate<Integer> select_sign = (index) -> {
			return index > 0 ? true : false;
		};
		// take only break indices greater than zero
		List<Integer> select_pos_ends = Arrays.stream(boundaries).boxed().filter(select_sign).sorted()
				.collect(Collectors.toList());

		// search range, capped at 50 probes
		int usize = Math.min(50, (int) Math.floor((this.peakSigmaEstimate / 0.025) * (this.peakSigmaEstimate / 0.025)));
		if (select_pos_ends.isEmpty()) {
			bd.add(inputBed);
			return bd.build();
		}

		// Adds a leading segment from the first probe to the first break when the two differ.
		if (select_pos_ends.get(0) != candidatestart) {
			StreamBed b0 = getBed(val, candidatestart, select_pos_ends.get(0), bedlistrefined, candidateend);
			bd.add(b0);
		}
		// With a single break, the segment from it to the last value is added here.
		if (select_pos_ends.size() == 1) {
			StreamBed b0 = getBed(val, select_pos_ends.get(0), val.length - 1, bedlistrefined, candidateend);
			bd.add(b0);
		}

		// Each pair of neighbouring breaks bounds one inner segment whose ends are searched up to
		// usize probes outward.
		for (int i = 1; i < select_pos_ends.size(); i++) {
			int leftbound = Math.max(select_pos_ends.get(i - 1) - usize, 0);
			// rightbound counts the right offsets tried and leftsize the left ones, and both
			// shrink near the ends of val. usize is 16 for an estimate of 0.1, since (0.1/0.025)^2
			// = 16, and 50 for 0.2, where 64 is capped. With breaks at 40 and 60, usize 16 and 100
			// values, offsets 0 to 15 are tried on each side.
			int rightbound = Math.min(select_pos_ends.get(i) + usize, val.length - 1)
					- select_pos_ends.get(i);
			int leftsize = select_pos_ends.get(i - 1) - leftbound;
			int left_local = select_pos_ends.get(i - 1);
			int right_local = select_pos_ends.get(i);
			// extend the right bound to the best scoring position
			DoubleStream scores = IntStream.range(0, rightbound).mapToDouble(idx -> {
				return Functions.ADMScore.apply(Arrays.stream(val, left_local, right_local + idx).toArray(),
						this.peakSigmaEstimate);
			});
			double[] score = scores.toArray();
			double maxval = IntStream.range(0, score.length).mapToDouble(index -> score[index]).max().getAsDouble();
			// The first offset reaching the maximum wins, so ties favour the shorter segment.
			int bestRightOffset = 0;
			for (int k = 0; k < score.length; ++k) {
				if (maxval == score[k]) {
					bestRightOffset = k + 0;
					break;
				}
			}
			int new_right_bound = right_local + bestRightOffset;
			int right_end = new_right_bound;
			// extend the left bound to the best scoring position
			DoubleStream leftscores = IntStream.range(0, leftsize).mapToDouble(idx -> {
				// The right end found above stays fixed here, so the left end is chosen for the
				// segment ending at new_right_bound.
				return Functions.ADMScore.apply(Arrays.stream(val, left_local - idx, new_right_bound).toArray(),
						this.peakSigmaEstimate);
			});
			double[] leftscore = leftscores.toArray();
			double leftmaxval = Arrays.stream(leftscore).max().getAsDouble();
			// As on the right, the first maximal offset wins.
			int bestLeftOffset = 0;
			for (int k = 0; k < leftscore.length; ++k) {
				if (leftmaxval == leftscore[k]) {
					bestLeftOffset = k;
					break;
				}
			}
			int new_left_bound = select_pos_ends.get(i - 1) - bestLeftOffset;
			// Moves the left end right past probes whose next neighbour lies more than
			// mergeDistance away, stopping at the right end.
			while (bedlistrefined.get(new_left_bound + 1).getStart() - bedlistrefined.get(new_left_bound).getStop() > this.mergeDistance
					&& new_left_bound < new_right_bound) {
				new_left_bound++;
			}
			// check for intervening segments
			if (new_right_bound - new_left_bound > this.minPointsFilter) {
				// Pulls the right end back over gaps larger than mergeDistance in the same way,
				// and keeps the segment only if it still spans more than minPointsFilter probes.
				while (bedlistrefined.get(right_end).getStart() - bedlistrefined.get(right_end - 1).getStop() > this.mergeDistance
						&& new_left_bound < right_end) {
					right_end--;
				}
				if (right_end - new_left_bound > this.minPointsFilter) {
					StreamBed b0 = getBed(val, new_left_bound, right_end, bedlistrefined, candidateend);

					bd.add(b0);
				}
			}
		}
		// add last segment if breaks are still left
		if (bedlistrefined.get(select_pos_ends.get(select_pos_ends.size() - 1)).getStop() < candidateend) {
			StreamBed b0 = getBed(val, select_pos_ends.get(select_pos_ends.size() - 1), val.length - 1, bedlistrefined,
					candidateend);
			bd.add(b0);
		}
		// remove overlapping regions and their breaks with less statistical support
		Stream.Builder<StreamBed> filteredStream = Stream.builder();
		BinaryOperator<StreamBed> pairwiseChecking = (bed1, bed2) -> {
			StreamBed mrg = bed1.mergeWith(bed2, this.mergeDistance);
			StreamBed m = getBed(val, mrg.getStartIndex(), mrg.getEndIndex(), bedlistrefined, candidateend);
			//check if new boundaries still pass through criteria
			if (!m.isFiltered)
				filteredStream.add(m);
			return bed2;
		};
		// Filtered beds are removed and the rest sorted by Functions.bedComparator before pruning.
		List<StreamBed> candidates = bd.build().filter(i -> {
			return (i.isFiltered) ? false : true;
		}).sorted(Functions.bedComparator).collect(Collectors.toList());

		if (candidates.size() <= 1)
			return candidates.stream();
		// Adjacent beds of opposite call are always kept. A same-call overlap keeps the earlier
		// bed only when it scores strictly higher; without an overlap it is kept. The last bed is
		// always added afterwards.
		for (int i = 1; i < candidates.size(); ++i) {
			int current_start = candidates.get(i).getStart();

			// for segments from opposite calls: don't filter by score
			if (candidates.get(i - 1).isDel() != candidates.get(i).isDel()) {

				filteredStream.add(candidates.get(i - 1));
				continue;
			}
			// take segments according to their score

			else {
				// The overlap test holds whenever the earlier bed stops after the current one
				// starts; in that case the earlier bed is kept only with a strictly higher score.
				if (candidates.get(i - 1).getStop() > current_start
						|| (current_start < candidates.get(i - 1).getStop() && current_start >= candidates.get(i - 1).getStart())) {
					if (candidates.get(i - 1).getScore() > candidates.get(i).getScore())
						filteredStream.add(candidates.get(i - 1));
				} else
					filteredStream.add(candidates.get(i - 1));
			}
		}
		filteredStream.add(candidates.get(candidates.size() - 1));
		Stream.Builder<StreamBed> finalStream = Stream.builder();
		// The pruned list is filtered and sorted again before merging.
		List<StreamBed> kept = filteredStream.build().filter(i -> {
			return (i.isFiltered) ? false : true;
		}).sorted(Functions.bedComparator).collect(Collectors.toList());

		if (kept.size() <= 1) {

			return kept.stream();
		}
		// toSkip makes the outer loop pass over the rest of a group once that group has been
		// handled: a group of 3 found at i skips i+1 and i+2 and resumes at i+3.
		int toSkip = 1;
		// merge overlapping segments of the same call type
		for (int i = 0; i < kept.size(); ++i) {
			if (toSkip > 1) {
				toSkip--;
				continue;
			}
			List<StreamBed> current_filtered_segments = new ArrayList<>();
			StreamBed current = kept.get(i);
			int lower_range = kept.get(i).getStart();
			int upper_range = kept.get(i).getStop();
			int range_ctr = i;

			// A group is the run of beds, starting with the current one, that start inside the
			// current bed's span and share its call.
			while (range_ctr < kept.size() && kept.get(range_ctr).getStart() >= lower_range && kept.get(range_ctr).getStart() < upper_range
					&& kept.get(range_ctr).isDel() == current.isDel()) {
				current_filtered_segments.add(kept.get(range_ctr));
				range_ctr++;
			}
			toSkip = current_filtered_segments.size() > 0 ? current_filtered_segments.size() : 1;
			final double currentscore = kept.get(i).getScore();
			// The merge starts from the first group member scoring strictly higher than the
			// current bed, or from the current bed itself if none does.
			StreamBed mergedCurrentStreamBed = current_filtered_segments.stream().filter(m -> {
				return m.getScore() > currentscore;
			}).findFirst().orElseGet(() -> {
				return current;
			});
			//iterated reduce
			for (StreamBed current_entry : current_filtered_segments) {

				if (current_entry.isDel() != mergedCurrentStreamBed.isDel()) {
					finalStream.add(current_entry);
					continue;
				}
				if (current_entry.equals(mergedCurrentStreamBed)) {
					finalStream.add(current_entry);
					continue;
				}

				// The merged span covers both beds' probe ranges; getBed rebuilds its mean, call
				// and score, and spans that fail isFiltered are skipped.
				int left_index = Math.min(mergedCurrentStreamBed.getStartIndex(), current_entry.getStartIndex());
				int right_index = Math.max(mergedCurrentStreamBed.getEndIndex(), current_entry.getEndIndex());

				StreamBed b0 = getBed(val, left_index, right_index, bedlistrefined, candidateend);
				b0.isFiltered = isFiltered.test(b0);
				//transmit filter criteria to refined feature
				if(b0.isFiltered)
					continue;
				// Whichever of the span and the running bed scores higher is emitted, with ties
				// going to the running bed. The span then becomes the running bed for the next
				// group member.
				if (b0.getScore() > mergedCurrentStreamBed.getScore()) {
					finalStream.add(b0);
				} else
					finalStream.add(mergedCurrentStreamBed);
				mergedCurrentStreamBed = b0;
				mergedCurrentStreamBed.mergeWith(current_entry, this.mergeDistance);
			}
		}

		// repeat the merge on the merged segments
		List<StreamBed> merged = finalStream.build().filter(i -> {
			return (i.isFiltered) ? false : true;
		}).sorted(Functions.bedComparator).collect(Collectors.toList());

		if (merged.size() <= 1)
			return merged.stream();
		//initialize filtered stream builder
		finalStream = Stream.builder();
		toSkip = 1;
		for (int i = 0; i < merged.size(); ++i) {

			if(toSkip>1) {
				toSkip--;
				continue;
			}

			List<StreamBed> current_filtered_segments = new ArrayList<>();
			StreamBed current = merged.get(i);
			int lower_range = merged.get(i).getStart();
			int upper_range = merged.get(i).getStop();
			int range_ctr = i;

			while (range_ctr < merged.size() && merged.get(range_ctr).getStart() >= lower_range && merged.get(range_ctr).getStart() < upper_range
					&& merged.get(range_ctr).isDel() == current.isDel()) {
				current_filtered_segments.add(merged.get(range_ctr));
				range_ctr++;
			}
			toSkip = current_filtered_segments.size() > 0 ? current_filtered_segments.size() : 1;
			final double currentscore = merged.get(i).getScore();
			StreamBed mergedCurrentStreamBed = current_filtered_segments.stream().filter(m -> {
				return m.getScore() > currentscore;
			}).findFirst().orElseGet(() -> {
				return current;
			});

			for (StreamBed stretch_entry : current_filtered_segments) {
				if (stretch_entry.isDel() != mergedCurrentStreamBed.isDel()) {
					finalStream.add(stretch_entry);
					continue;
				}
				if (stretch_entry.equals(mergedCurrentStreamBed)) {
					finalStream.add(stretch_entry);
					continue;
				}
				int left_index = Math.min(mergedCurrentStreamBed.getStartIndex(), stretch_entry.getStartIndex());
				int right_index = Math.max(mergedCurrentStreamBed.getEndIndex(), stretch_entry.getEndIndex());
				StreamBed b0 = getBed(val, left_index, right_index, bedlistrefined, candidateend);
				b0.isFiltered = isFiltered.test(b0);
				//transmit filter criterion to segment
				if(b0.isFiltered)
					continue;
				if (b0.getScore() > mergedCurrentStreamBed.getScore()) {
					finalStream.add(b0);

				} else
					finalStream.add(mergedCurrentStreamBed);
				mergedCurrentStreamBed = b0;
				mergedCurrentStreamBed.mergeWith(stretch_entry, this.mergeDistance);
			}
		}

		return finalStream.build();
	}

	/**
	 * Builds a bed over probes from left_index up to right_index, exclusive, in val. Its start is
	 * the stop of the probe at left_index; its end is the stop of the probe at right_index, or
	 * candidateend once right_index reaches val.length. The mean sets the log ratio and the call,
	 * with a negative mean meaning deletion, and isFiltered is applied to the result.
	 */
	private StreamBed getBed(double[] val, int left_index, int right_index, List<StreamBed> bedlistrefined, int candidateend) {
		if (right_index >= val.length) {
			double newmean_val = Functions.Mean.applyAsDouble(Arrays.stream(val, left_index, val.length));
			StreamBed bed = new StreamBed(new BedEntry(bedlistrefined.get(left_index).chr,
					bedlistrefined.get(left_index).getChrIndex(), bedlistrefined.get(left_index).getStop(), candidateend));
			bed.setStartAndEndIndices(left_index, right_index);
			bed.setLogRatio(newmean_val);
			bed.setMean((float) newmean_val);
			if (bed.getMean() < 0)
				bed.setDel(true);
			bed.numPoints = right_index - left_index;
			bed.setScore(
					Functions.ADMScore.apply(Arrays.copyOfRange(val, left_index, right_index), this.peakSigmaEstimate));
			bed.isFiltered = this.isFiltered.test(bed);
			return bed;

		}
		double newmean_val = Functions.Mean.applyAsDouble(Arrays.stream(val, left_index, right_index));
		StreamBed bed = new StreamBed(new BedEntry(bedlistrefined.get(left_index).chr,
				bedlistrefined.get(left_index).getChrIndex(), bedlistrefined.get(left_index).getStop(), bedlistrefined.get(right_index).getStop()));
		bed.setStartAndEndIndices(left_index, right_index);
		bed.setLogRatio(newmean_val);
		bed.setMean((float) newmean_val);
		if (bed.getMean() < 0)
			bed.setDel(true);
		bed.numPoints = right_index - left_index;
		bed.setScore(Functions.ADMScore.apply(Arrays.copyOfRange(val, left_index, right_index), this.peakSigmaEstimate));
		bed.isFiltered = this.isFiltered.test(bed);
		return bed;
	}

	/**
	 * Returns false, meaning the bed is kept, only when it spans more than minPointsFilter probes
	 * and its absolute mean exceeds both minHeightFilter and the absolute noise estimate. With
	 * minPointsFilter 3, minHeightFilter 0.2 and estimate 0.1, indices 10 to 15 with mean -0.3 are
	 * kept, while the same span with mean 0.15 is filtered.
	 */
	public Predicate<StreamBed> isFiltered = (StreamBed sb) -> {
		if (sb.getEndIndex() - sb.getStartIndex() > minPointsFilter && Math.abs(sb.getMean()) > minHeightFilter
				&& Math.abs(sb.getMean()) > Math.abs(this.peakSigmaEstimate))
			return false;
		else
			return true;
	};
	/**
	 * Runs one wavelet level: it convolves val with a step of 2^level probes, keeps extrema whose
	 * statistic passes the FDR cut, and merges them into breaks. An exception in these steps is
	 * printed and the breaks come back unchanged.
	 */
	private int[] refineBreakPoints(double[] val, int[] breaks, int level) throws Exception {
		try {
			double[] statistics = new double[val.length];
			int[] indices = new int[val.length];

			// Perform signal convolution
			int usize = (int) Math.pow(2.0D, level);
			try {
				statistics = Convolve(val, null, usize);
				// Identify maxima and minima locations; returns indices
				indices = Identify(statistics, val.length);
				// Determine critical values (val and stats are arrays of same size)
				IntStream.Builder critical_values = IntStream.builder();
				// Copies the extrema up to the -1 terminator.
				for (int i = 0; i < val.length && indices[i] != -1; ++i) {
					if (indices[i] != -1) {
						critical_values.add(indices[i]);
					}
				}
				DoubleStream.Builder critical_statistic_builder = DoubleStream.builder();
				int[] critical_value_indices = critical_values.build().toArray();
				for (int x : critical_value_indices) {
					critical_statistic_builder.add(statistics[x]);
				}
				// The threshold is fitted to the statistics at the extrema only, not to every
				// position.
				double critical_value = FDRThreshold(critical_statistic_builder.build().toArray(), this.fdr_parameter, this.peakSigmaEstimate);
				//scale back to level in wavelet transform
				usize = (int) Math.pow(2.0D, level - 1);

				//Filter out breaks if rawsignal does not exceed the FDR threshold
				indices = HardThreshold(statistics, indices, critical_value);
				// usize here is 2^(level-1) cast to int, which is 0 at level 0, so at that level
				// Unify drops only new breaks equal to existing ones.
				breaks = Unify(breaks, indices, usize, val.length);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return breaks;
		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Merges two ascending, -1-terminated break lists: new breaks within usize of an existing
	 * break are dropped, and all others are kept in ascending order with a closing -1. With b =
	 * [10, -1], n = [3, 9, 12, 20, -1] and usize 2, the result is [3, 10, 20, -1], because 9 and
	 * 12 fall within 8 to 12. A null or empty n returns b itself.
	 */
	public int[] Unify(int[] b, int[] n, int usize, int length) {
		if (n == null || n.length == 0) {
			return b;
		} else {
			int bpos = 0;
			int npos = 0;
			ArrayList<Integer> out = new ArrayList<Integer>();
			for (int d = 0; b[d] != -1; ++d) {
				for (; n[npos] != -1 && n[npos] <= b[d] + usize; ++npos) {
					if (n[npos] < b[d] - usize) {
						out.add(bpos, n[npos]);
						++bpos;
					}
				}
				out.add(bpos, b[d]);
				++bpos;
			}
			//we have additional breaks, add these
			while(n[npos] != -1)
			{
				out.add(bpos, n[npos]);
				++bpos;
				npos++;
			}
			out.add(bpos, -1);
			int[] intArr = new int[out.size()];
			for (int y = 0; y < intArr.length; ++y) {
				intArr[y] = out.get(y).intValue();
			}
			return intArr;
		}
	}

	/**
	 * Compacts threshold_index in place, keeping extrema whose signal magnitude is at least
	 * threshold, and writes a new -1 terminator; the array returned is the one passed in. A null
	 * or empty input gives an empty array, which Unify treats as no new breaks.
	 */
	public int[] HardThreshold(double[] signal, int[] threshold_index, double threshold) {

		if (threshold_index == null || threshold_index.length == 0) {
			return new int[0];
		} else {
			int[] H = threshold_index;
			int count = 0;
			for (int i = 0; threshold_index[i] != -1; ++i) {
				if (signal[threshold_index[i]] >= threshold || signal[threshold_index[i]] <= -threshold) {
					H[count] = threshold_index[i];
					count++;
				}
			}
			H[count] = -1;
			return H;
		}

	}

	/**
	 * Orders the coefficient magnitudes from largest down and compares Utils.dnorm of each, with
	 * mean 0 and the given sigma, against the line i/size * q. It returns the value at the last
	 * index whose density falls below the line. Fewer than two values give 0.0, which lets every
	 * extremum pass HardThreshold. With 4 values and q 0.05, the line is 0, 0.0125, 0.025 and
	 * 0.0375.
	 */
	public double FDRThreshold(double[] wavelet, double q, double sigma) throws Exception {
		int mapSize = 0;
		int size = wavelet.length;
		ArrayList<Integer> key = new ArrayList<Integer>();
		if (size < 2) {
			return 0.0D;
		} else {
			double[] key_int = new double[size];
			double[] qline = new double[size];
			double[] val = new double[size];

			for (int i = 0; i < size; ++i) {
				key_int[i] = (double) i / (double) (size);
				val[i] = -1.0D * Math.abs(wavelet[i]);
			}

			Arrays.sort(val);
			// Sorting the negated magnitudes ascending puts the largest magnitude first.
			val = Utils.scalarMultiply(val, -1.0F);
			double[] density = Utils.dnorm(val, 0.0D, sigma);

			for (int i = 0; i < key_int.length; ++i) {
				qline[i] = key_int[i] * q;
				if (density[i] < qline[i]) {
					key.add(mapSize++, Integer.valueOf(i));
				}
			}

			if (key.size() == 0) {
				// If no point falls under the line, the cut is set just above val[1].
				return val[1] + 1.0E-16D;
			} else {
				return val[key.get(key.size() - 1).intValue()];
			}
		}
	}
	/**
	 * Marks positive local maxima and negative local minima, ignoring both end points. For a
	 * plateau only the index where the rise began is kept, and only if the plateau then falls back
	 * (or, for minima, rises). The result is -1-terminated and at most length - 2 entries long,
	 * so the terminator always fits.
	 */
	public int[] Identify(double[] statistics, int length) {

		if (statistics != null && statistics.length != 0) {
			int mapSize = 0;

			int maxPlateauStart = -1;
			int minPlateauStart = -1;
			int[] index = new int[length];

			// Every test reads both neighbours, which is why the loop stops one short of each end.
			for (int i = 1; i < length - 1; ++i) {
				if (statistics[i] > 0.0D) {
					if (statistics[i] > statistics[i - 1] && statistics[i] > statistics[i + 1]) {
						index[mapSize] = i;
						++mapSize;
					} else if (statistics[i] > statistics[i - 1] && statistics[i] == statistics[i + 1]) {
						maxPlateauStart = i;
					} else if (statistics[i] == statistics[i - 1] && statistics[i] > statistics[i + 1]) {
						if (maxPlateauStart != -1) {
							index[mapSize] = maxPlateauStart;
							++mapSize;
							maxPlateauStart = -1;
						}
					} else if (statistics[i] == statistics[i - 1] && statistics[i] < statistics[i + 1]) {
						maxPlateauStart = -1;
					}
				} else if (statistics[i] < 0.0D) {
					if (statistics[i] < statistics[i - 1] && statistics[i] < statistics[i + 1]) {
						index[mapSize] = i;
						++mapSize;
					} else if (statistics[i] < statistics[i - 1] && statistics[i] == statistics[i + 1]) {
						minPlateauStart = i;
					} else if (statistics[i] == statistics[i - 1] && statistics[i] < statistics[i + 1]) {
						if (minPlateauStart != -1) {
							index[mapSize] = minPlateauStart;
							++mapSize;
							minPlateauStart = -1;
						}
					} else if (statistics[i] == statistics[i - 1] && statistics[i] > statistics[i + 1]) {
						minPlateauStart = -1;
					}
				}
			}

			// The terminator is written even when nothing was marked, so a flat input yields a
			// leading -1.
			index[mapSize] = -1;
			return index;
		} else {
			return new int[0];
		}

	}

	/**
	 * With noiseMap null, coefficient i is the sum of the next usize values minus the sum of the
	 * previous usize values, divided by sqrt(2*usize), with indices mirrored at both ends; it
	 * peaks where the level steps. A window larger than the signal returns a copy of the input.
	 */
	public double[] Convolve(double[] signal, double[] noiseMap, int usize) throws Exception {
		double[] coeffs = new double[signal.length];
		double forLeft = 0.0D;
		double forRight = 0.0D;
		double revLeft = 0.0D;
		double revRight = 0.0D;
		double forLeftN = 0.0D;
		double forRightN = 0.0D;
		int extentSNR = signal.length;
		int length = signal.length;
		int i;
		if (usize <= extentSNR) {
			// coeffs[0] is 0 because the mirrored window left of index 0 holds the same values as
			// the window to its right.
			coeffs[0] = 0.0D;
			// With a noise map, the window sums are weighted by it, and each coefficient adds the
			// weighted means of the two windows.
			if (noiseMap != null) {
				for (i = 0; i < usize; ++i) {
					forRight += noiseMap[i];
					forRightN += noiseMap[i] * noiseMap[i];
					revRight += noiseMap[i] * signal[i];
				}

				forLeft = forRight;
				forLeftN = forRightN;
				revLeft = -revRight;
			}

			int h;
			for (i = 1; i < length; ++i) {
				h = i + usize - 1;
				if (h >= extentSNR) {
					// Mirror at the right end: with 10 values, h = 10 maps to 9 and h = 11 maps to
					// 8.
					h = extentSNR - 1 - (h - extentSNR);
				}

				int j = i - usize - 1;
				if (j < 0) {
					// Mirror at the left end: j = -1 maps to 0 and j = -2 maps to 1.
					j = -j - 1;
				}

				if (noiseMap != null) {
					revLeft += signal[j] * noiseMap[j] - signal[i - 1] * noiseMap[i - 1];
					revRight += signal[h] * noiseMap[h] - signal[i - 1] * noiseMap[i - 1];
					forLeft += noiseMap[i - 1] - noiseMap[j];
					forRight += noiseMap[h] - noiseMap[i - 1];
					forLeftN += noiseMap[i - 1] * noiseMap[i - 1] - noiseMap[j] * noiseMap[j];
					forRightN += noiseMap[h] * noiseMap[h] - noiseMap[i - 1] * noiseMap[i - 1];
					coeffs[i] = (revLeft / forLeft + revRight / forRight)
							* Math.sqrt((double) (usize / 2));
				} else {
					// Running difference: signal[h] enters the right sum, signal[i-1] moves from
					// the right sum to the left one, and signal[j] leaves the left sum. For usize
					// 1 and signal [0, 0, 1, 1] the raw values are 0, 0, 1, 0, so only index 2,
					// the first probe of the step, stands out.
					coeffs[i] = coeffs[i - 1] + signal[h] + signal[j] - 2.0D * signal[i - 1];
				}
			}

			if (noiseMap == null) {
				double H = Math.sqrt((double) (2 * usize));

				for (int r = 1; r < length; ++r) {
					coeffs[r] /= H;
				}
			}

			return coeffs;
		} else {
			for (i = 0; i < signal.length; ++i) {
				coeffs[i] = signal[i];
			}

			return coeffs;
		}

	}

	/**
	 * Registers the regions so that the refinedlr result of RefineRegions maps each bed to the
	 * calculated log ratio of its Log2RatioEntry; Refine reads only that result.
	 */
	private VanKarmanVortexStream<StreamBed> refineLogRatios(Stream<StreamBed> refineRegions) {
		VanKarmanVortexStream<StreamBed> vks = new VanKarmanVortexStream<>();
		vks.AddStream("RefineRegions", refineRegions);
		vks.AddStream("Regions", refineRegions);
		// identity loop for the Regions stream
		vks.AddLoopForStream("Regions", "identity", in -> {
			return in;
		});
		vks.AddLoopForStream("RefineRegions", "refinedlr", in -> {
			return in.mapToDouble(c -> c.getLog2RatioEntry().getCalculatedLogRatio());
		});
		return vks;
	}
	/**
	 * Same as refineLogRatios, except that beds on chrX or chrY, in any letter case, are left out
	 * of refinedlr.
	 */
	private VanKarmanVortexStream<StreamBed> refineautosomeLogRatios(Stream<StreamBed> refineRegions) {
		VanKarmanVortexStream<StreamBed> vks = new VanKarmanVortexStream<>();
		vks.AddStream("RefineRegions", refineRegions);
		vks.AddStream("Regions", refineRegions);
		// identity loop for the Regions stream
		vks.AddLoopForStream("Regions", "identity", in -> {
			return in;
		});
		vks.AddLoopForStream("RefineRegions", "refinedlr", in -> {
			return in.filter(c->!(c.chr.equalsIgnoreCase("chrx")||c.chr.equalsIgnoreCase("chry"))).mapToDouble(c -> c.getLog2RatioEntry().getCalculatedLogRatio());
		});
		return vks;
	}

	public static void main(String[] args) {
	}

}
