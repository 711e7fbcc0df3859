package su.zenlebex.client494_Bizon.service;

import java.util.Locale;

import su.zenlebex.client494_Bizon.model.Order;

/**
 * An order offered while another one is under way, to be taken when that one ends.
 */
public class FollowUpOrder {
    private final SkatService service;
    private Order order;

    FollowUpOrder(SkatService service) {
        this.service = service;
    }

    void offer(Order order) {
        this.order = order;
    }

    public boolean isActive() {
        return order != null;
    }

    public Order getOrder() {
        return order;
    }

    /** Takes the order on, to be there in the given minutes; it waits in the queue for the current ride to end. */
    public void attach(int minutes) {
        if (order == null) return;
        order.setNew(false);
        order.setStatus(2);
        order.setDelay(minutes);
        service.database.orders.update(order);
        service.send(String.format(Locale.ENGLISH, "$CFRM;%s;%d", order.getId(), minutes));
    }

    public void reject() {
        if (order == null) return;
        service.send(String.format(Locale.ENGLISH, "$RJCT;%s;MANUAL", order.getId()));
        service.database.orders.delete(order.getId());
        order = null;
    }
}
