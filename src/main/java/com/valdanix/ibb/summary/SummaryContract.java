/*
 * Declares an empty View interface nested inside the summary contract.
 */
package com.valdanix.ibb.summary;

public interface SummaryContract {

    interface View {

    }

}
