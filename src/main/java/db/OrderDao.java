/*
 * Persists OrderEntity rows and lists them by status range, wrapping them in Order where callers
 * need the model. Writes come in through save, or through update, which first pushes an Order's
 * parsed rate and extras back into its entity. The list queries split orders by the OrderStatus
 * numbers and sort by rowid, so results keep arrival order.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import orders.OrderStatus;
import su.zenlebex.client494_Bizon.model.Order;

/** Lists follow arrival (rowid), so save updates an order's row in place rather than replacing it. */
public class OrderDao {
    private final Database database;

    OrderDao(Database database) {
        this.database = database;
    }

    /**
     * The update and the possible insert run in one transaction, so they commit or roll back
     * together.
     */
    public void save(OrderEntity order) {
        ContentValues _values = new ContentValues();
        _values.put("id", order.id);
        _values.put("originalId", order.originalId);
        _values.put("status", order.status);
        _values.put("isNew", order.isNew);
        _values.put("amount", order.amount);
        _values.put("direct", order.direct);
        _values.put("registered", order.registered);
        _values.put("local", order.local);
        _values.put("keepActive", order.keepActive);
        _values.put("offline", order.offline);
        _values.put("started", order.started);
        _values.put("paused", order.paused);
        _values.put("assigned", order.assigned);
        _values.put("reserved", order.reserved);
        _values.put("synced", order.synced);
        _values.put("taxId", order.taxId);
        _values.put("parkingTime", order.parkingTime);
        _values.put("delay", order.delay);
        _values.put("confirmedAt", order.confirmedAt);
        _values.put("created", order.created);
        _values.put("driverId", order.driverId);
        _values.put("rate", order.rate);
        _values.put("extras", order.extras);
        _values.put("fromPlace", order.from);
        _values.put("toPlace", order.to);
        _values.put("note", order.note);
        SQLiteDatabase _db = database.getWritableDatabase();
        _db.beginTransaction();
        try {
            // update returns the number of changed rows. 0 means no row has this id yet, so the
            // order is inserted as a new row at the end of the rowid order.
            if (_db.update("orders", _values, "id = ?", new String[]{String.valueOf(order.id)}) == 0) {
                _db.insertOrThrow("orders", null, _values);
            }
            _db.setTransactionSuccessful();
        } finally {
            _db.endTransaction();
        }
    }

    public void update(Order order) {
        // the binder updates the active order after it may have been cleared
        if (order == null) return;
        // the setters store the objects' current state in order.data
        order.setRate(order.getRate());
        // For an order whose extras were never parsed, getExtras turns null text into an empty
        // list, so after update data.extras holds "[]" rather than null.
        order.setExtras(order.getExtras());
        save(order.data);
    }

    public void delete(int id) {
        database.getWritableDatabase().delete("orders", "id = ?", new String[]{String.valueOf(id)});
    }

    public OrderEntity find(int id) {
        return database.first(OrderDao::read, "SELECT * FROM orders WHERE id = ?", id);
    }

    /**
     * Each call builds a fresh Order whose JSON parts are not parsed yet; returns null when the id
     * is unknown.
     */
    public Order getOrder(int id) {
        OrderEntity _order = find(id);
        return _order == null ? null : new Order(_order);
    }

    /**
     * Pending means status below CONFIRMED (2), for example 0 or 1.
     */
    public List<OrderEntity> getPending() {
        return database.query(OrderDao::read, "SELECT * FROM orders WHERE status < ? ORDER BY rowid",
                OrderStatus.CONFIRMED);
    }

    /** The driver's orders under way; free orders offered for reservation are not the driver's yet. */
    public List<OrderEntity> getActive() {
        // Covers status 2 to 99 except 50. For example, 2 and 49 are active, while 50 and 100 are
        // not.
        return database.query(OrderDao::read, "SELECT * FROM orders WHERE status >= ? AND status < ? AND status <> ? ORDER BY rowid",
                OrderStatus.CONFIRMED, OrderStatus.COMPLETED, OrderStatus.FREE_RESERVED);
    }

    /**
     * Matches every status that OrderStatus.isFinal treats as final.
     */
    public List<OrderEntity> getCompleted() {
        return database.query(OrderDao::read, "SELECT * FROM orders WHERE status >= ? ORDER BY rowid",
                OrderStatus.COMPLETED);
    }

    /**
     * Picks the oldest row by rowid with status below FREE_RESERVED (50), which takes in both
     * pending and active orders. Returns null when there is none.
     */
    public Order next() {
        OrderEntity _order = database.first(OrderDao::read, "SELECT * FROM orders WHERE status < ? ORDER BY rowid",
                OrderStatus.FREE_RESERVED);
        return _order == null ? null : new Order(_order);
    }

    public void clear() {
        database.getWritableDatabase().delete("orders", null, null);
    }

    private static OrderEntity read(Cursor cursor) {
        OrderEntity _order = new OrderEntity();
        // id, originalId and driverId use getInteger so NULL columns stay null; the other int
        // columns read through getInt.
        _order.id = Database.getInteger(cursor, "id");
        _order.originalId = Database.getInteger(cursor, "originalId");
        _order.status = Database.getInt(cursor, "status");
        _order.isNew = Database.getBoolean(cursor, "isNew");
        _order.amount = Database.getString(cursor, "amount");
        _order.direct = Database.getBoolean(cursor, "direct");
        _order.registered = Database.getBoolean(cursor, "registered");
        _order.local = Database.getBoolean(cursor, "local");
        _order.keepActive = Database.getBoolean(cursor, "keepActive");
        _order.offline = Database.getBoolean(cursor, "offline");
        _order.started = Database.getBoolean(cursor, "started");
        _order.paused = Database.getBoolean(cursor, "paused");
        _order.assigned = Database.getBoolean(cursor, "assigned");
        _order.reserved = Database.getBoolean(cursor, "reserved");
        _order.synced = Database.getBoolean(cursor, "synced");
        _order.taxId = Database.getInt(cursor, "taxId");
        _order.parkingTime = Database.getInt(cursor, "parkingTime");
        _order.delay = Database.getInt(cursor, "delay");
        _order.confirmedAt = Database.getLong(cursor, "confirmedAt");
        _order.created = Database.getLong(cursor, "created");
        _order.driverId = Database.getInteger(cursor, "driverId");
        _order.rate = Database.getString(cursor, "rate");
        _order.extras = Database.getString(cursor, "extras");
        _order.from = Database.getString(cursor, "fromPlace");
        _order.to = Database.getString(cursor, "toPlace");
        _order.note = Database.getString(cursor, "note");
        return _order;
    }
}
