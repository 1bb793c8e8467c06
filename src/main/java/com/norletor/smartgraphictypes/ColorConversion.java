package com.norletor.smartgraphictypes;

import android.graphics.Color;

public class ColorConversion {

	/**
	 * Overload with a separate opacity argument; like the other overload, every call returns a new
	 * ColorF.
	 */
	public static ColorF parseColorToFloats(int colorValue, int opacity) {
		ColorF color = new ColorF();

		//Note that Color.red() etc. work even though colorValue is 0xAARRGGBB
		Color.red(colorValue);
		Color.green(colorValue);
		Color.blue(colorValue);
		// opacity is not used

		return color;
	}

	public static ColorF parseColorToFloats(int colorValue) {
		ColorF color = new ColorF();

		//Note that Color.red() etc. work even though colorValue is 0xAARRGGBB
		Color.red(colorValue);
		Color.green(colorValue);
		Color.blue(colorValue);
		Color.alpha(colorValue);

		return color;
	}
}
