/*
 * Tallies how true-positive, false-positive and false-negative CNV calls are distributed, and sets
 * some calls aside for inspection. Each incrementFreqCnt method adds one value to its own
 * Frequency. When that value passes a fixed threshold, it also appends the call to the matching
 * list in labels. True positives are counted by overlap fraction and kept when the fraction is
 * below fracThresh; false positives and negatives are counted by call length and kept when longer
 * than lenThresh.
 */
package com.telvizo.copynumber.AGWUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.math3.stat.Frequency;

/**
 * This class will store all the metrics for a confusion matrix
 *
 */
class ConfusionMatrixMetrics {

	/**
	 * Keys TP, FP and FN map to the calls kept for each; the constructor creates all three lists
	 * before any increment method reads them.
	 */
	HashMap<String, ArrayList<CNVInterval>> labels = null;
	Frequency overlapFracTP = null; 
	Frequency lengthFP = null;
	Frequency lengthFN = null;
	/**
	 * With these thresholds, an overlap fraction of 49 keeps a true positive but 50 does not, and
	 * a length of 100001 keeps a false positive or negative but exactly 100000 does not.
	 */
	int fracThresh = 50;
    int lenThresh = 100000;

	public ConfusionMatrixMetrics() {
		 
		overlapFracTP = new Frequency(); 
		lengthFP = new Frequency();
		lengthFN  = new Frequency();
		labels = new HashMap<String, ArrayList<CNVInterval>>();
		labels.put("TP", new ArrayList<CNVInterval>());
		labels.put("FP", new ArrayList<CNVInterval>());
		labels.put("FN", new ArrayList<CNVInterval>());
	}
	
	public void incrementFreqCntTP(int overlapFrac, CNVInterval call) {

		overlapFracTP.addValue(overlapFrac);
		
        // Keep true positive calls whose overlap fraction is below the threshold
		if (overlapFrac < fracThresh) {
			ArrayList<CNVInterval> callList = labels.get("TP");
			callList.add(call); 
			labels.replace("TP", callList);
		}
	}

	public void incrementFreqCntFP(int callLength, CNVInterval call) {

		lengthFP.addValue(callLength);
		if (callLength > lenThresh) {
			ArrayList<CNVInterval> callList = labels.get("FP");
			callList.add(call); 
			labels.replace("FP", callList);
		}
	}

	public void incrementFreqCntFN(int callLength, CNVInterval call) {

		lengthFN.addValue(callLength);
		if (callLength > lenThresh) {
			ArrayList<CNVInterval> callList = labels.get("FN");
			callList.add(call); 
			labels.replace("FN", callList);
		}
	}

	public Frequency getOverlapFracTP() {
		return overlapFracTP;
	}

	public void setOverlapFracTP(Frequency overlapFracTP) {
		this.overlapFracTP = overlapFracTP;
	}

	public Frequency getLengthFP() {
		return lengthFP;
	}

	public void setLengthFP(Frequency lengthFP) {
		this.lengthFP = lengthFP;
	}

	public Frequency getLengthFN() {
		return lengthFN;
	}

	public void setLengthFN(Frequency lengthFN) {
		this.lengthFN = lengthFN;
	}

   
}
