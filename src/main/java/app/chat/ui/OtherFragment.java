package app.chat.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.provider.DbContract;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.adapter.ChatListAdapter;
import listeners.ChatListListener;
import models.ArticleData;
import sdk.LayoutRes;

/**
 * The other tab: the articles stored in the chat database, listed by ChatListAdapter. A tap
 * opens that article.
 */
public class OtherFragment extends Fragment implements ChatListListener {

    private ChatListAdapter adapter = new ChatListAdapter(new ArrayList<ArticleData>(), this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView listView = (RecyclerView) inflater.inflate(LayoutRes.fragment_list, container, false);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ArrayList<ArticleData> articles = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(DbContract.ArticlesTable.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The stored row in the shape the server sends an article.
                    Hashtable<String, Object> row = new Hashtable<>();
                    put(row, "id", cursor, DbContract.ArticlesTable.ARTICLE_ID);
                    put(row, "category_id", cursor, DbContract.ArticlesTable.CATEGORY_ID);
                    put(row, "title", cursor, DbContract.ArticlesTable.TITLE);
                    put(row, "views", cursor, DbContract.ArticlesTable.VIEWS);
                    put(row, "likes", cursor, DbContract.ArticlesTable.LIKES);
                    put(row, "dislikes", cursor, DbContract.ArticlesTable.DISLIKES);
                    articles.add(new ArticleData(row));
                }
            } finally {
                cursor.close();
            }
        }
        adapter.updateItems(articles);
    }

    private static void put(Hashtable<String, Object> row, String key, Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        if (value != null) {
            row.put(key, value);
        }
    }

    @Override
    public void onItemClick(ArticleData item) {
        ChatUtils.openArticle(getActivity(), item.getId(), item.getTitle(), null, null, null);
    }
}
