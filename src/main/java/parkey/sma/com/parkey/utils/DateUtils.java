package parkey.sma.com.parkey.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Dates as the server writes them ("yyyy-MM-dd HH:mm:ss") and as the screens show them.
 */
public class DateUtils {

    public static String timestampDateFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static Date dateStringToDate(String date) {
        return dateStringToDate(date, timestampDateFormat());
    }

    /**
     * Null when the text is null or not in the given format.
     */
    public static Date dateStringToDate(String date, String format) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * A server timestamp shown in another format; null when it does not parse.
     */
    public static String dateStringToDateStringFormatted(String date, String format) {
        Date parsed = dateStringToDate(date);
        return parsed == null ? null : dateToString(parsed, format);
    }

    /**
     * The date of the given fields, month counted from 0 as in Calendar.
     */
    public static Date getDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
        return calendar.getTime();
    }
}
