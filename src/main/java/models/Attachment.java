package models;

import java.util.Hashtable;

/**
 * A message's attachment: file name, size, mime type, url (the local path while sending, the
 * server's file key once sent), comment and thumbnail. Kept as a table, stored as JSON.
 */
public class Attachment {

    private final Hashtable<String, Object> data;

    public Attachment(Hashtable<String, Object> data) {
        this.data = data != null ? data : new Hashtable<String, Object>();
    }

    public Attachment(String mimeType, String comment, Hashtable extra, long size, String fileName, String path, long time) {
        this(new Hashtable<String, Object>());
        put("type", mimeType);
        put("comment", comment);
        put("dimension", extra);
        data.put("size", size);
        put("fname", fileName);
        put("url", path);
        data.put("time", time);
    }

    private void put(String key, Object value) {
        if (value != null) {
            data.put(key, value);
        }
    }

    Hashtable<String, Object> getData() {
        return data;
    }

    public String getFileName() {
        return MessageContent.Node.string(data, "fname");
    }

    public long getSize() {
        Object size = data.get("size");
        return size instanceof Number ? ((Number) size).longValue() : 0L;
    }

    public String getUrl() {
        return MessageContent.Node.string(data, "url");
    }

    public void setFilePath(String path) {
        put("url", path);
    }

    public String getMimeType() {
        return MessageContent.Node.string(data, "type");
    }

    /** The kind of file, as a number (0: none given). */
    public int getFileType() {
        return MessageContent.Node.number(data, "file_type");
    }

    /** For a status entry: 1 accepted, 2 cancelled, 3 scheduled. */
    public int getStatusCode() {
        return MessageContent.Node.number(data, "status");
    }

    /** For an info row: what happened, e.g. "REOPEN". */
    public String getMode() {
        return MessageContent.Node.string(data, "mode");
    }

    public String getStatusMessage() {
        return MessageContent.Node.string(data, "status_message");
    }

    public String getComment() {
        return MessageContent.Node.string(data, "comment");
    }

    /** Base64 image data of a preview, or null. */
    public String getThumbnail() {
        return MessageContent.Node.string(data, "thumbnail");
    }
}
