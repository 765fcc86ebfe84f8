/*
 * Reports upload progress as amount sent out of the total.
 */
package listeners;

public interface UploadProgressListener {

    void onProgress(int progress, int total);
}
