package uk.co.elririx.cpcompliance;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents pairs of data.
 */
public class DataPairs implements Parcelable {
    /**
     * The two fields are marshalled as an int followed by a string; the Parcel constructor and
     * writeToParcel depend on that layout.
     */
    private int first; // First
    private String second; // Second

    /**
     * Constructor for DataPairs.
     *
     * @param first  The first element of the pair.
     * @param second The second element of the pair.
     */
    public DataPairs(int first, String second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Constructor for DataPairs from Parcel.
     *
     * @param in The Parcel from which to read the data.
     */
    protected DataPairs(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them (int, then string).
        // Reordering one side without the other mixes up the values.
        first = in.readInt();
        second = in.readString();
    }

    /**
     * Getter method for the first element of the pair.
     *
     * @return The first element of the pair.
     */
    public int getFirst() {
        return first;
    }

    /**
     * Getter method for the second element of the pair.
     *
     * @return The second element of the pair.
     */
    public String getSecond() {
        return second;
    }

    /**
     * This method writes the DataPairs object to a Parcel.
     *
     * @param dest  The Parcel to write the data to.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(first);
        dest.writeString(second);
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable's marshaled representation.
     *
     * @return A bitmask indicating the set of special object types marshaled by the Parcelable.
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Creator is a static field that generates instances of the DataPairs from a Parcel.
     */
    public static final Creator<DataPairs> CREATOR = new Creator<DataPairs>() {
        @Override
        public DataPairs createFromParcel(Parcel in) {
            // Parcel readers find this class through CREATOR, so the field must stay public,
            // static and named exactly CREATOR.
            return new DataPairs(in);
        }

        @Override
        public DataPairs[] newArray(int size) {
            return new DataPairs[size];
        }
    };
}
