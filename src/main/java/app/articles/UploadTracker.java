/*
 * Keeps the file paths with uploads in progress and an optional progress listener for each. The
 * start methods add a path and launch a MessageUploadThread only if that path is not already
 * pending. The thread checks isPending before each chunk and removes the path when it ends, so
 * removePending or clearPending during an upload cancels it.
 */
package app.articles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import listeners.UploadProgressListener;
import models.Chat;
import models.ChatMessage;

/**
 * this class is not concurrent safe
 */
public class UploadTracker {

	private static UploadTracker instance;
	/**
	 * Weak keys let an entry drop out once its path string is no longer referenced elsewhere.
	 */
	private Map<String, UploadProgressListener> listeners = Collections.synchronizedMap(new WeakHashMap<String, UploadProgressListener>());
	private ArrayList<String> pendingIds = new ArrayList<>();

	public static UploadTracker getInstance() {
		if (instance == null) {
			instance = new UploadTracker();
		}

		return instance;
	}

	public void registerListener(ChatMessage message, String filePath, UploadProgressListener listener) {
		// A listener is kept only for a path already pending.
		if (isPending(filePath)) {
			listeners.put(filePath, listener);
		}
	}

	public void startUpload(Chat chat, String filePath, ChatMessage message, boolean isFileUpload) {
		if (!isPending(filePath)) {
			pendingIds.add(filePath);
			MessageUploadThread uploadThread = new MessageUploadThread(filePath, message, isFileUpload, chat, false);
			uploadThread.start();
		}
	}

	public void startForegroundUpload(Chat chat, String filePath, ChatMessage message, boolean isFileUpload) {
		if (!isPending(filePath)) {
			pendingIds.add(filePath);
			MessageUploadThread uploadThread = new MessageUploadThread(filePath, message, isFileUpload, chat, true);
			uploadThread.start();
		}
	}

	public void clearPending() {
		pendingIds.clear();
	}

	UploadProgressListener getListener(String id) {
		return listeners.get(id);
	}

	public boolean isPending(String id) {
		return pendingIds.contains(id);
	}

	public void removePending(String id) {
		pendingIds.remove(id);
	}
}
