/*
 * Holds a fare rate parsed from JSON, possibly layered over a base rate that supplies the defaults
 * for name, taxId, freeWait and the five money fields. The constructor parses the base chain
 * first, recursively, so each level's defaults come from the level beneath it, and toJson writes
 * the whole chain back out. Identity combines the rate's own id with its base's id, which keeps a
 * modified rate apart from its base.
 */
package su.zenlebex.client494_Bizon.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A fare rate. JSON keys: id, name, hidden, taxId, boarding, minimum, perKm, perMinute, waitPerMinute,
 * freeWait (minutes), price, base (the rate this one modifies; keys missing here are taken from it).
 */
public class Rate {
    public final BigDecimal boarding, minimum, perKm, perMinute, waitPerMinute;
    public final int freeWait, taxId;
    private final int id;
    private final String name;
    private final boolean hidden;
    private final Rate base;
    private BigDecimal price;

    public Rate() {
        this(new JSONObject());
    }

    public Rate(JSONObject json) {
        JSONObject _base = json.optJSONObject("base");
        // Parsed before the fields below because they read it for their fallbacks.
        base = _base != null ? new Rate(_base) : null;
        id = json.optInt("id");
        name = json.optString("name", base != null ? base.name : "");
        // hidden is not inherited from the base: when absent it is false.
        hidden = json.optBoolean("hidden");
        taxId = json.optInt("taxId", base != null ? base.taxId : 0);
        freeWait = json.optInt("freeWait", base != null ? base.freeWait : 0);
        boarding = money(json, "boarding", base != null ? base.boarding : BigDecimal.ZERO);
        minimum = money(json, "minimum", base != null ? base.minimum : BigDecimal.ZERO);
        perKm = money(json, "perKm", base != null ? base.perKm : BigDecimal.ZERO);
        perMinute = money(json, "perMinute", base != null ? base.perMinute : BigDecimal.ZERO);
        waitPerMinute = money(json, "waitPerMinute", base != null ? base.waitPerMinute : BigDecimal.ZERO);
        // price has no default and no inheritance, so null means the rate carries no fixed price,
        // and OrderExtra.getPrice then uses the extra's own price.
        price = money(json, "price", null);
    }

    /**
     * Reads a decimal sent as a number or as a string, so " 12,50 " becomes 12.50. A missing key,
     * JSON null or a blank string yields fallback, and a string that is not a number throws
     * NumberFormatException.
     */
    static BigDecimal money(JSONObject json, String key, BigDecimal fallback) {
        if (json.isNull(key)) return fallback;
        String _value = json.optString(key).trim().replace(',', '.');
        return _value.isEmpty() ? fallback : new BigDecimal(_value);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("name", name).put("hidden", hidden).put("taxId", taxId).put("freeWait", freeWait)
                    .put("boarding", boarding).put("minimum", minimum).put("perKm", perKm)
                    .put("perMinute", perMinute).put("waitPerMinute", waitPerMinute)
                    .put("price", price).put("base", base != null ? base.toJson() : null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isModified() {
        // True only when a base exists and has a different id; a base with the same id counts as
        // unmodified.
        return base != null && base.id != id;
    }

    public int getBaseId() {
        return base != null ? base.id : id;
    }

    public Rate getBase() {
        return base;
    }

    @Override
    public boolean equals(Object o) {
        // Rate 7 over base 3 equals another rate 7 over base 3, but not a plain rate 7, whose
        // getBaseId is 7 rather than 3.
        return o instanceof Rate && ((Rate) o).id == id && ((Rate) o).getBaseId() == getBaseId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, getBaseId());
    }
}
