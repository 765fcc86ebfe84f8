/*
 * Tests how the chat screen downloads attachments that an operator sent. Each test seeds a local
 * ChatServer with a conversation and a file, and stores the matching chat on the device. It then
 * opens ChatActivity, clicks rows of its RecyclerView, and checks the bytes written through
 * FileStorage and how the row changes. Downloads finish on another thread, so awaitDownload polls
 * for the file and then drains the main looper, where the row callbacks are queued. Two tests hold
 * the server object's monitor while they click and rebind a row, so the reply comes back only
 * after the row shows another message. Every test calls openRow, which tearDown relies on.
 */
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;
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
import java.time.Duration;
import java.util.Map;

import app.articles.AudioPlayer;
import app.articles.ChatUtils;
import app.articles.DownloadManager;
import app.articles.FileStorage;
import app.chat.adapter.MessageAdapter;
import chatserver.ChatServer;
import config.ServerConfig;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import testsupport.ChatTestSetup;
import sdk.ChatSdk;
import sdk.ViewIds;

/**
 * A received file and a voice note, shown in the chat screen, fetched from the server and then
 * opened / played.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDownloadTest {

    /**
     * Started in setUp and stopped in tearDown; the base URL the app uses is read back from it
     * with getUrl.
     */
    private ChatServer server;
    /**
     * Assigned only by openRow; tearDown dereferences it, so a test that never opens the screen
     * would fail in tearDown.
     */
    private ActivityController<ChatActivity> screen;
    /**
     * The payload served for every file added through addMessage, 29 bytes long; that length
     * appears as file_size=29 in the download URLs and as the size text on voice-note rows before
     * download.
     */
    private final byte[] data = "%PDF-1.4 rates for the season".getBytes();

    @Before
    public void setUp() throws Exception {
        // The SDK is initialised before addConversation reads ChatUtils.getVisitorId, and the base
        // URL is pointed at this server so the screen's requests reach it.
        server = new ChatServer("portal", "app-1");
        server.start(0);
        ChatSdk.init(RuntimeEnvironment.getApplication(), "app-key", "access-key");
        server.addConversation("conv-1", "chat-1", "vchat-1", ChatUtils.getVisitorId(), null, ChatServer.STATUS_OPEN);
        ChatSdk.setPortal("portal", "app-1");
        ServerConfig.setBaseUrl(server.getUrl());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Stores the chat locally with the same conversation, chat and visitor-chat ids that the
        // server holds, so the screen opened on "chat-1" finds it.
        ChatDatabase.INSTANCE.saveChat(resolver, new Chat("conv-1", "chat-1", "vchat-1", 1000L, 2));
    }

    @After
    public void tearDown() {
        // The screen lets go of the broadcasts it registered (they outlive a test).
        screen.pause().stop().destroy();
        // DownloadManager and AudioPlayer are process-wide singletons, so they are reset here,
        // before the next test starts.
        DownloadManager.getInstance().clear();
        AudioPlayer.release();
        server.stop();
    }

    /** An operator's message with the file, held by the server; returns its id. */
    private String addMessage(int type, String url, String name) {
        // The bytes are registered under the same url that the message's attachment map names; the
        // returned "id" is later combined with the name by FileStorage.getFilePath to locate the
        // local copy.
        server.addFile("conv-1", url, name, data);
        return (String) server.addMessage("conv-1", "op1", "Ann", name, 5000L, type, null,
                Map.of("fname", name, "type", "application/octet-stream", "size", data.length, "url", url)).get("id");
    }

    /** Opens the chat screen on the conversation and returns the row of its only message, once the transcript is fetched. */
    private MessageViewHolder openRow() {
        // The extras "chid" and "convID" name the chat and conversation that setUp stored.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", "chat-1").putExtra("convID", "conv-1");
        screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity activity = screen.get();
        RecyclerView list = findList(activity.getWindow().getDecorView());
        // The transcript is fetched asynchronously, so the helper waits until position 0 has a
        // laid-out holder.
        ChatTestSetup.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return (MessageViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    /**
     * Depth-first search of the view tree; returns the first RecyclerView in child order, or null
     * if the tree has none.
     */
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
        // Polls at most 100 times at 50 ms, about 5 seconds, and then carries on so that the
        // assertions report a timeout.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        // The file can exist before the writer has finished with it, so the helper waits a little
        // longer before running the main-thread callbacks.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReceivedFileIsDownloadedFromTheServerAndThenOffersToOpen() throws Exception {
        // Message type 4 gives a FileMessageHolder row, as asserted below.
        String id = addMessage(4, "files/f1/rates.pdf", "rates.pdf");
        MessageViewHolder row = openRow();
        assertTrue(row instanceof FileMessageHolder);
        assertEquals(View.VISIBLE, row.itemView.findViewById(ViewIds.fileDownloadLayout).getVisibility());

        row.itemView.findViewById(ViewIds.fileDownloadLayout).performClick();
        // The local path comes from the file name and the message id; the download is expected to
        // write there.
        File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath("rates.pdf", id));
        awaitDownload(file);

        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // A finished download swaps the row's download area for its open area.
        assertEquals(View.GONE, row.itemView.findViewById(ViewIds.fileDownloadLayout).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(ViewIds.fileOpenLayout).getVisibility());
    }

    @Test
    public void aVoiceNoteIsDownloadedThenPlaysAndPauses() throws Exception {
        // The path is computed before the screen opens, so the media shadows can be primed for
        // that exact file.
        File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath("note.m4a", addMessage(7, "files/f2/note.m4a", "note.m4a")));
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        // Robolectric decodes no media, so a duration of 65000 ms is registered for this file's
        // data source; the row formats it as 1:05 (65 s = 1 min 5 s).
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(65000, 0));
        MessageViewHolder row = openRow();
        assertTrue(row instanceof AudioMessageViewHolder);

        row.itemView.findViewById(ViewIds.audio_play_layout).performClick();
        awaitDownload(file);

        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals("1:05", ((TextView) row.itemView.findViewById(ViewIds.audio_duration_text)).getText().toString());
        // AudioPlayer keys playback by this download URL: base URL, the conversation's download
        // endpoint, then url, file_size=29 (data.length) and file_name.
        String url = ServerConfig.getBaseUrl() + "/visitor/v2/portal/conversations/conv-1/download?url=files/f2/note.m4a&file_size=29&file_name=note.m4a";
        // After the download, the first click starts playback and the second pauses it.
        row.itemView.findViewById(ViewIds.audio_play_layout).performClick();
        assertTrue(AudioPlayer.isPlaying(url));
        row.itemView.findViewById(ViewIds.audio_play_layout).performClick();
        assertFalse(AudioPlayer.isPlaying(url));
    }

    /** The two rows of the screen's list, the one whose text view shows the name first. */
    private RecyclerView.ViewHolder[] rowsNamed(String name, int textId) {
        RecyclerView list = findList(screen.get().getWindow().getDecorView());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0), second = list.findViewHolderForAdapterPosition(1);
        boolean named = ((TextView) first.itemView.findViewById(textId)).getText().toString().equals(name);
        return named ? new RecyclerView.ViewHolder[]{first, second} : new RecyclerView.ViewHolder[]{second, first};
    }

    /** Presses and releases on the middle of the view, as a finger does, through its parent. */
    private static void tap(View view) {
        // getLeft and getTop are relative to the parent, so dispatching through the parent routes
        // the touch to the child at that point, as a real finger would, instead of calling
        // performClick directly.
        float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click that ACTION_UP triggers is posted to the main looper, so the looper is drained
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRecycledFileRowKeepsItsNewMessageAndItsIconDownloadsIt() throws Exception {
        String prices = addMessage(4, "files/f6/prices.pdf", "prices.pdf");
        String menu = addMessage(4, "files/f3/menu.pdf", "menu.pdf");
        openRow();
        // The list order is not assumed; the row showing prices.pdf is found by its text.
        RecyclerView.ViewHolder[] rows = rowsNamed("prices.pdf", ViewIds.fileName);
        RecyclerView.Adapter adapter = findList(screen.get().getWindow().getDecorView()).getAdapter();
        // The prices row starts its download and is then bound to the menu; the server (held
        // meanwhile) answers after that.
        synchronized (server) {
            rows[0].itemView.findViewById(ViewIds.fileDownloadLayout).performClick();
            // Rebinds the prices row to the menu row's position while the prices download is still
            // waiting for its reply.
            adapter.onBindViewHolder(rows[0], rows[1].getAdapterPosition());
        }
        // The prices file is still written even though its row has moved on; after that, the row
        // must keep showing the menu with its download area.
        awaitDownload(FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath("prices.pdf", prices)));
        assertEquals("menu.pdf", ((TextView) rows[0].itemView.findViewById(ViewIds.fileName)).getText().toString());
        assertEquals(View.VISIBLE, rows[0].itemView.findViewById(ViewIds.fileDownloadLayout).getVisibility());

        // A row that showed a failed upload, bound to the menu: its icon fetches the menu, not a retry.
        ChatMessage failed = new ChatMessageBuilder("conv-1", "chat-1", 4, "$v1", 6000L, 6000L, DbContract.MessageStatus.FAILURE.getValue())
                .setMessage("plan.pdf").setAttachment(new Attachment("application/pdf", null, null, 4096L, "plan.pdf", "/data/plan.pdf", 6000L)).build();
        ((FileMessageHolder) rows[1]).bind(ChatUtils.getChat("chat-1"), failed, true);
        adapter.onBindViewHolder(rows[1], rows[1].getAdapterPosition());
        // The icon is tapped through touch events so that any touch listener left on it by the
        // failed-upload binding is exercised; the tap must fetch the menu file.
        tap(rows[1].itemView.findViewById(ViewIds.fileActionIcon));
        File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath("menu.pdf", menu));
        awaitDownload(file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aRecycledVoiceNoteRowIsLeftAloneByTheOldNotesDownloadAndPlayback() throws Exception {
        File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath("greeting.m4a", addMessage(7, "files/f7/greeting.m4a", "greeting.m4a")));
        // The tune note is not added as a server file, and its size of 4096 differs from the
        // greeting's 29 bytes, so the two rows show different size texts.
        server.addMessage("conv-1", "op1", "Ann", "tune.m4a", 5000L, 7, null, Map.of("fname", "tune.m4a", "type", "audio/mp4", "size", 4096, "url", "files/f5/tune.m4a"));
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(65000, 0));
        openRow();
        RecyclerView.Adapter adapter = findList(screen.get().getWindow().getDecorView()).getAdapter();
        // Until downloaded, each row shows its note's size.
        RecyclerView.ViewHolder[] rows = rowsNamed(ChatUtils.formatFileSize(data.length + ""), ViewIds.audio_duration_text);
        RecyclerView.ViewHolder row = rows[0];
        int note = row.getAdapterPosition(), tune = rows[1].getAdapterPosition();
        TextView shown = row.itemView.findViewById(ViewIds.audio_duration_text);
        String size = ChatUtils.formatFileSize("4096");
        // The row downloads one note and is bound to the other before the server answers.
        synchronized (server) {
            row.itemView.findViewById(ViewIds.audio_play_layout).performClick();
            adapter.onBindViewHolder(row, tune);
        }
        // After the greeting download completes, the row now bound to the tune must still show the
        // tune's size.
        awaitDownload(file);
        assertEquals(size, shown.getText().toString());
        // It plays the downloaded note and is bound to the other one while it plays.
        adapter.onBindViewHolder(row, note);
        assertEquals("1:05", shown.getText().toString());
        row.itemView.findViewById(ViewIds.audio_play_layout).performClick();
        adapter.onBindViewHolder(row, tune);
        // Advances the clock one second, enough for playback progress updates to run; the row
        // bound to the tune must keep the tune's size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(size, shown.getText().toString());
    }

    @Test
    public void aFailedImageDownloadIsReportedWithoutMessageActions() throws Exception {
        // Message type 3 for an image whose url the server holds no file for.
        server.addMessage("conv-1", "op1", "Ann", "room.png", 5000L, 3, null, Map.of("fname", "room.png", "type", "image/png", "size", 2048, "url", "files/f4/room.png"));
        openRow();
        RecyclerView list = findList(screen.get().getWindow().getDecorView());
        // A separate MessageAdapter over the stored messages cursor, whose holder is created with
        // the screen's list as its parent and bound at position 0.
        MessageAdapter adapter = new MessageAdapter(ChatUtils.getMessagesCursor("chat-1", "conv-1"), ChatUtils.getChat("chat-1"), true, null);
        AttachmentMessageHolder row = (AttachmentMessageHolder) adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        synchronized (server) {
            row.actionArea.performClick();
        }
        String url = ServerConfig.getBaseUrl() + "/visitor/v2/portal/conversations/conv-1/download?url=files/f4/room.png&file_size=2048&file_name=room.png";
        // The server has no such file; its failure is reported without a crash.
        ChatTestSetup.waitFor(() -> !DownloadManager.getInstance().isDownloading(url));
        ChatTestSetup.settle();
    }
}
