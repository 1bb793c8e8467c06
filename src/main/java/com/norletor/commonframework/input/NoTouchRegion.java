/*
 * A parcelable pairing an Android Region, which may be null, with an int of flag bits, so the pair
 * can cross process boundaries. Equality and hashing cover both parts.
 */
package com.norletor.commonframework.input;

import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class NoTouchRegion implements Parcelable {
	/**
	 * Shared instance with no region; flags stay mutable, so setFlags on it affects every holder
	 * of EMPTY.
	 */
	public static final NoTouchRegion EMPTY = new NoTouchRegion((Region) null);
	public static final int FLAG_DRAG_OVERHEAD = 0x01;

	private final Region region;
	private int flags;

	public NoTouchRegion(Region region) {
		this.region = region;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public Region getRegion() {
		return region;
	}

	public int getFlags() {
		return flags;
	}

	protected NoTouchRegion(Parcel in) {
		// Reads in the same order writeToParcel writes: region first, then flags.
		region = in.readParcelable(Region.class.getClassLoader());
		flags = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(region, flags);
		// this.flags is needed because the parameter of the same name carries parcel write flags,
		// which are only passed on to the region.
		dest.writeInt(this.flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<NoTouchRegion> CREATOR = new Creator<NoTouchRegion>() {
		@Override
		public NoTouchRegion createFromParcel(Parcel in) {
			return new NoTouchRegion(in);
		}

		@Override
		public NoTouchRegion[] newArray(int size) {
			return new NoTouchRegion[size];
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

		NoTouchRegion that = (NoTouchRegion) o;

		return Objects.equals(region, that.region) && flags == that.flags;

	}

	@Override
	public int hashCode() {
		int result = region != null ? region.hashCode() : 0;
		// A sum of the two parts, which keeps equal objects at equal hashes.
		result += flags;
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("NoTouchRegion{");
		sb.append("region=").append(region);
		sb.append(" flags=").append(flags);
		sb.append('}');
		return sb.toString();
	}
}
