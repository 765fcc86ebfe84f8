package app.articles;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import config.TabType;
import sdk.R;

/**
 * Dialogs in the chat's own style, the layout direction, and the tabs of the home screen.
 */
public class DialogUtils {

    /** The style the chat's dialogs use. */
    public static int getThemeResId() {
        return R.style.ThemeOverlay_AppCompat_Dialog_Alert;
    }

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context, getThemeResId());
    }

    /** Whether the visitor's language is written right to left. */
    public static boolean isRightToLeft() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** The home screen's tabs in their order. */
    public static List<TabType.Kind> getTabs() {
        return new ArrayList<>(Arrays.asList(TabType.Kind.values()));
    }
}
