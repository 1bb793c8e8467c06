/*
 * Converts stored setting strings into typed values and back, with one shared instance per
 * supported type. decode is supplied per type, while encode defaults to toString and coerce is an
 * unchecked cast that converts nothing.
 */
package com.norletor.commonframework.hardware.settings;

public abstract class Codec<V> {
    public static final Codec<String> STRING = new Codec<String>() {
        @Override
        public String decode(String data) {
            return data;
        }
    };

    public static final Codec<Boolean> BOOLEAN = new Codec<Boolean>() {
        @Override
        public Boolean decode(String data) {
            // Accepts "1", "true", "yes" and "0", "false", "no" (words in any case); any other
            // integer is true when non-zero, e.g. "2" is true, and unparsable text or null is
            // false.
            if ("1".equals(data) || "true".equalsIgnoreCase(data) ||
                    "yes".equalsIgnoreCase(data)) {
                return Boolean.TRUE;
            }

            if ("0".equals(data) || "false".equalsIgnoreCase(data) ||
                    "no".equalsIgnoreCase(data)) {
                return Boolean.FALSE;
            }

            try {
                return Integer.valueOf(data) != 0;
            } catch(NumberFormatException ignore) {}
            return Boolean.FALSE;
        }

        @Override
        public String encode(Boolean value) {
            // Null encodes as "0", so it decodes back to FALSE.
            return value != null && value ? "1" : "0";
        }
    };

    public static final Codec<Integer> INTEGER = new Codec<Integer>() {
        @Override
        public Integer decode(String data) {
            // The numeric decoders throw NumberFormatException on text that does not parse as
            // their type.
            return Integer.valueOf(data);
        }
    };

    public static final Codec<Long> LONG = new Codec<Long>() {
        @Override
        public Long decode(String data) {
            return Long.valueOf(data);
        }
    };

    public static final Codec<Float> FLOAT = new Codec<Float>() {
        @Override
        public Float decode(String data) {
            return Float.valueOf(data);
        }
    };

    public static final Codec<Double> DOUBLE = new Codec<Double>() {
        @Override
        public Double decode(String data) {
            return Double.valueOf(data);
        }
    };

    public String encode(V value) {
        return value.toString();
    }

    /**
     * The cast is erased at runtime, so a wrong type only fails with ClassCastException where the
     * caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public V coerce(Object value) {
        return (V) value;
    }

    public abstract V decode(String data);
}
