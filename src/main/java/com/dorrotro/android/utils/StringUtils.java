package com.dorrotro.android.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

public class StringUtils {

    /**
     * The time for a moment of today, the date for an earlier one.
     */
    public static String getSmartTimeText(Context context, Date date) {
        if (DateUtils.isToday(date.getTime())) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        return DateFormat.getDateFormat(context).format(date);
    }
}
