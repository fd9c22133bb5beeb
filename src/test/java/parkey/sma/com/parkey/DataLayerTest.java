/*
 * Checks static helpers in DateUtils and CommonUtilities: server timestamps parsed and
 * reformatted, email checks, plate, card and distance formatting, and the route distance between
 * two coordinates. No app state is touched.
 */
package parkey.sma.com.parkey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The date and text rules that the data models and screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void serverTimestampsParseAndFormat() {
        // The server form is "yyyy-MM-dd HH:mm:ss" in the default time zone, compared with a
        // calendar built in that same zone.
        Date date = DateUtils.dateStringToDate("2026-12-17 09:05:30");
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 9, 5, 30).getTime(), date);
        assertEquals("9:05", DateUtils.dateToString(date, "H:mm"));
        assertEquals("2026-12-17", DateUtils.dateStringToDateStringFormatted("2026-12-17 09:05:30", "yyyy-MM-dd"));
        // Other layouts, null and the empty string give null rather than throwing.
        assertNull(DateUtils.dateStringToDate("17/12/2026"));
        assertNull(DateUtils.dateStringToDate(null));
        assertNull(DateUtils.dateStringToDateStringFormatted("", "H:mm"));
        // months count from 0, as Calendar's do
        assertEquals(date, DateUtils.getDate(2026, 11, 17, 9, 5, 30));
    }

    @Test
    public void emailCheck() {
        assertTrue(CommonUtilities.validateEmail("mario.rossi@example.it"));
        // Surrounding spaces are accepted.
        assertTrue(CommonUtilities.validateEmail(" mario+parkey@mail.example.com "));
        assertFalse(CommonUtilities.validateEmail(""));
        assertFalse(CommonUtilities.validateEmail(null));
        assertFalse(CommonUtilities.validateEmail("mario.rossi"));
        // Rejected: a domain without a dot, and a space inside the local part.
        assertFalse(CommonUtilities.validateEmail("mario@rossi"));
        assertFalse(CommonUtilities.validateEmail("mario rossi@example.it"));
    }

    @Test
    public void textFormats() {
        // Trims, then upper-cases. Null gives an empty string, not null.
        assertEquals("AB123CD", CommonUtilities.formatAndCaptilaseString(" ab123cd "));
        assertEquals("", CommonUtilities.formatAndCaptilaseString(null));
        // Only the last four digits stay; the rest shows as three masked groups of four.
        assertEquals("**** **** **** 0026", CommonUtilities.formatCardNumber("4775718800000026"));
        // Under 1000 the metres are truncated (850.7 gives 850). From 1000 on it shows kilometres
        // with one decimal and a comma separator: 1234 gives "1,2 km".
        assertEquals("850 m", CommonUtilities.formatDist(850.7f));
        assertEquals("1,2 km", CommonUtilities.formatDist(1234));
    }

    @Test
    public void routeDistanceInMeters() {
        // Duomo to Castello Sforzesco, Milan: about 1 km
        double meters = CommonUtilities.calculateRouteDistance(45.4642, 9.1900, 45.4705, 9.1795);
        // A tolerance of 100 accepts 1000 to 1200 metres.
        assertEquals(1100, meters, 100);
        // Identical points give zero.
        assertEquals(0, CommonUtilities.calculateRouteDistance(45.4642, 9.19, 45.4642, 9.19), 0.01);
    }
}
