/*
 * Builds the conversations screen: a ViewPager whose pages and titles follow the tab kinds
 * DialogUtils.getTabs() returns, linked to a TabLayout that shows those titles.
 */
package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.articles.DialogUtils;
import app.chat.adapter.ConversationPagerAdapter;
import config.TabType;
import sdk.R;

/**
 * The conversations screen the host app opens, as it opens ChatActivity: the tabs that
 * DialogUtils.getTabs() gives (the visitor's conversations, the articles) in ConversationPagerAdapter.
 */
public class ConversationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversations);
        final List<TabType.Kind> tabs = DialogUtils.getTabs();
        ViewPager pager = findViewById(R.id.conversations_pager);
        // The adapter only learns whether each kind is present, as two booleans; the order of the
        // list is not passed to it.
        pager.setAdapter(new ConversationPagerAdapter(getSupportFragmentManager(),
                tabs.contains(TabType.Kind.Conversations), tabs.contains(TabType.Kind.Articles)) {
            @Override
            public CharSequence getPageTitle(int position) {
                // Page i is titled from the i-th entry of tabs, and any kind other than
                // Conversations gets the articles title.
                return getString(tabs.get(position) == TabType.Kind.Conversations ? R.string.conversations_tab : R.string.articles_tab);
            }
        });
        ((TabLayout) findViewById(R.id.conversations_tabs)).setupWithViewPager(pager);
    }
}
