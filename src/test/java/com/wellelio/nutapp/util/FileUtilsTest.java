/*
 * Checks that the BLE and location logs of FileUtils each append one timestamped line per call,
 * each to its own file under filesDir/log.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    /**
     * The path is filesDir/log/<name>, where name is one of FileUtils' log file constants.
     */
    private static List<String> lines(Context context, String name) throws Exception {
        return Files.readAllLines(new File(context.getFilesDir(), "log/" + name).toPath());
    }

    @Test
    public void eachLogAppendsTimestampedLinesToItsOwnFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Arguments fill the format like String.format: tag-1 and 80 take the two %s.
        FileUtils.storeBLEServiceRecord(context, "device %s battery %s", "tag-1", 80);
        FileUtils.storeBLEServiceRecord(context, "scan restarted");
        FileUtils.storeLocationRecord(context, "Need Monitor Significant");

        List<String> ble = lines(context, FileUtils.BLE_SERVICE_LOG);
        assertEquals(2, ble.size());
        // Each line starts with a yyyy-MM-dd HH:mm:ss.SSS timestamp and one space before the
        // message; the line itself serves as the failure message.
        assertTrue(ble.get(0), ble.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} device tag-1 battery 80"));
        assertTrue(ble.get(1).endsWith(" scan restarted"));
        // The exact counts rely on the log files starting empty in this test.
        assertEquals(1, lines(context, FileUtils.LOCATION_LOG).size());
        assertTrue(lines(context, FileUtils.LOCATION_LOG).get(0).endsWith(" Need Monitor Significant"));
    }
}
