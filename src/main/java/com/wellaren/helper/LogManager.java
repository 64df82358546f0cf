/*
 * Appends one line to a private file on each logModule call, opening and closing the file every
 * time.
 */
package com.wellaren.helper;

import android.content.Context;

import com.wellaren.common.ErrorLogger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Records each opening of a module as a line "time-in-milliseconds TAB guid" in the app's private
 * file module_log.txt.
 */
public final class LogManager {
    public static final String FILE_NAME = "module_log.txt";

    private final Context context;

    public LogManager(Context context) {
        this.context = context;
    }

    public void logModule(String guid) {
        // MODE_APPEND keeps the earlier lines, and the file is created on first use; the guid
        // "guid-7" adds a line such as "1234\tguid-7\n", where 1234 is the clock reading.
        try (OutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND)) {
            out.write((System.currentTimeMillis() + "\t" + guid + "\n").getBytes("UTF-8"));
        } catch (IOException ex) {
            // A failed write is only logged, so logging never makes the caller fail.
            ErrorLogger.log(ex);
        }
    }
}
