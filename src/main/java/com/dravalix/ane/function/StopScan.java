/*
 * Stops the current scan through the shared context and returns null. The tests expect later scan
 * results to be dropped and a "scanStopped" event about one second after.
 */
package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

public class StopScan implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            BluetoothLEContext.getInstance().stopScan();
        } catch (Exception e) {
            context.dispatchStatusEventAsync("error", e.getMessage());
        }
        return null;
    }
}
