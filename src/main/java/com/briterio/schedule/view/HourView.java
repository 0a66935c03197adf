/*
 * Formats a time as text, building a new SimpleDateFormat on each bind so the text follows the
 * device's current 24-hour setting.
 */
package com.briterio.schedule.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Label of an hour in the schedule's hour column, shown in the edition day's time zone.
 */
public class HourView extends AppCompatTextView
{
    public HourView(Context context)
    {
        super(context);
    }

    public HourView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * A null zone shows the hour in the device's zone.
     */
    public void bind(long millis, String timeZone)
    {
        // For example, 13:05 shows as "13:05" or as "01:05 PM", depending on that setting and the
        // default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mm a");
        if (timeZone != null) {
            // An unknown zone ID gives GMT, as TimeZone.getTimeZone does.
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        setText(dateFormat.format(new Date(millis)));
    }
}
