package com.telvizo.copynumber.entities;

import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.util.SequenceUtil;

import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * The reference genome over an indexed FASTA (with its .fai). One instance per run, shared by
 * parallel streams, so lookups are synchronized.
 */
public class ReferenceSequence {

    private final IndexedFastaSequenceFile fasta;

    /**
     * @param indexedFasta FASTA file with a .fai index beside it
     * @throws UncheckedIOException when the FASTA or its index is missing
     */
    public ReferenceSequence(Path indexedFasta) {
        try {
            this.fasta = new IndexedFastaSequenceFile(indexedFasta);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Upper-cased bases of chr over the 0-based half-open interval [from, to).
     */
    public synchronized byte[] getSequenceUpperCase(String chr, int from, int to) {
        byte[] bases = fasta.getSubsequenceAt(chr, from + 1L, to).getBases();
        return SequenceUtil.upperCase(bases);
    }
}
