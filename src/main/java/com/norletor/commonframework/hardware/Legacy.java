/*
 * Holds one raw value together with a flag saying whether a hardware name matched, and converts
 * that value on demand to boolean, int, double, string or the Hardware JSON wrappers. Each static
 * factory compares the given hardware string with one fixed name to set the flag, except fallback,
 * which always matches. The converters never throw for odd input; they fall back to false, 0, NaN,
 * a default string or a NULL wrapper.
 */
package com.norletor.commonframework.hardware;

import org.json.JSONArray;
import org.json.JSONException;

public final class Legacy {
    /**
     * True only when the factory's fixed name equals the hardware string; a null hardware string
     * gives false because the literal is the receiver of equals.
     */
    private final boolean matches;
    private final Object value;

    public boolean matches() {
        return matches;
    }

    public Object value() {
        return value;
    }

    @SuppressWarnings("unused")
    public boolean boolValue() {
        if (value == null) {
            return false;
        }

        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        if (value instanceof Number) {
            double n = ((Number) value).doubleValue();
            // Zero and NaN give false; the comparison with -0.0 also rejects 0.0 because == treats
            // both zeros as equal. Any other number, including infinities, gives true.
            return -0.0 != n && !Double.isNaN(n);
        }

        if (value instanceof CharSequence) {
            String val = value.toString();
            // Only empty, "false", "0" and "no" in any case are false, so "off" or " 0" give true.
            return !val.isEmpty() && !val.equalsIgnoreCase("false") &&
                    !val.equalsIgnoreCase("0") && !val.equalsIgnoreCase("no");
        }

        return true;
    }
    public int intValue() {
        if (value == null) {
            return 0;
        }

        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).intValue();
        }

        if (value instanceof Long) {
            long l = (Long) value;
            // Longs outside int range clamp, e.g. 5000000000L gives Integer.MAX_VALUE instead of
            // wrapping.
            if (l < Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            } else if (l > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (int) l;
        }

        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }

        if (value instanceof Number) {
            // Other numbers go through double: fractions truncate toward zero (3.9 gives 3, -3.9
            // gives -3), out-of-range values clamp, and NaN fails both bounds and casts to 0.
            double n = ((Number) value).doubleValue();
            if (n < Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            } else if (n > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            } else {
                return (int) n;
            }
        }

        if (value instanceof CharSequence) {
            String val = value.toString();
            if (val.isEmpty()) {
                return 0;
            }

            try {
                // Only plain integers parse; "3.5" or "12abc" fall through to 0.
                return Integer.parseInt(val);
            } catch (NumberFormatException ignore) {}
            return 0;
        }

        return 0;
    }

    public double doubleValue() {
        if (value == null) {
            return Double.NaN;
        }

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        if (value instanceof CharSequence) {
            String val = value.toString();
            if (val.isEmpty()) {
                return Double.NaN;
            }

            try {
                return Double.parseDouble(val);
            } catch (NumberFormatException ignore) {}
            return Double.NaN;
        }

        // Booleans are not Numbers, so they, like every other non-numeric, non-text type, end as
        // NaN.
        return Double.NaN;
    }

    @SuppressWarnings("unused")
    public String stringValue() {
        if (value != null) {
            return value.toString();
        }

        // Null maps to Hardware.DEFAULT_STRING, whereas nonNullStringValue maps it to an empty
        // string.
        return Hardware.DEFAULT_STRING;
    }

    @SuppressWarnings("unused")
    public String nonNullStringValue() {
        String s = value != null ? value.toString() : null;
        return s == null ? "" : s;
    }

    @SuppressWarnings("unused")
    public Hardware.JsonObject objectValue() {
        if (value instanceof Hardware.JsonObject) {
            return (Hardware.JsonObject) value;
        }

        return Hardware.JsonObject.NULL;
    }

    @SuppressWarnings("unused")
    public Hardware.JsonArray arrayValue() {
        if (value instanceof Hardware.JsonArray) {
            return (Hardware.JsonArray) value;
        }

        // Plain Java arrays, including primitive ones, are wrapped through the org.json array
        // constructor; a JSONException is logged and yields the NULL wrapper.
        if (value != null && value.getClass().isArray()) {
            try {
                return new Hardware.JsonArray(new JSONArray(this.value));
            } catch (JSONException ex) {
                Log.e("HardwareJson", "Can't cast object as array", ex);
                return Hardware.JsonArray.NULL;
            }
        }

        return Hardware.JsonArray.NULL;
    }

    private Legacy(boolean matches, Object value) {
        this.matches = matches;
        this.value = value;
    }

    public static Legacy am40(Object value, String hardware) {
        return new Legacy("AM40".equals(hardware), value);
    }

    public static Legacy bsq(Object value, String hardware) {
        return new Legacy("pitaya".equals(hardware), value);
    }

    public static Legacy dragon(Object value, String hardware) {
        return new Legacy("iQV811".equals(hardware), value);
    }

    public static Legacy fallback(Object value) {
        return new Legacy(true, value);
    }
}
