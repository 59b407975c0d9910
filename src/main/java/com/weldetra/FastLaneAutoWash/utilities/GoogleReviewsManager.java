/*
 * Wraps one call: it reads the review URL from the content and passes it to ReviewPrompt.check,
 * together with the fragment and context given at construction, this app's count and declined
 * preference keys, and the label Google.
 */
package com.weldetra.FastLaneAutoWash.utilities;

import android.app.Fragment;
import android.content.Context;

// Asks for a Google review (googlereviews.googleReviewsUrl of the app content) after enough
// purchases, counted under KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT.
public class GoogleReviewsManager {

    private final Fragment fragment;
    private final Context context;

    public GoogleReviewsManager(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {
        // The content must hold a googlereviews object; a missing URL field becomes an empty
        // string.
        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        ReviewPrompt.check(fragment, context, "com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", "com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_DECLINED", "Google", googleReviewsUrl);
    }
}
