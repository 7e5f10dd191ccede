/*
 * Bridges Android Bluetooth LE to an FRE extension: getFunctions exposes named function objects,
 * and results go back as asynchronous status events with string codes and, where there is data,
 * JSON or hex payloads. initialise must run first, because it creates the Handler, the scan
 * callback and the adapter-state receiver, and openAdaptor must then store an enabled adapter
 * before scanning or connecting. mGattCallback drives a small connection state machine with timed
 * retries. After repeated status 133 failures it switches Bluetooth off, and mReceiver turns it
 * back on and reconnects to the saved address.
 */
package com.dravalix.ane;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dravalix.ane.function.CloseAdaptor;
import com.dravalix.ane.function.Connect;
import com.dravalix.ane.function.Disconnect;
import com.dravalix.ane.function.DiscoverServices;
import com.dravalix.ane.function.GetDeviceId;
import com.dravalix.ane.function.GetDeviceModel;
import com.dravalix.ane.function.GetDeviceOsVersion;
import com.dravalix.ane.function.Init;
import com.dravalix.ane.function.MoveAppToBackground;
import com.dravalix.ane.function.OpenAdaptor;
import com.dravalix.ane.function.ReadCharacteristic;
import com.dravalix.ane.function.SetAdaptorStatus;
import com.dravalix.ane.function.SetCharacteristicNotification;
import com.dravalix.ane.function.StartScan;
import com.dravalix.ane.function.StopScan;
import com.dravalix.ane.function.WriteCharacteristic;
import com.dravalix.ane.vo.BluetoothDeviceWithRSSI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLEContext extends FREContext {

    /**
     * Shared instance; callbacks send their events through it, and openAdaptor stores the adapter
     * on it through setAdapter.
     */
    private static final BluetoothLEContext instance = new BluetoothLEContext();
    /**
     * Set only when openAdaptor finds an enabled adapter; startScan, stopScan and connect
     * dereference it, so they depend on that call having succeeded.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current connection; connect replaces it, and the callback closes and clears it when a
     * disconnect is handled or before a timed retry.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Gates the Lollipop scan callback, so results that arrive after stopScan or
     * disconnectAndClose are dropped; the legacy callback does not read it.
     */
    private boolean mIsScanning;
    public Handler mHandler;
    /**
     * Only one of the two scan callbacks is created by initialise, chosen by SDK level, and the
     * matching one is used to start and stop scans.
     */
    private BluetoothAdapter.LeScanCallback mOldLeScanCallback;
    private ScanCallback mNewLeScanCallback;
  	/**
  	 * Replaced by startScan on each scan; processScan reads it for duplicate checks, so results
  	 * must not arrive before startScan has run.
  	 */
  	private ArrayList<BluetoothDeviceWithRSSI> mDiscoveredLeDevices;
    /**
     * Holds one of the DEVICE_STATE values; only CONNECTING lets a disconnect go through the retry
     * and reset handling.
     */
    private int mDeviceState = DEVICE_STATE_DISCONNECTED;
    /**
     * Saved when a Bluetooth reset begins and used by the STATE_ON branch of mReceiver to
     * reconnect afterwards.
     */
    private String mReconnectAddress;
    /**
     * Auto reconnects used by the current chain of attempts, from 0 to 3; only a connect that is
     * not a reconnect sets it back to 0.
     */
    private int mReconnectRetries;
    /**
     * Reset cycle: NORMAL, then TURNING_OFF (set in the gatt callback), then TURNING_ON (on
     * STATE_OFF), then NORMAL again on STATE_ON.
     */
    private int mMasterState = MASTER_STATE_NORMAL;
    /**
     * Counts status 133 drops while connecting; it goes back to 0 only when a Bluetooth reset has
     * finished.
     */
    private int mSuspectedBluetoothCrashCount = 0;
    /**
     * Time of the last reset in milliseconds; starting at 0 means the two-minute guard never
     * blocks the first reset.
     */
    private long mLastBTResetTime = 0;
    private boolean mReportDuplicates;
    /**
     * Kept so that stopScan stops the same scanner that startScan started.
     */
    private BluetoothLeScanner mLeScanner;

    private static final int DEVICE_STATE_DISCONNECTED = 0;
    private static final int DEVICE_STATE_CONNECTING = 1;
    private static final int DEVICE_STATE_CONNECTED = 2;
    private static final int DEVICE_STATE_CONNECTION_FAIL = 3;
    private static final int DEVICE_STATE_SERVICE_DISCOVERY_SUCCESS = 4;
    private static final int DEVICE_STATE_SERVICE_DISCOVERY_FAIL = 5;

    private static final int MASTER_STATE_NORMAL = 0;
    private static final int MASTER_STATE_TURNING_OFF_BLUETOOTH = 1;
    private static final int MASTER_STATE_TURNING_ON_BLUETOOTH = 2;

    /**
     * The count must be greater than this, so the fifth status 133 drop is the first that can
     * start a reset.
     */
    private static final int SUSPECTED_BLUETOOTH_CRASH_MIN = 4;
    public static final int MIN_RSSI_FOR_FAULTY_BLUETOOTH_DETECT = -70;

    /**
     * Status codes returned to the caller by initialise and openAdaptor.
     */
    public static final int ADAPTOR_STATUS_NOT_FOUND = 1;
    public static final int ADAPTOR_STATUS_OPEN = 2;
    public static final int ADAPTOR_STATUS_CLOSED = 3;
    public static final int ADAPTOR_STATUS_NOT_ENABLED = 4;
    public static final int ADAPTOR_STATUS_LE_NOT_SUPPORTED = 5;

    @Override
    public Map<String, FREFunction> getFunctions() {
        // The keys are the names the caller uses to invoke functions; each call builds new
        // function objects.
        Map<String, FREFunction> result = new HashMap<>();
        result.put("Init", new Init());
        result.put("StartScan", new StartScan());
        result.put("Connect", new Connect());
        result.put("Disconnect", new Disconnect());
        result.put("StopScan", new StopScan());
        result.put("DiscoverServices", new DiscoverServices());
        result.put("ReadCharacteristic", new ReadCharacteristic());
        result.put("WriteCharacteristic", new WriteCharacteristic());
        result.put("SetCharacteristicNotification", new SetCharacteristicNotification());
        result.put("OpenAdaptor", new OpenAdaptor());
        result.put("SetAdaptorStatus", new SetAdaptorStatus ());
        result.put("GetDeviceId", new GetDeviceId());
        result.put("CloseAdaptor", new CloseAdaptor());
        result.put("GetDeviceModel", new GetDeviceModel());
        result.put("MoveAppToBackground", new MoveAppToBackground());
        result.put("GetDeviceOsVersion", new GetDeviceOsVersion());
        return result;
    }

    @Override
    public void dispose() {
        try {
            getActivity().getApplicationContext().unregisterReceiver(mReceiver);
        }
        catch ( Exception e ) {
            // initialise never registered it
        }
    }

    public static BluetoothLEContext getInstance() {
        return instance;
    }

    public void setAdapter(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public ArrayList<BluetoothDeviceWithRSSI> getDiscoveredLeDevices() {
        return mDiscoveredLeDevices;
    }

    /**
     * Returns LE_NOT_SUPPORTED or CLOSED, but the receiver is registered in both cases. new
     * Handler() binds to the calling thread's Looper, so later delayed events and retries run on
     * that thread.
     */
    public int initialise() {
        Context applicationContext = this.getActivity().getApplicationContext();
        mHandler = new Handler();

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mNewLeScanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Drops results that were already queued when stopScan cleared the flag.
                    if (mIsScanning) {
                        SparseArray<byte[]> manufacturerSpecificData = null;
                        byte[] scanRecord = null;
                        // When the result has no scan record, both manufacturer data and raw bytes
                        // stay null, and processScan omits those JSON keys.
                        if (result.getScanRecord() != null) {
                            manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData();
                            scanRecord = result.getScanRecord().getBytes();
                        }
                        processScan(result.getDevice(), result.getRssi(), manufacturerSpecificData, scanRecord);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    BluetoothLEContext.getInstance().dispatchStatusEventAsync("error", "Scan error:" + errorCode);
                }

            };
        } else {
            // The legacy path passes no manufacturer data or raw record, so its deviceFound events
            // carry only name, address and rssi.
            mOldLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    processScan(device, rssi, null, null);
                }
            };
        }

        // This receiver is what completes a Bluetooth reset, so it must be registered before any
        // connect can trigger one.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        applicationContext.registerReceiver(mReceiver, filter);

        PackageManager packageManager = applicationContext.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return ADAPTOR_STATUS_LE_NOT_SUPPORTED;
        }

        return ADAPTOR_STATUS_CLOSED;
    }

    public int openAdaptor() {

        // NOT_FOUND is kept when the system has no adapter; NOT_ENABLED leaves the stored adapter
        // unchanged; only OPEN stores it.
        int adaptorStatus = ADAPTOR_STATUS_NOT_FOUND;

        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null) {
            try {
                if (!adapter.isEnabled()) {
                    adaptorStatus = ADAPTOR_STATUS_NOT_ENABLED;
                } else {
                    getInstance().setAdapter(adapter);
                    adaptorStatus = ADAPTOR_STATUS_OPEN;
                }
            } catch (Exception e) {
                this.dispatchStatusEventAsync("error", e.getMessage().toString());
            }
        }

        return adaptorStatus;
    }

    /**
     * A true result means the scan was requested; each new device then arrives as a deviceFound
     * event through processScan.
     */
    public boolean startScan(boolean reportDuplicates) {

        try {
            // A fresh list for every scan means devices seen in an earlier scan are reported
            // again.
            mDiscoveredLeDevices = new ArrayList<>();
            mIsScanning = true;
            mReportDuplicates = reportDuplicates;
            BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "Start scan");

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // getBluetoothLeScanner can return null, for example while Bluetooth is off, so
                // the flag is cleared and an error event is sent.
                mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if(mLeScanner == null){
                    mIsScanning = false;
                    this.dispatchStatusEventAsync("error", "Scanning could not be started.  Scanner not found");
                    return false;
                }
                // Low-latency mode with an empty filter list asks for every advertisement in
                // range.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
                mLeScanner.startScan(filters, settings, mNewLeScanCallback);
                return true;
            } else {
                return mBluetoothAdapter.startLeScan(mOldLeScanCallback);
            }

        } catch (Exception e) {
            mIsScanning = false;
            this.dispatchStatusEventAsync("error", e.getMessage().toString());
            return false;
        }
    }

    /**
     * The flag is cleared before the scanner is stopped, so Lollipop results still in flight are
     * ignored.
     */
    public void stopScan() {
        mIsScanning = false;
        BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "Stop scan");

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (mLeScanner != null) {
                mLeScanner.stopScan(mNewLeScanCallback);
            }
        } else {
            mBluetoothAdapter.stopLeScan(mOldLeScanCallback);
        }

        // Report the stop with a delay so that a following connect is not issued too early
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the Handler's thread one second after stopScan, with an empty payload.
                dispatchStatusEventAsync("scanStopped", "");
            }
        }, 1000);

    }

    /**
     * Returns true once the connect request has been issued; the outcome arrives later through
     * mGattCallback. Invalid addresses or other exceptions give false.
     */
    public boolean connect(String address, boolean isReconnecting) {

        try
        {
            // The previous connection is closed before a new one is made; a failure while closing
            // is ignored so the new attempt still goes ahead.
            if (mBluetoothGatt != null) {
                try {
                    mBluetoothGatt.close();
                }
                catch ( Exception e ) {
                    // we tried to close it, at least we did all we could
                }
            }

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            Context applicationContext = this.getActivity().getApplicationContext();

            // This is set before connectGatt so that a drop during this attempt goes through the
            // 133 and retry handling.
            mDeviceState = DEVICE_STATE_CONNECTING;
            // Auto retries pass true, so the count carries over: after three retries the next
            // failed drop ends the attempt instead of retrying again.
            if (!isReconnecting) {
                mReconnectRetries = 0;
            }
            BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "attemptConnect");
            // autoConnect is false, so this is a direct connection attempt on the given device.
            mBluetoothGatt = device.connectGatt(applicationContext, false, mGattCallback);
            return true;
        }
        catch ( Exception e ) {
            return false;
        }
    }

    /**
     * This only disconnects. The gatt is closed and cleared in onConnectionStateChange when
     * STATE_DISCONNECTED arrives. The state is set first, so neither that callback nor a waiting
     * retry reconnects.
     */
    public void disconnectAndClose() {
        mDeviceState = DEVICE_STATE_DISCONNECTED;
        // The state is still set to DISCONNECTED when there is nothing to disconnect, which
        // cancels any pending retry.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // Clears the scanning flag so that later Lollipop scan results are dropped; the scanner
        // itself is not stopped here.
        mIsScanning = false;
        mBluetoothGatt.disconnect();
    }

    /**
     * Handles adapter state broadcasts; during a reset started by mGattCallback, it turns
     * Bluetooth back on and then reconnects.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which no case matches, so the broadcast is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    // Only acts when this class turned Bluetooth off; other switch-offs are left
                    // alone.
                    case BluetoothAdapter.STATE_OFF:
                        if (mMasterState == MASTER_STATE_TURNING_OFF_BLUETOOTH) {
                            mMasterState = MASTER_STATE_TURNING_ON_BLUETOOTH;
                            BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "Turning on Bluetooth");
                            setBluetooth(true);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // If openAdaptor ran while Bluetooth was disabled, the adapter was never
                        // stored, so it is opened now.
                        if (mBluetoothAdapter == null) {
                            openAdaptor();
                        }
                        BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "Bluetooth turned on");
                        // Ends a reset: the crash count goes back to 0, and connect with false
                        // starts a new chain with its retries at 0.
                        if (mMasterState == MASTER_STATE_TURNING_ON_BLUETOOTH) {
                            mMasterState = MASTER_STATE_NORMAL;
                            mSuspectedBluetoothCrashCount = 0;
                            BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "Reconnect after BT reset" + mReconnectAddress);
                            connect(mReconnectAddress, false);
                        }
                        break;
                    // Only tells apart a reset-driven switch-off from any other one; no state
                    // changes.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (mMasterState == MASTER_STATE_TURNING_OFF_BLUETOOTH) {
                            BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "BT Reset Turning off Bluetooth");
                        } else {
                            BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "Turning off Bluetooth");
                        }
                        break;
                }
            }
        }
    };


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Every change is first reported raw, as "status:X, newState:Y", whatever branch
            // follows.
            BluetoothLEContext.getInstance().dispatchStatusEventAsync("connectionStateChange", "status:" + Integer.toString(status) + ", newState:" + Integer.toString(newState));
            // Connected but with status 133: asks the same gatt to connect again and leaves the
            // state as it is.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == 133)  {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.connect();
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS && mDeviceState != DEVICE_STATE_CONNECTED)  {
                mDeviceState = DEVICE_STATE_CONNECTED;
                BluetoothLEContext.getInstance().dispatchStatusEventAsync("deviceConnected", "");
            } else  {
                // Other combinations, such as connected with another status or intermediate
                // states, are reported only by the raw event above.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Retry and reset apply only while an attempt is in progress; a drop after
                    // connecting or after disconnectAndClose goes straight to teardown.
                    if (mDeviceState == DEVICE_STATE_CONNECTING) {
                        if (status == 133) {
                            BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "Got 133 error while connnecting");
                            mSuspectedBluetoothCrashCount ++;
                            long now = new Date().getTime();
                            // Repeated 133 errors: restart Bluetooth, at most once every two minutes
                            if ((mSuspectedBluetoothCrashCount > SUSPECTED_BLUETOOTH_CRASH_MIN) && (now-120*1000) > mLastBTResetTime ) {
                                mLastBTResetTime = now;
                                // DISCONNECTED makes any pending retry runnable do nothing; the
                                // reconnect happens in mReceiver once STATE_ON arrives.
                                mDeviceState = DEVICE_STATE_DISCONNECTED;
                                mMasterState = MASTER_STATE_TURNING_OFF_BLUETOOTH;
                                setBluetooth(false);
                                BluetoothLEContext.getInstance().dispatchStatusEventAsync("info", "Reset BT");
                                mReconnectAddress = gatt.getDevice().getAddress();
                                return;
                            }
                        }
                        // Any drop while connecting, whether status 133 or not, is retried up to
                        // three times: retries 0, 1 and 2 retry, and at 3 the code falls through
                        // to teardown.
                        if (mReconnectRetries < 3) {
                            mReconnectRetries ++;
                            // The gatt is closed and cleared now, and connect makes a new one
                            // after a one-second delay.
                            gatt.close();
                            mBluetoothGatt = null;
                            final String address = gatt.getDevice().getAddress();

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked at run time so that a disconnectAndClose during
                                    // the delay cancels the retry.
                                    if (mDeviceState == DEVICE_STATE_CONNECTING) {
                                        BluetoothLEContext.getInstance().dispatchStatusEventAsync("info","Auto reconnect " + address);
                                        connect(address, true);
                                    }
                                }
                            }, 1000);
                            return;
                        }
                    }
                    // Final teardown; deviceDisconnected is sent only here, not for a retry or a
                    // reset.
                    mDeviceState = DEVICE_STATE_DISCONNECTED;
                    gatt.close();
                    mBluetoothGatt = null;
                    BluetoothLEContext.getInstance().dispatchStatusEventAsync("deviceDisconnected", "");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success the payload is a JSON array of services, each with its uuid and a
            // characteristics array holding uuid, serviceUuid and the integer properties and
            // permissions bitmasks.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceState = DEVICE_STATE_SERVICE_DISCOVERY_SUCCESS;
                try {
                    List<BluetoothGattService> serviceList = gatt.getServices();

                    JSONArray servicesArray = new JSONArray();
                    for (int i = 0; i < serviceList.size(); i++) {

                        JSONObject serviceObj = new JSONObject();
                        serviceObj.put("uuid", serviceList.get(i).getUuid().toString());

                        List<BluetoothGattCharacteristic> characteristicList = serviceList.get(i).getCharacteristics();

                        JSONArray charsArray = new JSONArray();
                        for (int j = 0; j < characteristicList.size(); j++) {
                            JSONObject charObj = new JSONObject();
                            charObj.put("uuid", characteristicList.get(j).getUuid().toString());
                            charObj.put("serviceUuid", serviceList.get(i).getUuid().toString());
                            charObj.put("properties", characteristicList.get(j).getProperties());
                            charObj.put("permissions", characteristicList.get(j).getPermissions());
                            charsArray.put(charObj);
                        }

                        serviceObj.put("characteristics", charsArray);
                        servicesArray.put(serviceObj);
                    }
                    BluetoothLEContext.getInstance().dispatchStatusEventAsync("serviceDiscoverySuccess", servicesArray.toString());
                } catch (Exception e) {
                    BluetoothLEContext.getInstance().dispatchStatusEventAsync("error", e.getMessage().toString());
                }

            } else {
                mDeviceState = DEVICE_STATE_SERVICE_DISCOVERY_FAIL;
                BluetoothLEContext.getInstance().dispatchStatusEventAsync("serviceDiscoveryFailed", Integer.toString(status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failures carry the GATT status as a decimal string.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothLEContext.getInstance().dispatchStatusEventAsync("writeCharacteristicSuccess", "");
            } else {
                BluetoothLEContext.getInstance().dispatchStatusEventAsync("writeCharacteristicFailed", Integer.toString(status));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    JSONObject valueObj = new JSONObject();
                    // Values are sent as hex through getStringValue, for example bytes 0x0A and
                    // 0xFF become "0AFF".
                    valueObj.put("value", getStringValue(characteristic.getValue()));
                    valueObj.put("characteristicUuid", characteristic.getUuid().toString());
                    valueObj.put("serviceUuid", characteristic.getService().getUuid().toString());
                    BluetoothLEContext.getInstance().dispatchStatusEventAsync("readCharacteristicSuccess", valueObj.toString());
                } catch ( Exception e ) {
                    BluetoothLEContext.getInstance().dispatchStatusEventAsync("readCharacteristicFailed", "Error creating value object");
                }

            } else {
                BluetoothLEContext.getInstance().dispatchStatusEventAsync("readCharacteristicFailed", Integer.toString(status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications use the same payload as a read but their own event name, and there is
            // no status to check.
            try {
                JSONObject valueObj = new JSONObject();
                valueObj.put("value", getStringValue(characteristic.getValue()));
                valueObj.put("characteristicUuid", characteristic.getUuid().toString());
                valueObj.put("serviceUuid", characteristic.getService().getUuid().toString());
                BluetoothLEContext.getInstance().dispatchStatusEventAsync("characteristicChanged", valueObj.toString());
            } catch ( Exception e ) {
                BluetoothLEContext.getInstance().dispatchStatusEventAsync("characteristicChangedFailed", "Error creating value object");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Every descriptor write result is reported under the notification event names,
            // whichever descriptor was written.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothLEContext.getInstance().dispatchStatusEventAsync("setCharacteristicNotificationSuccess", "");
            } else {
                BluetoothLEContext.getInstance().dispatchStatusEventAsync("setCharacteristicNotificationFailed", Integer.toString(status));
            }
        }
    };

    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        }
        catch (Exception e) {
        }
        return false;
    }
    
    /**
     * Adds new devices to the scan list and sends deviceFound; unless duplicates are requested, an
     * address already in the list is skipped, and the first RSSI seen is kept.
     */
    private void processScan(BluetoothDevice device, int rssi, SparseArray<byte[]> manufacturerSpecificData, byte[] scanRecord) {
        ArrayList<BluetoothDeviceWithRSSI> foundDevices = BluetoothLEContext.getInstance().getDiscoveredLeDevices();      		
      	boolean deviceFound = false;
      
      	if (!mReportDuplicates) {
            // A linear search by address, so each result costs time in proportion to the devices
            // found so far.
            for (BluetoothDeviceWithRSSI tryDevice : foundDevices) {
                if (tryDevice.device.getAddress().equals(device.getAddress())) {
                    deviceFound = true;
                    break;
                }
            }
        }
      
      	if (!deviceFound) {

          	BluetoothDeviceWithRSSI foundDevice = new BluetoothDeviceWithRSSI();
          	foundDevice.device = device;
          	foundDevice.rssi = rssi;
          	foundDevices.add(foundDevice);
            try {
                JSONObject deviceInfo = new JSONObject();

                // The name key is left out when the device reports no name.
                if (device.getName() != null) {
                	deviceInfo.put("name", device.getName());
                }

                deviceInfo.put("address", device.getAddress());
                deviceInfo.put("rssi", rssi);

                // Only the first manufacturer entry is sent; the id is unpadded lowercase hex, for
                // example key 255 gives "ff".
                if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                    deviceInfo.put("manufId", Integer.toHexString(manufacturerSpecificData.keyAt(0)));
                    deviceInfo.put("manufData", getStringValue(manufacturerSpecificData.valueAt(0)));
                }

                if (scanRecord != null) {
                    deviceInfo.put("rawScanRecord", getStringValue(scanRecord));
                }

                BluetoothLEContext.getInstance().dispatchStatusEventAsync("deviceFound", deviceInfo.toString());
            } catch (Exception ex) {
                // Do nothing if an exception is thrown
            }
        }
    }

    public boolean setBluetooth(boolean enable) {
        // Uses the system default adapter, not the stored one, so it also works before openAdaptor
        // has succeeded.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        // Returns what enable or disable return, which only shows that the change was started; the
        // outcome arrives later in mReceiver. It returns true when Bluetooth is already in the
        // requested state.
        boolean isEnabled = defaultAdapter.isEnabled();
        if (enable && !isEnabled) {
            return defaultAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return defaultAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }

    // Hex string of the bytes, empty for null or no bytes
    protected String getStringValue(byte[] bytes) {
        String valueString = "";
                
        if ( bytes != null ) {
            if ( bytes.length > 0 ) {
                final StringBuilder stringBuilder = new StringBuilder(bytes.length);
                for (byte byteChar : bytes) {
                    // For a byte argument, %02X treats negative values as unsigned, so -1 gives
                    // "FF" and 5 gives "05".
                    stringBuilder.append(String.format("%02X", byteChar));
                }
                
                valueString = stringBuilder.toString();
            }
        }
        
        return valueString;
    }
}
