/*
 * parse and toJson are the two entry points, and each recurses through a private helper that walks
 * nested objects and arrays to any depth. The two directions are not symmetric around null.
 * Decoding drops a null value inside an object but keeps it as a null element inside a list.
 * Encoding writes a Java null as JSON null, and any type it does not know as its string form. So a
 * table with a null value cannot be written, while a list with a null entry comes back out as a
 * JSON array holding null.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * JSON text to and from the SDK's data form: objects become Hashtables, arrays ArrayLists.
 */
public class JsonUtils {

    /**
     * Parses JSON text into Hashtable / ArrayList / String / Number / Boolean. JSON null values
     * are left out of objects (a Hashtable cannot hold null). Null or invalid text gives null.
     */
    public static Object parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Only the first JSON value in the text is read.
            return fromJsonValue(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    /** Writes a Map / Collection / array / plain value as JSON text. */
    public static String toJson(Object value) {
        Object json = toJsonValue(value);
        if (json instanceof JSONObject || json instanceof JSONArray) {
            return json.toString();
        }
        if (json instanceof String) {
            // quote wraps a top-level string and escapes it, so the output is valid JSON: hi
            // becomes "hi".
            return JSONObject.quote((String) json);
        }
        // This covers numbers, booleans and null. A null input arrives here as JSONObject.NULL and
        // prints as null.
        return String.valueOf(json);
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            java.util.Hashtable<String, Object> table = new java.util.Hashtable<>();
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The child is converted before the check, so a nested null is filtered at every
                // level, not only at the top.
                Object item = fromJsonValue(object.get(key));
                if (item != null) {
                    table.put(key, item);
                }
            }
            return table;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Unlike objects, lists keep null elements, so positions line up with the source
                // array: [1,null,2] gives a list of three.
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Any key type is turned into text, so an Integer key 5 is written as "5".
                    object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                } catch (JSONException e) {
                    // a non-finite number: left out
                }
            }
            return object;
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        } else if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(toJsonValue(item));
            }
            return array;
        } else if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        // Any other type, such as an enum or a custom object, is written as its toString text.
        return String.valueOf(value);
    }
}
