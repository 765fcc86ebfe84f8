/*
 * Drives the chat screen against a local test server and checks what it shows and what the server
 * records. Each test first opens a screen, either through open (a conversation an operator has
 * taken, optionally ended) or through startByTyping (a fresh visitor waiting for an operator). It
 * then acts through server calls, local broadcasts, menu items, dialogs or clicks and reads the
 * result back from views, toasts, the local chat records and the server's conversation map. The
 * screen and server fields are shared between setUp, the helpers and tearDown, so every test must
 * assign screen before it ends. Timers are driven by advancing the main looper's clock, so
 * countdowns move by exact seconds.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ChatTestSetup.settle;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.articles.ChatUtils;
import chat.api.ConnectionManager;
import chatserver.ChatServer;
import models.ChatMessage;
import sdk.R;
import sdk.StringRes;
import testsupport.ChatTestSetup;
import ui.UiUtils;

/**
 * The chat screen's live updates (job 4: the "receivelivechat" messages), the chat menu (13: end
 * the chat, 14: mail the transcript), reopening an ended chat by typing (15) and the queue,
 * waiting and end-chat timers (16), each against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest {

    /**
     * Started fresh for each test in setUp and stopped in tearDown.
     */
    private ChatServer server;
    /**
     * Assigned by open or startByTyping; tearDown relies on it being set by every test.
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
        // Stopped after the screen is destroyed, so the screen's teardown still runs with the
        // server present.
        server.stop();
    }

    /**
     * Set by open and used by the server calls and local lookups that follow it.
     */
    private String conversationId;
    private String chatId;

    /** Opens a conversation by typing its first message, has Olga take it and, for an ended chat, end it. */
    private void open(boolean ended) {
        // The helper types the first message and waits until an operator has taken the chat.
        ChatTestSetup.OpenChat chat = ChatTestSetup.openChat(server, "Hello");
        screen = chat.screen;
        activity = screen.get();
        conversationId = chat.conversationId;
        chatId = chat.chatId;
        if (ended) {
            // Status 4 is the local status of an ended chat, the same value
            // theChatIsEndedFromTheMenu asserts after ending from the menu.
            server.endChat(conversationId);
            ChatTestSetup.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 4);
            settle();
        }
        // Each test then starts from a live connection, so server events reach the screen.
        ChatTestSetup.waitFor(() -> ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED);
    }

    /** Runs the main thread's work and lets the request / executor threads answer (0.3 s of clock). */

    private static void advance(int seconds) {
        // Moves the looper's clock by exactly this many seconds and runs everything due, so a
        // countdown read before and after changes by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The broadcast the chat screen sends itself for an action it can't take. */
    private void push(String message) {
        // Carries the current chat id as "chid" next to the message, and settle lets the screen's
        // receiver run before the caller asserts.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("receivelivechat").putExtra("message", message).putExtra("chid", chatId));
        settle();
    }

    /** Starts a conversation by typing its first message, as a new visitor would; gives its id once it waits for an operator. */
    private String startByTyping(String text) {
        // A new screen with no chat yet, so sending the typed text starts a conversation.
        screen = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)).setup();
        activity = screen.get();
        // Waits for the departments to load, so that sending has a department to queue the chat
        // in.
        ChatTestSetup.waitFor(ChatUtils::isDepartmentsLoaded);
        ((EditText) activity.findViewById(R.id.message_input)).setText(text);
        settle();
        activity.findViewById(R.id.send_button).performClick();
        ChatTestSetup.waitFor(() -> shown(R.id.wait_layout));
        // The active chat now exists locally, and its conversation id is the one the server knows.
        return ChatUtils.getChat(UiUtils.getActiveChat()).getConversationId();
    }

    private void tapMenu(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // A missing item gives a clear failure here rather than a null item passed to the screen.
        assertNotNull(menu.findItem(id));
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        settle();
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog; cast to the androidx AlertDialog that the
        // screen's dialogs are expected to be.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.message_list)).getAdapter().getItemCount();
    }

    /** The time a timer text shows ("Wait 25 sec", "Expected wait: 01:55 min", "45 sec", "02 hr"), in seconds. */
    private static int secondsLeft(String text) {
        // Takes the first number group before a unit, for example "01:55" and "min" from "Expected
        // wait: 01:55 min".
        Matcher m = Pattern.compile("([\\d:]+) (hr|min|sec)").matcher(text);
        assertTrue(text, m.find());
        String[] parts = m.group(1).split(":");
        // For "01:55 min": unit 60, so 1 * 60 = 60 plus 55 * 60 / 60 = 55, giving 115. For "02
        // hr": 2 * 3600 = 7200. For "Wait 25 sec": 25.
        int unit = m.group(2).equals("hr") ? 3600 : m.group(2).equals("min") ? 60 : 1;
        int seconds = Integer.parseInt(parts[0]) * unit;
        if (parts.length > 1) {
            // The part after the colon is one sixtieth of the unit, so "01:30 hr" adds 30 * 3600 /
            // 60 = 1800 seconds.
            seconds += Integer.parseInt(parts[1]) * unit / 60;
        }
        return seconds;
    }

    private static EditText field(View view) {
        // Searches depth first for the first EditText in the tree and returns null when there is
        // none, as with the dialog's text field.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Views that are not ViewGroups end the loop at once, so leaves other than EditText give
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- job 4

    @Test
    public void newMessagesAndTheEndOfTheChatReachTheOpenScreen() {
        open(false);
        int before = rows();
        // Menu item 2 is the end-chat item while the chat is active.
        assertEquals(activity.getString(StringRes.active_chat_menu_title), shadowOf(activity).getOptionsMenu().findItem(2).getTitle().toString());

        // the operator replies while the screen is open
        server.addMessage(conversationId, "op1", "Olga", "How can I help?", 5000L);
        // The reply adds exactly one row.
        ChatTestSetup.waitFor(() -> rows() == before + 1);
        assertFalse(shown(R.id.empty_state));

        // the operator ends the chat
        server.endChat(conversationId);
        ChatTestSetup.waitFor(() -> !shown(R.id.input_layout));
        assertTrue(shown(R.id.reopen_layout));
        assertEquals("Olga", activity.getSupportActionBar().getTitle().toString());
        // Once the chat has ended the end-chat item is gone, but item 1 (mail the transcript)
        // stays.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(2));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(1));
    }

    @Test
    public void typingConnectionAndErrorEventsChangeTheBars() {
        open(false);
        server.setTyping(conversationId, true);
        ChatTestSetup.waitFor(() -> activity.getSupportActionBar().getSubtitle() != null);
        assertEquals(activity.getString(StringRes.typing), activity.getSupportActionBar().getSubtitle().toString());
        server.setTyping(conversationId, false);
        ChatTestSetup.waitFor(() -> activity.getSupportActionBar().getSubtitle() == null);

        // the network drops: the send button (hold to record) goes inactive until it is back
        View send = activity.findViewById(R.id.send_button);
        // The touch listener is how the send button takes the hold-to-record gesture, so its
        // presence shows the button is active.
        assertNotNull(shadowOf(send).getOnTouchListener());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored afterwards.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the CONNECTIVITY_ACTION broadcast tells the screen it is
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertNull(shadowOf(send).getOnTouchListener());
        // While offline the send icon is dimmed to an alpha of 0.52.
        assertEquals(0.52f, activity.findViewById(R.id.send_icon).getAlpha(), 0.001f);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertNotNull(shadowOf(send).getOnTouchListener());

        push("onInvalidOperation");
        assertEquals(activity.getString(StringRes.invalid_operation), ShadowToast.getTextOfLatestToast());
        // a broadcast without a message changes nothing
        push(null);
        assertFalse(activity.isFinishing());

        server.closeChat(conversationId);
        // Closing the chat at the server finishes the screen.
        ChatTestSetup.waitFor(activity::isFinishing);
    }

    @Test
    public void theTranslationOfferIsAnsweredToTheServer() {
        // Translation mode 2, together with an info address, is the setting under which the offer
        // is shown as a dialog.
        ChatTestSetup.serverSettings(server, "translation_mode", 2, "translation_info_url", "https://help.example/translation");
        open(false);
        server.offerTranslation(conversationId, "fr");
        ChatTestSetup.waitFor(() -> dialog() != null && dialog().isShowing());

        AlertDialog dialog = dialog();
        // The dialog text is the translation message, a space, and the know-more link text.
        assertEquals(activity.getString(StringRes.translation_message) + " " + activity.getString(StringRes.know_more),
                ((TextView) dialog.findViewById(R.id.translation_text)).getText().toString());
        assertEquals(activity.getString(StringRes.decline), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        // Accepting sends the offered language and an accepted flag, stored by the server under
        // "translation".
        assertEquals(Map.of("lang", "fr", "accepted", true), server.getConversation(conversationId).get("translation"));
    }

    // ---------------------------------------------------------------- jobs 13, 14, 15

    @Test
    public void theChatIsEndedFromTheMenu() {
        open(false);
        tapMenu(2);
        AlertDialog confirm = dialog();
        // The end-chat item first asks for confirmation, and nothing is ended until the positive
        // button is tapped.
        assertEquals(activity.getString(StringRes.end_chat_confirmation), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        tap(confirm, AlertDialog.BUTTON_POSITIVE);
        settle();

        // The end is recorded in two places: STATUS_ENDED at the server and status 4 in the local
        // chat.
        assertEquals(ChatServer.STATUS_ENDED, server.getConversation(conversationId).get("status"));
        assertEquals(4, ChatUtils.getChat(chatId).getStatus());
        assertFalse(shown(R.id.input_layout));
        assertTrue(shown(R.id.reopen_layout));
    }

    @Test
    public void theTranscriptIsMailedFromTheMenuToValidAddressesOnly() {
        // Starts from an ended chat, and the transcript item is menu item 1.
        open(true);
        tapMenu(1);
        field(dialog().getWindow().getDecorView()).setText("ann at example");
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(StringRes.invalidEmail), ShadowToast.getTextOfLatestToast());
        // A malformed address is refused with a toast before anything is sent, so the server has
        // no transcript addresses.
        assertNull(server.getConversation(conversationId).get("transcript_emails"));

        tapMenu(1);
        AlertDialog form = dialog();
        field(form.getWindow().getDecorView()).setText("ann@example.com, bob@example.org");
        tap(form, AlertDialog.BUTTON_POSITIVE);
        AlertDialog confirm = dialog();
        // A second dialog repeats the comma-separated addresses exactly as typed for confirmation.
        assertEquals(activity.getString(StringRes.emailConfirmMessage, "ann@example.com, bob@example.org"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        tap(confirm, AlertDialog.BUTTON_POSITIVE);
        settle();
        // The server receives them as a list of two separate addresses.
        assertEquals(Arrays.asList("ann@example.com", "bob@example.org"), server.getConversation(conversationId).get("transcript_emails"));
        assertEquals(activity.getString(StringRes.transcript_sent), ShadowToast.getTextOfLatestToast());

        // With the server out of reach the visitor is told it failed.
        server.stop();
        tapMenu(1);
        field(dialog().getWindow().getDecorView()).setText("ann@example.com");
        // The first tap submits the form and the second confirms it, as in the successful case
        // above.
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(activity.getString(StringRes.transcript_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typingInAnEndedChatReopensIt() {
        open(true);
        assertFalse(shown(R.id.input_layout));
        // Taken before reopening, so the row count change below covers only the reopen and the
        // send.
        int before = rows();
        activity.findViewById(R.id.reopen_button).performClick();
        settle();
        assertTrue(shown(R.id.input_layout));
        // Tapping reopen brings the input back and changes the title before any message is sent.
        assertEquals(activity.getString(StringRes.reopen_title), activity.getSupportActionBar().getTitle().toString());

        ((EditText) activity.findViewById(R.id.message_input)).setText("Still there?");
        settle();
        activity.findViewById(R.id.send_button).performClick();
        settle();

        Map<String, Object> conversation = server.getConversation(conversationId);
        // The typed message reopens the chat at the server, which puts it back to waiting.
        assertEquals(ChatServer.STATUS_WAITING, conversation.get("status"));
        List<?> messages = (List<?>) conversation.get("messages");
        Map<?, ?> sent = (Map<?, ?>) messages.get(messages.size() - 1);
        assertEquals("Still there?", sent.get("msg"));
        // Status 1 is the local status the reopened chat is expected to have.
        assertEquals(1, ChatUtils.getChat(chatId).getStatus());
        ChatMessage row = ChatUtils.getLastMessage(chatId);
        assertEquals("Still there?", row.getMessage());
        assertEquals(DbContract.MessageStatus.SENT.getValue(), row.getStatus());
        // Two rows are added: the sent message and one more.
        assertEquals(before + 2, rows());
        assertTrue(shown(R.id.input_layout));
    }

    // ---------------------------------------------------------------- job 16

    @Test
    public void queueAndWaitingTimersCountDownUntilTheChatIsMissed() {
        // A 30-second waiting time, with the department's queue wait at 20 seconds a position.
        ChatTestSetup.serverSettings(server, "waiting_time", 30);
        server.addDepartment("d1", "Sales", "available", 0);
        server.setDepartmentWaitTime("d1", 20);
        String conversationId = startByTyping("Anyone there?");
        // First in the queue (20 s a position), and waiting for an operator (30 s).
        ChatTestSetup.waitFor(() -> shown(R.id.queue_timer_layout) && text(R.id.queue_timer_text).contains("sec"));
        int queueLeft = secondsLeft(text(R.id.queue_timer_text));
        // Some time may pass between the start and the first read, so the value may be a little
        // below 20; the wait bar is checked the same way against 30.
        assertTrue(queueLeft > 15 && queueLeft <= 20);
        int waitLeft = secondsLeft(text(R.id.wait_text));
        assertTrue(waitLeft > 25 && waitLeft <= 30);
        advance(5);
        // The looper clock drives both countdowns, so after 5 seconds each is exactly 5 lower.
        assertEquals(queueLeft - 5, secondsLeft(text(R.id.queue_timer_text)));
        assertEquals(waitLeft - 5, secondsLeft(text(R.id.wait_text)));

        // nobody answered in time: the chat is missed at the server
        advance(30);
        settle();
        assertEquals(ChatServer.STATUS_MISSED, server.getConversation(conversationId).get("status"));
        assertTrue(shown(R.id.reopen_layout));
        assertFalse(shown(R.id.queue_timer_layout) || shown(R.id.wait_layout));
    }

    @Test
    public void waitingStopsWhenAnsweredAndTheEndChatTimerRunsUntilStopped() {
        ChatTestSetup.serverSettings(server, "waiting_time", 30);
        server.addDepartment("d1", "Sales", "available", 0);
        String conversationId = startByTyping("Anyone there?");
        // leaving and coming back to the screen resumes the waiting countdown
        screen.pause().resume();
        settle();
        assertTrue(shown(R.id.wait_layout));

        // an operator takes the chat: the wait is over and its bar goes
        server.acceptChat(conversationId, "op1", "Olga");
        // Status 2 is the local status once an operator has taken the chat.
        ChatTestSetup.waitFor(() -> ChatUtils.getChatByConversationId(conversationId).getStatus() == 2);
        settle();
        // Runs 5 seconds of clock, so any wait-bar update still due has run before the check.
        advance(5);
        assertFalse(shown(R.id.wait_layout));

        server.startEndChatTimer(conversationId, 120);
        ChatTestSetup.waitFor(() -> shown(R.id.end_timer_layout));
        // the end-chat countdown has its own bar (minutes:seconds), apart from the queue's
        assertFalse(shown(R.id.queue_timer_layout));
        String endLeft = text(R.id.end_timer_layout);
        // (the event may reach the screen a second or two after the operator started it)
        assertTrue(endLeft, endLeft.equals("02") || endLeft.matches("01:5\\d"));
        // "02" becomes 120 seconds; "01:57" becomes 60 + 57 = 117.
        int left = endLeft.equals("02") ? 120 : 60 + Integer.parseInt(endLeft.substring(3));
        advance(5);
        // 65 seconds off the total gives the seconds part after 5 more seconds: 117 - 5 = 112
        // shows "01:52", and 120 - 5 = 115 shows "01:55".
        assertEquals(String.format("01:%02d", left - 65), text(R.id.end_timer_layout));
        server.stopEndChatTimer(conversationId);
        ChatTestSetup.waitFor(() -> !shown(R.id.end_timer_layout));
    }
}
