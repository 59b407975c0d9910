/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the core endpoints the app calls at
 * start-up and from BaseActivity/AppManager (content, menu, devices, Stripe customer, balance).
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Store.obj;
import static backend.Store.put;

/**
 * Endpoints under /ws/mobile/ used by BaseActivity and AppManager, and the images.
 *
 * App content (getappcontent.php) is computed per request: the app's content from the data file,
 * its "locations" list, then the requested location's own values merged over it, then the
 * signed-in account's values (balance, referral code, user id, phone, subscription), then the
 * device's settings, then every {@link ContentFiller} that other areas added.
 */
public final class CoreEndpoints {

    /** Lets another area add or change values of the app content for a request. */
    public interface ContentFiller {
        /** account and device are null when the request names none that is known. */
        void fill(JSONObject content, Request request, JSONObject account, JSONObject device) throws Exception;
    }

    private static final String WS = "/ws/mobile/";
    private static final List<ContentFiller> FILLERS = new ArrayList<>();

    /** The location fields sent in the network app content. */
    private static final String[] NETWORK_LOCATION_FIELDS = {
        "appId", "locationId", "locationName", "address", "city", "state", "imageUrl",
        "latitude", "longitude", "detectionRadiusMeters", "comingSoon",
    };

    private CoreEndpoints() {
    }

    public static void register() {
        Backend.route(WS + "getnetworkappcontent.php", CoreEndpoints::getNetworkAppContent);
        Backend.route(WS + "getappcontent.php", CoreEndpoints::getAppContent);
        Backend.route(WS + "getmenuitems.php", CoreEndpoints::getMenuItems);
        Backend.route(WS + "getpushnotificationhistory.php", CoreEndpoints::getPushNotificationHistory);
        Backend.route(WS + "createappuserdevice.php", CoreEndpoints::createAppUserDevice);
        Backend.route(WS + "logaccess.php", CoreEndpoints::logAccess);
        Backend.route(WS + "savelocationid.php", CoreEndpoints::saveLocationId);
        Backend.route(WS + "savedevicetokenplayerid.php", CoreEndpoints::saveDeviceTokenPlayerId);
        Backend.route(WS + "senddebugmessage.php", CoreEndpoints::sendDebugMessage);
        Backend.route(WS + "stripecreatecustomerid.php", CoreEndpoints::stripeCreateCustomerId);
        Backend.route(WS + "stripegetcustomer.php", CoreEndpoints::stripeGetCustomer);
        Backend.route(WS + "updatebalance.php", CoreEndpoints::updateBalance);
        Images.register();
    }

    /** Adds a filler that runs, in the order added, at the end of every getappcontent.php. */
    public static synchronized void addContentFiller(ContentFiller filler) {
        FILLERS.add(filler);
    }

    /** {error:true, errorMessage} */
    public static JSONObject error(String message) {
        Backend.log("answering error: " + message);
        return obj("error", true, "errorMessage", message);
    }

    /** {error:false} */
    public static JSONObject ok() {
        return obj("error", false);
    }

    // GET getnetworkappcontent.php?networkappid=
    private static Object getNetworkAppContent(Request r) {
        JSONObject network = Store.networkApp();
        if (!network.optString("networkAppId").equals(r.query("networkappid"))) {
            return error("Unknown network app [" + r.query("networkappid") + "]");
        }
        JSONArray locations = new JSONArray();
        for (JSONObject location : Store.locations(null)) {
            JSONObject item = new JSONObject();
            for (String field : NETWORK_LOCATION_FIELDS) {
                if (location.has(field)) {
                    put(item, field, location.opt(field));
                }
            }
            locations.put(item);
        }
        return obj("networkapp", Store.copy(network), "locations", locations);
    }

    // GET getappcontent.php?appid=&email=&deviceid=&locationid=
    private static Object getAppContent(Request r) throws Exception {
        JSONObject app = Store.app(r.query("appid"));
        if (app == null) {
            return error("Unknown app [" + r.query("appid") + "]");
        }
        JSONObject content = Store.copy(app.getJSONObject("content"));

        // Every location of this app. With exactly one, the app picks it itself when it has none stored.
        JSONArray locations = new JSONArray();
        for (JSONObject location : Store.locations(r.query("appid"))) {
            JSONObject item = Store.copy(location);
            item.remove("content");
            item.remove("menuItems");
            put(item, "locationImageUrl", location.optString("imageUrl"));
            locations.put(item);
        }
        put(content, "locations", locations);

        JSONObject location = Store.location(r.query("locationid"));
        if (location != null && location.optString("appId").equals(r.query("appid")) && location.has("content")) {
            Store.merge(content, location.getJSONObject("content"));
        }

        JSONObject account = Store.account(r.query("email"));
        if (account != null) {
            JSONObject balance = content.getJSONObject("balance");
            put(balance, "balanceAmount", account.optString("walletBalance", "0.00"));
            put(balance, "downloadCreditReceived", account.optString("downloadCreditReceived", "0.00"));
            put(content.getJSONObject("referralcode"), "referralCode", account.optString("referralCode"));
            JSONObject settings = content.getJSONObject("settings");
            put(settings, "userId", account.optString("userId"));
            put(settings, "phoneNumber", account.optString("phoneNumber"));
            put(settings, "activeSubscription", account.optString("activeSubscription", "N"));
        }

        JSONObject device = Store.device(r.query("deviceid"));
        if (device != null) {
            JSONObject settings = content.getJSONObject("settings");
            put(settings, "enablePushNotifications",
                    device.optString("enablePushNotifications", settings.optString("enablePushNotifications")));
        }

        List<ContentFiller> fillers;
        synchronized (CoreEndpoints.class) {
            fillers = new ArrayList<>(FILLERS);
        }
        for (ContentFiller filler : fillers) {
            filler.fill(content, r, account, device);
        }
        return content;
    }

    // GET getmenuitems.php?appid=&locationid=&email=  (a JSON array)
    private static Object getMenuItems(Request r) {
        if (Store.app(r.query("appid")) == null) {
            Backend.log("menu items asked for unknown app [" + r.query("appid") + "]");
            return new JSONArray();
        }
        JSONObject location = Store.location(r.query("locationid"));
        if (location != null && location.optJSONArray("menuItems") != null) {
            return Store.copy(location.optJSONArray("menuItems"));
        }
        return Store.menuItems();
    }

    // GET getpushnotificationhistory.php?appid=&deviceid=&email=&locationid=  (a JSON array)
    private static Object getPushNotificationHistory(Request r) {
        return Store.copy(Store.pushHistory(r.query("deviceid")));
    }

    // POST createappuserdevice.php {appid, ostype, osversion, appversion, devicemodel}
    private static Object createAppUserDevice(Request r) {
        if (Store.app(r.body("appid")) == null) {
            return error("Unknown app [" + r.body("appid") + "]");
        }
        JSONObject device = obj(
                "appId", r.body("appid"),
                "osType", r.body("ostype"),
                "osVersion", r.body("osversion"),
                "appVersion", r.body("appversion"),
                "deviceModel", r.body("devicemodel"),
                "createdAt", Instant.now().toString(),
                "enablePushNotifications", "Y",
                "locationId", "",
                "deviceToken", "",
                "playerId", "",
                "accessCount", 0);
        Store.newDevice(device);
        Backend.log("new device " + device.optString("deviceId") + " (" + r.body("devicemodel") + ")");
        return obj("error", false, "deviceId", device.optString("deviceId"));
    }

    // POST logaccess.php {appid, deviceid, appversion, osversion}
    private static Object logAccess(Request r) {
        JSONObject device = Store.device(r.body("deviceid"));
        if (device == null) {
            return error("Unknown device [" + r.body("deviceid") + "]");
        }
        put(device, "accessCount", device.optInt("accessCount") + 1);
        put(device, "lastAccess", Instant.now().toString());
        put(device, "appVersion", r.body("appversion"));
        put(device, "osVersion", r.body("osversion"));
        return ok();
    }

    // POST savelocationid.php {locationid, deviceid}
    private static Object saveLocationId(Request r) {
        JSONObject device = Store.device(r.body("deviceid"));
        if (device == null) {
            return error("Unknown device [" + r.body("deviceid") + "]");
        }
        if (Store.location(r.body("locationid")) == null) {
            return error("Unknown location [" + r.body("locationid") + "]");
        }
        put(device, "locationId", r.body("locationid"));
        return ok();
    }

    // POST savedevicetokenplayerid.php {appid, deviceid, devicetoken, playerid}; devicetoken may be null or absent
    private static Object saveDeviceTokenPlayerId(Request r) {
        JSONObject device = Store.device(r.body("deviceid"));
        if (device == null) {
            return error("Unknown device [" + r.body("deviceid") + "]");
        }
        put(device, "deviceToken", r.body("devicetoken"));
        put(device, "playerId", r.body("playerid"));
        return ok();
    }

    // POST senddebugmessage.php {debugmessage}
    private static Object sendDebugMessage(Request r) {
        Backend.log("debug message from the app: " + r.body("debugmessage"));
        return ok();
    }

    // POST stripecreatecustomerid.php {appid, locationid, email}
    private static Object stripeCreateCustomerId(Request r) {
        JSONObject account = Store.account(r.body("email"));
        if (account == null) {
            return error("No account for [" + r.body("email") + "]");
        }
        if (Store.location(r.body("locationid")) == null) {
            return error("Unknown location [" + r.body("locationid") + "]");
        }
        return obj("error", false, "customerId", stripeCustomerId(account));
    }

    // GET stripegetcustomer.php?appid=&email=&locationid=
    private static Object stripeGetCustomer(Request r) {
        JSONObject account = Store.account(r.query("email"));
        if (account == null) {
            return error("No account for [" + r.query("email") + "]");
        }
        return stripeCustomer(account);
    }

    /** The account's Stripe customer id, made on first use. */
    public static String stripeCustomerId(JSONObject account) {
        String id = account.optString("stripeCustomerId");
        if (id.isEmpty()) {
            id = "cus_" + Store.randomHex(14);
            put(account, "stripeCustomerId", id);
        }
        return id;
    }

    /**
     * The customer document the Stripe screens read: the account's "cards" array (each
     * {id, brand, last4, exp_month, exp_year}) as sources.data, and "default_source" only when the
     * account has a "defaultCardId".
     */
    public static JSONObject stripeCustomer(JSONObject account) {
        String id = stripeCustomerId(account);
        JSONArray cards = account.optJSONArray("cards") == null ? new JSONArray() : Store.copy(account.optJSONArray("cards"));
        JSONObject customer = obj(
                "id", id,
                "object", "customer",
                "email", account.optString("email"),
                "description", (account.optString("firstName") + " " + account.optString("lastName")).trim(),
                "sources", obj("object", "list", "data", cards, "has_more", false,
                        "total_count", cards.length(), "url", "/v1/customers/" + id + "/sources"));
        if (!account.optString("defaultCardId").isEmpty()) {
            put(customer, "default_source", account.optString("defaultCardId"));
        }
        return customer;
    }

    // POST updatebalance.php {deviceid, amount, hash, appid, email}
    private static Object updateBalance(Request r) throws Exception {
        String deviceId = r.body("deviceid");
        String appId = r.body("appid");
        String email = r.body("email");
        String amount = r.body("amount");
        if (Store.app(appId) == null) {
            return error("Unknown app [" + appId + "]");
        }
        String expected = balanceHash(deviceId, appId, email, amount);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), r.body("hash").getBytes(StandardCharsets.UTF_8))) {
            return error("Invalid hash");
        }
        JSONObject account = Store.account(email);
        if (account == null) {
            return error("No account for [" + email + "]");
        }
        double value;
        try {
            value = Double.parseDouble(amount);
        }
        catch (NumberFormatException e) {
            return error("Invalid amount [" + amount + "]");
        }
        if (value < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            return error("Invalid amount [" + amount + "]");
        }
        put(account, "walletBalance", Store.money(value));
        Backend.log("wallet balance of " + account.optString("email") + " is now " + Store.money(value));
        return obj("error", false, "balanceAmount", Store.money(value));
    }

    /**
     * The hash the app sends with updatebalance.php (BaseActivity.updateAccountBalance): Base64
     * (no line breaks) of HMAC-SHA256, key = the app id's UTF-8 bytes, message =
     * deviceid + "." + appid + "." + email + "." + "1.2" + "." + amount.
     */
    public static String balanceHash(String deviceId, String appId, String email, String amount) throws Exception {
        String message = deviceId + "." + appId + "." + email + "." + "1.2" + "." + amount;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
        return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }
}
