/*
 * Checks that chats are subscribed and transcripts fetched over the push channel, and that a
 * transcript fetched over HTTP ends up in the same device rows. setUp puts one operator message in
 * a server conversation owned by another visitor id. It then saves the matching chat on the device
 * and waits until ConnectionManager reports CONNECTED. shownMessages reads back the texts the chat
 * screen would list.
 */
package chat.api;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.zoho.livechat.android.provider.ChatDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.articles.ChatUtils;
import app.articles.VisitorTranscriptTask;
import chatserver.ChatServer;
import models.Chat;
import testsupport.ChatTestSetup;

@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {

    private ChatServer server;
    /**
     * The device copy of conv-1, whose ids feed each request.
     */
    private Chat chat;

    @Before
    public void setUp() throws Exception {
        server = ChatTestSetup.start();
        server.addDepartment("d1", "Sales", "available", 5);
        // The visitor's own channel would also push the message; here only the fetches bring it.
        server.addConversation("conv-1", "chat-1", "vc-1", "another-visitor", "d1", ChatServer.STATUS_OPEN);
        server.addMessage("conv-1", "op-1", "Olivia", "Hello, how can I help?", 1000L);
        // Status 2 is the value ChatTestSetup.openChat waits for once an operator has taken a
        // chat.
        chat = new Chat("conv-1", "chat-1", "vc-1", 1000L, 2);
        ChatDatabase.INSTANCE.saveChat(RuntimeEnvironment.getApplication().getContentResolver(), chat);
        // The connection comes up asynchronously, hence the wait before any request is sent.
        ConnectionManager.connect(null);
        ChatTestSetup.waitFor(() -> ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void subscribesToChatsOverThePushChannel() {
        new ChatSubscriptionRequest().subscribeChats("chat-1,chat-2");
        // The subscriptions are compared as an ordered list, so "chat-1,chat-2" must arrive split
        // into two ids in that order.
        ChatTestSetup.waitFor(() -> server.getSubscriptions().equals(Arrays.asList("chat-1", "chat-2")));
    }

    @Test
    public void storesTheTranscriptFetchedOverThePushChannel() {
        new TranscriptRequest(chat.getConversationId(), chat.getChatId(), chat.getVisitorId(), ChatUtils.getUvid(), 0L).fetchTranscript();
        // The transcript arrives asynchronously over the channel, so the stored rows are polled.
        ChatTestSetup.waitFor(() -> shownMessages().equals(Arrays.asList("Hello, how can I help?")));
    }

    @Test
    public void storesTheTranscriptFetchedOverHttp() {
        // run() stores the rows before it returns, so this check needs no wait.
        new VisitorTranscriptTask(chat.getConversationId(), chat.getChatId(), chat.getVisitorId(), null, 0L, true, null).run();
        assertEquals(Arrays.asList("Hello, how can I help?"), shownMessages());
    }

    /** The texts of the messages the chat screen would show for the chat. */
    private List<String> shownMessages() {
        List<String> texts = new ArrayList<>();
        Cursor cursor = ChatUtils.getMessagesCursor(chat.getChatId(), chat.getConversationId());
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws if the cursor has no MSG column.
            texts.add(cursor.getString(cursor.getColumnIndexOrThrow("MSG")));
        }
        cursor.close();
        return texts;
    }
}
