/*
 * Runs as one shared instance whose single synchronized method rebuilds the proximity alerts, so
 * two calls cannot interleave their removals and additions. For each location it builds a
 * broadcast PendingIntent keyed by the location's index, removes the alert on it and adds a new
 * one from the location's coordinates and radius. A second pass then cancels intents left at
 * higher indexes by a longer earlier list.
 */
package com.weldetra.FastLaneAutoWash.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

// Sets a geofence (a proximity alert of the phone's location service) around each car wash
// location of the app content, with the location's detection radius. Called in the background
// each time the app content is received; the alerts of the previous content are replaced.
public class GeofenceConfigurationManager {

    private static final GeofenceConfigurationManager instance = new GeofenceConfigurationManager();

    public static GeofenceConfigurationManager getInstance() {
        return instance;
    }

    public synchronized void configureGeofence() {
        AppManager appManager = AppManager.getInstance();
        // Without fine location permission nothing changes, and alerts from earlier content stay
        // in place.
        if (appManager.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("INFO", "Geofences Not Configured... No Location Permission");
            return;
        }
        LocationManager locationManager = (LocationManager) appManager.getSystemService(Context.LOCATION_SERVICE);
        JSONArray locations = appManager.appContent.optJSONArray("locations");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            String locationId = location.optString("locationId");
            Intent intent = new Intent("com.weldetra.FastLaneAutoWash.GEOFENCE_TRANSITION").setPackage(appManager.getPackageName()).putExtra("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", locationId);
            // The request code i tells the intents apart, since action and package are the same
            // for all and extras do not count toward PendingIntent identity; FLAG_UPDATE_CURRENT
            // reuses the intent at this index with the new location id.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appManager, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Removing first drops any alert made for earlier content at this index before a new
            // one is added on the same intent.
            locationManager.removeProximityAlert(pendingIntent);
            try {
                // Expiration -1 means the alert never expires. An empty or non-numeric latitude,
                // longitude or radius throws NumberFormatException, so that location gets no
                // alert, and its earlier alert has already been removed.
                locationManager.addProximityAlert(Double.parseDouble(location.optString("latitude")), Double.parseDouble(location.optString("longitude")), Float.parseFloat(location.optString("detectionRadiusMeters")), -1, pendingIntent);
                Log.i("INFO", "Configured Geofence for Location [" + locationId + "]");
            } catch (NumberFormatException exception) {
                Log.i("INFO", "No Geofence for Location [" + locationId + "]... No Coordinates");
            }
        }
        // Example: earlier content had 5 locations and the new content has 3. The loop starts at
        // 3, removes and cancels the intents at 3 and 4, and stops at 5, where FLAG_NO_CREATE
        // returns null. An intent without the extra still matches them, because extras are ignored
        // in the lookup.
        for (int i = locations != null ? locations.length() : 0; ; i++) {
            Intent intent = new Intent("com.weldetra.FastLaneAutoWash.GEOFENCE_TRANSITION").setPackage(appManager.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appManager, i, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            if (pendingIntent == null) {
                break;
            }
            locationManager.removeProximityAlert(pendingIntent);
            // Cancelling means a later lookup at this index finds nothing, so a later run's loop
            // stops here.
            pendingIntent.cancel();
        }
    }
}
