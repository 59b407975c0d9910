/*
 * Requests the network app content through the inherited getNetworkAppContent, tagged with a
 * launch source. It then waits for the content-received broadcast and moves on to the summary.
 */
package com.weldetra.FastLaneAutoWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

/*
 The launcher. Loads the network app content, which NetworkAppSummaryActivity needs from its first line on, then opens the summary.
 */

public class LaunchActivity extends BaseActivity {

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("INFO", "Network App Content Received... Opening Summary");

            startActivity(new Intent(LaunchActivity.this, NetworkAppSummaryActivity.class));
            // Finishing takes the launcher off the back stack, so Back from the summary does not
            // come here again.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the request is made, so an answer that comes back
        // quickly still reaches it.
        registerReceiver(broadcastReceiver, new IntentFilter("com.weldetra.FastLaneAutoWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED"));
        getNetworkAppContent("com.weldetra.FastLaneAutoWash.SOURCE_LAUNCH");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
