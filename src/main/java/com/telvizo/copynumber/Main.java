/*
 * Runs CopyOs copy-number calling a given number of times on the same inputs, each run into its
 * own directory, and prints how long each took. One CnppetParams object is built and tuned before
 * the loop and shared by every run.
 */
package com.telvizo.copynumber;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.oneseq.CopyOs;
import com.telvizo.copynumber.params.CnppetParams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class Main {

    /**
     * Arguments: 0 repeat count, 1 backbone design file, 2 custom design file, 3 sample BAM, 4 reference BAM,
     * 5 cytoband file, 6 reference FASTA, 7 base name for the per-run directories.
     */
    public static void main(String args[]) throws IOException {
        System.out.println("starting...");
        // A count of zero or less runs nothing; a non-number throws NumberFormatException before
        // any work.
        int runs = Integer.parseInt(args[0]);
        String backboneFile = args[1];
        String customFile = args[2];
        String sampleBam = args[3];
        String referenceBam = args[4];
        String cytobandFile = args[5];
        Path cytobandPath = (new File(cytobandFile)).toPath();
        Path designPath = new File("E:\\asmith\\BEDfiles\\OneseqBackboneFinalDesign.bed").toPath();
        CnppetParams params = CnppetParams.MakeCnppetParams(
                sampleBam, referenceBam, args[6],
                null,
                null,
                60, 6.0, 0.3, 7, 0.95, 0.5, cytobandPath,
                designPath,
                (new File("C:\\Users\\jdoe\\copyarea\\backbone.bed")).toPath(),
                (new File("C:\\Users\\jdoe\\copyarea\\regions.bed")).toPath()
        );
        params.setNestingFilter(-2);
        params.setMinAberrationSize(25000);
        params.setDoMerge(true);
        params.setMergeDistance(20000);
        params.setProcessingFlag(true);
        // The p/q arm splits come from the same cytoband file passed to each run.
        params.setPQSplits(MathUtils.getPqArmHg19(cytobandPath));
        params.setHandleGauss(false);

        String outputBase = args[7];
        // Every run shares params and writes to its own directory. For example, outputBase "out" on run
        // 2 gives "out_2\".
        for (int i = 0; i < runs; i++) {
            long time = System.nanoTime();
            String runDir = outputBase + "_" + i + "\\";
            CopyOs caller = new CopyOs(sampleBam, referenceBam, backboneFile, customFile,
                    backboneFile, 0, 0, -1f, (new File(runDir)).toPath(), cytobandPath, params);
            caller.setSplitPqArm(true);
            // A failed run throws and ends main, so later runs do not happen.
            if (!caller.RunCopyNumber()) throw new IOException("run " + i + " failed");
            // Nanoseconds become milliseconds, and integer division makes whole seconds: 2,500 ms
            // prints as 2secs right after the run index with no space, as in "0done in 2secs".
            long dur = (System.nanoTime() - time) / 1000000;

            System.out.println(i + "done in " + (dur / 1000) + "secs");

        }

    }
}
