// Stand-in for Google Play services' wallet (not served by the registry): the look of the wallet's buy button.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {
    int buyButtonText, buyButtonAppearance, buyButtonWidth;

    public WalletFragmentStyle setBuyButtonText(int value) {
        buyButtonText = value;
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int value) {
        buyButtonAppearance = value;
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int value) {
        buyButtonWidth = value;
        return this;
    }
}
