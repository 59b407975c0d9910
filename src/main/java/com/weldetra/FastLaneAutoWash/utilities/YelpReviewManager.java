package com.weldetra.FastLaneAutoWash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

// Asks the customer for a Yelp review once the wash screens have counted enough purchases
// (KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT). A review opens Yelp's search for the selected car
// wash. After the prompt the count starts again; "No Thanks" stops the prompt for good.
public class YelpReviewManager {

    public static final int PROMPT_AFTER_INTERACTIONS = 3;

    private final Fragment fragment;
    private final Context context;

    public YelpReviewManager(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayYelpRatingsPrompt() {
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        boolean declined = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_DECLINED", false);
        Log.i("INFO", "Check Yelp Review Prompt... Interactions [" + interactionCount + "], Declined [" + declined + "]");
        if (declined || interactionCount < PROMPT_AFTER_INTERACTIONS) {
            return;
        }
        sharedPreferences.edit().putInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0).commit();

        final String yelpUrl = "https://www.yelp.com/search?find_desc=" + Uri.encode(AppManager.getInstance().getFavoriteLocationName());
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Enjoying Your Washes?");
        alertDialog.setMessage("Please take a moment to review us on Yelp.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Review", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(yelpUrl)));
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Later", (DialogInterface.OnClickListener) null);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sharedPreferences.edit().putBoolean("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_DECLINED", true).commit();
            }
        });
        alertDialog.show();
    }
}
