/*
 * Binds one article row in a list: a theme-dependent icon, a decoded title, a singular or plural
 * count line, and an optional badge section. A tap on the row is forwarded to the item listener.
 * The badge drawable is tinted once in the constructor; bind only toggles its visibility.
 */
package app.chat.audio;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import ui.UiUtils;
import styling.ViewStyler;
import models.ArticleData;
import listeners.ReactionItemListener;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.StringRes;
import sdk.ViewIds;

public class ReactionItemHolder extends RecyclerView.ViewHolder {
    private ReactionItemListener listener;
    private RelativeLayout container;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private TextView countView;
    private View divider;
    private ImageView badgeView;

    public ReactionItemHolder(View itemView, ReactionItemListener listener) {
        super(itemView);
        this.listener = listener;
        container = itemView.findViewById(ViewIds.itemLayout);
        ViewStyler.applyBackgroundColor(container, ColorRes.itemBackgroundColor);
        iconView = itemView.findViewById(ViewIds.itemIcon);
        titleView = itemView.findViewById(ViewIds.itemTitle);
        titleView.setTypeface(UiUtils.getRegularFont());
        subtitleView = itemView.findViewById(ViewIds.itemSubtitle);
        subtitleView.setTypeface(UiUtils.getRegularFont());
        countView = itemView.findViewById(ViewIds.itemCount);
        countView.setTypeface(UiUtils.getRegularFont());
        divider = itemView.findViewById(ViewIds.itemDivider);
        badgeView = itemView.findViewById(ViewIds.itemBadge);
        badgeView.setImageDrawable(ChatUtils.getTintedDrawable(badgeView.getContext(), DrawableRes.likeIcon, ThemeUtils.getColor(container.getContext(), ColorRes.badgeColor)));
    }

    public void bind(final ArticleData article) {
        String theme = ThemeUtils.getThemeName(iconView.getContext());
        // Any theme name other than DARK, compared ignoring case, gets the light icon; this
        // includes a null name.
        if ("DARK".equalsIgnoreCase(theme)) {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.listIconDark));
        } else {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.listIconLight));
        }
        titleView.setText(ChatUtils.decodeText(article.getTitle()));
        String counttext = null;
        // Only counts above 1 use the plural string; 0 and 1 both use the singular one. For
        // example, 3 formats the plural string with 3, and 0 formats the singular string with 0.
        if (article.getCount() > 1) {
            counttext = String.format(subtitleView.getContext().getString(StringRes.itemCountPlural), article.getCount());
        } else {
            counttext = String.format(subtitleView.getContext().getString(StringRes.itemCountSingular), article.getCount());
        }
        subtitleView.setText(counttext);
        // The divider, number and badge icon are shown or hidden together, so a zero or negative
        // badge count leaves no gap behind.
        if (article.getBadgeCount() > 0) {
            divider.setVisibility(View.VISIBLE);
            countView.setVisibility(View.VISIBLE);
            badgeView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(article.getBadgeCount()));
        } else {
            divider.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
            badgeView.setVisibility(View.GONE);
        }
        // Replaced on each bind because rows are recycled; the captured article is the one passed
        // to this call.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(article);
                }
            }
        });
    }
}
