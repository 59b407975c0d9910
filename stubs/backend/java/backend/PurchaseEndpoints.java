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
 * "carWashExtras" (each with the "programIds" it is offered for); an account's "vehicles", each
 * answered with its allocatedPlanCount: the entries of the account's "vehiclePlans" that name its
 * vehicleId.
 *
 * State: Store.state("orders") holds "list", a JSONArray of the saved orders, each {orderId, email,
 * locationId, programId, description, chargeAmount, orderAmount, salesTaxAmount, ...} and, once
 * issued, its washCode, barcodeValue and freeVacuumCode; a saved order is also recorded in the
 * usage history (AccountEndpoints.recordUsage). Store.state("charges") holds "list", the card
 * charges billing answered paid; Store.state("preAuthorizationCodes") the wash code of each
 * pre-authorised transaction. A charge takes a Stripe token of StripeApi (good for one charge) or
 * the id of one of the account's saved "cards".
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
        Backend.route(WS + "stripechargecustomerpreauthorize.php", PurchaseEndpoints::stripeChargeCustomerPreAuthorize);
        Backend.route(WS + "getcarwashcodepurchasepreauthorize.php", PurchaseEndpoints::getCarWashCodePurchasePreAuthorize);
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
        String refused = refusedSource(r);
        if (refused != null) {
            return CoreEndpoints.error(refused);
        }
        int cents;
        try {
            cents = Integer.parseInt(r.body("amount"));
        }
        catch (NumberFormatException e) {
            cents = 0;
        }
        if (cents <= 0) {
            return CoreEndpoints.error("Invalid amount [" + r.body("amount") + "]");
        }
        if (!Billing.paid(r.json())) {
            return CoreEndpoints.error(Billing.DECLINED);
        }
        StripeApi.use(r.body("source"));
        String chargeId = "ch_" + Store.randomHex(16);
        list("charges").put(obj("chargeId", chargeId, "email", r.body("email").trim(), "amount", cents, "source", r.body("source"),
                "locationId", r.body("locationid"), "used", false));
        return obj("error", false, "chargeId", chargeId);
    }

    /**
     * POST stripechargecustomerpreauthorize.php {appid, locationid, email, source, preauthamount
     * (dollars), balance, couponamount, currencycode, programid, activationmethod}: a hold of the
     * pre-authorisation amount; the transaction settles it later, taking the coupon and then the
     * wallet balance (when the app offered one) off first. With no source (no card), the hold is
     * taken on the wallet, with no billing decision, when the account's wallet balance (as far as
     * the app offered it) and the coupon cover it; else the empty source is refused.
     */
    private static Object stripeChargeCustomerPreAuthorize(Request r) {
        JSONObject account = Store.account(r.body("email"));
        boolean wallet = account != null && r.body("source").isEmpty() && Math.min(amount(r.body("balance")),
                account.optDouble("walletBalance", 0)) + amount(r.body("couponamount")) >= amount(r.body("preauthamount"));
        String refused = wallet ? null : refusedSource(r);
        if (refused != null) {
            return CoreEndpoints.error(refused);
        }
        double hold = amount(r.body("preauthamount"));
        double balance = amount(r.body("balance"));
        double coupon = amount(r.body("couponamount"));
        if (!(hold > 0) || Double.isNaN(balance) || Double.isNaN(coupon)) {
            return CoreEndpoints.error("Invalid pre-authorization amount [" + r.body("preauthamount") + "]");
        }
        if (program(r.body("appid"), r.body("locationid"), r.body("programid")) == null) {
            return CoreEndpoints.error("Unknown program [" + r.body("programid") + "] at location [" + r.body("locationid") + "]");
        }
        if (!wallet && !Billing.paid(r.json())) {
            return CoreEndpoints.error(Billing.DECLINED);
        }
        StripeApi.use(r.body("source"));
        JSONObject details = obj("email", r.body("email").trim(), "couponAmount", coupon, "programId", r.body("programid"),
                "locationId", r.body("locationid"));
        if (balance > 0) {
            put(details, "balance", balance);
        }
        return obj("error", false, "transactionId", Transactions.create(hold, details));
    }

    /** Why the charge's account or card source is refused, or null when both are good. */
    private static String refusedSource(Request r) {
        JSONObject account = Store.account(r.body("email"));
        if (account == null) {
            return "No account for [" + r.body("email") + "]";
        }
        String source = r.body("source");
        if (source.startsWith("tok_")) {
            JSONObject token = StripeApi.token(source);
            return token == null ? "No such token: " + source : token.optBoolean("used") ? "The card token " + source + " was already used." : null;
        }
        JSONArray cards = account.optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            if (!source.isEmpty() && cards.optJSONObject(i).optString("id").equals(source)) {
                return null;
            }
        }
        return "No such source: " + source;
    }

    /**
     * POST saveorderdetails.php: the single-wash body {appid, email, orderid, chargeamount, orderamount,
     * itemcount, description, locationid, programid, extraids, vehicleid, balanceamount,
     * balanceamountupdated, couponamount, couponcode, salestaxamount, billingzipcode, orderitems}, or
     * the cart body (no program fields). An order with a card charge needs a paid charge of that
     * amount not used by another order. The same orderid again answers as before and records nothing.
     */
    private static Object saveOrderDetails(Request r) throws Exception {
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
                "programId", r.body("programid"),
                "description", r.body("description"),
                "chargeAmount", Store.money(charge),
                "orderAmount", Store.money(orderAmount),
                "salesTaxAmount", Store.money(tax),
                "balanceAmount", r.body("balanceamount"),
                "balanceAmountUpdated", r.body("balanceamountupdated"),
                "couponCode", r.body("couponcode"),
                "couponAmount", r.body("couponamount"),
                "extraIds", r.body("extraids"),
                "vehicleId", r.body("vehicleid"));
        if (r.has("pickuptimeutc")) {
            // The cart checkout's order (paid on the hosted payment page, see PetFleetEndpoints): its items and pickup time.
            put(order, "items", new JSONArray(r.body("orderitems")));
            put(order, "pickupTimeUtc", r.body("pickuptimeutc"));
        }
        list("orders").put(order);
        AccountEndpoints.recordUsage(email, obj("programName", r.body("description"), "source", "SINGLE",
                "locationName", location.optString("locationName"), "price", Store.money(orderAmount + tax)));
        Backend.log("order " + orderId + " saved for " + email + ": " + order.optString("description"));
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

    // GET getcarwashcodepurchasepreauthorize.php?appid=&locationid=&email=&programid=&transactionid=&localtime=
    private static Object getCarWashCodePurchasePreAuthorize(Request r) {
        String id = r.query("transactionid");
        JSONObject transaction = Transactions.status(id);
        JSONObject details = transaction == null ? null : transaction.optJSONObject("details");
        if (details == null || !details.optString("email").equalsIgnoreCase(r.query("email").trim())) {
            return CoreEndpoints.error("No pre-authorized payment " + id + " was found for your account.");
        }
        if (!details.optString("programId").equals(r.query("programid")) || !details.optString("locationId").equals(r.query("locationid"))) {
            return CoreEndpoints.error("Payment " + id + " was not made for this wash program at this location.");
        }
        JSONObject codes = Store.state("preAuthorizationCodes");
        if (codes.optJSONObject(id) == null) {
            String code = newWashCode();
            put(codes, id, obj("washCode", code, "barcodeValue", code));
        }
        return obj("error", false, "washCode", codes.optJSONObject(id).optString("washCode"), "barcodeValue",
                codes.optJSONObject(id).optString("barcodeValue"));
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
