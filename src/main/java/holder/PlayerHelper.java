package holder;

import android.os.CountDownTimer;

import listeners.ChatCallback;

/**
 * Countdown of the estimated queue wait. Each tick hands the time left to the listener's
 * showDuration; when the estimate runs out the listener's startWaitTimer runs.
 */
public class PlayerHelper extends CountDownTimer {

	private ChatCallback listener;

	public PlayerHelper(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void setListener(ChatCallback listener) {
		this.listener = listener;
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
