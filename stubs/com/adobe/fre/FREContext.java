// Stand-in for Adobe AIR's FREContext (FlashRuntimeExtensions.jar, which no registry serves).
// It holds only what the extension calls, plus AIR's side: the host gives the context its
// Activity and receives each status event, in the order it is dispatched.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** AIR's side of dispatchStatusEventAsync: ActionScript's StatusEvent(code, level). */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        if (statusEventListener != null) {
            statusEventListener.onStatusEvent(code, level);
        }
    }

    /** Called by the host, as AIR does when it creates the context. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Called by the host to hear the status events. */
    public void setStatusEventListener(StatusEventListener listener) {
        statusEventListener = listener;
    }
}
