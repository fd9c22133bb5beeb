/*
 * Describes one parking together with its nearby places, services, prices, timetable and
 * peripherals, and turns them into display text and address checks. Each basic getter reads the
 * nested Parking when it is set, and otherwise falls back to the field of the same meaning held
 * here, so an instance works with either shape of data. getPriceString and getMaxPrice share a
 * cached price. The peripheral checks filter the list by its type text before comparing addresses.
 */
package parkey.sma.com.parkey.datamodel;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import parkey.sma.com.parkey.utils.AmountUtil;

/**
 * Models a parking together with related info
 */
public class ParkingDatamodel implements Serializable {
    private static final String TAG = ParkingDatamodel.class.getSimpleName();
    /**
     * When non-null, this object is the source of most basic getters, and the flat fields below
     * are ignored by them.
     */
    private Parking Parking;
    private List<Near> Near;
    private List<Service> Service;
    private List<Price> Price;
    private List<TimeTables> TimeTable;

    /**
     * Public and read directly by the filters below; the list must be set before
     * getEntryPeripheral, getExitPeripheral or hasEnoughRssi is called.
     */
    public List<Peripheral> Peripheral;

    /**
     * Fallback values, used by the getters only when Parking is null.
     */
    private String id;
    private String name;
    private String address;
    private String city;
    private String zip_code;
    private String latitude;
    private String longitude;
    private Boolean favorite;
    private String phone;
    /**
     * Defaults to false rather than null, so the fallback availability is false until data
     * replaces it.
     */
    private Boolean availability = false;
    private double max_height;
    private Boolean accept_gpl;
    private Boolean custody_key;
    private Boolean manned;
    private Boolean access;
    private String distance;
    private Integer rating;
    private boolean active;
    private boolean areac;

    /**
     * Cache of the chosen type-25 price, written by getPriceString and getMaxPrice and reused by
     * getMaxPrice.
     */
    private Price _maxPrice;

    // Empty constructor
    public ParkingDatamodel() {

    }

    public Parking getParking() {
        return Parking;
    }

    public String getId() {
        return Parking != null ? Parking.getId() : id;
    }

    public List<Peripheral> getPeripheral() {
        return Peripheral;
    }

    /**
     * Keeps peripherals whose type text is exactly "false"; every element needs a non-null type,
     * or equals throws.
     */
    public List<Peripheral> getEntryPeripheral() {

        List<Peripheral> out = new ArrayList<Peripheral>() {};
        for(Peripheral p : this.getPeripheral())
            if(p.type.equals("false"))
                out.add(p);

        return  out;
    }

    /**
     * Keeps peripherals whose type text is exactly "true", so a type other than "true" or "false"
     * belongs to neither list.
     */
    public List<Peripheral> getExitPeripheral() {

        List<Peripheral> out = new ArrayList<Peripheral>() {};
        for(Peripheral p : this.getPeripheral())
            if(p.type.equals("true"))
                out.add(p);

        return  out;
    }

    public String getName() {
        return Parking != null ? Parking.getName() : name;
    }

    public String getAddress() {
        return Parking != null ? Parking.getAddress() : address;
    }

    public String getCity() {
        return Parking != null ? Parking.getCity() : city;
    }

    public String getZipCode() {
        return Parking != null ? Parking.getZipCode() : zip_code;
    }

    public String getLatitude() {
        return Parking != null ? Parking.getLatitude() : latitude;
    }

    public String getLongitude() {
        return Parking != null ? Parking.getLongitude() : longitude;
    }

    public Boolean getFavorite() {
        return Parking != null ? Parking.getFavorite() : favorite;
    }

    /**
     * Writes to the same place getFavorite reads from, either the nested Parking or the fallback
     * field.
     */
    public void setFavorite(boolean _favorite) {
        if (Parking != null) {
            Parking.setFavorite(_favorite);
        } else {
            favorite = _favorite;
        }
    }

    public String getPhone() {
        return Parking != null ? Parking.getPhone() : phone;
    }

    public Boolean getAvailability() {
        return Parking != null ? Parking.getAvailability() : availability;
    }

    public double getMaxHeight() {
        return Parking != null ? Parking.getMaxHeight() : max_height;
    }

    public Boolean getAcceptGpl() {
        return Parking != null ? Parking.getAcceptGpl() : accept_gpl;
    }

    public Boolean getCustodyKey() {
        return Parking != null ? Parking.getCustodyKey() : custody_key;
    }

    public Boolean getManned() {
        return Parking != null ? Parking.getManned() : manned;
    }

    public Boolean getAccess() {
        return Parking != null ? Parking.getAccess() : access;
    }

    public String getDistance() {
        return Parking != null ? Parking.getDistance() : distance;
    }

    public Integer getRating() {
        return Parking != null ? Parking.getRating() : rating;
    }

    /**
     * Unlike the getters around it, this reads only this object's own active field, even when
     * Parking is set.
     */
    public Boolean getActive() {
        return active;
    }

    public boolean getAreaC() {
        return Parking != null ? Parking.getAreaC() : areac;
    }

    /**
     * Null text gives null; otherwise the text must be a number, for example "45.46" gives 45.46,
     * or NumberFormatException is thrown.
     */
    public Double getLatitudeNumber() {
        String lat = getLatitude();

        return lat == null ? null : Double.parseDouble(lat);
    }

    public Double getLongitudeNumber() {
        String lon = getLongitude();

        return lon == null ? null : Double.parseDouble(lon);
    }

    public List<Near> getNear() {
        return Near;
    }

    public List<Service> getService() {
        return Service;
    }

    public List<Price> getPrice() {
        return Price;
    }

    public List<TimeTables> getTimeTable() {
        return TimeTable;
    }

    /**
     * Joins the values with ", " and then cuts the last two characters; for example, values Wifi
     * and Wash give "Wifi, Wash", and an empty list gives null. The list itself must not be null.
     */
    public String getServiceString() {
        String result;
        if (Service.size() == 0) {
            result = null;
        } else {
            String temp = "";
            for (int i=0;i<Service.size();i++) {
                Service s  = Service.get(i);
                temp = temp + s.getValue() + ", ";
            }
            result = temp.substring(0, temp.length()-2);
        }
        return result;
    }

    /**
     * Same joining as getServiceString, but over the place names; for example, Duomo and Stazione
     * give "Duomo, Stazione".
     */
    public String getNearBy() {
        String result;
        if (Near.size() == 0) {
            result = null;
        } else {
            StringBuilder temp = new StringBuilder();
            for (int i=0;i<Near.size();i++)
            {
                temp.append(Near.get(i).getName() + ", ");
            }
            result = temp.toString().substring(0, temp.length()-2);
        }
        return result;
    }

    /**
     * Reads this object's own max_height even when Parking is set. For example, 210 gives "2.10 m"
     * and 0 gives null; String.format uses the default locale, so the decimal separator can be a
     * comma.
     */
    public String getMaxHeightString() {
        // max_height is in centimeters
        float height = (float)max_height / 100;
        return height > 0 ? String.format("%.2f m", height) : null;
    }

    /**
     * Scans all entries for the earliest open time and the latest close time, then shows the first
     * and last day numbers as short weekday names. For example, opens at 08:30 and 07:45 with
     * closes at 19:00 and 20:15 give the hours "07:45-20:15". A midnight close gives "24/24" in
     * place of the hours.
     */
    public String getTimeString() {
        String result;

        List<TimeTables> times = getTimeTable();

        if (times == null || times.size() == 0)
            return null;
        else {
            Calendar calendar = Calendar.getInstance();

            // The two extremes start as the current moment and are replaced only by parsed times,
            // so a list with no open or no close times shows the current clock time on that side.
            Date lowestOpenTime = new Date();
            // Sentinels: any parsed open time earlier than 23:59 replaces this, and any close time
            // later than 00:00 replaces h_hours and h_minutes.
            int l_hours = 23;
            int l_minutes = 59;

            Date highestCloseTime = new Date();
            int h_hours = 0;
            int h_minutes = 0;

            // firstDay only moves down from 6 and lastDay only up from 0; days 1 to 5 give first 1
            // and last 5, and with no open times firstDay stays 6.
            int firstDay = 6;
            int lastDay = 0;

            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

            for (TimeTables t : times) {
                try {
                    String open_time_str = t.getOpenTime();
                    String close_time_str = t.getCloseTime();
                    // A null time is skipped; a time that fails to parse throws, and the catch
                    // below logs it, so that entry adds nothing after the failing parse.
                    Date open_time = open_time_str == null ? null : formatter.parse(open_time_str);
                    Date close_time = close_time_str == null ? null : formatter.parse(close_time_str);
                    int day = t.getDay();

                    if (open_time != null) {
                        calendar.setTime(open_time);
                        int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        int minutes = calendar.get(Calendar.MINUTE);
                        if ((hours < l_hours) || (hours == l_hours && minutes < l_minutes)) {
                            l_hours = hours;
                            l_minutes = minutes;
                            lowestOpenTime = open_time;
                        }
                        // The first day comes only from entries with an open time, and the last
                        // day only from entries with a close time.
                        if (firstDay > day)
                            firstDay = day;
                    }

                    if (close_time != null) {
                        // A midnight close is stored without comparing, since 00:00 would
                        // otherwise lose to every other hour, and counts as hour 24 so no later
                        // close replaces it.
                        if (close_time_str.contains("00:00:00")) {
                            highestCloseTime = close_time;
                            h_hours = 24;
                        } else {
                            calendar.setTime(close_time);
                            int hours = calendar.get(Calendar.HOUR_OF_DAY);
                            int minutes = calendar.get(Calendar.MINUTE);
                            if ((hours > h_hours) || (hours == h_hours && minutes > h_minutes)) {
                                h_hours = hours;
                                h_minutes = minutes;
                                highestCloseTime = close_time;
                            }
                        }
                        if (lastDay < day)
                            lastDay = day;
                    }
                } catch (ParseException ex) {
                    Log.e(TAG, "Exception", ex);
                }
            }

            // Each day number becomes a Date with that number as its day of month, formatted with
            // pattern EEE under Locale.ITALY.
            SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.ITALY);
            Date firstDate = new Date(1970, 1, firstDay, 0, 0, 0);
            String firstDayStr = format.format(firstDate);
            Date lastDate = new Date(1970, 1, lastDay, 0, 0, 0);
            String lastDayStr = format.format(lastDate);

            String lowestHourStr = null, highestHourStr = null;
            try {
                lowestHourStr = String.format("%02d", lowestOpenTime.getHours()) + ":" + String.format("%02d", lowestOpenTime.getMinutes());
                highestHourStr = String.format("%02d", highestCloseTime.getHours()) + ":" + String.format("%02d", highestCloseTime.getMinutes());
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }

            // The latest close reads "00:00" only when a midnight close was stored, and that case
            // prints "24/24" in place of the hour range.
            if (highestHourStr.contains("00:00"))
                result = String.format("%s-%s, %s", firstDayStr, lastDayStr, "24/24");
            else
                result = String.format("%s-%s, %s-%s", firstDayStr, lastDayStr, lowestHourStr, highestHourStr);
        }

        return result;
    }

    /**
     * The price with type id 1 fills the "prima ora" slot and type 25 fills the "giorno" slot; if
     * several share a type, the last one wins. Both must be present, or the result is null. Their
     * values must be non-null, and the chosen type-25 price is cached for getMaxPrice.
     */
    public String getPriceString() {
        List<Price> prices = Price;
        if (prices == null || prices.size() == 0) return null;
        Price firstPrice = null;
        Price maxPrice = null;
        for (Price p : prices) {
            if (p.getPriceTypeId() != null && Integer.valueOf(p.getPriceTypeId()) == 1) {
                firstPrice = p; continue;
            }
            if (p.getPriceTypeId() != null && Integer.valueOf(p.getPriceTypeId()) == 25) {
                maxPrice = p;
            }
        }
        if (firstPrice == null || maxPrice == null) return null;
        _maxPrice = maxPrice;
        return String.format("prima ora %s - giorno %s", AmountUtil.formatAmount(firstPrice.getValue().floatValue()), AmountUtil.formatAmount(maxPrice.getValue().floatValue()));
    }

    /**
     * Returns the cache if set, else the first type-25 price, which it then caches. Because
     * getPriceString caches the last type-25 price, the result can depend on which of the two
     * methods ran first.
     */
    public Price getMaxPrice() {
        if (_maxPrice != null) {
            return _maxPrice;
        }
        List<Price> prices = Price;
        if (prices == null || prices.size() == 0) return null;
        for (Price p : prices) {
            if (p.getPriceTypeId() != null && 25 == Integer.valueOf(p.getPriceTypeId())) {
                _maxPrice = p;
                return p;
            }
        }
        return null;
    }

    /**
     * An address matches when it equals the fixed prefix followed by btcode, compared
     * case-sensitively, or equals btcode ignoring case. For example, btcode "A1B2C3" matches
     * "4CE2F1A1B2C3" or "a1b2c3". Any exception, such as a null list or btcode, prints a stack
     * trace and returns false.
     */
    public boolean isAnEntry(String macAddress) {

        boolean result = false;

        try {
            for (Peripheral parkingBar : this.getEntryPeripheral()) {
                if (("4CE2F1" + parkingBar.btcode).equals(macAddress) ||
                        parkingBar.btcode.equalsIgnoreCase(macAddress)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Only the plain btcode comparison, ignoring case, applies here, with no prefixed form;
     * exceptions are swallowed silently and return false.
     */
    public boolean isAnExit(String macAddress) {

        boolean result = false;

        try {

            for (Peripheral parkingBar : this.getExitPeripheral()) {
                if (parkingBar.btcode.equalsIgnoreCase(macAddress)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * True if the level is at least some peripheral's configured rssi, e.g. with "-70" a level of
     * -65 or -70 passes and -75 does not.
     */
    public boolean hasEnoughRssi(int level) {

        boolean result = false;
        // Checks entry and exit peripherals alike and stops at the first threshold met; a null
        // list or a non-numeric rssi throws instead of returning false.
        for (Peripheral parkingBar : this.getPeripheral()) {
            if (level >= Integer.parseInt(parkingBar.rssi)) {
                result = true;
                break;
            }
        }

        return result;
    }
}
