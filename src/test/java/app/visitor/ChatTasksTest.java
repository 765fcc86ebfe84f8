/*
 * Runs each visitor-side chat task against the local test server and checks both sides: what the
 * server records for conversation conv-1, and the chat and message rows the device database keeps.
 * Each test seeds a matching server conversation and device chat through chat(), sometimes adds a
 * NOTSENT visitor message through visitorMessage(), runs one task, then asserts. Tasks started
 * with run() are checked as soon as it returns. Those started with execute() or send() finish on
 * another thread, so their tests poll with ChatTestSetup.waitFor.
 */
package app.visitor;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract.MessageStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.articles.ChatUtils;
import chatserver.ChatServer;
import errors.ConversationId;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import tasks.TranslationTask;
import testsupport.ChatTestSetup;
import ui.UiUtils;

/** Each chat task against the server replacement: what the server records and what the chat keeps. */
@RunWith(RobolectricTestRunner.class)
public class ChatTasksTest {

    /**
     * Created fresh in setUp and stopped in tearDown, so no conversation carries over between
     * tests.
     */
    private ChatServer server;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        // start() also initialises the SDK and waits until the server's chat settings arrive, so
        // every task runs against a configured SDK.
        server = ChatTestSetup.start();
        server.addDepartment("d1", "Sales", "available", 5);
        // d2 is offline, which the transfer test relies on to get the no-online-user error.
        server.addDepartment("d2", "Support", "offline", 5);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A conversation on the server and its chat on the device, both in the given state. */
    private Chat chat(int status) {
        // Registered under ChatUtils.getVisitorId(), the same id the seeded visitor messages
        // carry, in department d1.
        server.addConversation("conv-1", "chat-1", "vc-1", ChatUtils.getVisitorId(), "d1", status);
        Chat chat = new Chat("conv-1", "chat-1", "vc-1", 1000L, status);
        // Also stored on the device, since the assertions read the chat back through
        // ChatUtils.getChat.
        ChatDatabase.INSTANCE.saveChat(resolver, chat);
        return chat;
    }

    private ChatMessage visitorMessage(String id, String text) {
        // Type 1, timed 2000, status NOTSENT, so a test can see a task move it to SENT.
        ChatMessage message = new ChatMessageBuilder("conv-1", "chat-1", 1, ChatUtils.getVisitorId(), 2000L, 2000L, MessageStatus.NOTSENT.getValue())
                .setMessage(text).setMessageId(id).build();
        ChatDatabase.INSTANCE.insertMessage(resolver, message);
        return message;
    }

    private Map<String, Object> conversation() {
        return server.getConversation("conv-1");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lastServerMessage() {
        // Expects at least one message; on an empty list get(-1) throws.
        List<Map<String, Object>> messages = (List<Map<String, Object>>) conversation().get("messages");
        return messages.get(messages.size() - 1);
    }

    @Test
    public void cardTaskSendsTheCardAnswerAndMarksItSent() {
        Chat chat = chat(ChatServer.STATUS_OPEN);
        ChatMessage message = visitorMessage("m1", "Yes please");
        Hashtable<String, Object> card = new Hashtable<>();
        card.put("type", "happiness-rating");
        card.put("value", "3");
        new ChatCardTask(chat.getChatId(), message, card, chat.getVisitorId()).run();

        assertEquals(MessageStatus.SENT.getValue(), ChatUtils.getMessageById("m1").getStatus());
        // The server keeps the answer text under msg and the device's own message id under
        // client_message_id.
        assertEquals("Yes please", lastServerMessage().get("msg"));
        assertEquals("m1", lastServerMessage().get("client_message_id"));
        // The device chat's last-message preview also takes the sent text.
        assertEquals("Yes please", ChatUtils.getChat("chat-1").getLastMessage());
    }

    @Test
    public void sendTaskHandsTheConversationToItsAttender() {
        chat(ChatServer.STATUS_OPEN);
        // Handing the conversation to op-7 leaves the device chat WAITING with op-7 as attender.
        new ChatSendTask(ChatUtils.getVisitorId(), "channel-1", "op-7", "conv-1").run();

        assertEquals("op-7", conversation().get("attender_id"));
        assertEquals(ChatServer.STATUS_WAITING, ChatUtils.getChat("chat-1").getStatus());
        assertEquals("op-7", ChatUtils.getChat("chat-1").getAttenderId());
    }

    @Test
    public void transferToAnOfflineDepartmentReportsItsErrorCode() {
        Chat chat = chat(ChatServer.STATUS_OPEN);
        final int[] code = {0};
        // The callback writes into a one-element array because a lambda can only capture
        // effectively final locals; the value stays 0 if the callback never runs.
        new ChatTransferTask(chat.getVisitorId(), "d2", chat.getChatId(), (message, errorCode) -> code[0] = errorCode).run();

        assertEquals(ConversationId.NO_ONLINE_USER_IN_DEPARTMENT.code, code[0]);
        // A refused transfer leaves the device chat's status OPEN.
        assertEquals(ChatServer.STATUS_OPEN, ChatUtils.getChat("chat-1").getStatus());
    }

    @Test
    public void actionTaskReopensAnEndedChatWithTheMessage() {
        Chat chat = chat(ChatServer.STATUS_ENDED);
        visitorMessage("m5", "I am back");
        final int[] calls = {0};
        // The same array counts failure callbacks, and the last assertion expects none.
        new ActionSendTask("I am back", chat.getVisitorId(), "m5", chat.getChatId(), chat.getConversationId(), (id, code) -> calls[0]++).run();

        // Sending on an ENDED chat moves it back to WAITING on both server and device.
        assertEquals(ChatServer.STATUS_WAITING, conversation().get("status"));
        assertEquals("I am back", lastServerMessage().get("msg"));
        assertEquals(MessageStatus.SENT.getValue(), ChatUtils.getMessageById("m5").getStatus());
        assertEquals(ChatServer.STATUS_WAITING, ChatUtils.getChat("chat-1").getStatus());
        assertEquals(0, calls[0]);
    }

    @Test
    public void emailTaskHasTheTranscriptMailedToTheAddresses() {
        Chat chat = chat(ChatServer.STATUS_ENDED);
        final int[] calls = {0};
        // The second address has a leading space, and the assertion expects the server to receive
        // it trimmed.
        new EmailSendTask(chat.getChatId(), chat.getVisitorId(), new ArrayList<>(Arrays.asList("ann@example.com", " bob@example.com")), (id, code) -> calls[0]++).run();

        assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), conversation().get("transcript_emails"));
        assertEquals(0, calls[0]);
    }

    @Test
    public void proactiveQuestionIsStoredInTheChat() {
        Chat chat = chat(7);
        // The task fetches this question for channel-1, and its time 5000 ends up in preferences
        // as the string "5000".
        server.setProactiveQuestion("channel-1", "Need a hand?", "op-1", 5000L);
        new ProactiveQuestionTask("channel-1", "", chat.getChatId(), chat.getConversationId()).run();

        ChatMessage question = ChatUtils.getLastMessage("chat-1");
        assertEquals("Need a hand?", question.getMessage());
        assertEquals("op-1", question.getSender());
        assertEquals("5000", UiUtils.getPreferences().getString("proactive_question_time", null));
    }

    @Test
    public void deleteTaskEndsTheChat() {
        Chat chat = chat(ChatServer.STATUS_OPEN);
        // execute() works in the background, so the status is polled rather than read at once.
        new DeleteTask().execute(chat.getVisitorId());

        ChatTestSetup.waitFor(() -> ChatUtils.getChat("chat-1").getStatus() == ChatServer.STATUS_ENDED);
        assertEquals(ChatServer.STATUS_ENDED, conversation().get("status"));
    }

    @Test
    public void syncAfterTheWaitRanOutMarksAWaitingChatMissed() {
        Chat chat = chat(ChatServer.STATUS_WAITING);
        // Run with true, the sync turns a WAITING chat into MISSED on both server and device.
        new SyncTask(chat.getVisitorId(), true).execute();

        ChatTestSetup.waitFor(() -> ChatUtils.getChat("chat-1").getStatus() == ChatServer.STATUS_MISSED);
        assertEquals(ChatServer.STATUS_MISSED, conversation().get("status"));
    }

    @Test
    public void draftSenderHandsTheTypedTextToTheServer() {
        Chat chat = chat(ChatServer.STATUS_OPEN);
        new DraftSender(chat.getVisitorId(), "Where is my ord", ChatUtils.getVisitorId(), chat.getChatId()).send();

        // The server must hold the partial text exactly as it was passed.
        ChatTestSetup.waitFor(() -> "Where is my ord".equals(conversation().get("draft")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void translationTaskRecordsTheVisitorsAnswer() {
        Chat chat = chat(ChatServer.STATUS_OPEN);
        // Language fr and acceptance true land in the server's translation map under lang and
        // accepted.
        new TranslationTask(chat.getVisitorId(), "fr", true).execute();

        // Polled until the map appears, since execute() answers on another thread.
        ChatTestSetup.waitFor(() -> conversation().get("translation") != null);
        Map<String, Object> translation = (Map<String, Object>) conversation().get("translation");
        assertEquals("fr", translation.get("lang"));
        assertEquals(true, translation.get("accepted"));
    }
}
