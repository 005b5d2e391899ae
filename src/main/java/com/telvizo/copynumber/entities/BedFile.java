package com.telvizo.copynumber.entities;

/**
 * The design file a QC target region came from.
 */
public enum BedFile {
    BACKBONE,
    SPIKEIN
}
