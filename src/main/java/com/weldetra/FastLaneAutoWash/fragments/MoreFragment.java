/*
 * Builds the More list from the shared menu items after index TabsActivity.MAX_TABS and, on a tap,
 * asks TabsActivity to show that item's screen by its fragmentId and title. One pass fills two
 * parallel lists: the titles feed the adapter, and the JSON objects resolve a tapped position. The
 * context the adapter needs comes from onAttach and is cleared in onDetach.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The More screen: the menu items that do not fit on the bottom bar (all after the first
 * TabsActivity.MAX_TABS), each opening its screen with a back button that returns here.
 */
public class MoreFragment extends Fragment {

    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MoreFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MoreFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Both attach overloads route here, so the stored context is the host whichever one runs.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MoreFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MoreFragment onViewCreated...");

        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_more_title);
        // The toolbar title is the MENU_ITEM_TITLE string of the arguments the fragment was opened
        // with.
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        final ArrayList<JSONObject> moreMenuItems = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        JSONArray menuItems = AppManager.getInstance().menuItems;
        // Starting at MAX_TABS skips the items shown as tabs; with MAX_TABS or fewer items the
        // loop never runs and the list is empty. Example: if MAX_TABS were 4, six items would put
        // indexes 4 and 5 here.
        for (int i = TabsActivity.MAX_TABS; i < menuItems.length(); i++) {
            moreMenuItems.add(menuItems.optJSONObject(i));
            titles.add(menuItems.optJSONObject(i).optString("title"));
        }

        ListView listView = (ListView) view.findViewById(R.id.listview_more);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches the index in moreMenuItems because titles and objects were
                // added in the same order.
                JSONObject menuItem = moreMenuItems.get(position);
                Log.i("INFO", "Pressed More Item [" + menuItem.optString("menuItemId") + "]");
                // Plays the standard click through the tapped row before switching screens.
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment(menuItem.optString("fragmentId"), menuItem.optString("title"), true, null);
            }
        });
    }

    /**
     * Dropping the context after detaching leaves no reference to the old host.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MoreFragment onDetach...");
        super.onDetach();
        context = null;
    }
}
