/*
 * Writes a ParcelFile as a JSON object with the keys filename, filesize, filetype and uuid, the
 * same keys MessageDeserializer reads from file message content. filesize is always written, even
 * when it is zero; the three string fields are omitted when null or empty.
 */
package com.valnonix.slim.common.helpers;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valnonix.slim.common.models.file.ParcelFile;

import java.io.IOException;

/**
 * This is the helper to serialize parcel file to json string.
 *
 */
public class ParcelFileSerializer extends JsonSerializer<ParcelFile> {

    @Override
    public void serialize(ParcelFile value,
                          JsonGenerator jgen,
                          SerializerProvider provider)
            throws IOException {
        jgen.writeStartObject();

        if (!TextUtils.isEmpty(value.name)) {
            jgen.writeStringField("filename", value.name);
        }

        jgen.writeNumberField("filesize", value.size);

        if (!TextUtils.isEmpty(value.contentType)) {
            jgen.writeStringField("filetype", value.contentType);
        }

        if (!TextUtils.isEmpty(value.uuid)) {
            jgen.writeStringField("uuid", value.uuid);
        }

        jgen.writeEndObject();
    }
}
