package listeners;

/**
 * Told by the chat's countdown timers (queue, waiting and end-chat).
 */
public interface ChatCallback {

    void showDuration(long millisLeft);

    void formatElapsed(long elapsedTime);

    void onTick(int secondsLeft);

    void startWaitTimer();

    void endChat();
}
