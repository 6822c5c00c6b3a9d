/*
 * A Parcelable pair of a country name and calling-code text; the list adapter shows it through
 * toString, and the parcel carries the two strings.
 */
package com.bravatro.thanks.touch.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country and its international calling code, e.g. "82". Parcelable so the chosen country can
 * go back in an Intent.
 */
public class Country implements Parcelable {
    private String mName;
    private String mNo;

    public void setName(String name) {
        this.mName = name;
    }

    public String getNo() {
        return mNo;
    }

    public void setNo(String no) {
        this.mNo = no;
    }

    /**
     * The country line as shown, e.g. "Japan (+81)".
     */
    @Override
    public String toString() {
        // Plain string concatenation, so an unset name or number appears as the word null.
        return mName + " (+" + mNo + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written first, then the number; createFromParcel reads in the same order,
        // and swapping either side would exchange the two fields.
        dest.writeString(mName);
        dest.writeString(mNo);
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {

        @Override
        public Country createFromParcel(Parcel source) {
            Country country = new Country();
            country.setName(source.readString());
            country.setNo(source.readString());
            return country;
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
