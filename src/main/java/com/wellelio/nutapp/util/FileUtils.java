/*
 * Appends timestamped lines to three log files under the app's private files/log directory, and
 * supplies the firmware directory. Each public store method only picks the file name and hands off
 * to storeRecord. storeRecord is synchronized on the class, so concurrent calls write one line at
 * a time. This also keeps the shared SimpleDateFormat, which is not thread-safe, used by one
 * thread at a time.
 */
package com.wellelio.nutapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class FileUtils {
    private static final String LOG_DIR = "log";
    static final String APP_STATUS_LOG = "app_status.log";
    static final String BLE_SERVICE_LOG = "ble_service.log";
    static final String LOCATION_LOG = "location.log";
    private static final String FIRMWARE_DIR = "firmware";

    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void storeAppStatusRecord(Context context, String format, Object... args) {
        storeRecord(context, APP_STATUS_LOG, format, args);
    }

    public static void storeBLEServiceRecord(Context context, String format, Object... args) {
        storeRecord(context, BLE_SERVICE_LOG, format, args);
    }

    public static void storeLocationRecord(Context context, String format, Object... args) {
        storeRecord(context, LOCATION_LOG, format, args);
    }

    /**
     * Appends one line, the time and then the formatted text, to files/log/NAME.
     */
    private static synchronized void storeRecord(Context context, String name, String format, Object... args) {
        File dir = new File(context.getFilesDir(), LOG_DIR);
        // mkdirs returns false when the directory already exists, and that result is ignored. A
        // real failure shows up as the IOException when the file is opened.
        dir.mkdirs();
        // Locale.US keeps digits and separators the same whatever the phone's language.
        String line = sTimeFormat.format(new Date()) + " " + String.format(Locale.US, format, args) + "\n";
        // The file is opened in append mode and closed after each line. A write failure is only
        // logged and never reaches the caller.
        try (Writer writer = new FileWriter(new File(dir, name), true)) {
            writer.write(line);
        } catch (IOException e) {
            Timber.e(e, "cannot write %s", name);
        }
    }

    /**
     * Where downloaded firmware files go (created if missing); the path has no trailing "/".
     */
    public static String getFirmwareFileDir(Context context) {
        File dir = new File(context.getFilesDir(), FIRMWARE_DIR);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
