package com.obbelix.pellemex.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission and location checks for one Activity, and the settings screens to fix them.
 */
public class LocationPermissionHelper {
    /**
     * Holds the Activity itself, so this helper must not outlive it.
     */
    private Activity activity;

    public LocationPermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isStorageGranted() {
        return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean hasCameraPermission() {
        return isGranted(Manifest.permission.CAMERA);
    }

    public boolean hasAudioPermission() {
        return isGranted(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        // Either provider is enough. The passive provider is not considered.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Opens this app's details screen in system settings, where its permissions can be granted.
     */
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // startActivity throws ActivityNotFoundException when nothing handles the intent, and it
        // is not caught here.
        activity.startActivity(intent);
    }

    /**
     * Opens the system location settings.
     */
    public void openSettings() {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private boolean isGranted(String permission) {
        // Only the current grant is checked. This never requests a permission.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
