/*
 * Model over a stored extra that decides which drivers may use it and turns it into an OrderExtra
 * for an order.
 */
package su.zenlebex.client494_Bizon.model;

import org.json.JSONObject;

import db.ExtraEntity;

public class GlobalExtra {
    final ExtraEntity data;

    public GlobalExtra(ExtraEntity data) {
        this.data = data;
    }

    public boolean isDefault() {
        return data.isDefault;
    }

    public boolean isAvailableFor(int driverId) {
        // Null or blank drivers means any driver. Otherwise ids are compared as trimmed text, so "
        // 3, 7" matches 7 but not 37.
        if (data.drivers == null || data.drivers.trim().isEmpty()) return true;
        for (String _id : data.drivers.split(",")) {
            if (_id.trim().equals(String.valueOf(driverId))) return true;
        }
        return false;
    }

    public OrderExtra toOrderExtra() {
        OrderExtra _extra = new OrderExtra(new JSONObject());
        _extra.setGlobalExtra(this);
        return _extra;
    }
}
