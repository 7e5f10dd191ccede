/*
 * Drives every exported function by name through the extension's context, as AIR would, with
 * Robolectric shadows playing the adapter, scanner, devices and GATT connections. Each test starts
 * from a reset singleton with an activity attached and LE support on. Status events are collected
 * as "code level" strings. The helpers build up state in order: opened, connected, then
 * discovered. Each step relies on the one before. Tests assert both the returned FREObjects and
 * the exact sequence of events, and they advance the main looper's clock wherever the context
 * posts delayed work.
 */
package com.dravalix.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.adobe.fre.FREObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Each job through AIR's way in: the extension, its context, a function by name. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLEExtensionTest {

    /**
     * The address must be well formed, because getRemoteDevice throws IllegalArgumentException for
     * a malformed one.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * This matches the descriptor UUID that SetCharacteristicNotification looks up. Without it,
     * discovered() would build a characteristic that function cannot use.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each entry is code, a space, then level, so an event with an empty level ends in a space, as
     * in "deviceConnected ".
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothLEContext context;
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The context is one static instance: clear what an earlier test left in it
        for (Field field : BluetoothLEContext.class.getDeclaredFields()) {
            // Static fields keep the singleton itself, and final fields cannot be set, so only
            // instance state is cleared between tests.
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                Class<?> type = field.getType();
                // The field is reset to false for booleans, zero for other primitives and null for
                // references. getInstance is used because the context field is not assigned yet.
                field.set(BluetoothLEContext.getInstance(), type == boolean.class ? (Object) false : type.isPrimitive() ? (Object) 0 : null);
            }
        }
        activity = Robolectric.setupActivity(Activity.class);
        // Any context type string returns the same singleton, as start_airFindsAllSixteenFunctions
        // checks with assertSame.
        context = (BluetoothLEContext) new BluetoothLEExtension().createContext("");
        context.setActivity(activity);
        context.setStatusEventListener((code, level) -> events.add(code + " " + level));
        // The LE feature must be present before Init runs, because Init's status depends on it.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // With the radio on, OpenAdaptor returns the open code by default.
        shadowOf(adapter).setEnabled(true);
    }

    private FREObject call(String name, Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only Booleans and Strings are wrapped. Any other argument type throws
            // ClassCastException.
            objects[i] = args[i] instanceof Boolean ? FREObject.newObject((Boolean) args[i]) : FREObject.newObject((String) args[i]);
        }
        // An unknown name finds no entry in the map, so the call throws NullPointerException.
        return context.getFunctions().get(name).call(context, objects);
    }

    private void broadcastState(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Idling the main looper delivers the broadcast to the registered receiver before the
        // caller asserts.
        shadowOf(activity.getMainLooper()).idle();
    }

    private void idle(int seconds) {
        // Advancing the clock runs delayed tasks the context posted, such as retries and the
        // scanStopped report.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void advertise(int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Thermometer");
        byte[] record = {5, (byte) 0xFF, 0x4C, 0x00, 0x0A, (byte) 0xFF};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        // The result goes straight to every callback the scanner holds, so it only arrives while a
        // scan is running. Different rssi values show which sighting got reported.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private BluetoothGatt gatt() {
        return context.getBluetoothGatt();
    }

    /** The peripheral's side of the current connection. */
    private BluetoothGattCallback peripheral() {
        // Calling methods on this callback mimics the remote side's replies. It needs a current
        // connection, or gatt() is null and shadowOf fails.
        return shadowOf(gatt()).getGattCallback();
    }

    private void opened() throws Exception {
        call("Init");
        call("OpenAdaptor");
    }

    private void connected() throws Exception {
        opened();
        call("Connect", ADDRESS);
        // The shadow reports a successful connection, so "deviceConnected" is among the events
        // afterwards.
        shadowOf(gatt()).notifyConnection(ADDRESS);
    }

    /** Connected, with one service whose characteristic is read, written and notified. */
    private BluetoothGattCharacteristic discovered() throws Exception {
        connected();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor lets SetCharacteristicNotification find the configuration descriptor on
        // this characteristic.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt()).addDiscoverableService(service);
        // The shadow answers discovery with the added service, so the success event follows before
        // this returns.
        assertTrue(call("DiscoverServices").getAsBool());
        return characteristic;
    }

    private String lastEvent() {
        // This throws IndexOutOfBoundsException if no event has arrived yet.
        return events.get(events.size() - 1);
    }

    @Test
    public void start_airFindsAllSixteenFunctions() {
        assertSame(BluetoothLEContext.getInstance(), context);
        // This checks the full set of sixteen names, so adding or renaming a function must update
        // it.
        assertEquals(new HashSet<>(Arrays.asList("Init", "OpenAdaptor", "CloseAdaptor", "SetAdaptorStatus", "StartScan",
                "StopScan", "Connect", "Disconnect", "DiscoverServices", "ReadCharacteristic", "WriteCharacteristic",
                "SetCharacteristicNotification", "GetDeviceId", "GetDeviceModel", "GetDeviceOsVersion", "MoveAppToBackground")),
                context.getFunctions().keySet());
    }

    @Test
    public void init_closedWithLe_leNotSupportedWithout_receiverOnEither() throws Exception {
        assertEquals(BluetoothLEContext.ADAPTOR_STATUS_CLOSED, call("Init").getAsInt());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Init is called a second time with LE support removed, and the status changes to match.
        assertEquals(BluetoothLEContext.ADAPTOR_STATUS_LE_NOT_SUPPORTED, call("Init").getAsInt());
        // A state broadcast after Init produces an info event, so Init has registered a receiver
        // even on the unsupported path.
        broadcastState(BluetoothAdapter.STATE_ON);
        assertTrue(events.contains("info Bluetooth turned on"));
    }

    @Test
    public void openAdaptor_openWhenOn_notEnabledWhenOff_notFoundWithoutAdapter() throws Exception {
        call("Init");
        assertEquals(BluetoothLEContext.ADAPTOR_STATUS_OPEN, call("OpenAdaptor").getAsInt());
        shadowOf(adapter).setEnabled(false);
        assertEquals(BluetoothLEContext.ADAPTOR_STATUS_NOT_ENABLED, call("OpenAdaptor").getAsInt());
        // The checks run in order: radio on, radio off, then no adapter at all, each with a fresh
        // OpenAdaptor.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(BluetoothLEContext.ADAPTOR_STATUS_NOT_FOUND, call("OpenAdaptor").getAsInt());
    }

    @Test
    public void closeAdaptor_disconnectsAndDropsTheAdapter_untilOpenedAgain() throws Exception {
        connected();
        assertEquals(BluetoothLEContext.ADAPTOR_STATUS_CLOSED, call("CloseAdaptor").getAsInt());
        // Closing while connected sends a disconnect event with an empty level.
        assertTrue(events.contains("deviceDisconnected "));
        // With the adapter dropped, scanning fails with an error event rather than a false return
        // alone.
        assertFalse(call("StartScan", false).getAsBool());
        assertTrue(lastEvent().startsWith("error "));
        assertEquals(BluetoothLEContext.ADAPTOR_STATUS_OPEN, call("OpenAdaptor").getAsInt());
        assertTrue(call("StartScan", false).getAsBool());
    }

    @Test
    public void setAdaptorStatus_turnsBluetoothOnAndOff_receiverPicksUpTheAdapter() throws Exception {
        shadowOf(adapter).setEnabled(false);
        call("Init");
        assertEquals(BluetoothLEContext.ADAPTOR_STATUS_NOT_ENABLED, call("OpenAdaptor").getAsInt());
        assertTrue(call("SetAdaptorStatus", true).getAsBool());
        assertTrue(adapter.isEnabled());
        broadcastState(BluetoothAdapter.STATE_ON);
        assertTrue(events.contains("info Bluetooth turned on"));
        // After the STATE_ON broadcast the context has an adapter, so scanning starts.
        assertTrue(call("StartScan", false).getAsBool());

        assertTrue(call("SetAdaptorStatus", false).getAsBool());
        assertFalse(adapter.isEnabled());
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertTrue(events.contains("info Turning off Bluetooth"));
        // Unlike the reset case in connect_fifth133..., an outside STATE_OFF does not make the
        // context turn the radio back on.
        assertFalse("Bluetooth turned off from elsewhere stays off", adapter.isEnabled());
    }

    @Test
    public void startScan_reportsEachDeviceOnce() throws Exception {
        opened();
        assertTrue(call("StartScan", false).getAsBool());
        advertise(-60);
        advertise(-50);
        // Only the first sighting is reported, so rssi is -60, not -50. The record bytes come back
        // hex-encoded as rawScanRecord.
        assertEquals(Arrays.asList("info Start scan", "deviceFound {\"name\":\"Thermometer\",\"address\":\"" + ADDRESS
                + "\",\"rssi\":-60,\"manufId\":\"4c\",\"manufData\":\"0AFF\",\"rawScanRecord\":\"05FF4C000AFF\"}"), events);
    }

    @Test
    public void startScan_withDuplicates_reportsEverySighting_andEachStartForgetsTheLast() throws Exception {
        opened();
        call("StartScan", true);
        advertise(-60);
        advertise(-50);
        call("StartScan", false);
        advertise(-40);
        // Two sightings with duplicates allowed, plus one after the restart: the device is
        // reported again because the restart forgets it. That gives 2 + 1 = 3.
        assertEquals(3, events.stream().filter(event -> event.startsWith("deviceFound")).count());
    }

    @Test
    public void stopScan_dropsLaterResults_scanStoppedOneSecondLater() throws Exception {
        opened();
        call("StartScan", false);
        // The callback is taken before StopScan so a result can be delivered after the scan has
        // stopped.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        call("StopScan");
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(new byte[0]), -60, 0));
        // At 999 ms the delayed scanStopped report has not run yet, and the late result produced
        // no event.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(Arrays.asList("info Start scan", "info Stop scan"), events);
        idle(1);
        // One more second, about 2 s in all, lets the delayed report fire as the third event.
        assertEquals("scanStopped ", events.get(2));
    }

    @Test
    public void connect_reportsTheConnection() throws Exception {
        opened();
        assertTrue(call("Connect", ADDRESS).getAsBool());
        shadowOf(gatt()).notifyConnection(ADDRESS);
        // The order is fixed: the attempt, then the raw state change with status and new state,
        // then the connected event.
        assertEquals(Arrays.asList("info attemptConnect", "connectionStateChange status:0, newState:2", "deviceConnected "), events);
        // A malformed address returns false rather than throwing, since the return value is read
        // here.
        assertFalse(call("Connect", "not an address").getAsBool());
    }

    @Test
    public void connect_dropWhileConnecting_retriedThreeTimes_thenDisconnected() throws Exception {
        opened();
        call("Connect", ADDRESS);
        for (int attempt = 0; attempt < 4; attempt++) {
            BluetoothGatt attemptGatt = gatt();
            // Each drop with status 8 while connecting closes that attempt's GATT. The next second
            // then lets a pending retry run.
            peripheral().onConnectionStateChange(attemptGatt, 8, BluetoothProfile.STATE_DISCONNECTED);
            assertTrue(shadowOf(attemptGatt).isClosed());
            idle(1);
        }
        // Four drops give three retries. The fourth drop ends the attempts, reports a disconnect
        // and clears the connection.
        assertEquals(3, events.stream().filter(event -> event.equals("info Auto reconnect " + ADDRESS)).count());
        assertEquals("deviceDisconnected ", lastEvent());
        assertNull(gatt());
        // A new Connect from the app gets fresh retries
        call("Connect", ADDRESS);
        peripheral().onConnectionStateChange(gatt(), 8, BluetoothProfile.STATE_DISCONNECTED);
        idle(1);
        // The count rises from 3 to 4, showing that a new Connect resets the retry budget.
        assertEquals(4, events.stream().filter(event -> event.equals("info Auto reconnect " + ADDRESS)).count());
    }

    @Test
    public void connect_133WhileConnected_asksTheGattToConnectAgain() throws Exception {
        opened();
        call("Connect", ADDRESS);
        peripheral().onConnectionStateChange(gatt(), 133, BluetoothProfile.STATE_CONNECTED);
        // The status-133 report is followed by a second, successful state change from the shadow,
        // which the context asked to connect again.
        assertEquals(Arrays.asList("info attemptConnect", "connectionStateChange status:133, newState:2",
                "connectionStateChange status:0, newState:2", "deviceConnected "), events);
    }

    @Test
    public void connect_fifth133ResetsBluetooth_andReconnectsAfterStateOn() throws Exception {
        opened();
        for (int attempt = 0; attempt < 5; attempt++) {
            if (gatt() == null) {
                // Connect is called only when no connection is pending, so retries the context
                // schedules itself are not doubled.
                call("Connect", ADDRESS);
            }
            // No reset happens before the fifth drop with status 133.
            assertFalse(events.contains("info Reset BT"));
            peripheral().onConnectionStateChange(gatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
            idle(1);
        }
        assertEquals("info Reset BT", lastEvent());
        // The reset shows up as the radio being switched off.
        assertFalse(adapter.isEnabled());
        events.clear();
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
        broadcastState(BluetoothAdapter.STATE_OFF);
        // After STATE_OFF during a reset, the context turns the radio back on itself.
        assertTrue(adapter.isEnabled());
        broadcastState(BluetoothAdapter.STATE_ON);
        // On STATE_ON it reconnects to the saved address. That info text has no space before the
        // address.
        assertEquals(Arrays.asList("info BT Reset Turning off Bluetooth", "info Turning on Bluetooth", "info Bluetooth turned on",
                "info Reconnect after BT reset" + ADDRESS, "info attemptConnect"), events);
    }

    @Test
    public void disconnect_reportsAndClosesTheGatt() throws Exception {
        connected();
        BluetoothGatt connection = gatt();
        events.clear();
        call("Disconnect");
        assertEquals("deviceDisconnected ", lastEvent());
        // Disconnect closes the GATT it held, and the context then holds none.
        assertTrue(shadowOf(connection).isClosed());
        assertNull(gatt());
        // Disconnect while connecting, and while a retry waits, reconnects no more
        call("Connect", ADDRESS);
        call("Disconnect");
        // A late disconnect callback after Disconnect still reports the disconnect but starts no
        // new attempt.
        peripheral().onConnectionStateChange(gatt(), 0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("deviceDisconnected ", lastEvent());
        call("Connect", ADDRESS);
        peripheral().onConnectionStateChange(gatt(), 8, BluetoothProfile.STATE_DISCONNECTED);
        call("Disconnect");
        idle(1);
        // Disconnect while a retry waits cancels it, so no "Auto reconnect" event appears after
        // the delay.
        assertFalse(events.contains("info Auto reconnect " + ADDRESS));
    }

    @Test
    public void discoverServices_reportsServicesAndCharacteristics_orTheFailure() throws Exception {
        discovered();
        // properties 26 is READ 2 + WRITE 8 + NOTIFY 16, and permissions 1 is PERMISSION_READ,
        // both taken from discovered().
        assertEquals("serviceDiscoverySuccess [{\"uuid\":\"" + SERVICE + "\",\"characteristics\":[{\"uuid\":\"" + CHARACTERISTIC
                + "\",\"serviceUuid\":\"" + SERVICE + "\",\"properties\":26,\"permissions\":1}]}]", lastEvent());
        peripheral().onServicesDiscovered(gatt(), 129);
        // A failed discovery passes the callback's status through unchanged as the event level.
        assertEquals("serviceDiscoveryFailed 129", lastEvent());
    }

    @Test
    public void readCharacteristic_reportsTheHexValue_orTheFailure() throws Exception {
        BluetoothGattCharacteristic characteristic = discovered();
        characteristic.setValue(new byte[] {0x0A, (byte) 0xFF});
        assertTrue(call("ReadCharacteristic", SERVICE, CHARACTERISTIC).getAsBool());
        // The value is reported as uppercase hex, two digits per byte, so {0x0A, 0xFF} becomes
        // "0AFF".
        assertEquals("readCharacteristicSuccess {\"value\":\"0AFF\",\"characteristicUuid\":\"" + CHARACTERISTIC
                + "\",\"serviceUuid\":\"" + SERVICE + "\"}", lastEvent());
        // A read callback with a nonzero status reports the failure with that status as the level.
        peripheral().onCharacteristicRead(gatt(), characteristic, 2);
        assertEquals("readCharacteristicFailed 2", lastEvent());
    }

    @Test
    public void writeCharacteristic_sendsTheHexBytes_orReportsTheFailure() throws Exception {
        BluetoothGattCharacteristic characteristic = discovered();
        assertTrue(call("WriteCharacteristic", SERVICE, CHARACTERISTIC, "0AFF").getAsBool());
        // "0AFF" is decoded by WriteCharacteristic into the two bytes 10 and -1 before the shadow
        // records the write.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, shadowOf(gatt()).getLatestWrittenBytes());
        assertEquals("writeCharacteristicSuccess ", lastEvent());
        peripheral().onCharacteristicWrite(gatt(), characteristic, 3);
        assertEquals("writeCharacteristicFailed 3", lastEvent());
    }

    @Test
    public void setCharacteristicNotification_writesTheDescriptor_thenReportsEachNewValue() throws Exception {
        BluetoothGattCharacteristic characteristic = discovered();
        assertTrue(call("SetCharacteristicNotification", SERVICE, CHARACTERISTIC, true).getAsBool());
        // The enable value is what reached the descriptor write, not only the local notification
        // flag.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
        assertEquals("setCharacteristicNotificationSuccess ", lastEvent());
        peripheral().onDescriptorWrite(gatt(), characteristic.getDescriptor(CCCD), 3);
        assertEquals("setCharacteristicNotificationFailed 3", lastEvent());
        characteristic.setValue(new byte[] {0x01});
        // A changed value is reported with the same hex-and-UUIDs layout as a read.
        peripheral().onCharacteristicChanged(gatt(), characteristic);
        assertEquals("characteristicChanged {\"value\":\"01\",\"characteristicUuid\":\"" + CHARACTERISTIC
                + "\",\"serviceUuid\":\"" + SERVICE + "\"}", lastEvent());
        call("SetCharacteristicNotification", SERVICE, CHARACTERISTIC, false);
        // Calling again with false writes the disable value to the same descriptor.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
    }

    @Test
    public void deviceInformation() throws Exception {
        // ANDROID_ID is set in Robolectric's settings first, so GetDeviceId has a known value to
        // return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call("GetDeviceId").getAsString());
        assertEquals(Build.MODEL, call("GetDeviceModel").getAsString());
        assertEquals(Build.VERSION.RELEASE, call("GetDeviceOsVersion").getAsString());
    }

    @Test
    public void moveAppToBackground_movesTheTaskBack() throws Exception {
        call("MoveAppToBackground");
        // The shadow records whether moveTaskToBack ran.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void functionThatThrows_dispatchesError() throws Exception {
        // With no connection, DiscoverServices throws. Since setUp leaves the event list empty,
        // the error is the first event.
        call("DiscoverServices");
        assertTrue(events.get(0).startsWith("error "));
    }
}
