/*
 * Carries one Constants.GlobalSortType, fixed at construction because there is no setter, to
 * whoever receives this event.
 */
package com.valdanix.ibb.summary.events;

import com.valdanix.ibb.util.Constants;

public class GlobalFilterEvent {
    private Constants.GlobalSortType sortType;

    public GlobalFilterEvent(Constants.GlobalSortType sortType) {
        this.sortType = sortType;
    }

    public Constants.GlobalSortType getSortType() {
        return sortType;
    }
}
