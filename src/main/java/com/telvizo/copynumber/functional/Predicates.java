package com.telvizo.copynumber.functional;

import java.util.function.Predicate;

import com.telvizo.copynumber.entities.StreamBed;

/**
 * Shared predicates over beds.
 */
public final class Predicates {

    private Predicates() {
    }

    /**
     * True when the bed ends strictly after it starts. Rejects the reversed or empty gap beds built
     * between overlapping segments.
     */
    public static final Predicate<StreamBed> stopgreaterthanstart = b -> b.getStop() > b.getStart();
}
