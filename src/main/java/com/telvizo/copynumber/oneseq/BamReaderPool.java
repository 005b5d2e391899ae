/*
 * Keeps two fixed pools of htsjdk readers: one for the sample BAM path and one for the reference
 * path, with all readers opened in the constructor. Concurrent callers borrow a reader with the
 * matching get method, which blocks until one is free. They hand it back with the matching close
 * method, which requeues the reader instead of closing it. close() shuts only the readers sitting
 * in the queues at that moment.
 */
package com.telvizo.copynumber.oneseq;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Reader pool of Bam files
 */
public class BamReaderPool {

    /**
     * Both the queue capacity and the number of readers opened for each non-null path, so
     * returning more readers than were borrowed blocks in put.
     */
    private final static int POOL_SIZE=100;

    private String sample;
    private String reference;

    private ArrayBlockingQueue<SamReader> sampleQueue;
    private ArrayBlockingQueue<SamReader> referenceQueue;

    public BamReaderPool(String sample, String reference) {
        this.sample=sample;
        this.reference=reference;
        initQueue();
    }

    /**
     * Returns null if interrupted, so callers must check the result; with a null sample path the
     * queue stays empty and take waits until a reader is put back.
     */
    public SamReader getSampleReader() {
        try {
            return sampleQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void closeSampleReader(SamReader samReader) {
        try {
            sampleQueue.put(samReader);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public SamReader getReferenceReader() {
        try {
            return referenceQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void closeReferenceReader(SamReader samReader) {
        try {
            referenceQueue.put(samReader);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void initQueue() {

        // CRC checks are enabled while validation stringency is silent, so malformed records are
        // not reported as errors when read.
        final SamReaderFactory factory =
                SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS).validationStringency(ValidationStringency.SILENT);

        sampleQueue=new ArrayBlockingQueue<>(POOL_SIZE);

        if (sample!=null) {
            for (int i = 0; i < POOL_SIZE; i++) {
                try {
                    sampleQueue.put(factory.open(new File(sample)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        referenceQueue=new ArrayBlockingQueue<>(POOL_SIZE);

        if (reference!=null) {
            for (int i = 0; i < POOL_SIZE; i++) {
                try {
                    referenceQueue.put(factory.open(new File(reference)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    close();
                    throw e;
                }
            }
        }

    }

    public void close() {
        sampleQueue.forEach( reader -> { try { reader.close(); } catch (Exception e) { e.printStackTrace(); } });
        referenceQueue.forEach( reader -> { try { reader.close(); } catch (Exception e) { e.printStackTrace(); } });
    }


}
