/*
 * Shows a shared location as a card with a preview image and the message text, and opens a map
 * search for it when tapped. The constructor finds and styles the views once. bind reads the
 * latitude, longitude and image path from the message's location data under the keys lat, lng and
 * image, then builds the click handler from them. Each rebind therefore replaces the handler with
 * one for the new message.
 */
package app.chat.audio;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import models.Chat;
import models.ChatMessage;
import sdk.ViewIds;
import images.ImageLoader;
import ui.UiUtils;

public class LocationFieldHolder extends MessageViewHolder {
    private LinearLayout container, contentView;
    private ImageView iconView;
    private TextView titleView;

    public LocationFieldHolder(View itemView, boolean incoming) {
        super(itemView, incoming);

        container = itemView.findViewById(ViewIds.locationContainer);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));

        contentView = itemView.findViewById(ViewIds.locationContent);
        contentView.setBackgroundColor(ThemeUtils.getAccentColor(itemView.getContext()));

        iconView = itemView.findViewById(ViewIds.locationImage);
        titleView = itemView.findViewById(ViewIds.locationTitle);
        titleView.setTypeface(UiUtils.getRegularFont());
    }

    @Override
    public void bind(Chat chat, final ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);

        // The location data is cast to a Hashtable without a check, so bind expects the message to
        // carry location content of that type.
        Hashtable<String, Object> location = (Hashtable) message.getContent().getLocation().getData();

        final String latitude = ChatUtils.toNonNullString(location.get("lat"));
        final String longitude = ChatUtils.toNonNullString(location.get("lng"));
        final String imagePath = ChatUtils.toNonNullString(location.get("image"));

        ImageLoader.load(iconView, imagePath, 12);
        titleView.setText(message.getMessage());

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder locationUrl = new StringBuilder();
                locationUrl.append("https://maps.google.com/maps?");
                locationUrl.append("q=");
                try {
                    locationUrl.append(URLEncoder.encode(message.getMessage(), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    ChatUtils.logException(ex);
                }
                locationUrl.append("@").append(latitude).append(",").append(longitude);

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(locationUrl.toString()));

                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
                    // startActivity throws when no app can handle the intent, so when nothing
                    // matches the tap does nothing.
                    itemView.getContext().startActivity(mapIntent);
                }
            }
        });
    }
}
