package com.dravalix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

// The class that AIR loads. Every context type gets the one shared BluetoothLEContext.
public class BluetoothLEExtension implements FREExtension {

    @Override
    public void initialize() {

    }

    @Override
    public FREContext createContext(String contextType) {
        return BluetoothLEContext.getInstance();
    }

    @Override
    public void dispose() {

    }
}
