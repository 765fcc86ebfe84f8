/*
 * Builds and shows a new AlertDialog on every call to show, listing the current items by their
 * string form under a fixed title, with positive and negative buttons that both call the single
 * listener given at construction.
 */
package widgets;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import sdk.R;

/**
 * Confirmation dialog that lists the given items. Its positive and negative buttons report to the
 * listener given at creation.
 */
public class ItemSelectionDialog {

    private final Activity activity;
    private final DialogInterface.OnClickListener listener;
    /**
     * Starts empty so show works before setItems is called; setItems keeps the caller's list
     * itself, so later changes to it appear in the next show.
     */
    private ArrayList items = new ArrayList();

    public ItemSelectionDialog(Activity activity, DialogInterface.OnClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void show() {
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // String.valueOf turns a null item into the text "null" instead of throwing.
            labels[i] = String.valueOf(items.get(i));
        }
        // Both buttons share one listener, which tells them apart by the which argument,
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_messages_title)
                .setItems(labels, null)
                .setPositiveButton(R.string.delete_message, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }
}
