package listeners;

import models.ChatOption;
import models.FormField;

/**
 * Told by the bot form flow (SendMessageThread) how a step ended.
 */
public interface ChatEventListener {

    void openChatById(String chatId);

    void fillVisitorInfo(FormField field);

    void onChatSelected(ChatOption option, String chatId);
}
