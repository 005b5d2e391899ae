package com.telvizo.copynumber.functional.jisp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Fans one source stream out to several named loops. A Java stream can be consumed only once, so
 * the source is buffered (in encounter order) the first time results are asked for, and every loop
 * then gets its own fresh stream over that buffer. The source is not touched before that, so the
 * same Stream object may be handed to several vortices as long as only one of them is read.
 * <p>
 * A loop's result may itself be a lazy pipeline: it stays backed by the buffer and can be consumed
 * after {@link #getResults()} has returned. The buffered elements are the source's own (possibly
 * mutable) objects, shared by every loop.
 */
public class VortexStream<T> {

    /** Named loop results, in loop registration order. get(name) is null for an unknown name. */
    public static class Results extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;
    }

    private Stream<T> source;
    private List<T> buffer;
    private final Map<String, Function<? super Stream<T>, ?>> loops = new LinkedHashMap<>();

    public VortexStream(Stream<T> source) {
        this.source = source;
    }

    /**
     * Registers fn under name; nothing runs yet. Registering a name again replaces its loop but keeps
     * its original position.
     */
    public void loop(String name, Function<? super Stream<T>, ?> fn) {
        synchronized (loops) {
            loops.put(name, fn);
        }
    }

    /**
     * Buffers the source on first use, then applies every registered loop, in registration order,
     * to its own stream over the buffer. Each call applies the loops again over the same buffer.
     */
    public Results getResults() {
        List<T> data = buffered();
        List<Map.Entry<String, Function<? super Stream<T>, ?>>> todo;
        synchronized (loops) {
            todo = new ArrayList<>(loops.entrySet());
        }
        Results results = new Results();
        for (Map.Entry<String, Function<? super Stream<T>, ?>> e : todo) {
            results.put(e.getKey(), e.getValue().apply(data.stream()));
        }
        return results;
    }

    private synchronized List<T> buffered() {
        if (buffer == null) {
            buffer = source.collect(Collectors.toList());
            source = null;
        }
        return buffer;
    }

    /**
     * Appends more elements after the current source (buffered or not) without consuming them; the
     * buffer is rebuilt at the next read.
     */
    synchronized void append(Stream<T> more) {
        Stream<T> current = buffer != null ? buffer.stream() : source;
        source = current == null ? more : Stream.concat(current, more);
        buffer = null;
    }
}
