/*
 * Holds a date string, a timezone type number and a timezone name, which can only be read.
 * timezone_type is a primitive int, so it reads 0 when never set.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class CurrentRequestDateTime implements Serializable {

    private String date;
    private int timezone_type;
    private String timezone;

    // Empty constructor
    public CurrentRequestDateTime() {
    }

    public String getDate() {
        return date;
    }

    public int getTimezoneType() {
        return timezone_type;
    }

    public String getTimezone() {
        return timezone;
    }

}
