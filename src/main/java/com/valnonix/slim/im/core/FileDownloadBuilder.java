/*
 * Builds a download-token request for one FileMessage: set message(), then call getToken(). The
 * request sends the message id through the FileManager's download command. A reply whose "result"
 * is 0 yields the Base64-decoded "url" as a UTF-8 string, emitted once and then completed. Any
 * other result code becomes a MessagingException carrying that code.
 */
package com.valnonix.slim.im.core;

import android.util.Base64;

import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.common.models.message.FileMessage;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;

import rx.Observable;

public class FileDownloadBuilder {

    /**
     * Must be set before getToken(). It can be replaced to reuse the builder for another message.
     */
    private FileMessage message;
    private final FileManager fileManager;

    FileDownloadBuilder(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public FileDownloadBuilder message(FileMessage message) {
        this.message = message;

        return this;
    }

    public Observable<String> getToken() {
        // These checks throw at call time, before any Observable exists, so a missing message is
        // never reported through onError.
        Preconditions.checkNotNull(fileManager);
        Preconditions.checkNotNull(message);

        // Captured at call time, so changing the message afterwards does not affect this request.
        final ImmutableMap<String, Object> req = ImmutableMap.of("msg_id", message.id);

        // getting response as JsonNode from server.
        // we using Observable's flat-mapping mechanism to get the decoded token.
        // 1. getting JsonNode response from server : fileManager.requestDownloadFile(req, res -> res)
        // 2. apply our pre-defined action (decode response, get token, and handle result or error)
        return fileManager.requestDownloadFile(req, res -> res)
                .flatMap(res -> Observable.create(sub -> {

                    // Zero means success. For example, a result of 5 skips decoding and reports
                    // MessagingException(5).
                    boolean result = res.get("result").asLong() == 0;
                    if (result) {
                        String token = res.get("url").asText();

                        byte[] data = Base64.decode(token, Base64.DEFAULT);
                        try {
                            // UTF-8 is a charset every Java platform must support, so the catch
                            // below exists only to satisfy the checked exception.
                            String decodedToken = new String(data, "UTF-8");
                            sub.onNext(decodedToken);
                            sub.onCompleted();

                        } catch (UnsupportedEncodingException e) {
                            sub.onError(new MessagingException(1, e));
                        }

                    } else {
                        sub.onError(new MessagingException(res.get("result").asLong()));
                    }
                }));
    }
}
