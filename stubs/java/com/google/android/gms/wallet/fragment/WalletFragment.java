// Stand-in for Google Play services' wallet (not served by the registry): the wallet's buy button. The wallet here
// is never ready to pay, so the app never shows it; it holds no view.
package com.google.android.gms.wallet.fragment;

import android.app.Fragment;

public class WalletFragment extends Fragment {
    private WalletFragmentOptions options;
    private WalletFragmentInitParams initParams;

    public static WalletFragment newInstance(WalletFragmentOptions options) {
        WalletFragment fragment = new WalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams initParams) {
        this.initParams = initParams;
    }
}
