package com.valnonix.slim.bitmap;

/**
 * Aggregates requests keyed by {@code T} in contiguous FIFO order. Only the callback type is used so far.
 */
public class ContiguousFIFOAggregator<T> {

    /**
     * Told about a key of this aggregator.
     */
    public interface Callback<T> {
    }
}
