/*
 * Pairs a tool type with a preferred color index as one value that can be sent through an Android
 * Parcel. Equality and hashing use only these two fields, so equal IDs act as the same key in hash
 * maps. The Parcel constructor must read the two ints in the same order that writeToParcel writes
 * them.
 */
package com.norletor.boardtoolid;

import android.os.Parcel;
import android.os.Parcelable;

public class ToolID implements Parcelable {
    ToolType toolType;

    public ToolType getToolType() {
        return toolType;
    }

    PreferredToolColorIndex preferredToolColorIndex;

    public ToolID(ToolType toolType, PreferredToolColorIndex preferredToolColorIndex) {
        this.toolType = toolType;
        this.preferredToolColorIndex = preferredToolColorIndex;
    }

    @Override
    public String toString() {
        return String.format("ToolID{toolType=%s, preferredToolColorIndex=%s}", toolType.toString(),
                preferredToolColorIndex.toString());
    }

    @Override
    public int hashCode() {
        // 217 equals 7*31, so the type value is added without a 31 multiplier; for example, type
        // value 2 and color value 5 give (217+2)*31+5 = 6794.
        int result = 217;
        result = result + toolType.getValue();
        result = 31 * result + preferredToolColorIndex.getValue();
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // This requires an exact class match, so an instance of any subclass never equals a
        // ToolID.
        if (object == null || ToolID.class != object.getClass()) {
            return false;
        }
        ToolID other = (ToolID) object;
        return (this.toolType == other.toolType)
                && (this.preferredToolColorIndex == other.preferredToolColorIndex);
    }

    protected ToolID(Parcel in) {
        // Reads the type first and then the color index, which matches the write order in
        // writeToParcel.
        toolType = ToolType.parseInt(in.readInt());
        preferredToolColorIndex = PreferredToolColorIndex.parseInt(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(toolType.getValue());
        dest.writeInt(preferredToolColorIndex.getValue());
    }

    public static final Creator<ToolID> CREATOR = new Creator<ToolID>() {
        @Override
        public ToolID createFromParcel(Parcel in) {
            return new ToolID(in);
        }

        @Override
        public ToolID[] newArray(int size) {
            return new ToolID[size];
        }
    };
}
