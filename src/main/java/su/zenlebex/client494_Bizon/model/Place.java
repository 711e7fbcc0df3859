/*
 * Street and house of an address read from JSON, where a missing or null key stays null.
 */
package su.zenlebex.client494_Bizon.model;

import android.content.Context;

import com.google.common.base.Joiner;

import org.json.JSONObject;

public class Place {
    private final String street;
    private final String house;

    public Place(JSONObject json) {
        street = json.isNull("street") ? null : json.optString("street");
        house = json.isNull("house") ? null : json.optString("house");
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    /**
     * Joins only the parts that are not null, so "Main" and "5" give "Main, 5", "Main" with a null
     * house gives "Main", and two nulls give "".
     */
    public String format(Context context) {
        return Joiner.on(", ").skipNulls().join(street, house);
    }
}
