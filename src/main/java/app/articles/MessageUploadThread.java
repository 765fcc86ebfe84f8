/*
 * Uploads one file as a chat message attachment through a multipart/form-data POST that it builds
 * by hand, keeping the message's stored status in step. run marks the message ONPROGRESS, works
 * out the exact body length from the form fields and the file size, and opens a fixed-length
 * stream. It writes the text fields, then the file part in 4 KB chunks, and marks SENT on HTTP 204
 * or FAILURE otherwise. Each chunk is written only while UploadTracker still lists the file path
 * as pending, and progress goes to that path's listener on the SDK handler. The length methods
 * must count exactly the bytes that the write methods produce.
 */
package app.articles;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.CharBuffer;

import javax.net.ssl.HttpsURLConnection;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import sdk.ChatSdk;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import ui.UiUtils;
import config.ServerConfig;
import streams.StreamUtils;

class MessageUploadThread extends Thread {

	private String filePath, userAgent, boundary, contentType;
	private ChatMessage message;
	private Attachment attachment;
	private boolean isFileUpload;
	private Chat chat;
	/**
	 * The streams are kept in fields so closeStreams, called from finally, can close whatever was
	 * opened before a failure.
	 */
	private FileInputStream fileStream = null;
	private CharBuffer headerBuffer = null;
	private Socket socket = null;
	private InputStream responseStream = null;
	private OutputStream requestStream = null;

	public MessageUploadThread(String filePath, ChatMessage message, boolean isFileUpload, Chat chat, boolean isForeground) {
		this.userAgent = "LiveDesk/1.1(" + UiUtils.getDeviceName().trim() + ";" + UiUtils.getOsVersion().trim() + ")";
		// The boundary puts the clock's millisecond count between two "SwA" markers.
		this.boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
		this.headerBuffer = CharBuffer.allocate(1024);
		this.filePath = filePath;
		this.message = message;
		this.isFileUpload = isFileUpload;
		this.chat = chat;
		// The attachment's file name, with spaces replaced by underscores, is the filename sent in
		// the file part.
		this.attachment = message.getAttachment();
	}

	/**
	 * The file part must be written last, because copyFileContent ends the body with the closing
	 * boundary. The filetype field is written only for file uploads.
	 */
	private void writeFormFields() throws Exception {
		writeFormField("client_message_id", message.getMessageId(), requestStream, boundary);
		writeFormField("session_id", ChatUtils.getSessionId(), requestStream, boundary);
		writeFormField("sender", message.getSender(), requestStream, boundary);
		writeFormField("chid", message.getChatId(), requestStream, boundary);
		writeFormField("mod", "att", requestStream, boundary);
		writeFormField("msgid", message.getMessageId(), requestStream, boundary);
		writeFormField("sid", ChatUtils.getSessionId(), requestStream, boundary);
		if (isFileUpload) {
			writeFormField("filetype", "applogs", requestStream, boundary);
		}
		writeFormField("visitorid", ChatUtils.getVisitorId(message.getChatId()), requestStream, boundary);
		writeFormField("dname", message.getDisplayName(), requestStream, boundary);

		File file = new File(filePath);
		fileStream = new FileInputStream(file);
		// The file size is cast to int, so the progress arithmetic assumes a size that fits in an
		// int.
		writeFilePart((int) file.length(), attachment.getFileName().replace(' ', '_'), fileStream, requestStream, boundary, contentType);
	}

	private void writeHeader(String key, String value) {
		headerBuffer.put(key);
		headerBuffer.put(": ");
		headerBuffer.put(value);
		headerBuffer.put("\r\n");
	}

	/**
	 * Closes the response, file and request streams in that order, flushing the request first, and
	 * nulls each one. An exception is logged, not thrown.
	 */
	private void closeStreams() {
		try {
			if (responseStream != null) {
				responseStream.close();
				responseStream = null;
			}
			if (fileStream != null) {
				fileStream.close();
				fileStream = null;
			}
			if (requestStream != null) {
				requestStream.flush();
				requestStream.close();
				requestStream = null;
			}
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			ChatUtils.logException(e);
		}
	}

	/**
	 * Reads the file 4096 bytes at a time and checks before each write that the path is still
	 * pending. Once the path is removed it throws, so run marks the message FAILURE. After the
	 * last chunk it writes CRLF and "--boundary--", both counted in computeFileHeaderLength.
	 */
	private void copyFileContent(int totalLength, FileInputStream fileStream, OutputStream requestStream) throws Exception {
		int n = 0;
		int done = 0;
		// progress is reported in twentieths of the file, once per step
		int progress = 1;
		boolean isUpdated = false;
		byte[] buffer = new byte[4096];
		while ((n = fileStream.read(buffer)) != -1) {
			if (UploadTracker.getInstance().isPending(filePath)) {
				requestStream.write(buffer, 0, n);
				requestStream.flush();
				done += n;

				// Trace for a 200,000-byte file, where a twentieth is 10,000. After 12,288 bytes
				// progress moves from 1 to 2. At 16,384 (≤ 20,000) step 2 is posted and isUpdated
				// is set. At 20,480 progress moves to 3. At 24,576 step 3 is posted.
				if (progress != 1 && done <= (long) totalLength * progress / 20 && !isUpdated) {
					if (UploadTracker.getInstance().getListener(filePath) != null) {
						final int step = progress;
						// The listener is looked up again inside the runnable because it may be
						// gone by the time the runnable runs. A listener exception marks the
						// message FAILURE while the copy goes on.
						ChatSdk.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								try {
									if (UploadTracker.getInstance().getListener(filePath) != null) {
										UploadTracker.getInstance().getListener(filePath).onProgress(step, 20);
									}
								} catch (Exception e) {
									ChatUtils.logException(e);
									updateMessageStatus(message.getMessageId(), DbContract.MessageStatus.FAILURE);
								}
							}
						});
					}
					isUpdated = true;
				} else if (done >= (long) totalLength * progress / 20) {
					progress++;
					isUpdated = false;
				}
			} else {
				throw new Exception("upload cancelled");
			}
		}
		requestStream.write("\r\n".getBytes());
		requestStream.write(("--" + boundary + "--").getBytes());
		requestStream.flush();
	}

	/**
	 * Counts the bytes written around the file content: "--" plus the boundary and CRLF, the
	 * disposition line, the Content-Type line, and 35 for "Content-Transfer-Encoding: binary" with
	 * its CRLF. It then adds the blank CRLF, the CRLF after the content, and "--" plus the
	 * boundary plus "--".
	 */
	private int computeFileHeaderLength(String fileName, String boundary, String contentType) {
		int totalLength = 0;
		totalLength += 2 + boundary.length();
		totalLength += 2;
		try {
			// Counted as UTF-8 bytes because writeFilePart encodes this line, including a file
			// name that may not be ASCII, in UTF-8.
			totalLength += ("content-disposition:form-data;name=\"" + "file" + "\";filename=\"" + fileName + "\"\r\n").getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			ChatUtils.logException(e);
		}
		totalLength += ("Content-Type:" + contentType + "\r\n").length();
		totalLength += 35;
		totalLength += 2;
		totalLength += 2;
		totalLength += 2 + boundary.length() + 2;

		return totalLength;
	}

	/**
	 * Mirrors writeFormField, with 39 for the text/plain Content-Type line and 33 for the 8bit
	 * encoding line, each with its CRLF. Example: field mod with value att and a 19-character
	 * boundary gives 21 + 2 + 43 + 39 + 33 + 2 + 3 + 2 = 145 bytes.
	 */
	private int computeFieldLength(String name, String value, String boundary) {
		int totalLength = 0;
		totalLength += 2 + boundary.length();
		totalLength += 2;
		totalLength += ("content-disposition:form-data; name=\"" + name + "\"\r\n").length();
		totalLength += 39;
		totalLength += 33;
		totalLength += 2;
		totalLength += value.getBytes().length;
		totalLength += 2;
		return totalLength;
	}

	/**
	 * The fields are summed in a different order from the one writeFormFields writes them in, but
	 * only the total matters. run adds the file's own bytes.
	 */
	private int computeTotalLength() {
		int length = 0;

		length += computeFieldLength("client_message_id", message.getMessageId(), boundary);
		length += computeFieldLength("session_id", ChatUtils.getSessionId(), boundary);
		length += computeFieldLength("sender", message.getSender(), boundary);
		length += computeFieldLength("chid", message.getChatId(), boundary);
		length += computeFieldLength("mod", "att", boundary);
		length += computeFieldLength("msgid", message.getMessageId(), boundary);
		if (isFileUpload) {
			length += computeFieldLength("filetype", "applogs", boundary);
		}
		length += computeFieldLength("sid", ChatUtils.getSessionId(), boundary);
		length += computeFieldLength("visitorid", ChatUtils.getVisitorId(message.getChatId()), boundary);
		length += computeFieldLength("dname", message.getDisplayName(), boundary);
		length += computeFileHeaderLength(attachment.getFileName().replace(' ', '_'), boundary, contentType);

		return length;
	}

	/**
	 * Sets STATUS on the row with this MSGID, then broadcasts refreshchat for this chat so chat
	 * views reload.
	 */
	private void updateMessageStatus(String messageID, DbContract.MessageStatus status) {
		ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("STATUS", status.getValue());
		cr.update(DbContract.MessagesTable.CONTENT_URI, values, "MSGID=?", new String[]{messageID});

		Intent intent = new Intent("receivelivechat");
		intent.putExtra("message", "refreshchat");
		intent.putExtra("chid", chat.getChatId());
		LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
	}

	private void writeFilePart(int totalLength, String fileName, FileInputStream fileStream, OutputStream requestStream, String boundary, String contentType) throws Exception {

		requestStream.write(("--" + boundary + "\r\n").getBytes());
		requestStream.write(("content-disposition:form-data;name=\"" + "file" + "\";filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
		requestStream.write("Content-Transfer-Encoding: binary\r\n".getBytes());
		requestStream.write(("Content-Type:" + contentType + "\r\n").getBytes());
		requestStream.write("\r\n".getBytes());
		copyFileContent(totalLength, fileStream, requestStream);
	}

	/**
	 * Each field is its own part. The value is written with the platform default charset, which
	 * computeFieldLength counts the same way.
	 */
	private void writeFormField(String key, String value, OutputStream requestStream, String boundary) throws IOException {
		requestStream.write(("--" + boundary + "\r\n").getBytes());
		requestStream.write(("content-disposition:form-data; name=\"" + key + "\"\r\n").getBytes());
		requestStream.write(("Content-Type:text/plain;charset=UTF-8\r\n").getBytes());
		requestStream.write(("Content-Transfer-Encoding: 8bit\r\n").getBytes());
		requestStream.write(("\r\n").getBytes());
		requestStream.write(value.getBytes());
		requestStream.write(("\r\n").getBytes());
		requestStream.flush();
	}

	public void run() {
		try {
			String queryFormat = "/visitor/v2/%1$s/conversations/%2$s/messages";
			String relPath = String.format(queryFormat, ChatUtils.getPortalName(), chat.getConversationId());
			String currentUrl = ServerConfig.getBaseUrl() + relPath;

			ChatUtils.log("Conversation SendMessage | API call");
			URL url = new URL(currentUrl);
			HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			connection.setRequestProperty("X-SIQ-Channel", "android");
			connection.setRequestProperty("X-Pex-Agent", UiUtils.getPexAgent());
			connection.setRequestProperty("X-Mobilisten-Version-Name", ChatUtils.getSdkVersionName());
			connection.setRequestProperty("X-Mobilisten-Platform", ChatUtils.getPlatform());
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setRequestProperty("user-agent", userAgent);
			connection.setRequestProperty("Host", ServerConfig.getHost());
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("Origin", ServerConfig.getBaseUrl());

			// Set before any byte is sent; a failure at any later step replaces it with FAILURE.
			updateMessageStatus(message.getMessageId(), DbContract.MessageStatus.ONPROGRESS);

			File file = new File(filePath);
			FileNameMap fileNameMap = HttpsURLConnection.getFileNameMap();
			// Guessed from the file name through the platform file name map.
			contentType = fileNameMap.getContentTypeFor(file.getName());
			// An extension the map does not know is sent as plain bytes.
			if (contentType == null) {
				contentType = "application/octet-stream";
			}
			// The total must equal the bytes written, because fixed-length streaming mode expects
			// exactly that many. For example, a 10,000-byte file with 1,500 bytes of part overhead
			// gives 11,500.
			int totalLength = (int) (file.length() + computeTotalLength());
			writeHeader("Content-Length", String.valueOf(totalLength));

			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The body goes out as it is written, so a cancel stops the transfer itself.
			connection.setFixedLengthStreamingMode(totalLength);
			requestStream = connection.getOutputStream();
			writeFormFields();
			// Completes the upload and blocks until the server's status line is read.
			int responseCode = connection.getResponseCode();
			ChatUtils.log("Conversation SendMessage | status code: " + responseCode);
			String response = "";
			// Only 204 No Content counts as success; any other code, including 200, marks FAILURE
			// and reads the error stream.
			if (responseCode == HttpsURLConnection.HTTP_NO_CONTENT) {
				response = StreamUtils.readString(connection.getInputStream());
				updateMessageStatus(message.getMessageId(), DbContract.MessageStatus.SENT);

				// A message whose stored row already shows DELIVERED is not set back to SENT.
				// Otherwise the message object is saved as SENT and the chat is refreshed.
				if(ChatUtils.getMessageById(message.getMessageId()).getStatus() != DbContract.MessageStatus.DELIVERED.getValue()) {
					message.setStatus(DbContract.MessageStatus.SENT.getValue());
					ChatDatabase.INSTANCE.updateMessage(ChatSdk.getInstance().getContext().getContentResolver(), message);
					Intent intent = new Intent("receivelivechat");
					intent.putExtra("message", "refreshchat");
					intent.putExtra("chid", message.getChatId());
					LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
				}
			} else {
				updateMessageStatus(message.getMessageId(), DbContract.MessageStatus.FAILURE);
				response = StreamUtils.readString(connection.getErrorStream());
			}
			ChatUtils.log("Conversation SendMessage | response: " + response);
		} catch (Exception e) {
			updateMessageStatus(message.getMessageId(), DbContract.MessageStatus.FAILURE);
		} finally {
			closeStreams();
			// The path stops being pending once the upload ends, so a retry can start it again.
			UploadTracker.getInstance().removePending(filePath);
		}
	}
}
