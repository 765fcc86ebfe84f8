/*
 * Drives UploadTracker end to end. Each upload writes a 2048-byte file to the cache directory,
 * stores a chat and a sending message for it, and starts the upload; the test then polls until the
 * stored message status and the tracker's pending state settle. The server knows only conv-1, so
 * uploads there should end as SENT with the file's name, size and content type recorded, while an
 * upload to an unknown conversation should end as FAILURE.
 */
package app.articles;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract.MessageStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import chatserver.ChatServer;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import testsupport.ChatTestSetup;

@RunWith(RobolectricTestRunner.class)
public class AttachmentUploadTest {

    private ChatServer server;
    /**
     * Resolver of the Robolectric application, used to store the chat and message before each
     * upload.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        server = ChatTestSetup.start();
        // conv-1 is open and belongs to the current visitor; conv-9, used below, is never added.
        server.addConversation("conv-1", "chat-1", "vc-1", ChatUtils.getVisitorId(), "d1", ChatServer.STATUS_OPEN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anAcceptedUploadMarksTheMessageSentAndARefusedOneFailed() throws Exception {
        ChatMessage sent = upload(new Chat("conv-1", "chat-1", "vc-1", 1000L, 2), "m1", "my photo.png");
        // Waits on both the stored status and the tracker, so the upload is fully finished before
        // the server's file list is read.
        ChatTestSetup.waitFor(() -> status("m1") == MessageStatus.SENT.getValue() && !UploadTracker.getInstance().isPending(sent.getAttachment().getUrl()));
        List<Map<String, Object>> files = (List<Map<String, Object>>) server.getConversation("conv-1").get("files");
        // The space in the file name reaches the server as an underscore: "my photo.png" is
        // recorded as "my_photo.png".
        assertEquals("my_photo.png", files.get(0).get("name"));
        // The size is the 2048 bytes that upload writes.
        assertEquals(2048, files.get(0).get("size"));
        assertEquals("image/png", files.get(0).get("content_type"));

        // A file whose extension has no known type goes as plain bytes.
        ChatMessage log = upload(new Chat("conv-1", "chat-1", "vc-1", 1000L, 2), "m3", "app.log");
        ChatTestSetup.waitFor(() -> status("m3") == MessageStatus.SENT.getValue() && !UploadTracker.getInstance().isPending(log.getAttachment().getUrl()));
        files = (List<Map<String, Object>>) server.getConversation("conv-1").get("files");
        // files.get(1) is the second upload, app.log; its attachment still declares image/png, so
        // the expected type comes from the .log extension rather than from that field.
        assertEquals("application/octet-stream", files.get(1).get("content_type"));

        // A conversation the server does not know answers 404.
        ChatMessage failed = upload(new Chat("conv-9", "chat-9", "vc-9", 1000L, 2), "m2", "other.png");
        ChatTestSetup.waitFor(() -> status("m2") == MessageStatus.FAILURE.getValue() && !UploadTracker.getInstance().isPending(failed.getAttachment().getUrl()));
    }

    private ChatMessage upload(Chat chat, String messageId, String fileName) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is 2048 zero bytes; only the size and the name matter to the assertions.
            out.write(new byte[2048]);
        }
        ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 3, ChatUtils.getVisitorId(), 2000L, 2000L, MessageStatus.SENDING.getValue())
                .setMessageId(messageId).setSenderName("Visitor")
                .setAttachment(new Attachment("image/png", null, null, 2048L, fileName, file.getPath(), 2000L)).build();
        // Chat and message are stored before the upload starts, because status reads the result
        // back from storage by message id.
        ChatDatabase.INSTANCE.saveChat(resolver, chat);
        ChatDatabase.INSTANCE.insertMessage(resolver, message);
        UploadTracker.getInstance().startUpload(chat, file.getPath(), message, false);
        return message;
    }

    private int status(String messageId) {
        ChatMessage message = ChatUtils.getMessageById(messageId);
        // -1 matches none of the statuses the waits accept, so a message that cannot be read yet
        // simply keeps the wait going.
        return message == null ? -1 : message.getStatus();
    }
}
