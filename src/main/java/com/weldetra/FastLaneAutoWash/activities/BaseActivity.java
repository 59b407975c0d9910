/*
 * Supplies the base that the app's activities extend: it logs every lifecycle callback and, on
 * onRestart, runs applicationDidBecomeActive, which checks connectivity and then queues a batch of
 * web-service requests. Each request method reads its inputs from the app's SharedPreferences and
 * the AppManager singleton, then adds a Volley JSON request to AppManager's shared
 * httpRequestQueue. The fetching methods store the parsed reply in an AppManager field and send a
 * broadcast Intent so other components can refresh from it. The methods also chain through their
 * callbacks: getAppContent may adopt a location and re-run the content requests, and
 * updateAccountBalance re-runs getAppContent after a successful update. Every failure is logged
 * and otherwise ignored, so no caller learns that a request failed.
 */
package com.weldetra.FastLaneAutoWash.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.GeofenceConfigurationManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 The BaseActivity class is the super class for Activity classes within the application. Methods, attributes and logic used by all activity classes are defined in this class.
 */

public class BaseActivity extends Activity {

    /*
     Log message on invocation of activity onCreate method.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle override calls super first, because Activity requires that call and
        // throws SuperNotCalledException when it is skipped.
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
    }

    /*
     Log message on invocation of activity onStart method.
     */

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside BaseActivity onStart...");
    }

    /*
     Log message on invocation of activity onPause method.
     */

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("INFO", "Inside BaseActivity onPause...");
    }

    /*
     Log message on invocation of activity onRestart method.
     */

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when a stopped activity is shown again, not on first launch, so the
        // refresh below happens on a return to this activity and tags its data with the restart
        // source.
        Log.i("INFO", "Inside BaseActivity onRestart...");

        /*
         Application did become active.
         */

        this.applicationDidBecomeActive("com.weldetra.FastLaneAutoWash.SOURCE_RESTART");
    }

    /*
     Log message on invocation of activity onResume method.
     */

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside BaseActivity onResume...");
    }

    /*
     Log message on invocation of activity onSaveInstanceState method.
     */

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
    }

    /*
     Log message on invocation of activity onRestoreInstanceState method.
     */

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
    }

    /*
     Log message on invocation of activity onStop method.
     */

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("INFO", "Inside BaseActivity onStop...");
    }

    /*
     Log message on invocation of activity onDestroy method.
     */

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("INFO", "Inside BaseActivity onDestroy...");
    }

    /**
     * The source argument is only passed on to getAppContent and getMenuItems, which copy it into
     * their broadcasts so receivers can tell what triggered the new data.
     */
    public void applicationDidBecomeActive(String source) {
        Log.i("INFO","Application Did Become Active... Source [" + source + "]");

        // When offline, nothing is requested and the user sees a dialog instead. When online, the
        // requests are only queued here, so the APPLICATION_DID_BECOME_ACTIVE broadcast below goes
        // out before any response arrives, and it is sent even when no app id is set.
        if(this.isInternetActive() == true) {
            // Every request URL and body carries the app id, so with an empty id this branch makes
            // no request at all.
            if(AppManager.getInstance().getAppId().isEmpty() == false) {
                this.getAppContent(source);
                this.getMenuItems(source);
                this.getPushNotificationHistory();

                String deviceId = AppManager.getInstance().getDeviceId_2();

                // With no device id yet, the device is registered and the registration callback
                // stores the id; otherwise the stored id is used to log this access. The three
                // fetches above are queued before this branch, so on a first run they go out with
                // an empty device id.
                if(deviceId.isEmpty() == true) {
                    this.createAppUserDevice();
                }
                else {
                    Log.i("INFO", "Loaded Device ID [" + deviceId + "]");
                    this.logAccess();
                }
            }

            Intent intent = new Intent();
            intent.setAction("com.weldetra.FastLaneAutoWash.APPLICATION_DID_BECOME_ACTIVE");
            this.sendBroadcast(intent);
        }
        else {
            // The OK button only dismisses the dialog, and nothing retries until this method is
            // called again.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    public boolean isInternetActive() {
        // getActiveNetworkInfo returns null when there is no default network, and the null check
        // below turns that into false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as active, so requests can still fail
        // while the link comes up.
        boolean isInternetActive = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        Log.i("INFO", "Internet Active [" + isInternetActive + "]");

        return isInternetActive;
    }

    /**
     * The address is matched against Android's built-in email pattern, and the matcher is created
     * from it directly, so email must not be null.
     */
    public boolean isValidEmail(String email) {
        Log.i("INFO", "Checking for Email Validity [" + email + "]");

        boolean isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        return isValid;
    }

    /**
     * Signs blueprint with HMAC-SHA256, keyed by the UTF-8 bytes of secretKey, and returns the
     * 32-byte digest as Base64 without line breaks, which comes to 44 characters. Any failure,
     * such as an unavailable algorithm or an invalid key, is logged and yields an empty string, so
     * callers get a blank hash rather than an exception.
     */
    private String generateHashHMAC(String blueprint, String secretKey) {
        Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprint + "]");

        String hash = "";

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), mac.getAlgorithm()));

            hash = Base64.encodeToString(mac.doFinal(blueprint.getBytes("UTF-8")), Base64.NO_WRAP);

            Log.i("INFO", "Generated Hash HMAC [" + hash + "]");
        }
        catch(Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        return hash;
    }

    /**
     * Registers this install with the backend. On success the returned deviceId becomes the
     * identity the other requests send: it is saved to SharedPreferences, sent as a OneSignal tag
     * and set as a Crashlytics custom key. The app version string is fixed in code and matches the
     * one used by logAccess and by the balance hash.
     */
    public void createAppUserDevice() {
        Log.i("INFO", "Create App User Device...");

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("ostype", "android");
        postParameters.put("osversion", Build.VERSION.RELEASE);
        postParameters.put("appversion", "1.2");
        // The device model is the manufacturer and the model joined by one space.
        postParameters.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        // A missing or non-boolean error field throws JSONException, which the catch below turns
        // into a log line, leaving no device id stored.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Create App User Device) = [" + jsonObject.toString() + "]");

                try {
                    if(jsonObject.getBoolean("error") == true) {
                        Log.i("INFO", "Error Creating App User Device...");
                    }
                    else {
                        // getString throws when deviceId is absent, which also ends in the catch
                        // with nothing saved.
                        String deviceId = jsonObject.getString("deviceId");
                        Log.i("INFO", "Got Device ID [" + deviceId + "]");

                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
                        SharedPreferences.Editor myEditor = sharedPreferences.edit();
                        myEditor.putString("com.weldetra.FastLaneAutoWash.KEY_DEVICE_ID", deviceId);
                        // commit writes synchronously, so the id is stored before the tag,
                        // crash-key and token steps below run.
                        myEditor.commit();

                        JSONObject onesignalTags = new JSONObject();
                        onesignalTags.put("deviceId", deviceId);
                        OneSignal.sendTags(onesignalTags);

                        // Attaches the device id to later crash reports.
                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);

                        String currentFirebaseMessagingDeviceToken = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String OneSignalPlayerId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_ONESIGNAL_PLAYER_ID", "");

                        // The messaging token and the player id must both be stored already; if
                        // either is still empty, the pair is not forwarded from here.
                        if(currentFirebaseMessagingDeviceToken.equals("") == false && OneSignalPlayerId.equals("") == false) {
                            AppManager.getInstance().saveDeviceTokenPlayerId(currentFirebaseMessagingDeviceToken, OneSignalPlayerId);
                        }
                    }
                }
                catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.appbackend.example/ws/mobile/createappuserdevice.php";
        // new JSONObject(map) turns the string map into the request body, so every value is sent
        // as a JSON string.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParameters), listener, errorListener);
        // Caching is off so each call reaches the server. This request keeps Volley's default
        // retry policy, unlike most of the requests below.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Fetches content that depends on no device, user or location, stores it whole in
     * AppManager.networkAppContent, and then broadcasts that it arrived.
     */
    public void getNetworkAppContent(String source) {
        Log.i("INFO", "Get Network App Content... Source [" + source + "]");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Get Network App Content) [Length " + jsonObject.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(jsonObject);
                // The response replaces any earlier content. Receivers must read it from
                // AppManager, since the intent carries only the source.
                AppManager.getInstance().networkAppContent = jsonObject;

                Intent intent = new Intent();
                intent.setAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages
                // that are in the stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.weldetra.FastLaneAutoWash.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.appbackend.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxxxx";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // Replaces Volley's default policy with a 0 ms initial timeout and a maximum of -1
        // retries; most of the requests below set the same policy.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Loads per-user content for the stored email, device and location. The callback handles two
     * cases: when exactly one location comes back and none is stored, it adopts that location and
     * restarts the refresh; otherwise it publishes the content. The locationId used in the URL is
     * read once here, so the callback's test sees the value as it was when the request was sent.
     */
    public void getAppContent(String source) {
        Log.i("INFO", "Get App Content... Source [" + source + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String email = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String deviceId = AppManager.getInstance().getDeviceId_2();
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Get App Content) [Length " + jsonObject.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(jsonObject);
                AppManager.getInstance().appContent = jsonObject;

                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
                SharedPreferences.Editor myEditor = sharedPreferences.edit();

                try {
                    // Example: with no stored location and one entry whose locationId is L, L is
                    // saved and the refresh runs again. With two entries, or with a location
                    // already stored, the else branch runs. A missing locations array throws
                    // JSONException, which skips both branches and the broadcast.
                    if(AppManager.getInstance().appContent.getJSONArray("locations").length() == 1 && "".equals(locationId) == true) {
                        JSONArray jsonArray = AppManager.getInstance().appContent.getJSONArray("locations");

                        for(int i = 0; i < jsonArray.length(); i++) {
                            String lId = jsonArray.getJSONObject(i).optString("locationId");

                            // An entry with an empty id is skipped. If the single entry has no id,
                            // neither branch does its work and no content broadcast is sent.
                            if(lId.isEmpty() == false) {
                                myEditor.putString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", lId);
                                // The id must be committed before the refresh calls below, because
                                // they read KEY_LOCATION_ID from SharedPreferences. The re-run
                                // getAppContent then finds it set and takes the else branch
                                // instead of repeating this one.
                                myEditor.commit();

                                // A customer is created only when a publishable key is configured.
                                if(AppManager.getInstance().getStripePublishableKey().isEmpty() == false) {
                                    AppManager.getInstance().createStripeCustomerId();
                                } // if

                                try {
                                    JSONObject onesignalTags = new JSONObject();
                                    onesignalTags.put("locationId", lId);
                                    OneSignal.sendTags(onesignalTags);
                                }
                                catch(JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }

                                // Reports the chosen location to the backend. This POST and the
                                // three refreshes are queued independently, so their responses may
                                // arrive in any order.
                                saveLocationId(lId);

                                getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                getMenuItems("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                getPushNotificationHistory();

                                // Stops after the first usable id; because of the length check
                                // above, the loop has only one entry anyway.
                                break;
                            }
                        }
                    }
                    else {
                        AppManager.getInstance().preloadImages();

                        // settings.activeSubscription is required. If settings or that key is
                        // missing, a JSONException skips the tag, the broadcast and the geofence
                        // setup.
                        String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                        String currentActiveSubscription = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
                        // The tag is sent only when none is stored yet or the value has changed,
                        // and the stored copy is updated afterwards, so repeated refreshes do not
                        // resend an unchanged value. Example: stored A and received B, so B is
                        // tagged and stored; receiving B again sends nothing.
                        if(currentActiveSubscription.equals("") == true || activeSubscription.equals(currentActiveSubscription) == false) {
                            try {
                                JSONObject onesignalTags = new JSONObject();
                                onesignalTags.put("activeSubscription", activeSubscription);
                                OneSignal.sendTags(onesignalTags);
                            }
                            catch(JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            myEditor.putString("com.weldetra.FastLaneAutoWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                            myEditor.commit();
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intent.putExtra("com.weldetra.FastLaneAutoWash.SOURCE", source);
                        // Sent after AppManager.appContent has been replaced, so receivers read
                        // the new content.
                        sendBroadcast(intent);

                        /*
                         Configure the geofences in the background once the app content has been received.
                         */

                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // This runs after every content response that reaches this branch,
                                // including the refreshes triggered by location and balance
                                // changes.
                                GeofenceConfigurationManager.getInstance().configureGeofence();
                            }
                        });
                    } // else
                }
                catch(JSONException e) {
                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Only the email is percent-encoded. The app id, device id and location id are appended as
        // they are, so they must not contain characters that need escaping, and empty values are
        // sent as empty parameters.
        String url = "https://www.appbackend.example/ws/mobile/getappcontent.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email) + "&deviceid=" + deviceId + "&locationid=" + locationId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Fetches the menu for the stored location and email. The location is read at call time, so
     * the follow-up call that getAppContent makes after saving a location uses the new id.
     */
    public void getMenuItems(String source) {
        Log.i("INFO", "Get Menu Items... Source [" + source + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + jsonArray.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(jsonArray);
                // The array replaces AppManager.menuItems wholesale, and the broadcast carries the
                // source so receivers can tell a location refresh from a restart.
                AppManager.getInstance().menuItems = jsonArray;

                Intent intent = new Intent();
                intent.setAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.weldetra.FastLaneAutoWash.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");
            }
        };

        // As in getAppContent, only the email is escaped in this URL.
        String url = "https://www.appbackend.example/ws/mobile/getmenuitems.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Loads the push history for this device, user and location into
     * AppManager.pushNotificationHistory. Unlike the content and menu broadcasts, this broadcast
     * carries no source extra.
     */
    public void getPushNotificationHistory() {
        Log.i("INFO", "Get Push Notification History...");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getDeviceId_2();
        String email = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // The whole array is logged as a single string instead of through AppManager's
                // formatted printer.
                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + jsonArray.toString() + "]");

                AppManager.getInstance().pushNotificationHistory = jsonArray;

                Intent intent = new Intent();
                intent.setAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.appbackend.example/ws/mobile/getpushnotificationhistory.php?appid=" + AppManager.getInstance().getAppId() + "&deviceid=" + deviceId + "&email=" + Uri.encode(email) + "&locationid=" + locationId;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Posts a usage record for the stored device id; applicationDidBecomeActive calls it only when
     * that id is non-empty. The response is only logged, so a failed call has no other effect.
     */
    public void logAccess() {
        Log.i("INFO", "Log Access...");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getDeviceId_2();

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("deviceid", deviceId);
        postParameters.put("appversion", "1.2");
        postParameters.put("osversion", Build.VERSION.RELEASE);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Log Access) = [" + jsonObject.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.appbackend.example/ws/mobile/logaccess.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParameters), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Tells the backend which location this device chose; getAppContent calls it after storing an
     * adopted location. The device id is read at call time, so it is sent empty if registration
     * has not yet finished.
     */
    public void saveLocationId(String locationId) {
        Log.i("INFO", "Save Location ID [" + locationId + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getDeviceId_2();

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("locationid", locationId);
        postParameters.put("deviceid", deviceId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Save Location ID) = [" + jsonObject.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.appbackend.example/ws/mobile/savelocationid.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParameters), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Loads the customer record for the stored email and location into AppManager.stripeCustomer
     * and broadcasts its arrival. The intent has no extras, so receivers read the record from
     * AppManager.
     */
    public void stripeGetCustomer() {
        Log.i("INFO", "Stripe Get Customer...");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String email = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + jsonObject.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(jsonObject);
                AppManager.getInstance().stripeCustomer = jsonObject;

                Intent intent = new Intent();
                intent.setAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.appbackend.example/ws/mobile/stripegetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email) + "&locationid=" + locationId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Follows the same flow as stripeGetCustomer but stores into AppManager.monerisCustomer and
     * sends its own action. This request sets no custom retry policy, so Volley's default applies.
     */
    public void monerisGetCustomer() {
        Log.i("INFO", "Moneris Get Customer...");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String email = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + jsonObject.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(jsonObject);
                AppManager.getInstance().monerisCustomer = jsonObject;

                Intent intent = new Intent();
                intent.setAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.appbackend.example/ws/mobile/monerisgetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email) + "&locationid=" + locationId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Posts a new balance together with an HMAC of the request fields. When the server reports no
     * error, it refreshes the app content so screens that listen for content broadcasts pick up
     * the new balance.
     */
    public void updateAccountBalance(String newBalance) {
        Log.i("INFO", "Update Account Balance [" + newBalance + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getDeviceId_2();
        String userEmail = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParameters = new HashMap<String, String>();
        // Example: device id D, app id A, email E and balance 10 give the blueprint D.A.E.1.2.10,
        // where 1.2 is the same fixed version the registration and access calls send. Changing any
        // field or their order changes the hash.
        String blueprint = deviceId + "." + AppManager.getInstance().getAppId() + "." + userEmail + "." + "1.2" + "." + newBalance;
        // The app id serves as the HMAC key; if hashing fails, the hash parameter is sent as an
        // empty string.
        String hash = this.generateHashHMAC(blueprint, AppManager.getInstance().getAppId());
        postParameters.put("deviceid", deviceId);
        postParameters.put("amount", newBalance);
        postParameters.put("hash", hash);
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", userEmail);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + jsonObject.toString() + "]");

                try {
                    if(jsonObject.getBoolean("error") == false) {
                        // The refresh is tagged with its own source so receivers can tell a
                        // balance update from other refreshes. A missing error field skips the
                        // refresh and only logs.
                        getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    }
                }
                catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.appbackend.example/ws/mobile/updatebalance.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParameters), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
