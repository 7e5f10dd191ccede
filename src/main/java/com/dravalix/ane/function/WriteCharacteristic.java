/*
 * Writes bytes to one characteristic, found by service and characteristic UUID strings. The bytes
 * are decoded from the hex string in the third argument. It returns whether the write started, and
 * the outcome arrives later as a status event.
 */
package com.dravalix.ane.function;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

import java.util.UUID;

public class WriteCharacteristic implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            BluetoothGatt gatt = BluetoothLEContext.getInstance().getBluetoothGatt();
            BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(args[0].getAsString()))
                    .getCharacteristic(UUID.fromString(args[1].getAsString()));
            // The value is hex, two digits a byte, as getStringValue writes it
            String hex = args[2].getAsString();
            // Halving with integer division drops a trailing odd digit. For example, "0AF" gives
            // one byte, and an empty string gives an empty array.
            byte[] value = new byte[hex.length() / 2];
            for (int i = 0; i < value.length; i++) {
                // Each pair is parsed in base 16 and narrowed to a byte. "0A" gives 10, and "FF"
                // gives 255, stored as -1. A non-hex pair throws NumberFormatException, which
                // becomes an "error" event.
                value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            characteristic.setValue(value);
            return FREObject.newObject(gatt.writeCharacteristic(characteristic));
        } catch (Exception e) {
            context.dispatchStatusEventAsync("error", e.getMessage());
        }
        return null;
    }
}
