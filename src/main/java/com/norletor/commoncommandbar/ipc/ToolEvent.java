/*
 * Carries one tool's ID and its pen settings together through a Parcel. The only constructor
 * rebuilds both fields from a Parcel, so instances come from unparceling. Each nested object is
 * read with its own class's loader, in the order writeToParcel writes them: the tool ID first,
 * then the pen properties.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.ToolID;

public class ToolEvent implements Parcelable {

    private ToolID toolID;
    private PenProperties penProperties;

    public ToolEvent(Parcel in) {
        // A field that was written as null is read back as null.
        toolID = in.readParcelable(ToolID.class.getClassLoader());
        penProperties = in.readParcelable(PenProperties.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(toolID, 0);
        dest.writeParcelable(penProperties, 0);
    }

    public ToolID getToolID() {
        return toolID;
    }

    public PenProperties getPenProperties() {
        return penProperties;
    }

    @Override
    public String toString() {
        return "ToolEvent{" +
                "toolID=" + toolID +
                ", penProperties=" + penProperties +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Bundle uses this when it rebuilds the ToolEvent entries of a parcelable array.
     */
    public static final Creator CREATOR = new Creator() {
        public ToolEvent createFromParcel(Parcel in) {
            return new ToolEvent(in);
        }

        public ToolEvent[] newArray(int size) {
            return new ToolEvent[size];
        }
    };
}
