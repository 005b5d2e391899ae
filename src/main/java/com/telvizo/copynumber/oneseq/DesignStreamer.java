/*
 * Computes per-interval copy-number log ratios by counting reads from a sample BAM and a reference
 * BAM over each backbone interval, then writes centred values to the output file. Stream resolves
 * the chromosome records, opens a BamReaderPool and runs StreamBackbone. StreamBackbone parses,
 * filters and groups the backbone beds by chromosome, then passes each chromosome's beds through
 * Update, which fills counts and log ratios. The autosomal log ratios go to the backbone
 * BreakpointLocator, whose mean (or diploid estimate) is subtracted before writing, and whose peak
 * sigma becomes the noise value. Call setParams or setDesignFilter before Stream for design
 * filters to apply; the windowfrac given at construction selects the counting mode.
 */
package com.telvizo.copynumber.oneseq;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.params.CnppetParams;
import com.telvizo.math.ProgressiveRegression;
import com.telvizo.math.Utils;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMTag;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;

public class DesignStreamer
{
	 
	/**
	 * When true, discardHits drops design lines whose last tab field is not the integer 1; lines
	 * with fewer than 8 fields still pass.
	 */
	private boolean discardNonUnique=false;
	/**
	 * Threshold on the backbone locator's peak sigma estimate; below it, StreamBackbone treats
	 * sample and reference as matching and writes zero log ratios.
	 */
	private double eps=1e-5;
    public boolean isDiscardNonUnique() {
		return discardNonUnique;
	}

	public void setDiscardNonUnique(boolean discardNonUnique) {
		this.discardNonUnique = discardNonUnique;
	}
	 
	   
	private Path backbone;
	 
	private Path custom;
	 
	/**
	 * Stream throws for 1 and runs the backbone pass for any other value.
	 */
	private int mode;
	
	private int backboneCount=0;
	private int customCount=0;
	private int numXReference=-1;
	/**
	 * With the default -1, signalY stays empty, because StreamBackbone adds ratios for chromosomes
	 * above 23 only when getNumYReference() is positive.
	 */
	private int numYReference=-1;
	
	public int getNumXReference() {
		return numXReference;
	}
	public void setNumXReference(int numXReference) {
		this.numXReference = numXReference;
	}
	public int getNumYReference() {
		return numYReference;
	}
	public void setNumYReference(int numYReference) {
		this.numYReference = numYReference;
	}
	/**
	 * Line filter applied before parsing; it passes every line while discardNonUnique is false.
	 * Otherwise a line with at least 8 tab-separated fields passes only if its last field parses
	 * to 1, and a parse failure rejects it. Example: a last field of 2 or of text drops the line,
	 * while a 5-field line passes whatever it holds.
	 */
	private Predicate<String> discardHits=(line)->{ 	
	       if(!discardNonUnique) return true;
	       String[] fields=line.split("\t");
	       if(fields.length<8) return true;
	       try{ 
	        if(Integer.parseInt(fields[fields.length-1])==1)
	        	return true;
	       else
	         return false;
		   }catch(Exception e){return false;}
	};
  	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
 
	private int method;
 	/**
 	 * Selects counting in Update. 0 counts the mapped reads overlapping each interval, and values
 	 * at or below -1 count covered bases per position. Then -1 uses calculateNormLogRatio and -2
 	 * normalises against averages over the chromosome. Update sets no counts for any other value.
 	 */
 	private float windowfrac;
 
	/**
	 * AND of all designFilter predicates, set only by setDesignFilter and null until then, so each
	 * reader checks designFilter or the design-filter flag before touching it.
	 */
	private Optional<Predicate<OneSeqBed>> combinedPredicate;
 
  
 	private List<ChromosomeArmSequenceRecord> sequences;
 	  
 	
 	
	public List<ChromosomeArmSequenceRecord> getSequences() {
		return sequences;
	}
	public void setSequences(List<ChromosomeArmSequenceRecord> sequences) {
		this.sequences = sequences;
	}
	/**
	 * Beds keyed by integer chromosome, first as parsed, then replaced chromosome by chromosome
	 * with the counted, sorted lists returned by Update.
	 */
	private ConcurrentMap<Integer,List<OneSeqBed>> backboneBeds;

	public ConcurrentMap<Integer, List<OneSeqBed>> getBackboneBeds() {
		return backboneBeds;
	}
	public void setBackboneBeds(ConcurrentMap<Integer, List<OneSeqBed>> backboneBeds) {
		this.backboneBeds = backboneBeds;
	}
	private final SamReaderFactory factory;

 	private Path output;
 	private Path outputCustom;
    
 	/**
 	 * Autosomal (chromosome 22 and below) log ratios in processing order; gcStream receives the
 	 * matching GC values in the same order, so the two built arrays line up index by index.
 	 */
 	private DoubleStream.Builder signal=DoubleStream.builder();
   	/**
   	 * Chromosome 23 log ratios; signalY holds those above 23.
   	 */
   	private DoubleStream.Builder signalX=DoubleStream.builder();
	private DoubleStream.Builder signalY=DoubleStream.builder();
 	
 	private DoubleStream.Builder customSignal=DoubleStream.builder();
 	private DoubleStream.Builder signalXCustom=DoubleStream.builder();
	private DoubleStream.Builder signalYCustom=DoubleStream.builder();
 	 
	
	/**
	 * Best fit from ProgressiveRegression.linear of autosomal log ratios against GC; reset to two
	 * zeros at the start of each backbone pass and left so if the fit throws.
	 */
	private double[] gcParams;
 	DoubleStream.Builder gcStream=DoubleStream.builder();
  
	/**
	 * Running totals of autosomal sample and reference counts, summed over every chromosome in
	 * StreamBackbone by the sumCounts step.
	 */
	private int aveSampleOnTarget=0;
    private int aveRefOnTarget=0; 
  
	private BreakpointLocator backboneLocator=null;
 
	/**
	 * Accumulators for windowfrac -2: reset at each Update call, summed by calc over that
	 * chromosome's beds, then divided into means by logf.
	 */
	private double sampleAve;
	private double refAve;
	private int counter;

	/**
	 * Built in Stream from the backbone locator's parameters and used for X and then for Y, so a Y
	 * init replaces the X state.
	 */
	private BreakpointLocator xyLocator;
	/**
	 * Value subtracted from every written log ratio: the backbone sample mean, or the first
	 * element of Compute when doDiploid is set and it returns one.
	 */
	private double dipMean;
	private boolean doDiploid=false;
	
	
	public boolean isDoDiploid() {
		return doDiploid;
	}
	public void setDoDiploid(boolean doDiploid) {
		this.doDiploid = doDiploid;
	}
	public BreakpointLocator getBackboneLocator() {
		return backboneLocator;
	}
	public void setBackboneLocator(BreakpointLocator backboneLocator) {
		this.backboneLocator = backboneLocator;
	}
	private BreakpointLocator customLocator=null;
		 
	private ConcurrentMap<Integer,List<OneSeqBed>> customBeds;

	public ConcurrentMap<Integer, List<OneSeqBed>> getCustomBeds() {
		return customBeds;
	}
	public void setCustomBeds(ConcurrentMap<Integer, List<OneSeqBed>> customBeds) {
		this.customBeds = customBeds;
	}
	 
	
	private double[] gcParamsCustom;
	 
	private int aveSampleOnTargetCustom=0;
	private int aveRefOnTargetCustom=0; 
	private DoubleStream.Builder gcStreamCustom=DoubleStream.builder();
 
	private CnppetParams params=null;

	private List<Predicate<OneSeqBed>> designFilter; 
	
	private int transMethod=0;

	public int getTransMethod() {
		return transMethod;
	}
	public void setTransMethod(int transMethod) {
		this.transMethod = transMethod;
	}
	
	private int totalCount=0;
	private DoubleStream.Builder signalCombined;

	private DoubleStream.Builder signalXCombined;

	private DoubleStream.Builder signalYCombined;

	/**
	 * Stays 0.1 until Stream replaces it with the backbone locator's peak sigma estimate.
	 */
	private double noise=0.1;

	/**
	 * Created anew in each Stream call and closed in its finally block; Update borrows one sample
	 * and one reference reader per bed from it.
	 */
	private BamReaderPool bamReaderPool;

	/**
	 * Set when the backbone peak sigma is below eps; selects zero rather than centred log ratios
	 * at write time.
	 */
	private boolean isSameSample=false;
	
	/**
	 * The output file is deleted and recreated empty, so each run starts from a new file; a
	 * failure to create it is only printed.
	 */
	public DesignStreamer(String backboneFile,String customFile,String cytobandFile,int mode,int method,float windowfrac,Path output)
	{
		
		backbone=new File(backboneFile).toPath();
		custom=new File(customFile).toPath();
		 
		this.mode=0;
	 
		this.method=method;
	 
		this.windowfrac=windowfrac;
	 
		this.output=output;
		
		designFilter = new ArrayList<>();
		 
		try {
			FileUtils.deleteQuietly(this.output.toFile());
			Files.createFile(this.output);
		} catch (IOException e) {
 			e.printStackTrace();
		}
   	    
		// CRC checks on and validation silent; exposed through getFactory, while reads in Update
		// go through bamReaderPool.
		factory = SamReaderFactory.makeDefault()
				.  enable
				(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS
				)
				.validationStringency(ValidationStringency.SILENT);
	 
		 
		 signal=DoubleStream.builder();
	 	 gcStream=DoubleStream.builder();
	 	
		
	}
	  
	 
	/**
	 * As the other constructor, but it keeps the given mode and discardNonUnique and also starts
	 * new X, Y and combined signal builders.
	 */
	public DesignStreamer(Path backbone,Path custom,Path cytobandPath,int mode,int method,float windowfrac,Path output,boolean discardNonUnique)
	{
		this.backbone=backbone;
		this.custom=custom;
		 
		this.mode=mode;
	 
		this.method=method;
	 
		this.windowfrac=windowfrac;
	 
		this.output=output;
	 
		designFilter = new ArrayList<>();
		
		this.discardNonUnique=discardNonUnique;
		
	
		
		try {
			FileUtils.deleteQuietly(this.output.toFile());
			Files.createFile(this.output);
		} catch (IOException e) {
 			e.printStackTrace();
		}
   	    
		factory = SamReaderFactory.makeDefault()
				.  enable
				(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS
				)
				.validationStringency(ValidationStringency.SILENT);
	 
		 
		 signal=DoubleStream.builder();
		 signalX=DoubleStream.builder();
		 signalY=DoubleStream.builder();
	 	 gcStream=DoubleStream.builder();
	 	 
	 	 
	 	signalCombined=DoubleStream.builder();
		signalXCombined=DoubleStream.builder();
		signalYCombined=DoubleStream.builder();
	 	 
	}
 
	/**
	 * Parses the backbone file without the discardHits filter, drops bad beds and, when params
	 * carries the design-filter flag, beds that fail the combined predicate. The file is read
	 * lazily, so the caller owns the returned stream and should close it to release the file.
	 */
	public Stream<OneSeqBed> AnnotateBackbone() throws IOException
	{
		 
        if(params!=null && params.isDesignFilterFlag())
		{
        	if(combinedPredicate.isPresent())
        		return Files.lines(backbone).map(line->new OneSeqBed(line,true))
        		.filter(bed->!bed.isBad())
        		.filter(combinedPredicate.get());
        	else
        		return Files.lines(backbone).map(line->new OneSeqBed(line,true))
			    .filter(bed->!bed.isBad());	
		}
		 else { 
		 return Files.lines(backbone).map(line->new OneSeqBed(line,true))
		 .filter(bed->!bed.isBad());	
		}
	}

    /**
     * Parses the custom file through discardHits, drops bad beds and applies the combined
     * predicate once designFilter is non-empty. The caller should close the returned stream.
     */
    public Stream<OneSeqBed> AnnotateCustom() throws IOException
 	{
 		 if(designFilter.isEmpty())
 		 return Files.lines(custom)
 				 .filter(discardHits)
 				 .map(line->new OneSeqBed(line,false))
 				 .filter(bed->!bed.isBad());
 		 else								 
 		{
		 if(combinedPredicate.isPresent())
		 return Files.lines(custom)
				 .filter(discardHits)
				 .map(line->new OneSeqBed(line,false))
				 .filter(bed->!bed.isBad())
				 .filter(combinedPredicate.get());
		 else
		 return Files.lines(custom)
				 .filter(discardHits)
				 .map(line->new OneSeqBed(line,false))
				 .filter(bed->!bed.isBad());
 		 }
 	}
 	
      
	/**
	 * Entry point for one sample and reference pair. bloc becomes the backbone locator and
	 * supplies xyLocator's parameters, so it must not be null. The reader pool is closed even when
	 * the pass throws, and noise is updated only after a pass completes.
	 */
	public void Stream(String samplePath,String referencePath,Path cytoband,BreakpointLocator bloc) throws IOException
	{
		// The record order fixes the order in which chromosomes are counted and in which their
		// ratios enter the autosomal signal.
		sequences=MathUtils.getResolvedDictionary(samplePath, referencePath, cytoband).collect(Collectors.toList());

		// reader pool for the sample and reference files
		bamReaderPool = new BamReaderPool(samplePath, referencePath);

		try {
		switch(mode)
		{
		
  		 
		case 0: 
			 {
				 if(bloc!=null)
					 backboneLocator=bloc;
				 
				 xyLocator=new BreakpointLocator(bloc.getFdr_parameter(),bloc.getStart_level(),bloc.getEnd_level());	 
					 	
				 StreamBackbone(samplePath, referencePath);
				  
			 }
			 break;
		case 1:
			{
				// Mode 1 stops the run before any BAM is read.
				throw new RuntimeException(" Copy number can only  be calculated on backbone probes");
			}
		default:
			{
				 if(bloc!=null)
					 backboneLocator=bloc;
				 
				 xyLocator=new BreakpointLocator(bloc.getFdr_parameter(),bloc.getStart_level(),bloc.getEnd_level());	 
					 	
				 StreamBackbone(samplePath, referencePath);
				 
 
			}
			break;
		}
		} finally { bamReaderPool.close(); }

		setNoise(backboneLocator.getPeakSigmaEstimate());
	}



	
	/**
	 * Steps run in a fixed order: parse and group beds, count each chromosome, fit the locator and
	 * the GC regression on the autosomes, choose the centring value, then write every chromosome.
	 * The signal builders are built once near the end, and a built DoubleStream.Builder accepts no
	 * further adds.
	 */
	@SuppressWarnings("static-access")
	private void StreamBackbone(final String samplePath,final String referencePath) throws IOException
	{
		  signal=DoubleStream.builder();	
			
		  gcParams=new double[2]; 
		  
		  // The file closes once the beds are grouped. groupingByConcurrent does not keep the
		  // encounter order, so the earlier sort does not order each chromosome's list, and each
		  // chromosome is sorted again after Update.
		  try (Stream<String> lines = Files.lines(backbone)) {
		  if(designFilter.isEmpty()) 
				 backboneBeds= lines
				 .filter(discardHits)
				 .parallel()
				 .map(line->new OneSeqBed(line,true))
				 .filter(bed->!bed.isBad())
				 .sorted(Functions.oneSeqComparator)
				 .collect(Collectors.groupingByConcurrent(OneSeqBed::getChr));	 
			 else
			{
			if(combinedPredicate.isPresent())
			 backboneBeds= lines
			 .filter(discardHits)
			 .map(line->new OneSeqBed(line,true))
			 .filter(bed->!bed.isBad())
			 .filter(combinedPredicate.get())
			 .sorted(Functions.oneSeqComparator)
			 .collect(Collectors.groupingByConcurrent(OneSeqBed::getChr));	 
			 else
			 backboneBeds= lines
					 .filter(discardHits)
					 .map(line->new OneSeqBed(line,true))
					 .filter(bed->!bed.isBad())
					 .sorted(Functions.oneSeqComparator)
					 .collect(Collectors.groupingByConcurrent(OneSeqBed::getChr));
				
			}  
		  }
		  

		  
		  // An empty map means discardHits, isBad or the design filter removed every line, so
		  // nothing is left to count.
		  if(backboneBeds.isEmpty())
			  throw new IOException("all backbone intervals were filtered out; does the file have hits and other columns?");
		 
		  // Counts one chromosome: update its beds, then feed the shared totals and builders, then
		  // store the updated list back in backboneBeds.
		  Consumer<ChromosomeArmSequenceRecord> consumer=record->
		  {  
			 
			  List<OneSeqBed> beds=new ArrayList<>();
			  // A name that Utils.ChrAsInt cannot convert prints a message and leaves beds empty;
			  // a missing key gives null. In both cases the chromosome is skipped below.
			  try {beds=backboneBeds.get(Utils.ChrAsInt(record.getSequenceName()));}catch(Exception e) {System.out.println("no data"); }
			  
			  if(beds==null||beds.isEmpty()) 
				  return;
				  
			 
		  try{ 
			  // Update returns a lazy stream; collecting it here is what triggers the BAM reads
			  // for this chromosome.
			  beds=Update(beds.stream(),record)
					 .sorted(Functions.oneSeqComparator).collect(Collectors.toList());
			  
			 // Adds autosomal sample and reference counts to the int totals and passes each bed
			 // through unchanged.
			 Function<OneSeqBed,OneSeqBed> sumCounts=(bed)->{
					if(bed==null) return null;
					if(bed.getChr()<=22) 
					 { 
					    aveSampleOnTarget+=bed.getSampleCount();
						aveRefOnTarget+=bed.getRefCount(); 
					 } 
					return 	bed;
				 }; 
				  
		    	   // forEachOrdered keeps the signal and gcStream entries in sorted bed order.
		    	   beds.stream()
		    	   .map(sumCounts)
		    	   .forEachOrdered(bed->
		    	    { 
		    	    if(bed!=null && bed.getChr()<=22) 
					 {
		    	    	signal.add(bed.getLogRatio());
		    	    	gcStream.add(bed.getGC());
					 } 
		    	    else if(bed!=null)
		    	    {
		    	    	 // Chromosome 23 goes to signalX; any higher chromosome goes to signalY
		    	    	 // only when getNumYReference() is positive.
		    	    	 if(bed.getChr()==23)
		    	    		 signalX.add(bed.getLogRatio());
		    	    	 else if(getNumYReference()>0)
		    	    		 signalY.add(bed.getLogRatio());
		    	    }
		    	    
		    	    });
		    	   
		    	 
		    	   
			} catch(Exception e) 
			  {  System.out.println(e.getLocalizedMessage()); e.printStackTrace();}
			  
		   
			  
			 
			  backboneBeds.put(Utils.ChrAsInt(record.getSequenceName()),beds);
		 
			  System.out.println(record.getSequenceName());
			 
			 
		  };
			  
				 
		  // Sequential, because the sumCounts step adds to int fields and the DoubleStream builders,
		  // neither of which is synchronised.
		  sequences.stream().sequential().forEach(consumer);
 		
	      final double referenceRatio=Utils.log2(Utils.signif((double)aveRefOnTarget/(double)aveSampleOnTarget,4)); 
  		 
	      
	       IntConsumer intconsumer=i->{
					  
	    	    
	     	 switch(i)
	   		 {
	   		 case 0: sequences.stream().limit(5).parallel().forEach(consumer);
	   		 break;
	   		 case 1: sequences.stream().skip(5).limit(5).parallel().forEach(consumer);
	   		 break;
	   		 case 2: sequences.stream().skip(10).limit(5).parallel().forEach(consumer);
	   		 break;
	   		 case 3: sequences.stream().skip(15).limit(5).parallel().forEach(consumer);
	   		 break;
	   		 case 4: sequences.stream().skip(20).parallel().forEach(consumer);
	   		 break;
	   		 }
	    	 
	    	
				  
	     };
	     
	     
	    
	    // One entry per autosomal bed, index-aligned with autosomeSignal.
	    final double[] gcArray=gcStream.build().toArray();
		 
		final double[] autosomeSignal=signal.build().toArray();
		
		if(backboneLocator!=null)
	      backboneLocator.init(autosomeSignal,0);
	  
		// The locator's sample mean and log ratios come from its init on the autosomal signal.
		double sampleMean=this.backboneLocator.getSampleMean();
		
		double[] logRatios=this.backboneLocator.getLogratios();
		
		// A peak sigma below eps means the autosomal ratios have almost no spread, as when sample
		// and reference hold the same reads; every ratio is then written as 0.
		if(backboneLocator.getPeakSigmaEstimate()<eps)
		{
			isSameSample=true;
		}
		
		try{
		// Regresses the locator's log ratios on GC. Any exception leaves gcParams at zeros and
		// prints a message.
		ProgressiveRegression pr=new ProgressiveRegression(logRatios,gcArray);
		        pr.linear();
		        gcParams=pr.getBest();
		    
		        System.out.println("gc"+2*gcParams[0]+"  "+gcParams[1]);
		        
		  }catch(Exception e)
		  {
			  System.out.println("GC correction problem");
		  }
 
	   
	  final double[] sigx= signalX.build().map(x->x).toArray();
	   
	 
	  final double[] sigy=  signalY.build().map(x->x).toArray();
	   
 
	  dipMean=sampleMean;
	  
	    
	  // A null or empty Compute result, or an exception, keeps the plain sample mean as dipMean.
	  if(doDiploid)
	   try{
		  double[] res=backboneLocator.Compute();
		  if(res!=null && res.length>0)
		  dipMean=res[0];
	  } catch(Exception e) {}
	  
	     
	  double sampleMeanX=0; double sampleMeanY=0;
	   
	   
		// X needs more than 100 values before xyLocator is initialised with them; otherwise
		// getSampleMean reports the locator's existing state.
		if(sigx!=null && sigx.length>100)
		{ 
			xyLocator.init(sigx,0);
		}
		 sampleMeanX=xyLocator.getSampleMean();
		   
	    
		 if(sigy!=null && sigy.length>100)
		 {
			 
			 xyLocator.init(sigy,0);
		 }
	     sampleMeanY=xyLocator.getSampleMean();
		 
		 // The locator value is replaced by a plain mean of sigy. Neither sex-chromosome mean is
		 // used beyond the print below, and every chromosome is centred on dipMean.
		 sampleMeanY=Functions.Mean.applyAsDouble(Arrays.stream(sigy));
		 
		 System.out.println("sampleMedian "+dipMean+" "+sampleMeanX+" "+sampleMeanY);
	      
	    	 
		 
	      // Both branches subtract dipMean in place, then write each bed that is not bad and has a
	      // finite ratio. Example: a bed at 0.35 with dipMean 0.05 is written as 0.30.
	      Consumer<Integer> writeCentredLogRatios=i->{ 
	    	 
	    	  if(i<=22)
	    	  {
	    		  
	    	  List<OneSeqBed> beds=backboneBeds.get(i);
	          beds.forEach(bed->bed.setLogRatio(bed.getLogRatio()-dipMean));   
	          beds.stream().filter(bed->!bed.isBad()&& Double.isFinite(bed.getLogRatio()))
	           .forEach(bed->bed.toLogRatio(output));
	          }
	    	  else
	    	  {
	    		  List<OneSeqBed> beds=backboneBeds.get(i);
		          beds.forEach(bed->bed.setLogRatio(bed.getLogRatio()-dipMean));   
		          beds.stream().filter(bed->!bed.isBad()&& Double.isFinite(bed.getLogRatio()))
		           .forEach(bed->bed.toLogRatio(output));
	    		  
	    	  }
	       
	    	   
		          
	    };
	    
	    
	    // Writes every bed of the chromosome with a log ratio of 0, filtered as in the centred
	    // writer.
	    Consumer<Integer> writeZeroLogRatios=i->{ 
   	 
	        List<OneSeqBed> beds=backboneBeds.get(i);
	        beds.forEach(bed->bed.setLogRatio(0));   
	        beds.stream().filter(bed->!bed.isBad()&& Double.isFinite(bed.getLogRatio()))
	         .forEach(bed->bed.toLogRatio(output));
	      
 	       	      
 };
	
	     
	    
	   // Chromosomes are processed in parallel, with no set order between them.
	   if(!this.isSameSample)
	   backboneBeds.keySet().stream()
	   .parallel()
	   .forEach(writeCentredLogRatios);
	   else
	   backboneBeds.keySet().stream()
	   .parallel()
	   .forEach(writeZeroLogRatios);
	   
		 
	     
	}

		
	  /**
	   * Fills sample and reference counts, then log ratios, for one chromosome's beds and returns
	   * a sorted lazy stream, so nothing is read until the caller consumes it. Each bed borrows
	   * its own sample and reference reader and hands both back before its result is formed. Beds
	   * with too little reference evidence are marked bad and dropped.
	   */
	  private  Stream<OneSeqBed> Update(   final Stream<OneSeqBed> bedstream  
			  
			                                    ,  ChromosomeArmSequenceRecord record     ) throws IOException
    {
		  // getSplits() must have at least three entries; beds starting at or after index 2 get
		  // setP(false).
		  final int[] splits=record.getSplits();
		
          Stream<OneSeqBed> bedstreamparallel= bedstream.map(bed->{
	    	   
				   	   
        	   SamReader sreader=bamReaderPool.getSampleReader();
        	   SamReader rreader=bamReaderPool.getReferenceReader();
        	   
		           String chr=bed.getChrString();
		           int start=bed.getStart();
		           int stop=bed.getStop();
		    
		   		   // filled from parallel streams
		   		   List<Integer> sampleHits=Collections.synchronizedList(new ArrayList<>()), refHits=Collections.synchronizedList(new ArrayList<>());
		               long gcbase=0; long cpgbase=0;
	 
	{
	
		 // Task 0 counts the sample and task 1 the reference. They run in parallel, each on its
		 // own reader, and set different fields of the bed.
		 IntConsumer countTask=task->{	
			          
				                		  //sample
				                            if(task==0)
			                            {
				                            	 
				                            long avgmapqual=0;		  
				                		    
					                		    // Only unmapped reads are excluded from either
					                		    // count.
					                		    Predicate<SAMRecord> countable=s->!s.getReadUnmappedFlag();
					                		    
					                            Predicate<SAMRecord> multiuse=s->(s.getIntegerAttribute(SAMTag.H0.name())==null)||(s.getIntegerAttribute(SAMTag.H0.name())>1);
				                             
					                            Predicate<SAMRecord> filterMapQ=s->s.getMappingQuality()>0;
					                            
					                           
					                      		//global mode
				                         		    if(windowfrac==0) 
				                         		    {
							                		    // Global mode: the sample count is the number of
							                		    // mapped reads overlapping start to stop, with no
							                		    // minimum required.
							                		    SAMRecordIterator iterator=sreader
							                		  .queryOverlapping(chr,  start, stop);
							                			  
							                		    	bed.setSampleCount((int)StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator,Spliterator.CONCURRENT),true)
							                		    	      .filter(countable)
							                		    	      .parallel()
							                			          .count());  
							                		   
							                		    iterator.close();
				                         		   }
				                         		   
				                                    else
				                            if(windowfrac<=-1)
				                                   {
				                        		        // One counter per offset from 0 to stop-start,
				                        		        // pre-filled with 0 so every in-range offset already
				                        		        // has a key; a concurrent map because reads arrive
				                        		        // from a parallel stream.
				                        		        final ConcurrentHashMap<Integer, Integer> windows=   new ConcurrentHashMap();
				                                           			        		        
				                        		        IntConsumer init=i->windows.put(i,0);
				                        		        			        		        
				                        		        IntStream.range(0,stop-start+1).forEach(init);
				                            		         		    
				                        		        SAMRecordIterator iterator=sreader.queryOverlapping(bed.getChrString(), bed.getStart(),bed.getStop());
				                        		        
				                        		     StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator,Spliterator.CONCURRENT),true)
				                        		      .filter(countable).parallel()
				                        		      .forEach(r->{
				                        		    	  
				                        		    	  // Clips the read to the interval as offsets from
				                        		    	  // start. Example: for interval 100 to 199 and a read
				                        		    	  // aligned 150 to 250, inistart is 50 and inistop is
				                        		    	  // 99, so offsets 50 to 98 gain one each, 49 bases in
				                        		    	  // all.
				                        		    	  int inistart=Math.max(r.getAlignmentStart(),start)-start;
				                        		    	  
				                        		    	  int inistop=Math.min(
				                        		    			                 Math.min(r.getAlignmentEnd(),stop)-start,stop-start);
				  
				               		    	     	    	   
				                        		    	try{  
				                        		    		
				                        		    	    // A read whose clipped span is empty adds nothing.
				                        		    	    if(inistop-inistart>0)
				                        		    	    {	       
				                        		    	        
				                        		    	      IntConsumer addCoverage=in->{ 
				                        		    	    	    if(windows.containsKey(in))  
				                        		    	             {windows.merge(in, 1, Integer::sum);
				                  		    	                        	sampleHits.add(1);
				                  		    	                        }
				                                        		    		  else
				                                                  {
				                  		    	    		    		  
				                  		    	    		    		  System.out.println("Key not found "+in);
				                  		    	    		    		  windows.put(in, 1);
				                  		    	    		    			  sampleHits.add(1);
				                  		    	    		      }};
				                  
				                        		    	    	    // Each covered offset adds one element to
				                        		    	    	    // sampleHits, so its size ends up as the total
				                        		    	    	    // covered bases.
				                        		    	    	    IntStream.range(inistart,inistop).forEach(addCoverage);
				                        		    	    	 
				                        		    	         
				                        		    	    } 
				                        		    	    }catch(Exception e){}
				                        		       
				                        		      });
				                        		        
				                        		    // The per-offset coverage is kept on the bed
				                        		    // alongside the count set after both tasks.
				                        		    bed.setOnTargetwindows(windows);
				                        		    
				                        		    iterator.close();
				                                   }
					                            
                            }
                            else
                            //reference
                            {
                            
                            	   long avgmapqual=0;		  
         		    
	                		     Predicate<SAMRecord> countable=s->!s.getReadUnmappedFlag();
	                		     Predicate<SAMRecord> multiuse=s->(s.getIntegerAttribute(SAMTag.H0.name())==null)||(s.getIntegerAttribute(SAMTag.H0.name())>1);
	                		    
                                Predicate<SAMRecord> filterMapQ=s->s.getMappingQuality()>0;
                                
                                           // Opened before the mode check and closed after it,
                                           // whichever branch runs.
                                           SAMRecordIterator iterator=rreader.queryOverlapping(bed.getChrString(), bed.getStart(),bed.getStop());
                        		    
                           		 if(windowfrac==0) //global mode
                         		    {  
                         		    
                         		    long n=StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator,Spliterator.CONCURRENT),true)
                                         .filter(countable).parallel()
                                         .count();
                         		    
                         		    // More than 20 overlapping mapped reference reads are
                         		    // required; 20 or fewer marks the bed bad, and bad beds are
                         		    // dropped after counting.
                         		    if(n>20) 
	                		    	 bed.setRefCount((int)n);
				                		 else
				                		    bed.setBad(true);
			                		    }
				                		   
                                  else
				                            if(windowfrac<=-1)
				                            {
				                 		        // Same per-offset coverage as the sample branch,
				                 		        // recorded in refHits and in a separate windows map.
				                 		        final ConcurrentHashMap< Integer,Integer> windows=   new ConcurrentHashMap();
				                 		        
				                 		        IntConsumer init=i->windows.put(i, 0);
				                 		        			        		        
				                 		        IntStream.range(0,stop-start+1).forEach(init);
				                     		         		    
					                		     StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator,Spliterator.CONCURRENT),true)
					                		      .filter(countable).parallel()
					                		      .forEach(r->{
					                		    	  
					                		    	  int inistart=Math.max(r.getAlignmentStart(),start)-start;
					                		    	  
					                		    	  int inistop=Math.min(
					                		    			                 Math.min(r.getAlignmentEnd(),stop)-start,stop-start);
					       
					       		    	    	   
					                		    	try{  
					                		    		
					                		    	    if(inistop-inistart>0)
					                		    	    {	       
					                		    	        
					                		    	      IntConsumer addCoverage=in->{ 
					                		    	    	    if(windows.containsKey(in))  
					                		    	             {windows.merge(in, 1, Integer::sum);
					                		    	    	      refHits.add(1);
					                		    	    	    }
					                                        		    		  else
					                                             	{
					                		    	    		    		  
					                		    	    		    		  System.out.println("Key not found in ref "+in);
					                		    	    		    		  windows.put(in, 1);
					                		    	    		    		  refHits.add(1);
					                		    	    		      }};
					                   
						                		    	    	    IntStream.range(inistart,inistop).forEach(addCoverage);
						                		    	    	 
						                		    	         
						                		    	    } 
					                		    	    }catch(Exception e){}
					                		       
					                		      });
					                		        
					                  bed.setOnTargetRefwindows(windows);
				                 }
                        
                            iterator.close();
                            }
                             
                         };
		
	// forEach returns only after both tasks finish, so the readers can be handed back right after.
	IntStream.range(0,2).parallel().forEach(countTask); 	
	 
	try{
	 bamReaderPool.closeSampleReader(sreader);
	 bamReaderPool.closeReferenceReader(rreader);
	} catch(Exception ex){ex.printStackTrace();}
	    
	}	
		// Runs only after both counting tasks have finished, so sampleHits and refHits are complete; their
		// sizes, the number of covered bases, become the sample and reference counts.
		if(windowfrac<=-1)
		{
			 bed.setSampleCount((int)sampleHits.stream().count());
		   
	            long c=refHits.stream().count();
	            // As in global mode, more than 20 covered reference bases are required; otherwise
	            // the bed is marked bad.
	            if(c>20) bed.setRefCount((int)c);
	            else bed.setBad(true);
		}
		   
		  if(bed.getStart()>=splits[2]) bed.setP(false);
		   
		   return bed;
		   
	   });

	 
	    
	
    // Used when windowfrac is not -2: -1 calls calculateNormLogRatio and any other value calls
    // calculateLogRatio. The result is filtered again because either call can mark a bed bad, then
    // sorted.
    Function<OneSeqBed,OneSeqBed> logRatio=bed->{
    	   if(windowfrac==-1)
    		    bed.calculateNormLogRatio();
        	else 
            	bed.calculateLogRatio();
				
    			return bed;	
    };   
    
	// Reset for each chromosome, so the -2 averages cover only the beds of the current record.
	sampleAve=0; refAve=0; counter=0;

	
    if(windowfrac==-2){ 
 	    
		// Adds each bed's normalised sample and reference values to the sums and counts it.
		Function<OneSeqBed,OneSeqBed> calc=bed->{ 
 		    		
 			OneSeqBed bs=bed.calculateNormCounts();
 		    		
 		    sampleAve+=bs.getNormSample();
 		    refAve+=bs.getNormRef();
 		    counter++;	
 		    				
 		    return bs;
 		    	};
    	    	
 		    	
 		    	
		// Turns the sums into means for calculateNormLogRatio; with counter at zero both means
		// stay 0. Example: sample sums of 300 over 3 beds give a sample mean of 100.
		Function<OneSeqBed,OneSeqBed> logf=bed->{   
 		     double sampleMean=0;
 		     double refMean=0;
 		    	   
 		     if(counter>0) 
 		    	   {
 		    		sampleMean=sampleAve/counter;
 		        	refMean=refAve/counter;
 		         	
 		    	   }
 		      return  bed.calculateNormLogRatio(sampleMean,refMean);
 		    				};

 		// The last of parallel()/sequential() sets the mode for the whole pipeline, so this runs
 		// sequentially and the shared sampleAve, refAve and counter fields are not updated
 		// concurrently. The sort takes in every bed before passing any on, so logf reads the
 		// finished sums.
 		return  bedstreamparallel.parallel().filter(bed->!bed.isBad()).sequential()
 		     .map(calc)
 		     .filter(bed->!bed.isBad())
 		     .sorted(Functions.oneSeqComparator)
 		     .map(logf);  
 		
	} else 	
    
	return bedstreamparallel.parallel()
	        .filter(bed->!bed.isBad())	
	     	.map(logRatio)
	     	.filter(bed->!bed.isBad())
	     	.sorted(Functions.oneSeqComparator);
	      
 	
	    }  //update
	
	
	/**
	 * Timed manual run on fixed local files with mode 0, method 0 and windowfrac -1, using a
	 * locator built from a new CnppetParams.
	 */
	public static void main(String[] args)
	{ 
		long startTime=System.nanoTime();
		
		String backbone="C:\\Users\\user1\\project1\\OneSeq CNV Backbone_covered_features.txt";
		String custom=backbone;
		String sample="C:\\Users\\user1\\project1\\L001_I001_SAMPLE_Sorted.mdup.bam";
		String reference="C:\\Users\\user1\\project1\\L001_I014_REFERENCE_Sorted.bam";
				
		Path cytoband=new File( "C:\\Users\\user1\\copyarea\\cytoband.txt").toPath();
		
		Path out=new File("C:\\Users\\user1\\copyarea\\temp\\sorted\\LogRatiosNew1.txt").toPath();
		
		DesignStreamer driver=new DesignStreamer(backbone,custom,backbone,0, 0, -1,  out);
		
			 try {
				 
				CnppetParams params = new CnppetParams();
				driver.Stream(sample, reference, cytoband, new BreakpointLocator(params.getFdr(), params.getStartLevel(), params.getEndLevel()));
			} catch (IOException e) {
			 
				e.printStackTrace();
			}
			 
				
			 														
			long endTime=System.nanoTime();
			
			 // Nanoseconds become milliseconds here, and the print divides again into whole
			 // seconds. Example: 12,900 ms prints 12secs.
			 long elapsed=(endTime-startTime)/(1000000);
			  
			System.out.println("done in "+elapsed/1000+"secs");
	
	}
  

	public SamReaderFactory getFactory() {
		return factory;
	}
 
	public void setCustomLocator(BreakpointLocator customLocator) {
		this.customLocator = customLocator;
	}
   
	public Path getOutputCustomPath() {
		return outputCustom;
	}
 
	
	/**
	 * Like the constructors' output handling, the custom output file is deleted and recreated
	 * empty, and a failure is only printed.
	 */
	public void setOutputCustomPath(Path customPath) {
		
		this.outputCustom = customPath;
		
		try {
			FileUtils.deleteQuietly(this.outputCustom.toFile());
			Files.createFile(this.outputCustom);
		} catch (IOException e) {
 			e.printStackTrace();
		}
		
	}
 
	/**
	 * Call before Stream for filters to apply. With the design-filter flag set, one predicate is
	 * added per enabled flag, and each rejects non-finite values. GC must lie strictly between
	 * getGcVals()[0] and [1], entropy and mappability must exceed their minimums, and dust must
	 * stay below its maximum. Thresholds are read from this.params each time a bed is tested.
	 */
	public void setParams(CnppetParams params)
	{
		this.params=params;
		
		if(this.params.isDesignFilterFlag())
		{
			List<Predicate<OneSeqBed>> preds=new ArrayList<>();
			if(params.isGcFlag()) preds.add((b)->{double g=b.getGC(); double[] gcvals=this.params.getGcVals();return Double.isFinite(g)&& g>gcvals[0]&&g<gcvals[1];});
 			if(params.isEntropyFlag()) preds.add((b)->{double e=b.getEntropy();return Double.isFinite(e)&&e>this.params.getMinEntropy();});
 			if(params.isDustFlag()) preds.add((b)->{double e=b.getDust();return Double.isFinite(e)&& e<this.params.getMaxDust();});
 			if(params.isMapFlag()) preds.add((b)->{double e=b.getMap();return Double.isFinite(e)&& e>this.params.getMinMappability();});
 
			setDesignFilter(preds);  
	
	    }	
	 
	}
	
	
	/**
	 * The list is stored as given. An empty list yields an empty combinedPredicate, and the
	 * readers then apply no design filter.
	 */
	public void setDesignFilter(List<Predicate<OneSeqBed>> designFilter)
	{
		this.designFilter=designFilter;
		this.combinedPredicate=designFilter.stream().reduce((first,second)->first.and(second));

	}



	public double getNoise() {
		return noise;
	}


	public void setNoise(double noise) {
		this.noise = noise;
	}	 
	
	
}
