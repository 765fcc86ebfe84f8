package app.chat.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import app.articles.AudioPlayer;
import app.articles.ChatUtils;
import app.articles.DownloadManager;
import app.articles.FileStorage;
import chatserver.ChatServer;
import config.ServerConfig;
import models.Chat;
import testsupport.ChatTestSetup;
import sdk.ChatSdk;
import sdk.ViewIds;

/**
 * A received file and a voice note, shown in the chat screen, fetched from the server and then
 * opened / played.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDownloadTest {

    private ChatServer server;
    private ActivityController<ChatActivity> screen;
    private final byte[] data = "%PDF-1.4 rates for the season".getBytes();

    @Before
    public void setUp() throws Exception {
        server = new ChatServer("portal", "app-1");
        server.start(0);
        ChatSdk.init(RuntimeEnvironment.getApplication(), "app-key", "access-key");
        server.addConversation("conv-1", "chat-1", "vchat-1", ChatUtils.getVisitorId(), null, ChatServer.STATUS_OPEN);
        ChatSdk.setPortal("portal", "app-1");
        ServerConfig.setBaseUrl(server.getUrl());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ChatDatabase.INSTANCE.saveChat(resolver, new Chat("conv-1", "chat-1", "vchat-1", 1000L, 2));
    }

    @After
    public void tearDown() {
        // The screen lets go of the broadcasts it registered (they outlive a test).
        screen.pause().stop().destroy();
        DownloadManager.getInstance().clear();
        AudioPlayer.release();
        server.stop();
    }

    /** An operator's message with the file, held by the server; returns its id. */
    private String addMessage(int type, String url, String name) {
        server.addFile("conv-1", url, name, data);
        return (String) server.addMessage("conv-1", "op1", "Ann", name, 5000L, type, null,
                Map.of("fname", name, "type", "application/octet-stream", "size", data.length, "url", url)).get("id");
    }

    /** Opens the chat screen on the conversation and returns the row of its only message, once the transcript is fetched. */
    private MessageViewHolder openRow() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", "chat-1").putExtra("convID", "conv-1");
        screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity activity = screen.get();
        RecyclerView list = findList(activity.getWindow().getDecorView());
        ChatTestSetup.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return (MessageViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the download thread write the file, then runs its callbacks on the main thread. */
    private static void awaitDownload(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReceivedFileIsDownloadedFromTheServerAndThenOffersToOpen() throws Exception {
        String id = addMessage(4, "files/f1/rates.pdf", "rates.pdf");
        MessageViewHolder row = openRow();
        assertTrue(row instanceof FileMessageHolder);
        assertEquals(View.VISIBLE, row.itemView.findViewById(ViewIds.fileDownloadLayout).getVisibility());

        row.itemView.findViewById(ViewIds.fileDownloadLayout).performClick();
        File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath("rates.pdf", id));
        awaitDownload(file);

        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(View.GONE, row.itemView.findViewById(ViewIds.fileDownloadLayout).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(ViewIds.fileOpenLayout).getVisibility());
    }

    @Test
    public void aVoiceNoteIsDownloadedThenPlaysAndPauses() throws Exception {
        File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath("note.m4a", addMessage(7, "files/f2/note.m4a", "note.m4a")));
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(65000, 0));
        MessageViewHolder row = openRow();
        assertTrue(row instanceof AudioMessageViewHolder);

        row.itemView.findViewById(ViewIds.audio_play_layout).performClick();
        awaitDownload(file);

        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals("1:05", ((TextView) row.itemView.findViewById(ViewIds.audio_duration_text)).getText().toString());
        String url = ServerConfig.getBaseUrl() + "/visitor/v2/portal/conversations/conv-1/download?url=files/f2/note.m4a&file_size=29&file_name=note.m4a";
        row.itemView.findViewById(ViewIds.audio_play_layout).performClick();
        assertTrue(AudioPlayer.isPlaying(url));
        row.itemView.findViewById(ViewIds.audio_play_layout).performClick();
        assertFalse(AudioPlayer.isPlaying(url));
    }
}
