package action;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * In-memory store of client-action states for the action cards. Each entry is a one-key table
 * mapping a message or chat id to its ClientActionState; null until the first action is saved.
 */
public class ActionStore {
    private static ArrayList<Hashtable> actions;

    public static ArrayList<Hashtable> getActions() {
        return actions;
    }

    public static void saveActions(ArrayList<Hashtable> list) {
        actions = list;
    }
}
