/*
 * Shows a message right away and then saves it to the database after a delay. The constructor
 * builds a DELIVERED message whose id and time are the given timestamp and adds it to
 * ArticleCache. run updates the chat's last message and broadcasts refreshchatlist. After 1.5 s it
 * refreshes the chat, writes the message to the database and cache, and may copy a saved visitor
 * detail into the chat draft. It then broadcasts refreshchat and sleeps another 1.5 s.
 */
package app.articles;

import android.content.ContentResolver;
import android.content.Intent;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import sdk.ChatSdk;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import models.MessageContent;
import ui.UiUtils;

public class PendingMessageTask implements Runnable {

	private String conversationId, chatId, text, sender, fieldKey;
	private long timestamp;
	private int type;
	private MessageContent content;
	private ChatMessage message;
	private boolean flag;
	private Intent intent;

	public PendingMessageTask(String text, long time, String conversationId, String chatId, String senderName, MessageContent content, int type, String fieldKey, boolean flag, String sender) {
		this.timestamp = time;
		this.conversationId = conversationId;
		this.chatId = chatId;
		this.text = text;
		this.content = content;
		this.type = type;
		this.fieldKey = fieldKey;
		this.flag = flag;
		this.sender = sender;
		// Both time arguments to the builder are the same timestamp, and its string form serves as
		// the message id.
		message = new ChatMessageBuilder(conversationId, chatId, type, sender, time, time, DbContract.MessageStatus.DELIVERED.getValue()).setMessageId(String.valueOf(time)).setMessage(text).setSenderName(senderName).setFlag(flag).setMessageTime(String.valueOf(time)).setContent(content).build();
		ArticleCache.addMessage(message);
	}

	@Override
	public void run() {
		ChatUtils.updateLastMessage(conversationId, chatId, timestamp, sender, text, content, flag);
		intent = new Intent("receivelivechat");
		intent.putExtra("message", "refreshchatlist");
		intent.putExtra("chid", chatId);
		LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
		try {
			// An interrupt here skips the database write, the draft update and the refreshchat
			// broadcast; the second sleep still runs.
			Thread.sleep(1500);

			ChatUtils.refreshChat(chatId);
			ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
			ChatDatabase.INSTANCE.updateMessage(cr, message);
			ArticleCache.updateMessage(message);

			if (fieldKey != null) {
				String draft = null;
				// Keys match case-insensitively. A stored name is used only if
				// ChatUtils.isInvalidName rejects it as invalid; email and phone are used as
				// stored. Any other key leaves draft null.
				if (fieldKey.equalsIgnoreCase("visitor_name")) {
					String name = UiUtils.getPreferences().getString("livechatname", null);
					if (!ChatUtils.isInvalidName(name)) {
						draft = name;
					}
				} else if (fieldKey.equalsIgnoreCase("visitor_email")) {
					draft = UiUtils.getPreferences().getString("livechatemail", null);
				} else if (fieldKey.equalsIgnoreCase("visitor_phone")) {
					draft = UiUtils.getPreferences().getString("livechatphone", null);
				}

				if (draft != null) {
					Chat chat = ChatUtils.getChat(chatId);
					// With no chat for chatId, the draft is not saved.
					if (chat != null) {
						chat.setDraft(draft);
						ChatDatabase.INSTANCE.saveChat(cr, chat);
						ChatUtils.log("Form Draft | Updated draft in Runnable");
					}
				}
			}

			intent = new Intent("receivelivechat");
			intent.putExtra("message", "refreshchat");
			intent.putExtra("chid", chatId);
			LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
		} catch (InterruptedException e) {
			ChatUtils.logException(e);
		}

		try {
			// Holds run for another 1.5 s after the final broadcast; an interrupt is only logged.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			ChatUtils.logException(e);
		}
	}
}
