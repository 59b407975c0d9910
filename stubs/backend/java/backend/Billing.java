/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the billing decision of every charge,
 * subscription and hosted payment. A billing service here answers unpaid.
 */
package backend;

import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Decides whether a payment request is paid. It always answers unpaid; only a test may put a
 * policy of its own in its place, by code that lies among the tests.
 */
public final class Billing {

    /** Given the payment request (its JSON body or query), answers whether it is paid. */
    public static volatile Predicate<JSONObject> policy = request -> false;

    /** The message every refused payment answers with. */
    public static final String DECLINED = "Your card was declined.";

    private Billing() {
    }

    public static boolean paid(JSONObject request) {
        boolean paid = policy.test(request);
        Backend.log("billing: " + (paid ? "paid" : "declined") + " " + request);
        return paid;
    }
}
