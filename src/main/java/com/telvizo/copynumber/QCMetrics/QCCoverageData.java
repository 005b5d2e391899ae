/*
 * Holds per-base read depths and per-interval average depths for one sample, and writes them as
 * tab-separated text under joboutputFolder. The quantile writer copies depths into doubles and
 * prints the 2nd through 100th percentile in steps of 2, giving 50 lines. The reference writer
 * prints one interval and its average per line, and only when isRef is set. Setters must supply
 * the folder and the data before either writer is called.
 */
package com.telvizo.copynumber.QCMetrics;

import htsjdk.samtools.util.Interval;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * An instance of this class stores read depths and average read depths per interval
 * and writes them to the job output folder
 *
 */
public class QCCoverageData {

	private int [] depths = null;
	private boolean isRef = false;
	String joboutputFolder = "";

	HashMap<Interval,Double> avgReadDepthIntvs = new HashMap<Interval,Double>();

	private String REFERENCE_READ_DEPTH_FILE = "referenceReadDepth.txt";
	private String READ_DEPTH_QUANTILE_FILE = "quantileReadDepth.txt";

	public void writeReferenceReadDepthFile() {

		if (!isRef) 
			return;

		PrintWriter out = null;
		try {
			out = new PrintWriter(joboutputFolder +"/"+ REFERENCE_READ_DEPTH_FILE);
			// Lines come out in HashMap iteration order, which is unspecified, not genomic order.
			for (Interval intv : avgReadDepthIntvs.keySet()) {
				out.println(intv.toString() + "\t"   + avgReadDepthIntvs.get(intv));
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (out != null)
				out.close();
		}
	}

	public void writeQuantileFile() {

		PrintWriter out = null;
		// depths must be set before this call, since its length sizes the copy that Percentile
		// needs as a double array.
		double [] data = new double [depths.length];
		try {
			out = new PrintWriter(joboutputFolder +"/"+ READ_DEPTH_QUANTILE_FILE);

			for (int d = 0; d < depths.length; d++ )
				data[d] = depths[d];

			Percentile pstats = new  Percentile();
			pstats.setData(data);


			for (int q = 2; q <=100; q=q+2) { // percentiles in steps of 2
				out.println(q + "\t" + pstats.evaluate(q));
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (out != null)
				out.close();
		}
	}

	public int[] getDepths() {
		return depths;
	}

	public void setDepths(int[] depths) {
		this.depths = depths;
	}

	public boolean isRef() {
		return isRef;
	}

	public void setRef(boolean isRef) {
		this.isRef = isRef;
	}

	public String getJoboutputFolder() {
		return joboutputFolder;
	}

	public void setJoboutputFolder(String joboutputFolder) {
		this.joboutputFolder = joboutputFolder;
	}

	public HashMap<Interval, Double> getAvgReadDepthIntvs() {
		return avgReadDepthIntvs;
	}

	public void setAvgReadDepthIntvs(HashMap<Interval, Double> avgReadDepthIntvs) {
		this.avgReadDepthIntvs = avgReadDepthIntvs;
	}
}
