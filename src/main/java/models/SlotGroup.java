/*
 * Pairs a date with the list of time slots offered on it; both are set once at construction and
 * returned as given.
 */
package models;

import java.util.ArrayList;

/**
 * The time slots offered for one date.
 */
public class SlotGroup {

    private final String date;
    private final ArrayList slots;

    public SlotGroup(String date, ArrayList slots) {
        this.date = date;
        this.slots = slots;
    }

    public String getDate() {
        return date;
    }

    public ArrayList getSlots() {
        return slots;
    }
}
