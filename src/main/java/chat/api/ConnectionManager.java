package chat.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.articles.ChatUtils;
import config.ServerConfig;
import json.JsonUtils;
import network.PexException;
import network.Request;
import streams.StreamUtils;

/**
 * State of the push channel to the chat server, the way requests go over it, and the executor the
 * chat's local work runs on (one thread, so tasks run in the order they are given).
 */
public class ConnectionManager {

    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    private static ConnectionManager instance;
    private static volatile ConnectionState state = ConnectionState.DISCONNECTED;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /** A channel to another server than the one the SDK now points at counts as DISCONNECTED. */
    public static ConnectionState getState() {
        return channelUrl != null && !channelUrl.equals(ServerConfig.getBaseUrl()) ? ConnectionState.DISCONNECTED : state;
    }

    /**
     * Opens the channel on its own thread: CONNECTING until the server answers "pex/connect",
     * then CONNECTED, or DISCONNECTED when it cannot be reached. onConnected (may be null) runs
     * on that thread once connected; the chat screen then hears "wmsconnect". The channel then
     * stays open: the thread asks "pex/poll" again and again and hands each event the server
     * sends to PushEventHandler, until the server cannot be reached (DISCONNECTED) or another
     * connect takes over.
     */
    public static void connect(final Runnable onConnected) {
        state = ConnectionState.CONNECTING;
        final int channel = ++channels;
        final String serverUrl = ServerConfig.getBaseUrl();
        channelUrl = serverUrl;
        PushEventHandler.watchNetwork();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionState answer;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/pex/connect").openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    answer = code == HttpURLConnection.HTTP_OK ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
                } catch (Exception e) {
                    answer = ConnectionState.DISCONNECTED;
                }
                if (channel != channels) {
                    return;
                }
                state = answer;
                if (state == ConnectionState.CONNECTED && onConnected != null) {
                    onConnected.run();
                }
                if (state == ConnectionState.CONNECTED) {
                    PushEventHandler.broadcast("wmsconnect", null);
                    poll(serverUrl, channel);
                }
            }
        }).start();
    }

    private static volatile int channels;
    private static volatile String channelUrl;

    /** Long polls the server for the visitor's events while this channel is the current one. */
    private static void poll(String serverUrl, int channel) {
        while (channel == channels) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/pex/poll?uid=" + URLEncoder.encode(String.valueOf(ChatUtils.getVisitorId()), "UTF-8")).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                int code = conn.getResponseCode();
                String text = StreamUtils.readString(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                conn.disconnect();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("poll answered " + code);
                }
                Object events = JsonUtils.parse(text);
                if (events instanceof ArrayList && channel == channels) {
                    for (Object event : (ArrayList) events) {
                        try {
                            PushEventHandler.handle((Hashtable) event);
                        } catch (RuntimeException e) {
                            // One event the SDK cannot take does not close the channel.
                            ChatUtils.logException(e);
                        }
                    }
                }
            } catch (Exception e) {
                if (channel == channels) {
                    state = ConnectionState.DISCONNECTED;
                }
                return;
            }
        }
    }

    /**
     * Sends the request on its own thread; its listener hears the outcome.
     */
    public static void send(final Request request) throws PexException {
        if (getState() != ConnectionState.CONNECTED) {
            throw new PexException("push channel not connected");
        }
        final String serverUrl = ServerConfig.getBaseUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                request.send(serverUrl);
            }
        }).start();
    }
}
