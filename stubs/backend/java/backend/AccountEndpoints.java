/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the account area (sign-in, the push and
 * text message settings, the wash usage history and each account's referral code).
 */
package backend;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.CoreEndpoints.error;
import static backend.CoreEndpoints.ok;
import static backend.Store.put;

/**
 * Endpoints under /ws/mobile/ of the sign-in and settings screens, and the usage history.
 *
 * Usage: the washes recorded for an email, kept in {@link Store#state(String)} "usage" under the
 * lower-cased email. Other areas record one with {@link #recordUsage(String, JSONObject)}.
 */
public final class AccountEndpoints {

    private static final String WS = "/ws/mobile/";

    public static final String WRONG_PASSWORD = "The password you entered is incorrect, please try again.";
    public static final String NO_ACCOUNT = "No account was found for that email address.";

    private AccountEndpoints() {
    }

    public static void register() {
        Backend.route(WS + "accountsignin.php", AccountEndpoints::accountSignIn);
        Backend.route(WS + "updatepushnotificationsetting.php", AccountEndpoints::updatePushNotificationSetting);
        Backend.route(WS + "updatetextmessagesetting.php", AccountEndpoints::updateTextMessageSetting);
        Backend.route(WS + "getcarwashusage.php", AccountEndpoints::getCarWashUsage);
        CoreEndpoints.addContentFiller(AccountEndpoints::fillReferralCode);
    }

    /**
     * Records a wash for an email, as the usage screen reads it: programName, source ("MEMBER",
     * "FLEET", anything else is a one-time purchase), locationName, price ("12.00", or "" for none)
     * and createDateTimeUTC (epoch milliseconds as text; now when absent). A copy is kept.
     */
    public static void recordUsage(String email, JSONObject entry) {
        synchronized (Store.lock()) {
            JSONObject usage = Store.state("usage");
            String key = email.trim().toLowerCase(Locale.ROOT);
            JSONArray washes = usage.optJSONArray(key);
            if (washes == null) {
                washes = new JSONArray();
                put(usage, key, washes);
            }
            JSONObject wash = Store.copy(entry);
            if (wash.optString("createDateTimeUTC").isEmpty()) {
                put(wash, "createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
            }
            washes.put(wash);
            Backend.log("usage recorded for " + key + ": " + wash);
        }
    }

    // POST accountsignin.php {appid, deviceid, email, password, locationid}
    private static Object accountSignIn(Request r) {
        if (Store.app(r.body("appid")) == null) {
            return error("Unknown app [" + r.body("appid") + "]");
        }
        JSONObject account = Store.account(r.body("email"));
        if (account == null) {
            return error(NO_ACCOUNT);
        }
        if (!account.optString("password").equals(r.body("password"))) {
            return error(WRONG_PASSWORD);
        }
        JSONObject device = Store.device(r.body("deviceid"));
        if (device != null) {
            put(device, "email", account.optString("email"));
        }
        return Store.obj("error", false, "firstName", account.optString("firstName"));
    }

    // POST updatepushnotificationsetting.php {appid, deviceid, enabled}
    private static Object updatePushNotificationSetting(Request r) {
        JSONObject device = Store.device(r.body("deviceid"));
        if (device == null) {
            return error("Unknown device [" + r.body("deviceid") + "]");
        }
        String enabled = r.body("enabled");
        if (!enabled.equals("Y") && !enabled.equals("N")) {
            return error("Invalid setting [" + enabled + "]");
        }
        put(device, "enablePushNotifications", enabled);
        return ok();
    }

    // POST updatetextmessagesetting.php {appid, email, enabled}
    private static Object updateTextMessageSetting(Request r) {
        JSONObject account = Store.account(r.body("email"));
        if (account == null) {
            return error(NO_ACCOUNT);
        }
        String enabled = r.body("enabled");
        if (!enabled.equals("Y") && !enabled.equals("N")) {
            return error("Invalid setting [" + enabled + "]");
        }
        put(account, "enableTextMessages", enabled);
        return ok();
    }

    // GET getcarwashusage.php?appid=&email=  (a JSON array, newest first; empty for an email with none)
    private static Object getCarWashUsage(Request r) {
        JSONArray washes = Store.state("usage").optJSONArray(r.query("email").trim().toLowerCase(Locale.ROOT));
        JSONArray newestFirst = new JSONArray();
        for (int i = washes == null ? -1 : washes.length() - 1; i >= 0; i--) {
            newestFirst.put(Store.copy(washes.optJSONObject(i)));
        }
        return newestFirst;
    }

    /** A signed-in account without a referral code gets a new one, made from its first name, and keeps it. The content of no account keeps the data file's "....." (no code yet). */
    private static void fillReferralCode(JSONObject content, Request request, JSONObject account, JSONObject device) {
        if (account == null) {
            return;
        }
        String name = account.optString("firstName").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        while (account.optString("referralCode").isEmpty()) {
            String code = (name.length() > 6 ? name.substring(0, 6) : name) + (100 + Store.randomInt(900));
            boolean taken = false;
            for (JSONObject other : Store.accounts()) {
                taken = taken || code.equalsIgnoreCase(other.optString("referralCode"));
            }
            if (!taken) {
                put(account, "referralCode", code);
            }
        }
        put(content.optJSONObject("referralcode"), "referralCode", account.optString("referralCode"));
    }
}
