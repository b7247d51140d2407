/*
 * Holds two DateTime bounds whose defaults are inverted: latestDate starts at a fixed past date
 * and earliestDate at construction time, so any date between them is later than the first and
 * earlier than the second.
 */
package com.valdanix.ibb.api.models;

import org.joda.time.DateTime;

public class EarliestLatestRecordDate {

  private DateTime latestDate = DateTime.parse("1930-01-01");
  private DateTime earliestDate = DateTime.now();

  public DateTime getLatestDate() {
    return latestDate;
  }

  public void setLatestDate(DateTime latestDate) {
    this.latestDate = latestDate;
  }

  public DateTime getEarliestDate() {
    return earliestDate;
  }

  public void setEarliestDate(DateTime earliestDate) {
    this.earliestDate = earliestDate;
  }
}
