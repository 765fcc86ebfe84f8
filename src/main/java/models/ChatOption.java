package models;

/**
 * A department a chat can go to, and whether it is online.
 */
public class ChatOption {

    private final String id;
    private final String name;
    private final boolean available;

    public ChatOption(String id, String name, boolean available) {
        this.id = id;
        this.name = name;
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }
}
