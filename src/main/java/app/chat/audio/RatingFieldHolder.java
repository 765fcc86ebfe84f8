/*
 * Shows a bot card with a title, an optional image and a row of 3 to 10 rating stars. Ten star
 * buttons and images are looked up once in the constructor. bind shows the first maxRating of them
 * through showStars, resets their tint to the unselected color, sizes them through sizeStars and
 * makes the holder their click listener. onClick reads the tapped star's tag as the rating, tints
 * the stars up to it as selected and the rest as unselected, then after 100 ms sends the rating as
 * star-rating data to the CardListener.
 */
package app.chat.audio;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;

import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import app.chat.adapter.MessageAdapter;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.ViewIds;
import images.ImageLoader;
import ui.UiUtils;

public class RatingFieldHolder extends MessageViewHolder implements View.OnClickListener {
    private LinearLayout container;
    private CardListener valueListener;
    private MessageActionListener actionListener;
    private ImageView iconView;
    private TextView titleView;
    private LinearLayout starsContainer;
    /**
     * Slot i holds the button for the star worth i + 1. The array has one entry per star layout in
     * the view, ten in all.
     */
    private RelativeLayout[] starButtons = new RelativeLayout[10];
    /**
     * Images paired by index with starButtons and re-tinted to show the selection.
     */
    private ImageView[] starImages = new ImageView[10];

    public RatingFieldHolder(View itemView, boolean incoming, CardListener listener, MessageActionListener messageActionListener) {
        super(itemView, incoming);
        // The CardListener goes to the base holder and is kept here for sending the rating.
        super.setListener(listener);

        valueListener = listener;
        actionListener = messageActionListener;

        container = itemView.findViewById(ViewIds.ratingCardContainer);
        // Starts at full card width; bind switches to wrapping when neither the image nor the
        // stars show.
        container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));

        iconView = itemView.findViewById(ViewIds.cardImage);

        titleView = itemView.findViewById(ViewIds.cardTitle);
        titleView.setTypeface(UiUtils.getRegularFont());
        enableLinks(titleView);

        starsContainer = itemView.findViewById(ViewIds.ratingStarsLayout);

        starButtons[0] = itemView.findViewById(ViewIds.starLayout1);
        starButtons[1] = itemView.findViewById(ViewIds.starLayout2);
        starButtons[2] = itemView.findViewById(ViewIds.starLayout3);
        starButtons[3] = itemView.findViewById(ViewIds.starLayout4);
        starButtons[4] = itemView.findViewById(ViewIds.starLayout5);
        starButtons[5] = itemView.findViewById(ViewIds.starLayout6);
        starButtons[6] = itemView.findViewById(ViewIds.starLayout7);
        starButtons[7] = itemView.findViewById(ViewIds.starLayout8);
        starButtons[8] = itemView.findViewById(ViewIds.starLayout9);
        starButtons[9] = itemView.findViewById(ViewIds.starLayout10);

        starImages[0] = itemView.findViewById(ViewIds.starImage1);
        starImages[1] = itemView.findViewById(ViewIds.starImage2);
        starImages[2] = itemView.findViewById(ViewIds.starImage3);
        starImages[3] = itemView.findViewById(ViewIds.starImage4);
        starImages[4] = itemView.findViewById(ViewIds.starImage5);
        starImages[5] = itemView.findViewById(ViewIds.starImage6);
        starImages[6] = itemView.findViewById(ViewIds.starImage7);
        starImages[7] = itemView.findViewById(ViewIds.starImage8);
        starImages[8] = itemView.findViewById(ViewIds.starImage9);
        starImages[9] = itemView.findViewById(ViewIds.starImage10);
    }

    /**
     * Star size and margins shrink as the count grows: 3 to 5 stars get 27 dp with 9 dp margins, 6
     * get 25 with 8, 7 get 23 with 6, 8 get 22 with 6, and 9 or more get 18 with 4. Below 3
     * nothing is resized. Only the first maxRating images change, so hidden ones keep their
     * earlier size.
     */
    private void sizeStars(int maxRating) {
        if (maxRating >= 3 && maxRating <= 5) {
            for (int i = 0; i < maxRating; i++) {
                ImageView starView = starImages[i];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(27), UiUtils.dpToPx(27));
                int paddingRoot = UiUtils.dpToPx(9);
                params.setMargins(paddingRoot, paddingRoot, paddingRoot, paddingRoot);
                starView.setLayoutParams(params);
            }
        } else if (maxRating == 6) {
            for (int i = 0; i < maxRating; i++) {
                ImageView starView = starImages[i];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(25), UiUtils.dpToPx(25));
                int paddingRoot = UiUtils.dpToPx(8);
                params.setMargins(paddingRoot, paddingRoot, paddingRoot, paddingRoot);
                starView.setLayoutParams(params);
            }
        } else if (maxRating == 7) {
            for (int i = 0; i < maxRating; i++) {
                ImageView starView = starImages[i];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(23), UiUtils.dpToPx(23));
                int paddingRoot = UiUtils.dpToPx(6);
                params.setMargins(paddingRoot, paddingRoot, paddingRoot, paddingRoot);
                starView.setLayoutParams(params);
            }
        } else if (maxRating == 8) {
            for (int i = 0; i < maxRating; i++) {
                ImageView starView = starImages[i];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(22), UiUtils.dpToPx(22));
                int paddingRoot = UiUtils.dpToPx(6);
                params.setMargins(paddingRoot, paddingRoot, paddingRoot, paddingRoot);
                starView.setLayoutParams(params);
            }
        } else if (maxRating >= 9) {
            for (int i = 0; i < maxRating; i++) {
                ImageView starView = starImages[i];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(18), UiUtils.dpToPx(18));
                int paddingRoot = UiUtils.dpToPx(4);
                params.setMargins(paddingRoot, paddingRoot, paddingRoot, paddingRoot);
                starView.setLayoutParams(params);
            }
        }
    }

    /**
     * Rebuilds the visible set on every bind, since a recycled holder may have shown a different
     * number of stars.
     */
    private void showStars(int maxRating) {
        // Each star is tagged with its rating value, starting at 1
        for (int i = 0; i < 10; i++) {
            RelativeLayout layout = starButtons[i];
            // onClick reads this tag as the rating to send.
            layout.setTag(i + 1);
            layout.setVisibility(View.GONE);
        }

        // Cases fall through so that the first maxRating stars are shown
        switch (maxRating) {
            case 10:
                starButtons[9].setVisibility(View.VISIBLE);
            case 9:
                starButtons[8].setVisibility(View.VISIBLE);
            case 8:
                starButtons[7].setVisibility(View.VISIBLE);
            case 7:
                starButtons[6].setVisibility(View.VISIBLE);
            case 6:
                starButtons[5].setVisibility(View.VISIBLE);
            case 5:
                starButtons[4].setVisibility(View.VISIBLE);
            case 4:
                starButtons[3].setVisibility(View.VISIBLE);
            // Case 3 shows the first three stars together, so any count from 3 to 10 works. Other
            // counts match no case, and every star stays hidden.
            case 3:
                starButtons[2].setVisibility(View.VISIBLE);
                starButtons[1].setVisibility(View.VISIBLE);
                starButtons[0].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bind(Chat chat, final ChatMessage message, boolean showAtLeastOneOption) {
        super.bind(chat, message, showAtLeastOneOption);

        MessageAdapter.setMessageText(titleView, message.getMessage(), incoming);
        titleView.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(28));

        MessageContent content = message.getContent();

        boolean itemVisible = false;

        // The image counts toward full width only when the content, its image and the URL are all
        // non-null.
        if (content != null && content.getImage() != null && content.getImage().getUrl() != null) {
            itemVisible = true;
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(iconView, content.getImage().getUrl(), 12);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Set on every bind so a recycled holder opens the image of the message it now shows.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.openBotCardImage(message);
            }
        });

        if (showAtLeastOneOption) {
            itemVisible = true;
            starsContainer.setVisibility(View.VISIBLE);

            // The count comes from the input field, so the content and its input field must be
            // present when the stars show.
            int maxRating = content.getInputField().getMaxRating();

            showStars(maxRating);

            // Each bind resets the visible stars to the unselected tint, clearing a rating left
            // from a message the holder showed before.
            for (int i = 0; i < maxRating; i++) {
                ImageView imageView = starImages[i];
                imageView.setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), DrawableRes.ratingStar, ThemeUtils.getColor(itemView.getContext(), ColorRes.starUnselected)));
            }

            // Sizing runs after the drawables are set and only touches the first maxRating images.
            sizeStars(maxRating);

            // Only visible stars get the holder as their listener, and the tags set by showStars
            // tell onClick which star was tapped.
            for (RelativeLayout layout : starButtons) {
                if (layout.getVisibility() == View.VISIBLE) {
                    layout.setOnClickListener(this);
                }
            }
        } else {
            starsContainer.setVisibility(View.GONE);
        }

        // Without an image or options the card wraps its content, otherwise it takes the full width
        if (!itemVisible) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        // A view without a rating tag has no value to send, so the tap is ignored.
        if (v.getTag() == null) {
            return;
        }

        // Tapping the fourth star gives 4: images 0 to 3 take the selected tint and images 4 to 9
        // the unselected one.
        int stars = ChatUtils.toInt(v.getTag());

        for (int i = 0; i < stars; i++) {
            ImageView imageView = starImages[i];
            imageView.setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), DrawableRes.ratingStar, ThemeUtils.getColor(itemView.getContext(), ColorRes.starSelected)));
        }

        // When all ten are selected, no star is left to reset.
        if (stars != 10) {
            for (int i = stars; i < 10; i++) {
                ImageView imageView = starImages[i];
                imageView.setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), DrawableRes.ratingStar, ThemeUtils.getColor(itemView.getContext(), ColorRes.starUnselected)));
            }
        }

        if (valueListener != null) {
            // The send is posted 100 ms after the tint change. Each tap posts its own send, so two
            // quick taps send two ratings.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Hashtable<String, String> data = new Hashtable<>();
                    data.put("type", "star-rating");
                    // The same number is sent both as the text and as the value under type
                    // star-rating.
                    data.put("value", String.valueOf(stars));
                    valueListener.handleSendFailure(String.valueOf(stars), data);
                }
            }, 100);
        }
    }
}
