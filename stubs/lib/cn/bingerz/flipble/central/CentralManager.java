/*
 * Stand-in for the flipble BLE library's CentralManager, which no registry serves: only the members
 * the app calls, handing on to Android's BluetoothAdapter.
 */
package cn.bingerz.flipble.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class CentralManager {
    private static final CentralManager INSTANCE = new CentralManager();

    private BluetoothAdapter mBluetoothAdapter;

    public static CentralManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    private BluetoothAdapter adapter() {
        return mBluetoothAdapter != null ? mBluetoothAdapter : BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The devices paired with the phone; empty without an adapter.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = adapter();
        return adapter != null ? adapter.getBondedDevices() : Collections.emptySet();
    }
}
