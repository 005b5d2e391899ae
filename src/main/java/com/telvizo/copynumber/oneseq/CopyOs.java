/*
 * Runs a copy-number pass over backbone probes and writes segment and log-ratio files into one
 * output folder. The constructor prepares that folder and empties the segment and scratch files.
 * RunCopyNumber streams the data through a DesignStreamer, segments each chromosome's backbone
 * beds in parallel with a Streamlet, and appends the aberrations to segments.txt. It then sorts
 * the log-ratio file and sorts and de-duplicates segments.txt through two scratch files. The
 * static adjust routine refines segments against a feature file; ResolveIntervalsByNewNesting
 * feeds it segments already collapsed with findOverlapping and MergeOverlapping. The X/Y reference
 * counts and the p/q split flag are read during RunCopyNumber, so they must be set before it.
 */
package com.telvizo.copynumber.oneseq;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.params.CnppetParams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CopyOs
{
    /**
     * Stays -1 until set; RunCopyNumber passes it to the streamer as it is (main sets 2 for X and
     * 0 for Y).
     */
    private int numXReference = -1;
        public  int getNumXReference() {
            return numXReference;
        }
        public void setNumXReference(int numXReference) {
            this.numXReference = numXReference;
        }

    private int numYReference = -1;
        public  int getNumYReference() {
            return numYReference;
        }
        public void setNumYReference(int numYReference) {
            this.numYReference = numYReference;
        }


    /**
     * Chromosome-arm records taken from the streamer in mode 0; getSplits searches them, so they
     * must be loaded before the per-chromosome tasks run.
     */
    private List<ChromosomeArmSequenceRecord>  sequences;
    private static Logger logger = Logger.getLogger(CopyOs.class);
    private Path backbone;
    private Path custom;
    private Path combined;
    private int mode;
    private int method;
    private float windowfrac;
    private Path output;
    private Path cytoband;
    private Path segmentFile;
    private Path logRatioFile;
    private Path temp;
    private Path tempSeg;
    private String sample;
    private String reference;
    /**
     * Backbone beds grouped by chromosome index; starts empty and is replaced by the streamer's
     * map, whose lists the per-chromosome tasks sort in place.
     */
    private ConcurrentMap<Integer, List<OneSeqBed>> backbonebeds;
    private CnppetParams params;
    /**
     * Starts at 0.1 in RunCopyNumber and is replaced by the backbone locator's peak sigma estimate
     * before any Streamlet is built.
     */
    private double noise;
    public double getNoise()
    {
        // Only mode 1 scales the stored value, dividing by 0.6745, so a stored 0.1 reads back as
        // about 0.148; every other mode returns it unchanged.
        if (mode ==1 ) {	return noise/0.6745;}
        return noise;}
    public void setNoise(double noise) {this.noise = noise;}

    /**
     * Handed to each Streamlet through setDosplit, together with the splits found by getSplits for
     * that chromosome.
     */
    private boolean splitPqArm = false;

        public boolean isSplitPqArm() {     return splitPqArm; }
        public void setSplitPqArm(boolean splitPqArm) { this.splitPqArm = splitPqArm;  }

    private Path tempCustomLogRatiofile;
    /**
     * Stores the inputs and prepares the output folder; it throws IOException only when the folder
     * cannot be created, while a failure to recreate the segment or scratch files is just logged.
     */
    public CopyOs(String sample, String reference, String backboneFile, String customFile,String combinedFile, int mode,int method,float windowfrac, Path output, Path cytoband, CnppetParams params) throws IOException
    {
        this.backbone = new File(backboneFile).toPath();
        this.custom = new File(customFile).toPath();
        this.combined = new File(combinedFile).toPath();
        this.mode = mode;
        this.method = method;
        this.windowfrac = windowfrac;
        this.output = output;
        this.cytoband =  cytoband;
        this.sample= sample;
        this.reference = reference;
        this.backbonebeds = new ConcurrentHashMap<>();
        this.params = params;
        try
        {
            //setup output files
            if (!Files.exists(this.output)){Files.createDirectory(new File(this.output.toString()).toPath());}
            // Every derived file sits directly in the absolute output folder; createDirectory
            // makes only that last level, so its parent must already exist.
            String outputfolder = this.output.toAbsolutePath() + File.separator;
            this.segmentFile = new File(outputfolder + "segments.txt").toPath();
            this.logRatioFile = new File(outputfolder + "logRatios.txt").toPath();
            this.tempCustomLogRatiofile = new File(outputfolder + "logRatiosCustom.txt").toPath();
            this.temp = new File(outputfolder + "ltemp.txt").toPath();
            this.tempSeg = new File(outputfolder + "ltempSeg.txt").toPath();
            try {
                // The segment file and both scratch files are deleted and recreated empty because
                // later steps only append to them; logRatios.txt and logRatiosCustom.txt are left
                // as found.
                FileUtils.deleteQuietly(this.segmentFile.toFile());
                FileUtils.deleteQuietly(this.temp.toFile());
                FileUtils.deleteQuietly(this.tempSeg.toFile());
                Files.createFile(segmentFile);
                Files.createFile(temp);
                Files.createFile(tempSeg);
            } catch (IOException e){ e.printStackTrace();logger.error("Could not create segments file \n" + e.getMessage());}

        }
        catch (IOException e) {e.printStackTrace();logger.error("Could not find output folder \n" + e.getMessage());throw e;}

        // Sets the common fork-join pool size to twice the processor count minus two, so 8
        // processors give 14; the property is read only when the common pool is first created, so
        // it reaches the parallel streams below only if nothing used that pool earlier in the
        // process.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism" ,   String.valueOf(2*(Runtime.getRuntime().availableProcessors()-1)));
    }
    /**
     * Returns false when any exception escapes the streaming and segmentation stage, including an
     * unsupported mode; failures while writing params.txt, segment lines or the sorted outputs are
     * only printed and leave the result true.
     */
    public boolean RunCopyNumber()
    {
        // stream and process bam file to extract nessecary data for copynumber calling
        DesignStreamer streamer = new DesignStreamer(backbone, custom,combined, mode,method,windowfrac,logRatioFile,params.isDiscardNonUnique());
        //post params and data as  the chain  progresses!
        streamer.setParams(params);
        // The counts are copied as ints now, so later setter calls on this object do not reach the
        // streamer.
        streamer.setNumXReference(this.getNumXReference());
        streamer.setNumYReference(this.getNumYReference());


        //write out parameters, need to make these human readable
        try {
            // params.txt is rebuilt each run: backbone path, custom path, mode, method and window
            // fraction on their own lines, then the params object's text with no trailing newline.
            // This local shadows the field, hence this.params on the last write.
            Path params = new File(this.output.toAbsolutePath() + File.separator + "params.txt").toPath();
            if (params.toFile().exists()) {
                FileUtils.deleteQuietly(params.toFile());
            }
            Files.createFile(params);
            String newline = "\n";
            Files.write(params,backbone.toString().getBytes(), StandardOpenOption.APPEND);
            Files.write(params,newline.getBytes(), StandardOpenOption.APPEND);

            Files.write(params,custom.toString().getBytes(), StandardOpenOption.APPEND);
            Files.write(params,newline.getBytes(), StandardOpenOption.APPEND);

            Files.write(params,Integer.toString(mode).getBytes(), StandardOpenOption.APPEND);
            Files.write(params,newline.getBytes(), StandardOpenOption.APPEND);

            Files.write(params,Integer.toString(method).getBytes(), StandardOpenOption.APPEND);
            Files.write(params,newline.getBytes(), StandardOpenOption.APPEND);

            Files.write(params,Float.toString(windowfrac).getBytes(), StandardOpenOption.APPEND);
            Files.write(params,newline.getBytes(), StandardOpenOption.APPEND);

            Files.write(params,this.params.toString().getBytes(), StandardOpenOption.APPEND);
        }
        catch (IOException e) {e.printStackTrace();}


        try
        {
            //initial noise estimate
            this.noise = 0.1;
            //streamer will decide the steps it needs to take based on the mode the job is running under
            BreakpointLocator locator = new BreakpointLocator(params.getFdr(),params.getStartLevel(),params.getEndLevel());
            // Only mode 0 is handled; any other mode throws, and the outer catch turns that into a
            // false return.
            switch (mode)
            {
                case 0: //backbone only for aberration calling
                    // Stream must run first, since sequences, backbone beds and the backbone
                    // locator are read from the streamer only after it.
                    streamer.Stream(sample,reference,cytoband,locator);
                    this.sequences = streamer.getSequences();

                    backbonebeds = streamer.getBackboneBeds();
                    // A null locator aborts the run through the outer catch before any segment is
                    // written.
                    BreakpointLocator backboneLocator = streamer.getBackboneLocator();
                    // update our noise
                    if (backboneLocator != null) {this.noise= backboneLocator.getPeakSigmaEstimate();}
                    else {throw new RuntimeException("breakpoint locator is null for backbone");}
                    // With no backbone beds segments.txt stays empty, but the sorting stage below
                    // still runs.
                    if (backbonebeds != null && !backbonebeds.isEmpty())
                    {
                        // Each chromosome's task sorts its beds, builds a Streamlet with the
                        // shared locator and noise, and appends its aberrations in sorted order.
                        // Tasks for different chromosomes run at once, so their lines interleave
                        // in segments.txt until the sort in the next stage.
                        Consumer<Integer> task = (chr)->{
                            this.backbonebeds.get(chr).sort(Functions.oneSeqComparator);
                            // Null when no sequence record matches this chromosome.
                            int[] splits = getSplits(chr);
                            Streamlet streamlet = new Streamlet(this.params, backboneLocator,this.noise, this.backbonebeds.get(chr),chr,splits);
                            boolean taskResult;
                            if (this.splitPqArm) {
                                streamlet.setDosplit(true);
                                taskResult = streamlet.call();
                            } else {
                                streamlet.setDosplit(false);
                                taskResult = streamlet.call();
                            }
                            // A false result writes nothing for this chromosome; of a true result,
                            // only aberrations with chromosome index 25 or lower are written.
                            if (taskResult) {
                                streamlet.getAberrations().stream()
                                        .sorted(Functions.bedComparator)
                                        .filter((bed) -> {return bed.getChrIndex() <= 25;})
                                        .forEach((bed) -> {
                                            // Each aberration's text is appended as it is; a
                                            // failed write is printed and the remaining beds are
                                            // still written.
                                            try { Files.write(segmentFile, bed.toString().getBytes(), StandardOpenOption.APPEND); }
                                            catch (Exception e) {e.printStackTrace();}
                                        });
                           }
                       };

                        this.backbonebeds.keySet().parallelStream().forEach(task);
                    }

                    //we are completely finished with the aberration body at this point so we can produce our outputs
                    //in parallel. First work is logRatio file

                    IntConsumer taskserver = (int index)->{
                    {
                    // Index 0 sorts the log-ratio file and index 1 tidies the segment file; each
                    // uses its own scratch file, so both can run side by side.
                    switch (index) {
                        case 0:
                        {
                            try {
                                // All lines are sorted in memory, appended to the empty temp file
                                // with a newline each, then copied over the log-ratio file.
                                Files.lines(logRatioFile)
                                        .sorted(Functions.lrLineComparator)
                                        .forEachOrdered((line) -> {
                                            String mapped = line + "\n";
                                            try {
                                                Files.write(this.temp, mapped.getBytes(), StandardOpenOption.APPEND);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                FileUtils.copyFile(temp.toFile(), this.logRatioFile.toFile());

                            }  catch (Exception e) {e.printStackTrace();}

                        }; break;
                        case 1:
                        {
                            try {
                                    // The de-duplication below compares each line only with the
                                    // last kept one, so duplicates merge only where this sort
                                    // places them next to each other.
                                    List<String> lines = Files.lines(this.segmentFile)
                                        .sorted(Functions.featureLineComparator).collect(Collectors.toList());


                                // With zero or one line there is nothing to compare, and the
                                // sorted lines are written as they are.
                                if (lines.size() > 1)
                                    {
                                    List<String> newlines = new ArrayList<>();
                                    newlines.add(lines.get(0));
                                    String[] kept,newer;
                                    for (int i = 1; i < lines.size(); i++) {
                                         kept = newlines.get(newlines.size() - 1).split("\t");
                                         newer = lines.get(i).split("\t");
                                        // Lines equal to the last kept one in the first three tab
                                        // fields are coordinate duplicates. The later line
                                        // replaces it when the kept sixth field is 2 or both sixth
                                        // fields match; otherwise the later line is dropped.
                                        // Example: kept 2 and new 3 keeps the 3 line; kept 1 and
                                        // new 3 keeps the 1 line.
                                        if (kept[0].equalsIgnoreCase(newer[0]) && kept[1].equalsIgnoreCase(newer[1]) && kept[2].equalsIgnoreCase(newer[2])) {
                                            // A sixth field that is missing or not numeric throws
                                            // here, and the catch below leaves segments.txt as the
                                            // streamlets wrote it.
                                            if (Double.parseDouble(kept[5]) == 2 || kept[5].equalsIgnoreCase(newer[5])) {
                                                newlines.remove(newlines.size() - 1);
                                                newlines.add(lines.get(i));

                                            }
                                        } else {newlines.add(lines.get(i));}
                                    }
                                    //final sort and write out to temp
                                    newlines.sort(Functions.featureLineComparator);
                                    lines = newlines;
                                }
                                //output line by line to temp
                                lines.stream()  .forEachOrdered((line) -> {
                                    // Lines from Files.lines carry no line ending, so one is added
                                    // back before each append.
                                    String mapped = line + "\n";
                                    try {
                                        Files.write(this.tempSeg, mapped.getBytes(), StandardOpenOption.APPEND);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                //flush temp to segments file
                                FileUtils.copyFile(tempSeg.toFile(), this.segmentFile.toFile());
                            }      catch (Exception e) {e.printStackTrace();}
                        }  ;  break;
                        default: break;
                    }
                }};

                // Both output tasks run in parallel and forEach returns only after both finish, so
                // the scratch files can be deleted right after.
                IntStream.range(0,2).parallel().forEach(taskserver);
                    FileUtils.deleteQuietly(temp.toFile());
                    FileUtils.deleteQuietly(tempSeg.toFile());

                    // Prints the final noise, the backbone locator's estimate, to standard output.
                    System.out.println(this.noise);
                    break;
                default: throw new RuntimeException(" Copy number can only  be calculated on backbone probes");
            }

        } catch (Exception e) {e.printStackTrace();logger.error("error reading bam files \n" + e.getMessage());return false; }

        return true;
    }
    /**
     * Collapses overlapping segments read from segfile in two passes, then refines the result with
     * adjust; returns null if the scratch files cannot be recreated or the segment file cannot be
     * read.
     */
    private List<StreamBed> ResolveIntervalsByNewNesting(Path segfile,Path featurefile)
    {
        //get rid of old files first
        FileUtils.deleteQuietly(temp.toFile());
        FileUtils.deleteQuietly(tempSeg.toFile());

        try {
            Files.createFile(temp);
            Files.createFile(tempSeg);

            List<StreamBed> segments = ReadSureCall(segfile,featurefile);
            segments.sort(Functions.bedComparator);
            List<StreamBed> concat = new ArrayList<>();
            int counter = 0;

            // First pass, taking the leftmost remaining segment each time. No overlap keeps it;
            // one identical overlap keeps the current one; one different overlap keeps that
            // interval instead and removes it; two or more are merged into one span. Each
            // iteration removes at least the current segment, so the loop ends.
            while (!(segments.isEmpty()) && (segments.size() > 0)) {
                StreamBed current = segments.remove(0);
                System.out.println(segments.size());
                List<StreamBed> overlapping = findOverlapping(current, segments);
                if (overlapping == null || overlapping.isEmpty()) {
                    concat.add(current);
                    counter++;
                    continue;
                }
                if (overlapping.size() == 1) {
                    if (overlapping.get(0).getStart() == current.getStart() && overlapping.get(0).getStop() == current.getStop())
                    {
                        concat.add(current);
                        counter++;
                    } else {
                        // The single overlapping interval is kept in place of the current one,
                        // which is already off the list.
                        concat.add(overlapping.get(0));
                        for (StreamBed ovb : overlapping) {
                            segments.remove(ovb);
                        }
                        counter++;
                    }
                    continue;
                }

                // The current segment joins the group so the merged span covers it too.
                overlapping.add(current);
                overlapping.sort(Functions.bedComparator);
                concat.add(MergeOverlapping(current, overlapping));
                //remove  all overlaps
                for (StreamBed ovb : overlapping) {
                    segments.remove(ovb);
                }
                System.out.println(segments.size());
            }

            //second pass over the merged segments
            concat.sort(Functions.bedComparator);
            List<StreamBed> concat2 = new ArrayList<>();
            counter = 0;
            StreamBed current;
            List<StreamBed> overlapping;

            // Second pass applies the same rules to the merged list, so spans that come to overlap
            // only after the first merges are joined.
            while (!(concat.isEmpty()) && (concat.size() > 0)) {
                 current = concat.remove(0);
                System.out.println(concat.size());
                overlapping = findOverlapping(current, concat);
                if (overlapping == null || overlapping.isEmpty()) {
                    concat2.add(current);
                    counter++;
                    continue;
                }

            if (overlapping.size() == 1) {
                    if (overlapping.get(0).getStart() == current.getStart() && overlapping.get(0).getStop() == current.getStop())
                    {
                        concat2.add(current);
                        counter++;
                    } else {
                        concat2.add(overlapping.get(0));
                        for (StreamBed ovb : overlapping) {
                            concat.remove(ovb);
                        }
                        counter++;
                    }
                    continue;
                }

                concat2.add(MergeOverlapping(current, overlapping));
                //remove  all overlaps
                for (StreamBed ovb : overlapping) {
                    concat.remove(ovb);
                }
                System.out.println(segments.size());
            }

            concat2.sort(Functions.bedComparator);
            // The collapsed, sorted segments go through adjust against the same feature file.
            return adjust(concat2, featurefile,this.params);
        }

        catch (IOException e) {e.printStackTrace();return null;}
    }

    /**
     * A first pass re-averages each segment over the features inside it. With extension on, later
     * passes grow segments left and right over neighbouring same-signed features while the running
     * mean stays above the aberration height filter. Segment objects are changed in place; if the
     * feature file cannot be opened, the list comes back unchanged.
     */
    public static  List<StreamBed> adjust(List<StreamBed> segs,Path featurefile,CnppetParams params)
    {

        try {
            // Features that report themselves bad are dropped; the rest are sorted once and
            // filtered by chromosome in each pass.
            List<OneSeqBed> features = Files.lines(featurefile).map((line) -> new OneSeqBed(line, true, 2))
                    .filter((bed) -> {
                        return !bed.isBad();
                    })
                    .sorted(Functions.oneSeqComparator).collect(Collectors.toList());

            //first sweep, cut away the fat
            Function<StreamBed, StreamBed> firstpass = (bed) -> {
                // A feature counts as inside a segment when its start lies between the segment's
                // start and stop, whatever its stop.
                List<OneSeqBed> onechromosome = features.stream()
                        .filter((onebed) -> {
                            return onebed.getChr() == bed.getChrIndex();
                        })
                        .collect(Collectors.toList());
                List<OneSeqBed> overlaps = onechromosome.stream()
                        .filter((other) -> {
                            return other.getStart() >= bed.getStart();
                        }).sequential()
                        .filter((other) -> {
                            return other.getStart() <= bed.getStop();
                        })
                        .collect(Collectors.toList());
                // Example: a segment at -0.5 covering features at -0.4 and -0.6 gets mean -0.5 and
                // two points if the height filter is below 0.5; a mean of the other sign, or one
                // no larger than the filter, leaves the segment as it was.
                double overlapMean = Functions.Mean.applyAsDouble(
                        overlaps.stream().mapToDouble((feature) -> {
                            return feature.getLogRatio();
                        }));

                //ensure average is still right direction before setting it
                if (Math.signum(overlapMean) == Math.signum(bed.getCalculatedLogRatio())) {
                    if (Math.abs(overlapMean) > params.getAberrationHeightFilter()) {
                        bed.setLogRatio(overlapMean);
                        bed.setNumPoints(overlaps.size());
                    }
                }
                return bed;
            };

            segs = segs.stream().map(firstpass).collect(Collectors.toList());
            segs.sort(Functions.bedComparator);
            // Without extend, or with no segments, only the first pass is applied.
            if(!params.isExtend() || segs.isEmpty()) return segs;


            // diffsigns counts consecutive opposite-signed features skipped during one walk; any
            // accepted feature of matching sign resets it.
            int diffsigns = 0;
            from = 0;
            // Extends each segment to the left over features on its chromosome that start at or
            // after from and stop before the segment start. The walk goes from the nearest feature
            // outward, so the segment grows contiguously. The first segment of a chromosome starts
            // from 0 again.
            for (int i = 0; i < segs.size(); i++) {
                diffsigns = 0;
                StreamBed segment = segs.get(i);
                if (i > 0 && segs.get(i - 1).getChrIndex() != segment.getChrIndex()) from = 0;
                // The walk starts from the segment's calculated log ratio and point count, which
                // the first pass may have just replaced.
                double meanLogRatio = segment.getCalculatedLogRatio();
                int numPoints = segment.getNumPoints();


                List<OneSeqBed> onechromosome = features.stream().sequential()
                        .filter((onebed) -> {
                            return onebed.getChr() == segment.getChrIndex();
                        })
                        .filter((other) -> {
                            return (other.getStart() >= from && other.getStop() < segment.getStart());
                        })
                        .collect(Collectors.toList());


                onechromosome.sort(Functions.oneSeqComparator);
                // Walking down from the highest index takes the feature nearest the segment first.
                // Opposite-signed features are skipped, but a third in a row ends the walk:
                // diffsigns goes 0 to 1 to 2, and the next one finds it above 1 and stops.
                for (int j = onechromosome.size() - 1; j >= 0; j--) {
                    OneSeqBed smaller = onechromosome.get(j);
                    if (Math.signum(smaller.getLogRatio()) != Math.signum(meanLogRatio)) {

                        if (diffsigns > 1) {
                            diffsigns = 0;
                            break;
                        }
                        diffsigns++;
                        continue;
                    }

                    // Running mean with the feature added as one more point: with 4 points at -0.5
                    // and a feature at -0.3, the mean becomes 0.8 × -0.5 + -0.3 / 5 = -0.46.
                    double newMeanLogRatio = numPoints / (numPoints + 1.0) * meanLogRatio + smaller.getLogRatio() / (numPoints + 1.0);
                    //run through the aberration height filter
                    if (Math.abs(newMeanLogRatio) < params.getAberrationHeightFilter()) {
                        diffsigns = 0;
                        break;
                    }

                    segment.setLogRatio(newMeanLogRatio);
                    meanLogRatio = newMeanLogRatio;
                    numPoints += 1;
                    segment.setNumPoints(numPoints);
                    // Start and stop take the outer bounds, so skipped opposite-signed features
                    // between the old edge and this one end up inside the segment.
                    segment.setStart(Math.min(smaller.getStart(), segment.getStart()));
                    segment.setStop(Math.max(smaller.getStop(), segment.getStop()));

                    diffsigns = 0;
                }

                // The next segment on the same chromosome may only take features after this one's
                // new stop.
                from = segment.getStop() + 1;
                segs.set(i,segment);
            }




            //last element
            StreamBed segment = segs.get(segs.size()-1);
            // Only the final segment in the list grows rightward here, over features on its
            // chromosome that start after its stop, nearest first, under the same skip, mean and
            // filter rules.
            double meanLogRatio = segment.getCalculatedLogRatio();
            int numPoints = segment.getNumPoints();
            from = segment.getStop() + 1;




            List<OneSeqBed> onechromosome = features.stream().sequential()
                    .filter((onebed) -> {
                        return onebed.getChr() == segment.getChrIndex();
                    })
                    .filter((other) -> {
                        return (other.getStart() >= from);
                    })
                    .collect(Collectors.toList());


            onechromosome.sort(Functions.oneSeqComparator);
            for (int j = 0; j < onechromosome.size(); j++) {
                OneSeqBed smaller = onechromosome.get(j);
                if (Math.signum(smaller.getLogRatio()) != Math.signum(meanLogRatio)) {

                    if (diffsigns > 1) {
                        diffsigns = 0;
                        break;
                    }
                    diffsigns++;
                    continue;
                }

                double newMeanLogRatio = numPoints / (numPoints + 1.0) * meanLogRatio + smaller.getLogRatio() / (numPoints + 1.0);
                //run through the aberration height filter
                if (Math.abs(newMeanLogRatio) < params.getAberrationHeightFilter()) {
                    diffsigns = 0;
                    break;
                }

                segment.setLogRatio(newMeanLogRatio);
                meanLogRatio = newMeanLogRatio;
                numPoints += 1;
                segment.setNumPoints(numPoints);
                segment.setStart(Math.min(smaller.getStart(), segment.getStart()));
                segment.setStop(Math.max(smaller.getStop(), segment.getStop()));

                diffsigns = 0;
            }

            segs.set(segs.size()-1,segment);




            to = segment.getStart() -1;
            //now start correct from the end back to the start
            //first and last element ignored
            for (int i = segs.size()-2; i > 0; i--) {
                diffsigns = 0;
                // Segments from index size-2 down to 1 grow rightward, nearest feature first; with
                // fewer than three segments this loop does not run.
                StreamBed middle = segs.get(i);
                meanLogRatio = middle.getCalculatedLogRatio();
                numPoints = middle.getNumPoints();
                from = middle.getStop() + 1;
                // The next segment's start already includes its own leftward extension from the
                // first loop. The last segment of a chromosome is bounded only by its chromosome.
                to =  segs.get(i+1).getChrIndex() == middle.getChrIndex() ? segs.get(i+1).getStart() -1 : Integer.MAX_VALUE;


                onechromosome = features.stream().sequential()
                        .filter((onebed) -> {
                            return onebed.getChr() == middle.getChrIndex();
                        })
                        .filter((other) -> {
                            // Features must lie wholly inside the gap, so one straddling the next
                            // segment's start is not taken.
                            return (other.getStart() >= from && other.getStop() <= to);
                        })
                        .collect(Collectors.toList());


                onechromosome.sort(Functions.oneSeqComparator);
                for (int j = 0; j < onechromosome.size(); j++) {
                    OneSeqBed smaller = onechromosome.get(j);
                    if (Math.signum(smaller.getLogRatio()) != Math.signum(meanLogRatio)) {

                        if (diffsigns > 1) {
                            diffsigns = 0;
                            break;
                        }
                        diffsigns++;
                        continue;
                    }

                    double newMeanLogRatio = numPoints / (numPoints + 1.0) * meanLogRatio + smaller.getLogRatio() / (numPoints + 1.0);
                    //run through the aberration height filter
                    if (Math.abs(newMeanLogRatio) < params.getAberrationHeightFilter()) {
                        diffsigns = 0;
                        break;
                    }

                    middle.setLogRatio(newMeanLogRatio);
                    meanLogRatio = newMeanLogRatio;
                    numPoints += 1;
                    middle.setNumPoints(numPoints);
                    middle.setStart(Math.min(smaller.getStart(), middle.getStart()));
                    middle.setStop(Math.max(smaller.getStop(), middle.getStop()));

                    diffsigns = 0;
                }

                from = middle.getStop() + 1;
                segs.set(i,middle);


            }


        } catch (IOException e) {e.printStackTrace();}

        // The same list is returned after all passes; with extension off it is the first-pass
        // result.
        return segs;
    }
    /**
     * Builds one span by merging the group's earliest-starting member with its latest-ending
     * member through mergeWith, passing 1000000 as the second argument. The list is re-sorted in
     * place and ends in start order; an empty group throws.
     */
    public static  StreamBed MergeOverlapping(StreamBed main, List<StreamBed> overlapping)
    {
        overlapping.sort(Functions.bedEndComparator);
        StreamBed last = overlapping.get(overlapping.size()-1);
        overlapping.sort(Functions.bedComparator);
        StreamBed first = overlapping.get(0);

        return first.mergeWith(last,1000000);
    }
    /**
     * Returns the splits of the first sequence record whose index equals the chromosome, or null
     * when none matches or the records are not loaded yet, since any exception is swallowed.
     */
    private int[] getSplits(int chromosome) {
        try {
            return this.sequences.stream().filter(s -> s.getSequenceIndex() == chromosome).findFirst().get().getSplits();
        }
        catch (Exception e) {return null;}
    }
    /**
     * Shared by adjust's passes: its stream filters read from and to, and a lambda can only
     * capture effectively final locals, so these changing bounds live in static fields.
     */
    private  static int from, to,diffSignCounter;
    private   static boolean allowedLeft = false;

    /**
     * Appends the bed's text to the segment scratch file with no separator added; a failed write
     * is printed and ignored.
     */
    private void writeSegmentLine(StreamBed bed)
    {
        String line = bed.toString();
        try { Files.write(tempSeg, line.getBytes(), StandardOpenOption.APPEND); } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Parses every line of the first file into a StreamBed and returns them sorted.
     */
    public static List<StreamBed> ReadSureCall(Path SureCall, Path custom) throws IOException
    {
        return Files.lines(SureCall).map((String x) -> {return new StreamBed(x);})           .sorted(Functions.bedComparator)
                .collect(Collectors.toList());
    }

    /**
     * Runs one mode-0 job on a fixed sample and reference with hard-coded inputs: window fraction
     * -1, p/q splitting on, two X and zero Y references, and merging and extension turned on in
     * the params.
     */
    public static void main(String[] args) throws IOException  {
        System.out.println("starting...");
        int max = 1;

        String exomeBB = "E:\\labuser\\BEDfiles\\OneseqBackboneFinalDesign.bed";

        String lowres_backbone = "C:\\Users\\analyst\\Data\\lowres\\cohortA\\BB_ID\\lowres_backbone_HPO_covered_features.txt";
        String focused = "C:\\Users\\analyst\\Data\\AshgData\\SureSelect Focused Exome_target_features.txt";


        String reference = "C:\\Users\\analyst\\Data\\lowres\\cohortA\\NA03997\\BBOnly\\female\\NA_GTACGCAA_L002_R1_001.fastq_08Jan2016_17_41_20_31_Sorted__08Jan2016_17_41_20_31_mdup.bam";
        String sample = "C:\\Users\\analyst\\Data\\lowres\\cohortA\\NA03997\\BBOnly\\Male\\NA_AGCCATGC_L002_R1_001.fastq_08Jan2016_17_41_20_09_Sorted__08Jan2016_17_41_20_09_mdup.bam";
        Path cytobandPath = new File("C:\\Users\\analyst\\Data\\AshgData\\cytoband.txt").toPath();
        CnppetParams cp = CnppetParams.MakeCnppetParams(sample,reference,
                "C:\\Agilent\\Agilent_SureCall_3.5.1.15\\Server\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta",
                null,null,25,6,.25,5,.95,.5,cytobandPath,new File(exomeBB).toPath(), new File(lowres_backbone).toPath(),new File(focused).toPath());


        // These settings override what MakeCnppetParams built; setExtend turns on the growth
        // passes in adjust.
        cp.setNestingFilter(-2);
        cp.setMinAberrationSize(25000);
        cp.setDoMerge(true);
        cp.setMergeDistance(20000);
        cp.setProcessingFlag(true);
        cp.setPQSplits(MathUtils.getPqArmHg19(cytobandPath));
        cp.setHandleGauss(false);
        cp.setNewNesting(true);
        cp.setExtend(true);

        String outputDir = "C:\\Users\\analyst\\Data\\lowres\\cohortA\\BB_D\\";
        String segments = "C:\\Users\\analyst\\Data\\lowres\\cohortA\\BB_D\\segments.txt";
        String logratios = "C:\\Users\\analyst\\Data\\lowres\\cohortA\\BB_D\\logRatios.txt";
      String out  =outputDir;
        //measure how long the run takes
        long startTime = System.nanoTime();

            // The backbone path is also given as the combined design file.
            CopyOs caller = new CopyOs(sample,reference,lowres_backbone,focused,lowres_backbone,0,0,-1,new File(out).toPath(),cytobandPath,cp);
            caller.setSplitPqArm(true);
            caller.setNumXReference(2);
            caller.setNumYReference(0);
            // A false result becomes an exception, so no timing line is printed for a failed run.
            if (!caller.RunCopyNumber()) throw new IOException("copy number run failed");

        long endTime = System.nanoTime();
        // Nanoseconds to milliseconds, then whole seconds in the print: 65432 ms prints as 65
        // secs.
        long duration = (endTime - startTime)/1000000;
        System.out.println("done in " +duration/1000 +"secs");
    }
    /**
     * Two beds overlap when they share chromosome name, ignoring case, and type, and either one
     * starts at or before the other's start and reaches it. Example: current 100-200 matches x
     * 150-300 and x 200-300, but not x 201-300. Any exception yields an empty list.
     */
    private static List<StreamBed> findOverlapping(StreamBed current, List<StreamBed> beds)
    {
        try {
            Predicate<StreamBed> overlaps = (StreamBed x) -> {
                if ((x.getChr().equalsIgnoreCase(current.getChr())
                        && x.getStart() <= current.getStart()
                        && x.getStop() >= current.getStart() && x.getType() == current.getType()
                ) || (x.getChr().equalsIgnoreCase(current.getChr())
                        && current.getStart() <= x.getStart()
                        && current.getStop() >= x.getStart() && x.getType() == current.getType()
                )) {
                    {
                        return true;
                    }

                }
                return false;

            };

            return beds.stream().filter(overlaps).collect(Collectors.toList());
        }
        catch (Exception e)
        {
            return new ArrayList<>();
        }
    }
}
