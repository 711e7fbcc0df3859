/*
 * Parcelable holder of one satellite's prn, snr and used flag, with no logic of its own.
 */
package su.zenlebex.client494_Bizon.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GpsSatellite implements Parcelable {
    public int prn;
    public float snr;
    public boolean used;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads these three values in this same order, so adding a field means
        // changing both places.
        dest.writeInt(prn);
        dest.writeFloat(snr);
        dest.writeBoolean(used);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GpsSatellite> CREATOR = new Creator<>() {
        @Override
        public GpsSatellite createFromParcel(Parcel in) {
            // Built with the default constructor and filled field by field, since the class has no
            // Parcel constructor.
            GpsSatellite _satellite = new GpsSatellite();
            _satellite.prn = in.readInt();
            _satellite.snr = in.readFloat();
            _satellite.used = in.readBoolean();
            return _satellite;
        }

        @Override
        public GpsSatellite[] newArray(int size) {
            return new GpsSatellite[size];
        }
    };
}
