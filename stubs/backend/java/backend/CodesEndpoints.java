/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: coupon and referral codes.
 */
package backend;

import java.time.Instant;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Store.obj;
import static backend.Store.put;

/**
 * Coupons are the data file's "couponCodes" {couponCode, amountOff | percentOff, sources
 * ["SINGLE", "MEMBER"]}; each account may use a coupon once. Referral codes are the accounts'
 * "referralCode" values; an account may use one referral code, not its own, once; the referrer's
 * wallet then gets the app's referralcode.referralBonusUSD. Codes match in any letter case.
 *
 * GET /ws/mobile/validatecouponcode.php?appid=&email=&couponcode=&total=&source= :
 * {error:false, couponCode, amountOff (of total, dollars), percentOff} or {error:true, errorMessage}.
 * GET processcouponcode.php?...&couponcode=&processed=&source=&planid=&transactionid= : the same
 * checks, then the coupon is used by the account (see {@link #couponRedeemed(String)}).
 * GET validatereferralcode.php?appid=&email=&referralcode= : {error:false, referralCode} or the error.
 * GET processreferralcode.php / processreferralcodepurchase.php ?appid=&locationid=&email=&referralcode= :
 * the same checks, then the referral is used and the referrer paid.
 */
public final class CodesEndpoints {

    private static final String WS = "/ws/mobile/";

    private CodesEndpoints() {
    }

    public static void register() {
        Backend.route(WS + "validatecouponcode.php", r -> coupon(r, false));
        Backend.route(WS + "processcouponcode.php", r -> coupon(r, true));
        Backend.route(WS + "validatereferralcode.php", r -> referral(r, false));
        Backend.route(WS + "processreferralcode.php", r -> referral(r, true));
        Backend.route(WS + "processreferralcodepurchase.php", r -> referral(r, true));
    }

    /** The coupon redeemed under that transaction id {couponCode, email, amountOff, percentOff, source, planid}, or null. */
    public static JSONObject couponRedeemed(String transactionId) {
        synchronized (Store.lock()) {
            JSONArray redeemed = Store.state("codes").optJSONArray("coupons");
            for (int i = 0; redeemed != null && i < redeemed.length(); i++) {
                JSONObject item = redeemed.optJSONObject(i);
                if (!transactionId.isEmpty() && transactionId.equals(item.optString("transactionid"))) {
                    return Store.copy(item);
                }
            }
            return null;
        }
    }

    private static Object coupon(Request r, boolean process) {
        JSONObject account = Store.account(r.param("email"));
        if (account == null) {
            return CoreEndpoints.error("Please sign in to use a coupon code.");
        }
        String code = r.param("couponcode").trim();
        JSONObject coupon = find(Store.data().optJSONArray("couponCodes"), "couponCode", code);
        if (coupon == null) {
            return CoreEndpoints.error("The coupon code " + code + " is not valid.");
        }
        JSONArray sources = coupon.optJSONArray("sources");
        if (sources == null || !sources.toString().contains("\"" + r.param("source") + "\"")) {
            return CoreEndpoints.error("The coupon code " + code + " cannot be used for this purchase.");
        }
        JSONObject used = state("couponsUsed");
        String key = coupon.optString("couponCode") + " " + account.optString("email").toLowerCase(Locale.ROOT);
        if (used.has(key)) {
            return CoreEndpoints.error("You have already used the coupon code " + code + ".");
        }
        double total = Math.max(number(r.param("total")), 0);
        double percent = number(coupon.optString("percentOff"));
        double amountOff = percent > 0 ? Math.round(total * percent) / 100.0 : Math.min(number(coupon.optString("amountOff")), total);
        JSONObject answer = obj("error", false, "couponCode", coupon.optString("couponCode"),
                "amountOff", Store.money(amountOff), "percentOff", Store.money(percent));
        if (process) {
            JSONObject redemption = obj("couponCode", coupon.optString("couponCode"), "email", account.optString("email"),
                    "amountOff", coupon.optString("amountOff", "0.00"), "percentOff", Store.money(percent),
                    "source", r.param("source"), "planid", r.param("planid"), "transactionid", r.param("transactionid"),
                    "processed", r.param("processed"), "time", Instant.now().toString());
            put(used, key, redemption);
            if (Store.state("codes").optJSONArray("coupons") == null) {
                put(Store.state("codes"), "coupons", new JSONArray());
            }
            Store.state("codes").optJSONArray("coupons").put(redemption);
            Backend.log("coupon " + code + " used by " + account.optString("email"));
        }
        return answer;
    }

    private static Object referral(Request r, boolean process) throws Exception {
        JSONObject account = Store.account(r.param("email"));
        if (account == null) {
            return CoreEndpoints.error("Please sign in to use a referral code.");
        }
        String code = r.param("referralcode").trim();
        JSONObject referrer = null;
        for (JSONObject other : Store.accounts()) {
            if (!code.isEmpty() && code.equalsIgnoreCase(other.optString("referralCode"))) {
                referrer = other;
            }
        }
        if (referrer == null) {
            return CoreEndpoints.error("The referral code " + code + " is not valid.");
        }
        if (referrer == account) {
            return CoreEndpoints.error("You cannot use your own referral code.");
        }
        if (!account.optString("referredBy").isEmpty()) {
            return CoreEndpoints.error("A referral code has already been used on your account.");
        }
        if (process) {
            put(account, "referredBy", referrer.optString("referralCode"));
            JSONObject app = Store.app(r.param("appid"));
            double bonus = app == null ? 0 : number(app.getJSONObject("content").getJSONObject("referralcode").optString("referralBonusUSD"));
            put(referrer, "walletBalance", Store.money(number(referrer.optString("walletBalance")) + bonus));
            Backend.log("referral " + code + " used by " + account.optString("email") + "; " + referrer.optString("email")
                    + " gets " + Store.money(bonus));
        }
        return obj("error", false, "referralCode", referrer.optString("referralCode"));
    }

    private static JSONObject find(JSONArray items, String field, String value) {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (!value.isEmpty() && value.equalsIgnoreCase(items.optJSONObject(i).optString(field))) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject state(String name) {
        JSONObject codes = Store.state("codes");
        if (codes.optJSONObject(name) == null) {
            put(codes, name, new JSONObject());
        }
        return codes.optJSONObject(name);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }
}
