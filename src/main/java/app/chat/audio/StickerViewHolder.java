/*
 * Binds a message by loading its content image URL into a single image view, with nothing drawn
 * when the content carries no image.
 */
package app.chat.audio;

import android.view.View;
import android.widget.ImageView;

import images.ImageLoader;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import sdk.ViewIds;

/**
 * A sticker: the message's image without a bubble.
 */
public class StickerViewHolder extends MessageViewHolder {
    private final ImageView stickerImage;

    public StickerViewHolder(View view, boolean incoming, CardListener cardListener, MessageActionListener listener) {
        super(view, incoming);
        stickerImage = view.findViewById(ViewIds.stickerImage);
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        // Cleared first, so a reused holder does not show the previous sticker while the new one
        // loads, or when the message has no image.
        stickerImage.setImageDrawable(null);
        if (message.getContent() != null && message.getContent().getImage() != null) {
            ImageLoader.load(stickerImage, message.getContent().getImage().getUrl());
        }
    }
}
