package config;

/**
 * The tabs of the SDK's home screen.
 */
public class TabType {

    public enum Kind {
        Conversations,
        Articles
    }
}
