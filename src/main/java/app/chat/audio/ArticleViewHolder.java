/*
 * Renders a chat message that points to an article as a tappable card. The constructor looks up
 * and styles the card's views once, and bind fills them from the message content each time the
 * holder is reused. bind takes the source name and icon id from the primary source table, or from
 * the secondary one if there is no primary. loadIcon shows a theme-dependent default drawable
 * before requesting the remote image through ImageLoader, so the default stays if loading fails. A
 * tap on the container opens the article by its id through ChatUtils.openArticle.
 */
package app.chat.audio;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.listeners.OpenArticleListener;

import java.util.Hashtable;

import config.ServerConfig;
import images.ImageLoader;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.StringRes;
import sdk.ViewIds;
import ui.UiUtils;
import app.articles.ChatUtils;
import app.articles.ThemeUtils;

public class ArticleViewHolder extends MessageViewHolder implements View.OnClickListener {

    private LinearLayout container, iconFrame;
    private ImageView iconView;
    private TextView nameText, typeLabel, titleText;

    public ArticleViewHolder(View mainView, boolean incoming, CardListener cardListener, MessageActionListener actionListener) {
        super(mainView, incoming);
        setListener(cardListener);
        container = mainView.findViewById(ViewIds.articleContainer);
        // The card width is capped at the holder's maximum width. RelativeLayout params are used,
        // so the container is expected to sit inside a RelativeLayout.
        container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        iconFrame = mainView.findViewById(ViewIds.articleIconFrame);
        // Gives the icon frame a background built from the theme's icon background colour and a 12
        // dp size converted to pixels.
        iconFrame.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getColor(iconFrame.getContext(), ColorRes.iconBackground), UiUtils.dpToPx(12), 0, -1));
        typeLabel = mainView.findViewById(ViewIds.articleTypeLabel);
        typeLabel.setTextColor(ThemeUtils.getColor(typeLabel.getContext(), ColorRes.labelText));
        typeLabel.setTypeface(UiUtils.getMediumTypeface());
        titleText = mainView.findViewById(ViewIds.articleTitle);
        titleText.setTextColor(ThemeUtils.getColor(titleText.getContext(), android.R.attr.textColorPrimary));
        titleText.setTypeface(UiUtils.getMediumTypeface());
        iconView = mainView.findViewById(ViewIds.articleIcon);
        nameText = mainView.findViewById(ViewIds.articleSourceName);
        nameText.setTextColor(ThemeUtils.getColor(nameText.getContext(), android.R.attr.textColorSecondary));
        nameText.setTypeface(UiUtils.getRegularFont());
    }

    /**
     * Resets the icon to a themed default and, when an id is given, replaces it with the remote
     * image once that image loads.
     */
    private void loadIcon(String icon) {
        // Tints the icon's existing background, so the layout must give iconView a background
        // drawable or getBackground returns null here.
        iconView.getBackground().setColorFilter(ThemeUtils.getColor(iconView.getContext(),ColorRes.iconBackground), PorterDuff.Mode.SRC_ATOP);
        Drawable defaultIcon;
        // Only a theme name equal to "DARK", ignoring case, picks the dark icon. Any other name,
        // including null, gets the light one.
        if("DARK".equalsIgnoreCase(ThemeUtils.getThemeName(iconView.getContext()))){
            defaultIcon = AppCompatResources.getDrawable(iconView.getContext(), DrawableRes.articleIconDark);
        }
        else{
            defaultIcon = AppCompatResources.getDrawable(iconView.getContext(), DrawableRes.articleIconLight);
        }
        // The default is set before any request, so a recycled holder never keeps the previous
        // article's icon while loading or when the id is null.
        iconView.setImageDrawable(defaultIcon);
        if (icon != null) {
            // The id is turned into a URL by ServerConfig.buildImageUrl, and the default drawable
            // and the raw id are passed to the loader as well.
            ImageLoader.loadImage(iconView, ServerConfig.buildImageUrl(icon, false), null, true, true,new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                    // Keep the themed default icon when the image cannot be loaded
                    iconView.setImageDrawable(defaultIcon);
                    // Returning true marks the failure as handled, so Glide does not apply its own
                    // error handling to the target.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide set the loaded drawable on the view as usual.
                    return false;
                }
            },defaultIcon,icon);
        }
    }

    @Override
    public void bind(final Chat chat, final ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        MessageContent content = message.getContent();

        if (content != null) {
            if(content.getType() != null) {
                if (content.getPrimarySource() != null) {
                    Hashtable hashtable = content.getPrimarySource();
                    nameText.setText(ChatUtils.asText(hashtable.get("name")));
                    loadIcon(ChatUtils.asText(hashtable.get("id")));
                } else if (content.getSecondarySource() != null) {
                    Hashtable hashtable = content.getSecondarySource();
                    nameText.setText(ChatUtils.asText(hashtable.get("name")));
                    loadIcon(ChatUtils.asText(hashtable.get("id")));
                }
                String type = content.getType();
                // The type label is only set for type "article", ignoring case. For any other type
                // it keeps its previous text.
                if (type != null && type.equalsIgnoreCase("article")) {
                    typeLabel.setText(typeLabel.getContext().getResources().getString(StringRes.articleLabel));
                }
                titleText.setText(content.getTitle());
            }
        }
        // The listener is replaced on every bind and captures this message's content, so a
        // recycled card opens the right article. A tap does nothing without content or an article
        // id.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(content != null && content.getArticleId() != null) {
                    // The activity is read from ChatSdk at tap time, not at bind time.
                    ChatUtils.openArticle(ChatSdk.getInstance().getCurrentActivity(), content.getArticleId(), content.getTitle(), content.getCategoryId(), content.getLanguage(), new OpenArticleListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(int i, String s) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

}
