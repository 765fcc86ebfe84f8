package app.chat.audio;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import app.chat.adapter.MessageAdapter;
import listeners.CardListener;
import listeners.MessageActionListener;

/**
 * A bot card's images in a two-column grid: the carousel row laid out as a grid.
 */
public class GalleryViewHolder extends CarouselViewHolder {

    public GalleryViewHolder(View view, boolean incoming, CardListener cardListener, MessageAdapter adapter, MessageActionListener listener) {
        super(view, incoming, cardListener, adapter, listener);
        imageList.setLayoutManager(new GridLayoutManager(view.getContext(), 2));
    }
}
