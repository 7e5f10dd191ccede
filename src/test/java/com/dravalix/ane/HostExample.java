package com.dravalix.ane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays AIR's part under Robolectric. It loads the extension, gets its context, gives
 * it an Activity, calls functions by name as ActionScript would, and prints every return value
 * and status event. Robolectric's shadows play the phone, its radio and one peripheral.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final String ADDRESS = "00:11:22:33:AA:BB";

    private Map<String, FREFunction> functions;
    private FREContext context;

    @Test
    public void run() throws Exception {
        // The phone: Bluetooth on, LE supported
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // AIR: load the extension and create its context
        context = new BluetoothLEExtension().createContext("");
        context.setActivity(activity);
        context.setStatusEventListener((code, level) -> System.out.println("event " + code + " " + level));
        functions = context.getFunctions();

        System.out.println("Init -> " + call("Init").getAsInt());
        System.out.println("OpenAdaptor -> " + call("OpenAdaptor").getAsInt());

        // One peripheral advertising its name and manufacturer data (company 0x004C, bytes 01 02)
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Thermometer");
        byte[] advertisement = {7, 9, 'T', 'h', 'e', 'r', 'm', 'o', 5, (byte) 0xFF, 0x4C, 0x00, 0x01, 0x02};
        System.out.println("StartScan -> " + call("StartScan", FREObject.newObject(false)).getAsBool());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        System.out.println("StopScan -> " + call("StopScan"));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Connect -> " + call("Connect", FREObject.newObject(ADDRESS)).getAsBool());
        // The peripheral accepts the connection
        shadowOf(BluetoothLEContext.getInstance().getBluetoothGatt()).notifyConnection(ADDRESS);
        System.out.println("Disconnect -> " + call("Disconnect"));
    }

    private FREObject call(String name, FREObject... args) {
        return functions.get(name).call(context, args);
    }
}
