package app.chat.audio;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import java.util.ArrayList;
import java.util.Hashtable;

import action.ActionCountdownTimer;
import action.ActionStore;
import app.chat.adapter.MessageAdapter;
import app.articles.ChatUtils;
import app.articles.ClickHandlerRegistry;
import app.articles.ThemeUtils;
import images.ImageLoader;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import sdk.ChatSdk;
import sdk.ClientActionRequest;
import sdk.ClientActionState;
import sdk.ColorRes;
import sdk.LayoutRes;
import sdk.StringRes;
import sdk.ViewIds;
import common.TimeUtils;
import ui.UiUtils;

/**
 * View holder for a bot message made of a horizontal list of cards, each with its own vertical
 * list of action buttons. bind() counts the visible actions and installs an ActionCardAdapter;
 * each bound card installs an ActionButtonAdapter. Client-action buttons keep their progress and
 * results in ActionStore, and they refresh the cards through cardAdapter when a handler replies or
 * a countdown ends.
 */
public class ActionsMessageHolder extends MessageViewHolder {
	private LinearLayout rootLayout; 
	private LinearLayout bodyLayout;
	private LinearLayout actionsLayout;
	private TextView titleView;
	private LinearLayout buttonsLayout;
	private RecyclerView cardsList;
	/**
	 * actionLayoutManager is replaced each time a card with visible actions is bound, so it holds
	 * the manager of the last such card.
	 */
	private LinearLayoutManager cardsLayoutManager,actionLayoutManager;
	/**
	 * Set by bind(). Button callbacks and the countdown's onFinish call notifyDataSetChanged() on
	 * it, which rebinds every card of the message.
	 */
	ActionCardAdapter cardAdapter;
	/**
	 * Holds the button adapter built by the most recently bound card. saveActionResult and the
	 * handler callbacks notify this adapter, not necessarily the one whose button was tapped.
	 */
	ActionButtonAdapter actionAdapter;
	/**
	 * Set by bind() to the largest count of visible actions on any card. Every button adapter
	 * reports this many rows, so all cards get the same height. For example, cards with 1 and 3
	 * visible actions both show 3 rows.
	 */
	private int maxActionCount = 0;
	private MessageActionListener actionListener;

	/**
	 * Runs once per holder and only sets up views. The root, the actions container and each card
	 * get the same card-coloured background with 12dp rounded corners. Message data is applied
	 * later in bind().
	 */
	public ActionsMessageHolder(View view, boolean incoming, MessageActionListener messageActionListener) {
		super(view, incoming);

		this.actionListener = messageActionListener;
		rootLayout = view.findViewById(ViewIds.message_root);
		rootLayout.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT));
		Drawable background = ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(rootLayout.getContext(), ColorRes.card_background), UiUtils.dpToPx(12), Color.TRANSPARENT, Color.TRANSPARENT);
		rootLayout.setBackground(background);

		bodyLayout = view.findViewById(ViewIds.message_body);
		bodyLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		actionsLayout = view.findViewById(ViewIds.actions_container);
		// The actions container is fixed to the holder's maximum bubble width rather than matching
		// the parent.
		actionsLayout.setLayoutParams(new LinearLayout.LayoutParams(getMaxWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
		Drawable actionsbackground = ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(actionsLayout.getContext(), ColorRes.card_background), UiUtils.dpToPx(12), Color.TRANSPARENT, Color.TRANSPARENT);

		actionsLayout.setBackground(actionsbackground);

		titleView = view.findViewById(ViewIds.actions_title);
		titleView.setTypeface(UiUtils.getRegularFont());
		// Lets links in the message title be tapped.
		enableLinks(titleView);

		buttonsLayout = view.findViewById(ViewIds.actions_buttons);
		LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		// Leaves 4dp above the buttons area and 16dp below it.
		buttonsLayoutParams.setMargins(0, UiUtils.dpToPx(4), 0, UiUtils.dpToPx(16));
		buttonsLayout.setLayoutParams(buttonsLayoutParams);

		cardsList = view.findViewById(ViewIds.actions_cards);
		// Cards scroll sideways in their natural order (not reversed).
		cardsLayoutManager = new LinearLayoutManager(cardsList.getContext(), RecyclerView.HORIZONTAL, false);
		cardsList.setLayoutManager(cardsLayoutManager);
	}

	/**
	 * Adapts a list of card Hashtables, read by the keys "image", "title", "subtitle", "actions"
	 * and "id". Each row shows the card and a nested list of its buttons.
	 */
	public class ActionCardAdapter extends RecyclerView.Adapter<ActionsMessageHolder.ActionCardAdapter.ActionCardViewHolder> {
		private ArrayList cards;
		private final ChatMessage message;

		ActionCardAdapter(ArrayList array, ChatMessage chatMessage) {
			this.cards = array;
			this.message = chatMessage;
		}

		@Override
		public ActionCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

			// attachToRoot is false because the RecyclerView adds the row itself.
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.action_card_item, viewGroup, false);
			ActionCardViewHolder actionCardViewHolder = new ActionCardViewHolder(view);
			// Set once per created row so that links in any subtitle bound to it can be tapped.
			actionCardViewHolder.subtitleView.setMovementMethod(ClickHandlerRegistry.getInstance());
			return actionCardViewHolder;
		}
		class ActionCardViewHolder extends RecyclerView.ViewHolder {

			private LinearLayout headerLayout, cardLayout;
			private ImageView imageView;
			private TextView titleView, subtitleView;
			private RecyclerView actionsList;

			ActionCardViewHolder(View itemView) {
				super(itemView);
				cardLayout = itemView.findViewById(ViewIds.card_layout);
				// Each card is 30dp wider than the maximum bubble width, with an 8dp gap on its
				// right before the next card.
				android.widget.LinearLayout.LayoutParams cardLayoutParams = new android.widget.LinearLayout.LayoutParams(getMaxWidth()+UiUtils.dpToPx(30), LinearLayout.LayoutParams.WRAP_CONTENT);
				cardLayoutParams.setMargins(0, 0, UiUtils.dpToPx(8), 0);
				cardLayout.setLayoutParams(cardLayoutParams);

				Drawable card_background = ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(cardLayout.getContext(), ColorRes.card_background), UiUtils.dpToPx(12), Color.TRANSPARENT, Color.TRANSPARENT);
				cardLayout.setBackground(card_background);

				headerLayout = itemView.findViewById(ViewIds.card_header);
				imageView = itemView.findViewById(ViewIds.card_image);
				titleView = itemView.findViewById(ViewIds.card_title);
				titleView.setTypeface(UiUtils.boldTypeface());
				subtitleView = itemView.findViewById(ViewIds.card_subtitle);
				subtitleView.setTypeface(UiUtils.getRegularFont());
				actionsList = itemView.findViewById(ViewIds.card_actions);
				// Tints the background already set on the actions list in the layout. That
				// background must exist there, or getBackground() returns null and this line
				// throws.
				actionsList.getBackground().setColorFilter(ThemeUtils.getColor(actionsList.getContext(), ColorRes.card_actions_background), PorterDuff.Mode.SRC_ATOP);
			}
		}

		@Override
		public int getItemCount() {
			// A null card list shows no cards.
			return cards == null ? 0 : cards.size();
		}

		@Override
		public void onBindViewHolder(final ActionsMessageHolder.ActionCardAdapter.ActionCardViewHolder holder, int i) {

			// Only the first card shows the header row. Because it is switched both ways, a
			// recycled view never keeps the header of an earlier position.
			if (holder.getAdapterPosition() == 0) {
				holder.headerLayout.setVisibility(View.VISIBLE);
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}

			Hashtable cardData = (Hashtable) cards.get(i);
			String imageURL = (String) cardData.get("image");
			// Without an image URL, any image or pending Glide load left from a previously bound
			// card is cleared.
			if (imageURL != null) {
				ImageLoader.load(holder.imageView, imageURL);
			} else {
				Glide.with(holder.imageView).clear(holder.imageView);
			}

			String title = ChatUtils.asText(cardData.get("title"));
			holder.titleView.setText(title);

			String subtitle = ChatUtils.asText(cardData.get("subtitle"));
			MessageAdapter.setMessageText(holder.subtitleView, subtitle, true);

			// A recycled card view drops the button adapter of its previous card.
			holder.actionsList.setAdapter(null);
			ArrayList actions = (ArrayList) cardData.get("actions");
			if (actions != null) {
				// Client actions without a registered handler are not shown.
				for (int m = actions.size() - 1; m >= 0; m--) {
					Hashtable action = (Hashtable) actions.get(m);
					if (action != null) {
						String type = ChatUtils.asText(action.get("type"));
						if ("client_action".equalsIgnoreCase(type)) {
							String clientActionName = ChatUtils.asText(action.get("clientaction_name"));
							if (!ChatSdk.CustomActionRegistry.getNames().contains(clientActionName)) {
								actions.remove(action);
							}
						}
					}
				}

				// The button list gets a manager and adapter only when a visible action remains.
				// Otherwise it keeps the null adapter set above and shows nothing. The card's "id"
				// becomes the group id that every stored action state of these buttons is matched
				// on.
				if (actions.size() > 0) {
					actionLayoutManager = new LinearLayoutManager(holder.actionsList.getContext());
					holder.actionsList.setLayoutManager(actionLayoutManager);
					actionAdapter = new ActionButtonAdapter(ChatUtils.asText(cardData.get("id")), actions,message);
					holder.actionsList.setAdapter(actionAdapter);
				}
			}

			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads the position at click time so the value is still right after items
					// move.
					actionListener.openBotCardImage(message, holder.getAdapterPosition());
				}
			});

		}
	}

	/**
	 * Adapter for one card's buttons, sized by the shared maxActionCount. It also listens to
	 * ActionCountdownTimer, whose onFinish marks a pending client action as timed out.
	 */
	public class ActionButtonAdapter extends RecyclerView.Adapter<ActionsMessageHolder.ActionButtonAdapter.ActionButtonViewHolder> implements LoaderTimerListener {

		class ActionButtonViewHolder extends RecyclerView.ViewHolder {

			private LinearLayout buttonLayout;
			private TextView labelView;
			private View separator;
			private ProgressBar progressBar;

			ActionButtonViewHolder(View itemView) {
				super(itemView);
				buttonLayout = itemView.findViewById(ViewIds.action_button);

				labelView = itemView.findViewById(ViewIds.action_label);
				labelView.setTypeface(UiUtils.boldTypeface());

				separator = itemView.findViewById(ViewIds.action_separator);

				progressBar = itemView.findViewById(ViewIds.action_progress);
			}
		}

		private ArrayList actions;
		private String messageId;
		ChatMessage message;
		/**
		 * The countdown last taken from, or started for, a stored state during binding. A later
		 * bind of a matching button cancels it before starting a new one.
		 */
		private ActionCountdownTimer countdownTimer;

		ActionButtonAdapter(String msgid, ArrayList list, ChatMessage message) {
			this.messageId = msgid;
			this.actions = list;
			this.message = message;
		}

		@Override
		public ActionButtonAdapter.ActionButtonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.action_button_item, viewGroup, false);
			return new ActionButtonViewHolder(view);
		}

		/**
		 * Finds the first stored entry whose state, under the key clientActionState.messageId,
		 * matches on image id, action name, label and name. It removes that entry, appends the new
		 * state at the end and saves the list. Nothing changes if there is no list or no match.
		 */
		private void replaceState(Hashtable actionState, ClientActionState clientActionState) {
			ArrayList<Hashtable> list = ActionStore.getActions();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Hashtable state = list.get(i);
					if (state != null) {
						ClientActionState storedState = (ClientActionState) state.get(clientActionState.messageId);
						if (storedState != null && storedState.imageId.equals(clientActionState.imageId)
								&& storedState.actionName.equals(clientActionState.actionName)
								&& storedState.label.equals(clientActionState.label)
								&& storedState.name.equals(clientActionState.name)) {
							list.remove(i);
							list.add(actionState);
							ActionStore.saveActions(list);
							break;
						}
					}
				}
			}
		}

		/**
		 * Builds a finished state (not in progress, start time 0, no timer) holding the handler's
		 * status and optional text. It replaces the matching stored entry. If no entry matches,
		 * nothing is stored.
		 */
		final void saveActionResult(ChatMessage message, ClientActionRequest request, String success, String resultText) {

			ClientActionState clientActionState = new ClientActionState(message.getChatId(), request.imageId, request.name, request.label, request.actionName, false, success, resultText, 0, null);
			Hashtable actionState = new Hashtable();
			actionState.put(message.getChatId(), clientActionState);

			// The request's fields keep their roles here: imageId is the group id, name is the
			// action name and actionName is the client action name.
			replaceStoredAction(actionState, message, request.imageId, request.name, request.label, request.actionName, false);

			actionAdapter.notifyDataSetChanged();
		}

		/**
		 * Matches entries stored under this message's chat id by group id, client action name,
		 * label and action name. On the first match it cancels that entry's timer and removes the
		 * entry. Unless remove is set, it appends the replacement, then saves the list.
		 */
		private void replaceStoredAction(Hashtable actionState, ChatMessage message, String groupId, String actionName, String label, String clientActionName, boolean remove) {
			ArrayList<Hashtable> list = ActionStore.getActions();
			for (int i = 0; i < list.size(); i++) {
				Hashtable state = list.get(i);
				if (state != null) {
					ClientActionState clientActionState = (ClientActionState) state.get(message.getChatId());
					if (clientActionState != null) {
						if (clientActionState.imageId.equals(groupId) && clientActionState.actionName.equals(clientActionName) && clientActionState.label.equals(label)) {
							if(clientActionState.name.equals(actionName)) {
								// The replaced entry's countdown stops with it.
								if (clientActionState.timer != null) {
									clientActionState.timer.cancel();
								}
								list.remove(i);
								if (!remove) {
									list.add(actionState);
								}
								ActionStore.saveActions(list);
								break;
							}
						}
					}
				}
			}
		}

		/**
		 * Seconds left before a pending client action times out. The timeout comes from the
		 * "timeout" preference, which defaults to 30000 ms, or 30 s. For example, a start 12 s ago
		 * gives 30 - 12 = 18. A start time of 0 gives 0. A start older than the timeout gives a
		 * negative number.
		 */
		public int remainingSeconds(long startTime) {
			int duration = (int) UiUtils.getPreferences().getLong("timeout", 30 * 1000) / 1000;
			if (startTime > 0) {
				int diffseconds = (int) ((TimeUtils.getServerTime() - startTime) / 1000);
				duration = duration - diffseconds;
			}
			else {
				duration = 0;
			}

			return duration;
		}

		@Override
		public void onBindViewHolder(final ActionButtonAdapter.ActionButtonViewHolder holder, int position) {

			// Any exception while binding, such as a missing key or a failed cast, is logged, and
			// the row is left as far as it got.
			try {
				// Rows before this card's own actions only pad the list to the largest action count.
				if (holder.getAdapterPosition() >= maxActionCount - actions.size()) {

					Hashtable action = (Hashtable) actions.get(position - (maxActionCount - actions.size()));
					final String label = (String) action.get("label");
					final String actionName = (String) action.get("name");
					final String type = (String) action.get("type");
					final ChatMessage message = this.message;
					final String groupId = messageId;

					holder.labelView.setText(label);
					holder.labelView.setVisibility(View.VISIBLE);
					holder.labelView.setTextColor(ThemeUtils.getColor(holder.labelView.getContext(), ColorRes.action_label_text));
					holder.progressBar.setVisibility(View.GONE);

					// A null "type" throws here, and the outer catch logs it.
					if (type.equalsIgnoreCase("url")) {
						final String url = (String) action.get("link");
						holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ChatUtils.openUrl(view.getContext(), url);
							}
						});
					} else if (type.equalsIgnoreCase("client_action")) {

						// Looks for a stored state for this exact button, matched by chat id key,
						// group id, client action name, label and action name. The state found
						// decides whether the row shows a result, a spinner or the plain label.
						final String clientActionName = (String) action.get("clientaction_name");
						ArrayList<Hashtable> list = ActionStore.getActions();
						if (list != null && list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								Hashtable clientActionHashTable = list.get(i);
								if (clientActionHashTable != null) {
									ClientActionState clientActionState = (ClientActionState) clientActionHashTable.get(message.getChatId());
									if (clientActionState != null) {
										if (clientActionState.imageId.equals(groupId) && clientActionState.actionName.equals(clientActionName) && clientActionState.label.equals(label) && clientActionState.name.equals(actionName)) {
											boolean starttimer = false;
											this.countdownTimer = clientActionState.timer;
											// A pending action that still has time left gets a new
											// countdown for the remaining seconds, so the timeout
											// survives rebinding and view recycling.
											if (clientActionState.startTime != 0) {
												int seconds = remainingSeconds(clientActionState.startTime);
												if (seconds != 0) {
													starttimer = true;
													if (this.countdownTimer != null) {
														this.countdownTimer.cancel();
													}

													this.countdownTimer = new ActionCountdownTimer(seconds * 1000, 1000, clientActionState);
													this.countdownTimer.setListener(this);
													this.countdownTimer.start();
												}
											}

											// A status means the handler replied or the countdown
											// expired. The stored message "Timeout" is shown as
											// the localized timeout string. Success is coloured
											// green, and failure or timeout red.
											if (clientActionState.status != null) {

												holder.labelView.setVisibility(View.VISIBLE);
												if (clientActionState.statusMessage != null) {
													if (clientActionState.statusMessage.equalsIgnoreCase("Timeout")) {
														holder.labelView.setText(holder.labelView.getContext().getResources().getString(StringRes.action_timeout));
													} else {
														holder.labelView.setText(clientActionState.statusMessage);
													}

													if (clientActionState.status.equalsIgnoreCase("success")) {
														holder.labelView.setTextColor(Color.GREEN);
													} else if (clientActionState.status.equalsIgnoreCase("failure") || clientActionState.status.equalsIgnoreCase("timeout")) {
														holder.labelView.setTextColor(Color.RED);
													}
												}

												ClientActionState storedState = new ClientActionState(message.getChatId(), groupId, actionName, label, clientActionName, false, null, null, 0, (starttimer ? this.countdownTimer : null));
												Hashtable actionState = new Hashtable();
												actionState.put(message.getChatId(), storedState);

												// With remove set, the matched entry is deleted and
												// the state built above is not stored. The result
												// therefore shows for this bind only, and a later
												// bind shows the plain label and accepts a new tap.
												replaceStoredAction(actionState, message, groupId, actionName, label, clientActionName, true);
												break;
											}
											else {
												// The entry keeps the running countdown, so the next
												// bind cancels it.
												clientActionState.timer = this.countdownTimer;
												// No status yet means the action is still running,
												// so a spinner replaces the label.
												holder.progressBar.setVisibility(View.VISIBLE);
												holder.labelView.setVisibility(View.GONE);
												break;
											}
										}
									}
									else {
										// An entry stored for a different chat also hides the
										// spinner.
										holder.progressBar.setVisibility(View.GONE);
									}
								}
							}
						}
						// A tap starts the action only when no entry for this button is stored and
						// a handler is registered. A pending or unshown result therefore blocks
						// repeated taps.
						holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ArrayList<Hashtable> list = ActionStore.getActions();
								boolean result = true;
								if (list != null && list.size() > 0) {
									for (int i = 0; i < list.size(); i++) {
										Hashtable clientActionHashTable = list.get(i);
										if (clientActionHashTable != null) {
											ClientActionState clientActionState = (ClientActionState) clientActionHashTable.get(message.getChatId());
											if (clientActionState != null) {
												if (clientActionState.imageId.equals(groupId) && clientActionState.actionName.equals(clientActionName) && clientActionState.label.equals(label) && clientActionState.name.equals(actionName)) {
													result = false;
													break;
												}
											}
										}
									}
								}
								if (result && ChatSdk.CustomActionRegistry.getHandler() != null) {
									// Stored as in progress with the current server time. The next
									// bind turns this start time into a countdown.
									ClientActionState clientActionState = new ClientActionState(message.getChatId(), groupId, actionName, label, clientActionName, true, null, null, TimeUtils.getServerTime(), null);
									if (list == null) {
										list = new ArrayList<Hashtable>();
									}
									Hashtable actionState = new Hashtable();
									actionState.put(message.getChatId(), clientActionState);
									list.add(actionState);
									ActionStore.saveActions(list);

									final ClientActionRequest request = new ClientActionRequest(groupId, actionName, label, clientActionName);
									try {
										// Each of the four callbacks stores the outcome, then
										// refreshes the buttons and cards so the result is drawn.
										ChatSdk.CustomActionRegistry.getHandler().handleCustomAction(request, new SalesIQCustomActionListener() {
											@Override
											public void onFailure() {

												saveActionResult(message, request, "failure", null);
												actionAdapter.notifyDataSetChanged();
												cardAdapter.notifyDataSetChanged();
											}

											@Override
											public void onSuccess() {
												saveActionResult(message, request, "success", null);
												actionAdapter.notifyDataSetChanged();
												cardAdapter.notifyDataSetChanged();
											}

											@Override
											public void onFailure(String resultText) {
												saveActionResult(message, request, "failure", resultText);
												actionAdapter.notifyDataSetChanged();
												cardAdapter.notifyDataSetChanged();
											}

											@Override
											public void onSuccess(String resultText) {
												saveActionResult(message, request, "success", resultText);
												actionAdapter.notifyDataSetChanged();
												cardAdapter.notifyDataSetChanged();
											}
										});
										// Rebinds the cards right after dispatch so that this
										// button shows the spinner and starts its countdown.
										cardAdapter.notifyDataSetChanged();
									} catch (Exception e) {
										ChatUtils.logException(e);
									}
								}
							}
						});
					}

					// The last row draws no separator below it.
					if (position == getItemCount() - 1) {
						holder.separator.setVisibility(View.GONE);
					} else {
						holder.separator.setVisibility(View.VISIBLE);
					}
				}
				else {
					// Blank padding rows get no separator and take the card background colour.
					holder.separator.setVisibility(View.GONE);
					holder.buttonLayout.setBackgroundColor(ThemeUtils.getColor(holder.buttonLayout.getContext(), ColorRes.card_background));
				}
			} catch (Exception e) {
				ChatUtils.logException(e);
			}
		}

		@Override
		public int getItemCount() {
			// Every card reports the same row count, so shorter cards are padded at the top.
			return actions == null ? 0 : maxActionCount;
		}

		@Override
		public void onFinish(ClientActionState clientActionState) {

			clientActionState.inProgress = false;
			clientActionState.status = "timeout";
			clientActionState.statusMessage ="Timeout";
			clientActionState.startTime = 0;
			Hashtable hashtable = new Hashtable();
			hashtable.put(clientActionState.messageId,clientActionState);
			replaceState(hashtable, clientActionState);

			cardAdapter.notifyDataSetChanged();
		}

		@Override
		public void onTick(int milliseconds) {}
	}

	@Override
	public void bind(Chat chat, ChatMessage msg, boolean isLastMessage) {

		super.bind(chat, msg, isLastMessage);
		MessageAdapter.setMessageText(titleView, msg.getMessage(), incoming);
		// A recycled holder drops the previous message's cards.
		cardsList.setAdapter(null);

		MessageContent messageContent = msg.getContent();
		if (messageContent != null) {
			if (messageContent.getPayload() != null) {

				ArrayList cards = messageContent.getPayload().getCards();
				if (cards != null && cards.size() > 0) {

					// The largest number of visible actions on any card sets the row count of every card.
					maxActionCount = 0;
					for (int i = 0; i < cards.size(); i++) {
						Hashtable card = (Hashtable) cards.get(i);
						ArrayList actions = (ArrayList) card.get("actions");
						int count = 0;
						if (actions != null) {
							for (int j = 0; j < actions.size(); j++) {
								Hashtable action = (Hashtable) actions.get(j);
								String type = ChatUtils.asText(action.get("type"));
								if ("client_action".equalsIgnoreCase(type)) {
									String clientActionName = ChatUtils.asText(action.get("clientaction_name"));
									if (!ChatSdk.CustomActionRegistry.getNames().contains(clientActionName)) {
										continue;
									}
								}
								count++;
							}
							if (maxActionCount < count)
								maxActionCount = count;
						}
					}

					// Each pass sets a new adapter over the same card list, so only the one from
					// the last pass stays attached and in cardAdapter.
					for (int k = 0; k < cards.size(); k++) {
						ArrayList cardList = messageContent.getPayload().getCards();
						cardAdapter = new ActionCardAdapter(cardList,msg);
						cardsList.setAdapter(cardAdapter);
						cardAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
