package widgets;

import android.os.CountDownTimer;

import listeners.ChatCallback;

/**
 * Countdown of the end-chat timer (started by the "chattimerstart" event). Each tick hands the
 * time left to the listener's formatElapsed.
 */
public class ChatCountdownTimer extends CountDownTimer {

    protected ChatCallback listener;

    public ChatCountdownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setListener(ChatCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.formatElapsed(millisUntilFinished);
        }
    }

    @Override
    public void onFinish() {
    }
}
