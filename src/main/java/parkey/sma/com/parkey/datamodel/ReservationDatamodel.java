/*
 * Holds one parking reservation as plain fields with getters and no setters, and derives charges
 * and countdown texts from them against the current device time. getParkingAmountGained turns the
 * time elapsed since enter_time into an amount from the parking's price table. getTotalAmount adds
 * the requested services only while value is 0, and getAmountToPay and isPaymentExpired compare
 * that total with value. The countdown methods parse reservation_time, enter_time or payment_time
 * and format what is left or elapsed as text, and some of them set the public flags
 * penaltyAfterTime and nextPayStepReached, which callers read right after the call.
 */
package parkey.sma.com.parkey.datamodel;

import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import parkey.sma.com.parkey.utils.DateUtils;

/**
 * This class contains the different info of the reservation model and methods to handle the reservation parking time
 */
public class ReservationDatamodel extends ResponseDatamodel implements Serializable {

    String TAG = getClass().getSimpleName();

    /**
     * Chooses the output of nextPayStepTimeString: FormatHMS prints hours, minutes and seconds,
     * FormatMS only minutes and seconds, so 1h 5m 0s shows as 05:00.
     */
    public enum FormatHM {
        FormatHMS,
        FormatMS
    }

    /**
     * In seconds: 80*60 = 4800, the window on either side of reservation_time used by
     * isTimeForParking.
     */
    private static final int kTimeIntervalPeriod = 80*60;
    private static final int kTimeIntervalExitTimeoutPeriod = 10*60;

    /**
     * Two-digit zero-padded fields, so 1, 5 and 9 give 01:05:09.
     */
    private static final String kFormatHMSString = "%02d:%02d:%02d";
    private static final String kFormatMSString = "%02d:%02d";

    private String id;
    private String user_id;
    private String car_id;
    private String card_id;
    /**
     * Times are kept as text and parsed on every call, with yyyy-MM-dd H:mm:ss or HH:mm:ss in this
     * class; getEnterDate and getPaymentDate go through DateUtils instead.
     */
    private String enter_time;
    private String exit_time;
    private String payment_time;
    private String status_id;
    private String parking_id;
    private String timestamp;
    private String reservation_time;
    /**
     * Count of changes already made, as a numeric string; isEditable and remainingModify parse it
     * with Integer.parseInt, so null or non-numeric text throws NumberFormatException, and both
     * use 3 as the limit.
     */
    private String modifications;
    /**
     * Boxed so it can be absent; getValue turns null into 0, and the money methods treat 0 as
     * nothing paid yet.
     */
    private Float value;

    private CurrentRequestDateTime CurrentRequestDateTime;
    private Reservation Reservation;
    private Car Car;
    private Card Card;
    private ParkingDatamodel Parking;
    private List<Requested> Requested;
    private Boolean direct_entry;
    private Status Status;


    /**
     * Reset to false at the start of getLefTimeToReservation and set only there, once more than 30
     * minutes have passed since reservation_time.
     */
    public boolean penaltyAfterTime;
    public boolean isPenalty;
    /**
     * Written by nextPayStepTimeString, getLefTimeToExit and getTimeOfParking; the first two reset
     * it before deciding, while getTimeOfParking only ever sets it, so it reflects the last of
     * these calls.
     */
    public boolean nextPayStepReached;

    // getters
    public Boolean getDirectEntry() {
        return direct_entry;
    }

    public Status getStatus() {
        return Status;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getCarId() {
        return car_id;
    }

    public String getCard_id() {
        return card_id;
    }

    public String getEnterTime() {
        return enter_time;
    }

    public String getExitTime() {
        return exit_time;
    }

    public String getPaymentTime() {
        return payment_time;
    }

    public String getStatusId() {
        return status_id;
    }

    public String getParkingId() {
        return parking_id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getReservationTime() {
        return reservation_time;
    }

    public String getModifications() {
        return modifications;
    }

    public float getValue() {
        return (value!=null)? value : 0;
    }

    public Reservation getReservation() {
        return Reservation;
    }

    public Car getCar() {
        return Car;
    }

    public Card getCard() {
        return Card;
    }

    public ParkingDatamodel getParking() {
        return Parking;
    }

    public List<Requested> getRequested() {
        return Requested;
    }

    public CurrentRequestDateTime getCurrentRequestDateTime() {
        return CurrentRequestDateTime;
    }


    @Override
    public String toString() {
        return "ReservationInfo{" +
                "CurrentRequestDateTime=" + CurrentRequestDateTime +
                ", Reservation=" + Reservation +
                ", Parking=" + Parking +
                ", Requested=" + Requested +
                ", Status='" + getResponseCode() + '\'' +
                '}';
    }

    /**
     * Null when payment_time is null; otherwise parsing is left to DateUtils with its timestamp
     * format.
     */
    public Date getPaymentDate(){
        return this.getPaymentTime() == null ? null : DateUtils.dateStringToDate(this.getPaymentTime(), DateUtils.timestampDateFormat());
    }

    /**
     * Services count only while nothing is paid: with a parking amount of 4.0, services of 1.5 and
     * value 0 the total is 5.5, while any non-zero value leaves just the parking amount.
     */
    public float getTotalAmount(){
        float alreadyPayed = getValue();
        float total;

        total = getParkingAmountGained();
        if(alreadyPayed == 0)
            total += getAmountServices();

        return total;
    }

    public float getAmountToPay(){
        float alreadyPayed = getValue();
        float total = getTotalAmount();

        return total-alreadyPayed;
    }

    /**
     * Returns the already payed amount of the services associated to this reservation
     * @return already payed services amount
     */
    public float getAmountServices() {
        // Requested must be non-null; an empty list gives 0, and a service with a null value adds
        // 0.
        float amount = 0;
        List<Requested> servicesRequested = getRequested();
        float val;
        for(Requested requested : servicesRequested){
            val = requested.getValue() == null? 0:requested.getValue();
            amount += val;
        }
        return amount;
    }

    /**
     * Returns the amount of the parking prices
     * @return amount generated for the parking
     */
    public float getParkingAmountGained() {
        float tariffaMaturata;
        // No price table means no charge: the state is logged and 0 is returned.
        if (Parking == null || Parking.getPrice() == null || Parking.getPrice().size() == 0) {
            Log.e(TAG, "getTariffaMaturata ILLEGAL STATE: parking price table not valid");
            tariffaMaturata = 0;
        }
        else {
            // Maps price type id to value, and a later price with the same id replaces an earlier
            // one. Type 1, every hour type reached, and types 25 and 26 once a day is reached, must
            // be present, because using a missing key's value unboxes null and throws.
            HashMap<Integer, Float> priceTabella= new HashMap<>();
            for (Price price : Parking.getPrice())
            {
                priceTabella.put(price.getPriceTypeId(), price.getValue());
            }

            // Stays 0 if enter_time is null or fails to parse, which leads to the type 1 price at
            // the end.
            long timeOfParking = 0;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");

                Date d1 = sdf.parse(enter_time);
                Date d2 = new Date();
                timeOfParking = d2.getTime()- d1.getTime();
            } catch (Exception ex) {
                Log.d(TAG, "Exception",ex);
            }


            // Elapsed time is split into whole days plus an hour of day below 24, so 26h 10m gives
            // day 1, hour 2, minute 10.
            long second = (timeOfParking / 1000) % 60;
            long minute = (timeOfParking / (1000 * 60)) % 60;
            long hour = (timeOfParking / (1000 * 60 * 60)) % 24;

            int day = (int) (timeOfParking / (24 * 60 * 60 * 1000));

            tariffaMaturata = 0;
            // price type 25 is the daily price, 26 the weekly one
            Float daytariffa = priceTabella.get(25);
            Float weektariffa = priceTabella.get(26);
            float h = 0;
            float d = 0, w = 0;

            // Days use the weekly price for whole weeks and the daily price for the rest: 9 days
            // cost one weekly price plus 2 daily prices.
            if(day > 0 && day < 7) {
                d = daytariffa * day;
            }
            else if(day >= 7) {
                w = weektariffa * (day/7);
                d = daytariffa * (day % 7);
            }

            // The hour part uses the price type of the hour reached, rounding any started hour up:
            // 2h 0m 0s uses type 2, while 2h 0m 1s or 2h 10m use type 3. Under one full hour, h
            // stays 0.
            if(hour > 0 && hour < 24)
            {
                if  (minute == 0)
                {
                    h = priceTabella.get((int)hour);
                }
                if (minute > 0 || (minute == 0 && second > 0))
                {
                    h = priceTabella.get((int)hour + 1);
                }
            }
            tariffaMaturata = w+d+h;
            // When nothing has been charged so far, as for a stay under one hour, the type 1 price
            // applies: 45 minutes after entry give day 0 and hour 0, so the result is the type 1
            // value.
            if(0 == tariffaMaturata && priceTabella.size() > 0) {
                tariffaMaturata += priceTabella.get(1);
            }
        }

        return tariffaMaturata;
    }

    /**
     * False for a null argument; otherwise compares ids with equals, taking this side from the
     * nested Parking rather than parking_id, so Parking and its id must be non-null.
     */
    public boolean isForParking(ParkingDatamodel enteringParking) {
        if(enteringParking == null) return false;
        Log.d(TAG, "reserved parking: " + parking_id + "entering parking" +  enteringParking.getId());
        if(!getParking().getId().equals(enteringParking.getId())) return false;
        return true;
    }

    /**
     * True when now lies within 4800 seconds before or after reservation_time, since Math.abs
     * makes the window two-sided: for a 10:00 reservation, 11:15 gives 4500 s and true, 11:25
     * gives 5100 s and false. A parse failure leaves the difference at 0, which counts as inside.
     */
    public boolean isTimeForParking() {
        if(getReservationTime() == null) {
            Log.e(TAG, "ILLEGAL STATE: reservationTime");
            return false;
        }
        String resTime = getReservationTime();

        long timeOfParking = 0;
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = sdf.parse(resTime);
            Date d2 = new Date();
            timeOfParking = d2.getTime()- d1.getTime();
        } catch (Exception ex) {
            Log.d(TAG, "Exception",ex);
        }

        long timeInSeconds = Math.abs(timeOfParking)/1000;

        if(timeInSeconds < kTimeIntervalPeriod) return true;

        return false;
    }

    /**
     * No payment date gives false, and a payment date with a zero value is logged and gives false.
     * Otherwise any difference between value and getTotalAmount, compared exactly as floats,
     * counts as expired: paid 3.0 with the parking amount now at 4.5 gives true.
     */
    public boolean isPaymentExpired() {
        Date paymentDate = getPaymentDate();
        if(paymentDate == null) return false;

        float alreadyPayed = getValue();
        if(0 == alreadyPayed) {
            Log.e(TAG, "ILLEGAL STATE: must not have payment date but no value. check this!!!");
            return false;
        }

        double tobePayed = getTotalAmount();

        if(alreadyPayed == tobePayed)
            return false;
        else
            return true;

    }

    /*------------- GENERIC UTILITY METHODS -------------*/

    public boolean isEditable() {

        // Starts editable and turns false when the reservation begins in under 80 whole minutes,
        // times already past included, or when modifications is 3. toMinutes truncates, so 80m 59s
        // ahead stays editable and 79m 59s does not; a parse failure leaves only the modifications
        // check.
        boolean takeIt = true;

        String reservDateStr = reservation_time;
        Date reservDate,currentdate;
        long timemillis;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            reservDate = sdf.parse(reservDateStr);
            currentdate = new Date(System.currentTimeMillis());

            timemillis = reservDate.getTime() - currentdate.getTime();

            long minutes = TimeUnit.MILLISECONDS.toMinutes(timemillis);

            // within 80 minutes of the reservation it can no longer be edited
            if(minutes < 80) takeIt = false;
        } catch (Exception ex) {
            Log.d(TAG, "Exception",ex);
        }
        if(Integer.parseInt(modifications) == 3)
            takeIt = false;

        return takeIt;
    }

    /**
     * Elapsed time since enter_time, such as 1gg 2h 5 m; a null enter_time measures from now and
     * gives 0gg 0h 0 m, and a parse failure returns the empty string.
     */
    public String getParkingTime() {
        String timeOfParking = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
            Date d1;
            if(enter_time != null)
                d1 = sdf.parse(enter_time);
            else
                d1 = new Date();

            Date d2 = new Date(System.currentTimeMillis());

            long timemillis = d2.getTime() - d1.getTime();

            long second = (timemillis / 1000) % 60;
            long minute = (timemillis / (1000 * 60)) % 60;
            long hour = (timemillis / (1000 * 60 * 60)) % 24;

            int day = (int) (timemillis / (24 * 60 * 60 * 1000));

            timeOfParking = day + "gg "+ hour + "h " + minute + " m";
        }catch (Exception ex) {
            Log.d(getClass().getSimpleName(), "Exception",ex);
        }

        return timeOfParking;
    }

    /**
     * Before reservation_time this counts down to it. Afterwards it turns the view red and counts
     * down a 30-minute grace period, and once that is over it sets penaltyAfterTime and returns
     * zeros: a reservation at 10:00 read at 10:12 gives 0gg 0h 18m 0s. The future branch leaves
     * the view's color as it is.
     */
    public String getLefTimeToReservation(TextView view){
        String leftTime = "";
        penaltyAfterTime=false;
        long timemillis;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date reservDate = sdf.parse(reservation_time);
            Date currentdate = new Date(System.currentTimeMillis());

            // reservation still in the future
            if(reservDate.getTime() > currentdate.getTime()) {
                timemillis = reservDate.getTime() - currentdate.getTime();

                long second = (timemillis / 1000) % 60;
                long minute = (timemillis / (1000 * 60)) % 60;
                long hour = (timemillis / (1000 * 60 * 60)) % 24;

                int day = (int) (timemillis / (24 * 60 * 60 * 1000));
                leftTime = day + "gg " + hour + "h " + minute + "m " + second + "s";
            }
            else
            {
                view.setTextColor(Color.RED);
                timemillis = currentdate.getTime() - reservDate.getTime();

                // 30 minutes of grace after the reservation time
                timemillis = (30 * 60 * 1000) - timemillis;
                if (timemillis < 0)
                {
                    penaltyAfterTime = true;
                    leftTime = "0gg 0h 0m 0s";
                }
                else {
                    long second = (timemillis / 1000) % 60;
                    long minute = (timemillis / (1000 * 60)) % 60;
                    long hour = (timemillis / (1000 * 60 * 60)) % 24;

                    int day = (int) timemillis / (24 * 60 * 60 * 1000);

                    leftTime = day + "gg " + hour + "h " + minute + "m " + second + "s";
                }
            }
        }catch (Exception ex) {
            Log.d(getClass().getSimpleName(), "Exception",ex);
        }

        return leftTime;
    }


    /**
     * Null for a null or empty enter_time, otherwise parsed by DateUtils with its default format.
     */
    public Date getEnterDate() {
        return (getEnterTime() == null || getEnterTime().length() == 0) ? null : DateUtils.dateStringToDate(getEnterTime());
    }

    /**
     * Uses the same limit of 3 as isEditable: modifications of 1 leaves 2.
     */
    public int remainingModify() {
        return 3 - Integer.parseInt(modifications);
    }

    /**
     * Counts down to the next hourly step, measured from the entry's minute and second, and
     * formats the seconds left per FormatHM. Without Parking it logs and returns zeros.
     * timeToCounter is the step length in seconds, added once this hour's step has passed, and a
     * zero-valued price switches to the free-span branch. Calendar fields follow the default time
     * zone.
     */
    public String nextPayStepTimeString(FormatHM format, int timeToCounter)
    {
        String timeString;
        nextPayStepReached = false;
        if(Parking == null) {
            Log.e(TAG, "ILLEGAL STATE: parking");
            switch (format) {
                case FormatHMS:
                    return "00:00:00";
                case FormatMS:
                    return "00:00";
            }
        }

        Date t1;
        Date now = new Date();
        Date t0;
        if (getEnterDate() != null)
            t0 = getEnterDate();
        else
            t0 = new Date();
        Calendar calendar = GregorianCalendar.getInstance(); // creates a new calendar instance
        Calendar nowcalendar = GregorianCalendar.getInstance(); // creates a new calendar instance
        nowcalendar.setTime(now);
        int tny=nowcalendar.get(Calendar.YEAR);
        int tnM=nowcalendar.get(Calendar.MONTH);
        int tnd=nowcalendar.get(Calendar.DATE);
        int tnh=nowcalendar.get(Calendar.HOUR_OF_DAY);
        int tnm=nowcalendar.get(Calendar.MINUTE);
        int tns=nowcalendar.get(Calendar.SECOND);

        calendar.setTime(t0);   // assigns calendar to given date
        int t0d=calendar.get(Calendar.DATE);
        int t0h=calendar.get(Calendar.HOUR_OF_DAY);
        int t0m=calendar.get(Calendar.MINUTE);
        int t0s=calendar.get(Calendar.SECOND);

        // td is today at now's hour with the entry's minute and second. For an entry at 09:20:15,
        // at 11:35:00 td is 11:20:15, already past, so t1 = td + timeToCounter (12:20:15 for 3600)
        // and 45:15 is left; at 11:10:00 t1 stays 11:20:15, leaving 10:15.
        Date td = DateUtils.getDate(tny,tnM,tnd,tnh,t0m,t0s);

        // Equal minute and second keep t1 at td, which is now to the second and so gives rem 0.
        if ((tnm > t0m) || ((tnm == t0m) && (tns > t0s)))
        {
            calendar.setTime(td);
            calendar.add(Calendar.SECOND, timeToCounter);
            t1= calendar.getTime();


        }
        else
        {
            t1=td;
        }

        // search for free price
        int pt = 0;
        // The first price with value 0 gives pt, its type id minus one: a free type 3 makes pt 2,
        // so 7200 seconds are added below. Without a free price pt stays 0 and the plain hourly
        // countdown is used.
        if(Parking.getPrice() != null && Parking.getPrice().size() > 0)
            for(Price price: Parking.getPrice()) {
                if(price.getValue() != null && 0.0f == price.getValue()) {
                    pt = price.getPriceTypeId();
                    if (pt > 0) pt--;
                    break;
                }
            }

        long rem;
        int resHours, resMinutes, resSeconds;
        boolean earlier;

        if(pt != 0) {
            int h=pt*3600;
            Date t2 = DateUtils.getDate(tny,tnM,tnd,t0h,t0m,t0s);
            calendar.setTime(t2);   // assigns calendar to given date
            int t2d=calendar.get(Calendar.DATE);

            // Today's entry time moves back one day when the entry's day of month is smaller than
            // today's, and then pt hours are added; calendar then holds the end of the free span
            // that earlier is tested against.
            if (t0d < t2d)
            {
                calendar.add(Calendar.SECOND, -24*3600); //yesterday
            }
            calendar.add(Calendar.SECOND, h);
            Date t3 = calendar.getTime();

            earlier=nowcalendar.before(calendar);


            if (earlier)
            {
                rem = Math.round((t1.getTime() - now.getTime())/1000);
                resHours = (int) rem/3600;
                resMinutes = (int)(rem % 3600)/60;
                resSeconds = (int)rem % 60;
            }
            else
            {
                // After that span the countdown targets the entry's time of day, today if it is
                // still ahead, otherwise the same time tomorrow.
                Date t6 = DateUtils.getDate(tny,tnM,tnd,t0h,t0m,t0s);
                long rem1 = t6.getTime() - now.getTime();
                if (rem1 < 0){
                    calendar.setTime(t6);   // assigns calendar to given date
                    calendar.add(Calendar.SECOND, 24*3600);
                    t6 = calendar.getTime();
                    rem1 = t6.getTime() - now.getTime();
                }

                rem = Math.round((rem1) / 1000);
                resHours = (int) rem / 3600;
                resMinutes = (int) (rem % 3600) / 60;
                resSeconds = (int) rem % 60;
            }
        }
        else {
            rem = Math.round((t1.getTime() - now.getTime())/1000);
            resHours = (int) rem/3600;
            resMinutes = (int)(rem % 3600)/60;
            resSeconds = (int)rem % 60;
        }

        // Whole seconds: 3905 gives 01:05:05 in FormatHMS and 05:05 in FormatMS.
        if (rem == 0) nextPayStepReached = true;
        switch (format) {
            case FormatHMS:
                timeString = String.format(kFormatHMSString, resHours, resMinutes, resSeconds);
                break;
            case FormatMS:
                timeString = String.format(kFormatMSString, resMinutes, resSeconds);
                break;
            default:
                timeString = "";
        }
        return timeString;
    }

    /**
     * Counts down the 30 minutes after payment_time as unpadded minutes:seconds, floored at 0:
     * paid 12m 30s ago gives 17:30, and 29m 55s ago gives 0:5. A payment time in the future gives
     * 0:0. Any 0:0 result sets nextPayStepReached; a parse failure returns the empty string and
     * leaves the flag false.
     */
    public String getLefTimeToExit() {
        String leftTime = "";
        nextPayStepReached = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date paymentDate = sdf.parse(payment_time);
            Date currentdate = new Date(System.currentTimeMillis());

            // payment already made: time left within the 30 minutes exit window
            if(paymentDate.getTime() <= currentdate.getTime()) {
                long timemillis;

                timemillis = currentdate.getTime() - paymentDate.getTime();

                timemillis = Math.max((1000 * 60 * 30) - timemillis, 0);

                long second = (timemillis / 1000) % 60;
                long minute = (timemillis / (1000 * 60)) % 60;
                long hour = (timemillis / (1000 * 60 * 60)) % 24;

                int day = (int) timemillis / (24 * 60 * 60 * 1000);
                leftTime = minute + ":" + second;
            } else {
                leftTime = "0:0";
            }

        }catch (Exception ex) {
            Log.d(getClass().getSimpleName(), "Exception",ex);
        }

        if(leftTime.equals("0:0")){
            nextPayStepReached = true;
            leftTime = "0:0";
        }
        return leftTime;
    }

    /**
     * True once now is later than payment_time plus 30 minutes; payment_time must be non-null and
     * match yyyy-MM-dd HH:mm:ss.
     */
    public boolean isPenaltyTime() {
        boolean isPenalty = false;
        long timemillis = 0;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date paymentDate = null;
        try {
           paymentDate = sdf.parse(payment_time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date currentdate = new Date(System.currentTimeMillis());

        // payment time + 30 min
        timemillis =  (paymentDate.getTime() + (1000 * 60 * 30));

        if (timemillis < currentdate.getTime())
            isPenalty = true;

        return isPenalty;
    }

    /*--- other utility methods ---*/

    public int getTarrife() {
        Date now = new Date();
        Date t0;
        if (getEnterDate() != null)
            t0 = getEnterDate();
        else
            t0 = new Date();
        int tPassed = (int) ((now.getTime() - t0.getTime()) / 60000);

        return tPassed / 60 + 1;
    }

    /**
     * Time left until the end of the current started hour, as unpadded minutes:seconds: entry
     * 09:20:00 and now 10:05:30 give getTarrife 1, an end of 10:20:00 and 14:30. Needs a non-empty
     * enter_time, since getEnterDate returns null otherwise.
     */
    public String nextPayTime() {
        String timeString;
        if(Parking == null) {
            Log.e(TAG, "ILLEGAL STATE: parking");
            timeString = "00:00";
        }
        else {

            Date now = new Date();
            Calendar calendar = GregorianCalendar.getInstance(); // creates a new calendar instance
            Date td = getEnterDate();
            calendar.setTime(td);   // assigns calendar to given date
            calendar.add(Calendar.SECOND, getTarrife() * 60 * 60);
            long timeLeftLong = (calendar.getTimeInMillis() - now.getTime());
            long resSeconds = (timeLeftLong / 1000) % 60;
            long resMinutes = (timeLeftLong / (1000 * 60)) % 60;
            timeString = Long.toString(resMinutes) + ":" + Long.toString(resSeconds);
        }

        return timeString;
    }

    /**
     * Duration from enter_time to payment_time as Dgg Hh Mm Ss; a payment not after entry gives
     * 00gg 00h 00m 00s. When timemillis stays 0, in that case or on a parse failure,
     * nextPayStepReached is set.
     */
    public String getTimeOfParking() {
        String leftTime = "";
        long timemillis = 0;
        try {


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date paymentDate = sdf.parse(payment_time);
            Date enterDate = sdf.parse(enter_time);

            // payment made after the entry
            if(paymentDate.getTime() > enterDate.getTime()) {

                timemillis = paymentDate.getTime() - enterDate.getTime();

                long second = (timemillis / 1000) % 60;
                long minute = (timemillis / (1000 * 60)) % 60;
                long hour = (timemillis / (1000 * 60 * 60)) % 24;

                int day = (int) (timemillis / (24 * 60 * 60 * 1000));
                leftTime = day + "gg "+hour + "h " + minute + "m " + second+ "s";
            } else {
                leftTime = "00gg 00h 00m 00s";
            }

        }catch (Exception ex) {
            Log.d(getClass().getSimpleName(), "Exception",ex);
        }
        if(timemillis == 0){
            nextPayStepReached = true;
        }
        return leftTime;
    }
}
