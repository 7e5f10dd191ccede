/*
 * Returns Android's user-visible release string, Build.VERSION.RELEASE, to AIR. If wrapping it
 * throws, the message goes out as an "error" status event and null is returned.
 */
package com.dravalix.ane.function;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetDeviceOsVersion implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            return FREObject.newObject(Build.VERSION.RELEASE);
        } catch (Exception e) {
            context.dispatchStatusEventAsync("error", e.getMessage());
        }
        return null;
    }
}
