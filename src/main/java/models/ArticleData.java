package models;

import android.content.ContentValues;

import com.zoho.livechat.android.provider.DbContract.ArticlesTable;

import java.util.Hashtable;

/**
 * A help article as the server sends it: id, category, title, body, view and like counts.
 */
public class ArticleData {

    private final String id;
    private final String categoryId;
    private final String title;
    private final String content;
    private final int views;
    private final int likes;
    private final int dislikes;

    public ArticleData(Hashtable data) {
        id = MessageContent.Node.string(data, "id");
        categoryId = MessageContent.Node.string(data, "category_id");
        title = MessageContent.Node.string(data, "title");
        content = MessageContent.Node.string(data, "content");
        views = MessageContent.Node.number(data, "views");
        likes = MessageContent.Node.number(data, "likes");
        dislikes = MessageContent.Node.number(data, "dislikes");
    }

    /** The row's values, for ChatDatabase. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ArticlesTable.ARTICLE_ID, id);
        values.put(ArticlesTable.CATEGORY_ID, categoryId);
        values.put(ArticlesTable.TITLE, title);
        values.put(ArticlesTable.CONTENT, content);
        values.put(ArticlesTable.VIEWS, views);
        values.put(ArticlesTable.LIKES, likes);
        values.put(ArticlesTable.DISLIKES, dislikes);
        return values;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The article's body, HTML as the server gives it. */
    public String getContent() {
        return content;
    }

    /** How many times the article was viewed. */
    public int getCount() {
        return views;
    }

    /** How many visitors liked the article. */
    public int getBadgeCount() {
        return likes;
    }
}
