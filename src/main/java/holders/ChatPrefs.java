package holders;

import android.os.CountDownTimer;

import listeners.ChatCallback;

/**
 * Countdown of the visitor's waiting time. Each tick hands the whole seconds left to the
 * listener's onTick; when the time is up the listener's endChat runs.
 */
public class ChatPrefs extends CountDownTimer {

    private ChatCallback listener;

    public ChatPrefs(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setListener(ChatCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onTick((int) (millisUntilFinished / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.endChat();
        }
    }
}
