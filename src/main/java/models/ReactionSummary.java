package models;

/**
 * A summary row: a title and how many items it covers.
 */
public class ReactionSummary {

    private final String title;
    private final int count;

    public ReactionSummary(String title, int count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
}
