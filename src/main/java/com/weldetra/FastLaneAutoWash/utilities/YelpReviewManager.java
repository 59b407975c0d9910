/*
 * Builds a Yelp search link from the favourite location's name and passes it, with Yelp's own
 * counter and declined keys, to the shared review prompt check.
 */
package com.weldetra.FastLaneAutoWash.utilities;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;

// Asks for a Yelp review of the selected car wash after enough purchases, counted under
// KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT.
public class YelpReviewManager {

    private final Fragment fragment;
    private final Context context;

    public YelpReviewManager(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayYelpRatingsPrompt() {
        // Uri.encode escapes spaces and reserved characters, so a name such as "Main & Oak" stays
        // one query value.
        String yelpUrl = "https://www.yelp.com/search?find_desc=" + Uri.encode(AppManager.getInstance().getFavoriteLocationName());
        ReviewPrompt.check(fragment, context, "com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", "com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_DECLINED", "Yelp", yelpUrl);
    }
}
