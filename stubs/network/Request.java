// Stand-in for the push-channel client library's Request (the library is not served here). Instead
// of a push channel it carries the request to the server replacement (stubs/chatserver) over plain
// HTTP and hands the answer to the listener: 2xx -> onComplete(response, true), any other status ->
// onFailure, no connection -> onNotSent, no answer in time -> onTimeout.
package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

public abstract class Request {

    private RequestListener listener;
    private final Hashtable<String, Object> params;

    Request(Hashtable<String, Object> params) {
        this.params = params;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /** Path on the server, without the leading "/". */
    abstract String getPath();

    abstract String getMethod();

    abstract Map<String, String> getHeaders();

    /**
     * Sends the request to serverUrl (scheme://host:port) and reports the outcome to the listener,
     * on the calling thread.
     */
    public void send(String serverUrl) {
        String query = encode(params);
        boolean get = "GET".equalsIgnoreCase(getMethod());
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(serverUrl + "/" + getPath() + (get && !query.isEmpty() ? "?" + query : "")).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(get ? "GET" : "POST");
            for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (!get) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            conn.connect();
        } catch (IOException e) {
            if (listener != null) {
                listener.onNotSent(this);
            }
            return;
        }
        try {
            if (!get) {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (listener == null) {
                return;
            }
            if (code / 100 == 2) {
                listener.onComplete(new Response(body), true);
            } else {
                listener.onFailure(new RequestError(code, body));
            }
        } catch (SocketTimeoutException e) {
            if (listener != null) {
                listener.onTimeout(this);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(new RequestError(0, String.valueOf(e)));
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(Hashtable<String, Object> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
            }
        }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
