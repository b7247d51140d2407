package com.valdanix.ibb.events;

/**
 * Asks the layout showing a list to refresh the row at the given position.
 */
public class RefreshAdapterEvent {

    private final int row;

    /**
     * The row is stored unchecked, so any int, negative included, reaches the receiver as given.
     */
    public RefreshAdapterEvent(int row) {
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
