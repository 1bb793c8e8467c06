/*
 * Carries a pen's type, behaviour, ARGB colour, thickness and highlighter type, and passes them
 * between processes through Android's Parcelable mechanism. A float colour is derived from these
 * settings at construction and kept alongside them. The parcel constructor and writeToParcel must
 * read and write fields in the same order, and equals and hashCode use the same five fields so
 * equal pens hash alike.
 */
package com.norletor.bindings.whiteboard.tools;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.norletor.cwbdocumentapi.HighlighterType;
import com.norletor.smartgraphictypes.ColorConversion;
import com.norletor.smartgraphictypes.ColorF;

public class PenProperties implements Parcelable
{
    private int _penType;
    private int _penBehaviour;
    private int _color = Color.BLACK;
    private float _thickness = 6.0f;
    HighlighterType _highlighterType = HighlighterType.None;
    /**
     * Derived from _color or the highlighter colour; it is never parcelled and is left out of
     * equals and hashCode.
     */
    private ColorF _cf;

    public static int DEFAULT_HIGHLIGHTER_OPACITY = 128; // 50%

    public PenProperties() {
        _cf = ColorConversion.parseColorToFloats(_color);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; a mismatch would shift every
     * later value.
     */
    protected PenProperties(Parcel in) {
        _penType = in.readInt();
        _color = in.readInt();
        _thickness = in.readFloat();
        _highlighterType = HighlighterType.parseInt(in.readInt());
        // For a highlighter, _cf ignores the parcelled colour and uses the type's opaque colour at
        // DEFAULT_HIGHLIGHTER_OPACITY instead.
        if (_highlighterType == HighlighterType.None)
            _cf = ColorConversion.parseColorToFloats(_color);
        else
            _cf = ColorConversion.parseColorToFloats(_highlighterType.getOpaqueColor(), DEFAULT_HIGHLIGHTER_OPACITY);

        // older parcels carry no pen behaviour
        if (in.dataAvail() > 0) {
            _penBehaviour = in.readInt();
        } else {
            _penBehaviour = 0;
        }
    }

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

    @Override
    public String toString() {
        return String.format("PenProperties{" +
                        "penType=%d, penBehaviour=%d, color=|%#x|, thickness=%f, highlighterType=%s",
                _penType, _penBehaviour, _color, _thickness, _highlighterType.toString());
    }

    @Override
    public int hashCode() {
        // Starts at 7 and folds in each field with a multiplier of 31, covering the same fields
        // that equals compares.
        int ret = 7;

        ret = ret*31 + _penType;
        ret = ret*31 + _penBehaviour;
        ret = ret*31 + _color;
        ret = ret*31 + Float.valueOf(_thickness).hashCode();
        ret = ret*31 + _highlighterType.hashCode();

        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj==null || getClass() != obj.getClass())
            return false;
        final PenProperties thatPen = (PenProperties) obj;
        if (_penType != thatPen._penType)
            return false;
        if (_penBehaviour != thatPen._penBehaviour)
            return false;
        if (_color != thatPen._color)
            return false;
        if (_thickness != thatPen._thickness)
            return false;
        if (_highlighterType != thatPen._highlighterType)
            return false;

        return true;
    }

    /**
     * Pen behaviour is written last, so a parcel that ends after the highlighter value still
     * reads, with behaviour falling back to 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_penType);
        dest.writeInt(_color);
        dest.writeFloat(_thickness);
        dest.writeInt(_highlighterType.getValue());
        dest.writeInt(_penBehaviour);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
