package parkey.sma.com.parkey.reserve;

import android.graphics.Color;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import parkey.sma.com.parkey.datamodel.ReservationDatamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The time and fee arithmetic of ReservationDatamodel that the reservation and parking screens show. */
@RunWith(RobolectricTestRunner.class)
public class ReservationRulesTest {

    static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /** A reservation as the server sends it; the times are offsets from now. */
    static ReservationDatamodel reservation(String field, long offset, String more) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset));
        return new Gson().fromJson("{\"" + field + "\":\"" + time + "\"" + more + "}", ReservationDatamodel.class);
    }

    /** Parcheggio Duomo's prices: hour n 3 EUR each up to 27, then 30; a day 30, a week 150. */
    static final String DUOMO;

    static {
        StringBuilder prices = new StringBuilder();
        for (int type = 1; type <= 26; type++)
            prices.append(type == 1 ? "" : ",").append("{\"price_type_id\":").append(type)
                    .append(",\"value\":").append(type <= 9 ? 3 * type : type == 26 ? 150 : 30).append("}");
        DUOMO = ",\"Parking\":{\"Price\":[" + prices + "]},\"Requested\":[{\"value\":1.5},{\"value\":2}]";
    }

    static String countdown(long offset) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        ReservationDatamodel r = reservation("reservation_time", offset, "");
        String text = r.getLefTimeToReservation(view);
        return text + (view.getCurrentTextColor() == Color.RED ? " red" : "") + (r.penaltyAfterTime ? " penalty" : "");
    }

    static void assertMatches(String expected, String actual) {
        assertTrue(actual, actual.matches(expected));
    }

    @Test
    public void countdownRunsToTheReservationThenThroughHalfAnHourOfGrace() {
        assertMatches("0gg 2h 5m (29|30)s", countdown(2 * HOUR + 5 * MINUTE + 30 * SECOND));
        assertMatches("1gg 3h 0m (29|30)s", countdown(DAY + 3 * HOUR + 30 * SECOND));
        assertMatches("30gg 0h 0m (29|30)s", countdown(30 * DAY + 30 * SECOND));
        // late: the grace left, in red
        assertMatches("0gg 0h 17m (29|30)s red", countdown(-12 * MINUTE - 30 * SECOND));
        assertEquals("0gg 0h 0m 0s red penalty", countdown(-31 * MINUTE));

        // the entry is open from 80 minutes before to 80 minutes after the reservation time
        assertTrue(reservation("reservation_time", 79 * MINUTE, "").isTimeForParking());
        assertFalse(reservation("reservation_time", 81 * MINUTE, "").isTimeForParking());
        assertTrue(reservation("reservation_time", -79 * MINUTE, "").isTimeForParking());
        assertFalse(reservation("reservation_time", -81 * MINUTE, "").isTimeForParking());

        // after paying, 30 minutes to leave
        ReservationDatamodel paid = reservation("payment_time", -12 * MINUTE - 30 * SECOND, "");
        assertMatches("17:(29|30)", paid.getLefTimeToExit());
        assertFalse(paid.isPenaltyTime());
        ReservationDatamodel late = reservation("payment_time", -31 * MINUTE, "");
        assertTrue(late.isPenaltyTime());
        assertEquals("0:0", late.getLefTimeToExit());
        assertTrue(late.nextPayStepReached);
        // started hours since the entry
        assertEquals(1, reservation("enter_time", -59 * MINUTE, "").getTarrife());
        assertEquals(2, reservation("enter_time", -61 * MINUTE, "").getTarrife());
        // the next paid hour after 1 h 20 min parked
        assertMatches("(39:59|40:0)", reservation("enter_time", -80 * MINUTE, DUOMO).nextPayTime());
        assertEquals("30gg 1h 30 m", reservation("enter_time", -(30 * DAY + HOUR + 30 * MINUTE), "").getParkingTime());
        assertEquals("30gg 1h 30m 0s", new Gson().fromJson("{\"enter_time\":\"2026-11-10 09:00:00\",\"payment_time\":\"2026-12-10 10:30:00\"}", ReservationDatamodel.class).getTimeOfParking());
    }

    @Test
    public void editableUntil80MinutesBeforeANoonReservation() {
        // a zone where it is now 8 in the morning: a reservation at 12:30 today is 4 h 30 away
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone((int) (8 * HOUR - System.currentTimeMillis() % DAY), "8am"));
        try {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String noon = "{\"reservation_time\":\"" + today + " 12:30:00\",\"modifications\":\"";
            assertTrue(new Gson().fromJson(noon + "1\"}", ReservationDatamodel.class).isEditable());
            assertFalse(new Gson().fromJson(noon + "3\"}", ReservationDatamodel.class).isEditable());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    static float fee(long parked) {
        return reservation("enter_time", -parked, DUOMO).getParkingAmountGained();
    }

    @Test
    public void feeChargesStartedHoursDaysAndWeeksAndServicesUntilPaid() {
        assertEquals(3, fee(20 * MINUTE), 0);                                  // first hour
        assertEquals(6, fee(HOUR + 30 * MINUTE), 0);                           // second hour started
        assertEquals(18, fee(5 * HOUR + 10 * MINUTE), 0);                      // sixth hour started
        assertEquals(30 + 9, fee(DAY + 2 * HOUR + 30 * MINUTE), 0);            // a day and a third hour
        assertEquals(150 + 2 * 30 + 6, fee(9 * DAY + HOUR + 30 * MINUTE), 0);  // a week, two days, a second hour
        assertEquals(0, reservation("enter_time", -HOUR, "").getParkingAmountGained(), 0); // no prices
        assertEquals(4 * 150 + 2 * 30 + 6, fee(30 * DAY + HOUR + 30 * MINUTE), 0); // past 2^31 ms
        // a day price with cents is charged in full; hours need no day or week price
        assertEquals(30.5 + 9, reservation("enter_time", -(DAY + 2 * HOUR + 30 * MINUTE), DUOMO.replace("\"value\":30}", "\"value\":30.5}")).getParkingAmountGained(), 0.001);
        assertEquals(6, reservation("enter_time", -(HOUR + 30 * MINUTE), ",\"Parking\":{\"Price\":[{\"price_type_id\":1,\"value\":3},{\"price_type_id\":2,\"value\":6}]}").getParkingAmountGained(), 0);

        // services (3.5) count until something is paid
        ReservationDatamodel unpaid = reservation("enter_time", -(HOUR + 30 * MINUTE), DUOMO);
        assertEquals(9.5, unpaid.getTotalAmount(), 0.001);
        assertEquals(9.5, unpaid.getAmountToPay(), 0.001);
        ReservationDatamodel paid = reservation("enter_time", -(HOUR + 30 * MINUTE), DUOMO + ",\"value\":6,\"payment_time\":\"2020-01-01 10:00:00\"");
        assertEquals(6, paid.getTotalAmount(), 0.001);
        assertEquals(0, paid.getAmountToPay(), 0.001);
        assertFalse(paid.isPaymentExpired());
        // an hour more since: the fee has grown past what was paid
        ReservationDatamodel later = reservation("enter_time", -(2 * HOUR + 30 * MINUTE), DUOMO + ",\"value\":6,\"payment_time\":\"2020-01-01 10:00:00\"");
        assertTrue(later.isPaymentExpired());
        assertEquals(3, later.getAmountToPay(), 0.001);
    }
}
