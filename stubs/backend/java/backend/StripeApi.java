/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: Stripe's API as Stripe's Android SDK
 * calls it (https://api.stripe.com, which the hosts file maps here). Stripe is a billing service:
 * it only turns cards into tokens here; every charge goes through Billing.
 */
package backend;

import java.time.YearMonth;

import org.json.JSONObject;

import static backend.Store.obj;
import static backend.Store.put;

/**
 * POST /v1/tokens (form body card[number], card[exp_month], card[exp_year], card[cvc], optional
 * card[name], card[address_zip] ...; header Authorization: Bearer &lt;publishable key&gt;): a card
 * token {id, object "token", type "card", created, livemode, used, card {...}} for a card that
 * passes the card checks (Luhn, expiry month and year not past, a 3-digit security code, 4 for
 * American Express); otherwise a Stripe error {error {type, code, message, param}} with HTTP 402
 * (card_error) or 400 (invalid_request_error); an unknown key gets 401. Tokens are kept:
 * {@link #token(String)} finds one, {@link #use(String)} spends it (a token is good for one charge).
 */
public final class StripeApi {

    private StripeApi() {
    }

    public static void register() {
        Backend.route("/v1/tokens", StripeApi::createToken);
    }

    /** The token of that id (live state: its "used" flag and "card"), or null. */
    public static JSONObject token(String id) {
        synchronized (Store.lock()) {
            return tokens().optJSONObject(id == null ? "" : id);
        }
    }

    /** Marks a token used; false when it is unknown or already used. */
    public static boolean use(String id) {
        synchronized (Store.lock()) {
            JSONObject token = token(id);
            if (token == null || token.optBoolean("used")) {
                return false;
            }
            put(token, "used", true);
            return true;
        }
    }

    private static Object createToken(Request r) {
        String key = r.header("Authorization").replaceFirst("^Bearer ", "");
        if (!knownKey(key)) {
            return error(401, "invalid_request_error", null, "Invalid API Key provided: " + key, null);
        }
        String number = r.body("card[number]").replaceAll("[\\s-]", "");
        String cvc = r.body("card[cvc]");
        if (number.isEmpty()) {
            return error(400, "invalid_request_error", null, "Missing required param: card[number].", "card[number]");
        }
        String brand = brand(number);
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            return error(402, "card_error", "incorrect_number", "Your card number is incorrect.", "number");
        }
        int month = number(r.body("card[exp_month]"));
        int year = number(r.body("card[exp_year]"));
        year = year >= 0 && year < 100 ? 2000 + year : year;
        if (month < 1 || month > 12) {
            return error(402, "card_error", "invalid_expiry_month", "Your card's expiration month is invalid.", "exp_month");
        }
        if (year < 0 || YearMonth.of(year, month).isBefore(YearMonth.now())) {
            return error(402, "card_error", "invalid_expiry_year", "Your card's expiration year is invalid.", "exp_year");
        }
        if (!cvc.matches("American Express".equals(brand) ? "\\d{4}" : "\\d{3}")) {
            return error(402, "card_error", "invalid_cvc", "Your card's security code is invalid.", "cvc");
        }
        JSONObject card = obj("id", "card_" + Store.randomHex(24), "object", "card", "brand", brand,
                "country", "US", "exp_month", month, "exp_year", year, "funding", "credit",
                "last4", number.substring(number.length() - 4), "fingerprint", Integer.toHexString(number.hashCode()),
                "cvc_check", "unchecked", "name", r.body("card[name]"), "address_zip", r.body("card[address_zip]"));
        JSONObject token = obj("id", "tok_" + Store.randomHex(24), "object", "token", "type", "card",
                "created", System.currentTimeMillis() / 1000, "livemode", key.startsWith("pk_live_"),
                "used", false, "client_ip", "127.0.0.1", "card", card);
        put(tokens(), token.optString("id"), token);
        Backend.log("stripe token " + token.optString("id") + " for a " + brand + " card ending " + card.optString("last4"));
        return Store.copy(token);
    }

    private static boolean knownKey(String key) {
        for (JSONObject location : Store.locations(null)) {
            if (!key.isEmpty() && key.equals(location.optString("stripeApiPublishableKey"))) {
                return true;
            }
        }
        return false;
    }

    private static String brand(String number) {
        if (number.startsWith("4")) {
            return "Visa";
        }
        if (number.matches("(5[1-5]|2[2-7]).*")) {
            return "MasterCard";
        }
        if (number.matches("3[47].*")) {
            return "American Express";
        }
        if (number.matches("(6011|65|64[4-9]).*")) {
            return "Discover";
        }
        if (number.startsWith("35")) {
            return "JCB";
        }
        return number.matches("3[068].*") ? "Diners Club" : "Unknown";
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Response error(int status, String type, String code, String message, String param) {
        JSONObject error = obj("type", type, "message", message);
        if (code != null) {
            put(error, "code", code);
        }
        if (param != null) {
            put(error, "param", param);
        }
        Backend.log("stripe error " + status + ": " + message);
        return Response.json(status, obj("error", error));
    }

    private static JSONObject tokens() {
        return Store.state("stripeTokens");
    }
}
