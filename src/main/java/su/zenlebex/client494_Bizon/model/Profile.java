/*
 * A user profile read from JSON: id is 0 when absent, and name stays null when missing or JSON
 * null.
 */
package su.zenlebex.client494_Bizon.model;

import org.json.JSONObject;

public class Profile {
    public int id;
    public String name;

    public Profile(JSONObject json) {
        id = json.optInt("id");
        name = json.isNull("name") ? null : json.optString("name");
    }

    public int getId() {
        return id;
    }
}
