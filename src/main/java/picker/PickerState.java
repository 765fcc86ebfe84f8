package picker;

import java.io.File;

/**
 * State of the screenshot picker: active while the chat screen is closed for the visitor to take
 * a screenshot, pendingFile the picture waiting to be sent when the screen opens again.
 */
public class PickerState {

    public static boolean active;

    public static File pendingFile;
}
