package chat.api;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import config.ServerConfig;
import network.PexException;
import network.Request;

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

	public static ConnectionState getState() {
		return state;
	}

	/** Same as getState. */
	public static ConnectionState getConnectionState() {
		return state;
	}

	/**
	 * Opens the channel on its own thread: CONNECTING until the server answers "pex/connect",
	 * then CONNECTED, or DISCONNECTED when it cannot be reached. onConnected (may be null) runs
	 * on that thread once connected.
	 */
	public static void connect(final Runnable onConnected) {
		state = ConnectionState.CONNECTING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(ServerConfig.getBaseUrl() + "/pex/connect").openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					int code = conn.getResponseCode();
					conn.disconnect();
					state = code == HttpURLConnection.HTTP_OK ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
				} catch (Exception e) {
					state = ConnectionState.DISCONNECTED;
				}
				if (state == ConnectionState.CONNECTED && onConnected != null) {
					onConnected.run();
				}
			}
		}).start();
	}

	/**
	 * Sends the request on its own thread; its listener hears the outcome.
	 */
	public static void send(final Request request) throws PexException {
		if (state != ConnectionState.CONNECTED) {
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
