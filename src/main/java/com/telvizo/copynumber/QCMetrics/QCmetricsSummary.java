package com.telvizo.copynumber.QCMetrics;

import com.telvizo.copynumber.entities.QCBedEntry;
import com.telvizo.genepanel.constants.QCMetricKeys;

import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

/**
 * Turns per-region QC entries into one set of sample-wide counts and writes them out as a
 * properties file for the QC report. Call constructCumulativeCounts once before
 * createQCproperties. Otherwise every written value is still 0.
 */
public class QCmetricsSummary {
	
	/**
	 * Holds the caller's array itself, not a copy, so later changes to the array show up in the
	 * next count.
	 */
	private QCBedEntry[] qcBedArray = null;
	private MappedBasesDistribution mappedBases = null;
	
	private int  totalMappedBases = 0;
	private int  totalHQbases = 0;
	private int  totalHQreads = 0;
	private int  numReadsCovered = 0;
	private int  numAllReads = 0;
	private int  numMultiReads = 0;
	private int  numReads1xbp = 0;
	private int  numReads2xbp = 0;
	private int  readLengthAvg = 0;
	private int  qvMedian = 0;
	private int  avgReadDepth = 0;
	private int  noTargetReads1 = 0;
	private int  noTargetReads5 = 0;
	private int  noTargetReads10 = 0;
	private int  noTargetReads20 = 0;
	private int  noTargetReads50 = 0;
	private int  noTargetReads100 = 0;
	private int  noTargetReads200 = 0;
	private int  noTargetReads500 = 0;
	private int  noTargetReads1K = 0;

	// Metrics for target regions.
	private int  numTargetBases = 0;
	private int  targetBases1x = 0;
	private int  targetBases5x = 0;
	private int  targetBases10x = 0;
	private int  targetBases20x = 0;
	private int  targetBases50x = 0;	
	private int  targetBases100x = 0;
	private int  targetBases200x = 0;
	private int  targetBases500x;
	private int  targetBases1Kx = 0;
	double pctZeroCoverage = 0.0;
	

	
	public QCmetricsSummary(QCBedEntry[] qcBedArray) {
		this.qcBedArray = qcBedArray;
	}
	public QCmetricsSummary(List<QCBedEntry> list) {
		// A null list throws here on size(). The presized array is filled by toArray and returned.
		qcBedArray = new QCBedEntry[list.size()];
		qcBedArray = list.toArray(qcBedArray);
	}
	
	/**
	 * Constructs cumulative (global) counts from individual gene (or Target region)
	 *  counts derived directly from the input BAM. 
	 */
	public void constructCumulativeCounts() {
		// The histogram is rebuilt on each call, but the int counters are not reset. A second call
		// adds every region again, so the totals double while pctZeroCoverage stays the same.
		mappedBases = new MappedBasesDistribution();
		for(int i=0; i<qcBedArray.length; i++) {
			// Each entry is either a target region or an overall-metrics record. Only target
			// regions feed the depth, threshold and on-target read counts. Only overall records
			// feed the all-read and high-quality totals.
			if(!qcBedArray[i].isOverallMetrics()) {
				// Calculate metrics for target regions.
				numTargetBases += qcBedArray[i].getInterval().length();
				int[] depths = qcBedArray[i].getDepths();
				// Each base depth is counted once in the histogram and once against the
				// thresholds. A region with no depths still adds its interval length to
				// numTargetBases.
				for (int j=0; j<depths.length; j++) {
					mappedBases.accept(depths[j]);
					// Calculate Percentage of target region base pairs covered by many reads.
					cumulativeBaseCnts(depths[j]);
				}
				// Mapped bases come from the entry's own on-target total, not from summing depths.
				// This total is the numerator of both averages below.
				totalMappedBases += qcBedArray[i].getNumBasesOnTarget();
				// Calculate Percentage of analyzable target regions covered by many reads.
				int numReads = qcBedArray[i].getNumReadsOnTarget();
				numReadsCovered += numReads;
				cumulativeReadCnts(numReads);
				
				// Calculate Number of reads that map to our analyzable target region padded by 100 bp.
				numReads1xbp += qcBedArray[i].getNumReadsPlusMinus100();
			} else {
				// Overall metrics for all reads.				
				numAllReads += qcBedArray[i].getTotalNumReads();
				numMultiReads += qcBedArray[i].getTotalNumMultiReads();				
				totalHQbases += qcBedArray[i].getHQbases();
				totalHQreads += qcBedArray[i].getNumHQReads();
			}
		}
		// Calculate Read Length Avg.
		if (totalMappedBases>0) readLengthAvg = totalMappedBases / numReadsCovered;
		// Calculate the average read depth.
		avgReadDepth = (int) (totalMappedBases*1.0f / numTargetBases);		
		// Calculate percentage of target region base pairs with zero coverage.
		pctZeroCoverage = (mappedBases.getTargetBaseCnts().getCount(0)*100.0)/mappedBases.getTargetBaseCnts().getSumFreq();
	}
	
	/**
	 * Increment cumulative counts for each analyzable target region.
	 * @param numReads The number of reads covering an analyzable target region. 
	 * Counts are kept for the following two metrics:
	 *  1. Percentage of analyzable target regions covered by one or more reads.
	 *  2. Percentage of analyzable target regions covered by many reads.
	 */
	private void cumulativeReadCnts(int numReads) {
	
		/**
		 * 1. Calculate Percentage of analyzable target regions covered by one read.
		 */
		if((numReads>=1)) noTargetReads1++;
		/**
		 * 2. Calculate Percentage of analyzable target regions covered by many reads.
		 */
		if((numReads>=5)) noTargetReads5++;
		// Thresholds are cumulative, not bins. A region with 60 reads raises the 1, 5, 10, 20 and
		// 50 counters. So each counter is never larger than the one for the lower threshold.
		if((numReads>=10)) noTargetReads10++;
		if((numReads>=20)) noTargetReads20++;
		if((numReads>=50)) noTargetReads50++;
		if((numReads>=100)) noTargetReads100++;
		if((numReads>=200)) noTargetReads200++;
		if((numReads>=500)) noTargetReads500++;
		if((numReads>=1000)) noTargetReads1K++;

	}
	
	/**
	 * There are many counts involved in the second metric: 
	 * "Percentage of target region base pairs covered by many reads." 
	 * We go through and count each once as we step through the 
	 * per base pair read counts.
	 * @param numReads The number of reads covering an individual base pair. 
	 */
	private void cumulativeBaseCnts(int numReads) {
		
		/**
		 * 3. Calculate Percentage of target region base pairs covered by many reads.
		 */
		if((numReads>=1)) targetBases1x++;
		// Same cumulative rule per base. A base at depth 120 raises the 1x through 100x counters,
		// so targetBases1x >= targetBases5x >= ... >= targetBases1Kx always holds.
		if((numReads>=5)) targetBases5x++;
		if((numReads>=10)) targetBases10x++;
		if((numReads>=20)) targetBases20x++;
		if((numReads>=50)) targetBases50x++;
		if((numReads>=100)) targetBases100x++;		
		if((numReads>=200)) targetBases200x++;
		if((numReads>=500)) targetBases500x++;
		if((numReads>=1000)) targetBases1Kx++;

	}

	/**
	 * Create a Properties file with Key=Value pairs that will be used 
	 * to generate the QC Report.
	 * @param outputDir The directory where the QC report properties file is created.
	 * @param sampleName The name of the sample, used as prefix of the properties file name. 
	 */
	public void createQCproperties(String outputDir, String sampleName) {
		// Each key is a section name plus an id, and each value is a display label plus the
		// number, both joined by SEPARATOR_STRING. Entries whose ids start with Pct hold the raw
		// threshold counts as accumulated.
		Properties props = new Properties();
		props.put(QCMetricKeys.Overall_metrics_for_all_reads_in_BAM_file + QCMetricKeys.SEPARATOR_STRING + "NumAllReads",
				QCMetricKeys.TOTAL_READS + QCMetricKeys.SEPARATOR_STRING + numAllReads);
		props.put(QCMetricKeys.Overall_metrics_for_all_reads_in_BAM_file + QCMetricKeys.SEPARATOR_STRING + "NumMultiReads",
				QCMetricKeys.Number_of_multiply_mapped_reads + QCMetricKeys.SEPARATOR_STRING + numMultiReads);
		props.put(QCMetricKeys.Overall_metrics_for_all_reads_in_BAM_file + QCMetricKeys.SEPARATOR_STRING + "ReadLengthAvg",
				QCMetricKeys.Average_Read_Length + QCMetricKeys.SEPARATOR_STRING + readLengthAvg);
		props.put(QCMetricKeys.Overall_metrics_for_all_reads_in_BAM_file + QCMetricKeys.SEPARATOR_STRING + "TotalHQBases",
				QCMetricKeys.Total_high_quality_mapped_bases + QCMetricKeys.SEPARATOR_STRING + totalHQbases);
		props.put(QCMetricKeys.Overall_metrics_for_all_reads_in_BAM_file + QCMetricKeys.SEPARATOR_STRING + "NumHQReads",
				QCMetricKeys.Total_high_quality_mapped_reads + QCMetricKeys.SEPARATOR_STRING + totalHQreads);
		props.put(QCMetricKeys.Overall_metrics_for_all_reads_in_BAM_file + QCMetricKeys.SEPARATOR_STRING + "QVMedian",
				QCMetricKeys.Median_QV_of_quality_mapped_bases + QCMetricKeys.SEPARATOR_STRING + qvMedian);
		props.put(QCMetricKeys.Overall_metrics_for_all_reads_in_BAM_file + QCMetricKeys.SEPARATOR_STRING + "Numreads1xbp",
				MessageFormat.format(QCMetricKeys.Number_of_reads_with_padding, Integer.valueOf(100))+ QCMetricKeys.SEPARATOR_STRING + numReads1xbp);
		props.put(QCMetricKeys.Overall_metrics_for_all_reads_in_BAM_file + QCMetricKeys.SEPARATOR_STRING + "Numreads2xbp",
				MessageFormat.format(QCMetricKeys.Number_of_reads_with_padding, Integer.valueOf(200))+QCMetricKeys.SEPARATOR_STRING + numReads2xbp);
		props.put(QCMetricKeys.Overall_metrics_for_all_reads_in_BAM_file + QCMetricKeys.SEPARATOR_STRING + "PctZeroCoveredRegion",
				QCMetricKeys.Percentage_of_covered_regions_with_zero_coverage + 
				QCMetricKeys.SEPARATOR_STRING + pctZeroCoverage);
		props.put(QCMetricKeys.Overall_metrics_related_to_analyzable_target_regions + QCMetricKeys.SEPARATOR_STRING + 
				"NumTargetReads",QCMetricKeys.Number_of_reads_in_analyzable_target_regions + QCMetricKeys.SEPARATOR_STRING + numReadsCovered);
		props.put(QCMetricKeys.Overall_metrics_related_to_analyzable_target_regions + QCMetricKeys.SEPARATOR_STRING + 
				"NumTargetReadBases",QCMetricKeys.Total_Bases_covered_regions + QCMetricKeys.SEPARATOR_STRING + totalMappedBases);
		props.put(QCMetricKeys.Overall_metrics_related_to_analyzable_target_regions + QCMetricKeys.SEPARATOR_STRING +
				"ReadDepthAvg",QCMetricKeys.Average_read_depth_in_covered_regions + QCMetricKeys.SEPARATOR_STRING + avgReadDepth);
		props.put(QCMetricKeys.Overall_metrics_related_to_analyzable_target_regions + QCMetricKeys.SEPARATOR_STRING + 
				"LenTargetBases",QCMetricKeys.Total_target_bases_analyzable + QCMetricKeys.SEPARATOR_STRING + numTargetBases);
		// Per-base counts come from cumulativeBaseCnts, and the per-region counts further below
		// come from cumulativeReadCnts.
		props.put(QCMetricKeys.Percentage_of_analyzable_target_region_bases_with + QCMetricKeys.SEPARATOR_STRING + 
				"PctTargetBases1x",QCMetricKeys.at_least_1_read+ QCMetricKeys.SEPARATOR_STRING + targetBases1x);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_region_bases_with + QCMetricKeys.SEPARATOR_STRING + 
				"PctTargetBases5x",QCMetricKeys.at_least_5_reads+ QCMetricKeys.SEPARATOR_STRING + targetBases5x);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_region_bases_with + QCMetricKeys.SEPARATOR_STRING + 
				"PctTargetBases10x",QCMetricKeys.at_least_10_reads+ QCMetricKeys.SEPARATOR_STRING + targetBases10x);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_region_bases_with + QCMetricKeys.SEPARATOR_STRING + 
				"PctTargetBases20x",QCMetricKeys.at_least_20_reads+ QCMetricKeys.SEPARATOR_STRING + targetBases20x);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_region_bases_with + QCMetricKeys.SEPARATOR_STRING + 
				"PctTargetBases50x",QCMetricKeys.at_least_50_reads + QCMetricKeys.SEPARATOR_STRING + targetBases50x);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_region_bases_with + QCMetricKeys.SEPARATOR_STRING + 
				"PctTargetBases100x",QCMetricKeys.at_least_100_reads+ QCMetricKeys.SEPARATOR_STRING + targetBases100x);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_region_bases_with + QCMetricKeys.SEPARATOR_STRING + 
				"PctTargetBases200x",QCMetricKeys.at_least_200_reads+ QCMetricKeys.SEPARATOR_STRING + targetBases200x);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_region_bases_with + QCMetricKeys.SEPARATOR_STRING + 
				"PctTargetBases500x",QCMetricKeys.at_least_500_reads+ QCMetricKeys.SEPARATOR_STRING + targetBases500x);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_region_bases_with + QCMetricKeys.SEPARATOR_STRING + 
				"PctTargetBases1000x",QCMetricKeys.at_least_1000_reads + QCMetricKeys.SEPARATOR_STRING + targetBases1Kx);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_regions_covered_by + QCMetricKeys.SEPARATOR_STRING +
				"PctRegion1Read",QCMetricKeys.at_least_1_read + QCMetricKeys.SEPARATOR_STRING + noTargetReads1);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_regions_covered_by + QCMetricKeys.SEPARATOR_STRING + 
				"PctRegion5Read",QCMetricKeys.at_least_5_reads + QCMetricKeys.SEPARATOR_STRING + noTargetReads5);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_regions_covered_by + QCMetricKeys.SEPARATOR_STRING + 
				"PctRegion10Read",QCMetricKeys.at_least_10_reads + QCMetricKeys.SEPARATOR_STRING +  noTargetReads10);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_regions_covered_by + QCMetricKeys.SEPARATOR_STRING + 
				"PctRegion20Read",QCMetricKeys.at_least_20_reads+ QCMetricKeys.SEPARATOR_STRING + noTargetReads20);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_regions_covered_by + QCMetricKeys.SEPARATOR_STRING + 
				"PctRegion50Read",QCMetricKeys.at_least_50_reads + QCMetricKeys.SEPARATOR_STRING + noTargetReads50);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_regions_covered_by + QCMetricKeys.SEPARATOR_STRING + 
				"PctRegion100Read",QCMetricKeys.at_least_100_reads + QCMetricKeys.SEPARATOR_STRING + noTargetReads100);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_regions_covered_by + QCMetricKeys.SEPARATOR_STRING + 
				"PctRegion200Read",QCMetricKeys.at_least_200_reads + QCMetricKeys.SEPARATOR_STRING + noTargetReads200);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_regions_covered_by + QCMetricKeys.SEPARATOR_STRING + 
				"PctRegion500Read",QCMetricKeys.at_least_500_reads+ QCMetricKeys.SEPARATOR_STRING + noTargetReads500);
		props.put(QCMetricKeys.Percentage_of_analyzable_target_regions_covered_by + QCMetricKeys.SEPARATOR_STRING + 
				"PctRegion1000Read",QCMetricKeys.at_least_1000_reads + QCMetricKeys.SEPARATOR_STRING + noTargetReads1K);
		
		// Properties.store writes entries in hash order, not in the order they were put, and
		// escapes separators in keys and values.
		try {
			// An existing file with the same name is overwritten.
			FileOutputStream out = new FileOutputStream(outputDir+"/"+sampleName+QCMetricKeys.UNDERSCORE_STRING+QCMetricKeys.QCREPORT_PROPERTIES);
			props.store(out, sampleName+QCMetricKeys.UNDERSCORE_STRING+QCMetricKeys.QCREPORT_PROPERTIES);
			out.close(); 
		} catch (Exception e) {
			 // Failures are only printed. The caller gets no exception, and the file may be
			 // missing or partly written.
			 e.printStackTrace();
			 }
		
	
	}	

	public static void main(String[] args) {
	}

}
