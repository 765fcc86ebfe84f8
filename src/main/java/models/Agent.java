/*
 * Wraps a table read through the MessageContent.Node helpers. A null table is swapped for an empty
 * one, so no getter ever touches a null table.
 */
package models;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The opening form of a chat ("type" conversation, or another kind), with its name, welcome
 * message and fields.
 */
public class Agent {

    private final Hashtable data;

    public Agent(Hashtable data) {
        this.data = data != null ? data : new Hashtable();
    }

    public String getType() {
        return MessageContent.Node.string(data, "type");
    }

    public String getName() {
        return MessageContent.Node.string(data, "name");
    }

    public String getWelcomeMessage() {
        return MessageContent.Node.string(data, "welcome_message");
    }

    /**
     * A new list is built on each call, so changing the returned list does not change the form.
     * Entries that are not tables are skipped, and a missing field list gives an empty list.
     */
    public ArrayList<FormField> getFields() {
        ArrayList<FormField> fields = new ArrayList<>();
        ArrayList list = MessageContent.Node.list(data, "fields");
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Hashtable) {
                    fields.add(new FormField((Hashtable) item));
                }
            }
        }
        return fields;
    }
}
