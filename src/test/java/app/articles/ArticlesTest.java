/*
 * Checks the article features against the server that ChatTestSetup starts, seeded before each
 * test with two categories and three articles. One test feeds a category's articles to an
 * FAQListener and expects a failure code for an unknown category. The other fetches one article
 * into the local articles table, votes on it, and loads the article CSS into preferences; stored
 * rows are read back through the content resolver as title, views and likes.
 */
package app.articles;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.provider.DbContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import chatserver.ChatServer;
import models.ArticleData;
import testsupport.ChatTestSetup;
import ui.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped in tearDown, so seeded data never carries over
        // between tests.
        server = ChatTestSetup.start();
        server.addCategory("c1", "Billing");
        server.addCategory("c2", "Setup");
        // Articles a1 and a2 share category c1, so listing c1 should yield exactly those two, in
        // the order they were added.
        server.addArticle(article("a1", "c1", "Refunds"));
        server.addArticle(article("a2", "c1", "Invoices"));
        server.addArticle(article("a3", "c2", "Install"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsACategorysArticlesToTheListenerAndReportsAnUnknownCategory() {
        final ArrayList<String> titles = new ArrayList<>();
        final int[] failure = {0};
        FAQListener listener = new FAQListener() {
            @Override
            public void onSuccess(ArrayList<ArticleData> articles) {
                for (ArticleData article : articles) {
                    titles.add(article.getTitle());
                }
            }

            @Override
            public void onFailure(int code, String message) {
                failure[0] = code;
            }
        };
        // The assertion right after run() relies on the fetch having finished and called the
        // listener before run() returns.
        new ArticleListFetcher("c1", 0, listener).run();
        assertEquals("[Refunds, Invoices]", titles.toString());

        // The same listener is reused, so titles still holds the c1 result; only failure changes.
        new ArticleListFetcher("c9", 0, listener).run();
        assertEquals(608, failure[0]);
    }

    @Test
    public void fetchesOneArticleVotesOnItAndKeepsTheArticleCss() {
        new ArticleInfoFetcher("a3").run();
        // Fetching the article stores it with one view and no likes.
        assertEquals("Install|1|0", articleRow("a3"));

        // The like is checked twice: in the stored row and in the server's own copy of the
        // article.
        new ArticleVoteThread("a3", "like", 0).run();
        assertEquals("Install|1|1", articleRow("a3"));
        assertEquals(1, server.getArticle("a3").get("likes"));

        server.setArticleCss("h1 { color: red; }");
        new ArticleCssLoader(server.getUrl() + "/" + ChatTestSetup.PORTAL + "/articles.css").run();
        assertEquals("h1 { color: red; }", UiUtils.getPreferences().getString("article_css", null));
    }

    private static Map<String, Object> article(String id, String category, String title) {
        Map<String, Object> article = new LinkedHashMap<>();
        article.put("id", id);
        article.put("category_id", category);
        article.put("title", title);
        return article;
    }

    /** "title|views|likes" of the stored article. */
    private static String articleRow(String id) {
        // Reads the single row with this ARTICLE_ID; the article must already be stored, since the
        // result of moveToFirst is not checked.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DbContract.ArticlesTable.CONTENT_URI, null, "ARTICLE_ID=?", new String[]{id}, null);
        cursor.moveToFirst();
        String row = cursor.getString(cursor.getColumnIndexOrThrow("TITLE")) + "|" + cursor.getInt(cursor.getColumnIndexOrThrow("VIEWS")) + "|" + cursor.getInt(cursor.getColumnIndexOrThrow("LIKES"));
        cursor.close();
        return row;
    }
}
