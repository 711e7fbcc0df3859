/*
 * Keeps one JSON entry per order id in a private preferences file named "reports". addCompleted
 * writes the order's total, tax id, parking time, waiting time, distance and report text into that
 * entry, and addPaid sets its paid flag. Both read the stored entry through entry() and write it
 * back whole, so either call may come first without losing the other's fields.
 */
package su.zenlebex.client494_Bizon.service;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * The shift's record: one entry per completed order, marked when it is paid.
 */
public class Reports {
    private final SharedPreferences store;

    Reports(Context context) {
        store = context.getSharedPreferences("reports", Context.MODE_PRIVATE);
    }

    public synchronized void addCompleted(String orderId, BigDecimal total, int taxId, int parkingTime, int waitTime, int distance, String report) {
        try {
            // The total goes in as plain text, without exponent notation: a total of 1E+2 is
            // stored as "100".
            JSONObject _entry = entry(orderId)
                    .put("total", total.toPlainString())
                    .put("taxId", taxId)
                    .put("parkingTime", parkingTime)
                    .put("waitTime", waitTime)
                    .put("distance", distance)
                    .put("report", report);
            store.edit().putString(orderId, _entry.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void addPaid(String orderId) {
        try {
            store.edit().putString(orderId, entry(orderId).put("paid", true).toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject entry(String orderId) throws JSONException {
        // An order with nothing stored yet starts from an empty object.
        return new JSONObject(store.getString(orderId, "{}"));
    }
}
