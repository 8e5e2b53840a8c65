/*
 * Writes a GroupProfile as a JSON object holding only its name and description, under the keys
 * name and desc. Each key is omitted when its value is null or empty, so a profile with neither
 * serializes to {}; id, team and the other fields are never written.
 */
package com.valnonix.slim.common.helpers;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valnonix.slim.common.models.im.GroupProfile;

import java.io.IOException;

/**
 * This is the helper to serialize profile to json string.
 *
 */
public class GroupProfileSerializer extends JsonSerializer<GroupProfile> {

    @Override
    public void serialize(GroupProfile value,
                          JsonGenerator jgen,
                          SerializerProvider provider)
            throws IOException {
        jgen.writeStartObject();

        if (!TextUtils.isEmpty(value.name)) {
            jgen.writeStringField("name", value.name);
        }

        if (!TextUtils.isEmpty(value.description)) {
            jgen.writeStringField("desc", value.description);
        }

        jgen.writeEndObject();
    }
}
