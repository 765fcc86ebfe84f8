package listeners;

/**
 * Progress of the screen's own work, such as a file being sent.
 */
public interface AttachmentListener {

    void hideProgress();

    void onStatusChanged();
}
