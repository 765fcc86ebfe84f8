package listeners;

import models.ChatMessage;

/**
 * Actions on the chat as a whole and on a chosen message.
 */
public interface ChatActionListener {

    void copyMessage(ChatMessage message);

    void confirmDelete();

    void showChatDetails();
}
