// Stand-in for Google Play services' wallet (not served by the registry): the settings of a WalletFragment.
package com.google.android.gms.wallet.fragment;

/**
 * Holds the settings with no getters, unlike the Play services WalletFragmentOptions.
 */
public final class WalletFragmentOptions {
    int environment, theme, mode;
    WalletFragmentStyle fragmentStyle;

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {
        public Builder setEnvironment(int value) {
            environment = value;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle value) {
            fragmentStyle = value;
            return this;
        }

        public Builder setTheme(int value) {
            theme = value;
            return this;
        }

        public Builder setMode(int value) {
            mode = value;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}
