/*
 * Segments a log-ratio signal into constant-level intervals. A step transform (the sum of the
 * samples to the right minus the sum of those to the left) is computed at widths 2^level, its
 * positive maxima and negative minima are kept when they pass a false-discovery-rate cut, and each
 * level's survivors are merged into one boundary list. The second constructor runs this on one
 * sequence and fills segments and bedSegments; callEachStream and callAGWStream run it per record
 * and store interval streams in aberrations or aberrationsAGW. Fields such as peaksForConv,
 * mergedPeaks, uniPeakLoc and peakSigmaEstimate carry state between calls, so transform, threshold
 * and unify must run in that order.
 */
package com.telvizo.copynumber.cnppet;

import com.telvizo.copynumber.cnppet.utils.Statistics;
import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.RealSegment;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;
import com.telvizo.copynumber.functional.jisp.VortexStream;
import com.telvizo.math.Utils;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import htsjdk.samtools.SAMSequenceRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class PeakSegmenter
{
    private static Logger objLogger = Logger.getLogger(PeakSegmenter.class.getName());
    /**
     * Record whose name and index label every BedEntry the second constructor builds.
     */
    private SAMSequenceRecord seq;
	/**
	 * Signal the transforms read. The second constructor keeps only finite values, so once a NaN
	 * or infinite input is dropped, indices here no longer match input positions.
	 */
	private double[] logratios;
	/**
	 * Input positions of the non-finite log ratios dropped by the second constructor; size below
	 * counts every value seen, kept or not.
	 */
	private IntStream.Builder indexBuilder;
	/**
	 * Positions, within the design stream, of entries whose calculated log ratio is not finite;
	 * designSize counts all entries seen.
	 */
	private IntStream.Builder designIndexBuilder;
	private int size;
	private int designSize;
	/**
	 * Stream over des; as a Java stream it can be traversed only once.
	 */
	private Stream<StreamBed> design;

	/**
	 * Smallest and largest levels of the multi-level scan. Level L uses a window of 2^L samples,
	 * so the defaults 0 and 5 cover widths 1 to 32.
	 */
	private int start_level = 0;
	private int end_level = 5;
	/**
	 * Boundary list carried across levels: indices in order, ended by -1 and padded with zeros to
	 * logratios.length by unify.
	 */
	private List<Integer> mergedPeaks;
	/**
	 * Transform array from the latest WaveletTransform call; levelAnalysis and levelConsumer read
	 * peak values from it.
	 */
	private double[] convolutionResult;
	/**
	 * 0-based peak indices of the latest transform. An IntStream can be consumed only once, so
	 * every method that reads it stores a fresh stream built from an array afterwards; a reader
	 * that skipped this would leave the next reader an exhausted stream.
	 */
	private IntStream peaksForConv;
	/**
	 * 1-based positions of the latest peaks, built in transformAndFindPeaks; readers subtract 1 to
	 * index convolutionResult.
	 */
	private IntStream peakLocation;
	/**
	 * Counters written by the consumer inside transformAndFindPeaks: upto counts the peaks seen,
	 * and breaking turns 0 when a -1 terminator is met.
	 */
	private int upto;
	private int breaking;
	/**
	 * Score cut. RefineIntervalsFenced scales it by |peakSigmaEstimate|, the interval builders
	 * compare ADMScore with it directly, and getTurbidBed uses a third of it.
	 */
	public float threshold = 8.0f;
	/**
	 * Count cut for masker: a design entry is marked 1 when the smaller of its sample and
	 * reference counts is below this value.
	 */
	public double NSV_TH = 20;
	/**
	 * Tolerance handed to Utils.whichnotzero when the second constructor looks for level changes
	 * in the segmented signal.
	 */
	public float segthreshold = 0.0001f;
	/**
	 * Noise scale, mostly a median absolute value divided by 0.6745, the usual factor for turning
	 * that into a normal standard deviation. It is the spread in the FDR cuts, the divisor in
	 * scores and a height floor in the filters.
	 */
	private double peakSigmaEstimate;
	/**
	 * Target false discovery rate given to getFDRThreshold and FDRThreshold; a larger value lets
	 * smaller peaks through.
	 */
	private double fdr_parameter;
	/**
	 * Constant-mean pieces from getPeaksSegments; empty until the second constructor runs its
	 * analysis.
	 */
	private ArrayList<RealSegment> segments = new ArrayList<RealSegment>();
    private VanKarmanVortexStream<StreamBed> aberrations;
    private ConcurrentHashMap<String, Stream<StreamBed>> aberrationsAGW;
    private boolean splitPQArms = true;
    /**
     * Counter shared by every smoothProvider call; nothing resets it between calls.
     */
    private int generalCounter;
    private List<StreamBed> bedSegments;
    /**
     * Probe count. In both constructors it equals logratios.length, and convolve relies on that
     * when it indexes logratios.
     */
    private int numProbes;
    /**
     * Design entries with a finite calculated log ratio. The second constructor indexes it with
     * positions into logratios, so entries and log ratios are paired by position.
     */
    private List<StreamBed> des;
    private double noiseSigmaEstimate;
    /**
     * Minimum index span and minimum absolute mean an interval needs to be kept, followed by the
     * largest genomic gap between windows that boundary trimming and mergeWith accept.
     */
    private int minPointsFilter;
    private double minHeightFilter;
    private int mergeDistance;

    public double getSampleMean()
    {
        return sampleMean;
    }

    public void setSampleMean(double sampleMean)
    {
        this.sampleMean = sampleMean;
    }

    /**
     * Baseline subtracted from each record's signal in callEachStream and callAGWStream and from
     * each window in dump. The first constructor sets it to the mean of its log ratios; otherwise
     * it stays 0 unless set.
     */
    private double sampleMean = 0;
    /**
     * Runs one level and returns the merged boundaries: transform at width 2^level, FDR cut from
     * the values at the current peaks, then a merge with the earlier list at half-width
     * 2^(level-1). Level 3, for example, transforms with width 8 and drops new peaks within 4
     * samples of an existing one. Because mergedPeaks is read and rewritten, levels must run in
     * increasing order.
     */
    public Function<Integer, Stream<Integer>> levelAnalysis = level -> {
        System.out.println("level" + level);
        transformAndFindPeaks((int) Math.pow(2, level));
        ArrayList<Double> peakValues = new ArrayList<>();
        // peakLocation holds 1-based positions, hence i - 1.
        IntConsumer addPeakValue = i -> peakValues.add(convolutionResult[i - 1]);
        peakLocation.forEachOrdered(addPeakValue);
        final double FDRvalue = getFDRThreshold(peakValues, fdr_parameter, peakSigmaEstimate);
        final int hw = (int) Math.pow(2, level - 1);
        // Copy of the boundaries from earlier levels, read by unify while it writes a new
        // mergedPeaks.
        ArrayList<Integer> uniPeakLoc = new ArrayList<>(mergedPeaks);
        return thresholdMergedPeaks(convolutionResult, uniPeakLoc, FDRvalue, hw);
    };

    /**
     * Same step as levelAnalysis without a return value, so the new boundaries exist only in
     * mergedPeaks. Any exception skips the level and leaves mergedPeaks as it was. Nothing happens
     * while peakLocation is still null.
     */
    public IntConsumer levelConsumer = level -> {
        transformAndFindPeaks((int) Math.pow(2, level));
        ArrayList<Double> peakValues = new ArrayList<>();
        IntConsumer addPeakValue = i -> peakValues.add(convolutionResult[i - 1]);
        if (peakLocation != null) {
            try {
                peakLocation.forEachOrdered(addPeakValue);
                final double FDRvalue = getFDRThreshold(peakValues, fdr_parameter, peakSigmaEstimate);
                final int hw = (int) Math.pow(2, level - 1);
                ArrayList<Integer> uniPeakLoc = new ArrayList<>(mergedPeaks);
                thresholdMergedPeaks(convolutionResult, uniPeakLoc, FDRvalue, hw);
            } catch (Exception ignore) {
            }
        }
    };

    /**
     * Adds one output value for every fourth input value, counting with the shared generalCounter.
     * A call that starts with the counter left at 2 by an earlier call therefore emits after two
     * values.
     */
    public Function<DoubleStream, DoubleStream> smoothProvider = (DoubleStream stream) -> {
        double sum = 0.0;
        DoubleStream.Builder smoothStreamBuilder = DoubleStream.builder();
        final DoubleConsumer smoothingConsumer = (double value) -> {
            if (generalCounter == 3) {
                smoothStreamBuilder.add(sum / 3.0);
                generalCounter = 0;
            } else {
                generalCounter++;
            }
        };
        stream.forEachOrdered(smoothingConsumer);
        return smoothStreamBuilder.build();
    };

    //Identify significant signal baseline points, where nsv is less than NSV_TH. Return is sig point = 1, non-sig = 0
    public Function<Stream<StreamBed>, DoubleStream.Builder> masker = bedstream -> {
        // The lower count decides: sample 12 and reference 40 with NSV_TH 20 give 12, so 1 is
        // added. The builder is returned unbuilt, and the caller must call build once.
        DoubleStream.Builder maskerStreamBuilder = DoubleStream.builder();
        final Consumer<StreamBed> markSignal = bed -> {
            if (Math.min(bed.getSampleCounts(), bed.getRefCounts()) < NSV_TH) {
                maskerStreamBuilder.add(1);
            } else {
                maskerStreamBuilder.add(0);
            }
        };
        bedstream.forEachOrdered(markSignal);
        return maskerStreamBuilder;
    };
    private int stepHalfSize;
    private int[] loc;
    private double[] convResult;
    private int[] uniPeakLoc;
    private HashMap<Object, VortexStream.Results> vanKarmanResults;

    /**
     * Used as a VortexStream loop so that the window stream is written out by dump. The value
     * returned is the local count, which stays 0.
     */
    private Function<Stream<StreamBed>, Integer> dumper = srcStream -> {
        int count = 0;
        dump(srcStream);
        return count;
    };

    /**
     * Static, so every instance shares one output path. dump appends to it and setOutputFile
     * replaces it.
     */
    private static Path tempFile;

    /**
     * Returns false, meaning keep, only when the interval spans more than minPointsFilter indices
     * and its absolute mean exceeds both minHeightFilter and |peakSigmaEstimate|. With
     * minPointsFilter 5, minHeightFilter 0.1 and sigma 0.15, indices 10 to 20 with mean -0.3 are
     * kept. The same span with mean 0.12 is filtered, because 0.12 < 0.15.
     */
    public Predicate<StreamBed> isFiltered = (bed)-> {
      boolean retVal = true;

      if((bed.getEndIndex() - bed.getStartIndex()) > minPointsFilter && Math.abs(bed.getMean()) > minHeightFilter)
      {
          if(Math.abs(bed.getMean()) > Math.abs(peakSigmaEstimate))
          {
              retVal = false;
          }
          else
          {
              retVal = true;
          }
      }
      else  retVal = true;
    return retVal;
    };


    @SuppressWarnings("WeakerAccess")
    public ConcurrentHashMap<String, Stream<StreamBed>> getAberrationsAGW()
    {
        // The values are streams, so each can be consumed only once, by whichever caller reads it
        // first.
        return aberrationsAGW;
    }

    public void setAberrationsAGW(ConcurrentHashMap<String, Stream<StreamBed>> aberrationsAGW)
    {
        this.aberrationsAGW = aberrationsAGW;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isSplitPQArms()
    {
        // Read only by getIntervals, which cuts intervals at the gap between the arms when this is
        // true.
        return splitPQArms;
    }

    public void setSplitPQArms(boolean splitPQArms)
    {
        this.splitPQArms = splitPQArms;
    }


    /**
     * A VanKarmanVortexStream with the streams, in BED format, containing the aberrations
     * @return the val
     */
    public VanKarmanVortexStream<StreamBed> getAberrations() {
        return aberrations;
    }

    public void setAberrations(VanKarmanVortexStream<StreamBed> aberrations) {
        this.aberrations = aberrations;
    }

    public List<StreamBed> getBedSegments() {
        // Intervals from the second constructor whose |mean| exceeds 0.05. Stays null when the
        // signal is empty or getPeaksIntervals throws.
        return bedSegments;
    }

    public void setBedSegments(ArrayList<StreamBed> bedSegments) {
        this.bedSegments = bedSegments;
    }

    /**
     * Get segments according to their real x,y coordinates.
     * @return the val
     */
    public ArrayList<RealSegment> getSegments() {
        return segments;
    }

    public PeakSegmenter(Stream<Double> stream, double[] logratios, double fdr_parameter,
                         int start_level, int end_level,
                         int minPointsFilter,
                         double minHeightFilter,
                         int mergeDistance)
    {

        // Full-length signal: numProbes is logratios.length, and non-finite values are not
        // filtered here.
        this.fdr_parameter = fdr_parameter;
        this.logratios = logratios;
        this.numProbes = logratios.length;
        this.start_level = start_level;
        this.end_level = end_level;
        this.minPointsFilter = minPointsFilter;
        this.minHeightFilter = minHeightFilter;
        this.mergeDistance = mergeDistance;
        try {
            // At width 1, Convolve gives (x[i] - x[i-1]) / sqrt(2) for each i ≥ 1.
            // Functions.AbsoluteMedian of that becomes peakSigmaEstimate as is, without the 0.6745
            // divisor used elsewhere.
            double[] lowScaleTransform = Convolve(logratios, null, 1);
            double noiseMADE = com.telvizo.copynumber.functional.Functions.AbsoluteMedian.applyAsDouble(DoubleStream.of(lowScaleTransform));
            peakSigmaEstimate = noiseMADE;
            sampleMean = Functions.Mean.applyAsDouble(DoubleStream.of(logratios));
            System.out.println("Mean = " + sampleMean);
            // Fallback when the first estimate is exactly zero: the width-1 WaveletTransform is
            // used instead, and its value is divided by 0.6745.
            if (peakSigmaEstimate == 0) {
                lowScaleTransform = transformAndFindPeaks(1).toArray();
                noiseMADE = com.telvizo.copynumber.functional.Functions.AbsoluteMedian.applyAsDouble(DoubleStream.of(lowScaleTransform));
                peakSigmaEstimate = noiseMADE / 0.6745;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(peakSigmaEstimate);
        // Container that callEachStream fills with one stream per record.
        aberrations = new VanKarmanVortexStream<>();
    }

    public PeakSegmenter(SAMSequenceRecord seq,
                         DoubleStream logratioStream,
                         Stream<StreamBed> designStream,
                         float fdr_parameter,
                         int minPointsFilter,
                         double minHeightFilter,
                         int mergeDistance)
    {
        aberrations = new VanKarmanVortexStream<>();
        this.seq = seq;
        this.indexBuilder = IntStream.builder();
        this.designIndexBuilder = IntStream.builder();
        DoubleStream.Builder builder = DoubleStream.builder();
        Stream.Builder<StreamBed> designBuilder = Stream.builder();
        this.size = 0;
        this.fdr_parameter = fdr_parameter;
        this.numProbes = 0;
        this.minPointsFilter = minPointsFilter;
        this.minHeightFilter = minHeightFilter;
        this.mergeDistance = mergeDistance;

        // Keeps finite values in order and records the input position of each dropped one. Input
        // [0.1, NaN, 0.3] keeps [0.1, 0.3], records position 1, and ends with size 3 and numProbes
        // 2.
        DoubleConsumer fillInFields = val -> {
            if (Double.isFinite(val)) {
                builder.add(val);
                numProbes++;
            } else
            {
                indexBuilder.add(size);
            }
            size++;
        };

        this.designSize = 0;

        // Same split for design entries, judged by their calculated log ratio.
        Consumer<StreamBed> designConsumer = bed -> {
            if (Double.isFinite(bed.getCalculatedLogRatio()))
            {
                designBuilder.add(bed);
            } else
            {
                designIndexBuilder.add(designSize);
            }
            designSize++;
        };

        this.generalCounter = 0;
        // Both streams are consumed here, so the caller cannot reuse them.
        logratioStream.forEachOrdered(fillInFields);
        designStream.forEachOrdered(designConsumer);
        this.logratios = builder.build().toArray();
        // des and logratios are filtered independently. They stay paired by position only when the
        // same inputs are non-finite in both.
        this.des = designBuilder.build().collect(Collectors.toList());
        // One 0/1 mask value per design entry, from masker.
        DoubleStream maskerStream = masker.apply(des.stream()).build();
        this.design = des.stream();
        // Everything below is skipped for an empty signal, which leaves segments empty and
        // bedSegments null.
        if ((logratios != null) && (logratios.length > 0))
        {
        int startWidth = (int) Math.pow(2, start_level);
        int endWidth = (int) Math.pow(2, end_level);
        // Only a debug message; the levels are not shortened here.
        if ((logratios.length < startWidth) || (logratios.length < endWidth)) {
			objLogger.debug("Warning:  signal is too short for the specified levels.");
        }
        final int mask_width = 2;
        final double mask_scale = 1.0 / mask_width;
        int mask_length = numProbes;
        // With width 2 and scale 0.5, each output is the mean of a mask value and its left
        // neighbour. mask_length is numProbes, so the mask must have at least that many values.
        double[] maskTransform = Pulse(maskerStream, mask_length, mask_width, mask_scale);
        final double LOWthreshold = 0.5;
        final double MEDthreshold = 0.0;
        final double HIGHthreshold = 1.0;
        int[] intervalLowLevel = new int[mask_length];
        DoubleStream.Builder subBuilder1 = DoubleStream.builder();
        DoubleStream.Builder subBuilder2 = DoubleStream.builder();
        for (int eq = 0; eq < maskTransform.length; eq++)
        {
            // An average of at least 0.5 means the sample or its left neighbour passed the count
            // test.
            if (maskTransform[eq] >= LOWthreshold) {
                intervalLowLevel[eq] = 1;
                subBuilder2.add(HIGHthreshold);
            }
            else subBuilder1.add(MEDthreshold);
        }
        double lowNoiseMADE = com.telvizo.copynumber.functional.Functions.AbsoluteMedian.applyAsDouble(subBuilder1.build());
        double medNoiseMADE = com.telvizo.copynumber.functional.Functions.AbsoluteMedian.applyAsDouble(subBuilder2.build());
        // Both estimates divide a median absolute value by 0.6745 to turn it into a normal
        // standard deviation.
        peakSigmaEstimate = lowNoiseMADE / 0.6745;
        noiseSigmaEstimate = medNoiseMADE / 0.6745;
        // Falls back to the width-1 convolve of the filtered signal when the estimate is NaN or
        // infinite.
        if (Double.isFinite(peakSigmaEstimate) == false) {
            double boundaryCNSMADE = com.telvizo.copynumber.functional.Functions.AbsoluteMedian.applyAsDouble(convolve(1));
            peakSigmaEstimate = boundaryCNSMADE / 0.6745;
        }
        IntStream.Builder terminatorBuilder = IntStream.builder();
        // This width-1 WaveletTransform estimate replaces both values above, so later steps use it
        // as peakSigmaEstimate. The call also sets convolutionResult and peaksForConv as a side
        // effect.
        final double lowLevelNoiseMADE = com.telvizo.copynumber.functional.Functions.AbsoluteMedian.applyAsDouble(transformAndFindPeaks(1));
        peakSigmaEstimate = lowLevelNoiseMADE / 0.6745;
        // Seeds mergedPeaks with only the -1 terminator, so the first level's surviving peaks all
        // enter the list unchanged.
        terminatorBuilder.add(-1);
            objLogger.debug("started multi level analysis");
        this.mergedPeaks = terminatorBuilder.build().boxed().collect(Collectors.toList());
        // Levels run in increasing order, and each merges its peaks into mergedPeaks.
        IntStream multiLevel = IntStream.rangeClosed(start_level, end_level);
        multiLevel.forEach(levelConsumer);
        List<Integer> boundaryPeaks = new ArrayList<>(mergedPeaks);
                for (int i = 0; i < boundaryPeaks.size() && (boundaryPeaks.get(i) != -1); i++) {
                    boundaryPeaks.set(i, boundaryPeaks.get(i) + 1);  // revert
        }
        int breakpoints = 0;
        // Counts adjacent entries that differ, up to the -1; the count is only logged.
        for (int i = 1; i < boundaryPeaks.size() && (boundaryPeaks.get(i) != -1); i++) {
            if (!boundaryPeaks.get(i).equals(boundaryPeaks.get(i-1))) breakpoints++;
        }
            objLogger.debug("breakpoints : " + breakpoints);
        ArrayList<Float> diffSeg = new ArrayList<>();
        ArrayList<BedEntry> condinterval = new ArrayList<BedEntry>();
        // Returns [int[] starts, int[] ends, float[] per-sample segment means] as a raw list,
        // hence the casts below.
        ArrayList extract = SegmentStEndFenced(logratios, boundaryPeaks, 0);
        float[] logratioSegment = (float[]) extract.get(2);
        // Residuals between each sample and its segment mean, used as noise statistics in
        // RefineIntervalsFenced.
        diffSeg.addAll(FindDiff(logratios, logratioSegment));
        int[] origStartSeg = (int[]) extract.get(0);
        int[] origEndSeg = (int[]) extract.get(1);
        // Change positions in the segmented signal, as returned by Utils.whichnotzero with
        // segthreshold.
        Integer[] whichNonZero = Utils.whichnotzero(Utils.diff(Utils.cint(logratioSegment, 0), 1), segthreshold);
        int[] nonZeroStart = new int[logratios.length];
        int[] nonZeroEnd = new int[logratios.length];
        int[] width = new int[logratios.length];
        float[] val = new float[logratios.length];
        // First interval: no changes give [0, 1], and one change gives a single-sample interval at
        // it. Otherwise it runs from the first change to one before the second: changes [5, 12,
        // 30] give [5, 11].
        if (whichNonZero.length == 0) {
            nonZeroEnd[0] = 1;
            nonZeroStart[0] = 0;
        } else if (whichNonZero.length == 1) {
            nonZeroEnd[0] = whichNonZero[0];
            nonZeroStart[0] = whichNonZero[0];
        } else {
            nonZeroEnd[0] = whichNonZero[1] - 1;
            nonZeroStart[0] = whichNonZero[0];
        }
        // calcMean treats its end as exclusive, so nonZeroEnd itself is not averaged.
        val[0] = calcMean(logratios, nonZeroStart[0], nonZeroEnd[0]);
        width[0] = nonZeroEnd[0] - nonZeroStart[0] + 1;
        int uncovered = 0;
        int coveredIndex = 1;
        // The results are discarded. List.get throws IndexOutOfBoundsException here when des has
        // no entry at the first interval's bounds, and the constructor fails.
        des.get(nonZeroStart[0]).getStart();
        des.get(nonZeroEnd[0]).getStop();
        // Each pass turns the interval prepared by the previous pass into a BedEntry, then
        // prepares the next interval from changes i and i + 1. It stops once i + 1 reaches the
        // number of changes or a change lies past the segment arrays.
        int numOfchange = whichNonZero.length;
        for (int i = 1; i < whichNonZero.length; i++) {
            // Only the start index is checked against des before its coordinates are read.
            if (des.size() >= uncovered && whichNonZero.length > i - 1 && width.length > i - 1 && des.size() > nonZeroStart[i - 1]) {
                int beg = des.get(nonZeroStart[i - 1]).getStart();
                int ed = des.get(nonZeroEnd[i - 1]).getStop();
                BedEntry resultEntry = new BedEntry(seq.getSequenceName(), seq.getSequenceIndex(), beg, ed);
                resultEntry.chr = seq.getSequenceName();
                resultEntry.setMean(val[i - 1]);
                // Direction uses a 1e-7 dead zone: mean 0.00000005 gives 0, and mean -0.2 gives
                // -1.
                if (resultEntry.getMean() > 0.0000001) {
                    resultEntry.dir = 1;
                } else if (resultEntry.getMean() < -0.0000001) {
                    resultEntry.dir = -1;
                } else {
                    resultEntry.dir = 0;
                }
                resultEntry.setStartIndex(nonZeroStart[i - 1]);
                resultEntry.setEndIndex(nonZeroEnd[i - 1]);
                resultEntry.setNumPoints(resultEntry.getEndIndex() - resultEntry.getStartIndex() + 1);
                resultEntry.setMean(val[i - 1]);
                // score starts equal to the mean. RefineIntervalsFenced replaces it with a
                // noise-scaled sum only while the two are still equal.
                resultEntry.score = resultEntry.getMean();
                condinterval.add(resultEntry);
                if (whichNonZero.length > i - 1 && width.length > i - 1) {
                    uncovered += width[i - 1];
                    coveredIndex += width[i - 1];
                    if (numOfchange != 0 && i + 1 < numOfchange) {
                        if (whichNonZero[i] < origStartSeg.length - 1 && whichNonZero[i] < origEndSeg.length - 1) {
                            nonZeroStart[i] = whichNonZero[i];
                            nonZeroEnd[i] = whichNonZero[i + 1];
                            if (nonZeroStart[i] == nonZeroEnd[i]) {
                                val[i] = calcMean(logratios,nonZeroStart[i], nonZeroEnd[i]);
                            } else {
                                val[i] = calcMean(logratios, nonZeroStart[i], nonZeroEnd[i]);
                                width[i] = nonZeroEnd[i] - nonZeroStart[i] + 1;
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        // Merges neighbours, rescores them and drops weak intervals; it also overwrites
        // logratioSegment with the refined means.
        ArrayList<BedEntry> refinedGoodInterval = RefineIntervalsFenced(logratios, condinterval,diffSeg, logratioSegment, 0, seq.getSequenceIndex());
        // Segments come straight from the boundary list, not from the refined intervals.
        this.segments = getPeaksSegments(boundaryPeaks);
        try
        {
            this.bedSegments = getPeaksIntervals(refinedGoodInterval);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        }

    }

    /**
     * @return the minPointsFilter
     */
    public int getMinPointsFilter()
    {
        return minPointsFilter;
    }

    /**
     * @param minPointsFilter the minPointsFilter to set
     */
    public void setMinPointsFilter(int minPointsFilter)
    {
        this.minPointsFilter = minPointsFilter;
    }

    /**
     * @return the minHeightFilter
     */
    public double getMinHeightFilter()
    {
        return minHeightFilter;
    }

    /**
     * @param minHeightFilter the minHeightFilter to set
     */
    public void setMinHeightFilter(double minHeightFilter)
    {
        this.minHeightFilter = minHeightFilter;
    }

    /**
     * @return the mergeDistance
     */
    public int getMergeDistance()
    {
        return mergeDistance;
    }

    /**
     * @param mergeDistance the mergeDistance to set
     */
    public void setMergeDistance(int mergeDistance)
    {
        this.mergeDistance = mergeDistance;
    }

    /**
     * Merges adjacent same-direction intervals. For each merged interval it writes the mean into
     * segment and logratioSegment over [start, end), and scores it as the sum of log ratios there
     * divided by peakSigmaEstimate * sqrt(numPoints). Example: a sum of 3.2 over 16 points with
     * sigma 0.1 gives 3.2 / 0.4 = 8. An empty diffSeg returns the input list untouched and
     * unmerged.
     */
    private ArrayList<BedEntry> RefineIntervalsFenced(double[] logratios, ArrayList<BedEntry> currentGoodIntervals, ArrayList<Float> diffSeg, float[] logratioSegment, int fenceStart, int chrindex) {
		ArrayList<BedEntry> goodResult = new ArrayList<>();
		if (diffSeg == null || diffSeg.size() == 0) {
			return currentGoodIntervals;
		}
		float madeDiffSeg = Utils.calcMedian(diffSeg) / 0.6745f;
		Predicate<Float> filter = m-> Float.isFinite(m);
		float noiseThreshold_stemp = (float) diffSeg.stream().filter(filter).mapToDouble(m-> (double) m).average().getAsDouble();
		ArrayList<BedEntry> mergedGoodIntervals = MergeIntervalsFenced(logratios, currentGoodIntervals, fenceStart, chrindex);
		float[] segment = new float[logratios.length];
		for (int i = 0; i < mergedGoodIntervals.size(); i++) {
			BedEntry p = mergedGoodIntervals.get(i);
			// The end is capped at length - 2 (fenceStart is 0 here), and the walks below stop
			// before it, so the last index of an interval is not summed.
			int end = Math.min(p.getEndIndex(), logratios.length + fenceStart - 2);
			int current = p.getStartIndex();
			int start = p.getStartIndex();
			int count = 0;
			// Empty or one-sample intervals get mean 0 and their range zeroed in both arrays, and
			// they are left out of the result.
			if ((p.getNumPoints() < 1) || (p.getStartIndex() == p.getEndIndex())) {
				p.setMean(0.0f);
				while (current < end) {
					segment[current] = p.getMean();
					logratioSegment[current] = p.getMean();
					current++;
				}

			} else {

				float mean = p.getMean();
				float val = 0.0f;
				float width = 0.0f;
				try {
					int pos = start;
					while ((pos < end) && (pos <= logratios.length - 1)) {
						val = (float) (val + logratios[pos]);
						width++;
						segment[pos] = p.getMean();
						logratioSegment[pos] = p.getMean();
						pos++;
					}
					val = (float) (val / (peakSigmaEstimate * (float) Math.sqrt(p.getNumPoints())));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only a score still equal to the mean is replaced, so a score already changed
				// elsewhere is kept.
				if (p.getMean() == p.score) {
					p.score = val;
				}
				// Direction from the stored mean, with a 1e-6 dead zone.
				if (mean > 0.000001) {
					p.dir = +1;
				} else if (Math.abs(mean) > 0.000001) {
					p.dir = -1;
				} else {
					p.dir = 0;
				}
				// dropped only when both the score and the mean are below the noise level
				if (Math.abs(p.score) < threshold * Math.abs(peakSigmaEstimate) &&
						Math.abs(p.getMean()) < Math.abs(peakSigmaEstimate)) {
					;
				} else {
					goodResult.add(p);
				}
			}
		}
		return goodResult;
	}

	/**
	 * Walks the intervals in order and grows a copy of each over later entries that share its
	 * non-zero direction and its chr instance (compared with ==). An entry joins when it lies
	 * within 2 indices or starts less than 200 bases after the run's stop. The merged mean is the
	 * plain average of the two means, not weighted by points: 0.4 and 0.2 give 0.3 whatever the
	 * sizes. Entries folded into a run are skipped by advancing i.
	 */
	private ArrayList<BedEntry> MergeIntervalsFenced(double[] logratios, ArrayList<BedEntry> goodInterval, int fenceStart, int chrindex) {

		ArrayList<BedEntry> merged = new ArrayList<>();
		ArrayList<BedEntry> currGood = goodInterval;
		int i;
		int maxEnd = fenceStart;
		for (BedEntry entry : currGood) {
			if (entry.getEndIndex() > maxEnd) {
				maxEnd = entry.getEndIndex();
			}
		}
		for (i = 0; i < currGood.size(); i++) {
			BedEntry entryToMerge = currGood.get(i);
			BedEntry entryMerged = new BedEntry(entryToMerge.chr, entryToMerge.getChrIndex(),
					entryToMerge.getStart(), entryToMerge.getStop());
			entryMerged.setStartIndex(entryToMerge.getStartIndex());
			entryMerged.chr = entryToMerge.chr;
			entryMerged.dir = entryToMerge.dir;
			entryMerged.setMean(entryToMerge.getMean());
			entryMerged.setEndIndex(entryToMerge.getEndIndex());
			entryMerged.setNumPoints(entryToMerge.getNumPoints());
			entryMerged.score = entryToMerge.score;
			int j = 0;
			// The last entry has no successors to merge, so it is added as is.
			if (i == currGood.size() - 1) {
				merged.add(entryMerged);
			}

			// Entries added so far are re-sorted by genomic start on each pass.
			merged = (ArrayList<BedEntry>) merged.stream().sorted((a,b) -> Integer.valueOf(a.getStart()).compareTo(Integer.valueOf(b.getStart()))).collect(Collectors.toList());

			int i2;
			for (i2 = i + 1; i2 < currGood.size(); i2++) {
				BedEntry entry2Merge = currGood.get(i2);
				if ((entry2Merge.dir == entryMerged.dir) && (entry2Merge.dir != 0) &&
						(entryMerged.chr == entry2Merge.chr) &&
						(entry2Merge.getStartIndex() - entryMerged.getEndIndex() <= 2 ||
								((entry2Merge.getStart() - entryMerged.getStop() < 200)))) {
					int idxMergeEntry1 = Math.min(entry2Merge.getStartIndex(), entryMerged.getStartIndex());
					entryMerged.setStartIndex(idxMergeEntry1);
					int idxMergeEntry2 = Math.max(entry2Merge.getEndIndex(), entryMerged.getEndIndex());
					entryMerged.setEndIndex(idxMergeEntry2);
					int stopMerge = Math.max(entry2Merge.getStop(), entryMerged.getStop());
					entryMerged.setStop(stopMerge);
					int startMerge = Math.min(entry2Merge.getStart(), entryMerged.getStart());
					entryMerged.setStart(startMerge);
					entryMerged.setMean((entryMerged.getMean() + entry2Merge.getMean()) / 2);
					int numPointsMerged = entryMerged.getNumPoints() + entry2Merge.getNumPoints();
					entryMerged.setNumPoints(numPointsMerged);
					j++;
				} else {
					// The first later entry that cannot merge and has a direction closes the run.
					// Indices are clamped to the last signal index, coordinates are reloaded from
					// des, and i skips the j entries already passed. Zero-direction entries in
					// between are passed over without merging.
					if (entry2Merge.dir != 0) {
						if (entryMerged.getStartIndex() >= logratios.length + fenceStart) {
							entryMerged.setStartIndex(logratios.length - 1 + fenceStart); // subtract fenceStart and 1 because of 1 vs. 0 index
						}
						if (entryMerged.getEndIndex() >= logratios.length + fenceStart) {
							entryMerged.setEndIndex(logratios.length - 1 + fenceStart);  // subtract fenceStart and 1 because of 1 vs. 0 index
						}
						try {

							// Coordinates come from the design entries at the merged indices. A
							// failure is printed, and the old coordinates stay.
							entryMerged.setStart(des.get(entryMerged.getStartIndex()).getStart());
							entryMerged.setStop(des.get(entryMerged.getEndIndex()).getStop());
						} catch (Exception e) {
							e.printStackTrace();
						}
						merged.add(entryMerged);
						i = i + j;
						break;
					}
					j++;
				}
			}
			// A run that reaches the end of the list is added here, and its members are skipped.
			if (i2 == currGood.size() && i < currGood.size() - 1) {
				merged.add(entryMerged);
				i = i + j;
			}

		}
		return merged;
	}

	/**
	 * Absolute residuals between signal and segment means, skipping zeros: [1.0, 2.0] against
	 * [1.0, 1.5] gives [0.5]. The test uses the float value, so differences that round to 0f are
	 * also skipped.
	 */
	private ArrayList<Float> FindDiff(double[] logratios, float[] logratioSegment) {
		ArrayList<Float> diffSeg = new ArrayList<>();
		for (int i = 0; i < logratios.length; i++) {
			if ((float) Math.abs(logratios[i] - logratioSegment[i]) > 0) {
				float diff = (float) Math.abs(logratios[i] - logratioSegment[i]);
				diffSeg.add(diff);
			}
		}
		return diffSeg;
	}

	/**
	 * threshold must run before unify, because unify reads the peaksForConv that threshold writes.
	 */
	private Stream<Integer> thresholdMergedPeaks(double[] convs, List<Integer> uniPeakLoc, double FDRthreshold, int hw) {
		threshold(convs, FDRthreshold);
		mergedPeaks = unify(uniPeakLoc, hw);
		return mergedPeaks.stream();
	}

	/**
	 * Keeps the peaks whose transform value reaches ±FDRthreshold, compacts them to the front and
	 * writes -1 after the last. Peaks [3, 7, 9] with values 0.9, 0.2 and -1.1 and threshold 0.5
	 * become [3, 9, -1]. If every peak survives, one slot is appended for the -1.
	 */
	private void threshold(double[] convs, double FDRthreshold) {
		List<Integer> peaks = peaksForConv.boxed().collect(Collectors.toList());
		int i = 0;
		int j = 0;
		// Stops at the end of the list or at an earlier -1, whichever comes first.
		while (i < peaks.size() && peaks.get(i) != -1) {
			if (convs[peaks.get(i)] >= FDRthreshold || convs[peaks.get(i)] <= -FDRthreshold) {
				peaks.set(j, peaks.get(i));
				j++;
			}
			i++;
		}
		if (j > peaks.size() - 1) {
			peaks.add(-1);
		}
		peaks.set(j, -1);
		peaksForConv = peaks.stream().mapToInt(Integer::intValue);
	}

	/**
	 * Merges the earlier boundaries loc with the new peaks; both are ordered and -1 terminated. A
	 * new peak within hw of an existing boundary is dropped in favour of that boundary, and the
	 * others are inserted in order. With loc [10, 40], new peaks [4, 12, 30, 60] and hw 4, the
	 * result is [4, 10, 30, 40, 60, -1], padded with zeros to logratios.length.
	 */
	private List<Integer> unify(List<Integer> loc, int hw) {
		int i = 0;
		int j = 0;
		int k = 0;
		List<Integer> uniPeakLoc;
		List<Integer> newPeaks = peaksForConv.boxed().collect(Collectors.toList());
		int len = logratios.length;
		uniPeakLoc = new ArrayList<>(len);
		// Pre-sized with zeros so that set(k) can write. The merged list plus its -1 must fit in
		// logratios.length slots.
		for (int front = 0; front < len; front++) uniPeakLoc.add(0);
		while (i != loc.size() && loc.get(i) != -1) {
			while (j != newPeaks.size() && newPeaks.get(j) != -1 && newPeaks.get(j) <= loc.get(i) + hw) {
				if (newPeaks.get(j) < loc.get(i) - hw) {
					uniPeakLoc.set(k, newPeaks.get(j));
					k++;
				}
				j++;
			}
			uniPeakLoc.set(k, loc.get(i));
			k++;
			i++;
		}
		while (j < newPeaks.size() && newPeaks.get(j) != -1) {
			uniPeakLoc.set(k, newPeaks.get(j));
			k++;
			j++;
		}
		uniPeakLoc.set(k, -1);
		// Rebuilt because the copy above consumed the stream.
		peaksForConv = newPeaks.stream().mapToInt(Integer::intValue);

		return uniPeakLoc;
	}

	/**
	 * Benjamini-Hochberg style cut. Absolute peak values, sorted largest first, get two-sided
	 * p-values 2(1 - pnorm(|x|, 0, noiseMADE)), and the value at 1-based rank i is compared with
	 * i/n times fdrParam. The value at the last passing rank becomes the threshold. With n 4 and
	 * fdrParam 0.1, the limits are 0.025, 0.05, 0.075 and 0.1. Fewer than two values give 0, which
	 * lets every peak through.
	 */
	private double getFDRThreshold(List<Double> x, double fdrParam, double noiseMADE) {
		int n = x.size();
		double FDRthreshold;
		if (n < 2) {
			FDRthreshold = 0;

		} else {
			List<Double> expectedValue = IntStream.range(0, n).parallel().mapToDouble(value -> (double) (value + 1) / n)
					.boxed().collect(Collectors.toList());
			List<Double> sortedAbsoluteValues = x.stream()
					.mapToDouble(d -> Math.abs(d)).sorted().boxed().collect(Collectors.toList());
			Collections.reverse(sortedAbsoluteValues);
			List<Double> pValues = IntStream.range(0, sortedAbsoluteValues.size()).parallel()
					.mapToDouble(value -> 2 * (1 - Statistics.pnorm(sortedAbsoluteValues.get(value), 0.0, noiseMADE))
							).boxed().collect(Collectors.toList());
			int len = pValues.size();
			TIntList loc = new TIntArrayList();
			for (int i = 0; i < len; i++) {
				double temp = expectedValue.get(i) * fdrParam;
				if (pValues.get(i) <= temp) {
					loc.add(i);
				}
			}

			// No rank passes, so the threshold is the largest absolute value plus 1e-16.
			if (loc.size() == 0) {
				FDRthreshold = sortedAbsoluteValues.get(0) + 0.0000000000000001;
			} else {
				int convIdx = loc.get(loc.size() - 1);
				FDRthreshold = sortedAbsoluteValues.get(convIdx);
			}
		}
		return FDRthreshold;
	}

    /**
     * Computes the transform at this width, then copies its peaks into peakLocation as 1-based
     * positions, stopping at a -1 if one is present. With no peaks the consumer never runs, and
     * peakLocation keeps its previous value. Returns the transform itself, not the peaks.
     */
    private DoubleStream transformAndFindPeaks(int pulseWidth) {
		DoubleStream transform = WaveletTransform(pulseWidth);
		int[] pks = peaksForConv.toArray();
		// toArray consumed the stream, so a fresh one is stored for threshold and unify.
		peaksForConv = IntStream.of(pks);
		Spliterator.OfInt spLocs = IntStream.of(pks).spliterator();
		int i = 0;
		upto = i;
		breaking = -1;
		IntStream.Builder peakBuilder = IntStream.builder();
		IntConsumer place = value -> {
			upto++;
			if (value != -1) {
				peakLocation = IntStream.range(0, upto).parallel().map(pos -> pks[pos] + 1);
			} else {
				breaking = 0;
				peakLocation = IntStream.range(0, upto - 1).parallel().map(pos -> pks[pos] + 1);
			}
		};
		int k = 0;
		while (spLocs.tryAdvance(place) && breaking < 0)
		{
			k++;
		}
		return transform;
	}

    /**
     * Step transform of logratios. Away from the edges, entry j is the sum of the pulseWidth
     * values from j on minus the sum of the pulseWidth values before j, divided by sqrt(2 *
     * pulseWidth), and it is built by a running update. Indices past an edge are mirrored, with N
     * = length - 1 as the right edge. For [0, 0, 0, 1, 1, 1] at width 1, only entry 3 is non-zero.
     * Peaks go to peaksForConv, and the array goes to convolutionResult.
     */
    public DoubleStream WaveletTransform(int pulseWidth) {
		int len = 0;
		int code = 0;
		double toPrecision = 0.0;
		int N = (logratios.length) - 1;
        // An empty signal gives an empty transform and leaves peaksForConv unchanged.
        if (N < 0) {
            return DoubleStream.empty();
        }
		int w1;
		double sqrt = 0.0;
		try {
			// Starts as all zeros; the loops below never update index 0 or index N, so both stay
			// 0.
			double[] transform = IntStream.rangeClosed(0, N).boxed().mapToDouble(integer -> code).toArray();

			for (int j = 1; j < N; j++) {
				len = j + pulseWidth - 1;
				if (len >= N) {
					len = N - 1 - (len - N);
				}
				w1 = j - pulseWidth - 1;
				if (w1 < 0) {
					w1 = -w1 - 1;
				}
				transform[j] = transform[j - 1] + logratios[len] + logratios[w1] - 2 * logratios[j - 1];
			}
			sqrt = Math.sqrt(2 * pulseWidth);
			for (int i = 1; i < N; i++) {
				transform[i] = transform[i] / sqrt;
			}
			convolutionResult = transform;
			int j1 = -1;
			int i1 = -1;
			IntStream.Builder loc1Builder = IntStream.builder();

				// Peaks are strict positive maxima and strict negative minima. On a flat top, the
				// plateau's first index is kept once the values fall off it. Values of exactly 0
				// are never peaks.
				for (int i = 1; i < N - 1; i++) {
					if (transform[i] > toPrecision) {
						if ((transform[i] > transform[i - 1]) && (transform[i] > transform[i + 1])) {
							loc1Builder.add(i);
						} else if ((transform[i] > transform[i - 1]) && (transform[i] == transform[i + 1])) {
							j1 = i;
						} else if ((transform[i] == transform[i - 1]) && (transform[i] > transform[i + 1])) {
							if (j1 != -1) {
								loc1Builder.add(j1);
								j1 = -1;
							} else if ((transform[i] == transform[i - 1]) && (transform[i] < transform[i + 1])) {
								j1 = -1;
							}
						}
					} else if (transform[i] < toPrecision) {
						if ((transform[i] < transform[i - 1]) && (transform[i] < transform[i + 1])) {
							loc1Builder.add(i);
						} else if ((transform[i] < transform[i - 1]) && (transform[i] == transform[i + 1])) {
							i1 = i;
						} else if ((transform[i] == transform[i - 1]) && (transform[i] < transform[i + 1])) {
							if (i1 != -1) {
								loc1Builder.add(i1);
								i1 = -1;
							} else if ((transform[i] == transform[i - 1]) && (transform[i] > transform[i + 1])) {
								i1 = -1;
							}
						}
					}
				}
			peaksForConv = loc1Builder.build();

			return DoubleStream.of(transform);
		}
		catch (Exception e) {
			peaksForConv = IntStream.empty();
			return DoubleStream.empty();
		}
	}


    public static void main(String[] args)
    {
    }

    /**
     * Turns 1-based boundaries into constant-mean RealSegments with end points (startIndex, mean)
     * and (endIndex, mean), using 0-based inclusive indices. Example: 10 samples and peaks [4,-1]
     * give starts [1,4] and ends [3,10], that is, segments 0..2 and 3..9. boundaryPeaks must
     * contain -1.
     */
    private ArrayList<RealSegment> getPeaksSegments(List<Integer> boundaryPeaks)
    {
        ArrayList<RealSegment> peakSegments;
        double[] originalSignal = logratios;
        TIntList start_pos = new TIntArrayList();
        boundaryPeaks.forEach(e -> start_pos.add(e));
        // The first segment starts at 1 (1-based); each boundary then starts the next segment.
        start_pos.insert(0, 1);
        TIntList end_pos = new TIntArrayList();
        boundaryPeaks.forEach(e -> end_pos.add(e));
        int head;
        // Each segment ends one before the next boundary. The -1 slot then becomes the signal
        // length, so the last segment runs to the end. Without a -1, head reaches the size and set
        // throws.
        for (head = 0; (head < end_pos.size()) && (end_pos.get(head) >= 0); head++)
        {
            end_pos.set(head, end_pos.get(head) - 1);
        }
        end_pos.set(head, -1);
        end_pos.set(head, originalSignal.length);

        peakSegments = new ArrayList<>(originalSignal.length);

        head = 0;
        while ((head < start_pos.size()) && (start_pos.get(head) >= 0))
        {

            // Back to 0-based, inclusive at both ends.
            int startpoint = start_pos.get(head) - 1;
            int endpoint = end_pos.get(head) - 1;
            double total = 0;
            for (int j = startpoint; j <= endpoint; j++)
            {
                total += originalSignal[j];
            }
            double segMean = total / (endpoint - startpoint + 1);
            RealSegment segInfo = new RealSegment(new double[]{startpoint, segMean}, new double[]{endpoint, segMean});
            peakSegments.add(segInfo);
            head++;
        }

        return peakSegments;
    }

    /**
     * Mean of the finite values in [start, min(end, data.length)); the count starts at 1 and is
     * reduced by 1 at the end. [1, 2, NaN, 4] from 0 to 4 gives 7 / 3. An empty range returns
     * data[start], or data[0] when start is 1 or the array has one element. If that read is out of
     * bounds, the exception is printed and 0 is returned, as 0 is also returned for a NaN or
     * infinite mean.
     */
    public float calcMean(double[] data, int start, int end)
    {
        try
        {
            float sum = 0.0f;
            int i = 1;
            int min = Math.min(data.length, end);
            if ((start == min) && ((start != 1) && (data.length != 1))) {
                return (float) data[start];
            }
            if (start == min)
            {
                return (float) data[0];
            }
            for (int j = start; j < min; j++)
            {
                if ((Double.isNaN(data[j]) == false) && (Double.isInfinite(data[j]) == false))
                {
                    sum += data[j];
                    i++;
                }
            }
            float mean = sum / (i - 1);
            if (Float.isNaN(mean) || Float.isInfinite(mean))
            {
                mean = 0;
            }
            return mean;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return (float) 0.0;
        }
    }

    /**
     * Cuts the signal at the positive boundaries in boundaryPeaks (0 and -1 are dropped, the rest
     * sorted). Returns start indices, end indices and a per-sample array where each cut piece
     * holds its mean. Length 10 with boundaries [4, 7] gives starts [1, 4, 7] and ends [3, 7, 9].
     * Samples 4 to 6 take the mean of 4..6, samples 7 and 8 that of 7..8, and samples 0 to 3 and 9
     * keep their own values.
     */
    public ArrayList SegmentStEndFenced(double[] logratios, List<Integer> boundaryPeaks, int fenceStart)
    {
        Predicate<Integer> filter = n -> {
            if (n > 0)
            {
                return true;
            }
            return false;
        };
        List<Integer> prunedLoc = boundaryPeaks.stream().filter(filter).sorted().collect(Collectors.toList());
        int coveredIndex = 0;
        ArrayList segmentData = new ArrayList<int[]>();
        ArrayList<Integer> start_pos = new ArrayList<Integer>();
        ArrayList<Integer> end_pos = new ArrayList<Integer>();
        ArrayList<Float> means = new ArrayList<Float>();
        int[] start_posArr = new int[logratios.length];
        int[] end_posArr = new int[logratios.length];
        double[] candidateSegment = logratios.clone();
        for (int i = 0; i < candidateSegment.length; i++)
        {
            means.add((float) logratios[i]);
        }
        // No boundaries: one pair per adjacent sample, (i, i + 1), and the signal is returned
        // unsmoothed.
        if ((prunedLoc == null) || (prunedLoc.size() == 0))
        {
            for (int i = 0; i < start_posArr.length - 1; i++)
            {
                start_posArr[i] = i + coveredIndex;
                end_posArr[i + 1] = i + coveredIndex + 1;
                start_pos.add(i + coveredIndex);
                end_pos.add(i + coveredIndex + 1);
            }
        } else
        {
            int[] start_pos1 = new int[prunedLoc.size() + 1];
            int[] end_pos1 = new int[prunedLoc.size() + 1];
            start_pos1[0] = 1 + coveredIndex;
            end_pos1[0] = coveredIndex + prunedLoc.get(0) - 1;
            start_pos.add(1 + coveredIndex);
            end_pos.add(coveredIndex + prunedLoc.get(0) - 1);
            for (int i = 1; i < start_pos1.length; i++)
            {
                start_pos1[i] = prunedLoc.get(i - 1) + coveredIndex;
                start_pos.add(start_pos1[i]);
                if (i < prunedLoc.size())
                {
                    end_pos1[i] = prunedLoc.get(i) + coveredIndex;
                    end_pos.add(end_pos1[i]);
                } else {
                    end_pos1[i] = logratios.length - 1 + coveredIndex;
                    end_pos.add(end_pos1[i]);
                }
                float avg = 0;
                // A piece whose start equals its end gets no mean, and its loop below writes
                // nothing.
                if (start_pos1[i] != end_pos1[i])
                {
                    avg = calcMean(logratios, start_pos1[i] - coveredIndex, end_pos1[i] - coveredIndex);
                }
                for (int j = start_pos1[i] - coveredIndex; j < end_pos1[i] - coveredIndex; j++)
                {
                    candidateSegment[j] = avg;
                    means.set(j, avg);
                }
            }
        }
        int maxEnd = 0;
        if (!end_pos.isEmpty())
        {
            maxEnd = end_pos.get(end_pos.size() - 1);
        }
        // Adds a closing piece when the last end falls short of the final index. Its mean fills
        // the per-sample array from index end_pos.size() - 1 onward.
        if (maxEnd < logratios.length - 1 + coveredIndex)
        {
            int last = end_pos.get(end_pos.size() - 1);
            start_pos.add(last);
            end_pos.add(logratios.length - 1 + coveredIndex);
            Float avg = calcMean(logratios, last - coveredIndex, logratios.length);
            for (int i = end_pos.size() - 1; i < logratios.length; i++)
            {
                means.set(i, avg);
            }
        }
        int[] start1 = new int[start_pos.size()];
        int[] end1 = new int[end_pos.size()];
        float[] logratioSegment = new float[means.size()];
        for (int i = 0; i < start1.length; i++)
        {
            start1[i] = start_pos.get(i);
            end1[i] = end_pos.get(i);
        }
        for (int i = 0; i < logratioSegment.length; i++)
        {
            logratioSegment[i] = means.get(i);
        }
        segmentData.add(start1);
        segmentData.add(end1);
        segmentData.add(logratioSegment);
        return segmentData;
    }

    /**
     * Keeps intervals whose |mean| is above 0.05, as StreamBeds with their log ratio set to that
     * mean: -0.06 is kept and -0.04 is dropped.
     */
    private List<StreamBed> getPeaksIntervals(List<BedEntry> refinedGoodInterval) throws Exception
    {
        Stream.Builder<StreamBed> builder = Stream.builder();
        refinedGoodInterval.forEach( entry ->
        {

            if (Math.abs(entry.getMean()) > 0.05)
            {
                StreamBed sBed = new StreamBed(entry);
                sBed.setLogRatio(entry.getMean());
                builder.add(sBed);
            }
        });



        return builder.build().collect(Collectors.toList());
    }

    /**
     * Same step transform as the unweighted Convolve, over the field logratios with numProbes as
     * the length. A span wider than the signal returns an unchanged copy: span 5 over 3 probes
     * gives the 3 values back.
     */
    public DoubleStream convolve(int span)
    {
        double nWa = 0.0;
        double nWb = 0.0;
        double nW2a = 0.0;
        double nW2b = 0.0;
        double nV0a = 0.0;
        double nV0b = 0.0;
        int numProbes = this.numProbes;
        double[] sig = new double[ numProbes ];


        if (span > numProbes) {
            for (int i = 0; i < numProbes; i++) {
                sig[i] = logratios[i];
            }

            return DoubleStream.of(sig);
        }
        sig[0] = 0.0;

        for (int i = 1; i < numProbes; i++)
        {
            int len = (i + span) - 1;
            if (len >= numProbes)
            {
                len = (numProbes - 1) - (len - numProbes);
            }
            int w1 = (i - span) - 1;
            if (w1 < 0)
            {
                w1 = -w1 - 1;
            }
            sig[i] = sig[i - 1] + logratios[len] + logratios[w1] - 2.0d * logratios[i - 1];
        }
        double root = Math.sqrt(2 * span);
        for (int i = 1; i < numProbes; i++) {
            sig[i] = sig[i] / root;
        }

        return DoubleStream.of(sig);
    }

    /**
     * Running window sum of width m scaled by s, with mirrored edges; only the first n values are
     * used. For m 2 and s 0.5, each output is the mean of a value and its left neighbour, and
     * out[0] is the first value itself: [1, 0, 0, 1] gives [1, 0.5, 0, 0.5]. n 0 gives an empty
     * array, and when m exceeds n the input is padded with zeros.
     */
    public double[] Pulse(DoubleStream signal, int n, int m, double s)
    {
        double[] values = signal.toArray();
        double[] out;
        int i, j;
        if (n == 0)
            return new double[0];

        out = new double[ n ];

        if (m > n)
        {

            double[] temp = new double[ m ];
            for (i = 0; i < n; i++)
                temp[i] = values[i];
            Arrays.fill(temp, n, m, 0.0);
            values = temp;
        }

        out[0] = 0.0;
        // Seeds out[0] from the mirrored window around index 0: the first (m + 1) / 2 values plus
        // the first m / 2 values again.
        for (j = 0; j < ((m + 1) / 2); j++)
            out[0] += values[j];
        for (j = 0; j < (m / 2); j++)
            out[0] = out[0] + values[j];
        out[0] = out[0] * s;

        int k = 1;
        // Fills k = 1 to n - 1, because i runs from m / 2 to n + m / 2 - 2.
        for (i = (m / 2); i < (n + (m / 2) - 1); i++)
        {
            // Index leaving the window. Negative values are mirrored: -1 maps to 0 and -2 to 1.
            int tm = i - m;
            if (tm < 0)
            {
                tm = -tm - 1;
            }
            int tj = i;
            if (tj >= n)
            {
                tj = (n - 1) - (tj - n);
            }
            out[k] = out[k - 1] + ((values[tj] - values[tm]) * s);
            k++;
        }
        return out;
    }

    /**
     * For each record, centres its signal on sampleMean and runs the multi-level peak search up to
     * the largest level that fits. It then writes the record's windows through dump, builds
     * refined intervals with getAberrantIntervals and stores them in aberrations. A failure is
     * printed and the record is left out, while the other records still run.
     */
    public void callEachStream(VanKarmanVortexStream<StreamBed> mb, List<ChromosomeArmSequenceRecord> sequencerecords) throws Exception
    {
        Stream.Builder<ChromosomeArmSequenceRecord> builder = Stream.builder();
        Consumer<ChromosomeArmSequenceRecord> loopLevels = sequencerecord ->
        {
            try
            {
                Stream<StreamBed> bedStream = (Stream<StreamBed>) mb.getResultsForStream(sequencerecord).get("getStream");
                VortexStream sp = new VortexStream(bedStream);
                // These keys are read back below: "signal" as a DoubleStream, and "justfordump" as
                // the bed stream.
                sp.loop("signal", com.telvizo.copynumber.functional.Functions.logRatioSupplier);
                sp.loop("justfordump", com.telvizo.copynumber.functional.Functions.streamBedProvider);
                VortexStream.Results iresults = sp.getResults();
                
                DoubleStream signal = (DoubleStream) iresults.get("signal");
                // A failure inside this block or while reading the streams drops the record and is
                // printed.
                try
                {
                    DoubleStream centralized = com.telvizo.copynumber.functional.Functions.centralizeStream.apply(signal, sampleMean);
                    double[] log2ratios = centralized.toArray();
                    int listlength = log2ratios.length;
                    // The result is discarded; only the width-2^level calls in the loop below
                    // produce the peaks.
                    Convolve(log2ratios, null, 1);
                    stepHalfSize = 1;
                    IntStream.Builder terminatorBuilder = IntStream.builder();
                    Consumer<Integer> fillup = idx -> terminatorBuilder.add(-1);
                    // One -1 per sample, so the first Unify sees an empty list and returns just
                    // that level's thresholded peaks, in order.
                    IntStream.range(0, log2ratios.length).boxed().forEach(fillup);
                    uniPeakLoc = terminatorBuilder.build().toArray();

                    // Adjust the max level to not be greater than the number of wavelet steps.
                    int mylevel = end_level;
                    int step = (int) Math.pow(2, mylevel);
                    // Lowers the top level until 2^level fits the record: 20 probes with end_level
                    // 5 give 4. Only this record uses the lowered level.
                    while ((step > listlength) && (mylevel > start_level))
                    {
                        step = (int) Math.pow(2, --mylevel);
                    }

                    Consumer<Integer> loopProvider = level ->
                            {
                                // Fresh arrays for each level; Identify below replaces loc in any
                                // case.
                                convResult = new double[listlength];
                                loc = new int[listlength];

                                // The transform width is 2^level, while the merge half-width below
                                // is 2^(level - 1): level 2 uses width 4 and drops peaks within 2
                                // samples of an existing one.
                                stepHalfSize = (int) Math.pow(2, level);
                                try
                                {
                                    convResult = Convolve(log2ratios, null, stepHalfSize);

                                    // Identify returns the peaks first, then -1, then zeros up to
                                    // listlength.
                                    loc = Identify(convResult, listlength);
                                    IntStream.Builder peakBuilder = IntStream.builder();
                                    IntConsumer populateArr = idx -> {
                                        if ((loc[idx] != -1))
                                        {
                                            peakBuilder.add(loc[idx] + 1);
                                        }
                                    };
                                    IntStream.range(0, listlength).forEachOrdered(populateArr);

                                    DoubleStream.Builder builder2 = DoubleStream.builder();
                                    int[] boxes = peakBuilder.build().toArray();
                                    IntConsumer buildBoxes = idx -> builder2.add(convResult[idx]);
                                    Arrays.stream(boxes).forEachOrdered(buildBoxes);
                                    // FDR cut over the transform values gathered in builder2, with
                                    // peakSigmaEstimate as the noise scale.
                                    final double FDRthreshold = FDRThreshold(builder2.build().toArray(), fdr_parameter, peakSigmaEstimate);

                                    final int hw2 = (int) Math.pow(2, level - 1);
                                    // HardThreshold compacts loc in place and returns the same
                                    // array, so afterwards loc holds only the surviving peaks.
                                    int[] thresholdedPeaks = HardThreshold(convResult, loc, FDRthreshold);
                                    uniPeakLoc = Unify(uniPeakLoc, thresholdedPeaks, hw2, log2ratios.length);
                                }
                                catch (Exception e)
                                {
                                    // A failing level is printed and skipped, and uniPeakLoc keeps
                                    // the boundaries merged so far.
                                    e.printStackTrace();
                                }
                            }
                            ;
                    IntStream multiLevel = IntStream.rangeClosed(start_level, mylevel);
                    multiLevel.boxed().forEachOrdered(loopProvider);

                    IntStream.Builder builder2 = IntStream.builder();
                    IntConsumer popMergedPeaks = r -> {
                        if (r != -1)
                        {
                            builder2.add(r);
                        }
                    };
                    // Only the -1 entries are dropped, so a record whose levels all failed ends
                    // with no peaks.
                    Arrays.stream(uniPeakLoc).forEachOrdered(popMergedPeaks);
                    int[] mypeaks = builder2.build().toArray();
                    if ((mypeaks != null) && (mypeaks.length > 0))
                    {
                        builder.add(sequencerecord);
                    }
                    // "justfordump" is read again through a second VortexStream: "windows"
                    // supplies the beds for building intervals, and the dumper loop writes them to
                    // the output file.
                    bedStream = (Stream<StreamBed>) iresults.get("justfordump");
                    VortexStream pp = new VortexStream(bedStream);
                    pp.loop("windows", com.telvizo.copynumber.functional.Functions.streamBedProvider);
                    pp.loop("justfordump", dumper);
                    Stream<StreamBed> windowStream = (Stream<StreamBed>) pp.getResults().get("windows");
                    // The peaks are Identify indices merged across levels; getAberrantIntervals
                    // drops any that are not above 0.
                    Stream<StreamBed> aberrantBedStream = getAberrantIntervals(log2ratios, mypeaks, windowStream, sequencerecord);

                    // The intervals are stored under this record in aberrations.
                    this.aberrations.AddStream(sequencerecord, aberrantBedStream );
                    System.out.println(sequencerecord.getSequenceName() + " " + mypeaks.length);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        };

        try
        {
            sequencerecords.forEach(loopLevels);
        }
        catch (Exception e)
        {
            // Anything that escapes the per-record handlers reaches the caller.
            throw e;
        }
    }

    //=============================================================
    public void callAGWStream(VanKarmanVortexStream<StreamBed> mb, List<String> sequencerecords) throws Exception
    {
        // Replaces any earlier map. Any failure for a record is printed, and that record gets no
        // entry.
        aberrationsAGW = new ConcurrentHashMap<>();
        Stream.Builder<String> builder = Stream.builder();
        Consumer<String> loopLevels = sequencerecord ->
        {
            // Contig index for the output intervals, derived from the record name by
            // Utils.ChrAsInt.
            int asInt = Utils.ChrAsInt(sequencerecord);
            try
            {

                Stream<StreamBed> bedStream = (Stream<StreamBed>) mb.getResultsForStream(sequencerecord).get("getStream");
                VortexStream sp = new VortexStream(bedStream);
                sp.loop("signal", com.telvizo.copynumber.functional.Functions.logRatioSupplier);
                sp.loop("justfordump", com.telvizo.copynumber.functional.Functions.streamBedProvider);
                VortexStream.Results iresults = sp.getResults();

                DoubleStream signal = (DoubleStream) iresults.get("signal");
                try
                {
                    // From here on the steps match callEachStream; only the interval builder and
                    // the target map differ.
                    DoubleStream centralized = com.telvizo.copynumber.functional.Functions.centralizeStream.apply(signal, sampleMean);
                    double[] log2ratios = centralized.toArray();
                    int listlength = log2ratios.length;
                    Convolve(log2ratios, null, 1);
                    stepHalfSize = 1;
                    IntStream.Builder terminatorBuilder = IntStream.builder();
                    Consumer<Integer> fillup = idx -> terminatorBuilder.add(-1);
                    IntStream.range(0, log2ratios.length).boxed().forEach(fillup);
                    uniPeakLoc = terminatorBuilder.build().toArray();

                    // Adjust the max level to not be greater than the number of wavelet steps.
                    int mylevel = end_level;
                    int step = (int) Math.pow(2, mylevel);
                    while ((step > listlength) && (mylevel > start_level))
                    {
                        step = (int) Math.pow(2, --mylevel);
                    }

                    Consumer<Integer> loopProvider = level ->
                            {
                                convResult = new double[listlength];
                                loc = new int[listlength];

                                stepHalfSize = (int) Math.pow(2, level);
                                try
                                {
                                    convResult = Convolve(log2ratios, null, stepHalfSize);

                                    loc = Identify(convResult, listlength);
                                    IntStream.Builder peakBuilder = IntStream.builder();
                                    IntConsumer populateArr = idx -> {
                                        if ((loc[idx] != -1))
                                        {
                                            peakBuilder.add(loc[idx] + 1);
                                }
                                    };
                                    IntStream.range(0, listlength).forEachOrdered(populateArr);

                                    DoubleStream.Builder builder2 = DoubleStream.builder();
                                    int[] boxes = peakBuilder.build().toArray();
                                    IntConsumer buildBoxes = idx -> builder2.add(convResult[idx]);
                                    Arrays.stream(boxes).forEachOrdered(buildBoxes);
                                    final double FDRthreshold = FDRThreshold(builder2.build().toArray(), fdr_parameter, peakSigmaEstimate);

                                    final int hw2 = (int) Math.pow(2, level - 1);
                                    int[] thresholdedPeaks = HardThreshold(convResult, loc, FDRthreshold);
                                    uniPeakLoc = Unify(uniPeakLoc, thresholdedPeaks, hw2, log2ratios.length);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            ;
                    IntStream multiLevel = IntStream.rangeClosed(start_level, mylevel);
                    multiLevel.boxed().forEachOrdered(loopProvider);

                    IntStream.Builder builder2 = IntStream.builder();
                    IntConsumer popMergedPeaks = r -> {
                        if (r != -1)
                        {
                            builder2.add(r);
                        }
                    };
                    Arrays.stream(uniPeakLoc).forEachOrdered(popMergedPeaks);
                    int[] mypeaks = builder2.build().toArray();
                    if ((mypeaks != null) && (mypeaks.length > 0))
                    {
                        builder.add(sequencerecord);
                    }
                    bedStream = (Stream<StreamBed>) iresults.get("justfordump");
                    VortexStream pp = new VortexStream(bedStream);
                    pp.loop("windows", com.telvizo.copynumber.functional.Functions.streamBedProvider);
                    pp.loop("justfordump", dumper);
                    Stream<StreamBed> windowStream = (Stream<StreamBed>) pp.getResults().get("windows");
                    Stream<StreamBed> aberrantBedStream = getAGWIntervals(log2ratios, mypeaks, windowStream, sequencerecord,asInt);

                    // put replaces any earlier entry for the same name.
                    this.aberrationsAGW.put( sequencerecord, aberrantBedStream );
                    System.out.println(sequencerecord + " " + mypeaks.length);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        };

        try
        {
            sequencerecords.forEach(loopLevels);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    //=============================================================

    private Stream<StreamBed> getAberrantIntervals(double[] signal, int[] uniPeakLoc, Stream<StreamBed> windowStream, ChromosomeArmSequenceRecord rec)
    {
        // Builds candidate intervals between the sorted positive peaks. Each inner pair is refined
        // by moving its end right and its start left within searchRadius to maximise ADMScore, and
        // then trimmed across gaps wider than mergeDistance. Overlaps are then collapsed in three
        // passes: overlapping neighbours of the same type keep the higher score, and nested groups
        // are replaced by their best union. Filtered intervals are dropped after each pass.
        Stream.Builder<StreamBed> resultbuilder = Stream.builder();
        Predicate<Integer> filter = n -> {
            if (n > 0)
            {
                return true;
            }
            return false;
        };
        List<Integer> loc = Arrays.stream(uniPeakLoc).boxed().filter(filter).sorted()
                .collect(Collectors.toList());
        // Window i in bedList is paired with signal index i, and the same indices are used for
        // both.
        List<StreamBed> bedList = windowStream.collect(Collectors.toList());

        // The result is discarded; this call throws IndexOutOfBoundsException for an empty window
        // list.
        bedList.get(0).getStart();
        int startPos = bedList.get(0).getStartIndex();
        int stop = bedList.get(bedList.size() - 1).getStop();
        int contigindex = rec.getSequenceIndex();
        String contig = rec.getSequenceName();
        // Search radius for boundary refinement: the square of peakSigmaEstimate/0.025, capped at
        // 50. A value of 0.1 gives 16; 0.2 gives 64, which is capped to 50. Below 0.025 it is 0,
        // and the boundaries stay at the peaks.
        int searchRadius = Math.min(50,(int) Math.floor(peakSigmaEstimate/(.025)*(peakSigmaEstimate/(.025))));

        // get mean and score for whole chrom
        if (loc.isEmpty())
        {
            // No peaks: one interval over the whole record. It is kept only if it is long and high
            // enough, scores at least threshold, and has |mean| of at least |peakSigmaEstimate|.
            double meanchrom = Arrays.stream(signal).average().getAsDouble();
            int chromEnd = signal.length;
            int intervalStart = startPos;
            StreamBed entryChrom = new StreamBed(new BedEntry(contig, contigindex, startPos, stop));
            entryChrom.setStartIndex(startPos);
            // The end index is the signal length, exclusive, while the start is the first window's
            // startIndex.
            entryChrom.setEndIndex(signal.length);
            entryChrom.setLogRatio(meanchrom);
            entryChrom.setMean((float) meanchrom);
            entryChrom.setNumPoints(signal.length);
            double score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(signal, peakSigmaEstimate);
            entryChrom.setScore(score);
            if ((chromEnd - intervalStart > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
            {
                entryChrom.isFiltered = false;
            }
            else
            {
                entryChrom.isFiltered = true;
            }
            if ((score < (threshold)) || (Math.abs(entryChrom.getMean()) < Math.abs(peakSigmaEstimate)))
            {
                entryChrom.isFiltered = true;
            }
            resultbuilder.add(entryChrom);
            return resultbuilder.build();
        }

        int intervalStart = startPos;
        // from start of chromosome to first entry
        if (loc.get(0) != startPos)
        {
            // The piece before the first peak is added even when filtered; notFiltered removes it
            // later.
            StreamBed entry = getBed(signal, intervalStart, loc.get(0), bedList, stop);
            resultbuilder.add(entry);

        }
        // single peak on whole chromosome
        if (loc.size() == 1)
        {
            // A single peak also gets the piece from it to the last index.
            resultbuilder.add(getBed(signal, loc.get(0), signal.length - 1, bedList, stop));
        }

        // multiple peaks on whole chromosome
        if (loc.size() > 1)
        {
            // With several peaks, the first pair is added only if it passes the filter; the pairs
            // in the loop below go through boundary refinement.
            StreamBed entry = getBed(signal, loc.get(0), loc.get(1), bedList, stop);
            if( entry.isFiltered == false){
                resultbuilder.add(entry);
            }
        }
        for (int i = 1; i < loc.size(); i++)
        {

            // Worked case: searchRadius 16, peaks 100 and 140, and 500 samples give 16 candidate
            // ends, 140..155, and 16 candidate starts, 100 down to 85. A radius of 0 gives no
            // candidates, so g and h stay 0.
            int indexC2start = Math.max(loc.get(i - 1) - searchRadius, 0);
            int indexC2End = Math.min(loc.get(i)  + searchRadius, signal.length - 1) - loc.get(i);
            int indexC1end = loc.get(i - 1) - indexC2start;

            int i1 = loc.get(i - 1);
            int i2 = loc.get(i);
            // Scores signal[i1, i2 + j) for each end shift j. The first maximum wins, so ties keep
            // the smallest shift.
            IntToDoubleFunction c2F = j -> (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.stream(signal, i1, i2 + j).toArray(), peakSigmaEstimate);
            double[] c2 = IntStream.range(0, indexC2End).mapToDouble(c2F).toArray();
            double maxC2 = Arrays.stream(c2).max().orElse(0);
            int g = 0;
            for (int ig = 0; ig < c2.length; ig++)
            {
                if (maxC2 == c2[ig])
                {
                    g = ig;
                    break;
                }
            }
            int indexC2E = loc.get(i) + g;
            int endC2 = indexC2E;

                // With the end fixed, the start is pulled left by up to min(searchRadius, previous
                // peak) samples. Ties again keep the smallest shift.
                IntToDoubleFunction c1F = j -> {return (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.stream(signal, i1 - j, indexC2E).toArray(), peakSigmaEstimate);};
                double[] c1 = IntStream.range(0, indexC1end).mapToDouble(c1F).toArray();
                double maxC1 = Arrays.stream(c1).max().orElse(0);
                int h = 0;
                for (int ih = 0; ih < c1.length; ih++)
                {
                    if (maxC1 == c1[ih])
                    {
                        h = ih;
                        break;
                    }
                }
                // The final start is the earlier peak minus the best shift h.
                int startC2 = loc.get(i - 1) - h;

                // move the boundaries past gaps wider than mergeDistance
                while( (bedList.get(startC2+1).getStart() - bedList.get(startC2).getStop() > mergeDistance) && startC2 < indexC2E) startC2++;
                // Kept only if more than minPointsFilter indices remain; the end is then also
                // pulled left across wide gaps. With mergeDistance 1000, a window ending at 5000
                // followed by one starting at 8000 leaves a 3000 gap, so the boundary moves past
                // it.
                if (indexC2E - startC2 > minPointsFilter)
                {
                    while((bedList.get(endC2).getStart() - bedList.get(endC2-1).getStop() > mergeDistance && startC2 < endC2)) endC2--;

                    if (endC2 - startC2 > minPointsFilter)
                    {
                        resultbuilder.add(getBed(signal, startC2, endC2, bedList, stop));
                    }
                    }

            }

        // from last peak to end of chromosome
        if (bedList.get(loc.get(loc.size() - 1)).getStop() < stop)
        {
            resultbuilder.add(getBed(signal, loc.get(loc.size() - 1), signal.length - 1, bedList, stop));
        }
        // next stream builder to pick largest of overlapping or close intervals
        Stream.Builder<StreamBed> builder2 = Stream.builder();
        BinaryOperator<StreamBed> filter2 = (prior, next) -> {
            StreamBed merged = prior.mergeWith(next, mergeDistance);
            merged = getBed(
                    signal,
                    merged.getStartIndex(),
                    merged.getEndIndex(),
                    bedList,
                    stop);
            if (merged.isFiltered == false) builder2.add(merged);
            return next;
        };

        Predicate<StreamBed> notFiltered = x -> x.isFiltered == false;
        // First pass: filtered intervals are removed, and the rest are sorted with
        // Functions.bedComparator.
        List<StreamBed> prunedBedList = resultbuilder.build().filter(notFiltered).sorted(Functions.bedComparator).collect(Collectors.toList());
        if (prunedBedList.size() <= 1)
            return prunedBedList.stream();
        // prunedBedList[i-1] goes to builder2 unless it overlaps the next one of the same type and
        // does not score higher. The last interval is always added.
        for (int i = 1; i < prunedBedList.size(); i++)
        {
            // do not merge deletions with amplifications
            int startTest = prunedBedList.get(i).getStart();
            // A deletion next to an amplification: the earlier interval is kept as is.
            if( prunedBedList.get(i-1).isDel() != prunedBedList.get(i).isDel())
            {
                builder2.add(prunedBedList.get(i-1));
            }
            else if(
                    (prunedBedList.get(i-1).getStop() > startTest ||
                            (startTest < prunedBedList.get(i-1).getStop() && startTest >= prunedBedList.get(i-1).getStart()))
            )
            {
                // Overlap of the same type: the earlier interval survives only with a strictly
                // higher score. Scores 10 and 12 drop the first interval, while 12 and 10 keep it.
                if(prunedBedList.get(i-1).getScore() > prunedBedList.get(i).getScore()){

                    builder2.add(prunedBedList.get(i-1));
                }
            }
            else
            {
                builder2.add(prunedBedList.get(i-1));
            }
        }
        builder2.add(prunedBedList.get(prunedBedList.size() - 1));
        Stream.Builder<StreamBed> builder3 = Stream.builder();
        prunedBedList = builder2.build().filter(notFiltered).sorted(Functions.bedComparator).collect(Collectors.toList());
        if (prunedBedList.size() <= 1)
            return prunedBedList.stream();
        // After a group of s intervals is handled, the next s - 1 indices are skipped: a group of
        // 3 found at index 4 skips 5 and 6 and resumes at 7.
        int maxlookAhead = 1;
        for (int ij = 0; ij < prunedBedList.size(); ij++)
    {
        if (maxlookAhead > 1)
        {
            maxlookAhead--;
            continue;
        } else
        {
            maxlookAhead =1;

        }
        List<StreamBed> merged = new ArrayList();
        StreamBed firstBed = prunedBedList.get(ij);
        int start = prunedBedList.get(ij).getStart();
        int end = prunedBedList.get(ij).getStop();
        // The group is the run of intervals from ij that start inside [start, stop) of the first
        // one and share its deletion flag. If the first interval's start equals its stop, the
        // group is empty and nothing from it is added.
        for (int jc = ij; jc < prunedBedList.size(); jc++)
        {
            int startc = prunedBedList.get(jc).getStart();
            if( startc < start || startc >= end  || prunedBedList.get(jc).isDel() != firstBed.isDel()  ) break;
            merged.add(prunedBedList.get(jc));
        }
        maxlookAhead = Math.max(merged.size(), 1);
        double score = prunedBedList.get(ij).getScore();
        Predicate<StreamBed> scoresHigher = x -> x.getScore() > score ;
        // Anchor: the first group member that scores above the first interval, or the first
        // interval itself.
        StreamBed prevBed = merged.stream().filter(scoresHigher).findFirst().orElseGet(() -> firstBed) ;
        for(StreamBed bed : merged ) {
            if( bed.isDel() != prevBed.isDel()){
                builder3.add( bed );  // do not collapse deletions and amplifications
            }
            else if( bed.equals(prevBed) ){
                builder3.add(bed);
            }
            else {


                // Other members are replaced by their union with the anchor, rebuilt over the
                // signal by getBed. A filtered union is skipped. Otherwise the better-scoring of
                // union and anchor is added, and the union becomes the new anchor.
                StreamBed union = getBed(
                        signal,
                        Math.min(prevBed.getStartIndex(), bed.getStartIndex()),
                        Math.max(prevBed.getEndIndex(), bed.getEndIndex()),
                        bedList,
                        stop);
                union.isFiltered = isFiltered.test(union);
                if (union.isFiltered) continue;
                if (union.getScore() > prevBed.getScore())
                    builder3.add(union);
                else builder3.add(prevBed);


                prevBed = union;
                prevBed.mergeWith(bed, mergeDistance);
            }
        }
    }
        // Second collapse pass, identical to the first, run over the first pass's output.
        prunedBedList = builder3.build().filter(notFiltered).sorted(Functions.bedComparator).collect(Collectors.toList());
        if (prunedBedList.size() <= 1)
            return prunedBedList.stream();
        maxlookAhead = 1;
        builder3 = Stream.builder();
        for (int ij = 0; ij < prunedBedList.size(); ij++)
        {
            if (maxlookAhead > 1)
            {
                maxlookAhead--;
                continue;
            } else
            {
                maxlookAhead=1;
            }
            List<StreamBed> merged=  new ArrayList();
            StreamBed firstBed = prunedBedList.get(ij);
            int start = prunedBedList.get(ij).getStart();
            int end = prunedBedList.get(ij).getStop();
            for (int jc = ij; jc < prunedBedList.size(); jc++)
            {
                int startc = prunedBedList.get(jc).getStart();
                if( startc < start || startc >= end || prunedBedList.get(jc).isDel() != firstBed.isDel() ) break;
                merged.add(prunedBedList.get(jc));
            }
            maxlookAhead = Math.max(merged.size(), 1);
            double score = prunedBedList.get(ij).getScore();
            Predicate<StreamBed> scoresHigher = x -> x.getScore() > score ;
            StreamBed prevBed = merged.stream().filter(scoresHigher).findFirst().orElseGet(() -> firstBed) ;
            for(StreamBed bed : merged ) {
                if( bed.isDel() != prevBed.isDel()){
                    builder3.add( bed );  // do not collapse deletions and amplifications
                }
                else if( bed.equals(prevBed) ){
                    builder3.add(bed);
                }
                else {


                    StreamBed union = getBed(
                            signal,
                            Math.min(prevBed.getStartIndex(), bed.getStartIndex()),
                            Math.max(prevBed.getEndIndex(), bed.getEndIndex()),
                            bedList,
                            stop);
                    union.isFiltered = isFiltered.test(union);
                    if (union.isFiltered) continue;
                    if (union.getScore() > prevBed.getScore())
                        builder3.add(union);
                    else builder3.add(prevBed);

                    prevBed = union;
                    prevBed.mergeWith(bed, mergeDistance);
                }
            }
        }
        return builder3.build();
    }

    /**
     * Cuts the record at every positive peak, with no boundary search, and passes the pieces in
     * order to getTurbidBed. With no peaks it returns one whole-record interval under the same
     * keep rule as getAberrantIntervals.
     */
    private Stream<StreamBed> getAllIntervals(double[] signal, int[] uniPeakLoc, Stream<StreamBed> windowStream, ChromosomeArmSequenceRecord rec)
    {
        System.out.println(rec.getSequenceName());
        Stream.Builder<StreamBed> resultbuilder = Stream.builder();
        Predicate<Integer> filter = n -> {
            if (n > 0)
            {
                return true;
            }
            return false;
        };
        List<Integer> loc = Arrays.stream(uniPeakLoc).boxed().filter(filter).sorted()
                .collect(Collectors.toList());
        List<StreamBed> bedList = windowStream.collect(Collectors.toList());

        bedList.get(0).getStart();
        int startPos = bedList.get(0).getStartIndex();
        int stop = bedList.get(bedList.size() - 1).getStop();
        int contigindex = rec.getSequenceIndex();
        String contig = rec.getSequenceName();

        // get mean and score for whole chrom
        if (loc.isEmpty())
        {
            double meanchrom = Arrays.stream(signal).average().getAsDouble();
            int chromEnd = signal.length;
            int intervalStart = startPos;
            StreamBed entryChrom = new StreamBed(new BedEntry(contig, contigindex, startPos, stop));
            entryChrom.setStartIndex(startPos);
            entryChrom.setEndIndex(signal.length);
            entryChrom.setLogRatio(meanchrom);
            entryChrom.setMean((float) meanchrom);
            entryChrom.setNumPoints(signal.length);
            double score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(signal, peakSigmaEstimate);
            entryChrom.setScore(score);
            if ((chromEnd - intervalStart > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
            {
                entryChrom.isFiltered = false;
            }
            else
            {
                entryChrom.isFiltered = true;
            }
            if ((score < (threshold + 0.0)) || (Math.abs(entryChrom.getMean()) < Math.abs(peakSigmaEstimate)))
            {
                entryChrom.isFiltered = true;
            }
            resultbuilder.add(entryChrom);
            return resultbuilder.build();
        }

        // Only a printed warning; processing continues with indices shared between signal and
        // windows.
        if (bedList.size() != signal.length)
        {
            System.out.println("hmmm...Missing  entry or  signal");
        }
        int intervalStart = startPos;
        // from start of chromosome to first entry
        if (loc.get(0) != startPos)
        {
            StreamBed entry = getBed(signal, intervalStart, loc.get(0), bedList, stop);
            resultbuilder.add(entry);
        }
        // single peak on whole chromosome
        if (loc.size() == 1)
        {
            resultbuilder.add(getBed(signal, loc.get(0), signal.length - 1, bedList, stop));
        }

        // multiple peaks on whole chromosome
        for (int i = 1; i < loc.size(); i++)
        {
            resultbuilder.add(getBed(signal, loc.get(i - 1), loc.get(i), bedList, stop));
        }

        // from last peak to end of chromosome
        if (bedList.get(loc.get(loc.size() - 1)).getStop() < stop)
        {
            resultbuilder.add(getBed(signal, loc.get(loc.size() - 1), signal.length - 1, bedList, stop));
        }

        return getTurbidBed(resultbuilder.build(), signal, bedList, stop);
    }

    /**
     * Pairwise pass over consecutive intervals using Stream.reduce. Each prior interval is
     * emitted. If its score is at least threshold / 3, four boundary moves against the next
     * interval are tried: 0 extends prior's end, 1 extends next's start left, 2 shortens prior's
     * end, and 3 raises prior's start. A move counts only if its best ADMScore beats the score of
     * the interval it changes. The highest positive move wins, with ties going to the lower case
     * number, and the output is sorted with Functions.bedComparator.
     */
    private Stream<StreamBed> getTurbidBed(Stream<StreamBed> interval, double[] signal, List<StreamBed> bedList, int stop)
    {
        Stream.Builder<StreamBed> resultbuilder = Stream.builder();
        interval.reduce((prior, next) -> {
            resultbuilder.add(prior);
            int pstart = prior.getStartIndex();
            int pend = prior.getEndIndex();
            double pscore = prior.getScore();
            // A weak prior is emitted unchanged and next is passed on; with threshold 8 the cut is
            // about 2.67.
            if (pscore < (threshold/3)) return prior;
            int nstart = next.getStartIndex();
            int nend = next.getEndIndex();
            double nscore = next.getScore();
            // rule out removal of small probe sets
            prior.isFiltered = isFiltered.test(prior);
            next.isFiltered = isFiltered.test(next);
            double[] score = new double[4];
            int[] bnd = new int[4];
            int maxS = bedList.size() - 1;


            // Bounds for prior [20, 50) and a next interval starting at 60, in a long list:
            // poverlap 10, newPend 60, nstartHardBound 50, grace 25, pstartNewBound 45.
            int poverlap = Math.max(pend, nstart) - pend;
            int newPend = Math.min(pend + poverlap, maxS);
            int nstartHardBound = Math.max(nstart - (Math.max(nstart - Math.min(pend, nstart), 0)), 0);
            int grace = Math.max(pend - Math.max(pend - Math.min(pend, pstart + 5), 0), 0);
            int pstartNewBound = Math.min(pstart + Math.max(pend - Math.min(pend, pstart + 5), 0), maxS);

            // A filtered next lets prior extend to next's end, and a filtered prior lets next
            // reach back to prior's start.
            if (next.isFiltered)
            {
                newPend = nend; // we will cut or do nothing
                if (nstart > pend)
                {
                    nstartHardBound = pend;
                }
                else nstartHardBound = 0;
            }
            if (prior.isFiltered)
            {
                nstartHardBound = pstart;
            }

            IntToDoubleFunction cutpend = bnd2 -> {
                double[] interval2 = Arrays.stream(signal, pstart, pend + bnd2).toArray();
                return (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(interval2, peakSigmaEstimate);
            };

            IntToDoubleFunction cutnstart = bnd2 -> {
                double[] interval2 = Arrays.stream(signal, nstart - bnd2, nend).toArray();
                return (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(interval2, peakSigmaEstimate);
            };

            IntToDoubleFunction collapseend = bnd2 -> {
                double[] interval2 = Arrays.stream(signal, pstart, pend - bnd2).toArray();
                return (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(interval2, peakSigmaEstimate);
            };

            IntToDoubleFunction collapsestart = bnd2 -> {
                double[] interval2 = Arrays.stream(signal, pstart + bnd2, pend).toArray();
                return (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(interval2, peakSigmaEstimate);
            };


            // Each of the four searches scores every offset in its range. The first offset
            // reaching the maximum is kept in bnd, and -1 marks a move that did not beat the
            // original score.
            if (newPend - pend > 0)
            {
                double[] candidateScores = IntStream.range(0, newPend - pend).parallel().mapToDouble(cutpend).toArray();
                score[0] = Arrays.stream(candidateScores).max().getAsDouble();
                if (score[0] > pscore)
                {
                    bnd[0] = IntStream.range(0, newPend - pend).filter(j -> candidateScores[j] == score[0]).findFirst().getAsInt();
                }
                else {
                    score[0] = -1;
                    bnd[0] = -1;
                }
            }
            else {
                score[0] = -1;
                bnd[0] = -1;
            }
            if (nstart - nstartHardBound > 0)
            {
                double[] candidateScores = IntStream.range(0, nstart - nstartHardBound).parallel().mapToDouble(cutnstart).toArray();
                score[1] = Arrays.stream(candidateScores).max().getAsDouble();
                if (score[1] > nscore)
                {
                    bnd[1] = IntStream.range(0, nstart - nstartHardBound).filter(j -> candidateScores[j] == score[1]).findFirst().getAsInt();
                }
                else {
                    score[1] = -1;
                    bnd[1] = -1;
                }
            }
            else {
                score[1] = -1;
                bnd[1] = -1;
            }

            if (pend - grace > 0)
            {
                double[] candidateScores = IntStream.range(0, pend - grace).parallel().mapToDouble(collapseend).toArray();
                score[2] = Arrays.stream(candidateScores).max().getAsDouble();
                if (score[2] > pscore)
                {
                    bnd[2] = IntStream.range(0, pend - grace).filter(j -> candidateScores[j] == score[2]).findFirst().getAsInt();
                }
                else {
                    score[2] = -1;
                    bnd[2] = -1;
                }
            }
            else {
                score[2] = -1;
                bnd[2] = -1;
            }

            if (pstartNewBound - nstart > 0)
            {
                double[] candidateScores = IntStream.range(0, pstartNewBound - nstart).parallel().mapToDouble(collapsestart).toArray();
                score[3] = Arrays.stream(candidateScores).max().getAsDouble();
                if (score[3] > pscore)
                {
                    bnd[3] = IntStream.range(0, pstartNewBound - nstart).filter(j -> candidateScores[j] == score[3]).findFirst().getAsInt();
                }
                else {
                    score[3] = -1;
                    bnd[3] = -1;
                }
            }
            else {
                score[3] = -1;
                bnd[3] = -1;
            }
            double bestScore = Arrays.stream(score).max().getAsDouble();
            StreamBed temp = prior;
            if (bestScore > 0)
            {
                int winner = IntStream.range(0, 4).filter(j -> score[j] == bestScore).findFirst().getAsInt();

                // The replacement bounds come from newPend for case 0, grace for case 2 and
                // pstartNewBound for case 3, rather than from the offsets in bnd. Case 1 rebuilds
                // next from nstartHardBound with getBed and adds prior again ahead of it.
                switch (winner)
                {
                    case 0:
                        temp = new StreamBed(new BedEntry( prior.chr, prior.getChrIndex(), prior.getStart(), bedList.get(newPend).getStop()));
                        temp.setStartIndex(pstart);
                        temp.setEndIndex(newPend);
                        temp.score = bestScore;
                        temp.setMean((float) com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, temp.getStartIndex(), newPend)));
                        if(temp.getMean() < 0){
                            temp.setDel(true);
                        }
                        temp.setLogRatio(temp.getMean());
                        temp.isFiltered = isFiltered.test(temp);
                        resultbuilder.add(temp);
                        break;
                    case 1:
                        // combine next with part of prior
                        temp = getBed( signal, nstartHardBound, nend, bedList, stop);
                        temp.score = bestScore;
                        resultbuilder.add(prior);
                        resultbuilder.add(temp);
                        break;
                    case 2:
                        temp = new StreamBed(new BedEntry(prior.chr, prior.getChrIndex(), prior.getStart(), bedList.get(grace).getStop()));
                        temp.setStartIndex(pstart);
                        temp.setEndIndex(grace);
                        temp.score = bestScore;
                        temp.setMean((float) com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, temp.getStartIndex(), temp.getEndIndex())));
                        if(temp.getMean() < 0){
                            temp.setDel(true);
                        }
                        temp.setLogRatio(temp.getMean());
                        temp.isFiltered = isFiltered.test(temp);
                        resultbuilder.add(temp);
                        break;
                    case 3:
                        temp = new StreamBed(new BedEntry(prior.chr, prior.getChrIndex(), bedList.get(pstartNewBound).getStart(), prior.getStop()));
                        temp.setStartIndex(pstartNewBound);
                        temp.setEndIndex(pend);
                        temp.score = bestScore;
                        temp.setLogRatio(temp.getMean());
                        temp.setMean((float) com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, temp.getStartIndex(), temp.getEndIndex())));
                        if(temp.getMean() < 0){
                            temp.setDel(true);
                        }
                        temp.isFiltered = isFiltered.test(temp);
                        resultbuilder.add(temp);
                        break;
                    default:
                        break;
                }

            }
            else
            {
                resultbuilder.add(prior);
            }
            return next;
        });
        return resultbuilder.build().sorted(Functions.bedComparator);
    }

    private StreamBed getBed(double[] signal, int intervalStart, int intervalEnd, List<StreamBed> bedList, int stop)
    {
        // Interval over signal indices [intervalStart, intervalEnd), with its mean, deletion flag (mean
        // < 0), point count, score and filter state. An end at or past the signal length averages
        // to the end of the signal and uses stop as the genomic end.
        if(intervalEnd >= signal.length){
            // Arrays.copyOfRange pads with 0.0 past the signal's end. For an end beyond the
            // length, the score therefore covers those zeros, while the mean stops at the last
            // sample.
            double meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, intervalStart, signal.length));
            StreamBed entry = new StreamBed(new BedEntry(bedList.get(intervalStart).chr, bedList.get(intervalStart).getChrIndex(), bedList.get(intervalStart).getStop(), stop));
            entry.setStartIndex(intervalStart);
            entry.setEndIndex(intervalEnd);
            entry.setLogRatio(meanchrom);
            entry.setMean((float) meanchrom);
            if(entry.getMean() < 0){
                entry.setDel(true);
            }
            entry.setNumPoints(intervalEnd - intervalStart);
            entry.setScore((double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, intervalStart, intervalEnd), peakSigmaEstimate));
            entry.isFiltered = isFiltered.test(entry);
            return entry;
        }
        double meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, intervalStart, intervalEnd));
        // The genomic start is the stop of the window at intervalStart, and the end is the stop of
        // the window at intervalEnd: windows 10 and 20 with stops 1100 and 2100 give 1100 to 2100.
        StreamBed entry = new StreamBed(new BedEntry(bedList.get(intervalStart).chr, bedList.get(intervalStart).getChrIndex(), bedList.get(intervalStart).getStop(), bedList.get(intervalEnd).getStop()));
        entry.setStartIndex(intervalStart);
        entry.setEndIndex(intervalEnd);
        entry.setLogRatio(meanchrom);
        entry.setMean((float) meanchrom);
        if(entry.getMean() < 0){
            entry.setDel(true);
        }
        entry.setNumPoints(intervalEnd - intervalStart);
        entry.setScore((double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, intervalStart, intervalEnd), peakSigmaEstimate));
        entry.isFiltered = isFiltered.test(entry);
        return entry;
    }

    /**
     * Cuts the record at each positive peak. When splitPQArms is set and both arm regions are
     * found, an interval that would span the gap between the arms is cut in two. One piece ends at
     * the last p-side window and the other starts at the first q-side window, which leaves the
     * windows between uncovered. Every piece is filtered with the rule used for whole records in
     * getAberrantIntervals.
     */
    private Stream<StreamBed> getIntervals(double[] signal, int[] uniPeakLoc, Stream<StreamBed> windowStream, ChromosomeArmSequenceRecord rec)
    {
        List<StreamBed> result = new ArrayList<>();
        Predicate<Integer> filter = n -> {
            if (n > 0)
            {
                return true;
            }
            return false;
        };
        List<Integer> loc = Arrays.stream(uniPeakLoc).boxed().filter(filter).sorted()
                .collect(Collectors.toList());
        List<StreamBed> bedList = windowStream.collect(Collectors.toList());

        bedList.get(0).getStart();
        int startPos = bedList.get(0).getStartIndex();
        int stop = bedList.get(bedList.size() - 1).getStop();
        int contigindex = rec.getSequenceIndex();
        String contig = rec.getSequenceName();

        // Arm regions come from the record's splits: p-side windows lie strictly between split[0]
        // and split[1], and q-side windows strictly between split[1] and split[2].
        int[] split = rec.getSplits();
        Predicate<StreamBed> pTel = x -> x.getStart() > split[0] && x.getStop() < split[1];
        Predicate<StreamBed> qTel = x -> x.getStart() > split[1] && x.getStop() < split[2];
        StreamBed pTelAll = null;
        StreamBed qTelAll = null;
        try
        {
            // Last p-side window and first q-side window. If either is missing, get throws, the
            // exception is ignored, and no split is made.
            pTelAll = bedList.stream().filter(pTel).reduce((a, b) -> b).get();
            qTelAll = bedList.stream().filter(qTel).findFirst().get();
        }
        catch (Exception e)
        {

        }


        // get mean and score for whole chrom
        if (loc.isEmpty())
        {
            // split the chromosome at the arms when both arm regions are present
            if (splitPQArms && pTelAll != null && qTelAll != null)
            {

                // p-arm piece from startPos to the last p-side window's index, end exclusive.
                int chromEnd = pTelAll.getEndIndex();
                int intervalStart = startPos;
                double meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, startPos, chromEnd));
                double score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, intervalStart, chromEnd), peakSigmaEstimate);
                StreamBed entryPTel = new StreamBed(new BedEntry(contig, contigindex, startPos, pTelAll.getStop()));
                entryPTel.setStartIndex(intervalStart);
                entryPTel.setEndIndex(chromEnd);
                entryPTel.setLogRatio(meanchrom);
                entryPTel.setMean((float) meanchrom);
                entryPTel.setNumPoints(chromEnd - intervalStart);
                entryPTel.setScore(score);
                if ((chromEnd - intervalStart > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
                {
                    entryPTel.isFiltered = false;
                }
                else
                {
                    entryPTel.isFiltered = true;
                }
                if ((score < (threshold + 0.0)) || (Math.abs(entryPTel.getMean()) < Math.abs(peakSigmaEstimate)))
                {
                    entryPTel.isFiltered = true;
                }
                result.add(entryPTel);
                // q-arm piece from the first q-side window to the end of the signal.
                chromEnd = signal.length;
                intervalStart = qTelAll.getStartIndex();
                meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, qTelAll.getStartIndex(), signal.length));
                score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, intervalStart, chromEnd), peakSigmaEstimate);
                StreamBed entryQTel = new StreamBed(new BedEntry(contig, contigindex, qTelAll.getStart(), stop));
                entryQTel.setStartIndex(intervalStart);
                entryQTel.setEndIndex(chromEnd);
                entryQTel.setLogRatio(meanchrom);
                entryQTel.setMean((float) meanchrom);
                entryQTel.setNumPoints(chromEnd - intervalStart);
                entryQTel.setScore(score);
                if ((chromEnd - intervalStart > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
                {
                    entryQTel.isFiltered = false;
                }
                else
                {
                    entryQTel.isFiltered = true;
                }
                if ((score < (threshold + 0.0)) || (Math.abs(entryQTel.getMean()) < Math.abs(peakSigmaEstimate)))
                {
                    entryQTel.isFiltered = true;
                }
                result.add(entryQTel);
            }
            else
            {
                double meanchrom = Arrays.stream(signal).average().getAsDouble();
                int chromEnd = signal.length;
                int intervalStart = startPos;
                StreamBed entryChrom = new StreamBed(new BedEntry(contig, contigindex, startPos, stop));
                entryChrom.setStartIndex(startPos);
                entryChrom.setEndIndex(signal.length);
                entryChrom.setLogRatio(meanchrom);
                entryChrom.setMean((float) meanchrom);
                entryChrom.setNumPoints(signal.length);
                double score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(signal, peakSigmaEstimate);
                entryChrom.setScore(score);
                if ((chromEnd - intervalStart > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
                {
                    entryChrom.isFiltered = false;
                }
                else
                {
                    entryChrom.isFiltered = true;
                }
                if ((score < (threshold + 0.0)) || (Math.abs(entryChrom.getMean()) < Math.abs(peakSigmaEstimate)))
                {
                    entryChrom.isFiltered = true;
                }
                result.add(entryChrom);
            }
            return result.stream();
        }

        if (bedList.size() != signal.length)
        {
            System.out.println("hmmm...Missing  entry or  signal");
        }
        int intervalStart = startPos;
        for (int i = 0; i < loc.size(); i++)
        {
            // interval spans both arms
            if (splitPQArms && pTelAll != null && qTelAll != null && intervalStart < pTelAll.getEndIndex() && loc.get(i) > qTelAll.getStartIndex() )
            {
                // Split at the gap: the current start up to the last p-side window, then the first
                // q-side window up to this peak.
                int chromEnd = pTelAll.getEndIndex();
                StreamBed entry = new StreamBed(new BedEntry(contig, contigindex,
                        bedList.get(intervalStart).getStart(), pTelAll.getStop()));
                double meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, intervalStart, chromEnd));
                entry.setStartIndex(intervalStart);
                entry.setEndIndex(chromEnd);
                entry.setLogRatio(meanchrom);
                entry.setMean((float) meanchrom);
                entry.setNumPoints(chromEnd - intervalStart);
                double score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, intervalStart, chromEnd), peakSigmaEstimate);
                entry.setScore(score);
                if ((chromEnd - intervalStart > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
                {
                    entry.isFiltered = false;
                }
                else
                {
                    entry.isFiltered = true;
                }
                if ((score < (threshold + 0.0)) || (Math.abs(entry.getMean()) < Math.abs(peakSigmaEstimate)))
                {
                    entry.isFiltered = true;
                }
                result.add(entry);
                int qStart = qTelAll.getStartIndex();
                chromEnd = loc.get(i);
                entry = new StreamBed(new BedEntry(contig, contigindex,
                        qTelAll.getStart(), bedList.get(chromEnd).getStop()));
                meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, qStart, chromEnd));
                entry.setStartIndex(qStart);
                entry.setEndIndex(chromEnd);
                entry.setLogRatio(meanchrom);
                entry.setMean((float) meanchrom);
                entry.numPoints = chromEnd - qStart;
                score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, qStart, chromEnd), peakSigmaEstimate);
                entry.setScore(score);
                if ((chromEnd - qStart > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
                {
                    entry.isFiltered = false;
                }
                else
                {
                    entry.isFiltered = true;
                }
                if ((score < (threshold + 0.0)) || (Math.abs(entry.getMean()) < Math.abs(peakSigmaEstimate)))
                {
                    entry.isFiltered = true;
                }
                result.add(entry);
                intervalStart = loc.get(i);
            }
            else
            {
                // Ordinary piece from the previous cut to this peak, end exclusive.
                double meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, intervalStart, loc.get(i)));
                int chromEnd = loc.get(i);
                StreamBed entry = new StreamBed(new BedEntry(contig, contigindex, bedList.get(intervalStart).getStart(), bedList.get(chromEnd).getStop()));
                entry.setLogRatio(meanchrom);
                entry.setMean((float) meanchrom);
                entry.setStartIndex(intervalStart);
                entry.setEndIndex(chromEnd);
                entry.numPoints = chromEnd - intervalStart;
                double score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, intervalStart, chromEnd), peakSigmaEstimate);
                entry.setScore(score);
                if ((chromEnd - intervalStart > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
                {
                    entry.isFiltered = false;
                }
                else
                {
                    entry.isFiltered = true;
                }
                if ((score < (threshold + 0.0)) || (Math.abs(entry.getMean()) < Math.abs(peakSigmaEstimate)))
                {
                    entry.isFiltered = true;
                }
                result.add(entry);

                intervalStart = loc.get(i);
            }
        }

        // from last peak to end of chromosome
        StreamBed toEnd = bedList.get(loc.get(loc.size() - 1));
        if (toEnd.getStop() < stop)
        {
            // A tail piece crossing the gap is cut the same way, with the q-side piece ending one
            // before the last index.
            if (splitPQArms && pTelAll != null && qTelAll != null && toEnd.getStart() < pTelAll.getStop())
            {
                int chromEnd = pTelAll.getEndIndex();
                StreamBed entry = new StreamBed(new BedEntry(contig, contigindex,
                        toEnd.getStart(), pTelAll.getStop()));
                double meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, toEnd.getStartIndex(), chromEnd));
                entry.setStartIndex(toEnd.getStartIndex());
                entry.setEndIndex(chromEnd);
                entry.setLogRatio(meanchrom);
                entry.setMean((float) meanchrom);
                entry.numPoints = chromEnd - toEnd.getStartIndex();
                double score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, toEnd.getStartIndex(), chromEnd), peakSigmaEstimate);
                entry.setScore(score);
                if ((chromEnd - toEnd.getStartIndex() > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
                {
                    entry.isFiltered = false;
                }
                else
                {
                    entry.isFiltered = true;
                }
                if ((score < (threshold + 0.0)) || (Math.abs(entry.getMean()) < Math.abs(peakSigmaEstimate)))
                {
                    entry.isFiltered = true;
                }

                result.add(entry);
                intervalStart = qTelAll.getStartIndex();

                int chromEnd2 = signal.length - 1;
                entry = new StreamBed(new BedEntry(contig, contigindex,
                        bedList.get(intervalStart).getStart(), pTelAll.getStop()));

                meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, intervalStart, chromEnd2));
                entry.setLogRatio(meanchrom);
                entry.setMean((float) meanchrom);
                entry.setStartIndex(intervalStart);
                entry.setEndIndex(chromEnd2);
                entry.numPoints = chromEnd2 - intervalStart;
                score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, intervalStart, chromEnd2), peakSigmaEstimate);
                entry.setScore(score);
                if ((chromEnd2 - intervalStart > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
                {
                    entry.isFiltered = false;
                }
                else
                {
                    entry.isFiltered = true;
                }
                if ((score < (threshold + 0.0)) || (Math.abs(entry.getMean()) < Math.abs(peakSigmaEstimate)))
                {
                    entry.isFiltered = true;
                }
                result.add(entry);
            }
            else
            {
                // Plain tail from the last peak: its mean covers the last sample, but its score
                // stops one before it.
                double meanchrom = com.telvizo.copynumber.functional.Functions.Mean.applyAsDouble(Arrays.stream(signal, loc.get(loc.size() - 1), signal.length));
                int chromEnd = signal.length - 1;
                StreamBed entry = new StreamBed(new BedEntry(contig, contigindex, bedList.get(loc.get(loc.size() - 1)).getStart(), stop));
                entry.setLogRatio(meanchrom);
                entry.setMean((float) meanchrom);
                entry.setStartIndex(loc.get(loc.size() - 1));
                entry.setEndIndex(chromEnd);
                entry.numPoints = chromEnd - loc.get(loc.size() - 1);
                double score = (double) com.telvizo.copynumber.functional.Functions.ADMScore.apply(Arrays.copyOfRange(signal, loc.get(loc.size() - 1), chromEnd), peakSigmaEstimate);
                entry.setScore(score);

                if ((chromEnd - loc.get(loc.size() - 1) > minPointsFilter) && (Math.abs(meanchrom) > (minHeightFilter)))
                {
                    entry.isFiltered = false;
                }
                else
                {
                    entry.isFiltered = true;
                }
                if ((score < (threshold + 0.0)) || (Math.abs(entry.getMean()) < Math.abs(peakSigmaEstimate)))
                {
                    entry.isFiltered = true;
                }
                result.add(entry);

            }
        }


        return result.stream();
    }

    private Stream<StreamBed> getAGWIntervals(double[] signal, int[] uniPeakLoc, Stream<StreamBed> windowStream, String contig, int contigindex)
    {
        // Cuts the contig at every peak, as getIntervals does, without the arm split. The windows
        // carry contig and contigindex, and getBed takes both from them.
        List<StreamBed> result = new ArrayList<>();
        // Example: peaks [30, 70] over 100 samples give [0, 30), [30, 70) and [70, 100); with no
        // peaks, one piece covers everything.
        List<Integer> loc = Arrays.stream(uniPeakLoc).boxed().filter(n -> n > 0).sorted()
                .collect(Collectors.toList());
        List<StreamBed> bedList = windowStream.collect(Collectors.toList());
        int stop = bedList.get(bedList.size() - 1).getStop();
        int intervalStart = 0;
        for (int peak : loc)
        {
            result.add(getBed(signal, intervalStart, peak, bedList, stop));
            intervalStart = peak;
        }
        if (intervalStart < signal.length)
        {
            result.add(getBed(signal, intervalStart, signal.length, bedList, stop));
        }
        return result.stream();
    }

    /**
     * Compacts, in place, the peaks whose signal value reaches ±threshold, and ends them with -1;
     * the returned array is peaks itself. The input must contain a -1. An Identify result for a
     * non-empty signal does, since it holds at most max - 2 peaks.
     */
    public int[] HardThreshold(double[] signal, int[] peaks, double threshold)
    {
        if (peaks == null || peaks.length == 0)
        {
            return new int[0];
        }

        int i;
        int j = 0;
        int[] loc = peaks;

        for (i = 0; peaks[i] != -1; i++)
        {
            if (signal[peaks[i]] >= threshold || signal[peaks[i]] <= -threshold)
            {
                loc[j] = peaks[i];
                j++;
            }
        }
        loc[j] = -1;

        return loc;
    }

    /**
     * Array form of unify: new peaks within hw of an existing boundary are dropped, the others are
     * inserted in order, and -1 is appended. Both arrays must be ordered and -1 terminated. loc
     * [20, -1], newPeaks [5, 18, 23, 50, -1] and hw 2 give [5, 20, 23, 50, -1], with 18 dropped.
     * An empty newPeaks returns loc itself.
     */
    public int[] Unify(int[] loc, int[] newPeaks, int hw, int len)
    {
        if (newPeaks == null || newPeaks.length == 0)
        {
            return loc;
        }
        int i = 0;
        int j = 0;
        int k = 0;

        ArrayList<Integer> uniPeakLoc = new ArrayList<Integer>();

        while (loc[i] != -1)
        {
            while (newPeaks[j] != -1 && newPeaks[j] <= loc[i] + hw)
            {
                if (newPeaks[j] < loc[i] - hw)
                {
                    uniPeakLoc.add(k, newPeaks[j]);
                    k++;
                }
                j++;
            }
            uniPeakLoc.add(k, loc[i]);
            k++;
            i++;
        }

        while (newPeaks[j] != -1)
        {
            uniPeakLoc.add(k, newPeaks[j]);
            k++;
            j++;
        }
        uniPeakLoc.add(k, -1);

        int[] arr = new int[uniPeakLoc.size()];
        for (k = 0; k < arr.length; k++)
        {
            arr[k] = uniPeakLoc.get(k);
        }
        return arr;
    }

    /**
     * Cut from the peak values. The absolute values, sorted largest first, are passed through
     * Utils.dnorm with sd noiseMADE, and each rank is compared with k/n times fdrParam, where k
     * starts at 0. The threshold is the value at the last passing rank, or the second-largest
     * absolute value plus 1e-16 when no rank passes. Fewer than two values give 0. With n 4 and
     * fdrParam 0.1, the limits are 0, 0.025, 0.05 and 0.075.
     */
    public double FDRThreshold(double[] x, double fdrParam, double noiseMADE) throws Exception
    {
        double FDRthreshold;
        int n = x.length;      //n = # of probes(length)
        if (n < 2)
        {
            FDRthreshold = 0;
        }
        else
        {
            double[] a = new double[n];
            double[] x2 = new double[n];
            double[] x3 = new double[n];
            int k;

            for (k = 0; k < n; k++)
            {
                a[k] = (double) (k) / n;
                x2[k] = -1 * Math.abs(x[k]);
            }
            Arrays.sort(x2);

            x3 = Utils.scalarMultiply(x2, -1.0f);

            double[] dnorm = Utils.dnorm(x3, 0, noiseMADE);
            ArrayList<Integer> loc = new ArrayList<Integer>();

            for (int i = 0; i < a.length; i++) {
                double temp = a[i] * fdrParam;
                if (dnorm[i] < temp) {
                    loc.add(i);
                }
            }
            int l = loc.size();
            if (l == 0) {
                FDRthreshold = x3[1] + 0.0000000000000001;
            } else {
                int idx = loc.get(loc.size() - 1);
                FDRthreshold = x3[idx];
            }

        }
        return FDRthreshold;
    }

    /**
     * Lists the peaks of x over indices 1 to max - 2: strict positive maxima, strict negative
     * minima, and, for a flat top or bottom, its first index once the values leave it. The array
     * has length max and holds the peaks, then -1, then zeros. For [0, 0.3, 0.3, 0.1, -0.2, -0.4,
     * -0.1] and max 7 it returns [1, 5, -1, 0, 0, 0, 0].
     */
    public int[] Identify(double[] x, int max)
    {
        if (x == null || x.length == 0)
        {
            return new int[0];
        }
        int i;
        int j = 0;
        int k = -1;
        int l = -1;
        int[] loc = new int[max];
        for (i = 1; i < max - 1; i++)
        {
            if (x[i] > 0)
            {
                if ((x[i] > x[i - 1]) && (x[i] > x[i + 1]))
                {
                    loc[j] = i;
                    j++;
                }
                else if ((x[i] > x[i - 1]) && (x[i] == x[i + 1]))
                {
                    k = i;
                }
                else if ((x[i] == x[i - 1]) && (x[i] > x[i + 1]))
                {
                    if (k != -1)
                    {
                        loc[j] = k;
                        j++;
                        k = -1;
                    }
                } else if ((x[i] == x[i - 1]) && (x[i] < x[i + 1]))
                {
                    k = -1;
                }
            } else if (x[i] < 0)
            {
                if ((x[i] < x[i - 1]) && (x[i] < x[i + 1]))
                {
                    loc[j] = i;
                    j++;
                } else if ((x[i] < x[i - 1]) && (x[i] == x[i + 1]))
                {
                    l = i;
                }
                else if ((x[i] == x[i - 1]) && (x[i] < x[i + 1]))
                {
                    if (l != -1)
                    {
                        loc[j] = l;
                        j++;
                        l = -1;
                    }
                }
                else if ((x[i] == x[i - 1]) && (x[i] > x[i + 1]))
                {
                    l = -1;
                }
            }

        }
        loc[j] = -1;
        return loc;
    }

    /**
     * Without weights, sig[i] is the sum of the size values from i on minus the sum of the size
     * values before i, divided by sqrt(2 * size). It is updated by adding the entering samples and
     * removing the leaving ones, with indices mirrored at both ends. For [0, 0, 0, 1, 1, 1] and
     * size 1, only sig[3] is non-zero, at 1 / sqrt(2). With weights, each side becomes a weighted
     * mean, the left one negated, and their sum is scaled by sqrt(size / 2) using integer
     * division, so size 8 gives 2. A size above the length returns a copy.
     */
    public double[] Convolve(double[] signal, double[] weight, int size) throws Exception
    {
        double nWa = 0 ;
        double nWb = 0 ;
        double nW2a = 0;
        double nW2b = 0;
        double nV0a = 0;
        double nV0b = 0;
        double[] sig = new double[signal.length];
        int i, len, w1;
        double root;

        if (size > signal.length)
        {
            for (i = 0; i < signal.length; i++)
            {
                sig[i] = signal[i];
            }
            return sig;
        }
        sig[0] = 0;
        if (weight != null)
        {
            nWb = 0;   //weight sum at b position
            nW2b = 0;  //weight squared sum at b position
            nV0b = 0;  //val sum at b position

            for (i = 0; i < size; i++)
            {
                nWb += weight[i];
                nW2b += (weight[i] * weight[i]);
                nV0b += (weight[i] * signal[i]);

            }
            nWa = nWb;
            nW2a = nW2b;
            nV0a = -1.00 * nV0b;

        }

        for (i = 1; i < signal.length; i++)
        {
            len = i + size - 1;
            if (len >= signal.length)
            {
                // Mirror at the right edge: len 6 in a 6-sample signal maps to 5, and 7 maps to 4.
                len = (signal.length - 1) - (len - signal.length);
            }
            w1 = i - size - 1;
            if (w1 < 0)
            {
                // Mirror at the left edge: -1 maps to 0, and -2 maps to 1.
                w1 = -w1 - 1;
            }

            if (weight != null)
            {
                nV0a += signal[w1] * weight[w1] - signal[i - 1] * weight[i - 1];
                nV0b += signal[len] * weight[len] - signal[i - 1] * weight[i - 1];
                nWa += weight[i - 1] - weight[w1];
                nWb += weight[len] - weight[i - 1];
                nW2a += weight[i - 1] * weight[i - 1] - weight[w1] * weight[w1];
                nW2b += weight[len] * weight[len] - weight[i - 1] * weight[i - 1];
                sig[i] = (nV0a / nWa + nV0b / nWb) * Math.sqrt(size / 2);
            }
            else
            {
                sig[i] = sig[i - 1] + signal[len] + signal[w1] - 2.00 * signal[i - 1];
            }
        }

        if (weight == null)
        {
            root = Math.sqrt(2 * size);
            for (i = 1; i < signal.length; i++)
            {
                sig[i] = sig[i] / root;
            }
        }
        else root = 0;

        return sig;
    }

    /**
     * Sorts the windows, sets each log ratio to its calculated log ratio minus sampleMean, and
     * appends name, tab, name, tab and toString() to the output path. Only APPEND is passed, so
     * the file must already exist and setOutputFile must have been called. A failed write is
     * printed, and the remaining windows are still written. Returns the number of windows.
     */
    public int dump(Stream<StreamBed> windowStream)
    {
        List<StreamBed> bedList = windowStream.sorted(Functions.bedComparator).collect(Collectors.toList());
        bedList.forEach( bed ->
        {
            try
            {
                bed.setLogRatio(bed.getCalculatedLogRatio() - sampleMean);
                String bedformat = bed.getName() + "\t" + bed.getName() + "\t" + bed.toString();
                Files.write(tempFile, bedformat.getBytes(), StandardOpenOption.APPEND);
            }
            catch( Exception oopsie)
            {
                oopsie.printStackTrace();
            }
        });

        return bedList.size();
    }

    public void setOutputFile(Path outputFile)
    {
        // Static field, so the new path applies to every instance.
        PeakSegmenter.tempFile = outputFile;

    }

}
