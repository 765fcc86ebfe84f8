package app.chat.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Hashtable;

import app.chat.audio.OptionViewHolder;
import app.chat.audio.ReactionItemHolder;
import app.chat.audio.ReactionSummaryHolder;
import app.chat.ui.ConversationsFragment;
import app.chat.ui.OtherFragment;
import listeners.ChatListListener;
import listeners.ReactionItemListener;
import listeners.ReactionSummaryListener;
import models.ArticleData;
import models.Chat;
import models.ReactionSummary;
import sdk.R;
import sdk.StringRes;
import sdk.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class ConversationTabsTest {

	static ArticleData article(String id, String title) {
		Hashtable<String, Object> data = new Hashtable<>();
		data.put("id", id);
		data.put("title", title);
		return new ArticleData(data);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void articleListHeadsTheFirstAndLastRowsAndReportsTheTappedArticle() {
		ArrayList<ArticleData> articles = new ArrayList<>();
		articles.add(article("a1", "Reset a password"));
		articles.add(article("a2", "Billing"));
		articles.add(article("a3", "Shipping"));
		final ArrayList<ArticleData> tapped = new ArrayList<>();
		ChatListAdapter adapter = new ChatListAdapter(null, new ChatListListener() {
			public void onItemClick(ArticleData item) { tapped.add(item); }
		});
		adapter.updateItemsHighlightFirst(articles);
		adapter.updateItemsShowFooter(articles);

		FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ChatTheme));
		OptionViewHolder[] rows = new OptionViewHolder[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = adapter.createViewHolder(parent, 0);
			adapter.bindViewHolder(rows[i], i);
		}
		assertEquals(parent.getContext().getString(StringRes.firstSectionTitle), text(rows[0].itemView, ViewIds.optionLabel));
		assertEquals(View.GONE, rows[1].itemView.findViewById(ViewIds.optionLabel).getVisibility());
		assertEquals(View.VISIBLE, rows[2].itemView.findViewById(ViewIds.optionLabel).getVisibility());
		assertEquals(parent.getContext().getString(StringRes.lastSectionTitle), text(rows[2].itemView, ViewIds.optionLabel));
		assertEquals("Billing", text(rows[1].itemView, ViewIds.optionText));

		rows[1].itemView.findViewById(ViewIds.optionContainer).performClick();
		assertEquals(1, tapped.size());
		assertSame(articles.get(1), tapped.get(0));
	}

	@Test
	public void articleAndCategoryRowsShowTheirCountsAndReportTaps() {
		FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ChatTheme));
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final ArrayList<Object> tapped = new ArrayList<>();
		ReactionItemHolder item = new ReactionItemHolder(inflater.inflate(R.layout.reaction_item, parent, false), new ReactionItemListener() {
			public void onItemClick(ArticleData article) { tapped.add(article); }
		});
		Hashtable<String, Object> data = new Hashtable<>();
		data.put("id", "a1");
		data.put("title", "Billing");
		data.put("views", 3);
		data.put("likes", 2);
		ArticleData liked = new ArticleData(data);
		item.bind(liked);
		assertEquals("3 views", text(item.itemView, ViewIds.itemSubtitle));
		assertEquals("2", text(item.itemView, ViewIds.itemCount));
		assertEquals(View.VISIBLE, item.itemView.findViewById(ViewIds.itemBadge).getVisibility());
		item.itemView.performClick();
		item.bind(article("a2", "Shipping"));
		assertEquals("0 view", text(item.itemView, ViewIds.itemSubtitle));
		assertEquals(View.GONE, item.itemView.findViewById(ViewIds.itemBadge).getVisibility());

		ReactionSummaryHolder summary = new ReactionSummaryHolder(inflater.inflate(R.layout.reaction_summary, parent, false), new ReactionSummaryListener() {
			public void onSummaryClick(ReactionSummary category) { tapped.add(category); }
		});
		ReactionSummary payments = new ReactionSummary("Payments", 4);
		summary.bind(payments);
		assertEquals("Payments", text(summary.itemView, ViewIds.summaryTitle));
		assertEquals("4 articles", text(summary.itemView, ViewIds.summaryCount));
		summary.itemView.performClick();
		assertEquals(2, tapped.size());
		assertSame(liked, tapped.get(0));
		assertSame(payments, tapped.get(1));
	}

	@Test
	public void pagerGivesTheTabsAskedForAndTheConversationsTabOpensAStoredChat() {
		Chat older = new Chat("conv-1", "chat-1", "v1", 1000L, 4);
		older.setQuestion("Where is my order?");
		older.setLastMessageTime(1000L);
		Chat newer = new Chat("conv-2", "chat-2", "v1", 2000L, 2);
		newer.setQuestion("Can I pay later?");
		newer.setLastMessage("Yes, within 30 days.");
		newer.setLastMessageTime(2000L);
		ChatDatabase.INSTANCE.saveChat(RuntimeEnvironment.getApplication().getContentResolver(), older);
		ChatDatabase.INSTANCE.saveChat(RuntimeEnvironment.getApplication().getContentResolver(), newer);

		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		ConversationPagerAdapter one = new ConversationPagerAdapter(activity.getSupportFragmentManager(), false, true);
		assertEquals(1, one.getCount());
		assertTrue(one.getItem(0) instanceof OtherFragment);

		ConversationPagerAdapter both = new ConversationPagerAdapter(activity.getSupportFragmentManager(), true, true);
		assertEquals(2, both.getCount());
		assertTrue(both.getItem(1) instanceof OtherFragment);
		ViewPager pager = new ViewPager(activity);
		pager.setId(View.generateViewId());
		activity.setContentView(pager);
		pager.setAdapter(both);
		shadowOf(Looper.getMainLooper()).idle();

		ConversationsFragment conversations = (ConversationsFragment) both.getItem(0);
		RecyclerView list = (RecyclerView) conversations.getView();
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 800);
		assertEquals(2, list.getAdapter().getItemCount());
		View first = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Can I pay later?", text(first, ViewIds.primary_text));
		assertEquals("Yes, within 30 days.", text(first, ViewIds.secondary_text));

		first.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("chat-2", started.getStringExtra("chid"));
		assertEquals("conv-2", started.getStringExtra("convID"));
	}
}
