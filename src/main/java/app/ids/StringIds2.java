/*
 * Names four fixed int constants for other code to reference; the first three are consecutive and
 * the fourth skips one value.
 */
package app.ids;

public final class StringIds2 {

    public static final int firstId = 2131952498;
    public static final int secondId = 2131952499;
    public static final int thirdId = 2131952500;
    public static final int fourthId = 2131952502;

}
