package models;

/**
 * One entry of the attachment options menu: a title and an icon.
 */
public class AttachmentOption {

    private final String title;
    private final int iconRes;

    public AttachmentOption(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
