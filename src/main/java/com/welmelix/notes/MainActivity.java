/*
 * Starts the Capacitor bridge with the microphone permission and home widget plugins. They are
 * registered before super.onCreate, which builds the bridge.
 */
package com.welmelix.notes;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MicrophonePermissionPlugin.class);
        registerPlugin(HomeWidgetPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
