/*
 * Returns the Settings.Secure.ANDROID_ID string, read through the activity's content resolver. If
 * the context has no activity or the lookup throws, AIR gets an "error" status event and null.
 */
package com.dravalix.ane.function;

import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetDeviceId implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            return FREObject.newObject(Settings.Secure.getString(context.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            context.dispatchStatusEventAsync("error", e.getMessage());
        }
        return null;
    }
}
