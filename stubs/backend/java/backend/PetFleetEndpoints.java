/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the pet wash club (plans, subscriptions,
 * pet plans), the fleet and membership wash codes, and the hosted payment page's request producer
 * and response consumer (the payments of the cart checkout).
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.CoreEndpoints.error;
import static backend.Store.obj;
import static backend.Store.put;

/**
 * Endpoints under /ws/mobile/ of the pet club, the fleet and membership code screens and the cart
 * checkout's hosted payment page.
 *
 * Pet plans are the data file's "petPlans" [{appId, locationIds, planId, planName,
 * planMonthlyPrice, planDescription}]. A paid stripesubscribecustomer.php for a pet plan (see
 * {@link Billing}) adds {subscriptionId, planId, planName, locationId, createdAt} to the account's
 * live "petSubscriptions" (savesubscriptiondetails.php, in MemberEndpoints, adds its "order");
 * savepetplan.php then adds {planId, planName, petId, discount, stripeSubscriptionId} to its
 * "petPlans", which getpetplans.php lists.
 *
 * Pet machines (Nayax, kind "pet") start only for an account holding the pet plan the request
 * names. A fleet account is an account of the data file with "fleetAccount": "Y" (and its
 * "fleetPreAuthAmount", used when the app sends none); its code comes with a pre-authorised
 * transaction (Transactions) that the status poll completes. Hosted payment pages are signed with the
 * app's "realex" {merchantId, account, sharedSecret} of the data file; the state "petfleet" keeps
 * the requests produced and the payments received (by ORDER_ID). A payment received is also a card
 * charge of PurchaseEndpoints, which saveorderdetails.php (the cart's order) asks for.
 */
public final class PetFleetEndpoints {

    private static final String WS = "/ws/mobile/";

    private PetFleetEndpoints() {
    }

    public static void register() {
        Backend.route(WS + "getpetwashmemberplans.php", PetFleetEndpoints::getPetWashMemberPlans);
        Backend.route(WS + "stripesubscribecustomer.php", PetFleetEndpoints::stripeSubscribeCustomer);
        Backend.route(WS + "savepetplan.php", PetFleetEndpoints::savePetPlan);
        Backend.route(WS + "getpetplans.php", PetFleetEndpoints::getPetPlans);
        Backend.route(WS + "getcarwashcodefleet.php", PetFleetEndpoints::getCarWashCodeFleet);
        Backend.route(WS + "getcarwashcode.php", PetFleetEndpoints::getCarWashCode);
        Backend.route(WS + "realexrequestproducer.php", PetFleetEndpoints::realexRequestProducer);
        Backend.route(WS + "realexresponseconsumer.php", PetFleetEndpoints::realexResponseConsumer);
        CoreEndpoints.addContentFiller(PetFleetEndpoints::fillContent);
        // A pet machine starts for an account holding the pet plan it names; other member requests keep their check.
        final Function<Request, String> memberCheck = WashBays.memberCheck;
        WashBays.memberCheck = r -> r.path().endsWith("/notifymemberpet.php") ? petPlanProblem(r) : memberCheck.apply(r);
    }

    /** The account's pet subscription of that id (live, so savesubscriptiondetails.php can put its "order" on it), or null. */
    static JSONObject petSubscription(JSONObject account, String subscriptionId) {
        return find(account == null ? null : account.optJSONArray("petSubscriptions"), "subscriptionId", subscriptionId);
    }

    /** The account's pet subscriptions (each names its locationId). */
    static List<JSONObject> petSubscriptions(JSONObject account) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = account.optJSONArray("petSubscriptions");
        for (int i = 0; all != null && i < all.length(); i++) {
            list.add(all.optJSONObject(i));
        }
        return list;
    }

    /** Null when the account holds the pet plan the pet machine request names, else the message to show. */
    private static String petPlanProblem(Request r) {
        JSONObject account = Store.account(r.param("email"));
        if (account == null || find(account.optJSONArray("petPlans"), "planId", r.param("planid")) == null) {
            return "An active pet wash plan is required to use this machine.";
        }
        return null;
    }

    // GET getpetwashmemberplans.php?appid=&locationid=&email=  (a JSON array)
    private static Object getPetWashMemberPlans(Request r) {
        JSONArray answer = new JSONArray();
        for (JSONObject plan : petPlans(r.query("appid"), r.query("locationid"))) {
            answer.put(obj("planId", plan.optString("planId"), "planName", plan.optString("planName"),
                    "planMonthlyPrice", plan.optString("planMonthlyPrice"), "planDescription", plan.optString("planDescription")));
        }
        return answer;
    }

    // POST stripesubscribecustomer.php {appid, email, source, planid, locationid, transactionid}: one path for both
    // clubs, a pet plan's subscription here, any other plan's in MemberEndpoints.
    private static Object stripeSubscribeCustomer(Request r) {
        JSONObject plan = petPlan(r.body("appid"), r.body("locationid"), r.body("planid"));
        if (plan == null) {
            return MemberEndpoints.stripeSubscribeCustomer(r);
        }
        JSONObject account = Store.account(r.body("email"));
        if (account == null) {
            return error("No account for [" + r.body("email") + "]");
        }
        if (!StripeApi.use(r.body("source")) && !hasCard(account, r.body("source"))) {
            return error("No such payment source [" + r.body("source") + "]");
        }
        if (!Billing.paid(r.json())) {
            return error(Billing.DECLINED);
        }
        JSONObject subscription = obj("subscriptionId", "sub_" + Store.randomHex(14), "planId", plan.optString("planId"),
                "planName", plan.optString("planName"), "locationId", r.body("locationid"), "createdAt", System.currentTimeMillis());
        list(account, "petSubscriptions").put(subscription);
        Backend.log("pet subscription " + subscription.optString("subscriptionId") + " of " + account.optString("email") + " to " + plan.optString("planId"));
        return obj("error", false, "stripeSubscriptionId", subscription.optString("subscriptionId"));
    }

    // POST savepetplan.php {petid, appid, email, planid, planname, discount, stripesubscriptionid}
    private static Object savePetPlan(Request r) {
        JSONObject account = Store.account(r.body("email"));
        JSONObject subscription = petSubscription(account, r.body("stripesubscriptionid"));
        if (subscription == null || !subscription.optString("planId").equals(r.body("planid"))) {
            return error("No pet subscription [" + r.body("stripesubscriptionid") + "] to plan [" + r.body("planid") + "] for [" + r.body("email") + "]");
        }
        JSONArray petPlans = list(account, "petPlans");
        if (find(petPlans, "stripeSubscriptionId", r.body("stripesubscriptionid")) == null) {
            petPlans.put(obj("planId", subscription.optString("planId"), "planName", subscription.optString("planName"),
                    "petId", r.body("petid"), "discount", r.body("discount"), "stripeSubscriptionId", r.body("stripesubscriptionid")));
        }
        return obj("error", false);
    }

    // GET getpetplans.php?appid=&locationid=&email=  (a JSON array of the account's pet plans)
    private static Object getPetPlans(Request r) {
        JSONObject account = Store.account(r.query("email"));
        return account == null ? new JSONArray() : Store.copy(list(account, "petPlans"));
    }

    // GET getcarwashcodefleet.php?appid=&locationid=&email=&programid=&serviceid=&localtime=&preauthamount=
    private static Object getCarWashCodeFleet(Request r) {
        JSONObject account = Store.account(r.query("email"));
        if (account == null || !"Y".equals(account.optString("fleetAccount"))) {
            return error("This account is not a fleet account. Please ask your fleet manager to add you.");
        }
        if (!atApp(r.query("locationid"), r.query("appid"))) {
            return error("Unknown location [" + r.query("locationid") + "]");
        }
        String amount = r.query("preauthamount").isEmpty() ? account.optString("fleetPreAuthAmount") : r.query("preauthamount");
        double preAuthorization;
        try {
            preAuthorization = Double.parseDouble(amount);
        }
        catch (NumberFormatException e) {
            return error("Invalid pre-authorization amount [" + amount + "]");
        }
        if (!(preAuthorization > 0)) {
            return error("Invalid pre-authorization amount [" + amount + "]");
        }
        String code = PurchaseEndpoints.newWashCode();
        // The hold is on the fleet company's account (invoiced), not on a card: no card billing is asked.
        String transactionId = Transactions.create(preAuthorization, obj("email", account.optString("email"), "washCode", code));
        return obj("error", false, "washCode", code, "barcodeValue", code, "transactionId", transactionId);
    }

    // GET getcarwashcode.php?appid=&locationid=&email=&programid=&serviceid=&localtime=  (the membership code)
    private static Object getCarWashCode(Request r) {
        JSONObject account = Store.account(r.query("email"));
        if (account == null || MemberEndpoints.activePlans(account.optString("email")).isEmpty()) {
            return error("A wash code is only available with an active membership plan.");
        }
        if (!atApp(r.query("locationid"), r.query("appid"))) {
            return error("Unknown location [" + r.query("locationid") + "]");
        }
        String code = PurchaseEndpoints.newWashCode();
        return obj("error", false, "washCode", code, "barcodeValue", code);
    }

    // POST (form) realexrequestproducer.php MERCHANT_ID, ACCOUNT, AMOUNT, CURRENCY, appId, locationId, emailAddress
    private static Object realexRequestProducer(Request r) throws Exception {
        JSONObject app = Store.app(r.body("appId"));
        JSONObject realex = app == null ? null : app.optJSONObject("realex");
        if (realex == null || !realex.optString("merchantId").equals(r.body("MERCHANT_ID")) || !realex.optString("account").equals(r.body("ACCOUNT"))) {
            return Response.text(400, "Unknown merchant [" + r.body("MERCHANT_ID") + "/" + r.body("ACCOUNT") + "] of app [" + r.body("appId") + "]");
        }
        if (Store.account(r.body("emailAddress")) == null) {
            return Response.text(400, "No account for [" + r.body("emailAddress") + "]");
        }
        String currency = app.getJSONObject("content").getJSONObject("app").optString("currencyCode");
        if (!r.body("AMOUNT").matches("[1-9][0-9]*") || !currency.equals(r.body("CURRENCY"))) {
            return Response.text(400, "Invalid amount [" + r.body("AMOUNT") + " " + r.body("CURRENCY") + "]");
        }
        JSONObject request = obj("MERCHANT_ID", r.body("MERCHANT_ID"), "ACCOUNT", r.body("ACCOUNT"),
                "ORDER_ID", "hpp-" + Store.randomHex(16), "AMOUNT", r.body("AMOUNT"), "CURRENCY", currency,
                "TIMESTAMP", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "AUTO_SETTLE_FLAG", "1",
                "appId", r.body("appId"), "locationId", r.body("locationId"), "emailAddress", r.body("emailAddress"));
        put(request, "SHA1HASH", hppHash(request, realex.optString("sharedSecret")));
        put(state("hppRequests"), request.optString("ORDER_ID"), Store.copy(request));
        return request;
    }

    // POST (form) realexresponseconsumer.php hppResponse=<the page's result: the signed request and its RESULT>
    private static Object realexResponseConsumer(Request r) throws Exception {
        JSONObject response = new JSONObject(r.body("hppResponse"));
        JSONObject produced = state("hppRequests").optJSONObject(response.optString("ORDER_ID"));
        JSONObject realex = produced == null ? null : Store.app(produced.optString("appId")).optJSONObject("realex");
        if (produced == null || !hppHash(response, realex.optString("sharedSecret")).equals(produced.optString("SHA1HASH"))
                || !response.optString("SHA1HASH").equals(produced.optString("SHA1HASH"))) {
            return Response.text(400, "The payment response does not match a payment request");
        }
        if (state("hppPayments").has(produced.optString("ORDER_ID"))) {
            return Response.text(400, "The payment [" + produced.optString("ORDER_ID") + "] was already received");
        }
        if (!"00".equals(response.optString("RESULT"))) {
            return obj("RESULT", response.optString("RESULT"), "MESSAGE", "Not authorised", "ORDER_ID", produced.optString("ORDER_ID"));
        }
        JSONObject payment = obj("RESULT", "00", "MESSAGE", "Authorised", "ORDER_ID", produced.optString("ORDER_ID"),
                "AMOUNT", produced.optString("AMOUNT"), "CURRENCY", produced.optString("CURRENCY"), "TIMESTAMP", produced.optString("TIMESTAMP"),
                "PASREF", Store.randomHex(20), "AUTHCODE", String.valueOf(100000 + Store.randomInt(900000)));
        put(state("hppPayments"), produced.optString("ORDER_ID"), payment);
        // The order the checkout then saves (saveorderdetails.php, PurchaseEndpoints) needs a paid card charge of its amount.
        JSONObject charges = Store.state("charges");
        if (charges.optJSONArray("list") == null) {
            put(charges, "list", new JSONArray());
        }
        charges.optJSONArray("list").put(obj("chargeId", "hpp_" + payment.optString("PASREF"), "email", produced.optString("emailAddress"),
                "amount", Integer.parseInt(produced.optString("AMOUNT")), "source", "hpp " + produced.optString("ORDER_ID"),
                "locationId", produced.optString("locationId"), "used", false));
        Backend.log("hosted page payment " + produced.optString("ORDER_ID") + " of " + produced.optString("AMOUNT") + " " + produced.optString("CURRENCY"));
        return payment;
    }

    /** getappcontent.php: settings.activeSubscription is "Y" for an account with a pet plan. */
    private static void fillContent(JSONObject content, Request r, JSONObject account, JSONObject device) {
        if (account != null && list(account, "petPlans").length() > 0) {
            put(content.optJSONObject("settings"), "activeSubscription", "Y");
        }
    }

    /**
     * The hosted payment page's signature: SHA-1 (hex) of the SHA-1 (hex) of
     * TIMESTAMP.MERCHANT_ID.ORDER_ID.AMOUNT.CURRENCY, a dot and the shared secret.
     */
    private static String hppHash(JSONObject request, String secret) throws Exception {
        String fields = request.optString("TIMESTAMP") + "." + request.optString("MERCHANT_ID") + "." + request.optString("ORDER_ID")
                + "." + request.optString("AMOUNT") + "." + request.optString("CURRENCY");
        return sha1(sha1(fields) + "." + secret);
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static List<JSONObject> petPlans(String appId, String locationId) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = Store.data().optJSONArray("petPlans");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject plan = all.optJSONObject(i);
            JSONArray locations = plan.optJSONArray("locationIds");
            for (int j = 0; plan.optString("appId").equals(appId) && locations != null && j < locations.length(); j++) {
                if (locations.optString(j).equals(locationId)) {
                    list.add(plan);
                }
            }
        }
        return list;
    }

    /** The pet plan of that id offered at that location, or null. */
    static JSONObject petPlan(String appId, String locationId, String planId) {
        for (JSONObject plan : petPlans(appId, locationId)) {
            if (plan.optString("planId").equals(planId)) {
                return plan;
            }
        }
        return null;
    }

    private static boolean atApp(String locationId, String appId) {
        JSONObject location = Store.location(locationId);
        return location != null && location.optString("appId").equals(appId);
    }

    private static boolean hasCard(JSONObject account, String cardId) {
        return !cardId.isEmpty() && find(account.optJSONArray("cards"), "id", cardId) != null;
    }

    private static JSONObject find(JSONArray array, String field, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optJSONObject(i).optString(field))) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }

    /** The account's live array of that name, made empty on first use. */
    private static JSONArray list(JSONObject account, String name) {
        if (account.optJSONArray(name) == null) {
            put(account, name, new JSONArray());
        }
        return account.optJSONArray(name);
    }

    private static JSONObject state(String part) {
        JSONObject state = Store.state("petfleet");
        if (state.optJSONObject(part) == null) {
            put(state, part, new JSONObject());
        }
        return state.optJSONObject(part);
    }
}
