// Small working replacement of the chat server the SDK talks to (the real one cannot be had here).
// It listens on 127.0.0.1 on the port given to start(), keeps its state in memory (visitors,
// conversations, messages, uploaded files, articles with votes, departments with status, the
// app's chat settings, the visitor form configuration, transcripts, drafts, translation choices, subscriptions) and computes
// every answer from that state and the request, with the paths, parameters and reply shapes the
// SDK's code builds and reads. Tests seed the state through the public add/set methods and read it
// back through the get methods. Push-channel requests arrive as plain HTTP from stubs/network.
// It also acts as the operator (acceptChat, addMessage, setTyping, endChat, ...): each such call
// queues an event for the visitor, which the SDK's push channel takes with a long poll of /pex/poll.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {

    /** Conversation states, as the SDK numbers its chats' states. */
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_OPEN = 2;
    public static final int STATUS_MISSED = 3;
    public static final int STATUS_ENDED = 4;

    /** Error codes of the replies the SDK tells apart. */
    public static final int INVALID_CATEGORY = 17001;
    public static final int INVALID_CONVERSATION_ID = 1101;
    public static final int NO_ONLINE_USER_IN_DEPARTMENT = 1102;
    public static final int CHAT_TRANSFER_ALREADY_IN_PROGRESS = 1103;

    private final String portal;
    private final String appId;
    private HttpServer server;
    private ExecutorService executor;

    private final Map<String, Map<String, Object>> departments = new LinkedHashMap<>();
    private final Map<String, String> categories = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> articles = new LinkedHashMap<>();
    private final Map<String, String> articleRatings = new LinkedHashMap<>();
    private String articleCss;
    private Map<String, Object> visitorForm = new LinkedHashMap<>();
    private final Map<String, Integer> formProgress = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> visitors = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> conversations = new LinkedHashMap<>();
    private final Map<String, String> proactiveQuestions = new LinkedHashMap<>();
    private final Map<String, String> proactiveSenders = new LinkedHashMap<>();
    private final Map<String, Long> proactiveTimes = new LinkedHashMap<>();
    private final List<String> subscriptions = new ArrayList<>();
    private final Map<String, Object> settings = defaultSettings();
    private int nextId = 1;

    public ChatServer(String portal, String appId) {
        this.portal = portal;
        this.appId = appId;
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts listening on 127.0.0.1:port (0 picks a free port, see getPort). */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", the address the SDK's server setting takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---------------------------------------------------------------- seeding and reading state

    public synchronized void addDepartment(String id, String name, String status, int queueSize) {
        Map<String, Object> department = new LinkedHashMap<>();
        department.put("id", id);
        department.put("name", name);
        department.put("status", status);
        department.put("queue_size", queueSize);
        departments.put(id, department);
    }

    /** The department's estimated wait per queue position, in seconds (sent with a queue position). */
    public synchronized void setDepartmentWaitTime(String id, int seconds) {
        departments.get(id).put("wait_time", seconds);
    }

    public synchronized void setDepartmentStatus(String id, String status) {
        departments.get(id).put("status", status);
    }

    public synchronized void addCategory(String id, String name) {
        categories.put(id, name);
    }

    /** article holds the fields the SDK reads; "id" and "category_id" are required. */
    public synchronized void addArticle(Map<String, Object> article) {
        Map<String, Object> copy = new LinkedHashMap<>(article);
        copy.put("likes", 0);
        copy.put("dislikes", 0);
        copy.put("views", 0);
        articles.put(String.valueOf(article.get("id")), copy);
    }

    public synchronized Map<String, Object> getArticle(String id) {
        return new LinkedHashMap<>(articles.get(id));
    }

    public synchronized void setArticleCss(String css) {
        articleCss = css;
    }

    /** The visitor form (pre-chat configuration); an empty map means "no form". */
    public synchronized void setVisitorForm(Map<String, Object> form) {
        visitorForm = new LinkedHashMap<>(form);
    }

    /** The question the channel asks visitors, sent by the given operator at the given time. */
    public synchronized void setProactiveQuestion(String channelId, String question, String senderId, long time) {
        proactiveQuestions.put(channelId, question);
        proactiveSenders.put(channelId, senderId);
        proactiveTimes.put(channelId, time);
    }

    /** Seeds a conversation as if its chat had been started; status is one of STATUS_*. */
    public synchronized Map<String, Object> addConversation(String conversationId, String chatId, String visitorChatId, String visitorId, String departmentId, int status) {
        Map<String, Object> conversation = new LinkedHashMap<>();
        conversation.put("id", conversationId);
        conversation.put("chat_id", chatId);
        conversation.put("visitor_chat_id", visitorChatId);
        conversation.put("visitor_id", visitorId);
        conversation.put("department_id", departmentId);
        conversation.put("status", status);
        conversation.put("messages", new ArrayList<Map<String, Object>>());
        conversations.put(conversationId, conversation);
        return conversation;
    }

    /** Adds a message to a conversation, as an operator or the visitor would have sent it; it is pushed to the visitor. */
    public synchronized Map<String, Object> addMessage(String conversationId, String sender, String senderName, String text, long time) {
        return pushMessage(record(conversations.get(conversationId), sender, senderName, text, null, time));
    }

    /**
     * Adds a message of the given type (the SDK's message types: 2 text, 4 file, 7 voice note, 9 to
     * 37 bot cards...) with its meta (a card's content) and attachment ({fname, type, size, url},
     * the url of a file added with addFile); meta and attachment may be null.
     */
    public synchronized Map<String, Object> addMessage(String conversationId, String sender, String senderName, String text, long time, int type, Map<String, Object> meta, Map<String, Object> attachment) {
        Map<String, Object> message = addMessage(conversationId, sender, senderName, text, time);
        message.put("type", type);
        if (meta != null) {
            message.put("meta", new LinkedHashMap<>(meta));
        }
        if (attachment != null) {
            message.put("attachment", new LinkedHashMap<>(attachment));
        }
        return message;
    }

    /** A file of the conversation (as an operator would have shared it), served by its download path. */
    public synchronized void addFile(String conversationId, String url, String name, byte[] data) {
        files(conversations.get(conversationId)).add(map("url", url, "name", name, "size", data.length, "content", data));
    }

    /** A copy of the conversation found by its conversation, chat or visitor chat id (or null). */
    public synchronized Map<String, Object> getConversation(String anyId) {
        Map<String, Object> conversation = find(anyId);
        return conversation == null ? null : copy(conversation);
    }

    public synchronized Map<String, Object> getVisitor(String visitorId) {
        Map<String, Object> visitor = visitors.get(visitorId);
        return visitor == null ? null : new LinkedHashMap<>(visitor);
    }

    public synchronized List<String> getSubscriptions() {
        return new ArrayList<>(subscriptions);
    }

    // ---------------------------------------------------------------- chat settings

    /**
     * The chat settings the server decides for the app, each with the value the SDK's reader takes
     * when it has none: flags, translation_mode (0 none, 1 ask, 2 translate), waiting_time
     * (seconds, 0 unlimited), proactive_join_mode, timeout (action cards, ms), and texts (null
     * until set: consent texts, privacy and translation info addresses, the embed name and the
     * visitor's other ids).
     */
    private static Map<String, Object> defaultSettings() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        for (String flag : new String[] {"chat_blocked", "consent_required", "question_flow", "conversation_flow", "input_format", "branding", "reopen_blocked",
                "hide_status_on_end", "status_hidden", "chat_in_memory", "auth_required", "chat_locked", "bot_enabled"}) {
            defaults.put(flag, false);
        }
        for (String flag : new String[] {"proactive_chat", "reopen_allowed", "audio_message", "file_upload", "file_share", "send_directly", "feedback",
                "conversation_history", "show_avatars", "message_text", "status_enabled", "department_check"}) {
            defaults.put(flag, true);
        }
        defaults.putAll(map("translation_mode", 0, "waiting_time", 0, "proactive_join_mode", 0, "timeout", 30000));
        for (String text : new String[] {"consent_text", "consent_accept_text", "consent_decline_text", "privacy_url", "translation_info_url", "embeduname", "uvid", "cvuid", "_zldp"}) {
            defaults.put(text, null);
        }
        return defaults;
    }

    /** Changes one of the chat settings (see defaultSettings); the SDK gets it with its next fetch. */
    public synchronized void setSetting(String name, Object value) {
        if (!settings.containsKey(name)) {
            throw new IllegalArgumentException("No chat setting " + name);
        }
        settings.put(name, value);
    }

    /** The app's chat settings (texts not set come as null). */
    private Reply chatSettings(String app) {
        if (!appId.equals(app)) {
            return error(404, 1007, "Invalid app id", "app_id");
        }
        return json(200, map("data", settings));
    }


    // ---------------------------------------------------------------- the operator's side, pushed to the visitor

    /** The operator takes the chat: it is open, attended by the operator. */
    public synchronized void acceptChat(String conversationId, String operatorId, String operatorName) {
        Map<String, Object> conversation = conversations.get(conversationId);
        conversation.put("status", STATUS_OPEN);
        conversation.put("attender_id", operatorId);
        conversation.put("attender_name", operatorName);
        push(conversation, "accept", "attender_id", operatorId, "attender_name", operatorName);
    }

    /** The operator starts or stops typing. */
    public synchronized void setTyping(String conversationId, boolean typing) {
        push(conversations.get(conversationId), "typing", "typing", typing);
    }

    /** The chat is translated into the given language: the visitor is asked to accept it. */
    public synchronized void offerTranslation(String conversationId, String lang) {
        push(conversations.get(conversationId), "translation", "lang", lang);
    }

    /** The operator ends the chat. */
    public synchronized void endChat(String conversationId) {
        Map<String, Object> conversation = conversations.get(conversationId);
        conversation.put("status", STATUS_ENDED);
        push(conversation, "end");
    }

    /** The chat will end in the given seconds unless the visitor answers (stopEndChatTimer). */
    public synchronized void startEndChatTimer(String conversationId, int seconds) {
        push(conversations.get(conversationId), "endtimerstart", "start", System.currentTimeMillis(), "time", seconds);
    }

    public synchronized void stopEndChatTimer(String conversationId) {
        push(conversations.get(conversationId), "endtimerstop");
    }

    /** Closes the visitor's chat screen. */
    public synchronized void closeChat(String conversationId) {
        push(conversations.get(conversationId), "close");
    }

    /** The chat's title (topic) changes. */
    public synchronized void setChatTitle(String conversationId, String title) {
        Map<String, Object> conversation = conversations.get(conversationId);
        conversation.put("subject", title);
        push(conversation, "title", "title", title);
    }

    /**
     * The operator opens a chat with the visitor with a question (proactive chat): a new
     * conversation (waiting for the visitor's answer) whose chat id is returned. The visitor's
     * answers, each sent as a message, are recorded in it.
     */
    public synchronized String startProactiveChat(String visitorId, String operatorId, String operatorName, String question) {
        String id = "proactive_" + nextId++;
        Map<String, Object> conversation = addConversation(id, "chid_" + nextId++, null, visitorId, null, STATUS_WAITING);
        conversation.put("attender_id", operatorId);
        conversation.put("proactive", true);
        long time = System.currentTimeMillis();
        setProactiveQuestion((String) conversation.get("chat_id"), question, operatorId, time);
        push(conversation, "proactive", "attender_id", operatorId, "attender_name", operatorName, "question", question, "time", time);
        return (String) conversation.get("chat_id");
    }

    private final List<Map<String, Object>> events = new ArrayList<>();

    private void push(Map<String, Object> conversation, String type, Object... keysAndValues) {
        Map<String, Object> event = map(keysAndValues);
        event.put("type", type);
        event.put("chid", conversation.get("chat_id"));
        event.put("conversation_id", conversation.get("id"));
        event.put("visitor", conversation.get("visitor_id"));
        events.add(event);
        notifyAll();
    }

    /** The event holds the message itself: what a caller adds to it under the server's lock is pushed too. */
    private Map<String, Object> pushMessage(Map<String, Object> message) {
        push(conversations.get(message.get("conversation_id")), "message", "message", message);
        return message;
    }

    /**
     * The visitor's (uid) events, waiting up to 20 s for one (the server's lock is let go
     * meanwhile); each is given once.
     */
    private Reply poll(Request r) {
        String visitor = r.param("uid");
        long end = System.currentTimeMillis() + 20000;
        List<Object> mine = new ArrayList<>();
        while (mine.isEmpty() && System.currentTimeMillis() < end) {
            for (Iterator<Map<String, Object>> it = events.iterator(); it.hasNext(); ) {
                Map<String, Object> event = it.next();
                if (visitor != null && visitor.equals(event.get("visitor"))) {
                    it.remove();
                    mine.add(event);
                }
            }
            if (mine.isEmpty()) {
                try {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return error(503, 503, "Stopped");
                }
            }
        }
        return json(200, mine);
    }

    /**
     * A visitor's message answers the proactive chat an operator opened for them (if any), until an
     * operator takes it or it ends.
     */
    private void answerProactiveChat(String visitorId, String text) {
        for (Map<String, Object> conversation : conversations.values()) {
            if (visitorId.equals(conversation.get("visitor_id")) && Boolean.TRUE.equals(conversation.get("proactive"))
                    && Integer.valueOf(STATUS_WAITING).equals(conversation.get("status"))) {
                record(conversation, visitorId, null, text, null, System.currentTimeMillis());
                return;
            }
        }
    }

    // ---------------------------------------------------------------- routing

    private static final class Reply {
        final int code;
        final String body;
        final byte[] bytes;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
            this.bytes = null;
        }

        Reply(byte[] bytes) {
            this.code = 200;
            this.body = null;
            this.bytes = bytes;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                reply = route(request);
            }
        } catch (Exception e) {
            reply = error(500, 500, String.valueOf(e));
        }
        byte[] body = reply.bytes != null ? reply.bytes : reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.bytes != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else if (reply.body != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.body.startsWith("{") || reply.body.startsWith("[") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        }
        exchange.sendResponseHeaders(reply.code, reply.code == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply.code != 204) {
                out.write(body);
            }
        }
    }

    private Reply route(Request r) throws JSONException {
        String[] p = r.path.substring(1).split("/");
        // push channel: connect and typed requests
        if (p.length == 2 && p[0].equals("pex")) {
            if (p[1].equals("connect")) {
                return json(200, map("status", "connected"));
            }
            if (p[1].equals("chat_subscribe")) {
                return subscribe(r);
            }
            if (p[1].equals("poll")) {
                return poll(r);
            }
        }
        // article css
        if (r.path.equals("/" + portal + "/articles.css")) {
            return articleCss == null ? error(404, 404, "No CSS") : new Reply(200, articleCss);
        }
        // /visitor/v2/{portal}/...
        if (p.length >= 4 && p[0].equals("visitor") && p[1].equals("v2")) {
            if (!p[2].equals(portal)) {
                return error(404, 1001, "Invalid portal");
            }
            if (p[3].equals("articles")) {
                if (p.length == 4 && r.get) {
                    return articleList(r);
                }
                if (p.length == 5 && r.get) {
                    return articleInfo(p[4]);
                }
                if (p.length == 6 && p[5].equals("vote") && !r.get) {
                    return vote(p[4], r);
                }
            }
            if (p[3].equals("apps") && p.length == 6 && p[5].equals("presence")) {
                return presence(p[4]);
            }
            if (p[3].equals("apps") && p.length == 6 && p[5].equals("settings") && r.get) {
                return chatSettings(p[4]);
            }
            if (p[3].equals("conversations") && (p.length == 6 || p.length == 5 && r.method.equals("DELETE"))) {
                Map<String, Object> conversation = find(p[4]);
                if (conversation == null) {
                    return error(404, INVALID_CONVERSATION_ID, "Invalid conversation id");
                }
                if (p.length == 5) {
                    return end(conversation);
                }
                switch (p[5]) {
                    case "messages":
                        return r.multipart != null ? upload(conversation, r) : postMessage(conversation, r);
                    case "open":
                        return open(conversation, r);
                    case "transfer":
                        return transfer(conversation, r);
                    case "reopen":
                        return reopen(conversation, r);
                    case "transcript":
                        return emailTranscript(conversation, r);
                    case "download":
                        return download(conversation, r);
                    default:
                        break;
                }
            }
            return error(404, 404, "No such resource");
        }
        // /{screen}/xxx.ls and /{screen}/xxx.wms|.mls
        if (p.length == 2) {
            if (!p[0].equals(portal)) {
                return error(404, 1001, "Invalid portal");
            }
            switch (p[1]) {
                case "addvist.wms":
                    return addVisit(r);
                case "getvisitortranscript.mls":
                    return json(200, map("d", transcript(r)));
                case "getvisitortranscript.ls":
                    return json(200, transcript(r));
                case "fetchvisitorconfigurations.ls":
                    return visitorConfig(r);
                case "sendmessage.ls":
                    return sendMessage(r);
                case "proactivequestion.ls":
                    return proactiveQuestion(r);
                case "syncchat.ls":
                    return syncChat(r);
                case "savedraft.ls":
                    return saveDraft(r);
                case "translation.ls":
                    return translation(r);
                default:
                    break;
            }
        }
        return error(404, 404, "No such resource");
    }

    // ---------------------------------------------------------------- articles

    private Reply articleList(Request r) {
        if (!appId.equals(r.param("app_id"))) {
            return error(400, 1007, "Invalid app id", "app_id");
        }
        String category = r.param("category_id");
        if (category != null && !categories.containsKey(category)) {
            return error(400, INVALID_CATEGORY, "Invalid Category Id");
        }
        int limit = r.param("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.param("limit"));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> article : articles.values()) {
            if (data.size() < limit && (category == null || category.equals(String.valueOf(article.get("category_id"))))) {
                data.add(article);
            }
        }
        return json(200, map("object", "list", "data", data));
    }

    private Reply articleInfo(String id) {
        Map<String, Object> article = articles.get(id);
        if (article == null) {
            return error(404, 404, "Invalid article id");
        }
        article.put("views", (Integer) article.get("views") + 1);
        return json(200, map("data", article));
    }

    /**
     * "like" and "dislike" set the visitor's rating (3 or 4); the same rating again takes it back
     * (2). "viewed" counts a view (1). The id comes back as JSON array text.
     */
    private Reply vote(String id, Request r) throws JSONException {
        Map<String, Object> article = articles.get(id);
        if (article == null) {
            return error(404, 404, "Invalid article id");
        }
        String action = String.valueOf(r.json().get("action"));
        String previous = articleRatings.get(id);
        int type;
        if ("viewed".equals(action)) {
            article.put("views", (Integer) article.get("views") + 1);
            type = 1;
        } else if ("like".equals(action) || "dislike".equals(action)) {
            if (previous != null) {
                String counter = previous.equals("like") ? "likes" : "dislikes";
                article.put(counter, (Integer) article.get(counter) - 1);
                articleRatings.remove(id);
            }
            if (action.equals(previous)) {
                type = 2;
            } else {
                String counter = action.equals("like") ? "likes" : "dislikes";
                article.put(counter, (Integer) article.get(counter) + 1);
                articleRatings.put(id, action);
                type = action.equals("like") ? 3 : 4;
            }
        } else {
            return error(400, 1007, "Invalid action", "action");
        }
        return json(200, map("type", list(type), "id", new JSONArray(list(id)).toString()));
    }

    // ---------------------------------------------------------------- departments, visitor form

    private Reply presence(String app) {
        if (!appId.equals(app)) {
            return error(404, 1007, "Invalid app id", "app_id");
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> department : departments.values()) {
            Map<String, Object> presence = new LinkedHashMap<>(department);
            int waiting = 0;
            for (Map<String, Object> conversation : conversations.values()) {
                if (department.get("id").equals(conversation.get("department_id")) && conversation.get("status").equals(STATUS_WAITING)) {
                    waiting++;
                }
            }
            presence.put("current_queue_size", waiting);
            list.add(presence);
        }
        return json(200, map("data", map("departments", list)));
    }

    private Reply visitorConfig(Request r) {
        String visitor = r.param("avuid");
        if (visitor == null || r.param("lsid") == null) {
            return error(400, 1007, "Missing visitor", "avuid");
        }
        if ("true".equals(r.param("clear_context"))) {
            formProgress.remove(visitor);
        }
        return json(200, list(map("objString", map("form", visitorForm))));
    }

    /**
     * The visitor's answer to the form field it was on: the reply is the next field (with the
     * server time) or "context_completed" after the last one.
     */
    @SuppressWarnings("unchecked")
    private Reply sendMessage(Request r) {
        String visitor = r.param("avuid");
        String text = r.param("msg");
        if (visitor == null || text == null) {
            return error(400, 1007, "Missing visitor or message", "avuid");
        }
        answerProactiveChat(visitor, text);
        Map<String, Object> state = visitor(visitor);
        List<Object> answers = (List<Object>) state.computeIfAbsent("form_answers", k -> new ArrayList<>());
        // A conversation form's field is asked by the SDK itself; any other form starts when the
        // visitor first writes, and that message is answered with the form's first field.
        int asked = formProgress.getOrDefault(visitor, "conversation".equals(visitorForm.get("type")) ? 0 : -1);
        if (asked >= 0) {
            answers.add(r.param("meta") == null ? text : map("msg", text, "meta", r.param("meta")));
        }
        List<Object> fields = (List<Object>) visitorForm.get("fields");
        int next = asked + 1;
        formProgress.put(visitor, next);
        if (fields == null || next >= fields.size()) {
            formProgress.remove(visitor);
            return json(200, list(map("objString", "context_completed")));
        }
        Map<String, Object> field = new LinkedHashMap<>((Map<String, Object>) fields.get(next));
        field.put("mtime", System.currentTimeMillis());
        return json(200, list(map("objString", field)));
    }

    // ---------------------------------------------------------------- visits and conversations

    /**
     * Starts the visitor's conversation (ack_key): EMBEDOFFLINE when no department (or not the
     * asked one) is available, an exception reply for an unknown department, else CU_ID with the
     * new chat.
     */
    private Reply addVisit(Request r) {
        String conversationId = r.param("ack_key");
        String visitorId = r.param("annonid");
        String departmentId = r.param("deptid");
        if (conversationId == null || visitorId == null || departmentId == null || !departments.containsKey(departmentId)) {
            return json(200, map("d", list(map("objString", map("exception", "Invalid department or visitor")))));
        }
        boolean offline = !available(departmentId);
        Map<String, Object> visitor = visitor(visitorId);
        for (String key : new String[] {"name", "email", "phone", "uvid", "cinfo", "address"}) {
            if (r.param(key) != null) {
                visitor.put(key, r.param(key));
            }
        }
        Map<String, Object> conversation = conversations.get(conversationId);
        if (conversation == null) {
            String visitorChatId = r.param("visitorid") != null ? r.param("visitorid") : "vcid_" + nextId++;
            conversation = addConversation(conversationId, "chid_" + nextId++, visitorChatId, visitorId, departmentId, offline ? STATUS_MISSED : STATUS_WAITING);
        }
        conversation.put("question", r.param("ques"));
        if (r.param("attender") != null) {
            conversation.put("attender_id", r.param("attender"));
        }
        Map<String, Object> info = offline ? map("ERROR", "EMBEDOFFLINE") : chatInfo(conversation);
        if ("true".equals(r.param("questionasmessage")) && r.param("ques") != null) {
            record(conversation, visitorId, r.param("name"), r.param("ques"), r.param("msgid"), System.currentTimeMillis());
            // The question was taken as the conversation's first message: its id is echoed back.
            info.put("msgid", r.param("msgid"));
        }
        // Offline: the question is kept as a missed conversation and the SDK is told so.
        return json(200, map("d", list(map("objString", info))));
    }

    /** What a chat reply carries: CU_ID (the chat id) and the conversation's ids and state. */
    private Map<String, Object> chatInfo(Map<String, Object> conversation) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("CU_ID", conversation.get("chat_id"));
        info.put("chid", conversation.get("chat_id"));
        info.put("conversation_id", conversation.get("id"));
        info.put("visitor_chat_id", conversation.get("visitor_chat_id"));
        info.put("department_id", conversation.get("department_id"));
        info.put("status", conversation.get("status"));
        int position = 0;
        for (Map<String, Object> other : conversations.values()) {
            if (other.get("status").equals(STATUS_WAITING) && other.get("department_id") != null && other.get("department_id").equals(conversation.get("department_id"))) {
                position++;
            }
            if (other == conversation) {
                break;
            }
        }
        if (conversation.get("status").equals(STATUS_WAITING)) {
            info.put("queue_position", position);
            Map<String, Object> department = departments.get(conversation.get("department_id"));
            if (department != null && department.get("wait_time") != null) {
                info.put("queue_wait_time", department.get("wait_time"));
            }
        }
        if (conversation.get("attender_id") != null) {
            info.put("attender_id", conversation.get("attender_id"));
        }
        return info;
    }

    /** Messages of the visitor's conversations (visitorid, else uid), after ftime when given. */
    @SuppressWarnings("unchecked")
    private List<Object> transcript(Request r) {
        String visitorId = r.param("visitorid");
        String uid = r.param("uid");
        long from = r.param("ftime") == null ? 0 : Long.parseLong(r.param("ftime"));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> conversation : conversations.values()) {
            boolean mine = visitorId != null ? visitorId.equals(conversation.get("visitor_chat_id")) || visitorId.equals(conversation.get("visitor_id")) : uid != null && uid.equals(conversation.get("visitor_id"));
            if (mine) {
                for (Map<String, Object> message : (List<Map<String, Object>>) conversation.get("messages")) {
                    if (((Number) message.get("time")).longValue() > from) {
                        items.add(message);
                    }
                }
            }
        }
        return items;
    }

    private Reply subscribe(Request r) {
        String chids = r.param("chids");
        if (chids == null) {
            return error(400, 1007, "Missing chids", "chids");
        }
        for (String chid : chids.split(",")) {
            if (!chid.trim().isEmpty() && !subscriptions.contains(chid.trim())) {
                subscriptions.add(chid.trim());
            }
        }
        return json(200, map("d", new ArrayList<Object>(subscriptions)));
    }

    /** The multipart attachment upload: the file and its message are stored, 204 answers. */
    private Reply upload(Map<String, Object> conversation, Request r) {
        Map<String, Object> fields = r.multipart;
        if (!fields.containsKey("file") || fields.get("msgid") == null) {
            return error(400, 1007, "Missing file", "file");
        }
        if (ended(conversation)) {
            return error(400, INVALID_CONVERSATION_ID, "Conversation ended");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> file = new LinkedHashMap<>((Map<String, Object>) fields.get("file"));
        Map<String, Object> message = record(conversation, String.valueOf(fields.get("sender")), String.valueOf(fields.get("dname")), null, String.valueOf(fields.get("msgid")), System.currentTimeMillis());
        file.put("message_id", message.get("id"));
        file.put("url", "files/" + message.get("id") + "/" + file.get("name"));
        files(conversation).add(file);
        String contentType = String.valueOf(file.get("content_type"));
        message.put("type", contentType.startsWith("image") ? 3 : contentType.startsWith("audio") ? 7 : contentType.startsWith("video") ? 38 : 4);
        message.put("attachment", map("fname", file.get("name"), "url", file.get("url"), "type", file.get("content_type"), "size", file.get("size")));
        return new Reply(204, null);
    }

    /** A file of the conversation, found by its url, else by its name. */
    private Reply download(Map<String, Object> conversation, Request r) {
        for (String key : new String[] {"url", "file_name"}) {
            for (Map<String, Object> file : files(conversation)) {
                if (r.param(key) != null && r.param(key).equals(file.get(key.equals("url") ? "url" : "name"))) {
                    return new Reply((byte[]) file.get("content"));
                }
            }
        }
        return error(404, 404, "No such file");
    }

    /** A visitor message (text or card reply) in an open conversation. */
    private Reply postMessage(Map<String, Object> conversation, Request r) throws JSONException {
        if (ended(conversation)) {
            return error(400, INVALID_CONVERSATION_ID, "Conversation ended");
        }
        Map<String, Object> body = r.json();
        if (body.get("text") == null) {
            return error(400, 1007, "Missing text", "text");
        }
        Map<String, Object> message = record(conversation, (String) conversation.get("visitor_id"), null, String.valueOf(body.get("text")), (String) body.get("client_message_id"), System.currentTimeMillis());
        if (body.get("card_data") != null) {
            message.put("card_data", body.get("card_data"));
        }
        return json(200, map("data", message));
    }

    /**
     * Hands the conversation to a recipient: a department (waiting in its queue, or missed when
     * it is offline) or an attender (waiting for that attender).
     */
    private Reply open(Map<String, Object> conversation, Request r) throws JSONException {
        Map<String, Object> body = r.json();
        String recipient = (String) body.get("recipient_id");
        if (recipient == null) {
            return error(400, 1007, "Missing recipient", "recipient_id");
        }
        if (departments.containsKey(recipient)) {
            conversation.put("department_id", recipient);
            conversation.put("status", available(recipient) ? STATUS_WAITING : STATUS_MISSED);
        } else {
            conversation.put("attender_id", recipient);
            conversation.put("status", STATUS_WAITING);
        }
        if (body.get("subject") != null) {
            conversation.put("subject", body.get("subject"));
        }
        return json(200, map("data", chatInfo(conversation)));
    }

    /** Moves a bot conversation to a department's operators (waiting in its queue). */
    private Reply transfer(Map<String, Object> conversation, Request r) throws JSONException {
        String department = (String) r.json().get("department_id");
        if (department == null || !available(department)) {
            return error(400, NO_ONLINE_USER_IN_DEPARTMENT, "No operator online in the department");
        }
        if (conversation.get("transfer_department_id") != null) {
            return error(400, CHAT_TRANSFER_ALREADY_IN_PROGRESS, "Transfer already in progress");
        }
        conversation.put("transfer_department_id", department);
        conversation.put("department_id", department);
        conversation.put("status", STATUS_WAITING);
        return json(200, map("data", chatInfo(conversation)));
    }

    /** Reopens an ended (or missed) conversation with the visitor's message; it waits again. */
    private Reply reopen(Map<String, Object> conversation, Request r) throws JSONException {
        if (!ended(conversation)) {
            return error(400, 1104, "Conversation is not ended");
        }
        Map<String, Object> body = r.json();
        if (body.get("text") == null) {
            return error(400, 1007, "Missing text", "text");
        }
        if (body.get("department_id") != null) {
            conversation.put("department_id", body.get("department_id"));
        }
        conversation.put("status", STATUS_WAITING);
        conversation.remove("attender_id");
        record(conversation, (String) conversation.get("visitor_id"), null, String.valueOf(body.get("text")), (String) body.get("client_message_id"), System.currentTimeMillis());
        return json(200, map("data", chatInfo(conversation)));
    }

    /** Records the addresses the conversation's transcript is mailed to. */
    @SuppressWarnings("unchecked")
    private Reply emailTranscript(Map<String, Object> conversation, Request r) throws JSONException {
        List<Object> emails = (List<Object>) r.json().get("emails");
        if (emails == null || emails.isEmpty()) {
            return error(400, 1007, "Missing emails", "emails");
        }
        for (Object email : emails) {
            if (!String.valueOf(email).trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error(400, 1007, "Invalid email " + email, "emails");
            }
        }
        List<Object> sent = (List<Object>) conversation.computeIfAbsent("transcript_emails", k -> new ArrayList<Object>());
        for (Object email : emails) {
            sent.add(String.valueOf(email).trim());
        }
        return json(200, map("data", map("emails", sent, "messages", ((List<?>) conversation.get("messages")).size())));
    }

    /** The visitor ends the conversation. */
    private Reply end(Map<String, Object> conversation) {
        conversation.put("status", STATUS_ENDED);
        return json(200, map("data", chatInfo(conversation)));
    }

    /**
     * The chat's state for the visitor chat id (visitorid): with timeout=true a chat still waiting has
     * waited too long and is missed; with timeout=false the visitor leaves it, so it ends.
     */
    private Reply syncChat(Request r) {
        Map<String, Object> conversation = find(r.param("visitorid"));
        if (conversation == null) {
            return error(404, INVALID_CONVERSATION_ID, "Invalid conversation id");
        }
        int status = (Integer) conversation.get("status");
        if (status == STATUS_WAITING && "true".equals(r.param("timeout"))) {
            conversation.put("status", STATUS_MISSED);
        } else if (!ended(conversation) && !"true".equals(r.param("timeout"))) {
            conversation.put("status", STATUS_ENDED);
        }
        return json(200, list(map("objString", chatInfo(conversation))));
    }

    /** The question the channel asks visitors, if it is newer than ftime. */
    private Reply proactiveQuestion(Request r) {
        String question = proactiveQuestions.get(r.param("channelid"));
        Long time = proactiveTimes.get(r.param("channelid"));
        long from = r.param("ftime") == null ? 0 : Long.parseLong(r.param("ftime"));
        if (question == null || time <= from) {
            return error(404, 1105, "No proactive question");
        }
        return json(200, list(map("objString", map("msg", question, "time", time, "sender", proactiveSenders.get(r.param("channelid"))))));
    }

    /** Keeps what the visitor is typing in the chat, for its attender. */
    private Reply saveDraft(Request r) {
        Map<String, Object> conversation = find(r.param("visitorid"));
        if (conversation == null) {
            return error(404, INVALID_CONVERSATION_ID, "Invalid conversation id");
        }
        conversation.put("draft", r.param("draft") == null ? "" : r.param("draft"));
        return json(200, list(map("objString", "draft_saved")));
    }

    /** The visitor's answer to machine translation of the chat into lang. */
    private Reply translation(Request r) {
        Map<String, Object> conversation = find(r.param("visitorid"));
        if (conversation == null) {
            return error(404, INVALID_CONVERSATION_ID, "Invalid conversation id");
        }
        if (r.param("lang") == null) {
            return error(400, 1007, "Missing language", "lang");
        }
        conversation.put("translation", map("lang", r.param("lang"), "accepted", "true".equals(r.param("accept"))));
        return json(200, list(map("objString", map("chid", conversation.get("chat_id"), "translation", conversation.get("translation")))));
    }

    // ---------------------------------------------------------------- helpers

    private boolean available(String departmentId) {
        Map<String, Object> department = departments.get(departmentId);
        return department != null && "available".equalsIgnoreCase(String.valueOf(department.get("status")));
    }

    private static boolean ended(Map<String, Object> conversation) {
        int status = (Integer) conversation.get("status");
        return status == STATUS_MISSED || status == STATUS_ENDED;
    }

    private Map<String, Object> find(String anyId) {
        if (anyId == null) {
            return null;
        }
        for (Map<String, Object> conversation : conversations.values()) {
            if (anyId.equals(conversation.get("id")) || anyId.equals(conversation.get("chat_id")) || anyId.equals(conversation.get("visitor_chat_id"))) {
                return conversation;
            }
        }
        return null;
    }

    /** Uploaded files of the conversation: {message_id, name, content_type, size, content (bytes)}. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> files(Map<String, Object> conversation) {
        return (List<Map<String, Object>>) conversation.computeIfAbsent("files", k -> new ArrayList<Map<String, Object>>());
    }

    private Map<String, Object> visitor(String id) {
        return visitors.computeIfAbsent(id, k -> map("id", k));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> record(Map<String, Object> conversation, String sender, String senderName, String text, String clientId, long time) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", "msg_" + nextId++);
        if (clientId != null) {
            message.put("client_message_id", clientId);
        }
        message.put("conversation_id", conversation.get("id"));
        message.put("chid", conversation.get("chat_id"));
        // A text: 1 from the visitor, 2 from an operator or a bot.
        message.put("type", sender != null && sender.equals(conversation.get("visitor_id")) ? 1 : 2);
        message.put("sender", sender);
        if (senderName != null) {
            message.put("dname", senderName);
        }
        if (text != null) {
            message.put("msg", text);
        }
        message.put("time", time);
        ((List<Map<String, Object>>) conversation.get("messages")).add(message);
        return message;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> conversation) {
        Map<String, Object> copy = new LinkedHashMap<>(conversation);
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Map<String, Object> message : (List<Map<String, Object>>) conversation.get("messages")) {
            messages.add(new LinkedHashMap<>(message));
        }
        copy.put("messages", messages);
        return copy;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<Object> list(Object... values) {
        List<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(value);
        }
        return list;
    }

    private static Reply json(int code, Object value) {
        return new Reply(code, toJson(value).toString());
    }

    private static Reply error(int status, int code, String message) {
        return json(status, map("error", map("code", code, "message", message)));
    }

    private static Reply error(int status, int code, String message, String param) {
        return json(status, map("error", map("code", code, "message", message, "param", param)));
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof String) {
            return value;
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** One request: path, query/form parameters, and the body (JSON text or multipart parts). */
    private static final class Request {
        final String path;
        final String method;
        final boolean get;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;
        Map<String, Object> multipart;

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath();
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            get = method.equals("GET");
            parse(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                multipart = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim());
            }
        }

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new LinkedHashMap<>() : (Map<String, Object>) fromJson(new JSONTokener(text).nextValue());
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private static final Pattern NAME = Pattern.compile("[;:\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        private static final Pattern TYPE = Pattern.compile("content-type:\\s*(\\S+)", Pattern.CASE_INSENSITIVE);

        /** Text parts become strings; a part with a filename becomes {name, content_type, size, content}. */
        private static Map<String, Object> parseMultipart(byte[] body, String boundary) {
            Map<String, Object> parts = new LinkedHashMap<>();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
                int next = indexOf(body, delimiter, start);
                int end = next < 0 ? body.length : next - 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > end) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = new byte[Math.max(0, end - headerEnd - 4)];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                Matcher name = NAME.matcher(headers);
                if (name.find()) {
                    Matcher filename = FILENAME.matcher(headers);
                    if (filename.find()) {
                        Map<String, Object> file = new LinkedHashMap<>();
                        file.put("name", filename.group(1));
                        Matcher type = TYPE.matcher(headers);
                        file.put("content_type", type.find() ? type.group(1) : null);
                        file.put("size", content.length);
                        file.put("content", content);
                        parts.put(name.group(1), file);
                    } else {
                        parts.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                at = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
