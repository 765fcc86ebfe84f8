/*
 * Looks up the chat screen's views once, in the constructor, under the root view it is given, and
 * keeps each in a final field that a matching getter returns. Nothing is looked up again
 * afterwards, so every caller of a getter shares the same view object for the life of the holder,
 * and a change made through one caller is seen by all others. A view whose id is absent from the
 * root's hierarchy is stored as the null that findViewById gives, so its getter then returns null.
 */
package widgets;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import sdk.R;

/**
 * The views of the chat screen (layout chat_fragment), looked up once when the screen is built.
 */
public class ChatViewHolder {

    /**
     * The view passed to the constructor, kept as is; every other field is a view found beneath
     * it.
     */
    private final View rootLayout;
    private final View backgroundView;
    /**
     * Fields typed TextView, EditText, ImageView or RecyclerView take findViewById's generic
     * result with an implicit cast, so if the layout puts another kind of view under that id the
     * constructor throws ClassCastException.
     */
    private final TextView statusView;
    private final View endTimerView;
    private final View timerLayout;
    private final TextView timerText;
    private final View waitLayout;
    private final TextView waitTextView;
    private final View emptyStateView;
    private final View chatLayout;
    private final RecyclerView recyclerView;
    private final View progressView;
    private final View bannerView;
    private final View optionsContainer;
    private final View optionCard;
    private final TextView optionTitle;
    private final TextView optionSubtitle;
    private final View reopenLayout;
    private final View reopenButton;
    private final View inputLayout;
    private final View attachButton;
    private final EditText inputField;
    private final View recordingView;
    private final ImageView recordIcon;
    private final TextView timerView;
    private final View slideView;
    private final View recordView;
    private final View sendLayout;
    private final View sendButton;
    private final ImageView sendIcon;
    private final View voiceLayout;
    private final View brandingLayout;
    private final TextView brandingView;

    public ChatViewHolder(View root) {
        rootLayout = root;
        // Each lookup searches root and its descendants by id; none depends on another, so their
        // order does not matter.
        backgroundView = root.findViewById(R.id.chat_background);
        statusView = root.findViewById(R.id.chat_status);
        endTimerView = root.findViewById(R.id.end_timer_layout);
        timerLayout = root.findViewById(R.id.queue_timer_layout);
        timerText = root.findViewById(R.id.queue_timer_text);
        waitLayout = root.findViewById(R.id.wait_layout);
        waitTextView = root.findViewById(R.id.wait_text);
        emptyStateView = root.findViewById(R.id.empty_state);
        // The chat layout the screen shows instead of the empty state is the message list itself.
        chatLayout = root.findViewById(R.id.message_list);
        // Same id as chatLayout, so getChatLayout and getRecyclerView return one object: showing
        // or hiding the chat layout shows or hides the message list too.
        recyclerView = root.findViewById(R.id.message_list);
        progressView = root.findViewById(R.id.chat_progress);
        bannerView = root.findViewById(R.id.chat_banner);
        optionsContainer = root.findViewById(R.id.options_container);
        optionCard = root.findViewById(R.id.option_card);
        optionTitle = root.findViewById(R.id.option_title);
        optionSubtitle = root.findViewById(R.id.option_subtitle);
        reopenLayout = root.findViewById(R.id.reopen_layout);
        reopenButton = root.findViewById(R.id.reopen_button);
        inputLayout = root.findViewById(R.id.input_layout);
        attachButton = root.findViewById(R.id.attach_button);
        inputField = root.findViewById(R.id.message_input);
        // The recording views are only found here, not set up; their visibility and content are
        // left to whoever takes them through the getters.
        recordingView = root.findViewById(R.id.recording_layout);
        recordIcon = root.findViewById(R.id.record_icon);
        timerView = root.findViewById(R.id.record_timer);
        slideView = root.findViewById(R.id.slide_hint);
        recordView = root.findViewById(R.id.record_visualizer);
        sendLayout = root.findViewById(R.id.send_layout);
        sendButton = root.findViewById(R.id.send_button);
        sendIcon = root.findViewById(R.id.send_icon);
        voiceLayout = root.findViewById(R.id.voice_layout);
        brandingLayout = root.findViewById(R.id.branding_layout);
        brandingView = root.findViewById(R.id.branding_text);
    }

    /**
     * Getters return the stored reference with no further lookup, so they can be called repeatedly
     * at no cost.
     */
    public View getRootLayout() {
        return rootLayout;
    }

    public View getBackgroundView() {
        return backgroundView;
    }

    public TextView getStatusView() {
        return statusView;
    }

    public View getEndTimerView() {
        return endTimerView;
    }

    public View getTimerLayout() {
        return timerLayout;
    }

    public TextView getTimerText() {
        return timerText;
    }

    public View getWaitLayout() {
        return waitLayout;
    }

    public TextView getWaitTextView() {
        return waitTextView;
    }

    public View getEmptyStateView() {
        return emptyStateView;
    }

    public View getChatLayout() {
        return chatLayout;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public View getProgressView() {
        return progressView;
    }

    public View getBannerView() {
        return bannerView;
    }

    public View getOptionsContainer() {
        return optionsContainer;
    }

    public View getOptionCard() {
        return optionCard;
    }

    public TextView getOptionTitle() {
        return optionTitle;
    }

    public TextView getOptionSubtitle() {
        return optionSubtitle;
    }

    public View getReopenLayout() {
        return reopenLayout;
    }

    public View getReopenButton() {
        return reopenButton;
    }

    public View getInputLayout() {
        return inputLayout;
    }

    public View getAttachButton() {
        return attachButton;
    }

    public EditText getInputField() {
        return inputField;
    }

    public View getRecordingView() {
        return recordingView;
    }

    public ImageView getRecordIcon() {
        return recordIcon;
    }

    public TextView getTimerView() {
        return timerView;
    }

    public View getSlideView() {
        return slideView;
    }

    public View getRecordView() {
        return recordView;
    }

    public View getSendLayout() {
        return sendLayout;
    }

    public View getSendButton() {
        return sendButton;
    }

    public ImageView getSendIcon() {
        return sendIcon;
    }

    public View getVoiceLayout() {
        return voiceLayout;
    }

    public View getBrandingLayout() {
        return brandingLayout;
    }

    public TextView getBrandingView() {
        return brandingView;
    }
}
