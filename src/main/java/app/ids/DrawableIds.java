/*
 * Names two fixed int constants for other code to reference; the class holds no state or behavior.
 */
package app.ids;

public final class DrawableIds {

    public static final int primaryId = 2131231520;
    public static final int secondaryId = 2131231521;

}
