/*
 * Estimates the noise and a Gaussian level model for a series of log-ratios. init must run first:
 * it stores the data, takes a noise sigma from a radius-1 difference filter, fixes the mean and
 * centres the data on it. WaveletTransform filters the stored data and leaves its extremum indices
 * in a field that transformAndFindPeaks reads. Compute smooths and sorts the centred data and fits
 * one Gaussian with ProgressiveRegression. It then adds flanking components with fixed copy
 * numbers and normalizes their weights in ScaleGaussParams.
 */
package com.telvizo.copynumber.oneseq;

import com.telvizo.copynumber.functional.Functions;
import com.telvizo.math.ProgressiveRegression;
import com.telvizo.math.Utils;

import java.util.Arrays;
import java.util.Spliterator;
import java.util.function.IntConsumer;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

/**
 * Breakpoint locator
 */
public class BreakpointLocator {

    private double fdr_parameter;
    private int start_level, end_level;
    private double[] logratios;
    private int numProbes;
    /**
     * Set by init; Compute uses it as the fit's starting width and to size the smoothing window.
     */
    private double peakSigmaEstimate;
    private double sampleMean=0;
    /**
     * Extremum indices from the last WaveletTransform; an IntStream can be read only once, so
     * transformAndFindPeaks rebuilds it after reading.
     */
    private IntStream peaksForConv;
    private IntStream peakLocation;
    /**
     * Updated by the peak-walking lambda in transformAndFindPeaks; they are fields because a
     * lambda cannot assign local variables.
     */
    private int upto;
    private int breaking;

    private double[] convolutionResult;
    /**
     * One copy number per component; its length sets how many triples ScaleGaussParams rescales.
     */
    private double[] copyNumbersForPeaks;
    /**
     * Three values per component, where the third value of each triple is the weight that
     * ScaleGaussParams normalizes.
     */
    private double[]  gaussParams=null;

    public double getFdr_parameter() {
        return fdr_parameter;
    }

    public void setFdr_parameter(double fdr_parameter) {
        this.fdr_parameter = fdr_parameter;
    }

    public int getStart_level() {
        return start_level;
    }

    public void setStart_level(int start_level) {
        this.start_level = start_level;
    }

    public int getEnd_level() {
        return end_level;
    }

    public void setEnd_level(int end_level) {
        this.end_level = end_level;
    }

    public double[] getLogratios() {
        return logratios;
    }

    public void setLogratios(double[] logratios) {
        this.logratios = logratios;
    }

    public double getPeakSigmaEstimate() {
        return peakSigmaEstimate;
    }

    public void setPeakSigmaEstimate(double peakSigma) {
        this.peakSigmaEstimate = peakSigma;
    }

    public double getSampleMean() {
        return sampleMean;
    }

    public void setSampleMean(double sampleMean) {
        this.sampleMean = sampleMean;
    }

    /**
     * Leaves the data unset, so init must be called before WaveletTransform or Compute.
     */
    public BreakpointLocator(double fdr_parameter, int start_level, int end_level) {
        this.fdr_parameter = fdr_parameter;
        this.start_level = start_level;
        this.end_level = end_level;
    }


    public void init(double [] logratios, double sampleMean) {
        this.logratios=logratios;
        this.numProbes=logratios.length;
        try {
            double[] convolution = Convolve(logratios, null, 1);
            // The Functions.AbsoluteMedian value of the radius-1 filter output, divided by 0.6745,
            // becomes the sigma; element 0 of that output is always 0 and is included.
            peakSigmaEstimate=Functions.AbsoluteMedian.applyAsDouble(Arrays.stream(convolution))/0.6745;
            this.sampleMean=sampleMean;
            // A mean of exactly 0 is treated as not given and is replaced by Functions.Mean over
            // the data.
            if (sampleMean==0) {
                this.sampleMean=Functions.Mean.applyAsDouble(Arrays.stream(logratios));
            }
            // This fallback filters this.logratios, which is still uncentred at this point.
            if (peakSigmaEstimate==0) {
                peakSigmaEstimate=Functions.AbsoluteMedian.applyAsDouble(transformAndFindPeaks(1))/0.6745;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds a new array, so the caller's array is left unchanged; it also runs when the steps
        // above threw.
        this.logratios= Arrays.stream(this.logratios).sequential().map( x -> x-this.sampleMean).toArray();

        System.out.println(peakSigmaEstimate);

    }



    /**
     * Sliding two-window difference of radius r, with indices mirrored at both ends and element 0
     * always 0. Without a kernel, each value adds input[i+r-1]+input[i-r-1]-2*input[i-1] to the
     * previous value and is then divided by sqrt(2r). For r=1 and input 1,1,3 this gives 0, 0,
     * 2/sqrt(2)≈1.414. A kernel must be at least as long as the input.
     */
    public double[] Convolve(double[] input, double[] kernel, int filterRad) throws Exception {

        double lkernsum = 0.0, rkernsum = 0.0, lkernsumsq = 0.0, rkernsumsq = 0.0, lcorrsum = 0.0, rcorrsum = 0.0;
        int i, a, b, inl = input.length;
        double[] convolutionRes = new double[input.length];

        // A radius longer than the input returns an unfiltered copy.
        if (filterRad> inl) {
            for (i=0; i<input.length; i++) convolutionRes[i] = input[i];
            return convolutionRes;
        }

        convolutionRes[0] = 0;
        if (kernel!=null){
            rkernsum = rkernsumsq = rcorrsum = 0.0;
            for (i=0; i<filterRad; ++i) {
                rkernsum += kernel[i];
                rkernsumsq += (kernel[i]*kernel[i]);
                rcorrsum += (kernel[i]*input[i]);
            }
            lkernsum = rkernsum; lkernsumsq = rkernsumsq; lcorrsum = -rcorrsum;
        }
        for (i=1; i<inl; ++i) {
            a = i+filterRad-1;
            // Mirrors indices past either end: with length 5, a=5 maps to 4 and a=6 to 3, while
            // b=-1 maps to 0 and b=-2 to 1.
            if (a >= inl) a = inl-1-(a-inl);
            b = i-filterRad-1;
            if (b < 0) b = -b-1;
            if (kernel!=null) {
                lcorrsum += ((kernel[b]*input[b]) - (kernel[i-1]*input[i-1]));
                rcorrsum += ((kernel[a]*input[a]) - (kernel[i-1]*input[i-1]));
                lkernsum += (kernel[i-1] - kernel[b]);
                rkernsum += (kernel[a] - kernel[i-1]);
                lkernsumsq += (((kernel[i-1]*kernel[i-1]) - (kernel[b]*kernel[b])));
                rkernsumsq += (((kernel[a]*kernel[a]) - (kernel[i-1]*kernel[i-1])));
                convolutionRes[i] = ((lcorrsum/lkernsum) + (rcorrsum/rkernsum)) * (Math.sqrt(filterRad/2.0));
            } else {
                convolutionRes[i] = convolutionRes[i-1] + input[a] + input[b] - (2*input[i-1]);
            }
        }

        if (kernel==null) { //we weight the kernel after the convolution, since 1,-1 is scaled by 1/sqrt(2*radius)
            lkernsumsq = Math.sqrt(2*filterRad);
            for (i=1; i<inl; ++i) convolutionRes[i] /= lkernsumsq;
        }

        return convolutionRes;
    }


    /**
     * Applies Convolve's kernel-free filter to the stored data, but here inl is the last index, so
     * the final element stays 0. It then collects strict local maxima among positive values and
     * strict minima among negative values at indices 1 to inl-2. A plateau is reported once, at
     * its first index, and only if the values then move back toward zero. For filtered values
     * 0,1,2,2,1,0,0 the plateau yields index 2.
     */
    public DoubleStream WaveletTransform( int filterRad )
    {
        int i,a, b;
        double scale;
        double[] convolution;
        int inl = logratios.length-1;
        // Empty data gives an empty stream and leaves peaksForConv untouched.
        if (inl<0) {
            return DoubleStream.empty();
        }

        try {

            convolution = IntStream.rangeClosed(0,inl).boxed().mapToDouble( index -> 0 ).toArray();

            convolution[0] = 0;

            for (i=1; i<inl; ++i) {
                a = i+filterRad-1;
                if (a >= inl) a = inl-1-(a-inl);
                b = i-filterRad-1;
                if (b < 0) b = -b-1;
                convolution[i] = convolution[i-1] + logratios[a] + logratios[b] - (2.0*logratios[i-1]);
            }

            scale = Math.sqrt(2*filterRad);
            for (i=1; i<inl; ++i) convolution[i] /= scale;


            convolutionResult=convolution;

            int maxPlateauStart=-1;
            int minPlateauStart=-1;
            IntStream.Builder builder=IntStream.builder();

            // Values equal to 0 are never reported as peaks.
            for (i=1; i<inl-1; ++i)
            {
                if (convolution[i]>0) {
                    if (convolution[i]>convolution[i-1] && convolution[i]>convolution[i+1]) {
                        builder.add(i);
                    } else if (convolution[i]>convolution[i-1] && convolution[i]==convolution[i+1]) {
                        maxPlateauStart=i;
                    } else if (convolution[i]==convolution[i-1] && convolution[i]>convolution[i+1]) {
                        if (maxPlateauStart!=-1) {
                            builder.add(maxPlateauStart);
                            maxPlateauStart=-1;
                        }
                    } else {
                            if (convolution[i]==convolution[i-1] && convolution[i]<convolution[i+1]) {
                                maxPlateauStart=-1; //surely this  is not a peak
                            }
                    }
                } else if (convolution[i]<0) {
                    if (convolution[i]<convolution[i-1] && convolution[i]<convolution[i+1]) {
                        builder.add(i);
                    } else if (convolution[i]<convolution[i-1] && convolution[i]==convolution[i+1]) {
                        minPlateauStart=i;
                    } else if (convolution[i]==convolution[i-1] && convolution[i]<convolution[i+1]) {
                        if (minPlateauStart!=-1) {
                            builder.add(minPlateauStart);
                            minPlateauStart=-1;
                        }
                    } else {
                            if (convolution[i]==convolution[i-1] && convolution[i]>convolution[i+1]) {
                                minPlateauStart=-1; //surely this is not a peak
                            }
                    }
                }
            }

            peaksForConv=builder.build();

            return DoubleStream.of(convolution);

        } catch (Exception e) {
            peaksForConv=IntStream.empty();
            return DoubleStream.empty();
        }
    }

    /**
     * Walks the peak indices one at a time and sets peakLocation to the peaks seen so far, each
     * plus one. A peak value of -1 ends the walk and is left out. The returned stream is the
     * filtered series and has not yet been read.
     */
    private DoubleStream transformAndFindPeaks(int filterRad) {

        DoubleStream convolution=WaveletTransform(filterRad);

        // Reading the stream consumes it, so it is rebuilt from the array for later readers.
        int[] peaksArray=peaksForConv.toArray();
        peaksForConv=IntStream.of(peaksArray);

        Spliterator.OfInt spliterator = IntStream.of(peaksArray).spliterator();

        upto=0; breaking=-1;
        IntConsumer action = (int x) -> {
                upto++;
                if (x==-1) {
                    breaking=0;
                    peakLocation=IntStream.range(0,upto-1).parallel().map( y -> peaksArray[y]+1 );
                } else {
                    peakLocation=IntStream.range(0,upto).parallel().map( y -> peaksArray[y]+1 );
                }
        };

        int i=0;
        while (spliterator.tryAdvance(action) && (breaking<0)) i++;
        return convolution;
    }

    public static void main(String[] args) {

    }


    /**
     * Needs init first and at least one value, because max and min of an empty array throw.
     * Returns the raw fit, while the extended components stay in gaussParams and
     * copyNumbersForPeaks.
     */
    public double[] Compute() throws Exception {

        int i,minNoiseSize, smoothingSize;
        double binWidth;

        // The bin width is one two-hundredth of the data range: values from -1 to 1 give 0.01.
        binWidth = ((Arrays.stream(logratios).max().getAsDouble()-Arrays.stream(logratios).min().getAsDouble())/200.0);
        // Window grows with the square of the noise: sigma 0.1 gives 16, sigma 0.2 gives 64,
        // capped at 50. Below 0.025 it is 1, so the values are kept as they are.
        minNoiseSize = Math.max(1, Math.min(50,(int) Math.floor((peakSigmaEstimate/0.025)*(peakSigmaEstimate/0.025))));

        //we need to smooth in case we have more than 100 elements, otherwise we do not smooth
        double[] logRatios_smoothed=null;
        // A moving average of width w leaves n-w+1 values: 200 values with w=16 give 185.
        if (logratios.length>100) {
            smoothingSize = minNoiseSize;
            logRatios_smoothed = new double[logratios.length - smoothingSize + 1];
            for (i = 0; i <= (logratios.length - smoothingSize); ++i) {
                logRatios_smoothed[i] = Arrays.stream(logratios).skip(i).limit(smoothingSize).average().getAsDouble();
            }
        } else {
            logRatios_smoothed=logratios;
        }
        //end smoothing

        double[] logRatios_sorted = Arrays.stream(logRatios_smoothed).sorted().toArray();


        int number_of_peaks = 1;

        // Fits the sorted values with the bin width and the smallest value as the start; the three
        // arrays below hold one entry per Gaussian.
        ProgressiveRegression progressiveRegression=new ProgressiveRegression(logRatios_sorted, binWidth, logRatios_sorted[0]);
        double testInits[]=new double[]{sampleMean};
        double noisess[]=new double[]{peakSigmaEstimate};
        double peaks[]=new double[]{1.0};
        progressiveRegression.fitMultipleGaussians(number_of_peaks,testInits,noisess,peaks,false);

        double iparams[] = progressiveRegression.getBest();

        double[] fitvalues;
        double[] gaussianParams;
        double a, b;
        gaussParams = new double[iparams.length+3];
        int totalFitParams = 3;

        // In case 3 this places the added components 0.49 and 1.47 past the first fitted value,
        // before Utils.log2.
        double maxdist=0.98;

        copyNumbersForPeaks = new double[gaussParams.length / 3];

        // Each case expects three values per Gaussian for number_of_peaks Gaussians and throws on
        // a mismatch; any other length also throws.
        switch(iparams.length) {
            case 3:

                if (number_of_peaks != 1) {
                    throw new Exception("Mismatch between gaussians and params");
                }
                //shift
                gaussParams = new double[iparams.length + (totalFitParams * 2)];
                copyNumbersForPeaks = new double[gaussParams.length / 3];
                // The fitted triple moves to positions 3 to 5, between added triples at 0 to 2 and
                // 6 to 8. The added triples share its second value and start with weight 0.001,
                // and copy numbers 1, 2, 3 label the three in order.
                System.arraycopy(iparams, 0, gaussParams, totalFitParams, iparams.length);
                gaussParams[0] = Utils.log2(iparams[0] + (maxdist * 0.5));
                gaussParams[1] = iparams[1];
                gaussParams[2] = 0.001;
                gaussParams[6] = Utils.log2(iparams[0] + (maxdist * 1.5));
                gaussParams[7] = iparams[1];
                gaussParams[8] = 0.001;
                copyNumbersForPeaks = new double[]{1, 2, 3};
                break;

            case 6:

                if (number_of_peaks != 2) {
                    throw new Exception("Mismatch between gaussians and params");
                }
                //shift
                if (iparams[0] < 1) {

                    gaussianParams = new double[]{Math.pow(2, iparams[0]), Math.pow(2, iparams[3])};
                    fitvalues = new double[]{-0.5, 0};
                    a = (gaussianParams[1] - gaussianParams[0]) / (fitvalues[1] - fitvalues[0]);
                    b = gaussianParams[1];

                    System.arraycopy(iparams, 0, gaussParams, 0, iparams.length);

                    gaussParams[iparams.length] = Utils.log2(a * (-0.5) + b);
                    gaussParams[iparams.length + 1] = iparams[4];
                    gaussParams[iparams.length + 2] = iparams[5];

                    copyNumbersForPeaks = new double[]{1, 2, 3};

                } else {

                    gaussianParams = new double[]{Math.pow(2, iparams[0]), Math.pow(2, iparams[3])};

                    fitvalues = new double[]{0, 0.5};
                    a = (gaussianParams[1] - gaussianParams[0]) / (fitvalues[1] - fitvalues[0]);
                    b = gaussianParams[0];

                    System.arraycopy(iparams, 0, gaussParams, 0, iparams.length);
                    gaussParams[iparams.length] = Utils.log2(a * 1.0 + b);
                    gaussParams[iparams.length + 1] = iparams[4];
                    gaussParams[iparams.length + 2] = iparams[5];

                    copyNumbersForPeaks = new double[]{2, 3, 4};

                }

                break;
            case 9:

                if (number_of_peaks != 3) {
                    throw new Exception("Mismatch between gaussians and params");
                }

                gaussianParams = new double[]{Math.pow(2, iparams[0]), Math.pow(2, iparams[3]),Math.pow(2, iparams[6])};

                fitvalues = new double[]{-0.5, 0, 0.5};
                a = ((gaussianParams[2] - gaussianParams[1]) / (fitvalues[2] - fitvalues[1]))/2;
                b = gaussianParams[1];

                System.arraycopy(iparams, 0, gaussParams, 0, iparams.length);

                gaussParams[iparams.length] = Utils.log2(a * 1.0 + b);
                gaussParams[iparams.length + 1] = iparams[7];
                gaussParams[iparams.length + 2] = iparams[8];

                copyNumbersForPeaks = new double[]{1, 2, 3, 4};

                break;
            default:
                throw new Exception("Invalid number of Gaussians");

        }

        ScaleGaussParams();
        return iparams;
    }


    /**
     * Divides the third value of each of the first copyNumbersForPeaks.length triples by their
     * total, so the weights sum to 1. In case 3 with a fitted weight of 1, the weights 0.001, 1,
     * 0.001 become about 0.000998, 0.998, 0.000998. A total of 0 gives NaN or infinite weights.
     */
    private void ScaleGaussParams() {

        int elements=copyNumbersForPeaks.length;

        DoubleStream.Builder builder=DoubleStream.builder();

        IntConsumer fillBuilder=(int i) -> builder.add(gaussParams[3 * i + 2]);

        IntStream.range(0,elements).forEach(fillBuilder);

        double vals[] = (builder.build()).toArray();

        double summed=Arrays.stream(vals).sum();
        double[] array_of_all_mixtures_scaled = Arrays.stream(vals).map( val -> val / summed).toArray();

        IntConsumer assignToGaussParams = (int i) -> {
            gaussParams[3*i+2]=array_of_all_mixtures_scaled[i];
        };

        IntStream.range(0,copyNumbersForPeaks.length).forEach(assignToGaussParams);

    }




}
