package com.telvizo.copynumber.functional;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;


import com.telvizo.copynumber.entities.KnownSNP;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.entities.StreamVCF;
import com.telvizo.copynumber.oneseq.OneSeqBed;
import com.telvizo.math.Utils;

/**
 * Shared statistics, stream adapters and orderings used across the segmenters.
 */
public final class Functions {

    private Functions() {
    }

    // ---------------------------------------------------------------- statistics

    /** Arithmetic mean; NaN for an empty stream. */
    public static final ToDoubleFunction<DoubleStream> Mean = ds -> ds.average().orElse(Double.NaN);

    /** Median (mean of the two middle values for even n); NaN for an empty stream. */
    public static final ToDoubleFunction<DoubleStream> Median =
            ds -> new org.apache.commons.math3.stat.descriptive.rank.Median().evaluate(ds.toArray());

    /** Median of the absolute values; NaN for an empty stream. Divided by 0.6745 it estimates a noise sigma. */
    public static final ToDoubleFunction<DoubleStream> AbsoluteMedian =
            ds -> new org.apache.commons.math3.stat.descriptive.rank.Median().evaluate(ds.map(Math::abs).toArray());

    /**
     * Interval score |sum(v)| / (sigma * sqrt(n)), n being the array length (zero padding counts).
     * Example: 25 points of 0.2 with sigma 0.1 give 5 / (0.1 * 5) = 10.
     */
    public static final BiFunction<double[], Double, Double> ADMScore = (v, sigma) -> {
        double sum = 0;
        for (double x : v) {
            sum += x;
        }
        return Math.abs(sum) / (sigma * Math.sqrt(v.length));
    };

    /**
     * Derivative log-ratio spread: a robust per-probe noise SD, as Utils.noise computes it.
     */
    public static final Function<DoubleStream, Double> dlRS = ds -> Utils.noise(ds.toArray());

    /** Subtracts the given centre from every value; keeps order and count. */
    public static final BiFunction<DoubleStream, Double, DoubleStream> centralizeStream = (ds, centre) -> {
        final double c = centre;
        return ds.map(x -> x - c);
    };

    // ---------------------------------------------------------------- stream adapters

    /** Materialises the boxed values into a DoubleStream. */
    public static final Function<Stream<Double>, DoubleStream> doubleStreamProvider =
            s -> DoubleStream.of(s.mapToDouble(Double::doubleValue).toArray());

    /** The boxed values as an array, in order. */
    public static final Function<Stream<Double>, double[]> arrayProvider =
            s -> s.mapToDouble(Double::doubleValue).toArray();

    /** Materialised pass-through: same beds, same order. */
    public static final Function<Stream<StreamBed>, Stream<StreamBed>> streamBedProvider =
            s -> s.collect(Collectors.toList()).stream();

    /** One calculated log ratio per bed, unfiltered and in bed order (materialised). */
    public static final Function<Stream<StreamBed>, DoubleStream> logRatioSupplier =
            s -> DoubleStream.of(s.mapToDouble(StreamBed::getCalculatedLogRatio).toArray());

    /** A StreamBed with the probe's coordinates and log ratio; the start index is left at 0. */
    public static final Function<OneSeqBed, StreamBed> streambedMapper = o -> {
        StreamBed b = new StreamBed(o.getChrString(), o.getChr(), o.getStart(), o.getStop());
        b.setLogRatio(o.getLogRatio());
        return b;
    };

    /** Keeps the beds that are not flagged as filtered. */
    public static final Function<Stream<StreamBed>, Stream<StreamBed>> aberrationFilter = s -> s.filter(b -> !b.isFiltered);

    /**
     * Partitions a stream by a predicate: returns a stream of two streams, element 0 holding the
     * matching elements and element 1 the others, each in encounter order.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static final BiFunction<Predicate, Stream, Stream> splitter = (p, s) -> {
        Map<Boolean, List> parts = (Map<Boolean, List>) s.collect(Collectors.partitioningBy(p));
        return Stream.of(parts.get(Boolean.TRUE).stream(), parts.get(Boolean.FALSE).stream());
    };

    // ---------------------------------------------------------------- orderings

    /** Chromosome index, then start, then stop, ascending. */
    public static final Comparator<StreamBed> bedComparator = Comparator.<StreamBed> comparingInt(b -> b.getChrIndex())
            .thenComparingInt(b -> b.getStart()).thenComparingInt(b -> b.getStop());

    /** Chromosome index, then stop, then start, ascending: the last bed of a chromosome ends latest. */
    public static final Comparator<StreamBed> bedEndComparator = Comparator.<StreamBed> comparingInt(b -> b.getChrIndex())
            .thenComparingInt(b -> b.getStop()).thenComparingInt(b -> b.getStart());

    /** Score descending: the top scoring bed comes first. */
    public static final Comparator<StreamBed> bedScoreComparator = (a, b) -> Double.compare(b.getScore(), a.getScore());

    /** Size (stop - start) ascending: the smallest bed comes first. */
    public static final Comparator<StreamBed> bedSizeComparator = Comparator.<StreamBed> comparingInt(b -> b.getStop() - b.getStart());

    /** Chromosome number, then start, then stop, ascending. */
    public static final Comparator<OneSeqBed> oneSeqComparator = Comparator.<OneSeqBed> comparingInt(o -> o.getChr())
            .thenComparingInt(o -> o.getStart()).thenComparingInt(o -> o.getStop());

    /** Genomic order: chromosome (as a number), then start, then stop. */
    public static final Comparator<KnownSNP> snpComparator = Comparator.<KnownSNP> comparingInt(k -> Utils.ChrAsInt(k.getChr()))
            .thenComparingInt(k -> k.getStart()).thenComparingInt(k -> k.getStop());

    /** Genomic order: chromosome (as a number), then position. */
    public static final Comparator<StreamVCF> vcfComaprator = Comparator.<StreamVCF> comparingInt(v -> Utils.ChrAsInt(v.getChr()))
            .thenComparingInt(v -> v.getPosition());

    /** Genomic order of tab-separated lines whose first three fields are chromosome, start, stop. */
    private static Comparator<String> genomicLineOrder() {
        Comparator<String[]> byFields = Comparator.<String[]> comparingInt(f -> Utils.ChrAsInt(f[0].trim()))
                .thenComparingInt(f -> Integer.parseInt(f[1].trim()))
                .thenComparingInt(f -> Integer.parseInt(f[2].trim()));
        return (a, b) -> byFields.compare(a.split("\t"), b.split("\t"));
    }

    /** Segment lines (StreamBed.toString()) in genomic order: chromosome, start, stop. */
    public static final Comparator<String> featureLineComparator = genomicLineOrder();

    /** Log-ratio lines (chr, start, stop, logRatio) in genomic order. */
    public static final Comparator<String> lrLineComparator = featureLineComparator;
}
