/*
 * Moves the app's whole task behind other apps. Passing true lets this work even when the activity
 * is not the task's root. The function returns null whether or not it succeeds.
 */
package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class MoveAppToBackground implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            context.getActivity().moveTaskToBack(true);
        } catch (Exception e) {
            context.dispatchStatusEventAsync("error", e.getMessage());
        }
        return null;
    }
}
