/*
 * Shows the cached articles through ChatListAdapter and refreshes them while the tab is visible.
 * onResume registers a local receiver for "receivearticles", shows what ChatUtils has cached, then
 * starts an ArticleListFetcher; when the broadcast arrives the receiver reads the cache again. The
 * receiver is removed in onPause, so updates reach the list only between resume and pause. A tap
 * opens the article through ChatUtils.openArticle.
 */
package app.chat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.articles.ArticleListFetcher;
import app.articles.ChatUtils;
import app.chat.adapter.ChatListAdapter;
import listeners.ChatListListener;
import models.ArticleData;
import sdk.LayoutRes;

/**
 * The other tab: the articles, listed by ChatListAdapter under its section headers. Opening the
 * tab fetches them again; the stored ones show until the "receivearticles" broadcast tells they
 * were replaced. A tap opens that article.
 */
public class OtherFragment extends Fragment implements ChatListListener {

    private ChatListAdapter adapter = new ChatListAdapter(new ArrayList<ArticleData>(), this);

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showArticles();
        }
    };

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
        // Registered before the fetcher starts, so a broadcast sent when it finishes cannot arrive
        // before the receiver listens.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("receivearticles"));
        showArticles();
        new ArticleListFetcher(null, 0).start();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; without it the receiver would keep updating a
        // paused fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Runs from onResume and from the receiver; LocalBroadcastManager delivers on the main thread,
     * so both calls touch the adapter on that thread.
     */
    private void showArticles() {
        ArrayList<ArticleData> articles = ChatUtils.getCachedArticles(null);
        adapter.updateItemsHighlightFirst(articles);
        adapter.updateItemsShowFooter(articles);
    }

    @Override
    public void onItemClick(ArticleData item) {
        ChatUtils.openArticle(getActivity(), item.getId(), item.getTitle(), null, null, null);
    }
}
