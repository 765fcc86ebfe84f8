/*
 * Click and long-click hand over the message together with its position. openBotCardImage comes
 * with and without a position. onDownloadFailed reports a failed file fetch.
 */
package listeners;

import java.io.File;

import models.ChatMessage;

/**
 * Taps on message rows that the chat screen answers.
 */
public interface MessageActionListener {

    void openFile(File file);

    void openImageViewer(ChatMessage message);

    void openBotCardImage(ChatMessage message);

    void openBotCardImage(ChatMessage message, int position);

    void onMessageClick(ChatMessage message, int position);

    void onMessageLongClick(ChatMessage message, int position);

    void onActionClick();

    void onDownloadFailed();
}
