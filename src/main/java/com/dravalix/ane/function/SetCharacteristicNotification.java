/*
 * Turns notifications for one characteristic on or off. The characteristic is found by service
 * UUID and characteristic UUID, and the third argument chooses on or off. The call first sets the
 * local notification flag on the GATT connection. It then writes the matching enable or disable
 * value into the characteristic's configuration descriptor and returns whether the descriptor
 * write started. The outcome arrives later as a status event.
 */
package com.dravalix.ane.function;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

import java.util.UUID;

public class SetCharacteristicNotification implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            BluetoothGatt gatt = BluetoothLEContext.getInstance().getBluetoothGatt();
            BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(args[0].getAsString()))
                    .getCharacteristic(UUID.fromString(args[1].getAsString()));
            boolean enable = args[2].getAsBool();
            // This local switch alone only changes whether Android passes changes on. The
            // descriptor write below is what changes the peripheral's side.
            gatt.setCharacteristicNotification(characteristic, enable);
            // The Client Characteristic Configuration descriptor tells the peripheral to notify
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // If the characteristic lacks this descriptor, getDescriptor returns null and this
            // line throws, so the call ends in an "error" event.
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return FREObject.newObject(gatt.writeDescriptor(descriptor));
        } catch (Exception e) {
            context.dispatchStatusEventAsync("error", e.getMessage());
        }
        return null;
    }
}
