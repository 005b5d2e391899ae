package com.telvizo.copynumber.entities;

import com.telvizo.math.Utils;

import htsjdk.samtools.SAMSequenceRecord;

/**
 * A sequence dictionary record that also knows where its chromosome arms lie.
 * The sequence index is the chromosome number (Utils.ChrAsInt), not the position in a BAM dictionary.
 */
public class ChromosomeArmSequenceRecord extends SAMSequenceRecord {

    private final int[] splits;

    /**
     * @param name sequence name, e.g. chr1
     * @param length sequence length
     * @param splits arm coordinates {pStart, pEnd, qStart, qEnd}
     */
    public ChromosomeArmSequenceRecord(String name, int length, int[] splits) {
        super(name, length);
        this.splits = splits;
        setSequenceIndex(Utils.ChrAsInt(name));
    }

    /**
     * @return the arm coordinates {pStart, pEnd, qStart, qEnd}
     */
    public int[] getSplits() {
        return splits;
    }
}
