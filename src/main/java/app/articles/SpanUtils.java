package app.articles;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

/**
 * Span helpers for message texts.
 */
public class SpanUtils {

    /**
     * Starts a new line whose text, appended next, is drawn small in one colour: color when
     * highlight is set, else lineColor, or darkLineColor under the dark theme.
     */
    public static SpannableStringBuilder appendStyled(Context context, SpannableStringBuilder builder, int color, int lineColor, int darkLineColor, boolean highlight) {
        int start = builder.length();
        builder.append("\n");
        int spanColor = highlight ? color : ("DARK".equalsIgnoreCase(ThemeUtils.getThemeName(context)) ? darkLineColor : lineColor);
        // Inclusive at the end, so the text appended next falls inside the spans.
        builder.setSpan(new ForegroundColorSpan(spanColor), start, builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.5f), start, builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder append(SpannableStringBuilder builder, String text) {
        return builder.append(text);
    }

    /**
     * True for null, empty or blank text.
     */
    public static boolean isEmpty(String text) {
        return text == null || TextUtils.isEmpty(text.trim());
    }
}
