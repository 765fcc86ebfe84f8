package config;

import android.net.Uri;

/**
 * Address of the chat server the SDK talks to. The address is a setting: the host gives it with
 * setBaseUrl (or as the manifest meta-data "chat_server_url", read by ChatSdk.init); nothing
 * here names a server.
 */
public class ServerConfig {

    private static volatile String baseUrl;

    /**
     * Points the SDK at a server, e.g. "http://127.0.0.1:8080". A trailing "/" is dropped.
     */
    public static void setBaseUrl(String url) {
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        baseUrl = url;
    }

    /**
     * Scheme, host and port of the server, without a trailing "/"; null until set.
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Host and port of the server, as an HTTP Host header carries them.
     */
    public static String getHost() {
        if (baseUrl == null) {
            return null;
        }
        Uri uri = Uri.parse(baseUrl);
        return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    /**
     * Photo of a message's sender: operators and bots are kept apart on the server.
     */
    public static String getAvatarUrl(String senderId, boolean isBot) {
        return baseUrl + "/visitor/v2/" + app.articles.ChatUtils.getPortalName() + (isBot ? "/bots/" : "/operators/") + senderId + "/photo";
    }

    /**
     * A full image address for a path the server gave; a path that is already a full address is
     * kept. thumbnail asks for the small version.
     */
    public static String buildImageUrl(String path, boolean thumbnail) {
        String url = path.startsWith("http://") || path.startsWith("https://") ? path : baseUrl + (path.startsWith("/") ? "" : "/") + path;
        return thumbnail ? url + (url.contains("?") ? "&" : "?") + "thumbnail=true" : url;
    }
}
