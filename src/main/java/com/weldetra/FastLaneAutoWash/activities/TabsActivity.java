/*
 * Hosts every screen in one fragment container under a bottom bar whose tabs come from
 * AppManager's menu items. Each tab keeps a MenuItem as its view tag. A click highlights that tab
 * by comparing menu item ids and calls displayFragment, which builds the fragment by reflection
 * from its id and replaces the container's content. Screens call displayFragment themselves to
 * move on and hand over a parameters map. The activity is also the hosted payment page listener
 * and forwards each of its three callbacks to the checkout fragment currently in the container.
 */
package com.weldetra.FastLaneAutoWash.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManagerListener;
import com.squareup.picasso.Picasso;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.fragments.CheckoutRealexHostedPaymentPageFragment;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.RealexConsumerResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/*
 The tabs screen: a bottom bar built from the menu items, and the fragment container in which every screen of the app is displayed.
 */

public class TabsActivity extends BaseActivity implements HPPManagerListener<RealexConsumerResponse> {

    /*
     The number of menu items that get their own tab. When there are more, a More tab lists the rest.
     */

    public static final int MAX_TABS = 4;

    /**
     * Filled with one tab per MenuItem in onCreate. highlightSelectedTab casts each child's tag to
     * MenuItem, so every child added here must carry one.
     */
    private LinearLayout bottomButtonBar;

    /*
     A tab of the bottom bar, kept as the tag of the tab's view.
     */

    public static class MenuItem {
        /**
         * highlightSelectedTab selects tabs by this id, so two items sharing an id would be
         * highlighted together.
         */
        private final String menuItemId;
        /**
         * displayFragment prefixes this with the fragments package and appends Fragment to find
         * the class to show.
         */
        private final String fragmentId;
        private final String title;

        public MenuItem(String menuItemId, String fragmentId, String title) {
            this.menuItemId = menuItemId;
            this.fragmentId = fragmentId;
            this.title = title;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getFragmentId() {
            return fragmentId;
        }

        public String getTitle() {
            return title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        bottomButtonBar = (LinearLayout) findViewById(R.id.bottom_button_bar);

        JSONArray menuItems = AppManager.getInstance().menuItems;
        // Only the first MAX_TABS items become tabs. With six menu items, items 0 to 3 get tabs
        // and a fifth More tab follows.
        for (int i = 0; i < menuItems.length() && i < MAX_TABS; i++) {
            JSONObject menuItem = menuItems.optJSONObject(i);
            addTab(new MenuItem(menuItem.optString("menuItemId"), menuItem.optString("fragmentId"), menuItem.optString("title")), menuItem.optString("imageUrl"));
        }
        if (menuItems.length() > MAX_TABS) {
            // The More tab has More as its fragment id, so displayFragment looks for MoreFragment.
            // The empty image url skips the icon load.
            addTab(new MenuItem("More", "More", "More"), "");
        }

        // The first tab is clicked only on a fresh start, so after recreation the fragment
        // manager's restored screen is kept. performClick runs the same highlight and display path
        // as a user tap.
        if (savedInstanceState == null && bottomButtonBar.getChildCount() > 0) {
            bottomButtonBar.getChildAt(0).performClick();
        }
    }

    private void addTab(final MenuItem menuItem, String imageUrl) {
        LinearLayout tab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_bottom_bar_item, bottomButtonBar, false);
        // highlightSelectedTab reads this tag back; the click listener captures the same MenuItem.
        tab.setTag(menuItem);
        ((TextView) tab.findViewById(R.id.text_tab_title)).setText(menuItem.getTitle());
        // optString gives an empty string for an item without imageUrl, so no icon request is made
        // for it.
        if (!imageUrl.isEmpty()) {
            Picasso.with(this).load(imageUrl).into((ImageView) tab.findViewById(R.id.img_tab_icon));
        }
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Tab [" + menuItem.getMenuItemId() + "]");
                highlightSelectedTab(menuItem.getMenuItemId());
                displayFragment(menuItem.getFragmentId(), menuItem.getTitle(), false, null);
            }
        });
        bottomButtonBar.addView(tab);
    }

    public LinearLayout getBottomButtonBar() {
        return bottomButtonBar;
    }

    /**
     * Selects every tab whose MenuItem id equals menuItemId and clears the rest. An id that
     * matches no tab leaves all tabs unselected.
     */
    public void highlightSelectedTab(String menuItemId) {
        for (int i = 0; i < bottomButtonBar.getChildCount(); i++) {
            View tab = bottomButtonBar.getChildAt(i);
            tab.setSelected(((MenuItem) tab.getTag()).getMenuItemId().equals(menuItemId));
        }
    }

    /*
     Displays the screen that the fragment id names (the class fragments.<fragmentId>Fragment). Its arguments always hold the id, the title, the back button flag and the parameters map. An id whose screen is not in the app is logged, and the current screen stays.
     */

    public void displayFragment(String fragmentId, String menuItemTitle, boolean includeBackButton, Map<String, ?> parametersMap) {
        Log.i("INFO", "Display Fragment [" + fragmentId + "], Title [" + menuItemTitle + "], Back Button [" + includeBackButton + "], Parameters [" + parametersMap + "]");

        Fragment fragment;
        try {
            // newInstance needs a public no-argument constructor. A missing class, a failed
            // construction or a class that is not a Fragment all land in the catch.
            fragment = (Fragment) Class.forName("com.weldetra.FastLaneAutoWash.fragments." + fragmentId + "Fragment").newInstance();
        } catch (Exception exception) {
            Log.i("INFO", "No Screen for Fragment [" + fragmentId + "]... Staying on the Current Screen");
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putString("FRAGMENT_ID", fragmentId);
        arguments.putString("MENU_ITEM_TITLE", menuItemTitle);
        arguments.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
        // Copying into a HashMap gives a Serializable argument detached from the caller's map. A
        // null map is stored as null.
        arguments.putSerializable("BUNDLE_PARAMETERS_MAP", parametersMap == null ? null : new HashMap<String, Object>(parametersMap));
        fragment.setArguments(arguments);

        // commitAllowingStateLoss lets the switch run even after the activity state has been
        // saved, though such a change can be lost if the activity is later restored.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /*
     The hosted payment page reports to the activity. Each answer goes to the checkout screen on display.
     */

    private CheckoutRealexHostedPaymentPageFragment checkoutOnDisplay() {
        // Only the fragment now in the container is checked, so an answer arriving after the user
        // has left checkout is dropped.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof CheckoutRealexHostedPaymentPageFragment) {
            return (CheckoutRealexHostedPaymentPageFragment) fragment;
        }
        Log.i("INFO", "Hosted Payment Page Answer with No Checkout Screen on Display... Ignored");
        return null;
    }

    @Override
    public void hppManagerCompletedWithResult(RealexConsumerResponse realexConsumerResponse) {
        // The checkout is looked up at each callback rather than kept, so the answer reaches the
        // instance shown at that moment.
        CheckoutRealexHostedPaymentPageFragment checkout = checkoutOnDisplay();
        if (checkout != null) {
            checkout.hppManagerCompletedWithResult(realexConsumerResponse);
        }
    }

    @Override
    public void hppManagerFailedWithError(HPPError error) {
        CheckoutRealexHostedPaymentPageFragment checkout = checkoutOnDisplay();
        if (checkout != null) {
            checkout.hppManagerFailedWithError(error);
        }
    }

    @Override
    public void hppManagerCancelled() {
        CheckoutRealexHostedPaymentPageFragment checkout = checkoutOnDisplay();
        if (checkout != null) {
            checkout.hppManagerCancelled();
        }
    }
}
