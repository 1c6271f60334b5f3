/*
 * Reads the logback SQLite log database and renders it as plain text, or empties it. Table and
 * column names come from DefaultDBNameResolver. getLogText opens the database read-only and first
 * groups the exception table's trace lines by event id into a map. It then walks the event table
 * ordered by timestamp, passing each row and that map to formatEvent, which builds one text entry.
 * clearLogs opens the database read-write and deletes the rows of the event, exception and
 * property tables. Each public call opens its own connection through openDatabase, and the static
 * resolver and date format are shared by every call.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LogDatabaseExporter {
    private static final String decodedTextOne = TextDecoder$TSLog.decode(TSLog$Encoded.pin(""));
    private static final String decodedTextTwo = TextDecoder$TSLog.decode(TSLog$Encoded.pin(""));
    private static DefaultDBNameResolver dbNameResolver = new DefaultDBNameResolver();
    private static SimpleDateFormat dateFormat;
    /**
     * Projection for the event query; formatEvent finds each of these columns by resolved name
     * rather than by position, so every column it reads must be listed here.
     */
    private static final String[] columnNames = new String[] {
            ColumnName.EVENT_ID.toString(), ColumnName.TIMESTMP.toString(), ColumnName.LEVEL_STRING.toString(),
            ColumnName.CALLER_CLASS.toString(), ColumnName.CALLER_METHOD.toString(), ColumnName.FORMATTED_MESSAGE.toString()
    };

    static {
        dateFormat = new SimpleDateFormat(TextDecoder$TSLog.decode(TSLog$Encoded.pin("")), Locale.ENGLISH);
        // Timestamps are rendered in the device's default zone as it stood when the class was
        // loaded.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    public static String getLogText() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        // When the database can't be opened, callers get null rather than an empty string and must
        // handle it.
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(TextDecoder$TSLog.decode(TSLog$Encoded.pin(""))));
            return null;
        }

        StringBuffer logText = new StringBuffer();
        synchronized(db) {
            Cursor stackTraceCursor = null;
            try {
                // Ordering by event id keeps all trace lines of one event adjacent, which the
                // grouping loop below depends on to know when an event's trace is complete.
                stackTraceCursor = db.query(false,  // distinct
                        dbNameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),        // table
                        null,                                                                  // columns
                        null, null, null, null,                                                // clauses
                        ColumnName.EVENT_ID + TextDecoder$TSLog.decode(TSLog$Encoded.pin("")),   // order
                        null                                                                   // limit
                );
                long lastEventId, eventId;
                Map<Long, String> stackTraces = new HashMap<Long, String>();
                // Zero marks "no event seen yet", so the first row never triggers a flush.
                lastEventId = 0;
                while(stackTraceCursor.moveToNext()) {
                    // Reads the event id from column 0 of the full-row result, since no column
                    // list is passed.
                    eventId = stackTraceCursor.getInt(0);
                    // For rows (5,a),(5,b),(7,c), the buffer collects a and b; reaching 7 stores
                    // that text under 5 and resets the buffer, and the check after the loop stores
                    // c under 7.
                    if ((lastEventId != 0) && (eventId != lastEventId)) {
                        stackTraces.put(lastEventId, logText.toString());
                        logText.setLength(0);
                    }

                    logText.append(stackTraceCursor.getString(stackTraceCursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.TRACE_LINE))) + TextDecoder$TSLog.decode(TSLog$Encoded.pin("")));
                    lastEventId = eventId;
                }
                if (lastEventId != 0) {
                    stackTraces.put(lastEventId, logText.toString());
                }
                // The buffer is reused for the formatted output, so leftover trace text must be
                // cleared first.
                logText.setLength(0);
                stackTraceCursor.close();

                // Query for the main log entries
                stackTraceCursor = db.query(false,  // distinct
                        dbNameResolver.getTableName(TableName.LOGGING_EVENT),              // table
                        columnNames,                                                       // columns
                        null, null, null, null,                                            // clauses
                        ColumnName.TIMESTMP + TextDecoder$TSLog.decode(TSLog$Encoded.pin("")),            // order
                        null                                                               // limit
                );

                while(stackTraceCursor.moveToNext()) {
                    logText.append(formatEvent(stackTraceCursor, stackTraces));
                }

                stackTraceCursor.close();
            } finally {
                // If a query or read throws, this still closes whichever cursor is open, and the
                // database connection is closed in every outcome.
                if ((stackTraceCursor != null) && (!stackTraceCursor.isClosed())) {
                    stackTraceCursor.close();
                }

                db.close();
            }
        }
        return logText.toString();
    }

    public static boolean clearLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(TextDecoder$TSLog.decode(TSLog$Encoded.pin(""))));
            return false;
        }

        int affected;
        synchronized(db) {
            affected = db.delete(dbNameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
            // The exception and property tables are cleared only after the event-table delete
            // returns a count.
            if (affected >= 0) {
                db.delete(dbNameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                db.delete(dbNameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(TextDecoder$TSLog.decode(TSLog$Encoded.pin(""))));
            } else {
                TSLog.logger.error(TSLog.error(TextDecoder$TSLog.decode(TSLog$Encoded.pin(""))));
            }
        }
        db.close();
        return (affected >= 0);
    }

    private static String formatEvent(Cursor cursor, Map<Long, String> stackTraces) {
        StringBuffer event = new StringBuffer(1024);
        try {
            // The event id is the key into the trace map, linking this row to any trace grouped
            // earlier.
            long eventId = cursor.getInt(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.EVENT_ID)));
            long rawTime = cursor.getLong(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.TIMESTMP)));
            String time = dateFormat.format(rawTime);
            event.append(time).append(TextDecoder$TSLog.decode(TSLog$Encoded.pin("")));

            String level = cursor.getString(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.LEVEL_STRING)));
            event.append(level).append(TextDecoder$TSLog.decode(TSLog$Encoded.pin("")));
            event.append(TextDecoder$TSLog.decode(TSLog$Encoded.pin("")));
            String callerClass = cursor.getString(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.CALLER_CLASS)));
            // Only the last segment of the caller class is kept; an empty split result yields an
            // empty name instead of an index error.
            String[] classSegments = callerClass.split(TextDecoder$TSLog.decode(TSLog$Encoded.pin("")));
            event.append((classSegments.length > 0) ? classSegments[classSegments.length-1] : "");
            event.append(TextDecoder$TSLog.decode(TSLog$Encoded.pin("")));
            event.append(cursor.getString(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            event.append(TextDecoder$TSLog.decode(TSLog$Encoded.pin("")));
            event.append(cursor.getString(cursor.getColumnIndex(dbNameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));
            if (stackTraces.containsKey(eventId)) {
                event.append(TextDecoder$TSLog.decode(TSLog$Encoded.pin("")));
                event.append(stackTraces.get(eventId));
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            event.append(TSLog.error(TextDecoder$TSLog.decode(TSLog$Encoded.pin(""))+ex.getMessage()));
        }
        // The terminator is appended even after an error, so consecutive entries stay separated in
        // the output.
        event.append(TextDecoder$TSLog.decode(TSLog$Encoded.pin("")));
        return event.toString();
    }

    private static SQLiteDatabase openDatabase(int mode) {
        // Passing a null cursor factory makes queries use the default cursor type.
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null,  mode);
    }
}
