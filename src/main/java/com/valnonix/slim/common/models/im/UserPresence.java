/*
 * Pairs a user id with an online status, which PresenceDeserializer decodes from the GetPresence
 * response.
 */
package com.valnonix.slim.common.models.im;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valnonix.slim.common.helpers.PresenceDeserializer;
import com.valnonix.slim.common.models.OnlineStatus;

/**
 * Response for the command of {@link CommandType#GetPresence}
 */
@JsonDeserialize(using = PresenceDeserializer.class)
public final class UserPresence {
    public long id;

    public OnlineStatus status;
}
