/*
 * Binds a card message as a title and a strip of images, each entry a Hashtable holding an "image"
 * URL, shown through the nested ImageAdapter. A fresh ImageAdapter is built on each bind and also
 * kept in a field. This lets pause detach it from the list and release attach the same adapter
 * again without rebuilding it. A tap on an image reports the message and that image's position to
 * the action listener.
 */
package app.chat.audio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;

import app.chat.adapter.MessageAdapter;
import images.ImageLoader;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import sdk.LayoutRes;
import sdk.ViewIds;

/**
 * A bot card's images in a horizontal strip under its title. A tap on an image opens it. The
 * images are shown only while the row is on screen.
 */
public class CarouselViewHolder extends MessageViewHolder {
    private final TextView titleText;
    /**
     * Package-visible so that GalleryViewHolder can replace the horizontal layout manager with a
     * grid.
     */
    final RecyclerView imageList;
    private final MessageActionListener listener;
    /**
     * Adapter for the currently bound message; it is kept even while detached so that release can
     * put it back.
     */
    private ImageAdapter imageAdapter;

    public CarouselViewHolder(View view, boolean incoming, CardListener cardListener, MessageAdapter adapter, MessageActionListener listener) {
        super(view, incoming);
        this.listener = listener;
        titleText = view.findViewById(ViewIds.title);
        imageList = view.findViewById(ViewIds.mediaList);
        imageList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        MessageContent.CardContent card = message.getContent() != null ? message.getContent().getCard() : null;
        // A missing card or image list gives an empty list, so the strip shows no images instead
        // of failing.
        ArrayList images = card != null && card.getImages() != null ? card.getImages() : new ArrayList();
        // Falls back to the message's own text when the card has no title.
        MessageAdapter.setMessageText(titleText, card != null && card.getTitle() != null ? card.getTitle() : message.getMessage(), incoming);
        imageAdapter = new ImageAdapter(message, images);
        imageList.setAdapter(imageAdapter);
    }

    /**
     * Called when the row comes on screen: shows the images again.
     */
    public void release() {
        // Reattaches only after pause has detached the adapter, so a row that never left the
        // screen is not rebound.
        if (imageList.getAdapter() == null) {
            imageList.setAdapter(imageAdapter);
        }
    }

    /**
     * Called when the row leaves the screen: stops scrolling and drops the images.
     */
    public void pause() {
        imageList.stopScroll();
        // A null adapter removes the image rows, so no images stay displayed while the row is off
        // screen.
        imageList.setAdapter(null);
    }

    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {
        private final ChatMessage message;
        private final ArrayList images;

        ImageAdapter(ChatMessage message, ArrayList images) {
            this.message = message;
            this.images = images;
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_media_image, parent, false));
        }

        @Override
        public void onBindViewHolder(final ImageHolder holder, int position) {
            // Each entry must be a Hashtable holding an "image" String; any other type throws a
            // ClassCastException here.
            ImageLoader.load(holder.imageView, (String) ((Hashtable) images.get(position)).get("image"), 12);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at click time, so it matches the image's current
                        // place in the strip.
                        listener.openBotCardImage(message, holder.getAdapterPosition());
                    }
                }
            });
        }

        class ImageHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;

            ImageHolder(View view) {
                super(view);
                imageView = view.findViewById(ViewIds.mediaImage);
            }
        }
    }
}
