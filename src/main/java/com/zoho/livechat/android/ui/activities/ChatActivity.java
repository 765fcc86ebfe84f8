package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.chat.ui.BaseChatFragment;
import app.chat.ui.ChatFragment;
import sdk.R;

/**
 * The chat screen the host app opens. It shows ChatFragment in fragment_container and hands it the
 * intent's "chid", "convID", "question" and "join_proactive_chat" (the host joins the proactive chat). Without a "chid" a new conversation is opened under
 * the placeholder id "temp_chid". Its toolbar is the action bar; pickers opened over the screen
 * set their own, so the toolbar is set again when they are closed.
 */
public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        final Toolbar toolbar = findViewById(R.id.chat_toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setSupportActionBar(toolbar);
                    invalidateOptionsMenu();
                }
            }
        });
        if (savedInstanceState == null) {
            String chid = getIntent().getStringExtra("chid");
            Bundle args = new Bundle();
            args.putString("chid", chid != null ? chid : "temp_chid");
            args.putString("convID", getIntent().getStringExtra("convID"));
            args.putString("question", getIntent().getStringExtra("question"));
            args.putBoolean("join_proactive_chat", getIntent().getBooleanExtra("join_proactive_chat", false));
            ChatFragment fragment = new ChatFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, ChatFragment.class.getName())
                    .commit();
        }
    }

    /** The screen asks for its permissions through this activity: the answer goes to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BaseChatFragment && ((BaseChatFragment) fragment).handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
