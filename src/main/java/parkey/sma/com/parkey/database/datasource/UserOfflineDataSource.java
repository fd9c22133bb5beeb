/*
 * Keeps a user record offline in the table user_offline: the user id, an allowed flag stored as an
 * integer, the username and the password. After open(), rows are inserted or updated from a User
 * plus the allowed value, deleted all at once, or read back from the first row as a
 * UserOfflineDataModel. Insert and update each write a debug log line of the row, taken from a
 * copy with the password key removed.
 */
package parkey.sma.com.parkey.database.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.SQLException;

import parkey.sma.com.parkey.database.DatabaseHelper;
import parkey.sma.com.parkey.database.datamodels.UserOfflineDataModel;
import parkey.sma.com.parkey.datamodel.User;

public class UserOfflineDataSource {
    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;
    /**
     * The reader takes user_id, allowed, username and password from cursor positions 1 to 4,
     * matching this order.
     */
    private String[] columns = {"id",
            "user_id",
            "allowed",
            "username",
            "password"};

    public UserOfflineDataSource(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = databaseHelper.getWritableDatabase();
    }

    public void close() {
        databaseHelper.close();
    }

    public void createUserOffline(User user, int allowed) {
        ContentValues values = new ContentValues();

        values.put(columns[1], user.getId());
        // allowed is stored exactly as passed. The reader maps 0 to false and any other value to
        // true, so 2 reads back as true.
        values.put(columns[2], allowed);
        values.put(columns[3], user.getUserName());
        values.put(columns[4], user.getPassword());

        database.insert("user_offline", null, values);
        // log the row without the password
        ContentValues loggedValues = new ContentValues(values);
        // The key is removed from the copy only, so values still carries the password that is
        // stored.
        loggedValues.remove(columns[4]);
        Log.d("DATABASE", loggedValues.toString());
    }

    public void deleteAllUser() {
        database.delete("user_offline", null, null);
    }

    /**
     * Matches rows by user_id and returns how many were changed. If no row for this user exists,
     * the result is 0 and nothing is written.
     */
    public int updateUser(User user, int allowed) {
        ContentValues values = new ContentValues();

        values.put(columns[1], user.getId());
        values.put(columns[2], allowed);
        values.put(columns[3], user.getUserName());
        values.put(columns[4], user.getPassword());

        // log the row without the password
        ContentValues loggedValues = new ContentValues(values);
        // values itself keeps the password, since it is passed to the update below.
        loggedValues.remove(columns[4]);
        Log.d("DATABASE", loggedValues.toString());


        return database.update("user_offline", values, columns[1] + " = ?",
                new String[]{String.valueOf(user.getId())});

    }

    public UserOfflineDataModel getUserOffline() {

        UserOfflineDataModel userOfflineDataModel = null;

        String selectQuery = "SELECT * FROM user_offline";

        Cursor cursor = database.rawQuery(selectQuery, null);
        // Returns null when the table is empty; otherwise it fills a model from the first row
        // only.
        if (cursor == null || cursor.moveToFirst()) {
            userOfflineDataModel = new UserOfflineDataModel();
            if (cursor.moveToFirst()) {
                userOfflineDataModel.setUser_id(Integer.parseInt(cursor.getString(1)));

                // The integer flag maps back to a boolean, with 0 as false and anything else as
                // true.
                if (cursor.getInt(2) == 0)
                    userOfflineDataModel.setAllowed(false);
                else
                    userOfflineDataModel.setAllowed(true);

                userOfflineDataModel.setUsername(cursor.getString(3));

                // The password is returned exactly as stored in the row.
                userOfflineDataModel.setPassword(cursor.getString(4));

            }
        }
        return userOfflineDataModel;
    }
}
