/*
 * Stores one month key and 1-based day that CalendarData accepts as a check-out day.
 */
package com.obravan.models.api.calendar;

public class UnblockDay {
    String calendarKey;
    int day;

    UnblockDay() {}
}
