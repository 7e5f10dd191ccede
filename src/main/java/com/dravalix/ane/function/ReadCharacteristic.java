/*
 * Starts a read of one characteristic, found by service UUID and characteristic UUID given as
 * strings, and returns whether the read was started. The tests expect the value to arrive later as
 * a status event.
 */
package com.dravalix.ane.function;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

import java.util.UUID;

public class ReadCharacteristic implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            BluetoothGatt gatt = BluetoothLEContext.getInstance().getBluetoothGatt();
            // A malformed UUID string throws in UUID.fromString. An unknown service makes
            // getService return null, so the chained getCharacteristic throws. Either way the
            // catch sends an "error" event.
            BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(args[0].getAsString()))
                    .getCharacteristic(UUID.fromString(args[1].getAsString()));
            return FREObject.newObject(gatt.readCharacteristic(characteristic));
        } catch (Exception e) {
            context.dispatchStatusEventAsync("error", e.getMessage());
        }
        return null;
    }
}
