/*
 * Keeps a message's meta table as a Hashtable subclass, so ChatMessage stores it directly and
 * JsonUtils turns it into the MSGMETA column. Getters go through the static helpers in Node, which
 * return null, 0 or false when a key is missing or holds the wrong type, so callers need no type
 * checks. Nested parts are wrapped in Node subclasses that keep a reference to the inner table
 * rather than a copy. Each getter builds a fresh wrapper on every call and returns null when the
 * key does not hold a table.
 */
package models;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import json.JsonUtils;

/**
 * A message's meta table (MSGMETA) and the rich content in it (bot cards, inputs, media,
 * slots...). Each getter reads one key; nested parts are views over their own table.
 */
public class MessageContent extends Hashtable<String, Object> {

    /**
     * Copies the given entries; null gives an empty table, which the lazy creation in ChatMessage
     * and its builder relies on.
     */
    public MessageContent(Hashtable<String, Object> data) {
        if (data != null) {
            putAll(data);
        }
    }

    /** The message type the card asks for: card_data.type when it is a number, else the default. */
    public int getMessageType(int defaultType) {
        // A type of 3.0 gives 3 through intValue, but the text "3" is not a Number and yields the
        // default, as does a missing card_data.
        Hashtable cardData = Node.table(this, "card_data");
        if (cardData != null && cardData.get("type") instanceof Number) {
            return ((Number) cardData.get("type")).intValue();
        }
        return defaultType;
    }

    public boolean hasCard() {
        // Needs "card" to hold a table; a card stored as text or a list counts as no card.
        return getCard() != null;
    }

    public CardContent getCard() {
        Hashtable table = Node.table(this, "card");
        return table != null ? new CardContent(table) : null;
    }

    public String getStatus() {
        return Node.string(this, "status");
    }

    public String getType() {
        return Node.string(this, "type");
    }

    public String getTitle() {
        return Node.string(this, "title");
    }

    public String getArticleId() {
        return Node.string(this, "article_id");
    }

    public String getCategoryId() {
        return Node.string(this, "category_id");
    }

    public String getLanguage() {
        return Node.string(this, "language");
    }

    public Hashtable getPrimarySource() {
        return Node.table(this, "primary_source");
    }

    public Hashtable getSecondarySource() {
        return Node.table(this, "secondary_source");
    }

    public boolean isAwaitingResponse() {
        return Node.bool(this, "awaiting_response");
    }

    public boolean isInputReceived() {
        return Node.bool(this, "input_received");
    }

    public Object getError() {
        // Returned as stored, without the type check the Node-based getters apply.
        return get("error");
    }

    public boolean isInputCard() {
        return Node.bool(this, "input_card");
    }

    public boolean isSkippable() {
        return Node.bool(this, "skippable");
    }

    public ArrayList<String> getOptions() {
        return Node.list(this, "options");
    }

    public ArrayList getSuggestions() {
        return Node.list(this, "suggestions");
    }

    public Object getReference() {
        return get("reference");
    }

    public Image getImage() {
        Hashtable table = Node.table(this, "image");
        return table != null ? new Image(table) : null;
    }

    /**
     * A file is read through the Image wrapper, since both only expose a url.
     */
    public Image getFile() {
        Hashtable table = Node.table(this, "file");
        return table != null ? new Image(table) : null;
    }

    public Button getButton() {
        Hashtable table = Node.table(this, "button");
        return table != null ? new Button(table) : null;
    }

    public InputField getInputField() {
        Hashtable table = Node.table(this, "input");
        return table != null ? new InputField(table) : null;
    }

    public Media getMedia() {
        Hashtable table = Node.table(this, "media");
        return table != null ? new Media(table) : null;
    }

    public Body getBody() {
        Hashtable table = Node.table(this, "body");
        return table != null ? new Body(table) : null;
    }

    public Dropdown getDropdown() {
        Hashtable table = Node.table(this, "dropdown");
        return table != null ? new Dropdown(table) : null;
    }

    public Payload getPayload() {
        Hashtable table = Node.table(this, "payload");
        return table != null ? new Payload(table) : null;
    }

    public Location getLocation() {
        Hashtable table = Node.table(this, "location");
        return table != null ? new Location(table) : null;
    }

    public MetaData getMetaData() {
        Hashtable table = Node.table(this, "meta_data");
        return table != null ? new MetaData(table) : null;
    }

    public SlotResponse getSlotResponse() {
        Hashtable table = Node.table(this, "slots");
        return table != null ? new SlotResponse(table) : null;
    }

    /** The content as JSON text; JsonUtils.parse gives the table back. */
    @Override
    public synchronized String toString() {
        return JsonUtils.toJson(this);
    }

    /** Typed reads of one table. */
    static class Node {
        /**
         * The table this wrapper reads, shared with the enclosing meta table rather than copied.
         */
        final Hashtable data;

        Node(Hashtable data) {
            this.data = data;
        }

        /**
         * Non-text values are turned into text: a stored 5 gives "5" and a Boolean gives "true";
         * only a missing key gives null.
         */
        static String string(Map data, String key) {
            Object value = data.get(key);
            return value != null ? String.valueOf(value) : null;
        }

        /**
         * A Number is truncated, so 2.9 gives 2; text is trimmed and parsed, so " 7 " gives 7;
         * text such as "7.5" or "abc", and a missing key, give 0.
         */
        static int number(Map data, String key) {
            Object value = data.get(key);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return value != null ? Integer.parseInt(String.valueOf(value).trim()) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * Anything other than a Boolean is compared as text, so "TRUE" reads true, while the
         * number 1 reads false; a missing key becomes the text "null" and also reads false.
         */
        static boolean bool(Map data, String key) {
            Object value = data.get(key);
            return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
        }

        /**
         * Only a Hashtable qualifies; any other value, including a list, returns null.
         */
        static Hashtable table(Map data, String key) {
            Object value = data.get(key);
            return value instanceof Hashtable ? (Hashtable) value : null;
        }

        static ArrayList list(Map data, String key) {
            Object value = data.get(key);
            return value instanceof ArrayList ? (ArrayList) value : null;
        }
    }

    /** A card: title, subtitle, footer, images (tables with "image" and "id") and actions. */
    public static class CardContent extends Node {
        CardContent(Hashtable data) {
            super(data);
        }

        public String getTitle() {
            return string(data, "title");
        }

        public String getSubtitle() {
            return string(data, "subtitle");
        }

        public String getFooter() {
            return string(data, "footer");
        }

        /**
         * The single image as text; getImages holds the list form.
         */
        public String getImage() {
            return string(data, "image");
        }

        public ArrayList getImages() {
            return list(data, "images");
        }

        public ArrayList getActions() {
            return list(data, "actions");
        }
    }

    /** Something with a url: an image or a file. */
    public static class Image extends Node {
        Image(Hashtable data) {
            super(data);
        }

        public String getUrl() {
            return string(data, "url");
        }
    }

    public static class Button extends Node {
        Button(Hashtable data) {
            super(data);
        }

        public String getLabel() {
            return string(data, "label");
        }
    }

    /** The input a card asks for. */
    public static class InputField extends Node {
        InputField(Hashtable data) {
            super(data);
        }

        public ArrayList getOptions() {
            return list(data, "options");
        }

        /**
         * Missing or non-numeric values read 0 through number rather than raising an error.
         */
        public int getSelectionLimit() {
            return number(data, "selection_limit");
        }

        public int getMaxRating() {
            return number(data, "max_rating");
        }

        public String getPlaceholder() {
            return string(data, "placeholder");
        }

        public String getHint() {
            return string(data, "hint");
        }

        public String getDefaultValue() {
            return string(data, "default_value");
        }
    }

    /** An image or video shown on a card; data holds "url" and "thumbnail_url". */
    public static class Media extends Node {
        Media(Hashtable data) {
            super(data);
        }

        public String getImageUrl() {
            return string(data, "image_url");
        }

        /**
         * The nested "data" table, or null when that key holds no table.
         */
        public Hashtable getData() {
            return table(data, "data");
        }

        public String getType() {
            return string(data, "type");
        }
    }

    public static class Body extends Node {
        Body(Hashtable data) {
            super(data);
        }

        public String getImageUrl() {
            return string(data, "image_url");
        }

        public ArrayList getOptions() {
            return list(data, "options");
        }
    }

    public static class Dropdown extends Node {
        Dropdown(Hashtable data) {
            super(data);
        }

        public String getSummary() {
            return string(data, "summary");
        }

        public ArrayList getOptions() {
            return list(data, "options");
        }

        public boolean isMultiSelect() {
            return bool(data, "multi_select");
        }

        /**
         * Both selection limits read 0 when absent, so 0 also stands for a missing key.
         */
        public int getMaxSelection() {
            return number(data, "max_selection");
        }

        public int getMinSelection() {
            return number(data, "min_selection");
        }

        public String getHint() {
            return string(data, "hint");
        }
    }

    public static class Payload extends Node {
        Payload(Hashtable data) {
            super(data);
        }

        public ArrayList getCards() {
            return list(data, "cards");
        }
    }

    /** A location; its data holds "lat", "lng" and "image". */
    public static class Location extends Node {
        Location(Hashtable data) {
            super(data);
        }

        /**
         * Returns the whole wrapped table rather than the value of one key.
         */
        public Object getData() {
            return data;
        }
    }

    public static class MetaData extends Node {
        MetaData(Hashtable data) {
            super(data);
        }

        /**
         * Null when meta_data has no "option" table, in which case there is no pattern to check.
         */
        public MetaOption getOption() {
            Hashtable table = table(data, "option");
            return table != null ? new MetaOption(table) : null;
        }
    }

    /** Input validation: the typed text must match "pattern"; "error_message" is shown otherwise. */
    public static class MetaOption extends Node {
        MetaOption(Hashtable data) {
            super(data);
        }

        /**
         * A missing pattern accepts any text, even null; a pattern that fails to compile accepts
         * any non-null text. Otherwise matches needs the whole text to match: pattern "\d+"
         * accepts "123" but not "12a", and null text fails.
         */
        public boolean isValid(String text) {
            String pattern = string(data, "pattern");
            if (pattern == null) {
                return true;
            }
            try {
                return text != null && Pattern.compile(pattern).matcher(text).matches();
            } catch (PatternSyntaxException e) {
                return true;
            }
        }

        public String getErrorMessage() {
            return string(data, "error_message");
        }
    }

    /** Offered time slots: a list ("timeslots") or a table of date to slot list. */
    public static class SlotResponse extends Node {
        SlotResponse(Hashtable data) {
            super(data);
        }

        public String getTitle() {
            return string(data, "title");
        }

        public String getType() {
            return string(data, "type");
        }

        /**
         * Read from "time_slots" as a list; null when that key holds anything else.
         */
        public ArrayList getTimeSlots() {
            return list(data, "time_slots");
        }

        /**
         * date_time_slots must be a table; it is returned as a Map keyed by date.
         */
        public Map getDateTimeSlots() {
            return table(data, "date_time_slots");
        }

        /**
         * The "timezone" key is read as a flag through bool, so the text "true" also enables it.
         */
        public boolean isTimezoneEnabled() {
            return bool(data, "timezone");
        }
    }
}
