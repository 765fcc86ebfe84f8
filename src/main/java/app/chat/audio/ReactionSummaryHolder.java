/*
 * Binds one summary row: a theme-dependent icon, a decoded title and a singular or plural count
 * string, with a row tap passed to the summary listener.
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
import models.ReactionSummary;
import listeners.ReactionSummaryListener;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.StringRes;
import sdk.ViewIds;

public class ReactionSummaryHolder extends RecyclerView.ViewHolder {
    private ReactionSummaryListener listener;
    private RelativeLayout container;
    private TextView labelView;
    private TextView countView;
    private ImageView iconView;

    public ReactionSummaryHolder(View itemView, ReactionSummaryListener listener) {
        super(itemView);
        this.listener = listener;
        container = itemView.findViewById(ViewIds.summaryLayout);
        ViewStyler.applyBackgroundColor(container, ColorRes.summaryBackgroundColor);
        labelView = itemView.findViewById(ViewIds.summaryTitle);
        labelView.setTypeface(UiUtils.getRegularFont());
        countView = itemView.findViewById(ViewIds.summaryCount);
        countView.setTypeface(UiUtils.getRegularFont());
        iconView = itemView.findViewById(ViewIds.summaryIcon);
    }

    public void bind(final ReactionSummary summary) {
        String theme = ThemeUtils.getThemeName(iconView.getContext());
        // Any theme name other than DARK, compared ignoring case and including null, falls back to
        // the light icon.
        if ("DARK".equalsIgnoreCase(theme)) {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.listIconDark));
        } else {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.listIconLight));
        }
        labelView.setText(ChatUtils.decodeText(summary.getTitle()));
        String counttext = null;
        // Counts of 0 and 1 take the singular format, and 2 or more take the plural; the number is
        // substituted into either one.
        if (summary.getCount() > 1) {
            counttext = String.format(countView.getContext().getString(StringRes.summaryCountPlural), summary.getCount());
        } else {
            counttext = String.format(countView.getContext().getString(StringRes.summaryCountSingular), summary.getCount());
        }
        countView.setText(counttext);
        // Set anew on each bind so a recycled row reports the summary it now shows. A null
        // listener makes taps do nothing.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSummaryClick(summary);
                }
            }
        });
    }

}
