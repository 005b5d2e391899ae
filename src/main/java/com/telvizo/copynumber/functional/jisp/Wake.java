package com.telvizo.copynumber.functional.jisp;

/**
 * The trail left behind a stream of values of type T: Cnppet carries one for the normalised
 * ratios (Wake&lt;Float&gt;) and one for the design beds (Wake&lt;BedEntry&gt;) as plain typed
 * handles. No behaviour is attached to it.
 */
public class Wake<T> {
}
