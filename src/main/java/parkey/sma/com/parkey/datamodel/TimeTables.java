/*
 * Stores one day's opening and closing times as strings, with the day as an int; no parsing
 * happens here.
 */
package parkey.sma.com.parkey.datamodel;

import java.io.Serializable;

public class TimeTables  implements Serializable {
    private  int  day;

    private String open_time;
    private String close_time;

    public int getDay() {
        return day;
    }

    public String getOpenTime() {
        return open_time;
    }

    public String getCloseTime() {
        return close_time;
    }

}
