/*
 * Deserializes a conversation profile JSON object into a UserProfile or a GroupProfile, choosing
 * by whether user_id is present and non-null. Each branch fills its type-specific fields.
 * Afterwards sort_key, updated and starred are applied to either type when present, with updated
 * scaled by ApiTransformer.convertTimeInterval.
 */
package com.valnonix.slim.common.helpers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.UserProfile;

import java.io.IOException;

/**
 * This is the helper to deserialize json string to profile. Profile models includes {@link
 * com.valnonix.slim.common.models.im.UserProfile} and {@link com.valnonix.slim.common.models.im
 * .GroupProfile}.
 *
 */
public class ProfileDeserializer extends JsonDeserializer<ConversationProfile> {

    @Override
    public ConversationProfile deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
        ConversationProfile profile;
        JsonNode node = parser.getCodec().readTree(parser);

        // Easy way to resolve polymorphism but need to know the property that is unique to certain
        // class.
        if (node.hasNonNull("user_id")) {
            UserProfile userProfile = new UserProfile();
            userProfile.id = node.get("user_id").asLong();
            // asText("") turns a JSON null into an empty string, but the key itself must exist:
            // get returns null for a missing nickname, email, avatar or other field and the call
            // throws.
            userProfile.name = node.get("nickname").asText("");
            userProfile.email = node.get("email").asText("");
            userProfile.avatar = node.get("avatar").asText("");
            userProfile.phoneNumber = node.get("phone_number").asText("");
            userProfile.firstName = node.get("first_name").asText("");
            userProfile.lastName = node.get("last_name").asText("");
            userProfile.jobRole = node.get("job_role").asText("");
            profile = userProfile;
        } else {
            // Any object without a usable user_id is treated as a group, so group_id, name,
            // team_id, group_type, desc and creator become required keys here.
            GroupProfile groupProfile = new GroupProfile();
            groupProfile.id = node.get("group_id").asLong();
            groupProfile.name = node.get("name").asText("");
            // asInt gives 0 when team_id holds a value that can't be converted to an int.
            groupProfile.teamId = node.get("team_id").asInt();
            groupProfile.type = node.get("group_type").asText("");
            groupProfile.description = node.get("desc").asText("");

            // Optional group fields keep their defaults when they are absent or null.
            if (node.hasNonNull("created")) {
                groupProfile.createdTime =
                        ApiTransformer.convertTimeInterval(node.get("created").asLong());
            }

            if (node.hasNonNull("is_member")) {
                groupProfile.isJoined = node.get("is_member").asBoolean();
            }

            if (node.hasNonNull("n_members")) {
                groupProfile.memberCount = node.get("n_members").asInt();
            }

            groupProfile.creatorId = node.get("creator").asLong();
            profile = groupProfile;
        }

        // These keys are applied after the branch, so both profile types share the same handling.
        if (node.hasNonNull("sort_key")) {
            profile.sortKey = node.get("sort_key").asText();
        }

        if (node.hasNonNull("updated")) {
            profile.updatedTime = ApiTransformer.convertTimeInterval(node.get("updated").asLong());
        }

        if (node.hasNonNull("starred")) {
            profile.isStarred = node.get("starred").asBoolean();
        }

        return profile;
    }
}
