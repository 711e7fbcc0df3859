/*
 * Holds one extra attached to an order, read from JSON, written back by toJson under the same
 * keys, and refilled from a GlobalExtra or a Rate. Money is parsed leniently: trimmed, a comma
 * taken as the decimal point, and blank treated as zero. getPrice prefers the attached rate's
 * price over the extra's own.
 */
package su.zenlebex.client494_Bizon.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/** An extra of an order. JSON keys: id (the global extra's id), name, price, rateId, rate. */
public class OrderExtra {
    private int extraId;
    private String name;
    private BigDecimal price;
    private Integer rateId;
    private Rate rate;

    public OrderExtra(JSONObject json) {
        extraId = json.optInt("id");
        name = json.optString("name", "");
        price = Rate.money(json, "price", BigDecimal.ZERO);
        // isNull is true for a missing key as well as for JSON null, so rateId stays null rather
        // than becoming 0.
        rateId = json.isNull("rateId") ? null : json.optInt("rateId");
        JSONObject _rate = json.optJSONObject("rate");
        rate = _rate != null ? new Rate(_rate) : null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null rateId or rate makes JSONObject.put remove that key, so the constructor reads
            // it back as null.
            json.put("id", extraId).put("name", name).put("price", price).put("rateId", rateId)
                    .put("rate", rate != null ? rate.toJson() : null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public int getExtraId() {
        return extraId;
    }

    public Integer getRateId() {
        return rateId;
    }

    public Rate getRate() {
        return rate;
    }

    public void setRate(Rate rate) {
        this.rate = rate;
        // Setting a rate also moves rateId to that rate's id; passing null leaves the previous
        // rateId in place.
        if (rate != null) rateId = rate.getId();
    }

    public void setGlobalExtra(GlobalExtra extra) {
        if (extra == null) return;
        extraId = extra.data.id;
        name = extra.data.name != null ? extra.data.name : "";
        String _price = extra.data.price != null ? extra.data.price.trim().replace(',', '.') : "";
        // A price string that is not a number makes BigDecimal throw NumberFormatException after
        // extraId and name have already been replaced.
        price = _price.isEmpty() ? BigDecimal.ZERO : new BigDecimal(_price);
        rateId = extra.data.rateId;
    }

    public String getName() {
        return name;
    }

    /** The carried rate's price when it has one, else the extra's own price. */
    public BigDecimal getPrice() {
        return rate != null && rate.getPrice() != null ? rate.getPrice() : price;
    }
}
