package app.chat.ui;

import androidx.fragment.app.Fragment;

/**
 * Base of the chat screen's fragments. The hosting activity asks it first on a back press.
 */
public class BaseChatFragment extends Fragment {

    /**
     * Called by the hosting activity on a back press before its own handling. Returns true when
     * the press was handled here and the activity must not go back.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
