package com.valnonix.slim.common.models.file;

import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedOutput;

/**
 * Multipart body of a ParcelFile. Reports progress after each buffer, and stops the upload with
 * an IOException once the callback is canceled.
 */
public class CountingTypedStream implements TypedOutput {
    private static final int BUFFER_SIZE = 4096;
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private final ParcelFile file;
    private final ProgressCallback callback;

    /**
     * The callback may be null (avatar upload).
     */
    public CountingTypedStream(ParcelFile file, ProgressCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    public String fileName() {
        return file.name;
    }

    @Override
    public String mimeType() {
        return TextUtils.isEmpty(file.contentType) ? DEFAULT_MIME_TYPE : file.contentType;
    }

    @Override
    public long length() {
        return file.size;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The stream is not closed: the descriptor belongs to the ParcelFile. Rewinding lets a
        // retried request send the whole file again; a pipe cannot seek and is sent from where
        // it is.
        FileInputStream in = new FileInputStream(file.fileDescriptor.getFileDescriptor());
        try {
            in.getChannel().position(0);
        } catch (IOException ignored) {
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        long total = length();
        long written = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (callback != null && callback.isCanceled()) {
                throw new IOException("upload canceled");
            }
            out.write(buffer, 0, read);
            written += read;
            if (callback != null) {
                callback.onProgressUpdate(written, total);
            }
        }
    }
}
