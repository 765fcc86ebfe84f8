package holder;

import widgets.ChatCountdownTimer;

/**
 * Countdown of the estimated queue wait. Each tick hands the time left to the listener's
 * showDuration (the queue bar); when the estimate runs out the listener's startWaitTimer runs.
 */
public class PlayerHelper extends ChatCountdownTimer {

    public PlayerHelper(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.showDuration(millisUntilFinished);
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.startWaitTimer();
        }
    }
}
