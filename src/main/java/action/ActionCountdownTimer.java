package action;

import android.os.CountDownTimer;

import com.zoho.livechat.android.listeners.LoaderTimerListener;

import sdk.ClientActionState;

/**
 * Countdown for a running client action: forwards each tick and, at the end, the action's state
 * to its LoaderTimerListener.
 */
public class ActionCountdownTimer extends CountDownTimer {
    private final ClientActionState state;
    private LoaderTimerListener listener;

    public ActionCountdownTimer(long millisInFuture, long countDownInterval, ClientActionState state) {
        super(millisInFuture, countDownInterval);
        this.state = state;
    }

    public void setListener(LoaderTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onTick((int) millisUntilFinished);
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onFinish(state);
        }
    }
}
