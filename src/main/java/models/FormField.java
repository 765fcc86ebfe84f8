package models;

import java.util.ArrayList;
import java.util.Hashtable;

import json.JsonUtils;

/**
 * One step of a chat form: the prompt (message), the sender's name, the entered value and the
 * input it asks for.
 */
public class FormField {

    private final Hashtable data;

    public FormField(Hashtable data) {
        this.data = data != null ? data : new Hashtable();
    }

    public String getMessage() {
        String message = MessageContent.Node.string(data, "message");
        return message != null ? message : "";
    }

    public void setMessage(String message) {
        data.put("message", message);
    }

    public String getSenderName() {
        return MessageContent.Node.string(data, "sender_name");
    }

    public String getValue() {
        String value = MessageContent.Node.string(data, "value");
        return value != null ? value : "";
    }

    public void setValue(String value) {
        data.put("value", value);
    }

    public Input getInput() {
        Hashtable table = MessageContent.Node.table(data, "input");
        return table != null ? new Input(table) : null;
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(data);
    }

    /** The step itself (the question it asks). */
    public FormField getQuestion() {
        return this;
    }

    /** What the step asks for: a typed field, options, suggestions or an action. */
    public static class Input {
        private final Hashtable data;

        Input(Hashtable data) {
            this.data = data;
        }

        public Field getField() {
            Hashtable table = MessageContent.Node.table(data, "field");
            return table != null ? new Field(table) : null;
        }

        public String getLabel() {
            return MessageContent.Node.string(data, "label");
        }

        public ArrayList getOptions() {
            return MessageContent.Node.list(data, "options");
        }

        public ArrayList getSuggestions() {
            return MessageContent.Node.list(data, "suggestions");
        }

        public Action getAction() {
            Hashtable table = MessageContent.Node.table(data, "action");
            return table != null ? new Action(table) : null;
        }

        /** The field's type; empty for an input without a field (options only), which fills no visitor detail. */
        public String getFieldName() {
            Field field = getField();
            return field != null ? field.getType() : "";
        }

        @Override
        public String toString() {
            return JsonUtils.toJson(data);
        }
    }

    /** The visitor detail a field fills: visitor_name, visitor_email, visitor_phone, campaign. */
    public static class Field {
        private final Hashtable data;

        Field(Hashtable data) {
            this.data = data;
        }

        public String getType() {
            return MessageContent.Node.string(data, "type");
        }
    }

    public static class Action {
        private final Hashtable data;

        Action(Hashtable data) {
            this.data = data;
        }

        public String getName() {
            return MessageContent.Node.string(data, "name");
        }
    }
}
