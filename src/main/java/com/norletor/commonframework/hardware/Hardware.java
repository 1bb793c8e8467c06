package com.norletor.commonframework.hardware;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hardware features that are available on or lacking from this system
 * are specified via a hierarchical file format like JSON. Application code
 * will seek out the information it requires. The hardware features will
 * generally be accessed at the config level, but code may also traverse
 * the entire tree.
 */
@SuppressWarnings("WeakerAccess")
public final class Hardware
{
    /**
     * Default values for when flags are not present in the JSON.
     */
    public static final boolean DEFAULT_BOOL = false;
    public static final int DEFAULT_INT = 0;
    /**
     * NaN never compares equal to itself, so callers must test the default with Double.isNaN
     * rather than ==.
     */
    public static final double DEFAULT_DOUBLE = Double.NaN;
    public static final String DEFAULT_STRING = null;

    static final String TAG = "HardwareJson";

    /**
     * This static reference will hold the full parsed hardware specification
     * file. The external JSON file is optional, meaning that it may not
     * exist. If it doesn't exist, or if it fails to parse, then an
     * empty Object is used.
     */
    private static JsonObject root = null;


    /* ------------------------------------------------------------------------
     * This section is intended for application code. Use this as the only
     * means to access hardware capabilities.
     * ------------------------------------------------------------------------
     */

    /**
     * Acquire a synchronized reference to the static root object that
     * parses the hardware JSON file for defined features.
     * @return the root object
     */
    public static synchronized JsonObject root()
    {
        // The first readable file wins: the /data copy is preferred and the /vendor copy is read
        // only when the first is missing or unparsable. If both fail, an empty object is cached,
        // so neither file is read again until adoptRoot(null) clears it.
        if (root == null)
        {
            JsonObject obj = parseFile("/data/panelspecific/hw.json");
            if (obj != null)
                root = obj;
            else
            {
                obj = parseFile("/vendor/panelspecific/hw.json");
                if (obj != null)
                    root = obj;
                else
                    root = new JsonObject();
            }
        }
        return root;
    }

    /**
     * Install a supplied hardware JSON object as the active hardware for
     * this process.
     *
     * The incoming json parameter may be null. If so, the next call to
     * {@link #root()} will read the hardware file again.
     *
     * @param json the hardware object to use
     * @return the resultant root object.
     */
    public static synchronized JsonObject adoptRoot(final JsonObject json)
    {
        // Passing null clears the cache, and null is also what is returned here; the next root()
        // call reads the files again.
        root = json;
        return json;
    }

    /**
     * Read a collection of properties from the supplied string.
     * @param data a JSON content string
     * @return the contents in a JsonObject if possible or null
     */
    public static JsonObject parseJson(final String data)
    {
        try
        {
            return new JsonObject(new JSONObject(data));
        }
        catch (JSONException pe)
        {
            Log.e(TAG, "Parse exception in provided JSON-formatted data", pe);
            return null;
        }
    }

    /**
     * Parse the passed file into a new JsonObject instance.
     * @param jsonFilePath the file to read and parse
     * @return null if the file is missing, not readable, or cannot be
     *          parsed as a JSON object; otherwise a new JsonObject
     *          instance describing the file's contents
     */
    public static JsonObject parseFile(final String jsonFilePath)
    {
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFilePath),
                    StandardCharsets.UTF_8));
            final StringBuilder json = new StringBuilder();
            for (String cur; (cur = br.readLine()) != null; )
            {
                // readLine() strips the line terminator, so it is put back; otherwise tokens on
                // adjacent lines would run together, e.g. "1" and "2" would read as 12.
                json.append(cur).append('\n');
            }
            final JSONObject obj = new JSONObject(json.toString());
            // A missing or empty "$id" only logs a warning; the file is still adopted as the
            // hardware root.
            if (obj.optString("$id", "").isEmpty())
                Log.w(TAG, String.format(Locale.ROOT,
                        "File %s exists but contains no non-empty $id string value", jsonFilePath));
            return new JsonObject(obj);
        }
        catch (JSONException ex)
        {
            Log.e(TAG, String.format(Locale.ROOT, "Parse exception: %s", jsonFilePath), ex);
            return null;
        }
        catch (FileNotFoundException ex)
        {
            Log.w(TAG, String.format(Locale.ROOT, "File not found: %s", jsonFilePath), ex);
            return null;
        }
        catch (IOException ex)
        {
            Log.e(TAG, String.format(Locale.ROOT, "I/O error while reading %s", jsonFilePath), ex);
            return null;
        }
        finally
        {
            // The reader is closed whether parsing succeeded or not; errors raised while closing
            // are swallowed so they cannot replace the result.
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (Exception ignored)
                {
                    // failures while closing are ignored
                }
            }
        }
    }


    /* ------------------------------------------------------------------------
     * The feature presence vs. absence may be binary: Feature exists or is absent.
     * Alternately, it might be True/False or On/Off. The enum expresses that
     * these may have one of four distinct conditions.
     */
    public enum Status
    {
        /**
         * The feature is not available. This is the default status for a feature.
         */
        UNAVAILABLE(0),
        /**
         * The feature may be present; it is off by default.
         */
        OPTIONAL(1),
        /**
         * The feature may be present; it is on by default.
         */
        RECOMMENDED(2),
        /**
         * The feature is required.
         */
        REQUIRED(3);

        /** numeric representation of the 'status', frequently for comparisons. */
        public final int intValue;

        Status(final int intValue)
        {
            this.intValue = intValue;
        }

        /**
         * Answers whether the feature is on by default.
         * @return true if a {@link #REQUIRED} or {@link #RECOMMENDED} feature.
         */
        public boolean isDefaultOn()
        {
            // Relies on the numeric order 0 to 3 of the constants; inserting a constant or
            // renumbering changes the results of isDefaultOn() and isAvailable().
            return intValue >= RECOMMENDED.intValue;
        }

        /**
         * Answers whether the feature is available at all.
         * @return true if a {@link #REQUIRED}, {@link #RECOMMENDED} or {@link #OPTIONAL} feature.
         */
        public boolean isAvailable()
        {
            return intValue > 0;
        }

        /**
         * Answer if the feature is present and the device is set to
         * {@link #OPTIONAL} or {@link #RECOMMENDED}.
         * @return true if this is a regular optional feature
         */
        public boolean isUserChangeable()
        {
            return intValue == OPTIONAL.intValue || intValue == RECOMMENDED.intValue;
        }

        /**
         * This is a convenience method that can parse some, but not all
         * of the variations on the Status named/valued labels.
         *
         * @param obj can be null
         * @return at worst UNAVAILABLE, but sometimes REQUIRED, etc.
         */
        public static Status parseStatus(Object obj)
        {
            if (null == obj)
                return UNAVAILABLE;

            if (obj instanceof Boolean)
                return ((boolean) obj) ? RECOMMENDED : OPTIONAL;
            else
            if (obj instanceof Number)
            {
                // Fractions are truncated before mapping, e.g. 2.9 becomes 2 and gives
                // RECOMMENDED, and -1 gives UNAVAILABLE.
                int val = ((Number) obj).intValue();
                if (val <= 0)
                    return UNAVAILABLE;
                if (val == 1)
                    return OPTIONAL;
                if (val == 2)
                    return RECOMMENDED;
                // At this point val is always 3 or more, so every number is mapped.
                if (val >= 3)
                    return REQUIRED;
            }
            else
            {
                String str = obj.toString();
                // Any string that matches no label, e.g. "yes", falls through to UNAVAILABLE, as
                // does any other object type.
                if (null == str || str.isEmpty() || "unavailable".equalsIgnoreCase(str))
                    return UNAVAILABLE;
                if ("required".equalsIgnoreCase(str))
                    return REQUIRED;
                if ("recommended".equalsIgnoreCase(str))
                    return RECOMMENDED;
                if ("optional".equalsIgnoreCase(str))
                    return OPTIONAL;
            }
            return UNAVAILABLE;
        }
    };

    /* ------------------------------------------------------------------------
     * The hardware specification is communicated as a JSON string.
     *
     * The following classes describe a JSON object, an indexed JSON array,
     * and a core JSON value. A JSONized string will have a root object, but
     * the root object may _select_ another node in the tree that is not
     * another object.
     */
    public static final class JsonObject
    {
        /** This variant will be used to describe null objects. */
        public static final JsonObject NULL = new JsonObject();

        /** the actual JSON object; may be absent */
        public final JSONObject obj;


        JsonObject()
        {
            obj = null;
        }

        JsonObject(final JSONObject obj)
        {
            this.obj = obj;
        }

        /**
         * Some types of objects are assigned a single null value;
         * @return true if instance or content is null
         */
        public boolean isNull()
        {
            // Both a missing inner object and the JSON null marker count as null.
            return null == obj || obj.equals(null) || obj.equals(JSONObject.NULL);
        }

        /**
         * Get the hash code of the inner embedded object if specified;
         * if no embedded object, then return 0.
         * @return the hash code or 0.
         */
        public int hashCode()
        {
            // Nullish wrappers hash to 0, consistent with equals treating all of them as equal.
            return null != obj ? obj.hashCode() : 0;
        }

        /**
         * Check equality for either an internal object or another JsonObject.
         * @param x object to check for equality.
         * @return true if the 2 objects are both null or equivalent
         */
        public boolean equals(final Object x)
        {
            if (x instanceof JsonObject)
            {
                // Two nullish wrappers compare equal to each other, and a nullish wrapper never
                // equals a non-null one.
                return isNull()
                        ? ((JsonObject) x).isNull()
                        : !((JsonObject) x).isNull() && obj.equals(((JsonObject) x).obj);
            }
            else
            if (x instanceof JSONObject)
            {
                return isNull()
                        ? JSONObject.NULL.equals(x)
                        : !JSONObject.NULL.equals(x) && obj.equals(x);
            }
            // A nullish wrapper also equals a plain Java null, matching the 0 hash it reports.
            return isNull() && null == x;
        }

        public String toString()
        {
            return !isNull()
                ? obj.toString()
                : "null";
        }

        /**
         * Based on the incoming key expression, which may be either a simple
         * string or the hierarchical "parent.child" or "parent.child.great",
         * traverse the JSON representation and return a reference to the
         * JsonValue object hosting the final key.
         * @param sel a non-empty relative selector
         * @return a JsonValue instance, possibly an instance of JsonValue.NULL
         */
        public JsonValue select(final String sel)
        {
            if (null == sel || sel.isEmpty())
                return JsonValue.NULL;

            if (isNull())
                return JsonValue.NULL;

            // The selector is split on a literal dot (escaped because split takes a regex), so
            // "a.b.c" walks object "a", then object "b", and looks up key "c" there. A key that
            // itself contains a dot cannot be addressed.
            String[] keys = sel.split("\\.");
            JSONObject jobj = obj;
            int i = 0;
            while (null != jobj && i < keys.length - 1)
            {
                // optJSONObject yields null when an intermediate key is missing or is not an
                // object, which ends the walk and yields JsonValue.NULL.
                jobj = jobj.optJSONObject(keys[i++]);
            }
            // The result holds the parent object and the key rather than the value, so every later
            // read looks the key up again in that parent.
            return null != jobj && jobj.has(keys[keys.length - 1])
                    ? new JsonValue(jobj, keys[keys.length - 1])
                    : JsonValue.NULL;
        }

        public List<String> properties()
        {
            final List<String> props = new ArrayList<>();
            // A nullish object yields an empty list rather than null.
            if (!isNull())
            {
                Iterator<String> keys = obj.keys();
                while (keys.hasNext())
                    props.add(keys.next());
            }
            return props;
        }
    }

    /**
     * The JSON array implementation. This handle is most valuable as a trigger
     * for using iterator code into the array for unnamed values.
     */
    public static final class JsonArray
            implements Iterable<JsonValue>
    {
        public static final JsonArray NULL = new JsonArray();

        public final JSONArray arr;

        JsonArray()
        {
            arr = null;
        }

        JsonArray(final JSONArray arr)
        {
            this.arr = arr;
        }

        public boolean isEmpty()
        {
            return null == arr || arr.length() == 0;
        }

        public int length()
        {
            if (null != arr)
                return arr.length();
            return 0;
        }

        public JsonValue get(int index)
        {
            // Out-of-range indexes give Java null, not JsonValue.NULL, so callers must check the
            // result before using it.
            if (null != arr && index >= 0 && index < arr.length())
                return new JsonValue(arr, index);
            return null;
        }

        /**
         * Generate an iterator for the array's values.
         */
        public Iterator<JsonValue> iterator()
        {
            return new MyIterator();
        }

        /**
         * Iterate the array and answer each element as an object.
         */
        public Iterable<JsonObject> objects()
        {
            return new ObjectIterator(this);
        }


        /**
         * This internal object allows for casting array elements as objects
         * without the dependent client needing to cast prior to all selects.
         * This class can be used as either the iterator or the iterable type.
         * This class WILL NOT provide a remove() method.
         */
        private static class ObjectIterator implements Iterable<JsonObject>, Iterator<JsonObject>
        {
            private final Iterable<JsonValue> able;
            private final Iterator<JsonValue> iter;


            ObjectIterator(final Iterable<JsonValue> able)
            {
                this.able = able;
                this.iter = null;
            }

            ObjectIterator(final Iterator<JsonValue> iter)
            {
                this.iter = iter;
                this.able = null;
            }

            @Override
            public Iterator<JsonObject> iterator()
            {
                // objects() hands out the iterable form, which can only create iterators; calling
                // hasNext() or next() on it throws.
                if (null == able)
                    throw new IllegalStateException("Iterator is not iterable");
                // Each call wraps a fresh JsonValue iterator, so the iterable can be walked more
                // than once.
                return new ObjectIterator(able.iterator());
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean hasNext()
            {
                if (null == iter)
                    throw new IllegalStateException("Iterable is not an iterator");
                return iter.hasNext();
            }

            @Override
            public JsonObject next()
            {
                if (null == iter)
                    throw new IllegalStateException("Iterable is not an iterator");
                // Elements that are not objects come back as JsonObject.NULL, so selects on them
                // stay null-safe.
                return iter.next().asObject();
            }
        }

        /**
         * This internal class provides the iteration features
         * needed by the JsonArray class above.
         */
        private class MyIterator implements Iterator<JsonValue>
        {
            private int index;
            private final int size;


            MyIterator()
            {
                index = 0;
                // The length is captured once, so elements appended after the iterator is created
                // are not visited.
                size = length();
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean hasNext()
            {
                return index < size;
            }

            @Override
            public JsonValue next()
            {
                if (index >= size)
                    throw new NoSuchElementException();

                return get(index++);
            }
        }
    }

    /**
     * This contains the values at the inner-most level. A JsonValue might
     * refer to a scalar, or it may be represented by JsonObject or JsonArray.
     */
    public static final class JsonValue
    {
        /** the default null value, with neither a parent object nor a parent array. */
        public static final JsonValue NULL = new JsonValue();

        /** this is the parent object hosting key */
        public final JSONObject obj;
        /** the key value that selects this node in its parent object */
        public final String key;

        /** this is the parent array hosting index */
        public final JSONArray arr;
        /** the index value that selects this node in its parent array */
        public final int index;


        JsonValue()
        {
            obj = null;
            key = null;
            // index is -1 whenever the value is hosted by an object; exactly one of the two
            // parents is set, or neither for NULL.
            index = -1;
            arr = null;
        }

        JsonValue(final JSONObject obj, final String key)
        {
            this.obj = obj;
            this.key = key;
            index = -1;
            arr = null;
        }

        JsonValue(final JSONArray arr, final int index)
        {
            this.arr = arr;
            this.index = index;
            key = null;
            obj = null;
        }

        /**
         * Get the hashcode of this object as an item in a JSON tree.
         * @return the XOR of the parent, key and index hash codes.
         */
        public int hashCode()
        {
            // XOR of the parent hash and key hash for object-hosted values, or of the parent hash
            // and index for array-hosted ones; JsonValue.NULL hashes to 0.
            int hash = 0;
            if (null != obj)
            {
                hash ^= obj.hashCode();
                if (null != key)
                    hash ^= key.hashCode();
            }
            if (null != arr)
                hash = (hash ^ arr.hashCode()) ^ index;
            return hash;
        }

        /**
         * It is possible to select for a JSON property and get either
         * "no property selected" or "property selected but explicitly null".
         *
         * @return true if either the property doesn't exist, or if it is null.
         */
        public boolean isNull()
        {
            // An array slot is null when it holds JSON null or the index is out of range;
            // JsonValue.NULL has neither parent and is always null.
            if (null != arr)
                return arr.isNull(index);
            else
            if (null != obj && !obj.equals(JSONObject.NULL))
                return obj.isNull(key);
            return true;
        }

        /**
         * This method answers specifically whether a sought-for property is
         * defined, notwithstanding its content. As a result, the property
         * may exist and return false to isNull().
         *
         * @return true if and only if the property exists, be it set to null or not
         */
        public boolean isDefined()
        {
            // JSONObject.NULL.equals(null) is true, so an absent parent object falls through to
            // the array branch; JsonValue.NULL has neither and reports false.
            if (!JSONObject.NULL.equals(obj))
                return obj.has(key);
            else
                return null != arr && index < arr.length();
        }

        /**
         * Answer the raw content of this value.
         * @return the opt value as a default object.
         */
        public Object content()
        {
            if (!JSONObject.NULL.equals(obj))
                return obj.opt(key);
            else
            if (null != arr)
                return arr.opt(index);
            return null;
        }

        /**
         * Determine if the object is a boolean type.
         * @return true if the value is exactly boolean-typed.
         */
        public boolean isBool()
        {
            return content() instanceof Boolean;
        }

        /**
         * Determine if the object is a Long-typed instance with
         * value that is in the range of integers.
         * @param obj the value
         * @return true if the obj is a Long in the valid range
         */
        private static boolean isIntegerLong(final Object obj)
        {
            if (obj instanceof Long)
            {
                long val = (long) obj;
                // org.json keeps integers that do not fit an int as Long, e.g. 3000000000; such a
                // value fails isInt() here but still passes isDouble() and isNumber().
                return val >= Integer.MIN_VALUE && val <= Integer.MAX_VALUE;
            }
            return false;
        }

        /**
         * Determine if the object is an integer type, either Integer or
         * Short, or if it's a Long within the valid range of integers.
         * @return true if the value is an Integer, Short, or Long within the valid range for int.
         */
        public boolean isInt()
        {
            Object obj = content();
            return obj instanceof Integer || obj instanceof Short || isIntegerLong(obj);
        }

        /**
         * Determine if the enclosed object is a Double, Float or Long.
         * @return true if the value is a Double, Float, or Long.
         */
        public boolean isDouble()
        {
            Object obj = content();
            // A Long counts here, so an integer literal of any size reports true; Integer and
            // Short do not.
            return obj instanceof Double || obj instanceof Float || obj instanceof Long;
        }

        /**
         * Determine if the object is some variant of a JSON number type.
         * @return true for Integer, Double, Short, Long, or Float
         */
        public boolean isNumber()
        {
            Object obj = content();
            return obj instanceof Integer || obj instanceof Double
                    || obj instanceof Short || obj instanceof Long || obj instanceof Float;
        }

        /**
         * Determine if the object is a character sequence or a single character.
         * @return true for CharSequence or Character
         */
        public boolean isString()
        {
            Object obj = content();
            return obj instanceof CharSequence || obj instanceof Character;
        }

        /**
         * Answers whether the object could be translated at runtime into
         * a floating point value. Number types are translatable; for other
         * types the string value must parse as a double.
         * @return true if the object can be a double
         */
        public boolean isNumeric()
        {
            // Non-number values count only when their string form parses as a double, e.g. "1.5"
            // or "NaN".
            if (isNumber())
                return true;
            try
            {
                Double.valueOf(asString());
                return true;
            }
            catch (NumberFormatException ex)
            {
                return false;
            }
        }

        /**
         * Determine if the object is a sub-object.
         * @return true if the value is an object.
         */
        public boolean isObject()
        {
            if (null != obj)
                return !JSONObject.NULL.equals(obj.optJSONObject(key));
            else
            if (null != arr)
                return !JSONObject.NULL.equals(arr.optJSONObject(index));
            return false;
        }

        /**
         * Determine if the object is an array.
         * @return true if the value is an array.
         */
        public boolean isArray()
        {
            if (null != obj)
                return null != obj.optJSONArray(key);
            else
            if (null != arr)
                return null != arr.optJSONArray(index);
            return false;
        }

        /**
         * Some situations prohibit access to the raw contents. For internal use only.
         * @return the internal scalar object.
         */
        public Object asInternalObject()
        {
            if (null != obj && !obj.equals(JSONObject.NULL))
                return obj.opt(key);
            else if (null != arr)
                return arr.opt(index);
            return null;
        }

        /**
         * Convert the enclosed value to a bool.
         * @return the bool value or a translation thereof
         */
        public boolean asBool()
        {
            return Legacy.fallback(asInternalObject()).boolValue();
        }

        /**
         * First, execute asBool() if the property is defined, then, if it
         * isn't, check legacy options in sequence.
         * @param l0 the default implicit initial option
         * @param ln a sequence of legacy preference options
         * @return the value of the first found property option.
         */
        public boolean asBool(final Legacy l0, final Legacy... ln)
        {
            // A defined property wins even when it holds an explicit JSON null, because
            // isDefined() is true for it; the null is then converted and the legacy options are
            // never consulted. Legacy options are tried as l0 first, then ln in the order given,
            // and the first one that matches wins.
            if (isDefined())
                return asBool();
            else if (l0.matches())
                return l0.boolValue();
            else
                for (Legacy legacy : ln)
                {
                    if (legacy.matches())
                        return legacy.boolValue();
                }
            return false;
        }

        /**
         * Convert the enclosed value to an int.
         * @return the resolved value
         */
        public int asInt()
        {
            return Legacy.fallback(asInternalObject()).intValue();
        }

        /**
         * First, execute asInt() if the property is defined, then, if it
         * isn't, check legacy options in sequence.
         * @param l0 the default implicit initial option
         * @param ln a sequence of legacy preference options
         * @return the value of the first found property option.
         */
        public int asInt(final Legacy l0, final Legacy... ln)
        {
            if (isDefined())
                return asInt();
            else if (l0.matches())
                return l0.intValue();
            else
                for (Legacy legacy : ln)
                {
                    if (legacy.matches())
                        return legacy.intValue();
                }
            return 0;
        }

        /**
         * Convert the enclosed value to a double.
         * @return the resolved value
         */
        public double asDouble()
        {
            return Legacy.fallback(asInternalObject()).doubleValue();
        }

        /**
         * First, execute asDouble() if the property is defined, then, if it
         * isn't, check legacy options in sequence.
         * @param l0 the default implicit initial option
         * @param ln a sequence of legacy preference options
         * @return the value of the first found property option.
         */
        public double asDouble(final Legacy l0, final Legacy... ln)
        {
            if (isDefined())
                return asDouble();
            else if (l0.matches())
                return l0.doubleValue();
            else
                for (Legacy legacy : ln)
                {
                    if (legacy.matches())
                        return legacy.doubleValue();
                }
            // The final fallbacks match the DEFAULT_* constants: false, 0, NaN and null.
            return Double.NaN;
        }

        /**
         * Convert the enclosed value to a string.
         * @return the resolved value
         */
        public String asString()
        {
            return Legacy.fallback(asInternalObject()).stringValue();
        }

        /**
         * First, execute asString() if the property is defined, then, if it
         * isn't, check legacy options in sequence.
         * @param l0 the default implicit initial option
         * @param ln a sequence of legacy preference options
         * @return the value of the first found property option.
         */
        public String asString(final Legacy l0, final Legacy... ln)
        {
            if (isDefined())
                return asString();
            else if (l0.matches())
                return l0.stringValue();
            else
                for (Legacy legacy : ln)
                {
                    if (legacy.matches())
                        return legacy.stringValue();
                }
            return DEFAULT_STRING;
        }

        /**
         * Answer the string value, or the empty string instead of null.
         * @return a non-null string or at least a blank string
         */
        public String asNonNullString()
        {
            String str = asString();
            return null == str ? "" : str;
        }

        /**
         * First, execute asNonNullString() if the property is defined, then,
         * if it isn't, check legacy options in sequence.
         * @param l0 the default implicit initial option
         * @param ln a sequence of legacy preference options
         * @return the value of the first found property option.
         */
        public String asNonNullString(final Legacy l0, final Legacy... ln)
        {
            String str;
            if (isDefined())
                str = asNonNullString();
            else if (l0.matches())
                str = l0.stringValue();
            else
            {
                str = null;
                for (Legacy legacy : ln)
                {
                    if (legacy.matches())
                    {
                        str = legacy.stringValue();
                        break;
                    }
                }
            }
            // The empty string also covers a matching legacy option whose value is null.
            return null == str ? "" : str;
        }

        /**
         * Map to the Status type by parsing the value; name matching is case-insensitive.
         * @return the parsed status value
         */
        public Status asStatus()
        {
            return Status.parseStatus(asInternalObject());
        }

        /**
         * First, execute {@link #asStatus()} if the property is defined, then,
         * if it isn't, check legacy options in sequence.
         * @param l0 the default implicit initial option
         * @param ln a sequence of legacy preference options
         * @return the value of the first found property option.
         */
        public Status asStatus(final Legacy l0, final Legacy... ln)
        {
            // The property's and a legacy option's raw values go to parseStatus unchanged, so a
            // Boolean or Number value takes those branches, e.g. Boolean false gives OPTIONAL and
            // 2.7 gives RECOMMENDED.
            if (isDefined())
                return asStatus();
            else if (l0.matches())
                return Status.parseStatus(l0.value());
            else
                for (Legacy legacy : ln)
                {
                    if (legacy.matches())
                        return Status.parseStatus(legacy.value());
                }
            return Status.UNAVAILABLE;
        }

        /**
         * For possibly selective use, answer this value as an object;
         * if the selector is on a null object, then the only
         * safe value is not null itself, but a nullish object.
         * @return a JsonObject instance
         */
        public JsonObject asObject()
        {
            if (isNull())
                return JsonObject.NULL;
            JSONObject item = null;
            if (null != obj)
                item = obj.optJSONObject(key);
            else if (null != arr)
                item = arr.optJSONObject(index);
            // JSONObject.NULL.equals(null) is true, so a value that is present but not an object
            // also yields JsonObject.NULL rather than null.
            return JSONObject.NULL.equals(item) ? JsonObject.NULL : new JsonObject(item);
        }

        /**
         * For possibly selective use, answer this value as an array;
         * if the selector is on a null array, then the only
         * safe value is not null itself, but a nullish object.
         * @return a JsonArray instance
         */
        public JsonArray asArray()
        {
            if (isNull())
                return JsonArray.NULL;
            JSONArray item = null;
            if (null != obj)
                item = obj.optJSONArray(key);
            else if (null != arr)
                item = arr.optJSONArray(index);
            // optJSONArray gives null for a non-array, which maps to the shared empty
            // JsonArray.NULL.
            return null == item ? JsonArray.NULL : new JsonArray(item);
        }

        /**
         * This method attempts to capture the offered value as at
         * least a singular value array. If the value selected is an
         * array with or without elements, that array is returned.
         * If the value selected is not an array, then a new array
         * is created with the selected value as its single entry.
         * @return an array enclosing this value
         */
        public JsonArray asVector()
        {
            if (isNull())
                return JsonArray.NULL;
            JSONArray item = null;
            if (null != obj)
                item = obj.optJSONArray(key);
            else if (null != arr)
                item = arr.optJSONArray(index);
            try
            {
                if (null == item)
                {
                    // A scalar is wrapped in a new one-element array, e.g. 5 becomes [5]; that
                    // array is not attached to the parent, so changes to it are not seen by the
                    // tree.
                    if (null != obj && obj.has(key))
                        item = new JSONArray().put(obj.get(key));
                    else if (null != arr && index < arr.length())
                        item = new JSONArray().put(arr.get(index));
                }
                return null == item ? JsonArray.NULL : new JsonArray(item);
            }
            catch (JSONException iex)
            {
                return JsonArray.NULL;
            }
        }
    }


    /* ------------------------------------------------------------------------
     * Shortcuts that select from the root object.
     * ------------------------------------------------------------------------
     */

    public static boolean boolValue(final String id)
    {
        // Each shortcut goes through the synchronized root() and selects again; nothing selected
        // is cached.
        return root().select(id).asBool();
    }

    public static boolean boolValue(final String id, final Legacy l0, final Legacy... ln)
    {
        return root().select(id).asBool(l0, ln);
    }

    public static int intValue(final String id)
    {
        return root().select(id).asInt();
    }

    public static int intValue(final String id, final Legacy l0, final Legacy... ln)
    {
        return root().select(id).asInt(l0, ln);
    }

    public static double doubleValue(final String id)
    {
        return root().select(id).asDouble();
    }

    public static double doubleValue(final String id, final Legacy l0, final Legacy... ln)
    {
        return root().select(id).asDouble(l0, ln);
    }

    public static String stringValue(final String id)
    {
        return root().select(id).asString();
    }

    public static String stringValue(final String id, final Legacy l0, final Legacy... ln)
    {
        return root().select(id).asString(l0, ln);
    }

    public static String nonNullStringValue(final String id)
    {
        return root().select(id).asNonNullString();
    }

    public static String nonNullStringValue(final String id, final Legacy l0, final Legacy... ln)
    {
        return root().select(id).asNonNullString(l0, ln);
    }

    public static JsonObject objectValue(final String selector)
    {
        return root().select(selector).asObject();
    }

    public static JsonArray arrayValue(final String selector)
    {
        return root().select(selector).asArray();
    }

    public static JsonValue value(final String selector)
    {
        return root().select(selector);
    }

    public static Status statusValue(final String selector)
    {
        return root().select(selector).asStatus();
    }

    public static Status statusValue(final String selector, final Legacy l0, final Legacy... ln)
    {
        return root().select(selector).asStatus(l0, ln);
    }
}
