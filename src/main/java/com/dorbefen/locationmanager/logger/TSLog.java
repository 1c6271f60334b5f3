package com.dorbefen.locationmanager.logger;

import android.content.Context;

import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.SQLiteAppender;

/**
 * The library's log: an SLF4J logger of logback-android, which writes to a SQLite database once
 * {@link #init(Context)} has named it.
 */
public class TSLog {
    private static final String DATABASE_NAME = "tslog.db";
    private static final String BOX_LINE = "+-----------------------------------------------------------";

    public static final org.slf4j.Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static File databaseFile;

    public static synchronized void init(Context context) {
        if (databaseFile != null) {
            return;
        }
        databaseFile = context.getApplicationContext().getDatabasePath(DATABASE_NAME);
        databaseFile.getParentFile().mkdirs();
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        SQLiteAppender appender = new SQLiteAppender();
        appender.setContext(loggerContext);
        appender.setFilename(databaseFile.getPath());
        appender.start();
        ((Logger) logger).addAppender(appender);
    }

    public static File getDatabaseFile() {
        return databaseFile;
    }

    /**
     * @param level 0: off, 1: error, 2: warn, 3: info, 4: debug, 5: verbose
     */
    public static void setLogLevel(int level) {
        Level[] levels = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        ((Logger) logger).setLevel(levels[Math.max(0, Math.min(level, levels.length - 1))]);
    }

    public static String header(String text) {
        return "\n" + BOX_LINE + "\n| " + text + "\n" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    public static String ok(String text) { return "[ok] " + text; }
    public static String off(String text) { return "[off] " + text; }
    public static String on(String text) { return "[on] " + text; }
    public static String error(String text) { return "[error] " + text; }
    public static String warn(String text) { return "[warn] " + text; }
    public static String info(String text) { return "[info] " + text; }
    public static String notice(String text) { return "[notice] " + text; }
    public static String calendar(String text) { return "[calendar] " + text; }
}
