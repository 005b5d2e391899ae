package com.telvizo.copynumber.functional.jisp;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Lazy, short-circuiting prefix operations that Java 8 streams lack. Both keep encounter order
 * and close the source stream when the result is closed.
 */
public final class JispUtils {

    private static final int KEPT = Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.DISTINCT | Spliterator.IMMUTABLE;

    private JispUtils() {
    }

    /**
     * Drops leading elements while condition is false, then emits the first element that satisfies
     * it and every element after it without testing again.
     */
    public static <T> Stream<T> skipUntil(Stream<T> stream, Predicate<? super T> condition) {
        final Spliterator<T> src = stream.spliterator();
        Spliterator<T> skipping = new Spliterators.AbstractSpliterator<T>(src.estimateSize(), src.characteristics() & KEPT) {
            private boolean found = false;

            @Override
            public boolean tryAdvance(Consumer<? super T> action) {
                if (found) {
                    return src.tryAdvance(action);
                }
                final boolean[] hit = { false };
                while (!hit[0] && src.tryAdvance(t -> {
                    if (condition.test(t)) {
                        hit[0] = true;
                        action.accept(t);
                    }
                })) {
                }
                found = hit[0];
                return found;
            }
        };
        return StreamSupport.stream(skipping, stream.isParallel()).onClose(stream::close);
    }

    /**
     * Emits elements while condition is true and stops at the first element that fails it (that
     * element is consumed but not emitted). Nothing after it is read.
     */
    public static <T> Stream<T> takeWhile(Stream<T> stream, Predicate<? super T> condition) {
        final Spliterator<T> src = stream.spliterator();
        Spliterator<T> taking = new Spliterators.AbstractSpliterator<T>(src.estimateSize(), src.characteristics() & KEPT) {
            private boolean done = false;

            @Override
            public boolean tryAdvance(Consumer<? super T> action) {
                if (done) {
                    return false;
                }
                final boolean[] taken = { false };
                boolean read = src.tryAdvance(t -> {
                    if (condition.test(t)) {
                        taken[0] = true;
                        action.accept(t);
                    }
                });
                if (!read || !taken[0]) {
                    done = true;
                    return false;
                }
                return true;
            }
        };
        return StreamSupport.stream(taking, stream.isParallel()).onClose(stream::close);
    }
}
