/*
 * Names four fixed int constants for other code to reference; the first three are consecutive and
 * the fourth is not.
 */
package app.ids;

public final class LayoutIds {

    public static final int firstId = 2131558704;
    public static final int secondId = 2131558705;
    public static final int thirdId = 2131558706;
    public static final int fourthId = 2131558710;

}
