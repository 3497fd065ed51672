package com.tordabex.litemess.Controllers.Utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

public class DateTimeUtils {

    /**
     * The time of a message as the list shows it: the time alone for today, the date and the time
     * for earlier days.
     */
    public static String getChatTimeInString(long timeStamp, Context context) {
        Date date = new Date(timeStamp);
        String time = DateFormat.getTimeFormat(context).format(date);
        if (DateUtils.isToday(timeStamp)) {
            return time;
        }
        return DateFormat.getDateFormat(context).format(date) + " " + time;
    }
}
