package com.valnonix.slim.common.models.file;

import java.io.File;

import retrofit.mime.TypedFile;

/**
 * The file part type of CloudService's file upload.
 */
public class CountingTypedFile extends TypedFile {
    public CountingTypedFile(String mimeType, File file) {
        super(mimeType, file);
    }
}
