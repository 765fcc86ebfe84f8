/*
 * Drives ChatActivity through its attachment flows against a local ChatServer started by
 * ChatTestSetup: picking a document, a camera photo, a held-button voice note, opening received
 * attachments, and long-press message options. The steps the host system owns are simulated.
 * Permission results are fed in directly, activity results go through Robolectric's receiveResult,
 * and the camera or recorder output is written straight into the file the screen pointed at.
 * Several tests synchronize on the main looper's MessageQueue; because enqueueMessage locks that
 * queue, any other thread that posts to the main thread waits, which freezes an upload between
 * steps. Every test calls open, whose screen tearDown destroys.
 */
package app.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ChatTestSetup.find;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.ViewChatImagesActivity;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract.MessageStatus;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.articles.ChatUtils;
import app.articles.FileStorage;
import app.chat.audio.AudioMessageViewHolder;
import app.chat.audio.MessageViewHolder;
import chatserver.ChatServer;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import sdk.R;
import sdk.ViewIds;
import testsupport.ChatTestSetup;

/**
 * Jobs 6 to 10 from the chat screen against the server replacement: attaching a file, a camera
 * photo, a voice note, received files and images with their viewers, and the long-press options.
 * The system picker, camera and microphone are the host's: each test hands the screen what they
 * would give (a content uri, the captured file, the recorded file).
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {

    /**
     * Created by ChatTestSetup.start in setUp and stopped in tearDown; tests read the uploaded
     * files and messages back from its conversation map.
     */
    private ChatServer server;
    /**
     * screen and activity are set only by open.
     */
    private ActivityController<ChatActivity> screen;
    private ChatActivity activity;
    private final Context app = RuntimeEnvironment.getApplication();

    /** What a document picker hands out: content uris with a name, a type, the size and the bytes. */
    public static class PickedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row is returned whatever projection or selection is asked for, with the columns
            // DISPLAY_NAME, "mime_type" and SIZE.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, "mime_type", OpenableColumns.SIZE});
            // File.length gives 0 when the backing file does not exist.
            cursor.addRow(new Object[] {uri.getQueryParameter("name"), uri.getQueryParameter("type"), new File(getContext().getCacheDir(), uri.getLastPathSegment()).length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getQueryParameter("type");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read-only; a missing backing file raises FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's folders in a static cache, but each test has its own data folder.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        // The conversation is created on the server and stored locally with matching ids, so the
        // opened screen finds it on both sides.
        server = ChatTestSetup.start();
        server.addConversation("conv-1", "chat-1", "vc-1", ChatUtils.getVisitorId(), "d1", ChatServer.STATUS_OPEN);
        ChatDatabase.INSTANCE.saveChat(app.getContentResolver(), new Chat("conv-1", "chat-1", "vc-1", 1000L, 2));
        // Registers PickedFiles under the "picker.documents" authority, which pickable uses when
        // it builds uris.
        Robolectric.buildContentProvider(PickedFiles.class).create("picker.documents");
        // Storage is granted by default; the first job6 test revokes it to exercise the permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Opens the chat screen on the conversation. */
    private void open() {
        screen = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("chid", "chat-1").putExtra("convID", "conv-1")).setup();
        activity = screen.get();
        idle();
    }

    @After
    public void tearDown() {
        // The screen lets go of the broadcasts and downloads it registered (both outlive a test).
        screen.pause().stop().destroy();
        server.stop();
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock; idleFor is used
     * where time has to pass.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file in the picker's store, offered as a content uri. */
    private Uri pickable(String name, String type, long size) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getCacheDir(), "doc" + size), "rw")) {
            file.setLength(size);
        }
        return Uri.parse("content://picker.documents/document/doc" + size + "?name=" + name + "&type=" + type);
    }

    /** Taps the attach button and the option with this title. */
    private void chooseAttachOption(int title) {
        // Opens the attach sheet and idles so its list lays out; only rows already laid out are
        // searched, and a missing title ends the test with AssertionError.
        activity.findViewById(R.id.attach_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        idle();
        RecyclerView options = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if (((TextView) row.findViewById(R.id.attach_option_title)).getText().toString().equals(app.getString(title))) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + app.getString(title));
    }

    private View preview() {
        // The attachment preview is its own window, so it is found among the window manager's
        // views by its send button; null means the preview is closed.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View v : windows.getViews()) {
            if (v.findViewById(R.id.send_attachment) != null) {
                return v;
            }
        }
        return null;
    }

    /** The newest message of the open conversation, as stored. */
    private static ChatMessage stored() {
        // Returns null while the chat has no messages, as the oversized-file case asserts.
        return ChatUtils.getLastMessage("chat-1");
    }

    /** The newest row of the list (the list is drawn newest first). */
    private RecyclerView.ViewHolder newestRow() {
        return rowAt(0);
    }

    private RecyclerView.ViewHolder rowAt(int position) {
        // Scrolls the position into view and lets 100 ms pass for layout; the result is null if
        // the position still has no holder.
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 40×30 JPEG at quality 90; tests compare these bytes byte for byte with what the
        // server received.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** A message an operator (or the bot) sent earlier, held by the server; returns its id. */
    private String received(int type, String sender, long time, Map<String, Object> attachment, Map<String, Object> meta) {
        // The message text is null; the attachment and meta maps go to the server as given, and
        // the returned "id" is the new message's id.
        return (String) server.addMessage("conv-1", sender, "Ann", null, time, type, meta, attachment).get("id");
    }

    /** Long-presses the row at this position and taps an option of the sheet that opens. */
    private void messageOption(int position, int option) {
        View content = ((MessageViewHolder) rowAt(position)).getContentView();
        // The long press must be consumed, which the assertion checks; the option is then looked
        // up in the newest dialog, the sheet it opened.
        assertTrue(content.performLongClick());
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        idle();
    }

    /** The image file the view's icon was made from (an alias and the image it names give one file). */
    private String iconOf(View view) {
        // Icons are compared by the file their resource resolves to, so an alias resource and the
        // drawable it names compare equal.
        return file(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
    }

    private String file(int drawable) {
        TypedValue value = new TypedValue();
        // resolveRefs=true follows resource references to the final value, whose string is the
        // file path.
        app.getResources().getValue(drawable, value, true);
        return value.string.toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job6_aPickedFileIsPreviewedUploadedCancelledAndRetried_anOversizedOneRefused() throws Exception {
        // Storage is asked for first; once the user allows it, the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        chooseAttachOption(R.string.option_file);
        assertEquals(301, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // A result of 0 is PackageManager.PERMISSION_GRANTED, after which the screen starts the
        // picker.
        activity.onRequestPermissionsResult(301, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {0});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // 50,000,001 bytes is refused with a toast and nothing is stored, while the
        // 20,000,000-byte file in the next test is sent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pickable("film.pdf", "application/pdf", 50000001L)));
        preview().findViewById(R.id.send_attachment).performClick();
        assertEquals(app.getString(R.string.file_size_exceeded), ShadowToast.getTextOfLatestToast());
        assertNull(stored());

        chooseAttachOption(R.string.option_file);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pickable("rates.pdf", "application/pdf", 200000L)));
        View preview = preview();
        // The preview shows the generic preview_title_file string, not the picked name.
        assertEquals(app.getString(R.string.preview_title_file), ((TextView) preview.findViewById(R.id.fileName)).getText().toString());
        RecyclerView.ViewHolder row;
        // Holding the main queue keeps the upload thread from going on (as on a slow network).
        synchronized (Looper.getMainLooper().getQueue()) {
            preview.findViewById(R.id.send_attachment).performClick();
            assertNull(preview());
            row = newestRow();
            assertEquals("rates.pdf", ((TextView) row.itemView.findViewById(ViewIds.fileName)).getText().toString());
            assertEquals(View.VISIBLE, row.itemView.findViewById(ViewIds.fileProgress).getVisibility());
            assertEquals(file(R.drawable.cancelIcon), iconOf(row.itemView.findViewById(ViewIds.fileActionIcon)));
            row.itemView.findViewById(ViewIds.fileActionIcon).performClick();
        }
        ChatTestSetup.waitFor(() -> stored().getStatus() == MessageStatus.FAILURE.getValue());
        row = newestRow();
        assertEquals(file(R.drawable.retryIcon), iconOf(row.itemView.findViewById(ViewIds.fileActionIcon)));
        // After the cancel, the server holds no file list at all for the conversation.
        assertNull(server.getConversation("conv-1").get("files"));

        // Retry uploads the same file again; the server then records it with its name and its
        // 200000-byte size, and the row offers to open it.
        row.itemView.findViewById(ViewIds.fileActionIcon).performClick();
        ChatTestSetup.waitFor(() -> stored().getStatus() == MessageStatus.SENT.getValue());
        ChatMessage message = stored();
        assertEquals(4, message.getType());
        assertEquals("application/pdf", message.getAttachment().getMimeType());
        List<Map<String, Object>> files = (List<Map<String, Object>>) server.getConversation("conv-1").get("files");
        assertEquals("rates.pdf", files.get(0).get("name"));
        assertEquals(200000, files.get(0).get("size"));
        assertEquals(View.VISIBLE, newestRow().itemView.findViewById(ViewIds.fileOpenLayout).getVisibility());

        // A picture from the picker is sent as an image.
        byte[] jpeg = jpeg();
        Uri picture = pickable("beach.jpg", "image/jpeg", jpeg.length);
        // Overwrites the doc<length> file that pickable created with the JPEG bytes, so the picked
        // image is a real picture.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "doc" + jpeg.length))) {
            out.write(jpeg);
        }
        chooseAttachOption(R.string.option_file);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        preview().findViewById(R.id.send_attachment).performClick();
        // A picked JPEG is stored as type 3, the image type, and is the server's second file.
        ChatTestSetup.waitFor(() -> stored().getType() == 3 && stored().getStatus() == MessageStatus.SENT.getValue());
        files = (List<Map<String, Object>>) server.getConversation("conv-1").get("files");
        assertArrayEquals(jpeg, (byte[]) files.get(1).get("content"));

        // A document whose stream arrives in parts keeps its whole size.
        Uri notes = pickable("notes.pdf", "application/pdf", 150000L);
        // The shadow resolver serves this uri as two 75,000-byte streams in sequence; the stored
        // size must be the full 150,000.
        shadowOf(app.getContentResolver()).registerInputStream(notes, new SequenceInputStream(new ByteArrayInputStream(new byte[75000]), new ByteArrayInputStream(new byte[75000])));
        chooseAttachOption(R.string.option_file);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(notes));
        preview().findViewById(R.id.send_attachment).performClick();
        ChatTestSetup.waitFor(() -> stored().getAttachment().getFileName().equals("notes.pdf") && stored().getStatus() == MessageStatus.SENT.getValue());
        assertEquals(150000L, stored().getAttachment().getSize());

        // A file uri whose extension has no known type: its name is not taken for the type.
        File trip = new File(app.getCacheDir(), "itinerary.trip");
        try (FileOutputStream out = new FileOutputStream(trip)) {
            out.write("trip".getBytes());
        }
        chooseAttachOption(R.string.option_file);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(trip)));
        preview().findViewById(R.id.send_attachment).performClick();
        ChatTestSetup.waitFor(() -> stored().getAttachment().getFileName().equals("itinerary.trip") && stored().getStatus() == MessageStatus.SENT.getValue());
        assertEquals(4, stored().getType());
        assertEquals("", stored().getAttachment().getMimeType());
    }

    @Test
    public void job6_aFileCancelledWhileItsBytesGoOutEndsFailedWithRetry() throws Exception {
        open();
        chooseAttachOption(R.string.option_file);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pickable("annual-report.pdf", "application/pdf", 20000000L)));
        // The same queue monitor is taken twice below, with the lock released in between.
        Object mainQueue = Looper.getMainLooper().getQueue();
        synchronized (mainQueue) {
            preview().findViewById(R.id.send_attachment).performClick();
            assertEquals(file(R.drawable.cancelIcon), iconOf(newestRow().itemView.findViewById(ViewIds.fileActionIcon)));
            // The upload has stored the message as ONPROGRESS and waits to post the list's refresh.
            ChatTestSetup.waitFor(() -> stored().getStatus() == MessageStatus.ONPROGRESS.getValue());
        }
        // Once the refresh is posted, the queue is held again: the upload goes on only until its
        // next progress report (a slow network), and the list shows the ONPROGRESS row.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.yield();
        }
        synchronized (mainQueue) {
            View icon = newestRow().itemView.findViewById(ViewIds.fileActionIcon);
            assertEquals(file(R.drawable.cancelIcon), iconOf(icon));
            // Cancelling mid-transfer swaps in the retry icon at once; the status then settles to
            // FAILURE and the server keeps no file.
            icon.performClick();
            assertEquals(file(R.drawable.retryIcon), iconOf(newestRow().itemView.findViewById(ViewIds.fileActionIcon)));
        }
        ChatTestSetup.waitFor(() -> stored().getStatus() == MessageStatus.FAILURE.getValue());
        assertEquals(file(R.drawable.retryIcon), iconOf(newestRow().itemView.findViewById(ViewIds.fileActionIcon)));
        assertNull(server.getConversation("conv-1").get("files"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job7_aCameraPhotoIsSentAsAnImage() throws Exception {
        open();
        chooseAttachOption(R.string.option_camera);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The capture intent carries the target uri in the "output" extra,
        // MediaStore.EXTRA_OUTPUT; its last segment names the FileStorage file the camera would
        // fill.
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // The camera writes its picture into the file behind the uri it was given.
        Uri output = capture.getParcelableExtra("output");
        byte[] jpeg = jpeg();
        try (FileOutputStream out = new FileOutputStream(FileStorage.INSTANCE.getFile(output.getLastPathSegment()))) {
            out.write(jpeg);
        }
        RecyclerView.ViewHolder row;
        // With the upload kept from posting, the row must already show the local picture as its
        // preview.
        synchronized (Looper.getMainLooper().getQueue()) {
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
            row = newestRow();
            assertNotNull(((ImageView) row.itemView.findViewById(ViewIds.attachmentPreview)).getDrawable());
        }
        ChatTestSetup.waitFor(() -> stored().getStatus() == MessageStatus.SENT.getValue());
        ChatMessage message = stored();
        assertEquals(3, message.getType());
        assertEquals("image/jpeg", message.getAttachment().getMimeType());
        Map<String, Object> file = ((List<Map<String, Object>>) server.getConversation("conv-1").get("files")).get(0);
        assertEquals(output.getLastPathSegment(), file.get("name"));
        assertArrayEquals(jpeg, (byte[]) file.get("content"));
        // Once the photo is sent, the row's info area is hidden.
        assertEquals(View.GONE, newestRow().itemView.findViewById(ViewIds.attachmentInfoLayout).getVisibility());
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are both now, and y is fixed at 10; only the action and x vary
        // between calls.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job8_holdingTheRecordButtonSendsAVoiceNote_slidingAwayCancels() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        open();
        View record = activity.findViewById(R.id.send_button);
        // The send button gets its touch listener asynchronously after the screen opens, so the
        // test waits for it.
        ChatTestSetup.waitFor(() -> shadowOf(record).getOnTouchListener() != null);
        touch(record, MotionEvent.ACTION_DOWN, 300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_layout).getVisibility());
        // The microphone: the recorder fills the file it was pointed at.
        File[] recorded = FileStorage.INSTANCE.directories.getVoiceDirectory().listFiles();
        assertEquals(1, recorded.length);
        byte[] voice = "....ftypM4A voice".getBytes();
        try (FileOutputStream out = new FileOutputStream(recorded[0])) {
            out.write(voice);
        }
        // Lets 1.2 seconds of recording pass before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        touch(record, MotionEvent.ACTION_UP, 300);
        ChatTestSetup.waitFor(() -> stored() != null && stored().getStatus() == MessageStatus.SENT.getValue());
        ChatMessage message = stored();
        assertEquals(7, message.getType());
        // A recorded note is sent as type 7 with the "audio/mpeg" MIME type, and the server stores
        // the recorded file's name and bytes.
        assertEquals("audio/mpeg", message.getAttachment().getMimeType());
        Map<String, Object> file = ((List<Map<String, Object>>) server.getConversation("conv-1").get("files")).get(0);
        assertEquals(recorded[0].getName(), file.get("name"));
        assertArrayEquals(voice, (byte[]) file.get("content"));
        assertTrue(newestRow() instanceof AudioMessageViewHolder);
        assertEquals(View.GONE, activity.findViewById(R.id.recording_layout).getVisibility());

        touch(record, MotionEvent.ACTION_DOWN, 300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // Sliding starts: "Slide to cancel" moves left from its place past the timer, not over it.
        touch(record, MotionEvent.ACTION_MOVE, 295);
        idle();
        int[] hint = new int[2], timer = new int[2];
        activity.findViewById(R.id.slide_hint).getLocationOnScreen(hint);
        activity.findViewById(R.id.record_timer).getLocationOnScreen(timer);
        assertTrue(hint[0] > timer[0] + activity.findViewById(R.id.record_timer).getWidth());
        // Sliding to x = 0 cancels: the recording layout closes, the newest stored message is
        // still the first note, and the server still has one file.
        touch(record, MotionEvent.ACTION_MOVE, 0);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.recording_layout).getVisibility());
        assertEquals(message.getMessageId(), stored().getMessageId());
        assertEquals(1, ((List<?>) server.getConversation("conv-1").get("files")).size());
    }

    @Test
    public void job9_aReceivedImageDownloadsAndOpensInTheViewer_aReceivedFileOpens_aCardImageOpensInItsViewer() throws Exception {
        byte[] jpeg = jpeg();
        server.addFile("conv-1", "files/f1/beach.jpg", "beach.jpg", jpeg);
        server.addFile("conv-1", "files/f3/room.jpg", "room.jpg", jpeg);
        // Messages at 5000, 6000 and 7000 ms; the list is newest first, so the card is at position
        // 0, the file at 1 and the image at 2.
        String m1 = received(3, "op1", 5000L, Map.of("type", "image/jpeg", "size", jpeg.length, "fname", "beach.jpg", "url", "files/f1/beach.jpg"), null);
        String m2 = received(4, "op1", 6000L, Map.of("type", "application/pdf", "size", 3, "fname", "rates.pdf", "url", "files/f2/rates.pdf"), null);
        // rates.pdf is written to its local path beforehand, and the server has no file for it, so
        // the file row can only open its local copy.
        try (FileOutputStream out = new FileOutputStream(FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath("rates.pdf", m2)))) {
            out.write("pdf".getBytes());
        }
        // The card image points at the server's download endpoint for room.jpg, which was added
        // above.
        String cardImage = server.getUrl() + "/visitor/v2/" + ChatTestSetup.PORTAL + "/conversations/conv-1/download?url=files/f3/room.jpg";
        Hashtable<String, Object> image = new Hashtable<>();
        image.put("image", cardImage);
        image.put("id", "i1");
        Hashtable<String, Object> card = new Hashtable<>();
        card.put("title", "Our rooms");
        card.put("images", new ArrayList<>(Collections.singletonList(image)));
        Hashtable<String, Object> meta = new Hashtable<>();
        meta.put("card", card);
        received(36, "b$bot1", 7000L, null, meta);
        open();
        ChatTestSetup.waitFor(() -> rowAt(2) != null);

        // The image: a tap downloads it, the next tap opens it in the chat-image viewer.
        rowAt(2).itemView.findViewById(ViewIds.attachmentBubble).performClick();
        File picture = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath("beach.jpg", m1));
        // The second wait covers the row refresh, which comes after the bytes are written; only
        // then does a tap open the viewer instead of downloading again.
        ChatTestSetup.waitFor(() -> picture.length() == jpeg.length);
        ChatTestSetup.waitFor(() -> rowAt(2).itemView.findViewById(ViewIds.attachmentInfoLayout).getVisibility() == View.GONE);
        rowAt(2).itemView.findViewById(ViewIds.attachmentBubble).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewChatImagesActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is built from the captured intent to check that it shows the sender name and
        // a decoded image.
        Activity images = Robolectric.buildActivity(ViewChatImagesActivity.class, viewer).setup().get();
        assertEquals("Ann", ((TextView) images.findViewById(R.id.view_image_title)).getText().toString());
        assertNotNull(((ImageView) images.findViewById(R.id.view_image)).getDrawable());

        // The file, already fetched, opens in another app.
        rowAt(1).itemView.findViewById(ViewIds.fileLayout).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // The local file is named after the message id, an underscore and the file name.
        assertEquals(m2 + "_rates.pdf", opened.getData().getLastPathSegment());

        // The card's image opens in the bot-card image viewer.
        rowAt(0).itemView.findViewById(ViewIds.cardImage).performClick();
        viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(cardImage, viewer.getStringExtra("IMAGEURI"));
        Activity cardViewer = Robolectric.buildActivity(ViewBotCardImageActivity.class, viewer).setup().get();
        assertEquals("Ann", ((TextView) cardViewer.findViewById(R.id.view_image_title)).getText().toString());
        // The card viewer loads its image asynchronously from the URL, hence the wait.
        ChatTestSetup.waitFor(() -> ((ImageView) cardViewer.findViewById(R.id.view_image)).getDrawable() != null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job10_longPressResendsCopiesAndDeletesAMessage() throws Exception {
        // The conversation still waits for an operator.
        ChatDatabase.INSTANCE.saveChat(app.getContentResolver(), new Chat("conv-1", "chat-1", "vc-1", 1000L, 1));
        // m1 is an outgoing text with FAILURE status at 5000 ms and m2 an operator reply at 6000
        // ms, so the newest-first list starts with m2 at 0 and m1 at 1.
        ChatDatabase.INSTANCE.insertMessage(app.getContentResolver(), new ChatMessageBuilder("conv-1", "chat-1", 1, ChatUtils.getVisitorId(), 5000L, 5000L, MessageStatus.FAILURE.getValue())
                .setMessageId("m1").setMessage("Is breakfast included?").build());
        ChatDatabase.INSTANCE.insertMessage(app.getContentResolver(), new ChatMessageBuilder("conv-1", "chat-1", 1, "op1", 6000L, 6000L, MessageStatus.DELIVERED.getValue())
                .setMessageId("m2").setSenderName("Ann").setMessage("Yes, from 7 to 10.").build());
        open();

        messageOption(1, ViewIds.resend_layout);
        // The server must receive the original text with "m1" as its client message id.
        ChatTestSetup.waitFor(() -> ChatUtils.getMessageById("m1").getStatus() == MessageStatus.SENT.getValue());
        List<Map<String, Object>> messages = (List<Map<String, Object>>) server.getConversation("conv-1").get("messages");
        assertEquals("Is breakfast included?", messages.get(0).get("msg"));
        assertEquals("m1", messages.get(0).get("client_message_id"));

        // After the resend, m1 has moved to position 0 and m2 to 1, which this copy step and the
        // delete below rely on.
        messageOption(1, ViewIds.copy_layout);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Yes, from 7 to 10.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        messageOption(0, ViewIds.delete_layout);
        assertNull(ChatUtils.getMessageById("m1"));
        RecyclerView list = activity.findViewById(R.id.message_list);
        // The list refresh after the delete is posted, so 100 ms are allowed before the item count
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Yes, from 7 to 10.", ((TextView) rowAt(0).itemView.findViewById(ViewIds.messageText)).getText().toString());
    }
}
