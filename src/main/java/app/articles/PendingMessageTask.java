package app.articles;

import android.content.ContentResolver;
import android.content.Intent;

import com.zoho.livechat.android.provider.a_2;
import com.zoho.livechat.android.provider.b_2;

import broadcast.BroadcastHelper;
import core.ChatSdk;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import models.MessageContent;
import platform.UiUtils;

/**
 * The message is built as DELIVERED and cached in the constructor, so it is visible before run
 * persists it.
 */
public class PendingMessageTask implements Runnable {

	private String sessionId, chatId, text, sender, fieldKey;
	private long timestamp;
	private int sequence;
	private MessageContent visitor;
	private ChatMessage message;
	private boolean flag;
	private Intent intent;

	public PendingMessageTask(String mid, long time, String sid, String chid, String text, MessageContent visitor, int seq, String fieldKey, boolean flag, String sender) {
		this.timestamp = time;
		this.sessionId = sid;
		this.chatId = chid;
		this.text = text;
		this.visitor = visitor;
		this.sequence = seq;
		this.fieldKey = fieldKey;
		this.flag = flag;
		this.sender = sender;
		message = new ChatMessageBuilder(sessionId, chatId, seq, sender, time, time, b_2.e_2.DELIVERED.f()).setMessageId(mid).setMessage(text).setFlag(flag).setMessageTime(String.valueOf(time)).setContent(visitor).build();
		ArticleCache.addMessage(message);
	}

	@Override
	public void run() {
		// The chat list refreshes first. After a 1.5 s pause the message is written and the chat
		// refreshes.
		AppUtils.updateLastMessage(sessionId, chatId, timestamp, sender, text, visitor, flag);
		intent = new Intent("receivelivechat");
		intent.putExtra("message", "refreshchatlist");
		intent.putExtra("chid", chatId);
		BroadcastHelper.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
		try {
			Thread.sleep(1500);

			AppUtils.refreshChat(chatId);
			ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
			a_2.INSTANCE.B(cr, message);
			ArticleCache.updateMessage(message);

			// fieldKey picks which saved visitor detail becomes the chat draft. A name is used
			// only if it is not invalid, and an unknown key sets no draft.
			if (fieldKey != null) {
				String draft = null;
				if (fieldKey.equalsIgnoreCase("visitor_name")) {
					String name = UiUtils.getPreferences().getString("livechatname", null);
					if (!AppUtils.isInvalidName(name)) {
						draft = name;
					}
				} else if (fieldKey.equalsIgnoreCase("visitor_email")) {
					draft = UiUtils.getPreferences().getString("livechatemail", null);
				} else if (fieldKey.equalsIgnoreCase("visitor_phone")) {
					draft = UiUtils.getPreferences().getString("livechatphone", null);
				}

				if (draft != null) {
					Chat chat = AppUtils.getChat(chatId);
					if (chat != null) {
						chat.setDraft(draft);
						a_2.INSTANCE.z(cr, chat);
						AppUtils.log("Form Draft | Updated draft in Runnable");
					}
				}
			}

			intent = new Intent("receivelivechat");
			intent.putExtra("message", "refreshchat");
			intent.putExtra("chid", chatId);
			BroadcastHelper.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
		} catch (InterruptedException e) {
			AppUtils.logException(e);
		}

		// The thread stays busy another 1.5 s after the broadcast.
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			AppUtils.logException(e);
		}
	}
}
