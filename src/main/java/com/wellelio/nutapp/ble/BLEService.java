package com.wellelio.nutapp.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.service.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.bingerz.flipble.central.CentralManager;
import timber.log.Timber;

/**
 * The bound service that stands between the app and its BLE tags. Clients talk to it through the
 * Messenger that onBind returns: 1 registers the message's replyTo, 2 drops it, 3 (logout) forgets
 * the devices, 6 hands over the device list, 60 sends a DeviceCmdFactory command to a tag and is
 * answered with 61 to every registered client. Other messages are accepted and ignored.
 * A call command that a tag got is kept as the tag's DeviceStatus.findingDeviceAlert, so that the
 * next find from the widget stops the ringing.
 */
public class BLEService extends Service {
    private final List<Messenger> mClients = new ArrayList<>();
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));

    // Parallel arrays of message 6: index i of each belongs to the same device.
    private String[] mDeviceIds = new String[0];
    private int[] mProductIds = new int[0];
    private long[] mUpdateTimes = new long[0];
    private DatabaseManager mDatabaseManager;

    @Override
    public void onCreate() {
        super.onCreate();
        CentralManager.getInstance().init(getApplication());
        mDatabaseManager = new DatabaseManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 1:
                if (msg.replyTo != null && !mClients.contains(msg.replyTo)) {
                    mClients.add(msg.replyTo);
                }
                break;
            case 2:
                mClients.remove(msg.replyTo);
                break;
            case 3:
                updateDevices(new String[0], new int[0], new long[0]);
                break;
            case 6:
                updateDevices(bundle.getStringArray("device_id_array"),
                        bundle.getIntArray("device_product_id_array"),
                        bundle.getLongArray("device_update_time_array"));
                break;
            case 60:
                boolean result = sendCmdToDevice(bundle);
                Timber.d("device cmd %d for %s: %s", DeviceCmdFactory.parseCmdCode(bundle),
                        DeviceCmdFactory.parseDeviceId(bundle), result);
                if (result && DeviceCmdFactory.parseCmdCode(bundle) == DeviceCmdFactory.CMD_CALL) {
                    storeFindingDeviceAlert(DeviceCmdFactory.parseDeviceId(bundle),
                            bundle.getBoolean(DeviceCmdFactory.KEY_CMD_VALUE));
                }
                sendToClients(61, DeviceCmdFactory.createCmdResult(bundle, result));
                break;
            default:
                break;
        }
        return true;
    }

    private void updateDevices(String[] deviceIds, int[] productIds, long[] updateTimes) {
        mDeviceIds = deviceIds != null ? deviceIds : new String[0];
        mProductIds = productIds != null ? productIds : new int[0];
        mUpdateTimes = updateTimes != null ? updateTimes : new long[0];
        Timber.d("devices: %s", Arrays.toString(mDeviceIds));
    }

    /**
     * A command can be handed over when it names a device of the list and Bluetooth is on.
     */
    private boolean sendCmdToDevice(Bundle cmd) {
        String deviceId = DeviceCmdFactory.parseDeviceId(cmd);
        return Arrays.asList(mDeviceIds).contains(deviceId) && CentralManager.getInstance().isBluetoothEnable();
    }

    private void storeFindingDeviceAlert(String deviceId, boolean on) {
        DeviceStatus status = mDatabaseManager.retrieveDeviceStatus(deviceId);
        if (status != null) {
            status.findingDeviceAlert = on;
            mDatabaseManager.insertDeviceStatus(status);
        }
    }

    /**
     * Clients that can no longer be reached are dropped.
     */
    private void sendToClients(int what, Bundle data) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Message msg = Message.obtain(null, what);
            msg.setData(data);
            try {
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }
}
