/*
 * Reports progress as done out of total, then how it ended.
 */
package listeners;

public interface DownloadListener {

    void onProgress(int progress, int total);

    void onSuccess();

    void onFailure();

    void onCancelled();
}
