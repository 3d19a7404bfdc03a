/*
 * Parcelable copy of a settings interest's id and name, so it can travel in a Bundle or Intent.
 * writeToParcel writes id then name, and the Parcel constructor reads them back in that order.
 */
package com.amazon.edu.dialog.profiles.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;

public class InterestModel implements Parcelable
{
    private String id;
    private String name;

    /**
     * Copies only id and name from the server object, which must not be null.
     */
    public InterestModel(AMZNSettingsResponse.AMZNInterest interest)
    {
        this.id = interest.id;
        this.name = interest.name;
    }

    protected InterestModel(Parcel in)
    {
        // Reads must follow writeToParcel's order, id then name; changing one side alone swaps the
        // two strings.
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Creator<InterestModel> CREATOR = new Creator<InterestModel>()
    {
        @Override
        public InterestModel createFromParcel(Parcel in)
        {
            return new InterestModel(in);
        }

        @Override
        public InterestModel[] newArray(int size)
        {
            return new InterestModel[size];
        }
    };

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.name);
    }
}
