/*
 * Holds the tunable settings for one run as mutable fields with defaults, read and written through
 * getters and setters. MakeCnppetParams is the main way to build one: it fills the file paths and
 * thresholds, including several that have only private setters, and leaves every other field at
 * its declared default. Each filter setting is a boolean flag plus a value, and each has its own
 * setter, so turning a filter on means calling both. No setter checks or copies its argument. The
 * class adds no locking and no volatile fields, so writes made after an instance is shared between
 * threads have no visibility guarantee.
 */
package com.telvizo.copynumber.params;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

/**
 * tunable params holding class
 */
public class CnppetParams
{

    /**
     * fdr starts at 0.5, but MakeCnppetParams always overwrites it. startLevel 1, endLevel 5 and
     * relativeStart 0 stay unless their own setters are called.
     */
    private double fdr = .5d;
    private int startLevel = 1;
    private int endLevel = 5;
    private int relativeStart = 0;

    // files
    private String sampleFile;
    private String refFile;

    private String refFastaFile;

    private String snpOutPutFile;

    private String snpZip;

    /**
     * These thresholds start at zero. numProbesFilter, aberrationHeightFilter and resolution have
     * only private setters, so from outside the class MakeCnppetParams is the only way to give
     * them values.
     */
    private double lohThreshold;

    private double aberrationThreshold;
    private int numProbesFilter;


    private double aberrationHeightFilter;
    private int resolution;

    /**
     * ref backs setRef, setRefFastaFile, getRef, getRefFastaFile and getReferenceFasta. Whichever
     * of the two setters runs last decides what all three getters return.
     */
    private String ref;

    // cytoband file
    private Path cytobandFile;

    // filters
    private boolean gcFlag = false;
    /**
     * Each filter value starts at -1 and its flag at false. Flag and value are set independently,
     * so setting a value alone leaves the flag false.
     */
    private double[] gcVals = new double[]{-1, -1};
    private boolean entropyFlag = false;
    private double minEntropy = -1;
    private boolean dustFlag = false;
    private double maxDust = -1;
    private boolean mapFlag = false;
    private double minMappability = -1;
    private boolean designFilterFlag = false;

    private Path designFilePath;
    private Path backbonePath;    

    // regions file
    private Path regionsPath;
    private int nestingFilter = -2;

    /**
     * processingFlag and isNewNesting are the only booleans here that default to true.
     */
    private boolean processingFlag  = true;
    
    /**
     * minsize and mergeDistance start at 0. setMinAberrationSize writes minsize, and setting
     * mergeDistance does not turn on doMerge.
     */
    private int minsize, mergeDistance;
    private boolean doMerge = false;

    // flag to trigger discarding of non unique reads in sample
    public boolean discardNonUnique = false;
    
    private boolean handleGauss = false;

    private boolean isNewNesting = true;
    
    // flag to trigger extend mode
    private boolean extend = false;
    
    public boolean isExtend() {
		return extend;
	}


	public void setExtend(boolean extend) {
		this.extend = extend;
	}


	// pq split map
    private  ConcurrentHashMap<String, int[]> pqSplits = null;
	public ConcurrentHashMap<String, int[]> getPqSplits() {
		return pqSplits;
	}


	/**
	 * Returns null both when no map has been set and when the key is absent, so a caller cannot
	 * tell the two cases apart. The array returned is the stored one, so changes to it show up in
	 * the map.
	 */
	public int[] getPqSplits(String key){	
		if (pqSplits!=null && pqSplits.containsKey(key)) {
	       	 return pqSplits.get(key);
		} else return null; 	
	}


	public boolean isHandleGauss() {
		return handleGauss;
	}
    
	public boolean isDiscardNonUnique() {
		return discardNonUnique;
	}


	public void setDiscardNonUnique(boolean discardNonUnique) {
		this.discardNonUnique = discardNonUnique;
	}

	public void setDoMerge(boolean doMerge) {
		this.doMerge = doMerge;
	}
	
	public int getMinsize() {
		return minsize;
	}

	public int getMergeDistance() {
		return mergeDistance;
	}

	public boolean isProcessingFlag() {
		return processingFlag;
	}


	public void setNestingFilter(int nestingFilter) {
		this.nestingFilter = nestingFilter;
	}


    /**
     * Returns the stored array itself, so writing into it changes the settings. It is {-1, -1}
     * until setGC replaces it.
     */
    public double[] getGcVals() {
        return gcVals;
    }

    public boolean isEntropyFlag() {
        return entropyFlag;
    }

    public double getMinEntropy() {
        return minEntropy;
    }


    public boolean isDustFlag() {
        return dustFlag;
    }

    public double getMaxDust() {
        return maxDust;
    }

    public boolean isMapFlag() {
        return mapFlag;
    }


    public double getMinMappability() {
        return minMappability;
    }

    public boolean isDesignFilterFlag() {
        return designFilterFlag;
    }

    public boolean isGcFlag() {
        return gcFlag;
    }

    public Path getDesignFilePath() {
        return designFilePath;
    }

    public void setDesignFilePath(Path designFilePath) {
        this.designFilePath = designFilePath;
    }

    public Path getBackbonePath() {
        return backbonePath;
    }

    public void setBackbonePath(Path backbonePath) {
        this.backbonePath = backbonePath;
    }

    public Path getRegionsPath() {
		return regionsPath;
	}

	public void setRegionsPath(Path regionsPath) {
		this.regionsPath = regionsPath;
	}

	public String getSnpOutPutFile() {
        return snpOutPutFile;
    }

    public void setSnpOutPutFile(String snpOutPutFile) {
        this.snpOutPutFile = snpOutPutFile;
    }

    public String getRefFastaFile() {
        return ref;
    }

    /**
     * Writes ref, the same field that setRef writes.
     */
    public void setRefFastaFile(String ref) {
        this.ref = ref;
    }

    /**
     * mapQual defaults to 0 and baseQual to 30. readDepthThreshold is 0 until
     * setReadDepthThreshold is called.
     */
    private int mapQual = 0;
    private int baseQual = 30;
    private int readDepthThreshold;

    public void setBaseQual(int baseQual) {
		this.baseQual = baseQual;
	}

    public static void main(String[] args) {

    }


    /**
     * @return the mapQual
     */
    public int getMapQual() {
        return mapQual;
    }


    /**
     * @param mapQual the mapQual to set
     */
    public void setMapQual(int mapQual) {
        this.mapQual = mapQual;
    }

    /**
     * @return the baseQual
     */
    public int getBaseQual() {
        return baseQual;
    }

    public String getReferenceFasta(){
    	return ref;
    }
    /**
     * @return the ref
     */
    public String getRef() {
        return ref;
    }
    /**
     * @param ref the ref to set
     */
    public void setRef(String ref) {
        this.ref = ref;
    }
    /**
     * @return the readDepthThreshold
     */
    public int getReadDepthThreshold() {
        return readDepthThreshold;
    }
    /**
     * @param readDepthThreshold the readDepthThreshold to set
     */
    public void setReadDepthThreshold(int readDepthThreshold) {
        this.readDepthThreshold = readDepthThreshold;
    }
    /**
     * @return the fDR
     */
    public double getFDR() {
        return fdr;
    }
	/**
	 * @return the fdr
	 */
	public double getFdr() {
		return fdr;
	}
	/**
	 * @return the startLevel
	 */
	public int getStartLevel() {
		return startLevel;
	}
	/**
	 * @return the endLevel
	 */
	public int getEndLevel() {
		return endLevel;
	}

    /**
     * @return the relativeStart
     */
    public int getRelativeStart() {
        return relativeStart;
    }


    /**
     * @param fdr the fdr to set
     */
    public void setFdr(double fdr) {
        this.fdr = fdr;
    }
    /**
     * @param startLevel the startLevel to set
     */
    public void setStartLevel(int startLevel) {
        this.startLevel = startLevel;
    }
    /**
     * @param endLevel the endLevel to set
     */
    public void setEndLevel(int endLevel) {
        this.endLevel = endLevel;
    }


    /**
     * @param relativeStart the relativeStart to set
     */
    public void setRelativeStart(int relativeStart) {
        this.relativeStart = relativeStart;
    }

    public String getSampleFile() {
        return sampleFile;
    }


    public String getRefFile() {
        return refFile;
    }


    public void setSampleFile(String sampleFile) {
        this.sampleFile = sampleFile;
    }

    public void setRefFile(String refFile) {
        this.refFile = refFile;
    }

    /**
     * builds a params object from the given files and thresholds
     */
    public static CnppetParams MakeCnppetParams(String sampleName, String refName, String genomeFastaFile, String snpZip,
                                                String snpOutPutFile,
                                                int resolution, double thresh, double filterHeight, int numProbes,
                                                double lohThresh, double fdr, Path cytobandFile, final Path designPath,
                                                final Path backbonePath, final Path regionsPath) {

        // Starts from a fresh instance, so every field not passed here keeps its default. Filter
        // flags, quality values, levels, merge and nesting settings must be set by the caller
        // afterwards.
        CnppetParams newCnppetParams = new CnppetParams();
        newCnppetParams.setSampleFile(sampleName);
        newCnppetParams.setRefFile(refName);

        // genomeFastaFile ends up in ref through setRefFastaFile.
        newCnppetParams.setRefFastaFile(genomeFastaFile);

        newCnppetParams.setSNPZip(snpZip);
        newCnppetParams.setSnpOutPutFile(snpOutPutFile);

        newCnppetParams.setResolution(resolution);

        newCnppetParams.setAberrationthreshold(thresh);
        // Goes through the scaling setter, so getAberrationHeightFilter later returns 1.215 times
        // filterHeight; passing 2.0 gives 2.43.
        newCnppetParams.setAberrationHeightFilter(filterHeight);
        newCnppetParams.setNumProbesFilter(numProbes);

        newCnppetParams.setLOHThreshold(lohThresh);
        newCnppetParams.setFdr(fdr);
        
        newCnppetParams.setCytobandFile(cytobandFile);
        // Path arguments are stored as given, null included.
        newCnppetParams.setDesignFilePath(designPath);
        newCnppetParams.setBackbonePath(backbonePath);
        newCnppetParams.setRegionsPath(regionsPath);
        
        return newCnppetParams;

    }


    private void setLOHThreshold(double thresh) {
        this.lohThreshold = thresh;
    }


    private void setNumProbesFilter(int numProbes) {
        this.numProbesFilter = numProbes;
    }


    /**
     * Every later read through getAberrationHeightFilter sees the scaled value, and no public
     * setter can store an unscaled one.
     */
    private void setAberrationHeightFilter(double height) {
        // stored height is scaled by a fixed factor
        this.aberrationHeightFilter = 1.215 * height;
    }


    private void setAberrationthreshold(double thresh) {
        this.aberrationThreshold = thresh;
    }

    private void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * @return the lohThreshold
     */
    public double getLohThreshold() {
        return lohThreshold;
    }

    public void setLohThreshold(double lohThreshold) {
        this.lohThreshold = lohThreshold;
    }

    /**
     * @return the aberrationThreshold
     */
    public double getAberrationThreshold() {
        return aberrationThreshold;
    }


    public void setAberrationThreshold(double aberrationThreshold) {
        this.aberrationThreshold = aberrationThreshold;
    }


    /**
     * @return the numProbesFilter
     */
    public int getNumProbesFilter() {
        return numProbesFilter;
    }


    /**
     * @return the aberrationHeightFilter
     */
    public double getAberrationHeightFilter() {
        return aberrationHeightFilter;
    }


    /**
     * @return the resolution
     */
    public int getResolution() {
        return resolution;
    }

    private void setSNPZip(String snpZip) {
        this.snpZip = snpZip;
    }

    public String getSnpZip() {
        return this.snpZip;
    }

    /**
     * @return the cytobandFile
     */
    public Path getCytobandFile() {
        return cytobandFile;
    }

    /**
     * @param cytobandFile the cytobandFile to set
     */
    public void setCytobandFile(Path cytobandFile) {
        this.cytobandFile = cytobandFile;
    }

    public void setGCFlag(boolean input) {
        this.gcFlag = input;
    }

    /**
     * Stores the caller's array reference without checking its length. getGcVals returns that same
     * array.
     */
    public void setGC(double[] vals) {
        this.gcVals = vals;
    }

    public void setEntropyFlag(boolean input) {
        this.entropyFlag = input;
    }

    public void setMinEntropy(double input) {
        this.minEntropy = input;
    }

    public void setDustFlag(boolean input) {
        this.dustFlag = input;
    }

    public void setMaxDust(double input) {
        this.maxDust = input;
    }

    public void setMapFlag(boolean input) {
        this.mapFlag = input;
    }

    public void setMinMappability(double input) {
        this.minMappability = input;
    }

    public void setDesignFilterFlag(boolean input) {
        this.designFilterFlag = input;
    }

	public int getNestingFilter() {
		return nestingFilter;
	}

	/**
	 * @param minsize
	 */
	public void setMinAberrationSize(int minsize) {
		this.minsize = minsize;
		
	}

	public void setMergeDistance(int distance) {
		this.mergeDistance = distance;
		
	}

	public void setProcessingFlag(boolean proc) {
		this.processingFlag = proc;
	}
	
	public boolean isDoMerge(){
		return doMerge;
	}

	/**
	 * @param handleGauss
	 */
	public void setHandleGauss(boolean handleGauss) {
		this.handleGauss = handleGauss;		
	}
	
	/**
	 * Builds one "name= value" line for each of a fixed subset of settings, in a fixed order. Null
	 * files and paths print as "null", because string concatenation turns null into that text.
	 * height shows the value already scaled by 1.215.
	 */
	@Override
	public String toString() {
		String out = "";
		out+="height= " + aberrationHeightFilter+"\n";
		out+="thresh= " + aberrationThreshold+"\n";
		out+="endLevel= " + endLevel+"\n";
		out+="fdr= " + fdr+"\n";
	    out+="mapQual= " + mapQual+"\n";
	    out+="mergeDistance= " + mergeDistance+"\n";
	    out+="minsize= " + minsize+"\n";
	    out+="nestingFilter= " + nestingFilter+"\n";
	    out+="numprobes= " + numProbesFilter+"\n";
	    
	    out+="refFile= " + refFile+"\n";
		out+="snpZip= " + snpZip+"\n";
	    out+="startlevel= " + startLevel+"\n";
	    out+="handleGauss= " + handleGauss+"\n";
	    out+="cytoband= " + cytobandFile+"\n";
	    out+="backPath= " + backbonePath+"\n";
	    out+="discardNonUnique= " + discardNonUnique+"\n";
	    out+="doMerge= " + doMerge+"\n";
	    out+="processing= " + processingFlag+"\n";
	    out+="sample= " + sampleFile+"\n";
		return out;
	}

	/**
	 * Stores the map reference itself, so later puts by the caller are seen by getPqSplits
	 * lookups.
	 */
	public void setPQSplits(ConcurrentHashMap<String, int[]> pqSplitLookup) {
		this.pqSplits = pqSplitLookup;
	}
	
	public boolean isNewNesting(){
		return this.isNewNesting;
	}

	public void setNewNesting(boolean isNew){
		 this.isNewNesting = isNew;
	}
}
