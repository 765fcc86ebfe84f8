/*
 * Robolectric tests that check how each bot card row replies to a visitor. Every check stores one
 * bot message in the chat database and builds a MessageAdapter over a cursor holding only that
 * message. It then creates and binds the single row and drives it with clicks, touches, looper
 * time and layout passes. Replies reach the card listener's handleSendFailure and are kept in
 * answers, screen taps go to the action listener's taps, and client-action requests go to
 * requests. setUp must run first, and row or store sets the adapter field that some checks read
 * afterwards.
 */
package app.chat.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.adapter.MessageAdapter;
import app.chat.ui.AttachmentDetailFragment;
import app.chat.ui.SlotFragment;
import chatserver.ChatServer;
import config.ServerConfig;
import json.JsonUtils;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import models.ChatOption;
import sdk.ChatSdk;
import sdk.ClientActionRequest;
import sdk.R;
import sdk.StringRes;
import sdk.ViewIds;
import testsupport.ChatTestSetup;

/** Each bot card, bound by MessageAdapter from the messages table, answered as a visitor does. */
@RunWith(RobolectricTestRunner.class)
public class BotCardsTest {

    /**
     * Host activity, themed before creation; the tests use it for string lookups and for its
     * fragment manager, where the slot picker and detail screens are added.
     */
    private AppCompatActivity activity;
    private ActivityController<AppCompatActivity> controller;
    /**
     * Serves only as the parent passed to createViewHolder; it is never attached or laid out, so
     * each row is bound directly rather than by the list.
     */
    private RecyclerView list;
    /**
     * Replaced on every row or store call, so it always refers to the adapter of the most recently
     * stored message.
     */
    private MessageAdapter adapter;
    /**
     * Passed to every adapter that store builds; two tests reassign it before binding a later row,
     * and the new value applies from then on.
     */
    private Chat chat = new Chat("conv-1", "chat-1", "v1", 1000L, 2);
    /**
     * Advanced by 1000 before each stored message, so the first one gets ids conv-11000,
     * chat-11000 and m11000, the next one 12000. Each message therefore sits alone in its
     * conversation, at adapter position 0.
     */
    private long time = 10000L;
    /**
     * Each entry is the {message, data} pair one handleSendFailure call received, in call order.
     */
    private final ArrayList<Object[]> answers = new ArrayList<>();
    private final ArrayList<String> taps = new ArrayList<>();

    /**
     * Only handleSendFailure records anything, so every reply a card sends is checked through
     * answers; the other callbacks are ignored.
     */
    private final CardListener cards = new CardListener() {
        public void selectAgent(ChatOption option) { }
        public void submitFeedback(String message, boolean resolved) { }
        public void skipQuestion() { }
        public void handleSendFailure(String message, Hashtable data) { answers.add(new Object[]{message, data}); }
        public void retryFailedMessage(String message, Hashtable data) { }
        public void onSuggestionSelected(String message, Hashtable data) { }
        public void onActionClicked() { }
    };

    /**
     * Records bot-card image taps (with the position when one is given) and action clicks as
     * strings, so a test can compare the sequence of taps.
     */
    private final MessageActionListener actions = new MessageActionListener() {
        public void openFile(File file) { }
        public void openImageViewer(ChatMessage message) { }
        public void openBotCardImage(ChatMessage message) { taps.add("image"); }
        public void openBotCardImage(ChatMessage message, int position) { taps.add("image " + position); }
        public void onMessageClick(ChatMessage message, int position) { }
        public void onMessageLongClick(ChatMessage message, int position) { }
        public void onActionClick() { taps.add("action"); }
        public void onDownloadFailed() { }
    };

    /**
     * Runs before each test on a fresh instance, so answers, taps, requests, time and chat start
     * again from their initial values.
     */
    @Before
    public void setUp() {
        // The SDK is initialised and given a portal before any message is stored, because store
        // and the adapters go through it.
        ChatSdk.init(RuntimeEnvironment.getApplication(), "app-key", "access-key");
        ChatSdk.setPortal("portal", "app-1");
        // The slot picker sets its own toolbar, so the host activity has no window action bar.
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the unstarted activity because setup runs onCreate; a theme set
        // after that would not govern the views already inflated.
        controller.get().setTheme(R.style.ChatTheme_NoActionBar);
        // setup drives the activity through create, start, resume and visible, so fragments can be
        // added to it at once.
        activity = controller.setup().get();
        list = new RecyclerView(activity);
        // The third argument true gives a reversed layout, as a chat list uses.
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true));
    }

    /**
     * Builds a Hashtable from alternating key and value arguments: table("type", "select",
     * "value", "Blue") gives {type=select, value=Blue}, and table() gives an empty one. A repeated
     * key keeps its last value. An odd count throws ArrayIndexOutOfBoundsException, a non-String
     * key throws ClassCastException, and a null value throws NullPointerException, as Hashtable
     * rejects nulls.
     */
    static Hashtable<String, Object> table(Object... keyValues) {
        Hashtable<String, Object> t = new Hashtable<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            t.put((String) keyValues[i], keyValues[i + 1]);
        }
        return t;
    }

    /**
     * Returns a mutable ArrayList; since List equality compares elements in order, these lists can
     * be compared directly with lists parsed back from JSON.
     */
    static ArrayList<Object> listOf(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Stores a bot message as the latest of its own conversation and binds the row the adapter makes for it. */
    <T extends RecyclerView.ViewHolder> T row(int type, String text, Hashtable<String, Object> meta) {
        adapter = store(type, text, meta);
        // The view type is read at position 0 because the cursor holds only the message just
        // stored. The unchecked cast at return means a wrong holder type fails with
        // ClassCastException at the caller's assignment.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        return (T) holder;
    }

    /**
     * Inserts the message and returns an unbound adapter over it. The recycling tests use this to
     * rebind a holder they already have to a different message.
     */
    MessageAdapter store(int type, String text, Hashtable<String, Object> meta) {
        time += 1000;
        // Each message has the sender b$bot, the DELIVERED status, and times and ids taken from
        // the advanced counter.
        ChatMessage message = new ChatMessageBuilder("conv-" + time, "chat-" + time, type, "b$bot", time, time,
                DbContract.MessageStatus.DELIVERED.getValue()).setMessage(text).setMessageId("m" + time).setMeta(meta).build();
        // The insert has to come before the cursor query on the next line, otherwise the cursor
        // finds no row and position 0 does not exist.
        ChatDatabase.INSTANCE.insertMessage(RuntimeEnvironment.getApplication().getContentResolver(), message);
        MessageAdapter messages = new MessageAdapter(ChatUtils.getMessagesCursor("chat-" + time, "conv-" + time), chat, true, actions);
        // Without this listener the card replies would go nowhere and answers would stay empty.
        messages.setListener(cards);
        return messages;
    }

    /** Lays the row out as the list would, which binds its nested lists' rows. */
    static void layout(View row) {
        // The width is fixed at 800 and the height left unspecified, so the row takes its natural
        // height. Nested RecyclerViews create their item holders only during layout, so item
        // returns null for rows not yet laid out.
        row.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 800, row.getMeasuredHeight());
    }

    static RecyclerView.ViewHolder item(View parent, int listId, int position) {
        // Returns null when that position has no laid-out holder, so callers lay the parent out
        // first.
        return ((RecyclerView) parent.findViewById(listId)).findViewHolderForAdapterPosition(position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Requires exactly one reply since the last clear, then clears the list so a later step in the
     * same test starts from zero. Hashtable equality compares the entries, so the key order given
     * to table does not matter.
     */
    void assertAnswer(String text, Hashtable<String, Object> data) {
        assertEquals(1, answers.size());
        assertEquals(text, answers.get(0)[0]);
        assertEquals(data, answers.get(0)[1]);
        answers.clear();
    }

    static void idle(long millis) {
        // The main looper is advanced by the given time, and the tasks that fall due run, so
        // delayed posts take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void optionsCardRepliesWithOneChoiceOrWithTheChosenListWithinItsLimit() {
        // The single-choice card lists plain strings; tapping the chip at index 1 sends Blue as
        // the text and as a select value.
        OptionsCardHolder single = row(9, "Pick a colour", table("input", table("options", listOf("Red", "Blue"))));
        ViewGroup chips = single.itemView.findViewById(ViewIds.options);
        chip(chips, 1).performClick();
        assertAnswer("Blue", table("type", "select", "value", "Blue"));

        // With selection_limit 1 the second tap is refused, and a toast is shown. Submitting then
        // sends only Red, and the value is a JSON string of the chosen option maps, each with its
        // id and text.
        OptionsCardHolder multi = row(13, "Pick up to one", table("input", table("selection_limit", 1,
                "options", listOf(table("id", "1", "text", "Red"), table("id", "2", "text", "Blue")))));
        chips = multi.itemView.findViewById(ViewIds.options);
        chip(chips, 0).performClick();
        chip(chips, 1).performClick();
        assertEquals(activity.getString(StringRes.selectionLimitReached), ShadowToast.getTextOfLatestToast());
        multi.itemView.findViewById(ViewIds.submitBar).performClick();
        assertEquals("Red", answers.get(0)[0]);
        Hashtable data = (Hashtable) answers.get(0)[1];
        assertEquals("multiple-select", data.get("type"));
        assertEquals(listOf(table("id", "1", "text", "Red")), JsonUtils.parse((String) data.get("value")));
    }

    /** The clickable card inside the chip wrapper (wrapper > CardView > card). */
    static View chip(ViewGroup chips, int index) {
        // The chain of casts follows the wrapper, CardView and card nesting; any other nesting
        // throws ClassCastException here.
        return ((ViewGroup) ((ViewGroup) chips.getChildAt(index)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void ratingCardShowsItsStarsAndSendsTheTappedCount() {
        // With max_rating 5 the fifth star is shown and the sixth hidden. Tapping the fourth sends
        // 4 as both the text and a star-rating value, checked only after 100 ms of looper time.
        RatingFieldHolder holder = row(15, "Rate us", table("input", table("max_rating", 5)));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(ViewIds.starLayout5).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(ViewIds.starLayout6).getVisibility());
        holder.itemView.findViewById(ViewIds.starLayout4).performClick();
        idle(100);
        assertAnswer("4", table("type", "star-rating", "value", "4"));
    }

    @Test
    public void sliderCardsSendTheValuesUnderTheirThumbs() {
        RangeSliderFieldHolder range = row(21, "Budget", table("input", table("options", listOf("10", "20", "30", "40", "50"))));
        View card = range.itemView;
        // The card is laid out 420 px wide so the seek bar gets a real width before the touch
        // positions are worked out from it.
        card.measure(View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.layout(0, 0, 420, card.getMeasuredHeight());
        View bar = card.findViewById(ViewIds.rangeSeekBar);
        // The thumb is 20px wide, so the ticks run from x=10 to x=width-10; drag the low thumb to the 2nd tick.
        float secondTick = 10 + (bar.getWidth() - 20) / 4f;
        // Five options leave four gaps. If the bar were 400 px wide, each gap would be (400 - 20)
        // / 4 = 95 px, and the second tick would sit at x = 105. The drag starts at x = 10, the
        // first tick, where the low thumb rests.
        touch(bar, MotionEvent.ACTION_DOWN, 10);
        touch(bar, MotionEvent.ACTION_MOVE, secondTick);
        touch(bar, MotionEvent.ACTION_UP, secondTick);
        // The low thumb now sits on 20 and the high thumb is still on the last option, so the card
        // shows 20 - 50. The send button returns the same text, with a JSON list of both ends as
        // the value.
        assertEquals("20 - 50", text(card, ViewIds.sliderValueText));
        card.findViewById(ViewIds.cardButton).performClick();
        assertEquals("20 - 50", answers.get(0)[0]);
        assertEquals(listOf("20", "50"), JsonUtils.parse((String) ((Hashtable) answers.get(0)[1]).get("value")));
        answers.clear();

        // This slider has three options and is never touched, so sending gives the first option,
        // 1, as a slider reply.
        RangeSliderFieldHolder single = row(20, "Guests", table("input", table("options", listOf("1", "2", "3"))));
        single.itemView.findViewById(ViewIds.cardButton).performClick();
        assertAnswer("1", table("type", "slider", "value", "1"));
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The y position is 10 px above the bottom of the view, inside its height. The event's
        // down and event times are equal, and it is recycled after dispatch because obtain takes
        // it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() - 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void emailCardWarnsOnAnInvalidAddressAndSendsAValidOneTrimmed() {
        // The first entry of options becomes the error text shown for a bad address.
        EmailInputHolder holder = row(29, "Your email?", table("input", table("hint", "name@example.com", "options", listOf("Check the address"))));
        // The row is never attached to a window here, so the test calls the adapter's attach
        // callback itself before typing.
        adapter.onViewAttachedToWindow(holder);
        EditText input = holder.itemView.findViewById(ViewIds.emailInput);
        View send = holder.itemView.findViewById(ViewIds.emailSendLayout);
        // bob@ is rejected: the error line appears with the configured text and no reply is sent.
        input.setText("bob@");
        send.performClick();
        assertEquals(View.VISIBLE, holder.itemView.findViewById(ViewIds.emailErrorText).getVisibility());
        assertEquals("Check the address", text(holder.itemView, ViewIds.emailErrorText));
        assertTrue(answers.isEmpty());

        // Surrounding spaces are trimmed from both the reply text and the email value. Afterwards
        // the adapter's metadata reads null.
        input.setText(" bob@example.com ");
        send.performClick();
        assertAnswer("bob@example.com", table("type", "email", "value", "bob@example.com"));
        assertNull(adapter.getMetadata());
    }

    @Test
    public void pickerCardOpensTheSlotPickerAndPassesItsChoiceOn() {
        // The input map supplies the button's placeholder text, and the slots map lists the time
        // slots for the picker.
        Hashtable<String, Object> meta = table("input", table("placeholder", "Choose a time"),
                "slots", table("type", "timeslots", "time_slots", listOf("9:00 am", "10:00 am")));
        PickerFieldHolder holder = row(17, "When shall we call?", meta);
        assertEquals("Choose a time", text(holder.itemView, ViewIds.cardButtonText));
        holder.itemView.findViewById(ViewIds.cardButton).performClick();
        // The picker appears only after 200 ms of looper time, in the activity's content
        // container. Its data argument is the whole meta serialised to JSON.
        idle(200);
        SlotFragment picker = (SlotFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(meta, JsonUtils.parse(picker.getArguments().getString("data")));

        RecyclerView slots = picker.getView().findViewById(ViewIds.slots_list);
        // The slot list is laid out at 400 by 800 so its holders exist before one is clicked.
        slots.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        slots.layout(0, 0, 400, 800);
        // Adapter position 2 selects the 10:00 am slot. The reply text reads 10:00 AM, while the
        // value keeps the stored slot string inside a JSON map.
        slots.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The reply is sent only when the submit menu item is chosen, not when the slot is tapped.
        picker.onOptionsItemSelected(new RoboMenuItem(ViewIds.action_submit));
        assertAnswer("10:00 AM", table("type", "timeslots", "value", JsonUtils.toJson(table("slot", "10:00 am"))));
    }

    @Test
    public void detailedCardOpensItsDetailsOverTheScreenOnlyWhileTheChatIsOpen() {
        // The button label comes from the button map, and the same meta is passed on to the detail
        // screen as JSON.
        Hashtable<String, Object> meta = table("button", table("label", "See the plan"));
        DetailedMessageHolder holder = row(19, "Your plan", meta);
        assertEquals("See the plan", text(holder.itemView, ViewIds.detailsButtonText));
        holder.itemView.findViewById(ViewIds.detailsButton).performClick();
        idle(0);
        Fragment details = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(details instanceof AttachmentDetailFragment);
        assertEquals(meta, JsonUtils.parse(details.getArguments().getString("data")));
        // The detail screen is added with one back stack entry, so the back key would remove it.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // With the chat's last constructor argument changed from 2 to 4, a newly bound row of the
        // same card hides its details button.
        chat = new Chat("conv-1", "chat-1", "v1", 1000L, 4);
        holder = row(19, "Your plan", meta);
        assertEquals(View.GONE, holder.itemView.findViewById(ViewIds.detailsButton).getVisibility());
    }

    @Test
    public void articleCardShowsItsSourceAndOpensTheArticle() throws Exception {
        // The article is fetched from the server replacement before it shows.
        ChatServer server = new ChatServer("portal", "app-1");
        server.addArticle(table("id", "a1", "category_id", "c1", "title", "Reset your password"));
        server.start(0);
        ServerConfig.setBaseUrl(server.getUrl());
        // The message text is empty; the title, the article id and the primary source name all
        // come from the meta.
        ArticleViewHolder holder = row(37, "", table("type", "article", "title", "Reset your password", "article_id", "a1",
                "primary_source", table("name", "Help centre", "id", "s1")));
        assertEquals("Reset your password", text(holder.itemView, ViewIds.articleTitle));
        assertEquals(activity.getString(StringRes.articleLabel), text(holder.itemView, ViewIds.articleTypeLabel));
        assertEquals("Help centre", text(holder.itemView, ViewIds.articleSourceName));
        holder.itemView.findViewById(ViewIds.articleContainer).performClick();
        // Waits until a dialog exists, because the article opens only after work that the click
        // starts.
        ChatTestSetup.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server.stop();
    }

    @Test
    public void dropDownCardShowsThePreselectedChipOnceAndNeedsTheMinimumChoices() {
        // Olives is preselected, so the dialog opens with one chip. min_selection 2 means Done is
        // refused with a toast until a second option is picked.
        DropDownHolder holder = row(34, "Toppings?", table("dropdown", table("summary", "Pick two", "multi_select", true,
                "min_selection", 2, "options", listOf(table("label", "Cheese"), table("label", "Olives", "selected", true), table("label", "Basil")))));
        assertEquals("Pick two", text(holder.itemView, ViewIds.dropdown_summary_text));
        holder.itemView.findViewById(ViewIds.dropdown_summary_layout).performClick();
        idle(0);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView options = dialog.findViewById(ViewIds.dropdown_dialog_options_list);
        options.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 400, 800);
        ViewGroup chips = dialog.findViewById(ViewIds.dropdown_dialog_selected_flow);
        assertEquals(1, chips.getChildCount());

        dialog.findViewById(ViewIds.dropdown_dialog_done_button).performClick();
        assertEquals("Min selection is required", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());

        // Tapping Cheese adds a second chip; closing the first chip then leaves Cheese alone.
        options.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(2, chips.getChildCount());
        // Closing the preselected chip drops it; each chip shows once.
        chips.getChildAt(0).findViewById(ViewIds.selected_chip_close_icon).performClick();
        assertEquals(1, chips.getChildCount());
        assertEquals("Cheese", text(chips.getChildAt(0), ViewIds.selected_chip_text));
        // The list is laid out again after the changes so the holder at position 2, Basil, is
        // available to click.
        layout(options);
        options.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, chips.getChildCount());
        dialog.findViewById(ViewIds.dropdown_dialog_done_button).performClick();
        // The reply text joins the labels with a comma and a space, and the value is a JSON array
        // of the same labels in selection order.
        assertAnswer("Cheese, Basil", table("type", "drop-down", "value", JsonUtils.toJson(listOf("Cheese", "Basil"))));
    }

    @Test
    public void dropDownMessageRepliesWithTheTappedOption() {
        // Each entry of body.options becomes one child view; tapping the second one's text sends
        // No as a drop-down reply.
        DropDownMessageHolder holder = row(35, "Shall we go on?", table("body", table("options", listOf(table("text", "Yes"), table("text", "No")))));
        ViewGroup options = holder.itemView.findViewById(ViewIds.dropDownOptions);
        assertEquals(2, options.getChildCount());
        options.getChildAt(1).findViewById(ViewIds.optionTextLayout).performClick();
        assertAnswer("No", table("type", "drop-down", "value", "No"));
    }

    @Test
    public void feedbackCardStoresAndSendsTheThumb() {
        // Thumbs down sends :thumbsdown: with the value false and also writes false into the
        // stored message's content. The latest message of chat-time is the one this row was built
        // from.
        ReactionFeedbackHolder holder = row(12, "Was this helpful?", table());
        holder.itemView.findViewById(ViewIds.thumbsDownLayout).performClick();
        assertAnswer(":thumbsdown:", table("type", "like", "value", "false"));
        ChatMessage stored = ChatDatabase.INSTANCE.getLastMessage("chat-" + time);
        assertEquals("false", stored.getContent().get("value"));
    }

    @Test
    public void actionAndButtonCardsTellTheScreenWhenTapped() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The chat is saved, its chat type column set to 2, and read back, so the rows below are
        // built from the stored chat.
        ChatDatabase.INSTANCE.saveChat(resolver, chat);
        ContentValues values = new ContentValues();
        values.put(DbContract.ChatsTable.CHATTYPE, 2);
        resolver.update(DbContract.ChatsTable.CONTENT_URI, values, DbContract.ChatsTable.CHATID + "=?", new String[]{"chat-1"});
        chat = ChatUtils.getChat("chat-1");
        ActionFieldHolder action = row(26, "", table());
        // The action card, with empty text, takes its title from a string resource. The button
        // card uses the message text as its title.
        assertEquals(activity.getString(StringRes.actionCardMessage), text(action.itemView, ViewIds.actionCardTitle));
        action.itemView.findViewById(ViewIds.actionCardButtonLayout).performClick();

        ActionButtonViewHolder button = row(31, "Talk to us", table());
        assertEquals("Talk to us", text(button.itemView, R.id.button_title));
        button.itemView.findViewById(R.id.button_view).performClick();
        // Both cards report only through onActionClick, so two taps give two action entries.
        assertEquals(listOf("action", "action"), taps);
    }

    /** Registers the host's "book" action; the handler keeps each request and its listener. */
    private final ArrayList<Object[]> requests = new ArrayList<>();

    /**
     * Registers book and keeps each request with its listener, so the test decides when and how an
     * action finishes by calling that listener later.
     */
    private void registerBooking() {
        ChatSdk.CustomActionRegistry.register("book");
        ChatSdk.CustomActionRegistry.setHandler((request, listener) -> requests.add(new Object[]{request, listener}));
    }

    @Test
    public void actionsCardRunsARegisteredClientActionAndShowsItsResult() {
        registerBooking();
        // The book action's name, label and client action name become the request's name, label
        // and actionName. The card's image id becomes its imageId.
        Hashtable<String, Object> book = table("type", "client_action", "clientaction_name", "book", "label", "Book", "name", "b1");
        ActionsViewHolder holder = row(32, "Room 12", table("card", table("subtitle", "Sea view",
                "images", listOf(table("image", "http://127.0.0.1/a.png", "id", "img1")),
                "actions", listOf(book, table("type", "client_action", "clientaction_name", "unknown", "label", "X", "name", "x")))));
        // The second action names an unregistered client action, so the list shows only Book.
        assertEquals(1, ((RecyclerView) holder.itemView.findViewById(R.id.action_list)).getAdapter().getItemCount());
        layout(holder.itemView);
        RecyclerView.ViewHolder action = item(holder.itemView, R.id.action_list, 0);
        assertEquals("Book", text(action.itemView, R.id.action_label));
        action.itemView.findViewById(R.id.action_row).performClick();
        ClientActionRequest request = (ClientActionRequest) requests.get(0)[0];
        assertEquals(Arrays.asList("img1", "b1", "Book", "book"), Arrays.asList(request.imageId, request.name, request.label, request.actionName));
        // The row is laid out again after each change so the nested list rebinds before its holder
        // is fetched. A running action shows its progress view.
        layout(holder.itemView);
        action = item(holder.itemView, R.id.action_list, 0);
        assertEquals(View.VISIBLE, action.itemView.findViewById(R.id.action_progress).getVisibility());

        ((SalesIQCustomActionListener) requests.get(0)[1]).onSuccess("Booked");
        layout(holder.itemView);
        action = item(holder.itemView, R.id.action_list, 0);
        TextView label = action.itemView.findViewById(R.id.action_label);
        assertEquals("Booked", label.getText().toString());
        assertEquals(Color.GREEN, label.getCurrentTextColor());

        // A card without images still labels its actions.
        holder = row(32, "Room 14", table("card", table("actions", listOf(table("type", "url", "label", "Site", "link", "https://example.com")))));
        layout(holder.itemView);
        assertEquals("Site", text(item(holder.itemView, R.id.action_list, 0).itemView, R.id.action_label));
    }

    @Test
    public void actionCardListPadsEachCardToTheLongestAndShowsTheHostsAnswer() {
        registerBooking();
        // Plan A has one action and Plan B has two, so the longest card has two actions.
        Hashtable<String, Object> meta = table("payload", table("cards", listOf(
                table("id", "c1", "title", "Plan A", "actions", listOf(table("type", "client_action", "clientaction_name", "book", "label", "Buy", "name", "a"))),
                table("id", "c2", "title", "Plan B", "actions", listOf(table("type", "url", "label", "Details", "link", "https://example.com"),
                        table("type", "client_action", "clientaction_name", "book", "label", "Buy", "name", "b"))))));
        ActionsMessageHolder holder = row(33, "Plans", meta);
        layout(holder.itemView);
        RecyclerView.ViewHolder card = item(holder.itemView, ViewIds.actions_cards, 0);
        assertEquals("Plan A", text(card.itemView, ViewIds.card_title));
        // Plan A's list holds two items, with Buy at position 1, so the padding item comes before
        // its own action.
        assertEquals(2, ((RecyclerView) card.itemView.findViewById(ViewIds.card_actions)).getAdapter().getItemCount());
        RecyclerView.ViewHolder button = item(card.itemView, ViewIds.card_actions, 1);
        assertEquals("Buy", text(button.itemView, ViewIds.action_label));
        button.itemView.findViewById(ViewIds.action_button).performClick();
        ClientActionRequest request = (ClientActionRequest) requests.get(0)[0];
        // Without images, the card's id c1 goes into imageId. A failure text replaces the button
        // label.
        assertEquals(Arrays.asList("c1", "a", "Buy", "book"), Arrays.asList(request.imageId, request.name, request.label, request.actionName));
        ((SalesIQCustomActionListener) requests.get(0)[1]).onFailure("Sold out");
        layout(holder.itemView);
        card = item(holder.itemView, ViewIds.actions_cards, 0);
        button = item(card.itemView, ViewIds.card_actions, 1);
        assertEquals("Sold out", text(button.itemView, ViewIds.action_label));

        // The same row bound again for a list whose cards hold one action each drops the padding.
        meta = table("payload", table("cards", listOf(table("id", "c3", "title", "Plan C", "actions", listOf(table("type", "url", "label", "Go", "link", "https://example.com"))))));
        // The holder keeps the views of the two-card list, and the new adapter's single-action
        // card gets a list of one item.
        store(33, "More plans", meta).bindViewHolder(holder, 0);
        layout(holder.itemView);
        card = item(holder.itemView, ViewIds.actions_cards, 0);
        assertEquals(1, ((RecyclerView) card.itemView.findViewById(ViewIds.card_actions)).getAdapter().getItemCount());
    }

    @Test
    public void singleSelectDropDownSendsOnlyTheNewlyTickedOptionInPlaceOfTheSubmittedOne() {
        // Single select with Small preselected: ticking Large and pressing Done sends a JSON array
        // holding only Large.
        DropDownHolder holder = row(34, "Size?", table("dropdown", table("multi_select", false,
                "options", listOf(table("label", "Small", "selected", true), table("label", "Large")))));
        holder.itemView.findViewById(ViewIds.dropdown_picker_layout).performClick();
        idle(0);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        layout(dialog.findViewById(ViewIds.dropdown_dialog_options_list));
        // item needs a parent view, so the dialog's decor view is used to reach the options list.
        item(dialog.getWindow().getDecorView(), ViewIds.dropdown_dialog_options_list, 1).itemView.findViewById(ViewIds.dropdown_option_checkbox).performClick();
        dialog.findViewById(ViewIds.dropdown_dialog_done_button).performClick();
        assertAnswer("Large", table("type", "drop-down", "value", JsonUtils.toJson(listOf("Large"))));
    }

    @Test
    public void pickerTappedJustBeforeTheScreenIsLeftDoesNotCrash() {
        PickerFieldHolder holder = row(17, "When?", table("input", table("placeholder", "Choose"),
                "slots", table("type", "timeslots", "time_slots", listOf("9:00 am"))));
        holder.itemView.findViewById(ViewIds.cardButton).performClick();
        // The activity is paused, its state saved and it is stopped before the delayed open runs.
        // A plain fragment commit after saved state throws IllegalStateException, and the picker
        // is still found afterwards.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        idle(200);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SlotFragment);
    }

    @Test
    public void recycledRowsDropThePreviousMessagesOptionsAndActions() {
        // Rebinding the holder to a message without options leaves no option views from the
        // earlier message.
        DropDownMessageHolder options = row(35, "Go on?", table("body", table("options", listOf(table("text", "Yes")))));
        store(35, "Thanks", table()).bindViewHolder(options, 0);
        assertEquals(0, ((ViewGroup) options.itemView.findViewById(ViewIds.dropDownOptions)).getChildCount());

        ActionsViewHolder card = row(32, "Room 12", table("card", table("subtitle", "Sea view",
                "actions", listOf(table("type", "url", "label", "Site", "link", "https://example.com")))));
        // Rebinding to a card without actions or a subtitle clears the action list's adapter and
        // empties the subtitle.
        store(32, "Room 14", table()).bindViewHolder(card, 0);
        assertNull(((RecyclerView) card.itemView.findViewById(R.id.action_list)).getAdapter());
        assertEquals("", text(card.itemView, R.id.subtitle_view));

        // A card view of the list bound again for a card without actions shows no buttons.
        ActionsMessageHolder plans = row(33, "Plans", table("payload", table("cards", listOf(
                table("id", "c1", "title", "Plan A", "actions", listOf(table("type", "url", "label", "Go", "link", "https://example.com"))),
                table("id", "c2", "title", "Plan B")))));
        layout(plans.itemView);
        RecyclerView cards = plans.itemView.findViewById(ViewIds.actions_cards);
        RecyclerView.ViewHolder first = cards.findViewHolderForAdapterPosition(0);
        // The card holder at position 0 is rebound to Plan B, which has no actions, so its action
        // list loses its adapter.
        cards.getAdapter().bindViewHolder(first, 1);
        assertNull(((RecyclerView) first.itemView.findViewById(ViewIds.card_actions)).getAdapter());
        // Rebinding the outer row to a message without cards clears the card list's adapter.
        store(33, "No plans", table()).bindViewHolder(plans, 0);
        assertNull(cards.getAdapter());
    }

    @Test
    public void rerunClientActionIsNotTimedOutByTheCountdownOfItsFirstRun() {
        registerBooking();
        // One action is run, completed with success, and run again after 10 s. Another 25 s later,
        // 35 s after the first tap, the progress view still shows, so no countdown from the first
        // run ends the second.
        ActionsViewHolder holder = row(32, "Table", table("card", table("actions",
                listOf(table("type", "client_action", "clientaction_name", "book", "label", "Book a table", "name", "t1")))));
        layout(holder.itemView);
        item(holder.itemView, R.id.action_list, 0).itemView.findViewById(R.id.action_row).performClick();
        layout(holder.itemView);
        ((SalesIQCustomActionListener) requests.get(0)[1]).onSuccess("Booked");
        layout(holder.itemView);
        idle(10000);
        item(holder.itemView, R.id.action_list, 0).itemView.findViewById(R.id.action_row).performClick();
        layout(holder.itemView);
        idle(25000);
        layout(holder.itemView);
        assertEquals(View.VISIBLE, item(holder.itemView, R.id.action_list, 0).itemView.findViewById(R.id.action_progress).getVisibility());
    }

    @Test
    public void suggestionsGivenAsMapsShowTheirTextInTheSideScrollingList() {
        // Suggestions may be maps with a text entry or plain strings; both kinds show their text
        // in the choices list, in the given order.
        TextMessageViewHolder holder = row(2, "Which room?", table("suggestions", listOf(table("text", "Sea view", "id", "s1"), "Garden")));
        layout(holder.itemView);
        assertEquals("Sea view", text(item(holder.itemView, ViewIds.zes_chat_choicesList, 0).itemView, ViewIds.zes_card_list_item_title_text));
        assertEquals("Garden", text(item(holder.itemView, ViewIds.zes_chat_choicesList, 1).itemView, ViewIds.zes_card_list_item_title_text));
    }
}
