package com.dravalix.ane.vo;

import android.bluetooth.BluetoothDevice;

// A device seen by the scan, with the RSSI of its first sighting
public class BluetoothDeviceWithRSSI {
    public BluetoothDevice device;
    public int rssi;
}
