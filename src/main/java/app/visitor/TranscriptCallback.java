package app.visitor;

/**
 * Told by a chat request how it ended for a chat: the chat's key or id and the server's error
 * code (0 when there is no code, e.g. an answer that could not be read).
 */
public interface TranscriptCallback {
    void onComplete(String key, int code);
}
