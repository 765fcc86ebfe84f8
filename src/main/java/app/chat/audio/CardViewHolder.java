/*
 * Binds a card message by first clearing the previous content, since holders are reused, then
 * filling in the title, the subtitle and the URL of the card's first image. The image view is
 * hidden when there is no URL. The image itself is fetched by release and cleared by pause, so a
 * loaded picture is held only between those calls. A tap on the image reports the message and
 * index 0 to the action listener.
 */
package app.chat.audio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Hashtable;

import app.chat.adapter.MessageAdapter;
import images.ImageLoader;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import sdk.ViewIds;

/**
 * A bot card: its first image, title and subtitle. The image is loaded only while the row is on
 * screen.
 */
public class CardViewHolder extends MessageViewHolder {
    private final ImageView imageView;
    private final TextView titleText;
    private final TextView subtitleText;
    private final MessageActionListener listener;
    /**
     * URL of the first image of the bound message, or null. It is kept so that release can load it
     * again after pause has cleared the view.
     */
    private String imageUrl;

    public CardViewHolder(View view, boolean incoming, CardListener cardListener, MessageAdapter adapter, MessageActionListener listener) {
        super(view, incoming);
        this.listener = listener;
        imageView = view.findViewById(ViewIds.cardImage);
        titleText = view.findViewById(ViewIds.cardTitle);
        subtitleText = view.findViewById(ViewIds.card_subtitle);
    }

    @Override
    public void bind(Chat chat, final ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        MessageContent.CardContent card = message.getContent() != null ? message.getContent().getCard() : null;
        // Reset before the new card is read, so a card without images never shows the previous
        // message's picture.
        imageUrl = null;
        titleText.setText(null);
        subtitleText.setText(null);
        if (card != null) {
            MessageAdapter.setMessageText(titleText, card.getTitle(), incoming);
            subtitleText.setText(card.getSubtitle());
            ArrayList images = card.getImages();
            if (images != null && !images.isEmpty()) {
                // Each image entry is a Hashtable whose "image" key holds the URL; only the first
                // entry is used here.
                imageUrl = (String) ((Hashtable) images.get(0)).get("image");
            }
        }
        imageView.setVisibility(imageUrl == null ? View.GONE : View.VISIBLE);
        // The image is loaded at bind as well, since the row is about to be shown.
        release();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openBotCardImage(message, 0);
                }
            }
        });
    }

    /**
     * Called when the row comes on screen: loads the image.
     */
    public void release() {
        if (imageUrl != null) {
            ImageLoader.load(imageView, imageUrl, 12);
        }
    }

    /**
     * Called when the row leaves the screen: drops the image.
     */
    public void pause() {
        // Glide's clear cancels any pending load for this view and releases the image it was
        // showing.
        Glide.with(imageView).clear(imageView);
    }
}
