package styling;

import android.graphics.PorterDuff;
import android.view.View;

import app.articles.ThemeUtils;

/**
 * Colours views from the theme.
 */
public class ViewStyler {

    /**
     * Tints the view's background with the theme colour colorAttr, or fills the view with it when
     * it has no background.
     */
    public static void applyBackgroundColor(View view, int colorAttr) {
        int color = ThemeUtils.getColor(view.getContext(), colorAttr);
        if (view.getBackground() != null) {
            view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            view.setBackgroundColor(color);
        }
    }
}
