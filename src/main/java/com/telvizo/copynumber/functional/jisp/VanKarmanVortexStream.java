package com.telvizo.copynumber.functional.jisp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * A keyed family of {@link VortexStream}s: one lazily buffered source per key (a sequence record,
 * a chromosome name, a path ...), each with its own named loops. Keys are matched with
 * equals/hashCode and kept in registration order. Results for different keys may be read from
 * different threads at the same time; only the key table is locked, and only briefly.
 */
public class VanKarmanVortexStream<T> {

    private final Map<Object, VortexStream<T>> vortices = Collections.synchronizedMap(new LinkedHashMap<>());

    public VanKarmanVortexStream() {
    }

    /**
     * Stores stream under key without consuming it. A second stream for the same key is appended
     * after the first one.
     */
    public void AddStream(Object key, Stream<T> stream) {
        vortices.compute(key, (k, v) -> {
            if (v == null) {
                return new VortexStream<T>(stream);
            }
            v.append(stream);
            return v;
        });
    }

    /**
     * Registers fn as the loop called name for key. A key with no stream yet gets an empty source
     * that a later AddStream extends.
     */
    public void AddLoopForStream(Object key, String name, Function<? super Stream<T>, ?> fn) {
        vortices.computeIfAbsent(key, k -> new VortexStream<T>(Stream.empty())).loop(name, fn);
    }

    /**
     * Buffers the key's source on first use and applies all its loops.
     *
     * @throws NoSuchElementException when nothing was registered under key
     */
    public VortexStream.Results getResultsForStream(Object key) {
        VortexStream<T> vortex = vortices.get(key);
        if (vortex == null) {
            throw new NoSuchElementException("No stream registered for " + key);
        }
        return vortex.getResults();
    }

    /**
     * A stream over a snapshot of the keys, so the family may be changed while it is iterated.
     */
    public Stream<Object> keySet() {
        List<Object> keys;
        synchronized (vortices) {
            keys = new ArrayList<>(vortices.keySet());
        }
        return keys.stream();
    }
}
