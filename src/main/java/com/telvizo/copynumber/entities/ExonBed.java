package com.telvizo.copynumber.entities;

/**
 * A StreamBed for one exon, carrying its gene and exon names.
 */
public class ExonBed extends StreamBed {

    private String geneName;
    private String exonName;

    public ExonBed(String chr, int chrIndex, int start, int stop) {
        super(chr, chrIndex, start, stop);
    }

    public void setGeneName(String geneName) {
        this.geneName = geneName;
    }

    public void setExonName(String exonName) {
        this.exonName = exonName;
    }
}
