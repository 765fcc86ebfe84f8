package app.articles;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import sdk.R;

/**
 * Colours and shapes of the chat's views, read from the context's theme: the chat's colours are
 * theme attributes (sdk.ColorRes), so a host theme can change them.
 */
public class ThemeUtils {

    /**
     * The colour an id names: a theme attribute (resolved in the context's theme; it may hold a
     * colour or name a colour resource or list) or a colour resource.
     */
    public static int getColor(Context context, int id) {
        Resources resources = context.getResources();
        if ("attr".equals(resources.getResourceTypeName(id))) {
            TypedValue value = new TypedValue();
            if (!context.getTheme().resolveAttribute(id, value, true)) {
                return Color.TRANSPARENT;
            }
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            id = value.resourceId;
            if (id == 0) {
                return Color.TRANSPARENT;
            }
        }
        ColorStateList list = ContextCompat.getColorStateList(context, id);
        return list != null ? list.getDefaultColor() : Color.TRANSPARENT;
    }

    public static int getAccentColor(Context context) {
        return getColor(context, R.attr.colorAccent);
    }

    public static int getIconColor(Context context) {
        return getColor(context, android.R.attr.textColorSecondary);
    }

    /**
     * "DARK" for a dark theme, else "LIGHT".
     */
    public static String getThemeName(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN && value.data == 0) {
            return "DARK";
        }
        return "LIGHT";
    }

    /** 1 for a dark theme, 0 for a light one. */
    public static int getThemeType(Context context) {
        return "DARK".equals(getThemeName(context)) ? 1 : 0;
    }

    /**
     * How choice lists are laid out: "VERTICAL" or "HORIZONTAL" (the theme's chatChoiceOrientation).
     */
    public static String getChoiceOrientation(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.chatChoiceOrientation, value, true) && value.string != null) {
            return value.string.toString();
        }
        return "HORIZONTAL";
    }

    /** The colour with alpha set to the given percent. */
    public static int withAlpha(int color, int percent) {
        return Color.argb(Math.round(255 * percent / 100f), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** A filled shape (GradientDrawable shape: 0 rectangle, 1 oval). */
    public static GradientDrawable createBackground(int shape, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        return drawable;
    }

    /** A filled shape with rounded corners (px) and a stroke (px wide; 0 for none). */
    public static GradientDrawable createBackground(int shape, int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = createBackground(shape, color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }
}
