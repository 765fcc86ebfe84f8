package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import config.ServerConfig;
import sdk.ChatSdk;

/**
 * For Robolectric tests: starts the server replacement on a free port and points the SDK at it.
 */
public final class ChatTestSetup {

	public static final String PORTAL = "acme";
	public static final String APP_ID = "app1";

	private ChatTestSetup() {
	}

	public static ChatServer start() throws IOException {
		ChatServer server = new ChatServer(PORTAL, APP_ID);
		server.start(0);
		ChatSdk.init(RuntimeEnvironment.getApplication(), "appkey", "accesskey");
		ServerConfig.setBaseUrl(server.getUrl());
		ChatSdk.setPortal(PORTAL, APP_ID);
		return server;
	}

	/** Waits up to 5 s for the condition, running the work posted to the main thread meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 5 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
