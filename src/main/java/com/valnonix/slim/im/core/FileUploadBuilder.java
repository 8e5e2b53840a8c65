/*
 * Runs a two-step file upload. A caller sets the file and an optional progress callback through
 * the chained setters, then calls upload. upload asks the file manager for an upload token keyed
 * by the file's uuid and, once a token arrives, sends the uuid, the file stream and the token to
 * the cloud service, whose response the returned observable emits. The setters must be called
 * before upload, which reads parcelFile at once and progressCallback when the token arrives.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.models.file.CountingTypedStream;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.file.ProgressCallback;
import com.valnonix.slim.im.core.file.CloudResponse;
import com.valnonix.slim.im.core.file.CloudService;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import retrofit.mime.TypedString;

import rx.Observable;
import rx.functions.Func1;

public class FileUploadBuilder {
    private final FileManager teamSession;
    private final CloudService cloudService;
    private ParcelFile parcelFile;
    private ProgressCallback progressCallback;

    FileUploadBuilder(FileManager teamSession, CloudService cloudService) {
        this.teamSession = teamSession;
        this.cloudService = cloudService;
    }

    FileUploadBuilder progress(ProgressCallback callback) {
        this.progressCallback = callback;
        return this;
    }

    FileUploadBuilder setParcelFile(ParcelFile parcelFile) {
        this.parcelFile = parcelFile;
        return this;
    }

    public Observable<CloudResponse> upload() {
        // Each check throws NullPointerException before any request is made, so a missing
        // setParcelFile call fails here rather than inside the stream.
        Preconditions.checkNotNull(cloudService);
        Preconditions.checkNotNull(teamSession);
        Preconditions.checkNotNull(parcelFile);

        ImmutableMap<String, Object> req = ImmutableMap.of("uuid", parcelFile.uuid);
        Observable<String> getToken = teamSession.requestUploadFile(req, new Func1<JsonNode, String>() {
            @Override
            public String call(JsonNode value) {
                return value.get("token").asText();
            }
        });

        // flatMap chains the upload after the token request, so the upload is issued only once a
        // token has been emitted, and its response becomes the result.
        return getToken.flatMap(new Func1<String, Observable<CloudResponse>>() {
            @Override
            public Observable<CloudResponse> call(String token) {
              // The file is wrapped in CountingTypedStream together with the callback set through
              // progress, which is still null if progress was never called.
              return cloudService.upload(new TypedString(parcelFile.uuid), new CountingTypedStream(parcelFile, progressCallback), new TypedString(token));
            }
        });
    }
}
