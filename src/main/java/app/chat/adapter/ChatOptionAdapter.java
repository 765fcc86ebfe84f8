/*
 * Backs a list view of ChatOption entries, showing each one's name in a row inflated from
 * chat_option_item. The adapter stores the caller's list reference rather than a copy, so its
 * count and rows follow that list.
 */
package app.chat.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import models.ChatOption;
import sdk.R;

/**
 * Rows of the department picker: one name per department.
 */
public class ChatOptionAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<ChatOption> options;

    public ChatOptionAdapter(Activity activity, ArrayList<ChatOption> options) {
        this.activity = activity;
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public ChatOption getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given, so scrolling does not inflate new rows; only the
        // name text is rewritten on each call.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.chat_option_item, parent, false);
        ((TextView) row.findViewById(R.id.chat_option_name)).setText(getItem(position).getName());
        return row;
    }
}
