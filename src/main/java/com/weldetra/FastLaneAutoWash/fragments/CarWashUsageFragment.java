/*
 * Shows the signed-in user's car wash usage history as a list loaded from a web service.
 * onViewCreated first reads a logged-in flag from shared preferences; when it is false it hands
 * off to the account overview screen, passing along its own arguments, and stops there. Otherwise
 * it wires up the back button and toolbar, then getCarWashUsage shows a loading message and sends
 * a Volley GET request keyed by the stored email. On success the JSON array is stored and
 * refreshUsage rebuilds the row list and adapter; on failure a tappable retry message is shown.
 * The context captured in onAttach is cleared in onDetach, and both the adapter and refreshUsage
 * fall back to the activity or AppManager when it is null.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashUsageFragment extends Fragment {

    /**
     * Set by both onAttach overloads and set back to null in onDetach, so a null value means the
     * fragment is detached.
     */
    Context context;
    /**
     * Last array returned by the usage service; assigned only in the success callback, so
     * refreshUsage must not run before a response has arrived.
     */
    JSONArray jsonCarWashUsage;
    /**
     * The same list instance is handed to each adapter, and refreshUsage clears and refills it in
     * place.
     */
    ArrayList<CarWashUsageFragment.CarWashUsageItem> carWashUsageList = new ArrayList<>();

    ListView listView;
    FrameLayout frameLayout;
    TextView infoMessage;

    public class CarWashUsageItemArrayAdapter extends ArrayAdapter<CarWashUsageFragment.CarWashUsageItem> {

        /** Context used to inflate the rows */
        private final Context context;

        /** List of rows in the calling fragment */
        private final List<CarWashUsageFragment.CarWashUsageItem> values;
        /**
         * Layout resource inflated for every row.
         */
        private final int resourceId;

        public CarWashUsageItemArrayAdapter(Context context, int resId, List<CarWashUsageFragment.CarWashUsageItem> values) {
            super(context, resId, values);
            this.context = context;
            this.resourceId = resId;
            this.values = values;
        }

        /**
         * Ignores convertView and inflates a fresh row on each call, then fills it from the item
         * at position in values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Uses the adapter's own context first, then the host activity, and finally the
            // AppManager instance when the fragment is detached.
            Context ctx = context;
            if (ctx == null) {
                if (getActivity()==null) {
                    ctx = AppManager.getInstance();
                } else {
                    ctx = getActivity();
                }
            }
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listRowView = inflater.inflate(resourceId, parent, false);

            CarWashUsageFragment.CarWashUsageItem carWashUsageItem = values.get(position);

            TextView programNameTV = (TextView) listRowView.findViewById(R.id.text_car_wash_program_name);
            programNameTV.setText(carWashUsageItem.getProgramName());



            // Location names only help when there are several locations, so with one location the
            // field is GONE and with three it is VISIBLE.
            JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");
            int locationsCount = locationsJSONArray.length();
            int visibility = (locationsCount > 1 ? View.VISIBLE : View.GONE);
            TextView locationNameTV = (TextView) listRowView.findViewById(R.id.text_car_wash_location_name);
            locationNameTV.setText(carWashUsageItem.getLocationName());
            locationNameTV.setVisibility(visibility);



            // The purchase label starts as a one-time purchase with the price appended when it is
            // non-empty, so price "8.99" with symbol "$" gives "One-Time Purchase ($8.99)". A
            // MEMBER or FLEET source then replaces the whole label, dropping any price.
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            String source = "One-Time Purchase";
            if (! carWashUsageItem.getPrice().equals("")) {
                source += " (" + currencySymbol + carWashUsageItem.getPrice()  + ")";
            }
            if (carWashUsageItem.getSource().equals("MEMBER")) {
                source = "Membership Use";
            }
            if (carWashUsageItem.getSource().equals("FLEET")) {
                source = "Fleet Account Use";
            }
            TextView sourceTV = (TextView) listRowView.findViewById(R.id.text_car_wash_usage_source);
            sourceTV.setText(source);


            // The pattern puts the date and the 12-hour time with AM/PM on two lines, using the
            // device's default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy\nh:mm a");
            // The timestamp string must hold a decimal count of milliseconds since the epoch.
            Date date = new Date(Long.valueOf(carWashUsageItem.getCreateDateTimeUTC()));
            String formattedDateTime = formatter.format(date);
            TextView dateTimeTV = (TextView) listRowView.findViewById(R.id.text_car_wash_usage_date_time);
            dateTimeTV.setText(formattedDateTime);

            return listRowView;
        }
    }

    /**
     * When the host is an activity, the framework's Context overload also calls the Activity
     * overload, so both may run; both store the same context, so running twice is harmless.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashUsageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Shared target of both onAttach overloads, so the field is set however the framework
     * attaches.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashUsageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_usage, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onViewCreated...");

        // The logged-in flag defaults to false when it has never been stored, which sends
        // first-time users to the sign-up flow.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
                "com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isLoggedIn = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false);

        // Read before the login check because these values are forwarded to the account screen so
        // it can return here after login; the arguments bundle must be present.
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!isLoggedIn) {

            HashMap<String, String> argumentMap = new HashMap<String, String>();
            argumentMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            argumentMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The map holds only strings, so the boolean is encoded as "Y" or "N".
            argumentMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton ? "Y" : "N"));
            argumentMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Usage History");
            argumentMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\n" +
                    "history of all your usage\n" +
                    "in the app.");
            argumentMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            argumentMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\n" +
                    "to create your account.");
            argumentMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\n" +
                    "to access your account.");


            TabsActivity tabsActivity = (TabsActivity)getActivity();
            tabsActivity.displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, argumentMap);

            // Skips all view setup and the network fetch while the account screen is shown
            // instead.
            return; // Short-circuit!
        }

        ImageView backButton = (ImageView)view.findViewById(R.id.img_car_wash_usage_back_button);
        // Back always navigates to the More screen without a back button and with no arguments.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment("More", "More", false, null);
            }
        });
        AppManager.getInstance().configureBackButtonImage(context, backButton);


        // These views must be assigned before getCarWashUsage runs, because it and its callbacks
        // read them directly.
        listView = (ListView)view.findViewById(R.id.listview_car_wash_usage);
        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_usage_info_message);

        TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_car_wash_usage_title);
        String menuItemTitle = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_MENU_ITEM_USAGE_HISTORY");
        toolbarTitle.setText(menuItemTitle);

        RelativeLayout toolbar = (RelativeLayout)view.findViewById(R.id.top_toolbar_car_wash_usage);

        AppManager.getInstance().configureNavigationBarAppearance(context, toolbar, toolbarTitle, backButton);

        // Called last, once the list and message views exist.
        getCarWashUsage();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashUsageFragment onDetach...");
        super.onDetach();
        // Runs after super.onDetach so that later adapter or refresh calls use the fallback
        // context.
        context = null;
    }

    /**
     * Turns the stored JSON array into row items and installs a new adapter; when nothing is
     * returned it swaps the list for an empty-history message.
     */
    private void refreshUsage() {
        Log.i("INFO", "Refresh Usage");

        carWashUsageList.clear();

        for (int i=0; i<jsonCarWashUsage.length(); i++) {
            JSONObject jsonUsage  = jsonCarWashUsage.optJSONObject(i);
            // optString yields an empty string for a missing key, so a row without a price gets no
            // price suffix in getView.
            String programName = jsonUsage.optString("programName");
            String source = jsonUsage.optString("source");
            String locationName = jsonUsage.optString("locationName");
            String price = jsonUsage.optString("price");
            String createDateTimeUTC = jsonUsage.optString("createDateTimeUTC");
            carWashUsageList.add(new CarWashUsageFragment.CarWashUsageItem(programName, source, locationName, price, createDateTimeUTC));
        }

        Context ctx = context;
        if (ctx == null) {
            if (getActivity()==null) {
                ctx = AppManager.getInstance();
            } else {
                ctx = getActivity();
            }
        }

        // A new adapter is created on each refresh over the shared list, so rows always reflect
        // the latest response.
        CarWashUsageItemArrayAdapter adapter = new CarWashUsageItemArrayAdapter(
                ctx,
                R.layout.list_row_car_wash_usage_item,
                carWashUsageList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (carWashUsageList.isEmpty()) {
            String defaultText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_NO_USAGE_YET");
            // A non-empty configured message overrides the localized default; the literal "null"
            // is excluded because a JSON null can come back as that string.
            String informationMessage = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashUsageHistoryEmptyMessage");
            String infoMsg = defaultText;
            if (! informationMessage.isEmpty() && ! informationMessage.equals("null")) {
                infoMsg = informationMessage;
            }
            // Hides the list that the success callback had just made visible.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(infoMsg);
        }
    }

    /**
     * Starts one asynchronous fetch of the usage history and updates the views from whichever
     * callback fires.
     */
    private void getCarWashUsage() {
        Log.i("INFO", "Get Car Wash Usage");

        // Loading state: the list stays hidden and the message view shows progress until a
        // callback fires.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
                "com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Falls back to an empty email when none is stored; Uri.encode escapes it for the query
        // string.
        String email = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.app-backend.example/ws/mobile/getcarwashusage.php?appid=" + AppManager.getInstance().getAppId() +
                "&email=" + Uri.encode(email);

        Response.Listener<JSONArray> successCallback = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Usage) = [" + response.toString() + "]");
                // Shows the list before refreshUsage, which hides it again if the response is
                // empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                jsonCarWashUsage = response;
                refreshUsage();
            }
        };

        Response.ErrorListener failureCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Usage)... Error Message [" + error.getMessage() + "]");
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("Unable to load usage history.\nTap to try again.");
                // The retry listener removes itself before refetching, so repeated taps cannot
                // start several requests; getCarWashUsage then shows the loading text again.
                infoMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoMessage.setOnClickListener(null);
                        getCarWashUsage();
                    }
                });
            }
        };

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, successCallback, failureCallback);
        // Caching is off so each visit fetches the current history rather than a stored response.
        request.setShouldCache(false);
        // A zero timeout is passed straight to the connection, and with a retry limit of -1 the
        // first failure is not retried and goes to the error callback.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley delivers both callbacks on the main thread, which is why they can update views
        // directly.
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds one usage entry as the raw strings read from the response; getView does all parsing
     * and formatting.
     */
    public class CarWashUsageItem {

        private String programName;
        private String source;
        private String locationName;
        private String price;
        /**
         * Milliseconds since the epoch, kept as text and parsed only when a row is drawn.
         */
        private String createDateTimeUTC;

        public CarWashUsageItem(String programName, String source, String locationName, String price, String createDateTimeUTC) {
            super();
            this.programName = programName;
            this.source = source;
            this.locationName = locationName;
            this.price = price;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getProgramName() {
            return programName;
        }
        public String getSource() {
            return source;
        }
        public String getLocationName() {
            return locationName;
        }
        public String getPrice() {
            return price;
        }
        public String getCreateDateTimeUTC() {
            return createDateTimeUTC;
        }
    }
}
