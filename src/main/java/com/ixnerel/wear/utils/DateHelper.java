package com.ixnerel.wear.utils;

import java.util.Calendar;

public class DateHelper {
    /**
     * Returns the absolute number of calendar days between the two dates, ignoring time of day;
     * argument order does not matter.
     */
    public static int daysBetween(Calendar day1, Calendar day2){

        // Create copy to avoid side effects
        Calendar first = (Calendar) day1.clone();
        Calendar second = (Calendar) day2.clone();

        if (first.get(Calendar.YEAR) == second.get(Calendar.YEAR)) {
            // Return the difference in days, if from the same year
            return Math.abs(first.get(Calendar.DAY_OF_YEAR) - second.get(Calendar.DAY_OF_YEAR));
        }

        // Reverse if dates are actually reversed
        if (second.get(Calendar.YEAR) > first.get(Calendar.YEAR)){
            Calendar tmp = first;
            first = second;
            second = tmp;
        }

        // Counts from the start of the later year back through each earlier whole year, then
        // subtracts the earlier day-of-year, e.g. Jan 2 2021 to Dec 31 2020 gives 2 + 366 (2020)
        // - 366 = 2 days.
        int days = first.get(Calendar.DAY_OF_YEAR);

        // Sum up the lengths of the years in between
        while (first.get(Calendar.YEAR) > second.get(Calendar.YEAR)){
            first.add(Calendar.YEAR, -1);
            // Uses each year's real length, so leap years count 366 days.
            days += first.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        return days - second.get(Calendar.DAY_OF_YEAR);
    }
}
