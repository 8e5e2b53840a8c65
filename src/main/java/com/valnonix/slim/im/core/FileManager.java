/*
 * Gives one team a file channel. The constructor injects host and cloudService, registers a
 * channel with id 21 and the team id under "team-file", and opens it immediately. Upload and
 * download builders send their commands through the package-private request methods. dispose
 * releases the channel from the host by id, while close only closes it.
 */
package com.valnonix.slim.im.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.file.CloudService;
import com.valnonix.slim.im.core.protocol.Channel;
import com.valnonix.slim.im.core.protocol.Host;

import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;

public class FileManager {

    @Inject
    protected Host host;

    @Inject
    protected CloudService cloudService;

    private final Channel<JsonNode> channel;

    FileManager(long teamId) {

        // Must run before registerChannel, because host is an injected field and is null until
        // this returns.
        ImCore.Initializer.get().inject(this);

        this.channel = host.registerChannel(21L, teamId, "team-file");
        this.channel.open();
    }

    <RV> Observable<RV> requestDownloadFile(Map<String, Object> req, Func1<? super JsonNode, ? extends RV> requestFunc) {
        // The caller's function maps the raw JSON reply. FileDownloadBuilder passes the identity
        // function and decodes the reply itself.
        return channel.request(CommandType.DownloadFile, req, requestFunc);
    }
    <RV> Observable<RV> requestUploadFile(Map<String, Object> req, Func1<? super JsonNode, ? extends RV> requestFunc) {
        return channel.request(CommandType.UploadFile, req, requestFunc);
    }

    public FileUploadBuilder uploader() {
        // Each call returns a fresh builder that shares this manager's channel and cloud service.
        return new FileUploadBuilder(this, cloudService);
    }

    public FileDownloadBuilder downloader() {
        return new FileDownloadBuilder(this);
    }

    void dispose() {
        host.disposeChannel(channel.getChannelId());
    }

    void close() {
        channel.close();
    }
}
