/*
 * Exercises the SQLite-backed offline data sources directly on the application context: a stored
 * user with its allowed flag, a reservation moving through status values, the read of a parking
 * that was never cached, and prices grouped by parking. Each test calls open on its source before
 * reading or writing. Status values and ids go in as the model constructors and setters take them
 * and are read back through the same source.
 */
package parkey.sma.com.parkey.database;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import parkey.sma.com.parkey.database.datamodels.ParkingOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.PricesOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.UserOfflineDataModel;
import parkey.sma.com.parkey.database.datasource.ParkingOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.PriceOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.database.datasource.UserOfflineDataSource;
import parkey.sma.com.parkey.datamodel.Price;
import parkey.sma.com.parkey.datamodel.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SQLite tables that DatabaseHelper makes, through the app's own data sources.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTablesTest {

    @Test
    public void storedUserKeepsItsOfflinePermission() throws Exception {
        UserOfflineDataSource users = new UserOfflineDataSource(RuntimeEnvironment.getApplication());
        users.open();
        // The table starts empty, so the read gives null rather than a blank model.
        assertNull(users.getUserOffline());

        User user = new User();
        user.setId("7");
        user.setUsername("mario@example.it");
        user.setPassword("segreta");
        // The second argument sets the allowed flag: 0 reads back false here, 1 reads back true
        // after updateUser.
        users.createUserOffline(user, 0);
        UserOfflineDataModel stored = users.getUserOffline();
        // The string id "7" comes back as the number 7.
        assertEquals(7, stored.getUser_id());
        assertFalse(stored.getAllowed());
        assertEquals("segreta", stored.getPassword());

        users.updateUser(user, 1);
        assertTrue(users.getUserOffline().getAllowed());
        users.deleteAllUser();
        // Once every row is deleted, the read gives null again.
        assertNull(users.getUserOffline());
    }

    @Test
    public void reservationMovesThroughItsStatuses() throws Exception {
        ReservationOfflineDataSource reservations = new ReservationOfflineDataSource(RuntimeEnvironment.getApplication());
        reservations.open();
        // The reservation is created with parking 3 and status 2; the other fields are filled in
        // later through setters.
        reservations.createReservationOffline(new ReservationOfflineDataModel(3, 0, "2026-12-17 09:00:00", 2, null, null, null));

        reservations.open();
        ReservationOfflineDataModel reservation = reservations.getReservationOffline();
        assertEquals(2, reservation.getReservation_status());
        reservation.setReservation_status(3);
        reservation.setPayment_time("2026-12-17 10:00:00");
        reservation.setTotal_value("2.5");
        // The update returns how many rows it changed: exactly one.
        assertEquals(1, reservations.updateReservationOffline(reservation));

        ReservationOfflineDataModel paid = reservations.getReservationOffline();
        // Status and total are written back while the parking id is left as it was.
        assertEquals(3, paid.getReservation_status());
        assertEquals(3, paid.getParking_id());
        assertEquals("2.5", paid.getTotal_value());

        reservations.deleteAllReservations();
        reservations.open();
        // After deleteAllReservations the read gives null.
        assertNull(reservations.getReservationOffline());
    }

    @Test
    public void reservationSourceStaysOpenAfterWriting() throws Exception {
        ReservationOfflineDataSource reservations = new ReservationOfflineDataSource(RuntimeEnvironment.getApplication());
        reservations.open();
        reservations.createReservationOffline(new ReservationOfflineDataModel(3, 0, "2026-12-17 09:00:00", 2, null, null, null));
        assertEquals(3, reservations.getReservationOffline().getParking_id());
        reservations.deleteAllReservations();
        assertNull(reservations.getReservationOffline());
        reservations.close();
    }

    @Test
    public void parkingNotCachedReadsEmpty() throws Exception {
        ParkingOfflineDataSource parkings = new ParkingOfflineDataSource(RuntimeEnvironment.getApplication());
        parkings.open();
        // An id with no row gives a model with default fields, not null: id 0 and no name.
        ParkingOfflineDataModel parking = parkings.getParkingWithId(5);
        assertEquals(0, parking.getParking_id());
        assertNull(parking.getName());
    }

    @Test
    public void pricesAreKeptPerParking() throws Exception {
        PriceOfflineDataSource prices = new PriceOfflineDataSource(RuntimeEnvironment.getApplication());
        prices.open();
        Gson gson = new Gson();
        // Gson's lenient parsing accepts unquoted names. parking_id is a string here, and
        // price_type_id is read back through getHour.
        prices.createPriceOffline(gson.fromJson("{price_type_id:1,value:1.5,parking_id:'3'}", Price.class));
        prices.createPriceOffline(gson.fromJson("{price_type_id:25,value:12,parking_id:'3'}", Price.class));
        prices.createPriceOffline(gson.fromJson("{price_type_id:1,value:2,parking_id:'4'}", Price.class));

        // Only parking 3's two rows come back, in the order they were inserted.
        List<PricesOfflineDataModel> parking3 = prices.getPricesWithId(3);
        assertEquals(2, parking3.size());
        assertEquals(1, parking3.get(0).getHour());
        // The value is read back as text and parses to 1.5.
        assertEquals(1.5f, Float.parseFloat(parking3.get(0).getValue()), 0);
        assertEquals(25, parking3.get(1).getHour());
        assertEquals(3, prices.getAllPrices().size());
        // a price without a type reads as hour 0
        prices.createPriceOffline(gson.fromJson("{value:1,parking_id:'4'}", Price.class));
        // Parking 4 now has two rows; the typeless one was added second.
        assertEquals(0, prices.getPricesWithId(4).get(1).getHour());
    }
}
