/*
 * Shows one article entry in a RecyclerView list, with an optional section heading above it, and
 * forwards taps on the row to a ChatListListener. The constructor styles the views once, and bind
 * sets the heading and title for each position.
 */
package app.chat.audio;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import listeners.ChatListListener;
import models.ArticleData;
import sdk.ColorRes;
import sdk.StringRes;
import sdk.ViewIds;
import styling.ViewStyler;
import ui.UiUtils;
import app.articles.ChatUtils;

public class OptionViewHolder extends RecyclerView.ViewHolder {

    private TextView timeText,labelText;
    private LinearLayout actionContainer;

    private ChatListListener listener;

    public OptionViewHolder(View mainView, ChatListListener listener) {
        super(mainView);
        this.listener = listener;
        labelText=mainView.findViewById(ViewIds.optionLabel);
        labelText.setTypeface(UiUtils.getMediumTypeface());
        timeText = mainView.findViewById(ViewIds.optionText);
        timeText.setTypeface(UiUtils.getRegularFont());
        actionContainer=mainView.findViewById(ViewIds.optionContainer);
        ViewStyler.applyBackgroundColor(actionContainer,ColorRes.optionBackground);
    }

    public void bind(ArticleData data, boolean isFirst, boolean isLast) {
        // Only the first and last rows show a heading. In a one-item list both flags are true and
        // the first-section title is used.
        if(isFirst || isLast){
            labelText.setVisibility(View.VISIBLE);
            if(isFirst){
                labelText.setText(StringRes.firstSectionTitle);
            }
            else{
                labelText.setText(StringRes.lastSectionTitle);
            }
        }
        else{
            labelText.setVisibility(View.GONE);
        }
        // The title goes through ChatUtils.decodeText before it is shown.
        timeText.setText(ChatUtils.decodeText(data.getTitle()));
        // The listener is fixed at construction, so with a null listener the row never gets a
        // click handler. Otherwise each bind replaces the handler so the tap reports this row's
        // data.
        if (listener !=  null) {
            actionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(data);
                }
            });
        }
    }
}
