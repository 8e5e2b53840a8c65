/*
 * Sends text both ways between the app's conversation in the team's premier group and the raw
 * second client, then checks that the stored history holds both messages. The outgoing message is
 * matched on the second client by message id, the incoming one by content and sender.
 */
package com.valnonix.slim.im.core;

import static com.valnonix.slim.im.core.ImTestSupport.TIMEOUT;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.valnonix.slim.common.models.message.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A text message sent in the team's group reaches the second user, and the second user's reply
 * reaches the app's conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {

    @Test
    public void textMessagesGoBothWays() throws Exception {
        ImTestSupport.TeamOfTwo team = ImTestSupport.teamOfTwo();
        Conversation conversation = team.session.conversationManager()
                .getConversation(team.premier.id, team.premier.getTargetType()).toBlocking().single();
        BlockingQueue<Message> sent = new LinkedBlockingQueue<>();
        conversation.registerSendMessageListener(sent::add);

        // The trailing space is sent while the check below expects "hello bob" without it.
        conversation.sendTextMessage("hello bob ");
        Message mine = sent.poll(TIMEOUT, TimeUnit.SECONDS);
        assertEquals(Message.SendStatus.SendOut, mine.sendStatus);
        JsonNode received;
        // evt_create_msg events of other message types are skipped until a msg_text arrives.
        do {
            received = team.second.event("evt_create_msg");
        } while (!"msg_text".equals(received.path("message").path("msg_type").asText()));
        assertEquals("hello bob", received.path("message").path("content").asText());
        // The id the app's message carries at SendOut must equal the server's msg_id for it.
        assertEquals((long) mine.id, received.path("msg_id").asLong());

        // Set up before the reply is sent, so the arrival cannot be missed.
        Future<Message> arrived = conversation.messageArrive().filter(m -> "hi ann".equals(m.content()))
                .first().toBlocking().toFuture();
        JsonNode reply = team.second.request(25, team.session.getProfile().id, "send_message", "client_msg_id", 7,
                "result", "ok", "message", ImmutableMap.of("msg_type", "msg_text", "target", team.premier.id,
                        "target_type", "group", "content", "hi ann"));
        assertEquals(0, reply.path("result").asInt());
        assertEquals(team.secondId, (long) arrived.get(TIMEOUT, TimeUnit.SECONDS).sender);
        // History must now hold exactly two messages, the sent one and the received one.
        assertEquals(2, conversation.getHistoryMessages(0, 2).toBlocking().single().messages().size());
    }
}
