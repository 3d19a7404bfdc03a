/*
 * Carries a profile's avatar path and display name across Android component boundaries as a
 * Parcelable. writeToParcel writes the avatar path, then the name, and the Parcel constructor
 * reached through CREATOR reads them back in that same order, so the two must stay in step.
 */
package com.amazon.edu.dialog.profiles.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileAvatarUrlAndName implements Parcelable
{
    /**
     * A single shared placeholder entry whose avatar path is null, so callers of getAvatarPath
     * must handle null.
     */
    public static final ProfileAvatarUrlAndName ADD_PROFILE = new ProfileAvatarUrlAndName(null, "Add Profile");

    private String avatarPath;
    private String name;

    public ProfileAvatarUrlAndName(String avatarPath, String name)
    {
        this.avatarPath = avatarPath;
        this.name = name;
    }

    protected ProfileAvatarUrlAndName(Parcel in)
    {
        this.avatarPath = in.readString();
        this.name = in.readString();
    }

    public static final Creator<ProfileAvatarUrlAndName> CREATOR = new Creator<ProfileAvatarUrlAndName>()
    {
        @Override
        public ProfileAvatarUrlAndName createFromParcel(Parcel in)
        {
            return new ProfileAvatarUrlAndName(in);
        }

        @Override
        public ProfileAvatarUrlAndName[] newArray(int size)
        {
            return new ProfileAvatarUrlAndName[size];
        }
    };

    public String getAvatarPath()
    {
        return avatarPath;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int describeContents()
    {
        // Zero, since the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.avatarPath);
        dest.writeString(this.name);
    }
}
