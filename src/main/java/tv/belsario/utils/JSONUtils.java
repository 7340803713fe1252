/*
 * toJSONArray copies a list of longs into a new JSON array in order, and a null list gives an
 * empty array.
 */
package tv.belsario.utils;

import java.util.ArrayList;

import org.json.JSONArray;

public class JSONUtils {

    public static JSONArray toJSONArray(ArrayList<Long> values) {
        JSONArray array = new JSONArray();
        if (null != values) {
            for (Long value : values) {
                array.put(value);
            }
        }
        return array;
    }
}
