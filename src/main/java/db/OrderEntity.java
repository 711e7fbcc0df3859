/*
 * Mutable row of the orders table. The boxed Integer fields carry SQL NULL as null, and the JSON
 * fields keep raw text that Order parses on demand.
 */
package db;

public class OrderEntity {
    public Integer id;
    public Integer originalId;
    public int status;
    public boolean isNew;
    public String amount;
    public boolean direct, registered, local, keepActive, offline, started, paused, assigned, reserved, synced;
    public int taxId, parkingTime, delay;
    public long confirmedAt, created;
    public Integer driverId;
    public String rate;     // JSON object
    public String extras;   // JSON array
    public String from;     // JSON object {street, house}
    public String to;       // JSON object {street, house}
    public String note;

    public Integer getId() {
        return id;
    }
}
