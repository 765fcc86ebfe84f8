/*
 * Drives the chat screen against a local chat server that is started fresh for each test. Each
 * test opens ChatActivity through open with an intent, then reads the action bar title, the
 * message list adapter and the input field, and checks SDK state through ChatUtils and UiUtils.
 * stored builds a conversation through ChatTestSetup.openChat and waits until the SDK has saved
 * the operator reply and the topic. It then closes that first screen and returns the intent that
 * opens the conversation again. open sets screen and activity, and tearDown needs screen, so open
 * must run before a test ends.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ChatTestSetup.settle;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.activities.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import chatserver.ChatServer;
import models.ChatOption;
import sdk.R;
import testsupport.ChatTestSetup;
import ui.UiUtils;

/**
 * The chat screen (ChatActivity with ChatFragment) opened for a new and for a stored conversation,
 * its draft across pause and resume, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private ChatServer server;
    /**
     * Assigned only by open; tearDown calls pause on it directly, so a test that never calls open
     * would fail in tearDown with a NullPointerException.
     */
    private ActivityController<ChatActivity> screen;
    private ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        server = ChatTestSetup.start();
    }

    @After
    public void tearDown() {
        // The screen lets go of the broadcasts it registered (they outlive a test).
        screen.pause().stop().destroy();
        server.stop();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume with the given intent;
        // settle follows so work posted during startup has run before any assertion reads the
        // views.
        screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        activity = screen.get();
        settle();
    }

    /**
     * Set by stored; tests use it to look up the SDK's saved chat, its draft and the active chat
     * id.
     */
    private String chatId;

    /**
     * A conversation the SDK stored earlier: the visitor started it by typing, an operator took it,
     * replied and gave it a topic; the screen was left. Gives the intent that opens it again.
     */
    private Intent stored() {
        ChatTestSetup.OpenChat chat = ChatTestSetup.openChat(server, "Where is my order?");
        chatId = chat.chatId;
        server.addMessage(chat.conversationId, "op1", "Olga", "How can I help?", System.currentTimeMillis());
        server.setChatTitle(chat.conversationId, "Order 1234");
        // Polls until both the topic and the newest message have reached the SDK's store; closing
        // earlier could leave the reopened screen with fewer than the two rows and the title the
        // tests expect.
        ChatTestSetup.waitFor(() -> "Order 1234".equals(ChatUtils.getChat(chatId).getTopic()) && ChatUtils.getLastMessage(chatId).getMessage().equals("How can I help?"));
        // The first screen is destroyed so that the screen built by open is the only instance of
        // the conversation.
        chat.screen.pause().stop().destroy();
        settle();
        // The chid and convID extras select the stored conversation, unlike the question extra
        // used for a new one.
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", chatId).putExtra("convID", chat.conversationId);
    }

    private EditText input() {
        return activity.findViewById(R.id.message_input);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.message_list);
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aNewConversationOpensEmptyWithTheQuestionInTheInput() {
        // With only a question extra and no chid, the screen opens as a new conversation, with the
        // question prefilled in the input.
        open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("question", "Do you ship abroad?"));

        assertEquals(activity.getString(R.string.title_default), title());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_layout).getVisibility());
        assertTrue(input().isEnabled());
        assertEquals("Do you ship abroad?", input().getText().toString());
    }

    @Test
    public void aNewConversationFetchesTheDepartmentsWhenNoneAreKnown() {
        // Sales is added first but offline, so the assertion below shows that availability, not
        // the order they were added in, decides the first entry.
        server.addDepartment("d0", "Sales", "offline", 0);
        server.addDepartment("d1", "Support", "available", 0);
        open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));

        // The departments arrive in the background after the screen opens, so the count is polled
        // until both are stored.
        ChatTestSetup.waitFor(() -> ChatStatusUtils.getDepartments(false, null).size() == 2);
        // a new chat goes to the first department of this list: an available one comes first
        ArrayList<ChatOption> departments = ChatStatusUtils.getDepartments(true, null);
        assertEquals("Support", departments.get(0).getName());
        assertTrue(departments.get(0).isAvailable());
    }

    @Test
    public void aStoredConversationOpensWithItsTitleInputAndMessages() {
        open(stored());

        assertEquals("Order 1234", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_layout).getVisibility());
        assertTrue(input().isEnabled());
        assertEquals(activity.getString(R.string.input_hint), input().getHint().toString());
        // Two rows: the visitor's question typed in openChat and the operator reply added in
        // stored.
        assertEquals(2, list().getAdapter().getItemCount());
        assertTrue(shows(list(), "How can I help?"));
        assertTrue(shows(list(), "Where is my order?"));
    }

    @Test
    public void pauseAndResumeKeepTheDraft() {
        open(stored());
        input().setText("And the invoice");
        // Lets the text watcher react to the new text before the pause.
        settle();

        // pause alone, without stop, is enough to write the draft to the stored chat.
        screen.pause();
        assertEquals("And the invoice", ChatUtils.getChat(chatId).getDraft());
        input().setText("");  // so the draft shown after resume is the one stored on pause
        screen.resume();
        settle();
        assertEquals("And the invoice", input().getText().toString());
    }

    @Test
    public void backClosesTheScreen() {
        open(stored());
        assertEquals(chatId, UiUtils.getActiveChat());

        // Back finishes the activity, and the active chat id is cleared once the posted work has
        // run in settle.
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
        assertNull(UiUtils.getActiveChat());
    }
}
