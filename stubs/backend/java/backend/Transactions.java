/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: pre-authorised transactions (a card hold
 * that the wash bay settles when the wash is over) and their status poll.
 */
package backend;

import org.json.JSONObject;

import static backend.Store.obj;
import static backend.Store.put;

/**
 * A shared registry other areas call: {@link #create(double, JSONObject)} records a hold that has
 * already been authorised (the caller asked Billing first) and returns its id; the status poll
 * POST /ws/exacta/gettransactionstatus.php {id} answers transactionComplete "N" until the
 * transaction has been polled {@link #POLLS_TO_COMPLETE} times (the bay reports the wash over), then
 * "Y" with the final amounts, as numeric strings: totalAmount, chargeAmount, accountBalance,
 * accountBalanceUpdated, couponAmount.
 *
 * Final amounts: the total is the held amount; the coupon amount of the details is taken off
 * first, then the wallet balance when the details offer one ("balance"), then the card is charged
 * the rest. When the details name an account ("email"), the balance used is the account's stored
 * wallet balance, which is lowered. Details keys, all optional: email, balance, couponAmount.
 */
public final class Transactions {

    /** Polls a transaction answers "N" to before it completes. */
    public static final int POLLS_TO_COMPLETE = 2;

    private Transactions() {
    }

    public static void register() {
        Backend.route("/ws/exacta/gettransactionstatus.php", Transactions::getTransactionStatus);
    }

    /** Records an authorised hold of amount (dollars) and returns its new id, e.g. "txn_3f9c...". */
    public static String create(double amount, JSONObject details) {
        synchronized (Store.lock()) {
            String id = "txn_" + Store.randomHex(20);
            put(transactions(), id, obj("id", id, "amount", Store.money(amount),
                    "details", details == null ? new JSONObject() : Store.copy(details),
                    "polls", 0, "transactionComplete", "N"));
            Backend.log("transaction " + id + " pre-authorised for " + Store.money(amount));
            return id;
        }
    }

    /** A copy of the transaction (id, amount, details, polls, transactionComplete and, once complete, the final amounts), or null. */
    public static JSONObject status(String id) {
        synchronized (Store.lock()) {
            JSONObject transaction = transactions().optJSONObject(id);
            return transaction == null ? null : Store.copy(transaction);
        }
    }

    /** Completes the transaction now (once; later calls change nothing) and returns a copy, or null for an unknown id. */
    public static JSONObject complete(String id) {
        synchronized (Store.lock()) {
            JSONObject t = transactions().optJSONObject(id);
            if (t == null) {
                return null;
            }
            if (!"Y".equals(t.optString("transactionComplete"))) {
                JSONObject details = t.optJSONObject("details");
                double total = t.optDouble("amount", 0);
                double coupon = Math.min(Math.max(details.optDouble("couponAmount", 0), 0), total);
                JSONObject account = Store.account(details.optString("email"));
                double balance = 0;
                if (details.has("balance")) {
                    balance = account != null ? account.optDouble("walletBalance", 0) : details.optDouble("balance", 0);
                }
                double balanceUsed = Math.min(Math.max(balance, 0), total - coupon);
                if (account != null && balanceUsed > 0) {
                    put(account, "walletBalance", Store.money(balance - balanceUsed));
                }
                put(t, "totalAmount", Store.money(total));
                put(t, "couponAmount", Store.money(coupon));
                put(t, "accountBalance", Store.money(balance));
                put(t, "accountBalanceUpdated", Store.money(balance - balanceUsed));
                put(t, "chargeAmount", Store.money(total - coupon - balanceUsed));
                put(t, "transactionComplete", "Y");
                Backend.log("transaction " + id + " complete: " + t);
            }
            return Store.copy(t);
        }
    }

    // POST gettransactionstatus.php {id}
    private static Object getTransactionStatus(Request r) {
        String id = r.param("id");
        JSONObject t = transactions().optJSONObject(id);
        if (t == null) {
            return obj("error", true, "errorMessage", "Unknown transaction [" + id + "]", "transactionComplete", "N");
        }
        put(t, "polls", t.optInt("polls") + 1);
        if (t.optInt("polls") >= POLLS_TO_COMPLETE) {
            complete(id);
        }
        JSONObject answer = obj("error", false, "transactionId", id, "transactionComplete", t.optString("transactionComplete"));
        if ("Y".equals(t.optString("transactionComplete"))) {
            for (String key : new String[] {"totalAmount", "chargeAmount", "accountBalance", "accountBalanceUpdated", "couponAmount"}) {
                put(answer, key, t.optString(key));
            }
        }
        return answer;
    }

    private static JSONObject transactions() {
        return Store.state("transactions");
    }
}
