/*
 * Holds reservation data offline in the table reservation_offline, written and read as
 * ReservationOfflineDataModel. open() must set the database handle before anything else. Rows can
 * then be inserted, rewritten by parking id through updateReservationOffline, or wiped with
 * deleteAllReservations. getReservationOffline reads back only the first row in the table.
 */
package parkey.sma.com.parkey.database.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import parkey.sma.com.parkey.database.DatabaseHelper;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;

public class ReservationOfflineDataSource {
    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;
    /**
     * Positions 1 to 7 are what the reader takes from the SELECT * cursor, so the table must keep
     * this order.
     */
    private String[] columns = {
            "id",
            "reservation_id",
            "parking_id",
            "reservation_status",
            "enter_time",
            "exit_time",
            "payment_time",
            "total_value"};

    public ReservationOfflineDataSource(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = databaseHelper.getWritableDatabase();
    }

    public void close() {
        databaseHelper.close();
    }

    /**
     * Copies every model field except the row id, which is left for the table to assign.
     */
    public void createReservationOffline(ReservationOfflineDataModel reservation) {
        ContentValues values = new ContentValues();

        values.put(columns[1], reservation.getReservation_id());
        values.put(columns[2], reservation.getParking_id());
        values.put(columns[3], reservation.getReservation_status());
        values.put(columns[4], reservation.getEnter_time());
        values.put(columns[5], reservation.getExit_time());
        values.put(columns[6], reservation.getPayment_time());
        values.put(columns[7], reservation.getTotal_value());


        database.insert("reservation_offline", null, values);
    }

    public void deleteAllReservations() {

        // With no where clause, every reservation row is removed.
        database.delete("reservation_offline", null, null);
    }

    /**
     * Overwrites all seven columns of every row whose parking_id equals the model's parking id and
     * returns how many rows changed. A result of 0 means no row had that parking id, and nothing
     * is inserted.
     */
    public int updateReservationOffline(ReservationOfflineDataModel reservation) {
        ContentValues values = new ContentValues();

        values.put(columns[1], reservation.getReservation_id());
        values.put(columns[2], reservation.getParking_id());
        values.put(columns[3], reservation.getReservation_status());
        values.put(columns[4], reservation.getEnter_time());
        values.put(columns[5], reservation.getExit_time());
        values.put(columns[6], reservation.getPayment_time());
        values.put(columns[7], reservation.getTotal_value());

        // The parking id is bound as a string argument. For example, parking 12 becomes "12" in
        // place of the ?.
        return database.update("reservation_offline", values, columns[2] +
                        " = ?",
                new String[]{String.valueOf(reservation.getParking_id())});
    }

    public ReservationOfflineDataModel getReservationOffline() {

        ReservationOfflineDataModel reservationOfflineDataModel = null;

        String selectQuery = "SELECT * FROM reservation_offline";

        Cursor cursor = database.rawQuery(selectQuery, null);
        // An empty table leaves the result null; otherwise a new model is filled from the first
        // row only, whatever other rows exist.
        if (cursor == null || cursor.moveToFirst()) {
            reservationOfflineDataModel = new ReservationOfflineDataModel();
            if (cursor.moveToFirst()) {
                // The reservation id, parking id and status are read as text and parsed, so a NULL
                // in any of them throws NumberFormatException.
                reservationOfflineDataModel.setReservation_id(Integer.parseInt(cursor.getString(1)));
                reservationOfflineDataModel.setParking_id(Integer.parseInt(cursor.getString(2)));
                reservationOfflineDataModel.setReservation_status(Integer.parseInt(cursor.getString(3)));
                // The times and the total value stay as the strings stored.
                reservationOfflineDataModel.setEnter_time(cursor.getString(4));
                reservationOfflineDataModel.setExit_time(cursor.getString(5));
                reservationOfflineDataModel.setPayment_time(cursor.getString(6));
                reservationOfflineDataModel.setTotal_value(cursor.getString(7));
            }
        }
        return reservationOfflineDataModel;
    }
}
