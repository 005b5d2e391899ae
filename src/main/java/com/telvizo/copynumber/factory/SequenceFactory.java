package com.telvizo.copynumber.factory;

import com.telvizo.copynumber.entities.ReferenceSequence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

/**
 * Builds the sequence entities of a run.
 */
public class SequenceFactory {

    /**
     * Opens an indexed FASTA (the .fai must sit beside it) as the run's reference.
     *
     * @param fasta path of the FASTA file
     * @throws IOException when no path is given or the FASTA or its index cannot be opened
     */
    public static ReferenceSequence MakeReference(String fasta) throws IOException {
        if (fasta == null)
            throw new IOException("no reference FASTA given");
        try {
            return new ReferenceSequence(Paths.get(fasta));
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
