/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the single-wash purchase (wash status,
 * extras, vehicles, card charges, orders and their wash codes).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Store.obj;
import static backend.Store.put;

/**
 * Endpoints under /ws/mobile/ of the single-wash purchase.
 *
 * Data: a location's "washOpen" ("N" = out of service); the programs in the app content's
 * carwashservices.programs (a location's content may replace them); the extras in the data file's
 * "carWashExtras" (each with the "programIds" it is offered for); an account's "vehicles".
 *
 * State: Store.state("orders") holds "list", a JSONArray of every saved order in the order saved,
 * each {orderId, email, appId, locationId, locationName, programId, programName, description,
 * source, price, chargeAmount, orderAmount, salesTaxAmount, balanceAmount, balanceAmountUpdated,
 * couponCode, couponAmount, extraIds, vehicleId, createDateTimeUTC} and, once issued, washCode,
 * barcodeValue, freeVacuumCode; source is "SINGLE", price is order amount plus tax, and
 * createDateTimeUTC is milliseconds since 1970, as the usage screen reads them. The usage history reads this list (see {@link #orders(String)}).
 * Store.state("charges") holds "list", the card charges that billing answered paid.
 */
public final class PurchaseEndpoints {

    private static final String WS = "/ws/mobile/";

    private PurchaseEndpoints() {
    }

    public static void register() {
        Backend.route(WS + "getcarwashoutofservicestatus.php", PurchaseEndpoints::getCarWashOutOfServiceStatus);
        Backend.route(WS + "getcarwashextraspurchase.php", PurchaseEndpoints::getCarWashExtrasPurchase);
        Backend.route(WS + "getuservehicles.php", PurchaseEndpoints::getUserVehicles);
        Backend.route(WS + "stripechargecustomer.php", PurchaseEndpoints::stripeChargeCustomer);
        Backend.route(WS + "saveorderdetails.php", PurchaseEndpoints::saveOrderDetails);
        Backend.route(WS + "getcarwashcodepurchase.php", PurchaseEndpoints::getCarWashCodePurchase);
    }

    /** The saved orders of an account (live, oldest first); every account's when email is null. */
    public static JSONArray orders(String email) {
        JSONArray all = list("orders");
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.optJSONObject(i);
            if (email == null || order.optString("email").equalsIgnoreCase(email.trim())) {
                result.put(order);
            }
        }
        return result;
    }

    /** The program of that id at a location (the app's programs, or the location's own), or null. */
    public static JSONObject program(String appId, String locationId, String programId) {
        JSONObject app = Store.app(appId);
        if (app == null) {
            return null;
        }
        JSONArray programs = app.optJSONObject("content").optJSONObject("carwashservices").optJSONArray("programs");
        JSONObject location = Store.location(locationId);
        if (location != null && location.optJSONObject("content") != null
                && location.optJSONObject("content").optJSONObject("carwashservices") != null
                && location.optJSONObject("content").optJSONObject("carwashservices").optJSONArray("programs") != null) {
            programs = location.optJSONObject("content").optJSONObject("carwashservices").optJSONArray("programs");
        }
        for (int i = 0; programs != null && i < programs.length(); i++) {
            if (programs.optJSONObject(i).optString("programId").equals(programId)) {
                return programs.optJSONObject(i);
            }
        }
        return null;
    }

    // POST getcarwashoutofservicestatus.php {appid, locationid}
    private static Object getCarWashOutOfServiceStatus(Request r) {
        JSONObject location = Store.location(r.param("locationid"));
        if (location == null || !location.optString("appId").equals(r.param("appid"))) {
            return CoreEndpoints.error("Unknown location [" + r.param("locationid") + "]");
        }
        return obj("error", false, "washOpen", location.optString("washOpen", "Y").equals("N") ? "N" : "Y");
    }

    // GET getcarwashextraspurchase.php?appid=&locationid=&programid=  (a JSON array)
    private static Object getCarWashExtrasPurchase(Request r) {
        if (program(r.query("appid"), r.query("locationid"), r.query("programid")) == null) {
            return Response.json(404, CoreEndpoints.error("Unknown program [" + r.query("programid") + "] at location [" + r.query("locationid") + "]"));
        }
        JSONArray extras = new JSONArray();
        JSONArray all = Store.data().optJSONArray("carWashExtras");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject extra = Store.copy(all.optJSONObject(i));
            JSONArray programIds = (JSONArray) extra.remove("programIds");
            for (int p = 0; programIds != null && p < programIds.length(); p++) {
                if (programIds.optString(p).equals(r.query("programid"))) {
                    extras.put(extra);
                    break;
                }
            }
        }
        return extras;
    }

    // GET getuservehicles.php?appid=&email=  (a JSON array)
    private static Object getUserVehicles(Request r) {
        JSONArray vehicles = new JSONArray();
        JSONObject account = Store.account(r.query("email"));
        if (account == null || account.optJSONArray("vehicles") == null) {
            return vehicles;
        }
        JSONArray plans = account.optJSONArray("vehiclePlans");
        JSONArray own = account.optJSONArray("vehicles");
        for (int i = 0; i < own.length(); i++) {
            JSONObject vehicle = Store.copy(own.optJSONObject(i));
            int allocated = 0;
            for (int p = 0; plans != null && p < plans.length(); p++) {
                if (plans.optJSONObject(p).optString("vehicleId").equals(vehicle.optString("vehicleId"))) {
                    allocated++;
                }
            }
            put(vehicle, "allocatedPlanCount", String.valueOf(allocated));
            vehicles.put(vehicle);
        }
        return vehicles;
    }

    // POST stripechargecustomer.php {appid, email, source, amount (cents), currencycode, locationid}
    private static Object stripeChargeCustomer(Request r) {
        if (Store.account(r.body("email")) == null) {
            return CoreEndpoints.error("No account for [" + r.body("email") + "]");
        }
        int cents;
        try {
            cents = Integer.parseInt(r.body("amount"));
        }
        catch (NumberFormatException e) {
            return CoreEndpoints.error("Invalid amount [" + r.body("amount") + "]");
        }
        if (cents <= 0 || r.body("source").isEmpty()) {
            return CoreEndpoints.error("Invalid charge of [" + r.body("amount") + "] from [" + r.body("source") + "]");
        }
        if (!Billing.paid(r.json())) {
            return CoreEndpoints.error(Billing.DECLINED);
        }
        String chargeId = "ch_" + Store.randomHex(16);
        list("charges").put(obj("chargeId", chargeId, "email", r.body("email").trim(), "amount", cents, "source", r.body("source"),
                "locationId", r.body("locationid"), "used", false));
        return obj("error", false, "chargeId", chargeId);
    }

    /**
     * POST saveorderdetails.php: the single-wash body {appid, email, orderid, chargeamount, orderamount,
     * itemcount, description, locationid, programid, extraids, vehicleid, balanceamount,
     * balanceamountupdated, couponamount, couponcode, salestaxamount, billingzipcode, orderitems}, or
     * the cart body (no program fields). An order with a card charge needs a paid charge of that
     * amount not used by another order. The same orderid again answers as before and records nothing.
     */
    private static Object saveOrderDetails(Request r) {
        String email = r.body("email").trim();
        if (Store.account(email) == null) {
            return CoreEndpoints.error("No account for [" + email + "]");
        }
        String orderId = r.body("orderid");
        if (orderId.isEmpty()) {
            return CoreEndpoints.error("No order reference ID");
        }
        if (order(orderId) != null) {
            return CoreEndpoints.ok();
        }
        JSONObject location = Store.location(r.body("locationid"));
        if (location == null) {
            return CoreEndpoints.error("Unknown location [" + r.body("locationid") + "]");
        }
        double charge = amount(r.body("chargeamount"));
        double orderAmount = amount(r.body("orderamount"));
        double tax = amount(r.body("salestaxamount"));
        if (Double.isNaN(charge) || Double.isNaN(orderAmount) || Double.isNaN(tax)) {
            return CoreEndpoints.error("Invalid amounts in order [" + orderId + "]");
        }
        if (charge > 0) {
            JSONObject paid = unusedCharge(email, (int) Math.round(charge * 100));
            if (paid == null) {
                return CoreEndpoints.error("No payment of " + Store.money(charge) + " was found for order " + orderId + ".");
            }
            put(paid, "used", true);
            put(paid, "orderId", orderId);
        }
        JSONObject order = obj(
                "orderId", orderId,
                "email", email,
                "appId", r.body("appid"),
                "locationId", location.optString("locationId"),
                "locationName", location.optString("locationName"),
                "programId", r.body("programid"),
                "programName", r.body("description"),
                "description", r.body("description"),
                "source", "SINGLE",
                "price", Store.money(orderAmount + tax),
                "chargeAmount", Store.money(charge),
                "orderAmount", Store.money(orderAmount),
                "salesTaxAmount", Store.money(tax),
                "balanceAmount", r.body("balanceamount"),
                "balanceAmountUpdated", r.body("balanceamountupdated"),
                "couponCode", r.body("couponcode"),
                "couponAmount", r.body("couponamount"),
                "extraIds", r.body("extraids"),
                "vehicleId", r.body("vehicleid"),
                "createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        list("orders").put(order);
        Backend.log("order " + orderId + " saved for " + email + ": " + order.optString("description") + ", " + order.optString("price"));
        return CoreEndpoints.ok();
    }

    // GET getcarwashcodepurchase.php?appid=&locationid=&email=&programid=&orderid=&localtime=
    private static Object getCarWashCodePurchase(Request r) {
        JSONObject order = order(r.query("orderid"));
        if (order == null || !order.optString("email").equalsIgnoreCase(r.query("email").trim())) {
            return CoreEndpoints.error("No order with reference ID " + r.query("orderid") + " was found for your account.");
        }
        if (!order.optString("programId").equals(r.query("programid")) || !order.optString("locationId").equals(r.query("locationid"))) {
            return CoreEndpoints.error("Order " + r.query("orderid") + " was not made for this wash program at this location.");
        }
        if (order.optString("washCode").isEmpty()) {
            JSONObject program = program(r.query("appid"), r.query("locationid"), r.query("programid"));
            String code = newWashCode();
            put(order, "washCode", code);
            put(order, "barcodeValue", code);
            put(order, "freeVacuumCode", program != null && program.optString("freeVacuum").equals("Y") ? newWashCode() : "");
        }
        return obj("error", false, "washCode", order.optString("washCode"), "barcodeValue", order.optString("barcodeValue"),
                "freeVacuumCode", order.optString("freeVacuumCode"));
    }

    /** A new six-digit wash code, different from every code issued in this run. */
    public static String newWashCode() {
        JSONObject issued = Store.state("washCodes");
        String code;
        do {
            code = String.valueOf(100000 + Store.randomInt(900000));
        } while (issued.has(code));
        put(issued, code, true);
        return code;
    }

    private static JSONObject order(String orderId) {
        JSONArray all = list("orders");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("orderId").equals(orderId)) {
                return all.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject unusedCharge(String email, int cents) {
        JSONArray all = list("charges");
        for (int i = 0; i < all.length(); i++) {
            JSONObject charge = all.optJSONObject(i);
            if (!charge.optBoolean("used") && charge.optInt("amount") == cents && charge.optString("email").equalsIgnoreCase(email)) {
                return charge;
            }
        }
        return null;
    }

    /** The live "list" array of an area's state, made on first use. */
    private static JSONArray list(String area) {
        JSONObject state = Store.state(area);
        if (state.optJSONArray("list") == null) {
            put(state, "list", new JSONArray());
        }
        return state.optJSONArray("list");
    }

    /** A money amount the app sent ("" counts as 0), or NaN when it is not a number. */
    private static double amount(String text) {
        if (text.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(text);
        }
        catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
