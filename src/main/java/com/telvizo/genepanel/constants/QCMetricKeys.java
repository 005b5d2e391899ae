package com.telvizo.genepanel.constants;

/**
 * Texts of the QC report properties file: the section and display labels, the joiner used in
 * keys and values, and the parts of the file name.
 */
public final class QCMetricKeys {

    private QCMetricKeys() {
    }

    /** Joins a section label and a metric id in a key, and a display label and a number in a value. */
    public static final String SEPARATOR_STRING = "|";
    /** Joins the sample name and QCREPORT_PROPERTIES in the file name. */
    public static final String UNDERSCORE_STRING = "_";
    /** File name suffix of the QC report properties file. */
    public static final String QCREPORT_PROPERTIES = "QCReport.properties";

    // Section labels
    public static final String Overall_metrics_for_all_reads_in_BAM_file = "Overall metrics for all reads in BAM file";
    public static final String Overall_metrics_related_to_analyzable_target_regions = "Overall metrics related to analyzable target regions";
    public static final String Percentage_of_analyzable_target_region_bases_with = "Percentage of analyzable target region bases with";
    public static final String Percentage_of_analyzable_target_regions_covered_by = "Percentage of analyzable target regions covered by";

    // Display labels
    public static final String TOTAL_READS = "Total reads";
    public static final String Number_of_multiply_mapped_reads = "Number of multiply mapped reads";
    public static final String Average_Read_Length = "Average read length";
    public static final String Total_high_quality_mapped_bases = "Total high quality mapped bases";
    public static final String Total_high_quality_mapped_reads = "Total high quality mapped reads";
    public static final String Median_QV_of_quality_mapped_bases = "Median QV of quality mapped bases";
    /** A MessageFormat pattern: {0} is the padding in bp (no apostrophes allowed). */
    public static final String Number_of_reads_with_padding = "Number of reads that map to analyzable target regions padded by {0} bp";
    public static final String Percentage_of_covered_regions_with_zero_coverage = "Percentage of covered regions with zero coverage";
    public static final String Number_of_reads_in_analyzable_target_regions = "Number of reads in analyzable target regions";
    public static final String Total_Bases_covered_regions = "Total bases in covered regions";
    public static final String Average_read_depth_in_covered_regions = "Average read depth in covered regions";
    public static final String Total_target_bases_analyzable = "Total analyzable target bases";
    public static final String at_least_1_read = "at least 1 read";
    public static final String at_least_5_reads = "at least 5 reads";
    public static final String at_least_10_reads = "at least 10 reads";
    public static final String at_least_20_reads = "at least 20 reads";
    public static final String at_least_50_reads = "at least 50 reads";
    public static final String at_least_100_reads = "at least 100 reads";
    public static final String at_least_200_reads = "at least 200 reads";
    public static final String at_least_500_reads = "at least 500 reads";
    public static final String at_least_1000_reads = "at least 1000 reads";
}
