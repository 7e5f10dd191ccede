/*
 * Ends any connection through the shared context, then clears its adapter and returns the closed
 * status code. If either step throws, the message goes out as an "error" status event and null is
 * returned.
 */
package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

public class CloseAdaptor implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            BluetoothLEContext.getInstance().disconnectAndClose();
            // The disconnect runs while the adapter is still set. The tests expect StartScan to
            // fail after this until OpenAdaptor runs again.
            BluetoothLEContext.getInstance().setAdapter(null);
            return FREObject.newObject(BluetoothLEContext.ADAPTOR_STATUS_CLOSED);
        } catch (Exception e) {
            context.dispatchStatusEventAsync("error", e.getMessage());
        }
        return null;
    }
}
