package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import chatserver.ChatServer;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.ConversationsActivity;
import config.ServerConfig;
import sdk.ChatSdk;
import sdk.R;

/**
 * The start (README): does the host app's part and no more. Starts the server replacement, initialises
 * the SDK (with the server's chat settings from -Dsettings when given), opens the chat screen (with -Dquestion when given), types -Dtype when given and sends it,
 * with -Dconversations=true then opens the conversations screen, and prints the screen's text (and an open dialog's)
 * and writes it to target/screen.png. Run only by name (-Dtest=ChatScreenStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatScreenStart {

    @Test
    public void start() throws Exception {
        ChatServer server = new ChatServer("demo", "demoapp");
        // The server's own data: one available department, which the chat screen fetches when it opens.
        server.addDepartment("support", "Support", "available", 0);
        server.addArticle(Map.of("id", "a1", "category_id", "c1", "title", "Opening hours", "content", "<p>9 to 5.</p>"));
        server.addArticle(Map.of("id", "a2", "category_id", "c1", "title", "Returns", "content", "<p>Within 30 days.</p>"));
        // -Dsettings="name=value,...": chat settings the server decides (true/false, a number or a text).
        String settings = System.getProperty("settings");
        for (String setting : settings == null || settings.isEmpty() ? new String[0] : settings.split(",")) {
            String[] pair = setting.split("=", 2);
            String value = pair[1].trim();
            server.setSetting(pair[0].trim(), value.matches("true|false") ? (Object) Boolean.valueOf(value) : value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
        }
        server.start(0);
        ChatSdk.init(RuntimeEnvironment.getApplication(), "demo-app-key", "demo-access-key");
        ServerConfig.setBaseUrl(server.getUrl());
        ChatSdk.setPortal("demo", "demoapp");
        // lets the chat settings arrive
        settle();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("question", System.getProperty("question"));
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        settle();
        String typed = System.getProperty("type");
        if (typed != null && !typed.isEmpty()) {
            EditText input = activity.findViewById(R.id.message_input);
            input.setText(typed);
            settle();
            activity.findViewById(R.id.send_button).performClick();
            settle();
        }
        Activity shown = activity;
        if (Boolean.getBoolean("conversations")) {
            // The conversations screen, as the host opens it: the stored conversations and the server's articles.
            shown = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
            settle();
        }
        View root = shown.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("---- dialog ----\n");
            collectText(dialog.getWindow().getDecorView(), text);
        }
        System.out.println("---- chat screen ----\n" + text + "---------------------");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // Runs the main thread's work of the next 20 ms (plain idle() never returns while a
            // typing row animates) and gives the request threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                out.append(view instanceof EditText ? "[input] " + t + (((EditText) view).length() > 0 ? ": " + ((EditText) view).getText() : "") : t).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
