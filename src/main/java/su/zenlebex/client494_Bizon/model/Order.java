/*
 * Model around one OrderEntity, built from a database row, a parcel or a server JSON object. Plain
 * getters and setters go straight to the entity's fields. The rate, extras and places are turned
 * into cached Rate, OrderExtra and Place objects on first use. setRate and setExtras update both
 * the cached object and its text. writeToParcel prefers the cached objects, and createFromParcel
 * rebuilds the entity field by field in the same order with nothing cached.
 */
package su.zenlebex.client494_Bizon.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import db.OrderEntity;
import util.Logger;
import util.TextUtil;

/**
 * The rate, extras and places live in {@link #data} as JSON. They are parsed on first use and the
 * objects are kept, so changes made to the rate or extras reach the parcel and orders.update.
 */
public class Order implements Parcelable {
    private static final String TAG = "Order";

    /**
     * OrderDao saves this entity directly, so what the setters have written is what gets stored.
     */
    public OrderEntity data;
    /**
     * Cached parsed forms. null means not parsed yet, or that parsing failed.
     */
    private Rate rate;
    private List<OrderExtra> extras;
    private Place from;
    private Place to;

    public Order() {
        this(new OrderEntity());
    }

    public Order(OrderEntity data) {
        this.data = data;
    }

    public Order(JSONObject json) {
        this();
        // Only the keys below are read. A missing or JSON-null id, amount, note or driverId
        // becomes null, missing numbers become 0, and missing flags become false.
        data.id = json.isNull("id") ? null : json.optInt("id");
        data.status = json.optInt("status");
        data.amount = json.isNull("amount") ? null : json.optString("amount");
        data.direct = json.optBoolean("direct");
        data.registered = json.optBoolean("registered");
        data.keepActive = json.optBoolean("keepActive");
        data.assigned = json.optBoolean("assigned");
        data.note = json.isNull("note") ? null : json.optString("note");
        data.driverId = json.isNull("driverId") ? null : json.optInt("driverId");
        // Nested values are kept as JSON text, and are null when absent or when not an object or
        // array of the expected kind.
        data.rate = text(json.optJSONObject("rate"));
        data.extras = text(json.optJSONArray("extras"));
        data.from = text(json.optJSONObject("from"));
        data.to = text(json.optJSONObject("to"));
        // Orders built from JSON are marked synced and new.
        data.synced = true;
        data.isNew = true;
    }

    private static String text(Object json) {
        return json == null ? null : json.toString();
    }

    public Integer getId() {
        return data.id;
    }

    public void setId(Integer id) {
        data.id = id;
    }

    public void setOriginalId(Integer originalId) {
        data.originalId = originalId;
    }

    public int getStatus() {
        return data.status;
    }

    public void setStatus(int status) {
        data.status = status;
    }

    public void setNew(boolean isNew) {
        data.isNew = isNew;
    }

    public BigDecimal getAmount() {
        // Null or empty text gives null. Any other text must be a decimal number, or BigDecimal
        // throws NumberFormatException.
        return TextUtil.isEmpty(data.amount) ? null : new BigDecimal(data.amount);
    }

    public void setAmount(BigDecimal amount) {
        // toPlainString avoids exponent form, so 1E+2 is stored as "100".
        data.amount = amount == null ? null : amount.toPlainString();
    }

    public boolean isDirect() {
        return data.direct;
    }

    public boolean isRegistered() {
        return data.registered;
    }

    public void setLocal(boolean local) {
        data.local = local;
    }

    public void setTaxId(int taxId) {
        data.taxId = taxId;
    }

    public void setParkingTime(int parkingTime) {
        data.parkingTime = parkingTime;
    }

    public boolean hasRate() {
        // Calling this parses the rate if it has not been parsed yet.
        return getRate() != null;
    }

    public Rate getRate() {
        // A failed parse leaves rate null, so the next call tries again and logs again.
        if (rate == null && data.rate != null) {
            try {
                rate = new Rate(new JSONObject(data.rate));
            } catch (JSONException | NumberFormatException e) {
                Logger.debug(TAG, "Тариф заказа " + data.id + " не прочитан: " + e.getMessage());
            }
        }
        return rate;
    }

    /** The order keeps a copy: the price the order is charged must not reach the rate it was given. */
    public void setRate(Rate rate) {
        // Both the cached copy and the stored text come from rate.toJson(), so later changes to
        // the passed Rate do not reach this order.
        this.rate = rate == null ? null : new Rate(rate.toJson());
        data.rate = rate == null ? null : rate.toJson().toString();
    }

    public boolean isKeepActive() {
        return data.keepActive;
    }

    public void setConfirmedAt(Date confirmedAt) {
        // Stored as epoch milliseconds; null stores 0.
        data.confirmedAt = confirmedAt == null ? 0 : confirmedAt.getTime();
    }

    public void setDelay(int delay) {
        data.delay = delay;
    }

    public void setOffline(boolean offline) {
        data.offline = offline;
    }

    public void setStarted(boolean started) {
        data.started = started;
    }

    public void setPaused(boolean paused) {
        data.paused = paused;
    }

    public void setDriverId(Integer driverId) {
        data.driverId = driverId;
    }

    public void setCreated(Date created) {
        data.created = created == null ? 0 : created.getTime();
    }

    public List<OrderExtra> getExtras() {
        // Parsed once; after that the same list is returned. Adding to it or removing from it
        // changes what writeToParcel and OrderDao.update store.
        if (extras == null) {
            extras = new ArrayList<>();
            if (data.extras != null) {
                try {
                    JSONArray _json = new JSONArray(data.extras);
                    for (int i = 0; i < _json.length(); i++) {
                        extras.add(new OrderExtra(_json.getJSONObject(i)));
                    }
                } catch (JSONException | NumberFormatException e) {
                    Logger.debug(TAG, "Услуги заказа " + data.id + " не прочитаны: " + e.getMessage());
                }
            }
        }
        return extras;
    }

    public void setExtras(List<OrderExtra> extras) {
        // The given list is kept as is, not copied, and is serialised now. null clears both forms,
        // and a later getExtras then returns a new empty list.
        this.extras = extras;
        data.extras = extras == null ? null : extrasJson();
    }

    /**
     * Reads the extras field, so it is only called when that field is non-null.
     */
    private String extrasJson() {
        JSONArray _json = new JSONArray();
        for (OrderExtra _extra : extras) {
            _json.put(_extra.toJson());
        }
        return _json.toString();
    }

    public boolean isAssigned() {
        return data.assigned;
    }

    public Place getFrom() {
        // Parsed once and cached. Places have no setter here, so the stored text stays what the
        // parcel carries.
        if (from == null && data.from != null) {
            from = place(data.from);
        }
        return from;
    }

    public Place getTo() {
        if (to == null && data.to != null) {
            to = place(data.to);
        }
        return to;
    }

    private Place place(String json) {
        try {
            // Returns null on bad JSON; the field then stays null, so every later getter call
            // tries to parse again.
            return new Place(new JSONObject(json));
        } catch (JSONException e) {
            Logger.debug(TAG, "Адрес заказа " + data.id + " не прочитан: " + e.getMessage());
            return null;
        }
    }

    public String getNote() {
        return data.note;
    }

    public void setReserved(boolean reserved) {
        data.reserved = reserved;
    }

    public boolean isSynced() {
        return data.synced;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nullable Integers go through writeInteger. The order of writes must match
        // createFromParcel read for read.
        writeInteger(dest, data.id);
        writeInteger(dest, data.originalId);
        dest.writeInt(data.status);
        dest.writeBoolean(data.isNew);
        dest.writeString(data.amount);
        dest.writeBoolean(data.direct);
        dest.writeBoolean(data.registered);
        dest.writeBoolean(data.local);
        dest.writeBoolean(data.keepActive);
        dest.writeBoolean(data.offline);
        dest.writeBoolean(data.started);
        dest.writeBoolean(data.paused);
        dest.writeBoolean(data.assigned);
        dest.writeBoolean(data.reserved);
        dest.writeBoolean(data.synced);
        dest.writeInt(data.taxId);
        dest.writeInt(data.parkingTime);
        dest.writeInt(data.delay);
        dest.writeLong(data.confirmedAt);
        dest.writeLong(data.created);
        writeInteger(dest, data.driverId);
        // Cached objects are preferred so edits made through getRate or getExtras survive; the
        // places are written from their stored text.
        dest.writeString(rate == null ? data.rate : rate.toJson().toString());
        dest.writeString(extras == null ? data.extras : extrasJson());
        dest.writeString(data.from);
        dest.writeString(data.to);
        dest.writeString(data.note);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Order> CREATOR = new Creator<>() {
        @Override
        public Order createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel writes. The new Order has nothing cached
            // and parses its JSON text again on first use.
            OrderEntity _data = new OrderEntity();
            _data.id = readInteger(in);
            _data.originalId = readInteger(in);
            _data.status = in.readInt();
            _data.isNew = in.readBoolean();
            _data.amount = in.readString();
            _data.direct = in.readBoolean();
            _data.registered = in.readBoolean();
            _data.local = in.readBoolean();
            _data.keepActive = in.readBoolean();
            _data.offline = in.readBoolean();
            _data.started = in.readBoolean();
            _data.paused = in.readBoolean();
            _data.assigned = in.readBoolean();
            _data.reserved = in.readBoolean();
            _data.synced = in.readBoolean();
            _data.taxId = in.readInt();
            _data.parkingTime = in.readInt();
            _data.delay = in.readInt();
            _data.confirmedAt = in.readLong();
            _data.created = in.readLong();
            _data.driverId = readInteger(in);
            _data.rate = in.readString();
            _data.extras = in.readString();
            _data.from = in.readString();
            _data.to = in.readString();
            _data.note = in.readString();
            return new Order(_data);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    private static void writeInteger(Parcel dest, Integer value) {
        // A presence flag comes first: null writes only false, while 5 writes true and then 5.
        dest.writeBoolean(value != null);
        if (value != null) {
            dest.writeInt(value);
        }
    }

    private static Integer readInteger(Parcel in) {
        return in.readBoolean() ? in.readInt() : null;
    }
}
