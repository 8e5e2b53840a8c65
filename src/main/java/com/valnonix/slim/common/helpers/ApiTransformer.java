/*
 * Supplies static helpers used by API callers and the JSON deserializers: an Rx transformer that
 * turns each JSON response into an emitted item, an empty completion or a MessagingException
 * error, plus time scaling and long comparison. Callers apply resultTransformer to a response
 * stream with compose, and the deserializers pass raw time fields through convertTimeInterval.
 */
package com.valnonix.slim.common.helpers;

import android.os.Build;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.valnonix.slim.common.models.im.MessagingException;

import rx.Observable;

/**
 * This is the provision helper to support transform an error response to an error or continue
 * observer chain.
 *
 */
public final class ApiTransformer {

    public static final int TIME_UNIT = 1000;

    public static final JsonNode EMPTY_RESPONSE = BooleanNode.TRUE;

    public static final Observable.Transformer<JsonNode, JsonNode> resultTransformer = jsonNodeObservable ->
            jsonNodeObservable.flatMap(res -> {
                Observable<JsonNode> result;

                // Reference equality: only the EMPTY_RESPONSE instance itself completes the stream
                // without emitting anything.
                if (res == EMPTY_RESPONSE) {
                    result = Observable.empty();
                } else {
                    // Result codes 0 and 100003 let the response pass through.
                    long code = res.get("result").asLong();
                    boolean passed = (code == MessagingException.NO_ERROR
                            || code == MessagingException.GENERAL_OPERATION_PARTLY_COMPLETE);
                    // Any other code becomes an error carrying that code, which ends the
                    // observable chain.
                    result = passed ? Observable.just(res) :
                            Observable.error(new MessagingException(code));
                }

                return result;
            });

    private ApiTransformer() {
        throw new IllegalStateException("no instance allowed");
    }

    public static long convertTimeInterval(long timeInterval) {
        // Scales by TIME_UNIT, so 5 becomes 5000.
        return timeInterval * TIME_UNIT;
    }

    public static int compareLong(long lhs, long rhs) {
        int result;

        // Both branches return a negative, zero or positive result for less, equal or greater; the
        // older path boxes lhs first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = Long.compare(lhs, rhs);
        } else {
            Long lhsValue = lhs;
            result = lhsValue.compareTo(rhs);
        }

        return result;
    }

}
