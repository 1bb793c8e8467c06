/*
 * Holds one pen's settings (type, behaviour, ARGB color, stroke thickness and highlighter variant)
 * and carries them through Android parcels. writeToParcel writes type, color, thickness,
 * highlighter value and behaviour in that order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order. equals and hashCode both use these five fields.
 */
package com.norletor.whiteboard.tools;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.norletor.cwbdocumentapi.HighlighterType;
import com.norletor.smartgraphictypes.ColorConversion;

public class PenProperties implements Parcelable {
	/** The alpha value for the default highlighter color */
	public static int DEFAULT_HIGHLIGHTER_OPACITY = 128;

	/**
	 * Both stay 0 unless read from a parcel.
	 */
	private int _penType, _penBehaviour;
	private int _color = Color.BLACK;
	private float _thickness = 6f;

	/** Variant color noting when a pen is highlighter ({@link HighlighterType#None} indicates full opacity, otherwise 50% transparency) */
	HighlighterType _highlighterType = HighlighterType.None;

	public PenProperties() {
		ColorConversion.parseColorToFloats(_color);
	}

	protected PenProperties(Parcel in) {
		_penType = in.readInt();
		_color = in.readInt();

		_thickness = in.readFloat();

		// Reads the int that writeToParcel stores through getValue().
		_highlighterType = HighlighterType.parseInt(in.readInt());

		if (_highlighterType == HighlighterType.None) {
			ColorConversion.parseColorToFloats(_color);
		} else {
			ColorConversion.parseColorToFloats(_highlighterType.getOpaqueColor(), DEFAULT_HIGHLIGHTER_OPACITY);
		}

		//Only read pen behaviour if the parcel contains it, to allow backward compatibility
		if (in.dataAvail() > 0) {
			_penBehaviour = in.readInt();
		} else {
			// A parcel with no trailing int gives behaviour 0, the same as the no-argument
			// constructor.
			_penBehaviour = 0;
		}
	}

	@Override
	public String toString() {
		// %#x prints the color in hex with a 0x prefix; black gives 0xff000000.
		return String.format("PenProperties{penType=%d, penBehaviour=%d, color=|%#x|, thickness=%f, highlighterType=%s", _penType, _penBehaviour, _color, _thickness, _highlighterType.toString());
	}

	@Override
	public int hashCode() {
		// Mixes the same fields that equals compares, so equal objects get equal hashes.
		int result = 7;
		result = 31 * result + _penType;
		result = 31 * result + _penBehaviour;
		result = 31 * result + _color;
		result = 31 * result + Float.valueOf(_thickness).hashCode();
		result = 31 * result + _highlighterType.hashCode();

		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Needs an exact class match, so a subclass instance never equals a PenProperties.
		if (o == null || PenProperties.class != o.getClass()) return false;

		PenProperties penProperties = (PenProperties) o;

		if (_penType != penProperties._penType) return false;
		if (_penBehaviour != penProperties._penBehaviour) return false;
		if (_color != penProperties._color) return false;
		if (_thickness != penProperties._thickness) return false;
		if (_highlighterType != penProperties._highlighterType) return false;

		return true;
	}


	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_penType);
		dest.writeInt(_color); //write full ARGB color int
		dest.writeFloat(_thickness);
		dest.writeInt(_highlighterType.getValue());
		// Written last so the constructor can treat it as optional.
		dest.writeInt(_penBehaviour);
	}

	/**
	 * Android needs this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Creator<PenProperties> CREATOR = new Creator<PenProperties>() {
		@Override
		public PenProperties createFromParcel(Parcel in) {
			return new PenProperties(in);
		}

		@Override
		public PenProperties[] newArray(int size) {
			return new PenProperties[size];
		}
	};

}
