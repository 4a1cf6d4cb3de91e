package org.branenor.datum;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins BEFORE super.onCreate() so the Capacitor bridge
        // sees them when it initialises.
        registerPlugin(DocumentPickerPlugin.class);
        registerPlugin(CompassSensorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
