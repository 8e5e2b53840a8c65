/*
 * Writes a UserProfile as a JSON object holding only nickname, phone_number, first_name, last_name
 * and job_role, the same keys ProfileDeserializer reads. Each key is omitted when its value is
 * null or empty, so an empty string produces no key at all. id, email and avatar are never
 * written.
 */
package com.valnonix.slim.common.helpers;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valnonix.slim.common.models.im.UserProfile;

import java.io.IOException;

/**
 * This is the helper to serialize profile to json string.
 *
 */
public class UserProfileSerializer extends JsonSerializer<UserProfile> {

    @Override
    public void serialize(UserProfile value,
                          JsonGenerator jgen,
                          SerializerProvider provider)
            throws IOException {
        jgen.writeStartObject();

        if (!TextUtils.isEmpty(value.name)) {
            jgen.writeStringField("nickname", value.name);
        }

        if (!TextUtils.isEmpty(value.phoneNumber)) {
            jgen.writeStringField("phone_number", value.phoneNumber);
        }

        if (!TextUtils.isEmpty(value.firstName)) {
            jgen.writeStringField("first_name", value.firstName);
        }

        if (!TextUtils.isEmpty(value.lastName)) {
            jgen.writeStringField("last_name", value.lastName);
        }

        if (!TextUtils.isEmpty(value.jobRole)) {
            jgen.writeStringField("job_role", value.jobRole);
        }

        jgen.writeEndObject();
    }
}
