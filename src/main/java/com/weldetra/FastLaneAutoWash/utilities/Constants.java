package com.weldetra.FastLaneAutoWash.utilities;

import android.graphics.Color;

public class Constants {

    public enum PaymentProcessor { STRIPE, REALEX, MONERIS }

    // The card processor this build of the app takes payments through.
    public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

    public static final int COLOR_WHITE = Color.WHITE;
    public static final int ONBOARDING_VIEW_BACKGROUND_COLOR = Color.rgb(0, 90, 160);
}
