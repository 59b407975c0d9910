/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the Nayax payment terminals of the
 * vacuum and pet wash machines, a plain stand-in that lets the app's machine screens run.
 */
package backend;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Store.obj;
import static backend.Store.put;

/**
 * Machines: the data file's "nayaxMachines" {machineId, locationId, name, kind "car"|"pet"}.
 * POST /ws/nayax/notifymember.php (car machines) and /ws/nayax/notifymemberpet.php (pet machines)
 * {appid, locationid, email, nayaxid, programid, localtime, planid, ...}: {error:false,
 * transactionId} once the member check of WashBays.memberCheck passes, else {error:true,
 * errorMessage}. POST /ws/nayax/gettransactionstatus.php {id}: {currentStep, responseMessage},
 * one step further on each poll: NOTIFY_SENT, AUTHORIZATION_RECEIVED, then SALE_RECEIVED (final).
 */
public final class Nayax {

    private static final String[] STEPS = {"NOTIFY_SENT", "AUTHORIZATION_RECEIVED", "SALE_RECEIVED"};

    private Nayax() {
    }

    public static void register() {
        Backend.route("/ws/nayax/notifymember.php", r -> notify(r, "car"));
        Backend.route("/ws/nayax/notifymemberpet.php", r -> notify(r, "pet"));
        Backend.route("/ws/nayax/gettransactionstatus.php", Nayax::status);
    }

    /** The machine of that id, or null. */
    public static JSONObject machine(String machineId) {
        JSONArray machines = Store.data().optJSONArray("nayaxMachines");
        for (int i = 0; machines != null && i < machines.length(); i++) {
            if (machines.optJSONObject(i).optString("machineId").equals(machineId)) {
                return machines.optJSONObject(i);
            }
        }
        return null;
    }

    private static Object notify(Request r, String kind) {
        JSONObject machine = machine(r.param("nayaxid"));
        if (machine == null || !machine.optString("kind").equals(kind)) {
            return CoreEndpoints.error("This machine is not recognised. Please choose a machine at this location.");
        }
        if (!machine.optString("locationId").equals(r.param("locationid"))) {
            return CoreEndpoints.error("This machine belongs to another location. Please check in at the location of this machine.");
        }
        String problem = WashBays.memberCheck.apply(r);
        if (problem != null) {
            return CoreEndpoints.error(problem);
        }
        String id = "nyx_" + Store.randomHex(16);
        put(Store.state("nayax"), id, obj("id", id, "machine", machine.optString("name"), "machineId", machine.optString("machineId"),
                "request", Store.copy(r.json()), "time", Instant.now().toString(), "polls", 0));
        Backend.log("nayax machine " + machine.optString("machineId") + " notified: " + id);
        return obj("error", false, "transactionId", id);
    }

    // POST {id}
    private static Object status(Request r) {
        JSONObject transaction = Store.state("nayax").optJSONObject(r.param("id"));
        if (transaction == null) {
            return obj("currentStep", "CANCEL_RECEIVED", "responseMessage", "This transaction is not known.");
        }
        int polls = transaction.optInt("polls") + 1;
        put(transaction, "polls", polls);
        String step = STEPS[Math.min(polls, STEPS.length) - 1];
        put(transaction, "currentStep", step);
        String machine = transaction.optString("machine");
        String message = step.equals("NOTIFY_SENT") ? "Contacting " + machine + "..."
                : step.equals("AUTHORIZATION_RECEIVED") ? "Please refer to " + machine + " and select your item(s)..."
                : "Thank you! " + machine + " is running.";
        return obj("currentStep", step, "responseMessage", message);
    }
}
