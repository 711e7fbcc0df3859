/*
 * Pairs an order with its id, fixed at construction, or 0 when the order has none.
 */
package su.zenlebex.client494_Bizon.model;

public class PendingOrder {
    public final int id;
    public final Order order;

    public PendingOrder(Order order) {
        this.id = order.getId() == null ? 0 : order.getId();
        this.order = order;
    }
}
