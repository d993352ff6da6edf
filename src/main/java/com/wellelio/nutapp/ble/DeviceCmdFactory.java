package com.wellelio.nutapp.ble;

import android.os.Bundle;

/**
 * Builds the command bundles sent to BLEService with message 60 and reads the results it answers
 * with message 61 (the command bundle again, with its result added).
 */
public class DeviceCmdFactory {
    /** Make the tag ring (find device) on or off. */
    public static final int CMD_CALL = 51;
    /** The tag's own disconnect alarm on or off. */
    public static final int CMD_DEVICE_ALARM = 52;
    /** Stop a running scan or pairing. */
    public static final int CMD_ABORT_BIND = 53;

    static final String KEY_DEVICE_ID = "device_id";
    static final String KEY_CMD_CODE = "device_cmd_code";
    static final String KEY_CMD_VALUE = "bluetooth_service_extra_state";
    static final String KEY_CMD_RESULT = "bluetooth_service_extra_result";

    private static Bundle createCmd(int code, String deviceId, boolean value) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CMD_CODE, code);
        bundle.putString(KEY_DEVICE_ID, deviceId);
        bundle.putBoolean(KEY_CMD_VALUE, value);
        return bundle;
    }

    /**
     * @param pairing true when a pairing screen (not a scan screen) is left
     */
    public static Bundle createAbortBindCmd(String deviceId, boolean pairing) {
        return createCmd(CMD_ABORT_BIND, deviceId, pairing);
    }

    public static Bundle createCallCmd(String deviceId, boolean on) {
        return createCmd(CMD_CALL, deviceId, on);
    }

    public static Bundle createDeviceAlarmCmd(String deviceId, boolean on) {
        return createCmd(CMD_DEVICE_ALARM, deviceId, on);
    }

    /**
     * The answer to a command: a copy of the command bundle carrying the result.
     */
    static Bundle createCmdResult(Bundle cmd, boolean result) {
        Bundle bundle = new Bundle(cmd);
        bundle.putBoolean(KEY_CMD_RESULT, result);
        return bundle;
    }

    static String parseDeviceId(Bundle bundle) {
        return bundle.getString(KEY_DEVICE_ID);
    }

    /**
     * @return the command code, -1 when the bundle holds none
     */
    public static int parseCmdCode(Bundle bundle) {
        return bundle.getInt(KEY_CMD_CODE, -1);
    }

    public static boolean parseBooleanResult(Bundle bundle) {
        return bundle.getBoolean(KEY_CMD_RESULT, false);
    }
}
