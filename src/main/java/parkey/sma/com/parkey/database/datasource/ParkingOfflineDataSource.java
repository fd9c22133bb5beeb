/*
 * Stores parking records in the local SQLite table parking_offline and reads them back as
 * ParkingOfflineDataModel objects. Each instance owns a DatabaseHelper. open() has to run before
 * any insert, delete or query, because they all use the database handle it sets, and close()
 * closes the helper. Rows are built from a ParkingDatamodel and keep only the Bluetooth code of
 * its first entry and first exit peripheral. Reads take fields by cursor position from SELECT *,
 * so the table's column order must match the columns array.
 */
package parkey.sma.com.parkey.database.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import parkey.sma.com.parkey.database.DatabaseHelper;
import parkey.sma.com.parkey.database.datamodels.ParkingOfflineDataModel;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;

public class ParkingOfflineDataSource {

    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;
    /**
     * Column names in table order. Index 0, the row id, is never written here, and the readers use
     * positions 1 to 7 for the same fields.
     */
    private String[] columns = {
            "id",
            "parking_id",
            "address",
            "enter_bt_code",
            "exit_bt_code",
            "name",
            "open_time",
            "phone"};

    public ParkingOfflineDataSource(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Keeps the writable handle from the helper; every method below dereferences it.
     */
    public void open() throws SQLException {
        database = databaseHelper.getWritableDatabase();
    }

    public void close() {
        databaseHelper.close();
    }

    public void createParkingOffline(ParkingDatamodel parking) {
        ContentValues values = new ContentValues();

        values.put(columns[1], parking.getId());
        values.put(columns[2], parking.getAddress());
        // Only the first peripheral of each list is stored, and an empty entry or exit list makes
        // get(0) throw IndexOutOfBoundsException.
        values.put(columns[3], parking.getEntryPeripheral().get(0).getBtcode());
        values.put(columns[4], parking.getExitPeripheral().get(0).getBtcode());
        values.put(columns[5], parking.getName());
        values.put(columns[6], parking.getTimeString());
        values.put(columns[7], parking.getPhone());

        database.insert("parking_offline", null, values);
    }

    public void deleteAllParkings() {
        // A null where clause removes every row in the table.
        database.delete("parking_offline", null, null);
    }

    public List<ParkingOfflineDataModel> getAllParkings() {

        List<ParkingOfflineDataModel> list = new ArrayList<ParkingOfflineDataModel>();

        String selectQuery = "SELECT * FROM parking_offline";

        Cursor cursor = database.rawQuery(selectQuery, null);

        // moveToFirst returns false on an empty table, so the caller gets an empty list, not null.
        if (cursor.moveToFirst()) {
            do {
                ParkingOfflineDataModel parkingOfflineDataModel = new ParkingOfflineDataModel();
                // parking_id is read as text and parsed, so a NULL in that column makes parseInt
                // throw NumberFormatException.
                parkingOfflineDataModel.setParking_id(Integer.parseInt(cursor.getString(1)));
                parkingOfflineDataModel.setAddress(cursor.getString(2));
                parkingOfflineDataModel.setEnter_bt_code(cursor.getString(3));
                parkingOfflineDataModel.setExit_bt_code(cursor.getString(4));
                parkingOfflineDataModel.setName(cursor.getString(5));
                parkingOfflineDataModel.setOpen_time(cursor.getString(6));
                parkingOfflineDataModel.setPhone(cursor.getString(7));

                list.add(parkingOfflineDataModel);
            } while (cursor.moveToNext());
        }
        return list;
    }

    public ParkingOfflineDataModel getParkingWithId(int id){
        ParkingOfflineDataModel parkingOfflineDataModel = new ParkingOfflineDataModel();

        // Matches on parking_id rather than the row id. For example, id 7 gives "... WHERE
        // parking_id = 7".
        String selectQuery = "SELECT * FROM parking_offline WHERE " +
                columns[1] + " = " + id;

        Cursor cursor = database.rawQuery(selectQuery, null);
        // When no row matches, the blank model created above is returned with default fields
        // instead of null. Only the first matching row is read.
        if (cursor != null && cursor.moveToFirst()) {
            parkingOfflineDataModel.setParking_id(Integer.parseInt(cursor.getString(1)));
            parkingOfflineDataModel.setAddress(cursor.getString(2));
            parkingOfflineDataModel.setEnter_bt_code(cursor.getString(3));
            parkingOfflineDataModel.setExit_bt_code(cursor.getString(4));
            parkingOfflineDataModel.setName(cursor.getString(5));
            parkingOfflineDataModel.setOpen_time(cursor.getString(6));
            parkingOfflineDataModel.setPhone(cursor.getString(7));
        }

        return parkingOfflineDataModel;
    }
}
