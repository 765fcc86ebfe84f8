/*
 * Names one fixed int constant for other code to reference; the class holds no state or behavior.
 */
package app.ids;

public final class StringIds {

    public static final int firstId = 2131689479;

}
