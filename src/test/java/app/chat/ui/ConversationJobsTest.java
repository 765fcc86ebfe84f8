/*
 * Runs conversation flows through ChatActivity the way a user would: typing, tapping send,
 * answering dialogs and tapping choices inside message rows. Each test then checks what the local
 * chat server recorded and what the message list draws. open, leave and settle handle the screen's
 * lifecycle and give the SDK's background threads time. row and collect flatten a message row into
 * its visible texts joined by '|', and holder also binds rows that are off screen. Some tests hold
 * the server's monitor with synchronized to block a request mid-flight. startForm, field and
 * awaitBotRows build a bot form and step through it.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ChatTestSetup.find;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.provider.DbContract;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.articles.ArticleCache;
import app.articles.ChatUtils;
import app.chat.audio.FileMessageHolder;
import app.chat.audio.OptionsCardHolder;
import app.chat.audio.RatingFieldHolder;
import app.visitor.VisitorConfigTask;
import chat.api.ConnectionManager;
import chatserver.ChatServer;
import models.Chat;
import sdk.R;
import sdk.ViewIds;
import testsupport.ChatTestSetup;

/**
 * Conversation jobs of the chat screen (2, 3, 5, 17, 18), each driven like a user in ChatActivity
 * against the server replacement: what the server recorded and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    private ChatServer server;
    private ChatActivity activity;
    /**
     * Starts as null; leave checks for that, so tearDown also works when a test never opened a
     * screen.
     */
    private ActivityController<ChatActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = ChatTestSetup.start();
    }

    @After
    public void tearDown() {
        // A screen left open would hear the next test's chats, whose server ids repeat.
        leave();
        server.stop();
        // The SDK keeps the visitor form in memory; the next test starts without one.
        ArticleCache.saveFormEmpty(true);
    }

    /** Opens the chat screen, leaving the one open before. */
    private void open(Intent intent) {
        leave();
        // leave runs first so that at most one ChatActivity is alive when the new one is built.
        screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        activity = screen.get();
        settle();
    }

    private void leave() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /** Runs the main thread's work for a while, giving the SDK's threads and the server time to answer. */
    private static void settle() {
        // 25 rounds of idling the main looper, each followed by a 20 ms sleep, give about half a
        // second of real time; results posted by background threads during a sleep are run by the
        // next idle. An interrupt is turned into a test failure.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private EditText input() {
        return activity.findViewById(R.id.message_input);
    }

    /** Types into the input; the send button is armed by the text watcher's background refresh. */
    private void type(String text) {
        input().setText(text);
        // Without this settle the send button may not be armed yet, and the following tap would do
        // nothing.
        settle();
    }

    private void tapSend() {
        // performClick runs the send handler on the test thread; settle then lets the queued
        // network work and list updates finish.
        activity.findViewById(R.id.send_button).performClick();
        settle();
    }

    private static AlertDialog dialog() {
        // The latest dialog shown anywhere in the test; callers rely on it being an AlertDialog,
        // or the cast throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The texts of the message row at adapter position (0 = newest, at the bottom). */
    private String row(int position) {
        RecyclerView list = activity.findViewById(R.id.message_list);
        // Only rows the RecyclerView has laid out have a holder; any other position gives an empty
        // string, so waitFor conditions built on row keep polling instead of failing.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        StringBuilder text = new StringBuilder();
        if (holder != null) {
            collect(holder.itemView, text);
        }
        return text.toString();
    }

    /**
     * Skips hidden subtrees and empty TextViews and appends each text followed by '|'. Example: a
     * row showing "Do you ship abroad?" and then "Sending..." gives "Do you ship
     * abroad?|Sending...|", which is why tests use startsWith with a trailing '|'.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> messages(Map<String, Object> conversation) {
        // The server keeps each conversation's messages as a list of maps in send order; the
        // unchecked cast trusts that shape.
        return (List<Map<String, Object>>) conversation.get("messages");
    }

    /**
     * Waits until the server holds this many form answers, then until the bot's rows
     * (PendingMessageTask, on the SDK's executor, which also arms the send button) are written.
     */
    private void awaitBotRows(int answers) {
        // With answers == 0 the wait passes at once, so only the executor drain and settle run.
        // Otherwise the visitor must exist on the server and its form_answers list must reach
        // exactly this size.
        ChatTestSetup.waitFor(() -> answers == 0 || server.getVisitor(ChatUtils.getVisitorId()) != null
                && ((List<?>) server.getVisitor(ChatUtils.getVisitorId()).get("form_answers")).size() == answers);
        try {
            // An empty task is submitted and awaited for up to 20 seconds, so work queued on the
            // SDK executor before it has been picked up; a timeout or failure becomes an
            // AssertionError.
            ConnectionManager.getInstance().getExecutor().submit(() -> { }).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /**
     * Builds one form field: message is the question and input.field.type the kind of answer. A
     * non-null pattern adds input.meta_data.option with the pattern and the error text shown when
     * an answer does not match; in job5 the e-mail pattern refuses "rita@".
     */
    private static Map<String, Object> field(String question, String type, String pattern, String error) {
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("field", Collections.singletonMap("type", type));
        if (pattern != null) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("pattern", pattern);
            option.put("error_message", error);
            input.put("meta_data", Collections.singletonMap("option", option));
        }
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("message", question);
        field.put("input", input);
        return field;
    }

    /** An open conversation (status 2) started by typing the question and answered by an operator, shown in the chat screen; gives its id. */
    private String openConversation(String question) {
        // openChat opens its own screen, so the current one is left first; the new screen becomes
        // this test's screen, and tearDown closes it.
        leave();
        ChatTestSetup.OpenChat chat = ChatTestSetup.openChat(server, question);
        screen = chat.screen;
        activity = screen.get();
        server.addMessage(chat.conversationId, "op1", "Ann", "Hello, how can I help?", System.currentTimeMillis());
        // Waits until the operator greeting is the newest row, so the conversation holds the
        // question and the greeting before the test goes on.
        ChatTestSetup.waitFor(() -> row(0).contains("Hello, how can I help?"));
        return chat.conversationId;
    }

    @Test
    public void job2_firstMessagePicksDepartmentAsksConsentAndStartsTheConversation() {
        server.addDepartment("d1", "Sales", "available", 0);
        server.addDepartment("d2", "Support", "available", 0);
        // With consent required, sending goes through a consent dialog after the department pick.
        ChatTestSetup.serverSettings(server, "consent_required", true);
        open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        ChatTestSetup.waitFor(ChatUtils::isDepartmentsLoaded);

        type("Do you ship abroad?");
        tapSend();
        // Two available departments make the first send open a picker; clicking position 1 picks
        // the second one, d2, which the server later records as department_id.
        ListView departments = find(dialog().getWindow().getDecorView(), ListView.class);
        assertEquals(2, departments.getCount());
        departments.performItemClick(departments.getChildAt(1), 1, 1);
        settle();

        // Declining keeps the text in the input and sends nothing.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("Do you ship abroad?", input().getText().toString());
        assertNull(server.getVisitor(ChatUtils.getVisitorId()));

        // After the decline, the second tap reaches a dialog that is accepted with its positive
        // button; the department recorded below is still d2, the one picked before.
        tapSend();
        // Until the server answers, the new conversation is stored under chat id temp_chid; its
        // conversation id is read now so it can be looked up on the server later.
        String conversationId = ChatUtils.getChat("temp_chid").getConversationId();
        synchronized (server) {
            // The server is held: the add-visit request waits while the row shows as not sent.
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // One idle pass draws the cleared input and the pending row while the request is still
            // blocked by the held monitor.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", input().getText().toString());
            assertTrue(row(0), row(0).startsWith("Do you ship abroad?|") && row(0).contains("Sending..."));
        }
        // Once the monitor is released the request goes through, the conversation appears on the
        // server and the row turns to "Sent".
        ChatTestSetup.waitFor(() -> server.getConversation(conversationId) != null && row(0).contains("Sent"));

        Map<String, Object> conversation = server.getConversation(conversationId);
        assertEquals("d2", conversation.get("department_id"));
        assertEquals(ChatServer.STATUS_WAITING, conversation.get("status"));
        assertEquals("Do you ship abroad?", messages(conversation).get(0).get("msg"));
        assertEquals(ChatUtils.getVisitorId(), messages(conversation).get(0).get("sender"));
        // The chat found by conversation id carries the chat_id the server assigned, no longer
        // temp_chid.
        assertEquals(conversation.get("chat_id"), ChatUtils.getChatByConversationId(conversationId).getChatId());
    }

    /** The row the list draws at adapter position (0 = newest), bound by its adapter when it is off screen. */
    private RecyclerView.ViewHolder holder(int position) {
        RecyclerView list = activity.findViewById(R.id.message_list);
        // An off-screen position gets a fresh holder from the adapter, bound directly; that holder
        // is never attached to the list and is only read for its class and texts.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
            list.getAdapter().bindViewHolder(holder, position);
        }
        return holder;
    }

    @Test
    public void job24_messagesTheServerHoldsShowInTheirOwnRowsWhenTheChatIsOpenedAgain() {
        server.addDepartment("d1", "Sales", "available", 0);
        open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        ChatTestSetup.waitFor(ChatUtils::isDepartmentsLoaded);
        type("Can I pay by card?");
        String conversationId;
        // Holding the server while sending keeps the add-visit from completing, so temp_chid still
        // names the chat when its conversation id is read.
        synchronized (server) {
            tapSend();
            conversationId = ChatUtils.getChat("temp_chid").getConversationId();
        }
        ChatTestSetup.waitFor(() -> server.getConversation(conversationId) != null && row(0).contains("Sent"));
        // The four server messages are one second apart, so their order in the list is fixed and
        // the file message is the newest, at position 0.
        long now = System.currentTimeMillis();
        server.addMessage(conversationId, "op1", "Ann", "Yes, any card.", now + 1000);
        server.addMessage(conversationId, "b$bot", "Bot", "Which card?", now + 2000, 9, Map.of("input", Map.of("options", Arrays.asList("Visa", "Amex"))), null);
        server.addMessage(conversationId, "b$bot", "Bot", "Rate us", now + 3000, 15, Map.of("input", Map.of("max_rating", 5)), null);
        server.addFile(conversationId, "files/f1/fees.pdf", "fees.pdf", new byte[] {1, 2, 3});
        server.addMessage(conversationId, "op1", "Ann", "fees.pdf", now + 4000, 4, null, Map.of("fname", "fees.pdf", "type", "application/pdf", "size", 3, "url", "files/f1/fees.pdf"));

        String chatId = ChatUtils.getChatByConversationId(conversationId).getChatId();
        open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", chatId).putExtra("convID", conversationId));
        // Five rows: the visitor's question plus the four messages added on the server.
        ChatTestSetup.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter().getItemCount() == 5);
        assertTrue(holder(0) instanceof FileMessageHolder);
        assertTrue(holder(1) instanceof RatingFieldHolder);
        assertTrue(holder(2) instanceof OptionsCardHolder);
        StringBuilder card = new StringBuilder();
        collect(holder(2).itemView, card);
        assertTrue(card.toString(), card.toString().contains("|Which card?|"));
        StringBuilder reply = new StringBuilder();
        collect(holder(3).itemView, reply);
        // The operator's text row must show its text but no "Sent" label.
        assertTrue(reply.toString(), reply.toString().contains("Yes, any card.") && !reply.toString().contains("Sent"));
        // Position 4 is the oldest row, the visitor's question, and is expected with view type
        // 201; the item view's description is the failure message.
        assertTrue(holder(4).itemView.toString(), ((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter().getItemViewType(4) == 201);
    }

    @Test
    public void job3_textInAnOpenConversationReachesTheServerAndTheListShowsItsMessages() {
        String conversationId = openConversation("Is the shop open on Sunday?");
        // The send happens only after the SDK reports a connected state.
        ChatTestSetup.waitFor(() -> ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED);
        type("Sunday at 10?");
        tapSend();
        // Three server messages: the question, the operator greeting and this reply, which is the
        // third, at index 2.
        ChatTestSetup.waitFor(() -> messages(server.getConversation(conversationId)).size() == 3 && row(0).contains("Sent"));

        assertEquals("Sunday at 10?", messages(server.getConversation(conversationId)).get(2).get("msg"));
        assertTrue(row(0), row(0).startsWith("Sunday at 10?|"));
        assertTrue(row(1), row(1).contains("Hello, how can I help?"));
        assertTrue(row(2), row(2).contains("Is the shop open on Sunday?"));
        assertEquals("", input().getText().toString());
    }

    @Test
    public void job17_theDraftReachesTheServerWhileTyping() {
        server.addDepartment("d1", "Sales", "available", 0);
        open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        ChatTestSetup.waitFor(ChatUtils::isDepartmentsLoaded);
        type("Do you deliver?");
        tapSend();
        ChatTestSetup.waitFor(() -> row(0).contains("Sent"));
        // The chat's conversation id is read straight from the chats table through the content
        // provider, taking its first row.
        Cursor chats = RuntimeEnvironment.getApplication().getContentResolver().query(DbContract.ChatsTable.CONTENT_URI, null, null, null, null);
        chats.moveToFirst();
        String conversationId = new Chat(chats).getConversationId();
        chats.close();

        // An operator takes the chat: it opens under the operator's name.
        server.acceptChat(conversationId, "op1", "Ann");
        ChatTestSetup.waitFor(() -> "Ann".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        assertEquals(2, ChatUtils.getChatByConversationId(conversationId).getStatus());
        // The first keystroke sends the draft at once, later changes go out every 3 s.
        type("I'd like");
        ChatTestSetup.waitFor(() -> "I'd like".equals(server.getConversation(conversationId).get("draft")));

        type("I'd like to order");
        // idleFor moves the main looper's clock forward three seconds, so the delayed draft update
        // runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ChatTestSetup.waitFor(() -> "I'd like to order".equals(server.getConversation(conversationId).get("draft")));
        // Drafts add no messages: the conversation still holds only the question.
        assertEquals(1, messages(server.getConversation(conversationId)).size());
    }

    @Test
    public void job18_theProactiveQuestionShowsAsTheOperatorsAndEachReplyReachesTheServer() {
        server.addDepartment("d1", "Sales", "available", 0);
        open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        // Both conditions are awaited before the server starts the chat with this visitor.
        ChatTestSetup.waitFor(() -> ChatUtils.isDepartmentsLoaded() && ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED);
        // An operator opens a chat with the visitor, who has the chat screen open.
        String chatId = server.startProactiveChat(ChatUtils.getVisitorId(), "op1", "Ann", "Need help choosing a plan?");
        ChatTestSetup.waitFor(() -> row(0).startsWith("Need help choosing a plan?"));
        assertEquals(7, ChatUtils.getChat(chatId).getStatus());
        // The question is the operator's (drawn on the operator's side: 1xx), under the operator's name.
        assertEquals(102, ((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter().getItemViewType(0));
        assertEquals("Ann", String.valueOf(activity.getSupportActionBar().getTitle()));

        type("Yes, the family plan");
        tapSend();
        // The counts go 1, then 2: the proactive question is not among the conversation's messages
        // on the server, as index 0 holding the first reply shows.
        ChatTestSetup.waitFor(() -> messages(server.getConversation(chatId)).size() == 1 && row(0).contains("Sent"));
        type("For four people");
        tapSend();
        ChatTestSetup.waitFor(() -> messages(server.getConversation(chatId)).size() == 2 && row(0).contains("Sent"));
        assertEquals("Yes, the family plan", messages(server.getConversation(chatId)).get(0).get("msg"));
        assertEquals("For four people", messages(server.getConversation(chatId)).get(1).get("msg"));
        assertTrue(row(0), row(0).startsWith("For four people|"));
        // Row 1 is the first reply, so the question sits at row 2.
        assertTrue(row(2), row(2).startsWith("Need help choosing a plan?"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job5_theBotFormAsksNameEmailPhoneAndTeamThenStartsTheConversationWithThem() throws Exception {
        // The team step offers options only (no field to fill); the visitor types one.
        Map<String, Object> team = new LinkedHashMap<>();
        team.put("message", "Which team?");
        team.put("input", Collections.singletonMap("options", Arrays.asList("Sales", "Support")));
        // Four fields in order; only the e-mail field has a pattern.
        startForm(field("Your name?", "visitor_name", null, null),
                field("Your e-mail?", "visitor_email", "[^@ ]+@[^@ ]+[.][a-z]+", "Please enter a valid e-mail"),
                field("Your phone number?", "visitor_phone", null, null), team);
        // The form is still running, so the chat is still under temp_chid.
        String conversationId = ChatUtils.getChat("temp_chid").getConversationId();

        type("Rita Gomez");
        tapSend();
        // One stored answer, the name, brings up the next question.
        awaitBotRows(1);
        assertTrue(row(0), row(0).startsWith("Your e-mail?"));
        // The visitor's answer is drawn on the visitor's side.
        assertTrue(((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter().getItemViewType(1) > 200);

        // An answer the field's pattern refuses stays in the input and is not sent.
        type("rita@");
        tapSend();
        // The refused answer shows the field's error text in a toast.
        assertEquals("Please enter a valid e-mail", ShadowToast.getTextOfLatestToast());
        assertEquals("rita@", input().getText().toString());

        type("rita@example.com");
        tapSend();
        awaitBotRows(2);
        type("555 0100");
        tapSend();
        awaitBotRows(3);
        assertTrue(row(0), row(0).startsWith("Which team?"));
        type("Support");
        tapSend();
        ChatTestSetup.waitFor(() -> server.getConversation(conversationId) != null);
        Map<String, Object> visitor = server.getVisitor(ChatUtils.getVisitorId());
        // The server keeps the answers in the order the fields were asked.
        assertEquals(Arrays.asList("Rita Gomez", "rita@example.com", "555 0100", "Support"), visitor.get("form_answers"));
        // The add-visit carries what the visitor typed.
        assertEquals("Rita Gomez", visitor.get("name"));
        assertEquals("rita@example.com", visitor.get("email"));
        assertEquals("555 0100", visitor.get("phone"));
        // The question is the first text typed in startForm.
        assertEquals("I need a quote", server.getConversation(conversationId).get("question"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job5_tappedSuggestionsAnswerTheFormAndPickTheTeam() throws Exception {
        Map<String, Object> heard = field("How did you hear of us?", "campaign", null, null);
        ((Map<String, Object>) heard.get("input")).put("suggestions", Arrays.asList("Search", "A friend"));
        // An input card with suggestions: the rows offer the departments as choices.
        Map<String, Object> team = field("Which team?", "department", null, null);
        ((Map<String, Object>) team.get("input")).put("input_card", true);
        ((Map<String, Object>) team.get("input")).put("suggestions", Arrays.asList("Sales", "Support"));
        startForm(heard, team);
        String conversationId = ChatUtils.getChat("temp_chid").getConversationId();

        // Tapping the suggestion answers the field without typing.
        tapText("A friend");
        awaitBotRows(1);
        assertEquals(Arrays.asList("A friend"), server.getVisitor(ChatUtils.getVisitorId()).get("form_answers"));
        // The team row's texts end with the two suggestions.
        assertTrue(row(0), row(0).startsWith("Which team?") && row(0).endsWith("|Sales|Support|"));
        tapText("Support");
        ChatTestSetup.waitFor(() -> server.getConversation(conversationId) != null);
        // Tapping "Support" picks d2, the second department added by startForm.
        assertEquals("d2", server.getConversation(conversationId).get("department_id"));
    }

    @Test
    public void job5_anAnswerThatCannotReachTheServerIsMarkedFailed() throws Exception {
        startForm(field("Your name?", "visitor_name", null, null));
        // The server is stopped before the answer, so its request cannot succeed, and the last
        // message's status is polled until it shows FAILURE.
        server.stop();
        type("Rita Gomez");
        tapSend();
        ChatTestSetup.waitFor(() -> ChatUtils.getLastMessage("temp_chid").getStatus() == DbContract.MessageStatus.FAILURE.getValue());
        assertEquals("Rita Gomez", ChatUtils.getLastMessage("temp_chid").getMessage());
    }

    /**
     * Serves a bot form with these fields (two departments), lets the host fetch the visitor form
     * configuration, opens the chat screen and starts: the question, then the visitor's first
     * message, which the form's first field answers.
     */
    private void startForm(Map<String, Object>... fields) throws Exception {
        server.addDepartment("d1", "Sales", "available", 0);
        server.addDepartment("d2", "Support", "available", 0);
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("type", "form");
        form.put("name", "Quote bot");
        form.put("welcome_message", "Hi! How can we help?");
        form.put("fields", Arrays.asList(fields));
        server.setVisitorForm(form);
        // Both settings are in place on the server before the visitor form configuration is
        // fetched and the screen opens.
        ChatTestSetup.serverSettings(server, "auth_required", true, "conversation_flow", true);
        // The host fetches the visitor form configuration (an SDK call).
        VisitorConfigTask config = new VisitorConfigTask(ChatUtils.getVisitorId(), ChatUtils.getSessionId());
        config.start();
        // The configuration task runs on its own thread; join waits for it, so the form is loaded
        // before the screen opens.
        config.join();
        open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        ChatTestSetup.waitFor(ChatUtils::isDepartmentsLoaded);

        type("I need a quote");
        tapSend();
        // The welcome is shown locally (PendingMessageTask rows).
        awaitBotRows(0);
        // After the first send, the welcome text sits one row above the newest.
        assertTrue(row(1), row(1).startsWith("Hi! How can we help?"));
        type("A quote for ten chairs");
        tapSend();
        // The second text brings up the first field's question as the newest row, and the executor
        // is drained again so its rows are complete.
        ChatTestSetup.waitFor(() -> row(0).startsWith((String) fields[0].get("message")));
        awaitBotRows(0);
    }

    /** Taps the choice or suggestion with this text under the newest row. */
    private void tapText(String text) {
        ArrayList<View> found = new ArrayList<>();
        ((RecyclerView) activity.findViewById(R.id.message_list)).findViewHolderForAdapterPosition(0).itemView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        settle();
    }
}
