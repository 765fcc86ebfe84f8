package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import android.content.Intent;
import android.widget.EditText;

import com.zoho.livechat.android.ui.activities.ChatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import app.articles.ChatUtils;
import config.ServerConfig;
import models.Chat;
import sdk.R;
import sdk.ChatSdk;
import ui.UiUtils;

/**
 * For Robolectric tests: starts the server replacement on a free port and points the SDK at it;
 * changes the chat settings the server decides.
 */
public final class ChatTestSetup {

    public static final String PORTAL = "acme";
    public static final String APP_ID = "app1";

    private ChatTestSetup() {
    }

    public static ChatServer start() throws IOException {
        ChatServer server = new ChatServer(PORTAL, APP_ID);
        server.start(0);
        ChatSdk.init(RuntimeEnvironment.getApplication(), "appkey", "accesskey");
        ServerConfig.setBaseUrl(server.getUrl());
        ChatSdk.setPortal(PORTAL, APP_ID);
        // The chat settings the server answers once the SDK knows its portal.
        waitFor(() -> UiUtils.getPreferences().contains("chat_blocked"));
        return server;
    }

    /**
     * Changes chat settings on the server (name, value, ...) and gives the SDK its portal again, as
     * a host app starting again does; waits until the SDK keeps the new values.
     */
    public static void serverSettings(ChatServer server, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            server.setSetting((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        ChatSdk.setPortal(PORTAL, APP_ID);
        waitFor(() -> {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (!String.valueOf(namesAndValues[i + 1]).equals(String.valueOf(UiUtils.getPreferences().getAll().get(namesAndValues[i])))) {
                    return false;
                }
            }
            return true;
        });
    }

    /** A conversation opened by {@link #openChat}: its chat screen and its ids. */
    public static final class OpenChat {
        public final ActivityController<ChatActivity> screen;
        public final String conversationId;
        public final String chatId;

        OpenChat(ActivityController<ChatActivity> screen, Chat chat) {
            this.screen = screen;
            this.conversationId = chat.getConversationId();
            this.chatId = chat.getChatId();
        }
    }

    /**
     * Opens a conversation as a visitor does: opens the chat screen, types the first message and
     * sends it (department d1 is added to the server), then operator op1 "Olga" takes the chat.
     */
    public static OpenChat openChat(ChatServer server, String firstMessage) {
        server.addDepartment("d1", "Sales", "available", 0);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)).setup();
        ChatActivity activity = screen.get();
        waitFor(ChatUtils::isDepartmentsLoaded);
        ((EditText) activity.findViewById(R.id.message_input)).setText(firstMessage);
        settle();
        activity.findViewById(R.id.send_button).performClick();
        waitFor(() -> {
            Chat started = UiUtils.getActiveChat() == null ? null : ChatUtils.getChat(UiUtils.getActiveChat());
            return started != null && started.getConversationId() != null && server.getConversation(started.getConversationId()) != null;
        });
        Chat chat = ChatUtils.getChat(UiUtils.getActiveChat());
        server.acceptChat(chat.getConversationId(), "op1", "Olga");
        waitFor(() -> ChatUtils.getChat(chat.getChatId()).getStatus() == 2);
        settle();
        return new OpenChat(screen, chat);
    }

    /** Waits up to 5 s for the condition, running the work posted to the main thread meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 5 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main thread's work in 10 ms steps for about half a second, letting background answers arrive. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of the type in the tree, depth first, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
