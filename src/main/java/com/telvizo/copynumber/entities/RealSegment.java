package com.telvizo.copynumber.entities;

/**
 * A straight piece of a segmentation, given by its two end points {x, y}
 * (x = probe index, y = segment mean).
 */
public class RealSegment {

    private final double[] startPoint;
    private final double[] endPoint;

    public RealSegment(double[] startPoint, double[] endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }
}
