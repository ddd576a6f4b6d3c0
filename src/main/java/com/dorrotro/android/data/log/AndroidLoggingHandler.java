/*
 * Bridges java.util.logging to the Android log. reset makes one handler the root logger's sole
 * handler, so records from any JUL logger reach publish. publish builds a short tag from the
 * logger name, formats the message, appends any throwable's stack trace, and prints it at a
 * priority mapped from the level. The handler buffers nothing, so flush and close have nothing to
 * do.
 */
package com.dorrotro.android.data.log;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends java.util.logging records (Smack's, minidns') to the Android log.
 */
public class AndroidLoggingHandler extends Handler {

    /**
     * Tags longer than this are cut to this length.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private final SimpleFormatter formatter = new SimpleFormatter();

    /**
     * Makes the given handler the only one of the root logger.
     */
    public static void reset(Handler rootHandler) {
        Logger rootLogger = Logger.getLogger("");
        // Removing the existing handlers first keeps a record from being printed once per handler.
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(rootHandler);
    }

    @Override
    public void publish(LogRecord record) {
        // isLoggable applies the handler's own level and filter, so records below setLevel stop
        // here.
        if (!isLoggable(record)) {
            return;
        }
        String tag = record.getLoggerName() == null ? "" : record.getLoggerName();
        // Only the part after the last dot is kept, so "org.jivesoftware.smack.XMPPConnection"
        // gives "XMPPConnection". With no dot, lastIndexOf is -1 and the whole name stays.
        tag = tag.substring(tag.lastIndexOf('.') + 1);
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }
        // formatMessage fills the record's parameters into its text, without the date and level
        // lines that format would add.
        String message = formatter.formatMessage(record);
        if (record.getThrown() != null) {
            message += '\n' + Log.getStackTraceString(record.getThrown());
        }
        Log.println(priority(record.getLevel()), tag, message);
    }

    /**
     * Level values map by threshold. SEVERE (1000) gives ERROR, WARNING (900) gives WARN, INFO
     * (800) gives INFO, and CONFIG (700) and FINE (500) give DEBUG. FINER and FINEST give VERBOSE,
     * and a custom 850 falls to INFO.
     */
    private static int priority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
