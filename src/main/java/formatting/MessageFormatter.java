package formatting;

import android.text.Spannable;
import android.text.SpannableString;

/**
 * Turns message text into display text: the emoji short codes the chat sends (":thumbsup:" ...)
 * become emoji.
 */
public class MessageFormatter {

    private static final String[][] EMOJI = {
            {":thumbsup:", "\uD83D\uDC4D"},
            {":thumbsdown:", "\uD83D\uDC4E"},
            {":smile:", "\uD83D\uDE04"},
            {":heart:", "\u2764\uFE0F"},
    };

    private static MessageFormatter instance;

    public static synchronized MessageFormatter getInstance() {
        if (instance == null) {
            instance = new MessageFormatter();
        }
        return instance;
    }

    /**
     * Null gives an empty text.
     */
    public Spannable toSpannable(String text) {
        if (text == null) {
            return new SpannableString("");
        }
        for (String[] emoji : EMOJI) {
            text = text.replace(emoji[0], emoji[1]);
        }
        return new SpannableString(text);
    }
}
