package app.articles;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.View;

/**
 * Records a voice message into a file with the device microphone. The view given at creation is
 * the recording indicator: it is marked activated while recording and pressed while the finger
 * drags on the record button.
 */
public class AudioRecorder {

    private final View recordView;
    private final MediaRecorder recorder;

    private AudioRecorder(View recordView) {
        this.recordView = recordView;
        this.recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    public static AudioRecorder create(View recordView, Activity activity) {
        return new AudioRecorder(recordView);
    }

    public void setOutputFile(String path) {
        recorder.setOutputFile(path);
    }

    public void prepare() {
        try {
            recorder.prepare();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void start() {
        try {
            recorder.start();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void stop() {
        try {
            recorder.stop();
        } catch (Exception e) {
            // stop() throws when nothing was recorded; the file is then left empty.
            ChatUtils.logException(e);
        }
        setRecording(false);
    }

    public void release() {
        recorder.release();
    }

    public void setRecording(boolean recording) {
        if (recordView != null) {
            recordView.setActivated(recording);
        }
    }

    public void setDragging(boolean dragging) {
        if (recordView != null) {
            recordView.setPressed(dragging);
        }
    }
}
