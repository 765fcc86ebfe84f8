/*
 * Checks a date/time slot card from its message to its answer. A bot message whose meta holds the
 * slot table is stored, bound through MessageAdapter and its card button clicked, which puts
 * SlotFragment in the activity's content area. Submitting before a slot is picked keeps the picker
 * and sends nothing. The time-zone row opens TimeZoneFragment, where a search and a tap on the
 * first result return to the picker. Picking a slot and submitting then passes one answer to the
 * card listener, where the answers list captures it.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

import app.articles.ChatUtils;
import app.articles.TimeZoneUtils;
import app.chat.adapter.MessageAdapter;
import json.JsonUtils;
import listeners.CardListener;
import models.Chat;
import models.ChatMessageBuilder;
import models.ChatOption;
import sdk.ChatSdk;
import sdk.R;
import sdk.ViewIds;

/** A date/time slot card answered through SlotFragment and TimeZoneFragment. */
@RunWith(RobolectricTestRunner.class)
public class SlotPickerTest {

    /**
     * Each element is the message and data pair that reached handleSendFailure, the only callback
     * here that records anything.
     */
    private final ArrayList<Object[]> answers = new ArrayList<>();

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
     * Pairs arguments as key, value, key, value. An odd count fails at keyValues[i + 1], a
     * non-String key fails the cast, and Hashtable refuses null keys and values.
     */
    static Hashtable<String, Object> table(Object... keyValues) {
        Hashtable<String, Object> t = new Hashtable<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            t.put((String) keyValues[i], keyValues[i + 1]);
        }
        return t;
    }

    static void idle() {
        // Runs main-thread work due within the next 300 ms of looper clock, enough for the
        // fragment changes and clicks that follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static View row(View fragmentView, int listId, int position) {
        RecyclerView list = fragmentView.findViewById(listId);
        // Measuring and laying out at a fixed 400 by 2000 size makes the list create its view
        // holders; without a layout, findViewHolderForAdapterPosition gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void submit(SlotFragment picker) {
        Toolbar toolbar = picker.getView().findViewById(ViewIds.toolbar);
        // The submit action is expected to be the toolbar's first menu item.
        assertEquals(ViewIds.action_submit, toolbar.getMenu().getItem(0).getItemId());
        toolbar.getMenu().performIdentifierAction(ViewIds.action_submit, 0);
        idle();
    }

    @Test
    public void cardGetsTheDaysSlotWithTheSearchedZoneAndNothingBeforeASlotIsPicked() {
        // Sets the JVM default zone so the test doesn't depend on the host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        ChatSdk.init(RuntimeEnvironment.getApplication(), "app-key", "access-key");
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so the activity is created with it.
        controller.get().setTheme(R.style.ChatTheme_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();

        // The message meta nests the slot table under "slots", with a timezone flag and one day
        // mapped to two times.
        Hashtable<String, Object> slots = table("type", "date_time_slots", "timezone", true,
                "date_time_slots", table("12/05/2025", new ArrayList<Object>(Arrays.asList("9:00 AM", "10:00 AM"))));
        ChatDatabase.INSTANCE.insertMessage(activity.getContentResolver(), new ChatMessageBuilder("conv-1", "chat-1", 17, "b$bot", 2000L, 2000L,
                DbContract.MessageStatus.DELIVERED.getValue()).setMessage("When shall we call?").setMessageId("m1")
                .setMeta(table("input", table("placeholder", "Choose a time"), "slots", slots)).build());
        // The cursor holds the single stored message, so position 0 is the slot card.
        MessageAdapter adapter = new MessageAdapter(ChatUtils.getMessagesCursor("chat-1", "conv-1"), new Chat("conv-1", "chat-1", "v1", 1000L, 2), true, null);
        adapter.setListener(cards);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.ViewHolder card = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(card, 0);
        // Clicking the card's button opens the picker in android.R.id.content.
        card.itemView.findViewById(ViewIds.cardButton).performClick();
        idle();
        SlotFragment picker = (SlotFragment) fragments.findFragmentById(android.R.id.content);

        submit(picker);
        assertTrue(answers.isEmpty());
        // With no slot picked, submit leaves the picker in place and reaches no listener.
        assertSame(picker, fragments.findFragmentById(android.R.id.content));

        picker.getView().findViewById(ViewIds.timezone_layout).performClick();
        idle();
        TimeZoneFragment zones = (TimeZoneFragment) fragments.findFragmentById(android.R.id.content);
        Toolbar zoneBar = zones.getView().findViewById(ViewIds.toolbar);
        ((SearchView) zoneBar.getMenu().findItem(ViewIds.action_search).getActionView()).setQuery("kolkata", false);
        // Searching "kolkata" leaves Kolkata as the first row, and tapping it returns to the
        // picker.
        row(zones.getView(), ViewIds.timezone_list, 0).performClick();
        idle();
        assertSame(picker, fragments.findFragmentById(android.R.id.content));
        // The expected values are taken from the same zone search, so the test holds whatever GMT
        // offset it reports.
        Map<String, Object> kolkata = TimeZoneUtils.searchTimeZones("kolkata").get(0);
        assertEquals(kolkata.get("gmt") + " Kolkata", ((TextView) picker.getView().findViewById(ViewIds.value_text)).getText().toString());

        // The assertions below expect adapter position 2 to be the second time of the day.
        row(picker.getView(), ViewIds.slots_list, 2).performClick();
        submit(picker);
        assertEquals(1, answers.size());
        // The message is the day and time, a comma and a space, then the zone's tz_name.
        assertEquals("12/05/2025 10:00 AM, " + kolkata.get("tz_name"), answers.get(0)[0]);
        Hashtable data = (Hashtable) answers.get(0)[1];
        assertEquals("date_time_slots", data.get("type"));
        // The data's value is a JSON string holding the zone's GMT offset and the chosen slot.
        assertEquals(table("tz", kolkata.get("gmt"), "slot", "12/05/2025 10:00 AM"), JsonUtils.parse((String) data.get("value")));
    }
}
