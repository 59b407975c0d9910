/*
 * Decides whether a review prompt is due and shows it. It reads a purchase count and a declined
 * flag from the app's private preferences, and returns early unless the count has reached the
 * threshold and the flag is unset. Otherwise it zeroes the count and shows a three-button alert.
 * The caller supplies the counter and declined keys, so each review site keeps its own count and
 * its own opt-out in the same preferences file.
 */
package com.weldetra.FastLaneAutoWash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

// The review prompt of GoogleReviewsManager and YelpReviewManager. It shows once the wash screens
// have counted enough purchases under the counter key; the count then starts again. "Review" opens
// the review page, and "No Thanks" stops the prompt for good.
class ReviewPrompt {

    /**
     * The threshold is checked with <, so a stored count of 2 keeps the prompt hidden and any
     * count of 3 or more shows it.
     */
    static final int PROMPT_AFTER_INTERACTIONS = 3;

    static void check(final Fragment fragment, Context context, String counterKey, final String declinedKey, String siteName, final String reviewUrl) {
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = sharedPreferences.getInt(counterKey, 0);
        boolean declined = sharedPreferences.getBoolean(declinedKey, false);
        Log.i("INFO", "Check " + siteName + " Review Prompt... Interactions [" + interactionCount + "], Declined [" + declined + "]");
        if (declined || interactionCount < PROMPT_AFTER_INTERACTIONS) {
            return;
        }
        // The count is zeroed before the dialog appears, so whichever button is pressed, Later
        // included, the prompt waits for another three purchases. commit writes synchronously.
        sharedPreferences.edit().putInt(counterKey, 0).commit();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Enjoying Your Washes?");
        alertDialog.setMessage("Please take a moment to review us on " + siteName + ".");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Review", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fragment, not the dialog's context, starts the browser intent for the review
                // link.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reviewUrl)));
            }
        });
        // A null listener only dismisses the dialog, and the count is already zero by then.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Later", (DialogInterface.OnClickListener) null);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sharedPreferences.edit().putBoolean(declinedKey, true).commit();
            }
        });
        alertDialog.show();
    }
}
