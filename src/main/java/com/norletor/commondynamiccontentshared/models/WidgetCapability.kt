/*
 * Only the name goes into the parcel, and CREATOR reads it back in the same order. Data class
 * equality by name is what containsAll relies on when host capabilities are checked.
 */
package com.norletor.commondynamiccontentshared.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A capability that a widget needs from its host, such as "ink". Parcelable, as lists of them
 * cross to the dynamic content service.
 */
data class WidgetCapability(val name: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WidgetCapability> {
            // The !! throws if the parcel held a null string, so every capability needs a name.
            override fun createFromParcel(source: Parcel) = WidgetCapability(source.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<WidgetCapability>(size)
        }
    }
}
