// Stand-in for the platform's client library (pridalia.ubsi.common.Codec): only toObject is called.
package pridalia.ubsi.common;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Codec {

    /** the value made JSON-ready: arrays and collections become lists, maps are copied, nested too */
    public static Object toObject(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> res = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> res.put(k, toObject(v)));
            return res;
        }
        if (value instanceof Collection)
            value = ((Collection<?>) value).toArray();
        if (value == null || !value.getClass().isArray())
            return value;
        List<Object> res = new ArrayList<>();
        for (int i = 0; i < Array.getLength(value); i++)
            res.add(toObject(Array.get(value, i)));
        return res;
    }
}
