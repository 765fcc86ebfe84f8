package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import listeners.FormResultListener;
import sdk.R;

/**
 * Full view of a detailed message's content (argument "data"), shown over the chat screen. The
 * form result listener is kept for the card that opened it.
 */
public class AttachmentDetailFragment extends Fragment {

    private FormResultListener formResultListener;

    public void setFormResultListener(FormResultListener formResultListener) {
        this.formResultListener = formResultListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attachment_detail, container, false);
        if (getArguments() != null) {
            ((TextView) view.findViewById(R.id.attachment_detail_text)).setText(getArguments().getString("data"));
        }
        return view;
    }
}
