/*
 * Groups photo ids under a month and year, both kept as numeric strings, so a group can be shown
 * as a month name and year and sorted newest first. An entry whose month and year are both null
 * stands for undated photos, prints as "Not dated" and sorts after every dated entry.
 */
package com.galvero.model.ddbb;

import com.galvero.model.PMResult;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class PMDate implements PMResult, Comparable<PMDate> {

    public String id;
    public ArrayList<String> photos;
    public String month;
    public String year;

    public PMDate() {
        // Default constructor required for calls to DataSnapshot.getValue(PMDate.class)
        photos = new ArrayList<>();
    }

    @Override
    public String toString() {
        String txtDate;

        if (this.month == null && this.year == null) {
            txtDate = "Not dated";
        } else {
            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] months = dfs.getMonths();
            // The month is 1-based, so "3" picks months[2], the third month name of the default
            // locale; a non-numeric month throws on parsing.
            String txtMonth = months[Integer.valueOf(this.month) - 1];

            txtDate = txtMonth + " " + this.year;
        }

        return txtDate;
    }

    @Override
    public ArrayList<String> getPhotosInArray() {
        return photos;
    }

    @Override
    public int compareTo(PMDate pmDate) {
        // Undated is checked on this side first, so any undated entry compares as greater and ends
        // up last.
        if (this.month == null && this.year == null) {
            // Not dated will be always the end of the list
            return 1;
        } else if (pmDate.month == null && pmDate.year == null) {
            return -1;
        } else {
            // Within the same year a larger month sorts first, so month 5 comes before month 2;
            // across years a larger year sorts first.
            if (this.year == null ? pmDate.year == null : this.year.equals(pmDate.year)) {
                Integer currentMonth = Integer.valueOf(this.month);
                Integer otherMonth = Integer.valueOf(pmDate.month);

                // The latest date will be first in the list
                return otherMonth.compareTo(currentMonth);
            } else {
                Integer currentYear = Integer.valueOf(this.year);
                Integer otherYear = Integer.valueOf(pmDate.year);

                // The latest date will be first in the list
                return otherYear.compareTo(currentYear);
            }
        }
    }
}
