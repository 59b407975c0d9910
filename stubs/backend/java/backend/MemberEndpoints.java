/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the member club (plans, subscriptions,
 * vehicle plans, the billing ZIP and the membership values of the app content).
 */
package backend;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.CoreEndpoints.error;
import static backend.Store.obj;
import static backend.Store.put;

/**
 * Endpoints under /ws/mobile/ of the member club screens.
 *
 * Plans are the data file's "memberPlans" [{appId, locationIds, planId, planName, planMonthlyPrice,
 * discountMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor,
 * applySalesTax, salesTaxRate}]. The data file holds no member: an account becomes one only
 * through a paid stripesubscribecustomer.php (see {@link Billing}), which adds a subscription to
 * the account's live "vehiclePlans" array. Each entry is a subscription and, once
 * savevehicleplan.php linked a vehicle, that vehicle's plan: {subscriptionId, planId, planName,
 * locationId, transactionId, salesTaxRate, createdAt (epoch ms), cancelled "N"/"Y", cancelledAt
 * (epoch ms, when cancelled), order {...} (savesubscriptiondetails.php), vehiclePlanId, vehicleId
 * and discountPlan ("" until savevehicleplan.php)}.
 *
 * Vehicles are the account's "vehicles" array [{vehicleId, make, model, color,
 * licensePlateNumber, licensePlateStateCode}]. Other areas ask {@link #activePlans(String)}
 * whether an account is a member, and {@link #allocatedPlanCount(JSONObject, String)} how many
 * active plans hold a vehicle.
 */
public final class MemberEndpoints {

    private static final String WS = "/ws/mobile/";

    private MemberEndpoints() {
    }

    public static void register() {
        Backend.route(WS + "getcarwashmemberplans.php", MemberEndpoints::getCarWashMemberPlans);
        Backend.route(WS + "processbillingzipcode.php", MemberEndpoints::processBillingZipCode);
        Backend.route(WS + "stripesubscribecustomer.php", MemberEndpoints::stripeSubscribeCustomer);
        Backend.route(WS + "savesubscriptiondetails.php", MemberEndpoints::saveSubscriptionDetails);
        Backend.route(WS + "savevehicleplan.php", MemberEndpoints::saveVehiclePlan);
        Backend.route(WS + "getvehiclesplans.php", MemberEndpoints::getVehiclesPlans);
        CoreEndpoints.addContentFiller(MemberEndpoints::fillContent);
    }

    /**
     * The active member plans of an account, for any area or test that needs "an account with an
     * active plan": copies of its subscriptions that are not cancelled, each {subscriptionId,
     * planId, planName, locationId, vehiclePlanId, vehicleId} (the last two "" until
     * savevehicleplan.php linked a vehicle). Empty for an unknown account or one with no plan.
     */
    public static List<JSONObject> activePlans(String email) {
        synchronized (Store.lock()) {
            List<JSONObject> plans = new ArrayList<>();
            for (JSONObject subscription : subscriptions(Store.account(email))) {
                if ("N".equals(subscription.optString("cancelled"))) {
                    plans.add(obj("subscriptionId", subscription.optString("subscriptionId"),
                            "planId", subscription.optString("planId"),
                            "planName", subscription.optString("planName"),
                            "locationId", subscription.optString("locationId"),
                            "vehiclePlanId", subscription.optString("vehiclePlanId"),
                            "vehicleId", subscription.optString("vehicleId")));
                }
            }
            return plans;
        }
    }

    /** How many active vehicle plans hold that vehicle of the account (what getuservehicles.php calls allocatedPlanCount). */
    public static int allocatedPlanCount(JSONObject account, String vehicleId) {
        int count = 0;
        for (JSONObject subscription : subscriptions(account)) {
            if ("N".equals(subscription.optString("cancelled")) && !vehicleId.isEmpty() && vehicleId.equals(subscription.optString("vehicleId"))) {
                count++;
            }
        }
        return count;
    }

    // GET getcarwashmemberplans.php?appid=&locationid=&email=&discount=  (a JSON array)
    private static Object getCarWashMemberPlans(Request r) {
        if (Store.app(r.query("appid")) == null) {
            return error("Unknown app [" + r.query("appid") + "]");
        }
        // The discounted prices are for a further vehicle of an account that already holds an active plan.
        boolean discount = "Y".equals(r.query("discount")) && !activePlans(r.query("email")).isEmpty();
        JSONArray answer = new JSONArray();
        for (JSONObject plan : plans(r.query("appid"), r.query("locationid"))) {
            String price = discount && !plan.optString("discountMonthlyPrice").isEmpty()
                    ? plan.optString("discountMonthlyPrice") : plan.optString("planMonthlyPrice");
            answer.put(obj("planId", plan.optString("planId"),
                    "planName", plan.optString("planName"),
                    "planMonthlyPrice", price,
                    "planDescription", plan.optString("planDescription"),
                    "gradientTopColor", plan.optString("gradientTopColor"),
                    "gradientBottomColor", plan.optString("gradientBottomColor"),
                    "textColor", plan.optString("textColor"),
                    "applySalesTax", plan.optString("applySalesTax")));
        }
        return answer;
    }

    // POST processbillingzipcode.php {appid, locationid, email, zipcode, planid, amount}
    private static Object processBillingZipCode(Request r) {
        JSONObject plan = plan(r.body("appid"), r.body("locationid"), r.body("planid"));
        if (plan == null) {
            return error("Unknown plan [" + r.body("planid") + "] at location [" + r.body("locationid") + "]");
        }
        if (!r.body("zipcode").matches("[0-9]{5}")) {
            return error("Please enter a valid 5 digit billing ZIP code.");
        }
        double rate = "Y".equals(plan.optString("applySalesTax")) ? Double.parseDouble(plan.optString("salesTaxRate", "0")) : 0;
        double amount = Double.parseDouble(plan.optString("planMonthlyPrice")) * rate;
        return obj("error", false,
                "salesTaxRate", String.valueOf(rate),
                "salesTaxAmount", Store.money(amount),
                "stripeSubscriptionPlanIdSalesTax", plan.optString("planId") + "_tax");
    }

    // POST stripesubscribecustomer.php {appid, email, source, planid, locationid, transactionid, salestaxrate}
    // (routed through PetFleetEndpoints, which keeps the pet plans and hands every other plan on to this one)
    static Object stripeSubscribeCustomer(Request r) {
        JSONObject account = Store.account(r.body("email"));
        if (account == null) {
            return error("No account for [" + r.body("email") + "]");
        }
        JSONObject plan = plan(r.body("appid"), r.body("locationid"), r.body("planid"));
        if (plan == null) {
            return error("Unknown plan [" + r.body("planid") + "] at location [" + r.body("locationid") + "]");
        }
        // A new card comes as a Stripe token (good for one charge), a saved one as the id of a card of the account.
        if (!StripeApi.use(r.body("source")) && !hasCard(account, r.body("source"))) {
            return error("No such payment source [" + r.body("source") + "]");
        }
        if (!Billing.paid(r.json())) {
            return error(Billing.DECLINED);
        }
        JSONObject subscription = obj(
                "subscriptionId", "sub_" + Store.randomHex(14),
                "planId", plan.optString("planId"),
                "planName", plan.optString("planName"),
                "locationId", r.body("locationid"),
                "transactionId", r.body("transactionid"),
                "salesTaxRate", r.body("salestaxrate"),
                "createdAt", System.currentTimeMillis(),
                "cancelled", "N",
                "vehiclePlanId", "",
                "vehicleId", "");
        if (account.optJSONArray("vehiclePlans") == null) {
            put(account, "vehiclePlans", new JSONArray());
        }
        account.optJSONArray("vehiclePlans").put(subscription);
        Backend.log("subscription " + subscription.optString("subscriptionId") + " of " + account.optString("email") + " to " + plan.optString("planId"));
        return obj("error", false, "stripeSubscriptionId", subscription.optString("subscriptionId"));
    }

    // POST savesubscriptiondetails.php {appid, email, orderid, planid, locationid, discount, stripesubscriptionid,
    //   couponcode, transactionid, salestaxrate, salestaxamount, billingzipcode}
    private static Object saveSubscriptionDetails(Request r) {
        JSONObject account = Store.account(r.body("email"));
        JSONObject subscription = subscription(account, r.body("stripesubscriptionid"));
        if (subscription == null) {
            // a pet plan's subscription (PetFleetEndpoints) keeps its order the same way
            subscription = PetFleetEndpoints.petSubscription(account, r.body("stripesubscriptionid"));
        }
        if (subscription == null || !subscription.optString("planId").equals(r.body("planid"))) {
            return error("No subscription [" + r.body("stripesubscriptionid") + "] to plan [" + r.body("planid") + "] for [" + r.body("email") + "]");
        }
        put(subscription, "order", obj("orderId", r.body("orderid"), "discount", r.body("discount"), "couponCode", r.body("couponcode"),
                "transactionId", r.body("transactionid"), "salesTaxRate", r.body("salestaxrate"),
                "salesTaxAmount", r.body("salestaxamount"), "billingZipCode", r.body("billingzipcode")));
        return obj("error", false, "orderId", r.body("orderid"));
    }

    // POST savevehicleplan.php {appid, locationid, email, planid, planname, discount, vehicleid, stripesubscriptionid,
    //   newversion, transactionid, salestaxrate, salestaxamount}
    private static Object saveVehiclePlan(Request r) {
        JSONObject account = Store.account(r.body("email"));
        JSONObject subscription = subscription(account, r.body("stripesubscriptionid"));
        if (subscription == null || !subscription.optString("planId").equals(r.body("planid"))) {
            return error("No subscription [" + r.body("stripesubscriptionid") + "] to plan [" + r.body("planid") + "] for [" + r.body("email") + "]");
        }
        if (!subscription.optString("vehiclePlanId").isEmpty()) {
            return error("Subscription [" + r.body("stripesubscriptionid") + "] already has a vehicle plan");
        }
        String vehicleId = r.body("vehicleid");
        if (!vehicleId.isEmpty() && vehicle(account, vehicleId) == null) {
            return error("No vehicle [" + vehicleId + "] for [" + r.body("email") + "]");
        }
        if (allocatedPlanCount(account, vehicleId) > 0) {
            return error("This vehicle is already assigned to an active monthly plan.");
        }
        put(subscription, "vehiclePlanId", "vp_" + Store.randomHex(10));
        put(subscription, "vehicleId", vehicleId);
        put(subscription, "discountPlan", r.body("discount"));
        return obj("error", false, "vehiclePlanId", subscription.optString("vehiclePlanId"));
    }

    // GET getvehiclesplans.php?appid=&email=  (a JSON array of the account's vehicle plans)
    private static Object getVehiclesPlans(Request r) {
        JSONObject account = Store.account(r.query("email"));
        JSONArray answer = new JSONArray();
        for (JSONObject subscription : subscriptions(account)) {
            if (subscription.optString("vehiclePlanId").isEmpty()) {
                continue;
            }
            JSONObject vehicle = vehicle(account, subscription.optString("vehicleId"));
            if (vehicle == null) {
                vehicle = new JSONObject();
            }
            boolean cancelled = "Y".equals(subscription.optString("cancelled"));
            long nextBilling = Instant.ofEpochMilli(subscription.optLong("createdAt")).atZone(ZoneOffset.UTC).plusMonths(1).toInstant().toEpochMilli();
            answer.put(obj("vehiclePlanId", subscription.optString("vehiclePlanId"),
                    "vehicleId", subscription.optString("vehicleId"),
                    "make", vehicle.optString("make"),
                    "model", vehicle.optString("model"),
                    "color", vehicle.optString("color"),
                    "licensePlateNumber", vehicle.optString("licensePlateNumber"),
                    "licensePlateStateCode", vehicle.optString("licensePlateStateCode"),
                    "planId", subscription.optString("planId"),
                    "planName", subscription.optString("planName"),
                    "discountPlan", subscription.optString("discountPlan"),
                    "cancelled", cancelled ? "Y" : "N",
                    "cancelledDateTimeUTC", cancelled ? subscription.opt("cancelledAt") : JSONObject.NULL,
                    "nextBillingDateTimeUTC", cancelled ? JSONObject.NULL : nextBilling,
                    "nextMemberWashDateTime", ""));
        }
        return answer;
    }

    /**
     * getappcontent.php: carwashmembership.purchased and settings.activeSubscription from the
     * account's active plans at this app, car or pet (both club screens read purchased as
     * "membership purchased").
     */
    private static void fillContent(JSONObject content, Request r, JSONObject account, JSONObject device) {
        if (account == null) {
            return;
        }
        List<JSONObject> plans = activePlans(account.optString("email"));
        plans.addAll(PetFleetEndpoints.petSubscriptions(account));
        for (JSONObject plan : plans) {
            JSONObject location = Store.location(plan.optString("locationId"));
            if (location != null && location.optString("appId").equals(r.query("appid"))) {
                put(content.optJSONObject("carwashmembership"), "purchased", "Y");
                put(content.optJSONObject("settings"), "activeSubscription", "Y");
                return;
            }
        }
    }

    /** The plans of the data file offered at that location of that app. */
    private static List<JSONObject> plans(String appId, String locationId) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = Store.data().optJSONArray("memberPlans");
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

    private static JSONObject plan(String appId, String locationId, String planId) {
        for (JSONObject plan : plans(appId, locationId)) {
            if (plan.optString("planId").equals(planId)) {
                return plan;
            }
        }
        return null;
    }

    private static List<JSONObject> subscriptions(JSONObject account) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = account == null ? null : account.optJSONArray("vehiclePlans");
        for (int i = 0; all != null && i < all.length(); i++) {
            list.add(all.optJSONObject(i));
        }
        return list;
    }

    private static JSONObject subscription(JSONObject account, String subscriptionId) {
        for (JSONObject subscription : subscriptions(account)) {
            if (subscription.optString("subscriptionId").equals(subscriptionId)) {
                return subscription;
            }
        }
        return null;
    }

    private static JSONObject vehicle(JSONObject account, String vehicleId) {
        JSONArray vehicles = account == null ? null : account.optJSONArray("vehicles");
        for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
            if (vehicleId.equals(vehicles.optJSONObject(i).optString("vehicleId"))) {
                return vehicles.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean hasCard(JSONObject account, String cardId) {
        JSONArray cards = account.optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            if (!cardId.isEmpty() && cardId.equals(cards.optJSONObject(i).optString("id"))) {
                return true;
            }
        }
        return false;
    }
}
