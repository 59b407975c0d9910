/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the data file and the in-memory state.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data file (read once, never written) and the state of this JVM run: accounts,
 * devices, push histories and free per-area state.
 *
 * The data file is System property backend.data (default stubs/backend/data.json, relative to
 * the working directory, which is the Maven base directory in tests). Its parts:
 * "networkApp" {networkAppId, networkAppName}; "apps" [{appId, content}], where content is the
 * app content document of that app; "locations" [{appId, locationId, ..., content}], where content
 * holds what differs at that location and is merged over the app's content; "menuItems" [...];
 * "accounts" [{email, password, firstName, lastName, walletBalance, ...}].
 *
 * All methods lock {@link #lock()}, the lock the server also holds while an endpoint runs, so
 * endpoints may change the objects returned here directly. Objects from the data file
 * (app(), location(), locations(), networkApp()) are shared: copy them before changing
 * anything. Accounts and devices are live state: change them in place.
 */
public final class Store {

    private static JSONObject data;
    private static final Map<String, JSONObject> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> DEVICES = new LinkedHashMap<>();
    private static final Map<String, JSONArray> PUSH_HISTORY = new LinkedHashMap<>();
    private static final Map<String, JSONObject> AREA_STATE = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Store() {
    }

    /** The lock held while an endpoint runs; hold it too when touching state from elsewhere. */
    public static Object lock() {
        return Store.class;
    }

    /** Reads the data file once; later calls do nothing. Called by Backend.start() and on first use. */
    public static synchronized void load() {
        if (data != null) {
            return;
        }
        Path file = Paths.get(System.getProperty("backend.data", "stubs/backend/data.json"));
        try {
            JSONObject loaded = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            JSONArray accounts = loaded.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = copy(accounts.getJSONObject(i));
                ACCOUNTS.put(key(account.getString("email")), account);
            }
            data = loaded;
            Backend.log("data from " + file.toAbsolutePath() + ": " + loaded.getJSONArray("locations").length()
                    + " locations, " + ACCOUNTS.size() + " accounts");
        }
        catch (Exception e) {
            throw new IllegalStateException("cannot read backend data file " + file.toAbsolutePath() + ": " + e, e);
        }
    }

    /** The whole data file (shared, do not change). */
    public static synchronized JSONObject data() {
        load();
        return data;
    }

    /** The network app: {networkAppId, networkAppName}. */
    public static synchronized JSONObject networkApp() {
        return data().optJSONObject("networkApp");
    }

    /** The app of that id: {appId, content}, or null. */
    public static synchronized JSONObject app(String appId) {
        return find(data().optJSONArray("apps"), "appId", appId);
    }

    /** The locations of an app, in data-file order (all locations of the network when appId is null). */
    public static synchronized List<JSONObject> locations(String appId) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data().optJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject location = all.optJSONObject(i);
            if (appId == null || appId.equals(location.optString("appId"))) {
                list.add(location);
            }
        }
        return list;
    }

    /** The location of that id, or null. */
    public static synchronized JSONObject location(String locationId) {
        return find(data().optJSONArray("locations"), "locationId", locationId);
    }

    /** A copy of the menu items of the data file. */
    public static synchronized JSONArray menuItems() {
        return copy(data().optJSONArray("menuItems"));
    }

    /** The account of that email (case-insensitive), or null. It is live state. */
    public static synchronized JSONObject account(String email) {
        load();
        if (email == null || email.trim().isEmpty()) {
            return null;
        }
        return ACCOUNTS.get(key(email));
    }

    /** Adds an account (must hold "email"; replaces one of the same email) and returns it. */
    public static synchronized JSONObject addAccount(JSONObject account) {
        load();
        ACCOUNTS.put(key(account.optString("email")), account);
        return account;
    }

    /** All accounts (live). */
    public static synchronized List<JSONObject> accounts() {
        load();
        return new ArrayList<>(ACCOUNTS.values());
    }

    /** The device of that id, or null. It is live state. */
    public static synchronized JSONObject device(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }
        return DEVICES.get(deviceId);
    }

    /** Registers a new device: a new unique "deviceId" is put into the given object, which is kept and returned. */
    public static synchronized JSONObject newDevice(JSONObject device) {
        String id;
        do {
            id = "dev-" + randomHex(16);
        } while (DEVICES.containsKey(id));
        put(device, "deviceId", id);
        DEVICES.put(id, device);
        PUSH_HISTORY.put(id, new JSONArray());
        return device;
    }

    /** The push notification history of a device (live, may be empty; an unknown device gives a new empty array). */
    public static synchronized JSONArray pushHistory(String deviceId) {
        JSONArray history = PUSH_HISTORY.get(deviceId);
        return history == null ? new JSONArray() : history;
    }

    /** Free state of an endpoint area, e.g. state("purchases"); created empty on first use. Live. */
    public static synchronized JSONObject state(String area) {
        return AREA_STATE.computeIfAbsent(area, name -> new JSONObject());
    }

    /** Random lower-case hex digits (for ids and codes). */
    public static synchronized String randomHex(int digits) {
        StringBuilder text = new StringBuilder();
        while (text.length() < digits) {
            text.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return text.toString();
    }

    /** A random whole number in [0, bound). */
    public static synchronized int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    /** A money amount as the app writes it: two decimals, a dot. */
    public static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /** A deep copy. */
    public static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A deep copy. */
    public static JSONArray copy(JSONArray array) {
        try {
            return new JSONArray(array.toString());
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Merges a copy of every key of overrides into target; nested objects are merged key by key. */
    public static void merge(JSONObject target, JSONObject overrides) {
        JSONArray names = overrides.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String key = names.optString(i);
            Object value = overrides.opt(key);
            JSONObject existing = target.optJSONObject(key);
            if (value instanceof JSONObject && existing != null) {
                merge(existing, (JSONObject) value);
            }
            else if (value instanceof JSONObject) {
                put(target, key, copy((JSONObject) value));
            }
            else if (value instanceof JSONArray) {
                put(target, key, copy((JSONArray) value));
            }
            else {
                put(target, key, value);
            }
        }
    }

    /** JSONObject.put without the checked exception. */
    public static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A new JSONObject of name/value pairs: obj("error", false, "deviceId", id). */
    public static JSONObject obj(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            put(object, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static JSONObject find(JSONArray array, String field, String value) {
        if (array == null || value == null || value.isEmpty()) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value.equals(item.optString(field))) {
                return item;
            }
        }
        return null;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
