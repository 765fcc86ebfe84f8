// Stand-in for the push-channel client library's Response (the library is not served here): the
// server's JSON answer, parsed into Hashtable (objects, null members dropped), ArrayList (arrays)
// and String/Number/Boolean leaves.
package network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class Response {

    private final String text;
    private final Object content;

    Response(String text) throws JSONException {
        this.text = text;
        this.content = text.trim().isEmpty() ? null : convert(new JSONTokener(text).nextValue());
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        return text;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Hashtable<String, Object> table = new Hashtable<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object member = convert(object.get(key));
                if (member != null) {
                    table.put(key, member);
                }
            }
            return table;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
