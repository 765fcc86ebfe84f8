/*
 * Renders a chat message as a titled card whose action button is offered only on the latest
 * message. The constructor looks up and styles the views once, and bind fills them for each
 * message the holder is recycled onto. A tap on the button goes to the shared action listener.
 */
package app.chat.audio;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.articles.ThemeUtils;
import sdk.R;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import ui.UiUtils;

/** View holder class for buttons layout. */
public class ActionButtonViewHolder extends MessageViewHolder {
  private TextView titleView;
  private TextView subtitleView;
  private LinearLayout buttonView;
  private LinearLayout accentBar;
  private MessageActionListener actionListener;
  private LinearLayout container;

  /**
   * Sizes the container to the holder's maximum bubble width with wrapped height, sets the title
   * and subtitle fonts, and tints the accent bar with the theme accent color. These settings last
   * across binds, so bind does not repeat them.
   */
  public ActionButtonViewHolder(View itemView, boolean incoming, MessageActionListener actionListener) {
    super(itemView, incoming);
    this.actionListener=actionListener;
    container=itemView.findViewById(R.id.button_container);
    container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth() ,LinearLayout.LayoutParams.WRAP_CONTENT));

    titleView = itemView.findViewById(R.id.button_title);
    titleView.setTypeface(UiUtils.getMediumTypeface());
    buttonView = itemView.findViewById(R.id.button_view);
    accentBar = itemView.findViewById(R.id.button_accent);
    accentBar.getBackground().setColorFilter(ThemeUtils.getColor(buttonView.getContext(), R.color.accent), PorterDuff.Mode.SRC_ATOP);
    subtitleView = itemView.findViewById(R.id.button_subtitle);
    subtitleView.setTypeface(UiUtils.getRegularFont());
  }

  /**
   * This Method is used to bind the values on views.
   */
  @Override
  public void bind(Chat chatData, ChatMessage chatMessageData, boolean isLastMessage) {

    // Runs the base binding first, then fills this layout's own views.
    super.bind(chatData, chatMessageData,isLastMessage);

      titleView.setText(chatMessageData.getMessage());
      // The subtitle is always the fixed string resource, whatever the message holds.
      subtitleView.setText(R.string.button_subtitle);
      // The button is shown and clickable only when isLastMessage is true. Otherwise it is
      // hidden.
      if(isLastMessage){
          buttonView.setVisibility(View.VISIBLE);
          buttonView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  // With a null listener the tap does nothing instead of throwing.
                  if(actionListener!=null)
                      actionListener.onActionClick();
              }
          });
      }else{
          // GONE rather than INVISIBLE, so the hidden button takes no space in the card; its old
          // click listener stays set, but a GONE view receives no taps.
          buttonView.setVisibility(View.GONE);
      }

  }


}
