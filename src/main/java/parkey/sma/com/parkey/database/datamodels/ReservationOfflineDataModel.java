package parkey.sma.com.parkey.database.datamodels;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import parkey.sma.com.parkey.utils.DateUtils;

/**
 * One cached row of reservation_offline, plus countdown, duration and cost calculations that parse
 * its time strings on every call.
 */
public class ReservationOfflineDataModel implements Serializable {
    /**
     * FormatHMS gives "HH:MM:SS". FormatMS gives "MM:SS" and drops the hours, so 3900 s shows as
     * "05:00".
     */
    public enum FormatHM {
        FormatHMS, FormatMS
    }

    private static final String kFormatMSString = "%02d:%02d";
    private static final String kFormatHMSString = "%02d:%02d:%02d";

    private int parking_id;
    private int reservation_id;
    private String enter_time;
    private int reservation_status;
    private String exit_time;
    private String payment_time;
    private String total_value;

    /**
     * Set as a side effect by nextPayStepTimeString, getTimeOfParking and getLefTimeToExit.
     * getTimeOfParking only ever sets it true and never clears it.
     */
    public boolean nextPayStepReached;

    public ReservationOfflineDataModel() {

    }
    public ReservationOfflineDataModel(int parking_id, int reservation_id, String enter_time, int reservation_status, String exit_time, String payment_time, String total_value) {
        this.parking_id = parking_id;
        this.reservation_id = reservation_id;
        this.enter_time = enter_time;
        this.reservation_status = reservation_status;
        this.exit_time = exit_time;
        this.payment_time = payment_time;
        this.total_value = total_value;
    }

    public String getTotal_value() {
        return total_value;
    }

    public void setTotal_value(String total_value) {
        this.total_value = total_value;
    }

    public String getPayment_time() {
        return payment_time;
    }

    public void setPayment_time(String payment_time) {
        this.payment_time = payment_time;
    }



    public int getParking_id() {
        return parking_id;
    }

    public void setParking_id(int parking_id) {
        this.parking_id = parking_id;
    }

    public int getReservation_id() {
        return reservation_id;
    }

    public void setReservation_id(int reservation_id) {
        this.reservation_id = reservation_id;
    }

    public int getReservation_status() {
        return reservation_status;
    }

    public void setReservation_status(int reservation_status) {
        this.reservation_status = reservation_status;
    }

    public String getEnter_time() {
        return enter_time;
    }

    public void setEnter_time(String enter_time) {
        this.enter_time = enter_time;
    }

    public String getExit_time() {
        return exit_time;
    }

    public void setExit_time(String exit_time) {
        this.exit_time = exit_time;
    }





    public Date getEnterDate() {
        return getEnter_time() != null && getEnter_time().length() != 0 ? DateUtils.dateStringToDate(getEnter_time()) : null;
    }

    /**
     * @param timeToCounter Time to counter lasts for [timeToCounter] seconds more from the next payment step.
     * @return The time left to the next pay step, formatted as requested.
     */
    public String nextPayStepTimeString(FormatHM format, int timeToCounter, List<PricesOfflineDataModel> prices) {
        nextPayStepReached = false;

        // parking_id 0 means no parking is attached. The zero string is returned with
        // nextPayStepReached left false.
        if (parking_id == 0) {
            // We can't infer his reservation, return something.
            Log.e("ERROR", "ILLEGAL STATE: parking");
            switch (format) {
                case FormatHMS:
                    return "00:00:00";
                case FormatMS:
                    return "00:00";
            }
        }

        Date now = new Date();
        Date t0;

        // Get real start time
        if (getEnterDate() != null) {
            t0 = getEnterDate();
        } else {
            // Without an enter time the countdown is measured from now.
            t0 = new Date();
        }

        Calendar calendar = GregorianCalendar.getInstance();

        // Get timenow components.
        Calendar nowcalendar = GregorianCalendar.getInstance();
        nowcalendar.setTime(now);

        int tny = nowcalendar.get(Calendar.YEAR);
        int tnM = nowcalendar.get(Calendar.MONTH);
        int tnd = nowcalendar.get(Calendar.DAY_OF_MONTH);
        int tnh = nowcalendar.get(Calendar.HOUR_OF_DAY);
        int tnm = nowcalendar.get(Calendar.MINUTE);
        int tns = nowcalendar.get(Calendar.SECOND);

        // Get time0 components.
        calendar.setTime(t0);

        int t0d = calendar.get(Calendar.DAY_OF_MONTH);
        int t0h = calendar.get(Calendar.HOUR_OF_DAY);
        int t0m = calendar.get(Calendar.MINUTE);
        int t0s = calendar.get(Calendar.SECOND);

        // This is today at the current hour, with the minute and second of entry. Entry 10:20:00
        // at now 14:35:10 gives 14:20:00.
        Date td = DateUtils.getDate(tny, tnM, tnd, tnh, t0m, t0s);

        // t1 refer to next pay step.
        Date t1;
        // If now's minute and second have passed the entry's, the step is timeToCounter seconds
        // after td. With 3600 that is 15:20:00, 44:50 away. At 14:10:00, td itself is the step,
        // 10:00 away.
        if (tnm > t0m || (tnm == t0m && tns > t0s)) {
            // Change hour range.
            calendar.setTime(td);
            calendar.add(Calendar.SECOND, timeToCounter);

            t1 = calendar.getTime();
        } else {
            // Hour range is setted.
            t1 = td;
        }

        // Price hour step
        int ptts = 0;

        // Find the hour step to apply at the end of his hour.
        if (prices != null && prices.size() > 0) {
            // Only the first zero-priced entry counts, so list order matters. A value that is not
            // a number throws NumberFormatException. Hour 4 free gives ptts 3, and hour 0 free
            // keeps ptts 0.
            for (PricesOfflineDataModel price : prices) {
                if (price.getValue() != null) {
                    if (0 == Float.parseFloat(price.getValue())) {
                        ptts = price.getHour();
                        // Step back to the hour before the first free one.
                        if (ptts > 0) {
                            ptts -= 1;
                        }
                        break;
                    }
                }
            }
        }

        // Now applies the costs
        // This costs applies every hour step(ptts) at the end of the hour.
        long seconds = 0;
        int h = 0, m = 0, s = 0;
        // With a free hour, charging stops ptts hours after entry. From then on the countdown
        // targets the next daily repeat of the entry time.
        if (ptts != 0) {
            // Check when the pay step begin.
            int ts = ptts * 3600;

            // Entry time of day placed on today's date. It steps back a day when the entry
            // day-of-month is earlier than today's.
            Date t2 = DateUtils.getDate(tny, tnM, tnd, t0h, t0m, t0s);

            // Check for day change hour.
            calendar.setTime(t2);
            int t2d = calendar.get(Calendar.DAY_OF_MONTH);
            if (t0d < t2d) {
                calendar.add(Calendar.SECOND, -86400);
            }

            calendar.add(Calendar.SECOND, ts);
            calendar.getTime();

            // Before the free period begins, the hourly countdown to t1 still applies.
            boolean earlier = nowcalendar.before(calendar);
            if (earlier) {
                seconds = Math.round((t1.getTime() - now.getTime()) / 1000L);
                h = (int) (seconds) / 3600;
                m = (int) (seconds % 3600) / 60;
                s = (int) (seconds) % 60;
            } else {
                Date t3 = DateUtils.getDate(tny, tnM, tnd, t0h, t0m, t0s);
                long t = t3.getTime() - now.getTime();
                // Today's entry time has already passed, so count down to the same time tomorrow.
                if (t < 0) {
                    calendar.setTime(t3);
                    calendar.add(Calendar.SECOND, 86400);

                    Date t4 = calendar.getTime();
                    t = t4.getTime() - now.getTime();
                }
                seconds = Math.round(t / 1000L);
                h = (int) (seconds) / 3600;
                m = (int) (seconds % 3600) / 60;
                s = (int) (seconds) % 60;
            }
        } else {
            seconds = Math.round((t1.getTime() - now.getTime()) / 1000L);
            h = (int) (seconds) / 3600;
            m = (int) (seconds % 3600) / 60;
            s = (int) (seconds) % 60;
        }

        // The division truncates, so this is true only when less than one second remains.
        if (seconds == 0) {
            nextPayStepReached = true;
        }

        String dateString = "";
        switch (format) {
            case FormatHMS:
                dateString = String.format(kFormatHMSString, h, m, s);
                break;
            case FormatMS:
                dateString = String.format(kFormatMSString, m, s);
                break;
        }

        return dateString;
    }


    /**
     * Elapsed time since entry as "Dgg Hh M m". 90,061,000 ms gives "1gg 1h 1 m". A null
     * enter_time gives "0gg 0h 0 m", and a parse failure returns "".
     */
    public String getParkingTime() {
        // This holds the result
        String timeOfParking = "";
        // Throws a parsing exception
        try {
            // Pass in the desired format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
            Date resultdate;

            if (enter_time != null) {
                // Parse to get your date
                resultdate = dateFormat.parse(enter_time);
            } else {
                resultdate = new Date();
            }
            // Current time
            Date now = new Date(System.currentTimeMillis());

            // Get the time difference between the two dates
            long diff = now.getTime() - resultdate.getTime();

            // Define computations for seconds, minutes, hours in milliseconds
            long sl = 1000,
                    ml = 60000,
                    hl = 3600000;

            // Divide, then take the remainder
            long divisor = 24;
            long resultSeconds = diff / sl % 60;
            long resultMinutes = diff / ml % 60;
            long resultHours = diff / hl % divisor;
            long resultDays = diff / (hl * divisor);

            timeOfParking = resultDays + "gg " + resultHours + "h " + resultMinutes + " m";

        } catch (Exception ex) {
            Log.d(getClass().getSimpleName(), "Exception", ex);
        }

        return timeOfParking;
    }

    public float getParkingAmountGained(List<PricesOfflineDataModel> priceModels) {


        float day_costo = 0;
        float week_costo = 0;
        float costo = 0;
        long diff = 0;
        // Prices are keyed by hour, and a later duplicate hour replaces an earlier one. Every
        // value must parse as a float.
        HashMap<Integer, Float> prices = new HashMap<Integer, Float>();

        for (PricesOfflineDataModel hourPrice : priceModels) {
            prices.put(hourPrice.getHour(), Float.parseFloat(hourPrice.getValue()));
        }

        // If enter_time fails to parse, diff stays 0 and only the hour-1 price below is charged.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
            Date resultDate = dateFormat.parse(enter_time);
            Date now = new Date();
            diff = now.getTime() - resultDate.getTime();
        } catch (Exception ex) {
            Log.d("ERROR", "Exception", ex);
        }

        // Define computations for seconds, minutes, hours in milliseconds
        long sl = 1000,
                ml = 60000,
                hl = 3600000;

        // Divide, then take the remainder
        long divisor = 24;
        long resultSeconds = diff / sl % 60;
        long resultMinutes = diff / ml % 60;
        long resultHours = diff / hl % divisor;
        long resultDays = diff / (hl * divisor);
        // Hour 25 holds the daily price, hour 26 the weekly price.
        Float costo_day = prices.get(25);
        Float costo_week = prices.get(26);

        // 8 days charges one weekly price plus one daily price.
        if (resultDays > 0 && resultDays < 7) {
            day_costo = costo_day * resultDays;
        } else if (resultDays >= 7) {
            week_costo = costo_week * (int) (resultDays / 7);
            day_costo = costo_day * (resultDays % 7);
        }
        // A started hour is charged as the next full hour. 2h 0m 0s uses prices[2], while 2h 0m 5s
        // uses prices[3].
        if (resultHours > 0 && resultHours < 24) {
            if (resultMinutes == 0) {
                costo = prices.get((int) resultHours);
            }
            if (resultMinutes > 0 || (resultMinutes == 0 && resultSeconds > 0)) {
                costo = prices.get((int) resultHours + 1);
            }
        }

        costo = week_costo + day_costo + costo;
        if (0 == costo && prices.size() > 0) {
            // Nothing charged yet.
            // At least we take the price of the first hour.
            costo += prices.get(1);
        }

        return costo;
    }

    /**
     * Duration from enter_time to payment_time as "Dgg Hh Mm Ss". If payment is not after entry, a
     * zero string is returned and diff stays 0, which sets nextPayStepReached.
     */
    public String getTimeOfParking() {
        // This holds the result
        String timeOfParking = "";
        long diff = 0;

        // Throws a parsing exception
        try {
            // Pass in the desired format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Parse to get your date
            Log.d("DATY", payment_time);
            Log.d("DATY", enter_time);
            Date paymentDate = dateFormat.parse(payment_time);
            // Parse the enter time
            Date enterDate = dateFormat.parse(enter_time);

            if (paymentDate.getTime() > enterDate.getTime()) {
                // Get the time difference between the two dates
                diff = paymentDate.getTime() - enterDate.getTime();

                // Define computations for seconds, minutes, hours in milliseconds
                long sl = 1000,
                        ml = 60000,
                        hl = 3600000;

                // Divide, then take the remainder
                long divisor = 24;
                long resultSeconds = diff / sl % 60;
                long resultMinutes = diff / ml % 60;
                long resultHours = diff / hl % divisor;
                long resultDays = diff / (hl * divisor);

                timeOfParking = resultDays + "gg " + resultHours + "h " + resultMinutes + "m " + resultSeconds + "s";
            } else {
                timeOfParking = "00gg 00h 00m 00s";

            }

        } catch (Exception ex) {
            Log.d(getClass().getSimpleName(), "Exception", ex);
        }

        if (diff == 0) {
            nextPayStepReached = true;
        }

        return timeOfParking;
    }

    /**
     * Returns true once more than 30 minutes have passed since payment_time. payment_time must
     * parse, because a parse failure leaves reservationDate null for the next step.
     */
    public boolean isPenaltyTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date paymentDate = null;
        try {
            paymentDate = dateFormat.parse(payment_time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date now = new Date(System.currentTimeMillis());
        // Penalty applies once 30 minutes have passed since payment.
        boolean result = false;
        long penalityTimeInMillis = paymentDate.getTime() + (30 * 60 * 1000);
        if (penalityTimeInMillis < now.getTime()) {
            result = true;
        }

        return result;
    }

    /**
     * Remaining part of the 30-minute window after payment, as unpadded "m:s". Paid 12m 5s ago
     * gives "17:55", and 3 s left gives "0:3".
     */
    public String getLefTimeToExit() {
        // This holds the result
        nextPayStepReached = false;
        String timeOfParking = "";

        // Throws a parsing exception
        try {
            // Pass in the desired format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Parse to get your date
            Date resultdate = dateFormat.parse(payment_time);
            // Current time
            Date now = new Date(System.currentTimeMillis());

            if (resultdate.getTime() <= now.getTime()) {
                // Get the time difference between the two dates
                long diff = now.getTime() - resultdate.getTime();

                long maxTimeInMin = 30;

                long maxTime = maxTimeInMin * 60 * 1000;
                // The remaining time is the window minus the elapsed time, and no less than 0.
                diff = Math.max(maxTime - diff, 0);

                // Define computations for seconds, minutes, hours in milliseconds
                long sl = 1000,
                        ml = 60000,
                        hl = 3600000;

                // Divide, then take the remainder
                long divisor = 24;
                long resultSeconds = diff / sl % 60;
                long resultMinutes = diff / ml % 60;
                long resultHours = diff / hl % divisor;
                long resultDays = diff / (hl * divisor);

                timeOfParking = resultMinutes + ":" + resultSeconds;
            } else {
                // A payment_time later than now also yields "0:0".
                timeOfParking = "0:0";
            }

        } catch (Exception ex) {
            Log.d(getClass().getSimpleName(), "Exception", ex);
        }

        // "0:0" means the window has ended and sets the flag. A parse failure returns "" with the
        // flag left false.
        if (timeOfParking.equals("0:0")) {
            nextPayStepReached = true;
            timeOfParking = "0:0";
        }
        return timeOfParking;
    }

    @Override
    public String toString() {
        return  getParking_id()+" "+getReservation_id()+" "+getReservation_status()+" "+getEnter_time()+" "+getExit_time()+" "+getPayment_time()+" "+getTotal_value();
    }
}
