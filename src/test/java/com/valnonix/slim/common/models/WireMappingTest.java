/*
 * Reads sample server JSON into pinned items and messages with the ObjectMapper from ImCore, and
 * writes a pinned item back, checking field names and type mapping. message builds one message
 * object around a given type, status and raw content, so each test varies only those.
 */
package com.valnonix.slim.common.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.common.models.message.TextMessage;
import com.valnonix.slim.im.core.di.ImCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Target and message types read from and written to the server's JSON through the app's own ObjectMapper.
 */
@RunWith(RobolectricTestRunner.class)
public class WireMappingTest {
    /**
     * Taken from the app's own graph, so the test covers whatever configuration the app gives its
     * mapper.
     */
    private final ObjectMapper mapper = ImCore.Initializer.get().objectMapper();

    /**
     * content is inserted raw, so callers pass JSON text: "\"hi\"" yields a string value.
     */
    private static String message(String type, String status, String content) {
        return "{\"msg_id\":5,\"status\":\"" + status + "\",\"target\":9,\"target_type\":\"group\",\"created\":1500,"
                + "\"msg_type\":\"" + type + "\",\"sender\":7,\"starred\":true,\"content\":" + content + "}";
    }

    @Test
    public void pinnedItemsReadTheirTargetTypesAndLastMessage() throws Exception {
        List<PinableItem> items = mapper.readValue("[{\"target\":7,\"target_type\":\"user\"},"
                        + "{\"target\":9,\"target_type\":\"group\",\"message\":" + message("msg_text", "normal", "\"hi\"") + "},"
                        + "{\"target\":3,\"target_type\":\"robot\"}]",
                mapper.getTypeFactory().constructCollectionType(List.class, PinableItem.class));

        // "user" and "group" map to their enum values, while the unfamiliar "robot" in the third
        // item maps to Unknown instead of failing the read.
        assertEquals(PinableTargetType.User, items.get(0).getTargetType());
        assertNull(items.get(0).getLastMessage());
        assertEquals(PinableTargetType.Group, items.get(1).getTargetType());
        TextMessage last = (TextMessage) items.get(1).getLastMessage();
        assertEquals("hi", last.content());
        // The wire value created 1500 is read as 1500000, scaled by 1000.
        assertEquals(1500000L, (long) last.createdTime);
        assertTrue(last.isStarred);
        assertEquals(PinableTargetType.Unknown, items.get(2).getTargetType());
    }

    @Test
    public void pinnedItemIsWrittenAsTargetAndWireType() throws Exception {
        // The written form carries only target and target_type, in that order.
        assertEquals("{\"target\":7,\"target_type\":\"user\"}",
                mapper.writeValueAsString(new PinableItem(7, PinableTargetType.User)));
    }

    @Test
    public void fileMessageReadsMetadataFromTextualContent() throws Exception {
        // Here content is a JSON string holding escaped JSON; FileMessage parses that inner text
        // into its metadata fields.
        FileMessage file = (FileMessage) mapper.readValue(message("msg_file", "normal",
                "\"{\\\"uuid\\\":\\\"u1\\\",\\\"filename\\\":\\\"a.png\\\",\\\"filetype\\\":\\\"image/png\\\",\\\"filesize\\\":12}\""),
                Message.class);

        assertEquals("u1", file.metadata.uuid);
        assertEquals("a.png", file.metadata.fileName);
        assertEquals("image/png", file.metadata.mimeType);
        assertEquals(12, file.metadata.fileSize);
    }

    @Test
    public void deletedMessageKeepsNoContent() throws Exception {
        TextMessage deleted = (TextMessage) mapper.readValue(message("msg_text", "deleted", "\"gone\""), Message.class);

        assertTrue(deleted.isDeleted());
        // With status deleted, the content "gone" is dropped and the field stays null.
        assertNull(deleted.content);
    }
}
