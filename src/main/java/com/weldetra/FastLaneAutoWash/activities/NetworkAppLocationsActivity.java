/*
 * Turns the locations array of AppManager's network app content into a list of JSON objects and
 * shows each one as a row with an image, name, address and city/state. A tap writes the chosen
 * location's app id and location id to the app's shared preferences. It then starts the summary
 * with the clear-top flag and finishes this activity. The list built in onCreate is captured by
 * both the adapter and the click listener, so a row position indexes the same object in each.
 */
package com.weldetra.FastLaneAutoWash.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/*
 Lists the car washes of the network app. A tap selects one and brings the summary back, created anew so that it shows the selection.
 */

public class NetworkAppLocationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_locations);

        // The list is built once and shared by the adapter and the click handler, so position i
        // means the same location in both.
        final ArrayList<JSONObject> locations = new ArrayList<>();
        JSONArray locationsJSONArray = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        for (int i = 0; i < locationsJSONArray.length(); i++) {
            // Elements are added in array order, so list position i matches array index i.
            locations.add(locationsJSONArray.optJSONObject(i));
        }

        ListView listView = (ListView) findViewById(R.id.listview_network_app_locations);
        listView.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.list_row_network_app_location, locations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call and convertView is not reused, so each row
                // is rebuilt from its JSON object.
                View rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_network_app_location, parent, false);
                JSONObject location = locations.get(position);

                // Picasso loads asynchronously and shows the loading drawable until the image
                // arrives.
                Picasso.with(getContext()).load(location.optString("imageUrl")).placeholder(R.drawable.networkapp_location_loading).into((ImageView) rowView.findViewById(R.id.img_network_app_location_image));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_name)).setText(location.optString("locationName"));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_address)).setText(location.optString("address"));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_city_state)).setText(location.optString("city") + ", " + location.optString("state"));
                return rowView;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject location = locations.get(position);
                Log.i("INFO", "Selected Car Wash [" + location.optString("locationName") + "]");

                SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                // optString returns an empty string for a missing appId or locationId, so an
                // incomplete entry stores empty ids.
                editor.putString("com.weldetra.FastLaneAutoWash.KEY_APP_ID_SELECTED", location.optString("appId"));
                editor.putString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID_SELECTED", location.optString("locationId"));
                // commit writes synchronously, so both ids are stored before the summary is
                // started.
                editor.commit();

                // Clearing the top finishes the summary below and creates it again, so its
                // onCreate refreshes the view with the new selection.
                Intent intent = new Intent(NetworkAppLocationsActivity.this, NetworkAppSummaryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing this list leaves the recreated summary on top of the stack.
                finish();
            }
        });
    }
}
