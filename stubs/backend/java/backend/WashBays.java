/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the servers that command the wash bays
 * (iotdevice, washddi, exacta, unitec), a plain stand-in that lets the app's QR activations run.
 */
package backend;

import java.time.Instant;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Store.obj;
import static backend.Store.put;

/**
 * Each bay of the data file's "washBays" {qrCodeId, locationId, name, type "automatic"|"timer",
 * vendor} is commanded by its vendor's server: a QR id is accepted only on the paths of its
 * vendor and type, at its location. Paths (POST, JSON body):
 * /ws/{iotdevice,washddi}/automaticwashactivation/processrequest{purchase,member}.php answer
 * {error, responseMessage} at once; /ws/{exacta,unitec}/washbaytrigger{purchase,member}.php answer
 * {error, responseMessage, transactionId} and the bay is then followed by
 * /ws/exacta/getwashbaytriggertransactionstatus.php or /ws/unitec/gettransactionstatus.php {id}:
 * {transactionComplete "N"|"Y", washActivationSuccess, responseMessage}, complete at the second poll;
 * /ws/iotdevice/timeractivation/processrequest{purchase,member}.php answer {error,
 * responseMessage, transactionId} (the pre-authorised transaction of a purchase, else "").
 *
 * A purchase needs an order (orderid) or a known pre-authorised transaction (transactionid, see
 * Transactions); a member activation needs what {@link #memberCheck} asks. Each order (a
 * purchase's order or transaction, a member's discount-club order) activates one wash only.
 * Activations are recorded in Store.state("washBays").activations.
 */
public final class WashBays {

    /**
     * Whether a member request (bay or Nayax machine) may go ahead: null when it may, else the
     * message to show. Another area may put its own check here (e.g. the member's active plan).
     */
    public static volatile Function<Request, String> memberCheck = r -> {
        if (Store.account(r.param("email")) == null) {
            return "Please sign in to activate a wash.";
        }
        if (r.param("planid").isEmpty() && r.param("discountcluborderid").isEmpty()) {
            return "An active membership is required to activate this wash.";
        }
        return null;
    };

    private WashBays() {
    }

    public static void register() {
        for (String vendor : new String[] {"iotdevice", "washddi"}) {
            for (String who : new String[] {"purchase", "member"}) {
                Backend.route("/ws/" + vendor + "/automaticwashactivation/processrequest" + who + ".php", WashBays::activate);
            }
        }
        for (String vendor : new String[] {"exacta", "unitec"}) {
            for (String who : new String[] {"purchase", "member"}) {
                Backend.route("/ws/" + vendor + "/washbaytrigger" + who + ".php", WashBays::activate);
            }
        }
        Backend.route("/ws/iotdevice/timeractivation/processrequestpurchase.php", WashBays::activate);
        Backend.route("/ws/iotdevice/timeractivation/processrequestmember.php", WashBays::activate);
        Backend.route("/ws/exacta/getwashbaytriggertransactionstatus.php", WashBays::status);
        Backend.route("/ws/unitec/gettransactionstatus.php", WashBays::status);
    }

    /** The bay of that QR id, or null. */
    public static JSONObject bay(String qrCodeId) {
        JSONArray bays = Store.data().optJSONArray("washBays");
        for (int i = 0; bays != null && i < bays.length(); i++) {
            if (bays.optJSONObject(i).optString("qrCodeId").equals(qrCodeId)) {
                return bays.optJSONObject(i);
            }
        }
        return null;
    }

    private static Object activate(Request r) {
        String[] parts = r.path().split("/");
        String vendor = parts[2];
        String type = r.path().contains("/timeractivation/") ? "timer" : "automatic";
        boolean member = r.path().endsWith("member.php");
        boolean polled = vendor.equals("exacta") || vendor.equals("unitec");

        JSONObject bay = bay(r.param("qrcodeid"));
        if (bay == null || !bay.optString("vendor").equals(vendor) || !bay.optString("type").equals(type)) {
            return refuse("This QR code is not recognised. Please scan the QR code posted at the wash bay.");
        }
        if (!bay.optString("locationId").equals(r.param("locationid"))) {
            return refuse("This wash bay belongs to another location. Please check in at the location of this bay.");
        }
        String problem = member ? memberCheck.apply(r) : purchaseProblem(r);
        // A paid order (a purchase's order or pre-authorisation, a member's discount-club order) activates one wash.
        String order = member ? r.param("discountcluborderid") : (r.param("orderid").isEmpty() ? r.param("transactionid") : r.param("orderid"));
        if (problem == null && state().optJSONObject("redeemed").has(order)) {
            problem = "This purchase has already been redeemed.";
        }
        if (problem != null) {
            return refuse(problem);
        }
        if (!order.isEmpty()) {
            put(state().optJSONObject("redeemed"), order, true);
        }

        String id = "bay_" + Store.randomHex(16);
        String name = bay.optString("name");
        JSONObject activation = obj("id", id, "qrCodeId", bay.optString("qrCodeId"), "bay", name, "vendor", vendor,
                "type", type, "member", member, "request", Store.copy(r.json()), "time", Instant.now().toString(),
                "polls", 0, "transactionComplete", polled ? "N" : "Y");
        state().optJSONArray("activations").put(activation);
        put(state().optJSONObject("byId"), id, activation);
        Backend.log("wash bay " + bay.optString("qrCodeId") + " (" + vendor + ", " + type + ") activated: " + id);

        if (polled) {
            return obj("error", false, "responseMessage", "Contacting " + name + "...", "transactionId", id);
        }
        if (type.equals("timer")) {
            return obj("error", false, "responseMessage", name + " is on. Your time has started.",
                    "transactionId", member ? "" : r.param("transactionid"));
        }
        return obj("error", false, "responseMessage", name + " is ready. Please pull forward slowly.");
    }

    // POST {id}
    private static Object status(Request r) {
        JSONObject activation = state().optJSONObject("byId").optJSONObject(r.param("id"));
        if (activation == null) {
            return obj("transactionComplete", "Y", "washActivationSuccess", "N", "responseMessage", "This activation is not known.");
        }
        put(activation, "polls", activation.optInt("polls") + 1);
        String name = activation.optString("bay");
        if (activation.optInt("polls") < 2) {
            return obj("transactionComplete", "N", "washActivationSuccess", "N", "responseMessage", "Waiting for " + name + " to start...");
        }
        put(activation, "transactionComplete", "Y");
        return obj("transactionComplete", "Y", "washActivationSuccess", "Y",
                "responseMessage", name + " has started your wash. Please pull forward slowly.");
    }

    private static String purchaseProblem(Request r) {
        String orderId = r.param("orderid");
        String transactionId = r.param("transactionid");
        if (orderId.isEmpty() && transactionId.isEmpty()) {
            return "No purchase was found to activate.";
        }
        if (orderId.isEmpty() && Transactions.status(transactionId) == null) {
            return "No pre-authorised payment was found for this purchase.";
        }
        return null;
    }

    private static JSONObject refuse(String message) {
        Backend.log("wash bay activation refused: " + message);
        return obj("error", true, "responseMessage", message);
    }

    private static JSONObject state() {
        JSONObject state = Store.state("washBays");
        if (!state.has("activations")) {
            put(state, "activations", new JSONArray());
            put(state, "byId", new JSONObject());
            put(state, "redeemed", new JSONObject());
        }
        return state;
    }
}
