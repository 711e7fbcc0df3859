package db;

public class ExtraEntity {
    public int id;
    public String name;
    public String price;
    public Integer rateId;
    public boolean isDefault;
    /** Comma-separated driver ids; empty means every driver. */
    public String drivers;
}
