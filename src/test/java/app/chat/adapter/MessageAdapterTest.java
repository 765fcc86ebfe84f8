/*
 * Binds MessageAdapter rows from messages stored through ChatDatabase and read back with
 * ChatUtils.getMessagesCursor, without showing the list: each row is created for its view type and
 * bound at its position, as RecyclerView would do. One test stores one message of each supported
 * type and checks the holder class and the text or item count each row shows. The others check how
 * a run of messages from one sender shares avatar and time, that a null action listener leaves
 * taps and long presses without error, and the colour of an error message that has no sender.
 */
package app.chat.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import app.chat.audio.*;
import listeners.MessageActionListener;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {

    private AppCompatActivity activity;
    private RecyclerView list;
    /**
     * The chat handed to every adapter; its ids are the same conv-1 and chat-1 that add stores
     * messages under.
     */
    private final Chat chat = new Chat("conv-1", "chat-1", "v1", 1000L, 2);
    /**
     * Starts at 10000 and add raises it before use, so the first message is stamped 11000 with id
     * "m11000", the next 12000, and so on; ids never repeat within a test.
     */
    private long time = 10000L;

    /**
     * Does nothing for every action, for tests that only check what gets bound.
     */
    static final MessageActionListener NO_ACTIONS = new MessageActionListener() {
        public void openFile(File file) { }
        public void openImageViewer(ChatMessage message) { }
        public void openBotCardImage(ChatMessage message) { }
        public void openBotCardImage(ChatMessage message, int position) { }
        public void onMessageClick(ChatMessage message, int position) { }
        public void onMessageLongClick(ChatMessage message, int position) { }
        public void onActionClick() { }
        public void onDownloadFailed() { }
    };

    @Before
    public void setUp() {
        // The SDK is initialised and given a portal before each test, ahead of any adapter or
        // database use.
        ChatSdk.init(RuntimeEnvironment.getApplication(), "app-key", "access-key");
        ChatSdk.setPortal("portal", "app-1");
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        list = new RecyclerView(activity);
        // reverseLayout true draws position 0 at the bottom; with the newest message at position 0
        // this gives the usual chat order.
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true));
    }

    static Hashtable<String, Object> table(Object... keyValues) {
        Hashtable<String, Object> t = new Hashtable<>();
        // Arguments are read as key and value pairs: each key must be a String, an odd count
        // throws ArrayIndexOutOfBoundsException on the last key, and Hashtable throws
        // NullPointerException on a null value.
        for (int i = 0; i < keyValues.length; i += 2) {
            t.put((String) keyValues[i], keyValues[i + 1]);
        }
        return t;
    }

    /** Stores a delivered message; each one is newer than the one before. */
    void add(int type, String sender, String text, Hashtable<String, Object> meta, Attachment attachment) {
        time += 1000;
        // Both timestamps get the same time, and every message is stored as DELIVERED.
        ChatMessageBuilder builder = new ChatMessageBuilder("conv-1", "chat-1", type, sender, time, time,
                DbContract.MessageStatus.DELIVERED.getValue()).setMessage(text).setMessageId("m" + time);
        if (meta != null) {
            builder.setMeta(meta);
        }
        if (attachment != null) {
            builder.setAttachment(attachment);
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ChatDatabase.INSTANCE.insertMessage(resolver, builder.build());
    }

    /** Creates and binds every row of the conversation, newest first, as the list does. */
    ArrayList<RecyclerView.ViewHolder> bindAll() {
        // The adapter reads a cursor over everything stored for chat-1 in conv-1.
        MessageAdapter adapter = new MessageAdapter(ChatUtils.getMessagesCursor("chat-1", "conv-1"), chat, true, NO_ACTIONS);
        ArrayList<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // The view type at each position picks the holder class, so the class of each returned
            // holder shows how that message type was classified.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            rows.add(holder);
        }
        return rows;
    }

    static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    static int items(RecyclerView.ViewHolder holder) {
        return ((RecyclerView) holder.itemView.findViewById(ViewIds.mediaList)).getAdapter().getItemCount();
    }

    @Test
    public void bindsEachRowTypeOfAConversationFromTheMessagesCursor() {
        // Two images make up the card; the carousel, gallery and card messages below all reuse it.
        ArrayList<Object> images = new ArrayList<Object>(Arrays.asList(table("image", "http://127.0.0.1/a.png", "id", "1"), table("image", "http://127.0.0.1/b.png", "id", "2")));
        Hashtable<String, Object> card = table("card", table("title", "Our rooms", "subtitle", "Sea view", "images", images));
        add(1, "$v1", "hello there", null, null);
        add(2, "op1", "hi, how can I help?", null, null);
        add(3, "op1", "photo", null, new Attachment("image/png", null, null, 2048L, "room.png", "files/room.png", time));
        add(4, "op1", "brochure", null, new Attachment("application/pdf", null, null, 4096L, "rates.pdf", "files/rates.pdf", time));
        // Type 5 with mode REOPEN and an empty sender is shown as the "Chat reopened" label.
        add(5, "", null, null, new Attachment(table("mode", "REOPEN")));
        add(7, "op1", "voice", null, new Attachment("audio/mp4", null, null, 2048L, "note.m4a", "files/note.m4a", time));
        add(8, "op1", "gone", null, null);
        add(10, "op1", ":thumbsup:", null, null);
        add(11, "op1", "sticker", table("image", table("url", "http://127.0.0.1/s.png")), null);
        add(14, "b$bot", "Listen to this", table("file", table("url", "http://127.0.0.1/t.mp3")), null);
        add(22, "op1", "taken back", null, null);
        add(24, "op1", "Harbour office", table("location", table("data", table("lat", "12.5", "lng", "80.1", "image", "http://127.0.0.1/map.png"))), null);
        add(25, "op1", "status", null, new Attachment(table("status", 1)));
        add(27, "b$bot", "carousel", card, null);
        add(28, "b$bot", "gallery", card, null);
        add(30, "b$bot", "Playlist", table("payload", table("cards", new ArrayList<Object>(Arrays.asList(table("title", "Intro", "url", "http://127.0.0.1/1.mp3"), table("title", "Tour", "url", "http://127.0.0.1/2.mp3"))))), null);
        add(36, "b$bot", "card", card, null);
        // Added last and so newest: type 23 with empty text becomes the typing row at position 0.
        add(23, "op1", "", null, null);

        ArrayList<RecyclerView.ViewHolder> rows = bindAll();
        // Eighteen messages stored give eighteen rows, one per message.
        assertEquals(18, rows.size());
        // Newest first: the typing row is at the bottom (position 0), the visitor's text at the top.
        Map<Class<?>, RecyclerView.ViewHolder> byClass = new HashMap<>();
        // Keyed by holder class; if two rows share a class, the later one in the list, the older
        // message, is the one kept.
        for (RecyclerView.ViewHolder row : rows) {
            byClass.put(row.getClass(), row);
        }
        assertTrue(rows.get(0) instanceof TypingViewHolder);
        assertEquals("hello there", text(rows.get(17), ViewIds.messageText));
        // startsWith because this row's text view can hold more than the message text.
        assertTrue(text(rows.get(16), ViewIds.messageText).startsWith("hi, how can I help?"));
        assertEquals(View.VISIBLE, byClass.get(AttachmentMessageHolder.class).itemView.findViewById(ViewIds.attachmentStatusLayout).getVisibility());
        assertEquals("rates.pdf", text(byClass.get(FileMessageHolder.class), ViewIds.fileName));
        assertEquals(View.VISIBLE, byClass.get(FileMessageHolder.class).itemView.findViewById(ViewIds.fileDownloadLayout).getVisibility());
        assertEquals("Chat reopened", text(byClass.get(LabelViewHolder.class), ViewIds.label));
        assertEquals(View.GONE, byClass.get(AudioMessageViewHolder.class).itemView.findViewById(ViewIds.audio_download_layout).getVisibility());
        assertEquals("This message was deleted", text(byClass.get(DeletedViewHolder.class), ViewIds.deletedText));
        assertEquals("\uD83D\uDC4D", text(byClass.get(EmojiViewHolder.class), ViewIds.emojiText));
        assertTrue(byClass.containsKey(StickerViewHolder.class));
        assertEquals("Listen to this", text(byClass.get(AudioViewHolder.class), ViewIds.audioViewTitle));
        assertEquals("taken back", text(byClass.get(RecallViewHolder.class), ViewIds.recallText));
        assertEquals("Harbour office", text(byClass.get(LocationFieldHolder.class), ViewIds.locationTitle));
        assertEquals(ChatUtils.getStatusText(activity, 1), text(byClass.get(StatusMessageHolder.class), ViewIds.statusTitle));
        // Each inner list has one item per card image or playlist entry, two in every case here.
        assertEquals(2, items(byClass.get(CarouselViewHolder.class)));
        assertEquals(2, items(byClass.get(GalleryViewHolder.class)));
        assertEquals(2, items(byClass.get(PlaylistViewHolder.class)));
        assertEquals("Sea view", text(byClass.get(CardViewHolder.class), ViewIds.card_subtitle));
    }

    @Test
    public void aRunOfOneSenderShowsOneAvatarOnTopAndOneTimeAtTheBottom() {
        // Rows come out newest first: position 0 is "thanks", 1 is "second", 2 is "first".
        add(2, "op1", "first", null, null);
        add(2, "op1", "second", null, null);
        add(1, "$v1", "thanks", null, null);

        ArrayList<RecyclerView.ViewHolder> rows = bindAll();
        MessageViewHolder top = (MessageViewHolder) rows.get(2), below = (MessageViewHolder) rows.get(1), mine = (MessageViewHolder) rows.get(0);
        // Only the first line is compared, since the message text view can hold more lines after
        // it.
        assertEquals("first", text(top, ViewIds.messageText).trim().split("\n")[0]);
        assertEquals(View.VISIBLE, top.getAvatarView().getVisibility());
        // Within a run the avatar shows on the oldest message only; the later one hides it as
        // INVISIBLE, keeping its space, not GONE.
        assertEquals(View.INVISIBLE, below.getAvatarView().getVisibility());
        assertEquals(View.GONE, top.itemView.findViewById(ViewIds.zes_timeviewLayout).getVisibility());
        // The time shows only on the newest message of the run, and the footer only on the oldest.
        assertEquals(View.VISIBLE, below.itemView.findViewById(ViewIds.zes_timeviewLayout).getVisibility());
        assertEquals(View.VISIBLE, top.itemView.findViewById(ViewIds.zes_chat_footer_layout).getVisibility());
        assertEquals(View.GONE, below.itemView.findViewById(ViewIds.zes_chat_footer_layout).getVisibility());
        // The visitor's newest message shows its delivery line instead of the time, and no avatar.
        assertEquals(View.GONE, mine.getAvatarView().getVisibility());
        assertEquals(View.GONE, mine.itemView.findViewById(ViewIds.zes_timeviewLayout).getVisibility());
        assertEquals(View.VISIBLE, mine.itemView.findViewById(ViewIds.zes_buble_statuslayout).getVisibility());
        assertEquals("Sent", text(mine, ViewIds.zes_status_text));
    }

    @Test
    public void withoutMessageActionsAvatarTapsAndLongPressesAreIgnored() {
        add(2, "op1", "hi, how can I help?", null, null);
        // null in place of NO_ACTIONS: the taps and long presses below must not throw.
        MessageAdapter adapter = new MessageAdapter(ChatUtils.getMessagesCursor("chat-1", "conv-1"), chat, true, null);
        MessageViewHolder row = (MessageViewHolder) adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        row.getAvatarView().performClick();
        // performLongClick returns true, so the long press is consumed even with no listener to
        // report it to.
        assertTrue(row.getContentView().performLongClick());
        assertTrue(row.itemView.findViewById(ViewIds.messageText).performLongClick());
    }

    @Test
    public void anErrorWithoutASenderIsShownInTheIncomingColour() {
        // A message with a null sender and error meta.
        add(2, null, "The operator could not be reached", table("error", "timeout"), null);
        // The only stored message is at position 0.
        TextView shown = bindAll().get(0).itemView.findViewById(ViewIds.zes_chat_message);
        assertEquals("The operator could not be reached", shown.getText().toString());
        assertEquals(ThemeUtils.getColor(activity, ColorRes.incoming_message_text), shown.getCurrentTextColor());
    }
}
