package com.telvizo.copynumber.cnppet.assigners;

import com.telvizo.copynumber.cnppet.Refinery;
import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.ExonBed;
import com.telvizo.copynumber.entities.KnownSNP;
import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.entities.entityhandlers.PairBAMStreamer;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.Predicates;
import com.telvizo.copynumber.functional.jisp.JispUtils;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;
import com.telvizo.copynumber.functional.jisp.VortexStream;
import com.telvizo.math.ProgressiveRegression;
import com.telvizo.math.Utils;
import com.telvizo.math.stats.Stats;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An instance holds mutable per-run state that the lambda fields below read and write: refined
 * segments, fitted Gaussian parameters and SNP counters. One instance therefore serves one
 * sample/reference pair, and its methods hand results to each other through fields rather than
 * through return values.
 */
public class CopyNumberAssigner {

    /**
     * The value is handed to the Refinery only when the full constructor creates it, so changing
     * it later through setDoDebug does not reach a Refinery that already exists.
     */
    private boolean doDebug = true;
    /**
     * Aberration segments keyed by chromosome arm record. The constructor reads them once and then
     * sets the field to null; close also clears it.
     */
    private VanKarmanVortexStream<StreamBed> aberrations;
    private PairBAMStreamer streamer;

    /**
     * Bin width used by RefineBed and refineSample. ComputeCopyNumber also uses the ratio
     * streamer.getWindow()/iscaWindow to scale the number of baseline windows.
     */
    private int iscaWindow;

    private Refinery refinery;

    /**
     * Per-arm ordered segment lists. Assign, callLOH and AssignZygosity replace each arm's list
     * wholesale, and Assign's merge step sorts the stored list in place, so the lists must be
     * mutable.
     */
    private ConcurrentHashMap<ChromosomeArmSequenceRecord, List<StreamBed>> refined;
    /**
     * Filled only by callAOH, and only for chromosomes where calcLOH returned at least one
     * segment. Each stored value is a Stream, so it can be consumed once.
     */
    private ConcurrentHashMap<String, Stream<StreamBed>> loh;

    private double sampleMean;
    private double dlr;

    /**
     * numGauss is the number of Gaussians passed to the fit and is then reset to the number of
     * peaks in gaussParams. del and amp are mixture weights for loss and gain, and diploid is 1 -
     * amp - del.
     */
    private int numGauss;
    private double del = 0.0;
    private double amp = 0.0;
    private double diploid = 1.0;

    /**
     * These stay NaN until ComputeCopyNumber finds deletion or amplification windows; means and
     * SDs are taken after centring on sampleMean.
     */
    private double delmean = Double.NaN;
    private double ampmean = Double.NaN;
    private double delSD = Double.NaN;
    private double ampSD = Double.NaN;

    /**
     * Flattened (mean, sd, height) triples, one per peak, in the layout Gaussian expects. Peak i
     * starts at index 3*i, and after ScaleGaussParams the heights sum to 1.
     */
    private double[] gaussParams = null;
    private static double[] states;
    private static int generalCounter = 0;
    /**
     * Copy number of each peak, aligned index for index with the triples in gaussParams.
     * CNAassigner and ExAssigner fail with a NullPointerException until ComputeCopyNumber has set
     * it.
     */
    private double copyNumbersForPeaks[] = null;
    /**
     * Collects the first allele frequency of each parsed SNP line that lies in (0.01, 1]. callLOH
     * builds it, and a DoubleStream.Builder accepts no further adds or builds after that, so
     * transform and callLOH cannot run again on the same instance.
     */
    public DoubleStream.Builder knownAFBuilder = DoubleStream.builder();
    private Path snpOutput = null;

    public ConcurrentHashMap<String, Stream<StreamBed>> getLoh() {
        return loh;
    }

    /**
     * Resets the streamer and drops the segment references. After close, refined is null, so
     * Assign, callSNP, callLOH and callAOH fail with a NullPointerException.
     */
    public void close() {
        streamer.Refresh();
        refined = null;
        aberrations = null;
    }

    public Path getSnpOutput() {
        return snpOutput;
    }

    public void setSnpOutput(Path snpOutput) {
        this.snpOutput = snpOutput;
    }

    public ConcurrentHashMap<ChromosomeArmSequenceRecord, List<StreamBed>> getRefined() {
        return refined;
    }

    public void setRefined(ConcurrentHashMap<ChromosomeArmSequenceRecord, List<StreamBed>> refined) {
        this.refined = refined;
    }

    /** The exon bed file. */
    private String exonBedFile = null;

    /** The exons per chromosome. */
    private ConcurrentHashMap<String, Stream.Builder<ExonBed>> exons;
    private Enumeration<ChromosomeArmSequenceRecord> keys;

    public String getExonBedFile() {
        return exonBedFile;
    }

    /**
     * Parses a tab-separated exon BED file: column 0 is the chromosome, 1 and 2 are start and
     * stop, 3 is the gene name and 5 is the exon name. Exons are grouped into one Stream.Builder
     * per chromosome name. Any exception, such as a missing file, a short line or a non-numeric
     * coordinate, leaves exonBedSet false, so Assign falls back to segment-only assignment; exons
     * may still hold the lines parsed before the failure.
     */
    public void setExonBedFile(String bedFile) {
        try {
            exonBedFile = bedFile;
            exons = new ConcurrentHashMap<String, Stream.Builder<ExonBed>>();
            Consumer<String> addExons = b -> {
                String[] st = b.split("\t");
                int chrindex = Utils.ChrAsInt(st[0]);
                ExonBed eb = new ExonBed(st[0],
                        chrindex,
                        Integer.parseInt(st[1]),
                        Integer.parseInt(st[2]));
                eb.setGeneName(st[3]);
                eb.setExonName(st[5]);
                // Stream.Builder.add returns the same builder, so put stores the builder the map
                // already held. The check-then-put is not atomic, but the Files.lines stream below
                // is sequential.
                if (exons.containsKey(st[0])) {
                    // reuse existing builder
                    exons.put(st[0], exons.get(st[0]).add(eb));
                } else {
                    // create new builder
                    Stream.Builder<ExonBed> beds = Stream.builder();
                    beds.add(eb);
                    exons.put(st[0], beds);
                }
            };
            Files.lines(new File(exonBedFile).toPath()).forEach(addExons);
            // Set only after every line has parsed, so a partly read file never enables exon
            // scoring.
            exonBedSet = true;
        } catch (Exception e) {
            exonBedSet = false;
        }

    }

    /** The exon bed set. */
    private boolean exonBedSet = false;

    /** The CNA assigner. */
    private Function<StreamBed, StreamBed> CNAassigner = b -> {
        // Filtered segments and segments without a finite log ratio get the default copy number
        // 2.0. Otherwise the result is the posterior mean copy number, sum of cn_i * N_i(t) / sum
        // of N_i(t), taken over the peaks. For example, if the normalised densities at t for peaks
        // with copy numbers 1, 2 and 3 are 0.1, 0.6 and 0.3, the copy number is 0.1 + 1.2 + 0.9 =
        // 2.2.
        if (b.isFiltered || !Double.isFinite(b.getCalculatedLogRatio())) {
            b.setCN(2.0);
            return b;
        }
        double t = b.getCalculatedLogRatio();
        int tot = copyNumbersForPeaks.length;
        DoubleStream.Builder densities = DoubleStream.builder();
        // compute phi(x)
        IntConsumer createCoeffAt = i -> {
            int base = 3 * i;
            densities.add(Gaussian(new double[] { gaussParams[base], gaussParams[base + 1], gaussParams[base + 2] }, t));
        };

        IntStream.range(0, tot).forEach(createCoeffAt);
        double sum = Arrays.stream(densities.build().toArray()).sum();

        DoubleStream.Builder prob = DoubleStream.builder();
        DoubleStream.Builder prob_cn = DoubleStream.builder();
        // collect p(x_n | Copy State -1,0,1+)
        IntConsumer summarizePeak = i -> {
            int base = 3 * i;
            double val = Gaussian(new double[] { gaussParams[base], gaussParams[base + 1], gaussParams[base + 2] }, t) / sum;
            prob.add(val);
            prob_cn.add(copyNumbersForPeaks[i] * val);
        };
        // Each val is already divided by sum, so pr is 1 whenever sum is finite and non-zero. If t
        // is so far from every peak that all densities underflow to 0, each val is 0/0 = NaN, pr
        // is not finite, and the segment falls back to 2.0.
        IntStream.range(0, tot).forEach(summarizePeak);

        double pr = Arrays.stream(prob.build().toArray()).sum();
        double pr_cn = Arrays.stream(prob_cn.build().toArray()).sum();
        if (pr != 0 && Double.isFinite(pr) && Double.isFinite(pr_cn))
            b.setCN(pr_cn / pr);
        else
            b.setCN(2.0);

        return b;
    };

    /** The ex assigner. */
    private Function<ExonBed, ExonBed> ExAssigner = b -> {
        // Uses the same posterior-mean computation as CNAassigner, applied to an exon. It likewise
        // needs ComputeCopyNumber to have filled gaussParams and copyNumbersForPeaks, and it falls
        // back to 2.0 for filtered or non-finite exons and when the posterior sum is not finite.
        if (b.isFiltered || !Double.isFinite(b.getCalculatedLogRatio())) {
            b.setCN(2.0);
            return b;
        }
        double t = b.getCalculatedLogRatio();
        int tot = copyNumbersForPeaks.length;
        DoubleStream.Builder densities = DoubleStream.builder();
        // compute phi(x)
        IntConsumer createCoeffAt = i -> {
            int base = 3 * i;
            densities.add(Gaussian(new double[] { gaussParams[base], gaussParams[base + 1], gaussParams[base + 2] }, t));
        };

        IntStream.range(0, tot).forEach(createCoeffAt);
        double sum = Arrays.stream(densities.build().toArray()).sum();

        DoubleStream.Builder prob = DoubleStream.builder();
        DoubleStream.Builder prob_cn = DoubleStream.builder();
        // collect p(x_n | Copy State -1,0,1+)
        IntConsumer summarizePeak = i -> {
            int base = 3 * i;
            double val = Gaussian(new double[] { gaussParams[base], gaussParams[base + 1], gaussParams[base + 2] }, t) / sum;
            prob.add(val);
            prob_cn.add(copyNumbersForPeaks[i] * val);
        };
        IntStream.range(0, tot).forEach(summarizePeak);

        double pr = Arrays.stream(prob.build().toArray()).sum();
        double pr_cn = Arrays.stream(prob_cn.build().toArray()).sum();
        if (pr != 0 && Double.isFinite(pr) && Double.isFinite(pr_cn))
            b.setCN(pr_cn / pr);
        else
            b.setCN(2.0);
        return b;
    };

    /** The exon scorer. */
    private Function<ExonBed, ExonBed> exonScorer = b -> {
        // Finds an arm record whose sequence name matches the exon's chromosome, ignoring case.
        // The first match in the map's enumeration order is used, and ConcurrentHashMap gives no
        // order guarantee, so with two arms per chromosome either arm may be picked. An exon on a
        // chromosome with no arm record gets copy number 2.0.
        Enumeration<ChromosomeArmSequenceRecord> keys = refined.keys();
        boolean found = false;
        String chr = b.chr;
        ChromosomeArmSequenceRecord chra = null;
        while (keys.hasMoreElements()) {
            chra = keys.nextElement();
            if (chra.getSequenceName().equalsIgnoreCase(chr)) {
                found = true;
                break;
            }
        }
        if (!found) {
            b.setCN(2.0);
            return b;
        }
        try {
            // getOverlapping returns a list whose element 0 is counted into the sample count and
            // element 1 into the reference count.
            List<Stream<SAMRecord>> exonStream = streamer.getOverlapping(b, chra);
            // filter for overlap
            Predicate<SAMRecord> filterOverlap = al -> {
                // middle is half the aligned span (end minus start, divided by 2), and that value
                // is compared with the exon bounds. For example, a read aligned from 1000 to 1100
                // gives middle 50.
                int middle = (al.getAlignmentEnd() - al.getAlignmentStart()) / 2;
                return middle >= b.getStart() && middle < b.getStop();
            };
            b.incrementSampleCount((int)exonStream.get(0).filter(filterOverlap).count());
            b.incrementRefCount((int)exonStream.get(1).filter(filterOverlap).count());
            b.getLog2RatioEntry();
            return b;

        } catch (Exception e) {
            // Any failure while fetching or counting reads leaves the exon at copy number 2.0 and
            // does not stop the other exons.
            b.setCN(2.0);
            return b;
        }
    };

    /**
     * Turns SNP BED lines into KnownSNP objects in input order. The allele frequency is the first
     * comma-separated value of column 12. Values in (0.01, 1] are recorded in knownAFBuilder and
     * values above 1 are printed, but every line becomes a KnownSNP either way. A line with fewer
     * than 13 columns or a non-numeric frequency throws, and the exception reaches the caller.
     */
    private Function<Stream<String>, Stream<KnownSNP>> transform = sb -> {
        Stream.Builder<KnownSNP> knownSNPStream = Stream.builder();
        // applies parser to each snp line to create and populate KnownSNP object
        Consumer<String> transformBedForLoH = snpBedLine -> {
            // "\t" separates fields in BED
            double af = Double.parseDouble(Arrays.stream(snpBedLine.split("\t")[12].trim().split(",")).collect(Collectors.toList()).get(0));
            if (af>0.01 && af<=1.0){
                knownAFBuilder.add(af);
            }else if (af>1)
                System.out.println("bad afs"+snpBedLine);
            
            
            KnownSNP snp = new KnownSNP(snpBedLine);
            knownSNPStream.add(snp);
        };
        sb.forEach(transformBedForLoH);

        return knownSNPStream.build();
    };
    /**
     * Flattens a stream of line streams into one KnownSNP stream, running transform on each inner
     * stream in turn so that the order of the lines is kept.
     */
    private Function<Stream<Stream<String>>, Stream<KnownSNP>> transformZip = s -> {
        Stream.Builder<KnownSNP> sk=Stream.builder();
        Consumer<? super Stream<String>> f= st -> {
            transform.apply(st).forEach(x->sk.add(x));
        };
        s.forEach(f);
       
       return sk.build();
    };

    /**
     * Running total of SNP lines attached by callLOH. It is never reset, so repeated calls keep
     * adding to it.
     */
    private int countSnps;

    
    /**
     * For each read covering the SNP, finds the read-base index of the SNP's stop position by
     * walking the CIGAR, then hands the base and its quality to the SNP. If the SNP rejects them,
     * they are offered to its companion SNPs. The alt/ref tallies are kept in the local
     * altRefCounts array.
     */
    private BiFunction<Stream<SAMRecord>, KnownSNP, KnownSNP> hasBaseAt = (pileups, snp) -> {

        // is there a base at this position
        // if there is.. maintain counts for ref and target / alt allele
        int[] altRefCounts = new int[2];
        pileups.forEach(al -> {
            int pos = snp.getStop();
            byte[] bases = al.getReadBases();
            byte[] qual = al.getBaseQualities();
            
            List<Integer> offsets = new ArrayList<Integer>();
        
            Consumer<CigarElement> offSetter = e -> {
                
                al.getReadLength();
                int offset = offsets.isEmpty()?pos - al.getAlignmentStart():offsets.get(offsets.size()-1);
                CigarOperator f = e.getOperator();
                int val = e.getLength();
                switch (f) {
                case S:
                    if (offset>0)
                        offset +=val;
                    break;
                case M:
                    if (offset>0) {
                        int remaining = offset - val;
                    }
                    break;
                case I:
                    if (offset>0)
                        offset+=val;
                    break;
                case D:
                    if (offset>0)
                        offset-=val;
                    break;
                default:
                    break;
                }

                offsets.add(offset);

            };
            al.getCigar().getCigarElements().stream().forEachOrdered(offSetter);
              if (offsets.size() >= 1) {
                  
                  int seqpos = offsets.get(offsets.size()-1);
                // A negative offset, or one at or past the end of the read, means the read has no
                // base at the SNP, so that read is skipped.
                if (seqpos >= 0 && seqpos < bases.length) {
                    byte qbase = bases[seqpos];
                    byte qscore = qual[seqpos];
                    // setQual's boolean result decides the path. When it is true, the base is
                    // tallied as alt if it equals the alt base and as ref otherwise; when it is
                    // false, the companion SNPs are tried in order until the first one accepts.
                    if (snp.setQual(qbase, qscore)) {
                        if(qbase == snp.getAltBase()) {
                            altRefCounts[0]++;
                        }else
                            altRefCounts[1]++;
                        
                    } else {
                        // look within companion snps
                        boolean wasset = false;
                        List<KnownSNP> knownSNPs  = snp.getCompanionSNPs();
                        for (KnownSNP k : knownSNPs){
                            wasset = k.setQual(qbase, qscore);
                            if (wasset)
                                break;
                        }
                        // The companion list is set back on the SNP after the loop, whether or not
                        // any companion took the base.
                        snp.setCompanionSNPs(knownSNPs);
                    }
                }
            }

        });
        return snp;
    };
    
    /** The snp caller. */
    private Function<KnownSNP, KnownSNP> snpCaller = snp -> {
        // Fetches the reads covering one SNP and counts alleles with hasBaseAt. Any exception is
        // printed and the SNP is returned unchanged, so one bad position does not stop the
        // parallel calling in caller.
        try {
            Stream<SAMRecord> pileups = streamer.getReads(snp);
            return hasBaseAt.apply(pileups, snp);
        } catch (Exception e) {
           
            e.printStackTrace();
            return snp;
        }

    };
    
    /** The caller. */
    private Function<StreamBed, StreamBed> caller = b -> {
        // Materialises the segment's known SNPs, calls them in parallel, and keeps only SNPs with
        // at least one alt or ref read, so SNPs with no coverage are dropped from the segment.
        List<KnownSNP> knownSnps = b.getKnownSNPs().collect(Collectors.toList());
        
        List<KnownSNP> snps = knownSnps.stream().parallel().map(snpCaller).filter(snp->snp.getAltCount()>=1||snp.getRefCount()>=1).collect(Collectors.toList());
    
        double copyn = b.getCN();
          
        Function<KnownSNP,KnownSNP> addCN = snp-> {
            snp.setCN(copyn);
            // Observed frequencies are alt/(alt+ref) and ref/(alt+ref). For example, 3 alt and 9
            // ref reads give a = 0.25 and r = 0.75. The filter above keeps the denominator at 1 or
            // more, and the finiteness check leaves the old frequencies in place otherwise.
            double a = snp.getAltCount()/((double)snp.getAltCount() + snp.getRefCount());
            double r = (double)snp.getRefCount()/(snp.getAltCount() + snp.getRefCount());
            
            if (Double.isFinite(a) && Double.isFinite(r) )
            snp.setObservedAFs(a, r);
            return snp;
        };
        
        // The map is lazy, so each SNP gets the segment's copy number and frequencies only when
        // the stream stored on the segment is consumed.
        b.setKnownSNP(snps.stream().map(addCN));
       
        return b;
    };

    /**
     * Reference genome used by buildPileup. Without setReference the lookup there throws, and the
     * exception is caught, so callSNP yields beds with empty pileups.
     */
    private ReferenceSequence ref;

    /** The build pileup. */
private BiFunction<Stream<SAMRecord>, StreamBed, Stream<KnownSNP>> buildPileup =
        (reads, b) -> {
            try {
                // Creates one KnownSNP per position from start+1 to stop-1, taking its reference
                // base from index pos-start-1 of the fetched sequence. For a bed from 1000 to 1005
                // that gives positions 1001 to 1004, read from indices 0 to 3. The list is sorted
                // into genomic order because the Update methods address SNPs by reference position
                // minus the bed start.
                byte[] refBasePile = ref.getSequenceUpperCase(b.chr, Math.max(b.getStart() - 1, 0), b.getStop() + 1);

                int start = b.getStart();
                int stop = b.getStop();
                String chr = b.chr;
                
                List<KnownSNP> snps =
                    IntStream.rangeClosed(start + 1, stop - 1)
                    .parallel().boxed().map(pos -> new KnownSNP(chr, pos - 1, pos,
                            refBasePile[pos - start - 1])).sorted(Functions.snpComparator)
                            .collect(Collectors.toList());
                
                Consumer<SAMRecord> fillsnp = r -> {
                    List<CigarElement> cigar = r.getCigar().getCigarElements();
                    
                           // alignmentState holds four values. Element 0 is the current reference
                           // position, starting at the later of the bed start and the read start.
                           // Element 1 is the read-base index, starting at getStartBaseIndex
                           // floored at 0. Element 2 is a running counter compared with element 1
                           // to detect entry into the bed. Element 3 is a running value passed as
                           // UpdatePileup's last argument. The Update methods change the array in
                           // place across the read's CIGAR elements.
                           int alignmentStart = Math.max(start, r.getAlignmentStart());
                           int i = getStartBaseIndex(r, cigar,start);
                           
                    if (i<0)
                        i=0;
                    
                    int[] alignmentState = { 
                            alignmentStart,
                            i
                             ,0,0};
                
            // last entry 1 once the read has entered the bed region
            List<Integer> inRegionFlags = new ArrayList<Integer>();
              // Each entry is one flag, starting at 0; the last entry decides wantPile. The Update
              // methods write the flag onto snps.get(0).isInRegion, and it is read back after each
              // call, so the first SNP object carries the in-region state from one CIGAR element
              // to the next.
              inRegionFlags.add(0);
            byte[] qualbuffer = r.getBaseQualities();
                    cigar.stream()
                    .forEachOrdered(e -> {
                        boolean wantPile = inRegionFlags.get(inRegionFlags.size()-1)!=0 
                              ;
                        if (e.getOperator() == CigarOperator.M || e.getOperator() == CigarOperator.EQ) {
                           
                             UpdatePileupForMatch(
                                    snps, r, e,
                                    qualbuffer,
                                    alignmentState,
                                    wantPile,b);
                             if (snps!=null && !snps.isEmpty()&& snps.get(0).isInRegion)
                                 inRegionFlags.add(1);
                        } else if (e.getOperator() == CigarOperator.D) {
                            UpdatePileupForDels(
                                    snps, r, e,
                                    qualbuffer, alignmentState, wantPile,b);
                            if (snps!=null && !snps.isEmpty()&& snps.get(0).isInRegion)
                                inRegionFlags.add(1);                
                        } else if (e.getOperator() == CigarOperator.I) {
                            UpdatePileupForIns(
                                    snps, r, e,
                                    qualbuffer, alignmentState, wantPile,b);
                             if (snps!=null && !snps.isEmpty()&& snps.get(0).isInRegion)
                                 inRegionFlags.add(1);     
                        } else if (e.getOperator() == CigarOperator.S) {
                             // A soft clip never marks the read as in-region by itself, because
                             // UpdatePileupForSkip returns the flag it was given.
                             boolean inRegion = 
                              UpdatePileupForSkip(
                                     r, e, qualbuffer, alignmentState, wantPile);
                            if (inRegion)
                                inRegionFlags.add(1); 
                        }
                    });

                };
                // Reads are processed one after another, and each read changes the shared SNP list
                // in place through set.
                reads.forEach(fillsnp);
                return snps.stream();
            } catch (Exception e) {
                // Any exception, including an index outside the SNP list inside an Update method,
                // discards the whole bed's pileup and returns an empty stream.
                e.printStackTrace();
                return Stream.empty();
            }
        };

    /**
     * Accepts every SNP. Both snppet and applyFilters use it, so replacing this predicate changes
     * both paths.
     */
    private Predicate<? super KnownSNP> filters = snp -> true;

    /** The snp pileup for a bed. */
    private Function<StreamBed, StreamBed> snppet = b -> {
        // A pileup is built only when the sample has at least 40 reads over the bed. With fewer
        // reads, or on an exception, the bed is returned with whatever SNPs it already carried.
        try {
            List<SAMRecord> reads = streamer.getSampleStreams(b).collect(Collectors.toList());
            if (reads.size() >= 40) {
                b.setKnownSNP(buildPileup.apply(reads.stream(), b).filter(filters));
                return b;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return b;
        }
        return b;
    };

  /**
   * Update pileup for skip.
   *
   * @param r the r
   * @param e the e
   * @param qualitybuffer the qualitybuffer
   * @param state the state
   * @param inRegion the in region
   * @return the in region flag
   */
  private boolean UpdatePileupForSkip(
          SAMRecord r
          , CigarElement e
          , byte[] qualitybuffer
          , int[] state
          , boolean inRegion){
      // A soft clip consumes read bases but no reference bases. Outside the region, the read index
      // (element 1) moves only when length + element 2 - element 1 is positive; element 2 always
      // advances and element 3 always drops by the clip length. For example, with element 1 = 10,
      // element 2 = 0 and a 5-base clip, 5 + 0 - 10 is negative, so element 1 stays 10 and element
      // 2 becomes 5.
      boolean inRegionSetter = inRegion;
          int val = e.getLength();
          if(!inRegion)
          {// check if we've advanced past the current bed pos and are in a region
              if (val +state[2]-state[1]>0){
                  state[1] += e.getLength();
              }
              state[2] += e.getLength();
              state[3] -= e.getLength();
              
          }
          else
          {   // increase both positions by same
              state[1] += e.getLength();
              state[2] += e.getLength();
              state[3] -= e.getLength();
          }
          
      return inRegionSetter;
  }

  /**
   * Update pileup for ins.
   *
   * @param snp the snp
   * @param r the r
   * @param e the e
   * @param qualitybuffer the qualitybuffer
   * @param state the state
   * @param inRegion the in region
   * @param b the b
   * @return the list
   */
  private List<KnownSNP> UpdatePileupForIns(
          List<KnownSNP> snp
          , SAMRecord r
          , CigarElement e
          , byte[] qualitybuffer
          , int[] state
          , boolean inRegion, StreamBed b
          )
          {
      // Empty or null lists are returned as they are, so the final write to snp.get(0) is never
      // reached with no element. The SNP index is the current reference position minus the bed
      // start.
      if (snp == null || snp.isEmpty())
          return snp;
         boolean inRegionSetter = inRegion;
          
          int val = e.getLength();
          
          int[] indel_pos = new int[2];
          indel_pos[0] =state[0]-b.getStart();
            int stop = Math.min(r.getAlignmentEnd(), b.getStop());
          if(!inRegion)
               {// check if we've advanced past the current bed pos and are in a region
                   // A positive advance means the counted bases have reached the read's start base
                   // index. The SNP at indel_pos[0] and the next one, capped at the last index,
                   // are marked with the insertion, and elements 1 and 2 move by advance while
                   // element 3 drops by it; element 0 stays, because an insertion consumes no
                   // reference. For example, state [1010, 20, 0, 0], bed start 1000 and a 25-base
                   // insertion give advance 5, mark SNPs 10 and 11, and leave [1010, 25, 5, -5].
                   int advance = val +state[2]-state[1];
                   if (advance>0){
                       inRegionSetter = true;
                       
                       indel_pos[1] = Math.min(indel_pos[0]+1, snp.size()-1);
                       for (int i = indel_pos[0];i<indel_pos[1]+1;i++){
                           KnownSNP s = snp.get(i);
                           s.UpdatePileup(r, 0, 0, e.getOperator(), qualitybuffer, state[3]);
                           snp.set(i, s);
                       }
                       state[1] += advance;
                       state[2] += advance;
                       state[3] -= advance;
                       
                   }else{
                       state[2] += e.getLength();
                       state[3] -= e.getLength();}
                  
               }
               else
               {   // increase both positions by same
                   // Inside the region, the length is capped at the read bases left after element
                   // 1. At most one SNP is marked: the range ends at the smaller of one past
                   // indel_pos[0], the overlap end minus the bed start, and the list size.
                   val = Math.min(val, r.getReadLength()-state[1]);
                   indel_pos[1] = Math.min(indel_pos[0]+1, stop-b.getStart());
                   if (indel_pos[1]>snp.size()){
                       indel_pos[1] = snp.size();
                   }

                   for (int i = indel_pos[0];i<indel_pos[1];i++){
                       KnownSNP s = snp.get(i);
                       s.UpdatePileup(r, 0, 0, e.getOperator(), qualitybuffer, state[3]);
                       snp.set(i, s);
                   }
                             
                   state[1] += val;
                   state[2] += val;
                   state[3] -= val;
               }
                snp.get(0).isInRegion = inRegionSetter;
      return snp;
  }

  /**
   * Update pileup for match.
   *
   * @param snp the snp
   * @param r the r
   * @param e the e
   * @param qualitybuffer the qualitybuffer
   * @param state the state
   * @param inRegion the in region
   * @param b the b
   * @return the list
   */
  public List<KnownSNP> UpdatePileupForMatch(
          List<KnownSNP> snp, SAMRecord r
          , CigarElement e
          , byte[] qualitybuffer
          , int[] state, boolean inRegion, StreamBed b
          ){
      // Same shape as the insertion case, but a match consumes both reference and read, so element
      // 0 also advances while element 3 is left alone. An index outside the list throws, and
      // buildPileup catches the exception.
      boolean inRegionSetter = inRegion;
      if (snp == null || snp.isEmpty())
          return snp;
          int val = e.getLength();
          
          int[] matchpos = new int[2];
          matchpos[0] =state[0]-b.getStart();
          int stop = Math.min(r.getAlignmentEnd(), b.getStop());
          if(!inRegion)
               {// check if we've advanced past the current bed pos and are in a region
                   // When the read enters the bed part-way through this element, only the part
                   // past the start base index is piled up. For example, state [1000, 0, 0, 0]
                   // with bed start 1000 and 50M gives advance 50, marks SNPs 0 to 49, and leaves
                   // [1050, 50, 50, 0] with the flag set.
                   int advance = val +state[2]-state[1];
                   if (advance>0){
                      
                       inRegionSetter = true;
                       matchpos[1] = Math.min(snp.size(),matchpos[0]+advance);
                       for (int i = matchpos[0];i<matchpos[1];i++){
                           KnownSNP s = snp.get(i);
                           s.UpdatePileup(r, 0, 0, e.getOperator(), qualitybuffer, state[3]);
                           snp.set(i, s);
                       }
                       state[0] += advance;
                       state[1] += advance;
                       state[2] += advance;
                   }else
                       {
                           // The element ends before the start base, so only the counter moves;
                           // the reference position and read index stay where they are.
                           state[2] += val;}
                  
               }
               else
               {   // increase both positions by same
                   // The range is capped three times: by the read bases left after element 1, by
                   // the end of the overlap of read and bed, and by the list size. A match running
                   // past the bed end therefore marks only SNPs inside the bed.
                   val = Math.min(val, r.getReadLength()-state[1]);
                   matchpos[1] = Math.min(stop-b.getStart(), matchpos[0]+val);
                
                   if (snp.size()<matchpos[1]){
                       matchpos[1] = snp.size();
                   }
                   for (int i = matchpos[0];i<matchpos[1];i++){
                    KnownSNP s = snp.get(i);
                    s.UpdatePileup(r, 0, 0, e.getOperator(), qualitybuffer, state[3]);
                    snp.set(i, s);
                   }                                               
                   state[0] += val;
                   state[1] += val;
                   state[2] += val;
               }
                snp.get(0).isInRegion = inRegionSetter;
      return snp;
  }
  
  /**
   * Update pileup for dels.
   *
   * @param snp the snp
   * @param r the r
   * @param e the e
   * @param qualitybuffer the qualitybuffer
   * @param state the state
   * @param inRegion the in region
   * @param b the b
   * @return the list
   */
  private List<KnownSNP> UpdatePileupForDels(
          List<KnownSNP> snp, SAMRecord r
          , CigarElement e
          , byte[] qualitybuffer
          , int[] state
          , boolean inRegion, StreamBed b
          ){
      // A deletion consumes reference bases but no read bases, so element 1 never changes here,
      // while elements 2 and 3 grow by the deletion length. Element 3 therefore rises with
      // deletions and falls with insertions and clips before it is passed to UpdatePileup.
      if (snp == null || snp.isEmpty())
          return snp;
      
        boolean inRegionSetter = inRegion;
          int val = e.getLength();
          int padgap_pos[] = new int[2];
          padgap_pos[0] = state[0]-b.getStart();
          
          int stop = Math.min(r.getAlignmentEnd(), b.getStop());
          if(!inRegion)
               {// check if we've advanced past the current bed pos and are in a region
                   // On entering the region, the SNPs from padgap_pos[0] up to advance positions
                   // later are marked as deleted in this read, and the reference position moves by
                   // advance.
                   int advance = val +state[2]-state[1];
                   if (advance>0){
                       inRegionSetter = true;
                       padgap_pos[1] = Math.min(snp.size(), padgap_pos[0]+advance);
                       // iterate the rest of positions and update them with current alignments
                       for (int i = padgap_pos[0];i<padgap_pos[1];i++){
                           KnownSNP s = snp.get(i);
                           s.UpdatePileup(r, 0, 0, e.getOperator(), qualitybuffer, state[3]);
                           snp.set(i, s);
                       }                                               
                       state[0] += advance;
                       state[2] += e.getLength();
                       state[3] += e.getLength();
                                              
                   }else
                       {
                           state[2] += e.getLength();
                       state[3] += e.getLength();}
                  
               }
               else
               {   // increase both positions by same
                   // The cap uses the read bases left after element 1, even though a deletion
                   // consumes none. The SNP range also stops at the overlap end and at the list
                   // size.
                   val = Math.min(val, r.getReadLength()-state[1]);
                   
                   padgap_pos[1] = Math.min(stop-b.getStart(), padgap_pos[0]+val);
                   if (padgap_pos[1]>snp.size()){
                       padgap_pos[1] = snp.size();
                   }
                   // iterate the rest of positions and update them with current alignments
                   for (int i = padgap_pos[0];i<padgap_pos[1];i++){
                       KnownSNP s = snp.get(i);
                       s.UpdatePileup(r, 0, 0, e.getOperator(), qualitybuffer, state[3]);
                       snp.set(i, s);
                       
                   }                                               
                   
                   state[0] += val;
                   state[2] += val;
                   state[3] += val;
                   
               }
                snp.get(0).isInRegion = inRegionSetter;
      return snp;
  }
  
  /**
   * Gets the start base index.
   *
   * @param r the r
   * @param cigar the cigar
   * @param start the start
   * @return the start base index
   */
  private int getStartBaseIndex(SAMRecord r,List<CigarElement> cigar, int start) {
      // Returns the read-base index of the bed start. It starts from start minus the alignment
      // start and walks the CIGAR until the reference distance covered reaches that overlap,
      // adding clip and insertion lengths to the index. For example, a bed start of 1010 with a
      // read at 1000 and CIGAR 5S30M gives 10, then 15 after the clip, and the loop stops after
      // the match, returning 15. A read starting after the bed start stops at once with a negative
      // result, which buildPileup floors to 0.
      int basePos = 0;
      int overlap = start-r.getAlignmentStart();
      int baseIndex = overlap;
      for (CigarElement c : cigar){
          int length = c.getLength();
          CigarOperator o =c.getOperator();
          if (basePos>=overlap){
              break;
          }
          switch(o){ 
              case S:
              baseIndex+=length;
              continue;
          case M: basePos+=length;
              continue;
          case I: 
              baseIndex+=length;
              // An insertion adds its full length to the base index but only 1 to the reference
              // distance.
              basePos+=1;
              continue;
          case D: basePos+=length;
              continue;
          default: basePos+=length;
          baseIndex+=length;
          continue;
          
          }
      }
      return baseIndex;
      
  }
    /**
     * Instantiates a new copy number assigner.
     */
    public CopyNumberAssigner() {

    }

    /**
     * Instantiates a new copy number assigner.
     *
     * @param aberrations a stream of streambed
     * @param streamer a pair bam streamer
     * @param window the window
     * @param dlr the dlr
     * @param sampleMean mean log ratio of sample
     */
    public CopyNumberAssigner(VanKarmanVortexStream<StreamBed> aberrations
    		, PairBAMStreamer streamer
    		, int window
    		, double dlr
            , double sampleMean) {
        // Full construction runs the whole refinement: each arm's aberrations are refined and
        // stored in refined before the constructor returns, because forEach at the end is a
        // terminal operation.
        this.aberrations = aberrations;
        this.streamer = streamer;
        this.iscaWindow = window;
        this.dlr = dlr;
        this.streamer.Refresh();
        // The numeric arguments are passed to Refinery as they stand, and the deletion and
        // amplification counts that ComputeCopyNumber reads come from this object.
        this.refinery = new Refinery(0.5f, 8, 0.25, dlr, sampleMean, doDebug);

        this.sampleMean = sampleMean;
        this.refined = new ConcurrentHashMap<ChromosomeArmSequenceRecord, List<StreamBed>>();
        // Registers an identity loop for every arm so that each arm's segments can be fetched back
        // under the key "identity".
        Consumer<ChromosomeArmSequenceRecord> createLoopListener = key->{
            this.aberrations.AddLoopForStream(key,"identity",st -> st);
        };
        this.aberrations.keySet().map(e->(ChromosomeArmSequenceRecord)e).forEach(createLoopListener);
        Consumer<ChromosomeArmSequenceRecord> refineLoopResults = key->{
            // Passes the arm's segments through a second identity loop, refines every unfiltered
            // segment with RefineBed, and sorts the result with bedComparator before building a
            // gap-free list.
            VortexStream karman = new VortexStream((Stream<StreamBed>) this.aberrations.getResultsForStream(key).get("identity"));
            karman.loop("dump",st -> st);
            List<StreamBed> filtered =
                    getAberrations((Stream<StreamBed>) karman.getResults().get("dump"),key).sorted(Functions.bedComparator).collect(Collectors.toList());
           if (!filtered.isEmpty() && filtered.size()>=1)
           {
               List<StreamBed> refinedb = new ArrayList<StreamBed>();
               // add start and end pads as potentially filtered
               StreamBed b = filtered.get(0);
              // A filtered pad from 0 to the first segment's start is added, so the arm's list
              // begins at position 0.
              if( b.getStart()>0){
                StreamBed pad = new StreamBed(b.chr,b.getChrIndex(),0,b.getStart());
                pad.isFiltered=true;
        
                  refinedb.add(pad);
              
              }
              refinedb.add(filtered.get(0));
                    for(int i=1;i<filtered.size();i++){
                        StreamBed b1= filtered.get(i-1);
                        StreamBed b2 = filtered.get(i);
                        // Abutting segments are kept as they are. For segments with identical
                        // coordinates, the one with the higher score is kept, with b1 winning a
                        // tie.
                        if (b1.getStop()==b2.getStart()){
                            refinedb.add(b2);
                        }else
                        {if(b1.getStart()==b2.getStart()&&b1.getStop()==b2.getStop()){
                            // same regions
                            if (b1.getScore()>=b2.getScore())
                                refinedb.add(b1);
                            else
                                refinedb.add(b2);
                        }
                        else{
                        // If b2 is filtered, it is trimmed to start where b1 stops and is kept
                        // only if Predicates.stopgreaterthanstart accepts it. If b1 is filtered
                        // instead, b1 (already in the list) is trimmed to stop at b2's start.
                        if (b2.isFiltered){
                            b2.setStart(b1.getStop());
                            b2.setStartIndex(b1.getEndIndex());
                        if (Predicates.stopgreaterthanstart.test(b2)){
                            refinedb.add(b2);
                        }else{
                            System.out.println(b2);
                        }
                        }
                        else if (b1.isFiltered){
                            b1.setStop(b2.getStart());
                            b1.setEndIndex(b2.getStartIndex());
                            refinedb.add(b2);
                            
                        }else{
                            
                            // When neither segment is filtered, a filtered filler from b1's stop
                            // to b2's start is inserted. If the predicate rejects it, as with
                            // overlapping segments, a filler from b2's start to b1's stop is added
                            // instead. For example, b1 100-200 and b2 250-300 give a filler from
                            // 200 to 250 and then b2.
                            StreamBed sb = 
                                    new StreamBed(b1.chr,b1.getChrIndex(),b1.getStop(),b2.getStart());
                            sb.setStartIndex(b1.getEndIndex());
                            sb.setEndIndex(b2.getStartIndex());
                            sb.isFiltered=true;
                            if (Predicates.stopgreaterthanstart.test(sb)){
                                refinedb.add(sb);
                                }
                            else{
                            StreamBed sb2 =
                            new StreamBed(b1.chr,b1.getChrIndex(),b2.getStart(),b1.getStop());
                            sb2.setStartIndex(b2.getStartIndex());
                            sb2.setEndIndex(b1.getEndIndex());
                            sb2.isFiltered=true;
                            refinedb.add(sb2);
                            
                            }
                            if (Predicates.stopgreaterthanstart.test(b2)){
                                refinedb.add(b2);
                            }else{
                                StreamBed sb2 =
                                        new StreamBed(b1.chr,b1.getChrIndex(),b2.getStart(),b1.getStop());
                                        sb2.setStartIndex(b2.getStartIndex());
                                        sb2.setEndIndex(b1.getEndIndex());
                                        sb2.isFiltered=true;
                                        refinedb.add(sb2);
                                }
                        }
                        
                        
                        }
                    }
                    }
                    StreamBed last = filtered.get(filtered.size()-1); 
                    // A filtered pad runs from the last segment's stop to sequence length minus 1,
                    // so together with the start pad and the fillers the list covers the whole
                    // arm.
                    if (key.getSequenceLength()-1>last.getStop()){
                        StreamBed pad = new StreamBed(last.chr
                                ,last.getChrIndex(),last.getStop(),key.getSequenceLength()-1);
                        pad.isFiltered=true;
                        refinedb.add(pad);
                    
                    
                    }
                    
                    filtered = refinedb;
                    refinedb=null;

           
           }else{
               // An arm with no aberrations becomes one filtered segment from 0 to sequence length
               // minus 1.
               StreamBed b = new StreamBed(key.getSequenceName(),Utils.ChrAsInt(key.getSequenceName()),0,key.getSequenceLength()-1
                       );
               b.isFiltered = true;
               filtered.add(b);
               refined.put(key, filtered);
           }
            
            karman=null;
            refined.put(key, filtered);
            System.out.println(key.getSequenceName()+"  refined ");
           
        };
        // Mode 0 refines every arm in parallel and then drops the aberrations stream; any other
        // mode calls streamer.StreamsSNP. The range below supplies only mode 0.
        IntConsumer loopIdentity = mode->{
            switch (mode){
            case 0: this.aberrations.keySet().map(e->(ChromosomeArmSequenceRecord)e).parallel().forEach(refineLoopResults);
            this.aberrations = null;
                break;
            default:
                streamer.StreamsSNP();
                break;
                 };    
            
        };
        
        IntStream.range(0, 1).parallel().forEach(loopIdentity);

    }

    
public double[] ComputeCopyNumber(double[] target) throws Exception {

        
    // Centres the log ratios on sampleMean and sorts them, so target[0] is the minimum and the
    // last element is the maximum. The bandwidth is 1/200 of that range; a range of 4.0 gives h1 =
    // 0.02. An empty target throws from getAsDouble before any fitting.
    target = Functions.centralizeStream.apply(Arrays.stream(target), sampleMean)
            .sorted().toArray();
        double tmean = Arrays.stream(target).average().getAsDouble();

        double sd = Math.min(dlr,Math.sqrt(Stats.variance(target)));
        // estimateBandwidth
        double range = target[target.length - 1] - target[0];
        double h1 = range / 200.0;
        
         // The number of baseline windows is scaled by the ratio of streamer window to iscaWindow.
         // For example, 1000 values with a window of 5000 and an iscaWindow of 50000 give 100. A
         // result of 0 throws "No diploid values".
         int totalBaselineWindowCount = 
                (int)(target.length*((double)streamer.getWindow()/iscaWindow));

           if (totalBaselineWindowCount == 0)
               throw new Exception(("No diploid values"));
           
            // Weights are the refinery's deletion and amplification counts divided by the window
            // count, floored at 0.0001. For example, 5 deletions over 100 windows give del = 0.05.
            del = Math.max((double)refinery.getNumDel()/(double)totalBaselineWindowCount,0.0001);
            amp = Math.max((double)refinery.getNumAmp()/(double)totalBaselineWindowCount,0.0001);
        double[] means = { tmean };
        double[] sd2 = { dlr };
        double[] omegas = { 1.0 };
        numGauss = 1;

        diploid = 1.0 - amp - del;

        // A weight equal to the 0.0001 floor counts as absent. Both absent means one Gaussian at
        // the sample mean with sd dlr. Only deletions present gives two Gaussians (loss, diploid),
        // only amplifications gives two (diploid, gain), and both present gives three. Every
        // standard deviation is capped at dlr.
        if (del==0.0001 || amp==0.0001){
            if (del!=0.0001){
                double[] delarr = Functions.centralizeStream.apply
                        (refinery.getDelbuilder().build(),sampleMean).toArray();
                 delmean = Arrays.stream(delarr).average().getAsDouble();
                delSD = Math.min(dlr,Math.sqrt(Stats.variance(delarr)));

                    means = new double[] { delmean,tmean };
                    sd2 = new double[] { delSD, sd };
                    omegas = new double[] { del, diploid };
                    delarr = null;
                    numGauss = 2;
                
            }
            else if (amp!=0.0001){
                double[] amparr = Functions.centralizeStream.apply
                        (refinery.getAmpBuilder().build(),sampleMean).toArray();
                 ampmean = Arrays.stream(amparr).average().orElse(Double.NaN);
                 ampSD = Math.min(dlr,Math.sqrt(Stats.variance(amparr)));
                    means = new double[] { tmean,ampmean};
                    sd2 = new double[] {  sd,ampSD};
                    omegas = new double[] { diploid,amp };
                    amparr = null;
                    numGauss = 2;
                }
          
        }

        else
        {
            double[] amparr = Functions.centralizeStream
                    .apply(refinery.getAmpBuilder().build(),sampleMean).toArray();
            double[] delarr = Functions.centralizeStream
                    .apply(refinery.getDelbuilder().build(),sampleMean).toArray();

            delmean = Arrays.stream(delarr).average().getAsDouble();
            ampmean = Arrays.stream(amparr).average().getAsDouble();
            delSD = Math.min(dlr,Math.sqrt(Stats.variance(delarr)));
            ampSD = Math.min(dlr,Math.sqrt(Stats.variance(amparr)));
            means = new double[] { delmean,tmean, ampmean };

            sd2 = new double[] { delSD, sd, ampSD };
            omegas = new double[] { del, diploid, amp };
            amparr = null;
            delarr = null;
            numGauss = 3;
        }

        // ProgressiveRegression is seeded with the starting means, standard deviations and
        // weights. The switch below reads getBest as (mean, sd, height) triples, and its length
        // must match the number of Gaussians used, or an exception is thrown.
        ProgressiveRegression pgr = new ProgressiveRegression(target, h1, target[0]);
        pgr.fitMultipleGaussians(numGauss, means, sd2, omegas, false);
        System.out.println("copy number computation done");
        double[] params = pgr.getBest();
        gaussParams = new double[params.length + 3];

        final double deltore =0.98;
        double x0 = 0;
        copyNumbersForPeaks = new double[gaussParams.length / 3];
        switch (params.length) {

        case 9:
            // triple peak three free params each
            if (numGauss != 3)
                throw new Exception("Mismatch between gaussians and params");
            double[] peakx = {
                    Math.pow(2, params[0]), Math.pow(2, params[3]), Math.pow(2, params[6])
            };
            double[] yt = {
                    -0.5, 0.0, 0.5
            };

            // The fitted means are log2 ratios, so 2^mean gives the linear peak position. The
            // slope uses the diploid-to-gain spacing over a step of 0.5. For example,
            // peakx[1]=1.0 and peakx[2]=1.5 give m = 0.5/0.5 = 1.0, and the fourth peak lands at
            // log2(1.0*1 + 1.0) = 1.0, one step above the gain peak at 0.585.
            double m = (peakx[2] - peakx[1]) / (yt[2] - yt[1]);
            double y0 = peakx[1];
            x0 = 1.0;
            System.arraycopy(params, 0, gaussParams, 0, params.length);
            gaussParams[params.length] = Utils.log2(m * x0 + y0);
            // The extrapolated fourth peak takes its sd and height from the gain peak, and the
            // four peaks are labelled with copy numbers 1 to 4.
            gaussParams[params.length + 1] = params[7];
            gaussParams[params.length + 2] = params[8];
           
            copyNumbersForPeaks = new double[] {
                    1.0, 2.0, 3.0, 4.0
            };
            numGauss = 3;
            break;
        case 6:
            if (numGauss != 2)
                throw new Exception("Mismatch between gaussians and params");
            // A first fitted mean below 1.0 is read as loss and diploid peaks, and a gain peak is
            // extrapolated at log2(0.5*m + peakx[1]). For example, means -1 and 0 give peakx 0.5
            // and 1.0, m = 1.0, and a gain peak at log2(1.5) ≈ 0.585 with copy numbers 1, 2 and 3.
            if (params[0] < 1.0) {

                peakx = new double[] {
                        Math.pow(2, params[0]), Math.pow(2, params[3])
                };
                yt = new double[] {
                        -0.5, 0.0
                };
                m = (peakx[1] - peakx[0]) / (yt[1] - yt[0]);
                y0 = peakx[1];
                x0 = 0.5;
                System.arraycopy(params, 0, gaussParams, 0, params.length);
                gaussParams[params.length] = Utils.log2(m * x0 + y0);
                gaussParams[params.length + 1] = params[4];
                gaussParams[params.length + 2] = params[5];
                
                copyNumbersForPeaks = new double[] {
                        1.0, 2.0, 3.0
                };
                numGauss = 3;
            }

            else {
                // Otherwise the two peaks are read as diploid and gain, and a fourth-copy peak is
                // extrapolated at log2(m + peakx[0]). For example, peakx 1.0 and 1.5 give m = 1.0
                // and a peak at log2(2.0) = 1.0, with copy numbers 2, 3 and 4.
                peakx = new double[] {
                        Math.pow(2, params[0]), Math.pow(2, params[3])
                };
                yt = new double[] {
                        0.0, 0.5
                };
                m = (peakx[1] - peakx[0]) / (yt[1] - yt[0]);
                y0 = peakx[0];
                x0 = 1.0;
                System.arraycopy(params, 0, gaussParams, 0, params.length);
                gaussParams[params.length] = Utils.log2(m * x0 + y0);
                gaussParams[params.length + 1] = params[4];
                gaussParams[params.length + 2] = params[5];
                
                copyNumbersForPeaks = new double[] {
                        2.0, 3.0, 4.0
                };
                numGauss = 3;
            }
            break;
        case 3:
            if (numGauss != 1)
                throw new Exception("Mismatch between gaussians and params");
            // A single fitted peak moves to indices 3 to 5, with flanking loss and gain peaks at
            // log2(0.98*0.5 + p_main) and log2(0.98*1.5 + p_main). Both flanks take the main sd
            // and height 0.001. For p_main = 0.0 the flanks are log2(0.49) ≈ -1.03 and log2(1.47)
            // ≈ 0.556, and after scaling they carry very little weight.
            gaussParams = new double[params.length + 6];
            copyNumbersForPeaks = new double[gaussParams.length / 3];
            System.arraycopy(params, 0, gaussParams, 3, params.length);
            double p_main = params[0];
            x0 = (deltore * 0.5) + p_main;
            gaussParams[0] = Utils.log2(x0);
            gaussParams[1] = params[1];
            gaussParams[2] = 0.001;
         
            x0 = (deltore * 1.5) + p_main;
            gaussParams[6] = Utils.log2(x0);
            gaussParams[7] = params[1];
            gaussParams[8] = 0.001;
          
            copyNumbersForPeaks = new double[] {
                    1.0, 2.0, 3.0
            };

            numGauss = 3;
            break;

        default:
            throw new Exception("Invalid number of Gaussians");

        }
       
        // Heights are normalised after extension, but the raw fitted parameters are what the
        // method returns, not gaussParams.
        ScaleGaussParams();
        return params;
    }

/**
 * Scale gauss params.
 */
//Scale the height parameters to form a probability distribution
private void ScaleGaussParams(){
    
    // Divides every height (element 3*i+2) by the sum of the heights. For example, heights 2, 6
    // and 2 become 0.2, 0.6 and 0.2. A zero sum makes every height NaN, which later sends every
    // segment to the 2.0 fallback in CNAassigner.
    int tot = copyNumbersForPeaks.length;
   DoubleStream.Builder heightBuilder = DoubleStream.builder();
   // the last parameter in each model is the height of the gaussian 
   // scale each model parameter so that sum of last parameters = 1
   // since we get a probability for each copynumberpeak
IntConsumer createCoeffAt = i->{
       int base = 3*i+2;
       heightBuilder.add(gaussParams[base]);
      };
   
      IntStream.range(0, tot).forEach(createCoeffAt);
      double[] heights = heightBuilder.build().toArray();

      double sum = Arrays.stream(heights).sum();
      double[] scaled = Arrays.stream(heights).map(f->f/sum).toArray();
  
   IntConsumer scaleStateCoeff = i-> {
       gaussParams[3*i+2] = scaled[i];
     
   };
   
    IntStream.range(0, copyNumbersForPeaks.length).forEach(scaleStateCoeff);      
     
}

/**
 * Gaussian.
 *
 * @param peak the peak
 * @param x the x
 * @return the double
 */
private double Gaussian(double[] peak,double x){
    // Returns the weighted normal density height/(s*sqrt(2*pi)) * exp(-0.5*((x-u)/s)^2). For
    // example, u = 0, s = 1, height 1 and x = 0 give about 0.3989.
    double u = peak[0];
    double s = peak[1];
    double dx = peak[2];
    return dx/(s*Math.sqrt(2*Math.PI))*Math.exp(-0.5*Utils.square((x-u)/s));
}

/**
 * Assign.
 */
public void Assign() {
        // Without an exon BED, each arm's segments are mapped through CNAassigner directly. With
        // one, segments and exons are registered on a shared VanKarmanVortexStream, arms keyed by
        // record and exons by chromosome name, under the loops "assign" and "exonAssign".
        if (!exonBedSet) {
            Consumer<ChromosomeArmSequenceRecord> assignDirectly = 
                    key->{
                    List<StreamBed> assigned = refined.get(key).stream().map(CNAassigner)
                    .collect(Collectors.toList());
            refined.put(key, assigned);
            };
            refined.keySet().forEach(assignDirectly);

        } else {
            VanKarmanVortexStream exonstream = new VanKarmanVortexStream();
            Consumer<ChromosomeArmSequenceRecord> assignstream = k -> {
                exonstream.AddStream(k, refined.get(k).stream());
                exonstream.AddLoopForStream(k, "assign",
                        (Function<Stream<StreamBed>, Stream<StreamBed>>) ss->ss.map(CNAassigner));

            };
            refined.keySet().forEach(assignstream);

           Consumer<String> assignstreamEx = k -> {
                exonstream.AddStream(k, exons.get(k).build());
                exonstream.AddLoopForStream(k, "exonAssign",
                        (Function<Stream<ExonBed>, Stream<ExonBed>>) ss->ss.map(exonScorer).map(ExAssigner));

            };
            exons.keySet().forEach(assignstreamEx);
            // Mode 0 stores the assigned segments back into refined. Mode 1 drains the exon
            // results per chromosome and prints only their count, so exon copy numbers are not
            // kept in any field.
            IntConsumer assignLoop = s -> {
                if (s == 0) { 
                    Consumer<ChromosomeArmSequenceRecord> retrieve = 
                            key->{
                    refined.put(key, ((Stream<StreamBed>)exonstream.getResultsForStream(key).get("assign"))
                            .collect(Collectors.toList()));};
                    refined.keySet().forEach(retrieve);} 
                
                else if(s==1) {
                    Consumer<String> retrieveExon = 
                            k->{
                        List<ExonBed> ebs = ((Stream<ExonBed>)exonstream.getResultsForStream(k).get("exonAssign"))
                                .collect(Collectors.toList());
                        System.out.println(ebs.size());
                    };
                    exons.keySet().parallelStream().forEach(retrieveExon);
                }
            };
            IntStream.range(0, 2).parallel().forEach(assignLoop);

        }
     // Sorts each arm's list in place and walks it once. A segment with the same chromosome and
     // coordinates as the last kept one replaces it only when the kept one has copy number 2.0 or
     // the same copy number; otherwise the new duplicate is dropped. For example, A 0-100 at 2.0
     // followed by B 0-100 at 1.4 keeps B, while A at 3.0 keeps A. Lists of one segment are left
     // as they are.
     Consumer<ChromosomeArmSequenceRecord> mergeNeighbourSegs = key -> {
        List<StreamBed> merged = refined.get(key);
        merged.sort(Functions.bedComparator);
        if (merged.size()>1){
        List<StreamBed> mergeSegs = new ArrayList<StreamBed>();
        mergeSegs.add(merged.get(0));
        for (int i=1;i<merged.size();i++){
            StreamBed bold =  mergeSegs.get(mergeSegs.size()-1);
            StreamBed bnew = merged.get(i);
            
            if (bold.chr.equalsIgnoreCase(bnew.chr)&&
                    bold.getStart()==bnew.getStart()&&
                    bold.getStop()==bnew.getStop()){
                if (bold.getCN()==2.0||bold.getCN()==bnew.getCN()){
                    // replace the previous segment with the new one
                    mergeSegs.remove(mergeSegs.size()-1);
                    mergeSegs.add(bnew);
                }
            }else{
                mergeSegs.add(bnew);
            }
        }
 
        refined.put(key, mergeSegs);
        mergeSegs = null;
        
        }
 
    };  
     refined.keySet().forEach(mergeNeighbourSegs);
        
        System.out.println("assigning done");

    }


/**
 * Call SNP.
 *
 * @return the stream
 */
public Stream<Stream<StreamBed>> callSNP() {

        // Only arms whose sequence name is chr13, chr10 or chr8, ignoring case, are processed.
        // Each arm's beds are handled in parallel, but forEachOrdered keeps both the arms and
        // their beds in their original order in the result.
        Stream.Builder<Stream<StreamBed>> chrBeds = Stream.builder();

        Function<ChromosomeArmSequenceRecord, Stream<StreamBed>> completeSNPcalling = chr -> {

            Function<StreamBed, StreamBed> snpPileUpfromKnownSnpStream = b -> {

                int start = b.getStart();
                int stop = b.getStop();
                boolean filtered = b.isFiltered;
                String chr2 = b.chr;
                int chrindex = b.getChrIndex();
                double cn = b.getCN();
                double score = b.getScore();
                double logR = b.getCalculatedLogRatio();
                
                
                // A bed longer than 100000 is split into 5000-wide windows that copy its copy
                // number, filter flag, score and log ratio. Each window is piled up on its own,
                // and the pooled, sorted SNPs are attached to the original bed. For example,
                // 0-120000 becomes 24 windows, the last one 115000-120000.
                if ((stop - start) > 100000)
                    {   // split large regions into windows of 5000
                        Stream.Builder<StreamBed> beds = Stream.builder();
                        int s = start;
                        int e=s;
                        int pad=0;
                        while(e<stop){
                            
                           int winSize = 5000;
                           e=Math.min(stop, s+winSize);                            
                            StreamBed newb = new StreamBed(chr2,chrindex,s,e);
                            newb.setCN(cn);
                            newb.isFiltered = filtered;
                            newb.score = score;
                            newb.setLogRatio(logR);
                                  beds.add(newb);
                                  
                            s = Math.min(stop, e);
                            pad++;
                        }
                        Stream.Builder<KnownSNP> snpbuilder = Stream.builder();
                        // for each of the bed calculate using snppet callers
                        Stream<StreamBed> calledWindows = beds.build().map(snppet);
                        Consumer<StreamBed> combine = tb->{
                            Consumer<KnownSNP> combineall = k->{
                                snpbuilder.add(k);
                            };
                            tb.getKnownSNPs().forEach(combineall);
                        };
                        calledWindows.forEach(combine);
                        
                        b.setKnownSNP(snpbuilder.build().sorted(Functions.snpComparator));
                        return b;
                    }else 
                     return snppet.apply(b);
                
            };

            Stream.Builder<StreamBed> refinedBeds = Stream.builder();
            refined.get(chr).stream().parallel().map(snpPileUpfromKnownSnpStream)
                    .forEachOrdered(bed->refinedBeds.add(bed));
            System.out.println("Done SNPCalling : " + chr.getSequenceName());
            return refinedBeds.build();
        };

        Predicate<ChromosomeArmSequenceRecord> isSnpChromosome = chr -> {
            return chr.getSequenceName().equalsIgnoreCase("chr13") || chr.getSequenceName().equalsIgnoreCase("chr10") || chr.getSequenceName().equalsIgnoreCase("chr8");

        };
        refined.keySet().stream().filter(isSnpChromosome).parallel().map(completeSNPcalling).forEachOrdered(beds -> chrBeds.add(beds));

        return chrBeds.build();

    }

/**
 * Drops leading SNPs until one has hetProb above thresh. Then, for each remaining start index, it
 * scans forward and adds up getHetState, counting SNPs flagged isHet. A run becomes suspect once
 * the sum exceeds 4 while fewer than 5 SNPs are het, and closes when the sum drops below 4 or more
 * than 5 are het. The scan runs once per start index, so the cost grows with the square of the SNP
 * count.
 */
private Stream<StreamBed> calcLOH(List<KnownSNP> confidentSNP,double thresh){
   Stream.Builder<StreamBed> s = Stream.builder();
    Predicate<KnownSNP> khet = k->k.getHetProb()>thresh ;
    List<KnownSNP> contigious = JispUtils.skipUntil(confidentSNP.stream(), khet).collect(Collectors.toList());
    IntConsumer callLOH = i->{
      
      List<KnownSNP> subsnps = contigious.subList(i, contigious.size());
   
      Stream.Builder<StreamBed> streambuilder = Stream.builder();
      double cumulated_hetstate = 0.0;
      double previous_cumulative = cumulated_hetstate;
      int segment_hetcount = 0;
      String chrom = subsnps.get(0).getChr();
      int chrindex  = Utils.ChrAsInt(chrom);
      int start = subsnps.get(0).getStart();
      
      boolean complete = false;
      boolean suspectLOH = false;
      // The scan starts at j = 1, so the first SNP of each window sets the segment start but does
      // not add to the sum.
      for (int j = 1;j<subsnps.size();j++){
          
          cumulated_hetstate += subsnps.get(j).getHetState();
          if (subsnps.get(j).isHet)
          segment_hetcount++;
         if (cumulated_hetstate>4&&segment_hetcount<5)
             suspectLOH = true;
          
         if ((cumulated_hetstate<4||segment_hetcount>5)&&suspectLOH){
              // close the suspected segment and reset everything
              StreamBed roh_segment = new  StreamBed(chrom, chrindex, start, subsnps.get(j-1).getStop());
              // The closed segment ends at the previous SNP and stores the sum from before that
              // SNP, both as its score and as its log ratio.
              roh_segment.setScore(previous_cumulative);
              roh_segment.setLOH(true);
              roh_segment.setLogRatio(previous_cumulative);
              streambuilder.add(roh_segment);
              cumulated_hetstate = 0.0;
              segment_hetcount = 0;
              complete = true;
              suspectLOH = false;
              
              break;
          }else
              previous_cumulative = cumulated_hetstate;
      }
      // A run still suspect at the end of the list is closed at the last SNP, with the final sum.
      if (!complete&&(cumulated_hetstate>4||segment_hetcount>5)&&suspectLOH){
          // suspect at end..need to close
          StreamBed roh_segment = new  StreamBed(chrom, chrindex, start, subsnps.get(subsnps.size()-1).getStop());
          roh_segment.setLOH(true);
          roh_segment.setScore(cumulated_hetstate);
          roh_segment.setLogRatio(cumulated_hetstate);
          streambuilder.add(roh_segment); 
          
      }
      BinaryOperator<StreamBed> maxScore = (b1, b2) -> {
          if (b1.getScore() >= b2.getScore())
              return b1;
          return b2;
      };
      // At most one segment is added per start index, so the sort and max-score reduce only unwrap
      // it. The outer builder is filled from parallel tasks under its own lock, so the order of
      // the output segments is not fixed, and segments from neighbouring start indices may
      // overlap.
      Optional<StreamBed> ohet = streambuilder.build().sorted(Functions.bedComparator).reduce(maxScore);
      try {
       if (ohet!=null && ohet.isPresent()){
           synchronized (s) { s.add(ohet.get()); }
       }
      } catch(Exception ex){ }
           
    };
    IntStream.range(0, contigious.size()).parallel().forEach(callLOH);

   
    return s.build();
    
}
/**
 * Call AOH.
 *
 * @param home the known snp zip file
 * @param libsize the libsize
 * @throws IOException Signals that an I/O exception has occurred.
 */
public void callAOH(String home,double libsize) throws IOException {
    // Per chromosome of the design beds, the beds' SNPs are pooled and sorted, filtered, annotated
    // from the known-SNP zip and scored. Files.createFile throws if snpOutput already exists.
    // hetThreshold is 1 - libsize; for example, libsize 0.3 gives 0.7.
    ConcurrentMap<String, ?> designBeds = streamer.getDesignBuilder();
  
    loh = new  ConcurrentHashMap<String,Stream<StreamBed>>();
    Files.createFile(snpOutput);
    snpKarman = new ConcurrentHashMap<String,Stream<KnownSNP>>();
    totalSNP=0;
    double hetThreshold = 1.0-libsize;
        
    designBeds.keySet().forEach(c->{
                  Stream<StreamBed> snpstream = (Stream<StreamBed>) designBeds.get(c);
          Stream<KnownSNP> results = AOH.andThen(applyFilters).apply(snpstream);
                    try {
                            Function<KnownSNP, KnownSNP> doTarget = s->{
                                
                                totalSNP++;
                                // Frequencies below 0.2 or above 0.8 are homozygous: hetProb
                                // becomes 0 and the observed frequencies end as (af, 1-af),
                                // overwriting the values set just before. Other SNPs score with a
                                // normal density centred at 0.5 with sd 0.25, or, for known SNPs,
                                // with a mixture around the SNP's average heterozygosity. The
                                // score is compared with hetThreshold to decide which counter to
                                // increment.
                                double af = s.getMaxAF();
                                double[] minPeak = new double[]{0.5, 0.25, 1};
                                s.setHetProb(0.5*Gaussian(minPeak, af)*Gaussian(minPeak, 1.0-af));
              
                              if (af<0.2 || af>0.8){
                                  // homo
                                  if (af < 0.2)
                                      s.setObservedAFs(0.5*Gaussian(minPeak, af), 1.0-0.5*Gaussian(minPeak, af));
                                  else
                                      s.setObservedAFs(0.5*Gaussian(minPeak, 1.0-af), 1.0-0.5*Gaussian(minPeak, 1.0-af));
                                  s.setHetProb(0.0);
                                  homSNPs++;
                                  s.setObservedAFs(af,1-af);
                                  }else{
                                      if (!s.isKnown){
                                          // For af = 0.5 the density is about 1.596, and for af =
                                          // 0.3 it is 1.596*exp(-0.5*0.8^2) ≈ 1.159, so with the
                                          // default height of 1 a threshold below 1 marks most
                                          // mid-range SNPs as het.
                                          double prob = Gaussian(minPeak, af);
                                          
                                          if (prob>hetThreshold)
                                                hetSNPs++;
                                                else
                                                    homSNPs++;
                                          s.setHetProb(prob);
                                          s.setObservedAFs(af, 1-af);
                                      }else{
                                          double[] peaks = {s.getAveHet(),s.getAveHetSE(),1.0};
                                          double prob = s.getAveHet()*Gaussian(peaks, af)+
                                                  (1.0-s.getAveHet())*Gaussian(peaks, 1.0-af);
                                          if (prob>hetThreshold)
                                          hetSNPs++;
                                          else
                                              homSNPs++;
                                          s.setHetProb(prob);
                                          s.setObservedAFs(af, 1-af);
                                      }
                                      
                                  }
                                return s;
                          };

                          // The stored stream is lazy, so doTarget and its counter updates run
                          // only when goSeg collects this chromosome. If annotation throws,
                          // nothing is stored for the chromosome.
                          snpKarman.put(c, annotateWithKnownSNP
                                  (c, home, results).
                          map(doTarget).sorted(Functions.snpComparator));
                           
                    } catch (IOException f) {
                        f.printStackTrace();
                        
                    }
                    
    });
    
    // Each chromosome's SNPs are collected once into a list. Two parallel tasks then share that
    // list without changing it: one appends the SNPs to snpOutput, the other runs calcLOH with
    // threshold 0.05 and records any segments in loh.
    Consumer<String> goSeg = c -> {
        List<KnownSNP> sk= snpKarman.get(c).collect(Collectors.toList());
       IntConsumer callBuffer = i -> {
           if (i==0){
               dump.apply(sk.stream());
           }
           else if (i==1){
           List<StreamBed> b = calcLOH(sk,0.05).collect(Collectors.toList());
           if (b!=null&&!b.isEmpty()){
               loh.put(c, b.stream());
           }
           }
       
       };
       IntStream.range(0,2).parallel().forEach(callBuffer);
    
    };
    designBeds.keySet().stream().forEachOrdered(goSeg);

}

/**
 * Annotates called snps with the known snps of the same chromosome in the zip file.
 *
 * @param chr the chromosome
 * @param zipPath the known snp zip file
 * @param snps the called snps in genomic order
 * @return the annotated snps
 * @throws IOException Signals that an I/O exception has occurred.
 */
private Stream<KnownSNP> annotateWithKnownSNP(String chr, String zipPath, Stream<KnownSNP> snps) throws IOException {
    // Reads only the first zip entry and keeps the block of lines from the first line on this
    // chromosome up to the next line on another chromosome, so the file must be grouped by
    // chromosome. Called SNPs and known lines are then merge-joined, and both must be sorted by
    // position. If the zip has no entries, the returned stream is empty and the called SNPs are
    // lost.
    int chrindex = Utils.ChrAsInt(chr);
    knownSnpCount = 0;
    Stream.Builder<KnownSNP> annotated = Stream.builder();
    ZipFile zip = new ZipFile(new File(zipPath));
    Optional<? extends ZipEntry> entry = zip.stream().findFirst();
    if (entry.isPresent()) {
        try (InputStream in = zip.getInputStream(entry.get());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            Predicate<String> onChr = line -> Utils.ChrAsInt(line.split("\t")[0]) == chrindex;
            Predicate<String> notBlank = v -> !v.equalsIgnoreCase("_") && !v.equalsIgnoreCase("0");
            Iterator<String> known = JispUtils.takeWhile(JispUtils.skipUntil(reader.lines(), onChr), onChr).iterator();
            Iterator<KnownSNP> called = snps.iterator();
            while (called.hasNext() && known.hasNext()) {
                String[] fields = known.next().split("\t");
                List<String> alleles = Arrays.stream(fields[10].trim().split(",")).filter(notBlank)
                        .collect(Collectors.toList());
                KnownSNP snp = called.next();
                int start = snp.getStart();
                // advance the known snps up to the called snp
                while (Integer.parseInt(fields[1]) < start && known.hasNext()) {
                    fields = known.next().split("\t");
                }
                // pass through called snps that lie before the known snp
                while (Integer.parseInt(fields[1]) - 1 > start && called.hasNext()) {
                    annotated.add(snp);
                    snp = called.next();
                    start = snp.getStart();
                }
                // A known line matches when column 1 minus 1 equals the called start; for example,
                // a known line at 1001 matches a called SNP starting at 1000. Columns 7 and 8
                // become the average heterozygosity and its standard error.
                if (Integer.parseInt(fields[1]) - 1 == start) {
                    snp.setAveHet(Double.parseDouble(fields[7]));
                    snp.setAveHetSE(Double.parseDouble(fields[8]));
                    snp.isKnown = true;
                    knownSnpCount++;
                }
                annotated.add(snp);
            }
            // Called snps after the last known line of the chromosome pass through unannotated.
            called.forEachRemaining(annotated::add);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    return annotated.build();
}

/**
 * Call LOH.
 *
 * @param snpFile the known snp bed file
 * @param zipped whether the snp file is a zip
 * @throws IOException Signals that an I/O exception has occurred.
 */
public void callLOH(String snpFile, boolean zipped) throws IOException {
    // Attaches the known SNP lines overlapping each refined bed, arm by arm, then prints totals,
    // builds knownAFBuilder and runs AssignZygosity. Exceptions are printed and rethrown.
    try {
        Path path = new File(snpFile).toPath();
        Consumer<ChromosomeArmSequenceRecord> loadSnps = chr -> {
            List<StreamBed> beds = refined.get(chr);
            System.out.println(chr.getSequenceName() + ":snps:" + beds.size());
            Function<StreamBed, StreamBed> attachSnps = b -> {
                try {
                    String bedChr = b.chr;
                    int bedStart = b.getStart();
                    int bedStop = b.getStop();
                    // The first line of the chromosome that overlaps the bed is found first, and
                    // then lines are taken only while they overlap. This means the file must be
                    // sorted, because the first non-overlapping line ends the take.
                    Predicate<String> onChr = line -> line.split("\t")[0].equalsIgnoreCase(bedChr);
                    Predicate<String> overlaps = line -> {
                        int lo = bedStart;
                        int hi = bedStop;
                        if (bedStart > bedStop) {
                            lo = bedStop;
                            hi = bedStart;
                        }
                        String[] fields = line.split("\t");
                        boolean endAfter = Integer.parseInt(fields[2]) >= lo;
                        boolean startBefore = Integer.parseInt(fields[1]) <= hi;
                        return endAfter && startBefore;
                    };
                    if (!zipped) {
                        // The plain-file path opens and scans the file again for every bed.
                        // try-with-resources closes each line stream.
                        try (Stream<String> fileLines = Files.lines(path)) {
                            List<String> lines = JispUtils.takeWhile(JispUtils.skipUntil(fileLines, onChr.and(overlaps)),
                                    overlaps).collect(Collectors.toList());
                            b.setKnownSNP(transform.apply(lines.stream()));
                        }
                    } else {
                        ZipFile zip = new ZipFile(new File(snpFile));
                        Optional<? extends ZipEntry> entry = zip.stream().findFirst();
                        if (entry.isPresent()) {
                            try (InputStream in = zip.getInputStream(entry.get());
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                                List<String> lines = JispUtils.takeWhile(JispUtils.skipUntil(reader.lines(),
                                        onChr), overlaps).collect(Collectors.toList());
                                countSnps += lines.size();
                                b.setKnownSNP(transform.apply(lines.stream()));
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return b;
            };
            if (!zipped) {
                refined.put(chr, beds.stream().map(attachSnps).collect(Collectors.toList()));
            } else {
                // The zipped path loads the whole first entry into memory once per arm and tests
                // every line against every bed, without swapping bounds. The cost is lines times
                // beds per arm.
                List<String> allLines = new ArrayList<String>();
                try {
                    ZipFile zip = new ZipFile(new File(snpFile));
                    Optional<? extends ZipEntry> entry = zip.stream().findFirst();
                    if (entry.isPresent()) {
                        InputStream in = zip.getInputStream(entry.get());
                        allLines = new BufferedReader(new InputStreamReader(in)).lines()
                                .collect(Collectors.toList());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                int from = 0;
                for (StreamBed b : beds) {
                    String bedChr = b.chr;
                    int bedStart = b.getStart();
                    int bedStop = b.getStop();
                    List<String> overlapping = new ArrayList<String>();
                    for (int i = from; i < allLines.size(); i++) {
                        String[] fields = allLines.get(i).split("\t");
                        if (fields[0].equalsIgnoreCase(bedChr) && Integer.parseInt(fields[1]) <= bedStop
                                && Integer.parseInt(fields[2]) >= bedStart) {
                            overlapping.add(allLines.get(i));
                        }
                    }
                    countSnps += overlapping.size();
                    b.setKnownSNP(transform.apply(overlapping.stream()));
                }
            }
        };
        refined.keySet().stream().forEachOrdered(loadSnps);
        System.out.println(countSnps);
        double[] afs = knownAFBuilder.build().sorted().toArray();
        System.out.println("afs :" + afs.length);
        // Runs after every arm has its known SNPs, because it calls them by reading reads at each
        // SNP.
        AssignZygosity();
    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
}

/**
 * Calls the snps of every refined bed and runs the bayes call on all of them.
 */
private void AssignZygosity() {
    // Arms are called in parallel. Each bed's SNPs are then pulled through its lazy stream, which
    // is when caller's copy-number and frequency step runs, and are pooled in arm order for the
    // Bayes step.
    Consumer<ChromosomeArmSequenceRecord> callChr = chr -> {
        System.out.println("calling   " + chr.getSequenceName());
        refined.put(chr, refined.get(chr).stream().map(caller).collect(Collectors.toList()));
    };
    refined.keySet().stream().parallel().forEach(callChr);
    Stream.Builder<KnownSNP> allSnps = Stream.builder();
    Consumer<ChromosomeArmSequenceRecord> collect = chr -> refined.get(chr).stream()
            .forEachOrdered(b -> b.getKnownSNPs().forEach(snp -> allSnps.add(snp)));
    refined.keySet().stream().forEach(collect);
    try {
        BayesCall(allSnps.build());
    } catch (IOException e) {
        e.printStackTrace();
    }
}

/**
 * Bayes call.
 *
 * @param snps the snps
 * @throws IOException Signals that an I/O exception has occurred.
 */
private void BayesCall(Stream<KnownSNP> snps) throws IOException {

    // filter the prohibited homozygous sites
    Predicate<KnownSNP> pred = k->
    k.getAltBase()==k.getRefBase()||k.getAltBase()=='N'||
    k.getRefBase()=='N';
    
    
    // Drops sites whose alt base equals the ref base, or where either base is N.
    snps = snps.filter(pred.negate());
    List<KnownSNP> ksnps = snps.collect(Collectors.toList());
 
    BayesCallSample(ksnps.stream());
}

public void BayesCallSample(Stream<KnownSNP> ksnps) throws IOException {
    
    // samplePi sets each SNP's five terms to aveHet * f_i * (1 - f_i), where f_i is population i's
    // share of the population total. For example, populations [1, 1, 1, 1, 0] with aveHet 0.4 give
    // 0.075 four times and 0. A zero total gives NaN terms. Indices 0 to 4 are read directly, and
    // probcalc indexes the five-column hetprob by population, so the code works with exactly five
    // populations.
    List<KnownSNP> whole = ksnps.collect(Collectors.toList());
    
    Function<KnownSNP, KnownSNP> samplePi = s->{
    
        double aveHet = s.getAveHet();
        double p_is[] = {aveHet,aveHet,aveHet,aveHet,aveHet};
        double[] p_target = new double[5];
        
        double ptarg = Arrays.stream(s.populations).sum();
        IntConsumer snpcCalc = i->{p_target[i]  = p_is[i]*(s.populations[i]/ptarg) * 
        (1.0 - s.populations[i]/ptarg) ;};
        IntStream.range(0, 5).forEach(snpcCalc);
    s.setP_i(Arrays.stream(p_target).map(dbl->dbl/1.0).toArray());
    return s;
    };
    List<KnownSNP> ksnps1 = whole.stream().map(samplePi)
            .collect(Collectors.toList());
    
    DoubleStream.Builder pdTermBuilder = DoubleStream.builder();
    Stream.Builder<double[]> numer = Stream.<double[]>builder();
    
    // store the log probabilities while computing p(d|td)
    Consumer<KnownSNP> addLogLikelihoods = s-> {

        // SNPs with either observed frequency in (0.2, 0.8) add log(sum p_i) to the evidence and
        // log(p_i*p*(1-p)) per population. Other SNPs add 1 - sum(1 - p_i), which is sum p_i - 4,
        // and log(p_i*(1 - p*(1-p))). p is the ref frequency when it exceeds the alt frequency.
        double p_d = s.getObservedAltAF();
          double p_dtd = s.getObservedRefAF();
          
          if ((p_d>0.2 && p_d<0.8)||(p_dtd>0.2&&p_dtd<0.8)){
        pdTermBuilder.add(Math.log(Arrays.stream(s.getP_i()).sum()));
        double[] p_did = Arrays.stream(s.getP_i()).map(f->Math.log(f*p_d*(1.0-p_d))).toArray();
        if (p_dtd>p_d){
           p_did = Arrays.stream(s.getP_i()).map(f->Math.log(f*p_dtd*(1.0-p_dtd))).toArray(); 
        }
        
        numer.add(p_did);
        
        }else{
            double s1 = Arrays.stream((Arrays.stream(s.getP_i()).map(f->1.0-f).toArray()))
                    .sum();  
            
            pdTermBuilder.add(1.0 - s1);
        double[] p_did = Arrays.stream(s.getP_i())
                .map(f->Math.log(f*(1.0-p_d*(1.0-p_d)))).toArray();
        if (p_dtd>p_d){
           p_did = Arrays.stream(s.getP_i()).map(f->Math.log(f*(1.0-p_dtd*(1.0-p_dtd)))).toArray(); 
        }
        
        numer.add(p_did); 
        }

    };
    ksnps1.stream().forEach(addLogLikelihoods);
    // Non-finite evidence terms, such as log 0, are dropped. Dividing each remaining term by their
    // sum and adding them up gives pd = 1.0 whenever the sum is finite and non-zero; for example,
    // terms -2 and -3 give 0.4 + 0.6.
    double[] pdTerms = pdTermBuilder.build().filter(dbl->Double.isFinite(dbl)).toArray();
    final double denom = Arrays.stream(pdTerms).sum();
    //p(d)
    final double pd = Arrays.stream(pdTerms).map(dbl->dbl/denom).sum();
    double[] bayes_likelihood = 
                    ((Function<Stream<double[]>,double[]>)doubles->{
                        // sum all the columns of a matrix
                        double[] columnSums = new double[5];
                        
                        doubles.forEach(counted->{
                          IntStream.range(0, counted.length).forEach(q->{
                              if (Double.isFinite(counted[q]))
                              columnSums[q]+=counted[q];});  });
                        
                        return columnSums;}).apply(numer.build());
    // add up all the columns to  sum(p(d|td))
    final double tot = Arrays.stream(bayes_likelihood).sum();
    
    // Column sums, which skip non-finite entries, are normalised to sum to 1 and mapped through
    // 0.2*exp(d - pd). For example, column sums -10, -30, -20, -40 and 0 become 0.1, 0.3, 0.2, 0.4
    // and 0, and the first becomes 0.2*exp(-0.9) ≈ 0.081.
    bayes_likelihood = Arrays.stream(bayes_likelihood).map(dbl->dbl/tot).toArray();

    final double he = 0.2;
   
    Function<Double,Double> prob = 
    d->he*Math.exp(d-pd);
    double[] hetprob = Arrays.stream(bayes_likelihood).boxed().map(prob)
    .mapToDouble(dd->dd).toArray();
    Function<KnownSNP,KnownSNP> probcalc =
    b->{
        double[] p_i = b.populations;
        double lastHetTerm = 0.0;
        double hetSum = 0.0;
        for (int i=0;i<p_i.length;i++){
            // hetSum weights each population's raw value p*(1-p) by its column's probability, and
            // lastHetTerm keeps the last population's value. A sum above 1 is scaled by that last
            // value when it is below 1, and otherwise by the first population; for example, 1.5
            // with a last population of 0.5 becomes 0.375.
            hetSum += hetprob[i]*p_i[i]*(1.0-p_i[i]) ;
            lastHetTerm = p_i[i]*(1.0 - p_i[i]);

         
        }
        if (hetSum>1.0)
            if(lastHetTerm<1.0)
         hetSum*=lastHetTerm;
            else
                hetSum*=p_i[0];
        b.setHetProb(hetSum);
        return b;
    };
    
    ksnps1 = ksnps1.stream().map(probcalc).collect(Collectors.toList());

    // Throws if snpOutput already exists, so running callAOH and then callLOH on the same path
    // fails here. Each SNP's toString is appended with no separator added, and write failures are
    // ignored.
    Files.createFile(snpOutput);
    Consumer<KnownSNP> add = l-> {
        try {
            Files.write(snpOutput, l.toString().getBytes(), StandardOpenOption.APPEND);
        } catch (Exception e) {}
        };
    ksnps1.stream().forEachOrdered(add);
    
 DoubleStream.Builder dhet = DoubleStream.builder();
 Consumer<KnownSNP> hethom = s-> {
dhet.add(s.getHetProb());
          };
   ksnps1.stream().forEachOrdered(hethom);
   double[] sortedbysnp = dhet.build().toArray();
}

/**
 * Filtered segments pass through unchanged, and the others are refined with RefineBed. The mapping
 * is lazy, so the catch here covers only building the pipeline; RefineBed catches its own failures
 * and returns the bed unchanged.
 */
public Stream<StreamBed> getAberrations(Stream<StreamBed> s,ChromosomeArmSequenceRecord chr){
    try {
        Function<StreamBed, StreamBed> refineabe = b->{
           if (!b.isFiltered) {
            return RefineBed(b,chr);
        }else
            return b;
        }; 
        
        return s.parallel().map(refineabe);
    } catch (Exception e2) {
        return Stream.empty();
    }
    
}

/**
 * Collect diploid.
 *
 * @param bed the bed
 * @param chr the chr
 */
private void collectDiploid(StreamBed bed,ChromosomeArmSequenceRecord chr){
    try {
        
        // Segments on chrX or chrY, ignoring case, are skipped. Bins here use the streamer window
        // instead of iscaWindow, and the counts go to Refinery.CollectDiploid instead of Refine.
        // Any exception is ignored silently.
        if (bed.chr.equalsIgnoreCase("chrX")||bed.chr.equalsIgnoreCase("chry"))
            return;
        int window = streamer.getWindow();
        List<Stream<SAMRecord>> samStreams = streamer.getOverlapping(bed, chr);
        // The last argument to getPQStartStops differs from RefineBed's, so the arm bounds may
        // differ between the two methods.
        int[] arm = MathUtils.getPQStartStops(bed,streamer.getWindow(),chr,0);
        int expected = (arm[1]-arm[0])/window;
        String chrom = bed.chr;
        int armStart = arm[0];
        int startBin = 0;
          if (bed.getStart()>arm[0])
              startBin = 
              (bed.getStart()-arm[0])/window;
          int endBin = expected;
          if (bed.getStop()>arm[1])
              endBin= startBin + 
              (arm[1]-bed.getStart())/window;
                  else
                      endBin= startBin + 
                      (bed.getStop()-bed.getStart())/window;
          if (startBin<0)
              startBin = 0;
          if (endBin<0)
              endBin = expected - 1;
              
        
          int chr2river = bed.getChrIndex();
          Stream.Builder<StreamBed> rivers = Stream.builder();
          IntStream.range(0, expected).forEach(i ->{
              
              rivers.add(new StreamBed(chrom,chr2river,
                      (i*window)+armStart
                      , (1+i)*window+armStart));
              
          });
         
          Stream<StreamBed> logReadR  = refineSample(bed,
            refineSample (bed,rivers.build(), chr, window, samStreams.get(0),true)
            , chr, window, samStreams.get(1),false);
        
        refinery.CollectDiploid( logReadR ,bed,startBin,endBin);
        
    } catch (Exception e) {
  
    }
}


/**
 * Refine bed.
 *
 * @param bed the bed
 * @param chr the chr
 * @return the stream bed
 */
private StreamBed RefineBed(StreamBed bed,ChromosomeArmSequenceRecord chr){
    
    try {
        
        // Segments on chrX or chrY come back unrefined. Any exception, such as a missing read
        // stream, also returns the input segment unchanged.
        if (bed.chr.equalsIgnoreCase("chrX")||bed.chr.equalsIgnoreCase("chrY"))
            return bed;
        List<Stream<SAMRecord>> samStreams = streamer.getOverlapping(bed, chr);
        
        int[] arm = MathUtils.getPQStartStops(bed,streamer.getWindow()
                ,chr,3);
        // Integer division drops a partial last bin. Windows are laid out from the arm start, one
        // iscaWindow wide each.
        int expected = (arm[1]-arm[0])/iscaWindow;
        String chrom = bed.chr;
        int armStart = arm[0];
        int startBin = 0;
          // startBin and endBin are the bed's first and last bin. For example, a bed from 1,000,000 to
          // 1,500,000 on an arm starting at 0 gives bins 10 to 15.
          if (bed.getStart()>arm[0])
              startBin = 
              (bed.getStart()-arm[0])/iscaWindow;
          int endBin = expected;
          // A segment running past the arm end is cut at it. For example, an arm from 0 to
          // 1,200,000, a segment from 1,000,000 to 1,500,000 and iscaWindow 100,000 give endBin =
          // 10 + 2 = 12.
          if (bed.getStop()>arm[1])
              endBin= startBin + 
              (arm[1]-bed.getStart())/iscaWindow;
                  else
                      endBin= startBin + 
                      (bed.getStop()-bed.getStart())/iscaWindow;
          if (startBin<0)
              startBin = 0;
          if (endBin<0)
              endBin = expected - 1;
              
        
          int chr2river = bed.getChrIndex();
          Stream.Builder<StreamBed> rivers = Stream.builder();
          IntStream.range(0, expected).forEach(i ->{
              
              rivers.add(new StreamBed(chrom,chr2river,
                      (i*iscaWindow)+armStart
                      , (1+i)*iscaWindow+armStart));
              
          });
         
          // The inner call adds sample read counts to the windows, and the outer call adds
          // reference counts to the same objects. Both use iscaWindow whatever window value is
          // passed.
          Stream<StreamBed> logReadR  = refineSample(bed,
            refineSample (bed,rivers.build(), chr, iscaWindow, samStreams.get(0),true)
            , chr, iscaWindow, samStreams.get(1),false);
        
        return refinery.Refine( logReadR , bed, startBin, endBin) ;
    } catch (Exception e) {
        return bed;
    }
}

/**
 * Refine sample.
 *
 * @param bed the bed
 * @param sb the sb
 * @param chr the chr
 * @param window the window
 * @param samstream the samstream
 * @param asSample the as sample
 * @return the stream
 */
private Stream<StreamBed> refineSample(StreamBed bed, Stream<StreamBed> sb,ChromosomeArmSequenceRecord chr,int window
        ,Stream<SAMRecord> samstream, boolean asSample){
    
    // Window indices are computed from the bed start. A read starting at or after the bed start
    // covers windows from (start - bedstart)/w, and if it ends before the bed stop the range ends
    // at (end - bedstart)/w + 1. For example, with bedstart 1,000,000 and w 100,000, a read from
    // 1,250,000 to 1,250,150 counts only window 2. A read ending at or before the bed start leaves
    // the range at 0 to the window count.
    List<StreamBed> s = sb.sorted(Functions.bedComparator).collect(Collectors.toList());
    samstream.forEach(r->{
        int alstart = r.getAlignmentStart();
        int alend =r.getAlignmentEnd();
        int bedstart = bed.getStart();
        int bedstop = bed.getStop();
        
        int offset_start = (alstart-bedstart) ;
        int offset_stop = (alend-bedstop) ;
        
        int startcounter = (alend-bedstart);
        int start = 0;
        int stop = s.size();
        
        if(offset_start>=0&&startcounter>0){
            start = (offset_start)/iscaWindow;
            if (offset_stop<0){
                int endcounter = (Math.abs(startcounter)/iscaWindow)+1;
                stop = Math.min(endcounter , s.size());
            }
         }else if(offset_start<0&&startcounter>0){
              
              int endcounter =(Math.abs(startcounter)/iscaWindow)+1;
              stop = Math.min(endcounter , s.size());
         }
        IntConsumer iterate = i->{
           
           // The stored objects are changed in place, so the set call writes back the same
           // reference.
           StreamBed v=s.get(i);
           if (asSample)
               v.incrementSampleCount(1);
           else
           v.incrementRefCount(1);
           s.set(i, v);
           return;
           };
        IntStream.range(start, stop).forEach(iterate);
        
    });
    
    return s.stream();
}

/**
 * Runs only the Bayes step on SNP lines read from a local BED file, using the two-argument
 * KnownSNP constructor. It fails if the output file already exists.
 */
public static void main(String[] args) throws IOException{

    Stream<String> lines = Files.lines(new File("C:\\Users\\user1\\copyarea\\temp\\sorted\\baf1.bed").toPath());
    
    Stream<KnownSNP> stream = lines.map(kn->new KnownSNP(kn,true));
    CopyNumberAssigner ca = new CopyNumberAssigner();
    ca.setSnpOutput(new File("C:\\Users\\user1\\copyarea\\temp\\sorted\\baf.bed").toPath());
    ca.BayesCallSample(stream);
    
    System.out.println("copy number computation done");

}

public boolean isDoDebug() {
    return doDebug;
}

/**
 * The flag is passed by value to the Refinery that the full constructor creates, so it has to be
 * set on a new instance before that constructor runs to take effect there.
 */
public void setDoDebug(boolean doDebug) {
    this.doDebug = doDebug;
}

/**
 * Sets the reference.
 *
 * @param reference the new reference
 */
public void setReference(ReferenceSequence reference) {
    ref = reference;
    
}

/**
 * Pools the known SNPs of every bed in order and sorts them with snpComparator. Any exception
 * while pooling yields an empty stream for that chromosome.
 */
private Function<Stream<StreamBed>, Stream<KnownSNP>> AOH = beds -> {
    Stream.Builder<KnownSNP> all = Stream.builder();
    try {
        beds.forEachOrdered(b -> b.getKnownSNPs().forEach(snp -> all.add(snp)));
        return all.build().sorted(Functions.snpComparator);
    } catch (Exception e) {
        return Stream.empty();
    }
};

/**
 * Collects eagerly, so the filter runs now and the returned stream no longer depends on the source
 * stream.
 */
private Function<Stream<KnownSNP>, Stream<KnownSNP>> applyFilters = snp -> snp.filter(filters)
        .collect(Collectors.toList()).stream();

/**
 * knownSnpCount is reset by each annotateWithKnownSNP call and totalSNP by each callAOH. homSNPs
 * and hetSNPs are never reset, and all four are incremented from lazy stream stages.
 */
private int knownSnpCount = 0;
private int totalSNP = 0;
private int homSNPs = 0;
private int hetSNPs = 0;

/**
 * Per-chromosome lazy SNP streams filled by callAOH. goSeg consumes each one once.
 */
private ConcurrentHashMap<String,Stream<KnownSNP>> snpKarman ;

/**
 * Appends each SNP's toString to snpOutput in encounter order. Write failures are ignored, and the
 * return value is always 0.
 */
private Function<Stream<KnownSNP>, ?> dump = snps -> {
    snps.forEachOrdered(snp -> {
        try {
            Files.write(snpOutput, snp.toString().getBytes(), StandardOpenOption.APPEND);
        } catch (Exception e) {}
    });
    return 0;
};

}
