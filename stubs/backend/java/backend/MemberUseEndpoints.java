/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: what a member uses at the wash: the
 * extras of a member program, the member wash code and the vehicle details shown with it.
 */
package backend;

import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Store.obj;
import static backend.Store.put;

/**
 * The member programs are the app content's carwashmembership.programs (data file), each with the
 * plans it belongs to ("planIds"); their extras are the data file's "memberExtras", each with the
 * programs it is offered for ("programIds").
 *
 * A member wash code is given only for a program of a plan the account holds and that is active
 * ({@link MemberEndpoints#activePlans(String)}). Codes are kept in state("memberWashCodes"). A code asked
 * with a pre-authorisation amount (a time-charged program) first holds that amount (a payment:
 * {@link Billing}), then opens a pre-authorised transaction ({@link Transactions}), whose id the
 * wash code screen polls. The same active-plan rule is added to {@link WashBays#memberCheck} for
 * a car member's bay and Nayax activations.
 */
public final class MemberUseEndpoints {

    private static final String WS = "/ws/mobile/";
    private static final String NO_ACTIVE_PLAN = "We could not find an active membership plan on your account. Please join the Member Club or renew your plan.";

    private MemberUseEndpoints() {
    }

    public static void register() {
        Backend.route(WS + "getcarwashextrasmember.php", MemberUseEndpoints::getCarWashExtrasMember);
        Backend.route(WS + "getcarwashcodemember.php", MemberUseEndpoints::getCarWashCodeMember);
        Backend.route(WS + "getvehicledetails.php", MemberUseEndpoints::getVehicleDetails);

        // A car member's bay or Nayax machine activation also needs the plan it names to be active.
        final Function<Request, String> check = WashBays.memberCheck;
        WashBays.memberCheck = r -> {
            String problem = check.apply(r);
            if (problem == null && !r.path().endsWith("pet.php") && r.param("discountcluborderid").isEmpty()
                    && !hasActivePlan(Store.account(r.param("email")), r.param("planid"))) {
                problem = NO_ACTIVE_PLAN;
            }
            return problem;
        };
    }

    /** The member program of that id in the app's content, or null. */
    private static JSONObject program(String appId, String programId) {
        JSONObject app = Store.app(appId);
        JSONObject membership = app == null ? null : app.optJSONObject("content").optJSONObject("carwashmembership");
        JSONArray programs = membership == null ? null : membership.optJSONArray("programs");
        for (int i = 0; programs != null && i < programs.length(); i++) {
            if (programs.optJSONObject(i).optString("programId").equals(programId)) {
                return programs.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    // GET getcarwashextrasmember.php?appid=&locationid=&programid=  (a JSON array)
    private static Object getCarWashExtrasMember(Request r) {
        JSONObject location = Store.location(r.query("locationid"));
        if (location == null || !location.optString("appId").equals(r.query("appid"))) {
            return CoreEndpoints.error("Unknown location [" + r.query("locationid") + "]");
        }
        if (program(r.query("appid"), r.query("programid")) == null) {
            return CoreEndpoints.error("Unknown member program [" + r.query("programid") + "]");
        }
        JSONArray extras = new JSONArray();
        JSONArray all = Store.data().optJSONArray("memberExtras");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject extra = all.optJSONObject(i);
            if (contains(extra.optJSONArray("programIds"), r.query("programid"))) {
                JSONObject item = Store.copy(extra);
                item.remove("programIds");
                extras.put(item);
            }
        }
        return extras;
    }

    // GET getcarwashcodemember.php?appid=&locationid=&email=&programid=&serviceid=&localtime=&planid=&vehicleid=
    //     &preauthamount=&discountclub=&discountcluborderid=&vehicleplanid=&extrasorderid=
    // Absent values arrive as the text "null".
    private static Object getCarWashCodeMember(Request r) {
        JSONObject account = Store.account(r.query("email"));
        if (account == null) {
            return CoreEndpoints.error("Please sign in to get your member wash code.");
        }
        JSONObject location = Store.location(r.query("locationid"));
        if (location == null || !location.optString("appId").equals(r.query("appid"))) {
            return CoreEndpoints.error("Please check in at the car wash to get your member wash code.");
        }
        String planId = r.query("planid");
        if (!hasActivePlan(account, planId)) {
            return CoreEndpoints.error(NO_ACTIVE_PLAN);
        }
        JSONObject program = program(r.query("appid"), r.query("programid"));
        if (program == null || !contains(program.optJSONArray("planIds"), planId)) {
            return CoreEndpoints.error("The selected wash is not included in your membership plan.");
        }

        String washCode;
        JSONObject codes = Store.state("memberWashCodes");
        do {
            washCode = String.valueOf(10000 + Store.randomInt(90000));
        } while (codes.has(washCode));

        // A time-charged program holds an amount on the member's card first (billing).
        String transactionId = "";
        double preAuthorizationAmount = amount(r.query("preauthamount"));
        if (preAuthorizationAmount > 0) {
            if (!Billing.paid(new JSONObject(r.queryMap()))) {
                return CoreEndpoints.error(Billing.DECLINED);
            }
            transactionId = Transactions.create(preAuthorizationAmount, obj("email", account.optString("email")));
        }

        put(codes, washCode, obj(
                "email", account.optString("email"),
                "locationId", r.query("locationid"),
                "programId", r.query("programid"),
                "planId", planId,
                "vehicleId", r.query("vehicleid"),
                "vehiclePlanId", r.query("vehicleplanid"),
                "extrasOrderId", r.query("extrasorderid"),
                "transactionId", transactionId,
                "localTime", r.query("localtime")));
        Backend.log("member wash code " + washCode + " for " + account.optString("email") + ", program " + r.query("programid")
                + (transactionId.isEmpty() ? "" : ", pre-authorised transaction " + transactionId));
        return obj("error", false, "washCode", washCode, "barcodeValue", washCode, "transactionId", transactionId);
    }

    /** Whether the account holds that plan and it is active. */
    private static boolean hasActivePlan(JSONObject account, String planId) {
        for (JSONObject plan : MemberEndpoints.activePlans(account.optString("email"))) {
            if (plan.optString("planId").equals(planId)) {
                return true;
            }
        }
        return false;
    }

    /** A positive amount of a query value, or 0 for "", "null" or anything not a number. */
    private static double amount(String value) {
        try {
            double amount = Double.parseDouble(value);
            return amount > 0 && !Double.isInfinite(amount) ? amount : 0;
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    // GET getvehicledetails.php?id=
    private static Object getVehicleDetails(Request r) {
        for (JSONObject account : Store.accounts()) {
            JSONArray vehicles = account.optJSONArray("vehicles");
            for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
                JSONObject vehicle = vehicles.optJSONObject(i);
                if (vehicle.optString("vehicleId").equals(r.query("id")) && !r.query("id").isEmpty()) {
                    return obj("error", false,
                            "make", vehicle.optString("make"),
                            "model", vehicle.optString("model"),
                            "color", vehicle.optString("color"),
                            "licensePlateNumber", vehicle.optString("licensePlateNumber"),
                            "licensePlateStateCode", vehicle.optString("licensePlateStateCode"));
                }
            }
        }
        return CoreEndpoints.error("Unknown vehicle [" + r.query("id") + "]");
    }
}
