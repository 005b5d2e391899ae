package com.telvizo.copynumber.QCMetrics;

import java.util.function.IntConsumer;

import org.apache.commons.math3.stat.Frequency;

/**
 * Histogram of per-base depths. As an IntConsumer it can be fed directly from an IntStream.
 */
public class MappedBasesDistribution implements IntConsumer {


	private Frequency targetBaseCnts = null; 
	
	public MappedBasesDistribution() {
		
		targetBaseCnts = new Frequency();
	}
	/**
	 * Adds the other instance's counts to this histogram, so partial results can be joined.
	 */
	public void combineHist(MappedBasesDistribution other) {
		
		targetBaseCnts.merge(other.targetBaseCnts);
	}

	public void combineFrequency(Frequency commonHist) {
		
		targetBaseCnts.merge(commonHist);
	}
	/* Adds one depth value to the distribution of mapped bases
	 * @see java.util.function.IntConsumer#accept(int)
	 */
	@Override
	public void accept(int value) {
		targetBaseCnts.addValue(value);
	}
	/**
	 * 
	 * @return frequency instance which holds the distribution of mapped bases
	 */
	public Frequency getTargetBaseCnts() {
		return targetBaseCnts;
	}

}
