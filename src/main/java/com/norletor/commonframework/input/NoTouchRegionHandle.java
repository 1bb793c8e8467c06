/*
 * A parcelable wrapper around a single string handle, written to and read from a Parcel as one
 * string and compared by that string.
 */
package com.norletor.commonframework.input;

import android.os.Parcel;
import android.os.Parcelable;

public final class NoTouchRegionHandle implements Parcelable {
	private final String handle;

	/**
	 * handle must not be null, because equals and hashCode call methods on it.
	 */
	public NoTouchRegionHandle(String handle) {
		this.handle = handle;
	}

	public String getHandle() {
		return handle;
	}

	protected NoTouchRegionHandle(Parcel in) {
		handle = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(handle);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<NoTouchRegionHandle> CREATOR = new Creator<NoTouchRegionHandle>() {
		@Override
		public NoTouchRegionHandle createFromParcel(Parcel in) {
			return new NoTouchRegionHandle(in);
		}

		@Override
		public NoTouchRegionHandle[] newArray(int size) {
			return new NoTouchRegionHandle[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		NoTouchRegionHandle that = (NoTouchRegionHandle) o;

		// Two wrappers are equal when their handle strings are equal, so a copy read back from a
		// Parcel matches the one written.
		return handle.equals(that.handle);

	}

	@Override
	public int hashCode() {
		return handle.hashCode();
	}

	@Override
	public String toString() {
		return "NoTouchRegionHandle{" +
				"handle=" + handle +
				'}';
	}
}
