/*
 * Persists locations in a SQLite table and reads them back as LocationModel objects, with one
 * column that allWithLocking() and first() set to 1 on the rows they return and the unlock methods
 * set back to 0. Each public method first calls dbh() to get or reopen the writable database. It
 * then synchronizes on that database object and, for writes, wraps the statement in a transaction.
 * Table names, column names, where, order and limit clauses, SQL text and log messages are all
 * produced at run time by create(), which runs a 128-bit block cipher whose tables and round keys
 * are built once by find3908() and a() and kept in the static cipherState. Both persist() methods
 * insert a row and then call shrink() with the configured record cap.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationDAO over one cached database handle, and passes itself as the first argument
 * to every LocationModel built by hydrate().
 */
public class SQLiteLocationDAO implements LocationDAO {

    /**
     * Handed to LocationDatabaseHelper.getInstance each time dbh() has to open the database again.
     */
    private Context context;
    /**
     * Cached handle: null until a dbh() call succeeds, and possibly closed by close(), in which
     * case the next dbh() call opens it again.
     */
    private SQLiteDatabase _dbh;
    /**
     * Computed in the static initializer, which calls create() and so builds cipherState if no
     * earlier call has done so.
     */
    private static final String TAG = create(LocationDatabaseHelper.EncodedStrings.get(""));
    /**
     * Shared cipher state, null until the first create() call: slot 0 holds the S-box, slots 1 to
     * 4 the four lookup tables, 5 the round keys, 6 the nonce and 7 the stack depth found by a().
     */
    private static Object[] cipherState;

    public SQLiteLocationDAO(Context context) {
        this.context = context;
        // Opens the database at construction; a SQLiteCantOpenDatabaseException is only logged
        // inside dbh() and not rethrown, so the constructor still completes.
        dbh();
    }

    /**
     * Make sure we have a database connection
     * @return a SQLiteDatabase instance
     */
    private SQLiteDatabase dbh() {
        // Reopens only when the handle was never opened or has been closed by close(); otherwise
        // the existing handle is returned without touching the helper.
        if (_dbh == null || !_dbh.isOpen()) {
            try {
                LocationDatabaseHelper helper = LocationDatabaseHelper.getInstance(context);
                _dbh = helper.getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                // On failure the exception is only logged, so _dbh keeps its previous value (null
                // on the very first call) and that value is returned to the caller.
                TSLog.logger.error(TSLog.error(create(LocationDatabaseHelper.EncodedStrings.get(""))), e);
                e.printStackTrace();
            }
        }
        return _dbh;
    }

    /**
     * Fetch all persisted locations
     * @return List of persisted locations
     */
    @Override
    public List<LocationModel> all()
    {
        SQLiteDatabase database = dbh();
        Cursor cursor = null;
        List<LocationModel> locations = new ArrayList<LocationModel>();

        // Every method locks on the database object it got from dbh(), so DAO calls that share
        // that object run one at a time.
        synchronized (database) {
            try {
                // Not distinct, all columns, no selection, grouping or limit; rows are ordered by
                // a create() column name followed by the direction from
                // Settings.getLocationsOrderDirection().
                cursor = database.query(false,
                        create(LocationDatabaseHelper.EncodedStrings.get("")), null, null, null, null, null,
                        create(LocationDatabaseHelper.EncodedStrings.get("")) + Settings.getLocationsOrderDirection(),
                        null);

                // Each row becomes a LocationModel through hydrate(); an empty table gives an
                // empty list, never null.
                while (cursor.moveToNext()) {
                    LocationModel location = hydrate(cursor);
                    locations.add(location);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return locations;
    }

    /**
     * Fetches locations and applies a lock to them.
     * @return List of persisted locations
     */
    @Override
    public List<LocationModel> allWithLocking(final Integer limit)
    {
        SQLiteDatabase database = dbh();
        Cursor cursor = null;
        List<LocationModel> locations = new ArrayList<LocationModel>();
        // SQLite LIMIT 0 returns 0 records.  We want zero-limit to mean "no limit".
        String max = (limit > 0) ? limit.toString() : null;

        // The select and the flag update run under the same lock, so no other DAO call holding
        // this lock can change or read these rows between the two steps.
        synchronized (database) {
            try {
                // Selection, order and limit all apply; with max null there is no LIMIT, and a
                // negative limit also maps to null because the test is limit > 0.
                cursor = database.query(false,
                    create(LocationDatabaseHelper.EncodedStrings.get("")),
                    null,
                    create(LocationDatabaseHelper.EncodedStrings.get("")),
                    null, null, null,
                    create(LocationDatabaseHelper.EncodedStrings.get("")) + Settings.getLocationsOrderDirection(), max
                );
                // Ids come from column 0 of each row, the first column of the all-columns result,
                // so that exactly the returned rows can be flagged afterwards.
                List<Integer> lockedIds = new ArrayList<>();

                while (cursor.moveToNext()) {
                    lockedIds.add(cursor.getInt(0));
                    LocationModel location = hydrate(cursor);
                    locations.add(location);
                }

                // The where clause is a create() prefix, the ids joined with a create() separator,
                // and a create() suffix; ids 4, 7 and 9 give "4", separator, "7", separator, "9"
                // between prefix and suffix.
                ContentValues updates = new ContentValues();
                updates.put(create(LocationDatabaseHelper.EncodedStrings.get("")), 1);
                int rows = database.update(
                        create(LocationDatabaseHelper.EncodedStrings.get("")),
                        updates,
                        create(LocationDatabaseHelper.EncodedStrings.get(""))
                                + TextUtils.join(create(LocationDatabaseHelper.EncodedStrings.get("")), lockedIds)
                                + create(LocationDatabaseHelper.EncodedStrings.get("")),
                        null
                );

                // Logs the number of rows the update changed; that count is not compared with the
                // number of locations returned.
                TSLog.logger.debug(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get("")) + rows
                        + create(LocationDatabaseHelper.EncodedStrings.get(""))));
            } finally {
                // Runs even if the query or update throws, so the cursor never outlives the call.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return locations;
    }

    /**
     * Returns one row, chosen with a create() selection and order and a create() limit string, and
     * sets its flag column to 1 by id; returns null when the query yields no row.
     */
    @Override
    @Nullable
    public LocationModel first()
    {
        SQLiteDatabase database = dbh();
        Cursor cursor = null;

        synchronized (database) {
            try {
                cursor = database.query(false,
                        create(LocationDatabaseHelper.EncodedStrings.get("")),
                        null,
                        create(LocationDatabaseHelper.EncodedStrings.get("")),
                        null, null, null,
                        create(LocationDatabaseHelper.EncodedStrings.get("")) + Settings.getLocationsOrderDirection(), // <-- sort
                        create(LocationDatabaseHelper.EncodedStrings.get(""))
                );

                // moveToFirst() is false for an empty result, which skips the update and falls
                // through to return null.
                if (cursor.moveToFirst()) {
                    LocationModel location = hydrate(cursor);

                    // Lock this record.
                    ContentValues values = new ContentValues();
                    // Unlike unlock(LocationModel), which binds the id as an argument, this where
                    // clause is create() text with location.id appended directly.
                    values.put(create(LocationDatabaseHelper.EncodedStrings.get("")), 1);
                    int rows = database.update(
                        create(LocationDatabaseHelper.EncodedStrings.get("")),
                        values,
                        create(LocationDatabaseHelper.EncodedStrings.get("")) + location.id,
                        null
                    );
                    TSLog.logger.debug(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get("")) + rows
                            + create(LocationDatabaseHelper.EncodedStrings.get(""))));
                    // Returning inside the try still runs the finally block, so the cursor is
                    // closed before the model reaches the caller.
                    return location;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Sets the flag column back to 0 for one row, binding location.id to the placeholder in the
     * create() where clause; true only when exactly one row changed, so an id no longer in the
     * table gives false.
     */
    @Override
    public boolean unlock(LocationModel location)
    {
        SQLiteDatabase database = dbh();
        int updated;

        synchronized (database) {
            // The single update is committed through setTransactionSuccessful() and
            // endTransaction() before the log line and result.
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(create(LocationDatabaseHelper.EncodedStrings.get("")), 0);

            updated = database.update(
                create(LocationDatabaseHelper.EncodedStrings.get("")),
                values,
                create(LocationDatabaseHelper.EncodedStrings.get("")),
                new String[] {location.id.toString()}
            );
            database.setTransactionSuccessful();
            database.endTransaction();

            TSLog.logger.debug(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get("")) + location.getUUID()));

            return (updated == 1);
        }
    }

    /**
     * Clears the flag on every listed id in one UPDATE built with the same prefix, join and suffix
     * pattern as allWithLocking().
     */
    @Override
    public boolean unlock(List<LocationModel> locations)
    {
        SQLiteDatabase database = dbh();
        // Ids are copied from the models in list order; a model listed twice counts twice in
        // locations.size() but matches its row once.
        List<Integer> lockedIds = new ArrayList<Integer>();

        for (LocationModel location : locations) {
            lockedIds.add(location.id);
        }

        ContentValues updates = new ContentValues();
        updates.put(create(LocationDatabaseHelper.EncodedStrings.get("")), 0);
        synchronized (database)
        {
            database.beginTransaction();

            int rows = database.update(
                    create(LocationDatabaseHelper.EncodedStrings.get("")),
                    updates,
                    create(LocationDatabaseHelper.EncodedStrings.get(""))
                            + TextUtils.join(create(LocationDatabaseHelper.EncodedStrings.get("")), lockedIds)
                            + create(LocationDatabaseHelper.EncodedStrings.get("")),
                    null
            );
            // Success means one changed row per listed model; with 3 models and 2 rows updated,
            // result is false and an error is logged.
            boolean result = (rows == locations.size());
            if (result) {
                TSLog.logger.debug(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get("")) + rows
                        + create(LocationDatabaseHelper.EncodedStrings.get(""))));
            }
            else {
                TSLog.logger.error(TSLog.error(create(LocationDatabaseHelper.EncodedStrings.get("")) + rows
                        + create(LocationDatabaseHelper.EncodedStrings.get(""))));
            }

            // The transaction is committed whatever result is, so rows that did change stay
            // unflagged even when false is returned.
            database.setTransactionSuccessful();
            database.endTransaction();
            return result;
        }
    }

    /**
     * Sets the flag column to 0 on every row, since the update has no where clause.
     */
    @Override
    public boolean unlock()
    {
        SQLiteDatabase database = dbh();
        int updated;
        synchronized (database) {
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(create(LocationDatabaseHelper.EncodedStrings.get("")), 0);
            updated = database.update(
                    create(LocationDatabaseHelper.EncodedStrings.get("")), values, null, null
            );
            database.setTransactionSuccessful();
            database.endTransaction();
            // SQLite counts every row the update matches, even one already at 0, so this is false
            // only when the table is empty.
            return (updated > 0);
        }
    }

    /**
     * Inserts one location built by getContentValues(TSLocation), then calls shrink() when the
     * configured cap is zero or more; any exception, including one from building the values, is
     * logged and reported as false.
     */
    @Override
    public boolean persist(TSLocation tsLocation) {
        SQLiteDatabase database = dbh();

        try {
            // Values are built before taking the lock, so renderJson() runs outside the
            // synchronized block.
            ContentValues values = getContentValues(tsLocation);
            long rowId;
            synchronized (database) {
                database.beginTransaction();
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so rowId, not
                // an exception, decides the result below.
                rowId = database.insert(
                        create(LocationDatabaseHelper.EncodedStrings.get("")),
                        null,
                        values
                );

                // This success line is logged before rowId is checked, so it appears even when the
                // insert returned -1.
                TSLog.logger.info(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get("")) + tsLocation.getUUID()));
                database.setTransactionSuccessful();
                database.endTransaction();
            }
            // shrink() runs after this transaction has ended, in its own locked transaction; a cap
            // of -1 skips it, while a cap of 0 still calls shrink(0).
            if (rowId > -1) {
                int max = Settings.getMaxRecordsToPersist();
                if (max >= 0) {
                    shrink(max);
                }
                return true;
            } else {
                TSLog.logger.error(TSLog.error(create(LocationDatabaseHelper.EncodedStrings.get("")) + rowId));
                return false;
            }
        } catch(Exception e) {
            TSLog.logger.error(TSLog.error(create(LocationDatabaseHelper.EncodedStrings.get("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same insert-then-shrink flow for a raw JSONObject; there is no catch-all here, and no
     * timestamp value is stored because getContentValues(JSONObject) puts none.
     */
    @Override
    public boolean persist(JSONObject json) {
        SQLiteDatabase database = dbh();
        // getContentValues(JSONObject) logs its own JSON errors and returns whatever values it
        // managed to put.
        ContentValues values = getContentValues(json);
        long rowId;
        synchronized (database) {
            database.beginTransaction();
            rowId = database.insert(
                    create(LocationDatabaseHelper.EncodedStrings.get("")),
                    null,
                    values
            );
            // A missing uuid key only drops this log line; the insert has already happened and is
            // still committed below.
            try {
                String uuid = json.getString(create(LocationDatabaseHelper.EncodedStrings.get("")));
                TSLog.logger.info(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get("")) + uuid));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            database.setTransactionSuccessful();
            database.endTransaction();
        }

        if (rowId > -1) {
            int max = Settings.getMaxRecordsToPersist();
            if (max >= 0) {
                shrink(max);
            }

            return true;
        } else {
            TSLog.logger.error(TSLog.error(create(LocationDatabaseHelper.EncodedStrings.get("")) + rowId));
            return false;
        }
    }

    /**
     * Deletes rows with a where clause made of a create() prefix, max and a create() suffix, in
     * its own transaction; which rows go is set entirely by that clause text, e.g. max 500 gives
     * prefix + "500" + suffix.
     */
    public void shrink(int max) {
        SQLiteDatabase database = dbh();
        synchronized (database) {
            database.beginTransaction();
            TSLog.logger.debug(TSLog.info(create(LocationDatabaseHelper.EncodedStrings.get("")) + max));
            // The cap is concatenated into the SQL rather than bound as an argument, so only the
            // int passed in reaches the clause.
            String whereClause = create(LocationDatabaseHelper.EncodedStrings.get(""))
                    + max + create(LocationDatabaseHelper.EncodedStrings.get(""));
            database.delete(create(LocationDatabaseHelper.EncodedStrings.get("")), whereClause, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    @Override
    public void prune(int maxDays) {
        SQLiteDatabase database = dbh();
        synchronized (database) {
            database.beginTransaction();
            TSLog.logger.debug(TSLog.info(create(LocationDatabaseHelper.EncodedStrings.get("")) + maxDays
                    + create(LocationDatabaseHelper.EncodedStrings.get(""))));
            database.delete(create(LocationDatabaseHelper.EncodedStrings.get("")),
                    create(LocationDatabaseHelper.EncodedStrings.get(""))
                            + maxDays + create(LocationDatabaseHelper.EncodedStrings.get("")), null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }
    /**
     * Destroy a location by its id
     * @return success
     */
    @Override
    public boolean destroy(LocationModel location)
    {
        SQLiteDatabase database = dbh();
        int rowsDeleted;
        synchronized (database)
        {
            database.beginTransaction();

            // Define 'where' part of query.
            String selection = create(LocationDatabaseHelper.EncodedStrings.get(""));
            // Specify arguments in placeholder order.
            String[] selectionArgs = { location.id.toString() };

            rowsDeleted = database.delete(
                    create(LocationDatabaseHelper.EncodedStrings.get("")),
                    selection,
                    selectionArgs);

            if (rowsDeleted == 1) {
                TSLog.logger.debug(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get("")) + location.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(create(LocationDatabaseHelper.EncodedStrings.get("")) + location.getUUID()));
            }
            database.setTransactionSuccessful();
            database.endTransaction();

            return (rowsDeleted == 1);
        }
    }

    /**
     * Deletes all listed ids in one DELETE built like allWithLocking()'s update; models are marked
     * destroyed only when the deleted count equals the list size.
     */
    @Override
    public void destroyAll(List<LocationModel> locations)
    {
        SQLiteDatabase database = dbh();
        List<Integer> lockedIds = new ArrayList<Integer>();

        for (LocationModel location : locations) {
            lockedIds.add(location.id);
        }
        synchronized (database)
        {
            database.beginTransaction();

            int rows = database.delete(
              create(LocationDatabaseHelper.EncodedStrings.get("")),
              create(LocationDatabaseHelper.EncodedStrings.get(""))
                      + TextUtils.join(create(LocationDatabaseHelper.EncodedStrings.get("")), lockedIds)
                      + create(LocationDatabaseHelper.EncodedStrings.get("")),
              null
            );
            // With 3 models and 2 rows deleted, no model is marked destroyed, yet the two
            // deletions are still committed below.
            if (rows == locations.size()) {
                TSLog.logger.debug(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get("")) + rows
                        + create(LocationDatabaseHelper.EncodedStrings.get(""))));
                for (LocationModel location : locations) {
                    location.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(create(LocationDatabaseHelper.EncodedStrings.get("")) + rows
                        + create(LocationDatabaseHelper.EncodedStrings.get(""))));
            }

            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Clear all persisted locations
     * @return success
     */
    @Override
    public boolean clear() {
        SQLiteDatabase database = dbh();
        synchronized (database) {
            database.beginTransaction();
            database.delete(create(LocationDatabaseHelper.EncodedStrings.get("")), null, null);
            database.setTransactionSuccessful();
            database.endTransaction();
            return true;
        }
    }

    /**
     * Count persisted locations
     * @return  count
     */
    @Override
    public int count() {
        SQLiteDatabase database = dbh();
        Cursor cursor = null;
        // The SQL text comes from create(); the count is read from column 0 of the first result
        // row.
        String sql = create(LocationDatabaseHelper.EncodedStrings.get(""));

        synchronized (database) {
            try {
                cursor = database.rawQuery(sql, null);
                cursor.moveToFirst();
                // The return value is read before the finally block closes the cursor.
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Close the database
     */
    @Override
    public void close() {
        // Closes only an open handle; the next call to any DAO method reopens it through dbh().
        if (_dbh != null && _dbh.isOpen()) {
            TSLog.logger.info(TSLog.ok(create(LocationDatabaseHelper.EncodedStrings.get(""))));
            _dbh.close();
        }
    }

    /**
     * Reads an int and three strings by column name, in the order LocationModel's constructor
     * takes them, and passes this DAO as the first argument.
     */
    private LocationModel hydrate(Cursor cursor) {
        return new LocationModel(
            this,
            cursor.getInt(cursor.getColumnIndex(create(LocationDatabaseHelper.EncodedStrings.get("")))),
            cursor.getString(cursor.getColumnIndex(create(LocationDatabaseHelper.EncodedStrings.get("")))),
            cursor.getString(cursor.getColumnIndex(create(LocationDatabaseHelper.EncodedStrings.get("")))),
            cursor.getString(cursor.getColumnIndex(create(LocationDatabaseHelper.EncodedStrings.get(""))))
        );
    }

    /**
     * Puts the JSON text, a value read from the JSON by a create() key, and 0 for the flag column;
     * if that key is missing, getString throws after the text is stored, so the returned values
     * hold only the JSON text.
     */
    private ContentValues getContentValues(JSONObject location) {
        ContentValues values = new ContentValues();
        try {
            values.put(create(LocationDatabaseHelper.EncodedStrings.get("")), location.toString());
            values.put(create(LocationDatabaseHelper.EncodedStrings.get("")),
                    location.getString(create(LocationDatabaseHelper.EncodedStrings.get(""))));
            values.put(create(LocationDatabaseHelper.EncodedStrings.get("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }

        return values;
    }

    /**
     * Puts the rendered JSON, the UUID, the timestamp and 0 for the flag column, so every new row
     * starts unflagged.
     */
    private ContentValues getContentValues(TSLocation tsLocation) {
        ContentValues values = new ContentValues();
        values.put(create(LocationDatabaseHelper.EncodedStrings.get("")), tsLocation.renderJson().toString());
        values.put(create(LocationDatabaseHelper.EncodedStrings.get("")), tsLocation.getUUID());
        values.put(create(LocationDatabaseHelper.EncodedStrings.get("")), tsLocation.getTimestamp());
        values.put(create(LocationDatabaseHelper.EncodedStrings.get("")), 0);

        return values;
    }

    // Rotates a 32-bit word right by the given distance.
    private static final int rotateRight(int value, int distance) {
        int padding = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int counter = 3;
            // Java masks shift counts to five bits, so value << -8 is value << 24 and the two
            // halves form a right rotation; 0x11223344 rotated by 8 gives 0x44112233.
            result = value >>> distance | value << -distance;
        } else {
            Object holder = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + mixed;
            } else {
                Object spare = null;
            }
        }
        return result;
    }

    // Substitutes each byte of a word through the S-box.
    private static final int subWord(byte[] sbox, int word) {
        int padding = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception caught = null;
        while (true) {
            if (state != 0) {
                Exception previous = caught;
                int attempt = 0;
                Exception attemptError = null;
                while (attempt == 0) {
                    try {
                        attempt = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                        attemptError = e;
                    }
                }
                Exception last = attemptError;
                return result;
            }
            try {
                state = 3;
                // Each of the four bytes is replaced through sbox and put back in its own lane;
                // the top byte is not masked but is shifted by 24, so its sign-extended bits fall
                // off. A word of 0x00000001 gives sbox[1] in the low byte and sbox[0] in the upper
                // three.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
                caught = e;
            }
        }
    }

    // Builds the S-box, lookup tables and round keys used by create().
    private static final void find3908() {
        int padding = 0;
        int reserved = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        long limit = Long.MAX_VALUE;
        int x = 1;
        // x starts at 1 and each step XORs it with its doubled value; when the shift carries past
        // bit 7, the XOR with 283 clears bit 8 again, so every entry stays within 0..255. The
        // first entries are 1, 3, 5, 15, 17.
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Entry 0 is set directly; the loop below writes only entries indexed by values from
        // powers.
        sbox[0] = 99;
        int tableState = 0;
        Exception tableError = null;
        while (true) {
            if (tableState != 0) {
                Exception previous = tableError;
                break;
            }
            try {
                tableState = 2;
                // Entry sbox[powers[i]] is derived from powers[255 - i]: spread holds the byte
                // twice so the right shifts by 4 to 7 wrap bits around, the result is XORed with
                // 0x63, and the cast keeps the low eight bits.
                for (int i = 0; i < 255; i++) {
                    int inverse = powers[255 - i];
                    int spread = inverse | inverse << 8;
                    sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int i = 0; i < 256; i++) {
                    int value = sbox[i] & 0xff;
                    // Doubling folds a carry out of bit 7 back in with 283; 0x80 doubles to 0x100
                    // ^ 283 = 0x1B.
                    int doubled = value << 1 ^ (value >>> 7) * 283;
                    // Packs value ^ doubled, value, value and doubled from the high byte to the
                    // low; a value of 1 gives 0x03010102. table1 to table3 hold the same word
                    // rotated left by 8, 16 and 24, so create() can look up each byte lane without
                    // rotating at run time.
                    int word = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    table0[i] = word;
                    table1[i] = word << 8 | word >>> -8;
                    table2[i] = word << 16 | word >>> -16;
                    table3[i] = word << 24 | word >>> -24;
                }
                int r = 1;
                // Successive doublings give 1, 2, 4 up to 128, then 128 doubles to 256 ^ 283 = 27.
                for (int i = 0; i < 30; i++) {
                    rcon[i] = r;
                    r = r << 1 ^ (r >>> 7) * 283;
                }
            } catch (Exception e) {
                tableError = e;
                continue;
            }
            break;
        }
        // The 16 key bytes are filled in two halves, the upper eight inside finally, so they are
        // set however the first loop exits.
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception previous = keyError;
                    Exception last = previous;
                    break;
                }
                try {
                    keyState++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception e) {
                    keyError = e;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four key words mean 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception previous = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                expandError = e;
                continue;
            }
            // Each pass through the inner loop loads one key word and breaks back here with
            // loadState reset; after four passes byteIndex is 16, the if fails, and control falls
            // through to the expansion and then break load.
            load: while (true) {
                int loadState = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                if (byteIndex < 16) {
                                    // Words are read little-endian; since + binds tighter than &,
                                    // the index is ((w >> 2) * 4 + w) & 3, which equals w for w
                                    // from 0 to 3.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                loadError = e;
                                continue;
                            }
                        } else {
                            Exception previous = loadError;
                        }
                        // The add happens before the shift, so this is (10 + 1) << 2 = 44.
                        int totalWords = rounds + 1 << 2;
                        // Words 4 to 43 are each the word four places back XORed with temp; the
                        // index (i >> 2) * 4 + (i & 3) is just i, e.g. i = 7 gives 4 + 3.
                        for (int i = keyWords; i < totalWords; i++) {
                            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                            if (i % keyWords == 0) {
                                // Every fourth word (i = 4, 8, ... 40) rotates the previous word
                                // by 8, substitutes its bytes and XORs rcon[i / 4 - 1]; i = 8 uses
                                // rcon[1] = 2.
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
                            } else if (keyWords > 6 && i % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception e) {
                    expandError = e;
                    continue expand;
                }
            }
            break;
        }
        // These four words are XORed into the starting block in create().
        int[] nonce = new int[4];
        nonce[0] = 0;
        nonce[1] = 0;
        nonce[2] = 0;
        nonce[3] = 0;
        // Slot 7 stays null here and is filled by a(), which must run before any create() call
        // reads it.
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = nonce;
        // Assigned before a() is called because a() writes cipherState[7].
        cipherState = state;
        a();
    }

    // Finds the stack depth of the frame whose class and method name give the expected hash.
    private static final void a() {
        int padding = 0;
        int reserved = 0;
        int state = 0;
        Exception caught = null;
        while (true) {
            if (state != 0) {
                Exception previous = caught;
                cipherState[7] = 3;
                return;
            }
            try {
                state = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Fixed value compared with String.hashCode of each frame's class name joined to
                // its method name.
                int expectedHash = 1178977746;
                // Walks frames from depth 1 and records the first depth whose joined class and
                // method name has the expected hash; the check sits in finally so it runs even
                // when the append threw.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    Exception appendError = null;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                Exception previous = appendError;
                                Exception last = previous;
                                cipherState[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendError = e;
                            }
                        }
                    } finally {
                        if (builder.toString().hashCode() == expectedHash) {
                            cipherState[7] = depth;
                            return;
                        }
                    }
                }
                // No frame matched, so depth 3 is used by create().
                cipherState[7] = 3;
            } catch (Exception e) {
                caught = e;
                continue;
            }
            return;
        }
    }

    // Decrypts a string constant with a block cipher keyed by the calling frame's class and method name.
    static final String create(String s) {
        int padding = 0;
        int reserved = 0;
        // Lazy one-time setup; cipherState stays non-null afterwards, so later calls reuse the
        // same tables and keys.
        if (cipherState == null) {
            find3908();
        }
        // The frame at the depth stored in cipherState[7] is hashed by class and method name; the
        // output for a given input depends on that frame, so moving a create(...) call into
        // another method or class changes what it returns.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) cipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherState[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherState[6];
        // The starting block is that one hash XORed with each of the four nonce words.
        int block0 = hashCode ^ nonce[0];
        int block1 = hashCode ^ nonce[1];
        int block2 = hashCode ^ nonce[2];
        int block3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) cipherState[5];
        int[] table0 = (int[]) cipherState[1];
        int[] table1 = (int[]) cipherState[2];
        int[] table2 = (int[]) cipherState[3];
        int[] table3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];
        // toCharArray() gives a fresh array, so the input string itself is not modified.
        char[] chars = s.toCharArray();
        int state = 0;
        Exception caught = null;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // A new 128-bit block is produced every 8 chars, because each char
                        // consumes 16 of its bits.
                        if (index % 8 == 0) {
                            int pad0 = 0;
                            int pad1 = 0;
                            int pad2 = 0;
                            int pad3 = 0;
                            // Initial round-key addition with roundKeys[0..3].
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each iteration does two rounds: round takes the values 4, 12, 20 and
                            // 28 and uses roundKeys 4 to 35, so the loop ends with round at 36.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                // Each output word takes byte 0 of one state word and bytes 1, 2
                                // and 3 of the next three in turn, and the four tables mix them.
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[nextRound];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // Ninth round, using roundKeys[36..39].
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            // The last round uses plain S-box bytes without table mixing, plus
                            // roundKeys[40..43]; the result replaces block0 to block3, so the next
                            // 8 chars use the encryption of this output.
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int xorState = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 3;
                                    // index % 8 picks the word and half: even indexes take the
                                    // high 16 bits via >> 16, odd ones the low 16, and the cast
                                    // keeps 16 bits; index 5 uses the low half of block2. Since it
                                    // only XORs, running create() twice from the same caller frame
                                    // returns the original text.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    xorError = e;
                                    continue;
                                }
                            } else {
                                Exception previous = xorError;
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    caught = e;
                    continue;
                }
            } else {
                Exception previous = caught;
            }
            // The result has the same length as the input.
            return new String(chars);
        }
    }
}
