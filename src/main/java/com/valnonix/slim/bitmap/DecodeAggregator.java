package com.valnonix.slim.bitmap;

/**
 * Aggregates decode requests, keyed by {@link RequestKey}, in contiguous FIFO order.
 */
public class DecodeAggregator extends ContiguousFIFOAggregator<RequestKey> {
    /**
     * This fixes the key type so callers need not repeat the generic parameter.
     */
    public interface Callback extends ContiguousFIFOAggregator.Callback<RequestKey> {}
}
