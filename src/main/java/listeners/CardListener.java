package listeners;

import java.util.Hashtable;

import models.ChatOption;

/**
 * Answers given on a bot card or prompt row.
 */
public interface CardListener {

    void selectAgent(ChatOption option);

    void submitFeedback(String message, boolean resolved);

    void skipQuestion();

    /** A card's reply: the text shown for it and the values sent with it. */
    void handleSendFailure(String message, Hashtable data);

    /** A card's answer resent by chat status (open chat: card; bot chat: plain); data may be null. */
    void retryFailedMessage(String message, Hashtable data);

    /** A suggestion picked under the last message; data may be null. */
    void onSuggestionSelected(String message, Hashtable data);

    void onActionClicked();
}
