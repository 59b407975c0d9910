// Stand-in for Google Play services' wallet (not served by the registry). The wallet is a billing service, so it
// answers unpaid: it is never ready to pay, the app keeps its card rows and hands out no full wallet.
package com.google.android.gms.wallet;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Wallet {
    public static final Api<WalletOptions> API = new Api<>("Wallet.API");

    private Wallet() {
    }

    public static final class Payments {
        private Payments() {
        }

        public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request) {
            return new PendingResult<>(new BooleanResult(Status.RESULT_SUCCESS, false));
        }

        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
            Log.i("Wallet", "Not ready to pay: no full wallet for " + request);
        }
    }

    public static final class WalletOptions {
        public final int environment;
        public final int theme;

        private WalletOptions(Builder builder) {
            this.environment = builder.environment;
            this.theme = builder.theme;
        }

        public static final class Builder {
            private int environment;
            private int theme;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }
}
