/*
 * Renders a card message with an optional swipeable image carousel, a title, subtitle and footer,
 * and a list of action rows. bind resets the views, then builds an ImageAdapter for the card
 * images and a ClientActionAdapter for link actions and registered custom actions. The carousel's
 * scroll listener writes selectedIndex, which the action adapter reads to attach the id of the
 * image in view to a custom action. Custom action state lives in ActionStore as a list of
 * single-entry tables keyed by message id. A tap stores a running entry and calls the registered
 * handler, whose callbacks or a countdown timeout replace it with a final status that the next
 * bind shows once and then removes.
 */
package app.chat.audio;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.commons.PagerScrollingIndicator;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import java.util.ArrayList;
import java.util.Hashtable;

import action.ActionCountdownTimer;
import action.ActionStore;
import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import app.chat.adapter.MessageAdapter;
import sdk.ChatSdk;
import sdk.ClientActionRequest;
import sdk.ClientActionState;
import sdk.R;
import images.ImageLoader;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import common.TimeUtils;
import ui.UiUtils;

/**
 * View holder class for actionsview message layout.
 */
public class ActionsViewHolder extends MessageViewHolder {

    private LinearLayout actionsContainer;
    private TextView titleView;
    private TextView subtitleView;
    private TextView footerView;
    private RecyclerView imageList;
    private RecyclerView actionList;
    private ImageAdapter imageAdapter;
    private MessageActionListener actionListener;
    /**
     * Both layout managers are created once and reattached only on binds that have images or
     * actions.
     */
    private LinearLayoutManager imageLayoutManager;
    private LinearLayoutManager actionLayoutManager;
    /**
     * The handler callbacks and the timeout refresh the list through this field, so they refresh
     * whichever adapter the holder created last.
     */
    ClientActionAdapter clientActionAdapter;
    private LinearLayout buttonRow;
    private LinearLayout secondRow;
    private FrameLayout progressFrame;
    private LinearLayout emptyContainer;
    /**
     * Position of the carousel image the user last settled on. bind resets it to zero, and the
     * scroll listener updates it when scrolling stops.
     */
    int selectedIndex=0;
    /**
     * The listener currently attached to imageList, kept so the next image bind can remove it
     * before adding its own.
     */
    private RecyclerView.OnScrollListener pageListener;


    /**
     * Looks up the views and applies the theme once: backgrounds built by ThemeUtils from theme
     * colors for both rows and the empty container, fonts for the texts, and a tint on the action
     * list's background.
     */
    public ActionsViewHolder(View itemView, boolean incoming, MessageActionListener actionListener) {
        super(itemView, incoming);
        this.actionListener = actionListener;
        actionsContainer = itemView.findViewById(R.id.actions_container);
        actionsContainer.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(),LinearLayout.LayoutParams.WRAP_CONTENT));

        buttonRow = itemView.findViewById(R.id.button_row);
        buttonRow.setBackground(ThemeUtils.createBackground( 0,ThemeUtils.getColor(buttonRow.getContext(), R.color.card_background), UiUtils.dpToPx(12), 0,0));

        secondRow= itemView.findViewById(R.id.second_row);
        secondRow.setBackground(ThemeUtils.createBackground( 0,ThemeUtils.getColor(secondRow.getContext(), R.color.card_background), UiUtils.dpToPx(12), 0,0));
        // This assignment replaces the one above, so the container ends up 20 dp wider than the
        // base maximum width.
        actionsContainer.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth()+UiUtils.dpToPx(20),LinearLayout.LayoutParams.WRAP_CONTENT));

        progressFrame= itemView.findViewById(R.id.progress_frame);
        emptyContainer= itemView.findViewById(R.id.empty_container);
        emptyContainer.setBackground(ThemeUtils.createBackground( 0,ThemeUtils.getColor(emptyContainer.getContext(), R.color.container_background), UiUtils.dpToPx(12), 0,0));

        imageList = itemView.findViewById(R.id.image_list);
        imageLayoutManager = new LinearLayoutManager(imageList.getContext(), RecyclerView.HORIZONTAL, false);

        // Snaps the carousel so each fling settles on one image, the one the scroll listener then
        // records as selectedIndex.
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(imageList);

        titleView = itemView.findViewById(R.id.title_view);
        titleView.setTypeface(UiUtils.getMediumTypeface());
        styleTextView(titleView);

        subtitleView = itemView.findViewById(R.id.subtitle_view);
        subtitleView.setTypeface(UiUtils.getRegularFont());

        footerView = itemView.findViewById(R.id.footer_view);
        footerView.setTypeface(UiUtils.getMediumTypeface());

        actionList = itemView.findViewById(R.id.action_list);
        actionList.getBackground().setColorFilter(ThemeUtils.getColor(actionList.getContext(), R.color.action_list_background), PorterDuff.Mode.SRC_ATOP);
        // The action list uses the default vertical orientation.
        actionLayoutManager = new LinearLayoutManager(actionList.getContext());
        styleTextView(titleView);
        styleTextView(footerView);
    }

    /**
     * This Method is used to bind the values on views.
     */
    @Override
    public void bind(Chat chatData, ChatMessage chatMessageData, boolean isLastMessage) {

        super.bind(chatData, chatMessageData,isLastMessage);
        // Reset here so a recycled holder does not carry the previous message's carousel position
        // into this card's actions.
        selectedIndex=0;

        MessageAdapter.setMessageText(titleView, chatMessageData.getMessage(), incoming);
        MessageContent messageContentData = chatMessageData.getContent();
        // A recycled holder drops the previous message's images, actions, subtitle and footer.
        imageList.setAdapter(null);
        actionList.setAdapter(null);
        subtitleView.setText(null);
        footerView.setText(null);
        // Without card content only the title is shown, and both lists keep the null adapters set
        // above.
        if(messageContentData!=null && messageContentData.getCard()!=null) {
            ArrayList images = messageContentData.getCard().getImages();
            // An empty or missing image list leaves the carousel without an adapter, so it shows
            // nothing.
            if (images != null && images.size() > 0) {
                imageList.setLayoutManager(imageLayoutManager);
                imageAdapter = new ImageAdapter(messageContentData.getCard(),chatMessageData);
                imageList.setAdapter(imageAdapter);
                PagerScrollingIndicator indicator =  itemView.findViewById(R.id.page_indicator);
                indicator.attachToRecyclerView(imageList);
            }
            String subTitleData = messageContentData.getCard().getSubtitle();
            subtitleView.setText(subTitleData);
            String footerData = messageContentData.getCard().getFooter();
            // The footer is always formatted as incoming text, whatever the message direction.
            MessageAdapter.setMessageText(footerView, footerData, true);
            ArrayList actionsList =messageContentData.getCard().getActions();
            if (actionsList!=null) {
                // Walks backwards so that removing index i does not shift entries still to be
                // checked. A client action whose name is not registered with CustomActionRegistry
                // is removed; links and other types stay. For example, with [url, client_action a
                // (unregistered), client_action b (registered)], index 2 is kept, index 1 is
                // removed, index 0 is kept, and two rows remain.
                for (int i=actionsList.size()-1;i>=0;i--) {
                    Hashtable clientAction = (Hashtable) actionsList.get(i);
                    if(clientAction!=null) {
                        String type = ChatUtils.asText(clientAction.get("type"));
                        if ("client_action".equalsIgnoreCase(type)) {
                            String clientAction_name = ChatUtils.asText(clientAction.get("clientaction_name"));
                            if(ChatSdk.CustomActionRegistry.getNames().contains(clientAction_name))
                                continue;
                            else
                                actionsList.remove(i);
                        }
                    }
                }

                // If filtering leaves no actions, the action list keeps the null adapter.
                if (actionsList.size() > 0) {
                    actionList.setLayoutManager(actionLayoutManager);
                    clientActionAdapter = new ClientActionAdapter(actionsList, messageContentData.getCard(),chatMessageData);
                    actionList.setAdapter(clientActionAdapter);
                }
            }
        }
    }


    /**
     * Shows one row per action. A url row opens its link. A client_action row runs the registered
     * custom handler and shows its progress or outcome from ActionStore. It also listens to the
     * countdown timer so a custom action that gets no answer in time is marked as timed out.
     */
    public class ClientActionAdapter extends RecyclerView.Adapter<ClientActionAdapter.ClientActionViewHolder> implements LoaderTimerListener {
        private ArrayList items;
        /**
         * Timer of the most recently bound running action, shared by every row of this adapter.
         */
        private ActionCountdownTimer countDownTimer;
        MessageContent.CardContent pageData;
        ChatMessage chatData;

        ClientActionAdapter(ArrayList items,MessageContent.CardContent pageData,ChatMessage chatData) {
            this.items = items;
            this.pageData=pageData;
            this.chatData=chatData;
        }

        @Override
        public ClientActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_client_action,parent,false);
            return new ClientActionViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(ClientActionViewHolder holder, int position) {
            try {
                // Each entry is a table with label, name and type keys, plus link or
                // clientaction_name depending on the type.
                Hashtable item =(Hashtable) items.get(position);
                final String label=(String)item.get("label");
                final String name=(String)item.get("name");
                final String type=(String)item.get("type");
                ChatMessage message=chatData;
                // A card without an image at selectedIndex sends no image id.
                final String selectedImageId=pageData.getImages()!=null && selectedIndex<pageData.getImages().size() ? (String)((Hashtable)pageData.getImages().get(selectedIndex)).get("id") : null;

                holder.label.setText(label);
                // Reset first, because a recycled row may still show a status color, a hidden
                // label or a spinner.
                holder.label.setVisibility(View.VISIBLE);
                holder.label.setTextColor(ThemeUtils.getColor(holder.label.getContext(),R.color.action_text));
                holder.progressBar.setVisibility(View.GONE);
                // A row whose type is neither url nor client_action gets no click listener.
                if(type.equalsIgnoreCase("url")){
                    final String link=(String)item.get("link");
                    holder.row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatUtils.openUrl(v.getContext(),link);

                        }
                    });
                }else if(type.equalsIgnoreCase("client_action")){

                    final String actionName=(String)item.get("clientaction_name");
                    // Looks for a stored state under this message id whose action name, label and
                    // name all match the row; the first match decides how the row looks and ends
                    // the loop.
                    ArrayList<Hashtable> savedAction = ActionStore.getActions();

                    if(savedAction!=null && savedAction.size()>0){
                        for(int i=0;i<savedAction.size();i++){ 
                            Hashtable hashtable = savedAction.get(i);
                            if (hashtable != null) {
                                ClientActionState actionState = (ClientActionState) hashtable.get(message.getMessageId());
                                if(actionState!=null && actionState.actionName.equals(actionName) && actionState.label.equals(label) && actionState.name.equals(name) ){
                                    countDownTimer = actionState.timer;
                                    boolean isRecreateLoader=false;
                                    // A start time of zero marks a state with no running
                                    // countdown.
                                    if(actionState.startTime!=0) {
                                        int remainingTimeInSeconds = remainingSeconds(actionState.startTime);
                                        // When time remains, any existing timer is cancelled and a
                                        // new one is started for the remainder, ticking each
                                        // second. A rebind therefore keeps the timeout going from
                                        // the original start. For example, 18 seconds left gives
                                        // an 18000 ms timer.
                                        if(remainingTimeInSeconds!=0){
                                            isRecreateLoader=true;
                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                            }
                                            countDownTimer = new ActionCountdownTimer(remainingTimeInSeconds * 1000, 1000, actionState);
                                            countDownTimer.setListener(this);
                                            countDownTimer.start();
                                        }
                                    }


                                    // A status means the handler or the timeout has finished. The
                                    // outcome takes the label's place for this bind only, and the
                                    // stored entry is then removed.
                                    if(actionState.status!=null) {
                                        holder.label.setVisibility(View.VISIBLE);
                                        if (actionState.statusMessage!=null){
                                            // The Timeout message is shown as the localized
                                            // string. Success colors the label green; failure or
                                            // timeout colors it red.
                                            if (actionState.statusMessage.equalsIgnoreCase("Timeout")){
                                                holder.label.setText(holder.label.getContext().getResources().getString(R.string.action_timeout));
                                            }else {
                                                holder.label.setText(actionState.statusMessage);
                                            }
                                            if (actionState.status.equalsIgnoreCase("success")) {
                                                holder.label.setTextColor(Color.GREEN);
                                            } else if (actionState.status.equalsIgnoreCase("failure") || actionState.status.equalsIgnoreCase("timeout")) {
                                                holder.label.setTextColor(Color.RED);
                                            }
                                        }

                                        // With isRemoveAction true, updateStoredAction only drops
                                        // the matching entry, so this new state is built but never
                                        // stored.
                                        actionState = new ClientActionState(message.getMessageId(),selectedImageId,name, label, actionName, false,null, null,0, isRecreateLoader?countDownTimer : null);
                                        Hashtable currentHashtable = new Hashtable();
                                        currentHashtable.put(message.getMessageId(), actionState);
                                        updateStoredAction(currentHashtable,message,name, label, actionName,true);
                                        break;
                                    }else{
                                        // With no status yet the action is still running, so the
                                        // spinner replaces the label. The entry keeps the running
                                        // countdown, so the next bind cancels it.
                                        actionState.timer = countDownTimer;
                                        holder.progressBar.setVisibility(View.VISIBLE);
                                        holder.label.setVisibility(View.GONE);
                                        break;
                                    }
                                }else{
                                    // A non-matching entry keeps the spinner hidden; a later
                                    // matching entry can still show it.
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    // A tap starts the action only when no matching state is stored, so repeat
                    // taps do nothing while it runs or until its outcome has been shown. A handler
                    // must also be registered.
                    holder.row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean notExist=true;
                            ArrayList<Hashtable> savedAction = ActionStore.getActions();
                            if (savedAction!=null && savedAction.size()>0) {
                                for (int i = 0; i < savedAction.size(); i++) {
                                    Hashtable hashtable = savedAction.get(i);
                                    if (hashtable != null) {
                                        ClientActionState actionState = (ClientActionState) hashtable.get(message.getMessageId());
                                        if (actionState != null && actionState.actionName.equals(actionName) && actionState.label.equals(label) && actionState.name.equals(name)) {
                                            notExist=false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(notExist && ChatSdk.CustomActionRegistry.getHandler()!=null){
                                // Read at tap time, so the id belongs to the image in view when
                                // tapped.
                                String selectedImageId=pageData.getImages()!=null && selectedIndex<pageData.getImages().size() ? (String)((Hashtable)pageData.getImages().get(selectedIndex)).get("id") : null;
                                // The new state is in progress, starts at the current server time
                                // and has no timer yet. The rebind triggered below turns it into a
                                // spinner and a running countdown.
                                ClientActionState actionState=new ClientActionState(chatData.getMessageId(),selectedImageId,name, label, actionName, true, null,null,TimeUtils.getServerTime(),null);

                                // A null store is replaced by a new list before the entry is
                                // added.
                                if(savedAction==null){
                                    savedAction=new ArrayList<>();
                                }
                                Hashtable currentHashtable=new Hashtable();
                                currentHashtable.put(chatData.getMessageId(),actionState);
                                savedAction.add(currentHashtable);
                                ActionStore.saveActions(savedAction);

                                final ClientActionRequest clientActionRequest=new ClientActionRequest(selectedImageId,name,label,actionName);
                                try {

                                    // Each callback stores its status and optional message through
                                    // submitAction, which replaces the running entry, then
                                    // refreshes the list so the outcome is drawn.
                                    ChatSdk.CustomActionRegistry.getHandler().handleCustomAction(clientActionRequest, new SalesIQCustomActionListener() {
                                        @Override
                                        public void onFailure() {
                                            submitAction(message,clientActionRequest,"failure",null);
                                            clientActionAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onSuccess() {
                                            submitAction(message,clientActionRequest,"success",null);
                                            clientActionAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure(String errorMessage) {
                                            submitAction(message,clientActionRequest,"failure",errorMessage);
                                            clientActionAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onSuccess(String errorMessage) {
                                            submitAction(message,clientActionRequest,"success",errorMessage);
                                            clientActionAdapter.notifyDataSetChanged();
                                        }
                                    });

                                    // Refreshes at once so the row rebinds, finds the running
                                    // entry, shows the spinner and starts the countdown.
                                    clientActionAdapter.notifyDataSetChanged();
                                }catch (Exception e){
                                    ChatUtils.logException(e);
                                }

                            }
                        }
                    });

                }

                // Every row but the last shows a divider.
                if(position==getItemCount()-1){
                    holder.divider.setVisibility(View.GONE);
                }else {
                    holder.divider.setVisibility(View.VISIBLE);
                }

            }catch (Exception e){
                ChatUtils.logException(e);
            }

        }

        /**
         * Used on timeout. Replaces the first stored entry that matches the state's message id,
         * action name, label and name with currentHashtable, moving it to the end of the list. If
         * nothing matches, the list is saved unchanged.
         */
        private void saveAction(Hashtable currentHashtable,ClientActionState clientActionState){
            ArrayList<Hashtable> savedAction = ActionStore.getActions();
            if(savedAction!=null){
                for(int i=0;i<savedAction.size();i++){
                    Hashtable hashtable=savedAction.get(i);
                    if(hashtable!=null) {
                        ClientActionState actionState = (ClientActionState) hashtable.get(clientActionState.messageId);
                        if (actionState != null && actionState.actionName.equals(clientActionState.actionName) && actionState.label.equals(clientActionState.label) && actionState.name.equals(clientActionState.name)) {
                            savedAction.remove(i);
                            savedAction.add(currentHashtable);
                            break;
                        }
                    }
                }
            }

            ActionStore.saveActions(savedAction);
        }

        /**
         * Records a finished outcome: a state that is not in progress, with the status and
         * optional message, zero start time and no timer. It replaces the running entry so the
         * next bind shows the result.
         */
        final void submitAction(ChatMessage message,ClientActionRequest request,String status,String errorMessage){

            ClientActionState clientActionState=new ClientActionState(message.getMessageId(),request.imageId, request.name,request.label, request.actionName, false,status, errorMessage,0,null);
            Hashtable currentHashtable=new Hashtable();
            currentHashtable.put(message.getMessageId(),clientActionState);

            updateStoredAction(currentHashtable, message,request.name,request.label, request.actionName,false);

            clientActionAdapter.notifyDataSetChanged();

        }

        /**
         * Removes the first stored entry that matches the message id, action name, label and name.
         * When isRemoveAction is false, currentHashtable is appended at the end in its place. The
         * store is saved only when a match is found.
         */
        private void updateStoredAction(Hashtable currentHashtable,ChatMessage message,String name,String label,String actionName,boolean isRemoveAction){
            ArrayList<Hashtable> savedAction = ActionStore.getActions();
            for(int i = 0; i<savedAction.size(); i++){
                Hashtable hashtable = savedAction.get(i);
                if(hashtable!=null) {

                    ClientActionState actionState = (ClientActionState) hashtable.get(message.getMessageId());
                    if (actionState!=null && actionState.actionName.equals(actionName) && actionState.label.equals(label) && actionState.name.equals(name)) {
                        // The replaced entry's countdown stops with it.
                        if (actionState.timer != null) {
                            actionState.timer.cancel();
                        }
                        savedAction.remove(i);
                        if(!isRemoveAction) {
                            savedAction.add(currentHashtable);
                        }
                        ActionStore.saveActions(savedAction);
                        break;
                    }
                }
            }
        }


        @Override
        public int getItemCount() {

            return items == null ? 0 : items.size();

        }

        class ClientActionViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout row;
            private TextView label;
            private View divider;
            private ProgressBar progressBar;
            ClientActionViewHolder(View itemView) {
                super(itemView);
                row= itemView.findViewById(R.id.action_row);
                label= itemView.findViewById(R.id.action_label);
                label.setTypeface(UiUtils.getRegularFont());
                divider=itemView.findViewById(R.id.action_divider);
                progressBar=itemView.findViewById(R.id.action_progress);
            }
        }

        @Override
        public void onTick(int millisUntilFinished) {

        }
        /**
         * Returns the seconds left of the timeout kept under the preference key timeout (30000 ms
         * by default), counted from mStartTimeMillis in server time. A start of zero or below
         * returns 0. For example, with the default and a start 12 s ago, 30 - 12 = 18.
         */
        public int remainingSeconds(long mStartTimeMillis ){
            long totalMillis=UiUtils.getPreferences().getLong("timeout",30000);
            int totalSeconds = (int) totalMillis / 1000;
            if(mStartTimeMillis<=0)
                return 0;
            else
                return totalSeconds - (int) ((TimeUtils.getServerTime()-mStartTimeMillis) / 1000);
        }
        @Override
        public void onFinish(ClientActionState clientActionState) {
            clientActionState.inProgress=false;
            clientActionState.status="timeout";
            clientActionState.statusMessage="Timeout";
            clientActionState.startTime=0;

            Hashtable currentHashtable=new Hashtable();
            currentHashtable.put(clientActionState.messageId,clientActionState);

            saveAction(currentHashtable,clientActionState);

            clientActionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Feeds the card images to the carousel. A tap on an image asks the action listener to open
     * that card image.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        private ArrayList images;
        private MessageContent.CardContent imagePageData;
        private ChatMessage chatData;

        ImageAdapter(MessageContent.CardContent imagePageData,ChatMessage chatData) {
            this.imagePageData = imagePageData;
            this.images = imagePageData.getImages();
            this.chatData=chatData;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_image,parent,false);
            return new ImageViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(final ImageViewHolder holder, int position) {

            try {
                // Reads the holder's current adapter position and loads the entry's image value;
                // if that value is null, loading is skipped.
                Hashtable item =(Hashtable) images.get(holder.getAdapterPosition());
                String image=(String)item.get("image");

                holder.imageView.setVisibility(View.VISIBLE);

                if(image!=null){
                    ImageLoader.load(holder.imageView,image);
                }

                // One listener follows the carousel; the one of an earlier bind is removed.
                imageList.removeOnScrollListener(pageListener);
                // When scrolling stops, the first visible position becomes selectedIndex, which
                // action binds and action taps then read.
                pageListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                            selectedIndex= ((LinearLayoutManager) imageList.getLayoutManager()).findFirstVisibleItemPosition();
                        }
                    }
                };
                imageList.addOnScrollListener(pageListener);


            }catch (Exception e){
                ChatUtils.logException(e);
            }

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time rather than captured at bind, so it matches
                    // the image's current place in the list.
                    actionListener.openBotCardImage(chatData,holder.getAdapterPosition());
                }
            });

        }

        @Override
        public int getItemCount() {

            return images == null ? 0 : images.size();

        }

        class ImageViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout container;
            private CardView card;
            private ProgressBar progressBar;
            private ImageView imageView;
            /**
             * The container and card colors are set once, when the holder is created.
             */
            ImageViewHolder(View itemView) {
                super(itemView);
                container= itemView.findViewById(R.id.image_container);
                container.setBackgroundColor(ThemeUtils.getColor(container.getContext(),R.color.image_container_background));
                card=itemView.findViewById(R.id.image_card);
                card.getBackground().setColorFilter(ThemeUtils.getColor(card.getContext(),R.color.card_background), PorterDuff.Mode.SRC_ATOP);
                progressBar=itemView.findViewById(R.id.image_progress);
                imageView=itemView.findViewById(R.id.image_view);
            }
        }
    }
}
