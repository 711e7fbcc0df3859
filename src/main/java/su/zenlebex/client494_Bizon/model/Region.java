/*
 * A region with its counts of cars and orders and whether it is selected, written to and read back
 * from a Parcel field by field.
 */
package su.zenlebex.client494_Bizon.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Region implements Parcelable {
    public int id;
    public String name;
    public int carCount;
    public int orderCount;
    public boolean selected;

    public Region() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel is read back by position, so the order of writes here must match the reads in
        // createFromParcel; a new field goes in at the same place in both.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(carCount);
        dest.writeInt(orderCount);
        dest.writeBoolean(selected);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<Region> CREATOR = new Creator<>() {
        @Override
        public Region createFromParcel(Parcel in) {
            Region _region = new Region();
            _region.id = in.readInt();
            _region.name = in.readString();
            _region.carCount = in.readInt();
            _region.orderCount = in.readInt();
            _region.selected = in.readBoolean();
            return _region;
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
