/*
 * Retrofit 1 interface for multipart uploads to the root path of whatever endpoint its RestAdapter
 * is built with. Each call sends a key, a file body and a token, and yields the parsed
 * CloudResponse as an RxJava Observable.
 */
package com.valnonix.slim.im.core.file;

import com.valnonix.slim.common.models.file.CountingTypedFile;
import com.valnonix.slim.common.models.file.CountingTypedStream;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedString;

import rx.Observable;

public interface CloudService {
    @Multipart
    @POST("/")
    Observable<CloudResponse> upload(@Part("key") TypedString key,
                                @Part("file") CountingTypedFile file,
                                @Part("token") TypedString token);

    /**
     * Same request as above, but the file part comes from a stream-backed body instead of a
     * file-backed one. Java picks the overload from the static type of the file argument.
     */
    @Multipart
    @POST("/")
    Observable<CloudResponse> upload(@Part("key") TypedString key,
                                @Part("file") CountingTypedStream file,
                                @Part("token") TypedString token);
}
