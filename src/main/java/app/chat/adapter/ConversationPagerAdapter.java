/*
 * Supplies one or two tab fragments and maps each pager position to one of them by the name of the
 * tab at that position. The constructor creates a fragment only for each enabled tab.
 */
package app.chat.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.articles.DialogUtils;
import app.chat.ui.ConversationsFragment;
import app.chat.ui.OtherFragment;

import config.TabType;

public class ConversationPagerAdapter extends FragmentPagerAdapter {

    private boolean showOther = false;
    private boolean showConversations = false;
    private ConversationsFragment conversationsFragment;
    private OtherFragment otherFragment;

    public ConversationPagerAdapter(FragmentManager fragmentManager, boolean showConversations, boolean showOther) {
        super(fragmentManager);

        this.showOther = showOther;
        this.showConversations = showConversations;

        if (showConversations) {

            conversationsFragment = new ConversationsFragment();
        }

        if (showOther) {

            otherFragment = new OtherFragment();
        }
    }

    @Override
    public Fragment getItem(int position) {

        // A position maps to the conversations fragment only when its tab name matches the
        // Conversations kind and that tab is enabled; any other position gets the other fragment.
        if(DialogUtils.getTabs().get(position).name().equals(TabType.Kind.Conversations.name()) && showConversations) {
            return conversationsFragment;
        }

        return otherFragment;
    }

    @Override
    public int getCount() {

        // Two pages only when both tabs are enabled; with one enabled, or none, the pager reports
        // a single page.
        return showOther && showConversations ? 2 : 1;
    }

    public boolean isShowOther() {
        return showOther;
    }

    public boolean isShowConversations() {
        return showConversations;
    }
}
