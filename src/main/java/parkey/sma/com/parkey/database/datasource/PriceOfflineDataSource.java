/*
 * Keeps per-parking price rows in the local table price_offline, each holding an hour, a value and
 * the parking it belongs to. Once open() has set the database handle, createPriceOffline writes
 * one Price and deleteAllPrices clears the table. The two readers turn cursor rows into
 * PricesOfflineDataModel objects, either every row or only the rows of one parking.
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
import parkey.sma.com.parkey.database.datamodels.PricesOfflineDataModel;
import parkey.sma.com.parkey.datamodel.Price;

public class PriceOfflineDataSource {
    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;
    /**
     * Position matters: the readers take hour, value and parking from cursor columns 1, 2 and 3 of
     * SELECT *.
     */
    private String[] columns = {
            "id",
            "hour",
            "value",
            "parking"};

    public PriceOfflineDataSource(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = databaseHelper.getWritableDatabase();
    }

    public void close() {
        databaseHelper.close();
    }

    public void createPriceOffline(Price price) {
        ContentValues values = new ContentValues();

        // The hour column is filled from the price type id, so what the readers return as hour is
        // that id.
        values.put(columns[1], price.getPriceTypeId());
        values.put(columns[2], price.getValue());
        values.put(columns[3], price.getParking());


        database.insert("price_offline", null, values);
    }

    public void deleteAllPrices() {
        // Passing null for the where clause deletes every price row.
        database.delete("price_offline", null, null);
    }

    public List<PricesOfflineDataModel> getAllPrices() {

        List<PricesOfflineDataModel> list = new ArrayList<PricesOfflineDataModel>();

        String selectQuery = "SELECT * FROM price_offline";

        Cursor cursor = database.rawQuery(selectQuery, null);

        // An empty table leaves the loop unentered and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                PricesOfflineDataModel pricesOfflineDataModel = new PricesOfflineDataModel();
                // hour is read directly as an int, while parking is read as text and parsed, so a
                // NULL parking makes parseInt throw.
                pricesOfflineDataModel.setHour(cursor.getInt(1));
                pricesOfflineDataModel.setValue(cursor.getString(2));
                pricesOfflineDataModel.setParking_id(Integer.parseInt(cursor.getString(3)));

                list.add(pricesOfflineDataModel);
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * id is compared with the parking column, so it is a parking id. A parking with no prices
     * yields an empty list.
     */
    public List<PricesOfflineDataModel> getPricesWithId(int id) {
        List<PricesOfflineDataModel> list = new ArrayList<PricesOfflineDataModel>();

        String selectQuery = "SELECT * FROM price_offline WHERE " +
                columns[3] + " = " + id;

        Cursor cursor = database.rawQuery(selectQuery, null);
        // This positions the cursor on the first row, and the check below moves to the first row
        // again, so the loop still starts at row one.
        if (cursor != null)
            cursor.moveToFirst();

        if (cursor.moveToFirst()) {
            do {
                PricesOfflineDataModel pricesOfflineDataModel = new PricesOfflineDataModel();
                pricesOfflineDataModel.setHour(cursor.getInt(1));
                pricesOfflineDataModel.setValue(cursor.getString(2));
                pricesOfflineDataModel.setParking_id(Integer.parseInt(cursor.getString(3)));

                list.add(pricesOfflineDataModel);
            } while (cursor.moveToNext());
        }

        return list;
    }

}
