/*
 * Manages the on-device SQLite schema for location data through Android's SQLiteOpenHelper, and
 * getInstance hands out one shared instance per process. Every SQL statement, log tag and message,
 * and the database name are produced at runtime. Each one passes a literal through
 * StringDecryptor.decrypt and then SQLiteLocationDAO.create, so none of them appear as plain text
 * here. SQLiteOpenHelper compares the stored version with DATABASE_VERSION and calls onCreate,
 * onUpgrade or onDowngrade as needed, and onDowngrade ends by calling onCreate itself.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static LocationDatabaseHelper instance;
    private static final String CREATE_TABLE_SQL;
    private static final int DATABASE_VERSION = 4;
    private static final String CREATE_TRIP_TABLE_SQL;
    private static final String UPGRADE_SQL_V2;
    private static final String UPGRADE_SQL_V3;
    public static final String CREATE_LOCATION_TABLE_SQL;
    public static final String CREATE_LOCATION_INDEX_SQL;
    private static final String UPGRADE_SQL_V4;
    private static final String DOWNGRADE_SQL_V1;
    private static final String DOWNGRADE_SQL_V2;
    private static final String DROP_LOCATION_TABLE_SQL;
    private static final String DROP_TRIP_TABLE_SQL;

    /**
     * Thin wrapper over StringDecryptor.decrypt. Because decrypt keys its output on the stack
     * frame at a fixed depth, a call made through get puts a different frame at that depth than a
     * direct call would.
     */
    static class EncodedStrings {
        static String get(String s) {
            return StringDecryptor.decrypt(s);
        }
    }

    /**
     * Builds the single instance lazily on the first call and returns it afterwards, so the
     * context passed to any later call is ignored. Passing the application context keeps the
     * helper from holding an Activity or another short-lived context alive.
     */
    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        // The second argument is the database file name and the last is the schema version that
        // SQLiteOpenHelper compares against the version stored in the file; no cursor factory is
        // supplied.
        super(context, SQLiteLocationDAO.create(StringDecryptor.decrypt("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs two statements, then logs two debug messages. SQLiteOpenHelper calls this when the
        // file has no schema yet, and onDowngrade below also calls it after its own statements.
        database.execSQL(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
        database.execSQL(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
        TSLog.logger.debug(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
        TSLog.logger.debug(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.create(StringDecryptor.decrypt("")), SQLiteLocationDAO.create(StringDecryptor.decrypt("")) + oldVersion + SQLiteLocationDAO.create(StringDecryptor.decrypt("")) + newVersion);
        // Cases fall through, so every step from oldVersion onward runs in order: oldVersion 1
        // runs the statements of cases 1, 2 and 3, oldVersion 3 runs only case 3, and any other
        // value runs nothing.
        switch (oldVersion) {
            case 1:
                database.execSQL(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
            case 2:
                // A failure of this statement is logged and swallowed so that the upgrade steps
                // after it still run.
                try {
                    database.execSQL(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.create(StringDecryptor.decrypt("")), SQLiteLocationDAO.create(StringDecryptor.decrypt("")) + e.getMessage());
                }
            case 3:
                database.execSQL(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
                try {
                    database.execSQL(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.create(StringDecryptor.decrypt("")), SQLiteLocationDAO.create(StringDecryptor.decrypt("")) + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Falls through like onUpgrade: newVersion 1 runs both statements, newVersion 2 runs only
        // the second, and any other target runs neither before onCreate is called.
        switch (newVersion) {
            case 1:
                database.execSQL(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
            case 2:
                database.execSQL(SQLiteLocationDAO.create(StringDecryptor.decrypt("")));
                break;
        }
        onCreate(database);
    }

    static {
        // All eleven SQL-related constants and the instance field are set when the class loads, so
        // the first use of this class already triggers StringDecryptor's table setup.
        CREATE_TABLE_SQL = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        CREATE_TRIP_TABLE_SQL = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        UPGRADE_SQL_V2 = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        UPGRADE_SQL_V3 = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        CREATE_LOCATION_TABLE_SQL = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        CREATE_LOCATION_INDEX_SQL = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        UPGRADE_SQL_V4 = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        DOWNGRADE_SQL_V1 = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        DOWNGRADE_SQL_V2 = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        DROP_LOCATION_TABLE_SQL = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        DROP_TRIP_TABLE_SQL = SQLiteLocationDAO.create(StringDecryptor.decrypt(""));
        instance = null;
    }
}
