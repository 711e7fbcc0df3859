/*
 * Immutable name with car and order counts, like Region but without its id, selection flag or
 * Parcel support.
 */
package su.zenlebex.client494_Bizon.service;

public class RegionInfo {
    private final String name;
    private final int carCount;
    private final int orderCount;

    public RegionInfo(String name, int carCount, int orderCount) {
        this.name = name;
        this.carCount = carCount;
        this.orderCount = orderCount;
    }

    public String getName() {
        return name;
    }

    public int getCarCount() {
        return carCount;
    }

    public int getOrderCount() {
        return orderCount;
    }
}
