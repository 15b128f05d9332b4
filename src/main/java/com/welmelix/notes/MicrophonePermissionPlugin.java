package com.welmelix.notes;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Lets the web app check and request the microphone through Plugin's own checkPermissions and
 * requestPermissions, which serve the "microphone" alias declared here.
 */
@CapacitorPlugin(
    name = "MicrophonePermission",
    permissions = { @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone") }
)
public class MicrophonePermissionPlugin extends Plugin {
}
