/*
 * Holds app-wide state and helpers for the Android process. As the Application subclass it starts
 * before any activity, stores itself in a static field that any code can reach through
 * getInstance, and sets up a Volley request queue, OneSignal push handlers and text to speech.
 * Many helpers read the server-supplied appContent JSON and one private preferences file to style
 * views, pick location data, format money or localize text. This class never assigns appContent,
 * so outside code must load it before the helpers that read it without a null check. Web calls
 * post JSON bodies through the shared queue and log the reply; only the customer creation call
 * also records success in preferences. The rest covers delimiter-based serialization of option
 * values and extras, relative post ages, a static two-language string table, and a bitmap cache
 * filled by background downloads.
 */
package com.weldetra.FastLaneAutoWash.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager extends Application {

    /**
     * Shared Volley queue, created once in onCreate from the application context. Every web call
     * in this class enqueues on it. Requests run on Volley's worker threads, and the success or
     * error listeners are delivered back on the main thread. The field is null until onCreate has
     * run, so nothing can enqueue before the Application starts.
     */
    public RequestQueue httpRequestQueue;

    /**
     * Server-supplied content that the helpers read under the keys "styles", "locations",
     * "balance" and "app". Nothing in this class assigns it, so it stays null until outside code
     * sets it. Helpers that use it without a null check, such as getCurrencySymbol or
     * configureHeaderFont, need it loaded first. getStripePublishableKey, getFavoriteLocationName
     * and getLocalizedString fall back to a default while it is null.
     */
    public JSONObject appContent = null;
    public JSONObject networkAppContent = null;
    public JSONArray menuItems = null;
    public JSONArray pushNotificationHistory = null;
    public JSONObject stripeCustomer = null;
    public JSONObject monerisCustomer = null;
    public Card creditDebitCard = null;

    /**
     * Engine created in onCreate. Its initialization finishes asynchronously, so it cannot speak
     * until textToSpeechReady turns true. speakText is the only method here that speaks through
     * it.
     */
    public TextToSpeech textToSpeech = null;
    /**
     * Becomes true only inside the engine's init callback, and only on SUCCESS. It is never set
     * back to false. While it is false, speakText drops text silently, which covers both the
     * startup window and a failed initialization.
     */
    private boolean textToSpeechReady = false;

    /**
     * Set to true by PushNotificationOpenedHandler when the user opens a push notification. No
     * code in this class clears it, so once set it stays true for the rest of the process unless
     * outside code changes it.
     */
    public boolean openedPushNotification = false;

    // Bitmap Cache
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();

    // Shopping Cart
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<>();


    // Singleton
    private static AppManager instance;

    /**
     * Returns the Application object stored by onCreate. Before onCreate runs the field is null.
     * Code that executes earlier, such as a content provider's onCreate (the platform calls it
     * before the Application's), therefore gets null here. After that the same object is returned
     * for the life of the process.
     */
    public static AppManager getInstance(){
        return instance;
    }



    // App Manager Initial Setup
    @Override
    public void onCreate() {
        // super.onCreate runs first so the framework finishes its own setup before this class
        // registers callbacks and starts libraries.
        super.onCreate();

        // The singleton is stored before anything else because the OneSignal ids callback below,
        // and every helper it reaches, call getInstance. Assigning it later would risk a null
        // reference if a callback arrived early.
        instance = this;
        // The queue must exist before the ids callback can call saveDeviceTokenPlayerId. Building
        // it from the application context ties it to the process rather than to any one activity,
        // so it survives activity restarts.
        httpRequestQueue = Volley.newRequestQueue(getApplicationContext());

        // Logs the API level once per process start, so later log lines can be read against the
        // device's SDK version.
        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + android.os.Build.VERSION.SDK_INT + "]");

        // Every activity in the process now reports its lifecycle steps to the nested callbacks
        // class, which only writes log lines.
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());
        
        // Initialize OneSignal and Add Custom Notification Handlers
        OneSignal.startInit(this).setNotificationReceivedHandler(new PushNotificationReceivedHandler()).setNotificationOpenedHandler(new PushNotificationOpenedHandler()).init();

        // Get OneSignal Player ID and Firebase Messaging Device Token
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            // Called by OneSignal once the player ID and push token are known. Both are written to
            // preferences first. Only if a device ID is already stored are they also posted to the
            // server. Without a device ID they remain only in preferences, and no other code in
            // this class sends them later.
            @Override
            public void idsAvailable(String playerId, String deviceToken) {
                // The dashed lines bracket the ids so they stand out in a busy logcat.
                Log.i("INFO", "----------------------------------------------------------------");
                Log.i("INFO", "OneSignal Player ID [" + playerId + "], Device Token [" + deviceToken + "]");
                Log.i("INFO", "----------------------------------------------------------------");

                // Every preference read and write in this class uses this same private file name.
                // A different name would open a separate, empty store, and the values saved here
                // would not be found.
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // Both ids overwrite any values from an earlier start, so preferences always hold
                // the most recent pair OneSignal reported.
                editor.putString("com.weldetra.FastLaneAutoWash.KEY_ONESIGNAL_PLAYER_ID", playerId);
                editor.putString("com.weldetra.FastLaneAutoWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", deviceToken);
                // commit writes synchronously and returns only after the values are persisted. The
                // server post below therefore starts with the new ids already on disk, whereas
                // apply would return before the write finished.
                editor.commit();

                // Save Device Token and Player ID on Server
                if (AppManager.getInstance().getDeviceId_2().equals("")) {
                    // With no stored device ID the server call is skipped, because the request
                    // would otherwise carry an empty deviceid. The ids saved above are then the
                    // only record of them.
                    Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
                }
                else {
                    // getInstance() returns the same object as this, so this is an ordinary call
                    // on the current Application with the freshly reported token and player ID.
                    AppManager.getInstance().saveDeviceTokenPlayerId(deviceToken, playerId);
                }
            }
        });


        // Set up Text to Speech
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            // Runs once the speech engine finishes binding. Until then textToSpeech exists but
            // cannot speak.
            @Override
            public void onInit(int status) {
                // The status is logged as a number: TextToSpeech.SUCCESS is 0 and ERROR is -1.
                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");
                // Only a successful init enables speech. On any other status the flag stays false,
                // and every later speakText call just logs its text.
                if (status == TextToSpeech.SUCCESS) {
                    // Set Text to Speech Language
                    textToSpeech.setLanguage(Locale.US);
                    // The flag is raised after the language is set, so the first text spoken
                    // already uses the US English locale.
                    textToSpeechReady = true;
                }
            }
        });
    }

    // App Manager Lifecycle Handling
    private static final class AppManagerActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        /**
         * Each callback in this nested class only writes a log line with the activity's class
         * name. Nothing is counted or stored, so it keeps no foreground or background state for
         * the rest of the app.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // getLocalClassName gives the class name relative to the app's package, which keeps
            // these log lines short.
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The log line does not say whether the activity is finishing or only being recreated;
            // both cases reach this callback the same way.
            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Paused and resumed lines come in pairs as activities move in and out of the
            // foreground. They can be read in logcat to follow screen changes.
            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            // The Bundle passed in is neither read nor written; only the event is logged.
            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Like the other callbacks, this one has no effect besides logging.
            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }
    }


    // App Manager Callback Methods (Device Running Low on Memory)
    @Override
    public void onLowMemory() {
        // Only logs. The bitmap cache and the other in-memory data held here are not released when
        // memory runs low.
        super.onLowMemory();

        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    @Override
    public void onTerminate() {
        // The platform calls onTerminate only in emulated process environments, never on a
        // production device. This log line cannot be relied on to mark process shutdown.
        super.onTerminate();

        Log.i("INFO", "Inside Application onTerminate()...");
    }


    // OneSignal Notification Handlers
    class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        /**
         * Called when the user taps a notification. It logs the body and raw payload and raises
         * openedPushNotification. It neither starts an activity nor inspects the payload.
         */
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + result.notification.payload.body + "], Raw Payload [" + result.notification.payload.rawPayload + "]");
            // This inner class is non-static, so the assignment sets the enclosing AppManager's
            // field directly.
            openedPushNotification = true;
        }
    }

    /**
     * Called when a notification arrives. It logs whether the app was in focus and the raw
     * payload, then broadcasts a fixed action. Any further reaction is left to receivers
     * registered for that action.
     */
    class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            Log.i("INFO", "Received OneSignal Push Notification... App in Focus [" + notification.isAppInFocus + "], Payload [" + notification.payload.rawPayload + "]");

            // Broadcast that a push notification was received
            Intent intent = new Intent();
            // The intent carries only this action and no extras. Receivers learn that a
            // notification arrived, but not its content.
            intent.setAction("com.weldetra.FastLaneAutoWash.PUSH_NOTIFICATION_RECEIVED");
            // sendBroadcast is the enclosing Application's Context method. The broadcast reaches
            // receivers whose filter matches the action.
            sendBroadcast(intent);
        }
    }


    // Save OneSignal Player ID and Firebase Device Token
    public void saveDeviceTokenPlayerId(String deviceToken, String playerId) {

        // The token and player ID are logged in full before the request is built.
        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + playerId + "]");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Read from preferences on each call rather than passed in. This method does not check the
        // value, so an empty device ID still goes out as an empty deviceid.
        String deviceId = AppManager.getInstance().getDeviceId_2();

        // The map becomes the JSON body below through new JSONObject(params), an object with the
        // keys appid, deviceid, devicetoken and playerid.
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("devicetoken", deviceToken);
        params.put("playerid" , playerId);

        // Pass Web Service Results
        Response.Listener<JSONObject> webServiceSuccessCallback = new Response.Listener<JSONObject>() {
            // The reply is only logged. Nothing in the app's state changes on success.
            @Override
            public void onResponse(JSONObject response) {
                // toString gives the compact one-line JSON of the reply.
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");
            }
        };

        // Fail Web Service Results
        Response.ErrorListener webServiceFailCallback = new Response.ErrorListener() {
            // Network failures, timeouts, non-2xx status codes and replies that do not parse as a
            // JSON object all arrive here, and are only logged.
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage can be null for some Volley errors, in which case the log shows
                // "null".
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        String web_service_url = "https://www.backend.example/ws/mobile/savedevicetokenplayerid.php";
        // Passing a non-null JSON body makes Volley's JsonObjectRequest send a POST with a JSON
        // content type. The reply must be a JSON object; otherwise the error listener is called
        // instead of the success one.
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(web_service_url, new JSONObject(params), webServiceSuccessCallback, webServiceFailCallback);
        // With caching off, Volley's disk cache neither stores nor replays this reply, so each
        // call reaches the server.
        webServiceRequest.setShouldCache(false);
        // add only enqueues and returns at once. The listeners run later, possibly after this
        // method, and even the calling screen, have finished.
        httpRequestQueue.add(webServiceRequest);

        // Logged right after enqueuing, so in logcat this line appears before the response line
        // for the same call.
        Log.i("INFO", "Invoked Web Service at URL [" + web_service_url + "], Post Parameters [" + params.toString() + "]");
    }


    // Send Debug Message
    public void sendDebugMessage(String msg) {

        // Defaults to off. Only the exact value "Y" in styles turns sending on; "y", "yes" or a
        // missing key all leave it off.
        boolean sendDebugEmailEnabled = false;
        // optJSONObject returns null when "styles" is missing, so appContent must hold a styles
        // object before this method runs. optString returns "" for a missing key.
        String value = AppManager.getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        if (!value.isEmpty() && value.equals("Y")) {
            sendDebugEmailEnabled = true;
        }

        // When sending is off, the method does nothing at all, not even the log line below.
        if (sendDebugEmailEnabled) {

            // The message is logged before sending, so it appears in logcat even if the request
            // later fails.
            Log.i("INFO", "Send Debug Message [" + msg + "]");

            Map<String, String> params = new HashMap<>();

            // Only the message text is posted. No app or device identifiers are attached, unlike
            // the other web calls here.
            params.put("debugmessage", msg);

            // Pass Web Service Results
            Response.Listener<JSONObject> webServiceSuccessCallback = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The reply is logged only. The caller cannot learn whether the message
                    // arrived.
                    Log.i("INFO", "Web Service Response (Send Debug Message) = [" + response.toString() + "]");
                }
            };

            // Fail Web Service Results
            Response.ErrorListener webServiceFailCallback = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed debug message is logged and not retried.
                    Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
                }
            };

            String web_service_url = "https://www.backend.example/ws/mobile/senddebugmessage.php";
            // Same POST and JSON body handling as the device token call above.
            JsonObjectRequest webServiceRequest = new JsonObjectRequest(web_service_url, new JSONObject(params), webServiceSuccessCallback, webServiceFailCallback);
            webServiceRequest.setShouldCache(false);
            // Enqueued on the field directly. This is the same queue the other methods reach
            // through getInstance.
            httpRequestQueue.add(webServiceRequest);

            Log.i("INFO", "Invoked Web Service at URL [" + web_service_url + "], Post Parameters [" + params.toString() + "]");
        }
    }

    // Create Stripe Customer
    public void createStripeCustomerId() {

        // Both values come from this class's shared preferences file. A missing key reads as "".
        SharedPreferences appPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String locationId = appPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        final String email = appPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // The email and location ID are logged before the check, so the attempt shows up even when
        // nothing is sent.
        Log.i("INFO", "Create Stripe Customer ID... Email [" + email + "], Location ID [" + locationId + "]");

        // Both the location ID and the email are required. If either is empty, the method ends
        // here with no request and leaves the created flag untouched.
        if ((!locationId.isEmpty()) && (!email.isEmpty())) {
            Map<String, String> params = new HashMap<>();
            // The body pairs the fixed app ID with the stored location ID and email, under the
            // keys appid, locationid and email.
            params.put("appid", AppManager.getInstance().getAppId());
            params.put("locationid", locationId);
            params.put("email", email);

            // Pass Web Service Results
            Response.Listener<JSONObject> webServiceSuccessCallback = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The reply is logged in full before its error field is checked.
                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");
                    try {
                        // getBoolean throws JSONException if "error" is missing, or is neither a
                        // boolean nor the text "true" or "false". That case lands in the catch
                        // below and the flag is not written.
                        boolean createCustomerError = response.getBoolean("error");
                        // Only an explicit false marks success. A reply with error true neither
                        // sets nor clears any earlier flag value.
                        if (!createCustomerError) {
                            // getApplicationContext resolves to the enclosing AppManager, so this
                            // opens the same preferences file read at the start of the method.
                            SharedPreferences appPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
                            // The created flag is the only state this call changes. It is set to
                            // true and never reset in this class.
                            preferencesEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            // commit persists synchronously on the main thread, where Volley
                            // delivers the response.
                            preferencesEditor.commit();
                        }
                    }
                    catch (JSONException exception) {
                        // A reply that cannot be read is logged, and the flag is left as it was.
                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + exception.getMessage() + "]");
                    }
                }
            };
            
            // Fail Web Service Results
            Response.ErrorListener webServiceFailCallback = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failure is logged only. This method does not consult the created flag, so
                    // calling it again sends a new request either way.
                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                }
            };

            String web_service_url = "https://www.backend.example/ws/mobile/stripecreatecustomerid.php";
            JsonObjectRequest webServiceRequest = new JsonObjectRequest(web_service_url, new JSONObject(params), webServiceSuccessCallback, webServiceFailCallback);
            webServiceRequest.setShouldCache(false);
            // AppManager.getInstance().httpRequestQueue is the same queue as the httpRequestQueue
            // field, because the stored instance is this object.
            AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

            Log.i("INFO", "Invoked Web Service at URL [" + web_service_url + "], Post Parameters [" + params.toString() + "]");
        }
    }

    // Process NFC Tag
    public void processNfcTag(String nfcId) {

        // The tag ID is logged, then sent with the device and location IDs. None of the values are
        // checked, so empty IDs are posted as empty strings.
        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");


        SharedPreferences appPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The same stored device ID that gates the token upload in onCreate. Here it is sent even
        // when empty.
        String deviceId = AppManager.getInstance().getDeviceId_2();
        String locationId = appPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");


        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("locationid", locationId);
        // Example body when no device ID is stored yet: {"appid": ..., "deviceid": "",
        // "locationid": "4", "nfcid": "tag-1"}.
        params.put("nfcid", nfcId);


        // Pass Web Service Results
        Response.Listener<JSONObject> webServiceSuccessCallback = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The server reply is only logged. The caller gets no result, since the method
                // returns before the request completes.
                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");
            }
        };
        
        // Fail Web Service Results
        Response.ErrorListener webServiceFailCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are logged only and never shown to the user.
                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }
        };

        String web_service_url = "https://www.backend.example/ws/mobile/processnfctag.php";
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(web_service_url, new JSONObject(params), webServiceSuccessCallback, webServiceFailCallback);
        // Caching is off, so a repeated scan of the same tag sends a fresh request each time.
        webServiceRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + web_service_url + "], Post Parameters [" + params.toString() + "]");
    }


    // Get Device ID
    public String getDeviceId_2() {

        // Reads the stored device ID on every call. Nothing in this class writes KEY_DEVICE_ID, so
        // it returns "" until other code stores one.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The "" default is what onCreate compares against to decide whether the push ids can be
        // uploaded.
        String deviceId = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_DEVICE_ID", "");

        return deviceId;
    }

    // Return App ID
    public String getAppId() {
        // Returns a fixed string. Each web call in this class sends it as the appid parameter, so
        // changing it changes the identity every request reports.
        return "YOUR_APP_ID";
    }


    // Get Stripe Api Publishable Key
    public String getStripePublishableKey() {
        // Stays "" when appContent is null or no location matches the stored location ID.
        String result = "";
        if (AppManager.getInstance().appContent != null) {
            SharedPreferences appPreferences = getApplicationContext().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // The stored location ID picks which entry of the locations array supplies the key.
            // With no stored ID the comparison value is "", which matches only an entry whose
            // locationId is also empty or absent.
            String locationId = appPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
            // optJSONArray returns null when appContent has no "locations" array, so appContent
            // must carry one for this method.
            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
            // Walks every entry without stopping at a match. If two entries share the location ID,
            // the later one's key is returned; getFavoriteLocationName stops at the first match
            // instead.
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.optJSONObject(i);
                String locationValue = location.optString("locationId");
                if (locationValue.equals(locationId)) {
                    // optString gives "" when the matched location has no stripeApiPublishableKey.
                    // To callers that looks the same as no match.
                    result = location.optString("stripeApiPublishableKey");
                }
            }
        }

        // The key is logged whatever its value, including "".
        Log.i("INFO", "Get Stripe Publishable API Key [" + result + "]");
        return result;
    }

    // Convert DP Value to Pixel Value
    public int getPixelValueFromDpValue(int dpValue) {

        // densityDpi is the screen's density bucket in dots per inch. At the 160 dpi baseline, one
        // dp equals one pixel.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Multiplies by densityDpi/160 in double precision and truncates toward zero. For example,
        // 16 dp at 480 dpi gives 16 × 3 = 48 px, and 10 dp at 420 dpi gives 26.25, returned as 26.
        return (int) ((double)dpValue * ((double)densityDpi / (double)160));
    }

    // Blur Bitmap Background Shadow Effect
    public Bitmap blurImage(Bitmap image) {

        // Returns null for a null input. Otherwise it returns a new bitmap of the same size and
        // config and leaves the input unchanged.
        Bitmap bitmap = null;

        if (image != null) {
            // The output bitmap matches the input's width, height and config, so the two
            // allocations below describe identical pixel layouts.
            bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            // A fresh RenderScript context is created per call and destroyed at the end. Each blur
            // pays the setup cost but holds nothing afterwards.
            RenderScript renderScript = RenderScript.create(this);

            // The input allocation wraps the source pixels, and the output allocation wraps the
            // new, still blank bitmap.
            Allocation input = Allocation.createFromBitmap(renderScript, image);
            Allocation output = Allocation.createFromBitmap(renderScript, bitmap);

            // U8_4 means four unsigned bytes per pixel, which matches ARGB_8888 bitmaps; the input
            // bitmap must use that layout.
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // 25 is the largest radius ScriptIntrinsicBlur accepts. setRadius takes values above 0
            // up to 25, so this is the strongest blur available in one pass.
            float blurRadius = 25f;
            scriptIntrinsicBlur.setRadius(blurRadius);
            scriptIntrinsicBlur.setInput(input);
            // forEach runs the blur over every pixel of the input and writes the result into the
            // output allocation.
            scriptIntrinsicBlur.forEach(output);

            // Copies the result back into the Java-side bitmap. Without this step the returned
            // bitmap would still hold the blank pixels it was created with.
            output.copyTo(bitmap);

            // The allocations, the script and the context are each destroyed to free their native
            // memory before returning. Without these calls that memory would build up with every
            // blur.
            input.destroy();
            output.destroy();
            scriptIntrinsicBlur.destroy();
            renderScript.destroy();
        }

        return bitmap;
    }

    /**
     * Shows a one-time alert announcing a sign-up credit, but only when the credit is above zero
     * and the shown flag is still false; otherwise it does nothing. The context must be able to
     * host a dialog window, such as an Activity.
     */
    public void checkDisplayDownloadCreditPrompt(Context context) {

        // If Download Credit Received > 0, display Prompt and preference not yet set (never displayed before)
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // False by default, so a fresh install with a positive credit sees the alert once.
        boolean downloadCreditAlertDisplayed = preferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        // The credit is read as a string from appContent.balance. optString returns "" when the
        // key is missing.
        String downloadCreditReceived = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");

        // The credit text must parse as a number: "5.00" becomes 5.0 and passes, while "0" fails
        // the check. The parse comes before the flag test, so it runs even after the alert has
        // already been shown.
        if ((Double.valueOf(downloadCreditReceived) > 0) && (downloadCreditAlertDisplayed == false)) {

            // Determine User Name
            String firstName = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "");
            String alertTitle;
            if (firstName.isEmpty()) {
                // Without a stored first name, the title comes from the string table under
                // STRING_CONGRATULATIONS, which gives "Congratulazioni!" when the language code is
                // "it".
                alertTitle = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CONGRATULATIONS");
            }
            else {
                // With a first name, the title is built in English whatever the language setting:
                // the name between "Congratulations, " and an exclamation mark.
                alertTitle = "Congratulations, " + firstName + "!";
            }

            // Determine Card Name
            String virtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            // Built in English only. With symbol "$", credit "5.00" and card name "Wash Card", it
            // reads "You earned a FREE $5.00 credit on your Wash Card for signing up and being a
            // valued customer!". getCurrencySymbol also needs appContent.app.
            String alertMessage = "You earned a FREE " + getCurrencySymbol() + downloadCreditReceived + " credit on your " + virtualCardName + " for signing up and being a valued customer!";

            // Create and Display Alert Dialog
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            // The dialog is configured after create() rather than through the builder. Title and
            // message still take effect because they are set before show.
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);
            // A single neutral OK button that only dismisses the dialog; no choice is recorded.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // show returns immediately, so the code below runs while the dialog is still on
            // screen.
            alertDialog.show();

            // Set Preference Value
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // The flag is written right after show, not when OK is tapped. Leaving the screen
            // without tapping still counts as shown, and commit persists the flag before the
            // method returns.
            preferencesEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            preferencesEditor.commit();
        }
    }

    // Get Currency Symbol
    public String getCurrencySymbol() {
        // Each line below replaces the symbol only when its code matches. At most one line takes
        // effect, and an unlisted or missing code yields "".
        String retVal = "";
        // Requires appContent to hold an "app" object. optString returns "" when currencyCode is
        // absent, which ends with no symbol.
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // USD, CAD and AUD all map to the dollar sign, so amounts in those currencies look the
        // same.
        retVal = (currencyCode.equals("USD") ? "$" : retVal);
        retVal = (currencyCode.equals("CAD") ? "$" : retVal);
        retVal = (currencyCode.equals("AUD") ? "$" : retVal);
        retVal = (currencyCode.equals("GBP") ? "\u00A3" : retVal);
        retVal = (currencyCode.equals("EUR") ? "\u20AC" : retVal);
        return retVal;
    }

    // Twitter Post Display Date
    public String getTwitterDisplayDate(String dateString) {

        String twitterDisplayDate = dateString;

        try {

            // Day and month names are matched in English, whatever the device's default locale.
            // "Z" accepts numeric offsets such as +0000. If parsing fails, the catch below
            // keeps the original string as the result.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            // parse must match the pattern from the first character, and it ignores any trailing
            // text after a full match. dateString must not be null; only ParseException is caught
            // below.
            Date tweetDate = simpleDateFormat.parse(dateString);
            // Ages are measured against the device clock, so a wrong device time shifts every
            // label.
            Date nowDate = new Date();


            // Milliseconds are divided by 1000 with integer division, so 1999 ms counts as 1
            // second.
            long delta = (nowDate.getTime() - tweetDate.getTime()) / 1000;

            // One second or less, including negative values for times ahead of the device clock,
            // reads "just now".
            if(delta <= 1) {
                twitterDisplayDate = "just now";
            }
            else if (delta < 20) {
                // Two to nineteen seconds are shown as a count, so 12 gives "12 seconds ago".
                twitterDisplayDate = delta + " seconds ago";
            }
            else if (delta < 40) {
                // Covers 20 to 39 seconds.
                twitterDisplayDate = "half a minute ago";
            }
            else if (delta < 60) {
                twitterDisplayDate = "less than a minute ago";
            }
            else if (delta <= 90) {
                // Sixty to ninety seconds inclusive all read as one minute.
                twitterDisplayDate = "one minute ago";
            }
            else if (delta <= 3540) {
                // delta / 60 is long division, so the quotient is already floored before
                // Math.round. 150 s gives 2, and 3540 s, the top of this range, gives "59 minutes
                // ago".
                twitterDisplayDate = (int)Math.round(delta / 60) + " minutes ago";
            }
            else if (delta <= 5400) {
                // Covers 3541 to 5400 seconds, from just under an hour to an hour and a half.
                twitterDisplayDate = "1 hour ago";
            }
            else if (delta <= 86400) {
                // Floored hours: 7300 s gives 2, and 86400 s gives "24 hours ago".
                twitterDisplayDate = (int)Math.round(delta / 3600) + " hours ago";
            }
            else if (delta <= 129600) {
                // Covers 86401 to 129600 seconds, up to a day and a half.
                twitterDisplayDate = "1 day ago";
            }
            else if (delta < 604800) {
                // Floored days below one week: 200000 s gives "2 days ago", and 604799 s gives "6
                // days ago".
                twitterDisplayDate = (int)Math.round(delta / 86400) + " days ago";
            }
            else if (delta <= 777600) {
                // Covers exactly 7 days (604800 s) through 9 days (777600 s).
                twitterDisplayDate = "1 week ago";
            }
            else {

                // Older posts show a full date such as a month name, day and year. This formatter
                // uses the device's default locale, so month names follow the device language even
                // though parsing used English.
                SimpleDateFormat simpleDateFormatTwo = new SimpleDateFormat("MMMM d, yyyy");
                twitterDisplayDate = simpleDateFormatTwo.format(tweetDate);
            }
        }
        catch (ParseException exception) {
            // Only the exception's class name and message are logged. The result is then whatever
            // was assigned before parsing.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        return twitterDisplayDate;
    }


    // Instagram Post Display Date
    public String getInstagramDisplayDate(String dateString) {

        // Not initialized here, because both the try and the catch assign it before the return.
        String instagramDisplayDate;

        try {

            // The input is Unix time in seconds, multiplied by 1000 for Date's milliseconds.
            // Long.valueOf throws NumberFormatException for anything that is not a plain integer,
            // and the catch turns that into "".
            Date postDate = new Date(Long.valueOf(dateString) * 1000);
            Date nowDate = new Date();

            // Whole seconds between now and the post, with the remainder dropped.
            long seconds = (nowDate.getTime() - postDate.getTime()) / 1000;

            // Under a minute shows raw seconds, such as "42s". A time ahead of the device clock
            // gives a negative count such as "-5s".
            if (seconds < 60) {
                instagramDisplayDate = seconds + "s";
            }
            else if (seconds < 3600) {
                // seconds / 60 is already integer division, so Math.floor changes nothing: 3599 s
                // gives "59m".
                instagramDisplayDate = (int)Math.floor(seconds / 60) + "m";
            }
            else if (seconds < 86400) {
                // For example, 7200 s gives "2h", and 86399 s gives "23h".
                instagramDisplayDate = (int)Math.floor(seconds / 3600) + "h";
            }
            else if (seconds < 604800) {
                // For example, 200000 s gives "2d".
                instagramDisplayDate = (int)Math.floor(seconds / 86400) + "d";
            }
            else {
                // Weeks have no upper bound: 1209600 s gives "2w", and about a year gives "52w".
                instagramDisplayDate = (int)Math.floor(seconds / 604800) + "w";
            }

        }
        catch (Exception exception) {

            // Any exception, including a null or non-numeric string, yields an empty label rather
            // than reaching the caller.
            instagramDisplayDate = "";

            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
        return instagramDisplayDate;
    }


    // Get Font File Name by Font Family
    public String getFontFileName(String fontFamily) {

        String fontFileName;

        // The mapping is rebuilt on every call. Keys are font family names as they appear in
        // appContent.styles, and values are file names under the assets fonts folder.
        HashMap<String,String> fontFamilyMapping = new HashMap<>();
        fontFamilyMapping.put("OpenSansBold", "OpenSans-Bold.ttf");
        fontFamilyMapping.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fontFamilyMapping.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fontFamilyMapping.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fontFamilyMapping.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fontFamilyMapping.put("OpenSansLight", "OpenSans-Light.ttf");
        fontFamilyMapping.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fontFamilyMapping.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fontFamilyMapping.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fontFamilyMapping.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        fontFamilyMapping.put("RussoOne", "RussoOne.ttf");
        fontFamilyMapping.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        fontFamilyMapping.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");

        // An unknown family returns null. Every caller in this class checks for null before
        // loading the font.
        fontFileName = fontFamilyMapping.get(fontFamily);

        // The log shows null for a family with no mapping, so a style value without a font file
        // shows up here.
        Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + fontFamily + "]");

        return fontFileName;
    }

    // Navigation Bar Appearance Custom Settings
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBar, TextView navigationBarTitle, ImageView navigationBarArrow) {

        // Color
        String color = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");
        // The color is applied only when the style value contains "rgb", such as
        // "rgb(255,255,255)". Anything else, including hex strings, leaves the title's current
        // color.
        if (!color.isEmpty() && color.indexOf("rgb") >= 0) {
            // getColorWithRGB expects plain integers between the commas, without spaces.
            navigationBarTitle.setTextColor(AppManager.getInstance().getColorWithRGB(color));
        }

        // Font
        String font = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");
        // An empty style value leaves the view's current typeface.
        if (!font.isEmpty()) {

            String fontFileName = AppManager.getInstance().getFontFileName(font);
            if (fontFileName != null) {
                // Typeface.createFromAsset throws if the file is absent from assets/fonts, so
                // every value in the font mapping must match a file shipped there.
                navigationBarTitle.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName));
            }
        }

        // Background Clear
        String backgroundClear = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");
        // The background is cleared only for "Y". Any other value leaves it as it is, and nothing
        // here restores a background once cleared.
        if (!backgroundClear.isEmpty()) {
            if (backgroundClear.equals("Y")) {
                // With alpha 0 the red, green and blue parts have no visible effect;
                // argb(0,255,255,255) is fully transparent.
                navigationBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
            }
        }

        // Arrow Color
        if (navigationBarArrow != null) {

            // navigationBarArrow may be null for bars without an arrow, so the style is read only
            // when the view exists.
            String navigationBarArrowColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");
            if (!navigationBarArrowColor.isEmpty() && navigationBarArrowColor.indexOf("rgb") >= 0) {
                // setColorFilter tints the arrow image with the parsed color while keeping its
                // shape.
                navigationBarArrow.setColorFilter(AppManager.getInstance().getColorWithRGB(navigationBarArrowColor));
            }
        }

    }

    /**
     * Applies the styles.actionButtonFont family to the button when it maps to a known font file.
     * Otherwise the button keeps its typeface.
     */
    public void configureActionButtonFont(Context context, Button button) {

        // appContent and its styles object must be present before this runs.
        String font = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");
        if (!font.isEmpty()) {

            String fontFileName = AppManager.getInstance().getFontFileName(font);
            if (fontFileName != null) {
                // A new Typeface is created from assets on every call; nothing here caches it.
                button.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName));
            }
        }
    }


    // Configure Header Font
    public void configureHeaderFont(Context context, TextView headerTextView) {

        // Same pattern as the button font, driven by the headerFont style.
        String font = AppManager.getInstance().appContent.optJSONObject("styles").optString("headerFont");
        if (!font.isEmpty()) {

            String fontFileName = AppManager.getInstance().getFontFileName(font);
            if (fontFileName != null) {
                // Only the typeface changes; size and color stay as the layout set them.
                headerTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName));
            }
        }
    }

    // Configure Back Button Image
    public void configureBackButtonImage(Context context, ImageView navigationBarBackButton) {

        // Requires a styles object. The URL must contain "http" somewhere to be loaded.
        String imageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");
        if (!imageURL.isEmpty() &&  imageURL.indexOf("http") >= 0) {

            // Picasso loads the image asynchronously and sets it on the view when the download
            // completes, so this returns before the image appears.
            Picasso.with(context).load(imageURL).into(navigationBarBackButton);
        }
    }

    // Get Color Integer With RGB Value
    public int getColorWithRGB(String rgbValue) {

        // Logs the raw value before parsing, so a malformed style string can be found in logcat.
        Log.i("INFO", "Get Color from RGB [" + rgbValue + "]");
        // Removing "rgb(" and ")" leaves text such as "12,34,56", which split turns into red,
        // green and blue. "rgb(12,34,56)" becomes Color.rgb(12, 34, 56).
        rgbValue = rgbValue.replace("rgb(", "");
        rgbValue = rgbValue.replace(")","");
        // Integer.parseInt does not trim, so each part must be a bare integer: "rgb(12, 34, 56)"
        // fails on " 34". At least three parts are needed.
        String[] rgbValueParts = rgbValue.split(",");
        return Color.rgb(Integer.parseInt(rgbValueParts[0]), Integer.parseInt(rgbValueParts[1]), Integer.parseInt(rgbValueParts[2]));
    }

    /**
     * Logs a JSON object indented four spaces, in pieces small enough for logcat.
     */
    public void printFormattedJsonObject(JSONObject jsonObject) {

        String jsonString = jsonObject.toString();
        try {
            // toString(4) indents nested values by four spaces. If it throws, jsonString keeps the
            // compact form from the line above.
            jsonString = jsonObject.toString(4);
        }
        catch (JSONException exception) {
            // Do Nothing
        }

        // logcat truncates a single message at roughly 4 KB, so output goes out in 4000-character
        // slices: 9000 characters become lines of 4000, 4000 and 1000. A slice can split a value
        // in the middle.
        while (jsonString.length() > 4000) {
            Log.i("INFO", jsonString.substring(0, 4000));
            jsonString = jsonString.substring(4000);
        }
        // Skips an empty log call. Because the loop uses >, a remainder of exactly 4000 characters
        // is logged here as one piece.
        if (jsonString.length() > 0) {
            Log.i("INFO", jsonString);
        }
    }

    /**
     * Same slicing as printFormattedJsonObject, applied to an array.
     */
    public void printFormattedJsonArray(JSONArray jsonArray) {

        String jsonString = jsonArray.toString();
        try {
            jsonString = jsonArray.toString(4);
        }
        catch (JSONException exception) {
            // Do Nothing
        }

        while (jsonString.length() > 4000) {
            Log.i("INFO", jsonString.substring(0, 4000));
            jsonString = jsonString.substring(4000);
        }
        if (jsonString.length() > 0) {
            Log.i("INFO", jsonString);
        }
    }

    // Get Minimum Charge Amount
    public double getMinimumChargeAmount() {
        // Starts at 0, which is returned when the processor constant matches none of the three
        // checks.
        double chargeAmount = 0;

        // The three independent checks test one constant, so at most one applies: 0.50 for the
        // Stripe processor, and 0.10 for each of the other two.
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
            chargeAmount = 0.50;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            chargeAmount = 0.10;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
            chargeAmount = 0.10;
        }

        return chargeAmount;
    }

    // Favorite Location Name
    public String getFavoriteLocationName() {
        // Returns "" when appContent is null, no location matches, or the matching entry has no
        // locationName.
        String retVal = "";
        if (AppManager.getInstance().appContent != null) {
            // getSharedPreferences on this object opens the same file used elsewhere in the class.
            SharedPreferences appPreferences = getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String locationId = appPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.optJSONObject(i);
                String locationValue = location.optString("locationId");
                if (locationValue.equals(locationId)) {
                    retVal = location.optString("locationName");
                    // Stops at the first matching entry, unlike getStripePublishableKey, which
                    // keeps scanning.
                    break;
                }
            }
        }
        return retVal;
    }

    // Menu Item Option Values Serialization
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuOptionValues) {
        // Encodes each option value as six labelled fields joined by "<PARAMS>", then joins the
        // records with "<VALUES>". One value becomes
        // "categoryId:3<PARAMS>itemId:7<PARAMS>optionId:2<PARAMS>valueId:9<PARAMS>title:Large<PARAMS>price:1.50".
        // No field value may contain either delimiter, or deserializeMenuItemOptionValues would
        // split it apart.
        ArrayList<String> serializedValues = new ArrayList<>();
        for (MenuItemOptionValue menuItemOptionValue: menuOptionValues) {
            String serializedValue = "categoryId:" + menuItemOptionValue.getCategoryId() + "<PARAMS>" +
                    "itemId:" + menuItemOptionValue.getItemId() + "<PARAMS>" +
                    "optionId:" + menuItemOptionValue.getOptionId() + "<PARAMS>" +
                    "valueId:" + menuItemOptionValue.getValueId() + "<PARAMS>" +
                    "title:" + menuItemOptionValue.getTitle() + "<PARAMS>" +
                    "price:" + menuItemOptionValue.getPrice();
            serializedValues.add(serializedValue);
        }
        // An empty list joins to "", which deserializeMenuItemOptionValues turns back into an
        // empty list.
        return TextUtils.join("<VALUES>", serializedValues);
    }

    // Menu Item Option Values Deserialization
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String serializedString) {

        ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<>();

        String[] splitString;
        if (serializedString.contains("<VALUES>")) {
            // String.split takes a regular expression. "<VALUES>" contains no regex
            // metacharacters, so it is matched literally.
            splitString = serializedString.split("<VALUES>");
        }
        else {
            splitString = new String[]{serializedString};
        }

        for (String value: splitString) {

            // "<PARAMS>" is matched literally too, and split drops trailing empty strings.
            String[] params = value.split("<PARAMS>");

            String categoryId = "";
            String itemId = "";
            String optionId = "";
            String valueId = "";
            String title = "";
            String price = "";

            // Fields are found by their label prefix, so their order in the record does not
            // matter. The isEmpty guards keep the first occurrence when a label repeats.
            for (String param: params) {
                if (param.startsWith("categoryId:") && categoryId.isEmpty()) {
                    categoryId = param.replace("categoryId:", "");
                }
                if (param.startsWith("itemId:") && itemId.isEmpty()) {
                    itemId = param.replace("itemId:", "");
                }
                if (param.startsWith("optionId:") && optionId.isEmpty()) {
                    optionId = param.replace("optionId:", "");
                }
                if (param.startsWith("valueId:") && valueId.isEmpty()) {
                    valueId = param.replace("valueId:", "");
                }
                if (param.startsWith("title:") && title.isEmpty()) {
                    title = param.replace("title:", "");
                }
                if (param.startsWith("price:") && price.isEmpty()) {
                    price = param.replace("price:", "");
                }
            }
            // A record is kept only when all six fields are non-empty. A record missing any field
            // is dropped silently rather than failing the whole list, so "" gives an empty list.
            if (!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty()) {
                // All values stay strings; price remains text such as "1.50" and is not parsed
                // here.
                MenuItemOptionValue menuItemOptionValue = new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price);
                menuItemOptionValues.add(menuItemOptionValue);
            }
        }

        return menuItemOptionValues;
    }



    // Car Wash Extra Item Serialization
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> extraItems) {
        // Ten labelled fields per extra, using the same delimiters as the option values. A record
        // starts like "extraId:5<PARAMS>extraName:Wax<PARAMS>...", with each getter's result added
        // in its string form.
        ArrayList<String> serializedValues = new ArrayList<>();
        for (CarWashExtraItem extraItem: extraItems) {
            String serializedValue = "extraId:" + extraItem.getExtraId() + "<PARAMS>" +
                    "extraName:" + extraItem.getExtraName() + "<PARAMS>" +
                    "extraDescription:" + extraItem.getExtraDescription() + "<PARAMS>" +
                    "price:" + extraItem.getPrice() + "<PARAMS>" +
                    "textColor:" + extraItem.getTextColor() + "<PARAMS>" +
                    "gradientTopColor:" + extraItem.getGradientTopColor() + "<PARAMS>" +
                    "gradientBottomColor:" + extraItem.getGradientBottomColor() + "<PARAMS>" +
                    "downgrade:" + extraItem.getDowngrade() + "<PARAMS>" +
                    "applySalesTax:" + extraItem.getApplySalesTax() + "<PARAMS>" +
                    "salesTaxAmount:" + extraItem.getSalesTaxAmount();
            serializedValues.add(serializedValue);
        }
        // Records are joined by "<VALUES>"; an empty list gives "".
        return TextUtils.join("<VALUES>", serializedValues);
    }

    // Car Wash Extra Item Option Values Deserialization
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String serializedString) {

        ArrayList<CarWashExtraItem> carWashExtraItems = new ArrayList<>();

        String[] splitString;
        if (serializedString.contains("<VALUES>")) {
            // Literal split as with the option values.
            splitString = serializedString.split("<VALUES>");
        }
        else {
            splitString = new String[]{serializedString};
        }

        for (String value: splitString) {

            // Fields split on "<PARAMS>", with trailing empty pieces dropped.
            String[] params = value.split("<PARAMS>");

            String extraId = "";
            String extraName = "";
            String extraDescription = "";
            String price = "";
            String textColor = "";
            String gradientTopColor = "";
            String gradientBottomColor = "";
            String downgrade = "";
            String applySalesTax = "";
            String salesTaxAmount = "";

            // The first occurrence of each label wins, and field order is free.
            for (String param: params) {
                if (param.startsWith("extraId:") && extraId.isEmpty()) {
                    extraId = param.replace("extraId:", "");
                }
                if (param.startsWith("extraName:") && extraName.isEmpty()) {
                    extraName = param.replace("extraName:", "");
                }
                // extraDescription is parsed like the other fields, but the check below does not
                // require it.
                if (param.startsWith("extraDescription:") && extraDescription.isEmpty()) {
                    extraDescription = param.replace("extraDescription:", "");
                }
                if (param.startsWith("price:") && price.isEmpty()) {
                    price = param.replace("price:", "");
                }
                if (param.startsWith("textColor:") && textColor.isEmpty()) {
                    textColor = param.replace("textColor:", "");
                }
                if (param.startsWith("gradientTopColor:") && gradientTopColor.isEmpty()) {
                    gradientTopColor = param.replace("gradientTopColor:", "");
                }
                if (param.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty()) {
                    gradientBottomColor = param.replace("gradientBottomColor:", "");
                }
                if (param.startsWith("downgrade:") && downgrade.isEmpty()) {
                    downgrade = param.replace("downgrade:", "");
                }
                if (param.startsWith("applySalesTax:") && applySalesTax.isEmpty()) {
                    applySalesTax = param.replace("applySalesTax:", "");
                }
                if (param.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty()) {
                    salesTaxAmount = param.replace("salesTaxAmount:", "");
                }

            }
            // Every field except extraDescription must be non-empty. An extra with a blank
            // description is kept with description "", while one missing any other field is
            // dropped.
            if (!extraId.isEmpty() && !extraName.isEmpty() && !price.isEmpty() && !textColor.isEmpty() && !gradientTopColor.isEmpty() && !gradientBottomColor.isEmpty() && !downgrade.isEmpty() && !applySalesTax.isEmpty() && !salesTaxAmount.isEmpty()) {
                // Arguments follow the constructor's order, which matches the order used when
                // serializing.
                CarWashExtraItem extraItem = new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, applySalesTax, salesTaxAmount);
                carWashExtraItems.add(extraItem);
            }
        }

        return carWashExtraItems;
    }

    // Localization Map
    private static Map<String, Map<String, String>> localizedStrings = new HashMap<>();
    static {
        // A static initializer runs once, when the class is loaded. That happens when the platform
        // creates the Application object, before onCreate, so the table is ready before any
        // instance method runs.
        Log.i("INFO", "Inside Static Initializer for App Manager");
        localizedStrings = new HashMap<>();
        // Each key gets its own inner map from language code to text. Only "en" and "it" are
        // filled, and getLocalizedString picks the inner entry by the language code in appContent.
        Map<String, String> welcomeString = new HashMap<>();
        welcomeString.put("en", "Welcome");
        welcomeString.put("it", "Benvenuto");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_WELCOME", welcomeString);
        Map<String, String> readyToExperienceString = new HashMap<>();
        readyToExperienceString.put("en", "Ready to experience the");
        readyToExperienceString.put("it", "Pronto a sperimentare");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", readyToExperienceString);
        Map<String, String> readyToExperienceStringTwo = new HashMap<>();
        readyToExperienceStringTwo.put("en", "future of car washing?");
        readyToExperienceStringTwo.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", readyToExperienceStringTwo);
        Map<String, String> getStartedString = new HashMap<>();
        getStartedString.put("en", "Get Started");
        getStartedString.put("it", "Iniziamo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_WELCOME_FRAGMENT_GET_STARTED", getStartedString);
        Map<String, String> locationVerificationString = new HashMap<>();
        locationVerificationString.put("en", "Location Verification");
        locationVerificationString.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", locationVerificationString);
        Map<String, String> locationVerificationStringTwo = new HashMap<>();
        // In this English text, "\n" forces line breaks at fixed points. The Italian counterpart
        // is one long line, so the view wraps it.
        locationVerificationStringTwo.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        // \' inside a double-quoted Java string is just an apostrophe. It compiles to the same
        // text as an unescaped ', as in the later entry "Here's a free credit on ".
        locationVerificationStringTwo.put("it", "Per usufruire appieno di tutti i servizi di car wash nell\'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l\'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", locationVerificationStringTwo);
        Map<String, String> noThanksString = new HashMap<>();
        noThanksString.put("en", "No Thanks");
        noThanksString.put("it", "No Grazie");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", noThanksString);
        Map<String, String> yesConfirmString = new HashMap<>();
        yesConfirmString.put("en", "Yes, Confirm My Location");
        yesConfirmString.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", yesConfirmString);
        Map<String, String> balanceString = new HashMap<>();
        balanceString.put("en", "Wallet Balance");
        balanceString.put("it", "Saldo Disponibile");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", balanceString);
        Map<String, String> rewardPointsString = new HashMap<>();
        rewardPointsString.put("en", "Reward Points");
        rewardPointsString.put("it", "Punti Premio");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", rewardPointsString);
        Map<String, String> welcomeStringTwo = new HashMap<>();
        welcomeStringTwo.put("en", "Welcome");
        welcomeStringTwo.put("it", "Benvenuto");
        // Several keys hold identical text, such as the three "Welcome" entries. Each key is
        // looked up on its own, so editing one does not change the others.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", welcomeStringTwo);
        Map<String, String> moreString = new HashMap<>();
        moreString.put("en", "More");
        moreString.put("it", "Altro");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_MENU_ITEM_MORE", moreString);
        Map<String, String> memberSummaryString = new HashMap<>();
        memberSummaryString.put("en", "Member Summary");
        memberSummaryString.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", memberSummaryString);
        Map<String, String> vehiclePlanString = new HashMap<>();
        vehiclePlanString.put("en", "Vehicle and Plan");
        vehiclePlanString.put("it", "Veicolo e Piano");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", vehiclePlanString);
        Map<String, String> membershipSummaryOverviewString = new HashMap<>();
        membershipSummaryOverviewString.put("en", "Your membership summary");
        membershipSummaryOverviewString.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", membershipSummaryOverviewString);
        Map<String, String> welcomeStringThree = new HashMap<>();
        welcomeStringThree.put("en", "Welcome");
        welcomeStringThree.put("it", "Benvenuto");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", welcomeStringThree);
        Map<String, String> changePlanString = new HashMap<>();
        changePlanString.put("en", "Change Plan");
        changePlanString.put("it", "Cambia Piano");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", changePlanString);
        Map<String, String> licensePlateScanningString = new HashMap<>();
        licensePlateScanningString.put("en", "License Plate Scanning");
        licensePlateScanningString.put("it", "Scansione Targa");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", licensePlateScanningString);
        Map<String, String> welcomeStringFour = new HashMap<>();
        welcomeStringFour.put("en", "Welcome");
        welcomeStringFour.put("it", "Benvenuto");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", welcomeStringFour);
        Map<String, String> updatePlanString = new HashMap<>();
        updatePlanString.put("en", "Update Plan");
        updatePlanString.put("it", "Aggiorna Piano");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", updatePlanString);
        Map<String, String> cancelPlanString = new HashMap<>();
        // Same wording as a later cancel key, but with a line break, giving a two-line label.
        cancelPlanString.put("en", "Cancel\nPlan");
        cancelPlanString.put("it", "Cancella\nPiano");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", cancelPlanString);
        Map<String, String> continueString = new HashMap<>();
        continueString.put("en", "Continue");
        continueString.put("it", "Continua");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", continueString);
        Map<String, String> cancelPlanStringTwo = new HashMap<>();
        cancelPlanStringTwo.put("en", "Cancel Plan");
        cancelPlanStringTwo.put("it", "Cancella Piano");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", cancelPlanStringTwo);
        Map<String, String> emailString = new HashMap<>();
        emailString.put("en", "EMAIL");
        emailString.put("it", "EMAIL");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", emailString);
        Map<String, String> vehicleString = new HashMap<>();
        vehicleString.put("en", "VEHICLE");
        vehicleString.put("it", "VEICOLO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", vehicleString);
        Map<String, String> planString = new HashMap<>();
        planString.put("en", "PLAN");
        planString.put("it", "PIANO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", planString);
        Map<String, String> cancelMyPlanButtonString = new HashMap<>();
        cancelMyPlanButtonString.put("en", "Cancel My Plan");
        cancelMyPlanButtonString.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", cancelMyPlanButtonString);
        Map<String, String> cancelPlanStringThree = new HashMap<>();
        // "\n\n" leaves a blank line between the first sentence and the instructions.
        cancelPlanStringThree.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        cancelPlanStringThree.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l\'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", cancelPlanStringThree);
        Map<String, String> updateBillingString = new HashMap<>();
        updateBillingString.put("en", "Update Billing");
        updateBillingString.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", updateBillingString);
        Map<String, String> updatePlanStringTwo = new HashMap<>();
        updatePlanStringTwo.put("en", "Update Plan");
        updatePlanStringTwo.put("it", "Registra");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", updatePlanStringTwo);
        Map<String, String> updatePlanStringThree = new HashMap<>();
        updatePlanStringThree.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        updatePlanStringThree.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", updatePlanStringThree);
        Map<String, String> cardString = new HashMap<>();
        cardString.put("en", "CARD");
        cardString.put("it", "CARTA");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", cardString);
        Map<String, String> vehicleStringTwo = new HashMap<>();
        vehicleStringTwo.put("en", "VEHICLE");
        vehicleStringTwo.put("it", "VEICOLO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", vehicleStringTwo);
        Map<String, String> planStringTwo = new HashMap<>();
        planStringTwo.put("en", "PLAN");
        planStringTwo.put("it", "PIANO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", planStringTwo);
        Map<String, String> totalString = new HashMap<>();
        totalString.put("en", "TOTAL");
        totalString.put("it", "TOTALE");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", totalString);
        Map<String, String> selectReloadAmountAboveString = new HashMap<>();
        selectReloadAmountAboveString.put("en", "Select reload amount above");
        selectReloadAmountAboveString.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", selectReloadAmountAboveString);
        Map<String, String> callToActionString = new HashMap<>();
        callToActionString.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        callToActionString.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", callToActionString);
        Map<String, String> selectWashTypeString = new HashMap<>();
        selectWashTypeString.put("en", "Select your wash type below");
        selectWashTypeString.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", selectWashTypeString);
        Map<String, String> myRewardPointsString = new HashMap<>();
        myRewardPointsString.put("en", "My Reward Points");
        myRewardPointsString.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", myRewardPointsString);
        Map<String, String> rewardChartString = new HashMap<>();
        rewardChartString.put("en", "Reward Chart");
        rewardChartString.put("it", "Tabella Premi");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", rewardChartString);
        Map<String, String> readyToRedeemString = new HashMap<>();
        readyToRedeemString.put("en", "Ready to Redeem?");
        readyToRedeemString.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", readyToRedeemString);
        Map<String, String> egiftCardsString = new HashMap<>();
        egiftCardsString.put("en", "eGift Cards");
        egiftCardsString.put("it", "eGift Cards");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", egiftCardsString);
        Map<String, String> selectGiftAmountAndPayString = new HashMap<>();
        selectGiftAmountAndPayString.put("en", "Select your gift amount and pay!");
        selectGiftAmountAndPayString.put("it", "Seleziona l\'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", selectGiftAmountAndPayString);
        Map<String, String> recipientString = new HashMap<>();
        recipientString.put("en", "RECIPIENT");
        recipientString.put("it", "DESTINATARIO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", recipientString);
        Map<String, String> cardStringTwo = new HashMap<>();
        cardStringTwo.put("en", "CARD");
        cardStringTwo.put("it", "CARTA");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", cardStringTwo);
        Map<String, String> totalStringTwo = new HashMap<>();
        totalStringTwo.put("en", "TOTAL");
        totalStringTwo.put("it", "TOTALE");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", totalStringTwo);
        Map<String, String> selectGiftAmountAboveString = new HashMap<>();
        selectGiftAmountAboveString.put("en", "Select gift amount above");
        selectGiftAmountAboveString.put("it", "Seleziona un importo qui sopra");
        // Shares its Italian text with the reload prompt earlier in the table, under a different
        // key.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", selectGiftAmountAboveString);
        Map<String, String> enterEmailString = new HashMap<>();
        enterEmailString.put("en", "Enter gift recipient email");
        enterEmailString.put("it", "Inserisci l\'indirizzo email");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", enterEmailString);
        Map<String, String> enterRecipientEmailString = new HashMap<>();
        enterRecipientEmailString.put("en", "Enter Recipient Email");
        enterRecipientEmailString.put("it", "Inserisci l\'E-mail del Destinatario");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", enterRecipientEmailString);
        Map<String, String> recipientEmailAddressString = new HashMap<>();
        recipientEmailAddressString.put("en", "Recipient Email Address");
        recipientEmailAddressString.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", recipientEmailAddressString);
        Map<String, String> earnFreeMoneyString = new HashMap<>();
        earnFreeMoneyString.put("en", "Earn Free Money");
        earnFreeMoneyString.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE", earnFreeMoneyString);
        Map<String, String> viewCompletedReferralsString = new HashMap<>();
        viewCompletedReferralsString.put("en", "View My Completed Referrals");
        viewCompletedReferralsString.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", viewCompletedReferralsString);
        Map<String, String> sendYourPromoCodeString = new HashMap<>();
        sendYourPromoCodeString.put("en", "SEND YOUR PROMO CODE");
        sendYourPromoCodeString.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", sendYourPromoCodeString);
        Map<String, String> addressString = new HashMap<>();
        addressString.put("en", "Address");
        addressString.put("it", "Indirizzo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONTACT_FRAGMENT_ADDRESS", addressString);
        Map<String, String> getDirectionsString = new HashMap<>();
        getDirectionsString.put("en", "Get Directions");
        getDirectionsString.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", getDirectionsString);
        Map<String, String> phoneString = new HashMap<>();
        phoneString.put("en", "Phone");
        phoneString.put("it", "Telefono");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONTACT_FRAGMENT_PHONE", phoneString);
        Map<String, String> callUsString = new HashMap<>();
        callUsString.put("en", "Call Us");
        callUsString.put("it", "Chiamaci");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONTACT_FRAGMENT_CALL_US", callUsString);
        Map<String, String> hoursString = new HashMap<>();
        hoursString.put("en", "Hours");
        hoursString.put("it", "Ore");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONTACT_FRAGMENT_HOURS", hoursString);
        Map<String, String> emailStringTwo = new HashMap<>();
        emailStringTwo.put("en", "Email");
        emailStringTwo.put("it", "Email");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONTACT_FRAGMENT_EMAIL", emailStringTwo);
        Map<String, String> emailUsString = new HashMap<>();
        emailUsString.put("en", "Email Us");
        emailUsString.put("it", "Inviaci Una Email");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONTACT_FRAGMENT_EMAIL_US", emailUsString);
        Map<String, String> websiteString = new HashMap<>();
        websiteString.put("en", "Website");
        websiteString.put("it", "Website");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONTACT_FRAGMENT_WEBSITE", websiteString);
        Map<String, String> openString = new HashMap<>();
        openString.put("en", "Open");
        openString.put("it", "Apri");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONTACT_FRAGMENT_OPEN", openString);
        Map<String, String> fleetWashProgramString = new HashMap<>();
        fleetWashProgramString.put("en", "Fleet Wash Program");
        fleetWashProgramString.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", fleetWashProgramString);
        Map<String, String> contactUsString = new HashMap<>();
        contactUsString.put("en", "Contact Us");
        contactUsString.put("it", "Contattaci");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", contactUsString);
        Map<String, String> washHistoryString = new HashMap<>();
        washHistoryString.put("en", "Wash History");
        washHistoryString.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_MENU_ITEM_USAGE_HISTORY", washHistoryString);
        Map<String, String> messagesString = new HashMap<>();
        messagesString.put("en", "Messages");
        messagesString.put("it", "Messaggi");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_MENU_ITEM_MESSAGES", messagesString);
        Map<String, String> rateThisAppString = new HashMap<>();
        rateThisAppString.put("en", "Rate This App");
        rateThisAppString.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_MENU_ITEM_RATE_THIS_APP", rateThisAppString);
        Map<String, String> tellAFriendString = new HashMap<>();
        tellAFriendString.put("en", "Tell a Friend");
        tellAFriendString.put("it", "Condividi con un Amico");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_MENU_ITEM_TELL_FRIEND", tellAFriendString);
        Map<String, String> settingsString = new HashMap<>();
        settingsString.put("en", "Settings");
        settingsString.put("it", "Impostazioni");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_MENU_ITEM_SETTINGS", settingsString);
        Map<String, String> accountString = new HashMap<>();
        accountString.put("en", "ACCOUNT");
        accountString.put("it", "ACCOUNT");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_ACCOUNT", accountString);
        Map<String, String> enterYourPhoneNumberString = new HashMap<>();
        enterYourPhoneNumberString.put("en", "Enter Your Phone Number");
        enterYourPhoneNumberString.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", enterYourPhoneNumberString);
        Map<String, String> updatePhoneNumberString = new HashMap<>();
        updatePhoneNumberString.put("en", "Update Phone Number");
        updatePhoneNumberString.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", updatePhoneNumberString);
        Map<String, String> updateYourCardString = new HashMap<>();
        updateYourCardString.put("en", "Update Your Card");
        updateYourCardString.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", updateYourCardString);
        Map<String, String> updateCardString = new HashMap<>();
        updateCardString.put("en", "Update Card");
        updateCardString.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", updateCardString);
        Map<String, String> changeYourPasswordString = new HashMap<>();
        changeYourPasswordString.put("en", "Change Your Password");
        changeYourPasswordString.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", changeYourPasswordString);
        Map<String, String> changePasswordString = new HashMap<>();
        changePasswordString.put("en", "Change Password");
        changePasswordString.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", changePasswordString);
        Map<String, String> redeemString = new HashMap<>();
        redeemString.put("en", "Redeem");
        redeemString.put("it", "Riscatta");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", redeemString);
        Map<String, String> startWashingString = new HashMap<>();
        startWashingString.put("en", "Start Washing");
        startWashingString.put("it", "Istruzioni Corsia Automatica");
        // The value a key returns is whatever is stored here for the active language. Changing one
        // language's text leaves the other as it is.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", startWashingString);
        Map<String, String> pointsString = new HashMap<>();
        pointsString.put("en", "Points");
        pointsString.put("it", "Punti");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", pointsString);
        Map<String, String> bonusString = new HashMap<>();
        bonusString.put("en", "BONUS");
        bonusString.put("it", "BONUS");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", bonusString);
        Map<String, String> bonusForYouString = new HashMap<>();
        bonusForYouString.put("en", "BONUS for You");
        bonusForYouString.put("it", "BONUS per Te");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", bonusForYouString);
        Map<String, String> bonusStringTwo = new HashMap<>();
        bonusStringTwo.put("en", "BONUS");
        bonusStringTwo.put("it", "BONUS");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", bonusStringTwo);
        Map<String, String> cardStringThree = new HashMap<>();
        cardStringThree.put("en", "CARD");
        cardStringThree.put("it", "CARTA");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_CARD", cardStringThree);
        Map<String, String> totalStringThree = new HashMap<>();
        totalStringThree.put("en", "TOTAL");
        totalStringThree.put("it", "TOTALE");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", totalStringThree);
        Map<String, String> manageDevicesString = new HashMap<>();
        manageDevicesString.put("en", "Manage Devices");
        manageDevicesString.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", manageDevicesString);
        Map<String, String> notificationsString = new HashMap<>();
        notificationsString.put("en", "NOTIFICATIONS");
        notificationsString.put("it", "NOTIFICHE");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", notificationsString);
        Map<String, String> pushNotificationsString = new HashMap<>();
        pushNotificationsString.put("en", "Push Notifications");
        pushNotificationsString.put("it", "Notifiche Push");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", pushNotificationsString);
        Map<String, String> helpString = new HashMap<>();
        helpString.put("en", "HELP");
        helpString.put("it", "AIUTO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_HELP", helpString);
        Map<String, String> contactSupportString = new HashMap<>();
        contactSupportString.put("en", "Contact Support");
        contactSupportString.put("it", "Contatto di Supporto");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", contactSupportString);
        Map<String, String> versionString = new HashMap<>();
        versionString.put("en", "Version");
        versionString.put("it", "Versione");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_VERSION", versionString);
        Map<String, String> signOutString = new HashMap<>();
        signOutString.put("en", "Sign Out");
        signOutString.put("it", "Disconnettiti");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT", signOutString);
        Map<String, String> updatePlanStringFour = new HashMap<>();
        updatePlanStringFour.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        updatePlanStringFour.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", updatePlanStringFour);
        Map<String, String> cardStringFour = new HashMap<>();
        cardStringFour.put("en", "CARD");
        cardStringFour.put("it", "CARTA");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", cardStringFour);
        Map<String, String> serviceString = new HashMap<>();
        serviceString.put("en", "SERVICE");
        serviceString.put("it", "SERVIZIO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", serviceString);
        Map<String, String> totalStringFour = new HashMap<>();
        totalStringFour.put("en", "TOTAL");
        totalStringFour.put("it", "TOTALE");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", totalStringFour);
        Map<String, String> referralCodeString = new HashMap<>();
        referralCodeString.put("en", "REFERRAL CODE");
        referralCodeString.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", referralCodeString);
        Map<String, String> couponCodeString = new HashMap<>();
        couponCodeString.put("en", "COUPON CODE");
        couponCodeString.put("it", "CODICE COUPON");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", couponCodeString);
        Map<String, String> vehicleStringThree = new HashMap<>();
        vehicleStringThree.put("en", "VEHICLE");
        vehicleStringThree.put("it", "VEICOLO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", vehicleStringThree);
        Map<String, String> enterReferralCodeString = new HashMap<>();
        enterReferralCodeString.put("en", "Enter Referral Code");
        enterReferralCodeString.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", enterReferralCodeString);
        Map<String, String> referralCodeModalBodyString = new HashMap<>();
        referralCodeModalBodyString.put("en", "Please enter your friend\'s referral code below and you will both save money");
        referralCodeModalBodyString.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", referralCodeModalBodyString);
        Map<String, String> enterCouponCodeString = new HashMap<>();
        enterCouponCodeString.put("en", "Enter Coupon Code");
        enterCouponCodeString.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", enterCouponCodeString);
        Map<String, String> couponCodeModalBodyString = new HashMap<>();
        couponCodeModalBodyString.put("en", "Please enter a valid coupon code below to save money on your wash program");
        couponCodeModalBodyString.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", couponCodeModalBodyString);
        Map<String, String> myVehiclesString = new HashMap<>();
        myVehiclesString.put("en", "My Vehicles");
        myVehiclesString.put("it", "I Miei Veicoli");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", myVehiclesString);
        Map<String, String> doneString = new HashMap<>();
        doneString.put("en", "Done");
        doneString.put("it", "Fatto");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", doneString);
        Map<String, String> selectVehicleString = new HashMap<>();
        selectVehicleString.put("en", "Select or add a vehicle");
        selectVehicleString.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", selectVehicleString);
        Map<String, String> vehicleStringFour = new HashMap<>();
        vehicleStringFour.put("en", "Vehicle");
        vehicleStringFour.put("it", "VEICOLO");
        // The two languages are stored exactly as written, including capitalization; nothing
        // normalizes case.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", vehicleStringFour);
        Map<String, String> addVehicleString = new HashMap<>();
        addVehicleString.put("en", "Add Vehicle");
        addVehicleString.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", addVehicleString);
        Map<String, String> addNewPlanString = new HashMap<>();
        addNewPlanString.put("en", "Add New Plan");
        addNewPlanString.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", addNewPlanString);
        Map<String, String> selectPlanString = new HashMap<>();
        selectPlanString.put("en", "Select Plan");
        selectPlanString.put("it", "Seleziona Piano");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", selectPlanString);
        Map<String, String> perMonthString = new HashMap<>();
        perMonthString.put("en", "per month");
        perMonthString.put("it", "al mese");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH", perMonthString);
        Map<String, String> continueStringTwo = new HashMap<>();
        continueStringTwo.put("en", "Continue");
        continueStringTwo.put("it", "Continua");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", continueStringTwo);
        Map<String, String> addBillingString = new HashMap<>();
        addBillingString.put("en", "Add Billing");
        addBillingString.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", addBillingString);
        Map<String, String> updatePlanStringFive = new HashMap<>();
        updatePlanStringFive.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        updatePlanStringFive.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", updatePlanStringFive);
        Map<String, String> cardStringFive = new HashMap<>();
        cardStringFive.put("en", "CARD");
        cardStringFive.put("it", "CARTA");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", cardStringFive);
        Map<String, String> vehicleStringFive = new HashMap<>();
        vehicleStringFive.put("en", "VEHICLE");
        vehicleStringFive.put("it", "VEICOLO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", vehicleStringFive);
        Map<String, String> planStringThree = new HashMap<>();
        planStringThree.put("en", "PLAN");
        planStringThree.put("it", "PIANO");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", planStringThree);
        Map<String, String> totalStringFive = new HashMap<>();
        totalStringFive.put("en", "TOTAL");
        totalStringFive.put("it", "TOTALE");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", totalStringFive);
        Map<String, String> couponCodeStringTwo = new HashMap<>();
        couponCodeStringTwo.put("en", "COUPON CODE");
        couponCodeStringTwo.put("it", "CODICE COUPON");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", couponCodeStringTwo);
        Map<String, String> referralCodeStringTwo = new HashMap<>();
        referralCodeStringTwo.put("en", "REFERRAL CODE");
        referralCodeStringTwo.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", referralCodeStringTwo);
        Map<String, String> selectVehicleStringTwo = new HashMap<>();
        selectVehicleStringTwo.put("en", "Select your vehicle");
        selectVehicleStringTwo.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", selectVehicleStringTwo);
        Map<String, String> enterToSaveString = new HashMap<>();
        enterToSaveString.put("en", "Enter to save");
        enterToSaveString.put("it", "Invio per salvare");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", enterToSaveString);
        Map<String, String> purchasePlanString = new HashMap<>();
        purchasePlanString.put("en", "Purchase Plan");
        purchasePlanString.put("it", "Registrati");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", purchasePlanString);
        Map<String, String> perMonthStringTwo = new HashMap<>();
        perMonthStringTwo.put("en", "Per Month");
        perMonthStringTwo.put("it", "Al Mese");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", perMonthStringTwo);
        Map<String, String> enterReferralCodeStringTwo = new HashMap<>();
        enterReferralCodeStringTwo.put("en", "Enter Referral Code");
        enterReferralCodeStringTwo.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", enterReferralCodeStringTwo);
        Map<String, String> referralCodeModalBodyStringTwo = new HashMap<>();
        referralCodeModalBodyStringTwo.put("en", "Please enter your friend\'s referral code below and you will both save money");
        referralCodeModalBodyStringTwo.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", referralCodeModalBodyStringTwo);
        Map<String, String> enterCouponCodeStringTwo = new HashMap<>();
        enterCouponCodeStringTwo.put("en", "Enter Coupon Code");
        enterCouponCodeStringTwo.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", enterCouponCodeStringTwo);
        Map<String, String> couponCodeModalBodyStringTwo = new HashMap<>();
        couponCodeModalBodyStringTwo.put("en", "Please enter a valid coupon code below to save money on your wash program");
        couponCodeModalBodyStringTwo.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", couponCodeModalBodyStringTwo);
        Map<String, String> perMonthStringThree = new HashMap<>();
        perMonthStringThree.put("en", "Per Month");
        perMonthStringThree.put("it", "Per Mese");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", perMonthStringThree);
        Map<String, String> completedReferralsString = new HashMap<>();
        completedReferralsString.put("en", "Completed Referrals");
        completedReferralsString.put("it", "Referral Completati");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", completedReferralsString);
        Map<String, String> noCompletedReferralsYetString = new HashMap<>();
        noCompletedReferralsYetString.put("en", "No Completed\nReferrals Yet");
        noCompletedReferralsYetString.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", noCompletedReferralsYetString);
        Map<String, String> enterToSaveStringTwo = new HashMap<>();
        enterToSaveStringTwo.put("en", "Enter to save");
        enterToSaveStringTwo.put("it", "Invio per salvare");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", enterToSaveStringTwo);
        Map<String, String> selectVehicleStringThree = new HashMap<>();
        selectVehicleStringThree.put("en", "Select your vehicle");
        selectVehicleStringThree.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", selectVehicleStringThree);
        Map<String, String> enterEmailStringTwo = new HashMap<>();
        enterEmailStringTwo.put("en", "Enter account email");
        enterEmailStringTwo.put("it", "Inserisci l\'email dell\'account");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", enterEmailStringTwo);
        Map<String, String> recipientMessageString = new HashMap<>();
        recipientMessageString.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        recipientMessageString.put("it", "Inserisci l\'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", recipientMessageString);
        Map<String, String> addNewVehicleString = new HashMap<>();
        addNewVehicleString.put("en", "Add New Vehicle");
        addNewVehicleString.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", addNewVehicleString);
        Map<String, String> enterDetailsOfVehicleString = new HashMap<>();
        enterDetailsOfVehicleString.put("en", "Enter the details of your vehicle below");
        enterDetailsOfVehicleString.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", enterDetailsOfVehicleString);
        Map<String, String> saveString = new HashMap<>();
        saveString.put("en", "Save");
        saveString.put("it", "Salva");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", saveString);
        Map<String, String> selectMakeString = new HashMap<>();
        selectMakeString.put("en", "Select Make");
        selectMakeString.put("it", "Seleziona Marca");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", selectMakeString);
        Map<String, String> selectModelString = new HashMap<>();
        selectModelString.put("en", "Select Model");
        selectModelString.put("it", "Seleziona il Modello");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", selectModelString);
        Map<String, String> selectColorString = new HashMap<>();
        selectColorString.put("en", "Select Color");
        selectColorString.put("it", "Seleziona il Colore");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", selectColorString);
        Map<String, String> enterLicensePlateNumberString = new HashMap<>();
        enterLicensePlateNumberString.put("en", "Enter License Plate Number");
        enterLicensePlateNumberString.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", enterLicensePlateNumberString);
        Map<String, String> orderSuccessMessageAttendantStringOne = new HashMap<>();
        orderSuccessMessageAttendantStringOne.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        orderSuccessMessageAttendantStringOne.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l\'ID del tuo ordine e ");
        // One of two message halves that surround a value. Part 1 ends with "is " and part 2
        // begins with ". ", so "…ID is " + reference + ". The attendant…" reads as one sentence.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", orderSuccessMessageAttendantStringOne);
        Map<String, String> orderSuccessMessageAttendantStringTwo = new HashMap<>();
        orderSuccessMessageAttendantStringTwo.put("en", ". The attendant will scan your phone to verify your purchase.");
        orderSuccessMessageAttendantStringTwo.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", orderSuccessMessageAttendantStringTwo);
        Map<String, String> orderCompleteString = new HashMap<>();
        orderCompleteString.put("en", "Order Complete!");
        orderCompleteString.put("it", "Ordine Completato!");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", orderCompleteString);
        Map<String, String> plateString = new HashMap<>();
        plateString.put("en", "Plate");
        plateString.put("it", "Targa");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", plateString);
        Map<String, String> nextBillingDateString = new HashMap<>();
        nextBillingDateString.put("en", "Next Billing Date");
        nextBillingDateString.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", nextBillingDateString);
        Map<String, String> cancellationDateString = new HashMap<>();
        cancellationDateString.put("en", "Cancellation Date");
        cancellationDateString.put("it", "Data di Annullamento");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", cancellationDateString);
        Map<String, String> notEnoughPointsYetStringOne = new HashMap<>();
        notEnoughPointsYetStringOne.put("en", "Not enough points yet! You need ");
        notEnoughPointsYetStringOne.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        // Same split pattern: "Not enough points yet! You need " + 40 + " more points to redeem."
        // The spaces at the ends of the halves supply the gaps around the number.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", notEnoughPointsYetStringOne);
        Map<String, String> notEnoughPointsYetStringTwo = new HashMap<>();
        notEnoughPointsYetStringTwo.put("en", " more points to redeem.");
        notEnoughPointsYetStringTwo.put("it", " punti in piu.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", notEnoughPointsYetStringTwo);
        Map<String, String> redeemBalanceMessageStringOne = new HashMap<>();
        redeemBalanceMessageStringOne.put("en", "Just click \'Yes\' below if you would like to add ");
        redeemBalanceMessageStringOne.put("it", "Fai clic su \'Si\' di seguito se desideri aggiungere ");
        // The amount goes between the halves: "Just click 'Yes' below if you would like to add " +
        // "$5.00" + " to your account balance (wallet)."
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", redeemBalanceMessageStringOne);
        Map<String, String> redeemBalanceMessageStringTwo = new HashMap<>();
        redeemBalanceMessageStringTwo.put("en", " to your account balance (wallet).");
        redeemBalanceMessageStringTwo.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", redeemBalanceMessageStringTwo);
        Map<String, String> pleaseSelectCardStringTwo = new HashMap<>();
        pleaseSelectCardStringTwo.put("en", "Please select a card");
        pleaseSelectCardStringTwo.put("it", "Seleziona una carta");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", pleaseSelectCardStringTwo);
        Map<String, String> payWithStringTwo = new HashMap<>();
        payWithStringTwo.put("en", "Pay with ");
        payWithStringTwo.put("it", "Paga con ");
        // The trailing space lets a following label, such as a card description, be appended
        // directly.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", payWithStringTwo);
        Map<String, String> recipientMessageStringTwo = new HashMap<>();
        recipientMessageStringTwo.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        recipientMessageStringTwo.put("it", "Inserisci l\'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", recipientMessageStringTwo);
        Map<String, String> accountBalanceString = new HashMap<>();
        accountBalanceString.put("en", "Your Account Balance");
        accountBalanceString.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", accountBalanceString);
        Map<String, String> createYourAccountString = new HashMap<>();
        createYourAccountString.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        createYourAccountString.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", createYourAccountString);
        Map<String, String> payWithString = new HashMap<>();
        payWithString.put("en", "Pay with ");
        payWithString.put("it", "Paga con ");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_PAY_WITH", payWithString);
        Map<String, String> pleaseSelectCardString = new HashMap<>();
        pleaseSelectCardString.put("en", "Please select a card");
        pleaseSelectCardString.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_PLEASE_SELECT_CARD", pleaseSelectCardString);
        Map<String, String> processingString = new HashMap<>();
        processingString.put("en", "Processing...");
        processingString.put("it", "In Lavorazione...");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_PROCESSING", processingString);
        Map<String, String> paymentSuccessfulString = new HashMap<>();
        paymentSuccessfulString.put("en", "Payment Successful");
        paymentSuccessfulString.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_PAYMENT_SUCCESSFUL", paymentSuccessfulString);
        Map<String, String> payString = new HashMap<>();
        payString.put("en", "Pay");
        payString.put("it", "Pagare");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_PAY", payString);
        Map<String, String> perMonthStringFour = new HashMap<>();
        perMonthStringFour.put("en", "Per Month");
        perMonthStringFour.put("it", "Per Mese");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_PER_MONTH", perMonthStringFour);
        Map<String, String> buyUsingBalanceString = new HashMap<>();
        buyUsingBalanceString.put("en", "Buy Using Wallet");
        buyUsingBalanceString.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BUY_USING_BALANCE", buyUsingBalanceString);
        Map<String, String> buyUsingCouponString = new HashMap<>();
        buyUsingCouponString.put("en", "Buy Using Coupon");
        buyUsingCouponString.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BUY_USING_COUPON", buyUsingCouponString);
        Map<String, String> buyUsingCouponAndBalanceString = new HashMap<>();
        buyUsingCouponAndBalanceString.put("en", "Use Coupon & Balance");
        buyUsingCouponAndBalanceString.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BUY_USING_BALANCE_COUPON", buyUsingCouponAndBalanceString);
        Map<String, String> useString = new HashMap<>();
        useString.put("en", "Use");
        useString.put("it", "Usa");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_USE", useString);
        Map<String, String> balanceStringTwo = new HashMap<>();
        balanceStringTwo.put("en", "Balance");
        balanceStringTwo.put("it", "Prepagato");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE", balanceStringTwo);
        Map<String, String> couponString = new HashMap<>();
        couponString.put("en", "Coupon");
        couponString.put("it", "Coupon");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_COUPON", couponString);
        Map<String, String> referralCodeErrorString = new HashMap<>();
        referralCodeErrorString.put("en", "Please be sure to enter a referral code in order to save it.");
        referralCodeErrorString.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE_ERROR", referralCodeErrorString);
        Map<String, String> congratulationsString = new HashMap<>();
        congratulationsString.put("en", "Congratulations!");
        congratulationsString.put("it", "Congratulazioni!");
        // checkDisplayDownloadCreditPrompt uses this key for its title when no first name is
        // stored.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONGRATULATIONS", congratulationsString);
        Map<String, String> congratulationsCommaString = new HashMap<>();
        congratulationsCommaString.put("en", "Congratulations, ");
        congratulationsCommaString.put("it", "Congratulazioni, ");
        // Ends in ", " so a name can be appended directly.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONGRATULATIONS_COMMA", congratulationsCommaString);
        Map<String, String> isThisEmailCorrectString = new HashMap<>();
        isThisEmailCorrectString.put("en", "Is This Email Correct?");
        isThisEmailCorrectString.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_IS_THIS_EMAIL_CORRECT", isThisEmailCorrectString);
        Map<String, String> noString = new HashMap<>();
        noString.put("en", "No");
        noString.put("it", "No");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_NO", noString);
        Map<String, String> yesString = new HashMap<>();
        yesString.put("en", "Yes");
        yesString.put("it", "Si");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_YES", yesString);
        Map<String, String> changePassword_2_String = new HashMap<>();
        changePassword_2_String.put("en", "Change Password");
        changePassword_2_String.put("it", "Cambia la Password");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CHANGE_PASSWORD", changePassword_2_String);
        Map<String, String> currentPasswordString = new HashMap<>();
        currentPasswordString.put("en", "Current Password");
        currentPasswordString.put("it", "Password Attuale");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CURRENT_PASSWORD", currentPasswordString);
        Map<String, String> newPasswordString = new HashMap<>();
        newPasswordString.put("en", "New Password");
        newPasswordString.put("it", "Nuova Password");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_NEW_PASSWORD", newPasswordString);
        Map<String, String> confirmNewPasswordString = new HashMap<>();
        confirmNewPasswordString.put("en", "Confirm New Password");
        confirmNewPasswordString.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONFIRM_NEW_PASSWORD", confirmNewPasswordString);
        Map<String, String> changeYourPassword_2_String = new HashMap<>();
        changeYourPassword_2_String.put("en", "Change Your Password");
        changeYourPassword_2_String.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CHANGE_YOUR_PASSWORD", changeYourPassword_2_String);
        Map<String, String> updateCard_2_String = new HashMap<>();
        updateCard_2_String.put("en", "Update Card");
        updateCard_2_String.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_UPDATE_CARD", updateCard_2_String);
        Map<String, String> addNewCardDetailsString = new HashMap<>();
        addNewCardDetailsString.put("en", "Add New Card Details");
        addNewCardDetailsString.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ADD_NEW_CARD_DETAILS", addNewCardDetailsString);
        Map<String, String> noUsageYetString = new HashMap<>();
        noUsageYetString.put("en", "No Usage Yet");
        noUsageYetString.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_NO_USAGE_YET", noUsageYetString);
        Map<String, String> tapHereToContinueString = new HashMap<>();
        tapHereToContinueString.put("en", "Tap Here\nto Continue");
        tapHereToContinueString.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_TAP_HERE_TO_CONTINUE", tapHereToContinueString);
        Map<String, String> cameraPermissionErrorString = new HashMap<>();
        cameraPermissionErrorString.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        cameraPermissionErrorString.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        // Both languages break the text into short lines with "\n", and the English one also has a
        // blank line.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CAMERA_PERMISSION_ERROR", cameraPermissionErrorString);
        Map<String, String> noInternetConnectionTitleString = new HashMap<>();
        noInternetConnectionTitleString.put("en", "No Internet Connection");
        noInternetConnectionTitleString.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_NO_INTERNET_CONNECTION_TITLE", noInternetConnectionTitleString);
        Map<String, String> noInternetConnectionMessageString = new HashMap<>();
        noInternetConnectionMessageString.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        noInternetConnectionMessageString.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_NO_INTERNET_CONNECTION_MESSAGE", noInternetConnectionMessageString);
        Map<String, String> referralCreditEmailSubjectString = new HashMap<>();
        referralCreditEmailSubjectString.put("en", "Here's a free credit on ");
        referralCreditEmailSubjectString.put("it", "Ecco un credito gratuito per ");
        // Ends in a space so further text can be appended directly.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", referralCreditEmailSubjectString);
        Map<String, String> errorString = new HashMap<>();
        errorString.put("en", "Error");
        errorString.put("it", "Errore");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ERROR", errorString);
        Map<String, String> referralCodeString_2 = new HashMap<>();
        referralCodeString_2.put("en", "Referral Code");
        referralCodeString_2.put("it", "Codice Passaparola");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE", referralCodeString_2);
        Map<String, String> doneString_2 = new HashMap<>();
        doneString_2.put("en", "Done");
        doneString_2.put("it", "Fatto");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_DONE", doneString_2);
        Map<String, String> cancelString_2 = new HashMap<>();
        cancelString_2.put("en", "Cancel");
        cancelString_2.put("it", "Cancella");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CANCEL", cancelString_2);
        Map<String, String> saveCardString = new HashMap<>();
        saveCardString.put("en", "Save Card");
        saveCardString.put("it", "Salva Carta");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SAVE_CARD", saveCardString);
        Map<String, String> orderCompleteString_2 = new HashMap<>();
        orderCompleteString_2.put("en", "Order Complete!");
        orderCompleteString_2.put("it", "Ordine Completato!");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ORDER_COMPLETE", orderCompleteString_2);
        Map<String, String> orderSuccessfulMessageString = new HashMap<>();
        orderSuccessfulMessageString.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        orderSuccessfulMessageString.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l\'ID del tuo ordine e ");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", orderSuccessfulMessageString);
        Map<String, String> loadingVehiclesErrorString = new HashMap<>();
        loadingVehiclesErrorString.put("en", "Loading vehicles... please wait a second and try again.");
        loadingVehiclesErrorString.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_LOADING_VEHICLES_ERROR_MESSAGE", loadingVehiclesErrorString);
        Map<String, String> isThisEmailCorrect_2_String = new HashMap<>();
        isThisEmailCorrect_2_String.put("en", "Is This Email Correct?");
        isThisEmailCorrect_2_String.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_IS_EMAIL_CORRECT", isThisEmailCorrect_2_String);
        Map<String, String> currentStoredCardString = new HashMap<>();
        currentStoredCardString.put("en", "Current Stored Card");
        currentStoredCardString.put("it", "Carta Memorizzata");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CURRENT_STORED_CARD", currentStoredCardString);
        Map<String, String> signUpOrSignInString = new HashMap<>();
        signUpOrSignInString.put("en", "Sign Up or Sign Into Your Account");
        signUpOrSignInString.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SIGN_UP_OR_SIGN_IN", signUpOrSignInString);
        Map<String, String> shareEmailBodyString = new HashMap<>();
        shareEmailBodyString.put("en", "Check out this great new app I\'m using");
        shareEmailBodyString.put("it", "Dai un\'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SHARE_EMAIL_BODY", shareEmailBodyString);
        Map<String, String> rateAppHowDoYouLikeString = new HashMap<>();
        rateAppHowDoYouLikeString.put("en", "How do you like this app so far");
        rateAppHowDoYouLikeString.put("it", "Ti piace quest\'app finora");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_RATE_APP_HOW_DO_YOU_LIKE", rateAppHowDoYouLikeString);
        Map<String, String> itsOKString = new HashMap<>();
        itsOKString.put("en", "It\'s OK");
        itsOKString.put("it", "E\' OK");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ITS_OK", itsOKString);
        Map<String, String> itsGreatString = new HashMap<>();
        itsGreatString.put("en", "It\'s Great!");
        itsGreatString.put("it", "E\' GRANDE!");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ITS_GREAT", itsGreatString);
        Map<String, String> rateLoveToHearMoreString = new HashMap<>();
        rateLoveToHearMoreString.put("en", "We\'d love to hear more");
        rateLoveToHearMoreString.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_RATE_LOVE_TO_HEAR_MORE", rateLoveToHearMoreString);
        Map<String, String> negativeRatingPromptBodyString = new HashMap<>();
        negativeRatingPromptBodyString.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        negativeRatingPromptBodyString.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_NEGATIVE_RATING_PROMPT_BODY", negativeRatingPromptBodyString);
        Map<String, String> notNowString = new HashMap<>();
        notNowString.put("en", "Not Now");
        notNowString.put("it", "Non Adesso");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_NOT_NOW", notNowString);
        Map<String, String> giveFeedbackString = new HashMap<>();
        giveFeedbackString.put("en", "Give Feedback");
        giveFeedbackString.put("it", "Scrivici");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIVE_FEEDBACK", giveFeedbackString);
        Map<String, String> excellentString = new HashMap<>();
        excellentString.put("en", "Excellent");
        excellentString.put("it", "Eccellente");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_EXCELLENT", excellentString);
        Map<String, String> giveRatingString = new HashMap<>();
        giveRatingString.put("en", "Give Rating");
        giveRatingString.put("it", "Scrivi Recensione");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_GIVE_RATING", giveRatingString);
        Map<String, String> positiveRatingPromptBodyString = new HashMap<>();
        positiveRatingPromptBodyString.put("en", "So glad you\'ve had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        positiveRatingPromptBodyString.put("it", "Siamo cosi felici che tu abbia avuto un\'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull\'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest\'APP.");
        // "\n\n" separates three paragraphs in both languages.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_POSITIVE_RATING_PROMPT_BODY", positiveRatingPromptBodyString);
        Map<String, String> cancellationCompleteString = new HashMap<>();
        cancellationCompleteString.put("en", "Cancellation Complete");
        cancellationCompleteString.put("it", "Cancellazione Completata");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CANCELLATION_COMPLETE", cancellationCompleteString);
        Map<String, String> resetYourPasswordString = new HashMap<>();
        resetYourPasswordString.put("en", "Reset Your Password");
        resetYourPasswordString.put("it", "Resetta la tua Password");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_RESET_YOUR_PASSWORD", resetYourPasswordString);
        Map<String, String> resetYourPasswordDescriptionString = new HashMap<>();
        resetYourPasswordDescriptionString.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        resetYourPasswordDescriptionString.put("it", "Inserisci l\'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", resetYourPasswordDescriptionString);
        Map<String, String> emailAddressString = new HashMap<>();
        emailAddressString.put("en", "Email Address");
        emailAddressString.put("it", "Indirizzo Email");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_EMAIL_ADDRESS", emailAddressString);
        Map<String, String> confirmEmailAddressString = new HashMap<>();
        confirmEmailAddressString.put("en", "Confirm Email Address");
        confirmEmailAddressString.put("it", "Conferma l\'Indirizzo E-mail");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_CONFIRM_EMAIL_ADDRESS", confirmEmailAddressString);
        Map<String, String> passwordString = new HashMap<>();
        passwordString.put("en", "Password");
        passwordString.put("it", "Password");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_PASSWORD", passwordString);
        Map<String, String> resetMyPasswordString = new HashMap<>();
        resetMyPasswordString.put("en", "Reset My Password");
        resetMyPasswordString.put("it", "Resetta la Password");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_RESET_MY_PASSWORD", resetMyPasswordString);
        Map<String, String> yourPasswordIsResetString = new HashMap<>();
        yourPasswordIsResetString.put("en", "Your Password is Reset");
        yourPasswordIsResetString.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_YOUR_PASSWORD_IS_RESET", yourPasswordIsResetString);
        Map<String, String> forgotYourPasswordString = new HashMap<>();
        forgotYourPasswordString.put("en", "Forgot Your Password?");
        forgotYourPasswordString.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_FORGOT_YOUR_PASSWORD", forgotYourPasswordString);
        Map<String, String> signIn_2_String = new HashMap<>();
        signIn_2_String.put("en", "Sign In");
        signIn_2_String.put("it", "Accedi");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SIGN_IN", signIn_2_String);
        Map<String, String> signUp_2_String = new HashMap<>();
        signUp_2_String.put("en", "Sign Up");
        signUp_2_String.put("it", "Iscriviti");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SIGN_UP", signUp_2_String);
        Map<String, String> joinNowString = new HashMap<>();
        joinNowString.put("en", "Create New Account");
        joinNowString.put("it", "Crea Account");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_JOIN_NOW", joinNowString);
        Map<String, String> yourMembershipAwaitsString = new HashMap<>();
        yourMembershipAwaitsString.put("en", "Your Membership Awaits");
        yourMembershipAwaitsString.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_YOUR_MEMBERSHIP_AWAITS", yourMembershipAwaitsString);
        Map<String, String> accountOverviewMemberClubString = new HashMap<>();
        accountOverviewMemberClubString.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        accountOverviewMemberClubString.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l\'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", accountOverviewMemberClubString);
        Map<String, String> memberSignUpString = new HashMap<>();
        memberSignUpString.put("en", "Member Sign Up");
        memberSignUpString.put("it", "Iscrizione Membro");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_MEMBER_SIGN_UP", memberSignUpString);
        Map<String, String> accountSignUpMemberClubString = new HashMap<>();
        accountSignUpMemberClubString.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        accountSignUpMemberClubString.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", accountSignUpMemberClubString);
        Map<String, String> accountSignInMemberClubString = new HashMap<>();
        accountSignInMemberClubString.put("en", "Just enter your login info below\nto access your member perks.");
        accountSignInMemberClubString.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", accountSignInMemberClubString);
        Map<String, String> startWashingNowString = new HashMap<>();
        startWashingNowString.put("en", "Start Washing Now");
        startWashingNowString.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_START_WASHING_NOW", startWashingNowString);
        Map<String, String> accountOverviewSingleWashString = new HashMap<>();
        accountOverviewSingleWashString.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        accountOverviewSingleWashString.put("it", "Crea il tuo account e goditi la comodita e l\'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", accountOverviewSingleWashString);
        Map<String, String> signUpNowString = new HashMap<>();
        signUpNowString.put("en", "Sign Up Now");
        signUpNowString.put("it", "Iscriviti Ora");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SIGN_UP_NOW", signUpNowString);
        Map<String, String> accountSignInSingleWashString = new HashMap<>();
        accountSignInSingleWashString.put("en", "Just enter your login info below\nto access your wash account.");
        accountSignInSingleWashString.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", accountSignInSingleWashString);
        Map<String, String> yourEgiftAccountString = new HashMap<>();
        yourEgiftAccountString.put("en", "Your eGift Account");
        yourEgiftAccountString.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_YOUR_EGIFT_ACCOUNT", yourEgiftAccountString);
        Map<String, String> accountOverviewGiftCardString = new HashMap<>();
        accountOverviewGiftCardString.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        accountOverviewGiftCardString.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", accountOverviewGiftCardString);
        Map<String, String> accountSignUpString = new HashMap<>();
        accountSignUpString.put("en", "Account Sign Up");
        accountSignUpString.put("it", "Registrazione dell\'Account");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP", accountSignUpString);
        Map<String, String> accountSignUpGiftCardString = new HashMap<>();
        accountSignUpGiftCardString.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        accountSignUpGiftCardString.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", accountSignUpGiftCardString);
        Map<String, String> accountSignInGiftCardString = new HashMap<>();
        accountSignInGiftCardString.put("en", "Just enter your login info below\nto send a gift card now.");
        accountSignInGiftCardString.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", accountSignInGiftCardString);
        Map<String, String> yourBonusAwaitsString = new HashMap<>();
        yourBonusAwaitsString.put("en", "Your Bonus Awaits");
        yourBonusAwaitsString.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_YOUR_BONUS_AWAITS", yourBonusAwaitsString);
        Map<String, String> accountOverviewReferralCodeString = new HashMap<>();
        accountOverviewReferralCodeString.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        accountOverviewReferralCodeString.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", accountOverviewReferralCodeString);
        Map<String, String> accountSignUpReferralCodeString = new HashMap<>();
        accountSignUpReferralCodeString.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        accountSignUpReferralCodeString.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", accountSignUpReferralCodeString);
        Map<String, String> accountSignUpBalanceString = new HashMap<>();
        accountSignUpBalanceString.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        accountSignUpBalanceString.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", accountSignUpBalanceString);
        Map<String, String> accountSignInBalanceString = new HashMap<>();
        accountSignInBalanceString.put("en", "Just enter your login info below\nto access your rewards.");
        accountSignInBalanceString.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", accountSignInBalanceString);
        Map<String, String> yourPointsBalanceString = new HashMap<>();
        yourPointsBalanceString.put("en", "Your Points Balance");
        yourPointsBalanceString.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_YOUR_POINTS_BALANCE", yourPointsBalanceString);
        Map<String, String> accountOverviewLoyaltyPointsString = new HashMap<>();
        accountOverviewLoyaltyPointsString.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        accountOverviewLoyaltyPointsString.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", accountOverviewLoyaltyPointsString);
        Map<String, String> accountSignInLoyaltyPointsString = new HashMap<>();
        accountSignInLoyaltyPointsString.put("en", "Just enter your login info below\nto access your reward points.");
        accountSignInLoyaltyPointsString.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", accountSignInLoyaltyPointsString);
        Map<String, String> accountSignInFleetString = new HashMap<>();
        accountSignInFleetString.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        accountSignInFleetString.put("it", "Inserirsci i dati di accesso dell\'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", accountSignInFleetString);
        Map<String, String> yourAccountString = new HashMap<>();
        yourAccountString.put("en", "Your Account");
        yourAccountString.put("it", "Il Tuo Account");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_YOUR_ACCOUNT", yourAccountString);
        Map<String, String> accountOverviewTwoString = new HashMap<>();
        accountOverviewTwoString.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        accountOverviewTwoString.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", accountOverviewTwoString);
        Map<String, String> accountSignUpTwoString = new HashMap<>();
        accountSignUpTwoString.put("en", "Just enter your info below to\ncreate your account.");
        accountSignUpTwoString.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", accountSignUpTwoString);
        Map<String, String> accountSignInTwoString = new HashMap<>();
        accountSignInTwoString.put("en", "Just enter your login info below\nto access your account.");
        accountSignInTwoString.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", accountSignInTwoString);
        Map<String, String> firstNameString = new HashMap<>();
        firstNameString.put("en", "First Name");
        firstNameString.put("it", "Nome di Battesimo");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_FIRST_NAME", firstNameString);
        Map<String, String> signMeUpString = new HashMap<>();
        signMeUpString.put("en", "Sign Me Up");
        signMeUpString.put("it", "Iscrivimi");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_SIGN_ME_UP", signMeUpString);
        Map<String, String> howToRedeemString = new HashMap<>();
        howToRedeemString.put("en", "How to Redeem");
        howToRedeemString.put("it", "Come Riscattare");
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_HOW_TO_REDEEM", howToRedeemString);
        Map<String, String> couponDetailsString = new HashMap<>();
        couponDetailsString.put("en", "Coupon Details");
        couponDetailsString.put("it", "Dettagli del Coupon");
        // The last entry. A new key needs both "en" and "it" entries, because getLocalizedString
        // returns null when the active language is missing from that key's inner map.
        localizedStrings.put("com.weldetra.FastLaneAutoWash.STRING_COUPON_DETAILS", couponDetailsString);
    }

    /**
     * Resolves a key to text in the language given by appContent.app.languageCode, or in "en"
     * while appContent is null. The key must be one added in the static block. The language code
     * must be "en" or "it" for a non-null result: "fr", or a missing value read as "", finds no
     * inner entry.
     */
    public static String getLocalizedString(String stringKey) {
        String languageCode = "en";
        if (AppManager.getInstance().appContent != null) {
            // Needs an "app" object once appContent is set. optString gives "" when languageCode
            // is absent.
            languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        }
        // Two exact lookups: the outer map by key, then the inner map by language code.
        return localizedStrings.get(stringKey).get(languageCode);
    }

    // Text to Speech
    public void speakText(String text) {
        // The text is logged even when speech is not ready and nothing will be spoken.
        Log.i("INFO", "Speak Text [" + text + "]");
        if (textToSpeechReady) {
            // QUEUE_ADD appends to what is already being spoken instead of interrupting it, so
            // rapid calls play one after another. The parameters argument is null.
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    // Bitmap Cache
    public boolean bitmapCacheContainsImage(String imageURL) {

        // Reports whether the cache already holds a decoded image for this URL. imageURL must not
        // be null. Empty URLs, or URLs without "http", report false without a lookup.
        boolean containsImage = false;
        Bitmap existingBitmap = null;

        if (!imageURL.isEmpty() && imageURL.indexOf("http") >= 0) {
            // Entries are added only in DownloadBitmapTask.onPostExecute, so a URL whose download
            // is still running reports false.
            existingBitmap = bitmapCache.get(imageURL);
            if (existingBitmap != null) {
                containsImage = true;
            }
        }

        // Logs the URL together with the answer.
        Log.i("INFO", "Bitmap Cache Contains [" + imageURL + "] ... [" + containsImage + "]");

        return containsImage;
    }

    // Preload Images
    public void preloadImages() {

        // Preloads up to eight images named in appContent.styles: a background, a title and six
        // puzzle pieces.
        Log.i("INFO", "Preload Images...");

        // Requires appContent.styles. optString returns "" for a missing key, and the checks below
        // then skip that image.
        String puzzleGameBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        // A download starts only if the URL is non-empty, contains "http" and is not yet cached.
        // The cache is checked now, so a second call before the first downloads finish starts the
        // same downloads again.
        if (!puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGameBackgroundImageUrl) == null) {
            // Each image gets its own task. execute runs these tasks one at a time on AsyncTask's
            // shared serial executor, in the order they are started here.
            new DownloadBitmapTask().execute(puzzleGameBackgroundImageUrl);
        }

        if (!puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGameTitleImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGameTitleImageUrl);
        }

        // The six piece images follow the same three checks, each on its own, so a missing piece
        // URL does not stop the others.
        if (!puzzleGamePiece1RetinaImageUrl.isEmpty() && puzzleGamePiece1RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece1RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece1RetinaImageUrl);
        }

        if (!puzzleGamePiece2RetinaImageUrl.isEmpty() && puzzleGamePiece2RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece2RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece2RetinaImageUrl);
        }

        if (!puzzleGamePiece3RetinaImageUrl.isEmpty() && puzzleGamePiece3RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece3RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece3RetinaImageUrl);
        }

        if (!puzzleGamePiece4RetinaImageUrl.isEmpty() && puzzleGamePiece4RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece4RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece4RetinaImageUrl);
        }

        if (!puzzleGamePiece5RetinaImageUrl.isEmpty() && puzzleGamePiece5RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece5RetinaImageUrl) == null) {
            new DownloadBitmapTask().execute(puzzleGamePiece5RetinaImageUrl);
        }

        if (!puzzleGamePiece6RetinaImageUrl.isEmpty() && puzzleGamePiece6RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece6RetinaImageUrl) == null) {
            // The last of the eight. The method returns before any download completes.
            new DownloadBitmapTask().execute(puzzleGamePiece6RetinaImageUrl);
        }
    }

    /**
     * Downloads one URL in the background and, back on the main thread, stores the decoded bitmap
     * in bitmapCache under that URL. An AsyncTask instance can execute only once, so preloadImages
     * creates a new one per URL.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes fields set in the
         * background step visible to the main-thread callback.
         */
        private String imageUrl;

        protected Bitmap doInBackground(String... urls) {

            // Only the first URL is used; every execute call here passes exactly one.
            imageUrl = urls[0];
            Bitmap downloadedBitmap = null;

            // try-with-resources closes the stream whether decoding succeeds or throws. openStream
            // uses the URL's protocol handler, so http and https both work.
            try (InputStream inputStream = new URL(imageUrl).openStream()) {
                // decodeStream returns null, without throwing, for data it cannot decode, such as
                // an HTML error page.
                downloadedBitmap = BitmapFactory.decodeStream(inputStream);
            }
            catch (Exception exception) {
                // Any failure, from the network or a malformed URL, is logged and leaves the
                // result null.
                Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
            }

            return downloadedBitmap;
        }

        /**
         * Runs on the main thread after doInBackground returns, with its result.
         */
        protected void onPostExecute(Bitmap result) {
            // Logged even when the download failed; the null check below decides whether anything
            // is stored.
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + imageUrl+ "]");
            // ConcurrentHashMap rejects null values with a NullPointerException, so a failed
            // download has to be skipped here rather than stored.
            if (result != null) {
                // A later download of the same URL replaces this entry. Entries are never removed
                // in this class.
                bitmapCache.put(imageUrl, result);
            }
        }
    }

}
