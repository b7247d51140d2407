/*
 * Carries one public mutable flag, shouldEnd, set at construction.
 */
package com.valdanix.ibb.pdf;

public class PageEndHelper {
    public boolean shouldEnd;

    public PageEndHelper(boolean shouldEnd) {
        this.shouldEnd = shouldEnd;
    }
}
