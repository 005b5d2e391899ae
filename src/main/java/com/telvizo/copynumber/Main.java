package com.telvizo.copynumber;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.oneseq.CopyOs;
import com.telvizo.copynumber.params.CnppetParams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class Main {

    /**
     * Arguments: 0 repeat count, 1 sample id, 2 reference name, 3 output name, 4 reference fasta,
     * 5 output directory, 6 passed to MakeCnppetParams, 7 base name for per-run directories.
     */
    public static void main(String args[]) throws IOException {
        System.out.println("starting...");
        int xyz = Integer.parseInt(args[0]);
        String sid = args[1];
        String refName = args[2];
        String opName = args[3];
        String refFasta = args[4];
        String outDir = args[5];
        Path outDirPath = (new File(outDir)).toPath();
        Path pBackboneFilePath = new File("E:\\asmith\\BEDfiles\\OneseqBackboneFinalDesign.bed").toPath();
        CnppetParams params = CnppetParams.MakeCnppetParams(
                opName, refFasta, args[6],
                null,
                null,
                60, 6.0, 0.3, 7, 0.95, 0.5, outDirPath,
                pBackboneFilePath,
                (new File("C:\\Users\\jdoe\\copyarea\\backbone.bed")).toPath(),
                (new File("C:\\Users\\jdoe\\copyarea\\regions.bed")).toPath()
        );
        params.setNestingFilter(-2);
        params.setMinAberrationSize(25000);
        params.setDoMerge(true);
        params.setMergeDistance(20000);
        params.setProcessingFlag(true);
        params.setPQSplits(MathUtils.getPqArmHg19(outDirPath));
        params.setHandleGauss(false);

        String opDir = args[7];
        // Every run shares params and writes to its own directory. For example, opDir "out" on run
        // 2 gives "out_2\".
        for (int i = 0; i < xyz; i++) {
            long time = System.nanoTime();
            String tempDir = opDir + "_" + i + "\\";
            CopyOs one = new CopyOs(opName, refFasta, sid, refName,
                    sid, 0, 0, -1f, (new File(tempDir)).toPath(), outDirPath, params);
            one.setSplitPqArm(true);
            if (!one.RunCopyNumber()) throw new IOException("run " + i + " failed");
            // Nanoseconds to milliseconds. The print then truncates to whole seconds, so
            // 2,750,000,000 ns prints 2.
            long dur = (System.nanoTime() - time) / 1000000;

            System.out.println(i + "done in " + (dur / 1000) + "secs");

        }

    }
}
