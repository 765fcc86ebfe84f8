/*
 * Sends one visitor message to sendmessage.ls on its own thread, then applies the reply to the
 * chat, the local database and the UI. On HTTP 200, run marks the message SENT, updates and saves
 * the chat, and parses the reply. A "context_completed" string ends the form flow and opens the
 * chat. A table reply becomes a FormField, which is cached in ArticleCache and may queue a
 * PendingMessageTask, ask for visitor input or pick a department. Listener calls are posted to the
 * SDK handler, and setMeta must be called before start for the meta to be sent.
 */
package chat.api;

import android.content.ContentResolver;
import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import json.JsonUtils;

import config.ServerConfig;

import common.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import listeners.ChatEventListener;

import models.Chat;
import models.ChatOption;
import models.FormField;
import models.MessageContent;

import sdk.ChatSdk;
import sdk.StringRes;

import streams.StreamUtils;

import app.articles.ArticleCache;
import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import app.articles.PendingMessageTask;

public class SendMessageThread extends Thread {

    private Chat chat;
    private String visitorUid;
    private String message;
    private String messageId;
    /**
     * Optional; when set before run, it is JSON-encoded into the "meta" query parameter.
     */
    private Hashtable meta;
    /**
     * May be null; each posted runnable checks it before calling.
     */
    private ChatEventListener listener;

    public SendMessageThread(Chat chat, String visitorUid, String message, String messageId) {
        this.chat = chat;
        this.visitorUid = visitorUid;
        this.message = message;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        // Without both values run does nothing, and no message status is changed.
        if (this.visitorUid != null && this.message != null) {

            try {
                // The message is URL-encoded as UTF-8; visitorUid is inserted as it is.
                String sendMessageUrl = ServerConfig.getBaseUrl() + "/" + ChatUtils.getPortalName() + "/sendmessage.ls?avuid=" + visitorUid + "&" + "msg=" + URLEncoder.encode(this.message, "UTF-8");

                if (meta != null) {
                    sendMessageUrl += "&meta=" + URLEncoder.encode(JsonUtils.toJson(meta), "UTF-8");
                }
                ChatUtils.log("Form: SendMessage.ls url: " + sendMessageUrl);
                URL url = new URL(sendMessageUrl);
                // The connection is wrapped by the Firebase performance instrumentation, and
                // ChatUtils.prepareConnection then adjusts it.
                HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn = ChatUtils.prepareConnection(conn);
                // Each timeout is 30 × 1000 = 30000 ms, so a stalled connect or read fails after
                // 30 seconds with an IOException.
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setInstanceFollowRedirects(true);
                // This call sends the request and blocks until a status line arrives; network
                // errors go to the IOException handler.
                int response_code = conn.getResponseCode();
                Context context = ChatSdk.getInstance().getContext();
                ContentResolver contentResolver = context.getContentResolver();
                ChatUtils.log("Form: SendMessage.ls | code : " + response_code);
                // Only 200 counts as success; any other code, including other 2xx codes, marks the
                // message FAILURE in the else branch.
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    String text = StreamUtils.readString(input);
                    // SENT is stored right after the body is read, before the body is parsed.
                    if (chat != null && chat.getChatId() != null && this.messageId != null) {
                        ChatDatabase.INSTANCE.setMessageStatus(contentResolver, chat.getChatId(), this.messageId, DbContract.MessageStatus.SENT.getValue());
                    }

                    // The body must be a JSON list whose first element holds "objString", either a
                    // String or a table.
                    ArrayList list = (ArrayList) JsonUtils.parse(text);
                    Object respObj = ((Hashtable) list.get(0)).get("objString");
                    // Only a table reply updates the message time and bumps the count by one, e.g.
                    // from 4 to 5.
                    if (!(respObj instanceof String)) {
                        Hashtable value = (Hashtable) respObj;
                        if (value.containsKey("mtime")) {
                            if (chat != null)
                                chat.setLastMessageTime(ChatUtils.toLong(value.get("mtime")));
                        }

                        if (chat != null)
                            chat.setMessageCount(chat.getMessageCount() + 1);
                    }
                    // For any 200 reply, the chat's last message is set to its question and the
                    // chat is saved.
                    if (chat != null)
                        chat.setLastMessage(chat.getQuestion());
                    ChatDatabase database = ChatDatabase.INSTANCE;
                    database.saveChat(contentResolver, chat);
                    if (respObj instanceof String) {
                        String msg = "" + respObj;
                        // When the chat has no department, the first department from
                        // getDepartments is assigned and saved; otherwise the cached form field is
                        // cleared. In both cases the chats are synced and the chat is opened on
                        // the handler.
                        if ("context_completed".equalsIgnoreCase(msg)) {
                            if (chat != null && chat.getDepartmentId() == null) {
                                ArrayList<ChatOption> options = ChatStatusUtils.getDepartments(false, null);
                                if (options.size() > 0) {
                                    ChatOption option = options.get(0);
                                    chat.setDepartmentId(option.getId());
                                    chat.setDepartmentName(option.getName());
                                    database.saveChat(contentResolver, chat);
                                }
                            } else {
                                ArticleCache.setFormField(null);
                            }
                            ChatUtils.syncChats();
                            ChatSdk.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.openChatById(chat.getChatId());
                                    }
                                }
                            });
                        }
                    } else {
                        Hashtable hashtable = (Hashtable) respObj;
                        // A reply carrying an "errorMessage" key is not a form step.
                        if (!hashtable.containsKey("errorMessage")) {
                            final FormField formField = new FormField(hashtable);
                            if (formField.getInput() != null) {
                                // A blank prompt is replaced by a label chosen from the field type
                                // or from the presence of options. For example, field type
                                // "visitor_email" gives formVisitorEmail, and an unknown type
                                // gives an empty label. getMessage() must be non-null here.
                                if (formField.getMessage().trim().length() == 0) {
                                    String label = "";
                                    if (formField.getInput().getField() != null) {
                                        String type = formField.getInput().getField().getType();
                                        if (type.equalsIgnoreCase("visitor_name")) {
                                            label = ChatSdk.getInstance().getContext().getString(StringRes.formVisitorName);
                                        } else if (type.equalsIgnoreCase("visitor_email")) {
                                            label = ChatSdk.getInstance().getContext().getString(StringRes.formVisitorEmail);
                                        } else if (type.equalsIgnoreCase("visitor_phone")) {
                                            label = ChatSdk.getInstance().getContext().getString(StringRes.formVisitorPhone);
                                        } else if (type.equalsIgnoreCase("campaign")) {
                                            label = ChatSdk.getInstance().getContext().getString(StringRes.formCampaign);
                                        }
                                    } else if (formField.getInput().getOptions() != null) {
                                        label = ChatSdk.getInstance().getContext().getString(StringRes.formOptions);
                                    }
                                    formField.setMessage(label);
                                }
                            }
                            // The field is cached even when it has no input, in which case nothing
                            // more happens after the sender is resolved.
                            ArticleCache.setFormField(formField);
                            ChatUtils.log("Form: SendMessage.ls resp: " + formField.toString());

                            String agentName = null;
                            boolean agentTyping = false;
                            String agentId = null;
                            // Attender name, typing state and id are taken from the chat only when
                            // its status is 5.
                            if (chat.getStatus() == 5) {
                                agentName = chat.getAttenderName();
                                agentTyping = chat.isAttenderTyping();
                                agentId = chat.getAttenderId();
                            }
                            // Fallbacks: a blank id becomes "form_sender", and a blank name
                            // becomes the form's sender name and then formDefaultSender. For
                            // example, status 3 with an empty sender name gives formDefaultSender
                            // and "form_sender".
                            if (agentId == null || agentId.trim().isEmpty()) {
                                agentId = "form_sender";
                            }
                            if (agentName == null || agentName.trim().isEmpty()) {
                                agentName = formField.getSenderName();
                            }
                            if (agentName == null || agentName.trim().isEmpty()) {
                                agentName = ChatSdk.getInstance().getContext().getString(StringRes.formDefaultSender);
                            }
                            if (formField.getInput() != null) {
                                // Options mean a department choice; the choice is driven by the
                                // departments list and the chat's department name.
                                if (formField.getInput().getOptions() != null) {
                                    final ArrayList<ChatOption> options = ChatStatusUtils.getDepartments(false, null);
                                    if (chat == null || chat.getDepartmentName() == null) {
                                        // More than one department queues the prompt and asks the
                                        // listener for input; exactly one is picked automatically
                                        // without a prompt; none does nothing.
                                        if (options.size() > 1) {
                                            long time = TimeUtils.getServerTime();
                                            MessageContent content = ChatUtils.toMessageContent(formField.getInput());
                                            // The prompt is stored through a PendingMessageTask on
                                            // the ConnectionManager executor, not on this thread,
                                            // with the fixed value 2 and no field key.
                                            PendingMessageTask pendingTask = new PendingMessageTask(formField.getMessage(), time, chat.getConversationId(), chat.getChatId(), agentName, content, 2, null, agentTyping, agentId);
                                            ConnectionManager.getInstance().getExecutor().execute(pendingTask);
                                            ChatSdk.getInstance().getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) {
                                                        listener.fillVisitorInfo(formField);
                                                    }
                                                }
                                            });
                                        } else if (options.size() == 1) {
                                            ChatOption option = options.get(0);
                                            chat.setDepartmentId(option.getId());
                                            chat.setDepartmentName(option.getName());
                                            database.saveChat(contentResolver, chat);
                                            ChatSdk.getInstance().getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) {
                                                        listener.onChatSelected(option, chat.getChatId());
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // Every option whose name matches the chat's department
                                        // case-insensitively posts its own onChatSelected call;
                                        // with no match, none is posted.
                                        for (int i = 0; i < options.size(); i++) {
                                            final ChatOption option = options.get(i);
                                            if (option.getName().equalsIgnoreCase(chat.getDepartmentName())) {
                                                ChatSdk.getInstance().getHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (listener != null) {
                                                            listener.onChatSelected(option, chat.getChatId());
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } else {
                                    // Without options, the field's type is the key stored with the
                                    // pending prompt, so getField() must be non-null on this path.
                                    final String key = formField.getInput().getField().getType();
                                    long time = TimeUtils.getServerTime();
                                    MessageContent content = ChatUtils.toMessageContent(formField.getInput());
                                    PendingMessageTask pendingTask = new PendingMessageTask(formField.getMessage(), time, chat.getConversationId(), chat.getChatId(), agentName, content, 2, key, agentTyping, agentId);
                                    ConnectionManager.getInstance().getExecutor().execute(pendingTask);
                                    ChatSdk.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.fillVisitorInfo(formField);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // A code other than 200 marks the message FAILURE; the body is not read and
                    // the chat is not saved.
                    if (chat != null && chat.getChatId() != null && this.messageId != null) {
                        ChatDatabase.INSTANCE.setMessageStatus(contentResolver, chat.getChatId(), this.messageId, DbContract.MessageStatus.FAILURE.getValue());
                    }
                }
            } catch (IOException e) {
                // The message did not go out, or its answer could not be read: FAILURE, as for a
                // code other than 200.
                ChatUtils.logException(e);
                if (chat != null && chat.getChatId() != null && this.messageId != null) {
                    ChatDatabase.INSTANCE.setMessageStatus(ChatSdk.getInstance().getContext().getContentResolver(), chat.getChatId(), this.messageId, DbContract.MessageStatus.FAILURE.getValue());
                }
            } catch (Exception e) {
                // Any other exception, including parse and cast errors, is only logged. Any status
                // already applied stays.
                ChatUtils.logException(e);
            }
        }
    }

    /**
     * Must be set before the reply is handled for any UI callback to fire.
     */
    public void setListener(ChatEventListener listener) {
        this.listener = listener;
    }

    public void setMeta(Hashtable meta) {
        this.meta = meta;
    }
}
