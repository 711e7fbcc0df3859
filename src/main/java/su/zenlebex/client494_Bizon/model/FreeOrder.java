/*
 * Flat summary of an Order that can travel in a Parcel, with its two places reduced to display
 * text and its id made a plain int.
 */
package su.zenlebex.client494_Bizon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Joiner;

public class FreeOrder implements Parcelable {
    public int id;
    public String from;
    public String to;
    public String amount;
    public String note;

    public FreeOrder(Order order) {
        // A null order id becomes 0.
        id = order.getId() == null ? 0 : order.getId();
        from = address(order.getFrom());
        to = address(order.getTo());
        // The raw amount text is taken as stored, without parsing it as a number.
        amount = order.data.amount;
        note = order.getNote();
    }

    private FreeOrder(Parcel in) {
        id = in.readInt();
        from = in.readString();
        to = in.readString();
        amount = in.readString();
        note = in.readString();
    }

    private static String address(Place place) {
        // Joins street and house with ", " and skips nulls. Street "Oak" with house "5" gives
        // "Oak, 5"; with a null house it gives "Oak"; with both null it gives "".
        return place == null ? null : Joiner.on(", ").skipNulls().join(place.getStreet(), place.getHouse());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in exactly the order the Parcel constructor reads them.
        dest.writeInt(id);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(amount);
        dest.writeString(note);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FreeOrder> CREATOR = new Creator<>() {
        @Override
        public FreeOrder createFromParcel(Parcel in) {
            return new FreeOrder(in);
        }

        @Override
        public FreeOrder[] newArray(int size) {
            return new FreeOrder[size];
        }
    };
}
