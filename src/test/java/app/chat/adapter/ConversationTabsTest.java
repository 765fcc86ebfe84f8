/*
 * Runs the conversations screen and its row holders under Robolectric. The first test binds
 * article and category rows directly and checks their text and the taps they report. The others
 * start the server through ChatTestSetup, create chats by typing into ChatActivity, open
 * ConversationsActivity with three seeded articles, and check the Conversations tab's order, the
 * Articles tab's section headers, the article dialog with its CSS, and the refusal of an unknown
 * article. The helper list finds a tab's RecyclerView among the activity's fragments and lays it
 * out at a fixed size, which must happen before rows can be read by position.
 */
package app.chat.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.ConversationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import app.articles.ArticleCssLoader;
import app.articles.ChatUtils;
import app.chat.audio.ReactionItemHolder;
import app.chat.audio.ReactionSummaryHolder;
import app.chat.ui.ConversationsFragment;
import app.chat.ui.OtherFragment;
import chatserver.ChatServer;
import listeners.ReactionItemListener;
import listeners.ReactionSummaryListener;
import models.ArticleData;
import models.ReactionSummary;
import sdk.R;
import sdk.StringRes;
import sdk.ViewIds;
import testsupport.ChatTestSetup;

@RunWith(RobolectricTestRunner.class)
public class ConversationTabsTest {

    /**
     * An ArticleData with only an id and a title, so it carries no views or likes keys.
     */
    static ArticleData article(String id, String title) {
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("id", id);
        data.put("title", title);
        return new ArticleData(data);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void articleAndCategoryRowsShowTheirCountsAndReportTaps() {
        // Rows are inflated through the ChatTheme wrapper so the theme attributes their layouts
        // refer to can be resolved.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ChatTheme));
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final ArrayList<Object> tapped = new ArrayList<>();
        // Each listener appends what it receives to tapped, so the list records the order of taps
        // across both holders.
        ReactionItemHolder item = new ReactionItemHolder(inflater.inflate(R.layout.reaction_item, parent, false), new ReactionItemListener() {
            public void onItemClick(ArticleData article) { tapped.add(article); }
        });
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("id", "a1");
        data.put("title", "Billing");
        data.put("views", 3);
        data.put("likes", 2);
        ArticleData liked = new ArticleData(data);
        item.bind(liked);
        // Three views give the plural "3 views"; the likes count of 2 is shown on its own and
        // makes the badge visible.
        assertEquals("3 views", text(item.itemView, ViewIds.itemSubtitle));
        assertEquals("2", text(item.itemView, ViewIds.itemCount));
        assertEquals(View.VISIBLE, item.itemView.findViewById(ViewIds.itemBadge).getVisibility());
        item.itemView.performClick();
        // Rebinding the same holder to an article with no counts must undo what the liked article
        // set: the subtitle becomes the singular "0 view" and the badge is hidden.
        item.bind(article("a2", "Shipping"));
        assertEquals("0 view", text(item.itemView, ViewIds.itemSubtitle));
        assertEquals(View.GONE, item.itemView.findViewById(ViewIds.itemBadge).getVisibility());

        ReactionSummaryHolder summary = new ReactionSummaryHolder(inflater.inflate(R.layout.reaction_summary, parent, false), new ReactionSummaryListener() {
            public void onSummaryClick(ReactionSummary category) { tapped.add(category); }
        });
        ReactionSummary payments = new ReactionSummary("Payments", 4);
        summary.bind(payments);
        assertEquals("Payments", text(summary.itemView, ViewIds.summaryTitle));
        assertEquals("4 articles", text(summary.itemView, ViewIds.summaryCount));
        summary.itemView.performClick();
        // Two taps in order, the liked article and then the Payments summary, compared by identity
        // so the holders must pass on the very objects they were bound to.
        assertEquals(2, tapped.size());
        assertSame(liked, tapped.get(0));
        assertSame(payments, tapped.get(1));
    }

    /** The conversations screen as the host opens it, with the server replacement's articles. */
    private ActivityController<ConversationsActivity> openScreen(ChatServer server) {
        server.addArticle(article("a1", "c1", "Refunds", "<p>Within 30 days.</p>"));
        server.addArticle(article("a2", "c1", "Invoices", "<p>Sent monthly.</p>"));
        server.addArticle(article("a3", "c2", "Install", "<p>Run the setup.</p>"));
        // setup() takes the activity through create, start and resume.
        ActivityController<ConversationsActivity> screen = Robolectric.buildActivity(ConversationsActivity.class).setup();
        // Waits for the Articles tab's list to hold the three articles seeded above, as they
        // arrive after the screen opens.
        ChatTestSetup.waitFor(() -> list(screen.get(), OtherFragment.class).getAdapter().getItemCount() == 3);
        return screen;
    }

    @Test
    public void theConversationsScreenListsTypedChatsNewestFirstAndTheServersArticlesUnderHeaders() throws Exception {
        ChatServer server = ChatTestSetup.start();
        // A department is needed because startByTyping waits for departments to load before
        // typing.
        server.addDepartment("d1", "Sales", "available", 0);
        startByTyping(server, "Where is my order?");
        startByTyping(server, "Can I pay later?");
        ActivityController<ConversationsActivity> opened = openScreen(server);
        ConversationsActivity screen = opened.get();

        TabLayout tabs = screen.findViewById(R.id.conversations_tabs);
        assertEquals("Conversations|Articles", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText());
        RecyclerView conversations = list(screen, ConversationsFragment.class);
        assertEquals(2, conversations.getAdapter().getItemCount());
        // Position 0 is the newest chat, the second question typed; it has no reply yet, so its
        // secondary line is hidden.
        View newest = conversations.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Can I pay later?", text(newest, ViewIds.primary_text));
        assertEquals(View.GONE, newest.findViewById(ViewIds.secondary_text).getVisibility());
        assertEquals("Where is my order?", text(conversations.findViewHolderForAdapterPosition(1).itemView, ViewIds.primary_text));

        // The operator answers the older one; opening it (a tap) fetches the reply, which brings it to the top.
        conversations.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap starts ChatActivity; the chat id it carries under "chid" is used to find the
        // conversation on the server and add the operator's reply there.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        String chatId = started.getStringExtra("chid");
        server.addMessage((String) server.getConversation(chatId).get("id"), "op1", "Ann", "It ships today.", System.currentTimeMillis());
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, started).setup();
        // Opening the chat fetches the reply into the stored chat; the wait ends when its last
        // message matches.
        ChatTestSetup.waitFor(() -> "It ships today.".equals(ChatUtils.getChat(chatId).getLastMessage()));
        chat.pause().stop().destroy();
        // Pausing and resuming the conversations screen brings the answered chat to the top, with
        // the reply as its secondary line.
        opened.pause().resume();
        View top = list(screen, ConversationsFragment.class).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Where is my order?|It ships today.", text(top, ViewIds.primary_text) + "|" + text(top, ViewIds.secondary_text));

        tabs.getTabAt(1).select();
        RecyclerView articles = list(screen, OtherFragment.class);
        View first = articles.findViewHolderForAdapterPosition(0).itemView;
        View last = articles.findViewHolderForAdapterPosition(2).itemView;
        // Rows 0 and 1 are both in category c1, so only row 0 carries a header; row 2 starts
        // category c2 under the last section title.
        assertEquals(screen.getString(StringRes.firstSectionTitle) + "|Refunds", text(first, ViewIds.optionLabel) + "|" + text(first, ViewIds.optionText));
        assertEquals(View.GONE, articles.findViewHolderForAdapterPosition(1).itemView.findViewById(ViewIds.optionLabel).getVisibility());
        assertEquals(screen.getString(StringRes.lastSectionTitle) + "|Install", text(last, ViewIds.optionLabel) + "|" + text(last, ViewIds.optionText));
        opened.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void aTappedArticleShowsItsBodyWithTheArticleCssAndAnUnknownOneIsRefused() throws Exception {
        ChatServer server = ChatTestSetup.start();
        server.setArticleCss("p { color: teal; }");
        // The CSS is fetched and stored before the screen opens, so the article dialog can wrap
        // the body with it.
        new ArticleCssLoader(server.getUrl() + "/" + ChatTestSetup.PORTAL + "/articles.css").run();
        ActivityController<ConversationsActivity> opened = openScreen(server);
        ConversationsActivity screen = opened.get();
        ((TabLayout) screen.findViewById(R.id.conversations_tabs)).getTabAt(1).select();
        // Row 1 is Invoices (a2); the tap goes to its option container.
        list(screen, OtherFragment.class).findViewHolderForAdapterPosition(1).itemView.findViewById(ViewIds.optionContainer).performClick();
        ChatTestSetup.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invoices", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Reads the HTML last handed to the dialog's WebView through loadDataWithBaseURL; it must
        // hold the CSS inside a style tag as well as the article body.
        String page = shadowOf(ChatTestSetup.find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<style>p { color: teal; }</style>") && page.contains("<p>Sent monthly.</p>"));

        final String[] result = {null};
        // a9 was never seeded, so the listener should get failure code 604 and no new dialog
        // should appear, which assertSame checks against the earlier dialog.
        ChatUtils.openArticle(screen, "a9", "Missing", null, null, new OpenArticleListener() {
            public void onSuccess() { result[0] = "shown"; }
            public void onFailure(int code, String message) { result[0] = "refused " + code; }
        });
        ChatTestSetup.waitFor(() -> result[0] != null);
        assertEquals("refused 604", result[0]);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        opened.pause().stop().destroy();
        server.stop();
    }

    /** Types a question into a new chat screen and sends it; waits until the server started that conversation. */
    private static void startByTyping(ChatServer server, String question) {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatTestSetup.waitFor(ChatUtils::isDepartmentsLoaded);
        ((EditText) chat.get().findViewById(R.id.message_input)).setText(question);
        ChatTestSetup.settle();
        chat.get().findViewById(R.id.send_button).performClick();
        // A new chat sits under the id "temp_chid" until the server answers, so that entry
        // disappearing marks the conversation as started.
        ChatTestSetup.waitFor(() -> ChatUtils.getChat("temp_chid") == null);
        // Each chat screen is torn down before the next one is built.
        chat.pause().stop().destroy();
    }

    /** The list of the screen's tab that shows the fragment of this class, laid out. */
    private static RecyclerView list(ConversationsActivity screen, Class<?> tab) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                // The fragment's root view must be the RecyclerView itself; any other root throws
                // ClassCastException here.
                RecyclerView list = (RecyclerView) fragment.getView();
                // Measuring and laying out at exactly 400 by 800 pixels makes the RecyclerView
                // create and bind its visible rows; findViewHolderForAdapterPosition returns null
                // for rows that were never laid out.
                list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 400, 800);
                return list;
            }
        }
        // null when no fragment of that class is present, which makes a caller's chained call
        // throw.
        return null;
    }

    /**
     * Map form of an article with its HTML content, as ChatServer.addArticle takes it, unlike the
     * two-argument article above, which builds an ArticleData for binding rows.
     */
    static Map<String, Object> article(String id, String category, String title, String content) {
        Map<String, Object> article = new LinkedHashMap<>();
        article.put("id", id);
        article.put("category_id", category);
        article.put("title", title);
        article.put("content", content);
        return article;
    }
}
