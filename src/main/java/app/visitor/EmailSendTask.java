package app.visitor;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;

/**
 * Asks the server to mail the chat's transcript to the given addresses: POST
 * /visitor/v2/{portal}/conversations/{chat id}/transcript. When refused, the callback gets the
 * chat id and the server's error code (0 when it could not be reached).
 */
public class EmailSendTask extends Thread {

	private final String chatId;
	private final String visitorId;
	private final ArrayList<String> emails;
	private final TranscriptCallback callback;

	public EmailSendTask(String chatId, String visitorId, ArrayList<String> emails, TranscriptCallback callback) {
		this.chatId = chatId;
		this.visitorId = visitorId;
		this.emails = emails;
		this.callback = callback;
	}

	@Override
	public void run() {
		int code = 0;
		try {
			Hashtable<String, Object> body = new Hashtable<>();
			ArrayList<String> addresses = new ArrayList<>();
			for (String email : emails) {
				addresses.add(email.trim());
			}
			body.put("emails", addresses);
			if (visitorId != null) {
				body.put("visitor_id", visitorId);
			}
			ServerCall call = ServerCall.send("POST", ServerCall.conversationPath(chatId, "/transcript"), body);
			if (call.isOk()) {
				return;
			}
			code = call.errorCode();
		} catch (Exception e) {
			ChatUtils.logException(e);
		}
		if (callback != null) {
			callback.onComplete(chatId, code);
		}
	}
}
