package app.chat.listener;

import java.util.Hashtable;

/**
 * Receives the slot picked in SlotFragment: the text shown for it and the {type, value} table.
 */
public interface SelectionListener {
    void onSelected(String displayTitle, Hashtable data);
}
