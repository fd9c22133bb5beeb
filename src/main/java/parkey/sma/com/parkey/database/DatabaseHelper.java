/*
 * Defines a local SQLite database named "offlineMode" with four tables (users, reservations,
 * parkings and hourly prices) and creates it through SQLiteOpenHelper. The table and column names
 * are public constants, and the private CREATE strings are built from them, so other code can
 * query with the same names the schema uses. The framework calls onCreate when the database file
 * is first opened and onUpgrade when the stored version is lower than DATABASE_VERSION. An upgrade
 * drops all four tables and rebuilds them, so every offline row is lost whenever the version
 * number is raised.
 */
package parkey.sma.com.parkey.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Instances do no disk work on construction; the database file is opened or created only when a
 * readable or writable database is first requested from the helper.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG = DatabaseHelper.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 8;
    // Database Name
    private static final String DATABASE_NAME = "offlineMode";



    // Table Names
    public static final String TABLE_user = "user_offline";
    /**
     * Each table has its own autoincrement id primary key, separate from the id fields copied into
     * its other columns.
     */
    public static final String TABLE_reservation = "reservation_offline";
    public static final String TABLE_parking = "parking_offline";
    public static final String TABLE_price = "price_offline";

    // Common column names
    public static final String COLUMN_ID = "id";

    //for table users
    public static final String COLUMN_USER_ID = "user_id";
    /**
     * Declared INTEGER, so a flag stored here comes back as a number, not as a boolean.
     */
    public static final String COLUMN_ALLOWED = "allowed";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_PASSWORD = "password";

    //for table_reservation
    public static final String COLUMN_USED_PARKING_ID = "parking_id";
    /**
     * Holds the reservation's own id; the row key is the separate autoincrement id column.
     */
    public static final String COLUMN_RESERVATION_ID = "reservation_id";
    public static final String COLUMN_STATUS = "reservation_status";
    public static final String COLUMN_ENTER_TIME = "enter_time";
    public static final String COLUMN_EXIT_TIME = "exit_time";
    public static final String COLUMN_PAYMENT_TIME ="payment_time";
    public static final String COLUMN_TOTAL_VALUE ="total_value";

    //for table_parking
    public static final String COLUMN_PARKING_ID = "parking_id";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_ENTER_BT_CODE = "enter_bt_code";
    public static final String COLUMN_EXIT_BT_CODE = "exit_bt_code";
    public static final String COLUMN_OPEN_TIME = "open_time";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PHONE = "phone";


    //for TABLE_price
    public static final String COLUMN_HOUR = "hour";
    public static final String COLUMN_VALUE = "value";
    /**
     * Stored as TEXT, while parking id columns in the other tables are INTEGER, so lookups that
     * join prices to parkings compare text with numbers.
     */
    public static final String COLUMN_PARKING = "parking";




    //create table users
    private static final String CREATE_TABLE_USER_OFFLINE = "CREATE TABLE "
            + TABLE_user + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_USER_ID + " INTEGER,"
            + COLUMN_ALLOWED + " INTEGER,"
            + COLUMN_USERNAME + " TEXT,"
            + COLUMN_PASSWORD + " TEXT"
            + ")";


    //create table reservation
    private static final String CREATE_TABLE_RESERVATION_OFFLINE = "CREATE TABLE "
            + TABLE_reservation + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_RESERVATION_ID + " INTEGER,"
            + COLUMN_USED_PARKING_ID + " INTEGER,"
            + COLUMN_STATUS + " INTEGER,"
            + COLUMN_ENTER_TIME + " TEXT,"
            + COLUMN_EXIT_TIME + " TEXT,"
            + COLUMN_PAYMENT_TIME + " TEXT,"
            + COLUMN_TOTAL_VALUE + " TEXT"
            + ")";

    //create table parking
    private static final String CREATE_TABLE_PARKING_OFFLINE = "CREATE TABLE "
            + TABLE_parking + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_PARKING_ID  + " INTEGER,"
            + COLUMN_ADDRESS + " TEXT,"
            + COLUMN_ENTER_BT_CODE + " TEXT,"
            + COLUMN_EXIT_BT_CODE + " TEXT,"
            + COLUMN_NAME + " TEXT,"
            + COLUMN_OPEN_TIME + " TEXT,"
            + COLUMN_PHONE + " TEXT"
            + ")";

    /**
     * Price values are TEXT, so readers must parse them into numbers themselves.
     */
    private static final String CREATE_TABLE_PRICE_OFFLINE = "CREATE TABLE "
            + TABLE_price + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_HOUR   + " INTEGER,"
            + COLUMN_VALUE + " TEXT,"
            + COLUMN_PARKING + " TEXT"
            + ")";


    /**
     * The null argument selects SQLite's default cursor factory.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists yet; an existing file at the current version skips
     * it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Logs only the reservation table's statement, not the other three.
        Log.d("DATABASE CREATE", CREATE_TABLE_RESERVATION_OFFLINE);
        // creating required tables
        db.execSQL(CREATE_TABLE_USER_OFFLINE);
        // Each statement is plain CREATE TABLE without IF NOT EXISTS, so calling this on a
        // database that still has these tables fails.
        db.execSQL(CREATE_TABLE_RESERVATION_OFFLINE);
        db.execSQL(CREATE_TABLE_PARKING_OFFLINE);
        db.execSQL(CREATE_TABLE_PRICE_OFFLINE);

    }

    /**
     * Ignores both version numbers and always rebuilds from scratch, for a jump from version 3 as
     * much as from version 7.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_user);
        // IF EXISTS lets the drop succeed even when an older schema never had this table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_reservation);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_parking);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_price);
        // create new tables
        onCreate(db);
    }




}
